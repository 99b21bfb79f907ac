package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Restructures the parsed score so that each hand of a measure holds one melody per voice or stem
 * layer.
 */
class StructureChange {
	
	/**
	 * ProcessingForInAchordS1 and the helpers create nodes from this field, so it must be the same
	 * document the methods are given. Otherwise appending the nodes fails.
	 */
	public Document xmldoc;
	public exec_paramter parameter;

	/**
	 * This function gives the voice of the preceding element to elements without a voice
	 * whose d-start equals the d-end of that element. It scans from the top and then from the bottom.
	 * @param NodeList elements
	 */
	private void MarkVoiceForDirection(NodeList elements){
		String p_dstart = "";
		String p_dend   = "";
		String p_voice  = "";
		int i = 0;
		String c_dstart;
		String c_dend;
		// Finds the first element with a voice descendant. If there is none, i ends at getLength()
		// and the next loop does nothing.
		for(i=0; i<elements.getLength(); i++){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice  = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend   = ((Element)element).getAttribute("d-end");
				break;
			}
		}
		
		for(int ii=i; ii<elements.getLength(); ii++){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
			}else{
				c_dstart = ((Element)element).getAttribute("d-start");
				// An element without a voice inherits one only if it starts exactly where the
				// nearest earlier voiced element ends. p_dend is not advanced by unvoiced
				// elements.
				if(c_dstart.equals(p_dend)){
					Node v = xmldoc.createElement("voice");
					v.appendChild(xmldoc.createTextNode(p_voice));
					element.appendChild(v);
				}
			}
		}

		// In the backward pass, elements given a voice in the forward pass count as voiced. If no
		// element has a voice, i ends at -1 and the loop is skipped.
		for(i = elements.getLength()-1; i>=0; i--){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice  = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend   = ((Element)element).getAttribute("d-end");
				break;
			}
		}	
		for(int ii=i; ii>=0; ii--){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
			}else{
				c_dstart = ((Element)element).getAttribute("d-start");
				if(c_dstart.equals(p_dend)){
					Node v = xmldoc.createElement("voice");
					v.appendChild(xmldoc.createTextNode(p_voice));
					element.appendChild(v);
				}
			}
		}
	}

	/**
	 * <code>ReconstructHandByVoice</code> Reconstruct right and left hand nodes by voice
	 *
	 * param xmldoc Document xmldoc
	 * param hd String representing the type of hand (right or left)
	 * return void
	 */
	private void ReconstructHandByVoice(Document xmldoc, String hd){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){

			NodeList hands = ((Element)(Element)parts.item(pp)).getElementsByTagName(hd);
			for (int i = 0; i<hands.getLength(); i++){
				Node handn = hands.item(i);
				NodeList voices   = ((Element) handn).getElementsByTagName("voice");

				// 100 marks "no voice seen", so voice numbers must stay below 100.
				int voice_1st = 100;
				int voice_end = 0;		// searching the lowest and the highest voice number
				for(int j=0; j<voices.getLength(); j++){
					Node voice = voices.item(j);
					int vnum= Integer.parseInt(voice.getFirstChild().getNodeValue());
					if(voice_1st > vnum){ voice_1st = vnum; }
					if(voice_end < vnum){ voice_end = vnum; }
					 
				}

				// The live list also picks up the melodies appended below, in document order, so
				// item(vc) indexes the new melodies.
				NodeList melodys = ((Element) handn).getElementsByTagName("melody");
				Node melody_org  = melodys.item(0);
				((Element)melody_org).setAttribute("NumAchord","0");
				// Only hands with at least two distinct voices are split.
				if(voice_1st != voice_end && 100 != voice_1st) {
					// add one melody for each further voice
					for(int j=0; j < voice_end-voice_1st; j++){
						Node mel = xmldoc.createElement("melody");
						((Element)mel).setAttribute("NumAchord", String.valueOf(j+1));
						handn.appendChild(mel);
						
					}
					
					// move each element to the melody of its voice
					NodeList elements = melody_org.getChildNodes();
					for(int j=0; j < elements.getLength(); j++){
						Node element = elements.item(j);
						String name_el= element.getNodeName();
						if(name_el.equals("#text")){
							continue;
						}else{
							NodeList voices2 = ((Element)element).getElementsByTagName("voice");
							if(voices2.getLength()!=0){
								Node voice = voices2.item(0);
								int vnum= Integer.parseInt(voice.getFirstChild().getNodeValue());
								int vc = vnum-voice_1st ;
								// the left hand counts its melodies from the highest voice
								if(hd.equals("lefthand")){ vc = voice_end-vnum;}
								if(vc!= 0){
									((Element)element).getParentNode().removeChild(element);
									// The live child list shrank on removal, so the same index is
									// read again.
									--j;
									((Element)melodys.item(vc)).appendChild(element);
								}
							}
						}
					}

					// drop empty melodies and fill the gaps of the others with forward elements
					for(int j=0; j < melodys.getLength(); j++){
						Node melody = melodys.item(j);
						NodeList notes = ((Element) melody).getElementsByTagName("note");
						// Gaps in the voice numbers leave melodies without notes. Removing one
						// shifts the live list, hence j--.
						if(notes.getLength()==0){
							melody.getParentNode().removeChild(melody);
							j--;
						}else{
							((Element)melody).setAttribute("NumAchord", String.valueOf(j));
							NodeList ele_s = melody.getChildNodes();
							int d_start=0;
							for(int k=0; k< ele_s.getLength(); k++){
								Node ele = ele_s.item(k);
								String name = ele.getNodeName();
								if(name.equals("#text")){
									continue;
								}else{
									String DStart = ((Element) ele).getAttribute("d-start");
									String DEnd   = ((Element) ele).getAttribute("d-end");
									// Elements lacking d-start or d-end neither get a forward nor
									// advance d_start.
									if(DStart.equals("")==true||DEnd.equals("")==true){
										continue;
									}
									int ele_start = Integer.parseInt(DStart);
									int ele_end = Integer.parseInt(DEnd);
									// A gap between the last end and this start is filled. A note
									// at 0–4 followed by one at 8 gets a forward 4–8 of duration
									// 4.
									if(d_start!=ele_start){
										Node duration	= xmldoc.createElement("duration");
										Node forward	= xmldoc.createElement("forward");
										forward.appendChild(duration);
										duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));
										((Element) forward).setAttribute("d-start",Integer.toString(d_start));
										((Element) forward).setAttribute("d-end",Integer.toString(ele_start));
										ele.getParentNode().insertBefore(forward, ele);
										// The forward now sits at index k in the live list.
										++k;	// skip the inserted forward
									}
									d_start = ele_end;
								}
							}
							NodeList measure_dur = ((Element)(Element)handn.getParentNode()).getElementsByTagName("measure_duration");
							int dur =Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("dur"));
							// Pads the tail up to the measure length. d_start 12 with dur 16 adds
							// a forward 12–16 of duration 4.
							if(d_start < dur){
								Node duration	= xmldoc.createElement("duration");
								Node forward	= xmldoc.createElement("forward");
								forward.appendChild(duration);
								duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - d_start)));
								((Element) forward).setAttribute("d-start",Integer.toString(d_start));
								((Element) forward).setAttribute("d-end",Integer.toString(dur));
								melody.appendChild(forward);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * This function splits the melody of each hand of every measure into several melodies.
	 *
	 * param xmldoc Document xmldoc
	 * return void
	 */
	private void ProcessingForInAchord(Document xmldoc){
		// Fallback marker for selectCNode. It is never attached, so an identity test tells whether
		// the hand exists.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){

			NodeList measure_list = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure_duration");
			for (int kk = 0; kk< measure_list.getLength(); kk++){
				Node melody		= measure_list.item(kk);
				Element e_melody= (Element)melody;
				// All five measure_duration attributes must parse as integers, or the measure
				// throws.
				int dur			= Integer.parseInt(e_melody.getAttribute("dur"));
				int R_dur_max	= Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				int L_dur_max	= Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				int R_dur_total	= Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				int L_dur_total	= Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));
				Node handn = selectCNode(melody.getParentNode(),"righthand",nullnode);
				if(handn != nullnode){ ProcessingForInAchordS1(handn,dur); }
				Node handl = selectCNode(melody.getParentNode(),"lefthand",nullnode);
				if(handl != nullnode){ ProcessingForInAchordS1(handl,dur); }
			}
		}
	}

	/**
	 * This function returns the average pitch of the current melody. It is used to order the melodies of a hand.
	 *
	 * param melody
	 * return int
	 */
	private int getAverageNotePitch(Node melody){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList step_list =  ((Element)melody).getElementsByTagName("step");
		int pitch = 0; 
		int i = 0, octave,n=0;
		for(i=0;i<step_list.getLength();i++){
			Node n_step = step_list.item(i);
			Node n_octave = selectCNode(n_step.getParentNode(), "octave", nullnode);
			if(n_octave != nullnode){
				octave = Integer.parseInt(n_octave.getFirstChild().getNodeValue());
				String s = (n_step.getFirstChild().getNodeValue());
				// Maps letters so that C is 0 and B is 6 within an octave, and weights the octave
				// by 8. C4 gives 0+32=32 and A4 gives 5+32=37.
				pitch = pitch + (((s.charAt(0) - ("A".charAt(0)) +5) % 7) + (8*octave));
				n++;
			}
		}
		// Melodies with no octave-bearing steps, such as rest-only ones, average to 0. Otherwise
		// the integer division truncates.
		if(n==0){ return 0;}
		return (pitch/n);
	}


	/**
	 * This function moves the elements with the given stem to the preserve element.
	 *
	 * param Node preserve_element
	 * param NodeList list_element_in_measure
	 * param String stem
	 * return void
	 */
	private void PreserveStem(Node preserve_element, NodeList list_element_in_measure, String stem){
		int i;
		for(i=0; i < list_element_in_measure.getLength(); i++){
			Node element = list_element_in_measure.item(i);
			// Only the first stem descendant decides. The list is the live child list of the
			// melody, so --i rereads the index after removal.
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			if(stem_in_element.getLength()==0){ continue;}
			String updown = stem_in_element.item(0).getFirstChild().getNodeValue();
			if(updown.equals(stem)){
				NodeList type_list = ((Element)element).getElementsByTagName("type");
				String type = "";
				if(type_list.getLength()!=0){
					type = type_list.item(0).getFirstChild().getNodeValue();
				} 
				Node el = element.getParentNode().removeChild(element);
				--i;
				preserve_element.appendChild(el);
			}
		}
	}


	/**
	 * This function moves the preserved elements that start at the beginning of the measure back to the melody.
	 *
	 * param Node melody
	 * param Node preserve_element
	 * return void
	 */
	private void BackFirstNotesToMelody(Node melody, Node preserve_element){
		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i=0; i < pre_element_list.getLength(); i++){
			Node element = pre_element_list.item(i);
			String Dstart = ((Element) element).getAttribute("d-start");
			// Only the exact string "0" counts as starting at the measure's beginning.
			if(Dstart.equals("0")){
				Node el = element.getParentNode().removeChild(element);
				--i;
				melody.appendChild(el);
			}
		}
	}

	/**
	 * This function moves all preserved elements back to the melody.
	 *
	 * param Node melody
	 * param Node preserve_element
	 * return void
	 */
	private void BackToPreservedStem(Node melody, Node preserve_element){
		NodeList pre_element_list = preserve_element.getChildNodes();
		// Each round removes item 0, and --i brings the index back to 0 until the preserve element
		// is empty.
		for(int i=0; i < pre_element_list.getLength(); i++){
			Node element = pre_element_list.item(i);
			Node el = element.getParentNode().removeChild(element);
			--i;
			melody.appendChild(el);
		}
	}


	/**
	 * This function splits the melody of a hand into several melodies and puts them
	 * into the hand in place of the original melody.
	 *
	 * param hand the hand whose melody is split
	 * param int dur
	 * return void
	 */
	private void ProcessingForInAchordS1(Node hand, int dur){
		Node nullnode = xmldoc.createElement("nullnode");
		Node melody = selectCNode(hand,"melody",nullnode);
		NodeList list_element_in_measure = melody.getChildNodes();
		int kk, ii, tt;

		// Backup elements are removed first, so they are never moved into the new melodies.
		for(  kk=0; kk < list_element_in_measure.getLength(); kk++){
			Node m_element = list_element_in_measure.item(kk);
			if(m_element.getNodeName().equals("backup")){
				m_element.getParentNode().removeChild(m_element);
				--kk;
			}
		}
		
		NodeList stem_list = ((Element) melody).getElementsByTagName("stem");
		int stem_up=0;
		int stem_down=0;
		for( kk =0; kk < stem_list.getLength(); kk++){
			Node stem = stem_list.item(kk);
			if(stem.getFirstChild().getNodeValue().equals("up")){
				stem_up++;
			}
			if(stem.getFirstChild().getNodeValue().equals("down")){
				stem_down++;
			}
		}
		
		Node tmp_hand  = xmldoc.createElement("hand");
		Node preserve_element = xmldoc.createElement("preserve");
		for(kk = 0; kk < parameter.NumMelody; kk++){
			Node tmp_melody =xmldoc.createElement("melody");
			((Element) tmp_melody).setAttribute("NumAchord",Integer.toString(kk));
			String stem = "mix";
			if(kk==0){
				if(hand.getNodeName().equals("lefthand")==true){
					if(stem_down !=0){
						stem = "down";
					}else if(stem_up != 0){
						stem = "up";
					}
				}else{
					if(stem_up !=0){
						stem = "up";
					}else if(stem_down != 0){
						stem = "down";
					}
				}
			}
			if(kk == 1){
				if(stem.equals("up")== true && stem_down != 0){
					stem = "down";
				}
				if(stem.equals("down") == true && stem_up != 0){
					stem = "up";
				}
			}
			if(parameter.TypeMelody == 2){
				stem = "mix";
			}
			NodeList measure_d_list = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration");
			Node measure_d = measure_d_list.item(0);
			int dur_m = Integer.parseInt(((Element) measure_d).getAttribute("dur"));
			int R_dur_total	= Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			int L_dur_total	= Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			int  dur_NFtotal = L_dur_total;
			if(hand.getNodeName().equals("righthand")){
				 dur_NFtotal = Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			}else{
				 dur_NFtotal = Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			}
			// When the measure holds the hand's note total, no stem split is made.
			if(dur_m >= dur_NFtotal){
				stem ="mix";
			}
			if(stem.equals("up")){
				PreserveStem(preserve_element, list_element_in_measure,"down");
			}
			if(stem.equals("down")){
				PreserveStem(preserve_element, list_element_in_measure,"up");
			}
			if(parameter.TypeMelody ==3){
				BackFirstNotesToMelody(melody, preserve_element);
			}
			
			int Snum = reconstructNodes(tmp_melody, list_element_in_measure, 0, dur, hand);
			
			// Preserved elements return to the original melody after each round, so the next round
			// sees them again.
			if(stem.equals("mix")== false){
				BackToPreservedStem(melody,preserve_element);
			}
			
			// A zero result ends the rounds, and the melody of that round is not added to
			// tmp_hand.
			if(Snum == 0 ){break;}
			tmp_hand.appendChild(tmp_melody);
		}
		NodeList melody_list_in_tmp_hand = ((Element)tmp_hand).getElementsByTagName("melody");
		// Starts at 1, so the first melody is kept even when it has no notes.
		for(kk =1; kk < melody_list_in_tmp_hand.getLength(); kk++){
			Node tmp_melody = melody_list_in_tmp_hand.item(kk);
			NodeList note_list = ((Element)tmp_melody).getElementsByTagName("note");
			if(note_list == null || note_list.getLength()==0){
				NodeList t_element_list = tmp_melody.getChildNodes();
				for(ii =0; ii < t_element_list.getLength(); ii++){
					Node t_element = t_element_list.item(ii);
					if(t_element.getNodeName().equals("#text")){ continue;}
					String s_start = ((Element)t_element).getAttribute("d-start");
					if(s_start.length()==0){ continue;}
					String s_end   = ((Element)t_element).getAttribute("d-end");
					
					// Zero-length elements (d-start equals d-end) go back to the original melody
					// before this melody is dropped, so they are not lost.
					if(s_end.equals(s_start)){
						tmp_melody.removeChild(t_element);
						ii--;
						melody.appendChild(t_element);
					}
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);
				--kk;
				continue;
			}

			if(parameter.RmRestMeasure == 0){
				int num = 0;
				NodeList note_list2 = ((Element)tmp_melody).getElementsByTagName("note");
				for(tt =0; tt<note_list2.getLength(); tt++){
					Node note = note_list2.item(tt);
					if(selectCNode(note, "rest", nullnode)!=nullnode){
						num++;
					}
				}
				// Empty melodies were already removed above, so equal counts here mean a melody
				// made only of rests.
				if(num == note_list2.getLength()){
					NodeList t_melody_list = tmp_melody.getChildNodes();
					for(ii =0; ii < t_melody_list.getLength(); ii++){
						Node t_melody = t_melody_list.item(ii);
						if(t_melody.getNodeName().equals("#text")){ continue;}
						String s_start = ((Element)t_melody).getAttribute("d-start");
						if(s_start.length()==0){ continue;}
						String s_end   = ((Element)t_melody).getAttribute("d-end");
						if(s_end.equals(s_start)){
							tmp_melody.removeChild(t_melody);
							ii--;
							melody.appendChild(t_melody);
						}
					}
					tmp_melody.getParentNode().removeChild(tmp_melody);
					--kk;
				}
			}
		}
		NodeList tmp_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
		// Pitch ordering runs only when TypeMelody is outside 1..3.
		if (parameter.TypeMelody < 1 || parameter.TypeMelody > 3) {

			if(tmp_melody_list.getLength() == 0){ return; }

			// order the melodies by average pitch: descending for the right hand, ascending for the left hand
			int min,max,j;
			if(hand.getNodeName().equals("righthand")){
				for(ii =0; ii < tmp_melody_list.getLength()-1; ii++){
					min = getAverageNotePitch(tmp_melody_list.item(ii));
					max = ii;
					for(j = ii+1; j < tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj > min){
							min = aj;
							max = j;
						}
					}
					// Swaps the melodies at ii and max through the live list: replaceChild puts
					// item(ii) where max was, then the returned node goes before the new item(ii).
					// For [A,B,C] with ii=0 and max=2 the result is [C,B,A].
					Node old = tmp_hand.replaceChild(tmp_melody_list.item(ii), tmp_melody_list.item(max));
					tmp_hand.insertBefore(old, tmp_melody_list.item(ii));
				}
			}else{
				for(ii =0; ii < tmp_melody_list.getLength()-1; ii++){
					min = getAverageNotePitch(tmp_melody_list.item(ii));
					max = ii;
					for(j = ii+1; j < tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj < min){
							min = aj;
							max = j;
						}
					}
					Node old = tmp_hand.replaceChild(tmp_melody_list.item(ii), tmp_melody_list.item(max));
					tmp_hand.insertBefore(old, tmp_melody_list.item(ii));
				}
			}

		}
		
		for(ii =0; ii < tmp_melody_list.getLength()-1; ii++){
			Node n_melody = tmp_melody_list.item(ii);
			((Element) n_melody).setAttribute("NumAchord",Integer.toString(ii));
			NodeList list_in_melody = n_melody.getChildNodes();
			for(int j =0; j < list_in_melody.getLength(); j++ ){
				Node element = list_in_melody.item(j);
				if(element.getNodeName().equals("beam-group")){
					continue;
				}
				// Every child that is not a beam-group must be an Element with a numeric d-start,
				// or the cast or parseInt throws.
				int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
				for(int k =0; k < list_element_in_measure.getLength(); k++){
					Node n_elem = list_element_in_measure.item(k);
					int N_Dstart = Integer.parseInt(((Element) n_elem).getAttribute("d-start"));
					if(Dstart == N_Dstart){
						n_elem.getParentNode().removeChild(n_elem);
						// Original elements that start together with this element go in front of
						// it, so simultaneous elements are grouped in this melody.
						n_melody.insertBefore(n_elem, element);
						--k;
					}
				}
			}
		}
		NodeList tmp_element_list_in_hand = ((Element)tmp_hand).getChildNodes();
		if(tmp_element_list_in_hand.getLength() == 0){ return; }
		Node n_melody = tmp_element_list_in_hand.item(0);
		// Every element still left in the original melody moves to the first new melody. The live
		// list shrinks on each removal, so --kk always takes item 0 next.
		for( kk = 0; kk < list_element_in_measure.getLength(); kk++){
			Node m_element = list_element_in_measure.item(kk);
			m_element.getParentNode().removeChild(m_element);
			n_melody.appendChild(m_element);
			--kk;
		}
		sortNotesByDuration(n_melody);
		hand.removeChild(melody);
		// Appending moves each melody out of tmp_hand, so the live child list shrinks and --ii
		// keeps the index at 0 until it is empty.
		for(ii=0; ii < tmp_element_list_in_hand.getLength(); ii++){
			Node n_melody_all = tmp_element_list_in_hand.item(ii);
			hand.appendChild(n_melody_all);
			--ii;
		}
	}

}
