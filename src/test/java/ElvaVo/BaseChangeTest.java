package ElvaVo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;

import param.exec_paramter;

/**
 * Converts the shipped one-staff example as a library user does (BaseChange with a fresh
 * exec_paramter) and reads the ASCII braille that comes back.
 */
public class BaseChangeTest {

	private static File score;

	/**
	 * The braille of example/one_staff.xml after the page header, line by line:
	 * the title "Little Song" (56 before each word); one sharp 146 and 3/4 (3456 14 256);
	 * measure 1: mf (345 134 124), octave 4 (5), G quarter (1256), its dot (3), slur (14),
	 * A eighth (24), octave 5 (46), D quarter (156) with the third below (346);
	 * measures 2-3 on one line: forward repeat (126 2356), sharp (146), octave 5 (46),
	 * C quarter (1456), natural (16), F quarter (12456), tie (4 14), F quarter, blank, G half
	 * (1235) with its dot (3) and no octave mark after the 2nd, backward repeat (126 23).
	 */
	private static final String[] MUSIC = {
		";LITTLE ;SONG",
		"%#C4",
		">MF\"\\'CI.:+",
		"<7%.?*]@C] R'<2",
	};

	@BeforeClass
	public static void kiroku() throws Exception {
		new File(exec_paramter.dirpath).mkdirs();
		score = new File(BaseChangeTest.class.getResource("/example/one_staff.xml").toURI());
	}

	/** The lines after the page header, without their leading blanks; blank lines left out. */
	private static String[] music(String braille) {
		String[] lines = braille.split("\r?\n");
		// the header of the file, then the page number at the right
		assertTrue(lines[0].trim().matches("0001\\d{4}"));
		assertEquals("#A", lines[1].trim());
		List<String> music = new ArrayList<String>();
		for (int i = 2; i < lines.length; i++) {
			if (!lines[i].trim().equals("")) music.add(lines[i].trim());
		}
		return music.toArray(new String[0]);
	}

	@Test
	public void fileWithDefaults() throws Exception {
		assertArrayEquals(MUSIC, music(new BaseChange().change(score, new exec_paramter())));
	}

	@Test
	public void stringAndStreamSource() throws Exception {
		String xml = new String(Files.readAllBytes(score.toPath()), StandardCharsets.UTF_8);
		assertArrayEquals(MUSIC, music(new BaseChange().change(xml, new exec_paramter())));
		try (FileInputStream in = new FileInputStream(score)) {
			assertArrayEquals(MUSIC, music(new BaseChange().change(new StreamSource(in), new exec_paramter())));
		}
	}

	@Test
	public void withoutMultiPart() throws Exception {
		exec_paramter p = new exec_paramter();
		p.MultiPartSelection = 0;
		assertArrayEquals(MUSIC, music(new BaseChange().change(score, p)));
	}

	/** The plain direction alignment writes each repeat sign once, as the default does. */
	@Test
	public void moveDirectionToRight1() throws Exception {
		exec_paramter p = new exec_paramter();
		p.MoveDirectionToRight = 1;
		assertEquals(MUSIC[3], music(new BaseChange().change(score, p))[3]);
	}

	@Test
	public void noTitleTakesTheFileName() throws Exception {
		String xml = new String(Files.readAllBytes(score.toPath()), StandardCharsets.UTF_8)
				.replace("<movement-title>Little Song</movement-title>", "");
		exec_paramter p = new exec_paramter();
		p.file_name = "one_staff";
		String[] music = music(new BaseChange().change(xml, p));
		// letter sign 56, then o n e ... s t a f f
		assertTrue(music[0], music[0].startsWith(";ONE") && music[0].endsWith("STAFF"));
		assertEquals(MUSIC[1], music[1]);
	}

	/**
	 * Triplet eighths C5 D5 E5 (triplet sign 23, octave 5), then a grace A4 eighth before an accented
	 * G4 quarter: grace sign 26, octave 4 (5), A eighth (24), accent (46 236), G quarter (1256).
	 */
	@Test
	public void graceNoteBeforeANote() throws Exception {
		File grace = new File(getClass().getResource("/ElvaVo/grace.xml").toURI());
		assertEquals(GRACE, music(new BaseChange().change(grace, new exec_paramter()))[2]);
	}

	public static final String GRACE = "2.DEF5\"I.8\\";

	/** Words longer than max_word_length (20) with no blank are cut at 20 and keep every letter. */
	@Test
	public void longWordsKeepEveryLetter() throws Exception {
		String xml = new String(Files.readAllBytes(score.toPath()), StandardCharsets.UTF_8)
				.replace("<dynamics><mf/></dynamics>", "<words>abcdefghijklmnopqrstuvwxyz</words>");
		String braille = new BaseChange().change(xml, new exec_paramter());
		assertTrue(braille, braille.contains("ABCDEFGHIJKLMNOPQRST"));
		assertTrue(braille, braille.contains("UVWXYZ"));
	}

	/**
	 * A part id whose rest after the first letter is no number ("Pa") is written by its letters in
	 * the page header that a new system brings: 2356, PART, A, 5 and blank, P. #1, 5, L. #1, 2356.
	 */
	@Test
	public void partIdOfLetters() throws Exception {
		String xml = new String(Files.readAllBytes(score.toPath()), StandardCharsets.UTF_8).replace("\"P1\"", "\"Pa\"")
				.replace("<measure number=\"2\">", "<measure number=\"2\"><print new-system=\"yes\"/>");
		String[] lines = new BaseChange().change(xml, new exec_paramter()).split("\r?\n");
		assertEquals("7PARTA\" P'#A\" L'#A7   #A", lines[1].trim());
	}

	/** A time-wise score is no 1.0 score to the version check, and a cut-off score fails. */
	@Test
	public void inputThatIsNoWholePartwiseScore() throws Exception {
		assertFalse(new JaldeLia.CheckXML().CheckMusicXML100("<score-timewise version=\"1.0\"><part-list/></score-timewise>"));
		try {
			new BaseChange().change("<score-partwise version=\"2.0\"><part-list>", new exec_paramter());
			fail("a cut-off score gave braille");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof org.xml.sax.SAXException);
		}
	}
}
