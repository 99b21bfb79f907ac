package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

// Methods that rework the MusicXML document: they insert rests for forward elements, regroup notes
// into tuplet beam groups, and add braille elements inside chords.

class StructureChange {

    /**
     * Supplies max_tuplet_length. The tuplet methods dereference it, so it must be set before they
     * run.
     */
    public exec_paramter parameter;

    /**
     * Adds marker elements inside every uchiwake node. These mark where the division does not span
     * the whole measure and where its u-melody children meet.
     */
    private void AppendInAchordBrailleElement(Document xmldoc)
    {
        xmldoc.createElement("nullnode");
        NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");
        for (int kk = 0; kk < uchiwake_list.getLength(); kk++) {
            int dur;

            Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
            Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");

            Node uchiwake = uchiwake_list.item(kk);
            // d-start and d-end must be integer attributes. A missing one reads as "" and parseInt
            // throws NumberFormatException.
            int Dstart = Integer.parseInt(((Element) uchiwake).getAttribute("d-start"));
            int Dend = Integer.parseInt(((Element) uchiwake).getAttribute("d-end"));
            // The measure is taken to be the great-grandparent of the uchiwake node. Its first
            // measure_duration supplies dur, and a measure without one throws here.
            Node measure = ((Element) uchiwake).getParentNode().getParentNode().getParentNode();
            NodeList m_dur = ((Element) measure).getElementsByTagName("measure_duration");
            dur = Integer.parseInt(((Element) m_dur.item(0)).getAttribute("dur"));
            NodeList u_melody = ((Element) uchiwake).getElementsByTagName("u-melody");

            // enclose the division when it does not start or end with the measure
            Node u_m = u_melody.item(0);
            // One wrapper element goes before the first u-melody when the division starts after
            // the measure start. Another is appended when the division ends before the measure
            // end. With no u-melody, u_m is null and insertBefore appends at the end.
            if (Dstart != 0)
                uchiwake.insertBefore(utiwake_v, u_m);
            if (Dend != dur)
                uchiwake.appendChild(utiwake_v1);

            System.out.println("### AppendInAchord(" + kk + ") ### dur = " + dur +
                    ", Dstart = " + Dstart + ", Dend = " + Dend + ", num u_melody = " + u_melody.getLength());
            // A utiwake element goes before each u-melody after the first, so n u-melody children
            // get n-1 separators. No u-melody nodes are added, so the live list keeps its indices.
            for (int i = 1; i < u_melody.getLength(); i++) {
                Node utiwake_h = xmldoc.createElement("utiwake");
                u_m = u_melody.item(i);
                uchiwake.insertBefore(utiwake_h, u_m);
                System.out.println("### i = " + i);
            }

        }
    }

    /**
     * For each part and measure, this passes every forward to MakeRestInForwardRevised, then
     * rebuilds tuplet beam-groups per melody and strips tuplet markup. parameter must be set
     * first.
     */
    private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc)
    {
        // Fallback node handed to selectCNode for the duration lookup.
        Node nullnode = xmldoc.createElement("nullnode");

        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            // Meter and divisions start at 4/4 with one division and reset at each part. Within a
            // part they carry from measure to measure until a measure redefines them.
            int beat = 4;
            int beat_type = 4;
            int div = 1;
            for (int kk = 0; kk < measure_list.getLength(); kk++) {
                Node measure = measure_list.item(kk);
                NodeList beats_list = ((Element) measure).getElementsByTagName("beats");
                if (beats_list != null && beats_list.getLength() != 0) {
                    Element beat_elem = (Element) beats_list.item(0);  // get the first beat element
                    // The beat count is read from the "number" attribute, not from the element
                    // text.
                    beat = Integer.parseInt(beat_elem.getAttribute("number"));
                }
                NodeList beat_type_list = ((Element) measure).getElementsByTagName("beat-type");
                if (beat_type_list != null && beat_type_list.getLength() != 0) {
                    Element beat_type_elem = (Element) beat_type_list.item(0);  // get the first beat-type element
                    beat_type = Integer.parseInt(beat_type_elem.getAttribute("number"));
                }
                NodeList div_list = ((Element) measure).getElementsByTagName("divisions");
                if (div_list != null && div_list.getLength() != 0) {
                    div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                }
                // Divisions per beat. MusicXML divisions count per quarter note, so multiplying by
                // 4 and dividing by beat_type gives the beat unit. Example: div=4 in 3/4 gives 4,
                // and div=2 in 6/8 gives 1, which the next line triples to 3. This is integer
                // division: when div*4 is below beat_type the result is 0, and the % div_beat
                // checks below throw ArithmeticException.
                int div_beat = div * 4 / beat_type;
                // Compound meters treat three beat units as one beat. A beat count of 3 is
                // excluded, so 3/8 keeps a single-unit beat.
                if ((beat % 3 == 0) && (beat != 3)) div_beat = div_beat * 3; //6/8, 9/8, 12/8
                // Half a beat, rounded down (div_beat 3 gives 1). It is used only when neither end
                // of a forward falls on a beat.
                int div_beat2 = div_beat / 2;
                NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
                if (melody_list != null) {
                    for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                        Node melody = melody_list.item(kk2);
                        // Melodies whose parent has type "dummy" are skipped here, but the cleanup
                        // loop further down still visits them.
                        if (((Element) melody.getParentNode()).getAttribute("type").equals("dummy")) continue;
                        int num_tuplet = 0;
                        NodeList forward_list = ((Element) melody).getElementsByTagName("forward");
                        if (forward_list != null) {
                            for (int i = 0; i < forward_list.getLength(); i++) {  // calculate the num_tuplet
                                Node forward = forward_list.item(i);
                                Node dur_f = selectCNode(forward, "duration", nullnode);
                                int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
                                int start = Integer.parseInt(((Element) forward).getAttribute("d-start"));
                                int end = Integer.parseInt(((Element) forward).getAttribute("d-end"));
                                // div_test becomes the smallest jj from 2 upward for which
                                // jj*16*c_dur is a multiple of div. If no jj matches, it ends at
                                // max_tuplet_length-1. It stays 2 when max_tuplet_length is 3 or
                                // less. Example: c_dur=1, div=24 gives 32%24=8, then 48%24=0, so
                                // div_test=3.
                                int div_test = 2;
                                for (int jj = 2; jj < parameter.max_tuplet_length; jj++) {
                                    int test = (jj * 16 * c_dur) % div;
                                    div_test = jj;
                                    if (test == 0) break;
                                }
                                // The boolean passed on is true when the forward starts on a beat
                                // and false when only its end falls on a beat. Otherwise it
                                // depends on whether the start falls on a half-beat.
                                if (start % div_beat == 0) {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                                } else if (end % div_beat == 0) {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                                } else {
                                    if (start % div_beat2 == 0) {
                                        num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                                    } else {
                                        num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                                    }
                                }
                            }
                            // Regrouping runs only when the MakeRestInForwardRevised results
                            // summed to non-zero. Otherwise this melody's beam-groups are left as
                            // they are.
                            if (num_tuplet != 0)
                            {
                                NodeList time_m_L = ((Element) melody).getElementsByTagName("time-modification");
                                // A time-modification whose parent sits directly in a chord is
                                // lifted to chord level, just before that parent.
                                for (int j = 0; j < time_m_L.getLength(); j++)  // move 'time-modification' to the previous level of 'chord'
                                {
                                    Node time_m = time_m_L.item(j);
                                    Node p_node = time_m.getParentNode();
                                    if (p_node.getParentNode().getNodeName().equals("chord")) {
                                        p_node.removeChild(time_m);
                                        p_node.getParentNode().insertBefore(time_m, p_node);
                                    }
                                }
                                NodeList beam_group_L = ((Element) melody).getElementsByTagName("beam-group");
                                for (int j = 0; j < beam_group_L.getLength(); j++) {
                                    Node beam_group = beam_group_L.item(j);
                                    String tuplet_num = ((Element) beam_group).getAttribute("tuplet");
                                    // Existing tuplet beam-groups are dissolved. Their note, chord
                                    // and forward children move out, in order, before the group.
                                    // Each one without a time-modification gains one holding the
                                    // group's tuplet value. Other children are discarded together
                                    // with the group.
                                    if (!tuplet_num.equals("")) {
                                        NodeList elementL = beam_group.getChildNodes();
                                        for (int jj = 0; jj < elementL.getLength(); jj++) {
                                            Node element = elementL.item(jj);
                                            if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                                    element.getNodeName().equals("forward")) {
                                                beam_group.removeChild(element);
                                                // The child list is live, so after a removal the
                                                // next child takes index jj. Decrementing jj keeps
                                                // it from being skipped.
                                                jj--;
                                                beam_group.getParentNode().insertBefore(element, beam_group);
                                                Node time_m = selectCNode(element, "time-modification", null);
                                                if (time_m == null) {
                                                    time_m = xmldoc.createElement("time-modification");
                                                    time_m.appendChild(xmldoc.createTextNode(tuplet_num));
                                                    element.insertBefore(time_m, element.getFirstChild());
                                                }
                                            }
                                        }
                                        beam_group.getParentNode().removeChild(beam_group);  // its notes were moved up a level
                                        // Removing the group shifts later beam-groups down in the
                                        // live list, so j steps back.
                                        j--;
                                    }
                                }
                                // Rebuilds tuplet beam-groups over the melody's direct children.
                                // S_post_time_m holds the tuplet value of the open group. An empty
                                // string means no group is open, so the next tuplet element starts
                                // a new one.
                                NodeList element_L = melody.getChildNodes();
                                Node beam_group = null;
                                // Starting at "0" means the first tuplet element opens a group,
                                // unless its value is itself "0".
                                String S_post_time_m = "0", S_time_m, Sdstart, Sdend;
                                int dstart, dend, num = 0;
                                for (int j = 0; j < element_L.getLength(); j++) {
                                    Node element = element_L.item(j);
                                    if (element.getNodeName().equals("#text")) continue;
                                    // Every non-text child is cast to Element. Only elements
                                    // carrying both d-start and d-end take part.
                                    Sdstart = ((Element) element).getAttribute("d-start");
                                    if (Sdstart.equals("")) continue;
                                    Sdend = ((Element) element).getAttribute("d-end");
                                    if (Sdend.equals("")) continue;
                                    dstart = Integer.parseInt(Sdstart);
                                    dend = Integer.parseInt(Sdend);
                                    // Zero-length elements on a beat boundary stay where they are,
                                    // outside any group.
                                    if ((dstart == dend) && (dstart % div_beat == 0)) continue;
                                    Node time_md = selectCNode(element, "time-modification", null);
                                    // A time-modification whose text is "none" counts as no
                                    // tuplet.
                                    if (time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")) {
                                        S_time_m = time_md.getFirstChild().getNodeValue();
                                        if (!S_post_time_m.equals(S_time_m)) {
                                            beam_group = xmldoc.createElement("beam-group");
                                            ((Element) beam_group).setAttribute("tuplet", S_time_m);
                                            ((Element) beam_group).setAttribute("d-start", Sdstart);
                                            // num counts how many more elements the group may
                                            // take. The tuplet value must parse as an integer, or
                                            // parseInt throws.
                                            num = Integer.parseInt(S_time_m);
                                            S_post_time_m = S_time_m;
                                            element.getParentNode().insertBefore(beam_group, element);
                                            // Inserting the new beam-group before the current
                                            // element shifts that element one index forward in
                                            // this live child list. The increment keeps j pointing
                                            // at the element.
                                            j++;
                                        }
                                        // This always holds right after a group is opened, so the
                                        // opening element becomes its first member.
                                        if (S_post_time_m.equals(S_time_m)) {
                                            element.getParentNode().removeChild(element);
                                            // Removing the element shrinks the live child list, so
                                            // j steps back and the node that slid into this index
                                            // is still visited.
                                            j--;
                                            beam_group.appendChild(element);
                                            num--;
                                            ((Element) beam_group).setAttribute("d-end", Sdend);
                                        }
                                        // A group closes once it holds as many elements as its
                                        // tuplet value, or sooner when an element ends on a beat.
                                        // Example: tuplet 3 closes after its third element.
                                        if (num == 0 || dend % div_beat == 0) {
                                            S_post_time_m = "";
                                            ((Element) beam_group).setAttribute("d-end", Sdend);
                                        }
                                    } else    // not in tuplet beam
                                    {
                                        // A plain note, chord or forward closes any open group.
                                        if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                                element.getNodeName().equals("forward"))
                                        {
                                            S_post_time_m = "";
                                        } else {
                                            // Any other timed element joins the most recent group,
                                            // even one already closed, and moves that group's
                                            // d-end.
                                            if (beam_group != null) {
                                                element.getParentNode().removeChild(element);
                                                j--;
                                                beam_group.appendChild(element);
                                                ((Element) beam_group).setAttribute("d-end", Sdend);
                                            }
                                        }

                                    }
                                }  // end of for(int j=0; j
                            } // end of if (num_tuplet!=0)
                        }
                    }
                    // This second pass visits every melody in the measure, dummy ones included,
                    // whatever num_tuplet was. It decides which time-modifications survive and
                    // removes each tuplet found beside one.
                    for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                        Node melody = melody_list.item(kk2);
                        NodeList time_mods = ((Element) melody).getElementsByTagName("time-modification");
                        // stop is true while no tuplet is open. A forward's time-modification
                        // whose tuplet is not "start" moves into the forward's first note if it
                        // comes while stop is true. Every other non-start time-modification is
                        // removed.
                        boolean stop = true;
                        for (int j = 0; j < time_mods.getLength(); j++) {
                            Node time_mod = time_mods.item(j);
                            NodeList tuplets = ((Element) time_mod.getParentNode()).getElementsByTagName("tuplet");
                            if (tuplets.getLength() != 0) {
                                Node tuplet = tuplets.item(0);
                                // A time-modification next to a "start" tuplet stays in place.
                                if (((Element) tuplet).getAttribute("type").equals("start")) {
                                    stop = false;
                                } else {
                                    if (tuplet.getParentNode().getNodeName().equals("forward")) {
                                        if (stop) {
                                            NodeList notes = ((Element) tuplet.getParentNode()).getElementsByTagName("note");
                                            // A forward with no note keeps its time-modification
                                            // and tuplet, and stop is left unchanged.
                                            if (notes.getLength() == 0) continue;
                                            Node note = notes.item(0);
                                            note.insertBefore(time_mod, note.getFirstChild());
                                            stop = false;
                                        } else {
                                            time_mod.getParentNode().removeChild(time_mod);
                                            j--;
                                        }
                                    } else {
                                        time_mod.getParentNode().removeChild(time_mod);
                                        j--;
                                    }
                                    // After a non-start tuplet, stop becomes true only when its
                                    // type is "stop".
                                    if (((Element) tuplet).getAttribute("type").equals("stop")) stop = true;
                                    else
                                        stop = false;
                                }
                                tuplet.getParentNode().removeChild(tuplet);
                            } else {
                                time_mod.getParentNode().removeChild(time_mod);
                                j--;
                            }
                        }
                    }
                }
            } // ends of 'for (int kk=0; kk<measure_list.getLength(); kk++)'
        } // ends of 'for (int pp=0;...'
    }

    /**
     * Same steps as the method above, with two differences. It walks every measure in the document
     * in one pass, so meter and divisions carry over from one part to the next. Melodies under
     * "dummy" parents are not skipped.
     */
    private void AppendRestInForwardAndReconstructBeatgroupWithTupletOrg(Document xmldoc)
    {
        Node nullnode = xmldoc.createElement("nullnode");

        int beat = 4;
        int beat_type = 4;
        int div = 1;
        NodeList measure_list = xmldoc.getElementsByTagName("measure");
        for (int kk = 0; kk < measure_list.getLength(); kk++) {
            Node measure = measure_list.item(kk);
            NodeList beats_list = ((Element) measure).getElementsByTagName("beats");
            if (beats_list != null && beats_list.getLength() != 0) {
                Element beat_elem = (Element) beats_list.item(0);  // get the first beat element
                beat = Integer.parseInt(beat_elem.getAttribute("number"));
            }
            NodeList beat_type_list = ((Element) measure).getElementsByTagName("beat-type");
            if (beat_type_list != null && beat_type_list.getLength() != 0) {
                Element beat_type_elem = (Element) beat_type_list.item(0);  // get the first beat-type element
                beat_type = Integer.parseInt(beat_type_elem.getAttribute("number"));
            }
            NodeList div_list = ((Element) measure).getElementsByTagName("divisions");
            if (div_list != null && div_list.getLength() != 0) {
                div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
            }
            int div_beat = div * 4 / beat_type;
            if ((beat % 3 == 0) && (beat != 3)) div_beat = div_beat * 3; //6/8, 9/8, 12/8
            int div_beat2 = div_beat / 2;
            NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
            if (melody_list != null) {
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    int num_tuplet = 0;
                    NodeList forward_list = ((Element) melody).getElementsByTagName("forward");
                    if (forward_list != null) {
                        for (int i = 0; i < forward_list.getLength(); i++) {  // calculate the num_tuplet
                            Node forward = forward_list.item(i);
                            Node dur_f = selectCNode(forward, "duration", nullnode);
                            int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
                            int start = Integer.parseInt(((Element) forward).getAttribute("d-start"));
                            int end = Integer.parseInt(((Element) forward).getAttribute("d-end"));
                            int div_test = 2;
                            for (int jj = 2; jj < parameter.max_tuplet_length; jj++) {
                                int test = (jj * 16 * c_dur) % div;
                                div_test = jj;
                                if (test == 0) break;
                            }
                            if (start % div_beat == 0) {
                                num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                            } else if (end % div_beat == 0) {
                                num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                            } else {
                                if (start % div_beat2 == 0) {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                                } else {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                                }
                            }
                        }
                        if (num_tuplet != 0)
                        {
                            NodeList time_m_L = ((Element) melody).getElementsByTagName("time-modification");
                            for (int j = 0; j < time_m_L.getLength(); j++)  // move 'time-modification' to the previous level of 'chord'
                            {
                                Node time_m = time_m_L.item(j);
                                Node p_node = time_m.getParentNode();
                                if (p_node.getParentNode().getNodeName().equals("chord")) {
                                    p_node.removeChild(time_m);
                                    p_node.getParentNode().insertBefore(time_m, p_node);
                                }
                            }
                            NodeList beam_group_L = ((Element) melody).getElementsByTagName("beam-group");
                            for (int j = 0; j < beam_group_L.getLength(); j++) {
                                Node beam_group = beam_group_L.item(j);
                                String tuplet_num = ((Element) beam_group).getAttribute("tuplet");
                                if (!tuplet_num.equals("")) {
                                    NodeList elementL = beam_group.getChildNodes();
                                    for (int jj = 0; jj < elementL.getLength(); jj++) {
                                        Node element = elementL.item(jj);
                                        if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                                element.getNodeName().equals("forward")) {
                                            beam_group.removeChild(element);
                                            jj--;
                                            beam_group.getParentNode().insertBefore(element, beam_group);
                                            Node time_m = selectCNode(element, "time-modification", null);
                                            if (time_m == null) {
                                                time_m = xmldoc.createElement("time-modification");
                                                time_m.appendChild(xmldoc.createTextNode(tuplet_num));
                                                element.insertBefore(time_m, element.getFirstChild());
                                            }
                                        }
                                    }
                                    beam_group.getParentNode().removeChild(beam_group);  // its notes were moved up a level
                                    j--;
                                }
                            }
                            NodeList element_L = melody.getChildNodes();
                            Node beam_group = null;
                            String S_post_time_m = "0", S_time_m, Sdstart, Sdend;
                            int dstart, dend, num = 0;
                            for (int j = 0; j < element_L.getLength(); j++) {
                                Node element = element_L.item(j);
                                if (element.getNodeName().equals("#text")) continue;
                                Sdstart = ((Element) element).getAttribute("d-start");
                                if (Sdstart.equals("")) continue;
                                Sdend = ((Element) element).getAttribute("d-end");
                                if (Sdend.equals("")) continue;
                                dstart = Integer.parseInt(Sdstart);
                                dend = Integer.parseInt(Sdend);
                                if ((dstart == dend) && (dstart % div_beat == 0)) continue;
                                Node time_md = selectCNode(element, "time-modification", null);
                                if (time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")) {
                                    S_time_m = time_md.getFirstChild().getNodeValue();
                                    if (!S_post_time_m.equals(S_time_m)) {
                                        beam_group = xmldoc.createElement("beam-group");
                                        ((Element) beam_group).setAttribute("tuplet", S_time_m);
                                        ((Element) beam_group).setAttribute("d-start", Sdstart);
                                        num = Integer.parseInt(S_time_m);
                                        S_post_time_m = S_time_m;
                                        element.getParentNode().insertBefore(beam_group, element);
                                        j++;
                                    }
                                    if (S_post_time_m.equals(S_time_m)) {
                                        element.getParentNode().removeChild(element);
                                        j--;
                                        beam_group.appendChild(element);
                                        num--;
                                        ((Element) beam_group).setAttribute("d-end", Sdend);
                                    }
                                    if (num == 0 || dend % div_beat == 0) {
                                        S_post_time_m = "";
                                        ((Element) beam_group).setAttribute("d-end", Sdend);
                                    }
                                } else    // not in tuplet beam
                                {
                                    if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                            element.getNodeName().equals("forward"))
                                    {
                                        S_post_time_m = "";
                                    } else {
                                        if (beam_group != null) {
                                            element.getParentNode().removeChild(element);
                                            j--;
                                            beam_group.appendChild(element);
                                            ((Element) beam_group).setAttribute("d-end", Sdend);
                                        }
                                    }

                                }
                            }  // end of for(int j=0; j
                        } // end of if (num_tuplet!=0)
                    }
                }
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    NodeList time_mods = ((Element) melody).getElementsByTagName("time-modification");
                    boolean stop = true;
                    for (int j = 0; j < time_mods.getLength(); j++) {
                        Node time_mod = time_mods.item(j);
                        NodeList tuplets = ((Element) time_mod.getParentNode()).getElementsByTagName("tuplet");
                        if (tuplets.getLength() != 0) {
                            Node tuplet = tuplets.item(0);
                            if (((Element) tuplet).getAttribute("type").equals("start")) {
                                stop = false;
                            } else {
                                if (tuplet.getParentNode().getNodeName().equals("forward")) {
                                    if (stop) {
                                        NodeList notes = ((Element) tuplet.getParentNode()).getElementsByTagName("note");
                                        if (notes.getLength() == 0) continue;
                                        Node note = notes.item(0);
                                        note.insertBefore(time_mod, note.getFirstChild());
                                        stop = false;
                                    } else {
                                        time_mod.getParentNode().removeChild(time_mod);
                                        j--;
                                    }
                                } else {
                                    time_mod.getParentNode().removeChild(time_mod);
                                    j--;
                                }
                                if (((Element) tuplet).getAttribute("type").equals("stop")) stop = true;
                                else
                                    stop = false;
                            }
                            tuplet.getParentNode().removeChild(tuplet);
                        } else {
                            time_mod.getParentNode().removeChild(time_mod);
                            j--;
                        }
                    }
                }
            }
        } // ends of 'for (int kk=0; kk<measure_list.getLength(); kk++)'
    }

}
