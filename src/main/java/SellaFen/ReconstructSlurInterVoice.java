/*
 * Rewrites, inside one melody element, a "hand" slur whose end sits on a note or chord ending at
 * duration ed while its start sits on one that does not. The instance fields carry state between
 * steps, so ReconstructSlurInterVoice runs them in a fixed order: find the end, find the start,
 * possibly move the end into another voice, count the slur marks in the span, then rewrite. The
 * pair becomes a melody slur, a phrase slur, or a chain of slur-next marks.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/* Rebuilds a "hand" slur whose end lies in another voice: it becomes a
   melody slur, a phrase slur, or a run of slur-next marks. */

class ReconstructSlurInterVoice {

    /**
     * Set by the two check methods and read by every later step.
     */
    private Node    slur_start = null;
    private Node    slur_end=null;
    /**
     * Note that receives the slur end when FindNodeToMove moves it.
     */
    private Node    note_end2 = null;
    int         start_flg = 0;
    private String  DStart="";
    Document        xmldoc=null;
    private exec_paramter par;

    public ReconstructSlurInterVoice(Document xml, exec_paramter para){
        xmldoc = xml;
        par = para;
    }

    public void ReconstructSlurInterVoice
	(Node melody, int st, int ed, exec_paramter para){

	// The end must be found first. If no hand slur-end lies on a note ending at ed, the document
	// is left untouched.
	if(CheckSlurEndInterVoice(melody, st, ed)==false)return;
	if(CheckSlurStartInterVoice(melody, st, ed)==false)return;

	boolean move = FindNodeToMove(melody, ed);
	// Counts slur-end descendants of the note that holds the start. If any exist, the pair is kept
	// as a plain melody slur.
	NodeList sl_es = ((Element)
			      slur_start.getParentNode()).getElementsByTagName("slur-end");

	if(sl_es.getLength() != 0){
	    ((Element)slur_start).setAttribute("type", "melody");
	    ((Element)slur_start).setAttribute("symbol", "1111");

	    ((Element)slur_end).setAttribute("type", "melody");
	    ((Element)slur_end).setAttribute("symbol", "11");
	    return;
	}

	ClassifySlurType(melody);
	// Any slur mark on a note between the start note and the end note turns the pair into a phrase
	// slur.
	if(num_start+num_next+num_end>0){
	    Node start_p = xmldoc.createElement("slur-start-p");
	    ((Element)start_p).setAttribute("type", "phrase");
	    ((Element)start_p).setAttribute("symbol", "0630");
	    // Inserting before removing puts slur-start-p in the old element's place among its
	    // siblings. The field then points at the new element.
	    slur_start.getParentNode().insertBefore(start_p, slur_start);
	    slur_start.getParentNode().removeChild(slur_start);
	    slur_start = start_p;

	    ((Element)slur_end).setAttribute("type", "phrase");
	    ((Element)slur_end).setAttribute("symbol", "0360");
	    return ;
	}

	// the last digit of slur_reconst is the note count limit for short slurs
	if(num_note>(par.slur_reconst%10)){
		    ((Element)slur_start).setAttribute("type", "melody");
		    ((Element)slur_start).setAttribute("symbol", "1111");

		    ((Element)slur_end).setAttribute("type", "melody");
		    ((Element)slur_end).setAttribute("symbol", "11");
		    return ;
	}


	// Only short spans that hold no other slur marks reach this point.
	FillOrdinalSlur(melody);
	System.out.println ("SSSSSSSSSS ReconstructSlurInterVoice SSSSSSSSSSS ("+slur_end.getParentNode()+ "), moved = "+move);

    }

    /**
     * Finds the start note by identity in melody's note list and returns if it is absent. It then
     * marks the start note, the end note and each note between them with slur-next, and removes
     * the original start and end.
     */
    private void FillOrdinalSlur(Node melody){
	Node note;
	Node note_start, note_end;
	int  i;
	NodeList notes = ((Element)melody)
	    .getElementsByTagName("note");

	note_start = slur_start.getParentNode();
	note_end   = slur_end.getParentNode();

	for(i=0; i<notes.getLength(); i++){
	    note = notes.item(i);
	    if(note.isSameNode(note_start))break;
	}
	if(i==notes.getLength())return;

	note_start.insertBefore(CreatSlurNext(), slur_start);
	note_end.insertBefore(CreatSlurNext(), slur_end);
	num_note=2;
	boolean stop = false;
	// If the end note is never met, every note after the start gets a slur-next.
	for(i++; i<notes.getLength(); i++){
	    note = notes.item(i);
	    if(note.isSameNode(note_end)){
		break;
	    }
	    note.appendChild(CreatSlurNext());
	}
	note_start.removeChild(slur_start);
	note_end.removeChild(slur_end);

    }

    private Node CreatSlurNext(){
	Node slur = xmldoc.createElement("slur-next");
	((Element)slur).setAttribute("symbol", "11");
	((Element)slur).setAttribute("type", "melody");
	return slur;
    }

    private int num_start=0;
    private int num_next=0;
    private int num_end=0;
    private int num_note=0;

    /**
     * Resets all four counters on each call. A start note missing from the list leaves them at
     * zero.
     */
    private void ClassifySlurType(Node melody){
	Node note;
	Node note_start, note_end;
	int  i;
	num_start = num_next = num_end = num_note = 0;
	NodeList notes = ((Element)melody)
	    .getElementsByTagName("note");

	note_start = slur_start.getParentNode();
	note_end   = slur_end.getParentNode();

	for(i=0; i<notes.getLength(); i++){
	    note = notes.item(i);
	    if(note.isSameNode(note_start))break;
	}
	if(i==notes.getLength())return;
	i++;

	num_note=2;
	for(; i<notes.getLength(); i++){
	    note = notes.item(i);
	    if(note.isSameNode(note_end)){
		num_note++;
		break;
	    }
	    num_note++;
	    // getElementsByTagName also counts marks nested deeper inside the note.
	    NodeList start = ((Element)note)
		.getElementsByTagName("slur-start");
	    num_start+=start.getLength();

	    NodeList next = ((Element)note)
		.getElementsByTagName("slur-next");
	    num_next+=next.getLength();

	    NodeList end = ((Element)note)
		.getElementsByTagName("slur-end");
	    num_end+=end.getLength();

	}
    }

    /**
     * Scans notes in document order for the first one whose d-end equals ed and whose first voice
     * text differs from that of the slur end's note. The slur end is moved there as the last
     * child. Each note is expected to contain a voice element with a text child.
     */
    private boolean FindNodeToMove(Node melody, int ed){
	Node note;
	String node_end ;
	String end = String.valueOf(ed);
	NodeList notes = ((Element)melody)
	    .getElementsByTagName("note");

	int     i=0;
	NodeList voices = ((Element) slur_end.getParentNode())
	    .getElementsByTagName("voice");
	String  end_v = voices.item(0).getFirstChild().getNodeValue();

	for(i=0; i<notes.getLength(); i++){
	    note = notes.item(i);
	    node_end = GetDurEnd(note);
	    if(node_end.equals(end)){
		voices = ((Element)note).
		    getElementsByTagName("voice");
		if(!voices.item(0).
		   getFirstChild().getNodeValue().equals(end_v)){
		    note_end2 = note;
		    slur_end.getParentNode().removeChild(slur_end);
		    note_end2.appendChild(slur_end);
		    return true;
		}
	    }
	}
	return false;
    }

    private boolean CheckSlurStartInterVoice(Node melody, int st, int ed){
	String  type;
	String  DEnd;
	slur_start = null;
	NodeList slur_starts =((Element)melody)
	    .getElementsByTagName("slur-start");

	for(int i=0; i<slur_starts.getLength(); i++){
	    Node slur = slur_starts.item(i);
	    type = ((Element)slur).getAttribute("type");
	    if(!type.equals("hand"))continue;
	    DEnd=GetDurEnd(slur);
	    // Picks the first hand start in document order whose d-end differs from ed.
	    if(!DEnd.equals(String.valueOf(ed))){
		slur_start = slur;
		return true;
	    }
	}
	return false;
    }

    private boolean CheckSlurEndInterVoice(Node melody, int st, int ed){
	String  type;
	String  DEnd;
	slur_end = null;
	NodeList slur_ends =((Element)melody)
	    .getElementsByTagName("slur-end");

	for(int i=0; i<slur_ends.getLength(); i++){
	    Node slur = slur_ends.item(i);
	    type = ((Element)slur).getAttribute("type");
	    if(!type.equals("hand"))continue;
	    DEnd=GetDurEnd(slur);
	    if(DEnd.equals(String.valueOf(ed))){
		slur_end = slur;
		return true;
	    }
	}
	return false;
    }

    /**
     * Maximum number of parent levels GetDurEnd climbs.
     */
    private int num=6;

    // climbs at most num levels to the enclosing note (or its chord) and returns its d-end
    private String  GetDurEnd(Node slur){
	int i=0;

	Node note_chord = slur;
	for(i=0; i<num; i++){
	    if(note_chord.getNodeName().equals("note"))break;
	    note_chord = note_chord.getParentNode();
	}
	    // String.valueOf(ed) is never empty, so a slur with no note within reach never matches.
	    if(i==num)return "";

	// When the note sits inside a chord, the chord's timing is used instead of the note's.
	Node chord = note_chord.getParentNode();
	if(chord.getNodeName().equals("chord"))
	    note_chord = chord;

	DStart  =   ((Element)note_chord)
	    .getAttribute("d-start");
	return ((Element)note_chord)
	    .getAttribute("d-end");
    }

}
