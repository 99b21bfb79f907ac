package JaldeLia;

import static JaldeLia.OctalNoteTest.braille;
import static JaldeLia.OctalNoteTest.cells;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The title of a score through BaseChange (ChangeTitle, then XB_Conv's title line), and the text of words. */
public class ReplaceTitleTest {

	private static final String REST = "<note><rest/><duration>48</duration></note>";

	@Test
	public void lettersDigitsKanaAndTheJoiningSign() throws Exception {
		// blanks shrink to one; letter sign 56, E T U D E, blank, number sign, 3; a line break starts the
		// next line with the same five blanks; sho (yoon sign 4 + so), pa (p-sound sign 6 + ha), n
		assertEquals(Arrays.asList(cells("8080808080 06 1263541312 80 47 11"), cells("8080808080 0127 0454 46")),
				braille("  Etude   3\n  ショパン \n", REST).subList(0, 2));
		// after digits an a-row kana takes the joining sign 36, a voiced ka-row kana does not; words keep
		// their lower-case letters (no letter sign) and kana, between the signs 2356
		List<String> lines = braille("2ア 2が", "<direction><direction-type><words>poco がき</words></direction-type></direction>" + REST);
		assertEquals(cells("8080808080 4730 44 10 80 4730 0214"), lines.get(0));
		assertEquals(cells("66 71521152 80 0214 34 66 80 51"), lines.get(3));
	}
}
