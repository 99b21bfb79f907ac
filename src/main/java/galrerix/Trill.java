/*
 * Removes repeated trill marks from a DOM score, part by part. A mark of a given tag is tagged
 * type-r="remove" when the previous note in the same staff and voice carries an untagged mark of
 * that tag. A mark whose _type-r is a value other than empty or "start" is also tagged. All tagged
 * marks are then detached. convert runs this pass over every part three times, once each for
 * trill-mark, sharp-trill and flat-trill, and finds neighboring notes through functions. i_part
 * and i_measure only feed the warning lines written to ppw; a caught exception also sets
 * SystemCode.ExecCode to 1.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @description 
 * trill記号の整理
 * 前の音符（または前後の音符）に同じtrill記号が続く場合、
 * そのtrill記号に type-r="remove" を付けて削除する
 */
public class Trill {
   
    
    /**
     * ppw receives warnings; i_part and i_measure record the part id and measure number for the
     * warning text.
     */
    private PrintWriter ppw;
    private String i_part;
    private String i_measure;
/**
 * @Description
 *  trill-mark, sharp-trill, flat-trill の順に各パートを処理する
 */

    public void convert(Document doc, PrintWriter pw) {
        ppw = pw;
        i_part = "";
        i_measure = "";
        
        NodeList parts = doc.getElementsByTagName("part");
        for(int i=0; i<parts.getLength(); i++) {
            // The part id is refreshed before each call so warnings name the part being processed.
            i_part = ((Element)parts.item(i)).getAttribute("id");
            trillproc("trill-mark", parts.item(i), doc);
        }

        // The tags are handled in separate passes, and getType looks only for the same tag on the
        // neighboring notes.
        for(int i=0; i<parts.getLength(); i++) {
            i_part = ((Element)parts.item(i)).getAttribute("id");
            trillproc("sharp-trill", parts.item(i), doc);
        }
        
        for(int i=0; i<parts.getLength(); i++) {
            i_part = ((Element)parts.item(i)).getAttribute("id");
            trillproc("flat-trill", parts.item(i), doc);
        }

    }
    
/**
 * @Description
 *  trill処理
 */ 
    private void trillproc(String trill_type, Node part, Document doc) {
        Node measure_node;
        Element trill_mark_i;
        String type_r;
        
        i_measure = "";
        measure_node = null;


// trill 処理
        try {            
            // Every note in the part, in document order; the neighbor searches in functions locate
            // the current note by its position in this list.
            NodeList notes = ((Element) part).getElementsByTagName("note");
            NodeList trill_marks = 
                        ((Element)part).getElementsByTagName(trill_type);
            
            // The count is taken once; the loop below only sets attributes, so the live list keeps
            // its length.
            int n_trill_marks = trill_marks.getLength();
            
// trill mark 各処理
            for(int i=0; i<n_trill_marks; i++) {
                i_measure = 
                            functions.getMeasureNumber(trill_marks.item(i),
                                    ppw, i_part);
                trill_mark_i = (Element) trill_marks.item(i);
                // The underscore attribute _type-r selects the case, while type-r, written here,
                // is what getType and the removal loop read.
                type_r = trill_mark_i.getAttribute("_type-r");
                if (type_r.equals("")) {
                    // A mark with no _type-r is judged by its neighboring notes.
                    trillProc0(doc, trill_mark_i, notes, trill_type);
                } else if (type_r.equals("start")) {
                } else if (type_r.equals("stop")) {
                    trill_mark_i.setAttribute("type-r", "remove");
                } else {
                    trill_mark_i.setAttribute("type-r", "remove");
                }
            }

// type-r=remove を消す（NodeListは削除で詰まるため、削除時はiを進めない）
            int i=0;
            // getElementsByTagName returns a live list, so removing item i shifts later items
            // down. For items A (remove) and B, A is removed, B becomes item 0, and it is checked
            // next with i still 0.
            while(i<trill_marks.getLength()) {
                i_measure = 
                        functions.getMeasureNumber(trill_marks.item(i),
                                ppw, i_part);
                if (((Element)(trill_marks.item(i))).getAttribute("type-r").
                            equals("remove") ) {
                    trill_marks.item(i).getParentNode().
                            removeChild(trill_marks.item(i));
                } else {
                    i++;
                }
            }

        } catch(Exception e) {
            // The bracketed number in each warning tells which catch block wrote it.
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[102]");
            SystemCode.ExecCode = 1;
        }
    }

    /**
     * Maps the neighbor code from getType to an action. Codes 1 and 3, which mean the previous
     * note has an untagged mark, tag this mark for removal. Code 2 or 0 leaves it, as does -1 from
     * a failure.
     */
    private void trillProc0(Document doc, Element e, 
                                 NodeList notes, String tag_name) {
        int type;
        type = getType(e, notes, tag_name);
        switch (type) {
            case 1: // 前の音符にもtrillがある
                e.setAttribute("type-r", "remove");
                break;
            case 2: // 次の音符にだけtrillがある
                break;
            case 3: // 前後の音符にtrillがある
                e.setAttribute("type-r", "remove");
                break;
            default: break;
        }
    }

    /**
     * Builds a code from two checks: add 1 when the previous note has an untagged mark of tag_name
     * and add 2 when the next note has one, giving 0 to 3, or -1 on an exception.
     */
    private int getType(Element el, NodeList notes, String tag_name) {
        int type;
        
        try {
            i_measure = 
                        functions.getMeasureNumber(el, ppw, i_part);
            Node curNote = functions.getParent(el, "note", ppw, i_part, i_measure);
            Node prevNote = functions.getPrevNote(curNote, notes, ppw, i_part, i_measure);
            Node nextNote = functions.getNextNote(curNote, notes, ppw, i_part, i_measure);
            type = 0;
// prev note
            if (prevNote != null) {
                // Only the first matching mark under the neighbor is read; when the previous note
                // is in a chord, getPrevNote returns the chord, so the whole chord is searched.
                NodeList nodes = ((Element)prevNote).getElementsByTagName(tag_name);
                if(nodes.getLength() > 0) {
                    String type_r = ((Element)nodes.item(0)).getAttribute("type-r");
                    // Marks are judged in document order, so tags set earlier change later codes.
                    // In a run of three trilled notes, the first gets 2 and is kept, the second
                    // gets 3 and is tagged, and the third gets 0 because its predecessor is now
                    // tagged, so it is kept.
                    if(type_r.equals("")) {
                        type = 1;
                    }
                }
            } 
// next note
            if (nextNote != null) {
                NodeList nodes = ((Element)nextNote).getElementsByTagName(tag_name);
                if(nodes.getLength() > 0) {
                    String type_r = ((Element)nodes.item(0)).getAttribute("type-r");
                    if(type_r.equals("")) {
                        type += 2;
                    }
                }
            }

            return type;
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[103]");
            SystemCode.ExecCode = 1;
            return -1;
        }
    }


private void createWavyLine(Document doc, Node cur, int n, String type) {
    try {
        i_measure = 
                    functions.getMeasureNumber(cur, ppw, i_part);
        Element new_tag = doc.createElement("wavy-line");
        new_tag.setAttribute("number", Integer.toString(n));
        new_tag.setAttribute("type", type);
       if(cur.getNextSibling() == null) {
            cur.getParentNode().appendChild(new_tag);
        } else {
            cur.getParentNode().insertBefore(new_tag, cur.getNextSibling());
        }
    } catch(Exception e) {
        ppw.println("W000001 " + "第" + i_part +
                "パート" + i_measure + 
                "小節で予期せぬエラーが発生しました[104]");
        SystemCode.ExecCode = 1;
    }
    

}
    
}
