package ElvaVo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import JaldeLia.OctalNoteTest;
import param.exec_paramter;

/**
 * BaseChange.change(File, exec_paramter) on the option paths, as a library user calls it; each
 * checks the music line of the braille that comes back (ASCII braille, JaldeLia.Bdict).
 */
public class OptionPathTest {

	@BeforeClass
	public static void kiroku() {
		new File(exec_paramter.dirpath).mkdirs();
	}

	/** the last line of the braille text: the only music line of a one-measure score */
	private static String musicLine(String score, exec_paramter para) throws Exception {
		String braille = new BaseChange().change(new File(OptionPathTest.class.getResource("/ElvaVo/" + score).toURI()), para);
		String[] lines = braille.trim().split("\r?\n");
		return lines[lines.length - 1].trim();
	}

	@Test
	public void voiceModeWithFingeredChord() throws Exception {
		exec_paramter para = new exec_paramter();
		para.TypeMelody = 5;
		// >P   p (43 71), the dynamic moved in front of the first chord (PatchForFX3)
		// .$   octave 5, E quarter (05 35); 1 finger 4 (20)
		// +B   third below, C (45), finger 2 (30): the fingers both written on E, by default-y
		// :LC  D quarter, finger 3, slur to the next note (16 70 11)
		// P    E half (71)
		// <>   in-accord (34 43), then the second voice: "RQ octave 4, G half, F half (02 72 73)
		assertEquals(">P.$1+B:LCP<>\"RQ", musicLine("voices.xml", para));
	}

	@Test
	public void chordSymbols() throws Exception {
		exec_paramter para = new exec_paramter();
		para.harmony = 1;
		// .N'W  octave 5, C dotted half, B quarter (05 53 40 27)
		// ,-    chord symbols (04 44); ,C_K'  C for a dotted half (04 11, 07 50 40)
		// ,G#G_A  G7 for a quarter (04 33, 47 33, 07 10)
		assertEquals(".N'W,-,C_K',G#G_A", musicLine("harmony.xml", para));
	}

	/** Chord symbols at 12 divisions a quarter, where a sixteenth is 3 divisions. */
	@Test
	public void chordSymbolsWithSixteenths() throws Exception {
		exec_paramter para = new exec_paramter();
		para.harmony = 1;
		List<String> music = OctalNoteTest.braille(para, "T",
				"<harmony><root><root-step>C</root-step></root><kind>major</kind></harmony>" + OctalNoteTest.n("C5", "eighth", 9, "<dot/>")
				+ "<harmony><root><root-step>G</root-step></root><kind>dominant</kind></harmony>" + OctalNoteTest.n("B4", "16th", 3, "")
				+ OctalNoteTest.n("C5", "quarter", 12, "") + OctalNoteTest.n("C5", "half", 24, ""));
		// .D')?N  octave 5, C dotted eighth, B 16th, C quarter, C half (05 13 40 67 17 53)
		// ,-,C_B'  chord symbols (04 44); C for a dotted eighth (04 11, 07 30 40)
		// ,G#G_K'@CL  G7 for a dotted half and a sixteenth (04 33, 47 33, 07 50 40 01 11 70)
		assertEquals(".D')?N,-,C_B',G#G_K'@CL", music.get(3).trim());
	}
}
