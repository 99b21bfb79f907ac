package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Marks that braille writes between or after notes are taken out of the notes, so that they get
 * their own symbols: MakeTremoloDouble and PostArticulationProcess run before the beat groups are
 * made, and MargeBeatGroupWithTremoloDouble puts such a mark back into the beat group of its
 * note once they are made.
 */
public class TremoloDoubleAndPostArticulationProcess {

    /**
     * Marks written after their note. SIDM moves breath-mark back into the note before it.
     */
    private static final String post_articulations[] = {"breath-mark"};

    /**
     * For each tremolo-start (text n, 1 to 9) inserts tremolo-double plus n right after the note,
     * or after its chord, as a sibling with d-start and d-end equal to that note's d-end. The
     * tremolo-start stays in the note, where PatchForTremoloDouble looks for it.
     */
    public void MakeTremoloDouble(Document xmldoc, exec_paramter parameter){
	NodeList tremolo_starts = xmldoc.getElementsByTagName("tremolo-start");
	for(int t=0;t<tremolo_starts.getLength();t++){
	    Node tremolo_start = tremolo_starts.item(t);
	    Node note = GetNoteOrChord(tremolo_start);
	    if(note == null || tremolo_start.getFirstChild() == null)
		continue;
	    String n = tremolo_start.getFirstChild().getNodeValue().trim();
	    Element tremolo_double = xmldoc.createElement("tremolo-double"+n);
	    String dend = ((Element)note).getAttribute("d-end");
	    tremolo_double.setAttribute("d-start",dend);
	    tremolo_double.setAttribute("d-end",dend);
	    note.getParentNode().insertBefore(tremolo_double,note.getNextSibling());
	}
    }

    /**
     * Moves every post-articulation mark out of its note to right after the note, or after its
     * chord, with d-start and d-end equal to that note's d-end.
     */
    public void PostArticulationProcess(Document xmldoc, exec_paramter parameter){
	for(int p=0;p<post_articulations.length;p++){
	    NodeList markL = xmldoc.getElementsByTagName(post_articulations[p]);
	    // copied first, since moving a mark past its chord changes the order of the live list
	    Node marks[] = new Node[markL.getLength()];
	    for(int i=0;i<marks.length;i++)
		marks[i] = markL.item(i);
	    for(int i=0;i<marks.length;i++){
		Node mark = marks[i];
		Node note = GetNoteOrChord(mark);
		if(note == null)
		    continue;
		String dend = ((Element)note).getAttribute("d-end");
		mark.getParentNode().removeChild(mark);
		((Element)mark).setAttribute("d-start",dend);
		((Element)mark).setAttribute("d-end",dend);
		note.getParentNode().insertBefore(mark,note.getNextSibling());
	    }
	}
    }

    /**
     * In each melody of the measure, a beat group holding the tremolo-double of a tremolo that
     * starts in the group before it, or starting with a post-articulation mark, is merged into
     * the group before it, which takes its d-end.
     */
    public void MargeBeatGroupWithTremoloDouble(Node measure, exec_paramter parameter){
	LineReconstruction LR = new LineReconstruction();
	NodeList melodyL = ((Element)measure).getElementsByTagName("melody");
	for(int i=0;i<melodyL.getLength();i++){
	    Node melody = melodyL.item(i);
	    LR.PatchForTremoloDouble(melody);

	    NodeList beat_groups = ((Element)melody).getElementsByTagName("beat-group");
	    for(int b=1;b<beat_groups.getLength();b++){
		Node beat_group = beat_groups.item(b);
		Node first = beat_group.getFirstChild();
		while(first != null && first.getNodeType() != Node.ELEMENT_NODE)
		    first = first.getNextSibling();
		if(first == null || !IsPostArticulation(first.getNodeName()))
		    continue;
		Node beat_group0 = beat_groups.item(b-1);
		while(beat_group.getFirstChild() != null)
		    beat_group0.appendChild(beat_group.getFirstChild());
		((Element)beat_group0).setAttribute("d-end",
		    ((Element)beat_group).getAttribute("d-end"));
		beat_group.getParentNode().removeChild(beat_group);
		// the live list shrinks, so the same index is read again
		b--;
	    }
	}
    }

    private boolean IsPostArticulation(String name){
	for(int p=0;p<post_articulations.length;p++)
	    if(post_articulations[p].equals(name))
		return true;
	return false;
    }

    /**
     * The note holding node, or the chord holding that note; null when node is in no note.
     */
    private Node GetNoteOrChord(Node node){
	Node nd = node;
	while(nd != null && !nd.getNodeName().equals("note"))
	    nd = nd.getParentNode();
	if(nd != null && nd.getParentNode().getNodeName().equals("chord"))
	    return nd.getParentNode();
	return nd;
    }
}
