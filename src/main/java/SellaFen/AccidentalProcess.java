/*
 * Works out which accidental symbol each note needs, given the key signature and the alterations
 * already in force, and adds or rewrites "accidental" elements to match.
 * AppendFifthAccidentalSymbol walks every measure and reads a key from the first "attribute"
 * element. KeySet loads that key into CurrentKeySet and resets the per-octave table
 * AccidentSymbolD. Each melody starts with InitOnMelody, which restores only the cells changed
 * earlier. Each note then goes through CheckAccidentalSymbolQuater, which compares the note's
 * alter with the table, updates the table and returns a symbol name. All of this state lives in
 * the instance and carries across measures. par must be set by AppendFifthAccidentalSymbol before
 * CheckAccidentalSymbolQuater is called.
 */
package SellaFen;

import JaldeLia.DbxTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class AccidentalProcess{

    /**
     * Row is the number of sharps, 0 to 7. Column is the step letter minus 'A', so index 0 is A
     * and index 6 is G. For example, the 1-sharp row raises column 5, which is F.
     */
    private final int[][] KeyToAlterSemiToneMajor = { 	
        { 0, 0, 0, 0, 0, 0, 0 },   // 0 natural
        { 0, 0, 0, 0, 0, 1, 0 },   // 1 sharp 
        { 0, 0, 1, 0, 0, 1, 0 },   // 2 sharps
        { 0, 0, 1, 0, 0, 1, 1 },   // 3 sharps
        { 0, 0, 1, 1, 0, 1, 1 },   // 4 sharps
        { 1, 0, 1, 1, 0, 1, 1 },   // 5 sharps
        { 1, 0, 1, 1, 1, 1, 1 },   // 6 sharps
        { 1, 1, 1, 1, 1, 1, 1 } } ;// 7 sharps 
    
    /**
     * Used when KeySet receives type "minor", which CheckKey assigns for flat keys. Row is the
     * flat count. For example, the 1-flat row lowers column 1, which is B.
     */
    private final int[][] KeyToAlterSemiToneMinor = {  	
        { 0, 0, 0, 0, 0, 0, 0 },   // 0 natural
        { 0, -1, 0, 0, 0, 0, 0 },  // 1 flat
        { 0, -1, 0, 0, -1, 0, 0 }, // 2 flats
        { -1, -1, 0, 0, -1, 0, 0 },// 3 flats
        { -1, -1, 0, -1, -1, 0, 0 },//4 flats
        { -1, -1, 0, -1, -1, 0, -1 },//5 flats
        { -1, -1, -1, -1, -1, 0, -1 },// 6 flats
        { -1, -1, -1, -1, -1, -1, -1 } }; //7 flats

    /**
     * Assigned in AppendFifthAccidentalSymbol. Only its accident_5th value is read.
     */
    private exec_paramter par = null;

    /**
     * Reads the key from this measure only when it holds an "attribute" element. It then returns
     * the CurrentKeySet array itself, not a copy, so a measure without a key returns the previous
     * key unchanged.
     */
    public int [ ] CheckKey(Node measure){
        NodeList attr_L = ((Element)measure).getElementsByTagName("attribute");
        if (attr_L.getLength() != 0) {       // at the starting measure
            Node attr = attr_L.item(0);
            //----- Key信号の取得
            Node key = selectCNode(attr, "key", null); 
            String type="", num="";
            // The checks run natural, then flat, then sharp, and a later match overwrites an
            // earlier one. A plain "flat" or "sharp" contributes its count of descendant elements.
            // A key with none of these tags leaves type empty, which KeySet treats as no
            // alterations.
            if (key != null) {
                NodeList f_s = ((Element)key).getElementsByTagName("natural");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "0";
                } 
                f_s = ((Element)key).getElementsByTagName("natural4");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "0";
                } 
                f_s = ((Element)key).getElementsByTagName("natural5");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "0";
                } 
                f_s = ((Element)key).getElementsByTagName("natural6");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "0";
                } 
                f_s = ((Element)key).getElementsByTagName("natural7");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "0";
                } 
                
                f_s = ((Element)key).getElementsByTagName("flat");
                if (f_s.getLength() != 0) {
                    type= "minor";
                    num = String.valueOf(f_s.getLength());
                }
                f_s = ((Element)key).getElementsByTagName("flat4");
                if (f_s.getLength() != 0) {
                    type= "minor";
                    num = "4";
                }
                f_s = ((Element)key).getElementsByTagName("flat5");
                if (f_s.getLength() != 0) {
                    type= "minor";
                    num = "5";
                }
                f_s = ((Element)key).getElementsByTagName("flat6");
                if (f_s.getLength() != 0) {
                    type= "minor";
                    num = "6";
                }
                f_s = ((Element)key).getElementsByTagName("flat7");
                if (f_s.getLength() != 0) {
                    type= "minor";
                    num = "7";
                }
    
                f_s = ((Element)key).getElementsByTagName("sharp");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = String.valueOf(f_s.getLength());
                }
                f_s = ((Element)key).getElementsByTagName("sharp4");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "4";
                }
                f_s = ((Element)key).getElementsByTagName("sharp5");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "5";
                }
                f_s = ((Element)key).getElementsByTagName("sharp6");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "6";
                }
                f_s = ((Element)key).getElementsByTagName("sharp7");
                if (f_s.getLength() != 0) {
                    type= "major";
                    num = "7";
                }
                // A key child found here resets every accidental in force, not just the key row.
                KeySet(type,num);
            }
        } 
        return CurrentKeySet;
    }

    /**
     * Starts at all zeros and is overwritten in place by KeySet. The 7 entries follow the A-to-G
     * column order of the tables above.
     */
    private int[] CurrentKeySet =  { 0, 0, 0, 0 , 0, 0, 0 }; // of c maj

    /**
     * Only the first character of num is read as a digit, so the count must be 0 to 7. For
     * example, type "minor" with num "2" loads {0,-1,0,0,-1,0,0}, which lowers B and E.
     */
    public void KeySet(String type,String num) {
        int t = 0,n = 0;
        if(type.equals("")) {
            n = 0;
            type = "major";
        } else 
            n = num.charAt(0) - "0".charAt(0);

        if (type.equals("major") ) {
            for (int i = 0; i < 7; i++) {
                CurrentKeySet[ i ] = KeyToAlterSemiToneMajor[ n ][ i ];
            }
        } else {
            for (int   i = 0; i < 7; i++) {
                CurrentKeySet[ i ] = KeyToAlterSemiToneMinor[ n ][ i ];
            }
        }

        // The same key row is copied into all ten octave slots, since octaves are reduced modulo
        // 10 before indexing.
        for (int i = 0;  i < 10; i++) {
            for (int j = 0;  j < 7; j++) {
                AccidentSymbolD[i][j] = CurrentKeySet[j];
            }
        }
    }

    /**
     * symbol holds one two-digit pair per recorded change, and num_symbols counts those pairs.
     */
    private int num_symbols = 0;
    private String symbol = "";
    // records an altered (octave, step) pair as two digits so it can be reset later
    private void SaveSymbols(int oct,int stp) {
        // For example, octave 4 and step 1 append "41". The modulo keeps each part to a single
        // digit, so InitOnMelody can read fixed two-character slots.
        symbol += String.valueOf((oct + 10 ) % 10) + String.valueOf((stp + 10) % 10);
        num_symbols++;
    }

    /**
     * Indexed by alter + 2, so -2 maps to double-flat, 0 to natural, and 2 to double-sharp.
     */
    private final String[] AccidentSym =  {
        "double-flat", "flat", "natural", "sharp", "double-sharp" };
    /**
     * Used instead of AccidentSym when the alteration being replaced was a double one, giving
     * combined names such as natural-sharp.
     */
    private final String[] AccidentSym2 =  {
        "double-flat", "natural-flat", "double-natural", "natural-sharp", "double-sharp" };
  
  
    /**
     * Puts back the key value only in the cells recorded since the last reset, then empties the
     * record. Cells never changed already hold the key value. Recording the same cell twice is
     * harmless.
     */
    public void InitOnMelody() {
        for (int i = 0; i < num_symbols; i++) {
            int j = 2 * i;
            int oct = Integer.parseInt(symbol.substring(j, j+1));
            int stp = Integer.parseInt(symbol.substring(j+1, j+2));
            AccidentSymbolD[oct][stp] = CurrentKeySet[stp];
        }
        num_symbols = 0;
        symbol = "" ;
    }
  
    /**
     * Indexed by octave mod 10 and step, holding the alteration in force. The values are doubles
     * so quarter-tone alterations such as 0.5 can be stored.
     */
    private double[][] AccidentSymbolD = new double[10][7];
	
    /**
     * Indexed by (int)(alter + 1.5). So -1.5 maps to flat34, -0.5 to flat14, 0.5 to sharp14, and
     * 1.5 to sharp34.
     */
    private final String[] AccidentSymQ =  { "flat34", "flat14", "sharp14", "sharp34" };

    /**
     * Returns "" when there is no step or the alter already matches what is in force. Otherwise it
     * records the change and returns a symbol name. That name is the note's existing accidental
     * when they agree, or the plain name, or the name with "-5th" added when the note had no
     * accidental and accident_5th is neither 2 nor 4.
     */
    public String CheckAccidentalSymbolQuater(String step, String octave, String accident, String alter) {

        if (step.equals("")) 
            return "";

        if (alter.equals(""))
            alter = "0";

        double al = Double.parseDouble(alter);
        // For example, octave "14" and octave "4" share slot 4.
        int num_oct = (Integer.parseInt(octave) + 10) % 10;
        // For example, step "C" gives index 2.
        int num_step = step.charAt(0) - "A".charAt(0);

        double post_al= AccidentSymbolD[num_oct][num_step];
        // An unchanged alteration needs no symbol, so repeats of the same altered note within a
        // melody return "".
        if (post_al == al)
            return "";

        // The cell is recorded before it is overwritten so InitOnMelody can restore it to the key
        // value.
        SaveSymbols(num_oct, num_step);
        AccidentSymbolD[num_oct][num_step] = al;

        String out = "";
        // This tests for a whole-tone alteration. For al 1, (int)2 % 2 is 0, giving "sharp". For
        // al 0.5, (int)1 % 2 is 1, and for al -0.5 it is -1, so both go to the quarter-tone table.
        if ((int)(al * 2) % 2 == 0) {
            out = AccidentSym[(int)al + 2]; 
        } else {
            out = AccidentSymQ[(int) (al + 1.5)];
        }
        // For example, if the cell held 2 and the note has alter 1, accident_5th 3 or 4 gives
        // AccidentSym2[3], "natural-sharp".
        if (par.accident_5th >= 3 && (post_al == 2 || post_al == -2)) {
            out = AccidentSym2[(int)al + 2];
        }
        if (accident.equals(out)) {
            return accident;
        } 
        if (par.accident_5th == 2)
            return out;
        if (par.accident_5th == 4)
            return out;
        // The "-5th" suffix is added only when the note carried no accidental of its own.
        if (!accident.equals("")) {
            return out;
        } else {
            return out + "-5th";
        }
    }

    /**
     * True when any "supports" element declares type "no" for element "accidental".
     */
    private boolean CheckSupportsAccidental(Document xmldoc) {
        // <supports type="no" element="accidental" />
        NodeList supportsL = xmldoc.getElementsByTagName("supports");
        for (int i = 0; i< supportsL.getLength(); i++) {
            Node supports = supportsL.item(i);
            if (((Element)supports).getAttribute("element").equals("accidental") 
            && ((Element)supports).getAttribute("type").equals("no")) {
                return true;
            }
        }
        return false;
    }
                  
    public void  AppendFifthAccidentalSymbol(Document xmldoc,exec_paramter parm) {
        if(CheckSupportsAccidental(xmldoc)) {
            // A value of 0 stays 0, because (0 + 1) / 2 * 2 is 0 in integer arithmetic.
            parm.accident_5th = (parm.accident_5th + 1) / 2 * 2;  // 1, 2 --> 2   3, 4 --> 4
        }
        // The adjusted parm object is the caller's own, so the rounding above is visible to the
        // caller afterwards.
        par = parm;
        // Every measure in the document is visited in document order, whatever its part, and the
        // key and accidental state carry from one measure to the next.
        NodeList measures = xmldoc.getElementsByTagName("measure");
        for (int k = 0; k < measures.getLength(); k++) { // loop of measures
            Node measure = measures.item(k);
            // {{{ check key
            NodeList attr_L = ((Element)measure).getElementsByTagName("attribute");
            if(attr_L.getLength() != 0) {            // at the starting note
                Node attr = attr_L.item(0);
                //----- Key信号の取得
                Node key = selectCNode(attr, "key", null); 
                String type = "", num = "";
                if (key != null) {
                    NodeList f_s = ((Element)key).getElementsByTagName("natural");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural4");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural5");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural6");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural7");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "0";
                    }
            
                    f_s = ((Element)key).getElementsByTagName("flat");
                    if (f_s.getLength() != 0) {
                        type= "minor";
                        num = String.valueOf(f_s.getLength());
                    }
                    f_s = ((Element)key).getElementsByTagName("flat4");
                    if (f_s.getLength() != 0) {
                        type= "minor";
                        num = "4";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat5");
                    if (f_s.getLength() != 0) {
                        type= "minor";
                        num = "5";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat6");
                    if (f_s.getLength() != 0) {
                        type= "minor";
                        num = "6";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat7");
                    if (f_s.getLength() != 0) {
                        type= "minor";
                        num = "7";
                    }
        
                    f_s = ((Element)key).getElementsByTagName("sharp");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = String.valueOf(f_s.getLength());
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp4");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "4";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp5");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "5";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp6");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "6";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp7");
                    if (f_s.getLength() != 0) {
                        type= "major";
                        num = "7";
                    }
                    KeySet(type,num);
                }
            } 
            // }}}end
            NodeList melodyL = ((Element)measure).getElementsByTagName("melody");
            for (int j = 0; j < melodyL.getLength(); j++) {  // loop of melodies
                Node melody = melodyL.item(j);

                // Each melody starts with only key-signature alterations, so accidentals do not
                // carry from one melody into the next.
                InitOnMelody();

                NodeList notes = ((Element)melody).getElementsByTagName("note");
                for (int i = 0; i < notes.getLength(); i++) { // loop of note
                    Node note = notes.item(i);
                    // The note element itself acts as the pitch, so step, alter and octave are
                    // read as direct children of the note.
                    Node pitch = note;
                    if (pitch != null) {
                        String step = getNodeValue(pitch, "step");
                        String alter = getNodeValue(pitch, "alter");
                        String octave = getNodeValue(pitch, "octave");
                        Node accidental = selectCNode(note, "accidental", null);

                        // drop alter values outside the double-flat .. double-sharp range
                        double ialt = 0;
                        if (!alter.equals(""))
                            ialt = Double.parseDouble(alter);
                        // The note position and values are printed, the first alter under the note
                        // is removed, and alter becomes "", so the check below treats the note as
                        // unaltered.
                        if (ialt < -2 || ialt > 2) {
                            DbxTools.PrintNodePosition("#### ", note);
                            System.out.println(", alter = " + alter + ", accidental = " + accidental);
                            NodeList als = ((Element)note).getElementsByTagName("alter");
                            Node al = als.item(0);
                            al.getParentNode().removeChild(al);
                            alter= "";
                        }

                        String accident = "";
                        // The accidental's text is taken from its first child.
                        if (accidental != null)
                            accident =  accidental.getFirstChild().getNodeValue();                    
                        String ac = CheckAccidentalSymbolQuater(step, octave, accident,alter);
                        // Nothing changes when the symbol is "" or already matches. A missing
                        // accidental is created as the note's first child. An existing one is
                        // rewritten only when accident_5th is 3 or more, and otherwise stays as it
                        // was.
                        if (!ac.equals("") && !ac.equals(accident)) {
                            if (accidental == null) {
                                Node acc = xmldoc.createElement("accidental");
                                note.insertBefore(acc, note.getFirstChild());
                                Node ac_val = xmldoc.createTextNode(ac);
                                acc.appendChild(ac_val);
                            } else if (par.accident_5th >= 3) {
                                accidental.removeChild(accidental.getFirstChild());
                                Node ac_val = xmldoc.createTextNode(ac);
                                accidental.appendChild(ac_val);
                            }
                        } //  with accidental
                    } //  end! with pitch
                }  // end for loop of note
            } // end! with melody
        } //  end! with measure
    } //  end! with score

    /**
     * Returns the text of the first direct child with this name. It returns "" when there is no
     * such child or the child has no first child.
     */
    public  String  getNodeValue(Node node, String n_name){
        Node n = selectCNode(node, n_name, null);
        if(n == null){ 
            return "";
        }  
        try{
            return  n.getFirstChild().getNodeValue();
        } catch (NullPointerException e){ 
            return "";
        }
    }

    /**
     * Only direct children are searched, never deeper descendants. The first child whose node name
     * matches is returned, and defaultNode is returned when none does.
     */
    public Node selectCNode(Node n, String word, Node defaultNode) {
        NodeList nl = n.getChildNodes();
        for (int i = 0; i< nl.getLength(); i++) {
            if (nl.item(i).getNodeName().equals(word))
                return nl.item(i);
        }
        return defaultNode;
    }
}
