package ElvaVo;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Reconstruct Finger when chords in score: XB_Conv writes the finger of a note right after that
 * note (technical/fingering), so in a chord each note must hold its own fingering. Some scores
 * put all fingerings of a chord on one of its notes.
 */
public class ReconstructFingers {

	/**
	 * For every chord with as many fingerings as notes, where some note holds more than one,
	 * gives one fingering to each note: the lowest fingering to the lowest note, and so on
	 * upwards. Fingering 1 takes the fingerings in the order they are written; any other value
	 * orders them by default-y (bottom first), or as written when some lack default-y.
	 */
	public void ReconstructFingersToChord(Document xmldoc, exec_paramter para) {
		NodeList chords = xmldoc.getElementsByTagName("chord");
		for (int c = 0; c < chords.getLength(); c++) {
			ArrayList notes = new ArrayList();
			ArrayList fingers = new ArrayList();
			boolean stacked = false;
			NodeList children = chords.item(c).getChildNodes();
			for (int n = 0; n < children.getLength(); n++) {
				Node note = children.item(n);
				if (!note.getNodeName().equals("note")) continue;
				NodeList fs = ((Element)note).getElementsByTagName("fingering");
				if (fs.getLength() > 1) stacked = true;
				for (int i = 0; i < fs.getLength(); i++) fingers.add(fs.item(i));
				// notes from the lowest pitch up
				int k = 0;
				while (k < notes.size() && Pitch((Node)notes.get(k)) <= Pitch(note)) k++;
				notes.add(k, note);
			}
			if (!stacked || fingers.size() != notes.size()) continue;
			if (para.Fingering != 1 && HasDefaultY(fingers)) {
				// stable insertion sort by default-y
				for (int i = 1; i < fingers.size(); i++) {
					Node f = (Node)fingers.get(i);
					int k = i;
					while (k > 0 && DefaultY((Node)fingers.get(k - 1)) > DefaultY(f)) k--;
					fingers.remove(i);
					fingers.add(k, f);
				}
			}
			for (int i = 0; i < notes.size(); i++) {
				Node finger = (Node)fingers.get(i);
				finger.getParentNode().removeChild(finger);
				Node note = (Node)notes.get(i);
				Node technical = null;
				NodeList nc = note.getChildNodes();
				for (int j = 0; j < nc.getLength(); j++) {
					if (nc.item(j).getNodeName().equals("technical")) technical = nc.item(j);
				}
				if (technical == null) {
					technical = xmldoc.createElement("technical");
					note.appendChild(technical);
				}
				technical.appendChild(finger);
			}
		}
	}

	private boolean HasDefaultY(ArrayList fingers) {
		for (int i = 0; i < fingers.size(); i++) {
			try {
				Double.parseDouble(((Element)fingers.get(i)).getAttribute("default-y"));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	private double DefaultY(Node finger) {
		return Double.parseDouble(((Element)finger).getAttribute("default-y"));
	}

	/**
	 * Diatonic height of the note: octave*7 + step (C=0 ... B=6); a note without step/octave is 0.
	 */
	private int Pitch(Node note) {
		String steps = "CDEFGAB";
		NodeList step = ((Element)note).getElementsByTagName("step");
		NodeList octave = ((Element)note).getElementsByTagName("octave");
		if (step.getLength() == 0 || octave.getLength() == 0) return 0;
		if (!step.item(0).hasChildNodes() || !octave.item(0).hasChildNodes()) return 0;
		try {
			return Integer.parseInt(octave.item(0).getFirstChild().getNodeValue().trim()) * 7
				+ steps.indexOf(step.item(0).getFirstChild().getNodeValue().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
