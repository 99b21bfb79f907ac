package ElvaVo;

import JaldeLia.OctalNote;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
        /**
         * Chooses the order of chord members inside a chord wrapper, reversed between righthand
         * and lefthand.
         */
        public boolean waon;
        /**
         * Used by reconstructNodes to create elements, so it must be set before that method runs.
         */
        public Document xmldoc;

        /**
         * Fills dest_node with elements from source_list covering positions j to dur. Where no
         * element starts at the current position, it inserts a forward for the gap. Where several
         * start at the same position, it moves one of them: the lowest for a lefthand hd, the
         * highest otherwise. xmldoc must be set, and every element needs integer d-start and d-end
         * attributes, or parseInt throws.
         */
        private int reconstructNodes(Node dest_node, NodeList source_list, int j,
                           int dur, Node hd) {
                Node nullnode = xmldoc.createElement("nullnode");
                int max_pitch = 0, min_pitch = 9999;
                int i, octave, pitch, n, return_empty;
                Node en;
                int nearest_dur = 9999;
                // まず終了条件を判定する。終了条件は、jがdurに達したときで、終了条件に就いては何もせずにreturnする。
                // 終了条件はjがdurに達したとき
                if (j == dur)
                        return 0;

                // ここでsource_listの内容を判別する。
                // そしてj<dur
                int source_zero = 1;

                if (source_list.getLength() == 0)
                        source_zero = 0;

                // jからnearest_durまでduration:forwardノードを追加する。
                return_empty = 0;
                if (source_list.getLength() != 0) {
                        int Dstart = 0, Dend = 0;
                        Node element;
                        // Stops at the first element that has non-zero length and starts before
                        // dur.
                        for (i = 0; i < source_list.getLength(); i++)
		                {
		                        element = source_list.item(i);
		                        Dstart = Integer.parseInt(((Element) element)
		                                        .getAttribute("d-start"));
		                        Dend = Integer.parseInt(((Element) element)
		                                        .getAttribute("d-end"));
		                        if (Dstart != Dend && Dstart < dur)
		                                break;
		                }
                        if (i == source_list.getLength())
                                return_empty = 1;
                        else if (Dstart >= dur)
                                return 0;

                        n = 0;
                        nearest_dur = 9999;
                        // Finds the smallest d-start at or after j. 9999 is the "none found"
                        // value, so real positions must stay below it.
                        for (i = 0; i < source_list.getLength(); i++) {
                                element = source_list.item(i);
                                Dstart = Integer.parseInt(((Element) element)
                                                .getAttribute("d-start"));

                                if (Dstart >= j) {
                                        if ((int) nearest_dur > (int) Dstart) {
                                                nearest_dur = Dstart;
                                                n = i;
                                        }
                                }
                        }
                }
                // Gap case: with j = 4 and the nearest d-start at 10, the forward gets duration 6,
                // d-start 4 and d-end 10, and recursion then resumes at 10.
                if (nearest_dur != j) {
                        // No element starts at or after j, so the forward fills the remaining span
                        // up to dur. The next call then sees j == dur and returns 0.
                        if (nearest_dur == 9999)
                                nearest_dur = dur;

                        Node duration = xmldoc.createElement("duration");
                        Node forward = xmldoc.createElement("forward");
                        forward.appendChild(duration);
                        duration.appendChild(xmldoc.createTextNode(Integer
                                        .toString(nearest_dur - j)));
                        ((Element) forward).setAttribute("d-start", Integer.toString(j));
                        ((Element) forward).setAttribute("d-end", Integer
                                        .toString(nearest_dur));
                        dest_node.appendChild(forward);
                        j = reconstructNodes(dest_node, source_list, nearest_dur, dur, hd);
                        return j;
                }
                // jとnearest_durが一致
                else {
                        // そしてsource_listが空だったら
                        if (source_zero == 0) {
                                return 0;
                        } else {
		                        if (hd.getNodeName().equals("lefthand")) {
		                                // sourcelistの中のd-startがjのもののうち、もっとも低い音を選ぶ。
		                                n = -1;
		                                // Starts high so that any real pitch replaces it when
		                                // searching for the lowest.
		                                max_pitch = 9999;
		                                for (i = 0; i < source_list.getLength(); i++) {
		                                        en = source_list.item(i);
		                                        int Dstart = Integer.parseInt(((Element) en)
		                                                        .getAttribute("d-start"));
		                                        int Dend = Integer.parseInt(((Element) en)
		                                                        .getAttribute("d-end"));
		                                        if (Dstart == j) {
		                                                        if (n == -1)
		                                                                n = i;
		                                                        // A single note has octave and step as direct
		                                                        // children. A chord has neither, so every octave
		                                                        // descendant is ranked and its step is taken from
		                                                        // the octave's own parent.
		                                                        Node oct = selectCNode(en, "octave", nullnode);
		                                                        if (oct != nullnode) {
		                                                                octave = Integer.parseInt(oct.getFirstChild()
		                                                                                .getNodeValue());
		                                                                String s = selectCNode(en, "step", nullnode)
		                                                                                .getFirstChild().getNodeValue();
		                                                                // Pitch rank is ((step - 'A' + 5) % 7) + 8 * octave,
		                                                                // so C gives 0 and B gives 6 within an octave. For
		                                                                // example, C4 = 0 + 32 = 32 and B3 = 6 + 24 = 30.
		                                                                // The stride of 8 leaves one unused slot per octave
		                                                                // but still keeps octaves in order.
		                                                                pitch = ((s.charAt(0) - "A".charAt(0) + 5) % 7)
		                                                                                + 8 * octave;
		                                                                if (max_pitch > pitch) {
		                                                                        max_pitch = pitch;
		                                                                        n = i;
		                                                                }
		                                                        } else {
		                                                                // 音が和音の場合はもっとも低い音を取り出す。
		                                                                NodeList oct_list = ((Element) en)
		                                                                                .getElementsByTagName("octave");
		                                                                Node oct_below, step_below;
		                                                                for (int ii = 0; ii < oct_list.getLength(); ii++) {
		                                                                        oct_below = oct_list.item(ii);
		                                                                        step_below = selectCNode(oct_below
		                                                                                        .getParentNode(), "step", nullnode);
		                                                                        octave = Integer
		                                                                                        .parseInt(oct_below
		                                                                                                        .getFirstChild()
		                                                                                                        .getNodeValue());
		                                                                        String s = step_below.getFirstChild()
		                                                                                        .getNodeValue();
		                                                                        pitch = ((s.charAt(0) - "A".charAt(0) + 5) % 7)
		                                                                                        + 8 * octave;
		                                                                        if (max_pitch > pitch) {
		                                                                                max_pitch = pitch;
		                                                                                n = i;
		                                                                        }
		
		                                                                }
		                                                        }
		                                                }
		                                }
		                        } else {
		                                // sourcelistの中のd-startがjのもののうち、もっとも高い音を選ぶ。
		                                n = -1;
		                                max_pitch = 0;
		                                for (i = 0; i < source_list.getLength(); i++) {
		                                        en = source_list.item(i);
		                                        int Dstart = Integer.parseInt(((Element) en)
		                                                        .getAttribute("d-start"));
		                                        int Dend = Integer.parseInt(((Element) en)
		                                                        .getAttribute("d-end"));
		                                        if (Dstart == j) {
		                                                        if (n == -1)
		                                                                n = i;
		                                                        Node oct = selectCNode(en, "octave", nullnode);
		                                                        if (oct != nullnode) {
		                                                                octave = Integer.parseInt(oct.getFirstChild()
		                                                                                .getNodeValue());
		                                                                String s = selectCNode(en, "step", nullnode)
		                                                                                .getFirstChild().getNodeValue();
		                                                                pitch = ((s.charAt(0) - "A".charAt(0) + 5) % 7)
		                                                                                + 8 * octave;
		                                                                if (max_pitch < pitch) {
		                                                                        max_pitch = pitch;
		                                                                        n = i;
		                                                                }
		                                                        } else {
		                                                                // 音が和音の場合はもっとも高い音を取り出す。
		                                                                NodeList oct_list = ((Element) en)
		                                                                                .getElementsByTagName("octave");
		                                                                Node oct_below, step_below;
		                                                                for (int ii = 0; ii < oct_list.getLength(); ii++) {
		                                                                        oct_below = oct_list.item(ii);
		                                                                        step_below = selectCNode(oct_below
		                                                                                        .getParentNode(), "step", nullnode);
		                                                                        octave = Integer
		                                                                                        .parseInt(oct_below
		                                                                                                        .getFirstChild()
		                                                                                                        .getNodeValue());
		                                                                        String s = step_below.getFirstChild()
		                                                                                        .getNodeValue();
		                                                                        pitch = ((s.charAt(0) - "A".charAt(0) + 5) % 7)
		                                                                                        + 8 * octave;
		                                                                        if (max_pitch < pitch) {
		                                                                                max_pitch = pitch;
		                                                                                n = i;
		                                                                        }
		
		                                                                }
		                                                        }
		                                                }
		                                }
		                        }
		                }
                // 選んだ音を一個dest_nodeへ移動
                }

                // n is never -1 here. This point is reached only when nearest_dur equals j, so at
                // least one element starts at j. If none of those elements has a pitch, the first
                // one found is the one moved.
                en = source_list.item(n);
                int Dend = Integer.parseInt(((Element) en).getAttribute("d-end"));
                en.getParentNode().removeChild(en);
                dest_node.appendChild(en);
                // The next call resumes at the moved element's d-end, so other elements that start
                // between j and that end are never picked. Only the chosen voice survives. The
                // result counts moved elements only, because forward fillers add nothing to it.
                int Djj = reconstructNodes(dest_node, source_list, Dend, dur, hd);
                return 1 + Djj;
        }

        /**
         * Rewrites every key in every measure of every part from its leading numeric text child
         * into symbol elements. Counts of 1 to 3 become that many sharp or flat elements. Larger
         * counts become one element with the count in its name, so 5 gives sharp5 and -6 gives
         * flat6. Keys whose first child already starts with "shar" or "flat" are left alone, so a
         * second pass converts nothing.
         */
        public void PurseKeyElement(Document doc) {
                NodeList parts = doc.getElementsByTagName("part");
                for (int pp = 0; pp < parts.getLength(); pp++) {
                        Node part = (Element) parts.item(pp);
                        NodeList measures = ((Element) part)
                                        .getElementsByTagName("measure");
                        for (int mm = 0; mm < measures.getLength(); mm++) {
		                        Node measure = (Element) measures.item(mm);
		                        int key = 0, natu = 0;
		                        NodeList list6 = ((Element) measure).getElementsByTagName("key");
		
		                        for (int kk = 0; kk < list6.getLength(); kk++) {
		                                Node key_node = list6.item(kk);
		
		                                // <key><sharps 7/></key> 
		                                if (key_node.getFirstChild()!=null && !key_node.getFirstChild().getNodeName().substring(0,4).equals("shar") && !key_node.getFirstChild().getNodeName().substring(0,4).equals("flat")) {
		                                        //<field>key</field>
		                                        key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
		                                        key_node.removeChild(key_node.getFirstChild());
		
		                                        // With a zero key, a following cancel or natural
		                                        // child holds the count of naturals. For example, 2
		                                        // gives two natural elements and 5 gives one
		                                        // natural5.
		                                        if (key == 0) {
		                                                Node natural_n = key_node.getFirstChild();
		                                                if (natural_n != null) {
		                                                        String natural = natural_n.getNodeName();
		                                                        if (natural.equals("cancel") || natural.equals("natural")) {
		                                                                natu = Integer.parseInt(natural_n
		                                                                                .getFirstChild().getNodeValue());
		                                                                key_node
		                                                                                .removeChild(key_node
		                                                                                                .getFirstChild());
		                                                                // The template is created once and cloned for each
		                                                                // append. The template itself is never inserted.
		                                                                Node nnatural = doc.createElement("natural");
		
		                                                                if (natu < 4) {
		                                                                        for (int c = 0; c < natu; c++) {
		                                                                                key_node.appendChild(nnatural
		                                                                                                .cloneNode(true));
		                                                                        }
		                                                                } else if (natu >= 4) {
		                                                                        Node natural4 = doc
		                                                                                        .createElement("natural"
		                                                                                                        + String.valueOf(natu));
		                                                                        key_node.appendChild(natural4
		                                                                                        .cloneNode(true));
		                                                                }
		                                                        }
		                                                }
		                                        } else {
		                                                if (0 < key && key < 4) {
		                                                        Node nsharp = doc.createElement("sharp");
		                                                        for (int c = 0; c < key; c++) {
		                                                                key_node.appendChild(nsharp.cloneNode(true));
		                                                        }
		                                                } else if (key >= 4) {
		                                                        Node sharp4 = doc.createElement("sharp"
		                                                                        + String.valueOf(key));
		                                                        key_node.appendChild(sharp4.cloneNode(true));
		                                                }
		                                                if (-4 < key && key < 0) {
		                                                        Node nflat = doc.createElement("flat");
		                                                        for (int c = 0; c < Math.abs(key); c++) {
		                                                                key_node.appendChild(nflat.cloneNode(true));
		                                                        }
		                                                } else if (key <= -4) {
		                                                        Node flat4 = doc.createElement("flat"
		                                                                        + String.valueOf(-key));
		                                                        key_node.appendChild(flat4.cloneNode(true));
		                                                }
		                                        }
		                                }
		                        }
                        }
                }
        }

        /**
         * Converts the numeric key text as PurseKeyElement does. Naturals after a key change are
         * instead derived from the previous key in the same part, through prev_key.
         */
        public void PurseKeyElementVision(Document doc) {
                NodeList parts = doc.getElementsByTagName("part");
                for (int pp = 0; pp < parts.getLength(); pp++) {
                        Node part = (Element) parts.item(pp);
                        NodeList measures = ((Element) part)
                                        .getElementsByTagName("measure");
                        // Reset per part so that a cancellation never refers to another part's
                        // key.
                        prev_key = 0;
                        // key lives across measures. A measure without a key element therefore
                        // passes the last key on as prev_key.
                        int key = 0;
                        for (int mm = 0; mm < measures.getLength(); mm++) {
		                        Node measure = (Element) measures.item(mm);
		                        NodeList keys = ((Element) measure).getElementsByTagName("key");
		
		                        for (int kk = 0; kk < keys.getLength(); kk++) {
		                                Node key_node = keys.item(kk);
		
		                                // <key><sharps 7/></key> 
		                                boolean righthand = true;
		                                if (key_node.getFirstChild()!=null) {
			                                if (key_node.getFirstChild().getNodeName().substring(0,4).equals("shar") || key_node.getFirstChild().getNodeName().substring(0,4).equals("flat"))
			                                        continue;
		                                        //<field>key</field>
		                                        key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
		                                        key_node.removeChild(key_node.getFirstChild());
		                                        
		                                        // insertKeySign reads prev_key, so it must run
		                                        // before prev_key is updated at the end of the
		                                        // measure.
		                                        insertKeySign(doc, key_node, key);
		                                }
		
		                                if (key != 0) {
		                                        //残りが０じゃなかったら、
			                                        NodeList natu_s = ((Element)key_node).getElementsByTagName("natural");
			                                        if (natu_s.getLength() > 0) {
			                                        	Node natsu = natu_s.item(0);
			                                            String ns = natsu.getFirstChild().getNodeValue();
			                                            if (!ns.equals("")) {
			                                            		// A leading minus is dropped so that only the
			                                            		// magnitude counts.
			                                            		if (ns.substring(0, 1).equals("-"))
			                                            			ns = ns.substring(1);
			                                                    int n = Integer.parseInt(ns);
			                                                    
			                                                    // The previous and current keys have the same sign
			                                                    // (both sharps or both flats), so the cancel count
			                                                    // shrinks by the size of the new key. For example,
			                                                    // prev_key -5, key -2 and natural text 5 give 3
			                                                    // naturals. A result of zero or less inserts none.
			                                                    if (( prev_key * key > 0) ) {
			                                                    	n -= Math.abs(key);
			                                                    }
			                                                        Node nnatural = doc.createElement("natural");
			                                                 
			                                                        if (n < 4) {
			                                                                for (int c = 0; c < n; c++) {
			                                                                        key_node.insertBefore(nnatural.cloneNode(true),natsu);
			                                                                }
			                                                        }
			                                                        if (n >= 4) {
			                                                                Node natural4 = doc.createElement("natural"
			                                                                                + String.valueOf(n));
			                                                                key_node.insertBefore(natural4, natsu);
			                                                        }		
			                                                // The original natural element is replaced by the
			                                                // generated ones, which were inserted in front of
			                                                // it.
			                                                natsu.getParentNode().removeChild(natsu);	
			                                            }

			                                        }
		                                }
		                        }
                        // Updated once per measure, so every key element inside one measure sees
                        // the same previous key.
                        prev_key = key;
                        }
                }
        }
        private int prev_key=0;

        /**
         * A zero key cancels the previous key with |prev_key| naturals. For example, 2 gives two
         * natural elements and -5 gives one natural5. Nothing is added when the previous key was
         * also 0. A non-zero key becomes sharp or flat elements, as in PurseKeyElement.
         */
        private void insertKeySign(Document xml, Node key_node, int key) {
                int natu = 0;
                if (key == 0) {
                		if (prev_key == 0)
                			return;
                        if (prev_key != 0) {
                                natu = Math.abs(prev_key);
                        }
                        
                        // Drops whatever is currently the first child of key_node, if any.
                        Node kn = key_node.getFirstChild();
                        if (kn != null)
                        	key_node.removeChild(kn);
                        
                        Node nnatural = xml.createElement("natural");
                        
                        if (natu < 4) {
                                for (int c = 0; c < natu; c++) {
                                        key_node.appendChild(nnatural
                                                        .cloneNode(true));
                                }
                        } else if (natu >= 4) {
                                Node natural4 = xml
                                                .createElement("natural"
                                                                + String.valueOf(natu));
                                key_node.appendChild(natural4
                                                .cloneNode(true));
                        }
                } else {
                        natu = key;
	                        if (0 < key && key < 4) {
	                                Node nsharp = xml.createElement("sharp");
	                                for (int c = 0; c < key; c++) {
	                                        key_node.appendChild(nsharp.cloneNode(true));
	                                }
	                        } else if (key >= 4) {
	                                Node sharp4 = xml.createElement("sharp"
	                                                + String.valueOf(key));
	                                key_node.appendChild(sharp4.cloneNode(true));
	                        }
	                        if (-4 < key && key < 0) {
		                        Node nflat = xml.createElement("flat");
		                        for (int c = 0; c < Math.abs(key); c++) {
		                                key_node.appendChild(nflat.cloneNode(true));
		                        }
		                } else if (key <= -4) {
		                        Node flat4 = xml.createElement("flat"
		                                        + String.valueOf(-key));
		                        key_node.appendChild(flat4.cloneNode(true));
		                }
                }
	}

	/**
	 * Starts at 1, so the first time element in the document stays where it is. Every later time
	 * element not placed directly under righthand or lefthand moves into the second and fourth
	 * following siblings of its parent.
	 */
	private void PurseTimeElement(Document doc) {
                NodeList list11 = doc.getElementsByTagName("time");
                for (int kk = 1; kk < list11.getLength(); kk++) {
                        Node node9, node10,node8, node11;
                        node8 = list11.item(kk);
		                if (!node8.getParentNode().getNodeName().equals("righthand") && !node8.getParentNode().getNodeName().equals("lefthand")) {
		                        NodeList list12 = node8.getChildNodes();
		                        node9 = node8.getParentNode().getNextSibling().getNextSibling();
		                        NodeList list13 = node9.getChildNodes();
		                        node10 = node8.getParentNode().getNextSibling().getNextSibling().getNextSibling().getNextSibling();
		                        NodeList list14 = node10.getChildNodes();
		                        Node timecheck = doc.createElement("timecheck");
		                        // The timecheck marker goes in first and time goes in second. Both
		                        // use item(0) of a live child list, so the final order is time,
		                        // timecheck, then the old children.
		                        node9.insertBefore(timecheck.cloneNode(true), list13.item(0));
		                        node10.insertBefore(timecheck.cloneNode(true), list14.item(0));
		                        node11 = node8.getParentNode().removeChild(node8);
		                        node9.insertBefore(node11.cloneNode(true), list13.item(0));
		                        node10.insertBefore(node11.cloneNode(true), list14.item(0));
		                }
                }
        }

        /**
         * Groups chord notes. A note whose next note has a chord child is wrapped in a new chord
         * element at its own position, with its sequence attribute copied. Each note with a chord
         * child then loses that marker and moves into the nearest preceding chord sibling.
         */
        private void StructChord(Document xmldoc) {
                NodeList parts = xmldoc.getElementsByTagName("part");
                for (int pp = 0; pp < parts.getLength(); pp++) {
                        Node part = (Element) parts.item(pp);
                        NodeList measure_list = ((Element) part)
                                        .getElementsByTagName("measure");
                        for (int ii = 0; ii < measure_list.getLength(); ii++) {
		                        NodeList list1 = ((Element) measure_list.item(ii))
		                                        .getElementsByTagName("note");
		
		                        for (int i = 0; i < list1.getLength(); i++) {
		                                boolean a = false;
		                                Node note1 = list1.item(i);
		                                NodeList list2 = note1.getChildNodes();
		                                for (int j = 0; j < list2.getLength(); j++) {
		                                        if (list2.item(j).getNodeName().equals("chord")) {
		                                                // chordノードの親ノード（note）から除去
		                                                note1.removeChild(list2.item(j));
		                                                a = true;
		                                                Node node2;
		                                                node2 = note1;
		                                                // 和音のはじめのnode（前にあるchordノード）を探す。
		                                                while (node2 != null && !node2.getNodeName().equals("chord"))
		                                                        node2 = node2.getPreviousSibling();
		                                                // The first ornaments found under the wrapper is
		                                                // copied onto each member, so every member carries
		                                                // it.
		                                                NodeList ornaments = ((Element)node2).getElementsByTagName("ornaments");
		                                                if (ornaments.getLength() != 0) {
		                                                    Node orn = ornaments.item(0).cloneNode(true);
		                            						note1.appendChild(orn);
		                                                }
		                                                Node EL = note1.getParentNode().removeChild(note1);
		                                                
		                                                // The hand is read from the wrapper's grandparent.
		                                                // waon reverses the member order per hand. With
		                                                // waon, righthand members go in front of the
		                                                // wrapper's first child and lefthand members are
		                                                // appended; without it, the opposite happens.
		                                                if (node2.getParentNode().getParentNode().getNodeName().equals("righthand")) {
		                                                        if (waon) {
		                                                                Node EL2 = node2.getFirstChild();
		                                                                EL2.getParentNode().insertBefore(EL, EL2);
		                                                        } else {
		                                                                node2.appendChild(EL);
		                                                        }
		                                                } else if (node2.getParentNode().getParentNode().getNodeName().equals("lefthand")) {
		                                                        if (waon) {
		                                                                node2.appendChild(EL);
		                                                        } else {
		                                                                Node EL2 = node2.getFirstChild();
		                                                                EL2.getParentNode().insertBefore(EL, EL2);
		                                                        }
		                                                }
		
		                                                // Only the first chord child of a note is handled.
		                                                break;
		                                        }
		                                }
		
		                                // Wrapping applies only to a note that is not itself a
		                                // chord member.
		                                if (!a && i < list1.getLength() - 1) {
		                                	NodeList list4 = list1.item(i + 1).getChildNodes();
		                                    for (int k = 0; k < list4.getLength(); k++) {
		                                            if (list4.item(k).getNodeName().equals("chord")) {
                                                        Element nodechord = xmldoc.createElement("chord");
                                                        nodechord.setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
                                                        
														Node pareNode = note1.getParentNode();

														pareNode.insertBefore(nodechord,
																note1);
		
														Node EL = note1.getParentNode()
																.removeChild(note1);
														nodechord.appendChild(EL);
		                                                        break;
		                                                }
		                                        }
		                                }
		                        }
                        }
                }

        }
        
        /**
         * Returns the first direct child with this node name, otherwise nu. Callers pass a
         * sentinel node or null and test the result by identity.
         */
        public static Node selectCNode(Node n, String word, Node nu) {
                NodeList nl = n.getChildNodes();
                for (int e = 0; e < nl.getLength(); e++) {
                        if (nl.item(e).getNodeName().equals(word))
                                return nl.item(e);
                }
                return nu;
        }

	/**
	 * Same lookup through getElementsByTagName, so only elements can match. n must be an Element
	 * or the cast throws.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu) {
		NodeList nl = ((Element)n).getElementsByTagName(word);
		if (nl.getLength() == 0)
			return nu;
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getParentNode().isSameNode(n))
				return nl.item(e);
		}
		return nu;
	}
        
        /**
         * Averages over note children and over the first note of each chord child. Each note adds
         * column 3 of the pitch row whose column 0 equals its step, plus octave * 8. The total is
         * divided by the number of matched steps with truncation, so 71 / 2 gives 35. The result
         * is 0 when no step matched.
         */
        public int heikinStep(Node me) {
            	NodeList nl = me.getChildNodes();
                int takasa=0, kazu = 0, htakasa=0;
                for (int e = 0; e < nl.getLength(); e++) {
                    if (nl.item(e).getNodeName().equals("note")) {
                    	Node step = selectCNode(nl.item(e), "step", null);
                    	if (step!= null) {
                    	for (int jj = 0; jj < 7; jj++) {
            		
                    		if (step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0])) ) {
                    			takasa += OctalNote.pitch[jj][3];
                    			kazu++;
                    		}
                    	}
                    	}
                		Node oct = selectCNode(nl.item(e), "octave", null);
                		if (oct != null) {
                			takasa += Integer.parseInt(oct.getFirstChild().getNodeValue())*8;
                		}
                    }
                    if (nl.item(e).getNodeName().equals("chord")) {
                    	Node step = selectCNode(selectCNode(nl.item(e), "note", null), "step", null);
                    	if( step != null) {
                    	for (int jj = 0; jj < 7; jj++) {
                    		if (step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0])) ) {
                    			takasa += OctalNote.pitch[jj][3];
                    			kazu++;
                    		}
                    	}
                    	}
                    	Node oct = selectCNode(selectCNode(nl.item(e), "note", null), "octave", null);
                		if (oct != null) {
                			takasa += Integer.parseInt(oct.getFirstChild().getNodeValue())*8;
                		}
                    }
                }
                if (kazu != 0)
                    htakasa = takasa/kazu;
		return htakasa;
	}
	/**
	 * If the whole document checks true and has one part, it returns at once and nothing is
	 * restructured. Otherwise, when par.dan is 1, every lefthand is marked dummy. For any other
	 * value, every righthand is marked dummy, its children move into lefthand, and lefthand's
	 * melody child moves into righthand.
	 */
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc, exec_paramter par) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean typeofnote = CheckScoreType(xmldoc , par);
		NodeList parts = xmldoc.getElementsByTagName("part");
		if (typeofnote && parts.getLength() == 1)
			return typeofnote;
		for (int p = 0; p < parts.getLength(); p++)
		{
        	Node part = parts.item(p);
        	// This per-part result does not affect the return value.
        	typeofnote =  CheckScoreType(part, par);
	        NodeList measure_list = ((Element)part).getElementsByTagName("measure");
			System.out.println("PART = "+((Element)part).getAttribute("id")+", par.dan = "+par.dan);
	        Node element, measure;
	        Node right, left;
	        if (par.dan == 1) {
	            for (int i = 0; i < measure_list.getLength(); i++)
	            {
	            	measure = measure_list.item(i);
	            	// A measure without lefthand yields the sentinel element, so setAttribute
	            	// lands on that sentinel instead of throwing.
	            	left = selectCNode(measure, "lefthand", nullnode);
					((Element)left).setAttribute("type", "dummy");
	            }
	        } else {
	            for (int i = 0; i < measure_list.getLength(); i++)
	            {
					measure = measure_list.item(i);
					right = selectCNode(measure, "righthand", nullnode);
					left = selectCNode(measure, "lefthand", nullnode);
					((Element)right).setAttribute("type", "dummy");
					// The melody is detached before the move so that it does not get mixed with
					// the righthand content.
					Node dummy = selectCNode(left, "melody", nullnode); // breath or melodyかも
					if (dummy != nullnode) {
						left.removeChild(dummy);
					}
					NodeList element_list_in_right = right.getChildNodes();
					for (int j = 0; j < element_list_in_right.getLength(); j++)
					{
						 element = element_list_in_right.item(j);
						// Removal shrinks the live child list, and j-- keeps the index at 0. Each
						// pass therefore takes the current first child, and the children keep
						// their order behind the existing lefthand content.
						right.removeChild(element);
						j--;
						left.appendChild(element);
					}
					// 左手から外したノードを右手側に入れる
					right.appendChild(dummy);
				}
	        }
		}
		// Every path that reaches this point reports false.
		return false;
	}
}
