package SellaFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * ｽﾗｰ再構築処理: turns the MusicXML slurs, still &lt;slur type="start|stop"&gt; children of the
 * notes, into the braille slur marks that OctalNote writes (slur-next, slur-start, slur-end,
 * slur-start-p, each with a type and a symbol in cells).
 *
 * A melody here is the n-th melody of one hand, followed through all measures of a part. Its
 * units are its notes and chords in document order; the marks go on the last note of a chord.
 * A slur over up to slur_reconst%10 units gets a slur-next ("11") on every unit but the last. A
 * longer one gets a doubled slur-start ("1111") on the first unit and a slur-end ("11") on the
 * unit before the last. Of two overlapping slurs the longer one becomes a phrase slur:
 * slur-start-p ("0630") on its first unit and a slur-end of type phrase ("0360") on its last.
 */
public class SlurProcess {

	private static final String[] hands = {"righthand", "lefthand"};

	/**
	 * ｽﾗｰ再構築処理 (TypeMelody &lt; 5)
	 */
	public void ReconstructSlurNodes(Document xmldoc, exec_paramter parameter) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p = 0; p < parts.getLength(); p++) {
			for (List<Node> melody : GetMelodies(parts.item(p)).values()) {
				SetSlurMarks(xmldoc, melody, PairSlurs(melody, null), parameter.slur_reconst % 10);
			}
		}
		RemoveSlurNodes(xmldoc);
	}

	/**
	 * ｽﾗｰ要素削除処理
	 */
	public void RemoveSlurNodes(Document xmldoc) {
		NodeList slurs = xmldoc.getElementsByTagName("slur");
		// the live list shrinks on each removal, so item 0 is always the next one
		while (slurs.getLength() != 0) {
			Node slur = slurs.item(0);
			slur.getParentNode().removeChild(slur);
		}
	}

	/**
	 * Name of the hand (righthand or lefthand) the node sits in, "" outside any hand.
	 */
	public String getHandName(Node node) {
		for (Node n = node; n != null; n = n.getParentNode()) {
			if (n.getNodeName().equals("righthand") || n.getNodeName().equals("lefthand")) {
				return n.getNodeName();
			}
		}
		return "";
	}

	/**
	 * The note or chord that follows node in its melody (document order, not entering notes and
	 * chords), or null at the end of the melody. A note inside a chord stands for its chord.
	 */
	public Node getNextNodeInMelody(Node node) {
		Node cur = node;
		if (cur.getParentNode() != null && cur.getParentNode().getNodeName().equals("chord")) {
			cur = cur.getParentNode();
		}
		while (cur != null && !cur.getNodeName().equals("melody")) {
			for (Node next = cur.getNextSibling(); next != null; next = next.getNextSibling()) {
				Node found = FirstNoteOrChord(next);
				if (found != null) return found;
			}
			cur = cur.getParentNode();
		}
		return null;
	}

	private Node FirstNoteOrChord(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) return null;
		if (node.getNodeName().equals("note") || node.getNodeName().equals("chord")) return node;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			Node found = FirstNoteOrChord(child);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The melodies of a part: key "hand:n" (n-th melody of the hand) or "hand:v" + voice where
	 * the melody has a voice attribute; value the units of all its measures in order.
	 */
	Map<String, List<Node>> GetMelodies(Node part) {
		Map<String, List<Node>> melodies = new LinkedHashMap<String, List<Node>>();
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		for (int m = 0; m < measures.getLength(); m++) {
			for (Node hand = measures.item(m).getFirstChild(); hand != null; hand = hand.getNextSibling()) {
				if (!hand.getNodeName().equals(hands[0]) && !hand.getNodeName().equals(hands[1])) continue;
				int n = 0;
				for (Node melody = hand.getFirstChild(); melody != null; melody = melody.getNextSibling()) {
					if (!melody.getNodeName().equals("melody")) continue;
					String voice = ((Element)melody).getAttribute("voice");
					String key = hand.getNodeName() + ":" + (voice.equals("") ? String.valueOf(n) : "v" + voice);
					n++;
					List<Node> units = melodies.get(key);
					if (units == null) {
						units = new ArrayList<Node>();
						melodies.put(key, units);
					}
					for (Node unit = FirstNoteOrChord(melody); unit != null; unit = getNextNodeInMelody(unit)) {
						units.add(unit);
					}
				}
			}
		}
		return melodies;
	}

	/**
	 * Pairs start and stop slurs by number within the units. Returns {first unit, last unit}
	 * pairs. The slurs left without a partner go to rest, when rest is not null.
	 */
	List<int[]> PairSlurs(List<Node> units, List<Node> rest) {
		List<int[]> spans = new ArrayList<int[]>();
		Map<String, Integer> open = new HashMap<String, Integer>();
		Map<String, Node> openSlur = new HashMap<String, Node>();
		for (int u = 0; u < units.size(); u++) {
			NodeList slurs = ((Element)units.get(u)).getElementsByTagName("slur");
			// stops first, so that a unit may end one slur and start the next of the same number
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; i < slurs.getLength(); i++) {
					Element slur = (Element)slurs.item(i);
					String type = slur.getAttribute("type");
					String number = slur.getAttribute("number").equals("") ? "1" : slur.getAttribute("number");
					if (pass == 0 && type.equals("stop")) {
						Integer start = open.remove(number);
						openSlur.remove(number);
						if (start == null) {
							if (rest != null) rest.add(slur);
						}
						else if (start < u) {
							spans.add(new int[]{start, u});
						}
					}
					else if (pass == 1 && type.equals("start")) {
						if (open.containsKey(number) && rest != null) rest.add(openSlur.get(number));
						open.put(number, u);
						openSlur.put(number, slur);
					}
				}
			}
		}
		if (rest != null) rest.addAll(openSlur.values());
		return spans;
	}

	/**
	 * Writes the marks of the spans onto the units; see the class comment.
	 */
	void SetSlurMarks(Document xmldoc, List<Node> units, List<int[]> spans, int limit) {
		boolean[] phrase = new boolean[spans.size()];
		for (int i = 0; i < spans.size(); i++) {
			int[] a = spans.get(i);
			for (int j = 0; j < spans.size(); j++) {
				int[] b = spans.get(j);
				if (i == j || phrase[j] || !(a[0] < b[1] && b[0] < a[1])) continue;
				// the longer of the two, or the earlier of two equal ones, is the phrase slur
				int la = a[1] - a[0], lb = b[1] - b[0];
				if (la > lb || (la == lb && i < j)) phrase[i] = true;
			}
		}
		for (int i = 0; i < spans.size(); i++) {
			int st = spans.get(i)[0], ed = spans.get(i)[1];
			if (phrase[i]) {
				AddMark(xmldoc, units.get(st), "slur-start-p", "phrase", "0630");
				AddMark(xmldoc, units.get(ed), "slur-end", "phrase", "0360");
			}
			else if (ed - st + 1 > limit) {
				AddMark(xmldoc, units.get(st), "slur-start", "melody", "1111");
				AddMark(xmldoc, units.get(ed - 1), "slur-end", "melody", "11");
			}
			else {
				for (int u = st; u < ed; u++) {
					AddMark(xmldoc, units.get(u), "slur-next", "melody", "11");
				}
			}
		}
	}

	/**
	 * Appends a slur mark to the unit's note, or to the last note of a chord.
	 */
	void AddMark(Document xmldoc, Node unit, String name, String type, String symbol) {
		Node note = unit;
		if (unit.getNodeName().equals("chord")) {
			for (Node child = unit.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeName().equals("note")) note = child;
			}
		}
		Element mark = xmldoc.createElement(name);
		mark.setAttribute("type", type);
		mark.setAttribute("symbol", symbol);
		note.appendChild(mark);
	}
}
