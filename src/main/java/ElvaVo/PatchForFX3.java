/*
 * Within each melody of each measure, realigns the elements that follow a note or chord but are
 * not themselves notes or chords. A symbol starting with the note is moved in front of it, made
 * zero-length at that time and given the note's sequence, while the note's sequence goes up by
 * one. A symbol starting inside the note's span is pushed to the note's end.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class PatchForFX3 {

  private Document xmldoc;
  private exec_paramter para;

  public PatchForFX3(exec_paramter par) {
    para = par;
  }

  public void PatchReconstructingMelodyForFX3(Document xmldoc) {
    NodeList parts = xmldoc.getElementsByTagName("part");
    for (int p = 0; p < parts.getLength(); p++) {   // part
      NodeList measures = ((Element)parts.item(p)).
	  getElementsByTagName("measure");
      for (int m0 = 0; m0 < measures.getLength(); m0++) { // measure
	NodeList melodys = ((Element)measures.item(m0)).
	      getElementsByTagName("melody");
	for (int m = 0; m < melodys.getLength(); m++) { // melody
          Node melody = melodys.item(m);
	  NodeList nodes = melody.getChildNodes();
	  int note_st = 0;
	  int note_ed = 0;
	  int sym_st = 0;
	  Node note = null;
	  Node sym = null;
	  for (int n = 0; n < nodes.getLength(); n++ ) { // nodes
	    Node node = nodes.item(n);
	    String nodename = node.getNodeName();
	    if (!nodename.equals("#text")) {
              // Only elements with a d-start take part, either as the note or as a symbol.
              if (((Element)node).hasAttribute("d-start")) {
		if (nodename.equals("note")||nodename.equals("chord")) {
		  note_st = Integer.parseInt(((Element)node).getAttribute("d-start"));
		  note_ed = Integer.parseInt(((Element)node).getAttribute("d-end"));
	          note = node;
	          // The inner scan checks every later sibling, not only those up to the next note.
	          for (int s = n+1; s < nodes.getLength(); s++ ) { // nodes(sym)
		    Node node_sym = nodes.item(s);
		    String name_sym = node_sym.getNodeName();
		    if (!name_sym.equals("#text") && 
			!name_sym.equals("note") && 
			!name_sym.equals("chord") && 
			((Element)node_sym).hasAttribute("d-start")) {
		      sym_st = Integer.parseInt(((Element)(node_sym)).getAttribute("d-start"));
		      sym = node_sym;
		      if (sym_st == note_st) {
		        sym.getParentNode().removeChild(sym);
		        note.getParentNode().insertBefore(sym, note);
		        ((Element)sym).setAttribute("d-start",String.valueOf(note_st));
		        ((Element)sym).setAttribute("d-end", String.valueOf(note_st));
			// For example, a note with sequence 5 gives 5 to the symbol and becomes 6.
			String seq_note = ((Element)note).getAttribute("sequence");
		        ((Element)note).setAttribute("sequence", 
				String.valueOf(Integer.parseInt(seq_note)+1));
		        ((Element)sym).setAttribute("sequence", seq_note);
		      } else if (sym_st < note_ed) {
		        ((Element)sym).setAttribute("d-start",String.valueOf(note_ed));
		        ((Element)sym).setAttribute("d-end", String.valueOf(note_ed));
		      }
		    }
	          }
		}
	      }
	    }
	  }
	}
      }
    }
  }
}
