package ElvaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import JaldeLia.Bdict;
import param.exec_paramter;

/**
 * BaseChange.change(File, exec_paramter) on hand-made MusicXML 2.0 scores, as a library user calls
 * it: a piano score (hand signs) and a two-part score with part names, abbreviations and a lyric
 * line (MultiPart with Multi_DicHarmony). Cells are written in cell code and turned into the ASCII
 * braille of the output through Bdict.
 */
public class MultiPartTest {

	@BeforeClass
	public static void kiroku() {
		new File(exec_paramter.dirpath).mkdirs();
	}

	/** Braille lines of a score, converted with the defaults plus multipart_selection. */
	private List<String> change(String score, int multipart_selection) throws Exception {
		exec_paramter p = new exec_paramter();
		p.multipart_selection = multipart_selection;
		File file = new File(getClass().getResource("/ElvaVo/" + score).toURI());
		return Arrays.asList(new BaseChange().change(file, p).split("\\R"));
	}

	/** Cell code ("0543") to the ASCII braille of the output; "80" is a blank. */
	private String cells(String code) {
		Bdict bd = new Bdict();
		String ascii = "";
		for (int i = 0; i < code.length(); i += 2) {
			ascii += code.startsWith("80", i) ? " "
					: bd.RefBrailleDic(code.charAt(i) - '0', code.charAt(i + 1) - '0');
		}
		return ascii;
	}

	@Test
	public void pianoHandSigns() throws Exception {
		List<String> lines = change("piano.xml", 2);
		// 4/4; right hand: sign, octave 5, E half, D half; left hand: sign, octave 3, C whole
		assertTrue(lines.contains(cells("80808080" + "47" + "13" + "26")));
		int right = lines.indexOf(cells("0543" + "05" + "71" + "52"));
		assertTrue(right > 0);
		assertEquals(cells("0743" + "07" + "57"), lines.get(right + 1));
	}

	/** A resource as text, to be changed before BaseChange.change(String, exec_paramter). */
	private String read(String score) throws Exception {
		return new String(Files.readAllBytes(Paths.get(getClass().getResource("/ElvaVo/" + score).toURI())), StandardCharsets.UTF_8);
	}

	/** Two piano parts, as MusicXML 2.0 and 1.0: each part keeps its right-hand and left-hand lines. */
	@Test
	public void twoPianoParts() throws Exception {
		String piano = read("piano.xml");
		String part = piano.substring(piano.indexOf("<part id"), piano.indexOf("</part>") + "</part>".length());
		piano = piano.replace("</part-list>", "<score-part id=\"P2\"><part-name>Piano</part-name></score-part></part-list>")
				.replace(part, part + part.replace("\"P1\"", "\"P2\""));
		for (String version : new String[] {"2.0", "1.0"}) {
			String score = piano.replace("version=\"2.0\"", "version=\"" + version + "\"");
			List<String> lines = Arrays.asList(new BaseChange().change(score, new exec_paramter()).split("\\R"));
			// as in pianoHandSigns
			int first = lines.indexOf(cells("0543" + "05" + "71" + "52"));
			int second = lines.lastIndexOf(cells("0543" + "05" + "71" + "52"));
			assertTrue(version + lines, first > 0 && second > first);
			assertEquals(cells("0743" + "07" + "57"), lines.get(first + 1));
			assertEquals(cells("0743" + "07" + "57"), lines.get(second + 1));
		}
	}

	/** A second voice in the right hand with a p on its second quarter: the p stays in that voice. */
	@Test
	public void pianoSecondVoiceDynamic() throws Exception {
		String voice2 = "";
		for (int i = 0; i < 4; i++) {
			voice2 += (i == 1 ? "<direction><direction-type><dynamics><p/></dynamics></direction-type></direction>" : "")
					+ "<note><pitch><step>" + "CDEF".charAt(i) + "</step><octave>4</octave></pitch><duration>1</duration>"
					+ "<voice>2</voice><type>quarter</type><staff>1</staff></note>";
		}
		String score = read("piano.xml").replaceFirst("<backup>", "<backup><duration>4</duration></backup>" + voice2 + "<backup>");
		List<String> lines = Arrays.asList(new BaseChange().change(score, new exec_paramter()).split("\\R"));
		// right-hand sign, octave 5, E half, D half; in-accord; octave 4, C quarter, p, octave 4, D, E, F quarters
		assertTrue(lines.toString(), lines.contains(cells("0543" + "05" + "71" + "52" + "3443" + "02" + "17" + "4371" + "02" + "16" + "35" + "37")));
	}

	@Test
	public void twoPartsLyricLine() throws Exception {
		List<String> lines = change("two_parts.xml", 2);
		// Voice: music prefix, octave 4, G A B C D quarters; the lyric line right below it:
		// lyric prefix, きゃ, ヴァ, Latin switch + "la" in 06..60, digit switch + 3, kana switch + ねこ
		int voice = lines.indexOf(cells("0440" + "02" + "36" + "25" + "27" + "17" + "16"));
		assertTrue(voice > 0);
		assertEquals(cells("8080" + "0660" + "0114" + "2654" + "06" + "06" + "70" + "10" + "60"
				+ "4711" + "06" + "44" + "71" + "25" + "60"), lines.get(voice + 1));
		// the bass-clef part on its own page: octave 3, C dotted half, E half
		assertTrue(lines.indexOf(cells("07" + "53" + "40" + "71")) > voice + 2);
	}

	@Test
	public void twoPartsNamesAndAbbreviations() throws Exception {
		List<String> lines = change("two_parts.xml", 1);
		// part names: number sign, part number, 40, then Voice (capital V) and ピアノ
		assertTrue(lines.contains(cells("8080808080808080" + "4710" + "40" + "0474" + "52" + "21" + "11" + "12")));
		assertTrue(lines.contains(cells("8080808080808080" + "4730" + "40" + "0474" + "10" + "61")));
		// each part's line starts with the part sign 43 and its abbreviation (Vo. / Pf. ピ), then 5/4
		int voice = lines.indexOf(cells("43" + "745226" + "0440" + "471226" + "8080" + "02" + "36" + "25" + "27" + "17" + "16"));
		assertTrue(voice > 0);
		assertTrue(lines.get(voice + 1).startsWith(cells("8080" + "0660" + "0114")));
		assertEquals(cells("80" + "43" + "7131260474" + "471226" + "8080" + "07" + "53" + "40" + "71"), lines.get(voice + 2));
	}

	/** A lyric numbered by name is left out, as hasLyricAndNumber leaves it out; the others stay (2.0 and 1.0). */
	@Test
	public void lyricNumberedByName() throws Exception {
		String score = read("two_parts.xml").replace("<lyric number=\"1\"><syllabic>single</syllabic><text>ヴァ",
				"<lyric number=\"chorus\"><syllabic>single</syllabic><text>ヴァ");
		for (String version : new String[] {"1.0", "2.0"}) {
			List<String> lines = Arrays.asList(new BaseChange().change(score.replace("version=\"2.0\"", "version=\"" + version + "\""),
					new exec_paramter()).split("\\R"));
			int voice = lines.indexOf(cells("0440" + "02" + "36" + "25" + "27" + "17" + "16"));
			assertTrue(version + lines, voice > 0);
			// lyric prefix, きゃ, then no ヴァ but la
			String lyric = lines.get(voice + 1);
			assertTrue(version + lyric, lyric.startsWith(cells("8080" + "0660" + "0114")) && !lyric.contains(cells("2654")) && lyric.contains("LA"));
		}
	}

	/** As MusicXML 1.0 (SellaFen's path), the treble part keeps its notes and lyric line beside the bass part. */
	@Test
	public void twoPartsVersion10() throws Exception {
		String score = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ElvaVo/two_parts.xml").toURI())),
				StandardCharsets.UTF_8).replace("version=\"2.0\"", "version=\"1.0\"");
		List<String> lines = Arrays.asList(new BaseChange().change(score, new exec_paramter()).split("\\R"));
		int voice = lines.indexOf(cells("0440" + "02" + "36" + "25" + "27" + "17" + "16"));
		assertTrue(voice > 0);
		// lyric prefix, きゃ, ヴァ right below the notes
		assertTrue(lines.get(voice + 1).startsWith(cells("8080" + "0660" + "0114" + "2654")));
		assertTrue(lines.indexOf(cells("07" + "53" + "40" + "71")) > voice + 2);
	}
}
