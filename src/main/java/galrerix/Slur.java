/*
 * Rewrites slur markings in a MusicXML-style DOM in place, one part at a time. convert stores the
 * output writer and passes each part element to slur_proc. slur_proc gives every slur a start/stop
 * type, from its _type-r hint or from neighbouring notes, adding slur-stop elements to following
 * notes as needed. It then drops slurs typed delete, turns slur-stop, slur-phrase and
 * slur-phrase-stop elements into slur elements, and numbers the slurs with the inner slurNumber
 * table. The helpers share the ppw writer and the i_part/i_measure fields, which only locate
 * warning messages; caught exceptions are printed there and flagged in SystemCode.ExecCode.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Slur{

	/**
	 * Writer for warning messages; it is set only by convert, so every other method depends on
	 * convert having run first.
	 */
	private PrintWriter ppw;
	/**
	 * Id of the part being processed, kept in a field so that every catch block can name it in its
	 * warning.
	 */
	private String i_part;
	/**
	 * Measure label refreshed before each node is handled, so a warning names the measure where
	 * the failure happened.
	 */
	private String i_measure;

	public Slur(){
	}

	/**
	 * Entry point: handles each part element in document order; the document is changed in place
	 * and nothing is returned.
	 */
	public void convert(Document doc,PrintWriter pw) {
		ppw = pw;
		i_part = "";
		i_measure = "";
		NodeList parts = doc.getElementsByTagName("part");
		for (int i=0; i<parts.getLength(); i++) {
			i_part = ((Element)parts.item(i)).getAttribute("id");

			slur_proc(parts.item(i), doc);
		}

	}

	/**
	 * For each chord inside each measure, moves a chord's single slur onto the chord's first note.
	 * The slur is cloned and appended to that note's first descendant with the same tag as the
	 * original slur's parent, and then the original is removed. Chords with zero or several slurs
	 * are left alone.
	 */
	private void chord_slur(Document doc){
		i_part = "";
		i_measure = "";

		try{
			NodeList parts = doc.getElementsByTagName("part");
			for (int partIndex=0; partIndex<parts.getLength(); partIndex++) {/* MusicXMLのパート */
				i_part = ((Element)parts.item(partIndex)).getAttribute("id");
				NodeList measures = ((Element)parts.item(partIndex)).getElementsByTagName("measure");
				for(int measureIndex=0;measureIndex<measures.getLength();measureIndex++){/* 各小節 */
					i_measure = ((Element)measures.item(measureIndex)).getAttribute("number0");
					if(i_measure ==""){
						i_measure = ((Element)measures.item(measureIndex)).getAttribute("number");
					}

					NodeList chords = ((Element)measures.item(measureIndex)).getElementsByTagName("chord");
					/* chord 処理　slurをchord内の最初のnoteに移動する */
					for(int i=0;i<chords.getLength();i++){
						NodeList slurs = ((Element)chords.item(i)).getElementsByTagName("slur");
						if(slurs.getLength() == 1){
							Node slur = slurs.item(0).cloneNode(true);
							String slur_parent = slurs.item(0).getParentNode().getNodeName();
							NodeList notes = ((Element)chords.item(i)).getElementsByTagName("note");
							NodeList slur_parents = ((Element)notes.item(0)).getElementsByTagName(slur_parent);
							slur_parents.item(0).appendChild(slur);
							// The removal comes after the append because the clone is taken from
							// the still-attached original.
							slurs.item(0).getParentNode().removeChild(slurs.item(0));
						}
					}
				}
			}
		}
		catch(Exception e){
			ppw.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[96]");
			SystemCode.ExecCode = 1;
			return;
		}
	}


/* slur に対する処理
	_type-r 指定のあるものはそれに従い、ないものは前後のnoteからtypeを決める。
	slur-stop、slur-phrase、slur-phrase-stopは、slurに置き換える。
	最後にslur numberを決める。
 */
	private void slur_proc(Node part, Document doc){
		Node MeasureNode = null;

		try{
			// Live list of every note in the part; getSlurType and appendSlurStop use it to find
			// neighbouring notes.
			NodeList notes = ((Element)part).getElementsByTagName("note");

			/* slurのtype(start/stop)を決める。ここでnodeにsetAttributeする */
			NodeList slurs = ((Element)part).getElementsByTagName("slur");
			// The slurs are copied into an array before any edits, so the later deletion pass
			// walks the same fixed set even though getElementsByTagName returns a live list.
			Node[] slurs_buff = new Node[slurs.getLength()];
			int num_slurs = slurs.getLength();
			for(int i=0;i<num_slurs;i++){
				slurs_buff[i] = slurs.item(i);
			}
			for(int i=0;i<num_slurs;i++){
				i_measure = functions.getMeasureNumber(slurs_buff[i], ppw, i_part);
				Element slur_i = (Element)slurs_buff[i];
				int i_num = getNumber(notes,  functions.getParent(slur_i, "note",ppw, i_part, i_measure));
				String type_r = slur_i.getAttribute("_type-r");

				// Example: a run of three slurred notes A, B, C without _type-r gives A start
				// (case 2), B delete (case 3), and C delete plus a stop added to the note after C
				// (case 1).
				if(type_r.equals("")){  // "_type-r" がないときのみ
					String type_value = getSlurType(slur_i, notes);
					if(type_value.equals("next")){
						/* 次のnoteに(_type-r="stop")のslur-stopを追加する */
						slur_i.setAttribute("type","start");
						appendSlurStop(slur_i,  notes, doc);
					}else if(type_value.equals("stop-next")){
						slur_i.setAttribute("type","delete");
						appendSlurStop(slur_i,  notes, doc);
					}else{
						slur_i.setAttribute("type",type_value); /* ここまできたものは、普通に処理してよいもの */
					}
				}else if(type_r.equals("stop")){
					appendSlurStop(slur_i,  notes, doc);
					slur_i.setAttribute("type-r","delete");
					slur_i.setAttribute("type","delete");
				}
				else if(type_r.equals("start")){
					slur_i.setAttribute("type","start");
				}
				else if(type_r.equals("continue")){
					slur_i.setAttribute("type-r","delete");
					slur_i.setAttribute("type","delete");
				}
			}
			/* typeがdeleteのものを削除する */
			slurs = ((Element)part).getElementsByTagName("slur");
			// Deletion runs as a separate pass so that removed slurs stay visible to getSlurType's
			// neighbour checks while types are still being decided.
			for(int i=0;i<num_slurs;i++){
				i_measure = functions.getMeasureNumber(slurs_buff[i], ppw, i_part);

				if(((Element)slurs_buff[i]).getAttribute("type").equals("delete")){
					slurs_buff[i].getParentNode().removeChild(slurs_buff[i]);
				}
			}

			/* slur-stop の処理 */
			NodeList slur_stops = ((Element)part).getElementsByTagName("slur-stop");
			// Each slur-stop, including those just added by appendSlurStop, is replaced by a slur
			// carrying its attributes; all insertions finish before any removal.
			int n_slur_stops = slur_stops.getLength();
			Node[] slur_stops_buff = new Node[n_slur_stops];
			for(int i=0;i<n_slur_stops;i++){
				slur_stops_buff[i] = slur_stops.item(i);
			}
			for(int i=0;i<n_slur_stops;i++){
				i_measure = functions.getMeasureNumber(slur_stops_buff[i], ppw, i_part);

				//slur-stop を slurに置き換える。
				Element new_tag = doc.createElement("slur");
				functions.copyAttributes(slur_stops_buff[i],new_tag,ppw, i_part, i_measure);

				// Inserting before the old element keeps the new slur in the same position among
				// its siblings.
				slur_stops_buff[i].getParentNode().insertBefore(new_tag,slur_stops_buff[i]);
			}
			for(int i=0;i<n_slur_stops;i++){
				i_measure = functions.getMeasureNumber(slur_stops_buff[i], ppw, i_part);

				slur_stops_buff[i].getParentNode().removeChild(slur_stops_buff[i]);
			}

			/* slur-phraseタグを　startのslurに変更 */
			NodeList slur_phrases = ((Element)part).getElementsByTagName("slur-phrase");
			int n_slur_phrases = slur_phrases.getLength();
			Node[] slur_phrases_buff = new Node[n_slur_phrases];
			for(int i=0;i<n_slur_phrases;i++){
				slur_phrases_buff[i] = slur_phrases.item(i);
			}
			for(int i=0;i<n_slur_phrases;i++){
				i_measure = functions.getMeasureNumber(slur_phrases_buff[i], ppw, i_part);

				Element new_tag = doc.createElement("slur");
				functions.copyAttributes(slur_phrases_buff[i], new_tag, ppw, i_part, i_measure);
				// The copied attributes are overridden, so a phrase slur is always an explicit
				// start with _type-s phrase.
				new_tag.setAttribute("_type-s","phrase");
				new_tag.setAttribute("_type-r","start");
				new_tag.setAttribute("type","start");

				slur_phrases_buff[i].getParentNode().insertBefore(new_tag, slur_phrases_buff[i]);
			}
			for(int i=0;i<n_slur_phrases;i++){
				slur_phrases_buff[i].getParentNode().removeChild(slur_phrases_buff[i]);
			}
			/* slur-phrase-stopタグを　stopのslurに変更 */
			NodeList slur_phrase_stops = ((Element)part).getElementsByTagName("slur-phrase-stop");
			int n_slur_phrase_stops = slur_phrase_stops.getLength();
			Node[] slur_phrase_stops_buff = new Node[n_slur_phrase_stops];
			for(int i=0;i<n_slur_phrase_stops;i++){
				slur_phrase_stops_buff[i] = slur_phrase_stops.item(i);
			}
			for(int i=0;i<n_slur_phrase_stops;i++){
				i_measure = functions.getMeasureNumber(slur_phrase_stops_buff[i], ppw, i_part);

				Element new_tag = doc.createElement("slur");
				functions.copyAttributes(slur_phrase_stops_buff[i], new_tag, ppw, i_part, i_measure);
				new_tag.setAttribute("_type-s","phrase");
				new_tag.setAttribute("_type-r","stop");
				new_tag.setAttribute("type","stop");

				slur_phrase_stops_buff[i].getParentNode().insertBefore(new_tag, slur_phrase_stops_buff[i]);
			}
			for(int i=0;i<n_slur_phrase_stops;i++){
				i_measure = functions.getMeasureNumber(slur_phrase_stops_buff[i], ppw, i_part);

				slur_phrase_stops_buff[i].getParentNode().removeChild(slur_phrase_stops_buff[i]);
			}

			/* slur numberを決める。 */
			slurs = ((Element)part).getElementsByTagName("slur");
			// The table has one slot per slur in the part.
			slurNumber sn = new slurNumber(slurs.getLength());

			int staff;
			int voice;
			int staff2;
			int voice2;
			int number;
			int slur_number;
			int num_slur = slurs.getLength();
			String type_s;

			for(int i=0;i<slurs.getLength();i++){
				Element slur;
				i_measure = functions.getMeasureNumber(slurs.item(i), ppw, i_part);
				slur = (Element)slurs.item(i);

				/*  slur*/
				type_s = slur.getAttribute("_type-s");
				// A missing number attribute becomes 0, which makes resetTable match by staff and
				// voice instead of by number.
				if(slur.getAttribute("number").equals("")){
					number = 0;
				}else{
					number = Integer.parseInt(slur.getAttribute("number")); /* もし、slurにnumberが最初からあった場合はこちらを優先するためにこの処理を行う */
				}
				Node note = functions.getParent(slur, "note",ppw, i_part, i_measure);
				staff = functions.getStaffNum(note,ppw, i_part, i_measure);
				voice = functions.getVoiceNum(note,ppw, i_part, i_measure);
				staff2 = staff;		// 	staff2/voice2 の初期値は現在のstaff/voice
				voice2 = voice;

				// Only hand slurs read a second staff/voice from _staff and _voice; for all other
				// slurs staff2/voice2 equal staff/voice.
				if(type_s.equals("hand")){
					if(!slur.getAttribute("_staff").equals("")){
						staff2 = Integer.parseInt(slur.getAttribute("_staff"));
					}
					if(!slur.getAttribute("_voice").equals("")){
						voice2 = Integer.parseInt(slur.getAttribute("_voice"));
					}
				}
				if(slur.getAttribute("type").equals("start")){
					if(!type_s.equals("hand")){
						// resetTable returns the freed slot index + 1 when it finds a matching
						// open slur, and num_slur + 1 when none matches; only in that case is a
						// new slot taken. Example: with 4 slurs in the part and an empty table,
						// resetTable returns 5, setTable takes slot 0 and the slur gets number 1.
						slur_number = sn.resetTable(type_s,staff, voice, number);
						if(slur_number == (num_slur + 1)){
							slur_number = sn.setTable(slur, type_s,staff,voice, number);
						}
					}
					else {
						slur_number = sn.resetTable(type_s,staff2, voice2, staff, voice, number);
						if(slur_number == (num_slur + 1)){
							slur_number = sn.setTable(slur, type_s,staff, voice, staff2, voice2, number);
						}
					}
					slur.setAttribute("number", Integer.toString(slur_number));
				}else if(slur.getAttribute("type").equals("stop")){
					if(!type_s.equals("hand")){
						// A stop normally frees the slot its start occupied and takes the same
						// number; for example, a start held in slot 2 gives the stop number 3. An
						// unmatched stop is registered through setTable.
						slur_number = sn.resetTable(type_s,staff, voice, number);
						if(slur_number  == (num_slur+1)){
							slur_number = sn.setTable(slur, type_s,staff, voice, number);
						}
					}
					else{
						slur_number = sn.resetTable(type_s,staff2, voice2, staff, voice, number);
						if(slur_number == (num_slur + 1)){
							slur_number = sn.setTable(slur, type_s,staff, voice, staff2, voice2, number);
						}
					}
					// setTable returns num_slur + 1 when no slot is free. Because the list is
					// live, removing this slur shifts later items down, so i is decremented to
					// revisit the same index.
					if(slur_number > 200){
						/* 番号が大きすぎるslurは削除する */
						slur.getParentNode().removeChild(slur);
						i--;
					}else{
						slur.setAttribute("number", Integer.toString(slur_number));
					}
				}
			}
			// Slots still marked used at the end belong to slurs whose partner was never found,
			// and their elements are removed from the document.
			sn.remove_slur();
		}
		catch(Exception e){
			ppw.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[97]");
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Linear search for cur_node's index in nodes; it returns 0 when the node is absent, the same
	 * value as for the first node.
	 */
	private int getNumber(NodeList nodes, Node cur_node)
	{
		int n = nodes.getLength();
		int pos = 0;
		for(int i=0;i<n;i++)
		{
			if(nodes.item(i).isSameNode(cur_node))
			{
				pos = i;
				break;
			}
		}

		return(pos);
	}

	/* slurの種類を前後のnoteのslurの有無により0/1/2/3で区別する。*/
	private String getSlurType(Node slur, NodeList notes)
	{
		Node MeasureNode = null;

		try{
			i_measure = functions.getMeasureNumber(slur, ppw, i_part);
			String slur_type = "delete";

			Node cur_note = functions.getParent(slur,"note",ppw, i_part, i_measure);
			int i_num = getNumber(notes,cur_note);

			Node prevNote = functions.getPrevNote(cur_note,notes,ppw, i_part, i_measure);
			Node nextNote = functions.getNextNote(cur_note,notes,ppw, i_part, i_measure);

			String type_s0 = ((Element)slur).getAttribute("_type-s");
			// type is a two-bit code: 1 when the previous note holds a slur with the same _type-s
			// and no _type-r, plus 2 when the next note does. For example, a matching slur only on
			// the next note gives 2, which means start.
			int type = 0;
			// When there is no previous note, bit 1 stays clear.
			if(prevNote != null )
			{
				NodeList slurs = ((Element)prevNote).getElementsByTagName("slur");

				int n = slurs.getLength();
				if(n > 0)
				{
					for(int i=0;i<n;i++)
					{
						String type_s = ((Element)slurs.item(i)).getAttribute("_type-s");
						if(type_s0.equals(type_s))
						{
							String type_r = ((Element)slurs.item(i)).getAttribute("_type-r");  /* _type-r のないもの */
							if(type_r.equals(""))
							{
								type = 1;
								break;
							}
						}
					}
				}
			}

			if(nextNote != null )
			{
				NodeList slurs = ((Element)nextNote).getElementsByTagName("slur");

				int n = slurs.getLength();
				if(n > 0)
				{
					for(int i=0;i<n;i++)
					{
						String type_s = ((Element)slurs.item(i)).getAttribute("_type-s");
						if(type_s0.equals(type_s))
						{
							String type_r = ((Element)slurs.item(i)).getAttribute("_type-r");  /* _type-r のないもの */
							if(type_r.equals(""))
							{
								type += 2;
								break;
							}
						}
					}
				}
			}

			switch(type)
			{
			case 0:		// 前後のnoteに該当slurなし
				slur_type = "next";		// 開始し、次のnoteにstopを追加する
				break;
			case 1:		// 前のnoteに該当slurが存在
				slur_type = "stop-next";		// 削除し、次のnoteにstopを追加する
				break;
			case 2:		// 後のnoteに該当slurが存在
				slur_type = "start";	// 開始のみ登録
				break;
			case 3:	// 前後のnoteに該当slurが存在
				slur_type = "delete";	// 削除
				break;
			}
			return(slur_type);
		}
		catch(Exception e){
			ppw.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[98]");
			SystemCode.ExecCode = 1;
			return("");
		}
	}

    /* 次のnoteのsuffixにslur-stopを追加する。*/
	private void appendSlurStop(Node slur, NodeList notes, Document doc){
		try{
			i_measure = functions.getMeasureNumber(slur, ppw, i_part);
			Element new_tag = doc.createElement("slur-stop");
			// Attributes are copied from the source slur first, then _type-r and type are forced
			// to stop.
			functions.copyAttributes(slur,new_tag,ppw, i_part, i_measure);
			new_tag.setAttribute("_type-r","stop"); /* 終了のみ登録 */
			new_tag.setAttribute("type","stop"); /* 終了のみ登録 */
			Node cur_note = functions.getParent(slur,"note",ppw, i_part, i_measure);
			Node MeasureNode = functions.getParent(slur,"measure",ppw, i_part, i_measure);

			Node next_note = null;
			/* prefix内のslurの場合は、現在のnoteにセットする */
			if(slur.getParentNode().getNodeName().equals("prefix")){
				next_note = cur_note;
			}else{
				next_note = functions.getNextNote(cur_note,notes,ppw, i_part, i_measure);
			}

			/* next_noteのsuffixを探す。なければsuffixを新規作成してappendChildする */
			NodeList suffixes = ((Element)next_note).getElementsByTagName("suffix");
			Node suffix = null;
			if(suffixes.getLength()<1){
				suffix = doc.createElement("suffix");
				next_note.appendChild(suffix);
				suffix.appendChild(new_tag);
			} else {
				suffix = suffixes.item(0);
				NodeList slurs = ((Element)suffix).getElementsByTagName("slur");
				if(slurs.getLength()<1){
					suffix.appendChild(new_tag);
				}else{
					// An existing slur in the suffix stays after the new stop, so the stop comes
					// first on that note.
					suffix.insertBefore(new_tag,slurs.item(0));
				}
			}
		}
		catch(Exception e){
			System.out.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[99]");
			ppw.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[99]");
			SystemCode.ExecCode = 1;
		}
	}


	/**
	 * Parses the first staff descendant of node as an integer; the result is 0 when there is none
	 * and -1 if the lookup or parse throws.
	 */
	private int getStaffNum(Node node){
		Node MeasureNode = null;
		try{
			i_measure = functions.getMeasureNumber(node, ppw, i_part);
			int iStaff = 0;

			NodeList staffs = ((Element)node).getElementsByTagName("staff");
			if(staffs.getLength() > 0){
				String staff = staffs.item(0).getTextContent();
				iStaff = Integer.parseInt(staff);
			}
			return(iStaff);
		}
		catch(Exception e){
			ppw.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[100]");
			SystemCode.ExecCode = 1;
			return(-1);
		}
	}

	/**
	 * Parses the first voice descendant of node as an integer; the result is 0 when there is none
	 * and -1 if the lookup or parse throws.
	 */
	private int getVoicegNum(Node node){
		Node MeasureNode = null;
		try{
			i_measure = functions.getMeasureNumber(node, ppw, i_part);
			int iVoice = 0;

			NodeList voices = ((Element)node).getElementsByTagName("voice");
			if(voices.getLength() > 0){
				String voice = voices.item(0).getTextContent();
				iVoice = Integer.parseInt(voice);
			}
			return(iVoice);
		}
		catch(Exception e){
			ppw.println("W000001 第" + i_part + "パート" +i_measure +"小節で予期せぬエラーが発生しました[101]");
			SystemCode.ExecCode = 1;
			return(-1);
		}
	}

	/**
	 * Table of open slurs held in parallel arrays sized by slurCount; a slot's index + 1 is the
	 * slur number handed out, and used marks the slots holding an open slur. setTable and
	 * resetTable scan all slots, while setTable2 and resetTable2 treat the table as a packed list
	 * of slur_n entries.
	 */
	class slurNumber{
		private boolean[] used;
		private int[] number;
		private String[] type;
		private int[] staff;
		private int[] voice;
//		hand slur 用
		private int[] staff2;
		private int[] voice2;

		private int slur_n;
		private Node[] node;

		private int num_sl = 0;
		slurNumber(int slurCount){
			num_sl = slurCount;

			used = new boolean[num_sl];
			number = new int[num_sl];
			type = new String[num_sl];
			staff = new int[num_sl];
			voice = new int[num_sl];
			staff2 = new int[num_sl];
			voice2 = new int[num_sl];

			slur_n = 0;
			node = new Node[num_sl];
			for(int i=0;i<num_sl;i++){
				used[i] = false;
			}
		}
		/**
		 * Appends at position slur_n without searching for a free slot and returns the new count.
		 */
		int setTable2(Node nd,String type_s,int s,int v,int n){		/* テーブルに設定する。新規にnumberは付番される */
			used[slur_n] = true;
			type[slur_n] = type_s;
			staff[slur_n] = s;
			voice[slur_n] = v;
			number[slur_n] = n;
			node[slur_n] = nd;
			slur_n++;
			return(slur_n);
		}
		int setTable2(Node nd,String type_s,int s,int v,int s2,int v2,int n){		/* テーブルに設定する。新規にnumberは付番される */
			used[slur_n] = true;
			type[slur_n] = type_s;
			staff[slur_n] = s;
			voice[slur_n] = v;
			staff2[slur_n] = s2;
			voice2[slur_n] = v2;
			number[slur_n] = n;
			node[slur_n] = nd;
			slur_n++;
			return(slur_n);
		}
		/**
		 * Takes the lowest free slot and returns its index + 1; when every slot is used nothing is
		 * stored and num_sl + 1 is returned.
		 */
		int setTable(Node nd,String type_s,int s,int v,int n){		/* テーブルに設定する。新規にnumberは付番される */
			int i=0;
			for(i=0;i<num_sl;i++){
				if(used[i] == false){
					break;
				}
			}
			if(i != num_sl){
				used[i] = true;
				type[i] = type_s;
				staff[i] = s;
				voice[i] = v;
				number[i] = n;
				node[i] = nd;
			}
			return(i+1);
		}
		int setTable(Node nd,String type_s,int s,int v,int s2,int v2,int n){		/* テーブルに設定する。新規にnumberは付番される */
			int i=0;
			for(i=0;i<num_sl;i++){
				if(used[i] == false){
					break;
				}
			}
			if(i != num_sl){
				used[i] = true;
				type[i] = type_s;
				staff[i] = s;
				voice[i] = v;
				staff2[i] = s2;
				voice2[i] = v2;
				number[i] = n;
				node[i] = nd;
			}
			return(i+1);
		}
		/**
		 * Frees the first open entry of the given type, matched by number when n is non-zero and
		 * otherwise by staff and voice. It then shifts the following entries down one place to
		 * keep the list packed, and returns the position + 1, or slur_n + 1 when nothing matched.
		 */
		int resetTable2(String type_s,int s,int v,int n){	/* テーブルをリセットする。 */
			int i=0;
			for(i=0;i<slur_n;i++){
				if((used[i] == true) && (type[i].equals(type_s))){
					if(n != 0){					/* numberで検索する。 */
						if(number[i] == n){
							used[i] = false;
							break;
						}
					}else
					if(staff[i] == s && voice[i] == v){
						used[i] = false;
						break;
					}
				}
			}
			if(i != slur_n){
				slur_n--;
				for(int j=i;j<slur_n;j++){
					used[j] = used[j+1];
					type[j] = type[j+1];
					staff[j] = staff[j+1];
					voice[j] = voice[j+1];
					staff2[j] = staff2[j+1];
					voice2[j] = voice2[j+1];
					number[j] = number[j+1];
					node[j] = node[j+1];
				}
			}
			return(i+1);
		}
		/**
		 * Hand-slur form of resetTable2: it matches the first open entry by type alone, ignoring
		 * staff, voice and number.
		 */
		int resetTable2(String type_s,int s,int v,int s2,int v2,int n){	/* テーブルをリセットする。 */
			int i=0;
			for(i=0;i<slur_n;i++){
				if((used[i] == true) && (type[i].equals(type_s))){
					used[i] = false;
					break;
				}
			}
			if(i != slur_n){
				slur_n--;
				for(int j=i;j<slur_n;j++){
					used[j] = used[j+1];
					type[j] = type[j+1];
					staff[j] = staff[j+1];
					voice[j] = voice[j+1];
					staff2[j] = staff2[j+1];
					voice2[j] = voice2[j+1];
					number[j] = number[j+1];
					node[j] = node[j+1];
				}
			}
			return(i+1);
		}
		/**
		 * Returns the matched slot + 1, or num_sl + 1 when no open slur matches; the freed slot is
		 * the first one the next setTable can reuse.
		 */
		int resetTable(String type_s,int s,int v,int n){	/* テーブルをリセットする。 */
			int i=0;
			for(i=0;i<num_sl;i++){
				if((used[i] == true) && (type[i].equals(type_s))){
					if(n != 0){					/* numberで検索する。 */
						if(number[i] == n){
							used[i] = false;
							break;
						}
					}else
					if(staff[i] == s && voice[i] == v){
						used[i] = false;
						break;
					}
				}
			}
			if(i == num_sl){
				/* 該当なし */
			}
			return(i+1);
		}
		/**
		 * Hand-slur form: frees the first open slot of the same type, whatever its staff, voice or
		 * number.
		 */
		int resetTable(String type_s,int s,int v,int s2,int v2,int n){	/* テーブルをリセットする。 */
			int i=0;
			for(i=0;i<num_sl;i++){
				if((used[i] == true) && (type[i].equals(type_s))){
					used[i] = false;
					break;
				}
			}
			return(i+1);
		}
		/**
		 * Removes from the document every node whose slot is still marked used.
		 */
		void remove_slur(){
			for(int i=0;i<num_sl;i++){
				if(used[i] == true){
					node[i].getParentNode().removeChild(node[i]);
				}
			}
		}
	}

}
