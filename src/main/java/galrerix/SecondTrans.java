/*
 * Rewrites a parsed score tree in place, using MusicXML element names such as part, measure, note,
 * direction and barline. Most passes walk each part element and its measure elements, find the
 * elements they handle with getElementsByTagName, and then add, move, retype or remove nodes.
 * replace stores the warning writer and runs ten passes in a fixed order. The find and compare
 * helpers locate the next or previous note of the same voice and staff, optionally of the same
 * pitch. Each pass keeps the current part id and measure number in shared fields, so its catch
 * block can print warning W000001 with that location and set SystemCode.ExecCode to 1.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Every pass resets i_part and i_measure on entry and overwrites them as it walks, so one instance
 * should run one pass at a time.
 */
public class SecondTrans {

    /**
     * Destination for all warnings. It is assigned only in replace, so the other passes need
     * replace to have run on this instance before their catch blocks can print.
     */
    private PrintWriter ppw;
    /**
     * Id attribute of the part being processed. It is copied into each warning message and stays
     * empty until a pass reaches its first part.
     */
    private String i_part;
    /**
     * Label of the measure being processed: its number0 attribute, or its number attribute when
     * number0 is empty. It is used only in warning messages.
     */
    private String i_measure;

    /**
     * 後処理で要素を再構成する
     */
    void replace(Document doc, PrintWriter pw) {
        // Must be set before the passes run, because each of their catch blocks prints through
        // this writer.
        ppw = pw;
        i_part = "";
        i_measure = "";
        
        // The passes run in this order on the same tree, and each one queries the tree afresh, so
        // a later pass sees what an earlier one added, moved or deleted. Each pass catches its own
        // exceptions, so a failing pass prints its warning and the next one still runs.
        try {
            // The tied elements stay in place; only new tie siblings are added to their notes.
            tiedPostProc(doc);	 	//<tied>要素から<tie>要素を作る
            wedgePostProc(doc);	    //<wedge>要素の終了タイプをstopに直す
            gracePostProc(doc);		 //装飾音符のduration要素を削除する
            barlinePostProc(doc);   //<barline>要素を整理する
            // Runs before the octave-shift and pedal passes, which look back for the nearest note
            // sibling. Once a note that wraps a forward has been replaced by that forward, the
            // wrapper no longer counts as a note there.
            forward(doc);			//<forward>要素をnote要素から取り出す
            // Must precede addOffsetOctaveShift, because the offset is computed from the note
            // sibling that comes before the stop direction in its final position.
            moveOctaveShift(doc);   //オクターブシフト終了を前の小節へ移す
            addOffsetOctaveShift(doc); //オクターブシフト終了にオフセットを付ける
            addOffsetPedalStop(doc);    //ペダル終了にオフセットを付ける
            addPlacementJumpmark(doc); //反復記号の位置指定
            addKeyCancel(doc); //調号キャンセルに<fifths>を補う
        } catch (Exception e) {
            // Reached only by an exception thrown outside the passes' own handlers. The location
            // shown is whatever the last pass left in the fields.
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[71-1]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * 符尾の向きによって送り状態へ組替える
     */
    void note_stem(Document doc) {
        // Handles every note-stem element. It gets a voice one above the highest voice number in
        // its measure. If an earlier sibling with a duration exists, the note-stem's element
        // children are lifted into the parent note, the note-stem is removed, and backup elements
        // are placed around the note. The location fields are reset so a warning never shows a
        // location left by a previous pass.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int ii = 0; ii < measures.getLength(); ii++) {
                    i_measure = ((Element) measures.item(ii)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(ii)).getAttribute("number");
                    }
                    //小節要素内のnote-stem要素群を取得
                    NodeList note_stem_list = ((Element) measures.item(ii)).getElementsByTagName("note-stem");
                    //整数変数num_note_stem_listにnote-stem要素の数を取得
                    int num_note_stem_list = note_stem_list.getLength();
                    //note-stem要素群をNode型の配列にコピーしておく
                    Node[] note_stem_list_buff = new Node[num_note_stem_list];
                    // Copied into an array because the NodeList is live: removing note-stem
                    // elements below would shrink it and shift the indexes mid-loop.
                    for (int i = 0; i < num_note_stem_list; i++) {
                        note_stem_list_buff[i] = note_stem_list.item(i);
                    }
                    //note-stem要素の数の繰り返し
                    for (int i = 0; i < num_note_stem_list; i++) {
                        //Node型変数note_stemにi番目のnote_stem要素を取得
                        Node note_stem = note_stem_list_buff[i];
                        //Node型変数noteに親(note要素)を取得
                        Node note = note_stem.getParentNode();
                        //Node型変数measureに小節(measure要素)を取得
                        Node measure = note.getParentNode();
                        // Climbs from the note to the nearest measure ancestor. The backup
                        // insertions below call insertBefore on this measure with the note as
                        // reference, which needs the note to be its direct child.
                        while (!(measure.getNodeName()).equals("measure")) {
                            measure = measure.getParentNode();
                        }

                        //NodeList型変数voice_listにvoice要素を取得
                        NodeList voice_list = ((Element) note_stem).getElementsByTagName("voice");
                        //整数変数voiceにvoice要素がなければ0，あれば値を取得
                        int voice = 0;
                        Node voice_node = null;
                        // A note-stem without a voice gets an empty voice child here; its text is
                        // set once the new number is known.
                        if (voice_list.getLength() == 0) {
                            //voice_nodeを作成し，note_stem子要素として追加
                            voice_node = doc.createElement("voice");
                            note_stem.appendChild(voice_node);
                        } else {
                            voice_node = voice_list.item(0);
                            // The existing voice number seeds the maximum, so the new value is
                            // always higher than it.
                            voice = Integer.parseInt(voice_node.getTextContent());
                        }
                        //小節内のvoice要素の最大値を求める
                        voice_list = ((Element) measure).getElementsByTagName("voice");
                        // The scan covers every voice element in the measure, including those
                        // inside other note-stem elements and this one. Example: voices 1, 2 and 2
                        // present give a maximum of 2, so this note-stem becomes voice 3.
                        for (int j = 0; j < voice_list.getLength(); j++) {
                            int voice_tmp = Integer.parseInt(voice_list.item(j).getTextContent());
                            if (voice_tmp > voice) {
                                voice = voice_tmp;
                            }
                        }
                        voice++;
                        voice_node.setTextContent(Integer.toString(voice));

                        //Node型変数prev_noteに1つ前の(note要素)を取得
                        Node prev_note = note.getPreviousSibling();
                        // Stays empty when no earlier sibling carries a duration, for instance
                        // when the note is the first in its measure. The note-stem then keeps only
                        // its new voice and is not unwrapped.
                        String prev_duration = "";
                        while (prev_note != null) {
                            //(#text)または(コメント)でなく，1つ前の音符を探す
                            if (!prev_note.getNodeName().equals("#text")
                                    && !prev_note.getNodeName().equals("#comment")) {
                                NodeList duration_list = ((Element) prev_note).getElementsByTagName("duration");
                                if (duration_list.getLength() > 0) {
                                    //文字列変数prev_durationに演奏時間を取得
                                    prev_duration = (duration_list.item(0)).getTextContent();

                                    break;
                                }
                            }
                            prev_note = prev_note.getPreviousSibling();
                        }

                        if (!prev_duration.equals("")) {//演奏時間が取れている
                            // getElementsByTagName searches all descendants, so this finds the
                            // first duration in document order, which may lie inside the note-stem
                            // itself.
                            NodeList duration_list = ((Element) note).getElementsByTagName("duration");
                            if (duration_list.getLength() > 0) {
                                //文字列変数durationに演奏時間を取得
                                String duration = (duration_list.item(0)).getTextContent();
                                // Element children of the note-stem, including its voice, are
                                // moved one by one in front of the note-stem inside the note,
                                // keeping their order. Text and comment children stay behind and
                                // are discarded with the note-stem.
                                NodeList children = note_stem.getChildNodes();
                                for (int j = 0; j < children.getLength(); j++) {
                                    if (!children.item(j).getNodeName().equals("#text")
                                            && !children.item(j).getNodeName().equals("#comment")) {
                                        note.insertBefore(children.item(j), note_stem);
                                        //移動した子ノードはリストから外れるため、同じ位置を再度見る
                                        j--;
                                    }
                                }

                                // Removed only after its element children have been moved out, so
                                // none of them is lost.
                                note.removeChild(note_stem);

                                // Example: previous sibling duration 4, this note duration 2. The
                                // first backup rewinds 4 before the note, the note advances 2, and
                                // the second backup rewinds 2 after it.
                                Node backup = doc.createElement("backup");
                                Node duration_node = doc.createElement("duration");
                                duration_node.setTextContent(prev_duration);
                                backup.appendChild(duration_node);
                                measure.insertBefore(backup, note);

                                backup = doc.createElement("backup");
                                duration_node = doc.createElement("duration");
                                duration_node.setTextContent(duration);
                                backup.appendChild(duration_node);
                                Node next_note = note.getNextSibling();
                                while (next_note != null && (next_note.getNodeName().equals("#text") || next_note.getNodeName().equals("#comment"))) {
                                    next_note = next_note.getNextSibling();
                                }
                                // The second backup rewinds by this note's own duration. It goes
                                // before the next sibling that is not a text or comment node, or
                                // at the end of the measure when there is none.
                                measure.insertBefore(backup, next_note);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[72]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * グリッサンドの終了要素を次の音符に追加する
     */
    void glissandoPostProc(Document doc) {
        // Adds a glissando-stop with type stop to the note that follows each glissando start in
        // the same voice and staff, whatever its pitch.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList glissandos = ((Element) measures.item(jj)).getElementsByTagName("glissando");
                    int n = glissandos.getLength();
                    // The added elements are named glissando-stop, not glissando, so the live list
                    // does not grow while it is being walked.
                    for (int i = 0; i < glissandos.getLength(); i++) {
                        if (!((Element) glissandos.item(i)).getAttribute("type").equals("stop")) {// 開始だけ処理する
                            // Assumes the glissando sits inside notations inside the note, so two
                            // parent steps reach the note.
                            Node current_note = glissandos.item(i).getParentNode().getParentNode();
                            Node next_note = this.findNextNote(current_note, false);
                            // A start with no following note in this measure or the next gets no
                            // stop.
                            if (next_note == null) {
                                continue;
                            }
                            Element glissando_stop = doc.createElement("glissando-stop");
                            glissando_stop.setAttribute("type", "stop");

                            NodeList notationss = ((Element) next_note).getElementsByTagName("notations");
                            Node notations = null;
                            // If the next note has no notations, a new one is appended at the end
                            // of the note. Otherwise the first existing notations gets the stop as
                            // its first child, ahead of its other contents.
                            if (notationss.getLength() < 1) {
                                //新しい<notations>要素を作ってから追加
                                notations = doc.createElement("notations");
                                notations.appendChild(glissando_stop);
                                next_note.appendChild(notations);
                            } else {
                                notations = notationss.item(0);
                                notations.insertBefore(glissando_stop, notations.getFirstChild());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[73]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * <tie>要素に対応するtie-stop要素を次の音符に追加する
     */
    void tiePostProc(Document doc) {
        // For every tie element in a measure, appends a tie-stop with type stop to the next note
        // of the same voice, staff and pitch. The tie's own type is not checked, so a tie with
        // type stop is handled like a start.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList ties = ((Element) measures.item(jj)).getElementsByTagName("tie");
                    int n = ties.getLength();
                    for (int i = 0; i < n; i++) {
                        // The tie is taken to be a direct child of its note.
                        Node current_note = ties.item(i).getParentNode();
                        // true requests a pitch match, so the stop goes only to a note with the
                        // same step, alter and octave.
                        Node next_note = this.findNextNote(current_note, true);
                        if (next_note == null) {
                            continue;
                        }
                        Element tie_stop = doc.createElement("tie-stop");
                        tie_stop.setAttribute("type", "stop");
                        // Appended at the end of the note. tie-stop is a different tag, so the
                        // count taken before the loop stays valid.
                        next_note.appendChild(tie_stop);
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[74]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * <tied>要素から<tie>要素を作る
     */
    void tiedPostProc(Document doc) {
        // Adds a tie child to the note of each tied element, copying its type. start stays start,
        // and every other value, including a missing type, becomes stop.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList tied_list = ((Element) measures.item(jj)).getElementsByTagName("tied");
                    for (int i = 0; i < tied_list.getLength(); i++) {
                        Node tied = tied_list.item(i);
                        // The tied element is expected inside notations inside the note.
                        Node notations = tied.getParentNode();
                        Node current_note = notations.getParentNode();
                        //新しい<tie>要素を作る
                        Element tie = doc.createElement("tie");
                        // The new element is named tie, so appending it leaves the live tied list
                        // unchanged while it is walked.
                        if (((Element) tied).getAttribute("type").equals("start")) {
                            tie.setAttribute("type", "start");
                        } else {
                            tie.setAttribute("type", "stop");
                        }
                        //現在の音符に<tie>要素を追加する
                        current_note.appendChild(tie);
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[75]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * 開始の<tied>要素から<tie>要素と次の音符の終了要素を作る
     */
    void tiedPostProcX(Document doc) {
        // For each tied element whose type is not stop, adds a tie start to its note. It then
        // finds the next same-pitch note in the same voice and staff and gives it both a tie stop
        // and a tied stop inside its notations.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList tied_list = ((Element) measures.item(jj)).getElementsByTagName("tied");
                    for (int i = 0; i < tied_list.getLength(); i++) {
                        // A tied stop added below to a later note of the same measure joins this
                        // live list, but this check skips it, so it never starts a second chain.
                        if (!((Element) tied_list.item(i)).getAttribute("type").equals("stop")) { // 開始
                            Node notations = tied_list.item(i).getParentNode();
                            Node current_note = notations.getParentNode();
                            //tie-start要素を作成
                            Element tie_start = doc.createElement("tie");
                            tie_start.setAttribute("type", "start");
                            //現在のノートにtie-start要素を付け加える。
                            current_note.appendChild(tie_start);
                            Node next_note = this.findNextNote(current_note, true);
                            // With no following same-pitch note, only the start tie is added and
                            // the loop moves on to the next tied element.
                            if (next_note == null) {
                                Node tmp = current_note.getParentNode();
                                while (!(tmp.getNodeName()).equals("measure")) {
                                    tmp = tmp.getParentNode();
                                }
                                String i_number_next = ((Element) tmp).getAttribute("number");
                                continue;
                            }
                            Element tie_stop = doc.createElement("tie");
                            tie_stop.setAttribute("type", "stop");
                            next_note.appendChild(tie_stop);
                            Element tied_stop = doc.createElement("tied");
                            tied_stop.setAttribute("type", "stop");
                            NodeList notation_list = ((Element) next_note).getElementsByTagName("notations");
                            // The tied stop goes at the end of the note's first notations element,
                            // or into a new notations element appended at the end of the note.
                            if (notation_list.getLength() > 0) {
                                //既存の<notations>要素にtied-stop要素を付け加える。
                                notation_list.item(0).appendChild(tied_stop);
                            } else {
                                //新しい<notations>要素を作ってから追加
                                Element new_notations = doc.createElement("notations");
                                new_notations.appendChild(tied_stop);
                                next_note.appendChild(new_notations);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[76]");
            SystemCode.ExecCode = 1;
        }
    }

    //Node note(音符)の前の音符を検索
    Node findPrevNote(Node note, boolean same_pitch) {
        // Searches backward in the same measure first. Only when that finds nothing does it fall
        // back to the last matching note of the preceding measure.
        try {
            Node note_prev = this.findPrevNoteInSameMeasure(note, same_pitch);
            if (note_prev == null) {
                // Takes the note's direct parent as its measure, so the note must be a direct
                // child of a measure.
                Node measure = note.getParentNode();
                Node measure_prev = measure.getPreviousSibling();
                // Skips one whitespace or comment node between the measure and its preceding
                // sibling.
                if (measure_prev.getNodeName().equals("#text") || measure_prev.getNodeName().equals("#comment")) {
                    measure_prev = measure_prev.getPreviousSibling();
                }
                note_prev = this.findPrevNoteInPrevMeasure(note, measure_prev, same_pitch);
            }
            return note_prev;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[77]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    //Node note(音符)の同じ小節内の前の音符を検索
    Node findPrevNoteInSameMeasure(Node note, boolean same_pitch) {
        try {
            // Steps backward through siblings, also skipping a text or comment node after each
            // step. It stops at a note with the same voice and staff and, when same_pitch is set,
            // the same pitch. Non-note elements such as backup or direction fail the name test and
            // are passed over. Returns null at the start of the parent.
            Node note_prev = note;
            do {
                note_prev = note_prev.getPreviousSibling();
                if (note_prev == null) {
                    break;
                }
                if (note_prev.getNodeName().equals("#text") || note_prev.getNodeName().equals("#comment")) {
                    note_prev = note_prev.getPreviousSibling();
                }
            } while (note_prev != null && (!(note_prev.getNodeName().equals("note"))
                    || !this.compVoiceStaff(note, note_prev)
                    || (same_pitch && !this.compPitch(note, note_prev))));
            return note_prev;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[78]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    //Node note(音符)の前の小節の音符を検索
    Node findPrevNoteInPrevMeasure(Node note, Node measure, boolean same_pitch) {
        try {
            Node note_prev = null;
            // Collects every note descendant in document order and scans from the end, so the
            // result is the last matching note of that measure, or null when none matches.
            NodeList notes = ((Element) measure).getElementsByTagName("note");
            int n = notes.getLength();
            for (int i = n - 1; i >= 0; i--) {
                if (this.compVoiceStaff(note, notes.item(i))) {
                    // Without a pitch requirement, the first voice-and-staff match from the end is
                    // returned.
                    if (!same_pitch) {
                        note_prev = notes.item(i);
                        break;
                    }
                    if (this.compPitch(note, notes.item(i))) {
                        note_prev = notes.item(i);
                        break;
                    }
                }
            }
            return note_prev;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[79]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    //Node note(音符)後の音符を検索
    Node findNextNote(Node note, boolean same_pitch) {
        try {
            // Mirror of findPrevNote: it tries the same measure first, then the first matching
            // note of the following measure.
            Node note_next = this.findNextNoteInSameMeasure(note, same_pitch);
            if (note_next == null) {
                Node measure = note.getParentNode();
                // The note's direct parent is taken as the measure, and one text or comment node
                // after it is skipped.
                Node measure_next = measure.getNextSibling();
                if (measure_next.getNodeName().equals("#text") || measure_next.getNodeName().equals("#comment")) {
                    measure_next = measure_next.getNextSibling();
                }
                note_next = this.findNextNoteInNextMeasure(note, measure_next, same_pitch);
            }
            return note_next;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[80]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    //Node note(音符)の同じ小節内の後の音符を検索
    Node findNextNoteInSameMeasure(Node note, boolean same_pitch) {
        try {
            // Steps forward over siblings until it reaches a note of the same voice and staff, and
            // of the same pitch when requested, or null at the end of the measure.
            Node note_next = note;
            do {
                note_next = note_next.getNextSibling();
                if (note_next == null) {
                    break;
                }
                if (note_next.getNodeName().equals("#text") || note_next.getNodeName().equals("#comment")) {
                    note_next = note_next.getNextSibling();
                }
            } while (note_next != null
                    && (!(note_next.getNodeName().equals("note"))
                    || !this.compVoiceStaff(note, note_next)
                    || (same_pitch && !(this.compPitch(note, note_next)))));
            return note_next;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[81]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    //Node note(音符)の後の小節の音符を検索
    Node findNextNoteInNextMeasure(Node note, Node measure, boolean same_pitch) {
        try {
            Node note_next = null;
            // Scans the next measure's notes in document order and returns the first match, so a
            // tie or glissando crossing a barline lands on the earliest suitable note.
            NodeList notes = ((Element) measure).getElementsByTagName("note");
            int n = notes.getLength();
            for (int i = 0; i < n; i++) {
                if (this.compVoiceStaff(note, notes.item(i))) {
                    if (!same_pitch) {
                        note_next = notes.item(i);
                        break;
                    }
                    if (this.compPitch(note, notes.item(i))) {
                        note_next = notes.item(i);
                        break;
                    }
                }
            }
            return note_next;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[82]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    //Node note1とNode note2のvoice要素とstaff要素の一致、不一致を比較し、真偽を返す。
    boolean compVoiceStaff(Node note1, Node note2) {
        // Missing voice or staff elements count as 0. Example: voice 1 with no staff against voice
        // 1 with staff 1 compares staff 0 with 1 and returns false.
        int voice1 = getValueOfChild(note1, "voice");
        int staff1 = getValueOfChild(note1, "staff");
        int voice2 = getValueOfChild(note2, "voice");
        int staff2 = getValueOfChild(note2, "staff");
        if (voice1 == voice2 && staff1 == staff2) {
            return true;
        } else {
            return false;
        }
    }

    //Node note1とNode note2音程の一致、不一致を比較し、真偽を返す。
    boolean compPitch(Node note1, Node note2) {
        char step1, step2;
        int alter1, alter2, octave1, octave2;
        // Uses the first pitch descendant of each note and compares spelled pitch: C sharp 4 and D
        // flat 4 differ in step, so they return false.
        NodeList nodes = ((Element) note1).getElementsByTagName("pitch");
        step1 = getCValueOfChild(nodes.item(0), "step");
        // A missing alter reads as 0, so an explicit alter of 0 and no alter compare equal.
        alter1 = getValueOfChild(nodes.item(0), "alter");
        octave1 = getValueOfChild(nodes.item(0), "octave");
        nodes = ((Element) note2).getElementsByTagName("pitch");
        step2 = getCValueOfChild(nodes.item(0), "step");
        alter2 = getValueOfChild(nodes.item(0), "alter");
        octave2 = getValueOfChild(nodes.item(0), "octave");
        if (step1 == step2 && alter1 == alter2 && octave1 == octave2) {
            return true;
        } else {
            return false;
        }
    }

    //Node nodeのnode_name要素の値を整数で返す。
    int getValueOfChild(Node node, String node_name) {
        try {
            int value = 0;
            // Searches all descendants, not only direct children, and reads the first match.
            NodeList nodes = ((Element) node).getElementsByTagName(node_name);
            // Returns 0 when the element is absent. Text that does not parse as an int, such as
            // 1.5 or an empty string, lands in the catch, which prints a warning and returns -1.
            if (nodes.getLength() > 0) {
                String s_value = nodes.item(0).getTextContent();
                if (s_value != null) {
                    value = Integer.parseInt(s_value);
                }
            }
            return value;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[83]");
            SystemCode.ExecCode = 1;
            return -1;
        }
    }

    //Node nodeのnode_name要素の値の先頭文字を返す。
    char getCValueOfChild(Node node, String node_name) {
        try {
            char value = '0';
            NodeList nodes = ((Element) node).getElementsByTagName(node_name);
            if (nodes.getLength() > 0) {
                String s_value = nodes.item(0).getTextContent();
                if (s_value != null) {
                    // Only the first character is kept, so step text C gives 'C'. Empty text
                    // throws, which prints a warning and returns '0', the same value used when the
                    // element is absent.
                    value = s_value.charAt(0);
                }
            }
            return value;
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[84]");
            SystemCode.ExecCode = 1;
            return '0';
        }
    }

    /**
     * クレッシェンド、デクレッシェンドの終了タイプをstopに直す。
     *
     */
    void wedgePostProc(Document doc) {
        // Walks all wedge elements of each part in document order. crescendo and diminuendo wedges
        // keep their type, crescendo-stop and diminuendo-stop become stop, and any other type is
        // left as is.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList wedges = ((Element) parts.item(iii)).getElementsByTagName("wedge");
                wedgeNumber wN = new wedgeNumber();
                for (int i = 0; i < wedges.getLength(); i++) {
                    // The measure label comes from the third ancestor, which assumes the wedge
                    // sits in direction-type inside direction inside measure.
                    i_measure = ((Element) wedges.item(i).getParentNode().getParentNode().getParentNode()).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) wedges.item(i).getParentNode().getParentNode().getParentNode()).getAttribute("number");
                    }
                    String type = ((Element) wedges.item(i)).getAttribute("type");
                    if (type.equals("crescendo") || type.equals("diminuendo")) {
                        String n_s = ((Element) wedges.item(i)).getAttribute("number");
                        if (!n_s.equals("")) {
                            ((Element) wedges.item(i)).setAttribute("number", n_s);
                        }
                        continue;
                    } else if (type.equals("crescendo-stop")) {
                        // Only the type changes here; the number attribute, if present, keeps its
                        // value.
                        String n_s = ((Element) wedges.item(i)).getAttribute("number");
                        if (!n_s.equals("")) {
                            ((Element) wedges.item(i)).setAttribute("number", n_s);
                        }
                        ((Element) wedges.item(i)).setAttribute("type", "stop");
                    } else if (type.equals("diminuendo-stop")) {
                        String n_s = ((Element) wedges.item(i)).getAttribute("number");
                        if (!n_s.equals("")) {
                        }
                        ((Element) wedges.item(i)).setAttribute("type", "stop");
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[85]");
            SystemCode.ExecCode = 1;
        }
    }

    //クレッシェンド、デクレッシェンドの重なりを区別するためのnumberを管理する。
    class wedgeNumber {

        /**
         * Slot i in the three parallel arrays stands for number i+1: used marks it as taken and
         * type records which wedge kind took it. At most 60 numbers are tracked.
         */
        private boolean[] used = new boolean[60];
        private int[] number = new int[60];
        private String[] type = new String[60];
        private int wedge_n;

        /**
         * When called, frees every slot and sets wedge_n to 0; the field initialisers already
         * start all slots free.
         */
        void wedgeNumber() {
            wedge_n = 0;
            for (int i = 0; i < 60; i++) {
                used[i] = false;
            }
        }

        /**
         * Claims the lowest free slot for type t and returns its 1-based number. Example: with
         * numbers 1 and 2 taken, the next call returns 3. When all 60 are taken, the loop ends
         * with i at 60, so 61 is returned and nothing is claimed.
         */
        int getNumber(String t) {
            int i;
            for (i = 0; i < 60; i++) {
                if (!used[i]) {
                    used[i] = true;
                    type[i] = t;
                    break;
                }
            }
            return i + 1;
        }

        /**
         * Frees the lowest taken slot whose type equals t and returns its number. Example: after
         * getNumber(crescendo) gives 1 and getNumber(diminuendo) gives 2, resetNumber(crescendo)
         * frees and returns 1. With no match it returns 61.
         */
        int resetNumber(String t) {
            int i;
            for (i = 0; i < 60; i++) {
                if (used[i]) {
                    if (type[i].equals(t)) {
                        used[i] = false;
                        break;
                    }
                }
            }
            return i + 1;
        }
    }

    /**
     * grace要素。duration要素を削除。
     *
     */
    private void gracePostProc(Document doc) {
        // Removes the first duration descendant from the parent of each grace element, so grace
        // notes carry no duration.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList graces = ((Element) measures.item(jj)).getElementsByTagName("grace");
                    // Measures without grace elements are skipped before the inner loop.
                    if (graces.getLength() < 1) {
                        continue;
                    }
                    for (int i = 0; i < graces.getLength(); i++) {
                        Node note = graces.item(i).getParentNode();
                        NodeList durations = ((Element) note).getElementsByTagName("duration");
                        if (durations.getLength() > 0) {
                            // removeChild on the note succeeds only when the duration is its
                            // direct child; otherwise the DOM throws and the rest of the pass ends
                            // with a warning.
                            note.removeChild(durations.item(0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラーメッセージ
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[86]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * 縦線<barline>内の<direction>を外へ出し、空の縦線を削除し、同じ位置の縦線をまとめ、反復記号の位置を補う
     *
     */
    private void barlinePostProc(Document doc) {
        // Runs four sweeps over the live barline list of each part. They lift directions out, drop
        // empty barlines, merge neighbours with the same location, and fill a missing location
        // from a repeat direction. Each sweep sees the results of the earlier ones because the
        // list is live.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList barlines = ((Element) parts.item(iii)).getElementsByTagName("barline");
                if (barlines.getLength() < 1) {
                    continue;
                }
                for (int i = 0; i < barlines.getLength(); i++) {
                    NodeList directions = ((Element) barlines.item(i)).getElementsByTagName("direction");
                    if (directions.getLength() < 1) {
                        continue;
                    }
                    // Only the first direction of each barline is moved. A deep clone is inserted
                    // just before the barline and the original is removed, which requires the
                    // original to be a direct child of the barline.
                    Node direction = directions.item(0).cloneNode(true);
                    Node parent = barlines.item(i).getParentNode();
                    parent.insertBefore(direction, barlines.item(i));
                    barlines.item(i).removeChild(directions.item(0));
                }
                for (int i = 0; i < barlines.getLength(); i++) {
                    // hasChildNodes counts text nodes too, so a barline holding only whitespace is
                    // kept.
                    if (!barlines.item(i).hasChildNodes()) {
                        barlines.item(i).getParentNode().removeChild(barlines.item(i));
                        // The removed barline drops out of the live list, so the index is stepped
                        // back to read the element that moved into this slot.
                        i--;
                    }
                }
                for (int i = 0; i < barlines.getLength(); i++) {
                    String location_i = ((Element) barlines.item(i)).getAttribute("location");
                    // A barline that is the last child of its parent, with no sibling at all after
                    // it, ends this sweep for the part.
                    Node next_node = barlines.item(i).getNextSibling();
                    if (next_node == null) {
                        break;
                    }
                    while (next_node != null && (next_node.getNodeName().equals("#text") || next_node.getNodeName().equals("#comment"))) {
                        next_node = next_node.getNextSibling();
                    }
                    // Two barlines merge only when nothing but text or comment nodes lies between
                    // them and their location attributes are equal, with two missing locations
                    // counting as equal. Example: a right barline with bar-style followed by a
                    // right barline with repeat becomes one right barline holding both.
                    if (next_node != null && next_node.getNodeName().equals("barline")
                            && ((Element) next_node).getAttribute("location").equals(location_i)) {
                        NodeList children = next_node.getChildNodes();
                        // appendChild moves each child, so the live child list shrinks until it is
                        // empty.
                        while (children.getLength() > 0) {
                            barlines.item(i).appendChild(children.item(0));
                        }
                        // The merged-away barline leaves the live list. The index is not stepped
                        // back, but the next entry is now the one after it, so no barline is
                        // skipped.
                        next_node.getParentNode().removeChild(next_node);
                    }
                }
                for (int i = 0; i < barlines.getLength(); i++) {
                    Node barline = barlines.item(i);
                    NodeList repeat_list = ((Element) barline).getElementsByTagName("repeat");
                    // A repeat with direction forward places the barline on the left, and backward
                    // places it on the right. A barline that already has a location keeps it.
                    if (repeat_list.getLength() > 0) {
                        String location = ((Element) barline).getAttribute("location");
                        if (location.equals("")) {
                            String direction = ((Element) repeat_list.item(0)).getAttribute("direction");
                            if (direction.equals("forward")) {
                                ((Element) barline).setAttribute("location", "left");
                            } else if (direction.equals("backward")) {
                                ((Element) barline).setAttribute("location", "right");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[87]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * Walks every octave-shift element measure by measure and reads its attribute map without
     * modifying the document.
     */
    private void octave_shift_check(Document doc) {
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList octave_shifts = ((Element) measures.item(jj)).getElementsByTagName("octave-shift");
                    for (int i = 0; i < octave_shifts.getLength(); i++) {
                        Element el = (Element) octave_shifts.item(i);
                        NamedNodeMap attributes = el.getAttributes();
                        for (int j = 0; j < attributes.getLength(); j++) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[88]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * note要素内の<forward>をnoteの位置へ移し、type以外の子要素を<forward>へ移してnoteを削除する。
     *
     */
    private void forward(Document doc) {
        // Turns each note that wraps a forward element into that forward. The forward is moved in
        // front of the note, the note's other children except type are moved into it, and the note
        // is removed.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            //part
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                //measure
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList forwards = ((Element) measures.item(jj)).getElementsByTagName("forward");
                    //note
                    for (int i = 0; i < forwards.getLength(); i++) {
                        // The forward's parent is taken as the note, and the note's parent as the
                        // measure the forward is reinserted into.
                        Node note = forwards.item(i).getParentNode();
                        Node measure = note.getParentNode();
                        // Moving the forward keeps it inside the measure, so it stays in the live
                        // forwards list.
                        measure.insertBefore(forwards.item(i), note);
                        NodeList note_children = note.getChildNodes();
                        // Example: a note holding forward, duration 2, voice 1 and type quarter
                        // becomes a forward holding duration 2 and voice 1, after any children the
                        // forward already had. Text nodes are moved too; type is dropped.
                        while (note_children.getLength() > 0) {
                            //type,なら捨てる。
                            if (note_children.item(0).getNodeName().equals("type")) {
                                note.removeChild(note_children.item(0));
                                continue;
                            }
                            forwards.item(i).appendChild(note_children.item(0));
                        }
                        // By now the note has no children left.
                        measure.removeChild(note);
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[89]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * オクターブシフト終了の<direction>を、前の小節の同じ譜表の音符の後へ移す。
     *
     */
    private void moveOctaveShift(Document doc) {
        // Moves an octave-shift stop direction that has no note sibling before it in its measure.
        // It goes to just after the last note of the same staff in the previous measure.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            //part
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                //measure
                for (int i = 0; i < measures.getLength(); i++) {
                    i_measure = ((Element) measures.item(i)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(i)).getAttribute("number");
                    }
                    NodeList octave_shifts = ((Element) measures.item(i)).getElementsByTagName("octave-shift");
                    int num_octave_shifts = octave_shifts.getLength();
                    // Buffered because a stop's direction may be removed from this measure, which
                    // would shrink the live list during the loop.
                    Node[] octave_buff = new Node[num_octave_shifts];
                    for (int j = 0; j < num_octave_shifts; j++) {
                        octave_buff[j] = octave_shifts.item(j);
                    }
                    for (int j = 0; j < num_octave_shifts; j++) {
                        Node octave = octave_buff[j];
                        String type = ((Element) octave).getAttribute("type");
                        if (type.equals("stop")) {
                            // The direction is the grandparent of the octave-shift, through
                            // direction-type.
                            Node direction = octave.getParentNode().getParentNode();
                            // Defaults to staff 1 when the direction names none.
                            String direction_staff_no = "1";
                            NodeList directionChild = direction.getChildNodes();
                            for (int jj = 0; jj < directionChild.getLength(); jj++) {
                                if (directionChild.item(jj).getNodeName() == "staff") {
                                    direction_staff_no = directionChild.item(jj).getFirstChild().getNodeValue();
                                }
                            }
                            // Walks back over the direction's siblings. Reaching a note first
                            // means the stop already follows music in this measure, so it stays;
                            // other elements are passed over.
                            Node prevNote = direction;
                            lab1:
                            for (;;) {
                                boolean check_flag = false;
                                prevNote = prevNote.getPreviousSibling();
                                if (prevNote == null) {
                                    // In the first measure there is no earlier measure, so the
                                    // stop stays where it is.
                                    if (i == 0) {
                                        break;
                                    }
                                    // Searches the previous measure's notes from the last one
                                    // backward. Only notes with a direct staff child can match,
                                    // since the comparison runs only inside the staff branch.
                                    NodeList prevMeasureNotes = ((Element) measures.item(i - 1)).getElementsByTagName("note");
                                    for (int jj = prevMeasureNotes.getLength() - 1; jj >= 0; jj--) {
                                        NodeList noteChild = prevMeasureNotes.item(jj).getChildNodes();
                                        for (int jjj = 0; jjj < noteChild.getLength(); jjj++) {
                                            String staff_no = "1";
                                            if (noteChild.item(jjj).getNodeName().equals("staff")) {
                                                staff_no = (noteChild.item(jjj).getFirstChild()).getNodeValue();
                                                if (staff_no.equals(direction_staff_no)) {
                                                    // A deep clone goes in right after the matched note,
                                                    // or is appended when that note is the last child,
                                                    // and the original direction is removed from this
                                                    // measure. The previous measure was already
                                                    // processed, so the moved stop is not visited again.
                                                    Node new_direction = direction.cloneNode(true);
                                                    Node nextNote = prevMeasureNotes.item(jj).getNextSibling();
                                                    if (nextNote == null) {
                                                        prevMeasureNotes.item(jj).getParentNode().appendChild(new_direction);
                                                    } else {
                                                        prevMeasureNotes.item(jj).getParentNode().insertBefore(new_direction, nextNote);
                                                    }
                                                    direction.getParentNode().removeChild(direction);
                                                    check_flag = true;
                                                }
                                            }
                                        }
                                        if (check_flag) {
                                            break;
                                        }
                                    }
                                    if (check_flag) {
                                        break;
                                    }
                                } else if (prevNote.getNodeName().equals("note")) {
                                    break;
                                }
                                if (check_flag) {
                                    break lab1;
                                }
                            }
                        }
                    }
                }
            }
        } //エラー処理
        catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[90]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * オクターブシフト終了にオフセットを付ける。
     *
     */
    private void addOffsetOctaveShift(Document doc) {
        // For each octave-shift stop, finds the nearest earlier note sibling of its direction. It
        // inserts an offset of minus half that note's duration right after the direction-type.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList octave_shifts = ((Element) measures.item(jj)).getElementsByTagName("octave-shift");
                    for (int i = 0; i < octave_shifts.getLength(); i++) {
                        String type = ((Element) octave_shifts.item(i)).getAttribute("type");
                        if (type.equals("stop")) {
                            Node direction_type = octave_shifts.item(i).getParentNode();
                            Node direction = direction_type.getParentNode();
                            Node prevNote = direction;
                            int octave_shift_offset = 0;
                            for (;;) {
                                prevNote = prevNote.getPreviousSibling();
                                if (prevNote == null) {
                                    break;
                                } else if (!prevNote.getNodeName().equals("note")) {
                                    continue;
                                } else {
                                    NodeList durations = ((Element) prevNote).getElementsByTagName("duration");
                                    // A nearest note without a duration, such as a grace note
                                    // whose duration gracePostProc removed, leaves the offset at
                                    // 0.
                                    if (durations.getLength() == 0) {
                                        break;
                                    }
                                    // The duration text is read from its first child node.
                                    String durationValue = (durations.item(0)).getFirstChild().getNodeValue();
                                    // Integer division truncates: duration 4 gives -2, duration 3
                                    // gives -1, and duration 1 gives 0, which adds no offset.
                                    octave_shift_offset = Integer.parseInt(durationValue) / 2 * -1;
                                }
                                break;
                            }
                            // Only a negative value is written, so no earlier note, a note without
                            // duration or a zero result adds nothing.
                            if (octave_shift_offset < 0) {
                                Node offset = doc.createElement("offset");
                                Text offsetValue = doc.createTextNode(String.valueOf(octave_shift_offset));
                                // Placed directly after the direction-type, or appended when the
                                // direction-type is the direction's last child, because
                                // insertBefore with a null reference appends.
                                direction.insertBefore(offset, direction_type.getNextSibling());
                                offset.appendChild(offsetValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[91]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * Pedal stopにオフセット
     *
     */
    private void addOffsetPedalStop(Document doc) {
        // Uses the same search as addOffsetOctaveShift but for pedal stops, and the offset is
        // minus the whole duration of the nearest earlier note sibling: duration 4 gives -4.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList pedals = ((Element) measures.item(jj)).getElementsByTagName("pedal");
                    for (int i = 0; i < pedals.getLength(); i++) {
                        String type = ((Element) pedals.item(i)).getAttribute("type");
                        if (type.equals("stop")) {
                            Node direction_type = pedals.item(i).getParentNode();
                            Node direction = direction_type.getParentNode();
                            Node prevNote = direction;
                            int pedal_offset = 0;
                            // Text, directions and other non-note siblings are passed over; the
                            // first note found decides the result.
                            for (;;) {
                                prevNote = prevNote.getPreviousSibling();
                                if (prevNote == null) {
                                    break;
                                } else if (!prevNote.getNodeName().equals("note")) {
                                    continue;
                                } else {
                                    NodeList durations = ((Element) prevNote).getElementsByTagName("duration");
                                    if (durations.getLength() == 0) {
                                        break;
                                    }
                                    String durationValue = (durations.item(0)).getFirstChild().getNodeValue();
                                    pedal_offset = Integer.parseInt(durationValue) * -1;
                                }
                                break;
                            }
                            // No earlier note, a note without a duration, or a duration of 0
                            // leaves pedal_offset at 0, and no offset is added.
                            if (pedal_offset < 0) {
                                Node offset = doc.createElement("offset");
                                Text offsetValue = doc.createTextNode(String.valueOf(pedal_offset));
                                direction.insertBefore(offset, direction_type.getNextSibling());
                                offset.appendChild(offsetValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[92]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * ジャンプマークの位置指定。
     *
     */
    private void addPlacementJumpmark(Document doc) {
        // Word texts that mark a jump. They are matched exactly and case-sensitively, so "D.C. al
        // Fine" does not qualify.
        String[] jumpmarks = {"D.C.", "D.S.", "Fine"};
        int num_jumpmarks = jumpmarks.length;
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList directions = ((Element) measures.item(jj)).getElementsByTagName("direction");
                    for (int i = 0; i < directions.getLength(); i++) {
                        Node direction = directions.item(i);
                        NodeList words = ((Element) direction).getElementsByTagName("words");
                        for (int j = 0; j < words.getLength(); j++) {
                            Node word = words.item(j);
                            // Only the value of the first child node of each words element is
                            // compared.
                            String word_w = word.getFirstChild().getNodeValue();
                            for (int k = 0; k < num_jumpmarks; k++) {
                                // One matching words element is enough to set placement below on
                                // the whole direction, replacing any placement it had.
                                if (word_w.equals(jumpmarks[k])) {
                                    ((Element) direction).setAttribute("placement", "below");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[93]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * 調号キャンセルのある<key>に値0の<fifths>を補う。
     *
     */
    private void addKeyCancel(Document doc) {
        // Gives every key that contains a cancel element but no fifths element a fifths of 0,
        // appended as the key's last child.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList keys = ((Element) measures.item(jj)).getElementsByTagName("key");
                    for (int i = 0; i < keys.getLength(); i++) {
                        NodeList cancels = ((Element) keys.item(i)).getElementsByTagName("cancel");
                        if (cancels.getLength() > 0) {
                            NodeList fifths = ((Element) keys.item(i)).getElementsByTagName("fifths");
                            // Keys that already have a fifths element at any depth are left
                            // unchanged.
                            if (fifths.getLength() == 0) {
                                Node fifth = doc.createElement("fifths");
                                keys.item(i).appendChild(fifth);
                                Text fifthValue = doc.createTextNode("0");
                                fifth.appendChild(fifthValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[94]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * <harmony>要素を直前の(note) or (chord)要素の前へ移し、子要素を整える。
     *
     */
    private void reconstHarmony(Document doc) {
        // For each harmony, moves it in front of the nearest earlier sibling named note or chord.
        // It then appends an empty kind if none exists, and moves its first offset and first staff
        // descendants to its end, in that order.
        i_part = "";
        i_measure = "";
        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");
                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }
                    NodeList harmonies = ((Element) measures.item(jj)).getElementsByTagName("harmony");
                    for (int i = 0; i < harmonies.getLength(); i++) {
                        Node harmony = harmonies.item(i);
                        // The walk starts at the harmony itself, whose name fails the test, so the
                        // first step goes to its previous sibling. With no earlier note or chord,
                        // the harmony stays where it is and is not changed.
                        Node pre_note = harmony;
                        while (pre_note != null) {
                            if (!pre_note.getNodeName().equals("note") && !pre_note.getNodeName().equals("chord")) {
                                pre_note = pre_note.getPreviousSibling();
                                continue;
                            }
                            // Example: note N followed by harmony H becomes H then N.
                            pre_note.getParentNode().insertBefore(harmony, pre_note);
                            NodeList kinds = ((Element) harmony).getElementsByTagName("kind");
                            if (kinds.getLength() == 0) {
                                Node kind = doc.createElement("kind");
                                harmony.appendChild(kind);
                            }
                            NodeList offsets = ((Element) harmony).getElementsByTagName("offset");
                            if (offsets.getLength() > 0) {
                                // appendChild moves the existing offset rather than copying it.
                                // With staff moved after it, the harmony ends with offset then
                                // staff when both exist.
                                harmony.appendChild(offsets.item(0));
                            }
                            NodeList staff = ((Element) harmony).getElementsByTagName("staff");
                            if (staff.getLength() > 0) {
                                harmony.appendChild(staff.item(0));
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            //エラー処理
            ppw.println("W000001 第" + i_part + "パート" + i_measure
                    + "小節で予期せぬエラーが発生しました[95]");
            SystemCode.ExecCode = 1;
        }
    }
}
