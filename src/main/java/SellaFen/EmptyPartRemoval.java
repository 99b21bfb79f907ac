/*
 * Walks every measure element in a DOM document and drops empty parts. A measure may span numbers
 * "number" to "number_end", and its measure_duration, righthand and lefthand elements are grouped
 * into parts of npl entries each. A part is empty when neither hand holds a non-rest note or a
 * word, and such a part is removed by deleting sibling nodes from its measure_duration onward. A
 * measure whose parts are all empty is removed outright, except the first measure, which keeps its
 * first part. The first kept part gets its symbol prefix replaced by the text taken from part 0,
 * and when parameter.AbrrName is 1, kept symbols also pass through Remove47AtAbbrName.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class EmptyPartRemoval {
		
	public void RmoveEmptyParts(Document xmldoc,exec_paramter parameter){
		int m,i;
		
		// getElementsByTagName returns a live list, so removing a measure shifts later items down,
		// which is why m is decremented after a removal.
		NodeList measures = xmldoc.getElementsByTagName("measure");
		
		for(m=0;m<measures.getLength();m++){
			Node measure = measures.item(m);
			
			int num1st = Integer.parseInt(((Element)measure).getAttribute("number"));
			String s_nume = ((Element)measure).getAttribute("number_end");
			int npl = 1; // number of the measures
			if (!s_nume.equals("")){
				// For number 5 and number_end 7, npl is 3.
				npl = Integer.parseInt(s_nume)-num1st+1;
			}
// determine whether a measure is empty and the 1st measure number
			NodeList measure_durations = ((Element)measure).getElementsByTagName("measure_duration");
			// With 6 measure_duration elements and npl 3, ms is 2, and md_s takes items 0 and 3.
			int ms = measure_durations.getLength()/npl; // number of the measure_ duration

			NodeList rights =  ((Element)measure).getElementsByTagName("righthand");
			NodeList lefts =  ((Element)measure).getElementsByTagName("lefthand");
			
			Node[] md_s = new Node[ms];
			// Hand entries for part i sit at indexes i*npl to i*npl+npl-1.
			Node[] right_s = new Node[ms*npl];
			Node[] left_s = new Node[ms*npl];
			boolean[] rms = new boolean[ms];// remove list

			for(i=0;i<ms;i++){
				md_s[i] = measure_durations.item(i*npl);
				rms[i] = false;
			}
			for(i=0;i<ms*npl;i++){
				right_s[i] = rights.item(i);
				left_s[i]  = lefts.item(i);
			}
			// This is the text before the first "4347" in part 0's right-hand symbol, or "" if
			// that symbol has none; l_num is its length.
			String m_number = GetMeasureNumber(right_s[0]);
			int l_num = m_number.length();
			
			// judgement about empty part
			for(i=0;i<ms;i++){
				// A part is kept if either hand shows content in any of its npl entries.
				if ( FindNoteAndWord(right_s,i,npl) || FindNoteAndWord(left_s,i,npl) ) continue;
				else rms[i] = true; // remove this empty part 
			}
			// judge whether all the measures are empty
			boolean em_m = true; 
			for(i=0;i<ms;i++){
				if (rms[i] == false){
					em_m = false;
					break;
				}
			}
			if (em_m){ // the null measures continue 
				// The first measure is never removed; instead its part 0 is forced to stay.
				if (m != 0){
					measure.getParentNode().removeChild(measure);
					m--;
					continue;
				}// keep the 1st measure // remove it
				else{ // em_m must be true
					rms[0] = false;
					em_m=false;
				}
			}
			
//=========== transformation of the remove section ================================
			boolean first = true;
			// The last part is handled after this loop, because it has no following
			// measure_duration to stop at.
			for(i=0;i<ms-1;i++){
				if (rms[i]){  // remove this measure
					Node cur_node = md_s[i];
					Node next_node;
					// Deletes nodes from this part's measure_duration up to, but not including,
					// the next part's, capped at 1000 nodes.
					for(int j=0;j<1000;j++){
						if (cur_node.isSameNode(md_s[i+1])) break;
						next_node = cur_node.getNextSibling();
						cur_node.getParentNode().removeChild(cur_node);
						cur_node = next_node;
					}
				}
				else{
					if (first){
						String sym = "";
						// The symbol is read from the right hand unless that entry's type is
						// "dummy", in which case the left hand is used.
						if (!((Element)right_s[i*npl]).getAttribute("type").equals("dummy")){
							sym = ((Element)right_s[i*npl]).getAttribute("symbol");
							//AbrNum
							if (parameter.AbrrName==1){
								sym = Remove47AtAbbrName(sym);
							}
							// Swaps the first l_num characters for part 0's prefix; with m_number
							// "AB", the symbol "CD4347x" becomes "AB4347x".
							sym = sym.substring(l_num);
							sym = m_number + sym;
							((Element)right_s[i*npl]).setAttribute("symbol", sym);
						}
						else{
							sym = ((Element)left_s[i*npl]).getAttribute("symbol");
							//AbrNum
							if (parameter.AbrrName==1){
								sym = Remove47AtAbbrName(sym);
							}
							sym = sym.substring(l_num);
							sym = m_number + sym;
							((Element)left_s[i*npl]).setAttribute("symbol", sym);
						}
						first = false;
					}
					else{
						if (parameter.AbrrName==1){
							String sym = "";
							if (!((Element)right_s[i*npl]).getAttribute("type").equals("dummy")){
								sym = ((Element)right_s[i*npl]).getAttribute("symbol");
								
								sym = Remove47AtAbbrName(sym);
								(((Element)right_s[i*npl])).setAttribute("symbol", sym);
							}
							else{
								sym = ((Element)left_s[i*npl]).getAttribute("symbol");
								
								sym = Remove47AtAbbrName(sym);
								(((Element)left_s[i*npl])).setAttribute("symbol", sym);
							}
						}
					} 
				}
			}
			// final treatment
			if (rms[ms-1]){ // remove this measure
				Node cur_node = md_s[ms-1];
				Node next_node;
				for(int j=0;j<1000;j++){
					// With no next part to stop at, deletion runs until the parent's children run
					// out.
					if (cur_node == null) break;
					next_node = cur_node.getNextSibling();
					cur_node.getParentNode().removeChild(cur_node);
					cur_node = next_node;
				}
			}
			else if (first){
				String sym = "";
				if (!((Element)right_s[(ms-1)*npl]).getAttribute("type").equals("dummy")){
					sym = ((Element)right_s[(ms-1)*npl]).getAttribute("symbol");
				}
				else{
					sym = ((Element)left_s[(ms-1)*npl]).getAttribute("symbol");
				}
				 //AbrNum
				if (parameter.AbrrName==1){
					sym = Remove47AtAbbrName(sym);
				}
				sym = sym.substring(l_num);
				sym = m_number + sym;
				if (!((Element)right_s[(ms-1)*npl]).getAttribute("type").equals("dummy")){
					((Element)right_s[(ms-1)*npl]).setAttribute("symbol", sym);
				}
				else{
					((Element)left_s[(ms-1)*npl]).setAttribute("symbol", sym);
				}
			}
			else{ // abbrname
				if (parameter.AbrrName==1){
					String sym = "";
					if (!((Element)right_s[(ms-1)*npl]).getAttribute("type").equals("dummy")){
						sym = ((Element)right_s[(ms-1)*npl]).getAttribute("symbol");
						sym = Remove47AtAbbrName(sym);
						(((Element)right_s[(ms-1)*npl])).setAttribute("symbol", sym);
					}
					else{
						sym = ((Element)left_s[(ms-1)*npl]).getAttribute("symbol");
						sym = Remove47AtAbbrName(sym);
						(((Element)left_s[(ms-1)*npl])).setAttribute("symbol", sym);
					}
				}
			}
		}
	}
	
	/**
	 * Only the first "4347" is affected: its "47" is dropped, so "x4347y" becomes "x43y".
	 */
	private String Remove47AtAbbrName(String s){
		int num = s.length();
		int ip = s.indexOf("4347");
		if (ip == -1) return s;
		if (num >= ip+4) return s.substring(0,ip+2)+s.substring(ip+4);
		else return s.substring(0,ip+2);
	}
	
	
	boolean FindNoteAndWord(Node[] node,int n,int num){
		int sum = 0,i;
		// Checks only the entries of part n, from n*num to n*num+num-1.
		for(i=num*n;i<num*n+num;i++){
			NodeList notes = ((Element)node[i]).getElementsByTagName("note");
			NodeList rests = ((Element)node[i]).getElementsByTagName("rest");
			// Any note count that differs from the rest count signals content.
			if (notes.getLength() != rests.getLength())
				return true;
			NodeList words = ((Element)node[i]).getElementsByTagName("word-full");
			if (words.getLength() != 0)
				return true;
			words = ((Element)node[i]).getElementsByTagName("word-abbr");
			if (words.getLength() != 0)
				return true;
		}
		return false;
	}
	
	String GetMeasureNumber(Node r_1st){
		String Sym = ((Element)r_1st).getAttribute("symbol");
		int s_num = Sym.indexOf("4347");
		if (s_num < 0) return "";
		Sym = Sym.substring(0,s_num);
		return Sym;
	}
}
