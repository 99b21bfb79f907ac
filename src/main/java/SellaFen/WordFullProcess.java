/*
 * Splits over-long lyric text in each measure's word-full elements, preferring to break at a
 * space. Within a measure, blank d-start and d-end attributes are first filled from the most
 * recent non-blank values. The text is then cut, and the remainder goes into a new word-full
 * inserted right after the current one. Because the NodeList is live, that new element is visited
 * next, so it inherits d-start/d-end and is split again if it is still too long.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class WordFullProcess {
    public static void WordDivide(Document xmldoc, exec_paramter parameter) {
        // A limit of zero turns splitting off.
        if(parameter.max_word_length == 0)return;
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int p = 0 ; p < parts.getLength() ; p++) {
            Element part = (Element)parts.item(p);
            NodeList measures = part.getElementsByTagName("measure");
            for (int m = 0; m < measures.getLength(); m++) {
                Element measure = (Element)measures.item(m);

                NodeList word_fulls = measure.getElementsByTagName("word-full");
                if (word_fulls.getLength() == 0)continue;
                // Carried values start from the first word-full of the measure, so blanks never
                // inherit across measures.
                String dstart = ((Element)word_fulls.item(0)).getAttribute("d-start");
                String dend = ((Element)word_fulls.item(0)).getAttribute("d-end");
                for (int w = 0; w < word_fulls.getLength() ; w++) {
                    Node word_full = word_fulls.item(w);
                    String st =  ((Element)word_full).getAttribute("d-start");
                    String en =  ((Element)word_full).getAttribute("d-end");
                    if(st.equals(""))
                        ((Element)word_full).setAttribute("d-start",dstart);
                    else
                        dstart = st;
                    if(en.equals(""))
                        ((Element)word_full).setAttribute("d-end",dend);
                    else
                        dend = en;
                    if(word_full.getFirstChild() == null)continue;
                    String wd =word_full.getFirstChild().getNodeValue();
                    // Text exactly at the limit still goes on; with no usable space it is cut at
                    // the limit, which equals its length, so no new element is made.
                    if( wd.length() < parameter.max_word_length)continue;
                    // Example with limit 10 and "aaaa bbbbbbbb": the last space at or before index
                    // 10 is at 4, so "aaaa" stays and "bbbbbbbb" moves on. No space, or a space at
                    // index 0 or 1, gives a hard cut at the limit.
                    int nid =wd.lastIndexOf(" ",parameter.max_word_length);
                    if(nid < 2 )nid = parameter.max_word_length;
                    word_full.getFirstChild().setNodeValue(wd.substring(0,nid));
                    if(nid < wd.length()){
                        Node next_word = xmldoc.createElement("word-full");
                        // Only font-style and default-y are copied; d-start and d-end are filled
                        // when the loop reaches the new element.
                        String  font = ((Element)word_full).getAttribute("font-style");
                        if(!font.equals(""))
                            ((Element)next_word).setAttribute("font-style",font) ;
                        font =  ((Element)word_full).getAttribute("default-y");
                        if(!font.equals(""))
                            ((Element)next_word).setAttribute("default-y",font) ;
                        // skip the split point only when it is a separating space
                        int rest = (wd.charAt(nid) == ' ') ? nid + 1 : nid;
                        next_word.appendChild(xmldoc.createTextNode(wd.substring(rest)));
                        if(word_full.getNextSibling() != null)
                            word_full.getParentNode().insertBefore(next_word,word_full.getNextSibling());
                        else word_full.getParentNode().appendChild(next_word);
                    }
                }
            }
        }
    }
}
