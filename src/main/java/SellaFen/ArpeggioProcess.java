package SellaFen;

import java.util.ArrayList;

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
			ArrayList marks = new ArrayList();
			NodeList notes = chords.item(c).getChildNodes();
			for (int n = 0; n < notes.getLength(); n++) {
				Node note = notes.item(n);
				if (!note.getNodeName().equals("note")) continue;
				NodeList children = note.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if ((child.getNodeName().equals("arpeggiate") && !((Element)child).getAttribute("direction").equals("down"))
							|| child.getNodeName().equals("arpeggiate-up")) {
						marks.add(child);
					}
				}
			}
			for (int i = 1; i < marks.size(); i++) {
				Node mark = (Node)marks.get(i);
				mark.getParentNode().removeChild(mark);
			}
		}
	}
}
