package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
	public exec_paramter parameter;
		/**
		 * Walks up at most six levels from nd (nd included) to the node with the given name
		 */
		private Node GetParentNode(Node nd,String name){
			// Returns null if the name is not found within six levels.
			int nend = 6;
			Node cnd = nd;
			for(int i=0;i<nend;i++){
				if(cnd.getNodeName().equals(name)){
					return cnd;
				}else{
					cnd = cnd.getParentNode();
				}
			}
			return null;
		}
		private Node node_measure = null;
		private String hand = "";
		private String num_voice = "100";
		/**
		 * Succeeds only for nodes with d-end "0". node_measure becomes the previous measure
		 * element, skipping up to six text nodes. num_voice stays "100" when the melody has no
		 * voice attribute.
		 */
		private boolean ChechFirstNodeAndMeasureHandMelody(Node nd){
			int nend = 6;
			String dend = ((Element)nd).getAttribute("d-end");
			if(!dend.equals("0")){
				return false;
			}
			node_measure = GetParentNode(nd, "measure");
			node_measure = node_measure.getPreviousSibling();
			for(int i=0;i<nend;i++){
				if(node_measure == null){
					return false;
				}else if(node_measure.getNodeName().equals("#text")){
					node_measure = node_measure.getPreviousSibling();
				}else{break;}
			}
			Node ml = GetParentNode(nd,"melody");
			Node hd = ml.getParentNode();
			hand ="";
			num_voice="100";
			hand = hd.getNodeName();
			String vc = ((Element)ml).getAttribute("voice");
			if(!vc.equals("")){
				num_voice = vc;
			}
			return true;
		}
		/**
		 * Returns the last element of that name in the matching hand and voice of node_measure,
		 * and only if its d-end equals the measure's measure_duration dur. If no melody matches
		 * the voice, the last melody scanned is used.
		 */
		private Node GetPrevNodeAtLastOfMelody(String name){
			NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
			if(n_hds.getLength()==0){
				return null;
			}
			Element n_hd = (Element)n_hds.item(0);
			NodeList n_mels = n_hd.getElementsByTagName("melody");
			Node mel = null;
			for(int i=0;i<n_mels.getLength();i++){
				mel = n_mels.item(i);
				String v = ((Element)mel).getAttribute("voice");
				if(v.equals(num_voice)){
					break;
				}
			}
			if(mel == null){
				return null;
			}else{
				NodeList nodes = ((Element)mel).getElementsByTagName(name);
				if(nodes.getLength()==0){
					return null;
				}else{
					Node node = nodes.item(nodes.getLength()-1);
					String e_node = ((Element)node).getAttribute("d-end");
					NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
					Element mes_dur = (Element)mes_durs.item(0);
					String dur = mes_dur.getAttribute("dur");
					if(dur.equals(e_node)){
						return node;
					}
				}
			}
			return null;
		}
		private void PostProcessing2ForDirectionOrder(Document xmldoc,exec_paramter para){
			//**direction order
			if(para.MoveDirectionToRight != 2){
				NodeList word_fulls = xmldoc.getElementsByTagName("direction");
				for(int i=0;i<word_fulls.getLength();i++){
					// get1stNodeInBlock stops at an earlier sibling of the same name, so a move
					// never passes another element of this kind and the live list keeps its order.
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);
					if(first_node != null){
						first_node.getParentNode().insertBefore(word_full, first_node);
					}
				}
			}
			//**dynamics order
			if(para.MoveDirectionToRight != 2){
				NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);					
					//*********************************************
					// Deleting a stop direction at the end of the previous measure
					if(para.TypeMelody > 4){
						// This sets node_measure, hand and num_voice, which
						// GetPrevNodeAtLastOfMelody reads. The two calls must stay in this order.
						if(ChechFirstNodeAndMeasureHandMelody(word_full)){
							Node prev_node = GetPrevNodeAtLastOfMelody("direction");
							if(prev_node != null){
								if(((Element)prev_node).getAttribute("type").equals("stop")){
									prev_node.getParentNode().removeChild(prev_node);
								}
							}							
						}
					}
					// Moving to the first_node
					if(first_node != null){
						// When stops are removed, a stop direction at the front of the block is
						// deleted instead, and the dynamics element stays where it is.
						if(para.rm_cress_stop == 0){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}else{
							//if this node is stop then this should be removed
							if(((Element)first_node).getAttribute("type").equals("stop") &&
								first_node.getNodeName().equals("direction")){
								//remove this node
								first_node.getParentNode().removeChild(first_node);
							}else{
								first_node.getParentNode().insertBefore(word_full, first_node);
							}
						}
					}
				}
			}
			//**word-abbr order
			if(para.expression_word != 0){
				NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);
					if(first_node != null){
						first_node.getParentNode().insertBefore(word_full, first_node);
					}
				}				
			}
			//**Pedal start
			if(para.rm_pedal!=0){
				NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					if(((Element)word_full).getAttribute("type").equals("start")){
						Node first_node = get1stNodeInBlock(word_full);
						if(first_node != null){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}
					}
				}
			}
			//**word-full order
			if(para.expression_word != 0){
				NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);
					if(first_node != null){
						first_node.getParentNode().insertBefore(word_full, first_node);
					}
				}
			}
			//**Pedal stop
			if(para.rm_pedal!=0){
				NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					if(((Element)word_full).getAttribute("type").equals("stop")){
						Node first_node = get1stNodeInBlock(word_full);
						if(first_node != null){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}
					}
				}
			}
			//**direction Stop
			if(para.MoveDirectionToRight != 2){
				NodeList word_fulls = xmldoc.getElementsByTagName("direction");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					if(((Element)word_full).getAttribute("type").equals("stop")){
						Node first_node = get1stNodeInBlock(word_full);
						if(first_node != null){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}
					}
				}
			}
			//**Remove stop if it is followed by a direction or a barline
			if(para.rm_cress_stop == 1){
				NodeList dires = xmldoc.getElementsByTagName("direction");
				for(int i=0;i<dires.getLength();i++){
					Node dire = dires.item(i);
					if(((Element)dire).getAttribute("type").equals("stop")){
						Node next_node = getNextNode(dire);
						if(next_node != null){
							if(next_node.getNodeName().equals("direction") 
									|| next_node.getNodeName().equals("barline")){
								dire.getParentNode().removeChild(dire);
								// Removal shrinks the live list, so the same index is checked
								// again.
								i--;
							}
						}
					}
				}
			}
		}
		private Node getNextNode(Node node){
			Node cur_node = node.getNextSibling();
			// Skips at most ten text nodes and returns null when nothing else is found.
			for(int i=0;i<10;i++){
				if(cur_node == null){
					return null;
				}
				if(!cur_node.getNodeName().equals("#text")){
					return cur_node;
				}
				cur_node = cur_node.getNextSibling();
			}
			return null;
		}
		/**
		 * Walks back over a contiguous run of direction, word-full, word-abbr, dynamics and pedal
		 * siblings, skipping text nodes. Returns the earliest node of that run, or null if node is
		 * already first, if the run's previous element has node's name, or if the run is longer
		 * than ten steps.
		 */
		private Node get1stNodeInBlock(Node node){
			Node cur_node = node;
			Node pre_node = null;
			for(int i=0;i<10;i++){
				pre_node = getPreviousNode(cur_node);
				if(pre_node == null){
					if(i == 0){
						return null;
					}
					return cur_node;
				}
				String pre_name = pre_node.getNodeName();
				if(pre_name.equals(node.getNodeName())){
					if(i == 0){
						return null;
					}
					return cur_node;
				}
				if(pre_name.equals("direction") ||
						pre_name.equals("word-full") ||
						pre_name.equals("word-abbr") ||
						pre_name.equals("dynamics") ||
						pre_name.equals("pedal")){
					cur_node = pre_node;
				}else{
					if(i == 0){
						return null;
					}
					return cur_node;
				}
			}
			return null;
		}
		private Node getPreviousNode(Node node){
			Node cur_node = node.getPreviousSibling();
			for(int i=0;i<10;i++){
				if(cur_node == null){
					return null;
				}
				if(!cur_node.getNodeName().equals("#text")){
					return cur_node;
				}
				cur_node = cur_node.getPreviousSibling();
			}
			return null;
		}
		private void PostProcessingForEnding(Document xmldoc){
			NodeList parts = xmldoc.getElementsByTagName("part");
			for(int pp=0;pp<parts.getLength();pp++){
				Element part = (Element)parts.item(pp);
				NodeList endings = part.getElementsByTagName("ending");
				// Iterating backwards keeps lower indices valid while each ending is removed. The
				// new elements are named ending1 and so on, so they never join this list.
				for(int i=endings.getLength()-1;i>=0;i--){
					Node ending = endings.item(i);
					String nums = ((Element)ending).getAttribute("number");
					//**  Case 1
					if(nums.length() == 1){
						String s_ending_n = new StringBuffer()
						.append("ending")
						.append(((Element)ending).getAttribute("number"))
						.toString();
						Node ending_n = xmldoc.createElement(s_ending_n);
						((Element)ending_n).setAttribute("d-start", 
								((Element)ending).getAttribute("d-start"));
						((Element)ending_n).setAttribute("d-end", 
								((Element)ending).getAttribute("d-end"));
						ending.getParentNode().insertBefore(ending_n, ending);
					}						
					//**  Case 2
					else{
						// Example: number "1, 2" inserts ending1 then ending2 before the original.
						// Non-digit characters are skipped through NumberFormatException. An empty
						// number inserts nothing.
						for(int ii=0;ii<nums.length();ii++){
							try{
								String num = nums.substring(ii, ii+1);
								Integer.parseInt(num);
								String s_ending_n = new StringBuffer()
								.append("ending")
								.append(num)
								.toString();
								Node ending_n = xmldoc.createElement(s_ending_n);
								((Element)ending_n).setAttribute("d-start", 
										((Element)ending).getAttribute("d-start"));
								((Element)ending_n).setAttribute("d-end", 
										((Element)ending).getAttribute("d-end"));
								ending.getParentNode().insertBefore(ending_n, ending);
							}catch(NumberFormatException e){
								
							}
						}						
					}
					ending.getParentNode().removeChild(ending);
				}
			}
		}
		//**Save grace as grace_slash or grace_a or grace_e
		public void SaveGraceToNextNote(Document xmldoc){
			//** step 1 append a tmp-note when the last note has a grace
			NodeList melodies = xmldoc.getElementsByTagName("melody");
			for(int i=0;i<melodies.getLength();i++){
				Node melody = melodies.item(i);
				NodeList nodes = melody.getChildNodes();
				//note for counting grace
				Node pre_node = null;
				for(int j=nodes.getLength()-1;j>=0;j--){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(!node_name.equals("#text")){
						if(node_name.equals("note")){
							pre_node = node;
							break;
						}
						if(node_name.equals("chord")){
							pre_node = node;
							break;
						}						
					}
				}
				if(pre_node != null){
					NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
					if(grs.getLength()!=0){
						//**insert an empty note
						Node tmp_note = xmldoc.createElement("note");
						((Element)tmp_note).setAttribute("type", "tmp-note");
						melody.appendChild(tmp_note);
					}
				}
			}	
			//** End Step 1
			//** step 2 make grace-e and append to the final note
			for(int i=0;i<melodies.getLength();i++){
				Node melody = melodies.item(i);
				NodeList nodes = melody.getChildNodes();
				int n_last = nodes.getLength()-1;
				// At least two children are needed for a grace and a following note.
				if(n_last > 0){
					//note for counting grace
					Node pre_node = null;
					int j;
					for(j=n_last;j>=0;j--){
						Node node = nodes.item(j);
						String node_name = node.getNodeName();
						if(!node_name.equals("#text")){
							if(node_name.equals("note")){
								pre_node = node;
								break;
							}
							if(node_name.equals("chord")){
								pre_node = node;
								break;
							}						
						}
					}
					if(pre_node != null){
						// Walking backwards, removing item j shifts only later indices, so the
						// remaining lower indices stay valid.
						for(j=j-1;j>=0;j--){
							Node node = nodes.item(j);
							String node_name = node.getNodeName();
							if(!node_name.equals("#text")){
								if(node_name.equals("note") || node_name.equals("chord")){
									//**a note with a grace is moved into the grace-e of the following note
									NodeList graces = ((Element)node).getElementsByTagName("grace");
									if(graces.getLength() == 0){
										//*this node becomes the target for preceding graces
										pre_node = node;
									}else{
										//*this node is grace
										NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
										Node tmp_grace;
										if(tmp_graces.getLength()==0){
											tmp_grace = xmldoc.createElement("grace-e");
											pre_node.insertBefore(tmp_grace,pre_node.getFirstChild());
										}
										//*tmp_graces is a target to insert
										tmp_grace = tmp_graces.item(0);
										//*node will be moved to this tmp_grace
										//*remove node and move new parent
										node.getParentNode().removeChild(node);
										//*insert node into tmp_grace
										tmp_grace.insertBefore(node, tmp_grace.getFirstChild());
									}
								}
							}
						}
						//**end of grace allocation
					}
				}
			}
			//** making grace-slash here
			//** step 3 modification of grace-e/slur and grace-a
			for(int i=0;i<melodies.getLength();i++){
				Node melody = melodies.item(i);
				NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
				for(int j=0;j<grace_es.getLength();j++){
					Node grace_e = grace_es.item(j);
					NodeList ele_s = grace_e.getChildNodes();
					int num = 0;
					for(int k=0;k<ele_s.getLength();k++){
						String name = ele_s.item(k).getNodeName();
						if(name.equals("chord")){num++;}
						if(name.equals("note")){num++;}
					}
					if(num >= 2){
						//**in case of two or more graces,
						//** each grace is replaced by an element "grace-slash"
						NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
						// The update step leaves k unchanged. Each grace is removed from the live
						// list, so item 0 is always the next one, and the loop ends when none
						// remain.
						for(int k=0;k<graces.getLength();k--,k++){
							Node grace = graces.item(k);
							Node grace_slash = xmldoc.createElement("grace-slash");
							grace.getParentNode().insertBefore(grace_slash, grace);
							grace.getParentNode().removeChild(grace);
						}
						//**************************************************
						//**If more than parameter.slur_reconst then slur will be modified
						if(num > parameter.slur_reconst){
							//**grace_slash is modified
							graces = ((Element)grace_e).getElementsByTagName("grace-slash");
							//**first note
							((Element)graces.item(0)).setAttribute("type", "start");
							int k=1;
							//**middle notes
							for(k=1;k<graces.getLength()-1;k++){
								((Element)graces.item(k)).setAttribute("type", "none");
							}
							//**last note
							((Element)graces.item(k)).setAttribute("type", "stop");
						}
					}
				}
				//***********************
				//** Process grace-a
				NodeList nodes = melody.getChildNodes();
				int j=0;
				Node last1 = null,last2 = null;
				//*** Searching the trailing tmp-note and the note before it
				for(j=nodes.getLength()-1;j>=0;j--){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(!node_name.equals("#text")){
						if(node_name.equals("note") || node_name.equals("chord")){
							if(last1==null){
								if(!((Element)node).getAttribute("type").equals("tmp-note")){
									//*it is definitely a note here
									break;
								}else{
									//*it holds the trailing graces
									last1 = node;
								}
							}else{
								//**found
								last2 = node;
								break;
							}
						}
					}
				}
				//** last1 is the tmp-note holding the graces, last2 is the note before it
				if(last1 != null){
					//**Move the graces of last1 to last2
					NodeList tmp_grace_es = ((Element)last1).getElementsByTagName("grace-e");
					Node grace_e = tmp_grace_es.item(0);
					if(last2 == null){
						//**In case of tmpnote, this means only grace in the melody
						//**Move to previous of tmpnote
						NodeList ndes = grace_e.getChildNodes();
						// k never advances. insertBefore moves each child out of grace_e, which
						// shrinks the live child list until it is empty.
						for(int k=0;k<ndes.getLength();k--, k++){
							Node nd = ndes.item(k);
							last1.getParentNode().insertBefore(nd, last1);
						}
						last1.getParentNode().removeChild(last1);
					}else{
						Node grace_a = xmldoc.createElement("grace-a");
						NodeList ndes = grace_e.getChildNodes();
						// appendChild moves each child out of grace_e into grace_a, so index 0
						// always holds the next one.
						for(int k=0;k<ndes.getLength();k--, k++){
							Node nd = ndes.item(k);
							grace_a.appendChild(nd);
						}
						last2.insertBefore(grace_a,last2.getFirstChild());
						last1.getParentNode().removeChild(last1);
					}
				}
			}
			//** end Of step 3
		}
		private void ReconstructGraceToNextNote(Document xmldoc){
			//** step 1 moving the notes in grace_e in front of their owning note
			NodeList grace_es = xmldoc.getElementsByTagName("grace-e");
			for(int i=0;i<grace_es.getLength();i++){
				Node grace_e = grace_es.item(i);
				NodeList nodes = grace_e.getChildNodes();
				for(int j=0;j<nodes.getLength();j++){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(node_name.equals("note") || node_name.equals("chord")){
						// grace_e sits inside its owning note, so the graces go in front of that
						// note within the melody.
						grace_e.getParentNode().getParentNode().insertBefore(node, grace_e.getParentNode());
						// The move removes the node from the live child list, so the same index
						// holds the next child.
						j--;
					}
				}
			}
			//************************************************
			//** processing grace-a
			NodeList grace_as = xmldoc.getElementsByTagName("grace-a");
			// i never advances, because each grace-a is replaced by a grace-e at the end of the
			// body and leaves the live list.
			for(int i=0;i<grace_as.getLength();i--, i++){
				Node grace_a = grace_as.item(i);
				NodeList nodes = grace_a.getChildNodes();
				// The anchor is taken once, so successive moved notes land in their original order
				// right after the owning note.
				Node next = grace_a.getParentNode().getNextSibling();
				for(int j=0;j<nodes.getLength();j++){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(node_name.equals("note") || node_name.equals("chord")){
						//**move the note after the note holding grace_a
						if(next != null){
							grace_a.getParentNode().getParentNode().insertBefore(node, next);
							j--;
						}else{
							grace_a.getParentNode().getParentNode().appendChild(node);
							j--;
						}
					}
				}
				//**grace_a is changed to grace_e
				Node grace_e = xmldoc.createElement("grace-e");
				grace_a.getParentNode().insertBefore(grace_e, grace_a);
				grace_a.getParentNode().removeChild(grace_a);
			}
			//************************************************
			//** sweeping empty grace_e
			for(int i=0;i<grace_es.getLength()-1;i++){
				Node grace_e = grace_es.item(i);
				Node next_grace_e = grace_es.item(i+1);
				Node melody = getMelody(grace_e);
				if(melody == null){
					continue;
				}
				Node next_melody = getMelody(next_grace_e);
				if(next_melody == null){
					continue;
				}
				// if grace_e is NOT in the melody of the next grace_e
				if(!melody.isSameNode(next_melody)){
					grace_e.getParentNode().removeChild(grace_e);
					i--;
					//* sorting now
					sortNotesByDuration(melody);
				}else{
					grace_e.getParentNode().removeChild(grace_e);
					i--;
				}
			}
			if(grace_es.getLength() == 0){
				return;
			}
			//** sorting ending
			Node grace_e = grace_es.item(0);
			Node melody = getMelody(grace_e);
			if(melody == null){
				return;
			}
			sortNotesByDuration(melody);
		}
		private Node getMelody(Node note){
			int num = 6;
			Node cur = note.getParentNode();
			for(int i=0;i<num;i++){
				if(cur == null){break;}
				if(cur.getNodeName().equals("melody")){
					return cur;
				}
				cur = cur.getParentNode();
			}
			return null;
		}		
		public void RemoveMeasureWithoutNotesAndRmDuplicatedKey(Document xmldoc){
			//** finding the last measure with notes over all parts
			NodeList parts = xmldoc.getElementsByTagName("part");
			int final_measure = 0;
			for(int k=0;k<parts.getLength();k++){
				Element part = (Element)parts.item(k);
				NodeList measures = part.getElementsByTagName("measure");
				int end = 0;
				// Index 0 is never examined. Example: measures 0 to 9 with the last note in 7
				// gives end 7, and final_measure is the largest end over all parts.
				for(int i=measures.getLength()-1;i>0;i--){
					Node measure = measures.item(i);
					end = i;
					NodeList notes = ((Element)measure).getElementsByTagName("note");
					if(notes.getLength()!=0){
						break;
					}
				}
				if(final_measure < end){
					final_measure = end;
				}
			}
			
			for(int k=0;k<parts.getLength();k++){
				Element part = (Element)parts.item(k);
				NodeList measures = part.getElementsByTagName("measure");
				// Every part is cut to the same length, removing from the end of the live list.
				for(int i=measures.getLength()-1;i>final_measure;i--){
					Node measure = measures.item(i);
					measure.getParentNode().removeChild(measure);					
				}
			}
			for(int k=0;k<parts.getLength();k++){
				Element part = (Element)parts.item(k);
				NodeList attributes = part.getElementsByTagName("attribute");
				for(int i=0;i<attributes.getLength();i++){
					Node attribute = attributes.item(i);
					NodeList keys = ((Element)attribute).getElementsByTagName("key");
					//*removing duplicated keys
					if(keys.getLength() != 0){
						// Duplicates are removed only when the first key has no number attribute.
						// Times below follow the same rule.
						if(!((Element)keys.item(0)).hasAttribute("number")){
							// j stays at 1, so every key after the first is removed one at a time
							// until only the first remains.
							for(int j=1;j<keys.getLength();j--,j++){
								Node key = keys.item(j);
								key.getParentNode().removeChild(key);		
							}
						}
					}
					NodeList times = ((Element)attribute).getElementsByTagName("time");
					//*removing duplicated times
					if(times.getLength()!=0){
						if(!((Element)times.item(0)).hasAttribute("number")){
							for(int j=1;j<times.getLength();j--,j++){
								Node time = times.item(j);
								time.getParentNode().removeChild(time);		
							}
						}
					}
				}
			}				
		}
		private Node SearchPrevNode(Node node){
			Node prev = node;
			for(int k=0;k<10;k++){
				prev = prev.getPreviousSibling();
				if(prev == null){return null;}
				if(prev.getNodeName().equals("#text")){
					continue;
				}else{
					if(prev.getNodeName().equals("note")){
						return prev;
					}
					if(prev.getNodeName().equals("chord")){
						return prev;
					}
				}
			}
			return null;
		}
		private Node SearchNextNode(Node node){
			Node prev = node;
			for(int k=0;k<10;k++){
				prev = prev.getNextSibling();
				if(prev == null){return null;}
				if(prev.getNodeName().equals("#text")){
					continue;
				}else{
					if(prev.getNodeName().equals("note")){
						return prev;
					}
					if(prev.getNodeName().equals("chord")){
						return prev;
					}
				}
			}
			return null;
		}
		private Node SearchPrevNodeWithoutForwardOrBackup(Node node){
			Node prev = node;
			for(int k=0;k<10;k++){
				prev = prev.getPreviousSibling();
				if(prev == null){return null;}
				if(prev.getNodeName().equals("#text")){
					continue;
				}else{
					if(prev.getNodeName().equals("note")){
						return prev;
					}
					if(prev.getNodeName().equals("chord")){
						return prev;
					}
					// A backup or forward ends the search with null, so no note is returned across
					// one.
					if(prev.getNodeName().equals("backup")){
						return null;
					}
					if(prev.getNodeName().equals("forward")){
						return null;
					}
				}
			}
			return null;
		}
}
