package JaldeLia;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * 移調: moves key signatures and notes together by transcription_notes semitones (0 leaves the
 * score as it is). Runs after PurseKeyElement, so a key holds sharp, flat and natural elements
 * (sharpN, flatN, naturalN from 4 up), and before AccidentalProcess.
 */
public class NoteTranscript {

    private static final String steps = "CDEFGAB";
    private static final int semitones[] = {0,2,4,5,7,9,11};
    private static final String accidentals[] =
    {"double-flat","flat","natural","sharp","double-sharp"};

    /**
     * Each key moves by 7 fifths per semitone, kept within 6 flats and 5 sharps. Each note moves
     * by the diatonic steps that its key moved, and its alter makes up the semitones; a written
     * accidental is renamed after the new alter. Keys and notes are followed per part and hand,
     * and notes before any key are in C
     * major.
     */
    public void TrascribeKeySignatureAndNotes(Document xmldoc, exec_paramter para){
	int n = para.transcription_notes;
	if(n == 0)
	    return;
	NodeList parts = xmldoc.getElementsByTagName("part");
	for(int pp=0;pp<parts.getLength();pp++){
	    // per hand: the key read and the key written
	    HashMap keys = new HashMap();
	    NodeList nodeL = ((Element)parts.item(pp)).getElementsByTagName("*");
	    Node nodes[] = new Node[nodeL.getLength()];
	    for(int i=0;i<nodes.length;i++)
		nodes[i] = nodeL.item(i);
	    for(int i=0;i<nodes.length;i++){
		Node node = nodes[i];
		String hand = GetHand(node);
		int key[] = keys.containsKey(hand) ? (int[])keys.get(hand) : new int[]{0,Math.floorMod(7*n + 6, 12) - 6};
		if(node.getNodeName().equals("key")){
		    int old_key = GetKey(node);
		    int new_key = Math.floorMod(old_key + 7*n + 6, 12) - 6;
		    SetKey(xmldoc, node, new_key, key[1]);
		    keys.put(hand, new int[]{old_key,new_key});
		}
		else if(node.getNodeName().equals("note")){
		    TranscribeNote(xmldoc, node, n, key[1]-key[0]);
		}
	    }
	}
    }

    private void TranscribeNote(Document xmldoc, Node note, int n, int fifths){
	Node step = GetChild(note,"step");
	Node octave = GetChild(note,"octave");
	if(step == null || octave == null)
	    return;
	Node alter = GetChild(note,"alter");
	int s = steps.indexOf(step.getFirstChild().getNodeValue().trim());
	int oct = Integer.parseInt(octave.getFirstChild().getNodeValue().trim());
	double al = (alter == null) ? 0 : Double.parseDouble(alter.getFirstChild().getNodeValue().trim());

	// a fifth is 4 steps; the octaves come from the semitones
	int d = Math.floorMod(4*fifths, 7);
	d += 7*(int)Math.round((n - semitones[d])/12.0);
	int s1 = Math.floorMod(s+d, 7);
	int oct1 = oct + Math.floorDiv(s+d, 7);
	al += n - (semitones[s1] + 12*oct1 - semitones[s] - 12*oct);

	step.getFirstChild().setNodeValue(steps.substring(s1,s1+1));
	octave.getFirstChild().setNodeValue(String.valueOf(oct1));
	String t = (al == Math.rint(al)) ? String.valueOf((int)al) : String.valueOf(al);
	if(alter != null)
	    alter.getFirstChild().setNodeValue(t);
	else if(al != 0){
	    alter = xmldoc.createElement("alter");
	    alter.appendChild(xmldoc.createTextNode(t));
	    note.insertBefore(alter, step.getNextSibling());
	}
	Node accidental = GetChild(note,"accidental");
	if(accidental != null && al == Math.rint(al) && Math.abs(al) <= 2)
	    accidental.getFirstChild().setNodeValue(accidentals[(int)al + 2]);
    }

    /** Sharps count up and flats down; naturals count nothing. */
    private int GetKey(Node key_node){
	int key = 0;
	NodeList cs = key_node.getChildNodes();
	for(int i=0;i<cs.getLength();i++){
	    String name = cs.item(i).getNodeName();
	    if(name.startsWith("sharp"))
		key += (name.length() > 5) ? Integer.parseInt(name.substring(5)) : 1;
	    if(name.startsWith("flat"))
		key -= (name.length() > 4) ? Integer.parseInt(name.substring(4)) : 1;
	}
	return key;
    }

    /**
     * Writes the key as PurseKeyElement does. A key that cancels with naturals and still comes
     * out as 0 cancels the key written before it in the hand.
     */
    private void SetKey(Document xmldoc, Node key_node, int key, int prev_key){
	boolean natural = false;
	NodeList cs = key_node.getChildNodes();
	for(int i=0;i<cs.getLength();i++){
	    String name = cs.item(i).getNodeName();
	    if(name.startsWith("natural"))
		natural = true;
	    if(name.startsWith("sharp") || name.startsWith("flat") || name.startsWith("natural")){
		key_node.removeChild(cs.item(i));
		i--;
	    }
	}
	String name = (key > 0) ? "sharp" : "flat";
	int num = Math.abs(key);
	if(key == 0 && natural){
	    name = "natural";
	    num = Math.abs(prev_key);
	}
	if(num >= 4)
	    key_node.appendChild(xmldoc.createElement(name + num));
	else
	    for(int c=0;c<num;c++)
		key_node.appendChild(xmldoc.createElement(name));
    }

    /** The righthand or lefthand that holds node, as a name; "" outside the hands. */
    private String GetHand(Node node){
	for(Node nd = node; nd != null; nd = nd.getParentNode()){
	    if(nd.getNodeName().equals("righthand") || nd.getNodeName().equals("lefthand"))
		return nd.getNodeName();
	}
	return "";
    }

    private Node GetChild(Node node, String name){
	NodeList cs = node.getChildNodes();
	for(int i=0;i<cs.getLength();i++)
	    if(cs.item(i).getNodeName().equals(name))
		return cs.item(i);
	return null;
    }
}
