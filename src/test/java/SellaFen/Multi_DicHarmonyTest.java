package SellaFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Multi_DicHarmony driven as MultiPart drives it: MultiPart_Name for a part name, Lyric_Word's
 * character loop (ElvaVo switch cells) for a lyric line.
 */
public class Multi_DicHarmonyTest {

	private final Multi_DicHarmony mdc = new Multi_DicHarmony();
	private int parara = 0;

	/** Lyric_Word for one lyric text */
	private String lyric(String text) {
		String words = "";
		int sha = 1;
		String word = "";
		for (int len = 0; len < text.length(); len++) {
			if (len != text.length() - 1) word = String.valueOf(text.charAt(len + 1));
			String word1 = String.valueOf(text.charAt(len));
			boolean pair = text.length() > 1 && "ゃゅょァゥェォィ".contains(word);
			int parara1 = Integer.parseInt(mdc.Multi_para(word1));
			if (parara != parara1) {
				parara = parara1;
				if (parara == 0) words += "44";
				if (parara == 1) words += "06";
				if (parara == 2) words += "47";
			}
			if (pair) {
				words += mdc.Multi_Name(word1 + word);
				word = "";
				len++;
				sha = 2;
			}
			else {
				words += mdc.Multi_Name(word1);
			}
		}
		return (text.length() != 1 && sha != 2) ? "06" + words + "60" : words;
	}

	@Test
	public void partNameAndLyricLine() {
		// MultiPart_Name: part number 1, then the name ピアノ Piano character by character
		String p_name = "47" + mdc.Multi_DicConv("1") + "40";
		for (char c : "ピアノ Piano".toCharArray()) p_name += mdc.Multi_Name(String.valueOf(c));
		assertEquals("47" + "10" + "40" + "0474" + "10" + "61" + "80" + "0471" + "21" + "10" + "53" + "52", p_name);
		// MultiPart_AbrrName: the abbreviation without the capital sign and the blank
		String abbr = "";
		for (char c : "Pf. ピ".toCharArray()) abbr += mdc.Multi_NameWithoutSP(String.valueOf(c));
		assertEquals("71" + "31" + "26" + "0474", abbr);

		// lyric line きゃ ヴァ la 3 ねこ: yoon, special sound, Latin word, digit, kana again
		String line = "";
		for (String t : new String[]{"きゃ", "ヴァ", "la", "3", "ねこ"}) line += lyric(t) + "|";
		assertEquals("0114|2654|06" + "06" + "70" + "10" + "60|4711|06" + "44" + "71" + "25" + "60|", line);
	}
}
