/*
 * Rewrites a parsed score DOM in place into its final tree layout, working part by part and then
 * measure by measure. For each part it first merges split word-full texts, records the part id and
 * staff count, and moves part-level attribute content into the following measure. Each measure
 * then goes through a fixed chain of passes that rebuild slurs, keys, endings, trills and
 * tremolos, attach loose marks to a neighbouring note, and regroup each note's children into
 * note-type, prefix and suffix containers. Temporary elements and attributes listed in tables are
 * stripped per part afterwards, and staff and chord-order data are finally written into matching
 * score-part elements. Many passes walk live NodeLists while moving or removing nodes, so their
 * index handling depends on whether the visited node leaves the list.
 */
package sidm;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class SIDM_Generation_k {
	/**
	 * Document being rewritten; reconstruction stores the input here and every helper creates its
	 * new elements from it, so helpers depend on reconstruction having set it first.
	 */
	private Document xml_0=null;

	public void reconstruction(Document xml, exec_paramter para){
		
		// delete temporary node array { parent-tag , node-tag }
		String del_nodes[][] = {
			{"hand" , "dummy"},	
			{"articulations" , "artticulation-dummy"},		
			{"direction" , "offset"},		
			{"direction" , "staff"},		
			{"note" , "post-articulations"},		
			{"notations" , "technical"},
			{"notations" , "ornaments"},
			{"note" , "notations"},
			{"part" , "attribute"},
			{"attribute-all" , "clef"},
			{"beat-group" , "dynamics"},
			{"beat-group" , "direction"},
			{"attribute-all" , "staves"},
			{"clef" , "staff"} 
		};

		// delete temporary attribute array {"name", "attrribute"}
		String del_attrs[][] = {
			{"word-full" , "s66"},		
			{"word-full" , "e66"},		
			{"word-full" , "move"},		
			{"word-full" , "pos"},		
			{"word-abbr" , "move"},		
			{"measure" , "num_seq"},
			{"measure" , "div"},
			{"note" , "sequence"},
			{"dynamics" , "sequence"},
			{"direction" , "sequence"},
			{"chord" , "sequence"},
			{"clef" , "sequence"},
			{"barline" , "sequence"},
			
			{"articulations" , "harmonic-type"},
			{"articulations" , "stc-type"},
			{"articulations" , "tremolo-type"},
			
			{"measure", "beats"},
			{"measure", "beat-type"},
			{"measure", "num-line"},
			{"measure", "num-page"},
			
			{"clef", "type"},
			{"type", "beam"},
			
			{"ending", "rule-3rd-point"},
			{"note", "rule-3rd-point"},
			{"note", "c-seq"},
			{"note", "r-type"},
			
			{"pedal-start", "rule-3rd-point"},
			{"p", "rule-3rd-point"},
			{"pp", "rule-3rd-point"},
			{"ppp", "rule-3rd-point"},
			{"pppp", "rule-3rd-point"},
			{"mp", "rule-3rd-point"},
			{"f", "rule-3rd-point"},
			{"ff", "rule-3rd-point"},
			{"fff", "rule-3rd-point"},
			{"ffff", "rule-3rd-point"},
			{"mf", "rule-3rd-point"},
			{"fp", "rule-3rd-point"},
			{"ffp", "rule-3rd-point"},
			{"sf", "rule-3rd-point"},
			{"fz", "rule-3rd-point"},
			{"ffz", "rule-3rd-point"},
			{"sfp", "rule-3rd-point"},
			{"sff", "rule-3rd-point"},
			{"rf", "rule-3rd-point"},
			{"rfz", "rule-3rd-point"},
			{"rinf", "rule-3rd-point"},
			{"crescendo", "rule-3rd-point"},
			{"diminuendo", "rule-3rd-point"},
			{"crescendo-stop", "rule-3rd-point"},
			{"diminuendo-stop", "rule-3rd-point"},
			{"chord", "rule-3rd-point"},
			{"repeat-forward", "rule-3rd-point"},
			{"repeat-backward", "rule-3rd-point"},
			{"melody", "pickup"},
		};

		// reconst note array {"after-node", "b-tag"}
		String reconst_node[][] = {
			{"note-type" , "accidental"}, 		
			{"note-type" , "pitch"},			
			{"note-type" , "type"},				

			{"note-type" , "duration"},			
			{"note-type" , "rest"},				
			{"note-type" , "dot"},					
			{"note-type" , "staff"},				
			{"note-type" , "voice"},				
			{"note-type" , "beam"},					
			{"note-type" , "unpitched"},		
			{"note-type" , "stem"},					
			{"note-type" , "notehead-slash"},	
			{"note-type" , "notehead-x"},			
			{"note-type" , "notehead-cx"},		
			{"note-type" , "stem-none"},			
			{"note-type" , "lyric"},					
			
			{"prefix" , "word-full"},
			{"prefix" , "octave-shift"},
			{"prefix" , "pedal-start"},
			{"prefix" , "half-pedal-start"},
			{"prefix" , "sastain-pedal-start"},
			{"prefix" , "soft-pedal-start"},
			{"prefix" , "word-abbr"},
			{"prefix" , "p"}, 	
			{"prefix" , "pp"},
			{"prefix" , "ppp"}, 
			{"prefix" , "pppp"}, 
			{"prefix" , "mp"}, 
			{"prefix" , "f"}, 	
			{"prefix" , "ff"},
			{"prefix" , "fff"}, 
			{"prefix" , "ffff"}, 
			{"prefix" , "mf"}, 
			{"prefix" , "fp"}, 	
			{"prefix" , "ffp"},
			{"prefix" , "sf"}, 
			{"prefix" , "sfp"}, 
			{"prefix" , "sfz"}, 
			{"prefix" , "rf"}, 	
			{"prefix" , "rfz"},
			{"prefix" , "rinf"}, 
			{"prefix" , "crescendo"}, 
			{"prefix" , "diminuendo"}, 
			{"prefix" , "string"},
			{"prefix" , "slur-phrase"},
			{"prefix" , "time-modification"},
			{"prefix" , "grace-slash"},
			{"prefix" , "grace-slash-start"},
			{"prefix" , "grace-slash-none"},
			{"prefix" , "position"},
			{"prefix" , "down-bow"},
			{"prefix" , "up-bow"},
			{"prefix" , "stopped"},
			{"prefix" , "snap-pizzicato"},
			{"prefix" , "turn"},
			{"prefix" , "flat-turn"},
			{"prefix" , "sharp-turn"},
			{"prefix" , "sharp-flat-turn"},
			{"prefix" , "inverted-turn"},
			{"prefix" , "flat-inverted-turn"},
			{"prefix" , "sharp-inverted-turn"},
			{"prefix" , "sharp-flat-inverted-turn"},
			{"prefix" , "delayed-turn"},		
			{"prefix" , "delayed-inverted-turn"},	
			{"prefix" , "trill-mark"},	
			{"prefix" , "sharp-trill"},		
			{"prefix" , "flat-trill"},			
			{"prefix" , "mordent"},				
			{"prefix" , "sharp-mordent"},	
			{"prefix" , "natural-mordent"},
			{"prefix" , "inverted-mordent"},
			{"prefix" , "flat-inverted-mordent"},
			{"prefix" , "natural-inverted-mordent"},
			{"prefix" , "arpeggiate-up"},
			{"prefix" , "arpeggiate-down"},
			{"prefix" , "staccato"},
			{"prefix" , "mezzo-staccato"},
			{"prefix" , "staccatissimo"},
			{"prefix" , "accent"},
			{"prefix" , "strong-accenet"},
			{"prefix" , "tenuto"},
			{"prefix" , "detached-legato"},
			{"prefix" , "artificial-harmonic"},
			
			
			{"suffix" , "opne-string"},
			{"suffix" , "fingering"},
			{"suffix" , "harmonix"},
			{"suffix" , "slur-next"},
			{"suffix" , "slur"},
			{"suffix" , "tie"},
			{"suffix" , "tremolo-single"},
			{"suffix" , "fermata"},
			{"suffix" , "slur-phrase"},
			{"suffix" , "glissnad"},
			{"suffix" , "falloff"},
			{"suffix" , "doit"},
			{"suffix" , "crescendo-stop"},
			{"suffix" , "diminuendo-stop"},
			{"suffix" , "pedal-stop"},
			{"suffix" , "octave-shift"},
			{"suffix" , "breath-mark"},
			{"suffix" , "light-breath-mark"},

			
		};
		
		// Names of marks that belong to the note after them; mvNextNote appends each to the
		// following note, and every name here also has a prefix row in reconst_node.
		String reconst_next_note[] = {
			"word-full", 
			"pedal-start",
			"half-pedal-start", 
			"sastain-pedal-start", 
			"soft-pedal-start",
			"word-abbr",
			"p", "pp", "ppp", "pppp",
			"mp", "f", "ff", "fff", "ffff", "mf",
			"fp", "ffp", "sf",  "sfp",
			"sfz", "rf", "rfz", "rinf",
			"crescendo", "diminuendo", 
		};
		
		// Names of marks that belong to the note before them; mvPrevNote appends each to the
		// preceding note, and all four also have suffix rows in reconst_node.
		String reconst_prev_note[] = {
				"crescendo-stop", "diminuendo-stop",
				"pedal-stop"  , "breath-mark"
		};
		
		xml_0 = xml;
		
		NodeList parts = xml_0.getElementsByTagName("part");
		
		// One row per part: index 0 holds the part id and index 1 the staff count as text, filled
		// by setChordOrder and read by mkChordOrder once every part is done.
		String chord_order[][] = new String[parts.getLength()][2];
		
		int num_parts=parts.getLength();
		for(int p = 0; p < num_parts; p++){
			// for each parts
			Node part = parts.item(p);
			// Must run before rmAttributes_array at the end of this loop strips the s66 and e66
			// attributes that the merge test reads.
			bindWordFull(part);
			// Reads the staves value now, before the end-of-part cleanup deletes staves elements
			// under attribute-all.
			setChordOrder(part,p,chord_order);
			// The emptied attribute element left under part is removed later by the part/attribute
			// row of del_nodes.
			mvAttribute(part);
			
			// get measurs in a part
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			for(int m=0; m<measures.getLength(); m++){
				// for each measurs
				Node measure = measures.item(m);
				rmNodes0(measure, "measure_duration");
				mvAttributes(measure);
				rmForward(measure);
				// Turns the tremolo-single text into a type attribute before NoteReconst files the
				// element under suffix.
				mkTremoloSingle(measure);
				// These three passes append new slur or slur-phrase siblings carrying type-r start
				// or stop, which NoteReconst later sorts into prefix or suffix.
				mvSlurStartP(measure);
				mvSlurStart(measure);
				mvSlurEnd(measure);
				mkKey(measure);
				mkEnding(measure);
				// Runs after the start and end passes; it replaces each slur-next in place with a
				// slur carrying the same type and symbol.
				mvSlurNext(measure);
				mkTrillMark(measure);
				// Marks must be moved into their notes before NoteReconst, which only looks inside
				// each note.
				mvNextNote(measure,reconst_next_note);
				mvPrevNote(measure,reconst_prev_note);
				// Builds note-type, prefix and suffix in every note of the measure from the
				// reconst_node rows.
				NoteReconst(measure,reconst_node);
				// Runs after NoteReconst so the notes and chords it wraps into a tremolo-group
				// keep the containers already built.
				mkTremoloGroup(measure);
				
			}
			// Cleanup runs per part after all measures, so temporary nodes and attributes read by
			// the measure passes stay available until then.
			rmNodes_array(part,del_nodes);
			rmAttributes_array(part,del_attrs);
		}
		// Runs once after all parts so every row of chord_order is filled before score-part
		// elements are matched by id.
		mkChordOrder(num_parts, chord_order);
		
	}
	
	/**
	 * Reports whether n has any child not named #text, so an element holding only text or
	 * whitespace counts as empty, and a node with no children returns false.
	 */
	private boolean hasChildNodes(Node n){
		NodeList nodes=n.getChildNodes();
		int num=0;
		if(nodes.getLength()<1) return false;
		else {
			for(int i=0;i<nodes.getLength();i++){
				Node nd=nodes.item(i);
				if(!nd.getNodeName().equals("#text")) return true;
			}
		}
		return false;
	}

	/**
	 * Tag names gathered by reconstructNotationInNote; a second column of 2 marks container tags
	 * that are first deleted when they hold no non-text children, while 1 marks tags that are only
	 * gathered.
	 */
	private String notations[][]={
			{"arpeggiate","1"},
			{"tuplet","1"},
			{"slur","1"},
			{"slur-next","1"},
			{"slur-start","1"},
			{"slur-end","1"},
			{"slur-start-p","1"},
			{"technical","2"},
			{"articulations","2"},
			{"ornaments","2"},			
	};
	
	private void reconstructNotationInNote(Node meas){
		int num=notations.length;
		int[] n_num=new int[num];
		NodeList[] mems=new NodeList[num];
		// The note list keeps its length in all three passes because only descendants of notes are
		// moved or removed.
		NodeList nds=((Element)meas).getElementsByTagName("note");
		for(int n=0;n<nds.getLength();n++){
			Node note=nds.item(n);
			for(int m=0;m<num;m++){
				if(notations[m][1].equals("2")){
					NodeList nts=((Element)note).getElementsByTagName(notations[m][0]);
					for(int i=0;i<nts.getLength();i++){
						Node tmp=nts.item(i);
						// Removal shrinks the live list, so i is stepped back to read the same
						// slot again.
						if(!hasChildNodes(tmp)) {
							tmp.getParentNode().removeChild(tmp);
							i--;
						}
					}
				}
			}
		}
		for(int n=0;n<nds.getLength();n++){
			Node note=nds.item(n);
			NodeList nts=((Element)note).getElementsByTagName("slur-next");
			// Only when the note's first slur-next has type melody are later copies equal to it by
			// isEqualNode (same name, attributes and children) removed; differing ones remain.
			if(nts.getLength()>=2){
				Node nt0=nts.item(0);
				if(((Element)nt0).getAttribute("type").equals("melody")){
					for(int i=1;i<nts.getLength();i++){
						Node nt=nts.item(i);
						if(nt.isEqualNode(nt0)) {
							nt.getParentNode().removeChild(nt);
							i--;
						}
					}
				}
			}
		}

		for(int n=0;n<nds.getLength();n++){
			// Counts are reset for each note so totals from a previous note do not leak into the
			// n_all test.
			for(int i=0;i<num;i++) n_num[i]=0;
			Node note=nds.item(n);
			int n_all=0;
			for(int m=0;m<num;m++){
				mems[m]=((Element)note).getElementsByTagName(notations[m][0]);
				n_num[m]=mems[m].getLength();
				n_all+=n_num[m];				
			}
			if(n_all!=0){
				// notations is built detached and attached only after the loop: each moved node
				// then leaves the note's subtree and drops out of the live list, which lets the
				// loop at index 0 finish.
				Node notat=xml_0.createElement("notations");
				for(int m=0;m<num;m++){
					if(n_num[m]!=0){
						// i--,i++ holds i at 0, so each pass takes the first remaining match until
						// the list is empty.
						for(int i=0;i<mems[m].getLength();i--,i++){
							Node tmp=mems[m].item(i);
							notat.appendChild(tmp.getParentNode().removeChild(tmp));
						}
					}
				}
				note.appendChild(notat);
			}
		}	
	}

	/**
	 * Collects the first step, octave and alter found anywhere in each note, in that order, into a
	 * new pitch element placed as the note's first child; further matches stay where they are, and
	 * notes with none of the three get no pitch.
	 */
	private void reconstructPitchNode(Node meas){
		NodeList nds=((Element)meas).getElementsByTagName("note");
		for(int n=0;n<nds.getLength();n++){
			Node note=nds.item(n);
			NodeList steps=((Element)note).getElementsByTagName("step");
			NodeList octaves=((Element)note).getElementsByTagName("octave");
			NodeList alters=((Element)note).getElementsByTagName("alter");
			int nstep=steps.getLength();
			int noctave=octaves.getLength();
			int nalter=alters.getLength();
			if(nstep+noctave+nalter!=0){
				Node pitch=xml_0.createElement("pitch");
				if(nstep!=0){
					Node step=steps.item(0);
					pitch.appendChild(step.getParentNode().removeChild(step));
				}
				if(noctave!=0){
					Node octave=octaves.item(0);
					pitch.appendChild(octave.getParentNode().removeChild(octave));
				}
				if(nalter!=0){
					Node alter=alters.item(0);
					pitch.appendChild(alter.getParentNode().removeChild(alter));
				}
				note.insertBefore(pitch, note.getFirstChild());
			}
		}		
	}
	
	/**
	 * Deletes every descendant of meas with the given name; each removal drops the node from the
	 * live list, so the index is held at 0 until the list is empty.
	 */
	private void rmNodes(Node meas,String node){
		NodeList nds=((Element)meas).getElementsByTagName(node);
		for(int n=0;n<nds.getLength();n--,n++){
			Node nd=nds.item(n);
			nd.getParentNode().removeChild(nd);
		}
	}
	
	/**
	 * Builds a new empty document and deep-imports the first braille-score element into it as
	 * root, so edits to the copy leave xml unchanged; returns null if no DocumentBuilder can be
	 * configured.
	 */
	private Document copyDocument(Document xml){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db=null;
		try{
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e){
			return null;
		}
		Document xml_1 = db.newDocument();
		
		
		Node node=xml_1.importNode(xml.getElementsByTagName("braille-score").item(0), true);
		xml_1.appendChild(node);
		
		return xml_1;
	}
	
	/**
	 * Replaces each element named hd with a hand element carrying staff 2 for lefthand and 1 for
	 * any other name, inserted at the same position and holding the old children.
	 */
	private void changeHandName(Node measure,String hd){
		// handname "righthand" & "lefthand"
		// change to node "hand" with Attribute "staff"
		NodeList rhands=((Element)measure).getElementsByTagName(hd);
		String nh="1";
		if(hd.equals("lefthand")) nh="2";
		// The outer index stays at 0 because removing the old element drops it from the live list;
		// the inner loop likewise takes item 0 each time, since appending a child to hand moves it
		// out of childs.
		for(int r=0;r<rhands.getLength();r--,r++){
			Node rhand=rhands.item(r);
			Node hand=xml_0.createElement("hand");
			((Element)hand).setAttribute("staff", nh);
			rhand.getParentNode().insertBefore(hand, rhand);
			NodeList childs=rhand.getChildNodes();
			for(int c=0;c<childs.getLength();c--,c++){
				hand.appendChild(childs.item(c));
			}
			rhand.getParentNode().removeChild(rhand);
		}
	}
	
	/**
	 * Copies the dur value of the first hd1 element in measure onto the measure and deletes that
	 * element; it must exist and be a direct child, or getAttribute or removeChild throws.
	 */
	private void rmNodes0(Node measure,String hd1){
		NodeList m_durs1=((Element)measure).getElementsByTagName(hd1);
		Node m_dur1=m_durs1.item(0);
		String dur_attr=((Element)m_dur1).getAttribute("dur");
		if(dur_attr!=null) {
			((Element)measure).setAttribute("dur", dur_attr);
		}
		measure.removeChild(m_dur1);
	}
	
	/**
	 * Each row {parent, tag} deletes tag elements under root only when their direct parent has
	 * that name; for example staff under direction is removed, while a staff already moved into a
	 * note's note-type is kept.
	 */
	private void rmNodes_array(Node root, String[][] del_nodes){
		int num_nodes = del_nodes.length;
		
		for(int i=0;i<num_nodes;i++){
			
			// query nodes to be deleted
			NodeList children=((Element)root).getElementsByTagName(del_nodes[i][1]);
			
			for(int j=0; j<children.getLength(); j++){
				// for each nodes "root/children[i]" ( i=row,j=columun)
				Node child = children.item(j);
				Node parent = child.getParentNode();
				
				if(parent.getNodeName().equals(del_nodes[i][0])) try{
					
					parent.removeChild(child);
						
					// The live list shrinks on removal, so j steps back to the same slot.
					j--;
				}
				catch(NullPointerException e){
				}
			}
		}
	}
	
	/**
	 * For each row {element, attribute}, removes that attribute from every such element under
	 * root; elements lacking it are left as they are, and since nothing leaves the tree the index
	 * simply advances.
	 */
	private void rmAttributes_array(Node root,String[][] del_attrs){
		int num_attrs=del_attrs.length;

		for(int i=0;i<num_attrs;i++){
			// query nodes to be deleted the attributes
			NodeList nodes=((Element)root).getElementsByTagName(del_attrs[i][0]);
			
			for(int j=0; j<nodes.getLength(); j++){
				// for each delete attrs
				Node node=nodes.item(j);
				((Element)node).removeAttribute(del_attrs[i][1]);
			}
		}
	}

//	mk b-tag <note-type> etc...
	private void NoteReconst(Node measure, String[][] reconst_node){
		// For each note, three empty containers are appended first, then the rows are applied in
		// table order, moving every descendant with the row's tag, including ones filed by earlier
		// rows, into that row's container. Because slur-phrase has a prefix row and a later suffix
		// row, one built by mvSlurStartP with type-r start stays in prefix while one from
		// mvSlurEnd with type-r stop ends in suffix.
		NodeList notes=((Element)measure).getElementsByTagName("note");
		int num_reconst_nodes=reconst_node.length;
		
		for(int i=0; i<notes.getLength(); i++){
			Node note=notes.item(i);
			Node note_type=xml_0.createElement("note-type");
			Node prefix=xml_0.createElement("prefix");
			Node suffix=xml_0.createElement("suffix");
			note.appendChild(note_type);
			note.appendChild(prefix);
			note.appendChild(suffix);
			
			for(int j=0; j<num_reconst_nodes;j++){
				NodeList b_tags=((Element)note).getElementsByTagName(reconst_node[j][1]);
				if(b_tags.getLength() != 0){
					
					// Matches are copied to an array first, because moving them changes the live
					// list while they remain descendants of the note.
					Node [] b_tags_buff = new Node[b_tags.getLength()];
					
					for(int k=0;k<b_tags.getLength();k++){
						b_tags_buff[k]=b_tags.item(k);
					}

					int b_tags_length = b_tags.getLength();
					for(int k=0; k<b_tags_length;k++){
						Node b_tag=b_tags_buff[k];
						// A mark that an earlier row put in prefix stays there, unless it is a stop.
						if(b_tag.getParentNode()==prefix && !((Element)b_tag).getAttribute("type-r").equals("stop")) continue;
						b_tag.getParentNode().removeChild(b_tag);
						
						// Appending moves the node to the end of its container, so within each
						// container marks follow the row order of the table.
						if(reconst_node[j][0].equals("note-type"))	note_type.appendChild(b_tag);
						else if(reconst_node[j][0].equals("prefix"))	prefix.appendChild(b_tag);
						else if(reconst_node[j][0].equals("suffix"))	suffix.appendChild(b_tag);
					}
				}
			}
		}
	}
	
	/**
	 * Handles only attribute elements that are direct children of part: their children move into a
	 * new attribute-all inserted as the first child of the next following sibling named measure.
	 * If no such measure follows, the labelled continue skips that attribute and its content stays
	 * put. The attribute element itself stays in the live list, so i advances normally.
	 */
	private void mvAttribute(Node part){
		NodeList attributes = ((Element)part).getElementsByTagName("attribute");

		loop1 : for(int i=0; i<attributes.getLength();i++){

			Node attribute=attributes.item(i);
			Node attribute_parent= attribute.getParentNode();

			if(attribute_parent.getNodeName().equals("part")){

				NodeList attribute_children=attribute.getChildNodes();
				
				Node next_node = attribute;
				do{
					next_node = next_node.getNextSibling();
					if(next_node == null) continue loop1;
				}while(!next_node.getNodeName().equals("measure"));

				Node attribute_all = xml_0.createElement("attribute-all");
				next_node.insertBefore(attribute_all, next_node.getFirstChild());

				// j stays at 0; each append moves the child out of attribute, shrinking
				// attribute_children until it is empty.
				for(int j=0; j<attribute_children.getLength();j--,j++){
					Node attribute_child=attribute_children.item(j);
					attribute_all.appendChild(attribute_child);
				}
			}
		}
	}
	
	// mk <clef><sign> & <line> tag
	// change attrebute "G","F","C" ...
	private void mkClef(Node measure) {
		NodeList clefs = ((Element)measure).getElementsByTagName("clef");
		int num_clefs = clefs.getLength();
		
		for(int i=0; i<num_clefs; i++){
			Node clef = clefs.item(i);
			String sign = ((Element)clef).getAttribute("type");
			String line = ((Element)clef).getAttribute("line");
			Node clef_sign = xml_0.createElement("sign");
			clef.appendChild(clef_sign);
			clef_sign.setNodeValue(sign);
			
			if(sign != "percussion" && line == null){
				Node clef_line = xml_0.createElement("line");
				clef.appendChild(clef_line);
				if(sign=="G") line="2";
				else if(sign=="F") line="4";
				else if(sign=="C") line="3";
				clef_line.setNodeValue(line);
			}
		}
	}
	
	// mk <key> tag
	// sub tags of key are "natural" "sharp" "flat" with their counts
	// Attribute "symbol" is string of "#" "b" and "n"
	private void mkKey(Node measure){
		// Each key's children are tallied by element name and then replaced by count elements; for
		// example two sharp children with symbol # each become one sharp element with text 2, and
		// the key gets symbol ##.
		NodeList keys=((Element)measure).getElementsByTagName("key");
		int num_keys=keys.getLength();
		
		for(int i=0; i<num_keys; i++){
			Node key=keys.item(i);
			NodeList key_children=key.getChildNodes();
			int num_key_children=key_children.getLength();
			
			int num_natural=0;
			int num_sharp=0;
			int num_flat=0;
			String symbol_all="";
			
			for(int j=0; j<num_key_children; j++){
				Node key_child=key_children.item(j);
				if( !key_child.getNodeName().equals("#text") ){
					
					// Any element other than keycheck, timecheck or tie adds its symbol attribute
					// to symbol_all, even when its name is not flat, sharp or natural.
					String symbol = ((Element)key_child).getAttribute("symbol");
					
					if(key_child.getNodeName().equals("flat")) num_flat++;
					else if(key_child.getNodeName().equals("sharp")) num_sharp++;
					else if(key_child.getNodeName().equals("natural")) num_natural++;
					else if(key_child.getNodeName().equals("keycheck")) continue;
					else if(key_child.getNodeName().equals("timecheck")) continue;
					else if(key_child.getNodeName().equals("tie")) continue;
					symbol_all = symbol_all.concat(symbol);

				}
			}

			// #,b の＃テキストが無い場合、tagから読み取る
			if(num_flat==0 && num_sharp==0 &&num_natural==0){
				// Fallback when no flat, sharp or natural child was counted: a name such as sharp5
				// sets that count directly to its digit, handled only for 4, 5 and 6.
				for(int j=0; j<num_key_children; j++){
					Node key_child=key_children.item(j);
					if( !key_child.getNodeName().equals("#text") ){
						String child_name=key_child.getNodeName();
						if(child_name.equals("flat4")) num_flat=4;
						else if(child_name.equals("flat5")) num_flat=5;
						else if(child_name.equals("flat6")) num_flat=6;
						else if(child_name.equals("sharp4")) num_sharp=4;
						else if(child_name.equals("sharp5")) num_sharp=5;
						else if(child_name.equals("sharp6")) num_sharp=6;
						else if(child_name.equals("natural4")) num_natural=4;
						else if(child_name.equals("natural5")) num_natural=5;
						else if(child_name.equals("natural6")) num_natural=6;
					}
				}

			}			
			// 全部精算したのでkeyの子ノードを削除、一旦、nodevalue nullに
			for(int j=0; j<num_key_children; j++){
				// num_key_children was taken before any removal, so removing the first child that
				// many times clears every original child, text nodes included.
				key.removeChild(key.getFirstChild());
			}

			// 新しく子ノードを作成、"n" tag作成
			if(num_natural > 0 ){
				// New children are added in the order natural, sharp, flat, each only when its
				// count is above zero.
				Node new_key = xml_0.createElement("natural");
				key.appendChild(new_key);
				String node_value = Integer.toString(num_natural);
				new_key.appendChild(xml_0.createTextNode(node_value));
			}

			// 新しく子ノードを追加、"#" tag 作成
			if(num_sharp > 0){
				Node new_key = xml_0.createElement("sharp");
				key.appendChild(new_key);
				String node_value = Integer.toString(num_sharp);
				new_key.appendChild(xml_0.createTextNode(node_value));
			}

			// 新しく子ノードを追加、"b" tag 作成
			if(num_flat > 0){
				Node new_key = xml_0.createElement("flat");
				key.appendChild(new_key);
				String node_value = Integer.toString(num_flat);
				new_key.appendChild(xml_0.createTextNode(node_value));
			}
			((Element)key).setAttribute("symbol", symbol_all);

			
			
		}
	}
	
	// ending number attribute out, only value
	private void mkEnding(Node measure){
		// Looks for element names ending1 through ending9 only.
		for(int j=1; j<10;j++){
			String end_name = "ending";
			end_name=end_name.concat(Integer.toString(j));
			NodeList ends=((Element)measure).getElementsByTagName(end_name);
			ends.getLength();

			for(int i=0; i<ends.getLength(); i++){
				Node end=ends.item(i);
				if(!end.getNodeName().equals("#text")){
					String d_end = ((Element)end).getAttribute("d-end");
					String d_start = ((Element)end).getAttribute("d-start");
					String symbol = ((Element)end).getAttribute("symbol");

					String node_name = end.getNodeName();
					// The digit after the six letters of ending gives the number; for ending3,
					// charAt(6) is '3' and subtracting '0' yields 3.
					int num = node_name.charAt(6) - '0';

					Node parent = end.getParentNode();
					Node next_node = end.getNextSibling();

					Node new_end = xml_0.createElement("ending");
					// Inserting before the old element's next sibling puts the new ending at the
					// old position; removing the old one then shrinks the live list, hence --i.
					parent.insertBefore(new_end,next_node);
					((Element)new_end).setAttribute("d-end", d_end);
					((Element)new_end).setAttribute("d-start", d_start);
					((Element)new_end).setAttribute("symbol", symbol);
					new_end.appendChild(xml_0.createTextNode(Integer.toString(num)));
					parent.removeChild(end);
					--i;
				}
			}
		}
	}
	
	private void mkTrillMark(Node measure){
		NodeList wavy_lines=((Element)measure).getElementsByTagName("wavy-line");
		wavy_lines.getLength();
		
		// Each wavy-line is dropped when its parent already has a trill-mark anywhere below it,
		// otherwise replaced in place by a new trill-mark, so a second wavy-line under the same
		// parent is simply removed; both branches shrink the live list, so i steps back.
		for(int i=0; i<wavy_lines.getLength(); i++){
			Node wavy_line=wavy_lines.item(i);
			Node parent=wavy_line.getParentNode();
			NodeList trill_marks=((Element)parent).getElementsByTagName("trill-mark");
			int num_trill_marks=trill_marks.getLength();
			if(num_trill_marks>0){
				parent.removeChild(wavy_line);
				--i;
			}
			else{
				Node new_trill_mark = xml_0.createElement("trill-mark");
				parent.insertBefore(new_trill_mark,wavy_line);
				parent.removeChild(wavy_line);
				--i;
			}
		}
	}

	/**
	 * Fills row p of chord_order with the part's id and the text of its first staves element, or 1
	 * when there is none; that staves element must have a text first child.
	 */
	private void setChordOrder(Node part, int p,String[][]chord_order){
		chord_order[p][0]=((Element)part).getAttribute("id");
		NodeList staves=((Element)part).getElementsByTagName("staves");
		int num_staff = staves.getLength();
		if(num_staff==0) chord_order[p][1]="1";
		else {
			Node staff=staves.item(0);
			chord_order[p][1]=staff.getFirstChild().getNodeValue();
		}
	}

	/**
	 * For each score-part whose id matches a recorded part, appends a staves element with a num
	 * child holding the count, followed by chord-order data built from that count.
	 */
	private void mkChordOrder(int num_parts, String[][]chord_order) {
		NodeList score_parts = xml_0.getElementsByTagName("score-part");
		
		for(int i=0; i<score_parts.getLength(); i++){
			Node score_part = score_parts.item(i);
			// A part id matching more than one row appends one staves block per matching row.
			for(int j=0; j<num_parts;j++){
				if(((Element)score_part).getAttribute("id").equals(chord_order[j][0])){
					Node score_part_staves=xml_0.createElement("staves");
					Node staves_num = xml_0.createElement("num");
					score_part.appendChild(score_part_staves);
					score_part_staves.appendChild(staves_num);
					String node_value = chord_order[j][1];
					staves_num.appendChild(xml_0.createTextNode(node_value));

					// Integer.valueOf throws NumberFormatException if the recorded staves text is
					// not a plain integer.
					int num_staves=Integer.valueOf(chord_order[j][1]);
					
					// One staff yields a single sub-part whose chord-order is bottom.
					if(num_staves==1){
						Node sub_part=xml_0.createElement("sub-part");
						Node staves_chord_order=xml_0.createElement("chord-order");
						score_part_staves.appendChild(sub_part);
						sub_part.appendChild(staves_chord_order);
						staves_chord_order.appendChild(xml_0.createTextNode("bottom"));
					}
					else {
						// With more staves, one top sub-part is added per even index and then one
						// bare bottom chord-order per odd index; 2 staves give one top sub-part
						// and one bottom, 3 staves give two top sub-parts and one bottom, and 0
						// adds neither.
						for(int m=0; m<num_staves;m+=2){
							Node sub_part=xml_0.createElement("sub-part");
							Node staves_chord_order=xml_0.createElement("chord-order");
							score_part_staves.appendChild(sub_part);
							sub_part.appendChild(staves_chord_order);
							staves_chord_order.appendChild(xml_0.createTextNode("top"));
						}
						for(int m=1; m<num_staves;m+=2){						
							Node staves_chord_order=xml_0.createElement("chord-order");
							score_part_staves.appendChild(staves_chord_order);
							staves_chord_order.appendChild(xml_0.createTextNode("bottom"));
						}
					}
				}
			}
		}
	}


	/**
	 * Moves the value of the first child, the text inside tremolo-single, into a type attribute
	 * and deletes that child, so each tremolo-single needs a first child; it also prints a line to
	 * standard output per element.
	 */
	private void mkTremoloSingle(Node measure){
		NodeList tremolos=((Element)measure).getElementsByTagName("tremolo-single");

		for(int i=0; i<tremolos.getLength(); i++){
			System.out.println("tremolo-single ");
			Node tremolo=tremolos.item(i);
			String value=tremolo.getFirstChild().getNodeValue();

			((Element)tremolo).setAttribute("type", value);
			tremolo.removeChild(tremolo.getFirstChild());
		}

	}
	
	/**
	 * Handles names tremolo-double1 through tremolo-double9; the digit n becomes the type
	 * attribute of the new tremolo-double.
	 */
	private void mkTremoloGroup(Node measure){
		for(int n=1; n<10; n++){
			String tremolo_name="tremolo-double";
			tremolo_name=tremolo_name.concat(Integer.toString(n));
			NodeList tremolos=((Element)measure).getElementsByTagName(tremolo_name);
			
			// i stays at 0 because removing the tremolo at the end of each pass shrinks the live
			// list.
			for(int i=0; i<tremolos.getLength(); i--,i++){
				Node tremolo=tremolos.item(i);
				Node parent=tremolo.getParentNode();
				// Both neighbouring notes must be found; a null here makes the next getParentNode
				// call throw.
				Node prev_note=getPrevNote(tremolo);
				Node next_note=getNextNote(tremolo);
				
				// A note inside a chord is replaced by its chord, so the whole chord moves into
				// the group.
				if(prev_note.getParentNode().getNodeName().equals("chord"))
					prev_note=prev_note.getParentNode();
				if(next_note.getParentNode().getNodeName().equals("chord"))
					next_note=next_note.getParentNode();
				
				Node tremolo_group=xml_0.createElement("tremolo-group");
				Node tremolo_double=xml_0.createElement("tremolo-double");
				parent.insertBefore(tremolo_group, tremolo);
				// removeChild on parent requires both neighbours to be direct children of the
				// tremolo's parent, otherwise it throws.
				parent.removeChild(prev_note);
				tremolo_group.appendChild(prev_note);
				parent.removeChild(next_note);
				tremolo_group.appendChild(next_note);
				// Result at the tremolo's old position: tremolo-group holding the previous note or
				// chord, then tremolo-double, then the next note or chord.
				tremolo_group.insertBefore(tremolo_double, next_note);
				((Element)tremolo_double).setAttribute("type", Integer.toString(n));
				parent.removeChild(tremolo);
			}
		}
	}
	
	/**
	 * For each slur-start-p, appends a slur-phrase with type-r start and the same symbol as the
	 * last child of its parent; the slur-start-p itself stays in place.
	 */
	private void mvSlurStartP(Node measure){
		NodeList slur_start_ps=((Element)measure).getElementsByTagName("slur-start-p");
		int num_slur_start_ps=slur_start_ps.getLength();

		for(int i=0; i<num_slur_start_ps; i++){
			Node slur_start_p=slur_start_ps.item(i);
			String symbol_attr=((Element)slur_start_p).getAttribute("symbol");

			Node slur_phrase=xml_0.createElement("slur-phrase");
			Node parent= slur_start_p.getParentNode();
			parent.appendChild(slur_phrase);
			((Element)slur_phrase).setAttribute("type-r", "start");
			((Element)slur_phrase).setAttribute("symbol", symbol_attr);
		}
	}
	
	/**
	 * Same scheme for slur-start, producing a slur that also copies type; the new slur elements
	 * have a different name, so the list being walked is not affected.
	 */
	private void mvSlurStart(Node measure){
		NodeList slur_starts=((Element)measure).getElementsByTagName("slur-start");
		int num_slur_starts=slur_starts.getLength();

		for(int i=0; i<num_slur_starts; i++){
			Node slur_start=slur_starts.item(i);
			String symbol_attr=((Element)slur_start).getAttribute("symbol");
			String Type_attr=((Element)slur_start).getAttribute("type");

			Node parent= slur_start.getParentNode();
			Node slur=xml_0.createElement("slur");
			parent.appendChild(slur);
			((Element)slur).setAttribute("type", Type_attr);
			((Element)slur).setAttribute("type-r", "start");
			((Element)slur).setAttribute("symbol", symbol_attr);
		}
	}

	/**
	 * A slur-end of type phrase becomes a slur-phrase with type-r stop, any other type a slur with
	 * that type and type-r stop; both are appended to the parent and the slur-end stays.
	 */
	private void mvSlurEnd(Node measure){
		NodeList slur_ends=((Element)measure).getElementsByTagName("slur-end");
		int num_slur_ends=slur_ends.getLength();

		for(int i=0; i<num_slur_ends; i++){
			Node slur_end=slur_ends.item(i);
			String symbol_attr=((Element)slur_end).getAttribute("symbol");
			String Type_attr=((Element)slur_end).getAttribute("type");

			if(Type_attr.equals("phrase")){
				Node slur = xml_0.createElement("slur-phrase");
				Node parent = slur_end.getParentNode();
				parent.appendChild(slur);
				((Element)slur).setAttribute("type-r", "stop");
				((Element)slur).setAttribute("symbol", symbol_attr);
			}
			
			else{
				Node slur=xml_0.createElement("slur");
				Node parent= slur_end.getParentNode();
				parent.appendChild(slur);
				((Element)slur).setAttribute("type", Type_attr);
				((Element)slur).setAttribute("type-r", "stop");
				((Element)slur).setAttribute("symbol", symbol_attr);
			}
		}
	}
	
	/**
	 * Replaces each slur-next in place by a slur with the same type and symbol but no type-r; the
	 * index stays at 0 since each removal shrinks the live list.
	 */
	private void mvSlurNext(Node measure){
		NodeList slur_nexts=((Element)measure).getElementsByTagName("slur-next");
		
		for(int i=0; i<slur_nexts.getLength(); i--,i++){
			Node slur_next=slur_nexts.item(i);
			String symbol_attr=((Element)slur_next).getAttribute("symbol");
			String Type_attr=((Element)slur_next).getAttribute("type");

			Node slur=xml_0.createElement("slur");
			Node parent= slur_next.getParentNode();
			parent.insertBefore(slur,slur_next);
			((Element)slur).setAttribute("type", Type_attr);
			((Element)slur).setAttribute("symbol", symbol_attr);
			parent.removeChild(slur_next);
		}
	}
	
	/**
	 * For each name in turn, every matching element under measure whose parent is not
	 * attribute-all is appended to the note found by getNextNote; matches are copied to an array
	 * first because moving them into notes can reorder the live list.
	 */
	private void mvNextNote(Node measure, String [] reconst_next_note){
		int num_reconst_next_notes=reconst_next_note.length;
		
		for(int i=0;i<num_reconst_next_notes;i++){
			
			NodeList b_tags=((Element)measure).getElementsByTagName(reconst_next_note[i]);
			if(b_tags.getLength() != 0){

				int num_b_tags=b_tags.getLength();
				Node[] b_tag_buff = new Node[b_tags.getLength()];

				for( int j=0;j<num_b_tags;j++){
					b_tag_buff[j] = b_tags.item(j);
				}

				for(int j=0; j<num_b_tags;j++){
					Node b_tag = b_tag_buff[j];
					// b-tagが属性なので弾く
					if(!b_tag.getParentNode().getNodeName().equals("attribute-all")){

						Node next_note=getNextNote(b_tag);
						// When no following note is found the method prints a message and returns,
						// leaving the remaining elements and names of this measure unmoved.
						if(next_note == null) {
							System.out.println("mvNextNote ERROR :" + b_tag.getNodeName());
							return;
						}

						b_tag.getParentNode().removeChild(b_tag);
						next_note.appendChild(b_tag);

					}
				}
			}
		}
	}
	
	/**
	 * Mirror of mvNextNote using getPrevNote, appending each match to the preceding note; there is
	 * no attribute-all exception, and a missing note likewise ends the whole pass.
	 */
	private void mvPrevNote(Node measure, String [] reconst_prev_note){
		int num_reconst_prev_notes=reconst_prev_note.length;
		
		for(int i=0;i<num_reconst_prev_notes;i++){
			NodeList b_tags=((Element)measure).getElementsByTagName(reconst_prev_note[i]);

			if(b_tags.getLength()==0) continue;
			
			int num_b_tags=b_tags.getLength();
			Node[] b_tag_buff = new Node[b_tags.getLength()];
			for( int j=0;j<num_b_tags;j++){
				b_tag_buff[j] = b_tags.item(j);
			}
			
			for(int j=0; j<num_b_tags;j++){
				
				Node b_tag = b_tag_buff[j];
				Node next_note=getPrevNote(b_tag);
				
				if(next_note == null) {
					System.out.println("mvPrevNote ERROR : "+ b_tag.getNodeName());
					return;
				}
	
				b_tag.getParentNode().removeChild(b_tag);
				next_note.appendChild(b_tag);

			}
		}
	}
	
	/**
	 * Climbs from child_node to the ancestor whose parent is beat-group, then scans that
	 * ancestor's earlier siblings, passing over anything that is neither note nor chord. A note is
	 * returned directly and a chord yields its first note child. When siblings run out, the scan
	 * continues once from the last child of the previous non-text sibling if that is a beat-group;
	 * running out again, or any other sibling, returns null, as does having no beat-group
	 * ancestor.
	 */
	private Node getPrevNote(Node child_node){
		Node now_node=child_node;
		Node prev_node;
		Node parent_node;
		Node prev_sibling;
		
		while(true){
			parent_node=now_node.getParentNode();
			if(parent_node==null) return null;
			
			//親ノード<beat-group>か確認
			if(parent_node.getNodeName().equals("beat-group")){

				prev_node=now_node;
				boolean stepped=false;
				do{
					prev_node=prev_node.getPreviousSibling();
					if(prev_node == null){
						if(stepped) return null;
						stepped=true;

						parent_node.getParentNode();

						prev_sibling=parent_node.getPreviousSibling();
						while(prev_sibling!=null && prev_sibling.getNodeName().equals("#text"))
							prev_sibling=prev_sibling.getPreviousSibling();
						if(prev_sibling== null) return null;
						
						if(prev_sibling.getNodeName().equals("beat-group"))
							prev_node=prev_sibling.getLastChild();
						if(prev_node == null) return null;
					}
						
					if(prev_node.getNodeName().equals("note"))
						return prev_node;
					

						
				}while(!prev_node.getNodeName().equals("chord"));
				
				// The search inside a chord runs forward from its first child, so even this
				// backward search returns the chord's first note.
				prev_node=prev_node.getFirstChild();
				do{
					if(prev_node.getNodeName().equals("note"))
						return prev_node;
					
					prev_node=prev_node.getNextSibling();
				}while(prev_node != null);
				return null;
			}
			else {
				now_node=parent_node;
			}
		}
	}

	/**
	 * Mirror of getPrevNote over later siblings; its one step out goes to the first child of the
	 * next non-text sibling when that is a beat-group, and a chord likewise yields its first note
	 * child.
	 */
	private Node getNextNote(Node child_node){
		Node now_node=child_node;
		Node next_node;
		Node parent_node;
		Node next_sibling;
		
		while(true){
			parent_node=now_node.getParentNode();
			if(parent_node==null) return null;
			
			//親ノード<beat-group>か確認
			if(parent_node.getNodeName().equals("beat-group")){

				next_node=now_node;
				boolean stepped=false;
				do{
					next_node=next_node.getNextSibling();
					if(next_node == null){
						if(stepped) return null;
						stepped=true;

						parent_node.getParentNode();

						next_sibling=parent_node.getNextSibling();
						while(next_sibling!=null && next_sibling.getNodeName().equals("#text"))
							next_sibling=next_sibling.getNextSibling();
						if(next_sibling== null) return null;
						
						if(next_sibling.getNodeName().equals("beat-group"))
							next_node=next_sibling.getFirstChild();
						if(next_node == null) return null;
					}
						
					if(next_node.getNodeName().equals("note"))
						return next_node;
					

						
				}while(!next_node.getNodeName().equals("chord"));
				
				next_node=next_node.getFirstChild();
				do{
					if(next_node.getNodeName().equals("note"))
						return next_node;
					
					next_node=next_node.getNextSibling();
				}while(next_node != null);
				return null;
			}
			else now_node=parent_node;
		}
	}
	
	/**
	 * Moves each attributes element to just before its parent inside measure, so that parent must
	 * be a direct child of measure; the moved element stays under measure and in the live list, so
	 * i advances normally.
	 */
	private void mvAttributes(Node measure){
		NodeList attributes = ((Element)measure).getElementsByTagName("attributes");
		for(int i=0; i<attributes.getLength(); i++){
			Node attribute = attributes.item(i);
			Node parent = attribute.getParentNode();
			measure.insertBefore(attribute, parent);
		}
	}
	
	/**
	 * Lifts the first note of each forward to just before the forward and marks it type forward,
	 * then deletes forwards whose parent is beat-group; each forward must contain a note, since
	 * item 0 is used without a check.
	 */
	private void rmForward(Node measure){
		NodeList forwards = ((Element)measure).getElementsByTagName("forward");
		for(int i=0; i<forwards.getLength(); i++){
			NodeList notes = ((Element)forwards.item(i)).getElementsByTagName("note");
			Node note = notes.item(0);
			Node forward = forwards.item(i);
			((Element)note).setAttribute("type", "forward");
			Node parent = forward.getParentNode();
			parent.insertBefore(note, forward);
		}
		
		String del_forward[][] = {
				{"beat-group" , "forward"},
		};
		// A forward under any other parent is kept, now without its note.
		rmNodes_array(measure,del_forward);
		
	}
	
	/**
	 * Appends empty note-type, prefix and suffix elements to each note, the same first step
	 * NoteReconst takes for every note.
	 */
	private void mkNoteTag(Node measure){
		NodeList notes=((Element)measure).getElementsByTagName("note");
		for(int i=0; i<notes.getLength(); i++){
			Node note=notes.item(i);
			Node note_type=xml_0.createElement("note-type");
			Node prefix=xml_0.createElement("prefix");
			Node suffix=xml_0.createElement("suffix");
			note.appendChild(note_type);
			note.appendChild(prefix);
			note.appendChild(suffix);
		}
	}
	
	/**
	 * Merges runs of split word-full elements in root. word_backup is a snapshot, since marge
	 * detaches merged elements and a live list would shift. For each start element i, the
	 * following elements are offered to marge in document order until it returns false.
	 */
	private void bindWordFull(Node root){
		// fl carries state between marge calls, so it is cleared here before this part's elements
		// are compared.
		fl=false;
		NodeList words=((Element)root).getElementsByTagName("word-full");

		Node word_backup[]=new Node [words.getLength()];
		
		for(int i=0; i<words.getLength();i++){
			word_backup[i]=words.item(i);
		}

		for(int i=0;i<word_backup.length;i++){
			for(int j=i+1;j<word_backup.length;j++){
				boolean sw=marge(word_backup[i],word_backup[j]);
				if(!sw) break;
			}
		}
		
	}
	/**
	 * True while a merge run is open: set by marge when a starts a run, cleared once the element
	 * with e66 last has been merged.
	 */
	private boolean fl=false;
	/**
	 * Decides and performs one merge of b into a. A run opens when a has s66 first, its e66 is not
	 * last and both default-y values match; once open, b is merged without checking its default-y.
	 * Example: A with s66 first, then B, then C with e66 last, all with equal default-y, merge
	 * into A and return true, then false, ending the inner loop.
	 */
	private boolean marge(Node a,Node b){
		
		String s66="",e66="",dfy_a="",dfy_b="";
		try{
			s66=((Element)a).getAttribute("s66");
		}catch(NullPointerException e){
		}
		try{
			e66=((Element)a).getAttribute("e66");
		}catch(NullPointerException e){
		}
		try{
			dfy_a=((Element)a).getAttribute("default-y");
		}catch(NullPointerException e){
		}
		try{
			dfy_b=((Element)b).getAttribute("default-y");
		}catch(NullPointerException e){
		}
		
		if((s66.equals("first"))&&(!e66.equals("last"))&&(dfy_a.equals(dfy_b))){
			fl=true;
		}
		// e66 is reused: from here it holds b's value, which decides whether the run closes after
		// this merge.
		try{
			e66=((Element)b).getAttribute("e66");
		}catch(NullPointerException e){
		}
		
		if(fl){
			String w_a,w_b,w,s_a,s_b,s,s0_a,s0_b,s0;
			try{
				// The merged text is a's text, a space, b's text and a space; a missing first
				// child leaves that half empty through the caught exception.
				w_a=a.getFirstChild().getNodeValue()+" ";
			}catch(NullPointerException e){w_a="";}
			try{
				w_b=b.getFirstChild().getNodeValue()+" ";
			}catch(NullPointerException e){w_b="";}
			w=w_a+w_b;
			try{
			// symbol and symbol0 are each joined as a's value, the literal 80, then b's value.
			s_a=((Element)a).getAttribute("symbol")+"80";}
			catch(NullPointerException e){
				s_a="";
			}
			try{
				s_b=((Element)b).getAttribute("symbol");
			}
			catch(NullPointerException e){
				s_b="";
			}
			s=s_a+s_b;
			try{
				s0_a=((Element)a).getAttribute("symbol0")+"80";
			}
			catch(NullPointerException e){
				s0_a="";
			}
			try{
				s0_b=((Element)b).getAttribute("symbol0");
			}
			catch(NullPointerException e){
				s0_b="";
			}
			s0=s0_a+s0_b;
			((Element)a).setAttribute("symbol", s);
			((Element)a).setAttribute("symbol0", s0);
			try{
				// a's old first child is replaced by the combined text, and b is detached from the
				// tree, though word_backup still holds it.
				a.removeChild(a.getFirstChild());
			}
			catch(NullPointerException e){}
			a.appendChild(xml_0.createTextNode(w));
			try{
			b.getParentNode().removeChild(b);
			}
			catch(NullPointerException e){}
		}
		if(e66.equals("last")) fl=false;
		return fl;
	}
}
