package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Restructures the score DOM in place. Most loops walk NodeLists from getElementsByTagName or
 * getChildNodes, which are live, so every removal or move shifts the indices of the list being
 * walked. The index adjustments below depend on that.
 */
class StructureChange {
    /**
     * Only SetInAcordSign(NodeList) reads this field, so it must be set before that overload runs.
     * The other methods use their Document parameter.
     */
    public Document xmldoc;

    /**
     * Looks at no more than 10 following siblings, skipping whitespace text and any other element,
     * and returns the first note or chord. Returns null when the siblings run out or nothing is
     * found within 10.
     */
    private Node SearchNextNode(Node node){
        Node prev=node;
        for(int k=0;k<10;k++){
            prev=prev.getNextSibling();
            if(prev==null) return null;
            if(prev.getNodeName().equals("#text")) continue;
            if(prev.getNodeName().equals("note")) return prev;
            if(prev.getNodeName().equals("chord")) return prev;
            continue;
        }
        return null;
    }

    /**
     * Backward scan with the same 10-sibling limit, but it gives up at a backup or forward, so a
     * mark is never attached across one.
     */
    private Node SearchPrevNodeWithoutForwardOrBackup(Node node){
        Node prev=node;
        for(int k=0;k<10;k++){
            prev=prev.getPreviousSibling();
            if(prev==null) return null;
            if(prev.getNodeName().equals("#text")) continue;
            if(prev.getNodeName().equals("note")) return prev;
            if(prev.getNodeName().equals("chord")) return prev;
            if(prev.getNodeName().equals("backup")) return null;
            if(prev.getNodeName().equals("forward")) return null;
            continue;
        }
        return null;
    }

    /**
     * Forward counterpart of the previous scan, with the same limit and the same stop at backup or
     * forward.
     */
    private Node SearchNextNodeWithoutForwardOrBackup(Node node){
        Node prev=node;
        for(int k=0;k<10;k++){
            prev=prev.getNextSibling();
            if(prev==null) return null;
            if(prev.getNodeName().equals("#text")) continue;
            if(prev.getNodeName().equals("note")) return prev;
            if(prev.getNodeName().equals("chord")) return prev;
            if(prev.getNodeName().equals("backup")) return null;
            if(prev.getNodeName().equals("forward")) return null;
            continue;
        }
        return null;
    }

    /**
     * Marks are moved only when they are kept; RmPedalAndWord deletes them under the opposite flag
     * values.
     */
    private void MoveDynamicAndPedalToNote(Document xmldoc, exec_paramter par){
        NodeList measureL= xmldoc.getElementsByTagName("measure");
        for(int i=0;i<measureL.getLength();i++){
            Node measure=measureL.item(i);
            if(par.rm_pedal!=0){
                MoveDynamicAndPedalToNoteNext(measure,"pedal-start");
                MoveDynamicAndPedalToNoteNext(measure,"pedal-stop");
            }
            if(par.expression_word!=0){
                MoveDynamicAndPedalToNoteNext(measure,"word-abbr");
                MoveDynamicAndPedalToNoteNext(measure,"word-full");
            }
        }
    }

    /**
     * Prefers the next note: the mark becomes its first child with move="prev". Only marks still
     * outside a note then fall back to the previous note, where they are appended with
     * move="next". A chord found by the search counts as no match, so the mark stays where it is.
     */
    private void MoveDynamicAndPedalToNoteNext(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        // Walking backwards means moving a mark into a later note never shifts the indices still
        // to be visited.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchNextNodeWithoutForwardOrBackup(dynamic);
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.insertBefore(dynamic,prev.getFirstChild());
                ((Element)dynamic).setAttribute("move","prev");
            }
        }
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            if(!dynamic.getParentNode().getNodeName().equals("note")){
                Node prev=SearchPrevNodeWithoutForwardOrBackup(dynamic);
                if(prev!=null&&prev.getNodeName().equals("note")){
                    dynamic.getParentNode().removeChild(dynamic);
                    prev.appendChild(dynamic);
                    ((Element)dynamic).setAttribute("move","next");
                }
            }
        }
    }

    /**
     * Reverse priority: the previous note is tried first, and the next note only for marks left
     * outside a note.
     */
    private void MoveDynamicAndPedalToNoteNext20091104org(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchPrevNodeWithoutForwardOrBackup(dynamic);
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                ((Element)dynamic).setAttribute("move","next");
            }
        }
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            if(!dynamic.getParentNode().getNodeName().equals("note")){
                Node prev=SearchNextNodeWithoutForwardOrBackup(dynamic);
                if(prev!=null&&prev.getNodeName().equals("note")){
                    dynamic.getParentNode().removeChild(dynamic);
                    prev.insertBefore(dynamic,prev.getFirstChild());
                    ((Element)dynamic).setAttribute("move","prev");
                }
            }
        }
    }

    private void MoveDynamicAndPedalToNoteNext_Org(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchNextNode(dynamic);
            boolean next=true;
            if(prev==null){prev=SearchPrevNode(dynamic);next=false;}
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                if(!next) j--;
            }
        }
    }

    /**
     * Tries the previous note first and the next note otherwise; no move attribute is set.
     */
    private void MoveDynamicAndPedalToNote(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchPrevNode(dynamic);
            if(prev==null) prev=SearchNextNode(dynamic);
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
            }
        }
    }

    //pedal or word
    private void RmPedalAndWord(Document xmldoc, exec_paramter par){
        NodeList measureL= xmldoc.getElementsByTagName("measure");
        for(int i=0;i<measureL.getLength();i++){
            Node measure=measureL.item(i);
            if(par.rm_pedal==0){
                NodeList pedalL=((Element)measure).getElementsByTagName("pedal-start");
                // j--,j++ keeps j at 0. Each pass removes item 0 from the live list, so the loop
                // ends when the list is empty.
                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal=pedalL.item(j);
                    pedal.getParentNode().removeChild(pedal);
                }
                pedalL=((Element)measure).getElementsByTagName("pedal-stop");
                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal=pedalL.item(j);
                    pedal.getParentNode().removeChild(pedal);
                }
            }
            if(par.expression_word==0){
                NodeList wordL=((Element)measure).getElementsByTagName("word-full");
                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word=wordL.item(j);
                    word.getParentNode().removeChild(word);
                }
                wordL=((Element)measure).getElementsByTagName("word-abbr");
                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word=wordL.item(j);
                    word.getParentNode().removeChild(word);
                }
            }
        }
    }

    //pedal or words
    private void MoveOutPedalAndWordFromDirection(Document xmldoc){
        // Only directions carrying ThirdPoint="false" are unpacked; getAttribute returns "" when
        // the attribute is missing, so other directions are skipped.
        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int p=0;p<parts.getLength();p++){
            Element part=(Element)parts.item(p);
            NodeList measures=part.getElementsByTagName("measure");
            for(int i=0;i<measures.getLength();i++){
                Node measure=measures.item(i);
                NodeList directs=((Element)measure).getElementsByTagName("direction");
                for(int d=0;d<directs.getLength();d++){
                    Node direct=directs.item(d);
                    if(!((Element)direct).getAttribute("ThirdPoint").equals("false")) continue;
                    NodeList words=((Element)direct).getElementsByTagName("word-full");
                    // Tags the first and last word-full of this direction. With a single
                    // word-full, both attributes go on the same element.
                    if(words.getLength()!=0){
                        ((Element)words.item(0)).setAttribute("s66","first");
                        ((Element)words.item(words.getLength()-1)).setAttribute("e66","last");
                    }
                    NodeList nodes=direct.getChildNodes();
                    // n stays 0 because each child leaves the live child list. Inserting each one
                    // before direct keeps the children in their original order.
                    for(int n=0;n<nodes.getLength();n--,n++){
                        Node node=nodes.item(n);
                        direct.removeChild(node);
                        direct.getParentNode().insertBefore(node,direct);
                    }
                    direct.getParentNode().removeChild(direct);
                    // Removing direct shrinks the live directs list, so the same index is visited
                    // again.
                    d--;
                }
            }
        }
    }

    //pedal or words
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par){
        // Pedal marks are always processed here, words only when expression_word is nonzero, and
        // pedal-stop has its own placement rule.
        NodeList measureL= xmldoc.getElementsByTagName("measure");
        for(int i=0;i<measureL.getLength();i++){
            Node measure=measureL.item(i);
            if(par.expression_word!=0) MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-full");
            MoveOutDynamicAndPedalFromNote(xmldoc,measure,"pedal-start");
            if(par.expression_word!=0) MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-abbr");
            MoveOutPedalStopFromNoteToNextNote(xmldoc,measure,"pedal-stop");
        }
    }

    //pedal stop
    private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc,Node measure, String nodename) {
        // For move="prev" marks, both d-start and d-end take the note's d-start; for move="next"
        // marks, both take its d-end. Consecutive marks on notes with the same sequence value
        // share one direction.
        NodeList dynamicL=((Element)measure).getElementsByTagName(nodename);
        int num=dynamicL.getLength();
        if(num<1) return;
        String sequence="";
        Node direct=null;
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("prev")) continue;
            Node note=dynamic.getParentNode();
            // A note inside a chord is replaced by the chord, which supplies the timing and
            // sequence values and serves as the anchor for placement.
            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-start"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                ((Element)direct).setAttribute("ThirdPoint","false");
                // The direction goes right after the note, or before it when the note is its
                // parent's last child.
                Node next=note.getNextSibling();
                if(next!=null){
                    next.getParentNode().insertBefore(direct,next);
                }else{
                    note.getParentNode().insertBefore(direct,note);
                }
            }
            // appendChild moves the mark out of the note.
            direct.appendChild(dynamic);
        }
        sequence="";
        // Walked backwards and inserted at the front, so each direction lists its marks in
        // document order.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("next")) continue;
            Node note=dynamic.getParentNode();
            // Only marks still inside a note are handled.
            if(!note.getNodeName().equals("note")) continue;

            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-end"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                ((Element)direct).setAttribute("ThirdPoint","false");
                // insertBefore on an attached node relocates it, so the placement below decides
                // the final position: before the next note or chord after the note's immediate
                // sibling, otherwise at the end of the parent.
                note.getParentNode().insertBefore(direct,note);//pedal direction must appear before note
                Node Pre_note=note.getNextSibling();
                if(Pre_note!=null){
                    // The search starts after Pre_note, so Pre_note itself is never chosen as the
                    // anchor.
                    Node Pre_note2=SearchNextNodeWithoutForwardOrBackup(Pre_note);//pedal direction must appear before note
                    if(Pre_note2!=null){
                        note.getParentNode().insertBefore(direct,Pre_note2);//pedal direction must appear before note
                    }else{
                        note.getParentNode().appendChild(direct);
                    }
                }else{
                    note.getParentNode().appendChild(direct);
                }
            }
            direct.insertBefore(dynamic,direct.getFirstChild());
        }
    }

    //pedal or words
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, Node measure, String nodename) {
        // Same timing and grouping rules as the pedal-stop version. Here move="prev" directions go
        // immediately before the note and move="next" directions immediately after it.
        NodeList dynamicL=((Element)measure).getElementsByTagName(nodename);
        int num=dynamicL.getLength();
        if(num<1) return;
        String sequence="";
        Node direct=null;

        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("prev")) continue;

            Node note=dynamic.getParentNode();
            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-start"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("ThirdPoint","false");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                note.getParentNode().insertBefore(direct,note);
            }
            direct.appendChild(dynamic);
        }
        sequence="";
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("next")) continue;
            Node note=dynamic.getParentNode();
            if(!note.getNodeName().equals("note")) continue;

            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-end"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("ThirdPoint","false");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                note.getParentNode().insertBefore(direct,note);//pedal direction must appear before note
                Node Pre_note=note.getNextSibling();
                if(Pre_note!=null){
                    note.getParentNode().insertBefore(direct,Pre_note);//pedal direction must appear before note
                }else{
                    note.getParentNode().appendChild(direct);
                }
            }
            direct.insertBefore(dynamic,direct.getFirstChild());
        }
    }

    /**
     * The first attribute of each part stays where it is; later ones move into the hands of their
     * measure. Each such measure must contain a righthand and a lefthand, or getAttribute is
     * called on null.
     */
    public void MoveAttributeToHands(Document xmldoc){
        NodeList PartsList=xmldoc.getElementsByTagName("part");
        for(int i0=0;i0<PartsList.getLength();i0++){
            Element part=(Element)PartsList.item(i0);
            NodeList AttributeList=part.getElementsByTagName("attribute");
            for(int i=1;i<AttributeList.getLength();i++){//i=0 (1st measure) is not moved
                Node att=AttributeList.item(i);
                Element measure=(Element)att.getParentNode();
                measure.removeChild(att);
                // An empty attribute is dropped, and i-- revisits the index the next attribute has
                // shifted into.
                if(!att.hasChildNodes()){i--;continue;}
                Element right=(Element)measure.getElementsByTagName("righthand").item(0);
                Element left =(Element)measure.getElementsByTagName("lefthand") .item(0);
                // A dummy hand gets no copy. If both hands are dummy, the attribute is removed and
                // not reinserted.
                if(right.getAttribute("type").equals("dummy")){
                    if(!left.getAttribute("type").equals("dummy")){
                        left.insertBefore(att,left.getFirstChild());
                    }
                    continue;
                }
                right.insertBefore(att,right.getFirstChild());
                if(left.getAttribute("type").equals("dummy")) continue;
                // The left hand gets a deep copy, so each hand owns its own children.
                Node att2=att.cloneNode(true);
                left.insertBefore(att2,left.getFirstChild());
                i++;//skip the clone just inserted
            }
            for(int i=1;i<AttributeList.getLength();i++){//i=0 (1st measure) is not moved
                Node att=AttributeList.item(i);
                // A child with a number attribute is kept only in the matching hand (1 right, 2
                // left); a child without one stays in both. Example: a key with number="2" is
                // removed from the righthand copy. Any other parent gives "0", which removes every
                // numbered child.
                String hand_num="0";
                String hd=att.getParentNode().getNodeName();
                if(hd.equals("righthand"))hand_num="1";
                if(hd.equals("lefthand")) hand_num="2";
                NodeList key_times=att.getChildNodes();
                for(int j=0;j<key_times.getLength();j++){
                    Node key=key_times.item(j);
                    if(key.getNodeName().equals("#text")) continue;
                    if(!((Element)key).hasAttribute("number")) continue;
                    if(((Element)key).getAttribute("number").equals(hand_num)) continue;
                    key.getParentNode().removeChild(key);
                    // j-- compensates for the removal from the live child list.
                    j--;
                }
            }
        }
    }

    /**
     * Inserts a buwake element before every melody of each hand except the first, so three
     * melodies give two buwake.
     */
    private void SetInAcordSign(NodeList hands){
        for(int i=0;i<hands.getLength();i++){
            Node hd=hands.item(i);
            NodeList measure_list=((Element)hd).getElementsByTagName("melody");
            for (int kk=1;kk<measure_list.getLength();kk++){
                Node c_element=measure_list.item(kk);
                Element buwake=xmldoc.createElement("buwake");
                c_element.getParentNode().insertBefore(buwake,c_element);
            }
        }
    }

    private void SetInAcordSign(Document xmldoc){
        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            Element part=(Element)parts.item(pp);
            NodeList righthands=part.getElementsByTagName("righthand");
            SetInAcordSign(righthands);
            NodeList lefthands=part.getElementsByTagName("lefthand");
            SetInAcordSign(lefthands);
        }
    }

    private void PostProcessingOfExceptionElements(Document xmldoc){
        xmldoc.createElement("nullnode");
        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            Element part=(Element)parts.item(pp);
            NodeList measures=part.getElementsByTagName("measure");
            for(int mm=0;mm<measures.getLength();mm++){
                Node measure=measures.item(mm);
                NodeList sfz_list=((Element)measure).getElementsByTagName("sfz");
                for(int i=0;i<sfz_list.getLength();i++){
                    Node sfz=sfz_list.item(i);
                    Node note=sfz.getParentNode();
                    if(note.getNodeName().equals("dynamics"))continue;//すでに<dynamics><sfz>に移動済みのsfz（sfzのnoteはdynamics)の場合
                    // A d-start already present means this sfz was lifted out before. This also
                    // stops it being processed again after it moves within the live list.
                    if(((Element)sfz).hasAttribute("d-start")) continue;
                    ((Element)sfz).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                    ((Element)sfz).setAttribute("d-end",  ((Element)note).getAttribute("d-end"));
                    // The sfz takes its parent's timing and becomes the sibling just before that
                    // parent.
                    Node rmed_sfz=note.removeChild(sfz);
                    note.getParentNode().insertBefore(rmed_sfz,note);
                    if(!note.getNodeName().equals("dynamics")) continue;
                    if(note.hasChildNodes()) continue;
                    note.getParentNode().removeChild(note);
                }
                for(int h=0;h<2;h++){
                    String s_hand="righthand"; if(h==1)s_hand="lefthand";
                    NodeList hand_list=((Element)measure).getElementsByTagName(s_hand);
                    for(int i=0;i<hand_list.getLength();i++){
                        Node hd=hand_list.item(i);
                        NodeList melodies=((Element)hd).getElementsByTagName("melody");
                        // Ties are moved only when a hand has at least two melodies.
                        if(melodies.getLength()<=1) continue;
                        for(int j=0;j<melodies.getLength();j++){
                            Node melody=melodies.item(j);
                            NodeList tie_s=((Element)melody).getElementsByTagName("tie");
                            for(int k=0;k<tie_s.getLength();k++){
                                Node tie=tie_s.item(k);
                                Node note1=tie.getParentNode();
                                if(CompareNextNoteOfPitch(note1)) continue;
                                String mdur_max=GetMeasureDuration(tie);
                                // Ties for which GetNoteEndDuration equals GetMeasureDuration are
                                // left alone.
                                if(mdur_max.equals(GetNoteEndDuration(tie))) continue;
                                // Every other melody is searched, so one tie may reach MoveTie
                                // more than once.
                                for(int m=0;m<melodies.getLength();m++){
                                    if(j==m) continue;
                                    Node melody2=melodies.item(m);
                                    Node note2=SearchSameNoteInMeasure(melody2, note1);
                                    if(note2==null) continue;
                                    if(!CompareNextNoteOfPitch(note2)) continue;
                                    MoveTie(note1, note2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
