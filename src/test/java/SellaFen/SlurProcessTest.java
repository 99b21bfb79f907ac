package SellaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import param.exec_paramter;

/**
 * Slur marks on braille-score trees as StructureTransform hands them over at its slur step:
 * part/measure/hand/melody with notes, chords and beam-groups, MusicXML slurs still children of
 * the notes.
 */
public class SlurProcessTest {

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** note with an id, a d-start and slurs written as "start1", "stop2" ... */
	static String n(String id, int dstart, String... slurs) {
		String s = "<note id=\"" + id + "\" d-start=\"" + dstart + "\"><step>C</step><octave>4</octave>";
		for (String sl : slurs) {
			s += "<slur type=\"" + sl.substring(0, sl.length() - 1) + "\" number=\"" + sl.charAt(sl.length() - 1) + "\"/>";
		}
		return s + "</note>";
	}

	static String measure(String right, String left) {
		return "<measure><measure_duration/><righthand><melody>" + right + "</melody></righthand>"
			+ "<lefthand><melody>" + left + "</melody></lefthand></measure>";
	}

	/** "id:name/type/symbol" of every slur mark, in document order */
	static String marks(Document doc) {
		String r = "";
		NodeList notes = doc.getElementsByTagName("note");
		for (int i = 0; i < notes.getLength(); i++) {
			for (Node c = notes.item(i).getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeName().startsWith("slur")) {
					Element e = (Element)c;
					r += ((Element)notes.item(i)).getAttribute("id") + ":" + e.getNodeName() + "/"
						+ e.getAttribute("type") + "/" + e.getAttribute("symbol") + " ";
				}
			}
		}
		return r.trim();
	}

	@Test
	public void shortLongAndOverlappingSlursInOneMelody() throws Exception {
		// right hand: a 3-note slur, then a 6-note slur over the bar line and through a beam-group;
		// left hand: slur 1 over a1..a3 overlapping the longer slur 2 from the chord to a5
		String xml = "<braille-score><part id=\"P1\">"
			+ measure(n("n1", 0, "start1") + n("n2", 1) + n("n3", 2, "stop1") + n("n4", 3, "start1") + n("n5", 4) + n("n6", 5),
				n("a1", 0, "start1") + "<chord>" + n("c1", 1, "start2") + n("c2", 1) + "</chord>" + n("a3", 2, "stop1") + n("a4", 3))
			+ measure("<beam-group>" + n("n7", 0) + n("n8", 1) + "</beam-group>" + n("n9", 2, "stop1"), n("a5", 0, "stop2"))
			+ "</part></braille-score>";
		Document doc = parse(xml);
		SlurProcess sp = new SlurProcess();
		sp.ReconstructSlurNodes(doc, new exec_paramter());
		assertEquals("n1:slur-next/melody/11 n2:slur-next/melody/11 n4:slur-start/melody/1111"
			+ " a1:slur-next/melody/11 c2:slur-next/melody/11 c2:slur-start-p/phrase/0630"
			+ " n8:slur-end/melody/11 a5:slur-end/phrase/0360", marks(doc));
		assertEquals(0, doc.getElementsByTagName("slur").getLength());

		// the walk CheckChordRepeatProcess relies on: notes and chords, null at the melody's end
		Node a1 = doc.getElementsByTagName("note").item(6);
		Node chord = sp.getNextNodeInMelody(a1);
		assertEquals("chord", chord.getNodeName());
		Node a3 = sp.getNextNodeInMelody(chord);
		assertEquals("a3", ((Element)a3).getAttribute("id"));
		assertEquals("a4", ((Element)sp.getNextNodeInMelody(a3)).getAttribute("id"));
		assertNull(sp.getNextNodeInMelody(sp.getNextNodeInMelody(a3)));
		assertEquals("lefthand", sp.getHandName(a1));
		assertEquals("righthand", sp.getHandName(doc.getElementsByTagName("note").item(0)));

		// slur_reconst = 0: the slurs are only removed
		doc = parse(xml);
		sp.RemoveSlurNodes(doc);
		assertEquals("", marks(doc));
	}

	@Test
	public void slurBetweenVoicesIsTypedHand() throws Exception {
		// voice path: one melody per voice; slur 1 stays in voice 1, slur 2 runs from voice 2 to voice 1
		String xml = "<braille-score><part id=\"P1\"><measure><righthand>"
			+ "<melody voice=\"1\">" + n("x1", 0, "start1") + n("x2", 1) + n("x3", 2, "stop1", "stop2") + "</melody>"
			+ "<melody voice=\"2\">" + n("y1", 0, "start2") + n("y2", 2) + "</melody>"
			+ "</righthand></measure></part></braille-score>";
		Document doc = parse(xml);
		new SlurProcessInterVoice().ReconstructSlurNodes(doc, new exec_paramter());
		assertEquals("x1:slur-next/melody/11 x2:slur-next/melody/11 x3:slur-end/hand/11 y1:slur-start/hand/1111", marks(doc));
		assertEquals(0, doc.getElementsByTagName("slur").getLength());
	}
}
