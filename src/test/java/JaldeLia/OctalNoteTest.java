package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Drives OctalNote and OctalDictionary as XB_Conv.SetBrailleCodeSymbol does (octavezero at each
 * hand, part_init at each melody, GetNoteSymbol's call order for notes, the generic branch for
 * other nodes) over a small braille-score tree, and checks the "symbol" of each node.
 */
public class OctalNoteTest {

	private final OctalNote note = new OctalNote();
	private final OctalDictionary ots = new OctalDictionary();
	private static final String[] DOWN = {"46","20","60","22","26","24","62","66","64","42"};

	// GetNoteSymbol's in-line form for a note outside a repeated chord
	private String noteSymbol(Node node)
	{
		note.setChordType(0);
		note.changeNote(node);
		String s = note.getMultiRest();
		if (!s.equals("")) return s;
		s += note.getSlurStartPhrase() + note.getTechnicalSymbolBow();
		int rp = note.getRenpu();
		if (rp == 3) s += "60";
		else if (rp != 0 && rp < 10) s += "07" + DOWN[rp] + "40";
		s += note.getOrnamentSymbol();
		int gra = note.getGrace();
		if (gra == 1) s += ots.NodeName2BrailleSymbol(note.getTypeGraceSlash().equals("start") ? "grace-slash-start" : "grace-slash");
		else if (gra == 2) s += ots.NodeName2BrailleSymbol("grace");
		else s += note.getPitchDisc();
		String[] a = note.getArt();
		String[] at = note.getArtType();
		for (int i = 0; a[i] != null && i < note.max_num_articu; i++) {
			String o = ots.NodeArticulationName2BrailleSymbol(a[i], at[i]);
			if (o != null) s += o;
		}
		if (note.getAcc() != null) s += ots.NodeName2BrailleSymbol(note.getAcc());
		int to = note.getToct();
		if (to != 0 && !note.checkStem()) s += to < 10 ? "0" + to : "0" + to % 10 + "0" + to % 10;
		s += note.getTNote();
		for (int i = 0; i < note.getDot(); i++) s += "40";
		s += note.getTechnicalSymbolFinger() + note.getSlurNext() + note.getSlurStart() + note.getSlurStop();
		if (note.getGlissando()) s += "0110";
		if (note.getTie() == 1) s += "0111";
		else if (note.getTie() == 2) s += "0511";
		return s + note.getTremoloSingle() + note.getFermata() + note.getSlurStopPhrase();
	}

	private void walk(Node node)
	{
		String name = node.getNodeName();
		if (name.equals("righthand") || name.equals("lefthand")) note.octavezero();
		if (name.equals("melody")) note.part_init();
		if (name.equals("note")) {
			((Element) node).setAttribute("symbol", noteSymbol(node));
			return;
		}
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			ots.setParam(null);
			String rule = ots.rule(name);
			String sym = ots.NodeName2BrailleSymbol(name);
			Node text = node.getFirstChild();
			if (text != null && text.getNodeValue() != null && !text.getNodeValue().equals("\n")) {
				rule = ots.rule(text.getNodeValue());
				sym = ots.NodeName2BrailleSymbol(text.getNodeValue());
			}
			if (!sym.equals("")) {
				if (rule.equals("1") || rule.equals("11") || rule.equals("2")) note.octavezero();
				((Element) node).setAttribute("symbol", sym);
			}
		}
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) walk(c);
	}

	// walks a braille-score made of the given measures and returns the symbols it set, in document
	// order (slur marks in notes carry their own)
	private String symbols(String measures) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
				new StringReader("<braille-score><part id=\"P1\">" + measures + "</part></braille-score>")));
		walk(doc.getDocumentElement());
		NodeList all = doc.getElementsByTagName("*");
		String s = "";
		for (int i = 0; i < all.getLength(); i++) {
			String sym = ((Element) all.item(i)).getAttribute("symbol");
			if (!sym.equals("") && !all.item(i).getParentNode().getNodeName().equals("note")) s += (s.equals("") ? "" : " ") + sym;
		}
		return s;
	}

	private static String n(String step, int octave, String type, String more)
	{
		return "<note><step>" + step + "</step><octave>" + octave + "</octave><type>" + type + "</type>" + more + "</note>";
	}

	private static String measure(String right)
	{
		return "<measure><righthand><melody>" + right + "</melody></righthand></measure>";
	}

	@Test
	public void scaleOctaveMarksValuesAndRests() throws Exception
	{
		String scale = "";
		for (int o = 4; o <= 5; o++) {
			for (String st : new String[] {"C","D","E","F","G","A","B"}) scale += n(st, o, "quarter", "");
		}
		// two octaves up, a leap of two octaves down, a 5th in one octave, a 4th across octaves
		scale += n("C", 6, "quarter", "") + n("C", 4, "quarter", "") + n("G", 4, "quarter", "") + n("C", 5, "quarter", "");
		assertEquals("0217 16 35 37 36 25 27 17 16 35 37 36 25 27 17 0217 36 0517",
				symbols(measure(scale)));

		// each value and rest with dots; a new measure restarts the octave mark; beamed 16ths
		// after the first are written as eighths; a missing rest type is a whole rest
		String values = n("D", 4, "whole", "") + n("D", 4, "half", "<dot/>") + n("D", 4, "quarter", "<dot/><dot/>")
				+ n("D", 4, "eighth", "") + n("D", 4, "16th", "") + "<note><step>D</step><octave>4</octave><type beam=\"true\">16th</type></note>"
				+ "<note><rest/><type>whole</type></note><note><rest/><type>half</type><dot/></note>"
				+ "<note><rest/><type>quarter</type></note><note><rest/><type>eighth</type></note><note><rest/></note>";
		assertEquals("0256 5240 164040 12 56 12 51 5440 74 55 51", symbols(measure(values)));

		// a rest standing for a collapsed multi-measure rest of 12 measures
		assertEquals("47103051", symbols("<measure><attribute><multiple-rest>12</multiple-rest></attribute>"
				+ "<righthand><melody><note><rest/></note></melody></righthand></measure>"));
	}

	@Test
	public void chordsAccidentalsTieSlurAndTuplet() throws Exception
	{
		// left hand order (lowest written): 3rd, 5th, octave; a 10th gets its own octave mark;
		// the next note is reckoned from the written note and its chord-tie goes on the last note
		String chords = "<chord>" + n("C", 4, "half", "").replace("<note>", "<note c-seq=\"0\">")
				+ n("E", 4, "half", "").replace("<note>", "<note c-seq=\"1\">")
				+ n("G", 4, "half", "").replace("<note>", "<note c-seq=\"2\">")
				+ n("C", 5, "half", "").replace("<note>", "<note c-seq=\"3\">") + "</chord>"
				+ n("D", 4, "quarter", "")
				+ "<chord>" + n("C", 4, "quarter", "").replace("<note>", "<note c-seq=\"0\">")
				+ n("E", 5, "quarter", "<tie type=\"chord\"/>").replace("<note>", "<note c-seq=\"1\">") + "</chord>";
		assertEquals("0253 45 42 44 16 17 05450511", symbols(measure(chords)));

		// accidentals go before the octave mark; an added one (-5th) takes dot 5 first
		String acc = n("F", 4, "quarter", "<accidental>sharp</accidental>") + n("B", 4, "quarter", "<accidental>flat</accidental>")
				+ n("B", 4, "quarter", "<accidental>natural</accidental>") + n("C", 5, "quarter", "<accidental>double-sharp</accidental>")
				+ n("D", 5, "quarter", "<accidental>sharp-5th</accidental>") + n("E", 5, "quarter", "<accidental>flat14</accidental>");
		assertEquals("150237 3427 1427 151517 021516 013435", symbols(measure(acc)));

		// a tie, a short slur over three notes, a triplet and a quintuplet
		String tied = n("E", 4, "quarter", "<tie type=\"start\"/>") + n("E", 4, "quarter", "<tie type=\"stop\"/><slur-start type=\"melody\" symbol=\"1111\"/>")
				+ n("F", 4, "quarter", "<slur-next symbol=\"11\"/>") + n("G", 4, "quarter", "<slur-end type=\"melody\" symbol=\"11\"/>")
				+ n("A", 4, "eighth", "<time-modification type=\"start\">3</time-modification>")
				+ n("B", 4, "eighth", "<time-modification type=\"continue\">3</time-modification>")
				+ n("C", 5, "eighth", "<time-modification type=\"stop\">3</time-modification>")
				+ n("D", 5, "16th", "<time-modification type=\"start\">5</time-modification>");
		assertEquals("02350111 351111 3711 3611 6021 23 13 07244056", symbols(measure(tied)));
	}

	@Test
	public void dynamicAndHairpin() throws Exception
	{
		// a dynamic and the start and stop of a hairpin each restart the octave mark; structural
		// names, preset nodes and plain values have no sign
		String m = "<measure><attribute><divisions>1</divisions><clef>G</clef></attribute><righthand><melody>"
				+ "<dynamics><mf/></dynamics>" + n("C", 4, "quarter", "") + n("D", 4, "quarter", "")
				+ "<direction>crescendo</direction>" + n("E", 4, "quarter", "")
				+ "<direction type=\"stop\"><crescendo-stop/></direction>" + n("F", 4, "quarter", "")
				+ "<CR/><page-header>1</page-header></melody></righthand></measure>";
		assertEquals("435131 0217 16 4311 0235 4322 0237", symbols(m));
		assertEquals("1", ots.rule("mf"));
		assertEquals("0", ots.rule("\n  "));
	}
}
