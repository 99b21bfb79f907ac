package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {

    /**
     * 
     * Beamグルーピング(Org)
     * 
     */
    private void BeamGroupingOfNotesAndChords_Org(Document xmldoc) {
        // Sentinel passed to selectCNode as the not-found default, so each lookup below is tested
        // by identity against it. It is an element with no attributes, so getAttribute on it
        // yields "" and never a match. Builds beam-group elements per melody, tuplet groups first
        // and then beamed notes and chords, and finally re-sorts every melody in the measure.
        Node nullnode = xmldoc.createElement("nullnode");
        /* part */
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            // These defaults apply until the first divisions, beat-type or beats is found. Values
            // found persist across later measures of the same part and are reset only per part.
            int div = 1;
            int beat_type = 4;
            int div_beat = 1;
            int beats = 4;
            /* measure */
            for (int m = 0; m < measure_list.getLength(); m++) {
                Node measure = measure_list.item(m);
                /* melody */
                NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
                for (int i = 0; i < melody_list.getLength(); i++) {
                    Node melody = melody_list.item(i);
                    // Metre data is searched in the element two levels above the melody, not in
                    // the whole part.
                    NodeList div_list = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("divisions");
                    if (div_list != null && div_list.getLength() != 0)
                        div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                    NodeList beat_t_list = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("beat-type");
                    if (div_list != null && beat_t_list.getLength() != 0)
                        beat_type = Integer.parseInt(((Element) beat_t_list.item(0)).getAttribute("number"));
                    NodeList beats_list = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("beats");
                    if (div_list != null && beat_t_list.getLength() != 0)
                        beats = Integer.parseInt(((Element) beats_list.item(0)).getAttribute("number"));
                    // Divisions per beat. Example: div 4 and beat_type 8 give 16 / 8 = 2. Compound
                    // metres such as 6/8 or 12/8 group three of these into a beat, giving 6. 3/x
                    // is excluded and keeps single beats.
                    div_beat = (div * 4) / beat_type;
                    if (beats % 3 == 0 && beats != 3)
                        div_beat = div_beat * 3;
                    int ThereIs8thNote_in_measure = find8thNote(melody);
                    /*
                     * 
                     * tmp_melodyは考えている音部記号でのメロディー
                     * 
                     */
                    Node tmp_melody = xmldoc.createElement("melody");
                    NodeList list_notes_in_measure = melody.getChildNodes();
                    Node measure_duration = selectCNode(melody.getParentNode().getParentNode(), "measure_duration", nullnode);
                    int dur = Integer.parseInt((((Element) measure_duration).getAttribute("dur")));
                    /* tuplet */
                    int j;
                    // Each pass takes the first remaining tuplet start, at most NumBeam times per
                    // melody. The found note is moved out of the melody below, and the live child
                    // list shrinks with it, so the next pass finds the next start instead of the
                    // same one.
                    for (j = 0; j < parameter.NumBeam; j++) {
                        Node note_in_measure = null;
                        Node tuplet = null;
                        String P_stem = "";
                        int kk = 0;
                        for (; kk < list_notes_in_measure.getLength(); kk++) {
                            note_in_measure = list_notes_in_measure.item(kk);
                            if (note_in_measure.getNodeName().equals("note")) {
                                /*
                                 * 連符のstart検索
                                 */
                                tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
                                if (tuplet == nullnode) {
                                    continue;
                                }
                                String tuplet_order = ((Element) tuplet).getAttribute("type");
                                Node stem = selectCNode(note_in_measure, "stem", nullnode);
                                if (stem != nullnode) {
                                    P_stem = stem.getFirstChild().getNodeValue();
                                }
                                if (tuplet_order.equals("start"))
                                    break;
                            }
                            if (!(note_in_measure.getNodeName().equals("chord")))
                                continue;
                            /*
                             * 連符検索
                             */
                            NodeList notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                            for (int k = 0; k < notelist_in_chord.getLength(); k++) {
                                Node note_in_chord = notelist_in_chord.item(k);
                                tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
                                Node stem = selectCNode(note_in_chord, "stem", nullnode);
                                if (stem != nullnode) {
                                    P_stem = stem.getFirstChild().getNodeValue();
                                }
                                if (tuplet != nullnode)
                                    break;
                            }
                            // For a chord, tuplet holds the result for the last inner note
                            // checked. When no inner note had a tuplet this is nullnode, its type
                            // reads as "", and the scan continues.
                            String tuplet_order = ((Element) tuplet).getAttribute("type");
                            if (!(tuplet_order.equals("start")))
                                continue;
                            break;
                        }
                        // kk reaching the end means no further tuplet start exists, and the tuplet
                        // passes end.
                        if (kk == list_notes_in_measure.getLength())
                            break;
                        /*
                         * 連符のtype(trioletナド)
                         */
                        Node t_modif = null;
                        // Stays "unknown" when the tuplet's parent carries no time-modification.
                        String tuplet_type = "unknown";
                        if (tuplet != null) {
                            t_modif = selectCNode(tuplet.getParentNode(), "time-modification", nullnode);
                        }
                        if (t_modif != nullnode)
                            tuplet_type = ((Element) t_modif).getFirstChild().getNodeValue();
                        /* beam-group */
                        Node beam_group = xmldoc.createElement("beam-group");
                        // The found note or chord must carry integer d-start and d-end attributes.
                        int Dstart = Integer.parseInt(((Element) note_in_measure).getAttribute("d-start"));
                        int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
                        ((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
                        ((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
                        ((Element) beam_group).setAttribute("d-end", Integer.toString(Dend));
                        ((Element) beam_group).setAttribute("tuplet", tuplet_type);
                        /* 1拍単位でmelodyの下にbeam-groupを作り，そこに入れる */
                        tmp_melody.appendChild(beam_group);
                        /* noteはバラサナイ */
                        note_in_measure.getParentNode().removeChild(note_in_measure);
                        beam_group.appendChild(note_in_measure);
                        restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur,
                                ThereIs8thNote_in_measure, P_stem);
                    }
                    /* ここまでで連符検索。次に連符でないものを検索・分割 */
                    boolean flag_inachord_16 = true;
                    // In 3/8 a first type of 16th widens the beat span to the whole bar. Example:
                    // div_beat 2 becomes 6, which is three eighths.
                    if ((beat_type == 8) && (beats == 3)) {
                        NodeList type = ((Element) melody).getElementsByTagName("type");
                        if (type.getLength() != 0) {
                            Node ftype = type.item(0).getFirstChild();
                            if (ftype.getNodeValue().equals("16th"))
                                div_beat = div_beat * 3;
                            /* Checking 16th rest in 3 syllable */
                            if (type.getLength() == 6) {
                                NodeList rest = ((Element) melody).getElementsByTagName("rest");
                                if (rest.getLength() > 1) {
                                    flag_inachord_16 = false;
                                }
                                // The default here is null rather than nullnode, so the test is
                                // against null.
                                if ((rest.getLength() == 1) && (selectCNode(ftype.getParentNode(), "rest", null) == null)) {
                                    flag_inachord_16 = false;
                                }
                            }
                        }
                    }
                    // Keeps the beat span after the 3/8 adjustment for the grouping and retyping
                    // below.
                    int b38_div_beat = div_beat;
                    /* note（含むchord） */
                    for (j = 0; j < parameter.NumBeam; j++) {
                        Node note_in_measure = null;
                        // Set once any rest is met while scanning for the beam start, including
                        // the found note itself, and never cleared within the pass.
                        boolean previous_note_is_rest = false;
                        String P_stem = "";
                        int kk = 0;
                        for (; kk < list_notes_in_measure.getLength(); kk++) {
                            note_in_measure = list_notes_in_measure.item(kk);
                            // A start candidate is a note whose beam value is not "end" and that
                            // has a stem. For a chord, the first inner note meeting the same test
                            // qualifies.
                            if (note_in_measure.getNodeName().equals("note")) {
                                if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
                                    previous_note_is_rest = true;
                                }
                                Node beam = selectCNode(note_in_measure, "beam", nullnode);
                                if (beam == nullnode) {
                                    continue;
                                }
                                String beam_order = beam.getFirstChild().getNodeValue();
                                if (beam_order.equals("end")) {
                                    continue;
                                }
                                Node stem = selectCNode(note_in_measure, "stem", nullnode);
                                if (stem != nullnode) {
                                    P_stem = stem.getFirstChild().getNodeValue();
                                } else {
                                    continue;
                                }
                            }
                            /*
                             * beam検索
                             */
                            else if (note_in_measure.getNodeName().equals("chord")) {
                                boolean ret = false;
                                NodeList notes_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                                for (int k = 0; k < notes_in_chord.getLength(); k++) {
                                    Node note = notes_in_chord.item(k);
                                    Node beam = selectCNode(note, "beam", nullnode);
                                    if (beam != nullnode) {
                                        String beam_order = beam.getFirstChild().getNodeValue();
                                        if (!beam_order.equals("end")) {
                                            Node stem = selectCNode(note, "stem", nullnode);
                                            if (stem != nullnode) {
                                                P_stem = stem.getFirstChild().getNodeValue();
                                                ret = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!ret) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                            break;
                        }
                        if (kk == list_notes_in_measure.getLength()) {
                            break;
                        }
                        /* beam-group */
                        Node beam_group = xmldoc.createElement("beam-group");
                        String S_Dstart = ((Element) note_in_measure).getAttribute("d-start");
                        // getAttribute returns "" when d-start is absent, and such a candidate
                        // ends the beam passes.
                        if (S_Dstart != null && S_Dstart.length() != 0) {
                            int Dstart = Integer.parseInt(S_Dstart);
                            int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
                            ((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
                            ((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
                            ((Element) beam_group).setAttribute("tuplet", "none");
                            /* 1拍単位でmelodyの下にbeam-groupを作り，そこに入れる */
                            tmp_melody.appendChild(beam_group);
                            /* noteはバラサナイ */
                            note_in_measure.getParentNode().removeChild(note_in_measure);
                            beam_group.appendChild(note_in_measure);

                            NodeList m_dur = ((Element) melody.getParentNode().getParentNode())
                                    .getElementsByTagName("measure_duration");
                            int measure_dur = 0;
                            // Bar length in divisions. Example: div 4 in 3/4 gives 4*4*3/4 = 12.
                            int b_dur = 4 * div * beats / beat_type;
                            if (m_dur.getLength() != 0) {
                                measure_dur = Integer.parseInt(((Element) m_dur.item(0)).getAttribute("dur"));
                            }
                            int flag = 0;
                            int duration = Dend - Dstart;
                            // A rest seen earlier in this scan, no eighth note reported and
                            // BeamGroup set selects the note-group test. Example: div_beat 4,
                            // Dstart 6, Dend 8 gives 6 % 4 == 2 == duration, so the note sits one
                            // own length past a beat. Otherwise an off-beat start gives flag -2.
                            if (parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest) {
                                if ((Dstart % div_beat == duration)) {
                                    flag = 0;
                                    Node n_type = selectCNode(note_in_measure, "type", nullnode);
                                    String s_type = null;
                                    if (n_type != nullnode) {
                                        s_type = n_type.getFirstChild().getNodeValue();
                                        if (!s_type.equals("eighth") &&
                                                !s_type.equals("quarter") &&
                                                !s_type.equals("half"))
                                            ((Element) note_in_measure).setAttribute("note-group", "true");
                                    }
                                } else if (Dstart % b38_div_beat != 0)
                                    flag = -2;
                            } else if (Dstart % b38_div_beat != 0)
                                flag = -2;
                            // These overrides are applied in order, so a cleared 16th flag wins
                            // over the eighth-note count, which wins over the result above.
                            if (ThereIs8thNote_in_measure > 0) {
                                flag = ThereIs8thNote_in_measure;
                            }
                            if (!flag_inachord_16) {
                                flag = 2;
                            }
                            restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag, b38_div_beat,
                                    P_stem);
                        } else
                            break;
                    }
                    /* <beam-group --> tag generation */
                    NodeList beam_group_list = ((Element) tmp_melody).getElementsByTagName("beam-group");
                    if (beam_group_list.getLength() != 0) {
                        int n = 0;
                        for (j = 0; j < beam_group_list.getLength(); j++) {
                            Node n_beam_group = beam_group_list.item(j);
                            if (((Element) n_beam_group).getAttribute("tuplet").equals("none")) {
                                NodeList note_list = n_beam_group.getChildNodes();
                                int num_note_chord = 0;
                                for (int k = 0; k < note_list.getLength(); k++) {
                                    Node note = note_list.item(k);
                                    if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                        num_note_chord++;
                                    }

                                }
                                // Empty groups are skipped and stay in tmp_melody, so they never
                                // reach the melody.
                                if (num_note_chord == 0)
                                    continue;
                                // Non-tuplet groups holding one note or chord, or two unless
                                // BeamGroup is 2, are dissolved and their members appended
                                // straight to the melody. k-- compensates for the shrinking live
                                // child list.
                                if (num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)) {
                                    for (int k = 0; k < note_list.getLength(); k++) {
                                        Node note = note_list.item(k);
                                        if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                            n_beam_group.removeChild(note);
                                            melody.appendChild(note);
                                            k--;
                                        }
                                    }
                                    continue;
                                }
                            }
                            ((Element) n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
                            int Dstart = Integer.parseInt(((Element) n_beam_group).getAttribute("d-start"));
                            // Requires a numeric d-end. Non-tuplet groups are created above
                            // without one, so they pass here only if the attribute was added after
                            // creation.
                            String S_Dend = ((Element) n_beam_group).getAttribute("d-end");
                            int Dend = Integer.parseInt(S_Dend);
                            /*
                             * beam-group/duration生成
                             */
                            Node duration = xmldoc.createElement("duration");
                            NodeList note_b_list = ((Element) n_beam_group).getElementsByTagName("note");
                            for (int i11 = 0; i11 < note_b_list.getLength(); i11++) {
                                Node note_b = note_b_list.item(i11);
                                String note_group = ((Element) note_b).getAttribute("note-group");
                                if (note_group.equals("true")) {
                                    Node type = selectCNode(note_b, "type", nullnode);
                                    // Notes marked note-group become type "beam" only when the
                                    // group spans at least two thirds of the beat span. Example:
                                    // b38_div_beat 6 needs Dend - Dstart >= 4.
                                    if ((Dend - Dstart) >= ((b38_div_beat * 2) / 3)) {
                                        type.removeChild(type.getFirstChild());
                                        type.appendChild(xmldoc.createTextNode("beam"));
                                    }
                                }
                            }
                            // The duration element goes first in the group and holds Dend -
                            // Dstart.
                            n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
                            duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));
                            /* beam-groupをmelodyの下に移す */
                            n_beam_group.getParentNode().removeChild(n_beam_group);
                            melody.appendChild(n_beam_group);
                            // Moving the group out of tmp_melody removes it from the live
                            // beam_group_list, so j is stepped back to read the next group at the
                            // same index.
                            j--;
                        }
                    }
                }
                // Queried afresh because the melodies were restructured above.
                NodeList n_melody_list = ((Element) measure).getElementsByTagName("melody");
                for (int i = 0; i < n_melody_list.getLength(); i++) {
                    Node melody = n_melody_list.item(i);
                    /* sort notes and chords under a melody */
                    sortNotesByDuration(melody);
                }
            }
        }
    }

    /**
     * The rest builders use this document rather than one passed in. parameter supplies NumBeam,
     * BeamGroup and fifthPoint.
     */
    public Document xmldoc;
    public exec_paramter parameter;

    /**
     * Index i names the rest lasting 1/2^i of a whole. Index 0 is whole and index 6 is 64th.
     */
    private static final String[] RestType = { "whole", "half", "quarter", "eighth", "16th", "32nd", "64th" };

    /**
     * Returns 2^n by repeated doubling. The callers use n from 1 to 6.
     */
    private static int pow2(int n) {
        int k = 1;
        for (int i = 0; i < n; i++)
            k = k * 2;
        return k;
    }

    /* durの長さの休符をdestの下に作る */
    private int MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test) {
        // Writes rests totalling dur under dest and returns 1 when tuplet markers were added, 0
        // otherwise. div_test must be nonzero.
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        // Scales the whole-rest length for the tuplet divisor. Example: divisions 4 and div_test 3
        // give 16*1*2/3 = 10. div_test 2 leaves 16 unchanged.
        t_measure = t_measure * (div_test / 2) * 2 / div_test;
        boolean mother = false;/* 付点の母体フラグ */
        boolean first_forward = true;
        Node note = null;
        /* 拍子に関係なく，全休符単位で分割 */
        for (int i = 1; i < e_num; i++) {
            if (c_dur < t_measure)
                break;
            note = xmldoc.createElement("note");
            Node rest = xmldoc.createElement("rest");
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure)));
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[0]));
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            dest.appendChild(note);
            first_forward = false;
            c_dur = c_dur - t_measure;
            mother = true;
        }
        /* 奇数拍子・付点音符に対応 */
        if (c_dur == 0)
            ;
        else
            for (int i = 1; i < e_num; i++) {
                // Halves the whole-rest length each step. Example: t_measure 16 gives 8, 4, 2, 1.
                int dur_type = t_measure / pow2(i);
                if (c_dur < dur_type) {
                    mother = false;
                    continue;
                }
                // When the previous step produced a rest and fifthPoint >= 2, the next halved
                // value becomes a dot on that rest. Example: 12 of 16 gives a half rest plus a
                // dot. A skipped step ends the chain.
                if (mother && parameter.fifthPoint >= 2) {
                    Node dot = xmldoc.createElement("dot");
                    note.appendChild(dot);
                } else {
                    note = xmldoc.createElement("note");
                    Node rest = xmldoc.createElement("rest");
                    Node duration = xmldoc.createElement("duration");
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
                    Node type = xmldoc.createElement("type");
                    type.appendChild(xmldoc.createTextNode(RestType[i]));
                    note.appendChild(type);
                    note.appendChild(rest);
                    note.appendChild(duration);
                    // Off-beat, every rest after the first is inserted at the front, so the rests
                    // end up in reverse order of creation.
                    if (on_beat)
                        dest.appendChild(note);
                    else if (first_forward)
                        dest.appendChild(note);
                    else
                        dest.insertBefore(note, dest.getFirstChild());
                    first_forward = false;
                    mother = true;
                }
                c_dur -= dur_type;
                if (c_dur == 0)
                    break;
            }
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Same as MakeRestInForwardRevised, but splits into half rests, at most six, and then
     * continues from quarters down.
     */
    private int MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test) {
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        t_measure = t_measure * (div_test / 2) * 2 / div_test;
        boolean mother = false;/* 付点の母体フラグ */
        boolean first_forward = true;
        Node note = null;
        /* 拍子に関係なく，二分休符単位で分割 */
        for (int i = 1; i < e_num; i++) {
            if (c_dur < t_measure / 2) {
                break;
            }
            note = xmldoc.createElement("note");
            Node rest = xmldoc.createElement("rest");
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure / 2)));
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[1]));
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            dest.appendChild(note);
            first_forward = false;
            c_dur = c_dur - t_measure / 2;
            mother = true;
        }
        /* 奇数拍子・付点音符に対応 */
        if (c_dur == 0)
            ;
        else
            for (int i = 2; i < e_num; i++) {
                int dur_type = t_measure / pow2(i);
                if (c_dur < dur_type) {
                    mother = false;
                    continue;
                }
                if (mother && parameter.fifthPoint >= 2) {
                    Node dot = xmldoc.createElement("dot");
                    note.appendChild(dot);
                } else {
                    note = xmldoc.createElement("note");
                    Node rest = xmldoc.createElement("rest");
                    Node duration = xmldoc.createElement("duration");
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
                    Node type = xmldoc.createElement("type");
                    type.appendChild(xmldoc.createTextNode(RestType[i]));
                    note.appendChild(type);
                    note.appendChild(rest);
                    note.appendChild(duration);
                    if (on_beat)
                        dest.appendChild(note);
                    else if (first_forward)
                        dest.appendChild(note);
                    else
                        dest.insertBefore(note, dest.getFirstChild());
                    first_forward = false;
                    mother = true;
                }
                c_dur -= dur_type;
                if (c_dur == 0)
                    break;
            }
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Leaves dest starting with time-modification, which holds div_test, followed by tuplet. The
     * second insert goes in front of the first.
     */
    private void MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test) {
        if (div_test != 2) {
            Node tuplet = xmldoc.createElement("tuplet");
            Node time_m = xmldoc.createElement("time-modification");
            time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
            dest.insertBefore(tuplet, dest.getFirstChild());
            dest.insertBefore(time_m, dest.getFirstChild());
        }
    }

    /**
     * For each zero-length measure_duration, if every note under its parent lies inside a forward,
     * only the forward holding the first of those notes is removed.
     */
    private void RmForwardWithNoNoteInMeasure(Document xmldoc) {
        /* part */
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList M_DUR_L = part.getElementsByTagName("measure_duration");
            for (int i = 0; i < M_DUR_L.getLength(); i++) {
                Node M_DUR = M_DUR_L.item(i);
                int dur = Integer.parseInt(((Element) M_DUR).getAttribute("dur"));
                if (dur == 0) {
                    NodeList notes = ((Element) (M_DUR.getParentNode())).getElementsByTagName("note");
                    int num_note = 0;
                    if (notes.getLength() != 0) {
                        for (int j = 0; j < notes.getLength(); j++) {
                            Node note = notes.item(j);
                            if (note.getParentNode().getNodeName().equals("forward") != true)
                                num_note++;
                        }
                        if (num_note == 0) {
                            Node forward = notes.item(0).getParentNode();
                            if (forward.getNodeName().equals("forward")) {
                                forward.getParentNode().removeChild(forward);
                            }
                        }
                    }
                }
            }
        }
    }

}
