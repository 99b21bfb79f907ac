package ElvaVo;

import static JaldeLia.OctalNoteTest.*;

import org.junit.Test;

import param.exec_paramter;

public class ReconstructFingersTest {

	/**
	 * Voice mode, Fingering 1: the fingerings of a chord, all on its first note, go to its notes as
	 * written, from the lowest note up (the default, by default-y, is in OptionPathTest).
	 */
	@Test
	public void chordFingersAsWritten() throws Exception {
		exec_paramter para = new exec_paramter();
		para.TypeMelody = 5;
		para.Fingering = 1;
		String v = "<voice>1</voice>";
		// octave 4 (dot 5), E whole (12346), finger 2 (12); 3rd (346) down to C, finger 4 (dot 2)
		assertMusic(braille(para, "T", n("E4", "whole", 48, v + "<notations><technical><fingering default-y=\"60\">4</fingering>"
				+ "<fingering default-y=\"40\">2</fingering></technical></notations>") + n("C4", "whole", 48, "<chord/>" + v)),
				"02 75 30 45 20");
	}
}
