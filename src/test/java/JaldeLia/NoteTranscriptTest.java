package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class NoteTranscriptTest {

    /** The tree after MoveAttributeToHands and PurseKeyElement: keys hold sharp/flat/natural. */
    private static final String score =
	"<braille-score><part id='P1'>"
	+ "<measure number='1'>"
	+ "<righthand><attribute><key><sharp/></key></attribute><melody>"
	+ "<note><step>F</step><alter>1</alter><octave>4</octave></note>"
	+ "<note><step>B</step><octave>4</octave></note>"
	+ "<note><accidental>flat</accidental><step>B</step><alter>-1</alter><octave>4</octave></note>"
	+ "</melody></righthand>"
	+ "<lefthand><melody><note><step>C</step><octave>3</octave></note><note><rest/></note></melody></lefthand>"
	+ "</measure>"
	+ "<measure number='2'>"
	+ "<righthand><attribute><key><flat4/></key></attribute><melody>"
	+ "<note><step>D</step><alter>-1</alter><octave>4</octave></note></melody></righthand>"
	+ "<lefthand><attribute><key><sharp4/></key></attribute><melody>"
	+ "<note><step>E</step><octave>3</octave></note></melody></lefthand>"
	+ "</measure>"
	+ "</part></braille-score>";

    private String pitches(Document doc) {
	String r = "";
	NodeList notes = doc.getElementsByTagName("note");
	for (int i = 0; i < notes.getLength(); i++) {
	    for (Node c = notes.item(i).getFirstChild(); c != null; c = c.getNextSibling())
		r += c.getNodeName().equals("rest") ? "rest" : c.getTextContent();
	    r += " ";
	}
	NodeList keys = doc.getElementsByTagName("key");
	for (int i = 0; i < keys.getLength(); i++) {
	    r += "|";
	    for (Node c = keys.item(i).getFirstChild(); c != null; c = c.getNextSibling())
		r += c.getNodeName() + " ";
	}
	return r;
    }

    @Test
    public void transposesKeysAndNotesTogether() throws Exception {
	Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
	    .parse(new ByteArrayInputStream(score.getBytes(StandardCharsets.UTF_8)));
	exec_paramter para = new exec_paramter();
	String before = pitches(doc);
	new NoteTranscript().TrascribeKeySignatureAndNotes(doc, para);
	assertEquals(before, pitches(doc));

	para.transcription_notes = 2;
	new NoteTranscript().TrascribeKeySignatureAndNotes(doc, para);
	// up a whole tone. Right hand: G major to A major, F#4 G#4, B4 C#5 (alter added after
	// step), written B flat to C natural; then A flat major to B flat major, D flat to E flat.
	// Left hand: no key is C major, so C3 goes to D3; E major goes to G flat major (6 flats),
	// E3 to G flat 3.
	assertEquals("G14 C15 naturalC05 D3 rest E-14 G-13 |sharp sharp sharp |flat flat |flat6 ",
		     pitches(doc));
    }
}
