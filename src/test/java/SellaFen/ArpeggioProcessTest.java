package SellaFen;

import static JaldeLia.OctalNoteTest.*;

import org.junit.Test;

import param.exec_paramter;

public class ArpeggioProcessTest {

	/** Each note of the chord has the (upward) arpeggio; OctalNote writes it once, before the chord. */
	@Test
	public void chordKeepsOneUpwardArpeggio() throws Exception {
		String w = "whole", a = "<notations><arpeggiate/></notations>";
		// arpeggio (345 13), octave 4 (dot 5), G whole (12356), 3rd (346), 5th (35)
		assertMusic(braille(new exec_paramter(), "T", n("C4", w, 48, a) + n("E4", w, 48, "<chord/>" + a) + n("G4", w, 48, "<chord/>" + a)),
				"4350 02 76 45 42");
	}
}
