/*
 * Rewrites ending marks in a part's measures into start and stop pairs placed on barlines.
 * PreProcessingInEnding walks every part and measure of a document and, inside each melody, merges
 * several ending elements into one whose text joins their numbers. convert then works on one part
 * in two passes. The first pass trims each measure to its first ending and moves that ending to
 * the front or the end of its parent according to _d-start. The second pass replaces each non-stop
 * ending with a left barline holding an ending start, and adds an ending stop to a barline found
 * by GetNextBarline. Part and measure labels are kept in fields only for warning text, and each
 * method catches its own failures, prints a W000001 warning and sets SystemCode.ExecCode.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//小節終わりの endingの処理
public class GalreRix_Ending_g {
	/**
	 * Document used to create new barline and ending elements; PreProcessingInEnding replaces it
	 * with its own argument.
	 */
	private Document xml;
	private PrintWriter ppw;
	/**
	 * Part and measure labels, used only in warning messages.
	 */
	private String i_part;
	private String i_measure;
	public GalreRix_Ending_g(Document x) {
		xml=x;
	}
	public void convert(Node part,PrintWriter pw,String i_part_m) {
		
		ppw=pw;
		i_part=i_part_m;
		i_measure="";
		try {
			 //小節毎に処理
	        NodeList measures=((Element)part).getElementsByTagName("measure");
		   	for (int m=0;m<measures.getLength();m++) {
		   		Node measure=measures.item(m);
		   		// The label for warnings comes from number0, with number as the fallback.
		   		i_measure=((Element)measure).getAttribute("number0");
				if (i_measure=="") i_measure=((Element)measure).getAttribute("number");
		   		
		   		// getElementsByTagName searches all descendants, so endings inside nested elements
		   		// of the measure are gathered too.
		   		NodeList endings=((Element)measure).getElementsByTagName("ending");
		   		if (endings.getLength()==0) continue;
		   		//先頭以外のendingを削除する(NodeListは削除で詰まるので常に2番目を消す)
		   		for (int i=1;i<endings.getLength();i--,i++) {
		   			endings.item(i).getParentNode().removeChild(endings.item(i));
		   		}
		   		// Re-read after the removals, so the list holds just the surviving ending.
		   		endings=((Element)measure).getElementsByTagName("ending");
		   		//barline Node　取得
		   		NodeList barlines=((Element)measure).getElementsByTagName("barline");
		   		//endingを前後方向に移動
		   		MvNodeTo1stLast(endings);
		   		
		   	}
		   	//endingの Start Stop再構築
		   	for (int m=0;m<measures.getLength();m++) {
		   		// This second pass starts only after every measure has been trimmed and moved.
		   		Node measure=measures.item(m);
		   		i_measure=((Element)measure).getAttribute("number0");
				if (i_measure=="") i_measure=((Element)measure).getAttribute("number");
		   		NodeList endings=((Element)measure).getElementsByTagName("ending");
		   		if (endings.getLength()<1) continue;
		   		//Reconstruct Ending
		   		ReconstructAndEnding(endings);
		   	}
		
		} catch (Exception e) {
			// The bracketed number identifies the failing method: 35 to 40 are used in this class.
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[35]");
			SystemCode.ExecCode=1;
		}
		     
	}
	 
	/**
	 * Moves each given node within its parent: _d-start "0" puts it before the parent's current
	 * first child, and any other value, including a missing attribute, appends it as the last
	 * child.
	 */
	private void MvNodeTo1stLast(NodeList nodes) {
		try {
			if (nodes.getLength()<1) return;
			
			// Copied into an array because moving nodes reorders the live list.
			Node[] node_array=new Node[nodes.getLength()];
			for (int i=0;i<node_array.length;i++) node_array[i]=nodes.item(i);
			
			//小節内最初のnode
			Node first=node_array[0].getParentNode().getFirstChild();
			
			for (int i=0;i<node_array.length;i++) {
				Node node=node_array[i];
				String d_start=((Element)node).getAttribute("_d-start");
				if (d_start.equals("0")) node.getParentNode().insertBefore(node, first);
				else node.getParentNode().appendChild(node);
				
			}
			
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[36]");
			SystemCode.ExecCode=1;
		}
	}
	
	/**
	 * Turns each ending that is not a stop into a start on a new left barline and a matching stop
	 * on the barline from GetNextBarline. Both carry the ending's text as their number, so text
	 * "1,2" gives number="1,2" on each. Stop endings are left untouched.
	 */
	private void ReconstructAndEnding(NodeList endings) {
		try {
			if (endings.getLength()<1) return;
			
			// Copied into an array because the original endings are removed inside the loop.
			Node[] ending_array=new Node[endings.getLength()];
			for (int i=0;i<ending_array.length;i++) ending_array[i]=endings.item(i);
			
	   		for (int i=0;i<ending_array.length;i++) {
	   			Node ending=ending_array[i];
	   			
		   		String type=((Element)ending).getAttribute("type");
		   		if ("stop".equals(type)) continue;
		   		
				//endingの数字を取り出す
				String num=ending.getFirstChild().getNodeValue();
				//endingがついている小節の終わりのnodeを取得
				Node next=GetNextBarline(ending);
				
				//ending stopを作って挿入
				Node end=xml.createElement("ending");
				((Element)end).setAttribute("type", "stop");
				((Element)end).setAttribute("number", num);
				((Element)next).setAttribute("location", "right");
				next.appendChild(end);
				
				//ending startを作って挿入
				Node bar=xml.createElement("barline");
				((Element)bar).setAttribute("location", "left");
				Node end0=xml.createElement("ending");
				((Element)end0).setAttribute("type", "start");
				((Element)end0).setAttribute("number", num);
				bar.appendChild(end0);
				
				// The new left barline takes the ending's place in its parent, and then the ending
				// itself is removed.
				ending.getParentNode().insertBefore(bar, ending);
				ending.getParentNode().removeChild(ending);
	   		}
					
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[37]");
			SystemCode.ExecCode=1;
		}
	}
	
	/**
	 * Upper bound on the steps GetNextBarline takes while searching.
	 */
	final int num_search=10;
    /**
     * Starts at the ending's parent and walks forward. Text and comment nodes move to the next
     * sibling, and a measure without a barline moves on to its next sibling. The first measure
     * that contains a barline yields its first barline. Any other element name does not advance,
     * so the loop uses up its steps and reaches the fallback.
     */
    private Node GetNextBarline(Node node) {
		try {
			node=node.getParentNode();
			Node o_node=node;
			NodeList bars=null;
			int i=0;
			for (i=0;i<num_search;i++) {
				if (node==null) break;
				if (node.getNodeName().equals("#text") || node.getNodeName().equals("#comment")) node=node.getNextSibling();
				else if (node.getNodeName().equals("measure")) {
					//barlineを持つ小節まで進む
					bars=((Element)node).getElementsByTagName("barline");
					if (bars.getLength()>0) break;
					node=node.getNextSibling();
					if (node==null) break;
				}
		    }
			//見つからなければ小節末尾にbarlineを作り、_d_startに小節長を入れる
			if (i==num_search || bars==null || bars.getLength()==0) {
				Node bar=xml.createElement("barline");
				o_node.appendChild(bar);
				String dur=((Element)o_node).getAttribute("_dur");
				((Element)bar).setAttribute("_d_start", dur);
				return bar;
			}
			return bars.item(0);
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[38]");
			SystemCode.ExecCode=1;
			return null;
		}  
	   
	}
	
	//Ending 前処理用の関数
	 //ending normalのlistを再構築する

	 public void PreProcessingInEnding(Document xml1,PrintWriter pw) {
		 // Rebinds the document and the output so this pass can run on a document other than the
		 // constructor's.
		 xml=xml1;
		 ppw=pw;
		 i_part="";
		 i_measure="";
		  try {
			  //パート  毎に処理
			  NodeList parts=xml.getElementsByTagName("part");
			  for (int p=0;p<parts.getLength();p++) {
				  i_part=((Element)parts.item(p)).getAttribute("id");
				  //小節毎に処理
				  NodeList measures=((Element)parts.item(p)).getElementsByTagName("measure");
				  for (int m=0;m<measures.getLength();m++) {
					  Node measure=measures.item(m);
					  i_measure=((Element)measure).getAttribute("number0");
					  if (i_measure=="") i_measure=((Element)measure).getAttribute("number");
					  //melody毎に処理
					  NodeList melodys=((Element)measure).getElementsByTagName("melody");
					  for (int m1=0;m1<melodys.getLength();m1++) {
						  Node melody=melodys.item(m1);
						  ReconstEnding(melody);
					  }
				  }
			  }
		  }  catch (Exception e) {
			  ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[39]");
			  SystemCode.ExecCode=1;
		  }
	 }

	 /**
	  * Merges all endings of one melody into a single ending inserted where the first one stood.
	  * Numbers are joined with "-" when the earlier ending's _type-s is "-", and with ","
	  * otherwise; 1 (_type-s "-"), 3 and 5 give "1-3,5". _d-end and _d-start come from the last
	  * ending, and the _b-code values are concatenated in order. With one ending or none, nothing
	  * changes.
	  */
	 private  void ReconstEnding(Node melody) {
		 try {
			  NodeList endings=((Element)melody).getElementsByTagName("ending");
			  int num_endings=endings.getLength();
			  if (num_endings<=1) return;
			  
			  Node[] ending_array=new Node[num_endings];
			  String total_ending="";
			  String d_end="";
			  String d_start="";
			  String b_code_total="";
			  
			  //ending normalリスト最後のものの属性を保存
			  //ending数字リストを作成
			  for (int i=0;i<num_endings;i++) {
				  Node ending=endings.item(i);
				  ending_array[i]=ending;
				  
				  // Each ending's first child is read as its number text.
				  String ending_value=ending.getFirstChild().getNodeValue();
				  
				  d_end=((Element)ending).getAttribute("_d-end");
				  d_start=((Element)ending).getAttribute("_d-start");
				  
				  String b_code=((Element)ending).getAttribute("_b-code");
	    		  b_code_total+=b_code;
				  
				  total_ending+=ending_value;
				  
				  if (i<num_endings-1) {
					  if (((Element)ending).getAttribute("_type-s").equals("-")) total_ending+="-";
					  else total_ending+=",";
				  }
			  }
				  
			  //ending normalを再構築
			  Node new_ending=xml.createElement("ending");
			  // Inserted before the originals are removed, so the merged ending keeps the first
			  // one's position.
			  melody.insertBefore(new_ending, ending_array[0]);
			  ((Element)new_ending).setAttribute("_d-end", d_end);
			  ((Element)new_ending).setAttribute("_d-start", d_start);
			  ((Element)new_ending).setAttribute("_b-code", b_code_total);

			  new_ending.appendChild(xml.createTextNode(total_ending));
			  
			  //元あったnodeは消す
			  for (int i=0;i<num_endings;i++) melody.removeChild(ending_array[i]);
		  } catch (Exception e) {
			  ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[40]");
			  SystemCode.ExecCode=1;
		  }
	 }
}
