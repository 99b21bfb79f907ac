package ElvaVo;
import JaldeLia.NoteTranscript;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Holds the document being converted and its settings, and drives the melody restructuring stages
 * over them.
 */
class StructureChange {

	/*
	 * タイトルの置き換え
	 */
	private void ChangeTitle( Document xmldoc1, exec_paramter para ){
		
		/* タイトルノードを拾う */
        NodeList titles = xmldoc1.getElementsByTagName("title");
        // A document without any title element is left unchanged.
        if( titles.getLength() == 0 )
        	return;
        
        // Only the first title element is considered; any later ones are ignored.
        Node title= titles.item( 0 );
        if ( title.hasChildNodes() ) {

			ReplaceTitle rt = new ReplaceTitle();
			/* タイトルの取得 */
			String tl = rt.GetTitleFromNode( xmldoc1, title );
			// An empty title is replaced by the file name; if the file name is empty too, the
			// title stays empty.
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
        	// A title element with no children has no node to take the file name, so nothing is
        	// changed.
        	return;
        }
		
		return;
	}

	/**
	 * Runs the conversion stages in a fixed order on the field xmldoc, not on the argument, so
	 * xmldoc and parameter must be set beforehand. Every stage edits the same tree in place and
	 * reads what the stage before it left, so moving a stage changes its input.
	 */
	public void StructureMelodyTransform(Document xmldoc1, exec_paramter para) {
		long start=0;	/* 時間 */
		long end=0;
		
		/*  *** チェックと音符の移調前処理 *** */
		start = System.currentTimeMillis();	//処理時間のカウント

		RemoveMeasureWithoutNotesAndRmDuplicatedKey(xmldoc);
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_b1.xml", xmldoc );
			end = System.currentTimeMillis();	//処理時間の表示
System.out.println("## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <"+(end-start) + ">" );
			// Resetting start makes each printed figure the milliseconds of one stage alone, not a
			// running total.
			start = end;
		}
		
		AssingNumberForElementsInMelody( xmldoc );
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_b2.xml", xmldoc );
end = System.currentTimeMillis();	//処理時間の表示
System.out.println("## after  ## AssingNumberForElementsInMelody <"+(end-start) + ">" );
start = end;
}
		
		PreProcessingForRightLeftMeasureRevised( xmldoc );
        /* Debug stop */
        if ( 2!= 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_b3.xml", xmldoc );
end = System.currentTimeMillis();	//処理時間の表示
System.out.print("## after  ## PreProcessingForRightLeftMeasure <"+(end-start) + ">" );
start = end;
// Both figures are bytes as reported by Runtime, taken right after the stage.
long free1, total1;  /* 各処理時のメモリの残量 */
	free1 =	Runtime.getRuntime().freeMemory();
	total1 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = " + free1 +"/"+ total1 );
}

		/* メモリの解放 */
		System.gc();		
		
		// The result stays in the public field waon, so it can be read after this method returns.
		waon = CheckNoteOrderInChord( xmldoc );
		xmldoc.getElementsByTagName("lefthand");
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

	// This dump is not under a debug condition, but like the others it writes on every call.
	StructChord( xmldoc );
OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_c00.xml", xmldoc );
end = System.currentTimeMillis();	//処理時間の表示
System.out.print("## after  ## StructChord <"+(end-start) + ">" );
start = end;
long free3, total3;  /* 各処理時のメモリの残量 */
	free3 =	Runtime.getRuntime().freeMemory();
	total3 = Runtime.getRuntime().totalMemory();
	System.out.println(" *** FreeMemory/TotalMemory = "+ free3 +"/" + total3);		

	/* メモリの解放 */
	System.gc();		
	
	MoveAttributeToHands( xmldoc );
	PurseKeyElement( xmldoc );
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_c1.xml", xmldoc );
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
	PostProcessingForBackupForward( xmldoc, para );
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_d_after_making_hands.xml", xmldoc );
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
    NoteTranscript nt=new NoteTranscript();
    nt.TrascribeKeySignatureAndNotes( xmldoc,parameter );
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_d_after_trascribeKeySignatureAndNotes.xml", xmldoc );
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
	// The mixed-duration chord step is skipped only when Uchiwake is exactly 1; any other value
	// runs it.
	if ( parameter.Uchiwake != 1) DifDurChord2InAchord( xmldoc,0 );		  	//円内の異なる音符と和音の処理
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_e0_after_DifDurChord_1st.xml", xmldoc );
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
	SaveGraceToNextNote( xmldoc );						/* 装飾音符を次の音符と連結させる */
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_e0_after_SaveGraceToNextNote.xml", xmldoc );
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
	BeamGroupingOfNotesAndChords( xmldoc );					/* [BeamグルーピングHorizontal対応]   */
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_e2_after_beam_groupe.xml", xmldoc );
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
	ProcessingForInAchord( xmldoc, parameter );							/* [和音の構造追加]    */
        /* Debug stop */
        if (2 != 0) {
			OutputFile("C:\\Documents and Settings\\demo_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_f0_after_inachord_processing.xml", xmldoc );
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
	 * The tree that every stage of StructureMelodyTransform reads and rewrites; it must be
	 * assigned before that method runs.
	 */
	public Document xmldoc;
	private PageAndLineNumber PALN=new PageAndLineNumber();
    /**
     * Settings read by the pipeline; Uchiwake decides whether the mixed-duration chord step runs.
     */
    public exec_paramter parameter;
    private int chordType; 
    private Node firstnode;
    public boolean waon;
}
