package JaldeLia;

import static JaldeLia.OctalNoteTest.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import param.exec_paramter;

public class NoteTranscriptTest {

    /** transcription_notes 2: the key signature and the notes go up a whole tone together. */
    @Test
    public void transposesKeyAndNotesTogether() throws Exception {
	exec_paramter para = new exec_paramter();
	para.transcription_notes = 2;
	String q = "quarter";
	List<String> lines = braille(para, "T", n("C4", q, 12, "") + n("F14", q, 12, "<accidental>sharp</accidental>")
				     + n("B4", q, 12, "") + n("B-14", q, 12, "<accidental>flat</accidental>"));
	// C major to D major: two sharps (146 146) before the time 4/4 (3456 145 256)
	assertEquals(cells("80808080 15 15 47 13 26"), lines.get(2));
	// octave 4 (dot 5), C to D quarter (156); F sharp to G sharp: sharp (146), G quarter (1256);
	// B to C sharp, in the key: octave 5 (dots 46), C quarter (1456); B flat to C: natural (16), C
	assertMusic(lines, "02 16 15 36 05 17 14 17");
    }
}
