/*
 * Rewrites one cross-voice hand slur inside a melody element of a DOM score. The public method
 * first locates a hand-typed slur-end whose note or chord ends at position ed, then a hand-typed
 * slur-start whose note ends elsewhere, using GetDurEnd for the timing. It may then move that end
 * to a note of a different voice ending at the same position. Depending on what lies between start
 * and end, the pair is relabelled as a melody slur, turned into a phrase slur, or replaced by
 * slur-next marks on each note. The slur_start, slur_end and num_* fields carry state between
 * these steps, so the two checks must run before the other helpers.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class ReconstructSlurInterVoice {

    private Node slur_start = null;
    private Node slur_end = null;
    private Node note_end2 = null;
    int start_flg = 0;
    private String DStart = "";
    Document xmldoc = null;
    private exec_paramter par;

    /**
     * Keeps the document used to create new elements and the parameters whose slur_reconst value
     * sets the note threshold.
     */
    public ReconstructSlurInterVoice(Document xml, exec_paramter para) {
        xmldoc = xml;
        par = para;
    }


    /**
     * Declared void, so despite sharing the class name this is an ordinary method, not a
     * constructor.
     */
    public void ReconstructSlurInterVoice(Node melody, int st, int ed, exec_paramter para) {
        // The end is looked up first. If no hand slur-end ends at ed, or no hand slur-start ends
        // elsewhere, the DOM is left untouched.
        if(!CheckSlurEndInterVoice(melody, st, ed)) return;
        if(!CheckSlurStartInterVoice(melody, st, ed)) return;

        // After this call the end mark may sit in another voice's note. The returned flag only
        // feeds the log line.
        boolean move = FindNodeToMove(melody, ed);
        // If the start's note holds any slur-end descendant, the pair is kept as a melody slur
        // without counting the span.
        NodeList sl_es = ((Element)slur_start.getParentNode()).getElementsByTagName("slur-end");
        if(sl_es.getLength() != 0) {
            ((Element)slur_start).setAttribute("type", "melody");
            ((Element)slur_start).setAttribute("symbol", "1111");
            ((Element)slur_end).setAttribute("type", "melody");
            ((Element)slur_end).setAttribute("symbol", "11");
            return;
        }
        ClassifySlurType(melody);
        if(num_start+num_next+num_end>0) { // other slur marks inside the span: turn it into a phrase slur
            Node start_p = xmldoc.createElement("slur-start-p");
            ((Element)start_p).setAttribute("type", "phrase");
            ((Element)start_p).setAttribute("symbol", "0630");
            slur_start.getParentNode().insertBefore(start_p, slur_start);
            slur_start.getParentNode().removeChild(slur_start);
            slur_start = start_p;
            ((Element)slur_end).setAttribute("type", "phrase");
            ((Element)slur_end).setAttribute("symbol", "0360");
            return;
        }
        // Example: with slur_reconst 25 the limit is 5. Two notes in between give num_note 5, so
        // the span is filled with slur-next marks. Three notes give 6, so it stays a melody slur.
        if(num_note > par.slur_reconst%10) {
            ((Element)slur_start).setAttribute("type", "melody");
            ((Element)slur_start).setAttribute("symbol", "1111");
            ((Element)slur_end).setAttribute("type", "melody");
            ((Element)slur_end).setAttribute("symbol", "11");
            return;
        }
        FillOrdinalSlur(melody);
        System.out.println("SSSSSSSSSS ReconstructSlurInterVoice SSSSSSSSSSS ("+slur_end.getParentNode()+"), moved = " + move);
    }
    // Replaces the slur start/end pair with slur-next marks on every note of the span
    private void FillOrdinalSlur(Node melody) {
        NodeList notes = ((Element)melody).getElementsByTagName("note");
        Node note_start = slur_start.getParentNode();
        Node note_end = slur_end.getParentNode();
        int i = 0;
        for(i=0;i<notes.getLength();i++) {
            Node note = notes.item(i);
            if(note.isSameNode(note_start)) {
                break;
            }
        }
        // If the start note is not among the melody's notes, nothing is changed.
        if(i==notes.getLength()) return;
        // The new marks are placed right before the originals, so they keep the same position
        // among the note's children.
        note_start.insertBefore(CreatSlurNext(), slur_start);
        note_end.insertBefore(CreatSlurNext(), slur_end);
        num_note=2;
        boolean stop=false;
        for(i=i+1;i<notes.getLength();i++) {
            Node note = notes.item(i);
            // Notes are walked in document order from just after the start note. The end note
            // stops the walk and gets no appended mark, since it already got one above.
            if(note.isSameNode(note_end)) break;
            note.appendChild(CreatSlurNext());
        }
        // The originals are removed only after the replacement marks are in place.
        note_start.removeChild(slur_start);
        note_end.removeChild(slur_end);
    }
    private Node CreatSlurNext() {
        Node slur = xmldoc.createElement("slur-next");
        ((Element)slur).setAttribute("symbol", "11");
        ((Element)slur).setAttribute("type", "melody");
        return slur;
    }

    private int num_start=0, num_next=0, num_end=0, num_note=0;
    // Counts the notes and slur marks between the slur start and end
    private void ClassifySlurType(Node melody) {
        num_start=0; num_next=0; num_end=0; num_note=0;
        NodeList notes = ((Element)melody).getElementsByTagName("note");
        Node note_start = slur_start.getParentNode();
        Node note_end = slur_end.getParentNode();
        int i = 0;
        for(i=0;i<notes.getLength();i++) {
            Node note = notes.item(i);
            if(note.isSameNode(note_start)) {
                break;
            }
        }
        if(i==notes.getLength()) return;
        // This count covers the start and end notes, plus one more when the end is reached. So
        // num_note equals the in-between notes plus 3, and adjacent notes give 3.
        num_note=2;
        for(i=i+1;i<notes.getLength();i++) {
            Node note = notes.item(i);
            if(note.isSameNode(note_end)) {
                num_note++;
                break;
            }
            num_note++;
            // The counts include marks nested anywhere below each in-between note. The start and
            // end notes themselves are not inspected.
            NodeList start = ((Element)note).getElementsByTagName("slur-start");
            num_start += start.getLength();
            NodeList next = ((Element)note).getElementsByTagName("slur-next");
            num_next += next.getLength();
            NodeList end = ((Element)note).getElementsByTagName("slur-end");
            num_end += end.getLength();
        }
    }
    // Moves the slur end to a note of another voice that ends at the same position
    private boolean FindNodeToMove(Node melody, int ed) {
        NodeList notes = ((Element)melody).getElementsByTagName("note");
        String end = String.valueOf(ed);
        int i=0;
        NodeList voices = ((Element)slur_end.getParentNode()).getElementsByTagName("voice");
        // The voice text of the end's note, taken from the first voice element below it. Each
        // candidate's voice is compared against this value.
        String end_v = voices.item(0).getFirstChild().getNodeValue();
        for(i=0;i<notes.getLength();i++) {
            Node note = notes.item(i);
            // On a note, GetDurEnd stops at the node itself, so this is the note's or its chord's
            // d-end.
            String node_end = GetDurEnd(note);
            if(node_end.equals(end)) {
                voices = ((Element)note).getElementsByTagName("voice");
                if(!voices.item(0).getFirstChild().getNodeValue().equals(end_v)) {
                    note_end2 = note;
                    // The first match in document order wins. appendChild puts the mark after the
                    // target note's existing children.
                    slur_end.getParentNode().removeChild(slur_end);
                    note_end2.appendChild(slur_end);
                    return true;
                }
            }
        }
        return false;
    }
    private boolean CheckSlurStartInterVoice(Node melody, int st, int ed) {
        slur_start = null;
        NodeList slur_starts = ((Element)melody).getElementsByTagName("slur-start");
        for(int i=0;i<slur_starts.getLength();i++) {
            Node slur = slur_starts.item(i);
            String type = ((Element)slur).getAttribute("type");
            if(type.equals("hand")) {
                String DEnd = GetDurEnd(slur);
                // A start whose note ends at ed is skipped, so the start and end marks sit at
                // different end positions.
                if(!DEnd.equals(String.valueOf(ed))) {
                    slur_start = slur;
                    return true;
                }
            }
        }
        return false;
    }
    private boolean CheckSlurEndInterVoice(Node melody, int st, int ed) {
        slur_end = null;
        NodeList slur_ends = ((Element)melody).getElementsByTagName("slur-end");
        for(int i=0;i<slur_ends.getLength();i++) {
            Node slur = slur_ends.item(i);
            String type = ((Element)slur).getAttribute("type");
            if(type.equals("hand")) {
                String DEnd = GetDurEnd(slur);
                if(DEnd.equals(String.valueOf(ed))) {
                    slur_end = slur;
                    return true;
                }
            }
        }
        return false;
    }
    private int num = 6;
    // Returns d-end of the enclosing note (or its chord) and keeps its d-start
    private String GetDurEnd(Node slur) {
        Node note_chord = slur;
        int i = 0;
        // Examines the node itself and up to five ancestors. A slur nested deeper than that yields
        // an empty string.
        for(i=0;i<num;i++,note_chord = note_chord.getParentNode()) {
            if(note_chord.getNodeName().equals("note")) {
                break;
            }
        }
        if(i==num) {
            return "";
        }
        Node chord = note_chord.getParentNode();
        // Notes inside a chord take the chord's timing instead of their own.
        if(chord.getNodeName().equals("chord")) {
            note_chord = chord;
        }
        DStart = ((Element)note_chord).getAttribute("d-start");
        // getAttribute returns an empty string when d-end is missing, so such notes never match
        // ed.
        return ((Element)note_chord).getAttribute("d-end");
    }

}
