package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Rewrites measure, hand and key structure of xmldoc in place. xmldoc and parameter must be set
 * before the separation methods run.
 */
class StructureChange {

    public Document xmldoc;
    public exec_paramter parameter;

    /**
     * シングルボイス用の構成分離のメソッド。
     * 包含されたメロディーをそれぞれのメロディーに復元し、メロディーした後にすべてのノートを復元します
     *
     * Method of structural separation for single voice in a single melody. Restore the
     * included melody to each melody, and after melody, restore all notes.
     *
     * @param hand hand
     * @param dur 小节时值Measure duration
     */
    private void ProcessingForInAchordS1(Node hand, int dur) {
        // Marker node for "not found". Results of selectCNode are compared against it by identity.
        Node nullnode = xmldoc.createElement("nullnode");
        Node melody = selectCNode(hand, "melody", nullnode);

        NodeList list_element_in_measure = melody.getChildNodes();

        //旋律から<backup>を削除
        //remove backup
        int kk;

        for (kk = 0; kk < list_element_in_measure.getLength(); kk++) {
            Node m_element = list_element_in_measure.item(kk);
            if (m_element.getNodeName().equals("backup")) {
                m_element.getParentNode().removeChild(m_element);
                // getChildNodes is live. The removal shifts the next node into index kk, so kk is
                // stepped back to check that node as well.
                kk--;
            }
        }

        NodeList stem_list = ((Element) melody).getElementsByTagName("stem");
        int stem_up = 0;
        int stem_down = 0;
        for (kk = 0; kk < stem_list.getLength(); kk++) {
            Node stem = stem_list.item(kk);
            // Each stem needs a text child holding its direction.
            if (stem.getFirstChild().getNodeValue().equals("up"))
                stem_up++;
            if (stem.getFirstChild().getNodeValue().equals("down"))
                stem_down++;

        }

        //Temporary hand that collects the separated melodies
        Node tmp_hand = xmldoc.createElement("hand");

        //Holds the notes with the other stem direction while a melody is built
        Node preserve_element = xmldoc.createElement("preserve");

        // Builds up to NumMelody melodies, each taking its elements out of the source melody.
        for (kk = 0; kk < parameter.NumMelody; kk++) {
            Node tmp_melody = xmldoc.createElement("melody");
            ((Element) tmp_melody).setAttribute("NumAchord", Integer.toString(kk));
            String stem = "mix";
            // The first melody takes the hand's usual stem direction: down for the left hand and
            // up for the right hand. It falls back to the other direction when the usual one is
            // absent.
            if (kk == 0) {
                if (hand.getNodeName().equals("lefthand")) {
                    if (stem_down != 0)
                        stem = "down";
                    else if (stem_up != 0)
                        stem = "up";
                } else {
                    if (stem_up != 0)
                        stem = "up";
                    else if (stem_down != 0)
                        stem = "down";
                }
            }
            if (kk == 1) {
                if (stem.equals("up") && stem_down != 0)
                    stem = "down";
                if (stem.equals("down") && stem_up != 0)
                    stem = "up";
            }

            // TypeMelody 2 always separates without regard to stems.
            if (parameter.TypeMelody == 2) {
                stem = "mix";
            }

            NodeList measure_d_list = ((Element) hand.getParentNode()).getElementsByTagName("measure_duration");
            Node measure_d = measure_d_list.item(0);
            // The hand's parent must hold a measure_duration with integer attributes dur,
            // right_dur_NFtotal and left_dur_NFtotal. parseInt throws on an empty value.
            int dur_m = Integer.parseInt(((Element) measure_d).getAttribute("dur"));
            int right_dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("right_dur_NFtotal"));
            int left_dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("left_dur_NFtotal"));

            int dur_NFtotal = left_dur_NFtotal;

            if (hand.getNodeName().equals("righthand")) {
                dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("right_dur_NFtotal"));
            } else {
                dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("left_dur_NFtotal"));
            }

            //The measure duration covers the hand's total duration,
            //so the stems are not used to separate the melodies.
            if (dur_m >= dur_NFtotal)
                stem = "mix";

            //所定の符幹を消す
            //stem up
            if (stem.equals("up"))
                PreserveStem(preserve_element, list_element_in_measure, "down");
            //stem down
            if (stem.equals("down"))
                PreserveStem(preserve_element, list_element_in_measure, "up");

            //メロディーの一番目を復元
            //Melody's first
            if (parameter.TypeMelody == 3)
                BackFirstNotesToMelody(melody, preserve_element);
            // Each call moves one chain of non-overlapping elements, starting at 0, from the
            // source melody into tmp_melody.
            int Snum = reconstructNodes(tmp_melody, list_element_in_measure, 0, dur, hand);

            //元通りの符幹に戻す
            //Restore the preserved stems
            if (!stem.equals("mix"))
                BackToPreservedStem(melody, preserve_element);

            // Nothing was moved into this melody, so no further melody can be built and this one
            // is not attached.
            if (Snum == 0)
                break;

            tmp_hand.appendChild(tmp_melody);
        }

        //Empty or rest-only melodies: move their zero-length elements back and drop them
        NodeList melody_list_in_tmp_hand = ((Element) tmp_hand).getElementsByTagName("melody");
        // Starts at 1, so the first melody is kept even when it has no notes or only rests. kk is
        // stepped back after a removal because the list is live.
        for (kk = 1; kk < melody_list_in_tmp_hand.getLength(); kk++) {
            Node tmp_melody = melody_list_in_tmp_hand.item(kk);
            NodeList note_list = ((Element) tmp_melody).getElementsByTagName("note");
            if ((note_list == null) || (note_list.getLength() == 0)) {
                NodeList t_melody_list = tmp_melody.getChildNodes();

                for (int i2 = 0; i2 < t_melody_list.getLength(); i2++) {
                    Node t_melody = t_melody_list.item(i2);
                    if (!t_melody.getNodeName().equals("#text")) {
                        String s_start = ((Element) t_melody).getAttribute("d-start");
                        // Only zero-length elements (non-empty d-start equal to d-end) go back to
                        // the source melody. Everything else in the dropped melody, such as
                        // forwards, is discarded with it.
                        if ((s_start.length() == 0) ||
                                (!((Element) t_melody).getAttribute("d-end").equals(s_start)))
                            continue;
                        tmp_melody.removeChild(t_melody);
                        i2--;
                        melody.appendChild(t_melody);
                    }
                }
                tmp_melody.getParentNode().removeChild(tmp_melody);
                kk--;
                continue;
            }

            // With RmRestMeasure 0, a melody made only of rests is dropped the same way as an
            // empty one.
            if (parameter.RmRestMeasure == 0) {
                int num = 0;
                for (int i = 0; i < note_list.getLength(); i++) {
                    Node note = note_list.item(i);
                    if (selectCNode(note, "rest", nullnode) != nullnode)
                        num++;
                }
                if (num == note_list.getLength()) {
                    NodeList t_melody_list = tmp_melody.getChildNodes();

                    for (int i2 = 0; i2 < t_melody_list.getLength(); i2++) {
                        Node t_melody = t_melody_list.item(i2);
                        if (!t_melody.getNodeName().equals("#text")) {
                            String s_start = ((Element) t_melody).getAttribute("d-start");
                            if ((s_start.length() == 0) ||
                                    (!((Element) t_melody).getAttribute("d-end").equals(s_start)))
                                continue;
                            tmp_melody.removeChild(t_melody);
                            i2--;
                            melody.appendChild(t_melody);
                        }
                    }
                    tmp_melody.getParentNode().removeChild(tmp_melody);
                    kk--;
                    continue;
                }
            }

        }

        //Order the melodies by average pitch unless TypeMelody is 1 to 3
        NodeList tmp_melody_list = ((Element) tmp_hand).getElementsByTagName("melody");
        // TypeMelody 1 to 3 keep the order in which the melodies were built.
        if ((parameter.TypeMelody >= 1) && (parameter.TypeMelody <= 3)) {

        } else if (tmp_melody_list.getLength() == 0) {
            return;
        } else if (hand.getNodeName().equals("righthand")) {
            for (int i1 = 0; i1 < tmp_melody_list.getLength() - 1; i1++) {
                int min = getAverageNotePitch(tmp_melody_list.item(i1));
                int k1 = i1;
                for (int j1 = i1 + 1; j1 < tmp_melody_list.getLength(); j1++) {
                    int aj1 = getAverageNotePitch(tmp_melody_list.item(j1));
                    if (aj1 > min) {
                        min = aj1;
                        k1 = j1;
                    }
                }
                // Swap by position through the live list: replaceChild puts the node at i1 in k1's
                // place, so item(i1) becomes the node that followed it. The displaced node is then
                // inserted there. For example, right-hand averages [3, 7, 5] end as [7, 5, 3].
                Node old = tmp_hand.replaceChild(tmp_melody_list.item(i1), tmp_melody_list.item(k1));
                tmp_hand.insertBefore(old, tmp_melody_list.item(i1));
            }
        } else {
            for (int i1 = 0; i1 < tmp_melody_list.getLength() - 1; i1++) {
                int min = getAverageNotePitch(tmp_melody_list.item(i1));
                int k1 = i1;
                for (int j1 = i1 + 1; j1 < tmp_melody_list.getLength(); j1++) {
                    int aj1 = getAverageNotePitch(tmp_melody_list.item(j1));
                    if (aj1 < min) {
                        min = aj1;
                        k1 = j1;
                    }
                }
                Node old = tmp_hand.replaceChild(tmp_melody_list.item(i1), tmp_melody_list.item(k1));
                tmp_hand.insertBefore(old, tmp_melody_list.item(i1));
            }
        }

        //オブジェクトの追加とソート(objects insert and sort)
        for (int i1 = 0; i1 < tmp_melody_list.getLength() - 1; i1++) {
            Node n_melody = tmp_melody_list.item(i1);

            ((Element) n_melody).setAttribute("NumAchord", Integer.toString(i1));
            NodeList list_in_melody = n_melody.getChildNodes();

            // Elements still in the source melody that share a d-start with an element of this
            // melody are moved in just before it. Inside a beam-group, each child other than
            // duration is matched on its own.
            for (int j1 = 0; j1 < list_in_melody.getLength(); j1++) {
                Node element = list_in_melody.item(j1);

                if (element.getNodeName().equals("beam-group")) {
                    NodeList list_ele_in_beam_group = element.getChildNodes();
                    for (int j2 = 0; j2 < list_ele_in_beam_group.getLength(); j2++) {
                        Node ele = list_ele_in_beam_group.item(j2);
                        if (ele.getNodeName().equals("#text"))
                            continue;
                        if (ele.getNodeName().equals("duration"))
                            continue;
                        String s_start = ((Element) ele).getAttribute("d-start");
                        int Dstart = Integer.parseInt(s_start);

                        for (int k1 = 0; k1 < list_element_in_measure.getLength(); k1++) {
                            Node n_elem = list_element_in_measure.item(k1);

                            int N_Dstart = Integer.parseInt(((Element) n_elem).getAttribute("d-start"));
                            if (Dstart == N_Dstart) {
                                n_elem.getParentNode().removeChild(n_elem);
                                n_melody.insertBefore(n_elem, element);//挿入 insert
                                k1--;
                                // Inserting before the beam-group pushes it one place later. j1
                                // follows it so the loop keeps pointing at the same beam-group.
                                j1++;
                            }
                        }
                    }
                } else {
                    int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));

                    for (int k1 = 0; k1 < list_element_in_measure.getLength(); k1++) {
                        Node n_elem = list_element_in_measure.item(k1);

                        int N_Dstart = Integer.parseInt(((Element) n_elem).getAttribute("d-start"));
                        if (Dstart == N_Dstart) {
                            n_elem.getParentNode().removeChild(n_elem);
                            n_melody.insertBefore(n_elem, element);//挿入 insert
                            k1--;
                        }
                    }
                }
            }
        }//AchordループEnd

        NodeList tmp_element_list_in_hand = ((Element) tmp_hand).getChildNodes();
        if (tmp_element_list_in_hand.getLength() == 0)
            return;
        Node n_melody = tmp_element_list_in_hand.item(0);
        // kk-- followed by kk++ keeps kk at 0. Each move takes the head of the live list, until
        // the melody is empty. All elements not yet placed end up in the first melody.
        for (kk = 0; kk < list_element_in_measure.getLength(); kk--, kk++) {
            Node m_element = list_element_in_measure.item(kk);

            m_element.getParentNode().removeChild(m_element);
            n_melody.appendChild(m_element);
        }
        //when complete, sort by duration
        sortNotesByDuration(n_melody);

        //クリア(clear)
        hand.removeChild(melody);
        // i1 stays at 0: appendChild moves each melody out of tmp_hand, which shrinks the live
        // child list.
        for (int i1 = 0; i1 < tmp_element_list_in_hand.getLength(); i1--, i1++) {
            Node n_melody_all = tmp_element_list_in_hand.item(i1);
            hand.appendChild(n_melody_all);
        }

        return;
    }

    /**
     * 本段レベルの旋律に含くモン全てのノーツを追加する。メロディの特性によって、ノーツを再割譲をし、ピークを調整して、しかしすべてのノーツをメロディに復元します。
     * add notes to this melody and adjust the peak
     *
     * @param dest_node 前に復元される本段のメロディ none
     * @param source_list dest_nodeにもっと復元するノーツの集合 note collection of dest_node
     * @param j source_listの分析存在するノーツの始め端点 starting point of source_list
     * @param dur 小节时值 measure duration
     * @param hd lefthand or righthand
     * @return number of elements moved from source_list to dest_node
     */
    private int reconstructNodes(Node dest_node, NodeList source_list, int j, int dur, Node hd) {
        // Builds one melody recursively from time j up to dur. It either inserts a forward to the
        // next start or moves the one element starting at j: the lowest pitch for the left hand,
        // the highest for the right. Times and pitches are assumed below 9999, which serves as
        // "none yet".
        Node nullnode = xmldoc.createElement("nullnode");
        int max_pitch = 0, min_pitch = 9999;
        int nearest_dur = 9999;

        if (j == dur)// この試合が完了しています(complete)
            return 0;

        int source_zero = 1;
        if (source_list.getLength() == 0)
            source_zero = 0;//ノーツがない(No note)

        int return_empty = 0;
        if (source_list.getLength() != 0) {
            int i;
            int Dstart = 0;
            int Dend = 0;
            /* 有効データーが有るかどうか */
            /* whether there is available data*/
            for (i = 0; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));

                if (Dstart == Dend) //zero-length element
                    continue;

                if (Dstart >= dur) //starts at or after the end of the measure
                    continue;

                break;
            }
            if (i == source_list.getLength()) {
                return_empty = 1;//全ノード0
            } else if (Dstart >= dur) //Starting point is beyond this measure
                return 0; //終わらせる(End)

            int n = 0;
            // Finds the earliest start at or after j. Zero-length elements count as well.
            for (i = 0, nearest_dur = 9999; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                if (Dstart < j)//発音始め端点が[分析なった始め端点]より小さいなら
                    continue;
                if (nearest_dur > Dstart) {
                    nearest_dur = Dstart;
                    n = i;
                }
            }
        }
        // Nothing starts at j, so fill the gap with a forward. For example, with j=0 and the
        // earliest start at 480, the forward has duration 480, d-start 0 and d-end 480. If nothing
        // starts at or after j, the gap runs to the measure end: with j=960 and dur=1920 the
        // forward has duration 960.
        if (nearest_dur != j) {
            if (nearest_dur == 9999)
                nearest_dur = dur;

            Node duration = xmldoc.createElement("duration");
            Node forward = xmldoc.createElement("forward");

            forward.appendChild(duration);
            duration.appendChild(xmldoc.createTextNode(Integer.toString(nearest_dur - j)));
            ((Element) forward).setAttribute("d-start", Integer.toString(j));
            ((Element) forward).setAttribute("d-end", Integer.toString(nearest_dur));
            dest_node.appendChild(forward);
            return reconstructNodes(dest_node, source_list, nearest_dur, dur, hd);
        }

        if (source_zero == 0)
            return 0;

        int n = -1;
        if (hd.getNodeName().equals("lefthand")) {
            //left hand: pick the lowest pitch starting at j
            max_pitch = 9999;
            for (int i = 0; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                int Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));
                if (Dstart != j) continue;
                // Falls back to the first element at j if no pitch beats the start value.
                if (n == -1) n = i;
                //Pitch index from the step letter and the octave
                String Char_order = "A";
                Node oct = selectCNode(element, "octave", nullnode);
                // No octave directly below, as in a chord: every nested octave is read with the
                // step beside it, and the extreme pitch among them decides.
                if (oct == nullnode) {
                    NodeList oct_list = ((Element) element).getElementsByTagName("octave");
                    for (int ii = 0; ii < oct_list.getLength(); ii++) {
                        Node oct_below = oct_list.item(ii);
                        Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
                        int octave1 = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
                        String s = step_below.getFirstChild().getNodeValue();
                        // Pitch index: the step letter gives C=0, D=1 … A=5, B=6 within an octave,
                        // and the octave is weighted by 8, so the order by pitch holds. For
                        // example B3 = 6 + 24 = 30, C4 = 0 + 32 = 32 and A4 = 5 + 32 = 37. Only
                        // upper-case step letters A to G give 0 to 6.
                        int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                        if (max_pitch > pitch) {
                            max_pitch = pitch;
                            n = i;
                        }
                    }
                    continue;

                }
                int octave1 = Integer.parseInt(oct.getFirstChild().getNodeValue());
                String s = selectCNode(element, "step", nullnode).getFirstChild().getNodeValue();
                int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                if (max_pitch > pitch) {
                    max_pitch = pitch;
                    n = i;
                }
            }
        } else {
            //right hand: pick the highest pitch starting at j
            max_pitch = 0;
            for (int i = 0; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                int Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));
                if (Dstart != j) continue;
                if (n == -1) n = i;
                //Pitch index from the step letter and the octave
                String Char_order = "A";
                Node oct = selectCNode(element, "octave", nullnode);
                if (oct == nullnode) {
                    NodeList oct_list = ((Element) element).getElementsByTagName("octave");
                    for (int ii = 0; ii < oct_list.getLength(); ii++) {
                        Node oct_below = oct_list.item(ii);
                        Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
                        int octave1 = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
                        String s = step_below.getFirstChild().getNodeValue();
                        int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                        if (max_pitch < pitch) {
                            max_pitch = pitch;
                            n = i;
                        }
                    }
                    continue;
                }
                int octave1 = Integer.parseInt(oct.getFirstChild().getNodeValue());
                String s = selectCNode(element, "step", nullnode).getFirstChild().getNodeValue();
                int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                if (max_pitch < pitch) {
                    max_pitch = pitch;
                    n = i;
                }
            }
        }

        // n is never -1 here: this point is reached only when some element starts exactly at j.
        Node element = source_list.item(n);
        int Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));
        // source_list is live, so moving the element out shrinks it for the recursive call and for
        // later melodies.
        element.getParentNode().removeChild(element);
        dest_node.appendChild(element);
        // Continue from the end of the chosen element. Elements that start before that end are
        // skipped by the Dstart < j test and stay in source_list for the next melody. The return
        // value counts moved elements only, never the forward fillers.
        return reconstructNodes(dest_node, source_list, Dend, dur, hd) + 1;
    }

    /**
     * Replaces the numeric value of each key element with sharp, flat or natural elements.
     * Up to three signs are written as repeated elements, four or more as one element
     * carrying the count in its name (e.g. sharp4).
     *
     * @param xmldoc_1 xmldoc
     */
    public void PurseKeyElement(Document xmldoc_1) {
        NodeList parts = xmldoc_1.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
            for (int mm = 0; mm < measures.getLength(); mm++) {
                int key = 0;
                NodeList kes = ((Element) measures.item(mm)).getElementsByTagName("key");

                for (int kk = 0; kk < kes.getLength(); kk++) {
                    Node key_node = kes.item(kk);

                    // Skips keys that are already converted. The first child's name must have at
                    // least four characters for substring to work.
                    if ((key_node.getFirstChild() == null) ||
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("shar")) ||
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("flat"))
                    )
                        continue;

                    // The key's first child must be the text of an integer sign count, for example
                    // "-3".
                    key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
                    key_node.removeChild(key_node.getFirstChild());

                    //自然音なら
                    if (key == 0) {
                        Node natural_n = key_node.getFirstChild();

                        if (natural_n == null)
                            continue;
                        String natural = natural_n.getNodeName();
                        // For key 0, the following cancel or natural element gives the count. For
                        // example, 2 gives two natural elements and 5 gives one natural5.
                        if (natural.equals("cancel") || natural.equals("natural")) {
                            int natu = Integer.parseInt(natural_n.getFirstChild().getNodeValue());
                            key_node.removeChild(key_node.getFirstChild());
                            Node nnatural = xmldoc_1.createElement("natural");

                            if (natu < 4) {
                                for (int c = 0; c < natu; c++)
                                    key_node.appendChild(nnatural.cloneNode(true));
                            } else if (natu >= 4) {
                                Node natural4 = xmldoc_1.createElement("natural" + String.valueOf(natu));
                                key_node.appendChild(natural4.cloneNode(true));
                            }
                        }
                        continue;
                    }
                    // The boundary is 4: 3 gives three sharp elements, 4 gives sharp4 and -6 gives
                    // flat6.
                    if (0 < key && key < 4) {
                        Node nsharp = xmldoc_1.createElement("sharp");
                        for (int c = 0; c < key; c++)
                            key_node.appendChild(nsharp.cloneNode(true));

                    } else if (key >= 4) {
                        Node sharp4 = xmldoc_1.createElement("sharp" + String.valueOf(key));
                        key_node.appendChild(sharp4.cloneNode(true));
                    } else if (-4 < key && key < 0) {
                        Node nflat = xmldoc_1.createElement("flat");
                        for (int c = 0; c < Math.abs(key); c++)
                            key_node.appendChild(nflat.cloneNode(true));

                    } else if (key <= -4) {
                        Node flat4 = xmldoc_1.createElement("flat" + String.valueOf(-key));
                        key_node.appendChild(flat4.cloneNode(true));
                    }
                }
            }
        }
    }

    /**
     * Replaces the numeric value of each key element with sharp or flat elements.
     * A key of zero gets natural elements for the key of the previous measure.
     *
     * @param xmldoc_1 xmldoc
     */
    public void PurseKeyElementVision(Document xmldoc_1) {
        NodeList parts = xmldoc_1.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");

            // Reset for each part, so naturals never refer to the previous part's key.
            prev_key = 0;
            int key = 0;
            for (int mm = 0; mm < measures.getLength(); mm++) {
                NodeList keys = ((Element) measures.item(mm)).getElementsByTagName("key");
                for (int kk = 0; kk < keys.getLength(); kk++) {
                    Node key_node = keys.item(kk);
                    boolean righthand = true;
                    if ((key_node.getFirstChild() == null) ||//keyマークなし
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("shar")) ||
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("flat"))
                    )
                        continue;

                    key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
                    key_node.removeChild(key_node.getFirstChild());
                    insertKeySign(xmldoc_1, key_node, key);
                }
                // key is declared outside the measure loop. A measure without a key therefore
                // keeps the last parsed key as prev_key, and a key of 0 sets it to 0.
                prev_key = key;
            }
        }
    }

    private int prev_key = 0;

    /**
     * insert key sign
     */
    private void insertKeySign(Document xml, Node key_node, int key) {
        int natu = 0;
        if (key == 0) {
            if (prev_key == 0)//ナチュラルがないと意味がない
                return;
            if (prev_key != 0)//新しい調号の0＝ナチュラルマークをいれる
                natu = Math.abs(prev_key);

        } else {
            natu = key;
        }
        //自然音なら
        if (key == 0) {
            // Removes the first remaining child, such as a cancel element, before the naturals are
            // added.
            Node kn = key_node.getFirstChild();
            if (kn != null)
                key_node.removeChild(kn);

            Node nnatural = xml.createElement("natural");

            if (natu < 4) {
                for (int c = 0; c < natu; c++)
                    key_node.appendChild(nnatural.cloneNode(true));
            } else if (natu >= 4) {
                Node natural4 = xml.createElement("natural" + String.valueOf(natu));
                key_node.appendChild(natural4.cloneNode(true));
            }
            return;
        }
        if (0 < key && key < 4) {
            Node nsharp = xml.createElement("sharp");
            for (int c = 0; c < key; c++)
                key_node.appendChild(nsharp.cloneNode(true));
            return;
        } else if (key >= 4) {
            Node sharp4 = xml.createElement("sharp" + String.valueOf(key));
            key_node.appendChild(sharp4.cloneNode(true));
            return;
        } else if (-4 < key && key < 0) {
            Node nflat = xml.createElement("flat");
            for (int c = 0; c < Math.abs(key); c++)
                key_node.appendChild(nflat.cloneNode(true));
            return;
        } else if (key <= -4) {
            Node flat4 = xml.createElement("flat" + String.valueOf(-key));
            key_node.appendChild(flat4.cloneNode(true));
            return;
        }
        return;
    }

    /**
     * Moves every time element after the first that is not inside a hand to the start of
     * the second and fourth following siblings of its parent, each preceded by a timecheck marker.
     *
     * @param xmldoc_1 xmldoc
     */
    private void PurseTimeElement(Document xmldoc_1) {
        NodeList list11 = xmldoc_1.getElementsByTagName("time");
        // Starts at 1, so the first time element stays where it is. Time elements inside a hand
        // are left alone.
        for (int kk = 1; kk < list11.getLength(); kk++) {
            Node node8 = list11.item(kk);
            if (node8.getParentNode().getNodeName().equals("righthand") || node8.getParentNode().getNodeName().equals("lefthand"))
                continue;
            node8.getChildNodes();

            // Two steps past the parent's next siblings, assuming one text node between elements.
            // Both siblings must exist.
            Node node9 = node8.getParentNode().getNextSibling().getNextSibling();
            NodeList list13 = node9.getChildNodes();
            Node node10 = node8.getParentNode().getNextSibling().getNextSibling().getNextSibling().getNextSibling();
            NodeList list14 = node10.getChildNodes();

            Node timecheck = xmldoc_1.createElement("timecheck");

            // Each insert goes before the current head of the live list, so both targets end up
            // starting with time, then timecheck.
            node9.insertBefore(timecheck.cloneNode(true), list13.item(0));
            node10.insertBefore(timecheck.cloneNode(true), list14.item(0));
            Node node11 = node8.getParentNode().removeChild(node8);
            node9.insertBefore(node11.cloneNode(true), list13.item(0));
            node10.insertBefore(node11.cloneNode(true), list14.item(0));
        }
    }

}
