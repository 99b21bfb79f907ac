/*
 * Converts a music score held as a DOM tree (parts, measures, righthand/lefthand, melody, note,
 * chord and so on) into braille text in two walks that share this object's state.
 * SetBrailleCodeSymbol(Document) first reshapes the tree through a fixed series of passes, then
 * visits every node in document order and stores a code made of two-digit pairs in each node's
 * "symbol" attribute, with an alternate form in "symbol0". GetBrailleCode(Document) reads those
 * attributes back, so it must run after that pass. It picks symbol or symbol0 according to the
 * previous node and the line-break state, and turns each digit pair into braille through Bdict,
 * where a pair starting 8 becomes a space or, for 81, a newline. Flags for the last mark and the
 * last hand, the shared OctalNote, the Nline0 buffer and the line and page counters all carry over
 * from one node to the next, so nodes must be handled in document order.
 */
package ElvaVo;

import JaldeLia.Bdict;
import JaldeLia.DbxTools;
import JaldeLia.LineReconstruction;
import JaldeLia.OctalDictionary;
import JaldeLia.OctalNote;
import JaldeLia.OctalSymbol;
import JaldeLia.PageAndLineNumber;
import JaldeLia.TremoloDoubleAndPostArticulationProcess;

import SellaFen.SlurProcess;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

import sidm.SIDM_Generation;

/**
 * Holds conversion state that carries over between the two walks and between nodes, so one
 * instance should drive one document at a time.
 */
class XB_Conv
{

	private String title = new String();

	/**
	 * Set by the "beats" branch and read by the "beat-type" branch, so the beats element must come
	 * before beat-type in document order.
	 */
	private int beats; //時分割数

	private int beattype; //単位音符の音価

	/**
	 * Dictionary from node names and text values to codes; the symbol pass calls setParam on it
	 * for every visited node before any lookup.
	 */
	OctalDictionary ots = new OctalDictionary();

	/**
	 * Static, so its page length and page count, set in GetBrailleCode, are shared by every
	 * instance.
	 */
	private static Bdict bd = new Bdict();

	/* 最後に記号を設定した音符のノード */
	Node kaigyoNode = null;

	public int TI = 0;
	/**
	 * Set when the node just coded was an ending mark, a dynamic mark or a hand mark;
	 * CheckAndAppendThirdPointBeforeNode reads and clears all three flags.
	 */
	boolean last_is_ending_mark = false;
	boolean last_is_dynamic_mark = false;
	boolean last_is_hand_mark = false;

	/**
	 * Turns numbers and letters into codes, for measure numbers, tuplet counts, time signatures,
	 * words and titles.
	 */
	OctalSymbol cnv = new OctalSymbol();

	/**
	 * Platform line separator, written wherever a pair starting with 8 and ending with 1 is
	 * converted.
	 */
	public static String newLine = System.getProperty("line.separator");

	public void setTI(int ti)
	{
		this.TI = ti;
	}

	/**
	*   数符を保持する変数pre_measure_number
	**/
	private String pre_measure_number = "";
	/**
	 * Builds one "80" pair for every two characters of the stored measure-number code, so a
	 * 6-character code such as "xxyy80" gives "808080", a blank of the same width.
	 */
	private String getPreMeasureSpace()
	{
		String space = "";
		for(int i=0;i<pre_measure_number.length()/2;i++){
			space += "80";
		}
		return space;
	}

	private String getPreMeasureNumber()
	{
		return pre_measure_number;
	}

	/**
	*   数符を保持する変数pre_measure_numberを算出し、それを返す。
	**/
	private String getOctalMeasureNumber(Node node,exec_paramter par)
	{
		// Stores the hand's measure-number code. For a lefthand in two-staff layout (dan 2), every
		// pair is replaced by "80", so the left hand gets a blank as wide as the number; e.g. a
		// 6-character code becomes "808080".
		this.pre_measure_number = getOctalMeasureNumberHand(node,par);
		if(node.getNodeName().equals("lefthand")){
			if(par.dan==2){
				// 2段点字譜：左手では数符の代わりに同じ長さの空白を設定
				int num = this.pre_measure_number.length();
				this.pre_measure_number = "";
				for(int i=0; i < (num/2); i++){
					this.pre_measure_number += "80";
				}
			}
		}
		return this.pre_measure_number;
	}

	/**
	 * Builds the measure-number code for the measure that is the hand's parent; an "end" node gets
	 * none. Modes 5 and 6 code the number attribute character by character; modes 0 to 4 code it
	 * as one integer.
	 */
	private String getOctalMeasureNumberHand(Node node,exec_paramter par)
	{
		if(node.getNodeName().equals("end")){
			return "";
		}
		Node measure = node.getParentNode();
		String sn  = ((Element)measure).getAttribute("number");
		String sn8 = "";
		// Each character is coded separately: a digit goes through Num2BrailleSymbol and anything
		// else, caught as a NumberFormatException, goes through Alphabet2BrailleSymbol. For "12a"
		// that gives code(1)+code(2)+code('a').
		for(int j=0 ; j<sn.length() ; j++){
			int k;
			try{
			k = Integer.parseInt(sn.substring(j,j+1));
			sn8 += cnv.Num2BrailleSymbol(k);
			}catch (NumberFormatException e) {
			sn8 += cnv.Alphabet2BrailleSymbol(sn.charAt(j));
			}
		}

		// Modes 5 and 6 return before the integer parse below, so measure numbers containing
		// letters work only in these modes; mode 6 adds the "47" prefix.
		if(par.measure_num==5){
		return sn8+"80";
		}

		if(par.measure_num==6){
		return "47"+sn8+"80";
		}

		// SetMultiRest rewrites "number" to the running sequence whenever measure_num is below 5,
		// so in modes 0 to 4 this parse sees digits only.
		int num=Integer.parseInt(sn);
		if(par.measure_num==0){ //なし
		return "";
		}
		if(par.measure_num==1){
		return cnv.Num2BrailleSymbol(num)+"80";
		}
		if(par.measure_num==2){
		// Modes 2 and 4 print one less than the sequence number, so measure 5 is coded as 4; modes
		// 3 and 4 add the "47" prefix.
		return cnv.Num2BrailleSymbol(num-1)+"80";
		}
		if(par.measure_num==3){
		return "47"+cnv.Num2BrailleSymbol(num)+"80";
		}
		if(par.measure_num==4){
		return "47"+cnv.Num2BrailleSymbol(num-1)+"80";
		}

		// Any measure_num outside 0 to 6 gives no number.
		return "";
	}

	/**
	 * True only if the most recent CheckAndAppendThirdPointBeforeNode call added the "40" prefix;
	 * callers read it at once to set the node's rule-3rd-point attribute.
	 */
	private boolean rule_3rd_point = false;

	//$5.1.9
	private String CheckAndAppendThirdPointBeforeNode(String NextSm)
	{
		// Adds the "40" prefix to the next symbol only when the previous node left a dynamic, hand
		// or ending flag set. Once any flag is set, all three are cleared, whether or not the
		// prefix is added.
		rule_3rd_point = false;
		if(!last_is_dynamic_mark && !last_is_hand_mark && !last_is_ending_mark ){
			return NextSm;
		}

		last_is_dynamic_mark = false;
		last_is_hand_mark = false;
		last_is_ending_mark = false;

		// A code starting with '0', such as "0543", is returned unchanged, while "17..." becomes
		// "4017...". Nline0 gets the same prefix, so a note's symbol0, written right after by the
		// note branch, matches its symbol.
		if(NextSm.charAt(0)=='0'){ //先頭が0の記号には三の点を付加しない
			return NextSm;
		}
		else{
			rule_3rd_point = true;
			Nline0  = "40" + Nline0  ;
			return "40" + NextSm;
		}
	}

	//$5.7.8
	private String CheckHandAndAppendThirdPointBeforeNode(String NextSm)
	{
		// Reacts only to a pending hand mark (used for word-full). It clears all three flags in
		// that case, but it neither sets rule_3rd_point nor touches Nline0.
		if(last_is_hand_mark){
			last_is_dynamic_mark = false;
			last_is_hand_mark = false;
			last_is_ending_mark = false;
			if(NextSm.charAt(0)=='0'){
				return NextSm;
			}
			else{
				return "40" + NextSm;
			}
		}
		else{
			return NextSm;
		}

	}

	/**
	 * Alternate form of the current note's code, built alongside the main one; it differs in the
	 * octave part and becomes the note's symbol0.
	 */
	private String Nline0="";
	/**
	 * Builds a note's code in a fixed order: slur phrase start, bowing, tuplet, forward marker,
	 * ornament, grace or pitch, articulations, accidental, octave, note value and dots, fingering,
	 * slurs, glissando, tie, tremolo, then fermata and phrase stop. From the accidental step
	 * onward, Nline0 holds the copy that uses getToct0 for the octave.
	 */
	private String GetNoteSymbol(Node node, OctalNote note, exec_paramter para)
	{
		String	Nline = "";
		Nline0 = "";

		//コマンドオプションで和音の取得方法を変更させる
		note.setChordType(para.ChordType);
		// setChordType must come first, because changeNote loads this node into the shared
		// OctalNote, which keeps octave state from the notes before it.
		note.changeNote(node);

		// A multi-measure rest returns only its own code; Nline0 stays empty, so the caller writes
		// no symbol0 for it.
		Nline = note.getMultiRest();

		if (!Nline.equals("")) {
			return Nline;                //多小節休符の場合は他の要素を変換しない
		}

		Nline += note.getSlurStartPhrase();
		Nline += note.getTechnicalSymbolBow();
		//$5.3.6

		int rp = note.getRenpu();
		if(rp==3){ //三連
			Nline+="60";
		}
		else if( rp!=0 && rp < 10 ) { //その他の連符
			Nline += "07"+cnv.Num2DownBrailleSymbol(rp)+"40";
		}
		else if( rp>9 && rp<100 ) { //２桁の連符
			Nline += "07"+cnv.Num2DownBrailleSymbol(rp/10)+cnv.Num2DownBrailleSymbol(rp%10)+"40";
		}

		// An odd fifthPoint option adds "02" to notes whose parent is a "forward" element.
		if( (para.fifthPoint%2)==1 && node.getParentNode().getNodeName().equals("forward") ) {
			Nline += "02";
		}

		Nline += note.getOrnamentSymbol();

		// Grace type 1 adds a slash code only when the slash type isn't "none", and type 2 adds
		// the grace code; in both grace cases the pitch part is left out.
		int gra = note.getGrace();
		if( gra == 1 ) { //前打音
			String	type_grace_slash	= note.getTypeGraceSlash();
			if( !type_grace_slash.equals("none") ){
				if( type_grace_slash.equals("start")) {
					Nline+= ots.NodeName2BrailleSymbol("grace-slash-start");
				}
				else {
					Nline+= ots.NodeName2BrailleSymbol("grace-slash");
				}
			}
		}
		else if( gra == 2 ) { //装飾音
			Nline+= ots.NodeName2BrailleSymbol("grace");
		}
		else {
			Nline += note.getPitchDisc();
		}

		String[] articula = note.getArt();
		String[] articula_type = note.getArtType();
		// Reads articulations until the first null entry or until max_num_articu; an entry that
		// the dictionary maps to null adds nothing.
		for(int ar=0 ; ((articula[ar]!=null) && (ar<note.max_num_articu)) ; ar++ ){
			String o_ref = ots.NodeArticulationName2BrailleSymbol(articula[ar], articula_type[ar]);
			if( o_ref != null ){
				Nline += o_ref;
			}
		}

		// Chord tones whose abrr attribute is set to something other than "1" take a separate
		// path; only "2" adds codes there, and it writes the note value twice.
		if( node.getParentNode().getNodeName().equals("chord") && !((Element)node).getAttribute("abrr").equals("") &&
			!((Element)node).getAttribute("abrr").equals("1")) {
			String abbr_type = ((Element)node).getAttribute("abrr");

			if( abbr_type.equals("2")) {
				String ac = note.getAcc();
				if( ac!=null ) {
					Nline+= ots.NodeName2BrailleSymbol(ac);
				}

				// Nline0 branches off from Nline here, after the accidental, so the two strings
				// differ only in the octave part added next.
				Nline0 = Nline;
				kaigyoNode = node;

				//stembegin/stemend
				int to = note.getToct();
				// Octave code: a value below 10 gives "0" plus the digit; 10 or more gives the
				// last digit twice, e.g. 14 gives "0404". No octave code is added when the note
				// has a stem mark.
				if( to!=0 && !note.checkStem() ){
					if( to < 10 ) {
						Nline+= "0"+ String.valueOf(to) ;
					}
					else {
						Nline+= "0"+ String.valueOf(to%10) + "0"+ String.valueOf(to%10) ;
					}
				}
				int to0 = note.getToct0();
				// For chord tones Nline0 copies Nline, octave included; rests get no octave in
				// Nline0.
				if( note.checkChord() ){
					Nline0 = Nline;
				}
				else if( !note.checkRest() ){
					if( to < 10 ) {
						Nline0+= "0"+ String.valueOf(to0) ;
					}
					else {
						Nline0+= "0"+ String.valueOf(to0%10) + "0"+ String.valueOf(to0%10) ;
					}
				}

				String c_note= note.getTNote();
				int dot = note.getDot(); //符点
				if( dot != 0 ) {
					Nline += c_note + c_note ;
					Nline0 += (c_note + c_note);
					for( int ii=0 ; ii<dot ; ii++ ) {
						Nline += "40" ;
						Nline0 += "40" ;
					}
					Nline += note.getTechnicalSymbolFinger(); //指使い
					Nline0 += note.getTechnicalSymbolFinger(); //指使い
				}
				else {
					Nline += c_note + c_note + note.getTechnicalSymbolFinger(); //指使い
					Nline0 += c_note + c_note + note.getTechnicalSymbolFinger(); //指使い
				}
			}
		}
		else {
			String ac = note.getAcc();
			if( ac!=null ) {
				Nline+= ots.NodeName2BrailleSymbol(ac);
			}

			// Main path for single notes and chord tones without an abbreviation; kaigyoNode
			// records this note.
			Nline0 = Nline;
			kaigyoNode = node;

			//stembegin/stemend
			int to = note.getToct();
			if( to!=0 && !note.checkStem() ){
				if( to < 10 ) {
					Nline+= "0"+ String.valueOf(to);
				}
				else {
					Nline+= "0"+ String.valueOf(to%10) + "0"+ String.valueOf(to%10) ;
				}
			}

			// Nline0 uses getToct0 instead of getToct, so symbol0 can carry a different octave
			// code, e.g. to0 3 gives "03".
			int to0 = note.getToct0();
			if( note.checkChord() ){
				Nline0 = Nline;
			}
			else if( !note.checkRest() ){
				if( to0 < 10 ) {
					Nline0+= "0"+ String.valueOf(to0);
				}
				else {
					Nline0+= "0"+ String.valueOf(to0%10) + "0"+ String.valueOf(to0%10) ;
				}
			}

			//stembegin/stemend
			if( note.checkStem() ){
				// A stem mark adds "07" to both strings and calls octavezero on the shared note
				// object.
				Nline+= "07";
				Nline0 += "07";
				OctalNoteW.octavezero();
			}

			Nline+= note.getTNote();
			Nline0 += note.getTNote();
			// Each dot adds "40", so a double-dotted note ends its value with "4040".
			int dot = note.getDot(); //符点
			if( dot != 0 ) {
				for( int ii=0 ; ii<dot ; ii++ ) {
					Nline+= "40";
					Nline0 += "40";
				}
			}

			Nline+= note.getTechnicalSymbolFinger(); //指使い
			Nline0 += note.getTechnicalSymbolFinger(); //指使い
		}

		//$5.5
		Nline+= note.getSlurNext();
		Nline0  += note.getSlurNext();

		Nline+= note.getSlurStart();
		Nline0  += note.getSlurStart();

		Nline+= note.getSlurStop();
		Nline0  += note.getSlurStop();

		//$5.3.3
		if( note.getGlissando() ) {
			Nline+= "0110";
			Nline0 += "0110";
		}

		//$5.6
		int ti = note.getTie();
		// Tie type 1 adds "0111", type 2 adds "0511", and any other value adds nothing.
		if( ti==1 ) {
			Nline+= "0111";
			Nline0 += "0111";
		}
		else if( ti==2 ) {
			Nline+= "0511";
			Nline0 += "0511";
		}

		//$5.3.7 Trem
		Nline += note.getTremoloSingle();
		Nline0 += note.getTremoloSingle();

		Nline+= note.getFermata()+note.getSlurStopPhrase();
		Nline0 += note.getFermata()+note.getSlurStopPhrase();

		// Only Nline is returned; the caller reads Nline0 from the field afterwards.
		return Nline;
	}

	/**
	 * Variant of GetNoteSymbol that puts bowing before the slur phrase start, always adds the
	 * pitch part even for grace notes, ignores the abrr abbreviation and adds fingering to Nline
	 * only.
	 */
	private String GetNoteSymbol_Org(Node node, OctalNote note,exec_paramter para)
	{
		String	Nline = "";
		Nline0 = "";

		//コマンドオプションで和音の取得方法を変更させる
		note.setChordType(para.ChordType);
		note.changeNote(node);

		Nline = note.getMultiRest();

		if (!Nline.equals("")) {
			return Nline;                //多小節休符の場合は他の要素を変換しない
		}

		Nline += note.getTechnicalSymbolBow();
		Nline += note.getSlurStartPhrase();
		//$5.3.6

		int rp = note.getRenpu();
		if(rp==3){ //三連
			Nline+="60";
		}
		else if( rp!=0 && rp < 10 ) { //その他の連符
			Nline += "07"+cnv.Num2DownBrailleSymbol(rp)+"40";
		}
		else if( rp>9 && rp<100 ) { //２桁の連符
			Nline += "07"+cnv.Num2DownBrailleSymbol(rp/10)+cnv.Num2DownBrailleSymbol(rp%10)+"40";
		}

		if( (para.fifthPoint%2)==1 && node.getParentNode().getNodeName().equals("forward") ) {
			Nline += "02";
		}

		Nline += note.getOrnamentSymbol();

		int gra = note.getGrace();
		if( gra == 1 ) { //前打音
			String	type_grace_slash	= note.getTypeGraceSlash();
			if( !type_grace_slash.equals("none") ){
				if( type_grace_slash.equals("start")) {
					Nline+= ots.NodeName2BrailleSymbol("grace-slash-start");
				}
				else {
					Nline+= ots.NodeName2BrailleSymbol("grace-slash");
				}
			}
		}
		else if( gra == 2 ) { //装飾音
			Nline+= ots.NodeName2BrailleSymbol("grace");
		}

		Nline += note.getPitchDisc();

		String[] articula = note.getArt();
		String[] articula_type = note.getArtType();
		for(int ar=0 ; ((articula[ar]!=null) && (ar<note.max_num_articu)) ; ar++ ){
			String o_ref = ots.NodeArticulationName2BrailleSymbol(articula[ar], articula_type[ar]);
			if( o_ref != null ){
				Nline += o_ref;
			}
		}

		String ac = note.getAcc();
		if( ac!=null ) {
			Nline+= ots.NodeName2BrailleSymbol(ac);
		}

		Nline0 = Nline;
		kaigyoNode = node;

		//stembegin/stemend
		int to = note.getToct();
		if( to!=0 && !note.checkStem() ){
			if( to < 10 ) {
				Nline+= "0"+ String.valueOf(to);
			}
			else {
				Nline+= "0"+ String.valueOf(to%10) + "0"+ String.valueOf(to%10);
			}
		}

		int to0 = note.getToct0();
		if( note.checkChord() ){
			Nline0 = Nline;
		}
		else if( !note.checkRest() ){
			if( to < 10 ) {
				Nline0 += "0"+ String.valueOf(to0);
			}
			else {
				Nline0 += "0"+ String.valueOf(to0%10) + "0"+ String.valueOf(to0%10);
			}
		}

		//stembegin/stemend
		if( note.checkStem() ){
			Nline+= "07";
			Nline0 += "07";
			OctalNoteW.octavezero();
		}

		Nline+= note.getTNote();
		Nline0 += note.getTNote();
		int dot = note.getDot(); //符点
		if( dot != 0 ) {
			for( int ii=0 ; ii<dot ; ii++ ) {
				Nline+= "40";
				Nline0 += "40";
			}
		}

		Nline+= note.getTechnicalSymbolFinger(); //指使い

		//$5.5
		Nline+= note.getSlurNext();
		Nline0 += note.getSlurNext();

		Nline+= note.getSlurStart();
		Nline0 += note.getSlurStart();

		Nline+= note.getSlurStop();
		Nline0 += note.getSlurStop();

		//$5.3.3
		if( note.getGlissando() ) {
			Nline+= "0110";
			Nline0 += "0110";
		}

		//$5.6
		int ti = note.getTie();
		if( ti==1 ) {
			Nline+= "0111";
			Nline0 += "0111";
		}
		else if( ti==2 ) {
			Nline+= "0511";
			Nline0 += "0511";
		}

		//$5.3.7 Trem
		Nline += note.getTremoloSingle();
		Nline0 += note.getTremoloSingle();

		Nline+= note.getFermata()+note.getSlurStopPhrase();
		Nline0 += note.getFermata()+note.getSlurStopPhrase();

		return Nline;
	}

	/**
	 * Joins the "braille" attribute of a harmony-group with the "braille" attribute of each
	 * non-text child, in child order; any other node gives "".
	 */
	private String GetHarmony(Node node)
	{
		String	h_buf = "";
		String	Att = "";

		if( !node.getNodeName().equals("harmony-group") ){
			return "";
		}

		h_buf = (((Element)node)).getAttribute("braille");

		//child
		NodeList HarmonyList = node.getChildNodes();
		for(int j=0 ; j<HarmonyList.getLength() ; j++){
			Node Harmony= HarmonyList.item(j);
			if( Harmony.getNodeName().equals("#text")){
				continue;
			}

			Att = ((Element)Harmony).getAttribute("braille");
			if( Att != null ){
				h_buf+= Att;
			}
		}

		return h_buf;
	}

	/**
	 * For each measure of each part, counts code characters in the first righthand and first
	 * lefthand and stores the counts as "NumBChar", divided by two since each cell is two digits.
	 * The measure gets the larger of the two counts, and "NumBCharC" gets the larger of the
	 * continuation counts; e.g. right 20 and left 14 characters give 10, 7 and 10. Every measure
	 * needs both hands, since item(0) is cast without a check.
	 */
	private void CountCharInHand(Document xmldoc)
	{

		NodeList parts=xmldoc.getElementsByTagName("part");

		for(int pp=0 ; pp < parts.getLength() ; pp++){
			//part
			Element part = (Element)parts.item(pp);
			NodeList MeasureList = part.getElementsByTagName("measure");

			//measure
			for(int j=0 ; j<MeasureList.getLength() ; j++){
				Node Measure= MeasureList.item(j);
				DbxTools.PrintNodePosition("",Measure);

				//right-hand
				NodeList RHandL = ((Element)Measure).getElementsByTagName("righthand");
				Node nd = RHandL.item(0);
				initCountCharInHand();
				CountCharInHand(nd);

				((Element)nd).setAttribute("NumBChar",String.valueOf(num_char/2));
				int RNum =num_char;
				int RNumC=num_char_continue;

				//left-hand
				NodeList LHandL = ((Element)Measure).getElementsByTagName("lefthand");
				nd = LHandL.item(0);
				initCountCharInHand();
				CountCharInHand(nd);
				((Element)nd).setAttribute("NumBChar",String.valueOf(num_char/2));
				int LNum =num_char;
				int Num=LNum;
				int LNumC=num_char_continue;
				int NumC=LNumC;
				if(Num<RNum){
					 Num=RNum;
				}
				if(NumC<RNumC){
					 NumC=RNumC;
				}

				((Element)nd.getParentNode()).setAttribute("NumBChar",String.valueOf(Num/2));
				((Element)nd.getParentNode()).setAttribute("NumBCharC",String.valueOf(NumC/2));
				System.out.println("    xxxx LNum="+(LNum/2) + ", RNum=" + (RNum/2)
				    +", LNumC="+(LNumC/2) + ", RNumC=" + (RNumC/2)
				    + ", Num=" + (Num/2) + ", NumC"+(NumC/2) +
					 ", xxNumDif=" + ((Num-NumC)/2) );

			}
			System.gc();

		}

	}

	/**
	 * Counters for one hand, reset by initCountCharInHand before each hand is counted.
	 */
	private int num_char = 0;
	private int num_char_continue = 0;
	private int num_node = 0;

	private void initCountCharInHand()
	{
		num_char = 0;
		num_node = 0;
		num_char_continue = 0;
	}

	/**
	 * Walks a hand recursively and adds every symbol's length to num_char. The first node with a
	 * non-empty symbol adds nothing to num_char_continue, the second adds its symbol0 length and
	 * later ones their symbol length. For a hand "1280" followed by a note (symbol 6, symbol0 8)
	 * and then another note (6), the result is num_char 16 and continue 14.
	 */
	private void CountCharInHand(Node hand)
	{
		String Name = hand.getNodeName();

		//空の名前とテキストノードはカウントしない
		if(Name.equals("")){
		}
		else if(Name.equals("#text")){
		}
		else{
			String at  = ((Element)hand).getAttribute("symbol");
			String atc = ((Element)hand).getAttribute("symbol0");
			int iat = at.length();
			int iatc = atc.length();

			num_char += iat;
			if( num_node==1 ) num_char_continue += iatc;
			if( num_node>1 ) num_char_continue += iat;

			if( iat!=0 ){
				num_node++;
			}

			NodeList childL = hand.getChildNodes();

			if(childL.getLength()== 0){
			}
			else{
			for(int i=0 ; i<childL.getLength() ; i++){
				CountCharInHand(childL.item(i));
			}
			}

		}
	}



	/**
	 * Returns the nearest preceding sibling that isn't a text node, looking back at most ten
	 * siblings; returns null if the siblings run out first.
	 */
	private Node SearchPrevNode(Node node){
		Node prev = node;

		for(int k=0 ; k<10 ; k++){
			prev= prev.getPreviousSibling();
			if(prev==null){ return null;}
			else if(!prev.getNodeName().equals("#text")){
				return prev;
			}
		}

		return null;
	}

	/**
	 * Reshapes each part before coding: it moves the first attribute, then the first metronome,
	 * then the first measure's leading words, then buwake, barline, sym-repeat and harmony-group
	 * elements, and finally sets "restart" on measures. It reads num_seq, so SetMultiRest must run
	 * first, and each part needs at least one attribute element.
	 */
	private void ArrangeStructureForBraille(Document xmldoc,exec_paramter parameter) //parameterは多声合奏処理のため
	{
		System.currentTimeMillis();
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for(int i0=0 ; i0<PartsList.getLength(); i0++){
			Node part = PartsList.item(i0);
			NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
			Node att_1 = AttributeList.item(0);
			Node att_2 = null;
			Node me_1 = att_1.getParentNode();
			// Acts only when the first attribute's parent is the measure with num_seq 1.
			if(((Element)me_1).getAttribute("num_seq").equals("1")){

				//最初の小節のattributeを小節の外(または各手の先頭)に移動
				me_1.removeChild(att_1);
				// For multipart_selection other than 0 and 2, the attribute goes to the front of
				// the righthand and a deep copy to the front of the lefthand, skipping dummy
				// hands. Otherwise it moves out in front of the measure, at part level.
				if(parameter.multipart_selection!=0
				&& parameter.multipart_selection!=2){
					att_2 = att_1.cloneNode(true);
					Node hand = (((Element)me_1).getElementsByTagName("righthand")).item(0);
					if(!((Element)hand).getAttribute("type").equals("dummy")){

					hand.insertBefore(att_1,hand.getFirstChild());
					}
					hand = (((Element)me_1).getElementsByTagName("lefthand")).item(0);
					if(!((Element)hand).getAttribute("type").equals("dummy")){
						hand.insertBefore(att_2,hand.getFirstChild());
					}
				}
				else{
					me_1.getParentNode().insertBefore(att_1,me_1);
				}
			}

			//最初の小節のメトロノーム記号をattributeのkey(またはtime)の前に移動
			NodeList MetroList = ((Element)part).getElementsByTagName("metronome");
			if(MetroList.getLength()!=0){
				Node metro_1 = MetroList.item(0);
				Node mesu = metro_1;
				for(int i=0 ; i<10 ; i++){
					mesu = mesu.getParentNode();
					if(mesu.getNodeName().equals("measure")){
						break;
					}
				}
				LineReconstruction LR = new LineReconstruction();
				if(((Element)mesu).getAttribute("num_seq").equals("1")){
					Node time = LR.GetFirstNodeByName(att_1,"key");
					if(time==null){
						time = LR.GetFirstNodeByName(att_1,"time");
					}

					if(time!=null){
						metro_1.getParentNode().removeChild(metro_1);
						time.getParentNode().insertBefore(metro_1,time);
					}
				}
			}

			//dStartが0の、word-fullを部分的attributeにする。
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			// For multipart 0 and 2, words in the first measure move into the part-level
			// attribute. A word qualifies if it is in the right hand, above the staff (positive
			// default-y), starts at d-start 0 and the first word's first letter is unchanged by
			// toUpperCase (e.g. "Allegro" but not "dolce"). Italic words qualify whatever else
			// holds.
			if(measures.getLength()!= 0){
				if(parameter.multipart_selection==0
				|| parameter.multipart_selection==2){
					Node measure_1st = measures.item(0);
					NodeList word_fulls = ((Element)measure_1st).getElementsByTagName("word-full");
					if(word_fulls.getLength()!=0){
						Node cur_node = att_1.getFirstChild();
						String wd = word_fulls.item(0).getFirstChild().getNodeValue().substring(0,1); //歌詞の先頭の文字
						String wdu = wd.toUpperCase();
						for(int m=0 ; m<word_fulls.getLength() ; m++){
							Node word = word_fulls.item(m);
							SlurProcess sl = new SlurProcess();
							String hand = sl.getHandName(word);
							String y = ((Element)word).getAttribute("default-y"); 
							boolean up = false;
							try{
								int u = Integer.parseInt(y);
								if(u > 0) up = true; 
							}catch(NumberFormatException e){}
							if((((Element)word).getAttribute("d-start").equals("0") && wd.equals(wdu) && hand.equals("righthand") && up)
							|| ((Element)word).getAttribute("font-style").equals("italic")){

								String pos = ((Element)word).getAttribute("pos");
								// Unless pos is "in", the neighbouring words are marked before the
								// move: the next word gets s66="first" and the previous one
								// e66="last". The symbol pass turns these marks into the "66"
								// delimiters on the words that stay in the measure.
								if(!pos.equals("in")){
									String e66 = ((Element)word).getAttribute("e66");
									if(e66.equals("")){
										if(m<(word_fulls.getLength()-1)){
											int m1 = m +1;
											Node word1 = word_fulls.item(m1);
											String s66_1 = ((Element)word1).getAttribute("s66");
											if(s66_1.equals("")){
												((Element)word1).setAttribute("s66","first");
											}
										}
									}
									String s66 = ((Element)word).getAttribute("s66");
									if(s66.equals("")){
										if(m>0){
											int m1 = m -1;
											Node word1 = word_fulls.item(m1);
											String e66_1 = ((Element)word1).getAttribute("e66");
											if(e66_1.equals("")){
												((Element)word1).setAttribute("e66","last");
											}
										}
									}
									// Each word goes in front of the attribute's original first
									// child, so moved words keep their order. When the attribute
									// lies outside the first measure, the live list shrinks as the
									// word leaves, and m-- revisits the same index.
									word.getParentNode().removeChild(word);
									att_1.insertBefore(word,cur_node);
									m--;
								}
							}
						}
					}
				}
			}

			//buwakeに小節の長さを設定し、直前のノードの末尾に移す。
			LineReconstruction LR = new LineReconstruction();
			NodeList MeasureList = ((Element)part).getElementsByTagName("measure");
			// Each buwake gets d-start and d-end set to the measure's measure_duration "dur" and
			// moves to the end of its preceding sibling element. When no such sibling is found,
			// the rest of that measure's buwakes are left as they are.
			for(int j=0; j<MeasureList.getLength(); j++){
				Node measure = MeasureList.item(j);
				NodeList buwakes = ((Element)measure).getElementsByTagName("buwake");
				for(int i=0 ; i< buwakes.getLength(); i++){
					Node buwake = buwakes.item(i);
					String dur = ((Element)LR.GetFirstNodeByName(measure,"measure_duration")).getAttribute("dur");
					((Element)buwake).setAttribute("d-start",dur);
					((Element)buwake).setAttribute("d-end",dur);
					Node pre_melody = SearchPrevNode(buwake);
					if(pre_melody==null) break;
					buwake.getParentNode().removeChild(buwake);
					pre_melody.appendChild(buwake);
				}
			}

			// Barlines of type "none" are removed, and i-- makes up for the live list shrinking. A
			// barline directly in a melody at d-start "0" moves to the front of its hand, after
			// the hand's first attribute if there is one, and its measure restarts. One at d-start
			// equal to the measure's dur (e.g. "4" of "4") moves to the end of its hand and the
			// next measure restarts.
			for(int j=0; j<MeasureList.getLength(); j++){
				Node measure = MeasureList.item(j);
				NodeList barlines = ((Element)measure).getElementsByTagName("barline");
				if(barlines.getLength()!=0){
					int e=0;
					for(int i=0 ;i < barlines.getLength()-e; i++){
						Node barline = barlines.item(i);
						if(((Element)barline).getAttribute("type").equals("none")){
							barline.getParentNode().removeChild(barline);
							i--;
						}
						else{
							Node melody = barline.getParentNode();
							if(melody.getNodeName().equals("melody")){
								Node hand = melody.getParentNode();
								NodeList measure_duration_list = ((Element)measure).getElementsByTagName("measure_duration");
								Node measure_duration = measure_duration_list.item(0);
								String dur = ((Element)measure_duration).getAttribute("dur");
								String DStart = ((Element)barline).getAttribute("d-start");
								if(DStart.equals("0")){ //小節の最初の小節線
									NodeList att_list = ((Element)hand).getElementsByTagName("attribute");
									if(att_list.getLength()==0){
										melody.removeChild(barline);
										hand.insertBefore(barline,hand.getFirstChild());
									}
									else{ 
										melody.removeChild(barline);
										hand.insertBefore(barline, att_list.item(0).getNextSibling());
									}
									((Element)measure).setAttribute("restart","true");
								}
								else if(DStart.equals(dur)){ //小節の最後の小節線
									if(j<MeasureList.getLength()-1){
										Node next_measure = MeasureList.item(j+1);
										((Element)next_measure).setAttribute("restart","true");
									}
									melody.removeChild(barline);
									hand.appendChild(barline);
									// Moving the closing barline to the end of the hand puts it
									// later in document order, so the next barline now sits at
									// index i and i-- visits it; once the moved barline has the
									// hand as its parent it is skipped.
									i--;
								}
							}
						}
					}

					//sym-repeatの変換
					NodeList sym_repeats = ((Element)measure).getElementsByTagName("sym-repeat");
					for(int s=0; s<sym_repeats.getLength(); s--,s++){
						Node sym_repeat = sym_repeats.item(s);
						String sym_name = ((Element)sym_repeat).getAttribute("sym-type");
						Node sym = xmldoc.createElement(sym_name);
						sym_repeat.getParentNode().appendChild(sym);
						sym_repeat.getParentNode().removeChild(sym_repeat);
					}
				}
			}

			// A harmony-group that is a direct child of a measure moves into the lefthand, or into
			// the righthand if the lefthand is a dummy. It goes in front of that hand's last
			// barline when the barline sits at the measure's end (d-start equal to dur), and at
			// the end of the hand otherwise.
			NodeList harmonies=((Element)part).getElementsByTagName("harmony-group");
			for(int i=0;i<harmonies.getLength(); i++){
				Node harmony = harmonies.item(i);
				Node measure = harmony.getParentNode();
				NodeList lefts= ((Element)measure).getElementsByTagName("lefthand");
				Node hand = lefts.item(0);
				if(((Element)hand).getAttribute("type").equals("dummy")){
					NodeList rights= ((Element)measure).getElementsByTagName("righthand");
					hand = rights.item(0);
				}
				NodeList barlines = ((Element)hand).getElementsByTagName("barline");
				boolean hm_sw = true;
				int num_bar= barlines.getLength();
				if(num_bar!=0){
					Node bar = barlines.item(num_bar-1);
					String dur = ((Element)LR.GetFirstNodeByName(hand.getParentNode(),"measure_duration")).getAttribute("dur");
					if(((Element)bar).getAttribute("d-start").equals(dur)){
						hm_sw = false;
					}
				}
				measure.removeChild(harmony);
				if(hm_sw){
					hand.appendChild(harmony);
				}
				else{
					Node barline = barlines.item(barlines.getLength()-1);
					barline.getParentNode().insertBefore(harmony,barline);
				}
			}

			// The first measure always starts a new line. Any measure whose attributes contain a
			// key or time element also gets restart="true", e.g. a measure where the key changes.
			if(measures.getLength()!=0){
				((Element)measures.item(0)).setAttribute("restart","true");
			}
			
			for(int i=0 ; i<measures.getLength(); i++){
				Node measure = measures.item(i);
				//調号・拍子記号の変わる小節は行頭から始める
				NodeList attributes_measure = ((Element)measure).getElementsByTagName("attribute");
				if(attributes_measure.getLength()!=0){
					int time_key = 0;
					for(int j=0; j<attributes_measure.getLength(); j++){
						Node att = attributes_measure.item(j);
						NodeList keys = ((Element)att).getElementsByTagName("key");
						NodeList times = ((Element)att).getElementsByTagName("time");
						time_key = time_key + keys.getLength() + times.getLength();
					}

					if(time_key!=0){
						((Element)measure).setAttribute("restart","true");
					}
				}
			}
		}
	}

	/**
	 * Variant of ArrangeStructureForBraille. The metronome always goes in front of the key, with
	 * no fallback to time. Words are moved without the default-y, pos and s66/e66 handling.
	 * Barlines are handled in the buwake loop whatever their parent, with no i-- after a closing
	 * barline moves, and sym-repeat is not converted.
	 */
	private void ArrangeStructureForBraille_Org(Document xmldoc,exec_paramter parameter) //parameterは多声合奏処理のため
	{
		System.currentTimeMillis();
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for(int i0=0 ; i0<PartsList.getLength(); i0++){
			Node part = PartsList.item(i0);
			NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
			Node att_1 = AttributeList.item(0);
			Node att_2 = null;
			Node me_1 = att_1.getParentNode();
			if(((Element)me_1).getAttribute("num_seq").equals("1")){

				//最初の小節のattributeを小節の外(または各手の先頭)に移動
				me_1.removeChild(att_1);
				if(parameter.multipart_selection!=0
				&& parameter.multipart_selection!=2){
					att_2 = att_1.cloneNode(true);
					Node hand = (((Element)me_1).getElementsByTagName("righthand")).item(0);
					if(!((Element)hand).getAttribute("type").equals("dummy")){

					hand.insertBefore(att_1,hand.getFirstChild());
					}
					hand = (((Element)me_1).getElementsByTagName("lefthand")).item(0);
					if(!((Element)hand).getAttribute("type").equals("dummy")){
						hand.insertBefore(att_2,hand.getFirstChild());
					}
				}
				else{
					me_1.getParentNode().insertBefore(att_1,me_1);
				}
			}

			//最初の小節のメトロノーム記号をattributeのkeyの前に移動
			NodeList MetroList = ((Element)part).getElementsByTagName("metronome");
			if(MetroList.getLength()!=0){
				Node metro_1 = MetroList.item(0);
				Node mesu = metro_1;
				for(int i=0 ; i<10 ; i++){
					mesu = mesu.getParentNode();
					if(mesu.getNodeName().equals("measure")){
						break;
					}
				}
				LineReconstruction LR = new LineReconstruction();
				if(((Element)mesu).getAttribute("num_seq").equals("1")){
					metro_1.getParentNode().removeChild(metro_1);
					Node time = LR.GetFirstNodeByName(att_1,"key");
					time.getParentNode().insertBefore(metro_1,time);
				}
			}

			//dStartが0の、word-fullを部分的attributeにする。
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			if(measures.getLength()!= 0){
				if(parameter.multipart_selection==0
				|| parameter.multipart_selection==2){
					Node measure_1st = measures.item(0);
					NodeList word_fulls = ((Element)measure_1st).getElementsByTagName("word-full");
					if(word_fulls.getLength()!=0){
						Node cur_node = att_1.getFirstChild();
						String wd = word_fulls.item(0).getFirstChild().getNodeValue().substring(0,1); //歌詞の先頭の文字
						String wdu = wd.toUpperCase();
						for(int m=0 ; m<word_fulls.getLength() ; m++){
							Node word = word_fulls.item(m);
							SlurProcess sl = new SlurProcess();
							String hand = sl.getHandName(word);
							if((((Element)word).getAttribute("d-start").equals("0") && wd.equals(wdu) && hand.equals("righthand") )
							|| ((Element)word).getAttribute("font-style").equals("italic")){
								word.getParentNode().removeChild(word);
								att_1.insertBefore(word,cur_node);
								m--;
							}
						}
					}
				}
			}

			//buwakeに小節の長さを設定し、直前のノードの末尾に移す。
			LineReconstruction LR = new LineReconstruction();
			NodeList MeasureList = ((Element)part).getElementsByTagName("measure");
			for(int j=0; j<MeasureList.getLength(); j++){
				Node measure = MeasureList.item(j);
				NodeList buwakes = ((Element)measure).getElementsByTagName("buwake");
				for(int i=0 ; i< buwakes.getLength(); i++){
					Node buwake = buwakes.item(i);
					String dur = ((Element)LR.GetFirstNodeByName(measure,"measure_duration")).getAttribute("dur");
					((Element)buwake).setAttribute("d-start",dur);
					((Element)buwake).setAttribute("d-end",dur);
					Node pre_melody = SearchPrevNode(buwake);
					if(pre_melody==null) break;
					buwake.getParentNode().removeChild(buwake);
					pre_melody.appendChild(buwake);
				}

				NodeList barlines = ((Element)measure).getElementsByTagName("barline");
				for(int i=0 ;i < barlines.getLength(); i++){
					Node barline = barlines.item(i);
					if(((Element)barline).getAttribute("type").equals("none")){
						barline.getParentNode().removeChild(barline);
						i--;
					}
					else{
						Node melody = barline.getParentNode();
						Node hand = melody.getParentNode();
						NodeList measure_duration_list = ((Element)measure).getElementsByTagName("measure_duration");
						Node measure_duration = measure_duration_list.item(0);
						String dur = ((Element)measure_duration).getAttribute("dur");
						String DStart = ((Element)barline).getAttribute("d-start");
						if(DStart.equals("0")){ //小節の最初の小節線
							NodeList att_list = ((Element)hand).getElementsByTagName("attribute");
							if(att_list.getLength()==0){
								melody.removeChild(barline);
								hand.insertBefore(barline,hand.getFirstChild());
							}
							else{ 
								melody.removeChild(barline);
								hand.insertBefore(barline, att_list.item(0).getNextSibling());
							}
							((Element)measure).setAttribute("restart","true");
						}
						else if(DStart.equals(dur)){ //小節の最後の小節線
							if(j<MeasureList.getLength()-1){
								Node next_measure = MeasureList.item(j+1);
								((Element)next_measure).setAttribute("restart","true");
							}
							melody.removeChild(barline);
							hand.appendChild(barline);
						}
					}
				}
			}

			NodeList harmonies=((Element)part).getElementsByTagName("harmony-group");
			for(int i=0;i<harmonies.getLength(); i++){
				Node harmony = harmonies.item(i);
				Node measure = harmony.getParentNode();
				NodeList lefts= ((Element)measure).getElementsByTagName("lefthand");
				Node hand = lefts.item(0);
				if(((Element)hand).getAttribute("type").equals("dummy")){
					NodeList rights= ((Element)measure).getElementsByTagName("righthand");
					hand = rights.item(0);
				}
				NodeList barlines = ((Element)hand).getElementsByTagName("barline");
				boolean hm_sw = true;
				int num_bar= barlines.getLength();
				if(num_bar!=0){
					Node bar = barlines.item(num_bar-1);
					String dur = ((Element)LR.GetFirstNodeByName(hand.getParentNode(),"measure_duration")).getAttribute("dur");
					if(((Element)bar).getAttribute("d-start").equals(dur)){
						hm_sw = false;
					}
				}
				measure.removeChild(harmony);
				if(hm_sw){
					hand.appendChild(harmony);
				}
				else{
					Node barline = barlines.item(barlines.getLength()-1);
					barline.getParentNode().insertBefore(harmony,barline);
				}
			}

			if(measures.getLength()!=0){
				((Element)measures.item(0)).setAttribute("restart","true");
			}
			for(int i=0 ; i<measures.getLength(); i++){
				Node measure = measures.item(i);
				//調号・拍子記号の変わる小節は行頭から始める
				NodeList attributes_measure = ((Element)measure).getElementsByTagName("attribute");
				if(attributes_measure.getLength()!=0){
					int time_key = 0;
					for(int j=0; j<attributes_measure.getLength(); j++){
						Node att = attributes_measure.item(j);
						NodeList keys = ((Element)att).getElementsByTagName("key");
						NodeList times = ((Element)att).getElementsByTagName("time");
						time_key = time_key + keys.getLength() + times.getLength();
					}

					if(time_key!=0){
						((Element)measure).setAttribute("restart","true");
					}
				}
			}
		}
	}

	/**
	 * For each chord where at least two ties exist and the tie count equals the note count,
	 * removes every tie and adds one tie with type="chord" to the chord's last note. Three tied
	 * notes become one chord tie on the third note; a chord with 3 notes and 2 ties is left as it
	 * is.
	 */
	public void SetTieInChord(Document xmldoc,exec_paramter parameter)
	{
		NodeList chords = xmldoc.getElementsByTagName("chord");
		for(int i=0; i<chords.getLength(); i++){
			Node chord = chords.item(i);
			NodeList ties = ((Element)chord).getElementsByTagName("tie");

			//音が2つ以上の場合
			if(ties.getLength()>=2){
				NodeList notes = ((Element)chord).getElementsByTagName("note");
				if(ties.getLength()==notes.getLength()){
					// The update j--,j++ keeps j at 0; each removal takes the tie out of the live
					// list, so item(0) is always the next tie.
					for(int j=0; j<ties.getLength(); j--,j++){
						Node tie = ties.item(j);
						tie.getParentNode().removeChild(tie); //tieをnoteから切り離し
					}
					Node tie = xmldoc.createElement("tie");
					((Element)tie).setAttribute("type","chord");
					if(notes.getLength()>=2){
						Node note= notes.item(notes.getLength()-1); //和音の最後の音につける。
						note.appendChild(tie);
					}
				}
			}
		}
	}

	/**
	 * Lines written so far, including page-header lines; ConvSymbolForMultiPart compares it with
	 * page_length to decide where page headers go.
	 */
	private int num_line = 0;
	private String line = new String();
	/**
	 * Name of the last visited node that had a symbol attribute, and P_Node is that node;
	 * GetBrailleCode picks each node's output form from them.
	 */
	private String post_node = new String();
	private Node P_Node = null;	//一つ前のNode
	private int page_length = 22;
	private exec_paramter para;

	/**
	 * Resets the output state, switches on multipart paging for selection 1 or 3 unless
	 * print_header is -1, and builds the text with the recursive walk. For selection 1 or 3 the
	 * page count is num_line/page_length + 2, e.g. 45 lines with 22 per page gives 4, and Bdict is
	 * told 3. The result is Bdict's header followed by the text.
	 */
	public String GetBrailleCode(Document xmldoc,exec_paramter parameter)
	{
		num_line = 0;
		page_length = parameter.page_length;
		para = parameter;

		if((parameter.multipart_selection==1
		|| parameter.multipart_selection==3)
		&& parameter.print_header!=-1){
			multipart = true;
		}
		else{
			multipart = false;
		}

		System.currentTimeMillis();

		bd.setPageLength(String.valueOf(parameter.page_length));
		line = "";
		post_node = "";
		Node firstnode = xmldoc.getDocumentElement();
		GetBrailleCode(firstnode,parameter);

		if(parameter.multipart_selection==1
		|| parameter.multipart_selection==3){
			parameter.num_page = (num_line/(parameter.page_length))+2;
		}

		bd.setPage(parameter.num_page-1);

		System.currentTimeMillis();

		return bd.getHeader() + line;
	}

	/**
	 * Walks in document order and appends each node's converted symbol, or symbol0, to line. The
	 * choice, and any trimming of leading pairs, depends on the previous node that had a symbol
	 * (post_node, P_Node) and on last_is_CR. A note's children aren't visited, and text nodes are
	 * skipped.
	 */
	public void GetBrailleCode(Node node,exec_paramter parameter)
	{
		String nodename = node.getNodeName();
		if(nodename.equals("#text")){			//テキストノードは処理しない
			return;
		}

		//$5.7.1
		if(parameter.octave_mark > 0){
			//変数の更新
			if(nodename.equals("righthand")){
				// Tracks the side of the current and previous hand, the same way the symbol pass
				// does, so that both walks agree on octave resets.
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = true;
			}
			if(nodename.equals("lefthand")){
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = false;
			}

			if(nodename.equals("righthand")
			|| nodename.equals("lefthand")){
				last_is_CR = false;
				lasthand_is_multi = cur_hand_is_multi;	//現hand_flagをlasthand_flagに写す
				NodeList melodies = ((Element)node).getElementsByTagName("melody");
				if(melodies.getLength()>1){
					cur_hand_is_multi = true;
				}
				else{cur_hand_is_multi = false;}
				//左右が替わった場合
				if((lasthand_is_right && !cur_hand_is_right)
				|| (!lasthand_is_right && cur_hand_is_right)){ lasthand_is_multi = true;}

				// With octave_mark 2, a hand right after a CR counts as starting a new line if it
				// isn't the first hand of its name in its parent, or if the CR has
				// continue="true". A hand with a "multi" attribute doesn't count as after a line
				// break.
				if(parameter.octave_mark==2
				&& post_node.equals("CR")){
					NodeList hands = ((Element)node.getParentNode()).getElementsByTagName(node.getNodeName());
					if((node.isSameNode(hands.item(0))==false)
					|| ((Element)P_Node).getAttribute("continue").equals("true")){
						lasthand_is_multi = true;

						//multi属性がない場合のみ改行後として扱う
						if(! ((Element)node).hasAttribute("multi")){
							last_is_CR = true;
						}
					}
				}
			}

		}

		String symbol  = ((Element)node).getAttribute("symbol");
		String symbol0  = ((Element)node).getAttribute("symbol0");
		//改行の前の末尾の空白を除去する
		if(nodename.equals("CR") && symbol.length()>2 && symbol.substring(0,2).equals("02") && line.length() >1
		&& line.substring(line.length() - 1).equals(" "))
		{
			if(line.substring(line.length() - 2).equals("  ")){
				line = line.substring(0,line.length() - 2);
			}
			else{
				line = line.substring(0, line.length() - 1);
			}
		}

		// A hand right after a CR whose symbol is just "80" writes its symbol0 instead. Its symbol
		// is then set to "", so the next node sees an empty previous-hand symbol.
		if( post_node.equals("CR") && ((Element)node).hasAttribute("symbol0")
		&& ( nodename.equals("lefthand") || nodename.equals("righthand") )
		&& ((Element)node).getAttribute("symbol").equals("80") ){
			((Element)node).setAttribute("symbol","");
			line += ConvSymbolForMultiPart(symbol0,node);
		}
		else{
			// A hand or melody with a "repeat" attribute writes its own symbol and returns; its
			// children produce no output.
			if((nodename.equals("lefthand") || nodename.equals("righthand") || nodename.equals("melody")) && !((Element)node).getAttribute("repeat").equals("")){
				line += ConvSymbolForMultiPart(((Element)node).getAttribute("symbol"),node);
				post_node = nodename;
				P_Node =node;
				last_is_CR = false;
				return;
			}
			/* 記号の空な手の直後のメトロノーム：先頭の80を除く */
			if( (post_node.equals("righthand") || post_node.equals("lefthand"))
			&& ((Element)P_Node).getAttribute("symbol").equals("") && ( ((Element)node).getAttribute("first_node").equals("metronome") )
			){
				// A metronome-first node right after a hand with an empty symbol drops its first
				// pair; if its symbol is a single pair, it writes nothing.
				String Sym_80  = ((Element)node).getAttribute("symbol");
				if(Sym_80.length()>2){
				Sym_80  = Sym_80.substring(2, Sym_80.length());
				line += ConvSymbolForMultiPart(Sym_80,node);
				}
			}
			else if( post_node.equals("CR") && ( ((Element)node).getAttribute("first_node").equals("metronome") )	){
					// After a CR, the first pair of a metronome-first node's symbol is dropped.
					String Sym_80  = ((Element)node).getAttribute("symbol");
					Sym_80  = Sym_80.substring(2, Sym_80.length());
					line += ConvSymbolForMultiPart(Sym_80,node);
			}
			else if(post_node.equals("attribute")
			&&( ((Element)node).getAttribute("word-first").equals("true")
			|| node.getNodeName().equals("metronome")
			) ){
				String sys = ((Element)node).getAttribute("symbol");
				line += ConvSymbolForMultiPart(sys,node);
			}
			//  4.2.5 metronomeの80処理
			else if(post_node.equals("attribute")
			&& ( ((Element)node).getAttribute("first_node").equals("metronome")
			) ){
				// After an attribute, a metronome-first node drops its first pair if it has more
				// than one character. Otherwise a trailing "80" is cut from line.
				String Sym_80  = ((Element)node).getAttribute("symbol");
				if(Sym_80.length()>1){
				Sym_80  = Sym_80.substring(2, Sym_80.length());
				line += ConvSymbolForMultiPart((Sym_80),node);
				}
				else{
				int leng_line = line.length();
				if(leng_line>2
				&& line.substring(leng_line-2,leng_line).equals(("80"))== true){	//行末の80を除く
				line = line.substring(0,leng_line-2);
				}
				}
			}
			else if( (post_node.equals("lefthand") ||	post_node.equals("righthand")) && node.getNodeName().equals("attribute") ){ //左手右手の後にattributeが来る場合の処理
				// If the preceding hand's symbol ends in "43", as "0543" and "0743" do, an
				// attribute that follows gets "40" in front unless it already starts with it; e.g.
				// "4717..." becomes "404717...".
				String hand = ((Element)P_Node).getAttribute("symbol");
				String hd="";
				if(hand.length()>2){
					hd = hand.substring(hand.length()-2, hand.length());
				}
				String Sym3  = ((Element)node).getAttribute("symbol");
				if( hd.equals("43") && Sym3.length()>2 && (!Sym3.substring(0,2).equals("40")) ){
					Sym3 = "40" + Sym3;
				}

				line += ConvSymbolForMultiPart((Sym3),node);

			}
			else if( (post_node.equals("lefthand") || post_node.equals("righthand"))
			&& ((Element)P_Node).getAttribute("symbol").equals("") && !nodename.equals("CR") ){
				// After a hand with an empty symbol, octave_mark below 2 always uses symbol;
				// otherwise symbol0 is used when the hand began after a line break.
				if( parameter.octave_mark < 2 ){
					line += ConvSymbolForMultiPart(symbol,node); 
				}
				else {
					if( last_is_CR ){
						line += ConvSymbolForMultiPart(symbol0,node); 
					}
					else {
						line += ConvSymbolForMultiPart(symbol,node); 
					}
				}
			}
			//$5.1.8
			else if(post_node.equals("CR") && ((Element)P_Node).getAttribute("continue").equals("true")){
				// After a CR marked continue="true", the node writes symbol when octave_mark is
				// below 2 and symbol0 otherwise. A leading "40" that
				// CheckAndAppendThirdPointBeforeNode added is dropped, as rule-3rd-point="true"
				// shows.
				if( parameter.octave_mark < 2 ){
					if( ((Element)node).getAttribute("rule-3rd-point").equals("true") 
						&& symbol.length()>1 && symbol.substring(0,2).equals("40") )
					{
						line += ConvSymbolForMultiPart(symbol.substring(2),node);
					}
					else {
						line += ConvSymbolForMultiPart(symbol,node);
					}
				}
				else {
					if( ((Element)node).getAttribute("rule-3rd-point").equals("true")
						&& symbol0.length()>1 && symbol0.substring(0,2).equals("40") )
					{
						line += ConvSymbolForMultiPart(symbol0.substring(2),node);
					}
					else {
						line += ConvSymbolForMultiPart(symbol0,node);
					}
				}

				//partの直下で行末が0281の場合
				if(node.getParentNode().getParentNode().getNodeName().equals("part") 
				&& (line.length() > 3 && line.substring(line.length() - 3) 
				    .equals(ConvSymbolWithoutLine("0281")))
				){
					line = line.substring(0, line.length() - 3);


					line += ConvSymbolForMultiPart("818080" + symbol,node);
				}
			}
			else if( post_node.equals("beat-group") && nodename.equals("beat-group")
			&& ((Element)node).getAttribute("word-first").equals("true") )
			{
				// A beat-group with word-first right after another beat-group gets "0280" in
				// front.
				line += ConvSymbolForMultiPart(("0280" + symbol),node);
			}
			else if(!post_node.equals("righthand") && !post_node.equals("lefthand")){
				line += ConvSymbolForMultiPart(symbol,node);
			}
			else if( parameter.octave_mark==0 ){
				line += ConvSymbolForMultiPart(symbol,node);
			}
			else if( last_is_CR ){
				line += ConvSymbolForMultiPart(symbol0,node);
			}
			else{
				line += ConvSymbolForMultiPart(symbol,node);
			}
		}

		// Only nodes that have a symbol attribute become the previous node, so the rules above
		// look back to the nearest earlier coded node, not simply the last one visited.
		if ( ((Element)node).hasAttribute("symbol") ) {
			P_Node = node;
			post_node = node.getNodeName();
		}
		if(nodename.equals("note")){
			return;
		}
		//child
		NodeList nodelist1 = node.getChildNodes();
		for(int i=0 ; i<nodelist1.getLength() ; i++){
			Node childnode = nodelist1.item(i);

			if(!((childnode.getNodeName().equals("#text")))){			//テキストノードは処理しない
				GetBrailleCode(childnode,parameter);
			}
		}
	}

	private boolean multipart = false;
	private PageAndLineNumber PALN = new PageAndLineNumber();

	/**
	 * Without multipart paging this is ConvSymbol. With paging, a page header for page
	 * num_line/page_length+1 is written whenever num_line is a multiple of page_length, and the
	 * header counts as a line. With page_length 22, the header for page 2 comes when num_line
	 * reaches 22. An empty message returns before any header is written.
	 */
	public String ConvSymbolForMultiPart(String msg,Node node)
	{
		try{
		if(!multipart){
			return ConvSymbol(msg);
		}
		if(msg.equals("")){
			return "";
		}

		String C_B = "";

		if(num_line%page_length==0){


			C_B = PALN.SetPageHeaderBcode(node,(num_line/page_length)+1,para)
				+newLine;
			num_line++;
		}

		for (int j = 0; j < msg.length(); j++) {
			try{
			// Reads one digit pair per pass, as the second j++ moves to the right digit. A
			// non-digit pair is logged and skipped, and the rest of the message is still
			// converted.
			int cl = Integer.parseInt(String.valueOf(msg.charAt(j++)));
			int cr = Integer.parseInt(String.valueOf(msg.charAt(j)));

			// A pair with both digits below 8 becomes a Bdict cell, and a left digit below 8 with
			// a right digit of 8 or 9 becomes a space. A left digit of 8 or more gives a newline
			// when the right digit is 1, with a header if a page just filled, and a space
			// otherwise.
			if (cl < 8) {
				if (cr < 8) {
					C_B += bd.RefBrailleDic(cl, cr);
				}
				else{
					C_B += " ";
				}
			}
			else{
				if(cr==1){	//改行の場合

					C_B += newLine;
					num_line++;
					if(num_line%page_length==0){


						C_B = C_B
						+ PALN.SetPageHeaderBcode(
							node,(num_line/page_length)+1,para)
							+newLine;
						num_line++;
					}
				}else{
					C_B += " ";
				}
			}}
			catch ( NumberFormatException e ) {
			DbxTools.PrintNodePosition("### Error in ConvSymbolForMultiPart(String msg,Node node) (1st)### ", node);
			System.out.println(", [" + node.getNodeName() + "] <" + msg + ">");
			e.printStackTrace();
			}
		}

		return C_B;
		}
			catch ( ArrayIndexOutOfBoundsException e ) {
			DbxTools.PrintNodePosition("### Error in ConvSymbolForMultiPart(String msg,Node node)  (2nd)### ", node);
			System.out.println(", [" + node.getNodeName() + "] <" + msg + ">");
			e.printStackTrace();
			return "";
			}
	}

	/**
	 * Same digit-pair conversion without page headers. Newlines still raise num_line, and any pair
	 * with a left digit below 8 goes to Bdict. A non-digit character throws NumberFormatException
	 * to the caller.
	 */
	public String ConvSymbol(String msg)
	{
		if(msg.equals("")){
			return "";
		}
		String C_B = "";
		for (int j = 0; j < msg.length(); j++) {
			int cl = Integer.parseInt(String.valueOf(msg.charAt(j++)));
			int cr = Integer.parseInt(String.valueOf(msg.charAt(j)));

			if (cl < 8) {
				C_B += bd.RefBrailleDic(cl, cr);
			}
			else{
				if(cr==1){	//改行の場合
					C_B += newLine;
					num_line++;
				}else{
					C_B += " ";
				}
			}
		}
		return C_B;
	}

	/**
	 * Same conversion as ConvSymbol but leaves num_line alone, so it can be used to build strings
	 * for comparison with line.
	 */
	public String ConvSymbolWithoutLine(String msg)
	{
		if(msg.equals("")){
			return "";
		}
		String C_B = "";
		for (int j = 0; j < msg.length(); j++) {
			int cl = Integer.parseInt(String.valueOf(msg.charAt(j++)));
			int cr = Integer.parseInt(String.valueOf(msg.charAt(j)));

			if (cl < 8) {
				C_B += bd.RefBrailleDic(cl, cr);
			}
			else{
				if(cr==1){	//改行の場合
					C_B += newLine;
				}else{
					C_B += " ";
				}
			}
		}

		return C_B;
	}

	/**
	 * True when a righthand or lefthand is the only or the first element of its name within its
	 * parent; any other node name gives false.
	 */
	private boolean CheckFirstHandInMeasure(Node hand_n)
	{
		String Shand = hand_n.getNodeName();
		if(Shand.equals("lefthand")
		|| Shand.equals("righthand")){
			NodeList hands=((Element)hand_n.getParentNode()).getElementsByTagName(Shand);
			if(hands.getLength()==1) return true;
			Node first_node = hands.item(0);
			if(first_node.isSameNode(hand_n)==true) return true;
			return false;
		}
		else return false;
	}

	/**
	 * For each chord inside a measure of a part, joins the notes' symbol and symbol0 in document
	 * order onto the chord, e.g. "ab" and "cd" give "abcd", and copies the first note's
	 * rule-3rd-point. The notes' attributes are removed, so the output walk writes nothing for
	 * them and keeps the chord as the previous node.
	 */
	private void SetChordCodeSymbol(Document xmldoc)
	{


		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0 ; pp<parts.getLength() ; pp++ ) {
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for( int mm=0 ; mm<measures.getLength() ; mm++ ) {
				NodeList chordList = ((Element)measures.item(mm)).getElementsByTagName("chord");
				for(int i=0 ; i<chordList.getLength() ; i++) {
					//chord
					Node chord = chordList.item(i);
					NodeList noteList = ((Element)chord).getElementsByTagName("note");

					String sym = "",sym0 = "";

					//note
					for(int j=0 ; j<noteList.getLength() ; j++){
						Node note  = noteList.item(j);
						String symbol  = ((Element)note).getAttribute("symbol");
						sym =  sym + symbol;
		/* rule 3rd point のため symbol0 */
						String symbol0  = ((Element)note).getAttribute("symbol0");
						sym0 = sym0 + symbol0;
						((Element)note).removeAttribute("symbol");
						((Element)note).removeAttribute("symbol0");
					}

					((Element)chord).setAttribute("symbol",sym);
					((Element)chord).setAttribute("symbol0",sym0);

					if(noteList.getLength()!=0){
					String third  = ((Element)noteList.item(0)).getAttribute("rule-3rd-point");
					((Element)chord).setAttribute("rule-3rd-point",third);
					}

				}
			}
		}
	}

	/**
	 * Variant of SetChordCodeSymbol that walks every chord in the document directly and doesn't
	 * copy rule-3rd-point.
	 */
	private void SetChordCodeSymbol_Org(Document xmldoc)
	{
		NodeList chordList = xmldoc.getElementsByTagName("chord");

		for(int i=0 ; i<chordList.getLength() ; i++) {
			//chord
			Node chord = chordList.item(i);
			NodeList noteList = ((Element)chord).getElementsByTagName("note");

			String sym = "",sym0 = "";

			//note
			for(int j=0 ; j<noteList.getLength() ; j++){
				Node note  = noteList.item(j);
				String symbol  = ((Element)note).getAttribute("symbol");
				sym =  sym + symbol;
/* rule 3rd point のため symbol0 */
				String symbol0  = ((Element)note).getAttribute("symbol0");
				sym0 = sym0 + symbol0;
				((Element)note).removeAttribute("symbol");
				((Element)note).removeAttribute("symbol0");

			}
			((Element)chord).setAttribute("symbol",sym);
			((Element)chord).setAttribute("symbol0",sym0);
		}
	}

	/**
	 * Numbers each part's measures in sequence (num_seq), and also rewrites "number" when
	 * measure_num is below 5. A multiple-rest of N measures is then either spelled out (multi_rest
	 * 0) or folded into one measure (multi_rest 1). The N measures must exist after it, and with
	 * mode 0 each needs a rest.
	 */
	private void SetMultiRest(Document xmldoc,exec_paramter para)
	{
		//通し番号を付加する。
		NodeList parts=xmldoc.getElementsByTagName("part");

		for(int i0=0 ; i0<parts.getLength(); i0++){
			Node part = parts.item(i0);
			NodeList measures = ((Element)part).getElementsByTagName("measure");

			int n = 1;
			for(int i=0 ; i<measures.getLength(); i++){
				Node measure = measures.item(i);
				((Element)measure).setAttribute("num_seq",String.valueOf(i+n));
				if(para.measure_num<5){						//小節番号を通し番号に変更
					((Element)measure).setAttribute("number",String.valueOf(i+n));
				}

				NodeList multi_rests = ((Element)measure).getElementsByTagName("multiple-rest");
				if(multi_rests.getLength()!=0){
					int num_measure = Integer.parseInt(multi_rests.item(0).getFirstChild().getNodeValue());
					// Mode 0 puts a type "whole" element before the first rest of this measure and
					// the next N-1 measures, then removes the multiple-rest element.
					if(para.multi_rest==0){
						for(int j=0; j<num_measure; j++){
							Node whole = xmldoc.createElement("type");
							whole.appendChild(xmldoc.createTextNode("whole"));
							Node mes = measures.item(i+j);
							NodeList rests = ((Element)mes).getElementsByTagName("rest");
							Node rest = rests.item(0);
							rest.getParentNode().insertBefore(whole,rest);
						}
						Node multi_r = multi_rests.item(0);
						multi_r.getParentNode().removeChild(multi_r);
					}

					if(para.multi_rest==1){
						// Mode 1 adds N-1 to the numbering offset and removes the following
						// measures, keeping the barlines of the last one. E.g. N=4 at index 2 with
						// offset 1: this measure is 3, three measures are removed and the next one
						// is numbered 7.
						n += (num_measure-1);
						for(int j=1; j<num_measure-1; j++){
							Node mes = measures.item(i+1);
							mes.getParentNode().removeChild(mes);
						}
						Node mes = measures.item(i+1);

						NodeList mel0s = ((Element)measure).getElementsByTagName("melody");
						NodeList melfs = ((Element)mes).getElementsByTagName("melody");

						/* 削除する小節の小節線を残す小節に移す */
						for(int m=0;m<melfs.getLength();m++){
							NodeList bars = ((Element)melfs.item(m)).getElementsByTagName("barline");
							if(bars.getLength()!=0){
								Node bar = bars.item(0);
								bar.getParentNode().removeChild(bar);
								if(!((Element)bar).getAttribute("d-start").equals("0")){
									mel0s.item(m).appendChild(bar);
								}
								else{					//小節の先頭の小節線は先頭に入れる
								Node mel0 = mel0s.item(m);
									mel0.insertBefore(bar,mel0.getFirstChild());
								}
							}
						}
						mes.getParentNode().removeChild(mes);
					}
				 }
			}
		}
	}

	/**
	 * Runs the coding pipeline in a fixed order, printing timing and writing a snapshot XML file
	 * to exec_paramter.dirpath after most steps. The order matters: numbering comes before
	 * restructuring, which reads num_seq, and note symbols come before SetChordCodeSymbol gathers
	 * them. Line breaking and paging come last, and the page count is stored in num_page.
	 */
	public void SetBrailleCodeSymbol(Document xmldoc,exec_paramter parameter)
	{

		long start = System.currentTimeMillis();
		long end = start;


		if( 2==2 && parameter.CountElement==1) {
			System.out.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
			OctalDictionary od = new OctalDictionary();
			od.CountElement(xmldoc);
			System.out.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
		}




		// Sets num_seq, which ArrangeStructureForBraille needs to find the first measure.
		SetMultiRest(xmldoc,parameter);	


		if(2!=0){
			end = System.currentTimeMillis();
			OutputFile(exec_paramter.dirpath + "temp_m00_aafteSetMultiRest.xml",xmldoc);
			System.out.println("== ## after  ## SetMultiRest <" + (end-start) + ">");
			start = end;
		}
		System.gc();

		ArrangeStructureForBraille(xmldoc,parameter);

		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## ArrangeStructureForBraille <" + (end-start) + ">");
			start = end;
		}
		if(2>1){
			OutputFile(exec_paramter.dirpath + "temp_m00_afteArrangeStructureForBraille.xml",xmldoc);
		}
				

		SetTieInChord(xmldoc,parameter);				//和音の全ての音にあるタイを、和音全体のタイ一つにまとめる。

		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetTieInChord <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m01a_SetTieInChord.xml",xmldoc);
		}
		System.gc();

		PartialInAccordProcess pap = new PartialInAccordProcess();
		pap.PatialInAccord(xmldoc,parameter);
		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## PatialInAccord <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m01b_PatialInAccord.xml",xmldoc);
		}


		
		TremoloDoubleAndPostArticulationProcess tbp = new TremoloDoubleAndPostArticulationProcess();
		tbp.MakeTremoloDouble(xmldoc,parameter);
		tbp.PostArticulationProcess(xmldoc, parameter);

		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## TremoloDoubleProcess <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m01c_TremoloDoubleProcess.xml",xmldoc);
		}

		LineReconstruction LR = new LineReconstruction();
		LR.MakingBeatGroupWithoutSymCodeCollection(xmldoc,parameter);
		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## MakingBeatGroupWithoutSymCodeCollection <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m01h_MakingBeatGroupWithoutSymCodeCollection.xml",xmldoc);
		}
		System.gc();

		LR.ReconstructMeasuresInLine(xmldoc,parameter);

		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## ReconstructMeasuresInLine <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m01l_ReconstructMeasuresInLine.xml",xmldoc);
		}
		System.gc();

		Node firstnode = xmldoc.getDocumentElement();
		// Resets the hand flags so the symbol pass starts as if no hand had been seen.
		SetGetBrailleCodeSymbol();
		SetBrailleCodeSymbol(firstnode,parameter);
		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetBrailleCodeSymbol <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m01s_afterSetBrailleCodeSymbol2.xml",xmldoc);
		}
		System.gc();

		SetChordCodeSymbol(xmldoc);			//和音の各音の記号をつないで和音ノードに設定
		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetChordCodeSymbol <" + (end-start) + ">");
			start = end;
			OutputFile(exec_paramter.dirpath + "temp_m02_afteSetChordCodeSymbol.xml",xmldoc);
		}

		//SIDMの生成
		if( exec_paramter.nedo==true ){
			SIDM_Generation sidm1 = new SIDM_Generation();
			sidm1.reconstruction(xmldoc,parameter);
		}

		System.gc();
		LR.SymCodeCollectionOnBeatGroup(xmldoc,parameter);
		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## MakingBeatGroup <" + (end-start) + ">");
			start = end;
		}
		if(2>1){
			OutputFile(exec_paramter.dirpath + "temp_m04_afterMakingBeatGroup.xml",xmldoc);
		}
		System.gc();

		// Line breaking runs after SymCodeCollectionOnBeatGroup, which works on the symbols set by
		// the passes above.
		LR.SetNewline_Multi2Part(xmldoc,parameter); //改行点の設定

		if(2!=0){
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetNewline <" + (end-start) + ">");
			start = end;
		}
		if(2>1){
			OutputFile(exec_paramter.dirpath + "temp_m04_afterSetNewline.xml",xmldoc);
		}
		System.gc();

		parameter.num_page = LR.PageLength();

	}

	/**
	 * Note-type names with the value code for a beat-unit; several types share a code, so the code
	 * alone doesn't tell them apart.
	 */
	private static final String[][] type = {
		{"16th",	"57"},
		{"whole",	"57"},
		{"half",	"53"},
		{"32nd",	"53"},
		{"quarter",	"17"},
		{"64th",	"17"},
		{"eighth",	"13"}
	};

	/**
	 * Hand-tracking flags shared by both walks; lasthand_is_multi starts true, so the first hand
	 * resets the octave state.
	 */
	private boolean lasthand_is_right=false;
	private boolean lasthand_is_multi=true;
	private boolean cur_hand_is_right=false;
	private boolean cur_hand_is_multi=false;
	private boolean last_is_CR = false;
	/**
	 * Number of melodies seen so far in the current hand, reset by each righthand or lefthand.
	 */
	private int num_melody = 0;



	/**
	 * Puts the hand flags back to their starting values.
	 */
	public void SetGetBrailleCodeSymbol()
	{
		lasthand_is_right=false;
		lasthand_is_multi=true;
		cur_hand_is_right=false;
		cur_hand_is_multi=false;
		last_is_CR = false;
	}

	/**
	 * Returns the nearest ancestor named n among the five closest ancestors, or null.
	 */
	private Node GetNode(Node node,String n)
	{
		Node nd = node.getParentNode();
		if( nd.getNodeName().equals( n)) {
			return nd;
		}

		nd = nd.getParentNode();
		if( nd.getNodeName().equals( n)) {
			return nd;
		}

		nd = nd.getParentNode();
		if( nd.getNodeName().equals( n)) {
			return nd;
		}

		nd = nd.getParentNode();
		if( nd.getNodeName().equals( n)) {
			return nd;
		}

		nd = nd.getParentNode();
		if( nd.getNodeName().equals( n)) {
			return nd;
		}

		return null;

	}

	/**
	 * The one note object used for every note, so its octave state carries from note to note until
	 * a reset below.
	 */
	OctalNote OctalNoteW = new OctalNote();
	/**
	 * Visits nodes in document order and writes symbol and symbol0 codes. Harmony-group,
	 * word-abbr, word-full, title, note and score-part nodes return before their children are
	 * visited. Every other node, text nodes included, passes its children on, and text nodes fall
	 * through to the last branch, which does nothing for them.
	 */
	public void SetBrailleCodeSymbol(Node node,exec_paramter parameter)
	{

		String nodename = node.getNodeName();

		//$5.7.1
		if(parameter.octave_mark > 0){
			//変数の更新
			if(nodename.equals("righthand")){
				num_melody = 0;
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = true;
			}
			if(nodename.equals("lefthand")){
				num_melody = 0;
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = false;
			}

			if(nodename.equals("righthand")
			|| nodename.equals("lefthand")){
				lasthand_is_multi = cur_hand_is_multi;	//現hand_flagをlasthand_flagに写す
				NodeList melodies = ((Element)node).getElementsByTagName("melody");
				if(melodies.getLength()>1){
					cur_hand_is_multi = true;
				}
				else{cur_hand_is_multi = false;}
				//左右が替わった場合
				if((lasthand_is_right && !cur_hand_is_right)
				|| (!lasthand_is_right && cur_hand_is_right)){ lasthand_is_multi = true;}
				if(lasthand_is_multi){ //オクターブ記号の状態をリセット
					OctalNoteW.octavezero();
				}
			}

			if(nodename.equals("melody")){
				num_melody++;
				if(num_melody>1){ lasthand_is_multi = true; }
				if(lasthand_is_multi){
					OctalNoteW.octavezero();
				}
			}
		}

		// Each melody starts the note object afresh; a "pickup" melody is started from its first
		// note.
		if(nodename.equals("melody")){
			if(((Element)node).hasAttribute("pickup")){
				NodeList notes = ((Element)node).getElementsByTagName("note");
				if(notes.getLength()>0){
					OctalNoteW.initOnPickup(notes.item(0));
				}
				else{
					OctalNoteW.part_init();
				}
			}
			else{
				OctalNoteW.part_init();
			}

		}
		if(nodename.equals("in-accord-b")){
			OctalNoteW.part_init();
			OctalNoteW.octavezero();
		}
		if(nodename.equals("in-accord-e")){
			OctalNoteW.part_init();
			OctalNoteW.octavezero();
		}

		ots.setParam(parameter);			//点字辞書のオプション設定

		// A harmony-group gets no symbol here and clears the dynamic and ending flags.
		if ( node.getNodeName().equals("harmony-group")) {
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			return ;
		}
		else if ( node.getNodeName().equals("word-abbr")) {
			// A word-abbr gets "43" in front of its coded text and the third-point check; a
			// word-abbr with no text gets no attributes.
			String word = "";
			if( node.getFirstChild()!=null ){
				String wd = node.getFirstChild().getNodeValue();
				word = cnv.AlphabetAndDownNumber2BrailleSymbol(wd);

			}
			if( word.length()!=0 ){
				word = "43" + word;
				word = CheckAndAppendThirdPointBeforeNode(word);
				((Element)node).setAttribute("symbol",word);
				((Element)node).setAttribute("symbol0",word);
					OctalNoteW.octavezero();
			}
			return ;

		}
		else if ( node.getNodeName().equals("word-full")) {

			String word = "";
			if( node.getFirstChild()!=null ){
				String wd = node.getFirstChild().getNodeValue();
				// A single trailing space is cut, but only from text longer than one character.
				if ( wd.length() > 1 && wd.substring(wd.length() - 1)
                        .equals(" ")) {
					wd = wd.substring(0, wd.length() - 1);
				}

				word = cnv.AlphabetAndDownNumber2BrailleSymbol(wd);
			}

			if( word.length()!=0 ){

				// In the part-level attribute, the first word gets "04" in front and "8080" after
				// it, and later words get seven "80" pairs in front and "8080" after. Elsewhere an
				// s66 "first" word gets "66" in front and an e66 "last" word gets "6680" after.
				if (node.getParentNode().getNodeName().equals(
						"attribute") && node.getParentNode().getParentNode().
						getNodeName().equals("part")) {
					NodeList words = ((Element) node.getParentNode()).
							getElementsByTagName("word-full");
					if (words.item(0).isSameNode(node)) {
						word = "04" + word + "8080";
					} else {
						word = "80808080808080" + word;
						word += "8080";
					}
				} else {

					if (((Element) node).getAttribute("s66").equals("first")) {

						word = "66" + word;
					}
					if (((Element) node).getAttribute("e66").equals("last")) {
						word += "6680";
					}

					last_is_dynamic_mark = false;
					last_is_ending_mark = false;

				}
					// Dynamic and ending flags were cleared in the in-measure branch, so only a
					// pending hand mark can add "40" here.
					word = CheckHandAndAppendThirdPointBeforeNode(word);
				((Element) node).setAttribute("symbol", word);
				((Element) node).setAttribute("symbol0", word);

				OctalNoteW.octavezero();
			}
			return;

		} else if (node.getNodeName().equals("title"))

		{
			if (node.getFirstChild() != null) {
				// The title is uppercased and coded, with tags when type="braille", then gets five
				// "80" pairs in front and "8181" after; a title with no text gets an empty symbol.
				title = node.getFirstChild().getNodeValue().toUpperCase();

				if (((Element) node).getAttribute("type").equals("braille")) {
					title = cnv.Sentence2BrailleWithTag(title);
				}
				else {
					title = cnv.Sentence2Braille(title);
				}

				title = "8080808080" + title + "8181";
				if (title.length() != 0) {
					((Element) node).setAttribute("symbol", title);
				}
			} else {
				((Element) node).setAttribute("symbol", "");
			}
			return ;
		}

		else if ( node.getNodeName().equals("note")) {
			String Nline = "";
			// The note's code goes through the third-point check. symbol is written only if
			// non-empty, and symbol0 comes from Nline0, which already carries the same prefix.
			Nline = GetNoteSymbol(node, OctalNoteW, parameter);

			Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			if( Nline.length()!=0 ){
				((Element)node).setAttribute("symbol",Nline);
			}
			if( Nline0.length()!=0 ){
				((Element)node).setAttribute("symbol0",Nline0);
			}
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			
			if(this.rule_3rd_point) {
				((Element)node).setAttribute("rule-3rd-point", "true");
			}

			return;

		} else if (node.getNodeName().equals("score-part"))

		{
			return;
		}
		else if (node.getNodeName().equals("attribute")) {
			// An attribute whose grandparent isn't a measure, such as one at part level, gets four
			// "80" pairs. One inside a hand gets no symbol of its own.
			if (!node.getParentNode().getParentNode().getNodeName().equals(
					"measure")) {
				((Element) node).setAttribute("symbol", "80808080");
			}
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} else if (node.getNodeName().equals("beat-unit")) {

			// Writes onto the parent (metronome) element, whose own dictionary code was set
			// earlier in the walk. It puts the note-value code, "40" per beat-unit-dot and "66" in
			// front of it; e.g. a dotted quarter gives "174066"+Sym. An unknown type adds no value
			// code.
			String note8 = node.getFirstChild().getNodeValue();
			String note_sy = "";
			NodeList beat_unit_dots = ((Element)node.getParentNode()).getElementsByTagName("beat-unit-dot");

			for( int k=0 ; k<7 ; k++){
				if( note8.equals(type[k][0]) ) {
					note_sy = type[k][1];
					break;
				}
			}

			for( int k=0 ; k<beat_unit_dots.getLength() ; k++ ){
				note_sy = note_sy + "40";
			}

			String Sym  = ((Element)node.getParentNode()).getAttribute("symbol");
			String Sym0  = ((Element)node.getParentNode()).getAttribute("symbol0");

			Sym = note_sy + "66" + Sym;
			Sym0 = note_sy + "66" + Sym0;

			// Inside an attribute only symbol changes. Elsewhere symbol gets an "80" in front, and
			// symbol0 gets one only when a hand mark came just before.
			if (node.getParentNode().getParentNode().getNodeName().
					equals("attribute") ){
				((Element)node.getParentNode()).setAttribute("symbol",Sym);

			} else {

				((Element)node.getParentNode()).setAttribute("symbol","80"+Sym);
				if (this.last_is_hand_mark) {
					((Element)node.getParentNode()).setAttribute("symbol0","80"+Sym0);
				} else {
					((Element)node.getParentNode()).setAttribute("symbol0",Sym0);
				}
			}
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} else if (node.getNodeName().equals("per-minute")) {

			String Sym = ((Element)node.getParentNode()).getAttribute("symbol");
			String Sym0 = ((Element)node.getParentNode()).getAttribute("symbol0");

			if(node.hasChildNodes()){
				// Spaces are removed and the number gets "47" and its digit code after the
				// parent's symbols; text that isn't a number adds nothing. symbol then gets
				// "8080", and symbol0 gets it only outside an attribute.
				String per_m = node.getFirstChild().getNodeValue();
				per_m = per_m.replaceAll(" ","");
				String per_m_sy = "";

				OctalSymbol OS = new OctalSymbol();
				try{
				  per_m_sy = "47"+OS.Num2BrailleSymbol(Integer.parseInt(per_m));


				  Sym = Sym + per_m_sy;
				  Sym0 = Sym0 + per_m_sy;

				}catch(NumberFormatException e){}
			}

			((Element)node.getParentNode()).setAttribute("symbol",Sym+"8080");

			if (!node.getParentNode().getParentNode().getNodeName().
					equals("attribute")) {
				((Element)node.getParentNode()).setAttribute("symbol0",Sym0+"8080");
			}

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			last_is_hand_mark = false;

		} else if (node.getNodeName().equals("beats")) {
			Element p0 = (Element) node;
			String m = p0.getAttribute("number");
			if (!m.equals("")) {
				// Stored for the beat-type branch, which codes the time signature from it.
				beats = Integer.parseInt(p0.getAttribute("number"));
			}
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			last_is_hand_mark = false;

		} else if (node.getNodeName().equals("beat-type")) {
			// Writes "47", the beats digits and the lowered beat-type digits onto the parent time
			// element; e.g. 3/4 gives "47"+code(3)+down(4). When the fourth ancestor is a measure,
			// dan 2 adds the third-point check and "80" is added; an empty number writes nothing.
			Element p0 = (Element) node;
			String n = p0.getAttribute("number");
			String Nline = "";
			if (!n.equals("")) {
				beattype = Integer.parseInt(n);
				Nline += "47";
				Nline += cnv.Num2BrailleSymbol(beats) + cnv.
						Num2DownBrailleSymbol(beattype);

				if(node.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().
					equals("measure")){
	if (parameter.dan == 2) {
		Nline = CheckAndAppendThirdPointBeforeNode(Nline);
	}

	Nline+= "80";

				}


			}
			if (Nline.length() != 0) {
				((Element)node.getParentNode()).setAttribute("symbol",Nline);
			}
		}
		else if ( node.getNodeName().equals("righthand")) {
			String Nline = "";
			String Nline_0 = "";
			// dan_t chooses the right hand's layout: a dummy right hand gives -1, but a missing or
			// dummy left hand forces 1. The first righthand in a measure gets the measure number,
			// plus "0543" and the hand-mark flag in two-staff layout. Later righthands get "80",
			// and a dummy gets "".
			int dan_t = parameter.dan;
			if(((Element)node).getAttribute("type").equals("dummy")){
				dan_t = -1;
			}
			Node mes=node.getParentNode();
			NodeList L = ((Element)mes).getElementsByTagName("lefthand");
			if(L.getLength()==0){
				dan_t = 1;
			}
			else if(((Element)L.item(0)).getAttribute("type").equals("dummy")){
					dan_t =  1;
			}
			if(this.CheckFirstHandInMeasure(node)){
				if (dan_t == 2) {
					Nline = this.getOctalMeasureNumber(node, parameter);
					Nline += "0543";
					Nline_0 = Nline;
					this.last_is_hand_mark = true;
				} else if (dan_t == 1) {
					Nline = this.getOctalMeasureNumber(node, parameter);
					Nline_0 = Nline;
				}
				OctalNoteW.octavezero();

			}
			else{
				if (dan_t == 2) {
					Nline = "80";
				} else if (dan_t == 1) {
					Nline = "80";
				}
			}
			((Element)node).setAttribute("symbol",Nline);
			((Element)node).setAttribute("symbol0",Nline_0);

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;

		}
		else if ( node.getNodeName().equals("lefthand")) {
			String Nline = "";
			String Nline_0 = "";
			// A dummy left hand gives 1, and a missing or dummy right hand gives -1. In two-staff
			// layout the first lefthand gets a blank as wide as the number plus "0743". Alone (-1)
			// it gets the actual measure number, and with dan_t 1 it gets nothing, since the right
			// hand holds the number.
			int dan_t = parameter.dan;
			if(((Element)node).getAttribute("type").equals("dummy")){
				dan_t = 1;
			}
			Node mes=node.getParentNode();
			NodeList L = ((Element)mes).getElementsByTagName("righthand");
			if(L.getLength()==0){
				dan_t = -1;
			}
			else if(((Element)L.item(0)).getAttribute("type").equals("dummy")){
				dan_t =  -1;
			}

			if(this.CheckFirstHandInMeasure(node)){
				if (dan_t == 2) {
					Nline = this.getOctalMeasureNumber(node, parameter);
					Nline += "0743";
					Nline_0 = Nline;
					this.last_is_hand_mark = true;
				} else if (dan_t == -1) {
					Nline = this.getOctalMeasureNumberHand(node, parameter);
					Nline_0 = Nline;
				}
				else{
					Nline = "";
				}
				OctalNoteW.octavezero();
			}
			else{
				if (dan_t == 2) {
					Nline = "80";
				} else if (dan_t == -1) {
					Nline = "80";
				}
				else{
					Nline = "";
				}
			}
			((Element)node).setAttribute("symbol",Nline);
			((Element)node).setAttribute("symbol0",Nline_0);

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} else {
			// Looks up a code by node name and then by the node's first text value unless it is a
			// newline; a non-empty text result replaces the name result. Rule "1" (dynamic) and
			// "11" (ending) reset the octave state and set their flag after the third-point check,
			// so the next node gets "40" in front; rule "2" only resets the octave state.
			String Nline = "";
			String henkanrule = "null";
			if (!node.getNodeName().equals("#text")) {

				//ノード名から記号を取得
				henkanrule = ots.rule(node.getNodeName());
				Nline = ots.NodeName2BrailleSymbol(node.getNodeName());
				String Nline_0 = Nline;
				if( !Nline.equals("")){
					if( henkanrule.equals("1") ) {
						((Element)node).setAttribute("rule-3rd-point","dynamic");
						OctalNoteW.octavezero();
						// Clearing the dynamic flag before the check means a dynamic directly
						// after another dynamic gets no "40", while a pending hand or ending mark
						// still adds it.
						last_is_dynamic_mark = false;
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark = true;
						last_is_ending_mark = false;
					} else if( henkanrule.equals("11") ) {
						OctalNoteW.octavezero();
						last_is_ending_mark = false;
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark = false;
						last_is_ending_mark = true;
					} else{
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark = false;
						last_is_ending_mark = false;
					}
					if(this.rule_3rd_point) {
						((Element)node).setAttribute("rule-3rd-point", "true");
					}
					if( henkanrule.equals("2") ) {
						OctalNoteW.octavezero();
					}

				}

				//テキストの値から記号を取得
				if (node.hasChildNodes() && node.getFirstChild().getNodeValue() != null && !node.getFirstChild().getNodeValue().equals("\n")
				) {
					henkanrule = ots.rule(node.getFirstChild().getNodeValue());

					Nline = ots.NodeName2BrailleSymbol(node.getFirstChild().getNodeValue());
					// Nline_0 is taken before the third-point check, so symbol0 of these nodes
					// never carries the added "40".
					Nline_0 = Nline;
					if( !Nline.equals("")){
						if( henkanrule.equals("1") ) {
							((Element)node).setAttribute("rule-3rd-point","dynamic");
							OctalNoteW.octavezero();
							last_is_dynamic_mark = false;
							Nline = CheckAndAppendThirdPointBeforeNode(Nline);
							last_is_dynamic_mark = true;
							last_is_ending_mark = false;
						} else if( henkanrule.equals("11") ) {
							OctalNoteW.octavezero();
							last_is_ending_mark = false;
							Nline = CheckAndAppendThirdPointBeforeNode(Nline);
							last_is_dynamic_mark = false;
							last_is_ending_mark = true;
						} else{
							Nline = CheckAndAppendThirdPointBeforeNode(Nline);
							last_is_dynamic_mark = false;
							last_is_ending_mark = false;
						}
						if(this.rule_3rd_point) {
							((Element)node).setAttribute("rule-3rd-point", "true");
						}
						if( henkanrule.equals("2") ) {
							OctalNoteW.octavezero();
						}

					}
				}

				if(! Nline_0.equals("") && Nline_0.length() != 0){
					((Element)node).setAttribute("symbol0",Nline_0);
				}
				if(! Nline.equals("") && Nline.length() != 0){
					((Element)node).setAttribute("symbol",Nline);
				}

			}
		}

		// Children are visited in order, which is what lets the beat-unit and per-minute branches
		// build on the metronome's symbol written just before.
		NodeList nodelist1 = node.getChildNodes();
		for(int i=0 ; i<nodelist1.getLength() ; i++){
			Node childnode = nodelist1.item(i);

				SetBrailleCodeSymbol(childnode,parameter);
		}
	}

	/**
	 * Writes the DOM to the file through a default Transformer, replacing any earlier snapshot; a
	 * TransformerException is printed and the pipeline continues.
	 */
	private void OutputFile(String strFileName, Document doc)
	{
		try{
			TransformerFactory tfactory = TransformerFactory.newInstance();

			Transformer transformer = tfactory.newTransformer();

			File outfile = new File(strFileName);

			transformer.transform(new DOMSource(doc), new StreamResult(outfile));
		}catch(TransformerException e){
			e.printStackTrace();
		}
	}
}
