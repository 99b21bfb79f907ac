package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Restructures a BMML document in place; every method edits the DOM it is given and returns
 * nothing.
 */
class StructureChange{
// 　BMMLをもとに各処理を行う
public exec_paramter parameter;

/**
 * For each measure_duration whose dur is 0, if every note under its parent sits inside a forward,
 * only the forward holding the first note is removed; other forwards stay.
 */
private void RmForwardWithNoNoteInMeasure(Document xmldoc){
    //<measure_duration>のdurが0で、親要素内のnoteがすべて<forward>内にある時、先頭のnoteを含む<forward>をぬく

    NodeList parts = xmldoc.getElementsByTagName("part");
    for(int pp = 0;pp<parts.getLength();pp++){
      // Measure_durations without notes under their parent are left alone.
      NodeList M_DUR_L = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure_duration");
      for(int i = 0;i<M_DUR_L.getLength();i++){
	  Node M_DUR = M_DUR_L.item(i);
	  int dur = Integer.parseInt(((Element)M_DUR).getAttribute("dur"));
	  if(dur == 0){
	      NodeList notes = ((Element)(((Element)M_DUR).getParentNode())).getElementsByTagName("note");
	      int num_note = 0;
	      int j;
	      if(notes.getLength()!=0){
		  for(j = 0;j<notes.getLength();j++){
		      Node note = notes.item(j);
		      if(note.getParentNode().getNodeName().equals("forward")){
		      }else{
			  num_note++;
		      }
		  }
		  if(num_note == 0){
		      Node forward = notes.item(0).getParentNode();
		      if(forward.getNodeName().equals("forward"))
			  forward.getParentNode().removeChild(forward);
		  }
	      }
	  }
      }
    }
}

private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc){
    Node nullnode = xmldoc.createElement("nullnode");
    
    NodeList parts = xmldoc.getElementsByTagName("part");
    for(int pp = 0;pp<parts.getLength();pp++){
	NodeList measure_list = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");
	// Time signature and divisions start at 4/4 and 1 for each part, then carry over from measure
	// to measure until a measure restates them.
	int beat = 4;
	int beat_type = 4;
	int div = 1;
	for(int kk = 0;kk < measure_list.getLength(); kk++){
	    Node measure = measure_list.item(kk);
	    // beats,beat-typeを調べる
	    NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
	    if(beats_list != null && beats_list.getLength()!=0)
		beat = Integer.parseInt(((Element)(Element)beats_list.item(0)).getAttribute("number"));
	    NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type");
	    if(beat_type_list != null && beat_type_list.getLength()!=0)
		beat_type = Integer.parseInt(((Element)(Element)beat_type_list.item(0)).getAttribute("number"));
	    // divisionsを調べる
	    NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
	    if(div_list != null && div_list.getLength()!=0)
		div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
	    // Divisions per beat, e.g. div=2, beat_type=8 gives 1; for 6, 9 or 12 beats the beat is a
	    // dotted group, so the value is tripled to 3.
	    int div_beat = div*4/beat_type;
	    if(beat%3 == 0 && beat != 3)
		div_beat = 3*div_beat;
	    int div_beat2 = div_beat/2;
	    // measure内でやる。
	    NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
	    if(melody_list != null){
		for(int kk2=0;kk2<melody_list.getLength();kk2++){
		    Node melody = melody_list.item(kk2);
		    // Melodies whose parent has type "dummy" are skipped.
		    if(((Element)(Element)melody.getParentNode()).getAttribute("type").equals("dummy")){
		    }else{
			int num_tuplet = 0;
			NodeList forward_list = ((Element)melody).getElementsByTagName("forward");
			if(forward_list != null){
			    // melodyでやる。
			    for(int i = 0;i<forward_list.getLength();i++){
				Node forward = forward_list.item(i);
				Node dur_f = selectCNode(forward,"duration",nullnode);
				int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
				int start = Integer.parseInt(((Element)forward).getAttribute("d-start"));
				int end = Integer.parseInt(((Element)forward).getAttribute("d-end"));
				int test;
				int div_test = 2;
				// Finds the smallest jj from 2 below max_tuplet_length with jj*16*c_dur divisible
				// by div, e.g. div=3, c_dur=1 gives 3; if none fits, the last jj tried is kept.
				for(int jj = 2;jj<parameter.max_tuplet_length;jj++){
				    test = jj*16*c_dur%div;
				    div_test = jj;
				    if(test == 0)
					break;
				}
				// <forward>を分割
				if(start%div_beat == 0){
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,true,div_test);
				}else if(end%div_beat == 0){
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,false,div_test);
				}else if(start%div_beat2 == 0){
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,true,div_test);
				}else{
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,false,div_test);
				}
			    }
			    // tupletがあったときの処理（ビーム再構築する。）
			    if(num_tuplet != 0){
				// <chord>内の<note>にある<time-modification>を<note>の前へ移動。
				NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");
				for(int j = 0;j<time_m_L.getLength();j++){
				    Node time_m = time_m_L.item(j);
				    Node p_node = time_m.getParentNode();
				    // Only a time-modification whose note sits in a chord is moved, to just before
				    // that note inside the chord.
				    if(p_node.getParentNode().getNodeName().equals("chord")){
					p_node.removeChild(time_m);
					p_node.getParentNode().insertBefore(time_m,p_node);
				    }
				}
				// melody内のtuplet付きbeam_groupを一度削除
				NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
				for(int j = 0;j<beam_group_L.getLength();j++){
				    Node beam_group = beam_group_L.item(j);
				    String tuplet_num = ((Element)beam_group).getAttribute("tuplet");
				    // Only beam groups with a tuplet attribute are dissolved. Their notes, chords
				    // and forwards move before the group, and any without a time-modification gets
				    // one holding the group's tuplet value.
				    if(!tuplet_num.equals("")){
					NodeList elementL = beam_group.getChildNodes();
					for(int jj=0;jj<elementL.getLength();jj++){
					    Node element = elementL.item(jj);
					    if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){
						beam_group.removeChild(element);
						// childNodes is live, so the moved child shifts the next one into this
						// index.
						jj--;
						beam_group.getParentNode().insertBefore(element,beam_group);
						Node time_m = selectCNode(element,"time-modification",(Node)null);
						if(time_m == null){
						    time_m = xmldoc.createElement("time-modification");
						    time_m.appendChild(xmldoc.createTextNode(tuplet_num));
						    element.insertBefore(time_m,element.getFirstChild());
						}
					    }
					}
					beam_group.getParentNode().removeChild(beam_group);
					// The live beam-group list shrinks when the group is removed, so the index is
					// stepped back.
					j--;
				    }
				}
				// beam_groupを再構築
				NodeList element_L = melody.getChildNodes();
				Node beam_group = null;
				String S_post_time_m = "0";
				int num =0;
				for(int j = 0;j<element_L.getLength();j++){
				    Node element = element_L.item(j);
				    if(element.getNodeName().equals("#text")){
				    }else{
					String Sdstart = ((Element)element).getAttribute("d-start");
					if(Sdstart.equals("")){
					}else{
					    String Sdend = ((Element)element).getAttribute("d-end");
					    if(Sdend.equals("")){
					    }else{
						int dstart = Integer.parseInt(Sdstart);
						int dend = Integer.parseInt(Sdend);
						// Zero-length elements lying on a beat are not grouped.
						if(dstart==dend && dstart%div_beat == 0){
						}else{
						    Node time_md = selectCNode(element,"time-modification",(Node)null);
						    if(time_md == null || time_md.getFirstChild().getNodeValue().equals("none")){
							// A note, chord or forward without a tuplet value ends the current
							// run; other elements join the most recent beam group, if one exists.
							if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){
							    S_post_time_m = "";
							}else{
							    if(beam_group==null){
							    }else{
								element.getParentNode().removeChild(element);
								j--;
								beam_group.appendChild(element);
								((Element)beam_group).setAttribute("d-end",Sdend);
							    }
							}
						    }else{
							String S_time_m = time_md.getFirstChild().getNodeValue();
							if(S_post_time_m.equals(S_time_m)){
							}else{
							    // A tuplet value different from the previous one starts a new
							    // group; num counts how many members it may still take.
							    beam_group = xmldoc.createElement("beam-group");
							    ((Element)beam_group).setAttribute("tuplet",S_time_m);
							    ((Element)beam_group).setAttribute("d-start",Sdstart);
							    num = Integer.parseInt(S_time_m);
							    S_post_time_m = S_time_m;
							    element.getParentNode().insertBefore(beam_group,element);
							    // Inserting the group before the element shifts the element one
							    // place later in the live child list.
							    j++;
							}
							if(S_post_time_m.equals(S_time_m)){
							    element.getParentNode().removeChild(element);
							    j--;
							    beam_group.appendChild(element);
							    num--;
							    ((Element)beam_group).setAttribute("d-end",Sdend);
							}
							// The group closes after num members (e.g. 3 for "3") or at an element
							// that ends on a beat.
							if(num == 0 || dend%div_beat == 0){
							    S_post_time_m = "";
							    ((Element)beam_group).setAttribute("d-end",Sdend);
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
		// Copies the type of the first tuplet under each time-modification's parent onto it,
		// defaulting to "continue", then removes that tuplet.
		for(int kk2=0;kk2<melody_list.getLength();kk2++){
		    Node melody = melody_list.item(kk2);
		    NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");
		    for(int j=0;j<time_mods.getLength();j++){
			Node time_mod = time_mods.item(j);
			NodeList tuplets = ((Element)(Element)time_mod.getParentNode()).getElementsByTagName("tuplet");
			if(tuplets.getLength() != 0){
			    Node tuplet = tuplets.item(0);
			    String type = ((Element)tuplet).getAttribute("type");
			    if(!type.equals("")){
				((Element)time_mod).setAttribute("type",type);
			    }else{
				((Element)time_mod).setAttribute("type","continue");
			    }
			    tuplets.item(0).getParentNode().removeChild(tuplets.item(0));
			}else{
			    ((Element)time_mod).setAttribute("type","continue");
			}
		    }
		}
	    }
	}
    }
}

private void AppendInAchordBrailleElement(Document xmldoc){
    xmldoc.createElement("nullnode");
    NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");

    for(int kk = 0;kk<uchiwake_list.getLength();kk++){
	Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
	Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");
	Node uchiwake = uchiwake_list.item(kk);
	int Dstart = Integer.parseInt(((Element)uchiwake).getAttribute("d-start"));
	int Dend = Integer.parseInt(((Element)uchiwake).getAttribute("d-end"));
	// The measure is taken as the uchiwake's great-grandparent, and its length from its first
	// measure_duration.
	Node measure = ((Element)uchiwake).getParentNode().getParentNode().getParentNode();
	NodeList m_dur = ((Element)measure).getElementsByTagName("measure_duration");
	int dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("dur"));
	NodeList u_melody = ((Element)uchiwake).getElementsByTagName("u-melody");
	Node u_m = u_melody.item(0);
	// A marker goes before the first u-melody when the uchiwake starts after the measure start,
	// and one goes at the end when it stops before the measure end.
	if(Dstart != 0)
	    uchiwake.insertBefore(utiwake_v,u_m);
	if(Dend != dur)
	    uchiwake.appendChild(utiwake_v1);
	System.out.println("### AppendInAchord("+kk+") ### dur = "+dur+", Dstart = "+Dstart+", Dend = "+Dend+", num u_melody = "+u_melody.getLength());
	// A utiwake separator goes before every u-melody but the first.
	for(int i=1;i<u_melody.getLength();i++){
	    Node utiwake_h = xmldoc.createElement("utiwake");
	    u_m = u_melody.item(i);
	    uchiwake.insertBefore(utiwake_h,u_m);
	    System.out.println("### i = "+i);
	}
    }
}

/**
 * Splits each chord with a min_dur attribute into one u-melody per distinct note duration.
 */
public void DifDurChord2InAchord(Document xmldoc,int Uchiwake){
    Node nullnode = xmldoc.createElement("nullnode");
    Node chord;
    NodeList chord_list;
    chord_list = xmldoc.getElementsByTagName("chord");
    for(int kk=0; kk<chord_list.getLength(); kk++){
	chord = chord_list.item(kk);
	String min_dur = ((Element)chord).getAttribute("min_dur");
	if(min_dur.length() == 0)
	    continue;
	int Dstart = Integer.parseInt(((Element)chord).getAttribute("d-start"));
	int Dend = Integer.parseInt(((Element)chord).getAttribute("d-end"));
	int dur = Dend-Dstart;
	Node tmp_chord = xmldoc.createElement("uchiwake");
	((Element)tmp_chord).setAttribute("d-start",Integer.toString(Dstart));
	((Element)tmp_chord).setAttribute("d-end",Integer.toString(Dend));
	((Element)tmp_chord).setAttribute("min_dur",min_dur);
	NodeList note_list = ((Element)chord).getElementsByTagName("note");
	int k = 0;
	for(int i = 0;i<note_list.getLength();i++){
	    Node c_note = note_list.item(i);
	    Node dur_c_note = selectCNode(c_note,"duration",nullnode);
	    int c_dur = 0;
	    if(dur_c_note != nullnode)
		c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());
	    Node umelody = xmldoc.createElement("u-melody");
	    tmp_chord.appendChild(umelody);
	    ((Element)umelody).setAttribute("NumAchord",Integer.toString(k++));
	    ((Element)umelody).setAttribute("d-start",Integer.toString(Dstart));
	    ((Element)umelody).setAttribute("d-end",Integer.toString(Dend));
	    
	    int n_num = 0;
	    Node dur_p_note = nullnode;
	    int p_dur = 0;
	    int pj = i;
	    for(int j = i;j<note_list.getLength();j++){
		Node p_note = note_list.item(j);
		dur_p_note = selectCNode(p_note,"duration",nullnode);
		if(dur_p_note != nullnode)
		    p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		// Counts the notes from i onward with the same duration as note i.
		if(p_dur == c_dur){
		    n_num++;
		    pj=j;
		}
	    }
	    // n_numはchord内の残りのnoteで同じdurの数
	    if(n_num == 1){
		Node p_note = note_list.item(pj);
		dur_p_note = selectCNode(p_note,"duration",nullnode);
		p_dur = 0;
		if(dur_p_note != nullnode)
		    p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		p_note.getParentNode().removeChild(p_note);
		// The note leaves the live note list, so the next note moves into index i.
		i--;
		umelody.appendChild(p_note);
		// Pads a shorter note with a forward, e.g. span 0..4 and duration 2 gives a forward of 2
		// from 2 to 4.
		if(p_dur != dur){
		    Node duration = xmldoc.createElement("duration");
		    Node forward = xmldoc.createElement("forward");
		    forward.appendChild(duration);
		    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur-p_dur)));
		    ((Element)forward).setAttribute("d-start",Integer.toString(Dstart+p_dur));
		    ((Element)forward).setAttribute("d-end",Integer.toString(Dstart+dur));
		    umelody.appendChild(forward);
		}
	    }else{
		Node t_chord = xmldoc.createElement("chord");
		umelody.appendChild(t_chord);
		int t_dur = 0;
		for(int j = i;j<note_list.getLength();j++){
		    Node p_note = note_list.item(j);
		    dur_p_note = selectCNode(p_note,"duration",nullnode);
		    p_dur = 0;
		    if(dur_p_note != nullnode)
			p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		    if(p_dur == c_dur){
			// Step i back only once, for the current note; j steps back for every removed note.
			if(i == j)
			    i--;
			p_note.getParentNode().removeChild(p_note);
			j--;
			t_chord.appendChild(p_note);
			t_dur = p_dur;
		    }
		}
		((Element)t_chord).setAttribute("d-start",Integer.toString(Dstart));
		((Element)t_chord).setAttribute("d-end",Integer.toString(Dstart+t_dur));
		Node duration = xmldoc.createElement("duration");
		t_chord.appendChild(duration);
		duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));
		if(t_dur != dur){
		    Node duration_f = xmldoc.createElement("duration");
		    Node forward = xmldoc.createElement("forward");
		    forward.appendChild(duration_f);
		    duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur-t_dur)));
		    ((Element)forward).setAttribute("d-start",Integer.toString(Dstart+t_dur));
		    ((Element)forward).setAttribute("d-end",Integer.toString(Dstart+dur));
		    umelody.appendChild(forward);
		}
	    }
	}

	// With Uchiwake 1, the first inner chord gets c-num and its notes get c-seq from 0, and the
	// whole uchiwake replaces the original chord.
	if(Uchiwake == 1){
	    NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
	    if(chords.getLength() > 0){
		Node chord_a = chords.item(0);
		NodeList notes = ((Element)chord_a).getElementsByTagName("note");
		int num = notes.getLength();
		((Element)chord_a).setAttribute("c-num" , String.valueOf(num));
		Node note;
		for(int ii=0; ii<num; ii++){
		    note = notes.item(ii);
		    ((Element)note).setAttribute("c-seq" , String.valueOf(ii));
		}
		chord.getParentNode().insertBefore(tmp_chord,chord);
		((Element)chord_a).setAttribute("c-num" , String.valueOf(num));
		chord.getParentNode().removeChild(chord);
		continue;
	    }
	}

	NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
	for(int i = 0;i<um_list.getLength();i++){
	    Node um = um_list.item(i);
	    NodeList element_in_um = ((Element)um).getChildNodes();
	    for(int j=0;j<element_in_um.getLength();j++){
		Node ele = element_in_um.item(j);
		if(ele.getNodeName().equals("note")){
		    ((Element)ele).setAttribute("d-start",Integer.toString(Dstart));
		    Node dur_p_note = selectCNode(ele,"duration",nullnode);
		    int p_dur = 0;
		    if(dur_p_note != nullnode)
			p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		    ((Element)ele).setAttribute("d-end",Integer.toString(Dstart+p_dur));
		    // Otherwise notes (given d-start and d-end) and chords are moved out before the
		    // original chord; forwards are not moved.
		    chord.getParentNode().insertBefore(ele,chord);
		}
		if(ele.getNodeName().equals("chord"))
		    chord.getParentNode().insertBefore(ele,chord);
	    }
	}
	chord.getParentNode().removeChild(chord);
	// The live chord list shrinks when the chord is removed; the chords moved in have no min_dur
	// and are skipped when reached.
	kk--;
    }
}



public void ProcessingForInAchord(Document xmldoc,exec_paramter par){
    // Only TypeMelody 4 reconstructs by voice; any other value uses the single-argument overload.
    if(par.TypeMelody != 4){
	ProcessingForInAchord(xmldoc);
	return;
    }

    NodeList voices = xmldoc.getElementsByTagName("voice");
    if(voices.getLength() == 0){
	// With no voice elements, the field parameter is set to type 1 before falling back.
	parameter.TypeMelody = 1;
	ProcessingForInAchord(xmldoc);
	return;
    }
    ReconstructHandByVoice(xmldoc,"righthand");
    ReconstructHandByVoice(xmldoc,"lefthand");
}
}
