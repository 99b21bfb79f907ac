/*
 * Prunes empty parts from each measure element of a DOM score and then fixes the braille
 * measure-number prefix of the parts that remain. For every measure, RmoveEmptyParts splits its
 * measure_duration, righthand and lefthand descendants into pages of mes_num measures each. It
 * asks FindNoteAndWord whether either hand of a page holds notes or words, and marks the other
 * pages for removal. Marked pages are cut out as sibling runs starting at their measure_duration,
 * and a measure with nothing left is dropped whole unless it is the first. GetMeasureNumber reads
 * the number prefix before pruning so the first surviving page can be given it, and
 * Remove47AtAbbrName trims symbols when AbrrName is 1.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * 空パート削除クラス．
 *
 */
class EmptyPartRemoval {
	
	
	/**
	 * Mutates doc in place, and the measure NodeList is live, so removing a measure shifts later
	 * indexes down. Every measure needs a numeric num_seq attribute, or parseInt throws.
	 */
	public void RmoveEmptyParts(Document doc, exec_paramter pr) {

		NodeList measure_nodes = doc.getElementsByTagName("measure");
		for(int mi=0; mi<measure_nodes.getLength(); mi++) {
			Node mes_node = measure_nodes.item(mi);
			int mes_number1= Integer.parseInt(((Element)mes_node).getAttribute("num_seq"));
			int mes_num = 1;
			String endString = ((Element)mes_node).getAttribute("number_end");
			if(!endString.equals("")) {
				// A range such as num_seq=5 and number_end=7 gives mes_num=3; with no number_end
				// the element counts as one measure.
				mes_num = Integer.parseInt(endString)-mes_number1+1;
			}
			NodeList mdnl = ((Element)mes_node).getElementsByTagName("measure_duration");
			// Integer division, so 6 measure_duration elements with mes_num=3 give page_num=2, and
			// any remainder is dropped.
			int page_num = mdnl.getLength()/mes_num;
			NodeList nl_rh = ((Element)mes_node).getElementsByTagName("righthand");
			NodeList nl_lh = ((Element)mes_node).getElementsByTagName("lefthand");
			// md keeps one start node per page, while rh and lh are flat arrays indexed
			// page*mes_num+measure, so page 1 with mes_num=3 uses entries 3 to 5.
			Node[] md = new Node[page_num];		
			Node[] rh = new Node[page_num*mes_num];		
			Node[] lh = new Node[page_num*mes_num];		
			boolean[] rm = new boolean[page_num];		
			for(int i=0; i<page_num; i++) {
				md[i] = mdnl.item(i*mes_num);
				rm[i] = false;
			}
			for(int i=0; i<page_num*mes_num; i++) {
				rh[i] = nl_rh.item(i);
				lh[i] = nl_lh.item(i);
			}
			
			// Read before anything is removed, since page 0 may be deleted below and its prefix is
			// later copied onto the first page that survives.
			String mes_number = GetMeasureNumber(rh[0]);
			if(mes_number.equals("")) {
				mes_number = GetMeasureNumber(lh[0]);
			}
			int mes_number_len = mes_number.length();

			//とりあえずチェック
			//1つでも音符とワードがあったら削除しない
			for(int i=0; i<page_num; i++) {
				// A page is kept if either hand has content in any one of its measures.
				if(FindNoteAndWord(rh, i, mes_num) 
					|| FindNoteAndWord(lh, i, mes_num)) {
					//OK
					
				}else {
					rm[i] = true;
				}
			}

			//全消去チェック
			//どのページも音符＋音楽用語が無ければ最初のページを残して全消し
			boolean all_erace = true;
			for(int i=0; i<page_num; i++) {
				if(!rm[i]) {
					all_erace = false;
					break;
				}
			}
			if(all_erace) {
				// The first measure is never removed whole; its page 0 is kept instead.
				if(mi==0) {
					//最初の小節は残す
					rm[0] = false;
					all_erace = false;
				}else {
					//小節ごと消して次の小節へ
					Node parent = mes_node.getParentNode();
					parent.removeChild(mes_node);
					//NodeListは削除で詰まるので同じ添字を再度処理する
					mi--;
					continue;
				}
			}


			
			// Only the first kept page gets its measure-number prefix replaced; later kept pages
			// are only trimmed.
			boolean firstflag = true;//最初発見
			//実削除
			for(int i=0; i<page_num-1; i++) {
				if(rm[i]) {
					//削除
					Node cur_node = md[i];
					int lp = 0;
					// Removes the siblings from this page's measure_duration up to, but not
					// including, the next page's measure_duration, so at most 1000 nodes go per
					// page.
					while(lp<1000) {//怖いからとりあえず1000ループまでのガード
						if(!cur_node.isSameNode(md[i+1])) {
							Node next_node = cur_node.getNextSibling();
							Node parent = cur_node.getParentNode();
							parent.removeChild(cur_node);
							cur_node = next_node;
							lp++;
						}else {
							break;
						}
					}
				}else {
					//削除しない
					if(firstflag) {
						//最初発見
						String symbol = "";
						// When the right hand of the page's first measure has type dummy, the left
						// hand's symbol is edited instead.
						if(!((Element)rh[i*mes_num]).getAttribute("type").equals("dummy")) {
							symbol = ((Element)rh[i*mes_num]).getAttribute("symbol");
							//省略名
							if(pr.AbrrName==1) {
								symbol = Remove47AtAbbrName(symbol);
							}
							// Swaps the first mes_number_len characters for page 0's prefix, so
							// with mes_number "12" a symbol "99435" becomes "12435".
							symbol = symbol.substring(mes_number_len);
							symbol = mes_number + symbol;
							((Element)rh[i*mes_num]).setAttribute("symbol", symbol);
						}else {
							symbol = ((Element)lh[i*mes_num]).getAttribute("symbol");
							//省略名
							if(pr.AbrrName==1) {
								symbol = Remove47AtAbbrName(symbol);
							}
							symbol = symbol.substring(mes_number_len);
							symbol = mes_number + symbol;
							((Element)lh[i*mes_num]).setAttribute("symbol", symbol);
						}
						firstflag = false;
					}else {
						//番号略称
						if(pr.AbrrName==1) {
							String symbol = "";
							if(!((Element)rh[i*mes_num]).getAttribute("type").equals("dummy")) {
								symbol = ((Element)rh[i*mes_num]).getAttribute("symbol");
								symbol = Remove47AtAbbrName(symbol);
								((Element)rh[i*mes_num]).setAttribute("symbol", symbol);
							}else {
								symbol = ((Element)lh[i*mes_num]).getAttribute("symbol");
								symbol = Remove47AtAbbrName(symbol);
								((Element)lh[i*mes_num]).setAttribute("symbol", symbol);
							}
						}
					}
				}
			}
			// The last page has no following start node, so its run is removed up to the end of
			// the siblings.
			int i=page_num-1;
			if(rm[i]) {
				//削除
				Node cur_node = md[i];
				int lp = 0;
				while(lp<1000) {
					// getNextSibling gives null after the parent's last child, which ends the
					// removal.
					if(cur_node != null) {
						Node next_node = cur_node.getNextSibling();
						Node parent = cur_node.getParentNode();
						parent.removeChild(cur_node);
						cur_node = next_node;
						lp++;
					}else {
						break;
					}
				}
			}else {
				//削除しない
				if(firstflag) {
					//最初発見
					String symbol = "";
					if(!((Element)rh[i*mes_num]).getAttribute("type").equals("dummy")) {
						symbol = ((Element)rh[i*mes_num]).getAttribute("symbol");
						//省略名
						if(pr.AbrrName==1) {
							symbol = Remove47AtAbbrName(symbol);
						}
						symbol = symbol.substring(mes_number_len);
						symbol = mes_number + symbol;
						((Element)rh[i*mes_num]).setAttribute("symbol", symbol);
					}else {
						symbol = ((Element)lh[i*mes_num]).getAttribute("symbol");
						//省略名
						if(pr.AbrrName==1) {
							symbol = Remove47AtAbbrName(symbol);
						}
						symbol = symbol.substring(mes_number_len);
						symbol = mes_number + symbol;
						((Element)lh[i*mes_num]).setAttribute("symbol", symbol);
					}
					firstflag = false;
				}else {
					//番号略称
					if(pr.AbrrName==1) {
						String symbol = "";
						if(!((Element)rh[i*mes_num]).getAttribute("type").equals("dummy")) {
							symbol = ((Element)rh[i*mes_num]).getAttribute("symbol");
							symbol = Remove47AtAbbrName(symbol);
							((Element)rh[i*mes_num]).setAttribute("symbol", symbol);
						}else {
							symbol = ((Element)lh[i*mes_num]).getAttribute("symbol");
							symbol = Remove47AtAbbrName(symbol);
							((Element)lh[i*mes_num]).setAttribute("symbol", symbol);
						}
					}
				}
			}


		}

	}

	/** 
	 * abbr_name=1のとき、"4347"の"47"を消去
	 * @param symbol 点字シンボル文字列
	 * @return "47"を消去した文字列
	 */
	private String Remove47AtAbbrName(String symbol) {
		int orgLen = symbol.length();
		// Keeps the "43" and drops the "47" of the first "4347", so "124347ab" gives ind=2 and
		// "1243ab"; without "4347" the input comes back unchanged.
		int ind = symbol.indexOf("4347");
		
		if(ind==-1) {
			return symbol;
		}
		
		if(orgLen>=ind+4) {
			String symbol1 = symbol.substring(0, ind+2);
			String symbol2 = symbol.substring(ind+4);
			return symbol1 + symbol2;
		}else {
			return symbol.substring(0, ind+2);
		}
	}

	/**
	 * 音符・休符と音楽用語を発見メソッド
	 * 音楽用語としてfullとabbrを両方見るのはベスト出ないが。。。
	 * @param nl_rh 手のノード配列
	 * @param i1 ページ番号
	 * @param i2 1ページあたりの小節数
	 * @return 音符または音楽用語があればtrue
	 */
	boolean FindNoteAndWord(Node[] nl_rh, int i1, int i2) {
		int i;

		// Checks the i2 hand elements of page i1, entries i1*i2 through i1*i2+i2-1, and stops at
		// the first sign of content.
		for(i=i2*i1; i<i2*i1+i2; i++){
			NodeList note = ((Element)nl_rh[i]).getElementsByTagName("note");
			NodeList rest = ((Element)nl_rh[i]).getElementsByTagName("rest");
			// The counts include all descendants, and equal note and rest counts, zero of each
			// included, leave the measure counted as empty unless a word is found.
			if(note.getLength() != rest.getLength()) {
				//音符と休符の数が違うから空ではないな
				//休符も同じ数
				return true;
			}
			NodeList wordful = ((Element)nl_rh[i]).getElementsByTagName("word-full");
			if(wordful.getLength()!=0) {
				//呼び名あるから空ではないな
				return true;
			}
			NodeList wordabbr = ((Element)nl_rh[i]).getElementsByTagName("word-abbr");
			if(wordabbr.getLength()!=0) {
				//省略呼び名あるから空ではないな
				return true;
			}
		}
		return false;
	}

	/**
	 * 小節番号を返す
	 * symbolの"4347"の手前まで、無ければ"8043"の2文字後までを返す
	 * @param node 手のノード
	 * @return 小節番号の文字列、見つからなければ空文字
	 */
	String GetMeasureNumber(Node node) {
		String symbol;
		int index;
		symbol = ((Element)node).getAttribute("symbol");
		// "124347..." yields "12", while "128043..." yields "1280" with the "80" kept; with
		// neither marker the result is empty.
		index = symbol.indexOf("4347");
		if(index < 0) {
			index = symbol.indexOf("8043");
			if(index < 0) {
				//"4347"も"8043"もない
				return "";
			}else {
				index+=2;
			}
		}
		symbol = symbol.substring(0, index);
		return symbol;
	}

}
