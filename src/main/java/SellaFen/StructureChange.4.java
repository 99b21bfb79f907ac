package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Rewrites a score DOM in place: attaches pedals and words to notes, wraps them back into
 * direction elements with timing, splits attributes between hands, inserts buwake markers and
 * reroutes ties between voices.
 */
class StructureChange {
    
    /**
     * Read by SetInAcordSign(NodeList), which creates buwake nodes from this document rather than
     * from a parameter. It must be set to the document that owns the hands first, or the DOM
     * rejects the insert with WRONG_DOCUMENT_ERR.
     */
    public Document xmldoc ;

    /**
     * Scans at most 10 following siblings. It skips text and any other element, and returns the
     * first note or chord. Returns null at a backup or forward, at the end of the parent, or when
     * the limit is reached.
     */
    private Node SearchNextNodeWithoutForwardOrBackup(Node node){
        Node prev = node;
        int max_search = 10;
        for(int k = 0;k < max_search;k++ ){
            prev = prev.getNextSibling();
            if(prev == null){
                return null;
            }
            if(prev.getNodeName().equals("#text")){
                continue;
            }
            if(prev.getNodeName().equals("note")){
                return prev;
            }
            if(prev.getNodeName().equals("chord")){
                return prev;
            }
            if(prev.getNodeName().equals("backup")){
                return null;
            }
            if(prev.getNodeName().equals("forward")){
                return null;
            }
        }
        return null;
    }

    /**
     * Only the marks that are kept get attached. RmPedalAndWord removes the same tags when the
     * matching flag is zero.
     */
    private void MoveDynamicAndPedalToNote(Document xmldoc , exec_paramter par){
        NodeList measureL = xmldoc.getElementsByTagName("measure");
        
        for(int i=0;i<measureL.getLength();i++){
            
            Node measure = measureL.item(i);
            
            if(par.rm_pedal != 0){
                MoveDynamicAndPedalToNoteNext(measure,"pedal-start");
                
                MoveDynamicAndPedalToNoteNext(measure,"pedal-stop");
            }
            if(par.expression_word != 0){
                MoveDynamicAndPedalToNoteNext(measure,"word-abbr");
                
                MoveDynamicAndPedalToNoteNext(measure,"word-full");
            }        
        }
    }

    /**
     * Attaches each mark to a neighbouring note. The attribute move records which side it came
     * from, and the MoveOut methods turn that back into a time.
     */
    private void MoveDynamicAndPedalToNoteNext(Node node , String n_name){
        NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
        
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            
            // The first pass prefers the preceding note. The mark is appended after that note's
            // children and tagged next, so it is later timed at the note's d-end.
            Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
            
            if(prev != null && prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                ((Element)dynamic).setAttribute("move","next");
            }
        }
        // Not found in prev direction
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic = dynamicL.item(j);
            if(dynamic.getParentNode().getNodeName().equals("note")){
                continue;
            }else{
                Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
                
                // A chord result fails this check, so a mark followed directly by a chord stays
                // where it is.
                if(prev != null && prev.getNodeName().equals("note")){
                    dynamic.getParentNode().removeChild(dynamic);
                    prev.insertBefore(dynamic,prev.getFirstChild()); 
                    ((Element)dynamic).setAttribute("move","prev");
                }
            }
        }
    }
    
    private void MoveDynamicAndPedalToNoteNext_Org(Node node , String n_name){
        NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
        
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            
            Node prev = SearchNextNode(dynamic);
            boolean next = true;
            if(prev == null){
                prev = SearchPrevNode(dynamic);
                next = false;
            }
            if(prev != null && prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                if(next == false){
                    j--;
                }
            }
        }
    }
    
    private void MoveDynamicAndPedalToNote(Node node , String n_name){
        NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
        
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            
            Node prev = SearchPrevNode(dynamic);
            if(prev == null){
                prev = SearchNextNode(dynamic);
            }
            if(prev != null && prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
            }
        }
    }

    private void RmPedalAndWord(Document xmldoc, exec_paramter par){
        NodeList measureL = xmldoc.getElementsByTagName("measure");
        
        for(int i=0;i<measureL.getLength();i++){
            Node measure = measureL.item(i);
            
            if(par.rm_pedal == 0){
                NodeList pedalL = ((Element)measure).getElementsByTagName("pedal-start");

                // The update step j--,j++ nets zero, so every pass takes item 0. This ends only
                // because removing from the live NodeList shrinks it until it is empty.
                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal = pedalL.item(j);

                    pedal.getParentNode().removeChild(pedal);

                    continue;
                }
                pedalL = ((Element)measure).getElementsByTagName("pedal-stop");

                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal = pedalL.item(j);

                    pedal.getParentNode().removeChild(pedal);

                    continue;
                }
            }
            if(par.expression_word == 0){
                NodeList wordL = ((Element)measure).getElementsByTagName("word-full");

                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word = wordL.item(j);

                    word.getParentNode().removeChild(word);

                    continue;
                }
                wordL = ((Element)measure).getElementsByTagName("word-abbr");

                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word = wordL.item(j);

                    word.getParentNode().removeChild(word);

                    continue;
                }
            }
        }
    }
    
    private void MoveOutPedalAndWordFromDirection(Document xmldoc){

        NodeList parts = xmldoc.getElementsByTagName("part");

        for(int p = 0;p<parts.getLength();p++){

          NodeList measures = ((Element)(Element)parts.item(p)).getElementsByTagName("measure");
          for(int i=0;i<measures.getLength();i++){
              Node measure = measures.item(i);
              NodeList directs = ((Element)measure).getElementsByTagName("direction");
              for(int d=0;d<directs.getLength();d++){
                  Node direct = directs.item(d);
                  
                  // Only directions marked ThirdPoint false are unwrapped, which includes the ones
                  // built by the MoveOut methods.
                  if(((Element)direct).getAttribute("ThirdPoint").equals("false")){
                    // search word
                    NodeList words = ((Element)direct).getElementsByTagName("word-full");
                    // Flags the first and last word-full of the direction so the grouping survives
                    // after the wrapper is gone.
                    if(words.getLength() != 0){
                        // first & last
                        ((Element)(Element)words.item(0)).setAttribute("s66","first");
                        ((Element)(Element)words.item(words.getLength() - 1)).setAttribute("e66","last");
                       
                    }
                    NodeList nodes = direct.getChildNodes();
                    // The child list is live, so item 0 is always the next unmoved child.
                    // Inserting each one before direct keeps their original order.
                    for(int n=0;n<nodes.getLength();n--,n++){
                        Node node = nodes.item(n);
                        direct.removeChild(node);
                        direct.getParentNode().insertBefore(node,direct);                    
                    }
                    direct.getParentNode().removeChild(direct);
                    // Removing direct shrinks the live directs list, so the same index is visited
                    // again.
                    d -- ;
                  }
                  continue;
              }
          }
        }        
    }
    
    /**
     * Pedal-start and pedal-stop are always unwrapped. Words are unwrapped only when
     * expression_word is set, and pedal-stop uses its own placement rule.
     */
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par){

          NodeList measureL = xmldoc.getElementsByTagName("measure");
          for(int i=0;i<measureL.getLength();i++){
              Node measure = measureL.item(i);
              
              if(par.expression_word != 0){
                MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-full");
              }
              MoveOutDynamicAndPedalFromNote(xmldoc,measure,"pedal-start");
              if(par.expression_word != 0){
                  MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-abbr");
              }
              MoveOutPedalStopFromNoteToNextNote(xmldoc,measure,"pedal-stop");
          }

              
    }
    
    /**
     * Like MoveOutDynamicAndPedalFromNote, except the wrappers are placed after the note instead
     * of before it.
     */
    private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc, Node measure,String nodename){
        NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
        int num = dynamicL.getLength();
        if(num < 1){
            return;
        }
        String sequence = "";
        Node direct = null;
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("prev")){
                Node note = dynamic.getParentNode();
                // A note inside a chord takes its timing and sequence from the chord.
                if(note.getParentNode().getNodeName().equals("chord")){
                    note = note.getParentNode();
                }
                ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-start"));
                // Consecutive marks on the same sequence share one direction. A new wrapper starts
                // only when the sequence changes from the previous mark.
                if(!((Element)note).getAttribute("sequence").equals(sequence)){
                    sequence = ((Element)note).getAttribute("sequence");
                    direct = xmldoc.createElement("direction");

                    ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                    ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                    ((Element)direct).setAttribute("ThirdPoint","false");
                    // A mark that sat before the note gets a zero-length time at the note's start,
                    // and its wrapper goes right after that note. If there is no sibling after the
                    // note, the wrapper goes before it.
                    Node next = note.getNextSibling();
                    if(next != null){
                        next.getParentNode().insertBefore(direct,next);
                    }else{
                        note.getParentNode().insertBefore(direct,note);
                    }
                }
                direct.appendChild(dynamic);
            }
        }

        sequence = "";
        
        // Reverse order together with insertion at the front of the wrapper keeps marks on one
        // note in document order.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("next")){
                Node note = dynamic.getParentNode();
                if(note.getNodeName().equals("note")){
                    if(note.getParentNode().getNodeName().equals("chord")){
                        note = note.getParentNode();
                    }
                    ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                    ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-end"));
                    if(!((Element)note).getAttribute("sequence").equals(sequence)){
                        sequence = ((Element)note).getAttribute("sequence");
                        direct = xmldoc.createElement("direction");
                        ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                        ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                        ((Element)direct).setAttribute("ThirdPoint","false");
                        note.getParentNode().insertBefore(direct,note);
                        // put the direction before the note following the next one
                        Node Pre_note = note.getNextSibling();
                        if(Pre_note != null){
                            // The search starts after the note's next sibling and returns the next
                            // note or chord. It gives null at a backup, a forward, the end of the
                            // parent or after 10 siblings, and in that case the wrapper is
                            // appended at the end of the parent.
                            Node Pre_note2 = SearchNextNodeWithoutForwardOrBackup(Pre_note);
                            if(Pre_note2 != null){
                                note.getParentNode().insertBefore(direct,Pre_note2 );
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
        }                
    
    }
    
    /**
     * Rebuilds direction wrappers from the move tags. A prev mark gets d-start = d-end = the
     * note's d-start and sits before the note. A next mark gets the note's d-end and sits after
     * it.
     */
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, Node measure,String nodename){
        NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
        int num = dynamicL.getLength();
        if(num < 1){
            return;
        }
        String sequence = "";
        Node direct = null;
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("prev")){
                Node note = dynamic.getParentNode();
                if(note.getParentNode().getNodeName().equals("chord")){
                    note = note.getParentNode();
                }
                ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-start"));
                if(!((Element)note).getAttribute("sequence").equals(sequence)){
                    sequence = ((Element)note).getAttribute("sequence");
                    direct = xmldoc.createElement("direction");

                    ((Element)direct).setAttribute("ThirdPoint","false");
                    ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                    ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                    note.getParentNode().insertBefore(direct,note);
                }
                direct.appendChild(dynamic);
            }
        }

        sequence = "";
        
        // As above, reverse iteration plus insertion at the front keeps document order inside each
        // wrapper.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("next")){
                Node note = dynamic.getParentNode();
                if(note.getNodeName().equals("note")){
                    if(note.getParentNode().getNodeName().equals("chord")){
                        note = note.getParentNode();
                    }
                    ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                    ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-end"));
                    if(!((Element)note).getAttribute("sequence").equals(sequence)){
                        sequence = ((Element)note).getAttribute("sequence");
                        direct = xmldoc.createElement("direction");
                        ((Element)direct).setAttribute("ThirdPoint","false");
                        ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                        ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));

                        note.getParentNode().insertBefore(direct,note);
                        Node Pre_note = note.getNextSibling();
                        if(Pre_note != null){
                            // insertBefore relocates the node, so the wrapper ends up directly
                            // after the note.
                            note.getParentNode().insertBefore(direct,Pre_note);
                        }else{
                            note.getParentNode().appendChild(direct);                
                        }
                    }
                    direct.insertBefore(dynamic,direct.getFirstChild());
                }
            }
        }                
    
    }
    
    /**
     * Every attribute element except the first in each part is moved from its measure into the
     * hands of that measure.
     */
    public void MoveAttributeToHands(Document xmldoc){

            NodeList PartsList = xmldoc.getElementsByTagName("part");
            for(int i0 = 0 ;i0 < PartsList.getLength();i0++){
                    Node part = PartsList.item(i0);
                    NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
                    // The list is live. Each move in or out of it changes what later indexes point
                    // to, so i is adjusted to match.
                    for(int i = 1;i < AttributeList.getLength();i++){

                            Node att = AttributeList.item(i);
                            Node measure = att.getParentNode();
                            // search Dummy hand
                            measure.removeChild(att);
                            // An empty attribute is dropped, and i-- makes up for the shortened
                            // list.
                            if(!att.hasChildNodes() ){
                                    i-- ; continue;
                            }
                            // Only the first righthand and first lefthand of the measure are used.
                            // Both are expected to exist.
                            NodeList rights = ((Element)measure).getElementsByTagName("righthand");
                            Node right = rights.item(0);
                            NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
                            Node left = lefts.item(0);
                            // The attribute goes to the right hand unless it is a dummy, and a
                            // deep copy goes to a non-dummy left hand. When both hands are dummies
                            // the attribute is not put back.
                            if(!((Element)right).getAttribute("type").equals("dummy")){
                                    right.insertBefore(att,right.getFirstChild());
                                    if(!((Element)left).getAttribute("type").equals("dummy")){
                                            Node att2 = att.cloneNode(true);
                                            left.insertBefore(att2,left.getFirstChild());
                                            // The clone is a new entry in the live list, so it is
                                            // skipped instead of being moved again.
                                            i++;
                                    }
                            }
                            else{
                                    if(!((Element)left).getAttribute("type").equals("dummy")){
                                            left.insertBefore(att,left.getFirstChild());
                                    }
                            }
                    }
                    // Filters each moved attribute by hand. A child whose number differs from the
                    // hand's number is removed, where right is 1, left is 2 and anything else is
                    // 0. For example, a key with number 2 under righthand is deleted. Children
                    // without a number stay in both hands.
                    for(int i = 1;i < AttributeList.getLength();i++){
                            Node att = AttributeList.item(i);
                            String hand_num = "0";
                            String hd = att.getParentNode().getNodeName();
                            if(hd.equals("righthand")){
                                    hand_num = "1";
                            }
                            if(hd.equals("lefthand")){
                                    hand_num = "2";
                            }
                            NodeList key_times = att.getChildNodes();
                            for(int j = 0;j < key_times.getLength();j++){
                                Node key = key_times.item(j);
                                if(key.getNodeName().equals("#text")){
                                        continue;
                                }
                                if(((Element)key).hasAttribute("number")){
                                    
                                    if(!((Element)key).getAttribute("number").equals(hand_num)){
                                            key.getParentNode().removeChild(key);
                                            // The child list is live, so the index is stepped back
                                            // after a removal.
                                            j--;
                                            continue;
                                    }
                                }
                            }
                    }
            }
    }

    private void SetInAcordSign(NodeList hands){
        for(int i = 0; i< hands.getLength(); i++){
                Node hd = hands.item(i);
                NodeList measure_list = ((Element)(Element)hd).getElementsByTagName("melody");
                // Starts at 1, so a hand with three melodies gets two buwake markers, one before
                // the second melody and one before the third.
                for(int kk = 1;kk < measure_list.getLength();kk++){
                        Node c_element = measure_list.item(kk) ; 
                        Node buwake = xmldoc.createElement("buwake");
                        c_element.getParentNode().insertBefore(buwake, c_element);
                }
        }
    }

    private void SetInAcordSign(Document xmldoc){

        NodeList parts = xmldoc.getElementsByTagName("part");

        for(int pp = 0;pp<parts.getLength();pp++){

          NodeList righthands = ((Element)(Element)parts.item(pp)).getElementsByTagName("righthand");
          SetInAcordSign(righthands);

          NodeList lefthands = ((Element)(Element)parts.item(pp)).getElementsByTagName("lefthand");
          SetInAcordSign(lefthands);
        }
    }

    private void PostProcessingOfExceptionElements(Document xmldoc){
        xmldoc.createElement("nullnode");

        // Sfz
        NodeList parts = xmldoc.getElementsByTagName("part");

        for(int pp = 0;pp<parts.getLength();pp++){

            NodeList measures = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");

            for(int mm = 0;mm < measures.getLength();mm++){

                    NodeList sfz_list = ((Element)(Element)measures.item(mm)).getElementsByTagName("sfz");

                    // A sfz not directly under dynamics is moved in front of its parent and takes
                    // the parent's d-start and d-end. It stays in the live list after the move,
                    // and the d-start check keeps it from being handled twice.
                    for(int i = 0;i < sfz_list.getLength();i++){
                            Node sfz = sfz_list.item(i);
                            Node note = sfz.getParentNode();
                            if(!note.getNodeName().equals("dynamics")){
                                    // remove Sfz from note
                                    if(!((Element)sfz).hasAttribute("d-start")){
                                        ((Element)sfz).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                                        ((Element)sfz).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                                        Node rmed_sfz = note.removeChild(sfz);

                                        note.getParentNode().insertBefore(rmed_sfz,note);

                                        if (note.getNodeName().equals("dynamics") && (!note.hasChildNodes()) )
                                            note.getParentNode().removeChild(note);
                                    }
                            }
                    }
                    // tie over 2 voices
                    for(int h = 0 ; h < 2; h  ++){
                        String s_hand = "righthand";
                        if(h == 1 ){
                            s_hand = "lefthand";
                        }
                        NodeList hand_list = ((Element)(Element)measures.item(mm)).getElementsByTagName(s_hand);
                        for(int i = 0;i < hand_list.getLength();i++){
                            Node hd = hand_list.item(i);

                            NodeList melodies = ((Element)hd).getElementsByTagName("melody");

                            // Ties are only rerouted when a hand has more than one melody.
                            if(melodies.getLength() > 1){
                                // When a tie is not followed by a note of the same pitch
                                // in its own voice, move it to another voice
                                // that has the same note followed by the same pitch
                                for(int j = 0; j < melodies.getLength();j++){
                                    Node melody = melodies.item(j);
                                    NodeList tie_s = ((Element)melody).getElementsByTagName("tie");
                                    for(int k = 0; k < tie_s.getLength();k++){
                                        Node tie = tie_s.item(k);
                                        Node note1 = tie.getParentNode();
                                        // A tie whose note fails CompareNextNoteOfPitch is left
                                        // alone if the note ends at the measure's end. Otherwise
                                        // it is moved to each other melody whose matching note
                                        // passes that check.
                                        if(!CompareNextNoteOfPitch(note1)){
                                            String mdur_max = GetMeasureDuration(tie);
                                            // This is a string comparison, so values like 4 and
                                            // 4.0 count as different. A null end duration also
                                            // counts as different.
                                            if(!mdur_max.equals(GetNoteEndDuration(tie))){   
                                                // the tie may cross over to another voice
                                                for(int m = 0; m < melodies.getLength(); m++){
                                                    if(j != m ){
                                                        Node melody2 = melodies.item(m); 
                                                        Node note2 = SearchSameNoteInMeasure(melody2,note1);
                                                        if(note2 != null && CompareNextNoteOfPitch(note2) ){
                                                            // move tie from note1 to note2
                                                            MoveTie(note1,note2);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Climbs at most 10 ancestors to the measure. If none is found it reads from the node it
     * stopped on, and returns the dur of the first measure_duration below it.
     */
    private String GetMeasureDuration(Node node){
        int max_depth = 10;
        Node cnode = node.getParentNode();
        for(int i = 0; i < max_depth;i++){
            if(cnode.getNodeName().equals("measure")){
                break;
            }
            cnode = cnode.getParentNode();
        }
        return ((Element)(Element)((Element)cnode).getElementsByTagName("measure_duration").item(0)).getAttribute("dur");
    }
    
    /**
     * Looks at the node and up to two ancestors for a note, and returns null if there is none. The
     * note's d-end is used first, then the enclosing chord's d-end. If both are empty it returns
     * null.
     */
    private String GetNoteEndDuration(Node node){
        int max_depth = 3;
        Node cnode = node;
        int i = 0;
        for(i = 0; i < max_depth; i++){
            if(cnode.getNodeName().equals("note")){
                break;
            }
            cnode = cnode.getParentNode();
        }
        if(i == max_depth){
            return null;
        }

        String edur = ((Element)cnode).getAttribute("d-end");
        if(!edur.equals("")){
            return edur;
        }
        cnode = cnode.getParentNode();
        if(cnode.getNodeName().equals("chord")){
           edur = ((Element)cnode).getAttribute("d-end");
           if(!edur.equals("")){
                return edur;
           }
        }
        return null;
    }
    
    /**
     * Moves the first tie of note1 in front of note2's first staff element, or to the end of note2
     * if it has no staff.
     */
    private void MoveTie(Node note1,Node note2) {
        Node tie = ((Element)note1).getElementsByTagName("tie").item(0);
        Node staff = ((Element)note2).getElementsByTagName("staff").item(0);

        Node rmed_tie = tie.getParentNode().removeChild(tie);
        if(staff != null){
            staff.getParentNode().insertBefore(rmed_tie,staff); 
        }else{
            note2.appendChild(rmed_tie);
        }        
    }
}
