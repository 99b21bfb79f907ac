/*
 * Rebuilds a parsed score document into voice melodies placed under right and left hands, through
 * a fixed chain of DOM passes started by the StructureVoiceTransform method. Notes that sound
 * together are wrapped in chord elements, elements of each measure's tmp-melody get d-start and
 * d-end times, and each voice becomes a melody placed by staff or clef. Parts with three or more
 * staves are split into one part per staff. Later passes fill timing gaps with forward elements
 * and move dynamics, wedge and pedal directions beside the note they fall on. The per-voice arrays
 * and the piano, dan and MAX_NUM_VOICE fields are rewritten part by part, so the passes depend on
 * the order the driver calls them in.
 */
package ElvaVo;

import JaldeLia.NoteTranscript;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Builds on StructureChange, which supplies the xmldoc and parameter fields, OutputFile,
 * selectCNode and the first three preprocessing passes the driver calls.
 */
public class StructureVoiceTransform extends StructureChange{

	// nonzero: write the intermediate document and timing after each step
	private static final int TIME_PROCESS = 2;
	/**
	 * Read from the static exec_paramter.dirpath when the class is initialised; each dump name is
	 * appended to it with no separator added.
	 */
	private static final String KIROKU_DIR =
			exec_paramter.dirpath;

	private Node firstnode;
	/**
	 * True while the current part is handled as a multi-staff keyboard part; CheckPartType sets it
	 * per part, CreatPartsAndMeasures clears it, and ReconstrutForward and the hand placement read
	 * it.
	 */
	private boolean piano = true;



	/**
	 * Despite the class name, the void return type makes this an ordinary method, so it runs only
	 * when called on an instance. It drives every pass in order: chord grouping must come before
	 * timing because a chord's length is its longest note, timing must come before voice splitting
	 * because melodies are ordered by d-start, and gap filling needs the measure_duration elements
	 * that voice splitting inserts.
	 */
	public void StructureVoiceTransform(Document xmldoc1, exec_paramter para) {

		// Later helpers such as CheckPartType read these inherited fields instead of taking the
		// parameters as arguments.
		xmldoc = xmldoc1;
		parameter = para;

		long start = 0;
		long end = 0;
		start = System.currentTimeMillis();

		RemoveMeasureWithoutNotesAndRmDuplicatedKey(xmldoc);

		// Each timing block writes the document as it stands to a named file under KIROKU_DIR and
		// prints the milliseconds since the previous block; moving start forward makes each figure
		// cover only the step just run.
		if (TIME_PROCESS != 0) {
			OutputFile( KIROKU_DIR+"v_temp_b1.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <"
					+ (-start + end) + ">");
			start = end;
		}


		AssingNumberForElementsInMelody(xmldoc);

		if (TIME_PROCESS != 0) {
			OutputFile( KIROKU_DIR+"v_temp_b2.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## AssingNumberForElementsInMelody <"
					+ (-start + end) + ">");
			start = end;
		}

		PreProcessingForRightLeftMeasureRevised(xmldoc);

		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_b3.xml", xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## PreProcessingForRightLeftMeasure <"
					+ (-start + end) + ">");
			start = end;
			// Free and total heap are printed on the same line as the timing so memory use can be
			// followed step by step.
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		// Only a request to the JVM to collect garbage between heavy DOM passes; the JVM may
		// ignore it.
		System.gc();

		// Turns each run of notes that carry a chord marker, plus the note before them, into one
		// chord element.
		StructChordVoice(xmldoc);

		// Stamps d-start and d-end on every element of each measure's tmp-melody;
		// MakingHandsAndVoices uses them to order and route elements.
		SetStartEndDurationforNodes(xmldoc);




		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_c00.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## StructChord <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();

		// Splits each tmp-melody into one melody per voice, places melodies in hands and adds a
		// measure_duration element to each measure.
		MakingHandsAndVoices(xmldoc, para);
		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_c01MakingHandsAndVoices.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## MakingHandsAndVoices <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();

		/// Reconstruct Finger when chords in score
		if (parameter.Fingering != 0) {
			ReconstructFingers RF = new ReconstructFingers();
			RF.ReconstructFingersToChord(xmldoc, para);
		}

		MoveAttributeToHands(xmldoc);

		PurseKeyElementVision(xmldoc);

		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_d0_after_making_hands.xml"
					,xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## PurseKeyElement <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();

		// The patch pass runs only when PatchForFX3 is exactly 1; any other value skips it and its
		// dump.
		if (parameter.PatchForFX3 == 1) {
			PatchForFX3 p_fx3 = new PatchForFX3(para);
			p_fx3.PatchReconstructingMelodyForFX3(xmldoc);

			if (TIME_PROCESS != 0) {
				OutputFile(KIROKU_DIR+"v_temp_d1_after_patch_for_fx3.xml"
						,xmldoc);
				end = System.currentTimeMillis();
				System.out.print("== ## after  ## PatchReconstructingMelodyForFX3 <"
						+ (-start + end) + ">");
				start = end;
				long FreeMemory = Runtime.getRuntime().freeMemory();
				long TotalMemory = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
			}
			System.gc();

		}

		// Runs after the hands are final, so the transcription sees notes already grouped by hand
		// and melody.
		NoteTranscript nt = new NoteTranscript();
		nt.TrascribeKeySignatureAndNotes(xmldoc, para);
		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_d_after_trascribeKeySignatureAndNotes.xml"
					,xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## TrascribeKeySignatureAndNotes <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();


		// Replaces slashed grace elements, and every grace in a run of two or more grace notes,
		// with grace-slash elements.
		ChangeMultiGraceToGracesalsh(xmldoc);

		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_e0_after_b_SaveGraceToNextNote.xml"
					,xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after_b  ## SaveGraceToNextNote <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();

		// Adds forward elements so each melody covers its measure from 0 to measure_duration and
		// gives empty hands a placeholder.
		ReconstrutForward(xmldoc);
		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_e2_after_ReconstrutForward.xml"
					,xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## ReconstrutForward <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();

		// xmldoc1 is the same document stored in xmldoc at the start, so this pass works on the
		// same tree as the others.
		ArrangeDirectionDynamicWithOffset(xmldoc1, parameter);
		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_e3_after_ArrangeDirectionWithOffset.xml"
					,xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== after  ## ArrangeDirectionWithOffset <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();

		// Last snapshot of the finished document; its timing covers only the time since the
		// previous dump.
		if (TIME_PROCESS != 0) {
			OutputFile(KIROKU_DIR+"v_temp_f0_after_inachord_processing.xml", xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## ProcessingForInAchord & beam_groupe <"
					+ (-start + end) + ">");
			start = end;
			long FreeMemory = Runtime.getRuntime().freeMemory();
			long TotalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " +
								FreeMemory + "/" + TotalMemory);
		}

		System.gc();
	}


//---------------------------------------------------


	private void ArrangeDirectionDynamicWithOffset(Document xmldoc, exec_paramter para) {
		// Moves each dynamics element, within its part, beside the note, chord or forward its
		// timed position falls on. Nothing happens when both wedge ratios are zero. The target
		// time is the element's d-start plus its offset; a note counts as reached once the target
		// is at or before DStart plus RatioWedgeStart of the note's length.
		if(para.RatioWedgeStart == 0 && para.RatioWedgeStop == 0)	return;
		// Only RatioWedgeStart enters the threshold; RatioWedgeStop matters only to the early
		// return.
		double RStart = para.RatioWedgeStart;

		Node part;
		NodeList parts;
		NodeList dynamic_list;
		Node dynamic;
		NodeList offsets;
		String S_off_dur;
		////////////////////////////////
		Node [] dynamics;
		int v_dir_dur;
		int kk;
		////////////////////////////////

		parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			part = parts.item(pp);

			dynamic_list = ((Element) part).getElementsByTagName("dynamics");

			/////////////////////////////////////////
			//copy dynamic_list to dynamics[]
			dynamics = new Node [dynamic_list.getLength()];
			// The live list from getElementsByTagName is copied first because dynamics elements
			// are moved while the loop runs.
			for (kk = 0; kk < dynamic_list.getLength(); kk++) {
				dynamics[kk] = dynamic_list.item(kk);
			}
			/////////////////////////////////////////
			for (kk = 0; kk < dynamic_list.getLength(); kk++) {
				dynamic = dynamics[kk];
				offsets = ((Element) dynamic).getElementsByTagName("offset");
				try {
					// A dynamics element without an offset child is treated as offset 0 and still
					// placed by its own d-start.
					S_off_dur = "0";
					if (offsets.getLength() > 0) {
						S_off_dur = offsets.item(0).getFirstChild().getNodeValue();
					}

					int off_dur = Integer.parseInt(S_off_dur);

					String S_dir_dur = ((Element) dynamic).getAttribute("d-start");
					// Target time, e.g. d-start 480 with offset 240 gives 720; a non-integer
					// offset or d-start throws NumberFormatException before anything moves and the
					// element stays put.
					v_dir_dur = Integer.parseInt(S_off_dur)
										 + Integer.parseInt(S_dir_dur);

					// A fresh instance is used only for the sibling search helpers, which read no
					// state but num_search.
					StructureVoiceTransform SVT = new StructureVoiceTransform();

					String p_num = ((Element) dynamic).getAttribute("sequence");
					Node prev = null;
					Node next = null;
					int DStart = 0;
					int DEnd = 0;
					int dur = 0;
					int th_dur = 0;
					Node post = null;

					// Zero or positive offset: walk forward over sound elements, at most 100 of
					// them, stopping at the first one whose threshold reaches the target.
					if (off_dur >= 0) {
						next = dynamic;
						for(int d = 0; d < 100; d++){
							post = next;	//previous node keep it
							next = SVT.GetNextNoteOrChordOrBackupOrForward(next);
							if(next == null)	break;
							DStart = Integer.parseInt(((Element) next).getAttribute("d-start"));
							DEnd = Integer.parseInt(((Element) next).getAttribute("d-end"));
							dur = DEnd - DStart;
							// Worked case with RStart 0.5 and a note 480 to 960: (int)(480 * 0.5 +
							// 0.5) + 480 = 720, so a target of 720 or less stops here.
							th_dur = (int)(dur * RStart + 0.5) + DStart;
							if(v_dir_dur <= th_dur)	break;
						}
						if(post == null)	continue;

						// The element takes the found note's sequence, the note's sequence goes up
						// by one, and both time attributes become the note's d-start.
						if(next != null){
							if (next.isSameNode(dynamic))	continue;
							next.getParentNode().insertBefore(dynamic, next);
							p_num = ((Element) next).getAttribute("sequence");
							int ip_num = Integer.parseInt(p_num);
							++ip_num;
							((Element) dynamic).setAttribute("sequence", p_num);
							((Element) next).setAttribute("sequence", String.valueOf(ip_num));
							((Element) dynamic).setAttribute("d-start", String.valueOf(DStart));
							((Element) dynamic).setAttribute("d-end", String.valueOf(DStart));
						}
						else{
							// The search ran out at a backup or at the end of the siblings, so the
							// element goes after the last sound element visited and takes the
							// d-end parsed from it.
							next = post;
							// post is still the dynamics element only when not even one sound
							// element was found, and then it is left in place.
							if (next.isSameNode(dynamic))	continue;
							next.getParentNode().insertBefore(dynamic, next.getNextSibling());
							p_num = ((Element) next).getAttribute("sequence");
							int ip_num = Integer.parseInt(p_num);
							++ip_num;
							((Element) dynamic).setAttribute("sequence", String.valueOf(ip_num));
							((Element) dynamic).setAttribute("d-start", String.valueOf(DEnd));
							((Element) dynamic).setAttribute("d-end", String.valueOf(DEnd));
						}
					} //if(off_dur >= 0)
					else{
						// Negative offset: walk backward until a note's threshold falls below the
						// target; post is then the earliest note that still reached it.
						prev = dynamic;
						for(int d = 0; d < 100; d++){
							post = prev;	//previous node keep it
							prev = SVT.GetPrevNoteOrChordOrBackupOrForward(prev);
							if(prev == null)	break;
							DStart = Integer.parseInt(((Element) prev).getAttribute("d-start"));
							DEnd = Integer.parseInt(((Element) prev).getAttribute("d-end"));
							dur = DEnd - DStart;
							th_dur = (int)(dur * RStart + 0.5) + DStart;
							// Worked case: target 720, previous note 480 to 960 has threshold 720
							// so the walk goes on; the note 0 to 480 has threshold 240, so it
							// stops and the element goes before the 480 note.
							if(v_dir_dur > th_dur)	break;
						}
						if(post == null)	continue;
						// When the very first step backward already stops, post is the element
						// itself and it stays where it is.
						if(post.isSameNode(dynamic))	continue;

						// The element takes post's old sequence and post's d-start, and post's
						// sequence goes up by one so the element sorts before it.
						post.getParentNode().insertBefore(dynamic, post);
						p_num = ((Element) post).getAttribute("sequence");
						int ip_num = Integer.parseInt(p_num);
						++ip_num;
						((Element) post).setAttribute("sequence", String.valueOf(ip_num));
						((Element) dynamic).setAttribute("sequence", p_num);
						String SDStart = ((Element) post).getAttribute("d-start");
						((Element) dynamic).setAttribute("d-start", SDStart);
						((Element) dynamic).setAttribute("d-end", SDStart);
					}

				}
				catch (NumberFormatException e) {
					}
			}
		}

		// Wedges and pedals are placed after the dynamics, with the same ratio rule.
		ArrangeDirectionWithOffset(xmldoc, para);
	}

	private void ArrangeDirectionWithOffset(Document xmldoc, exec_paramter para) {
		// Moves direction elements holding a wedge, pedal-start or pedal-stop beside the sound
		// element their timed position falls on, measure by measure. Start markers go before that
		// element and take its d-start, as dynamics do; stop markers go after it and take its
		// d-end. Directions with none of these children are left alone.
		if(para.RatioWedgeStart == 0 && para.RatioWedgeStop == 0)	return;
		double RStart = para.RatioWedgeStart;

		Node part;
		Node measure;
		NodeList parts;
		NodeList measures;
		NodeList direct_list;
		Node direct;
		NodeList offsets;
		String S_off_dur;
		////////////////////////////////
		Node [] dirs;
		int v_dir_dur;
		int num_dir;
		int kk;
		////////////////////////////////

		parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			part = parts.item(pp);

			measures = ((Element) part).getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				measure = measures.item(m);

				direct_list = ((Element) measure).getElementsByTagName("direction");

				/////////////////////////////////////////
				//copy direct_list to dirs[]
				dirs = new Node [direct_list.getLength()];
				// Copied out of the live list because directions are moved inside the measure
				// while the loop below runs.
				for (kk = 0; kk < direct_list.getLength(); kk++) {
					dirs[kk] = direct_list.item(kk);
					}
				/////////////////////////////////////////
				num_dir = direct_list.getLength();
				StructureVoiceTransform SVT = new StructureVoiceTransform();
				for (kk = 0; kk < num_dir; kk++) {
					direct = dirs[kk];
					offsets = ((Element) direct).getElementsByTagName("offset");
					try {
						S_off_dur = "0";
						if (offsets.getLength() > 0) {
							S_off_dur = offsets.item(0).getFirstChild().getNodeValue();
						}

						int off_dur = Integer.parseInt(S_off_dur);

						String S_dir_dur = ((Element) direct).getAttribute("d-start");
						v_dir_dur = Integer.parseInt(S_off_dur)
											 + Integer.parseInt(S_dir_dur);
						// A wedge decides start or stop by its type attribute; without a wedge,
						// pedal-start is a start, pedal-stop is a stop, and neither means the
						// direction is skipped.
						NodeList wedges = ((Element) direct).getElementsByTagName("wedge");
            boolean stop = false;
						if(wedges.getLength() < 1){
              wedges = ((Element) direct).getElementsByTagName("pedal-start");
              if(wedges.getLength() < 1){
                wedges = ((Element) direct).getElementsByTagName("pedal-stop");
                if(wedges.getLength() < 1)	continue;
                else stop = true;
              }
            }
						else{
							Element wedge = (Element)wedges.item(0);
							stop = (wedge.getAttribute("type")).equals("stop");
						}

						String p_num = ((Element) direct).getAttribute("sequence");
						Node prev = null;
						Node next = null;
						int DStart = 0;
						int DEnd = 0;
						int dur = 0;
						int th_dur;
						Node post = null;

						if (off_dur >= 0) {
							next = direct;
							for(int d = 0; d < 100; d++){
								post = next;	//previous node keep it
								next = SVT.GetNextNoteOrChordOrBackupOrForward(next);
								if(next == null)	break;
								DStart = Integer.parseInt(((Element) next).getAttribute("d-start"));
								DEnd = Integer.parseInt(((Element) next).getAttribute("d-end"));
								dur = DEnd - DStart;
								th_dur = (int)(dur * RStart + 0.5) + DStart;
								if(v_dir_dur <= th_dur)	break;
							}
							if(post == null)	continue;
							if(next != null){
								if(next.isSameNode(direct))	continue;
								p_num = ((Element) next).getAttribute("sequence");
								int ip_num = Integer.parseInt(p_num);
								++ip_num;
								// A stop marker goes after the found element with sequence one
								// above it and time equal to its d-end; the found element's own
								// sequence is left unchanged.
								if(stop){
									next.getParentNode().insertBefore(direct, next.getNextSibling());
									((Element) direct).setAttribute("sequence", String.valueOf(ip_num));
									((Element) direct).setAttribute("d-start", String.valueOf(DEnd));
									((Element) direct).setAttribute("d-end", String.valueOf(DEnd));
								}
								else{
									// A start marker goes before the found element, takes its
									// sequence and d-start, and pushes the element's sequence up
									// by one.
									next.getParentNode().insertBefore(direct, next);
									((Element) direct).setAttribute("sequence", p_num);
									((Element) next).setAttribute("sequence", String.valueOf(ip_num));
									((Element) direct).setAttribute("d-start", String.valueOf(DStart));
									((Element) direct).setAttribute("d-end", String.valueOf(DStart));
								}
							}
							else{
								// No element passed the threshold before a backup or the end, so
								// the direction goes after the last one visited, at its parsed
								// d-end.
								next = post;
								if(next.isSameNode(direct))	continue;
								next.getParentNode().insertBefore(direct, next.getNextSibling());
								p_num = ((Element) next).getAttribute("sequence");
								int ip_num = Integer.parseInt(p_num);
								++ip_num;
								((Element) direct).setAttribute("sequence", String.valueOf(ip_num));
								((Element) direct).setAttribute("d-start", String.valueOf(DEnd));
								((Element) direct).setAttribute("d-end", String.valueOf(DEnd));
							}
						} //if(off_dur >= 0)
						else{
							prev = direct;
							// Backward search for a negative offset, with the same break rule as
							// for dynamics.
							for(int d = 0; d < 100; d++){
								post = prev;	//previous node keep it
								prev = SVT.GetPrevNoteOrChordOrBackupOrForward(prev);
								if(prev == null)	break;
								DStart = Integer.parseInt(((Element) prev).getAttribute("d-start"));
								DEnd = Integer.parseInt(((Element) prev).getAttribute("d-end"));
								dur = DEnd - DStart;
								th_dur = (int)(dur * RStart + 0.5) + DStart;
								if(v_dir_dur > th_dur)	break;
							}
							if(post == null)	continue;
							if(post.isSameNode(direct))	continue;
							p_num = ((Element) post).getAttribute("sequence");
							int ip_num = Integer.parseInt(p_num);
							++ip_num;
							// A stop marker placed backward goes after post and takes post's d-end
							// attribute as its time.
							if(stop){
								post.getParentNode().insertBefore(direct, post.getNextSibling());
								((Element) direct).setAttribute("sequence", String.valueOf(ip_num));
								String SDEnd = ((Element) post).getAttribute("d-end");
								((Element) direct).setAttribute("d-start", SDEnd);
								((Element) direct).setAttribute("d-end", SDEnd);
							}
							else{
								post.getParentNode().insertBefore(direct, post);
								((Element) post).setAttribute("sequence", String.valueOf(ip_num));
								((Element) direct).setAttribute("sequence", p_num);
								String SDStart = ((Element) post).getAttribute("d-start");
								((Element) direct).setAttribute("d-start", SDStart);
								((Element) direct).setAttribute("d-end", SDStart);
							}
						}
					}
					catch (NumberFormatException e) {
						}
				}
			}
		}
	}


	/**
	 * Works per melody in two passes over its grace elements. The first pass turns every grace
	 * with slash="yes" into an empty grace-slash element. The second turns a grace into
	 * grace-slash when the next note or chord after its note also holds a grace, and also turns
	 * the last grace of such a run. A lone grace stays unchanged. The new element carries none of
	 * the old grace's attributes.
	 */
	public void ChangeMultiGraceToGracesalsh (Document xmldoc){
		Node melody;
		Node note;
		Node grace_slash;

		NodeList melodies = xmldoc.getElementsByTagName("melody");
		NodeList notes;

		for(int i = 0; i < melodies.getLength(); i++){
			melody = melodies.item(i);

			// The list is live, so each replaced grace drops out of it and j is stepped back to
			// reach the next one.
			notes = ((Element)melody).getElementsByTagName("grace");
			for(int j = 0; j < notes.getLength(); j++){
				note = notes.item(j);
				String slash = ((Element)note).getAttribute("slash");
				if(slash.equals("yes")){
					grace_slash = xmldoc.createElement("grace-slash");
					note.getParentNode().insertBefore(grace_slash, note);
					note.getParentNode().removeChild(note);
					--j;
				}
			}
			// multi_grace records that the grace just handled started or continued a run.
			boolean multi_grace = false;
			boolean next_grace = false;
			for(int j = 0; j < notes.getLength(); j++){
				note = notes.item(j);
				Node next_note = GetNextNoteOrChordFromGrace(note);
				next_grace = false;
				if(next_note != null){
					NodeList nexts = ((Element)next_note).getElementsByTagName("grace");
					if(nexts.getLength() != 0){
						next_grace = true;
					}
				}
				if(next_grace){
					grace_slash = xmldoc.createElement("grace-slash");
					note.getParentNode().insertBefore(grace_slash, note);
					note.getParentNode().removeChild(note);
					--j;
					multi_grace = true;
				}
				else {
					// Worked case: graces on notes A and B, then plain note C. A sees a grace on B
					// and is replaced; B sees none on C but multi_grace is set, so B is replaced
					// as well.
					if(multi_grace){
						grace_slash = xmldoc.createElement("grace-slash");
						note.getParentNode().insertBefore(grace_slash, note);
						note.getParentNode().removeChild(note);
						--j;
					}
					multi_grace = false;
				}
			}
		}

	}

	/**
	 * Upper bound on siblings each search helper looks at; whitespace text nodes count toward it,
	 * so the sound element must be within 10 sibling nodes.
	 */
	private final int num_search = 10;
	/**
	 * Starts from the note holding the grace, or from its enclosing chord when there is one, so a
	 * chord is stepped over as a whole.
	 */
	private Node GetNextNoteOrChordFromGrace(Node grace){
		Node note_chord = grace.getParentNode();
		if (note_chord == null)
			return null;
		Node pa = note_chord.getParentNode();
		if(pa.getNodeName().equals("chord")){
			note_chord = pa;
		}
		for(int i = 0; i < num_search; i++){
			note_chord = note_chord.getNextSibling();
			if (note_chord == null){
				return null;
			}
			String name = note_chord.getNodeName();
			if (name.equals("note")){
				return note_chord;
			}
			if (name.equals("chord")){
				return note_chord;
			}
		}
		return null;
	}

	/**
	 * Returns the next note or chord sibling of the given node, looking past backups; null when
	 * none is found within num_search siblings.
	 */
	public Node GetNextNoteOrChord(Node grace){
		Node note_chord = grace;
		if (note_chord == null)
			return null;
		for(int i = 0; i < num_search; i++){
			note_chord = note_chord.getNextSibling();
			if (note_chord == null){
				return null;
			}
			String name = note_chord.getNodeName();
			if (name.equals("note")){
				return note_chord;
			}
			if (name.equals("chord")){
				return note_chord;
			}
		}
		return null;
	}

	/**
	 * Like GetNextNoteOrChord, but a backup ends the search with null, so the result never lies
	 * past a backup in the same element list.
	 */
	public Node GetNextNoteOrChordOrBackup(Node grace){
		Node note_chord = grace;
		if (note_chord == null)
			return null;
		for(int i = 0; i < num_search; i++){
			note_chord = note_chord.getNextSibling();
			if (note_chord == null){
				return null;
			}
			String name = note_chord.getNodeName();
			if (name.equals("note")){
				return note_chord;
			}
			if (name.equals("chord")){
				return note_chord;
			}
			if (name.equals("backup")){
				return null;
			}
		}
		return null;
	}

	/**
	 * Backward form of GetNextNoteOrChordOrBackup: the nearest earlier note or chord, or null at a
	 * backup, the first sibling or the num_search limit.
	 */
	public Node GetPrevNoteOrChordOrBackup(Node grace){
		Node note_chord = grace;
		if (note_chord == null)
			return null;
		for(int i = 0; i < num_search; i++){
			note_chord = note_chord.getPreviousSibling();
			if (note_chord == null){
				return null;
			}
			String name = note_chord.getNodeName();
			if (name.equals("note")){
				return note_chord;
			}
			if (name.equals("chord")){
				return note_chord;
			}
			if (name.equals("backup")){
				return null;
			}
		}
		return null;
	}

	/**
	 * Also accepts forward elements, so the direction placement passes can stop on rests written
	 * as forwards.
	 */
	public Node GetNextNoteOrChordOrBackupOrForward(Node grace){
		Node note_chord = grace;
		if (note_chord == null)
			return null;
		for(int i = 0; i < num_search; i++){
			note_chord = note_chord.getNextSibling();
			if (note_chord == null){
				return null;
			}
			String name = note_chord.getNodeName();
			if (name.equals("note")){
				return note_chord;
			}
			if (name.equals("chord")){
				return note_chord;
			}
			if (name.equals("forward")){
				return note_chord;
			}
			if (name.equals("backup")){
				return null;
			}
		}
		return null;
	}

	/**
	 * Backward search used for negative offsets; a backup or running out of siblings gives null.
	 */
	public Node GetPrevNoteOrChordOrBackupOrForward(Node grace){
		Node note_chord = grace;
		if (note_chord == null)
			return null;
		for(int i = 0; i < num_search; i++){
			note_chord = note_chord.getPreviousSibling();
			if (note_chord == null){
				return null;
			}
			String name = note_chord.getNodeName();
			if (name.equals("note")){
				return note_chord;
			}
			if (name.equals("chord")){
				return note_chord;
			}
			if (name.equals("forward")){
				return note_chord;
			}
			if (name.equals("backup")){
				return null;
			}
		}
		return null;
	}

	/**
	 * Runs on the structure MakingHandsAndVoices left: for every melody it drops empty extras,
	 * renumbers NumAchord, and fills every time gap and the tail up to measure_duration with
	 * forward elements carrying d-start, d-end and sequence. A hand with no child nodes gets a
	 * melody holding one whole-measure forward, or a dummy element when the part is not piano and
	 * that hand is unused.
	 */
	private void ReconstrutForward(Document xmldoc) {
		Node part;
		Node measure;
		NodeList parts;
		NodeList measures;
		NodeList melodys;
		NodeList notes;
		NodeList mels_in_hand;

		parts = xmldoc.getElementsByTagName("part");
		for (int p = 0; p < parts.getLength(); p++) {
			part = parts.item(p);

			// Sets piano and dan for this part; the hand placeholder choice below depends on both.
			piano = CheckPartType(part);

			measures = ((Element) part).getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				measure = measures.item(m);

				melodys = ((Element) measure).getElementsByTagName("melody");
				for (int j = 0; j < melodys.getLength(); j++) {
					Node melody = melodys.item(j);

					// an empty melody is dropped unless it is the only one in its hand
					notes = ((Element) melody).getElementsByTagName("note");
					// Notes inside chords count here too, so only melodies with no note at all are
					// dropped, and only when their hand holds another melody.
					if (notes.getLength() == 0) {
						mels_in_hand = ((Element) (melody.getParentNode()))
								.getElementsByTagName("melody");
						if (mels_in_hand.getLength() > 1) {
							melody.getParentNode().removeChild(melody);
							// The melody list is live, so after a removal the same index points at
							// the next melody.
							j--;
							continue;
						}
					}
					((Element) melody).setAttribute("NumAchord", String.valueOf(j));

					////////////////////////////////////////////////////////
					// fill gaps between elements with forwards
				 	int d_start = 0;
					// d_start keeps the end time reached so far; a later element starting
					// elsewhere gets a forward inserted before it.
					int ele_start = 0;
					int ele_end = 0;
					String S_seq = "";

					NodeList ele_s = melody.getChildNodes();
					for (int k = 0; k < ele_s.getLength(); k++) {
						Node ele = ele_s.item(k);
						String name = ele.getNodeName();
						if(name.equals("#text")){
							continue;
						}
						String DStart = ((Element) ele).getAttribute("d-start");
						String DEnd = ((Element) ele).getAttribute("d-end");
						// Elements without both time attributes do not move the running end.
						if(DStart.equals("") || DEnd.equals(""))	continue;
						ele_start = Integer.parseInt(DStart);
						ele_end = Integer.parseInt(DEnd);

						String Sseq = ((Element) ele).getAttribute("sequence");
						// The forward inserted before this element takes the element's sequence
						// plus 2; the same value is kept for the closing forward.
						if(!Sseq.equals(""))	S_seq = String.valueOf(Integer.parseInt(Sseq) + 2);

						////////////////////////
						if(d_start != ele_start){
							// Worked case: previous element ends at 480 and this one starts at
							// 960, so a forward of duration 480 spanning 480 to 960 is inserted.
							Node duration = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration);

							duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));

							((Element) forward).setAttribute("d-start", Integer.toString(d_start));
							((Element) forward).setAttribute("d-end", Integer.toString(ele_start));
							ele.getParentNode().insertBefore(forward, ele);
							// The child list is live, so k is moved past the inserted forward to
							// land on the current element again.
							k++;
							((Element) forward).setAttribute("sequence", S_seq);
						}
						d_start = ele_end;
					}
					////////////////////////////////////////////////////////
					// fill up to the end of the measure
					NodeList measure_dur = ((Element) measure).getElementsByTagName("measure_duration");
					// measure_duration is inserted by MakingHandsAndVoices; without it this line
					// fails.
					int dur = Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("dur"));
					// Worked case: last end 720 in a 960 measure adds a closing forward from 720
					// to 960 with duration 240.
					if(d_start < dur){
						Node duration = xmldoc.createElement("duration");
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);

						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur-d_start)));

						((Element) forward).setAttribute("d-start", Integer.toString(d_start));
						((Element) forward).setAttribute("d-end", Integer.toString(dur));

						melody.appendChild(forward);
						((Element) forward).setAttribute("sequence", S_seq);
					}
				}

				NodeList Rhs = ((Element) measure)
						.getElementsByTagName("righthand");
				NodeList Lhs = ((Element) measure)
						.getElementsByTagName("lefthand");

				// Each measure is expected to contain one righthand and one lefthand element.
				Node R = Rhs.item(0);
				Node L = Lhs.item(0);
				boolean rs = true;
				boolean ls = true;
				// For non-piano parts dan chooses which hand carries music: -1 leaves the right
				// hand as dummy, 1 leaves the left.
				if (!piano) {
					if (dan == -1) {
						rs = false;
					}
					if (dan == 1) {
						ls = false;
					}
				}
				// A whitespace text child counts as a child node here, so only a hand with no
				// nodes at all is filled.
				if (!R.hasChildNodes()) {
					Node duration = xmldoc.createElement("duration");
					NodeList m_du = ((Element) measure).getElementsByTagName("measure_duration");
					String s_dur = ((Element)m_du.item(0)).getAttribute("dur");
					Node dur = xmldoc.createTextNode(s_dur);
					if (rs) {
						duration.appendChild(dur);
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);
						Node melody = xmldoc.createElement("melody");
						melody.appendChild(forward);
						((Element) forward).setAttribute("d-start", "0");
						((Element) forward).setAttribute("d-end", s_dur);

						R.appendChild(melody);
					} else {
						// A dummy element marks a hand the part does not use, instead of a silent
						// melody.
						R.appendChild(xmldoc.createElement("dummy"));
					}
				}
				if (!L.hasChildNodes()) {
					Node duration = xmldoc.createElement("duration");
					NodeList m_du = ((Element) measure).getElementsByTagName("measure_duration");
					String s_dur = ((Element)m_du.item(0)).getAttribute("dur");
					Node dur = xmldoc.createTextNode(((Element)m_du.item(0)).getAttribute("dur"));
					if (ls) {
						duration.appendChild(dur);
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);
						Node melody = xmldoc.createElement("melody");
						melody.appendChild(forward);
						((Element) forward).setAttribute("d-start", "0");
						((Element) forward).setAttribute("d-end", s_dur);
						L.appendChild(melody);
					} else {
						L.appendChild(xmldoc.createElement("dummy"));
					}
				}
			} //end for m
		} //end for p
	}


	/**
	 * Hand choice for the current part set by CheckPartType: 1 pairs with the right hand, -1 with
	 * the left, 2 with a piano part.
	 */
	private int dan = 2;
	/**
	 * Returns true, with dan 2, when the part's first staves element is anything but "1".
	 * Otherwise parameter.chord_order 2 or 1 forces the right or left hand; failing that, a G or C
	 * clef, taken from its type attribute or its text, selects the right hand and anything else
	 * the left. Every non-piano result returns false.
	 */
	private boolean CheckPartType(Node part){
		NodeList staves = ((Element) part).getElementsByTagName("staves");
		if(staves.getLength() != 0){
			if(!staves.item(0).getFirstChild().getNodeValue().equals("1")){
				dan = 2;
				return true;
			}
		}

		NodeList clef_list = ((Element) part).getElementsByTagName("clef");
		if(parameter.chord_order == 2){
			dan = 1;
			return false;
		}
		else if(parameter.chord_order == 1){
			dan = -1;
			return false;
		}

		dan = -1;
		if(clef_list.getLength() != 0){
			String clef = "";
			if(((Element) clef_list.item(0)).hasAttribute("type"))
				clef = ((Element)clef_list.item(0)).getAttribute("type");
			else
				clef = clef_list.item(0).getFirstChild().getNodeValue();
			if(clef.equals("G") || clef.equals("C")){
				dan = 1;
			}
		}

		return false;
	}

	/**
	 * Groups each note carrying a chord marker with the note before it into one chord element, per
	 * measure. A note whose following note has a marker is wrapped in a new chord element with its
	 * own sequence; each marked note then loses the marker and is appended to the nearest earlier
	 * chord sibling. Example: C, E with marker, G with marker becomes one chord holding C, E and
	 * G.
	 */
	private void StructChordVoice(Document xmldoc) {

		Node part;
		Node note1;
		Node node2;
		Node measure;
		NodeList parts;
		NodeList list1;
		NodeList list2;
		NodeList measure_list;
		NodeList chords;

		////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////
		parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			part = parts.item(pp);

			measure_list = ((Element) part).getElementsByTagName("measure");

			for (int ii = 0; ii < measure_list.getLength(); ii++) {
				measure = measure_list.item(ii);

				list1 = ((Element) measure).getElementsByTagName("note");
				// The note list is live, but wrapping and appending keep every note in the same
				// document order, so index i stays valid after each move.
				for (int i = 0; i < list1.getLength(); i++) {
					note1 = list1.item(i);

					chords = ((Element) note1).getElementsByTagName("chord");
					boolean chord = false;
					chord = (chords.getLength() != 0);

					if (chord) {
						note1.removeChild(chords.item(0));
					}
					else{
						// The last note of the measure has no follower, so it cannot start a
						// chord.
						if(i == list1.getLength() - 1){
							continue;
						}
						list2 = ((Element) list1.item(i + 1))
									.getElementsByTagName("chord");
						chord = (list2.getLength() != 0);
						if(chord){
							Element nodechord = xmldoc.createElement("chord");
							String seq = ((Element) note1).getAttribute("sequence");
							nodechord.setAttribute("sequence", seq);
							Node pareNode = note1.getParentNode();
							pareNode.insertBefore(nodechord, note1);
							Node EL = note1.getParentNode().removeChild(note1);
							nodechord.appendChild(EL);
						}
						continue;
					}

					// The wrapping done for the first note of the run guarantees an earlier chord
					// sibling exists when the notes are siblings.
					node2 = note1;
					while(node2 != null && !node2.getNodeName().equals("chord")){
						node2 = node2.getPreviousSibling();
					}

					/////////////////////////////////////////////////
					///////////////ornaments check
					NodeList ornaments = ((Element)node2).getElementsByTagName("ornaments");
					if(ornaments.getLength() != 0){
						Node orn = ornaments.item(0).cloneNode(true);
						note1.appendChild(orn);
					}
					/////////////////////////////////////////////////

					Node EL = note1.getParentNode().removeChild(note1);
					node2.appendChild(EL);

				}	///////////////////////////
			}
		}

	}
	/**
	 * Times only the first tmp-melody of each measure; measures without one are skipped.
	 */
	private void SetStartEndDurationforNodes(Document xmldoc) {
		Node part;
		Node measure;
		Node tmp_melody;
		NodeList parts;
		NodeList measures;
		NodeList tmps;
		parts = xmldoc.getElementsByTagName("part");
		for (int p = 0; p < parts.getLength(); p++) {
			part = parts.item(p);
			measures = ((Element) part).getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				measure = measures.item(m);
				tmps = ((Element) measure).getElementsByTagName("tmp-melody");
				if(tmps.getLength() != 0){
					tmp_melody = tmps.item(0);
					MeasureDurationCalc(tmp_melody);
				}
			}
		}
	}

	/**
	 * Walks the children of a tmp-melody keeping a running time: a note adds its duration, a chord
	 * adds its longest note, a forward adds its duration and a backup subtracts its duration.
	 * Every element except backups gets d-start before and d-end after its step. Example: note 480
	 * gives 0 to 480, a chord of 240 and 480 gives 480 to 960, backup 960 returns to 0, so the
	 * next note starts at 0.
	 */
	private void MeasureDurationCalc(Node hand) {
		int cur_duration = 0;
		/////////////////////
		int last_for = 0;
		int last_for_val = 0;
		int num_element = 0;
		Node dur;
		Node nullnode = null;
		/////////////////////
		Node m_element;
		NodeList list_element_in_measure = hand.getChildNodes();
		int max_duration = 0;
		int note_forward_total_duration = 0;

		for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
			m_element = list_element_in_measure.item(kk);
			if(m_element.getNodeName().equals("#text")){
				continue;
			}
			if (!m_element.getNodeName().equals("backup") && m_element != null)
				((Element) m_element).setAttribute("d-start", Integer.toString(cur_duration));

			if (m_element.getNodeName().equals("note")) {
				// A note without a duration child, such as a grace, does not move the running
				// time.
				dur = selectCNode(m_element, "duration", nullnode);
				if (dur != nullnode) {
					int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
					cur_duration += cdur;
					note_forward_total_duration += cdur;
					last_for = 0;
				}
				num_element++;
			}

			if (m_element.getNodeName().equals("chord")) {
				NodeList notes_in_cur_chord = ((Element) m_element).getElementsByTagName("note");
				int max_dur = 0;
				int min_dur = 9999;
				for (int jj = 0; jj < notes_in_cur_chord.getLength(); jj++) {
					Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration", nullnode);
					if (dur_in_chord != nullnode) {
						int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
						if(max_dur < dur_jj){
							max_dur = dur_jj;
						}
						if(min_dur > dur_jj){
							min_dur = dur_jj;
						}
					}
				}
				// min_dur is recorded only when chord members differ in length, e.g. 240 and 480
				// give min_dur 240.
				if(max_dur != min_dur) ((Element) m_element).setAttribute("min_dur", Integer.toString(min_dur));
				cur_duration += max_dur;
				note_forward_total_duration += max_dur;
				last_for = 0;
			}


			if (m_element.getNodeName().equals("forward")) {
				dur = selectCNode(m_element, "duration", nullnode);
				last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
				cur_duration += last_for_val;
				note_forward_total_duration += last_for_val;
				last_for = 1;
			}

			if (m_element.getNodeName().equals("backup")) {
				dur = selectCNode(m_element, "duration", nullnode);
				cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
				last_for = 0;
			}
			if(max_duration < cur_duration)	max_duration = cur_duration;
			if (!m_element.getNodeName().equals("backup") && m_element != null)
				((Element) m_element).setAttribute("d-end", Integer.toString(cur_duration));
		} //end for.. list_element_in_measure

		if(last_for == 1 && num_element != 0)
				note_forward_total_duration -= last_for_val;
}

/**********************************************/
	private void RemovePartsWithoutAnyVoiceAndWithNoprint(Document xmldoc) {
		// Removes each part whose first staff-details has print-object="no" and whose notes are
		// all rests, with the score-part at the same index. Removal by index assumes score-part
		// entries are in the same order as the parts.
		NodeList part_lists = xmldoc.getElementsByTagName("part-list");

		NodeList parts = xmldoc.getElementsByTagName("part");

		// Returns only when both lists are empty; a part list is needed below to find the matching
		// score-part.
		if(part_lists.getLength() == 0 & parts.getLength() == 0) return;

		NodeList score_parts = ((Element)part_lists.item(0)).getElementsByTagName("score-part");

		for(int i = 0; i < parts.getLength(); i++){
			Node part = parts.item(i);
			NodeList staff_details = ((Element)part).getElementsByTagName("staff-details");
			if(staff_details.getLength() == 0)	continue;
			String print = ((Element)staff_details.item(0)).getAttribute("print-object");
			if(!print.equals("no"))	continue;

			NodeList notes = ((Element)part).getElementsByTagName("note");
			NodeList rests = ((Element)part).getElementsByTagName("rest");
			// Equal counts mean every note contains a rest, so the part holds no sounding note.
			if(notes.getLength() != rests.getLength()){
				continue;
			}

			Node part_list = score_parts.item(i);

			part_list.getParentNode().removeChild(part_list);
			part.getParentNode().removeChild(part);

			// Both lists are live and shrink by one, so the same index is checked again.
			--i;
		}
	}


	//////////////////////////////

	private int MAX_NUM_VOICE = 16;
	/**
	 * The arrays below are indexed by voice number and grown together when a measure uses a higher
	 * voice.
	 */
	private int[] num = new int[MAX_NUM_VOICE]; //element count per voice in measure
	private String []staff = new String[MAX_NUM_VOICE]; //staff of each voice
	private Node[] voice = new Node[MAX_NUM_VOICE]; //melody element of each voice
	/**
	 * Latest d-end seen per voice in the current measure, written as the melody's dur attribute.
	 */
	private int[] dur = new int[MAX_NUM_VOICE];

	/**
	 * Largest note position appended to each voice's melody so far; -1 when the voice is still
	 * empty.
	 */
	private int[] note_position = new int[MAX_NUM_VOICE];
	/**
	 * hand[0] is the measure's righthand element and hand[1] its lefthand element.
	 */
	Node []hand = new Node [2];

	/**
	 * First loop: for each measure, moves every element of tmp-melody into a new melody for its
	 * voice, ordered by d-start and sequence, then splits parts with three or more staves. Second
	 * loop: moves each melody into righthand or lefthand by staff or clef and inserts a
	 * measure_duration summing the hands. New parts are inserted right after the current one in
	 * the live part list, so both loops visit them too.
	 */
	private void MakingHandsAndVoices(Document xmldoc, exec_paramter para) {

		// Runs first so hidden all-rest parts never get voices or hands.
		RemovePartsWithoutAnyVoiceAndWithNoprint(xmldoc);

		NodeList parts;
		Node part;
		NodeList measures;
		Node measure;
		Node tmp_melody;
		NodeList tmps;
		NodeList voices;
		int n;
		String sv;
		NodeList nodes;
		Node node;
		NodeList voices_in_note;
		NodeList melodies;
////////////////////////////////////

		parts = xmldoc.getElementsByTagName("part"); //set part
		for(int p = 0; p < parts.getLength(); p++){
			part = parts.item(p);

			piano = CheckPartType(part);

			measures = ((Element)part).getElementsByTagName("measure"); //set measure

			// staff[] is cleared per part only, so the first staff seen for a voice holds for all
			// later measures of the part.
			for(int i = 0; i < MAX_NUM_VOICE; i++){
				staff[i] = "";
			}
			for(int m = 0; m < measures.getLength(); m++){

				measure = measures.item(m);
				tmps = ((Element)measure).getElementsByTagName("tmp-melody");
				// The first measure without a tmp-melody ends this loop for the rest of the part.
				if(tmps.getLength() == 0)	break;

				tmp_melody = tmps.item(0);
				voices = ((Element)tmp_melody).getElementsByTagName("voice");

				int max = 0;
				int first_v = -1;
				// Per-measure state is reset so counts, melodies and positions never leak from one
				// measure into the next.
				for(int i = 0; i < MAX_NUM_VOICE; i++){
					num[i] = 0;
					voice[i] = null;
					dur[i] = 0;
					note_position[i] = -1;
				}
				for(int i = 0; i < voices.getLength(); i++){
					sv = voices.item(i).getFirstChild().getNodeValue();

					try {
						n = Integer.parseInt(sv);
						if(first_v == -1)	first_v = n;
						if(max < n)	max = n;
						// Higher voice numbers are kept only in max here; the block below enlarges
						// the arrays and counts again.
						if(n <= MAX_NUM_VOICE - 1){
							++num[n];

							// A voice's staff is taken from the staff child of the first element
							// of that voice that has one.
							if(staff[n].equals("")){
								NodeList sts = ((Element)voices.item(i).getParentNode())
											.getElementsByTagName("staff");
								if(sts.getLength() != 0){
									staff[n] = sts.item(0).getFirstChild().getNodeValue();
								}
							}
						}


					}
					catch (NumberFormatException nfe) {	}	//not voice

				}
				// more voices than the arrays hold: enlarge them and count again
				if(max > MAX_NUM_VOICE - 1){
					// Saved so staffs already known survive the arrays being reallocated at size
					// max + 1.
					String []staff_org = new String[MAX_NUM_VOICE];
					for(int i = 0; i < MAX_NUM_VOICE; i++){
						staff_org[i] = staff[i];
					}
					MAX_NUM_VOICE = max + 1;
					num = new int[MAX_NUM_VOICE];
					staff = new String[MAX_NUM_VOICE];
					voice = new Node[MAX_NUM_VOICE];
					dur = new int[MAX_NUM_VOICE];
					note_position = new int[MAX_NUM_VOICE];

					max = 0;
					first_v = -1;
					for(int i = 0; i < MAX_NUM_VOICE; i++){
						num[i] = 0;
						voice[i] = null;
						dur[i] = 0;
						note_position[i] = -1;
						if(i < staff_org.length)	staff[i] = staff_org[i];
						else				staff[i] = "";
					}
					for(int i = 0; i < voices.getLength(); i++){
						sv = voices.item(i).getFirstChild().getNodeValue();

						try {
							n = Integer.parseInt(sv);
							if(first_v == -1)	first_v = n;
							if(max < n)	max = n;
							if(n < MAX_NUM_VOICE)	++num[n];
							if(staff[n].equals("")){
								NodeList sts = ((Element)voices.item(i).getParentNode())
											.getElementsByTagName("staff");
								if(sts.getLength() != 0)	staff[n] = sts.item(0).getFirstChild().getNodeValue();
							}

						}
						catch (NumberFormatException nfe) {	}	//not voice
					}
				}

				// With no numeric voice at all, voice 1 is counted so a single melody receives
				// every element.
				if(first_v == -1)	num[1]++;

				int j = 0;

				// NumAchord numbers created melodies in voice order: voices 1 and 3 in use give
				// NumAchord 0 and 1.
				for(int i = 0; i < MAX_NUM_VOICE; i++){
					if(num[i] > 0){
						voice[i] = xmldoc.createElement("melody");
						((Element)voice[i]).setAttribute("voice", String.valueOf(i));
						((Element)voice[i]).setAttribute("NumAchord",String.valueOf(j++));
					}
				}

				nodes = tmp_melody.getChildNodes();

				// Without voices, forwards get a voice 1 child so the routing below treats them
				// like notes.
				if(first_v == -1){
					NodeList fws = ((Element)tmp_melody).getElementsByTagName("forward");
					if(fws.getLength() > 0){
						for(int i = 0; i < fws.getLength(); i++){
							node = fws.item(i);
							Node v_in;
							v_in = xmldoc.createElement("voice");
							v_in.appendChild(xmldoc.createTextNode("1"));
							node.appendChild(v_in);
						}
					}
				}
				// The starting voice is the first voice number in document order, or 1 when the
				// measure has none.
				n = first_v;
				if(voices.getLength() == 0 && n == -1)	n = 1;
				boolean after_backup = true;
				try {
					if(voices.getLength() != 0){
						n = Integer.parseInt(voices.item(0).getFirstChild().getNodeValue());
					}
				}
				catch (NumberFormatException nfe) {		}	//not voice

				String S_pre_staff = "";

				// Each routed element is removed from the live child list, so i is stepped back
				// after every move.
				for(int i = 0; i < nodes.getLength(); i++){

			 		node = nodes.item(i);
					String name = node.getNodeName();
					if(name.equals("#text"))	continue;
					// A backup starts a new stream; the next element without a voice takes its
					// voice from what follows.
					if(name.equals("backup")){
						after_backup = true;
						continue;
					}
					// When voices exist, forwards are skipped and are removed along with
					// tmp-melody; gaps are rebuilt later from d-start and d-end.
					if(first_v != -1 && name.equals("forward"))	continue;

					voices_in_note = ((Element)node).getElementsByTagName("voice");
					// An element's own voice wins, and its staff becomes the one later voiceless
					// elements are compared against.
					if(voices_in_note.getLength() != 0){
						after_backup = false;

						Node v_in = voices_in_note.item(0);
						sv = v_in.getFirstChild().getNodeValue();

						try {
							n = Integer.parseInt(sv);
						}
						catch (NumberFormatException nfe) {
						}	//not voice
						NodeList sts = ((Element)node).getElementsByTagName("staff");
						if(sts.getLength() > 0)
							S_pre_staff = sts.item(0).getFirstChild().getNodeValue();
					}
					else if(after_backup){
						// no voice: take it from the next note on the same staff
						Node next_note = GetNextNoteOrChordOrBackup(node);
						// A null result, from a backup or no note in range, keeps the voice of the
						// previous element.
						if(next_note != null){
							after_backup = false;

							NodeList next_voices = ((Element)next_note).getElementsByTagName("voice");
							NodeList next_staffs = ((Element)next_note).getElementsByTagName("staff");

							NodeList node_staffs = ((Element)node).getElementsByTagName("staff");
							if(node_staffs.getLength() != 0){
								String nst = node_staffs.item(0).getFirstChild().getNodeValue();
								// The next note's voice is taken only when it names the same
								// staff; otherwise a note on that staff touching this element in
								// time is searched for.
								if(next_voices.getLength() != 0 && next_staffs.getLength() != 0 &&
									 node_staffs.getLength() != 0 &&
									 next_staffs.item(0).getFirstChild().getNodeValue().equals(nst)){
									Node v_in = next_voices.item(0);
									sv = v_in.getFirstChild().getNodeValue();
									try {
										n = Integer.parseInt(sv);
									}
									catch (NumberFormatException nfe) {
									}	//not voice
								}
								else{
									n = SearchAndGetVoiceNumber(tmp_melody, node, nst, n);
								}
							}
						}
					}
					else{
						NodeList node_staffs = ((Element)node).getElementsByTagName("staff");
						if(node_staffs.getLength() != 0){
							String nst = node_staffs.item(0).getFirstChild().getNodeValue();
							// A voiceless element on a different staff from the last voiced one
							// looks for a voice on its own staff.
							if(!S_pre_staff.equals(nst)){
								n = SearchAndGetVoiceNumber(tmp_melody, node, nst, n);
							}
						}
					}
					/////////////
					//note, chord, forward
					int d = GetDEnd(node);
					// dur[n] keeps the latest end time in the voice, e.g. ends 480 then 960 leave
					// 960.
					if(dur[n] < d)	dur[n] = d;
					// Position is d-start * 10000 + sequence, so elements sort by time and then by
					// order in the source.
					int cur_np = GetNotePosition(node);
					node.getParentNode().removeChild(node);
					// An element that sorts before the last one appended goes before the first
					// child with a greater position; otherwise it is appended.
					if(cur_np <= note_position[n]) {
						NodeList nodes_in_voice = voice[n].getChildNodes();
						int ic = 0;
						Node node_in = null;
						for(ic = 0; ic < nodes_in_voice.getLength(); ic++){
							node_in = nodes_in_voice.item(ic);
							int np = GetNotePosition(node_in);
							if(np > cur_np)	break;
						}
						voice[n].insertBefore(node, node_in);
						--i;
					}
					else{
						voice[n].appendChild(node);
						--i;
						note_position[n] = cur_np;
					}
				}
				// Anything still in tmp-melody, such as skipped forwards, is dropped with it.
				tmp_melody.getParentNode().removeChild(tmp_melody);

				//append the voice melodies to the measure
				for(int i = 0; i < MAX_NUM_VOICE; i++){
					if(voice[i] != null){
						((Element)voice[i]).setAttribute("dur", String.valueOf(dur[i]));
						// Melodies are appended in ascending voice order, so NumAchord and
						// document order agree.
						measure.appendChild(voice[i]);
					}
				}
			}//each measure
			////////////////////////////////
			CreatPartsAndMeasures(xmldoc, part);

		}//each part
//////////////////////////////////////////////////
	// distribute the melodies to the hands
	for(int p = 0; p < parts.getLength(); p++){
			// Second loop, run after every part has its melodies and any staff split is done.
			part = parts.item(p);

			measures = ((Element)part).getElementsByTagName("measure"); //set measure
			piano = CheckPartType(part);
			// For piano parts staff[] is rebuilt from the whole part before melodies are placed by
			// staff.
			if(piano) CheckStaves(part);

			// Non-piano hand: dan -1 starts with the left hand, then the first clef of the first
			// measure overrides it, F for left and anything else for right.
			int h = 0;	// 0: right hand, 1: left hand
			/////////////////////////////
			if(dan == -1)	h = 1;
			NodeList clefs = ((Element)measures.item(0)).getElementsByTagName("clef");
			if(clefs.getLength() > 0){
				Node clef = clefs.item(0);
				String sc = "";
				if(((Element)clef).hasAttribute("type")){
					sc = ((Element)clef).getAttribute("type");
				}
				else{
					sc = clef.getFirstChild().getNodeValue();
				}
				if(sc.equals("F"))	h = 1;
				else			h = 0;
			}
			/////////////////////////////

			for(int m = 0; m < measures.getLength(); m++){

				measure = measures.item(m);
				melodies = ((Element)measure).getElementsByTagName("melody");
				hand[0] = ((Element)measure).getElementsByTagName("righthand").item(0);
				hand[1] = ((Element)measure).getElementsByTagName("lefthand").item(0);

				// Holds the measure length as the longest melody in either hand, plus per-hand
				// totals and maxima.
				Node measure_dur = xmldoc.createElement("measure_duration");
				int dur = 0;
				int left_dur_NFtotal = 0;
				int right_dur_NFtotal = 0;
				int left_dur_max = 0;
				int right_dur_max = 0;

				if(piano){
					for(int i = 0; i < melodies.getLength(); i++){
						Node melody = melodies.item(i);
						int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
						// With TypeMelody 6 the staff is taken from the first staff child whose
						// element holds a rest, or from the first staff child when none does.
						if(para.TypeMelody == 6){
							NodeList staves = ((Element)melody).getElementsByTagName("staff");
							if(staves.getLength() != 0){
								int j = 0;
								for(j = 0; j < staves.getLength(); j++){
									NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
									if(rests.getLength() != 0){
										break;
									}
								}
								if(staves.getLength() == j)	j = 0;
								staff[v] = staves.item(j).getFirstChild().getNodeValue();
							}
						}
						int sts;
						try {
							// Staff 1 maps to index 0, the right hand, and staff 2 to index 1, the
							// left hand.
							sts = Integer.parseInt(staff[v]) - 1;
						}
						catch (NumberFormatException nfe) {
							staff[v] = "";
							// When no staff can be found for the voice, the melody is skipped: it
							// stays where it is and adds nothing to the durations.
							if(!CheckStavesInMeasure(melody))	continue;

							sts = Integer.parseInt(staff[v]) - 1;
						}

							// Right-hand melodies are appended, left-hand ones inserted first, so
							// the left hand holds them in reverse order of placement.
							if(sts == 0)	hand[sts].appendChild(melody);
							else		hand[sts].insertBefore(melody, hand[sts].getFirstChild());

						int d = 0;
						try {
							d = Integer.parseInt(((Element)melody).getAttribute("dur"));
						}
						catch (NumberFormatException nfe) {}

						if(sts == 0){
							right_dur_NFtotal += d;
							if(right_dur_max < d)	right_dur_max = d;
						}
						else {
							left_dur_NFtotal += d;
							if(left_dur_max < d)	left_dur_max = d;
						}
					}
				}
				else{

					for(int i = 0; i < melodies.getLength(); i++){
						Node melody = melodies.item(i);

							// Every melody of a non-piano part goes to the one hand chosen above;
							// the other hand is marked as dummy.
							if(h == 0)	hand[h].appendChild(melody);
							else		hand[h].insertBefore(melody, hand[h].getFirstChild());

						int d = 0;
						try {
							d = Integer.parseInt(((Element)melody).getAttribute("dur"));
						}
						catch (NumberFormatException nfe) {}

						if(h == 0){
							right_dur_NFtotal += d;
							if(right_dur_max < d)	right_dur_max = d;
						}
						else {
							left_dur_NFtotal += d;
							if(left_dur_max < d)	left_dur_max = d;
						}
					}
					((Element)hand[(h + 1) % 2]).setAttribute("type", "dummy");
				}

				// Worked case: right melodies with dur 960 and 480 and a left melody with dur 960
				// give dur 960, right_dur_NFtotal 1440 and left_dur_NFtotal 960.
				dur = right_dur_max;
				if(dur < left_dur_max)	dur = left_dur_max;
				((Element)measure_dur).setAttribute("dur", String.valueOf(dur));
				((Element)measure_dur).setAttribute("left_dur_NFtotal", String.valueOf(left_dur_NFtotal));
				((Element)measure_dur).setAttribute("left_dur_max", String.valueOf(left_dur_max));
				((Element)measure_dur).setAttribute("right_dur_NFtotal", String.valueOf(right_dur_NFtotal));
				((Element)measure_dur).setAttribute("right_dur_max", String.valueOf(right_dur_max));

				// Placed first in the measure; ReconstrutForward reads its dur attribute to fill
				// each melody to the bar end.
				measure.insertBefore(measure_dur, measure.getFirstChild());
			}
		}

	}

	/**
	 * Looks through elements still in tmp-melody for a staff child equal to nst whose element
	 * starts or ends at this element's d-end, and returns that element's voice. The given voice n
	 * is returned unchanged when none matches.
	 */
	private int SearchAndGetVoiceNumber(Node tmp_melody, Node node, String nst, int n) {
		NodeList tmp_staffs = ((Element)tmp_melody).getElementsByTagName("staff");
		int d_node = GetDEnd(node);
		for(int is = 0; is < tmp_staffs.getLength(); is++){
			Node tmp_staff = tmp_staffs.item(is);
			String s_tmp_staff = tmp_staff.getFirstChild().getNodeValue();
			if(s_tmp_staff.equals(nst))
				if(d_node == GetDStart(tmp_staff.getParentNode()) ||
					 d_node == GetDEnd(tmp_staff.getParentNode()))
				{
					NodeList vv_ins = ((Element)tmp_staff.getParentNode()).getElementsByTagName("voice");
					// A matching element without a voice is passed over and the search goes on.
					if(vv_ins.getLength() < 1)	continue;
					String sv = vv_ins.item(0).getFirstChild().getNodeValue();
					try {
						n = Integer.parseInt(sv);
						break;
					}
					catch (NumberFormatException nfe) {
					}	//not voice
				}
		}
		return n;
	}

	/**
	 * Fills empty staff[] entries from the voice and staff children found inside the given
	 * element; returns true only when at least one entry was filled.
	 */
	private boolean CheckStavesInMeasure(Node measure) {
		int v0;
		NodeList voices  = ((Element)measure).getElementsByTagName("voice");
		if(voices.getLength() < 1)	return false;
		boolean zero = true;
		for(int v = 0; v < voices.getLength(); v++){
			try {

				Node voice = voices.item(v);
				NodeList staves = ((Element)voice.getParentNode()).getElementsByTagName("staff");
				if(staves.getLength() == 0)	continue;
				Node Staff = staves.item(0);
				String S_staff = Staff.getFirstChild().getNodeValue();
				String s_v = voice.getFirstChild().getNodeValue();
				if(S_staff.equals("") || s_v.equals(""))	continue;
				v0 = Integer.parseInt(s_v);
				if(staff[v0].equals("")){
					staff[v0] = S_staff;
					zero = false;
				}
			}
			catch (NumberFormatException nfe) {	}	//not voice
		}
		if(zero)	return false;
		return true;
	}

	/**
	 * Clears staff[] and fills it with the first staff seen for each voice, measure by measure,
	 * stopping once the number of voices placed reaches the measure's staves attribute.
	 */
	private void CheckStaves(Node part) {
		int v0;
		NodeList measures = ((Element) part).getElementsByTagName("measure");
		for(int s = 0; s < staff.length; s++){
			staff[s] = "";
		}
		int s_total = 0;
		for(int m = 0; m < measures.getLength(); m++){
			Node measure = measures.item(m);
			String s_num = ((Element)measure).getAttribute("staves");
			// A measure without a staves attribute counts as one staff, so the fill stops after
			// the first voice placed.
			if(s_num.equals(""))	s_num = "1";
			try {
				int sn = Integer.parseInt(s_num);
				NodeList voices  = ((Element)measure).getElementsByTagName("voice");
				for(int v = 0; v < voices.getLength(); v++){
					try {

						Node voice = voices.item(v);
						NodeList staves = ((Element)voice.getParentNode()).getElementsByTagName("staff");
						if(staves.getLength() == 0)	continue;
						Node Staff = staves.item(0);
						String S_staff = Staff.getFirstChild().getNodeValue();
						if(S_staff.equals(""))	continue;
						String s_v = voice.getFirstChild().getNodeValue();
						if(s_v.equals(""))	continue;
						v0 = Integer.parseInt(s_v);
						if(staff[v0].equals("")){
							staff[v0] = S_staff;
							++s_total;
							if(s_total >= sn)	return;
						}
					}
					catch (NumberFormatException nfe) {	}	//not voice
				}
			}
			catch (NumberFormatException nfe) {	}
		}
	}

	/**
	 * A missing or non-integer d-end reads as 0.
	 */
	private int GetDEnd(Node node) {
		int end = 0;
		try {
			end = Integer.parseInt(((Element)node).getAttribute("d-end"));
		}
		catch (NumberFormatException nfe) {}

		return end;
	}

	/**
	 * A missing d-start reads as 99999, so it is never equal to the 0 GetDEnd returns for a
	 * missing d-end.
	 */
	private int GetDStart(Node node) {
		int end = 99999;

		try {
			end = Integer.parseInt(((Element)node).getAttribute("d-start"));
		}
		catch (NumberFormatException nfe) {}

		return end;
	}

	/**
	 * Worked case: d-start 480 and sequence 7 give 4800007; a failed parse keeps whatever was
	 * parsed before it.
	 */
	private int GetNotePosition(Node node) {
		int end = 0;
		int start = 0;
		int seq = 0;
		try {
			start = Integer.parseInt(((Element)node).getAttribute("d-start"));
			seq = Integer.parseInt(((Element)node).getAttribute("sequence"));
		}
		catch (NumberFormatException nfe) {}
		// The factor 10000 keeps time first and sequence second when ordering a voice's elements.
		return start * 10000 + seq;
	}

	/**
	 * Splits a part with three or more staves into one part per staff and returns true; fewer
	 * staves return false with nothing changed. New parts and cloned score-parts get ids and names
	 * suffixed with "-" and the staff index. Each new measure keeps the original's attributes,
	 * attribute children and empty hands; clefs are kept per staff, melodies move to the part of
	 * their voice's staff, and duplicate barlines and all staves elements are removed.
	 */
	private  boolean CreatPartsAndMeasures(Document xmldoc, Node part) {
		int num_staves = CheckNumStaves(part);

		if(num_staves < 3)	return false;

		// A split part is no longer handled as piano for the rest of this part's processing.
		piano = false;

		Node [] each_part = new Node[num_staves];
		each_part[0] = part;
		((Element)part).setAttribute("number", "0");
		String id = ((Element)part).getAttribute("id");

		NodeList measures = ((Element)part).getElementsByTagName("measure");
		int num_measure = measures.getLength();

		NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		// Finds the score-part whose id matches; when none does, the last score-part is used.
		for(int sp = 0; sp < score_parts.getLength(); sp++){
			score_part = score_parts.item(sp);
			if(((Element)score_part).getAttribute("id").equals(id)) break;
		}
		Node score_part_next = score_part.getNextSibling();
		Node [] p_name = new Node [num_staves];
		p_name[0] = ((Element)score_part).getElementsByTagName("part-name").item(0);

		//new part making
		for(int ep = 1; ep < each_part.length; ep++){
			each_part[ep] = xmldoc.createElement("part");
			// Each new part goes right after the previous one, so the parts run 0, 1, 2 in
			// document order.
			part.getParentNode().insertBefore(each_part[ep], each_part[ep - 1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number", String.valueOf(ep));
			((Element)each_part[ep]).setAttribute("id", ((Element)part).getAttribute("id") + "-" + String.valueOf(ep));

			Node score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id", id + "-" + String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			p_name[ep] = part_names.item(0);
			String part_n = part_names.item(0).getFirstChild().getNodeValue();
			part_names.item(0).getFirstChild().setNodeValue(part_n + "-" + String.valueOf(ep));
			// Every clone goes before the same fixed sibling, so the cloned score-parts also end
			// up in ascending order.
			score_part.getParentNode().insertBefore(score_part_add, score_part_next);
		}
		//copy measures
		NodeList [] meas = new NodeList[num_staves];
		meas[0] = measures;
		for(int ep = 1; ep < num_staves; ep++){
			for(int m = 0; m < num_measure; m++){
				Node measure_org = measures.item(m);
				// A shallow clone copies only the measure's own attributes; its attribute children
				// are deep-copied below.
				Node measure_new = measure_org.cloneNode(false);

				NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
				for(int a = 0; a < attri_orgs.getLength(); a++){
					measure_new.appendChild(attri_orgs.item(a).cloneNode(true));
				}

				Node r_hand = xmldoc.createElement("righthand");
				measure_new.appendChild(r_hand);
				Node l_hand = xmldoc.createElement("lefthand");
				measure_new.appendChild(l_hand);

				each_part[ep].appendChild(measure_new);
			}
		}
		// clefs[ep] is the staff number given to the melodies moved into part ep: "1" for a G or C
		// clef and "2" for any other.
		String[] clefs = new String[num_staves];
		for(int ep = 0; ep < num_staves; ep++)	clefs[ep] = "1";
		NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
		String num = "";
		String cl_GF = "";
		// Two clef forms are read: one with a type attribute and a staff child, and one with a
		// number attribute and the sign as text.
		if(((Element)cls.item(0)).hasAttribute("type")){
			cl_GF = ((Element)cls.item(0)).getAttribute("type");
			NodeList stafs = ((Element)cls.item(0)).getElementsByTagName("staff");
			if(stafs.getLength() > 0){
				num = stafs.item(0).getFirstChild().getNodeValue();
			}
		}
		else{
			num = ((Element)cls.item(0)).getAttribute("number");
			cl_GF = cls.item(0).getFirstChild().getNodeValue();
		}
		String n_staff = "2";
		if(cl_GF.equals("G") || cl_GF.equals("C"))	n_staff = "1";
		// Without a staff number every part gets the value from the first clef; with one, the
		// ep-th clef element of the part sets part ep.
		if(num.equals("")){
			for(int ep = 0; ep < num_staves; ep++)	clefs[ep] = n_staff;
		}
		else{
			for(int ep = 0; ep < num_staves; ep++){
				Node cl = cls.item(ep);
				if(((Element)cl).hasAttribute("type")){
					cl_GF = ((Element)cl).getAttribute("type");
				}
				else	cl_GF = cl.getFirstChild().getNodeValue();
				n_staff = "2";
				if(cl_GF.equals("G") || cl_GF.equals("C"))	n_staff = "1";
				clefs[ep] = n_staff;
			}
		}
		for(int ep = 0; ep < meas.length; ep++){
			// Measures of the new parts are looked up after creation; part 0 keeps its original
			// measure list.
			if(ep != 0)	meas[ep] = ((Element)each_part[ep]).getElementsByTagName("measure");
			boolean first = true;
			for(int m = 0; m < num_measure; m++){
				Node measure = meas[ep].item(m);
				NodeList c_clefs = ((Element)measure).getElementsByTagName("clef");
				for(int c = 0; c < c_clefs.getLength(); c++){
					Node clf = c_clefs.item(c);
					String snum = "";
					if(((Element)clf).hasAttribute("type")){
						NodeList stafs = ((Element)clf).getElementsByTagName("staff");
						if(stafs.getLength() > 0){
							snum = stafs.item(0).getFirstChild().getNodeValue();
						}
					}
					else{
						snum = ((Element)clf).getAttribute("number");
					}
					if(snum.equals(""))	continue;
					// A clef for staff ep + 1 stays in part ep with its staff marker removed; the
					// first one kept also appends its sign to that part's name.
					if(snum.equals(String.valueOf(ep + 1))){
						if(((Element)clf).hasAttribute("type")){
							NodeList stafs = ((Element)clf).getElementsByTagName("staff");
							if(stafs.getLength() > 0){
								Node st = stafs.item(0);
								st.getParentNode().removeChild(st);
							}
						}
						else{
							((Element)clf).removeAttribute("number");
						}
						if(first){
							String abc = "";
							if(((Element)clf).hasAttribute("type")){
								abc = ((Element)clf).getAttribute("type");
							}
							else	abc = clf.getFirstChild().getNodeValue();
							String part_n = p_name[ep].getFirstChild().getNodeValue();
							p_name[ep].getFirstChild().setNodeValue(part_n + " " + abc);
							first = false;
						}
					}
					else{
						// Clefs for other staves are removed; the list is live, so c is stepped
						// back.
						clf.getParentNode().removeChild(clf);
						--c;
					}
				}
			}
		}
		// Barlines are copied to every melody before melodies move, so each new part keeps the
		// measure's barlines.
		CopyBarlineToOtherMelodies(meas[0]);
		//move melody
		for(int m = 0; m < num_measure; m++){
			NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
			for(int me = 0; me < melodies.getLength(); me++){
				Node melody = melodies.item(me);
				int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
				// Staff 1 stays in part 0; staff 3 moves to part 2, whose measure m is the same
				// index in meas[2].
				int sts = Integer.parseInt(staff[v]) - 1;
				if(sts != 0){
					meas[sts].item(m).appendChild(melody);
					--me;
				}
				NodeList stfs = ((Element)melody).getElementsByTagName("staff");
				for(int s = 0; s < stfs.getLength(); s++){
					Node stf = stfs.item(s);
					// Worked case: with clefs G, G and F, a staff-3 melody moves to part 2 and its
					// staff texts become "2".
					stf.getFirstChild().setNodeValue(clefs[sts]);
					stf.getFirstChild().getNodeValue();
				}
			}
		}
		//remove reduplicated barline
		for(int ep = 0; ep < num_staves; ep++){
			NodeList meaes = ((Element)each_part[ep]).getElementsByTagName("measure");
			for(int m = 0; m < meaes.getLength(); m++){
				NodeList bares = ((Element)meaes.item(m)).getElementsByTagName("barline");
				// b never changes because the decrement undoes the increment; the list is live, so
				// each removal brings the next barline to index 1 until only the first remains.
				for(int b = 1; b < bares.getLength(); b--, b++){
					Node bar = bares.item(b);
					bar.getParentNode().removeChild(bar);
				}
			}
		}
		//remove staves
		for(int ep = 0; ep < num_staves; ep++){
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			// The same pattern keeps s at 0, removing staves elements one by one until none are
			// left in the part.
			for(int s = 0; s < staves.getLength(); s--, s++){
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
		}
		return true;
	}

	/**
	 * In each measure, clones every barline found inside a melody into every other melody of that
	 * measure: at the front when its d-start is "0", at the end otherwise.
	 */
	private void CopyBarlineToOtherMelodies(NodeList meas) {
		for(int m = 0; m < meas.getLength(); m++){

			Node measure = meas.item(m);
			NodeList barlines = ((Element)measure).getElementsByTagName("barline");
			int num_bar = barlines.getLength();
			if(num_bar == 0)	continue;

			Node [] barline = new Node[num_bar];
			int [] mel = new int[num_bar];
			NodeList melodies = ((Element)measure).getElementsByTagName("melody");

			int b1 = 0;
			// All barlines and their source melody indexes are collected before cloning, so clones
			// are never cloned again.
			for(int me = 0; me < melodies.getLength(); me++){
				Node melody = melodies.item(me);
				barlines = ((Element)melody).getElementsByTagName("barline");
				for(int b = 0; b < barlines.getLength(); b++){
					barline[b1] = barlines.item(b);
					mel[b1] = me;
					++b1;
				}
			}

			for(int b = 0; b < num_bar; b++){
				Node bar_b = barline[b];
				for(int me = 0; me < melodies.getLength(); me++){
					if(mel[b] == me)	continue;
					Node melody = melodies.item(me);
					if(((Element)bar_b).getAttribute("d-start").equals("0")){
						melody.insertBefore(bar_b.cloneNode(true), melody.getFirstChild());
					}
					else{
						melody.appendChild(bar_b.cloneNode(true));
					}
				}
			}
		}
	}

	/**
	 * Reads the text of the part's first staves element; a part with none counts as one staff.
	 */
	private int CheckNumStaves(Node part) {
		NodeList staves = ((Element) part).getElementsByTagName("staves");
		if(staves.getLength() == 0)	return 1;
		String st = staves.item(0).getFirstChild().getNodeValue();
		return Integer.parseInt(st);
	}



	}
