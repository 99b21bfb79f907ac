/*
 * Rewrites a score DOM tree into line-sized output. In that tree, hands, melodies and notes carry
 * d-start/d-end positions and symbol strings. Forward elements are split on beats and each measure
 * gets a div attribute, which the grouping pass then reads to wrap each melody's children in
 * beat-group elements. Measure-repeat strings and each group's joined symbols are built
 * afterwards. Several measures can be merged into one, and CR elements are inserted. A final walk
 * over every symbol node breaks lines and adds page headers. The walkers NextSymbol and
 * NextSymbolAll share the first flag and update the beats, beat_type, div and post_div fields
 * whenever they pass a time element, so this beat state follows the walk position.
 */
package JaldeLia;

import ElvaVo.BeatGroupReconstruction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*

LineReconstruction.java

Program for making braille data line by line

 */
public class LineReconstruction {
    /**
     * Tag name of the last node with a symbol attribute that the line-layout loop passed; it
     * starts empty and pairs with PostNode.
     */
    private String post_node = new String();
    /**
     * Beat length in the same units as d-start and d-end, recomputed by CheckBeatDivision;
     * DivideForwardOnBeatAndMeasureAttr copies it into each measure's div attribute, which later
     * steps read as divf.
     */
    private int post_div = 1;
    /**
     * Current time-signature state (beats, beat_type) and divisions value, defaulting to 4, 4 and
     * 1; CheckBeatDivision overwrites them from time elements, including those met during
     * NextSymbol and NextSymbolAll walks.
     */
    private int beats = 4;
    private int beat_type = 4;
    private int div = 1;
    /**
     * Characters already used on the output line being laid out; reset to 0 at each CR and title,
     * and raised as symbols are placed.
     */
    private int char_length;

    /**
     * Builds measure-repeat strings for the hands of one measure that the selection allows: right
     * hands when select_part is 0 or 1 and dan is not -1, left hands when select_part is 0 or 2
     * and dan is not 1. The lookup uses getElementsByTagName on the measure, so every right or
     * left hand inside it is handled in document order.
     */
    public void MakeMeasureRepeat(Node measure,exec_paramter parm){

        if((parm.select_part==0|| parm.select_part==1)&& parm.dan!=-1){
            NodeList hand_list;
            hand_list = ((Element)measure).getElementsByTagName("righthand");
            MakeMeasureRepeat(hand_list,parm);
        }
        if((parm.select_part==0|| parm.select_part==2)&& parm.dan!=1){
            NodeList hand_list;
            hand_list = ((Element)measure).getElementsByTagName("lefthand");
            MakeMeasureRepeat(hand_list,parm);
        }

    }
    // true if the same node already appears in the corresponding melody of the previous hand
    private boolean isSameNodeBetweenMelodies(NodeList hand_list,int i,int k,
            Node next,String node_name){

        // Only nodes whose tag equals node_name are compared. The first hand (i 0), a previous
        // hand with fewer than k+1 melodies, or a melody without that tag all give false. The test
        // is isEqualNode against the first matching descendant, so tag, attributes and children
        // must match rather than identity.
        if(next.getNodeName().equals(node_name)){
            if(i==0)
            return false;

            Node preHand = hand_list.item(i-1);
            NodeList pre_melodyL = ((Element)preHand).getElementsByTagName("melody");
            if(k>=pre_melodyL.getLength())
            return false;
            NodeList pedalL = ((Element)pre_melodyL.item(k)).getElementsByTagName(next.getNodeName());
            if(pedalL.getLength()==0)
            return false;

            if(next.isEqualNode(pedalL.item(0))){
                return true;
            }

        }
        return false;
    }

    /**
     * For each non-dummy hand, dur becomes the largest d-end among the hand's symbol nodes. For
     * each melody marked repeat="repeat-measure" a string is then built from its zero-duration
     * opening marks, one 66 and the symbols that start exactly at dur. A string longer than
     * page_width-6 characters cancels the repeat for that melody and the hand. Otherwise the
     * melody gets the string as repeat, with empty symbol and symbol0. When every melody of the
     * hand qualified, the hand gets the joined string plus its barline codes.
     */
    public void MakeMeasureRepeat(NodeList hand_list,exec_paramter parm){
        if(hand_list.getLength()==0)
            return;

        NodeList mdur = ((Element)
                hand_list.item(0).getParentNode()).getElementsByTagName("measure_duration");
        ((Element)mdur.item(0)).getAttribute("dur");

        for(int i=0;i<hand_list.getLength();i++) {
            Node hand = hand_list.item(i);
            if(((Element)hand).getAttribute("type").equals("dummy"))
                continue;
            Node next=hand;
            int dur=0;
            // Walks every symbol node of the hand; d-end is read only from the node itself and an
            // empty value is skipped. Example: nodes ending at 4, 8 and 16 give dur 16. The loop
            // stops at null, which also clears the shared first flag before the next walk.
            for(int j=0;j<1000;j++) {
                Node cur = next;
                next=NextSymbol(next,hand.getNodeName());
                if(next==null)
                    break;

                String SD_end=((Element)next).getAttribute("d-end");
                int dend=0;

                if(!SD_end.equals("")){
                    dend=Integer.parseInt(SD_end);
                    if(dur<dend){
                        dur=dend;
                    }
                }
            }


//repeat mesure
            String m_repeat = "";
            NodeList melL=((Element)hand).getElementsByTagName("melody");
            int m_num = 0;
            // m_num counts melodies that end with a usable repeat string; it is compared with the
            // melody count once all melodies are done.
            for(int k=0;k<melL.getLength();k++){

                next=melL.item(k);
                boolean add66 =true;
                boolean comp66 = false;
                // With repeat-all present (comp66), no mark or end symbol is copied; the string
                // becomes 66 followed by the symbol of the melody's first buwake, if it has one.
                if(((Element)next).getAttribute("repeat").equals("repeat-measure")){
                    if(((Element)next).hasAttribute("repeat-all"))
                        comp66 =true;
                    m_num++;
                    String repeat = "";
                for(int j=0;j<1000;j++) {
                    Node cur_node = next;
                    next=NextSymbol(next,"melody");
                    if(next==null)
                        break;
                    if(next.getNodeName().equals("repeat-in-measure"))
                        continue;
                    // d-start and d-end fall back to the parent's attribute, so children of a
                    // grouping element use the group's position.
                    String SDEnd = GetDur(next,"d-end");
                    String SDStart = GetDur(next,"d-start");
                    // Zero-duration nodes other than notes, barlines and buwake are the marks at
                    // the start of the measure; their symbols are copied into the string in order.
                    if(SDEnd.equals("0")&&
                          (!next.getNodeName().equals("note") && !next.getNodeName().equals("barline")
                        && !next.getNodeName().equals("buwake"))){

                        // A pedal-start or pedal-stop equal to the one in the same-index melody of
                        // the previous hand is left out, so that hand's copy is not repeated.
                        if(isSameNodeBetweenMelodies(hand_list,i,k,
                                next,"pedal-start") ||isSameNodeBetweenMelodies(hand_list,i,k,
                                next,"pedal-stop"))
                            continue;

                        String sym=((Element)next).getAttribute("symbol");
                        // A direction or dynamics symbol is followed by 40. When the previous node
                        // was also one, a trailing 40 still on the string is removed first, so a
                        // run of such marks ends with a single 40. Example: a string ending
                        // ...ab40 and a following dynamics symbol cd gives ...abcd40.
                        if(CheckDirDyn(next)){
                            if(CheckDirDyn(cur_node))
                            {
                                int len = repeat.length();
                                if(len>1 && repeat.substring(len- 2).equals("40")){
                                    repeat = repeat.substring(0,len- 2);
                                }
                            }
                            sym += "40";
                        }

                        if(!comp66)
                            repeat += sym;
                    }
                    // 66 is appended exactly once per melody, right after the first node that
                    // survives the repeat-in-measure and pedal skips, whatever kind of node it is.
                    if(add66){
                         repeat += "66";
                        add66=false;
                    }
                    // Only nodes starting exactly at dur, the hand's largest d-end, are copied
                    // here. A 40 separates such a node from a preceding direction or dynamics when
                    // it is not one itself.
                    if(SDStart.equals(String.valueOf(dur))){
                        if(!comp66){
                            if(!CheckDirDyn(next)){
                                if(CheckDirDyn(cur_node)){
                                    repeat += "40";
                                }

                            }
                            repeat +=((Element)next).getAttribute("symbol");
                        }
                    }
                }
                if(comp66){
                    NodeList buwake = ((Element)melL.item(k)).getElementsByTagName("buwake");
                    if(buwake.getLength()>0){
                        repeat += ((Element)buwake.item(0)).getAttribute("symbol");
                    }
                }
                // The limit compares the string's character count with page_width-6; a melody over
                // it keeps its own symbols and the hand loses any repeat.
                if(repeat.length()>parm.page_width-6){
                    ((Element)melL.item(k)).removeAttribute("repeat");
                    ((Element)hand).removeAttribute("repeat");
                    m_num--;
                    continue;  // too long to use repeat
                }

                ((Element)melL.item(k)).setAttribute("repeat",repeat);
                ((Element)melL.item(k)).setAttribute("symbol","");
                ((Element)melL.item(k)).setAttribute("symbol0","");
                // m_repeat concatenates the strings of the hand's melodies in order; it becomes
                // the hand's repeat only if every melody qualified.
                m_repeat += repeat;

            }
            }
            // All melodies use a repeat, so the whole hand can. Each barline adds the codes of its
            // first element child with a non-empty symbol: symbol0 is prepended when the barline
            // has d-start 0, symbol is appended otherwise.
            if(m_num == melL.getLength()){
                NodeList barlineL=((Element)hand).getElementsByTagName("barline");
                for(int jj=0;jj<barlineL.getLength();jj++){
                   Node barline=barlineL.item(jj);
                   NodeList elem_s = barline.getChildNodes();
                   String code = "";
                   String code0 = "";
                   // Text children are skipped; the first element child with a non-empty symbol
                   // supplies both codes, and the scan stops there.
                   for(int jj0=0;jj0<elem_s.getLength();jj0++){
                    Node elem = elem_s.item(jj0);
                    if(elem.getNodeName().equals("#text"))
                        continue;
                    code = ((Element)elem).getAttribute("symbol");
                    if(!code.equals("")){
                        code0= ((Element)elem).getAttribute("symbol0");;
                        break;
                    }
                   }

                    if(((Element)barline).getAttribute("d-start").equals("0")){
                        m_repeat = code0+ m_repeat;
                    }else{
                        m_repeat +=code;
                    }
                }
                ((Element)hand).setAttribute("repeat",m_repeat);
            }
        }
    }

    /**
     * True when the node itself or its parent is a direction or dynamics element; the node must
     * have a parent.
     */
    public boolean CheckDirDyn(Node next){
            if(next.getNodeName().equals("direction"))
                return true;
            if(next.getParentNode().getNodeName().equals("direction"))
                return true;
            if(next.getNodeName().equals("dynamics"))
                return true;
            if(next.getParentNode().getNodeName().equals("dynamics"))
                return true;
          return false;
    }

    /**
     * Returns the attribute from the node, or from its parent when the node's value is empty; an
     * empty result means neither has it.
     */
    public String GetDur(Node next,String att){
        String ms = "";
        ms = ((Element)next).getAttribute(att);
        if(!ms.equals(""))
            return ms;
        ms = ((Element)next.getParentNode()).getAttribute(att);
        return ms;
    }

    /**
     * Handles only hands whose own repeat attribute is repeat-measure and builds one string over
     * all their melodies. Zero-duration non-note symbols are copied as they are met. The first
     * other node in each melody adds one 66, and nodes starting at the hand's largest d-end add
     * their symbols. There is no width check, and the melodies' symbols stay in place.
     */
    public void MakeMeasureRepeat_org(NodeList hand_list,exec_paramter parm){
        if(hand_list.getLength()==0)
            return;
        for(int i=0;i<hand_list.getLength();i++) {
            Node hand = hand_list.item(i);
            if(!((Element)hand).getAttribute("repeat").equals("repeat-measure"))
                continue;
            Node next=hand;
            int dur=0;
            for(int j=0;j<1000;j++) {
                next=NextSymbol(next,hand.getNodeName());
                if(next==null)
                    break;
                String SD_end=((Element)next).getAttribute("d-end");
                int dend=0;

                if(!SD_end.equals("")){
                    dend=Integer.parseInt(SD_end);
                    if(dur<dend){
                        dur=dend;
                    }
                }
            }


//repeat mesure
            String repeat = "";
            NodeList melL=((Element)hand).getElementsByTagName("melody");
            for(int k=0;k<melL.getLength();k++){
                next=melL.item(k);
                boolean add66 =true;
                for(int j=0;j<1000;j++) {
                    next=NextSymbol(next,"melody");
                    if(next==null)
                        break;
                    if(next.getNodeName().equals("repeat-in-measure"))
                        continue;
                    String SDEnd = ((Element)next).getAttribute("d-end");
                    String SDStart = ((Element)next).getAttribute("d-start");
                    if(SDEnd.equals("0")&&
                          !next.getNodeName().equals("note")){
                        repeat += ((Element)next).getAttribute("symbol");
                    }
                    else{
                        if(add66){
                             repeat += "66";
                            add66=false;
                        }
                        if(SDStart.equals(String.valueOf(dur))){
                            repeat +=((Element)next).getAttribute("symbol");
                        }
                    }
                }
            }
            ((Element)hand).setAttribute("repeat",repeat);
        }
    }

    /**
     * Moves each barline that is a direct child of a hand into its beat-group. A barline whose
     * d-start equals the measure duration goes to the end of the hand's last melody's last
     * beat-group. Any other barline goes to the front of the first melody's first beat-group.
     * Nothing moves when the element found is not a melody or beat-group, or when it carries a
     * repeat attribute.
     */
    public void MoveBarlineIntoBeatGroup(Node measure,exec_paramter parameter){
     NodeList barlines=((Element)measure).getElementsByTagName("barline");
     if(barlines.getLength()==0)
         return;

     NodeList me_durs =((Element)measure).getElementsByTagName("measure_duration") ;
     // The measure must contain a measure_duration element; its dur is compared as a string with
     // each barline's d-start.
     String dur_me = ((Element)me_durs.item(0)).getAttribute("dur");

     for(int b=0;b<barlines.getLength();b++){

         Node barline =barlines.item(b);
         String dur_bar= ((Element)barline).getAttribute("d-start");

         if(!(barline.getParentNode().getNodeName().equals("righthand")
                    ||barline.getParentNode().getNodeName().equals("lefthand")))
            continue;

         NodeList hand_els = barline.getParentNode().getChildNodes();
         Node hand_el =null;
         String name="";
         // A closing barline is matched from the end of the children, skipping text and barlines.
         // An opening one is matched from the start, also skipping attribute elements. The same
         // rule is applied again one level down, inside the melody.
         if(dur_bar.equals(dur_me)){
             for(int e=hand_els.getLength()-1;
                 e>=0;
                 e--){
                 hand_el = hand_els.item(e);
                 name = hand_el.getNodeName();
                 if(!(name.equals("#text")||
                    name.equals("barline")))
                     break;
             }
         }else{
             for(int e=0;
             e<hand_els.getLength();
             e++){
                 hand_el = hand_els.item(e);
                 name = hand_el.getNodeName();
                 if(!(name.equals("#text")||
                    name.equals("attribute")||
                    name.equals("barline")))
                     break;
             }
         }
         if(hand_el == null || !name.equals("melody"))
             continue;

         if(((Element)hand_el).hasAttribute("repeat")) // there is measure-repeat
             continue;
         NodeList mel_els = hand_el.getChildNodes();

         if(dur_bar.equals(dur_me)){
             for(int e=mel_els.getLength()-1;
                 e>=0;
                 e--){
                 hand_el = mel_els.item(e);
                 name = hand_el.getNodeName();
                 if(!(name.equals("#text")||
                    name.equals("barline")))
                     break;
             }
         }else{
             for(int e=0;
             e<mel_els.getLength();
             e++){
                 hand_el = mel_els.item(e);
                 name = hand_el.getNodeName();
                 if(!(name.equals("#text")||
                    name.equals("attribute")||
                    name.equals("barline")))
                     break;
             }
         }
         if(hand_el == null || !name.equals("beat-group"))
             continue;

         if(((Element)hand_el).hasAttribute("repeat")) // there is measure-repeat
             continue;
         // A moved barline now has a beat-group parent; if the live barline list yields it again,
         // the hand-parent check skips it.
         barline.getParentNode().removeChild(barline);
         if(dur_bar.equals(dur_me)){
             hand_el.appendChild(barline);
         }else{
         hand_el.insertBefore(barline,hand_el.getFirstChild());
         }
     }
    }

    /**
     * Grouping must run first, because symbol collection reads the beat-group elements and the
     * d-start/d-end they got in the first pass.
     */
    public void MakingBeatGroup(Document xmldoc,exec_paramter parameter){

        MakingBeatGroupWithoutSymCodeCollection(xmldoc,parameter);
        SymCodeCollectionOnBeatGroup(xmldoc,parameter);

    }

    /**
     * divf is the div attribute of the melody's grandparent, so DivideForwardOnBeatAndMeasureAttr
     * must already have set it. Every element child needs integer d-start and d-end, and each
     * measure needs a measure_duration with an integer dur.
     */
    public void MakingBeatGroupWithoutSymCodeCollection(Document xmldoc,
            exec_paramter parameter){
    // groups the nodes of each melody into beat-group elements with d-start and d-end

        NodeList parts = xmldoc.getElementsByTagName("part");
        // One BeatGroupReconstruction serves the whole document and is used only when BeamGroup is
        // positive.
        BeatGroupReconstruction BGR = new BeatGroupReconstruction(xmldoc,parameter);

        for(int pp=0;pp<parts.getLength();pp++){
            NodeList measureL = ((Element)parts.item(pp)).
              getElementsByTagName("measure");

            for(int m=0; m<measureL.getLength();m++){
                Node measure = measureL.item(m);
                NodeList me_durs =((Element)measure).getElementsByTagName("measure_duration") ;
                String dur_me = ((Element)me_durs.item(0)).getAttribute("dur");
                int dur_m = Integer.parseInt(dur_me);

                NodeList melodyL = ((Element)measure).getElementsByTagName("melody");

                    // One holder element per measure collects the new groups outside the melody;
                    // it is emptied after each melody, before the next one uses it.
                    Node temp_melody = xmldoc.createElement("melody");

                for(int i=0; i<melodyL.getLength();i++){
                    Node melody = melodyL.item(i);
                    int divf = Integer.parseInt(((Element)
                        melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();
                                        // make_group asks for a new group at the next element;
                                        // post_dstart is the current group's start (-1 before
                                        // any); first_node stays true until a child with a symbol
                                        // is seen.
                                        boolean make_group=true;
                                        Node beat_group =xmldoc.createElement("beat-group");
                                        int post_dstart =-1;
                                        boolean first_node =true;

                for(int j = 0;j<nodeL.getLength();j++){
                    Node node = nodeL.item(j);

                    if(node.getNodeName().equals("#text"))
                        continue;
                    int dstart = Integer.parseInt(((Element)node).getAttribute("d-start"));
                    int dend = Integer.parseInt(((Element)node).getAttribute("d-end"));

                    // A group is opened for the first element, and later for every element except
                    // a buwake or a stop-type direction with non-zero d-end. Those two stay at the
                    // end of the group just closed.
                    if(make_group){
                                            String type_stop = ((Element)node).getAttribute("type");
                                            boolean last_dire=false;
                                        if(type_stop.equals("stop")
                                            && node.getNodeName().equals("direction")&& dend!=0){
                                                last_dire=true;
                                            }

                                            if(post_dstart == -1 || (!last_dire && !node.getNodeName().equals("buwake"))){

                                            beat_group =xmldoc.createElement("beat-group");
                                            temp_melody.appendChild(beat_group);
                                            ((Element)beat_group).setAttribute("d-start",String.valueOf(dstart));
                                                post_dstart = dstart;
                                                first_node =true;

                                        }
                                       make_group=false;

                    }
                    // A group holding a buwake is marked buwake="true", which later layout uses to
                    // choose the line-break code.
                    if(node.getNodeName().equals("buwake")){
                            ((Element)beat_group).setAttribute("buwake","true");
                                           }
                    // The first child with a symbol decides rule-3rd-point for the group; a
                    // metronome met while no symbol child has been seen marks the group
                    // first_node="metronome".
                    if(first_node){
                        if(((Element)node).hasAttribute("symbol")){
                         if(((Element)node).getAttribute("rule-3rd-point")
                            .equals("true"))
                         ((Element)beat_group).setAttribute("rule-3rd-point","true");
                            first_node = false;
                         }
                       if(node.getNodeName().equals("metronome")){
                         ((Element)beat_group).setAttribute("first_node","metronome");

                            }
                    }
                    // A d-end on a beat boundary closes the group by setting its d-end. The next
                    // element opens a new group unless the group is still zero-length (dend equals
                    // its start) or the boundary is the measure end. Example with divf 4 and dur_m
                    // 16: a note 2-4 closes a group and starts another, a mark 4-4 at a new
                    // group's start stays in it, and a note 12-16 keeps later end nodes in its
                    // group.
                    if(dend % divf ==0){
                        if((dend != post_dstart) && (dend != dur_m)) {
                            make_group = true;
                        }

                        // Only the immediate next sibling is checked; a repeat-in-measure there
                        // keeps the following nodes in the same group.
                        if(j!=nodeL.getLength()-1)
                            if(nodeL.item(j+1).getNodeName().
                                equals("repeat-in-measure"))
                                make_group = false;

                        ((Element)beat_group).
                            setAttribute("d-end",String.valueOf(dend));

                    }
                    // Moving the node shrinks the live child list, so j is stepped back to read
                    // the new item at the same index.
                    node.getParentNode().removeChild(node);
                    beat_group.appendChild(node);
                    j--;

                }
                                        NodeList t_beat_groupL=
                                            ((Element)temp_melody).getElementsByTagName("beat-group");
                                        // the list shrinks as groups are moved, so always take the first one
                                        for(int j =0;j<t_beat_groupL.getLength();j++){
                                            Node t_beat_group= t_beat_groupL.item(j);
                                    t_beat_group.getParentNode().removeChild(t_beat_group);
                                            melody.appendChild(t_beat_group);
                                            j--;

                                        }

                                if( parameter.BeamGroup >0)
                                    BGR.ChackAndChangeType(melody);

                            // Runs for every melody once its groups are moved back into it.
                            PatchForTremoloDouble(melody);


                }
            }
        }
    }

    /**
     * For each tremolo-start, the text n of its first child names an element tremolo-doublen. A
     * beat-group containing that element is merged into the group just before it, but only when
     * that earlier group holds the tremolo-start. The earlier group takes over all children and
     * the later d-end, and the emptied group is removed. Each tremolo-start needs a first child
     * with a node value.
     */
    public void PatchForTremoloDouble(Node melody){
        NodeList tremolo_starts =
            ((Element)melody).getElementsByTagName("tremolo-start");
        NodeList beat_groups =
            ((Element)melody).getElementsByTagName("beat-group");

                                    if(tremolo_starts.getLength()<1)
                                        return;
                                    for(int t=0;t<tremolo_starts.getLength();t++){
                                        Node tremolo_start = tremolo_starts.item(t);
                                        String n = tremolo_start.getFirstChild().getNodeValue();
                                        Node orner_beat_group =GetParentNode(tremolo_start,"beat-group");
                                        // Starts at 1 because a group merges into index b-1; a
                                        // removal shifts the live list, so b is stepped back.
                                        for(int b=1;b<beat_groups.getLength();b++){
                                            Node beat_group = beat_groups.item(b);
                                            NodeList tr_double_ns = ((Element)beat_group).
                                                getElementsByTagName("tremolo-double"+n);
                                            if(tr_double_ns.getLength() <1)
                                                continue;
                                            Node beat_group0 = beat_groups.item(b-1);
                                            if(!beat_group0.isSameNode(orner_beat_group))
                                                continue;
                                            NodeList c_nodes = beat_group.getChildNodes();
                                            // appendChild moves the child out of beat_group, so
                                            // cn-- rereads index 0 until the group is empty.
                                            for(int cn=0;cn<c_nodes.getLength();cn++){
                                                beat_group0.appendChild(c_nodes.item(cn));
                                                cn--;
                                            }
                                            ((Element)beat_group0).setAttribute("d-end",
                                                ((Element)beat_group).getAttribute("d-end"));
                                            beat_group.getParentNode().removeChild(beat_group);
                                            b--;
                                        }
                                    }

    }

    /**
     * Checks the node itself and up to six ancestors; returns null when braille-score is reached
     * first or nothing matches within seven steps.
     */
    private Node GetParentNode(Node node,String name){
        Node nd = node;
        for(int i=0;i<7;i++){
            String na = nd.getNodeName();
            if(na.equals(name))
        return nd;
            if(nd.getNodeName().equals("braille-score"))
                return null;
            nd = nd.getParentNode();
        }
        return null;
    }

    /**
     * Per measure, repeat building, the tremolo-double merge and the barline move run first, so
     * beat-group contents are final before joining. Each beat-group then gets symbol, all its
     * children's symbols in order. It also gets symbol0: the symbol0 of nodes up to and including
     * the first note or chord without a rest, then symbol for the rest. The children then lose
     * their symbols. attribute elements are joined the same way.
     */
    public void SymCodeCollectionOnBeatGroup(Document xmldoc,exec_paramter parameter){
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            NodeList measureL = ((Element)parts.item(pp)).
              getElementsByTagName("measure");

            for(int m=0; m<measureL.getLength();m++){
                Node measure = measureL.item(m);
                MakeMeasureRepeat(measure,parameter);

                                TremoloDoubleAndPostArticulationProcess tdp = new TremoloDoubleAndPostArticulationProcess();
                                tdp.MargeBeatGroupWithTremoloDouble(measure,parameter);


                MoveBarlineIntoBeatGroup(measure,parameter);

                NodeList beat_groupL =
                    ((Element)measure).getElementsByTagName("beat-group");
                String Symbol=new String(),Symbol0=new String();
                for(int i=0; i<beat_groupL.getLength();i++){
                     Node beat_group = beat_groupL.item(i);

                     // next walks the group's symbol nodes through NextSymbol bounded by
                     // beat-group; pre keeps the node visited just before it.
                     Node next = beat_group;
                     Node pre = null;
                     Symbol ="";
                     Symbol0 ="";
                     String word_first ="",word_last="";
                            int num_note=0;
                    for(int j=0;j<1000;j++){

                            pre = next;
                            next=NextSymbol(next,"beat-group");
                                                        // A pedal-stop directly followed by a pedal-start is
                                                        // removed and the start is used in its place. A
                                                        // pedal-stop not followed by a pedal-start that
                                                        // opens any group but the first is moved to the end
                                                        // of the previous group.
                                                        if(next!=null)if(next.getNodeName().equals("pedal-stop")){
                                                           Node next2 =  NextSymbol(next,"beat-group");
                                                            if(next2!=null){
                                                            if(next2.getNodeName().equals("pedal-start")){
                                                                next.getParentNode().removeChild(next);
                                                                next = next2;
                                                            }else if(pre.isSameNode(beat_group)
                                                                && i!=0){
                                                                  next.getParentNode().removeChild(next);
                                                                  beat_groupL.item(i-1).appendChild(next);
                                                                  next = next2;
                                                            }
                                                            }
                                                        }
                        // The walk ends at null; if the last symbol node was a word-full, the
                        // group is marked word-last.
                        if(next == null){
                            if(pre.getNodeName().equals("word-full")){
                                word_last ="true";
                            }
                            break;
                        }
                            // A word-full that is not the group's first symbol changes the end of
                            // what has been joined so far. A trailing 8080 or 80 becomes 0280;
                            // otherwise 0280 is appended. Example: ...1280 becomes ...120280. In
                            // the replacing cases symbol0 changes only when its own tail matches;
                            // in the appending case both get 0280. A word-full as first symbol
                            // marks the group word-first.
                            if(next.getNodeName().equals("word-full")){
                                if(j!=0){
                                            int leng = Symbol.length();
                                            int leng0 = Symbol0.length();
                                                if(leng>4 && Symbol.subSequence(leng-4,leng).equals("8080")){
                                                    Symbol =Symbol.substring(0,leng-4)+"0280";
                                                              if(leng0>4 && Symbol0.subSequence( leng0-4,leng0).equals("8080")){
                                                Symbol0 =Symbol0.substring(0,leng0-4)+"0280";
                                                              }
                                                }else
                                                if (leng>2 && Symbol.subSequence( leng-2,leng).equals("80")){
                                                    Symbol =Symbol.substring(0,leng-2)+"0280";
                                                              if(leng0>2 && Symbol0.subSequence( leng0-2,leng0).equals("80")){
                                                Symbol0 =Symbol0.substring(0,leng0-2)+"0280";
                                                              }
                                                }else{
                                                    Symbol = Symbol+"0280";
                                                    Symbol0 = Symbol0+"0280";
                                                }
                                }else{
                                    word_first="true";
                                }
                            }

                            // Once a note or chord without a rest has been added, later nodes
                            // contribute their symbol to symbol0 instead of their symbol0.
                            if(num_note ==0){
                                Symbol0 +=((Element)next).getAttribute("symbol0");
                                if(CheckNote(next))
                                    num_note++;
                            }else{
                                Symbol0 +=((Element)next).getAttribute("symbol");
                            }
                            Symbol +=((Element)next).getAttribute("symbol");
                    }

                    // The limit is (page_width-7)*2 characters, e.g. 50 for page_width 32. A
                    // longer group gets no symbol and its children keep theirs, so layout places
                    // them one by one.
                    if(Symbol.length()>(parameter.page_width-7)* 2 ){
                           continue;//page width over so not use symbol
                       }

                       ((Element)beat_group).setAttribute("symbol",Symbol);
                       ((Element)beat_group).setAttribute("symbol0",Symbol0);
                       if(!word_first.equals("")){
                           ((Element)beat_group).setAttribute("word-first",word_first);
                       }
                       if(!word_last.equals("")){
                           ((Element)beat_group).setAttribute("word-last",word_last);
                       }
             // the symbols are now held by the beat group, remove them from its nodes
                       next = beat_group;
                       for(int j1=0;j1<1000;j1++){

                        next=NextSymbol(next,"beat-group");
                        if(next==null)
                            break;
                        ((Element)next).removeAttribute("symbol0");
                        ((Element)next).removeAttribute("symbol");
                    }
                }

                NodeList attL =
                    ((Element)measure).getElementsByTagName("attribute");

                // Each attribute element joins its own symbol with its descendants': symbol0 of
                // the first descendant, then symbol of the others; the walk is capped at 100
                // nodes.
                for(int i=0;i<attL.getLength();i++){
                    Node att=attL.item(i);
                    Node next=att;
                    Symbol=((Element)att).getAttribute("symbol");
                    Symbol0=Symbol;
                    for(int j=0;j<100;j++) {
                        next=NextSymbol(next,"attribute");

                        if(next==null)
                            break;
                            if(j==0)
                                Symbol0 +=((Element)next).getAttribute("symbol0");
                            else
                                Symbol0 +=((Element)next).getAttribute("symbol");

                        Symbol +=((Element)next).getAttribute("symbol");
                    }
                    // A direct key or time child adds a trailing 80 to both joined strings.
                    Node key = selectCNode(att,"key",null);
                    Node time = selectCNode(att,"time",null);
                    if(key ==null && time ==null){
                        ((Element)att).setAttribute("symbol",Symbol);
                        ((Element)att).setAttribute("symbol0",Symbol0);
                    }
                    else{
                        ((Element)att).setAttribute("symbol",Symbol+"80");
                        ((Element)att).setAttribute("symbol0",Symbol0+"80");
                    }
                    // The descendants' symbols are dropped once the attribute holds them, so
                    // layout does not place them twice.
                    next = att;
                    for(int j=0;j<100;j++) {

                        next=NextSymbol(next,"attribute");
                        if(next==null)
                            break;
                        ((Element)next).removeAttribute("symbol0");
                        ((Element)next).removeAttribute("symbol");
                    }
                }

            }
        }
    }

    /**
     * True only for a note or chord element that contains no rest descendant.
     */
    private boolean CheckNote(Node node){
                            NodeList notes =
                            ((Element)node).getElementsByTagName("rest");
                            if(notes.getLength()!=0)
                                return false;
                            if(node.getNodeName().equals("note"))
                                return true;
                            if(node.getNodeName().equals("chord"))
                                return true;
        return false;
    }

    /**
     * Looks at direct children only and returns the first whose tag is word, or nu when none
     * matches.
     */
    public Node selectCNode(Node n,String word,Node nu){
        NodeList nl = n.getChildNodes();
        for(int e=0;e<nl.getLength();e++){
            if(nl.item(e).getNodeName().equals(word)){
                return nl.item(e);
            }
        }
        return nu;
    }

    /**
     * Sets each measure's div and beats from the latest time signature, and marks the melodies of
     * measures shorter than that signature as pickup. It then splits forward elements until each
     * is either inside one beat or aligned at both ends and no longer than whole_divs.
     */
    public void DivideForwardOnBeatAndMeasureAttr(Document xmldoc,exec_paramter parameter){
/* put beats division ex:16
 * search forward node and divide it on beats
 * in:0:n:m:  out:0:n mm:m+n
 */
        NodeList AttL = xmldoc.getElementsByTagName("time");
        // The document's first time element sets the beat state before any measure is read;
        // without one, the field defaults apply.
        Node node = null;
        if(AttL.getLength()!=0){
            node = AttL.item(0);
            CheckBeatDivision(node);
        }
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            NodeList MeasureL =((Element)parts.item(pp)).getElementsByTagName("measure");
            // whole_divs is four times divisions. The default 4000 holds until a measure has a
            // divisions element, and the last value read carries over to later measures of the
            // same part.
            int whole_divs = 16 * 250;

            for(int mm=0;mm<MeasureL.getLength();mm++){
                Node measure= MeasureL.item(mm);

            NodeList atts= ((Element)measure).getElementsByTagName("divisions");
            if(atts.getLength()!=0)
                try{
                whole_divs = 4* Integer.parseInt(atts.item(0).getFirstChild().getNodeValue());
                }catch (NumberFormatException e){}


                AttL = ((Element)measure).getElementsByTagName("time");
                if(AttL.getLength()!=0){
                    node = AttL.item(0);
                    CheckBeatDivision(node);
                }
                ((Element)measure).setAttribute("div",
                        String.valueOf(post_div));

                ((Element)measure).setAttribute("beats",
                        String.valueOf(beats));

                // mark the melodies of a pickup measure
                if(beat_type !=0){
                    // m_div is the full measure length from the time signature, e.g. div 4 with 3
                    // beats of type 4 gives 4*4*3/4 = 12. A numeric measure_duration below that
                    // marks every melody of the measure pickup="true"; a non-numeric one is
                    // ignored.
                    int m_div = div *4*beats/beat_type ;
                    Node md= ((Element)measure).getElementsByTagName("measure_duration").item(0);

                    String md_div = ((Element)md).getAttribute("dur");
                    if(!md_div.equals(String.valueOf(m_div))){
                        try{
                            int mdd =Integer.parseInt(md_div);
                            if(mdd<m_div){
                                NodeList melodies = ((Element)measure).getElementsByTagName("melody");
                                for(int me=0;me<melodies.getLength();me++){
                                    Node  melody= melodies.item(me);
                                    ((Element)melody).setAttribute("pickup","true");
                                }
                            }
                        }catch(NumberFormatException nu){
                        }
                    }
                }


            NodeList melodyL = ((Element)measure).getElementsByTagName("melody");

            for(int i=0; i<melodyL.getLength();i++){
                Node melody = melodyL.item(i);

                int divf = Integer.parseInt(((Element)
                    melody.getParentNode().getParentNode()).getAttribute("div"));

                NodeList nodeL = melody.getChildNodes();

                for(int j = 0;j<nodeL.getLength();j++){
                    node = nodeL.item(j);

                    if(node.getNodeName().equals("#text"))
                        continue;
                    int dstart = Integer.parseInt(((Element)node).getAttribute("d-start"));
                    int dend = Integer.parseInt(((Element)node).getAttribute("d-end"));

                    // divide a forward node that crosses a beat
                    if(node.getNodeName().equals("forward")){
                        // t_dend is the split point. By default it is the last beat boundary at or
                        // before dend. It is the next boundary after dstart when dstart is
                        // off-beat, and one beat past dstart for an on-beat forward longer than
                        // whole_divs.
                        int t_dend = dend/divf *divf;


                        // A forward is split only when an end is off-beat or it is longer than
                        // whole_divs, and it also spans a boundary or is too long. A forward
                        // inside one beat, like 1-3 with divf 4, stays whole.
                        if(((dstart % divf !=0) || (dend % divf !=0))
                            || (dend-dstart>whole_divs)){
                            if(dstart/divf != (dend-1)/divf || dend-dstart>whole_divs){

                            if(dstart % divf !=0){
                                t_dend = (dstart/divf +1)*divf;
                            }else if (dend-dstart>whole_divs){
                                    t_dend =dstart+ divf;
                            }
                        Node dur = GetFirstNodeByName(node,"duration");

                        int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                        int dur_1st =t_dend-dstart;
                        int dur_2nd =total_dur- dur_1st;
                        // The clone holds the first piece and goes before the node, which keeps
                        // the rest; the loop then meets the shortened node at j+1 and can split it
                        // again. Example with divf 4: 2-10 becomes 2-4, 4-8 and 8-10. The first
                        // piece's duration is t_dend-dstart, so the duration text must use the
                        // same units as d-start and d-end.
                        Node inserted_node = node.cloneNode(true);

                        Node duration = GetFirstNodeByName(inserted_node,"duration");
                        duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));
                        ((Element)inserted_node).setAttribute("d-end",
                                String.valueOf(t_dend));
                        node.getParentNode().insertBefore(inserted_node,node);
                        ((Element)node).setAttribute("d-start",String.valueOf(t_dend));
                        dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
                        }
                    }
                }}
            }
        }

        }
    }

    /**
     * Splits forwards that cross a beat with an off-beat end, with no whole_divs limit, beats
     * attribute or pickup marking; it returns at once when the document has no time element.
     */
    public void DivideForwardOnBeat_Org(Document xmldoc,exec_paramter parameter){
/* put beats division ex:16
 * search forward node and divide it on beats
 * in:0:n:m:  out:0:n mm:m+n
 */

        NodeList AttL = xmldoc.getElementsByTagName("time");
        if(AttL.getLength()==0)
            return;
        Node node = AttL.item(0);

        CheckBeatDivision(node);

        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            NodeList MeasureL =((Element)parts.item(pp)).getElementsByTagName("measure");

            for(int mm=0;mm<MeasureL.getLength();mm++){
                Node measure= MeasureL.item(mm);

                AttL = ((Element)measure).getElementsByTagName("time");
                if(AttL.getLength()!=0){
                    node = AttL.item(0);
                    CheckBeatDivision(node);
                }
                ((Element)measure).setAttribute("div",
                        String.valueOf(post_div));

            NodeList melodyL = ((Element)measure).getElementsByTagName("melody");

            for(int i=0; i<melodyL.getLength();i++){
                Node melody = melodyL.item(i);

                int divf = Integer.parseInt(((Element)
                    melody.getParentNode().getParentNode()).getAttribute("div"));

                NodeList nodeL = melody.getChildNodes();

                for(int j = 0;j<nodeL.getLength();j++){
                    node = nodeL.item(j);

                    if(node.getNodeName().equals("#text"))
                        continue;
                    int dstart = Integer.parseInt(((Element)node).getAttribute("d-start"));
                    int dend = Integer.parseInt(((Element)node).getAttribute("d-end"));

                    // divide a forward node that crosses a beat
                    if(node.getNodeName().equals("forward")){
                        if((dstart % divf !=0 || dend % divf !=0)
                            && dstart/divf != (dend-1)/divf){ // not devide dstart/divf == dend/divf

                            int t_dend = dend/divf *divf;
                            if(dstart % divf !=0){
                                t_dend = (dstart/divf +1)*divf;
                            }

                        Node dur = GetFirstNodeByName(node,"duration");

                        int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                        int dur_1st =t_dend-dstart;
                        int dur_2nd =total_dur- dur_1st;
                        Node inserted_node = node.cloneNode(true);

                        Node duration = GetFirstNodeByName(inserted_node,"duration");
                        duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));
                        ((Element)inserted_node).setAttribute("d-end",
                                String.valueOf(t_dend));
                        node.getParentNode().insertBefore(inserted_node,node);
                        ((Element)node).setAttribute("d-start",String.valueOf(t_dend));
                        dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
                        }

                    }
                }
            }
        }

        }
    }

    /**
     * Reads beats and beat-type from the number attribute of those elements, and divisions from
     * the text of the first divisions element under the time element's parent. Any missing or
     * non-numeric value keeps the previous one. beat_type must not be 0 when post_div is computed.
     */
    public void CheckBeatDivision(Node node){
        if(node==null)
            return;
        if(!node.getNodeName().equals("time"))
            return;
        NodeList beatL = ((Element)node).getElementsByTagName("beats");
        NodeList beattypeL = ((Element)node).getElementsByTagName("beat-type");
        NodeList divL = ((Element)node.getParentNode()).getElementsByTagName("divisions");

        if(beatL.getLength()!=0){
            try{
                beats = Integer.parseInt(((Element)beatL.item(0)).getAttribute("number"));
            }catch(NumberFormatException n) {
            }
        }
        if(beattypeL.getLength()!=0){
            try{
                beat_type = Integer.parseInt(((Element)beattypeL.item(0)).getAttribute("number"));
            }catch(NumberFormatException n) {
            }
        }
        if(divL.getLength()!=0){
            try{
                div = Integer.parseInt(divL.item(0).getFirstChild().getNodeValue());
            }catch(NumberFormatException n) {
            }
        }

         // Integer division: div 4 with beat_type 4 gives 4, with beat_type 8 gives 2, while div 1
         // with beat_type 8 gives 0.
         post_div = 4*div /beat_type;


         // post_div switches to 12*div/beat_type, three times as long, in two cases. One is 3-beat
         // or eighth-based time where the plain value came out 0, e.g. div 1 over 8 gives 1. The
         // other is beats a multiple of 3 other than 3, e.g. 6/8 with div 2 gives 3.
         int post_div_3 = 12*div /beat_type;
         if((beats==3||beat_type==8)&& post_div==0)
             post_div = post_div_3;

         if(beats!=3){
            if((beats%3) ==0)
             post_div = post_div_3;
        }
    }

    /**
     * Merges consecutive measures of each part into the measure that starts their line. The start
     * measure keeps its element; later measures hand over their measure_duration, righthand and
     * lefthand and are then removed. number_end records the last merged measure's num_seq or
     * number. Nothing happens when num_measure_per_line is 1.
     */
    public void ReconstructMeasuresInLine(Document xmldoc
        ,exec_paramter parameter){
        if(parameter.num_measure_per_line==1)
            return;
        NodeList PartsList =
            xmldoc.getElementsByTagName("part");

        for(int i0=0;i0<PartsList.getLength();i0++){
            Node part = PartsList.item(i0);
            int count=0;
            int id=0;
            NodeList measures = ((Element)part).getElementsByTagName("measure");
            Node dest_right = null;
            Node dest_left = null;
            Node dest_measure = null;
            int num_measure_par_line=parameter.num_measure_per_line;
            for(int i=0;i<measures.getLength();i++){
                Node measure = measures.item(i);

                if(num_measure_par_line==100){// line define, on xml-score
                    // A line starts at the first measure and at each measure whose number minus 1
                    // equals the current NumMeasureLines entry. Once all entries are used, the
                    // mode switches to five measures per line. number must be an integer here.
                    if(count ==0||
                        (Integer.parseInt(((Element)measure).getAttribute("number"))-1)
                            ==parameter.NumMeasureLines[id])
                    {
                        if(count!=0){
                            id++;
                        }
                        dest_measure = measure;
                    dest_right =GetFirstNodeByName(measure, "righthand");
                    dest_left =GetFirstNodeByName(measure, "lefthand");


                    count = 1;

                    if(id== parameter.NumMeasureLines.length){
                        num_measure_par_line =5;
                    }
                    continue;
                    }

                }
                else if((((Element)measure)
                    .getAttribute("restart").equals("true"))
                    ||(count % num_measure_par_line) ==0
                        ){
                    // Otherwise restart="true" or count divisible by num_measure_per_line starts a
                    // line. With 3, count is 1 at a start and reaches 3 after two merges, so
                    // measures 1-3 share a line and 4 starts the next.
                    dest_measure = measure;
                    dest_right =GetFirstNodeByName(measure, "righthand");
                    dest_left =GetFirstNodeByName(measure, "lefthand");
                    count = 1;
                    continue;
                }
            // Durations go before the destination's first right hand, right hands before its first
            // left hand, and left hands at the end. The merged measure therefore holds all
            // durations, then all right hands, then all left hands, each in measure order. The
            // first measure of a part always starts a line, so the destinations are set before
            // use.
            Node measure_dur = GetFirstNodeByName(measure,"measure_duration");;
            Node righthand = GetFirstNodeByName(measure, "righthand");
            Node lefthand = GetFirstNodeByName(measure, "lefthand");

            if(measure_dur!=null){
                measure_dur.getParentNode().removeChild(measure_dur);
            dest_right.getParentNode().insertBefore(measure_dur,dest_right);
            }
            if(righthand!=null){
                righthand.getParentNode().removeChild(righthand);
            dest_measure.insertBefore(righthand,dest_left);
            }
            if(lefthand!=null){
                lefthand.getParentNode().removeChild(lefthand);
                dest_measure.appendChild(lefthand);
            }
            String measure_num="";
            if(((Element)measure).hasAttribute("num_seq"))
            measure_num =
                ((Element)measure).getAttribute("num_seq");
            else
            measure_num =
                ((Element)measure).getAttribute("number");

                ((Element)dest_measure).setAttribute("number_end",measure_num);

            count++;
            measure.getParentNode().removeChild(measure);
            // The measure leaves the live list, so i is stepped back to read the next one at the
            // same index.
            i--;
            }
        }
    }

    /**
     * First descendant with that tag in document order, or null; node must be an Element.
     */
    public Node GetFirstNodeByName(Node node,String name){
        NodeList nodelist =((Element)node).getElementsByTagName(name);
        if(nodelist.getLength()==0)
            return null;
        return nodelist.item(0);
    }


    /**
     * Inserts CR elements with symbol 81, which the layout pass treats as line starts. Two go
     * before the first attribute of every part but the first when multipart_selection is 0, and
     * one before each part's first measure. One more goes at the end of every measure, and one
     * before the lefthand of measures without dummy hands. With multipart_selection 0 and a
     * non-zero partnumber_selection, only the chosen part is kept, moved to the front. Lines and
     * pages are laid out last.
     */
    public void SetNewline_Multi2Part(Document xmldoc,exec_paramter parameter){

        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int i0=0;i0<parts.getLength();i0++){
            if(i0!=0&&parameter.multipart_selection==0){
                NodeList attrs = ((Element)parts.item(i0))
                    .getElementsByTagName("attribute");
                if(attrs.getLength()!=0){
                    Node att =attrs.item(0);
                    Node CRb =xmldoc.createElement("CR");
                    ((Element)CRb).setAttribute("symbol","81");
                    att.getParentNode().insertBefore(CRb,att);
                    CRb =xmldoc.createElement("CR");
                    ((Element)CRb).setAttribute("symbol","81");
                    att.getParentNode().insertBefore(CRb,att);

                }
            }
            NodeList measures = ((Element)parts.item(i0)).getElementsByTagName("measure");
            Node CRa = xmldoc.createElement("CR");
            ((Element)CRa).setAttribute("symbol","81");
            // Each part must contain at least one measure, or this insert fails.
            Node f_measure =measures.item(0);
            f_measure.getParentNode().insertBefore(CRa,f_measure);

            for(int i=0;i<measures.getLength();i++){
                Node measure = measures.item(i);

                NodeList nodes=measure.getChildNodes();

                Node CR =xmldoc.createElement("CR");
                ((Element)CR).setAttribute("symbol","81");
                    measure.appendChild(CR);

                    boolean dum= false;
                    int i_left = 0;
                    // Children are scanned until the lefthand; a dummy righthand or lefthand
                    // suppresses the CR between hands. With no lefthand, i_left stays 0 and the CR
                    // goes before the first child.
                    for(int j=0;j<nodes.getLength();j++){
                        Node node = nodes.item(j);
                        String n_name =node.getNodeName();
                         if(n_name.equals("#text"))
                        continue;

                        if(n_name.equals("righthand")){
                             if(((Element)node).getAttribute("type").equals("dummy")){
                                    dum = true;
                             }
                        }

                         if(n_name.equals("lefthand")){
                            i_left = j;
                            if(((Element)node).getAttribute("type").equals("dummy")){
                                    dum = true;
                            }
                            break;
                 }
                   }
                    if(!dum){
                        Node CR1 =xmldoc.createElement("CR");

                        ((Element)CR1).setAttribute("symbol","81");
                        Node node = nodes.item(i_left);
                    measure.insertBefore(CR1,node);
                   }
            }
        }


        if(parameter.multipart_selection==0 && parameter.partnumber_selection!=0){
            // r is the 0-based index of the selected part. Moving it before part 0 changes
            // document order, so the live parts list starts with it and the loop removes all
            // others.
            int r = parameter.partnumber_selection-1;
            if(r!=0){
            Node part1 = parts.item(r);
            Node part0 = parts.item(0);

            part1.getParentNode().removeChild(part1);

            part0.getParentNode().insertBefore(part1,part0);
            }

            for(int i=1;i<parts.getLength();i++){
                Node part =parts.item(i);
                part.getParentNode().removeChild(part);
                i--;
            }
            if(r!=0){
                // The moved part got two CRs before its first attribute above; removing its first
                // two child nodes drops them when that attribute opens the part.
                Node part = parts.item(0);
                for(int i=0;i<2;i++){
                  Node CR =part.getFirstChild();
                  CR.getParentNode().removeChild(CR);
                }
            }
        }

    //set length of line
    CheckAndSetLineLength(xmldoc,parameter);


    }
    /**
     * Resets the line width and the shared walk flag, then lays out from the braille-score root.
     */
    private void CheckAndSetLineLength(Document xmldoc
                     ,exec_paramter parameter){
        char_length=0;
        first=false;
        NodeList nodes=xmldoc.getElementsByTagName("braille-score");
        Node firstnode=nodes.item(0);
        CheckAndSetLineLength_v2(xmldoc,firstnode,parameter);

    }

    /**
     * Returns the next node after node, in depth-first order over the whole score, that has a
     * symbol attribute, or null at the end; first is cleared whenever null is returned so a new
     * walk can start at the root.
     */
    private Node NextSymbolAll(Node node) {

    if (node==null){
        first=false;
        return null;
    }

        Node next=NextSymbolAll0(node);
        if (next==null) {
            first=false;
            return null;
        }

        do {
            String nodename=next.getNodeName();
            if (!nodename.equals("#text") && ((Element)next).hasAttribute("symbol")){
                return next;
            }
            next=NextSymbolAll0(next);
        } while (next!=null);

     first=false;
        return null;
 }

        /**
         * One step of the walk. A time element updates the beat fields, and the braille-score root
         * is entered once, with a second visit ending the walk. Text, note, chord and CR nodes are
         * not descended into. Other nodes go to their first child, then their next sibling, then
         * up to 20 ancestors' next siblings.
         */
        private Node NextSymbolAll0(Node node) {
        String nodename=node.getNodeName();

        if(nodename.equals("time")){
            CheckBeatDivision(node);
        }
        int post_beat=post_div;

        if (nodename.equals("braille-score")) {
            if (first) {
                return null;
            }
            first=true;
        }
        if (nodename.equals("#text") || nodename.equals("note") ||
            nodename.equals("chord") || nodename.equals("CR")) {
            Node next=node.getNextSibling();
            if (next!=null)
                return next;

            for (int i=0;i<20;i++) {
                node=node.getParentNode();
                if(node.getNodeName().equals("braille-score"))
                    return null;
                next=node.getNextSibling();
                if (next!=null)
                    return next;
            }
        }
        Node next=node.getFirstChild();
        if (next!=null)
            return next;
        next=node.getNextSibling();
        if (next!=null)
            return next;

            for (int i=0;i<20;i++) {
                 node=node.getParentNode();
                 if(node.getNodeName().equals("braille-score"))
                    return null;
                next=node.getNextSibling();
                if (next!=null)
                    return next;
            }

        System.out.println("############# traverse error in NextSymbol(Node node) ###########");
        return null; // Should not come here
    }

    /**
     * Last node with a symbol attribute passed by the layout loop; its symbol can still be changed
     * when the next node is placed.
     */
    private Node PostNode = null;
    /**
     * Set when a walk first enters its root tag and cleared on every null result. A walk left
     * unfinished keeps it set, and the next walk starting at a node with that tag then returns
     * null at once.
     */
    private boolean first=false;

    /**
     * Line-break codes placed before the indent S_space: cr5 for a break inside a hand, cr_no5
     * when the broken node is a direct child of a measure, follows an attribute or buwake group,
     * or when the break goes before a hand.
     */
    private final static String cr5 ="0281";
    private final static String cr_no5 ="81";

    /**
     * Same walk as NextSymbolAll, but bounded by node_name: climbing stops at an element with that
     * tag, so callers get only symbol nodes inside one beat-group, melody, hand or attribute.
     * Callers loop until null to clear first.
     */
    public Node NextSymbol(Node node,String node_name){

        if (node==null){
            first=false;
            return null;
        }

     Node next=NextSymbol0(node,node_name);
     if (next==null) {
        first=false;
         return null;
     }

     do {
         String nodename=next.getNodeName();
        if (!nodename.equals("#text") && ((Element)next).hasAttribute("symbol")){
            return next;
        }
        next=NextSymbol0(next,node_name);
     } while (next!=null);

     first=false;
    return null;
    }

    /**
     * Unlike NextSymbolAll0, it returns null quietly when 20 levels of climbing find no sibling.
     */
    private Node NextSymbol0(Node node,String node_name) {
        String nodename=node.getNodeName();

        if(nodename.equals("time")){
            CheckBeatDivision(node);
        }
        int post_beat=post_div;

        if (nodename.equals(node_name)) {
            if (first) {
                return null;
            }
            first=true;
        }
        if (nodename.equals("#text") || nodename.equals("note") ||
            nodename.equals("chord") || nodename.equals("CR")) {
            Node next=node.getNextSibling();
            if (next!=null)
                return next;

            for (int i=0;i<20;i++) {
                node=node.getParentNode();
                if(node.getNodeName().equals(node_name))
                    return null;
                next=node.getNextSibling();
                if (next!=null)
                    return next;
            }
        }
        Node next=node.getFirstChild();
        if (next!=null)
            return next;
        next=node.getNextSibling();
        if (next!=null)
            return next;

            for (int i=0;i<20;i++) {
                 node=node.getParentNode();
                 if(node.getNodeName().equals(node_name))
                    return null;
                next=node.getNextSibling();
                if (next!=null)
                    return next;
            }

        return null;
    }

    /**
     * Next page number to assign; after layout it is one more than the last number given to a
     * page.
     */
    private int num_page=1;

    /**
     * Walks every symbol node in document order. char_length holds the used width and num_line the
     * lines on the current page. When a node would bring the width to 2*page_width or more, a CR
     * with indent S_space is inserted before it or before the previous hand, and the width is
     * recomputed. At each CR, num_line is checked against page_length and a page-header may go
     * after the previous CR.
     */
    private void CheckAndSetLineLength_v2(Document xmldoc,Node s_node
                     ,exec_paramter parameter){

        int page_width_ = parameter.page_width;
        // page_width_ is used only to wrap titles; five is added for multipart_selection 1 or 3.
        if(parameter.multipart_selection==1||parameter.multipart_selection==3)
            page_width_ = parameter.page_width+5;
        boolean node_after_cr =false;
        boolean node_after_cr0 =false;
        Node node = NextSymbolAll(s_node);
        PageAndLineNumber PH = new PageAndLineNumber();
        if(parameter.multipart_selection==1||parameter.multipart_selection==3)
            PH.PageHeaderSW(false);

        int num_line = 1;
        num_page = 1;
        int Post_num_line =1;
        // Last CR or forced line start; a page header is inserted right after it when the page
        // overflows.
        Node PostCR = null;


        int space = 0;
        String S_space = "";
        // Page 1 is assigned at the first symbol node; later headers take num_page from 2 on.
        PH.SetPageNumber(xmldoc,node,num_page,parameter);
        num_page ++;
        int next_width = 0;
        boolean word_last= false;
        boolean word_first=false;

        boolean node1st_in_part = false;

        for(int k=0;k<1000000;k++){
            if(node==null){
        return;
    }
             String nodename = node.getNodeName();

             if(nodename.equals("#text")){
                 node = NextSymbolAll(node);
                 continue;
             }
             // A word-full after a symbol node that is not a hand or CR joins to it. If the
             // previous symbol does not end in 80, it gets 0280 and continue="end", so a break
             // right there can remove it again. A word-full symbol not starting with 66 and marked
             // s66="first" then loses its first two characters.
             if(!(post_node.equals("righthand")||post_node.equals("lefthand")
                     ||post_node.equals("CR"))&&
                 (node.getNodeName().equals("word-full"))&&true){

                 String psym = ((Element)PostNode).getAttribute("symbol");
                 if(psym.length()>1 && !psym.substring(psym.length()-2).equals("80")){
                     ((Element)PostNode).setAttribute("symbol",psym+"0280");
                     ((Element)PostNode).setAttribute("continue","end");
                    char_length+=4;

                    String word = ((Element)node).getAttribute("symbol");
                    if(word.length()>1 && !word.substring(0,2).equals("66")
                     &&  ((Element)node).getAttribute("s66").equals("first"))
                        ((Element)node).setAttribute("symbol",word.substring(2));

                 }
             }


            // With multipart_selection 2, the attribute opening a part whose id is not P1 is
            // handled like a CR with num_line at page_length. That forces a page header after the
            // previous CR, after which num_line restarts at 0.
            if(parameter.multipart_selection==2&&
                nodename.equals("attribute")&&
                 node.getParentNode().getNodeName().equals("part")){
                 Node part = node.getParentNode();
                 if(!((Element)part).getAttribute("id").equals("P1")){
                 node1st_in_part =true;
                 num_line = parameter.page_length;

                 }
            }

             // Hands set the continuation indent. space is reset from the first righthand of
             // measure number 1 and otherwise only grows to the longest hand symbol seen. S_space
             // is space/2 copies of 80; e.g. 4-character hand symbols give 8080. With dan 1 or -1,
             // a 2-character space gets one more 80.
             if(nodename.equals("righthand")||nodename.equals("lefthand")){

                if(((Element)node.getParentNode())
                   .getAttribute("number").equals("1")){
                    NodeList mesL = ((Element)node.getParentNode())
                                     .getElementsByTagName("righthand");
                   space = ((Element)mesL.item(0))
                           .getAttribute("symbol").length();
                 }
               String sym_string = ((Element)node).getAttribute("symbol");
               int sym_len= sym_string.length();
               if(space <sym_len)
                   space = sym_len;
               S_space ="";
               for(int i=0;i<space/2;i++)
                   S_space += "80";

                if(parameter.dan==1 || parameter.dan ==-1)
                  if(space ==2)
                    S_space +="80";
                // A 2-character hand symbol right after a CR is blanked, and the line width
                // restarts at 0.
                if(post_node.equals("CR")){
                    if(sym_string.length()==2){
                        ((Element)node).setAttribute("symbol","");
                        char_length=0;
                    }
                }
               node_after_cr0=true;
              }

             // A CR or the forced attribute starts a line and resets the widths. When num_line
             // exceeds page_length-1 with multipart_selection 0 or 2, a page-header is inserted
             // right after the previous CR.
             if(nodename.equals("CR")||node1st_in_part){
                node_after_cr0=true;
                char_length = 0;
                next_width = 0;
                Node tnode= node;
                 for(int jjj=0;jjj<12;jjj++){
                     if(tnode.getNodeName().equals("part"))
                         break;
                    tnode = tnode.getParentNode();
                 }
                    tnode = node;
                 for(int jjj=0;jjj<4;jjj++){
                     if(tnode.getNodeName().equals("braille-score"))
                         break;
                     if(tnode.getNodeName().equals("measure"))
                         break;
                    tnode = tnode.getParentNode();
                 }
                if(PostCR!=null){
                if(( num_line > parameter.page_length-1)
                  && (parameter.multipart_selection==2
                  || parameter.multipart_selection==0))
                {
                    Node PHN =xmldoc.createElement("page-header");
                    Node n_node = PostCR.getNextSibling();
                    if(n_node!=null){
                        n_node.getParentNode().insertBefore(PHN,n_node);
                    }else{
                        PostCR.getParentNode().appendChild(PHN);
                    }
                    // The header line is preceded by page_length-Post_num_line-1 copies of 81;
                    // e.g. page_length 25 and Post_num_line 20 give four.
                    String line = PH.SetPageHeader(PHN,num_page, parameter);
                    // pad the rest of the page with empty lines
                    for(int j=1;j<parameter.page_length-Post_num_line;j++){
                        line="81" + line;
                    }
                    ((Element)PHN).setAttribute("symbol",line);

                    num_page++;

                    // Lines counted since the previous CR move to the new page.
                    num_line-=Post_num_line;
                    if(node1st_in_part){//local page header
                        num_line = 0;
                    }
                    node1st_in_part=false;
                }
                }
             // This node becomes the place where a later page header would go.
             PostCR = node;
                 Post_num_line = num_line;
                 num_line ++; // for measure line

                if(((Element)node).hasAttribute("symbol")){
                    post_node = node.getNodeName();
                    PostNode = node;
                }

                node = NextSymbolAll(node);
             }else{

                String sym = ((Element)node).getAttribute("symbol");

                // Titles are wrapped on their own. Text without 81 is cut into chunks of
                // 2*page_width_-2 characters, each followed by a fixed code sequence and counted
                // as a line, and a non-empty title adds two more lines. Text with 81 is cut after
                // each 81, and pieces longer than 2*page_width_ are cut the fixed way. At most 15
                // pieces are handled.
                if(node.getNodeName().equals("title")){
                    // use modified page-width
                    String t_sym="";
                    int num_l = sym.indexOf("81");
                    if(num_l <0){

                        if(!sym.equals(""))
                            num_line+=2;
                        for(int i=0;i<15;i++){
                            int num = sym.length();
                            if(num <=2* page_width_){
                                t_sym +=sym;
                                break;
                            }
                             t_sym += sym.substring(0,2* page_width_-2) + "8180808080808080";
                             sym= sym.substring(2* page_width_-2);
                             num_line ++;
                        }

                    }else{
                 for(int i=0;i<15 && sym.length()>=1;i++){
                     num_l =sym.indexOf("81");

                     if(num_l <0)
                         num_l = sym.length()-2;

                    if(num_l > 2* page_width_ ){
                            int num = sym.length();
                            if(num <=2* page_width_){
                                t_sym +=sym;
                                break;
                            }
                             t_sym += sym.substring(0,2* page_width_-2) + "8180808080808080";
                             sym= sym.substring(2*page_width_-2);
                            num_line++;
                        }
                     else{
                        t_sym +=sym.substring(0,num_l+2);
                        sym = sym.substring(num_l+2);
                        num_line++;
                    }
                 }
                }
                ((Element)node).setAttribute("symbol",t_sym);
                char_length =0;

                 if(((Element)node).hasAttribute("symbol")){
                    post_node = node.getNodeName();
                    PostNode = node;
                }

                 node = NextSymbolAll(node);
                    continue;
               }
               String sym0 = ((Element)node).getAttribute("symbol0");

                // next_width starts from the used width and gets this node's symbol length added
                // before the break test.
                next_width=char_length;
               Node next = null;
               if(!nodename.equals("braille-score"))
                     next= NextSymbolAll(node);


               // A hand that opens a line loses its repeat and its melodies' repeats unless
               // measure_repeat is 3, so a line does not start with a measure repeat.
               if(post_node.equals("CR")){
                node_after_cr0 = true;
                   if((node.getNodeName().equals("lefthand")||
                     node.getNodeName().equals("righthand"))&&
                     parameter.measure_repeat !=3){
                    if(((Element)node).hasAttribute("repeat"))
                        ((Element)node).removeAttribute("repeat");
                    NodeList melL = ((Element)node).getElementsByTagName("melody");
                     for(int jj=0;jj<melL.getLength();jj++){
                            Node mel = melL.item(jj);
                            if(((Element)mel).hasAttribute("repeat"))
                                ((Element)mel).removeAttribute("repeat");
                     }
                   }
               }
               // A lefthand after a dummy node, other than a righthand, restarts the width from
               // its symbol0 length and drops its repeat unless measure_repeat is 3.
               if(!post_node.equals("righthand")&&
                     node.getNodeName().equals("lefthand")&&
                     ((Element)PostNode).getAttribute("type").equals("dummy")){
                    next_width = sym0.length();
                        if(((Element)node).hasAttribute("repeat")&& parameter.measure_repeat !=3)
                        ((Element)node).removeAttribute("repeat");
               }
               boolean repeat=false;
               // A hand or melody with a repeat string shows it after its symbol, with 80 before
               // it in symbol0. With measure_repeat 2 or more, a hand with two or more melodies
               // shows just 66. Such a node is then left with NextSymbolRepeat, so its children
               // are not laid out.
               if((node.getNodeName().equals("lefthand")||node.getNodeName().equals("righthand")
                    || node.getNodeName().equals("melody"))
               && !((Element)node).getAttribute("repeat").equals("")){
                    String rep = ((Element)node).getAttribute("repeat");
                    if(parameter.measure_repeat>=2 && !node.getNodeName().equals("melody")){
                        if(nodename.equals("lefthand")||nodename.equals("righthand")){
                            NodeList mel = ((Element)node).getElementsByTagName("melody");
                            if(mel.getLength()>=2){
                                rep = "66";
                                ((Element)node).setAttribute("repeat",rep);
                            }
                        }else{
                        rep = "66";
                        ((Element)node).setAttribute("repeat",rep);
                       }
                    }
                    if(node.getNodeName().equals("melody")||node.getNodeName().equals("beat-group")){
                       NodeList buwakeL = ((Element)node).getElementsByTagName("buwake");
                       if(buwakeL.getLength()!=0){
                            ((Element)node).setAttribute("buwake","true");
                       }
                    }
                 sym+=rep;
                 sym0+="80"+rep;
                 ((Element)node).setAttribute("symbol0",sym0);
                 ((Element)node).setAttribute("symbol",sym);
                 repeat = true;

             }


                  // A previous beat-group marked word-first or word-last reserves four characters.
                  // The node that followed a word-last group gets a leading 80 one step later,
                  // unless it opened a line.
                  word_first = false;
                  if(((Element)PostNode).hasAttribute("word-first"))
                if(post_node.equals("beat-group")){
                    word_first = true;
                    next_width +=4;
                }
            if(!node_after_cr)
                if(word_last){
                    ((Element)PostNode).setAttribute("symbol","80"+((Element)PostNode).getAttribute("symbol"));
                }

                  word_last = false;
                  if(((Element)PostNode).hasAttribute("word-last"))
               if(post_node.equals("beat-group")){
                 word_last = true;
                 next_width +=4;
               }
                next_width += sym.length();
                // node_after_cr tells the next step whether this node opened a line.
                node_after_cr = node_after_cr0;
                node_after_cr0 =false;

                // the line is full: insert a line break
                if(next_width>= 2*parameter.page_width)
                {
                    // The break uses cr5 plus the indent, or cr_no5 plus the indent when the node
                    // is a direct child of a measure.
                    node_after_cr=true;
                        Node CR = xmldoc.createElement("CR");

                            String cr = cr5+S_space;
                            String S_space_2= S_space;

                    if(node.getParentNode().getNodeName().equals("measure")){
                            cr = cr_no5+S_space;
                    }

                ((Element)CR).setAttribute("symbol",cr);
                ((Element)CR).setAttribute("continue","true");
                // A 0280 added for a word-full is removed when the line breaks right after that
                // node.
                if(((Element)PostNode).getAttribute("continue").equals("end")){
                    String spre =
                        ((Element)PostNode).getAttribute("symbol");
                    if(spre.substring(spre.length()-4).equals("0280")){
                        ((Element)PostNode).setAttribute("symbol",spre
                        .substring(0,spre.length()-4));
                        ((Element)PostNode).removeAttribute("continue");
                    }
                }
                // When the previous node was a hand other than the first real hand of its measure,
                // the break goes before that hand, which moves to the new line with this node. The
                // hand's leading 80 is dropped, and the width counts the break, the indent and
                // both symbol0 strings.
                if((post_node.equals("lefthand")||post_node.equals("righthand")
                    ) && !firstHand(PostNode)){
                                ((Element)CR)
                                    .setAttribute("symbol",cr_no5+S_space_2);

                                PostNode.getParentNode().insertBefore(CR,PostNode);
                            ((Element)PostNode).setAttribute("test","1");
                                    String sys = ((Element)PostNode)
                                    .getAttribute("symbol");
                                if(sys.length()>3 && sys.substring(0,2).equals("80")){
              ((Element)PostNode).setAttribute("symbol",sys.substring(2,sys.length()));
                                }

                    char_length =    (cr_no5.length()+S_space.length())+
                    ((Element)PostNode).getAttribute("symbol0").length()+
                    ((Element)node).getAttribute("symbol0").length()-2;
                }
                else{
                    // Otherwise the break goes before the node or its forward parent, and a
                    // leading 80 on the node is dropped at the line start; a dummy lefthand gets
                    // no break before it.
                    Node P_node = node.getParentNode();
                    if(P_node.getNodeName().equals("forward")){
                        P_node.getParentNode().insertBefore(CR,P_node);
                        ((Element)P_node).setAttribute("test","2");
                    }else{
                            ((Element)node).setAttribute("test","3");
                            if(post_node.equals("attribute")||
                               ((Element)PostNode).getAttribute("buwake").equals("true")){
                                ((Element)CR).setAttribute("symbol",cr_no5+S_space);
                            }
                                String sys = ((Element)node).getAttribute("symbol");
                            if(sys.length()>1 && sys.substring(0,2).equals("80")){
                                    ((Element)node).setAttribute("symbol",sys.substring(2));
                            }
                            if(((Element)node).getAttribute("type").equals("dummy")){
                                if(!node.getNodeName().equals("lefthand"))
                                node.getParentNode().insertBefore(CR,node);
                            }
                            else node.getParentNode().insertBefore(CR,node);
                    }
                    // Both break forms give the same width: with S_space 8080, cr5 gives 8-2-2 and
                    // cr_no5 gives 6-2, so four plus the node's symbol0 length.
                    char_length = cr.length()-2
                        + ((Element)node).getAttribute("symbol0").length();
                     if(cr.substring(0,2).equals("02"))
                         char_length-=2;

                }


                    // A break counts one more line on the page.
                    num_line++;
                      if(((Element)node).hasAttribute("symbol")){
                    post_node = node.getNodeName();
                    PostNode = node;
                    }
                    if(!repeat)
                    node = NextSymbolAll(node);
                    else
                    node = NextSymbolRepeat(node);
                }else {
                     if(((Element)node).hasAttribute("symbol")){
                    post_node = node.getNodeName();
                    PostNode = node;
                    }
                    // No break: the used width now includes this node.
                    char_length = next_width;
                    if(!repeat)
                    node = NextSymbolAll(node);
                    else
                    node = NextSymbolRepeat(node);

                }
             }
        }
 }

    // next non-text sibling, or the next non-text sibling of the parent
    private Node NextSymbolRepeat(Node node){
         // Up to ten text siblings are skipped; when the node is last among its siblings, the
         // parent's next non-text sibling is returned. The result need not carry a symbol, so the
         // layout loop may read an empty one.
         Node n = node.getNextSibling();
         for(int kk=0;kk<10;kk++){
             if(n==null|| !n.getNodeName().equals("#text"))
                 break;
             n = n.getNextSibling();
         }

         if(n==null){
             node = node.getParentNode();
             for(int kk=0;kk<10;kk++){
               node = node.getNextSibling();
               if(!node.getNodeName().equals("#text"))
                break;
             }
             return node;
         }else{
             node = n;
         }
            return node;
    }
    /**
     * True when PostNode is the first righthand under its parent, or the first lefthand when that
     * righthand is a dummy; false for a dummy PostNode and for every later hand.
     */
    private boolean firstHand(Node PostNode){
        if(((Element)PostNode).getAttribute("type").equals("dummy"))
            return false;
        Node measure = PostNode.getParentNode();
        NodeList r_hand = ((Element)measure).getElementsByTagName("righthand");
        if(r_hand.item(0).isSameNode(PostNode))
            return true;
        if(!((Element)r_hand.item(0)).getAttribute("type").equals("dummy"))
            return false;
        NodeList hand = ((Element)measure).getElementsByTagName("lefthand");
        if(hand.item(0).isSameNode(PostNode))
            return true;
        return false;

    }

    /**
     * After layout this is one more than the last page number assigned.
     */
    public int PageLength(){
        return num_page;
    }

    /**
     * post_div as last computed, which depends on the last time element any walk passed.
     */
    public int getPost_div(){
        return post_div;
    }
}
