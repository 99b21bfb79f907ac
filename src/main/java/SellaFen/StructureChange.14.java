package SellaFen;
import JaldeLia.OctalNote;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*
 * Score-restructuring helpers that rework chords, measures, hands and duration markers in a
 * MusicXML document.
 */
class StructureChange {
	/**
	 * When true, chord notes are prepended in the right hand and appended in the left hand; when
	 * false, the reverse.
	 */
	public boolean waon = false;
	public exec_paramter parameter;
	private String hand = "";

	/**
	 * Groups chord notes into "chord" elements. The note before a note carrying a "chord" child
	 * opens the wrapper. Each marked note loses its marker, gets a copy of the first ornaments
	 * inside the wrapper and moves into it.
	 */
	private void StructChord(Document xmldoc) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measure_list = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int ii = 0; ii < measure_list.getLength(); ii++) {
				NodeList list1 = ((Element) measure_list.item(ii)).getElementsByTagName("note");
				for (int i = 0; i < list1.getLength(); i++) {
					boolean a = false;
					Node note1 = list1.item(i);
					NodeList list2 = note1.getChildNodes();
					for (int j = 0; j < list2.getLength(); j++) {
						if (list2.item(j).getNodeName().equals("chord")) {
							note1.removeChild(list2.item(j));
							a = true;

							Node node2 = note1;
							// Steps back through the marked note's siblings to the nearest chord
							// wrapper. The wrapper replaced the preceding note, so it stays a
							// previous sibling.
							while (node2 != null) {
								if (node2.getNodeName().equals("chord"))
									break;
								node2 = node2.getPreviousSibling();
							}
							NodeList ornaments = ((Element) node2).getElementsByTagName("ornaments");
							if (ornaments.getLength() != 0) {
								Node orn = ornaments.item(0).cloneNode(true);
								note1.appendChild(orn);
							}
							Node EL = (note1.getParentNode()).removeChild(note1);
							// Order inside the wrapper depends on the hand two levels above it and
							// on waon. Source notes C, E, G end as C E G in the right hand without
							// waon and as G E C with it. The left hand is the opposite: G E C
							// without waon, C E G with it.
							if ((node2.getParentNode()).getParentNode().getNodeName().equals("righthand")) {
								if (waon) {
									Node EL2 = node2.getFirstChild();
									(EL2.getParentNode()).insertBefore(EL, EL2);
								} else
									node2.appendChild(EL);
							} else if ((node2.getParentNode()).getParentNode().getNodeName().equals("lefthand")) {
								if (waon)
									node2.appendChild(EL);
								else {
									Node EL2 = node2.getFirstChild();
									(EL2.getParentNode()).insertBefore(EL, EL2);
								}
							}
							// The child list is live and has just lost the marker, so scanning
							// stops here.
							break;
						}
					}
					// An unmarked note followed by a marked note opens a new wrapper carrying its
					// sequence attribute.
					if (!a && i < list1.getLength() - 1) {
						NodeList list4 = list1.item(i + 1).getChildNodes();
						for (int k = 0; k < list4.getLength(); k++) {
							if (list4.item(k).getNodeName().equals("chord")) {
								Element nodechord = xmldoc.createElement("chord");
								nodechord.setAttribute("sequence", ((Element) note1).getAttribute("sequence"));
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord, note1);
								Node EL = (note1.getParentNode()).removeChild(note1);
								nodechord.appendChild(EL);
								break;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the first direct child named word, or nu when none. Callers pass a detached sentinel
	 * element, so setAttribute calls on a missing node change nothing in the document.
	 */
	public static Node selectCNode(Node n, String word, Node nu) {
		NodeList nl = n.getChildNodes();
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals(word)) {
				return nl.item(e);
			}
		}
		return nu;
	}

	/**
	 * Finds descendants by tag and returns the first, in document order, whose parent is n. n must
	 * be an Element.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu) {
		NodeList nl = ((Element) n).getElementsByTagName(word);
		if (nl.getLength() == 0) {
			return nu;
		}
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getParentNode().isSameNode(n)) {
				return nl.item(e);
			}
		}
		return nu;
	}
	/**
	 * Average pitch height of the notes and chords directly under me; a chord counts through its
	 * first note only. A step matched in the first seven rows of OctalNote.pitch adds column 3 and
	 * counts once, and each octave adds octave * 8. The sum is integer-divided by the count, so
	 * one note with octave 4 and row value v gives v + 32. Returns 0 when no step matches.
	 */
	public int heikinStep(Node me) {
		NodeList nl = me.getChildNodes();

		int takasa = 0;
		int kazu = 0;
		int htakasa = 0;

		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals("note")) {
				Node step = selectCNode(nl.item(e), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu += 1;
						}
					}
				}
				Node oct = selectCNode(nl.item(e), "octave", null);

				if (oct != null) {
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue()) * 8;
				}
			}
			if (nl.item(e).getNodeName().equals("chord")) {
				Node step = selectCNode(selectCNode(nl.item(e), "note", null), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu += 1;
						}
					}
				}
				Node oct = selectCNode(selectCNode(nl.item(e), "note", null), "octave", null);

				if (oct != null) {
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue()) * 8;

				}
			}
		}
		if (kazu != 0)
			htakasa = takasa / kazu;
		return htakasa;
	}
	/**
	 * Returns true, changing nothing, for a single part with staves. Otherwise a part with dan 1
	 * gets a dummy left hand. Any other part moves its right hand's content into the left hand and
	 * puts the left's old melody into the right hand, then returns false.
	 */
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc, exec_paramter par) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean typeofnote;

		typeofnote = CheckScoreType(xmldoc, par);

		/*
		 * typeofnote == true : Standard score (dan == 2) typeofnote == false : One part
		 * with 1 or 2 staffs (dan == -1 or dan == 1)
		 */

		NodeList parts = xmldoc.getElementsByTagName("part");
		if (typeofnote && parts.getLength() == 1)
			return typeofnote;

		/*
		 * Do forloop for all part
		 */
		for (int p = 0; p < parts.getLength(); p++) {

			/*
			 * parts.item(p) : part p, ex, part 1, part 2,....
			 */
			Node part = parts.item(p);
			// Re-evaluated per part, so par.dan ends with the value of the last part.
			typeofnote = CheckScoreType(part, par);

			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			System.out.println("PART = " + ((Element) part).getAttribute("id") + ", par.dan = " + par.dan);
			if (par.dan == 1) {
				/*
				 * Left hand part is dummy.
				 */
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);

					Node left = selectCNode(measure, "lefthand", nullnode);
					((Element) left).setAttribute("type", "dummy");

				}
			} else {
				/*
				 * Move the right hand content into the left hand; the right hand becomes dummy
				 */
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);
					Node right = selectCNode(measure, "righthand", nullnode);
					Node left = selectCNode(measure, "lefthand", nullnode);

					((Element) right).setAttribute("type", "dummy");

					Node dummy = selectCNode(left, "melody", nullnode);

					if (dummy != nullnode)

					{
						left.removeChild(dummy);
					}
					NodeList element_list_in_right = right.getChildNodes();
					for (int j = 0; j < element_list_in_right.getLength(); j++) {
						Node element = element_list_in_right.item(j);
						// Removing from the live child list shifts the next child to index j,
						// hence j--.
						right.removeChild(element);
						j--;

						left.appendChild(element);
					}
					right.appendChild(dummy);

				}
			}
		}
		return false;
	}

	/*
	 * Post-processing for a section-by-section score: the dummy hand is emptied
	 */
	private void PostProcessingForSectionBySection(Document xmldoc_tmp, exec_paramter par) {

		// Dan 1 empties every left hand and dan -1 every right hand, across the whole document.
		if (par.dan == 2 || par.dan == 0) {
			return;
		}
		NodeList handn = null;
		/*
		 * remove whole node of dummy part.
		 */
		if (par.dan == 1) {
			handn = xmldoc_tmp.getElementsByTagName("lefthand");
		}
		if (par.dan == -1) {
			handn = xmldoc_tmp.getElementsByTagName("righthand");
		}

		for (int i = 0; i < handn.getLength(); i++) {
			Node h_node = handn.item(i);
			((Element) h_node).setAttribute("type", "dummy");

			((Element) h_node).removeAttribute("symbol");
			((Element) h_node).removeAttribute("symbol0");
			((Element) h_node).removeAttribute("repeat");
			NodeList h_list = h_node.getChildNodes();
			for (int j = 0; j < h_list.getLength(); j++) {
				Node h = h_list.item(j);
				h.getParentNode().removeChild(h);
				j--;
			}
		}
		/*
		 * The title is removed when select_part is 2.
		 */
		if (parameter.select_part == 2) {
			// Reads select_part from the field parameter, not par. Expects a title element and
			// removes only the first.
			NodeList title = xmldoc_tmp.getElementsByTagName("title");
			Node t = title.item(0);
			t.getParentNode().removeChild(t);
		}
	}
	/*
	 * Post-processing for a score with one part
	 */
	private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par) {

		/*
		 * remove whole node of dummy part. leave the melody node of dummy part.
		 */
		NodeList parts = xmldoc.getElementsByTagName("part");
		// First strips all but text and melody from each dummy hand. For dan 1 or -1 it then
		// empties the left or right hand completely, melody included.
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				NodeList hands = ((Element) measures.item(m)).getElementsByTagName("righthand");
				for (int i = 0; i < hands.getLength(); i++) {
					Node hd = hands.item(i);
					if (((Element) hd).getAttribute("type").equals("dummy")) {
						NodeList nodes = hd.getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							Node nd = nodes.item(j);
							String n_nd = nd.getNodeName();
							if (!n_nd.equals("#text") && !n_nd.equals("melody")) {
								// Only removals step j back; kept text and melody nodes advance
								// the index.
								nd.getParentNode().removeChild(nd);
								j--;
							}
						}
					}
				}

				hands = ((Element) measures.item(m)).getElementsByTagName("lefthand");
				for (int i = 0; i < hands.getLength(); i++) {
					Node hd = hands.item(i);
					if (((Element) hd).getAttribute("type").equals("dummy")) {
						NodeList nodes = hd.getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							Node nd = nodes.item(j);
							String n_nd = nd.getNodeName();
							if (!n_nd.equals("#text") && !n_nd.equals("melody")) {
								nd.getParentNode().removeChild(nd);
								j--;
							}

						}
					}
				}
				if (par.dan == 2 || par.dan == 0) {
					continue;
				}
				NodeList hand = null;
				if (par.dan == 1) {
					hand = ((Element) measures.item(m)).getElementsByTagName("lefthand");
				}
				if (par.dan == -1) {
					hand = ((Element) measures.item(m)).getElementsByTagName("righthand");
				}
				for (int i = 0; i < hand.getLength(); i++) {
					Node h_node = hand.item(i);
					NodeList h_list = h_node.getChildNodes();
					for (int j = 0; j < h_list.getLength(); j++) {
						Node h = h_list.item(j);
						h.getParentNode().removeChild(h);
						j--;
					}
				}
			}
		}
	}

	/**
	 * Any staves element sets dan 2 and returns true. Otherwise dan is -1, or 1 when the first
	 * clef's first child is text "G" or "C"; that child must exist.
	 */
	private boolean CheckScoreType(Document xmldoc, exec_paramter par) {
		NodeList staves = xmldoc.getElementsByTagName("staves");
		if (staves.getLength() != 0) {
			par.dan = 2;
			return true;
		}
		NodeList clef_list = xmldoc.getElementsByTagName("clef");

		par.dan = -1;

		if (clef_list.getLength() != 0) {
			String clef =

					clef_list.item(0).getFirstChild().getNodeValue();

			if (clef.equals("G") || clef.equals("C")) {
				par.dan = 1;
			}
		}
		return false;
	}

	/**
	 * Same test, limited to the descendants of one part element.
	 */
	private boolean CheckScoreType(Node node, exec_paramter par) {
		NodeList staves = ((Element) node).getElementsByTagName("staves");
		if (staves.getLength() != 0) {
			par.dan = 2;

			return true;
		}
		NodeList clef_list = ((Element) node).getElementsByTagName("clef");

		par.dan = -1;

		if (clef_list.getLength() != 0) {
			String clef =

					clef_list.item(0).getFirstChild().getNodeValue();

			if (clef.equals("G") || clef.equals("C")) {
				par.dan = 1;
			}
		}
		return false;
	}

	public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par) {
		int total_duration = 0;
		int no_note = 0;
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList list_measure = ((Element) parts.item(pp)).getElementsByTagName("measure");

			// These flags live across all measures of a part. Once a measure sets both, piano_type
			// stays true and every later measure in the part drops its forwards.
			boolean piano_type = false;
			boolean piano_type_R = false;
			boolean piano_type_L = false;

			for (int kk = 0; kk < list_measure.getLength(); kk++) {
				total_duration = 0;
				/*
				 * Right hand
				 */
				Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
				Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);

				Node measure_left = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				Node node_Lmelody = selectCNode(measure_left, "melody", nullnode);

				/*
				 * Following "if" applies to piano.
				 */
				Node dum = selectCNode(node_Lmelody, "dummy", nullnode);

				// Trims the right melody only for a score with staves, an existing right hand and
				// no dummy child in the left melody.
				if (par.dan == 2 && dum == nullnode && measure_right != nullnode) {
					piano_type_R = true;
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					no_note = 0;
					int no_forward = 0;
					int last_note = 0;
					int ww;

					/*
					 * Find the last "note" or "chord"
					 */
					for (ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
						if (ListInMeasureWithBackup.item(ww).getNodeName().equals("note")) {
							last_note = ww;
							no_note = 1;
						}

						if (ListInMeasureWithBackup.item(ww).getNodeName().equals("chord")) {
							last_note = ww;
							no_note = 1;
						}
					}
					// With no note or chord, the cut point is just past the first forward (index 1
					// when there is none), so that forward survives.
					if (no_note == 0) {
						last_note = 0;
						for (ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
							if (ListInMeasureWithBackup.item(ww).getNodeName().equals("forward")) {
								last_note = ww;
								break;
							}
						}
						last_note++;
					}
					/*
					 * Find the first "backup" after the last note or forward (right)
					 */

					ww = last_note;
					// With no backup after the last note or chord, everything past it is removed;
					// with one, removal starts at that backup.
					int num_bf = last_note + 1;
					while (ww < ListInMeasureWithBackup.getLength()) {

						Node bk = ListInMeasureWithBackup.item(ww);
						if (bk.getNodeName().equals("backup")) {
							Node dur = selectCNode(bk, "duration", nullnode);
							if (no_note == 1) {
								total_duration = -Integer.parseInt(dur.getFirstChild().getNodeValue());
							}
							num_bf = ww;
							break;
						}
						ww++;
					}
					// Walks from the end down to num_bf so removals don't shift the indices still
					// to visit in the live child list. With element children note(0) note(1)
					// backup(2) forward(3), num_bf is 2 and the loop removes 3, then 2.
					for (ww = ListInMeasureWithBackup.getLength() - 1; ww >= num_bf; ww--) {
						Node node_fb = ListInMeasureWithBackup.item(ww);
						/*
						 * backup and forward after the last note
						 */
						node_fb.getParentNode().removeChild(node_fb);
					}

				}
				/*
				 * Left hand
				 */
				dum = selectCNode(node_Rmelody, "dummy", nullnode);

				// Leading backups of the left melody are dropped only when the right melody has no
				// dummy child.
				if (par.dan == 2 && dum == nullnode) {
					piano_type_L = true;
					NodeList ListInMeasureWithBackupL = node_Lmelody.getChildNodes();
					int ww = 0;
					int first_note = -1;
					for (; ww < ListInMeasureWithBackupL.getLength(); ww++) {
						if (ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup")) {
							first_note = ww;
						}
						if (ListInMeasureWithBackupL.item(ww).getNodeName().equals("note")
								|| ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord")) {
							break;
						}
					}
					// Removes every leading child from the last backup before the first note or
					// chord back to index 0. Without such a backup, first_note stays -1 and
					// nothing is removed.
					for (ww = first_note; ww >= 0; ww--) {
						Node node_fb = ListInMeasureWithBackupL.item(ww);

						/*
						 * everything up to the last backup before the first note
						 */
						node_fb.getParentNode().removeChild(node_fb);
					}
				}

				if (piano_type_L && piano_type_R) {
					piano_type = true;
				}

				Node measure = list_measure.item(kk);

				NodeList list_note = ((Element) measure).getElementsByTagName("note");

				int chord = 0;
				int dur_note_forward = 0;

				chord = 0;

				int ww;
				for (ww = 0; ww < list_note.getLength(); ww++) {

					if (list_note.item(ww).getParentNode().getNodeName().equals("chord")) {
						NodeList notes_in_cur_chord = ((Element) list_note.item(ww).getParentNode())
								.getElementsByTagName("note");

						int max_dur = 0;

						for (int jj = 0; jj < notes_in_cur_chord.getLength(); jj++) {

							Node dur_in_chord = selectCNode(

									notes_in_cur_chord.item(jj), "duration", nullnode);

							if (dur_in_chord != nullnode) {

								int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());

								if (max_dur < dur_jj) {

									max_dur = dur_jj;
								}
							}
						}

						/*
						 * A chord counts with its longest note; skip its remaining notes
						 */

						dur_note_forward += max_dur;
						// Notes of one chord wrapper are adjacent in document order, so the index
						// skips the rest of the chord. Durations 2, 4, 4 add 4 and skip two notes.
						ww += notes_in_cur_chord.getLength() - 1;
					} else {
						Node dur = selectCNode(list_note.item(ww), "duration", nullnode);
						if (dur != nullnode) {
							dur_note_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
						}
					}
				}

				NodeList list_fr = ((Element) measure).getElementsByTagName("forward");

				for (ww = 0; ww < list_fr.getLength(); ww++) {
					Node dur = selectCNode(list_fr.item(ww), "duration", nullnode);

					if (dur != nullnode) {

						dur_note_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
					}
				}

				NodeList list_bk = ((Element) measure).getElementsByTagName("backup");
				for (ww = 0; ww < list_bk.getLength(); ww++) {

					Node dur = selectCNode(list_bk.item(ww), "duration", nullnode);

					if (dur != nullnode) {

						total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());

					}
				}

				total_duration += dur_note_forward;

				Node m_duration = xmldoc.createElement("measure_duration");

				MeasureDurationCalc(measure_right);
				int maxdur_right_measure = MaxMeasureDuration();

				int totaldur_right_measure = NoteForwardTotalMeasureDuration();

				((Element) m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));

				((Element) m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));

				// The getters return shared fields, so the right hand's values are read before
				// MeasureDurationCalc runs for the left hand.
				MeasureDurationCalc(measure_left);
				int maxdur_left_measure = MaxMeasureDuration();
				int totaldur_left_measure = NoteForwardTotalMeasureDuration();
				xmldoc.createElement("max_l_duration");

				((Element) m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));

				((Element) m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));

				total_duration = MaxDurationOfNoteChord(measure_right);
				int ii = MaxDurationOfNoteChord(measure_left);
				if (total_duration < ii) {
					total_duration = ii;
				}
				// Inserted first so that the tag-name lookups below find this measure's own
				// measure_duration at item(0).
				measure.insertBefore(m_duration, measure.getFirstChild());
				((Element) m_duration).setAttribute("dur", Integer.toString(total_duration));

				NodeList melodies = ((Element) list_measure.item(kk)).getElementsByTagName("melody");
				for (int me = 0; me < melodies.getLength(); me++) {
					/*
					 * A melody holding only a single "forward" keeps it and sets the durations
					 */
					NodeList forw_list = ((Element) melodies.item(me)).getElementsByTagName("forward");
					NodeList notes = ((Element) melodies.item(me)).getElementsByTagName("note");
					// Forwards are kept only when piano_type is false and the melody holds exactly
					// one forward and no notes; the measure's durations then come from
					// dur_note_forward. Removal runs backward because the element list is live and
					// shrinks.
					if (piano_type || forw_list.getLength() != 1 || notes.getLength() != 0) {
						for (int i = forw_list.getLength() - 1; i >= 0; i--) {
							Node forw = forw_list.item(i);
							forw.getParentNode().removeChild(forw);
						}
					} else {
						((Element) m_duration).setAttribute("dur", Integer.toString(dur_note_forward));
						if (piano_type_R) {
							((Element) m_duration).setAttribute("right_dur_max", Integer.toString(dur_note_forward));
							((Element) m_duration).setAttribute("right_dur_NFtotal",
									Integer.toString(dur_note_forward));
						}
						if (piano_type_L) {
							((Element) m_duration).setAttribute("left_dur_max", Integer.toString(dur_note_forward));
							((Element) m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_note_forward));
						}
					}
				}
			}
			/*
			 * Barline
			 */
			NodeList barlines = ((Element) parts.item(pp)).getElementsByTagName("barline");
			for (int i = 0; i < barlines.getLength(); i++) {
				Node barline = barlines.item(i);
				// Only barlines three levels below a measure are adjusted. measure_duration is the
				// measure's first child, so item(0) finds it.
				Node measure =

						barline.getParentNode().getParentNode().getParentNode();
				if (measure.getNodeName().equals("measure")) {

					Node me_dur = ((Element) measure).getElementsByTagName("measure_duration").item(0);

					String dur = ((Element) me_dur).getAttribute("dur");
					String dur_bar = ((Element) barline).getAttribute("d-start");

					// A d-start past the measure end is pulled back, e.g. dur 8 and d-start 10 set
					// both d-start and d-end to 8. A shorter d-start moves only on a light-heavy
					// barline: 6 becomes 8 there and stays 6 otherwise. Both attributes must hold
					// integers.
					if (Integer.parseInt(dur_bar) > Integer.parseInt(dur)) {
						((Element) barline).setAttribute("d-start", dur);
						((Element) barline).setAttribute("d-end", dur);
					} else if (Integer.parseInt(dur_bar) != Integer.parseInt(dur)) {
						NodeList light_heavys = ((Element) barline).getElementsByTagName("light-heavy");
						if (light_heavys.getLength() != 0) {
							((Element) barline).setAttribute("d-start", dur);
							((Element) barline).setAttribute("d-end", dur);
						}
					}
				}
			}
			/*
			 * Each dummy ends at the measure duration.
			 */
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				NodeList dummyes = ((Element) measures.item(mm)).getElementsByTagName("dummy");
				for (int i = 0; i < dummyes.getLength(); i++) {
					Node dummy = dummyes.item(i);

					// Each dummy three levels below a measure ends at that measure's dur, and the
					// hand above its parent is marked dummy.
					Node measure = dummy.getParentNode().getParentNode().getParentNode();

					if (measure.getNodeName().equals("measure")) {

						Node me_dur =

								((Element) measure).getElementsByTagName("measure_duration").item(0);

						String dur = ((Element) me_dur).getAttribute("dur");

						((Element) dummy).setAttribute("d-end", dur);
						((Element) dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");
					}
				}
			}
		}
	}

	private int max_duration = 0;
	private int note_forward_total_duration = 0;

	private int MaxMeasureDuration() {
		return max_duration;
	}

	private int NoteForwardTotalMeasureDuration() {
		return note_forward_total_duration;
	}

}
