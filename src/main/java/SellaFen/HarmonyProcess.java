/*
 * Reorganises the harmony elements of a parsed score document and builds code strings for them,
 * working in place on the DOM. MoveHarmonyNodes is the entry point: it gathers each measure's
 * harmony elements into a new harmony-group. If any harmonies remain, it then fills in groups for
 * measures that lack one (Make_upHarmonyNode). Next it checks each measure's rhythm (SetRhythm),
 * inserting stem-harmony elements through MatchRhythm and filling their duration and braille in
 * InsertStem. Finally MakeHarmonyCode concatenates per-group codes into symbol attributes.
 * RemoveHarmonyNodes and DivisionMark are separate entry points that other shown methods do not
 * call.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*****************************************
HarmonyProcess
**********************************************/
class HarmonyProcess {
	
	/**
	 * Each public method assigns the parameter object passed to it here on entry; nothing in this
	 * class reads it back.
	 */
	private exec_paramter par = null;
	
	public HarmonyProcess() {}
	
	/**
	 * Deletes every harmony element in the whole document, wherever it is nested.
	 */
	public void RemoveHarmonyNodes(Document xmldoc, exec_paramter parm) {
		par = parm;
		NodeList harmony_list = xmldoc.getElementsByTagName("harmony");
		// the list is live: removing a node shifts the rest down, so the index stays put
		for(int i=0; i<harmony_list.getLength(); i--, i++){
			Node harmony = harmony_list.item(i);
			harmony.getParentNode().removeChild(harmony);
		}
	}
	
	/**
	 * Each measure with at least one harmony gets a harmony-group at the end of its children
	 * holding all its harmonies, in their original order.
	 */
	public void MoveHarmonyNodes(Document xmldoc, exec_paramter parm) {
		par = parm;
		
		// Passed to SetRhythm, where the value 0 makes it go on to InsertStem.
		int t = 0;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		for(int j=0; j<measure_list.getLength(); j++){
			Node measure = measure_list.item(j);
			NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
			if(harmony_list.getLength() == 0){
			}
			else{
				// The group is attached to the measure only after the loop. If it were attached
				// first, each moved harmony would stay under the measure, the live list would
				// never shrink, and the index-holding loop below would not end.
				Node harmony_group = xmldoc.createElement("harmony-group");
				for(int i=0; i<harmony_list.getLength(); i--, i++){
					Node harmony = harmony_list.item(i);
					harmony.getParentNode().removeChild(harmony);
					harmony_group.appendChild(harmony);
				}
				measure.appendChild(harmony_group);
			}
		}
		
		// This document-wide query also finds the harmonies now inside groups, so the follow-up
		// steps run whenever any harmony existed.
		NodeList harmony_list = xmldoc.getElementsByTagName("harmony");
		if(harmony_list.getLength() == 0) {
		}
		else {
			Make_upHarmonyNode(xmldoc, parm);
			SetRhythm(xmldoc, parm, t);			
		}
		
		// Runs even when there are no groups, in which case it changes nothing.
		MakeHarmonyCode(xmldoc, parm);
	}
	
	/**
	 * For every stem-harmony in each part, this stores its length in ticks as a duration child. It
	 * then splits that length into note values, using the divisions in force at its measure, and
	 * writes the matching code into the braille attribute.
	 */
	public void InsertStem(Document xmldoc, exec_paramter parm) {
		
		par = parm;
		
		int t;
		NodeList part_list = xmldoc.getElementsByTagName("part");
		for(t=0; t<part_list.getLength(); t++){
			Node part = part_list.item(t);
			NodeList stem_harmony_list = ((Element)part).getElementsByTagName("stem-harmony");
			for(int j=0; j<stem_harmony_list.getLength(); j++){
				String S_H = "";
				Node stem_harmony = stem_harmony_list.item(j);
				// A stem-harmony sits in a harmony-group, which sits in the measure, so the
				// grandparent carries the measure number.
				Node measure = stem_harmony.getParentNode().getParentNode();
				int me_num = Integer.parseInt(((Element)measure).getAttribute("number"));
				// When no divisions value is found up to this measure, BeatSarch returns 0 and the
				// division below throws ArithmeticException.
				int Divisions = BeatSarch(xmldoc, parm, t, me_num);
				
				int h_start = Integer.parseInt(((Element)stem_harmony).getAttribute("d-start"));
				
				int h_end = Integer.parseInt(((Element)stem_harmony).getAttribute("d-end"));
				
				int Length = h_end - h_start;
					
				Node duration = xmldoc.createElement("duration");
				duration.appendChild(xmldoc.createTextNode(Integer.toString(Length)));
				stem_harmony.appendChild(duration);
				
				// split the length into half, quarter, eighth and sixteenth note parts
				int half = (h_end - h_start) / (Divisions * 2); 
				int quarter = (h_end - h_start) % (Divisions * 2) / Divisions;
				int eighth = 0;
				int sixteenth = 0;
				
				// With Divisions of 1 the half of it is 0, so eighth and sixteenth stay 0 instead
				// of dividing by zero.
				if ( Divisions / 2 != 0) {
					eighth = (h_end - h_start) % Divisions / (Divisions/2);
					sixteenth = (h_end - h_start) % Divisions % (Divisions/2) / Math.max(1, Divisions/4);
				}
				
				// Only half values of 0 or 1 add anything; longer lengths fall to default and
				// leave just the "07" prefix.
				switch(half){					
				case 1:
					S_H += "50";
					
					switch(quarter){						
					case 0:
						switch(eighth){							
						case 0:
							switch(sixteenth){
							case 1:
								S_H += "011170";
								break;
								
							default:
							}
							
						break;
						
						case 1:
							S_H += "011130";
							
							switch(sixteenth){							
							case 1:
								S_H += "40";
								break;
								
							default:
							}
							
							break;
						default:
						}
						
						break;
						
					case 1:
						S_H += "40";
						switch(eighth){						
						case 0:							
							switch(sixteenth){							
							case 1:
								S_H += "011170";
							break;
								
							default:
							}
							
							break;
							
						case 1:
							S_H += "011130";
							
							switch(sixteenth){							
							case 1:
								S_H += "40";
								break;
								
							default:
							}
							
							break;
						default:
						}
						
						break;
					default:
					}
					
					break;
				case 0:
					
					switch(quarter){						
					case 0:
						switch(eighth){							
						case 0:
							switch(sixteenth){							
							case 1:
								S_H += "70";
								break;
								
							default:
							}
							
							break;
							
						case 1:
							S_H += "30";
							
							switch(sixteenth){							
							case 1:
								S_H += "40";
								break;
								
							default:
							}
							
						break;
						
						default:
						}
						
						break;
						
					case 1:
						S_H += "10";
						
						switch(eighth){							
						case 0:
							switch(sixteenth){							
							case 1:
								S_H += "011170";
								break;
								
							default:
							}
						break;
							
						case 1:
							S_H += "40";
							switch(sixteenth){							
							case 1:
								S_H += "011170";
								break;
							default:
							}
						break;
						
						default:
						}
						
						break;
					default:
					}
					
					break;
					
				default:
				}
				
				((Element)stem_harmony).setAttribute("braille", "07" + S_H);
				
			}
		}
	}
	
	/**
	 * Within each measure, for each adjacent pair of stem-harmonies, the shorter length of the
	 * pair becomes the unit. Every stem-harmony in the measure that spans more than one unit gets
	 * its braille replaced by "44" plus one "66" per extra unit.
	 */
	public void DivisionMark(Document xmldoc, exec_paramter parm){
		
		par = parm;	
		
		int s_Length = 0;
	
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		for (int i=0; i<measure_list.getLength();i++){
			Node measure = measure_list.item(i);
			NodeList stem_harmony_list = ((Element)measure).getElementsByTagName("stem-harmony");
		
			// Starting at 1 compares each element with the one before it; a measure with fewer
			// than two stem-harmonies is left unchanged.
			for(int j=1; j<stem_harmony_list.getLength(); j++){
				Node stem_harmony = stem_harmony_list.item(j);
				int h_start = Integer.parseInt(((Element)stem_harmony).getAttribute("d-start"));
				int h_end = Integer.parseInt(((Element)stem_harmony).getAttribute("d-end"));
				int Length = h_end - h_start;
				
				int h_start2 = Integer.parseInt(((Element)stem_harmony_list.item(j-1)).getAttribute("d-start"));
				int h_end2 = Integer.parseInt(((Element)stem_harmony_list.item(j-1)).getAttribute("d-end"));
				int Length2 = h_end2 - h_start2;
				
				if(Length > Length2){
					s_Length = Length2;
				}
					
				else{
					s_Length = Length; 	
				}
				
				System.out.println("@@@@@@@@@@@@@@" + "s_Length =" + s_Length + (i+1));
				
				// This inner pass reruns for every pair, so the braille values left behind come
				// from the last pair's unit.
				for(int n=0; n<stem_harmony_list.getLength();n++){
					String S_H = "";
					Node stem_harmony2 = stem_harmony_list.item(n);
					
					int h_start3 = Integer.parseInt(((Element)stem_harmony2).getAttribute("d-start"));
					int h_end3 = Integer.parseInt(((Element)stem_harmony2).getAttribute("d-end"));
					int Length3 = h_end3 - h_start3;
					
					// Example: lengths 4, 2 and 2 give a unit of 2, so the first gets Marks = 2
					// and braille "4466", and the others keep their value.
					int Marks = Length3 / s_Length;
				
					for(int m=0; m<Marks-1; m++){
						S_H += "66";
					}
					if(Marks > 1){
						((Element)stem_harmony2).setAttribute("braille", "44" + S_H);	
					}
				}
			}
		}
	}

	/**
	 * Handles the i-th measure, whose harmonies do not split it evenly. Each harmony spans from
	 * its own d-start to the next harmony's d-start, or to the measure's dur for the last one. For
	 * each note in the first melody that starts exactly where a harmony starts, a stem-harmony
	 * with that span is added.
	 */
	public void MatchRhythm(Document xmldoc, exec_paramter parm, int i){
		
		par = parm;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");		
		// Measures and measure_duration elements are both taken by document-wide index i, so the
		// two lists must line up one to one.
		Node measure = measure_list.item(i);
		
		NodeList measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		Node measure_duration = measure_duration_list.item(i);
		
		// Logs the one-based number of the measure being processed.
		System.out.println("均等じゃない小節は" + (i+1) + "小節目");
		
		String dur = ((Element)measure_duration).getAttribute("dur");
		int Dur = Integer.parseInt(dur);
		
		NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
		
		for(int j=0; j<harmony_list.getLength(); j++){
			Node harmony = harmony_list.item(j);
			String H_start = ((Element)harmony).getAttribute("d-start");
			int h_start = Integer.parseInt(H_start);
			
			int h_end;
			
			// The last harmony runs to the end of the measure, so its end is the measure duration.
			if(j == harmony_list.getLength()-1) {
				h_end = Dur;
			}
			else{
				String H_end = ((Element)harmony_list.item(j+1)).getAttribute("d-start");
				h_end = Integer.parseInt(H_end);
			}
			
			NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
			NodeList note_list = melody_list.item(0).getChildNodes();
			
			// Every child is cast to Element.
			for(int n=0; n<note_list.getLength(); n++){
				Node note = note_list.item(n);
				String st_n_start = ((Element)note).getAttribute("d-start");
				String st_n_end = ((Element)note).getAttribute("d-end");
				int n_start = Integer.parseInt(st_n_start);
				
				// Each note starting at the harmony's start adds its own stem-harmony, so two such
				// notes produce two elements.
				if(n_start == h_start) {
					int n_end = Integer.parseInt(st_n_end);
					
					Node stem_harmony = xmldoc.createElement("stem-harmony");
					Node stem = xmldoc.createElement("stem");
					// The new element goes directly after the harmony: before the next harmony, or
					// appended to the parent when the span reaches the measure end.
					if(h_end == Dur){
						harmony.getParentNode().appendChild(stem_harmony);
						stem_harmony.appendChild(stem);
					}
					else{
						harmony.getParentNode().insertBefore(stem_harmony, harmony_list.item(j+1));
						stem_harmony.appendChild(stem);	
					}
					
					((Element)stem_harmony).setAttribute("d-start", H_start);
					
					if (j == harmony_list.getLength()-1){
						((Element)stem_harmony).setAttribute("d-end", dur);
					}
					else{
						((Element)stem_harmony).setAttribute("d-end", ((Element)harmony_list.item(j+1)).getAttribute("d-start"));
					}	
				}			
			}
		}
	}
	
	/**
	 * Treats a measure as even when its dur divides exactly by the harmony count and the j-th
	 * harmony starts at j times that share. Every other measure that has harmonies goes to
	 * MatchRhythm.
	 */
	public void SetRhythm(Document xmldoc, exec_paramter parm, int t){
		
		par = parm;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		NodeList measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		
		for(int i=0; i<measure_duration_list.getLength(); i++){
			Node measure = measure_list.item(i);
			Node measure_duration = measure_duration_list.item(i);
			int Dur = Integer.parseInt(((Element)measure_duration).getAttribute("dur"));
			NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
			
			if(harmony_list.getLength() != 0){
				// Example: dur 8 with 4 harmonies gives a = 2, so starts 0, 2, 4, 6 count as even,
				// while starts 0, 3, 4, 6 send the measure to MatchRhythm.
				int a = Dur / harmony_list.getLength();
				int m = 0;
				int n = 0;
				
				// n becomes 1 when the harmonies divide the measure evenly
				if(Dur % harmony_list.getLength() == 0){
					for(int j=0; j<harmony_list.getLength(); j++){
						Node harmony = harmony_list.item(j);
						if(Integer.parseInt(((Element)harmony).getAttribute("d-start")) == j*a){
							m++;
							if(m==harmony_list.getLength()){
								System.out.println("均等な小節は " + (i+1));
								n = 1;
							}
						}
					}
				}
				// n stays 0 unless every harmony matched, including when dur does not divide
				// evenly.
				switch(n){
				case 1:
					break;
				default:
					MatchRhythm(xmldoc, parm, i);
				}
			}
		}
		
		// Only t = 0, as passed by MoveHarmonyNodes, continues to InsertStem.
		switch(t) {
		case 0:
			InsertStem(xmldoc, parm);
			break;
		default:
		}
	}
	
	/**
	 * Returns the divisions value in force at measure me_num of the given part: the last non-empty
	 * divisions found in document order in a measure numbered no higher than me_num, or 0 if there
	 * is none.
	 */
	public int BeatSarch(Document xmldoc, exec_paramter parm, int parts, int me_num) {
		par = parm;
		
		int Divisions = 0;
		
		NodeList part_list = xmldoc.getElementsByTagName("part");
		NodeList divisions_list = ((Element)part_list.item(parts)).getElementsByTagName("divisions");
		for(int i=0; i<divisions_list.getLength(); i++){
			// The divisions element's grandparent is taken to be its measure.
			Node measure = divisions_list.item(i).getParentNode().getParentNode();
			int me_num2 = Integer.parseInt(((Element)measure).getAttribute("number"));
			
			// Example: divisions of 4 in measure 1 and 8 in measure 5, asked for measure 3, stop
			// at measure 5 and return 4.
			if(me_num < me_num2) break;
			
			Node divisions = divisions_list.item(i);
			String temp = divisions.getFirstChild().getNodeValue();
			if(temp.equals("")) continue;
			Divisions = Integer.parseInt(temp);
		}
		
		return(Divisions);
	}
	
	/**
	 * Gives measures that come after a grouped measure an empty group. It then seeds each empty
	 * group, and each group that does not start at 0, with a copy of the previous group's last
	 * harmony whose d-start, d-end and sequence are set to "0".
	 */
	public void Make_upHarmonyNode(Document xmldoc, exec_paramter parm){
		StructureChange sc = new StructureChange();
		
		par = parm;
		
		int t;
		NodeList part_list = xmldoc.getElementsByTagName("part");
		for(t=0; t<part_list.getLength(); t++){
			Node part = part_list.item(t);
			NodeList measure_list = ((Element)part).getElementsByTagName("measure");
			for(int j=0; j<measure_list.getLength(); j++){
				Node measure = measure_list.item(j);
				NodeList harmony_group_list = ((Element)measure).getElementsByTagName("harmony-group");
				// Measures before the first grouped one in a part stay without a group.
				if(harmony_group_list.getLength() == 0 && j == 0){
				}
				else if(harmony_group_list.getLength() == 0){
					// The new group is added before the next measure is checked, so once a part
					// has a group, every later measure in it gets one too.
					NodeList harmony_group2_list = ((Element)measure_list.item(j-1)).getElementsByTagName("harmony-group");
					if(harmony_group2_list.getLength() == 0){
					}
					else{
						Node harmony_group2 = xmldoc.createElement("harmony-group");
						measure.appendChild(harmony_group2);
					}
				}
			}	
		}
		
		NodeList harmony_group_list = xmldoc.getElementsByTagName("harmony-group");
		
		if(harmony_group_list.getLength() == 0) {
		}
		else{
			
			// an empty group repeats the last harmony of the previous group
			for(int j=0; j<harmony_group_list.getLength(); j++){
				Node harmony_group = harmony_group_list.item(j);
				NodeList harmony_list = ((Element)harmony_group).getElementsByTagName("harmony");
				if(harmony_list.getLength() == 0 && j == 0){
				}
				else if(harmony_list.getLength() == 0){
					// Groups are taken in document order, so an empty group copies from the one
					// just filled. For the first group of a part, "previous" is the last group of
					// the part before.
					Node harmony = harmony_group_list.item(j-1).getLastChild();
					Node clone_harmony = harmony_group.appendChild(harmony.cloneNode(true));
					((Element)clone_harmony).setAttribute("d-end","0");
					((Element)clone_harmony).setAttribute("d-start","0");
					((Element)clone_harmony).setAttribute("sequence","0");
				}
			}
			
			// a group not starting at 0 gets the previous group's last harmony in front
			for(int j=0; j<harmony_group_list.getLength(); j++){
				Node harmony_group = harmony_group_list.item(j);
				// A copy inserted at the front carries the harmony still sounding from the
				// previous group into this group's start.
				int b = Integer.parseInt(((Element)harmony_group.getFirstChild()).getAttribute("d-start"));
				if(b != 0 && j != 0){
					Node harmony = harmony_group_list.item(j-1).getLastChild();
					
					Node clone_harmony = harmony_group.insertBefore(harmony.cloneNode(true),harmony_group.getFirstChild());
					((Element)clone_harmony).setAttribute("d-end","0");
					((Element)clone_harmony).setAttribute("d-start","0");
					((Element)clone_harmony).setAttribute("sequence","0");
				}
				
				
			}	
			
		}	
		
		// Hands the modified document and a file name under exec_paramter.dirpath to
		// StructureChange.OutputFile.
		sc.OutputFile(exec_paramter.dirpath + "temp_k10_afterHarmonyProcess1.xml", xmldoc);
			
	}
	
	/**
	 * Sets every group's symbol to "0444", then walks its children in order and appends each
	 * child's code. Both symbol and symbol0 get the running result, so each group ends with the
	 * prefix followed by all its children's codes.
	 */
	public void MakeHarmonyCode(Document xmldoc, exec_paramter parm){
		par = parm;
		
		DicHarmony dc = new DicHarmony();
		
		int num = dc.NumCategory();
		
		NodeList harmony_group_list = xmldoc.getElementsByTagName("harmony-group");
		
		int i;
		
		// The prefix has to be set before the second loop, which reads symbol back and appends to
		// it.
		for(i = 0; i < harmony_group_list.getLength(); i++){
			Node harmony_group = harmony_group_list.item(i);
			((Element)harmony_group).setAttribute("symbol", "0444");
		}
		
		int t;
		
		for(t = 0; t < harmony_group_list.getLength(); t++){
			Node harmony_group = harmony_group_list.item(t);
			NodeList harmony_list = harmony_group.getChildNodes();
			for(i = 0; i < harmony_list.getLength(); i++){
				Node harmony = harmony_list.item(i);
				String code_symbol = "";
				String code_braille = "";
				String nl_code_symbol = "";
				String nn_dic = "";
				
				// A first child named stem marks a stem-harmony made by MatchRhythm, whose code is
				// already in its braille attribute from InsertStem.
				if(harmony.getFirstChild().getNodeName().equals("stem")){
					String cv_stm = ((Element)harmony).getAttribute("braille");
					code_braille += cv_stm;
					
					String H_group = ((Element)harmony.getParentNode()).getAttribute("symbol");
					((Element)harmony.getParentNode()).setAttribute("symbol",H_group + code_braille);
					((Element)harmony.getParentNode()).setAttribute("symbol0",H_group + code_braille);
				}
				else {
					// Checks each dictionary category by index. For each one, it takes the text of
					// the first matching descendant of this harmony and converts it with DicConv
					// and DicConv2.
					for(int j = 0; j < num; j++){
						nn_dic = dc.SelectandGetNameNode(j);
						if(nn_dic == null)
							continue;
						
						NodeList nl = ((Element)harmony).getElementsByTagName(nn_dic);
						
						if(nl.getLength() == 0)
							continue;
							
						System.out.print("in HarmonyProcess <" + j + "> nl_name = " + nl.item(0).getNodeName());
						System.out.println(", first_chirld = " + nl.item(0).getFirstChild().getNodeValue());
						
						nl_code_symbol = nl.item(0).getFirstChild().getNodeValue();
						
						String cv_sym = dc.DicConv(nl_code_symbol);
						String cv_brl = dc.DicConv2(nl_code_symbol);
						
						// A null from DicConv skips the category, so its DicConv2 result is not
						// appended either.
						if(cv_sym == null){
							continue;
						} else {
							code_symbol = code_symbol + cv_sym;
						}
						
						code_braille += cv_brl;
					}
					// Appends this harmony's codes to what previous siblings left in the group's
					// symbol.
					String H_group = ((Element)harmony.getParentNode()).getAttribute("symbol");
					((Element)harmony.getParentNode()).setAttribute("symbol",H_group + code_braille);
					((Element)harmony.getParentNode()).setAttribute("symbol0",H_group + code_braille);
				}
			}
		}
	}	
}
