package SellaFen;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 重複するｱﾙﾍﾟｼﾞｵ記号(up)の消去処理: the arpeggio sign is written once before a chord, but
 * MusicXML puts it on each note of the chord.
 */
public class ArpeggioProcess {

	/**
	 * In each chord, keeps the first upward arpeggio mark (arpeggiate without direction="down",
	 * or arpeggiate-up) and removes the others.
	 */
	public void RmDuplicatedArpeggioUpFromChord(Document xmldoc) {
		NodeList chords = xmldoc.getElementsByTagName("chord");
		for (int c = 0; c < chords.getLength(); c++) {
			List<Node> marks = new ArrayList<Node>();
			for (Node note = chords.item(c).getFirstChild(); note != null; note = note.getNextSibling()) {
				if (!note.getNodeName().equals("note")) continue;
				for (Node child = note.getFirstChild(); child != null; child = child.getNextSibling()) {
					if ((child.getNodeName().equals("arpeggiate") && !((Element)child).getAttribute("direction").equals("down"))
							|| child.getNodeName().equals("arpeggiate-up")) {
						marks.add(child);
					}
				}
			}
			for (int i = 1; i < marks.size(); i++) {
				marks.get(i).getParentNode().removeChild(marks.get(i));
			}
		}
	}
}
