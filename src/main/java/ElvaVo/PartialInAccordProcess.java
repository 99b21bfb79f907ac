/*
 * Merges two melody voices of one hand into a single melody with in-accord sections, when one
 * voice has long forward gaps that another voice fills. PatialInAccord walks each part, measure
 * and hand. CheckFeatureOfMelody scores each voice's forwards against the measure length, and
 * SelectMelody checks whether a candidate voice has elements starting at every forward boundary.
 * ReconstructMelody then cuts the measure at those boundaries, moving elements into the new
 * melody, and ReconstructChordFromPartialInaccord can optionally fold matching two-note in-accords
 * into chords. Fields such as dur_measure, du, max_v, seled and xml carry values between these
 * calls, so each must be set before the helper that reads it runs.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class PartialInAccordProcess {
  /**
   * Reset and filled by CheckFeatureOfMelody for the melody it scored last.
   */
  private int num_forward = 0;
  private int max_forward = 0;
  private int min_forward = 0;
  private int dur_measure = 0;
  /**
   * Minimum score from CheckFeatureOfMelody a voice needs before merging is tried; replaced by the
   * run parameter.
   */
  private int part_inaccord_val = 20;
  private exec_paramter par;

  public void PatialInAccord(Document xmldoc, exec_paramter para) {
    par = para;
    part_inaccord_val = para.PartialInAccord;
    // A threshold of 100 turns the whole pass off.
    if (part_inaccord_val == 100) return;

    NodeList parts = xmldoc.getElementsByTagName("part");
    for (int pp = 0; pp < parts.getLength(); pp++) {
      NodeList measures = ((Element)parts.item(pp)).
	  getElementsByTagName("measure");
      for (int i = 0; i < measures.getLength(); i++) {
	Node measure = measures.item(i);
	NodeList durs = ((Element)measure).getElementsByTagName("measure_duration");
	// Must be set before CheckFeatureOfMelody runs, which divides forward lengths by it; only the
	// first measure_duration of the measure is read.
	dur_measure = Integer.parseInt(((Element)durs.item(0)).getAttribute("dur"));
	for (int h = 0; h < 2; h++) {
	  NodeList hands =null;
	  if (h == 0) {
	    hands = ((Element)measure).getElementsByTagName("righthand");
	  } else {
	    hands = ((Element)measure).getElementsByTagName("lefthand");
	  }
	  for (int hh = 0; hh < hands.getLength(); hh++) {
	    Node hand = hands.item(hh);
	    NodeList melodies = ((Element)hand).getElementsByTagName("melody");
	    int m = 0;
	    int num_melody = melodies.getLength();
	    // A merge needs at least two voices in the hand.
	    if (num_melody >= 2) {
	      int max_fe = 0;
	      int max_voice = 0;
	      for (m = 0; m < num_melody; m++) {
		Node melody = melodies.item(m);
		int fe = CheckFeatureOfMelody(melody); 
		// The strict comparison keeps the first voice among equal scores; if every score is 0,
		// max_voice stays 0.
		if (max_fe < fe) {
		  max_fe = fe;
		  max_voice = m;
		}
	      }
	      if (max_fe >= part_inaccord_val ) {

		// 999 marks that no partner was found. The partner is the matching voice nearest by index:
		// with max_voice 2 and voices 0, 1 and 3 all matching, voice 1 wins, because 3 ties at
		// distance 1 but comes later.
		int min_v = 999;
		int selected = 0;
		boolean voice_selected = false;
		for (m = 0; m < num_melody; m++) {
		  if (m != max_voice) {
		    Node melody = melodies.item(m);
		    boolean fe = SelectMelody(melodies.item(max_voice), melody); 
		    if (fe && min_v > Math.abs(max_voice - m)) {
		      min_v = Math.abs(max_voice - m);
		      selected = m;
		    }
		  }
		}
		if (min_v != 999) {
		  ReconstructMelody(max_voice, selected, melodies, xmldoc);
		  // melodies is a live list, so it now also holds the merged melody built by
		  // ReconstructMelody.
		  if (para.PartialInAccordToChord == 1) {
		    ReconstructChordFromPartialInaccord(melodies, xmldoc);
		  }
		}
	      }
	    }
	  }
	}
      }
    }
  }

  /**
   * Replaces an in-accord of exactly two notes with a chord when the first note is not a rest and
   * the other note has the same d-start and d-end. The chord takes the in-accord's times and the
   * first note's sequence.
   */
  private void ReconstructChordFromPartialInaccord(NodeList melodies, Document xmldoc) {
    for (int m = 0; m < melodies.getLength(); m++) {
      NodeList in_accords = ((Element)melodies.item(m)).
		getElementsByTagName("in-accord");
      for (int i = 0; i < in_accords.getLength(); i++) {
	Node in_accord = in_accords.item(i);
	NodeList notes = ((Element)in_accord).getElementsByTagName("note");
	if (notes.getLength() == 2) {
          Node note1 = notes.item(0);
          NodeList rest1s = ((Element)note1).getElementsByTagName("rest");
	  if (rest1s.getLength() == 0) {
            String dstart1 = ((Element)note1).getAttribute("d-start");
            String dend1 = ((Element)note1).getAttribute("d-end");
            int n = 1;
            for (n = 1; n < notes.getLength(); n++) {
              Node note = notes.item(n);
              NodeList rests = ((Element)note).getElementsByTagName("rest");
              if (rests.getLength() == 0) {
                String dstart = ((Element)note).getAttribute("d-start");
                String dend = ((Element)note).getAttribute("d-end");
                if (!dstart.equals(dstart1) || !dend.equals(dend1)) {
                  break;
                }
              }
            }
            // A note with another start or end breaks the loop, so n reaches the note count only
            // when both notes match. c-num is then 2.
            if (n == notes.getLength()) {
              // The partial in-accord can be represented as a chord
              Node chord = xmldoc.createElement("chord");
              ((Element)chord).setAttribute("d-start", 
				((Element)in_accord).getAttribute("d-start"));
              ((Element)chord).setAttribute("d-end", 
				((Element)in_accord).getAttribute("d-end"));
              ((Element)chord).setAttribute("sequence", 
				((Element)note1).getAttribute("sequence"));
              ((Element)chord).setAttribute("c-num", String.valueOf(n));
              // c-seq numbers the notes inside the chord from 0.
              int seq = 0;
              // n stays at 0: each note leaves in_accord when it is appended to the chord, which
              // shrinks the live notes list, so item 0 is always the next note until the list is
              // empty.
              for (n = 0; n < notes.getLength(); n--,n++) {
                Node note = notes.item(n);
                ((Element)note).setAttribute("c-seq", String.valueOf(seq++));
                note.getParentNode().removeChild(note);
                chord.appendChild(note);
              }
              // The chord takes the in-accord's place in the melody.
              in_accord.getParentNode().insertBefore(chord, in_accord);
              NodeList other_eles = in_accord.getChildNodes();
              // Children starting at the chord's start go before the chord, and those starting at
              // its end go after it. e-- offsets the shrinking live child list.
              for (int e = 0; e < other_eles.getLength(); e++) {
                Node other_ele = other_eles.item(e);
                String dstart = ((Element)other_ele).getAttribute("d-start");
                if (dstart.equals(dstart1)) {
                  other_ele.getParentNode().removeChild(other_ele);
                  chord.getParentNode().insertBefore(other_ele, chord);
                  e--;
                } else if (dstart.equals(dend1)) {
                  other_ele.getParentNode().removeChild(other_ele);
                  in_accord.getParentNode().insertBefore(other_ele, in_accord);
                  e--;
                }
              }
              in_accord.getParentNode().removeChild(in_accord);
              // The removed in-accord drops out of the live in_accords list, so the same index is
              // examined again.
              i--;
            }
	  }
	}
      }
    }
  }
        

  /**
   * Set by ReconstructMelody and read by moveChirldNodeToInAccord.
   */
  private int du = 0; 
  private int max_v = 0;
  private int seled = 0;
  private Document xml = null;

  /**
   * Cuts the measure into segments at the forward boundaries of the max-feature voice. Gap
   * segments take only the selected voice's elements, and the other segments become in-accord
   * elements holding both voices. The result is a new melody that replaces both voices.
   */
  private void ReconstructMelody(int max_voice, int selected, 
		NodeList melodies, Document xmldoc) {
    max_v = max_voice;
    seled = selected;
    xml = xmldoc;
    Node melody_org = melodies.item(max_voice);
    Node melody_sel = melodies.item(selected);
    NodeList durs = ((Element)melody_org.
			getParentNode().getParentNode()).
			getElementsByTagName("measure_duration");
    String dur = ((Element)durs.item(0)).getAttribute("dur");
    du = Integer.parseInt(dur);
    NodeList forwards = ((Element)(melody_org)).
	getElementsByTagName("forward");
    int num_f = forwards.getLength();
    // Counts boundary points: two per forward, plus one if the first forward starts after 0 and
    // one if the last ends before the measure length. With a length of 8 and forwards [2,4] and
    // [6,8], the count is 4+1=5.
    int num_p = num_f * 2;
    if (!((Element)forwards.item(0)).getAttribute("d-start").equals("0")) {
      num_p++;
    }
    if (!((Element)forwards.item(num_f - 1)).getAttribute("d-end").equals(dur)) {
      num_p++;
    }
    // Touching forwards are joined: [2,4] and [4,6] become [2,6], which removes two points. i--
    // offsets the live list losing the second forward.
    for (int i = 0; i < forwards.getLength() - 1; i++) {
      Node for_i = forwards.item(i);
      Node for_ip1 = forwards.item(i + 1);
      String ded = ((Element)for_i).getAttribute("d-end");
      String dst = ((Element)for_ip1).getAttribute("d-start");
      if (dst.equals(ded)) {
	((Element)for_i).setAttribute("d-end", ((Element)for_ip1).getAttribute("d-end"));
        for_ip1.getParentNode().removeChild(for_ip1);
	num_p -= 2;
	i--;
      }
    }

    String [] dev = new String[num_p];  
    int [] flg = new int[num_p];  

    int p = 0; 
    // dev holds the boundary times and flg the kind of segment starting there: 1 is a forward gap,
    // and 2 is shared time. For forwards [2,4] and [6,8] in a measure of 8, dev becomes 0,2,4,6,8
    // with flg 2,1,2,1,2. A first forward starting at 0 overwrites slot 0 with flg 1.
    dev[p] = "0"; flg[p] = 2; 
    for (int i = 0; i < forwards.getLength(); i++) {
      Node forward = forwards.item(i);
      String ds = ((Element)forward).getAttribute("d-start");
      if (i == 0 && !ds.equals("0")) {
	p++; dev[p] = ds; flg[p] = 1;
      } else {
	dev[p] = ds; flg[p] = 1;
      }
      p++;
      String de = ((Element)forward).getAttribute("d-end");
      dev[p] = de; flg[p] = 2;
      p++;
    }
    // When the last forward ends early, the final point is the measure length, for example forward
    // [2,4] in 8 gives 0,2,4,8.
    if (p == num_p - 1) {
      dev[p] = dur;
    }
    // The last point is raised by one so that elements starting exactly at the measure end still
    // fall inside the final segment, because moveChildNodeToDst stops at starts at or past ed.
    dev[num_p-1] = String.valueOf(Integer.parseInt(dev[num_p-1]) + 1);

    ReconstructSlurInterVoice rs = new ReconstructSlurInterVoice(xmldoc, par); 
    Node dst_melody = xmldoc.createElement("melody"); 
    for (int i = 0; i < num_p-1; i++) {
      if (flg[i] == 1) {
	moveChildNodeToDst(dst_melody, melody_sel, 
		Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]));
	
      } else {
        Node dst = xmldoc.createElement("in-accord");
        moveChirldNodeToInAccord(dst, melody_org, melody_sel, 
		Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]));
	dst_melody.appendChild(dst);
        ((Element)dst).setAttribute("d-start", dev[i]);
	// The last in-accord records the real measure length rather than the raised point.
	if (i == num_p - 2) {
          ((Element)dst).setAttribute("d-end", dur);
	} else {
          ((Element)dst).setAttribute("d-end", dev[i+1]);
	}
	rs.ReconstructSlurInterVoice(dst, 
		Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]),par);
      }
    }
    // The merged melody's voice attribute joins both voices as "org,sel".
    String v_max = ((Element)melody_org).getAttribute("voice");
    String v_sel = ((Element)melody_sel).getAttribute("voice");
    ((Element)dst_melody).setAttribute("voice", 
				v_max + "," + v_sel);
    // The merged melody is inserted before whichever voice has the larger index, and both
    // originals are removed below.
    if (max_voice > selected) {
      melody_org.getParentNode().insertBefore(dst_melody, melody_org);
    } else {
      melody_org.getParentNode().insertBefore(dst_melody, melody_sel);
    }
    NodeList bu1 = ((Element)melody_org).getElementsByTagName("buwake");
    NodeList bu2 = ((Element)melody_sel).getElementsByTagName("buwake");
    // Only when the two voices together hold two buwake elements is one moved, and it is taken
    // from the max-feature voice.
    if (bu1.getLength() + bu2.getLength() == 2) {
      Node bu = bu1.item(0);
      Node rmed = bu.getParentNode().removeChild(bu);
      dst_melody.appendChild(rmed);
    }
    // repeat and repeat-all carry over only when both voices hold the same value.
    String rep = ((Element)melody_org).getAttribute("repeat");
    if (!rep.equals("")) {
      if (((Element)melody_sel).getAttribute("repeat").equals(rep))
        ((Element)dst_melody).setAttribute("repeat", rep);
    }
    rep = ((Element)melody_org).getAttribute("repeat-all");
    if (!rep.equals("")) {
      if (((Element)melody_sel).getAttribute("repeat-all").equals(rep))
        ((Element)dst_melody).setAttribute("repeat-all", rep);
    }

    melody_org.getParentNode().removeChild(melody_org);
    melody_sel.getParentNode().removeChild(melody_sel);
  }

  /**
   * Fills one in-accord in this order: a leading in-accord-dev unless the segment starts at 0,
   * then the lower-index voice's elements, an in-accord-b separator, the other voice's elements, a
   * trailing in-accord-dev unless the segment reaches the raised final point (du+1), and a closing
   * in-accord-e.
   */
  private void moveChirldNodeToInAccord(Node dst, Node org1, Node sel, int st, int ed) {
    if (st != 0) {
      Node in_accord = xml.createElement("in-accord-dev");
      dst.appendChild(in_accord);
    }
    if (max_v < seled) {
      moveChildNodeToDst(dst, org1, st, ed);
      Node in_accord = xml.createElement("in-accord-b");
      dst.appendChild(in_accord);
      moveChildNodeToDst(dst, sel, st, ed);
    } else {
      moveChildNodeToDst(dst, sel, st, ed);
      Node in_accord = xml.createElement("in-accord-b");
      dst.appendChild(in_accord);
      moveChildNodeToDst(dst, org1, st, ed);
    }
    if (ed < du + 1) {
      Node in_accord = xml.createElement("in-accord-dev");
      dst.appendChild(in_accord);
    }
    Node in_accord = xml.createElement("in-accord-e");
    dst.appendChild(in_accord);
  }

  /**
   * Moves zero-length elements sitting exactly at st, skipping text and buwake, and stops at the
   * first element ending after st.
   */
  private void moveChildNodeToDst(Node dst, Node src, int st) {
    NodeList eles = src.getChildNodes();
    for (int i = 0; i < eles.getLength(); i++) {
      Node ele = eles.item(i);
      if (!ele.getNodeName().equals("#text") && 
		!ele.getNodeName().equals("buwake")) {
	int st_ele = Integer.parseInt(((Element)ele).getAttribute("d-start"));
	int ed_ele =Integer.parseInt(((Element)ele).getAttribute("d-end"));
	if (ed_ele > st) {
          return;
	} else if (st_ele == st && ed_ele == st) {
          Node rmed = ele.getParentNode().removeChild(ele);
          dst.appendChild(rmed);
	  i--;
	}
      }
    }
  }

  /**
   * Moves the non-text, non-buwake children starting in [st, ed) from src to dst. It stops at the
   * first child starting at or after ed, which relies on children being in time order. i-- offsets
   * the live child list shrinking.
   */
  private void moveChildNodeToDst(Node dst, Node src, int st, int ed) {
    NodeList eles = src.getChildNodes();
    for (int i = 0; i < eles.getLength(); i++) {
      Node ele = eles.item(i);
      if (!ele.getNodeName().equals("#text") && 
		!ele.getNodeName().equals("buwake")) {
	int st_ele = Integer.parseInt(((Element)ele).getAttribute("d-start"));
	int ed_ele =Integer.parseInt(((Element)ele).getAttribute("d-end"));
	if (st_ele >= ed) {
          return;
	} else if (st_ele >= st) {
          Node rmed = ele.getParentNode().removeChild(ele);
          dst.appendChild(rmed);
	  i--;
	}
      }
    }
  }


  /**
   * Scanning dest only forward, it counts an element starting at each forward's start and then one
   * at its end. It adds one when the last forward ends at the measure length and dest's last
   * element does not start there. True means every boundary matched, for example forwards [2,4]
   * and [6,8] in 8 need elements at 2, 4 and 6, and the end at 8 is credited by the last-element
   * check.
   */
  private boolean SelectMelody(Node org1, Node dest) {
    NodeList durs = ((Element)dest.
		getParentNode().getParentNode()).
		getElementsByTagName("measure_duration");
    String m_dur = ((Element)durs.item(0)).getAttribute("dur");
    NodeList forwards = ((Element)(org1)).
		getElementsByTagName("forward");
    NodeList eles = dest.getChildNodes();
    int i = 0, f = 0, num = 0;
    Node ele = null;
    int num_p = forwards.getLength();
    int num_e = eles.getLength();
    for (int n = 0; n < num_p; n++) {
	Node forward = forwards.item(n);
	String dstart_f = ((Element)forward).getAttribute("d-start");
        for (; i < num_e; i++) {
	  ele = eles.item(i);
          if (!ele.getNodeName().equals("#text")) {
            String dstart_e = ((Element)ele).getAttribute("d-start");
	    if (dstart_f.equals(dstart_e)){
		num++; break;
	    }
          }
	}
	String dend_f = ((Element)forward).getAttribute("d-end");
        for (; i < num_e; i++) {
	  ele = eles.item(i);
          if (!ele.getNodeName().equals("#text")) {
            String dstart_e = ((Element)ele).getAttribute("d-start");
	    if (dend_f.equals(dstart_e)) {
		num++; break;
	    }
          }

	}
    }
    String dend_f = ((Element)forwards.item(num_p-1)).getAttribute("d-end");
    int last_e = num_e - 1;
    while (last_e > 0 && eles.item(last_e).getNodeName().equals("#text")) last_e--;
    String dstart_e = ((Element)eles.item(last_e)).getAttribute("d-start");
    if (!dstart_e.equals(m_dur) && dend_f.equals(m_dur)) {
      num++;
    }
    if (num == num_p*2) {
      return true;
    }
    return false;
  }

  /**
   * The score is min/measure × max/measure × 400 over forward lengths. It is scaled by 0.6 when
   * there are more than three forwards and set to 0 when even the shortest forward covers over 95%
   * of the measure. Forwards of 2 and 4 in a measure of 8 give 0.25×0.5×400=50, and no forwards
   * give 0.
   */
  private int CheckFeatureOfMelody(Node melody) {
    NodeList forwards = ((Element)(melody)).
		getElementsByTagName("forward");
    this.num_forward = 0;
    this.max_forward = 0;
    this.min_forward = 0;
    if (forwards.getLength() == 0) return 0;
    this.max_forward = 0;
    this.min_forward = 100000;
    int f = 0;
    for (f = 0; f < forwards.getLength(); f++) {
      Node forward = forwards.item(f);
      int dur_forward = -Integer.parseInt(((Element)forward).getAttribute("d-start")) 
		+ Integer.parseInt(((Element)forward).getAttribute("d-end"));
      if (this.min_forward > dur_forward) this.min_forward = dur_forward;
      if (this.max_forward < dur_forward) this.max_forward = dur_forward;
    }
    double min = (double)this.min_forward/this.dur_measure;
    double max = (double)this.max_forward/this.dur_measure;
    double val = 1.0;
    if (f > 3) 	val = 0.6;
    if (min > 0.95) 	val = 0.0;
    val = val*min*max*400.0;
    return((int)val);
  }

}
