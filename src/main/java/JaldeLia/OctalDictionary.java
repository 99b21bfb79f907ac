package JaldeLia;

import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Braille cells (two octal digits each, see Bdict) for element names and text values of the
 * braille-score tree, and the rule each name follows in XB_Conv. Names and values without a
 * sign give "": structural names, nodes whose symbol is preset, plain numbers and letters.
 */
public class OctalDictionary {

	/**
	 * name, cells, rule. Rule "1" is a dynamic, "11" an ending, "2" only restarts the octave
	 * marks, "0" nothing.
	 */
	private static final String[][] dic = {
		// hairpins
		{"crescendo",		"4311",	"1"},
		{"crescendo-stop",	"4322",	"1"},
		{"diminuendo",		"4313",	"1"},
		{"diminuendo-stop",	"4326",	"1"},
		// endings
		{"ending1",	"4720",	"11"},
		{"ending2",	"4760",	"11"},
		{"ending3",	"4722",	"11"},
		{"ending4",	"4726",	"11"},
		{"ending5",	"4724",	"11"},
		{"ending6",	"4762",	"11"},
		{"ending7",	"4766",	"11"},
		{"ending8",	"4764",	"11"},
		{"ending9",	"4742",	"11"},
		// words of the score
		{"D.C.",	"4313401140",	"1"},
		{"D.S.",	"4313406140",	"1"},
		{"Fine.",	"433121531240",	"1"},
		// pedals
		{"pedal-start",			"3411",		"0"},
		{"pedal-stop",			"0711",		"0"},
		{"half-pedal-start",	"023411",	"0"},
		// repeats and barlines
		{"repeat-forward",	"3466",		"2"},
		{"repeat-backward",	"3460",		"2"},
		{"repeat-in-measure",	"66",	"0"},
		{"light-heavy",		"3450",		"2"},
		{"light-light",		"345040",	"2"},
		// in-accord
		{"buwake",			"3443",	"0"},
		{"in-accord-b",		"3443",	"0"},
		{"in-accord-dev",	"0220",	"0"},
		{"utiwakekakoi1",	"0220",	"0"},
		{"utiwake",			"0550",	"0"},
		// tremolo between two notes, by strokes
		{"tremolo-double1",	"0530",	"0"},
		{"tremolo-double2",	"0570",	"0"},
		{"tremolo-double3",	"0520",	"0"},
		{"tremolo-double4",	"0560",	"0"},
		// breath mark, written after its note (dots 345-2)
		{"breath-mark",		"4320",	"0"},
		// grace notes
		{"grace",				"24",		"0"},
		{"grace-slash",			"0224",		"0"},
		{"grace-slash-start",	"02240224",	"0"},
		// accidentals and key signature signs
		{"sharp",				"15",	"0"},
		{"flat",				"34",	"0"},
		{"natural",				"14",	"0"},
		{"double-sharp",		"1515",	"0"},
		{"sharp-sharp",			"1515",	"0"},
		{"double-flat",			"3434",	"0"},
		{"flat-flat",			"3434",	"0"},
		{"double-natural",		"1414",	"0"},
		{"natural-sharp",		"1415",	"0"},
		{"natural-flat",		"1434",	"0"},
		{"sharp14",				"0115",	"0"},
		{"quarter-sharp",		"0115",	"0"},
		{"sharp34",				"0715",	"0"},
		{"three-quarters-sharp","0715",	"0"},
		{"flat14",				"0134",	"0"},
		{"quarter-flat",		"0134",	"0"},
		{"flat34",				"0734",	"0"},
		{"three-quarters-flat",	"0734",	"0"},
	};

	private static final String[][] articulation = {
		{"staccato",		"64"},
		{"staccatissimo",	"0464"},
		{"detached-legato",	"0264"},
		{"tenuto",			"0764"},
		{"accent",			"0564"},
		{"strong-accent",	"0664"},
	};

	// dynamic letters
	private static final String letters = "fimnprsz";
	private static final String[] letter_cell = {"31", "21", "51", "53", "71", "72", "61", "56"};
	private static final String[] dynamics = {
		"p", "pp", "ppp", "pppp", "ppppp", "pppppp", "f", "ff", "fff", "ffff", "fffff", "ffffff",
		"mp", "mf", "fp", "ffp", "sf", "sfp", "sfpp", "sfz", "sffz", "sff", "fz", "ffz", "rf", "rfz",
		"rinf", "pf"
	};
	private static final String[] key_digit = {"", "", "", "", "13", "12", "31", "33"};

	private exec_paramter param;

	/**
	 * Cells for a name or a text value, "" when it has no sign. An accidental name ending in
	 * "-5th" (added where the print has none) is preceded by dot 5.
	 */
	public String NodeName2BrailleSymbol(String name)
	{
		if (name.endsWith("-5th")) {
			String cells = NodeName2BrailleSymbol(name.substring(0, name.length() - 4));
			return cells.equals("") ? "" : "02" + cells;
		}
		for (int i = 0; i < dic.length; i++) {
			if (dic[i][0].equals(name)) return dic[i][1];
		}
		if (IsDynamic(name)) {
			String cells = "43";
			for (int i = 0; i < name.length(); i++) cells += letter_cell[letters.indexOf(name.charAt(i))];
			return cells;
		}
		// key signatures of four or more: number sign, count, sign
		String[] signs = {"sharp", "flat", "natural"};
		for (int i = 0; i < signs.length; i++) {
			if (name.length() == signs[i].length() + 1 && name.startsWith(signs[i])
					&& name.charAt(name.length() - 1) >= '4' && name.charAt(name.length() - 1) <= '7') {
				return "47" + key_digit[name.charAt(name.length() - 1) - '0'] + NodeName2BrailleSymbol(signs[i]);
			}
		}
		return "";
	}

	/**
	 * Cells for an articulation, null when it has none. A run of the same articulation (type
	 * from ArticulationProcess.StaccatoesAttribute) doubles the sign on its first note, leaves the
	 * middle notes bare and writes it once on the last.
	 */
	public String NodeArticulationName2BrailleSymbol(String name, String type)
	{
		for (int i = 0; i < articulation.length; i++) {
			if (articulation[i][0].equals(name)) {
				if (type.equals("start")) return articulation[i][1] + articulation[i][1];
				if (type.equals("continue")) return null;
				return articulation[i][1];
			}
		}
		return null;
	}

	public String rule(String name)
	{
		for (int i = 0; i < dic.length; i++) {
			if (dic[i][0].equals(name)) return dic[i][2];
		}
		if (IsDynamic(name)) return "1";
		return "0";
	}

	/**
	 * Keeps the settings; no sign depends on them yet.
	 */
	public void setParam(exec_paramter para)
	{
		param = para;
	}

	/**
	 * Prints how often each element name occurs in the document, one name per line.
	 */
	public void CountElement(Document xmldoc)
	{
		TreeMap count = new TreeMap();
		NodeList all = xmldoc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Node n = all.item(i);
			Integer c = (Integer)count.get(n.getNodeName());
			count.put(n.getNodeName(), Integer.valueOf(c == null ? 1 : c.intValue() + 1));
		}
		Object[] names = count.keySet().toArray();
		for (int i = 0; i < names.length; i++) {
			System.out.println(names[i] + " " + count.get(names[i]));
		}
	}

	private boolean IsDynamic(String name)
	{
		for (int i = 0; i < dynamics.length; i++) {
			if (dynamics[i].equals(name)) return true;
		}
		return false;
	}
}
