package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Reshapes melody subtrees before braille output. It gathers tuplet notes under a destination
 * node, counts eighth notes and orders notes by d-start.
 */
class StructureChange {
    public Document xmldoc;
    public exec_paramter parameter;

    /**
     * This function moves the notes with time modification (tuplets) whose stem matches P_stem
     * from source_list to dest_node, starting at position j, until the end of the tuplet.
     * @param dest_node indicates root of the subtree in which moved note nodes are appended. 
     * @param source_list is the list of candidate note and chord nodes
     * @param j start position of the note to move
     * @param dur is original duration of the measure. When j==dur recursion should stop.
     * @param flag indicates if Measure Rest exists. if 1, yes. otherwise, no.
     * @param P_stem is the stem value of the notes to move. 
     * @return the number of further notes moved by the recursive calls
     */
    private int restructNodesWithTupletRevised(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem){

    	// This fresh element is the "not found" default passed to selectCNode. Results are
    	// compared to it by identity.
    	Node nullnode = xmldoc.createElement("nullnode");
    	boolean in_beam = false;
    	int max_pitch=0;
    	int min_pitch=9999;
    	int nearest_dur=9999;
   	
    	// Each call moves j forward to the end of the moved note. The chain stops on reaching the
    	// measure duration, and it also stops when no note starts at j.
    	if (j==dur){// recursive finish condition
    		return 0;
    	}
    	if (source_list.getLength()==0) {
    		return 0;
    	}

    	//search note with same position
    	int Dstart=0;  int Dend=0;
    	int min_dur=9999;
    	Node note=null;
    	Node notation=null;
    	Node tuplet = null;
    	Node time=null;
    	int i;
    	for (i=0; i< source_list.getLength(); i++){	    		
    		note = source_list.item(i);
    		if (note.getNodeName().equals("note")){
    		    time = selectCNode(note,"time-modification",nullnode);
    		    if (time==nullnode) continue;
    		    
    		    tuplet= selectCNode(note,"tuplet",nullnode);

        		// Every time-modified candidate needs a numeric d-start. An absent attribute reads
        		// as "" and makes parseInt throw.
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				// move only same stem direction
				NodeList stemL=((Element)note).getElementsByTagName("stem");
				if (stemL.getLength()==0) continue;
				if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
				// Break only on a stem-matched note starting exactly at j. If the loop runs out, i
				// equals the list length and the last note looked at is ignored.
				if (Dstart ==j){
					break;
				}
    		}
				
    		if (note.getNodeName().equals("chord")){
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for (k=0; k<notelist_in_chord.getLength(); k++){
					Node note_in_chord = notelist_in_chord.item(k);
					time = selectCNode(note_in_chord,"time-modification",nullnode);
					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					NodeList stemL=((Element)note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength()==0) continue;
					if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
					if (time != nullnode)  break;
				}
				// k reaching the end means no chord note has both the wanted stem and a
				// time-modification, so the whole chord is skipped.
				if (k == notelist_in_chord.getLength())  continue;
	
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
				
    		}
		}
   		// This second pass runs only when no same-stem match exists. It takes the first
   		// time-modified note or chord starting at j, whatever its stem.
   		if (i==source_list.getLength()) {
   			// if no note with the same stem is found, search again ignoring stems
    		for (i=0; i< source_list.getLength(); i++){	    		
        		note = source_list.item(i);
        		if (note.getNodeName().equals("note")){
        		    time = selectCNode(note,"time-modification",nullnode);
        		    if (time==nullnode) continue;
        		    tuplet= selectCNode(note,"tuplet",nullnode);
            		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
    				
        		    if (Dstart ==j){
    					break;
    				}
        		}
    				
        		if (note.getNodeName().equals("chord")){
    				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
    				int k;
    				for (k=0; k<notelist_in_chord.getLength(); k++){
    					Node note_in_chord = notelist_in_chord.item(k);
    					time = selectCNode(note_in_chord,"time-modification",nullnode);
    					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
    					if (time != nullnode)  break;
    				}
    				if (k == notelist_in_chord.getLength())  continue;

    				Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
    			    if (Dstart ==j){
    					break;
    				}
        		}
    		}
		}
		int m = i;
		if (m == source_list.getLength()) {
			return 0;			
		}

		String tuplet_order="";
		// A time-modified note with no tuplet element gives an empty order. It is moved and the
		// walk goes on.
		if (tuplet != nullnode) tuplet_order = ((Element)tuplet).getAttribute("type");
		// A note that opens a new tuplet is not moved. It ends this chain, so a second tuplet
		// starting at j stays in source_list.
		if (tuplet_order.equals("start") ){
			return 0;
		}		
		// Read the end before the node is moved. It becomes dest_node's d-end and the next j.
		Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
		// set note group attribute for braille translation
    	if  (parameter.BeamGroup!=0 && flag==0){    		
    		Node n_type=selectCNode(note,"type",nullnode);
    		
    		// if type is not one of eighth, quarter, half, add attribute to note
    		String s_type=null;
    		if (n_type!=nullnode) s_type=n_type.getFirstChild().getNodeValue();
		
    		if ((s_type!=null)&& (! s_type.equals("eighth")) && (! s_type.equals("quarter"))&& (! s_type.equals("half")) )	   		{
    			((Element)note).setAttribute("note-group", "true");
    		}
    	}			

		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));
		if (tuplet_order.equals("stop") ){
			return 0;
		}
		// Continue from the end of the moved note. The result counts the notes moved by the calls
		// below this one. Example: tuplet notes starting at 0, 4 and 8, with the third marked
		// "stop", make the first call return 2.
		return restructNodesWithTupletRevised(dest_node,source_list, Dend, dur, flag,P_stem)+1;
    }

	/**
	 * This function moves the tuplet notes whose stem matches P_stem to dest_node and
	 * removes their tuplet and time-modification nodes.
	 * @param dest_node The node to which the notes are appended
	 * @param source_list The candidate note and chord nodes
	 */
    private int restructNodesWithTupletRevisedOrg(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem){

    	Node nullnode = xmldoc.createElement("nullnode");
    	boolean in_beam = false;
    	int max_pitch=0;
    	int min_pitch=9999;
    	int nearest_dur=9999;
   	
    	if (j==dur){// recursive finish condition
    		return 0;
    	}
    	if (source_list.getLength()==0) {
    		return 0;
    	}

    	//search note with same position
    	int Dstart=0;  int Dend=0;
    	int min_dur=9999;
    	Node note=null;
    	Node notation=null;
    	Node tuplet = null;
    	int i;
    	for (i=0; i< source_list.getLength(); i++){	    		
    		note = source_list.item(i);
    		if (note.getNodeName().equals("note")){
    		    tuplet= selectCNode(note,"tuplet",nullnode);
        		if (tuplet==nullnode) continue;
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				// move only same stem direction
				NodeList stemL=((Element)note).getElementsByTagName("stem");
				if (stemL.getLength()==0) continue;
				if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
				if (Dstart ==j){
					break;
				}
    		}
				
    		if (note.getNodeName().equals("chord")){
    			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for (k=0; k<notelist_in_chord.getLength(); k++){
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					NodeList stemL=((Element)note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength()==0) continue;
					if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
					if (tuplet != nullnode)  break;
				}
				if (k == notelist_in_chord.getLength())  continue;
	
				Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
    		}
		}
		int m = i;
		if (m == source_list.getLength()) {
			return 0;			
		}

		// For a plain note the tuplet was found before the break. For a chord it is the tuplet of
		// the chord note that matched.
		String tuplet_order = ((Element)tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
		
		if (note.getNodeName().equals("note")){
			note.removeChild(tuplet);
			Node time = selectCNode(note,"time-modification",nullnode);
			note.removeChild(time);
		}
		if (note.getNodeName().equals("chord")){
			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
			for (int k=0; k<notelist_in_chord.getLength(); k++){
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
				if (t_tuplet != nullnode)  note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord,"time-modification",nullnode);
				if (time != nullnode)  note_in_chord.removeChild(time);
			}
		}
		
    	if  (parameter.BeamGroup!=0 && flag==0){    		
    		Node n_type=selectCNode(note,"type",nullnode);
    		
    		// if type is not one of eighth, quarter, half, add attribute to note
    		String s_type=null;
    		if (n_type!=nullnode) s_type=n_type.getFirstChild().getNodeValue();
		
    		if ((s_type!=null)&& (! s_type.equals("eighth")) && (! s_type.equals("quarter"))&& (! s_type.equals("half")) )	   		{
    			((Element)note).setAttribute("note-group", "true");
    		}
    	}			
	
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));
		if (tuplet_order.equals("stop") ){
			return 0;
		}
		// The walk goes on in restructNodesWithTupletRevised, which moves the later notes without
		// removing their tuplet or time-modification nodes.
		return restructNodesWithTupletRevised(dest_node,source_list, Dend, dur, flag,P_stem)+1;
    }

	/**
	 * This function moves the tuplet notes to dest_node and removes their tuplet and
	 * time-modification nodes.
	 * @param dest_node The node to which the notes are appended
	 * @param source_list The candidate note and chord nodes
	 */
    private int restructNodesWithTuplet(Node dest_node, NodeList source_list, int j, int dur, int flag){

    	Node nullnode = xmldoc.createElement("nullnode");
    	boolean in_beam = false;
    	int max_pitch=0;
    	int min_pitch=9999;
    	int nearest_dur=9999;
   	
    	if (j==dur){// recursive finish condition
    		return 0;
    	}
    	if (source_list.getLength()==0) {
    		return 0;
    	}

    	//search note with same position
    	int Dstart=0;  int Dend=0;
    	int min_dur=9999;
    	Node note=null;
    	Node notation=null;
    	Node tuplet = null;
    	int i;
    	for (i=0; i< source_list.getLength(); i++){	    		
    		note = source_list.item(i);
    		if (note.getNodeName().equals("note")){
    		    tuplet= selectCNode(note,"tuplet",nullnode);
        		if (tuplet==nullnode) continue;
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
    		}
				
    		if (note.getNodeName().equals("chord")){
    			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for (k=0; k<notelist_in_chord.getLength(); k++){
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					if (tuplet != nullnode)  break;
				}
				if (k == notelist_in_chord.getLength())  continue;
	
				Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
    		}
		}
		int m = i;
		if (m == source_list.getLength()) {
			return 0;			
		}

		String tuplet_order = ((Element)tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
		
		if (note.getNodeName().equals("note")){
			note.removeChild(tuplet);
			Node time = selectCNode(note,"time-modification",nullnode);
			note.removeChild(time);
		}
		if (note.getNodeName().equals("chord")){
			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
			for (int k=0; k<notelist_in_chord.getLength(); k++){
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
				if (t_tuplet != nullnode)  note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord,"time-modification",nullnode);
				if (time != nullnode)  note_in_chord.removeChild(time);
			}
		}
		
    	if  (parameter.BeamGroup!=0 && flag==0){    		
    		Node n_type=selectCNode(note,"type",nullnode);
    		
    		// if type is not one of eighth, quarter, half, add attribute to note
    		String s_type=null;
    		if (n_type!=nullnode) s_type=n_type.getFirstChild().getNodeValue();
		
    		if ((s_type!=null)&& (! s_type.equals("eighth")) && (! s_type.equals("quarter"))&& (! s_type.equals("half")) )	   		{
    			((Element)note).setAttribute("note-group", "true");
    		}
    	}			
	
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));
		if (tuplet_order.equals("stop") ){
			return 0;
		}
		// The tuplet nodes are removed from every note in the chain before it moves.
		return restructNodesWithTuplet(dest_node,source_list, Dend, dur, flag)+1;
    }
    
	/**
     * This function counts eighth notes in a measure
     * rests are not counted
     * @param melody Melody node of which counted
     * @return The number of eighth notes.
     */
    private int find8thNote(Node melody){
       	Node nullnode = xmldoc.createElement("nullnode");
    	NodeList note_list=((Element)melody).getElementsByTagName("note");
    	int num=0;
    	for (int i=0; i<note_list.getLength(); i++){
    		
    		Node note = note_list.item(i);
    		Node n_type = selectCNode(note,"type",nullnode);
    		if (n_type==nullnode) continue;
        	Node rest=selectCNode(note,"rest",nullnode);
        	// Rests are skipped even when typed eighth. Notes with no type element are skipped
        	// too.
        	if (rest!=nullnode) continue;
    		String type = n_type.getFirstChild().getNodeValue();
    		if (! type.equals("eighth")) continue;
    		num++;
       	}
    	return num;
    }
    
    /**
	 * This function sorts the child nodes of a melody by their start time in the measure
     * (d-start), using the sequence attribute to order nodes with the same start.
     * Text and backup nodes are removed first.
	 */
	private void sortNotesByDuration(Node melody){
		NodeList note_list=melody.getChildNodes();
		
		//eliminate #text and backup nodes
	    for (int i1=0; i1 < note_list.getLength(); i1++){
	    	Node n_min = note_list.item(i1);
			if (n_min.getNodeName().equals("#text")){
				n_min.getParentNode().removeChild(n_min);
				// getChildNodes is live, so removing a child shifts the later ones down. Stepping
				// the index back keeps the next child from being skipped.
				i1--;
			}
			if (n_min.getNodeName().equals("backup")){
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
	    }
		for (int i1=0; i1 < note_list.getLength()-1; i1++){
			Node n_min = note_list.item(i1);
			String min_s = ((Element)n_min).getAttribute("d-start");
			// A node without d-start keeps its place. It is also skipped when later nodes look for
			// the minimum.
			if ((min_s==null) || (min_s.length()==0)) continue;
			int min = Integer.parseInt(min_s);
			int seq=0;
			try{
				seq=Integer.parseInt(((Element)n_min).getAttribute("sequence"));
			}
			catch(NumberFormatException e){
			}
			// The sort key packs start and sequence into one int so that equal starts are ordered
			// by sequence. Example: d-start 3, sequence 2 gives 30002. This holds only while
			// sequence stays below 10000.
			min=min*10000+seq;
			int k = i1;
			for (int j1=i1+1; j1 < note_list.getLength(); j1++){
				Node n_aj1 = note_list.item(j1);
				String aj1_s = ((Element)n_aj1).getAttribute("d-start");
				if ((aj1_s == null) || (aj1_s.length()==0)) continue;
				int aj1 = Integer.parseInt(aj1_s);
				try{
					seq=Integer.parseInt(((Element)n_aj1).getAttribute("sequence"));
				}
				catch(NumberFormatException e){
					// An absent or non-numeric sequence counts as 0 for that node.
					seq=0;
				}
				aj1=aj1*10000+seq;
				if ( aj1 < min ){
					min = aj1;
					k = j1;
				}
			}
			// swap the nodes at positions i1 and k
			if (k != i1){
				// Swap by two DOM calls. replaceChild puts node i1 where node k was and returns
				// node k. insertBefore then puts node k in front of the node now at i1. Example:
				// [A,B,C,D] with i1=0, k=2 becomes [C,B,A,D].
				Node old = melody.replaceChild(note_list.item(i1),note_list.item(k));
				melody.insertBefore(old,note_list.item(i1));
			}
    	}
	}
}
