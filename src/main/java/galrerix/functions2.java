package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class functions2{
	static PrintWriter ppw;
	static String i_part;
	static String i_measure;

	/**
	 * Walks up from the parent of cur_node to the nearest "part" ancestor and returns its id.
	 * Returns "" when there is none, and also on any error, which sets ExecCode to 1.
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

	static String getMeasureNumber(Node cur_node, PrintWriter pw,String part){
		ppw =pw;
		// i_part is used only in the warning text below.
		i_part = part;
		String	measure_number; 
		try{
			Node measure_node = cur_node.getParentNode();
			measure_number = "";
			while(measure_node != null){
				if(measure_node.getNodeName().equals("measure")){
					// number0 wins; number is read only when number0 is missing or empty.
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
