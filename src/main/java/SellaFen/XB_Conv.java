/*
 * Turns a parsed score document into braille text in two phases that share this object's state.
 * SetBrailleCodeSymbol(Document, ...) first reshapes the tree: it handles multiple rests, moves
 * attributes, barlines and harmony groups, merges chord ties and runs passes from helper classes.
 * It then walks every node and stores digit-pair strings in each node's "symbol" and "symbol0"
 * attributes, where symbol0 is the form used after a line break. GetBrailleCode(Document, ...) has
 * to run later on the same tree. For each node it picks one of the two strings, based on the node
 * emitted before it, and turns each pair into a braille cell, a space or a line break. The
 * last-mark flags, the hand-tracking flags, the shared OctalNote and the output buffer all carry
 * from node to node, so document order matters.
 */
package SellaFen;

import JaldeLia.Bdict;
import JaldeLia.DbxTools;
import JaldeLia.OctalDictionary;
import JaldeLia.OctalNote;
import JaldeLia.OctalSymbol;
import JaldeLia.PageAndLineNumber;
import JaldeLia.TremoloDoubleAndPostArticulationProcess;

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

class XB_Conv {
	   
	   /**
	    * Filled by the "title" branch of the symbol walk: the upper-cased title converted to digit
	    * pairs, wrapped in five "80" pairs in front and "8181" behind.
	    */
	   private String title = new String();  //楽譜のタイトル
	   /**
	    * Read from a "beats" node's number attribute and used by the next "beat-type" node, so
	    * beats must come before beat-type in document order.
	    */
	   private int    beats;             //拍子 
	   /**
	    * Parsed from a "beat-type" node's number attribute and written below the beats value with
	    * Num2DownBrailleSymbol.
	    */
	   private int    beattype;          //拍子the type 
	   /**
	    * Lookup for node names, articulations and their rule codes. setParam is called on every
	    * visit of the symbol walk, so lookups use the current parameters.
	    */
	   OctalDictionary ots = new OctalDictionary();
	   /**
	    * Static, so every instance shares it. GetBrailleCode sets the page length and page on it,
	    * and the converters map each pair below 8 through RefBrailleDic.
	    */
	   private static Bdict	bd			= new Bdict();
	   /**
	    * Set by GetNoteSymbol to the note whose pitch string it has just started. Multiple rests,
	    * and abbreviated chord notes other than type "2", leave it unchanged.
	    */
	   Node kaigyoNode = null;
		public int TI = 0;
	   /**
	    * One-shot flags. A dynamic (rule "1"), an ending mark (rule "11") or a two-staff hand
	    * prefix sets one. CheckAndAppendThirdPointBeforeNode clears all three when it prefixes
	    * "40" to the next string.
	    */
	   boolean last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true
	   boolean last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
	   boolean last_is_hand_mark  = false; //最後の親ノードがhand orsussyu のとき true
	   /**
	    * Number and letter converter used for measure numbers, tuplet digits, words and time
	    * signatures.
	    */
	   OctalSymbol cnv = new OctalSymbol();

		/**
		 * Emitted for every pair whose first digit is 8 or more and whose second digit is 1. In
		 * the multipart path each one also counts as an output line.
		 */
		public static String newLine = System.getProperty("line.separator");

	public void setTI(int ti)
	{
		TI = ti;
	}
		   // 直前に生成した小節番号の点字列
		   private String pre_measure_number = "";
		   /**
		    * Builds a blank of the same width as the last measure number: one "80" (a space) per
		    * two digits. A stored "123480" gives "808080".
		    */
		   private String getPreMeasureSpace() {
			   String space = "";
			   for (int i=0;i<pre_measure_number.length()/2;i++) {
				   space += "80";
			   }
			   return space;
		   }
		   private String getPreMeasureNumber() {
			   return pre_measure_number;
		   }
		   /**
		    * Computes the number string for a hand and keeps it in pre_measure_number. For a left
		    * hand in two-staff layout (dan 2) both the stored and the returned value become a run
		    * of "80" of the same width, so the left line is indented under the right hand's
		    * number. For example, six digits give "808080".
		    */
		   private String getOctalMeasureNumber( Node node,exec_paramter par) {
			   //取り敢えず8点記号を附して小節番号をブレイル記号に変換
			   String retBraille = pre_measure_number = getOctalMeasureNumberHand(node, par);
			   if(node.getNodeName().equals("lefthand") && par.dan==2) {
				   
				   	// Counts digits, not cells: each cell takes two characters, so the loop runs
				   	// num/2 times.
				   	int num = pre_measure_number.length();
					pre_measure_number = "";
					for (int i = 0; i < num / 2; i++) {
						pre_measure_number += "80";
					} return pre_measure_number;
			   }
			   return retBraille;
		   }
		   
		   /**
		    * The node's parent must be an element whose "number" attribute parses as an integer,
		    * or parseInt throws. The measure_num mode chooses the form: 0 or unknown gives "", 1
		    * and 5 give the number, 2 gives number-1, 3 and 6 put "47" before the number, and 4
		    * puts "47" before number-1. Every non-empty form ends with "80". For example, measure
		    * 12 in mode 4 gives "47" + Num2BrailleSymbol(11) + "80".
		    */
		   private String getOctalMeasureNumberHand( Node node,exec_paramter par) {
				// An "end" node gets no number. The check comes before the parent lookup, so such
				// a node needs no numbered parent.
				if(node.getNodeName().equals("end")) {
					return "";
				}
				Node measure;
				measure = node.getParentNode();
				String number = ((Element) measure).getAttribute("number");
				int num = Integer.parseInt(number);

				if ((par.measure_num == 0)) { //無し
					return "";
				}else 	if ((par.measure_num == 1)) {
					return cnv.Num2BrailleSymbol(num) + "80"; //数字を変換
				}else 	if ((par.measure_num == 2)) {
					return cnv.Num2BrailleSymbol(num-1) + "80"; //数字を変換
				}else 	if ((par.measure_num == 3)) {
					return "47"+cnv.Num2BrailleSymbol(num) + "80"; //数字を変換
				}else 	if ((par.measure_num == 4)) {
					return "47"+cnv.Num2BrailleSymbol(num-1) + "80"; //数字を変換
				}else 	if ((par.measure_num == 5)) {
					return (cnv.Num2BrailleSymbol(num)+ "80"); //数字を変換
				}else 	if ((par.measure_num == 6)) {
					return "47"+cnv.Num2BrailleSymbol(num) + "80"; //数字を変換
				}
				return "";
		   }
		   
		   /**
		    * 直前の呼び出しで記号列の先頭に3点を付加したかどうか
		    */
		   private boolean rule_3rd_point   = false;
		   
		   // 強弱記号・手の記号・終止記号の直後に続く記号列には先頭に3点を付加する
		   private String CheckAndAppendThirdPointBeforeNode(String NextSm){
		        // Cleared on every call, so after a call the flag tells only whether this call
		        // added the prefix.
		        rule_3rd_point = false;
			   // With no pending dynamic, hand or ending mark the string passes through unchanged
			   // and the flags stay as they are.
			   if (!last_is_dynamic_mark &&
			       !last_is_hand_mark &&
			   	   !last_is_ending_mark){
				  
				  return NextSm;
			   }
			   // The pending marks are consumed here even when no prefix is added below.
			   last_is_dynamic_mark = false;
			   last_is_hand_mark    = false;
			   last_is_ending_mark  = false;
			   // NextSm must be non-empty, because charAt(0) throws on "". A string that already
			   // starts with '0' gets no extra "40".
			   if (NextSm.charAt(0) == '0') return NextSm; //既に頭尾に3点あり
			   rule_3rd_point = true;
			   // Nline0 gets the same prefix. This matches the note's continuation form only when
			   // GetNoteSymbol has just filled Nline0. Other callers change whatever the last note
			   // left there.
			   Nline0 =("40")+ Nline0; //強音記号の次に3点を付加する
			   return ("40") + NextSm; //強音記号の次に3点を付加する 
			   
		   }
		   /**
		    * Variant used for full words: it reacts only to the hand flag, leaves rule_3rd_point
		    * and Nline0 alone, and clears all three flags when the hand flag was set.
		    */
		   private String CheckHandAndAppendThirdPointBeforeNode(String NextSm){
			   if (last_is_hand_mark  ){
				   last_is_dynamic_mark = false;
				   last_is_hand_mark    = false;
				   last_is_ending_mark  = false;
				   if (NextSm.charAt(0) == '0') return NextSm; //既に頭尾に3点あり
	
				   return ("40") + NextSm; //強音記号の次に3点を付加する  
				}
				return NextSm;

		   }
		   /**
		    * Continuation form built next to the main string in GetNoteSymbol. It is copied from
		    * Nline after the accidental, so it lacks the octave mark based on getToct and the
		    * finger symbol. It has its own octave mark from getToct0, except for chords, which
		    * copy Nline.
		    */
		   private String Nline0  = "";

		   /**
		    * Builds the note's digit string in a fixed order: bowing, phrase slur start, tuplet,
		    * fifth-point mark, ornament, grace or pitch prefix, articulations, accidental, octave,
		    * stem, note value, dots, finger, slurs, glissando, tie, tremolo, fermata, phrase slur
		    * end. note is the shared OctalNoteW, so its octave state carries over from earlier
		    * notes. Returns the main string and leaves the continuation form in Nline0.
		    */
		   private String GetNoteSymbol(Node node,
		                                OctalNote note,
		                                exec_paramter para){
			   String Nline ="";
			   // Reset so that an early return for a multiple rest leaves no continuation form,
			   // and the caller then writes no symbol0.
			   Nline0 = "";
			   note.setChordType(para.ChordType);
			   note.changeNote(node); //ノートのオクタルオブジェクトの構築
			   
			   Nline = note.getMultiRest();
			   // A non-empty multiple-rest string is the whole result. None of the parts below are
			   // added.
			   if(!Nline.equals("")) return Nline;
			   
			   Nline = Nline + note.getTechnicalSymbolBow();
			   Nline = Nline + note.getSlurStartPhrase();
			   // Tuplet number: 3 adds "60". 1 to 9 adds "07", the digit in lower form, then "40".
			   // 10 to 99 adds both digits, so 12 gives "07" + down(1) + down(2) + "40". Values of
			   // 100 or more add nothing.
			   int rp = note.getRenpu();
			   if (rp == 3) {
			    Nline = Nline + "60";
			   }
			   else 
			   if (rp != 0)
			   if (rp < 10) {
			    Nline = Nline + "07"+cnv.Num2DownBrailleSymbol(rp)+"40"
			    ;
			   }
			   else if (rp > 9 && rp < 100) {
			       Nline = Nline + "07"+cnv.Num2DownBrailleSymbol(rp/10) + cnv.Num2DownBrailleSymbol(rp%10)+"40";
			   }
			   
			   // An odd fifthPoint setting marks notes whose parent is a "forward" node with "02".
			   if(
					   (para.fifthPoint%2 == 1) 
					   && node.getParentNode().getNodeName().equals("forward")
					   
					   ) {
				   Nline = Nline+"02";
			   }
			   Nline = Nline + note.getOrnamentSymbol();
			   // Grace type 1 adds a slash symbol chosen by getTypeGraceSlash ("none" adds
			   // nothing, "start" and any other value pick different entries). Type 2 adds the
			   // plain grace symbol. Only non-grace notes get the pitch prefix from getPitchDisc.
			   int gra = note.getGrace();
			   if (gra == 1) {
				   String type_grace_slash = note.getTypeGraceSlash();
				   if(type_grace_slash.equals("none")) {
					   ;
				   }else if(type_grace_slash.equals("start")) {
					   Nline = Nline +ots.NodeName2BrailleSymbol("grace-slash-start");
				   }else {
					   Nline = Nline +ots.NodeName2BrailleSymbol("grace-slash");
				   }
			   }else if (gra == 2){
				   Nline = Nline + ots.NodeName2BrailleSymbol("grace");
					
			   }else {
				   Nline = Nline + note.getPitchDisc();	   
			   }
			  
			   
			   String articula[] = note.getArt();
			   String articula_type[] = note.getArtType();
			   
			   // Stops at the first null name or at max_num_articu. Names that the dictionary
			   // cannot map come back null and are skipped.
			   for (int ar=0; (articula[ar]) != null && (ar<note.max_num_articu); ar++){
				   String o_ref = ots.NodeArticulationName2BrailleSymbol(articula[ar],articula_type[ar]);
			       if (o_ref !=null) {
			    	   Nline = Nline + o_ref;
					}
				}
				/**
				   变化記号 
				*/
				if(node.getParentNode().getNodeName().equals("chord")
						&& !((Element)node).getAttribute("abrr").equals("")
						&& !((Element)node).getAttribute("abrr").equals("1")
				   ) {
					String abbr_type = ((Element)node).getAttribute("abrr");
					if(abbr_type.equals("2")) {
						
					   String ac = note.getAcc();
					   if (ac != null){
					    Nline = Nline + ots.NodeName2BrailleSymbol(ac);
					   }
					   Nline0 = Nline;
					   kaigyoNode = node;

					   // The octave digit is written after a "0". Values of 10 or more write the
					   // ones digit twice, so 13 gives "0303". A note with the stem flag gets no
					   // octave mark here.
					   int to = note.getToct();
					   if (to!=0 && (note.checkStem()==false)) {
					    if(to<10){
						    Nline = Nline + "0" + String.valueOf(to);
						}else{
						    Nline = Nline + "0" + String.valueOf(to%10)+ "0" +String.valueOf(to%10);
						}
						
					   }
					   int to0 = note.getToct0();
					   // Chord notes reuse the main string as their continuation form. Rests get
					   // no octave mark. Other notes get the octave from getToct0.
					   if(note.checkChord()) {
						   //和音の場合は Nline0 = Nline
						   Nline0 = Nline;
					   }else if(!note.checkRest()) {
						   //休符以外

							if(to<10){
								Nline0 = Nline0 + "0" + String.valueOf(to0);
							}else{
							    Nline0 = Nline0 + "0" + String.valueOf(to0%10)+ "0" +String.valueOf(to0%10);
							}
					   }

					   String c_note = note.getTNote();
					   // The abbreviated form writes the note value twice, in both strings.
					   Nline  = Nline  + c_note + c_note;
					   Nline0 = Nline0 + c_note + c_note;
					}

				}else {
				   String ac = note.getAcc();
				   if (ac != null){
				    Nline = Nline + ots.NodeName2BrailleSymbol(ac);
				   }
				   
				   // Everything up to and including the accidental is shared. From here the two
				   // strings get separate octave marks.
				   Nline0 = Nline;
				   kaigyoNode = node;


				   int to = note.getToct();
				  
				   // Same octave encoding as above, so 5 gives "05" and 12 gives "0202".
				   if (to!=0 && (note.checkStem()==false)) {
				    if(to<10){
					    Nline = Nline + "0" + String.valueOf(to);
					}else{
					    Nline = Nline + "0" + String.valueOf(to%10)+ "0" +String.valueOf(to%10);
					}

				   }
				   int to0 = note.getToct0();
				   if(note.checkChord()) {
					   //和音の場合は Nline0 = Nline
					   Nline0 = Nline;
				   }else if(!note.checkRest()) {
					   //休符以外

						if(to0<10){
							Nline0 = Nline0 + "0" + String.valueOf(to0);
						}else{
						    Nline0 = Nline0 + "0" + String.valueOf(to0%10)+ "0" +String.valueOf(to0%10);
						}
				   }
				   // With the stem flag set, "07" replaces the octave mark, and the shared note's
				   // octave state is reset so the following note does not build on this pitch.
				   if ((note.checkStem()==true)) {
					   Nline  = Nline  + "07";
					   Nline0 = Nline0 + "07";
					   // 最高音が指定されたら音符の高さを0にリセットする
					   OctalNoteW.octavezero();
				   }

				   Nline = Nline + note.getTNote();
				   Nline0 = Nline0 + note.getTNote();
				}
			   
			   // One "40" per dot in both strings, so a double-dotted note ends in "4040".
			   int dot = note.getDot();
			   if (dot != 0){
			       for (int ii=0; ii<dot; ii++){
			                Nline = Nline + "40"; //付点
			                Nline0 = Nline0 + "40"; //付点
			                
					}
				}
			   // Only the main string carries the finger symbol. From here on every suffix goes
			   // into both strings.
			   Nline = Nline + note.getTechnicalSymbolFinger();
			   Nline = Nline + note.getSlurNext();

			   Nline0 = Nline0 + note.getSlurNext();

			   Nline = Nline + note.getSlurStart();
			   Nline0 = Nline0 + note.getSlurStart();

			   Nline = Nline + note.getSlurStop();
			   Nline0 = Nline0 + note.getSlurStop();
			   
			   // Glissando adds "0110". Tie type 1 adds "0111" and type 2 adds "0511". Other tie
			   // values add nothing.
			   if(note.getGlissando()) {

				   Nline = Nline  + "0110"; 
				   Nline0 = Nline0+ "0110"; 
			   }
			   
			   int ti = note.getTie();
			   if (ti== 1) {

				   Nline = Nline + "0111"; 
				   Nline0 = Nline0 + "0111";  
			   }
			   else if (ti== 2) {
				   Nline = Nline + "0511";  
				   Nline0 = Nline0 + "0511"; 
			   }
			   Nline = Nline + note.getTremoloSingle();
			   
			   Nline0 = Nline0 + note.getTremoloSingle();
			   
			   Nline = Nline + note.getFermata();
			   Nline = Nline + note.getSlurStopPhrase();
			   Nline0 = Nline0 + note.getFermata();
			   Nline0 = Nline0 + note.getSlurStopPhrase();
			   
			   return Nline;
		   }
		   
		   /**
		    * Same construction as GetNoteSymbol, with two differences: there is no
		    * chord-abbreviation branch, and grace notes also get the pitch prefix. The octave for
		    * Nline0 is chosen by testing getToct, not getToct0.
		    */
		   private String GetNoteSymbol_Org(Node node,
	                OctalNote note,
	                exec_paramter para){
			   String Nline ="";
			   Nline0 = "";
			   note.setChordType(para.ChordType);
			   note.changeNote(node); //ノートのオクタルオブジェクトの構築
			   
			   Nline = note.getMultiRest();
			   if(!Nline.equals("")) return Nline;
			   
			   Nline = Nline + note.getTechnicalSymbolBow();
			   Nline = Nline + note.getSlurStartPhrase();
			   int rp = note.getRenpu();
			   if (rp == 3) {
			    Nline = Nline + "60";
			   }
			   else 
			   if (rp != 0)
			   if (rp < 10) {
			    Nline = Nline + "07"+cnv.Num2DownBrailleSymbol(rp)+"40"
			    ;
			   }
			   else if (rp > 9 && rp < 100) {
			       Nline = Nline + "07"+cnv.Num2DownBrailleSymbol(rp/10) + cnv.Num2DownBrailleSymbol(rp%10)+"40";
			   }
			   
			   if(
					   (para.fifthPoint%2 == 1) 
					   && node.getParentNode().getNodeName().equals("forward")
					   
					   ) {
				   Nline = Nline+"02";
			   }
			   Nline = Nline + note.getOrnamentSymbol();
			   int gra = note.getGrace();
			   if (gra == 1) {
				   String type_grace_slash = note.getTypeGraceSlash();
				   if(type_grace_slash.equals("none")) {
					   ;
				   }else if(type_grace_slash.equals("start")) {
					   Nline = Nline +ots.NodeName2BrailleSymbol("grace-slash-start");
				   }else {
					   Nline = Nline +ots.NodeName2BrailleSymbol("grace-slash");
				   }
			   }else if (gra == 2){
				   Nline = Nline + ots.NodeName2BrailleSymbol("grace");
					
			   }
			   
			   Nline = Nline + note.getPitchDisc();
			   String articula[] = note.getArt();
			   String articula_type[] = note.getArtType();
			   
			   for (int ar=0; (articula[ar]) != null && (ar<note.max_num_articu); ar++){
				   String o_ref = ots.NodeArticulationName2BrailleSymbol(articula[ar],articula_type[ar]);
			       if (o_ref !=null) {
			    	   Nline = Nline + o_ref;
					}
				}
				/** 
				   变化記号 
				*/
			   String ac = note.getAcc();
			   if (ac != null){
			    Nline = Nline + ots.NodeName2BrailleSymbol(ac);
			   }
			   
			   Nline0 = Nline;
			   kaigyoNode = node;


			   int to = note.getToct();
			  
			   // Octave marks use the same "0"+digit encoding as GetNoteSymbol, with the ones
			   // digit written twice for values of 10 or more.
			   if (to!=0 && (note.checkStem()==false)) {
			    if(to<10){
				    Nline = Nline + "0" + String.valueOf(to);
				}else{
				    Nline = Nline + "0" + String.valueOf(to%10)+ "0" +String.valueOf(to%10);
				}

			   }
			   int to0 = note.getToct0();
			   if(note.checkChord()) {
				   //和音の場合は Nline0 = Nline
				   Nline0 = Nline;
			   }else if(!note.checkRest()) {
				   //休符以外

					if(to<10){
						Nline0 = Nline0 + "0" + String.valueOf(to0);
					}else{
					    Nline0 = Nline0 + "0" + String.valueOf(to0%10)+ "0" +String.valueOf(to0%10);
					}
			   }
			   if ((note.checkStem()==true)) {
				   Nline  = Nline  + "07";
				   Nline0 = Nline0 + "07";
				   // 最高音が指定されたら音符の高さを0にリセットする
				   OctalNoteW.octavezero();
			   }

			   Nline = Nline + note.getTNote();
			   Nline0 = Nline0 + note.getTNote();
			   
			   int dot = note.getDot();
			   if (dot != 0){
			       for (int ii=0; ii<dot; ii++){
			                Nline = Nline + "40"; //付点
			                Nline0 = Nline0 + "40"; //付点
			                
					}
				}
			   Nline = Nline + note.getTechnicalSymbolFinger();
			   Nline = Nline + note.getSlurNext();

			   Nline0 = Nline0 + note.getSlurNext();

			   Nline = Nline + note.getSlurStart();
			   Nline0 = Nline0 + note.getSlurStart();

			   Nline = Nline + note.getSlurStop();
			   Nline0 = Nline0 + note.getSlurStop();
			   if(note.getGlissando()) {

				   Nline = Nline  + "0110"; 
				   Nline0 = Nline0+ "0110"; 
			   }
			   
			   int ti = note.getTie();
			   if (ti== 1) {

				   Nline = Nline + "0111"; 
				   Nline0 = Nline0 + "0111";  
			   }
			   else if (ti== 2) {
				   Nline = Nline + "0511";  
				   Nline0 = Nline0 + "0511"; 
			   }
			   Nline = Nline + note.getTremoloSingle();
			   
			   Nline0 = Nline0 + note.getTremoloSingle();
			   
			   Nline = Nline + note.getFermata();
			   Nline = Nline + note.getSlurStopPhrase();
			   Nline0 = Nline0 + note.getFermata();
			   Nline0 = Nline0 + note.getSlurStopPhrase();
			   
			   return Nline;
		   }
		   /**
		    * Returns "" unless given a harmony-group. Otherwise it joins the group's own "braille"
		    * attribute with that of every child that is not a text node, in child order. Those
		    * children are cast to Element.
		    */
		   private String GetHarmony(Node node){
			    if (!node.getNodeName().equals("harmony-group")){
			        return "";
			    }
			    String h_buf = "";
			    
			    
			    h_buf = ((Element)node).getAttribute("braille");
			    int j;
			    String Att;
			    NodeList HarmonyList = node.getChildNodes();
			    for (j=0; j<HarmonyList.getLength(); j++){
					Node Harmony = HarmonyList.item(j);  
					if (Harmony.getNodeName().equals("#text")) continue;
					Att = ((Element)Harmony).getAttribute("braille");
					if (Att != null) {
					    h_buf += Att;
					}
			    }
			  
			     return h_buf;
		   }

		   // 各小節の左右の手の点字文字数を数えて属性に記録する
		   private void CountCharInHand(Document xmldoc) {
			   // For every measure in every part, counts the digits in the first righthand and
			   // first lefthand subtrees. NumBChar is digits/2 because each cell takes two digits.
			   // The measure gets the larger hand's counts. For example, 14 and 20 digits give
			   // hands 7 and 10 and a measure value of 10. Each measure must contain both hands.
			   NodeList parts = xmldoc.getElementsByTagName("part");
			   for (int pp=0;pp<parts.getLength();pp++) {
				   NodeList MeasureList = ((Element)parts.item(pp)).getElementsByTagName("measure");
				   for (int j=0;j<MeasureList.getLength();j++) {
					   Node Measure = MeasureList.item(j);
					   NodeList RHandL = ((Element)Measure).getElementsByTagName("righthand");
					   Node nd = RHandL.item(0);
					   initCountCharInHand();
					   CountCharInHand(nd);
					   ((Element)nd).setAttribute("NumBChar", String.valueOf(num_char/2));
					   // Keep the right hand's totals, because the shared counters are reset for
					   // the left hand.
					   int RNum = num_char;
					   int RNumC = num_char_continue;

					   NodeList LHandL = ((Element)Measure).getElementsByTagName("lefthand");
					   nd = LHandL.item(0);
					   initCountCharInHand();
					   CountCharInHand(nd);
					   ((Element)nd).setAttribute("NumBChar", String.valueOf(num_char/2));
					   int LNum = num_char;
					   int Num = LNum;
					   int LNumC = num_char_continue;
					   int NumC = LNumC;
					   // 左右のうち多い方を小節の文字数とする
					   if (Num < RNum) {
						   Num = RNum;
					   }
					   if (NumC < RNumC) {
						   NumC = RNumC;
					   }
					   ((Element)nd.getParentNode()).setAttribute("NumBChar", String.valueOf(Num/2));
					   ((Element)nd.getParentNode()).setAttribute("NumBCharC", String.valueOf(NumC/2));
				   }
			   }
		   }

		   /**
		    * Running totals for one hand. initCountCharInHand must reset them before each hand is
		    * counted.
		    */
		   private int num_char = 0;
		   private int num_char_continue = 0;
		   private int num_node = 0;

		   private void initCountCharInHand() {
			   num_char = 0;
			   num_node = 0;
			   num_char_continue = 0;
		   }

		   // 2つ目の記号付きノードは symbol0、それ以降は symbol の長さを続き行の文字数に加える
		   private void CountCharInHand(Node hand) {
			   // Recursively adds every node's "symbol" length to num_char. The continuation count
			   // skips the first node that has a symbol, takes the second node's symbol0 and takes
			   // every later node's symbol. For example, a hand "80", then note A ("1234", symbol0
			   // "12"), then note B ("5656") gives 10 and 6. Nodes with an empty symbol do not
			   // advance num_node.
			   String Name = hand.getNodeName();
			   if (Name.equals("")) return;
			   if (Name.equals("#text")) return;
			   String at = ((Element)hand).getAttribute("symbol");
			   String atc = ((Element)hand).getAttribute("symbol0");
			   int iat = at.length();
			   int iatc = atc.length();
			   num_char += iat;
			   if (num_node == 1) {
				   num_char_continue += iatc;
			   }
			   if (num_node > 1) {
				   num_char_continue += iat;
			   }
			   if (iat != 0) {
				   num_node++;
			   }
			   NodeList childL = hand.getChildNodes();
			   if (childL.getLength() == 0) return;
			   for (int i=0;i<childL.getLength();i++) {
				   CountCharInHand(childL.item(i));
			   }
		   }

		   // #text 以外の直前の兄弟ノードを探す（最大10個まで）
		   private Node SearchPrevNode(Node node) {
			   // Walks back over at most ten siblings and skips text nodes. Returns null when the
			   // start of the parent is reached or only text was found in those ten steps.
			   Node prev = node;
			   for (int k=0;k<10;k++) {
				   prev = prev.getPreviousSibling();
				   if (prev == null) return null;
				   if (!prev.getNodeName().equals("#text")) return prev;
			   }
			   return null;
		   }

		   /**
		    * Reshapes each part in place for braille order: the first attribute, the tempo mark,
		    * the opening words, division marks, barlines, repeat symbols and harmony groups. It
		    * then marks measures that start a new line with restart="true". The NodeLists are
		    * live, so removing or moving a node changes their indexes. That is why several loops
		    * step their index back.
		    */
		   private void ArrangeStructureForBraille(Document xmldoc,exec_paramter parameter) {
			   System.currentTimeMillis();
			   NodeList PartsList = xmldoc.getElementsByTagName("part");
			   for (int i0=0;i0<PartsList.getLength();i0++) {
				   Node part = PartsList.item(i0);
				   // 最初の属性ノードを小節の前、または各手の先頭へ移す
				   NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
				   // Each part must contain at least one attribute element, because att_1 is used
				   // without a null check.
				   Node att_1 = AttributeList.item(0);
				   Node att_2 = null;
				   Node me_1 = att_1.getParentNode();
				   // Only an attribute in measure 1 is moved. For multipart selections other than
				   // 0 and 2, the right hand gets it and the left hand gets a deep copy, and a
				   // dummy hand gets none. Otherwise it goes in front of the measure.
				   if (((Element)me_1).getAttribute("number").equals("1")) {
					   me_1.removeChild(att_1);
					   if (parameter.multipart_selection != 0 && parameter.multipart_selection != 2) {
						   att_2 = att_1.cloneNode(true);
						   Node hand = ((Element)me_1).getElementsByTagName("righthand").item(0);
						   if (!((Element)hand).getAttribute("type").equals("dummy")) {
							   hand.insertBefore(att_1, hand.getFirstChild());
						   }
						   hand = ((Element)me_1).getElementsByTagName("lefthand").item(0);
						   if (!((Element)hand).getAttribute("type").equals("dummy")) {
							   hand.insertBefore(att_2, hand.getFirstChild());
						   }
					   } else {
						   me_1.getParentNode().insertBefore(att_1, me_1);
					   }
				   }
				   // 第1小節の速度記号を調号（無ければ拍子記号）の前へ移す
				   NodeList MetroList = ((Element)part).getElementsByTagName("metronome");
				   if (MetroList.getLength() != 0) {
					   Node metro_1 = MetroList.item(0);
					   Node mesu = metro_1;
					   // Climbs at most ten levels from the metronome to its measure.
					   for (int i=0;i<10;i++) {
						   mesu = mesu.getParentNode();
						   if (mesu.getNodeName().equals("measure")) break;
					   }
					   LineReconstruction LR = new LineReconstruction();
					   if (((Element)mesu).getAttribute("number").equals("1")) {
						   // Puts the tempo mark in front of the key signature in the moved
						   // attribute, or in front of the time signature when there is no key.
						   // With neither it stays where it is.
						   Node time = LR.GetFirstNodeByName(att_1, "key");
						   if (time == null) {
							   time = LR.GetFirstNodeByName(att_1, "time");
						   }
						   if (time != null) {
							   metro_1.getParentNode().removeChild(metro_1);
							   time.getParentNode().insertBefore(metro_1, time);
						   }
					   }
				   }
				   // 第1小節冒頭の謳い文句を属性ノードへ移す
				   NodeList measures = ((Element)part).getElementsByTagName("measure");
				   // Only for multipart selections 0 and 2. The uppercase test uses the first
				   // character of the first word-full in measure 1 for every word. Text whose
				   // first character is unchanged by toUpperCase counts as uppercase.
				   if (measures.getLength() != 0 && (parameter.multipart_selection == 0 || parameter.multipart_selection == 2)) {
					   Node measure_1st = measures.item(0);
					   NodeList word_fulls = ((Element)measure_1st).getElementsByTagName("word-full");
					   if (word_fulls.getLength() > 0) {
						   Node cur_node = att_1.getFirstChild();
						   Node wd_fnode = word_fulls.item(0).getFirstChild();
						   if (wd_fnode != null) {
							   String wd_a = wd_fnode.getNodeValue();
							   if (wd_a.length() > 0) {
								   String wd = wd_a.substring(0, 1);
								   String wdu = wd.toUpperCase();
								   for (int m=0;m<word_fulls.getLength();m++) {
									   Node word = word_fulls.item(m);
									   SlurProcess sl = new SlurProcess();
									   String hand = sl.getHandName(word);
									   String y = ((Element)word).getAttribute("default-y");
									   boolean up = false;
									   // A missing or non-numeric default-y counts as not above
									   // the staff.
									   try {
										   int u = Integer.parseInt(y);
										   if (u > 0) up = true;
									   } catch (NumberFormatException e) {
									   }
									   // A word moves when it starts at time 0 in the right hand
									   // above the staff and the first text is capitalised, or
									   // whenever it is italic.
									   if ((((Element)word).getAttribute("d-start").equals("0") && wd.equals(wdu)
											   && hand.equals("righthand") && up)
											   || ((Element)word).getAttribute("font-style").equals("italic")) {
										   String e66 = ((Element)word).getAttribute("e66");
										   // When the moved word has no "e66" end mark, the next
										   // word in the measure is marked s66="first" so the
										   // quoted run restarts there. Any existing s66 value is
										   // kept.
										   if (e66.equals("") && m < word_fulls.getLength()-1) {
											   Node word1 = word_fulls.item(m+1);
											   String s66_1 = ((Element)word1).getAttribute("s66");
											   if (s66_1.equals("")) {
												   ((Element)word1).setAttribute("s66", "first");
											   }
										   }
										   word.getParentNode().removeChild(word);
										   att_1.insertBefore(word, cur_node);
										   // The moved word is no longer in measure 1, so the live
										   // list shrinks and the same index must be read again.
										   m--;
									   }
								   }
							   }
						   }
					   }
				   }
				   // 分け記号を直前のノードの末尾へ移す
				   LineReconstruction LR = new LineReconstruction();
				   NodeList MeasureList = ((Element)part).getElementsByTagName("measure");
				   for (int j=0;j<MeasureList.getLength();j++) {
					   Node measure = MeasureList.item(j);
					   NodeList buwakes = ((Element)measure).getElementsByTagName("buwake");
					   for (int i=0;i<buwakes.getLength();i++) {
						   Node buwake = buwakes.item(i);
						   // Each division mark gets the measure's duration as both start and end.
						   // This needs a measure_duration element in the measure.
						   String dur = ((Element)LR.GetFirstNodeByName(measure, "measure_duration")).getAttribute("dur");
						   ((Element)buwake).setAttribute("d-start", dur);
						   ((Element)buwake).setAttribute("d-end", dur);
						   Node pre_melody = SearchPrevNode(buwake);
						   // Without a previous element sibling the remaining marks of this
						   // measure are left where they are.
						   if (pre_melody == null) break;
						   buwake.getParentNode().removeChild(buwake);
						   // The mark stays inside the measure, so the live list keeps its length
						   // and i is not adjusted.
						   pre_melody.appendChild(buwake);
					   }
				   }
				   // 小節線を手の先頭または末尾へ移す
				   for (int j=0;j<MeasureList.getLength();j++) {
					   Node measure = MeasureList.item(j);
					   NodeList barlines = ((Element)measure).getElementsByTagName("barline");
					   if (barlines.getLength() != 0) {
						   int e = 0;
						   for (int i=0;i<barlines.getLength()-e;i++) {
							   Node barline = barlines.item(i);
							   // Barlines of type "none" are deleted. The index steps back because
							   // the live list shrinks.
							   if (((Element)barline).getAttribute("type").equals("none")) {
								   barline.getParentNode().removeChild(barline);
								   i--;
							   } else {
								   Node melody = barline.getParentNode();
								   if (melody.getNodeName().equals("melody")) {
									   Node hand = melody.getParentNode();
									   NodeList measure_duration_list = ((Element)measure).getElementsByTagName("measure_duration");
									   Node measure_duration = measure_duration_list.item(0);
									   String dur = ((Element)measure_duration).getAttribute("dur");
									   String DStart = ((Element)barline).getAttribute("d-start");
									   // A barline at time 0 moves to the start of its hand, after
									   // the hand's first attribute if it has one, and the measure
									   // is marked to restart.
									   if (DStart.equals("0")) {
										   NodeList att_list = ((Element)hand).getElementsByTagName("attribute");
										   if (att_list.getLength() == 0) {
											   melody.removeChild(barline);
											   hand.insertBefore(barline, hand.getFirstChild());
										   } else {
											   melody.removeChild(barline);
											   hand.insertBefore(barline, att_list.item(0).getNextSibling());
										   }
										   ((Element)measure).setAttribute("restart", "true");
									   } else if (DStart.equals(dur)) {
										   if (j < MeasureList.getLength()-1) {
											   Node next_measure = MeasureList.item(j+1);
											   ((Element)next_measure).setAttribute("restart", "true");
										   }
										   melody.removeChild(barline);
										   hand.appendChild(barline);
										   i--;
									   }
								   }
							   }
						   }
						   // sym-repeat を sym-type 名の要素に置き換える
						   NodeList sym_repeats = ((Element)measure).getElementsByTagName("sym-repeat");
						   for (int s=0;s<sym_repeats.getLength();s++) {
							   Node sym_repeat = sym_repeats.item(s);
							   String sym_name = ((Element)sym_repeat).getAttribute("sym-type");
							   Node sym = xmldoc.createElement(sym_name);
							   sym_repeat.getParentNode().appendChild(sym);
							   sym_repeat.getParentNode().removeChild(sym_repeat);
							   s--;
						   }
					   }
				   }
				   // 和音記号を手の中（末尾の小節線の前）へ移す
				   NodeList harmonies = ((Element)part).getElementsByTagName("harmony-group");
				   // Harmony groups must be direct children of their measure. They go to the left
				   // hand, or to the right hand when the left hand is a dummy.
				   for (int i=0;i<harmonies.getLength();i++) {
					   Node harmony = harmonies.item(i);
					   Node measure = harmony.getParentNode();
					   NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
					   Node hand = lefts.item(0);
					   if (((Element)hand).getAttribute("type").equals("dummy")) {
						   NodeList rights = ((Element)measure).getElementsByTagName("righthand");
						   hand = rights.item(0);
					   }
					   NodeList barlines = ((Element)hand).getElementsByTagName("barline");
					   boolean hm_sw = true;
					   int num_bar = barlines.getLength();
					   if (num_bar != 0) {
						   Node bar = barlines.item(num_bar-1);
						   String dur = ((Element)LR.GetFirstNodeByName(hand.getParentNode(), "measure_duration")).getAttribute("dur");
						   // When the hand's last barline sits at the measure's end, the group
						   // goes in front of it. Otherwise it is appended, so it stays ahead of
						   // the closing barline.
						   if (((Element)bar).getAttribute("d-start").equals(dur)) {
							   hm_sw = false;
						   }
					   }
					   measure.removeChild(harmony);
					   if (hm_sw) {
						   hand.appendChild(harmony);
					   } else {
						   System.out.println("@@@@@ = " + barlines.getLength() + ", name = " + barlines.item(0).getNodeName());
						   Node barline = barlines.item(barlines.getLength()-1);
						   barline.getParentNode().insertBefore(harmony, barline);
					   }
				   }
				   // The first measure and every measure that holds a key or time signature
				   // restart a line.
				   if (measures.getLength() != 0) {
					   ((Element)measures.item(0)).setAttribute("restart", "true");
				   }
				   // 調号・拍子記号のある小節は改めて書き始める
				   for (int i=0;i<measures.getLength();i++) {
					   Node measure = measures.item(i);
					   NodeList attributes_measure = ((Element)measure).getElementsByTagName("attribute");
					   if (attributes_measure.getLength() != 0) {
						   int time_key = 0;
						   for (int j=0;j<attributes_measure.getLength();j++) {
							   Node att = attributes_measure.item(j);
							   NodeList keys = ((Element)att).getElementsByTagName("key");
							   NodeList times = ((Element)att).getElementsByTagName("time");
							   time_key += keys.getLength() + times.getLength();
						   }
						   if (time_key != 0) {
							   ((Element)measure).setAttribute("restart", "true");
						   }
					   }
				   }
			   }
		   }

		   /**
		    * Variant of the restructuring pass with these differences: the tempo mark goes only in
		    * front of a key signature, which must exist. Words move without the default-y test or
		    * the s66 marking. Barlines are handled in the same loop as division marks, under any
		    * parent, without the index step-back after appending. There is no sym-repeat
		    * replacement.
		    */
		   private void ArrangeStructureForBraille_Org(Document xmldoc,exec_paramter parameter) {
			   System.currentTimeMillis();
			   NodeList PartsList = xmldoc.getElementsByTagName("part");
			   for (int i0=0;i0<PartsList.getLength();i0++) {
				   Node part = PartsList.item(i0);
				   NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
				   Node att_1 = AttributeList.item(0);
				   Node att_2 = null;
				   Node me_1 = att_1.getParentNode();
				   if (((Element)me_1).getAttribute("number").equals("1")) {
					   me_1.removeChild(att_1);
					   if (parameter.multipart_selection != 0 && parameter.multipart_selection != 2) {
						   att_2 = att_1.cloneNode(true);
						   Node hand = ((Element)me_1).getElementsByTagName("righthand").item(0);
						   if (!((Element)hand).getAttribute("type").equals("dummy")) {
							   hand.insertBefore(att_1, hand.getFirstChild());
						   }
						   hand = ((Element)me_1).getElementsByTagName("lefthand").item(0);
						   if (!((Element)hand).getAttribute("type").equals("dummy")) {
							   hand.insertBefore(att_2, hand.getFirstChild());
						   }
					   } else {
						   me_1.getParentNode().insertBefore(att_1, me_1);
					   }
				   }
				   NodeList MetroList = ((Element)part).getElementsByTagName("metronome");
				   if (MetroList.getLength() != 0) {
					   Node metro_1 = MetroList.item(0);
					   Node mesu = metro_1;
					   for (int i=0;i<10;i++) {
						   mesu = mesu.getParentNode();
						   if (mesu.getNodeName().equals("measure")) break;
					   }
					   LineReconstruction LR = new LineReconstruction();
					   if (((Element)mesu).getAttribute("number").equals("1")) {
						   metro_1.getParentNode().removeChild(metro_1);
						   Node time = LR.GetFirstNodeByName(att_1, "key");
						   time.getParentNode().insertBefore(metro_1, time);
					   }
				   }
				   NodeList measures = ((Element)part).getElementsByTagName("measure");
				   if (measures.getLength() != 0 && (parameter.multipart_selection == 0 || parameter.multipart_selection == 2)) {
					   Node measure_1st = measures.item(0);
					   NodeList word_fulls = ((Element)measure_1st).getElementsByTagName("word-full");
					   if (word_fulls.getLength() != 0) {
						   Node cur_node = att_1.getFirstChild();
						   // The first word-full in measure 1 must have a non-empty text child, or
						   // this line throws.
						   String wd = word_fulls.item(0).getFirstChild().getNodeValue().substring(0, 1);
						   String wdu = wd.toUpperCase();
						   for (int m=0;m<word_fulls.getLength();m++) {
							   Node word = word_fulls.item(m);
							   SlurProcess sl = new SlurProcess();
							   String hand = sl.getHandName(word);
							   if ((((Element)word).getAttribute("d-start").equals("0") && wd.equals(wdu)
									   && hand.equals("righthand"))
									   || ((Element)word).getAttribute("font-style").equals("italic")) {
								   word.getParentNode().removeChild(word);
								   att_1.insertBefore(word, cur_node);
								   m--;
							   }
						   }
					   }
				   }
				   LineReconstruction LR = new LineReconstruction();
				   NodeList MeasureList = ((Element)part).getElementsByTagName("measure");
				   for (int j=0;j<MeasureList.getLength();j++) {
					   Node measure = MeasureList.item(j);
					   NodeList buwakes = ((Element)measure).getElementsByTagName("buwake");
					   for (int i=0;i<buwakes.getLength();i++) {
						   Node buwake = buwakes.item(i);
						   String dur = ((Element)LR.GetFirstNodeByName(measure, "measure_duration")).getAttribute("dur");
						   ((Element)buwake).setAttribute("d-start", dur);
						   ((Element)buwake).setAttribute("d-end", dur);
						   Node pre_melody = SearchPrevNode(buwake);
						   if (pre_melody == null) break;
						   buwake.getParentNode().removeChild(buwake);
						   pre_melody.appendChild(buwake);
					   }
					   NodeList barlines = ((Element)measure).getElementsByTagName("barline");
					   for (int i=0;i<barlines.getLength();i++) {
						   Node barline = barlines.item(i);
						   if (((Element)barline).getAttribute("type").equals("none")) {
							   barline.getParentNode().removeChild(barline);
							   i--;
						   } else {
							   Node melody = barline.getParentNode();
							   Node hand = melody.getParentNode();
							   NodeList measure_duration_list = ((Element)measure).getElementsByTagName("measure_duration");
							   Node measure_duration = measure_duration_list.item(0);
							   String dur = ((Element)measure_duration).getAttribute("dur");
							   String DStart = ((Element)barline).getAttribute("d-start");
							   if (DStart.equals("0")) {
								   NodeList att_list = ((Element)hand).getElementsByTagName("attribute");
								   if (att_list.getLength() == 0) {
									   melody.removeChild(barline);
									   hand.insertBefore(barline, hand.getFirstChild());
								   } else {
									   melody.removeChild(barline);
									   hand.insertBefore(barline, att_list.item(0).getNextSibling());
								   }
								   ((Element)measure).setAttribute("restart", "true");
							   } else if (DStart.equals(dur)) {
								   if (j < MeasureList.getLength()-1) {
									   Node next_measure = MeasureList.item(j+1);
									   ((Element)next_measure).setAttribute("restart", "true");
								   }
								   melody.removeChild(barline);
								   hand.appendChild(barline);
							   }
						   }
					   }
				   }
				   NodeList harmonies = ((Element)part).getElementsByTagName("harmony-group");
				   for (int i=0;i<harmonies.getLength();i++) {
					   Node harmony = harmonies.item(i);
					   Node measure = harmony.getParentNode();
					   NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
					   Node hand = lefts.item(0);
					   if (((Element)hand).getAttribute("type").equals("dummy")) {
						   NodeList rights = ((Element)measure).getElementsByTagName("righthand");
						   hand = rights.item(0);
					   }
					   NodeList barlines = ((Element)hand).getElementsByTagName("barline");
					   boolean hm_sw = true;
					   int num_bar = barlines.getLength();
					   if (num_bar != 0) {
						   Node bar = barlines.item(num_bar-1);
						   String dur = ((Element)LR.GetFirstNodeByName(hand.getParentNode(), "measure_duration")).getAttribute("dur");
						   if (((Element)bar).getAttribute("d-start").equals(dur)) {
							   hm_sw = false;
						   }
					   }
					   measure.removeChild(harmony);
					   if (hm_sw) {
						   hand.appendChild(harmony);
					   } else {
						   System.out.println("@@@@@ = " + barlines.getLength() + ", name = " + barlines.item(0).getNodeName());
						   Node barline = barlines.item(barlines.getLength()-1);
						   barline.getParentNode().insertBefore(harmony, barline);
					   }
				   }
				   if (measures.getLength() != 0) {
					   ((Element)measures.item(0)).setAttribute("restart", "true");
				   }
				   for (int i=0;i<measures.getLength();i++) {
					   Node measure = measures.item(i);
					   NodeList attributes_measure = ((Element)measure).getElementsByTagName("attribute");
					   if (attributes_measure.getLength() != 0) {
						   int time_key = 0;
						   for (int j=0;j<attributes_measure.getLength();j++) {
							   Node att = attributes_measure.item(j);
							   NodeList keys = ((Element)att).getElementsByTagName("key");
							   NodeList times = ((Element)att).getElementsByTagName("time");
							   time_key += keys.getLength() + times.getLength();
						   }
						   if (time_key != 0) {
							   ((Element)measure).setAttribute("restart", "true");
						   }
					   }
				   }
			   }
		   }

		   // 和音の全音符にタイがある場合は個々のタイを除き、最後の音符に和音のタイを付ける
		   public void SetTieInChord(Document xmldoc,exec_paramter parameter) {
			   // When every note of a chord has a tie (two or more), those ties are removed and
			   // one tie type="chord" is appended to the last note. For example, three notes with
			   // three ties end up with a single chord tie on the third note. Chords with fewer
			   // ties than notes are left alone.
			   NodeList chords = xmldoc.getElementsByTagName("chord");
			   for (int i=0;i<chords.getLength();i++) {
				   Node chord = chords.item(i);
				   NodeList ties = ((Element)chord).getElementsByTagName("tie");
				   if (ties.getLength() >= 2) {
					   NodeList notes = ((Element)chord).getElementsByTagName("note");
					   if (ties.getLength() == notes.getLength()) {
						   for (int j=0;j<ties.getLength();j++) {
							   Node tie = ties.item(j);
							   tie.getParentNode().removeChild(tie);
							   // The tie list is live, so each removal shifts the next tie into
							   // index j.
							   j--;
						   }
						   Node tie = xmldoc.createElement("tie");
						   ((Element)tie).setAttribute("type", "chord");
						   if (notes.getLength() >= 2) {
							   Node note = notes.item(notes.getLength()-1);
							   note.appendChild(tie);
						   }
					   }
				   }
			   }
		   }
		   
		   /**
		    * Entry point of the output phase. It expects the symbol attributes written by
		    * SetBrailleCodeSymbol and starts from an empty buffer, line count 0 and no previous
		    * node. Page headers are inserted only for multipart selections 1 and 3 when
		    * print_header is not -1. page_length must be non-zero, because it is used as a
		    * divisor.
		    */
		   public String GetBrailleCode(Document xmldoc,exec_paramter parameter){
				num_line = 0;
				page_length = parameter.page_length;
				para = parameter;
				if ((parameter.multipart_selection == 1) || (parameter.multipart_selection == 3))
				{
					if (parameter.print_header != -1) // ページ番号をヘッダーに印刷するときtrue
					{
						multipart = true;
					} else {
						multipart = false;
					}
				} else {
					multipart = false;
				}
				long start = 0,end=0;
				start = end = System.currentTimeMillis();

			    bd.setPageLength(String.valueOf(parameter.page_length));
			   line = ("");
			   post_node = ("");
			   
			   Node firstnode = xmldoc.getDocumentElement(); // XMLから情報を読みこむ
			   GetBrailleCode(firstnode,parameter);
			   
				if ((parameter.multipart_selection == 1) 
					   || (parameter.multipart_selection == 3))
				   {
					   // For example, 50 output lines at 22 lines per page give 50/22+2 = 4, and
					   // setPage then receives 3.
					   parameter.num_page = (num_line/parameter.page_length)+2;
				   }
				bd.setPage(parameter.num_page-1);
				end = System.currentTimeMillis();
			   // The result is the dictionary's header text followed by the converted score.
			   return  (bd.getHeader() + line);
		   }
		   
		   /**
		    * Emits one node and then its children in order. Which string it emits depends on
		    * post_node and P_Node, the name and element of the last node that had a "symbol"
		    * attribute. Children of a note are skipped, because the note's string already holds
		    * them.
		    */
		   public void GetBrailleCode(Node node,exec_paramter parameter){
				
			   String nodename = node.getNodeName();
			   
				if(nodename.equals("#text")) return;
			   // オクターブ記号を附ける条件を決める
				   
			   if(parameter.octave_mark > 0) {
				   if(nodename.equals("righthand") ) {
					   lasthand_is_right = cur_hand_is_right;
					   cur_hand_is_right = true;
				   }
				   if(nodename.equals("lefthand") ) {
					   lasthand_is_right = cur_hand_is_right;
					   cur_hand_is_right = false;
				   }
				   if(nodename.equals("righthand") || nodename.equals("lefthand")) {
					   last_is_CR = false;
					   lasthand_is_multi = cur_hand_is_multi;
					   NodeList melodies = ((Element)node).getElementsByTagName("melody");
					   if(melodies.getLength()>1) {
						   cur_hand_is_multi = true;
					   }else {
						   cur_hand_is_multi = false;

					   }
					   if (((lasthand_is_right == true) && (cur_hand_is_right== false) ) || 
						   ((lasthand_is_right == false) && (cur_hand_is_right == true))) {
						   lasthand_is_multi= true;
					   }
					   
					   ///// 弦楽四重奏や混声合奏等同じ段の2つの譜表から複段記号を附ける場合
			    	   if ((parameter.octave_mark == 2) && (post_node.equals("CR"))) {   // find CR
			    	       NodeList hands = ((Element)node.getParentNode()).getElementsByTagName(node.getNodeName());
			    	       if ((node.isSameNode(hands.item(0))==false)||(((Element)P_Node).getAttribute("continue").equals("true"))) {
			    	    	   lasthand_is_multi = true;
			    	           if (((Element)node).hasAttribute("multi") == false) last_is_CR = true;
			    	       }
			    	   }                                
				   }
			    	   
			   }
	       // 取り敢えずメインのシンボル生成　CRは改行の時だけシンボルがある
			   String symbol = ((Element)node).getAttribute("symbol");
			   String symbol0 = ((Element)node).getAttribute("symbol0");

			   // 改行記号の前の余分な空白を削除する
			   if(nodename.equals("CR") ) {
				   if((symbol.length()>2 ) && 
				   (symbol.substring(0,2).equals("02")) &&
				   (line.length()>1) && 
				   (line.substring(line.length()-1).equals(" "))){
					   if(line.substring(line.length()-2).equals("  ")) {
						   line = line.substring(0,line.length()-2);
					   }else {
						   line = line.substring(0,line.length()-1);
					   }
				   }
			   }
			   
			   // A hand right after a break whose symbol is only a "80" spacer emits its
			   // continuation string. Clearing its symbol lets a following node that starts with a
			   // metronome take the branch that drops its leading pair.
			   if(post_node.equals("CR") && ((Element)node).hasAttribute("symbol0") &&
					   (nodename.equals("lefthand") || nodename.equals("righthand")) &&
					   ((Element)node).getAttribute("symbol").equals("80") ) {
				   ((Element)node).setAttribute("symbol", "");
				   line  = line + ConvSymbolForMultiPart(symbol0,node);
			   }else if( (
					   (nodename.equals("lefthand") || nodename.equals("righthand") || nodename.equals("melody")) &&  
					   (!((Element)node).getAttribute("repeat").equals("")))){
				   // 反復記号は楽譜上は反復の段の先頭について居るが 点字では　反復記号の前に小節番号が来る
				   line = line + ConvSymbolForMultiPart(((Element)node).getAttribute("symbol"),node);
				   post_node        = nodename;
				   P_Node           = node;
				   last_is_CR = false;
				   return;
			   }else if(((post_node.equals("righthand"))||(post_node.equals("lefthand"))) && 
					   (((Element)P_Node).getAttribute("symbol").equals("")) &&
					   (((Element)node).getAttribute("first_node").equals("metronome")) ){
				   String Sym_80 = ((Element)node).getAttribute("symbol");
				   if(Sym_80.length()>2) {
					   Sym_80 = Sym_80.substring(2,Sym_80.length());
					   
					   line = line + ConvSymbolForMultiPart(Sym_80,node);
				   }
			   }else if(post_node.equals("CR") && ((Element)node).getAttribute("first_node").equals("metronome")) {
				   String Sym_80 = ((Element)node).getAttribute("symbol");
				   Sym_80 = Sym_80.substring(2,Sym_80.length());
				   
				   line = line + ConvSymbolForMultiPart(Sym_80,node);
			   }else if(post_node.equals("attribute") &&
					   (((Element)node).getAttribute("word-first").equals("true") || node.getNodeName().equals("metronome"))) {
				   String sys = ((Element)node).getAttribute("symbol");
				   line = line + ConvSymbolForMultiPart(sys,node);
			   }else if(post_node.equals("attribute") && ((Element)node).getAttribute("first_node").equals("metronome")) {
				   String Sym_80 = ((Element)node).getAttribute("symbol");
				   if(Sym_80.length()>1) {
					   Sym_80 = Sym_80.substring(2,Sym_80.length());
					   
					   line = line + ConvSymbolForMultiPart(Sym_80,node);
				   }else {
					   int leng_line = line.length();
					   if(leng_line>2 && line.substring(leng_line-2,leng_line).equals("80")) {
						   line = line.substring(0,leng_line-2);
					   }
				   }
			   }else if(((post_node.equals("lefthand")) || (post_node.equals("righthand"))) && 
					   (node.getNodeName().equals("attribute"))) {
					   // 低音部号の時、演奏速度記号が来ることがあり その演奏速度に 8080が附加されて居ることがあり
					   // 直前の低音部号の演奏速度が無指定のとき例外処理
					   String hand =((Element)P_Node).getAttribute("symbol");
					   String hd = "";
					   if(hand.length()>2) {hd =  hand.substring(hand.length()-2);}
					   String Sym3 =  ((Element)node).getAttribute("symbol");
					   
					 if(hd.equals("43") && Sym3.length()>2 && !Sym3.substring(0,2).equals("40") ) {
						 // 3点が抜けている場合は補う
						 Sym3 = "40"+Sym3;
					 }
				   line = line + ConvSymbolForMultiPart(Sym3,node);
					   
			   }else if(((post_node.equals("lefthand")) || (post_node.equals("righthand"))) && (!((Element)P_Node).getAttribute("symbol").equals("")
					    || nodename.equals("CR"))
					    ){
					   if(parameter.octave_mark == 0) {
							   line  = line  + ConvSymbolForMultiPart(symbol,node);
						   }else {
							   if(last_is_CR) {
								   line = line + ConvSymbolForMultiPart(symbol0,node);
							   }else {
			               line = line + ConvSymbolForMultiPart(symbol,node);
							   }
					   }
			   }else if(post_node.equals("CR") && ((Element)P_Node).getAttribute("continue").equals("true")   ){
			        if(parameter.octave_mark < 2) {
			                if(((Element)node).getAttribute("rule-3rd-point").equals("true") && symbol.length()>1 && symbol.substring(0,2).equals("40")) {
				                line  = line + ConvSymbolForMultiPart(symbol.substring(2),node);

			                }else {
			                   line  = line + ConvSymbolForMultiPart(symbol,node);

			                }
			        }else {
			                if(((Element)node).getAttribute("rule-3rd-point").equals("true") && symbol0.length()>1 && symbol0.substring(0,2).equals("40")) {
				                line  = line + ConvSymbolForMultiPart(symbol0.substring(2),node);

			                }else {
			                	line = line + ConvSymbolForMultiPart(symbol0,node);
			                }
			        }
			        
			        // This test runs after the append, so it looks at the end of what was just
			        // written. A trailing converted "0281" is replaced by the converted "818080"
			        // followed by the node's symbol.
			        if(node.getParentNode().getParentNode().getNodeName().equals("part") && line.length()>3) {
				        if (line.substring(line.length()-3).equals(ConvSymbolWithoutLine("0281"))) {
					         line = line.substring(0,line.length()-3) + ConvSymbolForMultiPart("818080"+symbol,node) ;
				        }
			        }
			        
			   }else if((post_node.equals("beat-group")) && (nodename.equals("beat-group")) && (((Element)node).getAttribute("word-first").equals("true"))) {
				   line = line + ConvSymbolForMultiPart("0280"+symbol,node);
				           
			   }else if((post_node.equals("righthand") || post_node.equals("lefthand"))){
				   if(parameter.octave_mark < 2) {
					   line  = line  + ConvSymbolForMultiPart(symbol,node)  ;
				   }else {
					   if(last_is_CR) {
						   line  = line  + ConvSymbolForMultiPart(symbol0,node);
					   }else {
			               line = line + ConvSymbolForMultiPart(symbol,node);
					   }
				   }
			   }else{
				   line  = line  + ConvSymbolForMultiPart(symbol,node)  ;
			   }
			   
			   // Only nodes that carry a symbol attribute become the reference for the next
			   // choice. Nodes without one leave post_node unchanged.
			   if(((Element)node).hasAttribute("symbol") ){
				   P_Node           = node;
				   post_node        = node.getNodeName();
			   }                                     
			   if(nodename.equals("note")) return;
			   NodeList nodelist1 = node.getChildNodes();           // XML から子供ノードを作る
			   for(int i = 0; i < nodelist1.getLength(); i++){       // 子供ノードを順に取り出す
				    Node childnode = nodelist1.item(i);
				    if (childnode.getNodeName().equals("#text")){
						     continue;
						}
				    GetBrailleCode(childnode,parameter);
			   }
		   }
		   /**
		    * Output state for GetBrailleCode: the line count for page headers, the text built so
		    * far, and the previous emitting node.
		    */
		   private int  num_line      = 0;
		   private String  line          = new String();
		   private String  post_node     = new String();
		   private Node    P_Node        = null;
		   private int page_length = 22;
		   private exec_paramter para;
		   private boolean multipart = false;
		   private PageAndLineNumber PALN = new PageAndLineNumber();

		   /**
		    * 点字記号列を点字文字に変換する。ページ番号印刷の時はページ長ごとにヘッダー行を挿入する。
		    */
		   public String ConvSymbolForMultiPart(String msg,Node node){
			   int            j;
			   int            cl,cr;
			   // Without multipart headers the plain converter is used, and that converter counts
			   // line breaks itself.
			   j = 0;
				try {
					if (!multipart)
						return ConvSymbol(msg);  //このメソッド内にnum_line++処理がある

					if (msg.equals(""))
						return "";
					String C_B = ""; // line_B
					// ページ開始行
					if (num_line % page_length == 0) {
						C_B += PALN.SetPageHeaderBcode(node, num_line / page_length + 1, para);
						C_B += newLine;
						num_line++;
					}
					int leng = msg.length();
					// Pairs are read two digits at a time. Both below 8 give a cell. A first digit
					// below 8 with a second of 8 or more gives a space. A first digit of 8 or more
					// with a second of 1 gives a line break. Anything else gives a space.
					for (j = 0; j < leng; j += 2) {
						try {
							cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
							cr = Integer.parseInt(String.valueOf(msg.charAt(j + 1)));
							if (cl < 8) {
								if (cr < 8) {
									C_B = C_B + bd.RefBrailleDic(cl, cr);
								} else {
									C_B = C_B + " ";
								}
							} else if (cr == 1) {
								C_B = C_B + newLine;
								num_line++;
								if (num_line % page_length == 0) {
									C_B += PALN.SetPageHeaderBcode(node, num_line / page_length + 1, para);
									C_B += newLine;
									num_line++;
								}
							} else {
								C_B = C_B + (" ");

							}
						} catch (NumberFormatException e) {
							DbxTools.PrintNodePosition("### Error in ConvSymbolForMultiPart(String msg,Node node) (1st)### ", node);
							System.out.println(", [" + node.getNodeName() + "] <" + msg + ">");
							e.printStackTrace();
							
						}
					}
					return C_B;

				} catch (ArrayIndexOutOfBoundsException e) {
					// This exception discards everything converted so far in this call and returns
					// "".
					DbxTools.PrintNodePosition("### Error in ConvSymbolForMultiPart(String msg,Node node)  (2nd)### ", node);
					System.out.println(", [" + node.getNodeName() + "] <" + msg + ">");
					e.printStackTrace();
				}
				return "";
		   }

			/**
			 * Converts digit pairs without page headers. A first digit below 8 always goes to
			 * RefBrailleDic, whatever the second digit. The string must have even length and
			 * contain only digits, because nothing here is caught.
			 */
			public String ConvSymbol(String msg){
			    int            j;
			    int            cl,cr;
			    
				if(msg.equals("")) return "";
			    String C_B = ""; // line_B
				int leng = msg.length();
			    for (j=0; j<leng; j+=2) {
					cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
					cr = Integer.parseInt(String.valueOf(msg.charAt(j+1)));
					if (cl < 8) {
					    C_B = C_B + bd.RefBrailleDic(cl,cr);
					} else if (cr == 1) {
					    // Each break is counted in num_line, which GetBrailleCode later uses to
					    // compute the page count.
					    C_B = C_B + newLine;
					    num_line++;
					} else {
					    C_B = C_B + (" ");
					}
			    }
			    return C_B;
		   }
			/**
			 * Same mapping as ConvSymbol but leaves num_line unchanged, so it can build text for
			 * comparisons without moving the line count.
			 */
			public String ConvSymbolWithoutLine(String msg){
			    int            j;
			    int            cl,cr;
			    
				if(msg.equals("")) return "";
			    String C_B = ""; // line_B
				int leng = msg.length();
			    for (j=0; j<leng; j+=2) {
					cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
					cr = Integer.parseInt(String.valueOf(msg.charAt(j+1)));
					if (cl < 8) {
					    C_B = C_B + bd.RefBrailleDic(cl,cr);
					} else if (cr == 1) {
					    C_B = C_B + newLine;
					} else {
					    C_B = C_B + (" ");
					}
			    }
			    return C_B;
		   }
			
		/**
		 * True only for a righthand or lefthand that is the only or the first element of its name
		 * under its parent. Measure numbers and hand prefixes go on that one.
		 */
		private boolean CheckFirstHandInMeasure(Node hand_n){
		    String Shand = hand_n.getNodeName();
		    if(!Shand.equals("lefthand") && !Shand.equals("righthand")) return false;
		    
			NodeList hands = ((Element)hand_n.getParentNode()).getElementsByTagName(Shand);
		    if(hands.getLength() == 1) return true;
		    Node first_node = hands.item(0);
		    if(first_node.isSameNode(hand_n)) return true;
		    return false;
		}
		
		private void  SetChordCodeSymbol(Document xmldoc){
			
			// Moves each chord's note strings up to the chord: the notes' symbol and symbol0 are
			// joined in note order and then removed from the notes. The output walk then writes
			// the chord once, and the notes, now without a symbol, add nothing and do not become
			// the reference node. This reads what the node walk wrote, so it must run after it.
			NodeList parts = xmldoc.getElementsByTagName("part");
			for (int pp=0;pp<parts.getLength();pp++) {
				NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
				for (int mm=0;mm<measures.getLength();mm++) {
					NodeList chordList = ((Element)measures.item(mm)).getElementsByTagName("chord");
					for (int i=0; i<chordList.getLength(); i++) {
						//Nodeの取得
						Node chord = chordList.item(i);  
						NodeList noteList = ((Element)chord).getElementsByTagName("note");
						String sym = "";
						String sym0 = "";
						for(int j=0;j<noteList.getLength();j++) {
							Node note = noteList.item(j);
							
							sym += ((Element)note).getAttribute("symbol");
							sym0 += ((Element)note).getAttribute("symbol0");

							((Element)note).removeAttribute("symbol");
							((Element)note).removeAttribute("symbol0");
							
						}
						// 音符の記号を和音にまとめる
						((Element)chord).setAttribute("symbol", sym);
						((Element)chord).setAttribute("symbol0", sym0);

						// 先頭の音符の3点規則を和音に引き継ぐ
						if(noteList.getLength() != 0) {
							// The chord inherits the first note's third-point flag, so the output
							// walk can drop a leading "40" after a continued break. If the flag is
							// absent the chord gets "".
							String third = ((Element)noteList.item(0)).getAttribute("rule-3rd-point");
							((Element)chord).setAttribute("rule-3rd-point", third);
						}
					}
				}
			}
			
		}
		private void  SetChordCodeSymbol_Org(Document xmldoc){
			
			// Document-wide variant of the chord merge that does not carry over the third-point
			// flag.
			NodeList chordList = xmldoc.getElementsByTagName("chord");
			for (int i=0; i<chordList.getLength(); i++) {
				//Nodeの取得
				Node chord = chordList.item(i);  
				NodeList noteList = ((Element)chord).getElementsByTagName("note");
				String sym = "";
				String sym0= "";
				for(int j=0;j<noteList.getLength();j++) {
					Node note = noteList.item(j);
					sym += ((Element)note).getAttribute("symbol");
					sym0 += ((Element)note).getAttribute("symbol0");
					((Element)note).removeAttribute("symbol");
					((Element)note).removeAttribute("symbol0");
				}
				// 音符の記号を和音にまとめる
				((Element)chord).setAttribute("symbol", sym);
				((Element)chord).setAttribute("symbol0", sym0);
			}
		}
		
			/**
			 * 連続休符(multiple-rest)の処理と小節番号の付け直し
			 * @param xmldoc
			 * @param para
			 */
			private void SetMultiRest(Document xmldoc,exec_paramter para) {
				
				// Renumbers the measures of each part and expands or collapses multiple rests.
				// Measure i gets number i+n, where n starts at 1 and grows when rests are
				// collapsed. The count comes from the text of the first multiple-rest and must be
				// an integer.
				NodeList parts = xmldoc.getElementsByTagName("part");
				for (int i0=0;i0<parts.getLength();i0++) {
					Node part = parts.item(i0);
					
					NodeList measures = ((Element)part).getElementsByTagName("measure");
					int n=1,j;
					for(int i=0;i<measures.getLength();i++) {
						Node measure = measures.item(i);
						((Element)measure).setAttribute("number", String.valueOf(i+n));
						NodeList multi_rests = ((Element)measure).getElementsByTagName("multiple-rest");
						if(multi_rests.getLength() != 0) {
							Node multi_r;
							int num_measure;
							num_measure = Integer.parseInt(multi_rests.item(0).getFirstChild().getNodeValue());
							// multi_rest 0: a <type>whole</type> goes in front of the first rest
							// of this measure and each following measure covered by the count, and
							// the multiple-rest element is removed. Each of those measures must
							// exist and contain a rest.
							if(para.multi_rest == 0) {
								for(j=0;j<num_measure;j++) {
									Node whole = xmldoc.createElement("type");
									whole.appendChild(xmldoc.createTextNode("whole"));
									
									Node mes = measures.item(i+j);
									NodeList rests = ((Element)mes).getElementsByTagName("rest");
									Node rest = rests.item(0);
									Node parent = rest.getParentNode();
									parent.insertBefore(whole, rest);
				
								}
								
								multi_r = multi_rests.item(0);
								multi_r.getParentNode().removeChild(multi_r);
								

							}
							// multi_rest 1 collapses the run. For example, a 4-measure rest
							// numbered 3 removes the next two measures (the live list shifts them
							// into index i+1). It takes over the barlines of the one after that
							// and removes it too, and the following measure becomes number 7.
							if(para.multi_rest == 1) {
								n+=num_measure-1;
								for(j=1;j<num_measure-1;j++) {
									Node mes = measures.item((i+1)); 
									mes.getParentNode().removeChild(mes);
								}
			                	Node mes = measures.item((i+1));
			                	NodeList mel0s = ((Element)measure).getElementsByTagName("melody"); 
			                	NodeList melfs = ((Element)mes).getElementsByTagName("melody"); 
			                	// Melodies are paired by index: the m-th melody of the removed
			                	// measure gives its first barline to the m-th melody of the kept
			                	// one. A barline at time 0 goes first, any other goes last.
			                	for(int m=0;m<(melfs.getLength());m++) {
			                		NodeList bars = ((Element)melfs.item(m)).getElementsByTagName("barline");
			                		if(bars.getLength() != 0) {
			                		Node bar = bars.item(0);
			                		
			                		bar.getParentNode().removeChild(bar);
			                		if(!(((Element)bar).getAttribute("d-start")).equals("0")) { 
			                			mel0s.item(m).appendChild(bar);
			                		}else {
			                			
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
			 * Runs the preparation passes in a fixed order. Measure numbers and rests are settled
			 * first, then layout moves, chord ties, the in-accord, tremolo and articulation
			 * passes, and line reconstruction. After that comes the symbol walk, then the chord
			 * merge, beat grouping and line breaks. The chord merge reads the symbols from the
			 * walk, so it must follow it. Any non-zero DebugMode prints step timings and writes
			 * the document to files under dirpath after each step.
			 */
			public void SetBrailleCodeSymbol(Document xmldoc,exec_paramter parameter) {

			long start = 0,end=0;
			 start = end = System.currentTimeMillis();
				
				// Element counts are printed only for DebugMode 2 with CountElement 1.
				if (parameter.DebugMode == 2 && parameter.CountElement == 1){
					if(true) {
					System.out.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
					OctalDictionary OD = new OctalDictionary();
					OD.CountElement(xmldoc);
					System.out.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
					}
				}
					
				SetMultiRest(xmldoc,parameter);

				if (parameter.DebugMode != 0) {
				end = System.currentTimeMillis();
				OutputFile(exec_paramter.dirpath + "temp_m00_aafteSetMultiRest.xml",xmldoc);
				System.out.println("== ## after  ## SetMultiRest <"+ (end-start) + ">");
				start = end;
				
				}
		       ArrangeStructureForBraille(xmldoc,parameter);
		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## ArrangeStructureForBraille <"+ (end-start) + ">");
				start = end;
		       }
				
				if (parameter.DebugMode > 1){ 
					OutputFile(exec_paramter.dirpath + "temp_m00_afteArrangeStructureForBraille.xml",xmldoc);
			    }
		       SetTieInChord(xmldoc,parameter);
		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## SetTieInChord <"+ (end-start) + ">");
				start = end;
				OutputFile(exec_paramter.dirpath + "temp_m01a_SetTieInChord.xml",xmldoc);
		       }
		    // 合奏先行音 の処理　主にオクターブ変換のためパートの最初に実施
		       PartialInAccordProcess pap = new PartialInAccordProcess();
		       	pap.PatialInAccord(xmldoc,parameter);
		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## PatialInAccord <"+ (end-start) + ">");
				start = end;
				OutputFile(exec_paramter.dirpath + "temp_m01b_PatialInAccord.xml",xmldoc);
		       }
				TremoloDoubleAndPostArticulationProcess tbp = new TremoloDoubleAndPostArticulationProcess();
				tbp.MakeTremoloDouble(xmldoc, parameter);
				tbp.PostArticulationProcess(xmldoc, parameter);

		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## TremoloDoubleProcess <"+ (end-start) + ">");
				start = end;
				OutputFile(exec_paramter.dirpath + "temp_m01c_TremoloDoubleProcess.xml",xmldoc);
		       }
				
		       LineReconstruction LR = new LineReconstruction();
		       LR.ReconstructMeasuresInLine(xmldoc,parameter);
		       
		       if (parameter.DebugMode != 0 ){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## ReconstructMeasuresInLine <"+ (end-start) + ">");
				start = end;
				OutputFile(exec_paramter.dirpath + "temp_m01L_ReconstructMeasuresInLine.xml",xmldoc);

		       }

		       Node firstnode = xmldoc.getDocumentElement(); // XMLから情報を読みこむ
		       // Resets the hand-tracking flags just before the walk, so earlier passes leave no
		       // hand state behind.
		       SetGetBrailleCodeSymbol();
		       SetBrailleCodeSymbol(firstnode,parameter);
		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## SetBrailleCodeSymbol <"+ (end-start) + ">");
				start = end;
				OutputFile(exec_paramter.dirpath + "temp_m01s_afterSetBrailleCodeSymbol2.xml",xmldoc);
		       }

		       SetChordCodeSymbol(xmldoc);
			 if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## SetChordCodeSymbol <"+ (end-start) + ">");
				start = end;
				OutputFile(exec_paramter.dirpath + "temp_m02_afteSetChordCodeSymbol.xml",xmldoc);
		       }

		       LR.MakingBeatGroup(xmldoc,parameter);
		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## MakingBeatGroup <"+ (end-start) + ">");
				start = end;
		       }
		        if (parameter.DebugMode > 1){ 
	                OutputFile(exec_paramter.dirpath + "temp_m04_afterMakingBeatGroup.xml",xmldoc) ;
		        }

		       LR.SetNewline_Multi2Part(xmldoc,parameter);
		       if (parameter.DebugMode != 0){
				end = System.currentTimeMillis();
				System.out.println("== ## after  ## SetNewline <"+ (end-start) + ">");
				start = end;
		       }
		       
		       if(parameter.DebugMode > 1) OutputFile(exec_paramter.dirpath + "temp_m04_afterSetNewline.xml",xmldoc);
		       
		       // The page count for the header comes from the line reconstruction. GetBrailleCode
		       // overwrites it for multipart selections 1 and 3.
		       parameter.num_page = LR.PageLength(); 
			}
		   
		   /**
		    * Maps beat-unit names to the pair used for the tempo note. Names not in the table
		    * produce no note pair.
		    */
		   private static final String[][] type =
	    	 {{"16th",  "57"},
	    	  {"whole", "57"},
	    	  {"half",  "53"},
	    	  {"32nd",  "53"},
	    	  {"quarter","17"},
	    	  {"64th",   "17"},
	    	  {"eighth", "13"}
	    	 };
		   /**
		    * Hand-tracking state shared by both walks. SetGetBrailleCodeSymbol resets the first
		    * five flags, and GetBrailleCode begins with whatever the symbol walk left.
		    */
		   private boolean lasthand_is_right = false;
		   private boolean lasthand_is_multi = true;
		   private boolean cur_hand_is_right = false;
		   private boolean cur_hand_is_multi = false;
		   private boolean last_is_CR        = false;
		   private int     num_melody        = 0;   
		   
		   public void SetGetBrailleCodeSymbol() { // 高さzero処理に関わる処理
			   lasthand_is_right = false;
			   lasthand_is_multi = true;
			   cur_hand_is_right = false;
			   cur_hand_is_multi = false;
			   last_is_CR        = false;
			   
		   }
		   /**
		    * A single note builder for the whole walk, so octave information flows from one note
		    * to the next. octavezero is called at hand starts, extra melodies, words, marks and
		    * in-accord boundaries, so that state does not carry across them.
		    */
		   OctalNote OctalNoteW = new OctalNote();
		   
		   /**
		    * Writes the symbol and symbol0 attributes for one node and then visits all of its
		    * children. Word, title, note, harmony-group and score-part nodes return early, so
		    * their children are not visited. The other branches fall through to the child loop.
		    */
		   public void SetBrailleCodeSymbol(Node node
		                                    ,exec_paramter parameter){
		    String nodename = node.getNodeName();
		    // With octave marks on, switching between right and left hands, or reaching a second
		    // melody in a hand, sets the multi state and resets the octave.
		    if(parameter.octave_mark>0 ) {
		        if(nodename.equals("righthand") ) {
		     	   num_melody = 0;
				   lasthand_is_right = cur_hand_is_right;
				   cur_hand_is_right = true;
		        }
		        if(nodename.equals("lefthand") ) {
		     	   num_melody = 0;
				   lasthand_is_right = cur_hand_is_right;
				   cur_hand_is_right = false;
		        }
		        if(nodename.equals("righthand") || nodename.equals("lefthand")) {
		     	   lasthand_is_multi = cur_hand_is_multi;
		     	   NodeList melodies = ((Element)node).getElementsByTagName("melody");
		     	   if(melodies.getLength()>1) {
		     		   cur_hand_is_multi = true;
		     	   }else {
		     		   cur_hand_is_multi = false;
		     	   }
		     	   // オクターブ0処理
		     	   if (((lasthand_is_right == true) && (cur_hand_is_right== false) ) || 
		     	       ((lasthand_is_right == false) && (cur_hand_is_right == true))) {
		     		   lasthand_is_multi= true;
		     	   }
		     	   
		     	   if(lasthand_is_multi) {
				    OctalNoteW.octavezero();
			   } 
		        }
		        
		        if (nodename.equals("melody")){
		            num_melody++;
		            if(num_melody>1) lasthand_is_multi= true;
		            if(lasthand_is_multi) {
		         	   OctalNoteW.octavezero();
		            }
		       }
		        
		    }

		       // Each melody and each in-accord boundary restarts the note builder's per-part
		       // state. The in-accord boundaries also reset the octave.
		       if( nodename.equals("melody") ) {
		         	OctalNoteW.part_init();
		       }
		       if( nodename.equals("in-accord-b") ) {
		         	OctalNoteW.part_init();
		         	OctalNoteW.octavezero();
		       }
		       if( nodename.equals("in-accord-e") ) {
		         	OctalNoteW.part_init();
		        	OctalNoteW.octavezero();
		       }
		   ots.setParam(parameter);
		   // A harmony group clears the dynamic and ending flags but keeps the hand flag.
		   if (node.getNodeName().equals("harmony-group")){
		       // 和音記号
		       last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
		       last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true
		        return;
		   }
		    
		   if (node.getNodeName().equals("word-abbr")){

		            String word  = "";
		            String wd;
		            // The text is upper-cased and converted one character at a time, then gets
		            // "43" in front. An empty word writes no attributes but still returns without
		            // visiting children.
		            if(node.getFirstChild() != null) {
		             wd = node.getFirstChild().getNodeValue();// nodeValue: 小文字のアルファベットを大文字に変更
		             wd = wd.toUpperCase();
		             for (int j=0;j<wd.length();j++){
		              word += cnv.AlphabetAndDownNumber2BrailleSymbol(wd.charAt(j));
		             }

		            }
		            if (word.length() != 0){
		                word = "43" + word;
		                word = CheckAndAppendThirdPointBeforeNode(word);

		                ((Element)node).setAttribute("symbol",word);
		                ((Element)node).setAttribute("symbol0",word);
		                OctalNoteW.octavezero();
		            }
		            return;
		   }
		   
		   if (node.getNodeName().equals("word-full")){
		            String word  = "";
		            String wd;
		            if(node.getFirstChild() != null) {
		             // A single trailing space is dropped from the text, but only when the text
		             // has more than one character.
		             wd = node.getFirstChild().getNodeValue().toUpperCase();
		             // 謳い文句の最後が空白の場合それを削除
		             if(wd.length()>1 && wd.substring(wd.length()-1).equals(" ")) wd = wd.substring(0, wd.length()-1);
		             
		            for (int j=0;j<wd.length(); j++){
		              word += cnv.AlphabetAndDownNumber2BrailleSymbol(wd.charAt(j));
		        }
		            }
		            if (word.length() != 0){
		            	// Words moved into a part-level attribute get "04" in front when first and
		            	// seven "80" spaces in front otherwise, with "8080" behind. Other words
		            	// get the "66" marks set during restructuring, at the start or as "6680"
		            	// at the end.
		            	if(node.getParentNode().getNodeName().equals("attribute") && node.getParentNode().getParentNode().getNodeName().equals("part")) {
		            		NodeList words = ((Element)node.getParentNode()).getElementsByTagName("word-full");
		            		if(words.item(0).isSameNode(node)){
		            			word = "04" + word + "8080";
		            		}else {
		            			word = "80808080808080" + word + "8080";
		            		}
		            	}else {
		            		if (((Element)node).getAttribute("s66").equals("first")) {
		            			word = "66"+word;
		            		}
		            		if (((Element)node).getAttribute("e66").equals("last")) {
		            			word = word+"66"+"80";
		            		}
		            	}
		                word = CheckHandAndAppendThirdPointBeforeNode(word);

		                ((Element)node).setAttribute("symbol",word);
		                ((Element)node).setAttribute("symbol0",word);
		                OctalNoteW.octavezero();
		            }
		            return;
		   }
		   
		   // The title is upper-cased, converted with or without tags depending on its type
		   // attribute, and wrapped in spaces and a double line break. A title node without text
		   // gets an empty symbol.
		   if (node.getNodeName().equals("title")){
		       if(node.getFirstChild() != null) {
		        title = node.getFirstChild().getNodeValue().toUpperCase();
		        if(((Element)node).getAttribute("type").equals("braille")) {
		         title = cnv.Sentence2BrailleWithTag(title);
		        }else {
		         title = cnv.Sentence2Braille(title);
		        }
		        title = "8080808080" +title+"8181";
		        if (title.length() != 0){
		            ((Element)node).setAttribute("symbol",title);
		        }
		            return ;
		       }else {
		        ((Element)node).setAttribute("symbol","");
		        return ;
		       }
		   }
		   
		   if (node.getNodeName().equals("note")){
              // The shared OctalNoteW is passed in, so GetNoteSymbol and the octave resets
              // elsewhere in this walk work on the same state.
              String Nline = GetNoteSymbol(node,OctalNoteW,parameter);
       		  Nline = CheckAndAppendThirdPointBeforeNode(Nline);
		            if (Nline.length() != 0){
		                ((Element)node).setAttribute("symbol",Nline);
		            }
		            // symbol0 is the continuation form, and it already carries any "40" added by
		            // the check above.
		            if (Nline0.length() != 0){
		                ((Element)node).setAttribute("symbol0",Nline0);
		            }

		            last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
		            last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true

		            // The flag tells the output walk that this "40" may be dropped at the start of
		            // a continued line.
		            if (rule_3rd_point) {
		                ((Element)node).setAttribute("rule-3rd-point","true");
		            }
		        return ;
		   }
		      
		    if(node.getNodeName().equals("score-part")) {
		    		 return;
		     }
		   if (node.getNodeName().equals("attribute")){
			   // Only attributes whose grandparent is not a measure get four spaces, such as one
			   // moved in front of measure 1 into the part. An attribute moved into a hand gets
			   // none. Its children are still visited.
			   if(!node.getParentNode().getParentNode().getNodeName().equals("measure")) {
				   ((Element)node).setAttribute("symbol","80808080");
			   }
		        
		 		last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
		 		last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true

		   }else if(node.getNodeName().equals("beat-unit")) {
		       // The beat-unit text names the note value. The parent's existing strings get the
		       // note pair, one "40" per beat-unit-dot sibling, and "66" in front. A dotted
		       // quarter gives "17" "40" "66". per-minute appends after this, so beat-unit must
		       // come first.
		       String note8  = node.getFirstChild().getNodeValue();
		       String note_sy = "";
		       int k;

		       NodeList beat_unit_dots = ((Element)node.getParentNode()).getElementsByTagName("beat-unit-dot");

		            for (k=0;k<7;k++) {
		          if(note8.equals(type[k][0])) {
		              note_sy = type[k][1];
		              break;
		          }
		            }
		            for(k=0;k<beat_unit_dots.getLength();k++){
		             note_sy = note_sy + "40";
		            }

		            String Sym  = ((Element)node.getParentNode()).getAttribute("symbol");
		            String Sym0 = ((Element)node.getParentNode()).getAttribute("symbol0");

		            Sym = note_sy + "66" + Sym;
		            Sym0 = note_sy + "66" + Sym0;

		// Inside an attribute only symbol is set. Elsewhere both strings get a leading "80", and
		// symbol0 gets it only after a hand mark.
		if(node.getParentNode().getParentNode().getNodeName().equals("attribute")) {
		            ((Element)node.getParentNode()).setAttribute("symbol",Sym);
		} else {
		            ((Element)node.getParentNode()).setAttribute("symbol","80"+Sym);
		            if(last_is_hand_mark) {
		                ((Element)node.getParentNode()).setAttribute("symbol0","80"+Sym0);
		            }else {
		                ((Element)node.getParentNode()).setAttribute("symbol0",Sym0);
		            }
		        }

		 		last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
		 		last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true

		   }else if(node.getNodeName().equals("per-minute")){
			       String Sym  = ((Element)node.getParentNode()).getAttribute("symbol");
			       String Sym0  = ((Element)node.getParentNode()).getAttribute("symbol0");
			       // Spaces are stripped and the number is written as "47" plus its digits, so "1
			       // 20" becomes 120. Non-numeric text adds nothing. "8080" is always appended to
			       // symbol, and symbol0 is written only outside an attribute.
			       if (node.hasChildNodes()){
			    	   
			      String per_m = node.getFirstChild().getNodeValue();
			    per_m = per_m.replaceAll(" ", "");

			    String per_m_sy ="";
			    OctalSymbol OS = new OctalSymbol();
			    try {
			         per_m_sy = "47"+OS.Num2BrailleSymbol(Integer.parseInt(per_m));
			         Sym += per_m_sy;
			         Sym0 += per_m_sy;
					
				} catch (NumberFormatException e) {
				}

			       }
			    ((Element)node.getParentNode()).setAttribute("symbol",Sym+"8080");
			    if(!node.getParentNode().getParentNode().getNodeName().equals("attribute")) {
			    	((Element)node.getParentNode()).setAttribute("symbol0",Sym0+"8080");
			    } 
				        last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
				 		last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true
				 		last_is_hand_mark     = false;
				}else if(node.getNodeName().equals("beats") 
						){
		       Element element2 = ((Element)node);
		       String m = element2.getAttribute("number");
		       // A missing number leaves beats unchanged. A non-numeric one throws.
		       if (! m.equals(""))
		            beats = Integer.parseInt(element2.getAttribute("number"));
		        last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
		 		last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true
		 		last_is_hand_mark     = false;
		   }else if(node.getNodeName().equals("beat-type")
				   ){
		       String Nline = "";
		       Element element2 = ((Element)node);
		       String n = element2.getAttribute("number");
		       // Writes the time signature on the parent as "47", the beats value and the beat
		       // type in lower digits. Inside a measure it is followed by a space, and with two
		       // staves it gets the third-point prefix after a pending mark.
		       if (! n.equals("")){
		            beattype = Integer.parseInt(n);
		            Nline = Nline + "47";
					Nline = Nline + cnv.Num2BrailleSymbol(beats)+cnv.Num2DownBrailleSymbol(beattype);
					// 拍子記号に3点を付すのは dan が 2 のときのみ
					if(node.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("measure")) {
						if(parameter.dan==2) {
							Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						}
						Nline = Nline + "80";
					}
		            
		       }
		       if(Nline.length() != 0 ){
		              ((Element)node.getParentNode()).setAttribute("symbol",Nline);
		       }
		   }else if(node.getNodeName().equals("righthand") 
				  ){
		    String Nline  = "";
		    String Nline_0 = "";
		    // A dummy right hand starts as -1, but a missing or dummy left hand sets the layout to
		    // 1. The second check runs later, so it wins.
		    int dan_t = parameter.dan;
		    if(((Element)node).getAttribute("type").equals("dummy")) dan_t = -1;
		    Node mes = node.getParentNode();
		    NodeList L = ((Element)mes).getElementsByTagName("lefthand");
		    if(L.getLength() == 0) {
		         dan_t = 1;
		    }else if (((Element)L.item(0)).getAttribute("type").equals("dummy")) {
		         dan_t = 1;
		    }
		    
		    if(CheckFirstHandInMeasure(node)){
		        
		        // The first right hand of a measure gets its number, plus "0543" with two staves,
		        // which also sets the hand flag for the next string. Later right hands get one
		        // space, and dummies in a two-hand layout get nothing. Only the first hand gets
		        // symbol0.
		        if(dan_t==2){
		            
		            Nline_0 = Nline = getOctalMeasureNumber(node,parameter) + "0543";

		            last_is_hand_mark    = true;
		        }else if(dan_t==1){

					Nline_0 = Nline = getOctalMeasureNumber(node,parameter);
		        }
		        OctalNoteW.octavezero();

		    }else if(dan_t==2){
		        Nline = "80";

		    }else if(dan_t==1){

		        Nline = "80";
		    }
		    
		    ((Element)node).setAttribute("symbol",Nline);
			((Element)node).setAttribute("symbol0",Nline_0);
		    
	        last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
	 		last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true

		   }else if(node.getNodeName().equals("lefthand")
				   ){
		    String Nline = "";
		    String Nline_0 = "";
		    // A dummy left hand counts as layout 1. A missing or dummy right hand gives -1, and
		    // that check overrides.
		    int dan_t = parameter.dan;

		    if(((Element)node).getAttribute("type").equals("dummy")) {
		        dan_t = 1;
		    }
		    Node mes = node.getParentNode();
		    NodeList L = ((Element)mes).getElementsByTagName("righthand");
		    if(L.getLength() == 0) {
		         dan_t = -1;
		    } else if (((Element)L.item(0)).getAttribute("type").equals("dummy")) {
		         dan_t = -1;
		    }

		    if(CheckFirstHandInMeasure(node)) {
		        if(dan_t==2) {
		            
		            // With two staves the number call returns spaces of the right hand's number
		            // width, followed by "0743". For example, measure 5 gives the right hand
		            // "N80"+"0543" and the left hand matching spaces +"0743".
		            Nline_0 = Nline = getOctalMeasureNumber(node,parameter)+"0743";
		            last_is_hand_mark = true;

		        } else if(dan_t==-1) {

					// A left hand standing alone takes the real number straight from
					// getOctalMeasureNumberHand, so the left-hand padding is skipped.
					Nline_0 = Nline = getOctalMeasureNumberHand(node,parameter);
				} else {
				    Nline = "";
				}
		        OctalNoteW.octavezero();

		    }else if(dan_t==2) {
		        Nline = "80";

		    }else if(dan_t==-1) {

		        Nline = "80";
		    }else{
		        Nline = "";
		    }

		    ((Element)node).setAttribute("symbol",Nline);
			((Element)node).setAttribute("symbol0",Nline_0);
		    
	        last_is_dynamic_mark  = false; //最後の親ノードがdynamic orsussyu のとき true
	 		last_is_ending_mark   = false; //最後の親ノードがending orsussyu のとき true

		   }else{
		       String Nline   = "";
		       String henkanrule = "null";
			if(node.getNodeName().equals("#text")) {
				 return;
			}
		       // Any other element is looked up by name. Rule "1" marks a dynamic, rule "11" an
		       // ending mark, and rule "2" resets the octave.
		       henkanrule = ots.rule(node.getNodeName());
		       Nline = ots.NodeName2BrailleSymbol(node.getNodeName()); // ノード情報から点字を取り出す
		       String Nline_0  = Nline;
		      if (!Nline.equals("")){
			   // 強弱記号などに続く記号には先頭に3点を付して連結する
			    if (henkanrule.equals("1")) {
			        ((Element)node).setAttribute("rule-3rd-point",("dynamic"));
			        OctalNoteW.octavezero(); 
			        // Clearing the flag first means a dynamic directly after another dynamic gets
			        // no "40" unless a hand or ending mark is pending. The flag is set again
			        // afterwards for the next string.
			        last_is_dynamic_mark = false;
			        Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			        last_is_dynamic_mark = true;
			        last_is_ending_mark  = false;
			        
			    } else if (henkanrule.equals("11")) {
			        OctalNoteW.octavezero();
			        last_is_ending_mark  = false;
			        Nline = CheckAndAppendThirdPointBeforeNode(Nline);
					last_is_dynamic_mark = false;
			        last_is_ending_mark  = true;
			    } else {
			        Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			        
			        last_is_dynamic_mark = false;
			        last_is_ending_mark  = false;
			    }
			    if (rule_3rd_point) {
			        ((Element)node).setAttribute("rule-3rd-point","true");
			    }
			    if(henkanrule.equals("2")) {
			        OctalNoteW.octavezero();
			    }
			}
			
				// When the element has a first child whose value is not null and not "\n", that
				// value is looked up as well. Its result replaces the name result. If the value
				// maps to nothing, neither attribute is written, but the flags already changed by
				// the name step stay changed.
				if ((node.hasChildNodes() == true) &&
			                    (node.getFirstChild().getNodeValue() != null) &&
			                    (!node.getFirstChild().getNodeValue().equals("\n"))){
					// 直下のノードの値を点字変換する
			    henkanrule = ots.rule(node.getFirstChild().getNodeValue());

			    Nline   = "";

			    Nline = ots.NodeName2BrailleSymbol(node.getFirstChild().getNodeValue());
			     Nline_0  = Nline;
				if (!Nline.equals("")){
			        if(henkanrule.equals("1")) {
			            ((Element)node).setAttribute("rule-3rd-point",("dynamic"));
			            OctalNoteW.octavezero(); 
			            last_is_dynamic_mark = false;
		                Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			            last_is_dynamic_mark = true;
			            last_is_ending_mark  = false;
			        } else if (henkanrule.equals("11")) {
			            OctalNoteW.octavezero();
			            last_is_ending_mark  = false;
			            Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			            last_is_dynamic_mark  = false;
			            last_is_ending_mark   = true;
			        }else {
			            
			            Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			            
			            last_is_dynamic_mark  = false;
			            last_is_ending_mark   = false;
			            
			        }

			        if (rule_3rd_point) {
			            ((Element)node).setAttribute("rule-3rd-point","true");
			        }
			            if(henkanrule.equals("2")){
			                OctalNoteW.octavezero();
			            }
			    }
		    }
		    
				// symbol0 keeps the string from before the third-point prefix, and symbol holds it
				// after.
				if ((!Nline_0.equals("")) && (Nline_0.length() != 0)){
                ((Element)node).setAttribute("symbol0",Nline_0);
				}
				if ((!Nline.equals("")) && (Nline.length() != 0)){
                ((Element)node).setAttribute("symbol",Nline);
				}
		   }

		    NodeList nodelist1 = node.getChildNodes();           // XML から子供ノードを作る
		    
			// Recurses into every child, text nodes included. The default branch returns for
			// "#text", so text adds nothing.
			for(int i = 0; i < nodelist1.getLength(); i++){       // 子供ノードを順に取り出す
				Node childnode = nodelist1.item(i);
			    this.SetBrailleCodeSymbol(childnode,parameter);
			}
		   }
		   
		   /**
			    * XMLファイルの出力
			    */
			private void OutputFile(String strFileName, Document doc) {
				// Writes the document unchanged through an identity transformer. A transform
				// failure is printed and otherwise ignored, so the conversion carries on.
				try {
					TransformerFactory tfactory = null;
					Transformer transformer = null;

					tfactory = TransformerFactory.newInstance();
					transformer = tfactory.newTransformer();
					File outfile = new File(strFileName);
					transformer.transform(new DOMSource(doc), new StreamResult(outfile));
				} catch (TransformerException e) {
					e.printStackTrace();
				}
			
			}

}
