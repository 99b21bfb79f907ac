package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
    public Document xmldoc;
    public exec_paramter parameter;
    
    /**
     * Returns true when the number of note descendants equals the rest count plus the forward
     * count. A hand with no notes, rests or forwards also returns true, since 0 == 0 + 0.
     */
    private boolean RestForwardOnlyInHand(Node hand){
	NodeList note_list = ((Element)hand).getElementsByTagName("note");
	NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
	NodeList forw_list = ((Element)hand).getElementsByTagName("forward");
	if(note_list.getLength() == rest_list.getLength() + forw_list.getLength()) return (true);
	return(false);
    }

    /**
     * Moves zero-length barline and ending elements of the given staff out of every melody of the
     * hand and appends them to tmp_elements. An element with no staff descendant matches any
     * staff.
     */
    private void getDirEtcFromHandWithStaff(Node tmp_elements, Node hand, String staff){
	boolean	only_braline_ending = true;
	xmldoc.createElement("nullnode");
	NodeList src_melody_list = hand.getChildNodes();
	int j,i;
	for(j=0;j<src_melody_list.getLength();j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){
		Node src_element;
		NodeList src_elemets_list = melody.getChildNodes();
		for(i=0;i<src_elemets_list.getLength();i++){
		    src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") || src_element.getNodeName().equals("backup")) continue;
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(!src_name.equals("barline") && !src_name.equals("ending")) continue; //only barline,ending
		    }
		    NodeList stfs = ((Element)src_element).getElementsByTagName("staff");
		    // Only the first staff descendant is compared against the given staff.
		    if(stfs.getLength() == 0 || staff.equals(stfs.item(0).getFirstChild().getNodeValue())){
			String ds = ((Element)src_element).getAttribute("d-start");
			// Elements without d-start are left in place. Once d-start is present, d-end must also
			// parse as an int.
			if(ds == null||ds.length()==0) continue;
			int Dstart = Integer.parseInt(ds);
			int	Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
			// Only zero-duration items such as barlines, endings and directions are moved (for
			// example d-start 480, d-end 480). A node with an sfz child stays in the melody.
			if(Dstart == Dend){
			    Node sfz = selectCNode(src_element, "sfz", null);
			    if(sfz == null){
				src_element.getParentNode().removeChild(src_element);
				tmp_elements.appendChild(src_element);
				// getChildNodes is live, so after the removal the next sibling is at index i.
				i--;
			    }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Same as getDirEtcFromHandWithStaff, but every element kind is collected, not only barline
     * and ending.
     */
    private void getDirEtcFromHandWithStaff_Org(Node tmp_elements, Node hand, String staff){
	boolean	only_braline_ending = false;
	xmldoc.createElement("nullnode");
	NodeList src_melody_list = hand.getChildNodes();
	int j,i;
	for(j=0;j<src_melody_list.getLength();j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){
		Node src_element;
		NodeList src_elemets_list = melody.getChildNodes();
		for(i=0;i<src_elemets_list.getLength();i++){
		    src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") || src_element.getNodeName().equals("backup")) continue;
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(!src_name.equals("barline") && !src_name.equals("ending")) continue; //only barline,ending
		    }
		    NodeList stfs = ((Element)src_element).getElementsByTagName("staff");
		    if(stfs.getLength() == 0 || staff.equals(stfs.item(0).getFirstChild().getNodeValue())){
			String ds = ((Element)src_element).getAttribute("d-start");
			if(ds == null||ds.length()==0) continue;
			int Dstart = Integer.parseInt(ds);
			int	Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
			if(Dstart == Dend){
			    Node sfz = selectCNode(src_element, "sfz", null);
			    if(sfz == null){
				src_element.getParentNode().removeChild(src_element);
				tmp_elements.appendChild(src_element);
				i--;
			    }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Same collection as getDirEtcFromHandWithStaff_Org but with no staff filter, so zero-length
     * elements of all staves are moved.
     */
    private void getDirEtcFromHand(Node tmp_elements, Node hand){
	boolean	only_braline_ending = false;
	xmldoc.createElement("nullnode");
	NodeList src_melody_list = hand.getChildNodes();
	int j,i;
	for(j=0;j<src_melody_list.getLength();j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){
		Node src_element;
		NodeList src_elemets_list = melody.getChildNodes();
		for(i=0;i<src_elemets_list.getLength();i++){
		    src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") || src_element.getNodeName().equals("backup")) continue;
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(!src_name.equals("barline") && !src_name.equals("ending")) continue; //only barline,ending
		    }
		    String ds = ((Element)src_element).getAttribute("d-start");
		    if(ds == null||ds.length()==0) continue;
		    int Dstart = Integer.parseInt(ds);
		    int	Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
		    if(Dstart == Dend){
			Node sfz = selectCNode(src_element, "sfz", null);
			if(sfz == null){
			    src_element.getParentNode().removeChild(src_element);
			    tmp_elements.appendChild(src_element);
			    i--;
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Puts the collected zero-length elements back into the hand's melodies. Each element is
     * placed before the first element with the same d-start. Barlines are then pruned and
     * reordered around repeats.
     */
    private void alignToHand(Node hand, Node tmp_elements){
	Node n_melody;
	NodeList tmp_melody_list = ((Element)hand).getElementsByTagName("melody");
	NodeList tmp_elemets_list;
	Node nullnode = xmldoc.createElement("nullnode");
	tmp_elemets_list = tmp_elements.getChildNodes();
	// Nothing to place when tmp_elements is empty or holds only text nodes.
	if(tmp_elemets_list.getLength() == 0){
	    return;
	}
	int num = 0;
	for(int n=0;n<tmp_elemets_list.getLength();n++){
	    if(!tmp_elemets_list.item(n).getNodeName().equals("#text")){
		num++;
	    }
	}
	if(num == 0) return;
	((Element)(Element)hand.getParentNode()).getAttribute("number");
	n_melody = null;

	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList list_in_melody = n_melody.getChildNodes();
	    int max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){
		// For tmp-barlines, each melody works on its own deep copy, so every melody can receive
		// all barlines and endings.
		Node elements = tmp_elements.cloneNode(true);
		tmp_elemets_list = elements.getChildNodes();
		// Endings are kept only in the copy for the first melody.
		if(i1 != 0){
		    int j;
		    for(j = 0;j<tmp_elemets_list.getLength();j++){
			Node end = tmp_elemets_list.item(j);
			if(end.getNodeName().equals("ending")) end.getParentNode().removeChild(end);
		    }
		}
	    }else tmp_elemets_list = tmp_elements.getChildNodes();

	    for(int j1=0;j1<list_in_melody.getLength();j1++){
		Node element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") || element.getNodeName().equals("backup") || element.getNodeName().equals("beam-group")) continue;
		String ds = ((Element)element).getAttribute("d-start");
		if(ds == null||ds.length()==0) continue;
		int Dstart = Integer.parseInt(ds);

		for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		    Node n_elem = tmp_elemets_list.item(k1);
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    if(Dstart == N_Dstart){
			max_Dstart = Dstart;
			// Barlines from other containers are cloned so every melody gets one. All other
			// elements are moved, so only the first melody with a matching d-start receives them.
			if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.insertBefore(t_elem,element); //like barline
			    j1++;
			}else{
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.insertBefore(n_elem,element); //like barline
			    // The moved node leaves the live list, so the same k1 is read again. j1++ skips
			    // past the inserted node to stay on the current element.
			    k1--;
			    j1++;
			}
		    }
		}
	    }
	    // Barlines starting after the last matched d-start are added as clones at the end of each
	    // melody.
	    for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		Node n_elem = tmp_elemets_list.item(k1);
		if(n_elem == null || n_elem.getNodeName() == null) continue;
		if(n_elem.getNodeName().equals("#text")) continue;
		if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")){
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    if(N_Dstart > max_Dstart){
			Node t_elem = n_elem.cloneNode(true); //like barline
			n_melody.appendChild(t_elem); //like barline
		    }
		}
	    }
	}
	// From here tmp_elemets_list is whatever the last melody pass left it as. For tmp-barlines
	// this is the last melody's copy. Leftovers go to the end of the last melody.
	int n_dir = 0;
	for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
	    Node n_elem = tmp_elemets_list.item(k1);
	    if(n_elem == null || n_elem.getNodeName() == null) continue;
	    if(n_elem.getNodeName().equals("#text")) continue;
	    if(n_elem.getNodeName().equals("direction")) n_dir++;
	}
	int nd = 0;
	for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
	    Node n_elem = tmp_elemets_list.item(k1);
	    if(n_elem == null || n_elem.getNodeName() == null) continue;
	    if(n_elem.getNodeName().equals("#text")) continue;
	    if(n_elem.getNodeName().equals("direction")){
		String nds = n_elem.getFirstChild().getNodeValue();
		// When there is a single direction or rm_direction is 0, every remaining direction is
		// appended.
		if(n_dir == 1 || parameter.rm_direction == 0){
		    n_elem.getParentNode().removeChild(n_elem);
		    n_melody.appendChild(n_elem); //direction
		    nd++;
		    k1--;
		}else{
		    // With an odd count of directions, at most one "stop" direction is appended. The rest
		    // are dropped when rm_direction is 1. With an even count above one, directions stay in
		    // tmp_elements.
		    if(n_dir%2 == 1){
			if(nds.equals("stop") && nd==0){
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.appendChild(n_elem); //direction
			    nd++;
			}else{
			    if(parameter.rm_direction == 1){
				n_elem.getParentNode().removeChild(n_elem);
			    }
			}
			k1--;
		    }
		}
	    }else{
		// Any other node still in the list is moved to the end of the last melody.
		n_elem.getParentNode().removeChild(n_elem);
		n_melody.appendChild(n_elem);
		k1--;
	    }
	}

	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    // getElementsByTagName is live, so j2-- after each removal keeps the index on the next
	    // barline.
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ /* barline remove */
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		// A result other than nullnode means the barline has a repeat-forward child. Such barlines
		// survive only in the first melody. All other barlines survive only in the last melody.
		if(repeat != nullnode){ //remove forward but 0-th
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{ //remove backward but last
		    if(i1 != tmp_melody_list.getLength()-1){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	} /* barline remove */

	// A forward-repeat barline whose d-end equals the previous sibling's d-start is moved in front
	// of that sibling.
	for(int i1=tmp_melody_list.getLength()-1;i1>=0;i1--){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline forward-before-last
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");
		    Node Pre_Node = bar.getPreviousSibling(); //need via (left)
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

	// For a barline without repeat-forward, a next sibling whose d-end equals the barline's
	// d-start is moved in front of the barline.
	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline backward-after-top
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Node Next_Node = bar.getNextSibling(); //need via (right)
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

    /**
     * Variant of alignToHand that prints a trace to standard output. It has no early return for
     * empty input and keeps endings in every melody's copy. Leftovers are placed inside the
     * per-melody loop, so they go to the melody being processed instead of only the last one.
     */
    private void alignToHandBUG(Node hand, Node tmp_elements){
	Node n_melody;
	NodeList tmp_melody_list,tmp_elemets_list=null;
	Node nullnode = xmldoc.createElement("nullnode");
	tmp_melody_list = ((Element)hand).getElementsByTagName("melody");
	((Element)(Element)hand.getParentNode()).getAttribute("number");
	n_melody = null;

	System.out.print("start");
	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList list_in_melody = n_melody.getChildNodes();
	    System.out.println("    mmmmmmmmmmmmmmmm ("+i1+","+ tmp_melody_list.getLength()+") num_ele_in_melody = "+ list_in_melody.getLength());
	    int max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){
		Node elements = tmp_elements.cloneNode(true);
		tmp_elemets_list = elements.getChildNodes();
	    }else tmp_elemets_list = tmp_elements.getChildNodes();

	    for(int j1=0;j1<list_in_melody.getLength();j1++){
		Node element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") || element.getNodeName().equals("backup")  || element.getNodeName().equals("beam-group"))continue;
		String ds = ((Element)element).getAttribute("d-start");
		System.out.println("##=x=x=## In alignToHand ("+i1+","+j1+")"+"   src_element = "+element.getNodeName()+", ds = "+ds+", num_tmp_ele = "+tmp_elemets_list.getLength());
		if(ds == null||ds.length()==0) continue;
		int Dstart = Integer.parseInt(ds);
		for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		    Node n_elem = tmp_elemets_list.item(k1);
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    System.out.println("NodeName(i1="+i1+",k1="+k1+",j1="+j1+") <"+Dstart+","+N_Dstart+"> "+hand.getNodeName()+" = "+n_elem.getNodeName()+", num_melody = "+tmp_melody_list.getLength());
		    if(Dstart == N_Dstart){
			max_Dstart = Dstart;
			if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.insertBefore(t_elem,element); //like barline
			    j1++;
			}else{
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.insertBefore(n_elem,element); //like barline
			    k1--;
			    j1++;
			}
		    }
		}
	    }

	    int n_dir = 0;
	    for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		Node n_elem = tmp_elemets_list.item(k1);
		if(n_elem == null || n_elem.getNodeName() == null) continue;
		if(n_elem.getNodeName().equals("#text")) continue;
		if(n_elem.getNodeName().equals("direction")) n_dir++;
	    }
	    int nd = 0;
	    for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		Node n_elem = tmp_elemets_list.item(k1);
		if(n_elem == null || n_elem.getNodeName() == null) continue;
		if(n_elem.getNodeName().equals("#text")) continue;
		if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines")){
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    if(N_Dstart > max_Dstart){
			Node t_elem = n_elem.cloneNode(true); //like barline
			n_melody.appendChild(t_elem); //like barline
		    }
		}else if(n_elem.getNodeName().equals("direction")){
		    String nds = n_elem.getFirstChild().getNodeValue();
		    // The direction is detached before the branch. In the odd-count path it is appended
		    // only when it is the first "stop".
		    n_elem.getParentNode().removeChild(n_elem);
		    if(n_dir == 1 || parameter.rm_direction == 0){
			n_melody.appendChild(n_elem); //direction
			nd++;
			k1--;
		    }else{
			if(n_dir%2 == 1){
			    if(nds.equals("stop") && nd==0){
				n_melody.appendChild(n_elem); //direction
				nd++;
			    }else{
				if(parameter.rm_direction == 1){
				    if(nds.equals("stop") && nd==0){
					n_elem.getParentNode().removeChild(n_elem);
				    }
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

	// Same barline pruning and reordering as in alignToHand.
	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ /* barline remove */
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){ //remove forward but 0-th
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{ //remove backward but last
		    if(i1 != tmp_melody_list.getLength()-1){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	} /* barline remove */

	for(int i1=tmp_melody_list.getLength()-1;i1>=0;i1--){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline forward-before-last
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");
		    Node Pre_Node = bar.getPreviousSibling(); //need via (left)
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

	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline backward-after-top
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Node Next_Node = bar.getNextSibling(); //need via (right)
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
