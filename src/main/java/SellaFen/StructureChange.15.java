package SellaFen;

import JaldeLia.OctalNote;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class StructureChange {

	/**
	 * Helpers create their nullnode marker from this document, so it must be set before
	 * MeasureDurationCalc, the MaxDuration methods or debug_printNote run. The public methods that
	 * take a Document use that parameter instead.
	 */
	public Document xmldoc;

	/* duration計算用 */
	private int max_duration = 0;
	/**
	 * Both fields are filled by MeasureDurationCalc and reset to 0 by both MaxDuration methods.
	 */
	private int note_forward_total_duration = 0;

	/**
	 * Walks the melody children of one hand in order and stamps every element except backup with
	 * d-start and d-end offsets. It keeps the running peak in max_duration and the sum of note,
	 * chord and forward lengths in note_forward_total_duration. Example: note 4, backup 4, forward
	 * 2 gives the note 0–4 and the forward 0–2. max_duration is 4, and the total is 6 minus the
	 * trailing forward, so 4.
	 */
	private void MeasureDurationCalc(Node hand) {
		Node m_element;
		int cur_duration = 0;
		int last_for = 0;
		int last_for_val = 0;

		int num_element = 0;

		// Comparisons against nullnode serve as the not-found test for selectCNode.
		Node nullnode = xmldoc.createElement("nullnode");

		max_duration = 0;

		note_forward_total_duration = 0;

		NodeList list_element_in_measure = selectCNode(hand,"melody",nullnode).getChildNodes();
		for(int kk=0;kk<list_element_in_measure.getLength();kk++) {
			m_element = list_element_in_measure.item(kk);
			if( m_element.getNodeName().equals("#text") ||
				m_element == null         ) {
				continue;
			}

			// backup gets no d-start or d-end; it only moves the position back.
			if( m_element.getNodeName().equals("backup") == false ) {
				((Element)m_element).setAttribute("d-start",Integer.toString(cur_duration));
			}

			if( m_element.getNodeName().equals("note") ) {
				Node dur = selectCNode(m_element,"duration",nullnode);
				if( dur != nullnode ) {
					int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
					cur_duration += cdur;
					note_forward_total_duration += cdur;
					last_for = 0;
				}
				num_element ++;
			}

			if( m_element.getNodeName().equals("chord") ) {
				NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
				int max_dur = 0;
				int min_dur = 9999;
				for(int jj=0;jj<notes_in_cur_chord.getLength();jj++) {
					Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration",nullnode);
					if( dur_in_chord != nullnode ) {
						int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
						if( max_dur < dur_jj ) max_dur = dur_jj;
						if( min_dur > dur_jj ) min_dur = dur_jj;
					}
				}

				/* chord内でdurationが異なる場合には最小値をmin_durに入れておく */

				if( max_dur != min_dur ) {
					((Element)m_element).setAttribute("min_dur",Integer.toString(min_dur));
				}

				// A chord advances time by its longest note. When lengths differ, the shortest is
				// kept in min_dur: notes of 4 and 2 advance by 4 and set min_dur="2".
				cur_duration += max_dur;
				note_forward_total_duration += max_dur;
				last_for = 0;
			}


			if( m_element.getNodeName().equals("forward") ) {
				Node dur = selectCNode(m_element,"duration",nullnode);
				last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
				cur_duration += last_for_val;
				note_forward_total_duration += last_for_val;
				last_for = 1;
			}

			if( m_element.getNodeName().equals("backup") ) {
				Node dur = selectCNode(m_element,"duration",nullnode);
				cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
				last_for = 0;
			}
			
			if( max_duration < cur_duration ) max_duration = cur_duration;

			if( m_element.getNodeName().equals("backup") == false ) {
				((Element)m_element).setAttribute("d-end",Integer.toString(cur_duration));
			}

		}

		/* noteがあり、forwardが最後の場合は、
		   最後のforwardの長さを合計から除く */

		if( last_for == 1 && num_element != 0 ) {
			note_forward_total_duration -= last_for_val;
		}

	}

	/**
	 * Returns the largest d-end among note and chord children, or 0 if there are none. d-end must
	 * already be set by MeasureDurationCalc, or parseInt throws. This also resets max_duration and
	 * note_forward_total_duration to 0, so read those fields before calling it.
	 */
	private int MaxDurationOfNoteChord(Node hand) {
		Node m_element;
		Element el;
		int max_measure = 0;

		Node nullnode = xmldoc.createElement("nullnode");

		max_duration = 0;

		note_forward_total_duration = 0;

		NodeList list_element_in_measure = selectCNode(hand,"melody",nullnode).getChildNodes();
		for(int kk=0;kk<list_element_in_measure.getLength();kk++) {
			m_element = list_element_in_measure.item(kk);

			if( m_element.getNodeName().equals("note")  ||
			              m_element.getNodeName().equals("chord")  ) {

				el = (Element)m_element;
				int a = Integer.parseInt(el.getAttribute("d-end"));
				if( max_measure < a ) max_measure = a;
			}
		}
		return max_measure;
	}

	/**
	 * Same as MaxDurationOfNoteChord, but forward end times count too, so a trailing forward can
	 * raise the result.
	 */
	private int MaxDurationOfNoteChordForward(Node hand) {
		Node m_element;
		Element el;
		int max_measure = 0;

		Node nullnode = xmldoc.createElement("nullnode");

		max_duration = 0;

		note_forward_total_duration = 0;

		NodeList list_element_in_measure = selectCNode(hand,"melody",nullnode).getChildNodes();
		for(int kk=0;kk<list_element_in_measure.getLength();kk++) {
			m_element = list_element_in_measure.item(kk);

			if( m_element.getNodeName().equals("note")  ||
			              m_element.getNodeName().equals("chord") ||
			              m_element.getNodeName().equals("forward")    ) {

				el = (Element)m_element;
				int a = Integer.parseInt(el.getAttribute("d-end"));
				if( max_measure < a ) max_measure = a;
			}
		}
		return max_measure;
	}

	/**
	 * For every part and measure, notes in righthand whose staff is not 1, and notes in lefthand
	 * whose staff is not 2, become forward elements of equal length, so each hand keeps its
	 * timing. Adjacent forwards in any melody are then merged.
	 */
	public void PreProcessingForRightLeftMeasureRevised(Document xmldoc) {

		Node       el;
		NodeList   ListInMeasureWithBackup;
		NodeList   staf_l;
		NodeList   chords;
		NodeList   dur_l_l;

		Node cur_forward,next_element,ntmp;
		Node node_Rmelody,measure_right,measure;
		Node staf,forward;
		Node nullnode;
		Node dur_l;
		Node dur_cur_f;
		Node dur_b;

		nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0;pp<parts.getLength();pp++) {

			/* righthand/lefthandの中で他方のstaffに属するnoteを
			   forwardに置き換える */

			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				// getChildNodes is live. Replacing a note with a forward keeps the index on the
				// forward, but a plain removal must step ww back so the next child is not skipped.
				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				staf = nullnode;

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					chords = ((Element)el).getElementsByTagName("chord");
					if( staf_l.getLength() != 0 && chords.getLength() == 0 ) staf = staf_l.item(0);
					// The condition reduces to staf != nullnode. staf carries over from the last
					// earlier note that had a staff and no chord child, so a chord note takes the
					// staff of the note before it. Notes that come before any staffed note are
					// left alone.
					if( (staf != nullnode || chords.getLength() != 0) && staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 1 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						// A note without a duration cannot become a forward, so it is removed
						// outright.
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						// appendChild moves the duration element out of the note, so the forward
						// carries the note's exact duration before the note is dropped.
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"lefthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				staf = nullnode;

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					chords = ((Element)el).getElementsByTagName("chord");

					if( staf_l.getLength() != 0 && chords.getLength() == 0 )   staf = staf_l.item(0);
					if( (staf != nullnode || chords.getLength() != 0) && staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 2 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			/* forwardが連続してあれば統合 */

			for(int kk1=0;kk1<list_measure.getLength();kk1++) {

				measure = list_measure.item(kk1);

				NodeList list_melody = ((Element)measure).getElementsByTagName("melody");

				for(int kk2=0;kk2<list_melody.getLength();kk2++) {

					NodeList list_forward = ((Element)list_melody.item(kk2)).getElementsByTagName("forward");
					int duration = 0;
					for(int kk=0;kk<list_forward.getLength();kk++) {
						cur_forward = list_forward.item(kk);

						next_element = cur_forward;

						dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");

						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);

						if( dur_l == null ) continue;
						duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());

						int ww;
						// Whitespace text nodes after a forward are deleted here, even when the
						// next element turns out not to be a forward. After each removal the walk
						// resumes from the previous sibling. More than 10 text nodes in a row stop
						// the merge for this forward.
						for(ww=0;ww<10 ;ww++) {
							next_element = next_element.getNextSibling();
							if( next_element == null || next_element.getNodeName().equals("#text") == false )
						      break;
							ntmp = next_element.getPreviousSibling();
							next_element.getParentNode().removeChild(next_element);
							next_element = ntmp;
						}

						if( ww == 10 ) continue;

						if( next_element == null || next_element.getNodeName().equals("forward") == false ) 
							continue;
						dur_b = selectCNode(next_element,"duration",nullnode);
						if( dur_b == null ) continue;
						int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
						duration += d2;

						dur_cur_f = dur_l;
						String dur_int  = Integer.toString(duration);

						dur_cur_f.getFirstChild().setNodeValue(dur_int);

						next_element.getParentNode().removeChild(next_element);
						// The absorbed forward sat after this one in the live list, so stepping kk
						// back revisits the same forward and lets it absorb another one. Forwards
						// of 2, 3 and 1 end as one forward of 6.
						kk--;
					}
				}
			}
		}
	}

	/**
	 * Same steps as PreProcessingForRightLeftMeasureRevised, but each note is judged only by its
	 * own staff element, so notes without one, including chord notes, stay in place.
	 */
	private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc) {

		Node       el;
		NodeList   ListInMeasureWithBackup;
		NodeList   staf_l;
		NodeList   dur_l_l;

		Node cur_forward,next_element,ntmp;
		Node node_Rmelody,measure_right,measure;
		Node staf,forward;
		Node nullnode;
		Node dur_l;
		Node dur_cur_f;
		Node dur_b;

		nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0;pp<parts.getLength();pp++) {

			/* righthand/lefthandの中で他方のstaffに属するnoteを
			   forwardに置き換える */

			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					staf = nullnode;
					if( staf_l.getLength() != 0 )   staf = staf_l.item(0);
					if( staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 1 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"lefthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					staf = nullnode;
					if( staf_l.getLength() != 0 )   staf = staf_l.item(0);
					if( staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 2 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			/* forwardが連続してあれば統合 */

			for(int kk1=0;kk1<list_measure.getLength();kk1++) {

				measure = list_measure.item(kk1);

				NodeList list_melody = ((Element)measure).getElementsByTagName("melody");

				for(int kk2=0;kk2<list_melody.getLength();kk2++) {

					NodeList list_forward = ((Element)list_melody.item(kk2)).getElementsByTagName("forward");
					int duration = 0;
					for(int kk=0;kk<list_forward.getLength();kk++) {
						cur_forward = list_forward.item(kk);

						next_element = cur_forward;

						dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");

						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);

						if( dur_l == null ) continue;
						duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());

						int ww;
						for(ww=0;ww<10 ;ww++) {
							next_element = next_element.getNextSibling();
							if( next_element == null || next_element.getNodeName().equals("#text") == false )
						      break;
							ntmp = next_element.getPreviousSibling();
							next_element.getParentNode().removeChild(next_element);
							next_element = ntmp;
						}

						if( ww == 10 ) continue;

						if( next_element == null || next_element.getNodeName().equals("forward") == false )
							continue;
						dur_b = selectCNode(next_element,"duration",nullnode);
						if( dur_b == null ) continue;
						int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
						duration += d2;

						dur_cur_f = dur_l;
						String dur_int  = Integer.toString(duration);

						dur_cur_f.getFirstChild().setNodeValue(dur_int);

						next_element.getParentNode().removeChild(next_element);
						kk--;
					}
				}
			}
		}
	}
	
	/**
	 * Finds the first note, from the second in document order onward, that holds a chord child,
	 * and compares its octave and step with the note just before it. Returns true only when the
	 * chord note is strictly higher. Equal pitches, no chord, or fewer than two notes give false.
	 */
	public boolean CheckNoteOrderInChord(Document xmldoc) {
	
		int oct1 = 0;
		int oct2 = 0;
		String stephozon = new String();
		int step1 = 0;
		int step2 = 0;
		boolean flag = false;
		
		boolean waon20080427 = false;
		
		NodeList list1 = xmldoc.getElementsByTagName("note");
		
		Element EL = (Element)list1.item(1);
		Element EL2 = (Element)list1.item(0);
		for( int i = 1; i < list1.getLength() && flag == false; i++ ){
			EL = (Element)list1.item(i);//chordっぽいnote
			EL2 = (Element)list1.item(i-1);
			NodeList list2 = EL.getChildNodes();
			for(int j = 0; j < list2.getLength(); j++){
				Node KK = list2.item(j);
				if( KK.getNodeName().equals("chord") ) {
					flag = true;
					break;
				}
			}
		}
		//chordが見つからなかった場合はここで抜ける
		if( flag == false ){
				return waon20080427;
				
		}
		NodeList hikaku = EL.getChildNodes();
		
		for(int e = 0; e < hikaku.getLength(); e++ ){
				if( hikaku.item(e).getNodeName().equals("octave") ){
			
					oct1 = Integer.parseInt(hikaku.item(e).getFirstChild().getNodeValue());
					//１つ目のnoteのoctaveを取得
				}
				if( hikaku.item(e).getNodeName().equals("step") ){
					stephozon = hikaku.item(e).getFirstChild().getNodeValue();
					for(int jj=0;jj<7;jj++) {
						// The step text is matched against column 0 of OctalNote.pitch, and the
						// rank is taken from column 3 of that row. An unmatched step leaves the
						// rank at 0.
						if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
							step1 = OctalNote.pitch[jj][3];//1つ目のnoteのstepを取得
						}
					}
				}
		}
		
		NodeList hikaku2 = EL2.getChildNodes();
		
		for(int e = 0; e < hikaku2.getLength(); e++ ){
				if( hikaku2.item(e).getNodeName().equals("octave") ){
					oct2 = Integer.parseInt(hikaku2.item(e).getFirstChild().getNodeValue());
					//２つ目のnoteのoctaveを取得
				}
				if( hikaku2.item(e).getNodeName().equals("step") ){
					stephozon = hikaku2.item(e).getFirstChild().getNodeValue();
					for(int jj=0;jj<7;jj++) {
						if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
							step2 = OctalNote.pitch[jj][3];//２つ目のnoteのstepを取得
							
						}
					}
				}
		}
		if( oct1 > oct2 || ( oct1 == oct2 && step1 > step2 ) ){
			waon20080427 = true;//trueはchordのnoteが前のnoteより高かった場合。
		}
		return waon20080427;
		
	}
	
	/**
	 * Integer average duration over note children and the first note of each chord child. The
	 * result truncates, so 4, 2 and 1 give 7/3 = 2; it is 0 when nothing has a duration.
	 */
	public int point(Node n) {
		
		NodeList nl = n.getChildNodes();
		
		int nagasa = 0;
		int kazu = 0;
		int point = 0;
		
		for(int e = 0; e < nl.getLength(); e++ ){
			
			
			if( nl.item(e).getNodeName().equals("note") ) {
				Node dura = selectCNode(nl.item(e),"duration",null);
				if( dura != null ) {
					nagasa  = nagasa + Integer.parseInt(dura.getFirstChild().getNodeValue());
					//音符の長さの平均のために、nagasaに値を加算
					kazu++;
				}
				
			}
			if( nl.item(e).getNodeName().equals("chord") ) {
				Node dura = selectCNode(selectCNode(nl.item(e),"note",null),"duration",null);
				if( dura != null ) {
					nagasa  = nagasa + Integer.parseInt(dura.getFirstChild().getNodeValue());
					//音符の長さの平均のために、nagasaに値を加算
					kazu++;
				}
				
			}
			
			
		}
		if( kazu != 0 ) {
			point = nagasa / kazu;
		}
		
		return point;
	}
	
	/**
	 * Integer average height, octave*7 plus the step rank, over notes and the first note of each
	 * chord; 0 when none qualify.
	 */
	public int tpoint(Node n) {
		
		NodeList nl = n.getChildNodes();
		
		int takasa = 0;
		int stp = 0;
		int kazu = 0;
		int tpoint = 0;
		
		for(int e = 0; e < nl.getLength(); e++ ){
			
			
			if( nl.item(e).getNodeName().equals("note") ) {
				Node st = selectCNode(nl.item(e),"step",null);
				Node oc = selectCNode(nl.item(e),"octave",null);
				if( st != null && oc != null) {
					for(int s=0;s<7;s++) {
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
							// stp is not reset per note, so an unmatched step reuses the previous
							// note's value.
							stp = OctalNote.pitch[s][3]-48;
						}
					}
					takasa  = takasa + (Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp);
					//音の高さの平均のために、takasaに値を加算
					kazu++;
				}
				
			}
			if( nl.item(e).getNodeName().equals("chord") ) {
				Node st = selectCNode(selectCNode(nl.item(e),"note",null),"step",null);
				Node oc = selectCNode(selectCNode(nl.item(e),"note",null),"octave",null);
				if( st != null && oc != null) {
					for(int s=0;s<7;s++) {
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
							stp = OctalNote.pitch[s][3]-48;
						}
					}
					takasa  = takasa + (Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp);
					//音の高さの平均のために、takasaに値を加算
					kazu++;
				}
				
			}
			
		}
		if( kazu != 0 ) {
			tpoint = takasa / kazu;
		}
		
		return tpoint;
	}
	
	/* ファイルそのものを出力 */
	
	public void OutputFile(String strFileName , Document doc) {
		// TransformerException is only printed, so the caller gets no sign that the file was not
		// written.
		Transformer transformer;
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();
			transformer = tfactory.newTransformer();
			File outfile = new File(strFileName);
			transformer.transform( new DOMSource(doc),  new StreamResult(outfile));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints step, type and octave when the note has a step; once step exists, type and octave
	 * must be present too. Without a step, the type is read but nothing is printed.
	 */
	public void debug_printNote(Node note)
	{
		Node n_step,n_octave,n_type;
		String b_str;

		Node nullnode = xmldoc.createElement("nullnode");

		String step,octave,type;
		
		n_step = selectCNode(note,"step",nullnode);
		if( n_step != nullnode ) {

			n_type   = selectCNode(note,"type",nullnode);
			n_octave = selectCNode(note,"octave",nullnode);

			type   = n_type.getFirstChild().getNodeValue();
			octave = n_octave.getFirstChild().getNodeValue();
			step   = n_step.getFirstChild().getNodeValue();

			b_str = "$$ NOTE $$  " + step + "(" + type + ")," + octave;
			System.out.println(b_str);

		} else {

			n_type   = selectCNode(note,"type",nullnode);
			type   = n_type.getFirstChild().getNodeValue();
		}

	}

	/**
	 * Only note, forward and chord are printed. forward and chord list their nested notes between
	 * marker lines.
	 */
	public void debug_printNode(Node node)
	{
		NodeList list;

		String n_name = node.getNodeName();

		if( n_name.equals("note") ) {
		    debug_printNote(node);
		}

		if( n_name.equals("forward") ) {
		    list = ((Element)node).getElementsByTagName("note");
		    System.out.println("$$$$$ FORWARD >>>>>");
		    for(int i=0;i<list.getLength();i++) {
			debug_printNote(list.item(i));
		    }
		    System.out.println("<<<<< FORWARD $$$$$");
		}

		if( n_name.equals("chord") ) {
		    list = ((Element)node).getElementsByTagName("note");
		    System.out.println("$$$$$ CHORD  >>>>>");
		    for(int i=0;i<list.getLength();i++) {
			debug_printNote(list.item(i));
		    }
		    System.out.println("<<<<< CHORD  $$$$$");
		}
	}
}
