/*
 * Splits over-long lyric text held in "word-full" elements, measure by measure within each part,
 * into pieces shorter than parameter.max_word_length, preferring a break at a blank. Before any
 * split, each word-full gets missing d-start and d-end values carried forward from the last word
 * in the measure that had them, and runs of blanks are collapsed. WordDivide also sums the text
 * length of each measure and may switch parameter.multipart_selection to 1. It also marks words in
 * each part's first measure with pos="in", and removes word-full elements left with empty text.
 * WordDivide_ORG runs the same split without those three extra steps. Both change the DOM and the
 * parameter object in place.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class WordFullProcess {

    /**
     * A zero max_word_length turns the whole pass off, so callers disable splitting by passing 0.
     */
    public void WordDivide(Document xmldoc,exec_paramter parameter) {
        if (parameter.max_word_length == 0)
            return;
        int p,m,w;
        NodeList measures,parts;
        parts = xmldoc.getElementsByTagName("part");
        for (p = 0; p < parts.getLength(); p++) {
            measures = ((Element)parts.item(p)).getElementsByTagName("measure");
            for (m = 0; m < measures.getLength(); m++) {
                // Total characters of every word-full in this measure, counted before blanks are
                // collapsed.
                int num_word = 0;
                NodeList word_fulls = ((Element)measures.item(m)).getElementsByTagName("word-full");
                if (word_fulls.getLength() == 0)
                    continue;
                for (w = 0; w < word_fulls.getLength(); w++) {
                    Node word_full = word_fulls.item(w);
                    if (word_full.getFirstChild() == null)
                        continue;
                    String wd = word_full.getFirstChild().getNodeValue();
                    num_word += wd.length();
                }
                // The switch to 1 fires when the measure text exceeds ten times the limit and the
                // selection was 0 or 2. For example, with max_word_length 8 it needs more than 80
                // characters.
                if ((num_word > parameter.max_word_length * 10)
                && (parameter.multipart_selection == 2 || parameter.multipart_selection == 0)) {
                    parameter.multipart_selection = 1;
                }
                // Seeds from the first word-full. If that word has no d-start, the empty string is
                // what gets copied into later words until one supplies a value.
                String dstart = ((Element)word_fulls.item(0)).getAttribute("d-start");
                String dend = ((Element)word_fulls.item(0)).getAttribute("d-end");
                // Only the first measure of each part starts with out true. From its first word
                // whose text is at least max_word_length long, that word and every later
                // text-bearing word in the measure get pos="in".
                boolean out = true;
                if (m != 0)
                    out = false;
                // word_fulls is a live NodeList. A piece inserted after the current word is
                // visited next, so a remainder that is still too long is split again. A removed
                // word shrinks the list, hence the w-- below.
                for (w = 0; w < word_fulls.getLength(); w++) {
                    Node word_full = word_fulls.item(w);
                    String st = ((Element)word_full).getAttribute("d-start");
                    String en = ((Element)word_full).getAttribute("d-end");
                    // Carry-forward: an empty attribute takes the running value, and a present one
                    // becomes the new running value for later words.
                    if (st.equals(""))
                        ((Element)word_full).setAttribute("d-start",dstart);
                    else
                        dstart = st;
                    if (en.equals(""))
                        ((Element)word_full).setAttribute("d-end",dend);
                    else
                        dend = en;
                    // A word-full with no text child still gets its d-start and d-end filled
                    // above, but nothing else happens to it.
                    if (word_full.getFirstChild() == null)
                        continue;
                    String wd = word_full.getFirstChild().getNodeValue();
                    int w1 = 0;
                    if (out && wd.length() >= parameter.max_word_length)
                        out = false;
                    if (!out && m == 0)
                        ((Element)word_full).setAttribute("pos","in");
                    // collapse runs of blanks into a single blank
                    String wt = new String();
                    // A character is dropped only when it and the one after it are both blanks.
                    // For example, "a␣␣␣b" becomes "a␣b". The final character is never examined
                    // here, so it is appended at the next step.
                    for (w1 = 0; w1 < wd.length() -1 ; w1++ ){
                        if (!wd.substring(w1, w1+1).equals(" ") || !wd.substring(w1+1, w1+2).equals(" "))
                            wt += wd.substring(w1, w1+1);
                    }
                    wd = wt + wd.substring(w1);
                    word_full.getFirstChild().setNodeValue(wd);
                    // An element whose text became empty is removed from the DOM. The w-- keeps
                    // the index on the element that slid into this slot.
                    if (wd.length() == 0) {
                        word_full.getParentNode().removeChild(word_full);
                        w--;
                        continue;
                    }
                    if (wd.length() < parameter.max_word_length)
                        continue;
/////////////////// to select the break position at blank
                    int nid = wd.lastIndexOf(" ",parameter.max_word_length);
                    // No blank, or a blank at index 0 or 1, falls back to a hard cut at the limit.
                    if (nid < 2)
                        nid = parameter.max_word_length;
                    word_full.getFirstChild().setNodeValue(wd.substring(0,nid));
                    // nid never exceeds the length here, so this is reached only when the text is
                    // exactly max_word_length long with no earlier blank, and nothing remains.
                    if (nid >= wd.length())
                        continue;
                    // The new piece copies only font-style and default-y. Its d-start and d-end
                    // are filled when the loop reaches it, from the values just carried forward
                    // from this word.
                    Node next_word = xmldoc.createElement("word-full");
                    String font = ((Element)word_full).getAttribute("font-style");
                    if (!font.equals(""))
                        ((Element)next_word).setAttribute("font-style",font);
                    font = ((Element)word_full).getAttribute("default-y");
                    if (!font.equals(""))
                        ((Element)next_word).setAttribute("default-y",font);
                    // When the cut is at a blank, the remainder starts one past nid, so the break
                    // blank is not carried into the next word.
                    next_word.appendChild(xmldoc.createTextNode(wd.substring(wd.charAt(nid) == ' ' ? nid + 1 : nid)));
                    // Inserting directly after the current word keeps the pieces in reading order
                    // and puts them next in the live list.
                    if (word_full.getNextSibling() != null)
                        word_full.getParentNode().insertBefore(next_word,word_full.getNextSibling());
                    else
                        word_full.getParentNode().appendChild(next_word);
                }
            }
        }
    }

    /**
     * Same carry-forward, blank-collapse and split as WordDivide, but static, with no measure
     * length check, no pos marking, and no removal of words left empty.
     */
    public static void WordDivide_ORG(Document xmldoc, exec_paramter parameter) {
        if (parameter.max_word_length == 0)
            return;
        int p,m,w;
        NodeList measures,parts;
        parts = xmldoc.getElementsByTagName("part");
        for (p = 0; p < parts.getLength(); p++) {
            measures = ((Element)parts.item(p)).getElementsByTagName("measure");
            for (m = 0; m < measures.getLength(); m++) {
                NodeList word_fulls = ((Element)measures.item(m)).getElementsByTagName("word-full");
                if (word_fulls.getLength() == 0)
                    continue;
                String dstart = ((Element)word_fulls.item(0)).getAttribute("d-start");
                String dend = ((Element)word_fulls.item(0)).getAttribute("d-end");
                for (w = 0; w < word_fulls.getLength(); w++) {
                    Node word_full = word_fulls.item(w);
                    String st = ((Element)word_full).getAttribute("d-start");
                    String en = ((Element)word_full).getAttribute("d-end");
                    if (st.equals(""))
                        ((Element)word_full).setAttribute("d-start",dstart);
                    else
                        dstart = st;
                    if (en.equals(""))
                        ((Element)word_full).setAttribute("d-end",dend);
                    else
                        dend = en;
                    if (word_full.getFirstChild() == null)
                        continue;
                    String wd = word_full.getFirstChild().getNodeValue();
                    int w1 = 0;
                    String wt = new String();
                    for (w1 = 0; w1 < wd.length() -1 ; w1++ ){
                        if (wd.charAt(w1) != ' ' || wd.charAt(w1+1) != ' ')
                            wt += wd.substring(w1, w1+1);
                    }
                    wd = wt + wd.substring(w1);

                    // Splitting happens here for text at or above the limit, using the same blank
                    // search and fallback as WordDivide.
                    if (wd.length() >= parameter.max_word_length) {
/////////////////// to select the break position at blank
                        int nid = wd.lastIndexOf(" ",parameter.max_word_length);
                        if (nid < 2)
                            nid = parameter.max_word_length;
                        word_full.getFirstChild().setNodeValue(wd.substring(0,nid));
                        if (nid >= wd.length())
                            continue;
                        Node next_word = xmldoc.createElement("word-full");
                        String font = ((Element)word_full).getAttribute("font-style");
                        if (!font.equals(""))
                            ((Element)next_word).setAttribute("font-style",font);
                        font = ((Element)word_full).getAttribute("default-y");
                        if (!font.equals(""))
                            ((Element)next_word).setAttribute("default-y",font);
                        // A break at a blank starts the remainder one past it. A hard cut starts
                        // exactly at nid.
                        next_word.appendChild(xmldoc.createTextNode(wd.substring(wd.charAt(nid) == ' ' ? nid + 1 : nid)));
                        if (word_full.getNextSibling() != null)
                            word_full.getParentNode().insertBefore(next_word,word_full.getNextSibling());
                        else
                            word_full.getParentNode().appendChild(next_word);
                    }
                }
            }
        }
    }
}
