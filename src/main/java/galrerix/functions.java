/*
 * Static DOM helpers used by passes such as Trill. They climb to a named ancestor, find the
 * previous or next note with the same staff and voice in a part's note list, and read staff and
 * voice numbers. They also deep-copy element trees, with or without attributes whose names start
 * with "_", and read the enclosing part id or measure number. Most helpers store the PrintWriter,
 * part and measure they are given in static fields, so their catch blocks can write a warning
 * naming the location. Each catch block sets SystemCode.ExecCode to 1 and, where a value is
 * expected, returns null, -1 or "".
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 *
 * @description 主な機能
 * (1) 特定の名前の先祖ノードを探す
 * (2) 同じstaff・voiceの次或いは前のnote
 * (3) staff, voiceの番号を取得
 * (4) ノードのコピー
 */

public class functions {
    
    /**
     * Overwritten by each helper call; they only supply the location text of warnings.
     */
    static PrintWriter ppw;
    static String i_part;
    static String i_measure;
    /**
     * @param cur_node 起点のノード
     * @param node_name 探す先祖ノードの名前
     * @description 先祖ノードを探す
     */
    static Node getParent(Node cur_node, String node_name, 
                PrintWriter pw, String part, String measure) {

        Node p_node;
        ppw = pw;
        i_part = part;
        i_measure = measure;
        try {
            // The search starts at the parent, so cur_node itself is never returned. If no
            // ancestor has the name, the walk reaches the document, whose parent is null;
            // getNodeName then throws, and the catch block returns null.
            p_node = cur_node.getParentNode();
            while (!p_node.getNodeName().equals(node_name)) {
                if (cur_node.getNodeName().equals("slur")) {
                    if (p_node.getNodeName().equals("measure")) {
                    }
                }
                // Each step climbs one level until a node with node_name is reached.
                p_node = p_node.getParentNode();
            }
            return p_node;
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[105]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }
    
    /**
     * @descripion 同じstaff・voiceの次の音をnotesから探す
     * @param note 現在の音符
     * @return Node 次の音符、なければnull
     */
    
    
    static Node getNextNote(Node note, NodeList notes, 
                PrintWriter pw, String part, String measure) {
        
        int cur_pos;
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
// 現在のnote位置を求める
            cur_pos = -1;
            // The current note is located by identity with isSameNode. If it is not in notes,
            // cur_pos stays -1 and becomes 0 below, so the method returns null.
            int n = notes.getLength();
            for (int i = 0; i < n; i++) {
                if (notes.item(i).isSameNode(note)) {
                    cur_pos = i;
                    break;
                }
            }
            // cur_pos now points just after the current note, and it is above 0 only when the note
            // was found.
            cur_pos++;
            if (cur_pos > 0) {
// 和音chordの次音
                Node parent = note.getParentNode();
                // Inside a chord, the chord's remaining notes are skipped. For notes [c0, c1, x],
                // where c0 and c1 share a chord, starting at c0 gives cur_pos 1; c1 has the same
                // parent and x does not, so cur_pos becomes 2. i may reach n, in which case no
                // later note exists.
                if(parent.getNodeName().equals("chord")) {
                    for (int i = cur_pos; i <= n; i++) {
                        if (i == n || !notes.item(i).getParentNode().isSameNode(parent)) {
                            cur_pos = i;
                            break;
                        }
                    }
                }
// 同じstaffの次音
                int staff0 = getStaffNum(note, ppw, i_part, i_measure);
                int voice0 = getVoiceNum(note, ppw, i_part, i_measure);
                // The first later note with equal staff and voice is returned as the note element
                // itself, even when it sits in a chord.
                for (int i = cur_pos; i < n; i++) {
                    int staff1 = getStaffNum(notes.item(i), ppw, i_part, i_measure);
                    int voice1 = getVoiceNum(notes.item(i), ppw, i_part, i_measure);
                    if (staff0 == staff1 && voice0 == voice1) {
                        if(notes.item(i).getParentNode().
                                getNodeName().equals("chord")) 
                            return notes.item(i);
                        else 
                            return notes.item(i);
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[106]");
            SystemCode.ExecCode = 1;
            return null;
        }
    }
    
    static Node getPrevNote(Node note, NodeList notes, 
                    PrintWriter pw, String part, String measure) {
       
        int cur_pos;
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
// 現在のnote位置を求める
            cur_pos = -1;
            int n = notes.getLength();
            for (int i = 0; i < n; i++) {
                if (notes.item(i).isSameNode(note)) {
                    cur_pos = i;
                    break;
                }
            }
            // The method proceeds only when the note was found; otherwise it returns null.
            if (cur_pos >= 0 && cur_pos < n) {
                cur_pos--; 
// 和音chordの前音
                Node parent = note.getParentNode();
                // Inside a chord, the scan moves back past notes sharing that chord. If the chord
                // starts the list, i reaches -1 and cur_pos becomes -1, so the loop below runs
                // zero times and the method returns null.
                if(parent.getNodeName().equals("chord")) {
                    for (int i = cur_pos; i >= -1; i--) {
                        if (i < 0 || !notes.item(i).getParentNode().isSameNode(parent)) {
                            cur_pos = i;
                            break;
                        }
                    }
                } 
// 同じstaffの前音
                int staff0 = getStaffNum(note, ppw, i_part, i_measure);
                int voice0 = getVoiceNum(note, ppw, i_part, i_measure);
                // The scan walks backward from cur_pos toward index 0 and stops at the first note
                // with equal staff and voice.
                for (int i = cur_pos; i >= 0; i--) {
                    int staff1 = getStaffNum(notes.item(i), ppw, i_part, i_measure);
                    int voice1 = getVoiceNum(notes.item(i), ppw, i_part, i_measure);
                    if (staff0 == staff1 && voice0 == voice1) {
                        // A match inside a chord yields the chord element, not the note, so
                        // callers search every note of that chord.
                        if(notes.item(i).getParentNode().
                                getNodeName().equals("chord")) 
                            return notes.item(i).getParentNode();
                        else 
                            return notes.item(i);
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[107]");
            SystemCode.ExecCode = 1;
            return null;
        }
        
    }
    /**
     * @description 該当するノードのstaff番号を求める（無ければ0）
     * @param node 該当のノード
     */
        
    static int getStaffNum(Node node, PrintWriter pw, String part, String measure) {
        
        NodeList staffs;
        int iStaff;
        
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            iStaff = 0;
            // getElementsByTagName searches all descendants and the first staff in document order
            // is used. Missing staff gives 0, and non-numeric text throws and gives -1.
            staffs = ((Element) node).getElementsByTagName("staff");
            if (staffs.getLength() > 0) {
                iStaff = Integer.parseInt(staffs.item(0).getTextContent());
            }
            return iStaff;
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[108]");
            SystemCode.ExecCode = 1;
            return -1;
        }
        
    }

    static int getVoiceNum(Node node, PrintWriter pw, String part, String measure) {
        
        NodeList voices;
        int iVoice;
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            iVoice = 0;
            // Same rule as getStaffNum: the first voice descendant is used, 0 if there is none,
            // and -1 if its text is not an integer.
            voices = ((Element) node).getElementsByTagName("voice");
            if (voices.getLength() > 0) {
                iVoice = Integer.parseInt(voices.item(0).getTextContent());
            }
            return iVoice;
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[109]");
            SystemCode.ExecCode = 1;
            return -1;
        }
        
    }
    
    static void copyAttributes(Node src, Element dst, 
                PrintWriter pw, String part, String measure) {
        int n_attrs;
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            // getAttributes is null for non-element nodes, so such a src throws and is reported.
            // Same-named attributes already on dst are overwritten.
            NamedNodeMap attrs = src.getAttributes();
            n_attrs = attrs.getLength();
            if (n_attrs > 0) {
                for(int i=0; i<n_attrs; i++) {
                    dst.setAttribute(attrs.item(i).getNodeName(), 
                            attrs.item(i).getNodeValue());
                }
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[110]");
            SystemCode.ExecCode = 1;
        }
        
    }
    
    /**
     * "_" で始まる属性を除いて属性をコピーする
     * @param src 
     * @param dst
     * @param pw
     * @param part
     * @param measure 
     */
    static void copyMusicXmlAttr(Node src, Element dst, 
                PrintWriter pw, String part, String measure) {
        int n_attrs;
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            NamedNodeMap attrs = src.getAttributes();
            n_attrs = attrs.getLength();
            if (n_attrs > 0) {
                for(int i=0; i<n_attrs; i++) {
                    // Attribute names are non-empty, so substring(0, 1) is safe here; "_type-r" is
                    // skipped while "type-r" is copied.
                    if (!attrs.item(i).getNodeName().substring(0, 1).equals("_")) {
                        dst.setAttribute(attrs.item(i).getNodeName(), 
                                attrs.item(i).getNodeValue());
                    }
                }
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[111]");
            SystemCode.ExecCode = 1;
        }
    }
    
    
    /**
     * @description nodeノード以下のxmlドキュメントをコピーする
     * @param node コピーノード
     * @param doc ドキュメント
     * @return node ノード
     */
        
    static Node createCopy(Node node, Document doc, 
                PrintWriter pw, String part, String measure) {
        
        int n;
        Node node2;
        Element newNode;

        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            String nodeName = node.getNodeName();
            // Element children are copied recursively with all attributes, and the result is
            // created in doc without being attached to it.
            newNode = doc.createElement(nodeName);
            copyAttributes(node, newNode, ppw, i_part, i_measure);
            NodeList nodes = node.getChildNodes();
            n = nodes.getLength();
            // A childless element gets its text content, which is empty for an element with no
            // children.
            if(n == 0) {
                String text = node.getTextContent();
                if(text != null) {
                    newNode.setTextContent(text);
                }
            } else {
                for(int i=0; i<n; i++) {
                    if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        node2 = createCopy(nodes.item(i), doc, ppw, i_part, i_measure);
                        newNode.appendChild(node2);
                    } else {
                        // Non-element children are copied only when they are the sole child, as
                        // the node's whole text. <step>C</step> keeps "C", but whitespace or
                        // comment nodes beside child elements are dropped.
                        if(n == 1) {
                            String text = node.getTextContent();
                            newNode.setTextContent(text);
                        }
                    }
                } 
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[112]");
            SystemCode.ExecCode = 1;
            return null;
        }
        return newNode;
    }

    /**
     * "_" で始まる属性を除いてnodeノード以下をコピーする
     * @param node
     * @param doc
     * @return 
     */
    static Node copyWithoutSIDMattr(Node node, Document doc, 
                PrintWriter pw, String part, String measure) {
        
        int n;
        Node node2;
        Element newNode;
        String text;
        
        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            String nodeName = node.getNodeName();
            // A top-level text or comment node yields null; recursion below only visits element
            // children.
            if (nodeName.equals("#comment") || nodeName.equals("#text")) {
                return null;
            }
            newNode = doc.createElement(nodeName);
            // This differs from createCopy only in skipping attributes whose names start with "_",
            // at every level of the copy.
            copyMusicXmlAttr(node, newNode, ppw, i_part, i_measure);
            NodeList nodes = node.getChildNodes();
            n = nodes.getLength();
            if(n == 0) {
                text = node.getTextContent();
                if(text != null) {
                    newNode.setTextContent(text);
                }
            } else {
                for(int i=0; i<n; i++) {
                    if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        node2 = copyWithoutSIDMattr(nodes.item(i), doc, ppw, i_part, i_measure);
                        newNode.appendChild(node2);
                    } else {
                        if(n == 1) {
                            text = node.getTextContent();
                            newNode.setTextContent(text);
                        }
                    }
                } 
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[113]");
            SystemCode.ExecCode = 1;
            return null;
        }
        return newNode;
    }

    /**
     * @description nodeノード以下のxmlドキュメントをコピーする
     * @param node コピーノード
     * @param doc ドキュメント
     * @return node ノード
     */
        
    static Node copyWithSIDMattr(Node node, Document doc, 
                PrintWriter pw, String part, String measure) {
        
        int n;
        Node node2;
        Element newNode;

        ppw = pw;
        i_part = part;
        i_measure = measure;
        
        try {
            String nodeName = node.getNodeName();
            newNode = doc.createElement(nodeName);
            // All attributes, including those starting with "_", are copied; the recursion calls
            // this method, so the whole subtree keeps them.
            copyAttributes(node, newNode, ppw, i_part, i_measure);
            NodeList nodes = node.getChildNodes();
            n = nodes.getLength();
            if(n == 0) {
                String text = node.getTextContent();
                if(text != null) {
                    newNode.setTextContent(text);
                }
            } else {
                for(int i=0; i<n; i++) {
                    if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        node2 = copyWithSIDMattr(nodes.item(i), doc, ppw, i_part, i_measure);
                        newNode.appendChild(node2);
                    } else {
                        if(n == 1) {
                            String text = node.getTextContent();
                            newNode.setTextContent(text);
                        }
                    }
                } 
            }
        } catch(Exception e) {
            ppw.println("W000001 " + "第" + i_part +
                    "パート" + i_measure + 
                    "小節で予期せぬエラーが発生しました[114]");
            SystemCode.ExecCode = 1;
            return null;
        }
        return newNode;
    }

    /**
     * Walks up from the parent to the nearest part element and returns its id, or "" when there is
     * none. It does not update i_part.
     */
    static String getPartId(Node cur_node, PrintWriter pw){
        ppw =pw;
        String part_id;
        try{
            Node part_node = cur_node.getParentNode();
            part_id = "";
            while(part_node != null){
                if(part_node.getNodeName().equals("part")){
                    part_id = ((Element)part_node).getAttribute("id");
                    break;
                }
                part_node = part_node.getParentNode();
            }
            return(part_id);
        }catch(Exception e){
            ppw.println("W000006 パートID取得で予期せぬエラーが発生しました");
            SystemCode.ExecCode = 1;
            return("");
        }
    }

    /**
     * Walks up to the nearest measure element. number0 is preferred; number is used when number0
     * is missing or empty, since getAttribute gives "" for a missing attribute. number0="3" with
     * number="4" yields "3". Outside any measure, the result is "".
     */
    static String getMeasureNumber(Node cur_node, PrintWriter pw,String part){
        ppw =pw;
        i_part = part;
        String	measure_number; 
        try{
            Node measure_node = cur_node.getParentNode();
            measure_number = "";
            while(measure_node != null){
                if(measure_node.getNodeName().equals("measure")){
                    measure_number = ((Element)measure_node).getAttribute("number0");
                    if("".equals(measure_number)){
                        measure_number = ((Element)measure_node).getAttribute("number");
                    }
                    break;
                }
                measure_node = measure_node.getParentNode();
            }
            return(measure_number);
        }catch(Exception e){
            ppw.println("W000007 第"+i_part+"パート "+"小節ID取得で予期せぬエラーが発生しました");
            SystemCode.ExecCode = 1;
            return("");
        }
    }

}
