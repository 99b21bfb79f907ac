package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Holds the run settings; NumBeam caps the groups built per pass, and BeamGroup selects how beamed
 * groups are flagged and which small groups are kept.
 */
class StructureChange {
    public exec_paramter parameter;

    /*
     * Groups the notes and chords of each melody into beam groups (tuplets first,
     * then beamed notes), then sorts the notes of each melody by duration.
     */
    public void BeamGroupingOfNotesAndChords(Document xmldoc){
        Node nullnode;
        // Detached element passed to selectCNode as the not-found result; lookups are tested
        // against it by identity, so it must stay one shared instance.
        nullnode = xmldoc.createElement("nullnode");
        NodeList parts,notelist_in_chord,div_list, beats_list,beat_t_list;
        NodeList melody_list;

        NodeList measure_list;

        parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++) {

            measure_list = ((Element)(Element) parts.item(pp)).getElementsByTagName("measure");
            // The time values are reset for each part and then carried from measure to measure
            // until a measure restates divisions, beat-type or beats.
            int div = 1;
            int beat_type = 4;
            int div_beat = 1;
            int beats = 4;
            for (int m = 0; m < measure_list.getLength(); m++) {
                Node measure = measure_list.item(m);
                melody_list = ((Element) measure).getElementsByTagName("melody");

                div_list = ((Element) measure).getElementsByTagName("divisions");
                if (div_list != null && div_list.getLength() != 0)
                    div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());

                beat_t_list = ((Element) measure).getElementsByTagName("beat-type");
                if (div_list != null && beat_t_list.getLength() != 0)
                    beat_type = Integer.parseInt(((Element) ((Element) beat_t_list.item(0))).getAttribute("number"));
                beats_list = ((Element) measure).getElementsByTagName("beats");
                if (div_list != null && beat_t_list.getLength() != 0)
                    beats = Integer.parseInt(((Element) ((Element) beats_list.item(0))).getAttribute("number"));
                //システム上でのビート
                div_beat = div * 4 / beat_type;
                // compound meter: one beat spans three of the counted units
                if(beats%3 == 0 && beats!=3){
                    div_beat = div_beat*3;
                }
                Node measure_duration = selectCNode(measure,"measure_duration",nullnode);
                // Each measure needs a measure_duration child with a numeric dur; without it the
                // not-found element has no dur and parseInt throws.
                int dur = Integer.parseInt(((Element)measure_duration).getAttribute("dur"));

                for (int i = 0; i < melody_list.getLength(); i++) {
                    Node melody = melody_list.item(i);

                    int ThereIs8thNote_in_measure = find8thNote(melody);

                    // Detached staging element: new groups are collected here and only the ones
                    // kept are moved back into the melody further down.
                    Node tmp_melody = xmldoc.createElement("melody");

                    // This child list is live, so every note moved into a group shrinks it and
                    // shifts later indices; each pass therefore rescans from index 0.
                    NodeList list_notes_in_measure = melody.getChildNodes();

                    // Tuplet pass: each round looks for the first note or chord whose tuplet type
                    // is "start" and opens one group there, up to NumBeam groups.
                    for (int j = 0; j < parameter.NumBeam; j++) {
                        Node note_in_measure = null;
                        Node tuplet = null;
                        String P_stem = "";

                        String tuplet_order = "";
                        int kk = 0;

                        while (kk < list_notes_in_measure.getLength()) {
                            note_in_measure = list_notes_in_measure.item(kk);

                            if(note_in_measure.getNodeName().equals("note")) {
                                tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
                                if (tuplet == nullnode) {
                                    kk++;
                                    continue;
                                }
                                tuplet_order = ((Element)tuplet).getAttribute("type");
                                Node stem = selectCNode(note_in_measure,"stem",nullnode);
                                // P_stem keeps the stem of the last note checked, so it ends as
                                // the start note's stem when that note has one, or else the value
                                // found before it.
                                if(stem != nullnode)P_stem = stem.getFirstChild().getNodeValue();
                                if(tuplet_order.equals("start"))break;
                            }
                            if(note_in_measure.getNodeName().equals("chord")) {
                                notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                                for (int k1 = 0; k1 < notelist_in_chord.getLength();k1++) {
                                    Node note_in_chord = notelist_in_chord.item(k1);
                                    tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
                                    Node stem = selectCNode(note_in_chord,"stem",nullnode);
                                    if(stem != nullnode)P_stem = stem.getFirstChild().getNodeValue();
                                    if(tuplet != nullnode)break;
                                }

                                // If no note in the chord has a tuplet, this reads the not-found
                                // element, whose type is empty, so the chord is passed over.
                                tuplet_order = ((Element)tuplet).getAttribute("type");
                                if(tuplet_order.equals("start")){
                                    break;
                                }
                            }
                            kk++;

                        }
                        // No tuplet start is left, so later rounds would find nothing either.
                        if (kk == list_notes_in_measure.getLength()) {
                            break;
                        }
                        Node t_modif = null;
                        String tuplet_type = "unknown";
                        if(tuplet!= null)t_modif = selectCNode(tuplet.getParentNode(), "time-modification", nullnode);
                        // The label is the text of the first child of time-modification; it stays
                        // "unknown" when the note has none.
                        if(t_modif != nullnode) tuplet_type = ((Element)t_modif).getFirstChild().getNodeValue();
                        Node beam_group = xmldoc.createElement("beam-group");

                        int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("d-start"));
                        int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("d-end"));
                        ((Element)beam_group).setAttribute("NumBeam",Integer.toString(j));
                        ((Element)beam_group).setAttribute("d-start",Integer.toString(Dstart));
                        ((Element)beam_group).setAttribute("d-end",Integer.toString(Dend));
                        ((Element)beam_group).setAttribute("tuplet",tuplet_type);
                        tmp_melody.appendChild(beam_group);

                        // Removing the start note from the melody keeps the next round from
                        // finding it again.
                        note_in_measure.getParentNode().removeChild(note_in_measure);
                        beam_group.appendChild(note_in_measure);

                        //look for nodes between d_start and d_end and append them to the beam group
                        restructNodesWithTupletRevised(beam_group,list_notes_in_measure,Dend,dur,ThereIs8thNote_in_measure,P_stem);


                    }

                    boolean flag_inachord_16 = true;
                    // 3/8 case: when the melody's first type is 16th the beat becomes the whole
                    // measure, e.g. div=4 gives 2*3 = 6. With exactly six typed notes, more than
                    // one rest, or a single rest that is not on the first typed note, forces flag
                    // 2 below.
                    if (beat_type == 8 && beats == 3) {
                        NodeList type = ((Element) melody).getElementsByTagName("type");
                        if (type.getLength() != 0) {
                            Node ftype = type.item(0).getFirstChild();

                            if (ftype.getNodeValue().equals("16th"))
                                div_beat = 3 * div_beat;
                            if (type.getLength() == 6) {
                                NodeList rest = ((Element) melody).getElementsByTagName("rest");
                                if (rest.getLength() > 1)
                                    flag_inachord_16 = false;
                                if (rest.getLength() == 1 && selectCNode(ftype.getParentNode(), "rest", null) == null)
                                    flag_inachord_16 = false;
                            }
                        }
                    }

                    // Snapshot of the beat unit used for all off-beat tests in this melody.
                    int b38_div_beat = div_beat;  // 1 beat 楽譜上での分解能
                    // Beam pass: the start is the first note or chord with a beam that is not
                    // "end", is not a grace note and has a stem.
                    for (int j = 0; j < parameter.NumBeam; j++) {

                        NodeList type;
                        Node note_in_measure = null;
                        boolean previous_note_is_rest = false;
                        String P_stem = "";

                        int kk = 0;
                        while (kk < list_notes_in_measure.getLength()) {
                            note_in_measure = list_notes_in_measure.item(kk);

                            if (note_in_measure.getNodeName().equals("note")) {
                                Node rr = selectCNode(note_in_measure, "rest", nullnode);
                                // Set by any rest seen during the scan and never cleared inside
                                // one round.
                                if (rr != nullnode) previous_note_is_rest = true;
                                Node n = selectCNode(note_in_measure, "beam", nullnode);
                                if (n == nullnode) {
                                    kk++;
                                    continue;
                                }
                                Node grace = selectCNode(note_in_measure, "grace", nullnode);
                                if (grace != nullnode) {
                                    kk++;
                                    continue;
                                }
                                String beam_order = n.getFirstChild().getNodeValue();
                                if (beam_order.equals("end")) {
                                    kk++;
                                    continue;
                                }
                                Node stem = selectCNode(note_in_measure, "stem", nullnode);
                                if (stem == nullnode) {
                                    kk++;
                                    continue;
                                }
                                P_stem = stem.getFirstChild().getNodeValue();
                            }
                            else if (note_in_measure.getNodeName().equals("chord")) {
                                boolean ret = false;
                                notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                                for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
                                    Node note = notelist_in_chord.item(k1);

                                    Node n = selectCNode(note, "beam", nullnode);
                                    if (n == nullnode) continue;
                                    Node grace = selectCNode(note_in_measure, "grace", nullnode);
                                    if (grace != nullnode) continue;

                                    String beam_order = n.getFirstChild().getNodeValue();

                                    if (beam_order.equals("end")) continue;

                                    Node stem = selectCNode(note, "stem", nullnode);
                                    if (stem == nullnode) continue;

                                    P_stem = stem.getFirstChild().getNodeValue();
                                    ret = true;
                                    break;

                                }
                                if (ret == false) {
                                    kk++;
                                    continue;
                                }
                            } else {
                                kk++;
                                continue;
                            }
                            break;
                        }
                        if (kk == list_notes_in_measure.getLength()) {
                            break;
                        }

                        Node beam_group = xmldoc.createElement("beam-group");
                        String S_Dstart = ((Element) note_in_measure).getAttribute("d-start");
                        // A start without d-start ends the beam pass for this melody.
                        if (S_Dstart == null || S_Dstart.length() == 0) break;
                        int Dstart = Integer.parseInt(S_Dstart);
                        int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));

                        ((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));//beam に nbeamがつくことになる
                        ((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
                        ((Element) beam_group).setAttribute("tuplet", "none");

                        tmp_melody.appendChild(beam_group);

                        note_in_measure.getParentNode().removeChild(note_in_measure);
                        beam_group.appendChild(note_in_measure);

                        NodeList m_dur = ((Element)(Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
                        int measure_dur = 0;
                        int b_dur = 4 * div * beats / beat_type;

                        if (m_dur.getLength() != 0)
                            measure_dur = Integer.parseInt(((Element) ((Element) m_dur.item(0))).getAttribute("dur"));
                        // grouping flag for the group's first note: -2 when it starts off the beat
                        int flag = 0;
                        int duration = Dend - Dstart;
                        // Flag precedence: -2 for an off-beat start, 0 when the note sits one own
                        // length after the beat, 1 for 16ths in simple x/8; then a positive
                        // find8thNote result and finally flag 2 override them. E.g. beat 4, Dstart
                        // 5, length 1: 5%4 = 1, so flag 0.
                        if (parameter.BeamGroup != 0) {
                            if (ThereIs8thNote_in_measure == 0 && previous_note_is_rest) {
                                type = ((Element) note_in_measure).getElementsByTagName("type");
                                Node n_type = nullnode;
                                if (type.getLength() != 0) n_type = type.item(0);

                                String s_type = null;
                                if (Dstart % div_beat == duration) {
                                    flag = 0;
                                    if (n_type != nullnode) {
                                        s_type = n_type.getFirstChild().getNodeValue();
                                        if (!(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half")))
                                            ((Element) note_in_measure).setAttribute("note-group", "true");
                                    }
                                } else {
                                    if (Dstart % b38_div_beat != 0) flag = -2;
                                    if (n_type != nullnode) {
                                        s_type = n_type.getFirstChild().getNodeValue();
                                        //8分の１６分のとき
                                        if (beat_type == 8 && beats % 3 != 0 && s_type.equals("16th")) flag = 1;
                                    }
                                }
                            } else {
                                if (Dstart % b38_div_beat != 0) flag = -2;
                            }
                        } else if (Dstart % b38_div_beat != 0) {
                            flag = -2;
                        }

                        if (ThereIs8thNote_in_measure > 0) flag = ThereIs8thNote_in_measure;
                        if (flag_inachord_16 == false) flag = 2;
                        restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur,flag,b38_div_beat,P_stem);
                    }

                    // List of groups in tmp_melody; it is live, so moving a group out shrinks it
                    // and the f-- below keeps the index on the next group.
                    NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");
                    if(beam_group_list.getLength() != 0){
                        int n = 0;
                        for(int f=0;f<beam_group_list.getLength();f++){
                            Node n_beam_group = beam_group_list.item(f);
                            if(((Element)n_beam_group).getAttribute("tuplet").equals("none")){
                                NodeList note_list = n_beam_group.getChildNodes();
                                int num_note_chord = 0;
                                for(int k = 0;k < note_list.getLength();k++ ){
                                    Node note = note_list.item(k);
                                    if(note.getNodeName().equals("note")||note.getNodeName().equals("chord")){
                                        num_note_chord++;
                                    }
                                }
                                // Empty groups stay behind in tmp_melody and are dropped with it.
                                if(num_note_chord == 0)continue;
                                // Beam groups with one note, or with two unless BeamGroup is 2,
                                // are broken up: the notes go back to the melody as loose notes.
                                // Tuplet groups are always kept.
                                if(num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)){
                                    for(int k = 0;k < note_list.getLength();k++ ){
                                        Node note = note_list.item(k);
                                        if(note.getNodeName().equals("note")||note.getNodeName().equals("chord")){
                                            n_beam_group.removeChild(note);
                                            melody.appendChild(note);
                                            // Step back because removeChild shifts the live child
                                            // list.
                                            k--;
                                        }
                                    }

                                    continue;
                                }
                            }
                            ((Element)n_beam_group).setAttribute("NumBeam",Integer.toString(n++));
                            int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("d-start"));
                            String S_Dend = ((Element)n_beam_group).getAttribute("d-end");
                            // parseInt needs a numeric d-end: tuplet groups set it when created,
                            // beam groups need it from restructNodesAndChordsWithBeam.
                            int Dend = Integer.parseInt(S_Dend);
                            Node duration = xmldoc.createElement("duration");
                            NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");

                            // The group takes the sequence of its first note, so a kept group must
                            // contain at least one note element.
                            String seq = ((Element)((Element) (note_b_list.item(0)))).getAttribute("sequence");
                            ((Element)n_beam_group).setAttribute("sequence",seq);

                            // drop note-group marks when the durations in the group differ
                            CheckNoteDurationInBeamGroup(n_beam_group);


                            for(int i1 = 0;i1<note_b_list.getLength();i1++){
                                Node note_b = note_b_list.item(i1);
                                String note_group = ((Element)note_b).getAttribute("note-group");
                                if(note_b.getParentNode().getNodeName().equals("chord")){
                                    // A note inside a chord takes its mark from the chord element.
                                    note_group = ((Element)((Element)note_b.getParentNode())).getAttribute("note-group");
                                }
                                if(note_group.equals("true")){
                                    Node type = selectCNode(note_b,"type",nullnode);

                                    // Only groups spanning at least two thirds of a beat turn
                                    // marked notes to type "beam": with b38_div_beat 6 the span
                                    // must be at least 4. A marked note needs a type child with
                                    // text.
                                    if(Dend-Dstart >= b38_div_beat*2/3){
                                        type.removeChild(type.getFirstChild());
                                        type.appendChild(xmldoc.createTextNode("beam"));

                                    }
                                }
                            }

                            n_beam_group.insertBefore(duration,n_beam_group.getFirstChild());
                            duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend-Dstart)));



                            n_beam_group.getParentNode().removeChild(n_beam_group);
                            // Kept groups are appended after the melody's loose notes; the sort
                            // below restores their order.
                            melody.appendChild(n_beam_group);

                            f--;
                        }
                    }
                }
                // The melodies are looked up again after regrouping, and each one is then sorted
                // by duration.
                NodeList n_melody_list1 = ((Element) measure).getElementsByTagName("melody");

                for(int i = 0; i<n_melody_list1.getLength();i++){
                    Node melody = n_melody_list1.item(i);
                    sortNotesByDuration(melody);
                }
            }
        }
    }

    /**
     * Removes every note-group mark in the group unless all its duration values match. No
     * durations, or only one, keeps the marks.
     */
    private void CheckNoteDurationInBeamGroup(Node beam_group){
        NodeList duration = ((Element)beam_group).getElementsByTagName("duration");
        if(duration.getLength() == 0)return;
        String dur = duration.item(0).getFirstChild().getNodeValue();
        int i;
        for(i=1; i<duration.getLength();i++){

            // The values are compared as text, so "2" and "02" count as different.
            if(!duration.item(i).getFirstChild().getNodeValue().equals(dur))break;
        }
        if(i==duration.getLength())return;
        NodeList noteL = ((Element)beam_group).getElementsByTagName("note");

        for(i=0;i<noteL.getLength();i++){
            Node note = noteL.item(i);
            if(((Element)note).hasAttribute("note-group"))((Element)note).removeAttribute("note-group");
        }
    }

}
