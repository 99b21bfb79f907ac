package SellaFen;

import java.util.ArrayList;
import java.util.HashMap;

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
			ArrayList melodies = GetMelodies(parts.item(p));
			for (int i = 0; i < melodies.size(); i++) {
				ArrayList melody = (ArrayList)melodies.get(i);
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
			Node parent = cur.getParentNode();
			if (parent != null) {
				NodeList siblings = parent.getChildNodes();
				int i = 0;
				while (siblings.item(i) != cur) i++;
				for (i = i + 1; i < siblings.getLength(); i++) {
					Node found = FirstNoteOrChord(siblings.item(i));
					if (found != null) return found;
				}
			}
			cur = parent;
		}
		return null;
	}

	private Node FirstNoteOrChord(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) return null;
		if (node.getNodeName().equals("note") || node.getNodeName().equals("chord")) return node;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node found = FirstNoteOrChord(children.item(i));
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The melodies of a part, in the order they first appear: each the units of all its measures
	 * in order. A melody is keyed "hand:n" (n-th melody of the hand) or "hand:v" + voice where
	 * the melody has a voice attribute.
	 */
	ArrayList GetMelodies(Node part) {
		ArrayList melodies = new ArrayList();
		ArrayList keys = new ArrayList();
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		for (int m = 0; m < measures.getLength(); m++) {
			NodeList hand_list = measures.item(m).getChildNodes();
			for (int h = 0; h < hand_list.getLength(); h++) {
				Node hand = hand_list.item(h);
				if (!hand.getNodeName().equals(hands[0]) && !hand.getNodeName().equals(hands[1])) continue;
				int n = 0;
				NodeList melody_list = hand.getChildNodes();
				for (int ml = 0; ml < melody_list.getLength(); ml++) {
					Node melody = melody_list.item(ml);
					if (!melody.getNodeName().equals("melody")) continue;
					String voice = ((Element)melody).getAttribute("voice");
					String key = hand.getNodeName() + ":" + (voice.equals("") ? String.valueOf(n) : "v" + voice);
					n++;
					if (keys.indexOf(key) < 0) {
						keys.add(key);
						melodies.add(new ArrayList());
					}
					ArrayList units = (ArrayList)melodies.get(keys.indexOf(key));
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
	ArrayList PairSlurs(ArrayList units, ArrayList rest) {
		ArrayList spans = new ArrayList();
		HashMap open = new HashMap();
		HashMap openSlur = new HashMap();
		for (int u = 0; u < units.size(); u++) {
			NodeList slurs = ((Element)units.get(u)).getElementsByTagName("slur");
			// stops first, so that a unit may end one slur and start the next of the same number
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; i < slurs.getLength(); i++) {
					Element slur = (Element)slurs.item(i);
					String type = slur.getAttribute("type");
					String number = slur.getAttribute("number").equals("") ? "1" : slur.getAttribute("number");
					if (pass == 0 && type.equals("stop")) {
						Integer start = (Integer)open.remove(number);
						openSlur.remove(number);
						if (start == null) {
							if (rest != null) rest.add(slur);
						}
						else if (start.intValue() < u) {
							spans.add(new int[]{start.intValue(), u});
						}
					}
					else if (pass == 1 && type.equals("start")) {
						if (open.containsKey(number) && rest != null) rest.add(openSlur.get(number));
						open.put(number, Integer.valueOf(u));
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
	void SetSlurMarks(Document xmldoc, ArrayList units, ArrayList spans, int limit) {
		boolean[] phrase = new boolean[spans.size()];
		for (int i = 0; i < spans.size(); i++) {
			int[] a = (int[])spans.get(i);
			for (int j = 0; j < spans.size(); j++) {
				int[] b = (int[])spans.get(j);
				if (i == j || phrase[j] || !(a[0] < b[1] && b[0] < a[1])) continue;
				// the longer of the two, or the earlier of two equal ones, is the phrase slur
				int la = a[1] - a[0], lb = b[1] - b[0];
				if (la > lb || (la == lb && i < j)) phrase[i] = true;
			}
		}
		for (int i = 0; i < spans.size(); i++) {
			int st = ((int[])spans.get(i))[0], ed = ((int[])spans.get(i))[1];
			if (phrase[i]) {
				AddMark(xmldoc, (Node)units.get(st), "slur-start-p", "phrase", "0630");
				AddMark(xmldoc, (Node)units.get(ed), "slur-end", "phrase", "0360");
			}
			else if (ed - st + 1 > limit) {
				AddMark(xmldoc, (Node)units.get(st), "slur-start", "melody", "1111");
				AddMark(xmldoc, (Node)units.get(ed - 1), "slur-end", "melody", "11");
			}
			else {
				for (int u = st; u < ed; u++) {
					AddMark(xmldoc, (Node)units.get(u), "slur-next", "melody", "11");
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
			NodeList children = unit.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeName().equals("note")) note = children.item(i);
			}
		}
		Element mark = xmldoc.createElement(name);
		mark.setAttribute("type", type);
		mark.setAttribute("symbol", symbol);
		note.appendChild(mark);
	}
}
