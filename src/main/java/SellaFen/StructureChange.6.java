package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

// Rearranges the score's elements within a hand, moving barlines, directions and other
// elements into the melodies and aligning them by their start positions.
class StructureChange{

    public Document xmldoc;
    public exec_paramter parameter;

    /**
     * Collects zero-length elements (d-start equal to d-end) from every melody of the hand into
     * tmp_elements, so alignToHand can later put them back at their start positions. Elements
     * holding an sfz child stay where they are.
     */
    private void getDirEtcFromHand(Node tmp_elements,
				   Node hand){

	boolean only_braline_ending = false;
	xmldoc.createElement("nullnode");

	NodeList src_melody_list = hand.getChildNodes();

	for(int j = 0; j < src_melody_list.getLength(); j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){

		NodeList src_elemets_list = melody.getChildNodes();

		for(int i = 0; i < src_elemets_list.getLength(); i++){
		    Node src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") ||
		       src_element.getNodeName().equals("backup")){
			continue;
		    }
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(src_name.equals("barline") || src_name.equals("ending")){
			}else{
			    continue;
			}
		    }
		    // Elements without a d-start are left in their melody. Any element that has one must
		    // also carry a numeric d-end, or parseInt throws.
		    String ds = ((Element)src_element).getAttribute("d-start");

		    if(ds == null || ds.length() == 0){
			continue;
		    }
		    
		    int Dstart = Integer.parseInt(ds);
		    int Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
		    if(Dstart  != Dend){
			continue;
		    }
		    Node sfz = selectCNode(src_element,"sfz",null);
		    if(sfz == null){
			// Moving the node shrinks the live child list, so i is stepped back to avoid skipping
			// the next sibling.
			src_element.getParentNode().removeChild(src_element);
			tmp_elements.appendChild(src_element);
			i--;
		    }
		}
	    }
	}
    }



    /**
     * Places each element of tmp_elements before the melody element with the same d-start, then
     * tidies barlines. A tmp_elements named "tmp-barlines" is deep-cloned per melody, so every
     * melody gets its own copy. Any other container is consumed as elements move out of it.
     */
    private void alignToHand(Node hand,
			     Node tmp_elements){

	Node element,n_elem,ele,bar,Next_Node;
	NodeList list_in_melody,list_ele_in_beam_group,bar_list;
	String dads,dads1;
	int max_Dstart;

	int num1 = 0;

	NodeList tmp_elemets_list = tmp_elements.getChildNodes();
	// Nothing to place when the container holds only whitespace text or nothing at all.
	if(tmp_elemets_list.getLength() == 0){
	    return;
	}

	for(int n1 = 0; n1 < tmp_elemets_list.getLength(); n1++){
	    if(!tmp_elemets_list.item(n1).getNodeName().equals("#text")){
		num1++;
	    }
	}
	if(num1 == 0){
	    return ;
	}

	// The nullnode is never attached to the tree. It is only the fallback passed to selectCNode
	// and compared by identity to tell whether a barline has a repeat-forward child.
	Node nullnode = xmldoc.createElement("nullnode");

	NodeList tmp_melody_list = 
	    ((Element)hand).getElementsByTagName("melody");
	
	((Element)hand.getParentNode()).getAttribute("number");

	// After the melody loop this still refers to the last melody, which receives all leftovers
	// below.
	Node n_melody = null;
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){

	    n_melody = tmp_melody_list.item(i1);
	    list_in_melody = n_melody.getChildNodes();

	    max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){

		Node elements = tmp_elements.cloneNode(true);

		tmp_elemets_list = elements.getChildNodes();
		//Remove endings to distribute
		if(i1 != 0){
		    // Only the first melody keeps the endings; later melodies get clones without them.
		    for(int ii = 0; ii < tmp_elemets_list.getLength(); ii++){
			Node end = tmp_elemets_list.item(ii);
			if(end.getNodeName().equals("ending")){
			    end.getParentNode().removeChild(end);
			}
		    }
		}
	    }
	    else{
		// This list is live on the container itself. An element moved into one melody is gone for
		// every later melody, so it lands in the first melody with a matching start.
		tmp_elemets_list = tmp_elements.getChildNodes();
	    }

	    for(int j1 = 0; j1 < list_in_melody.getLength(); j1++){
		element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") ||
		   element.getNodeName().equals("backup")){
		    continue;
		}
		if(element.getNodeName().equals("beam-group")){

		    list_ele_in_beam_group = element.getChildNodes();
		    for(int j2 = 0; j2 < list_ele_in_beam_group.getLength(); j2++){
			ele = list_ele_in_beam_group.item(j2);
			if(ele.getNodeName().equals("#text") ||
			   ele.getNodeName().equals("duration") ||
			   ele.getNodeName().equals("backup") ){
			    continue;
			}
		
			dads = ((Element)ele).getAttribute("d-start");
			// Every non-skipped beam-group child and every temp element must carry a numeric
			// d-start, or parseInt throws.
			int Dstart = Integer.parseInt(dads);
			
			for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			    n_elem = tmp_elemets_list.item(k1);
			    dads1 = ((Element)n_elem).getAttribute("d-start");
			    int N_Dstart = Integer.parseInt(dads1);
			    
			    if(Dstart == N_Dstart ){
			    max_Dstart = Dstart;
				if(n_elem.getNodeName().equals("barline") &&
				   !(tmp_elements.getNodeName().equals("tmp-barlines"))){

				    System.out.println("///////////// (j2,k1) = (" + j2 + "," + k1 + "), n_elem = " + n_elem.getNodeName());
				    Node t_elem = n_elem.cloneNode(true);
				    element.insertBefore(t_elem,ele);
				    // Inserting before ele shifts it one index later in the live list. The
				    // increment keeps j2 on ele instead of revisiting it.
				    j2++;
				}else{
				    n_elem.getParentNode().removeChild(n_elem);
				    element.insertBefore(n_elem,ele);
				    // The moved node left tmp_elemets_list, so the same index now holds the next
				    // candidate.
				    k1--;
				    j2++;
				}
			    }
			}
		    }

		}
		else{
		    
		    String ds = ((Element)element).getAttribute("d-start");
		    if(ds == null || ds.length() == 0){
			continue;
		    }
		    int Dstart = Integer.parseInt(ds);

		    for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			n_elem = tmp_elemets_list.item(k1);
			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			if(Dstart  == N_Dstart){
			    max_Dstart = Dstart;
			    if(n_elem.getNodeName().equals("barline") &&
			       !(tmp_elements.getNodeName().equals("tmp-barlines"))){
				// Outside "tmp-barlines", barlines are copied rather than moved, so each melody
				// gets one and the original remains for the leftover step.
				Node t_elem = n_elem.cloneNode(true);
				n_melody.insertBefore(t_elem,element);
				j1++;
			    }else{
				n_elem.getParentNode().removeChild(n_elem);
				n_melody.insertBefore(n_elem,element);
				k1--;
				j1++;
			    }
			}
		    }
		}
	    }

	    // Append copies of barlines that start after the last aligned element
	    for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
		n_elem = tmp_elemets_list.item(k1);
		if(n_elem != null && n_elem.getNodeName() != null && 
		   !n_elem.getNodeName().equals("#text")){
		    if(n_elem.getNodeName().equals("barline") &&
		       !tmp_elements.getNodeName().equals("tmp-barlines")){
			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			// max_Dstart is the start of the last match in this melody. With matches at 0 and 480,
			// a barline starting at 960 is appended at the end.
			if(N_Dstart > max_Dstart){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.appendChild(t_elem);
			}
		    }
		}
	    }
	}

	// Move the remaining elements into the last melody
	int n_dir = 0;
	// tmp_elemets_list still refers to the list from the last melody iteration. For "tmp-barlines"
	// that is the last melody's clone, not tmp_elements.
	for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
	    n_elem = tmp_elemets_list.item(k1);
	    
	    if(n_elem != null && n_elem.getNodeName() != null && 
	       !n_elem.getNodeName().equals("#text")){
		if(n_elem.getNodeName().equals("direction")){
		    n_dir++;
		}
	    }
	}
	
	int nd = 0;
	for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
	    n_elem = tmp_elemets_list.item(k1);
	    
	    if(n_elem != null && n_elem.getNodeName() != null && 
	       !n_elem.getNodeName().equals("#text")){
		if(n_elem.getNodeName().equals("direction")){
		    // A direction must have a first child, or this throws. Its value is compared with
		    // "stop".
		    String nds = n_elem.getFirstChild().getNodeValue();
		    
		    // A single direction, or rm_direction 0, moves every direction to the last melody.
		    // With an odd count above one, only the first "stop" direction is kept, and the others
		    // are deleted when rm_direction is 1. With an even count above one and rm_direction
		    // not 0, directions stay in the container.
		    if(n_dir == 1 || parameter.rm_direction == 0){
			n_elem.getParentNode().removeChild(n_elem);
			n_melody.appendChild(n_elem);
			nd++;
			k1--;
		    }else if(n_dir % 2 == 1){
			if(nds.equals("stop") && nd == 0){
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.appendChild(n_elem);
			    nd++;
			}else{
			    if(parameter.rm_direction == 1){
				n_elem.getParentNode().removeChild(n_elem);
			    }
			}
			k1--;
		    }
		}else{
		    n_elem.getParentNode().removeChild(n_elem);
		    n_melody.appendChild(n_elem);
		    k1--;
		}
	    }
	}

	// Remove unneeded barlines

	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
	    n_melody = tmp_melody_list.item(i1);
	    // This list is live and includes barlines nested in beam-groups. Each removal shrinks it,
	    // hence j2--.
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		// Repeat-forward barlines survive only in the first melody and all others only in the
		// last. With three melodies, a plain barline remains only in melody index 2.
		if(repeat != nullnode){
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{
		    if(i1 != (tmp_melody_list.getLength()-1)){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	}
	
	// Move repeat-forward barlines before a preceding element that starts where they end
	for(int i1 = (tmp_melody_list.getLength()-1); i1 >= 0; i1--){
	    n_melody = tmp_melody_list.item(i1);
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");

		    // The previous sibling is cast to Element, so it must not be a text node.
		    Node Pre_Node = bar.getPreviousSibling();
		    if(Pre_Node != null){
			String Pre_Start = ((Element)Pre_Node).getAttribute("d-start");
			if(Cur_End.equals(Pre_Start)){
			    bar.getParentNode().removeChild(bar);
			    Pre_Node.getParentNode().insertBefore(bar,Pre_Node);
			}
		    }
		}
	    }
	}

	// Move a following element that ends where a barline without repeat starts before that barline

	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
            n_melody = tmp_melody_list.item(i1);
            bar_list = ((Element)n_melody).getElementsByTagName("barline");
            if(bar_list.getLength() == 0){
                continue;
            }
            for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Next_Node = bar.getNextSibling();
		
		    if(Next_Node != null){
			String Next_End = ((Element)Next_Node).getAttribute("d-end");
			// When the following element ends where the barline starts, the two swap places. For
			// example, a barline at 960 followed by an element with d-end 960 ends up after that
			// element.
			if(Cur_Start.equals(Next_End)){
			    bar.getParentNode().removeChild(Next_Node);
			    bar.getParentNode().insertBefore(Next_Node,bar);
			}
		    }
		}
	    }
        }
    }




    /**
     * Variant of alignToHand. It has no early return on an empty container and does not remove
     * endings for later melodies. It also handles leftovers inside the melody loop, so a consumed
     * container's leftovers go to the first melody.
     */
    private void alignToHandBUG(Node hand,
			     Node tmp_elements){

	Node element,n_elem,ele,bar;
	NodeList list_in_melody,list_ele_in_beam_group,bar_list;
	String dads,dads1;
	int max_Dstart;

	Node nullnode = xmldoc.createElement("nullnode");

	NodeList tmp_elemets_list = null;

	NodeList tmp_melody_list = 
	    ((Element)hand).getElementsByTagName("melody");
	
	((Element)hand.getParentNode()).getAttribute("number");
System.out.print("start");
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){

	    Node n_melody = tmp_melody_list.item(i1);
	    list_in_melody = n_melody.getChildNodes();

System.out.println("    mmmmmmmmmmmmmmmm (" + i1 + "," + tmp_melody_list.getLength() + ") num_ele_in_melody = " + list_in_melody.getLength());

	    max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){

		Node elements = tmp_elements.cloneNode(true);

		tmp_elemets_list = elements.getChildNodes();
	    }
	    else{
		tmp_elemets_list = tmp_elements.getChildNodes();
	    }

	    for(int j1 = 0; j1 < list_in_melody.getLength(); j1++){
		element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") ||
		   element.getNodeName().equals("backup")){
		    continue;
		}
		if(element.getNodeName().equals("beam-group")){

		    list_ele_in_beam_group = element.getChildNodes();
		    for(int j2 = 0; j2 < list_ele_in_beam_group.getLength(); j2++){
			ele = list_ele_in_beam_group.item(j2);
			if(ele.getNodeName().equals("#text") ||
			   ele.getNodeName().equals("duration") ||
			   ele.getNodeName().equals("backup") ){
			    continue;
			}
		
			dads = ((Element)ele).getAttribute("d-start");
			int Dstart = Integer.parseInt(dads);
			
			for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			    n_elem = tmp_elemets_list.item(k1);
			    dads1 = ((Element)n_elem).getAttribute("d-start");
			    int N_Dstart = Integer.parseInt(dads1);
			    
			    if(Dstart == N_Dstart ){
			    max_Dstart = Dstart;
				if(n_elem.getNodeName().equals("barline") &&
				   !(tmp_elements.getNodeName().equals("tmp-barlines"))){

				    System.out.println("///////////// (j2,k1) = (" + j2 + "," + k1 + "), n_elem = " + n_elem.getNodeName());
				    Node t_elem = n_elem.cloneNode(true);
				    element.insertBefore(t_elem,ele);
				    j2++;
				}else{
				    n_elem.getParentNode().removeChild(n_elem);
				    element.insertBefore(n_elem,ele);
				    k1--;
				    j2++;
				}
			    }
			}
		    }

		}
		else{
		String ds = ((Element)element).getAttribute("d-start");

System.out.println("##=x=x=## In alignToHand (" + i1 + "," + j1 + ")   src_element = " + element.getNodeName() + ", ds = " + ds + ", num_tmp_ele = " + tmp_elemets_list.getLength());

		if(ds != null && ds.length() != 0){
		    int Dstart = Integer.parseInt(ds);
		    
		    for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			n_elem = tmp_elemets_list.item(k1);
			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));

System.out.println("NodeName(i1=" + i1 + ",k1=" + k1 + ",j1=" + j1 + ") " + "<" + Dstart + "," + N_Dstart + "> " + hand.getNodeName() + " = " + n_elem.getNodeName() + ", num_melody = " + tmp_melody_list.getLength());				

			if(Dstart  == N_Dstart){
			    max_Dstart = Dstart;
			    if(n_elem.getNodeName().equals("barline") &&
			       !(tmp_elements.getNodeName().equals("tmp-barlines"))){
				Node t_elem = n_elem.cloneNode(true);
				n_melody.insertBefore(t_elem,element);
				j1++;
			    }else{
				n_elem.getParentNode().removeChild(n_elem);
				n_melody.insertBefore(n_elem,element);
				k1--;
				j1++;
			    }
			}
		    }
		}
		}
	    }

	    int n_dir = 0;
	    for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
		n_elem = tmp_elemets_list.item(k1);
		
		if(n_elem != null && n_elem.getNodeName() != null && 
		   !n_elem.getNodeName().equals("#text")){
		    if(n_elem.getNodeName().equals("direction")){
			n_dir++;
		    }
		}
	    }
	    
	    int nd = 0;
	    for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
		n_elem = tmp_elemets_list.item(k1);
		
		if(n_elem != null && n_elem.getNodeName() != null && 
		   !n_elem.getNodeName().equals("#text")){
		    if(n_elem.getNodeName().equals("barline") &&
		       !tmp_elements.getNodeName().equals("tmp-barlines")){

			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			if(N_Dstart > max_Dstart){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.appendChild(t_elem);
			}
		    }
		    else if(n_elem.getNodeName().equals("direction")){
			String nds = n_elem.getFirstChild().getNodeValue();

			// The direction is detached before the checks. In this variant a direction that is not
			// appended is dropped regardless of rm_direction.
			n_elem.getParentNode().removeChild(n_elem);
			
			if(n_dir == 1 || parameter.rm_direction == 0){
			    n_melody.appendChild(n_elem);
			    nd++;
			    k1--;
			}else{
			    if(n_dir % 2 == 1){
				if(nds.equals("stop") && nd == 0){
				    n_melody.appendChild(n_elem);
				    nd++;
				}else{
				    if(parameter.rm_direction == 1 && nds.equals("stop") && nd == 0){
					n_elem.getParentNode().removeChild(n_elem);
				    }
				}
			    }
			    k1--;
			}
		    }else{
			n_elem.getParentNode().removeChild(n_elem);
			n_melody.appendChild(n_elem);
			k1--;
		    }
		}
	    }
	}
	// Remove unneeded barlines
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
	    Node n_melody = tmp_melody_list.item(i1);
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{
		    if(i1 != (tmp_melody_list.getLength()-1)){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	}
	
	// Move repeat-forward barlines before a preceding element that starts where they end
	for(int i1 = (tmp_melody_list.getLength()-1); i1 >= 0; i1--){
	    Node n_melody = tmp_melody_list.item(i1);
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");

		    Node Pre_Node = bar.getPreviousSibling();
		    if(Pre_Node != null){
			String Pre_Start = ((Element)Pre_Node).getAttribute("d-start");
			if(Cur_End.equals(Pre_Start)){
			    bar.getParentNode().removeChild(bar);
			    Pre_Node.getParentNode().insertBefore(bar,Pre_Node);
			}
		    }
		}
	    }
	}

	// Move a following element that ends where a barline without repeat starts before that barline
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
            Node n_melody = tmp_melody_list.item(i1);
            bar_list = ((Element)n_melody).getElementsByTagName("barline");
            if(bar_list.getLength() == 0){
                continue;
            }
            for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Node Next_Node = bar.getNextSibling();
		
		    if(Next_Node != null){
			String Next_End = ((Element)Next_Node).getAttribute("d-end");
			if(Cur_Start.equals(Next_End)){
			    bar.getParentNode().removeChild(Next_Node);
			    bar.getParentNode().insertBefore(Next_Node,bar);
			}
		    }
		}
	    }
        }
    }
}
