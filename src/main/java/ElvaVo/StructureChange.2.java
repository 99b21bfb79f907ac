package ElvaVo;

import JaldeLia.CompareNode;
import JaldeLia.LineReconstruction;
import JaldeLia.PageAndLineNumber;

import org.w3c.dom.Document;

import param.exec_paramter;

/**
 * Runs the sequence of structural transformations on a score document,
 * writing debug snapshots and reporting timing and memory between the steps.
 */
class StructureChange {
    /**
     * Each call overwrites this field, so the instance keeps only the most recent document.
     */
    public Document xmldoc;							/*	楽譜文書	*/
    public exec_paramter parameter;			/*	実行パラメータ	*/

    /**
     * Made once per instance and reused on every call.
     */
    private PageAndLineNumber PALN = new PageAndLineNumber();		/*	ﾍﾟｰｼﾞ番号・行番号の処理クラス		*/


    /**
     * Transforms the document in place through a fixed series of steps, with no return value. The
     * order of the steps matters, because each one works on what the earlier ones left. Both
     * arguments are kept in the public fields, and parameter.dan may be changed.
     */
    public void StructureTransform(Document xmldoc1, exec_paramter para)
    {
        xmldoc = xmldoc1;
        parameter = para;

        // titel_type is read through the class, so it is shared by every exec_paramter and does
        // not come from the para argument.
        if (exec_paramter.titel_type == 1) {
            ChangeTitle(xmldoc, parameter);
        }

        // Page and line numbers are also set when num_measure_per_line is 200, even with
        // print_header off. This happens before any snapshot, so the first file already holds
        // them.
        if (parameter.print_header == 1 || parameter.num_measure_per_line == 200) {
            PALN.SetPageAndLineNumber(xmldoc, parameter);	//	ﾍﾟｰｼﾞ番号・行番号の設定
        }
		

        // t1 marks the start of the current interval. Each timed snapshot prints t2 - t1 and then
        // moves t1 forward, so each figure covers only the steps since the previous timed
        // snapshot.
        long t1 = 0;
        long t2 = 0;
        t1 = System.currentTimeMillis();

        /*	debug snapshots below are always written	*/
//★★★★★★★★★★★★★★★★ for DEBUG (After XML Document Transform) ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            // The guard is a constant true, so every run writes this file to a fixed absolute
            // Windows path. Each later block does the same with its own file name.
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_a.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## getDocument <"+(t2-t1)+"> ("+"C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\"+"temp_a.xml)");
            t1 = t2;
            // These are heap figures in bytes at this moment, taken before the System.gc() that
            // follows.
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After XML Document Transform) ★★★★★★★★★★★★★★★★				OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Both branches can run. If both flags are 0, only the removal runs. If both are non-zero,
        // only the move runs. If exactly one is non-zero, for example rm_pedal = 0 and
        // expression_word = 1, the removal runs first and the move then works on what is left.
        if (parameter.rm_pedal == 0  || parameter.expression_word == 0) {
            RmPedalAndWord(xmldoc, parameter);		/*	「ペダル・発想記号」の消去処理				*/
        }
        if (parameter.rm_pedal != 0  || parameter.expression_word != 0) {
            MoveDynamicAndPedalToNote(xmldoc, parameter);	/*	「強弱記号・ペダル記号」のnote要素への移動処理	*/
        }


//★★★★★★★★★★★★★★★★ for DEBUG (After 「ペダル・発想記号」の消去処理,「強弱記号・ペダル記号」のnote要素への移動処理) ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_b0.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.println("## after  ## MoveDynamicAndPedalToNote <"+(t2-t1)+">");
            t1 = t2;
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 「ペダル・発想記号」の消去処理,「強弱記号・ペダル記号」のnote要素への移動処理) ★★★★★★★★★★★★★★★★				OUT    OUT



        if(parameter.TypeMelody < 5)
        {	/*	旋律構造変換処理		*/
            StructureMelodyTransform(xmldoc1, parameter);				//	旋律部を全部単音として変換

        }
        else
        {
            // A new instance is made on each call, so no state carries over between documents.
            StructureVoiceTransform SVT = new StructureVoiceTransform();
            SVT.StructureVoiceTransform(xmldoc1, parameter);	//	各声部を仮の旋律（各声部を全部単音＋1声部と認識）として変換

        }

//★★★★★★★★★★★★★★★★ for DEBUG (After 各パートの音符を各声部に分離する処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_f1_aafter_StructureVoiceTransform.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## StructureVoiceTransform <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 各パートの音符を各声部に分離する処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Only the value 1 selects the plain alignment. Any other value takes the alignment that
        // works on the separated voices.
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
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_f1_after_DirectionAlignment.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## alignDirectionAndEtc_Separate <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 各小節の（方向記号）ﾌﾞﾛｯｸの整列処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // Chord notes are put in order here, before the different-duration handling and the
        // in-chord element additions below. The note at the in-chord step says it expects the
        // chords to be sorted already.
        arrangeNoteOrderInChord(xmldoc, parameter);/*	chord中のnoteの高さ整列処理	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After chord中のnoteの整列処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_g_after_chord_order.xml", xmldoc);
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
            // This step runs only when Uchiwake is exactly 1.
            DifDurChord2InAchord(xmldoc, 1);	/*	同時発音での異符尾対応	*/
        }

//★★★★★★★★★★★★★★★★ for DEBUG (After 同時発音での異符尾処理 後） ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_h0_after_uchiwake_element.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## DifDurChord2InAchord <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 同時発音での異符尾処理 後） ★★★★★★★★★★★★★★★★				OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        AppendInAchordBrailleElement(xmldoc);/*	同時打鍵、付加記号の内部要素追加　（chordの整列後）	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 同時打鍵記号の内部要素追加 後） ★★★★★★★★★★★★★★★★				OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_h2_uchiwake_symbol.xml", xmldoc);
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
        // Forwards are divided on the beat here, before rests are added into forwards at the step
        // after the snapshot.
        LR.DivideForwardOnBeatAndMeasureAttr(xmldoc, parameter);	/*	forward分割、拍処理、measure属性追加処理	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After divideForwardOnBeat 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_i0_divideForwardOnBeat.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## DivideForwardOnBeat <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After divideForwardOnBeat 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        AppendRestInForwardAndReconstructBeatgroupWithTuplet(xmldoc);
                                                            /*	forward時の休符追加処理、拍の再構築処理・(音名)タプレット記号処理	*/

        SetInAcordSign(xmldoc);			/*	chord属性をもったnote要素にinAchordNote要素の追加			*/
                                        /*	（声部分離の後，chordの整列や内部要素の追加後）				*/

        RmForwardWithNoNoteInMeasure(xmldoc);	/*	音符のない小節のForwardを削除		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 休符の追加処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_i1_forward2rest.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## AppendRestInForward <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 休符の追加処理 後） ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        PostProcessingForDrection(xmldoc);	/*	混合されている「発想記号」「強弱記号」のﾌﾞﾛｯｸ移動処理（声部分離の後）	*/
        // The ending post-processing runs straight after the direction post-processing, with no
        // snapshot between them. The file that follows shows the result of both.
        PostProcessingForEnding(xmldoc);

//★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessingForDrection) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_i2a_aftetProcessingForDrection.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## PostProcessingForDrection <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessingForDrection) ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/

        // This uses the same test as the move into note elements, so the move back out runs in
        // exactly the runs where elements were moved in.
        if(parameter.rm_pedal != 0  || parameter.expression_word != 0){
            MoveOutDynamicAndPedalFromNote(xmldoc, parameter);
        }

        // Lyrics are divided after dynamics and pedals have left the note elements again.
        WordFullProcess WFP = new WordFullProcess();
        WFP.WordDivide(xmldoc, parameter);			/*	歌詞の分割処理		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After WordDivide) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_i2b_aftetWordDivide.xml", xmldoc);
            t2 = System.currentTimeMillis();
            System.out.print("## after  ## WordDivide <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After WordDivide) ★★★★★★★★★★★★★★★★			OUT    OUT

        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/



        // num_measure_repeat set to 0 skips this whole block, including the pedal and word move
        // out of directions.
        if( parameter.num_measure_repeat != 0)
        {	/*	同小節の繰り返し処理	*/
            CompareNode cn = new CompareNode();

            // measure_repeat chooses which repeat searches run. Above 0, both run. At 0, only the
            // in-melody search runs. Below 0, neither runs, but the first-measure forward check
            // and the pedal and word move below still do.
            if(parameter.measure_repeat > 0){
                cn.FindMeasureRepeat(xmldoc, parameter);
            }
            if(parameter.measure_repeat >= 0){
                cn.FindAndMakeRepeatInMelody(xmldoc, parameter);	//	<!--start-repeat-->・<!--end-repeat-->の追加
            }

            // This runs whenever the block is entered, whatever the value of measure_repeat.
            cn.CheckAndSetRepeatForwardAt1stMeasure(xmldoc, parameter);
                                                                        /*	１小節前forwardへ処理の移動に伴う１小節目forwardへの対応	*/

            /*	方向記号移動に伴う整理	*/
            MoveOutPedalAndWordFromDirection(xmldoc);	/*	方向記号下の「ペダル・発想記号」ﾌﾞﾛｯｸの後ろへの移動処理	*/


//★★★★★★★★★★★★★★★★ for DEBUG (After 小節繰り返し処理) ★★★★★★★★★★★★★★★★				OUT    OUT
            if(true){
                OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_j3_FindAndMakeMeasureRepeat.xml", xmldoc);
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
            PostProcessingOfExceptionElements(xmldoc);	/*	楽想等の移動処理,同音連打の分割,Fine等のﾌﾞﾛｯｸ処理,分散和音処理等	*/
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
            if(true){
                // This snapshot does not update the timer.
                OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k00a_aftePostProcessingForSinglePartr.xml", xmldoc);
            }
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
        }

        /*	選択パートに応じた段の設定	*/
        if(parameter.dan == 2 || parameter.dan == 0) {
            // This writes into the caller's parameter object, so every later step and the caller
            // see dan as 1 or -1. If select_part is neither 1 nor 2, dan keeps its value of 0 or
            // 2.
            if(parameter.select_part == 1)	parameter.dan = 1;
            if(parameter.select_part == 2)	parameter.dan = -1;
        }
        // Runs for every TypeMelody, after dan has been settled above, so it sees the adjusted
        // value.
        PostProcessingForSinglePart(xmldoc, parameter);	/*	ボイス区間・小節区間にともなう後処理	*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            // This snapshot does not update the timer either.
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k00b_aftePostProcessingForSinglePartr.xml", xmldoc);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT

        PostProcessingForSectionBySection(xmldoc, parameter);	/*	セクションごとの処理 （Coda等）		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k00c_aftePostProcessingForSinglePartr.xml", xmldoc);
            t2 = System.currentTimeMillis();
            // This interval is not just PostProcessingForSectionBySection. The snapshots before it
            // do not reset t1, so with TypeMelody < 5 it also counts
            // PostProcessingOfExceptionElements and PostProcessingForSinglePart.
            System.out.print("## after  ## PostProcessingForSinglePart <"+(t2-t1)+">");
            t1 = t2;
            long fm = Runtime.getRuntime().freeMemory();
            long tm = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + fm +"/"+ tm);
        }
//★★★★★★★★★★★★★★★★ for DEBUG (After 後処理ボイス区間処理） ★★★★★★★★★★★★★★★★			OUT    OUT


        System.gc();		/*	Garbage Collection　「不要な領域」の処理	*/


        HarmonyProcess hp = new HarmonyProcess();

        // Only 0 removes the harmony nodes. Any other value moves them.
        if(parameter.harmony == 0){		/*	和音記号処理を行わない場合	*/
            hp.RemoveHarmonyNodes(xmldoc, parameter);			/*	和音記号要素の削除処理	*/
        }
        else{					/*	和音記号処理を行う場合	*/
            hp.MoveHarmonyNodes(xmldoc, parameter);			/*	文字種変換・要素移動処理		*/
        }

//★★★★★★★★★★★★★★★★ for DEBUG (After HarmonyProcess) ★★★★★★★★★★★★★★★★			OUT    OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k10_afterHarmonyProcess.xml", xmldoc);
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

        // 0 removes all slur nodes. Any other value rebuilds them, choosing single-melody or
        // inter-voice handling by the same TypeMelody limit as above.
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
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k10_afterSlurProcess.xml", xmldoc);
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
        // Duplicated upward arpeggios are removed from chords before the articulations are
        // ordered.
        arp.RmDuplicatedArpeggioUpFromChord(xmldoc);	/*	重複するｱﾙﾍﾟｼﾞｵ記号(up)の消去処理	*/

        ArticulationProcess sp = new ArticulationProcess();
        sp.Arrangearticulations(xmldoc, parameter);			/*	Articulation記号処理 (内部要素の順番の整理)	*/

        // Staccato attributes are added only when abre_staccato is non-zero. The articulation
        // ordering above always runs.
        if(parameter.abre_staccato != 0)
        {
            sp.StaccatoesAttribute(xmldoc, parameter);		/*	staccato・スラー下記号の音符属性追加		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After StaccatoesAttribute)　	OUT   OUT
            if(true){
                OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k10_afterStaccatoesAttribute.xml", xmldoc);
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

        // The accidental symbols are added only when accident_5th is non-zero.
        if(parameter.accident_5th != 0)
        {	/*	五線譜での臨時記号のﾌﾞﾗｲﾝﾄﾞ記譜処理		*/
            AccidentalProcess ap = new AccidentalProcess();

            ap.AppendFifthAccidentalSymbol(xmldoc, parameter);	/*	臨時記号の追加処理		*/

//★★★★★★★★★★★★★★★★ for DEBUG (After AppendFifthAccidentalSymbol)　	OUT   OUT
            if(true){
                OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k10x_afterAppendFifthAccidentalSymbol.xml", xmldoc);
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

        // Repeated chords are checked only when ChordAbbrev is non-zero.
        if(parameter.ChordAbbrev != 0)
        {
            CheckChordRepeatProcess ccrp = new CheckChordRepeatProcess();

            ccrp.CheckChordRepeat(xmldoc, parameter);	/*	まったく同じchord要素が続く場合に「＝」に変換	*/

//	★★★★★★★★★★★★★★★★ for DEBUG (After CheckChordRepeat)　	OUT   OUT
            if(true){
                OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k10y_afterCheckChordRepeat.xml", xmldoc);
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

        // This is skipped only when ornament and expression_word are both 0 and
        // MoveDirectionToRight is exactly 2. So MoveDirectionToRight 0 or 1 always brings it in.
        if(parameter.ornament != 0 || parameter.expression_word != 0 || parameter.MoveDirectionToRight != 2)
        {
            PostProcessing2ForDirectionOrder(xmldoc, parameter);

//		★★★★★★★★★★★★★★★★★ for DEBUG (After PostProcessing2ForDirectionOrder) ★★★★★★★★★★★★★★★★			OUT    OUT
            if(true){
                OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_k11_afterPostProcessing2ForDirectionOrder.xml", xmldoc);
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
        // This is the last step of the series. The snapshot after it shows the document as it
        // leaves this method.
        tst.SetBrailleCodeSymbol(xmldoc, parameter);	/*	元のXMLに含まれている符号を点字符号に変換		*/

//★★★★★★★★★★★★★★★★ for DEBUG  (After SetBrailleCodeSymbol)　	★★★★★★★★★★★★★★★★		OUT   OUT
        if(true){
            OutputFile("C:\\Documents and Settings\\devuser\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\temp_m11_afteSetBrailleCodeSymbol.xml", xmldoc);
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

}
