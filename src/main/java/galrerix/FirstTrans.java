/*
 * Builds the body of a score-partwise output document from a parsed input document. TopLevel
 * copies header elements and the part list into the output root in a fixed order. It then walks
 * each input part and its measure children, creates matching part and measure elements, and hands
 * each measure's content to measureProc.travers. TopLevel must run first because it sets the log
 * writer and resets the position fields i_part and i_measure, which the steps pass to helpers and
 * use in warnings. Each step catches its own failure, logs a warning and sets SystemCode.ExecCode
 * to 1, so the later steps still run.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FirstTrans {
	/**
	 * Log writer set by TopLevel; it is passed on to functions.copyWithoutSIDMattr and
	 * measureProc.travers.
	 */
	private PrintWriter ppw;
	/**
	 * Id of the part being converted and the measure number shown to the user; both only feed
	 * warnings and helper calls, and they stay empty while the header is copied.
	 */
	private String i_part;
	private String i_measure;
	
	void TopLevel(Document inputDoc, Document outputDoc, PrintWriter pw){
		ppw = pw;
		i_part = "";
		i_measure = "";

		// Each copy_proc call appends to the root, so this call order fixes the order of these
		// elements in the output.
		copy_proc(inputDoc,outputDoc,"work");
		copy_proc(inputDoc,outputDoc,"movement-number");
		copy_proc(inputDoc,outputDoc,"movement-title");
		copy_proc(inputDoc,outputDoc,"identification");
		copy_proc(inputDoc,outputDoc,"defaults");
		copy_proc(inputDoc,outputDoc,"credit");

		part_list_proc(inputDoc, outputDoc);

		// パートごとの処理
		part_proc(inputDoc,outputDoc);
	}

	// パートごとの処理
	void part_proc(Document inputDoc, Document outputDoc){
		try {
			NodeList parts = inputDoc.getElementsByTagName("part");
			int n = parts.getLength();
			Element root = outputDoc.getDocumentElement();
		
			// One try wraps the whole loop, so an exception in any measure abandons every
			// remaining part and measure.
			for(int i=0; i < n; i++){
				// 出力設定
				Element part = outputDoc.createElement("part");
				String value = ((Element)(parts.item(i))).getAttribute("id");
				i_part = value;
				part.setAttribute("id",value);
				root.appendChild(part);
				
				// 入力設定(parts.item(i))
				NodeList children = parts.item(i).getChildNodes();
				int n_children = children.getLength();
				// Only direct children named measure are converted; any other child of the part is
				// skipped.
				for(int j=0; j < n_children; j++){
					Node measureNode = children.item(j);
					if(measureNode.getNodeName().equals("measure")){
						// 小節ごとの処理
						Element measure = outputDoc.createElement("measure");
						value = ((Element)measureNode).getAttribute("number");
						// number0, when set, holds the measure number from before renumbering and
						// is preferred for messages; the output measure still gets the number
						// attribute unchanged.
						i_measure = ((Element)measureNode).getAttribute("number0");
						if( i_measure.equals("") ){
							i_measure = ((Element)measureNode).getAttribute("number");
						}
						measure.setAttribute("number",value);
						
						// プリプロセッサから与えられた分解能を設定する
						value = ((Element)measureNode).getAttribute("_divisions");
						// The divisions element is appended before travers runs, so it becomes the
						// first child of the measure.
						if( !value.equals("")){
							Element attributes = outputDoc.createElement("attributes");
							Element divisions = outputDoc.createElement("divisions");
							divisions.setTextContent(value);
							attributes.appendChild(divisions);
							measure.appendChild(attributes);
						}
						measureProc.travers(measureNode, outputDoc, measure,ppw,i_part,i_measure);			
						
						part.appendChild(measure);
					}
				}
			}
		}catch(Exception e){

			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[1]");
			SystemCode.ExecCode=1;
		}
	}

	// タイトルが1つだけある場合にmovement-titleとして出力
	void title_proc(Document inputDoc, Document outputDoc){
		try {
			NodeList titles = inputDoc.getElementsByTagName("title");
			int n = titles.getLength();
			if(n == 1){
				String titleContent = titles.item(0).getTextContent();
				Element root = outputDoc.getDocumentElement();
				Element title = outputDoc.createElement("movement-title");
				title.setTextContent(titleContent);
				root.appendChild(title);
			}
		}catch(Exception e){
			ppw.println("W000002 ヘッダー部で予期せぬエラーが発生しました");
			SystemCode.ExecCode=1;
		}
	}

	void part_list_proc(Document inputDoc, Document outputDoc){
		copy_proc(inputDoc,outputDoc,"part-list");
	}

	// 指定タグの要素をSIDM属性を除いて出力文書にコピー
	void copy_proc(Document inputDoc, Document outputDoc, String TagName){
		try {
			NodeList lists = inputDoc.getElementsByTagName(TagName);
			int n = lists.getLength();
			if(n > 0){
				for(int i=0; i < n; i++){
					// Every element with this tag anywhere in the input is copied in document
					// order; if none is found, nothing is appended.
					Node node = functions.copyWithoutSIDMattr(lists.item(i), outputDoc, ppw, i_part, i_measure);
					Element root = outputDoc.getDocumentElement();
					root.appendChild(node);
				}
			}
		}catch(Exception e){
			ppw.println("W000002 ヘッダー部で予期せぬエラーが発生しました");
			SystemCode.ExecCode=1;
		}
	}
}
