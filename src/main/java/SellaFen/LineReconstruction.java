/*
 * Rewrites a braille-score DOM tree in place, in several passes. DivideForwardOnBeat splits
 * forward elements at beat boundaries and writes each measure's beat length as its div attribute.
 * MakingBeatGroup then groups each melody's children into beat-group elements, builds
 * measure-repeat strings and merges child symbol strings into the groups and attributes.
 * ReconstructMeasuresInLine packs several measures into one measure element, and
 * SetNewline_Multi2Part inserts CR elements and ends with a line-length pass that adds CRs and
 * page headers. The meter fields are updated by CheckBeatDivision whenever a traversal passes a
 * time element, and the walkers share the first flag, so each symbol walk must run until it
 * returns null before another one starts.
 */
package SellaFen;

import JaldeLia.PageAndLineNumber;
import JaldeLia.TremoloDoubleAndPostArticulationProcess;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Meter state (beats, beat_type, div, post_div) carries over from measure to measure and from call
 * to call. Layout state (char_length, post_node, PostNode, num_page, first) persists through the
 * line-breaking pass. Both are instance fields, so the passes here depend on running on the same
 * instance.
 */
class LineReconstruction {
    /**
     * Node name of the last symbol-bearing node seen by the line-breaking pass, empty before the
     * first one. Comparisons against "CR", "righthand", "lefthand", "beat-group" and "attribute"
     * decide where joins and breaks happen.
     */
    private String post_node = new String();
    /**
     * Beat length in duration units as last computed by CheckBeatDivision. DivideForwardOnBeat
     * copies it onto each measure as the div attribute, which MakingBeatGroup reads back as the
     * beat boundary.
     */
    private int post_div = 1;
    /**
     * beats, beat_type and div keep their previous value whenever a time element lacks the
     * matching child, so a meter stays in force until it is changed; the defaults give 4/4 with
     * div 1.
     */
    private int beats = 4;
    private int beat_type = 4;
    private int div = 1;
    /**
     * Number of symbol-string characters already placed on the current output line. CR and title
     * handling reset it, and a forced break recomputes it from the nodes that move to the new
     * line.
     */
    private int char_length;

    /**
     * dan == -1 excludes right hands and dan == 1 excludes left hands; select_part 1 keeps only
     * right hands, 2 keeps only left hands and 0 keeps both, subject to dan.
     */
    public void MakeMeasureRepeat(Node measure, exec_paramter parm) {
        if ((parm.select_part == 0 || parm.select_part == 1) && parm.dan != -1) {
            NodeList hand_list = ((Element) measure).getElementsByTagName("righthand");
            MakeMeasureRepeat(hand_list, parm);
        }
        if ((parm.select_part == 0 || parm.select_part == 2) && parm.dan != 1) {
            NodeList hand_list = ((Element) measure).getElementsByTagName("lefthand");
            MakeMeasureRepeat(hand_list, parm);
        }
    }

    /**
     * Returns true when next carries the given tag name and is structurally equal to the first
     * element of that name inside melody k of the previous hand (index i - 1). The caller uses
     * this to drop a pedal mark that merely repeats the one on the hand before it.
     */
    private boolean isSameNodeBetweenMelodies(NodeList hand_list, int i, int k, Node next, String node_name) {
        if (next.getNodeName().equals(node_name)) {     // pedal-start/stop
            if (i == 0) return false;
            Node preHand = hand_list.item(i - 1);        // righthand
            NodeList pre_melodyL = ((Element) preHand).getElementsByTagName("melody");
            // The previous hand may have fewer melodies; when index k has no counterpart there,
            // nothing can match.
            if (k >= pre_melodyL.getLength()) return false;
            NodeList pedalL = ((Element) pre_melodyL.item(k)).getElementsByTagName(next.getNodeName());
            if (pedalL.getLength() == 0) return false;
            // isEqualNode compares names, attributes and child content, not identity, so an
            // identical copy in the other hand counts as the same pedal mark.
            if (next.isEqualNode(pedalL.item(0))) return true;
        }
        return false;
    }

    /**
     * For each non-dummy hand, each melody marked repeat="repeat-measure" gets a repeat string
     * built from its zero-length marks, a single "66" and the symbols sitting at the measure end.
     * That string replaces the melody's own symbol and symbol0, which are emptied. When every
     * melody in the hand is a repeat, the hand also gets a repeat attribute: the joined strings
     * plus its barline codes.
     */
    public void MakeMeasureRepeat(NodeList hand_list, exec_paramter parm) {
        if (hand_list.getLength() == 0) return;
        NodeList mdur = ((Element) hand_list.item(0).getParentNode()).getElementsByTagName("measure_duration");
        ((Element) mdur.item(0)).getAttribute("dur");
        for (int i = 0; i < hand_list.getLength(); i++) {
            Node hand = hand_list.item(i);
            if (((Element) hand).getAttribute("type").equals("dummy")) continue;
            Node next = hand, cur;
            int dur = 0;
            // The measure length is taken as the largest d-end among the hand's symbol nodes. For
            // example, symbols ending at 2, 4 and 8 give dur = 8. Symbols with no d-end are
            // ignored, and the walk stops at 1000 steps or when NextSymbol returns null.
            for (int j = 0; j < 1000; j++) {    // Get measure length
                cur = next;
                next = NextSymbol(next, hand.getNodeName());
                if (next == null) break;
                String SDEnd = ((Element) next).getAttribute("d-end");
                if (SDEnd.equals("")) continue;
                int dend = Integer.parseInt(SDEnd);
                if (dur < dend) dur = dend;
            }
            String m_repeat = "";
            NodeList melL = ((Element) hand).getElementsByTagName("melody");
            int m_num = 0;
            for (int k = 0; k < melL.getLength(); k++) {
                next = melL.item(k);
                // add66 makes "66" appear once per melody. comp66, set by a repeat-all attribute,
                // suppresses every copied symbol so that only "66" and a buwake symbol remain.
                boolean add66 = true;
                boolean comp66 = false;     // compress 66
                if (!((Element) next).getAttribute("repeat").equals("repeat-measure")) continue;
                if (((Element) next).hasAttribute("repeat-all")) comp66 = true;
                m_num++;
                String repeat = "";
                Node cur_node ;
                // The walk stays inside this melody: NextSymbol returns null once it would leave
                // the element named "melody" it started from. cur_node holds the symbol visited
                // just before next, including skipped repeat-in-measure nodes.
                for (int j = 0; j < 1000; j++) {
                    cur_node = next;
                    next = NextSymbol(next, "melody");
                    if (next == null) break;
                    // repeat-in-measure nodes contribute nothing and do not trigger the "66"
                    // either.
                    if (next.getNodeName().equals("repeat-in-measure")) continue;
                    // GetDur falls back to the parent's attribute, so a child of a direction or
                    // chord inherits the container's timing.
                    String SDEnd = GetDur(next, "d-end");
                    String SDStart = GetDur(next, "d-start");
                    // Zero-length marks other than notes, barlines and buwake are copied ahead of
                    // the repeat sign.
                    if (SDEnd.equals("0")) {          // attribute
                        if (!next.getNodeName().equals("note") && !next.getNodeName().equals("barline") && !next.getNodeName().equals("buwake")) {
                            // A pedal mark that is skipped here also skips the add66 step below,
                            // so the "66" attaches to a later symbol.
                            if (isSameNodeBetweenMelodies(hand_list, i, k, next, "pedal-start") || isSameNodeBetweenMelodies(hand_list, i, k, next, "pedal-stop")){
                                // Omit the same pedal symbol as the previous hand/staff.
                                continue;
                            } else {
                                String sym = ((Element) next).getAttribute("symbol");
                                // A direction or dynamics symbol is followed by "40". When the
                                // symbol before it was also a direction or dynamics, the earlier
                                // trailing "40" is dropped first, so a run keeps only one. For
                                // example, "...X40" followed by Y becomes "...XY40".
                                if (CheckDirDyn(next)) {
                                    if (CheckDirDyn(cur_node)) {
                                        int len = repeat.length();
                                        if (len > 1 && repeat.substring(len - 2).equals("40")) {
                                            repeat = repeat.substring(0, len - 2);
                                        }
                                    }
                                    sym += "40";
                                }
                                if (!comp66) repeat += sym;
                            }
                        }
                    }

                    // On the first symbol that is not skipped, "66" goes right after that symbol's
                    // own zero-length contribution, so any later zero-length marks come after the
                    // "66".
                    if (add66) {
                        repeat += "66";
                        add66 = false;
                    }

                    // Symbols whose d-start equals the measure length (marks placed at the very
                    // end) are copied after the repeat sign. A "40" separates them from a
                    // preceding direction or dynamics unless they are one themselves.
                    if (SDStart.equals(String.valueOf(dur)) && !comp66) {
                        if (!CheckDirDyn(next)) {
                            if (CheckDirDyn(cur_node)) {
                                repeat += "40";
                            }
                        }
                        repeat += ((Element) next).getAttribute("symbol");
                    }
                }
                // With repeat-all, the only other content kept is the symbol of the first buwake
                // element inside the melody.
                if (comp66) {       // Buwake
                    NodeList buwake = ((Element) melL.item(k)).getElementsByTagName("buwake");
                    if (buwake.getLength() > 0) {
                        repeat += ((Element) buwake.item(0)).getAttribute("symbol");
                    }
                }
                ((Element) melL.item(k)).setAttribute("repeat", repeat);
                ((Element) melL.item(k)).setAttribute("symbol", "");
                ((Element) melL.item(k)).setAttribute("symbol0", "");
                m_repeat += repeat;
            }
            // The hand-level repeat is built only when no melody in the hand was left unmarked; a
            // hand with no melody elements also satisfies 0 == 0.
            if (m_num == melL.getLength()) {        // All melodies are measure repeat.
                NodeList barlineL = ((Element) hand).getElementsByTagName("barline");
                // Each barline contributes the symbol (or symbol0) of its first child element with
                // a non-empty symbol, and "" if it has none. A barline at d-start 0 is prepended
                // as symbol0; any other barline is appended as symbol.
                for (int jj = 0; jj < barlineL.getLength(); jj++) {
                    Node barline = barlineL.item(jj);
                    NodeList elem_s = barline.getChildNodes();
                    String code = "", code0 = "";
                    for (int jj0 = 0; jj0 < elem_s.getLength(); jj0++) {
                        Node elem = elem_s.item(jj0);
                        if (elem.getNodeName().equals("#text")) continue;
                        code = ((Element) elem).getAttribute("symbol");
                        if (!code.equals("")) {
                            code0 = ((Element) elem).getAttribute("symbol0");
                            break;
                        }
                    }

                    if (((Element) barline).getAttribute("d-start").equals("0")) {
                        m_repeat = code0 + m_repeat;
                    } else {
                        m_repeat += code;
                    }
                }
                ((Element) hand).setAttribute("repeat", m_repeat);
            }
        }
    }

    /**
     * True when the node, or its parent, is a direction or dynamics element; children of such
     * containers count as part of them.
     */
    public boolean CheckDirDyn(Node next) {
        if (next.getNodeName().equals("direction")) return true;
        if (next.getParentNode().getNodeName().equals("direction")) return true;
        if (next.getNodeName().equals("dynamics")) return true;
        if (next.getParentNode().getNodeName().equals("dynamics")) return true;
        return false;
    }

    /**
     * Reads att from the node and, when that is empty, from its parent. The result can still be ""
     * when neither has the attribute.
     */
    public String GetDur(Node next, String att) {
        String ms = "";
        ms = ((Element) next).getAttribute(att);
        if (!ms.equals("")) return ms;
        ms = ((Element) next.getParentNode()).getAttribute(att);
        return ms;
    }

    /**
     * Works at hand level instead of melody level. It processes only hands whose own repeat
     * attribute is "repeat-measure" and writes one combined string for all of their melodies onto
     * the hand. Zero-length non-note symbols are always copied, with no pedal or direction
     * handling.
     */
    public void MakeMeasureRepeat_org(NodeList hand_list, exec_paramter parm) {
        if (hand_list.getLength() == 0) return;
        for (int i = 0; i < hand_list.getLength(); i++) {
            Node hand = hand_list.item(i);
            if (!((Element) hand).getAttribute("repeat").equals("repeat-measure")) continue;
            Node next = hand;
            int dur = 0;
            for (int j = 0; j < 1000; j++) {    // Get measure duration
                next = NextSymbol(next, hand.getNodeName());
                if (next == null) break;
                String SDEnd = ((Element) next).getAttribute("d-end");
                if (SDEnd.equals("")) continue;
                int dend = Integer.parseInt(SDEnd);
                if (dur < dend) dur = dend;
            }
            String repeat = "";
            NodeList melL = ((Element) hand).getElementsByTagName("melody");
            for (int k = 0; k < melL.getLength(); k++) {
                next = melL.item(k);
                boolean add66 = true;
                for (int j = 0; j < 1000; j++) {
                    next = NextSymbol(next, "melody");
                    if (next == null) break;
                    if (next.getNodeName().equals("repeat-in-measure")) continue;
                    String SDEnd = ((Element) next).getAttribute("d-end");
                    String SDStart = ((Element) next).getAttribute("d-start");
                    // A zero-length non-note symbol is copied and then skips the "66" and
                    // end-of-measure checks for that node.
                    if (SDEnd.equals("0") && (!next.getNodeName().equals("note"))) {
                        repeat += ((Element) next).getAttribute("symbol");
                        continue;
                    }
                    if (add66) {
                        repeat += "66";
                        add66 = false;
                    }
                    if (!SDStart.equals(String.valueOf(dur))) continue;
                    repeat += ((Element) next).getAttribute("symbol");
                }
            }
            ((Element) hand).setAttribute("repeat", repeat);
        }
    }

    /**
     * Moves each barline that is a direct child of a hand into a beat-group, so that its symbol is
     * concatenated with that group. A barline whose d-start equals the measure_duration dur
     * (compared as strings) goes to the end of the last beat-group of the hand's last melody. Any
     * other barline goes to the front of the first beat-group of the first melody.
     */
    public void MoveBarlineIntoBeatGroup(Node measure, exec_paramter parameter) {    // Barline
        NodeList barlines = ((Element) measure).getElementsByTagName("barline");
        if (barlines.getLength() == 0) return;

        NodeList me_durs = ((Element) measure).getElementsByTagName("measure_duration");
        String dur_me = ((Element) me_durs.item(0)).getAttribute("dur");

        for (int b = 0; b < barlines.getLength(); b++) {
            Node barline = barlines.item(b);
            String dur_bar = ((Element) barline).getAttribute("d-start");
            // Barlines already inside melodies or groups are left where they are.
            if (!(barline.getParentNode().getNodeName().equals("righthand") ||
                            barline.getParentNode().getNodeName().equals("lefthand"))) continue;

            NodeList hand_els = barline.getParentNode().getChildNodes();   // righthand, e, mark, ...
            Node hand_el = null;
            String name = "";
            if (dur_bar.equals(dur_me)) {   // barline at the end of measure
                // Scanning from the end skips text and other barlines. If every child is skipped,
                // hand_el is left on the first child, and the name check below rejects it.
                for (int e = hand_els.getLength() - 1; e >= 0; e--) {
                    hand_el = hand_els.item(e);
                    name = hand_el.getNodeName();
                    if (!(name.equals("#text") || name.equals("barline"))) break;
                }
            } else {    // barline in the measure
                // At a mid-measure barline, leading attribute elements are also skipped to reach
                // the first melody.
                for (int e = 0; e < hand_els.getLength(); e++) {
                    hand_el = hand_els.item(e);
                    name = hand_el.getNodeName();
                    if (!(name.equals("#text") || name.equals("attribute") || name.equals("barline"))) break;
                }
            }
            // Melodies that carry a repeat attribute are left alone.
            if (hand_el == null || !name.equals("melody")) continue;
            if (((Element) hand_el).hasAttribute("repeat")) continue;

            NodeList mel_els = hand_el.getChildNodes();
            if (dur_bar.equals(dur_me)) {   // barline at the end of measure
                for (int e = mel_els.getLength() - 1; e >= 0; e--) {
                    hand_el = mel_els.item(e);
                    name = hand_el.getNodeName();
                    if (!(name.equals("#text") || name.equals("barline"))) break;
                }
            } else {    // barline in the measure // For switching staff, e,m,e,m,s,m,s,m,e,b,e,m,e
                // The same search is repeated one level down, among the chosen melody's children,
                // to find the outermost beat-group on the relevant side.
                for (int e = 0; e < mel_els.getLength(); e++) {
                    hand_el = mel_els.item(e);
                    name = hand_el.getNodeName();
                    if (!(name.equals("#text") || name.equals("attribute") || name.equals("barline"))) break;
                }
            }
            if (hand_el == null || !name.equals("beat-group")) continue;
            if (((Element) hand_el).hasAttribute("repeat")) continue;
            // The barline is detached first and then appended, or inserted before the group's
            // first child, keeping its original side of the music.
            barline.getParentNode().removeChild(barline);
            if (dur_bar.equals(dur_me)) {   // barline at the end of measure
                hand_el.appendChild(barline);
            } else {
                hand_el.insertBefore(barline, hand_el.getFirstChild());
            }
        }
    }

    /**
     * Runs per measure in a fixed order. It removes old beam-groups, regroups each melody's
     * children into beat-groups by beat, and builds repeat strings. It then calls the
     * tremolo/post-articulation merge and moves barlines into groups. Finally it writes merged
     * symbol and symbol0 strings onto each beat-group and attribute element.
     */
    public void MakingBeatGroup(Document xmldoc, exec_paramter parameter) {
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measureL = ((Element) parts.item(pp)).getElementsByTagName("measure");
            for (int m = 0; m < measureL.getLength(); m++) {

                Node measure = measureL.item(m);
                NodeList me_durs = ((Element) measure).getElementsByTagName("measure_duration");
                String dur_me = ((Element) me_durs.item(0)).getAttribute("dur");
                // dur_m, the measure length, marks the final group: reaching it does not open a
                // new group, so later zero-length items still join the last group.
                int dur_m = Integer.parseInt(dur_me);
                // Delete previous beam-group node and beat-group node, but keep duration node.
                NodeList beam_groupL = ((Element) measure).getElementsByTagName("beam-group");
                // Both lists are live: removing a child shrinks nodeL (hence j--), and removing
                // the beam-group shrinks beam_groupL (hence i--). Children move in front of the
                // beam-group in their original order, and duration elements are dropped.
                for (int i = 0; i < beam_groupL.getLength(); i++) {
                    Node beam_group = beam_groupL.item(i);

                    NodeList nodeL = beam_group.getChildNodes();
                    for (int j = 0; j < nodeL.getLength(); j++) {
                        Node node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) continue;
                        node.getParentNode().removeChild(node);
                        if (!node.getNodeName().equals("duration")) {
                            beam_group.getParentNode().insertBefore(node, beam_group);
                        }
                        j--;
                    }
                    beam_group.getParentNode().removeChild(beam_group);
                    i--;
                }
                // Build temp_node
                NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
                // One scratch melody is reused for every melody in the measure. It is emptied each
                // time, when its groups are moved back into the real melody.
                Node temp_melody = xmldoc.createElement("melody");
                for (int i = 0; i < melodyL.getLength(); i++) {
                    Node melody = melodyL.item(i);
                    // divf is the div attribute of the melody's grandparent (the measure), which
                    // DivideForwardOnBeat writes. Every non-text child must have numeric d-start
                    // and d-end, or parseInt throws.
                    int divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();

                    boolean make_group = true;
                    Node beat_group = xmldoc.createElement("beat-group");
                    int post_dstart = -1, dstart, dend;
                    String type_stop;
                    boolean first_node = true, last_dire = false;
                    // Each handled node is moved into the current group, so the live child list
                    // shrinks and j-- keeps the index on the next unprocessed child.
                    for (int j = 0; j < nodeL.getLength(); j++) {
                        Node node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) continue;
                        dstart = Integer.parseInt(((Element) node).getAttribute("d-start"));
                        dend = Integer.parseInt(((Element) node).getAttribute("d-end"));
                        // make_group means the previous node closed a beat. The next node opens a
                        // new group unless it is a buwake, or a "stop" direction with non-zero
                        // d-end. Those are kept in the group just closed.
                        if (make_group) {
                            type_stop = ((Element) node).getAttribute("type");
                            last_dire = false;
                            if (type_stop.equals("stop") && node.getNodeName().equals("direction") && dend != 0)
                                last_dire = true;
                            // post_dstart == -1 means no group exists yet, so the first node of a
                            // melody always opens one.
                            if (post_dstart == -1 || (!last_dire && !node.getNodeName().equals("buwake"))) {
                                beat_group = xmldoc.createElement("beat-group");
                                temp_melody.appendChild(beat_group);
                                ((Element) beat_group).setAttribute("d-start", String.valueOf(dstart));
                                post_dstart = dstart;
                                first_node = true;
                            }
                            make_group = false;
                        }
                        if (node.getNodeName().equals("buwake")) {
                            ((Element) beat_group).setAttribute("buwake", "true");
                        }
                        // Of the nodes that come first in a group, only the first one with a
                        // symbol attribute can copy rule-3rd-point="true" onto the group. A
                        // metronome seen before that sets first_node="metronome".
                        if (first_node) {       // First node in the beat-group
                            if (((Element) node).hasAttribute("symbol")) {
                                if (((Element) node).getAttribute("rule-3rd-point").equals("true"))
                                    ((Element) beat_group).setAttribute("rule-3rd-point", "true");
                                first_node = false;
                            }
                            if (node.getNodeName().equals("metronome")) {
                                ((Element) beat_group).setAttribute("first_node", "metronome");
                            }
                        }

                        // A group closes on a node ending on a beat boundary. Example with divf 2
                        // and dur_m 8: notes 0–1 and 1–2 share a group with d-end 2. A note 2–4
                        // opens a group closing at 4. A note 6–8 ends at dur_m, so any following
                        // zero-length node stays with it.
                        if (dend % divf == 0) {         // End of beat-group
                            // dend == post_dstart means a zero-length node at the group's start
                            // (such as a clef at the beat start); it keeps the group open instead
                            // of closing it.
                            if (dend != post_dstart && dend != dur_m) {    // i.e. dur!=0
                                make_group = true;
                            }
                            Node following = node.getNextSibling();
                            while (following != null && following.getNodeName().equals("#text"))
                                following = following.getNextSibling();
                            // When the next element sibling is repeat-in-measure, that marker and
                            // what follows stay in the current group.
                            if (following != null && following.getNodeName().equals("repeat-in-measure"))
                                make_group = false;
                            ((Element) beat_group).setAttribute("d-end", String.valueOf(dend));
                        }
                        node.getParentNode().removeChild(node);
                        beat_group.appendChild(node);
                        j--;
                    }
                    // getElementsByTagName on the scratch melody is live as well, so moving a
                    // group out drops it from the list and j-- holds the index.
                    NodeList t_beat_groupL = ((Element) temp_melody).getElementsByTagName("beat-group");
                    for (int j = 0; j < t_beat_groupL.getLength(); j++) {
                        Node t_beat_group = t_beat_groupL.item(j);
                        t_beat_group.getParentNode().removeChild(t_beat_group);
                        melody.appendChild(t_beat_group);
                        j--;
                    }

                }

                // Repeat strings are built on the freshly grouped melodies. The
                // tremolo/post-articulation merge then runs before barlines are moved and before
                // group symbols are concatenated below.
                MakeMeasureRepeat(measure, parameter);

                //----- Marge rule-3rd-point, two-tremolo, postarticulation into beat-group newly
                TremoloDoubleAndPostArticulationProcess tdp = new TremoloDoubleAndPostArticulationProcess();   // tremolo-double, postarticulation
                tdp.MargeBeatGroupWithTremoloDouble(measure, parameter);
                //-------------------------------------------------------------------------

                MoveBarlineIntoBeatGroup(measure, parameter);

                // For each beat-group, all symbol strings found by walking its subtree are joined.
                // symbol uses every node's symbol, while symbol0 uses symbol0 up to and including
                // the first note or chord and symbol after that.
                NodeList beat_groupL = ((Element) measure).getElementsByTagName("beat-group");
                String Symbol = new String();
                String Symbol0 = new String();
                for (int i = 0; i < beat_groupL.getLength(); i++) {
                    Node beat_group = beat_groupL.item(i);

                    // Get total symbols including following beat-group node
                    Node next = beat_group;
                    Node pre = null;
                    Symbol = "";
                    Symbol0 = "";
                    String word_first = "";
                    String word_last = "";
                    int num_note = 0;

                    // j counts symbols returned by the walk; j == 0 marks the first symbol inside
                    // the group, and pre keeps the last one returned before null.
                    for (int j = 0; j < 1000; j++) {
                        pre = next;
                        next = NextSymbol(next, "beat-group");
                        if (next == null) {
                            // A group whose last symbol is a word-full is flagged word-last, and
                            // one whose first symbol is a word-full is flagged word-first.
                            if (pre.getNodeName().equals("word-full")) word_last = "true";
                            break;
                        }
                        // A word-full inside the group replaces the current tail. A trailing
                        // "8080" or "80" becomes "0280"; otherwise "0280" is appended. Because the
                        // tests use > 4 and > 2, a Symbol of exactly "8080" takes the second
                        // branch and becomes "800280". Symbol0 is changed only when its own tail
                        // matches.
                        if (next.getNodeName().equals("word-full")) {
                            if (j != 0) {
                                int leng = Symbol.length();
                                int l0 = Symbol0.length();
                                if (leng > 4 && Symbol.subSequence(leng - 4, leng).equals("8080")) {  //Marge word-full and beat-group
                                    Symbol = Symbol.substring(0, leng - 4) + "0280";
                                    if (l0 > 4 && Symbol0.subSequence(l0-4,l0).equals("8080"))
                                        Symbol0 = Symbol0.substring(0,l0-4)+ "0280";
                                } else if (leng > 2 && Symbol.subSequence(leng - 2, leng).equals("80")) {
                                    Symbol = Symbol.substring(0, leng - 2) + "0280";
                                    if (l0 > 2 && Symbol0.subSequence(l0-2,l0).equals("80"))
                                        Symbol0 = Symbol0.substring(0,l0-2)+ "0280";
                                } else {
                                    Symbol += "0280";
                                    Symbol0 += "0280";
                                }
                            } else {   // [first] beat-group <- word-full
                                word_first = "true";
                            }
                        }

                        if (num_note == 0) {
                            Symbol0 += ((Element) next).getAttribute("symbol0");  // Needs fix about chord symbol
                            if (CheckNote(next)) num_note++;
                        } else {
                            Symbol0 += ((Element) next).getAttribute("symbol");  // Needs fix about chord symbol
                        }
                        Symbol += ((Element) next).getAttribute("symbol");
                    }

                    // Groups whose joined string is too long keep no merged symbol, and their
                    // children keep their own. For example, page_width 32 gives a limit of 27 *
                    // 1.4 = 37.8 characters.
                    if (Symbol.length() > (parameter.page_width - 5) * 1.4) continue;

                    ((Element) beat_group).setAttribute("symbol", Symbol);
                    ((Element) beat_group).setAttribute("symbol0", Symbol0);
                    if (!word_first.equals(""))
                        ((Element) beat_group).setAttribute("word-first", "true");
                    if (!word_last.equals(""))
                        ((Element) beat_group).setAttribute("word-last", "true");

                    // Remove symbol attributes of the nodes merged into the beat-group.
                    if (2 <= parameter.symbol_attribute) {   //    beat-group
                        next = beat_group;
                        int j1 = 0;
                        for (j1 = 0; j1 < 1000; j1++) {
                            next = NextSymbol(next, "beat-group");
                            if (next == null) break;
                            ((Element) next).removeAttribute("symbol0");
                            ((Element) next).removeAttribute("symbol");
                        }
                    }
                }

                // Each attribute element gets the concatenation of its own symbol and its
                // descendants' symbols. symbol0 takes symbol0 from the first descendant and symbol
                // from the rest. The walk stops at 100 steps.
                NodeList attL = ((Element) measure).getElementsByTagName("attribute");
                for (int i = 0; i < attL.getLength(); i++) {
                    Node att = attL.item(i);

                    Node next = att;
                    Symbol = ((Element) att).getAttribute("symbol");
                    Symbol0 = Symbol;

                    for (int j = 0; j < 100; j++) {
                        next = NextSymbol(next, "attribute");
                        if (next == null) break;
                        if (j == 0) {   // first attribute node
                            Symbol0 += ((Element) next).getAttribute("symbol0");
                        } else {    // second and later
                            Symbol0 += ((Element) next).getAttribute("symbol");
                        }
                        Symbol += ((Element) next).getAttribute("symbol");
                    }

                    // Only direct children are checked. When a key or time is present, both
                    // strings get a trailing "80".
                    Node key = selectCNode(att, "key", null);
                    Node time = selectCNode(att, "time", null);

                    if (key == null && time == null) {
                        ((Element) att).setAttribute("symbol", Symbol);  // clef and staves
                        ((Element) att).setAttribute("symbol0", Symbol0);  // clef and staves
                    } else {
                        ((Element) att).setAttribute("symbol", Symbol + "80");   // key et. al.
                        ((Element) att).setAttribute("symbol0", Symbol0 + "80");   // key et. al.
                    }

                    // Remove symbol attributes of the nodes merged into the attribute.
                    if (2 <= parameter.symbol_attribute) {   //    attribute
                        next = att;
                        int j = 0;
                        for (j = 0; j < 100; j++) {
                            next = NextSymbol(next, "attribute");
                            if (next == null) break;
                            ((Element) next).removeAttribute("symbol0");
                            ((Element) next).removeAttribute("symbol");
                        }
                    }
                }
            }       // repeat for each measure
        }
    }

    /**
     * A node containing any rest descendant never counts, even when it is a note or chord itself.
     */
    private boolean CheckNote(Node node) {
        NodeList notes = ((Element) node).getElementsByTagName("rest");
        if (notes.getLength() != 0) return false;
        if (node.getNodeName().equals("note")) return true;
        if (node.getNodeName().equals("chord")) return true;
        return false;
    }

    /**
     * Returns the first direct child named word, or the caller-supplied default nu when there is
     * none; descendants are not searched.
     */
    public Node selectCNode(Node n, String word, Node nu) {
        NodeList nl = n.getChildNodes();
        for (int e = 0; e < nl.getLength(); e++) {
            if (nl.item(e).getNodeName().equals(word)) {
                return nl.item(e);
            }
        }
        return nu;
    }

    /**
     * <cn>beat_pull_in</cn>
     *
     * @param xmldoc     : MusicXMl score to parse
     * @param parameter: execute paramter
     */
    public void DivideForwardOnBeat(Document xmldoc, exec_paramter parameter) {

        // If the document has no time element, nothing is changed and no measure gets a div
        // attribute. Otherwise the first time element seeds post_div before any measure is read.
        NodeList AttL = xmldoc.getElementsByTagName("time");
        if (AttL.getLength() == 0) return;
        Node node = AttL.item(0);
        CheckBeatDivision(node);    // set post_div

        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList MeasureL = ((Element) parts.item(pp)).getElementsByTagName("measure");

            // whole_divs is one whole note in duration units. MusicXML divisions count units per
            // quarter note, so divisions 2 gives 8. 4000 is used until a measure supplies
            // divisions, and the value carries over to later measures of the same part.
            int whole_divs = 4 * 1000;    // 4 * div
            for (int mm = 0; mm < MeasureL.getLength(); mm++) {
                Node measure = MeasureL.item(mm);

                NodeList atts = ((Element) measure).getElementsByTagName("divisions");
                if (atts.getLength() != 0) {
                    whole_divs = 4 * Integer.parseInt(atts.item(0).getFirstChild().getNodeValue());
                }

                AttL = ((Element) measure).getElementsByTagName("time");
                if (AttL.getLength() != 0) {
                    node = AttL.item(0);
                    CheckBeatDivision(node);        //  set post_div.
                }
                ((Element) measure).setAttribute("div", String.valueOf(post_div));
                NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
                for (int i = 0; i < melodyL.getLength(); i++) {
                    Node melody = melodyL.item(i);
                    int divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();
                    for (int j = 0; j < nodeL.getLength(); j++) {
                        node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) continue;

                        // d-start and d-end are parsed before the forward check, so every non-text
                        // child of a melody must have numeric values for both.
                        int dstart = Integer.parseInt(((Element) node).getAttribute("d-start"));
                        int dend = Integer.parseInt(((Element) node).getAttribute("d-end"));

                        if (!node.getNodeName().equals("forward")) continue;
                        // A forward is kept whole when it runs from beat boundary to beat
                        // boundary, or lies inside one beat (start and end - 1 in the same beat),
                        // and in both cases spans no more than a whole note.
                        if ((dstart % divf == 0) && (dend % divf == 0) && (dend - dstart <= whole_divs)) continue;
                        if ((dstart / divf == (dend - 1) / divf) && (dend - dstart <= whole_divs)) continue;
                        // We should divide <forward> element.
                        int t_dend = (dend / divf) * divf;
                        if (dstart % divf != 0) t_dend = ((dstart / divf) + 1) * divf;
                        else if (dend - dstart > whole_divs) t_dend = dstart + divf;

                        // The duration child's value is divided in the same units as d-start and
                        // d-end. A clone with the first part goes before the node, and the node
                        // keeps the rest.
                        Node dur = GetFirstNodeByName(node, "duration");
                        int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                        int dur_1st = t_dend - dstart;
                        int dur_2nd = total_dur - dur_1st;
                        Node inserted_node = node.cloneNode(true);
                        Node duration = GetFirstNodeByName(inserted_node, "duration");
                        duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));
                        ((Element) inserted_node).setAttribute("d-end", String.valueOf(t_dend));
                        // Inserting before the node moves the node to index j + 1 in the live
                        // list, where the loop examines it again. The remainder is therefore split
                        // repeatedly. Example with divf 2 and whole_divs 8: 0–12 becomes 0–2 and
                        // 2–12, then 2–4 and 4–12, and 4–12 is kept.
                        node.getParentNode().insertBefore(inserted_node, node);
                        ((Element) node).setAttribute("d-start", String.valueOf(t_dend));
                        dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
                    }
                }
            }
        }
    }

    /**
     * <cn>beat_pull_in</cn>
     *
     * @param xmldoc
     * @param parameter
     */
    public void DivideForwardOnBeat_Org(Document xmldoc, exec_paramter parameter) {
        // The same pass without the whole-note limit. A forward is split only when it crosses a
        // beat boundary without starting and ending on one, and only one split point is chosen per
        // examination.
        NodeList AttL = xmldoc.getElementsByTagName("time");
        if (AttL.getLength() == 0) return;
        Node node = AttL.item(0);
        CheckBeatDivision(node);    // set post_div

        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList MeasureL = ((Element) parts.item(pp)).getElementsByTagName("measure");
            for (int mm = 0; mm < MeasureL.getLength(); mm++) {
                Node measure = MeasureL.item(mm);
                AttL = ((Element) measure).getElementsByTagName("time");
                if (AttL.getLength() != 0) {
                    node = AttL.item(0);
                    CheckBeatDivision(node);        //  set post_div.
                }
                ((Element) measure).setAttribute("div", String.valueOf(post_div));
                NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
                for (int i = 0; i < melodyL.getLength(); i++) {
                    Node melody = melodyL.item(i);
                    int divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();
                    for (int j = 0; j < nodeL.getLength(); j++) {
                        node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) continue;

                        int dstart = Integer.parseInt(((Element) node).getAttribute("d-start"));
                        int dend = Integer.parseInt(((Element) node).getAttribute("d-end"));

                        if (!node.getNodeName().equals("forward")) continue;
                        if ((dstart % divf == 0) && (dend % divf == 0)) continue;
                        if (dstart / divf == (dend - 1) / divf) continue;
                        // We should divide <forward> element.
                        int t_dend = (dend / divf) * divf;
                        if (dstart % divf != 0) t_dend = ((dstart / divf) + 1) * divf;
                        Node dur = GetFirstNodeByName(node, "duration");
                        int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                        int dur_1st = t_dend - dstart;
                        int dur_2nd = total_dur - dur_1st;
                        Node inserted_node = node.cloneNode(true);
                        Node duration = GetFirstNodeByName(inserted_node, "duration");
                        duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));
                        ((Element) inserted_node).setAttribute("d-end", String.valueOf(t_dend));
                        node.getParentNode().insertBefore(inserted_node, node);
                        ((Element) node).setAttribute("d-start", String.valueOf(t_dend));
                        dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
                    }
                }
            }
        }
    }

    /**
     * Updates beats, beat_type and div from a time element and recomputes post_div as 4 * div /
     * beat_type with integer division. Examples: div 2 in 4/4 gives 2. div 1 in 6/8 gives 0, which
     * is replaced by 12 * 1 / 8 = 1. div 2 in 6/8 gives 3, because beats 6 is a multiple of 3
     * other than 3. div 1 in 3/4 stays 1.
     */
    public void CheckBeatDivision(Node node) {
        if (node == null) return;
        if (!node.getNodeName().equals("time")) return;

        NodeList beatL = ((Element) node).getElementsByTagName("beats");
        NodeList beattypeL = ((Element) node).getElementsByTagName("beat-type");
        // divisions is searched among all descendants of the time element's parent and read from
        // its text. beats and beat-type are read from a number attribute, not from text.
        NodeList divL = ((Element) node.getParentNode()).getElementsByTagName("divisions");
        if (beatL.getLength() != 0) {
            beats = Integer.parseInt(((Element) beatL.item(0)).getAttribute("number"));
        }
        if (beattypeL.getLength() != 0) {
            beat_type = Integer.parseInt(((Element) beattypeL.item(0)).getAttribute("number"));
        }
        if (divL.getLength() != 0) {
            div = Integer.parseInt(divL.item(0).getFirstChild().getNodeValue());
        }
        post_div = 4 * div / beat_type;
        int post_div_3 = 12 * div / beat_type;

        if ((beats == 3 || beat_type == 8) && post_div == 0) post_div = post_div_3;
        if (beats != 3 && ((beats % 3) == 0)) post_div = post_div_3;
    }

    /**
     * Unless one measure per line is requested, later measures are merged into the measure that
     * opens each line. Their measure_duration, righthand and lefthand are moved into it,
     * number_end is set to the last merged measure's number, and the emptied measure element is
     * removed.
     */
    public void ReconstructMeasuresInLine(Document xmldoc, exec_paramter parameter) {
        if (parameter.num_measure_per_line == 1) return;    // No need to move measures.

        NodeList PartsList = xmldoc.getElementsByTagName("part");
        for (int i0 = 0; i0 < PartsList.getLength(); i0++) {
            Node part = PartsList.item(i0);
            int count = 0;
            int id = 0;

            NodeList measures = ((Element) part).getElementsByTagName("measure");
            Node dest_right = null, dest_left = null, dest_measure = null;
            int num_measure_par_line = parameter.num_measure_per_line;
            for (int i = 0; i < measures.getLength(); i++) {
                Node measure = measures.item(i);

                // Mode 100 takes line starts from NumMeasureLines. A measure opens a line when it
                // is the part's first or when its number minus 1 equals the current entry; for
                // example, entry 4 makes measure 5 open the next line.
                if (num_measure_par_line == 100) {
                    System.out.println("==== mes_number = " + ((Element) measure).getAttribute("number")
                            + ", para = " + parameter.NumMeasureLines[id]);

                    if (count == 0 || Integer.parseInt(((Element) measure).getAttribute("number")) - 1
                            == parameter.NumMeasureLines[id]) {
                        if (count != 0) id++;
                        dest_measure = measure;
                        dest_right = GetFirstNodeByName(measure, "righthand");
                        dest_left = GetFirstNodeByName(measure, "lefthand");
                        count = 1;
                        // Once the list is exhausted, the remaining measures of the part are
                        // packed five per line.
                        if (id == parameter.NumMeasureLines.length) num_measure_par_line = 5;

                        continue;
                    }
                } else if (((Element) measure).getAttribute("restart").equals("true") ||
                        (count % num_measure_par_line == 0)) {
                    dest_measure = measure;
                    dest_right = GetFirstNodeByName(measure, "righthand");
                    dest_left = GetFirstNodeByName(measure, "lefthand");
                    count = 1;
                    continue;
                }
                //--- Move <measure_duration> element
                Node measure_dur = GetFirstNodeByName(measure, "measure_duration");
                Node righthand = GetFirstNodeByName(measure, "righthand");
                Node lefthand = GetFirstNodeByName(measure, "lefthand");
                if (measure_dur != null) {
                    measure_dur.getParentNode().removeChild(measure_dur);
                    // The measure_duration is placed in front of the destination's righthand,
                    // inside that righthand's parent.
                    dest_right.getParentNode().insertBefore(measure_dur, dest_right);
                }

                if (righthand != null) {
                    righthand.getParentNode().removeChild(righthand);
                    // Right hands go before the destination's first lefthand, so all right hands
                    // stay ahead of all left hands. If the destination has no lefthand,
                    // insertBefore with null appends.
                    dest_measure.insertBefore(righthand, dest_left);
                }
                if (lefthand != null) {
                    lefthand.getParentNode().removeChild(lefthand);
                    dest_measure.appendChild(lefthand);
                }
                String measure_num = ((Element) measure).getAttribute("number");
                ((Element) dest_measure).setAttribute("number_end", measure_num);
                count++;
                // The measure list is live, so removing the merged measure requires i-- to reach
                // the following one.
                measure.getParentNode().removeChild(measure);
                i--;
            }
        }
    }

    /**
     * Searches all descendants in document order and returns null when none matches.
     */
    public Node GetFirstNodeByName(Node node, String name) {
        NodeList nodelist = ((Element) node).getElementsByTagName(name);
        if (nodelist.getLength() == 0) return null;
        return nodelist.item(0);
    }

    /**
     * Inserts CR elements (symbol "81"). One goes before each part's first measure and one goes at
     * the end of each measure. One more goes before the lefthand, unless a hand found by the scan
     * below is marked dummy. With multipart_selection 0, parts after the first also get two CRs
     * before their first attribute. Then the line-length pass runs, either on all parts or on the
     * selected part alone.
     */
    public void SetNewline_Multi2Part(Document xmldoc, exec_paramter parameter) {
        NodeList parts = xmldoc.getElementsByTagName("part");

        for (int i0 = 0; i0 < parts.getLength(); i0++) {
            if (i0 != 0 && parameter.multipart_selection == 0) {
                NodeList attrs = ((Element) parts.item(i0)).getElementsByTagName("attribute");
                if (attrs.getLength() != 0) {  // Make a new 2-line on the head of the part
                    Node att = attrs.item(0);
                    Node CRb = xmldoc.createElement("CR");
                    ((Element) CRb).setAttribute("symbol", "81");
                    att.getParentNode().insertBefore(CRb, att);
                    CRb = xmldoc.createElement("CR");
                    ((Element) CRb).setAttribute("symbol", "81");
                    att.getParentNode().insertBefore(CRb, att);
                }
            }
            NodeList measures = ((Element) parts.item(i0)).getElementsByTagName("measure");
            Node CRa = xmldoc.createElement("CR");
            ((Element) CRa).setAttribute("symbol", "81");
            Node f_measure = measures.item(0);
            f_measure.getParentNode().insertBefore(CRa, f_measure);

            for (int i = 0; i < measures.getLength(); i++) {
                Node measure = measures.item(i);
                NodeList nodes = measure.getChildNodes();

                Node CR = xmldoc.createElement("CR");
                ((Element) CR).setAttribute("symbol", "81");
                measure.appendChild(CR);

                boolean dum = false;
                int i_left = 0;
                // The scan stops at the first lefthand, so a dummy righthand counts only if it
                // comes before it. If there is no lefthand, i_left stays 0 and the CR goes before
                // the measure's first child.
                for (int j = 0; j < nodes.getLength(); j++) {
                    Node node = nodes.item(j);
                    String n_name = node.getNodeName();
                    if (n_name.equals("#text")) continue;

                    if (n_name.equals("righthand") && ((Element) node).getAttribute("type").equals("dummy"))
                        dum = true;
                    else if (n_name.equals("lefthand")) {
                        i_left = j;
                        if (((Element) node).getAttribute("type").equals("dummy"))
                            dum = true;
                        break;
                    }
                }
                if (!dum) {
                    Node CR1 = xmldoc.createElement("CR");
                    ((Element) CR1).setAttribute("symbol", "81");
                    Node node = nodes.item(i_left);
                    measure.insertBefore(CR1, node);
                }
            }
        }
        if (parameter.multipart_selection != 0 || parameter.partnumber_selection == 0) {
            CheckAndSetLineLength(xmldoc, parameter);
            return;
        }
        // partnumber_selection is 1-based. The chosen part is moved to the front, and every other
        // part is removed through the live list (hence i--).
        int r = parameter.partnumber_selection - 1;     // rank no of parts
        // Put the selected part to the top and remove the others.
        if (r != 0) {
            Node part1 = parts.item(r), part0 = parts.item(0);
            part1.getParentNode().removeChild(part1);
            part0.getParentNode().insertBefore(part1, part0);
        }
        for (int i = 1; i < parts.getLength(); i++) {
            Node part = parts.item(i);
            part.getParentNode().removeChild(part);
            i--;
        }
        // The two removed leading nodes correspond to the two CRs added only for parts after the
        // first, which is why this step depends on r != 0.
        if (r != 0) {
            Node part = parts.item(0);
            for (int i = 0; i < 2; i++) {    // Remove the top empty two lines
                Node CR = part.getFirstChild();
                CR.getParentNode().removeChild(CR);
            }
        }
        CheckAndSetLineLength(xmldoc, parameter);
    }

    /**
     * char_length and first are reset before the walk from the braille-score root. Leftover state
     * from an unfinished earlier walk would otherwise end the new walk at its first step.
     */
    private void CheckAndSetLineLength(Document xmldoc, exec_paramter parameter) {
        char_length = 0;
        first = false;
        // traverse whole document and set CR
        NodeList nodes = xmldoc.getElementsByTagName("braille-score");
        Node firstnode = nodes.item(0);
        CheckAndSetLineLength_v2(xmldoc, firstnode, parameter);
    }

    /**
     * Returns the next node in document order that has a symbol attribute, skipping text and
     * elements without one, across the whole braille-score. When it returns null, first is reset
     * so that the next walk can start.
     */
    private Node NextSymbolAll(Node node) {
        if (node == null) {
            first = false;
            return null;
        }
        Node next = NextSymbolAll0(node);
        if (next == null) {
            first = false;
            return null;
        }
        while (true) {
            String nodename = next.getNodeName();
            if (nodename.equals("#text")) ;
            else {
                if (((Element) next).hasAttribute("symbol")) {
                    break;
                }
            }
            next = NextSymbolAll0(next);
            if (next == null) {
                first = false;
                return null;
            }
        }
        return next;
    }

    /**
     * Walks the tree in preorder. #text, note, chord and CR are treated as leaves, so their
     * children are never visited. Otherwise it goes to the first child, then the next sibling,
     * then climbs up to 20 levels looking for an ancestor's sibling. Passing a time element
     * updates the meter fields through CheckBeatDivision.
     */
    private Node NextSymbolAll0(Node node) {
        String nodename = node.getNodeName();
        if (nodename.equals("time")) {
            CheckBeatDivision(node);
        }
        int post_beat = post_div;
        if (nodename.equals("braille-score")) {
            // The root is entered once per walk; meeting braille-score again while first is set
            // ends the walk.
            if (first) return null;
            first = true;
        }
        if (nodename.equals("#text") || nodename.equals("note") || nodename.equals("chord") || nodename.equals("CR")) {
            Node next = node.getNextSibling();
            if (next != null) return next;
            for (int i = 0; i < 20; i++) {
                node = node.getParentNode();
                if (node.getNodeName().equals("braille-score"))
                    return null;
                next = node.getNextSibling();
                if (next != null) return next;
            }
        }
        Node next = node.getFirstChild();
        if (next != null) return next;

        next = node.getNextSibling();
        if (next != null) return next;

        for (int i = 0; i < 20; i++) {
            node = node.getParentNode();
            if (node.getNodeName().equals("braille-score")) return null;
            next = node.getNextSibling();
            if (next != null) return next;
        }
        System.out.println("############# traverse error in NextSymbol(Node node) ###########");
        return null;
    }

    /**
     * PostNode is the last symbol-bearing node handled by the layout pass; its attributes (type,
     * continue, word-first, word-last, buwake) steer the next decision. first marks that the walk
     * has entered its bounding element.
     */
    private Node PostNode = null;
    private boolean first = false;
    /**
     * cr5 is the CR code used for a break inside a line; cr_no5 is used when the broken node sits
     * directly in a measure or after a hand or attribute.
     */
    private static final String cr5 = "0281", cr_no5 = "81";

    /**
     * Like NextSymbolAll, but bounded by the first element named node_name, normally the starting
     * node. A walk ends with null when it climbs back to that element or meets another element of
     * that name. Every walk has to be driven to that null, because first is reset only then.
     */
    public Node NextSymbol(Node node, String node_name) {
        if (node == null) {
            first = false;
            return null;
        }

        Node next = NextSymbol0(node, node_name);
        if (next == null) {
            first = false;
            return null;
        }

        while (true) {
            String nodename = next.getNodeName();
            if (nodename.equals("#text")) ;
            else {
                if (((Element) next).hasAttribute("symbol")) {
                    break;
                }
            }
            next = NextSymbol0(next, node_name);
            if (next == null) {
                first = false;
                return null;
            }
        }
        return next;
    }

    /**
     * Bounded version of NextSymbolAll0. Climbing stops at an ancestor named node_name, and
     * meeting that name a second time ends the walk. If the 20-level climb runs out, it returns
     * null silently.
     */
    private Node NextSymbol0(Node node, String node_name) {
        String nodename = node.getNodeName();
        if (nodename.equals("time")) {
            CheckBeatDivision(node);
        }
        int post_beat = post_div;
        if (nodename.equals(node_name)) {
            if (first) return null;
            first = true;
        }
        if (nodename.equals("#text") || nodename.equals("note") || nodename.equals("chord") || nodename.equals("CR")) {
            Node next = node.getNextSibling();
            if (next != null) return next;
            for (int i = 0; i < 20; i++) {
                node = node.getParentNode();
                if (node.getNodeName().equals(node_name))
                    return null;
                next = node.getNextSibling();
                if (next != null) return next;
            }
        }
        Node next = node.getFirstChild();
        if (next != null) return next;

        next = node.getNextSibling();
        if (next != null) return next;

        for (int i = 0; i < 20; i++) {
            node = node.getParentNode();
            if (node.getNodeName().equals(node_name)) return null;
            next = node.getNextSibling();
            if (next != null) return next;
        }
        return null;
    }

    /**
     * Next page number to assign; after the layout pass it is one more than the last page
     * numbered.
     */
    private int num_page = 1;

    /**
     * Visits every symbol node in document order and keeps char_length as the current line's
     * width. It inserts a CR before the node, or before the previous hand, whenever adding a
     * symbol would reach 2 * page_width characters. It also joins word-full text, compresses
     * measure repeats, wraps titles and adds page headers once the line count passes page_length.
     */
    private void CheckAndSetLineLength_v2(Document xmldoc, Node s_node, exec_paramter parameter) {
        int page_width_ = parameter.page_width;
        // The widened width applies only to title wrapping; break decisions below always use
        // parameter.page_width.
        if (parameter.multipart_selection == 1 || parameter.multipart_selection == 3) page_width_ = parameter.page_width + 5;
        String psym, sym, sym0, word, S_space = "";
        Node CR = null;
        boolean node_after_cr = false, node_after_cr0 = false, word_last = false, word_first = false, node1st_in_part = false;
        int num, next_width = 0, num_line = 1, Post_num_line = 1, space = 0;

        Node node = NextSymbolAll(s_node), PostCR = null;
        PageAndLineNumber PH = new PageAndLineNumber();
        num_page = 1;

        if (parameter.multipart_selection == 1 || parameter.multipart_selection == 3) {
            PH.PageHeaderSW(false);
        }
        PH.SetPageNumber(xmldoc, node, num_page, parameter);
        num_page++;
        int k = 0;
        // The step limit bounds the loop; text nodes only advance the walk.
        for (k = 0; k < 1000000; k++) {
            if (node == null) break;
            String nodename = node.getNodeName();
            if (nodename.equals("#text")) {
                node = NextSymbolAll(node);
                continue;
            }

            // A word-full following anything but a hand or a CR is joined to the previous symbol
            // with "0280" unless that symbol already ends in "80". continue="end" marks the join
            // so that a break at this point can undo it. A word-full flagged s66="first" whose
            // symbol does not start with "66" loses its first two characters.
            if (!post_node.equals("righthand") && !post_node.equals("lefthand") && !post_node.equals("CR")) {
                if (node.getNodeName().equals("word-full")) {
                    psym = ((Element) PostNode).getAttribute("symbol");
                    if (psym.length() > 1 && !psym.substring(psym.length() - 2).equals("80")) {
                        ((Element) PostNode).setAttribute("symbol", psym + "0280");
                        ((Element) PostNode).setAttribute("continue", "end");
                        word = ((Element) node).getAttribute("symbol");
                        if (word.length() > 1 && !word.substring(0, 2).equals("66")) {
                            if (((Element) node).getAttribute("s66").equals("first")) {
                                ((Element) node).setAttribute("symbol", word.substring(2));
                            }
                        }
                        char_length += 4;
                    }
                }
            }

            // In mode 2, an attribute directly under a part other than P1 forces a page break.
            // Setting num_line to page_length makes the next CR insert a header, and
            // node1st_in_part restarts the line count.
            if (parameter.multipart_selection == 2 && nodename.equals("attribute") && node.getParentNode().getNodeName().equals("part")) {
                Node part = node.getParentNode();
                if (!((Element) part).getAttribute("id").equals("P1")) {       // -------------- Make page from multi part -------
                    node1st_in_part = true;
                    num_line = parameter.page_length;      // in order to make new page
                }
            }

            // space grows to the longest hand symbol seen and is reset from the first righthand of
            // measure number 1. S_space repeats "80" space/2 times; for example, space 6 gives
            // "808080". It pads the CR inserted at a forced break.
            if (nodename.equals("righthand") || nodename.equals("lefthand")) {
                if (((Element) node.getParentNode()).getAttribute("number").equals("1")) {
                    NodeList mesL = ((Element) node.getParentNode()).getElementsByTagName("righthand");
                    space = ((Element) mesL.item(0)).getAttribute("symbol").length();
                }
                String sym_string = ((Element) node).getAttribute("symbol");
                int sym_len = sym_string.length();
                if (space < sym_len) space = sym_len;
                S_space = "";
                for (int i = 0; i < space / 2; i++) {
                    S_space += "80";
                }
                if ((parameter.dan == 1 || parameter.dan == -1) && space == 2) { // fill missing left/right staff measure
                    S_space += "80";
                }
                // A two-character hand symbol right after a CR is blanked, and the line width
                // restarts at 0.
                if (post_node.equals("CR") && sym_string.length() == 2) {	// Omit the second line <dummy>
                    ((Element) node).setAttribute("symbol", "");
                    char_length = 0;
                }
                node_after_cr0 = true;
            }

            // A CR, or the forced page start, resets both width counters and counts a new line. It
            // adds a page header first when the previous line reached the page limit (in modes 0
            // and 2).
            if (nodename.equals("CR") || node1st_in_part) {
                node_after_cr0 = true;
                char_length = 0;
                next_width = 0;

                Node tnode = node;
                int jjj = 0;
                for (jjj = 0; jjj < 12; jjj++) {      // traverse tree to check the beginning of the part
                    if (tnode.getNodeName().equals("part")) break;
                    tnode = tnode.getParentNode();
                }
                tnode = node;
                int jjj1 = 0;
                for (jjj1 = 0; jjj1 < 4; jjj1++) {      //  to check the beginning of the measure (no need of new page )
                    if (tnode.getNodeName().equals("measure") || tnode.getNodeName().equals("braille-score")) break;
                    tnode = tnode.getParentNode();
                }

                // The header is inserted right after the previous CR. Its symbol is prefixed with
                // page_length - Post_num_line - 1 copies of "81"; for example, page_length 25 and
                // Post_num_line 10 give 14 copies. num_line is then made relative to the new page,
                // or set to 0 for a forced part start.
                if (PostCR != null && num_line > (parameter.page_length - 1) &&
                        (parameter.multipart_selection == 2 || parameter.multipart_selection == 0)) {// for page number
                    Node PHN = xmldoc.createElement("page-header");
                    Node n_node = PostCR.getNextSibling();
                    if (n_node != null)
                        n_node.getParentNode().insertBefore(PHN, n_node);
                    else
                        PostCR.getParentNode().appendChild(PHN);

                    String line = PH.SetPageHeader(PHN, num_page, parameter);
                    for (int j = 1; j < parameter.page_length - Post_num_line; j++) {
                        line = "81" + line;
                    }
                    ((Element) PHN).setAttribute("symbol", line);
                    num_page++;
                    num_line -= Post_num_line;
                    if (node1st_in_part) {
                        num_line = 0;
                    }
                    node1st_in_part = false;
                }
                // PostCR and Post_num_line remember this CR and its line number for the next
                // page-break decision.
                PostCR = node;
                Post_num_line = num_line;
                num_line++;
                if (((Element) node).hasAttribute("symbol")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                node = NextSymbolAll(node);
                continue;
            }

            sym = ((Element) node).getAttribute("symbol");
            // A title without "81" counts two lines. It is cut into pieces of 2 * page_width_ - 2
            // characters, each followed by a fixed padding code and counting one line; for
            // example, width 32 cuts a 100-character title after 62 characters. A title with "81"
            // is split after each "81", one line per piece, and over-long pieces are cut the same
            // way. At most 15 pieces are made.
            if (node.getNodeName().equals("title")) {
                String t_sym = "";
                int num_l = sym.indexOf("81");
                if (num_l < 0) {
                    if (!sym.equals("")) num_line += 2;
                    for (int i = 0; i < 15; i++) {
                        num = sym.length();
                        if (num <= 2 * page_width_) {
                            t_sym += sym;
                            break;
                        } else {
                            t_sym += sym.substring(0, 2 * page_width_ - 2) + "8180808080808080";
                            sym = sym.substring(2 * page_width_ - 2);
                            num_line++;
                        }
                    }
                } else {
                    for (int i = 0; i < 15; i++) {
                        if (sym.length() < 1) break;
                        num_l = sym.indexOf("81");
                        if (num_l < 0) num_l = sym.length() - 2;
                        if (num_l > 2 * page_width_) {
                            num = sym.length();
                            if (num <= 2 * page_width_) {
                                t_sym += sym;
                                break;
                            } else {
                                t_sym += sym.substring(0, 2 * page_width_ - 2) + "8180808080808080";
                                sym = sym.substring(2 * page_width_ - 2);
                                num_line++;
                            }
                        } else {  // normal header
                            t_sym += sym.substring(0, num_l + 2);
                            sym = sym.substring(num_l + 2);
                            num_line++;
                        }
                    }
                }

                ((Element) node).setAttribute("symbol", t_sym);
                char_length = 0;
                if (((Element) node).hasAttribute("symbol")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                node = NextSymbolAll(node);
                continue;
            }

            // symbol0 is the form counted for a node that opens a line; the break branch below
            // measures the new line with it.
            sym0 = ((Element) node).getAttribute("symbol0");

            // next_width starts from the current line width and becomes the width if this node's
            // symbol is added.
            next_width = char_length;
            Node next = null;
            if (!nodename.equals("braille-score")) next = NextSymbolAll(node);
            // A hand right after a CR loses its repeat attributes and those of its melodies,
            // unless measure_repeat is 3. Its full notation then opens the line instead of a
            // repeat string.
            if (post_node.equals("CR")) {
                node_after_cr0 = true;
                if ((node.getNodeName().equals("lefthand") || node.getNodeName().equals("righthand")) &&
                        parameter.measure_repeat != 3) {
                    if (((Element) node).hasAttribute("repeat"))
                        ((Element) node).removeAttribute("repeat");
                    NodeList melL = ((Element) node).getElementsByTagName("melody");
                    for (int jj = 0; jj < melL.getLength(); jj++) {
                        Node mel = melL.item(jj);
                        if (((Element) mel).hasAttribute("repeat"))
                            ((Element) mel).removeAttribute("repeat");
                    }
                }
            }

            // A lefthand following a dummy righthand is measured from its own symbol0 alone, as if
            // it started a line.
            if (!post_node.equals("righthand") && node.getNodeName().equals("lefthand")) {
                if (((Element) PostNode).getAttribute("type").equals("dummy")) {
                    next_width = sym0.length();         // standard line width
                    if (((Element) node).hasAttribute("repeat") && parameter.measure_repeat != 3)
                        ((Element) node).removeAttribute("repeat");
                }
            }

            // A hand or melody with a repeat string has that string appended to its symbol, and
            // "80" plus the string appended to its symbol0. The walk then skips the node's
            // contents through NextSymbolRepeat, because they are already represented.
            boolean repeat = false;
            if (node.getNodeName().equals("lefthand") || node.getNodeName().equals("righthand") || node.getNodeName().equals("melody")) {
                if (!((Element) node).getAttribute("repeat").equals("")) {
                    String rep = ((Element) node).getAttribute("repeat");
                    // Compress " rep_mes + repeat-measure " to " rep_mes " in step 2
                    if (parameter.measure_repeat >= 2 && !node.getNodeName().equals("melody") &&
                            !((nodename.equals("lefthand") || nodename.equals("righthand")) && // dummy staff has no melody element
                                    ((Element) node).getElementsByTagName("melody").getLength() < 2)
                            ) {
                        // With measure_repeat 2 or more, a hand holding at least two melodies is
                        // reduced to just "66".
                        rep = "66";
                        ((Element) node).setAttribute("repeat", rep);
                    }


                    if (node.getNodeName().equals("melody") || node.getNodeName().equals("beat-group")) {
                        NodeList buwakeL = ((Element) node).getElementsByTagName("buwake");
                        if (buwakeL.getLength() != 0) ((Element) node).setAttribute("buwake", "true");
                    }
                    sym += rep;
                    sym0 += "80" + rep;
                    ((Element) node).setAttribute("symbol0", sym0);
                    ((Element) node).setAttribute("symbol", sym);
                    repeat = true;
                }
            }
            // A preceding beat-group that begins or ends with a word-full adds 4 characters to
            // this node's width.
            word_first = false;
            if (((Element) PostNode).hasAttribute("word-first") && post_node.equals("beat-group")) {
                word_first = true;
                next_width += 4;
            }
            // node_after_cr still holds the previous iteration's value here. Unless a break came
            // right before it, the node after a word-last group gets "80" prepended.
            if (!node_after_cr && word_last) {        // Add "80" in front of word_last;
                ((Element) PostNode).setAttribute("symbol", "80" + ((Element) PostNode).getAttribute("symbol"));
            }
            word_last = false;
            if (((Element) PostNode).hasAttribute("word-last") && post_node.equals("beat-group")) {
                word_last = true;
                next_width += 4;
            }

            next_width += sym.length();

            // node_after_cr takes the flag set for this node and passes it on to the next
            // iteration.
            node_after_cr = node_after_cr0;
            node_after_cr0 = false;
            // The break goes before the previous hand when that hand is not the first in its
            // measure; otherwise it goes before this node, or before its forward parent.
            // char_length is then set to the width already on the new line.
            if (next_width >= (2 * parameter.page_width)) { // -------------  Deal with beyond max_line_width
                node_after_cr = true;
                CR = xmldoc.createElement("CR");
                String cr = cr5 + S_space;
                String S_space_2 = S_space;
                if (node.getParentNode().getNodeName().equals("measure")) cr = cr_no5 + S_space;
                ((Element) CR).setAttribute("symbol", cr);
                ((Element) CR).setAttribute("continue", "true");

                // A word-full join made on the previous node is undone, so that "0280" does not
                // end the line.
                if (((Element) PostNode).getAttribute("continue").equals("end")) {
                    String spre = ((Element) PostNode).getAttribute("symbol");
                    if (spre.substring(spre.length() - 4).equals("0280")) {
                        ((Element) PostNode).setAttribute("symbol", spre.substring(0, spre.length() - 4));
                        ((Element) PostNode).removeAttribute("continue");
                    }
                }
                // The previous hand moves to the new line with this node, and its leading "80" is
                // dropped. For example, S_space "80" with symbol0 lengths 6 and 8 gives 2 + 2 + 6
                // + 8 - 2 = 16.
                if ((post_node.equals("lefthand") || post_node.equals("righthand")) && !firstHand(PostNode)) {
                    ((Element) CR).setAttribute("symbol", cr_no5 + S_space_2);
                    PostNode.getParentNode().insertBefore(CR, PostNode);
                    ((Element) PostNode).setAttribute("test", "1");
                    sym = ((Element) PostNode).getAttribute("symbol");
                    if (sym.length() > 3) {
                        if (sym.substring(0, 2).equals("80"))  // in case staff change between CRs
                            ((Element) PostNode).setAttribute("symbol", sym.substring(2, sym.length()));
                    }
                    char_length = cr_no5.length() + S_space.length() + ((Element) PostNode).getAttribute("symbol0").length() + ((Element) node).getAttribute("symbol0").length() - 2;
                } else {
                    // The CR goes before a forward parent. Otherwise it goes before the node
                    // itself, except for a dummy lefthand, and the node's leading "80" is dropped.
                    Node P_node = node.getParentNode();
                    if (P_node.getNodeName().equals("forward")) {   // ( forward -> CR ) is correct.
                        P_node.getParentNode().insertBefore(CR, P_node);
                        ((Element) P_node).setAttribute("test", "2");
                    } else {                                        //single staff: ( break -> CR ) is correct.
                        ((Element) node).setAttribute("test", "3");
                        // Place CR before break -----------------
                        if (post_node.equals("attribute") || ((Element) PostNode).getAttribute("buwake").equals("true")) {
                            ((Element) CR).setAttribute("symbol", cr_no5 + S_space);
                        }
                        sym = ((Element) node).getAttribute("symbol");  // Delete leading 80 in CR + break
                        if (sym.length() > 1) {
                            if (sym.substring(0, 2).equals("80")) {
                                ((Element) node).setAttribute("symbol", sym.substring(2));
                            }
                        }
                        if (!((Element) node).getAttribute("type").equals("dummy") || !node.getNodeName().equals("lefthand"))
                            node.getParentNode().insertBefore(CR, node);
                    }
                    // The new width counts the CR code and the node's symbol0, minus 2 for cr5.
                    // For example, "0281" plus S_space "8080" and a symbol0 of length 10 give 8 -
                    // 2 + 10 - 2 = 14.
                    char_length = cr.length() - 2 + ((Element) node).getAttribute("symbol0").length();
                    if (cr.substring(0, 2).equals("02")) char_length -= 2;      // at the beginning of page
                }

                num_line++;
                if (((Element) node).hasAttribute("symbol")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                if (!repeat) node = NextSymbolAll(node);
                else node = NextSymbolRepeat(node);
                continue;
            } else {
                // Without a break, the node stays on the current line and its width becomes the
                // line width.
                if (((Element) node).hasAttribute("symbol")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                char_length = next_width;
            }

            if (!repeat) node = NextSymbolAll(node);
            else node = NextSymbolRepeat(node);
        }
    }

    /**
     * Skips a node's descendants. It moves to the next non-text sibling, skipping at most 10 text
     * nodes, and otherwise to the parent's next non-text sibling.
     */
    private Node NextSymbolRepeat(Node node) {
        Node n = node.getNextSibling();
        for (int kk = 0; kk < 10; kk++) {
            if (n != null && n.getNodeName().equals("#text")) {
                n = n.getNextSibling();
            } else break;
        }
        if (n == null) {
            node = node.getParentNode();          // Go to alt node if it exist.
            for (int kk = 0; kk < 10; kk++) {
                node = node.getNextSibling();
                if (node.getNodeName().equals("#text")) continue;
                break;
            }
            return node;
        }
        node = n;
        return node;
    }

    /**
     * Decides whether PostNode opens its measure's staves. A dummy is never first. The measure's
     * first righthand is first. When that righthand is a dummy, the first lefthand is first
     * instead.
     */
    private boolean firstHand(Node PostNode) {
        if (((Element) PostNode).getAttribute("type").equals("dummy")) return false;        // use symbol81 for dummy staff

        Node measure = PostNode.getParentNode();
        NodeList r_hand = ((Element) measure).getElementsByTagName("righthand");
        if (r_hand.item(0).isSameNode(PostNode)) return true;

        if (!((Element) r_hand.item(0)).getAttribute("type").equals("dummy")) return false;  // There exist right hand

        NodeList hand = ((Element) measure).getElementsByTagName("lefthand");
        if (hand.item(0).isSameNode(PostNode)) return true;

        return false;
    }

    /**
     * Read after the layout pass; the value is one more than the last page number assigned.
     */
    public int PageLength() {
        return num_page;
    }

    /**
     * Returns the beat length from the last time element processed, in the same units as d-start
     * and d-end.
     */
    public int getPost_div() {
        return post_div;
    }

}
