package SellaFen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * 複数声部でのｽﾗｰ再構築処理 (TypeMelody &gt;= 5): the melodies are the voices of a hand. A slur
 * whose start and stop lie in one voice gets the marks of SlurProcess. A slur whose ends lie in
 * different voices (or hands) gets a slur-start ("1111") on its first note and a slur-end ("11")
 * on its last one, both of type "hand"; ReconstructSlurInterVoice resolves those later.
 */
public class SlurProcessInterVoice {

	public void ReconstructSlurNodes(Document xmldoc, exec_paramter parameter) {
		SlurProcess sp = new SlurProcess();
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p = 0; p < parts.getLength(); p++) {
			Node part = parts.item(p);
			List<Node> rest = new ArrayList<Node>();
			for (List<Node> melody : sp.GetMelodies(part).values()) {
				sp.SetSlurMarks(xmldoc, melody, sp.PairSlurs(melody, rest), parameter.slur_reconst % 10);
			}
			SetSlurMarksInterVoice(xmldoc, part, rest, sp);
		}
		sp.RemoveSlurNodes(xmldoc);
	}

	/**
	 * Pairs the slurs left over in the voices by number, in the order of measure, d-start and
	 * stop before start, and marks each pair as a "hand" slur.
	 */
	private void SetSlurMarksInterVoice(Document xmldoc, Node part, List<Node> rest, SlurProcess sp) {
		final Map<Node, Long> order = new HashMap<Node, Long>();
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		for (Node slur : rest) {
			Node measure = slur;
			while (measure != null && !measure.getNodeName().equals("measure")) measure = measure.getParentNode();
			int m = 0;
			while (m < measures.getLength() && measures.item(m) != measure) m++;
			int start = 0;
			try {
				start = Integer.parseInt(((Element)GetUnit(slur)).getAttribute("d-start"));
			} catch (NumberFormatException e) {
			}
			int type = ((Element)slur).getAttribute("type").equals("stop") ? 0 : 1;
			order.put(slur, ((long)m * Integer.MAX_VALUE + start) * 2 + type);
		}
		Collections.sort(rest, new Comparator<Node>() {
			public int compare(Node a, Node b) {
				return order.get(a).compareTo(order.get(b));
			}
		});
		Map<String, Node> open = new HashMap<String, Node>();
		for (Node slur : rest) {
			String number = ((Element)slur).getAttribute("number").equals("") ? "1" : ((Element)slur).getAttribute("number");
			if (((Element)slur).getAttribute("type").equals("start")) {
				open.put(number, slur);
				continue;
			}
			Node start = open.remove(number);
			if (start == null || GetUnit(start) == GetUnit(slur)) continue;
			sp.AddMark(xmldoc, GetUnit(start), "slur-start", "hand", "1111");
			sp.AddMark(xmldoc, GetUnit(slur), "slur-end", "hand", "11");
		}
	}

	/**
	 * The note of the slur, or its chord.
	 */
	private Node GetUnit(Node slur) {
		Node note = slur.getParentNode();
		if (note.getParentNode().getNodeName().equals("chord")) return note.getParentNode();
		return note;
	}
}
