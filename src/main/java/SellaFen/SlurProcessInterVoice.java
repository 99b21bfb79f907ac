package SellaFen;

import java.util.ArrayList;
import java.util.HashMap;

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
			ArrayList rest = new ArrayList();
			ArrayList melodies = sp.GetMelodies(part);
			for (int i = 0; i < melodies.size(); i++) {
				ArrayList melody = (ArrayList)melodies.get(i);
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
	private void SetSlurMarksInterVoice(Document xmldoc, Node part, ArrayList rest, SlurProcess sp) {
		long[] order = new long[rest.size()];
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		for (int i = 0; i < rest.size(); i++) {
			Node slur = (Node)rest.get(i);
			Node measure = slur;
			while (measure != null && !measure.getNodeName().equals("measure")) measure = measure.getParentNode();
			int m = 0;
			while (m < measures.getLength() && measures.item(m) != measure) m++;
			int start = 0;
			try {
				start = Integer.parseInt(((Element)GetUnit(slur)).getAttribute("d-start"));
			} catch (NumberFormatException e) {
				System.out.println("SlurProcessInterVoice: no d-start, taken as 0 (" + e.getMessage() + ")");
			}
			int type = ((Element)slur).getAttribute("type").equals("stop") ? 0 : 1;
			long key = ((long)m * Integer.MAX_VALUE + start) * 2 + type;
			// insertion sort by key: slurs of equal keys keep their order
			int j = i;
			while (j > 0 && order[j - 1] > key) {
				order[j] = order[j - 1];
				rest.set(j, rest.get(j - 1));
				j--;
			}
			order[j] = key;
			rest.set(j, slur);
		}
		HashMap open = new HashMap();
		for (int i = 0; i < rest.size(); i++) {
			Node slur = (Node)rest.get(i);
			String number = ((Element)slur).getAttribute("number").equals("") ? "1" : ((Element)slur).getAttribute("number");
			if (((Element)slur).getAttribute("type").equals("start")) {
				open.put(number, slur);
				continue;
			}
			Node start = (Node)open.remove(number);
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
