/*
 * Finds repeated musical material in a score DOM and either marks it with attributes or rewrites
 * it into repeat symbols. Whole-measure repeats are found by comparing each righthand or lefthand
 * element with the one before it in the same part; they are recorded as repeat attributes, or the
 * measure's content is replaced with a repeat-measure element. Beat-aligned repeats inside one
 * melody are replaced by a repeat-in-measure element, and a leading repeat-forward barline can be
 * added. Comparison runs from CompareMeasure through CompareMeasureNoteAndDynamicAndDirection and
 * CompareMeasure0 to CompareNote, CompareNodeByName and selectCNode. The par field, set by the
 * entry points that take exec_paramter, supplies the thresholds those comparisons read, so an
 * entry point must run before a comparison method is called on its own.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 *<p>Title: CompareNode クラス </p>
 *<p>Description: 繰り返し検出処理する　クラス </p>
 *<p>Summary: 繰り返しを検出して繰り返し情報を設定する</p>
 */

public class CompareNode 
{

	/**
	 * 最初の小節線が後方反復記号の場合、先頭小節に前方反復記号を追加する
	 * （右手・左手それぞれ処理する）
	 * 
	 */
	public void	CheckAndSetRepeatForwardAt1stMeasure(Document xmldoc, exec_paramter parm)
	{
		// Each part is handled twice with the same steps, first over its righthand elements and
		// then over its lefthand elements; getElementsByTagName finds them at any depth, in
		// document order.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0; pp < parts.getLength(); pp++ )
		{
			NodeList HandL = ((Element)parts.item(pp)).getElementsByTagName("righthand"); 
			for( int i = 0; i < HandL.getLength(); i++ )
			{
				Node   hand = HandL.item(i);
				// 小節線検索
				NodeList barlineL = ((Element)hand).getElementsByTagName("barline");
				int num = barlineL.getLength();
				// Hands without any barline are skipped, so the search moves on to the first hand
				// that has at least one.
				if ( num < 1 )
					continue;
				
					// Only the first hand that contains a barline is examined, because of the
					// break below. When that hand is the very first one (i == 0), nothing is
					// added.
					if ( i != 0 )
					{
						// selectCNode looks only at direct children, so repeat-backward must be an
						// immediate child of that first barline to count.
						Node rb = selectCNode(barlineL.item(0), "repeat-backward", null);	
						if ( rb != null )
						{
							// The new barline goes into the first direct melody child of the first
							// hand, not into the hand where the backward repeat was found. If that
							// hand has no melody child, nothing is inserted.
							Node melody = selectCNode(HandL.item(0), "melody", null);
							if ( melody != null )
							{
								Node bar = xmldoc.createElement("barline");
								Node bar_rep = xmldoc.createElement("repeat-forward");
								((Element)bar).setAttribute("d-start", "0");
								((Element)bar).setAttribute("d-end", "0");
								
								bar.appendChild(bar_rep);
								// Inserting before getFirstChild puts the barline ahead of every
								// existing child, whitespace text included. On an empty melody
								// getFirstChild is null, and insertBefore then appends.
								melody.insertBefore(bar, melody.getFirstChild() );
							}
						}
					}
					break;
			}	
			// Same steps as the righthand loop above, applied to the lefthand elements of this
			// part.
			HandL = ((Element)parts.item(pp)).getElementsByTagName("lefthand"); 
			for( int i = 0; i < HandL.getLength(); i++ )
			{
				Node   hand = HandL.item(i);
				// 小節線検索
				NodeList barlineL = ((Element)hand).getElementsByTagName("barline");
				int num = barlineL.getLength();
				if ( num < 1 )
					continue;
					if ( i != 0 )
					{
						Node rb = selectCNode(barlineL.item(0), "repeat-backward", null);
						if ( rb != null )
						{
							Node melody = selectCNode(HandL.item(0), "melody", null);
							if ( melody != null )
							{
								Node bar = xmldoc.createElement("barline");
								Node bar_rep = xmldoc.createElement("repeat-forward");		

								((Element)bar).setAttribute("d-start", "0");
								((Element)bar).setAttribute("d-end", "0");
								
								bar.appendChild(bar_rep);
								melody.insertBefore(bar, melody.getFirstChild() );
							}
						}
					}
					break;
			}
		}
		
		
	}
	
	/**
	 * 小節内繰り返し処理を処理関数
	 * （楽譜xmlを元に小節内繰り返しを検出する）
	 * 
	 * @param Document  xmldomemt  Document型
	 * @param exec_paramter  parm  exec_param型
	 *
	 */
	public void	FindAndMakeMeasureRepeat(Document xmldoc, exec_paramter parm)
	{
		// CompareMeasure0 reads par.num_measure_repeat during the comparisons below, so par must
		// be stored before them.
		par = parm;
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0; pp < parts.getLength(); pp++ )
		{
			NodeList hand_list = ((Element)parts.item(pp)).getElementsByTagName("righthand"); 
			FindAndMakeMeasureRepeat(xmldoc, hand_list);
		
			hand_list = ((Element)parts.item(pp)).getElementsByTagName("lefthand"); 
			FindAndMakeMeasureRepeat(xmldoc, hand_list);
		}
		
	}
	
	/**
	 * 小節内繰り返し処理を繰り返し処理関数
	 * （複数のパート譜面を処理）
	 * 
	 * @param Document xmldomemt  Document型
	 * @param NodeList hand_list  
	 *
	 */
	
	public void	FindAndMakeMeasureRepeat(Document xmldoc, NodeList hand_list)
	{
		if ( hand_list.getLength() == 0 )
			return;
		
		// Runs from the last hand down to index 1, so hand i-1 is still unmodified when hand i is
		// compared with it. Going forward would already have replaced hand i-1's content, and a
		// run of three equal measures would stop matching after the first pair.
		for( int i = hand_list.getLength()-1; i >= 1; i-- )
		{
			Node   hand = hand_list.item(i);
			// Besides its boolean result, CompareMeasure may set repeat-all="true" on the earlier
			// hand, hand_list.item(i-1).
			if ( CompareMeasure( hand_list.item(i-1), hand ) )
			{
				// d-start d-end を求める
				NodeList melodies = ((Element)hand).getElementsByTagName("melody");
				// dstart を求める
				NodeList	elements = melodies.item(0).getChildNodes();
				int	start = 0;
				int end = elements.getLength();
				// start becomes the first element child that is a note or whose d-end is not "0".
				// getAttribute returns "" for a missing d-end, which also counts. Example:
				// children [text, X(d-end 0), text, note] give start = 3. If nothing qualifies,
				// start stays 0.
				for( int j = 0; j < elements.getLength(); j++ )
				{
					Node element = elements.item(j);
					if ( !element.getNodeName().equals( "#text" ) )
					{
						if ( !((Element)element).getAttribute("d-end").equals("0") || element.getNodeName().equals("note") )
						{
							start = j;
							break;
						}
					}
				}
					
				// dend を求める
				NodeList measure_dur = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration"); 
				// The length of the measure, read from the first measure_duration under the hand's
				// parent. It is compared below as a string, so formats must match exactly.
				String Dend_measure = ((Element)measure_dur.item(0)).getAttribute("dur");
				for( int j = elements.getLength()-1; j >= 0; j-- )
				{
					Node element = elements.item(j);
					if ( !element.getNodeName().equals( "#text" ) )
					{
						// end becomes one past the last element child that is a note or does not
						// start at the measure's end. Example: with dur "1920" and a last element
						// X(d-start 1920) after a note at index 5, end = 6.
						if ( !((Element)element).getAttribute("d-start").equals(Dend_measure) || element.getNodeName().equals("note") )
						{
							end = j+1;
							break;
						}
					}
				}
				
				// 小節内繰り返し書き換え
				// 削除
				int	sw = end - elements.getLength();
				// Both bounds are read before any removal, because the live list changes once
				// elements are deleted.
				String	rep_start = ((Element)elements.item(start)).getAttribute("d-start");
				String	rep_end = ((Element)elements.item(end-1)).getAttribute("d-end");
				
				// 削除すると後続要素が詰められるので j は進めない
				for ( int j = start; j < end; end-- )
				{
					Node element = elements.item(j);
					element.getParentNode().removeChild(element);
				}
				Node repeat_measure = xmldoc.createElement("repeat-measure");
				((Element)repeat_measure).setAttribute("d-start", rep_start);
				((Element)repeat_measure).setAttribute("d-end", rep_end);
				
				// sw is 0 only when nothing trailing was kept (end was the list length), so the
				// symbol is appended. Example: [A, n1, n2, B] gives start 1, end 3, sw -1; n1 and
				// n2 are removed and the repeat-measure goes before B.
				if ( sw == 0 )
					melodies.item(0).appendChild( repeat_measure );
				else
					melodies.item(0).insertBefore( repeat_measure, elements.item(end) );
				
				// 2番目以降の melody を削除する
				for( int j = 1; j < melodies.getLength(); )
				{
					Node melody = melodies.item(j);
					melody.getParentNode().removeChild(melody);
				}
				
				// Every buwake element anywhere in the hand is removed the same way, always taking
				// item 0 of the shrinking live list.
				NodeList buwake = ((Element)hand).getElementsByTagName("buwake");
				for( int j = 0; j < buwake.getLength(); )
				{
					Node buwa = buwake.item(j);
					buwa.getParentNode().removeChild( buwa );
				}
			}
		}
	}
	
	/**
	 * 小節内繰り返し関数
	 * （楽譜xmlを元に小節内繰り返しを検出する）
	 * 
	 * @param Document  xmldomemt  Document型
	 * @param exec_paramter  parm  exec_param型
	 *
	 */
	
	public void	FindMeasureRepeat(Document xmldoc, exec_paramter parm)
	{
		// This entry point routes each hand list to FindMeasureAndMelodyRepeat, which marks both
		// melodies and hands. It does not use the two-argument FindMeasureRepeat overload.
		par = parm;
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0; pp < parts.getLength(); pp++ )
		{
			NodeList hand_list = ((Element)parts.item(pp)).getElementsByTagName("righthand"); 
			FindMeasureAndMelodyRepeat(xmldoc, hand_list,parm);
			hand_list = ((Element)parts.item(pp)).getElementsByTagName("lefthand"); 			
			FindMeasureAndMelodyRepeat(xmldoc, hand_list,parm);
			
		}
		
	}
	
	/**
	 * 小節内繰り返し関数
	 * （複数のパート譜面を処理）
	 * 
	 * @param Document xmldomemt  Document型
	 * @param NodeList hand_list  
	 *
	 */
	
	public void	FindMeasureRepeat(Document xmldoc, NodeList hand_list)
	{
		// Only marks hands with an attribute and never rewrites content, so the comparison order
		// below does not depend on earlier results.
		if ( hand_list.getLength() == 0 )
			return;
		
		for( int i = hand_list.getLength()-1; i >= 1; i-- )
		{
			Node   hand = hand_list.item(i);
			// A dummy hand is never marked itself, but it can still serve as the previous hand
			// (i-1) for the hand after it.
			if ( ((Element)hand).getAttribute("type").equals("dummy") )
				continue;
			if ( CompareMeasure( hand_list.item(i-1), hand ) )
			{
				((Element)hand).setAttribute("repeat", "repeat-measure" );
			}
		}
	}
	
	
	/**  リピート検出
	 * 小節内繰り返し関数
	 * （複数のパート譜面を処理）
	 * 
	 * @param Document xmldomemt  Document型
	 * @param NodeList hand_list  
	 * @param parm 
	 *
	 */
	public void	FindMeasureAndMelodyRepeat(Document xmldoc, NodeList hand_list, exec_paramter parm)
	{
		if ( hand_list.getLength() == 0 )
			return;
		
		
		for( int i = hand_list.getLength()-1; i >= 1; i-- )
		{
			Node   hand = hand_list.item(i);
			if ( ((Element)hand).getAttribute("type").equals("dummy") )
				continue;
			// Each hand is compared with the hand just before it in the same list, melody by
			// melody at matching positions.
			Node   hand_b = hand_list.item(i-1);
			NodeList melodyL = ((Element)hand).getElementsByTagName("melody");
			NodeList melody_bL = ((Element)hand_b).getElementsByTagName("melody");
			// Hands with different numbers of melody descendants cannot match, so neither their
			// melodies nor the hand get marked.
			if ( melodyL.getLength() != melody_bL.getLength() )
			{
				continue;
			}
			int	num = 0;
			int	j;
			for( j = 0; j < melodyL.getLength(); j++ )
			{
				Node melody = melodyL.item(j);
				Node melody_b = melody_bL.item(j);
				// The current melody is passed first, so a repeat-all set by CompareMeasure lands
				// on the current melody rather than on the earlier one.
				if ( CompareMeasure(melody, melody_b ) )
				{
					// MeasureRepeat を記録 
					((Element)melody).setAttribute("repeat", "repeat-measure" );
					num++;
				}
			}
			// 小節内繰り返しの条件
			// すべてのメロディに繰り返しが見つかる
			if ( num == melodyL.getLength() )
					((Element)hand).setAttribute("repeat", "repeat-measure" );
		}
	}

	/**
	 * Holds the exec_paramter from the most recent entry-point call; CompareMeasure0 and
	 * FindAndMakeRepeatInMelody read their thresholds from it.
	 */
	private exec_paramter par = null;
	/**
	 * For each measure of each part, tries every beat-aligned pair of adjacent equal-length spans
	 * in each melody and collapses a matching second span into a repeat-in-measure symbol. It then
	 * deletes chord and forward elements left without a direct note child.
	 */
	public void	FindAndMakeRepeatInMelody(Document xmldoc, exec_paramter parm)
	{
		par = parm;

		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0; pp < parts.getLength(); pp++ )
		{
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure"); 
			
			// Defaults apply until a measure supplies beats, beat-type or divisions. Values then
			// carry over to later measures of the same part and reset for each new part.
			int	beat = 4;
			int	beat_type = 4;
			int	div = 1;
			for( int kk = 0; kk < measure_list.getLength(); kk++ )
			{
				Node measure = measure_list.item(kk);
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
				if( beats_list != null )
				{
					if ( beats_list.getLength() != 0 )
						beat = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
				}
				NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type");
				if( beat_type_list != null )
				{
					if ( beat_type_list.getLength() != 0 )
						beat_type = Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
				}
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
				if( div_list != null )
				{
					if ( div_list.getLength() != 0 )
						div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
				}
				// 繰り返し検出
				NodeList melody_list =  ((Element)measure).getElementsByTagName("melody");
				if( melody_list!= null )
				{
					// Length of one beat in division units. Example: divisions 480 gives 4*480/4 =
					// 480 for a quarter-note beat and 4*480/8 = 240 for an eighth-note beat.
					int haku_dur = 4*div/beat_type;		// １拍の音符長を求める(div は整数の場合)
					int beat_8 = beat;
					// Beat counts that are multiples of 3 other than 3 are treated as compound
					// meter. Example: 6/8 with divisions 480 gives haku_dur 240*3 = 720 and beat_8
					// = 6/3 = 2, while 3/4 keeps three beats.
					if ( beat % 3  == 0 )
					{
						if ( beat != 3 )
						{
							haku_dur *= 3;
															// 6/8拍子, 9/8拍子, 12/8拍子などは３つ分を1拍とする
							beat_8 = beat/3;
						}
					}
					num_repeat = 0;		// 小節ごとに繰り返し番号をゼロクリアする
					for( int i = 0; i < melody_list.getLength(); i++ )		// 同じ小節内で複数のmelody がある場合がある
					{
						
						Node melody = melody_list.item(i);

	// n拍単位のリピート
						for( int n = 1; n < beat_8/2+1; n++ )
						{
							for( int j = beat_8-2*n; j >= 0; j-- )
							{
								int dur_1st = j*haku_dur;
								int dur_2nd = dur_1st+n*haku_dur;
								FindAndMakeRepeatInMelody(xmldoc, melody, dur_1st, dur_2nd);
							}
						}
						
					}
					
				// note を含まない chord を削除する
					NodeList chords = ((Element)measure).getElementsByTagName("chord");
					for( int j = 0; j < chords.getLength(); j++ )
					{
						Node chord = chords.item(j);
						if ( selectCNode(chord, "note", null) == null )
						{
							chord.getParentNode().removeChild(chord);
							j--;
						}
					}
				// note を含まない forward を削除する
					NodeList forwards = ((Element)measure).getElementsByTagName("forward");
					for( int j = 0; j < forwards.getLength(); j++ )
					{
						Node forward = forwards.item(j);
						if ( selectCNode(forward, "note", null) == null )
						{
							forward.getParentNode().removeChild(forward);
							j--;
						}
					}
				}
			}
		}
	}
	
	// 繰り返し 記号に0から繰り返し番号を付ける
	private int num_repeat = 0;
	
	/**
	 * Compares the notes starting at dur_1st with the equally long span starting at dur_2nd. On a
	 * match it inserts a repeat-in-measure symbol, deletes the second span's notes and tags the
	 * first span's notes with r-type. Positions come from d-start attributes in division units.
	 */
	public void	FindAndMakeRepeatInMelody(Document xmldoc, Node melody, int dur_1st, int dur_2nd )
	{
		
		// All note descendants of the melody in document order, including notes nested in chord or
		// forward elements. The list is live, so it shrinks when notes are removed below.
		NodeList notes =  ((Element)melody).getElementsByTagName("note");
		if ( notes.getLength() == 0 )
			return;					// note がなければ処理しない
		
		int	st_1st = -1;
		int end_1st = -1;
		int	st_2nd = -1;
		int end_2nd = -1;
		
		// End of the second span: dur_2nd plus the span length (dur_2nd - dur_1st). Example:
		// dur_1st 0 and dur_2nd 480 give dur_end 960.
		int	dur_end = 2*dur_2nd -dur_1st;
		for( int i = 0; i < notes.getLength(); i++ )
		{
			Node note = notes.item(i);
			
			String	Sdstart = ((Element)note).getAttribute("d-start");
			String	Sdend = ((Element)note).getAttribute("d-end");
			// A note without its own d-start takes d-start and d-end from a chord or forward
			// parent; other notes without position are skipped.
			if( Sdstart.equals("") )
			{
				if ( note.getParentNode().getNodeName().equals("chord") || note.getParentNode().getNodeName().equals("forward") )
				{
					Sdstart =((Element)note.getParentNode()).getAttribute("d-start");
					Sdend =((Element)note.getParentNode()).getAttribute("d-end");
				}
				else
					continue;		// 位置情報のない note は対象外
			}
			int	dstart = Integer.parseInt(Sdstart);
			Integer.parseInt(Sdend);
			
			// st_ marks the first note starting exactly at a span start, and end_ the last note
			// starting before the span's end. This assumes notes come in non-decreasing d-start
			// order. Example: d-starts 0, 240, 480, 720, 960 with spans 0 and 480 give st_1st 0,
			// end_1st 1, st_2nd 2, end_2nd 3.
			if ( st_1st == -1 && dstart == dur_1st )
				st_1st = i;
			if ( st_2nd == -1 && dstart == dur_2nd )
				st_2nd = i;
			if ( dstart < dur_2nd )
				end_1st = i;
			if ( dstart < dur_end )
				end_2nd = i;
		}
		// No note begins exactly on one of the span starts, or a span has no note, so there is
		// nothing to compare.
		if ( st_1st == -1 || end_1st == -1 || st_2nd == -1 || end_2nd == -1 )
			return;
		
		if ( end_1st-st_1st != end_2nd - st_2nd )
			return;	// ２回目のメロディが 1回目と長さが異なるときは、繰り返しと異なる
		
		int	j = st_2nd;
		int	num_note = 0;
		// Notes are paired by position in the two spans. Any mismatch abandons this span pair
		// without changing the document.
		for( int i = st_1st; i < end_1st+1; i++, j++ )
		{
			Node	note1 = notes.item(i);
			Node note2 = notes.item(j);
			// The flag is true only for the first pair, letting CompareNoteInMeasure skip the
			// word-full check on the opening note.
			boolean match = CompareNoteInMeasure(note1, note2, (i==st_1st) );
			if ( !match )
				return;
			num_note++;
		}
		if ( num_note == 1 )
		{
			Node	node = notes.item(st_1st);
			if ( selectCNode(node, "rest", null) != null )
				return;		// 1音だけの休符の場合は、繰り返し処理しない
		}
		// par must be set; spans with fewer matched notes than num_beat_repeat are left as
		// written.
		if ( num_note < par.num_beat_repeat )		// 繰り返し音符数のしきい値
			return;
		
		Node el_1st = notes.item(st_1st);
		Node el_2nd = notes.item(st_2nd);
		Node el_end_1st = notes.item(end_1st);
		Node el_end_2nd = notes.item(end_2nd);
		Node cur_1st = el_1st;
		Node cur_2nd = el_2nd;
		// リピート記号を作る
		Node	repeat_in_measure = xmldoc.createElement("repeat-in-measure");
		// The symbol covers the second span, taking d-start and d-end from its first and last
		// notes or, when those lack them, from their chord or forward parent.
		String rep_start = ((Element)el_2nd).getAttribute("d-start");
		if ( rep_start.equals("") )
			rep_start = ((Element)el_2nd.getParentNode()).getAttribute("d-start");
		String rep_end = ((Element)el_end_2nd).getAttribute("d-end");
		if ( rep_end.equals("") )
			rep_end = ((Element)el_end_2nd.getParentNode()).getAttribute("d-end");
		
		((Element)repeat_in_measure).setAttribute("d-start", rep_start);
		((Element)repeat_in_measure).setAttribute("d-end", rep_end );
		notes.item(st_2nd);
		Node pp_el_2nd = el_2nd.getParentNode().getParentNode();
		Node p_el_2nd = el_2nd.getParentNode();
		
		// The symbol goes before the outermost enclosing chord (the note's grandparent), otherwise
		// before a chord or forward parent, otherwise before the note itself, so it never lands
		// inside a chord.
		if ( pp_el_2nd.getNodeName().equals("chord") )
			pp_el_2nd.getParentNode().insertBefore( repeat_in_measure, pp_el_2nd );
		else if ( p_el_2nd.getNodeName().equals("chord") || p_el_2nd.getNodeName().equals("forward") )		// <chord> の場合は、<chord> 要素のところにつけること
			p_el_2nd.getParentNode().insertBefore( repeat_in_measure, p_el_2nd );
		else
			el_2nd.getParentNode().insertBefore( repeat_in_measure, el_2nd );
		
		// 2回目のノード削除
		for( int i = end_2nd; i >= st_2nd; i-- )
		{
			Node	note_c = notes.item(i);
			note_c.getParentNode().removeChild(note_c);
		}
		
		// The first span's indices all lie below st_2nd, so the removal above has not shifted
		// them.
		for( int i = end_1st; i >= st_1st; i-- )
		{
			Node	note_c = notes.item(i);
			((Element)note_c).setAttribute("r-type","org"+String.valueOf(num_repeat) );
		}
		num_repeat++;
		return;
	}
	
	/*
	 *  小節　比較関数
	 */
	
	public boolean  CompareMeasure(Node  Measure1, Node Measure2)
	{
		// データ（Dynamics）の位置が同じかも比較
		int s = CompareMeasureNoteAndDynamicAndDirection(Measure1, Measure2);

		// s == 2 means all dynamic and direction elements matched exactly, and this is recorded on
		// the first node. -1 means no match; 0, 1 and 2 all count as a repeat.
		if ( s == 2 )
			((Element)Measure1).setAttribute("repeat-all", "true" );
		if ( s < 0 )
			return false;
		return true;
	}
	
	/**
	 * Tag names of the symbols whose presence, position and content decide the result of the
	 * comparison below.
	 */
	private	final String TestSyms[] = { "dynamic", "direction" };
	
	/**
	 * Note 音符・動的記号・演奏記号の比較 
	 */
	
	public int  CompareMeasureNoteAndDynamicAndDirection(Node  Measure1, Node Measure2)
	{
		if ( !CompareMeasure0(Measure1, Measure2) )
			return -1;
	// Dynamis の比較、演奏記号の比較
		int	sw1 = 0;
		int dnum = 0;
		// First pass: the measures count as exactly equal only if, for each tag, the element
		// counts match and every pair is isEqualNode-equal. isEqualNode compares names, attributes
		// and children, whitespace text included.
		for( int ss = 0; ss < TestSyms.length; ss++ )
		{	
			NodeList dy1s = ((Element)Measure1).getElementsByTagName(TestSyms[ss]);
			NodeList dy2s = ((Element)Measure2).getElementsByTagName(TestSyms[ss]);
			if ( dy1s.getLength() != dy2s.getLength() )
			{
				sw1 = 1;			// 個数が異なる
				break;
			}
			for( int i = 0; i < dy1s.getLength(); i++ )
			{
				if ( !dy1s.item(i).isEqualNode(dy2s.item(i)) )
				{
					sw1 = 1;		// 記号等が異なる小節
					break;
				}
			}
			dnum++;
		}
		// With no difference found, both tags were checked and dnum is 2, so this returns 2. That
		// includes the case where neither measure has any dynamic or direction.
		if ( sw1 == 0 )
		{
			if (dnum > 0 ){
				sw1 = 2;
			}
					
			else{
				return 0;
			}
		}
		if ( sw1 == 2 )
		{
			return 2;			// dynamics と directionsが等しい場合
		}
		// Second pass, reached only after a difference: symbols at the very start (d-start "0") or
		// very end of the measure are ignored, and the symbols in between must agree.
		int	sw = 0;
		// 両方にdynamics と direction があるか？ 位置と内容についてチェック
		for( int ss = 0; ss < TestSyms.length; ss++ )
		{	
			NodeList dy1s = ((Element)Measure1).getElementsByTagName(TestSyms[ss]);
			NodeList dy2s = ((Element)Measure2).getElementsByTagName(TestSyms[ss]);
			if ( dy1s.getLength() == 0 && dy2s.getLength() == 0 )
			{
				continue;		// どちらにもなければ処理しない
			}
			else
			{
				
				// measure Duration を得る
				Node	measure = Measure1;
				int i;
				// Climbs at most six ancestors from Measure1 to find the enclosing measure
				// element, whose measure_duration gives the end position.
				for( i = 0; i < 6; i++  )
				{
					if ( measure.getNodeName().equals("measure") )
						break;
					measure = measure.getParentNode();
				}
				NodeList  durs = ((Element)measure).getElementsByTagName("measure_duration");
				String dur = ((Element)durs.item(0)).getAttribute("dur");
				
				// detail を比較
				int num1 = dy1s.getLength();
				int	num2 = dy2s.getLength();
				String[]	ds1 = new String[num1];
				String[]	ds2 = new String[num2];
				Node[]	d1 = new Node[num1];
				Node[]	d2 = new Node[num2];
				int n1 = 0;
				int n2 = 0;
				for( int j = 0; j < dy1s.getLength(); j++ )
				{
					Node dy1 = dy1s.item(j);
					String	ds = ((Element)dy1).getAttribute("d-start");
					// A symbol at position 0 or at the measure end is ignored but sets sw, so such
					// differences still give a positive result.
					if ( ds.equals("0") )
						sw = 1;
					else if ( ds.equals(dur) )
						sw = 1;		// 小節末尾のダイナミクス等は無視可
					else
					{
						ds1[n1] = ds;
						d1[n1] = dy1;
						n1++;
					}
				}
				for( int j = 0; j < dy2s.getLength(); j++ )
				{
					Node dy2 = dy2s.item(j);
					String	ds = ((Element)dy2).getAttribute("d-start");
					if ( ds.equals("0") )
						sw = 1;
					else if ( ds.equals(dur) )
						sw = 1;		// 小節末尾のダイナミクス等は無視可
					else
					{
						ds2[n2] = ds;
						d2[n2] = dy2;
						n2++;
					}
				}
				// Ignoring the boundary symbols, both measures must have the same number of
				// mid-measure symbols of this tag.
				if ( n2 != n1 )
				{
					return -1;		// 小節途中の記号の数が異なる場合は、繰り返しは成立しない
				}
				if ( n1 != 0 )
				{
					sw++;
					// Mid-measure symbols are paired in document order and must share both d-start
					// and full content.
					for( int i1 = 0; i1 < n1; i1++ )
					{
						// 小節内の同じ位置のDynamics が同じか否かをチェック
						if ( !ds2[i1].equals( ds1[i1] ) )
							return -1;
						else
						{
							// 小節内の同じ位置のDynamics の中身の一致チェック
							if ( !d1[i1].isEqualNode(d2[i1]) )
								return -1;
						}
					}
					
				}
			}
		}
		// Any positive sw is reduced to 1, so CompareMeasure treats this case as a repeat without
		// setting repeat-all.
		if ( sw > 0 )
			sw = 1;
			
		return sw;
	}
	
	
	// Note の比較
	public int  CompareMeasureNoteAndDynamic(Node  Measure1, Node Measure2)
	{
		// Compares notes first, then only dynamics elements, again ignoring those at d-start "0".
		// Returns -1 for no match, 1 as soon as a dynamics at the measure's end position is seen,
		// and otherwise 0 or 1.
		if ( !CompareMeasure0(Measure1, Measure2) )
			return -1;
		
		NodeList dy1s = ((Element)Measure1).getElementsByTagName("dynamics");
		NodeList dy2s = ((Element)Measure2).getElementsByTagName("dynamics");
		
		// measure Duration を得る
		Node	measure = Measure1;
		int i;
		for( i = 0; i < 6; i++  )
		{
			if ( measure.getNodeName().equals("measure") )
				break;
			measure = measure.getParentNode();
		}
		
		NodeList  durs = ((Element)measure).getElementsByTagName("measure_duration");
		String dur = ((Element)durs.item(0)).getAttribute("dur");
		
		int	sw = 0;
		// ダイナミクスが片方だけある場合の処理
		if ( dy1s.getLength() == 0 && dy2s.getLength() != 0 )
		{
			for( int j = 0; j < dy2s.getLength(); j++ )
			{
				Node dy2 = dy2s.item(j);
				String	ds2 = ((Element)dy2).getAttribute("d-start");
				if ( ds2.equals("0") )
					sw = 1;
				else if ( ds2.equals(dur) )
				{
					return 1;
				}
				else
					return -1;	//小節最後以外のダイナミクスは、繰り返しなし
			}
			return sw;
		}
		sw = 0;
		
		// Each mid-measure dynamics of the first measure must be found as an isEqualNode-equal
		// element in the second. The shared cursor j means the search resumes where the previous
		// search stopped.
		for( int i1 = 0, j = 0; i1 < dy1s.getLength(); i1++ )
		{
			Node dy1 = dy1s.item(i1);
			String	ds1 = ((Element)dy1).getAttribute("d-start");
			if ( ds1.equals("0") )
				sw = 1;
			else if ( ds1.equals(dur) )
			{
				return 1;
			}
				
			else
			{
				boolean same = false;
				for( ; j < dy2s.getLength(); j++ )
				{
					Node dy2 = dy2s.item(j);
					String	ds2 = ((Element)dy2).getAttribute("d-start");
					if ( ds2.equals("0") )
						sw = 1;
					else if ( ds2.equals(dur) )
					{
						return 1;
					}
					else if ( dy2.isEqualNode( dy1 ) )
					{
						same = true;
						break;
					}
				}			
				if ( !same )
					return -1;
			}
		}
		return sw;
	}
	
	/**
	 * Returns true when both nodes have the same name and their note descendants match one by one
	 * via CompareNote, and the first node holds enough notes and notation symbols to reach
	 * par.num_measure_repeat.
	 */
	public boolean  CompareMeasure0(Node  Measure1, Node Measure2)
	{
		if ( !Measure1.getNodeName().equals(Measure2.getNodeName()) )
			return false;
		
		NodeList nodes1 = ((Element)Measure1).getElementsByTagName("note");
		NodeList nodes2 = ((Element)Measure2).getElementsByTagName("note");
		if ( nodes1.getLength() != nodes2.getLength() )
			return false;
		
		for( int i = 0; i < nodes1.getLength(); i++ )
		{
			boolean match = CompareNote(nodes1.item(i), nodes2.item(i) );
			if ( !match )
				return false;
		}
		
		
	//条件
		NodeList peds = ((Element)Measure1).getElementsByTagName("pedal-start");
		NodeList pede = ((Element)Measure1).getElementsByTagName("pedal-stop");
		NodeList dynas = ((Element)Measure1).getElementsByTagName("dynamics");
		NodeList arts = ((Element)Measure1).getElementsByTagName("articulations");
		NodeList slurs = ((Element)Measure1).getElementsByTagName("slur");
		NodeList accs = ((Element)Measure1).getElementsByTagName("accidental");
		// tie も判定に加える
		NodeList tie = ((Element)Measure1).getElementsByTagName("tie");

		// Counts notes plus pedal, dynamics, articulation, slur, accidental and tie elements in
		// Measure1 only. Example: with a threshold of 5, three notes and one slur total 4, so the
		// pair is rejected even when identical.
		int	nodes = nodes1.getLength() +peds.getLength() + pede.getLength()+ dynas.getLength() ;
		nodes += arts.getLength()+ slurs.getLength()+ accs.getLength()+ tie.getLength();
		if ( nodes < par.num_measure_repeat )
			return false;
		
		return true;
	}
	
	private int num_symbols_in_note = 1;
	
	/**
	 * Strict note equality used for whole-measure comparison. The first direct child of each
	 * listed name must match in text, slur type attributes must match, articulation child names
	 * must match in order, and fingering values must match when both notes have fingering.
	 */
	public boolean CompareNote(Node Note1, Node Note2 )
	{
		num_symbols_in_note = 1;
		// forward 内の音符同士も比較する
		if ( Note1.getNodeName().equals("forward") )
		{
			Node Note1InForward = selectCNode(Note1, "note", null);	// forward 内のnote を選択
			if ( Note1InForward  == null )
				return false;
			
			Node Note2InForward = selectCNode(Note2, "note", null);
			if ( Note2InForward  == null )
				return false;
			
			return 	CompareNote(Note1InForward, Note2InForward);
		}
		
		if ( !Note1.getNodeName().equals(Note2.getNodeName()) )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "step") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "octave") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "type") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "duration") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "accidental") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "rest") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "slur") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "word-full") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "tie") )			// tie
			return false;
		
		// One articulations element without the other is a mismatch. The comparison removes
		// whitespace text children from both articulations elements, which changes the document.
		Node	art1 = selectCNode(Note1, "articulations", null);
		Node	art2 = selectCNode(Note2, "articulations", null);
		if ( art1 != null || art2 != null )
		{
			if ( art1 == null )
				return false;
			if ( art2 == null )
				return false;
			
			NodeList els_art1 = art1.getChildNodes();
			NodeList els_art2 = art2.getChildNodes();
			// #text 消去
			for( int i = 0; i < els_art1.getLength(); i++ )
			{
				Node el = els_art1.item(i);
				if ( el.getNodeName().equals( "#text" ) )
				{
					el.getParentNode().removeChild(el);
					i -= 1;
				}
			}
			for( int i = 0; i < els_art2.getLength(); i++ )
			{
				Node el = els_art2.item(i);
				if ( el.getNodeName().equals( "#text" ) )
				{
					el.getParentNode().removeChild(el);
					i -= 1;
				}
			}
			
			// #text を削除した後の要素数が異なる場合は、MisMatch
			if ( els_art1.getLength() != els_art2.getLength() )
				return false;
			
			if ( els_art1.getLength() != 0 )
			{
				for( int i = 0; i < els_art1.getLength(); i++ )
				{
					if ( !els_art1.item(i).getNodeName().equals( els_art2.item(i).getNodeName() ) )
						return false;
				}
			}	
		}
				
		// ここまでは音楽的なものを比較
		// ここから楽譜的なものを比較
		
		// 運指
		if ( checkNumNodes(Note1, "fingering") != 0 && checkNumNodes(Note2, "fingering") != 0 )
		{
		if ( !CompareNodeValue(Note1, Note2, "fingering" ) )
				return false;
		}
		return true;
	}
	
	/**
	 * Counts descendants with the given tag at any depth, not only direct children.
	 */
	private int	checkNumNodes(Node note, String n )
	{
		NodeList nodes = ((Element)note).getElementsByTagName(n);
		
		return nodes.getLength();
	}
	
	
	/**
	 * Looser variant used for beat repeats. It also compares alter, skips word-full on the first
	 * pair, and accepts an accidental present only on Note1. A forward is still compared through
	 * the strict CompareNote.
	 */
	public boolean CompareNoteInMeasure(Node Note1, Node Note2, boolean first )
	{
		// forward 内の音符同士も比較する
		if ( Note1.getNodeName().equals("forward") )
		{
			Node Note1InForward = selectCNode(Note1, "note", null);	// forward 内のnote を選択
			if ( Note1InForward  == null )
				return false;
			
			Node Note2InForward = selectCNode(Note2, "note", null);
			if ( Note2InForward  == null )
				return false;
			
			return 	CompareNote(Note1InForward, Note2InForward);
		}

		if ( !Note1.getNodeName().equals(Note2.getNodeName()) )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "step") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "octave") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "type") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "alter") )
			return false;
		
		if ( !CompareNodeByName(Note1, Note2,  "duration") )
			return false;
		if ( !CompareNodeByName(Note1, Note2,  "slur") )
			return false;

		// word-full is compared for every pair except the first.
		if ( !first && !CompareNodeByName(Note1, Note2,  "word-full") )
			return false;
		// tie
		if ( !CompareNodeByName(Note1, Note2,  "tie") )
			return false;
		// Note1 without an accidental requires Note2 to lack one too. If Note1 has one, Note2 may
		// omit it, but if Note2 has one it must equal Note1's.
		Node	node = selectCNode(Note1, "accidental", null);
		if ( node == null )
		{
			if ( selectCNode(Note2, "accidental", null) != null )
				return false;
		}
		else
		{
			// 1回目にだけ臨時記号がある場合は一致とみなす
			if ( selectCNode(Note2, "accidental", null) != null && !CompareNodeByName(Note1, Note2,  "accidental") )
				return false;
		}

		
		if ( !CompareNodeByName(Note1, Note2,  "rest") )		
			return false;

		
		Node	art1 = selectCNode(Note1, "articulations", null);
		Node	art2 = selectCNode(Note2, "articulations", null);
		if ( art1 != null || art2 != null )
		{
			if ( art1 == null )
				return false;
			if ( art2 == null )
				return false;
			
			NodeList els_art1 = art1.getChildNodes();
			NodeList els_art2 = art2.getChildNodes();
			// #text 消去
			for( int i = 0; i < els_art1.getLength(); i++ )
			{
				Node el = els_art1.item(i);
				if ( el.getNodeName().equals( "#text" ) )
				{
					el.getParentNode().removeChild(el);
					i -= 1;
				}
			}
			for( int i = 0; i < els_art2.getLength(); i++ )
			{
				Node el = els_art2.item(i);
				if ( el.getNodeName().equals( "#text" ) )
				{
					el.getParentNode().removeChild(el);
					i -= 1;
				}
			}
			// #text を削除した後の要素数が異なる場合は、MisMatch
			if ( els_art1.getLength() != els_art2.getLength() )
				return false;
			
			if ( els_art1.getLength() != 0 )
			{
				for( int i = 0; i < els_art1.getLength(); i++ )
				{
					if ( !els_art1.item(i).getNodeName().equals( els_art2.item(i).getNodeName() ) )
						return false;
				}
			}
		}
		
		// 運指
		if ( checkNumNodes(Note1, "fingering") != 0 && checkNumNodes(Note2, "fingering") != 0 )
		{
			if ( !CompareNodeValue(Note1, Note2, "fingering" ) )
				return false;
		}
		
		return true;
	}
	
	// fingering 比較
	private boolean	CompareNodeValue(Node n1, Node n2, String s )
	{
		// Both nodes must hold the same number of elements with this tag, and each pair must have
		// identical first-child values; each such element needs a first child.
		NodeList node1s = ((Element)n1).getElementsByTagName(s);
		NodeList node2s = ((Element)n2).getElementsByTagName(s);
		if ( node1s.getLength() != node2s.getLength() )
			return false;
		
		for( int i = 0; i < node1s.getLength(); i++ )
		{
			Node node1 = node1s.item(i);
			Node node2 = node2s.item(i);
			if ( !node1.getFirstChild().getNodeValue().equals( node2.getFirstChild().getNodeValue() ) )
			{
				return false;
			}
		}
		return true;
	}
	
	// 名前で選択した下位要素の比較（スラーは type 属性も比較）
	public boolean CompareNodeByName(Node el1, Node el2, String name )
	{
		// Only the first direct child with this name is compared on each side; both missing counts
		// as equal, one missing as different.
		Node child1 = selectCNode(el1, name, null );		// 最初に見つかった下位要素を選択
		Node child2 = selectCNode(el2, name, null );
		
		if ( child1 == null && child2 == null )
			return true;
		if ( child1 == null )
			return false;
		if ( child2 == null )
			return false;
		
		// スラー処理
		if ( name.equals("slur") )
		{
			if ( !((Element)child1).getAttribute("type").equals( ((Element)child2).getAttribute("type") ) )
				return false;
		}
		
		// Compares the values of the first child nodes (normally the tag's text); two empty
		// elements count as equal.
		Node c_child1 = child1.getFirstChild();		// 上記で選択された下位要素を選択（この場合タグの中身のtextを選択）
		Node c_child2 = child2.getFirstChild();
		if ( c_child1 == null && c_child2 == null )
			return true;
		if ( c_child1 == null )
			return false;
		if ( c_child2 == null )
			return false;
		
		
		if ( c_child1.getNodeValue().equals( c_child2.getNodeValue() ) )		// タグの中身を比較
			return true;
		else
			return false;
	}
	
	/**
	 * Searches direct children only, not deeper descendants, and returns the first whose node name
	 * matches. When none matches, the fallback nu is returned, which may be null.
	 */
	public Node selectCNode( Node n, String word, Node nu )
	{
		NodeList nl = n.getChildNodes();
		for( int e = 0; e < nl.getLength(); e++ )
		{
			if ( nl.item(e).getNodeName().equals( word ) )
				return nl.item(e);
		}
		if ( nu != null )
			return nu;
		else
			return null;
	}
	
	/**
	 * Returns the symbol after this one in melody order, skipping whitespace text. A beam-group is
	 * entered through its first child. At the end of a container, it climbs at most three
	 * ancestors to take the next sibling, and returns null on reaching melody or running out of
	 * siblings.
	 */
	public Node NextSymbolInMelody(Node symbol )
	{
		if ( symbol.getNodeName().equals("beam-group") )
			return symbol.getFirstChild();
		
		// 次の兄弟要素を返す
		Node next = symbol.getNextSibling();
		if ( next !=  null )
		{
			if ( next.getNodeName().equals( "#text" ) )
				return NextSymbolInMelody(next);
			else
				return next;
		}
		next = symbol.getParentNode();
		if ( next.getNodeName().equals("melody") )
			return null;
		if ( next.getNextSibling() == null )
		{
			next = next.getParentNode();
			if ( next == null )
				return null;
			if ( next.getNodeName().equals("melody") )
				return null;
		}

		if ( next.getNextSibling() == null )
		{
			next = next.getParentNode();
			if ( next == null )
				return null;
			if ( next.getNodeName().equals("melody") )
				return null;
		}
		next = next.getNextSibling();
		if ( next == null )
			return null;
		if ( next.getNodeName().equals( "#text" ) )
			return NextSymbolInMelody(next);
		return next;
	}
}
