/*
 * Sets default-y on each fingering inside a melody from its note's pitch and the clef that the
 * score reports at the note's start. A first pass wraps every melody of every part's measures in a
 * CDF_Melody and registers it with one CDF_Score. A second pass finds each fingering's note, asks
 * the score for the clef at the _d-start of that note or of its chord, and applies the formula.
 * uncoupleAllChords hands the document to PreProcess.chord.
 */
package galrerix;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 運指(fingering)のdefault-yを音部記号と音の高さから決める
 */
public class SIDM_CalcDefaultYOfFingering {

    private Document doc;
    private PrintWriter ppw;
    /**
     * Part id and measure number0 of the melody being handled, kept as fields so that the catch
     * block can name where a failure happened.
     */
    private String i_part;
    private String i_measure;

    public SIDM_CalcDefaultYOfFingering(Document doc, PrintWriter ppw) {
        this.doc = doc;
        this.ppw = ppw;
    }

    // ----------------------------------------------------------
    // fingeringにdefault-yを設定する
    //   d = 音符の位置 - 第5線の位置 (全音階の段数、第5線の上が正)
    //   default-y = 5 * d + 10  (1段 = 5 tenths、数字は符頭より1間(10 tenths)上)
    // ----------------------------------------------------------
    void calcDefaultYOfFingering() {

        i_part = "";
        i_measure = "";

        // Any exception, such as a missing or non-numeric _d-start or a fingering outside any
        // note, stops the whole pass: fingerings already set keep their default-y, the rest get
        // none, and ExecCode becomes 1.
        try {
            CDF_Score score = new CDF_Score();
            ArrayList melodies = new ArrayList();

            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++) {
                i_part = ((Element) parts.item(iii)).getAttribute("id");

                NodeList measures = ((Element) parts.item(iii)).getElementsByTagName("measure");
                for (int jj = 0; jj < measures.getLength(); jj++) {
                    i_measure = ((Element) measures.item(jj)).getAttribute("number0");

                    NodeList melody_list = ((Element) measures.item(jj)).getElementsByTagName("melody");
                    for (int k = 0; k < melody_list.getLength(); k++) {
                        CDF_Melody melody = new CDF_Melody(melody_list.item(k), ppw, i_part, i_measure);
                        score.addMelody(melody);
                        melodies.add(melody);
                    }
                }
            }

            // Every melody is registered before the first getClefAt call, and the position is read
            // again because the first pass left it at the last measure.
            for (int k = 0; k < melodies.size(); k++) {
                CDF_Melody melody = (CDF_Melody) melodies.get(k);
                Element measure = (Element) melody.getNode().getParentNode().getParentNode();
                i_part = ((Element) measure.getParentNode()).getAttribute("id");
                i_measure = measure.getAttribute("number0");
                NodeList fingerings = ((Element) melody.getNode()).getElementsByTagName("fingering");
                for (int i = 0; i < fingerings.getLength(); i++) {
                    Element fingering = (Element) fingerings.item(i);
                    Node note = fingering;
                    while (!note.getNodeName().equals("note")) {
                        note = note.getParentNode();
                    }
                    // 和音の中の音は<chord>の_d-startを使う
                    Element start = (Element) note;
                    if (note.getParentNode().getNodeName().equals("chord")) {
                        start = (Element) note.getParentNode();
                    }
                    CDF_Clef clef = score.getClefAt(melody, Integer.parseInt(start.getAttribute("_d-start")));
                    int d = CDF_Pitch.diff(new CDF_Pitch(note), clef.getPitchOf5thLine());
                    // A note three diatonic steps below the 5th line gives d = -3 and default-y =
                    // -5; a note on the 5th line gives 10.
                    fingering.setAttribute("default-y", Integer.toString(5 * d + 10));
                }
            }

        } catch (Exception e) {
            ppw.println("W000001 第" + i_part + "パート" + i_measure + "小節で予期せぬエラーが発生しました[131]");
            SystemCode.ExecCode = 1;
        }
    }

    // ----------------------------------------------------------
    // <chord>を展開する (PreProcess.chord)
    // ----------------------------------------------------------
    void uncoupleAllChords() {
        // chordは自分で例外を捕まえ、ppwに警告を出す
        PreProcess proc = new PreProcess();
        // Set before chord runs, since chord writes its warnings through this field.
        proc.ppw = ppw;
        proc.chord(doc);
    }
}
