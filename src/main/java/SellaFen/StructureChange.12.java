package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
	public Document xmldoc;
	public exec_paramter parameter;
	/*
	 * durationの異なる音符を含むchordを、同じdurationの音符ごとにu-melodyへ分ける。
	 * 足りない長さはforwardで補う。
	 * Uchiwake==1で複数音のchordが残る場合は、uchiwake要素を元のchordの前に挿入する。
	 * それ以外では、音符とchordを元のchordの前へ移し、元のchordを削除する。
	 */
	public void DifDurChord2InAchord(Document xmldoc, int Uchiwake) {
		// Sentinel passed to selectCNode and compared by identity to tell a missing child apart.
		Node nullnode = xmldoc.createElement("nullnode");
		/*
		 * Get chord elements
		 */
		NodeList chord_list = xmldoc.getElementsByTagName("chord");
		for (int kk = 0; kk<chord_list.getLength();kk++) {
			Node chord = chord_list.item(kk);
			String min_dur = ((Element)chord).getAttribute("min_dur");
			// Chords created below carry no min_dur, so when the live chord list reaches them they
			// are skipped here and only original chords are split.
			if (min_dur.length()==0) continue;
			int Dstart = Integer.parseInt(((Element)chord).getAttribute("d-start"));
			int Dend = Integer.parseInt(((Element)chord).getAttribute("d-end"));
			int dur = Dend - Dstart;
			Node tmp_chord = xmldoc.createElement("uchiwake");
			((Element)tmp_chord).setAttribute("d-start", Integer.toString(Dstart));
			((Element)tmp_chord).setAttribute("d-end", Integer.toString(Dend));
			((Element)tmp_chord).setAttribute("min_dur", min_dur);
			/*
			 * Get a note element from chord.
			 */
			NodeList note_list = ((Element)chord).getElementsByTagName("note");
			/*
			 * 音符列の先頭の音符のduration valueを求めて、それを元に和音列を作り出す。
			 */
			int k = 0;
			for (int i = 0; i<note_list.getLength();i++) {
				Node c_note = note_list.item(i);
				/*
				 * duration elementを求める。
				 */
				Node dur_c_note = selectCNode(c_note, "duration", nullnode);
				int c_dur = 0;
				if (dur_c_note != nullnode) {
					c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());					
				}
				Node umelody = xmldoc.createElement("u-melody");				
				tmp_chord.appendChild(umelody);
				((Element)umelody).setAttribute("NumAchord", Integer.toString(k++));
				((Element)umelody).setAttribute("d-start", Integer.toString(Dstart));
				((Element)umelody).setAttribute("d-end", Integer.toString(Dend));
				/*
				 * durationの一致する音符の数を求める。
				 */
				int n_num = 0;
				Node p_note = nullnode;
				Node dur_p_note = nullnode;
				int p_dur = 0;
				int pj = i;
				for (int j = i ; j<note_list.getLength();j++) {
					p_note = note_list.item(j);
					dur_p_note = selectCNode(p_note, "duration", nullnode);
					if (dur_p_note != nullnode) {
					       	p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
					}
					if (p_dur == c_dur) {
						n_num ++;
						pj = j;
					}
				}
				// The note at i always matches its own duration, so n_num==1 means pj==i and that
				// note forms its group alone.
				if (n_num == 1) {
					p_note = note_list.item(pj);
					dur_p_note = selectCNode(p_note, "duration", nullnode);
					p_dur = 0;
					if (dur_p_note != nullnode) {
						p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
					}
					p_note.getParentNode().removeChild(p_note);
					// note_list is live, and removing the note at i shifts the rest down, so i is
					// stepped back to revisit the same index.
					i --;
					umelody.appendChild(p_note);
					// Pads the single note to the chord length. For example, Dstart 0, Dend 8 and
					// a note duration of 4 give a forward of 4 from 4 to 8.
					if (p_dur != dur) {
						Node duration = xmldoc.createElement("duration");
						Node forward  = xmldoc.createElement("forward");
						forward.appendChild(duration);
						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - p_dur)));
						((Element)forward).setAttribute("d-start", Integer.toString(Dstart + p_dur));
						((Element)forward).setAttribute("d-end", Integer.toString(Dstart + dur));
						umelody.appendChild(forward);
					}
				}
				else{
					Node t_chord =  xmldoc.createElement("chord");
					umelody.appendChild(t_chord);
					int t_dur = 0;
					for (int j = i; j<note_list.getLength();j++) {
						p_note = note_list.item(j);
						dur_p_note = selectCNode(p_note, "duration", nullnode);
						p_dur = 0;
						if (dur_p_note != nullnode) {
						       	p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						}
						if (p_dur == c_dur) {
							// Only the first removed note sits at index i. Stepping i back once
							// lets the outer loop continue at the next unprocessed note.
							if (i == j) i--;		       
							p_note.getParentNode().removeChild(p_note);
							j--;
							t_chord.appendChild(p_note);
							t_dur = p_dur;
						}
					}
					((Element)t_chord).setAttribute("d-start", Integer.toString(Dstart));
					((Element)t_chord).setAttribute("d-end", Integer.toString(Dstart+t_dur));
					Node duration = xmldoc.createElement("duration");
					t_chord.appendChild(duration);
					duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));
					if (t_dur != dur){
						Node duration_f = xmldoc.createElement("duration");
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration_f);
						duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur - t_dur)));
						((Element)forward).setAttribute("d-start", Integer.toString(Dstart+t_dur));
						((Element)forward).setAttribute("d-end", Integer.toString(Dstart + dur));
						umelody.appendChild(forward);
					}
				}
			}
			// Only the first nested chord gets c-num and c-seq. If every group is a single note,
			// the flat path below is used instead.
			if (Uchiwake == 1) {
				NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
				if (chords.getLength() > 0) {
					Node  chord_a = chords.item(0);
					NodeList notes = ((Element)chord_a).getElementsByTagName("note");
					int num = notes.getLength();
					((Element)chord_a).setAttribute("c-num", String.valueOf(num));
					for (int ii = 0; ii<num; ii ++) {
						Node note = notes.item(ii);
						((Element)note).setAttribute("c-seq", String.valueOf(ii));
					}
					chord.getParentNode().insertBefore(tmp_chord, chord);
					((Element)chord_a).setAttribute("c-num", String.valueOf(num));
					chord.getParentNode().removeChild(chord);
					// Without kk-- the nested chord now at index kk is passed over, which does no
					// harm because it has no min_dur.
					continue;
				}
			}
			NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
			for (int i = 0; i<um_list.getLength();i++) {
				Node um = um_list.item(i);
				NodeList element_in_um = ((Element)um).getChildNodes();
				// Each u-melody starts with its one note or chord. Forwards are not moved, so they
				// are dropped with the detached uchiwake.
				for (int j = 0; j<element_in_um.getLength();j++) {
					Node ele = element_in_um.item(j);
					if (ele.getNodeName().equals("note")) {
						((Element)ele).setAttribute("d-start", Integer.toString(Dstart));
						Node dur_p_note = selectCNode(ele, "duration", nullnode);
						int p_dur = 0;
						if (dur_p_note != nullnode) {
						       	p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						}
						((Element)ele).setAttribute("d-end", Integer.toString(Dstart+p_dur));
						chord.getParentNode().insertBefore(ele, chord);
					}
					if (ele.getNodeName().equals("chord")) {
						chord.getParentNode().insertBefore(ele, chord);
					}
				}
			}
			chord.getParentNode().removeChild(chord);
			// chord_list is live. The original chord is gone and the new items sit before it, so
			// stepping back keeps the next unvisited chord at index kk.
			kk --;
		}
	}
	/**
	 * TypeMelody 4 splits each hand by voice. Every other type uses the default processing.
	 */
	public void ProcessingForInAchord(Document xmldoc, exec_paramter par) {
		if (par.TypeMelody != 4) {
			ProcessingForInAchord(xmldoc);
			return;
		}
		NodeList voices = xmldoc.getElementsByTagName("voice");
		if (voices.getLength() == 0) {
			// The fallback is stored on the field parameter, not on par.
			parameter.TypeMelody = 1;
			ProcessingForInAchord(xmldoc);
			return;
		}
		ReconstructHandByVoice(xmldoc, "righthand");
		ReconstructHandByVoice(xmldoc, "lefthand");
	}
	/*
	 * voiceを持たない要素に、直前(逆方向では直後)のvoice付き要素のvoiceを付ける。
	 */
	private void MarkVoiceForDirection(NodeList elements){
		String p_dstart = "";
		String p_dend = "";
		String p_voice = "";
		int i = 0;
		String c_dstart = "";
		String c_dend = "";
		for (i = 0; i<elements.getLength();i++) {
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			// The voice is looked up among descendants, so a chord counts as voiced if any of its
			// notes has a voice.
			if (((Element)element).getElementsByTagName("voice").getLength()==0) continue;
			p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
			p_dstart = ((Element)element).getAttribute("d-start");
			p_dend = ((Element)element).getAttribute("d-end");
			break;
		}
		// If no element has a voice, i equals the length and this loop does nothing.
		for (int ii = i; ii<elements.getLength();ii++) {
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			if (((Element)element).getElementsByTagName("voice").getLength()!=0) {
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("d-start");
			// Only an element starting exactly where the last originally voiced element ends gets
			// that voice. p_dend is not moved by elements marked here, and the match is a string
			// comparison.
			if (c_dstart.equals(p_dend)) {
				// Uses the field xmldoc, so it must be set before this is called.
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}
		// The same marking is repeated from the end of the list.
		for (i = elements.getLength()-1; i>=0;i--) {
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			if (((Element)element).getElementsByTagName("voice").getLength()==0) continue;
			p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
			p_dstart = ((Element)element).getAttribute("d-start");
			p_dend = ((Element)element).getAttribute("d-end");
			break;
		}
		for (int ii = i; ii>=0;ii--) {
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			if (((Element)element).getElementsByTagName("voice").getLength()!=0) {
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("d-start");
			if (c_dstart.equals(p_dend)) {
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}
	}
	/*
	 * hd(righthand/lefthand)の中のmelodyを、voice番号ごとに別のmelodyに分ける。
	 */
	private void ReconstructHandByVoice(Document xmldoc, String hd) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp<parts.getLength(); pp++) {
			NodeList hands = ((Element)parts.item(pp)).getElementsByTagName(hd);
			for (int i = 0; i < hands.getLength(); i ++) {
				Node handn = hands.item(i);
				NodeList voices = ((Element)handn).getElementsByTagName("voice");
				// 100 is a sentinel, so voice numbers must be below 100. A hand with no voice
				// keeps the sentinel and is skipped below.
				int voice_1st = 100;
				int voice_end = 0;
				for (int j = 0; j<voices.getLength(); j++) {
					Node voice = voices.item(j);
					int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
					if (voice_1st > vnum) voice_1st = vnum;
					if (voice_end < vnum) voice_end = vnum;
				}
				NodeList melodys = ((Element)handn).getElementsByTagName("melody");
				Node melody_org = melodys.item(0);
				((Element)melody_org).setAttribute("NumAchord", "0");
				// NumAchord 0 is set even when the hand is not split.
				if (voice_1st == voice_end || voice_1st == 100) continue;
				for (int j = 0; j<voice_end-voice_1st;j++) {
					Node mel = xmldoc.createElement("melody");
					((Element)mel).setAttribute("NumAchord", String.valueOf(j+1));
					handn.appendChild(mel);
				}
				/*****************************************************************
				* melody をvoiceにそって、分けていく処理
				*****************************************************************/
				NodeList elements = melody_org.getChildNodes();			
				for (int j = 0; j<elements.getLength();j++) {
					Node element = elements.item(j);
					String name_el = element.getNodeName();
					if (name_el.equals("#text")) continue;
					NodeList voices2 = ((Element)element).getElementsByTagName("voice");
					// Elements without a voice stay in the original melody.
					if (voices2.getLength() == 0) continue;
					Node voice = voices2.item(0);
					int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
					// The lowest right-hand voice and the highest left-hand voice stay in the
					// original melody. For example, right-hand voices 1 to 3 send voice 3 to
					// melodys.item(2), and left-hand voices 5 and 6 send voice 5 to item(1).
					int vc = vnum - voice_1st;
					if (hd.equals("lefthand")) {
						vc = voice_end - vnum;
					}
					if (vc == 0) continue;
					element.getParentNode().removeChild(element);
					j --;
					// item(vc) relies on melody_org being the hand's only melody before the new
					// ones were appended.
					melodys.item(vc).appendChild(element);
				}
				for (int j=0; j<melodys.getLength();j++) {
					Node melody = melodys.item(j);
					NodeList notes = ((Element)melody).getElementsByTagName("note");
					// Gaps in the voice numbers leave empty melodies. These are removed and
					// NumAchord is renumbered, so the remaining melodies run 0, 1, 2.
					if (notes.getLength() == 0) {
						melody.getParentNode().removeChild(melody);
						j--;
						continue;
					}
					((Element)melody).setAttribute("NumAchord", String.valueOf(j));
					NodeList ele_s = melody.getChildNodes();
					int d_start = 0;
		    			for (int k = 0; k<ele_s.getLength();k++) {
		    				Node ele = ele_s.item(k);
		    				String name = ele.getNodeName();
		    				if (name.equals("#text")) continue;
						String DStart = ((Element)ele).getAttribute("d-start");
		    				String DEnd = ((Element)ele).getAttribute("d-end");
		    				// Elements lacking d-start or d-end get no forward and do not move
		    				// d_start.
		    				if (DStart.equals("") || DEnd.equals("")) continue;
		    				int ele_start = Integer.parseInt(DStart);
		    				int ele_end = Integer.parseInt(DEnd);
		    				// Fills a gap after the previous timed element. For example, a
		    				// previous end of 4 and a start of 6 give a forward of 2 from 4 to 6;
		    				// k++ skips the element, which is now one index later.
		    				if (d_start != ele_start) {
							Node duration = xmldoc.createElement("duration");
							Node forward  = xmldoc.createElement("forward");
							forward.appendChild(duration);
							duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));
		    					((Element)forward).setAttribute("d-start", Integer.toString(d_start));
		    					((Element)forward).setAttribute("d-end", Integer.toString(ele_start));
		    					ele.getParentNode().insertBefore(forward,ele);
		    					k ++;
						}
		    				d_start = ele_end;
		    			}
		    			NodeList measure_dur = ((Element)(Element)handn.getParentNode()).getElementsByTagName("measure_duration");
		    			int dur = Integer . parseInt(((Element)measure_dur.item(0)).getAttribute("dur"));
		    			// Pads the melody to the measure length, so an end of 6 in a measure of 8
		    			// gives a forward of 2.
		    			if (d_start < dur) {
			    			Node duration = xmldoc.createElement("duration");
			    			Node forward  = xmldoc.createElement("forward");
			    			forward.appendChild(duration);
			    			duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - d_start)));
			    			((Element)forward).setAttribute("d-start", Integer.toString(d_start));
			    			((Element)forward).setAttribute("d-end", Integer.toString(dur));
		    				melody.appendChild(forward);
		    			}
				}
				// <--- forward等の追加終了
			}
		}
	}
	private void ProcessingForInAchord(Document xmldoc) {
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int pp = 0; pp<parts.getLength(); pp++) {
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");

			for (int kk = 0; kk<measure_list.getLength();kk++) {
				Node melody = measure_list.item(kk);
				/*
				 * Get duration value of measure
				 */
				Element e_melody = (Element)melody;
				int dur = Integer.parseInt(e_melody.getAttribute("dur"));
				/*
				 * Duration values of chord in measure are parsed but not used
				 */
				Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));

				/*
				 * Get melody of hand
				 */
				/*
				 * right handの処理
				 */
				Node handn = selectCNode(melody.getParentNode(), "righthand",nullnode);
				if (handn != nullnode) {
					ProcessingForInAchordS1(handn,dur);
				}
				Node handl = selectCNode(melody.getParentNode(), "lefthand",nullnode);
				if (handl != nullnode) {
					ProcessingForInAchordS1(handl,dur);
				}
			}
		}//ppのループ
	}
	/******************************************
	 * melody中の音符の平均音高を求める
	 *******************************************/
	private int getAverageNotePitch(Node melody) {
		// Uses the field xmldoc, which must be set.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList step_list = ((Element)melody).getElementsByTagName("step");
		int pitch = 0;
		int n = 0;
		for (int i = 0; i<step_list.getLength();i++) {
			Node n_step = step_list.item(i);
			// Only steps with an octave sibling count; if there are none, the result is 0.
			Node n_octave = selectCNode(n_step.getParentNode(), "octave",nullnode);
			if (n_octave != nullnode) {
				int octave = Integer.parseInt(n_octave.getFirstChild().getNodeValue());
				String s = n_step.getFirstChild().getNodeValue();
				// Maps C to B onto 0 to 6 and spaces octaves by 8. For example, A in octave 4
				// gives 5+32=37. Only the first character of step is read.
				pitch += (int)((5+(int)(s.charAt(0)-"A".charAt(0)))%7 +8*(octave)) ;
				n++;
			}
		}
		if (n==0) return 0;
		// Integer average, truncated toward zero.
		return (int)((double)pitch / (double)n);
	}
	/**
	 * Moves the elements whose first stem equals stem into preserve_element, keeping their order.
	 */
	private void PreserveStem(Node preserve_element, NodeList list_element_in_measure, String stem) {
		for (int i = 0; i<list_element_in_measure.getLength();i++) {
			Node element = list_element_in_measure.item(i);
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			if (stem_in_element.getLength() == 0) continue;
			String updown = stem_in_element.item(0).getFirstChild().getNodeValue();
			if (!updown.equals(stem))continue;
			NodeList type_list = ((Element)element).getElementsByTagName("type");
			String type = "";
			if (type_list.getLength()!=0) {
				type = type_list.item(0).getFirstChild().getNodeValue();
			}
			Node el = element.getParentNode().removeChild(element);
			// Stepping back assumes the list shrinks when an element is removed, as a live child
			// list does.
			i --;
			preserve_element.appendChild(el);
		}
	}
	private void BackFirstNotesToMelody(Node melody, Node preserve_element) {
		NodeList pre_element_list = preserve_element.getChildNodes();
		for (int i = 0; i<pre_element_list.getLength();i++) {
			Node element = pre_element_list.item(i);
			String Dstart = ((Element)element).getAttribute("d-start");
			// Only elements with d-start "0" return, in their preserved order; the rest stay
			// behind.
			if (!Dstart.equals("0")) continue;
			Node el = element.getParentNode().removeChild(element);
			i --;
			melody.appendChild(el);
		}
	}
	/*
	 * preserve_elementに退避した要素をすべてmelodyに戻す。
	 */
	private void BackToPreservedStem(Node melody, Node preserve_element) {

		NodeList pre_element_list = preserve_element.getChildNodes();
		for (int i = 0; i<pre_element_list.getLength();i++) {
			Node element = pre_element_list.item(i);
			Node el = element.getParentNode().removeChild(element);
			// childNodes is live, so the index is stepped back after each removal.
			i --;
			melody.appendChild(el);
		}
	}
}
