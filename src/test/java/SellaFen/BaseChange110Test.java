package SellaFen;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import param.exec_paramter;

/**
 * A MusicXML 1.0 score (with the 1.0 DOCTYPE, read offline) through ElvaVo.BaseChange, which
 * hands it to BaseChange110, and through BaseChange110 itself.
 */
public class BaseChange110Test {

	static final File SCORE10 = new File("src/test/resources/SellaFen/score10.xml");

	/**
	 * The braille of score10: title "Old Tune" (capital sign ";"), key one sharp "%" and time 3/4
	 * "#C4"; measure 1 octave 5 ".", D quarter ":", dot "'", C eighth "D", B quarter "W";
	 * measure 2 the chord B half "T" with the third below "+" (no octave mark: B follows B),
	 * natural "*" F quarter "]" (a fourth below the chord's B), final bar "<K".
	 */
	public static final List<String> BRAILLE10 = Arrays.asList("     ;OLD ;TUNE", "", "    %#C4", ".:'DW T+*]<K");

	@BeforeClass
	public static void kiroku() {
		new File(exec_paramter.dirpath).mkdirs();
	}

	/** The title, signature and measure lines of a result (the two header lines dropped). */
	public static List<String> body(String braille) {
		List<String> lines = Arrays.asList(braille.split("\n"));
		return lines.subList(2, lines.size());
	}

	@Test
	public void version10Routed() {
		assertEquals(BRAILLE10, body(new ElvaVo.BaseChange().change(SCORE10, new exec_paramter())));
	}

	/** MultiPartSelection 0 leaves MultiPart out and reads the input with BaseChange110's own reader. */
	@Test
	public void multiPartSelection0() throws Exception {
		exec_paramter p = new exec_paramter();
		p.MultiPartSelection = 0;
		String score = new String(Files.readAllBytes(SCORE10.toPath()), StandardCharsets.UTF_8);
		assertEquals(BRAILLE10, body(new BaseChange110().change(score, p)));
	}

	/** The triplet and grace measure of ElvaVo's grace.xml, as 1.0, gives the cells of its 2.0 twin. */
	@Test
	public void tupletAndGraceAsIn20() throws Exception {
		String score = new String(Files.readAllBytes(new File("src/test/resources/ElvaVo/grace.xml").toPath()),
				StandardCharsets.UTF_8).replace("version=\"2.0\"", "version=\"1.0\"");
		assertEquals(ElvaVo.BaseChangeTest.GRACE, body(new ElvaVo.BaseChange().change(score, new exec_paramter())).get(3));
	}
}
