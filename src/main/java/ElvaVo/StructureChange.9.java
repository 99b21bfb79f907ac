package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {

	public Document xmldoc;
	public exec_paramter parameter;

	/**
	 * Clears note-group marks on every note of the group unless all duration texts match. A group
	 * with no duration keeps its marks.
	 */
	private void CheckNoteDurationInBeamGroup(Node beam_group) {

		int i;

		// すべての音符の音価が同じかチェックする
		NodeList duration_l = ((Element) beam_group).getElementsByTagName("duration");
		if (duration_l.getLength() == 0) {
			return;
		}
		String dur = duration_l.item(0).getFirstChild().getNodeValue();
		for (i = 1; i < duration_l.getLength(); i++) {
			if (!duration_l.item(i).getFirstChild().getNodeValue().equals(dur)) {
				break;
			}
		}
		// The texts match exactly, so "2" and "02" count as different.
		if (i == duration_l.getLength()) {
			return;
		}

		NodeList noteL = ((Element) beam_group).getElementsByTagName("note");
		for (i = 0; i < noteL.getLength(); i++) {
			Node note = noteL.item(i);
			if (((Element) note).hasAttribute("note-group")) {
				((Element) note).removeAttribute("note-group");
			}
		}
	}

	/*
	 * beam順でのbeam-groupのまとめ(original)
	 */
	private void BeamGroupingOfNotesAndChords_Org(Document xmldoc) {
		// Sentinel element that is never inserted into the document. Lookups below compare their
		// result with it by identity.
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int pp = 0; pp < parts.getLength(); pp++) {

			NodeList measure_list = ((Element) parts.item(pp)).getElementsByTagName("measure");

			// These are reset only per part. When a melody's grandparent holds no divisions,
			// beat-type or beats element, they keep their last value across melodies and measures.
			int div = 1;
			int beat_type = 4;
			int div_beat = 1;
			int beats = 4;
			for (int m = 0; m < measure_list.getLength(); m++) {
				Node measure = measure_list.item(m);

				NodeList melody_list = ((Element) measure).getElementsByTagName("melody");

				for (int i = 0; i < melody_list.getLength(); i++) {
					Node melody = melody_list.item(i);
					NodeList div_list = ((Element) ((Element) melody.getParentNode()).getParentNode())
							.getElementsByTagName("divisions");
					if (div_list != null && div_list.getLength() != 0) {
						div = Integer.parseInt((div_list.item(0).getFirstChild()).getNodeValue());
					}
					NodeList beat_t_list = ((Element) ((Element) melody.getParentNode()).getParentNode())
							.getElementsByTagName("beat-type");
					if (div_list != null && beat_t_list.getLength() != 0) {
						beat_type = Integer
								.parseInt(((Element) beat_t_list.item(0)).getAttribute("number"));
					}
					NodeList beats_list = ((Element) ((Element) melody.getParentNode()).getParentNode())
							.getElementsByTagName("beats");
					if (div_list != null && beat_t_list.getLength() != 0) {
						beats = Integer.parseInt(((Element) beats_list.item(0)).getAttribute("number"));
					}
					// div_beat is one beat in divisions: div 4 with beat_type 8 gives 2. With 6, 9
					// or 12 beats it is tripled to a dotted beat, so 6/8 at div 4 gives 6.
					div_beat = (div * 4) / beat_type;
					if (beats % 3 == 0 && beats != 3) {
						div_beat = 3 * div_beat;
					}

					// 小節内に8分音符がある場合はビート内tuplet化の制約を設ける（全制約は，fは8th C16THを基準とす）
					int ThereIs8thNote_in_measure = find8thNote(melody);

					// Detached holder for new beam-groups until they are checked.
					Node tmp_melody = xmldoc.createElement("melody");
					NodeList list_notes_in_measure = melody.getChildNodes();

					Node measure_duration = selectCNode(melody.getParentNode().getParentNode(), "measure_duration",
							nullnode);
					// The melody's grandparent needs a measure_duration with a numeric dur.
					// Otherwise the sentinel's empty attribute makes parseInt throw.
					int dur = Integer.parseInt(((Element) measure_duration).getAttribute("dur"));

					// tuplet を beam-group化
					for (int j = 0; j < parameter.NumBeam; j++) {

						// 未処理のnoteを見つける
						Node note_in_measure = null;
						Node tuplet = null;
						String P_stem = "";
						int k;
						for (k = 0; k < list_notes_in_measure.getLength(); k++) {
							note_in_measure = list_notes_in_measure.item(k);
							if (note_in_measure.getNodeName().equals("note")) {
								tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
								if (tuplet != nullnode) {
									String tuplet_order = ((Element) tuplet).getAttribute("type");
									Node stem = selectCNode(note_in_measure, "stem", nullnode);
									if (stem != nullnode) {
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if (tuplet_order.equals("start")) {
										break;
									}
								}
							}
							if (note_in_measure.getNodeName().equals("chord")) {
								NodeList notelist_in_chord = ((Element) note_in_measure)
										.getElementsByTagName("note");
								Node note_in_chord;

								for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
									note_in_chord = notelist_in_chord.item(k1);
									tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
									Node stem = selectCNode(note_in_chord, "stem", nullnode);
									if (stem != nullnode) {
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if (tuplet != nullnode) {
										break;
									}
								}
								String tuplet_order = ((Element) tuplet).getAttribute("type");
								if (tuplet_order.equals("start")) {
									break;
								}
							}
						}
						// No tuplet start is left in melody.
						if (k == list_notes_in_measure.getLength()) {
							break;
						}

						Node t_modif = null;
						String tuplet_type = "unknown";
						if (tuplet != null) {
							t_modif = selectCNode(tuplet.getParentNode(), "time-modification",
									nullnode);
						}
						if (t_modif != nullnode) {
							tuplet_type = t_modif.getFirstChild().getNodeValue();
						}

						Node beam_group = xmldoc.createElement("beam-group");

						int Dstart = Integer.parseInt(((Element) note_in_measure).getAttribute("d-start"));
						int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
						((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element) beam_group).setAttribute("d-end", Integer.toString(Dend));
						((Element) beam_group).setAttribute("tuplet", tuplet_type);

						tmp_melody.appendChild(beam_group);

						// Taking the start note out of melody also drops it from the live
						// list_notes_in_measure. The next pass therefore scans from k = 0 and
						// finds the next tuplet start still left in melody.
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);
						restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur,
								ThereIs8thNote_in_measure, P_stem);
					}

					// TUPLET_Other
					boolean flag_inachord_16 = true;
					// In 3/8, a first type of 16th triples div_beat to the whole measure: div 2
					// gives 1, then 3. b38_div_beat is taken after this.
					if (beat_type == 8 && beats == 3) {
						NodeList type = ((Element) melody).getElementsByTagName("type");
						if (type.getLength() != 0) {
							Node ftype = type.item(0).getFirstChild();
							if (ftype.getNodeValue().equals("16th")) {
								div_beat = 3 * div_beat;
							}
							//% 3.3.3.3.3.3で，並び順が異なるタイプを排除
							if (type.getLength() == 6) {
								NodeList rest = ((Element) melody).getElementsByTagName("rest");
								if (rest.getLength() > 1) {
									flag_inachord_16 = false;
								}
								if (rest.getLength() == 1
										&& selectCNode(ftype.getParentNode(), "rest",
												null) == null) {
									flag_inachord_16 = false;
								}
							}
						}
					}
					boolean ret;
					int b38_div_beat = div_beat;
					for (int j = 0; j < parameter.NumBeam; j++) {
						Node note_in_measure = null;

						boolean previous_note_is_rest = false;
						String P_stem = "";
						int k;
						for (k = 0; k < list_notes_in_measure.getLength(); k++) {
							note_in_measure = list_notes_in_measure.item(k);
							if (note_in_measure.getNodeName().equals("note")) {
								if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
									// Set by any rest still in melody ahead of the start note, not
									// only the one directly before it.
									previous_note_is_rest = true;
								}
								Node beam = selectCNode(note_in_measure, "beam", nullnode);
								if (beam != nullnode) {
									String beam_order = beam.getFirstChild().getNodeValue();
									if (!beam_order.equals("end")) {
										Node stem = selectCNode(note_in_measure, "stem", nullnode);
										if (stem != nullnode) {
											P_stem = stem.getFirstChild().getNodeValue();
											break;
										}
									}
								}
							}
							if (note_in_measure.getNodeName().equals("chord")) {
								ret = false;
								NodeList notes_in_chord = ((Element) note_in_measure)
										.getElementsByTagName("note");
								for (int k1 = 0; k1 < notes_in_chord.getLength(); k1++) {
									Node note = notes_in_chord.item(k1);
									Node beam = selectCNode(note, "beam", nullnode);
									if (beam != nullnode) {
										String beam_order = beam.getFirstChild().getNodeValue();
										if (!beam_order.equals("end")) {
											Node stem = selectCNode(note, "stem", nullnode);
											if (stem != nullnode) {
												P_stem = stem.getFirstChild().getNodeValue();
												ret = true;
												break;
											}
										}
									}
								}
								if (ret) {
									break; // chord内のnoteでorderがendでないものが存在．
								}
							}
						}

						if (k == list_notes_in_measure.getLength()) {
							break;
						}

						Node beam_group = xmldoc.createElement("beam-group");
						String S_Dstart = ((Element) note_in_measure).getAttribute("d-start");
						// getAttribute yields an empty string for a missing d-start, which ends
						// grouping for this melody.
						if (S_Dstart == null || (S_Dstart != null && S_Dstart.length() == 0)) {
							break;
						}
						int Dstart = Integer.parseInt(S_Dstart);
						int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
						((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element) beam_group).setAttribute("tuplet", "none");

						tmp_melody.appendChild(beam_group);

						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);

						NodeList m_dur = ((Element) ((Element) melody.getParentNode()).getParentNode())
								.getElementsByTagName("measure_duration");
						int measure_dur = 0;
						int b_dur = (4 * div * beats) / beat_type;
						if (m_dur.getLength() != 0) {
							measure_dur = Integer.parseInt(
									((Element) m_dur.item(0)).getAttribute("dur"));
						}

						int flag = 0;
						int duration = 0;
						duration = Dend - Dstart;
						if (parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0) { // 小節内に8分音符がある場合は従来仕様
							//　先行がtupletでないrestの場合

							if (previous_note_is_rest) {
								// Here the note's offset inside the beat equals its own length,
								// e.g. beat 4, start 6, duration 2. Such a note keeps flag 0 and,
								// unless it is an eighth, quarter or half, is marked note-group.
								if ((Dstart % div_beat) == duration) {
									flag = 0;
									Node n_type = selectCNode(note_in_measure, "type", nullnode);
									String s_type = null;
									if (n_type != nullnode) {
										s_type = n_type.getFirstChild().getNodeValue();
										//　費用のnoteがbeamグループになれる音価であれば，音価は変更しない（-> 下記で音価変更）
										if (!s_type.equals("eighth") && !s_type.equals("quarter")
												&& !s_type.equals("half")) {
											((Element) note_in_measure).setAttribute("note-group", "true");
										}
									}
								} else if ((Dstart % (b38_div_beat)) != 0) {
									flag = -2;
								}

							} else if ((Dstart % (b38_div_beat)) != 0) {
								flag = -2;
							}

						} else if ((Dstart % (b38_div_beat)) != 0) {
							flag = -2;
						}

						// Later assignments win. A positive find8thNote result replaces the flag,
						// and flag_inachord_16 false replaces both with 2.
						if (ThereIs8thNote_in_measure > 0) {
							flag = ThereIs8thNote_in_measure;
						}
						if (flag_inachord_16 == false) {
							flag = 2;
						}

						restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag,
								b38_div_beat, P_stem);
					}

					// beam-groupの整理
					NodeList beam_group_list = ((Element) tmp_melody).getElementsByTagName("beam-group");
					if (beam_group_list.getLength() != 0) {
						int n = 0;
						for (int j = 0; j < beam_group_list.getLength(); j++) {
							Node n_beam_group = beam_group_list.item(j);

							// Tuplet groups are always kept, whatever their size.
							if (((Element) n_beam_group).getAttribute("tuplet").equals("none")) { // tupletはチェックしない．

								NodeList note_list = n_beam_group.getChildNodes();
								int num_note_chord = 0;
								for (int k = 0; k < note_list.getLength(); k++) {
									Node note = note_list.item(k);
									if (note.getNodeName().equals("note")
											|| note.getNodeName().equals("chord")) {
										num_note_chord++;
									}
								}
								if (num_note_chord == 0) {
									continue;
								}
								// Untupleted groups of one note or chord are always dissolved.
								// Groups of two are dissolved unless BeamGroup is 2.
								if (num_note_chord == 1
										|| (num_note_chord == 2 && parameter.BeamGroup != 2)) {
									for (int k = 0; k < note_list.getLength(); k++) {
										Node note = note_list.item(k);
										if (note.getNodeName().equals("note")
												|| note.getNodeName().equals("chord")) {
											n_beam_group.removeChild(note);
											melody.appendChild(note);
											// removeChild shrinks the live child list, so k is
											// stepped back. The notes go to the end of melody, and
											// the emptied group stays in tmp_melody, which is
											// never attached to the document.
											k--;
										}
									}
									continue;
								}
							}
							((Element) n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
							int Dstart = Integer
									.parseInt(((Element) n_beam_group).getAttribute("d-start"));

							String S_Dend = ((Element) n_beam_group).getAttribute("d-end");

							int Dend = Integer.parseInt(S_Dend);

							Node duration = xmldoc.createElement("duration");

							NodeList note_b_list = ((Element) n_beam_group).getElementsByTagName("note");
							for (int i1 = 0; i1 < note_b_list.getLength(); i1++) {
								Node note_b = note_b_list.item(i1);
								String note_group = ((Element) note_b).getAttribute("note-group");
								if (note_group.equals("true")) {
									Node type = selectCNode(note_b, "type", nullnode);
									// A note-group note gets type "beam" only when the group spans
									// at least two thirds of the beat: b38_div_beat 6 gives 4.
									if (Dend - Dstart >= ((b38_div_beat * 2) / 3)) {
										type.removeChild(type.getFirstChild());
										type.appendChild(xmldoc.createTextNode("beam"));
									}
								}
							}

							// The group's total length becomes its first child.
							n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
							duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));

							n_beam_group.getParentNode().removeChild(n_beam_group);
							melody.appendChild(n_beam_group);
							// The group was just moved out of tmp_melody, and the live beam-group
							// list shrank by one, so j is stepped back to reach the next group at
							// the same index.
							j--;
						}
					}
				}
				// noteの再配列
				NodeList n_melody_list = ((Element) measure).getElementsByTagName("melody");
				// Runs after every melody of the measure is rebuilt, because groups and ungrouped
				// notes were appended at the end of melody.
				for (int i = 0; i < n_melody_list.getLength(); i++) {
					Node melody = n_melody_list.item(i);
					sortNotesByDuration(melody);
				}
			}
		}
	}

	/**
	 * RestType[i] is a whole divided by 2 to the i, matching t_measure / pow2(i).
	 */
	private static final String[] RestType = {
			"whole",
			"half",
			"quarter",
			"eighth",
			"16th",
			"32nd",
			"64th"
	};

	/**
	 * 2 to the n for n >= 0, e.g. pow2(3) = 8.
	 */
	private static int pow2(int n) {
		int k = 1;
		for (int i = 0; i < n; i++) {
			k = k * 2;
		}
		return k;
	}

	// dur を全音符から順に休符へ分解して dest に加える
	private int MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions,
			boolean on_beat, int div_test) {
		int e_num = 7;
		int c_dur = dur;
		int num_tuplet = 0;
		int t_measure = divisions * 4;
		// An even div_test leaves the whole-note length unchanged. An odd one scales it by
		// (div_test - 1) / div_test: divisions 6 with div_test 3 gives 24 * 1 * 2 / 3 = 16.
		t_measure = (t_measure * (div_test / 2) * 2 / div_test);

		boolean mother = false;
		boolean first_forward = true;
		Node note = null;
		// Whole rests come first, at most six, while the remainder is at least a whole.
		for (int i = 1; i < e_num && c_dur >= t_measure; i++) {
			note = xmldoc.createElement("note");
			Node rest = xmldoc.createElement("rest");
			Node duration = xmldoc.createElement("duration");
			duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure)));
			Node type = xmldoc.createElement("type");
			type.appendChild(xmldoc.createTextNode(RestType[0]));
			note.appendChild(type);
			note.appendChild(rest);
			note.appendChild(duration);
			dest.appendChild(note);
			first_forward = false;
			c_dur -= t_measure;
			mother = true;
		}

		if (c_dur != 0) {
			for (int i = 1; i < e_num; i++) {
				int dur_type = t_measure / pow2(i);

				if (c_dur >= dur_type) {
					// With fifthPoint >= 2, a value that follows one just written becomes a dot on
					// that rest instead of a new rest. mother stays true, so a further step adds a
					// second dot, and a skipped value resets it. The duration text is not changed.
					// Divisions 4, dur 7 gives a quarter with two dots; with fifthPoint < 2 it
					// gives quarter, eighth and 16th rests.
					if (mother && parameter.fifthPoint >= 2) {
						Node dot = xmldoc.createElement("dot");
						note.appendChild(dot);
					} else {
						note = xmldoc.createElement("note");
						Node rest = xmldoc.createElement("rest");
						Node duration = xmldoc.createElement("duration");
						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
						Node type = xmldoc.createElement("type");
						type.appendChild(xmldoc.createTextNode(RestType[i]));
						note.appendChild(type);
						note.appendChild(rest);
						note.appendChild(duration);
						// On the beat, rests are appended longest first. Off the beat, every rest
						// after the first goes to the front of dest, so 7 at divisions 4 comes out
						// 16th, eighth, quarter.
						if (on_beat) {
							dest.appendChild(note);
						} else if (first_forward) {
							dest.appendChild(note);
						} else {
							dest.insertBefore(note, dest.getFirstChild());
						}
						first_forward = false;
						mother = true;
					}
					c_dur -= dur_type;
					if (c_dur == 0) {
						break;
					}

				} else {
					mother = false;
				}
			}
		}
		// Only a div_test other than 2 adds tuplet marks to dest and returns 1.
		if (div_test != 2) {
			MakeTupletAndTime_moduration(xmldoc, dest, div_test);
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Same as above, but the first loop writes half rests and the remainder starts at quarters, so
	 * no whole rest is produced: dur 16 at divisions 4 gives two halves.
	 */
	private int MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type,
			int divisions, boolean on_beat, int div_test) {
		int e_num = 7;
		int c_dur = dur;
		int num_tuplet = 0;
		int t_measure = divisions * 4;
		t_measure = (t_measure * (div_test / 2) * 2 / div_test);

		boolean mother = false;
		boolean first_forward = true;
		Node note = null;
		for (int i = 1; i < e_num && c_dur >= (t_measure / 2); i++) {
			note = xmldoc.createElement("note");
			Node rest = xmldoc.createElement("rest");
			Node duration = xmldoc.createElement("duration");
			duration.appendChild(xmldoc.createTextNode(Integer.toString((t_measure / 2))));
			Node type = xmldoc.createElement("type");
			type.appendChild(xmldoc.createTextNode(RestType[1]));
			note.appendChild(type);
			note.appendChild(rest);
			note.appendChild(duration);
			dest.appendChild(note);
			first_forward = false;
			c_dur -= (t_measure / 2);
			mother = true;
		}

		if (c_dur != 0) {
			for (int i = 2; i < e_num; i++) {
				int dur_type = t_measure / pow2(i);

				if (c_dur >= dur_type) {
					if (mother && parameter.fifthPoint >= 2) {
						Node dot = xmldoc.createElement("dot");
						note.appendChild(dot);
					} else {
						note = xmldoc.createElement("note");
						Node rest = xmldoc.createElement("rest");
						Node duration = xmldoc.createElement("duration");
						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
						Node type = xmldoc.createElement("type");
						type.appendChild(xmldoc.createTextNode(RestType[i]));
						note.appendChild(type);
						note.appendChild(rest);
						note.appendChild(duration);
						if (on_beat) {
							dest.appendChild(note);
						} else if (first_forward) {
							dest.appendChild(note);
						} else {
							dest.insertBefore(note, dest.getFirstChild());
						}
						first_forward = false;
						mother = true;
					}
					c_dur -= dur_type;
					if (c_dur == 0) {
						break;
					}

				} else {
					mother = false;
				}
			}
		}
		if (div_test != 2) {
			MakeTupletAndTime_moduration(xmldoc, dest, div_test);
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * time-modification is inserted after tuplet, so dest starts with time-modification, then
	 * tuplet. The time-modification text is div_test.
	 */
	private void MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test) {

		if (div_test != 2) {
			Node tuplet = xmldoc.createElement("tuplet"); // even if it is rest, tuplet is put if(div_test != 2).
			Node time_m = xmldoc.createElement("time-modification");
			time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
			dest.insertBefore(tuplet, dest.getFirstChild());
			dest.insertBefore(time_m, dest.getFirstChild());
		}

	}
}
