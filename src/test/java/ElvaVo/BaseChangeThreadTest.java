package ElvaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Both thread classes as the host runs them: change, join, then read exec_paramter.base; and the
 * SIDM files that an ElvaVo run writes into the kiroku folder.
 */
public class BaseChangeThreadTest {

	private static final File SCORE10 = new File("src/test/resources/SellaFen/score10.xml");
	// score10 as MusicXML 2.0, so it takes the ElvaVo path
	private static final File SCORE20 = new File("src/test/resources/SellaFen/score20.xml");
	private static final String[] SIDM = {"SIDM_Result_b.xml", "SIDM_Result_k.xml", "SIDM2MusicXML_Result_g.xml"};

	@BeforeClass
	public static void kiroku() {
		new File(exec_paramter.dirpath).mkdirs();
	}

	@Test
	public void elvaVoThreadWritesBaseAndSidm() throws Exception {
		for (String name : SIDM) new File(exec_paramter.dirpath + name).delete();
		BaseChangeThread thread = new BaseChangeThread();
		thread.change(SCORE20, new exec_paramter());
		thread.join();
		assertEquals(SellaFen.BaseChange110Test.BRAILLE10, SellaFen.BaseChange110Test.body(exec_paramter.base));

		// every file holds the score's notes in order: the chord as its written note B and the
		// G below, the F with its natural
		XPath xpath = XPathFactory.newInstance().newXPath();
		for (String name : SIDM) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(exec_paramter.dirpath + name));
			NodeList pitches = (NodeList) xpath.evaluate("//note//pitch", doc, XPathConstants.NODESET);
			String notes = "";
			for (int i = 0; i < pitches.getLength(); i++) {
				Element pitch = (Element) pitches.item(i);
				notes += xpath.evaluate("step", pitch) + xpath.evaluate("octave", pitch) + " ";
			}
			assertEquals(name, "D5 C5 B4 B4 G4 F4 ", notes);
			assertEquals(name, "natural", xpath.evaluate("//note[.//step='F']//accidental", doc));
			assertEquals(name, "6345", xpath.evaluate("//chord/@symbol", doc));
		}
	}

	/**
	 * A crescendo over two beats of triplets, whose beat-groups hold only the triplets' beam-groups:
	 * the SIDM export finds no note beside the wedge in the next or previous beat-group, and still
	 * ends and writes every note.
	 */
	@Test
	public void wedgeOverTwoTripletsEnds() throws Exception {
		String notes = "";
		String[] beams = {"begin", "continue", "end"};
		for (int i = 0; i < 6; i++) {
			notes += "<note><pitch><step>" + "CDEFGA".charAt(i) + "</step><octave>5</octave></pitch><duration>2</duration>"
				+ "<voice>1</voice><type>eighth</type><time-modification><actual-notes>3</actual-notes><normal-notes>2"
				+ "</normal-notes></time-modification><beam number=\"1\">" + beams[i % 3] + "</beam>"
				+ (i % 3 == 1 ? "" : "<notations><tuplet type=\"" + (i % 3 == 0 ? "start" : "stop") + "\"/></notations>") + "</note>";
		}
		String score = "<score-partwise version=\"2.0\"><part-list><score-part id=\"P1\"><part-name>Flute</part-name>"
			+ "</score-part></part-list><part id=\"P1\"><measure number=\"1\"><attributes><divisions>6</divisions>"
			+ "<time><beats>4</beats><beat-type>4</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>"
			+ "<direction><direction-type><wedge type=\"crescendo\"/></direction-type></direction>" + notes
			+ "<direction><direction-type><wedge type=\"stop\"/></direction-type></direction><note><pitch><step>B</step>"
			+ "<octave>5</octave></pitch><duration>12</duration><voice>1</voice><type>half</type></note></measure></part></score-partwise>";
		new File(exec_paramter.dirpath + SIDM[1]).delete();
		BaseChangeThread thread = new BaseChangeThread();
		thread.change(score, new exec_paramter());
		thread.join(60000);
		assertFalse("the conversion is still running", thread.isAlive());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(exec_paramter.dirpath + SIDM[1]));
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList steps = (NodeList) xpath.evaluate("//note//pitch/step", doc, XPathConstants.NODESET);
		String got = "";
		for (int i = 0; i < steps.getLength(); i++) got += steps.item(i).getTextContent();
		assertEquals("CDEFGAB", got);
	}

	@Test
	public void sellaFenThreadWritesBase() throws Exception {
		exec_paramter.base = "";
		SellaFen.BaseChangeThread thread = new SellaFen.BaseChangeThread();
		thread.change(new String(Files.readAllBytes(SCORE10.toPath()), StandardCharsets.UTF_8), new exec_paramter());
		thread.join();
		assertEquals(SellaFen.BaseChange110Test.BRAILLE10, SellaFen.BaseChange110Test.body(exec_paramter.base));
	}
}
