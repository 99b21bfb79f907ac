package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {

	public Document xmldoc;
	/**
	 * BeamGroup is read by restructNodesAndChordsWithBeam.
	 */
	public exec_paramter parameter;
	
	/**********************************************************************************
	* 和音内の音符の並び替え
	*  Operation;和音中の音符位置の入れ替え
	***********************************************************/
	private void arrangeNoteOrderInChord( Document xmldoc , exec_paramter para ){
		
		// Detached element used as the not-found marker for selectCNode, compared by identity. It
		// is never added to the tree.
		Node nullnode = xmldoc.createElement("nullnode");

	    NodeList part_list = xmldoc.getElementsByTagName("part");
	    for( int i=0 ; i<part_list.getLength() ; i++ ){
	    	Node part = part_list.item(i);
	    	NodeList measure_list = ((Element)part).getElementsByTagName("measure");
	    	for( int j=0 ; j<measure_list.getLength() ; j++ ){
	    		Node measure = measure_list.item(j);
	    		NodeList chord_list = ((Element)measure).getElementsByTagName("chord");
	    		int pitch=0,n=0;
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			int min , max;
	    			Node PChord = chord.getParentNode();

	    			//chord_order 2:常に高い音から　0:右手の和音のみ高い音から　それ以外:低い音から
	    			if( para.chord_order == 2 || (para.chord_order == 0 &&
							(chord.getParentNode().getParentNode().getNodeName().equals("righthand") ||
			    		      chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") ||
			    	          chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand")))){
	    				// Selection sort over the live note list. It stops one before the end
	    				// because the last note has nothing left to compare with.
	    				for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
			    			Node note_i = note_list.item(l);
			    			// Only notes whose parent is this chord are sorted. Notes nested
			    			// deeper inside the chord keep their place.
			    			if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
				    			min = getAverageNotePitch( note_i ); 
				    			int min_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);				    				
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					// Despite the variable names, this branch picks the
				    					// highest average pitch, so notes end up ordered high to
				    					// low.
				    					if( u > min ){
				    						min = u;
				    						min_l = m;
				    					}				    					
				    				}
				    			}
				    			// Swaps two notes. The note at l takes the chosen note's place,
				    			// then the removed chosen note goes before whatever the live list
				    			// now holds at l, so it ends up at position l.
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(min_l) );
				    			chord.insertBefore( old , note_list.item(l) );				    			
			    			}
			    		}				
	    			}
	    			else{
		    			for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
		    				Node note_i = note_list.item(l);
		    				if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
		    					max = getAverageNotePitch( note_i ); 
				    			int max_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					// This branch picks the lowest average pitch, so notes end
				    					// up ordered low to high.
				    					if( u < max ){
				    						max = u;
				    						max_l = m;
				    					}				    					
				    				}
				    			}
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(max_l) );
				    			chord.insertBefore( old , note_list.item(l) );
		    				}
		    			}
	    			}
	    			
					int num_note = note_list.getLength();	
					//grace_e : grace-e要素内の和音
					boolean grace_e = false;
					if( chord.getParentNode().getNodeName().equals("grace-e") )grace_e = true;
					
					int i_num = 0;
					int g_num = 0;
					for( int m=0 ; m<num_note ; m++ ){
						Node note = note_list.item(m);
						Node p_note = note.getParentNode();
						if( p_note.getNodeName().equals("chord")){
							// A chord directly inside grace-e numbers its notes with its own
							// counter. In other chords, notes of a nested chord whose parent is
							// grace-e get no c-seq.
							if( grace_e ){
					    		((Element)note).setAttribute("c-seq",String.valueOf(g_num));
					    		g_num++;						
							}
							else if( !p_note.getParentNode().getNodeName().equals("grace-e") ){
					    		((Element)note).setAttribute("c-seq",String.valueOf(i_num));
					    		i_num++;
					    	}
						}
					}
					// c-num is the count of notes given a c-seq, which can be less than num_note.
					if( grace_e )((Element)chord).setAttribute("c-num",String.valueOf(g_num));
					else ((Element)chord).setAttribute("c-num",String.valueOf(i_num));
	    		}
	    		
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			Node rmed_artic = null;
	    			Node rmed_time = null;
	    			Node rmed_tuplet = null;
	    			String seq = "";
	    			
	    			NodeList artics = ((Element)chord).getElementsByTagName("articulations");
	    			Node[] artic_array = null;
	    			if( artics.getLength() != 0 ){
	    				artic_array = new Node[artics.getLength()];
	    				for( int l=0 ; l<artic_array.length ; l++ )artic_array[l] = null;
	    			}
	    			int l=0;
	    			
 	    			for( int m=0 ; m<note_list.getLength() ; m++ ){
		    			Node note = note_list.item(m);
		    			if( seq.equals("") )seq = ((Element)note).getAttribute("sequence");
		    			
		    			Node artic = selectCNode( note , "articulations" , nullnode );
		    			if( artic != nullnode ){
		    				String trem = ((Element)artic).getAttribute("tremolo-type");
		    				String harm = ((Element)artic).getAttribute("harmonic-type");
		    				if( trem.equals("tremolo-single")){
		    					//単のtremolo 子要素の数を取得
		    					NodeList ele_s = artic.getChildNodes();
		    					int count=0;
		    					for( int l1=0 ; l1<ele_s.getLength() ; l1++ ){
		    						String name = ele_s.item(l1).getNodeName();
		    						if( !name.equals("#text") && !name.equals("artticulation-dummy") &&
		    							!name.equals("tremolo-single")){
		    							count++;
		    						}
		    					}
		    					// A tremolo-single with no other articulation stays on its note.
		    					// rmed_artic is reset, so the merge below runs only if a later
		    					// note yields a removed articulations.
		    					if( count == 0 ){
		    						rmed_artic = null;
		    					}
		    					else{
 		    						//tremoloを別のarticulationsに移す
			    					Node tremolo = selectCNode( artic , "tremolo-single" , nullnode );
			    					// The tremolo is split into its own articulations before the
			    					// old one, so it stays on this note while the rest moves to
			    					// the first note.
			    					Node rm_tremolo = artic.removeChild(tremolo);
			    					Node artic_tremolo = xmldoc.createElement("articulations");
			    					artic_tremolo.appendChild(rm_tremolo);
			    					((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
			    					artic.getParentNode().insertBefore(artic_tremolo,artic);
			    					//元のarticulationsからtremolo情報を削除
			    					((Element)artic).removeAttribute("tremolo-type");
			    					rmed_artic = artic.getParentNode().removeChild(artic);
		    					}
		    				}    		 
		    				else if( harm.equals("artificial-harmonic") ){
		    					// artificial-harmonicのarticulationsは残す
		    					;
		    				}	 
		    				else{
		    					rmed_artic = artic.getParentNode().removeChild(artic);
		    				}
		    			}
		    			
		    			Node time = selectCNode( note , "time-modification" , nullnode );
		    			// Only the last time-modification and tuplet taken survive, and the first
		    			// note's own are removed too. Example: three notes each with a tuplet
		    			// leave one tuplet, the third note's, at the start of the first note.
		    			if( time != nullnode )rmed_time = time.getParentNode().removeChild(time);
		    			
		    			Node tuplet = selectCNode( note , "tuplet" , nullnode );
		    			if( tuplet != nullnode )rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
		    			
		    		    // artic_array holds every articulations taken off a note, in note order. l
		    		    // counts them and is reused in the merge loop.
		    		    if( rmed_artic != null && artic != nullnode ){
		    		    	artic_array[l] = rmed_artic;
		    		    	l++;
		    		    }
		    		}
 	    					    				
 	    			if( rmed_artic != null ){
 	    				Node artic_append = note_list.item(0);

 	    				Node artic = selectCNode( artic_append , "articulations" , nullnode );
 	    				// When the first note kept no articulations, only the last removed one is
 	    				// inserted and the rest of artic_array is not used.
 	    				if( artic == nullnode ){
 	    					Node first = artic_append.getFirstChild();
 	    					first.getParentNode().insertBefore(rmed_artic,first);
 	    				}
 	    				else{	
 	    		 			for( l=0 ; l<artic_array.length ; l++ ){
 	    		 				if( artic_array[l] == null )break;
 	    		 				
 	    		 				// One dummy articulation is removed for each articulations merged
 	    		 				// in.
 	    		 				NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
 	    		 				if( arti_dummys.getLength() != 0 )arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
 	    		 				
 	    		 				NodeList ch_artic_s = artic_array[l].getChildNodes();
		    					for( int m=0 ; m<ch_artic_s.getLength() ; m++ ){
		    						artic.appendChild(ch_artic_s.item(m));
		    						// appendChild moves the child out of this live list, so m is
		    						// stepped back to stay at zero until the list is empty.
		    						// Without this every second child would be skipped.
		    						m--;
		    					}
		    					
		    					// Non-empty attributes named in artic_type are copied across, so a
		    					// later articulations overwrites the same attribute set by an
		    					// earlier one.
		    					for( int m=0 ; m<artic_type.length ; m++ ){
		    						String atype = ((Element)artic_array[l]).getAttribute(artic_type[m]);
			 							if( !atype.equals("") )((Element)artic).setAttribute(artic_type[m],atype);
		    						}
 	    		 			}
 	    				}
 	    			}
 	    			
 	    			if( rmed_time != null ){
 	    				Node time_append = note_list.item(0);
 	    				Node first = time_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_time,first);
 	    			}

 	    			if( rmed_tuplet != null ){
 	    				Node tuplet_append = note_list.item(0);
 	    				Node first = tuplet_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_tuplet,first);
 	    			}
 	    			
 	    			//上弓／下弓を和音の最初の音符へ移す
 	    			for( int m=0 ; m<bows_type.length ; m++ ){
 	    				NodeList bows = ((Element)chord).getElementsByTagName(bows_type[m]);
 	    				if( bows.getLength() > 0 ){
 	    	    			NodeList notes = ((Element)chord).getElementsByTagName("note");
 	    	    			Node note_1st =  notes.item(0);
 	    	    			Node bow = bows.item(0);
 	    	    			// Assumes the bow sits in a technical element that is a direct child
 	    	    			// of a note.
 	    	    			Node note_bow = bow.getParentNode().getParentNode();
 	    	    			if( !note_bow.isSameNode(note_1st)){
 	    	    				Node tech = bow.getParentNode();//technical要素
 	    	    				// CountElement ignores only text nodes. When the bow is the sole
 	    	    				// child, the whole technical is moved; otherwise the bow alone
 	    	    				// goes into a new technical on the first note.
 	    	    				if( CountElement(tech) == 1 ){	   // technicalの子要素は１つ(上下弓）のみ　
 	    	    					tech.getParentNode().removeChild(tech);
 	    	    					note_1st.appendChild(tech);
 	    	    				}
 	    	    				else{
 	    	    					Node tech_1st = xmldoc.createElement("technical");
 	    	    					note_1st.appendChild(tech_1st);
 	    	    					bow.getParentNode().removeChild(bow);
 	    	    					tech_1st.appendChild(bow);
 	    	    				}
 	    	    				// At most one bow is moved per chord. A bow already on the first
 	    	    				// note does not stop the search.
 	    	    				break;
 	    	    			}
 	    	    		}
 	    			}
	    		}
	        }
	     }	
	}
  
	private String bows_type[] = { "up-bow" , "down-bow" };
	private int CountElement( Node tech ){
		int num=0;
		NodeList els = tech.getChildNodes();
		for( int l1=0 ; l1<els.getLength() ; l1++ ){
			if( !els.item(l1).getNodeName().equals("#text"))num++;
		}
		return num;
	}

	private String artic_type[] = { "stc-type" , "harmonic-type" , "tremolo-type" };
	
	/**
	 * The branches here are inverted: the first branch sorts low to high. Every note under the
	 * chord, nested ones included, gets c-seq equal to its list index, and c-num is the full
	 * count.
	 */
	private void arrangeNoteOrderInChord_org( Document xmldoc , exec_paramter para ){
		
		Node nullnode = xmldoc.createElement("nullnode");

	    NodeList part_list = xmldoc.getElementsByTagName("part");
	    for( int i=0 ; i<part_list.getLength() ; i++ ){
	    	Node part = part_list.item(i);
	    	NodeList measure_list = ((Element)part).getElementsByTagName("measure");
	    	for( int j=0 ; j<measure_list.getLength() ; j++ ){
	    		Node measure = measure_list.item(j);
	    		NodeList chord_list = ((Element)measure).getElementsByTagName("chord");
	    		int pitch=0,n=0;
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			int min , max;

	    			Node PChord = chord.getParentNode();
	    			//chord_order 2:常に高い音から　0:右手の和音のみ高い音から　それ以外:低い音から
	    			if( para.chord_order != 2 && (para.chord_order != 0 ||
	    					!chord.getParentNode().getParentNode().getNodeName().equals("righthand") &&
		    			    !chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") &&
			    			! chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))){
	    				for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
			    			Node note_i = note_list.item(l);
			    			if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
				    			min = getAverageNotePitch( note_i ); 
				    			int min_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);				    				
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					if( u < min ){
				    						min = u;
				    						min_l = m;
				    					}				    					
				    				}
				    			}
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(min_l) );
				    			chord.insertBefore( old , note_list.item(l) );				    			
			    			}
			    		}				
	    			}
	    			else{
		    			for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
		    				Node note_i = note_list.item(l);
		    				if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
		    					max = getAverageNotePitch( note_i ); 
				    			int max_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					if( u > max ){
				    						max = u;
				    						max_l = m;
				    					}				    					
				    				}
				    			}
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(max_l) );
				    			chord.insertBefore( old , note_list.item(l) );
		    				}
		    			}
	    			}
	    			
					int num_note = note_list.getLength();	
					
					for( int m=0 ; m<num_note ; m++ ){
						Node note = note_list.item(m);
	    				((Element)note).setAttribute("c-seq",String.valueOf(m));
	    				((Element)chord).setAttribute("c-num",String.valueOf(num_note));
					}
	    		}
	    		
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			Node rmed_artic = null;
	    			Node rmed_time = null;
	    			Node rmed_tuplet = null;
	    			String seq = "";
	    			
 	    			for( int m=0 ; m<note_list.getLength() ; m++ ){
		    			Node note = note_list.item(m);
		    			if( seq.equals("") )seq = ((Element)note).getAttribute("sequence");
						
		    			Node artic = selectCNode( note , "articulations" , nullnode );
		    			if( artic != nullnode ){
		    				String trem = ((Element)artic).getAttribute("tremolo-type");
		    				if( trem.equals("tremolo-single")){
		    					//単のtremolo 子要素の数を取得
		    					NodeList ele_s = artic.getChildNodes();
		    					int count=0;
		    					for( int l1=0 ; l1<ele_s.getLength() ; l1++ ){
		    						String name = ele_s.item(l1).getNodeName();
		    						if( !name.equals("#text") && !name.equals("artticulation-dummy") &&
		    							!name.equals("tremolo-single")){
		    							count++;
		    						}
		    					}
		    					if( count == 0 ){
		    						rmed_artic = null;
		    					}
		    					else{
 		    						//tremoloを別のarticulationsに移す
			    					Node tremolo = selectCNode( artic , "tremolo-single" , nullnode );
			    					Node rm_tremolo = artic.removeChild(tremolo);
			    					Node artic_tremolo = xmldoc.createElement("articulations");
			    					artic_tremolo.appendChild(rm_tremolo);
			    					((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
			    					artic.getParentNode().insertBefore(artic_tremolo,artic);
			    					//元のarticulationsからtremolo情報を削除
			    					((Element)artic).removeAttribute("tremolo-type");
			    					rmed_artic = artic.getParentNode().removeChild(artic);
		    					}
		    				}    		 
		    				else{
		    					rmed_artic = artic.getParentNode().removeChild(artic);
		    				}
		    			}
		    			
		    			Node time = selectCNode( note , "time-modification" , nullnode );
		    			if( time != nullnode )rmed_time = time.getParentNode().removeChild(time);
		    			
		    			Node tuplet = selectCNode( note , "tuplet" , nullnode );
		    			if( tuplet != nullnode )rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
		    		}
 	    					    				
 	    			if( rmed_artic != null ){
 	    				Node artic_append = note_list.item(0);
 	    				Node artic = selectCNode( artic_append , "articulations" , nullnode );
 	    				if( artic == nullnode ){
 	    					Node first = artic_append.getFirstChild();
 	    					first.getParentNode().insertBefore(rmed_artic,first);
 	    				}
 	    				else{
 	    	 				NodeList ch_artic_s = rmed_artic.getChildNodes();
		    				for( int m=0 ; m<ch_artic_s.getLength() ; m++ ){
		    					artic.appendChild(ch_artic_s.item(m));
		    				}		    		 			
 	    				}
 	    			}
 	    			
 	    			if( rmed_time != null ){
 	    				Node time_append = note_list.item(0);
 	    				Node first = time_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_time,first);
 	    			}

 	    			if( rmed_tuplet != null ){
 	    				Node tuplet_append = note_list.item(0);
 	    				Node first = tuplet_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_tuplet,first);
 	    			}
	    		}
	        }
	     }
	}
	
	/**************************************************************************
	 * make chords on each beam-group	
	 *	Move the beamed notes into dest_node.
	 *******************************************************/
	// return: number of notes moved into dest_node
	private int  restructNodesAndChordsWithBeam(
		Node dest_node, NodeList source_list,int j,int dur,
		 int flag,int div,String P_stem) {

		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;

	int max_pitch=0,min_pitch=9999,nearest_dur=9999,i;
	// Recursion ends when j reaches dur or no further note starts at j. Each call moves at most
	// one note, so the return value is the count moved.
	if(j==dur)return 0;
	if( source_list.getLength() == 0)return 0;

	int Dstart=0,Dend=0;
	int min_dur = 9999;
	Node note = null;
	NodeList typeL = ((Element)dest_node).getElementsByTagName("type");
	if( typeL.getLength() == 0 )return 0;
	Node pre_beam=typeL.item(0);
	// dest_node must already hold a type element with a text child. Its value is the reference for
	// net_group.
	String pre_type  = pre_beam.getFirstChild().getNodeValue();

	// The search restarts at 0 on each call, so removing a moved note from source_list skips no
	// candidates.
	for( i=0 ; i<source_list.getLength() ; i++){
		note = source_list.item(i);

         if(note.getNodeName().equals("note")||note.getNodeName().equals("chord")){
    	   NodeList beamL = ((Element)note).getElementsByTagName("beam");
    	   if( beamL.getLength() == 0 )continue;
    	   Node beam = beamL.item(0);
		        		    	  
    	   NodeList stemL =	 ((Element)note).getElementsByTagName("stem");
    	   if( stemL.getLength() == 0 )continue;
    	   // Only a note or chord whose stem text equals P_stem and whose beam is not begin can be
    	   // moved.
    	   if( !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))continue;
            	  
		if( beam == nullnode )continue;
		String beam_order = beam.getFirstChild().getNodeValue();
		if( beam_order.equals("begin") )continue;

		// A candidate must carry a numeric d-start. An empty or missing attribute makes parseInt
		// throw NumberFormatException.
		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));	
		
		if( Dstart == j)break;
	}}
	if( i==source_list.getLength())return 0;
	NodeList c_types =
		 ((Element)note).getElementsByTagName("type");
	boolean net_group=true;
	String cur_type=null;
	if( c_types.getLength() == 0 )net_group=false;
	else{
		Node c_type=c_types.item(0);
		cur_type  = c_type.getFirstChild().getNodeValue();
		if(!cur_type.equals(pre_type))net_group=false;	
	}

	Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
	note.getParentNode().removeChild(note);	
	dest_node.appendChild(note);
	
	((Element)dest_node).setAttribute("d-end", Integer.toString(Dend));
	
	// With integer division this tests that dur is a multiple of div. With div 4, dur 12 passes,
	// while dur 10 gives 8 and fails. div must not be zero. Once flag becomes 0 it is passed on to
	// later calls.
	if(dur/div*div==dur&&j%div==0&&flag==-2){
		flag=0;
	}
	
	// note-group is set only when BeamGroup is on, on a start off the div grid unless BeamGroup is
	// 2, and only for a note whose type matches the first type in dest_node and is not one of the
	// listed strings.
	if(parameter.BeamGroup !=0&&(parameter.BeamGroup==2||(j%div)!=0)&&flag==0){
		selectCNode( note, "type" ,nullnode);
		String s_type=cur_type;
		if( 
			(net_group&&!s_type.equals("eighth"))&&!s_type.equals("quater")&&!s_type.equals("half")){
		    
			((Element)note).setAttribute("note-group","true");
		}
	}
	
	// Uses one stack frame per moved note.
	return restructNodesAndChordsWithBeam(  dest_node, source_list,Dend,dur,flag,div,P_stem)+1;
	}


}
