package JaldeLia;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns one note of the braille-score tree into braille cells (two octal digits each, see
 * Bdict). changeNote reads the note's own children and computes every part at once; the getters
 * only hand the parts out. One object follows a whole score, because the octave mark of a note
 * depends on the note written before it: octavezero, part_init and initOnPickup act on that
 * state between notes.
 */
public class OctalNote {

	/**
	 * One row per step, C to B. Column 0 is the step letter, columns 1 and 2 are the two digits
	 * of its eighth-note cell, column 3 is the rank digit, C='0' to B='6'.
	 */
	public static final char[][] pitch = {
		{'C','1','3','0'},
		{'D','1','2','1'},
		{'E','3','1','2'},
		{'F','3','3','3'},
		{'G','3','2','4'},
		{'A','2','1','5'},
		{'B','2','3','6'}
	};

	/**
	 * The callers read at most this many articulations of a note.
	 */
	public int max_num_articu = 10;

	// dots 4-6 digit of the octave marks of octaves 1 to 7; below 1 and above 7 the mark of
	// octave 1 or 7 is written twice (11 gives "0101", 14 gives "0404")
	private static final int[] octave_mark = {11, 1, 3, 7, 2, 5, 6, 4, 14};
	// interval signs by the number of steps modulo 7: octave, 2nd, 3rd, ... 7th
	private static final String[] interval = {"44", "41", "45", "47", "42", "46", "22"};
	// rests by value: eighth, quarter, half, whole
	private static final String[] rest_cell = {"55", "74", "54", "51"};
	// tremolo strokes 1 to 4 (eighth to 64th)
	private static final String[] stroke = {"30", "70", "20", "60"};
	private static final String[] finger = {"10", "30", "70", "20", "50"};
	private static final String[] upper_digit = {"23","10","30","11","13","12","31","33","32","21"};

	// octave state between notes
	private int chord_type = 0;
	private boolean zero = true;	// the next written note gets an octave mark
	private int prev = -1;			// octave*7+rank of the last written note, -1 for none
	private int base = -1;			// the note the intervals of a chord are reckoned from

	// parts of the current note
	private String multi_rest, slur_start_phrase, bow, ornament, type_grace_slash, pitch_disc;
	private String acc, t_note, fingering, slur_next, slur_start, slur_stop, slur_stop_phrase;
	private String tremolo_single, fermata;
	private String[] art, art_type;
	private int renpu, grace, toct, toct0, dot, tie;
	private boolean chord, rest, glissando;

	/**
	 * 0 reckons every interval of a chord from its written (first) note; any other value
	 * reckons each interval from the chord note before it.
	 */
	public void setChordType(int type)
	{
		chord_type = type;
	}

	public void changeNote(Node note)
	{
		multi_rest = slur_start_phrase = bow = ornament = type_grace_slash = pitch_disc = "";
		t_note = fingering = slur_next = slur_start = slur_stop = slur_stop_phrase = "";
		tremolo_single = fermata = "";
		acc = null;
		renpu = grace = toct = toct0 = dot = tie = 0;
		glissando = rest = false;
		String step = null;
		String type = "";
		boolean beam = false;
		int octave = 4;
		Node time_mod = null;
		int num_art = 0;
		String[] arts = new String[max_num_articu + 1];
		String[] arts_type = new String[max_num_articu + 1];

		// Only the note's own children count: a note may hold grace notes inside grace-e.
		NodeList children = note.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			if (c.getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) c;
			String name = e.getNodeName();
			if (name.equals("step")) {
				step = Text(e);
			} else if (name.equals("octave")) {
				octave = Integer.parseInt(Text(e));
			} else if (name.equals("rest")) {
				rest = true;
			} else if (name.equals("type")) {
				type = Text(e);
				beam = e.getAttribute("beam").equals("true");
			} else if (name.equals("dot")) {
				dot++;
			} else if (name.equals("accidental")) {
				acc = Text(e);
			} else if (name.equals("tie")) {
				if (e.getAttribute("type").equals("chord")) tie = 2;
				else if (e.getAttribute("type").equals("start") && tie == 0) tie = 1;
			} else if (name.equals("time-modification")) {
				time_mod = e;
			} else if (name.equals("articulations")) {
				NodeList as = e.getChildNodes();
				for (int j = 0; j < as.getLength(); j++) {
					Node a = as.item(j);
					if (a.getNodeType() != Node.ELEMENT_NODE) continue;
					String an = a.getNodeName();
					if (an.equals("tremolo-single")) {
						int n = Integer.parseInt(Text((Element) a));
						if (n >= 1 && n <= 4) tremolo_single = "03" + stroke[n - 1];
					} else if (!an.equals("artticulation-dummy") && num_art < max_num_articu) {
						arts[num_art] = an;
						arts_type[num_art] = ((Element) a).getAttribute("type");
						num_art++;
					}
				}
			} else if (name.equals("technical")) {
				NodeList ts = e.getChildNodes();
				for (int j = 0; j < ts.getLength(); j++) {
					Node t = ts.item(j);
					if (t.getNodeName().equals("down-bow")) bow += "3430";
					else if (t.getNodeName().equals("up-bow")) bow += "3440";
					else if (t.getNodeName().equals("fingering")) fingering += Finger(Text((Element) t));
				}
			} else if (name.equals("ornaments")) {
				NodeList os = e.getChildNodes();
				for (int j = 0; j < os.getLength(); j++) {
					if (os.item(j).getNodeType() == Node.ELEMENT_NODE) ornament += Ornament(os.item(j).getNodeName());
				}
			} else if (name.equals("slur-start-p")) {
				slur_start_phrase += e.getAttribute("symbol");
			} else if (name.equals("slur-start")) {
				slur_start += e.getAttribute("symbol");
			} else if (name.equals("slur-next")) {
				slur_next += e.getAttribute("symbol");
			} else if (name.equals("slur-end")) {
				if (e.getAttribute("type").equals("phrase")) slur_stop_phrase += e.getAttribute("symbol");
				else slur_stop += e.getAttribute("symbol");
			} else if (name.equals("grace-slash")) {
				grace = 1;
				type_grace_slash = e.getAttribute("type");
			} else if (name.equals("grace")) {
				if (grace == 0) grace = 2;
			} else if (name.equals("fermata")) {
				fermata = "3470";
			} else if (name.equals("glissando") || name.equals("slide")) {
				if (e.getAttribute("type").equals("start")) glissando = true;
			} else if (name.equals("arpeggiate-up")
					|| (name.equals("arpeggiate") && !e.getAttribute("direction").equals("down"))) {
				pitch_disc = "4350";	// arpeggio, written before the chord
			}
		}
		art = arts;
		art_type = arts_type;

		// A tuplet count is written on its first note only. In a chord the time-modification may
		// stand just before the note instead of inside it.
		if (time_mod == null) {
			Node p = note.getPreviousSibling();
			while (p != null && p.getNodeType() != Node.ELEMENT_NODE) p = p.getPreviousSibling();
			if (p != null && p.getNodeName().equals("time-modification")) time_mod = p;
		}
		// ElvaVo's tree marks the first note with type "start"; SellaFen's keeps a time-modification
		// without a type on the first note alone.
		if (time_mod != null && (((Element) time_mod).getAttribute("type").equals("start")
				|| !((Element) time_mod).hasAttribute("type"))) {
			try {
				renpu = Integer.parseInt(Text((Element) time_mod));
			} catch (NumberFormatException e) {
				renpu = 0;
			}
		}

		String c_seq = ((Element) note).getAttribute("c-seq");
		chord = note.getParentNode().getNodeName().equals("chord") && !c_seq.equals("") && !c_seq.equals("0");

		int value = Value(type);
		if (beam) value = 0;	// later notes of a beamed group are written as eighths
		if (rest) {
			t_note = rest_cell[value];
			multi_rest = MultiRest(note);
			return;
		}
		int rank = -1;
		for (int j = 0; j < 7 && step != null; j++) {
			if (step.equals(Character.toString(pitch[j][0]))) rank = j;
		}
		if (rank < 0) return;

		int abs = octave * 7 + rank;
		toct0 = octave_mark[Math.max(0, Math.min(8, octave))];
		if (chord) {
			// An interval beyond an octave, or a unison, carries the note's own octave mark.
			int d = Math.abs(abs - base);
			t_note = interval[d % 7];
			if (d > 7 || d == 0) toct = toct0;
			if (chord_type != 0) base = abs;
			return;
		}
		// A 2nd or 3rd needs no octave mark, a 4th or 5th only when the octave changes, a 6th
		// or more always.
		int d = Math.abs(abs - prev);
		if (zero || prev < 0 || d >= 5 || (d >= 3 && octave != prev / 7)) {
			toct = toct0;
		}
		zero = false;
		prev = abs;
		base = abs;
		int x = pitch[rank][1] - '0';
		int y = pitch[rank][2] - '0';
		if (value >= 2) x |= 4;
		if (value == 1 || value == 3) y |= 4;
		t_note = "" + x + y;
	}

	// eighth 0, quarter 1, half 2, whole 3; a missing type is whole (a full-measure rest)
	private int Value(String type)
	{
		if (type.equals("eighth") || type.equals("128th")) return 0;
		if (type.equals("quarter") || type.equals("64th")) return 1;
		if (type.equals("half") || type.equals("32nd")) return 2;
		return 3;
	}

	// A rest in a measure holding a multiple-rest of n (>1) measures: number sign, n, whole rest.
	private String MultiRest(Node note)
	{
		Node measure = note.getParentNode();
		while (measure != null && !measure.getNodeName().equals("measure") && !measure.getNodeName().endsWith("hand")) measure = measure.getParentNode();
		if (measure == null) return "";
		NodeList mr = ((Element) measure).getElementsByTagName("multiple-rest");
		if (mr.getLength() == 0) return "";
		String n = Text((Element) mr.item(0)).trim();
		if (n.equals("") || n.equals("1")) return "";
		String cells = "47";
		for (int i = 0; i < n.length(); i++) cells += upper_digit[n.charAt(i) - '0'];
		return cells + "51";
	}

	private String Finger(String text)
	{
		String cells = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '1' && c <= '5') cells += finger[c - '1'];
			else if (c == '-') cells += "11";	// change of finger on the note
		}
		return cells;
	}

	private String Ornament(String name)
	{
		if (name.equals("trill-mark")) return "62";
		if (name.equals("turn")) return "26";
		if (name.equals("inverted-turn")) return "2670";
		if (name.equals("inverted-mordent")) return "0262";
		if (name.equals("mordent")) return "026270";
		return "";
	}

	private static Element Child(Element e, String name)
	{
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeName().equals(name)) return (Element) children.item(i);
		}
		return null;
	}

	private static String Text(Element e)
	{
		if (!e.hasChildNodes()) return "";
		return e.getFirstChild().getNodeValue().trim();
	}

	public String getMultiRest() { return multi_rest; }
	public String getSlurStartPhrase() { return slur_start_phrase; }
	public String getTechnicalSymbolBow() { return bow; }
	public int getRenpu() { return renpu; }
	public String getOrnamentSymbol() { return ornament; }
	public int getGrace() { return grace; }
	public String getTypeGraceSlash() { return type_grace_slash; }
	public String getPitchDisc() { return pitch_disc; }
	public String[] getArt() { return art; }
	public String[] getArtType() { return art_type; }
	public String getAcc() { return acc; }
	public int getToct() { return toct; }
	public int getToct0() { return toct0; }

	/**
	 * No stage of the tree marks a note as a stem note, so none is.
	 */
	public boolean checkStem() { return false; }
	public boolean checkChord() { return chord; }
	public boolean checkRest() { return rest; }
	public String getTNote() { return t_note; }
	public int getDot() { return chord ? 0 : dot; }	// an interval takes no dots
	public String getTechnicalSymbolFinger() { return fingering; }
	public String getSlurNext() { return slur_next; }
	public String getSlurStart() { return slur_start; }
	public String getSlurStop() { return slur_stop; }
	public String getSlurStopPhrase() { return slur_stop_phrase; }
	public boolean getGlissando() { return glissando; }
	public int getTie() { return tie; }
	public String getTremoloSingle() { return tremolo_single; }
	public String getFermata() { return fermata; }

	/**
	 * The next written note gets an octave mark.
	 */
	public void octavezero()
	{
		zero = true;
	}

	/**
	 * A new melody: its first note is reckoned from the note written before it, as a note of the
	 * next measure is; the chord base starts over.
	 */
	public void part_init()
	{
		base = -1;
	}

	/**
	 * A pickup melody reckons its first note from that note itself, so it gets an octave mark only
	 * when octavezero asks for one.
	 */
	public void initOnPickup(Node first)
	{
		part_init();
		Element step = Child((Element) first, "step");
		Element octave = Child((Element) first, "octave");
		if (step == null || octave == null) return;
		for (int j = 0; j < 7; j++) {
			if (Text(step).equals(Character.toString(pitch[j][0]))) prev = Integer.parseInt(Text(octave)) * 7 + j;
		}
	}
}
