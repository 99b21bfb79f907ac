/*
 * Rewrites a parsed score DOM in place so that later conversion stages find the layout they
 * expect. convert runs a fixed chain of passes, some in this class and some in
 * SIDM_CalcDefaultYOfFingering, GalreRix_g, Slur and Trill, each reshaping elements such as lyric,
 * clef, barline, tie, harmony, chord, octave-shift and attribute-all. Most passes here walk part,
 * then measure, then hand, melody, chord and note elements, and read private underscore attributes
 * already on them, such as _staff, _voice, _d-start and _type-s. They share the writer ppw and the
 * fields i_part and i_measure, which a pass updates as it moves so that its catch can print a
 * W-coded warning naming the failing place and set SystemCode.ExecCode to 1. A failing pass stops
 * at its first exception and keeps the edits it already made, and convert goes on with the next
 * pass unless the exception came from one of the other classes.
 */
package galrerix;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One instance keeps the writer and the current location in fields that every pass overwrites, so
 * an instance serves one conversion at a time.
 */
public class PreProcess {

    /**
     * Set by convert, or by SIDM_CalcDefaultYOfFingering before it calls chord. Every pass and helper
     * prints through it, so they must not run before it is assigned.
     */
    PrintWriter ppw = null;

    /**
     * Id attribute of the part being walked, kept only so a catch block can name it in its
     * warning; most passes clear it before walking.
     */
    private String i_part;
    /**
     * Measure label for warnings, read from the measure's number0 attribute or from number when
     * number0 gives nothing; moveClef clears it and never sets it, and octave_shift and glissando
     * neither clear nor set it, so their warnings carry whatever the previous pass left.
     */
    private String i_measure;

    // ----------------------------------------------------------
    // ライブラリメイン
    // ----------------------------------------------------------
    void convert(Document doc, PrintWriter pw) {

        ppw = pw;

        // Cleared so that an exception raised before any pass records a location prints an empty
        // part and measure rather than values from an earlier run of this instance.
        i_part = "";
        i_measure = "";


        // Every pass written in this class catches its own exceptions and returns, so this handler
        // only receives what escapes from the SIDM_CalcDefaultYOfFingering, GalreRix_g, Slur or
        // Trill calls; when that happens every later pass in the chain is skipped.
        try {
            // Empty lyric elements are dropped first, so no later pass meets a lyric without
            // content.
            delLyric(doc);

            moveClef(doc);

            // crescendo/diminuendo の終点が無い場合の処理
            complementStop(doc);

            // 運指のdefault-yに関する処理
            SIDM_CalcDefaultYOfFingering cdf = new SIDM_CalcDefaultYOfFingering(doc, ppw);
            // The cdf object built from doc is kept until uncoupleAllChords after Trill, so both
            // calls work on the same instance and the passes between them run on the document as
            // calcDefaultYOfFingering left it.
            cdf.calcDefaultYOfFingering();

            barline(doc);

            // staves runs before attribute_all, so a staves element it places inside an
            // attribute-all is among the children that attribute_all later copies into each part's
            // attributes.
            staves(doc);

            dynamics(doc);

            octave_shift(doc);

            // Must precede makeTieStop: chord_tie, called from here, adds tie elements to chord
            // notes, and makeTieStop then gives each of those ties its tie-stop.
            replaceElementInChord(doc);   // 和音で同じ要素があっても1個にまとめる

            makeTieStop(doc);

            // harmony/stem-harmony に関する処理
            harmony_group(doc);

            GalreRix_g galrerix1 = new GalreRix_g();
            galrerix1.convert(doc, ppw);

            // ----------------------------------------------------------
            // スラー・タイの処理
            // ----------------------------------------------------------
            Slur slurproc = new Slur();
            slurproc.convert(doc, ppw);

            // ----------------------------------------------------------
            // トリル
            // ----------------------------------------------------------
            Trill trillproc = new Trill();
            trillproc.convert(doc, ppw);

            cdf.uncoupleAllChords();

            // ----------------------------------------------------------
            // attribute-all の展開処理
            // ----------------------------------------------------------
            attribute_all(doc);

            attribute_all_add_divisions(doc);

            glissando(doc);

            rest(doc);

            repeatMeasure(doc);

            accidental_5th(doc);

        } catch (Exception e) {
            // The part and measure printed are whatever the last pass left in i_part and
            // i_measure, not necessarily where the exception arose.
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[1-1]");
            SystemCode.ExecCode=1;
        }

    }


    // -----------------------------------------------------------------------
    //  delLyric()-歌詞の文字列が無い場合の<lyric>要素の削除
    // -----------------------------------------------------------------------
    void delLyric(Document doc) {

        try {

            i_part = "";
            i_measure = "";


            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------
                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    // 歌詞要素検索
                    NodeList lyrics = ((Element) measures.item(jj)).getElementsByTagName("lyric");
                    // The list returned by getElementsByTagName is live, so removing a lyric
                    // shifts every later one down an index; the j-- after a removal makes the loop
                    // look at the same index again. Example: with an empty lyric at index 0 and a
                    // filled one at index 1, the empty one is removed, j goes to -1 and then back
                    // to 0, which now holds the filled lyric.
                    for (int j = (0); j < lyrics.getLength(); j++) {

                        Node lyric = lyrics.item(j);
                        // A lyric counts as empty only when it has no child node at all; a lyric
                        // holding only whitespace text or a comment is kept.
                        if (!lyric.hasChildNodes()) {
                            lyric.getParentNode().removeChild(lyric);
                            j--;
                        }

                    }
                }
            }

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[1-2]");
            SystemCode.ExecCode=1;
        }
    }


    // ----------------------------------------------------------
    // harmony処理
    // ----------------------------------------------------------
    void harmony_group(Document doc) {

        // The loop below only uses index 0, so stem-harmony children are never moved out and are
        // deleted together with their harmony-group.
        final String[] harmony_group_child = {"harmony", "stem-harmony"};

        i_part = "";
        i_measure = "";

        try {

            // Moves every harmony out of its harmony-group into the first melody of the same hand,
            // in front of the note or chord it falls on, gives it an offset child with the
            // distance from that note, and then deletes the group. The end-of-measure state below
            // is declared inside the part loop, so it never carries from one part into the next.
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {

                i_part = ((Element) parts.item(iii)).getAttribute("id");

                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");

                // Holds the previous measure's harmonies whose _d-end equals that measure's _dur,
                // the ones still sounding at its end; the _tmp twins collect the current measure's
                // candidates and are copied over at the start of each measure. At most 10 can be
                // recorded per measure; an 11th would overflow the array and end the pass through
                // the catch.
                Node[] last_harmony = new Node[10];
                Node[] last_harmony_tmp = new Node[10];
                int last_harmony_cnt = 0;
                int last_harmony_cnt_tmp = 0;
                int last_dur = 0;

                for (int jj = (0); jj < measures.getLength(); jj++) {

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }

                    // Every measure must carry an integer _dur attribute; a missing or non-numeric
                    // one throws here and stops the pass for all remaining parts.
                    String s_dur = ((Element) measures.item(jj)).getAttribute("_dur");
                    int dur = Integer.parseInt(s_dur);

                    // Hands over the previous measure's end-of-measure harmonies before this
                    // measure starts collecting its own; for the first measure of a part both
                    // counts are 0 and nothing is copied.
                    for (int i = 0; i < last_harmony_cnt_tmp; i++) {
                        last_harmony[i] = last_harmony_tmp[i];
                    }
                    last_harmony_cnt = last_harmony_cnt_tmp;
                    last_harmony_cnt_tmp = 0;

                    // harmony-group探索
                    NodeList harmony_groups = ((Element) measures.item(jj)).getElementsByTagName("harmony-group");
                    int num_harmony_group = harmony_groups.getLength();
                    if (num_harmony_group > 0) {
                        // Copied into an array first because each group is removed from its hand
                        // at the end of its iteration, which would shift the live NodeList under
                        // the index.
                        Node[] harmony_group_tmp = new Node[num_harmony_group];
                        for (int i = 0; i < num_harmony_group; i++) {
                            harmony_group_tmp[i] = harmony_groups.item(i);
                        }


                        for (int i = 0; i < num_harmony_group; i++) {

                            Node harmony_group = harmony_group_tmp[i];

                            // harmonyの位置を取得するためにhandを取得
                            Node hand = harmony_group.getParentNode();

                            // melodyを取得
                            NodeList melodies = ((Element) hand).getElementsByTagName("melody");
                            // 複数ある場合の処理が不明なので、melodyがある場合のみ処理を行う
                            if (melodies.getLength() == 0) {
                                // continue also skips the removeChild at the end, so a
                                // harmony-group in a hand without a melody, or whose melody has no
                                // notes, stays in the document untouched.
                                continue;
                            }
                            // Only the first melody under the hand is used, and the note list
                            // below also includes notes nested inside its chord elements.
                            Node melody = melodies.item(0);

                            // note要素探索
                            NodeList notes = ((Element) melody).getElementsByTagName("note");
                            int num_notes = notes.getLength();
                            if (num_notes == 0) {
                                continue;
                            }


                            for (int ii = 0; ii < 1; ii++) { // 今のところ harmony のみ

                                NodeList harmonies = ((Element) harmony_group).getElementsByTagName(harmony_group_child[ii]);
                                int num_harmony = harmonies.getLength();

                                if (num_harmony == 0) {
                                    continue;
                                }


                                // harmony要素配列作成
                                Node[] harmony_tmp = new Node[num_harmony];

                                // Copied into an array because each harmony is moved into the
                                // melody below, which removes it from the live list of the group.
                                for (int j = 0; j < num_harmony; j++) {
                                    harmony_tmp[j] = harmonies.item(j);
                                }


                                // A harmony at offset 0 of the measure that repeats the chord
                                // still sounding at the end of the previous measure is treated as
                                // a continuation and not placed. Example: the previous measure
                                // ends with C major whose _d-end equals its _dur, and this group
                                // holds C major at 0 and F at 960; i_start becomes 1, C stays in
                                // the group and vanishes with it, and only F is placed. The check
                                // needs a second harmony in the group, a measure other than the
                                // part's first, and a recorded harmony, and it uses the one
                                // recorded last.
                                int d_start = Integer.parseInt(((Element) harmony_tmp[0]).getAttribute("_d-start"));
                                int i_start = 0;
                                if (d_start == 0) {
                                    if (num_harmony > 1 && jj != 0 && last_harmony_cnt > 0) {
                                        if (check_harmony(harmony_tmp[0], last_harmony[last_harmony_cnt - 1])) {
                                            // 前の小節の最後と同じコードで始まる場合は先頭のharmonyを使用しない
                                            i_start = 1;
                                        }
                                    }
                                }

                                for (int j = i_start; j < num_harmony; j++) {
                                    // restかどうか確認
                                    NodeList rests = ((Element) harmony_tmp[j]).getElementsByTagName("rest");
                                    // A harmony containing a rest stays inside the group, so it is
                                    // deleted when the group is removed.
                                    if (rests.getLength() > 0) {
                                        // restの場合は対象外とする
                                        continue;
                                    }


                                    // 時間開始位置を取得
                                    int h_d_start = Integer.parseInt(((Element) harmony_tmp[j]).getAttribute("_d-start"));

                                    int note_no = 0;
                                    int offset_value = 0;
                                    int n_d_start = 0;
                                    Node harmony_note = null;

                                    // note要素から_d-startを確認
                                    for (int k = 0; k < num_notes; k++) {

                                        // Notes inside a chord are timed by the chord's _d-start
                                        // and the chord element becomes the anchor, so the harmony
                                        // is later inserted before the whole chord, not inside it.
                                        if (!notes.item(k).getParentNode().getNodeName().equals("chord")) {
                                            //<chord>を省いたnote要素を扱う
                                            n_d_start = Integer.parseInt(((Element) notes.item(k)).getAttribute("_d-start"));
                                            // The loop keeps overwriting harmony_note, so the
                                            // anchor ends up as the last note or chord, in
                                            // document order, that starts at or before the
                                            // harmony. Example: notes at 0, 480 and 960 with a
                                            // harmony at 720 give the note at 480. If no note
                                            // starts that early, harmony_note stays null, the next
                                            // getAttribute throws, and the catch ends the pass for
                                            // every remaining part.
                                            if (n_d_start <= h_d_start) {
                                                harmony_note = notes.item(k);
                                            }
                                        } else {
                                            //<chord>要素がある場合
                                            n_d_start = Integer.parseInt((((Element) notes.item(k).getParentNode()).getAttribute("_d-start")));
                                            if (n_d_start <= h_d_start) {
                                                harmony_note = notes.item(k).getParentNode();
                                            }
                                        }

                                    }

                                    // offsetの値の設定
                                    n_d_start = Integer.parseInt(((Element) harmony_note).getAttribute("_d-start"));
                                    // The offset is how far the harmony starts after its anchor,
                                    // in _d-start units: anchor 480 and harmony 720 give 240, and
                                    // it stays 0 when both start together.
                                    if (n_d_start != h_d_start) {
                                        offset_value = h_d_start - n_d_start;
                                    }

                                    // offset生成
                                    // XMLにおける要素の順番がoffsetの前にあって然るべきものはkindのみなので、kindが無ければ作っておく

                                    Element offset = doc.createElement("offset");
                                    Text offset_s = doc.createTextNode((String.valueOf(offset_value)));

                                    // Moving the harmony in front of its anchor takes it out of
                                    // the group and places it in the melody's sequence at the
                                    // anchor's position.
                                    harmony_note.getParentNode().insertBefore(harmony_tmp[j], harmony_note);

                                    harmony_tmp[j].appendChild(offset);
                                    offset.appendChild(offset_s);

                                    // A missing kind is added as an empty element after offset;
                                    // the offsets and staffs are then re-appended so the harmony
                                    // ends with kind, offset, staff in that order.
                                    NodeList kinds = ((Element) harmony_tmp[j]).getElementsByTagName("kind");
                                    if (kinds.getLength() == 0) {
                                        Node kind = doc.createElement("kind");
                                        harmony_tmp[j].appendChild(kind);
                                    }


                                    // <offset> <staff> を後ろに移動し、要素の順番を調整する
                                    NodeList offsets = ((Element) harmony_tmp[j]).getElementsByTagName("offset");
                                    // appendChild on a node already inside the harmony moves it to
                                    // the end, so these loops change the order of children but not
                                    // their number.
                                    if (offsets.getLength() > 0) {
                                        for (int k = 0; k < offsets.getLength(); k++) {
                                            harmony_tmp[j].appendChild(offsets.item(k));
                                        }
                                    }
                                    NodeList staffs = ((Element) harmony_tmp[j]).getElementsByTagName("staff");
                                    if (staffs.getLength() > 0) {
                                        for (int k = 0; k < staffs.getLength(); k++) {
                                            harmony_tmp[j].appendChild(staffs.item(k));
                                        }
                                    }

                                }

                                // 小節末まで続くharmonyを次の小節との比較用に保存する
                                if (harmony_group_child[ii] == "harmony") {

                                    // The group's last harmony is recorded when its _d-end reaches
                                    // the measure's _dur, whether it was placed, skipped or a
                                    // rest, so the next measure can tell whether it opens with the
                                    // same chord.
                                    int d_end = Integer.parseInt(((Element) harmony_tmp[num_harmony - 1]).getAttribute("_d-end"));
                                    if (d_end == dur) {
                                        last_harmony_tmp[last_harmony_cnt_tmp] = harmony_tmp[num_harmony - 1];
                                        last_harmony_cnt_tmp++;
                                    }
                                }

                            }

                            // Removing the group deletes whatever was not moved out: a skipped
                            // continuation, rests, and all stem-harmony children.
                            hand.removeChild(harmony_group_tmp[i]);


                        }
                    } // if(harmony-group)


                } // <measure> loop
            } // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[2]");
            SystemCode.ExecCode=1;
        }
    }

    /**
     * Decides whether two harmony elements spell the same chord. For each tag in check_tag the
     * text of the first matching descendant must be equal in both, or the tag must be absent from
     * both; then the text attribute of kind must match the same way. Example: root-step C and kind
     * major in both, with no bass-step in either, gives true, while a bass-step in only one gives
     * false. A matching element with no child node, such as an empty kind, makes getFirstChild
     * return null, and the resulting exception makes the method return false.
     */
    boolean check_harmony(Node harmony0, Node harmony1) {
        try {

            String[] check_tag = {
                    "root-step", "root-alter",
                    "kind",
                    "degree-value", "degree-alter", "degree-type",
                    "bass-step", "bass-alter",
            };
            String[] check_text = {
                    "kind",
            };

            // check is never set back to true, so one mismatch decides the result while the
            // remaining tags are still read.
            boolean check = true;

            for (int i = 0; i < check_tag.length; i++) {
                NodeList list0 = ((Element) harmony0).getElementsByTagName(check_tag[i]);
                NodeList list1 = ((Element) harmony1).getElementsByTagName(check_tag[i]);
                if (list0.getLength() > 0 && list1.getLength() > 0) {
                    // Only the first child node is read, so text split across several nodes or
                    // preceded by a comment is compared by its first piece alone.
                    String value0 = list0.item(0).getFirstChild().getNodeValue();
                    String value1 = list1.item(0).getFirstChild().getNodeValue();
                    if (!value0.equals(value1)) {
                        check = false;
                    }
                } else {
                    if (list0.getLength() == 0 && list1.getLength() > 0) {
                        check = false;
                    } else {
                        if (list0.getLength() > 0 && list1.getLength() == 0) {
                            check = false;
                        }
                    }
                }
            }

            for (int i = 0; i < check_text.length; i++) {
                NodeList list0 = ((Element) harmony0).getElementsByTagName(check_text[i]);
                NodeList list1 = ((Element) harmony1).getElementsByTagName(check_text[i]);
                if (list0.getLength() > 0 && list1.getLength() > 0) {
                    String value0 = ((Element) list0.item(0)).getAttribute("text");
                    String value1 = ((Element) list1.item(0)).getAttribute("text");
                    if (!value0.equals(value1)) {
                        check = false;
                    }
                } else {
                    if (list0.getLength() == 0 && list1.getLength() > 0) {
                        check = false;
                    } else {
                        if (list0.getLength() > 0 && list1.getLength() == 0) {
                            check = false;
                        }
                    }
                }
            }

            return check;

        } catch (Exception e) {
            System.out.println("check_harmony error");
            return false;
        }


    }


    /**
     * Rewrites accidental values in every measure: a value ending in "5th" is deleted, and
     * sharp14, sharp34, flat14 and flat34 are renamed to the MusicXML quarter-tone accidental
     * names.
     */
    void accidental_5th(Document doc) {

        i_part = "";
        i_measure = "";

        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------
                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }

                    NodeList accidental_list = ((Element) measures.item(jj)).getElementsByTagName("accidental");

                    for (int i = 0; i < accidental_list.getLength(); i++) {

                        // getTextContent joins all descendant text, so whitespace around a value
                        // keeps it from matching the equals tests, and trailing whitespace also
                        // defeats endsWith.
                        String value = accidental_list.item(i).getTextContent();

                        if (value.endsWith("5th")) {

                            // The parent is held in prefix so it can be checked once the
                            // accidental is gone; i-- compensates for the live list losing one
                            // entry.
                            Node prefix = accidental_list.item(i).getParentNode();
                            prefix.removeChild(accidental_list.item(i));
                            i--;

                            // 子ノードに#text, #commentが無い場合は<prefix>を削除する
                            NodeList children = prefix.getChildNodes();
                            // The parent is dropped when no #text or #comment child is left, even
                            // if it still holds other elements, and a whitespace text node alone
                            // is enough to keep it. Example: a parent whose only child was the
                            // removed accidental is removed as well.
                            boolean null_flag = true;
                            for (int j = 0; j < children.getLength(); j++) {
                                if (children.item(j).getNodeName().equals("#text") ||
                                        children.item(j).getNodeName().equals("#comment")) {
                                    null_flag = false;
                                    break;
                                }
                            }
                            if (null_flag == true) {
                                prefix.getParentNode().removeChild(prefix);
                            }

                        } else if (value.equals("sharp14")) {
                            accidental_list.item(i).setTextContent("quarter-sharp");
                        } else if (value.equals("sharp34")) {
                            accidental_list.item(i).setTextContent("three-quarters-sharp");
                        } else if (value.equals("flat14")) {
                            accidental_list.item(i).setTextContent("quarter-flat");
                        } else if (value.equals("flat34")) {
                            accidental_list.item(i).setTextContent("three-quarters-flat");
                        }


                    }  // accidental

                }  // <measure> loop
            }  // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[3]");
            SystemCode.ExecCode=1;
        }
    }


    // ------------------------------------------------
    // タイの終点を作成する
    // ------------------------------------------------
    void makeTieStop(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------

                i_part = ((Element) parts.item(iii)).getAttribute("id");

                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }

                    //----------------------------------------
                    // tie
                    //----------------------------------------

                    NodeList tie_list = ((Element) measures.item(jj)).getElementsByTagName("tie");
                    // For each tie, the next note of the same pitch, in the tied note's melody or
                    // in the next measure, receives a tie-stop as the first child of its suffix,
                    // and a tie with no such note is deleted. i-- is needed only on deletion: the
                    // added tie-stop elements are not named tie, so they never enter this live
                    // list.
                    for (int i = 0; i < tie_list.getLength(); i++) {

                        // <tie>の親の親が<note>
                        Node tie = tie_list.item(i);
                        // The tie is expected in a suffix directly under its note; the grandparent
                        // is taken as the note without checking its name.
                        Node note = tie.getParentNode().getParentNode();

                        Node note_next = getNextNote(note);
                        if (note_next == null) {
                            // 該当する音が無い場合は、<tie>を削除する
                            tie.getParentNode().removeChild(tie);
                            i--;
                            continue;
                        }

                        Element tie_stop = doc.createElement("tie-stop");
                        NodeList suffix_list = ((Element) note_next).getElementsByTagName("suffix");
                        Node suffix = null;
                        // A new suffix goes at the end of the note, while an existing one gets the
                        // tie-stop ahead of its current children.
                        if (suffix_list.getLength() == 0) {
                            suffix = doc.createElement("suffix");
                            note_next.appendChild(suffix);
                        } else {
                            suffix = suffix_list.item(0);
                        }

                        suffix.insertBefore(tie_stop, suffix.getFirstChild());


                    }  // <tie> loop


                }  // <measure> loop

            }  // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[4]");
            SystemCode.ExecCode=1;
        }


    }


    // ------------------------------------------------
    // タイでつながる次のnote要素を返す
    // 見つからない場合はnullを返す
    // ------------------------------------------------
    Node getNextNote(Node note) {
        try {

            // When the tied note is inside a chord, the search starts after the whole chord, so
            // the chord's other notes are never candidates.
            Node note_next = note.getParentNode();
            if (note_next.getNodeName().equals("chord")) {
                note_next = note_next.getNextSibling();
            } else {
                note_next = note.getNextSibling();
            }

            boolean find = false;
            // Whitespace, comments and elements other than note and chord are stepped over, and
            // the first note or chord met ends the walk whether or not it matches. Example: for C4
            // followed by a direction and then C#4, the direction is skipped and C#4 is returned
            // because compPitch_tie ignores alter; a D4 there gives null instead of a further
            // search.
            while (note_next != null) {

                if (note_next.getNodeName().equals("#text")
                        || note_next.getNodeName().equals("#comment")
                ) {
                    note_next = note_next.getNextSibling();

                } else if (note_next.getNodeName().equals("note")) {
                    find = true;
                    if (compPitch_tie(note, note_next) == true) {
                        ;
                    } else {
                        note_next = null;
                    }
                    break;

                } else if (note_next.getNodeName().equals("chord")) {
                    // In a chord the first note whose step and octave match is taken; if none
                    // matches, the result is null and find is set, so the next measure is not
                    // searched.
                    NodeList note_list = ((Element) note_next).getElementsByTagName("note");
                    for (int i = 0; i < note_list.getLength(); i++) {
                        if (compPitch_tie(note, note_list.item(i)) == true) {
                            find = true;
                            note_next = note_list.item(i);
                            break;
                        }
                    }
                    if (find == false) {
                        find = true;
                        note_next = null;
                    }
                    break;

                } else {
                    note_next = note_next.getNextSibling();
                }

            }

            // find is still false only when the siblings ran out without a note or chord, i.e. the
            // tied note was the last item of its melody.
            if (find == false) {
                // 次の小節で探す
                note_next = getNextNoteInNextMeasure(note);
            }

            return note_next;

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[5]");
            SystemCode.ExecCode=1;
            return null;
        }

    }

    /**
     * Looks for the tie's target in the following measure: it takes the hand there with the same
     * _staff and tries each of its melodies, returning the first match from getNextNote2_tie. With
     * no later measure the sibling walk reaches null and throws, so the catch prints [6], sets
     * ExecCode and the method returns null, which makes makeTieStop delete the tie.
     */
    Node getNextNoteInNextMeasure(Node note) {
        try {

            // An accidental on the tied note picks the comparison used in the next measure: with
            // one, alter is ignored; without one, alter must match too.
            boolean accidental = false;
            NodeList accidentals = ((Element) note).getElementsByTagName("accidental");
            if (accidentals.getLength() > 0) {
                accidental = true;
            }

            Node note_next = null;
            Node hand;
            // Climbs ancestors until an element named hand; a note with no hand ancestor reaches
            // the document, whose parent is null, and throws.
            for (hand = note.getParentNode(); !hand.getNodeName().equals("hand"); hand = hand.getParentNode()) {
            }
            String staff = ((Element) hand).getAttribute("_staff");

            Node measure;
            // The hand is expected to be a direct child of its measure; the walk starts at that
            // measure's next sibling and skips anything not named measure.
            for (measure = hand.getParentNode(), measure = measure.getNextSibling(); !measure.getNodeName().equals("measure"); measure = measure.getNextSibling()) {
            }

            NodeList hand_list = ((Element) measure).getElementsByTagName("hand");
            for (int i = 0; i < hand_list.getLength(); i++) {
                if (((Element) hand_list.item(i)).getAttribute("_staff").equals(staff)) {
                    hand = hand_list.item(i);
                    break;
                }
            }

            NodeList melody_list = ((Element) hand).getElementsByTagName("melody");
            for (int i = 0; i < melody_list.getLength(); i++) {

                // Each melody is searched from its first child, so only the first note or chord of
                // that melody can match.
                note_next = getNextNote2_tie(note, melody_list.item(i).getFirstChild(), accidental);
                if (note_next != null) {
                    break;
                }

            }

            return note_next;

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[6]");
            SystemCode.ExecCode=1;
            return null;
        }
    }


    /**
     * Looks at the first note or chord at or after target and returns the note there with the same
     * step, alter and octave by compPitch, or null; unlike getNextNote it never moves on to
     * another measure.
     */
    Node getNextNote2(Node note, Node target) {
        try {

            Node note_next = target;
            while (note_next != null) {

                if (note_next.getNodeName().equals("#text")
                        || note_next.getNodeName().equals("#comment")
                ) {
                    note_next = note_next.getNextSibling();

                } else if (note_next.getNodeName().equals("note")) {
                    // The first note met decides: a different pitch gives null rather than a
                    // search further along.
                    if (compPitch(note, note_next) == true) {
                        ;
                    } else {
                        note_next = null;
                    }
                    break;

                } else if (note_next.getNodeName().equals("chord")) {
                    NodeList note_list = ((Element) note_next).getElementsByTagName("note");
                    boolean find = false;
                    for (int i = 0; i < note_list.getLength(); i++) {
                        if (compPitch(note, note_list.item(i)) == true) {
                            note_next = note_list.item(i);
                            find = true;
                            break;
                        }
                    }
                    if (find == false) {
                        note_next = null;
                    }

                    break;

                } else {
                    note_next = note_next.getNextSibling();
                }

            }

            return note_next;

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[7]");
            SystemCode.ExecCode=1;
            return null;
        }
    }


    /**
     * Same walk as getNextNote2, but the accidental flag switches the test: false uses compPitch,
     * which also compares alter, and true uses compPitch_tie, which ignores it. Example: a tied
     * C#4 carrying an accidental matches a C4 opening the next measure, while without the
     * accidental the note there would need alter 1 as well.
     */
    Node getNextNote2_tie(Node note, Node target, boolean accidental) {
        try {

            Node note_next = target;
            while (note_next != null) {

                if (note_next.getNodeName().equals("#text")
                        || note_next.getNodeName().equals("#comment")
                ) {
                    note_next = note_next.getNextSibling();

                } else if (note_next.getNodeName().equals("note")) {
                    if (accidental == false) {
                        if (compPitch(note, note_next) == true) {
                            ;
                        } else {
                            note_next = null;
                        }
                    } else {
                        if (compPitch_tie(note, note_next) == true) {
                            ;
                        } else {
                            note_next = null;
                        }
                    }
                    break;

                } else if (note_next.getNodeName().equals("chord")) {
                    NodeList note_list = ((Element) note_next).getElementsByTagName("note");
                    boolean find = false;
                    for (int i = 0; i < note_list.getLength(); i++) {
                        if (accidental == false) {
                            if (compPitch(note, note_list.item(i)) == true) {
                                note_next = note_list.item(i);
                                find = true;
                                break;
                            }
                        } else {
                            if (compPitch_tie(note, note_list.item(i)) == true) {
                                note_next = note_list.item(i);
                                find = true;
                                break;
                            }
                        }
                    }
                    if (find == false) {
                        note_next = null;
                    }

                    break;

                } else {
                    note_next = note_next.getNextSibling();
                }

            }

            return note_next;

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[7]");
            SystemCode.ExecCode=1;
            return null;
        }
    }


    /**
     * Compares step, alter and octave read from the first pitch descendant of each note. A missing
     * step reads as '0' and a missing alter or octave as 0, so a note without alter equals one
     * whose alter is 0. When the first note has no pitch, both must have exactly one unpitched
     * descendant. Example: C4 against C#4 differs in alter, 0 against 1, and gives false.
     */
    boolean compPitch(Node note1, Node note2) {

        try {

            NodeList nodes = ((Element) note1).getElementsByTagName("pitch");
            if (nodes.getLength() != 0) {
                char step1 = getCValueOfChild(nodes.item(0), "step");
                int alter1 = getValueOfChild(nodes.item(0), "alter");
                int octave1 = getValueOfChild(nodes.item(0), "octave");

                nodes = ((Element) note2).getElementsByTagName("pitch");
                // A pitched first note never matches an unpitched second one.
                if (nodes.getLength() == 0) {
                    return false;
                }
                char step2 = getCValueOfChild(nodes.item(0), "step");
                int alter2 = getValueOfChild(nodes.item(0), "alter");
                int octave2 = getValueOfChild(nodes.item(0), "octave");

                if (step1 == step2 && alter1 == alter2 && octave1 == octave2) {
                    return true;
                } else {
                    return false;
                }
            } else {
                NodeList un1 = ((Element) note1).getElementsByTagName("unpitched");
                NodeList un2 = ((Element) note2).getElementsByTagName("unpitched");
                if (un1.getLength() == 1 && un2.getLength() == 1) {
                    return true;
                } else {
                    return false;
                }
            }


        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[8]");
            SystemCode.ExecCode=1;
            // An exception counts as a match, so after printing [8] a note whose pitch could not
            // be read may still be taken as the tie target.
            return true;
        }
    }

    // タイ用の比較(alterは比較しない)
    boolean compPitch_tie(Node note1, Node note2) {

        try {

            // Same test as compPitch except that step and octave alone decide, so C4 and C#4
            // match; the alter values are still read, so a non-integer alter still prints warning
            // [9].
            NodeList nodes = ((Element) note1).getElementsByTagName("pitch");
            if (nodes.getLength() != 0) {
                char step1 = getCValueOfChild(nodes.item(0), "step");
                getValueOfChild(nodes.item(0), "alter");
                int octave1 = getValueOfChild(nodes.item(0), "octave");

                nodes = ((Element) note2).getElementsByTagName("pitch");
                if (nodes.getLength() == 0) {
                    return false;
                }
                char step2 = getCValueOfChild(nodes.item(0), "step");
                getValueOfChild(nodes.item(0), "alter");
                int octave2 = getValueOfChild(nodes.item(0), "octave");

                if (step1 == step2 && octave1 == octave2) {
                    return true;
                } else {
                    return false;
                }
            } else {
                NodeList un1 = ((Element) note1).getElementsByTagName("unpitched");
                NodeList un2 = ((Element) note2).getElementsByTagName("unpitched");
                if (un1.getLength() == 1 && un2.getLength() == 1) {
                    return true;
                } else {
                    return false;
                }
            }


        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[8]");
            SystemCode.ExecCode=1;
            return true;
        }
    }


    /**
     * Returns the integer text of the first descendant named node_name, or 0 when there is none.
     * Text that Integer.parseInt rejects, such as a decimal alter, lands in the catch, which
     * prints [9] and also returns 0, so callers cannot tell a missing value from an unreadable
     * one.
     */
    int getValueOfChild(Node node, String node_name) {

        try {

            int value = 0;
            NodeList nodes = ((Element) node).getElementsByTagName(node_name);
            if (nodes.getLength() > 0) {
                String s_value = nodes.item(0).getTextContent();
                if (s_value != null) {
                    value = Integer.parseInt(s_value);
                }
            }

            return value;

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[9]");
            SystemCode.ExecCode=1;
            return 0;
        }
    }

    /**
     * Returns the first character of the text of the first descendant named node_name, or '0' when
     * no such element exists; an element without text makes charAt throw, which the catch turns
     * into warning [10] and '0'.
     */
    char getCValueOfChild(Node node, String node_name) {

        try {

            char value = '0';
            NodeList nodes = ((Element) node).getElementsByTagName(node_name);
            if (nodes.getLength() > 0) {
                String s_value = nodes.item(0).getTextContent();
                if (s_value != null) {
                    value = s_value.charAt(0);
                }
            }

            return value;

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[10]");
            SystemCode.ExecCode=1;
            return '0';
        }
    }


    // 繰り返し小節始終点検出処理
    // ※あらかじめ<repeat-measure>が要素があるものとして処理
    void repeatMeasure(Document doc) {

        i_part = "";
        i_measure = "";
        int r_start = 0;
        int r_end = 0;

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------
                i_part = ((Element) parts.item(iii)).getAttribute("id");

                // Each repeat-measure marks measures to be repeated: the measure after it gets a
                // measure-repeat of type start, and the measure after the repeated run gets one of
                // type stop. The inserted attributes elements do not change this live list, so its
                // indexes stay valid while i is advanced past repeat-measures already covered.
                NodeList repeat_measure_list = ((Element) parts.item(iii)).getElementsByTagName("repeat-measure");
                for (int i = 0; i < repeat_measure_list.getLength(); i++) {

                    Node repeat_measure = repeat_measure_list.item(i);
                    // _r-start and _r-end must be integer attributes; negative values count back
                    // from the number of the following measure.
                    r_start = Integer.parseInt(((Element) repeat_measure).getAttribute("_r-start"));
                    r_end = Integer.parseInt(((Element) repeat_measure).getAttribute("_r-end"));

                    // <repeat-measure>後の<measure>を探す
                    Node measure;
                    for (measure = repeat_measure.getNextSibling(); !measure.getNodeName().equals("measure"); measure = measure.getNextSibling()) {
                    }

                    // <measure>の小節番号を取得
                    int measure_n = Integer.parseInt(((Element) measure).getAttribute("number"));

                    // Example: _r-start -2, _r-end -1 and a following measure numbered 10 give 8
                    // and 9; positive values are used as they are.
                    if (r_start < 0) {
                        r_start += measure_n;
                    }
                    if (r_end < 0) {
                        r_end += measure_n;
                    }

                    // Inclusive count: 8 to 9 gives 2. It becomes the text of measure-repeat, and
                    // slashes is written only when the count exceeds 1.
                    int n_repeat = r_end - r_start + 1;

                    Element measure_repeat = doc.createElement("measure-repeat");
                    if (n_repeat > 1) {
                        measure_repeat.setAttribute("slashes", Integer.toString(n_repeat));
                    }
                    measure_repeat.setAttribute("type", "start");
                    measure_repeat.setTextContent(Integer.toString(n_repeat));

                    Element measure_style = doc.createElement("measure-style");
                    Element attributes = doc.createElement("attributes");
                    measure_style.appendChild(measure_repeat);
                    attributes.appendChild(measure_style);
                    measure.insertBefore(attributes, measure.getFirstChild());


                    // 繰り返し後の先頭の<measure> or <repeat-measure>を探す
                    // <repeat-measure>が続く場合は、その分を読み飛ばす
                    Node measure_next = measure;
                    // Counts later repeat-measure elements that continue this repeat; they are
                    // consumed here and skipped in the outer loop by adding n_skip to i.
                    int n_skip = 0;
                    // Each round moves n_repeat steps, one per measure or repeat-measure sibling.
                    // Landing on a measure places the stop there; landing on a repeat-measure
                    // means the repeat goes on, so the walk moves to the next measure and runs
                    // another round. Example with n_repeat 1 and siblings m10, RM, m11, m12: one
                    // step from m10 reaches RM, the walk moves to m11 with n_skip 1, one step more
                    // reaches m12, which gets the stop, and i then skips RM.
                    while (true) {
                        // <measure>をNで決まった数だけ進める
                        for (int j = 0; j < n_repeat; j++) {
                            // Running out of siblings before a measure or repeat-measure is found
                            // throws, and the catch prints W000004 with the range and stops the
                            // pass for later parts.
                            for (measure_next = measure_next.getNextSibling(); (!measure_next.getNodeName().equals("measure")
                                    && !measure_next.getNodeName().equals("repeat-measure")
                            ); measure_next = measure_next.getNextSibling()) {
                            }
                        }
                        // <measure>にぶつかったらおわり
                        if (measure_next.getNodeName().equals("measure")) {
                            measure_repeat = doc.createElement("measure-repeat");
                            measure_repeat.setAttribute("type", "stop");

                            measure_style = doc.createElement("measure-style");
                            attributes = doc.createElement("attributes");
                            measure_style.appendChild(measure_repeat);
                            attributes.appendChild(measure_style);
                            measure_next.insertBefore(attributes, measure_next.getFirstChild());

                            i += n_skip;
                            break;
                        } else {
                            // measure_next=<repeat-measure>の続き

                            // <measure>まで進める
                            for (; !measure_next.getNodeName().equals("measure"); measure_next = measure_next.getNextSibling()) {
                            }
                            n_skip++;
                        }

                    }

                }   // <repeat-measure> group loop

            }   // <part> loop


        } catch (Exception e) {
            ppw.println("W000004 第" + i_part + "パート" + r_start + "小節から" + r_end + "小節の繰り返し処理で予期せぬエラーが発生しました");
            SystemCode.ExecCode=1;
        }
    }

    // --------------------------------------------------------
    // melodyより前にあるclefをmelodyの先頭に移す
    // --------------------------------------------------------
    void moveClef(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------

                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------


                    NodeList hand_list = ((Element) measures.item(jj)).getElementsByTagName("hand");

                    for (int i = 0; i < hand_list.getLength(); i++) {

                        // Only the hand's children up to its first melody are scanned, and only
                        // the first clef among them is moved; a hand with no melody child runs
                        // past its last child and throws, ending the pass through the catch.
                        Node tmp = hand_list.item(i).getFirstChild();
                        Node clef = null;
                        while (!tmp.getNodeName().equals("melody")) {
                            if (tmp.getNodeName().equals("clef")) {
                                clef = tmp;
                                break;
                            }
                            tmp = tmp.getNextSibling();
                        }

                        if (clef != null) {
                            Node melody;
                            for (melody = clef; !melody.getNodeName().equals("melody"); melody = melody.getNextSibling()) {
                            }

                            // The clef becomes the first child of the melody, ahead of anything
                            // already there.
                            melody.insertBefore(clef, melody.getFirstChild());
                        }

                    }

                }   // <measure> loop

            }   // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[11]");
            SystemCode.ExecCode=1;
        }

    }


    // --------------------------------------------------------
    // 和音の中のone-off要素を1個にする
    // --------------------------------------------------------
    void replaceElementInChord(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------

                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    // 和音要素探索
                    NodeList chord_list = ((Element) measures.item(jj)).getElementsByTagName("chord");
                    // The count is taken once; chord_tie and replaceSlurInChord add ties, suffixes
                    // and moved slurs but never a chord, so the live list keeps its length, and
                    // for each chord the tie step runs before the slur step.
                    int n_chord_list = chord_list.getLength();
                    for (int i = 0; i < n_chord_list; i++) {

                        Node chord = chord_list.item(i);
                        NodeList note_list = ((Element) chord).getElementsByTagName("note");
                        Node first_note = note_list.item(0);
                        Node last_note = note_list.item(note_list.getLength() - 1);

                        // chord tie処理
                        chord_tie(chord, doc);

                        // slur処理
                        replaceSlurInChord(chord, doc);

                    }


                }   // <measure> loop

            }   // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[12]");
            SystemCode.ExecCode=1;
        }

    }


    // --------------------------------------------------------
    // 和音の中のone-off要素を1個にする (処理部分を関数化)
    // --------------------------------------------------------
    void replaceAux(String name, Node chord, Node target) {
        // Moves the first descendant of chord named name to the end of target's children; nothing
        // happens when chord has none.
        try {
            NodeList node_list = ((Element) chord).getElementsByTagName(name);
            if (node_list.getLength() > 0) {
                target.appendChild(node_list.item(0));
            }
        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[13]");
            SystemCode.ExecCode=1;
        }
    }

    // --------------------------------------------------------
    // barline
    // --------------------------------------------------------
    void barline(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            // The first part-list is used; without one item(0) is null, and the cast and lookup
            // throw into the catch.
            NodeList part_list_list = doc.getElementsByTagName("part-list");
            NodeList score_part_list = ((Element) part_list_list.item(0)).getElementsByTagName("score-part");
            // The j-th num under the part-list is paired with the j-th score-part, so each
            // score-part is expected to hold exactly one num, in the same order.
            NodeList num_list = ((Element) part_list_list.item(0)).getElementsByTagName("num");

            NodeList part_list = doc.getElementsByTagName("part");
            for (int i = 0; i < part_list.getLength(); i++) {

                Node part = part_list.item(i);
                String id = ((Element) part).getAttribute("id");
                i_part = id;
                // When no score-part has this part's id, n_staves stays 0, which is not 1, so
                // barlineAux still runs; with 0 no hand counts as the last staff, and every
                // barline or jumpmark after a melody in that part is deleted.
                int n_staves = 0;

                for (int j = 0; j < score_part_list.getLength(); j++) {
                    if (((Element) score_part_list.item(j)).getAttribute("id").equals(id)) {
                        n_staves = Integer.parseInt(num_list.item(j).getTextContent());
                        break;
                    }
                }

                // staves が1でない場合は各<hand>で重複する<barline>, <jumpmark>を削除する
                if (n_staves != 1) {

                    // Barlines and jumpmarks get the same treatment in two separate walks.
                    barlineAux(part, n_staves, "barline");
                    barlineAux(part, n_staves, "jumpmark");

                }

            }


        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パートで予期せぬエラーが発生しました[14]");
            SystemCode.ExecCode=1;
        }

    }

    /**
     * Keeps one copy of each barline or jumpmark across a multi-staff part: one after its hand's
     * melody survives only in the hand whose _staff equals n_staves, and one before the melody
     * survives only in staff 1. Example with two staves: a repeat-start before the melody in both
     * hands stays in hand 1, and a final barline after the melody stays in hand 2.
     */
    void barlineAux(Node part, int n_staves, String name) {

        i_measure = "";

        try {

            NodeList measures = ((Element) part).getElementsByTagName("measure");
            for (int jj = (0); jj < measures.getLength(); jj++) {
                //----------------------------------------
                // <measure>
                //----------------------------------------

                i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                if (i_measure == "") {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number");
                }


                NodeList hand_list = ((Element) measures.item(jj)).getElementsByTagName("hand");
                for (int j = 0; j < hand_list.getLength(); j++) {

                    Node hand = hand_list.item(j);

                    NodeList target_list = ((Element) hand).getElementsByTagName(name);
                    if (target_list.getLength() == 0) {
                        continue;
                    }

                    // Every hand holding the element must have an integer _staff, or the pass ends
                    // here through the catch.
                    int hand_n = Integer.parseInt(((Element) hand).getAttribute("_staff"));

                    for (int k = 0; k < target_list.getLength(); k++) {
                        Node target = target_list.item(k);

                        // <barline>が<melody>より後ろか確認
                        Node tmp = target.getNextSibling();
                        // Searches forward among the element's following siblings for a melody;
                        // finding none means the element lies after the melody.
                        while (tmp != null && !tmp.getNodeName().equals("melody")) {
                            tmp = tmp.getNextSibling();
                        }

                        if (tmp == null) {
                            // <barline>が<melody>より後

                            // 最後の<hand>以外は削除する
                            if (hand_n != n_staves) {
                                target.getParentNode().removeChild(target);
                                // k-- keeps the index on the same slot of the live list after a
                                // removal.
                                k--;
                            }

                        } else {
                            // <barline>が<melody>より前

                            if (hand_n != 1) {
                                target.getParentNode().removeChild(target);
                                k--;
                            }
                        }

                    }


                }

            }   // <measure> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[15]");
            SystemCode.ExecCode=1;
        }

    }


    // --------------------------------------------------------
    // chord tie
    // --------------------------------------------------------
    void chord_tie(Node chord, Document doc) {

        try {

            // Runs only when the chord holds exactly one tie whose _type-s is chord; chords with
            // no tie or with several are left alone.
            NodeList tie_list = ((Element) chord).getElementsByTagName("tie");
            // tie type が chord の場合だけ処理
            if (tie_list.getLength() == 1) {
                // The marker attribute is removed so the tie is not taken for a chord tie again.
                if (((Element) tie_list.item(0)).getAttribute("_type-s").equals("chord")) {
                    ((Element) tie_list.item(0)).removeAttribute("_type-s");

                    NodeList note_list = ((Element) chord).getElementsByTagName("note");

                    // Every note except the last gets a new empty tie at the end of its suffix,
                    // created when missing, and the original tie stays where it is. Example: in a
                    // three-note chord the first two notes get new ties, and makeTieStop later
                    // pairs each of them with a tie-stop.
                    for (int j = 0; j < note_list.getLength() - 1; j++) {
                        Node note = note_list.item(j);
                        Element tie = doc.createElement("tie");
                        Node suffix = null;
                        NodeList suffix_list = ((Element) note).getElementsByTagName("suffix");

                        if (suffix_list.getLength() == 0) {
                            suffix = doc.createElement("suffix");
                            note.appendChild(suffix);
                        } else {
                            suffix = suffix_list.item(0);
                        }

                        suffix.appendChild(tie);
                    }
                }
            }

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[16]");
            SystemCode.ExecCode=1;
        }

    }

    // -----------------------------------------------------------------------
    // 和音内のスラーに関する処理(最後のnoteの<slur>を最初のnoteに移す)
    // -----------------------------------------------------------------------
    private void replaceSlurInChord(Node chord, Document doc) {

        // Moves the first slur of the chord's last note to the end of the first note's suffix,
        // creating that suffix when needed, unless the slur has a non-empty _type-r. In a one-note
        // chord first and last are the same note, so the slur just moves to the end of its own
        // suffix.
        try {

            NodeList note_list = ((Element) chord).getElementsByTagName("note");

            // 最後のnoteの<slur>を処理対象とする
            Node last_note = note_list.item(note_list.getLength() - 1);
            // A chord without notes makes item(-1) return null, and this lookup then throws into
            // the catch.
            NodeList slur_list = ((Element) last_note).getElementsByTagName("slur");

            if (slur_list.getLength() > 0) {
                Node slur = slur_list.item(0);
                String type_r = ((Element) slur).getAttribute("_type-r");

                if (type_r.equals("")) {
                    // _type-r が無い場合は、最初のnoteへ移動する

                    Node first_note = note_list.item(0);
                    NodeList suffix_list = ((Element) first_note).getElementsByTagName("suffix");
                    if (suffix_list.getLength() > 0) {
                        suffix_list.item(0).appendChild(slur);
                    } else {
                        Node suffix = doc.createElement("suffix");
                        first_note.appendChild(suffix);
                        suffix.appendChild(slur);
                    }

                }

            }

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[17]");
            SystemCode.ExecCode=1;
        }

    }


    // crescendo/diminuendo の終点が無い場合の処理
    void complementStop(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList part_list = doc.getElementsByTagName("part");
            // score-part is searched in the whole document, and for a matching id the first num
            // descendant sets the number of hands; when several score-parts share the id, the last
            // one wins.
            NodeList score_part_list = doc.getElementsByTagName("score-part");

            for (int i = 0; i < part_list.getLength(); i++) {

                Node part = part_list.item(i);
                String id = ((Element) part).getAttribute("id");

                i_part = id;
                int hand_num = 0;

                for (int j = 0; j < score_part_list.getLength(); j++) {
                    if (((Element) score_part_list.item(j)).getAttribute("id").equals(id)) {
                        NodeList nums = ((Element) score_part_list.item(j)).getElementsByTagName("num");
                        if (nums.getLength() > 0) {
                            hand_num = Integer.parseInt(nums.item(0).getTextContent());
                        }
                    }
                }

                // <num>が無い場合は処理しない
                if (hand_num <= 0) {
                    continue;
                }

                // One list per staff, indexed by _staff minus 1, gathering in document order the
                // note-level items of every measure of the part; a hand whose _staff is 0,
                // negative or above the num value throws and ends the pass.
                ArrayList[] note_in_hand = new ArrayList[hand_num];
                for (int j = 0; j < hand_num; j++) {
                    note_in_hand[j] = new ArrayList();
                }

                NodeList measures = ((Element) part).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }

                    NodeList hands = ((Element) measures.item(jj)).getElementsByTagName("hand");
                    for (int j = 0; j < hands.getLength(); j++) {
                        int staff = Integer.parseInt(((Element) hands.item(j)).getAttribute("_staff"));

                        NodeList melodies = ((Element) hands.item(j)).getElementsByTagName("melody");
                        for (int k = 0; k < melodies.getLength(); k++) {

                            // <melody>の子要素から<note>, <chord>, <tremolo-group>の先頭要素を集める
                            NodeList children = melodies.item(k).getChildNodes();
                            // Only direct children of a melody count: a note, a whole chord, or
                            // for a tremolo-group its first child that is not whitespace or a
                            // comment. A tremolo-group without such a child makes tmp null and
                            // throws.
                            for (int l = 0; l < children.getLength(); l++) {

                                if (children.item(l).getNodeName().equals("note")) {
                                    note_in_hand[staff - 1].add(children.item(l));
                                } else if (children.item(l).getNodeName().equals("chord")) {
                                    note_in_hand[staff - 1].add(children.item(l));
                                } else if (children.item(l).getNodeName().equals("tremolo-group")) {
                                    Node tmp;
                                    for (tmp = children.item(l).getFirstChild(); (tmp.getNodeName().equals("#text") ||
                                            tmp.getNodeName().equals("#comment")); tmp = tmp.getNextSibling()) {
                                    }
                                    note_in_hand[staff - 1].add(tmp);
                                }

                            }

                        }  // <melody> loop
                    }  // <hand> loop
                }  // <measure> loop

                // 各<hand>ごとにcrescendo, diminuendoを調べて、stopの無いものにstopを追加する
                for (int j = 0; j < hand_num; j++) {
                    // An item holding a crescendo is passed with crescendo-stop, and one holding a
                    // diminuendo but no crescendo with diminuendo-stop, so an item with both is
                    // handled as a crescendo only.
                    int size = note_in_hand[j].size();

                    for (int k = 0; k < size; k++) {
                        Node note = (Node) note_in_hand[j].get(k);

                        // getElementsByTagName looks at all descendants, so a wedge on any note
                        // inside a chord counts for the chord item.
                        NodeList crescends = ((Element) note).getElementsByTagName("crescendo");
                        if (crescends.getLength() > 0) {
                            complementStopAux(note_in_hand[j], k, "crescendo-stop", doc);
                        } else {
                            NodeList diminuendos = ((Element) note).getElementsByTagName("diminuendo");
                            if (diminuendos.getLength() > 0) {
                                complementStopAux(note_in_hand[j], k, "diminuendo-stop", doc);
                            }
                        }

                    }

                }


            }  // <part> loop


        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[18]");
            SystemCode.ExecCode=1;
        }

    }


    /**
     * Searches forward from the wedge's own item in one staff's list for where the wedge ends and
     * adds the missing stop there. The scan stops at the first item that already has the stop,
     * adding nothing; at a later item with dynamics; or at an item without dynamics carrying the
     * opposite wedge, and in those two cases the stop goes on the item just before. With no end
     * found, the stop goes on the staff's last item. Example: n0 with a crescendo, n1, then n2
     * with dynamics gives a crescendo-stop on n1.
     */
    void complementStopAux(ArrayList note_array, int index_s, String type, Document doc) {
        try {

            String alt_wedge = "crescendo";
            if (type.equals("crescendo-stop")) {
                alt_wedge = "diminuendo";
            }

            boolean find = false;
            for (int i = index_s; i < note_array.size(); i++) {

                Node note = (Node) note_array.get(i);

                NodeList stops = ((Element) note).getElementsByTagName(type);
                // Checked before dynamics, so an item holding both a stop and dynamics counts as
                // an existing stop; this includes the starting item itself.
                if (stops.getLength() > 0) {
                    // stop があった場合
                    find = true;
                    break;
                }

                NodeList dynamics = ((Element) note).getElementsByTagName("dynamics");
                if (dynamics.getLength() > 0) {

                    // Dynamics on the wedge's own item are ignored, since that item is where the
                    // wedge begins.
                    if (i != index_s) {
                        // 後続のdynamicsがあった場合は終了とみなす
                        Node note_prev = (Node) note_array.get(i - 1);
                        appendStop(note_prev, type, doc);
                        find = true;
                        break;
                    }

                } else {
                    NodeList alt_wedges = ((Element) note).getElementsByTagName(alt_wedge);
                    if (alt_wedges.getLength() > 0) {
                        Node note_prev = (Node) note_array.get(i - 1);
                        appendStop(note_prev, type, doc);
                        find = true;
                        break;
                    }
                }

            }

            if (find == false) {
                Node note = (Node) note_array.get(note_array.size() - 1);
                appendStop(note, type, doc);
            }

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[19]");
            SystemCode.ExecCode=1;
        }

    }

    /**
     * Appends an empty element named type at the end of the note's first suffix, creating a suffix
     * at the end of the note when none exists; for a chord or tremolo-group the last note inside
     * it receives the element.
     */
    void appendStop(Node note, String type, Document doc) {
        try {
            Element new_tag = doc.createElement(type);
            if (note.getNodeName().equals("chord")) {
                NodeList notes = ((Element) note).getElementsByTagName("note");
                note = notes.item(notes.getLength() - 1);

            } else if (note.getNodeName().equals("tremolo-group")) {
                NodeList notes = ((Element) note).getElementsByTagName("note");
                note = notes.item(notes.getLength() - 1);
            }
            NodeList suffixs = ((Element) note).getElementsByTagName("suffix");
            Node suffix = null;
            if (suffixs.getLength() == 0) {
                suffix = doc.createElement("suffix");
                note.appendChild(suffix);
            } else {
                suffix = suffixs.item(0);
            }
            suffix.appendChild(new_tag);

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[20]");
            SystemCode.ExecCode=1;
        }

    }


    // --------------------------------------------------------
    // 5th対応 restの名前を変えてしまう
    // --------------------------------------------------------
    private void rest(Document doc) {

        i_part = "";
        i_measure = "";

        try {
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------

                i_part = ((Element) parts.item(iii)).getAttribute("id");

                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    NodeList rests = ((Element) measures.item(jj)).getElementsByTagName("rest");

                    for (int i = 0; i < rests.getLength(); i++) {

                        // Each rest whose _type-s is 5th is replaced by an empty rest-5th at the
                        // same position, without its attributes or children; i-- keeps the index
                        // on the slot the removed rest left in the live list.
                        if (((Element) rests.item(i)).getAttribute("_type-s").equals("5th")) {
                            Element rest_5th = doc.createElement("rest-5th");
                            rests.item(i).getParentNode().insertBefore(rest_5th, rests.item(i));
                            rests.item(i).getParentNode().removeChild(rests.item(i));
                            i--;
                        }

                    }

                }  // <measure> loop

            }  // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[21]");
            SystemCode.ExecCode=1;
        }

    }


    // ----------------------------------------------------------
    // word-full, crescendo に staff 属性を設定する
    // ----------------------------------------------------------
    private void direction(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------

                i_part = ((Element) parts.item(iii)).getAttribute("id");

                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    // Gives every word-full and crescendo under a hand a staff attribute copied
                    // from the hand's _staff, overwriting any earlier value.
                    NodeList hand_list = ((Element) measures.item(jj)).getElementsByTagName("hand");
                    for (int i = 0; i < hand_list.getLength(); i++) {

                        String staff = ((Element) hand_list.item(i)).getAttribute("_staff");


                        NodeList word_full_list = ((Element) hand_list.item(i)).getElementsByTagName("word-full");
                        for (int j = 0; j < word_full_list.getLength(); j++) {
                            ((Element) word_full_list.item(j)).setAttribute("staff", staff);
                        }

                        NodeList crescendo_list = ((Element) hand_list.item(i)).getElementsByTagName("crescendo");
                        for (int j = 0; j < crescendo_list.getLength(); j++) {
                            ((Element) crescendo_list.item(j)).setAttribute("staff", staff);
                        }

                    }

                }  // <measure> loop

            }  // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[22]");
            SystemCode.ExecCode=1;
        }

    }


    // --------------------------------------------------------
    // attribute-all要素を適切な<attributes>に上げる
    // --------------------------------------------------------
    private void attribute_all(Document doc) {

        // Only i_measure is tracked here, so the warning names the measure alone.
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            // Only attribute-all elements of the first part are sources, but their content is
            // copied into every part; a document without parts makes item(0) null and throws.
            NodeList attribute_alls = ((Element) parts.item(0)).getElementsByTagName("attribute-all");
            // Snapshot because each attribute-all is removed after use, which would shrink the
            // live list.
            Node[] attribute_all = new Node[attribute_alls.getLength()];

            int num_attribute_all = attribute_alls.getLength();
            for (int i = 0; i < num_attribute_all; i++) {
                attribute_all[i] = attribute_alls.item(i);
            }

            for (int i = 0; i < num_attribute_all; i++) {

                // The parent measure's number must parse as an integer; that number, not the
                // measure's position, selects the target measures.
                int all_measure_number = Integer.parseInt(((Element) attribute_all[i].getParentNode()).getAttribute("number"));

                i_measure = ((Element) attribute_all[i].getParentNode()).getAttribute("number0");
                if (i_measure == "") {
                    i_measure = ((Element) attribute_all[i].getParentNode()).getAttribute("number");
                }


                for (int p = 0; p < parts.getLength(); p++) {

                    NodeList measures = ((Element) parts.item(p)).getElementsByTagName("measure");
                    for (int m = 0; m < measures.getLength(); m++) {

                        // Measures are expected in ascending number order, since the scan stops at
                        // the first larger number; every measure with an equal number receives its
                        // own copy.
                        int measure_number = Integer.parseInt(((Element) measures.item(m)).getAttribute("number"));
                        if (measure_number > all_measure_number) {
                            break;
                        } else if (measure_number == all_measure_number) {

                            // <attributes>要素を先頭に作成
                            Node attribute = doc.createElement("attributes");
                            measures.item(m).insertBefore(attribute, measures.item(m).getFirstChild());

                            // <attribute-all>要素内の子要素コピー
                            NodeList attribute_all_children = attribute_all[i].getChildNodes();

                            // Only element children are copied, each deep-cloned with its
                            // descendants, so every part gets independent copies. Example: an
                            // attribute-all holding key, time and staves gives each part's measure
                            // with that number an attributes element holding clones of those
                            // three.
                            for (int j = 0; j < attribute_all_children.getLength(); j++) {
                                if (
                                        attribute_all_children.item(j).getNodeName() != "#text" &&
                                                attribute_all_children.item(j).getNodeName() != "#comment") {
                                    Node attribute_child = doc.createElement(attribute_all_children.item(j).getNodeName());

                                    // 子孫ごとコピーする
                                    attribute_child = attribute_all_children.item(j).cloneNode(true);

                                    attribute.appendChild(attribute_child);

                                }

                            }

                        }

                    }

                }

                // The source is removed only after all parts were filled, so the first part's own
                // measure also gets its clones.
                attribute_all[i].getParentNode().removeChild(attribute_all[i]);

            }

        } catch (Exception e) {
            ppw.println("W000003 第" + i_measure + "小節 attributes/attribute-allで予期せぬエラーが発生しました");
            SystemCode.ExecCode=1;
        }

    }


    /**
     * Appends to every attribute-all in the document a divisions element whose text is the parent
     * measure's _divisions attribute.
     */
    private void attribute_all_add_divisions_old(Document doc) {

        NodeList attribute_all_list = doc.getElementsByTagName("attribute-all");
        for (int i = 0; i < attribute_all_list.getLength(); i++) {
            Node measure = attribute_all_list.item(i).getParentNode();
            String divisions_value = ((Element) measure).getAttribute("_divisions");
            Node divisions = doc.createElement("divisions");
            divisions.setTextContent(divisions_value);
            attribute_all_list.item(i).appendChild(divisions);
        }

    }

    /**
     * Works on the first part's attribute-all elements: each gets a divisions element holding its
     * measure's _divisions, and the first one is then cloned to the start of the first measure of
     * every other part. Any rehearsal, word-full and metronome elements are first split off from
     * it into a separate attribute-all, so those clones do not carry them.
     */
    private void attribute_all_add_divisions(Document doc) {

        i_measure = "";

        try {

            NodeList part_list = doc.getElementsByTagName("part");

            // This list is live over the first part, so the attribute-all inserted below shifts
            // indexes in it.
            NodeList attribute_all_list = ((Element) part_list.item(0)).getElementsByTagName("attribute-all");
            for (int j = 0; j < attribute_all_list.getLength(); j++) {
                Node measure = attribute_all_list.item(j).getParentNode();
                String divisions_value = ((Element) measure).getAttribute("_divisions");
                Node divisions = doc.createElement("divisions");
                divisions.setTextContent(divisions_value);
                attribute_all_list.item(j).appendChild(divisions);
            }

            if (attribute_all_list.getLength() > 0) {
                Node measure = attribute_all_list.item(0).getParentNode();

                i_measure = ((Element) measure).getAttribute("number0");
                if (i_measure == "") {
                    i_measure = ((Element) measure).getAttribute("number");
                }

                Node attribute_all = null;

                NodeList rehearsal_list = ((Element) attribute_all_list.item(0)).getElementsByTagName("rehearsal");
                if (rehearsal_list.getLength() > 0) {

                    attribute_all = doc.createElement("attribute-all");
                    // Each appendChild moves the first rehearsal out of the source, shrinking the
                    // live list until the loop ends; the new attribute-all is not yet in the
                    // document at this point.
                    while (rehearsal_list.getLength() > 0) {
                        attribute_all.appendChild(rehearsal_list.item(0));
                    }
                }

                NodeList word_full_list = ((Element) attribute_all_list.item(0)).getElementsByTagName("word-full");
                if (word_full_list.getLength() > 0) {

                    if (attribute_all == null) {
                        attribute_all = doc.createElement("attribute-all");
                    }

                    while (word_full_list.getLength() > 0) {
                        attribute_all.appendChild(word_full_list.item(0));
                    }
                }

                NodeList metronome_list = ((Element) attribute_all_list.item(0)).getElementsByTagName("metronome");
                if (metronome_list.getLength() > 0) {

                    if (attribute_all == null) {
                        attribute_all = doc.createElement("attribute-all");
                    }

                    while (metronome_list.getLength() > 0) {
                        attribute_all.appendChild(metronome_list.item(0));
                    }
                }

                int ref_n = 0;
                if (attribute_all != null) {
                    // Inserted just before the source, the new element becomes item 0 of the live
                    // list and the source item 1, which is why ref_n points at the source.
                    measure.insertBefore(attribute_all, attribute_all_list.item(0));
                    ref_n = 1;
                }

                for (int i = 1; i < part_list.getLength(); i++) {

                    // Clones the source, which already holds its divisions and no longer holds
                    // rehearsal, word-full or metronome.
                    attribute_all = attribute_all_list.item(ref_n).cloneNode(true);
                    // The target is the first child of the part named measure; a part with no
                    // measure child runs out of siblings and throws.
                    for (measure = part_list.item(i).getFirstChild();
                         !(measure.getNodeName().equals("measure"));
                         measure = measure.getNextSibling()) {
                    }
                    measure.insertBefore(attribute_all, measure.getFirstChild());

                    // Each part gets the _divisions of its own first measure, so parts with
                    // different divisions keep their own value.
                    String divisions_value = ((Element) measure).getAttribute("_divisions");
                    NodeList divisions_list = ((Element) attribute_all).getElementsByTagName("divisions");
                    if (divisions_list.getLength() > 0) {
                        divisions_list.item(0).setTextContent(divisions_value);
                    }

                }

            }


        } catch (Exception e) {
            ppw.println("W000003 第" + i_measure + "小節 attributes/attribute-allで予期せぬエラーが発生しました");
            SystemCode.ExecCode=1;
        }

    }


    // --------------------------------------------------------
    // <chord>を展開し、2つめ以降の<note>の先頭に<chord>を入れる
    // --------------------------------------------------------
    void chord(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------


                i_part = ((Element) parts.item(iii)).getAttribute("id");

                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------


                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    // 2つめ以降の<note>の先頭に目印の<chord-x>を入れ、<note>を<chord>の前にコピーする
                    NodeList chords = ((Element) measures.item(jj)).getElementsByTagName("chord");
                    // Flattens each chord into plain sibling notes in MusicXML style: notes after
                    // the first get a marker, every note is deep-cloned in front of the chord, and
                    // the chord is removed. Example: a chord of C, E and G becomes note C, then
                    // note E and note G, each starting with an empty chord element.
                    int n_chords = chords.getLength();
                    for (int i = 0; i < n_chords; i++) {

                        NodeList notes = ((Element) chords.item(i)).getElementsByTagName("note");
                        int n_notes = notes.getLength();

                        // The marker is added to the originals before cloning, so the clones carry
                        // it; it is named chord-x because an element named chord inserted now
                        // would join the live chord list and be deleted by the removal loop.
                        for (int j = 1; j < n_notes; j++) {
                            Node new_tag = doc.createElement("chord-x");
                            Node first_child = notes.item(j).getFirstChild();

                            notes.item(j).insertBefore(new_tag, first_child);
                        }

                        // Clones go in front of the chord one by one in their original order, so
                        // the notes keep their sequence.
                        for (int j = 0; j < n_notes; j++) {
                            chords.item(i).getParentNode().insertBefore(notes.item(j).cloneNode(true), chords.item(i));
                        }

                    }

                    // 元の<chord>要素を削除
                    while (chords.getLength() > 0) {
                        // Removing item 0 repeatedly empties the live list, and the original notes
                        // go with their chord.
                        chords.item(0).getParentNode().removeChild(chords.item(0));
                    }
                    // <chord-x>を空の<chord>に置き換える
                    chords = doc.getElementsByTagName("chord-x");
                    // This list spans the whole document, not only the current measure; an empty
                    // chord goes in front of each marker.
                    for (int i = 0; i < chords.getLength(); i++) {
                        Node new_tag = doc.createElement("chord");
                        chords.item(i).getParentNode().insertBefore(new_tag, chords.item(i));
                    }
                    // Each marker is removed after its empty chord was placed, leaving chord as
                    // the first child of the note.
                    while (chords.getLength() > 0) {
                        chords.item(0).getParentNode().removeChild(chords.item(0));
                    }

                }   // <measure> loop

            }   // <part> loop


        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[23]");
            SystemCode.ExecCode=1;
        }

    }   // void chord(doc)


    // --------------------------------------------------------
    // stem-harmony要素の子要素(stem)をstem-hとする
    // --------------------------------------------------------
    private void stem_harmony(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------


                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    // <stem-harmony>要素探索
                    NodeList stem_harmonies = ((Element) measures.item(jj)).getElementsByTagName("stem-harmony");
                    for (int i = 0; i < stem_harmonies.getLength(); i++) {

                        // The first child node is taken as the stem without a name check, so
                        // whitespace before it would make that text node the one replaced; the old
                        // node and the new stem-h are passed to functions.copyAttributes, and the
                        // stem-h then takes the old node's place without its children.
                        Node stem = stem_harmonies.item(i).getFirstChild();
                        Element stem_h = doc.createElement("stem-h");
                        functions.copyAttributes(stem, stem_h, ppw, i_part, i_measure);
                        stem_harmonies.item(i).insertBefore(stem_h, stem);
                        stem_harmonies.item(i).removeChild(stem);

                    }   // <stem-harmony> loop


                }   // <measure> loop

            }   // <part> loop


        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[24]");
            SystemCode.ExecCode=1;
        }

    }   // void stem_harmony(doc)


    // --------------------------------------------------------
    // dynammics要素に中身と一致させた<mp>などをいれる
    // --------------------------------------------------------
    private void dynamics(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------


                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");
                    if (i_measure == "") {
                        i_measure = ((Element) measures.item(jj)).getAttribute("number");
                    }


                    // dynamics要素探索
                    NodeList dynamics_s = ((Element) measures.item(jj)).getElementsByTagName("dynamics");
                    // Each dynamics element gets an empty child named by its whole text content,
                    // and the text itself stays. Example: dynamics holding mp ends up holding mp
                    // followed by an mp element. Text that is not a valid XML name makes
                    // createElement throw, ending the pass through the catch.
                    for (int i = 0; i < dynamics_s.getLength(); i++) {
                        String value = dynamics_s.item(i).getTextContent();
                        Element new_tag = doc.createElement(value);
                        dynamics_s.item(i).appendChild(new_tag);
                    }

                }   // <measure> loop

            }   // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[25]");
            SystemCode.ExecCode=1;
        }

    }   // void dynamics(doc)


    // --------------------------------------------------------
    // score-part要素下の<staves>を<attributes>に移す
    // --------------------------------------------------------
    private void staves(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            NodeList part_lists = doc.getElementsByTagName("part-list");
            // Only score-parts of the first part-list are read.
            NodeList score_parts = ((Element) part_lists.item(0)).getElementsByTagName("score-part");

            for (int i = 0; i < score_parts.getLength(); i++) {

                NodeList staves = ((Element) score_parts.item(i)).getElementsByTagName("staves");

                if (staves.getLength() > 0) {

                    // The first num under staves gives the count; without a num, item(0) is null
                    // and the pass ends in the catch.
                    NodeList nums = ((Element) staves.item(0)).getElementsByTagName("num");
                    String staves_num = nums.item(0).getTextContent();

                    // 2行以上あった場合だけ
                    if (Integer.parseInt(staves_num) > 1) {

                        String part_id = ((Element) score_parts.item(i)).getAttribute("id");

                        for (int k = 0; k < parts.getLength(); k++) {

                            Element part = (Element) parts.item(k);

                            i_part = part.getAttribute("id");

                            // Part ids are compared with the score-part's id, and the loop stops
                            // at the first match.
                            if (part.getAttribute("id").equals(part_id) == true) {
                                //----------------------------------------
                                // <part>
                                //----------------------------------------

                                NodeList melody_list = part.getElementsByTagName("melody");
                                NodeList attribute_all_list = part.getElementsByTagName("attribute-all");

                                Node attributes = null;

                                // The staves element goes into the part's first attribute-all when
                                // there is one, otherwise into the first attributes under the
                                // part's first melody, which is created as the melody's first
                                // child when missing.
                                if (attribute_all_list.getLength() == 0) {

                                    // <attribute-all>がない場合、最初の<melody>内の<attributes>に入れる
                                    NodeList attributes_list = ((Element) melody_list.item(0)).getElementsByTagName("attributes");
                                    if (attributes_list.getLength() == 0) {

                                        // <attributes>がない場合、作っておく
                                        attributes = doc.createElement("attributes");
                                        melody_list.item(0).insertBefore(attributes, melody_list.item(0).getFirstChild());

                                    } else {
                                        attributes = attributes_list.item(0);
                                    }

                                } else {
                                    // <attribute-all>があるので、その中に入れる
                                    attributes = attribute_all_list.item(0);
                                }


                                // <attributes>に<staves>挿入
                                Element new_tag = doc.createElement("staves");
                                new_tag.setTextContent(staves_num);
                                attributes.appendChild(new_tag);


                                NodeList measures = part.getElementsByTagName("measure");
                                for (int iii = (0); iii < measures.getLength(); iii++) {
                                    //----------------------------------------
                                    // <measure>
                                    //----------------------------------------

                                    i_measure = ((Element) measures.item(iii)).getAttribute("number0");
                                    if (i_measure == "") {
                                        i_measure = ((Element) measures.item(iii)).getAttribute("number");
                                    }


                                    // In the matching part, every clef under a hand gets number
                                    // set to the hand's _staff, so the clefs line up with the
                                    // staves count.
                                    NodeList hands = ((Element) measures.item(iii)).getElementsByTagName("hand");
                                    for (int ii = 0; ii < hands.getLength(); ii++) {

                                        Element hand = (Element) hands.item(ii);

                                        String staff = hand.getAttribute("_staff");
                                        NodeList clefs = hand.getElementsByTagName("clef");
                                        for (int jj = 0; jj < clefs.getLength(); jj++) {
                                            ((Element) clefs.item(jj)).setAttribute("number", staff);
                                        }

                                    }
                                }

                                break;

                            }

                        }

                    }

                    // The staves element is removed from score-part whatever its count, so a value
                    // of 1 is simply dropped.
                    score_parts.item(i).removeChild(staves.item(0));

                }

            }

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[26]");
            SystemCode.ExecCode=1;
        }
    }


    // --------------------------------------------------------
    // <clef>にnumber属性を追加する。
    // --------------------------------------------------------
    private void clef(Document doc) {

        i_part = "";
        i_measure = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = (0); iii < parts.getLength(); iii++) {
                //----------------------------------------
                // <part>
                //----------------------------------------


                i_part = ((Element) parts.item(iii)).getAttribute("id");


                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = (0); jj < measures.getLength(); jj++) {
                    //----------------------------------------
                    // <measure>
                    //----------------------------------------

                    NodeList hands = ((Element) measures.item(jj)).getElementsByTagName("hand");
                    // Same clef numbering as staves applies, but here for every part regardless of
                    // its staff count.
                    for (int i = 0; i < hands.getLength(); i++) {

                        Element hand = (Element) hands.item(i);

                        String staff = hand.getAttribute("_staff");
                        NodeList clefs = hand.getElementsByTagName("clef");
                        for (int j = 0; j < clefs.getLength(); j++) {
                            ((Element) clefs.item(j)).setAttribute("number", staff);
                        }

                    }

                }   // <measure> loop

            }   // <part> loop

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[27]");
            SystemCode.ExecCode=1;
        }

    }   // void clef(doc)


    // ---------------------------------------------------------------------------
    //  octave_shift()-<octave-shift>のtype, size, staffを設定し、
    //  終了していないものには最後の小節にstopを追加する
    // ---------------------------------------------------------------------------
    private void octave_shift(Document doc) {

        i_part = "";

        try {

            // type is reused across parts; only its latest assignment matters.
            String type = null;
            NodeList parts = doc.getElementsByTagName("part");
            doc.getElementsByTagName("note");
            new octaveShiftNumber();

            for (int i = 0; i < parts.getLength(); i++) {

                i_part = ((Element) parts.item(i)).getAttribute("id");

                NodeList octave_shifts = ((Element) parts.item(i)).getElementsByTagName("octave-shift");
                if (octave_shifts.getLength() >= 1) {

                    // The flag and the fields below follow only the latest octave-shift in
                    // document order: a start clears the flag and a stop sets it, so whether the
                    // last one is a start alone decides if a stop is added.
                    boolean octave_shift_check_flag = true;
                    int number = 0;
                    Node octave_shift_note = null;
                    int octave_shift_staff = 0;

                    for (int j = 0; j < octave_shifts.getLength(); j++) {

                        Element o_shift = (Element) octave_shifts.item(j);
                        Node note = functions.getParent(o_shift, "note", ppw, i_part, i_measure);
                        int staff = functions.getStaffNum(note, ppw, i_part, i_measure);
                        functions.getVoiceNum(note, ppw, i_part, i_measure);
                        number = Integer.parseInt(o_shift.getAttribute("number"));
                        String type_s = o_shift.getAttribute("_type-s");

                        // Any _type-s other than start, including none, is handled as a stop.
                        if (type_s.equals("start")) {
                            octave_shift_check_flag = false;
                            // The octave-shift is expected one level below a note-level element;
                            // that element's parent is later taken as the melody whose _voice the
                            // added stop must match.
                            octave_shift_note = o_shift.getParentNode().getParentNode();

                            // sizeが負の場合はdown
                            int size = Integer.parseInt(o_shift.getAttribute("size"));
                            // Example: size -8 becomes type down with size 8, and size 8 becomes
                            // type up and stays 8. A start keeps its _type-s; only stops lose it.
                            if (size < 0) {
                                type = "down";
                                size = -size;
                            } else {
                                type = "up";
                            }
                            o_shift.setAttribute("type", type);
                            o_shift.setAttribute("size", Integer.toString(size));
                            // staff is written only when positive; otherwise octave_shift_staff
                            // keeps the value from an earlier start, or 0.
                            if (staff > 0) {
                                o_shift.setAttribute("staff", Integer.toString(staff));
                                octave_shift_staff = staff;
                            }
                        } else {
                            octave_shift_check_flag = true;
                            type = "stop";
                            o_shift.setAttribute("type", type);
                            o_shift.removeAttribute("_type-s");
                        }

                    }

                    // 最後のoctave-shiftが終了していない場合は、最後の小節の同じvoiceの<melody>にstopを追加する
                    if (!octave_shift_check_flag) {

                        Node octave_shift_melody = octave_shift_note.getParentNode();
                        String melody_voice = ((Element) octave_shift_melody).getAttribute("_voice");

                        Element octave_stop = doc.createElement("octave-shift");
                        Element direction = doc.createElement("direction");
                        Element direction_type = doc.createElement("direction-type");
                        Element octave_staff = doc.createElement("staff");
                        // The added stop carries the last octave-shift's number, so it closes that shift.
                        octave_stop.setAttribute("number", String.valueOf(number));
                        octave_stop.setAttribute("type", "stop");

                        // The stop goes into the part's last measure in document order, appended
                        // at the end of each melody there whose _voice matches.
                        NodeList measures = ((Element) parts.item(i)).getElementsByTagName("measure");
                        Node last_measure = measures.item(measures.getLength() - 1);
                        NodeList last_melody = ((Element) last_measure).getElementsByTagName("melody");
                        for (int k = 0; k < last_melody.getLength(); k++) {
                            String last_voice = ((Element) last_melody.item(k)).getAttribute("_voice");
                            if (last_voice.equals(melody_voice)) {
                                // Only one direction element is built, so with several matching
                                // melodies each appendChild moves it and it ends up in the last of
                                // them.
                                last_melody.item(k).appendChild(direction);
                                direction.appendChild(direction_type);
                                direction_type.appendChild(octave_stop);
                                direction.appendChild(octave_staff);
                                octave_staff.setTextContent(String.valueOf(octave_shift_staff));
                            }
                        }

                    }

                }

            }   // <part> loop

        } catch (Exception e) {
            ppw.println("W000005 第" + i_part + "パート octave-shift/glissandoの処理で予期せぬエラーが発生しました");
            SystemCode.ExecCode=1;
        }

    }


    // ---------------------------------------------------------------------------
    //  glissando()-<glissando>の次のnoteに<glissando-stop>を追加する
    // ---------------------------------------------------------------------------
    private void glissando(Document doc) {

        i_part = "";

        try {

            NodeList parts = doc.getElementsByTagName("part");
            for (int i = 0; i < parts.getLength(); i++) {

                i_part = ((Element) parts.item(i)).getAttribute("id");

                NodeList glissandos = ((Element) parts.item(i)).getElementsByTagName("glissando");
                // n is fixed safely here because the added elements are named glissando-stop and
                // never join the glissando list.
                int n = glissandos.getLength();
                if (n == 0) {
                    continue;
                }

                // All notes of the part are handed to functions.getNextNote together with the
                // current note to pick the note that receives the stop.
                NodeList notes = ((Element) parts.item(i)).getElementsByTagName("note");
                for (int j = 0; j < n; j++) {

                    // Only a type of exactly stop is skipped; any other value, or none, is handled
                    // as a start.
                    if (!((Element) glissandos.item(j)).getAttribute("type").equals("stop")) {

                        // The grandparent is taken as the note, so the glissando is expected one
                        // wrapper level below it.
                        Node current_note = glissandos.item(j).getParentNode().getParentNode();
                        Node next_note = functions.getNextNote(current_note, notes, ppw, i_part, i_measure);

                        Element glissando_stop = doc.createElement("glissando-stop");
                        glissando_stop.setAttribute("type", "stop");

                        NodeList suffixs = ((Element) next_note).getElementsByTagName("suffix");
                        Node suffix = null;
                        // The stop goes first in an existing suffix, or into a new suffix appended
                        // at the end of the note.
                        if (suffixs.getLength() < 1) {
                            suffix = doc.createElement("suffix");
                            suffix.appendChild(glissando_stop);
                            next_note.appendChild(suffix);
                        } else {
                            suffix = suffixs.item(0);
                            suffix.insertBefore(glissando_stop, suffix.getFirstChild());
                        }

                    }

                }

            }   // <part> loop

        } catch (Exception e) {
            ppw.println("W000005 第" + i_part + "パート octave-shift/glissandoの処理で予期せぬエラーが発生しました");
            SystemCode.ExecCode=1;
        }

    }


    // ---------------------------------------------------------------------------
    //  octave-shift の番号管理テーブル
    // ---------------------------------------------------------------------------
    class octaveShiftNumber {

        /**
         * Up to 20 entries; slot i is in use while used[i] is true, and number, staff and voice
         * hold its key.
         */
        private boolean[] used = new boolean[20];
        private int[] number = new int[20];
        private int[] staff = new int[20];
        private int[] voice = new int[20];
        private int octave_shift_n;

        void octaveShiftNumber() {
            octave_shift_n = 0;
            for (int i = 0; i < 20; i++) {
                used[i] = false;
            }
        }

        // 空いている欄に登録し、その番号(1始まり)を返す
        int setTable(int s, int v, int n) {
            // Takes the lowest free slot and returns its 1-based index. Example: with slots 1 and
            // 2 in use and slot 1 then freed, the next call returns 1. When all 20 are in use
            // nothing is stored and 21 is returned.
            int i = 0;
            while (i < 20) {
                if (used[i]) {
                    i++;
                    continue;
                }
                used[i] = true;
                staff[i] = s;
                voice[i] = v;
                number[i] = n;
                break;
            }
            return i + 1;
        }

        // 一致する欄を解放し、その番号(1始まり)を返す
        int resetTable(int s, int v, int n) {
            int i;
            for (i = 0; i < 20; i++) {
                // An entry is freed only when staff, voice and number all match.
                if (used[i] && staff[i] == s && voice[i] == v && number[i] == n) {
                    used[i] = false;
                    break;
                }
            }
            // No match prints to standard output and the method returns 21.
            if (i == 20) {
                System.out.println("octaveShiftNumber.resetTable: can't find!");
            }
            return i + 1;
        }
    }

}
