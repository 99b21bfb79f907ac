package SellaFen;

import java.text.Normalizer;

import JaldeLia.OctalSymbol;

/**
 * Braille cells of part names, part abbreviations, part numbers and lyrics (MultiPart).
 * Kana follow Japanese braille: a vowel cell plus the consonant dots of its row, a prefix cell
 * for dakuten (5), handakuten (6), yoon (4, 45, 46) and the katakana special sounds (26, 256).
 * Katakana and hiragana give the same cells. Latin letters and digits are those of
 * OctalSymbol; the caller writes the switch cell when the script changes (Multi_para).
 * "87" marks a character with no mapping.
 */
public class Multi_DicHarmony {

	private final OctalSymbol os = new OctalSymbol();

	/**
	 * Rows of five (a i u e o); ya, yu, yo sit in the a, u, o places of their row.
	 */
	private static final String kana =
		"あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや　ゆ　よらりるれろ";
	private static final String kana_cell[] =
	{"10","30","11","31","21", "14","34","15","35","25", "16","36","17","37","27",
	 "52","72","53","73","63", "50","70","51","71","61", "54","74","55","75","65",
	 "56","76","57","77","67", "41","87","45","87","43", "12","32","13","33","23"};

	private static final String small = "ぁぃぅぇぉゃゅょゎ";
	private static final String small_big = "あいうえおやゆよわ";

	private static final String other = "わをんっー。、？！";
	private static final String other_cell[] = {"40","42","46","20","22","26","06","24","62"};

	private static final String latin = ".,-'?!";
	private static final String latin_cell[] = {"26","20","44","40","64","62"};

	/**
	 * One digit to its cells, as OctalSymbol's digits (the number sign is the caller's).
	 */
	public String Multi_DicConv(String oneDigit) {
		char c = oneDigit.charAt(0);
		if (c >= '0' && c <= '9') return os.Num2BrailleSymbol(c - '0');
		return "87";
	}

	/**
	 * One character, or a kana with a small ゃゅょァィゥェォ, to cells. Upper-case letters get
	 * the capital sign "04"; a space gives "80".
	 */
	public String Multi_Name(String ch) {
		return Name(ch, true);
	}

	/**
	 * As Multi_Name, but without the capital sign and without the blank of a space.
	 */
	public String Multi_NameWithoutSP(String ch) {
		return Name(ch, false);
	}

	/**
	 * Script class of a character: "0" kana and other characters, "1" Latin letter or Latin
	 * punctuation, "2" digit.
	 */
	public String Multi_para(String ch) {
		if (other.indexOf(ch.charAt(0)) >= 0) return "0";
		char c = Normalizer.normalize(ch, Normalizer.Form.NFKC).charAt(0);
		if (c >= '0' && c <= '9') return "2";
		if (c > ' ' && c < 0x80) return "1";
		return "0";
	}

	private String Name(String ch, boolean sp) {
		if (ch.length() == 0) return "";
		if (other.indexOf(ch.charAt(0)) >= 0 && ch.length() == 1) {
			return other_cell[other.indexOf(ch.charAt(0))];
		}
		String s = Normalizer.normalize(ch, Normalizer.Form.NFKC);
		char c = s.charAt(0);
		if (c >= '0' && c <= '9') return os.Num2BrailleSymbol(c - '0');
		if (c >= 'A' && c <= 'Z') return (sp ? "04" : "") + os.Alphabet2BrailleSymbol(c);
		if (c >= 'a' && c <= 'z') return os.Alphabet2BrailleSymbol(Character.toUpperCase(c));
		if (c == ' ' || c == '\u3000') return sp ? "80" : "";
		if (latin.indexOf(c) >= 0) return latin_cell[latin.indexOf(c)];
		return Kana(s);
	}

	/**
	 * Kana, alone or followed by one small kana.
	 */
	private String Kana(String s) {
		// katakana to hiragana, then dakuten and handakuten split off
		StringBuilder h = new StringBuilder();
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			h.append(c >= '\u30a1' && c <= '\u30f6' ? (char)(c - 0x60) : c);
		}
		String d = Normalizer.normalize(h.toString(), Normalizer.Form.NFD);
		char base = d.charAt(0);
		int mark = 0;
		int i = 1;
		if (i < d.length() && (d.charAt(i) == '\u3099' || d.charAt(i) == '\u309a')) {
			mark = d.charAt(i) == '\u3099' ? 1 : 2;
			i++;
		}
		int k = kana.indexOf(base);
		if (i == d.length()) {
			return Single(base, mark);
		}
		int v = small.indexOf(d.charAt(i));
		if (k < 0 || v < 0 || kana.indexOf(small_big.charAt(v)) < 0 || i + 1 != d.length()) {
			return Single(base, mark) + Name(d.substring(i), true);
		}
		int row = k / 5 * 5;
		int vowel = kana.indexOf(small_big.charAt(v)) % 5;
		// yoon (ゃゅょ after the i column) and the special sounds: a prefix cell, then the cell
		// of the row with the small kana's vowel
		String[] yoon = {"01", "03", "05"};
		if (k % 5 == 1 && vowel != 1) return yoon[mark] + kana_cell[row + vowel];		// きゃ ジョ シェ イェ
		if (k % 5 == 3 && vowel == 1) return yoon[mark] + kana_cell[row + 1];		// ティ ディ
		if (k % 5 == 4 && vowel == 2) return (mark == 1 ? "26" : "24") + kana_cell[row + 2];	// トゥ ドゥ
		if (k % 5 == 2 && vowel != 2) {		// ファ ウィ クァ ツァ グァ ヴァ
			if (base == 'う' && mark == 1) row = kana.indexOf('は');	// ヴァ is written on the は row
			return (mark == 1 ? "26" : "24") + kana_cell[row + vowel];
		}
		return Single(base, mark) + Name(d.substring(i), true);
	}

	private String Single(char base, int mark) {
		String[] prefix = {"", "02", "04"};
		int k = kana.indexOf(base);
		if (k >= 0 && !kana_cell[k].equals("87")) return prefix[mark] + kana_cell[k];
		int v = small.indexOf(base);
		if (v >= 0) return Single(small_big.charAt(v), mark);
		if (other.indexOf(base) >= 0) return prefix[mark] + other_cell[other.indexOf(base)];
		return "87";
	}
}
