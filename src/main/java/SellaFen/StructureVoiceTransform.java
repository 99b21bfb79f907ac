/*
 * Rewrites a parsed score document in place through a fixed chain of passes run by the method that
 * shares the class name. Notes are first grouped into chord elements and stamped with
 * d-start/d-end times. The temporary per-measure melody is then split into one melody per voice,
 * and those melodies are placed under righthand/lefthand. Later passes rely on what earlier ones
 * leave behind: the timing attributes, the sequence numbers and the measure_duration element that
 * MakingHandsAndVoices writes. Along with the inherited xmldoc and parameter, the passes share the
 * piano and dan flags that CheckPartType rewrites for each part, and a set of arrays indexed by
 * voice number.
 */
package SellaFen;

import JaldeLia.NoteTranscript;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Inherits xmldoc, parameter, OutputFile, selectCNode and several passes from StructureChange. The
 * work starts in the void method named like the class, not in a constructor, so a caller builds
 * the object with the no-argument constructor and then calls that method.
 */
public class StructureVoiceTransform extends StructureChange {
	
	private Node firstnode;	
	/**
	 * True while the current part has a staves value other than "1". CheckPartType rewrites it at
	 * the start of each per-part loop, and CreatPartsAndMeasures forces it to false after
	 * splitting a part.
	 */
	private boolean piano = true;
	
	/**
	 * Does no setup. The offset passes create throwaway instances only to call the sibling-search
	 * helpers, which read no field except the constant num_search, so such an instance behaves
	 * exactly like this one.
	 */
	public StructureVoiceTransform( ) {
	}

	/**
	 * Stores the document and parameters in the inherited fields before any pass runs, because
	 * every later pass reads them from there. Each pass depends on attributes written by the ones
	 * before it: d-start, d-end, sequence, the chord wrappers and measure_duration. Reordering the
	 * calls would leave later passes reading attributes that do not exist yet.
	 */
	public void StructureVoiceTransform(Document xmldoc1, exec_paramter para) {
		this.xmldoc = xmldoc1;
		this.parameter = para;
		// The start and end timestamps are read only inside the JDEBUG blocks, where each printed
		// figure is the milliseconds elapsed since the previous checkpoint.
		long start = 0;		long end = 0;	start = System.currentTimeMillis();
		RemoveMeasureWithoutNotesAndRmDuplicatedKey(this.xmldoc);
		// When JDEBUG is non-zero, a pass is followed by a snapshot of the whole document written
		// under exec_paramter.dirpath. The file names carry a letter and number that sort in pass
		// order, so the stages can be compared side by side.
		if (parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_b1.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <" + (end - start) + ">" );			start = end;	
		}
		
		AssingNumberForElementsInMelody(this.xmldoc);
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_b2.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## AssingNumberForElementsInMelody <" + (end - start) + ">" );			start = end;	
		}
		PreProcessingForRightLeftMeasureRevised(this.xmldoc);
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_b3.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## PreProcessingForRightLeftMeasure <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);
		}
		// Requests a garbage collection between passes, so the free/total memory figures printed
		// at the next checkpoint are taken after any collection it triggers.
		System.gc();
		
		// Chords must be wrapped before timing is computed: MeasureDurationCalc gives a chord
		// element one span equal to its longest note, and a note moved into a chord is no longer a
		// direct child of the tmp-melody.
		StructChordVoice(this.xmldoc);
		// Writes d-start and d-end on the children of each measure's tmp-melody.
		// MakingHandsAndVoices sorts and distributes nodes by these values, and ReconstrutForward
		// later fills gaps with them.
		SetStartEndDurationforNodes(this.xmldoc);
		
		if(this.parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_c00.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## StructChord <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();

		// Empties each tmp-melody into per-voice melody elements, splits parts that have three or
		// more staves, and writes the measure_duration element that ReconstrutForward reads.
		MakingHandsAndVoices(this.xmldoc, para);	//  Insert the proper positions of notes and set voices to notes 
		if(this.parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_c01MakingHandsAndVoices.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## MakingHandsAndVoices <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();
		
		MoveAttributeToHands(this.xmldoc);
		PurseKeyElementVision(xmldoc); 	//  key elements: notes, timeSignature, clef to Vision(printer)
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_d0_after_making_hands.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## PurseKeyElement <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();

		// The FX3 reconstruction runs only when the PatchForFX3 parameter equals 1; any other
		// value skips both the patch and its debug snapshot.
		if(parameter.PatchForFX3 == 1) {
			PatchForFX3 p_fx3 = new PatchForFX3(parameter);
			p_fx3.PatchReconstructingMelodyForFX3(this.xmldoc);
			if(parameter.JDEBUG != 0)
			{
				final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_d1_after_patch_for_fx3.xml";
				OutputFile(OutputFileName, xmldoc);
				end = System.currentTimeMillis();
				System.out.print("== ## after  ## PatchReconstructingMelodyForFX3 <" + (end - start) + ">" );			start = end;
				long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
			System.gc();
		}
		
		NoteTranscript nt = new NoteTranscript();
		nt.TrascribeKeySignatureAndNotes(this.xmldoc, para);
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_d_after_trascribeKeySignatureAndNotes.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## TrascribeKeySignatureAndNotes <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();

		// Runs after transcription, so the grace elements it examines are those present once
		// TrascribeKeySignatureAndNotes has finished.
		ChangeMultiGraceToGracesalsh(xmldoc);

		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_e0_after_SaveGraceToNextNote.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## SaveGraceToNextNote <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();
		
		// Needs measure_duration as the first element of each measure and d-start/d-end on the
		// melody children. A measure without measure_duration would make its lookup fail.
		ReconstrutForward(this.xmldoc);	
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_e2_after_ReconstrutForward.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## ReconstrutForward <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();

		// xmldoc1 is the same document object stored in this.xmldoc, so this pass works on the
		// tree the earlier passes built.
		ArrangeDirectionDynamicWithOffset(xmldoc1, parameter);
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_e3_after_ArrangeDirectionWithOffset.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after  ## ArrangeDirectionWithOffset <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();
		
		BeamGroupingOfNotesAndChords(this.xmldoc);
		if(parameter.JDEBUG != 0) {
			final String OutputFileName = exec_paramter.dirpath
					+ "v_temp_f0_after_inachord_processing.xml";
			OutputFile(OutputFileName, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## ProcessingForInAchord & beam_groupe <" + (end - start) + ">" );			start = end;
			long freeM = Runtime.getRuntime().freeMemory();	long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeM + "/" + total);		}
		System.gc();
	}

	/**
	 * Moves wedge directions first and then dynamics marks whose offset child is non-zero. Each
	 * dynamics element is moved among its sibling notes and chords to the one whose onset best
	 * matches d-start plus offset. The moved element takes that note's time as both its d-start
	 * and d-end, and the sequence numbers of the two nodes are adjusted. When both wedge ratios
	 * are zero, nothing is moved.
	 */
	private void ArrangeDirectionDynamicWithOffset(Document xmldoc, exec_paramter para) {
		int pp, i, kk, jj;
		double RStart;
		int off_dur, v_dir_dur;
		int th_dur;
		int DStart, DEnd, dur;
		Node dynamic, post;
		Node prev, next;
		String v_num = "";
		String S_off_dur, S_dir_dur;
		String str_prev_seq;
		
		// Wedges are handled first, in a separate pass that uses the offset alone as its measure,
		// not d-start plus offset.
		ArrangeDirectionWithOffset(xmldoc, para);

		if( (para.RatioWedgeStart == 0.0) &&
			(para.RatioWedgeStop == 0.0)) return;
		// Only RatioWedgeStart enters the thresholds below; RatioWedgeStop serves only in the
		// early-return check.
		RStart = para.RatioWedgeStart;

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(pp = 0; pp < parts.getLength(); pp ++) {
			Element part = (Element)parts.item(pp);
			NodeList dynamic_list = part.getElementsByTagName("dynamics");
			for(kk = 0; kk < dynamic_list.getLength(); kk++ ) {
				dynamic = dynamic_list.item(kk);
				NodeList offsets = ((Element)dynamic).getElementsByTagName("offset");
				if( offsets.getLength() < 1 ) continue;
				try {
					// The offset is the text of the first offset element found anywhere under the
					// dynamics node, read in the same units as d-start.
					S_off_dur = offsets.item(0).getFirstChild().getNodeValue();
					off_dur = Integer.parseInt( S_off_dur );
					// A zero offset means the mark already sits where it sounds, so it stays in
					// place.
					if( off_dur == 0 ) continue;
					S_dir_dur = ((Element)dynamic).getAttribute("d-start");
					// v_dir_dur is the target time. For example, d-start 960 with offset 300 gives
					// 1260, and d-start 960 with offset -300 gives 660.
					v_dir_dur = Integer.parseInt( S_dir_dur )
							   +Integer.parseInt( S_off_dur );
					// Used only for the sibling walks, which read no instance state besides
					// num_search.
					StructureVoiceTransform SVT = new StructureVoiceTransform();
					v_num = ((Element)dynamic).getAttribute("sequence");
					prev = null;
					next = null;
					DStart = 0;
					DEnd = 0;
					dur = 0;
					post = null;
					
					// Forward walk. Each step thresholds the next note at DStart plus RStart times
					// its length, rounded half up. With RStart 0.5 and target 1260, a note
					// spanning 960-1440 gives a threshold of 1200; since 1260 is not below it, the
					// walk goes on. The next note, 1440-1920, gives 1680, which stops the walk, so
					// the mark goes before the 1440 note.
					if( off_dur > 0 ) {
						next = dynamic;
						// move forward, at most 100 notes or chords, until the offset falls before the threshold
						for(jj = 0; jj < 100; jj ++ ){
							post = next;
							// A backup sibling, or num_search siblings with no note or chord, ends
							// the walk with null, and the mark is then placed after the last note
							// reached.
							next = SVT.GetNextNoteOrChordOrBackup( next );
							if( next == null ) { break; }
							DStart = Integer.parseInt( ((Element)next).getAttribute("d-start"));
							DEnd = Integer.parseInt( ((Element)next).getAttribute("d-end"));
							dur = DEnd - DStart;
							// (int)(x + 0.5) rounds half up for non-negative values, so 480 * 0.25
							// = 120 gives 120, and 241 * 0.5 = 120.5 gives 121.
							th_dur = (int)( dur * RStart + 0.5 ) + DStart;
							if( v_dir_dur < th_dur) break;
						}
						if( post == null ) continue;

						// A stopping note was found: the mark is inserted directly before it and
						// adopts that note's start time as a zero-length span.
						if( next != null ) {
							if( next.isSameNode(dynamic) ) continue;
							next.getParentNode().insertBefore(dynamic, next);
							// The mark takes the note's sequence number and the note is bumped by
							// one, so GetNotePosition still orders the mark before the note at the
							// same onset.
							str_prev_seq = ((Element)next).getAttribute("sequence");
							i = Integer.parseInt(str_prev_seq);
							i++;
							((Element)dynamic).setAttribute("sequence",str_prev_seq);
							((Element)next).setAttribute("sequence",String.valueOf(i));
							((Element)dynamic).setAttribute("d-start",String.valueOf(DStart));
							((Element)dynamic).setAttribute("d-end",String.valueOf(DStart));
						}
						else {
							// No stopping note was found before a backup or the search limit. post
							// is the last note passed, or the mark itself when the mark had no
							// note after it, in which case nothing moves.
							next = post;
							if( next.isSameNode(dynamic) ) continue;
							// getNextSibling is null when post is the last child; insertBefore
							// with a null reference appends, so the mark then becomes the last
							// child.
							next.getParentNode().insertBefore(dynamic, next.getNextSibling());
							// The mark is placed after post, so it gets post's sequence plus one
							// and post's end time (DEnd still holds post's values from the last
							// loop step).
							str_prev_seq = ((Element)next).getAttribute("sequence");
							i = Integer.parseInt(str_prev_seq);
							i++;
							((Element)dynamic).setAttribute("sequence",String.valueOf(i));
							((Element)dynamic).setAttribute("d-start",String.valueOf(DEnd));
							((Element)dynamic).setAttribute("d-end",String.valueOf(DEnd));
						}
					}
					else {
						// Backward walk, using the same thresholds as the forward walk. With
						// RStart 0.5 and target 660, the note at 480-960 gives 720; 660 is not
						// above it, so the walk goes on. The note at 0-480 gives 240, which stops
						// the walk. post is then the 480 note, and the mark is placed before it
						// with d-start 480.
						prev = dynamic;
						for(jj = 0; jj < 100; jj ++ ){
							post = prev;
							prev = SVT.GetPrevNoteOrChordOrBackup( prev );
							if( prev == null ) break;
							DStart = Integer.parseInt( ((Element)prev).getAttribute("d-start"));
							DEnd = Integer.parseInt( ((Element)prev).getAttribute("d-end"));
							dur = DEnd - DStart;
							th_dur = (int)( dur * RStart + 0.5 ) + DStart;
							if( v_dir_dur > th_dur) break;
						}
						if( post == null ) continue;
						// When the first step already failed, post is still the mark itself, so
						// there is nothing to move.
						if( post.isSameNode(dynamic) ) continue;
						post.getParentNode().insertBefore(dynamic, post);
						// As in the forward case, the mark takes post's sequence number and post
						// shifts up by one, keeping the mark first in GetNotePosition order.
						str_prev_seq = ((Element)post).getAttribute("sequence");
						i = Integer.parseInt(str_prev_seq);
						i++;
						((Element)post).setAttribute("sequence",String.valueOf(i));
						((Element)dynamic).setAttribute("sequence",str_prev_seq);
						String SDStart = ((Element)post).getAttribute("d-start");
						((Element)dynamic).setAttribute("d-start",SDStart);
						((Element)dynamic).setAttribute("d-end",SDStart);
					}
				}
				catch ( NumberFormatException e ) {
					// A missing or non-numeric d-start, offset or sibling time leaves this
					// dynamics element where it was and continues with the next.
					continue; 
				}
			}
		}
	}
	
	/**
	 * Shifts wedge directions across one neighbouring note when the offset reaches far enough into
	 * it. Only directions that have both an offset and a wedge child are considered. A stop wedge
	 * can move after the next note; any other wedge type can move before the previous note. Either
	 * way the direction gets a zero-length span at the note boundary it crossed, and the two
	 * sequence numbers are swapped.
	 */
	private void ArrangeDirectionWithOffset(Document xmldoc, exec_paramter para) {
		int pp, kk;
		double RStart;
		int v_dir_dur;
		boolean stop;
		NodeList wedges, offsets;
		Node direction, prev, next;
		String S_off_dur, S_dir_dur;
		
		if( (para.RatioWedgeStart == 0.0) && (para.RatioWedgeStop == 0.0) ) {return; }
		RStart = para.RatioWedgeStart;

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(pp = 0; pp < parts.getLength(); pp ++) {
			Element part = (Element)parts.item(pp);
			NodeList direct_list = part.getElementsByTagName("direction");
			for(kk = 0; kk < direct_list.getLength(); kk++ ) {
				direction = direct_list.item(kk);
				// Directions lacking an offset child, or lacking a wedge child, are skipped before
				// anything is parsed.
				offsets = ((Element)direction).getElementsByTagName("offset");
				if( offsets.getLength() < 1 ) continue;
				S_off_dur = offsets.item(0).getFirstChild().getNodeValue();
				S_dir_dur = ((Element)direction).getAttribute("d-start");
				wedges = ((Element)direction).getElementsByTagName("wedge");
				if( wedges.getLength() < 1 ) continue;
				// Only the first wedge inside the direction decides the branch; any type other
				// than "stop" takes the backward branch.
				stop = ((Element)wedges.item(0)).getAttribute("type").equals("stop");
				try {
					// Here the offset itself is compared against the neighbour's length; d-start
					// does not enter this test.
					v_dir_dur = Integer.parseInt( S_off_dur );
					StructureVoiceTransform SVT = new StructureVoiceTransform();
					String d_num = ((Element)direction).getAttribute("sequence");
					// Stop wedge. Take a next note spanning 0-480 with RStart 0.25: the remaining
					// part is 480 - 120 = 360. An offset of 400 exceeds it, so the note is moved
					// in front of the direction, and the direction ends at the note's end, 480.
					if( stop ) {
						next = SVT.GetNextNoteOrChordOrBackup(direction);
						if (next == null) continue;
						int DStart = Integer.parseInt(((Element)next).getAttribute("d-start"));
						int DEnd = Integer.parseInt(((Element)next).getAttribute("d-end"));
						int dur = DEnd - DStart;
						if( ( dur - (int)( dur * RStart + 0.5 )) < v_dir_dur ) {
							// Moving the note rather than the direction keeps the direction in its
							// parent while placing it after the note.
							direction.getParentNode().insertBefore(next,direction);
							String n_num = ((Element)next).getAttribute("sequence");
							((Element)direction).setAttribute("sequence",n_num);
							((Element)next).setAttribute("sequence",d_num);
							((Element)direction).setAttribute("d-start", String.valueOf(DEnd));
							((Element)direction).setAttribute("d-end", String.valueOf(DEnd));
						}
					}
					else {
						// Start or other wedge, using the previous note. The same 0-480 note with
						// RStart 0.25 leaves 360; an offset of -400 gives 400, which exceeds 360,
						// so the direction moves before the note and starts at the note's start,
						// 0.
						prev = SVT.GetPrevNoteOrChordOrBackup(direction);
						if (prev == null) continue;
						int DStart = Integer.parseInt(((Element)prev).getAttribute("d-start"));
						int DEnd = Integer.parseInt(((Element)prev).getAttribute("d-end"));
						int dur = DEnd - DStart;
						if( (dur - (int)( dur * RStart + 0.5 )) < -v_dir_dur ) {
							prev.getParentNode().insertBefore(direction, prev);
							String p_num = ((Element)prev).getAttribute("sequence");
							((Element)direction).setAttribute("sequence", p_num);
							((Element)prev).setAttribute("sequence", d_num);
							((Element)direction).setAttribute("d-start", String.valueOf(DStart));
							((Element)direction).setAttribute("d-end", String.valueOf(DStart));
						}
					}
				} catch (NumberFormatException e) {
					// A non-numeric offset or note time leaves this direction in place.
					continue; 
				}
			}
		}
	}

	/**
	 * Turns the grace marks of consecutive grace notes into grace-slash marks. A grace whose
	 * following note or chord also holds a grace is replaced, and so is the last grace of such a
	 * run. A lone grace, whose neighbours hold none, is kept. For example, with three grace notes
	 * in a row, all three become grace-slash.
	 */
	public void ChangeMultiGraceToGracesalsh(Document xmldoc) {
		int i, j;
		Node melody;
		
		NodeList melodies = xmldoc.getElementsByTagName("melody");

		for(i = 0; i < melodies.getLength(); i++ ) {
			melody = (Element)melodies.item(i);
			// getElementsByTagName returns a live list, so replacing a grace removes it from this
			// list while the following ones shift down by one.
			NodeList graces = ((Element)melody).getElementsByTagName("grace");

			boolean multi_grace = false;
			boolean next_grace = false;
			for(j = 0; j < graces.getLength(); j++) {
				Node grace = graces.item(j);
				// The look-ahead checks the note or chord after the one holding this grace; that
				// next note's grace is still in the list, because the loop has not reached it yet.
				Node next_note = GetNextNoteOrChordFromGrace(grace);
				next_grace = false;
				if(next_note != null) {
					NodeList next_graces = ((Element)next_note).getElementsByTagName("grace");
					if(next_graces.getLength() != 0) {
						next_grace = true;
					}
				}
		
				if(next_grace == true) {
					Node grace_slash = xmldoc.createElement("grace-slash");
					grace.getParentNode().insertBefore(grace_slash, grace);
					grace.getParentNode().removeChild(grace);
					// The replaced grace left the live list, so stepping back keeps j on the
					// element that moved into this slot. The new element is named grace-slash, so
					// it never appears in the list.
					j--;
					multi_grace = true;
				}
				else {
					// multi_grace is set while inside a run, so the final grace of the run, whose
					// successor holds no grace, is converted too before the flag resets.
					if(multi_grace == true) {
						Node grace_slash = xmldoc.createElement("grace-slash");
						grace.getParentNode().insertBefore(grace_slash, grace);
						grace.getParentNode().removeChild(grace);
						j--;
					}
					multi_grace = false;
				}
			}
		}
	}

	/**
	 * Limits every sibling search to ten steps. Whitespace text nodes count as steps, so in
	 * indented XML the reach in notes is smaller.
	 */
	private final int num_search = 10;

	/**
	 * Starts from the note that holds the grace. When that note sits inside a chord element, the
	 * search starts from the chord instead, so a grace inside a chord finds the chord's successor
	 * and not its sibling note.
	 */
	private Node GetNextNoteOrChordFromGrace(Node grace) {
		int i;
		Node note_chord, pa;
		note_chord = grace.getParentNode();
		if( note_chord == null ) {
			return null;
		}
		pa = note_chord.getParentNode();
		if( pa.getNodeName().equals("chord") ) {
			note_chord = pa;
		}
		for( i = 0; i< num_search; i ++ ) {
			note_chord = note_chord.getNextSibling();
			if( note_chord ==  null ) return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ) { return note_chord; }
			if( name.equals("chord") ) { return note_chord; }
		}
		return null;
	}

	/**
	 * Returns the first following sibling named note or chord within num_search steps. It returns
	 * null when siblings run out or the limit is reached; backup elements are passed over.
	 */
	public Node GetNextNoteOrChord(Node grace) {
		int i;
		Node note_chord;
		note_chord = grace;
		if( note_chord == null ) {
			return null;
		}

		for( i = 0; i< num_search; i ++ ) {
			note_chord = note_chord.getNextSibling();
			if( note_chord ==  null ) return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ) { return note_chord; }
			if( name.equals("chord") ) { return note_chord; }
		}
		return null;
	}

	/**
	 * Same search as GetNextNoteOrChord, except that a backup sibling ends the search with null,
	 * so the result always lies on the same side of a time rewind.
	 */
	public Node GetNextNoteOrChordOrBackup(Node grace) {
		int i;
		Node note_chord;
		note_chord = grace;
		if( note_chord == null ) {
			return null;
		}

		for( i = 0; i< num_search; i ++ ) {
			note_chord = note_chord.getNextSibling();
			if( note_chord ==  null ) return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ) { return note_chord; }
			if( name.equals("chord") ) { return note_chord; }
			if( name.equals("backup") ) { return null; }
		}
		return null;
	}

	/**
	 * Mirror of GetNextNoteOrChordOrBackup over preceding siblings: the first previous note or
	 * chord, or null at a backup, at the start of the parent, or after num_search steps.
	 */
	public Node GetPrevNoteOrChordOrBackup(Node grace) {
		int i;
		Node note_chord;
		note_chord = grace;
		if( note_chord == null ) {
			return null;
		}

		for( i = 0; i< num_search; i ++ ) {
			note_chord = note_chord.getPreviousSibling();
			if( note_chord==  null ) return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ) { return note_chord; }
			if( name.equals("chord") ) { return note_chord; }
			if( name.equals("backup") ) { return null; }
		}
		return null;
	}

	/**
	 * Makes every melody cover its measure without holes by inserting forward elements. A gap
	 * before an element, or a tail up to the measure length, becomes a forward with a duration and
	 * matching d-start/d-end. Melodies without notes are dropped when their hand holds other
	 * melodies. A hand left empty gets a melody that is one forward spanning the measure, or a
	 * dummy element in single-staff parts assigned to the other hand.
	 */
	private void ReconstrutForward(Document xmldoc) {
		int j, k;
		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int p = 0; p < parts.getLength(); p++) {
			Element part = (Element)parts.item(p);
			// Sets piano and dan for this part; the empty-hand handling at the end of each measure
			// reads them.
			piano = CheckPartType(part);
			
			NodeList measures = part.getElementsByTagName("measure");
			for(int a = 0; a < measures.getLength(); a++) {
				Element measure = (Element)measures.item(a);
				NodeList melodys = measure.getElementsByTagName("melody");

				for(k = 0; k < melodys.getLength(); k++) {
					Node melody = melodys.item(k);
					NodeList notes = ((Element)melody).getElementsByTagName("note");
					// A melody without notes is removed only when its parent hand has other
					// melodies; a hand's only melody is kept so the hand is not left empty.
					if( ( notes.getLength() == 0 ) ) {
						NodeList mels_in_hand = ((Element)melody.getParentNode()).getElementsByTagName("melody");
						if( mels_in_hand.getLength() > 1 ) {
							melody.getParentNode().removeChild( melody );
							// The melody list is live, so removing an item shifts the rest down;
							// stepping back keeps the next melody from being skipped.
							k--;
							continue;
						}
					}

					((Element)melody).setAttribute("NumAchord", String.valueOf(k) );

					// Walks the children in order with d_start as the end of the previous timed
					// element, starting at the measure start, 0.
					NodeList ele_s = melody.getChildNodes();
					int d_start = 0;
					for(j = 0; j < ele_s.getLength(); j++) {
						Node ele = ele_s.item(j);
						String name = ele.getNodeName();
						if( name.equals("#text")) continue;
						String DStart = ((Element)ele).getAttribute("d-start");
						String DEnd = ((Element)ele).getAttribute("d-end");
						// Text nodes and children lacking either timing attribute are skipped
						// without moving the cursor.
						if(  (DStart.equals("") ) || (DEnd.equals("")) ) { continue; }
						int ele_start = Integer.parseInt(DStart);
						int ele_end = Integer.parseInt(DEnd);						

						// fill the gap before this element with a forward
						if(d_start != ele_start) {
							// Fills the hole between the previous end and this start. With a
							// previous end of 480 and an element at 960-1440, a forward of
							// duration 480 spanning 480-960 is inserted before the element.
							Node duration1 = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration1);
							duration1.appendChild( xmldoc.createTextNode(Integer.toString(ele_start-d_start) ));
							((Element)forward).setAttribute("d-start",Integer.toString(d_start));
							((Element)forward).setAttribute("d-end",Integer.toString(ele_start));
							ele.getParentNode().insertBefore( forward, ele );
							// The insertion shifts the live child list by one, so the index is
							// advanced past the element that was just handled.
							j++;
						}
						// The cursor moves to this element's end, so overlapping elements are
						// compared against the last end seen.
						d_start = ele_end;
					}

					NodeList measure_dur =
					((Element)measure).getElementsByTagName("measure_duration");
					// Reads the dur attribute from the first measure_duration in the measure,
					// written by MakingHandsAndVoices; without it this lookup fails.
					int dur = Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("dur"));
					// Tail fill. If the last element ends at 1440 in a measure of 1920, a forward
					// of 480 spanning 1440-1920 is appended.
					if( d_start < dur) {
						Node duration1 = xmldoc.createElement("duration");
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration1);
						duration1.appendChild( xmldoc.createTextNode(Integer.toString(dur-d_start) ));
						((Element)forward).setAttribute("d-start",Integer.toString(d_start));
						((Element)forward).setAttribute("d-end",Integer.toString(dur));
						melody.appendChild( forward );
					}
				}
// forward added until dur of a measure.
				NodeList Rhs = ((Element)measure).getElementsByTagName("righthand");
				NodeList Lhs = ((Element)measure).getElementsByTagName("lefthand");
				Node R = Rhs.item(0);	Node L = Lhs.item(0);
				
				// In a single-staff part, dan picks the hand in use. The unused hand gets a dummy
				// element instead of a full-measure rest: -1 means left, so the right hand is
				// dummy, and 1 means right, so the left hand is dummy.
				boolean rs = true;	boolean ls = true;
				if(!piano) {
					if(dan == -1) { rs = false; }	// lefthand
					if(dan == 1) { ls = false; }	// right hand
				}
				// An empty right hand gets a new melody containing one forward that spans 0 to the
				// measure length, so later passes always find a melody there.
				if( ( R.hasChildNodes() == false) ) {
					Node duration = xmldoc.createElement("duration");
					
					NodeList m_du = ((Element)measure).getElementsByTagName("measure_duration");
					String s_dur = ((Element)m_du.item(0)).getAttribute("dur");
					Node dur = xmldoc.createTextNode(s_dur);
					if(rs) {
						duration.appendChild(dur);
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);

						Node melody = xmldoc.createElement("melody");
						melody.appendChild(forward);
						((Element)forward).setAttribute("d-start","0");
						((Element)forward).setAttribute("d-end",s_dur);
						R.appendChild(melody);
					}
					else {
						// The dummy child keeps the hand non-empty without adding a melody.
						R.appendChild(xmldoc.createElement("dummy"));
					}
				}
				// Same fill for the left hand, gated by ls.
				if( ( L.hasChildNodes() == false) ) {
					Node duration = xmldoc.createElement("duration");

					NodeList m_du = ((Element)measure).getElementsByTagName("measure_duration");
					String s_dur = ((Element)m_du.item(0)).getAttribute("dur");
					Node dur = xmldoc.createTextNode(((Element)m_du.item(0)).getAttribute("dur"));
					if (ls) {
						duration.appendChild(dur);
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);

						Node melody = xmldoc.createElement("melody");
						melody.appendChild(forward);
						((Element)forward).setAttribute("d-start","0");
						((Element)forward).setAttribute("d-end",s_dur);
						L.appendChild(melody);
					}
					else {
						L.appendChild(xmldoc.createElement("dummy"));
					}
				}
			}
		}
	}

	
	/**
	 * Holds which hand a single-staff part uses: 2 marks a multi-staff part, 1 the right hand and
	 * -1 the left hand. CheckPartType sets it, and the hand-placement code reads it.
	 */
	private int dan = 2;
	/**
	 * Returns true, and sets dan to 2, when the part's first staves value is anything other than
	 * "1". Otherwise the part is single-staff, and the hand is picked from chord_order, falling
	 * back to the clef. Only the first staves and clef elements in the part are examined.
	 */
	private boolean CheckPartType(Node part) {
		NodeList staves = ((Element)part).getElementsByTagName("staves");
		if( (staves.getLength() != 0 ) && 
			( !staves.item(0).getFirstChild().getNodeValue().equals("1") ) ) {
			dan = 2;
			return true;
		}
		// Only read in the fallback branch below, where the first clef of the part decides.
		NodeList clef_list = ((Element)part).getElementsByTagName("clef");	// only one staff
		// chord_order 2 forces the right hand and 1 forces the left; any other value falls through
		// to the clef rule.
		if(parameter.chord_order == 2) {
			dan = 1;		// right hand
		}
		else if(parameter.chord_order == 1) {
			dan = -1;	// left hand
		}
		else {
			dan = -1;	// left hand
			// With no explicit choice, the left hand is the default. A first clef whose text is
			// "G" or "C" selects the right hand; any other clef, or no clef, keeps the left.
			if( clef_list.getLength() != 0 ) {
				String clef = clef_list.item(0).getFirstChild().getNodeValue();
				if( clef.equals("G") || clef.equals("C")) {
					dan = 1;
				}
			}
		}
		return false;
	}
	
	/**
	 * Groups notes into chord elements. A note followed by a note carrying a chord marker is
	 * wrapped in a new chord element that keeps its sequence number. Each marked note then drops
	 * its marker and moves into the nearest chord element before it, taking a copy of that chord's
	 * first ornaments. The marked notes must come after an unmarked note in the same parent, so
	 * that a chord element exists to receive them.
	 */
	private void StructChordVoice(Document xmldoc) {
		int pp, ii, i;
		NodeList measure_list;

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(pp = 0; pp < parts.getLength(); pp ++) {
			Node part = parts.item(pp);
			measure_list = ((Element)part).getElementsByTagName("measure");
			for(ii = 0; ii < measure_list.getLength(); ii++) {
				Element measure = (Element)measure_list.item(ii);
				// Live list of every note in the measure, including notes already moved into chord
				// elements.
				NodeList list1 = ((Element)measure).getElementsByTagName("note");
				for(i = 0; i < list1.getLength(); i++) {
					Node note1 = list1.item(i);
					NodeList chords = ((Element)note1).getElementsByTagName("chord");
					boolean chord = false;
					if(chords.getLength() != 0) { chord = true; }
					if(chord) {
						// Removes the marker first, so this note is not treated as marked again
						// when the live list reaches it in its new place.
						note1.removeChild(chords.item(0));
						Node prev;
						// Walks back over siblings to the closest element named chord. That is the
						// wrapper created for this group's first note or one built earlier in the
						// measure.
						for( prev = note1; ( prev != null ) && ( ! prev.getNodeName().equals("chord")); prev = prev.getPreviousSibling() ) ;
						// The first ornaments element anywhere inside the chord is deep-copied
						// onto the joining note, so all members carry it.
						NodeList ornaments = ((Element)prev).getElementsByTagName("ornaments");
						if(ornaments.getLength() != 0) {
							Node orn = ornaments.item(0).cloneNode(true);
							note1.appendChild(orn);
						}
						// The note keeps its place in document order, because it moves to the end
						// of the chord that directly precedes it.
						Node EL = note1.getParentNode().removeChild(note1);
						prev.appendChild(EL);
					}
					else if ( i != (list1.getLength() -1) ) {
						// Only the next note in the list is inspected; a wrapper is created just
						// when that note is marked.
						NodeList next_chords = ((Element)list1.item(i+1)).getElementsByTagName("chord");
						boolean next_chord = false;
						if( next_chords.getLength() != 0 ) next_chord = true;
						if(next_chord) {
							// The wrapper takes the first note's sequence number so that
							// GetNotePosition orders the chord where that note stood.
							Element nodechord = xmldoc.createElement("chord");
							String seq = ((Element)note1).getAttribute("sequence");
							nodechord.setAttribute("sequence", seq);
							Node pareNode = note1.getParentNode();
							pareNode.insertBefore(nodechord, note1);
							Node EL = note1.getParentNode().removeChild(note1);
							nodechord.appendChild(EL);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs MeasureDurationCalc on the first tmp-melody of each measure; measures without one get
	 * no timing attributes.
	 */
	private void SetStartEndDurationforNodes(Document xmldoc) {
		int k, p;
		Node measure, tmp_melody;
		NodeList tmps;
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( p = 0; p < parts.getLength(); p++) {
			Element part = (Element)parts.item(p);
			NodeList measures = part.getElementsByTagName("measure");
			for( k = 0; k < measures.getLength(); k++) {
				measure = measures.item(k);
				tmps = ((Element)measure).getElementsByTagName("tmp-melody");
				if( tmps.getLength() != 0) {
					tmp_melody = tmps.item(0);
					MeasureDurationCalc( tmp_melody );
				}
			}
		}
	}

	/**
	 * Walks the children of the given container with a running time cursor, starting at 0. Each
	 * child other than a backup gets d-start as the cursor before it and d-end as the cursor after
	 * it. Notes and forwards advance the cursor by their duration, chords by their longest note,
	 * and backups move it back. For example, a note of 480, a backup of 480 and a note of 240 give
	 * spans 0-480 and 0-240.
	 */
	private void MeasureDurationCalc(Node hand)
	{
		int cur_duration = 0;
		int last_for = 0;
		int last_for_val = 0;
		int num_element = 0;
		Node nullnode = null;
		int max_duration = 0;
		int note_forward_total_duration = 0;
	NodeList list_element_in_measure = hand.getChildNodes();
		for( int kk = 0;  kk < list_element_in_measure.getLength(); kk++)
		{
			Node m_element = list_element_in_measure.item(kk);
			if( m_element.getNodeName().equals("#text")) continue;
			if( m_element == null ) { continue; }
			// Backups receive no timing attributes, so later code that needs d-start/d-end skips
			// them.
			if( !m_element.getNodeName().equals("backup") )
			{
				((Element)m_element).setAttribute("d-start", Integer.toString(cur_duration) );
			}
			if( m_element.getNodeName().equals("note") )
			{
				// A note without a duration child, such as a grace note, gets a zero-length span
				// at the current cursor.
				Node dur = selectCNode(m_element, "duration", nullnode);
				if( dur != nullnode )
				{
					int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
					cur_duration += cdur;
					note_forward_total_duration += cdur;
					last_for = 0;
				}
				num_element ++;
			}

			// A chord advances by its longest member. With members of 480 and 240, the cursor
			// moves by 480 and min_dur="240" is recorded, because the lengths differ.
			if( m_element.getNodeName().equals("chord") )
			{
				NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
				int max_dur = 0;
				int min_dur = 9999;
				for(int jj = 0; jj < notes_in_cur_chord.getLength(); jj ++ )
				{
					Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj), "duration", nullnode);
					if( dur_in_chord != nullnode )
					{
						int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
						if( max_dur < dur_jj ) max_dur = dur_jj;
						if( min_dur > dur_jj ) min_dur = dur_jj;
					}
				}
				// Equal member lengths write no min_dur, so its absence means every member lasts
				// the same.
				if( max_dur != min_dur )
				{
					((Element)m_element).setAttribute("min_dur", Integer.toString(min_dur));
				}
				cur_duration += max_dur;
				note_forward_total_duration += max_dur;
				last_for = 0;
			}

			// A forward needs a duration child; its length advances the cursor like a rest.
			if( m_element.getNodeName().equals("forward") )
			{
				Node dur = selectCNode(m_element, "duration", nullnode);
				last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
				cur_duration += last_for_val;
				note_forward_total_duration += last_for_val;
				last_for = 1;
			}

			// A backup rewinds the cursor, so the next element starts earlier, usually at the
			// start of another voice.
			if( m_element.getNodeName().equals("backup") )
			{
				Node dur = selectCNode(m_element, "duration", nullnode);
				cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
				last_for = 0;
			}

			if( max_duration < cur_duration) max_duration = cur_duration;

			if( !m_element.getNodeName().equals("backup") )
			{
				((Element)m_element).setAttribute("d-end", Integer.toString(cur_duration) );
			}
		}
		if( ( last_for == 1) && (num_element != 0)) note_forward_total_duration -= last_for_val;
	}

	/**
	 * Deletes parts whose first staff-details has print-object="no" and whose note count equals
	 * their rest count, so every note is a rest. The matching score-part is removed with the part.
	 * Parts are matched to score-parts by position, so the i-th part is assumed to belong to the
	 * i-th score-part.
	 */
	private void RemovePartsWithoutAnyVoiceAndWithNoprint(Document xmldoc)
	{
		int i;
		NodeList part_lists = xmldoc.getElementsByTagName("part-list");
		NodeList parts = xmldoc.getElementsByTagName("part");
		// Returns early only when both lists are empty.
		if( ( part_lists.getLength() == 0) &&  (parts.getLength() == 0) )  { return; }
		Element part_list1 = (Element)part_lists.item(0);
		NodeList score_parts = ((Element)part_list1).getElementsByTagName("score-part");
		for(i = 0; i < parts.getLength(); i++ )
		{
			Node part = parts.item(i);
			NodeList staff_details = ((Element)part).getElementsByTagName("staff-details");
			if( staff_details.getLength() != 0 )
			{
				Element staff_detail = (Element)staff_details.item(0);
				String print = staff_detail.getAttribute("print-object");
				if( print.equals("no") )
				{
					NodeList notes = ((Element)part).getElementsByTagName("note");
					NodeList rests = ((Element)part).getElementsByTagName("rest");
					// Counting rest elements against note elements treats a part as silent when
					// each note holds exactly one rest.
					if( notes.getLength() == rests.getLength() )
						{
						Node part_list = score_parts.item(i);
						part_list.getParentNode().removeChild(part_list);
						part.getParentNode().removeChild(part);
						// Both lists are live and each lost one item at index i, so stepping back
						// keeps the part and score-part indices aligned.
						i--;
					}
				}
			}
		}
	}

   /**
    * Capacity of the per-voice arrays below, indexed directly by voice number. It grows to the
    * largest voice number plus one when a measure uses a higher voice, and it stays at that size
    * for later parts.
    */
   private int MAX_NUM_VOICE = 16;
	private int num[] = new int[MAX_NUM_VOICE];
	/**
	 * Staff number text for each voice. It is reset per part and filled from the first note seen
	 * with that voice, so it carries over from measure to measure within a part.
	 */
	private String staff[] = new String[MAX_NUM_VOICE];
	/**
	 * The melody element being built for each voice in the current measure; it is null for voices
	 * that do not occur there.
	 */
	private Node voice[] = new Node[MAX_NUM_VOICE];
	/**
	 * Largest d-end of any node placed in each voice in the current measure; it becomes the
	 * melody's dur attribute.
	 */
	private int dur[] = new int[MAX_NUM_VOICE];
	/**
	 * GetNotePosition value of the node last appended to each voice, with -1 before the first. A
	 * smaller incoming value triggers a sorted insert instead of an append.
	 */
	private int note_position[] = new int[MAX_NUM_VOICE];
	/**
	 * The righthand (index 0) and lefthand (index 1) elements of the measure being placed; they
	 * are refreshed for every measure.
	 */
	Node hand[] = new Node[2];

	/**
	 * Runs in two phases. In the first, each part's measures have their tmp-melody children dealt
	 * into one melody element per voice number, ordered by start time and sequence, and the
	 * tmp-melody is discarded. Parts with three or more staves are then split by
	 * CreatPartsAndMeasures. In the second, each melody is moved under righthand or lefthand, and
	 * a measure_duration element summarising both hands is inserted as the measure's first child.
	 */
	private void MakingHandsAndVoices(Document xmldoc, exec_paramter para)
	{
		int i, j, p, m;
		int v, n;

		int first_voice;
		int cur_np;
		String name;

		RemovePartsWithoutAnyVoiceAndWithNoprint(xmldoc);

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(p = 0; p < parts.getLength(); p++)
		{
			Node part = parts.item(p);
			piano = CheckPartType(part);
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			// The staff mapping is cleared once per part and then built up across its measures;
			// the other arrays are cleared per measure below.
			for(i = 0; i < MAX_NUM_VOICE; i++) {
				staff[i] = "";
			}
			for(m = 0; m < measures.getLength(); m++)
			{
				Element measure = (Element)measures.item(m);

				NodeList tmps = ((Element)measure).getElementsByTagName("tmp-melody");
				// Stops processing the rest of this part's measures at the first measure that has
				// no tmp-melody.
				if( tmps.getLength() == 0 ) break;
				Element tmp_melody = (Element)tmps.item(0);

				NodeList voices = ((Element)tmp_melody).getElementsByTagName("voice");

				int max = 0;
				first_voice = -1;
				for(i = 0; i < MAX_NUM_VOICE; i++)
				{
					num[i] = 0;
					voice[i] = null;
					dur[i] = 0;
					note_position[i] = -1;
				}
				// Counts how many voice elements use each number. first_voice keeps the first
				// number found; it stays -1 when no voice parses.
				for(i = 0; i < voices.getLength(); i++) {
					String sv = voices.item(i).getFirstChild().getNodeValue();
					try { n  = Integer.parseInt(sv);
						if(first_voice == -1) first_voice = n;
						if( max < n  ) max = n;
						// Counts only numbers that fit the arrays; max still records larger ones,
						// so the arrays can grow below.
						if( n <= MAX_NUM_VOICE -1 ) {
							num[n] += 1;
							if(staff[n].equals("")) {
								NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
								if(sts.getLength() != 0) {
									staff[n] = sts.item(0).getFirstChild().getNodeValue();
								}
								else {
									// A voice whose note has no staff element is mapped to staff
									// "1".
									staff[n]= "1";
								}
							}
						}
					} catch (NumberFormatException e) { continue; }
				}
				// Voice numbers beyond capacity reallocate every array at max + 1 and recount.
				// Voice 20 gives size 21, for example. The staff mapping of earlier measures in
				// the part is cleared by this reallocation.
				if( max > MAX_NUM_VOICE -1 )		//  special process for large MAX_NUM_VOICE
				{
					MAX_NUM_VOICE = max + 1;
					num = new int[MAX_NUM_VOICE];
					staff = new String[MAX_NUM_VOICE];
					voice = new Node[MAX_NUM_VOICE];
					dur = new int[MAX_NUM_VOICE];
					note_position = new int[MAX_NUM_VOICE];
					max = 0;
					first_voice = -1;
					for(i = 0; i < MAX_NUM_VOICE; i++)
					{
						num[i] = 0;
						voice[i] = null;
						dur[i] = 0;
						note_position[i] = -1;
						staff[i] = "";
					}
					for(i = 0; i < voices.getLength(); i++)
					{
						String sv = voices.item(i).getFirstChild().getNodeValue();
						try {
							n  = Integer.parseInt(sv);
							if( first_voice == -1 ) first_voice = n;
							if( max < n  ) max = n;
							if( n < MAX_NUM_VOICE ) num[n] += 1;
							if( staff[n].equals(""))
							{
								NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
								if(sts.getLength() != 0)
								{
									staff[n] = sts.item(0).getFirstChild().getNodeValue();
								}
								else
								{
									staff[n] = "1";
								}
							}
						} catch (NumberFormatException e)
						{
							continue;
						}
					}
				}

				// A measure without any voice still gets voice 1, so everything in it has a melody
				// to go to.
				if( first_voice == -1 ) num[1]++;
				j = 0;
				// Creates a melody only for voice numbers in use. NumAchord numbers them in
				// ascending voice order, so voices 1 and 5 get 0 and 1.
				for( i = 0; i < MAX_NUM_VOICE; i++ )
				{
					if( num[i] > 0 )
					{
						voice[i] = xmldoc.createElement("melody");
						((Element) voice[i]).setAttribute("voice", String.valueOf(i) );
						((Element) voice[i]).setAttribute("NumAchord", String.valueOf(j++) );
					}
				}
				NodeList nodes = tmp_melody.getChildNodes();
				// When no voice numbers exist, each forward gets a voice child "1" and is dealt
				// out like a note.
				if( first_voice == -1 ) {
					NodeList fws = ((Element)tmp_melody).getElementsByTagName("forward");
					if( fws.getLength() > 0 )
					{
						for(i = 0; i < fws.getLength(); i ++ )
						{
							Node node = fws.item(i);
							Node mk_voice = xmldoc.createElement("voice");
							mk_voice.appendChild(xmldoc.createTextNode( "1" ));
							node.appendChild( mk_voice );
						}
					}
				}

				// The starting voice is the first parsed voice, or 1 when the measure has none.
				n = first_voice;
				if( ( voices.getLength() == 0 ) && ( n == -1 )) n = 1;
				// Starts as true so that a leading element without a voice is treated like one
				// right after a backup and takes its voice from what follows.
				boolean after_backup = true;
				try { if( voices.getLength() != 0 ) n  = Integer.parseInt( voices.item(0).getFirstChild().getNodeValue() ); } catch (NumberFormatException e) {  }
				String S_pre_staff = "";
				for(i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					name = node.getNodeName();
					if( name.equals("#text") ) { continue; }
					// A backup is not copied into any melody; it only flags that the next unvoiced
					// element starts another layer.
					if( name.equals("backup") )
					{
						after_backup = true;
						continue;
					}
					// When voices exist, forwards are not dealt out; they stay in the tmp-melody
					// and are discarded with it.
					if( (first_voice != -1) && (name.equals("forward")) ) continue;

					NodeList voices_in_note = ((Element)node).getElementsByTagName("voice");
					// An explicit voice wins. The element's staff is remembered, so a later
					// unvoiced element on another staff triggers a search.
					if( voices_in_note.getLength() != 0 )
					{
						after_backup = false;
						Node v_in = voices_in_note.item(0);
						String sv = v_in.getFirstChild().getNodeValue();
						try { n  = Integer.parseInt(sv);
							} catch (NumberFormatException e) {  }
						NodeList sts = ((Element)node).getElementsByTagName("staff");
						if( sts.getLength() > 0 )
						{
							S_pre_staff = sts.item(0).getFirstChild().getNodeValue();
						}
					}
					else if(after_backup)
					{
						// After a backup, an unvoiced element borrows the voice of the next note
						// or chord when both sit on the same staff. Otherwise
						// SearchAndGetVoiceNumber looks for an element on its staff that meets it
						// in time.
						Node next_note = GetNextNoteOrChordOrBackup(node);
						if( next_note != null )
						{
							after_backup = false;
							NodeList next_voices = ((Element)next_note).getElementsByTagName("voice");
							NodeList next_staffs = ((Element)next_note).getElementsByTagName("staff");
							NodeList node_staffs = ((Element)node).getElementsByTagName("staff");
							if( node_staffs.getLength() != 0 )
							{
								String nst = node_staffs.item(0).getFirstChild().getNodeValue();
								if( (next_voices.getLength() != 0) && ( next_staffs.getLength() != 0 ) &&
									( node_staffs.getLength() != 0 ) &&
									( next_staffs.item(0).getFirstChild().getNodeValue().equals(nst) ) )
								{
									Node v_in = next_voices.item(0);
									String sv = v_in.getFirstChild().getNodeValue();
									try { n  = Integer.parseInt(sv);
										} catch (NumberFormatException e) {  }
								}
								else
								{
									n = SearchAndGetVoiceNumber(tmp_melody, node, nst, n);
								}
							}
						}
					}
					else
					{
						// An unvoiced element that does not follow a backup keeps the current
						// voice unless its staff differs from the last voiced element's, in which
						// case a search is made.
						NodeList node_staffs = ((Element)node).getElementsByTagName("staff");
						if( node_staffs.getLength() != 0 )
						{
							String nst = node_staffs.item(0).getFirstChild().getNodeValue();
							if( !S_pre_staff.equals(nst) )
							{
								n = SearchAndGetVoiceNumber(tmp_melody, node, nst, n);
							}
						}
					}
					// Extends the voice's length to this element's end; elements without d-end
					// count as 0.
					int d = GetDEnd( node );
					if( dur[n] < d ) dur[n] = d;
					cur_np = GetNotePosition(node);
					// Removing the node shortens the live child list, so each path below steps i
					// back to read the next element at the same index.
					node.getParentNode().removeChild(node);
					// The node is earlier than the last one appended, so it is inserted before the
					// first node in the voice with a larger position. For example, 4800003 lands
					// before 4800005.
					if( cur_np <= note_position[n] )
					{
						// insert in position order among the nodes already in the voice
						int ic = 0;
						NodeList nodes_in_voice = voice[n].getChildNodes();
						Node node_in = null;
						for(ic = 0; ic < nodes_in_voice.getLength(); ic++)
						{
							node_in = nodes_in_voice.item(ic);
							int np = GetNotePosition(node_in);
							if( np > cur_np ) break;
						}
						voice[n].insertBefore(node, node_in);
						i--;
						continue;
					}
					// The in-order case: the node is appended and becomes the voice's latest
					// position.
					voice[n].appendChild(node);
					i--;
					note_position[n] = cur_np;
				}
				// Leftovers such as backups and forwards are dropped together with the tmp-melody.
				tmp_melody.getParentNode().removeChild(tmp_melody);		// eliminating the tmp node

				// Voice melodies are appended to the measure in ascending voice order, each
				// carrying its length in dur.
				for(i = 0; i < MAX_NUM_VOICE; i++)
				{
					if(voice[i] != null)
					{
						((Element) voice[i]).setAttribute("dur", String.valueOf(dur[i]) );
						measure.appendChild(voice[i]);
					}
				}
			}
			
			// Runs once per part after all its measures are dealt. A part with three or more
			// staves is split into one part per staff, and its melodies move to those parts.
			CreatPartsAndMeasures(xmldoc, part);

		}
		
		// The second phase also visits the parts added by the split, since the parts list is live.
		for(p = 0; p < parts.getLength(); p++) {
			Element part = (Element)parts.item(p);

			NodeList measures = part.getElementsByTagName("measure");
			// Rechecks each part. Split parts have lost their staves elements, so they come back
			// as single-staff parts with dan picked by chord_order or clef.
			piano = CheckPartType(part);
			if( piano ) {
				// Rebuilds staff[] for multi-staff parts from the voice/staff pairs in the part's
				// measures before melodies are placed by staff.
				CheckStaves(part);
			}
			// Hand for single-staff parts: dan decides first, then the first clef in the first
			// measure overrides it, "F" for the left hand and anything else for the right.
			int h = 0;
			if( dan == -1) h = 1;
			NodeList clefs = ((Element)measures.item(0)).getElementsByTagName("clef");
			if(clefs.getLength() > 0) {
				Node clef = clefs.item(0);
				String sc = clef.getFirstChild().getNodeValue();
				if(sc.equals("F")) { h = 1; }	// lefthand
				else { h = 0; }					// righthand
			}
			for(m = 0; m < measures.getLength(); m++) {
				Element measure = (Element)measures.item(m);
				NodeList melodies = measure.getElementsByTagName("melody");
				hand[0] = measure.getElementsByTagName("righthand").item(0);
				hand[1] = measure.getElementsByTagName("lefthand").item(0);
				// Each measure gets a new measure_duration whose attributes summarise both hands.
				Node measure_dur = xmldoc.createElement("measure_duration");

				int dur = 0;
				int left_dur_NFtotal = 0;
				int right_dur_NFtotal = 0;
				int left_dur_max = 0;
				int right_dur_max = 0;
				
				// Multi-staff parts place each melody by its voice's staff: staff 1 goes to the
				// right hand and staff 2 to the left.
				if(piano) {
					for(i = 0; i < melodies.getLength(); i++ ) {
						Node melody = melodies.item(i);
						v = Integer.parseInt(((Element)melody).getAttribute("voice"));
					// For TypeMelody 6, the staff is taken from the first staff element whose note
					// contains a rest, or from the first staff when none does.
					if(para.TypeMelody == 6 ) {
						NodeList staves = ((Element)melody).getElementsByTagName("staff");
						if( staves.getLength() != 0 ) {
							for(j = 0; j < staves.getLength(); j++ ) {
								// use the staff which has rest
								NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
								if(rests.getLength() != 0) { break; }
							}
							if( staves.getLength() == j ) { j = 0;	}
							staff[v] = staves.item(j).getFirstChild().getNodeValue();
						}
					}
					
					int sts;
					// If the staff text for this voice does not parse, the mapping is rebuilt from
					// the melody's own voice/staff pairs. If that fills nothing, the melody is
					// skipped with a console message.
					try { sts = Integer.parseInt(staff[v]) - 1; }
					catch(NumberFormatException e) {
						staff[v] = "";	// wrong number
						if(CheckStavesInMeasure(melody) == false) {
							int v_nums = ((Element)melody).getElementsByTagName("voice").getLength();
							int s_nums = ((Element)melody).getElementsByTagName("staff").getLength();
							System.out.println("false: v = " + v_nums + ", s = " + s_nums);
							continue;
						}
						sts = Integer.parseInt(staff[v]) - 1;
					}
						// The right hand appends and the left hand prepends, so the left hand
						// holds its melodies in reverse order of arrival.
						if( sts == 0 ) { 
							hand[sts].appendChild( melody );
						}
						else {
							hand[sts].insertBefore(melody, hand[sts].getFirstChild());
						}
					// A missing or non-numeric dur counts as 0 in the hand totals.
					int d = 0;
					try { d = Integer.parseInt(((Element)melody).getAttribute("dur"));}
					catch (NumberFormatException e) {}
						if( sts == 0 ) {						
							right_dur_NFtotal += d;
							if( right_dur_max < d ) right_dur_max = d;
						}
						else {
							left_dur_NFtotal += d;
							if( left_dur_max < d ) left_dur_max = d;
						}
					}
				}
				else {
					// Single-staff parts put every melody into the hand chosen above; the other
					// hand is marked type="dummy".
					for(i = 0; i < melodies.getLength(); i++ ) {
						Node melody = melodies.item(i);
						if( h == 0 ) {
							hand[h].appendChild( melody );
						}
						else {
							hand[h].insertBefore(melody, hand[h].getFirstChild());
						}
						int d = 0;
						try {d = Integer.parseInt(((Element)melody).getAttribute("dur")); }
						catch (NumberFormatException e) {}
						if( h == 0 ) {
						right_dur_NFtotal += d;
						if( right_dur_max < d )
							right_dur_max = d;
						}
						else {
							left_dur_NFtotal += d;
							if( left_dur_max < d ) left_dur_max = d;
						}
					}
					((Element)hand[(h + 1)%2]).setAttribute("type", "dummy");		// the other hand is unused
				}
				
				// The measure length is the longer of the hands' longest melodies. For example,
				// right melodies of 1920 and 960 with a left melody of 1920 give dur 1920,
				// right_dur_NFtotal 2880 and left_dur_NFtotal 1920.
				dur = right_dur_max;
				if(dur < left_dur_max) dur = left_dur_max;
				
				((Element)measure_dur).setAttribute("dur", String.valueOf(dur) );
				((Element)measure_dur).setAttribute("left_dur_NFtotal", String.valueOf(left_dur_NFtotal) );
				((Element)measure_dur).setAttribute("left_dur_max", String.valueOf(left_dur_max) );
				((Element)measure_dur).setAttribute("right_dur_NFtotal", String.valueOf(right_dur_NFtotal) );
				((Element)measure_dur).setAttribute("right_dur_max", String.valueOf(right_dur_max) );
				// Inserting it as the first child is what ReconstrutForward expects, since it
				// reads the first measure_duration of the measure.
				measure.insertBefore(measure_dur, measure.getFirstChild());
			}
		}
	}

	// voice of an element on staff nst that starts or ends where node ends
	private int SearchAndGetVoiceNumber(Node tmp_melody, Node node, String nst, int n)
	{
		// Returns the first parseable voice of the first element that qualifies, scanning
		// tmp_melody's staff elements in document order. When nothing matches, the passed-in n
		// comes back unchanged. GetDStart returns 99999 when d-start is missing, so an element
		// without a start can match only through its end.
		NodeList tmp_staffs = ((Element)tmp_melody).getElementsByTagName("staff");
		int d_node = GetDEnd( node );
		for(int is = 0; is < tmp_staffs.getLength(); is++)
		{
			Node tmp_staff = tmp_staffs.item(is);
			String s_tmp_staff = tmp_staff.getFirstChild().getNodeValue();
			if( s_tmp_staff.equals(nst) &&
				( (d_node == GetDStart(tmp_staff.getParentNode())) || (d_node == GetDEnd(tmp_staff.getParentNode())) ) )
			{
				NodeList vv_ins = ((Element)tmp_staff.getParentNode()).getElementsByTagName("voice");
				if( vv_ins.getLength() >= 1 )
				{
					String sv = vv_ins.item(0).getFirstChild().getNodeValue();
					try {
						n = Integer.parseInt(sv);
						return n;
					} catch (NumberFormatException e) { }
				}
			}
		}
		return n;
	}

	/**
	 * Fills empty staff[] entries from the voice/staff pairs under the given node; entries already
	 * set are not overwritten. Returns false when the node has no voice or when no new entry was
	 * filled, and true otherwise.
	 */
	private boolean CheckStavesInMeasure(Node measure)
	{
		NodeList voices = ((Element)measure).getElementsByTagName("voice");
		if( voices.getLength() < 1 ) return false;
		boolean zero = true;
		for(int v = 0; v < voices.getLength(); v++)
		{
			try {
				Node voice = voices.item(v);
				NodeList staves = ((Element)voice.getParentNode()).getElementsByTagName("staff");
				if( staves.getLength() != 0 )
				{
					Node Staff = staves.item(0);
					String S_staff = Staff.getFirstChild().getNodeValue();
					String s_v = voice.getFirstChild().getNodeValue();
					if( !S_staff.equals("") && !s_v.equals("") )
					{
						int v0 = Integer.parseInt(s_v);
						if( staff[v0].equals("") )
						{
							staff[v0] = S_staff;
							zero = false;
						}
					}
				}
			} catch (NumberFormatException e) { }
		}
		if( zero ) return false;
		return true;
	}

	/**
	 * Clears the whole staff[] mapping, then fills it from the measures of the part in order,
	 * taking for each voice the staff of the first note that carries both. It stops once the
	 * number of mapped voices reaches the current measure's staves attribute, which counts as 1
	 * when absent.
	 */
	private void CheckStaves(Node part)
	{
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		for(int s = 0; s < staff.length; s++) {
			staff[s] = "";
		}
		int s_total = 0;
		for(int m = 0; m < measures.getLength(); m++)
		{
			Node measure = measures.item(m);
			String s_num = ((Element)measure).getAttribute("staves");
			// A measure without a staves attribute allows one mapped voice before the scan ends.
			if( s_num.equals("") ) s_num = "1";
			try {
				int sn = Integer.parseInt(s_num);
				NodeList voices = ((Element)measure).getElementsByTagName("voice");
				for(int v = 0; v < voices.getLength(); v++)
				{
					try {
						Node voice = voices.item(v);
						NodeList staves = ((Element)voice.getParentNode()).getElementsByTagName("staff");
						if( staves.getLength() != 0 )
						{
							Node Staff = staves.item(0);
							String S_staff = Staff.getFirstChild().getNodeValue();
							// An empty staff text is read as staff "1".
							if( S_staff.equals("") ) S_staff = "1";
							String s_v = voice.getFirstChild().getNodeValue();
							if( !s_v.equals("") )
							{
								int v0 = Integer.parseInt(s_v);
								if( staff[v0].equals("") )
								{
									staff[v0] = S_staff;
									s_total++;
									// With staves="2", for instance, the scan returns as soon as
									// two distinct voices have been mapped, even in the first
									// measure.
									if( s_total >= sn ) return;
								}
							}
						}
					} catch (NumberFormatException e) { }
				}
			} catch (NumberFormatException e) { }
		}
	}

	private void MakingHandsAndVoices_Org(Document xmldoc, exec_paramter para)
	{
		int i, j, p, m;
		int v, n;
		int first_voice;
		int cur_np;
		String name;

		RemovePartsWithoutAnyVoiceAndWithNoprint(xmldoc);

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(p = 0; p < parts.getLength(); p++)
		{
			Node part = parts.item(p);
			piano = CheckPartType(part);
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			for(i = 0; i < MAX_NUM_VOICE; i++) {
				staff[i] = "";
			}
			for(m = 0; m < measures.getLength(); m++)
			{
				Element measure = (Element)measures.item(m);

				NodeList tmps = ((Element)measure).getElementsByTagName("tmp-melody");
				if( tmps.getLength() == 0 ) return;
				Element tmp_melody = (Element)tmps.item(0);

				NodeList voices = ((Element)tmp_melody).getElementsByTagName("voice");

				int max = 0;
				first_voice = -1;
				for(i = 0; i < MAX_NUM_VOICE; i++)
				{
					num[i] = 0;
					voice[i] = null;
					dur[i] = 0;
					note_position[i] = -1;
				}
				for(i = 0; i < voices.getLength(); i++) {
					String sv = voices.item(i).getFirstChild().getNodeValue();
					try { n  = Integer.parseInt(sv);
						if(first_voice == -1) first_voice = n;
						if( max < n  ) max = n;
						if( n <= MAX_NUM_VOICE -1 ) {
							num[n] += 1;
							if(staff[n].equals("")) {
								NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
								if(sts.getLength() != 0) {
									staff[n] = sts.item(0).getFirstChild().getNodeValue();
								}
							}
						}
					} catch (NumberFormatException e) { continue; }
				}
				if( max > MAX_NUM_VOICE -1 )
				{
					MAX_NUM_VOICE = max + 1;
					num = new int[MAX_NUM_VOICE];
					staff = new String[MAX_NUM_VOICE];
					voice = new Node[MAX_NUM_VOICE];
					dur = new int[MAX_NUM_VOICE];
					note_position = new int[MAX_NUM_VOICE];
					max = 0;
					first_voice = -1;
					for(i = 0; i < MAX_NUM_VOICE; i++)
					{
						num[i] = 0;
						voice[i] = null;
						dur[i] = 0;
						note_position[i] = -1;
						staff[i] = "";
					}
					for(i = 0; i < voices.getLength(); i++)
					{
						String sv = voices.item(i).getFirstChild().getNodeValue();
						try {
							n  = Integer.parseInt(sv);
							if( first_voice == -1 ) first_voice = n;
							if( max < n  ) max = n;
							if( n < MAX_NUM_VOICE ) num[n] += 1;
							if( staff[n].equals(""))
							{
								NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
								if(sts.getLength() != 0)
								{
									staff[n] = sts.item(0).getFirstChild().getNodeValue();
								}
							}
						} catch (NumberFormatException e)
						{
							continue;
						}
					}
				}

				if( first_voice == -1 ) num[1]++;
				j = 0;
				for( i = 0; i < MAX_NUM_VOICE; i++ )
				{
					if( num[i] > 0 )
					{
						voice[i] = xmldoc.createElement("melody");
						((Element) voice[i]).setAttribute("voice", String.valueOf(i) );
						((Element) voice[i]).setAttribute("NumAchord", String.valueOf(j++) );
					}
				}
				NodeList nodes = tmp_melody.getChildNodes();
				if( first_voice == -1 ) {
					NodeList fws = ((Element)tmp_melody).getElementsByTagName("forward");
					if( fws.getLength() > 0 )
					{
						for(i = 0; i < fws.getLength(); i ++ )
						{
							Node node = fws.item(i);
							Node mk_voice = xmldoc.createElement("voice");
							mk_voice.appendChild(xmldoc.createTextNode( "1" ));
							node.appendChild( mk_voice );
						}
					}
				}

				n = first_voice;
				if( ( voices.getLength() == 0 ) && ( n == -1 )) n = 1;
				boolean after_backup = false;
				try { if( voices.getLength() != 0 ) n  = Integer.parseInt( voices.item(0).getFirstChild().getNodeValue() ); } catch (NumberFormatException e) {  }
				for(i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					name = node.getNodeName();
					if( name.equals("#text") ) { continue; }
					if( name.equals("backup") )
					{
						after_backup = true;
						continue;
					}
					if( (first_voice != -1) && (name.equals("forward")) ) continue;

					NodeList voices_in_note = ((Element)node).getElementsByTagName("voice");
					if( voices_in_note.getLength() != 0 )
					{
						after_backup = false;
						Node v_in = voices_in_note.item(0);
						String sv = v_in.getFirstChild().getNodeValue();
						try { n  = Integer.parseInt(sv);
							} catch (NumberFormatException e) {  }
					}
					else if(after_backup)
					{
						Node next_note = GetNextNoteOrChordOrBackup(node);
						if( next_note != null )
						{
							after_backup = false;
							NodeList next_voices = ((Element)next_note).getElementsByTagName("voice");
							if( next_voices.getLength() != 0 )
							{
								Node v_in = next_voices.item(0);
								String sv = v_in.getFirstChild().getNodeValue();
								try { n  = Integer.parseInt(sv);
									} catch (NumberFormatException e) {  }
							}
						}
					}
					int d = GetDEnd( node );
					if( dur[n] < d ) dur[n] = d;
					cur_np = GetNotePosition(node);
					node.getParentNode().removeChild(node);
					if( cur_np <= note_position[n] )
					{
						int ic = 0;
						NodeList nodes_in_voice = voice[n].getChildNodes();
						Node node_in = null;
						for(ic = 0; ic < nodes_in_voice.getLength(); ic++)
						{
							node_in = nodes_in_voice.item(ic);
							int np = GetNotePosition(node_in);
							if( np > cur_np ) break;
						}
						voice[n].insertBefore(node, node_in);
						continue;
					}
					voice[n].appendChild(node);
					i--;
					note_position[n] = cur_np;
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);

				for(i = 0; i < MAX_NUM_VOICE; i++)
				{
					if(voice[i] != null)
					{
						((Element) voice[i]).setAttribute("dur", String.valueOf(dur[i]) );
						measure.appendChild(voice[i]);
					}
				}
			}
			
			CreatPartsAndMeasures(xmldoc, part);

			for(m = 0; m < measures.getLength(); m++) {
				Element measure = (Element)measures.item(m);
				NodeList melodies = measure.getElementsByTagName("melody");
				hand[0] = measure.getElementsByTagName("righthand").item(0);
				hand[1] = measure.getElementsByTagName("lefthand").item(0);
				Node measure_dur = xmldoc.createElement("measure_duration");

				int dur = 0;
				int left_dur_NFtotal = 0;
				int right_dur_NFtotal = 0;
				int left_dur_max = 0;
				int right_dur_max = 0;
				
				if(piano) {
					for(i = 0; i < melodies.getLength(); i++ ) {
						Node melody = melodies.item(i);
						v = Integer.parseInt(((Element)melody).getAttribute("voice"));
						if(para.TypeMelody == 6 ) {
							NodeList staves = ((Element)melody).getElementsByTagName("staff");
							if( staves.getLength() != 0 ) {
								for(j = 0; j < staves.getLength(); j++ ) {
									NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
									if(rests.getLength() != 0) { break; }
								}
								if( staves.getLength() == j ) { j = 0;	}
								staff[v] = staves.item(j).getFirstChild().getNodeValue();
							}
						}
						int sts = Integer.parseInt(staff[v]) - 1;
						if( sts == 0 ) { 
							hand[sts].appendChild( melody );
						}
						else {
							hand[sts].insertBefore(melody, hand[sts].getFirstChild());
						}
						int d = 0;
						try { d = Integer.parseInt(((Element)melody).getAttribute("dur"));}
						catch (NumberFormatException e) {}
						if( sts == 0 ) {						
							right_dur_NFtotal += d;
							if( right_dur_max < d ) right_dur_max = d;
						}
						else {
							left_dur_NFtotal += d;
							if( left_dur_max < d ) left_dur_max = d;
						}
					}
				}
				else {
					int h = 0;
					if( dan == -1) { h = 1; }	// lefthand
					for(i = 0; i < melodies.getLength(); i++ ) {
						Node melody = melodies.item(i);
						if( h == 0 ) {
							hand[h].appendChild( melody );
						}
						else {
							hand[h].insertBefore(melody, hand[h].getFirstChild());
						}
						int d = 0;
						try {d = Integer.parseInt(((Element)melody).getAttribute("dur")); }
						catch (NumberFormatException e) {}
						if( h == 0 ) {
							right_dur_NFtotal += d;
							if( right_dur_max < d ) right_dur_max = d;
						}
						else {
							left_dur_NFtotal += d;
							if( left_dur_max < d ) left_dur_max = d;
						}
					}
					((Element)hand[(h + 1)%2]).setAttribute("type", "dummy");
				}
				
				dur = right_dur_max;
				if(dur < left_dur_max) dur = left_dur_max;
				
				((Element)measure_dur).setAttribute("dur", String.valueOf(dur) );
				((Element)measure_dur).setAttribute("left_dur_NFtotal", String.valueOf(left_dur_NFtotal) );
				((Element)measure_dur).setAttribute("left_dur_max", String.valueOf(left_dur_max) );
				((Element)measure_dur).setAttribute("right_dur_NFtotal", String.valueOf(right_dur_NFtotal) );
				((Element)measure_dur).setAttribute("right_dur_max", String.valueOf(right_dur_max) );
				measure.insertBefore(measure_dur, measure.getFirstChild());
			}
		}
	}

	/**
	 * Returns the d-end attribute as an int, or 0 when it is missing or not numeric.
	 */
	private int GetDEnd( Node node )
	{
		int end = 0;
		try {
			end  = Integer.parseInt(((Element)node).getAttribute("d-end"));
		} catch (NumberFormatException e) { }
		return end;
	}

	/**
	 * Returns d-start as an int, or 99999 when it is missing or not numeric, so such elements
	 * rarely equal a real end time.
	 */
	private int GetDStart( Node node )
	{
		int end = 99999;
		try {
			end = Integer.parseInt(((Element)node).getAttribute("d-start"));
		} catch (NumberFormatException e) { }
		return end;
	}

	/**
	 * Packs start time and sequence into one sort key, with start dominating. d-start 480 and
	 * sequence 3 give 4800003. The order holds while sequence numbers stay below 10000. When
	 * d-start fails to parse, sequence is not read either and the key is 0.
	 */
	private int GetNotePosition( Node node )
	{
		int end = 0;
		int start = 0;
		int seq = 0;
		try {
			start = Integer.parseInt(((Element)node).getAttribute("d-start"));
			seq = Integer.parseInt(((Element)node).getAttribute("sequence"));
		} catch (NumberFormatException e) { }
		return start * 10000 + seq;
	}

	
	/**
	 * Splits a part with three or more staves into one part per staff and returns whether it did.
	 * New parts get id "<id>-<n>", empty measures carrying the original measure attributes, and a
	 * cloned score-part whose name gets "-<n>". Clefs are sorted to their staff, melodies move to
	 * the part of their voice's staff with their staff text rewritten, and staves elements are
	 * removed from all of them.
	 */
	private boolean CreatPartsAndMeasures(Document xmldoc, Node part)
	{
		int ep, m, v, sts, c, me;
		int b, s;
		String snum, id, part_n;
		String abc = "";

		int num_staves = CheckNumStaves(part);
		// Parts with one or two staves are left alone and reported as not split.
		if( num_staves < 3 )
			return false;

		// The split parts are processed as single-staff parts from here; the second phase
		// recomputes this flag per part anyway.
		piano = false;
		Node[] each_part = new Node[num_staves];
		each_part[0] = part;
		((Element)part).setAttribute("number", "0");

		id = ((Element)part).getAttribute("id");
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		int num_measure = measures.getLength();

		NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		int sp;
		// Finds the score-part whose id matches the part, or the last score-part when none
		// matches.
		for(sp = 0; sp <score_parts.getLength(); sp++)
		{
			score_part = score_parts.item(sp);
			if( ((Element)score_part).getAttribute("id").equals(id) ) break;
		}
		// Every clone is inserted before this same node, so the clones end up right after the
		// original in order 1, 2, 3. A null reference appends them at the end of the list.
		Node score_part_next = score_part.getNextSibling();
// score_part_next may be NULL
		Node score_part_add;
		Node[] p_name = new Node[num_staves];

		p_name[0] = ((Element)score_part).getElementsByTagName("part-name").item(0);
		for(ep = 1; ep<each_part.length; ep++)
		{
			each_part[ep] = xmldoc.createElement("part");
			// Each new part goes directly after the previous one, so the parts follow staff order.
			part.getParentNode().insertBefore(each_part[ep],each_part[ep-1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number", String.valueOf(ep) );
			((Element)each_part[ep]).setAttribute("id", ((Element)part).getAttribute("id") + "-" + String.valueOf(ep));

			// The score-part is deep-cloned, so each new part inherits the original's settings and
			// only its id and name change.
			score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id", id + "-" + String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			p_name[ep] = part_names.item(0);
			part_n = part_names.item(0).getFirstChild().getNodeValue();
			part_names.item(0).getFirstChild().setNodeValue(part_n+"-"+String.valueOf(ep));
			score_part.getParentNode().insertBefore(score_part_add, score_part_next);
			
		}

		NodeList[] meas = new NodeList[num_staves];
		meas[0] = measures;
		for(ep = 1; ep < num_staves; ep++)
		{
			for(m = 0; m < num_measure; m++)
			{
				Node measure_org = measures.item(m);
				// A shallow clone copies the measure's attributes, such as its number, but none of
				// its children.
				Node measure_new = measure_org.cloneNode(false);
				
				// Only children named attribute are copied into the new measure, together with the
				// clefs they hold.
				NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
				for(int a1 = 0; a1<attri_orgs.getLength(); a1++)
				{
					measure_new.appendChild( attri_orgs.item(a1).cloneNode(true));
				}
				Node r_hand = xmldoc.createElement("righthand");
				measure_new.appendChild(r_hand);
				Node l_hand = xmldoc.createElement("lefthand");
				measure_new.appendChild(l_hand);
				each_part[ep].appendChild(measure_new);
			}
		}
		// For each staff, the staff text its melodies will carry: "1" for a G or C clef and "2"
		// for any other clef.
		String[] clefs = new String[num_staves];
		for(ep = 0; ep < num_staves; ep++)
		{
			clefs[ep] = "1";
		}
		NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
		String num = ((Element)cls.item(0)).getAttribute("number");
		String cl_GF= cls.item(0).getFirstChild().getNodeValue();
		String  n_staff = "1";
		if( ! (cl_GF.equals("G") || cl_GF.equals("C") ) ) n_staff = "2";
		// When the first clef has no number attribute, all staves take the first clef's rule;
		// otherwise the ep-th clef of the part decides for staff ep.
		if( num.equals("") )
		{
			for(ep = 0; ep < num_staves; ep++)
			{
				clefs[ep] = n_staff;
			}
		}
		else
		{
			for(ep = 0; ep < num_staves; ep++)
			{
				cl_GF= cls.item(ep).getFirstChild().getNodeValue();
				n_staff = "1";
				if( !( cl_GF.equals("G")  || cl_GF.equals("C")  ) ) n_staff = "2";
				clefs[ep] = n_staff;
			}
		}
		for(ep = 0; ep <meas.length;ep++)
		{
			// The new parts' measures are looked up only now, after they have been filled.
			if(ep!=0) meas[ep] = ((Element)each_part[ep]).getElementsByTagName("measure");
			boolean first = true;
			for(int i=0;i<num_measure;i++){
				Node measure= meas[ep].item(i);
				NodeList c_clefs = ((Element)measure).getElementsByTagName("clef");
				for(c = 0; c < c_clefs.getLength(); ++c)
				{
					Node clf = c_clefs.item(c);
					snum = ((Element)clf).getAttribute("number");
					if( !snum.equals("") )	
					{
						// A numbered clef is kept only in the part for its staff, number ep + 1,
						// and loses its number there; clefs of other staves are removed, with c
						// stepped back because the live list shrank.
						if( snum.equals( String.valueOf(ep + 1)) )
						{
							((Element)clf).removeAttribute("number");
							// append the first clef of this staff to the part name
							if(first){
								// The first kept clef of each staff appends its text to that
								// part's name, for example "Piano-2 F".
								abc = clf.getFirstChild().getNodeValue();	
								part_n = p_name[ep].getFirstChild().getNodeValue();
								p_name[ep].getFirstChild().setNodeValue(part_n + " " + abc);
								first = false;
							}
						}
						else
						{
							clf.getParentNode().removeChild(clf);
							c--;
						}
					}
				}
			}
		}

		// Copies barlines across melodies before any melody moves, so every melody, and therefore
		// every split part, receives the measure's barlines.
		CopyBarlineToOtherMelodies(meas[0]);
		for(m = 0; m < num_measure; m++)
		{
			NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
			for(me = 0; me < melodies.getLength(); me++)
			{
				Node melody = melodies.item(me);
				v = Integer.parseInt(((Element)melody).getAttribute("voice"));
			// The voice's staff picks the target part, staff 1 staying in the original. A melody
			// moved away leaves the live list, so me steps back.
			sts = Integer.parseInt(staff[v]) - 1 ;
			if(sts != 0) {
				meas[sts].item(m).appendChild( melody );
				me--;
			}
				NodeList stfs = ((Element)melody).getElementsByTagName("staff");
				for(s = 0; s < stfs.getLength(); s++)
				{
					Node stf = stfs.item(s);
					// Every staff element inside the melody is rewritten to that staff's value,
					// "1" or "2", so the single-staff part reads as a plain treble or bass staff.
					stf.getFirstChild().setNodeValue(clefs[sts]);
					abc = stf.getFirstChild().getNodeValue();
				}
			}
		}
		
		// keep only the first barline of each measure
		for (ep=0;ep<num_staves;ep++){
			// Keeps only the first barline in document order in each measure of every split part;
			// the live list shrinks with each removal, so b steps back.
			NodeList meaes = ((Element)each_part[ep]).getElementsByTagName("measure");
			for(m=0;m<meaes.getLength();m++){
				NodeList bares = ((Element)meaes.item(m)).getElementsByTagName("barline");
				for(b=1;b<bares.getLength();b++){
					Node bar = bares.item(b);
					bar.getParentNode().removeChild(bar);
					b--;
				}
			}
		}
		
		for(ep = 0; ep < num_staves; ep++)
		{
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			// The paired decrement and increment leave s at 0, so each pass removes the first
			// entry of the live list until no staves element is left.
			for(s = 0; s < staves.getLength(); s--,s++)
			{
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
			abc = "";
		}
		return true;
	}
	
	private boolean CreatPartsAndMeasures_org1(Document xmldoc, Node part)
	{
		int ep, m, j, v, sts, c, me;
		int s;
		String snum, id, part_n;
		String abc = "";

		int num_staves = CheckNumStaves(part);
		if( num_staves < 3 ) return false;

		piano = false;
		Node[] each_part = new Node[num_staves];
		each_part[0] = part;
		((Element)part).setAttribute("number", "0");

		id = ((Element)part).getAttribute("id");
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		int num_measure = measures.getLength();

		NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		int sp;
		for(sp = 0; sp <score_parts.getLength(); sp++)
		{
			score_part = score_parts.item(sp);
			if( ((Element)score_part).getAttribute("id").equals(id) ) break;
		}
		Node score_part_next = score_part.getNextSibling();		// score_part_next may be NULL

		for(ep = 1; ep<each_part.length; ep++)
		{
			each_part[ep] = xmldoc.createElement("part");
			part.getParentNode().insertBefore(each_part[ep],each_part[ep-1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number", String.valueOf(ep) );
			((Element)each_part[ep]).setAttribute("id", ((Element)part).getAttribute("id") + "-" + String.valueOf(ep));
			Node score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id", id + "-" + String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			part_n = part_names.item(0).getFirstChild().getNodeValue();
			part_names.item(0).getFirstChild().setNodeValue(part_n+"-"+String.valueOf(ep));
			score_part.getParentNode().insertBefore(score_part_add, score_part_next);
		}

		NodeList[] meas = new NodeList[num_staves];
		meas[0] = measures;
		for(ep = 1; ep < num_staves; ep++) {
			for(m = 0; m < num_measure; m++) {
				Node measure_org = measures.item(m);
				Node measure_new = measure_org.cloneNode(false);
				
				NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
				for(int a1 = 0; a1<attri_orgs.getLength(); a1++) {
					measure_new.appendChild( attri_orgs.item(a1).cloneNode(true));
				}
				Node r_hand = xmldoc.createElement("righthand");
				measure_new.appendChild(r_hand);
				Node l_hand = xmldoc.createElement("lefthand");
				measure_new.appendChild(l_hand);
				each_part[ep].appendChild(measure_new);
				measure_new.appendChild(xmldoc.createElement("tmp-melody"));
			}
			meas[ep] = ((Element)each_part[ep]).getElementsByTagName("tmp-melody");
		}

		String[] clefs = new String[num_staves];
		for(ep = 0; ep < num_staves; ep++) clefs[ep] = "1";
		NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
		String num = ((Element)cls.item(0)).getAttribute("number");
		String cl_GF= cls.item(0).getFirstChild().getNodeValue();
		String  n_staff = "1";
		if( ! (cl_GF.equals("G") || cl_GF.equals("C") ) ) n_staff = "2";
		if( num.equals("") ) {
			for(ep = 0; ep < num_staves; ep++) { clefs[ep] = n_staff; }
		}
		else {
			for(ep = 0; ep < num_staves; ep++) {
				cl_GF= cls.item(ep).getFirstChild().getNodeValue();
				n_staff = "1";
				if( !( cl_GF.equals("G")  || cl_GF.equals("C")  ) ) n_staff = "2";
				clefs[ep] = n_staff;
			}
		}
		
		for(ep = 0; ep <meas.length;ep++) {
			for(m = 0; m < num_measure; m++) {
				Node measure = meas[ep].item(m);
				if(ep != 0) measure = meas[ep].item(m).getParentNode();
				NodeList c_clefs = ((Element)measure).getElementsByTagName("clef");
				for(c = 0; c < c_clefs.getLength(); ++c ) {
					Node clf = c_clefs.item(c);
					snum = ((Element)clf).getAttribute("number");
					if(  !snum.equals("") )  {
						if(  snum.equals( String.valueOf(ep + 1)) ) {
							((Element)clf).removeAttribute("number");
						}
						else {
							clf.getParentNode().removeChild(clf);
							c--;
						}
					}
				}
			}
		}

		CopyBarlineToOtherMelodies(meas[0]);
		for(m = 0; m < num_measure; m++) {
			NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
			for(me = 0; me < melodies.getLength(); me++) {
				Node melody = melodies.item(me);
				v = Integer.parseInt(((Element)melody).getAttribute("voice"));
				if(parameter.TypeMelody == 6 ) {
					NodeList staves = ((Element)melody).getElementsByTagName("staff");
					if( staves.getLength() != 0 ) {
						for(j = 0; j < staves.getLength(); j++) {
				// use the staff which has rest
							NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
							if(rests.getLength() != 0) break;
						}
						if( staves.getLength() == j ) j = 0;
						staff[v] = staves.item(j).getFirstChild().getNodeValue();
					}
				}
				sts = Integer.parseInt(staff[v]) - 1 ;
				System.out.println("(" + v + "," + sts + ") " + meas[sts].item(m));
				if(sts != 0) {
					meas[sts].item(m).appendChild( melody );
					me--;
				}
				NodeList stfs = ((Element)melody).getElementsByTagName("staff");
				for(s = 0; s < stfs.getLength(); s++) {
					Node stf = stfs.item(s);
					stf.getFirstChild().setNodeValue(clefs[sts]);
					abc = stf.getFirstChild().getNodeValue();
				}
			}
		}
		for(ep = 0; ep < num_staves; ep++) {
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			for(s = 0; s < staves.getLength(); s--,s++) {
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
			abc = "";
		}
		return true;
	}

	/**
	 * For each measure with barlines, every barline found inside a melody is deep-copied into each
	 * other melody. A barline with d-start "0" goes first and any other goes last. Positions are
	 * recorded before copying, so copies are never copied again.
	 */
	private void CopyBarlineToOtherMelodies(NodeList meas) {
		for(int m = 0; m < meas.getLength(); ++m){
			Node measure = meas.item(m);
			NodeList barlines = ((Element)measure).getElementsByTagName("barline");
			int num_bar = barlines.getLength();
			if( num_bar == 0 ) { continue; }
			Node barline[] = new Node[num_bar];
			// Records the index of the melody each barline came from, so a barline is not copied
			// back into its own melody.
			int mel[] = new int[num_bar];
			NodeList melodies = ((Element)measure).getElementsByTagName("melody");
			int b1 = 0;
			for(int me = 0; me < melodies.getLength(); me++) {
				Node melody = melodies.item(me);
				barlines =((Element)melody).getElementsByTagName("barline");
				for(int b = 0; b < barlines.getLength(); b++){
					barline[b1] = barlines.item(b);
					mel[b1] = me;
					b1++;
				}
			}
			for(int b = 0; b < num_bar; b++ ) {
				Node bar_b = barline[b];
				for(int me = 0; me < melodies.getLength(); me++ ) {
					if(mel[b] != me ) {
						Node melody = melodies.item(me);
						if(((Element)bar_b).getAttribute("d-start").equals("0")) {
							melody.insertBefore(bar_b.cloneNode(true), melody.getFirstChild());
						}
						else {
							melody.appendChild(bar_b.cloneNode(true));
						}
					}
				}
			}
		}
	}

	private void CreatPartsAndMeasures_org(Document xmldoc, Node part) {
		int ep, m;
		String abc = "";
		
		int num_staves = CheckNumStaves(part);
		if( num_staves < 3 )
			return;

		Node[] each_part = new Node[num_staves];
		each_part[0] = part;
		((Element)part).setAttribute("number", "0");

		String id = ((Element)part).getAttribute("id");
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		int num_measure = measures.getLength();

		NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		int sp;
		for(sp = 0; sp <score_parts.getLength(); sp++) {
			score_part = score_parts.item(sp);
			if( ((Element)score_part).getAttribute("id").equals(id) ) break;
		}
		Node score_part_next = score_part.getNextSibling();
// score_part_next may be NULL
		for(ep = 1; ep<each_part.length; ep++) {
			each_part[ep] = xmldoc.createElement("part");
			part.getParentNode().insertBefore(each_part[ep],each_part[ep-1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number", String.valueOf(ep) );
			((Element)each_part[ep]).setAttribute("id", ((Element)part).getAttribute("id") + "-" + String.valueOf(ep));
			Node score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id", id + "-" + String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			String part_n = part_names.item(0).getFirstChild().getNodeValue();
			part_names.item(0).appendChild( xmldoc.createTextNode(part_n+"-"+String.valueOf(ep)) );	
			score_part.getParentNode().insertBefore(score_part_add, score_part_next);
		}

		NodeList[] meas = new NodeList[num_staves];
		meas[0] = measures;
		for(ep = 1; ep < num_staves; ep++) {
			for(m = 0; m < num_measure; m++) {
				Node measure_org = measures.item(m);
				Node measure_new = measure_org.cloneNode(false);
				NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
				for(int a1 = 0; a1<attri_orgs.getLength(); a1++) {
					measure_new.appendChild( attri_orgs.item(a1).cloneNode(true));
				}
				Node r_hand = xmldoc.createElement("righthand");
				measure_new.appendChild(r_hand);
				Node l_hand = xmldoc.createElement("lefthand");
				measure_new.appendChild(l_hand);
				each_part[ep].appendChild(measure_new);
			}
			meas[ep] = ((Element)each_part[ep]).getElementsByTagName("measure");
		}
		String[] clefs = new String[num_staves];
		for(ep = 0; ep < num_staves; ep++) clefs[ep] = "1";
		
		NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
		String num = ((Element)cls.item(0)).getAttribute("number");
		String cl_GF= cls.item(0).getFirstChild().getNodeValue();
		String  n_staff = "1";
		if( !(cl_GF.equals("G") || cl_GF.equals("C") ) )
			n_staff = "2";
		if( num.equals("") )
			for(ep = 0; ep < num_staves; ep++) clefs[ep] = n_staff;
		else
			for(ep = 0; ep < num_staves; ep++){
				cl_GF= cls.item(ep).getFirstChild().getNodeValue();
				n_staff = "1";
				if( !( cl_GF.equals("G")  || cl_GF.equals("C")  ) ) n_staff = "2";
				clefs[ep] = n_staff;
			}

		for(m = 0; m < num_measure; m++) {
			NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
			for(int me = 0; me < melodies.getLength(); me++) {
				Node melody = melodies.item(me);
				int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
				if(parameter.TypeMelody == 6 ) {
					NodeList staves = ((Element)melody).getElementsByTagName("staff");
					if( staves.getLength() != 0 ) {
						int j;
						for(j = 0; j < staves.getLength(); j++) {
				// use the staff which has rest
							NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
							if(rests.getLength() != 0) break;
						}
						if( staves.getLength() == j ) j = 0;
						staff[v] = staves.item(j).getFirstChild().getNodeValue();
					}
				}
				int sts = Integer.parseInt(staff[v]) - 1 ;
				meas[sts].item(m).appendChild( melody );
				NodeList stfs = ((Element)melody).getElementsByTagName("staff");
				for(int s = 0; s < stfs.getLength(); s++) {
					Node stf = stfs.item(s);
					stf.getFirstChild().setNodeValue(clefs[sts]);
					abc = stf.getFirstChild().getNodeValue();
				}
			}
		}

		for(ep = 0; ep < num_staves; ep++) {
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			for(int s = 0; s < staves.getLength(); s--,s++) {
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
			abc = "";
		}
	}

	/**
	 * Returns the first staves value in the part as an int, or 1 when the part has no staves
	 * element.
	 */
	private int CheckNumStaves(Node part) {
		NodeList staves = ((Element)part).getElementsByTagName("staves");
		if( staves.getLength() == 0 ) { return 1; }
		String st = staves.item(0).getFirstChild().getNodeValue();
		return Integer.parseInt(st);
	}
}
