package ElvaVo;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import param.exec_paramter;

/**
 * A chord as StructureVoiceTransform has it after MakingHandsAndVoices (voice mode), with its
 * three fingerings all on its first note.
 */
public class ReconstructFingersTest {

	private static final String xml = "<braille-score><part><measure><righthand><melody voice=\"1\"><chord>"
		+ "<note><step>E</step><octave>4</octave><technical><fingering default-y=\"40\">5</fingering>"
		+ "<fingering default-y=\"10\">1</fingering><fingering default-y=\"25\">3</fingering></technical></note>"
		+ "<note><step>C</step><octave>4</octave></note>"
		+ "<note><step>G</step><octave>4</octave></note>"
		+ "</chord></melody></righthand></measure></part></braille-score>";

	/** "step=finger" of each note in the chord */
	private String fingers(int mode) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		exec_paramter para = new exec_paramter();
		para.Fingering = mode;
		new ReconstructFingers().ReconstructFingersToChord(doc, para);
		String r = "";
		NodeList notes = doc.getElementsByTagName("note");
		for (int i = 0; i < notes.getLength(); i++) {
			Element note = (Element)notes.item(i);
			r += note.getElementsByTagName("step").item(0).getTextContent() + "=";
			NodeList fs = note.getElementsByTagName("fingering");
			for (int j = 0; j < fs.getLength(); j++) r += fs.item(j).getTextContent();
			r += " ";
		}
		return r.trim();
	}

	@Test
	public void eachChordNoteGetsItsOwnFinger() throws Exception {
		// 1: as written, from the lowest note up (the default, by height on the page, is in
		// OptionPathTest)
		assertEquals("E=1 C=5 G=3", fingers(1));
	}
}
