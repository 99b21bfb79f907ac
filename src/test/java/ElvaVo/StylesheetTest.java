/*
 * Runs XSLT stylesheets from the classpath root over test scores under /xslt/ and parses the text
 * they produce into a DOM. The score source is wrapped by BaseChange.withoutExternalEntities
 * before the pass. transform gives the serialized output, and parse applies the checks every
 * stylesheet must pass before handing the Document back. The test methods then probe single nodes
 * through the str, num and bool XPath helpers. The helpers share one XPath instance.
 */
package ElvaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs the four MusicXML to braille-score stylesheets from the classpath root, the way BaseChange
 * runs them (input read with external entities and DTDs off), and checks the trees against what
 * the Java stages after the pass read.
 */
public class StylesheetTest {

	/**
	 * Stylesheet names are used as they stand; transform resolves them against the classpath root
	 * with a leading slash.
	 */
	private static final String LYRIC = "tenzi9n57mp14_lyric.xsl";
	private static final String VOICE110 = "tenzi9n57mp26_lyric_voice_dia2.xsl";
	private static final String VOICE = "tenzi9n58mp30_mxml200_nedo.xsl";

	/**
	 * One XPath object serves all helpers and tests in an instance; each evaluate call takes its
	 * own context node.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Stylesheet and score are both handed to the transformer as URL strings from getResource.
	 * Only the score goes through withoutExternalEntities, as BaseChange does.
	 */
	private String transform(String stylesheet, String score) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance()
				.newTransformer(new StreamSource(getClass().getResource("/" + stylesheet).toString()))
				.transform(BaseChange.withoutExternalEntities(new StreamSource(getClass().getResource("/xslt/" + score).toString())),
						new StreamResult(out));
		// The tree is serialized to text here and parsed again in parse, so the checks see what a
		// later text parse would see.
		return out.toString();
	}

	/** Parses the output as MultiPart does and checks what every stylesheet must give. */
	private Document parse(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		// The output must carry no DOCTYPE at all.
		assertNull(doc.getDoctype());
		assertEquals("braille-score", doc.getDocumentElement().getNodeName());
		// only elements and text: XB_Conv casts every other node to Element
		assertEquals(0.0, num(doc, "count(//comment() | //processing-instruction())"), 0);
		// No element name may contain a colon, so no prefixed element from the stylesheet may
		// reach the output.
		assertEquals(0.0, num(doc, "count(//*[contains(name(), ':')])"), 0);
		assertTrue(bool(doc, "/braille-score/part-list/score-part/part-name[. != '']"));
		// The counts are equal only when every part's first measure holds an attribute element;
		// one part without it makes the expression false.
		assertTrue(bool(doc, "count(//part) = count(//part[measure[1]/attribute])"));
		// The MusicXML wrappers attributes, pitch and notations must be gone, and attribute may
		// appear only as a direct child of measure.
		assertFalse(bool(doc, "//attribute[not(parent::measure)] | //attributes | //pitch | //notations"));
		// a direction holding elements starts with text (PostProcessingForDrection)
		assertFalse(bool(doc, "//direction[*][not(node()[1][self::text()])]"));
		// (a title without text keeps a blank, for the file name)
		assertFalse(bool(doc, "//text()[normalize-space() = ''][not(. = '\n' and parent::direction)][not(parent::title)]"));
		return doc;
	}

	private String str(Node node, String path) throws Exception {
		return xpath.evaluate(path, node);
	}

	/**
	 * NUMBER yields a Double, and count() over an empty set is 0.0, which the asserts compare with
	 * a zero delta.
	 */
	private double num(Node node, String path) throws Exception {
		return (Double) xpath.evaluate(path, node, XPathConstants.NUMBER);
	}

	/**
	 * BOOLEAN turns a node-set into true when it has any node, so assertFalse on a union path
	 * requires every branch to match nothing.
	 */
	private boolean bool(Node node, String path) throws Exception {
		return (Boolean) xpath.evaluate(path, node, XPathConstants.BOOLEAN);
	}

	@Test
	public void melodyFormatOneStaff() throws Exception {
		String text = transform(LYRIC, "one_staff.xml");
		Document doc = parse(text);
		assertEquals("title", doc.getDocumentElement().getFirstChild().getNodeName());
		assertEquals("Song", str(doc, "/braille-score/title"));
		assertEquals("V.", str(doc, "//score-part[@id='P1']/part-abbreviation"));
		assertEquals("Flute", str(doc, "//score-part/score-instrument/instrument-name"));

		Node m1 = (Node) xpath.evaluate("//part[@id='P1']/measure[@number='1']", doc, XPathConstants.NODE);
		// name() of a missing child is empty, so a wrong order or a missing child changes the
		// joined string.
		assertEquals("attribute righthand lefthand", str(m1, "concat(name(*[1]),' ',name(*[2]),' ',name(*[3]))"));
		assertEquals("0", str(m1, "@num-line"));
		// This walks the DOM directly: the attribute element, then its second child node, then
		// that node's first child, whose value must be 0.
		assertEquals("0", m1.getFirstChild().getFirstChild().getNextSibling().getFirstChild().getNodeValue());
		assertEquals("2", str(m1, "attribute/key/natural"));
		assertEquals("4", str(m1, "attribute/time/beats/@number"));
		assertEquals("4", str(m1, "attribute/time/beat-type/@number"));
		assertEquals("G", str(m1, "attribute/clef"));
		assertEquals(0.0, num(doc, "count(//staves)"), 0);
		assertTrue(bool(m1, "lefthand/melody/dummy"));

		Node melody = (Node) xpath.evaluate("righthand/melody", m1, XPathConstants.NODE);
		// normalize-space removes the blanks that missing children would leave, so fewer than
		// eleven children gives a shorter string and the assert fails.
		assertEquals("metronome word-full dynamics note note direction note direction forward note",
				str(melody, "normalize-space(concat(name(*[1]),' ',name(*[2]),' ',name(*[3]),' ',name(*[4]),' ',"
						+ "name(*[5]),' ',name(*[6]),' ',name(*[7]),' ',name(*[8]),' ',name(*[9]),' ',name(*[10]),' ',name(*[11])))"));
		assertEquals("96", str(melody, "metronome/per-minute"));
		assertEquals("dolce", str(melody, "word-full[@font-style='italic']"));
		assertTrue(bool(melody, "dynamics/mf"));
		assertEquals("crescendo stop", str(melody, "concat(direction[1]/wedge/@type,' ',direction[2]/wedge/@type)"));
		assertEquals("C 1 5 start sharp", str(melody, "concat(note[1]/step,' ',note[1]/alter,' ',note[1]/octave,' ',note[1]/tie/@type,' ',note[1]/accidental)"));
		assertTrue(bool(melody, "note[1]/slur[@type='start'] and note[1]/articulations/staccato and note[1]/fermata"));
		assertEquals("Hel", str(melody, "note[1]/lyric[@number='1']/text"));
		assertTrue(bool(melody, "note[2]/chord"));
		assertEquals("3", str(melody, "note[3]/time-modification"));
		// The last term starts with //, so it checks the whole document, not only this melody, for
		// a lyric without text.
		assertTrue(bool(melody, "note[3]/tuplet[@type='start'] and note[3]/lyric[@number='1'] and not(//lyric[not(text)])"));
		assertEquals("3", str(melody, "forward/duration"));
		assertTrue(bool(melody, "note[4]/rest[not(node())]"));

		Node m2 = (Node) xpath.evaluate("//measure[@number='2']", doc, XPathConstants.NODE);
		assertEquals("0", str(m2, "@num-page"));
		assertFalse(bool(m2, "attribute"));
		melody = (Node) xpath.evaluate("righthand/melody", m2, XPathConstants.NODE);
		// The ending must be the melody's first child; a different first child makes the path
		// empty.
		assertEquals("1, 2", str(melody, "*[1][self::ending]/@number"));
		assertTrue(bool(melody, "*[2][self::barline]/repeat-forward and not(barline[1]/heavy-light)"));
		assertTrue(bool(melody, "harmony/kind and note[1]/grace[@slash='yes']"));
		assertTrue(bool(melody, "note[2]/ornaments/trill-mark and note[2]/technical/up-bow"));
		assertTrue(bool(melody, "*[last()][self::barline]/repeat-backward and not(barline[2]/light-heavy)"));
	}

	@Test
	public void voiceFormat() throws Exception {
		// Both scores go through the same stylesheet, and every measure in each is checked.
		for (String score : new String[] { "two_voices.xml", "piano.xml" }) {
			String text = transform(VOICE110, score);
			Document doc = parse(text);
			NodeList measures = doc.getElementsByTagName("measure");
			for (int i = 0; i < measures.getLength(); i++) {
				Node m = measures.item(i);
				// Right and left hand must be empty and no melody element may remain; the notes of
				// both voices sit under tmp-melody together with a backup duration.
				assertFalse(bool(m, "righthand/node() | lefthand/node() | melody"));
				assertTrue(bool(m, "tmp-melody/note/voice = '1' and tmp-melody/note/voice = '2' and tmp-melody/backup/duration"));
			}
		}
		Document doc = parse(transform(VOICE, "two_voices.xml"));
		assertEquals("-1", str(doc, "//tmp-melody/dynamics[p]/offset"));
		assertEquals("no", str(doc, "//attribute/staff-details/@print-object"));
		assertEquals("1", str(doc, "//attribute/key"));

		doc = parse(transform(VOICE, "piano.xml"));
		assertEquals("2", str(doc, "//measure[2]/@staves"));
		// Each path in concat takes its first match, here the offset and staff of the first
		// pedal-start direction.
		assertEquals("1 2", str(doc, "concat(//direction[pedal-start]/offset,' ',//direction[pedal-start]/staff)"));
		assertEquals("2", str(doc, "//direction[pedal-stop]/staff"));
		Node key = (Node) xpath.evaluate("//measure[2]/attribute/key", doc, XPathConstants.NODE);
		// The key's first child node is a text node holding the value, ahead of its natural
		// element.
		assertEquals("2", key.getFirstChild().getNodeValue());
		assertEquals("3", str(key, "natural"));
	}
}
