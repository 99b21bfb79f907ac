package ElvaVo;
import JaldeLia.OctalNote;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class StructureChange {
    public Document xmldoc;
    private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc){
	Node node_Rmelody;
	Node nullnode = xmldoc.createElement("nullnode");
	//divide node_melody into right and left hand

	NodeList parts = xmldoc.getElementsByTagName("part");
	// Each note in a hand whose staff is not that hand's is replaced by a forward of equal
	// duration, so the hand keeps its timing; afterwards adjacent forwards are merged.
	for(int pp=0;pp<parts.getLength();pp++){
	    Element part = (Element) parts.item(pp);
	    NodeList list_measure = part.getElementsByTagName("measure");
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
		if (measure_right != null){
		    node_Rmelody = selectCNode(measure_right,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
			    Node staf = nullnode;
			    if (staf_l.getLength() != 0)
				staf = staf_l.item(0);
			    
			    // The staff text must parse as an integer.
			    if(staf != nullnode && 
			       (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 1)){
				//if the note is not on the first staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    // getChildNodes is live, so removing the note shifts the next child into index
				    // ww; stepping back keeps that child from being skipped.
				    ww--;
				} else {
				    // appendChild moves the note's own duration element into the forward, so the
				    // forward gets the same value without copying it.
				    forward.appendChild(dur);
				    // Inserting the forward and then removing the note leaves the child count
				    // unchanged, with the forward at index ww, so the loop goes on to the next
				    // child without an index change.
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_right != null)
	    }//kk(list_measure.getLength())
	    //left hand
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_right = selectCNode(list_measure.item(kk),"lefthand",nullnode);
		if (measure_right != null){
		    node_Rmelody = selectCNode(measure_right,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
			    Node staf = nullnode;
			    if (staf_l.getLength() != 0)
				staf = staf_l.item(0);
			    
			    if(staf != nullnode && 
			       (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 2)){
				//if the note is not on the second staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_right != null)
	    }//kk(list_measure.getLength())
	    
	    //<forward> followed with <forward>: merge them
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure = list_measure.item(kk);
		NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
		for(int kk2=0;kk2<list_melody.getLength();kk2++){
		    Element melody = (Element) list_melody.item(kk2);
		    NodeList list_forward = melody.getElementsByTagName("forward");
		    int duration;
		    for(int ww3=0;ww3<list_forward.getLength();ww3++){
			Node cur_forward = list_forward.item(ww3);
			duration = 0;
			Node next_element = cur_forward;
			
			NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
			Node dur_l = nullnode;
			if (dur_l_l.getLength() != 0)
			    dur_l = dur_l_l.item(0);
			
			if (dur_l == null){
			    
			} else {
			    duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
			    
			    int ww2;
			    // Strips up to 10 whitespace text nodes after the forward so a forward further on
			    // counts as adjacent; removing a node and stepping back to its previous sibling
			    // lets getNextSibling reach the node after it.
			    for(ww2 = 0; ww2<10; ww2++){//ww2<10
				next_element = next_element.getNextSibling();
				if(next_element==null || !next_element.getNodeName().equals("#text"))
				    break;
				Node ntmp = next_element.getPreviousSibling();
				next_element.getParentNode().removeChild(next_element);
				next_element = ntmp;
			    }
			    
			    // Only a forward directly after the whitespace is merged; any other element, the
			    // end of the melody, or more than 10 text nodes leaves this forward as it is.
			    if (ww2 == 10 || next_element == null ||!next_element.getNodeName().equals("forward")){

			    } else {
				Node dur_b = selectCNode(next_element,"duration",nullnode);
				if (dur_b == null)
				    continue;
				
				int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
				duration +=d2;
				//set duration
				Node dur_cur_f = dur_l;
				String dur_int = Integer.toString(duration);
				dur_cur_f.getFirstChild().setNodeValue(dur_int);
				//remove the next element
				next_element.getParentNode().removeChild(next_element);
				// The forward list is live and has just lost the merged sibling, so the same
				// forward is checked again; a run of three forwards with 2, 4 and 3 becomes one
				// forward of 9.
				ww3--;//again
			    }
			}
		    }
		}
	    }
	}
    }
    public void PreProcessingForRightLeftMeasureRevised(Document xmldoc){
	Node node_Rmelody;
	Node nullnode = xmldoc.createElement("nullnode");
	//divide node_melody into right and left hand

	NodeList parts = xmldoc.getElementsByTagName("part");
	for(int pp=0;pp<parts.getLength();pp++){
	    Element part = (Element) parts.item(pp);
	    NodeList list_measure = part.getElementsByTagName("measure");
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
		if (measure_right != null){
		    node_Rmelody = selectCNode(measure_right,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
                    
                    // The staff is remembered across notes and reset for each measure, so a chord
                    // note without its own staff takes the staff of the note before it.
                    Node staf = nullnode;
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
                            NodeList chords = ((Element)el2).getElementsByTagName("chord");
                            
                            //chord notes keep the staff of the preceding note
                            if (staf_l.getLength()!=0 && chords.getLength()==0)
                                staf = staf_l.item(0);
                            
			    // Notes that come before any staff in the measure are left in place; the right
			    // hand keeps staff 1 and replaces any other note with a forward of the same
			    // duration.
			    if((staf != nullnode || chords.getLength() !=0) && staf != nullnode
			       && (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 1)){
            //if the note is not on the first staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_right != null)
	    }//kk(list_measure.getLength())
	    //left hand
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_right = selectCNode(list_measure.item(kk),"lefthand",nullnode);
		if (measure_right != null){
		    node_Rmelody = selectCNode(measure_right,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
              
                    // Same carried staff as for the right hand, reset for each measure.
                    Node staf = nullnode;
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
                            NodeList chords = ((Element)el2).getElementsByTagName("chord");
                            
                            //chord notes keep the staff of the preceding note
                            if (staf_l.getLength()!=0 && chords.getLength()==0)
                                staf = staf_l.item(0);
                            
                            // The left hand keeps staff 2 and replaces notes of any other staff
                            // with a forward.
                            if((staf != nullnode || chords.getLength() !=0) && staf != nullnode
                               && (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 2)){
            //if the note is not on the second staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_right != null)
	    }//kk(list_measure.getLength())
	    
	    //<forward> followed with <forward>: merge them
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure = list_measure.item(kk);
		NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
		for(int kk2=0;kk2<list_melody.getLength();kk2++){
		    Element melody = (Element) list_melody.item(kk2);
		    NodeList list_forward = melody.getElementsByTagName("forward");
		    int duration;
		    for(int ww3=0;ww3<list_forward.getLength();ww3++){
			Node cur_forward = list_forward.item(ww3);
			duration = 0;
			Node next_element = cur_forward;
			
			NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
			Node dur_l = nullnode;
			if (dur_l_l.getLength() != 0)
			    dur_l = dur_l_l.item(0);
			
			if (dur_l == null){
			    
			} else {
			    duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
			    
			    int ww2;
			    // Strips up to 10 whitespace text nodes after the forward, so a forward further on
			    // counts as adjacent.
			    for(ww2 = 0; ww2<10; ww2++){//ww2<10
				next_element = next_element.getNextSibling();
				if(next_element==null || !next_element.getNodeName().equals("#text"))
				    break;
				Node ntmp = next_element.getPreviousSibling();
				next_element.getParentNode().removeChild(next_element);
				next_element = ntmp;
			    }
			    
			    if (ww2 == 10 || next_element == null ||!next_element.getNodeName().equals("forward")){

			    } else {
				Node dur_b = selectCNode(next_element,"duration",nullnode);
				if (dur_b == null)
				    continue;
				
				int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
				duration +=d2;
				//set duration
				Node dur_cur_f = dur_l;
				String dur_int = Integer.toString(duration);
				dur_cur_f.getFirstChild().setNodeValue(dur_int);
				//remove the next element
				next_element.getParentNode().removeChild(next_element);
				// The forward list is live and has just lost the merged sibling, so the same
				// forward is checked again; forwards of 2, 4 and 3 end as one of 9.
				ww3--;//again
			    }
			}
		    }
		}
	    }
	}
    }
    /**
     * Finds the first note with a direct chord child and compares it with the note before it;
     * returns true when the chord note is higher, meaning a higher octave, or the same octave and
     * a higher step rank. With no chord, or fewer than two notes, it returns false.
     */
    public boolean CheckNoteOrderInChord(Document xmldoc){
	int oct1 = 0;
	int oct2 = 0;
	String stephozon = new String();
	int step1 = 0;
	int step2 = 0;
	boolean flag = false, waon20080427=false;
	Element E1;
	NodeList list1 = xmldoc.getElementsByTagName("note");
	Node EL = (Element) list1.item(1);
	Node EL2 = (Element) list1.item(0);
	//Is there chord?
	for(int i = 1;i<list1.getLength() && !flag;i++){
	    EL = E1 = (Element) list1.item(i);
	    EL2 = list1.item(i-1);
	    NodeList list2 = E1.getChildNodes();
	    for(int j=0;j<list2.getLength();j++){
		if ((list2.item(j).getNodeName()).equals("chord")){
		    flag = true;
		    break;
		}
	    }
	}
	if (!flag){//no chord!!
	    return waon20080427;
	}
	NodeList hikaku = EL.getChildNodes();
	for(int e=0;e<hikaku.getLength();e++){
	    if((hikaku.item(e).getNodeName()).equals("octave")){
		oct1 = Integer.parseInt((hikaku.item(e)).getFirstChild().getNodeValue());
	    }
	    if((hikaku.item(e).getNodeName()).equals("step")){
		stephozon = (hikaku.item(e)).getFirstChild().getNodeValue();
		for (int j=0;j<7;j++)
		    if ((stephozon.equals(Character.toString(OctalNote.pitch[j][0])))){
			// The step rank is kept as a character code; this is enough for the greater-than test
			// on the ranks of two notes.
			step1=(OctalNote.pitch[j][3]);
		    }
	    }
	}
	
	NodeList hikaku2 = EL2.getChildNodes();
	for(int e=0;e<hikaku2.getLength();e++){
	    if((hikaku2.item(e).getNodeName()).equals("octave")){
		oct2 = Integer.parseInt((hikaku2.item(e)).getFirstChild().getNodeValue());
	    }
	    if((hikaku2.item(e).getNodeName()).equals("step")){
		stephozon = (hikaku2.item(e)).getFirstChild().getNodeValue();
		for (int j=0;j<7;j++)
		    if ((stephozon.equals(Character.toString(OctalNote.pitch[j][0])))){
			step2=(OctalNote.pitch[j][3]);
		    }
	    }
	}
	if((oct1 > oct2) ||
	   ((oct1==oct2)&&(step1>step2))){
	    waon20080427 = true;
	}
	return waon20080427;
    }

    /**
     * Average duration of the direct notes and of the first note in each direct chord; notes
     * without a duration are skipped. Integer division truncates: 4, 2 and 1 give 7/3 = 2, and no
     * notes give 0.
     */
    public int point(Node n){
	NodeList nl = n.getChildNodes();
	int nagasa = 0;
	Node dura;
	int kazu = 0;
	int point=0;
	for(int e=0;e<nl.getLength();e++){
	    if((nl.item(e).getNodeName()).equals("note")){
		dura = selectCNode(nl.item(e),"duration",null);
		if (dura != null){
		    nagasa += Integer.parseInt((dura.getFirstChild()).getNodeValue());
		    kazu++;
		}
	    }
	    if((nl.item(e).getNodeName()).equals("chord")){
		dura = selectCNode(selectCNode(nl.item(e),"note",null),"duration",null);
		if (dura != null){
		    nagasa += Integer.parseInt((dura.getFirstChild()).getNodeValue());
		    kazu++;
		}
	    }
	}
	if (kazu != 0)
	    point = nagasa/kazu;
	return point;
    }
    
    /**
     * Average pitch height as octave*7 + step rank; octave 4 rank 2 gives 30, octave 5 rank 0
     * gives 35, and their average truncates to 32. No notes give 0.
     */
    public int tpoint(Node n){
	NodeList nl = n.getChildNodes();
	int takasa = 0;
	Node st,oc;
	int stp =0;
	int kazu = 0;
	int tpoint=0;
	for(int e=0;e<nl.getLength();e++){
	    if((nl.item(e).getNodeName()).equals("note")){
		st= selectCNode(nl.item(e),"step",null);	
		oc= selectCNode(nl.item(e),"octave",null);
		if (st != null && oc != null){
		    for(int s=0;s<7;s++)
			if ((st.getFirstChild().getNodeValue()).equals(String.valueOf(OctalNote.pitch[s][0]))){
			    // Subtracting '0' turns the digit character of the rank into its number.
			    stp = (OctalNote.pitch[s][3])-'0';
			}
		    takasa += Integer.parseInt((oc.getFirstChild()).getNodeValue())*7+stp;
		    kazu++;
		}
	    }
	    if((nl.item(e).getNodeName()).equals("chord")){
		st = selectCNode(selectCNode(nl.item(e),"note",null),"step",null);
		oc = selectCNode(selectCNode(nl.item(e),"note",null),"octave",null);
		if (st != null && oc != null){
		    for(int s=0;s<7;s++)
			if ((st.getFirstChild().getNodeValue()).equals(String.valueOf(OctalNote.pitch[s][0]))){
			    stp = (OctalNote.pitch[s][3])-'0';
			}
		    takasa += Integer.parseInt((oc.getFirstChild()).getNodeValue())*7+stp;
		    kazu++;
		}
	    }
	}
	if (kazu != 0)
	    tpoint = takasa/kazu;
	return tpoint;
    }
    /**
     * The default transformer writes the document to the file as it is; a TransformerException is
     * only printed, so the caller is not told of a failed write.
     */
    public void OutputFile(String strFileName,Document doc)
    {
        try{
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            File outfile = new File(strFileName);
            transformer.transform(new DOMSource(doc),new StreamResult(outfile));
        }
        catch(TransformerException e){
            e.printStackTrace();
        }
    }

    public void debug_printNode(Node node){
	//debug
	String n_name = node.getNodeName();
	if (n_name.equals("note")) debug_printNote(node);
	// Prints every note nested anywhere under the forward or chord, between marker lines.
	if (n_name.equals("forward")){
	    NodeList list  = ((Element) node).getElementsByTagName("note");
	    System.out.println("$$$$$ FORWARD >>>>>");
	    for(int i=0;i<list.getLength();i++){
		debug_printNote(list.item(i));
	    }
	    System.out.println("<<<<< FORWARD $$$$$");
	}
	if (n_name.equals("chord")){
	    NodeList list  = ((Element) node).getElementsByTagName("note");
	    System.out.println("$$$$$ CHORD  >>>>>");
	    for(int i=0;i<list.getLength();i++){
		debug_printNote(list.item(i));
	    }
	    System.out.println("<<<<< CHORD  $$$$$");
	}
    }
    /**
     * Uses the xmldoc field, which must be set before this is called. Every note needs a type with
     * text, and a pitched note also needs an octave.
     */
    public void debug_printNote(Node note){
	//debug
	Node n_step;
	Node nullnode = xmldoc.createElement("nullnode");
	n_step = selectCNode(note,"step",nullnode);
	// Rests print nothing, but their type is still read.
	if(n_step == nullnode){
	    //rest: nothing is printed
	    
	    String type = (selectCNode(note,"type",nullnode)).getFirstChild().getNodeValue();
	    
	} else {//Not a rest
	    String type = (selectCNode(note,"type",nullnode)).getFirstChild().getNodeValue();
	    
	    String octave = (selectCNode(note,"octave",nullnode)).getFirstChild().getNodeValue();
	    String step = n_step.getFirstChild().getNodeValue();

	    System.out.println("$$ NOTE $$  "+step+"("+type+"),"+octave);
	}
    }
}
