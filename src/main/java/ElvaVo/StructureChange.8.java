package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Regroups the notes of each measure into tuplet and beam groups, counts eighth notes,
 * and sorts notes by their start position.
 */
class StructureChange{

	public Document xmldoc;
	public exec_paramter parameter;

	//-----------------------------------------------------------------
	// restructNodesWithTuplet(Node dest_node,NodeList source_list,int j,int dur,int flag)
	// :: 構造構築 (tupletをグループ化する)
	// arg :: Node dest_node (dest node),NodeList source_list (source list of node),
	//		 int j (<d-start>),int dur (duration of measure),int flag (8th note exists)
	// ret :: int
	// * dest_nodeはnote/chordが付加されるノード
	//-----------------------------------------------------------------
	private int restructNodesWithTuplet(Node dest_node,NodeList source_list,int j,int dur,int flag){
		// A fresh element that is never inserted into the document. It is passed as the not-found
		// marker and compared by identity.
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		// j is the position being searched. The chain ends once it reaches the measure duration.
		if( j==dur ){			//終了条件
			return 0;
		}
		if( source_list.getLength()==0 ){
			return 0;
		}

		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;

		//-----------------------------------------------------------------
		// 位置jから始まるtuplet付きのnote，chordを選択
		//-----------------------------------------------------------------
		int i;
		for (i=0; i<source_list.getLength(); i++) {
			note = source_list.item(i);
			//----------------------------------------------------------------
			// notation <tuplet> をみつける
			//----------------------------------------------------------------
			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note,"tuplet",nullnode);
				if(tuplet == nullnode) continue;

				Dstart = Integer.parseInt(((Element) note).getAttribute("d-start"));
				if (Dstart == j) break;
			}
			//----------------------------------------------------------------
			// <chord>の中の<note>の<tuplet>をみつける
			//----------------------------------------------------------------
			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k;
				for(k=0;k<notelist_in_chord.getLength();k++){
					Node note_in_chord = notelist_in_chord.item(k);

					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					if(tuplet!=nullnode) break;
				}
				// k short of the length means some note in the chord has a tuplet. The chord's own
				// d-start is then used.
				if(k!=notelist_in_chord.getLength()){
					Dstart = Integer.parseInt(((Element) note).getAttribute("d-start"));
					if (Dstart == j) break;			 //位置がjであればbifurcation開始
				}
			}
		}
		if( i == source_list.getLength() ) return 0;  //最後まで見つからなかった場合（end）

		// Read before the tuplet element is detached below.
		String tuplet_order = ((Element)tuplet).getAttribute("type");

		Dend = Integer.parseInt(((Element) note).getAttribute("d-end"));
		//-----------------------------------------------------------------
		// <note>に<tuplet>がある場合
		// 1)<tuplet>削除　2）<time-modification>削除
		//-----------------------------------------------------------------
		if(note.getNodeName().equals("note")){
			note.removeChild(tuplet);

			Node time = selectCNode(note,"time-modification",nullnode);
			note.removeChild(time);
		}

		//-----------------------------------------------------------------
		// <note> in <chord> の場合
		// 1)<tuplet>削除　2）<time-modification>削除
		//-----------------------------------------------------------------
		if(note.getNodeName().equals("chord")){
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for(int k=0;k<notelist_in_chord.getLength();k++){
				Node note_in_chord = notelist_in_chord.item(k);

				//----------------------------------------------------------------
				// 1) <tuplet> 削除，2）<time-modification> 削除
				//----------------------------------------------------------------
				Node t_tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
				if(t_tuplet != nullnode) note_in_chord.removeChild(t_tuplet);

				Node time = selectCNode(note_in_chord,"time-modification",nullnode);
				if(time != nullnode) note_in_chord.removeChild(time);
			}
		}
		//-----------------------------------------------------------------
		// 8分・4分・2分音符以外のnoteにnote-groupを付ける
		//-----------------------------------------------------------------
		if(parameter.BeamGroup != 0){
			if(flag == 0){			//8分音符なし
				Node n_type = selectCNode(note,"type",nullnode);
				String s_type = null;
				//<type>が無い場合があるのでチェック
				if(n_type != nullnode){
					s_type = n_type.getFirstChild().getNodeValue();
				}

				if(s_type != null){
					if(!s_type.equals("eighth")&& !s_type.equals("quarter") && !s_type.equals("half")){
						((Element)note).setAttribute("note-group", "true");
					}
				}
			}
		}

		//-----------------------------------------------------------------
		//joint 1 note or 1 chord with the tuplet pieces...
		//-----------------------------------------------------------------
		note.getParentNode().removeChild(note);
		// source_list is live, so detaching note shrinks it. The next call rescans from index 0,
		// so the shift does not matter.
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));

		// Only a tuplet of type stop ends the chain. Otherwise the next member must start exactly
		// at this one's d-end. The result counts the moved members not marked stop.
		if(tuplet_order.equals("stop")) return 0;

		return restructNodesWithTuplet(dest_node,source_list, Dend,dur,flag)+1;


	}
	//-----------------------------------------------------------------
	// find8thNote(Node melody)
	// :: melody内の8分音符の数を数える
	// arg :: Node melody
	// ret :: int (8分音符の数)
	// note:: 休符は含まない
	//-----------------------------------------------------------------
	private int find8thNote(Node melody){
		Node nullnode = xmldoc.createElement("nullnode");
		// This also reaches notes inside chords and groups. Rests and notes without <type> are not
		// counted.
		NodeList note_list = ((Element)melody).getElementsByTagName("note");
		int num = 0;
		for(int i = 0; i < note_list.getLength(); i++){
			Node note = note_list.item(i);
			Node n_type = selectCNode(note,"type",nullnode);

			if(n_type != nullnode){
				Node rest = selectCNode(note, "rest",nullnode);
				if(rest == nullnode){
					String type = n_type.getFirstChild().getNodeValue();
					if(type.equals("eighth")){
						num++;
					}
				}
			}

		}
		return num;
	}
	//-----------------------------------------------------------------
	// sortNotesByDuration(Node melody)
	// :: melody内のnote（chord）を位置（<d-start>）に応じて整列
	// arg :: Node melody
	// ret :: void
	//-----------------------------------------------------------------
	private void sortNotesByDuration(Node melody){
		NodeList note_list = ((Node) melody).getChildNodes();
		//melodyの子ノードをソート
		//----------------------------------------------------------------
		// #textと<backup>を排除
		//----------------------------------------------------------------
		for(int i1 = 0; i1 < note_list.getLength(); i1++){
			Node n_min = note_list.item(i1);

			if(n_min.getNodeName().equals("#text")){
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
			if(n_min.getNodeName().equals("backup")){
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
		}
		//----------------------------------------------------------------
		// nodeの位置scan
		//----------------------------------------------------------------
		for(int i1 = 0; i1 < note_list.getLength()-1; i1++){
			Node n_min = note_list.item(i1);
			String min_s = ((Element)n_min).getAttribute("d-start");
			if(min_s != null && min_s.length() != 0){
				int min = Integer.parseInt(min_s);
				int seq = 0;
				try{
					seq = Integer.parseInt(((Element)n_min).getAttribute("sequence"));
				}catch(NumberFormatException e){}

				// The sort key is d-start*10000+sequence, so d-start 12 with sequence 3 gives
				// 120003 and sequence only breaks ties. Sequence must stay below 10000, and
				// d-start below about 214748, for the key to fit an int.
				min = min*10000+seq;
				int k1 = i1;
				for(int j1 = i1+1; j1 < note_list.getLength(); j1++){
					Node n_aj1 = note_list.item(j1);
					String aj1_s = ((Element)n_aj1).getAttribute("d-start");
					if(aj1_s != null && aj1_s.length() != 0){
						int aj1 = Integer.parseInt(aj1_s);
						// seq still holds the previous node's value here, so a missing or
						// non-numeric sequence must reset it to 0.
						try{
							seq = Integer.parseInt(((Element)n_aj1).getAttribute("sequence"));
						}catch(NumberFormatException e){ seq = 0;}
						aj1 = aj1*10000+seq;
						if(aj1 < min){
							min = aj1;
							k1 = j1;
						}
					}
				}
				if(k1 != i1){
					// replaceChild first detaches item(i1) from its slot, so afterwards item(i1)
					// is the node that followed it. Inserting the returned node before that slot
					// completes a swap of positions i1 and k1, even when k1 is i1+1.
					Node old = melody.replaceChild(note_list.item(i1),note_list.item(k1));
					melody.insertBefore(old, note_list.item(i1));
				}
			}
		}
	}

	//-----------------------------------------------------------------
	// BeamGroupingOfNotesAndChords(Document xmldoc)
	// :: tuplet-group，beam-groupを作る
	// arg :: Document xmldoc (XMLdocument)
	// ret :: void
	//-----------------------------------------------------------------
	public void BeamGroupingOfNotesAndChords(Document xmldoc){
		// The parameter shadows the field, but the helpers build their marker nodes from the
		// field, so the field must be set before this call.
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");
		//----------------------------------------------------------------
		//part
		//----------------------------------------------------------------
		for(int pp=0;pp<parts.getLength();pp++){
			Element part = (Element)parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");

			//----------------------------------------------------------------
			//初期値．measureごとに設定する
			//----------------------------------------------------------------
			int div = 1;
			int beat_type = 4;
			int div_beat = 1;
			int beats = 4;
			//----------------------------------------------------------------
			// measure
			//----------------------------------------------------------------
			for(int m=0;m<measure_list.getLength();m++){
				Node measure = (Element)measure_list.item(m);
				NodeList melody_list = ((Element)measure).getElementsByTagName("melody");

				//----------------------------------------------------------------
				// measureごとに<division>を得る
				//----------------------------------------------------------------
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");

				if (div_list!=null && div_list.getLength() != 0){
					div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
				}

				//----------------------------------------------------------------
				// measureごとに<beat-type>を得る
				//----------------------------------------------------------------
				NodeList beat_t_list = ((Element)measure).getElementsByTagName("beat-type");

				if (div_list!=null && beat_t_list.getLength() != 0){
					beat_type = Integer.parseInt(((Element)beat_t_list.item(0)).getAttribute("number"));
				}

				//----------------------------------------------------------------
				// measureごとに<beats>を得る
				//----------------------------------------------------------------
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");

				if (div_list!=null && beat_t_list.getLength() != 0){
					beats = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
				}

				//----------------------------------------------------------------
				// <beat_type>に応じたdiv_beat（1拍の長さ）の設定
				//----------------------------------------------------------------
				div_beat = div*4/beat_type;							//	1拍の長さ
				if((beats %3==0 )&&(beats != 3)) div_beat = 3*div_beat;	//拍数が3の倍数
				Node measure_duration = selectCNode(measure,"measure_duration",nullnode);
				// Each measure needs measure_duration with a numeric dur, which bounds the tuplet
				// chains.
				int dur = Integer.parseInt(((Element)measure_duration).getAttribute("dur"));
				//----------------------------------------------------------------
				//melody
				//----------------------------------------------------------------
				int i;
				for(i=0;i<melody_list.getLength();i++){
					Node melody = melody_list.item(i);
					//----------------------------------------------------------------
					// 8分音符の数を確認
					//----------------------------------------------------------------
					int ThereIs8thNote_in_measure = find8thNote(melody);

					//----------------------------------------------------------------
					//　作ったbeam-groupを一時的に保持する<melody>
					//----------------------------------------------------------------
					Node tmp_melody = xmldoc.createElement("melody");
					// Live child list of melody. Each group start is removed before the next pass,
					// so every search rescans from index 0 and never finds the same start twice.
					NodeList list_notes_in_measure = melody.getChildNodes();

					//----------------------------------------------------------------
					// <note>のnotationsに<tuplet>をみつける
					// <chord>の中の <note>.notations.<tuplet>をみつける
					// jはbeam-groupの番号
					//----------------------------------------------------------------
					for(int j=0;j <parameter.NumBeam;j++){
						Node note_in_measure = null;
						Node tuplet = null;
						String P_stem = "";

						int kk = 0;
						for(;kk<list_notes_in_measure.getLength();kk++){
							note_in_measure = list_notes_in_measure.item(kk);

							//----------------------------------------------------------------
							// <note>のnotationに <tuplet があればbeam のgroupをつくる　位置を示す<d-start>も記述する
							//----------------------------------------------------------------
							if(note_in_measure.getNodeName().equals("note")){
								tuplet = selectCNode(note_in_measure,"tuplet",nullnode);
								if(tuplet == nullnode) continue;

								String tuplet_order = ((Element)tuplet).getAttribute("type");
								//---------------------------------------------------------------
								//stemの向きを記録する
								//---------------------------------------------------------------
								Node stem = selectCNode(note_in_measure,"stem",nullnode);
								if(stem != nullnode){
									P_stem = stem.getFirstChild().getNodeValue();
								}

								// P_stem keeps the stem of the last tuplet note scanned, which is
								// the start note's when it has one.
								if(tuplet_order.equals("start")) break;
							}
							//----------------------------------------------------------------
							// <chord>の中の<note>.notations.<tuplet>をみつける
							//----------------------------------------------------------------
							if(note_in_measure.getNodeName().equals("chord")){
								NodeList notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
								int k;
								for(k=0;k<notelist_in_chord.getLength();k++){
									Node note_in_chord = notelist_in_chord.item(k);

									tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
									/*---------------------------------------------------------------
        							 *stemの向きを記録する
									 *---------------------------------------------------------------*/
									Node stem = selectCNode(note_in_chord,"stem",nullnode);
									if(stem != nullnode){
										P_stem = stem.getFirstChild().getNodeValue();
									}

									if(tuplet!=nullnode) break;
								}

								// If no note in the chord has a tuplet, tuplet is the marker
								// element, whose empty type never equals start.
								String tuplet_order = ((Element)tuplet).getAttribute("type");
								if(tuplet_order.equals("start")) break; 		//beam-groupの作成開始
							}
						}
						if(kk==list_notes_in_measure.getLength()) break;		//最後まで無い場合は抜ける
						Node t_modif = null;
						String tuplet_type = "unknown";
						if(  tuplet != null ){
							t_modif = selectCNode(tuplet.getParentNode(),"time-modification",nullnode);
						}
						if( t_modif != nullnode ){
							tuplet_type = ((Element)t_modif).getFirstChild().getNodeValue();
						}
						Node beam_group = xmldoc.createElement("beam-group");
						int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("d-start"));

						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("d-end"));
						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("d-end", Integer.toString(Dend));
						((Element)beam_group).setAttribute("tuplet",tuplet_type);
						tmp_melody.appendChild(beam_group);

						// The start note goes in first. The rest of the tuplet is gathered from
						// its d-end.
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);
						restructNodesWithTupletRevised(beam_group,list_notes_in_measure, Dend,dur,ThereIs8thNote_in_measure,P_stem);
					}
					/*---------------------------------------------------------------
					 * 3/8のとき 16分音符の構造をチェック
					 *---------------------------------------------------------------*/
					boolean flag_inachord_16 = true;
					if(beat_type == 8 && beats == 3){
						NodeList type = ((Element)melody).getElementsByTagName("type");
						if(type.getLength() != 0){
							Node ftype = type.item(0).getFirstChild();
							if(ftype.getNodeValue().equals("16th")){
								// In 3/8 led by a 16th, the beat becomes the whole measure: div 4
								// gives div_beat 2, tripled to 6.
								div_beat = 3*div_beat;
							}
							// Six typed notes fill 3/8 with 16ths. More than one rest, or a single
							// rest that is not the first note, forces flag 2 below.
							if(type.getLength() == 6){
								NodeList rest = ((Element)melody).getElementsByTagName("rest");
								if(rest.getLength() > 1){
									flag_inachord_16 = false;
								}
								if(rest.getLength() == 1){
									// Here null is the marker, so the result is compared against
									// null.
									if(selectCNode(ftype.getParentNode(),"rest",null) == null){
										flag_inachord_16 = false;
									}
								}
							}
						}
					}

					// Snapshot taken after the 3/8 adjustment. Every beat-alignment test below
					// uses it.
					int b38_div_beat = div_beat;
					//----------------------------------------------------------------
					// <note>の<beam>をみつける
					// <chord>の中の <beam>をみつける
					//----------------------------------------------------------------
					for(int j=0;j <parameter.NumBeam;j++){
						Node note_in_measure = null;
						// Set by any rest met during this pass's scan, which the flag rules below
						// depend on.
						boolean previous_note_is_rest = false;	//休符を見つけたらtrue
						String P_stem = "";
						/*---------------------------------------------------------------
						 * Note or Chord から beam要素を得る
						 * 最後まで見つからなかったら終了
						 *---------------------------------------------------------------*/
						int kk = 0;
						for(;kk<list_notes_in_measure.getLength();kk++){
							note_in_measure = list_notes_in_measure.item(kk);
							//----------------------------------------------------------------
							//<note>-<beam>
							//----------------------------------------------------------------
							if( note_in_measure.getNodeName().equals("note")){
								//休符発見
								if(selectCNode(note_in_measure,"rest", nullnode) != nullnode){
									previous_note_is_rest = true;
								}
								Node beam = selectCNode(note_in_measure,"beam", nullnode);
								//beam要素をもたない
								if(beam == nullnode) continue;
								Node grace = selectCNode(note_in_measure,"grace", nullnode);
								if(grace != nullnode ) continue; //grace notes
								String beam_order = beam.getFirstChild().getNodeValue();
								// Only a beam other than end can open a group. Grace notes and
								// notes without a stem are also passed over.
								if(beam_order.equals("end")) continue;	//beamの終わりの音符
								Node stem = selectCNode(note_in_measure,"stem",nullnode);
								if(stem == nullnode) continue;
								P_stem = stem.getFirstChild().getNodeValue();

								break;
							}
							//----------------------------------------------------------------
							//<note in chord>-<beam>
							//----------------------------------------------------------------
							if( note_in_measure.getNodeName().equals("chord")){
								boolean ret = false;
								NodeList notes_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
								int k;
								for(k=0;k<notes_in_chord.getLength();k++){
									Node note = notes_in_chord.item(k);
									Node beam = selectCNode(note,"beam",nullnode);
									if(beam == nullnode) continue;
									Node grace = selectCNode(note_in_measure,"grace", nullnode);
									if(grace != nullnode ) continue; //grace notes
									String beam_order = beam.getFirstChild().getNodeValue();
									if(beam_order.equals("end")) continue; 	//beamの終わりの音符
									Node stem = selectCNode(note,"stem",nullnode);
									if(stem != nullnode){
										P_stem = stem.getFirstChild().getNodeValue();
										ret = true;
										break;
									}
								}
								if(ret ) break;
							}
						}
						if(kk==list_notes_in_measure.getLength()) break;

						Node beam_group = xmldoc.createElement("beam-group");

						String S_Dstart=((Element)note_in_measure).getAttribute("d-start");
						if (S_Dstart==null || S_Dstart.length()==0) break;

						int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("d-start"));

						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("d-end"));
						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("tuplet","none");
						tmp_melody.appendChild(beam_group);

						//----------------------------------------------------------------
						// 最初のnote/chordをbeam-groupに移す
						//----------------------------------------------------------------
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);

						int flag = 0;
						NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
						int measure_dur = 0;
						int b_dur = 4*div*beats/beat_type;
						if(m_dur.getLength() != 0){
							measure_dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("dur"));
						}

						/*-----------------------------------------------------------------------------------------------------
						*　beam-groupを作るときのflagを決める
						* *---------------------------------------------------------------------------------------------------*/
						int duration = Dend - Dstart;
						if(parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest){
							NodeList types = ((Element)note_in_measure).getElementsByTagName("type");
							Node n_type = nullnode;
							if(types.getLength() != 0) n_type = types.item(0);
							String s_type = null;
							//normal_case
							if(Dstart % div_beat == duration){
								flag = 0;
								if(n_type != nullnode){
									s_type = n_type.getFirstChild().getNodeValue();
									if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half")){
										((Element)note_in_measure).setAttribute("note-group", "true");
									}
								}
							}else{
								// -2 marks a group that does not start on a beat boundary.
								if(Dstart % b38_div_beat != 0) flag = -2;
								if(n_type != nullnode){
									s_type = n_type.getFirstChild().getNodeValue();
									if(beat_type == 8){
										if((beats % 3) != 0){
											if(s_type.equals("16th")) flag = 1;
										}
									}
								}
							}
						}else{
							if(Dstart % b38_div_beat != 0) flag = -2;
						}

						//8分音符がある場合はその数をflagとする
						if( ThereIs8thNote_in_measure >0 ){
							flag = ThereIs8thNote_in_measure;
						}
						if(!flag_inachord_16){
							flag = 2;
						}

						//----------------------------------------------------------------
						// 後続のnote/chordをbeam-groupに集める
						//----------------------------------------------------------------
						restructNodesAndChordsWithBeam(beam_group,list_notes_in_measure, Dend,dur,flag,b38_div_beat,P_stem);
					}

					//----------------------------------------------------------------
					// <beam-group>をmelodyに移す
					//----------------------------------------------------------------
					NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");
					//----------------------------------------------------------------
					// tupletでないbeam-groupでnote/chordが少ない場合は解体してmelodyに戻す
					//----------------------------------------------------------------
					if (beam_group_list.getLength() != 0){
						int n = 0;
						// beam_group_list is live on tmp_melody. Moving a kept group into melody
						// drops it from the list, while a dissolved group stays behind empty and
						// is stepped past.
						for(int j=0; j<beam_group_list.getLength(); j++){
							Node n_beam_group = beam_group_list.item(j);
							if(((Element)n_beam_group).getAttribute("tuplet").equals("none")){
								NodeList note_list = n_beam_group.getChildNodes();
								//notes and chord num counter
								int num_note_chord = 0;
								for(int k = 0; k < note_list.getLength(); k++){
									Node note = note_list.item(k);
									if(note.getNodeName().equals("note") || note.getNodeName().equals("chord")){
										num_note_chord++;
									}
								}
								if(num_note_chord == 0) continue;
								// Non-tuplet groups of one note or chord, or of two unless
								// BeamGroup is 2, are dissolved. Their members go to the end of
								// melody and regain their place in the final sort.
								if(num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)){
									for(int k = 0; k < note_list.getLength(); k++){
										Node note = note_list.item(k);
										if(note.getNodeName().equals("note") || note.getNodeName().equals("chord")){
											n_beam_group.removeChild(note);
											melody.appendChild(note);
											k--;
										}
									}
									continue;
								}
							}
							((Element)n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
							int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("d-start"));
							String S_Dend = ((Element)n_beam_group).getAttribute("d-end");
							int Dend = Integer.parseInt(S_Dend);
							//----------------------------------------------------------------
							// beam-groupの長さを<duration>として記録する
							//----------------------------------------------------------------
							Node duration = xmldoc.createElement("duration");
							NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");
							// The group takes the sequence of its first note in document order,
							// including notes inside chords, so the final sort can place it.
							String seq = ((Element)note_b_list.item(0)).getAttribute("sequence");
							((Element)n_beam_group).setAttribute("sequence",seq);
							CheckNoteDurationInBeamGroup(n_beam_group);
							for(int i11 = 0; i11 < note_b_list.getLength(); i11++){
								Node note_b = note_b_list.item(i11);
								String note_group;
								note_group = ((Element)note_b).getAttribute("note-group");
								// For a note in a chord, the chord's note-group decides.
								if(note_b.getParentNode().getNodeName().equals("chord")){
									note_group = ((Element)note_b.getParentNode()).getAttribute("note-group");
								}
								if(note_group.equals("true")){
									Node type = selectCNode(note_b,"type", nullnode);
									// Retyped as beam only when the group spans at least two
									// thirds of a beat: with b38_div_beat 6, that is 4 divisions.
									if(Dend - Dstart >= b38_div_beat*2/3){
										type.removeChild(type.getFirstChild());
										type.appendChild(xmldoc.createTextNode("beam"));
									}
								}
							}
							n_beam_group.insertBefore(duration,n_beam_group.getFirstChild());
							duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));
							n_beam_group.getParentNode().removeChild(n_beam_group);
							melody.appendChild(n_beam_group);
							// The kept group has just left the list, so the same index now holds
							// the next group.
							j--;
						}
					}
				}
				// Dissolved notes and kept groups were appended at the end of each melody. The
				// groups carry d-start and sequence, so this sort places them among the notes.
				NodeList n_melody_list = ((Element)measure).getElementsByTagName("melody");
				for(i=0; i<n_melody_list.getLength(); i++){
					Node melody = n_melody_list.item(i);
					sortNotesByDuration(melody);
				}
			}
		}
	}
}
