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
	 * Sorts the notes of every chord in place by getAverageNotePitch, then numbers them with c-seq
	 * and c-num. A second pass collects articulations, time-modification, tuplet and bowing marks
	 * from a chord's notes onto its first note.
	 */
	private void arrangeNoteOrderInChord(Document xmldoc, exec_paramter para)
	{
		// A fresh element passed to selectCNode; its result is compared with it by identity to
		// tell whether a child was found.
		Node nullnode = xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength() ; pp++){
			Element part = (Element)(Element)parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");
			for(int ii = 0; ii < measure_list.getLength() ; ii++)
			{
				Element measure = (Element) (Element)measure_list.item(ii);
				NodeList chord_list =measure.getElementsByTagName("chord");
				int  pitch =0; 
				int n = 0;
				int i ;
				for(i=0; i<chord_list.getLength();i++)
				{
					Node chord = chord_list.item(i);
					Element chordE = (Element)chord;
					NodeList note_list = chordE.getElementsByTagName("note");
					Node PChord = chord.getParentNode();
					// Notes are sorted ascending unless chord_order is 2, or chord_order is 0 and
					// "righthand" is two to four levels above the chord; both of those cases sort
					// descending.
					if(!((para.chord_order == 2)||(para.chord_order == 0 && 
							(
							(chord.getParentNode().getParentNode().getNodeName().equals("righthand"))||
							(chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))||
							(chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))							)
					)))
					{
						for( int i1 = 0; i1<note_list.getLength()-1; i1++)  {
							Node note_i1 = note_list.item(i1);
							// getElementsByTagName also returns notes of nested chords. Only notes
							// two levels below this chord's parent, such as the chord's own
							// children, are sorted.
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord)) {
								int min = getAverageNotePitch(note_i1);
								int k1 = i1;
								for( int j1 = i1+1; j1<note_list.getLength(); j1++)
								{
									Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord)) {
										int aj1 = getAverageNotePitch(note_j1);
										if(aj1 < min) {
											k1 = j1;
											min = aj1;
										}
									}
								}
								// The note list is live. After replaceChild moves note i1 into
								// slot k1, item(i1) is the next note, so insertBefore puts the
								// extreme note at slot i1. The notes in between shift one place
								// instead of swapping, and the sorted prefix stays correct.
								Node old = chord.replaceChild(note_list.item(i1), note_list.item(k1));
								chord.insertBefore(old, note_list.item(i1));
							}
						}
					}
					else {				
						for( int i1 = 0; i1<note_list.getLength()-1; i1++)  {
							Node note_i1 = note_list.item(i1);
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord)) {
								int min = getAverageNotePitch(note_i1);
								int k1 = i1;
								for( int j1 = i1+1; j1<note_list.getLength(); j1++) {
									Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord)) {
										int aj1 = getAverageNotePitch(note_j1);
										if(aj1 > min) {
											k1 = j1;
											min = aj1;
										}
									}
								}
								Node old = chord.replaceChild(note_list.item(i1), note_list.item(k1));
								chord.insertBefore(old, note_list.item(i1));
							}
						}
					}

					int num_note = note_list.getLength();
					boolean grace_e = chord.getParentNode().getNodeName().equals("grace-e");
					int i_num = 0;
					int g_num = 0;
					for(int i1=0; i1<num_note; i1++)
					{
						Node note = note_list.item(i1);
						Node p_note = note.getParentNode();
						// Only notes whose parent is named chord are numbered. Inside a grace-e
						// chord all of them count; otherwise notes of a chord under grace-e are
						// skipped. For example, three counted notes get c-seq 0, 1, 2 and the
						// chord gets c-num 3.
						if(p_note.getNodeName().equals("chord"))
						{
							if(grace_e)
							{
								((Element) note).setAttribute("c-seq",String.valueOf(g_num));
								g_num++;
							}
							else if( ! p_note.getParentNode().getNodeName().equals("grace-e"))
							{
								((Element) note).setAttribute("c-seq",String.valueOf(i_num));
								i_num++;
							}
						}
					}
					if(grace_e) {
						((Element)chord).setAttribute("c-num",String.valueOf(g_num));
					}
					else {
						((Element)chord).setAttribute("c-num",String.valueOf(i_num));
					}
				}
				// Runs only after every chord in the measure is sorted and numbered, so
				// note_list.item(0) is the first note in sorted order.
				for(i=0; i<chord_list.getLength();i++)
				{
					Node chord = chord_list.item(i);
					Element chordE = (Element)chord;
					NodeList note_list = chordE.getElementsByTagName("note");
					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					NodeList artics = chordE.getElementsByTagName("articulations");
					Node[] artic_array = null;
					if(artics.getLength() != 0)	{
						artic_array = new Node[artics.getLength()];
						for(int aa = 0; aa < artic_array.length; aa++)
							artic_array[aa] = null;
					}
					int aa =0;
					for(int j=0; j < note_list.getLength();j++)	{
						Node note = note_list.item(j);
						if(seq.equals("")) {
							seq = ((Element)note).getAttribute("sequence");
						}
						Node artic = selectCNode(note, "articulations", nullnode);
						if(artic != nullnode) {
							String trem = ((Element)artic).getAttribute("tremolo-type");
							String harm = ((Element)artic).getAttribute("harmonic-type");
							// If only tremolo-single remains, apart from text and dummies, the
							// articulations stay on the note. Otherwise the tremolo is split into
							// its own articulations element left on the note, and the rest is
							// moved.
							if(trem.equals("tremolo-single")) {
								NodeList ele_s = artic.getChildNodes();
								int nn =0;
								for(int jj=0;jj<ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(!name.equals("#text") &&
											!name.equals("artticulation-dummy") &&
											!name.equals("tremolo-single"))
										nn++;
								}
								if(nn ==0)
								{	rmed_artic = null; }
								else {
									Node tremolo = selectCNode(artic, "tremolo-single", nullnode);
									Node rm_tremolo= artic.removeChild(tremolo);
									Node artic_tremolo = xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}
							else if(!harm.equals("artificial-harmonic")) {
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode) {
							// Only the last time-modification and tuplet removed in the chord are
							// reinserted on the first note.
							rmed_time = time.getParentNode().removeChild(time);
						}
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode) {
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
						if((rmed_artic != null)&&(artic != nullnode)) {
							artic_array[aa] = rmed_artic;
							aa++;
						}
					}
					
					// If the first note has no articulations left, the last removed one becomes
					// its first child. Otherwise every collected set is merged into the existing
					// one: one dummy is dropped per merge, and the non-empty stc-type,
					// harmonic-type and tremolo-type attributes are copied.
					if(rmed_artic != null) {
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						if(artic == nullnode) {
							Node first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic, first);
						}
						else {
							for(aa = 0;aa<artic_array.length; aa++) {
								if(artic_array[aa] == null) break;
								NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
								if(arti_dummys.getLength() != 0)
									arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
								NodeList ch_artic_s = artic_array[aa].getChildNodes();
								// appendChild moves the child out of the live list, so the index stays at 0
								for(int jj=0;jj<ch_artic_s.getLength(); jj--,jj++) {
									artic.appendChild(ch_artic_s.item(jj));
								}
								for(int at=0; at<artic_type.length; at++) {
									String atype = ((Element)artic_array[aa]).getAttribute(artic_type[at]);
									if(!atype.equals(""))
										((Element)artic).setAttribute(artic_type[at],atype);
								}
							}
						}
					}
					if(rmed_time != null) {
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time, first);
					}
					if(rmed_tuplet != null) {
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet, first);
					}

					// At most one bow mark per chord is moved to the first note, because of the
					// break. A mark already on the first note lets the next bow type be checked.
					// The bow's parent is expected to be a direct child of its note.
					for(int b=0;b<bows_type.length; b++) {
						NodeList bows = chordE.getElementsByTagName(bows_type[b]);
						if(bows.getLength() > 0) {
							NodeList notes= chordE.getElementsByTagName("note");
							Node bow = bows.item(0);
							Node note_1st = notes.item(0);
							Node note_bow = bow.getParentNode().getParentNode();
							if(note_bow.isSameNode(note_1st)) {
								;
							}
							else {
								Node tech = bow.getParentNode();
								// If the bow is alone in its technical element, that whole element
								// moves; otherwise the bow moves into a new technical element.
								if(CountElement(tech) == 1) {
									tech.getParentNode().removeChild(tech);
									note_1st.appendChild(tech);
									break;
								}
								else {
									Node tech_1st = xmldoc.createElement("technical");
									note_1st.appendChild(tech_1st);
									bow.getParentNode().removeChild(bow);
									tech_1st.appendChild(bow);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	
	
  	private String[] bows_type = {"up-bow","down-bow"};
  	/**
  	 * Counts child nodes that are not text nodes.
  	 */
  	private int CountElement(Node tech) {
  		NodeList els = tech.getChildNodes();
  		int num =0;
  		for(int i=0; i<els.getLength(); i++)
  			if(!els.item(i).getNodeName().equals("#text"))
  				num++;
  		return num;
  	}
  	
	private String[] artic_type = {"stc-type","harmonic-type","tremolo-type"};
  	/**
  	 * Recursively moves into dest_node the beamed note or chord with stem text P_stem whose beam
  	 * is not "begin" and whose d-start equals j. It then continues from that node's d-end and
  	 * returns how many were moved. The result is 0 when j reaches dur, nothing matches, or
  	 * dest_node has no type.
  	 */
  	private int restructNodesAndChordsWithBeam(Node dest_node, NodeList source_list, 
			int j, int dur,  int flag, int div, String P_stem)
	{
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch =0;
		int min_pitch =9999;
		int nearest_dur = 9999;
		if(j == dur) return 0;
		if(source_list.getLength() == 0) return 0;
		int Dstart, Dend = 0;
	
		int min_dur =9999;
		Node note = null;
		boolean net_group;
		NodeList typeL =((Element)dest_node).getElementsByTagName("type");
		if(typeL.getLength() == 0) return 0;
		Node pre_beam = typeL.item(0);
		String pre_type = pre_beam.getFirstChild().getNodeValue();

		int i;
		for(i=0;i< source_list.getLength(); i++)
		{
			note = source_list.item(i);
			if(note.getNodeName().equals("note")||
					note.getNodeName().equals("chord")) {
				NodeList beamL =((Element)note).getElementsByTagName("beam");
				if(beamL.getLength() != 0){
					Node beam = beamL.item(0);
					NodeList stemL =((Element)note).getElementsByTagName("stem");
					if(stemL.getLength() == 0) continue;
					if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
						continue;
					if( beam != nullnode) {
						String beam_order = beam.getFirstChild().getNodeValue();
						if(!beam_order.equals("begin"))	{
							Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
							if(Dstart == j) break;
						}
					}
				}
			}
		}
		// Reaching the end of the list means no continuation starts at j.
		if(i== source_list.getLength()) return 0;
		NodeList c_types = ((Element)note).getElementsByTagName("type");
		net_group = true;
		String cur_type = null;
		if(c_types.getLength() ==0) {
			net_group = false;
		}
		else {
			Node c_type = c_types.item(0);
			cur_type = c_type.getFirstChild().getNodeValue(); 
			if(!cur_type.equals(pre_type)) net_group = false;
		}
	
		// A missing d-end attribute makes parseInt throw NumberFormatException.
		Dend =  Integer.parseInt(((Element)note).getAttribute("d-end"));
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end", Integer.toString(Dend));
		
	
		// Integer division tests whether div divides dur: dur 12 with div 4 gives 12, which
		// matches; dur 10 gives 8, which does not. div must not be zero. A flag of -2 becomes 0
		// and is passed down the recursion.
		if(dur/div*div == dur && j%div == 0 && flag == -2) flag = 0;
		if(this.parameter.BeamGroup == 0) ;
		else if((this.parameter.BeamGroup == 2 || j%div != 0) && ( flag== 0)) {
			Node n_type = selectCNode(note, "type",nullnode);
			String s_type = cur_type;		
			// !net_group is tested first, so a null cur_type is never compared.
			if(!net_group || s_type.equals("eighth")||
					s_type.equals("quater")||
					s_type.equals("half") ) ;
				else
					((Element)note).setAttribute("note-group","true");
		}				
		return restructNodesAndChordsWithBeam(dest_node, source_list, Dend, dur, 
			flag, div, P_stem) +1;
		}
	
		/**
		 * Moves the tuplet member starting at j, meaning a note with time-modification or a chord
		 * holding one, into dest_node and recurses from its d-end. A "stop" tuplet ends the group
		 * after being moved.
		 */
		private int restructNodesWithTupletRevised(Node dest_node, NodeList source_list, 
				int j, int dur,  int flag, String P_stem)
		{
			Node nullnode = xmldoc.createElement("nullnode");
			boolean in_beam = false;
			int max_pitch =0;
			int min_pitch =9999;
			int nearest_dur = 9999;
			if(j == dur) return 0;
			if(source_list.getLength() == 0) return 0;
			int Dstart, Dend = 0;

			int min_dur =9999;
			Node note = null;
			Node notation = null;
			Node tuplet = null;
			Node time = null;

			int i;
			for(i=0;i< source_list.getLength(); i++)
			{
				note = source_list.item(i);
				if(note.getNodeName().equals("note"))	{
					time = selectCNode(note,"time-modification",nullnode);
					if(time == nullnode) continue;
					tuplet = selectCNode(note,"tuplet",nullnode);
					Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
					NodeList stemL =((Element)note).getElementsByTagName("stem");
					if(stemL.getLength() == 0) continue;
					if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
						continue;
					if(Dstart == j) break;
				}
				if(note.getNodeName().equals("chord"))	{
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k1;
				for(k1=0; k1< notelist_in_chord.getLength() ; k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					time = selectCNode(note_in_chord, "time-modification",nullnode);
					tuplet = selectCNode(note_in_chord, "tuplet",nullnode);
					NodeList stemL =((Element)note_in_chord).getElementsByTagName("stem");
					if(stemL.getLength() == 0) continue;
					if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
						continue;
					if(time != nullnode) break;
				}
				if(k1 != notelist_in_chord.getLength() ) {
					Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
					if(Dstart == j) break;
				}
			}
			}
			// If no member with stem P_stem is found, the search is repeated ignoring the stem.
			if(i== source_list.getLength())	{
				for(i=0;i< source_list.getLength(); i++)			{
				note = source_list.item(i);
				if(note.getNodeName().equals("note"))	{
					time = selectCNode(note,"time-modification",nullnode);
					if(time == nullnode) continue;
					tuplet = selectCNode(note,"tuplet",nullnode);
					Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
					if(Dstart == j) break;
				}
				if(note.getNodeName().equals("chord"))	{
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k1;
				for(k1=0; k1< notelist_in_chord.getLength() ; k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					time = selectCNode(note_in_chord, "time-modification",nullnode);
					tuplet = selectCNode(note_in_chord, "tuplet",nullnode);
					if( time != nullnode) break;
				}
				if(k1 != notelist_in_chord.getLength() ) {
					Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
					if(Dstart == j) break;
				}
			}
			}
			}
			if(i== source_list.getLength()) return 0;
			String tuplet_order ="";
			if(tuplet != nullnode) tuplet_order=	((Element)tuplet).getAttribute("type") ;
			// A note starting a new tuplet is not joined to this group.
			if(tuplet_order.equals("start")) return 0;
			Dend =  Integer.parseInt(((Element)note).getAttribute("d-end"));

			// note-group is set before the move here, and only when flag is 0 and the type is not
			// eighth, quarter or half.
			if(this.parameter.BeamGroup == 0) ;
			else if( flag== 0) {
				Node n_type = selectCNode(note, "type",nullnode);
				String s_type = null;
				if(n_type != nullnode) s_type = n_type.getFirstChild().getNodeValue();
				if(s_type != null) {
					if(
						s_type.equals("eighth")||
						s_type.equals("quarter")||
						s_type.equals("half") ) ;
					else
						((Element)note).setAttribute("note-group","true");
				}
			}				
			note.getParentNode().removeChild(note);
			dest_node.appendChild(note);
			((Element)dest_node).setAttribute("d-end", Integer.toString(Dend));
			if(tuplet_order.equals("stop")) return 0;
			else	return restructNodesWithTupletRevised(dest_node, source_list, 
				Dend, dur, flag, P_stem) +1;
		}
/**
 * Like restructNodesWithTupletRevised, but it matches on tuplet and strips tuplet and
 * time-modification before moving. Its recursion continues in restructNodesWithTupletRevised.
 */
private int restructNodesWithTupletRevisedOrg(Node dest_node, NodeList source_list, 
int j, int dur,  int flag, String P_stem)
{
Node nullnode = xmldoc.createElement("nullnode");
boolean in_beam = false;
int max_pitch =0;
int min_pitch =9999;
int nearest_dur = 9999;
if(j == dur) return 0;
if(source_list.getLength() == 0) return 0;
int Dstart, Dend = 0;
int min_dur =9999;
Node note = null;
Node notation = null;
Node tuplet = null;
int i;
for(i=0;i< source_list.getLength(); i++)
{
note = source_list.item(i);
if(note.getNodeName().equals("note"))	{
tuplet = selectCNode(note,"tuplet",nullnode);
if(tuplet == nullnode) continue;
Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
NodeList stemL =((Element)note).getElementsByTagName("stem");
if(stemL.getLength() == 0) continue;
if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
	continue;
if(Dstart == j) break;
}
if(note.getNodeName().equals("chord"))	{
NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
int k1;
for(k1=0; k1< notelist_in_chord.getLength() ; k1++) {
	Node note_in_chord = notelist_in_chord.item(k1);
	tuplet = selectCNode(note_in_chord, "tuplet",nullnode);
	NodeList stemL =((Element)note_in_chord).getElementsByTagName("stem");
	if(stemL.getLength() == 0) continue;
	if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
		continue;
	if( tuplet != nullnode) break;
}
if(k1 != notelist_in_chord.getLength() ) {
	Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
	if(Dstart == j) break;
}
}
}
if(i== source_list.getLength()) return 0;
String tuplet_order =((Element)tuplet).getAttribute("type") ;
Dend =  Integer.parseInt(((Element)note).getAttribute("d-end"));
if(note.getNodeName().equals("note")) {
	 note.removeChild(tuplet);
	 Node time_mod = selectCNode(note, "time-modification",nullnode);
	 note.removeChild(time_mod);
}
if(note.getNodeName().equals("chord")) {
NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
for(int k1=0; k1< notelist_in_chord.getLength() ; k1++) {
	Node note_in_chord = notelist_in_chord.item(k1);
	Node t_tuplet = selectCNode(note_in_chord, "tuplet",nullnode);
	if(t_tuplet != nullnode)
		note_in_chord.removeChild(t_tuplet);
	Node time_mod = selectCNode(note_in_chord, "time-modification",nullnode);
	if(time_mod != nullnode)
	 note_in_chord.removeChild(time_mod);
}
}
if(this.parameter.BeamGroup == 0) ;
else if( flag== 0) {
Node n_type = selectCNode(note, "type",nullnode);
String s_type = null;
if(n_type != nullnode) s_type = n_type.getFirstChild().getNodeValue();
if(s_type != null) {
	if(
		s_type.equals("eighth")||
		s_type.equals("quarter")||
		s_type.equals("half") ) ;
	else
		((Element)note).setAttribute("note-group","true");
}
}				
note.getParentNode().removeChild(note);
dest_node.appendChild(note);
((Element)dest_node).setAttribute("d-end", Integer.toString(Dend));
if(tuplet_order.equals("stop")) return 0;
else	return restructNodesWithTupletRevised(dest_node, source_list, 
Dend, dur, flag, P_stem) +1;
}
	
}
