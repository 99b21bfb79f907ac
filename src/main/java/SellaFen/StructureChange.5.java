package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange
{
    public Document xmldoc;
    /**
     * Returns the first pitched, non-rest note with a type in this measure that has the same step,
     * octave and d-start attribute as org_note, or null. org_note must hold step and octave; for a
     * note inside a chord the start time is taken from the chord.
     */
    private org.w3c.dom.Node SearchSameNoteInMeasure(org.w3c.dom.Node measure, org.w3c.dom.Node org_note)
    {
        
        String org_step =((Element)org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
        String org_octave =((Element)org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
        if(((Element)org_note).getElementsByTagName("unpitched").getLength()!=0)
            return null;
        
        int org_dstart=0;
        String org_DStart =((Element)org_note).getAttribute("d-start");
        if(!org_note.getParentNode().getNodeName().equals("chord"))
            org_dstart=Integer.parseInt(org_DStart);
        else
            org_dstart=Integer.parseInt(((Element)org_note.getParentNode()).getAttribute("d-start"));
        NodeList notes = ((Element)measure).getElementsByTagName("note");
        for(int i=0;i<notes.getLength();i++)
        {
            org.w3c.dom.Node note = notes.item(i);
            int dstart=0;
            String DS =((Element)note).getAttribute("d-start");
            if(!DS.equals(""))
                dstart=Integer.parseInt(DS);
            else
            {
                // A note with no d-start of its own takes it from its parent; if neither has one
                // the note is skipped.
                DS =((Element)note.getParentNode()).getAttribute("d-start");
                if(DS.equals(""))
                    continue;
                else
                    dstart=Integer.parseInt(DS);
            }
                
            // The scan stops at the first note starting later than org_note, so notes in the
            // measure must appear in d-start order.
            if (dstart>org_dstart) 
                return null;
            
            NodeList rests =((Element)note).getElementsByTagName("rest");
            if(rests.getLength()==0)
            {
                NodeList types =((Element)note).getElementsByTagName("type");
                if(types.getLength()==0)
                    continue;
                NodeList N_steps = ((Element)note).getElementsByTagName("step");
                NodeList N_octave =((Element)note).getElementsByTagName("octave");
                if( N_steps.item(0).getFirstChild().getNodeValue().equals(org_step) &&
                    N_octave.item(0).getFirstChild().getNodeValue().equals(org_octave) &&
                    ((Element)note).getAttribute("d-start").equals(org_DStart) &&
                    ((Element)note).getElementsByTagName("unpitched").getLength()==0)
                {
                    measure.getParentNode().getParentNode();
                    measure.getParentNode().getParentNode().getParentNode();
                    return note;
                }
            }
        }
        
        return null;
    }
    
    /**
     * True when note2, or any note of chord note2, has note1's step and octave and starts exactly
     * where note1 ends (its d-start equals note1's d-end).
     */
    private boolean CompareNotesOfPitch(org.w3c.dom.Node note1,org.w3c.dom.Node note2)
    {
        String step1 =((Element)note1).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
        String octave1 =((Element)note1).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
        String Dend = ((Element)note1).getAttribute("d-end");
        
        if(note2.getNodeName().equals("note"))
        {
        
            NodeList step2_list = ((Element)note2).getElementsByTagName("step");
            // A note2 without a step never matches.
            if(step2_list.getLength()==0)
                return false;
            String step2 =step2_list.item(0).getFirstChild().getNodeValue();
            String octave2 =((Element)note2).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
            String Dstart = ((Element)note2).getAttribute("d-start");

            if(!step1.equals(step2))
                return false;
            else if(!octave1.equals(octave2))
                return false;
            else if(!Dend.equals(Dstart))
                return false;
            else
                return true;
        }
        else if (note2.getNodeName().equals("chord"))
        {
            NodeList notes_in_chord = ((Element)note2).getElementsByTagName("note");
            for(int i=0;i<notes_in_chord.getLength();i++)
            {
                org.w3c.dom.Node note = notes_in_chord.item(i);
                if(CompareNotesOfPitch(note1,note))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Looks at most 10 siblings ahead and compares only against the first note or chord found. A
     * beam-group is entered and its first note or chord, within 10 children, decides the result.
     */
    private boolean CompareNextNoteOfPitch(org.w3c.dom.Node note)
    {
        org.w3c.dom.Node cur_element=note;
        for(int i=0;i<10;i++)
        {
            cur_element=cur_element.getNextSibling();
            if(cur_element==null)
                return false;
            if(cur_element.getNodeName().equals("note"))
                return CompareNotesOfPitch(note,cur_element);
            else if(cur_element.getNodeName().equals("chord"))
                return CompareNotesOfPitch(note,cur_element);
            else if(cur_element.getNodeName().equals("beam-group"))
            {
                cur_element=cur_element.getFirstChild();
                for(int j=0;j<10;j++)
                {
                    if(cur_element==null)
                        return false;
                    if(cur_element.getNodeName().equals("note"))
                        return CompareNotesOfPitch(note,cur_element);
                    else if (cur_element.getNodeName().equals("chord"))
                        return CompareNotesOfPitch(note,cur_element);
                    cur_element=cur_element.getNextSibling();
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Numbers every element of each measure's melodies 5, 10, 15... in document order. The count
     * restarts in each measure and continues across its melodies.
     */
    public void AssingNumberForElementsInMelody( Document xmldoc)
    {
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++)
        {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            for(int h=0;h<measure_list.getLength();h++)
            {
                int num=5;
                Element measure = (Element)measure_list.item(h);
                NodeList melody_list=measure.getElementsByTagName("melody");
                // tmp-melody is used only when the measure has no melody at all.
                if(melody_list.getLength() == 0)
                    melody_list=measure.getElementsByTagName("tmp-melody");
                for(int i=0;i<melody_list.getLength();i++)
                {
                    Node melody = melody_list.item(i);
                    NodeList element_list = melody.getChildNodes();
                    for(int j=0;j<element_list.getLength();j++)
                    {
                        Node element = element_list.item(j);
                        if(element.getNodeName().equals("#text"))
                            continue;
                       ((Element)element).setAttribute("sequence", Integer.toString(num));
                       num +=5;
                        
                    }
                }
            }
        }
    }
    
    /**
     * Moves each sfz into the first note or chord among its next 20 siblings, as that element's
     * first child. An sfz with none within 20 stays where it is.
     */
    public void PreProcessingOfExceptionElements(Document xmldoc)
    {
        xmldoc.createElement("nullnode");
        NodeList sfz_list = xmldoc.getElementsByTagName("sfz");
        for(int i=0;i<sfz_list.getLength();i++)
        {
            Node sfz = sfz_list.item(i);
            Node search_note=sfz;
            for(int j=0;j<20;j++)
            {
                search_note = search_note.getNextSibling();
                if(search_note==null)
                    break;
                if(search_note.getNodeName().equals("note") || search_note.getNodeName().equals("chord"))
                {
                    Node rmed_sfz = sfz.getParentNode().removeChild(sfz);
                    search_note.insertBefore(rmed_sfz, search_note.getFirstChild());
                    break;
                }
            }
        }
    }
    
    /**
     * directype remembers the last wedge type within one part and is reset for each part. A later
     * stop is rewritten as crescendo-stop or diminuendo-stop from it.
     */
    private void PostProcessingForDrection(Document xmldoc)
    {
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++)
        {
            NodeList direct_list = ((Element)parts.item(pp)).getElementsByTagName("direction");
            String directype = new String();
            int directnum = 0;
            for(int kk=0;kk<direct_list.getLength();kk++)
            {
                Node direct = direct_list.item(kk);
                if(direct.getFirstChild()==null)
                    continue;
                if(direct.getFirstChild().getNodeValue().equals("crescendo"))
                    directype = direct.getFirstChild().getNodeValue();
                else if(direct.getFirstChild().getNodeValue().equals("diminuendo"))
                    directype = direct.getFirstChild().getNodeValue();
                if(direct.getFirstChild().getNodeValue().equals("stop"))
                {
                    if(directype.equals("crescendo")){
                        ((Element)direct).setAttribute("type", "stop");
                        Node crestop = xmldoc.createElement("crescendo-stop");
                        direct.replaceChild(crestop,direct.getFirstChild());
                    }
                    else if(directype.equals("diminuendo")){
                        ((Element)direct).setAttribute("type", "stop");
                        Node dimstop = xmldoc.createElement("diminuendo-stop");
                        direct.replaceChild(dimstop,direct.getFirstChild());
                    }
                }
                if(!direct.getNodeName().equals("direction"))
                    continue;
                NodeList wedges = ((Element)direct).getElementsByTagName("wedge");
                if(wedges.getLength()==0)
                    continue;
                Node wedge = wedges.item(0);
                String type = ((Element)wedge).getAttribute("type");
                Node node;
                // A start wedge is replaced by an element named after its type, a stop wedge by
                // that last type plus "-stop", or unknown-stop when no type was seen earlier in
                // the part.
                if(!type.equals("stop")){
                    directype = type;
                    node = xmldoc.createElement(directype);
                }
                else{
                    if(directype.equals(""))
                        directype = "unknown";
                    node = xmldoc.createElement(directype+"-stop");
                    ((Element)direct).setAttribute("type", "stop");
                }
                // The new node goes in before the wedge is removed, so it takes the wedge's place.
                wedge.getParentNode().insertBefore(node, wedge);
                wedge.getParentNode().removeChild(wedge);

            }
        }
    }
    
    /**
     * For each measure, gathers elements from both hands into tmp_elements, orders them by the key
     * below, then gives them to every hand that is not a dummy, together with the endings.
     */
    private void alignDirectionAndEtc(Document xmldoc1)
    {
        
        Node nullnode = xmldoc1.createElement("nullnode");
        NodeList measure_list = xmldoc1.getElementsByTagName("measure");
        for(int i=0;i<measure_list.getLength();i++)
        {
            Node measure = measure_list.item(i);
            Node tmp_elements = xmldoc1.createElement("tmp-elements");
            Node right = selectCNode(measure,"righthand",nullnode);
            if(right!=nullnode)
                getDirEtcFromHand(tmp_elements,right);
            Node left = selectCNode(measure,"lefthand",nullnode);
            if(left!=nullnode)
                getDirEtcFromHand(tmp_elements,left);
  
            NodeList endings = ((Element)tmp_elements).getElementsByTagName("ending");
            // a copy for the right hand, the original for the left hand
            Node r_endings ,l_endings ;
            r_endings = null;
            l_endings = null;
            if(endings.getLength()!=0)
            {
                r_endings = xmldoc1.createElement("r-endings");
                l_endings = xmldoc1.createElement("l-endings");
                // j never advances: appending each ending to l_endings takes it out of
                // tmp_elements, so the live list shrinks and item 0 is always the next ending
                // until the list is empty.
                for(int j=0;j<endings.getLength();j--,j++)
                {
                    Node ending = (Node)endings.item(j);
                    r_endings.appendChild(ending.cloneNode(true));
                    l_endings.appendChild(ending);
                }
            }
            
            
            NodeList element_list1 = tmp_elements.getChildNodes();
            for(int i1=0;i1 <element_list1.getLength()-1;i1++)
            {
                Node min_n = element_list1.item(i1);
                
                // Sort key of ten per d-start unit: a barline with d-end "0" gets -2, another
                // barline +2, and an element whose first child's value is "stop" gets -1. With
                // d-start 3, a barline with d-end "0" keys 28, a stop keys 29, a plain element 30
                // and a closing barline 32.
                int min = Integer.parseInt(((Element)min_n).getAttribute("d-start"))*10;
                if(min_n.getNodeName().equals("barline")){
                    if(((Element)min_n).getAttribute("d-end").equals("0"))
                            min-=2;
                    else
                            min+=2;
                }
                Node min_stop = min_n.getFirstChild();
                if(min_stop!=null)
                {
                    String min_st=min_stop.getNodeValue();
                    if(min_st!=null && min_st.length()!=0)
                           if(min_st.equals("stop"))
                           min--;
                }
                int k=i1;
                
                for(int j=i1+1;j<(element_list1.getLength());j++)
                {
                    
                    Node aj_n = element_list1.item(j);
                    int aj = Integer.parseInt(((Element)aj_n).getAttribute("d-start"))*10;
                    if(aj_n.getNodeName().equals("barline")){
                        if(((Element)aj_n).getAttribute("d-end").equals("0"))
                                aj-=2;
                        else
                                aj+=2;
                    }
                    Node aj_stop = aj_n.getFirstChild();
                    if(aj_stop!=null)
                    {
                        String aj_st= aj_stop.getNodeValue();
                        if(aj_st!=null && aj_st.length()!=0)
                               if(aj_st.equals("stop"))
                                aj--;
                    }
                    if(aj<min)
                    {
                        min=aj;
                        k=j;
                    } 
                    
                }
                if(i1!=k)
                {
                    // The replace and insert together swap positions i1 and k. With children
                    // A,B,C,D, i1=0 and k=2, replaceChild gives B,A,D and returns C; inserting C
                    // before item 0 gives C,B,A,D.
                    Node old = tmp_elements.replaceChild(element_list1.item(i1), element_list1.item(k));
                    tmp_elements.insertBefore(old, element_list1.item(i1));
                }
            }
            // add into the right hand and left hand
            if( right != null && !((Element)right).getAttribute("type").equals("dummy"))
            {
                alignToHand(right,tmp_elements);
                if(r_endings != null)
                    alignToHand(right,r_endings);
            }
            if( left != null && !((Element)left).getAttribute("type").equals("dummy"))
            {
                alignToHand(left,tmp_elements);
                if(r_endings != null)
                    alignToHand(left,l_endings);
            }
        }
    }
    
    /**
     * For each measure, right-hand (staff "1") and left-hand (staff "2") zero-length elements are
     * sorted by d-start and sequence. Barlines and endings are kept apart in barlines and later
     * passed to every hand that is not a dummy.
     */
    private void alignDirectionAndEtc_SeparateRevised(Document xmldoc1,exec_paramter pa)
    {
        Node nullnode = xmldoc1.createElement("nullnode");
        NodeList parts = xmldoc1.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++)
        {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            for(int i=0;i<measure_list.getLength();i++)
            {
                Node measure = measure_list.item(i);
                Node barlines = xmldoc1.createElement("tmp-barlines");
                Node tmp_elements = xmldoc1.createElement("tmp-elements");
                Node right = selectCNode(measure,"righthand",nullnode);
                if(right!=nullnode)
                {
                    getDirEtcFromHandWithStaff(tmp_elements,right,"1");

                    
                    int num =0;
                    tmp_elements.getChildNodes();
                    
                    NodeList bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
                    if(bar_list.getLength()!=0)
                    {
                        for(int jj=0;jj<bar_list.getLength();jj++)
                        {
                            Node bar = bar_list.item(jj);
                            bar.getParentNode().removeChild(bar);
                            // Removing bar from tmp_elements shrinks the live list, so jj is
                            // stepped back to read the same slot again.
                            jj--;
                            barlines.appendChild(bar);
                        }
                    }
                    NodeList ending_list = ((Element) tmp_elements).getElementsByTagName("ending");
                    if(ending_list.getLength()!=0)
                    {
                        for(int jj=0;jj<ending_list.getLength();jj++)
                        {
                            Node ending = ending_list.item(jj);
                            ending.getParentNode().removeChild(ending);
                            jj--;
                            barlines.appendChild(ending);
                        }
                    }

                }

                NodeList element_list1 = tmp_elements.getChildNodes();
                for(int i1=0;i1 <element_list1.getLength()-1;i1++)
                {
                    Node min_n = element_list1.item(i1);

                    // Sort key: d-start steps are 500 apart and sequence+1 breaks ties inside one
                    // d-start, e.g. d-start 2 with sequence 15 gives 1000+500+16 = 1516. Ordering
                    // by d-start holds only while sequence stays under 499.
                    int min = Integer.parseInt(((Element)min_n).getAttribute("d-start"))*500+500;
                    String Snum_min = ((Element)min_n).getAttribute("sequence");
                    if(!Snum_min.equals(""))
                    {
                        min+=Integer.parseInt(Snum_min)+1;
                    }
                    // Barlines are shifted by 200: those with d-end "0" sort ahead of other
                    // elements at their d-start, the rest after them.
                    if(min_n.getNodeName().equals("barline")){
                        if(((Element)min_n).getAttribute("d-end").equals("0"))
                                min-=200;
                        else
                                min+=200;
                    }
                    int k=i1;

                    for(int j=i1+1;j<(element_list1.getLength());j++)
                    {

                        Node aj_n = element_list1.item(j);
                        int aj = Integer.parseInt(((Element)aj_n).getAttribute("d-start"))*500+500;
                        String Snum_aj1 = ((Element)aj_n).getAttribute("sequence");
                        if(!Snum_aj1.equals(""))
                        {
                            aj+=Integer.parseInt(Snum_aj1)+1;
                        }
                        if(aj_n.getNodeName().equals("barline")){
                            if(((Element)aj_n).getAttribute("d-end").equals("0"))
                                    aj-=200;
                            else
                                    aj+=200;
                        }
                        if(aj<min)
                        {
                            min=aj;
                            k=j;
                        } 

                    }
                    if(i1!=k)
                    {
                        Node old = tmp_elements.replaceChild(element_list1.item(i1), element_list1.item(k));
                        tmp_elements.insertBefore(old, element_list1.item(i1));
                    }
                }
                
                CleanRestMelody(right,pa);
                if( right != null && !((Element)right).getAttribute("type").equals("dummy"))
                {
                    alignToHand(right,tmp_elements);
                }
                Node left = selectCNode(measure,"lefthand",nullnode);
                if(left!=nullnode)
                {
                    getDirEtcFromHandWithStaff(tmp_elements,left,"2");
                    NodeList bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
                    if(bar_list.getLength()!=0)
                    {
                        for(int jj=0;jj<bar_list.getLength();jj++)
                        {
                            Node bar = bar_list.item(jj);
                            bar.getParentNode().removeChild(bar);
                            jj--;
                            barlines.appendChild(bar);
                        }
                    }
                    NodeList ending_list = ((Element) tmp_elements).getElementsByTagName("ending");
                    if(ending_list.getLength()!=0)
                    {
                        for(int jj=0;jj<ending_list.getLength();jj++)
                        {
                            Node ending = ending_list.item(jj);
                            ending.getParentNode().removeChild(ending);
                            jj--;
                            barlines.appendChild(ending);
                        }
                    }
                }
                // element_list1 is the live child list of tmp_elements, so this second pass sorts
                // the left-hand elements together with whatever is still there from the right
                // hand.
                for(int i1=0;i1 <element_list1.getLength()-1;i1++)
                {
                    Node min_n = element_list1.item(i1);

                    int min = Integer.parseInt(((Element)min_n).getAttribute("d-start"))*500+500;
                    String Snum_min = ((Element)min_n).getAttribute("sequence");
                    if(!Snum_min.equals(""))
                    {
                        min+=Integer.parseInt(Snum_min)+1;
                    }
                    
                    if(min_n.getNodeName().equals("barline")){
                        if(((Element)min_n).getAttribute("d-end").equals("0"))
                                min-=200;
                        else
                                min+=200;
                    }
                    int k=i1;

                    for(int j=i1+1;j<(element_list1.getLength());j++)
                    {

                        Node aj_n = element_list1.item(j);
                        int aj = Integer.parseInt(((Element)aj_n).getAttribute("d-start"))*500+500;
                        String Snum_aj1 = ((Element)aj_n).getAttribute("sequence");
                        if(!Snum_aj1.equals(""))
                        {
                            aj+=Integer.parseInt(Snum_aj1)+1;
                        }
                        if(aj_n.getNodeName().equals("barline")){
                            if(((Element)aj_n).getAttribute("d-end").equals("0"))
                                    aj-=200;
                            else
                                    aj+=200;
                        }
                        if(aj<min)
                        {
                            min=aj;
                            k=j;
                        } 

                    }
                    if(i1!=k)
                    {
                        Node old = tmp_elements.replaceChild(element_list1.item(i1), element_list1.item(k));
                        tmp_elements.insertBefore(old, element_list1.item(i1));
                    }
                }
                // add into the right hand and left hand
                CleanRestMelody(left,pa);
                if( left != null && !((Element)left).getAttribute("type").equals("dummy") && ((Element)right).getAttribute("type").equals("dummy"))
                {
                    alignToHand(left,tmp_elements);
                }
                else 
                {
                    // When the checks above fail, the right hand takes the elements if TypeMelody
                    // is below 4, otherwise the left hand.
                    if(pa.TypeMelody<4)
                        alignToHand(right,tmp_elements);
                    else
                        alignToHand(left,tmp_elements);
                }
                if( right != null && !((Element)right).getAttribute("type").equals("dummy"))
                {
                    alignToHand(right,barlines);
                }
                if( left != null && !((Element)left).getAttribute("type").equals("dummy"))
                    alignToHand(left,barlines);
                
            }
        }
    }
    
    public void CleanRestMelody(Node hand , exec_paramter p)
    {
        // Rest-only melodies are kept when TypeMelody is above 4.
        if(p.TypeMelody>4)
            return;
        CleanRestMelody(hand);
    }
    public void CleanRestMelody(Node hand)
    {
        // remove melodies holding only rests, keeping at least one melody
        NodeList melodies =((Element)hand).getElementsByTagName("melody");
        // With zero or one melody nothing is removed.
        if(melodies.getLength()<=1)
            return;
        int rm_num =0;
        for(int i=0;i<melodies.getLength();i++)
        {
            Node melody = melodies.item(i);
            if(RestOnlyInHand(melody))
            {

                melody.getParentNode().removeChild(melody);
                // Removal shrinks the live melodies list, so i is stepped back to reread the same
                // slot.
                i--;
                rm_num++;
                

            }
            // Stops once one melody is left, so a hand never loses its last melody even if that
            // one is rest-only.
            if(melodies.getLength()==1)
                break;
        }
                
    }
    
    private boolean RestOnlyInHand(Node hand)
    {
        
        NodeList note_list = ((Element)hand).getElementsByTagName("note");
        NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
        // A melody counts as rest-only when it has as many rest elements as note elements and no
        // forward.
        if(note_list.getLength() == rest_list.getLength())
        {
            NodeList for_list = ((Element)hand).getElementsByTagName("forward");
            if(for_list.getLength() ==0)
                return true;
        }
        return false;
        
    }
    
    private boolean RestForwardOnlyInHand(Node hand)
    {
        
        NodeList note_list = ((Element)hand).getElementsByTagName("note");
        NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
        NodeList forw_list = ((Element)hand).getElementsByTagName("forward");
        if(note_list.getLength() == rest_list.getLength()+forw_list.getLength())
        {
            return true;
        }
        return false;
        
    }
    
    private void getDirEtcFromHandWithStaff(Node tmp_elements,Node hand,String staff)
    {
        boolean only_braline_ending=false;
        xmldoc.createElement("nullnode");
        
        NodeList src_melody_list = hand.getChildNodes();
        for(int j=0;j<src_melody_list.getLength();j++)
        {
            Node melody = src_melody_list.item(j);
            if(!melody.getNodeName().equals("melody"))
                continue;
            NodeList src_elemets_list = melody.getChildNodes();
            for(int i=0;i<src_elemets_list.getLength();i++)
            {
                Node src_element = src_elemets_list.item(i);
                if(src_element.getNodeName().equals("#text"))
                    continue;
                if(src_element.getNodeName().equals("backup"))
                    continue;

                if(only_braline_ending)
                {
                    String src_name = src_element.getNodeName();
                    if(!src_name.equals("barline") && !src_name.equals("ending"))
                        continue;
                }
                
                NodeList stfs = ((Element)src_element).getElementsByTagName("staff");
                // Elements carrying a staff child are taken only for the given staff; elements
                // without one are taken for every staff.
                if(stfs.getLength()!=0 && !staff.equals(stfs.item(0).getFirstChild().getNodeValue()))
                        continue;
                
                // Elements with no d-start are left in place.
                String ds = ((Element)src_element).getAttribute("d-start");
                if(ds == null || ds.length()==0)
                    continue;
                int Dstart=Integer.parseInt(ds);
                int Dend=Integer.parseInt(((Element)src_element).getAttribute("d-end"));
                // Only zero-length elements (d-start equal to d-end) are moved; d-end must parse
                // whenever d-start is present.
                if(Dstart != Dend)
                    continue;

                // Elements holding an sfz stay in the melody.
                Node sfz = selectCNode(src_element,"sfz",null);
                if(sfz==null)
                {
                    src_element.getParentNode().removeChild(src_element);
                    tmp_elements.appendChild(src_element);
                    // Moving src_element out of the melody shrinks the live child list, so i is
                    // stepped back.
                    i--;
                }
            }
        }


    }
    
    
}
