/*
 * Gathers the chord ("harmony") elements of a MusicXML-style DOM into one "harmony-group" per
 * measure and builds digit-string codes for them. MoveHarmonyNodes drives the pipeline in order:
 * it moves chords into groups, and Make_upHarmonyNode fills gaps with carried-over chords and
 * writes an intermediate file. Next, SetRhythm adds "stem-harmony" markers through MatchRhythm,
 * and InsertStem encodes their lengths. Last, MakeHarmonyCode concatenates all codes into each
 * group's "symbol" attribute. All methods share state only through the document: live NodeLists,
 * and measures paired by document index with "measure_duration" elements.
 */
package ElvaVo;

import SellaFen.DicHarmony;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class HarmonyProcess {
	/**
	 * Every public method stores its parameter argument here on entry; no method in this class
	 * reads it back.
	 */
	private exec_paramter par = null;

	public HarmonyProcess() {

	}

	public void RemoveHarmonyNodes(Document xmldoc, exec_paramter parm) {
		par = parm;

		// getElementsByTagName returns a live list, so each removal shifts the remaining chords
		// down one index.
		NodeList harmony_list = xmldoc.getElementsByTagName("harmony");

		for (int i = 0; i < harmony_list.getLength(); i++) {
			Node harmony = harmony_list.item(i);
			harmony.getParentNode().removeChild(harmony);
			// 削除でリストが詰まるので同じ位置をもう一度見る
			i--;
		}
	}

	public void MoveHarmonyNodes(Document xmldoc, exec_paramter parm) {
		par = parm;
		int t = 0;

		// harmony-groupのタグを新たに作り、harmonyを移植させる
		NodeList measure_list = xmldoc.getElementsByTagName("measure");

		// The measure list is taken document-wide, so measures in every part are processed.
		for (int j = 0; j < measure_list.getLength(); j++) {
			Node measure = measure_list.item(j);
			NodeList harmony_list = ((Element) measure).getElementsByTagName("harmony");

			if (harmony_list.getLength() != 0) {
				// The group stays detached while chords move into it, so each moved chord drops
				// out of the live list and the i-- loop ends. If the group were appended first,
				// moved chords would still match the list and the loop would never finish.
				Node harmony_group = xmldoc.createElement("harmony-group");
				for (int i = 0; i < harmony_list.getLength(); i++) {
					Node harmony = harmony_list.item(i);
					harmony.getParentNode().removeChild(harmony);
					harmony_group.appendChild(harmony);
					// 移動でリストが詰まるので同じ位置をもう一度見る
					i--;
				}
				measure.appendChild(harmony_group);
			}
		}

		// ２つの処理//
		// Make_upHarmonyNode
		// セットリズムを用いて一小節内にコード記号をstemタグで挟む
		// stemは一拍単位で変化を捉えて入れる
		NodeList harmony_list = xmldoc.getElementsByTagName("harmony");

		// This test runs after the move, so it is true whenever any measure had a chord; the
		// chords now sit inside groups.
		if (harmony_list.getLength() != 0) {

			Make_upHarmonyNode(xmldoc, parm);
			// Passing 0 makes SetRhythm finish by calling InsertStem.
			SetRhythm(xmldoc, parm, t);
		}

		// Runs even when there were no chords; with no groups it writes nothing.
		MakeHarmonyCode(xmldoc, parm);

	}

	// ##################################################################################################
	// stem-harmony挿入
	public void InsertStem(Document xmldoc, exec_paramter parm) {
		par = parm;

		NodeList part_list = xmldoc.getElementsByTagName("part");

		for (int t = 0; t < part_list.getLength(); t++) {
			Node part = part_list.item(t);
			// Markers are searched per part so that the part index t can be passed to BeatSarch.
			NodeList stem_harmony_list = ((Element) part).getElementsByTagName("stem-harmony");

			for (int j = 0; j < stem_harmony_list.getLength(); j++) {
				String S_H = "";
				Node stem_harmony = stem_harmony_list.item(j);
				// Assumes the marker sits in a harmony-group directly under its measure, which is
				// where MatchRhythm puts it.
				Node measure = stem_harmony.getParentNode().getParentNode();
				int me_num = Integer.parseInt(((Element) measure).getAttribute("number"));
				int Divisions = BeatSarch(xmldoc, parm, t, me_num);

				int h_start = Integer.parseInt(((Element) stem_harmony).getAttribute("d-start"));
				int h_end = Integer.parseInt(((Element) stem_harmony).getAttribute("d-end"));
				int Length = h_end - h_start;
				Node duration = xmldoc.createElement("duration");
				duration.appendChild(xmldoc.createTextNode(Integer.toString(Length)));
				stem_harmony.appendChild(duration);

				// 長さを二分・四分・八分・十六分音符の単位に分解する。
				int half = 0, quarter = 0, eighth = 0, sixteenth = 0;

				// Example with Divisions 4 and length 7: half = 7/8 = 0, quarter = 7%8/4 = 1,
				// eighth = 7%4/2 = 1, sixteenth = 3%2/1 = 1. That selects the fragments "10", "40"
				// and "011170".
				half = (h_end - h_start) / (Divisions * 2);
				quarter = (h_end - h_start) % (Divisions * 2) / Divisions;

				// With Divisions 1, Divisions/2 is 0, so eighth and sixteenth stay 0 and this
				// guard avoids a division by zero.
				if ((Divisions / 2) != 0) {
					eighth = (h_end - h_start) % Divisions / (Divisions / 2);
					sixteenth = ((h_end - h_start) % Divisions) % (Divisions / 2) / Math.max(1, Divisions / 4);
				}

				// Only counts of 0 or 1 add fragments. A half count of 2 or more adds nothing, and
				// an empty result still yields "07".
				switch (half) {
				case 0:
					switch (quarter) {
					case 0:
						switch (eighth) {
						case 0:
							switch (sixteenth) {
							case 1:
								S_H += "70";
								break;
							}
							break;
						case 1:
							S_H += "30";
							switch (sixteenth) {
							case 1:
								S_H += "40";
								break;
							}
							break;
						}
						break;

					case 1:
						S_H += "10";
						switch (eighth) {
						case 0:
							switch (sixteenth) {
							case 1:
								S_H += "011170";
								break;
							}
							break;
						case 1:
							S_H += "40";
							switch (sixteenth) {
							case 1:
								S_H += "011170";
								break;
							}
							break;
						}
						break;
					}
					break;
				case 1:
					S_H += "50";
					switch (quarter) {
					case 0:
						switch (eighth) {
						case 0:
							switch (sixteenth) {
							case 1:
								S_H += "011170";
								break;
							}
							break;
						case 1:
							S_H += "011130";
							switch (sixteenth) {
							case 1:
								S_H += "40";
								break;
							}
							break;
						}
						break;
					case 1:
						S_H += "40";
						switch (eighth) {
						case 0:
							switch (sixteenth) {
							case 1:
								S_H += "011170";
								break;
							}
							break;
						case 1:
							S_H += "011130";
							switch (sixteenth) {
							case 1:
								S_H += "40";
								break;
							}
							break;
						}
						break;
					}
					break;
				}
				((Element) stem_harmony).setAttribute("braille", "07" + S_H);

			}// for j（stem_harmony_list）
		}// for t（part_list）
	}

	// ##################################################################################################
	// 分割記号をつける。拍子記号を考慮。
	public void DivisionMark(Document xmldoc, exec_paramter parm) {
		par = parm;

		int s_Length = 0;
		NodeList measure_list = xmldoc.getElementsByTagName("measure");

		for (int i = 0; i < measure_list.getLength(); i++) {
			Node measure = measure_list.item(i);
			NodeList stem_harmony_list = ((Element) measure).getElementsByTagName("stem-harmony");

			// Starting at 1 compares each marker with the one before it, so a measure with fewer
			// than two markers gets no marks.
			for (int j = 1; j < stem_harmony_list.getLength(); j++) {
				Node stem_harmony = stem_harmony_list.item(j);
				int h_start = Integer.parseInt(((Element) stem_harmony).getAttribute("d-start"));
				int h_end = Integer.parseInt(((Element) stem_harmony).getAttribute("d-end"));
				int Length = h_end - h_start;

				int h_start2 = Integer
						.parseInt(((Element) stem_harmony_list.item(j - 1)).getAttribute("d-start"));
				int h_end2 = Integer
						.parseInt(((Element) stem_harmony_list.item(j - 1)).getAttribute("d-end"));
				int Length2 = h_end2 - h_start2;

				// s_Length is the shorter length of the current pair, e.g. 8 and 2 give 2.
				if (Length > Length2) {
					s_Length = Length2;
				} else {
					s_Length = Length;
				}

				// ここから時間を計算して66を挿入
				for (int n = 0; n < stem_harmony_list.getLength(); n++) {
					String S_H = "";
					Node stem_harmony2 = stem_harmony_list.item(n);
					int h_start3 = Integer.parseInt(((Element) stem_harmony2).getAttribute("d-start"));
					int h_end3 = Integer.parseInt(((Element) stem_harmony2).getAttribute("d-end"));
					int Length3 = h_end3 - h_start3;
					// Example: length 8 with s_Length 2 gives 4 marks, three "66" fragments and
					// the value "44666666". A zero s_Length throws ArithmeticException.
					int Marks = Length3 / s_Length;
					for (int m = 0; m < Marks - 1; m++) {
						S_H += "66";
					}
					if (Marks > 1) {
						((Element) stem_harmony2).setAttribute("braille", "44" + S_H);
					}

				}

			}
		}
	}

	// ##################################################################################################

	// harmonyをリズム通りの位置にセットする
	public void MatchRhythm(Document xmldoc, exec_paramter parm, int i) {
		par = parm;

		// Index i picks the i-th measure and the i-th measure_duration across the whole document,
		// so the two lists must line up one to one.
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		Node measure = measure_list.item(i);
		NodeList measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		Node measure_duration = measure_duration_list.item(i);
		String dur = ((Element) measure_duration).getAttribute("dur");
		int Dur = Integer.parseInt(dur);

		NodeList harmony_list = ((Element) measure).getElementsByTagName("harmony");

		for (int j = 0; j < harmony_list.getLength(); j++) {
			Node harmony = harmony_list.item(j);
			String H_start = ((Element) harmony).getAttribute("d-start");

			int h_start = Integer.parseInt(H_start);
			int h_end;

			// The last chord runs to the end of the measure; any other chord ends where the next
			// one starts.
			if (j == harmony_list.getLength() - 1) {
				h_end = Dur;
			} else {
				String H_end = ((Element) harmony_list.item(j + 1)).getAttribute("d-start");
				h_end = Integer.parseInt(H_end);
			}
			NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
			// Only the first melody is scanned. Its child nodes are cast to Element, so whitespace
			// text nodes there would raise ClassCastException.
			NodeList note_list = melody_list.item(0).getChildNodes();

			for (int n = 0; n < note_list.getLength(); n++) {
				Node note = note_list.item(n);
				String st_n_start = ((Element) note).getAttribute("d-start");
				String st_n_end = ((Element) note).getAttribute("d-end");
				int n_start = Integer.parseInt(st_n_start);

				// A marker is created only when some note starts exactly at the chord's start.
				// Several notes starting together give several markers.
				if (n_start == h_start) {
					int n_end = Integer.parseInt(st_n_end);
					Node stem_harmony = xmldoc.createElement("stem-harmony");

					Node stem = xmldoc.createElement("stem");
					// The marker goes right before the next chord, or at the end of the group when
					// this span ends at the measure's end.
					if (h_end == Dur) {
						harmony.getParentNode().appendChild(stem_harmony);
						stem_harmony.appendChild(stem);
					} else {
						harmony.getParentNode().insertBefore(stem_harmony, harmony_list.item(j + 1));
						stem_harmony.appendChild(stem);
					}

					((Element) stem_harmony).setAttribute("d-start", H_start);
					if (j == (harmony_list.getLength() - 1)) {
						((Element) stem_harmony).setAttribute("d-end", dur);
					} else {
						((Element) stem_harmony).setAttribute("d-end",
								((Element) harmony_list.item(j + 1)).getAttribute("d-start"));
					}
				}
			}
		}
	}

	// ##################################################################################################
	// リズムに合わせてstem-harmonyを挿入する
	public void SetRhythm(Document xmldoc, exec_paramter parm, int t) {
		par = parm;

		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		NodeList measure_duration_list = xmldoc.getElementsByTagName("measure_duration");

		// The loop is bounded by the measure_duration count, and measures are fetched by the same
		// index.
		for (int i = 0; i < measure_duration_list.getLength(); i++) {
			Node measure = measure_list.item(i);
			Node measure_duration = measure_duration_list.item(i);
			int Dur = Integer.parseInt(((Element) measure_duration).getAttribute("dur"));

			NodeList harmony_list = ((Element) measure).getElementsByTagName("harmony");

			if ((harmony_list.getLength() != 0)) {
				// An even spacing needs Dur divisible by the chord count. Example: Dur 8 with
				// chords at 0 and 4 gives interval 4, all chords match, and the measure is
				// skipped.
				int interval = (Dur / harmony_list.getLength());
				int matches = 0, allMatch = 0;

				// When Dur is not divisible, allMatch stays 0 and the measure always goes to
				// MatchRhythm.
				if ((Dur % harmony_list.getLength()) == 0) {

					for (int j = 0; j < harmony_list.getLength(); j++) {
						Node harmony = harmony_list.item(j);
						if (Integer.parseInt(((Element) harmony).getAttribute("d-start")) == (j * interval)) {
							matches++;
							if (matches == harmony_list.getLength())
								allMatch = 1;
						}

					}
				}

				switch (allMatch) {
				case 0: // allMatch=0
					// harmonyをリズムに合わせて位置を変える
					MatchRhythm(xmldoc, parm, i);
					break;

				case 1:
					break;
				} // switch (allMatch)
			} // harmony_list.getLength() != 0
		} // for (int i = 0;

		// t = 0 chains InsertStem; any other value stops after the markers are placed.
		switch (t) {
		case 0:
			InsertStem(xmldoc, parm);
			break;
		case 1:
			break;
		}
	} // SetRhythm

	// ##################################################################################################

	// duration除算の元を出す。
	// 一拍の値を出す。
	public int BeatSarch(Document xmldoc, exec_paramter parm, int parts, int me_num) {
		par = parm;
		int Divisions = 0;

		NodeList part_list = xmldoc.getElementsByTagName("part");

		// The part is chosen by index, and its divisions elements are read in document order.
		NodeList divisions_list = ((Element) part_list.item(parts)).getElementsByTagName("divisions");

		for (int i = 0; i < divisions_list.getLength(); i++) {

			// Assumes each divisions element is a grandchild of its measure.
			Node measure = divisions_list.item(i).getParentNode().getParentNode();
			int me_num2 = Integer.parseInt(((Element) measure).getAttribute("number"));
			// Assumes ascending measure numbers. Example: divisions 4 in measure 1 and 8 in
			// measure 5 give 4 for measure 3 and 8 for measure 5.
			if (me_num < me_num2) {
				break;
			}
			Node divisions = divisions_list.item(i);
			String temp = divisions.getFirstChild().getNodeValue();
			if (!temp.equals("")) {
				Divisions = Integer.parseInt(temp);
			}
		}
		// Returns 0 when no nonempty divisions occurs at or before the measure.
		return Divisions;
	}

	// ##################################################################################################

	public void Make_upHarmonyNode(Document xmldoc, exec_paramter parm) {
		StructureChange sc = new StructureChange();
		par = parm;

		// 小節にharmony-groupを追加する。しかし、harmonyがない場合、harmony-groupの
		// 前にharmony-groupがあった場合に限り、harmony-groupをつける。
		NodeList part_list = xmldoc.getElementsByTagName("part");

		for (int t = 0; t < part_list.getLength(); t++) {
			Node part = part_list.item(t);

			NodeList measure_list = ((Element) part).getElementsByTagName("measure");

			// Measures are visited in order, so a group added here lets the next empty measure
			// inherit one too. A whole run of chordless measures after a chord measure gets
			// groups.
			for (int j = 0; j < measure_list.getLength(); j++) {

				Node measure = measure_list.item(j);
				NodeList harmony_group_list = ((Element) measure).getElementsByTagName("harmony-group");

				if ((harmony_group_list.getLength() == 0) && (j != 0)) {
					NodeList harmony_group2_list = ((Element) measure_list.item(j - 1))
							.getElementsByTagName("harmony-group");

					if (harmony_group2_list.getLength() != 0) {
						Node harmony_group2 = xmldoc.createElement("harmony-group"); // harmony-groupを新たに挿入
						measure.appendChild(harmony_group2);
					}
				}

			}
		}

		// harmony-groupにharmonyがない場合、前のharmony-groupの最後のharmonyの内容をクローンする。
		NodeList harmony_group_list = xmldoc.getElementsByTagName("harmony-group");

		if (harmony_group_list.getLength() != 0) {

			for (int j = 0; j < harmony_group_list.getLength(); j++) {
				Node harmony_group = harmony_group_list.item(j);
				NodeList harmony_list = ((Element) harmony_group).getElementsByTagName("harmony");

				// Groups are handled in order, so a clone placed in an empty group can itself be
				// copied into the following empty group.
				if (((harmony_list.getLength() == 0) && (j != 0))) {
					// Assumes the previous group's last child is a chord element.
					Node harmony = harmony_group_list.item(j - 1).getLastChild(); // 前のharmonyをクローン
					Node clone_harmony = harmony_group.appendChild(harmony.cloneNode(true)); // harmonyにクローンしたものを挿入
					((Element) clone_harmony).setAttribute("d-end", "0");
					((Element) clone_harmony).setAttribute("d-start", "0");
					((Element) clone_harmony).setAttribute("sequence", "0");
				}
			}

			for (int j = 0; j < harmony_group_list.getLength(); j++) {
				Node harmony_group = harmony_group_list.item(j);
				int firstStart = Integer
						.parseInt(((Element) harmony_group.getFirstChild()).getAttribute("d-start"));

				// A measure whose first chord starts after beat 0 gets the previous measure's last
				// chord copied in front at start 0. This makes the carried-over chord cover the
				// opening. The first group in the document is left as is.
				if ((firstStart != 0) && (j != 0)) {
					Node harmony = harmony_group_list.item(j - 1).getLastChild(); // 前のharmonyをクローン
					// harmonyにクローンしたものを引数のharmonyの前に挿入
					Node clone_harmony = harmony_group.insertBefore(harmony.cloneNode(true),
							harmony_group.getFirstChild());
					((Element) clone_harmony).setAttribute("d-end", "0");
					((Element) clone_harmony).setAttribute("d-start", "0");
					((Element) clone_harmony).setAttribute("sequence", "0");
				}
			}
		}

		// Writes the document as it stands after these steps to a fixed file name under
		// exec_paramter.dirpath.
		sc.OutputFile(
				exec_paramter.dirpath + "temp_k10_afterHarmonyProcess1.xml",
				xmldoc);

	}

	// ##################################################################################################
	// 各コードとその構成音の分析

	public void MakeHarmonyCode(Document xmldoc, exec_paramter parm) {
		par = parm;

		DicHarmony dc = new DicHarmony();
		// The category count bounds the lookup loop below; each category index yields one child
		// element name to search for.
		int num = dc.NumCategory();

		NodeList harmony_group_list = xmldoc.getElementsByTagName("harmony-group");

		// Every group starts from the same prefix, and the codes of its children are appended to
		// it in child order.
		for (int i = 0; i < harmony_group_list.getLength(); i++) {
			Node harmony_group = harmony_group_list.item(i);
			((Element) harmony_group).setAttribute("symbol", "0444");
		}

		for (int t = 0; t < harmony_group_list.getLength(); t++) {
			Node harmony_group = harmony_group_list.item(t);
			NodeList harmony_list = harmony_group.getChildNodes();

			for (int i = 0; i < harmony_list.getLength(); i++) {

				Node harmony = harmony_list.item(i);
				String code_symbol = "";
				String code_braille = "";

				// Children whose first child is a stem element are the markers from MatchRhythm,
				// and their "braille" value from InsertStem is appended unchanged.
				if (harmony.getFirstChild().getNodeName().equals("stem")) {
					String cv_stm = ((Element) harmony).getAttribute("braille");
					code_braille += cv_stm;
					String H_group = ((Element) harmony.getParentNode()).getAttribute("symbol");
					((Element) harmony.getParentNode()).setAttribute("symbol", H_group + code_braille);
					((Element) harmony.getParentNode()).setAttribute("symbol0", H_group + code_braille);

				} else {

					// Codes are appended in category order, not in the order the elements appear
					// inside the chord.
					for (int j = 0; j < num; j++) {
						String nn_dic = dc.SelectandGetNameNode(j);

						if (nn_dic != null) {
							NodeList nl = ((Element) harmony).getElementsByTagName(nn_dic);

							if (nl.getLength() != 0) {
								String cv_sym = dc.DicConv(nl.item(0).getFirstChild().getNodeValue());
								String cv_brl = dc.DicConv2(nl.item(0).getFirstChild().getNodeValue());
								// DicConv's result decides whether anything is appended, but the
								// appended value is DicConv2's.
								if (cv_sym != null) {
									code_symbol += cv_sym;
									code_braille += cv_brl;
								}
							}
						}
					}
					// symbol grows with each child, and symbol0 is reset to the same running value
					// each time.
					String H_group = ((Element) harmony.getParentNode()).getAttribute("symbol");
					((Element) harmony.getParentNode()).setAttribute("symbol", H_group + code_braille);
					((Element) harmony.getParentNode()).setAttribute("symbol0", H_group + code_braille);
				}
			}
		}
	}
}
