/*
 * Marks notes to be beamed together by adding beam="true" to their type element.
 * ChackAndChangeType flags each beat-group that holds an eighth note or comes right before one,
 * and hands the notes of every unflagged group to MakeBeamOnSubBeat. That method beams a run of
 * three to six equal 16th, 32nd or 64th notes, or a longer run that forms a matching tuplet.
 * Otherwise it splits the run by the numeric d-start and d-end attributes into halves, or into
 * thirds at the top level, recursing through at most three working levels.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * 拍内の音符を連桁として再構成する
 */
public class BeatGroupReconstruction {
	private Document xmldoc;
	private exec_paramter parameter;
	/**
	 * コンストラクタ
	 * 
	 */
	public BeatGroupReconstruction(Document xml, exec_paramter para) {
		super();
		xmldoc = xml;
		parameter = para;
	}
	
	// 連符，連桁の候補
	private String[] BeatGroupCand = {"16th","32nd","64th"};
	
	/**
	 * 奇数連符か連桁かを判断する
	 */
	public void ChackAndChangeType(Node Melody){

	    // getElementsByTagName searches all descendants, so beat-groups at any depth are counted,
	    // in document order.
	    NodeList beats =  ((Element)Melody).getElementsByTagName("beat-group");
	    // 8分音符を含むかのフラグ
	    boolean[] note8th = new boolean[beats.getLength()]; 
	    // 変数の初期化
	    for(int t = 0; t<beats.getLength();t++)note8th[t] = false; 

		// 8分音符を含んでいるかどうかを調べる
		int t,b;
		for(b=0;b<beats.getLength();b++){
		    NodeList types8;
		    // <beat-group>内のtypeを取得
		    types8 = ((Element)beats.item(b)).getElementsByTagName("type");
		    for(t=0;t<types8.getLength();t++)
		    	if(types8.item(t).getFirstChild().getNodeValue().equals("eighth"))break;
		    // t stays below the list length only when some type text is eighth.
		    if(t!=types8.getLength())note8th[b] = true;
		}
		// つぎの拍が8分音符を含むならフラグを立てる
		for(b=0;b<beats.getLength()-1;b++){
		    // Ascending order spreads a flag only one group back, since each check reads a flag
		    // this loop has not changed yet; flags F,F,T become F,T,T.
		    if(note8th[b+1]){
		        note8th[b] = true;
		    }
		}
		// 8分音符を含んでいない拍を対象に再構成
		for(b=0;b<beats.getLength();b++)
		    if(note8th[b] == false){
		        // beatの各要素を取得
		        Node beat = beats.item(b);
		        NodeList nodes = beat.getChildNodes();
		        // いまのbeatの音符を取得
		        Node nds[] = GetNote(nodes);
		        // Runs of fewer than three nodes are never beamed; MakeBeamOnSubBeat repeats the
		        // same limit at each level.
		        if(nds != null && nds.length>=3){
		            // 再構成に取りかかる
		            int dst = 99999,dend = 0;
		            try{dst = GetAttr(nds[0],"d-start");dend = GetAttr(nds[nds.length-1],"d-end");}
		            catch(java.lang.NumberFormatException e){}
		            MakeBeamOnSubBeat(nds,0);
		         }
		    }
	}
	
	/**
	 * 2分割、3分割による再構成
	 */
	private int MakeBeamOnSubBeat(Node[] note,int lv){

	    // サイズを調べる
	    if(note == null)return 0;
	    // The numerator comes from the measure around the first note and is read before the level
	    // check.
	    int beats = GetBeats(note[0]);
	    // lv starts at 0, so calls at levels 0, 1 and 2 do work and a call at level 3 returns at
	    // once.
	    if(lv>2)return 0;
	    lv++;

	    // 構成音符を調べて処理フラグを立てる
	    int n = 0;
	    if(note.length<3)return 0;

	    // n reaches the length only if every node is a note or chord; a forward or any other
	    // element ends the scan early and rules out beaming at this level.
	    for(n=0;n<note.length;n++){
	    	Node node = note[n];
	        String nodename = node.getNodeName();
	        if(!nodename.equals("note") && !nodename.equals("chord"))
	        	break;
	    }
	    NodeList types = ((Element)note[0]).getElementsByTagName("type");
	    if(types.getLength()<1)return 0;
	    // The first node's type text and dot count are what every later node must match.
	    String note1 = types.item(0).getFirstChild().getNodeValue();

	    // 構成音符の付点情報を取得
	    NodeList dots = ((Element)types.item(0).getParentNode()).getElementsByTagName("dot");
	    int dots1 = dots.getLength();
	    int t=0;
	    for(t=0;t<this.BeatGroupCand.length;t++)if(this.BeatGroupCand[t].equals(note1))break;

	    // 同じ音符か？
	    if(n == note.length && t != this.BeatGroupCand.length){
	    	// うち何個が同じ音符か？
	        for(t=1;t<note.length;t++){
	        	// Checked from the second node on; the loop breaks, leaving t short of the length,
	        	// at a missing type, a different type text, a different dot count or a rest.
	        	types = ((Element)note[t]).getElementsByTagName("type");
	            if(types.getLength()<1)break;
	            Node type = types.item(0);
		        if(!note1.equals(type.getFirstChild().getNodeValue()))
		        	break;
	            // 付点が同じか？
	            NodeList dotss = ((Element)type.getParentNode()).getElementsByTagName("dot");
	            if(dots1 != dotss.getLength())break;
	            // 休符か？
	            if(IsRest(type.getParentNode()))break;
	        }
	        
	        if(t == note.length){
	            int num_beat = t; // 構成音符数
	            // Three to six equal notes ignore tuplets: the loop starts at 1, so the first note
	            // is never marked, and a note whose time-modification has type start is skipped.
	            if(num_beat<7){
	                // 6音以下はTupletを無視
	                for(n=1;n<note.length;n++){
	                	Node node = note[n];
	                    String nodename = node.getNodeName();
	                    if(!nodename.equals("note") && !nodename.equals("chord"))
	                    	continue;
	                    NodeList times = ((Element)node).getElementsByTagName("time-modification");
	                    // typeにbeam属性を付ける
	                    if(times.getLength()<1)this.ChangeTypeToBeam(node);
	                    else {
	                        Element time = (Element)times.item(0);
	                        String timeType = time.getAttribute("type");
	                        if(!timeType.equals("start"))ChangeTypeToBeam(node);
	                    }
	                }
	                return 0;
	           }
	            else{
	                // ≧３連符でTupletか？
	                NodeList times = ((Element)note[0]).getElementsByTagName("time-modification");
	                // Seven or more notes are beamed only as a tuplet whose first
	                // time-modification child holds the count as text, e.g. 7 for seven notes;
	                // then each later note with a time-modification is marked, and otherwise
	                // control falls through to splitting.
	                if(times.getLength()<1 || !times.item(0).getFirstChild().getNodeValue().equals(String.valueOf(num_beat)))
	                    ;
	                else {
	                    // time-modificationを持つ音符のtypeにbeam属性を付ける
	                    for(n=1;n<note.length;n++){
	                    	Node node = note[n];
	                        String nodename = node.getNodeName();
	                        if(!nodename.equals("note") && !nodename.equals("chord"))continue;
	                        times = ((Element)node).getElementsByTagName("time-modification");
	                        if(times.getLength()<1)continue;
	                        else{
	                            this.ChangeTypeToBeam(node);
	                        }
	                    }
	                    return 0;

	                }
	            }
	        }
	    }
	    // 分割してサブルーチン
	    if(lv == 1 && beats % 3==0){
	        // Thirds apply only at the top call, where lv is now 1, and only when beats divides by
	        // three, including 0 when no beats value is found. Example: eight equal 32nds with
	        // beats 4 and no tuplet split into two runs of four, each then beamed from its second
	        // note.
	        MakeBeamOnSubBeat(GetNote3rd(note,0),lv);
	        MakeBeamOnSubBeat(GetNote3rd(note,1),lv);
	        MakeBeamOnSubBeat(GetNote3rd(note,2),lv);
	    }
	    else{
	        MakeBeamOnSubBeat(GetNote(note,true),lv);
	        MakeBeamOnSubBeat(GetNote(note,false),lv);
	    }
		return 0;
	}
	
	/**
	 * 拍子の分子を調べる
	 */
	private int GetBeats(Node beat) {

		Node measure = GetMeasure(beat);
	    if(measure == null)return 0;
	    // getAttribute gives an empty string for a missing beats attribute, which parseInt
	    // rejects, so the result is 0.
	    String beats = ((Element)measure).getAttribute("beats");
	    try{ return Integer.parseInt(beats);}
	    catch(java.lang.NumberFormatException e){return 0;}
	}
	
	/**
	 * measureを取得する
	 */
	private Node GetMeasure(Node node) {
		// Checks from the parent up to the fourth ancestor and gives null when none of them is a
		// measure.
		Node nd = node.getParentNode();
	    if(nd.getNodeName().equals("measure"))return nd;
	    nd = nd.getParentNode();

	    if(nd.getNodeName().equals("measure"))return nd;
	    nd = nd.getParentNode();
	    if(nd.getNodeName().equals("measure"))return nd;
	    nd = nd.getParentNode();
	    if(nd.getNodeName().equals("measure"))return nd;
		return null;
	}
	
	/**
	 * typeにbeam属性を付ける
	 */
	private void ChangeTypeToBeam(Node note) {
	    // type を取得する
		NodeList notes = ((Element)note).getElementsByTagName("type");
	    if(notes.getLength()<1)return;
	    // beam属性を設定する
	    ((Element)notes.item(0)).setAttribute("beam", "true");
		return;
	}
	/**
	 * <note>自体が休符かどうかを判断する
	 */
	private boolean IsRest(Node note) {
		    NodeList rests = ((Element)note).getElementsByTagName("rest");
		    if(rests.getLength() > 0)return true;
		return false;
	}
	/**
	 * 最初のbeatの音符を取得して構成音符の配列にいれる
	 */
	private Node[] GetNote(NodeList node) {
		
	    int num_note =0;
	    int n=0;
	    int note1st = 0;
	    // ns moves to each non-text node until the first note, chord or forward, so it ends on
	    // that node, and ne ends on the last such node; non-text nodes between them are kept
	    // whatever their kind.
	    int ns = 999999,ne =0;
	    for(n=0;n<node.getLength();n++){
	    	Node nodes = node.item(n);
	        String nodename = nodes.getNodeName();
	        if(!nodename.equals("#text")){
	            if(note1st == 0)
	            	ns = n;
	            if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){
	                note1st++;
	                ne = n;
	            }
	            if(note1st != 0){
	                num_note++;
	            }
	        }
	    }
	    if(num_note == 0)return null;
	    // Sized for the whole span including text nodes, then trimmed by copyOf: note, text, note,
	    // text, note gives 5 slots and 3 kept.
	    Node[] node_array = new Node[ne+1-ns];
	    num_note =0;
	    note1st = 0;
	    for(n=ns;n<ne+1;n++){
	    	Node nodes = node.item(n);
	        String nodename = nodes.getNodeName();
	        if(!nodename.equals("#text")){
	            if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){note1st++;}
	            if(note1st != 0){
	                node_array[num_note] = nodes;
	                num_note++;
	            }
	        }
	    }
		return java.util.Arrays.copyOf(node_array, num_note);
	}
	
	/**
	 * 3分割したうちpos番目の区間の音符を取得して配列にいれる
	 */
	private Node[] GetNote3rd(Node[] node, int pos) {

	    int num_note =0;
	    int n=0;
	    int dst = 99999,dend = 0;
	    try{dst = GetAttr(node[0],"d-start");dend = GetAttr(node[node.length-1],"d-end");}
	    catch(java.lang.NumberFormatException e){}
	    int ns = 999999,ne =0;
	    // Integer cut points at one and two thirds of the span. Example: d-start 0 and d-end 12
	    // give 0–4, 4–8 and 8–12; position 1 takes its end as the midpoint of its new start and
	    // the old end.
	    if(pos == 0)dend = (dend+2*dst)/3;
	    if(pos == 1){dst = (dend+2*dst)/3;dend = (dend + dst)/2;}
	    if(pos == 2)dst = (2*dend+dst)/3;

	    // ns is the first node of non-zero length starting at the cut start, and ne, after the
	    // increment, is one past the last such node ending at the cut end; a bound that is not
	    // found leaves the range empty.
	    for(ns=0;ns<node.length;ns++){
	    	Node nodes = node[ns];
	        String nodename = nodes.getNodeName();
	        int c_dst,c_dend;
	        if(!nodename.equals("#text")){
	            c_dst = GetAttr(nodes,"d-start");
	            c_dend = GetAttr(nodes,"d-end");
	            if(c_dst == c_dend || c_dst != dst)
	            	continue;
	            else break;
	        }
	    }
	    for(ne=node.length-1;ne>=0;ne--){
	    	Node nodes = node[ne];
	        String nodename = nodes.getNodeName();
	        int c_dst,c_dend;
	        if(!nodename.equals("#text")){
	            c_dst = GetAttr(nodes,"d-start");
	            c_dend = GetAttr(nodes,"d-end");
	            if(c_dst == c_dend || c_dend != dend)continue;
	            else break;
	        }
	    }
	    ne++;
	    for(n=ns;n<ne;n++){
	    	Node nodes = node[n];
	        String nodename = nodes.getNodeName();
	        if(!nodename.equals("#text")){
	            if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){num_note++;}
	        }
	    }
	    // Unlike GetNote on a NodeList, only note, chord and forward nodes are returned, and an
	    // empty range gives null.
	    if(num_note == 0)return null;
	    Node[] node_array = new Node[num_note];
	    num_note =0;
	    for(n=ns;n<ne;n++){
	    	Node nodes = node[n];
	        String nodename = nodes.getNodeName();
	        if(!nodename.equals("#text")){
	            if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){
	                node_array[num_note] = nodes;
	                num_note++;
	            }
	        }
	    }
		return node_array;
	}
	
	/**
	 * 2分割した前半(first)または後半の音符を取得して配列にいれる
	 */
	private Node[] GetNote(Node[] node,boolean first) {
		
	    int num_note =0;
	    int n=0;
	    int note1st = 0;
	    int dst = 99999,dend = 0;
	    try{dst = GetAttr(node[0],"d-start");dend = GetAttr(node[node.length-1],"d-end");}
	    catch(java.lang.NumberFormatException e){}
	    int ns = 999999,ne =0;
	    // The first half runs from the first note to the node ending exactly at the midpoint; a
	    // node ending past it first gives null, as a note would straddle the cut. Example: span
	    // 0–8, midpoint 4: ends at 2 and 4 are kept, while ends at 2 and 6 give null.
	    if(first){
	        dend = (dend+dst)/2;
	        for(n=0;n<node.length;n++){
	        	Node nodes = node[n];
		        String nodename = nodes.getNodeName();
	            if(!nodename.equals("#text")){
	                if(note1st == 0)ns = n;
	                if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){
	                    note1st++;
	                    ne = n;
	                }
	                if(note1st != 0){
	                    num_note++;
	                    if(dend == GetAttr(nodes,"d-end"))break;
	                    if(dend < GetAttr(nodes,"d-end"))return null;
	                }
	            }
	        }
	        if(num_note == 0)return null;
	        Node[] node_array = new Node[num_note];
	        num_note =0;
	        note1st = 0;
	        for(n=ns;n<ne+1;n++){
	        	Node nodes = node[n];
		        String nodename = nodes.getNodeName();
	            if(!nodename.equals("#text")){
	                if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){note1st++;}
	                if(note1st != 0){
	                    node_array[num_note] = nodes;
	                    num_note++;
	                    if(dend == GetAttr(nodes,"d-end"))break;
	                    if(dend < GetAttr(nodes,"d-end"))return null;
	                }
	            }
	        }
			return node_array;
	    }
	    else{
	        // The second half mirrors this, walking backward from the last note to the node
	        // starting exactly at the midpoint and giving null if one starts before it; with
	        // midpoint 4, starts at 6 and 4 are kept.
	        dst = (dend + dst)/2;
	        for(n=node.length-1;n>=0;n--){
	        	Node nodes = node[n];
		        String nodename = nodes.getNodeName();
	            if(!nodename.equals("#text")){
	                if(note1st == 0)ns = n;
	                if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){
	                    note1st++;
	                    ne = n;
	                }
	                if(note1st != 0){
	                    num_note++;
	                    if(dst == GetAttr(nodes,"d-start"))break;
	                    if(dst > GetAttr(nodes,"d-start"))return null;
	                }
	            }
	        }
	        if(num_note == 0)return null;
	        Node[] node_array = new Node[num_note];
	        // Filling from the last slot down while walking backward leaves the result in document
	        // order.
	        num_note--;
	        note1st = 0;
	        for(n=ns;n>=0;n--){
	        	Node nodes = node[n];
		        String nodename = nodes.getNodeName();
	            if(!nodename.equals("#text")){
	                if(nodename.equals("note") || nodename.equals("chord") || nodename.equals("forward")){note1st++;}
	                if(note1st != 0){
	                    node_array[num_note--] = nodes;
	                    if(dst == GetAttr(nodes,"d-start"))break;
	                    if(dst > GetAttr(nodes,"d-start"))return null;
	                }
	            }
	        }
			return node_array;
	    }
	}
	
	/**
	 * 属性値を数値で取得する
	 */
	private int GetAttr(Node node, String st) {
		try{return Integer.parseInt(((Element)node).getAttribute(st));}
	    catch(java.lang.NumberFormatException e){return -1;}
	}

}
