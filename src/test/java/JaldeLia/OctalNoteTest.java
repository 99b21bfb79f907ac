package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ElvaVo.BaseChange;
import param.exec_paramter;

/**
 * OctalNote's rules as the program uses them: small one-part scores (12 divisions a quarter, 4/4,
 * G clef) through BaseChange.change(String, exec_paramter), reading the cells of the music lines.
 * No measure or beat repeats another but in repeatedBeat and measureRepeatTooLongForALine.
 */
public class OctalNoteTest {

	/** The lines after the header and page number: title, a blank, the signature, the music. */
	static List<String> braille(String title, String... measures) throws Exception {
		return braille(new exec_paramter(), title, measures);
	}

	/** The same with options. */
	public static List<String> braille(exec_paramter para, String title, String... measures) throws Exception {
		new File(exec_paramter.dirpath).mkdirs();
		String xml = "<score-partwise version=\"2.0\"><movement-title>" + title + "</movement-title><part-list>"
				+ "<score-part id=\"P1\"><part-name>P</part-name></score-part></part-list><part id=\"P1\">";
		for (int i = 0; i < measures.length; i++) {
			xml += "<measure number=\"" + (i + 1) + "\">" + (i > 0 ? "" : "<attributes><divisions>12</divisions><key><fifths>0"
					+ "</fifths></key><time><beats>4</beats><beat-type>4</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>")
					+ measures[i] + "</measure>";
		}
		List<String> lines = Arrays.asList(new BaseChange().change(xml + "</part></score-partwise>", para).split("\\R"));
		return lines.subList(2, lines.size());
	}

	/** Cell code ("0217 80 35", spaces ignored) to the ASCII braille of the output; "80" is a blank. */
	static String cells(String code) {
		code = code.replace(" ", "");
		String ascii = "";
		for (int i = 0; i < code.length(); i += 2) {
			ascii += code.startsWith("80", i) ? " " : new Bdict().RefBrailleDic(code.charAt(i) - '0', code.charAt(i + 1) - '0');
		}
		return ascii;
	}

	/** A note of pitch "C4" (alter between: "B-14"), "R" for a rest, with more elements after the type. */
	public static String n(String pitch, String type, int dur, String more) {
		int o = pitch.length() - 1;
		return "<note>" + (pitch.equals("R") ? "<rest/>" : "<pitch><step>" + pitch.charAt(0) + "</step><alter>"
				+ (o > 1 ? pitch.substring(1, o) : "0") + "</alter><octave>" + pitch.charAt(o) + "</octave></pitch>")
				+ "<duration>" + dur + "</duration><type>" + type + "</type>" + more + "</note>";
	}

	public static void assertMusic(List<String> music, String... lines) {
		for (int i = 0; i < lines.length; i++) lines[i] = cells(lines[i]);
		assertEquals(Arrays.asList(lines), music.subList(3, music.size()));
	}

	@Test
	public void octaveMarksValuesAndRests() throws Exception {
		String q = "quarter";
		// the first note has its octave mark (octave 4: dot 5); a 3rd none, a 6th one (octave 5: dots 46);
		// a 4th or 5th one only when the octave changes; the value adds dot 3 (half), dot 6 (quarter)
		// or both (whole or 16th) to the eighth's cell; a line starts with an octave mark; a rest with
		// no type is a whole rest; three measures of rest are number sign, 3, whole rest
		assertMusic(braille("T",
				n("C4", q, 12, "") + n("E4", q, 12, "") + n("C5", q, 12, "") + n("G4", q, 12, ""),
				n("D4", q, 12, "") + n("A4", q, 12, "") + n("E5", q, 12, "") + n("B4", q, 12, ""),
				n("D4", "whole", 48, ""),
				n("D4", "half", 36, "<dot/>") + n("D4", q, 12, ""),
				n("D4", q, 21, "<dot/><dot/>") + n("D4", "16th", 3, "") + n("D4", "half", 24, ""),
				n("E4", "whole", 48, ""),
				"<note><rest/><duration>48</duration></note>",
				n("R", q, 18, "<dot/>") + n("R", "eighth", 6, "") + n("R", "half", 24, ""),
				"<attributes><measure-style><multiple-rest>3</multiple-rest></measure-style></attributes>" + n("R", "whole", 48, ""),
				n("R", "whole", 48, ""), n("R", "whole", 48, "")),
				"0217 35 0517 0236 80 16 25 0535 0227 80 0256 80 5240 16 80 164040 56 52",
				"0275 80 51 80 7440 55 54 80 47 11 51");
	}

	@Test
	public void chordsAndAccidentals() throws Exception {
		String c = "<chord/>", h = "half", q = "quarter";
		String tie = "<tie type=\"start\"/><notations><tied type=\"start\"/></notations>";
		// intervals down from the written note: 4th, 6th, octave; a 10th is a 3rd with the octave mark
		// of its note (octave 3: dots 456); the next note is reckoned from the written note.
		// accidentals go before the octave mark; one the print leaves out (the flat of B in a new
		// measure) takes dot 5 first. A tie of every note of a chord is dots 46, 14; an interval takes no dot.
		assertMusic(braille("T",
				n("C5", h, 24, "") + n("G4", h, 24, c) + n("E4", h, 24, c) + n("C4", h, 24, c) + n("D5", h, 24, "") + n("B3", h, 24, c),
				n("F14", q, 12, "<accidental>sharp</accidental>") + n("B-14", q, 12, "<accidental>flat</accidental>")
						+ n("B4", q, 12, "<accidental>natural</accidental>") + n("C25", q, 12, "<accidental>double-sharp</accidental>"),
				n("B-14", q, 12, "") + n("C5", h, 36, "<dot/>" + tie) + n("E4", h, 36, c + "<dot/>" + tie)),
				"0553 47 46 44 52 0745 80 15 0237 3427 1427 1515 17 80 0234 27 53 40 46 0511");
	}

	@Test
	public void tiesSlurAndTuplets() throws Exception {
		String e = "eighth", s = "16th";
		String t3 = "<time-modification><actual-notes>3</actual-notes><normal-notes>2</normal-notes></time-modification>";
		String t6 = "<time-modification><actual-notes>6</actual-notes><normal-notes>4</normal-notes></time-modification>";
		String start = "<notations><tuplet type=\"start\"/></notations>";
		// a tie is dots 4, 14; a short slur follows every note but its last; a triplet is dots 23 before
		// its first note, another tuplet dots 456, its number in lower digits, dot 3
		assertMusic(braille("T",
				n("E4", "quarter", 12, "<tie type=\"start\"/><notations><tied type=\"start\"/></notations>")
						+ n("E4", e, 6, "<tie type=\"stop\"/><notations><tied type=\"stop\"/><slur type=\"start\"/></notations>")
						+ n("F4", e, 6, "") + n("G4", "quarter", 12, "<notations><slur type=\"stop\"/></notations>")
						+ n("A4", e, 4, t3 + start) + n("B4", e, 4, t3) + n("C5", e, 4, t3),
				n("D5", s, 2, t6 + start) + n("E5", s, 2, t6) + n("F5", s, 2, t6) + n("G5", s, 2, t6) + n("A5", s, 2, t6)
						+ n("B5", s, 2, t6) + n("E5", "half", 36, "<dot/>")),
				"0235 0111 31 11 33 11 36 60 21 23 13 80 07 62 40 56 75 77 76 65 67 7140");
	}

	@Test
	public void dynamicsHairpinsArticulationsAndFingering() throws Exception {
		String q = "quarter", d = "<direction><direction-type>", dd = "</direction-type></direction>";
		// articulations before the octave mark (accent dots 46 236, staccato 236, tenuto 456 236), the
		// fingering (2: dots 12, 4: dot 2) and the fermata after the note; a dynamic and each end of a
		// hairpin restart the octave mark; after a dynamic, dot 3 goes before a cell with dots of 1-3
		assertMusic(braille("T", n("C4", q, 12, "<notations><articulations><accent/></articulations><technical><fingering>2</fingering></technical></notations>")
				+ d + "<dynamics><mf/></dynamics>" + dd + n("D4", q, 12, "<notations><articulations><staccato/></articulations></notations>")
				+ d + "<wedge type=\"crescendo\"/>" + dd + n("E4", q, 12, "<notations><articulations><tenuto/></articulations></notations>")
				+ d + "<wedge type=\"stop\"/>" + dd + n("F4", q, 12, "<notations><technical><fingering>4</fingering></technical><fermata/></notations>")),
				"0564 0217 30 435131 40 64 0216 4311 0764 0235 4322 0237 20 3470");
	}

	/** A beat that repeats the one before it is written as the repeat sign, dots 2356. */
	@Test
	public void repeatedBeat() throws Exception {
		String e = "eighth";
		assertMusic(braille("T", n("C4", e, 6, "") + n("D4", e, 6, "") + n("C4", e, 6, "") + n("D4", e, 6, "")
				+ n("E4", "half", 24, "")), "02 13 12 66 71");
	}

	/**
	 * With measure_repeat 1, a measure like the one before is the repeat sign 2356, for each voice
	 * (in-accord 345 12). A repeat that would carry words too long for a line is written out: words
	 * (2356 before, 2356 after), then octave 5, C D E F quarters; the other voice still repeats.
	 */
	@Test
	public void measureRepeatTooLongForALine() throws Exception {
		String q = "quarter", v1 = "<voice>1</voice>", v2 = "<voice>2</voice>";
		String words = "<direction><direction-type><words>cresc. poco a poco sempre piu forte</words></direction-type>" + v1 + "</direction>";
		String one = n("C5", q, 12, v1) + n("D5", q, 12, v1) + n("E5", q, 12, v1) + n("F5", q, 12, v1);
		String two = one + "<backup><duration>48</duration></backup>" + n("G4", q, 12, v2) + n("F4", q, 12, v2) + n("G4", q, 12, v2) + n("F4", q, 12, v2);
		exec_paramter para = new exec_paramter();
		para.measure_repeat = 1;
		List<String> music = braille(para, "T", two, two, words + two, two);
		assertEquals(Arrays.asList(".?:$]<>\"\\]7 7<>7", "    7CRESC' POCO A POCO\"", "    SEMPRE PIU FORTE7 .?:$]<>7", "    7<>7"),
				music.subList(3, music.size()));
	}
}
