/*
 * Merges two voices of one hand in a measure into a single melody when one voice has forward
 * elements that score above a threshold and another voice has element boundaries that line up with
 * those forwards. PatialInAccord walks every part, measure and hand, scores each melody with
 * CheckFeatureOfMelody, picks a partner with SelectMelody and passes both to ReconstructMelody.
 * ReconstructMelody splits the measure at the forward boundaries and fills the new melody and its
 * in-accord elements through the moveChildNodeToDst overloads. Fields carry the measure length and
 * the two voice indices into these helpers, so they must be set before the helpers run. An
 * optional last pass turns two-note in-accords whose notes share timing into chord elements.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class PartialInAccordProcess {
    /**
     * Reset and written by CheckFeatureOfMelody for each melody it scores.
     */
    private int num_forward = 0;
    private int max_forward = 0;
    private int min_forward = 0;
    /**
     * Set once per measure before any melody is scored; CheckFeatureOfMelody divides by it.
     */
    private int dur_measure = 0;
    /**
     * Replaced by the run parameter on every call, so this initial value is never used for
     * scoring.
     */
    private int part_inaccord_val = 20;
    private exec_paramter par;

    /**
     * Edits the document in place; melodies are merged one hand at a time, and the live NodeLists
     * reflect each change as soon as it is made.
     */
    public void PatialInAccord(Document xmldoc, exec_paramter para){
        par = para;
        part_inaccord_val = para.PartialInAccord;
        // A threshold of 100 returns at once and leaves the document unchanged.
        if(part_inaccord_val == 100){
            return;
        }
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();++pp){
            NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
            for(int i=0;i<measures.getLength();++i){
                Node measure = measures.item(i);
                NodeList durs = ((Element)measure).getElementsByTagName("measure_duration");
                // Only the first measure_duration element in the measure is read.
                dur_measure = Integer.parseInt(
                        ((Element)durs.item(0)).getAttribute("dur"));
                // Pass 0 handles right-hand elements and pass 1 handles left-hand elements.
                for(int h=0;h<2;++h){
                    NodeList hands= null;
                    if(h == 0){
                        hands = ((Element)measure).getElementsByTagName("righthand");
                    }else{
                        hands = ((Element)measure).getElementsByTagName("lefthand");
                    }
                    for(int hh=0;hh<hands.getLength();++hh){
                        Node hand = hands.item(hh);
                        NodeList melodies = ((Element)hand).getElementsByTagName("melody");
                        int m = 0;
                        int num_melody = melodies.getLength();
                        // A merge needs at least two voices in the hand.
                        if(num_melody < 2){
                            continue;
                        }
                        int max_fe = 0;
                        int max_voice = 0;
                        for(m=0;m<num_melody;++m){
                            // check melody feature
                            Node melody = melodies.item(m);
                            int fe = CheckFeatureOfMelody(melody);
                            // The strict comparison keeps the earliest melody on a tie; if every
                            // score is 0, max_fe stays 0 and voice 0 is kept.
                            if( max_fe < fe ){
                                max_fe = fe; max_voice = m;
                            }
                        }
                        if( max_fe < part_inaccord_val ){
                            continue;
                        }
                        // select melody for reconstructing
                        int min_v = 999;
                        int selected = 0;
                        boolean voice_selected = false;
                        // Among the melodies whose boundaries fit, picks the one nearest in index
                        // to the top-scoring voice; on equal distance the lower index wins. For
                        // example, with max_voice 1 and both 0 and 2 fitting, voice 0 is picked.
                        for(m=0;m<num_melody;++m){
                            if( m == max_voice ){
                                continue;
                            }
                            Node melody = melodies.item(m);
                            boolean fe = SelectMelody(melodies.item(max_voice), melody);
                            if( fe==true && min_v > Math.abs(max_voice - m)){
                                min_v = Math.abs(max_voice - m);
                                selected = m;
                            }
                        }
                        // 999 is a sentinel meaning no melody fitted, so this hand is left as it
                        // is.
                        if( min_v == 999 ){
                            continue;
                        }
                        // reconstruct melody from melody(max_voice) and melody(selected)
                        ReconstructMelody(max_voice, selected, melodies, xmldoc);
                        // melodies is a live list, so by now it holds the merged melody in place
                        // of the two removed ones.
                        if(para.PartialInAccordToChord == 1){
                            ReconstructChordFromPartialInaccord(melodies, xmldoc);
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Only in-accords with exactly two notes are converted. The first note must not hold a rest,
	 * and every note compared with it must share its d-start and d-end.
	 */
	private void ReconstructChordFromPartialInaccord(NodeList melodies, Document xmldoc) {
		for(int m=0;m<melodies.getLength();++m){
			NodeList in_accords = ((Element)melodies.item(m)).getElementsByTagName("in-accord");
			for(int i=0;i<in_accords.getLength();++i){
				Node in_accord = in_accords.item(i);
				NodeList notes = ((Element)in_accord).getElementsByTagName("note");
				if( notes.getLength() != 2 ){
					continue;
				}
				Node note1 = notes.item(0) ;
				NodeList rest1s = ((Element)note1).getElementsByTagName("rest") ;
				if( rest1s.getLength() != 0 ){
					continue;
				}
				String dstart1 = ((Element)note1).getAttribute("d-start");
				String dend1 = ((Element)note1).getAttribute("d-end");
				int n = 1;
				// Notes holding a rest are skipped rather than compared; the loop runs to the end
				// only if no compared note differs in timing.
				for(n=1;n<notes.getLength();++n){
					Node note = notes.item(n) ;
					NodeList rests = ((Element)note).getElementsByTagName("rest");
					if( rests.getLength() != 0 ){
						continue;
					}
					String dstart = ((Element)note).getAttribute("d-start");
					String dend = ((Element)note).getAttribute("d-end");
					if( !dstart.equals(dstart1) || !dend.equals(dend1) ){
						break;
					}
				}
				if( n != notes.getLength() ){
					continue;
				}
				// make a chord element, move note's
				Node chord = xmldoc.createElement("chord");
				((Element)chord).setAttribute("d-start", ((Element)in_accord).getAttribute("d-start"));
				((Element)chord).setAttribute("d-end", ((Element)in_accord).getAttribute("d-end"));
				((Element)chord).setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
				((Element)chord).setAttribute("c-num", String.valueOf(n));
				// The notes are numbered 0 and 1 by c-seq in their original order as they move
				// into the chord.
				int seq=0;
				for(n=0;n<notes.getLength();++n){
					Node note = notes.item(n) ;
					((Element)note).setAttribute("c-seq", String.valueOf(seq++));
					note.getParentNode().removeChild(note);
					chord.appendChild(note);
					// the live note list shrinks once the note leaves the in-accord
					--n;
				}
				// The chord goes in front of the in-accord, which stays in place as an anchor for
				// the moves below.
				in_accord.getParentNode().insertBefore(chord, in_accord);
				// move other elements
				NodeList other_eles = in_accord.getChildNodes();
				// A child that starts where the notes start is moved before the chord, and one
				// that starts where they end is moved after it. Either move shrinks the live child
				// list, hence the --e. Children that match neither are dropped with the in-accord.
				for(int e=0;e<other_eles.getLength();++e){
					Node other_ele = other_eles.item(e);
					String dstart = ((Element)other_ele).getAttribute("d-start");
					if( dstart.equals(dstart1) ){
						other_ele.getParentNode().removeChild(other_ele);
						chord.getParentNode().insertBefore(other_ele, chord);
						--e;
					}else if( dstart.equals(dend1) ){
						other_ele.getParentNode().removeChild(other_ele);
						in_accord.getParentNode().insertBefore(other_ele, in_accord);
						--e;
					}
				}
				in_accord.getParentNode().removeChild(in_accord);
				// The removed in-accord leaves the live in_accords list, so the same index is
				// checked again.
				--i;
			}
		}		
	}

    /**
     * Shared with moveChirldNodeToInAccord: the measure length, the two voice indices and the
     * document for creating marker elements.
     */
    private int du = 0;
    private int max_v = 0;
    private int seled = 0;
    private Document xml = null;
    /**
     * Splits the measure at the boundaries of the forwards in the top-scoring melody. In forward
     * spans, only the selected melody's elements are copied directly into a new melody. The other
     * spans become in-accord elements that hold both voices. The new melody replaces both source
     * melodies.
     */
    private void ReconstructMelody(int max_voice, int selected, NodeList melodies, Document xmldoc) {
        max_v = max_voice;
        seled = selected;
        xml = xmldoc;
        Node melody_org = melodies.item(max_voice);
        Node melody_sel = melodies.item(selected);
        // du
        NodeList durs = ((Element)melody_org.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
        String dur = ((Element)durs.item(0)).getAttribute("dur");
        du = Integer.parseInt(dur);
        // get positions of in-accord elements
        NodeList forwards = ((Element)melody_org).getElementsByTagName("forward");
        int num_f = forwards.getLength();
        // Each forward contributes a start and an end boundary, with one extra each for a leading
        // span before the first forward and a trailing span after the last. For example, with dur
        // 1920 and one forward 480-960, num_p is 2+1+1=4.
        int num_p = num_f * 2;
        if( ! ((Element)forwards.item(0)).getAttribute("d-start").equals("0")){
            num_p++;
        }
        if( ! ((Element)forwards.item(num_f-1)).getAttribute("d-end").equals(dur) ){
            num_p++;
        }
        // Touching forwards are fused into one, removing two boundaries. The live list shrinks, so
        // index i is checked again against its new neighbour.
        for(int i=0;i<forwards.getLength()-1;++i){
        	Node for_i = forwards.item(i) ;
        	Node for_ip1 = forwards.item(i + 1) ;
            String ded = ((Element)for_i).getAttribute("d-end");
            String dst = ((Element)for_ip1).getAttribute("d-start");
            if( dst.equals(ded) ){
                ((Element)for_i).setAttribute("d-end", ((Element)for_ip1).getAttribute("d-end"));
                for_ip1.getParentNode().removeChild(for_ip1);
                num_p -= 2;
                --i;
            }
        }
        String [] dev = new String[num_p];
        int [] flg = new int[num_p];
        int p = 0;
        // flg 2 marks an in-accord span and flg 1 marks a forward span. Slot 0 starts as an
        // in-accord from 0, and is overwritten as a forward span when the first forward starts at
        // 0.
        dev[p] = "0"; flg[p] = 2;
        for(int i=0;i<forwards.getLength();++i){
            Node forward = forwards.item(i);
            String ds = ((Element)forward).getAttribute("d-start");
            if( i == 0 && ! ds.equals("0") ){
                ++p; dev[p] = ds; flg[p] = 1;
            }else{
                dev[p] = ds; flg[p] = 1;
            }
            ++p;
            String de = ((Element)forward).getAttribute("d-end");
            dev[p] = de; flg[p] = 2; ++p;
        }
        // The last forward ended before the measure end, so the final in-accord span runs to dur.
        // In the 480-960 example, dev becomes 0, 480, 960 and 1920, with flags 2, 1, 2 and 2.
        if( p==num_p-1 ){
            dev[p] = dur;
        }
        // The last boundary is pushed one past the end because moveChildNodeToDst stops at the
        // first start that is at or beyond ed. This lets elements that start exactly at the
        // measure end, such as 1920 in the example, be moved too.
        dev[num_p-1] = String.valueOf(Integer.parseInt(dev[num_p-1])+1);
        // move child element to in-accord element from the selected melody element
        ReconstructSlurInterVoice rs = new ReconstructSlurInterVoice(xmldoc, par);
        Node dst_melody = xmldoc.createElement("melody");
        // Spans are handled in time order, and each pulls elements from the front of its source
        // melody.
        for(int i=0;i<num_p-1;++i){	
            if( flg[i] ==1 ){
                moveChildNodeToDst(dst_melody, melody_sel, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]));
            }else{
                Node dst = xmldoc.createElement("in-accord");
                moveChirldNodeToInAccord(dst, melody_org, melody_sel, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]));
                dst_melody.appendChild(dst);
                ((Element)dst).setAttribute("d-start", dev[i]);
                // The last span's end was raised by one, so its in-accord records the real measure
                // length instead.
                if( i == num_p-2 ){
                    ((Element)dst).setAttribute("d-end", dur);
                }else{
                    ((Element)dst).setAttribute("d-end", dev[i+1]);
                }
                // reconstruct slur for this in-accord
                rs.ReconstructSlurInterVoice(dst, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]), par);
            }
        }
        // set voice name
        String v_max = ((Element)melody_org).getAttribute("voice");
        String v_sel = ((Element)melody_sel).getAttribute("voice");
        ((Element)dst_melody).setAttribute("voice", v_max+","+v_sel);
        
        // The merged melody is inserted just before whichever of the two source melodies has the
        // higher index.
        if( max_voice > selected ){
        	melody_org.getParentNode().insertBefore(dst_melody, melody_org);
        }else{
        	melody_org.getParentNode().insertBefore(dst_melody, melody_sel);        	
        }
        // correct buwake ele
        NodeList bu1 = ((Element)melody_org).getElementsByTagName("buwake");
        NodeList bu2 = ((Element)melody_sel).getElementsByTagName("buwake");
        // When the two melodies hold two buwake elements between them, the first one found in the
        // top-scoring melody moves to the merged melody. The other is dropped with its source.
        if(bu1.getLength() + bu2.getLength() == 2){
            Node bu =bu1.item(0) ;
            Node rmed = bu.getParentNode().removeChild(bu);
            dst_melody.appendChild(rmed);
        }
        // correct repeat, repeat-all ele
        String rep = ((Element)melody_org).getAttribute("repeat");
        // repeat and repeat-all are kept only when both voices carry the same non-empty value.
        if(!rep.equals("") && ((Element)melody_sel).getAttribute("repeat").equals(rep)){
            ((Element)dst_melody).setAttribute("repeat", rep);
        }
        rep = ((Element)melody_org).getAttribute("repeat-all");
        if(!rep.equals("") && ((Element)melody_sel).getAttribute("repeat-all").equals(rep)){
            ((Element)dst_melody).setAttribute("repeat-all", rep);
        }
        // remove melody element which has been moved its element to in-accord.
        melody_org.getParentNode().removeChild(melody_org);
        // Anything still left in either source melody, such as the forwards of the top-scoring
        // one, is dropped with it.
        melody_sel.getParentNode().removeChild(melody_sel);
    }

    /**
     * Lays out one in-accord span: an in-accord-dev marker if the span does not start at 0, then
     * the lower-indexed voice's elements, an in-accord-b separator, and then the other voice. An
     * in-accord-dev marker follows if the span ends before the measure end, and an in-accord-e
     * marker always closes it.
     */
    private void moveChirldNodeToInAccord(Node dst, Node org1, Node sel, int st, int ed) {
        if( st!=0 ){
            Node in_accord = xml.createElement("in-accord-dev");
            dst.appendChild(in_accord);
        }
        if( max_v < seled ){
            moveChildNodeToDst(dst,org1,st,ed);
            Node in_accord = xml.createElement("in-accord-b");
            dst.appendChild(in_accord);
            moveChildNodeToDst(dst,sel,st,ed);
        }else{
            moveChildNodeToDst(dst,sel,st,ed);
            Node in_accord = xml.createElement("in-accord-b");
            dst.appendChild(in_accord);
            moveChildNodeToDst(dst,org1,st,ed);
        }
        // Only the last span ends at du+1, so every earlier span gets the trailing marker.
        if( ed < du + 1){
            Node in_accord = xml.createElement("in-accord-dev");
            dst.appendChild(in_accord);
        }
        Node in_accord = xml.createElement("in-accord-e");
        dst.appendChild(in_accord);
    }

    /**
     * Moves only zero-length elements that start and end at st. It stops at the first element that
     * ends after st, so the children must be ordered in time.
     */
    private void moveChildNodeToDst(Node dst, Node src, int st) {
        NodeList eles = src.getChildNodes();
        for(int i=0;i<eles.getLength();++i){
            Node ele = eles.item(i);
            if( ele.getNodeName().equals("#text") ){
                continue;
            }
            else if( ele.getNodeName().equals("buwake") ){
                continue;
            }
            int st_ele = Integer.parseInt(((Element)ele).getAttribute("d-start"));
            int ed_ele = Integer.parseInt(((Element)ele).getAttribute("d-end"));
            if( ed_ele > st ){
                break;
            }else if( st_ele == st && ed_ele == st ){
                Node rmed = ele.getParentNode().removeChild(ele);
        		dst.appendChild(rmed);
        		--i;
            }
        }
    }

    /**
     * Moves the children whose d-start is in [st, ed), in document order, and stops at the first
     * child that starts at or after ed. Earlier children that start before st stay where they are.
     * Text nodes and buwake elements are never moved.
     */
    private void moveChildNodeToDst(Node dst, Node src, int st, int ed) {
        NodeList eles = src.getChildNodes();
        for(int i=0;i<eles.getLength();++i){
            Node ele = eles.item(i);
            if( ele.getNodeName().equals("#text") ){
                continue;
            }
            else if( ele.getNodeName().equals("buwake") ){
                continue;
            }
            int st_ele = Integer.parseInt(((Element)ele).getAttribute("d-start"));
            int ed_ele = Integer.parseInt(((Element)ele).getAttribute("d-end"));
            if( st_ele >= ed ){
                break;
            }else if( st_ele >= st ){
                Node rmed = ele.getParentNode().removeChild(ele);
        		dst.appendChild(rmed);
        		// The move shrinks the live child list, so the same index is read again.
        		--i;
            }
        }
    }

    /**
     * Returns true when, for every forward in org1, dest has a child starting at the forward's
     * start and a later one starting at its end. For example, forwards 0-480 and 960-1440 with
     * dest children starting at 0, 480, 960 and 1440 give num 4, which equals 2*2.
     */
    private boolean SelectMelody(Node org1, Node dest) {
        NodeList durs = ((Element)dest.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
        String m_dur = ((Element)durs.item(0)).getAttribute("dur");
        NodeList forwards = ((Element)org1).getElementsByTagName("forward");
        NodeList eles = dest.getChildNodes();
        int i=0;
        int f = 0;
        int num = 0;
        Node ele = null;
        int num_p = forwards.getLength();
        int num_e = eles.getLength();
        for(int n=0;n<num_p;++n){
            Node forward = forwards.item(n);
            String dstart_f = ((Element)forward).getAttribute("d-start");
            // The cursor i is never reset, so matches must be found in time order across all
            // forwards.
            for(;i<num_e;++i){
                ele = eles.item(i);
                if( ele.getNodeName().equals("#text") ){
                    continue;
                }
                String dstart_e = ((Element)ele).getAttribute("d-start");
                if( dstart_f.equals(dstart_e) ){
                    ++num;
                    break;
                }
            }
            String dend_f = ((Element)forward).getAttribute("d-end");
            // The search for the end resumes at the child that matched the start.
            for(;i<num_e;++i){
                ele = eles.item(i);
                if( ele.getNodeName().equals("#text") ){
                    continue;
                }
                String dstart_e = ((Element)ele).getAttribute("d-start");
                if( dend_f.equals(dstart_e) ){
                    ++num;
                    break;
                }
            }
        }
        String dend_f = ((Element)forwards.item(num_p-1)).getAttribute("d-end");
        int last_e = num_e-1;
        while( last_e > 0 && eles.item(last_e).getNodeName().equals("#text") ){
            --last_e;
        }
        String dstart_e = ((Element)eles.item(last_e)).getAttribute("d-start");
        // A forward ending at the measure end has no child starting there, so its missing match is
        // counted here, unless the last child itself starts at the measure end.
        if( ! dstart_e.equals(m_dur) &&
                dend_f.equals(m_dur) ){
            ++num;
        }
        if( num == num_p*2 ){
            return( true );
        }
        return( false );
    }

    /**
     * Scores a melody by its shortest and longest forward relative to the measure length. For
     * example, forwards of 480 and 960 in a 1920 measure give 1*0.25*0.5*400 = 50. A melody
     * without forwards scores 0.
     */
    private int CheckFeatureOfMelody(Node melody) {
        NodeList forwards = ((Element)melody).getElementsByTagName("forward");
        num_forward = 0;
        max_forward = 0;
        min_forward = 0;
        if( forwards.getLength() == 0 ){
            return( 0 );
        }
        max_forward = 0;
        // Starts high so that the first forward always sets the minimum.
        min_forward = 100000;
        int f = 0;
        for(f=0;f<forwards.getLength();++f){
            Node forward = forwards.item(f);
            int dur_forward =
                    - Integer.parseInt(((Element)forward).getAttribute("d-start"))
                    + Integer.parseInt(((Element)forward).getAttribute("d-end"));
            if( min_forward > dur_forward ){
                min_forward = dur_forward;
            }
            if( max_forward < dur_forward ){
                max_forward = dur_forward;
            }
        }
        double min = ((double)min_forward / (double)dur_measure);
        double max = ((double)max_forward / (double)dur_measure);
        double val = 1;
        // After the loop, f equals the number of forwards; more than three lowers the weight to
        // 0.6.
        if( f > 3){
            val = 0.6;
        }
        // If even the shortest forward covers over 95% of the measure, the score is 0.
        if( min > 0.95 ){
            val = 0;
        }
        val = val*min*max*400;

        return( (int)val );
    }
}
