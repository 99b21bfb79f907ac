/*
 * Turns each tremolo-double mark in a measure into a pair of tremolo start and stop marks on two
 * consecutive notes or chords. For each tremolo-group, the first tremolo-double is removed, and
 * the code finds the note or chord that contains it and the next note or chord sibling. SetPrefix
 * then adds a tremolo element and a 2:1 time-modification to the prefix of each note involved. The
 * two nodes are moved out in front of the group, and the group is deleted. Each method catches its
 * own failures, prints a W000001 warning with the part and measure, and sets SystemCode.ExecCode.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GalreRix_TremoloDouble_g {
	/**
	 * Document used to create the new prefix, tremolo and time-modification elements.
	 */
	private Document xml_0 = null;
	private PrintWriter ppw;
	private String i_part;
	private String i_measure;
	
	public GalreRix_TremoloDouble_g(Document x) {
		xml_0=x;
	}
	public void  ConvertTremoloDouble(Node measure,PrintWriter pw,String i_part_m,String i_measure_m) {
		ppw=pw;
		i_part=i_part_m;
		i_measure=i_measure_m;
		try {
			//tremolo-group 取得
			NodeList tremolo_groups=((Element)measure).getElementsByTagName("tremolo-group");
			// The list is live, so removing a group shifts later groups down; the m-- at the end
			// of a completed pass makes the loop read the same index again. Groups skipped by
			// continue stay in the list and are passed over.
			for (int m=0;m<tremolo_groups.getLength();m++) {
				Node tremolo_group=tremolo_groups.item(m);
				NodeList tr_doubles=((Element)tremolo_group).getElementsByTagName("tremolo-double");
				if (tr_doubles.getLength()<1) continue;
				//tremolo-double
				Node tr_double=tr_doubles.item(0);
				//tremolo-double type={16th...}
				String n=((Element)tr_double).getAttribute("_type-s");
				//tremolo-doubleのparent note or chord
				Node prev_node=GetParentNoteOrChord(tr_double);
				//next node
				Node next_node=(prev_node==null) ? null : GetNextNoteAndChord(prev_node);
				
				// Nothing changes unless both the containing node and the following node are
				// found.
				if (prev_node==null || next_node==null) continue;
				
				//tr_double削除
				tr_double.getParentNode().removeChild(tr_double);
				
				//prev に tremolo start追加 
				//next に tremolo stop追加
				SetPrefix(prev_node, n,"start");
				SetPrefix(next_node, n,"stop");
				//移動
				//parent node
				Node tremolo_g=prev_node.getParentNode();
				// prev_node's parent is treated as the tremolo-group; both nodes are moved before
				// it in order, so they take its place.
				tremolo_g.getParentNode().insertBefore(prev_node, tremolo_g);
				tremolo_g.getParentNode().insertBefore(next_node, tremolo_g);
				//parent remove
				tremolo_g.getParentNode().removeChild(tremolo_g);
				
				m--;
			}
	        
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[41]");
			SystemCode.ExecCode=1;
		}
	}
	
	/**
	 * For a note, adds a tremolo of type stop_start with text n to its prefix, and replaces any
	 * time-modification in that prefix with actual 2 and normal 1. For a chord, it does the same
	 * for each note found under it.
	 */
	private void SetPrefix(Node note,String n,String stop_start) {
		try {
			if (note.getNodeName().equals("note")) {
				Node prefix=CheckAndCreatePrefix(note);
				prefix.appendChild(CreateTremolo(n, stop_start));
				//time_modi削除
				RmTimeModification(prefix);
				
				prefix.appendChild(CreateTimeModification("2","1"));
			}else if (note.getNodeName().equals("chord")) {
				NodeList notes=((Element)note).getElementsByTagName("note");
				for (int i=0;i<notes.getLength();i++) {
					SetPrefix(notes.item(i), n,stop_start);
				}
			}
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[42]");
			SystemCode.ExecCode=1;
		} 
	}
	
	/**
	 * Maximum number of ancestors GetParentNoteOrChord climbs.
	 */
	final int n=6;
	/**
	 * Climbs from the tremolo-double's parent. The first note found is returned, or that note's
	 * parent when the parent is a chord, so all notes of a chord are handled together. Returns
	 * null after 6 steps without finding a note.
	 */
	private  Node GetParentNoteOrChord(Node tr_double) {
		try {
			Node node=tr_double.getParentNode();
			for (int i=0;i<n;i++) {
				if (node.getNodeName().equals("note")) {
					if (node.getParentNode().getNodeName().equals("chord"))  return node.getParentNode();
					else return node;
				}else {
					node=node.getParentNode();
				}
			}
			return null;
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[43]");
			SystemCode.ExecCode=1;
			return null;
		} 
	}
	/**
	 * Checks up to 5 following siblings, skipping anything else such as text nodes, and returns
	 * the first note or chord. Returns null if the siblings run out or none is found.
	 */
	private  Node GetNextNoteAndChord(Node tr_double) {
		try {
			Node node=tr_double;
			for (int i=0;i<5;i++) {
				node=node.getNextSibling();
				if (node==null) return null;
				String node_name=node.getNodeName();
				if (node_name.equals("note") ) return node ;
				if (node_name.equals("chord")) return node ;
			}
			return null;
		} catch (Exception e) {
			ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[44]");
			SystemCode.ExecCode=1;
			return null;
		} 
	}
	
	 /**
	  * The same search as GetNextNoteAndChord, but over previous siblings.
	  */
	 private  Node GetPrevNoteAndChord(Node tr_double) {
		 try {
			 Node node=tr_double;
				for (int i=0;i<5;i++) {
					node=node.getPreviousSibling();
					if (node==null) return null;
					String node_name=node.getNodeName();
					if (node_name.equals("note") ) return node ;
					if (node_name.equals("chord") ) return node ;
				}
				return null;
		 } catch (Exception e) {
			 ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[45]");
			 SystemCode.ExecCode=1;
			 return null;
		 } 
		 
	 }

	 /**
	  * Returns the note's first descendant prefix, creating and appending one when there is none.
	  * item(0) is read after the append, so the live list returns the new prefix.
	  */
	 private  Node CheckAndCreatePrefix(Node note) {
		 try {
		    NodeList prefix2s=((Element)note).getElementsByTagName("prefix");
		    if (prefix2s.getLength()<1) {
				Node pref = xml_0.createElement("prefix");
				note.appendChild(pref);
			}
			return prefix2s.item(0);
		 } catch (Exception e) {
			 ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[46]");
			 SystemCode.ExecCode=1;
			 return null;
		 } 
	 }

	 private  Node CreateTremolo(String n,String stop_start) {
		 try {
		    Node tremolo = xml_0.createElement("tremolo");
			((Element)tremolo).setAttribute("type", stop_start);
			// Text n is the _type-s value copied from the tremolo-double.
			tremolo.appendChild(xml_0.createTextNode(n));
			return tremolo;
		 } catch (Exception e) {
			 ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[47]");
			 SystemCode.ExecCode=1;
			 return null;
		 } 
	 }

	 private  void RmTimeModification(Node prefix1) { 
		 try {
			NodeList time_ms=((Element)prefix1).getElementsByTagName("time-modification");
			//NodeListは削除で詰まるので後ろから消す
			for (int t1=time_ms.getLength()-1;t1>=0;t1--) {
				Node time_mm=time_ms.item(t1);
				time_mm.getParentNode().removeChild(time_mm);
			}
		 } catch (Exception e) {
			 ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[48]");
			 SystemCode.ExecCode=1;
		 } 
	 }
		
	 /**
	  * Builds a time-modification with actual-notes followed by normal-notes; SetPrefix passes 2
	  * and 1, which means two notes in the time of one.
	  */
	 private  Node CreateTimeModification(String actual,String normal) {
		 try {
			Node time_m= xml_0.createElement("time-modification");
			Node a_note=xml_0.createElement("actual-notes");
			a_note.appendChild(xml_0.createTextNode(actual));
			time_m.appendChild(a_note);
			Node n_note=xml_0.createElement("normal-notes");
			n_note.appendChild(xml_0.createTextNode(normal));
			time_m.appendChild(n_note);;
			
			return time_m;
		 } catch (Exception e) {
			 ppw.println("W000001 "+"第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[49]");
			 SystemCode.ExecCode=1;
			 return null;
		}
	 }
}
