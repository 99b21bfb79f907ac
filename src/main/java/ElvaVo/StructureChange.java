/*
 * Restructures a parsed score held as a DOM tree (part, measure, righthand/lefthand, melody, with
 * note, chord, forward, backup and direction children) into the layout that the later braille
 * steps read. StructureTransform is the entry point. It stores the document and the exec_paramter
 * in the fields xmldoc and parameter, which StructureMelodyTransform and most helpers read, then
 * runs a fixed chain of passes, each writing a temp_*.xml snapshot and printing time and memory.
 * The passes depend on attributes that earlier passes leave on elements: sequence numbers,
 * d-start/d-end positions, a chord's min_dur, and the per-measure measure_duration element with
 * its dur and right_/left_ totals. Some helper pairs also share fields: MeasureDurationCalc fills
 * max_duration and note_forward_total_duration for the getters called just after it, and
 * ChechFirstNodeAndMeasureHandMelody sets node_measure, hand and num_voice for
 * GetPrevNodeAtLastOfMelody.
 */
package ElvaVo;
import JaldeLia.CompareNode;
import JaldeLia.DbxTools;
import JaldeLia.LineReconstruction;
import JaldeLia.NoteTranscript;
import JaldeLia.OctalNote;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import SellaFen.AccidentalProcess;
import SellaFen.ArpeggioProcess;
import SellaFen.ArticulationProcess;
import SellaFen.CheckChordRepeatProcess;
import SellaFen.SlurProcess;
import SellaFen.SlurProcessInterVoice;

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

/**
 * Methods that create nodes or read options use the fields xmldoc and parameter, so
 * StructureTransform, which sets both, must run on an instance before those helpers are called.
 */
class StructureChange {

	/*
	 * タイトルの置き換え
	 */
	private void ChangeTitle( Document xmldoc1, exec_paramter para ){
		
		/* タイトルノードを拾う */
        NodeList titles = xmldoc1.getElementsByTagName("title");
        // With no title element in the document there is nothing to replace, so the tree is left
        // untouched.
        if( titles.getLength() == 0 )
        	return;
        
        // Only the first title element is considered; without child nodes it has no text node
        // whose value could be set, so the method returns.
        Node title= titles.item( 0 );
        if ( title.hasChildNodes() ) {

			// ReplaceTitle reads the title text; an empty result means the score carries no title,
			// and the file name from the parameters then overwrites the value of the title's first
			// child.
			ReplaceTitle rt = new ReplaceTitle();
			/* タイトルの取得 */
			String tl = rt.GetTitleFromNode( xmldoc1, title );
			// An empty title together with an empty file name leaves the node as it is; a
			// non-empty title goes to ReplaceTitle.SetTitle with the field xmldoc, which
			// StructureTransform has already set to this same document.
			if(tl.equals("")){
				/* タイトルがから => ファイル名をタイトルにする */
				if(para.file_name.equals(""))
					return;
				(title.getFirstChild()).setNodeValue( para.file_name );
				
			}
			else{
				/* タイトルがある => タイトルの修正 */
				rt.SetTitle( xmldoc );
			}
        }
        else{
        	return;
        }
		
		return;
	}

	/**
	 * Runs the single-melody chain in a fixed order on the field xmldoc, so StructureTransform
	 * must have stored the document first. Order matters: sequence numbers are assigned before
	 * anything moves; CheckNoteOrderInChord sets waon before StructChord reads it;
	 * PostProcessingForBackupForward writes d-start/d-end, min_dur and measure_duration before
	 * DifDurChord2InAchord, BeamGroupingOfNotesAndChords and ProcessingForInAchord read them.
	 */
	public void StructureMelodyTransform(Document xmldoc1, exec_paramter para) {
		// Millisecond timestamps: after each step end-start is printed and start moves on, so each
		// printed figure is the time of that one step.
		long start=0;	/* 時間 */
		long end=0;
		
		/*  *** チェックと音符の移調前処理 *** */
		start = System.currentTimeMillis();	//処理時間のカウント

		// Trims trailing empty measures and extra key/time children before sequence numbers are
		// assigned, so removed elements never receive a number.
		RemoveMeasureWithoutNotesAndRmDuplicatedKey(xmldoc);
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_b1.xml", xmldoc );
			end = System.currentTimeMillis();	//処理時間の表示
System.out.println("## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <"+(end-start) + ">" );
			start = end;
		}
		
		// Gives every non-text child of each melody a sequence attribute (5, 10, 15, and so on per
		// measure); later sorts use it to break ties between equal d-start values.
		AssingNumberForElementsInMelody( xmldoc );
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_b2.xml", xmldoc );
end = System.currentTimeMillis();	//処理時間の表示
System.out.println("## after  ## AssingNumberForElementsInMelody <"+(end-start) + ">" );
start = end;
}
		
		// Replaces notes that belong to the other staff with forward elements of the same length
		// and merges adjacent forwards, leaving each hand's melody with its own staff's notes.
		PreProcessingForRightLeftMeasureRevised( xmldoc );
        /* Debug stop */
        if ( 2!= 0) {
			OutputFile(exec_paramter.dirpath + "temp_b3.xml", xmldoc );
end = System.currentTimeMillis();	//処理時間の表示
System.out.print("## after  ## PreProcessingForRightLeftMeasure <"+(end-start) + ">" );
start = end;
long free1, total1;  /* 各処理時のメモリの残量 */
	free1 =	Runtime.getRuntime().freeMemory();
	total1 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = " + free1 +"/"+ total1 );
}

		/* メモリの解放 */
		System.gc();		
		
		// waon becomes true when the first chord member found sits higher than the note before it;
		// StructChord uses it to decide whether new chord members go to the front or the end of
		// their chord.
		waon = CheckNoteOrderInChord( xmldoc );
		xmldoc.getElementsByTagName("lefthand");
			// Tells piano scores (a staves element) from single-staff ones, sets parameter.dan
			// and, for single-staff parts in the bass-clef case, moves the content into the left
			// hand.
			CheckScoreTypeAndReconstructSingle(  xmldoc, para );
        /* Debug stop */
        if (2 != 0) {
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## CheckScoreTypeAndReconstructSingle <"+(end-start) + ">" );
	start = end;
	long free2,total2;  /* 各処理時のメモリの残量 */
	free2 =	Runtime.getRuntime().freeMemory();
	total2 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free2 +"/" + total2 );
}

	/* メモリの解放 */
	System.gc();		

	// Wraps each MusicXML chord run into a chord element; this snapshot is written without the
	// constant guard used around the other steps.
	StructChord( xmldoc );
OutputFile(exec_paramter.dirpath + "temp_c00.xml", xmldoc );
end = System.currentTimeMillis();	//処理時間の表示
System.out.print("## after  ## StructChord <"+(end-start) + ">" );
start = end;
long free3, total3;  /* 各処理時のメモリの残量 */
	free3 =	Runtime.getRuntime().freeMemory();
	total3 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free3 +"/" + total3);		

	/* メモリの解放 */
	System.gc();		
	
	// Moves attribute blocks after a part's first into the hands and keeps only each hand's
	// key/time children; PurseKeyElement then turns each key's count into sharp, flat or natural
	// elements.
	MoveAttributeToHands( xmldoc );
	PurseKeyElement( xmldoc );
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_c1.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## PurseKeyElement <"+(end-start) + ">" );
	start = end;
	long free4,total4;  /* 各処理時のメモリの残量 */
	free4 =	Runtime.getRuntime().freeMemory();
	total4 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free4 +"/" + total4 );		
}
	/* メモリの解放 */
	System.gc();		
	// Trims cross-staff backup sections, stamps d-start/d-end on melody children and inserts the
	// measure_duration element that nearly every later step reads.
	PostProcessingForBackupForward( xmldoc, para );
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_d_after_making_hands.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## PostProcessingForBackupForward <"+(end-start) + ">" );
	start = end;
	long free5,total5;  /* 各処理時のメモリの残量 */
	free5 =	Runtime.getRuntime().freeMemory();
	total5 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free5 +"/"  +total5);		
}
		
	/* メモリの解放 */
	System.gc();		
    // Uses the field parameter, which StructureTransform set to the same object that arrives here
    // as para.
    NoteTranscript nt=new NoteTranscript();
    nt.TrascribeKeySignatureAndNotes( xmldoc,parameter );
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_d_after_trascribeKeySignatureAndNotes.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## TrascribeKeySignatureAndNotes <"+(end-start) + ">" );
	start = end;
	long free6,total6;  /* 各処理時のメモリの残量 */
	free6 =	Runtime.getRuntime().freeMemory();
	total6 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free6 +"/"  +total6);		
}									

	/* メモリの解放 */
	System.gc();		
	// Chords whose notes differ in length are split into uchiwake groups here only when Uchiwake
	// is not 1; with Uchiwake 1, StructureTransform makes the call later in mode 1, after chord
	// notes have been ordered.
	if ( parameter.Uchiwake != 1) DifDurChord2InAchord( xmldoc,0 );		  	//円内の異なる音符と和音の処理
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_e0_after_DifDurChord_1st.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## DifDurChord2InAchord <"+(end-start) + ">" );
	start = end;
	long free7,total7;  /* 各処理時のメモリの残量 */
	free7 =	Runtime.getRuntime().freeMemory();
	total7 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free7 +"/"  +total7);		
}									


	/* メモリの解放 */
	System.gc();		
	// Folds grace notes into the note that follows them, so beam grouping and line splitting treat
	// a grace and its main note as one element; ReconstructGraceToNextNote undoes this later.
	SaveGraceToNextNote( xmldoc );						/* 装飾音符を次の音符と連結させる */
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_e0_after_SaveGraceToNextNote.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after_a  ## SaveGraceToNextNote <"+(end-start) + ">" );
	start = end;
	long free8,total8;  /* 各処理時のメモリの残量 */
	free8 =	Runtime.getRuntime().freeMemory();
	total8 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free8 +"/"  +total8);		
}

	/* メモリの解放 */
	System.gc();		
	// Builds tuplet and beam beam-group elements per melody and sorts melody children by d-start
	// and sequence.
	BeamGroupingOfNotesAndChords( xmldoc );					/* [BeamグルーピングHorizontal対応]   */
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_e2_after_beam_groupe.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## BeamGroupingOfNotes <"+(end-start) + ">" );
	start = end;
	long free9,total9;  /* 各処理時のメモリの残量 */
	free9 =	Runtime.getRuntime().freeMemory();
	total9 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free9 +"/"  +total9);		
}

	/* メモリの解放 */
	System.gc();		
	// Splits each hand's melody into several single-line melodies, by pitch and stem or, when
	// TypeMelody is 4 and voice elements exist, by voice number.
	ProcessingForInAchord( xmldoc, parameter );							/* [和音の構造追加]    */
        /* Debug stop */
        if (2 != 0) {
			OutputFile(exec_paramter.dirpath + "temp_f0_after_inachord_processing.xml", xmldoc );
	end = System.currentTimeMillis();	//処理時間の表示
	System.out.print("## after  ## ProcessingForInAchord <"+(end-start) + ">" );
	start = end;
	long free10,total10;  /* 各処理時のメモリの残量 */
	free10 =	Runtime.getRuntime().freeMemory();
	total10 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free10 +"/"  +total10);		
}

	/* メモリの解放 */
	System.gc();		

}

	/**
	 * The document being transformed. StructureTransform assigns it, and helpers such as
	 * alignToHand, getAverageNotePitch and the restruct* methods create nodes through it instead
	 * of taking a document argument.
	 */
	public Document xmldoc;							/*	楽譜文書	*/
	/**
	 * Sets page and line numbering from the parameters when StructureTransform asks for it.
	 */
	private PageAndLineNumber PALN=new PageAndLineNumber();		/*	ﾍﾟｰｼﾞ番号・行番号の処理クラス		*/
    /**
     * Execution options shared with the helpers. Some steps change it: ProcessingForInAchord sets
     * TypeMelody to 1 when a score has no voice elements, and StructureTransform rewrites dan from
     * select_part.
     */
    public exec_paramter parameter;			/*	実行パラメータ	*/
    private int chordType; 
    private Node firstnode;
    /**
     * Result of CheckNoteOrderInChord; StructChord reads it to choose where chord members are
     * inserted.
     */
    public boolean waon;

/*
 * Runs the sequence of structural transformations on a score document,
 * writing debug snapshots and reporting timing and memory between the steps.
 */

    public void StructureTransform(Document xmldoc1, exec_paramter para)
    {
        // Both fields are set first because ChangeTitle, StructureMelodyTransform and many helpers
        // read the fields, not the arguments.
        xmldoc = xmldoc1;
        parameter = para;

        // titel_type is static on exec_paramter; the value 1 asks for the title replacement.
        if (exec_paramter.titel_type == 1) {
            ChangeTitle(xmldoc, parameter);
        }

        // Page and line numbers are set when a header is printed, or when num_measure_per_line is
        // exactly 200.
        if (parameter.print_header == 1 || parameter.num_measure_per_line == 200) {
            PALN.SetPageAndLineNumber(xmldoc, parameter);	//	ﾍﾟｰｼﾞ番号・行番号の設定
        }
		

        long t1 = 0;
        long t2 = 0;
        t1 = System.currentTimeMillis();

        /*	debug snapshots below are always written	*/
//★★★★★★★★★★★★★★★★ for DEBUG (After XML Document Transform) ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            // The guard is a constant true, so every run writes this file into
            // exec_paramter.dirpath. Each later block does the same with its own file name.
            OutputFile(exec_paramter.dirpath + "temp_a.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## getDocument <"+(t2-t1)+"> ("+exec_paramter.dirpath+"temp_a.xml)");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After XML Document Transform) ★★★★★★★★★★★★★★★★				OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // The two guards are independent. With rm_pedal 0 and expression_word 1, pedals are
        // deleted here and the words are then attached to notes by the next call; inside each
        // method every kind is kept or removed on its own flag.
        if (parameter.rm_pedal == 0  || parameter.expression_word == 0) {
            RmPedalAndWord(xmldoc, parameter);		/*	「ペダル・発想記号」の消去処理				*/
        }
        // Attaching pedals and words to a neighbouring note keeps them with that note while later
        // steps move notes between melodies; MoveOutDynamicAndPedalFromNote takes them out again
        // under the same condition.
        if (parameter.rm_pedal != 0  || parameter.expression_word != 0) {
            MoveDynamicAndPedalToNote(xmldoc, parameter);	/*	「強弱記号・ペダル記号」のnote要素への移動処理	*/
        }


//★★★★★★★★★★★★★★★★ for DEBUG (After 「ペダル・発想記号」の消去処理,「強弱記号・ペダル記号」のnote要素への移動処理) ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_b0.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.println("## after  ## MoveDynamicAndPedalToNote <"+(t2-t1)+">");
            t1 = t2;
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 「ペダル・発想記号」の消去処理,「強弱記号・ペダル記号」のnote要素への移動処理) ★★★★★★★★★★★★★★★★				OUT    OUT



        if(parameter.TypeMelody < 5)
        {	/*	旋律構造変換処理		*/
            // TypeMelody below 5 splits each hand into lines by pitch and stem; 5 and above hands
            // the work to StructureVoiceTransform, which treats each voice as a provisional
            // melody.
            StructureMelodyTransform(xmldoc1, parameter);				//	旋律部を全部単音として変換

        }
        else
        {
            // The voice-based transform gets the same document object, which is also the field
            // xmldoc.
            StructureVoiceTransform SVT = new StructureVoiceTransform();
            SVT.StructureVoiceTransform(xmldoc1, parameter);	//	各声部を仮の旋律（各声部を全部単音＋1声部と認識）として変換

        }

//★★★★★★★★★★★★★★★★ for DEBUG (After 各パートの音符を各声部に分離する処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_f1_aafter_StructureVoiceTransform.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## StructureVoiceTransform <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 各パートの音符を各声部に分離する処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // MoveDirectionToRight 1 uses the alignment that gathers zero-length elements of both
        // hands into one set; any other value aligns per hand.
        if(parameter.MoveDirectionToRight == 1)
        {
            alignDirectionAndEtc(xmldoc);				/*	「発想記号・強弱記号」等のﾌﾞﾛｯｸ並べ替え処理	*/
            System.out.println("== alignDirectionAndEtc(xmldoc)");
        }
        else
        {
            alignDirectionAndEtc_SeparateRevised(xmldoc, parameter);
                                                            /*	「発想記号・強弱記号」等のﾌﾞﾛｯｸ並べ替え処理（声部分離after）	*/
        }

//★★★★★★★★★★★★★★★★ for DEBUG (After 各小節の（方向記号）ﾌﾞﾛｯｸの整列処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_f1_after_DirectionAlignment.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## alignDirectionAndEtc_Separate <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 各小節の（方向記号）ﾌﾞﾛｯｸの整列処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Orders the notes inside each chord by pitch, numbers them, and collects their
        // articulations, tuplet and time-modification onto the chord's first note.
        arrangeNoteOrderInChord(xmldoc, parameter);/*	chord中のnoteの高さ整列処理	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After chord中のnoteの整列処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_g_after_chord_order.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## arrangeNoteOrderInChord <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After chord中のnoteの整列処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        if(parameter.Uchiwake == 1)
        {
            // Mode 1 keeps the split groups inside a uchiwake element instead of flattening them
            // back into the melody.
            DifDurChord2InAchord(xmldoc, 1);	/*	同時発音での異符尾対応	*/
        }

//★★★★★★★★★★★★★★★★ for DEBUG (After 同時発音での異符尾処理 後） ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_h0_after_uchiwake_element.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## DifDurChord2InAchord <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 同時発音での異符尾処理 後） ★★★★★★★★★★★★★★★★				OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Puts grace notes held in grace-e and grace-a back in front of or after their main notes,
        // then re-sorts the melodies that had them.
        ReconstructGraceToNextNote(xmldoc);	/*	装飾音符を次の音符の前に戻す	*/

        // Adds utiwake separators between u-melody groups, and utiwakekakoi1 markers at uchiwake
        // edges that do not meet the measure start or end.
        AppendInAchordBrailleElement(xmldoc);/*	同時打鍵、付加記号の内部要素追加　（chordの整列後）	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 同時打鍵記号の内部要素追加 後） ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_h2_uchiwake_symbol.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## AppendInAchordBrailleElement <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 同時打鍵記号の内部要素追加 後） ★★★★★★★★★★★★★★★★				OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        LineReconstruction LR = new LineReconstruction();
        // LineReconstruction splits forward elements at beats and adds measure attributes; the
        // next step turns the resulting forward elements into rests.
        LR.DivideForwardOnBeatAndMeasureAttr(xmldoc, parameter);	/*	forward分割、拍処理、measure属性追加処理	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After divideForwardOnBeat 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_i0_divideForwardOnBeat.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## DivideForwardOnBeat <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After divideForwardOnBeat 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Forward elements become explicit rest notes here; when rests need tuplet marking, the
        // melody's beam groups are rebuilt around time-modification values.
        AppendRestInForwardAndReconstructBeatgroupWithTuplet(xmldoc);
                                                            /*	forward時の休符追加処理、拍の再構築処理・(音名)タプレット記号処理	*/

        SetInAcordSign(xmldoc);			/*	chord属性をもったnote要素にinAchordNote要素の追加			*/
                                        /*	（声部分離の後，chordの整列や内部要素の追加後）				*/

        RmForwardWithNoNoteInMeasure(xmldoc);	/*	音符のない小節のForwardを削除		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 休符の追加処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_i1_forward2rest.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## AppendRestInForward <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 休符の追加処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Turns wedges and crescendo/diminuendo stop texts into named start and stop elements,
        // then replaces each ending with numbered ending elements.
        PostProcessingForDrection(xmldoc);	/*	混合されている「発想記号」「強弱記号」のﾌﾞﾛｯｸ移動処理（声部分離の後）	*/
        PostProcessingForEnding(xmldoc);

//★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessingForDrection) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_i2a_aftetProcessingForDrection.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## PostProcessingForDrection <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessingForDrection) ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        if(parameter.rm_pedal != 0  || parameter.expression_word != 0){
            // Same condition as the earlier move into notes, so every element attached to a note
            // is taken back out into a direction wrapper at that note's position.
            MoveOutDynamicAndPedalFromNote(xmldoc, parameter);
        }

        WordFullProcess WFP = new WordFullProcess();
        // Runs the word division step on the restructured melodies after pedals and words are back
        // in direction wrappers.
        WFP.WordDivide(xmldoc, parameter);			/*	歌詞の分割処理		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After WordDivide) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_i2b_aftetWordDivide.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## WordDivide <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After WordDivide) ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/



        // Repeat detection runs only when num_measure_repeat is nonzero; inside it, measure_repeat
        // above 0 also searches whole-measure repeats, and 0 or above adds start/end repeat
        // markers within melodies.
        if( parameter.num_measure_repeat != 0)
        {	/*	同小節の繰り返し処理	*/
            CompareNode cn = new CompareNode();

            if(parameter.measure_repeat > 0){
                cn.FindMeasureRepeat(xmldoc, parameter);
            }
            if(parameter.measure_repeat >= 0){
                cn.FindAndMakeRepeatInMelody(xmldoc, parameter);	//	<!--start-repeat-->・<!--end-repeat-->の追加
            }

            // After the repeat search, the direction wrappers marked ThirdPoint="false" are
            // unpacked so their pedals and words become melody children again.
            cn.CheckAndSetRepeatForwardAt1stMeasure(xmldoc, parameter);
                                                                        /*	１小節前forwardへ処理の移動に伴う１小節目forwardへの対応	*/

            /*	方向記号移動に伴う整理	*/
            MoveOutPedalAndWordFromDirection(xmldoc);	/*	方向記号下の「ペダル・発想記号」ﾌﾞﾛｯｸの後ろへの移動処理	*/


//★★★★★★★★★★★★★★★★ for DEBUG (After 小節繰り返し処理) ★★★★★★★★★★★★★★★★				OUT    OUT
            if(true){
                OutputFile(exec_paramter.dirpath + "temp_j3_FindAndMakeMeasureRepeat.xml", xmldoc);
                t2 = System.currentTimeMillis();
                System.out.print("## after  ## FindAndMakeMeasureRepeat <"+(t2-t1)+">");
                t1 = t2;
                long fm = Runtime.getRuntime().freeMemory();
                long tm = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
            }
//★★★★★★★★★★★★★★★★ for DEBUG (After 小節繰り返し処理) ★★★★★★★★★★★★★★★★				OUT    OUT

            System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/
        }

        if(parameter.TypeMelody < 5)
        {
            // Runs only on the pitch-based path: moves sfz out of notes and moves ties to the
            // melody where the tied pitch continues.
            PostProcessingOfExceptionElements(xmldoc);	/*	楽想等の移動処理,同音連打の分割,Fine等のﾌﾞﾛｯｸ処理,分散和音処理等	*/
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
            if(true){
                OutputFile(exec_paramter.dirpath + "temp_k00a_aftePostProcessingForSinglePartr.xml", xmldoc);
            }
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
        }

        /*	選択パートに応じた段の設定	*/
        if(parameter.dan == 2 || parameter.dan == 0) {
            // When dan is 2 or 0, the part selection decides: select_part 1 keeps only the right
            // hand (dan 1) and select_part 2 only the left (dan -1); the next two steps read dan
            // to empty the other hand.
            if(parameter.select_part == 1)	parameter.dan = 1;
            if(parameter.select_part == 2)	parameter.dan = -1;
        }
        // Removes non-melody children from dummy hands and empties the unused hand when dan is 1
        // or -1.
        PostProcessingForSinglePart(xmldoc, parameter);	/*	ボイス区間・小節区間にともなう後処理	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_k00b_aftePostProcessingForSinglePartr.xml", xmldoc);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT

        PostProcessingForSectionBySection(xmldoc, parameter);	/*	セクションごとの処理 （Coda等）		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_k00c_aftePostProcessingForSinglePartr.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## PostProcessingForSinglePart <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/


        HarmonyProcess hp = new HarmonyProcess();

        // harmony 0 removes harmony elements; any other value converts their characters and moves
        // them.
        if(parameter.harmony == 0){		/*	和音記号処理を行わない場合	*/
            hp.RemoveHarmonyNodes(xmldoc, parameter);			/*	和音記号要素の削除処理	*/
        }
        else{					/*	和音記号処理を行う場合	*/
            hp.MoveHarmonyNodes(xmldoc, parameter);			/*	文字種変換・要素移動処理		*/
        }

//★★★★★★★★★★★★★★★★ for DEBUG (After HarmonyProcess) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_k10_afterHarmonyProcess.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## HarmonyProcess <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After HarmonyProcess) ★★★★★★★★★★★★★★★★			OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/



        SlurProcess sl = new SlurProcess();

        // slur_reconst 0 removes slurs; otherwise slurs are rebuilt within one melody for
        // TypeMelody below 5, or across voices on the voice-based path.
        if(parameter.slur_reconst == 0){		/*	ｽﾗｰ再構築処理を行わない場合	*/
            sl.RemoveSlurNodes(xmldoc);		/*	ｽﾗｰ要素削除処理		*/
        }
        else{								/*	ｽﾗｰ再構築処理を行う場合	*/
            if(parameter.TypeMelody < 5){
                sl.ReconstructSlurNodes(xmldoc, parameter);		/*	ｽﾗｰ再構築処理	*/
            }
            else{
                SlurProcessInterVoice slv = new SlurProcessInterVoice();
                slv.ReconstructSlurNodes(xmldoc, parameter);		/*	複数声部でのｽﾗｰ再構築処理	*/
            }
        }

//★★★★★★★★★★★★★★★★ for DEBUG (After SlurProcess) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_k10_afterSlurProcess.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## SlurProcess <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After SlurProcess) ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        ArpeggioProcess arp = new ArpeggioProcess();
        // Removes duplicated upward arpeggio marks from chords before articulations are ordered.
        arp.RmDuplicatedArpeggioUpFromChord(xmldoc);	/*	重複するｱﾙﾍﾟｼﾞｵ記号(up)の消去処理	*/

        ArticulationProcess sp = new ArticulationProcess();
        sp.Arrangearticulations(xmldoc, parameter);			/*	Articulation記号処理 (内部要素の順番の整理)	*/

        // abre_staccato nonzero adds staccato and under-slur marks as note attributes.
        if(parameter.abre_staccato != 0)
        {
            sp.StaccatoesAttribute(xmldoc, parameter);		/*	staccato・スラー下記号の音符属性追加		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After StaccatoesAttribute)　	OUT   OUT
            if(true){
                OutputFile(exec_paramter.dirpath + "temp_k10_afterStaccatoesAttribute.xml", xmldoc);
                t2 = System.currentTimeMillis();
                System.out.print("## after  ## StaccatoesAttribute <"+(t2-t1)+">");
                t1 = t2;
                long fm = Runtime.getRuntime().freeMemory();
                long tm = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
            }
//★★★★★★★★★★★★★★★★ for DEBUG (After StaccatoesAttribute)　	OUT   OUT

            System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/
        }

        if(parameter.accident_5th != 0)
        {	/*	五線譜での臨時記号のﾌﾞﾗｲﾝﾄﾞ記譜処理		*/
            AccidentalProcess ap = new AccidentalProcess();

            // accident_5th nonzero appends braille accidental symbols derived from the staff
            // notation.
            ap.AppendFifthAccidentalSymbol(xmldoc, parameter);	/*	臨時記号の追加処理		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After AppendFifthAccidentalSymbol)　	OUT   OUT
            if(true){
                OutputFile(exec_paramter.dirpath + "temp_k10x_afterAppendFifthAccidentalSymbol.xml", xmldoc);
                t2 = System.currentTimeMillis();
                System.out.print("## after  ## AppendFifthAccidentalSymbol <"+(t2-t1)+">");
                t1 = t2;
                long fm = Runtime.getRuntime().freeMemory();
                long tm = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
            }
//★★★★★★★★★★★★★★★★ for DEBUG (After AppendFifthAccidentalSymbol)　	OUT   OUT

            System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/
        }

        // ChordAbbrev nonzero replaces a chord element that repeats the previous one exactly with
        // a repeat sign.
        if(parameter.ChordAbbrev != 0)
        {
            CheckChordRepeatProcess ccrp = new CheckChordRepeatProcess();

            ccrp.CheckChordRepeat(xmldoc, parameter);	/*	まったく同じchord要素が続く場合に「＝」に変換	*/

//	★★★★★★★★★★★★★★★★ for DEBUG (After CheckChordRepeat)　	OUT   OUT
            if(true){
                OutputFile(exec_paramter.dirpath + "temp_k10y_afterCheckChordRepeat.xml", xmldoc);
                t2 = System.currentTimeMillis();
                System.out.print("## after  ## CheckChordRepeat <"+(t2-t1)+">");
                t1 = t2;
                long fm = Runtime.getRuntime().freeMemory();
                long tm = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
            }
//	★★★★★★★★★★★★★★★★ for DEBUG (After CheckChordRepeat)　	OUT   OUT

            System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/
        }

        // Reorders direction-like runs when ornaments, expression words, or a MoveDirectionToRight
        // other than 2 ask for it; PostProcessing2ForDirectionOrder decides the order.
        if(parameter.ornament != 0 || parameter.expression_word != 0 || parameter.MoveDirectionToRight != 2)
        {
            PostProcessing2ForDirectionOrder(xmldoc, parameter);

//		★★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessing2ForDirectionOrder) ★★★★★★★★★★★★★★★★			OUT    OUT
            if(true){
                OutputFile(exec_paramter.dirpath + "temp_k11_afterPostProcessing2ForDirectionOrder.xml", xmldoc);
                t2 = System.currentTimeMillis();
                System.out.print("## after  ## PostProcessing2ForDirectionOrder <"+(t2-t1)+">");
                t1 = t2;
                long fm = Runtime.getRuntime().freeMemory();
                long tm = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
            }
//		★★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessing2ForDirectionOrder) ★★★★★★★★★★★★★★★★			OUT    OUT

            System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/
        }


        XB_Conv tst = new XB_Conv();
        // Last step: symbols in the restructured tree are converted to braille codes, so every
        // structure change above must already be in place.
        tst.SetBrailleCodeSymbol(xmldoc, parameter);	/*	元のXMLに含まれている符号を点字符号に変換		*/

//★★★★★★★★★★★★★★★★ for DEBUG  (After SetBrailleCodeSymbol)　	★★★★★★★★★★★★★★★★		OUT   OUT
        if(true){
            OutputFile(exec_paramter.dirpath + "temp_m11_afteSetBrailleCodeSymbol.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## SetBrailleCodeSymbol <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After SetBrailleCodeSymbol)　	★★★★★★★★★★★★★★  	OUT   OUT

        System.gc();		/*	GCの実行	*/
    }


	/**
	 * Returns nd itself or its nearest ancestor named name, looking at no more than six nodes in
	 * total; returns null when none of them matches.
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
	 * Returns true only for an element whose d-end is "0", one placed at the very start of its
	 * measure. As a side effect it sets node_measure to the previous measure (skipping up to six
	 * whitespace siblings), hand to the enclosing hand's element name, and num_voice to the
	 * melody's voice attribute, or "100" when the melody has none.
	 */
	private boolean ChechFirstNodeAndMeasureHandMelody( Node nd ) {
		int nend = 6;

		String dend = ((Element)nd).getAttribute("d-end");
		if( !dend.equals("0")) return false;

		node_measure = GetParentNode( nd, "measure" );
		// The enclosing measure's previous sibling is taken, so for a first measure, which has
		// none, the method returns false.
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
	 * Looks in the measure stored by ChechFirstNodeAndMeasureHandMelody for the last name element
	 * of the matching voice, and returns it only when it ends exactly at that measure's duration.
	 * Example: with measure_duration dur "16", a last direction with d-end "16" is returned, while
	 * d-end "12" gives null.
	 */
	private Node GetPrevNodeAtLastOfMelody( String name ) {
		NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
		if( n_hds.getLength() == 0 ) return null;
		NodeList n_mels = ((Element)n_hds.item(0)).getElementsByTagName("melody");

		Node mel = null;
		// Stops at the first melody whose voice equals num_voice; when none matches, mel is left
		// at the last melody examined rather than null.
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
		// The end test compares the measure_duration dur text with the element's d-end text.
		String dur =((Element)mes_durs.item(0)).getAttribute("dur");
		if( dur.equals( e_node )) return node;
		return null;
	}

	/**
	 * Moves direction-like elements within runs of adjacent siblings, one element kind per pass,
	 * each pass under its own option. Every pass inserts its elements before the run head found by
	 * get1stNodeInBlock, so an element moved in a later pass can end up in front of one moved
	 * earlier. The passes handle directions, dynamics, word-abbr, directions holding pedal-start,
	 * word-full, directions holding pedal-stop, and stop directions, in that order.
	 */
	private void PostProcessing2ForDirectionOrder(Document xmldoc, exec_paramter para) {
		if( para.MoveDirectionToRight !=2 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				// get1stNodeInBlock returns null when the element already heads its run, and then
				// the element stays where it is.
				Node first_node = get1stNodeInBlock( word_full );
				if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
			}
		}

		if( para.MoveDirectionToRight !=2 ) {
			NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
			for( int i = 0 ; i < word_fulls.getLength() ; i++ ) {
				Node word_full = word_fulls.item(i);
				Node first_node = get1stNodeInBlock( word_full );

				// On the voice-based path (TypeMelody above 4), a dynamics at the very start of a
				// measure removes the stop direction that ends the same voice's melody exactly at
				// the end of the previous measure.
				if( para.TypeMelody>4 && ChechFirstNodeAndMeasureHandMelody( word_full ) ) {
					Node prev_node = GetPrevNodeAtLastOfMelody("direction");
					if( (prev_node != null) && (((Element)prev_node).getAttribute("type").equals("stop")) ) prev_node.getParentNode().removeChild( prev_node );
				}

				if( first_node != null ) {
					// With rm_cress_stop 0 the dynamics simply moves to the run's head; otherwise
					// a stop direction at the head is deleted instead of being passed, and any
					// other head gets the dynamics inserted before it.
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

		// A direction holding a pedal-start is moved as a whole, not the pedal-start element
		// alone.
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
				// Only directions with type="stop", as set by PostProcessingForDrection, are moved
				// in this pass.
				if( ((Element)word_full).getAttribute("type").equals("stop")) {
					Node first_node = get1stNodeInBlock( word_full );
					if( first_node != null ) first_node.getParentNode().insertBefore( word_full, first_node );
				}
			}
		}

		// rm_cress_stop 1 deletes stop directions whose next non-text sibling is another direction
		// or a barline; i-- makes up for the live list losing the removed element.
		if( para.rm_cress_stop == 1 ) {
			NodeList dires = xmldoc.getElementsByTagName("direction");
			for( int i = 0 ; i < dires.getLength() ; i++ ) {
				Node dire = dires.item(i);
				if( ((Element)dire).getAttribute("type").equals("stop")) {
					Node next_node = getNextNode(dire);
					if(( next_node != null )&&( next_node.getNodeName().equals("direction") || next_node.getNodeName().equals("barline") ) ) {
						dire.getParentNode().removeChild( dire );
						i--;
					}
				}
			}
		}
	}

	/**
	 * Returns the first sibling after node that is not a text node, skipping at most ten text
	 * nodes; null when the siblings run out or only text is found.
	 */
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
	 * Walks back over preceding siblings named direction, word-full, word-abbr, dynamics,
	 * pedal-start, pedal-stop or pedal and returns the earliest one reached, the head of node's
	 * run. The walk stops at a sibling with node's own name or of any other kind, and returns null
	 * after ten steps. It also returns null when the sibling just before node already ends the
	 * run, so callers move nothing. Example: dynamics, word-full, direction X in a row: for X the
	 * result is the dynamics.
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
	 * Returns the nearest preceding sibling that is not a text node, skipping at most ten text
	 * nodes; null otherwise.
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

	/**
	 * Replaces every ending element with one ending<N> element per number it carries, copying
	 * d-start and d-end, and then removes the source ending. Endings are walked from last to first
	 * because each removal shrinks the live list.
	 */
	private void PostProcessingForEnding( Document xmldoc ) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0 ; pp < parts.getLength() ; pp++ ) {
			NodeList endings = ((Element)parts.item(pp)).getElementsByTagName("ending");
			for( int i = endings.getLength()-1 ; i >= 0 ; i-- ) {
				Node ending = endings.item(i);
				String nums = ((Element)ending).getAttribute("number");
				// A number of zero or one character becomes a single element, with an empty value
				// or a leading space read as "1": number="2" gives ending2 and number="" gives
				// ending1.
				if( nums.length() <= 1 ) {
					String s_num = ((Element)ending).getAttribute("number");
					if( s_num.equals("")|| s_num.substring(0, 1).equals(" ") ) s_num = "1";
					String s_ending_n = new StringBuffer().append("ending").append(s_num).toString();
					Node ending_n = xmldoc.createElement( s_ending_n );
					((Element)ending_n).setAttribute("d-start", ((Element)ending).getAttribute("d-start"));
					((Element)ending_n).setAttribute("d-end", ((Element)ending).getAttribute("d-end"));
					ending.getParentNode().insertBefore( ending_n, ending );
				} else {
					// Longer numbers are read one character at a time and each digit becomes its
					// own element, in order: number="1, 2" yields ending1 then ending2, both
					// placed before the source ending.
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
 * Runs three passes over every melody to attach grace notes to the main note that follows them, so
 * that later regrouping treats both as one element. First, a placeholder note with type="tmp-note"
 * is appended to a melody whose last note or chord contains a grace, so trailing graces have a
 * note to attach to. Then, walking backwards, each grace note or chord moves to the front of a
 * grace-e inside the nearest following non-grace note or chord. Last, runs of two or more graces
 * are marked with grace-slash and the placeholder is resolved.
 */
public void SaveGraceToNextNote(Document xmldoc) {

	NodeList	melodies = xmldoc.getElementsByTagName("melody");
	for( int i = 0 ; i < melodies.getLength() ; i++ ) {
		Node melody = melodies.item(i);

		NodeList nodes = melody.getChildNodes();
		Node pre_node = null;
		// The backward scan finds the melody's last note or chord, skipping text and every other
		// element.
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
			// A last element without a grace descendant needs no placeholder.
			if( grs.getLength() == 0 ) continue;
			Node tmp_note = xmldoc.createElement("note");
			((Element)tmp_note).setAttribute("type", "tmp-note" );
			melody.appendChild( tmp_note );
		}
	}

	for( int i = 0 ; i < melodies.getLength() ; i++ ) {
		Node melody = melodies.item(i);

		NodeList nodes = melody.getChildNodes();
		int n_last = nodes.getLength()-1;
		// A melody with zero or one child node is skipped.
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
			// pre_node always holds the nearest following non-grace note or chord, which is where
			// the graces before it collect.
			if( node_name.equals("note" )||node_name.equals("chord" )) {
				NodeList graces = ((Element)node).getElementsByTagName("grace");
				if( graces.getLength() == 0 ) {
					pre_node = node;
				} else {
					// The list is live: when it is empty a new grace-e is inserted at the front of
					// pre_node, and item(0) on the same list then returns that new element.
					NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
					if( tmp_graces.getLength() == 0 ) {
						Node tmp_grace = xmldoc.createElement("grace-e");
						pre_node.insertBefore( tmp_grace, pre_node.getFirstChild() );
					}
					Node tmp_grace = tmp_graces.item(0);
					// Because the scan runs backwards, each earlier grace is inserted in front of
					// the later ones already in grace-e, so source order is kept; removing the
					// node does not disturb the remaining lower indexes.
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
			// num counts the direct note and chord children of grace-e, that is how many grace
			// events precede one main note.
			int num = 0;
			for( int k = 0 ; k < ele_s.getLength() ; k++ ) {
				String name = ele_s.item(k).getNodeName();
				if( name.equals("chord" )) num++;
				if( name.equals("note" )) num++;
			}
			// With two or more graces every grace element is replaced by a grace-slash marker; a
			// single grace is left unchanged.
			if( num >= 2 ) {
				NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
				// the live list shrinks on each removal, so the index stays at 0
				for( int k = 0 ; k < graces.getLength() ; k--, k++ ) {
					Node grace =graces.item(k);

					Node grace_slash = xmldoc.createElement("grace-slash");
					grace.getParentNode().insertBefore( grace_slash, grace );

					grace.getParentNode().removeChild( grace );
				}
				// When the count exceeds parameter.slur_reconst, the markers get the types start,
				// none, ..., stop. Example with three grace notes and slur_reconst 1: start, none,
				// stop; with two, the middle loop is skipped, k stays 1 and the types are start,
				// stop.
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

		// Resolves the placeholder: last1 is the final note or chord only when it is the tmp-note,
		// and last2 is the real note or chord before it.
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
			// When the final note or chord is not a placeholder, last1 stays null and nothing is
			// changed.
			if( !((Element) node).getAttribute("type").equals("tmp-note") )  break;
			last1 = node;
		}
		if( last1 != null ) {
			NodeList tmp_grace_es = ((Element)last1).getElementsByTagName("grace-e");
			Node grace_e = tmp_grace_es.item(0);
			// With no real note before the placeholder, its graces move out in front of it;
			// otherwise they go into a grace-a at the front of last2, which
			// ReconstructGraceToNextNote later unpacks behind last2. The placeholder is removed
			// either way.
			if( last2 == null ) {
				NodeList ndes = grace_e.getChildNodes();
				// k--, k++ leaves k at 0: each moved child leaves the live list, so item(0) is
				// always the next one.
				for( int k = 0 ; k < ndes.getLength() ; k--, k++ ) {
					Node nd = ndes.item(k);
					last1.getParentNode().insertBefore( nd, last1 );
				}
				last1.getParentNode().removeChild( last1 );
			} else {
				Node grace_a = xmldoc.createElement("grace-a");
				NodeList ndes = grace_e.getChildNodes();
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
	 * Reverses SaveGraceToNextNote in three passes. The grace-e and grace-a wrappers are emptied
	 * and their notes placed back in the melody, and the emptied markers are then used to find
	 * which melodies need re-sorting.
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
				// The note or chord goes in front of the note that holds grace-e, its place before
				// folding; j-- because the child list just shrank.
				grace_e.getParentNode().getParentNode().insertBefore( node, grace_e.getParentNode() );
				j--;
			}
		}

		NodeList grace_as = xmldoc.getElementsByTagName("grace-a"); //後打音スラッシュなしを移動
		// i++, i-- keeps i at 0; each grace-a is removed at the end of the body, so item(0) is
		// always the next one.
		for( int i = 0 ; i < grace_as.getLength() ; i++,i-- ) {
			Node grace_a = grace_as.item(i);
			NodeList nodes = grace_a.getChildNodes();
			// Notes in grace-a are trailing graces of the note that contains it; they go right
			// after that note, or to the end of the melody when the note is last.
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
			// An empty grace-e takes the place of grace-a, so the live grace_es list also reaches
			// this melody in the next pass.
			Node grace_e = xmldoc.createElement("grace-e");
			grace_a.getParentNode().insertBefore( grace_e, grace_a );
			grace_a.getParentNode().removeChild( grace_a );
		}



		// Each marker is removed in turn, with i-- keeping i at 0, and a melody is sorted when the
		// next marker lies in a different melody. The loop leaves the last marker in place and its
		// melody is sorted after the loop, so every melody that held markers is sorted once.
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
	 * Returns the nearest melody ancestor among the six nodes above note, or null.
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

	/**
	 * Cuts every part back to a common length and drops extra key and time children. For each part
	 * the last measure above index 0 that contains a note is found; the largest such index over
	 * all parts is kept, and every later measure is removed in every part, so all parts end at the
	 * same measure.
	 */
	public void RemoveMeasureWithoutNotesAndRmDuplicatedKey( Document xmldoc ) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		int final_measure = 0;
		for( int k = 0 ; k < parts.getLength() ; k++ ) {
			NodeList measures = ((Element)parts.item(k)).getElementsByTagName("measure");
			int end = 0;
			// Index 0 is never examined; if no later measure has a note, end finishes at 1, so the
			// first two measures survive. Example: notes up to index 7 in part A and index 5 in
			// part B give final_measure 7, and both parts keep indexes 0 to 7.
			for( int i = measures.getLength()-1 ; i>0  ; i-- ) {
				Node measure = measures.item(i);
				end = i;

				NodeList notes = ((Element)measure).getElementsByTagName("note");
				if(notes.getLength() != 0 )break;
			}
			if( final_measure < end ) final_measure = end;
		}

		for( int k = 0 ; k < parts.getLength() ; k++ ) {
			NodeList measures = ((Element)parts.item(k)).getElementsByTagName("measure");
			// Removal runs from the end so the live list's lower indexes stay valid.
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
					// When the first key has no number attribute, every further key in the same
					// attribute element is deleted; j--, j++ keeps j at 1 while the live list
					// shrinks.
					if( !((Element)keys.item(0)).hasAttribute("number") ) {
						for( int j = 1 ; j < keys.getLength() ; j-- ,j++) {
							Node key = keys.item(j);
							key.getParentNode().removeChild( key );
						}
					}
				}

				NodeList times = ((Element)attribute).getElementsByTagName("time");
				if( times.getLength() != 0 ) {
					// The same rule applies to time elements.
					if( !((Element)times.item(0)).hasAttribute("number") ) {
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
	 * Returns the nearest preceding note or chord sibling within ten siblings; any element in
	 * between counts towards the ten but does not end the search.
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



    /**
     * Returns the nearest following note or chord sibling within ten siblings, or null.
     */
    private Node SearchNextNode(Node node){
        Node next=node;
        for(int k=0;k<10;k++){
            next=next.getNextSibling();
            if(next==null) return null;
            if(next.getNodeName().equals("#text")) continue;
            if(next.getNodeName().equals("note")) return next;
            if(next.getNodeName().equals("chord")) return next;
            continue;
        }
        return null;
    }

    /**
     * Like SearchPrevNode, but a backup or forward in between ends the search with null, so an
     * element is never attached to a note across such a gap.
     */
    private Node SearchPrevNodeWithoutForwardOrBackup(Node node){
        Node prev=node;
        for(int k=0;k<10;k++){
            prev=prev.getPreviousSibling();
            if(prev==null) return null;
            if(prev.getNodeName().equals("#text")) continue;
            if(prev.getNodeName().equals("note")) return prev;
            if(prev.getNodeName().equals("chord")) return prev;
            if(prev.getNodeName().equals("backup")) return null;
            if(prev.getNodeName().equals("forward")) return null;
            continue;
        }
        return null;
    }

    /**
     * Following-sibling search with the same stop at backup and forward.
     */
    private Node SearchNextNodeWithoutForwardOrBackup(Node node){
        Node next=node;
        for(int k=0;k<10;k++){
            next=next.getNextSibling();
            if(next==null) return null;
            if(next.getNodeName().equals("#text")) continue;
            if(next.getNodeName().equals("note")) return next;
            if(next.getNodeName().equals("chord")) return next;
            if(next.getNodeName().equals("backup")) return null;
            if(next.getNodeName().equals("forward")) return null;
            continue;
        }
        return null;
    }

    /**
     * Per measure, attaches pedal-start/pedal-stop (when rm_pedal is nonzero) and
     * word-abbr/word-full (when expression_word is nonzero) to neighbouring notes.
     */
    private void MoveDynamicAndPedalToNote(Document xmldoc, exec_paramter par){
        NodeList measureL= xmldoc.getElementsByTagName("measure");
        for(int i=0;i<measureL.getLength();i++){
            Node measure=measureL.item(i);
            if(par.rm_pedal!=0){
                MoveDynamicAndPedalToNoteNext(measure,"pedal-start");
                MoveDynamicAndPedalToNoteNext(measure,"pedal-stop");
            }
            if(par.expression_word!=0){
                MoveDynamicAndPedalToNoteNext(measure,"word-abbr");
                MoveDynamicAndPedalToNoteNext(measure,"word-full");
            }
        }
    }

    /**
     * Two passes over one element kind in a measure. First, from last to first, an element whose
     * next note or chord (no backup or forward in between) is a note moves to that note's front
     * and is marked move="prev". Then every element still outside a note is appended to the
     * preceding note and marked move="next". A chord found as neighbour is not used. The move
     * value tells MoveOutDynamicAndPedalFromNote whether to put the element back before or after
     * its note.
     */
    private void MoveDynamicAndPedalToNoteNext(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchNextNodeWithoutForwardOrBackup(dynamic);
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.insertBefore(dynamic,prev.getFirstChild());
                ((Element)dynamic).setAttribute("move","prev");
            }
        }
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            // Elements placed in the first pass are already inside a note and are skipped.
            if(!dynamic.getParentNode().getNodeName().equals("note")){
                Node prev=SearchPrevNodeWithoutForwardOrBackup(dynamic);
                if(prev!=null&&prev.getNodeName().equals("note")){
                    dynamic.getParentNode().removeChild(dynamic);
                    prev.appendChild(dynamic);
                    ((Element)dynamic).setAttribute("move","next");
                }
            }
        }
    }

    /**
     * Like MoveDynamicAndPedalToNoteNext, but tries the preceding note first and the following
     * note second, with the same move markings.
     */
    private void MoveDynamicAndPedalToNoteNext20091104org(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchPrevNodeWithoutForwardOrBackup(dynamic);
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                ((Element)dynamic).setAttribute("move","next");
            }
        }
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            if(!dynamic.getParentNode().getNodeName().equals("note")){
                Node prev=SearchNextNodeWithoutForwardOrBackup(dynamic);
                if(prev!=null&&prev.getNodeName().equals("note")){
                    dynamic.getParentNode().removeChild(dynamic);
                    prev.insertBefore(dynamic,prev.getFirstChild());
                    ((Element)dynamic).setAttribute("move","prev");
                }
            }
        }
    }

    /**
     * Tries the following note, then the preceding one, always appending at the note's end and
     * setting no move attribute.
     */
    private void MoveDynamicAndPedalToNoteNext_Org(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchNextNode(dynamic);
            boolean next=true;
            if(prev==null){prev=SearchPrevNode(dynamic);next=false;}
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                if(!next) j--;
            }
        }
    }

    /**
     * Prefers the preceding note and falls back to the following one, appending without move
     * marks; backup and forward do not stop its search.
     */
    private void MoveDynamicAndPedalToNote(Node node,String n_name){
        NodeList dynamicL=((Element)node).getElementsByTagName(n_name);
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            Node prev=SearchPrevNode(dynamic);
            if(prev==null) prev=SearchNextNode(dynamic);
            if(prev!=null&&prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
            }
        }
    }

    //pedal or word
    private void RmPedalAndWord(Document xmldoc, exec_paramter par){
        NodeList measureL= xmldoc.getElementsByTagName("measure");
        for(int i=0;i<measureL.getLength();i++){
            Node measure=measureL.item(i);
            if(par.rm_pedal==0){
                NodeList pedalL=((Element)measure).getElementsByTagName("pedal-start");
                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal=pedalL.item(j);
                    pedal.getParentNode().removeChild(pedal);
                }
                pedalL=((Element)measure).getElementsByTagName("pedal-stop");
                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal=pedalL.item(j);
                    pedal.getParentNode().removeChild(pedal);
                }
            }
            if(par.expression_word==0){
                NodeList wordL=((Element)measure).getElementsByTagName("word-full");
                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word=wordL.item(j);
                    word.getParentNode().removeChild(word);
                }
                wordL=((Element)measure).getElementsByTagName("word-abbr");
                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word=wordL.item(j);
                    word.getParentNode().removeChild(word);
                }
            }
        }
    }

    //pedal or words
    private void MoveOutPedalAndWordFromDirection(Document xmldoc){
        // Unpacks the direction wrappers that the MoveOut* methods created (ThirdPoint="false"):
        // their children move in front of the wrapper in order and the wrapper is removed.
        // Directions without that attribute value are left alone.
        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int p=0;p<parts.getLength();p++){
            Element part=(Element)parts.item(p);
            NodeList measures=part.getElementsByTagName("measure");
            for(int i=0;i<measures.getLength();i++){
                Node measure=measures.item(i);
                NodeList directs=((Element)measure).getElementsByTagName("direction");
                for(int d=0;d<directs.getLength();d++){
                    Node direct=directs.item(d);
                    if(!((Element)direct).getAttribute("ThirdPoint").equals("false")) continue;
                    NodeList words=((Element)direct).getElementsByTagName("word-full");
                    // The first and last word-full of a wrapper are tagged s66="first" and
                    // e66="last" before unpacking, marking where the wrapper's run of words began
                    // and ended.
                    if(words.getLength()!=0){
                        ((Element)words.item(0)).setAttribute("s66","first");
                        ((Element)words.item(words.getLength()-1)).setAttribute("e66","last");
                    }
                    NodeList nodes=direct.getChildNodes();
                    // n--, n++ keeps n at 0 because every moved child leaves the live childNodes
                    // list.
                    for(int n=0;n<nodes.getLength();n--,n++){
                        Node node=nodes.item(n);
                        direct.removeChild(node);
                        direct.getParentNode().insertBefore(node,direct);
                    }
                    direct.getParentNode().removeChild(direct);
                    // d-- because the removed wrapper drops out of the live list.
                    d--;
                }
            }
        }
    }

    //pedal or words
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par){
        // Per measure, takes elements placed in notes back out into direction wrappers: word-full
        // and word-abbr when expression_word is nonzero, pedal-start always, and pedal-stop
        // through its own method, which positions the wrappers differently.
        NodeList measureL= xmldoc.getElementsByTagName("measure");
        for(int i=0;i<measureL.getLength();i++){
            Node measure=measureL.item(i);
            if(par.expression_word!=0) MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-full");
            MoveOutDynamicAndPedalFromNote(xmldoc,measure,"pedal-start");
            if(par.expression_word!=0) MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-abbr");
            MoveOutPedalStopFromNoteToNextNote(xmldoc,measure,"pedal-stop");
        }
    }

    //pedal stop
    private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc,Node measure, String nodename) {
        // Wraps pedal-stop elements that were attached to notes back into direction elements with
        // ThirdPoint="false". Elements marked move="prev" take the note's d-start as both d-start
        // and d-end and go into a wrapper placed right after the note. Elements marked move="next"
        // take the note's d-end and go into a wrapper placed before the next note or chord that
        // follows the note's next sibling, or at the melody's end.
        NodeList dynamicL=((Element)measure).getElementsByTagName(nodename);
        int num=dynamicL.getLength();
        if(num<1) return;
        String sequence="";
        Node direct=null;
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("prev")) continue;
            Node note=dynamic.getParentNode();
            // A note inside a chord is replaced by the chord, so positions and sequence are taken
            // from the chord.
            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-start"));
            // A new wrapper starts only when the sequence differs from the previous element's, so
            // consecutive elements from the same note share a wrapper. Example: two pedal-stop
            // children of a note with sequence 15 end up in one direction.
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                ((Element)direct).setAttribute("ThirdPoint","false");
                // A note that is its parent's last child gets the wrapper before it instead.
                Node next=note.getNextSibling();
                if(next!=null){
                    next.getParentNode().insertBefore(direct,next);
                }else{
                    note.getParentNode().insertBefore(direct,note);
                }
            }
            direct.appendChild(dynamic);
        }
        sequence="";
        // The second pass runs from last to first and inserts each element at the wrapper's front,
        // so elements sharing a wrapper keep their document order.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("next")) continue;
            Node note=dynamic.getParentNode();
            // Elements whose parent is no longer a note, such as those already wrapped, are
            // skipped.
            if(!note.getNodeName().equals("note")) continue;

            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-end"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                ((Element)direct).setAttribute("ThirdPoint","false");
                // This first insertion gives the wrapper a parent; the insert below then moves it
                // to its final place.
                note.getParentNode().insertBefore(direct,note);//pedal direction must appear before note
                Node next_sibling=note.getNextSibling();
                if(next_sibling!=null){
                    // The search starts after next_sibling, so next_sibling itself is never chosen as
                    // the anchor.
                    Node next_note_or_chord=SearchNextNodeWithoutForwardOrBackup(next_sibling);//pedal direction must appear before note
                    if(next_note_or_chord!=null){
                        note.getParentNode().insertBefore(direct,next_note_or_chord);//pedal direction must appear before note
                    }else{
                        note.getParentNode().appendChild(direct);
                    }
                }else{
                    note.getParentNode().appendChild(direct);
                }
            }
            direct.insertBefore(dynamic,direct.getFirstChild());
        }
    }

    //pedal or words
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, Node measure, String nodename) {
        // Same two passes as MoveOutPedalStopFromNoteToNextNote, but a move="prev" wrapper goes
        // immediately before its note and a move="next" wrapper immediately after it.
        NodeList dynamicL=((Element)measure).getElementsByTagName(nodename);
        int num=dynamicL.getLength();
        if(num<1) return;
        String sequence="";
        Node direct=null;

        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("prev")) continue;

            Node note=dynamic.getParentNode();
            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-start"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("ThirdPoint","false");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                note.getParentNode().insertBefore(direct,note);
            }
            direct.appendChild(dynamic);
        }
        sequence="";
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic=dynamicL.item(j);
            if(!((Element)dynamic).getAttribute("move").equals("next")) continue;
            Node note=dynamic.getParentNode();
            if(!note.getNodeName().equals("note")) continue;

            if(note.getParentNode().getNodeName().equals("chord")) note=note.getParentNode();
            ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
            ((Element)dynamic).setAttribute("d-end",((Element)note).getAttribute("d-end"));
            if(!((Element)note).getAttribute("sequence").equals(sequence)){
                sequence=((Element)note).getAttribute("sequence");
                direct= xmldoc.createElement("direction");
                ((Element)direct).setAttribute("ThirdPoint","false");
                ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                // The wrapper is placed before the note and then moved just after it, before the
                // note's next sibling or to the end.
                note.getParentNode().insertBefore(direct,note);//pedal direction must appear before note
                Node next_sibling=note.getNextSibling();
                if(next_sibling!=null){
                    note.getParentNode().insertBefore(direct,next_sibling);//pedal direction must appear before note
                }else{
                    note.getParentNode().appendChild(direct);
                }
            }
            direct.insertBefore(dynamic,direct.getFirstChild());
        }
    }

    /**
     * Moves every attribute element after a part's first into the hands of its measure, then thins
     * each copy to its own hand's key and time entries. Empty attribute elements are dropped. Each
     * measure is expected to contain both a righthand and a lefthand child.
     */
    public void MoveAttributeToHands(Document xmldoc){
        NodeList PartsList=xmldoc.getElementsByTagName("part");
        for(int i0=0;i0<PartsList.getLength();i0++){
            Element part=(Element)PartsList.item(i0);
            NodeList AttributeList=part.getElementsByTagName("attribute");
            for(int i=1;i<AttributeList.getLength();i++){//i=0 (1st measure) is not moved
                Node att=AttributeList.item(i);
                Element measure=(Element)att.getParentNode();
                measure.removeChild(att);
                // An attribute with no children is discarded; i-- because it left the live list.
                if(!att.hasChildNodes()){i--;continue;}
                Element right=(Element)measure.getElementsByTagName("righthand").item(0);
                Element left =(Element)measure.getElementsByTagName("lefthand") .item(0);
                // A dummy right hand sends the attribute to the left hand, unless that hand is a
                // dummy as well.
                if(right.getAttribute("type").equals("dummy")){
                    if(!left.getAttribute("type").equals("dummy")){
                        left.insertBefore(att,left.getFirstChild());
                    }
                    continue;
                }
                right.insertBefore(att,right.getFirstChild());
                if(left.getAttribute("type").equals("dummy")) continue;
                // With both hands real, the right gets the element and the left a deep clone; the
                // clone also joins the live list right after it.
                Node att2=att.cloneNode(true);
                left.insertBefore(att2,left.getFirstChild());
                i++;//skip the clone just inserted
            }
            // Second pass: inside a hand, key and time children whose number attribute names the
            // other hand are removed. Example: in righthand (hand_num "1") a key with number="2"
            // is removed, while number="1" or an unnumbered key stays.
            for(int i=1;i<AttributeList.getLength();i++){//i=0 (1st measure) is not moved
                Node att=AttributeList.item(i);
                String hand_num="0";
                String hd=att.getParentNode().getNodeName();
                if(hd.equals("righthand"))hand_num="1";
                if(hd.equals("lefthand")) hand_num="2";
                NodeList key_times=att.getChildNodes();
                for(int j=0;j<key_times.getLength();j++){
                    Node key=key_times.item(j);
                    if(key.getNodeName().equals("#text")) continue;
                    if(!((Element)key).hasAttribute("number")) continue;
                    if(((Element)key).getAttribute("number").equals(hand_num)) continue;
                    key.getParentNode().removeChild(key);
                    j--;
                }
            }
        }
    }

    /**
     * Inserts a buwake element before every melody after the first in each hand, so a hand with
     * three melodies gets two separators; the elements are created through the field xmldoc.
     */
    private void SetInAcordSign(NodeList hands){
        for(int i=0;i<hands.getLength();i++){
            Node hd=hands.item(i);
            NodeList measure_list=((Element)hd).getElementsByTagName("melody");
            for (int kk=1;kk<measure_list.getLength();kk++){
                Node c_element=measure_list.item(kk);
                Element buwake=xmldoc.createElement("buwake");
                c_element.getParentNode().insertBefore(buwake,c_element);
            }
        }
    }

    /**
     * Applies the separator insertion to every righthand and lefthand of each part.
     */
    private void SetInAcordSign(Document xmldoc){
        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            Element part=(Element)parts.item(pp);
            NodeList righthands=part.getElementsByTagName("righthand");
            SetInAcordSign(righthands);
            NodeList lefthands=part.getElementsByTagName("lefthand");
            SetInAcordSign(lefthands);
        }
    }

    /**
     * Two clean-ups per measure. sfz elements inside notes get the note's d-start/d-end and move
     * just before the note; those inside a dynamics element or already carrying d-start stay.
     * Then, in hands with more than one melody, a tie whose next note does not continue the pitch
     * is moved to a note of the same pitch and start in another melody whose next note does
     * continue it.
     */
    private void PostProcessingOfExceptionElements(Document xmldoc){
        NodeList parts=xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++){
            Element part=(Element)parts.item(pp);
            NodeList measures=part.getElementsByTagName("measure");
            for(int mm=0;mm<measures.getLength();mm++){
                Node measure=measures.item(mm);
                NodeList sfz_list=((Element)measure).getElementsByTagName("sfz");
                for(int i=0;i<sfz_list.getLength();i++){
                    Node sfz=sfz_list.item(i);
                    Node note=sfz.getParentNode();
                    if(note.getNodeName().equals("dynamics"))continue;//すでに<dynamics><sfz>に移動済みのsfz（sfzのnoteはdynamics)の場合
                    // An sfz with d-start has already been moved out and is not handled twice.
                    if(((Element)sfz).hasAttribute("d-start")) continue;
                    ((Element)sfz).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                    ((Element)sfz).setAttribute("d-end",  ((Element)note).getAttribute("d-end"));
                    Node rmed_sfz=note.removeChild(sfz);
                    note.getParentNode().insertBefore(rmed_sfz,note);
                    if(!note.getNodeName().equals("dynamics")) continue;
                    if(note.hasChildNodes()) continue;
                    note.getParentNode().removeChild(note);
                }
                for(int h=0;h<2;h++){
                    String s_hand="righthand"; if(h==1)s_hand="lefthand";
                    NodeList hand_list=((Element)measure).getElementsByTagName(s_hand);
                    for(int i=0;i<hand_list.getLength();i++){
                        Node hd=hand_list.item(i);
                        NodeList melodies=((Element)hd).getElementsByTagName("melody");
                        if(melodies.getLength()<=1) continue;
                        for(int j=0;j<melodies.getLength();j++){
                            Node melody=melodies.item(j);
                            NodeList tie_s=((Element)melody).getElementsByTagName("tie");
                            for(int k=0;k<tie_s.getLength();k++){
                                Node tie=tie_s.item(k);
                                Node note1=tie.getParentNode();
                                // A tie already followed by the same pitch starting at its end
                                // stays in its melody.
                                if(CompareNextNoteOfPitch(note1)) continue;
                                String mdur_max=GetMeasureDuration(tie);
                                // A tied note that ends at the measure's duration reaches into the
                                // next measure and is left alone.
                                if(mdur_max.equals(GetNoteEndDuration(tie))) continue;
                                for(int m=0;m<melodies.getLength();m++){
                                    if(j==m) continue;
                                    Node melody2=melodies.item(m);
                                    // melody2 is passed where the method's parameter is named
                                    // measure, so the search covers that melody's notes.
                                    Node note2=SearchSameNoteInMeasure(melody2, note1);
                                    if(note2==null) continue;
                                    if(!CompareNextNoteOfPitch(note2)) continue;
                                    // The tie moves to the other melody's note; the loop goes on
                                    // checking the remaining melodies.
                                    MoveTie(note1, note2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }



	/**
	 * Climbs from node's parent to the enclosing measure, at most ten steps, and returns the dur
	 * of its first measure_duration.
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
	 * Finds the note among node and its two nearest ancestors and returns its d-end, or the
	 * enclosing chord's d-end when the note has none; null when no note is found or neither
	 * carries d-end.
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

		// Takes note1's first tie and puts it before note2's first staff element, or at note2's
		// end when it has no staff.
		Node tie = ((Element)note1).getElementsByTagName("tie").item(0);
		Node staff = ((Element)note2).getElementsByTagName("staff").item(0);

		//Remove "tie" from note1
		Node rmed_tie = tie.getParentNode().removeChild( tie);
		
		//Insert "tie" into note2
		if( staff != null) {
			staff.getParentNode().insertBefore( rmed_tie, staff);
		} else {
			note2.appendChild( rmed_tie);
		}
	}

	/*******************************  
	 * SearchSameNoteInMeasure
	 *******************************/
	private Node SearchSameNoteInMeasure( Node measure, Node org_note){

		// Searches the notes under the given node for one with org_note's step, octave and
		// d-start; returns null when org_note is unpitched. Notes are read in document order and
		// the search returns null at the first note that starts after org_note, relying on notes
		// appearing in start order. Rests and notes without a type element are skipped, and
		// unpitched candidates are ignored.
		String org_step;     //ex. C, D, etc
		String org_octave;   //ex. 4, 5, 6, etc
		String org_DStart;   //ex. d-start="0" d-start="50"
		int org_dstart = 0;
		
		org_step = ((Element)org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		org_octave = ((Element)org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();

		//If unpitched, special note, then return null
		if( ((Element) org_note).getElementsByTagName("unpitched").getLength() != 0 ){
			return null;
		}

		org_DStart = ((Element)org_note).getAttribute("d-start");

		// A note inside a chord takes its start position from the chord.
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
			
			// Example: org_note starts at 8; a note starting at 12 ends the search, while notes at
			// 0 to 8 are compared.
			if( dstart > org_dstart ){
				return null;
			}
			
			NodeList rests = ((Element)note).getElementsByTagName("rest");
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

						// The match compares the candidate's own d-start text with org_note's own
						// d-start text; the chord-based number is only used for the early stop.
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

		// True when note2, or any note inside chord note2, has note1's step and octave and starts
		// where note1 ends. Example: note1 C4 with d-end "8" and note2 C4 with d-start "8" give
		// true; note2 D4, or d-start "12", gives false. A note2 without step, such as a rest, and
		// any other node name give false.
		String step1, octave1, Dend, step2, octave2, Dstart;
		NodeList step2_list;

		step1 = ((Element)note1).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		octave1 = ((Element)note1).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		Dend = ((Element)note1).getAttribute( "d-end" );

		if( note2.getNodeName().equals("note")){
			step2_list = ((Element) note2).getElementsByTagName("step");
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
			if( !Dend.equals(Dstart)){
				return false;
			}

			return true;
		}else
			if( note2.getNodeName().equals("chord")){

				NodeList notes_in_chord;
				notes_in_chord = ((Element) note2).getElementsByTagName("note");
				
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
		
		// Looks at up to ten following siblings and lets the first note or chord decide through
		// CompareNotesOfPitch; false when none is found.
		Node cur_element = note;
		for( int i=0; i<10; i++){
			cur_element = cur_element.getNextSibling();
			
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
		
		// Numbers the non-text children of all melodies in a measure with one counter that starts
		// at 5 and steps by 5, in document order, restarting per measure. Example: a first melody
		// with three elements gets 5, 10, 15 and the second melody's first element 20. A measure
		// without melody has its tmp-melody elements numbered instead.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0; pp<parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");
			for( int h=0; h<measure_list.getLength(); h++){
				Element measure = (Element) measure_list.item(h);
				int num = 5;
				NodeList melody_list = measure.getElementsByTagName("melody");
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
		
		// Moves every sfz into the first following note or chord sibling, as its first child,
		// looking at most twenty siblings ahead; an sfz with no such sibling stays.
		int max_depth = 20;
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
		
		// Per part, turns wedge and text hairpins into named elements; directype remembers the
		// last opening type, so a stop in a later measure of the same part is named after the
		// crescendo or diminuendo that opened it.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0; pp<parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList direct_list = part.getElementsByTagName("direction");

			String directype = new String();
	
			for( int kk=0; kk<direct_list.getLength(); kk++){
				Node direct = direct_list.item(kk);

				if( direct.getFirstChild() != null ){
					// Direction text "crescendo" or "diminuendo" records the type; a direction
					// whose text is "stop" has it replaced with a crescendo-stop or
					// diminuendo-stop element and is marked type="stop".
					if( direct.getFirstChild().getNodeValue().equals("crescendo") ||
							direct.getFirstChild().getNodeValue().equals("diminuendo")){
						directype = direct.getFirstChild().getNodeValue();
					}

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
			
						// A wedge is replaced by an element named after its type, for example
						// crescendo; a stop wedge becomes <type>-stop from the remembered type, or
						// unknown-stop when no opening has been seen in the part, and its
						// direction gets type="stop".
						Node wedge = wedges.item(0);
						String type = ((Element)wedge).getAttribute("type");
						Node node;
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
		// Per measure, collects the zero-length elements (d-start equal to d-end, no sfz child) of
		// both hands into one tmp-elements container, sorts them by position and places them into
		// the non-dummy hands with alignToHand. Endings are split so the right hand gets copies
		// and the left hand the moved elements.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		for( int i=0; i<measure_list.getLength(); i++){
			Node min_n;
			Node measure = measure_list.item(i);
			Node tmp_elements = xmldoc.createElement("tmp-elements");

			Node right = selectCNode( measure, "righthand", nullnode);
			if( right != nullnode ){
				moveDirEtcFromHand( tmp_elements, right );
			}
			Node left = selectCNode( measure, "lefthand", nullnode);
			if( left != nullnode ){
				moveDirEtcFromHand( tmp_elements, left );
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
				// Sort key: d-start times ten, two lower for a barline with d-end "0", two higher
				// for any other barline, and one lower when the element's first child is the text
				// "stop". Example: a start barline at 0 gives -2, a stop direction at 0 gives -1,
				// another direction at 0 gives 0, and an end barline at 16 gives 162.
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
				// Selection sort by swapping: replaceChild puts item(i1) in k1's place and returns
				// the node from k1, which is then inserted before the new item(i1), so the minimum
				// lands at position i1.
				if( i1 != k1 ){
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
			// The left hand receives l_endings under the r_endings check; both containers are
			// created together.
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
		// Per part and measure, aligns zero-length elements separately for each hand.
		// moveDirEtcFromHandWithStaff runs with its barline/ending-only switch on, gathering the
		// barline and ending elements of the hand's own staff; these move into a separate
		// tmp-barlines container, and whatever stays in tmp-elements is sorted and placed.
		// Rest-only melodies are removed when TypeMelody is at most 4, and the barlines are
		// finally placed into each non-dummy hand.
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
					moveDirEtcFromHandWithStaff( tmp_elements, right, "1" );
					int num = 0;
					NodeList element_list = tmp_elements.getChildNodes();
					NodeList bar_list = ((Element) tmp_elements).getElementsByTagName( "barline");
					if( bar_list.getLength() != 0 ){
						for( int jj=0; jj<bar_list.getLength(); jj++ ){
							Node bar = bar_list.item( jj );
							bar.getParentNode().removeChild( bar );
							jj--;
							barlines.appendChild( bar );
						}
					}
					NodeList ending_list = ((Element) tmp_elements).getElementsByTagName( "ending");
					if( ending_list.getLength() != 0){
						for( int jj=0; jj<ending_list.getLength(); jj++ ){
							Node ending = ending_list.item( jj );
							ending.getParentNode().removeChild( ending);
							jj--;
							barlines.appendChild( ending );
						}
					}					
				}
				NodeList element_list = tmp_elements.getChildNodes();

				for( int i1=0; i1<element_list.getLength()-1; i1++){
					Node n;
					int min;
					int k1;

					n = element_list.item(i1);
					// Sort key: d-start times 500 plus 500, plus sequence+1 when present, minus
					// 200 for a barline with d-end "0" and plus 200 for other barlines. Example:
					// d-start 0 with sequence 5 gives 506, and a direction at d-start 2 with
					// sequence 15 gives 1516, so equal positions fall back to source order.
					min = Integer.parseInt(((Element) n).getAttribute("d-start"))*500+500;

					String Snum_min = ((Element) n).getAttribute("sequence");
					if(! Snum_min.equals("")){
						min = min + Integer.parseInt( Snum_min) + 1;
					}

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
				// The left hand's elements join whatever the right hand left in tmp-elements, and
				// the combined list is sorted again below.
				if( left != nullnode ){
					moveDirEtcFromHandWithStaff( tmp_elements, left, "2");
					NodeList bar_list = ((Element) tmp_elements).getElementsByTagName( "barline");
					if( bar_list.getLength() != 0 ){
						for( int jj=0; jj<bar_list.getLength(); jj++ ){
							Node bar = bar_list.item( jj );
							bar.getParentNode().removeChild( bar);
							jj--;
							barlines.appendChild( bar );
						}
					}
					NodeList ending_list = ((Element) tmp_elements).getElementsByTagName( "ending");
					if( ending_list.getLength() != 0 ){
						for( int jj=0; jj<ending_list.getLength(); jj++ ){
							Node ending = ending_list.item( jj );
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
					// A real left hand with a dummy right hand receives the elements; otherwise
					// TypeMelody below 4 sends them to the right hand and 4 or above to the left.
					alignToHand( left, tmp_elements);
				}else{
					if( pa.TypeMelody < 4 ){
						alignToHand( right, tmp_elements );
					}else{
						alignToHand( left, tmp_elements );
					}
				}

				if( right != null && ! ((Element)right).getAttribute("type").equals("dummy")){
		 			// tmp-barlines is cloned per melody inside alignToHand, so the same set can be
		 			// placed in both hands.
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
		// The rest-only clean-up is skipped for TypeMelody above 4, the voice-based path.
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
		// Removes melodies of a hand that contain only rests, but never the last one: with a
		// single melody nothing happens, and the loop stops as soon as one is left. Example: of
		// three melodies, the first two rest-only, only the third remains.
		NodeList melodies = ((Element)hand).getElementsByTagName( "melody" );
		
		if( melodies.getLength() <= 1 ){
			return;
		}
		// Remove melodies that hold only rests, keeping at least one melody.
		int i = 0;
		int rm_num = 0;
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
		// True when every note has a rest element (equal counts) and no forward is present; chords
		// count each of their notes.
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

    
    private boolean RestForwardOnlyInHand(Node hand){
	// True when the number of notes equals the number of rests plus forwards.
	NodeList note_list = ((Element)hand).getElementsByTagName("note");
	NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
	NodeList forw_list = ((Element)hand).getElementsByTagName("forward");
	if(note_list.getLength() == rest_list.getLength() + forw_list.getLength()) return (true);
	return(false);
    }

    private void moveDirEtcFromHandWithStaff(Node tmp_elements, Node hand, String staff){
	// Moves zero-length elements (d-start equal to d-end) from every melody of hand into
	// tmp_elements. With only_braline_ending true only barline and ending elements are taken. An
	// element qualifies when it has no staff descendant or its first staff text equals staff;
	// elements with a direct sfz child, or without d-start, stay. i-- because each move shrinks
	// the live child list.
	boolean	only_braline_ending = true;
	NodeList src_melody_list = hand.getChildNodes();
	int j,i;
	for(j=0;j<src_melody_list.getLength();j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){
		Node src_element;
		NodeList src_elemets_list = melody.getChildNodes();
		for(i=0;i<src_elemets_list.getLength();i++){
		    src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") || src_element.getNodeName().equals("backup")) continue;
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(!src_name.equals("barline") && !src_name.equals("ending")) continue; //only barline,ending
		    }
		    NodeList stfs = ((Element)src_element).getElementsByTagName("staff");
		    if(stfs.getLength() == 0 || staff.equals(stfs.item(0).getFirstChild().getNodeValue())){
			String ds = ((Element)src_element).getAttribute("d-start");
			if(ds == null||ds.length()==0) continue;
			int Dstart = Integer.parseInt(ds);
			int	Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
			if(Dstart == Dend){
			    Node sfz = selectCNode(src_element, "sfz", null);
			    if(sfz == null){
				src_element.getParentNode().removeChild(src_element);
				tmp_elements.appendChild(src_element);
				i--;
			    }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Same as moveDirEtcFromHandWithStaff, but every element kind is collected, not only barline
     * and ending.
     */
    private void moveDirEtcFromHandWithStaff_Org(Node tmp_elements, Node hand, String staff){
	boolean	only_braline_ending = false;
	NodeList src_melody_list = hand.getChildNodes();
	int j,i;
	for(j=0;j<src_melody_list.getLength();j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){
		Node src_element;
		NodeList src_elemets_list = melody.getChildNodes();
		for(i=0;i<src_elemets_list.getLength();i++){
		    src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") || src_element.getNodeName().equals("backup")) continue;
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(!src_name.equals("barline") && !src_name.equals("ending")) continue; //only barline,ending
		    }
		    NodeList stfs = ((Element)src_element).getElementsByTagName("staff");
		    if(stfs.getLength() == 0 || staff.equals(stfs.item(0).getFirstChild().getNodeValue())){
			String ds = ((Element)src_element).getAttribute("d-start");
			if(ds == null||ds.length()==0) continue;
			int Dstart = Integer.parseInt(ds);
			int	Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
			if(Dstart == Dend){
			    Node sfz = selectCNode(src_element, "sfz", null);
			    if(sfz == null){
				src_element.getParentNode().removeChild(src_element);
				tmp_elements.appendChild(src_element);
				i--;
			    }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Same collection as moveDirEtcFromHandWithStaff_Org but with no staff filter, so zero-length
     * elements of all staves are moved.
     */
    private void moveDirEtcFromHand(Node tmp_elements, Node hand){
	// Called by alignDirectionAndEtc for both hands; elements with a direct sfz child stay in
	// their melody.
	boolean	only_braline_ending = false;
	NodeList src_melody_list = hand.getChildNodes();
	int j,i;
	for(j=0;j<src_melody_list.getLength();j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){
		Node src_element;
		NodeList src_elemets_list = melody.getChildNodes();
		for(i=0;i<src_elemets_list.getLength();i++){
		    src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") || src_element.getNodeName().equals("backup")) continue;
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(!src_name.equals("barline") && !src_name.equals("ending")) continue; //only barline,ending
		    }
		    String ds = ((Element)src_element).getAttribute("d-start");
		    if(ds == null||ds.length()==0) continue;
		    int Dstart = Integer.parseInt(ds);
		    int	Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
		    if(Dstart == Dend){
			Node sfz = selectCNode(src_element, "sfz", null);
			if(sfz == null){
			    src_element.getParentNode().removeChild(src_element);
			    tmp_elements.appendChild(src_element);
			    i--;
			}
		    }
		}
	    }
	}
    }
    
    private void alignToHand(Node hand, Node tmp_elements){
	// Places the elements of tmp_elements into the melodies of hand. In each melody, an element
	// whose d-start equals a melody child's d-start is inserted before that child; those that
	// never match are appended to the last melody afterwards, with special rules for directions.
	// Finally repeat barlines are thinned and nudged so forward repeats open the first melody and
	// other barlines close the last.
	Node n_melody;
	NodeList tmp_melody_list = ((Element)hand).getElementsByTagName("melody");
	NodeList tmp_elemets_list;
	Node nullnode = xmldoc.createElement("nullnode");
	tmp_elemets_list = tmp_elements.getChildNodes();
	// An empty container, or one holding only text nodes, changes nothing.
	if(tmp_elemets_list.getLength() == 0){
	    return;
	}
	int num = 0;
	for(int n=0;n<tmp_elemets_list.getLength();n++){
	    if(!tmp_elemets_list.item(n).getNodeName().equals("#text")){
		num++;
	    }
	}
	if(num == 0) return;
	((Element)hand.getParentNode()).getAttribute("number");
	n_melody = null;

	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList list_in_melody = n_melody.getChildNodes();
	    int max_Dstart = 0;
	    // tmp-barlines is deep-cloned for every melody, so each melody gets its own copies;
	    // melodies after the first get the clone without ending elements, so endings appear only
	    // in the first melody.
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){
		Node elements = tmp_elements.cloneNode(true);
		tmp_elemets_list = elements.getChildNodes();
		if(i1 != 0){
		    int j;
		    for(j = 0;j<tmp_elemets_list.getLength();j++){
			Node end = tmp_elemets_list.item(j);
			if(end.getNodeName().equals("ending")) { end.getParentNode().removeChild(end); j--; }
		    }
		}
	    }else tmp_elemets_list = tmp_elements.getChildNodes();

	    for(int j1=0;j1<list_in_melody.getLength();j1++){
		Node element = list_in_melody.item(j1);
		// Children without d-start, and text, backup and beam-group children, are not used as
		// anchors.
		if(element.getNodeName().equals("#text") || element.getNodeName().equals("backup") || element.getNodeName().equals("beam-group")) continue;
		String ds = ((Element)element).getAttribute("d-start");
		if(ds == null||ds.length()==0) continue;
		int Dstart = Integer.parseInt(ds);

		for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		    Node n_elem = tmp_elemets_list.item(k1);
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    if(Dstart == N_Dstart){
			max_Dstart = Dstart;
			// Barlines from tmp-elements are cloned into each melody; all other elements are
			// moved, so only the first melody with a matching position gets them. j1++ steps over
			// the inserted node, whose insertion shifted the anchor one place right.
			if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.insertBefore(t_elem,element); //like barline
			    j1++;
			}else{
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.insertBefore(n_elem,element); //like barline
			    k1--;
			    j1++;
			}
		    }
		}
	    }
	    // A tmp-elements barline beyond the last matched position, such as one at the measure end,
	    // is appended to this melody as a clone.
	    for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		Node n_elem = tmp_elemets_list.item(k1);
		if(n_elem == null || n_elem.getNodeName() == null) continue;
		if(n_elem.getNodeName().equals("#text")) continue;
		if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")){
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    if(N_Dstart > max_Dstart){
			Node t_elem = n_elem.cloneNode(true); //like barline
			n_melody.appendChild(t_elem); //like barline
		    }
		}
	    }
	}
	// From here tmp_elemets_list is whatever the last melody pass left it as. For tmp-barlines
	// this is the last melody's copy. Leftovers go to the end of the last melody, except the
	// barlines that were cloned into every melody above.
	int n_dir = 0;
	for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
	    Node n_elem = tmp_elemets_list.item(k1);
	    if(n_elem == null || n_elem.getNodeName() == null) continue;
	    if(n_elem.getNodeName().equals("#text")) continue;
	    if(n_elem.getNodeName().equals("direction")) n_dir++;
	}
	int nd = 0;
	// Directions: with only one, or when rm_direction is 0, all are appended to the last melody.
	// With an odd count above one, only the first direction whose text is "stop" is appended, and
	// the others are deleted when rm_direction is 1. With an even count above one, directions stay
	// in the container.
	for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
	    Node n_elem = tmp_elemets_list.item(k1);
	    if(n_elem == null || n_elem.getNodeName() == null) continue;
	    if(n_elem.getNodeName().equals("#text")) continue;
	    if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")) continue;
	    if(n_elem.getNodeName().equals("direction")){
		String nds = n_elem.getFirstChild().getNodeValue();
		if(n_dir == 1 || parameter.rm_direction == 0){
		    n_elem.getParentNode().removeChild(n_elem);
		    n_melody.appendChild(n_elem); //direction
		    nd++;
		    k1--;
		}else{
		    if(n_dir%2 == 1){
			if(nds.equals("stop") && nd==0){
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.appendChild(n_elem); //direction
			    nd++;
			}else{
			    if(parameter.rm_direction == 1){
				n_elem.getParentNode().removeChild(n_elem);
			    }
			}
			k1--;
		    }
		}
	    }else{
		// Any other leftover moves to the end of the last melody.
		n_elem.getParentNode().removeChild(n_elem);
		n_melody.appendChild(n_elem);
		k1--;
	    }
	}

	// A barline with a repeat-forward child is kept only in the first melody and every other
	// barline only in the last. Example with two melodies: a forward repeat stays in melody 0 and
	// an end barline in melody 1.
	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ /* barline remove */
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){ //remove forward but 0-th
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{ //remove backward but last
		    if(i1 != tmp_melody_list.getLength()-1){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	} /* barline remove */

	// A forward-repeat barline moves one place left when its d-end equals its previous sibling's
	// d-start, putting it ahead of an element at the same position.
	for(int i1=tmp_melody_list.getLength()-1;i1>=0;i1--){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline forward-before-last
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");
		    Node Pre_Node = bar.getPreviousSibling(); //need via (left)
		    if(Pre_Node != null){
			String Pre_Start = ((Element)Pre_Node).getAttribute("d-start");
			if(Cur_End.equals(Pre_Start)){
			    bar.getParentNode().removeChild(bar);
			    Pre_Node.getParentNode().insertBefore(bar,Pre_Node);
			}
		    }
		}
	    }
	}

	// For other barlines, the next sibling moves in front when its d-end equals the barline's
	// d-start, so an element ending at the barline's position comes before it.
	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline backward-after-top
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Node Next_Node = bar.getNextSibling(); //need via (right)
		    if(Next_Node != null){
			String Next_End = ((Element)Next_Node).getAttribute("d-end");
			if(Cur_Start.equals(Next_End)){
			    bar.getParentNode().removeChild(Next_Node);
			    bar.getParentNode().insertBefore(Next_Node,bar);
			}
		    }
		}
	    }
	}
    }

    /**
     * Like alignToHand, with trace output, leftovers handled inside each melody's pass, and
     * endings kept in every melody's barline clone.
     */
    private void alignToHandBUG(Node hand, Node tmp_elements){
	Node n_melody;
	NodeList tmp_melody_list,tmp_elemets_list=null;
	Node nullnode = xmldoc.createElement("nullnode");
	tmp_melody_list = ((Element)hand).getElementsByTagName("melody");
	((Element)hand.getParentNode()).getAttribute("number");
	n_melody = null;

	System.out.print("start");
	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList list_in_melody = n_melody.getChildNodes();
	    System.out.println("    mmmmmmmmmmmmmmmm ("+i1+","+ tmp_melody_list.getLength()+") num_ele_in_melody = "+ list_in_melody.getLength());
	    int max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){
		Node elements = tmp_elements.cloneNode(true);
		tmp_elemets_list = elements.getChildNodes();
	    }else tmp_elemets_list = tmp_elements.getChildNodes();

	    for(int j1=0;j1<list_in_melody.getLength();j1++){
		Node element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") || element.getNodeName().equals("backup")  || element.getNodeName().equals("beam-group"))continue;
		String ds = ((Element)element).getAttribute("d-start");
		System.out.println("##=x=x=## In alignToHand ("+i1+","+j1+")"+"   src_element = "+element.getNodeName()+", ds = "+ds+", num_tmp_ele = "+tmp_elemets_list.getLength());
		if(ds == null||ds.length()==0) continue;
		int Dstart = Integer.parseInt(ds);
		for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		    Node n_elem = tmp_elemets_list.item(k1);
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    System.out.println("NodeName(i1="+i1+",k1="+k1+",j1="+j1+") <"+Dstart+","+N_Dstart+"> "+hand.getNodeName()+" = "+n_elem.getNodeName()+", num_melody = "+tmp_melody_list.getLength());
		    if(Dstart == N_Dstart){
			max_Dstart = Dstart;
			if((n_elem.getNodeName().equals("barline")) && !tmp_elements.getNodeName().equals("tmp-barlines")){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.insertBefore(t_elem,element); //like barline
			    j1++;
			}else{
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.insertBefore(n_elem,element); //like barline
			    k1--;
			    j1++;
			}
		    }
		}
	    }

	    int n_dir = 0;
	    for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		Node n_elem = tmp_elemets_list.item(k1);
		if(n_elem == null || n_elem.getNodeName() == null) continue;
		if(n_elem.getNodeName().equals("#text")) continue;
		if(n_elem.getNodeName().equals("direction")) n_dir++;
	    }
	    int nd = 0;
	    for(int k1=0;k1<tmp_elemets_list.getLength();k1++){
		Node n_elem = tmp_elemets_list.item(k1);
		if(n_elem == null || n_elem.getNodeName() == null) continue;
		if(n_elem.getNodeName().equals("#text")) continue;
		if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines")){
		    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
		    if(N_Dstart > max_Dstart){
			Node t_elem = n_elem.cloneNode(true); //like barline
			n_melody.appendChild(t_elem); //like barline
		    }
		}else if(n_elem.getNodeName().equals("direction")){
		    String nds = n_elem.getFirstChild().getNodeValue();
		    n_elem.getParentNode().removeChild(n_elem);
		    if(n_dir == 1 || parameter.rm_direction == 0){
			n_melody.appendChild(n_elem); //direction
			nd++;
			k1--;
		    }else{
			if(n_dir%2 == 1){
			    if(nds.equals("stop") && nd==0){
				n_melody.appendChild(n_elem); //direction
				nd++;
			    }else{
				if(parameter.rm_direction == 1){
				    if(nds.equals("stop") && nd==0){
					n_elem.getParentNode().removeChild(n_elem);
				    }
				}
			    }
			}
			k1--;
		    }
		}else{
		    n_elem.getParentNode().removeChild(n_elem);
		    n_melody.appendChild(n_elem);
		    k1--;
		}
	    }
	}

	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ /* barline remove */
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){ //remove forward but 0-th
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{ //remove backward but last
		    if(i1 != tmp_melody_list.getLength()-1){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	} /* barline remove */

	for(int i1=tmp_melody_list.getLength()-1;i1>=0;i1--){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline forward-before-last
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");
		    Node Pre_Node = bar.getPreviousSibling(); //need via (left)
		    if(Pre_Node != null){
			String Pre_Start = ((Element)Pre_Node).getAttribute("d-start");
			if(Cur_End.equals(Pre_Start)){
			    bar.getParentNode().removeChild(bar);
			    Pre_Node.getParentNode().insertBefore(bar,Pre_Node);
			}
		    }
		}
	    }
	}

	for(int i1=0;i1<tmp_melody_list.getLength();i1++){
	    n_melody = tmp_melody_list.item(i1);
	    NodeList bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0) continue;
	    Node bar;
	    for(int j2=0;j2<bar_list.getLength();j2++){ // barline backward-after-top
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Node Next_Node = bar.getNextSibling(); //need via (right)
		    if(Next_Node != null){
			String Next_End = ((Element)Next_Node).getAttribute("d-end");
			if(Cur_Start.equals(Next_End)){
			    bar.getParentNode().removeChild(Next_Node);
			    bar.getParentNode().insertBefore(Next_Node,bar);
			}
		    }
		}
	    }
	}
    }

	
	/**
	 * Per measure, orders the notes inside each chord by pitch, numbers them, and gathers a
	 * chord's note-level notations onto its first note. Descending order is used when chord_order
	 * is 2, or when it is 0 and a righthand lies two to four levels above the chord; every other
	 * case sorts ascending.
	 */
	private void arrangeNoteOrderInChord(Document xmldoc, exec_paramter para)
	{
		Node nullnode = xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength() ; pp++){
			Element part = (Element)parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");
			for(int ii = 0; ii < measure_list.getLength() ; ii++)
			{
				Element measure = (Element)measure_list.item(ii);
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
					if(!((para.chord_order == 2)||(para.chord_order == 0 && 
							(
							(chord.getParentNode().getParentNode().getNodeName().equals("righthand"))||
							(chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))||
							(chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))							)
					)))
					{
						for( int i1 = 0; i1<note_list.getLength()-1; i1++)  {
							Node note_i1 = note_list.item(i1);
							// Only notes whose parent sits directly under the chord's own parent,
							// the chord's own notes, take part; notes of a chord nested in grace-e
							// have a different grandparent and keep their place.
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord)) {
								// getAverageNotePitch of a single note gives ((step letter - 'A' +
								// 5) mod 7) + 8*octave: C4 is 32, E4 34, B4 38, so C is lowest
								// within an octave.
								int best_pitch = getAverageNotePitch(note_i1);
								int k1 = i1;
								for( int j1 = i1+1; j1<note_list.getLength(); j1++)
								{
									Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord)) {
										int aj1 = getAverageNotePitch(note_j1);
										if(aj1 < best_pitch) {
											k1 = j1;
											best_pitch = aj1;
										}
									}
								}
								// Swaps item(i1) and item(k1) through the live list with the
								// replaceChild/insertBefore pair used throughout this class.
								Node old = chord.replaceChild(note_list.item(i1), note_list.item(k1));
								chord.insertBefore(old, note_list.item(i1));
							}
						}
					}
					else {				
						for( int i1 = 0; i1<note_list.getLength()-1; i1++)  {
							Node note_i1 = note_list.item(i1);
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord)) {
								int best_pitch = getAverageNotePitch(note_i1);
								int k1 = i1;
								for( int j1 = i1+1; j1<note_list.getLength(); j1++) {
									Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord)) {
										int aj1 = getAverageNotePitch(note_j1);
										if(aj1 > best_pitch) {
											k1 = j1;
											best_pitch = aj1;
										}
									}
								}
								Node old = chord.replaceChild(note_list.item(i1), note_list.item(k1));
								chord.insertBefore(old, note_list.item(i1));
							}
						}
					}

					int num_note = note_list.getLength();
					// c-seq numbers the chord's own notes from 0; for a chord inside grace-e every
					// note directly under a chord is counted, otherwise notes of chords nested in
					// grace-e are left out. c-num on the chord records the count.
					boolean grace_e = chord.getParentNode().getNodeName().equals("grace-e");
					int i_num = 0;
					int g_num = 0;
					for(int i1=0; i1<num_note; i1++)
					{
						Node note = note_list.item(i1);
						Node p_note = note.getParentNode();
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
				for(i=0; i<chord_list.getLength();i++)
				{
					Element chordE = (Element)chord_list.item(i);
					NodeList note_list = chordE.getElementsByTagName("note");
					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					NodeList artics = chordE.getElementsByTagName("articulations");
					Node[] artic_array = null;
					// artic_array collects the articulations taken off the chord's notes; the
					// merge below reads it up to the first empty slot.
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
							// A single-note tremolo is kept on its note: when the articulations
							// hold nothing else they stay whole; otherwise the tremolo moves into
							// a new articulations element that stays on the note, and the rest is
							// taken off.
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
					
					// If an articulation was taken off, it goes to the first note: inserted whole
					// when the first note has none left, otherwise each collected element's
					// children are appended to the first note's articulations and its stc-type,
					// harmonic-type and tremolo-type values copied, removing one
					// artticulation-dummy per merge.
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
					// The last time-modification and tuplet taken from the chord's notes go to the
					// front of the first note; ones taken earlier are dropped.
					if(rmed_time != null) {
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time, first);
					}
					if(rmed_tuplet != null) {
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet, first);
					}

					// Moves the first up-bow or down-bow that is not on the first note onto the
					// first note: its technical element moves whole when it holds only the bow,
					// otherwise the bow moves into a new technical element. At most one bow moves
					// per chord.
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
  	 * Counts the element, non-text, children of tech.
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
  	 * Recursively appends to the beam group dest_node the beamed note or chord that starts at j,
  	 * and returns how many were added. A candidate needs a beam that is not "begin", a stem equal
  	 * to P_stem, and d-start equal to j; the group's d-end follows each addition. It stops at j ==
  	 * dur, on an empty list, when dest_node has no type element, or when nothing starts at j.
  	 * Example: a group whose first note ends at 2, then a "continue" note 2-4 and an "end" note
  	 * 4-6 on the same stem, gains two notes and returns 2.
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
		// Nothing to add: the group keeps what it has.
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
			// net_group stays true only while the added note's type text equals the group's first
			// type.
			if(!cur_type.equals(pre_type)) net_group = false;
		}
	
		Dend =  Integer.parseInt(((Element)note).getAttribute("d-end"));
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end", Integer.toString(Dend));
		
	
		// flag -2, set by the caller for an off-beat start, becomes 0 once the group reaches a
		// position j that is a multiple of div, provided dur is also a multiple of div.
		if(dur/div*div == dur && j%div == 0 && flag == -2) flag = 0;
		if(this.parameter.BeamGroup == 0) ;
		else if((this.parameter.BeamGroup == 2 || j%div != 0) && ( flag== 0)) {
			Node n_type = selectCNode(note, "type",nullnode);
			String s_type = cur_type;		
			if(!net_group || s_type.equals("eighth")||
					s_type.equals("quarter")||
					s_type.equals("half") ) ;
				else
					((Element)note).setAttribute("note-group","true");
		}				
		return restructNodesAndChordsWithBeam(dest_node, source_list, Dend, dur, 
			flag, div, P_stem) +1;
		}
	
		/**
		 * Recursively moves into dest_node the note or chord that starts at j and carries a
		 * time-modification, and returns the count added. The first search also requires the stem
		 * to equal P_stem; when nothing matches, a second search drops the stem test. The walk
		 * stops before a note whose tuplet type is "start", after adding one whose tuplet type is
		 * "stop", at j == dur, or when nothing starts at j.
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
			// A tuplet start at j belongs to the next group, so nothing is added.
			if(tuplet_order.equals("start")) return 0;
			Dend =  Integer.parseInt(((Element)note).getAttribute("d-end"));

			// flag is the caller's eighth-note count, so 0 means the melody has no eighth notes;
			// then, with BeamGroup nonzero, notes other than eighth, quarter and half are marked
			// note-group="true".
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
 * Like restructNodesWithTupletRevised, but selects by tuplet element, strips tuplet and
 * time-modification from the collected note or the chord's notes, and continues through
 * restructNodesWithTupletRevised for the following notes.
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
	

/*
 * Regroups the notes of each measure into tuplet and beam groups, counts eighth notes,
 * and sorts notes by their start position.
 */

	//-----------------------------------------------------------------
	// restructNodesWithTuplet(Node dest_node,NodeList source_list,int j,int dur,int flag)
	// :: 構造構築 (tupletをグループ化する)
	// arg :: Node dest_node (dest node),NodeList source_list (source list of node),
	//		 int j (<d-start>),int dur (duration of measure),int flag (8th note exists)
	// ret :: int
	// * dest_nodeはnote/chordが付加されるノード
	//-----------------------------------------------------------------
	private int restructNodesWithTuplet(Node dest_node,NodeList source_list,int j,int dur,int flag){
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if( j==dur ){			//終了条件
			return 0;
		}
		if( source_list.getLength()==0 ){
			return 0;
		}

		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;

		//-----------------------------------------------------------------
		// 位置jから始まるtuplet付きのnote，chordを選択
		//-----------------------------------------------------------------
		int i;
		for (i=0; i<source_list.getLength(); i++) {
			note = source_list.item(i);
			//----------------------------------------------------------------
			// notation <tuplet> をみつける
			//----------------------------------------------------------------
			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note,"tuplet",nullnode);
				if(tuplet == nullnode) continue;

				Dstart = Integer.parseInt(((Element) note).getAttribute("d-start"));
				if (Dstart == j) break;
			}
			//----------------------------------------------------------------
			// <chord>の中の<note>の<tuplet>をみつける
			//----------------------------------------------------------------
			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k;
				for(k=0;k<notelist_in_chord.getLength();k++){
					Node note_in_chord = notelist_in_chord.item(k);

					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					if(tuplet!=nullnode) break;
				}
				if(k!=notelist_in_chord.getLength()){
					Dstart = Integer.parseInt(((Element) note).getAttribute("d-start"));
					if (Dstart == j) break;			 //位置がjであればbifurcation開始
				}
			}
		}
		if( i == source_list.getLength() ) return 0;  //最後まで見つからなかった場合（end）

		// The tuplet's type is read before the tuplet is removed below; "stop" ends the recursion
		// once this note has been added.
		String tuplet_order = ((Element)tuplet).getAttribute("type");

		Dend = Integer.parseInt(((Element) note).getAttribute("d-end"));
		//-----------------------------------------------------------------
		// <note>に<tuplet>がある場合
		// 1)<tuplet>削除　2）<time-modification>削除
		//-----------------------------------------------------------------
		if(note.getNodeName().equals("note")){
			note.removeChild(tuplet);

			Node time = selectCNode(note,"time-modification",nullnode);
			note.removeChild(time);
		}

		//-----------------------------------------------------------------
		// <note> in <chord> の場合
		// 1)<tuplet>削除　2）<time-modification>削除
		//-----------------------------------------------------------------
		if(note.getNodeName().equals("chord")){
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for(int k=0;k<notelist_in_chord.getLength();k++){
				Node note_in_chord = notelist_in_chord.item(k);

				//----------------------------------------------------------------
				// 1) <tuplet> 削除，2）<time-modification> 削除
				//----------------------------------------------------------------
				Node t_tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
				if(t_tuplet != nullnode) note_in_chord.removeChild(t_tuplet);

				Node time = selectCNode(note_in_chord,"time-modification",nullnode);
				if(time != nullnode) note_in_chord.removeChild(time);
			}
		}
		//-----------------------------------------------------------------
		// 8分・4分・2分音符以外のnoteにnote-groupを付ける
		//-----------------------------------------------------------------
		if(parameter.BeamGroup != 0){
			if(flag == 0){			//8分音符なし
				Node n_type = selectCNode(note,"type",nullnode);
				String s_type = null;
				//<type>が無い場合があるのでチェック
				if(n_type != nullnode){
					s_type = n_type.getFirstChild().getNodeValue();
				}

				if(s_type != null){
					if(!s_type.equals("eighth")&& !s_type.equals("quarter") && !s_type.equals("half")){
						((Element)note).setAttribute("note-group", "true");
					}
				}
			}
		}

		//-----------------------------------------------------------------
		//joint 1 note or 1 chord with the tuplet pieces...
		//-----------------------------------------------------------------
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));

		if(tuplet_order.equals("stop")) return 0;

		// Each call adds one element, so the result counts the elements added after the first.
		return restructNodesWithTuplet(dest_node,source_list, Dend,dur,flag)+1;


	}
	//-----------------------------------------------------------------
	// find8thNote(Node melody)
	// :: melody内の8分音符の数を数える
	// arg :: Node melody
	// ret :: int (8分音符の数)
	// note:: 休符は含まない
	//-----------------------------------------------------------------
	private int find8thNote(Node melody){
		// Counts notes under melody whose type is "eighth" and that are not rests; callers pass
		// the count on as a flag, so 0 means no eighth notes.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList note_list = ((Element)melody).getElementsByTagName("note");
		int num = 0;
		for(int i = 0; i < note_list.getLength(); i++){
			Node note = note_list.item(i);
			Node n_type = selectCNode(note,"type",nullnode);

			if(n_type != nullnode){
				Node rest = selectCNode(note, "rest",nullnode);
				if(rest == nullnode){
					String type = n_type.getFirstChild().getNodeValue();
					if(type.equals("eighth")){
						num++;
					}
				}
			}

		}
		return num;
	}
	//-----------------------------------------------------------------
	// sortNotesByDuration(Node melody)
	// :: melody内のnote（chord）を位置（<d-start>）に応じて整列
	// arg :: Node melody
	// ret :: void
	//-----------------------------------------------------------------
	private void sortNotesByDuration(Node melody){
		// Strips text and backup children, then selection-sorts the remaining children by
		// d-start*10000 + sequence. Example: a direction at d-start 4 with sequence 10 (key 40010)
		// goes before a note at 4 with sequence 15 (40015). An absent or non-numeric sequence
		// counts as 0, and children without d-start keep their positions.
		NodeList note_list = melody.getChildNodes();
		//melodyの子ノードをソート
		//----------------------------------------------------------------
		// #textと<backup>を排除
		//----------------------------------------------------------------
		for(int i1 = 0; i1 < note_list.getLength(); i1++){
			Node n_min = note_list.item(i1);

			if(n_min.getNodeName().equals("#text")){
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
			if(n_min.getNodeName().equals("backup")){
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
		}
		//----------------------------------------------------------------
		// nodeの位置scan
		//----------------------------------------------------------------
		for(int i1 = 0; i1 < note_list.getLength()-1; i1++){
			Node n_min = note_list.item(i1);
			String min_s = ((Element)n_min).getAttribute("d-start");
			if(min_s != null && min_s.length() != 0){
				int min = Integer.parseInt(min_s);
				int seq = 0;
				try{
					seq = Integer.parseInt(((Element)n_min).getAttribute("sequence"));
				}catch(NumberFormatException e){}

				min = min*10000+seq;
				int k1 = i1;
				for(int j1 = i1+1; j1 < note_list.getLength(); j1++){
					Node n_aj1 = note_list.item(j1);
					String aj1_s = ((Element)n_aj1).getAttribute("d-start");
					if(aj1_s != null && aj1_s.length() != 0){
						int aj1 = Integer.parseInt(aj1_s);
						try{
							seq = Integer.parseInt(((Element)n_aj1).getAttribute("sequence"));
						}catch(NumberFormatException e){ seq = 0;}
						aj1 = aj1*10000+seq;
						if(aj1 < min){
							min = aj1;
							k1 = j1;
						}
					}
				}
				if(k1 != i1){
					Node old = melody.replaceChild(note_list.item(i1),note_list.item(k1));
					melody.insertBefore(old, note_list.item(i1));
				}
			}
		}
	}

	//-----------------------------------------------------------------
	// BeamGroupingOfNotesAndChords(Document xmldoc)
	// :: tuplet-group，beam-groupを作る
	// arg :: Document xmldoc (XMLdocument)
	// ret :: void
	//-----------------------------------------------------------------
	public void BeamGroupingOfNotesAndChords(Document xmldoc){
		// Per part and measure, builds beam-group elements in each melody: first for tuplets, then
		// for beamed runs; it then dissolves groups that are too small and sorts the melody.
		// divisions, beats and beat-type are read per measure and carry over from the previous
		// measure when absent.
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");
		//----------------------------------------------------------------
		//part
		//----------------------------------------------------------------
		for(int pp=0;pp<parts.getLength();pp++){
			Element part = (Element)parts.item(pp);
			NodeList measure_list = part.getElementsByTagName("measure");

			//----------------------------------------------------------------
			//初期値．measureごとに設定する
			//----------------------------------------------------------------
			int div = 1;
			int beat_type = 4;
			int div_beat = 1;
			int beats = 4;
			//----------------------------------------------------------------
			// measure
			//----------------------------------------------------------------
			for(int m=0;m<measure_list.getLength();m++){
				Node measure = (Element)measure_list.item(m);
				NodeList melody_list = ((Element)measure).getElementsByTagName("melody");

				//----------------------------------------------------------------
				// measureごとに<division>を得る
				//----------------------------------------------------------------
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");

				if (div_list!=null && div_list.getLength() != 0){
					div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
				}

				//----------------------------------------------------------------
				// measureごとに<beat-type>を得る
				//----------------------------------------------------------------
				NodeList beat_t_list = ((Element)measure).getElementsByTagName("beat-type");

				// beats is read whenever beat-type is present; the div_list check only guards
				// against a null list.
				if (div_list!=null && beat_t_list.getLength() != 0){
					beat_type = Integer.parseInt(((Element)beat_t_list.item(0)).getAttribute("number"));
				}

				//----------------------------------------------------------------
				// measureごとに<beats>を得る
				//----------------------------------------------------------------
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");

				if (div_list!=null && beat_t_list.getLength() != 0){
					beats = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
				}

				//----------------------------------------------------------------
				// <beat_type>に応じたdiv_beat（1拍の長さ）の設定
				//----------------------------------------------------------------
				div_beat = div*4/beat_type;							//	1拍の長さ
				if((beats %3==0 )&&(beats != 3)) div_beat = 3*div_beat;	//拍数が3の倍数
				Node measure_duration = selectCNode(measure,"measure_duration",nullnode);
				int dur = Integer.parseInt(((Element)measure_duration).getAttribute("dur"));
				//----------------------------------------------------------------
				//melody
				//----------------------------------------------------------------
				int i;
				for(i=0;i<melody_list.getLength();i++){
					Node melody = melody_list.item(i);
					//----------------------------------------------------------------
					// 8分音符の数を確認
					//----------------------------------------------------------------
					int ThereIs8thNote_in_measure = find8thNote(melody);

					//----------------------------------------------------------------
					//　作ったbeam-groupを一時的に保持する<melody>
					//----------------------------------------------------------------
					Node tmp_melody = xmldoc.createElement("melody");
					NodeList list_notes_in_measure = melody.getChildNodes();

					//----------------------------------------------------------------
					// <note>のnotationsに<tuplet>をみつける
					// <chord>の中の <note>.notations.<tuplet>をみつける
					// jはbeam-groupの番号
					//----------------------------------------------------------------
					for(int j=0;j <parameter.NumBeam;j++){
						// Tuplet pass: up to NumBeam groups, each starting at a note or chord
						// whose tuplet type is "start"; the stem of the last examined note is kept
						// in P_stem for the follower search.
						Node note_in_measure = null;
						Node tuplet = null;
						String P_stem = "";

						int kk = 0;
						for(;kk<list_notes_in_measure.getLength();kk++){
							note_in_measure = list_notes_in_measure.item(kk);

							//----------------------------------------------------------------
							// <note>のnotationに <tuplet があればbeam のgroupをつくる　位置を示す<d-start>も記述する
							//----------------------------------------------------------------
							if(note_in_measure.getNodeName().equals("note")){
								tuplet = selectCNode(note_in_measure,"tuplet",nullnode);
								if(tuplet == nullnode) continue;

								String tuplet_order = ((Element)tuplet).getAttribute("type");
								//---------------------------------------------------------------
								//stemの向きを記録する
								//---------------------------------------------------------------
								Node stem = selectCNode(note_in_measure,"stem",nullnode);
								if(stem != nullnode){
									P_stem = stem.getFirstChild().getNodeValue();
								}

								if(tuplet_order.equals("start")) break;
							}
							//----------------------------------------------------------------
							// <chord>の中の<note>.notations.<tuplet>をみつける
							//----------------------------------------------------------------
							if(note_in_measure.getNodeName().equals("chord")){
								NodeList notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
								int k;
								for(k=0;k<notelist_in_chord.getLength();k++){
									Node note_in_chord = notelist_in_chord.item(k);

									tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
									/*---------------------------------------------------------------
        							 *stemの向きを記録する
									 *---------------------------------------------------------------*/
									Node stem = selectCNode(note_in_chord,"stem",nullnode);
									if(stem != nullnode){
										P_stem = stem.getFirstChild().getNodeValue();
									}

									if(tuplet!=nullnode) break;
								}

								String tuplet_order = ((Element)tuplet).getAttribute("type");
								if(tuplet_order.equals("start")) break; 		//beam-groupの作成開始
							}
						}
						// No further tuplet start: tuplet grouping for this melody is done.
						if(kk==list_notes_in_measure.getLength()) break;		//最後まで無い場合は抜ける
						Node t_modif = null;
						String tuplet_type = "unknown";
						if(  tuplet != null ){
							t_modif = selectCNode(tuplet.getParentNode(),"time-modification",nullnode);
						}
						// The group's tuplet attribute is the text of the time-modification next
						// to the tuplet, or "unknown".
						if( t_modif != nullnode ){
							tuplet_type = t_modif.getFirstChild().getNodeValue();
						}
						Node beam_group = xmldoc.createElement("beam-group");
						int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("d-start"));

						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("d-end"));
						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("d-end", Integer.toString(Dend));
						((Element)beam_group).setAttribute("tuplet",tuplet_type);
						tmp_melody.appendChild(beam_group);

						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);
						// The start note goes into the group first; restructNodesWithTupletRevised
						// then pulls the following tuplet notes from the melody.
						restructNodesWithTupletRevised(beam_group,list_notes_in_measure, Dend,dur,ThereIs8thNote_in_measure,P_stem);
					}
					/*---------------------------------------------------------------
					 * 3/8のとき 16分音符の構造をチェック
					 *---------------------------------------------------------------*/
					boolean flag_inachord_16 = true;
					// For 3/8, div_beat is recomputed without compound tripling and tripled only
					// when the melody's first type is 16th; with exactly six typed notes, more
					// than one rest or a single rest not on the first typed note clears
					// flag_inachord_16. Example: divisions 4 with a leading 16th gives 2, then 6.
					if(beat_type == 8 && beats == 3){
						div_beat = div*4/beat_type;
						NodeList type = ((Element)melody).getElementsByTagName("type");
						if(type.getLength() != 0){
							Node ftype = type.item(0).getFirstChild();
							if(ftype.getNodeValue().equals("16th")){
								div_beat = 3*div_beat;
							}
							if(type.getLength() == 6){
								NodeList rest = ((Element)melody).getElementsByTagName("rest");
								if(rest.getLength() > 1){
									flag_inachord_16 = false;
								}
								if(rest.getLength() == 1){
									if(selectCNode(ftype.getParentNode(),"rest",null) == null){
										flag_inachord_16 = false;
									}
								}
							}
						}
					}

					// b38_div_beat is the beat length used for the on-beat tests and for the
					// note-group threshold below.
					int b38_div_beat = div_beat;
					//----------------------------------------------------------------
					// <note>の<beam>をみつける
					// <chord>の中の <beam>をみつける
					//----------------------------------------------------------------
					for(int j=0;j <parameter.NumBeam;j++){
						// Beam pass: each group starts at the first note or chord, grace notes
						// excluded, with a beam other than "end" and a stem; previous_note_is_rest
						// records whether a rest was passed on the way.
						Node note_in_measure = null;
						boolean previous_note_is_rest = false;	//休符を見つけたらtrue
						String P_stem = "";
						/*---------------------------------------------------------------
						 * Note or Chord から beam要素を得る
						 * 最後まで見つからなかったら終了
						 *---------------------------------------------------------------*/
						int kk = 0;
						for(;kk<list_notes_in_measure.getLength();kk++){
							note_in_measure = list_notes_in_measure.item(kk);
							//----------------------------------------------------------------
							//<note>-<beam>
							//----------------------------------------------------------------
							if( note_in_measure.getNodeName().equals("note")){
								//休符発見
								if(selectCNode(note_in_measure,"rest", nullnode) != nullnode){
									previous_note_is_rest = true;
								}
								Node beam = selectCNode(note_in_measure,"beam", nullnode);
								//beam要素をもたない
								if(beam == nullnode) continue;
								Node grace = selectCNode(note_in_measure,"grace", nullnode);
								if(grace != nullnode ) continue; //grace notes
								String beam_order = beam.getFirstChild().getNodeValue();
								if(beam_order.equals("end")) continue;	//beamの終わりの音符
								Node stem = selectCNode(note_in_measure,"stem",nullnode);
								if(stem == nullnode) continue;
								P_stem = stem.getFirstChild().getNodeValue();

								break;
							}
							//----------------------------------------------------------------
							//<note in chord>-<beam>
							//----------------------------------------------------------------
							if( note_in_measure.getNodeName().equals("chord")){
								boolean ret = false;
								NodeList notes_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
								int k;
								for(k=0;k<notes_in_chord.getLength();k++){
									Node note = notes_in_chord.item(k);
									Node beam = selectCNode(note,"beam",nullnode);
									if(beam == nullnode) continue;
									Node grace = selectCNode(note_in_measure,"grace", nullnode);
									if(grace != nullnode ) continue; //grace notes
									String beam_order = beam.getFirstChild().getNodeValue();
									if(beam_order.equals("end")) continue; 	//beamの終わりの音符
									Node stem = selectCNode(note,"stem",nullnode);
									if(stem != nullnode){
										P_stem = stem.getFirstChild().getNodeValue();
										ret = true;
										break;
									}
								}
								if(ret ) break;
							}
						}
						if(kk==list_notes_in_measure.getLength()) break;

						Node beam_group = xmldoc.createElement("beam-group");

						String S_Dstart=((Element)note_in_measure).getAttribute("d-start");
						// A start element without d-start ends the beam pass for this melody.
						if (S_Dstart==null || S_Dstart.length()==0) break;

						int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("d-start"));

						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("d-end"));
						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("tuplet","none");
						tmp_melody.appendChild(beam_group);

						//----------------------------------------------------------------
						// 最初のnote/chordをbeam-groupに移す
						//----------------------------------------------------------------
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);

						int flag = 0;
						NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
						int measure_dur = 0;
						int b_dur = 4*div*beats/beat_type;
						if(m_dur.getLength() != 0){
							measure_dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("dur"));
						}

						/*-----------------------------------------------------------------------------------------------------
						*　beam-groupを作るときのflagを決める
						* *---------------------------------------------------------------------------------------------------*/
						int duration = Dend - Dstart;
						if(parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest){
							NodeList types = ((Element)note_in_measure).getElementsByTagName("type");
							Node n_type = nullnode;
							if(types.getLength() != 0) n_type = types.item(0);
							String s_type = null;
							//normal_case
							if(Dstart % div_beat == duration){
								flag = 0;
								if(n_type != nullnode){
									s_type = n_type.getFirstChild().getNodeValue();
									if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half")){
										((Element)note_in_measure).setAttribute("note-group", "true");
									}
								}
							}else{
								if(Dstart % b38_div_beat != 0) flag = -2;
								if(n_type != nullnode){
									s_type = n_type.getFirstChild().getNodeValue();
									if(beat_type == 8){
										if((beats % 3) != 0){
											if(s_type.equals("16th")) flag = 1;
										}
									}
								}
							}
						}else{
							// Outside that case only an off-beat start matters, giving flag -2.
							if(Dstart % b38_div_beat != 0) flag = -2;
						}

						//8分音符がある場合はその数をflagとする
						if( ThereIs8thNote_in_measure >0 ){
							flag = ThereIs8thNote_in_measure;
						}
						if(!flag_inachord_16){
							flag = 2;
						}

						//----------------------------------------------------------------
						// 後続のnote/chordをbeam-groupに集める
						//----------------------------------------------------------------
						restructNodesAndChordsWithBeam(beam_group,list_notes_in_measure, Dend,dur,flag,b38_div_beat,P_stem);
					}

					//----------------------------------------------------------------
					// <beam-group>をmelodyに移す
					//----------------------------------------------------------------
					NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");
					//----------------------------------------------------------------
					// tupletでないbeam-groupでnote/chordが少ない場合は解体してmelodyに戻す
					//----------------------------------------------------------------
					if (beam_group_list.getLength() != 0){
						int n = 0;
						for(int j=0; j<beam_group_list.getLength(); j++){
							Node n_beam_group = beam_group_list.item(j);
							if(((Element)n_beam_group).getAttribute("tuplet").equals("none")){
								NodeList note_list = n_beam_group.getChildNodes();
								//notes and chord num counter
								int num_note_chord = 0;
								for(int k = 0; k < note_list.getLength(); k++){
									Node note = note_list.item(k);
									if(note.getNodeName().equals("note") || note.getNodeName().equals("chord")){
										num_note_chord++;
									}
								}
								if(num_note_chord == 0) continue;
								if(num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)){
									for(int k = 0; k < note_list.getLength(); k++){
										Node note = note_list.item(k);
										if(note.getNodeName().equals("note") || note.getNodeName().equals("chord")){
											n_beam_group.removeChild(note);
											melody.appendChild(note);
											k--;
										}
									}
									continue;
								}
							}
							((Element)n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
							int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("d-start"));
							String S_Dend = ((Element)n_beam_group).getAttribute("d-end");
							int Dend = Integer.parseInt(S_Dend);
							//----------------------------------------------------------------
							// beam-groupの長さを<duration>として記録する
							//----------------------------------------------------------------
							Node duration = xmldoc.createElement("duration");
							NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");
							String seq = ((Element)note_b_list.item(0)).getAttribute("sequence");
							((Element)n_beam_group).setAttribute("sequence",seq);
							// Runs before the group's own duration element is inserted, so only
							// the notes' duration elements are compared.
							CheckNoteDurationInBeamGroup(n_beam_group);
							for(int i11 = 0; i11 < note_b_list.getLength(); i11++){
								Node note_b = note_b_list.item(i11);
								String note_group;
								note_group = ((Element)note_b).getAttribute("note-group");
								if(note_b.getParentNode().getNodeName().equals("chord")){
									note_group = ((Element)note_b.getParentNode()).getAttribute("note-group");
								}
								if(note_group.equals("true")){
									Node type = selectCNode(note_b,"type", nullnode);
									// note-group notes get type "beam" when the group spans at
									// least two thirds of a beat: with b38_div_beat 6 the
									// threshold is 4, with 4 it is 2 under integer division.
									if(Dend - Dstart >= b38_div_beat*2/3){
										type.removeChild(type.getFirstChild());
										type.appendChild(xmldoc.createTextNode("beam"));
									}
								}
							}
							n_beam_group.insertBefore(duration,n_beam_group.getFirstChild());
							duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));
							n_beam_group.getParentNode().removeChild(n_beam_group);
							melody.appendChild(n_beam_group);
							// j-- because the group just left tmp_melody's live list.
							j--;
						}
					}
				}
				NodeList n_melody_list = ((Element)measure).getElementsByTagName("melody");
				// Sorting afterwards puts dissolved notes and groups back into d-start order.
				for(i=0; i<n_melody_list.getLength(); i++){
					Node melody = n_melody_list.item(i);
					sortNotesByDuration(melody);
				}
			}
		}
	}

	/**
	 * Removes note-group from every note of the group unless all duration elements in it hold the
	 * same text; an empty group or one with equal durations is left as it is.
	 */
	private void CheckNoteDurationInBeamGroup(Node beam_group) {

		int i;

		// すべての音符の音価が同じかチェックする
		NodeList duration_l = ((Element) beam_group).getElementsByTagName("duration");
		if (duration_l.getLength() == 0) {
			return;
		}
		String dur = duration_l.item(0).getFirstChild().getNodeValue();
		for (i = 1; i < duration_l.getLength(); i++) {
			if (!duration_l.item(i).getFirstChild().getNodeValue().equals(dur)) {
				break;
			}
		}
		if (i == duration_l.getLength()) {
			return;
		}

		NodeList noteL = ((Element) beam_group).getElementsByTagName("note");
		for (i = 0; i < noteL.getLength(); i++) {
			Node note = noteL.item(i);
			if (((Element) note).hasAttribute("note-group")) {
				((Element) note).removeAttribute("note-group");
			}
		}
	}

	/*
	 * beam順でのbeam-groupのまとめ(original)
	 */
	private void BeamGroupingOfNotesAndChords_Org(Document xmldoc) {
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int pp = 0; pp < parts.getLength(); pp++) {

			NodeList measure_list = ((Element) parts.item(pp)).getElementsByTagName("measure");

			int div = 1;
			int beat_type = 4;
			int div_beat = 1;
			int beats = 4;
			for (int m = 0; m < measure_list.getLength(); m++) {
				Node measure = measure_list.item(m);

				NodeList melody_list = ((Element) measure).getElementsByTagName("melody");

				for (int i = 0; i < melody_list.getLength(); i++) {
					Node melody = melody_list.item(i);
					NodeList div_list = ((Element) melody.getParentNode().getParentNode())
							.getElementsByTagName("divisions");
					if (div_list != null && div_list.getLength() != 0) {
						div = Integer.parseInt((div_list.item(0).getFirstChild()).getNodeValue());
					}
					NodeList beat_t_list = ((Element) melody.getParentNode().getParentNode())
							.getElementsByTagName("beat-type");
					if (div_list != null && beat_t_list.getLength() != 0) {
						beat_type = Integer
								.parseInt(((Element) beat_t_list.item(0)).getAttribute("number"));
					}
					NodeList beats_list = ((Element) melody.getParentNode().getParentNode())
							.getElementsByTagName("beats");
					if (div_list != null && beat_t_list.getLength() != 0) {
						beats = Integer.parseInt(((Element) beats_list.item(0)).getAttribute("number"));
					}
					div_beat = (div * 4) / beat_type;
					if (beats % 3 == 0 && beats != 3) {
						div_beat = 3 * div_beat;
					}

					// 小節内に8分音符がある場合はビート内tuplet化の制約を設ける（全制約は，fは8th C16THを基準とす）
					int ThereIs8thNote_in_measure = find8thNote(melody);

					Node tmp_melody = xmldoc.createElement("melody");
					NodeList list_notes_in_measure = melody.getChildNodes();

					Node measure_duration = selectCNode(melody.getParentNode().getParentNode(), "measure_duration",
							nullnode);
					int dur = Integer.parseInt(((Element) measure_duration).getAttribute("dur"));

					// tuplet を beam-group化
					for (int j = 0; j < parameter.NumBeam; j++) {

						// 未処理のnoteを見つける
						Node note_in_measure = null;
						Node tuplet = null;
						String P_stem = "";
						int k;
						for (k = 0; k < list_notes_in_measure.getLength(); k++) {
							note_in_measure = list_notes_in_measure.item(k);
							if (note_in_measure.getNodeName().equals("note")) {
								tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
								if (tuplet != nullnode) {
									String tuplet_order = ((Element) tuplet).getAttribute("type");
									Node stem = selectCNode(note_in_measure, "stem", nullnode);
									if (stem != nullnode) {
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if (tuplet_order.equals("start")) {
										break;
									}
								}
							}
							if (note_in_measure.getNodeName().equals("chord")) {
								NodeList notelist_in_chord = ((Element) note_in_measure)
										.getElementsByTagName("note");
								Node note_in_chord;

								for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
									note_in_chord = notelist_in_chord.item(k1);
									tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
									Node stem = selectCNode(note_in_chord, "stem", nullnode);
									if (stem != nullnode) {
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if (tuplet != nullnode) {
										break;
									}
								}
								String tuplet_order = ((Element) tuplet).getAttribute("type");
								if (tuplet_order.equals("start")) {
									break;
								}
							}
						}
						if (k == list_notes_in_measure.getLength()) {
							break;
						}

						Node t_modif = null;
						String tuplet_type = "unknown";
						if (tuplet != null) {
							t_modif = selectCNode(tuplet.getParentNode(), "time-modification",
									nullnode);
						}
						if (t_modif != nullnode) {
							tuplet_type = t_modif.getFirstChild().getNodeValue();
						}

						Node beam_group = xmldoc.createElement("beam-group");

						int Dstart = Integer.parseInt(((Element) note_in_measure).getAttribute("d-start"));
						int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
						((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element) beam_group).setAttribute("d-end", Integer.toString(Dend));
						((Element) beam_group).setAttribute("tuplet", tuplet_type);

						tmp_melody.appendChild(beam_group);

						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);
						restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur,
								ThereIs8thNote_in_measure, P_stem);
					}

					// TUPLET_Other
					boolean flag_inachord_16 = true;
					if (beat_type == 8 && beats == 3) {
						NodeList type = ((Element) melody).getElementsByTagName("type");
						if (type.getLength() != 0) {
							Node ftype = type.item(0).getFirstChild();
							if (ftype.getNodeValue().equals("16th")) {
								div_beat = 3 * div_beat;
							}
							//% 3.3.3.3.3.3で，並び順が異なるタイプを排除
							if (type.getLength() == 6) {
								NodeList rest = ((Element) melody).getElementsByTagName("rest");
								if (rest.getLength() > 1) {
									flag_inachord_16 = false;
								}
								if (rest.getLength() == 1
										&& selectCNode(ftype.getParentNode(), "rest",
												null) == null) {
									flag_inachord_16 = false;
								}
							}
						}
					}
					boolean ret;
					int b38_div_beat = div_beat;
					for (int j = 0; j < parameter.NumBeam; j++) {
						Node note_in_measure = null;

						boolean previous_note_is_rest = false;
						String P_stem = "";
						int k;
						for (k = 0; k < list_notes_in_measure.getLength(); k++) {
							note_in_measure = list_notes_in_measure.item(k);
							if (note_in_measure.getNodeName().equals("note")) {
								if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
									previous_note_is_rest = true;
								}
								Node beam = selectCNode(note_in_measure, "beam", nullnode);
								if (beam != nullnode) {
									String beam_order = beam.getFirstChild().getNodeValue();
									if (!beam_order.equals("end")) {
										Node stem = selectCNode(note_in_measure, "stem", nullnode);
										if (stem != nullnode) {
											P_stem = stem.getFirstChild().getNodeValue();
											break;
										}
									}
								}
							}
							if (note_in_measure.getNodeName().equals("chord")) {
								ret = false;
								NodeList notes_in_chord = ((Element) note_in_measure)
										.getElementsByTagName("note");
								for (int k1 = 0; k1 < notes_in_chord.getLength(); k1++) {
									Node note = notes_in_chord.item(k1);
									Node beam = selectCNode(note, "beam", nullnode);
									if (beam != nullnode) {
										String beam_order = beam.getFirstChild().getNodeValue();
										if (!beam_order.equals("end")) {
											Node stem = selectCNode(note, "stem", nullnode);
											if (stem != nullnode) {
												P_stem = stem.getFirstChild().getNodeValue();
												ret = true;
												break;
											}
										}
									}
								}
								if (ret) {
									break; // chord内のnoteでorderがendでないものが存在．
								}
							}
						}

						if (k == list_notes_in_measure.getLength()) {
							break;
						}

						Node beam_group = xmldoc.createElement("beam-group");
						String S_Dstart = ((Element) note_in_measure).getAttribute("d-start");
						if (S_Dstart == null || (S_Dstart != null && S_Dstart.length() == 0)) {
							break;
						}
						int Dstart = Integer.parseInt(S_Dstart);
						int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
						((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
						((Element) beam_group).setAttribute("tuplet", "none");

						tmp_melody.appendChild(beam_group);

						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);

						NodeList m_dur = ((Element) melody.getParentNode().getParentNode())
								.getElementsByTagName("measure_duration");
						int measure_dur = 0;
						int b_dur = (4 * div * beats) / beat_type;
						if (m_dur.getLength() != 0) {
							measure_dur = Integer.parseInt(
									((Element) m_dur.item(0)).getAttribute("dur"));
						}

						int flag = 0;
						int duration = 0;
						duration = Dend - Dstart;
						if (parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0) { // 小節内に8分音符がある場合は従来仕様
							//　先行がtupletでないrestの場合

							if (previous_note_is_rest) {
								if ((Dstart % div_beat) == duration) {
									flag = 0;
									Node n_type = selectCNode(note_in_measure, "type", nullnode);
									String s_type = null;
									if (n_type != nullnode) {
										s_type = n_type.getFirstChild().getNodeValue();
										//　費用のnoteがbeamグループになれる音価であれば，音価は変更しない（-> 下記で音価変更）
										if (!s_type.equals("eighth") && !s_type.equals("quarter")
												&& !s_type.equals("half")) {
											((Element) note_in_measure).setAttribute("note-group", "true");
										}
									}
								} else if ((Dstart % (b38_div_beat)) != 0) {
									flag = -2;
								}

							} else if ((Dstart % (b38_div_beat)) != 0) {
								flag = -2;
							}

						} else if ((Dstart % (b38_div_beat)) != 0) {
							flag = -2;
						}

						if (ThereIs8thNote_in_measure > 0) {
							flag = ThereIs8thNote_in_measure;
						}
						if (flag_inachord_16 == false) {
							flag = 2;
						}

						restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag,
								b38_div_beat, P_stem);
					}

					// beam-groupの整理
					NodeList beam_group_list = ((Element) tmp_melody).getElementsByTagName("beam-group");
					if (beam_group_list.getLength() != 0) {
						int n = 0;
						for (int j = 0; j < beam_group_list.getLength(); j++) {
							Node n_beam_group = beam_group_list.item(j);

							if (((Element) n_beam_group).getAttribute("tuplet").equals("none")) { // tupletはチェックしない．

								NodeList note_list = n_beam_group.getChildNodes();
								int num_note_chord = 0;
								for (int k = 0; k < note_list.getLength(); k++) {
									Node note = note_list.item(k);
									if (note.getNodeName().equals("note")
											|| note.getNodeName().equals("chord")) {
										num_note_chord++;
									}
								}
								if (num_note_chord == 0) {
									continue;
								}
								if (num_note_chord == 1
										|| (num_note_chord == 2 && parameter.BeamGroup != 2)) {
									for (int k = 0; k < note_list.getLength(); k++) {
										Node note = note_list.item(k);
										if (note.getNodeName().equals("note")
												|| note.getNodeName().equals("chord")) {
											n_beam_group.removeChild(note);
											melody.appendChild(note);
											k--;
										}
									}
									continue;
								}
							}
							((Element) n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
							int Dstart = Integer
									.parseInt(((Element) n_beam_group).getAttribute("d-start"));

							String S_Dend = ((Element) n_beam_group).getAttribute("d-end");

							int Dend = Integer.parseInt(S_Dend);

							Node duration = xmldoc.createElement("duration");

							NodeList note_b_list = ((Element) n_beam_group).getElementsByTagName("note");
							for (int i1 = 0; i1 < note_b_list.getLength(); i1++) {
								Node note_b = note_b_list.item(i1);
								String note_group = ((Element) note_b).getAttribute("note-group");
								if (note_group.equals("true")) {
									Node type = selectCNode(note_b, "type", nullnode);
									if (Dend - Dstart >= ((b38_div_beat * 2) / 3)) {
										type.removeChild(type.getFirstChild());
										type.appendChild(xmldoc.createTextNode("beam"));
									}
								}
							}

							n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
							duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));

							n_beam_group.getParentNode().removeChild(n_beam_group);
							melody.appendChild(n_beam_group);
							j--;
						}
					}
				}
				// noteの再配列
				NodeList n_melody_list = ((Element) measure).getElementsByTagName("melody");
				for (int i = 0; i < n_melody_list.getLength(); i++) {
					Node melody = n_melody_list.item(i);
					sortNotesByDuration(melody);
				}
			}
		}
	}

	private static final String[] RestType = {
			"whole",
			"half",
			"quarter",
			"eighth",
			"16th",
			"32nd",
			"64th"
	};

	private static int pow2(int n) {
		int k = 1;
		for (int i = 0; i < n; i++) {
			k = k * 2;
		}
		return k;
	}

	// dur を全音符から順に休符へ分解して dest に加える
	private int MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions,
			boolean on_beat, int div_test) {
		int e_num = 7;
		int c_dur = dur;
		int num_tuplet = 0;
		int t_measure = divisions * 4;
		t_measure = (t_measure * (div_test / 2) * 2 / div_test);

		boolean mother = false;
		boolean first_forward = true;
		Node note = null;
		for (int i = 1; i < e_num && c_dur >= t_measure; i++) {
			note = xmldoc.createElement("note");
			Node rest = xmldoc.createElement("rest");
			Node duration = xmldoc.createElement("duration");
			duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure)));
			Node type = xmldoc.createElement("type");
			type.appendChild(xmldoc.createTextNode(RestType[0]));
			note.appendChild(type);
			note.appendChild(rest);
			note.appendChild(duration);
			dest.appendChild(note);
			first_forward = false;
			c_dur -= t_measure;
			mother = true;
		}

		if (c_dur != 0) {
			for (int i = 1; i < e_num; i++) {
				int dur_type = t_measure / pow2(i);

				if (c_dur >= dur_type) {
					if (mother && parameter.fifthPoint >= 2) {
						Node dot = xmldoc.createElement("dot");
						note.appendChild(dot);
					} else {
						note = xmldoc.createElement("note");
						Node rest = xmldoc.createElement("rest");
						Node duration = xmldoc.createElement("duration");
						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
						Node type = xmldoc.createElement("type");
						type.appendChild(xmldoc.createTextNode(RestType[i]));
						note.appendChild(type);
						note.appendChild(rest);
						note.appendChild(duration);
						if (on_beat) {
							dest.appendChild(note);
						} else if (first_forward) {
							dest.appendChild(note);
						} else {
							dest.insertBefore(note, dest.getFirstChild());
						}
						first_forward = false;
						mother = true;
					}
					c_dur -= dur_type;
					if (c_dur == 0) {
						break;
					}

				} else {
					mother = false;
				}
			}
		}
		if (div_test != 2) {
			MakeTupletAndTime_moduration(xmldoc, dest, div_test);
			return 1;
		} else {
			return 0;
		}
	}

	private int MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type,
			int divisions, boolean on_beat, int div_test) {
		int e_num = 7;
		int c_dur = dur;
		int num_tuplet = 0;
		int t_measure = divisions * 4;
		t_measure = (t_measure * (div_test / 2) * 2 / div_test);

		boolean mother = false;
		boolean first_forward = true;
		Node note = null;
		for (int i = 1; i < e_num && c_dur >= (t_measure / 2); i++) {
			note = xmldoc.createElement("note");
			Node rest = xmldoc.createElement("rest");
			Node duration = xmldoc.createElement("duration");
			duration.appendChild(xmldoc.createTextNode(Integer.toString((t_measure / 2))));
			Node type = xmldoc.createElement("type");
			type.appendChild(xmldoc.createTextNode(RestType[1]));
			note.appendChild(type);
			note.appendChild(rest);
			note.appendChild(duration);
			dest.appendChild(note);
			first_forward = false;
			c_dur -= (t_measure / 2);
			mother = true;
		}

		if (c_dur != 0) {
			for (int i = 2; i < e_num; i++) {
				int dur_type = t_measure / pow2(i);

				if (c_dur >= dur_type) {
					if (mother && parameter.fifthPoint >= 2) {
						Node dot = xmldoc.createElement("dot");
						note.appendChild(dot);
					} else {
						note = xmldoc.createElement("note");
						Node rest = xmldoc.createElement("rest");
						Node duration = xmldoc.createElement("duration");
						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
						Node type = xmldoc.createElement("type");
						type.appendChild(xmldoc.createTextNode(RestType[i]));
						note.appendChild(type);
						note.appendChild(rest);
						note.appendChild(duration);
						if (on_beat) {
							dest.appendChild(note);
						} else if (first_forward) {
							dest.appendChild(note);
						} else {
							dest.insertBefore(note, dest.getFirstChild());
						}
						first_forward = false;
						mother = true;
					}
					c_dur -= dur_type;
					if (c_dur == 0) {
						break;
					}

				} else {
					mother = false;
				}
			}
		}
		if (div_test != 2) {
			MakeTupletAndTime_moduration(xmldoc, dest, div_test);
			return 1;
		} else {
			return 0;
		}
	}

	private void MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test) {

		if (div_test != 2) {
			Node tuplet = xmldoc.createElement("tuplet"); // even if it is rest, tuplet is put if(div_test != 2).
			Node time_m = xmldoc.createElement("time-modification");
			time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
			dest.insertBefore(tuplet, dest.getFirstChild());
			dest.insertBefore(time_m, dest.getFirstChild());
		}

	}


// 　BMMLをもとに各処理を行う

private void RmForwardWithNoNoteInMeasure(Document xmldoc){
    //<measure_duration>のdurが0で、親要素内のnoteがすべて<forward>内にある時、先頭のnoteを含む<forward>をぬく

    NodeList parts = xmldoc.getElementsByTagName("part");
    for(int pp = 0;pp<parts.getLength();pp++){
      NodeList M_DUR_L = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");
      for(int i = 0;i<M_DUR_L.getLength();i++){
	  Node M_DUR = M_DUR_L.item(i);
	  int dur = Integer.parseInt(((Element)M_DUR).getAttribute("dur"));
	  if(dur == 0){
	      NodeList notes = ((Element)M_DUR.getParentNode()).getElementsByTagName("note");
	      int num_note = 0;
	      int j;
	      if(notes.getLength()!=0){
		  for(j = 0;j<notes.getLength();j++){
		      Node note = notes.item(j);
		      if(note.getParentNode().getNodeName().equals("forward")){
		      }else{
			  num_note++;
		      }
		  }
		  if(num_note == 0){
		      Node forward = notes.item(0).getParentNode();
		      if(forward.getNodeName().equals("forward"))
			  forward.getParentNode().removeChild(forward);
		  }
	      }
	  }
      }
    }
}

private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc){
    Node nullnode = xmldoc.createElement("nullnode");
    
    NodeList parts = xmldoc.getElementsByTagName("part");
    for(int pp = 0;pp<parts.getLength();pp++){
	NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
	int beat = 4;
	int beat_type = 4;
	int div = 1;
	for(int kk = 0;kk < measure_list.getLength(); kk++){
	    Node measure = measure_list.item(kk);
	    // beats,beat-typeを調べる
	    NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
	    if(beats_list != null && beats_list.getLength()!=0)
		beat = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
	    NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type");
	    if(beat_type_list != null && beat_type_list.getLength()!=0)
		beat_type = Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
	    // divisionsを調べる
	    NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
	    if(div_list != null && div_list.getLength()!=0)
		div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
	    int div_beat = div*4/beat_type;
	    if(beat%3 == 0 && beat != 3)
		div_beat = 3*div_beat;
	    int div_beat2 = div_beat/2;
	    // measure内でやる。
	    NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
	    if(melody_list != null){
		for(int kk2=0;kk2<melody_list.getLength();kk2++){
		    Node melody = melody_list.item(kk2);
		    if(((Element)melody.getParentNode()).getAttribute("type").equals("dummy")){
		    }else{
			int num_tuplet = 0;
			NodeList forward_list = ((Element)melody).getElementsByTagName("forward");
			if(forward_list != null){
			    // melodyでやる。
			    for(int i = 0;i<forward_list.getLength();i++){
				Node forward = forward_list.item(i);
				Node dur_f = selectCNode(forward,"duration",nullnode);
				int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
				int start = Integer.parseInt(((Element)forward).getAttribute("d-start"));
				int end = Integer.parseInt(((Element)forward).getAttribute("d-end"));
				int test;
				int div_test = 2;
				for(int jj = 2;jj<parameter.max_tuplet_length;jj++){
				    test = jj*16*c_dur%div;
				    div_test = jj;
				    if(test == 0)
					break;
				}
				// <forward>を分割
				if(start%div_beat == 0){
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,true,div_test);
				}else if(end%div_beat == 0){
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,false,div_test);
				}else if(start%div_beat2 == 0){
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,true,div_test);
				}else{
				    num_tuplet += MakeRestInForwardRevised(forward,c_dur,beat_type,div,false,div_test);
				}
			    }
			    // tupletがあったときの処理（ビーム再構築する。）
			    if(num_tuplet != 0){
				// <chord>内の<note>にある<time-modification>を<note>の前へ移動。
				NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");
				for(int j = 0;j<time_m_L.getLength();j++){
				    Node time_m = time_m_L.item(j);
				    Node p_node = time_m.getParentNode();
				    if(p_node.getParentNode().getNodeName().equals("chord")){
					p_node.removeChild(time_m);
					p_node.getParentNode().insertBefore(time_m,p_node);
				    }
				}
				// melody内のtuplet付きbeam_groupを一度削除
				NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
				for(int j = 0;j<beam_group_L.getLength();j++){
				    Node beam_group = beam_group_L.item(j);
				    String tuplet_num = ((Element)beam_group).getAttribute("tuplet");
				    if(!tuplet_num.equals("")){
					NodeList elementL = beam_group.getChildNodes();
					for(int jj=0;jj<elementL.getLength();jj++){
					    Node element = elementL.item(jj);
					    if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){
						beam_group.removeChild(element);
						jj--;
						beam_group.getParentNode().insertBefore(element,beam_group);
						Node time_m = selectCNode(element,"time-modification",(Node)null);
						if(time_m == null){
						    time_m = xmldoc.createElement("time-modification");
						    time_m.appendChild(xmldoc.createTextNode(tuplet_num));
						    element.insertBefore(time_m,element.getFirstChild());
						}
					    }
					}
					beam_group.getParentNode().removeChild(beam_group);
					j--;
				    }
				}
				// beam_groupを再構築
				NodeList element_L = melody.getChildNodes();
				Node beam_group = null;
				String S_post_time_m = "0";
				int num =0;
				for(int j = 0;j<element_L.getLength();j++){
				    Node element = element_L.item(j);
				    if(element.getNodeName().equals("#text")){
				    }else{
					String Sdstart = ((Element)element).getAttribute("d-start");
					if(Sdstart.equals("")){
					}else{
					    String Sdend = ((Element)element).getAttribute("d-end");
					    if(Sdend.equals("")){
					    }else{
						int dstart = Integer.parseInt(Sdstart);
						int dend = Integer.parseInt(Sdend);
						if(dstart==dend && dstart%div_beat == 0){
						}else{
						    Node time_md = selectCNode(element,"time-modification",(Node)null);
						    if(time_md == null || time_md.getFirstChild().getNodeValue().equals("none")){
							if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){
							    S_post_time_m = "";
							}else{
							    if(beam_group==null){
							    }else{
								element.getParentNode().removeChild(element);
								j--;
								beam_group.appendChild(element);
								((Element)beam_group).setAttribute("d-end",Sdend);
							    }
							}
						    }else{
							String S_time_m = time_md.getFirstChild().getNodeValue();
							if(S_post_time_m.equals(S_time_m)){
							}else{
							    beam_group = xmldoc.createElement("beam-group");
							    ((Element)beam_group).setAttribute("tuplet",S_time_m);
							    ((Element)beam_group).setAttribute("d-start",Sdstart);
							    num = Integer.parseInt(S_time_m);
							    S_post_time_m = S_time_m;
							    element.getParentNode().insertBefore(beam_group,element);
							    j++;
							}
							if(S_post_time_m.equals(S_time_m)){
							    element.getParentNode().removeChild(element);
							    j--;
							    beam_group.appendChild(element);
							    num--;
							    ((Element)beam_group).setAttribute("d-end",Sdend);
							}
							if(num == 0 || dend%div_beat == 0){
							    S_post_time_m = "";
							    ((Element)beam_group).setAttribute("d-end",Sdend);
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		}
		for(int kk2=0;kk2<melody_list.getLength();kk2++){
		    Node melody = melody_list.item(kk2);
		    NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");
		    for(int j=0;j<time_mods.getLength();j++){
			Node time_mod = time_mods.item(j);
			NodeList tuplets = ((Element)time_mod.getParentNode()).getElementsByTagName("tuplet");
			if(tuplets.getLength() != 0){
			    Node tuplet = tuplets.item(0);
			    String type = ((Element)tuplet).getAttribute("type");
			    if(!type.equals("")){
				((Element)time_mod).setAttribute("type",type);
			    }else{
				((Element)time_mod).setAttribute("type","continue");
			    }
			    tuplets.item(0).getParentNode().removeChild(tuplets.item(0));
			}else{
			    ((Element)time_mod).setAttribute("type","continue");
			}
		    }
		}
	    }
	}
    }
}

private void AppendInAchordBrailleElement(Document xmldoc){
    NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");

    for(int kk = 0;kk<uchiwake_list.getLength();kk++){
	Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
	Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");
	Node uchiwake = uchiwake_list.item(kk);
	int Dstart = Integer.parseInt(((Element)uchiwake).getAttribute("d-start"));
	int Dend = Integer.parseInt(((Element)uchiwake).getAttribute("d-end"));
	Node measure = uchiwake.getParentNode().getParentNode().getParentNode();
	NodeList m_dur = ((Element)measure).getElementsByTagName("measure_duration");
	int dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("dur"));
	NodeList u_melody = ((Element)uchiwake).getElementsByTagName("u-melody");
	Node u_m = u_melody.item(0);
	if(Dstart != 0)
	    uchiwake.insertBefore(utiwake_v,u_m);
	if(Dend != dur)
	    uchiwake.appendChild(utiwake_v1);
	System.out.println("### AppendInAchord("+kk+") ### dur = "+dur+", Dstart = "+Dstart+", Dend = "+Dend+", num u_melody = "+u_melody.getLength());
	for(int i=1;i<u_melody.getLength();i++){
	    Node utiwake_h = xmldoc.createElement("utiwake");
	    u_m = u_melody.item(i);
	    uchiwake.insertBefore(utiwake_h,u_m);
	    System.out.println("### i = "+i);
	}
    }
}

public void DifDurChord2InAchord(Document xmldoc,int Uchiwake){
    Node nullnode = xmldoc.createElement("nullnode");
    Node chord;
    NodeList chord_list;
    chord_list = xmldoc.getElementsByTagName("chord");
    for(int kk=0; kk<chord_list.getLength(); kk++){
	chord = chord_list.item(kk);
	String min_dur = ((Element)chord).getAttribute("min_dur");
	if(min_dur.length() == 0)
	    continue;
	int Dstart = Integer.parseInt(((Element)chord).getAttribute("d-start"));
	int Dend = Integer.parseInt(((Element)chord).getAttribute("d-end"));
	int dur = Dend-Dstart;
	Node tmp_chord = xmldoc.createElement("uchiwake");
	((Element)tmp_chord).setAttribute("d-start",Integer.toString(Dstart));
	((Element)tmp_chord).setAttribute("d-end",Integer.toString(Dend));
	((Element)tmp_chord).setAttribute("min_dur",min_dur);
	NodeList note_list = ((Element)chord).getElementsByTagName("note");
	int k = 0;
	for(int i = 0;i<note_list.getLength();i++){
	    Node c_note = note_list.item(i);
	    Node dur_c_note = selectCNode(c_note,"duration",nullnode);
	    int c_dur = 0;
	    if(dur_c_note != nullnode)
		c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());
	    Node umelody = xmldoc.createElement("u-melody");
	    tmp_chord.appendChild(umelody);
	    ((Element)umelody).setAttribute("NumAchord",Integer.toString(k++));
	    ((Element)umelody).setAttribute("d-start",Integer.toString(Dstart));
	    ((Element)umelody).setAttribute("d-end",Integer.toString(Dend));
	    
	    int n_num = 0;
	    Node dur_p_note = nullnode;
	    int p_dur = 0;
	    int pj = i;
	    for(int j = i;j<note_list.getLength();j++){
		Node p_note = note_list.item(j);
		dur_p_note = selectCNode(p_note,"duration",nullnode);
		if(dur_p_note != nullnode)
		    p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		if(p_dur == c_dur){
		    n_num++;
		    pj=j;
		}
	    }
	    // n_numはchord内の残りのnoteで同じdurの数
	    if(n_num == 1){
		Node p_note = note_list.item(pj);
		dur_p_note = selectCNode(p_note,"duration",nullnode);
		p_dur = 0;
		if(dur_p_note != nullnode)
		    p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		p_note.getParentNode().removeChild(p_note);
		i--;
		umelody.appendChild(p_note);
		if(p_dur != dur){
		    Node duration = xmldoc.createElement("duration");
		    Node forward = xmldoc.createElement("forward");
		    forward.appendChild(duration);
		    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur-p_dur)));
		    ((Element)forward).setAttribute("d-start",Integer.toString(Dstart+p_dur));
		    ((Element)forward).setAttribute("d-end",Integer.toString(Dstart+dur));
		    umelody.appendChild(forward);
		}
	    }else{
		Node t_chord = xmldoc.createElement("chord");
		umelody.appendChild(t_chord);
		int t_dur = 0;
		for(int j = i;j<note_list.getLength();j++){
		    Node p_note = note_list.item(j);
		    dur_p_note = selectCNode(p_note,"duration",nullnode);
		    p_dur = 0;
		    if(dur_p_note != nullnode)
			p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		    if(p_dur == c_dur){
			if(i == j)
			    i--;
			p_note.getParentNode().removeChild(p_note);
			j--;
			t_chord.appendChild(p_note);
			t_dur = p_dur;
		    }
		}
		((Element)t_chord).setAttribute("d-start",Integer.toString(Dstart));
		((Element)t_chord).setAttribute("d-end",Integer.toString(Dstart+t_dur));
		Node duration = xmldoc.createElement("duration");
		t_chord.appendChild(duration);
		duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));
		if(t_dur != dur){
		    Node duration_f = xmldoc.createElement("duration");
		    Node forward = xmldoc.createElement("forward");
		    forward.appendChild(duration_f);
		    duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur-t_dur)));
		    ((Element)forward).setAttribute("d-start",Integer.toString(Dstart+t_dur));
		    ((Element)forward).setAttribute("d-end",Integer.toString(Dstart+dur));
		    umelody.appendChild(forward);
		}
	    }
	}

	if(Uchiwake == 1){
	    NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
	    if(chords.getLength() > 0){
		Node chord_a = chords.item(0);
		NodeList notes = ((Element)chord_a).getElementsByTagName("note");
		int num = notes.getLength();
		((Element)chord_a).setAttribute("c-num" , String.valueOf(num));
		Node note;
		for(int ii=0; ii<num; ii++){
		    note = notes.item(ii);
		    ((Element)note).setAttribute("c-seq" , String.valueOf(ii));
		}
		chord.getParentNode().insertBefore(tmp_chord,chord);
		((Element)chord_a).setAttribute("c-num" , String.valueOf(num));
		chord.getParentNode().removeChild(chord);
		continue;
	    }
	}

	NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
	for(int i = 0;i<um_list.getLength();i++){
	    Node um = um_list.item(i);
	    NodeList element_in_um = um.getChildNodes();
	    for(int j=0;j<element_in_um.getLength();j++){
		Node ele = element_in_um.item(j);
		if(ele.getNodeName().equals("note")){
		    ((Element)ele).setAttribute("d-start",Integer.toString(Dstart));
		    Node dur_p_note = selectCNode(ele,"duration",nullnode);
		    int p_dur = 0;
		    if(dur_p_note != nullnode)
			p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
		    ((Element)ele).setAttribute("d-end",Integer.toString(Dstart+p_dur));
		    chord.getParentNode().insertBefore(ele,chord);
		}
		if(ele.getNodeName().equals("chord"))
		    chord.getParentNode().insertBefore(ele,chord);
	    }
	}
	chord.getParentNode().removeChild(chord);
	kk--;
    }
}



public void ProcessingForInAchord(Document xmldoc,exec_paramter par){
    if(par.TypeMelody != 4){
	ProcessingForInAchord(xmldoc);
	return;
    }

    NodeList voices = xmldoc.getElementsByTagName("voice");
    if(voices.getLength() == 0){
	parameter.TypeMelody = 1;
	ProcessingForInAchord(xmldoc);
	return;
    }
    ReconstructHandByVoice(xmldoc,"righthand");
    ReconstructHandByVoice(xmldoc,"lefthand");
}


	

	/**
	 * This function gives the voice of the preceding element to elements without a voice
	 * whose d-start equals the d-end of that element. It scans from the top and then from the bottom.
	 * @param NodeList elements
	 */
	private void MarkVoiceForDirection(NodeList elements){
		String p_dstart = "";
		String p_dend   = "";
		String p_voice  = "";
		int i = 0;
		String c_dstart;
		for(i=0; i<elements.getLength(); i++){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice  = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend   = ((Element)element).getAttribute("d-end");
				break;
			}
		}
		
		for(int ii=i; ii<elements.getLength(); ii++){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
			}else{
				c_dstart = ((Element)element).getAttribute("d-start");
				if(c_dstart.equals(p_dend)){
					Node v = xmldoc.createElement("voice");
					v.appendChild(xmldoc.createTextNode(p_voice));
					element.appendChild(v);
				}
			}
		}

		for(i = elements.getLength()-1; i>=0; i--){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice  = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend   = ((Element)element).getAttribute("d-end");
				break;
			}
		}	
		for(int ii=i; ii>=0; ii--){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text")){
				continue;
			}else if(((Element)element).getElementsByTagName("voice").getLength()!=0){
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
			}else{
				c_dstart = ((Element)element).getAttribute("d-start");
				if(c_dstart.equals(p_dend)){
					Node v = xmldoc.createElement("voice");
					v.appendChild(xmldoc.createTextNode(p_voice));
					element.appendChild(v);
				}
			}
		}
	}

	/**
	 * <code>ReconstructHandByVoice</code> Reconstruct right and left hand nodes by voice
	 *
	 * param xmldoc Document xmldoc
	 * param hd String representing the type of hand (right or left)
	 * return void
	 */
	private void ReconstructHandByVoice(Document xmldoc, String hd){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){

			NodeList hands = ((Element)parts.item(pp)).getElementsByTagName(hd);
			for (int i = 0; i<hands.getLength(); i++){
				Node handn = hands.item(i);
				NodeList voices   = ((Element) handn).getElementsByTagName("voice");

				int voice_1st = 100;
				int voice_end = 0;		// searching the lowest and the highest voice number
				for(int j=0; j<voices.getLength(); j++){
					Node voice = voices.item(j);
					int vnum= Integer.parseInt(voice.getFirstChild().getNodeValue());
					if(voice_1st > vnum){ voice_1st = vnum; }
					if(voice_end < vnum){ voice_end = vnum; }
					 
				}

				NodeList melodys = ((Element) handn).getElementsByTagName("melody");
				Node melody_org  = melodys.item(0);
				((Element)melody_org).setAttribute("NumAchord","0");
				if(voice_1st != voice_end && 100 != voice_1st) {
					// add one melody for each further voice
					for(int j=0; j < voice_end-voice_1st; j++){
						Node mel = xmldoc.createElement("melody");
						((Element)mel).setAttribute("NumAchord", String.valueOf(j+1));
						handn.appendChild(mel);
						
					}
					
					// move each element to the melody of its voice
					NodeList elements = melody_org.getChildNodes();
					for(int j=0; j < elements.getLength(); j++){
						Node element = elements.item(j);
						String name_el= element.getNodeName();
						if(name_el.equals("#text")){
							continue;
						}else{
							NodeList voices2 = ((Element)element).getElementsByTagName("voice");
							if(voices2.getLength()!=0){
								Node voice = voices2.item(0);
								int vnum= Integer.parseInt(voice.getFirstChild().getNodeValue());
								int vc = vnum-voice_1st ;
								// the left hand counts its melodies from the highest voice
								if(hd.equals("lefthand")){ vc = voice_end-vnum;}
								if(vc!= 0){
									element.getParentNode().removeChild(element);
									--j;
									melodys.item(vc).appendChild(element);
								}
							}
						}
					}

					// drop empty melodies and fill the gaps of the others with forward elements
					for(int j=0; j < melodys.getLength(); j++){
						Node melody = melodys.item(j);
						NodeList notes = ((Element) melody).getElementsByTagName("note");
						if(notes.getLength()==0){
							melody.getParentNode().removeChild(melody);
							j--;
						}else{
							((Element)melody).setAttribute("NumAchord", String.valueOf(j));
							NodeList ele_s = melody.getChildNodes();
							int d_start=0;
							for(int k=0; k< ele_s.getLength(); k++){
								Node ele = ele_s.item(k);
								String name = ele.getNodeName();
								if(name.equals("#text")){
									continue;
								}else{
									String DStart = ((Element) ele).getAttribute("d-start");
									String DEnd   = ((Element) ele).getAttribute("d-end");
									if(DStart.equals("")==true||DEnd.equals("")==true){
										continue;
									}
									int ele_start = Integer.parseInt(DStart);
									int ele_end = Integer.parseInt(DEnd);
									if(d_start!=ele_start){
										Node duration	= xmldoc.createElement("duration");
										Node forward	= xmldoc.createElement("forward");
										forward.appendChild(duration);
										duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));
										((Element) forward).setAttribute("d-start",Integer.toString(d_start));
										((Element) forward).setAttribute("d-end",Integer.toString(ele_start));
										ele.getParentNode().insertBefore(forward, ele);
										++k;	// skip the inserted forward
									}
									d_start = ele_end;
								}
							}
							NodeList measure_dur = ((Element)handn.getParentNode()).getElementsByTagName("measure_duration");
							int dur =Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("dur"));
							if(d_start < dur){
								Node duration	= xmldoc.createElement("duration");
								Node forward	= xmldoc.createElement("forward");
								forward.appendChild(duration);
								duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - d_start)));
								((Element) forward).setAttribute("d-start",Integer.toString(d_start));
								((Element) forward).setAttribute("d-end",Integer.toString(dur));
								melody.appendChild(forward);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * This function splits the melody of each hand of every measure into several melodies.
	 *
	 * param xmldoc Document xmldoc
	 * return void
	 */
	private void ProcessingForInAchord(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){

			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");
			for (int kk = 0; kk< measure_list.getLength(); kk++){
				Node melody		= measure_list.item(kk);
				Element e_melody= (Element)melody;
				int dur			= Integer.parseInt(e_melody.getAttribute("dur"));
				int R_dur_max	= Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				int L_dur_max	= Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				int R_dur_total	= Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				int L_dur_total	= Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));
				Node handn = selectCNode(melody.getParentNode(),"righthand",nullnode);
				if(handn != nullnode){ ProcessingForInAchordS1(handn,dur); }
				Node handl = selectCNode(melody.getParentNode(),"lefthand",nullnode);
				if(handl != nullnode){ ProcessingForInAchordS1(handl,dur); }
			}
		}
	}

	/**
	 * This function returns the average pitch of the current melody. It is used to order the melodies of a hand.
	 *
	 * param melody
	 * return int
	 */
	private int getAverageNotePitch(Node melody){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList step_list =  ((Element)melody).getElementsByTagName("step");
		int pitch = 0; 
		int i = 0, octave,n=0;
		for(i=0;i<step_list.getLength();i++){
			Node n_step = step_list.item(i);
			Node n_octave = selectCNode(n_step.getParentNode(), "octave", nullnode);
			if(n_octave != nullnode){
				octave = Integer.parseInt(n_octave.getFirstChild().getNodeValue());
				String s = (n_step.getFirstChild().getNodeValue());
				pitch = pitch + (((s.charAt(0) - ("A".charAt(0)) +5) % 7) + (8*octave));
				n++;
			}
		}
		if(n==0){ return 0;}
		return (pitch/n);
	}


	/**
	 * This function moves the elements with the given stem to the preserve element.
	 *
	 * param Node preserve_element
	 * param NodeList list_element_in_measure
	 * param String stem
	 * return void
	 */
	private void PreserveStem(Node preserve_element, NodeList list_element_in_measure, String stem){
		int i;
		for(i=0; i < list_element_in_measure.getLength(); i++){
			Node element = list_element_in_measure.item(i);
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			if(stem_in_element.getLength()==0){ continue;}
			String updown = stem_in_element.item(0).getFirstChild().getNodeValue();
			if(updown.equals(stem)){
				NodeList type_list = ((Element)element).getElementsByTagName("type");
				String type = "";
				if(type_list.getLength()!=0){
					type = type_list.item(0).getFirstChild().getNodeValue();
				} 
				Node el = element.getParentNode().removeChild(element);
				--i;
				preserve_element.appendChild(el);
			}
		}
	}


	/**
	 * This function moves the preserved elements that start at the beginning of the measure back to the melody.
	 *
	 * param Node melody
	 * param Node preserve_element
	 * return void
	 */
	private void BackFirstNotesToMelody(Node melody, Node preserve_element){
		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i=0; i < pre_element_list.getLength(); i++){
			Node element = pre_element_list.item(i);
			String Dstart = ((Element) element).getAttribute("d-start");
			if(Dstart.equals("0")){
				Node el = element.getParentNode().removeChild(element);
				--i;
				melody.appendChild(el);
			}
		}
	}

	/**
	 * This function moves all preserved elements back to the melody.
	 *
	 * param Node melody
	 * param Node preserve_element
	 * return void
	 */
	private void BackToPreservedStem(Node melody, Node preserve_element){
		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i=0; i < pre_element_list.getLength(); i++){
			Node element = pre_element_list.item(i);
			Node el = element.getParentNode().removeChild(element);
			--i;
			melody.appendChild(el);
		}
	}


	/**
	 * This function splits the melody of a hand into several melodies and puts them
	 * into the hand in place of the original melody.
	 *
	 * param hand the hand whose melody is split
	 * param int dur
	 * return void
	 */
	private void ProcessingForInAchordS1(Node hand, int dur){
		Node nullnode = xmldoc.createElement("nullnode");
		Node melody = selectCNode(hand,"melody",nullnode);
		NodeList list_element_in_measure = melody.getChildNodes();
		int kk, ii, tt;

		for(  kk=0; kk < list_element_in_measure.getLength(); kk++){
			Node m_element = list_element_in_measure.item(kk);
			if(m_element.getNodeName().equals("backup")){
				m_element.getParentNode().removeChild(m_element);
				--kk;
			}
		}
		
		NodeList stem_list = ((Element) melody).getElementsByTagName("stem");
		int stem_up=0;
		int stem_down=0;
		for( kk =0; kk < stem_list.getLength(); kk++){
			Node stem = stem_list.item(kk);
			if(stem.getFirstChild().getNodeValue().equals("up")){
				stem_up++;
			}
			if(stem.getFirstChild().getNodeValue().equals("down")){
				stem_down++;
			}
		}
		
		Node tmp_hand  = xmldoc.createElement("hand");
		Node preserve_element = xmldoc.createElement("preserve");
		String stem = "mix";
		for(kk = 0; kk < parameter.NumMelody; kk++){
			Node tmp_melody =xmldoc.createElement("melody");
			((Element) tmp_melody).setAttribute("NumAchord",Integer.toString(kk));
			if(kk > 1) stem = "mix";
			if(kk==0){
				if(hand.getNodeName().equals("lefthand")==true){
					if(stem_down !=0){
						stem = "down";
					}else if(stem_up != 0){
						stem = "up";
					}
				}else{
					if(stem_up !=0){
						stem = "up";
					}else if(stem_down != 0){
						stem = "down";
					}
				}
			}
			if(kk == 1){
				if(stem.equals("up")== true && stem_down != 0){
					stem = "down";
				}
				else if(stem.equals("down") == true && stem_up != 0){
					stem = "up";
				}
			}
			if(parameter.TypeMelody == 2){
				stem = "mix";
			}
			NodeList measure_d_list = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration");
			Node measure_d = measure_d_list.item(0);
			int dur_m = Integer.parseInt(((Element) measure_d).getAttribute("dur"));
			int R_dur_total	= Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			int L_dur_total	= Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			int  dur_NFtotal = L_dur_total;
			if(hand.getNodeName().equals("righthand")){
				 dur_NFtotal = Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			}else{
				 dur_NFtotal = Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			}
			if(dur_m >= dur_NFtotal){
				stem ="mix";
			}
			if(stem.equals("up")){
				PreserveStem(preserve_element, list_element_in_measure,"down");
			}
			if(stem.equals("down")){
				PreserveStem(preserve_element, list_element_in_measure,"up");
			}
			if(parameter.TypeMelody ==3){
				BackFirstNotesToMelody(melody, preserve_element);
			}
			
			int Snum = reconstructNodes(tmp_melody, list_element_in_measure, 0, dur, hand);
			
			if(stem.equals("mix")== false){
				BackToPreservedStem(melody,preserve_element);
			}
			
			if(Snum == 0 ){break;}
			tmp_hand.appendChild(tmp_melody);
		}
		NodeList melody_list_in_tmp_hand = ((Element)tmp_hand).getElementsByTagName("melody");
		for(kk =1; kk < melody_list_in_tmp_hand.getLength(); kk++){
			Node tmp_melody = melody_list_in_tmp_hand.item(kk);
			NodeList note_list = ((Element)tmp_melody).getElementsByTagName("note");
			if(note_list == null || note_list.getLength()==0){
				NodeList t_element_list = tmp_melody.getChildNodes();
				for(ii =0; ii < t_element_list.getLength(); ii++){
					Node t_element = t_element_list.item(ii);
					if(t_element.getNodeName().equals("#text")){ continue;}
					String s_start = ((Element)t_element).getAttribute("d-start");
					if(s_start.length()==0){ continue;}
					String s_end   = ((Element)t_element).getAttribute("d-end");
					
					if(s_end.equals(s_start)){
						tmp_melody.removeChild(t_element);
						ii--;
						melody.appendChild(t_element);
					}
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);
				--kk;
				continue;
			}

			if(parameter.RmRestMeasure == 0){
				int num = 0;
				NodeList note_list2 = ((Element)tmp_melody).getElementsByTagName("note");
				for(tt =0; tt<note_list2.getLength(); tt++){
					Node note = note_list2.item(tt);
					if(selectCNode(note, "rest", nullnode)!=nullnode){
						num++;
					}
				}
				if(num == note_list2.getLength()){
					NodeList t_melody_list = tmp_melody.getChildNodes();
					for(ii =0; ii < t_melody_list.getLength(); ii++){
						Node t_melody = t_melody_list.item(ii);
						if(t_melody.getNodeName().equals("#text")){ continue;}
						String s_start = ((Element)t_melody).getAttribute("d-start");
						if(s_start.length()==0){ continue;}
						String s_end   = ((Element)t_melody).getAttribute("d-end");
						if(s_end.equals(s_start)){
							tmp_melody.removeChild(t_melody);
							ii--;
							melody.appendChild(t_melody);
						}
					}
					tmp_melody.getParentNode().removeChild(tmp_melody);
					--kk;
				}
			}
		}
		NodeList tmp_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
		if (parameter.TypeMelody < 1 || parameter.TypeMelody > 3) {

			if(tmp_melody_list.getLength() == 0){ return; }

			// order the melodies by average pitch: descending for the right hand, ascending for the left hand
			int best_pitch,best_index,j;
			if(hand.getNodeName().equals("righthand")){
				for(ii =0; ii < tmp_melody_list.getLength()-1; ii++){
					best_pitch = getAverageNotePitch(tmp_melody_list.item(ii));
					best_index = ii;
					for(j = ii+1; j < tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj > best_pitch){
							best_pitch = aj;
							best_index = j;
						}
					}
					// Swaps the melodies at ii and best_index through the live list: replaceChild
					// puts item(ii) where best_index was, then the returned node goes before the new
					// item(ii). For [A,B,C] with ii=0 and best_index=2 the result is [C,B,A].
					Node old = tmp_hand.replaceChild(tmp_melody_list.item(ii), tmp_melody_list.item(best_index));
					tmp_hand.insertBefore(old, tmp_melody_list.item(ii));
				}
			}else{
				for(ii =0; ii < tmp_melody_list.getLength()-1; ii++){
					best_pitch = getAverageNotePitch(tmp_melody_list.item(ii));
					best_index = ii;
					for(j = ii+1; j < tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj < best_pitch){
							best_pitch = aj;
							best_index = j;
						}
					}
					Node old = tmp_hand.replaceChild(tmp_melody_list.item(ii), tmp_melody_list.item(best_index));
					tmp_hand.insertBefore(old, tmp_melody_list.item(ii));
				}
			}

		}
		
		for(ii =0; ii < tmp_melody_list.getLength(); ii++){
			Node n_melody = tmp_melody_list.item(ii);
			((Element) n_melody).setAttribute("NumAchord",Integer.toString(ii));
			NodeList list_in_melody = n_melody.getChildNodes();
			for(int j =0; j < list_in_melody.getLength(); j++ ){
				Node element = list_in_melody.item(j);
				if(element.getNodeName().equals("beam-group")){
					continue;
				}
				int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
				for(int k =0; k < list_element_in_measure.getLength(); k++){
					Node n_elem = list_element_in_measure.item(k);
					int N_Dstart = Integer.parseInt(((Element) n_elem).getAttribute("d-start"));
					if(Dstart == N_Dstart){
						n_elem.getParentNode().removeChild(n_elem);
						n_melody.insertBefore(n_elem, element);
						--k;
					}
				}
			}
		}
		NodeList tmp_element_list_in_hand = tmp_hand.getChildNodes();
		if(tmp_element_list_in_hand.getLength() == 0){ return; }
		Node n_melody = tmp_element_list_in_hand.item(0);
		for( kk = 0; kk < list_element_in_measure.getLength(); kk++){
			Node m_element = list_element_in_measure.item(kk);
			m_element.getParentNode().removeChild(m_element);
			n_melody.appendChild(m_element);
			--kk;
		}
		sortNotesByDuration(n_melody);
		hand.removeChild(melody);
		for(ii=0; ii < tmp_element_list_in_hand.getLength(); ii++){
			Node n_melody_all = tmp_element_list_in_hand.item(ii);
			hand.appendChild(n_melody_all);
			--ii;
		}
	}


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
                if (nearest_dur != j) {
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
		                                                        Node oct = selectCNode(en, "octave", nullnode);
		                                                        if (oct != nullnode) {
		                                                                octave = Integer.parseInt(oct.getFirstChild()
		                                                                                .getNodeValue());
		                                                                String s = selectCNode(en, "step", nullnode)
		                                                                                .getFirstChild().getNodeValue();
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

                en = source_list.item(n);
                int Dend = Integer.parseInt(((Element) en).getAttribute("d-end"));
                en.getParentNode().removeChild(en);
                dest_node.appendChild(en);
                return 1 + reconstructNodes(dest_node, source_list, Dend, dur, hd);
        }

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

        public void PurseKeyElementVision(Document doc) {
                NodeList parts = doc.getElementsByTagName("part");
                for (int pp = 0; pp < parts.getLength(); pp++) {
                        Node part = (Element) parts.item(pp);
                        NodeList measures = ((Element) part)
                                        .getElementsByTagName("measure");
                        prev_key = 0;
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
		                                        
		                                        insertKeySign(doc, key_node, key);
		                                }
		
		                                if (key != 0) {
		                                        //残りが０じゃなかったら、
			                                        NodeList natu_s = ((Element)key_node).getElementsByTagName("natural");
			                                        if (natu_s.getLength() > 0) {
			                                        	Node natsu = natu_s.item(0);
			                                            String ns = natsu.getFirstChild().getNodeValue();
			                                            if (!ns.equals("")) {
			                                            		if (ns.substring(0, 1).equals("-"))
			                                            			ns = ns.substring(1);
			                                                    int n = Integer.parseInt(ns);
			                                                    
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
			                                                natsu.getParentNode().removeChild(natsu);	
			                                            }

			                                        }
		                                }
		                        }
                        prev_key = key;
                        }
                }
        }
        private int prev_key=0;

        private void insertKeySign(Document xml, Node key_node, int key) {
                int natu = 0;
                if (key == 0) {
                		if (prev_key == 0)
                			return;
                        if (prev_key != 0) {
                                natu = Math.abs(prev_key);
                        }
                        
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

	private void PurseTimeElement(Document doc) {
                NodeList list11 = doc.getElementsByTagName("time");
                for (int kk = 1; kk < list11.getLength(); kk++) {
                        Node node9, node10,node8, node11;
                        node8 = list11.item(kk);
		                if (!node8.getParentNode().getNodeName().equals("righthand") && !node8.getParentNode().getNodeName().equals("lefthand")) {
		                        node9 = node8.getParentNode().getNextSibling().getNextSibling();
		                        NodeList list13 = node9.getChildNodes();
		                        node10 = node8.getParentNode().getNextSibling().getNextSibling().getNextSibling().getNextSibling();
		                        NodeList list14 = node10.getChildNodes();
		                        Node timecheck = doc.createElement("timecheck");
		                        node9.insertBefore(timecheck.cloneNode(true), list13.item(0));
		                        node10.insertBefore(timecheck.cloneNode(true), list14.item(0));
		                        node11 = node8.getParentNode().removeChild(node8);
		                        node9.insertBefore(node11.cloneNode(true), list13.item(0));
		                        node10.insertBefore(node11.cloneNode(true), list14.item(0));
		                }
                }
        }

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
		                                                NodeList ornaments = ((Element)node2).getElementsByTagName("ornaments");
		                                                if (ornaments.getLength() != 0) {
		                                                    Node orn = ornaments.item(0).cloneNode(true);
		                            						note1.appendChild(orn);
		                                                }
		                                                Node EL = note1.getParentNode().removeChild(note1);
		                                                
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
		
		                                                break;
		                                        }
		                                }
		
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
        
        public static Node selectCNode(Node n, String word, Node nu) {
                NodeList nl = n.getChildNodes();
                for (int e = 0; e < nl.getLength(); e++) {
                        if (nl.item(e).getNodeName().equals(word))
                                return nl.item(e);
                }
                return nu;
        }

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
	 * restructured. Otherwise, when par.dan is 1, every lefthand is marked dummy. When it is 2,
	 * the part is left as it is. For any other
	 * value, every righthand is marked dummy, its children move into lefthand, and lefthand's
	 * melody child moves into righthand.
	 */
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc, exec_paramter par) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean typeofnote = CheckScoreType(xmldoc , par);
		NodeList parts = xmldoc.getElementsByTagName("part");
		if (typeofnote && parts.getLength() == 1)
			return typeofnote;
		int part_dan = par.dan;
		for (int p = 0; p < parts.getLength(); p++)
		{
        	Node part = parts.item(p);
        	typeofnote =  CheckScoreType(part, par);
        	if (p == 0) part_dan = par.dan;
        	else if (par.dan != part_dan) part_dan = 0;
	        NodeList measure_list = ((Element)part).getElementsByTagName("measure");
			System.out.println("PART = "+((Element)part).getAttribute("id")+", par.dan = "+par.dan);
	        Node element, measure;
	        Node right, left;
	        if (par.dan == 1) {
	            for (int i = 0; i < measure_list.getLength(); i++)
	            {
	            	measure = measure_list.item(i);
	            	left = selectCNode(measure, "lefthand", nullnode);
					((Element)left).setAttribute("type", "dummy");
	            }
	        } else if (par.dan != 2) {
	            for (int i = 0; i < measure_list.getLength(); i++)
	            {
					measure = measure_list.item(i);
					right = selectCNode(measure, "righthand", nullnode);
					left = selectCNode(measure, "lefthand", nullnode);
					((Element)right).setAttribute("type", "dummy");
					Node dummy = selectCNode(left, "melody", nullnode); // breath or melodyかも
					if (dummy != nullnode) {
						left.removeChild(dummy);
					}
					NodeList element_list_in_right = right.getChildNodes();
					for (int j = 0; j < element_list_in_right.getLength(); j++)
					{
						 element = element_list_in_right.item(j);
						right.removeChild(element);
						j--;
						left.appendChild(element);
					}
					// 左手から外したノードを右手側に入れる
					right.appendChild(dummy);
				}
	        }
		}
		// Parts whose hands differ leave dan 0, so the later steps keep both hands of every part.
		par.dan = part_dan;
		return false;
	}

//構文解析したxmlのツリー構造の変換

  //単旋律の場合、使わない側の手をdummyにして中身を削除する
  private void PostProcessingForSectionBySection(Document xmldoc_tmp, exec_paramter par){
    if(par.dan == 2 || par.dan == 0){
      return;
    }

    NodeList handn = null;
    if(par.dan == 1){
      handn = xmldoc_tmp.getElementsByTagName("lefthand");
    }

    if(par.dan == -1){
      handn = xmldoc_tmp.getElementsByTagName("righthand");
    }

    for(int i=0; i<handn.getLength(); i++){
      Node h_node = handn.item(i);
      ((Element)h_node).setAttribute("type", "dummy");
      ((Element)h_node).removeAttribute("symbol");
      ((Element)h_node).removeAttribute("symbol0");
      ((Element)h_node).removeAttribute("repeat");
      NodeList h_list = h_node.getChildNodes();
      for(int j=0; j<h_list.getLength(); j++){
        Node h = h_list.item(j);
        h.getParentNode().removeChild(h);
        j--;
      }
    }

    if(parameter.select_part == 2){
      NodeList title = xmldoc_tmp.getElementsByTagName("title");
      Node t = title.item(0);
      if(t != null) t.getParentNode().removeChild(t);
    }

  }

  //パート全小節をまとめて処理する
  private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par){

    NodeList parts = xmldoc.getElementsByTagName("part");

    for(int pp=0; pp<parts.getLength(); pp++){

      NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");

      for(int m=0; m<measures.getLength(); m++){

        NodeList hands = ((Element)measures.item(m)).getElementsByTagName("righthand");

        //type属性がdummyの手からはmelody以外の要素を削除する
        for(int i=0; i<hands.getLength(); i++){
          Node hd = hands.item(i);
          if((((Element)hd).getAttribute("type")).equals("dummy")){
            NodeList nodes = hd.getChildNodes();
            for(int j=0; j<nodes.getLength(); j++){
              Node nd = nodes.item(j);
              String n_nd = nd.getNodeName();
              if(n_nd.equals("#text")){
                continue;
              }
              if(n_nd.equals("melody")){
                continue;
              }
              nd.getParentNode().removeChild(nd);
              j--;
            }
          }
        }

        hands = ((Element)measures.item(m)).getElementsByTagName("lefthand");
        for(int i=0; i<hands.getLength(); i++){
          Node hd = hands.item(i);
          if((((Element)hd).getAttribute("type")).equals("dummy")){
            NodeList nodes = hd.getChildNodes();
            for(int j=0; j<nodes.getLength(); j++){
              Node nd = nodes.item(j);
              String n_nd = nd.getNodeName();
              if(n_nd.equals("#text")){
                continue;
              }
              if(n_nd.equals("melody")){
                continue;
              }
              nd.getParentNode().removeChild(nd);
              j--;
            }
          }
        }

        if(par.dan == 2 || par.dan == 0){
          continue;
        }

        //単旋律の場合、使わない側の手の中身を削除する
        NodeList hand = null;
        if(par.dan == 1){
          hand = ((Element)measures.item(m)).getElementsByTagName("lefthand");
        }

        if(par.dan == -1){
          hand = ((Element)measures.item(m)).getElementsByTagName("righthand");
        }

        for(int i=0; i<hand.getLength(); i++){

          Node h_node = hand.item(i);
          NodeList h_list = h_node.getChildNodes();
          for(int j=0; j<h_list.getLength(); j++){
            Node h = h_list.item(j);
            h.getParentNode().removeChild(h);
            j--;
          }
        }
      }
    }
  }

  //<staves>もしくは<clef>で楽譜の種類を判定する
  private boolean CheckScoreType(Document xmldoc, exec_paramter par){
    NodeList staves = xmldoc.getElementsByTagName("staves");
    if(staves.getLength() != 0){  //ピアノならば
      par.dan = 2;
      return true;
    }
    NodeList clef_list = xmldoc.getElementsByTagName("clef");
    par.dan = -1;
    if(clef_list.getLength() != 0){

      String clef = "";
      if( ((Element)clef_list.item(0)).hasAttribute("type") ){
        clef = ((Element)clef_list.item(0)).getAttribute("type");
      }else{
        Node ch = clef_list.item(0).getFirstChild();
        clef = ch.getNodeValue();
      }
      if(clef.equals("G") ||clef.equals("C")){
        par.dan = 1;
      }
      DbxTools.PrintNodePosition("1)", clef_list.item(0));System.out.println(", clef = "+clef);
    }
    return false;   //スタッフの記載がないならピアノでない
  }

  private boolean CheckScoreType(Node node, exec_paramter par){
    NodeList staves = ((Element)node).getElementsByTagName("staves");
    if(staves.getLength() != 0){  //ピアノならば
      par.dan = 2;
      return true;
    }

    NodeList clef_list = ((Element)node).getElementsByTagName("clef");

    par.dan = -1;
    if(clef_list.getLength() != 0){

      String clef = "";
      if( ((Element)clef_list.item(0)).hasAttribute("type") ){
        clef = ((Element)clef_list.item(0)).getAttribute("type");
      }else{
        Node ch = clef_list.item(0).getFirstChild();
        clef = ch.getNodeValue();
      }
      if(clef.equals("G") ||clef.equals("C")){
        par.dan = 1;
      }
      DbxTools.PrintNodePosition("2)", clef_list.item(0));System.out.println(", clef = "+clef);
    }
    return false;   //スタッフの記載がないならピアノでない
  }

  //backup/forwardを整理し、各小節にmeasure_durationを付ける
  public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par){
    int total_duration = 0;
    int no_note = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    NodeList parts = xmldoc.getElementsByTagName("part");
    for(int pp=0; pp<parts.getLength(); pp++){
      NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");

      boolean piano_type = false;
      boolean piano_type_R = false;   //右手が使われているとき
      boolean piano_type_L = false; //左手が使われているとき

      for(int kk=0; kk<list_measure.getLength(); kk++){  //小節ループ
        int ww;
        total_duration = 0;
        Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);

        Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);

        Node measure_left = selectCNode(list_measure.item(kk), "lefthand", nullnode);

        Node node_Lmelody = selectCNode(measure_left, "melody", nullnode);

        Node dum = selectCNode(node_Lmelody, "dummy", nullnode);
        if((par.dan == 2)&&(dum == nullnode)&&(measure_right != nullnode)){
          piano_type_R = true;
          NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
          no_note = 0;

          int last_note = 0;
          //小節内最後のnote/chordを探す
          for(ww=0; ww<ListInMeasureWithBackup.getLength(); ww++){
              if(ListInMeasureWithBackup.item(ww).getNodeName().equals("note")){
                last_note = ww;
                no_note = 1;
              }
              if(ListInMeasureWithBackup.item(ww).getNodeName().equals("chord")){
                last_note = ww;
                no_note = 1;
              }
          }
          if(no_note == 0){
            //noteが無い場合は最初のforwardの次から
            last_note = 0;
            for(ww=0; ww<ListInMeasureWithBackup.getLength(); ww++){
              if(ListInMeasureWithBackup.item(ww).getNodeName().equals("forward")){
                last_note = ww;
                break;
              }
            }
            last_note++;
          }

          int num_bf = last_note + 1;
          //末尾のnote以降で最初のbackupを探す
          for(ww=last_note; ww<ListInMeasureWithBackup.getLength(); ww++){
            Node bk = ListInMeasureWithBackup.item(ww);
            if(bk.getNodeName().equals("backup")){
              Node dur = selectCNode(bk, "duration", nullnode);
              if(no_note == 1){
                total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
              }
              num_bf = ww;
              break;
            }
          }
          //num_bf以降の要素を削除
          for(ww=ListInMeasureWithBackup.getLength()-1; ww>=num_bf; ww--){
            Node node_fb = ListInMeasureWithBackup.item(ww);
            node_fb.getParentNode().removeChild(node_fb);
          }
        }

        dum = selectCNode(node_Rmelody, "dummy", nullnode);
        if((par.dan == 2)&&(dum == nullnode)){
          piano_type_L = true;
          //最初のnote/chordより前の最後のbackupまでを削除
          NodeList ListInMeasureWithBackupL = node_Lmelody.getChildNodes();
          int first_note = -1;
          for(ww=0; ww<ListInMeasureWithBackupL.getLength(); ww++){
            if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup")){
              first_note = ww;
            }
            if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("note") ||ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord")){
              break;
            }
          }

          for(ww=first_note; ww>=0; ww--){
            Node node_fb = ListInMeasureWithBackupL.item(ww);
            node_fb.getParentNode().removeChild(node_fb);
          }
        }

        if(piano_type_L&&piano_type_R) piano_type = true;
        Node measure = list_measure.item(kk);

        NodeList list_note = ((Element)measure).getElementsByTagName("note");
        int chord = 0;
        int dur_node_forward = 0;

        //note/chordのduration合計(chordは最大のduration)
        for(ww=0; ww<list_note.getLength(); ww++){
          if(list_note.item(ww).getParentNode().getNodeName().equals("chord")){
            NodeList notes_in_cur_chord = ((Element)list_note.item(ww).getParentNode()).getElementsByTagName("note");
            int max_dur = 0;
            for(int jj=0;jj<notes_in_cur_chord.getLength();jj++){
              Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj), "duration", nullnode);
              if(dur_in_chord != nullnode){
                int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
                if(max_dur < dur_jj){
                  max_dur = dur_jj;
                }
              }
            }
            dur_node_forward += max_dur;
            ww +=  notes_in_cur_chord.getLength() - 1;      //chord内の残りのnoteを飛ばす
          }else{
            Node dur = selectCNode(list_note.item(ww), "duration", nullnode);
            if(dur != nullnode){
              dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
            }
          }
        }

        //forwardのduration合計を加算
        NodeList list_fr = ((Element)measure).getElementsByTagName("forward");
        for(ww=0; ww<list_fr.getLength(); ww++){
          Node dur = selectCNode(list_fr.item(ww), "duration", nullnode);
          if(dur != nullnode){
            dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
          }
        }
        //backupのduration合計を減算
        NodeList list_bk = ((Element)measure).getElementsByTagName("backup");
        for(ww=0; ww<list_bk.getLength(); ww++){
          Node dur = selectCNode(list_bk.item(ww), "duration", nullnode);
          if(dur != nullnode){
            total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
          }
        }
        total_duration += dur_node_forward;
        Node m_duration = xmldoc.createElement("measure_duration");

        MeasureDurationCalc(measure_right);
        int maxdur_right_measure = MaxMeasureDuration();

        int totaldur_right_measure = NoteForwardTotalMeasureDuration();
        ((Element)m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));
        ((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));

        MeasureDurationCalc(measure_left);

        int maxdur_left_measure = MaxMeasureDuration();
        int totaldur_left_measure = NoteForwardTotalMeasureDuration();

        ((Element)m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));
        ((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));
        total_duration = MaxDurationOfNoteChord(measure_right);

        int ii = MaxDurationOfNoteChord(measure_left);
        if(total_duration < ii){
          total_duration = ii;
        }

        measure.insertBefore(m_duration, measure.getFirstChild());
        ((Element)m_duration).setAttribute("dur", Integer.toString(total_duration));

        //forwardのみでnoteの無いmelodyの場合はforwardの長さを小節長とする
        NodeList melodies = ((Element)list_measure.item(kk)).getElementsByTagName("melody");
        for(int me=0;me<melodies.getLength();me++){
          NodeList forw_list = ((Element)melodies.item(me)).getElementsByTagName("forward");
          NodeList notes =  ((Element)melodies.item(me)).getElementsByTagName("note");

          if(!piano_type && forw_list.getLength() == 1 && notes.getLength() == 0){
            ((Element)m_duration).setAttribute("dur", Integer.toString(dur_node_forward));
            if(piano_type_R){
              ((Element)m_duration).setAttribute("right_dur_max", Integer.toString(dur_node_forward));
              ((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(dur_node_forward));
            }

            if(piano_type_L){
              ((Element)m_duration).setAttribute("left_dur_max", Integer.toString(dur_node_forward));
              ((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_node_forward));
            }
          }else{
            for(int i=forw_list.getLength() -1; i>=0; i--){
              Node forw = forw_list.item(i);
              forw.getParentNode().removeChild(forw);
            }
          }
        }
      }//小節ループ

      //barlineのd-start,d-endを小節長に合わせる
      NodeList barlines = ((Element)parts.item(pp)).getElementsByTagName("barline");
      for(int i=0; i<barlines.getLength(); i++){
        Node barline = barlines.item(i);
        Node measure = barline.getParentNode().getParentNode().getParentNode();
        if(measure.getNodeName().equals("measure")){
          Node me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
          String dur = ((Element)me_dur).getAttribute("dur");
          String dur_bar = ((Element)barline).getAttribute("d-start");

          if(Integer.parseInt(dur_bar) > Integer.parseInt(dur)){
            ((Element)barline).setAttribute("d-start", dur);
            ((Element)barline).setAttribute("d-end", dur);
          }else{
            if(Integer.parseInt(dur_bar) != Integer.parseInt(dur)){
              NodeList light_heavys = ((Element)barline).getElementsByTagName("light-heavy");
              if(light_heavys.getLength() != 0){
                  ((Element)barline).setAttribute("d-start", dur);
                  ((Element)barline).setAttribute("d-end", dur);
                }
            }
          }
        }
      }

      //dummyのd-endを小節長にし、その手をdummyにする
      NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
      for(int mm=0; mm<measures.getLength(); mm++){
        NodeList dummyes = ((Element)measures.item(mm)).getElementsByTagName("dummy");
        for(int i=0; i<dummyes.getLength(); i++){
          Node dummy = dummyes.item(i);
          Node measure = dummy.getParentNode().getParentNode().getParentNode();
          if(measure.getNodeName().equals("measure")){
            Node me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
            String dur = ((Element)me_dur).getAttribute("dur");
            ((Element)dummy).setAttribute("d-end", dur);

            ((Element)dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");
          }
        }
      }
    }
  }

  private int max_duration = 0;
  private int note_forward_total_duration = 0;

  private int MaxMeasureDuration(){
    return max_duration;
  }

  private int NoteForwardTotalMeasureDuration(){
    return note_forward_total_duration;
  }

  //melody内の各要素にd-start, d-endを付け、最大値とnote/forward合計を求める
  private void MeasureDurationCalc(Node hand){
    int cur_duration = 0;
    int last_for = 0;
    int last_for_val = 0; //forward 末尾判定用

    int num_element = 0;

    Node nullnode = xmldoc.createElement("nullnode");

    max_duration = 0;
    note_forward_total_duration = 0;

    int kk=0;
      NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
      for(kk=0;kk<list_element_in_measure.getLength();kk++){
        Node m_element = list_element_in_measure.item(kk);

        if(m_element.getNodeName().equals("#text") || m_element == null){
          continue;
        }

        if(!m_element.getNodeName().equals("backup")){
          ((Element)m_element).setAttribute("d-start", Integer.toString(cur_duration));
        }

        if(m_element.getNodeName().equals("note")){
          Node dur = selectCNode(m_element, "duration", nullnode);
          if(dur != nullnode){
            int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
            cur_duration += cdur;
            note_forward_total_duration += cdur;

            last_for = 0;
          }
          num_element++;
        }

        if((m_element.getNodeName()).equals("chord")){
          NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
          int max_dur = 0;
          int min_dur = 9999;
          //chord内の最大・最小durationを求める
          for(int jj=0;jj<notes_in_cur_chord.getLength();jj++){
            Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj), "duration", nullnode);
            if(dur_in_chord != nullnode){
              int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
              if(max_dur < dur_jj){
                max_dur = dur_jj;
              }
              if(min_dur > dur_jj){
                min_dur = dur_jj;
              }
            }
          }

          if(max_dur != min_dur){
            ((Element)m_element).setAttribute("min_dur", Integer.toString(min_dur));
          }

          cur_duration += max_dur;
          note_forward_total_duration += max_dur;
          last_for = 0;

        }

        if(m_element.getNodeName().equals("forward")){
          Node dur = selectCNode(m_element, "duration", nullnode);
          last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
          cur_duration += last_for_val;
          note_forward_total_duration += last_for_val;
          last_for = 1;
        }
        if(m_element.getNodeName().equals("backup")){
          Node dur = selectCNode(m_element, "duration", nullnode);
          cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
          last_for = 0;
        }

        if(max_duration < cur_duration){
          max_duration = cur_duration;
        }

        if(!m_element.getNodeName().equals("backup")){
          ((Element)m_element).setAttribute("d-end", Integer.toString(cur_duration));
        }
    }
    if(last_for == 1 && num_element != 0){
      note_forward_total_duration -= last_for_val;//末尾のforwardは合計に含めない
    }
  }

  //melody内のnote/chordのd-endの最大値
  private int MaxDurationOfNoteChord(Node hand){
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;

    note_forward_total_duration = 0;

    int kk=0;
      NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
      for(kk=0;kk<list_element_in_measure.getLength();kk++){
        Node m_element = list_element_in_measure.item(kk);
        if(m_element.getNodeName().equals("note") || (m_element.getNodeName()).equals("chord")){
          Element el = (Element)m_element;
          int dur_end = Integer.parseInt(el.getAttribute("d-end"));
          if(max_measure < dur_end){
            max_measure = dur_end;
          }
        }
    }
    return max_measure;
  }

  //melody内のnote/chord/forwardのd-endの最大値
  private int MaxDurationOfNoteChordForward(Node hand){
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;

    note_forward_total_duration = 0;

    int kk=0;
      NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
      for(kk=0;kk<list_element_in_measure.getLength();kk++){
        Node m_element = list_element_in_measure.item(kk);
        if(m_element.getNodeName().equals("note") || (m_element.getNodeName()).equals("chord") || (m_element.getNodeName()).equals("forward")){
          Element el = (Element)m_element;
          int dur_end = Integer.parseInt(el.getAttribute("d-end"));
          if(max_measure < dur_end){
            max_measure = dur_end;
          }
        }
    }
    return max_measure;
  }

    private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc){
	Node node_Rmelody;
	Node nullnode = xmldoc.createElement("nullnode");
	//divide node_melody into right and left hand

	NodeList parts = xmldoc.getElementsByTagName("part");
	for(int pp=0;pp<parts.getLength();pp++){
	    Element part = (Element) parts.item(pp);
	    NodeList list_measure = part.getElementsByTagName("measure");
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
		if (measure_right != null){
		    node_Rmelody = selectCNode(measure_right,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
			    Node staf = nullnode;
			    if (staf_l.getLength() != 0)
				staf = staf_l.item(0);
			    
			    if(staf != nullnode && 
			       (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 1)){
				//if the note is not on the first staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_right != null)
	    }//kk(list_measure.getLength())
	    //left hand
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_left = selectCNode(list_measure.item(kk),"lefthand",nullnode);
		if (measure_left != null){
		    node_Rmelody = selectCNode(measure_left,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
			    Node staf = nullnode;
			    if (staf_l.getLength() != 0)
				staf = staf_l.item(0);
			    
			    if(staf != nullnode && 
			       (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 2)){
				//if the note is not on the second staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_left != null)
	    }//kk(list_measure.getLength())
	    
	    //<forward> followed with <forward>: merge them
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure = list_measure.item(kk);
		NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
		for(int kk2=0;kk2<list_melody.getLength();kk2++){
		    Element melody = (Element) list_melody.item(kk2);
		    NodeList list_forward = melody.getElementsByTagName("forward");
		    int duration;
		    for(int ww3=0;ww3<list_forward.getLength();ww3++){
			Node cur_forward = list_forward.item(ww3);
			duration = 0;
			Node next_element = cur_forward;
			
			NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
			Node dur_l = nullnode;
			if (dur_l_l.getLength() != 0)
			    dur_l = dur_l_l.item(0);
			
			if (dur_l == null){
			    
			} else {
			    duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
			    
			    int ww2;
			    for(ww2 = 0; ww2<10; ww2++){//ww2<10
				next_element = next_element.getNextSibling();
				if(next_element==null || !next_element.getNodeName().equals("#text"))
				    break;
				Node ntmp = next_element.getPreviousSibling();
				next_element.getParentNode().removeChild(next_element);
				next_element = ntmp;
			    }
			    
			    if (ww2 == 10 || next_element == null ||!next_element.getNodeName().equals("forward")){

			    } else {
				Node dur_b = selectCNode(next_element,"duration",nullnode);
				if (dur_b == null)
				    continue;
				
				int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
				duration +=d2;
				//set duration
				Node dur_cur_f = dur_l;
				String dur_int = Integer.toString(duration);
				dur_cur_f.getFirstChild().setNodeValue(dur_int);
				//remove the next element
				next_element.getParentNode().removeChild(next_element);
				ww3--;//again
			    }
			}
		    }
		}
	    }
	}
    }
    public void PreProcessingForRightLeftMeasureRevised(Document xmldoc){
	Node node_Rmelody;
	Node nullnode = xmldoc.createElement("nullnode");
	//divide node_melody into right and left hand

	NodeList parts = xmldoc.getElementsByTagName("part");
	for(int pp=0;pp<parts.getLength();pp++){
	    Element part = (Element) parts.item(pp);
	    NodeList list_measure = part.getElementsByTagName("measure");
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
		if (measure_right != null){
		    node_Rmelody = selectCNode(measure_right,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
                    
                    Node staf = nullnode;
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
                            NodeList chords = ((Element)el2).getElementsByTagName("chord");
                            
                            //chord notes keep the staff of the preceding note
                            if (staf_l.getLength()!=0 && chords.getLength()==0)
                                staf = staf_l.item(0);
                            
			    if((staf != nullnode || chords.getLength() !=0) && staf != nullnode
			       && (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 1)){
            //if the note is not on the first staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_right != null)
	    }//kk(list_measure.getLength())
	    //left hand
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure_left = selectCNode(list_measure.item(kk),"lefthand",nullnode);
		if (measure_left != null){
		    node_Rmelody = selectCNode(measure_left,"melody",nullnode);
		    
		    NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
              
                    Node staf = nullnode;
		    for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
			Node el2 = ListInMeasureWithBackup.item(ww);
			if(el2!=null && el2.getNodeName().equals("note")){
			    NodeList staf_l = ((Element) el2).getElementsByTagName("staff");
                            NodeList chords = ((Element)el2).getElementsByTagName("chord");
                            
                            //chord notes keep the staff of the preceding note
                            if (staf_l.getLength()!=0 && chords.getLength()==0)
                                staf = staf_l.item(0);
                            
                            if((staf != nullnode || chords.getLength() !=0) && staf != nullnode
                               && (Integer.parseInt((staf.getFirstChild()).getNodeValue()) != 2)){
            //if the note is not on the second staff
				Node forward = xmldoc.createElement("forward");
				NodeList dur_l = ((Element) el2).getElementsByTagName("duration");
				Node dur = nullnode;
				if (dur_l.getLength() != 0)
				    dur = dur_l.item(0);

				if(dur == nullnode){
				    //element: <note/> without <duration></duration> <rest></rest>
				    node_Rmelody.removeChild(el2);
				    ww--;
				} else {
				    forward.appendChild(dur);
				    node_Rmelody.insertBefore(forward,el2);
				    node_Rmelody.removeChild(el2);
				}
			    }
			}
		    }//ListInMeasureWithBackup
		}//if (measure_left != null)
	    }//kk(list_measure.getLength())
	    
	    //<forward> followed with <forward>: merge them
	    for(int kk=0;kk<list_measure.getLength();kk++){
		Node measure = list_measure.item(kk);
		NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
		for(int kk2=0;kk2<list_melody.getLength();kk2++){
		    Element melody = (Element) list_melody.item(kk2);
		    NodeList list_forward = melody.getElementsByTagName("forward");
		    int duration;
		    for(int ww3=0;ww3<list_forward.getLength();ww3++){
			Node cur_forward = list_forward.item(ww3);
			duration = 0;
			Node next_element = cur_forward;
			
			NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
			Node dur_l = nullnode;
			if (dur_l_l.getLength() != 0)
			    dur_l = dur_l_l.item(0);
			
			if (dur_l == null){
			    
			} else {
			    duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
			    
			    int ww2;
			    for(ww2 = 0; ww2<10; ww2++){//ww2<10
				next_element = next_element.getNextSibling();
				if(next_element==null || !next_element.getNodeName().equals("#text"))
				    break;
				Node ntmp = next_element.getPreviousSibling();
				next_element.getParentNode().removeChild(next_element);
				next_element = ntmp;
			    }
			    
			    if (ww2 == 10 || next_element == null ||!next_element.getNodeName().equals("forward")){

			    } else {
				Node dur_b = selectCNode(next_element,"duration",nullnode);
				if (dur_b == null)
				    continue;
				
				int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
				duration +=d2;
				//set duration
				Node dur_cur_f = dur_l;
				String dur_int = Integer.toString(duration);
				dur_cur_f.getFirstChild().setNodeValue(dur_int);
				//remove the next element
				next_element.getParentNode().removeChild(next_element);
				ww3--;//again
			    }
			}
		    }
		}
	    }
	}
    }
    public boolean CheckNoteOrderInChord(Document xmldoc){
	int oct1 = 0;
	int oct2 = 0;
	String stephozon = new String();
	int step1 = 0;
	int step2 = 0;
	boolean flag = false, chord_note_higher=false;
	Element E1;
	NodeList list1 = xmldoc.getElementsByTagName("note");
	Node EL = (Element) list1.item(1);
	Node EL2 = (Element) list1.item(0);
	//Is there chord?
	for(int i = 1;i<list1.getLength() && !flag;i++){
	    EL = E1 = (Element) list1.item(i);
	    EL2 = list1.item(i-1);
	    NodeList list2 = E1.getChildNodes();
	    for(int j=0;j<list2.getLength();j++){
		if ((list2.item(j).getNodeName()).equals("chord")){
		    flag = true;
		    break;
		}
	    }
	}
	if (!flag){//no chord!!
	    return chord_note_higher;
	}
	NodeList hikaku = EL.getChildNodes();
	for(int e=0;e<hikaku.getLength();e++){
	    if((hikaku.item(e).getNodeName()).equals("octave")){
		oct1 = Integer.parseInt((hikaku.item(e)).getFirstChild().getNodeValue());
	    }
	    if((hikaku.item(e).getNodeName()).equals("step")){
		stephozon = (hikaku.item(e)).getFirstChild().getNodeValue();
		for (int j=0;j<7;j++)
		    if ((stephozon.equals(Character.toString(OctalNote.pitch[j][0])))){
			step1=(OctalNote.pitch[j][3]);
		    }
	    }
	}
	
	NodeList hikaku2 = EL2.getChildNodes();
	for(int e=0;e<hikaku2.getLength();e++){
	    if((hikaku2.item(e).getNodeName()).equals("octave")){
		oct2 = Integer.parseInt((hikaku2.item(e)).getFirstChild().getNodeValue());
	    }
	    if((hikaku2.item(e).getNodeName()).equals("step")){
		stephozon = (hikaku2.item(e)).getFirstChild().getNodeValue();
		for (int j=0;j<7;j++)
		    if ((stephozon.equals(Character.toString(OctalNote.pitch[j][0])))){
			step2=(OctalNote.pitch[j][3]);
		    }
	    }
	}
	if((oct1 > oct2) ||
	   ((oct1==oct2)&&(step1>step2))){
	    chord_note_higher = true;
	}
	return chord_note_higher;
    }

    public int point(Node n){
	NodeList nl = n.getChildNodes();
	int nagasa = 0;
	Node dura;
	int kazu = 0;
	int point=0;
	for(int e=0;e<nl.getLength();e++){
	    if((nl.item(e).getNodeName()).equals("note")){
		dura = selectCNode(nl.item(e),"duration",null);
		if (dura != null){
		    nagasa += Integer.parseInt((dura.getFirstChild()).getNodeValue());
		    kazu++;
		}
	    }
	    if((nl.item(e).getNodeName()).equals("chord")){
		dura = selectCNode(selectCNode(nl.item(e),"note",null),"duration",null);
		if (dura != null){
		    nagasa += Integer.parseInt((dura.getFirstChild()).getNodeValue());
		    kazu++;
		}
	    }
	}
	if (kazu != 0)
	    point = nagasa/kazu;
	return point;
    }
    
    public int tpoint(Node n){
	NodeList nl = n.getChildNodes();
	int takasa = 0;
	Node st,oc;
	int stp =0;
	int kazu = 0;
	int tpoint=0;
	for(int e=0;e<nl.getLength();e++){
	    if((nl.item(e).getNodeName()).equals("note")){
		st= selectCNode(nl.item(e),"step",null);	
		oc= selectCNode(nl.item(e),"octave",null);
		if (st != null && oc != null){
		    for(int s=0;s<7;s++)
			if ((st.getFirstChild().getNodeValue()).equals(String.valueOf(OctalNote.pitch[s][0]))){
			    stp = (OctalNote.pitch[s][3])-'0';
			}
		    takasa += Integer.parseInt((oc.getFirstChild()).getNodeValue())*7+stp;
		    kazu++;
		}
	    }
	    if((nl.item(e).getNodeName()).equals("chord")){
		st = selectCNode(selectCNode(nl.item(e),"note",null),"step",null);
		oc = selectCNode(selectCNode(nl.item(e),"note",null),"octave",null);
		if (st != null && oc != null){
		    for(int s=0;s<7;s++)
			if ((st.getFirstChild().getNodeValue()).equals(String.valueOf(OctalNote.pitch[s][0]))){
			    stp = (OctalNote.pitch[s][3])-'0';
			}
		    takasa += Integer.parseInt((oc.getFirstChild()).getNodeValue())*7+stp;
		    kazu++;
		}
	    }
	}
	if (kazu != 0)
	    tpoint = takasa/kazu;
	return tpoint;
    }
    public void OutputFile(String strFileName,Document doc)
    {
        try{
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            File outfile = new File(strFileName);
            transformer.transform(new DOMSource(doc),new StreamResult(outfile));
        }
        catch(TransformerException e){
            e.printStackTrace();
        }
    }

    public void debug_printNode(Node node){
	//debug
	String n_name = node.getNodeName();
	if (n_name.equals("note")) debug_printNote(node);
	if (n_name.equals("forward")){
	    NodeList list  = ((Element) node).getElementsByTagName("note");
	    System.out.println("$$$$$ FORWARD >>>>>");
	    for(int i=0;i<list.getLength();i++){
		debug_printNote(list.item(i));
	    }
	    System.out.println("<<<<< FORWARD $$$$$");
	}
	if (n_name.equals("chord")){
	    NodeList list  = ((Element) node).getElementsByTagName("note");
	    System.out.println("$$$$$ CHORD  >>>>>");
	    for(int i=0;i<list.getLength();i++){
		debug_printNote(list.item(i));
	    }
	    System.out.println("<<<<< CHORD  $$$$$");
	}
    }
    public void debug_printNote(Node note){
	//debug
	Node n_step;
	Node nullnode = xmldoc.createElement("nullnode");
	n_step = selectCNode(note,"step",nullnode);
	if(n_step == nullnode){
	    //rest: nothing is printed
	    
	    String type = (selectCNode(note,"type",nullnode)).getFirstChild().getNodeValue();
	    
	} else {//Not a rest
	    String type = (selectCNode(note,"type",nullnode)).getFirstChild().getNodeValue();
	    
	    String octave = (selectCNode(note,"octave",nullnode)).getFirstChild().getNodeValue();
	    String step = n_step.getFirstChild().getNodeValue();

	    System.out.println("$$ NOTE $$  "+step+"("+type+"),"+octave);
	}
    }
}
