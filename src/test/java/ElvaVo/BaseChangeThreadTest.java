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

	@Test
	public void sellaFenThreadWritesBase() throws Exception {
		exec_paramter.base = "";
		SellaFen.BaseChangeThread thread = new SellaFen.BaseChangeThread();
		thread.change(new String(Files.readAllBytes(SCORE10.toPath()), StandardCharsets.UTF_8), new exec_paramter());
		thread.join();
		assertEquals(SellaFen.BaseChange110Test.BRAILLE10, SellaFen.BaseChange110Test.body(exec_paramter.base));
	}
}
