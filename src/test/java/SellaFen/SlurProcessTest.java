package SellaFen;

import static JaldeLia.OctalNoteTest.*;

import org.junit.Test;

import param.exec_paramter;

/**
 * Slurs through BaseChange: SlurProcess on the default path (TypeMelody below 5, MusicXML 2.0 and
 * 1.0 alike), SlurProcessInterVoice in voice mode (TypeMelody 5).
 */
public class SlurProcessTest {

	/** the notations of a slur of the type and number given, e.g. "start1" */
	private static String s(String slur) {
		int k = slur.length() - 1;
		return "<notations><slur type=\"" + slur.substring(0, k) + "\" number=\"" + slur.charAt(k) + "\"/></notations>";
	}

	@Test
	public void shortLongAndPhraseSlurs() throws Exception {
		String q = "quarter";
		// slur_reconst 3. A 3-note slur: slur (14) after each note but its last: octave 4 (dot 5),
		// C quarter (1456) 14, D (156) 14, E (1246). A 4-note slur: doubled slur (14 14) after its
		// first note, one (14) after the note before its last: F (12456) 14 14, G (1256), A (246)
		// 14, B (2456); C (a 2nd up, no octave mark). Slur 2 (C-B) inside slur 1 (D-A): slur 1
		// becomes a phrase slur, 56 12 before D, 45 23 after A; C takes the short slur.
		assertMusic(braille(new exec_paramter(), "T",
				n("C4", q, 12, s("start1")) + n("D4", q, 12, "") + n("E4", q, 12, s("stop1")) + n("F4", q, 12, s("start1")),
				n("G4", q, 12, "") + n("A4", q, 12, "") + n("B4", q, 12, s("stop1")) + n("C5", q, 12, ""),
				n("D5", q, 12, s("start1")) + n("C5", q, 12, s("start2")) + n("B4", q, 12, s("stop2")) + n("A4", q, 12, s("stop1"))),
				"0217 11 16 11 35 37 1111 80 36 25 11 27 17 80 0630 16 17 11 27 25 0360");
	}

	@Test
	public void slurBetweenVoicesIsTypedHand() throws Exception {
		exec_paramter para = new exec_paramter();
		para.TypeMelody = 5;
		String q = "quarter", v = "<voice>1</voice>", w = "<voice>2</voice>";
		// voice 1: octave 5 (dots 46), E quarter (1246); slur 1 (D-C-D) in the voice takes the
		// short slur: D (156) 14, C (1456) 14, D. Slur 2 from E to voice 2's F is a "hand" slur:
		// doubled slur (14 14) after E, one (14) after F. In-accord (126 345), then voice 2:
		// octave 4 (dot 5), G half (1235), F half (12345)
		assertMusic(braille(para, "T", n("E5", q, 12, v + s("start2")) + n("D5", q, 12, v + s("start1")) + n("C5", q, 12, v)
				+ n("D5", q, 12, v + s("stop1")) + "<backup><duration>48</duration></backup>" + n("G4", "half", 24, w)
				+ n("F4", "half", 24, w + s("stop2"))),
				"0535 1111 16 11 17 11 16 3443 02 72 73 11");
	}
}
