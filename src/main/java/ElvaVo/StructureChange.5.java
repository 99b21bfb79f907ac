package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Reshapes the parsed score DOM: ties, sfz, crescendo and diminuendo marks, sequence numbers, and
 * the ordering of directions, barlines and endings within each measure.
 */
class StructureChange {

	/**
	 * Walks up at most 10 ancestors, starting at the parent, to reach the enclosing measure, and
	 * returns the dur of its first measure_duration.
	 */
	private String GetMeasureDuration(Node node){
		int	max_depth = 10;

		Node cnode = node.getParentNode();
		
		for( int i=0; i<max_depth; i++){
			if( cnode.getNodeName().equals("measure")){
				break;
			}
			cnode = cnode.getParentNode();
		}
		Element m_duration = (Element)((Element)cnode).getElementsByTagName("measure_duration").item(0);
		return m_duration.getAttribute("dur");
	}

	/**
	 * Checks node, its parent and its grandparent for a note, and returns null if none is within
	 * those three levels. The note's own d-end wins. An empty one falls back to an enclosing
	 * chord's d-end, and the result is null if neither is set.
	 */
	private String GetNoteEndDuration(Node node){
		int	max_depth = 3;

		Node cnode;
		cnode = node;

		String edur = "";
		int i;
		for( i=0; i<max_depth; i++){
			if( cnode.getNodeName().equals("note")){
				break;
			}
			cnode = cnode.getParentNode();
		}
		// i reaches max_depth only when the loop ended without a break.
		if( max_depth == i ){
			return null;
		}
		edur = ((Element)cnode).getAttribute( "d-end");
		if( !edur.equals("")){
			return edur;
		}
		
		//For inner of <chord>
		cnode = cnode.getParentNode();
		if( cnode.getNodeName().equals("chord")){
			edur = ((Element)cnode).getAttribute( "d-end");
			if( !edur.equals("")){
				return edur;
			}
		}

		return null;
	}

	/*********************************  
	 * Move the tie tag from note1 to note2 
	 *********************************/
	private void MoveTie( Node note1, Node note2){

		// note1 must contain a tie; the first one is used.
		Node tie = (Node)((Element)note1).getElementsByTagName("tie").item(0);
		Node staff = (Node)((Element)note2).getElementsByTagName("staff").item(0);

		//Remove "tie" from note1
		Node rmed_tie = (Node)tie.getParentNode().removeChild( tie);
		
		//Insert "tie" into note2
		if( staff != null) {
			// The tie is placed before note2's first staff, or appended at the end of note2 when
			// it has none.
			staff.getParentNode().insertBefore( rmed_tie, staff);
		} else {
			note2.appendChild( rmed_tie);
		}
	}

	/*******************************  
	 * SearchSameNoteInMeasure
	 *******************************/
	private Node SearchSameNoteInMeasure( Node measure, Node org_note){

		String org_step;     //ex. C, D, etc
		String org_octave;   //ex. 4, 5, 6, etc
		String org_DStart;   //ex. d-start="0" d-start="50"
		int org_dstart = 0;
		
		// org_note must contain step and octave even when unpitched, since they are read before
		// the unpitched check.
		org_step = ((Element)org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		org_octave = ((Element)org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();

		//If unpitched, special note, then return null
		if( ((Element) org_note).getElementsByTagName("unpitched").getLength() != 0 ){
			return null;
		}

		org_DStart = ((Element)org_note).getAttribute("d-start");

		// A note inside a chord carries its start time on the enclosing chord.
		if( !org_note.getParentNode().getNodeName().equals("chord")){
			org_dstart = Integer.parseInt( org_DStart);
		}else{
			/**** get d-start from <chord> *******/
			org_dstart = Integer.parseInt( ((Element)org_note.getParentNode()).getAttribute("d-start"));
		}

		NodeList notes = ((Element)measure).getElementsByTagName("note");
		for( int i=0; i<notes.getLength(); i++){
			Node note = notes.item(i);

			int dstart = 0;
			String DS ="";

			// Notes with no d-start on themselves or on their parent are skipped.
			DS = ((Element)note).getAttribute("d-start");
			if( !DS.equals("")){
				dstart = Integer.parseInt( DS);
			}else{
				DS = ((Element)note.getParentNode()).getAttribute("d-start");
				if( !DS.equals("")){
					dstart = Integer.parseInt( DS);
				}else{
					continue;
				}
			}
			
			// Returns null as soon as a note starts later than org_note, which presumes the
			// measure's notes appear in nondecreasing d-start order.
			if( dstart > org_dstart ){
				return null;
			}
			
			NodeList rests = ((Element)note).getElementsByTagName("rest");
			// Only notes that are not rests and have a type element are compared.
			if( rests.getLength() == 0 ){
				
				NodeList types = ((Element) note).getElementsByTagName ("type");
				if( types.getLength()!=0){
					//note has "pitch" and "duration" elements
				}else{
					//rest has not "pitch" and "duration" elements
					continue;
				}
				
				
				NodeList N_steps = ((Element)note).getElementsByTagName("step");
				NodeList N_octave = ((Element)note).getElementsByTagName("octave");

				if( N_steps.item(0).getFirstChild().getNodeValue().equals( org_step)){
					if( N_octave.item(0).getFirstChild().getNodeValue().equals( org_octave)){

						// Besides step and octave, the note's own d-start string must equal
						// org_note's, and unpitched notes are skipped.
						if( ((Element)note).getAttribute("d-start").equals( org_DStart)){
							if( ((Element) note).getElementsByTagName("unpitched").getLength() != 0){
								//means this is a special note. then, our system can't support now.
							} else {
								Node part = measure.getParentNode().getParentNode();
								Node score = measure.getParentNode().getParentNode().getParentNode();
								return note;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/************************************** 
	 * CompareNotesOfPitch
	 **************************************/
	private boolean CompareNotesOfPitch( Node note1, Node note2){

		String step1, octave1, Dend, step2, octave2, Dstart;
		NodeList step2_list;

		step1 = ((Element)note1).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		octave1 = ((Element)note1).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		Dend = ((Element)note1).getAttribute( "d-end" );

		if( note2.getNodeName().equals("note")){
			step2_list = ((Element) note2).getElementsByTagName("step");
			// A note without a step, such as a rest, never matches.
			if( step2_list.getLength() == 0 ){
				return false;
			}else{
				step2 = step2_list.item(0).getFirstChild().getNodeValue();
			}
			octave2 = ((Element) note2).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
			Dstart = ((Element) note2).getAttribute("d-start");

			if( !step1.equals(step2)){
				return false;
			}
			if( !octave1.equals(octave2)){
				return false;
			}
			// Matches only when note2 starts exactly where note1 ends, so true means note2
			// directly continues note1 at the same pitch.
			if( !Dend.equals(Dstart)){
				return false;
			}

			return true;
		}else
			if( note2.getNodeName().equals("chord")){

				NodeList notes_in_chord;
				notes_in_chord = ((Element) note2).getElementsByTagName("note");
				
				// For a chord, the result is true if any of its notes matches.
				for( int i=0; i<notes_in_chord.getLength(); i++){
				
					Node note = notes_in_chord.item(i);
			
					if( CompareNotesOfPitch( note1, note)){
						return true;
					}
				}
			}
		return false;
	}

	/************************************** 
	 * CompareNextNoteOfPitch
	 **************************************/
	private boolean CompareNextNoteOfPitch( Node note){
		
		Node cur_element = note;
		// Only the first note or chord among the next 10 siblings is compared. Other siblings in
		// between are passed over, and the search gives up after 10.
		for( int i=0; i<10; i++){
			cur_element = (Node) (cur_element).getNextSibling();
			
			if( cur_element == null ){
				return false;
			}else
				if( (cur_element).getNodeName().equals("note")){ 
					return CompareNotesOfPitch( note, cur_element );
				}else
					if( (cur_element).getNodeName().equals("chord")){ 
						return CompareNotesOfPitch( note, cur_element );
					}
		}
		return false;
	}
	
	/************************************ 
	 *   Assing Numbers for all Elements 
	 ************************************/
	public void AssingNumberForElementsInMelody( Document xmldoc){
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0; pp<parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");
			for( int h=0; h<measure_list.getLength(); h++){
				Element measure = (Element) measure_list.item(h);
				// Numbers run 5, 10, 15, ... through all melodies of a measure and restart at 5 in
				// the next measure. For example, melodies with 3 and 2 elements get 5, 10, 15 and
				// 20, 25. Text nodes are not numbered.
				int num = 5;
				NodeList melody_list = measure.getElementsByTagName("melody");
				// tmp-melody is used only when the measure has no melody.
				if( melody_list.getLength() == 0 ){
					melody_list = measure.getElementsByTagName("tmp-melody");
				}
				for( int i=0; i<melody_list.getLength(); i++){
					Node melody = melody_list.item(i);
					NodeList element_list = melody.getChildNodes();
					for( int j=0; j<element_list.getLength(); j++){
						Node element = element_list.item(j);
						if( !element.getNodeName().equals("#text")) {
							((Element)element).setAttribute( "sequence", Integer.toString(num));
							num = num + 5;
						}
					}
				}
			}
		}
	}

	/******************************************************** 
	 *  Preprocessing for <sfz>: move it into the following note or chord
	 ********************************************************/	
	public void PreProcessingOfExceptionElements( Document xmldoc ){
		
		int max_depth = 20;
		// Each sfz becomes the first child of the first note or chord among its next 20 siblings.
		// When none is found, it stays where it is.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList sfz_list = xmldoc.getElementsByTagName("sfz");
		for( int i=0; i<sfz_list.getLength(); i++){
			Node sfz = sfz_list.item(i);
			Node search_note = sfz;
			for( int j=0; j<max_depth; j++){
				search_note = search_note.getNextSibling();
				if( search_note == null ){
					break;
				}else
					if( search_note.getNodeName().equals("note") || search_note.getNodeName().equals("chord")){
						Node rmed_sfz = sfz.getParentNode().removeChild(sfz);
						search_note.insertBefore( rmed_sfz, search_note.getFirstChild());
						break;
					}	
			}
		}
	}

	/***************************************************** 
	 *  Second process since parse of pre,post is finished
	 *****************************************************/	
	private void PostProcessingForDrection(Document xmldoc){
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0; pp<parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList direct_list = part.getElementsByTagName("direction");

			String directype = new String();
			int directnum = 0; //means number of direction during "<direction>~</direction>"
	
			// directype carries the last opened crescendo or diminuendo across the directions of a
			// part in document order, and starts empty again for each part.
			for( int kk=0; kk<direct_list.getLength(); kk++){
				Node direct = direct_list.item(kk);

				if( direct.getFirstChild() != null ){
					if( direct.getFirstChild().getNodeValue().equals("crescendo") ||
							direct.getFirstChild().getNodeValue().equals("diminuendo")){
						directype = direct.getFirstChild().getNodeValue();
					}

					// A plain "stop" direction becomes crescendo-stop or diminuendo-stop after the
					// most recently opened one. With none open it is left as is.
					if( direct.getFirstChild().getNodeValue().equals( "stop") ){
						if( directype.equals("crescendo")){
							((Element)direct).setAttribute("type", "stop");
							Node crestop = xmldoc.createElement("crescendo-stop");
							direct.replaceChild( crestop, direct.getFirstChild());
						}else
							if( directype.equals("diminuendo")){
								((Element)direct).setAttribute("type", "stop");
								Node dimstop = xmldoc.createElement("diminuendo-stop");
								direct.replaceChild( dimstop, direct.getFirstChild());
							}
					}

					if(direct.getNodeName().equals("direction")){
						NodeList wedges = ((Element)direct).getElementsByTagName( "wedge" );
			
						if(wedges.getLength()==0) continue;
			
						Node wedge = wedges.item(0);
						String type = ((Element)wedge).getAttribute("type");
						Node node;
						// Each wedge is replaced by an element named after its type. A stop
						// becomes "<last type>-stop", or "unknown-stop" when nothing was opened
						// before it in the part.
						if( !type.equals("stop")){
							directype = type;
							node = xmldoc.createElement( directype );
						}else{
							if( directype.equals("")){
								directype = "unknown";
							}
							node = xmldoc.createElement( directype + "-stop");
							((Element)direct).setAttribute("type", "stop");
						}
						// Inserting before removing keeps the new element at the wedge's position.
						wedge.getParentNode().insertBefore( node, wedge);
						wedge.getParentNode().removeChild( wedge);
					}
				}
			}
		}
	}

	
	/******************************************************** 
	 * alignDirectionAndEtc
	 * @return void 
	 ********************************************************/
	private void alignDirectionAndEtc(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		for( int i=0; i<measure_list.getLength(); i++){
			Node min_n;
			Node measure = measure_list.item(i);
			Node tmp_elements = xmldoc.createElement("tmp-elements");

			Node right = selectCNode( measure, "righthand", nullnode);
			if( right != nullnode ){
				getDirEtcFromHand( tmp_elements, right );
			}
			Node left = selectCNode( measure, "lefthand", nullnode);
			if( left != nullnode ){
				getDirEtcFromHand( tmp_elements, left );
			}

			NodeList endings = ((Element) tmp_elements).getElementsByTagName( "ending");
			Node r_endings = null;
			Node l_endings = null;

			if( endings.getLength() != 0 ){
				r_endings = xmldoc.createElement( "r-endings");
				l_endings = xmldoc.createElement( "l-endings");
				// the list is live: appending an ending to l_endings takes it out of the list
				for( int j=0; j<endings.getLength(); ){
					Node ending = endings.item(j);
					// The right hand gets a deep copy of each ending, the left hand the original.
					r_endings.appendChild( ending.cloneNode(true));
					l_endings.appendChild( ending);
				}
			}

			NodeList element_list = tmp_elements.getChildNodes();

			for( int i1=0; i1<element_list.getLength()-1; i1++){

				Node n;
				int min;
				int k1;

				n = element_list.item(i1);
				// Key is d-start*10. An opening barline (d-end "0") gets -2, any other barline +2,
				// and an element whose first text is "stop" gets -1. At d-start 3 the order is
				// opening barline 28, stop 29, others 30, closing barline 32.
				min = Integer.parseInt(((Element) n).getAttribute("d-start"))*10;

				if( n.getNodeName().equals("barline")){
					if( ((Element)n).getAttribute("d-end").equals("0")){
						min = min - 2;
					}else{
						min = min + 2;
					}
				}

				min_n = n;
				Node min_stop = n.getFirstChild();
				if( min_stop != null ){
					String min_st = min_stop.getNodeValue();
					if( min_st != null && min_st.length()!=0 && min_st.equals( "stop")){
						min--;
					}
				}

				k1 = i1;

				for( int j1=i1+1; j1<element_list.getLength(); j1++){
					Node aj1 = element_list.item(j1);
					int aj1_i = Integer.parseInt(((Element) aj1).getAttribute("d-start"))*10;

					if( aj1.getNodeName().equals("barline")){
						if( ((Element)aj1).getAttribute("d-end").equals("0")){
							aj1_i = aj1_i - 2;
						}else{
							aj1_i = aj1_i + 2;
						}
					}

					Node aj1_stop = aj1.getFirstChild();
					if( aj1_stop != null ){
						String aj1_st = aj1_stop.getNodeValue();
						if( aj1_st != null && aj1_st.length()!=0 && aj1_st.equals( "stop")){
							aj1_i--;
						}
					}

					if( aj1_i < min ){
						min = aj1_i;
						k1 = j1;
					}
				}
				if( i1 != k1 ){
					// Swaps the items at i1 and k1: replaceChild puts item i1 where k1 was and
					// returns the k1 node, which is then inserted at position i1. With the strict
					// < test this is a selection sort that keeps the earlier of equal keys first.
					Node old = tmp_elements.replaceChild( element_list.item(i1), element_list.item(k1));
					tmp_elements.insertBefore( old, element_list.item(i1));
				}
			}

			if( right != null && ! ((Element)right).getAttribute("type").equals("dummy")){
 				alignToHand( right, tmp_elements);
 				if( r_endings != null ){
 					alignToHand( right, r_endings);
 				}
			}
			if( left != null && ! ((Element)left).getAttribute("type").equals("dummy")){
 				alignToHand( left, tmp_elements);
 				if( r_endings != null){
 					alignToHand( left, l_endings);
 				}
			}
		}
	}

	/* ************************************************* 
	 * alignDirectionAndEtc_SeparateRevised
	 * 　different from alignDirectionAndEtc　
	 * Elements are also ordered by their 'sequence' number, 
	 * and alignment for righthand and lefthand is separated.
	 *@return void 
	 *************************************************** */
	private void alignDirectionAndEtc_SeparateRevised(Document xmldoc, exec_paramter pa){
		Node nullnode = xmldoc.createElement("nullnode");
	    //alignment is performed for each part
	    NodeList parts = xmldoc.getElementsByTagName("part");
	    
		for(int pp=0; pp<parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");

			for( int i=0; i<measure_list.getLength(); i++){
				Node min_n;
				Node measure = measure_list.item(i);
				Node barlines = xmldoc.createElement( "tmp-barlines");
				Node tmp_elements = xmldoc.createElement("tmp-elements");

				Node right = selectCNode( measure, "righthand", nullnode);
				if( right != nullnode ){
					getDirEtcFromHandWithStaff( tmp_elements, right, "1" );
					int num = 0;
					NodeList element_list = tmp_elements.getChildNodes();
					// Barlines and endings are pulled out of tmp-elements into tmp-barlines, so
					// they take no part in the sort and are aligned separately. jj is stepped back
					// because each removal shrinks the live list.
					NodeList bar_list = ((Element) tmp_elements).getElementsByTagName( "barline");
					if( bar_list.getLength() != 0 ){
						for( int jj=0; jj<bar_list.getLength(); jj++ ){
							Node bar = (Node)bar_list.item( jj );
							bar.getParentNode().removeChild( bar );
							jj--;
							barlines.appendChild( bar );
						}
					}
					NodeList ending_list = ((Element) tmp_elements).getElementsByTagName( "ending");
					if( ending_list.getLength() != 0){
						for( int jj=0; jj<ending_list.getLength(); jj++ ){
							Node ending = (Node) ending_list.item( jj );
							ending.getParentNode().removeChild( ending);
							jj--;
							barlines.appendChild( ending );
						}
					}					
				}
				// element_list is the live child list, so the second sort also sees the left-hand
				// elements added below.
				NodeList element_list = tmp_elements.getChildNodes();

				for( int i1=0; i1<element_list.getLength()-1; i1++){
					Node n;
					int min;
					int k1;

					n = element_list.item(i1);
					// Sort key is d-start*500+500 plus sequence+1, so start time decides first and
					// the melody sequence breaks ties. For example, d-start 2 with sequence 15
					// gives 1000+500+16 = 1516, and an element with no sequence at the same start
					// gets 1500 and comes before it.
					min = Integer.parseInt(((Element) n).getAttribute("d-start"))*500+500;

					String Snum_min = ((Element) n).getAttribute("sequence");
					if(! Snum_min.equals("")){
						min = min + Integer.parseInt( Snum_min) + 1;
					}

					// An opening barline (d-end "0") moves 200 below its start and any other
					// barline 200 above. At d-start 2 they key as 1300 and 1700, outside the range
					// of sequenced elements as long as sequence stays below 199.
					if( n.getNodeName().equals("barline")){
						if( ((Element) n).getAttribute("d-end").equals("0")){
							min = min - 200;
						}else{
							min = min + 200;
						}
					}

					min_n = n;
					k1 = i1;

					for( int j1=i1+1; j1<element_list.getLength(); j1++){
						Node aj1 = element_list.item(j1);
						int aj1_i = Integer.parseInt(((Element) aj1).getAttribute("d-start"))*500+500;

						String Snum_aj1 = ((Element) aj1).getAttribute("sequence");
						if(! Snum_aj1.equals("")){
							aj1_i = aj1_i + Integer.parseInt( Snum_aj1 ) + 1;
						}

						if( aj1.getNodeName().equals("barline")){
							if( ((Element)aj1).getAttribute("d-end").equals("0")){
								aj1_i = aj1_i - 200;
							}else{
								aj1_i = aj1_i + 200;
							}
						}

						if( aj1_i < min ){
							min = aj1_i;
							k1 = j1;
						}
					}
					if( i1 != k1 ){
						Node old = tmp_elements.replaceChild( element_list.item(i1), element_list.item(k1) );
						tmp_elements.insertBefore( old, element_list.item(i1) );
					}
				}

				/*****************************/
				/*** Remove rest-only melodies */
				/*****************************/
				CleanRestMelody( right, pa );

				/*******************************/
				/******** Alignment ************/
				/*******************************/
				if( right != null && ! ((Element)right).getAttribute("type").equals("dummy")){
		 			alignToHand( right, tmp_elements);
				}

				/*********************************************** 
				 * Alignment for Left hand
				 ***********************************************/	
				Node left = selectCNode( measure, "lefthand", nullnode);
				if( left != nullnode ){
					// Left-hand elements join the same tmp-elements container, so the following
					// sort orders them together with whatever it still holds.
					getDirEtcFromHandWithStaff( tmp_elements, left, "2");
					NodeList bar_list = ((Element) tmp_elements).getElementsByTagName( "barline");
					if( bar_list.getLength() != 0 ){
						for( int jj=0; jj<bar_list.getLength(); jj++ ){
							Node bar = (Node)bar_list.item( jj );
							bar.getParentNode().removeChild( bar);
							jj--;
							barlines.appendChild( bar );
						}
					}
					NodeList ending_list = ((Element) tmp_elements).getElementsByTagName( "ending");
					if( ending_list.getLength() != 0 ){
						for( int jj=0; jj<ending_list.getLength(); jj++ ){
							Node ending = (Node) ending_list.item( jj );
							ending.getParentNode().removeChild( ending );
							jj--;
							barlines.appendChild( ending );
						}
					}
				}
					/*****************/
					/*  Resort
					 *****************/
				for( int i1=0; i1<element_list.getLength()-1; i1++){
					Node n;
					int min;
					int k1;

					n = element_list.item(i1);
					min = Integer.parseInt(((Element) n).getAttribute("d-start"))*500+500;

					String Snum_min = ((Element) n).getAttribute("sequence");
					if(! Snum_min.equals("")){
						min = min + Integer.parseInt( Snum_min ) + 1;
					}

					if( n.getNodeName().equals("barline")){
						if( ((Element)n).getAttribute("d-end").equals("0")){
							min = min - 200;
						}else{
							min = min + 200;
						}
					}
					min_n = n;
					k1 = i1;

					for( int j1=i1+1; j1<element_list.getLength(); j1++){
						Node aj1 = element_list.item(j1);
						int aj1_i = Integer.parseInt(((Element) aj1).getAttribute("d-start"))*500+500;

						String Snum_aj1 = ((Element) aj1).getAttribute("sequence");
						if(! Snum_aj1.equals("")){
							aj1_i = aj1_i + Integer.parseInt( Snum_aj1 ) + 1;
						}

						if( aj1.getNodeName().equals("barline")){
							if( ((Element) aj1).getAttribute("d-end").equals("0")){
								aj1_i = aj1_i - 200;
							}else{
								aj1_i = aj1_i + 200;
							}
						}

						if( aj1_i < min ){
							min = aj1_i;
							k1 = j1;
						}
					}
					if( i1 != k1 ){
						Node old = tmp_elements.replaceChild( element_list.item(i1), element_list.item(k1) );
						tmp_elements.insertBefore( old, element_list.item(i1));
					}
				}

				/*****************************/
				/*   Remove rest-only melodies */
				/*****************************/
				CleanRestMelody( left, pa );

				/*************************************/
				/************* Alignment *************/
				/* If the right hand is "dummy",     */
				/* align to the left hand            */
				/*************************************/

				if( left != null && ! ((Element)left).getAttribute("type").equals("dummy") 
					&& ((Element)right).getAttribute("type").equals("dummy")){
					alignToHand( left, tmp_elements);
				}else{
					if( pa.TypeMelody < 4 ){
						alignToHand( right, tmp_elements );
					}else{
						alignToHand( left, tmp_elements );
					}
				}

				// Barlines and endings go to each hand that is not a dummy.
				if( right != null && ! ((Element)right).getAttribute("type").equals("dummy")){
		 			alignToHand( right, barlines );
				}
				if( left != null && ! ((Element)left).getAttribute("type").equals("dummy")){
		 			alignToHand( left, barlines );
				}
			}
		}
	}

	/******************************************************** 
	 *          CleanRestMelody
	 * normalize the melody; skipped when TypeMelody is above 4
	 ********************************************************/
	public void CleanRestMelody( Node hand, exec_paramter p ){
		if( p.TypeMelody > 4 ){
			return;
		}
		CleanRestMelody( hand );
	}
	
	/******************************************************** 
	 *          CleanRestMelody
	 * normalize the melody 
	 ********************************************************/	
	public void CleanRestMelody( Node hand ){
		NodeList melodies = ((Element)hand).getElementsByTagName( "melody" );
		
		// Zero or one melody is left untouched.
		if( melodies.getLength() <= 1 ){
			return;
		}
		// Remove melodies that hold only rests, keeping at least one melody.
		int i = 0;
		int rm_num = 0;
		// Removal shrinks the live list, so i is stepped back to re-read the same index. The loop
		// stops once one melody is left, even if that one holds only rests.
		for( i=0; i<melodies.getLength(); i++){
			Node melody = melodies.item(i);
			if( RestOnlyInHand( melody )){
				melody.getParentNode().removeChild( melody );
				i--;
				rm_num++;
			}
			if( melodies.getLength() == 1 ){
				break;
			}
		}
	}
	
	/******************************************************** 
	 *          RestOnlyInHand
	 * return 'true', if all melody is rest.
	 ********************************************************/
	private boolean RestOnlyInHand( Node hand ){
		// True when there are as many rests as notes and no forward, which counts each rest as one
		// note. A melody with no notes at all also counts as rest-only.
		NodeList note_list = ((Element)hand).getElementsByTagName( "note" );
		NodeList rest_list = ((Element)hand).getElementsByTagName( "rest" );
		if( note_list.getLength() == rest_list.getLength()){
			NodeList for_list = ((Element)hand).getElementsByTagName( "forward" );
			if( for_list.getLength() == 0 ){
				return true;
			}
		}
		return false;
	}
}
