package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
	public exec_paramter parameter;
	/**
	 * Checks nd itself and up to five ancestors, returning null if none matches.
	 */
	private Node GetParentNode( Node nd, String name ) {
		int nend = 6;
		Node cnd = nd;
		for( int i = 0 ; i < nend ; i++ ) {
			if( cnd.getNodeName().equals(name)) return cnd;
			cnd = cnd.getParentNode();
		}
		return null;
	}

	private Node node_measure = null;
	private String hand = "";
	private String num_voice = "100";
	/**
	 * Acts only on nodes with d-end "0". Sets node_measure to the previous element sibling of the
	 * enclosing measure, hand to the name of the melody's parent, and num_voice to the melody's
	 * voice, or "100" if it has none. GetPrevNodeAtLastOfMelody reads these fields, so this must
	 * run first.
	 */
	private boolean ChechFirstNodeAndMeasureHandMelody( Node nd ) {
		int nend = 6;

		String dend = ((Element)nd).getAttribute("d-end");
		if( !dend.equals("0")) return false;

		node_measure = GetParentNode( nd, "measure" );
		node_measure = node_measure.getPreviousSibling();
		for( int i = 0 ; i < nend ; i++ ) {
			if( node_measure == null ) return false;
			if( !node_measure.getNodeName().equals("#text")) break;
			node_measure = node_measure.getPreviousSibling();
		}
		Node ml = GetParentNode( nd, "melody" );
		Node hd = ml.getParentNode();

		hand = "";
		num_voice = "100";
		hand = hd.getNodeName();

		String vc = ((Element)ml).getAttribute("voice");
		if( !vc.equals("")) num_voice = vc;
		return true;
	}

	/**
	 * If no melody matches num_voice, the last melody of the hand is used. The last element with
	 * the given name is returned only when its d-end equals the dur of the measure's
	 * measure_duration.
	 */
	private Node GetPrevNodeAtLastOfMelody( String name ) {
		NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
		if( n_hds.getLength() == 0 ) return null;
		NodeList n_mels = ((Element)n_hds.item(0)).getElementsByTagName("melody");

		Node mel = null;
		for( int i = 0 ; i < n_mels.getLength() ; i++ ) {
			mel = n_mels.item(i);
			String v = ((Element)mel).getAttribute("voice");
			if( v.equals(num_voice)) break;
		}
		if( mel == null ) return null;

		NodeList nodes = ((Element)mel).getElementsByTagName(name);
		if( nodes.getLength() == 0 ) return null;

		Node node = nodes.item( nodes.getLength()-1 );
		String e_node = ((Element)node).getAttribute("d-end");

		NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
		String dur =((Element)mes_durs.item(0)).getAttribute("dur");
		if( dur.equals( e_node )) return node;
		return null;
	}

	/**
	 * Each pass moves matching elements to the front of the run of annotation siblings before
	 * them, so a later pass puts its elements ahead of those moved earlier; changing the order of
	 * the passes changes the output order.
	 */
	private void PostProcessing2ForDirectionOrder(Document xmldoc, exec_paramter para) {
		if( para.MoveDirectionToRight !=2 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				Node first_node = get1stNodeInBlock( word_full );
				if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
			}
		}

		if( para.MoveDirectionToRight !=2 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				Node first_node = get1stNodeInBlock( word_full );

				// With TypeMelody above 4 and a dynamics at d-end "0", a stop direction that is
				// last in the same hand and voice of the previous measure and ends at its
				// measure_duration is removed.
				if( para.TypeMelody>4 && ChechFirstNodeAndMeasureHandMelody( word_full ) ) {
					Node prev_node = GetPrevNodeAtLastOfMelody("direction");
					if( (prev_node != null) && (((Element)prev_node).getAttribute("type").equals("stop")) ) prev_node.getParentNode().removeChild( prev_node );
				}

				if( first_node != null ) {
					// When rm_cress_stop is set and the block starts with a stop direction, that
					// direction is removed and the dynamics stays where it is.
					if( para.rm_cress_stop == 0 ) {
						first_node.getParentNode().insertBefore( word_full, first_node );
					} else {
						if( (((Element)first_node).getAttribute("type").equals("stop")) && (first_node.getNodeName().equals("direction")) ) {
							first_node.getParentNode().removeChild( first_node );
						} else {
							first_node.getParentNode().insertBefore( word_full, first_node );
						}
					}
				}
			}
		}

		if( para.expression_word != 0 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				Node first_node = get1stNodeInBlock( word_full );
				if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
			}
		}

		if( para.rm_pedal != 0 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				NodeList pedal_starts = ((Element)word_full).getElementsByTagName("pedal-start");
				if( pedal_starts.getLength() > 0 ) {
					Node first_node = get1stNodeInBlock( word_full );
					if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
				}
			}
		}

		if( para.expression_word != 0 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				Node first_node = get1stNodeInBlock( word_full );
				if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
			}
		}

		if( para.rm_pedal != 0 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				NodeList pedal_stops = ((Element)word_full).getElementsByTagName("pedal-stop");
				if( pedal_stops.getLength() > 0 ) {
					Node first_node = get1stNodeInBlock( word_full );
					if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
				}
			}
		}

		if( para.MoveDirectionToRight != 2 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				if( ((Element)word_full).getAttribute("type").equals("stop")) {
					Node first_node = get1stNodeInBlock( word_full );
					if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
				}
			}
		}

		// A stop direction directly followed by another direction or a barline is dropped.
		if( para.rm_cress_stop == 1 ) {
			NodeList dires = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < dires.getLength() ; i++ ) {
				Node dire = dires.item(i);
				if( ((Element)dire).getAttribute("type").equals("stop")) {
					Node next_node = getNextNode(dire);
					if(( next_node != null )&&( next_node.getNodeName().equals("direction") || next_node.getNodeName().equals("barline") ) ) {
						dire.getParentNode().removeChild( dire );
						// The removed node leaves the live list, so the index steps back to avoid
						// skipping the next one.
						i--;
					}
				}
			}
		}
	}

	private Node getNextNode( Node node ) {
		Node cur_node = node.getNextSibling();
		for( int i = 0 ; i < 10 ; i++ ) {
			if( cur_node == null ) return null;

			String cur_name = cur_node.getNodeName();
			if( !cur_name.equals("#text") ) return cur_node;
			cur_node = cur_node.getNextSibling();
		}
		return null;
	}

	/**
	 * Returns the earliest of the annotation siblings directly before node. The walk stops at any
	 * other name or at a sibling with node's own name. Returns null when node is already first, or
	 * after ten steps.
	 */
	private Node get1stNodeInBlock( Node node ) {
		Node cur_node = node;
		Node pre_node = null;
		for( int i = 0 ; i < 10 ; i++ ) {
			pre_node = getPreviousNode(cur_node);
			if( pre_node == null ) {
				if( i == 0 ) return null;
				return cur_node;
			}

			String pre_name = pre_node.getNodeName();
			if( pre_name.equals(node.getNodeName() )) {
				if( i == 0 ) return null;
				return cur_node;
			}

			if( !(pre_name.equals("direction")||
					 pre_name.equals("word-full")||
					 pre_name.equals("word-abbr")||
					 pre_name.equals("dynamics") ||
					 pre_name.equals("pedal-start")||
					 pre_name.equals("pedal-stop")||
					 pre_name.equals("pedal")) ) {
				if( i == 0 ) return null;
				return cur_node;
			}
			cur_node = pre_node;
		}
		return null;
	}

	/**
	 * Skips whitespace text nodes and gives up after ten siblings.
	 */
	private Node getPreviousNode( Node node ) {
		Node cur_node = node.getPreviousSibling();
		for( int i = 0 ; i < 10 ; i++ ) {
			if( cur_node == null ) return null;

			String cur_name = cur_node.getNodeName();
			if( !cur_name.equals("#text") ) return cur_node;
			cur_node = cur_node.getPreviousSibling();
		}
		return null;
	}

	private void PostProcessingForEnding( Document xmldoc ) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0 ; pp < parts.getLength() ; pp++ ) {
			NodeList endings = ((Element)parts.item(pp)).getElementsByTagName("ending");
			// Iterating backward keeps the indexes valid while endings are removed; the new
			// ending1, ending2 elements have other tag names and never enter this list.
			for( int i = endings.getLength()-1 ; i >= 0 ; i-- ) {
				Node ending = endings.item(i);
				String nums = ((Element)ending).getAttribute("number");
				if( nums.length() == 1 ) {
					String s_num = ((Element)ending).getAttribute("number");
					// A blank number, or one starting with a space, becomes ending1.
					if( s_num.equals("")|| s_num.substring(0, 1).equals(" ") ) s_num = "1";
					String s_ending_n = new StringBuffer().append("ending").append(s_num).toString();
					Node ending_n = xmldoc.createElement( s_ending_n );
					((Element)ending_n).setAttribute("d-start", ((Element)ending).getAttribute("d-start"));
					((Element)ending_n).setAttribute("d-end", ((Element)ending).getAttribute("d-end"));
					ending.getParentNode().insertBefore( ending_n, ending );
				} else {
					// A number such as "1,2" yields ending1 and ending2, inserted in that order
					// before the original, each copying d-start and d-end.
					for( int ii = 0 ; ii < nums.length() ; ii++ ) {
						try {
							String num = nums.substring( ii,ii+1 );
							// non-digit characters are skipped through the exception
							Integer.parseInt(num);
							String s_ending_n = new StringBuffer().append("ending").append(num).toString();
							Node ending_n = xmldoc.createElement( s_ending_n );
							((Element)ending_n).setAttribute("d-start", ((Element)ending).getAttribute("d-start"));
							((Element)ending_n).setAttribute("d-end", ((Element)ending).getAttribute("d-end"));
							ending.getParentNode().insertBefore( ending_n, ending );
						} catch( NumberFormatException e){
						}
					}
				}
				ending.getParentNode().removeChild( ending );
			}
		}
	}

/**
 * Three phases: attach grace notes to the following note's grace-e, mark the slashes, then resolve
 * the tmp-note placeholder.
 */
public void SaveGraceToNextNote(Document xmldoc) {

	NodeList	melodies = xmldoc.getElementsByTagName("melody");
	for( int i = 0 ; i < melodies.getLength() ; i++ ) {
		Node melody = melodies.item(i);

		NodeList nodes = melody.getChildNodes();
		Node pre_node = null;
		for( int j = nodes.getLength()-1 ; j >= 0 ; j-- ) {
			Node node = nodes.item(j);
			String node_name = node.getNodeName();
			if( node_name.equals("#text")) continue;
			if( node_name.equals("note" )) {
				pre_node = node;
				break;
			}
			if( node_name.equals("chord" )) {
				pre_node = node;
				break;
			}
		}
		if( pre_node != null ) {
			NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
			if( grs.getLength() == 0 ) continue;
			// The tmp-note placeholder gives trailing grace notes a following note to attach to;
			// it is resolved and removed at the end.
			Node tmp_note = xmldoc.createElement("note");
			((Element)tmp_note).setAttribute("type", "tmp-note" );
			melody.appendChild( tmp_note );
		}
	}

	for( int i = 0 ; i < melodies.getLength() ; i++ ) {
		Node melody = melodies.item(i);

		NodeList nodes = melody.getChildNodes();
		int n_last = nodes.getLength()-1;
		// Melodies with zero or one child are skipped.
		if( n_last <= 0 ) continue;
		Node pre_node = null;
		int j;
		for( j = n_last ; j >= 0 ; j-- ) {
			Node node = nodes.item(j);
			String node_name = node.getNodeName();
			if( node_name.equals("#text")) continue;
			if( node_name.equals("note" )) {
				pre_node = node;
				break;
			}
			if( node_name.equals("chord" )) {
				pre_node = node;
				break;
			}
		}
		if( pre_node == null ) continue;
		// grace notes are moved into the grace-e of the following note
		for( j = j-1 ; j >= 0 ; j-- ) {
			Node node = nodes.item(j);
			String node_name = node.getNodeName();
			if( node_name.equals("#text")) continue;
			if( node_name.equals("note" )||node_name.equals("chord" )) {
				NodeList graces = ((Element)node).getElementsByTagName("grace");
				if( graces.getLength() == 0 ) {
					pre_node = node;
				} else {
					NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
					if( tmp_graces.getLength() == 0 ) {
						Node tmp_grace = xmldoc.createElement("grace-e");
						pre_node.insertBefore( tmp_grace, pre_node.getFirstChild() );
					}
					// tmp_graces is a live list, so when it was empty, the grace-e inserted just
					// above is now its first item.
					Node tmp_grace = tmp_graces.item(0);
					node.getParentNode().removeChild( node );
					tmp_grace.insertBefore( node, tmp_grace.getFirstChild() );
				}
			}
		}
	}

	for( int i = 0 ; i < melodies.getLength() ; i++ ) {
		Node melody = melodies.item(i);

		NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
		for( int j = 0 ; j < grace_es.getLength() ; j++ ) {
			Node grace_e = grace_es.item(j);

			NodeList  ele_s = grace_e.getChildNodes();
			int num = 0;
			for( int k = 0 ; k < ele_s.getLength() ; k++ ) {
				String name = ele_s.item(k).getNodeName();
				if( name.equals("chord" )) num++;
				if( name.equals("note" )) num++;
			}
			// Grace marks become grace-slash only when one grace-e holds two or more notes or
			// chords.
			if( num >= 2 ) {
				NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
				// the live list shrinks on each removal, so the index stays at 0
				for( int k = 0 ; k < graces.getLength() ; k--, k++ ) {
					Node grace =graces.item(k);

					Node grace_slash = xmldoc.createElement("grace-slash");
					grace.getParentNode().insertBefore( grace_slash, grace );

					grace.getParentNode().removeChild( grace );
				}
				// Above slur_reconst the slashes are typed start, none..., stop; four slashes give
				// start, none, none, stop.
				if( num > parameter.slur_reconst ) {
					graces = ((Element)grace_e).getElementsByTagName("grace-slash");
					((Element)graces.item(0)).setAttribute("type", "start" );
					int k = 1;
					for( k = 1 ; k < graces.getLength()-1 ; k++ ) {
						((Element)graces.item(k)).setAttribute("type", "none" );
					}
					((Element)graces.item(k)).setAttribute("type", "stop" );
				}
			}
		}

		NodeList nodes = melody.getChildNodes();
		int j = 0 ;
		Node last1 = null;
		Node last2 = null;
		for( j = nodes.getLength()-1 ; j >= 0 ; j-- ) {
			Node node = nodes.item(j);
			String node_name = node.getNodeName();
			if( node_name.equals("#text")) continue;
			if( !(node_name.equals("note" )||node_name.equals("chord" ))) continue;
			if( last1 != null ) {
				last2 = node;
				break;
			}
			// The last note or chord must be the tmp-note placeholder; last2 is the note before
			// it, which takes the trailing graces as a grace-a.
			if( !((Element) node).getAttribute("type").equals("tmp-note") )  break;
			last1 = node;
		}
		if( last1 != null ) {
			NodeList tmp_grace_es = ((Element)last1).getElementsByTagName("grace-e");
			Node grace_e = tmp_grace_es.item(0);
			if( last2 == null ) {
				NodeList ndes = grace_e.getChildNodes();
				// Each insertBefore moves nd out of grace_e, so the live child list shrinks and k
				// stays at 0 until the list is empty.
				for( int k = 0 ; k < ndes.getLength() ; k--, k++ ) {
					Node nd = ndes.item(k);
					grace_e.getParentNode().insertBefore( nd, grace_e );
				}
				last1.getParentNode().removeChild( last1 );
			} else {
				Node grace_a = xmldoc.createElement("grace-a");
				NodeList ndes = grace_e.getChildNodes();
				// Appending nd to grace_a takes it out of grace_e, so k stays at 0 and all
				// children move over in their order.
				for( int k = 0 ; k < ndes.getLength() ; k--, k++ ) {
					Node nd = ndes.item(k);
					grace_a.appendChild( nd );
				}
				last2.insertBefore( grace_a, last2.getFirstChild() );
				last1.getParentNode().removeChild( last1 );
			}
		}

	}
}


	/**
	 * Notes in a grace-e go back before the note that held them; notes in a grace-a go after it.
	 */
	private void ReconstructGraceToNextNote(Document xmldoc) {
		NodeList grace_es = xmldoc.getElementsByTagName("grace-e"); //前打音スラッシュなしの再構成
		for( int i = 0 ; i < grace_es.getLength() ; i++ ) {
			Node grace_e = grace_es.item(i);
			NodeList nodes = grace_e.getChildNodes();
			for( int j = 0 ; j < nodes.getLength() ; j++ ) {
				Node node = nodes.item(j);
				String node_name = node.getNodeName();
				if( !(node_name.equals("note")||node_name.equals("chord")) ) continue;
				grace_e.getParentNode().getParentNode().insertBefore( node, grace_e.getParentNode() );
				// Moving the note out of grace_e shrinks its child list, so j steps back.
				j--;
			}
		}

		NodeList grace_as = xmldoc.getElementsByTagName("grace-a"); //後打音スラッシュなしを移動
		// Each pass replaces this grace-a with a grace-e, so the live list shrinks and i stays at
		// 0.
		for( int i = 0 ; i < grace_as.getLength() ; i++,i-- ) {
			Node grace_a = grace_as.item(i);
			NodeList nodes = grace_a.getChildNodes();
			Node next = grace_a.getParentNode().getNextSibling();
			for( int j = 0 ; j < nodes.getLength() ; j++ ) {
				Node node = nodes.item(j);
				String node_name = node.getNodeName();
				if( !(node_name.equals("note")||node_name.equals("chord")) ) continue;
				if( next != null ) {
					grace_a.getParentNode().getParentNode().insertBefore( node, next );
					j--;
				} else {
					grace_a.getParentNode().getParentNode().appendChild( node );
					j--;
				}
			}
			Node grace_e = xmldoc.createElement("grace-e");
			grace_a.getParentNode().insertBefore( grace_e, grace_a );
			grace_a.getParentNode().removeChild( grace_a );
		}



		// Both branches remove grace_e and step i back, so i stays at 0 and grace-e elements are
		// removed from the front until one remains; the list includes those created above. A
		// melody is sorted when the next grace-e lies in another melody, and the last one is
		// sorted after the loop.
		for( int i = 0 ; i < grace_es.getLength()-1 ; i++ ) {
			Node grace_e = grace_es.item(i);
			Node next_grace_e = grace_es.item(i+1);

			Node melody = getMelody( grace_e );
			if( melody == null ) continue;

			Node next_melody = getMelody( next_grace_e );
			if( next_melody == null ) continue;

			if( !melody.isSameNode(next_melody) ) {
				grace_e.getParentNode().removeChild( grace_e );
				i--;
				sortNotesByDuration(melody);
			} else {
				grace_e.getParentNode().removeChild( grace_e );
				i--;
			}

		}
		if( grace_es.getLength() == 0 ) return;
		Node grace_e = grace_es.item(0);
		Node melody = getMelody( grace_e );
		if( melody == null ) return; 
		sortNotesByDuration(melody);
	}

	/**
	 * Starts at the parent and climbs at most six levels.
	 */
	private Node getMelody( Node note ) {
		int num = 6;
		Node cur = note.getParentNode();
		for( int i = 0 ; i < num ; i++ ) {
			if( cur == null ) return null;
			if( cur.getNodeName().equals("melody") ) return cur;
			cur = cur.getParentNode();
		}
		return null;
	}

	public void RemoveMeasureWithoutNotesAndRmDuplicatedKey( Document xmldoc ) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		int final_measure = 0;
		for( int k = 0 ; k < parts.getLength() ; k++ ) {
			NodeList measures = ((Element)parts.item(k)).getElementsByTagName("measure");
			int end = 0;
			// i stops at 1, so the first measure is never tested, and end is at least 1 when the
			// part has two or more measures.
			for( int i = measures.getLength()-1 ; i>0  ; i-- ) {
				Node measure = measures.item(i);
				end = i;

				NodeList notes = ((Element)measure).getElementsByTagName("note");
				if(notes.getLength() != 0 )break;
			}
			// The largest end over all parts is used, so every part keeps the same count; last
			// notes at indexes 7 and 9 keep measures 0 to 9 in both parts.
			if( final_measure < end ) final_measure = end;
		}

		for( int k = 0 ; k < parts.getLength() ; k++ ) {
			NodeList measures = ((Element)parts.item(k)).getElementsByTagName("measure");
			for( int i = measures.getLength()-1 ; i>final_measure  ; i-- ) {
				Node measure = measures.item(i);
				measure.getParentNode().removeChild( measure );
			}
		}

		for( int k = 0 ; k < parts.getLength() ; k++ ) {
			NodeList	attributes = ((Element)parts.item(k)).getElementsByTagName("attribute");
			for( int i = 0 ; i < attributes.getLength() ; i++ ) {
				Node attribute = attributes.item(i);

				NodeList keys = ((Element)attribute).getElementsByTagName("key");
				if( keys.getLength() != 0 ) {
					if( !((Element)keys.item(0)).hasAttribute("number") ) {
						// j stays at 1 while the live list shrinks, so every key after the first
						// is removed; with three keys, the second and third go.
						for( int j = 1 ; j < keys.getLength() ; j-- ,j++) {
							Node key = keys.item(j);
							key.getParentNode().removeChild( key );
						}
					}
				}

				NodeList times = ((Element)attribute).getElementsByTagName("time");
				if( times.getLength() != 0 ) {
					if( !((Element)times.item(0)).hasAttribute("number") ) {
						// As with keys, only the first time is kept.
						for( int j = 1 ; j < times.getLength() ; j-- ,j++) {
							Node time = times.item(j);
							time.getParentNode().removeChild( time );
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the nearest preceding note or chord within ten siblings, stepping over other elements.
	 */
	private Node SearchPrevNode( Node node ) {
		Node prev = node;
		for( int k = 0 ; k < 10 ; k++ ) {
			prev = prev.getPreviousSibling();
			if( prev == null ) return null;
			if( !prev.getNodeName().equals("#text")) {
				if( prev.getNodeName().equals("note") ) return prev;
				if( prev.getNodeName().equals("chord") ) return prev;
			}
		}
		return null;
	}

}
