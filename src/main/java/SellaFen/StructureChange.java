package SellaFen;
import JaldeLia.CompareNode;
import JaldeLia.NoteTranscript;
import JaldeLia.OctalNote;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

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
 * Holds the working document and the flags that the melody transform steps share; waon is set
 * during StructureMelodyTransform and left readable afterwards.
 */
class StructureChange {
    private int chordType = 0;
    public Document xmldoc;
    public boolean waon = false;
    private Node firstnode;
    public exec_paramter parameter;

    /**
     * 
     * @param xmldoc1
     *            (Document object)
     * @param para
     *            (class parameter object )
     */
    private void ChangeTitle(Document xmldoc1, exec_paramter para) {
        // (1) get "title" element
        NodeList titles = xmldoc1.getElementsByTagName("title");
        // Only the first title element is looked at; any later ones are left untouched.
        if (titles.getLength() == 0)
            return; // no title element, no process -----> return

        // also if "title" node have no child elements, no process
        Node title = titles.item(0);
        // This check also ensures getFirstChild() below returns a node, so the file-name branch
        // cannot dereference a missing child.
        if (!title.hasChildNodes())
            return; // no child nodes in title element, no process --> return

        // (2) get text in title element
        ReplaceTitle rt1 = new ReplaceTitle();
        String tl = rt1.GetTitleFromNode(xmldoc1, title);

        // A title with child nodes but no text takes the file name; when the file name is empty
        // too, the title stays as it was.
        if (tl.equals("")) {
            // (3) text is empty: if no data (nothing) in title element's
            // text node, change it to file name
            if (para.file_name.equals("")) // no file name data --> return
                return;

            else {
                // change the text node text of "title element" to the file
                // name from the parameters
                title.getFirstChild().setNodeValue(para.file_name);
            }

        } else {
            // (4) text include data, change it's text based on some rules

            rt1.SetTitle(xmldoc);
        }

        return;
    }


    /**
     * 
     * This method performs all the Melody structure translation work by
     * subroutine calling. It works on the xmldoc field and leaves the changed
     * DOM object there. In debug mode, intermediate documents are written out
     * and timing and memory are reported after each step.
     */
    
    public void StructureMelodyTransform(Document xmldoc1, exec_paramter para) {
        // start is moved to end after every debug report, so each printed time covers that step
        // alone; for example, reports at 1200 and 1450 ms after the start print 1200 and then 250.
        long end = 0, start = 0;
        String temp_mks_file_name;
        // directory for intermediate debug output
        final String temp_dir_name = exec_paramter.dirpath;

        start = System.currentTimeMillis();

        {
            RemoveMeasureWithoutNotesAndRmDuplicatedKey(xmldoc);
            // Only the bit with value 2 of Debug_Mode is tested, so modes such as 2, 3 or 6 turn
            // on dumps and timing while 1 or 4 do not. Every step below uses the same test.
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_b1.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.println("## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <" + (end - start) + ">");
                start = end;
            }
        }
        
        {
            AssingNumberForElementsInMelody(xmldoc);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_b2.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.println("## after  ## AssingNumberForElementsInMelody <" + (end - start) + ">");
                start = end;
            }

        }
        
        {
            PreProcessingForRightLeftMeasureRevised(xmldoc);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_b3.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## PreProcessingForRightLeftMeasure <" + (end - start) + ">");
                start = end;
                // The memory figures are read before the System.gc() call that follows, so they
                // show usage before collection.
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection
        
        {
            // waon takes the chord note order as the previous steps left it, before the score is
            // reconstructed.
            waon = CheckNoteOrderInChord(xmldoc);
            xmldoc.getElementsByTagName("lefthand");
            // This step writes no intermediate file in debug mode; only its time and memory are
            // reported.
            CheckScoreTypeAndReconstructSingle(xmldoc, para);
            if ((2 & parameter.Debug_Mode) != 0) {
                end = System.currentTimeMillis();
                System.out.print("## after  ## CheckScoreTypeAndReconstructSingle <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection
        
        {
            StructChord(xmldoc);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_c00.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## StructChord <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection
        
        {
            MoveAttributeToHands(xmldoc);
            // Both calls are timed together, and the report carries only the PurseKeyElement name.
            PurseKeyElement(xmldoc);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_c1.xml";
                OutputFile(temp_mks_file_name, xmldoc);

                end = System.currentTimeMillis();
                System.out.print("## after  ## PurseKeyElement <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection

        {
            
            PostProcessingForBackupForward(xmldoc, para);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_d_after_making_hands.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## PostProcessingForBackupForward <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection
        {
            
            NoteTranscript nt = new NoteTranscript();
            nt.TrascribeKeySignatureAndNotes(xmldoc, parameter);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_d_after_trascribeKeySignatureAndNotes.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## TrascribeKeySignatureAndNotes <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection

        {
            // chord expansion mode (1) skips this step
            if (parameter.Uchiwake != 1) {
                // Only Uchiwake equal to 1 skips this step; any other value, 0 included, runs it.
                // The debug dump below is still written when the step is skipped, so that file can
                // match the previous one.
                DifDurChord2InAchord(xmldoc, 0);
            }
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_e0_after_DifDurChord_1st.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## DifDurChord2InAchord <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection

        {
            // Grace notes are saved onto following notes before beam grouping, so grouping sees
            // them already moved.
            SaveGraceToNextNote(xmldoc);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_e0_after_SaveGraceToNextNote.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## SaveGraceToNextNote <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection

        {

            BeamGroupingOfNotesAndChords(xmldoc);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_e2_after_beam_groupe.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## BeamGroupingOfNotes <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection
        
        {
            
            // In-chord processing runs last, after chord splitting, grace-note moving and beam
            // grouping have all changed the document.
            ProcessingForInAchord(xmldoc, parameter);
            if ((2 & parameter.Debug_Mode) != 0) {
                temp_mks_file_name = temp_dir_name + "temp_f0_after_inachord_processing.xml";
                OutputFile(temp_mks_file_name, xmldoc);
                end = System.currentTimeMillis();
                System.out.print("## after  ## ProcessingForInAchord <" + (end - start) + ">");
                start = end;
                long freeMemory, totalMemory;
                freeMemory = Runtime.getRuntime().freeMemory();
                totalMemory = Runtime.getRuntime().totalMemory();
                System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
        }
        System.gc(); // Garbage Collection
    }
    
    private PageAndLineNumber PALN = new PageAndLineNumber();

/*
 * Runs every structural rewrite on one MusicXML document in place. Each step works on what the
 * earlier ones left, so the order of the calls below is part of the contract.
 */

   
   
   
 
   /**
    * すべての構造に手を入れる処理
    */
   public void StructureTransform(Document xmldoc1, exec_paramter para){
	  /* 各処理後の中間結果をファイルに出力する */
	  final boolean DEBUG4 = true;
	  // Each checkpoint writes a snapshot into this folder. The file name is appended by plain
	  // concatenation, so the path must end with a separator. With DEBUG4 set to true, every run
	  // writes these files.
	  final String DEBUGPATH = exec_paramter.dirpath;

	  // xmldoc1 and the xmldoc field refer to the same Document. Calls below pass either one and
	  // still change the same tree.
	  this.xmldoc = xmldoc1;
	  this.parameter = para;	     

	  // titel_type is read from the exec_paramter class itself, not from the para instance.
	  if(exec_paramter.titel_type == 1) 
            ChangeTitle(xmldoc,parameter);


	    	/* 段、改行シンボルもしくは皆殺しの場合に段、行数を記録、及び、行ごとの開始小節番号の記録 */
	    	if(parameter.print_header == 1 || parameter.num_measure_per_line == 200){
	    		// Page and line numbers and each line's first measure are recorded before any
	    		// restructuring. This happens only when print_header is 1 or num_measure_per_line
	    		// is 200.
	    		PALN.SetPageAndLineNumber(xmldoc, parameter);	    		
	    	}

	  
	     // Each checkpoint prints the time since the previous one, then sets start to end. For
	     // example, start 1000 and end 1250 prints <250>.
	     long start=0, end=0;
         start = System.currentTimeMillis();
	     if(DEBUG4){
	    	 this.OutputFile(DEBUGPATH+"temp_a.xml", xmldoc);
	  		 end   = System.currentTimeMillis();
	  		 // print, not println. The memory line below finishes the same output line.
	  		 System.out.print("## after  ## getDocument " + "<" + (end-start) + "> (" +
	  				 						DEBUGPATH+"temp_a.xml" + ")");
	  		 start = end;

	         // Heap bytes of the running JVM, printed next to the step time.
	         long freeMemory = Runtime.getRuntime().freeMemory();
	         long totalMemory = Runtime.getRuntime().totalMemory();
	         System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	     }

	  	 // The System.gc() calls between stages are only requests. The JVM may ignore them.
	  	 System.gc();

                // Runs unless both flags are nonzero. With rm_pedal 0 and expression_word 1, this
                // call and the next both run.
                if(parameter.rm_pedal == 0 || parameter.expression_word == 0)
                  RmPedalAndWord(xmldoc, parameter);

                // Runs unless both flags are zero. The same test guards
                // MoveOutDynamicAndPedalFromNote further down, so marks moved onto notes here are
                // moved back out later. Keep the two conditions identical.
                if(parameter.rm_pedal != 0 || parameter.expression_word != 0)
                  MoveDynamicAndPedalToNote(xmldoc, parameter);


	     if(DEBUG4){
	    	 this.OutputFile(DEBUGPATH+"temp_b0.xml", xmldoc);
	  		 end   = System.currentTimeMillis();
	  		 System.out.println("## after  ## MoveDynamicAndPedalToNote " + "<" + (end-start) + ">");
	  		 start = end;
	     }

       /*************************************************************************************************************************/
       /* I-1. 連符化等の再構成処理 */
       /*************************************************************************************************************************/
        StructureVoiceTransform svt;
        // A TypeMelody below 5 means one voice per part. The same threshold picks the branch again
        // before PostProcessingOfExceptionElements and slur rebuilding, so change all three
        // together.
        if(parameter.TypeMelody < 5)//各パートが１声のとき(片手も含む)
		  StructureMelodyTransform(xmldoc1, parameter);
	     else{//各パートが２声以上のとき(各手が２声以上)
	    	  // The object is created new for each call, so no state carries over between
	    	  // documents.
	    	  svt = new StructureVoiceTransform();
	    	  svt.StructureVoiceTransform(xmldoc1, parameter);
	    }

	     if(DEBUG4){
	    	     this.OutputFile(DEBUGPATH+"temp_f1_aafter_StructureVoiceTransform.xml", xmldoc);
		  		 end   = System.currentTimeMillis();
		  		 System.out.print("## after  ## StructureVoiceTransform " + "<" + (end-start) + ">");
		  		 start = end;

	             long freeMemory = Runtime.getRuntime().freeMemory();
	             long totalMemory = Runtime.getRuntime().totalMemory();
	             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	     }

	 	
       /*************************************************************************************************************************/
       /* I-2-(2). DirectionとNoteの順序を整える処理 */
       /*************************************************************************************************************************/
        


	  	 System.gc();

	     // 方向記号等の配置の調整
	  	 if(parameter.MoveDirectionToRight == 1){
	    	// Only a value of 1 takes this path. Every other value, including 2, uses the separate
	    	// revised alignment.
	    	this.alignDirectionAndEtc(xmldoc);
	    	System.out.println("== alignDirectionAndEtc(xmldoc)");  
	     }
         else{
	        this.alignDirectionAndEtc_SeparateRevised(xmldoc, parameter);	 
	     }

        if(DEBUG4){
        	 this.OutputFile(DEBUGPATH+"temp_f1_after_DirectionAlignment.xml", xmldoc);
       		 end   = System.currentTimeMillis();
       		 System.out.print("## after  ## alignDirectionAndEtc_Separate " + "<" + (end-start) + ">");
       		 start = end;
       		 
             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	    }

	     
       /*************************************************************************************************************************/
       /* I-その他の要素順序整理, その他 */
       /*************************************************************************************************************************/
	  	 System.gc();

	  	/* 同時に発声させる音符の順序変更*/	    
	    arrangeNoteOrderInChord(xmldoc,parameter);

	     if(DEBUG4){
	    	 this.OutputFile(DEBUGPATH+"temp_g_after_chord_order.xml", xmldoc);
	  		 end   = System.currentTimeMillis();
	  		 System.out.print("## after  ## arrangeNoteOrderInChord " + "<" + (end-start) + ">");
	  		 start = end;

	         long freeMemory = Runtime.getRuntime().freeMemory();
	         long totalMemory = Runtime.getRuntime().totalMemory();
	         System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	     }

	     System.gc();

	     //和音は異なる音価であればその異符化
	     if(parameter.Uchiwake == 1)
	    		DifDurChord2InAchord(xmldoc,1);//異符化処理法１


         if(DEBUG4){
        	 this.OutputFile(DEBUGPATH+"temp_h0_after_uchiwake_element.xml", xmldoc);
       		 end   = System.currentTimeMillis();
       		 System.out.print("## after  ## DifDurChord2InAchord " + "<" + (end-start) + ">");
       		 start = end;
       		 
             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
          }

	     System.gc();

	     ReconstructGraceToNextNote(xmldoc);

         if(DEBUG4){
        	 this.OutputFile(DEBUGPATH+"temp_h1_ReconstructGraceToNextNote.xml", xmldoc);
       		 end   = System.currentTimeMillis();
       		 System.out.print("## after  ## ReconstructGraceToNextNote " + "<" + (end-start) + ">");
       		 start = end;
       		 
             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
          }

	     System.gc();
	     
	     AppendInAchordBrailleElement(xmldoc);
	        
         if(DEBUG4){
        	 this.OutputFile(DEBUGPATH+"temp_h2_uchiwake_symbol.xml", xmldoc);
       		 end   = System.currentTimeMillis();
       		 System.out.print("## after  ## AppendInAchordBrailleElement " + "<" + (end-start) + ">");
       		 start = end;

             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	     }

	     System.gc();

	     //例： 付点８＋１６の場合, それぞれの音符を拍に分けて, 結合線で連桁線等でつながっている分割された音符をつなぐ線をつける処理
	     LineReconstruction LR;
	     LR = new LineReconstruction();
	     // Note splitting at beat boundaries comes after chord splitting and before rests are put
	     // into forwards, as set out below.
	     LR.DivideForwardOnBeat(xmldoc, parameter);

         if(DEBUG4){
       	  this.OutputFile(DEBUGPATH+"temp_i0_divideForwardOnBeat.xml", xmldoc);
      	  end   = System.currentTimeMillis();
      	  System.out.print("## after  ## DivideForwardOnBeat " + "<" + (end-start) + ">");
      	  start = end;

           long freeMemory = Runtime.getRuntime().freeMemory();
           long totalMemory = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	    }

          
	     System.gc();
	     

	     // These three steps share one checkpoint. temp_i1 and its time cover all of them.
	     this.AppendRestInForwardAndReconstructBeatgroupWithTuplet(xmldoc); //連符と連桁の再構成処理

	     this.SetInAcordSign(xmldoc); //同時に発声する音符にシンボルを付加する

	      
	     this.RmForwardWithNoNoteInMeasure(xmldoc);
	     
	       if(DEBUG4){
	    	      this.OutputFile(DEBUGPATH+"temp_i1_forward2rest.xml", xmldoc);
	       		  end   = System.currentTimeMillis();
	       		  System.out.print("## after  ## AppendRestInForward " + "<" + (end-start) + ">");
	       		  start = end;

	       		  long freeMemory = Runtime.getRuntime().freeMemory();
	              long totalMemory = Runtime.getRuntime().totalMemory();
	              System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	       }
	      
	       
	     /*************************************************************************************************************************/
	     /* 方向記号, 反復等の再々配置 */
	     /*************************************************************************************************************************/
	    System.gc();

	    /* 方向記号等の記号移動処理*/
	    PostProcessingForDrection(xmldoc);	
	    
	    // It has no checkpoint of its own. Its time is included in the PostProcessingForDrection
	    // figure.
	    PostProcessingForEnding(xmldoc);


        if(DEBUG4){
        	this.OutputFile(DEBUGPATH+"temp_i2a_aftetProcessingForDrection.xml", xmldoc);
      		end   = System.currentTimeMillis();
      		System.out.print("## after  ## PostProcessingForDrection " + "<" + (end-start) + ">");
      		start = end;

            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
        }

   
	    /* ダイナミクス記号やペダル記号の移動処理, 再配置処理*/ 

	        System.gc();

        if(parameter.rm_pedal != 0 || parameter.expression_word != 0)
	       MoveOutDynamicAndPedalFromNote(xmldoc, parameter);

         // Lyric syllable division runs on every call, whatever the flags are.
         WordFullProcess.WordDivide(xmldoc, parameter);  //歌詞の分綴処理
	      
         if(DEBUG4){
        	 this.OutputFile(DEBUGPATH+"temp_i2b_aftetMoveOutDynamicAndPedalFromNote.xml", xmldoc);
       		 end   = System.currentTimeMillis();
       		 System.out.print("## after  ## MoveOutDynamicAndPedalFromNote " + "<" + (end-start) + ">");
       		 start = end;

             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
          }
	      
	      System.gc();
	      
	    // リピート記号の設定    
		if (parameter.num_measure_repeat != 0){
		  // Repeat handling is skipped entirely when num_measure_repeat is 0.
		  CompareNode cn = new CompareNode();
		  if (parameter.measure_repeat > 0) {
		    // Measure repeats are searched only for a positive measure_repeat. Melodic repeats are
		    // searched for zero or above. A negative value skips both searches, but the two calls
		    // after them still run.
		    cn.FindMeasureRepeat(xmldoc, parameter);
		  }
		  
		  //繰り返しのチェック
	      if (parameter.measure_repeat >= 0)  
		    cn.FindAndMakeRepeatInMelody(xmldoc, parameter);
	      cn.CheckAndSetRepeatForwardAt1stMeasure(xmldoc, parameter);
		  // Pedal and word marks are taken out of directions only inside this repeat block.
		  MoveOutPedalAndWordFromDirection(xmldoc);

		    if(DEBUG4){
		      this.OutputFile(DEBUGPATH+"temp_j3_FindAndMakeMeasureRepeat.xml", xmldoc);
		      end   = System.currentTimeMillis();
		      System.out.print("## after  ## FindAndMakeMeasureRepeat " + "<" + (end-start) + ">");
		      start = end;

		      long freeMemory = Runtime.getRuntime().freeMemory();
		      long totalMemory = Runtime.getRuntime().totalMemory();
	          System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
		    }
		    
		  System.gc();
		 }
		 
	     if(parameter.TypeMelody < 5){//各パートが１声のとき(片手も含む)
	        // This checkpoint writes a file but does not reset start. The time of this step is
	        // counted in the PostProcessingForSinglePart figure.
	        PostProcessingOfExceptionElements(xmldoc);
	       if(DEBUG4){
	    	        this.OutputFile(DEBUGPATH+"temp_k00a_aftePostProcessingForSinglePartr.xml", xmldoc);
	       }
	      
	    }

         // dan is overwritten on the shared parameter object, so the caller and every later step
         // see the new value. With dan 2 or 0, select_part 1 sets dan to 1 and select_part 2 sets
         // it to -1. Any other select_part leaves dan unchanged.
         if(parameter.dan == 2 || parameter.dan == 0){ /* devided or auto の場合 */
              if(parameter.select_part == 1 )
                parameter.dan = 1;

              if(parameter.select_part == 2 )
                parameter.dan = -1;
         }
         // It runs after dan has been resolved above, whatever TypeMelody is.
         PostProcessingForSinglePart(xmldoc, parameter);
	     if(DEBUG4){
             this.OutputFile(DEBUGPATH+"temp_k00b_aftePostProcessingForSinglePartr.xml", xmldoc);
             }
 	     
	     PostProcessingForSectionBySection(xmldoc, parameter);

        if(DEBUG4){
          this .OutputFile(DEBUGPATH+"temp_k00c_aftePostProcessingForSinglePartr.xml", xmldoc);
          end   = System.currentTimeMillis();
          System.out.print("## after  ## PostProcessingForSinglePart " + "<" + (end-start) + ">");
          start = end;

          long freeMemory = Runtime.getRuntime().freeMemory();
          long totalMemory = Runtime.getRuntime().totalMemory();
          System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
        }
	     
	     System.gc();
       HarmonyProcess hp = new HarmonyProcess();
	   // A harmony value of 0 removes harmony nodes. Any other value keeps them and moves them.
	   if (parameter.harmony == 0) 
         hp.RemoveHarmonyNodes(xmldoc, parameter);
	     else
         hp.MoveHarmonyNodes(xmldoc, parameter);
             
	     if(DEBUG4){
	    	 this.OutputFile(DEBUGPATH+"temp_k10_afterHarmonyProcess.xml", xmldoc);
	    	 end   = System.currentTimeMillis();
	    	 System.out.print("## after  ## HarmonyProcess " + "<" + (end-start) + ">");
	    	 start = end;

	    	 long freeMemory = Runtime.getRuntime().freeMemory();
	         long totalMemory = Runtime.getRuntime().totalMemory();
	         System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	     }

	    System.gc();
	    SlurProcess sl = new SlurProcess();
        // A slur_reconst value of 0 removes all slurs. Otherwise slurs are rebuilt with the
        // single-voice or inter-voice method, chosen by the TypeMelody threshold.
        if(parameter.slur_reconst == 0){
          sl.RemoveSlurNodes(xmldoc);
        }
	    else{
           if(parameter.TypeMelody < 5)//各パートが１声のとき(片手も含む)
                sl.ReconstructSlurNodes(xmldoc,parameter);
	        else{//各パートが２声以上のとき(各手が２声以上)
            	  SlurProcessInterVoice slv = new SlurProcessInterVoice();
        	      slv.ReconstructSlurNodes(xmldoc,parameter);
	        }
         }
	         
        if(DEBUG4){
        	this.OutputFile(DEBUGPATH+"temp_k10_afterSlurProcess.xml", xmldoc);
      	    end   = System.currentTimeMillis();
      	    System.out.print("## after  ## SlurProcess " + "<" + (end-start) + ">");
      	    start = end;

            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
        }

	     System.gc();
	    
	   //    二つのコードが刻まれているものは、アルペジオを削除する（和音記号を生かす）
	     ArpeggioProcess arp = new ArpeggioProcess();
	     // Neither this step nor Arrangearticulations has a checkpoint. Their time is counted in
	     // the next printed figure.
	     arp.RmDuplicatedArpeggioUpFromChord(xmldoc);
	      
	    ArticulationProcess sp = new ArticulationProcess();
	    sp.Arrangearticulations(xmldoc, parameter);

        //スタッカートの処理
        if(parameter.abre_staccato != 0){
        	// Runs only when abre_staccato is nonzero. The ArticulationProcess instance is reused
        	// from the call above.
        	sp.StaccatoesAttribute(xmldoc, parameter);
        	if(DEBUG4){
               this.OutputFile(DEBUGPATH+"temp_k10_afterStaccatoesAttribute.xml", xmldoc);
      		   end   = System.currentTimeMillis();
      		   System.out.print("## after  ## StaccatoesAttribute " + "<" + (end-start) + ">");
      		   start = end;

               long freeMemory = Runtime.getRuntime().freeMemory();
               long totalMemory = Runtime.getRuntime().totalMemory();
               System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
            }
            
        	System.gc();
         }

        //臨時記号の基準に基づく変更処理(臨時記号５度の臨時記号記号付加処理)
        if(parameter.accident_5th != 0){
          AccidentalProcess ap = new AccidentalProcess();
          // Runs only when accident_5th is nonzero.
          ap.AppendFifthAccidentalSymbol(xmldoc, parameter);
          if(DEBUG4){
             this.OutputFile(DEBUGPATH+"temp_k10x_afterAppendFifthAccidentalSymbol.xml", xmldoc);
      		 end   = System.currentTimeMillis();
      		 System.out.print("## after  ## AppendFifthAccidentalSymbol " + "<" + (end-start) + ">");
      		 start = end;

             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
          }
      	
          System.gc();
        } 

        //和音記号省略処理  
        if(parameter.ChordAbbrev != 0){
          CheckChordRepeatProcess ccrp = new CheckChordRepeatProcess();
          // Runs only when ChordAbbrev is nonzero.
          ccrp.CheckChordRepeat(xmldoc, parameter); 
       
          if(DEBUG4){
             this.OutputFile(DEBUGPATH+"temp_k10y_afterCheckChordRepeat.xml", xmldoc);
      		 end   = System.currentTimeMillis();
      		 System.out.print("## after  ## CheckChordRepeat " + "<" + (end-start) + ">");
      		 start = end;

             long freeMemory = Runtime.getRuntime().freeMemory();
             long totalMemory = Runtime.getRuntime().totalMemory();
             System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
        }
     
        System.gc();
      }

        //方向記号等の要素順を修正する
	    if(parameter.ornament != 0 || parameter.expression_word != 0 || parameter.MoveDirectionToRight != 2){
              // Skipped only when ornament and expression_word are both 0 and MoveDirectionToRight
              // is 2.
              PostProcessing2ForDirectionOrder(xmldoc, parameter);
        if(DEBUG4){
          this .OutputFile(DEBUGPATH+"temp_k11_afterPostProcessing2ForDirectionOrder.xml", xmldoc);
          end   = System.currentTimeMillis();
          System.out.print("## after  ## PostProcessing2ForDirectionOrder " + "<" + (end-start) + ">");
          start = end;

          long freeMemory = Runtime.getRuntime().freeMemory();
		      long totalMemory = Runtime.getRuntime().totalMemory();
          System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
        }
      	
        System.gc();
	    
	    }

        // BrailleCodeNode の設定
        XB_Conv tst = new XB_Conv();
        // Braille code symbols are set last, so they reflect every structural change above.
        tst.SetBrailleCodeSymbol(xmldoc,parameter);


        if(DEBUG4){
            this.OutputFile(DEBUGPATH+"temp_m11_afteSetBrailleCodeSymbol.xml", xmldoc);
           	end   = System.currentTimeMillis();
           	System.out.print("## after  ## SetBrailleCodeSymbol " + "<" + (end-start) + ">");
           	start = end;

           	long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
           	System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
        }
          
        
        System.gc();

   }

   

		/**
		 * Walks up at most six levels from nd (nd included) to the node with the given name
		 */
		private Node GetParentNode(Node nd,String name){
			// Returns null if the name is not found within six levels.
			int nend = 6;
			Node cnd = nd;
			for(int i=0;i<nend;i++){
				if(cnd.getNodeName().equals(name)){
					return cnd;
				}else{
					cnd = cnd.getParentNode();
				}
			}
			return null;
		}
		private Node node_measure = null;
		private String hand = "";
		private String num_voice = "100";
		/**
		 * Succeeds only for nodes with d-end "0". node_measure becomes the previous measure
		 * element, skipping up to six text nodes. num_voice stays "100" when the melody has no
		 * voice attribute.
		 */
		private boolean ChechFirstNodeAndMeasureHandMelody(Node nd){
			int nend = 6;
			String dend = ((Element)nd).getAttribute("d-end");
			if(!dend.equals("0")){
				return false;
			}
			node_measure = GetParentNode(nd, "measure");
			node_measure = node_measure.getPreviousSibling();
			for(int i=0;i<nend;i++){
				if(node_measure == null){
					return false;
				}else if(node_measure.getNodeName().equals("#text")){
					node_measure = node_measure.getPreviousSibling();
				}else{break;}
			}
			Node ml = GetParentNode(nd,"melody");
			Node hd = ml.getParentNode();
			hand ="";
			num_voice="100";
			hand = hd.getNodeName();
			String vc = ((Element)ml).getAttribute("voice");
			if(!vc.equals("")){
				num_voice = vc;
			}
			return true;
		}
		/**
		 * Returns the last element of that name in the matching hand and voice of node_measure,
		 * and only if its d-end equals the measure's measure_duration dur. If no melody matches
		 * the voice, the last melody scanned is used.
		 */
		private Node GetPrevNodeAtLastOfMelody(String name){
			NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
			if(n_hds.getLength()==0){
				return null;
			}
			Element n_hd = (Element)n_hds.item(0);
			NodeList n_mels = n_hd.getElementsByTagName("melody");
			Node mel = null;
			for(int i=0;i<n_mels.getLength();i++){
				mel = n_mels.item(i);
				String v = ((Element)mel).getAttribute("voice");
				if(v.equals(num_voice)){
					break;
				}
			}
			if(mel == null){
				return null;
			}else{
				NodeList nodes = ((Element)mel).getElementsByTagName(name);
				if(nodes.getLength()==0){
					return null;
				}else{
					Node node = nodes.item(nodes.getLength()-1);
					String e_node = ((Element)node).getAttribute("d-end");
					NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
					Element mes_dur = (Element)mes_durs.item(0);
					String dur = mes_dur.getAttribute("dur");
					if(dur.equals(e_node)){
						return node;
					}
				}
			}
			return null;
		}
		private void PostProcessing2ForDirectionOrder(Document xmldoc,exec_paramter para){
			//**direction order
			if(para.MoveDirectionToRight != 2){
				NodeList word_fulls = xmldoc.getElementsByTagName("direction");
				for(int i=0;i<word_fulls.getLength();i++){
					// get1stNodeInBlock stops at an earlier sibling of the same name, so a move
					// never passes another element of this kind and the live list keeps its order.
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);
					if(first_node != null){
						first_node.getParentNode().insertBefore(word_full, first_node);
					}
				}
			}
			//**dynamics order
			if(para.MoveDirectionToRight != 2){
				NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);					
					//*********************************************
					// Deleting a stop direction at the end of the previous measure
					if(para.TypeMelody > 4){
						// This sets node_measure, hand and num_voice, which
						// GetPrevNodeAtLastOfMelody reads. The two calls must stay in this order.
						if(ChechFirstNodeAndMeasureHandMelody(word_full)){
							Node prev_node = GetPrevNodeAtLastOfMelody("direction");
							if(prev_node != null){
								if(((Element)prev_node).getAttribute("type").equals("stop")){
									prev_node.getParentNode().removeChild(prev_node);
								}
							}							
						}
					}
					// Moving to the first_node
					if(first_node != null){
						// When stops are removed, a stop direction at the front of the block is
						// deleted instead, and the dynamics element stays where it is.
						if(para.rm_cress_stop == 0){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}else{
							//if this node is stop then this should be removed
							if(((Element)first_node).getAttribute("type").equals("stop") &&
								first_node.getNodeName().equals("direction")){
								//remove this node
								first_node.getParentNode().removeChild(first_node);
							}else{
								first_node.getParentNode().insertBefore(word_full, first_node);
							}
						}
					}
				}
			}
			//**word-abbr order
			if(para.expression_word != 0){
				NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);
					if(first_node != null){
						first_node.getParentNode().insertBefore(word_full, first_node);
					}
				}				
			}
			//**Pedal start
			if(para.rm_pedal!=0){
				NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					if(((Element)word_full).getAttribute("type").equals("start")){
						Node first_node = get1stNodeInBlock(word_full);
						if(first_node != null){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}
					}
				}
			}
			//**word-full order
			if(para.expression_word != 0){
				NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					Node first_node = get1stNodeInBlock(word_full);
					if(first_node != null){
						first_node.getParentNode().insertBefore(word_full, first_node);
					}
				}
			}
			//**Pedal stop
			if(para.rm_pedal!=0){
				NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					if(((Element)word_full).getAttribute("type").equals("stop")){
						Node first_node = get1stNodeInBlock(word_full);
						if(first_node != null){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}
					}
				}
			}
			//**direction Stop
			if(para.MoveDirectionToRight != 2){
				NodeList word_fulls = xmldoc.getElementsByTagName("direction");
				for(int i=0;i<word_fulls.getLength();i++){
					Node word_full = word_fulls.item(i);
					if(((Element)word_full).getAttribute("type").equals("stop")){
						Node first_node = get1stNodeInBlock(word_full);
						if(first_node != null){
							first_node.getParentNode().insertBefore(word_full, first_node);
						}
					}
				}
			}
			//**Remove stop if it is followed by a direction or a barline
			if(para.rm_cress_stop == 1){
				NodeList dires = xmldoc.getElementsByTagName("direction");
				for(int i=0;i<dires.getLength();i++){
					Node dire = dires.item(i);
					if(((Element)dire).getAttribute("type").equals("stop")){
						Node next_node = getNextNode(dire);
						if(next_node != null){
							if(next_node.getNodeName().equals("direction") 
									|| next_node.getNodeName().equals("barline")){
								dire.getParentNode().removeChild(dire);
								// Removal shrinks the live list, so the same index is checked
								// again.
								i--;
							}
						}
					}
				}
			}
		}
		private Node getNextNode(Node node){
			Node cur_node = node.getNextSibling();
			// Skips at most ten text nodes and returns null when nothing else is found.
			for(int i=0;i<10;i++){
				if(cur_node == null){
					return null;
				}
				if(!cur_node.getNodeName().equals("#text")){
					return cur_node;
				}
				cur_node = cur_node.getNextSibling();
			}
			return null;
		}
		/**
		 * Walks back over a contiguous run of direction, word-full, word-abbr, dynamics and pedal
		 * siblings, skipping text nodes. Returns the earliest node of that run, or null if node is
		 * already first, if the run's previous element has node's name, or if the run is longer
		 * than ten steps.
		 */
		private Node get1stNodeInBlock(Node node){
			Node cur_node = node;
			Node pre_node = null;
			for(int i=0;i<10;i++){
				pre_node = getPreviousNode(cur_node);
				if(pre_node == null){
					if(i == 0){
						return null;
					}
					return cur_node;
				}
				String pre_name = pre_node.getNodeName();
				if(pre_name.equals(node.getNodeName())){
					if(i == 0){
						return null;
					}
					return cur_node;
				}
				if(pre_name.equals("direction") ||
						pre_name.equals("word-full") ||
						pre_name.equals("word-abbr") ||
						pre_name.equals("dynamics") ||
						pre_name.equals("pedal")){
					cur_node = pre_node;
				}else{
					if(i == 0){
						return null;
					}
					return cur_node;
				}
			}
			return null;
		}
		private Node getPreviousNode(Node node){
			Node cur_node = node.getPreviousSibling();
			for(int i=0;i<10;i++){
				if(cur_node == null){
					return null;
				}
				if(!cur_node.getNodeName().equals("#text")){
					return cur_node;
				}
				cur_node = cur_node.getPreviousSibling();
			}
			return null;
		}
		private void PostProcessingForEnding(Document xmldoc){
			NodeList parts = xmldoc.getElementsByTagName("part");
			for(int pp=0;pp<parts.getLength();pp++){
				Element part = (Element)parts.item(pp);
				NodeList endings = part.getElementsByTagName("ending");
				// Iterating backwards keeps lower indices valid while each ending is removed. The
				// new elements are named ending1 and so on, so they never join this list.
				for(int i=endings.getLength()-1;i>=0;i--){
					Node ending = endings.item(i);
					String nums = ((Element)ending).getAttribute("number");
					//**  Case 1
					if(nums.length() == 1){
						String s_ending_n = new StringBuffer()
						.append("ending")
						.append(((Element)ending).getAttribute("number"))
						.toString();
						Node ending_n = xmldoc.createElement(s_ending_n);
						((Element)ending_n).setAttribute("d-start", 
								((Element)ending).getAttribute("d-start"));
						((Element)ending_n).setAttribute("d-end", 
								((Element)ending).getAttribute("d-end"));
						ending.getParentNode().insertBefore(ending_n, ending);
					}						
					//**  Case 2
					else{
						// Example: number "1, 2" inserts ending1 then ending2 before the original.
						// Non-digit characters are skipped through NumberFormatException. An empty
						// number inserts nothing.
						for(int ii=0;ii<nums.length();ii++){
							try{
								String num = nums.substring(ii, ii+1);
								Integer.parseInt(num);
								String s_ending_n = new StringBuffer()
								.append("ending")
								.append(num)
								.toString();
								Node ending_n = xmldoc.createElement(s_ending_n);
								((Element)ending_n).setAttribute("d-start", 
										((Element)ending).getAttribute("d-start"));
								((Element)ending_n).setAttribute("d-end", 
										((Element)ending).getAttribute("d-end"));
								ending.getParentNode().insertBefore(ending_n, ending);
							}catch(NumberFormatException e){
								
							}
						}						
					}
					ending.getParentNode().removeChild(ending);
				}
			}
		}
		//**Save grace as grace_slash or grace_a or grace_e
		public void SaveGraceToNextNote(Document xmldoc){
			//** step 1 append a tmp-note when the last note has a grace
			NodeList melodies = xmldoc.getElementsByTagName("melody");
			for(int i=0;i<melodies.getLength();i++){
				Node melody = melodies.item(i);
				NodeList nodes = melody.getChildNodes();
				//note for counting grace
				Node pre_node = null;
				for(int j=nodes.getLength()-1;j>=0;j--){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(!node_name.equals("#text")){
						if(node_name.equals("note")){
							pre_node = node;
							break;
						}
						if(node_name.equals("chord")){
							pre_node = node;
							break;
						}						
					}
				}
				if(pre_node != null){
					NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
					if(grs.getLength()!=0){
						//**insert an empty note
						Node tmp_note = xmldoc.createElement("note");
						((Element)tmp_note).setAttribute("type", "tmp-note");
						melody.appendChild(tmp_note);
					}
				}
			}	
			//** End Step 1
			//** step 2 make grace-e and append to the final note
			for(int i=0;i<melodies.getLength();i++){
				Node melody = melodies.item(i);
				NodeList nodes = melody.getChildNodes();
				int n_last = nodes.getLength()-1;
				// At least two children are needed for a grace and a following note.
				if(n_last > 0){
					//note for counting grace
					Node pre_node = null;
					int j;
					for(j=n_last;j>=0;j--){
						Node node = nodes.item(j);
						String node_name = node.getNodeName();
						if(!node_name.equals("#text")){
							if(node_name.equals("note")){
								pre_node = node;
								break;
							}
							if(node_name.equals("chord")){
								pre_node = node;
								break;
							}						
						}
					}
					if(pre_node != null){
						// Walking backwards, removing item j shifts only later indices, so the
						// remaining lower indices stay valid.
						for(j=j-1;j>=0;j--){
							Node node = nodes.item(j);
							String node_name = node.getNodeName();
							if(!node_name.equals("#text")){
								if(node_name.equals("note") || node_name.equals("chord")){
									//**a note with a grace is moved into the grace-e of the following note
									NodeList graces = ((Element)node).getElementsByTagName("grace");
									if(graces.getLength() == 0){
										//*this node becomes the target for preceding graces
										pre_node = node;
									}else{
										//*this node is grace
										NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
										Node tmp_grace;
										if(tmp_graces.getLength()==0){
											tmp_grace = xmldoc.createElement("grace-e");
											pre_node.insertBefore(tmp_grace,pre_node.getFirstChild());
										}
										//*tmp_graces is a target to insert
										tmp_grace = tmp_graces.item(0);
										//*node will be moved to this tmp_grace
										//*remove node and move new parent
										node.getParentNode().removeChild(node);
										//*insert node into tmp_grace
										tmp_grace.insertBefore(node, tmp_grace.getFirstChild());
									}
								}
							}
						}
						//**end of grace allocation
					}
				}
			}
			//** making grace-slash here
			//** step 3 modification of grace-e/slur and grace-a
			for(int i=0;i<melodies.getLength();i++){
				Node melody = melodies.item(i);
				NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
				for(int j=0;j<grace_es.getLength();j++){
					Node grace_e = grace_es.item(j);
					NodeList ele_s = grace_e.getChildNodes();
					int num = 0;
					for(int k=0;k<ele_s.getLength();k++){
						String name = ele_s.item(k).getNodeName();
						if(name.equals("chord")){num++;}
						if(name.equals("note")){num++;}
					}
					if(num >= 2){
						//**in case of two or more graces,
						//** each grace is replaced by an element "grace-slash"
						NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
						// The update step leaves k unchanged. Each grace is removed from the live
						// list, so item 0 is always the next one, and the loop ends when none
						// remain.
						for(int k=0;k<graces.getLength();k--,k++){
							Node grace = graces.item(k);
							Node grace_slash = xmldoc.createElement("grace-slash");
							grace.getParentNode().insertBefore(grace_slash, grace);
							grace.getParentNode().removeChild(grace);
						}
						//**************************************************
						//**If more than parameter.slur_reconst then slur will be modified
						if(num > parameter.slur_reconst){
							//**grace_slash is modified
							graces = ((Element)grace_e).getElementsByTagName("grace-slash");
							//**first note
							((Element)graces.item(0)).setAttribute("type", "start");
							int k=1;
							//**middle notes
							for(k=1;k<graces.getLength()-1;k++){
								((Element)graces.item(k)).setAttribute("type", "none");
							}
							//**last note
							((Element)graces.item(k)).setAttribute("type", "stop");
						}
					}
				}
				//***********************
				//** Process grace-a
				NodeList nodes = melody.getChildNodes();
				int j=0;
				Node last1 = null,last2 = null;
				//*** Searching the trailing tmp-note and the note before it
				for(j=nodes.getLength()-1;j>=0;j--){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(!node_name.equals("#text")){
						if(node_name.equals("note") || node_name.equals("chord")){
							if(last1==null){
								if(!((Element)node).getAttribute("type").equals("tmp-note")){
									//*it is definitely a note here
									break;
								}else{
									//*it holds the trailing graces
									last1 = node;
								}
							}else{
								//**found
								last2 = node;
								break;
							}
						}
					}
				}
				//** last1 is the tmp-note holding the graces, last2 is the note before it
				if(last1 != null){
					//**Move the graces of last1 to last2
					NodeList tmp_grace_es = ((Element)last1).getElementsByTagName("grace-e");
					Node grace_e = tmp_grace_es.item(0);
					if(last2 == null){
						//**In case of tmpnote, this means only grace in the melody
						//**Move to previous of tmpnote
						NodeList ndes = grace_e.getChildNodes();
						// k never advances. insertBefore moves each child out of grace_e, which
						// shrinks the live child list until it is empty.
						for(int k=0;k<ndes.getLength();k--, k++){
							Node nd = ndes.item(k);
							last1.getParentNode().insertBefore(nd, last1);
						}
						last1.getParentNode().removeChild(last1);
					}else{
						Node grace_a = xmldoc.createElement("grace-a");
						NodeList ndes = grace_e.getChildNodes();
						// appendChild moves each child out of grace_e into grace_a, so index 0
						// always holds the next one.
						for(int k=0;k<ndes.getLength();k--, k++){
							Node nd = ndes.item(k);
							grace_a.appendChild(nd);
						}
						last2.insertBefore(grace_a,last2.getFirstChild());
						last1.getParentNode().removeChild(last1);
					}
				}
			}
			//** end Of step 3
		}
		private void ReconstructGraceToNextNote(Document xmldoc){
			//** step 1 moving the notes in grace_e in front of their owning note
			NodeList grace_es = xmldoc.getElementsByTagName("grace-e");
			for(int i=0;i<grace_es.getLength();i++){
				Node grace_e = grace_es.item(i);
				NodeList nodes = grace_e.getChildNodes();
				for(int j=0;j<nodes.getLength();j++){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(node_name.equals("note") || node_name.equals("chord")){
						// grace_e sits inside its owning note, so the graces go in front of that
						// note within the melody.
						grace_e.getParentNode().getParentNode().insertBefore(node, grace_e.getParentNode());
						// The move removes the node from the live child list, so the same index
						// holds the next child.
						j--;
					}
				}
			}
			//************************************************
			//** processing grace-a
			NodeList grace_as = xmldoc.getElementsByTagName("grace-a");
			// i never advances, because each grace-a is replaced by a grace-e at the end of the
			// body and leaves the live list.
			for(int i=0;i<grace_as.getLength();i--, i++){
				Node grace_a = grace_as.item(i);
				NodeList nodes = grace_a.getChildNodes();
				// The anchor is taken once, so successive moved notes land in their original order
				// right after the owning note.
				Node next = grace_a.getParentNode().getNextSibling();
				for(int j=0;j<nodes.getLength();j++){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();
					if(node_name.equals("note") || node_name.equals("chord")){
						//**move the note after the note holding grace_a
						if(next != null){
							grace_a.getParentNode().getParentNode().insertBefore(node, next);
							j--;
						}else{
							grace_a.getParentNode().getParentNode().appendChild(node);
							j--;
						}
					}
				}
				//**grace_a is changed to grace_e
				Node grace_e = xmldoc.createElement("grace-e");
				grace_a.getParentNode().insertBefore(grace_e, grace_a);
				grace_a.getParentNode().removeChild(grace_a);
			}
			//************************************************
			//** sweeping empty grace_e
			for(int i=0;i<grace_es.getLength()-1;i++){
				Node grace_e = grace_es.item(i);
				Node next_grace_e = grace_es.item(i+1);
				Node melody = getMelody(grace_e);
				if(melody == null){
					continue;
				}
				Node next_melody = getMelody(next_grace_e);
				if(next_melody == null){
					continue;
				}
				// if grace_e is NOT in the melody of the next grace_e
				if(!melody.isSameNode(next_melody)){
					grace_e.getParentNode().removeChild(grace_e);
					i--;
					//* sorting now
					sortNotesByDuration(melody);
				}else{
					grace_e.getParentNode().removeChild(grace_e);
					i--;
				}
			}
			if(grace_es.getLength() == 0){
				return;
			}
			//** sorting ending
			Node grace_e = grace_es.item(0);
			Node melody = getMelody(grace_e);
			if(melody == null){
				return;
			}
			sortNotesByDuration(melody);
		}
		private Node getMelody(Node note){
			int num = 6;
			Node cur = note.getParentNode();
			for(int i=0;i<num;i++){
				if(cur == null){break;}
				if(cur.getNodeName().equals("melody")){
					return cur;
				}
				cur = cur.getParentNode();
			}
			return null;
		}		
		public void RemoveMeasureWithoutNotesAndRmDuplicatedKey(Document xmldoc){
			//** finding the last measure with notes over all parts
			NodeList parts = xmldoc.getElementsByTagName("part");
			int final_measure = 0;
			for(int k=0;k<parts.getLength();k++){
				Element part = (Element)parts.item(k);
				NodeList measures = part.getElementsByTagName("measure");
				int end = 0;
				// Index 0 is never examined. Example: measures 0 to 9 with the last note in 7
				// gives end 7, and final_measure is the largest end over all parts.
				for(int i=measures.getLength()-1;i>0;i--){
					Node measure = measures.item(i);
					end = i;
					NodeList notes = ((Element)measure).getElementsByTagName("note");
					if(notes.getLength()!=0){
						break;
					}
				}
				if(final_measure < end){
					final_measure = end;
				}
			}
			
			for(int k=0;k<parts.getLength();k++){
				Element part = (Element)parts.item(k);
				NodeList measures = part.getElementsByTagName("measure");
				// Every part is cut to the same length, removing from the end of the live list.
				for(int i=measures.getLength()-1;i>final_measure;i--){
					Node measure = measures.item(i);
					measure.getParentNode().removeChild(measure);					
				}
			}
			for(int k=0;k<parts.getLength();k++){
				Element part = (Element)parts.item(k);
				NodeList attributes = part.getElementsByTagName("attribute");
				for(int i=0;i<attributes.getLength();i++){
					Node attribute = attributes.item(i);
					NodeList keys = ((Element)attribute).getElementsByTagName("key");
					//*removing duplicated keys
					if(keys.getLength() != 0){
						// Duplicates are removed only when the first key has no number attribute.
						// Times below follow the same rule.
						if(!((Element)keys.item(0)).hasAttribute("number")){
							// j stays at 1, so every key after the first is removed one at a time
							// until only the first remains.
							for(int j=1;j<keys.getLength();j--,j++){
								Node key = keys.item(j);
								key.getParentNode().removeChild(key);		
							}
						}
					}
					NodeList times = ((Element)attribute).getElementsByTagName("time");
					//*removing duplicated times
					if(times.getLength()!=0){
						if(!((Element)times.item(0)).hasAttribute("number")){
							for(int j=1;j<times.getLength();j--,j++){
								Node time = times.item(j);
								time.getParentNode().removeChild(time);		
							}
						}
					}
				}
			}				
		}
		private Node SearchPrevNode(Node node){
			Node prev = node;
			for(int k=0;k<10;k++){
				prev = prev.getPreviousSibling();
				if(prev == null){return null;}
				if(prev.getNodeName().equals("#text")){
					continue;
				}else{
					if(prev.getNodeName().equals("note")){
						return prev;
					}
					if(prev.getNodeName().equals("chord")){
						return prev;
					}
				}
			}
			return null;
		}
		private Node SearchNextNode(Node node){
			Node next = node;
			for(int k=0;k<10;k++){
				next = next.getNextSibling();
				if(next == null){return null;}
				if(next.getNodeName().equals("#text")){
					continue;
				}else{
					if(next.getNodeName().equals("note")){
						return next;
					}
					if(next.getNodeName().equals("chord")){
						return next;
					}
				}
			}
			return null;
		}
		private Node SearchPrevNodeWithoutForwardOrBackup(Node node){
			Node prev = node;
			for(int k=0;k<10;k++){
				prev = prev.getPreviousSibling();
				if(prev == null){return null;}
				if(prev.getNodeName().equals("#text")){
					continue;
				}else{
					if(prev.getNodeName().equals("note")){
						return prev;
					}
					if(prev.getNodeName().equals("chord")){
						return prev;
					}
					// A backup or forward ends the search with null, so no note is returned across
					// one.
					if(prev.getNodeName().equals("backup")){
						return null;
					}
					if(prev.getNodeName().equals("forward")){
						return null;
					}
				}
			}
			return null;
		}

/*
 * Rewrites a score DOM in place: attaches pedals and words to notes, wraps them back into
 * direction elements with timing, splits attributes between hands, inserts buwake markers and
 * reroutes ties between voices.
 */

    

    /**
     * Scans at most 10 following siblings. It skips text and any other element, and returns the
     * first note or chord. Returns null at a backup or forward, at the end of the parent, or when
     * the limit is reached.
     */
    private Node SearchNextNodeWithoutForwardOrBackup(Node node){
        Node next = node;
        int max_search = 10;
        for(int k = 0;k < max_search;k++ ){
            next = next.getNextSibling();
            if(next == null){
                return null;
            }
            if(next.getNodeName().equals("#text")){
                continue;
            }
            if(next.getNodeName().equals("note")){
                return next;
            }
            if(next.getNodeName().equals("chord")){
                return next;
            }
            if(next.getNodeName().equals("backup")){
                return null;
            }
            if(next.getNodeName().equals("forward")){
                return null;
            }
        }
        return null;
    }

    /**
     * Only the marks that are kept get attached. RmPedalAndWord removes the same tags when the
     * matching flag is zero.
     */
    private void MoveDynamicAndPedalToNote(Document xmldoc , exec_paramter par){
        NodeList measureL = xmldoc.getElementsByTagName("measure");
        
        for(int i=0;i<measureL.getLength();i++){
            
            Node measure = measureL.item(i);
            
            if(par.rm_pedal != 0){
                MoveDynamicAndPedalToNoteNext(measure,"pedal-start");
                
                MoveDynamicAndPedalToNoteNext(measure,"pedal-stop");
            }
            if(par.expression_word != 0){
                MoveDynamicAndPedalToNoteNext(measure,"word-abbr");
                
                MoveDynamicAndPedalToNoteNext(measure,"word-full");
            }        
        }
    }

    /**
     * Attaches each mark to a neighbouring note. The attribute move records which side it came
     * from, and the MoveOut methods turn that back into a time.
     */
    private void MoveDynamicAndPedalToNoteNext(Node node , String n_name){
        NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
        
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            
            // The first pass prefers the preceding note. The mark is appended after that note's
            // children and tagged next, so it is later timed at the note's d-end.
            Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
            
            if(prev != null && prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                ((Element)dynamic).setAttribute("move","next");
            }
        }
        // Not found in prev direction
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic = dynamicL.item(j);
            if(dynamic.getParentNode().getNodeName().equals("note")){
                continue;
            }else{
                Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
                
                // A chord result fails this check, so a mark followed directly by a chord stays
                // where it is.
                if(prev != null && prev.getNodeName().equals("note")){
                    dynamic.getParentNode().removeChild(dynamic);
                    prev.insertBefore(dynamic,prev.getFirstChild()); 
                    ((Element)dynamic).setAttribute("move","prev");
                }
            }
        }
    }
    
    private void MoveDynamicAndPedalToNoteNext_Org(Node node , String n_name){
        NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
        
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            
            Node prev = SearchNextNode(dynamic);
            boolean next = true;
            if(prev == null){
                prev = SearchPrevNode(dynamic);
                next = false;
            }
            if(prev != null && prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
                if(next == false){
                    j--;
                }
            }
        }
    }
    
    private void MoveDynamicAndPedalToNote(Node node , String n_name){
        NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
        
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            
            Node prev = SearchPrevNode(dynamic);
            if(prev == null){
                prev = SearchNextNode(dynamic);
            }
            if(prev != null && prev.getNodeName().equals("note")){
                dynamic.getParentNode().removeChild(dynamic);
                prev.appendChild(dynamic);
            }
        }
    }

    private void RmPedalAndWord(Document xmldoc, exec_paramter par){
        NodeList measureL = xmldoc.getElementsByTagName("measure");
        
        for(int i=0;i<measureL.getLength();i++){
            Node measure = measureL.item(i);
            
            if(par.rm_pedal == 0){
                NodeList pedalL = ((Element)measure).getElementsByTagName("pedal-start");

                // The update step j--,j++ nets zero, so every pass takes item 0. This ends only
                // because removing from the live NodeList shrinks it until it is empty.
                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal = pedalL.item(j);

                    pedal.getParentNode().removeChild(pedal);

                    continue;
                }
                pedalL = ((Element)measure).getElementsByTagName("pedal-stop");

                for(int j=0;j<pedalL.getLength();j--,j++){
                    Node pedal = pedalL.item(j);

                    pedal.getParentNode().removeChild(pedal);

                    continue;
                }
            }
            if(par.expression_word == 0){
                NodeList wordL = ((Element)measure).getElementsByTagName("word-full");

                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word = wordL.item(j);

                    word.getParentNode().removeChild(word);

                    continue;
                }
                wordL = ((Element)measure).getElementsByTagName("word-abbr");

                for(int j=0;j<wordL.getLength();j--,j++){
                    Node word = wordL.item(j);

                    word.getParentNode().removeChild(word);

                    continue;
                }
            }
        }
    }
    
    private void MoveOutPedalAndWordFromDirection(Document xmldoc){

        NodeList parts = xmldoc.getElementsByTagName("part");

        for(int p = 0;p<parts.getLength();p++){

          NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
          for(int i=0;i<measures.getLength();i++){
              Node measure = measures.item(i);
              NodeList directs = ((Element)measure).getElementsByTagName("direction");
              for(int d=0;d<directs.getLength();d++){
                  Node direct = directs.item(d);
                  
                  // Only directions marked ThirdPoint false are unwrapped, which includes the ones
                  // built by the MoveOut methods.
                  if(((Element)direct).getAttribute("ThirdPoint").equals("false")){
                    // search word
                    NodeList words = ((Element)direct).getElementsByTagName("word-full");
                    // Flags the first and last word-full of the direction so the grouping survives
                    // after the wrapper is gone.
                    if(words.getLength() != 0){
                        // first & last
                        ((Element)words.item(0)).setAttribute("s66","first");
                        ((Element)words.item(words.getLength() - 1)).setAttribute("e66","last");
                       
                    }
                    NodeList nodes = direct.getChildNodes();
                    // The child list is live, so item 0 is always the next unmoved child.
                    // Inserting each one before direct keeps their original order.
                    for(int n=0;n<nodes.getLength();n--,n++){
                        Node node = nodes.item(n);
                        direct.removeChild(node);
                        direct.getParentNode().insertBefore(node,direct);                    
                    }
                    direct.getParentNode().removeChild(direct);
                    // Removing direct shrinks the live directs list, so the same index is visited
                    // again.
                    d -- ;
                  }
                  continue;
              }
          }
        }        
    }
    
    /**
     * Pedal-start and pedal-stop are always unwrapped. Words are unwrapped only when
     * expression_word is set, and pedal-stop uses its own placement rule.
     */
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par){

          NodeList measureL = xmldoc.getElementsByTagName("measure");
          for(int i=0;i<measureL.getLength();i++){
              Node measure = measureL.item(i);
              
              if(par.expression_word != 0){
                MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-full");
              }
              MoveOutDynamicAndPedalFromNote(xmldoc,measure,"pedal-start");
              if(par.expression_word != 0){
                  MoveOutDynamicAndPedalFromNote(xmldoc,measure,"word-abbr");
              }
              MoveOutPedalStopFromNoteToNextNote(xmldoc,measure,"pedal-stop");
          }

              
    }
    
    /**
     * Like MoveOutDynamicAndPedalFromNote, except the wrappers are placed after the note instead
     * of before it.
     */
    private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc, Node measure,String nodename){
        NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
        int num = dynamicL.getLength();
        if(num < 1){
            return;
        }
        String sequence = "";
        Node direct = null;
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("prev")){
                Node note = dynamic.getParentNode();
                // A note inside a chord takes its timing and sequence from the chord.
                if(note.getParentNode().getNodeName().equals("chord")){
                    note = note.getParentNode();
                }
                ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-start"));
                // Consecutive marks on the same sequence share one direction. A new wrapper starts
                // only when the sequence changes from the previous mark.
                if(!((Element)note).getAttribute("sequence").equals(sequence)){
                    sequence = ((Element)note).getAttribute("sequence");
                    direct = xmldoc.createElement("direction");

                    ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                    ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                    ((Element)direct).setAttribute("ThirdPoint","false");
                    // A mark that sat before the note gets a zero-length time at the note's start,
                    // and its wrapper goes right after that note. If there is no sibling after the
                    // note, the wrapper goes before it.
                    Node next = note.getNextSibling();
                    if(next != null){
                        next.getParentNode().insertBefore(direct,next);
                    }else{
                        note.getParentNode().insertBefore(direct,note);
                    }
                }
                direct.appendChild(dynamic);
            }
        }

        sequence = "";
        
        // Reverse order together with insertion at the front of the wrapper keeps marks on one
        // note in document order.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("next")){
                Node note = dynamic.getParentNode();
                if(note.getNodeName().equals("note")){
                    if(note.getParentNode().getNodeName().equals("chord")){
                        note = note.getParentNode();
                    }
                    ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                    ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-end"));
                    if(!((Element)note).getAttribute("sequence").equals(sequence)){
                        sequence = ((Element)note).getAttribute("sequence");
                        direct = xmldoc.createElement("direction");
                        ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                        ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                        ((Element)direct).setAttribute("ThirdPoint","false");
                        note.getParentNode().insertBefore(direct,note);
                        // put the direction before the note following the next one
                        Node next_sibling = note.getNextSibling();
                        if(next_sibling != null){
                            // The search starts after the note's next sibling and returns the next
                            // note or chord. It gives null at a backup, a forward, the end of the
                            // parent or after 10 siblings, and in that case the wrapper is
                            // appended at the end of the parent.
                            Node next_note_or_chord = SearchNextNodeWithoutForwardOrBackup(next_sibling);
                            if(next_note_or_chord != null){
                                note.getParentNode().insertBefore(direct,next_note_or_chord );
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
        }                
    
    }
    
    /**
     * Rebuilds direction wrappers from the move tags. A prev mark gets d-start = d-end = the
     * note's d-start and sits before the note. A next mark gets the note's d-end and sits after
     * it.
     */
    private void MoveOutDynamicAndPedalFromNote(Document xmldoc, Node measure,String nodename){
        NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
        int num = dynamicL.getLength();
        if(num < 1){
            return;
        }
        String sequence = "";
        Node direct = null;
        for(int j=0;j<dynamicL.getLength();j++){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("prev")){
                Node note = dynamic.getParentNode();
                if(note.getParentNode().getNodeName().equals("chord")){
                    note = note.getParentNode();
                }
                ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-start"));
                if(!((Element)note).getAttribute("sequence").equals(sequence)){
                    sequence = ((Element)note).getAttribute("sequence");
                    direct = xmldoc.createElement("direction");

                    ((Element)direct).setAttribute("ThirdPoint","false");
                    ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                    ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-start"));
                    note.getParentNode().insertBefore(direct,note);
                }
                direct.appendChild(dynamic);
            }
        }

        sequence = "";
        
        // As above, reverse iteration plus insertion at the front keeps document order inside each
        // wrapper.
        for(int j=dynamicL.getLength()-1;j>=0;j--){
            Node dynamic = dynamicL.item(j);
            if(((Element)dynamic).getAttribute("move").equals("next")){
                Node note = dynamic.getParentNode();
                if(note.getNodeName().equals("note")){
                    if(note.getParentNode().getNodeName().equals("chord")){
                        note = note.getParentNode();
                    }
                    ((Element)dynamic).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                    ((Element)dynamic).setAttribute("d-end",  ((Element)note).getAttribute("d-end"));
                    if(!((Element)note).getAttribute("sequence").equals(sequence)){
                        sequence = ((Element)note).getAttribute("sequence");
                        direct = xmldoc.createElement("direction");
                        ((Element)direct).setAttribute("ThirdPoint","false");
                        ((Element)direct).setAttribute("d-start",((Element)note).getAttribute("d-end"));
                        ((Element)direct).setAttribute("d-end",((Element)note).getAttribute("d-end"));

                        note.getParentNode().insertBefore(direct,note);
                        Node next_sibling = note.getNextSibling();
                        if(next_sibling != null){
                            // insertBefore relocates the node, so the wrapper ends up directly
                            // after the note.
                            note.getParentNode().insertBefore(direct,next_sibling);
                        }else{
                            note.getParentNode().appendChild(direct);                
                        }
                    }
                    direct.insertBefore(dynamic,direct.getFirstChild());
                }
            }
        }                
    
    }
    
    /**
     * Every attribute element except the first in each part is moved from its measure into the
     * hands of that measure.
     */
    public void MoveAttributeToHands(Document xmldoc){

            NodeList PartsList = xmldoc.getElementsByTagName("part");
            for(int i0 = 0 ;i0 < PartsList.getLength();i0++){
                    Node part = PartsList.item(i0);
                    NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
                    // The list is live. Each move in or out of it changes what later indexes point
                    // to, so i is adjusted to match.
                    for(int i = 1;i < AttributeList.getLength();i++){

                            Node att = AttributeList.item(i);
                            Node measure = att.getParentNode();
                            // search Dummy hand
                            measure.removeChild(att);
                            // An empty attribute is dropped, and i-- makes up for the shortened
                            // list.
                            if(!att.hasChildNodes() ){
                                    i-- ; continue;
                            }
                            // Only the first righthand and first lefthand of the measure are used.
                            // Both are expected to exist.
                            NodeList rights = ((Element)measure).getElementsByTagName("righthand");
                            Node right = rights.item(0);
                            NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
                            Node left = lefts.item(0);
                            // The attribute goes to the right hand unless it is a dummy, and a
                            // deep copy goes to a non-dummy left hand. When both hands are dummies
                            // the attribute is not put back.
                            if(!((Element)right).getAttribute("type").equals("dummy")){
                                    right.insertBefore(att,right.getFirstChild());
                                    if(!((Element)left).getAttribute("type").equals("dummy")){
                                            Node att2 = att.cloneNode(true);
                                            left.insertBefore(att2,left.getFirstChild());
                                            // The clone is a new entry in the live list, so it is
                                            // skipped instead of being moved again.
                                            i++;
                                    }
                            }
                            else{
                                    if(!((Element)left).getAttribute("type").equals("dummy")){
                                            left.insertBefore(att,left.getFirstChild());
                                    }
                            }
                    }
                    // Filters each moved attribute by hand. A child whose number differs from the
                    // hand's number is removed, where right is 1, left is 2 and anything else is
                    // 0. For example, a key with number 2 under righthand is deleted. Children
                    // without a number stay in both hands.
                    for(int i = 1;i < AttributeList.getLength();i++){
                            Node att = AttributeList.item(i);
                            String hand_num = "0";
                            String hd = att.getParentNode().getNodeName();
                            if(hd.equals("righthand")){
                                    hand_num = "1";
                            }
                            if(hd.equals("lefthand")){
                                    hand_num = "2";
                            }
                            NodeList key_times = att.getChildNodes();
                            for(int j = 0;j < key_times.getLength();j++){
                                Node key = key_times.item(j);
                                if(key.getNodeName().equals("#text")){
                                        continue;
                                }
                                if(((Element)key).hasAttribute("number")){
                                    
                                    if(!((Element)key).getAttribute("number").equals(hand_num)){
                                            key.getParentNode().removeChild(key);
                                            // The child list is live, so the index is stepped back
                                            // after a removal.
                                            j--;
                                            continue;
                                    }
                                }
                            }
                    }
            }
    }

    private void SetInAcordSign(NodeList hands){
        for(int i = 0; i< hands.getLength(); i++){
                Node hd = hands.item(i);
                NodeList measure_list = ((Element)hd).getElementsByTagName("melody");
                // Starts at 1, so a hand with three melodies gets two buwake markers, one before
                // the second melody and one before the third.
                for(int kk = 1;kk < measure_list.getLength();kk++){
                        Node c_element = measure_list.item(kk) ; 
                        Node buwake = xmldoc.createElement("buwake");
                        c_element.getParentNode().insertBefore(buwake, c_element);
                }
        }
    }

    private void SetInAcordSign(Document xmldoc){

        NodeList parts = xmldoc.getElementsByTagName("part");

        for(int pp = 0;pp<parts.getLength();pp++){

          NodeList righthands = ((Element)parts.item(pp)).getElementsByTagName("righthand");
          SetInAcordSign(righthands);

          NodeList lefthands = ((Element)parts.item(pp)).getElementsByTagName("lefthand");
          SetInAcordSign(lefthands);
        }
    }

    private void PostProcessingOfExceptionElements(Document xmldoc){
        // Sfz
        NodeList parts = xmldoc.getElementsByTagName("part");

        for(int pp = 0;pp<parts.getLength();pp++){

            NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");

            for(int mm = 0;mm < measures.getLength();mm++){

                    NodeList sfz_list = ((Element)measures.item(mm)).getElementsByTagName("sfz");

                    // A sfz not directly under dynamics is moved in front of its parent and takes
                    // the parent's d-start and d-end. It stays in the live list after the move,
                    // and the d-start check keeps it from being handled twice.
                    for(int i = 0;i < sfz_list.getLength();i++){
                            Node sfz = sfz_list.item(i);
                            Node note = sfz.getParentNode();
                            if(!note.getNodeName().equals("dynamics")){
                                    // remove Sfz from note
                                    if(!((Element)sfz).hasAttribute("d-start")){
                                        ((Element)sfz).setAttribute("d-start",((Element)note).getAttribute("d-start"));
                                        ((Element)sfz).setAttribute("d-end",((Element)note).getAttribute("d-end"));
                                        Node rmed_sfz = note.removeChild(sfz);

                                        note.getParentNode().insertBefore(rmed_sfz,note);

                                        if (note.getNodeName().equals("dynamics") && (!note.hasChildNodes()) )
                                            note.getParentNode().removeChild(note);
                                    }
                            }
                    }
                    // tie over 2 voices
                    for(int h = 0 ; h < 2; h  ++){
                        String s_hand = "righthand";
                        if(h == 1 ){
                            s_hand = "lefthand";
                        }
                        NodeList hand_list = ((Element)measures.item(mm)).getElementsByTagName(s_hand);
                        for(int i = 0;i < hand_list.getLength();i++){
                            Node hd = hand_list.item(i);

                            NodeList melodies = ((Element)hd).getElementsByTagName("melody");

                            // Ties are only rerouted when a hand has more than one melody.
                            if(melodies.getLength() > 1){
                                // When a tie is not followed by a note of the same pitch
                                // in its own voice, move it to another voice
                                // that has the same note followed by the same pitch
                                for(int j = 0; j < melodies.getLength();j++){
                                    Node melody = melodies.item(j);
                                    NodeList tie_s = ((Element)melody).getElementsByTagName("tie");
                                    for(int k = 0; k < tie_s.getLength();k++){
                                        Node tie = tie_s.item(k);
                                        Node note1 = tie.getParentNode();
                                        // A tie whose note fails CompareNextNoteOfPitch is left
                                        // alone if the note ends at the measure's end. Otherwise
                                        // it is moved to each other melody whose matching note
                                        // passes that check.
                                        if(!CompareNextNoteOfPitch(note1)){
                                            String mdur_max = GetMeasureDuration(tie);
                                            // This is a string comparison, so values like 4 and
                                            // 4.0 count as different. A null end duration also
                                            // counts as different.
                                            if(!mdur_max.equals(GetNoteEndDuration(tie))){   
                                                // the tie may cross over to another voice
                                                for(int m = 0; m < melodies.getLength(); m++){
                                                    if(j != m ){
                                                        Node melody2 = melodies.item(m); 
                                                        Node note2 = SearchSameNoteInMeasure(melody2,note1);
                                                        if(note2 != null && CompareNextNoteOfPitch(note2) ){
                                                            // move tie from note1 to note2
                                                            MoveTie(note1,note2);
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
        }
    }

    /**
     * Climbs at most 10 ancestors to the measure. If none is found it reads from the node it
     * stopped on, and returns the dur of the first measure_duration below it.
     */
    private String GetMeasureDuration(Node node){
        int max_depth = 10;
        Node cnode = node.getParentNode();
        for(int i = 0; i < max_depth;i++){
            if(cnode.getNodeName().equals("measure")){
                break;
            }
            cnode = cnode.getParentNode();
        }
        return ((Element)((Element)cnode).getElementsByTagName("measure_duration").item(0)).getAttribute("dur");
    }
    
    /**
     * Looks at the node and up to two ancestors for a note, and returns null if there is none. The
     * note's d-end is used first, then the enclosing chord's d-end. If both are empty it returns
     * null.
     */
    private String GetNoteEndDuration(Node node){
        int max_depth = 3;
        Node cnode = node;
        int i = 0;
        for(i = 0; i < max_depth; i++){
            if(cnode.getNodeName().equals("note")){
                break;
            }
            cnode = cnode.getParentNode();
        }
        if(i == max_depth){
            return null;
        }

        String edur = ((Element)cnode).getAttribute("d-end");
        if(!edur.equals("")){
            return edur;
        }
        cnode = cnode.getParentNode();
        if(cnode.getNodeName().equals("chord")){
           edur = ((Element)cnode).getAttribute("d-end");
           if(!edur.equals("")){
                return edur;
           }
        }
        return null;
    }
    
    /**
     * Moves the first tie of note1 in front of note2's first staff element, or to the end of note2
     * if it has no staff.
     */
    private void MoveTie(Node note1,Node note2) {
        Node tie = ((Element)note1).getElementsByTagName("tie").item(0);
        Node staff = ((Element)note2).getElementsByTagName("staff").item(0);

        Node rmed_tie = tie.getParentNode().removeChild(tie);
        if(staff != null){
            staff.getParentNode().insertBefore(rmed_tie,staff); 
        }else{
            note2.appendChild(rmed_tie);
        }        
    }

    /**
     * Returns the first pitched, non-rest note with a type in this measure that has the same step,
     * octave and d-start attribute as org_note, or null. org_note must hold step and octave; for a
     * note inside a chord the start time is taken from the chord.
     */
    private org.w3c.dom.Node SearchSameNoteInMeasure(org.w3c.dom.Node measure, org.w3c.dom.Node org_note)
    {
        
        String org_step =((Element)org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
        String org_octave =((Element)org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
        if(((Element)org_note).getElementsByTagName("unpitched").getLength()!=0)
            return null;
        
        int org_dstart=0;
        String org_DStart =((Element)org_note).getAttribute("d-start");
        if(!org_note.getParentNode().getNodeName().equals("chord"))
            org_dstart=Integer.parseInt(org_DStart);
        else
            org_dstart=Integer.parseInt(((Element)org_note.getParentNode()).getAttribute("d-start"));
        NodeList notes = ((Element)measure).getElementsByTagName("note");
        for(int i=0;i<notes.getLength();i++)
        {
            org.w3c.dom.Node note = notes.item(i);
            int dstart=0;
            String DS =((Element)note).getAttribute("d-start");
            if(!DS.equals(""))
                dstart=Integer.parseInt(DS);
            else
            {
                // A note with no d-start of its own takes it from its parent; if neither has one
                // the note is skipped.
                DS =((Element)note.getParentNode()).getAttribute("d-start");
                if(DS.equals(""))
                    continue;
                else
                    dstart=Integer.parseInt(DS);
            }
                
            // The scan stops at the first note starting later than org_note, so notes in the
            // measure must appear in d-start order.
            if (dstart>org_dstart) 
                return null;
            
            NodeList rests =((Element)note).getElementsByTagName("rest");
            if(rests.getLength()==0)
            {
                NodeList types =((Element)note).getElementsByTagName("type");
                if(types.getLength()==0)
                    continue;
                NodeList N_steps = ((Element)note).getElementsByTagName("step");
                NodeList N_octave =((Element)note).getElementsByTagName("octave");
                if( N_steps.item(0).getFirstChild().getNodeValue().equals(org_step) &&
                    N_octave.item(0).getFirstChild().getNodeValue().equals(org_octave) &&
                    ((Element)note).getAttribute("d-start").equals(org_DStart) &&
                    ((Element)note).getElementsByTagName("unpitched").getLength()==0)
                {
                    measure.getParentNode().getParentNode();
                    measure.getParentNode().getParentNode().getParentNode();
                    return note;
                }
            }
        }
        
        return null;
    }
    
    /**
     * True when note2, or any note of chord note2, has note1's step and octave and starts exactly
     * where note1 ends (its d-start equals note1's d-end).
     */
    private boolean CompareNotesOfPitch(org.w3c.dom.Node note1,org.w3c.dom.Node note2)
    {
        String step1 =((Element)note1).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
        String octave1 =((Element)note1).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
        String Dend = ((Element)note1).getAttribute("d-end");
        
        if(note2.getNodeName().equals("note"))
        {
        
            NodeList step2_list = ((Element)note2).getElementsByTagName("step");
            // A note2 without a step never matches.
            if(step2_list.getLength()==0)
                return false;
            String step2 =step2_list.item(0).getFirstChild().getNodeValue();
            String octave2 =((Element)note2).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
            String Dstart = ((Element)note2).getAttribute("d-start");

            if(!step1.equals(step2))
                return false;
            else if(!octave1.equals(octave2))
                return false;
            else if(!Dend.equals(Dstart))
                return false;
            else
                return true;
        }
        else if (note2.getNodeName().equals("chord"))
        {
            NodeList notes_in_chord = ((Element)note2).getElementsByTagName("note");
            for(int i=0;i<notes_in_chord.getLength();i++)
            {
                org.w3c.dom.Node note = notes_in_chord.item(i);
                if(CompareNotesOfPitch(note1,note))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Looks at most 10 siblings ahead and compares only against the first note or chord found. A
     * beam-group is entered and its first note or chord, within 10 children, decides the result.
     */
    private boolean CompareNextNoteOfPitch(org.w3c.dom.Node note)
    {
        org.w3c.dom.Node cur_element=note;
        for(int i=0;i<10;i++)
        {
            cur_element=cur_element.getNextSibling();
            if(cur_element==null)
                return false;
            if(cur_element.getNodeName().equals("note"))
                return CompareNotesOfPitch(note,cur_element);
            else if(cur_element.getNodeName().equals("chord"))
                return CompareNotesOfPitch(note,cur_element);
            else if(cur_element.getNodeName().equals("beam-group"))
            {
                cur_element=cur_element.getFirstChild();
                for(int j=0;j<10;j++)
                {
                    if(cur_element==null)
                        return false;
                    if(cur_element.getNodeName().equals("note"))
                        return CompareNotesOfPitch(note,cur_element);
                    else if (cur_element.getNodeName().equals("chord"))
                        return CompareNotesOfPitch(note,cur_element);
                    cur_element=cur_element.getNextSibling();
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Numbers every element of each measure's melodies 5, 10, 15... in document order. The count
     * restarts in each measure and continues across its melodies.
     */
    public void AssingNumberForElementsInMelody( Document xmldoc)
    {
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++)
        {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            for(int h=0;h<measure_list.getLength();h++)
            {
                int num=5;
                Element measure = (Element)measure_list.item(h);
                NodeList melody_list=measure.getElementsByTagName("melody");
                // tmp-melody is used only when the measure has no melody at all.
                if(melody_list.getLength() == 0)
                    melody_list=measure.getElementsByTagName("tmp-melody");
                for(int i=0;i<melody_list.getLength();i++)
                {
                    Node melody = melody_list.item(i);
                    NodeList element_list = melody.getChildNodes();
                    for(int j=0;j<element_list.getLength();j++)
                    {
                        Node element = element_list.item(j);
                        if(element.getNodeName().equals("#text"))
                            continue;
                       ((Element)element).setAttribute("sequence", Integer.toString(num));
                       num +=5;
                        
                    }
                }
            }
        }
    }
    
    /**
     * Moves each sfz into the first note or chord among its next 20 siblings, as that element's
     * first child. An sfz with none within 20 stays where it is.
     */
    public void PreProcessingOfExceptionElements(Document xmldoc)
    {
        NodeList sfz_list = xmldoc.getElementsByTagName("sfz");
        for(int i=0;i<sfz_list.getLength();i++)
        {
            Node sfz = sfz_list.item(i);
            Node search_note=sfz;
            for(int j=0;j<20;j++)
            {
                search_note = search_note.getNextSibling();
                if(search_note==null)
                    break;
                if(search_note.getNodeName().equals("note") || search_note.getNodeName().equals("chord"))
                {
                    Node rmed_sfz = sfz.getParentNode().removeChild(sfz);
                    search_note.insertBefore(rmed_sfz, search_note.getFirstChild());
                    break;
                }
            }
        }
    }
    
    /**
     * directype remembers the last wedge type within one part and is reset for each part. A later
     * stop is rewritten as crescendo-stop or diminuendo-stop from it.
     */
    private void PostProcessingForDrection(Document xmldoc)
    {
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++)
        {
            NodeList direct_list = ((Element)parts.item(pp)).getElementsByTagName("direction");
            String directype = new String();
            for(int kk=0;kk<direct_list.getLength();kk++)
            {
                Node direct = direct_list.item(kk);
                if(direct.getFirstChild()==null)
                    continue;
                if(direct.getFirstChild().getNodeValue().equals("crescendo"))
                    directype = direct.getFirstChild().getNodeValue();
                else if(direct.getFirstChild().getNodeValue().equals("diminuendo"))
                    directype = direct.getFirstChild().getNodeValue();
                if(direct.getFirstChild().getNodeValue().equals("stop"))
                {
                    if(directype.equals("crescendo")){
                        ((Element)direct).setAttribute("type", "stop");
                        Node crestop = xmldoc.createElement("crescendo-stop");
                        direct.replaceChild(crestop,direct.getFirstChild());
                    }
                    else if(directype.equals("diminuendo")){
                        ((Element)direct).setAttribute("type", "stop");
                        Node dimstop = xmldoc.createElement("diminuendo-stop");
                        direct.replaceChild(dimstop,direct.getFirstChild());
                    }
                }
                if(!direct.getNodeName().equals("direction"))
                    continue;
                NodeList wedges = ((Element)direct).getElementsByTagName("wedge");
                if(wedges.getLength()==0)
                    continue;
                Node wedge = wedges.item(0);
                String type = ((Element)wedge).getAttribute("type");
                Node node;
                // A start wedge is replaced by an element named after its type, a stop wedge by
                // that last type plus "-stop", or unknown-stop when no type was seen earlier in
                // the part.
                if(!type.equals("stop")){
                    directype = type;
                    node = xmldoc.createElement(directype);
                }
                else{
                    if(directype.equals(""))
                        directype = "unknown";
                    node = xmldoc.createElement(directype+"-stop");
                    ((Element)direct).setAttribute("type", "stop");
                }
                // The new node goes in before the wedge is removed, so it takes the wedge's place.
                wedge.getParentNode().insertBefore(node, wedge);
                wedge.getParentNode().removeChild(wedge);

            }
        }
    }
    
    /**
     * For each measure, gathers elements from both hands into tmp_elements, orders them by the key
     * below, then gives them to every hand that is not a dummy, together with the endings.
     */
    private void alignDirectionAndEtc(Document xmldoc1)
    {
        
        Node nullnode = xmldoc1.createElement("nullnode");
        NodeList measure_list = xmldoc1.getElementsByTagName("measure");
        for(int i=0;i<measure_list.getLength();i++)
        {
            Node measure = measure_list.item(i);
            Node tmp_elements = xmldoc1.createElement("tmp-elements");
            Node right = selectCNode(measure,"righthand",nullnode);
            if(right!=nullnode)
                moveDirEtcFromHand(tmp_elements,right);
            Node left = selectCNode(measure,"lefthand",nullnode);
            if(left!=nullnode)
                moveDirEtcFromHand(tmp_elements,left);
  
            NodeList endings = ((Element)tmp_elements).getElementsByTagName("ending");
            // a copy for the right hand, the original for the left hand
            Node r_endings ,l_endings ;
            r_endings = null;
            l_endings = null;
            if(endings.getLength()!=0)
            {
                r_endings = xmldoc1.createElement("r-endings");
                l_endings = xmldoc1.createElement("l-endings");
                // j never advances: appending each ending to l_endings takes it out of
                // tmp_elements, so the live list shrinks and item 0 is always the next ending
                // until the list is empty.
                for(int j=0;j<endings.getLength();j--,j++)
                {
                    Node ending = endings.item(j);
                    r_endings.appendChild(ending.cloneNode(true));
                    l_endings.appendChild(ending);
                }
            }
            
            
            NodeList element_list1 = tmp_elements.getChildNodes();
            for(int i1=0;i1 <element_list1.getLength()-1;i1++)
            {
                Node min_n = element_list1.item(i1);
                
                // Sort key of ten per d-start unit: a barline with d-end "0" gets -2, another
                // barline +2, and an element whose first child's value is "stop" gets -1. With
                // d-start 3, a barline with d-end "0" keys 28, a stop keys 29, a plain element 30
                // and a closing barline 32.
                int min = Integer.parseInt(((Element)min_n).getAttribute("d-start"))*10;
                if(min_n.getNodeName().equals("barline")){
                    if(((Element)min_n).getAttribute("d-end").equals("0"))
                            min-=2;
                    else
                            min+=2;
                }
                Node min_stop = min_n.getFirstChild();
                if(min_stop!=null)
                {
                    String min_st=min_stop.getNodeValue();
                    if(min_st!=null && min_st.length()!=0)
                           if(min_st.equals("stop"))
                           min--;
                }
                int k=i1;
                
                for(int j=i1+1;j<(element_list1.getLength());j++)
                {
                    
                    Node aj_n = element_list1.item(j);
                    int aj = Integer.parseInt(((Element)aj_n).getAttribute("d-start"))*10;
                    if(aj_n.getNodeName().equals("barline")){
                        if(((Element)aj_n).getAttribute("d-end").equals("0"))
                                aj-=2;
                        else
                                aj+=2;
                    }
                    Node aj_stop = aj_n.getFirstChild();
                    if(aj_stop!=null)
                    {
                        String aj_st= aj_stop.getNodeValue();
                        if(aj_st!=null && aj_st.length()!=0)
                               if(aj_st.equals("stop"))
                                aj--;
                    }
                    if(aj<min)
                    {
                        min=aj;
                        k=j;
                    } 
                    
                }
                if(i1!=k)
                {
                    // The replace and insert together swap positions i1 and k. With children
                    // A,B,C,D, i1=0 and k=2, replaceChild gives B,A,D and returns C; inserting C
                    // before item 0 gives C,B,A,D.
                    Node old = tmp_elements.replaceChild(element_list1.item(i1), element_list1.item(k));
                    tmp_elements.insertBefore(old, element_list1.item(i1));
                }
            }
            // add into the right hand and left hand
            if( right != null && !((Element)right).getAttribute("type").equals("dummy"))
            {
                alignToHand(right,tmp_elements);
                if(r_endings != null)
                    alignToHand(right,r_endings);
            }
            if( left != null && !((Element)left).getAttribute("type").equals("dummy"))
            {
                alignToHand(left,tmp_elements);
                if(r_endings != null)
                    alignToHand(left,l_endings);
            }
        }
    }
    
    /**
     * For each measure, right-hand (staff "1") and left-hand (staff "2") zero-length elements are
     * sorted by d-start and sequence. Barlines and endings are kept apart in barlines and later
     * passed to every hand that is not a dummy.
     */
    private void alignDirectionAndEtc_SeparateRevised(Document xmldoc1,exec_paramter pa)
    {
        Node nullnode = xmldoc1.createElement("nullnode");
        NodeList parts = xmldoc1.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++)
        {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            for(int i=0;i<measure_list.getLength();i++)
            {
                Node measure = measure_list.item(i);
                Node barlines = xmldoc1.createElement("tmp-barlines");
                Node tmp_elements = xmldoc1.createElement("tmp-elements");
                Node right = selectCNode(measure,"righthand",nullnode);
                if(right!=nullnode)
                {
                    moveDirEtcFromHandWithStaff(tmp_elements,right,"1");

                    
                    int num =0;
                    tmp_elements.getChildNodes();
                    
                    NodeList bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
                    if(bar_list.getLength()!=0)
                    {
                        for(int jj=0;jj<bar_list.getLength();jj++)
                        {
                            Node bar = bar_list.item(jj);
                            bar.getParentNode().removeChild(bar);
                            // Removing bar from tmp_elements shrinks the live list, so jj is
                            // stepped back to read the same slot again.
                            jj--;
                            barlines.appendChild(bar);
                        }
                    }
                    NodeList ending_list = ((Element) tmp_elements).getElementsByTagName("ending");
                    if(ending_list.getLength()!=0)
                    {
                        for(int jj=0;jj<ending_list.getLength();jj++)
                        {
                            Node ending = ending_list.item(jj);
                            ending.getParentNode().removeChild(ending);
                            jj--;
                            barlines.appendChild(ending);
                        }
                    }

                }

                NodeList element_list1 = tmp_elements.getChildNodes();
                for(int i1=0;i1 <element_list1.getLength()-1;i1++)
                {
                    Node min_n = element_list1.item(i1);

                    // Sort key: d-start steps are 500 apart and sequence+1 breaks ties inside one
                    // d-start, e.g. d-start 2 with sequence 15 gives 1000+500+16 = 1516. Ordering
                    // by d-start holds only while sequence stays under 499.
                    int min = Integer.parseInt(((Element)min_n).getAttribute("d-start"))*500+500;
                    String Snum_min = ((Element)min_n).getAttribute("sequence");
                    if(!Snum_min.equals(""))
                    {
                        min+=Integer.parseInt(Snum_min)+1;
                    }
                    // Barlines are shifted by 200: those with d-end "0" sort ahead of other
                    // elements at their d-start, the rest after them.
                    if(min_n.getNodeName().equals("barline")){
                        if(((Element)min_n).getAttribute("d-end").equals("0"))
                                min-=200;
                        else
                                min+=200;
                    }
                    int k=i1;

                    for(int j=i1+1;j<(element_list1.getLength());j++)
                    {

                        Node aj_n = element_list1.item(j);
                        int aj = Integer.parseInt(((Element)aj_n).getAttribute("d-start"))*500+500;
                        String Snum_aj1 = ((Element)aj_n).getAttribute("sequence");
                        if(!Snum_aj1.equals(""))
                        {
                            aj+=Integer.parseInt(Snum_aj1)+1;
                        }
                        if(aj_n.getNodeName().equals("barline")){
                            if(((Element)aj_n).getAttribute("d-end").equals("0"))
                                    aj-=200;
                            else
                                    aj+=200;
                        }
                        if(aj<min)
                        {
                            min=aj;
                            k=j;
                        } 

                    }
                    if(i1!=k)
                    {
                        Node old = tmp_elements.replaceChild(element_list1.item(i1), element_list1.item(k));
                        tmp_elements.insertBefore(old, element_list1.item(i1));
                    }
                }
                
                CleanRestMelody(right,pa);
                if( right != null && !((Element)right).getAttribute("type").equals("dummy"))
                {
                    alignToHand(right,tmp_elements);
                }
                Node left = selectCNode(measure,"lefthand",nullnode);
                if(left!=nullnode)
                {
                    moveDirEtcFromHandWithStaff(tmp_elements,left,"2");
                    NodeList bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
                    if(bar_list.getLength()!=0)
                    {
                        for(int jj=0;jj<bar_list.getLength();jj++)
                        {
                            Node bar = bar_list.item(jj);
                            bar.getParentNode().removeChild(bar);
                            jj--;
                            barlines.appendChild(bar);
                        }
                    }
                    NodeList ending_list = ((Element) tmp_elements).getElementsByTagName("ending");
                    if(ending_list.getLength()!=0)
                    {
                        for(int jj=0;jj<ending_list.getLength();jj++)
                        {
                            Node ending = ending_list.item(jj);
                            ending.getParentNode().removeChild(ending);
                            jj--;
                            barlines.appendChild(ending);
                        }
                    }
                }
                // element_list1 is the live child list of tmp_elements, so this second pass sorts
                // the left-hand elements together with whatever is still there from the right
                // hand.
                for(int i1=0;i1 <element_list1.getLength()-1;i1++)
                {
                    Node min_n = element_list1.item(i1);

                    int min = Integer.parseInt(((Element)min_n).getAttribute("d-start"))*500+500;
                    String Snum_min = ((Element)min_n).getAttribute("sequence");
                    if(!Snum_min.equals(""))
                    {
                        min+=Integer.parseInt(Snum_min)+1;
                    }
                    
                    if(min_n.getNodeName().equals("barline")){
                        if(((Element)min_n).getAttribute("d-end").equals("0"))
                                min-=200;
                        else
                                min+=200;
                    }
                    int k=i1;

                    for(int j=i1+1;j<(element_list1.getLength());j++)
                    {

                        Node aj_n = element_list1.item(j);
                        int aj = Integer.parseInt(((Element)aj_n).getAttribute("d-start"))*500+500;
                        String Snum_aj1 = ((Element)aj_n).getAttribute("sequence");
                        if(!Snum_aj1.equals(""))
                        {
                            aj+=Integer.parseInt(Snum_aj1)+1;
                        }
                        if(aj_n.getNodeName().equals("barline")){
                            if(((Element)aj_n).getAttribute("d-end").equals("0"))
                                    aj-=200;
                            else
                                    aj+=200;
                        }
                        if(aj<min)
                        {
                            min=aj;
                            k=j;
                        } 

                    }
                    if(i1!=k)
                    {
                        Node old = tmp_elements.replaceChild(element_list1.item(i1), element_list1.item(k));
                        tmp_elements.insertBefore(old, element_list1.item(i1));
                    }
                }
                // add into the right hand and left hand
                CleanRestMelody(left,pa);
                if( left != null && !((Element)left).getAttribute("type").equals("dummy") && ((Element)right).getAttribute("type").equals("dummy"))
                {
                    alignToHand(left,tmp_elements);
                }
                else 
                {
                    // When the checks above fail, the right hand takes the elements if TypeMelody
                    // is below 4, otherwise the left hand.
                    if(pa.TypeMelody<4)
                        alignToHand(right,tmp_elements);
                    else
                        alignToHand(left,tmp_elements);
                }
                if( right != null && !((Element)right).getAttribute("type").equals("dummy"))
                {
                    alignToHand(right,barlines);
                }
                if( left != null && !((Element)left).getAttribute("type").equals("dummy"))
                    alignToHand(left,barlines);
                
            }
        }
    }
    
    public void CleanRestMelody(Node hand , exec_paramter p)
    {
        // Rest-only melodies are kept when TypeMelody is above 4.
        if(p.TypeMelody>4)
            return;
        CleanRestMelody(hand);
    }
    public void CleanRestMelody(Node hand)
    {
        // remove melodies holding only rests, keeping at least one melody
        NodeList melodies =((Element)hand).getElementsByTagName("melody");
        // With zero or one melody nothing is removed.
        if(melodies.getLength()<=1)
            return;
        int rm_num =0;
        for(int i=0;i<melodies.getLength();i++)
        {
            Node melody = melodies.item(i);
            if(RestOnlyInHand(melody))
            {

                melody.getParentNode().removeChild(melody);
                // Removal shrinks the live melodies list, so i is stepped back to reread the same
                // slot.
                i--;
                rm_num++;
                

            }
            // Stops once one melody is left, so a hand never loses its last melody even if that
            // one is rest-only.
            if(melodies.getLength()==1)
                break;
        }
                
    }
    
    private boolean RestOnlyInHand(Node hand)
    {
        
        NodeList note_list = ((Element)hand).getElementsByTagName("note");
        NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
        // A melody counts as rest-only when it has as many rest elements as note elements and no
        // forward.
        if(note_list.getLength() == rest_list.getLength())
        {
            NodeList for_list = ((Element)hand).getElementsByTagName("forward");
            if(for_list.getLength() ==0)
                return true;
        }
        return false;
        
    }
    
    private boolean RestForwardOnlyInHand(Node hand)
    {
        
        NodeList note_list = ((Element)hand).getElementsByTagName("note");
        NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
        NodeList forw_list = ((Element)hand).getElementsByTagName("forward");
        if(note_list.getLength() == rest_list.getLength()+forw_list.getLength())
        {
            return true;
        }
        return false;
        
    }
    
    private void moveDirEtcFromHandWithStaff(Node tmp_elements,Node hand,String staff)
    {
        boolean only_braline_ending=false;
        
        NodeList src_melody_list = hand.getChildNodes();
        for(int j=0;j<src_melody_list.getLength();j++)
        {
            Node melody = src_melody_list.item(j);
            if(!melody.getNodeName().equals("melody"))
                continue;
            NodeList src_elemets_list = melody.getChildNodes();
            for(int i=0;i<src_elemets_list.getLength();i++)
            {
                Node src_element = src_elemets_list.item(i);
                if(src_element.getNodeName().equals("#text"))
                    continue;
                if(src_element.getNodeName().equals("backup"))
                    continue;

                if(only_braline_ending)
                {
                    String src_name = src_element.getNodeName();
                    if(!src_name.equals("barline") && !src_name.equals("ending"))
                        continue;
                }
                
                NodeList stfs = ((Element)src_element).getElementsByTagName("staff");
                // Elements carrying a staff child are taken only for the given staff; elements
                // without one are taken for every staff.
                if(stfs.getLength()!=0 && !staff.equals(stfs.item(0).getFirstChild().getNodeValue()))
                        continue;
                
                // Elements with no d-start are left in place.
                String ds = ((Element)src_element).getAttribute("d-start");
                if(ds == null || ds.length()==0)
                    continue;
                int Dstart=Integer.parseInt(ds);
                int Dend=Integer.parseInt(((Element)src_element).getAttribute("d-end"));
                // Only zero-length elements (d-start equal to d-end) are moved; d-end must parse
                // whenever d-start is present.
                if(Dstart != Dend)
                    continue;

                // Elements holding an sfz stay in the melody.
                Node sfz = selectCNode(src_element,"sfz",null);
                if(sfz==null)
                {
                    src_element.getParentNode().removeChild(src_element);
                    tmp_elements.appendChild(src_element);
                    // Moving src_element out of the melody shrinks the live child list, so i is
                    // stepped back.
                    i--;
                }
            }
        }


    }
    
    

// Rearranges the score's elements within a hand, moving barlines, directions and other
// elements into the melodies and aligning them by their start positions.

    /**
     * Collects zero-length elements (d-start equal to d-end) from every melody of the hand into
     * tmp_elements, so alignToHand can later put them back at their start positions. Elements
     * holding an sfz child stay where they are.
     */
    private void moveDirEtcFromHand(Node tmp_elements,
				   Node hand){

	boolean only_braline_ending = false;

	NodeList src_melody_list = hand.getChildNodes();

	for(int j = 0; j < src_melody_list.getLength(); j++){
	    Node melody = src_melody_list.item(j);
	    if(melody.getNodeName().equals("melody")){

		NodeList src_elemets_list = melody.getChildNodes();

		for(int i = 0; i < src_elemets_list.getLength(); i++){
		    Node src_element = src_elemets_list.item(i);
		    if(src_element.getNodeName().equals("#text") ||
		       src_element.getNodeName().equals("backup")){
			continue;
		    }
		    if(only_braline_ending){
			String src_name = src_element.getNodeName();
			if(src_name.equals("barline") || src_name.equals("ending")){
			}else{
			    continue;
			}
		    }
		    // Elements without a d-start are left in their melody. Any element that has one must
		    // also carry a numeric d-end, or parseInt throws.
		    String ds = ((Element)src_element).getAttribute("d-start");

		    if(ds == null || ds.length() == 0){
			continue;
		    }
		    
		    int Dstart = Integer.parseInt(ds);
		    int Dend = Integer.parseInt(((Element)src_element).getAttribute("d-end"));
		    if(Dstart  != Dend){
			continue;
		    }
		    Node sfz = selectCNode(src_element,"sfz",null);
		    if(sfz == null){
			// Moving the node shrinks the live child list, so i is stepped back to avoid skipping
			// the next sibling.
			src_element.getParentNode().removeChild(src_element);
			tmp_elements.appendChild(src_element);
			i--;
		    }
		}
	    }
	}
    }



    /**
     * Places each element of tmp_elements before the melody element with the same d-start, then
     * tidies barlines. A tmp_elements named "tmp-barlines" is deep-cloned per melody, so every
     * melody gets its own copy. Any other container is consumed as elements move out of it.
     */
    private void alignToHand(Node hand,
			     Node tmp_elements){

	Node element,n_elem,ele,bar,Next_Node;
	NodeList list_in_melody,list_ele_in_beam_group,bar_list;
	int max_Dstart;

	int num1 = 0;

	NodeList tmp_elemets_list = tmp_elements.getChildNodes();
	// Nothing to place when the container holds only whitespace text or nothing at all.
	if(tmp_elemets_list.getLength() == 0){
	    return;
	}

	for(int n1 = 0; n1 < tmp_elemets_list.getLength(); n1++){
	    if(!tmp_elemets_list.item(n1).getNodeName().equals("#text")){
		num1++;
	    }
	}
	if(num1 == 0){
	    return ;
	}

	// The nullnode is never attached to the tree. It is only the fallback passed to selectCNode
	// and compared by identity to tell whether a barline has a repeat-forward child.
	Node nullnode = xmldoc.createElement("nullnode");

	NodeList tmp_melody_list = 
	    ((Element)hand).getElementsByTagName("melody");
	
	((Element)hand.getParentNode()).getAttribute("number");

	// After the melody loop this still refers to the last melody, which receives all leftovers
	// below.
	Node n_melody = null;
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){

	    n_melody = tmp_melody_list.item(i1);
	    list_in_melody = n_melody.getChildNodes();

	    max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){

		Node elements = tmp_elements.cloneNode(true);

		tmp_elemets_list = elements.getChildNodes();
		//Remove endings to distribute
		if(i1 != 0){
		    // Only the first melody keeps the endings; later melodies get clones without them.
		    for(int ii = 0; ii < tmp_elemets_list.getLength(); ii++){
			Node end = tmp_elemets_list.item(ii);
			if(end.getNodeName().equals("ending")){
			    end.getParentNode().removeChild(end);
			    ii--;
			}
		    }
		}
	    }
	    else{
		// This list is live on the container itself. An element moved into one melody is gone for
		// every later melody, so it lands in the first melody with a matching start.
		tmp_elemets_list = tmp_elements.getChildNodes();
	    }

	    for(int j1 = 0; j1 < list_in_melody.getLength(); j1++){
		element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") ||
		   element.getNodeName().equals("backup")){
		    continue;
		}
		if(element.getNodeName().equals("beam-group")){

		    list_ele_in_beam_group = element.getChildNodes();
		    for(int j2 = 0; j2 < list_ele_in_beam_group.getLength(); j2++){
			ele = list_ele_in_beam_group.item(j2);
			if(ele.getNodeName().equals("#text") ||
			   ele.getNodeName().equals("duration") ||
			   ele.getNodeName().equals("backup") ){
			    continue;
			}
		
			// Every non-skipped beam-group child and every temp element must carry a numeric
			// d-start, or parseInt throws.
			int Dstart = Integer.parseInt(((Element)ele).getAttribute("d-start"));
			
			for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			    n_elem = tmp_elemets_list.item(k1);
			    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			    
			    if(Dstart == N_Dstart ){
			    max_Dstart = Dstart;
				if(n_elem.getNodeName().equals("barline") &&
				   !(tmp_elements.getNodeName().equals("tmp-barlines"))){

				    System.out.println("///////////// (j2,k1) = (" + j2 + "," + k1 + "), n_elem = " + n_elem.getNodeName());
				    Node t_elem = n_elem.cloneNode(true);
				    element.insertBefore(t_elem,ele);
				    // Inserting before ele shifts it one index later in the live list. The
				    // increment keeps j2 on ele instead of revisiting it.
				    j2++;
				}else{
				    n_elem.getParentNode().removeChild(n_elem);
				    element.insertBefore(n_elem,ele);
				    // The moved node left tmp_elemets_list, so the same index now holds the next
				    // candidate.
				    k1--;
				    j2++;
				}
			    }
			}
		    }

		}
		else{
		    
		    String ds = ((Element)element).getAttribute("d-start");
		    if(ds == null || ds.length() == 0){
			continue;
		    }
		    int Dstart = Integer.parseInt(ds);

		    for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			n_elem = tmp_elemets_list.item(k1);
			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			if(Dstart  == N_Dstart){
			    max_Dstart = Dstart;
			    if(n_elem.getNodeName().equals("barline") &&
			       !(tmp_elements.getNodeName().equals("tmp-barlines"))){
				// Outside "tmp-barlines", barlines are copied rather than moved, so each melody
				// gets one and the original remains for the leftover step.
				Node t_elem = n_elem.cloneNode(true);
				n_melody.insertBefore(t_elem,element);
				j1++;
			    }else{
				n_elem.getParentNode().removeChild(n_elem);
				n_melody.insertBefore(n_elem,element);
				k1--;
				j1++;
			    }
			}
		    }
		}
	    }

	    // Append copies of barlines that start after the last aligned element
	    for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
		n_elem = tmp_elemets_list.item(k1);
		if(n_elem != null && n_elem.getNodeName() != null && 
		   !n_elem.getNodeName().equals("#text")){
		    if(n_elem.getNodeName().equals("barline") &&
		       !tmp_elements.getNodeName().equals("tmp-barlines")){
			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			// max_Dstart is the start of the last match in this melody. With matches at 0 and 480,
			// a barline starting at 960 is appended at the end.
			if(N_Dstart > max_Dstart){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.appendChild(t_elem);
			}
		    }
		}
	    }
	}

	// Move the remaining elements into the last melody
	int n_dir = 0;
	// tmp_elemets_list still refers to the list from the last melody iteration. For "tmp-barlines"
	// that is the last melody's clone, not tmp_elements.
	for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
	    n_elem = tmp_elemets_list.item(k1);
	    
	    if(n_elem != null && n_elem.getNodeName() != null && 
	       !n_elem.getNodeName().equals("#text")){
		if(n_elem.getNodeName().equals("direction")){
		    n_dir++;
		}
	    }
	}
	
	int nd = 0;
	for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
	    n_elem = tmp_elemets_list.item(k1);
	    
	    if(n_elem != null && n_elem.getNodeName() != null && 
	       !n_elem.getNodeName().equals("#text")){
		// the barlines cloned into every melody above stay out of the leftovers
		if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines")) continue;
		if(n_elem.getNodeName().equals("direction")){
		    // A direction must have a first child, or this throws. Its value is compared with
		    // "stop".
		    String nds = n_elem.getFirstChild().getNodeValue();
		    
		    // A single direction, or rm_direction 0, moves every direction to the last melody.
		    // With an odd count above one, only the first "stop" direction is kept, and the others
		    // are deleted when rm_direction is 1. With an even count above one and rm_direction
		    // not 0, directions stay in the container.
		    if(n_dir == 1 || parameter.rm_direction == 0){
			n_elem.getParentNode().removeChild(n_elem);
			n_melody.appendChild(n_elem);
			nd++;
			k1--;
		    }else if(n_dir % 2 == 1){
			if(nds.equals("stop") && nd == 0){
			    n_elem.getParentNode().removeChild(n_elem);
			    n_melody.appendChild(n_elem);
			    nd++;
			}else{
			    if(parameter.rm_direction == 1){
				n_elem.getParentNode().removeChild(n_elem);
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

	// Remove unneeded barlines

	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
	    n_melody = tmp_melody_list.item(i1);
	    // This list is live and includes barlines nested in beam-groups. Each removal shrinks it,
	    // hence j2--.
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		// Repeat-forward barlines survive only in the first melody and all others only in the
		// last. With three melodies, a plain barline remains only in melody index 2.
		if(repeat != nullnode){
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{
		    if(i1 != (tmp_melody_list.getLength()-1)){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	}
	
	// Move repeat-forward barlines before a preceding element that starts where they end
	for(int i1 = (tmp_melody_list.getLength()-1); i1 >= 0; i1--){
	    n_melody = tmp_melody_list.item(i1);
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");

		    // The previous sibling is cast to Element, so it must not be a text node.
		    Node Pre_Node = bar.getPreviousSibling();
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

	// Move a following element that ends where a barline without repeat starts before that barline

	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
            n_melody = tmp_melody_list.item(i1);
            bar_list = ((Element)n_melody).getElementsByTagName("barline");
            if(bar_list.getLength() == 0){
                continue;
            }
            for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Next_Node = bar.getNextSibling();
		
		    if(Next_Node != null){
			String Next_End = ((Element)Next_Node).getAttribute("d-end");
			// When the following element ends where the barline starts, the two swap places. For
			// example, a barline at 960 followed by an element with d-end 960 ends up after that
			// element.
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
     * Variant of alignToHand. It has no early return on an empty container and does not remove
     * endings for later melodies. It also handles leftovers inside the melody loop, so a consumed
     * container's leftovers go to the first melody.
     */
    private void alignToHandBUG(Node hand,
			     Node tmp_elements){

	Node element,n_elem,ele,bar;
	NodeList list_in_melody,list_ele_in_beam_group,bar_list;
	int max_Dstart;

	Node nullnode = xmldoc.createElement("nullnode");

	NodeList tmp_elemets_list = null;

	NodeList tmp_melody_list = 
	    ((Element)hand).getElementsByTagName("melody");
	
	((Element)hand.getParentNode()).getAttribute("number");
System.out.print("start");
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){

	    Node n_melody = tmp_melody_list.item(i1);
	    list_in_melody = n_melody.getChildNodes();

System.out.println("    mmmmmmmmmmmmmmmm (" + i1 + "," + tmp_melody_list.getLength() + ") num_ele_in_melody = " + list_in_melody.getLength());

	    max_Dstart = 0;
	    if(tmp_elements.getNodeName().equals("tmp-barlines")){

		Node elements = tmp_elements.cloneNode(true);

		tmp_elemets_list = elements.getChildNodes();
	    }
	    else{
		tmp_elemets_list = tmp_elements.getChildNodes();
	    }

	    for(int j1 = 0; j1 < list_in_melody.getLength(); j1++){
		element = list_in_melody.item(j1);
		if(element.getNodeName().equals("#text") ||
		   element.getNodeName().equals("backup")){
		    continue;
		}
		if(element.getNodeName().equals("beam-group")){

		    list_ele_in_beam_group = element.getChildNodes();
		    for(int j2 = 0; j2 < list_ele_in_beam_group.getLength(); j2++){
			ele = list_ele_in_beam_group.item(j2);
			if(ele.getNodeName().equals("#text") ||
			   ele.getNodeName().equals("duration") ||
			   ele.getNodeName().equals("backup") ){
			    continue;
			}
		
			int Dstart = Integer.parseInt(((Element)ele).getAttribute("d-start"));
			
			for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			    n_elem = tmp_elemets_list.item(k1);
			    int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			    
			    if(Dstart == N_Dstart ){
			    max_Dstart = Dstart;
				if(n_elem.getNodeName().equals("barline") &&
				   !(tmp_elements.getNodeName().equals("tmp-barlines"))){

				    System.out.println("///////////// (j2,k1) = (" + j2 + "," + k1 + "), n_elem = " + n_elem.getNodeName());
				    Node t_elem = n_elem.cloneNode(true);
				    element.insertBefore(t_elem,ele);
				    j2++;
				}else{
				    n_elem.getParentNode().removeChild(n_elem);
				    element.insertBefore(n_elem,ele);
				    k1--;
				    j2++;
				}
			    }
			}
		    }

		}
		else{
		String ds = ((Element)element).getAttribute("d-start");

System.out.println("##=x=x=## In alignToHand (" + i1 + "," + j1 + ")   src_element = " + element.getNodeName() + ", ds = " + ds + ", num_tmp_ele = " + tmp_elemets_list.getLength());

		if(ds != null && ds.length() != 0){
		    int Dstart = Integer.parseInt(ds);
		    
		    for(int k1 = 0; k1 < tmp_elemets_list.getLength(); k1++){
			n_elem = tmp_elemets_list.item(k1);
			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));

System.out.println("NodeName(i1=" + i1 + ",k1=" + k1 + ",j1=" + j1 + ") " + "<" + Dstart + "," + N_Dstart + "> " + hand.getNodeName() + " = " + n_elem.getNodeName() + ", num_melody = " + tmp_melody_list.getLength());				

			if(Dstart  == N_Dstart){
			    max_Dstart = Dstart;
			    if(n_elem.getNodeName().equals("barline") &&
			       !(tmp_elements.getNodeName().equals("tmp-barlines"))){
				Node t_elem = n_elem.cloneNode(true);
				n_melody.insertBefore(t_elem,element);
				j1++;
			    }else{
				n_elem.getParentNode().removeChild(n_elem);
				n_melody.insertBefore(n_elem,element);
				k1--;
				j1++;
			    }
			}
		    }
		}
		}
	    }

	    int n_dir = 0;
	    for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
		n_elem = tmp_elemets_list.item(k1);
		
		if(n_elem != null && n_elem.getNodeName() != null && 
		   !n_elem.getNodeName().equals("#text")){
		    if(n_elem.getNodeName().equals("direction")){
			n_dir++;
		    }
		}
	    }
	    
	    int nd = 0;
	    for(int k1 = 0; k1 < tmp_elemets_list.getLength();k1++){
		n_elem = tmp_elemets_list.item(k1);
		
		if(n_elem != null && n_elem.getNodeName() != null && 
		   !n_elem.getNodeName().equals("#text")){
		    if(n_elem.getNodeName().equals("barline") &&
		       !tmp_elements.getNodeName().equals("tmp-barlines")){

			int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("d-start"));
			if(N_Dstart > max_Dstart){
			    Node t_elem = n_elem.cloneNode(true);
			    n_melody.appendChild(t_elem);
			}
		    }
		    else if(n_elem.getNodeName().equals("direction")){
			String nds = n_elem.getFirstChild().getNodeValue();

			// The direction is detached before the checks. In this variant a direction that is not
			// appended is dropped regardless of rm_direction.
			n_elem.getParentNode().removeChild(n_elem);
			
			if(n_dir == 1 || parameter.rm_direction == 0){
			    n_melody.appendChild(n_elem);
			    nd++;
			    k1--;
			}else{
			    if(n_dir % 2 == 1){
				if(nds.equals("stop") && nd == 0){
				    n_melody.appendChild(n_elem);
				    nd++;
				}else{
				    if(parameter.rm_direction == 1 && nds.equals("stop") && nd == 0){
					n_elem.getParentNode().removeChild(n_elem);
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
	}
	// Remove unneeded barlines
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
	    Node n_melody = tmp_melody_list.item(i1);
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    if(i1 != 0){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}else{
		    if(i1 != (tmp_melody_list.getLength()-1)){
			bar.getParentNode().removeChild(bar);
			j2--;
		    }
		}
	    }
	}
	
	// Move repeat-forward barlines before a preceding element that starts where they end
	for(int i1 = (tmp_melody_list.getLength()-1); i1 >= 0; i1--){
	    Node n_melody = tmp_melody_list.item(i1);
	    bar_list = ((Element)n_melody).getElementsByTagName("barline");
	    if(bar_list.getLength() == 0){
		continue;
	    }
	    for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
		Node repeat = selectCNode(bar, "repeat-forward", nullnode);
		if(repeat != nullnode){
		    String Cur_End = ((Element)bar).getAttribute("d-end");

		    Node Pre_Node = bar.getPreviousSibling();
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

	// Move a following element that ends where a barline without repeat starts before that barline
	for(int i1 = 0; i1 < tmp_melody_list.getLength(); i1++){
            Node n_melody = tmp_melody_list.item(i1);
            bar_list = ((Element)n_melody).getElementsByTagName("barline");
            if(bar_list.getLength() == 0){
                continue;
            }
            for(int j2 = 0; j2 < bar_list.getLength(); j2++){
		bar = bar_list.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat == nullnode){
		    String Cur_Start = ((Element)bar).getAttribute("d-start");
		    Node Next_Node = bar.getNextSibling();
		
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

	
	/**********************************************************************************
	* 和音内の音符の並び替え
	*  Operation;和音中の音符位置の入れ替え
	***********************************************************/
	private void arrangeNoteOrderInChord( Document xmldoc , exec_paramter para ){
		
		// Detached element used as the not-found marker for selectCNode, compared by identity. It
		// is never added to the tree.
		Node nullnode = xmldoc.createElement("nullnode");

	    NodeList part_list = xmldoc.getElementsByTagName("part");
	    for( int i=0 ; i<part_list.getLength() ; i++ ){
	    	Node part = part_list.item(i);
	    	NodeList measure_list = ((Element)part).getElementsByTagName("measure");
	    	for( int j=0 ; j<measure_list.getLength() ; j++ ){
	    		Node measure = measure_list.item(j);
	    		NodeList chord_list = ((Element)measure).getElementsByTagName("chord");
	    		int pitch=0,n=0;
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			int min , max;
	    			Node PChord = chord.getParentNode();

	    			//chord_order 2:常に高い音から　0:右手の和音のみ高い音から　それ以外:低い音から
	    			if( para.chord_order == 2 || (para.chord_order == 0 &&
							(chord.getParentNode().getParentNode().getNodeName().equals("righthand") ||
			    		      chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") ||
			    	          chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand")))){
	    				// Selection sort over the live note list. It stops one before the end
	    				// because the last note has nothing left to compare with.
	    				for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
			    			Node note_i = note_list.item(l);
			    			// Only notes whose parent is this chord are sorted. Notes nested
			    			// deeper inside the chord keep their place.
			    			if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
				    			max = getAverageNotePitch( note_i ); 
				    			int max_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);				    				
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					// This branch picks the highest average pitch, so notes
				    					// end up ordered high to low.
				    					if( u > max ){
				    						max = u;
				    						max_l = m;
				    					}				    					
				    				}
				    			}
				    			// Swaps two notes. The note at l takes the chosen note's place,
				    			// then the removed chosen note goes before whatever the live list
				    			// now holds at l, so it ends up at position l.
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(max_l) );
				    			chord.insertBefore( old , note_list.item(l) );				    			
			    			}
			    		}				
	    			}
	    			else{
		    			for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
		    				Node note_i = note_list.item(l);
		    				if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
		    					min = getAverageNotePitch( note_i ); 
				    			int min_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					// This branch picks the lowest average pitch, so notes end
				    					// up ordered low to high.
				    					if( u < min ){
				    						min = u;
				    						min_l = m;
				    					}				    					
				    				}
				    			}
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(min_l) );
				    			chord.insertBefore( old , note_list.item(l) );
		    				}
		    			}
	    			}
	    			
					int num_note = note_list.getLength();	
					//grace_e : grace-e要素内の和音
					boolean grace_e = false;
					if( chord.getParentNode().getNodeName().equals("grace-e") )grace_e = true;
					
					int i_num = 0;
					int g_num = 0;
					for( int m=0 ; m<num_note ; m++ ){
						Node note = note_list.item(m);
						Node p_note = note.getParentNode();
						if( p_note.getNodeName().equals("chord")){
							// A chord directly inside grace-e numbers its notes with its own
							// counter. In other chords, notes of a nested chord whose parent is
							// grace-e get no c-seq.
							if( grace_e ){
					    		((Element)note).setAttribute("c-seq",String.valueOf(g_num));
					    		g_num++;						
							}
							else if( !p_note.getParentNode().getNodeName().equals("grace-e") ){
					    		((Element)note).setAttribute("c-seq",String.valueOf(i_num));
					    		i_num++;
					    	}
						}
					}
					// c-num is the count of notes given a c-seq, which can be less than num_note.
					if( grace_e )((Element)chord).setAttribute("c-num",String.valueOf(g_num));
					else ((Element)chord).setAttribute("c-num",String.valueOf(i_num));
	    		}
	    		
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			Node rmed_artic = null;
	    			Node rmed_time = null;
	    			Node rmed_tuplet = null;
	    			String seq = "";
	    			
	    			NodeList artics = ((Element)chord).getElementsByTagName("articulations");
	    			Node[] artic_array = null;
	    			if( artics.getLength() != 0 ){
	    				artic_array = new Node[artics.getLength()];
	    				for( int l=0 ; l<artic_array.length ; l++ )artic_array[l] = null;
	    			}
	    			int l=0;
	    			
 	    			for( int m=0 ; m<note_list.getLength() ; m++ ){
		    			Node note = note_list.item(m);
		    			if( seq.equals("") )seq = ((Element)note).getAttribute("sequence");
		    			
		    			Node artic = selectCNode( note , "articulations" , nullnode );
		    			if( artic != nullnode ){
		    				String trem = ((Element)artic).getAttribute("tremolo-type");
		    				String harm = ((Element)artic).getAttribute("harmonic-type");
		    				if( trem.equals("tremolo-single")){
		    					//単のtremolo 子要素の数を取得
		    					NodeList ele_s = artic.getChildNodes();
		    					int count=0;
		    					for( int l1=0 ; l1<ele_s.getLength() ; l1++ ){
		    						String name = ele_s.item(l1).getNodeName();
		    						if( !name.equals("#text") && !name.equals("artticulation-dummy") &&
		    							!name.equals("tremolo-single")){
		    							count++;
		    						}
		    					}
		    					// A tremolo-single with no other articulation stays on its note.
		    					// rmed_artic is reset, so the merge below runs only if a later
		    					// note yields a removed articulations.
		    					if( count == 0 ){
		    						rmed_artic = null;
		    					}
		    					else{
 		    						//tremoloを別のarticulationsに移す
			    					Node tremolo = selectCNode( artic , "tremolo-single" , nullnode );
			    					// The tremolo is split into its own articulations before the
			    					// old one, so it stays on this note while the rest moves to
			    					// the first note.
			    					Node rm_tremolo = artic.removeChild(tremolo);
			    					Node artic_tremolo = xmldoc.createElement("articulations");
			    					artic_tremolo.appendChild(rm_tremolo);
			    					((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
			    					artic.getParentNode().insertBefore(artic_tremolo,artic);
			    					//元のarticulationsからtremolo情報を削除
			    					((Element)artic).removeAttribute("tremolo-type");
			    					rmed_artic = artic.getParentNode().removeChild(artic);
		    					}
		    				}    		 
		    				else if( harm.equals("artificial-harmonic") ){
		    					// artificial-harmonicのarticulationsは残す
		    					;
		    				}	 
		    				else{
		    					rmed_artic = artic.getParentNode().removeChild(artic);
		    				}
		    			}
		    			
		    			Node time = selectCNode( note , "time-modification" , nullnode );
		    			// Only the last time-modification and tuplet taken survive, and the first
		    			// note's own are removed too. Example: three notes each with a tuplet
		    			// leave one tuplet, the third note's, at the start of the first note.
		    			if( time != nullnode )rmed_time = time.getParentNode().removeChild(time);
		    			
		    			Node tuplet = selectCNode( note , "tuplet" , nullnode );
		    			if( tuplet != nullnode )rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
		    			
		    		    // artic_array holds every articulations taken off a note, in note order. l
		    		    // counts them and is reused in the merge loop.
		    		    if( rmed_artic != null && artic != nullnode ){
		    		    	artic_array[l] = rmed_artic;
		    		    	l++;
		    		    }
		    		}
 	    					    				
 	    			if( rmed_artic != null ){
 	    				Node artic_append = note_list.item(0);

 	    				Node artic = selectCNode( artic_append , "articulations" , nullnode );
 	    				// When the first note kept no articulations, only the last removed one is
 	    				// inserted and the rest of artic_array is not used.
 	    				if( artic == nullnode ){
 	    					Node first = artic_append.getFirstChild();
 	    					first.getParentNode().insertBefore(rmed_artic,first);
 	    				}
 	    				else{	
 	    		 			for( l=0 ; l<artic_array.length ; l++ ){
 	    		 				if( artic_array[l] == null )break;
 	    		 				
 	    		 				// One dummy articulation is removed for each articulations merged
 	    		 				// in.
 	    		 				NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
 	    		 				if( arti_dummys.getLength() != 0 )arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
 	    		 				
 	    		 				NodeList ch_artic_s = artic_array[l].getChildNodes();
		    					for( int m=0 ; m<ch_artic_s.getLength() ; m++ ){
		    						artic.appendChild(ch_artic_s.item(m));
		    						// appendChild moves the child out of this live list, so m is
		    						// stepped back to stay at zero until the list is empty.
		    						// Without this every second child would be skipped.
		    						m--;
		    					}
		    					
		    					// Non-empty attributes named in artic_type are copied across, so a
		    					// later articulations overwrites the same attribute set by an
		    					// earlier one.
		    					for( int m=0 ; m<artic_type.length ; m++ ){
		    						String atype = ((Element)artic_array[l]).getAttribute(artic_type[m]);
			 							if( !atype.equals("") )((Element)artic).setAttribute(artic_type[m],atype);
		    						}
 	    		 			}
 	    				}
 	    			}
 	    			
 	    			if( rmed_time != null ){
 	    				Node time_append = note_list.item(0);
 	    				Node first = time_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_time,first);
 	    			}

 	    			if( rmed_tuplet != null ){
 	    				Node tuplet_append = note_list.item(0);
 	    				Node first = tuplet_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_tuplet,first);
 	    			}
 	    			
 	    			//上弓／下弓を和音の最初の音符へ移す
 	    			for( int m=0 ; m<bows_type.length ; m++ ){
 	    				NodeList bows = ((Element)chord).getElementsByTagName(bows_type[m]);
 	    				if( bows.getLength() > 0 ){
 	    	    			NodeList notes = ((Element)chord).getElementsByTagName("note");
 	    	    			Node note_1st =  notes.item(0);
 	    	    			Node bow = bows.item(0);
 	    	    			// Assumes the bow sits in a technical element that is a direct child
 	    	    			// of a note.
 	    	    			Node note_bow = bow.getParentNode().getParentNode();
 	    	    			if( !note_bow.isSameNode(note_1st)){
 	    	    				Node tech = bow.getParentNode();//technical要素
 	    	    				// CountElement ignores only text nodes. When the bow is the sole
 	    	    				// child, the whole technical is moved; otherwise the bow alone
 	    	    				// goes into a new technical on the first note.
 	    	    				if( CountElement(tech) == 1 ){	   // technicalの子要素は１つ(上下弓）のみ　
 	    	    					tech.getParentNode().removeChild(tech);
 	    	    					note_1st.appendChild(tech);
 	    	    				}
 	    	    				else{
 	    	    					Node tech_1st = xmldoc.createElement("technical");
 	    	    					note_1st.appendChild(tech_1st);
 	    	    					bow.getParentNode().removeChild(bow);
 	    	    					tech_1st.appendChild(bow);
 	    	    				}
 	    	    				// At most one bow is moved per chord. A bow already on the first
 	    	    				// note does not stop the search.
 	    	    				break;
 	    	    			}
 	    	    		}
 	    			}
	    		}
	        }
	     }	
	}
  
	private String bows_type[] = { "up-bow" , "down-bow" };
	private int CountElement( Node tech ){
		int num=0;
		NodeList els = tech.getChildNodes();
		for( int l1=0 ; l1<els.getLength() ; l1++ ){
			if( !els.item(l1).getNodeName().equals("#text"))num++;
		}
		return num;
	}

	private String artic_type[] = { "stc-type" , "harmonic-type" , "tremolo-type" };
	
	/**
	 * The branches here are inverted: the first branch sorts low to high. Every note under the
	 * chord, nested ones included, gets c-seq equal to its list index, and c-num is the full
	 * count.
	 */
	private void arrangeNoteOrderInChord_org( Document xmldoc , exec_paramter para ){
		
		Node nullnode = xmldoc.createElement("nullnode");

	    NodeList part_list = xmldoc.getElementsByTagName("part");
	    for( int i=0 ; i<part_list.getLength() ; i++ ){
	    	Node part = part_list.item(i);
	    	NodeList measure_list = ((Element)part).getElementsByTagName("measure");
	    	for( int j=0 ; j<measure_list.getLength() ; j++ ){
	    		Node measure = measure_list.item(j);
	    		NodeList chord_list = ((Element)measure).getElementsByTagName("chord");
	    		int pitch=0,n=0;
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			int min , max;

	    			Node PChord = chord.getParentNode();
	    			//chord_order 2:常に高い音から　0:右手の和音のみ高い音から　それ以外:低い音から
	    			if( para.chord_order != 2 && (para.chord_order != 0 ||
	    					!chord.getParentNode().getParentNode().getNodeName().equals("righthand") &&
		    			    !chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") &&
			    			! chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))){
	    				for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
			    			Node note_i = note_list.item(l);
			    			if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
				    			min = getAverageNotePitch( note_i ); 
				    			int min_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);				    				
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					if( u < min ){
				    						min = u;
				    						min_l = m;
				    					}				    					
				    				}
				    			}
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(min_l) );
				    			chord.insertBefore( old , note_list.item(l) );				    			
			    			}
			    		}				
	    			}
	    			else{
		    			for( int l=0 ; l<note_list.getLength()-1 ; l++ ){
		    				Node note_i = note_list.item(l);
		    				if( note_i.getParentNode().getParentNode().isSameNode(PChord)){
		    					max = getAverageNotePitch( note_i ); 
				    			int max_l = l;
				    			for( int m=l+1 ; m<note_list.getLength() ; m++ ){
				    				Node note_j = note_list.item(m);
				    				if( note_j.getParentNode().getParentNode().isSameNode(PChord)){
				    					int u = getAverageNotePitch( note_j ); 
				    					if( u > max ){
				    						max = u;
				    						max_l = m;
				    					}				    					
				    				}
				    			}
				    			Node old = chord.replaceChild( note_list.item(l) , note_list.item(max_l) );
				    			chord.insertBefore( old , note_list.item(l) );
		    				}
		    			}
	    			}
	    			
					int num_note = note_list.getLength();	
					
					for( int m=0 ; m<num_note ; m++ ){
						Node note = note_list.item(m);
	    				((Element)note).setAttribute("c-seq",String.valueOf(m));
	    				((Element)chord).setAttribute("c-num",String.valueOf(num_note));
					}
	    		}
	    		
	    		for( int k=0 ; k<chord_list.getLength() ; k++ ){
	    			Node chord = chord_list.item(k);
	    			NodeList note_list = ((Element)chord).getElementsByTagName("note");
	    			Node rmed_artic = null;
	    			Node rmed_time = null;
	    			Node rmed_tuplet = null;
	    			String seq = "";
	    			
 	    			for( int m=0 ; m<note_list.getLength() ; m++ ){
		    			Node note = note_list.item(m);
		    			if( seq.equals("") )seq = ((Element)note).getAttribute("sequence");
						
		    			Node artic = selectCNode( note , "articulations" , nullnode );
		    			if( artic != nullnode ){
		    				String trem = ((Element)artic).getAttribute("tremolo-type");
		    				if( trem.equals("tremolo-single")){
		    					//単のtremolo 子要素の数を取得
		    					NodeList ele_s = artic.getChildNodes();
		    					int count=0;
		    					for( int l1=0 ; l1<ele_s.getLength() ; l1++ ){
		    						String name = ele_s.item(l1).getNodeName();
		    						if( !name.equals("#text") && !name.equals("artticulation-dummy") &&
		    							!name.equals("tremolo-single")){
		    							count++;
		    						}
		    					}
		    					if( count == 0 ){
		    						rmed_artic = null;
		    					}
		    					else{
 		    						//tremoloを別のarticulationsに移す
			    					Node tremolo = selectCNode( artic , "tremolo-single" , nullnode );
			    					Node rm_tremolo = artic.removeChild(tremolo);
			    					Node artic_tremolo = xmldoc.createElement("articulations");
			    					artic_tremolo.appendChild(rm_tremolo);
			    					((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
			    					artic.getParentNode().insertBefore(artic_tremolo,artic);
			    					//元のarticulationsからtremolo情報を削除
			    					((Element)artic).removeAttribute("tremolo-type");
			    					rmed_artic = artic.getParentNode().removeChild(artic);
		    					}
		    				}    		 
		    				else{
		    					rmed_artic = artic.getParentNode().removeChild(artic);
		    				}
		    			}
		    			
		    			Node time = selectCNode( note , "time-modification" , nullnode );
		    			if( time != nullnode )rmed_time = time.getParentNode().removeChild(time);
		    			
		    			Node tuplet = selectCNode( note , "tuplet" , nullnode );
		    			if( tuplet != nullnode )rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
		    		}
 	    					    				
 	    			if( rmed_artic != null ){
 	    				Node artic_append = note_list.item(0);
 	    				Node artic = selectCNode( artic_append , "articulations" , nullnode );
 	    				if( artic == nullnode ){
 	    					Node first = artic_append.getFirstChild();
 	    					first.getParentNode().insertBefore(rmed_artic,first);
 	    				}
 	    				else{
 	    	 				NodeList ch_artic_s = rmed_artic.getChildNodes();
		    				for( int m=0 ; m<ch_artic_s.getLength() ; m++ ){
		    					artic.appendChild(ch_artic_s.item(m));
		    				}		    		 			
 	    				}
 	    			}
 	    			
 	    			if( rmed_time != null ){
 	    				Node time_append = note_list.item(0);
 	    				Node first = time_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_time,first);
 	    			}

 	    			if( rmed_tuplet != null ){
 	    				Node tuplet_append = note_list.item(0);
 	    				Node first = tuplet_append.getFirstChild();
 	    				first.getParentNode().insertBefore(rmed_tuplet,first);
 	    			}
	    		}
	        }
	     }
	}
	
	/**************************************************************************
	 * make chords on each beam-group	
	 *	Move the beamed notes into dest_node.
	 *******************************************************/
	// return: number of notes moved into dest_node
	private int  restructNodesAndChordsWithBeam(
		Node dest_node, NodeList source_list,int j,int dur,
		 int flag,int div,String P_stem) {

		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;

	int max_pitch=0,min_pitch=9999,nearest_dur=9999,i;
	// Recursion ends when j reaches dur or no further note starts at j. Each call moves at most
	// one note, so the return value is the count moved.
	if(j==dur)return 0;
	if( source_list.getLength() == 0)return 0;

	int Dstart=0,Dend=0;
	int min_dur = 9999;
	Node note = null;
	NodeList typeL = ((Element)dest_node).getElementsByTagName("type");
	if( typeL.getLength() == 0 )return 0;
	Node pre_beam=typeL.item(0);
	// dest_node must already hold a type element with a text child. Its value is the reference for
	// net_group.
	String pre_type  = pre_beam.getFirstChild().getNodeValue();

	// The search restarts at 0 on each call, so removing a moved note from source_list skips no
	// candidates.
	for( i=0 ; i<source_list.getLength() ; i++){
		note = source_list.item(i);

         if(note.getNodeName().equals("note")||note.getNodeName().equals("chord")){
    	   NodeList beamL = ((Element)note).getElementsByTagName("beam");
    	   if( beamL.getLength() == 0 )continue;
    	   Node beam = beamL.item(0);
		        		    	  
    	   NodeList stemL =	 ((Element)note).getElementsByTagName("stem");
    	   if( stemL.getLength() == 0 )continue;
    	   // Only a note or chord whose stem text equals P_stem and whose beam is not begin can be
    	   // moved.
    	   if( !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))continue;
            	  
		if( beam == nullnode )continue;
		String beam_order = beam.getFirstChild().getNodeValue();
		if( beam_order.equals("begin") )continue;

		// A candidate must carry a numeric d-start. An empty or missing attribute makes parseInt
		// throw NumberFormatException.
		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));	
		
		if( Dstart == j)break;
	}}
	if( i==source_list.getLength())return 0;
	NodeList c_types =
		 ((Element)note).getElementsByTagName("type");
	boolean net_group=true;
	String cur_type=null;
	if( c_types.getLength() == 0 )net_group=false;
	else{
		Node c_type=c_types.item(0);
		cur_type  = c_type.getFirstChild().getNodeValue();
		if(!cur_type.equals(pre_type))net_group=false;	
	}

	Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
	note.getParentNode().removeChild(note);	
	dest_node.appendChild(note);
	
	((Element)dest_node).setAttribute("d-end", Integer.toString(Dend));
	
	// With integer division this tests that dur is a multiple of div. With div 4, dur 12 passes,
	// while dur 10 gives 8 and fails. div must not be zero. Once flag becomes 0 it is passed on to
	// later calls.
	if(dur/div*div==dur&&j%div==0&&flag==-2){
		flag=0;
	}
	
	// note-group is set only when BeamGroup is on, on a start off the div grid unless BeamGroup is
	// 2, and only for a note whose type matches the first type in dest_node and is not one of the
	// listed strings.
	if(parameter.BeamGroup !=0&&(parameter.BeamGroup==2||(j%div)!=0)&&flag==0){
		selectCNode( note, "type" ,nullnode);
		String s_type=cur_type;
		if( 
			(net_group&&!s_type.equals("eighth"))&&!s_type.equals("quarter")&&!s_type.equals("half")){
		    
			((Element)note).setAttribute("note-group","true");
		}
	}
	
	// Uses one stack frame per moved note.
	return restructNodesAndChordsWithBeam(  dest_node, source_list,Dend,dur,flag,div,P_stem)+1;
	}



/*
 * Reshapes melody subtrees before braille output. It gathers tuplet notes under a destination
 * node, counts eighth notes and orders notes by d-start.
 */

    /**
     * This function moves the notes with time modification (tuplets) whose stem matches P_stem
     * from source_list to dest_node, starting at position j, until the end of the tuplet.
     * @param dest_node indicates root of the subtree in which moved note nodes are appended. 
     * @param source_list is the list of candidate note and chord nodes
     * @param j start position of the note to move
     * @param dur is original duration of the measure. When j==dur recursion should stop.
     * @param flag indicates if Measure Rest exists. if 1, yes. otherwise, no.
     * @param P_stem is the stem value of the notes to move. 
     * @return the number of further notes moved by the recursive calls
     */
    private int restructNodesWithTupletRevised(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem){

    	// This fresh element is the "not found" default passed to selectCNode. Results are
    	// compared to it by identity.
    	Node nullnode = xmldoc.createElement("nullnode");
    	boolean in_beam = false;
    	int max_pitch=0;
    	int min_pitch=9999;
    	int nearest_dur=9999;
   	
    	// Each call moves j forward to the end of the moved note. The chain stops on reaching the
    	// measure duration, and it also stops when no note starts at j.
    	if (j==dur){// recursive finish condition
    		return 0;
    	}
    	if (source_list.getLength()==0) {
    		return 0;
    	}

    	//search note with same position
    	int Dstart=0;  int Dend=0;
    	int min_dur=9999;
    	Node note=null;
    	Node notation=null;
    	Node tuplet = null;
    	Node time=null;
    	int i;
    	for (i=0; i< source_list.getLength(); i++){	    		
    		note = source_list.item(i);
    		if (note.getNodeName().equals("note")){
    		    time = selectCNode(note,"time-modification",nullnode);
    		    if (time==nullnode) continue;
    		    
    		    tuplet= selectCNode(note,"tuplet",nullnode);

        		// Every time-modified candidate needs a numeric d-start. An absent attribute reads
        		// as "" and makes parseInt throw.
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				// move only same stem direction
				NodeList stemL=((Element)note).getElementsByTagName("stem");
				if (stemL.getLength()==0) continue;
				if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
				// Break only on a stem-matched note starting exactly at j. If the loop runs out, i
				// equals the list length and the last note looked at is ignored.
				if (Dstart ==j){
					break;
				}
    		}
				
    		if (note.getNodeName().equals("chord")){
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for (k=0; k<notelist_in_chord.getLength(); k++){
					Node note_in_chord = notelist_in_chord.item(k);
					time = selectCNode(note_in_chord,"time-modification",nullnode);
					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					NodeList stemL=((Element)note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength()==0) continue;
					if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
					if (time != nullnode)  break;
				}
				// k reaching the end means no chord note has both the wanted stem and a
				// time-modification, so the whole chord is skipped.
				if (k == notelist_in_chord.getLength())  continue;
	
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
				
    		}
		}
   		// This second pass runs only when no same-stem match exists. It takes the first
   		// time-modified note or chord starting at j, whatever its stem.
   		if (i==source_list.getLength()) {
   			// if no note with the same stem is found, search again ignoring stems
    		for (i=0; i< source_list.getLength(); i++){	    		
        		note = source_list.item(i);
        		if (note.getNodeName().equals("note")){
        		    time = selectCNode(note,"time-modification",nullnode);
        		    if (time==nullnode) continue;
        		    tuplet= selectCNode(note,"tuplet",nullnode);
            		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
    				
        		    if (Dstart ==j){
    					break;
    				}
        		}
    				
        		if (note.getNodeName().equals("chord")){
    				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
    				int k;
    				for (k=0; k<notelist_in_chord.getLength(); k++){
    					Node note_in_chord = notelist_in_chord.item(k);
    					time = selectCNode(note_in_chord,"time-modification",nullnode);
    					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
    					if (time != nullnode)  break;
    				}
    				if (k == notelist_in_chord.getLength())  continue;

    				Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
    			    if (Dstart ==j){
    					break;
    				}
        		}
    		}
		}
		int m = i;
		if (m == source_list.getLength()) {
			return 0;			
		}

		String tuplet_order="";
		// A time-modified note with no tuplet element gives an empty order. It is moved and the
		// walk goes on.
		if (tuplet != nullnode) tuplet_order = ((Element)tuplet).getAttribute("type");
		// A note that opens a new tuplet is not moved. It ends this chain, so a second tuplet
		// starting at j stays in source_list.
		if (tuplet_order.equals("start") ){
			return 0;
		}		
		// Read the end before the node is moved. It becomes dest_node's d-end and the next j.
		Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
		// set note group attribute for braille translation
    	if  (parameter.BeamGroup!=0 && flag==0){    		
    		Node n_type=selectCNode(note,"type",nullnode);
    		
    		// if type is not one of eighth, quarter, half, add attribute to note
    		String s_type=null;
    		if (n_type!=nullnode) s_type=n_type.getFirstChild().getNodeValue();
		
    		if ((s_type!=null)&& (! s_type.equals("eighth")) && (! s_type.equals("quarter"))&& (! s_type.equals("half")) )	   		{
    			((Element)note).setAttribute("note-group", "true");
    		}
    	}			

		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));
		if (tuplet_order.equals("stop") ){
			return 0;
		}
		// Continue from the end of the moved note. The result counts the notes moved by the calls
		// below this one. Example: tuplet notes starting at 0, 4 and 8, with the third marked
		// "stop", make the first call return 2.
		return restructNodesWithTupletRevised(dest_node,source_list, Dend, dur, flag,P_stem)+1;
    }

	/**
	 * This function moves the tuplet notes whose stem matches P_stem to dest_node and
	 * removes their tuplet and time-modification nodes.
	 * @param dest_node The node to which the notes are appended
	 * @param source_list The candidate note and chord nodes
	 */
    private int restructNodesWithTupletRevisedOrg(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem){

    	Node nullnode = xmldoc.createElement("nullnode");
    	boolean in_beam = false;
    	int max_pitch=0;
    	int min_pitch=9999;
    	int nearest_dur=9999;
   	
    	if (j==dur){// recursive finish condition
    		return 0;
    	}
    	if (source_list.getLength()==0) {
    		return 0;
    	}

    	//search note with same position
    	int Dstart=0;  int Dend=0;
    	int min_dur=9999;
    	Node note=null;
    	Node notation=null;
    	Node tuplet = null;
    	int i;
    	for (i=0; i< source_list.getLength(); i++){	    		
    		note = source_list.item(i);
    		if (note.getNodeName().equals("note")){
    		    tuplet= selectCNode(note,"tuplet",nullnode);
        		if (tuplet==nullnode) continue;
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				// move only same stem direction
				NodeList stemL=((Element)note).getElementsByTagName("stem");
				if (stemL.getLength()==0) continue;
				if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
				if (Dstart ==j){
					break;
				}
    		}
				
    		if (note.getNodeName().equals("chord")){
    			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for (k=0; k<notelist_in_chord.getLength(); k++){
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					NodeList stemL=((Element)note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength()==0) continue;
					if (! P_stem.equals(stemL.item(0).getFirstChild().getNodeValue())) continue;
					if (tuplet != nullnode)  break;
				}
				if (k == notelist_in_chord.getLength())  continue;
	
				Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
    		}
		}
		int m = i;
		if (m == source_list.getLength()) {
			return 0;			
		}

		// For a plain note the tuplet was found before the break. For a chord it is the tuplet of
		// the chord note that matched.
		String tuplet_order = ((Element)tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
		
		if (note.getNodeName().equals("note")){
			note.removeChild(tuplet);
			Node time = selectCNode(note,"time-modification",nullnode);
			note.removeChild(time);
		}
		if (note.getNodeName().equals("chord")){
			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
			for (int k=0; k<notelist_in_chord.getLength(); k++){
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
				if (t_tuplet != nullnode)  note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord,"time-modification",nullnode);
				if (time != nullnode)  note_in_chord.removeChild(time);
			}
		}
		
    	if  (parameter.BeamGroup!=0 && flag==0){    		
    		Node n_type=selectCNode(note,"type",nullnode);
    		
    		// if type is not one of eighth, quarter, half, add attribute to note
    		String s_type=null;
    		if (n_type!=nullnode) s_type=n_type.getFirstChild().getNodeValue();
		
    		if ((s_type!=null)&& (! s_type.equals("eighth")) && (! s_type.equals("quarter"))&& (! s_type.equals("half")) )	   		{
    			((Element)note).setAttribute("note-group", "true");
    		}
    	}			
	
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));
		if (tuplet_order.equals("stop") ){
			return 0;
		}
		// The walk goes on in restructNodesWithTupletRevised, which moves the later notes without
		// removing their tuplet or time-modification nodes.
		return restructNodesWithTupletRevised(dest_node,source_list, Dend, dur, flag,P_stem)+1;
    }

	/**
	 * This function moves the tuplet notes to dest_node and removes their tuplet and
	 * time-modification nodes.
	 * @param dest_node The node to which the notes are appended
	 * @param source_list The candidate note and chord nodes
	 */
    private int restructNodesWithTuplet(Node dest_node, NodeList source_list, int j, int dur, int flag){

    	Node nullnode = xmldoc.createElement("nullnode");
    	boolean in_beam = false;
    	int max_pitch=0;
    	int min_pitch=9999;
    	int nearest_dur=9999;
   	
    	if (j==dur){// recursive finish condition
    		return 0;
    	}
    	if (source_list.getLength()==0) {
    		return 0;
    	}

    	//search note with same position
    	int Dstart=0;  int Dend=0;
    	int min_dur=9999;
    	Node note=null;
    	Node notation=null;
    	Node tuplet = null;
    	int i;
    	for (i=0; i< source_list.getLength(); i++){	    		
    		note = source_list.item(i);
    		if (note.getNodeName().equals("note")){
    		    tuplet= selectCNode(note,"tuplet",nullnode);
        		if (tuplet==nullnode) continue;
        		Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
    		}
				
    		if (note.getNodeName().equals("chord")){
    			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for (k=0; k<notelist_in_chord.getLength(); k++){
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
					if (tuplet != nullnode)  break;
				}
				if (k == notelist_in_chord.getLength())  continue;
	
				Dstart = Integer.parseInt(((Element)note).getAttribute("d-start"));
				if (Dstart ==j)	 break;
    		}
		}
		int m = i;
		if (m == source_list.getLength()) {
			return 0;			
		}

		String tuplet_order = ((Element)tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element)note).getAttribute("d-end"));
		
		if (note.getNodeName().equals("note")){
			note.removeChild(tuplet);
			Node time = selectCNode(note,"time-modification",nullnode);
			note.removeChild(time);
		}
		if (note.getNodeName().equals("chord")){
			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
			for (int k=0; k<notelist_in_chord.getLength(); k++){
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
				if (t_tuplet != nullnode)  note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord,"time-modification",nullnode);
				if (time != nullnode)  note_in_chord.removeChild(time);
			}
		}
		
    	if  (parameter.BeamGroup!=0 && flag==0){    		
    		Node n_type=selectCNode(note,"type",nullnode);
    		
    		// if type is not one of eighth, quarter, half, add attribute to note
    		String s_type=null;
    		if (n_type!=nullnode) s_type=n_type.getFirstChild().getNodeValue();
		
    		if ((s_type!=null)&& (! s_type.equals("eighth")) && (! s_type.equals("quarter"))&& (! s_type.equals("half")) )	   		{
    			((Element)note).setAttribute("note-group", "true");
    		}
    	}			
	
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("d-end",Integer.toString(Dend));
		if (tuplet_order.equals("stop") ){
			return 0;
		}
		// The tuplet nodes are removed from every note in the chain before it moves.
		return restructNodesWithTuplet(dest_node,source_list, Dend, dur, flag)+1;
    }
    
	/**
     * This function counts eighth notes in a measure
     * rests are not counted
     * @param melody Melody node of which counted
     * @return The number of eighth notes.
     */
    private int find8thNote(Node melody){
       	Node nullnode = xmldoc.createElement("nullnode");
    	NodeList note_list=((Element)melody).getElementsByTagName("note");
    	int num=0;
    	for (int i=0; i<note_list.getLength(); i++){
    		
    		Node note = note_list.item(i);
    		Node n_type = selectCNode(note,"type",nullnode);
    		if (n_type==nullnode) continue;
        	Node rest=selectCNode(note,"rest",nullnode);
        	// Rests are skipped even when typed eighth. Notes with no type element are skipped
        	// too.
        	if (rest!=nullnode) continue;
    		String type = n_type.getFirstChild().getNodeValue();
    		if (! type.equals("eighth")) continue;
    		num++;
       	}
    	return num;
    }
    
    /**
	 * This function sorts the child nodes of a melody by their start time in the measure
     * (d-start), using the sequence attribute to order nodes with the same start.
     * Text and backup nodes are removed first.
	 */
	private void sortNotesByDuration(Node melody){
		NodeList note_list=melody.getChildNodes();
		
		//eliminate #text and backup nodes
	    for (int i1=0; i1 < note_list.getLength(); i1++){
	    	Node n_min = note_list.item(i1);
			if (n_min.getNodeName().equals("#text")){
				n_min.getParentNode().removeChild(n_min);
				// getChildNodes is live, so removing a child shifts the later ones down. Stepping
				// the index back keeps the next child from being skipped.
				i1--;
			}
			if (n_min.getNodeName().equals("backup")){
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
	    }
		for (int i1=0; i1 < note_list.getLength()-1; i1++){
			Node n_min = note_list.item(i1);
			String min_s = ((Element)n_min).getAttribute("d-start");
			// A node without d-start keeps its place. It is also skipped when later nodes look for
			// the minimum.
			if ((min_s==null) || (min_s.length()==0)) continue;
			int min = Integer.parseInt(min_s);
			int seq=0;
			try{
				seq=Integer.parseInt(((Element)n_min).getAttribute("sequence"));
			}
			catch(NumberFormatException e){
			}
			// The sort key packs start and sequence into one int so that equal starts are ordered
			// by sequence. Example: d-start 3, sequence 2 gives 30002. This holds only while
			// sequence stays below 10000.
			min=min*10000+seq;
			int k = i1;
			for (int j1=i1+1; j1 < note_list.getLength(); j1++){
				Node n_aj1 = note_list.item(j1);
				String aj1_s = ((Element)n_aj1).getAttribute("d-start");
				if ((aj1_s == null) || (aj1_s.length()==0)) continue;
				int aj1 = Integer.parseInt(aj1_s);
				try{
					seq=Integer.parseInt(((Element)n_aj1).getAttribute("sequence"));
				}
				catch(NumberFormatException e){
					// An absent or non-numeric sequence counts as 0 for that node.
					seq=0;
				}
				aj1=aj1*10000+seq;
				if ( aj1 < min ){
					min = aj1;
					k = j1;
				}
			}
			// swap the nodes at positions i1 and k
			if (k != i1){
				// Swap by two DOM calls. replaceChild puts node i1 where node k was and returns
				// node k. insertBefore then puts node k in front of the node now at i1. Example:
				// [A,B,C,D] with i1=0, k=2 becomes [C,B,A,D].
				Node old = melody.replaceChild(note_list.item(i1),note_list.item(k));
				melody.insertBefore(old,note_list.item(i1));
			}
    	}
	}

/*
 * Holds the run settings; NumBeam caps the groups built per pass, and BeamGroup selects how beamed
 * groups are flagged and which small groups are kept.
 */

    /*
     * Groups the notes and chords of each melody into beam groups (tuplets first,
     * then beamed notes), then sorts the notes of each melody by duration.
     */
    public void BeamGroupingOfNotesAndChords(Document xmldoc){
        Node nullnode;
        // Detached element passed to selectCNode as the not-found result; lookups are tested
        // against it by identity, so it must stay one shared instance.
        nullnode = xmldoc.createElement("nullnode");
        NodeList parts,notelist_in_chord,div_list, beats_list,beat_t_list;
        NodeList melody_list;

        NodeList measure_list;

        parts = xmldoc.getElementsByTagName("part");
        for(int pp=0;pp<parts.getLength();pp++) {

            measure_list = ((Element) parts.item(pp)).getElementsByTagName("measure");
            // The time values are reset for each part and then carried from measure to measure
            // until a measure restates divisions, beat-type or beats.
            int div = 1;
            int beat_type = 4;
            int div_beat = 1;
            int beats = 4;
            for (int m = 0; m < measure_list.getLength(); m++) {
                Node measure = measure_list.item(m);
                melody_list = ((Element) measure).getElementsByTagName("melody");

                div_list = ((Element) measure).getElementsByTagName("divisions");
                if (div_list != null && div_list.getLength() != 0)
                    div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());

                beat_t_list = ((Element) measure).getElementsByTagName("beat-type");
                if (div_list != null && beat_t_list.getLength() != 0)
                    beat_type = Integer.parseInt(((Element) beat_t_list.item(0)).getAttribute("number"));
                beats_list = ((Element) measure).getElementsByTagName("beats");
                if (div_list != null && beat_t_list.getLength() != 0)
                    beats = Integer.parseInt(((Element) beats_list.item(0)).getAttribute("number"));
                //システム上でのビート
                div_beat = div * 4 / beat_type;
                // compound meter: one beat spans three of the counted units
                if(beats%3 == 0 && beats!=3){
                    div_beat = div_beat*3;
                }
                Node measure_duration = selectCNode(measure,"measure_duration",nullnode);
                // Each measure needs a measure_duration child with a numeric dur; without it the
                // not-found element has no dur and parseInt throws.
                int dur = Integer.parseInt(((Element)measure_duration).getAttribute("dur"));

                for (int i = 0; i < melody_list.getLength(); i++) {
                    Node melody = melody_list.item(i);

                    int ThereIs8thNote_in_measure = find8thNote(melody);

                    // Detached staging element: new groups are collected here and only the ones
                    // kept are moved back into the melody further down.
                    Node tmp_melody = xmldoc.createElement("melody");

                    // This child list is live, so every note moved into a group shrinks it and
                    // shifts later indices; each pass therefore rescans from index 0.
                    NodeList list_notes_in_measure = melody.getChildNodes();

                    // Tuplet pass: each round looks for the first note or chord whose tuplet type
                    // is "start" and opens one group there, up to NumBeam groups.
                    for (int j = 0; j < parameter.NumBeam; j++) {
                        Node note_in_measure = null;
                        Node tuplet = null;
                        String P_stem = "";

                        String tuplet_order = "";
                        int kk = 0;

                        while (kk < list_notes_in_measure.getLength()) {
                            note_in_measure = list_notes_in_measure.item(kk);

                            if(note_in_measure.getNodeName().equals("note")) {
                                tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
                                if (tuplet == nullnode) {
                                    kk++;
                                    continue;
                                }
                                tuplet_order = ((Element)tuplet).getAttribute("type");
                                Node stem = selectCNode(note_in_measure,"stem",nullnode);
                                // P_stem keeps the stem of the last note checked, so it ends as
                                // the start note's stem when that note has one, or else the value
                                // found before it.
                                if(stem != nullnode)P_stem = stem.getFirstChild().getNodeValue();
                                if(tuplet_order.equals("start"))break;
                            }
                            if(note_in_measure.getNodeName().equals("chord")) {
                                notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                                for (int k1 = 0; k1 < notelist_in_chord.getLength();k1++) {
                                    Node note_in_chord = notelist_in_chord.item(k1);
                                    tuplet = selectCNode(note_in_chord,"tuplet",nullnode);
                                    Node stem = selectCNode(note_in_chord,"stem",nullnode);
                                    if(stem != nullnode)P_stem = stem.getFirstChild().getNodeValue();
                                    if(tuplet != nullnode)break;
                                }

                                // If no note in the chord has a tuplet, this reads the not-found
                                // element, whose type is empty, so the chord is passed over.
                                tuplet_order = ((Element)tuplet).getAttribute("type");
                                if(tuplet_order.equals("start")){
                                    break;
                                }
                            }
                            kk++;

                        }
                        // No tuplet start is left, so later rounds would find nothing either.
                        if (kk == list_notes_in_measure.getLength()) {
                            break;
                        }
                        Node t_modif = null;
                        String tuplet_type = "unknown";
                        if(tuplet!= null)t_modif = selectCNode(tuplet.getParentNode(), "time-modification", nullnode);
                        // The label is the text of the first child of time-modification; it stays
                        // "unknown" when the note has none.
                        if(t_modif != nullnode) tuplet_type = t_modif.getFirstChild().getNodeValue();
                        Node beam_group = xmldoc.createElement("beam-group");

                        int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("d-start"));
                        int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("d-end"));
                        ((Element)beam_group).setAttribute("NumBeam",Integer.toString(j));
                        ((Element)beam_group).setAttribute("d-start",Integer.toString(Dstart));
                        ((Element)beam_group).setAttribute("d-end",Integer.toString(Dend));
                        ((Element)beam_group).setAttribute("tuplet",tuplet_type);
                        tmp_melody.appendChild(beam_group);

                        // Removing the start note from the melody keeps the next round from
                        // finding it again.
                        note_in_measure.getParentNode().removeChild(note_in_measure);
                        beam_group.appendChild(note_in_measure);

                        //look for nodes between d_start and d_end and append them to the beam group
                        restructNodesWithTupletRevised(beam_group,list_notes_in_measure,Dend,dur,ThereIs8thNote_in_measure,P_stem);


                    }

                    boolean flag_inachord_16 = true;
                    // 3/8 case: when the melody's first type is 16th the beat becomes the whole
                    // measure, e.g. div=4 gives 2*3 = 6. With exactly six typed notes, more than
                    // one rest, or a single rest that is not on the first typed note, forces flag
                    // 2 below.
                    if (beat_type == 8 && beats == 3) {
                        div_beat = div * 4 / beat_type;
                        NodeList type = ((Element) melody).getElementsByTagName("type");
                        if (type.getLength() != 0) {
                            Node ftype = type.item(0).getFirstChild();

                            if (ftype.getNodeValue().equals("16th"))
                                div_beat = 3 * div_beat;
                            if (type.getLength() == 6) {
                                NodeList rest = ((Element) melody).getElementsByTagName("rest");
                                if (rest.getLength() > 1)
                                    flag_inachord_16 = false;
                                if (rest.getLength() == 1 && selectCNode(ftype.getParentNode(), "rest", null) == null)
                                    flag_inachord_16 = false;
                            }
                        }
                    }

                    // Snapshot of the beat unit used for all off-beat tests in this melody.
                    int b38_div_beat = div_beat;  // 1 beat 楽譜上での分解能
                    // Beam pass: the start is the first note or chord with a beam that is not
                    // "end", is not a grace note and has a stem.
                    for (int j = 0; j < parameter.NumBeam; j++) {

                        NodeList type;
                        Node note_in_measure = null;
                        boolean previous_note_is_rest = false;
                        String P_stem = "";

                        int kk = 0;
                        while (kk < list_notes_in_measure.getLength()) {
                            note_in_measure = list_notes_in_measure.item(kk);

                            if (note_in_measure.getNodeName().equals("note")) {
                                Node rr = selectCNode(note_in_measure, "rest", nullnode);
                                // Set by any rest seen during the scan and never cleared inside
                                // one round.
                                if (rr != nullnode) previous_note_is_rest = true;
                                Node n = selectCNode(note_in_measure, "beam", nullnode);
                                if (n == nullnode) {
                                    kk++;
                                    continue;
                                }
                                Node grace = selectCNode(note_in_measure, "grace", nullnode);
                                if (grace != nullnode) {
                                    kk++;
                                    continue;
                                }
                                String beam_order = n.getFirstChild().getNodeValue();
                                if (beam_order.equals("end")) {
                                    kk++;
                                    continue;
                                }
                                Node stem = selectCNode(note_in_measure, "stem", nullnode);
                                if (stem == nullnode) {
                                    kk++;
                                    continue;
                                }
                                P_stem = stem.getFirstChild().getNodeValue();
                            }
                            else if (note_in_measure.getNodeName().equals("chord")) {
                                boolean ret = false;
                                notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                                for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
                                    Node note = notelist_in_chord.item(k1);

                                    Node n = selectCNode(note, "beam", nullnode);
                                    if (n == nullnode) continue;
                                    Node grace = selectCNode(note_in_measure, "grace", nullnode);
                                    if (grace != nullnode) continue;

                                    String beam_order = n.getFirstChild().getNodeValue();

                                    if (beam_order.equals("end")) continue;

                                    Node stem = selectCNode(note, "stem", nullnode);
                                    if (stem == nullnode) continue;

                                    P_stem = stem.getFirstChild().getNodeValue();
                                    ret = true;
                                    break;

                                }
                                if (ret == false) {
                                    kk++;
                                    continue;
                                }
                            } else {
                                kk++;
                                continue;
                            }
                            break;
                        }
                        if (kk == list_notes_in_measure.getLength()) {
                            break;
                        }

                        Node beam_group = xmldoc.createElement("beam-group");
                        String S_Dstart = ((Element) note_in_measure).getAttribute("d-start");
                        // A start without d-start ends the beam pass for this melody.
                        if (S_Dstart == null || S_Dstart.length() == 0) break;
                        int Dstart = Integer.parseInt(S_Dstart);
                        int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));

                        ((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));//beam に nbeamがつくことになる
                        ((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
                        ((Element) beam_group).setAttribute("tuplet", "none");

                        tmp_melody.appendChild(beam_group);

                        note_in_measure.getParentNode().removeChild(note_in_measure);
                        beam_group.appendChild(note_in_measure);

                        NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
                        int measure_dur = 0;
                        int b_dur = 4 * div * beats / beat_type;

                        if (m_dur.getLength() != 0)
                            measure_dur = Integer.parseInt(((Element) m_dur.item(0)).getAttribute("dur"));
                        // grouping flag for the group's first note: -2 when it starts off the beat
                        int flag = 0;
                        int duration = Dend - Dstart;
                        // Flag precedence: -2 for an off-beat start, 0 when the note sits one own
                        // length after the beat, 1 for 16ths in simple x/8; then a positive
                        // find8thNote result and finally flag 2 override them. E.g. beat 4, Dstart
                        // 5, length 1: 5%4 = 1, so flag 0.
                        if (parameter.BeamGroup != 0) {
                            if (ThereIs8thNote_in_measure == 0 && previous_note_is_rest) {
                                type = ((Element) note_in_measure).getElementsByTagName("type");
                                Node n_type = nullnode;
                                if (type.getLength() != 0) n_type = type.item(0);

                                String s_type = null;
                                if (Dstart % div_beat == duration) {
                                    flag = 0;
                                    if (n_type != nullnode) {
                                        s_type = n_type.getFirstChild().getNodeValue();
                                        if (!(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half")))
                                            ((Element) note_in_measure).setAttribute("note-group", "true");
                                    }
                                } else {
                                    if (Dstart % b38_div_beat != 0) flag = -2;
                                    if (n_type != nullnode) {
                                        s_type = n_type.getFirstChild().getNodeValue();
                                        //8分の１６分のとき
                                        if (beat_type == 8 && beats % 3 != 0 && s_type.equals("16th")) flag = 1;
                                    }
                                }
                            } else {
                                if (Dstart % b38_div_beat != 0) flag = -2;
                            }
                        } else if (Dstart % b38_div_beat != 0) {
                            flag = -2;
                        }

                        if (ThereIs8thNote_in_measure > 0) flag = ThereIs8thNote_in_measure;
                        if (flag_inachord_16 == false) flag = 2;
                        restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur,flag,b38_div_beat,P_stem);
                    }

                    // List of groups in tmp_melody; it is live, so moving a group out shrinks it
                    // and the f-- below keeps the index on the next group.
                    NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");
                    if(beam_group_list.getLength() != 0){
                        int n = 0;
                        for(int f=0;f<beam_group_list.getLength();f++){
                            Node n_beam_group = beam_group_list.item(f);
                            if(((Element)n_beam_group).getAttribute("tuplet").equals("none")){
                                NodeList note_list = n_beam_group.getChildNodes();
                                int num_note_chord = 0;
                                for(int k = 0;k < note_list.getLength();k++ ){
                                    Node note = note_list.item(k);
                                    if(note.getNodeName().equals("note")||note.getNodeName().equals("chord")){
                                        num_note_chord++;
                                    }
                                }
                                // Empty groups stay behind in tmp_melody and are dropped with it.
                                if(num_note_chord == 0)continue;
                                // Beam groups with one note, or with two unless BeamGroup is 2,
                                // are broken up: the notes go back to the melody as loose notes.
                                // Tuplet groups are always kept.
                                if(num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)){
                                    for(int k = 0;k < note_list.getLength();k++ ){
                                        Node note = note_list.item(k);
                                        if(note.getNodeName().equals("note")||note.getNodeName().equals("chord")){
                                            n_beam_group.removeChild(note);
                                            melody.appendChild(note);
                                            // Step back because removeChild shifts the live child
                                            // list.
                                            k--;
                                        }
                                    }

                                    continue;
                                }
                            }
                            ((Element)n_beam_group).setAttribute("NumBeam",Integer.toString(n++));
                            int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("d-start"));
                            String S_Dend = ((Element)n_beam_group).getAttribute("d-end");
                            // parseInt needs a numeric d-end: tuplet groups set it when created,
                            // beam groups need it from restructNodesAndChordsWithBeam.
                            int Dend = Integer.parseInt(S_Dend);
                            Node duration = xmldoc.createElement("duration");
                            NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");

                            // The group takes the sequence of its first note, so a kept group must
                            // contain at least one note element.
                            String seq = ((Element) (note_b_list.item(0))).getAttribute("sequence");
                            ((Element)n_beam_group).setAttribute("sequence",seq);

                            // drop note-group marks when the durations in the group differ
                            CheckNoteDurationInBeamGroup(n_beam_group);


                            for(int i1 = 0;i1<note_b_list.getLength();i1++){
                                Node note_b = note_b_list.item(i1);
                                String note_group = ((Element)note_b).getAttribute("note-group");
                                if(note_b.getParentNode().getNodeName().equals("chord")){
                                    // A note inside a chord takes its mark from the chord element.
                                    note_group = ((Element)note_b.getParentNode()).getAttribute("note-group");
                                }
                                if(note_group.equals("true")){
                                    Node type = selectCNode(note_b,"type",nullnode);

                                    // Only groups spanning at least two thirds of a beat turn
                                    // marked notes to type "beam": with b38_div_beat 6 the span
                                    // must be at least 4. A marked note needs a type child with
                                    // text.
                                    if(Dend-Dstart >= b38_div_beat*2/3){
                                        type.removeChild(type.getFirstChild());
                                        type.appendChild(xmldoc.createTextNode("beam"));

                                    }
                                }
                            }

                            n_beam_group.insertBefore(duration,n_beam_group.getFirstChild());
                            duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend-Dstart)));



                            n_beam_group.getParentNode().removeChild(n_beam_group);
                            // Kept groups are appended after the melody's loose notes; the sort
                            // below restores their order.
                            melody.appendChild(n_beam_group);

                            f--;
                        }
                    }
                }
                // The melodies are looked up again after regrouping, and each one is then sorted
                // by duration.
                NodeList n_melody_list1 = ((Element) measure).getElementsByTagName("melody");

                for(int i = 0; i<n_melody_list1.getLength();i++){
                    Node melody = n_melody_list1.item(i);
                    sortNotesByDuration(melody);
                }
            }
        }
    }

    /**
     * Removes every note-group mark in the group unless all its duration values match. No
     * durations, or only one, keeps the marks.
     */
    private void CheckNoteDurationInBeamGroup(Node beam_group){
        NodeList duration = ((Element)beam_group).getElementsByTagName("duration");
        if(duration.getLength() == 0)return;
        String dur = duration.item(0).getFirstChild().getNodeValue();
        int i;
        for(i=1; i<duration.getLength();i++){

            // The values are compared as text, so "2" and "02" count as different.
            if(!duration.item(i).getFirstChild().getNodeValue().equals(dur))break;
        }
        if(i==duration.getLength())return;
        NodeList noteL = ((Element)beam_group).getElementsByTagName("note");

        for(i=0;i<noteL.getLength();i++){
            Node note = noteL.item(i);
            if(((Element)note).hasAttribute("note-group"))((Element)note).removeAttribute("note-group");
        }
    }


    /**
     * 
     * Beamグルーピング(Org)
     * 
     */
    private void BeamGroupingOfNotesAndChords_Org(Document xmldoc) {
        // Sentinel passed to selectCNode as the not-found default, so each lookup below is tested
        // by identity against it. It is an element with no attributes, so getAttribute on it
        // yields "" and never a match. Builds beam-group elements per melody, tuplet groups first
        // and then beamed notes and chords, and finally re-sorts every melody in the measure.
        Node nullnode = xmldoc.createElement("nullnode");
        /* part */
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            // These defaults apply until the first divisions, beat-type or beats is found. Values
            // found persist across later measures of the same part and are reset only per part.
            int div = 1;
            int beat_type = 4;
            int div_beat = 1;
            int beats = 4;
            /* measure */
            for (int m = 0; m < measure_list.getLength(); m++) {
                Node measure = measure_list.item(m);
                /* melody */
                NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
                for (int i = 0; i < melody_list.getLength(); i++) {
                    Node melody = melody_list.item(i);
                    // Metre data is searched in the element two levels above the melody, not in
                    // the whole part.
                    NodeList div_list = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("divisions");
                    if (div_list != null && div_list.getLength() != 0)
                        div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                    NodeList beat_t_list = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("beat-type");
                    if (div_list != null && beat_t_list.getLength() != 0)
                        beat_type = Integer.parseInt(((Element) beat_t_list.item(0)).getAttribute("number"));
                    NodeList beats_list = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("beats");
                    if (div_list != null && beat_t_list.getLength() != 0)
                        beats = Integer.parseInt(((Element) beats_list.item(0)).getAttribute("number"));
                    // Divisions per beat. Example: div 4 and beat_type 8 give 16 / 8 = 2. Compound
                    // metres such as 6/8 or 12/8 group three of these into a beat, giving 6. 3/x
                    // is excluded and keeps single beats.
                    div_beat = (div * 4) / beat_type;
                    if (beats % 3 == 0 && beats != 3)
                        div_beat = div_beat * 3;
                    int ThereIs8thNote_in_measure = find8thNote(melody);
                    /*
                     * 
                     * tmp_melodyは考えている音部記号でのメロディー
                     * 
                     */
                    Node tmp_melody = xmldoc.createElement("melody");
                    NodeList list_notes_in_measure = melody.getChildNodes();
                    Node measure_duration = selectCNode(melody.getParentNode().getParentNode(), "measure_duration", nullnode);
                    int dur = Integer.parseInt((((Element) measure_duration).getAttribute("dur")));
                    /* tuplet */
                    int j;
                    // Each pass takes the first remaining tuplet start, at most NumBeam times per
                    // melody. The found note is moved out of the melody below, and the live child
                    // list shrinks with it, so the next pass finds the next start instead of the
                    // same one.
                    for (j = 0; j < parameter.NumBeam; j++) {
                        Node note_in_measure = null;
                        Node tuplet = null;
                        String P_stem = "";
                        int kk = 0;
                        for (; kk < list_notes_in_measure.getLength(); kk++) {
                            note_in_measure = list_notes_in_measure.item(kk);
                            if (note_in_measure.getNodeName().equals("note")) {
                                /*
                                 * 連符のstart検索
                                 */
                                tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
                                if (tuplet == nullnode) {
                                    continue;
                                }
                                String tuplet_order = ((Element) tuplet).getAttribute("type");
                                Node stem = selectCNode(note_in_measure, "stem", nullnode);
                                if (stem != nullnode) {
                                    P_stem = stem.getFirstChild().getNodeValue();
                                }
                                if (tuplet_order.equals("start"))
                                    break;
                            }
                            if (!(note_in_measure.getNodeName().equals("chord")))
                                continue;
                            /*
                             * 連符検索
                             */
                            NodeList notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                            for (int k = 0; k < notelist_in_chord.getLength(); k++) {
                                Node note_in_chord = notelist_in_chord.item(k);
                                tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
                                Node stem = selectCNode(note_in_chord, "stem", nullnode);
                                if (stem != nullnode) {
                                    P_stem = stem.getFirstChild().getNodeValue();
                                }
                                if (tuplet != nullnode)
                                    break;
                            }
                            // For a chord, tuplet holds the result for the last inner note
                            // checked. When no inner note had a tuplet this is nullnode, its type
                            // reads as "", and the scan continues.
                            String tuplet_order = ((Element) tuplet).getAttribute("type");
                            if (!(tuplet_order.equals("start")))
                                continue;
                            break;
                        }
                        // kk reaching the end means no further tuplet start exists, and the tuplet
                        // passes end.
                        if (kk == list_notes_in_measure.getLength())
                            break;
                        /*
                         * 連符のtype(trioletナド)
                         */
                        Node t_modif = null;
                        // Stays "unknown" when the tuplet's parent carries no time-modification.
                        String tuplet_type = "unknown";
                        if (tuplet != null) {
                            t_modif = selectCNode(tuplet.getParentNode(), "time-modification", nullnode);
                        }
                        if (t_modif != nullnode)
                            tuplet_type = t_modif.getFirstChild().getNodeValue();
                        /* beam-group */
                        Node beam_group = xmldoc.createElement("beam-group");
                        // The found note or chord must carry integer d-start and d-end attributes.
                        int Dstart = Integer.parseInt(((Element) note_in_measure).getAttribute("d-start"));
                        int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
                        ((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
                        ((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
                        ((Element) beam_group).setAttribute("d-end", Integer.toString(Dend));
                        ((Element) beam_group).setAttribute("tuplet", tuplet_type);
                        /* 1拍単位でmelodyの下にbeam-groupを作り，そこに入れる */
                        tmp_melody.appendChild(beam_group);
                        /* noteはバラサナイ */
                        note_in_measure.getParentNode().removeChild(note_in_measure);
                        beam_group.appendChild(note_in_measure);
                        restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur,
                                ThereIs8thNote_in_measure, P_stem);
                    }
                    /* ここまでで連符検索。次に連符でないものを検索・分割 */
                    boolean flag_inachord_16 = true;
                    // In 3/8 a first type of 16th widens the beat span to the whole bar. Example:
                    // div_beat 2 becomes 6, which is three eighths.
                    if ((beat_type == 8) && (beats == 3)) {
                        NodeList type = ((Element) melody).getElementsByTagName("type");
                        if (type.getLength() != 0) {
                            Node ftype = type.item(0).getFirstChild();
                            if (ftype.getNodeValue().equals("16th"))
                                div_beat = div_beat * 3;
                            /* Checking 16th rest in 3 syllable */
                            if (type.getLength() == 6) {
                                NodeList rest = ((Element) melody).getElementsByTagName("rest");
                                if (rest.getLength() > 1) {
                                    flag_inachord_16 = false;
                                }
                                // The default here is null rather than nullnode, so the test is
                                // against null.
                                if ((rest.getLength() == 1) && (selectCNode(ftype.getParentNode(), "rest", null) == null)) {
                                    flag_inachord_16 = false;
                                }
                            }
                        }
                    }
                    // Keeps the beat span after the 3/8 adjustment for the grouping and retyping
                    // below.
                    int b38_div_beat = div_beat;
                    /* note（含むchord） */
                    for (j = 0; j < parameter.NumBeam; j++) {
                        Node note_in_measure = null;
                        // Set once any rest is met while scanning for the beam start, including
                        // the found note itself, and never cleared within the pass.
                        boolean previous_note_is_rest = false;
                        String P_stem = "";
                        int kk = 0;
                        for (; kk < list_notes_in_measure.getLength(); kk++) {
                            note_in_measure = list_notes_in_measure.item(kk);
                            // A start candidate is a note whose beam value is not "end" and that
                            // has a stem. For a chord, the first inner note meeting the same test
                            // qualifies.
                            if (note_in_measure.getNodeName().equals("note")) {
                                if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
                                    previous_note_is_rest = true;
                                }
                                Node beam = selectCNode(note_in_measure, "beam", nullnode);
                                if (beam == nullnode) {
                                    continue;
                                }
                                String beam_order = beam.getFirstChild().getNodeValue();
                                if (beam_order.equals("end")) {
                                    continue;
                                }
                                Node stem = selectCNode(note_in_measure, "stem", nullnode);
                                if (stem != nullnode) {
                                    P_stem = stem.getFirstChild().getNodeValue();
                                } else {
                                    continue;
                                }
                            }
                            /*
                             * beam検索
                             */
                            else if (note_in_measure.getNodeName().equals("chord")) {
                                boolean ret = false;
                                NodeList notes_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
                                for (int k = 0; k < notes_in_chord.getLength(); k++) {
                                    Node note = notes_in_chord.item(k);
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
                                if (!ret) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                            break;
                        }
                        if (kk == list_notes_in_measure.getLength()) {
                            break;
                        }
                        /* beam-group */
                        Node beam_group = xmldoc.createElement("beam-group");
                        String S_Dstart = ((Element) note_in_measure).getAttribute("d-start");
                        // getAttribute returns "" when d-start is absent, and such a candidate
                        // ends the beam passes.
                        if (S_Dstart != null && S_Dstart.length() != 0) {
                            int Dstart = Integer.parseInt(S_Dstart);
                            int Dend = Integer.parseInt(((Element) note_in_measure).getAttribute("d-end"));
                            ((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
                            ((Element) beam_group).setAttribute("d-start", Integer.toString(Dstart));
                            ((Element) beam_group).setAttribute("tuplet", "none");
                            /* 1拍単位でmelodyの下にbeam-groupを作り，そこに入れる */
                            tmp_melody.appendChild(beam_group);
                            /* noteはバラサナイ */
                            note_in_measure.getParentNode().removeChild(note_in_measure);
                            beam_group.appendChild(note_in_measure);

                            NodeList m_dur = ((Element) melody.getParentNode().getParentNode())
                                    .getElementsByTagName("measure_duration");
                            int measure_dur = 0;
                            // Bar length in divisions. Example: div 4 in 3/4 gives 4*4*3/4 = 12.
                            int b_dur = 4 * div * beats / beat_type;
                            if (m_dur.getLength() != 0) {
                                measure_dur = Integer.parseInt(((Element) m_dur.item(0)).getAttribute("dur"));
                            }
                            int flag = 0;
                            int duration = Dend - Dstart;
                            // A rest seen earlier in this scan, no eighth note reported and
                            // BeamGroup set selects the note-group test. Example: div_beat 4,
                            // Dstart 6, Dend 8 gives 6 % 4 == 2 == duration, so the note sits one
                            // own length past a beat. Otherwise an off-beat start gives flag -2.
                            if (parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest) {
                                if ((Dstart % div_beat == duration)) {
                                    flag = 0;
                                    Node n_type = selectCNode(note_in_measure, "type", nullnode);
                                    String s_type = null;
                                    if (n_type != nullnode) {
                                        s_type = n_type.getFirstChild().getNodeValue();
                                        if (!s_type.equals("eighth") &&
                                                !s_type.equals("quarter") &&
                                                !s_type.equals("half"))
                                            ((Element) note_in_measure).setAttribute("note-group", "true");
                                    }
                                } else if (Dstart % b38_div_beat != 0)
                                    flag = -2;
                            } else if (Dstart % b38_div_beat != 0)
                                flag = -2;
                            // These overrides are applied in order, so a cleared 16th flag wins
                            // over the eighth-note count, which wins over the result above.
                            if (ThereIs8thNote_in_measure > 0) {
                                flag = ThereIs8thNote_in_measure;
                            }
                            if (!flag_inachord_16) {
                                flag = 2;
                            }
                            restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag, b38_div_beat,
                                    P_stem);
                        } else
                            break;
                    }
                    /* <beam-group --> tag generation */
                    NodeList beam_group_list = ((Element) tmp_melody).getElementsByTagName("beam-group");
                    if (beam_group_list.getLength() != 0) {
                        int n = 0;
                        for (j = 0; j < beam_group_list.getLength(); j++) {
                            Node n_beam_group = beam_group_list.item(j);
                            if (((Element) n_beam_group).getAttribute("tuplet").equals("none")) {
                                NodeList note_list = n_beam_group.getChildNodes();
                                int num_note_chord = 0;
                                for (int k = 0; k < note_list.getLength(); k++) {
                                    Node note = note_list.item(k);
                                    if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                        num_note_chord++;
                                    }

                                }
                                // Empty groups are skipped and stay in tmp_melody, so they never
                                // reach the melody.
                                if (num_note_chord == 0)
                                    continue;
                                // Non-tuplet groups holding one note or chord, or two unless
                                // BeamGroup is 2, are dissolved and their members appended
                                // straight to the melody. k-- compensates for the shrinking live
                                // child list.
                                if (num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)) {
                                    for (int k = 0; k < note_list.getLength(); k++) {
                                        Node note = note_list.item(k);
                                        if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                            n_beam_group.removeChild(note);
                                            melody.appendChild(note);
                                            k--;
                                        }
                                    }
                                    continue;
                                }
                            }
                            ((Element) n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
                            int Dstart = Integer.parseInt(((Element) n_beam_group).getAttribute("d-start"));
                            // Requires a numeric d-end. Non-tuplet groups are created above
                            // without one, so they pass here only if the attribute was added after
                            // creation.
                            String S_Dend = ((Element) n_beam_group).getAttribute("d-end");
                            int Dend = Integer.parseInt(S_Dend);
                            /*
                             * beam-group/duration生成
                             */
                            Node duration = xmldoc.createElement("duration");
                            NodeList note_b_list = ((Element) n_beam_group).getElementsByTagName("note");
                            for (int i11 = 0; i11 < note_b_list.getLength(); i11++) {
                                Node note_b = note_b_list.item(i11);
                                String note_group = ((Element) note_b).getAttribute("note-group");
                                if (note_group.equals("true")) {
                                    Node type = selectCNode(note_b, "type", nullnode);
                                    // Notes marked note-group become type "beam" only when the
                                    // group spans at least two thirds of the beat span. Example:
                                    // b38_div_beat 6 needs Dend - Dstart >= 4.
                                    if ((Dend - Dstart) >= ((b38_div_beat * 2) / 3)) {
                                        type.removeChild(type.getFirstChild());
                                        type.appendChild(xmldoc.createTextNode("beam"));
                                    }
                                }
                            }
                            // The duration element goes first in the group and holds Dend -
                            // Dstart.
                            n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
                            duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));
                            /* beam-groupをmelodyの下に移す */
                            n_beam_group.getParentNode().removeChild(n_beam_group);
                            melody.appendChild(n_beam_group);
                            // Moving the group out of tmp_melody removes it from the live
                            // beam_group_list, so j is stepped back to read the next group at the
                            // same index.
                            j--;
                        }
                    }
                }
                // Queried afresh because the melodies were restructured above.
                NodeList n_melody_list = ((Element) measure).getElementsByTagName("melody");
                for (int i = 0; i < n_melody_list.getLength(); i++) {
                    Node melody = n_melody_list.item(i);
                    /* sort notes and chords under a melody */
                    sortNotesByDuration(melody);
                }
            }
        }
    }


    /**
     * Index i names the rest lasting 1/2^i of a whole. Index 0 is whole and index 6 is 64th.
     */
    private static final String[] RestType = { "whole", "half", "quarter", "eighth", "16th", "32nd", "64th" };

    /**
     * Returns 2^n by repeated doubling. The callers use n from 1 to 6.
     */
    private static int pow2(int n) {
        int k = 1;
        for (int i = 0; i < n; i++)
            k = k * 2;
        return k;
    }

    /* durの長さの休符をdestの下に作る */
    private int MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test) {
        // Writes rests totalling dur under dest and returns 1 when tuplet markers were added, 0
        // otherwise. div_test must be nonzero.
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        // Scales the whole-rest length for the tuplet divisor. Example: divisions 4 and div_test 3
        // give 16*1*2/3 = 10. div_test 2 leaves 16 unchanged.
        t_measure = t_measure * (div_test / 2) * 2 / div_test;
        boolean mother = false;/* 付点の母体フラグ */
        boolean first_forward = true;
        Node note = null;
        /* 拍子に関係なく，全休符単位で分割 */
        for (int i = 1; i < e_num; i++) {
            if (c_dur < t_measure)
                break;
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
            c_dur = c_dur - t_measure;
            mother = true;
        }
        /* 奇数拍子・付点音符に対応 */
        if (c_dur == 0)
            ;
        else
            for (int i = 1; i < e_num; i++) {
                // Halves the whole-rest length each step. Example: t_measure 16 gives 8, 4, 2, 1.
                int dur_type = t_measure / pow2(i);
                if (c_dur < dur_type) {
                    mother = false;
                    continue;
                }
                // When the previous step produced a rest and fifthPoint >= 2, the next halved
                // value becomes a dot on that rest. Example: 12 of 16 gives a half rest plus a
                // dot. A skipped step ends the chain.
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
                    // Off-beat, every rest after the first is inserted at the front, so the rests
                    // end up in reverse order of creation.
                    if (on_beat)
                        dest.appendChild(note);
                    else if (first_forward)
                        dest.appendChild(note);
                    else
                        dest.insertBefore(note, dest.getFirstChild());
                    first_forward = false;
                    mother = true;
                }
                c_dur -= dur_type;
                if (c_dur == 0)
                    break;
            }
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Same as MakeRestInForwardRevised, but splits into half rests, at most six, and then
     * continues from quarters down.
     */
    private int MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test) {
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        t_measure = t_measure * (div_test / 2) * 2 / div_test;
        boolean mother = false;/* 付点の母体フラグ */
        boolean first_forward = true;
        Node note = null;
        /* 拍子に関係なく，二分休符単位で分割 */
        for (int i = 1; i < e_num; i++) {
            if (c_dur < t_measure / 2) {
                break;
            }
            note = xmldoc.createElement("note");
            Node rest = xmldoc.createElement("rest");
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure / 2)));
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[1]));
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            dest.appendChild(note);
            first_forward = false;
            c_dur = c_dur - t_measure / 2;
            mother = true;
        }
        /* 奇数拍子・付点音符に対応 */
        if (c_dur == 0)
            ;
        else
            for (int i = 2; i < e_num; i++) {
                int dur_type = t_measure / pow2(i);
                if (c_dur < dur_type) {
                    mother = false;
                    continue;
                }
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
                    if (on_beat)
                        dest.appendChild(note);
                    else if (first_forward)
                        dest.appendChild(note);
                    else
                        dest.insertBefore(note, dest.getFirstChild());
                    first_forward = false;
                    mother = true;
                }
                c_dur -= dur_type;
                if (c_dur == 0)
                    break;
            }
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Leaves dest starting with time-modification, which holds div_test, followed by tuplet. The
     * second insert goes in front of the first.
     */
    private void MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test) {
        if (div_test != 2) {
            Node tuplet = xmldoc.createElement("tuplet");
            Node time_m = xmldoc.createElement("time-modification");
            time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
            dest.insertBefore(tuplet, dest.getFirstChild());
            dest.insertBefore(time_m, dest.getFirstChild());
        }
    }

    /**
     * For each zero-length measure_duration, if every note under its parent lies inside a forward,
     * only the forward holding the first of those notes is removed.
     */
    private void RmForwardWithNoNoteInMeasure(Document xmldoc) {
        /* part */
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList M_DUR_L = part.getElementsByTagName("measure_duration");
            for (int i = 0; i < M_DUR_L.getLength(); i++) {
                Node M_DUR = M_DUR_L.item(i);
                int dur = Integer.parseInt(((Element) M_DUR).getAttribute("dur"));
                if (dur == 0) {
                    NodeList notes = ((Element) (M_DUR.getParentNode())).getElementsByTagName("note");
                    int num_note = 0;
                    if (notes.getLength() != 0) {
                        for (int j = 0; j < notes.getLength(); j++) {
                            Node note = notes.item(j);
                            if (note.getParentNode().getNodeName().equals("forward") != true)
                                num_note++;
                        }
                        if (num_note == 0) {
                            Node forward = notes.item(0).getParentNode();
                            if (forward.getNodeName().equals("forward")) {
                                forward.getParentNode().removeChild(forward);
                            }
                        }
                    }
                }
            }
        }
    }


// Methods that rework the MusicXML document: they insert rests for forward elements, regroup notes
// into tuplet beam groups, and add braille elements inside chords.

    /**
     * Adds marker elements inside every uchiwake node. These mark where the division does not span
     * the whole measure and where its u-melody children meet.
     */
    private void AppendInAchordBrailleElement(Document xmldoc)
    {
        NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");
        for (int kk = 0; kk < uchiwake_list.getLength(); kk++) {
            int dur;

            Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
            Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");

            Node uchiwake = uchiwake_list.item(kk);
            // d-start and d-end must be integer attributes. A missing one reads as "" and parseInt
            // throws NumberFormatException.
            int Dstart = Integer.parseInt(((Element) uchiwake).getAttribute("d-start"));
            int Dend = Integer.parseInt(((Element) uchiwake).getAttribute("d-end"));
            // The measure is taken to be the great-grandparent of the uchiwake node. Its first
            // measure_duration supplies dur, and a measure without one throws here.
            Node measure = uchiwake.getParentNode().getParentNode().getParentNode();
            NodeList m_dur = ((Element) measure).getElementsByTagName("measure_duration");
            dur = Integer.parseInt(((Element) m_dur.item(0)).getAttribute("dur"));
            NodeList u_melody = ((Element) uchiwake).getElementsByTagName("u-melody");

            // enclose the division when it does not start or end with the measure
            Node u_m = u_melody.item(0);
            // One wrapper element goes before the first u-melody when the division starts after
            // the measure start. Another is appended when the division ends before the measure
            // end. With no u-melody, u_m is null and insertBefore appends at the end.
            if (Dstart != 0)
                uchiwake.insertBefore(utiwake_v, u_m);
            if (Dend != dur)
                uchiwake.appendChild(utiwake_v1);

            System.out.println("### AppendInAchord(" + kk + ") ### dur = " + dur +
                    ", Dstart = " + Dstart + ", Dend = " + Dend + ", num u_melody = " + u_melody.getLength());
            // A utiwake element goes before each u-melody after the first, so n u-melody children
            // get n-1 separators. No u-melody nodes are added, so the live list keeps its indices.
            for (int i = 1; i < u_melody.getLength(); i++) {
                Node utiwake_h = xmldoc.createElement("utiwake");
                u_m = u_melody.item(i);
                uchiwake.insertBefore(utiwake_h, u_m);
                System.out.println("### i = " + i);
            }

        }
    }

    /**
     * For each part and measure, this passes every forward to MakeRestInForwardRevised, then
     * rebuilds tuplet beam-groups per melody and strips tuplet markup. parameter must be set
     * first.
     */
    private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc)
    {
        // Fallback node handed to selectCNode for the duration lookup.
        Node nullnode = xmldoc.createElement("nullnode");

        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            // Meter and divisions start at 4/4 with one division and reset at each part. Within a
            // part they carry from measure to measure until a measure redefines them.
            int beat = 4;
            int beat_type = 4;
            int div = 1;
            for (int kk = 0; kk < measure_list.getLength(); kk++) {
                Node measure = measure_list.item(kk);
                NodeList beats_list = ((Element) measure).getElementsByTagName("beats");
                if (beats_list != null && beats_list.getLength() != 0) {
                    Element beat_elem = (Element) beats_list.item(0);  // get the first beat element
                    // The beat count is read from the "number" attribute, not from the element
                    // text.
                    beat = Integer.parseInt(beat_elem.getAttribute("number"));
                }
                NodeList beat_type_list = ((Element) measure).getElementsByTagName("beat-type");
                if (beat_type_list != null && beat_type_list.getLength() != 0) {
                    Element beat_type_elem = (Element) beat_type_list.item(0);  // get the first beat-type element
                    beat_type = Integer.parseInt(beat_type_elem.getAttribute("number"));
                }
                NodeList div_list = ((Element) measure).getElementsByTagName("divisions");
                if (div_list != null && div_list.getLength() != 0) {
                    div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                }
                // Divisions per beat. MusicXML divisions count per quarter note, so multiplying by
                // 4 and dividing by beat_type gives the beat unit. Example: div=4 in 3/4 gives 4,
                // and div=2 in 6/8 gives 1, which the next line triples to 3. This is integer
                // division: when div*4 is below beat_type the result is 0, and the % div_beat
                // checks below throw ArithmeticException.
                int div_beat = div * 4 / beat_type;
                // Compound meters treat three beat units as one beat. A beat count of 3 is
                // excluded, so 3/8 keeps a single-unit beat.
                if ((beat % 3 == 0) && (beat != 3)) div_beat = div_beat * 3; //6/8, 9/8, 12/8
                // Half a beat, rounded down (div_beat 3 gives 1). It is used only when neither end
                // of a forward falls on a beat.
                int div_beat2 = div_beat / 2;
                NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
                if (melody_list != null) {
                    for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                        Node melody = melody_list.item(kk2);
                        // Melodies whose parent has type "dummy" are skipped here, but the cleanup
                        // loop further down still visits them.
                        if (((Element) melody.getParentNode()).getAttribute("type").equals("dummy")) continue;
                        int num_tuplet = 0;
                        NodeList forward_list = ((Element) melody).getElementsByTagName("forward");
                        if (forward_list != null) {
                            for (int i = 0; i < forward_list.getLength(); i++) {  // calculate the num_tuplet
                                Node forward = forward_list.item(i);
                                Node dur_f = selectCNode(forward, "duration", nullnode);
                                int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
                                int start = Integer.parseInt(((Element) forward).getAttribute("d-start"));
                                int end = Integer.parseInt(((Element) forward).getAttribute("d-end"));
                                // div_test becomes the smallest jj from 2 upward for which
                                // jj*16*c_dur is a multiple of div. If no jj matches, it ends at
                                // max_tuplet_length-1. It stays 2 when max_tuplet_length is 3 or
                                // less. Example: c_dur=1, div=24 gives 32%24=8, then 48%24=0, so
                                // div_test=3.
                                int div_test = 2;
                                for (int jj = 2; jj < parameter.max_tuplet_length; jj++) {
                                    int test = (jj * 16 * c_dur) % div;
                                    div_test = jj;
                                    if (test == 0) break;
                                }
                                // The boolean passed on is true when the forward starts on a beat
                                // and false when only its end falls on a beat. Otherwise it
                                // depends on whether the start falls on a half-beat.
                                if (start % div_beat == 0) {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                                } else if (end % div_beat == 0) {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                                } else {
                                    if (start % div_beat2 == 0) {
                                        num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                                    } else {
                                        num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                                    }
                                }
                            }
                            // Regrouping runs only when the MakeRestInForwardRevised results
                            // summed to non-zero. Otherwise this melody's beam-groups are left as
                            // they are.
                            if (num_tuplet != 0)
                            {
                                NodeList time_m_L = ((Element) melody).getElementsByTagName("time-modification");
                                // A time-modification whose parent sits directly in a chord is
                                // lifted to chord level, just before that parent.
                                for (int j = 0; j < time_m_L.getLength(); j++)  // move 'time-modification' to the previous level of 'chord'
                                {
                                    Node time_m = time_m_L.item(j);
                                    Node p_node = time_m.getParentNode();
                                    if (p_node.getParentNode().getNodeName().equals("chord")) {
                                        p_node.removeChild(time_m);
                                        p_node.getParentNode().insertBefore(time_m, p_node);
                                    }
                                }
                                NodeList beam_group_L = ((Element) melody).getElementsByTagName("beam-group");
                                for (int j = 0; j < beam_group_L.getLength(); j++) {
                                    Node beam_group = beam_group_L.item(j);
                                    String tuplet_num = ((Element) beam_group).getAttribute("tuplet");
                                    // Existing tuplet beam-groups are dissolved. Their note, chord
                                    // and forward children move out, in order, before the group.
                                    // Each one without a time-modification gains one holding the
                                    // group's tuplet value. Other children are discarded together
                                    // with the group.
                                    if (!tuplet_num.equals("")) {
                                        NodeList elementL = beam_group.getChildNodes();
                                        for (int jj = 0; jj < elementL.getLength(); jj++) {
                                            Node element = elementL.item(jj);
                                            if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                                    element.getNodeName().equals("forward")) {
                                                beam_group.removeChild(element);
                                                // The child list is live, so after a removal the
                                                // next child takes index jj. Decrementing jj keeps
                                                // it from being skipped.
                                                jj--;
                                                beam_group.getParentNode().insertBefore(element, beam_group);
                                                Node time_m = selectCNode(element, "time-modification", null);
                                                if (time_m == null) {
                                                    time_m = xmldoc.createElement("time-modification");
                                                    time_m.appendChild(xmldoc.createTextNode(tuplet_num));
                                                    element.insertBefore(time_m, element.getFirstChild());
                                                }
                                            }
                                        }
                                        beam_group.getParentNode().removeChild(beam_group);  // its notes were moved up a level
                                        // Removing the group shifts later beam-groups down in the
                                        // live list, so j steps back.
                                        j--;
                                    }
                                }
                                // Rebuilds tuplet beam-groups over the melody's direct children.
                                // S_post_time_m holds the tuplet value of the open group. An empty
                                // string means no group is open, so the next tuplet element starts
                                // a new one.
                                NodeList element_L = melody.getChildNodes();
                                Node beam_group = null;
                                // Starting at "0" means the first tuplet element opens a group,
                                // unless its value is itself "0".
                                String S_post_time_m = "0", S_time_m, Sdstart, Sdend;
                                int dstart, dend, num = 0;
                                for (int j = 0; j < element_L.getLength(); j++) {
                                    Node element = element_L.item(j);
                                    if (element.getNodeName().equals("#text")) continue;
                                    // Every non-text child is cast to Element. Only elements
                                    // carrying both d-start and d-end take part.
                                    Sdstart = ((Element) element).getAttribute("d-start");
                                    if (Sdstart.equals("")) continue;
                                    Sdend = ((Element) element).getAttribute("d-end");
                                    if (Sdend.equals("")) continue;
                                    dstart = Integer.parseInt(Sdstart);
                                    dend = Integer.parseInt(Sdend);
                                    // Zero-length elements on a beat boundary stay where they are,
                                    // outside any group.
                                    if ((dstart == dend) && (dstart % div_beat == 0)) continue;
                                    Node time_md = selectCNode(element, "time-modification", null);
                                    // A time-modification whose text is "none" counts as no
                                    // tuplet.
                                    if (time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")) {
                                        S_time_m = time_md.getFirstChild().getNodeValue();
                                        if (!S_post_time_m.equals(S_time_m)) {
                                            beam_group = xmldoc.createElement("beam-group");
                                            ((Element) beam_group).setAttribute("tuplet", S_time_m);
                                            ((Element) beam_group).setAttribute("d-start", Sdstart);
                                            // num counts how many more elements the group may
                                            // take. The tuplet value must parse as an integer, or
                                            // parseInt throws.
                                            num = Integer.parseInt(S_time_m);
                                            S_post_time_m = S_time_m;
                                            element.getParentNode().insertBefore(beam_group, element);
                                            // Inserting the new beam-group before the current
                                            // element shifts that element one index forward in
                                            // this live child list. The increment keeps j pointing
                                            // at the element.
                                            j++;
                                        }
                                        // This always holds right after a group is opened, so the
                                        // opening element becomes its first member.
                                        if (S_post_time_m.equals(S_time_m)) {
                                            element.getParentNode().removeChild(element);
                                            // Removing the element shrinks the live child list, so
                                            // j steps back and the node that slid into this index
                                            // is still visited.
                                            j--;
                                            beam_group.appendChild(element);
                                            num--;
                                            ((Element) beam_group).setAttribute("d-end", Sdend);
                                        }
                                        // A group closes once it holds as many elements as its
                                        // tuplet value, or sooner when an element ends on a beat.
                                        // Example: tuplet 3 closes after its third element.
                                        if (num == 0 || dend % div_beat == 0) {
                                            S_post_time_m = "";
                                            ((Element) beam_group).setAttribute("d-end", Sdend);
                                        }
                                    } else    // not in tuplet beam
                                    {
                                        // A plain note, chord or forward closes any open group.
                                        if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                                element.getNodeName().equals("forward"))
                                        {
                                            S_post_time_m = "";
                                        } else {
                                            // Any other timed element joins the most recent group,
                                            // even one already closed, and moves that group's
                                            // d-end.
                                            if (beam_group != null) {
                                                element.getParentNode().removeChild(element);
                                                j--;
                                                beam_group.appendChild(element);
                                                ((Element) beam_group).setAttribute("d-end", Sdend);
                                            }
                                        }

                                    }
                                }  // end of for(int j=0; j
                            } // end of if (num_tuplet!=0)
                        }
                    }
                    // This second pass visits every melody in the measure, dummy ones included,
                    // whatever num_tuplet was. It decides which time-modifications survive and
                    // removes each tuplet found beside one.
                    for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                        Node melody = melody_list.item(kk2);
                        NodeList time_mods = ((Element) melody).getElementsByTagName("time-modification");
                        // stop is true while no tuplet is open. A forward's time-modification
                        // whose tuplet is not "start" moves into the forward's first note if it
                        // comes while stop is true. Every other non-start time-modification is
                        // removed.
                        boolean stop = true;
                        for (int j = 0; j < time_mods.getLength(); j++) {
                            Node time_mod = time_mods.item(j);
                            NodeList tuplets = ((Element) time_mod.getParentNode()).getElementsByTagName("tuplet");
                            if (tuplets.getLength() != 0) {
                                Node tuplet = tuplets.item(0);
                                // A time-modification next to a "start" tuplet stays in place.
                                if (((Element) tuplet).getAttribute("type").equals("start")) {
                                    stop = false;
                                } else {
                                    if (tuplet.getParentNode().getNodeName().equals("forward")) {
                                        if (stop) {
                                            NodeList notes = ((Element) tuplet.getParentNode()).getElementsByTagName("note");
                                            // A forward with no note keeps its time-modification
                                            // and tuplet, and stop is left unchanged.
                                            if (notes.getLength() == 0) continue;
                                            Node note = notes.item(0);
                                            note.insertBefore(time_mod, note.getFirstChild());
                                            stop = false;
                                        } else {
                                            time_mod.getParentNode().removeChild(time_mod);
                                            j--;
                                        }
                                    } else {
                                        time_mod.getParentNode().removeChild(time_mod);
                                        j--;
                                    }
                                    // After a non-start tuplet, stop becomes true only when its
                                    // type is "stop".
                                    if (((Element) tuplet).getAttribute("type").equals("stop")) stop = true;
                                    else
                                        stop = false;
                                }
                                tuplet.getParentNode().removeChild(tuplet);
                            } else {
                                time_mod.getParentNode().removeChild(time_mod);
                                j--;
                            }
                        }
                    }
                }
            } // ends of 'for (int kk=0; kk<measure_list.getLength(); kk++)'
        } // ends of 'for (int pp=0;...'
    }

    /**
     * Same steps as the method above, with two differences. It walks every measure in the document
     * in one pass, so meter and divisions carry over from one part to the next. Melodies under
     * "dummy" parents are not skipped.
     */
    private void AppendRestInForwardAndReconstructBeatgroupWithTupletOrg(Document xmldoc)
    {
        Node nullnode = xmldoc.createElement("nullnode");

        int beat = 4;
        int beat_type = 4;
        int div = 1;
        NodeList measure_list = xmldoc.getElementsByTagName("measure");
        for (int kk = 0; kk < measure_list.getLength(); kk++) {
            Node measure = measure_list.item(kk);
            NodeList beats_list = ((Element) measure).getElementsByTagName("beats");
            if (beats_list != null && beats_list.getLength() != 0) {
                Element beat_elem = (Element) beats_list.item(0);  // get the first beat element
                beat = Integer.parseInt(beat_elem.getAttribute("number"));
            }
            NodeList beat_type_list = ((Element) measure).getElementsByTagName("beat-type");
            if (beat_type_list != null && beat_type_list.getLength() != 0) {
                Element beat_type_elem = (Element) beat_type_list.item(0);  // get the first beat-type element
                beat_type = Integer.parseInt(beat_type_elem.getAttribute("number"));
            }
            NodeList div_list = ((Element) measure).getElementsByTagName("divisions");
            if (div_list != null && div_list.getLength() != 0) {
                div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
            }
            int div_beat = div * 4 / beat_type;
            if ((beat % 3 == 0) && (beat != 3)) div_beat = div_beat * 3; //6/8, 9/8, 12/8
            int div_beat2 = div_beat / 2;
            NodeList melody_list = ((Element) measure).getElementsByTagName("melody");
            if (melody_list != null) {
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    int num_tuplet = 0;
                    NodeList forward_list = ((Element) melody).getElementsByTagName("forward");
                    if (forward_list != null) {
                        for (int i = 0; i < forward_list.getLength(); i++) {  // calculate the num_tuplet
                            Node forward = forward_list.item(i);
                            Node dur_f = selectCNode(forward, "duration", nullnode);
                            int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
                            int start = Integer.parseInt(((Element) forward).getAttribute("d-start"));
                            int end = Integer.parseInt(((Element) forward).getAttribute("d-end"));
                            int div_test = 2;
                            for (int jj = 2; jj < parameter.max_tuplet_length; jj++) {
                                int test = (jj * 16 * c_dur) % div;
                                div_test = jj;
                                if (test == 0) break;
                            }
                            if (start % div_beat == 0) {
                                num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                            } else if (end % div_beat == 0) {
                                num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                            } else {
                                if (start % div_beat2 == 0) {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                                } else {
                                    num_tuplet = num_tuplet + MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                                }
                            }
                        }
                        if (num_tuplet != 0)
                        {
                            NodeList time_m_L = ((Element) melody).getElementsByTagName("time-modification");
                            for (int j = 0; j < time_m_L.getLength(); j++)  // move 'time-modification' to the previous level of 'chord'
                            {
                                Node time_m = time_m_L.item(j);
                                Node p_node = time_m.getParentNode();
                                if (p_node.getParentNode().getNodeName().equals("chord")) {
                                    p_node.removeChild(time_m);
                                    p_node.getParentNode().insertBefore(time_m, p_node);
                                }
                            }
                            NodeList beam_group_L = ((Element) melody).getElementsByTagName("beam-group");
                            for (int j = 0; j < beam_group_L.getLength(); j++) {
                                Node beam_group = beam_group_L.item(j);
                                String tuplet_num = ((Element) beam_group).getAttribute("tuplet");
                                if (!tuplet_num.equals("")) {
                                    NodeList elementL = beam_group.getChildNodes();
                                    for (int jj = 0; jj < elementL.getLength(); jj++) {
                                        Node element = elementL.item(jj);
                                        if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                                element.getNodeName().equals("forward")) {
                                            beam_group.removeChild(element);
                                            jj--;
                                            beam_group.getParentNode().insertBefore(element, beam_group);
                                            Node time_m = selectCNode(element, "time-modification", null);
                                            if (time_m == null) {
                                                time_m = xmldoc.createElement("time-modification");
                                                time_m.appendChild(xmldoc.createTextNode(tuplet_num));
                                                element.insertBefore(time_m, element.getFirstChild());
                                            }
                                        }
                                    }
                                    beam_group.getParentNode().removeChild(beam_group);  // its notes were moved up a level
                                    j--;
                                }
                            }
                            NodeList element_L = melody.getChildNodes();
                            Node beam_group = null;
                            String S_post_time_m = "0", S_time_m, Sdstart, Sdend;
                            int dstart, dend, num = 0;
                            for (int j = 0; j < element_L.getLength(); j++) {
                                Node element = element_L.item(j);
                                if (element.getNodeName().equals("#text")) continue;
                                Sdstart = ((Element) element).getAttribute("d-start");
                                if (Sdstart.equals("")) continue;
                                Sdend = ((Element) element).getAttribute("d-end");
                                if (Sdend.equals("")) continue;
                                dstart = Integer.parseInt(Sdstart);
                                dend = Integer.parseInt(Sdend);
                                if ((dstart == dend) && (dstart % div_beat == 0)) continue;
                                Node time_md = selectCNode(element, "time-modification", null);
                                if (time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")) {
                                    S_time_m = time_md.getFirstChild().getNodeValue();
                                    if (!S_post_time_m.equals(S_time_m)) {
                                        beam_group = xmldoc.createElement("beam-group");
                                        ((Element) beam_group).setAttribute("tuplet", S_time_m);
                                        ((Element) beam_group).setAttribute("d-start", Sdstart);
                                        num = Integer.parseInt(S_time_m);
                                        S_post_time_m = S_time_m;
                                        element.getParentNode().insertBefore(beam_group, element);
                                        j++;
                                    }
                                    if (S_post_time_m.equals(S_time_m)) {
                                        element.getParentNode().removeChild(element);
                                        j--;
                                        beam_group.appendChild(element);
                                        num--;
                                        ((Element) beam_group).setAttribute("d-end", Sdend);
                                    }
                                    if (num == 0 || dend % div_beat == 0) {
                                        S_post_time_m = "";
                                        ((Element) beam_group).setAttribute("d-end", Sdend);
                                    }
                                } else    // not in tuplet beam
                                {
                                    if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") ||
                                            element.getNodeName().equals("forward"))
                                    {
                                        S_post_time_m = "";
                                    } else {
                                        if (beam_group != null) {
                                            element.getParentNode().removeChild(element);
                                            j--;
                                            beam_group.appendChild(element);
                                            ((Element) beam_group).setAttribute("d-end", Sdend);
                                        }
                                    }

                                }
                            }  // end of for(int j=0; j
                        } // end of if (num_tuplet!=0)
                    }
                }
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    NodeList time_mods = ((Element) melody).getElementsByTagName("time-modification");
                    boolean stop = true;
                    for (int j = 0; j < time_mods.getLength(); j++) {
                        Node time_mod = time_mods.item(j);
                        NodeList tuplets = ((Element) time_mod.getParentNode()).getElementsByTagName("tuplet");
                        if (tuplets.getLength() != 0) {
                            Node tuplet = tuplets.item(0);
                            if (((Element) tuplet).getAttribute("type").equals("start")) {
                                stop = false;
                            } else {
                                if (tuplet.getParentNode().getNodeName().equals("forward")) {
                                    if (stop) {
                                        NodeList notes = ((Element) tuplet.getParentNode()).getElementsByTagName("note");
                                        if (notes.getLength() == 0) continue;
                                        Node note = notes.item(0);
                                        note.insertBefore(time_mod, note.getFirstChild());
                                        stop = false;
                                    } else {
                                        time_mod.getParentNode().removeChild(time_mod);
                                        j--;
                                    }
                                } else {
                                    time_mod.getParentNode().removeChild(time_mod);
                                    j--;
                                }
                                if (((Element) tuplet).getAttribute("type").equals("stop")) stop = true;
                                else
                                    stop = false;
                            }
                            tuplet.getParentNode().removeChild(tuplet);
                        } else {
                            time_mod.getParentNode().removeChild(time_mod);
                            j--;
                        }
                    }
                }
            }
        } // ends of 'for (int kk=0; kk<measure_list.getLength(); kk++)'
    }


	/*
	 * durationの異なる音符を含むchordを、同じdurationの音符ごとにu-melodyへ分ける。
	 * 足りない長さはforwardで補う。
	 * Uchiwake==1で複数音のchordが残る場合は、uchiwake要素を元のchordの前に挿入する。
	 * それ以外では、音符とchordを元のchordの前へ移し、元のchordを削除する。
	 */
	public void DifDurChord2InAchord(Document xmldoc, int Uchiwake) {
		// Sentinel passed to selectCNode and compared by identity to tell a missing child apart.
		Node nullnode = xmldoc.createElement("nullnode");
		/*
		 * Get chord elements
		 */
		NodeList chord_list = xmldoc.getElementsByTagName("chord");
		for (int kk = 0; kk<chord_list.getLength();kk++) {
			Node chord = chord_list.item(kk);
			String min_dur = ((Element)chord).getAttribute("min_dur");
			// Chords created below carry no min_dur, so when the live chord list reaches them they
			// are skipped here and only original chords are split.
			if (min_dur.length()==0) continue;
			int Dstart = Integer.parseInt(((Element)chord).getAttribute("d-start"));
			int Dend = Integer.parseInt(((Element)chord).getAttribute("d-end"));
			int dur = Dend - Dstart;
			Node tmp_chord = xmldoc.createElement("uchiwake");
			((Element)tmp_chord).setAttribute("d-start", Integer.toString(Dstart));
			((Element)tmp_chord).setAttribute("d-end", Integer.toString(Dend));
			((Element)tmp_chord).setAttribute("min_dur", min_dur);
			/*
			 * Get a note element from chord.
			 */
			NodeList note_list = ((Element)chord).getElementsByTagName("note");
			/*
			 * 音符列の先頭の音符のduration valueを求めて、それを元に和音列を作り出す。
			 */
			int k = 0;
			for (int i = 0; i<note_list.getLength();i++) {
				Node c_note = note_list.item(i);
				/*
				 * duration elementを求める。
				 */
				Node dur_c_note = selectCNode(c_note, "duration", nullnode);
				int c_dur = 0;
				if (dur_c_note != nullnode) {
					c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());					
				}
				Node umelody = xmldoc.createElement("u-melody");				
				tmp_chord.appendChild(umelody);
				((Element)umelody).setAttribute("NumAchord", Integer.toString(k++));
				((Element)umelody).setAttribute("d-start", Integer.toString(Dstart));
				((Element)umelody).setAttribute("d-end", Integer.toString(Dend));
				/*
				 * durationの一致する音符の数を求める。
				 */
				int n_num = 0;
				Node p_note = nullnode;
				Node dur_p_note = nullnode;
				int p_dur = 0;
				int pj = i;
				for (int j = i ; j<note_list.getLength();j++) {
					p_note = note_list.item(j);
					dur_p_note = selectCNode(p_note, "duration", nullnode);
					if (dur_p_note != nullnode) {
					       	p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
					}
					if (p_dur == c_dur) {
						n_num ++;
						pj = j;
					}
				}
				// The note at i always matches its own duration, so n_num==1 means pj==i and that
				// note forms its group alone.
				if (n_num == 1) {
					p_note = note_list.item(pj);
					dur_p_note = selectCNode(p_note, "duration", nullnode);
					p_dur = 0;
					if (dur_p_note != nullnode) {
						p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
					}
					p_note.getParentNode().removeChild(p_note);
					// note_list is live, and removing the note at i shifts the rest down, so i is
					// stepped back to revisit the same index.
					i --;
					umelody.appendChild(p_note);
					// Pads the single note to the chord length. For example, Dstart 0, Dend 8 and
					// a note duration of 4 give a forward of 4 from 4 to 8.
					if (p_dur != dur) {
						Node duration = xmldoc.createElement("duration");
						Node forward  = xmldoc.createElement("forward");
						forward.appendChild(duration);
						duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - p_dur)));
						((Element)forward).setAttribute("d-start", Integer.toString(Dstart + p_dur));
						((Element)forward).setAttribute("d-end", Integer.toString(Dstart + dur));
						umelody.appendChild(forward);
					}
				}
				else{
					Node t_chord =  xmldoc.createElement("chord");
					umelody.appendChild(t_chord);
					int t_dur = 0;
					for (int j = i; j<note_list.getLength();j++) {
						p_note = note_list.item(j);
						dur_p_note = selectCNode(p_note, "duration", nullnode);
						p_dur = 0;
						if (dur_p_note != nullnode) {
						       	p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						}
						if (p_dur == c_dur) {
							// Only the first removed note sits at index i. Stepping i back once
							// lets the outer loop continue at the next unprocessed note.
							if (i == j) i--;		       
							p_note.getParentNode().removeChild(p_note);
							j--;
							t_chord.appendChild(p_note);
							t_dur = p_dur;
						}
					}
					((Element)t_chord).setAttribute("d-start", Integer.toString(Dstart));
					((Element)t_chord).setAttribute("d-end", Integer.toString(Dstart+t_dur));
					Node duration = xmldoc.createElement("duration");
					t_chord.appendChild(duration);
					duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));
					if (t_dur != dur){
						Node duration_f = xmldoc.createElement("duration");
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration_f);
						duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur - t_dur)));
						((Element)forward).setAttribute("d-start", Integer.toString(Dstart+t_dur));
						((Element)forward).setAttribute("d-end", Integer.toString(Dstart + dur));
						umelody.appendChild(forward);
					}
				}
			}
			// Only the first nested chord gets c-num and c-seq. If every group is a single note,
			// the flat path below is used instead.
			if (Uchiwake == 1) {
				NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
				if (chords.getLength() > 0) {
					Node  chord_a = chords.item(0);
					NodeList notes = ((Element)chord_a).getElementsByTagName("note");
					int num = notes.getLength();
					((Element)chord_a).setAttribute("c-num", String.valueOf(num));
					for (int ii = 0; ii<num; ii ++) {
						Node note = notes.item(ii);
						((Element)note).setAttribute("c-seq", String.valueOf(ii));
					}
					chord.getParentNode().insertBefore(tmp_chord, chord);
					((Element)chord_a).setAttribute("c-num", String.valueOf(num));
					chord.getParentNode().removeChild(chord);
					// Without kk-- the nested chord now at index kk is passed over, which does no
					// harm because it has no min_dur.
					continue;
				}
			}
			NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
			for (int i = 0; i<um_list.getLength();i++) {
				Node um = um_list.item(i);
				NodeList element_in_um = um.getChildNodes();
				// Each u-melody starts with its one note or chord. Forwards are not moved, so they
				// are dropped with the detached uchiwake.
				for (int j = 0; j<element_in_um.getLength();j++) {
					Node ele = element_in_um.item(j);
					if (ele.getNodeName().equals("note")) {
						((Element)ele).setAttribute("d-start", Integer.toString(Dstart));
						Node dur_p_note = selectCNode(ele, "duration", nullnode);
						int p_dur = 0;
						if (dur_p_note != nullnode) {
						       	p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						}
						((Element)ele).setAttribute("d-end", Integer.toString(Dstart+p_dur));
						chord.getParentNode().insertBefore(ele, chord);
					}
					if (ele.getNodeName().equals("chord")) {
						chord.getParentNode().insertBefore(ele, chord);
					}
				}
			}
			chord.getParentNode().removeChild(chord);
			// chord_list is live. The original chord is gone and the new items sit before it, so
			// stepping back keeps the next unvisited chord at index kk.
			kk --;
		}
	}
	/**
	 * TypeMelody 4 splits each hand by voice. Every other type uses the default processing.
	 */
	public void ProcessingForInAchord(Document xmldoc, exec_paramter par) {
		if (par.TypeMelody != 4) {
			ProcessingForInAchord(xmldoc);
			return;
		}
		NodeList voices = xmldoc.getElementsByTagName("voice");
		if (voices.getLength() == 0) {
			// The fallback is stored on the field parameter, not on par.
			parameter.TypeMelody = 1;
			ProcessingForInAchord(xmldoc);
			return;
		}
		ReconstructHandByVoice(xmldoc, "righthand");
		ReconstructHandByVoice(xmldoc, "lefthand");
	}
	/*
	 * voiceを持たない要素に、直前(逆方向では直後)のvoice付き要素のvoiceを付ける。
	 */
	private void MarkVoiceForDirection(NodeList elements){
		String p_dstart = "";
		String p_dend = "";
		String p_voice = "";
		int i = 0;
		String c_dstart = "";
		for (i = 0; i<elements.getLength();i++) {
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			// The voice is looked up among descendants, so a chord counts as voiced if any of its
			// notes has a voice.
			if (((Element)element).getElementsByTagName("voice").getLength()==0) continue;
			p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
			p_dstart = ((Element)element).getAttribute("d-start");
			p_dend = ((Element)element).getAttribute("d-end");
			break;
		}
		// If no element has a voice, i equals the length and this loop does nothing.
		for (int ii = i; ii<elements.getLength();ii++) {
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			if (((Element)element).getElementsByTagName("voice").getLength()!=0) {
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("d-start");
			// Only an element starting exactly where the last originally voiced element ends gets
			// that voice. p_dend is not moved by elements marked here, and the match is a string
			// comparison.
			if (c_dstart.equals(p_dend)) {
				// Uses the field xmldoc, so it must be set before this is called.
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}
		// The same marking is repeated from the end of the list.
		for (i = elements.getLength()-1; i>=0;i--) {
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			if (((Element)element).getElementsByTagName("voice").getLength()==0) continue;
			p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
			p_dstart = ((Element)element).getAttribute("d-start");
			p_dend = ((Element)element).getAttribute("d-end");
			break;
		}
		for (int ii = i; ii>=0;ii--) {
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if (name_element.equals("#text")) continue;
			if (((Element)element).getElementsByTagName("voice").getLength()!=0) {
				p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
				p_dstart = ((Element)element).getAttribute("d-start");
				p_dend = ((Element)element).getAttribute("d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("d-start");
			if (c_dstart.equals(p_dend)) {
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}
	}
	/*
	 * hd(righthand/lefthand)の中のmelodyを、voice番号ごとに別のmelodyに分ける。
	 */
	private void ReconstructHandByVoice(Document xmldoc, String hd) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp<parts.getLength(); pp++) {
			NodeList hands = ((Element)parts.item(pp)).getElementsByTagName(hd);
			for (int i = 0; i < hands.getLength(); i ++) {
				Node handn = hands.item(i);
				NodeList voices = ((Element)handn).getElementsByTagName("voice");
				// 100 is a sentinel, so voice numbers must be below 100. A hand with no voice
				// keeps the sentinel and is skipped below.
				int voice_1st = 100;
				int voice_end = 0;
				for (int j = 0; j<voices.getLength(); j++) {
					Node voice = voices.item(j);
					int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
					if (voice_1st > vnum) voice_1st = vnum;
					if (voice_end < vnum) voice_end = vnum;
				}
				NodeList melodys = ((Element)handn).getElementsByTagName("melody");
				Node melody_org = melodys.item(0);
				((Element)melody_org).setAttribute("NumAchord", "0");
				// NumAchord 0 is set even when the hand is not split.
				if (voice_1st == voice_end || voice_1st == 100) continue;
				for (int j = 0; j<voice_end-voice_1st;j++) {
					Node mel = xmldoc.createElement("melody");
					((Element)mel).setAttribute("NumAchord", String.valueOf(j+1));
					handn.appendChild(mel);
				}
				/*****************************************************************
				* melody をvoiceにそって、分けていく処理
				*****************************************************************/
				NodeList elements = melody_org.getChildNodes();			
				for (int j = 0; j<elements.getLength();j++) {
					Node element = elements.item(j);
					String name_el = element.getNodeName();
					if (name_el.equals("#text")) continue;
					NodeList voices2 = ((Element)element).getElementsByTagName("voice");
					// Elements without a voice stay in the original melody.
					if (voices2.getLength() == 0) continue;
					Node voice = voices2.item(0);
					int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
					// The lowest right-hand voice and the highest left-hand voice stay in the
					// original melody. For example, right-hand voices 1 to 3 send voice 3 to
					// melodys.item(2), and left-hand voices 5 and 6 send voice 5 to item(1).
					int vc = vnum - voice_1st;
					if (hd.equals("lefthand")) {
						vc = voice_end - vnum;
					}
					if (vc == 0) continue;
					element.getParentNode().removeChild(element);
					j --;
					// item(vc) relies on melody_org being the hand's only melody before the new
					// ones were appended.
					melodys.item(vc).appendChild(element);
				}
				for (int j=0; j<melodys.getLength();j++) {
					Node melody = melodys.item(j);
					NodeList notes = ((Element)melody).getElementsByTagName("note");
					// Gaps in the voice numbers leave empty melodies. These are removed and
					// NumAchord is renumbered, so the remaining melodies run 0, 1, 2.
					if (notes.getLength() == 0) {
						melody.getParentNode().removeChild(melody);
						j--;
						continue;
					}
					((Element)melody).setAttribute("NumAchord", String.valueOf(j));
					NodeList ele_s = melody.getChildNodes();
					int d_start = 0;
		    			for (int k = 0; k<ele_s.getLength();k++) {
		    				Node ele = ele_s.item(k);
		    				String name = ele.getNodeName();
		    				if (name.equals("#text")) continue;
						String DStart = ((Element)ele).getAttribute("d-start");
		    				String DEnd = ((Element)ele).getAttribute("d-end");
		    				// Elements lacking d-start or d-end get no forward and do not move
		    				// d_start.
		    				if (DStart.equals("") || DEnd.equals("")) continue;
		    				int ele_start = Integer.parseInt(DStart);
		    				int ele_end = Integer.parseInt(DEnd);
		    				// Fills a gap after the previous timed element. For example, a
		    				// previous end of 4 and a start of 6 give a forward of 2 from 4 to 6;
		    				// k++ skips the element, which is now one index later.
		    				if (d_start != ele_start) {
							Node duration = xmldoc.createElement("duration");
							Node forward  = xmldoc.createElement("forward");
							forward.appendChild(duration);
							duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));
		    					((Element)forward).setAttribute("d-start", Integer.toString(d_start));
		    					((Element)forward).setAttribute("d-end", Integer.toString(ele_start));
		    					ele.getParentNode().insertBefore(forward,ele);
		    					k ++;
						}
		    				d_start = ele_end;
		    			}
		    			NodeList measure_dur = ((Element)handn.getParentNode()).getElementsByTagName("measure_duration");
		    			int dur = Integer . parseInt(((Element)measure_dur.item(0)).getAttribute("dur"));
		    			// Pads the melody to the measure length, so an end of 6 in a measure of 8
		    			// gives a forward of 2.
		    			if (d_start < dur) {
			    			Node duration = xmldoc.createElement("duration");
			    			Node forward  = xmldoc.createElement("forward");
			    			forward.appendChild(duration);
			    			duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - d_start)));
			    			((Element)forward).setAttribute("d-start", Integer.toString(d_start));
			    			((Element)forward).setAttribute("d-end", Integer.toString(dur));
		    				melody.appendChild(forward);
		    			}
				}
				// <--- forward等の追加終了
			}
		}
	}
	private void ProcessingForInAchord(Document xmldoc) {
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int pp = 0; pp<parts.getLength(); pp++) {
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");

			for (int kk = 0; kk<measure_list.getLength();kk++) {
				Node melody = measure_list.item(kk);
				/*
				 * Get duration value of measure
				 */
				Element e_melody = (Element)melody;
				int dur = Integer.parseInt(e_melody.getAttribute("dur"));
				/*
				 * Duration values of chord in measure are parsed but not used
				 */
				Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));

				/*
				 * Get melody of hand
				 */
				/*
				 * right handの処理
				 */
				Node handn = selectCNode(melody.getParentNode(), "righthand",nullnode);
				if (handn != nullnode) {
					ProcessingForInAchordS1(handn,dur);
				}
				Node handl = selectCNode(melody.getParentNode(), "lefthand",nullnode);
				if (handl != nullnode) {
					ProcessingForInAchordS1(handl,dur);
				}
			}
		}//ppのループ
	}
	/******************************************
	 * melody中の音符の平均音高を求める
	 *******************************************/
	private int getAverageNotePitch(Node melody) {
		// Uses the field xmldoc, which must be set.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList step_list = ((Element)melody).getElementsByTagName("step");
		int pitch = 0;
		int n = 0;
		for (int i = 0; i<step_list.getLength();i++) {
			Node n_step = step_list.item(i);
			// Only steps with an octave sibling count; if there are none, the result is 0.
			Node n_octave = selectCNode(n_step.getParentNode(), "octave",nullnode);
			if (n_octave != nullnode) {
				int octave = Integer.parseInt(n_octave.getFirstChild().getNodeValue());
				String s = n_step.getFirstChild().getNodeValue();
				// Maps C to B onto 0 to 6 and spaces octaves by 8. For example, A in octave 4
				// gives 5+32=37. Only the first character of step is read.
				pitch += (int)((5+(int)(s.charAt(0)-"A".charAt(0)))%7 +8*(octave)) ;
				n++;
			}
		}
		if (n==0) return 0;
		// Integer average, truncated toward zero.
		return (int)((double)pitch / (double)n);
	}
	/**
	 * Moves the elements whose first stem equals stem into preserve_element, keeping their order.
	 */
	private void PreserveStem(Node preserve_element, NodeList list_element_in_measure, String stem) {
		for (int i = 0; i<list_element_in_measure.getLength();i++) {
			Node element = list_element_in_measure.item(i);
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			if (stem_in_element.getLength() == 0) continue;
			String updown = stem_in_element.item(0).getFirstChild().getNodeValue();
			if (!updown.equals(stem))continue;
			NodeList type_list = ((Element)element).getElementsByTagName("type");
			String type = "";
			if (type_list.getLength()!=0) {
				type = type_list.item(0).getFirstChild().getNodeValue();
			}
			Node el = element.getParentNode().removeChild(element);
			// Stepping back assumes the list shrinks when an element is removed, as a live child
			// list does.
			i --;
			preserve_element.appendChild(el);
		}
	}
	private void BackFirstNotesToMelody(Node melody, Node preserve_element) {
		NodeList pre_element_list = preserve_element.getChildNodes();
		for (int i = 0; i<pre_element_list.getLength();i++) {
			Node element = pre_element_list.item(i);
			String Dstart = ((Element)element).getAttribute("d-start");
			// Only elements with d-start "0" return, in their preserved order; the rest stay
			// behind.
			if (!Dstart.equals("0")) continue;
			Node el = element.getParentNode().removeChild(element);
			i --;
			melody.appendChild(el);
		}
	}
	/*
	 * preserve_elementに退避した要素をすべてmelodyに戻す。
	 */
	private void BackToPreservedStem(Node melody, Node preserve_element) {

		NodeList pre_element_list = preserve_element.getChildNodes();
		for (int i = 0; i<pre_element_list.getLength();i++) {
			Node element = pre_element_list.item(i);
			Node el = element.getParentNode().removeChild(element);
			// childNodes is live, so the index is stepped back after each removal.
			i --;
			melody.appendChild(el);
		}
	}

/*
 * Rewrites measure, hand and key structure of xmldoc in place. xmldoc and parameter must be set
 * before the separation methods run.
 */

    /**
     * シングルボイス用の構成分離のメソッド。
     * 包含されたメロディーをそれぞれのメロディーに復元し、メロディーした後にすべてのノートを復元します
     *
     * Method of structural separation for single voice in a single melody. Restore the
     * included melody to each melody, and after melody, restore all notes.
     *
     * @param hand hand
     * @param dur 小节时值Measure duration
     */
    private void ProcessingForInAchordS1(Node hand, int dur) {
        // Marker node for "not found". Results of selectCNode are compared against it by identity.
        Node nullnode = xmldoc.createElement("nullnode");
        Node melody = selectCNode(hand, "melody", nullnode);

        NodeList list_element_in_measure = melody.getChildNodes();

        //旋律から<backup>を削除
        //remove backup
        int kk;

        for (kk = 0; kk < list_element_in_measure.getLength(); kk++) {
            Node m_element = list_element_in_measure.item(kk);
            if (m_element.getNodeName().equals("backup")) {
                m_element.getParentNode().removeChild(m_element);
                // getChildNodes is live. The removal shifts the next node into index kk, so kk is
                // stepped back to check that node as well.
                kk--;
            }
        }

        NodeList stem_list = ((Element) melody).getElementsByTagName("stem");
        int stem_up = 0;
        int stem_down = 0;
        for (kk = 0; kk < stem_list.getLength(); kk++) {
            Node stem = stem_list.item(kk);
            // Each stem needs a text child holding its direction.
            if (stem.getFirstChild().getNodeValue().equals("up"))
                stem_up++;
            if (stem.getFirstChild().getNodeValue().equals("down"))
                stem_down++;

        }

        //Temporary hand that collects the separated melodies
        Node tmp_hand = xmldoc.createElement("hand");

        //Holds the notes with the other stem direction while a melody is built
        Node preserve_element = xmldoc.createElement("preserve");

        // Builds up to NumMelody melodies, each taking its elements out of the source melody.
        String stem = "mix";
        for (kk = 0; kk < parameter.NumMelody; kk++) {
            Node tmp_melody = xmldoc.createElement("melody");
            ((Element) tmp_melody).setAttribute("NumAchord", Integer.toString(kk));
            if (kk > 1)
                stem = "mix";
            // The first melody takes the hand's usual stem direction: down for the left hand and
            // up for the right hand. It falls back to the other direction when the usual one is
            // absent.
            if (kk == 0) {
                if (hand.getNodeName().equals("lefthand")) {
                    if (stem_down != 0)
                        stem = "down";
                    else if (stem_up != 0)
                        stem = "up";
                } else {
                    if (stem_up != 0)
                        stem = "up";
                    else if (stem_down != 0)
                        stem = "down";
                }
            }
            if (kk == 1) {
                if (stem.equals("up") && stem_down != 0)
                    stem = "down";
                else if (stem.equals("down") && stem_up != 0)
                    stem = "up";
            }

            // TypeMelody 2 always separates without regard to stems.
            if (parameter.TypeMelody == 2) {
                stem = "mix";
            }

            NodeList measure_d_list = ((Element) hand.getParentNode()).getElementsByTagName("measure_duration");
            Node measure_d = measure_d_list.item(0);
            // The hand's parent must hold a measure_duration with integer attributes dur,
            // right_dur_NFtotal and left_dur_NFtotal. parseInt throws on an empty value.
            int dur_m = Integer.parseInt(((Element) measure_d).getAttribute("dur"));
            int right_dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("right_dur_NFtotal"));
            int left_dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("left_dur_NFtotal"));

            int dur_NFtotal = left_dur_NFtotal;

            if (hand.getNodeName().equals("righthand")) {
                dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("right_dur_NFtotal"));
            } else {
                dur_NFtotal = Integer.parseInt(((Element) measure_d).getAttribute("left_dur_NFtotal"));
            }

            //The measure duration covers the hand's total duration,
            //so the stems are not used to separate the melodies.
            if (dur_m >= dur_NFtotal)
                stem = "mix";

            //所定の符幹を消す
            //stem up
            if (stem.equals("up"))
                PreserveStem(preserve_element, list_element_in_measure, "down");
            //stem down
            if (stem.equals("down"))
                PreserveStem(preserve_element, list_element_in_measure, "up");

            //メロディーの一番目を復元
            //Melody's first
            if (parameter.TypeMelody == 3)
                BackFirstNotesToMelody(melody, preserve_element);
            // Each call moves one chain of non-overlapping elements, starting at 0, from the
            // source melody into tmp_melody.
            int Snum = reconstructNodes(tmp_melody, list_element_in_measure, 0, dur, hand);

            //元通りの符幹に戻す
            //Restore the preserved stems
            if (!stem.equals("mix"))
                BackToPreservedStem(melody, preserve_element);

            // Nothing was moved into this melody, so no further melody can be built and this one
            // is not attached.
            if (Snum == 0)
                break;

            tmp_hand.appendChild(tmp_melody);
        }

        //Empty or rest-only melodies: move their zero-length elements back and drop them
        NodeList melody_list_in_tmp_hand = ((Element) tmp_hand).getElementsByTagName("melody");
        // Starts at 1, so the first melody is kept even when it has no notes or only rests. kk is
        // stepped back after a removal because the list is live.
        for (kk = 1; kk < melody_list_in_tmp_hand.getLength(); kk++) {
            Node tmp_melody = melody_list_in_tmp_hand.item(kk);
            NodeList note_list = ((Element) tmp_melody).getElementsByTagName("note");
            if ((note_list == null) || (note_list.getLength() == 0)) {
                NodeList t_melody_list = tmp_melody.getChildNodes();

                for (int i2 = 0; i2 < t_melody_list.getLength(); i2++) {
                    Node t_melody = t_melody_list.item(i2);
                    if (!t_melody.getNodeName().equals("#text")) {
                        String s_start = ((Element) t_melody).getAttribute("d-start");
                        // Only zero-length elements (non-empty d-start equal to d-end) go back to
                        // the source melody. Everything else in the dropped melody, such as
                        // forwards, is discarded with it.
                        if ((s_start.length() == 0) ||
                                (!((Element) t_melody).getAttribute("d-end").equals(s_start)))
                            continue;
                        tmp_melody.removeChild(t_melody);
                        i2--;
                        melody.appendChild(t_melody);
                    }
                }
                tmp_melody.getParentNode().removeChild(tmp_melody);
                kk--;
                continue;
            }

            // With RmRestMeasure 0, a melody made only of rests is dropped the same way as an
            // empty one.
            if (parameter.RmRestMeasure == 0) {
                int num = 0;
                for (int i = 0; i < note_list.getLength(); i++) {
                    Node note = note_list.item(i);
                    if (selectCNode(note, "rest", nullnode) != nullnode)
                        num++;
                }
                if (num == note_list.getLength()) {
                    NodeList t_melody_list = tmp_melody.getChildNodes();

                    for (int i2 = 0; i2 < t_melody_list.getLength(); i2++) {
                        Node t_melody = t_melody_list.item(i2);
                        if (!t_melody.getNodeName().equals("#text")) {
                            String s_start = ((Element) t_melody).getAttribute("d-start");
                            if ((s_start.length() == 0) ||
                                    (!((Element) t_melody).getAttribute("d-end").equals(s_start)))
                                continue;
                            tmp_melody.removeChild(t_melody);
                            i2--;
                            melody.appendChild(t_melody);
                        }
                    }
                    tmp_melody.getParentNode().removeChild(tmp_melody);
                    kk--;
                    continue;
                }
            }

        }

        //Order the melodies by average pitch unless TypeMelody is 1 to 3
        NodeList tmp_melody_list = ((Element) tmp_hand).getElementsByTagName("melody");
        // TypeMelody 1 to 3 keep the order in which the melodies were built.
        if ((parameter.TypeMelody >= 1) && (parameter.TypeMelody <= 3)) {

        } else if (tmp_melody_list.getLength() == 0) {
            return;
        } else if (hand.getNodeName().equals("righthand")) {
            for (int i1 = 0; i1 < tmp_melody_list.getLength() - 1; i1++) {
                int best_pitch = getAverageNotePitch(tmp_melody_list.item(i1));
                int k1 = i1;
                for (int j1 = i1 + 1; j1 < tmp_melody_list.getLength(); j1++) {
                    int aj1 = getAverageNotePitch(tmp_melody_list.item(j1));
                    if (aj1 > best_pitch) {
                        best_pitch = aj1;
                        k1 = j1;
                    }
                }
                // Swap by position through the live list: replaceChild puts the node at i1 in k1's
                // place, so item(i1) becomes the node that followed it. The displaced node is then
                // inserted there. For example, right-hand averages [3, 7, 5] end as [7, 5, 3].
                Node old = tmp_hand.replaceChild(tmp_melody_list.item(i1), tmp_melody_list.item(k1));
                tmp_hand.insertBefore(old, tmp_melody_list.item(i1));
            }
        } else {
            for (int i1 = 0; i1 < tmp_melody_list.getLength() - 1; i1++) {
                int best_pitch = getAverageNotePitch(tmp_melody_list.item(i1));
                int k1 = i1;
                for (int j1 = i1 + 1; j1 < tmp_melody_list.getLength(); j1++) {
                    int aj1 = getAverageNotePitch(tmp_melody_list.item(j1));
                    if (aj1 < best_pitch) {
                        best_pitch = aj1;
                        k1 = j1;
                    }
                }
                Node old = tmp_hand.replaceChild(tmp_melody_list.item(i1), tmp_melody_list.item(k1));
                tmp_hand.insertBefore(old, tmp_melody_list.item(i1));
            }
        }

        //オブジェクトの追加とソート(objects insert and sort)
        for (int i1 = 0; i1 < tmp_melody_list.getLength(); i1++) {
            Node n_melody = tmp_melody_list.item(i1);

            ((Element) n_melody).setAttribute("NumAchord", Integer.toString(i1));
            NodeList list_in_melody = n_melody.getChildNodes();

            // Elements still in the source melody that share a d-start with an element of this
            // melody are moved in just before it. Inside a beam-group, each child other than
            // duration is matched on its own.
            for (int j1 = 0; j1 < list_in_melody.getLength(); j1++) {
                Node element = list_in_melody.item(j1);

                if (element.getNodeName().equals("beam-group")) {
                    NodeList list_ele_in_beam_group = element.getChildNodes();
                    for (int j2 = 0; j2 < list_ele_in_beam_group.getLength(); j2++) {
                        Node ele = list_ele_in_beam_group.item(j2);
                        if (ele.getNodeName().equals("#text"))
                            continue;
                        if (ele.getNodeName().equals("duration"))
                            continue;
                        String s_start = ((Element) ele).getAttribute("d-start");
                        int Dstart = Integer.parseInt(s_start);

                        for (int k1 = 0; k1 < list_element_in_measure.getLength(); k1++) {
                            Node n_elem = list_element_in_measure.item(k1);

                            int N_Dstart = Integer.parseInt(((Element) n_elem).getAttribute("d-start"));
                            if (Dstart == N_Dstart) {
                                n_elem.getParentNode().removeChild(n_elem);
                                n_melody.insertBefore(n_elem, element);//挿入 insert
                                k1--;
                                // Inserting before the beam-group pushes it one place later. j1
                                // follows it so the loop keeps pointing at the same beam-group.
                                j1++;
                            }
                        }
                    }
                } else {
                    int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));

                    for (int k1 = 0; k1 < list_element_in_measure.getLength(); k1++) {
                        Node n_elem = list_element_in_measure.item(k1);

                        int N_Dstart = Integer.parseInt(((Element) n_elem).getAttribute("d-start"));
                        if (Dstart == N_Dstart) {
                            n_elem.getParentNode().removeChild(n_elem);
                            n_melody.insertBefore(n_elem, element);//挿入 insert
                            k1--;
                        }
                    }
                }
            }
        }//AchordループEnd

        NodeList tmp_element_list_in_hand = tmp_hand.getChildNodes();
        if (tmp_element_list_in_hand.getLength() == 0)
            return;
        Node n_melody = tmp_element_list_in_hand.item(0);
        // kk-- followed by kk++ keeps kk at 0. Each move takes the head of the live list, until
        // the melody is empty. All elements not yet placed end up in the first melody.
        for (kk = 0; kk < list_element_in_measure.getLength(); kk--, kk++) {
            Node m_element = list_element_in_measure.item(kk);

            m_element.getParentNode().removeChild(m_element);
            n_melody.appendChild(m_element);
        }
        //when complete, sort by duration
        sortNotesByDuration(n_melody);

        //クリア(clear)
        hand.removeChild(melody);
        // i1 stays at 0: appendChild moves each melody out of tmp_hand, which shrinks the live
        // child list.
        for (int i1 = 0; i1 < tmp_element_list_in_hand.getLength(); i1--, i1++) {
            Node n_melody_all = tmp_element_list_in_hand.item(i1);
            hand.appendChild(n_melody_all);
        }

        return;
    }

    /**
     * 本段レベルの旋律に含くモン全てのノーツを追加する。メロディの特性によって、ノーツを再割譲をし、ピークを調整して、しかしすべてのノーツをメロディに復元します。
     * add notes to this melody and adjust the peak
     *
     * @param dest_node 前に復元される本段のメロディ none
     * @param source_list dest_nodeにもっと復元するノーツの集合 note collection of dest_node
     * @param j source_listの分析存在するノーツの始め端点 starting point of source_list
     * @param dur 小节时值 measure duration
     * @param hd lefthand or righthand
     * @return number of elements moved from source_list to dest_node
     */
    private int reconstructNodes(Node dest_node, NodeList source_list, int j, int dur, Node hd) {
        // Builds one melody recursively from time j up to dur. It either inserts a forward to the
        // next start or moves the one element starting at j: the lowest pitch for the left hand,
        // the highest for the right. Times and pitches are assumed below 9999, which serves as
        // "none yet".
        Node nullnode = xmldoc.createElement("nullnode");
        int max_pitch = 0, min_pitch = 9999;
        int nearest_dur = 9999;

        if (j == dur)// この試合が完了しています(complete)
            return 0;

        int source_zero = 1;
        if (source_list.getLength() == 0)
            source_zero = 0;//ノーツがない(No note)

        int return_empty = 0;
        if (source_list.getLength() != 0) {
            int i;
            int Dstart = 0;
            int Dend = 0;
            /* 有効データーが有るかどうか */
            /* whether there is available data*/
            for (i = 0; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));

                if (Dstart == Dend) //zero-length element
                    continue;

                if (Dstart >= dur) //starts at or after the end of the measure
                    continue;

                break;
            }
            if (i == source_list.getLength()) {
                return_empty = 1;//全ノード0
            } else if (Dstart >= dur) //Starting point is beyond this measure
                return 0; //終わらせる(End)

            int n = 0;
            // Finds the earliest start at or after j. Zero-length elements count as well.
            for (i = 0, nearest_dur = 9999; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                if (Dstart < j)//発音始め端点が[分析なった始め端点]より小さいなら
                    continue;
                if (nearest_dur > Dstart) {
                    nearest_dur = Dstart;
                    n = i;
                }
            }
        }
        // Nothing starts at j, so fill the gap with a forward. For example, with j=0 and the
        // earliest start at 480, the forward has duration 480, d-start 0 and d-end 480. If nothing
        // starts at or after j, the gap runs to the measure end: with j=960 and dur=1920 the
        // forward has duration 960.
        if (nearest_dur != j) {
            if (nearest_dur == 9999)
                nearest_dur = dur;

            Node duration = xmldoc.createElement("duration");
            Node forward = xmldoc.createElement("forward");

            forward.appendChild(duration);
            duration.appendChild(xmldoc.createTextNode(Integer.toString(nearest_dur - j)));
            ((Element) forward).setAttribute("d-start", Integer.toString(j));
            ((Element) forward).setAttribute("d-end", Integer.toString(nearest_dur));
            dest_node.appendChild(forward);
            return reconstructNodes(dest_node, source_list, nearest_dur, dur, hd);
        }

        if (source_zero == 0)
            return 0;

        int n = -1;
        if (hd.getNodeName().equals("lefthand")) {
            //left hand: pick the lowest pitch starting at j
            max_pitch = 9999;
            for (int i = 0; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                int Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));
                if (Dstart != j) continue;
                // Falls back to the first element at j if no pitch beats the start value.
                if (n == -1) n = i;
                //Pitch index from the step letter and the octave
                String Char_order = "A";
                Node oct = selectCNode(element, "octave", nullnode);
                // No octave directly below, as in a chord: every nested octave is read with the
                // step beside it, and the extreme pitch among them decides.
                if (oct == nullnode) {
                    NodeList oct_list = ((Element) element).getElementsByTagName("octave");
                    for (int ii = 0; ii < oct_list.getLength(); ii++) {
                        Node oct_below = oct_list.item(ii);
                        Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
                        int octave1 = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
                        String s = step_below.getFirstChild().getNodeValue();
                        // Pitch index: the step letter gives C=0, D=1 … A=5, B=6 within an octave,
                        // and the octave is weighted by 8, so the order by pitch holds. For
                        // example B3 = 6 + 24 = 30, C4 = 0 + 32 = 32 and A4 = 5 + 32 = 37. Only
                        // upper-case step letters A to G give 0 to 6.
                        int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                        if (max_pitch > pitch) {
                            max_pitch = pitch;
                            n = i;
                        }
                    }
                    continue;

                }
                int octave1 = Integer.parseInt(oct.getFirstChild().getNodeValue());
                String s = selectCNode(element, "step", nullnode).getFirstChild().getNodeValue();
                int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                if (max_pitch > pitch) {
                    max_pitch = pitch;
                    n = i;
                }
            }
        } else {
            //right hand: pick the highest pitch starting at j
            max_pitch = 0;
            for (int i = 0; i < source_list.getLength(); i++) {
                Node element = source_list.item(i);
                int Dstart = Integer.parseInt(((Element) element).getAttribute("d-start"));
                int Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));
                if (Dstart != j) continue;
                if (n == -1) n = i;
                //Pitch index from the step letter and the octave
                String Char_order = "A";
                Node oct = selectCNode(element, "octave", nullnode);
                if (oct == nullnode) {
                    NodeList oct_list = ((Element) element).getElementsByTagName("octave");
                    for (int ii = 0; ii < oct_list.getLength(); ii++) {
                        Node oct_below = oct_list.item(ii);
                        Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
                        int octave1 = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
                        String s = step_below.getFirstChild().getNodeValue();
                        int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                        if (max_pitch < pitch) {
                            max_pitch = pitch;
                            n = i;
                        }
                    }
                    continue;
                }
                int octave1 = Integer.parseInt(oct.getFirstChild().getNodeValue());
                String s = selectCNode(element, "step", nullnode).getFirstChild().getNodeValue();
                int pitch = (s.charAt(0) - Char_order.charAt(0) + 5) % 7 + octave1 * 8;
                if (max_pitch < pitch) {
                    max_pitch = pitch;
                    n = i;
                }
            }
        }

        // n is never -1 here: this point is reached only when some element starts exactly at j.
        Node element = source_list.item(n);
        int Dend = Integer.parseInt(((Element) element).getAttribute("d-end"));
        // source_list is live, so moving the element out shrinks it for the recursive call and for
        // later melodies.
        element.getParentNode().removeChild(element);
        dest_node.appendChild(element);
        // Continue from the end of the chosen element. Elements that start before that end are
        // skipped by the Dstart < j test and stay in source_list for the next melody. The return
        // value counts moved elements only, never the forward fillers.
        return reconstructNodes(dest_node, source_list, Dend, dur, hd) + 1;
    }

    /**
     * Replaces the numeric value of each key element with sharp, flat or natural elements.
     * Up to three signs are written as repeated elements, four or more as one element
     * carrying the count in its name (e.g. sharp4).
     *
     * @param xmldoc_1 xmldoc
     */
    public void PurseKeyElement(Document xmldoc_1) {
        NodeList parts = xmldoc_1.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
            for (int mm = 0; mm < measures.getLength(); mm++) {
                int key = 0;
                NodeList kes = ((Element) measures.item(mm)).getElementsByTagName("key");

                for (int kk = 0; kk < kes.getLength(); kk++) {
                    Node key_node = kes.item(kk);

                    // Skips keys that are already converted. The first child's name must have at
                    // least four characters for substring to work.
                    if ((key_node.getFirstChild() == null) ||
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("shar")) ||
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("flat"))
                    )
                        continue;

                    // The key's first child must be the text of an integer sign count, for example
                    // "-3".
                    key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
                    key_node.removeChild(key_node.getFirstChild());

                    //自然音なら
                    if (key == 0) {
                        Node natural_n = key_node.getFirstChild();

                        if (natural_n == null)
                            continue;
                        String natural = natural_n.getNodeName();
                        // For key 0, the following cancel or natural element gives the count. For
                        // example, 2 gives two natural elements and 5 gives one natural5.
                        if (natural.equals("cancel") || natural.equals("natural")) {
                            int natu = Integer.parseInt(natural_n.getFirstChild().getNodeValue());
                            key_node.removeChild(key_node.getFirstChild());
                            Node nnatural = xmldoc_1.createElement("natural");

                            if (natu < 4) {
                                for (int c = 0; c < natu; c++)
                                    key_node.appendChild(nnatural.cloneNode(true));
                            } else if (natu >= 4) {
                                Node natural4 = xmldoc_1.createElement("natural" + String.valueOf(natu));
                                key_node.appendChild(natural4.cloneNode(true));
                            }
                        }
                        continue;
                    }
                    // The boundary is 4: 3 gives three sharp elements, 4 gives sharp4 and -6 gives
                    // flat6.
                    if (0 < key && key < 4) {
                        Node nsharp = xmldoc_1.createElement("sharp");
                        for (int c = 0; c < key; c++)
                            key_node.appendChild(nsharp.cloneNode(true));

                    } else if (key >= 4) {
                        Node sharp4 = xmldoc_1.createElement("sharp" + String.valueOf(key));
                        key_node.appendChild(sharp4.cloneNode(true));
                    } else if (-4 < key && key < 0) {
                        Node nflat = xmldoc_1.createElement("flat");
                        for (int c = 0; c < Math.abs(key); c++)
                            key_node.appendChild(nflat.cloneNode(true));

                    } else if (key <= -4) {
                        Node flat4 = xmldoc_1.createElement("flat" + String.valueOf(-key));
                        key_node.appendChild(flat4.cloneNode(true));
                    }
                }
            }
        }
    }

    /**
     * Replaces the numeric value of each key element with sharp or flat elements.
     * A key of zero gets natural elements for the key of the previous measure.
     *
     * @param xmldoc_1 xmldoc
     */
    public void PurseKeyElementVision(Document xmldoc_1) {
        NodeList parts = xmldoc_1.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");

            // Reset for each part, so naturals never refer to the previous part's key.
            prev_key = 0;
            int key = 0;
            for (int mm = 0; mm < measures.getLength(); mm++) {
                NodeList keys = ((Element) measures.item(mm)).getElementsByTagName("key");
                for (int kk = 0; kk < keys.getLength(); kk++) {
                    Node key_node = keys.item(kk);
                    boolean righthand = true;
                    if ((key_node.getFirstChild() == null) ||//keyマークなし
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("shar")) ||
                            (key_node.getFirstChild().getNodeName().substring(0, 4).equals("flat"))
                    )
                        continue;

                    key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
                    key_node.removeChild(key_node.getFirstChild());
                    insertKeySign(xmldoc_1, key_node, key);
                }
                // key is declared outside the measure loop. A measure without a key therefore
                // keeps the last parsed key as prev_key, and a key of 0 sets it to 0.
                prev_key = key;
            }
        }
    }

    private int prev_key = 0;

    /**
     * insert key sign
     */
    private void insertKeySign(Document xml, Node key_node, int key) {
        int natu = 0;
        if (key == 0) {
            if (prev_key == 0)//ナチュラルがないと意味がない
                return;
            if (prev_key != 0)//新しい調号の0＝ナチュラルマークをいれる
                natu = Math.abs(prev_key);

        } else {
            natu = key;
        }
        //自然音なら
        if (key == 0) {
            // Removes the first remaining child, such as a cancel element, before the naturals are
            // added.
            Node kn = key_node.getFirstChild();
            if (kn != null)
                key_node.removeChild(kn);

            Node nnatural = xml.createElement("natural");

            if (natu < 4) {
                for (int c = 0; c < natu; c++)
                    key_node.appendChild(nnatural.cloneNode(true));
            } else if (natu >= 4) {
                Node natural4 = xml.createElement("natural" + String.valueOf(natu));
                key_node.appendChild(natural4.cloneNode(true));
            }
            return;
        }
        if (0 < key && key < 4) {
            Node nsharp = xml.createElement("sharp");
            for (int c = 0; c < key; c++)
                key_node.appendChild(nsharp.cloneNode(true));
            return;
        } else if (key >= 4) {
            Node sharp4 = xml.createElement("sharp" + String.valueOf(key));
            key_node.appendChild(sharp4.cloneNode(true));
            return;
        } else if (-4 < key && key < 0) {
            Node nflat = xml.createElement("flat");
            for (int c = 0; c < Math.abs(key); c++)
                key_node.appendChild(nflat.cloneNode(true));
            return;
        } else if (key <= -4) {
            Node flat4 = xml.createElement("flat" + String.valueOf(-key));
            key_node.appendChild(flat4.cloneNode(true));
            return;
        }
        return;
    }

    /**
     * Moves every time element after the first that is not inside a hand to the start of
     * the second and fourth following siblings of its parent, each preceded by a timecheck marker.
     *
     * @param xmldoc_1 xmldoc
     */
    private void PurseTimeElement(Document xmldoc_1) {
        NodeList list11 = xmldoc_1.getElementsByTagName("time");
        // Starts at 1, so the first time element stays where it is. Time elements inside a hand
        // are left alone.
        for (int kk = 1; kk < list11.getLength(); kk++) {
            Node node8 = list11.item(kk);
            if (node8.getParentNode().getNodeName().equals("righthand") || node8.getParentNode().getNodeName().equals("lefthand"))
                continue;
            node8.getChildNodes();

            // Two steps past the parent's next siblings, assuming one text node between elements.
            // Both siblings must exist.
            Node node9 = node8.getParentNode().getNextSibling().getNextSibling();
            NodeList list13 = node9.getChildNodes();
            Node node10 = node8.getParentNode().getNextSibling().getNextSibling().getNextSibling().getNextSibling();
            NodeList list14 = node10.getChildNodes();

            Node timecheck = xmldoc_1.createElement("timecheck");

            // Each insert goes before the current head of the live list, so both targets end up
            // starting with time, then timecheck.
            node9.insertBefore(timecheck.cloneNode(true), list13.item(0));
            node10.insertBefore(timecheck.cloneNode(true), list14.item(0));
            Node node11 = node8.getParentNode().removeChild(node8);
            node9.insertBefore(node11.cloneNode(true), list13.item(0));
            node10.insertBefore(node11.cloneNode(true), list14.item(0));
        }
    }


/*
 * Score-restructuring helpers that rework chords, measures, hands and duration markers in a
 * MusicXML document.
 */

	/**
	 * Groups chord notes into "chord" elements. The note before a note carrying a "chord" child
	 * opens the wrapper. Each marked note loses its marker, gets a copy of the first ornaments
	 * inside the wrapper and moves into it.
	 */
	private void StructChord(Document xmldoc) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measure_list = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int ii = 0; ii < measure_list.getLength(); ii++) {
				NodeList list1 = ((Element) measure_list.item(ii)).getElementsByTagName("note");
				for (int i = 0; i < list1.getLength(); i++) {
					boolean a = false;
					Node note1 = list1.item(i);
					NodeList list2 = note1.getChildNodes();
					for (int j = 0; j < list2.getLength(); j++) {
						if (list2.item(j).getNodeName().equals("chord")) {
							note1.removeChild(list2.item(j));
							a = true;

							Node node2 = note1;
							// Steps back through the marked note's siblings to the nearest chord
							// wrapper. The wrapper replaced the preceding note, so it stays a
							// previous sibling.
							while (node2 != null) {
								if (node2.getNodeName().equals("chord"))
									break;
								node2 = node2.getPreviousSibling();
							}
							NodeList ornaments = ((Element) node2).getElementsByTagName("ornaments");
							if (ornaments.getLength() != 0) {
								Node orn = ornaments.item(0).cloneNode(true);
								note1.appendChild(orn);
							}
							Node EL = (note1.getParentNode()).removeChild(note1);
							// Order inside the wrapper depends on the hand two levels above it and
							// on waon. Source notes C, E, G end as C E G in the right hand without
							// waon and as G E C with it. The left hand is the opposite: G E C
							// without waon, C E G with it.
							if ((node2.getParentNode()).getParentNode().getNodeName().equals("righthand")) {
								if (waon) {
									Node EL2 = node2.getFirstChild();
									(EL2.getParentNode()).insertBefore(EL, EL2);
								} else
									node2.appendChild(EL);
							} else if ((node2.getParentNode()).getParentNode().getNodeName().equals("lefthand")) {
								if (waon)
									node2.appendChild(EL);
								else {
									Node EL2 = node2.getFirstChild();
									(EL2.getParentNode()).insertBefore(EL, EL2);
								}
							}
							// The child list is live and has just lost the marker, so scanning
							// stops here.
							break;
						}
					}
					// An unmarked note followed by a marked note opens a new wrapper carrying its
					// sequence attribute.
					if (!a && i < list1.getLength() - 1) {
						NodeList list4 = list1.item(i + 1).getChildNodes();
						for (int k = 0; k < list4.getLength(); k++) {
							if (list4.item(k).getNodeName().equals("chord")) {
								Element nodechord = xmldoc.createElement("chord");
								nodechord.setAttribute("sequence", ((Element) note1).getAttribute("sequence"));
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord, note1);
								Node EL = (note1.getParentNode()).removeChild(note1);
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
	 * Returns the first direct child named word, or nu when none. Callers pass a detached sentinel
	 * element, so setAttribute calls on a missing node change nothing in the document.
	 */
	public static Node selectCNode(Node n, String word, Node nu) {
		NodeList nl = n.getChildNodes();
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals(word)) {
				return nl.item(e);
			}
		}
		return nu;
	}

	/**
	 * Finds descendants by tag and returns the first, in document order, whose parent is n. n must
	 * be an Element.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu) {
		NodeList nl = ((Element) n).getElementsByTagName(word);
		if (nl.getLength() == 0) {
			return nu;
		}
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getParentNode().isSameNode(n)) {
				return nl.item(e);
			}
		}
		return nu;
	}
	/**
	 * Average pitch height of the notes and chords directly under me; a chord counts through its
	 * first note only. A step matched in the first seven rows of OctalNote.pitch adds column 3 and
	 * counts once, and each octave adds octave * 8. The sum is integer-divided by the count, so
	 * one note with octave 4 and row value v gives v + 32. Returns 0 when no step matches.
	 */
	public int heikinStep(Node me) {
		NodeList nl = me.getChildNodes();

		int takasa = 0;
		int kazu = 0;
		int htakasa = 0;

		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals("note")) {
				Node step = selectCNode(nl.item(e), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu += 1;
						}
					}
				}
				Node oct = selectCNode(nl.item(e), "octave", null);

				if (oct != null) {
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue()) * 8;
				}
			}
			if (nl.item(e).getNodeName().equals("chord")) {
				Node step = selectCNode(selectCNode(nl.item(e), "note", null), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu += 1;
						}
					}
				}
				Node oct = selectCNode(selectCNode(nl.item(e), "note", null), "octave", null);

				if (oct != null) {
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue()) * 8;

				}
			}
		}
		if (kazu != 0)
			htakasa = takasa / kazu;
		return htakasa;
	}
	/**
	 * Returns true, changing nothing, for a single part with staves. Otherwise a part with dan 1
	 * gets a dummy left hand, a part with staves keeps both hands, and any other part moves its
	 * right hand's content into the left hand and
	 * puts the left's old melody into the right hand, then returns false.
	 */
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc, exec_paramter par) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean typeofnote;

		typeofnote = CheckScoreType(xmldoc, par);

		/*
		 * typeofnote == true : Standard score (dan == 2) typeofnote == false : One part
		 * with 1 or 2 staffs (dan == -1 or dan == 1)
		 */

		NodeList parts = xmldoc.getElementsByTagName("part");
		if (typeofnote && parts.getLength() == 1)
			return typeofnote;

		/*
		 * Do forloop for all part
		 */
		int part_dan = par.dan;
		for (int p = 0; p < parts.getLength(); p++) {

			/*
			 * parts.item(p) : part p, ex, part 1, part 2,....
			 */
			Node part = parts.item(p);
			// Re-evaluated per part; parts whose hands differ leave dan 0.
			typeofnote = CheckScoreType(part, par);
			if (p == 0) part_dan = par.dan;
			else if (par.dan != part_dan) part_dan = 0;

			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			System.out.println("PART = " + ((Element) part).getAttribute("id") + ", par.dan = " + par.dan);
			if (par.dan == 1) {
				/*
				 * Left hand part is dummy.
				 */
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);

					Node left = selectCNode(measure, "lefthand", nullnode);
					((Element) left).setAttribute("type", "dummy");

				}
			} else if (par.dan != 2) {
				/*
				 * Move the right hand content into the left hand; the right hand becomes dummy
				 */
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);
					Node right = selectCNode(measure, "righthand", nullnode);
					Node left = selectCNode(measure, "lefthand", nullnode);

					((Element) right).setAttribute("type", "dummy");

					Node dummy = selectCNode(left, "melody", nullnode);

					if (dummy != nullnode)

					{
						left.removeChild(dummy);
					}
					NodeList element_list_in_right = right.getChildNodes();
					for (int j = 0; j < element_list_in_right.getLength(); j++) {
						Node element = element_list_in_right.item(j);
						// Removing from the live child list shifts the next child to index j,
						// hence j--.
						right.removeChild(element);
						j--;

						left.appendChild(element);
					}
					right.appendChild(dummy);

				}
			}
		}
		// Parts whose hands differ leave dan 0, so the later steps keep both hands of every part.
		par.dan = part_dan;
		return false;
	}

	/*
	 * Post-processing for a section-by-section score: the dummy hand is emptied
	 */
	private void PostProcessingForSectionBySection(Document xmldoc_tmp, exec_paramter par) {

		// Dan 1 empties every left hand and dan -1 every right hand, across the whole document.
		if (par.dan == 2 || par.dan == 0) {
			return;
		}
		NodeList handn = null;
		/*
		 * remove whole node of dummy part.
		 */
		if (par.dan == 1) {
			handn = xmldoc_tmp.getElementsByTagName("lefthand");
		}
		if (par.dan == -1) {
			handn = xmldoc_tmp.getElementsByTagName("righthand");
		}

		for (int i = 0; i < handn.getLength(); i++) {
			Node h_node = handn.item(i);
			((Element) h_node).setAttribute("type", "dummy");

			((Element) h_node).removeAttribute("symbol");
			((Element) h_node).removeAttribute("symbol0");
			((Element) h_node).removeAttribute("repeat");
			NodeList h_list = h_node.getChildNodes();
			for (int j = 0; j < h_list.getLength(); j++) {
				Node h = h_list.item(j);
				h.getParentNode().removeChild(h);
				j--;
			}
		}
		/*
		 * The title is removed when select_part is 2.
		 */
		if (parameter.select_part == 2) {
			// Reads select_part from the field parameter, not par. Expects a title element and
			// removes only the first.
			NodeList title = xmldoc_tmp.getElementsByTagName("title");
			Node t = title.item(0);
			t.getParentNode().removeChild(t);
		}
	}
	/*
	 * Post-processing for a score with one part
	 */
	private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par) {

		/*
		 * remove whole node of dummy part. leave the melody node of dummy part.
		 */
		NodeList parts = xmldoc.getElementsByTagName("part");
		// First strips all but text and melody from each dummy hand. For dan 1 or -1 it then
		// empties the left or right hand completely, melody included.
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				NodeList hands = ((Element) measures.item(m)).getElementsByTagName("righthand");
				for (int i = 0; i < hands.getLength(); i++) {
					Node hd = hands.item(i);
					if (((Element) hd).getAttribute("type").equals("dummy")) {
						NodeList nodes = hd.getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							Node nd = nodes.item(j);
							String n_nd = nd.getNodeName();
							if (!n_nd.equals("#text") && !n_nd.equals("melody")) {
								// Only removals step j back; kept text and melody nodes advance
								// the index.
								nd.getParentNode().removeChild(nd);
								j--;
							}
						}
					}
				}

				hands = ((Element) measures.item(m)).getElementsByTagName("lefthand");
				for (int i = 0; i < hands.getLength(); i++) {
					Node hd = hands.item(i);
					if (((Element) hd).getAttribute("type").equals("dummy")) {
						NodeList nodes = hd.getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							Node nd = nodes.item(j);
							String n_nd = nd.getNodeName();
							if (!n_nd.equals("#text") && !n_nd.equals("melody")) {
								nd.getParentNode().removeChild(nd);
								j--;
							}

						}
					}
				}
				if (par.dan == 2 || par.dan == 0) {
					continue;
				}
				NodeList hand = null;
				if (par.dan == 1) {
					hand = ((Element) measures.item(m)).getElementsByTagName("lefthand");
				}
				if (par.dan == -1) {
					hand = ((Element) measures.item(m)).getElementsByTagName("righthand");
				}
				for (int i = 0; i < hand.getLength(); i++) {
					Node h_node = hand.item(i);
					NodeList h_list = h_node.getChildNodes();
					for (int j = 0; j < h_list.getLength(); j++) {
						Node h = h_list.item(j);
						h.getParentNode().removeChild(h);
						j--;
					}
				}
			}
		}
	}

	/**
	 * Any staves element sets dan 2 and returns true. Otherwise dan is -1, or 1 when the first
	 * clef's first child is text "G" or "C"; that child must exist.
	 */
	private boolean CheckScoreType(Document xmldoc, exec_paramter par) {
		NodeList staves = xmldoc.getElementsByTagName("staves");
		if (staves.getLength() != 0) {
			par.dan = 2;
			return true;
		}
		NodeList clef_list = xmldoc.getElementsByTagName("clef");

		par.dan = -1;

		if (clef_list.getLength() != 0) {
			String clef =

					clef_list.item(0).getFirstChild().getNodeValue();

			if (clef.equals("G") || clef.equals("C")) {
				par.dan = 1;
			}
		}
		return false;
	}

	/**
	 * Same test, limited to the descendants of one part element.
	 */
	private boolean CheckScoreType(Node node, exec_paramter par) {
		NodeList staves = ((Element) node).getElementsByTagName("staves");
		if (staves.getLength() != 0) {
			par.dan = 2;

			return true;
		}
		NodeList clef_list = ((Element) node).getElementsByTagName("clef");

		par.dan = -1;

		if (clef_list.getLength() != 0) {
			String clef =

					clef_list.item(0).getFirstChild().getNodeValue();

			if (clef.equals("G") || clef.equals("C")) {
				par.dan = 1;
			}
		}
		return false;
	}

	public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par) {
		int total_duration = 0;
		int no_note = 0;
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList list_measure = ((Element) parts.item(pp)).getElementsByTagName("measure");

			// These flags live across all measures of a part. Once a measure sets both, piano_type
			// stays true and every later measure in the part drops its forwards.
			boolean piano_type = false;
			boolean piano_type_R = false;
			boolean piano_type_L = false;

			for (int kk = 0; kk < list_measure.getLength(); kk++) {
				total_duration = 0;
				/*
				 * Right hand
				 */
				Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
				Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);

				Node measure_left = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				Node node_Lmelody = selectCNode(measure_left, "melody", nullnode);

				/*
				 * Following "if" applies to piano.
				 */
				Node dum = selectCNode(node_Lmelody, "dummy", nullnode);

				// Trims the right melody only for a score with staves, an existing right hand and
				// no dummy child in the left melody.
				if (par.dan == 2 && dum == nullnode && measure_right != nullnode) {
					piano_type_R = true;
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					no_note = 0;
					int last_note = 0;
					int ww;

					/*
					 * Find the last "note" or "chord"
					 */
					for (ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
						if (ListInMeasureWithBackup.item(ww).getNodeName().equals("note")) {
							last_note = ww;
							no_note = 1;
						}

						if (ListInMeasureWithBackup.item(ww).getNodeName().equals("chord")) {
							last_note = ww;
							no_note = 1;
						}
					}
					// With no note or chord, the cut point is just past the first forward (index 1
					// when there is none), so that forward survives.
					if (no_note == 0) {
						last_note = 0;
						for (ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
							if (ListInMeasureWithBackup.item(ww).getNodeName().equals("forward")) {
								last_note = ww;
								break;
							}
						}
						last_note++;
					}
					/*
					 * Find the first "backup" after the last note or forward (right)
					 */

					ww = last_note;
					// With no backup after the last note or chord, everything past it is removed;
					// with one, removal starts at that backup.
					int num_bf = last_note + 1;
					while (ww < ListInMeasureWithBackup.getLength()) {

						Node bk = ListInMeasureWithBackup.item(ww);
						if (bk.getNodeName().equals("backup")) {
							Node dur = selectCNode(bk, "duration", nullnode);
							if (no_note == 1) {
								total_duration = -Integer.parseInt(dur.getFirstChild().getNodeValue());
							}
							num_bf = ww;
							break;
						}
						ww++;
					}
					// Walks from the end down to num_bf so removals don't shift the indices still
					// to visit in the live child list. With element children note(0) note(1)
					// backup(2) forward(3), num_bf is 2 and the loop removes 3, then 2.
					for (ww = ListInMeasureWithBackup.getLength() - 1; ww >= num_bf; ww--) {
						Node node_fb = ListInMeasureWithBackup.item(ww);
						/*
						 * backup and forward after the last note
						 */
						node_fb.getParentNode().removeChild(node_fb);
					}

				}
				/*
				 * Left hand
				 */
				dum = selectCNode(node_Rmelody, "dummy", nullnode);

				// Leading backups of the left melody are dropped only when the right melody has no
				// dummy child.
				if (par.dan == 2 && dum == nullnode) {
					piano_type_L = true;
					NodeList ListInMeasureWithBackupL = node_Lmelody.getChildNodes();
					int ww = 0;
					int first_note = -1;
					for (; ww < ListInMeasureWithBackupL.getLength(); ww++) {
						if (ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup")) {
							first_note = ww;
						}
						if (ListInMeasureWithBackupL.item(ww).getNodeName().equals("note")
								|| ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord")) {
							break;
						}
					}
					// Removes every leading child from the last backup before the first note or
					// chord back to index 0. Without such a backup, first_note stays -1 and
					// nothing is removed.
					for (ww = first_note; ww >= 0; ww--) {
						Node node_fb = ListInMeasureWithBackupL.item(ww);

						/*
						 * everything up to the last backup before the first note
						 */
						node_fb.getParentNode().removeChild(node_fb);
					}
				}

				if (piano_type_L && piano_type_R) {
					piano_type = true;
				}

				Node measure = list_measure.item(kk);

				NodeList list_note = ((Element) measure).getElementsByTagName("note");

				int chord = 0;
				int dur_note_forward = 0;

				chord = 0;

				int ww;
				for (ww = 0; ww < list_note.getLength(); ww++) {

					if (list_note.item(ww).getParentNode().getNodeName().equals("chord")) {
						NodeList notes_in_cur_chord = ((Element) list_note.item(ww).getParentNode())
								.getElementsByTagName("note");

						int max_dur = 0;

						for (int jj = 0; jj < notes_in_cur_chord.getLength(); jj++) {

							Node dur_in_chord = selectCNode(

									notes_in_cur_chord.item(jj), "duration", nullnode);

							if (dur_in_chord != nullnode) {

								int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());

								if (max_dur < dur_jj) {

									max_dur = dur_jj;
								}
							}
						}

						/*
						 * A chord counts with its longest note; skip its remaining notes
						 */

						dur_note_forward += max_dur;
						// Notes of one chord wrapper are adjacent in document order, so the index
						// skips the rest of the chord. Durations 2, 4, 4 add 4 and skip two notes.
						ww += notes_in_cur_chord.getLength() - 1;
					} else {
						Node dur = selectCNode(list_note.item(ww), "duration", nullnode);
						if (dur != nullnode) {
							dur_note_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
						}
					}
				}

				NodeList list_fr = ((Element) measure).getElementsByTagName("forward");

				for (ww = 0; ww < list_fr.getLength(); ww++) {
					Node dur = selectCNode(list_fr.item(ww), "duration", nullnode);

					if (dur != nullnode) {

						dur_note_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
					}
				}

				NodeList list_bk = ((Element) measure).getElementsByTagName("backup");
				for (ww = 0; ww < list_bk.getLength(); ww++) {

					Node dur = selectCNode(list_bk.item(ww), "duration", nullnode);

					if (dur != nullnode) {

						total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());

					}
				}

				total_duration += dur_note_forward;

				Node m_duration = xmldoc.createElement("measure_duration");

				MeasureDurationCalc(measure_right);
				int maxdur_right_measure = MaxMeasureDuration();

				int totaldur_right_measure = NoteForwardTotalMeasureDuration();

				((Element) m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));

				((Element) m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));

				// The getters return shared fields, so the right hand's values are read before
				// MeasureDurationCalc runs for the left hand.
				MeasureDurationCalc(measure_left);
				int maxdur_left_measure = MaxMeasureDuration();
				int totaldur_left_measure = NoteForwardTotalMeasureDuration();

				((Element) m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));

				((Element) m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));

				total_duration = MaxDurationOfNoteChord(measure_right);
				int ii = MaxDurationOfNoteChord(measure_left);
				if (total_duration < ii) {
					total_duration = ii;
				}
				// Inserted first so that the tag-name lookups below find this measure's own
				// measure_duration at item(0).
				measure.insertBefore(m_duration, measure.getFirstChild());
				((Element) m_duration).setAttribute("dur", Integer.toString(total_duration));

				NodeList melodies = ((Element) list_measure.item(kk)).getElementsByTagName("melody");
				for (int me = 0; me < melodies.getLength(); me++) {
					/*
					 * A melody holding only a single "forward" keeps it and sets the durations
					 */
					NodeList forw_list = ((Element) melodies.item(me)).getElementsByTagName("forward");
					NodeList notes = ((Element) melodies.item(me)).getElementsByTagName("note");
					// Forwards are kept only when piano_type is false and the melody holds exactly
					// one forward and no notes; the measure's durations then come from
					// dur_note_forward. Removal runs backward because the element list is live and
					// shrinks.
					if (piano_type || forw_list.getLength() != 1 || notes.getLength() != 0) {
						for (int i = forw_list.getLength() - 1; i >= 0; i--) {
							Node forw = forw_list.item(i);
							forw.getParentNode().removeChild(forw);
						}
					} else {
						((Element) m_duration).setAttribute("dur", Integer.toString(dur_note_forward));
						if (piano_type_R) {
							((Element) m_duration).setAttribute("right_dur_max", Integer.toString(dur_note_forward));
							((Element) m_duration).setAttribute("right_dur_NFtotal",
									Integer.toString(dur_note_forward));
						}
						if (piano_type_L) {
							((Element) m_duration).setAttribute("left_dur_max", Integer.toString(dur_note_forward));
							((Element) m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_note_forward));
						}
					}
				}
			}
			/*
			 * Barline
			 */
			NodeList barlines = ((Element) parts.item(pp)).getElementsByTagName("barline");
			for (int i = 0; i < barlines.getLength(); i++) {
				Node barline = barlines.item(i);
				// Only barlines three levels below a measure are adjusted. measure_duration is the
				// measure's first child, so item(0) finds it.
				Node measure =

						barline.getParentNode().getParentNode().getParentNode();
				if (measure.getNodeName().equals("measure")) {

					Node me_dur = ((Element) measure).getElementsByTagName("measure_duration").item(0);

					String dur = ((Element) me_dur).getAttribute("dur");
					String dur_bar = ((Element) barline).getAttribute("d-start");

					// A d-start past the measure end is pulled back, e.g. dur 8 and d-start 10 set
					// both d-start and d-end to 8. A shorter d-start moves only on a light-heavy
					// barline: 6 becomes 8 there and stays 6 otherwise. Both attributes must hold
					// integers.
					if (Integer.parseInt(dur_bar) > Integer.parseInt(dur)) {
						((Element) barline).setAttribute("d-start", dur);
						((Element) barline).setAttribute("d-end", dur);
					} else if (Integer.parseInt(dur_bar) != Integer.parseInt(dur)) {
						NodeList light_heavys = ((Element) barline).getElementsByTagName("light-heavy");
						if (light_heavys.getLength() != 0) {
							((Element) barline).setAttribute("d-start", dur);
							((Element) barline).setAttribute("d-end", dur);
						}
					}
				}
			}
			/*
			 * Each dummy ends at the measure duration.
			 */
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				NodeList dummyes = ((Element) measures.item(mm)).getElementsByTagName("dummy");
				for (int i = 0; i < dummyes.getLength(); i++) {
					Node dummy = dummyes.item(i);

					// Each dummy three levels below a measure ends at that measure's dur, and the
					// hand above its parent is marked dummy.
					Node measure = dummy.getParentNode().getParentNode().getParentNode();

					if (measure.getNodeName().equals("measure")) {

						Node me_dur =

								((Element) measure).getElementsByTagName("measure_duration").item(0);

						String dur = ((Element) me_dur).getAttribute("dur");

						((Element) dummy).setAttribute("d-end", dur);
						((Element) dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");
					}
				}
			}
		}
	}


	private int MaxMeasureDuration() {
		return max_duration;
	}

	private int NoteForwardTotalMeasureDuration() {
		return note_forward_total_duration;
	}


	/* duration計算用 */
	private int max_duration = 0;
	/**
	 * Both fields are filled by MeasureDurationCalc and reset to 0 by both MaxDuration methods.
	 */
	private int note_forward_total_duration = 0;

	/**
	 * Walks the melody children of one hand in order and stamps every element except backup with
	 * d-start and d-end offsets. It keeps the running peak in max_duration and the sum of note,
	 * chord and forward lengths in note_forward_total_duration. Example: note 4, backup 4, forward
	 * 2 gives the note 0–4 and the forward 0–2. max_duration is 4, and the total is 6 minus the
	 * trailing forward, so 4.
	 */
	private void MeasureDurationCalc(Node hand) {
		Node m_element;
		int cur_duration = 0;
		int last_for = 0;
		int last_for_val = 0;

		int num_element = 0;

		// Comparisons against nullnode serve as the not-found test for selectCNode.
		Node nullnode = xmldoc.createElement("nullnode");

		max_duration = 0;

		note_forward_total_duration = 0;

		NodeList list_element_in_measure = selectCNode(hand,"melody",nullnode).getChildNodes();
		for(int kk=0;kk<list_element_in_measure.getLength();kk++) {
			m_element = list_element_in_measure.item(kk);
			if( m_element.getNodeName().equals("#text") ||
				m_element == null         ) {
				continue;
			}

			// backup gets no d-start or d-end; it only moves the position back.
			if( m_element.getNodeName().equals("backup") == false ) {
				((Element)m_element).setAttribute("d-start",Integer.toString(cur_duration));
			}

			if( m_element.getNodeName().equals("note") ) {
				Node dur = selectCNode(m_element,"duration",nullnode);
				if( dur != nullnode ) {
					int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
					cur_duration += cdur;
					note_forward_total_duration += cdur;
					last_for = 0;
				}
				num_element ++;
			}

			if( m_element.getNodeName().equals("chord") ) {
				NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
				int max_dur = 0;
				int min_dur = 9999;
				for(int jj=0;jj<notes_in_cur_chord.getLength();jj++) {
					Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration",nullnode);
					if( dur_in_chord != nullnode ) {
						int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
						if( max_dur < dur_jj ) max_dur = dur_jj;
						if( min_dur > dur_jj ) min_dur = dur_jj;
					}
				}

				/* chord内でdurationが異なる場合には最小値をmin_durに入れておく */

				if( max_dur != min_dur ) {
					((Element)m_element).setAttribute("min_dur",Integer.toString(min_dur));
				}

				// A chord advances time by its longest note. When lengths differ, the shortest is
				// kept in min_dur: notes of 4 and 2 advance by 4 and set min_dur="2".
				cur_duration += max_dur;
				note_forward_total_duration += max_dur;
				last_for = 0;
			}


			if( m_element.getNodeName().equals("forward") ) {
				Node dur = selectCNode(m_element,"duration",nullnode);
				last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
				cur_duration += last_for_val;
				note_forward_total_duration += last_for_val;
				last_for = 1;
			}

			if( m_element.getNodeName().equals("backup") ) {
				Node dur = selectCNode(m_element,"duration",nullnode);
				cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
				last_for = 0;
			}
			
			if( max_duration < cur_duration ) max_duration = cur_duration;

			if( m_element.getNodeName().equals("backup") == false ) {
				((Element)m_element).setAttribute("d-end",Integer.toString(cur_duration));
			}

		}

		/* noteがあり、forwardが最後の場合は、
		   最後のforwardの長さを合計から除く */

		if( last_for == 1 && num_element != 0 ) {
			note_forward_total_duration -= last_for_val;
		}

	}

	/**
	 * Returns the largest d-end among note and chord children, or 0 if there are none. d-end must
	 * already be set by MeasureDurationCalc, or parseInt throws. This also resets max_duration and
	 * note_forward_total_duration to 0, so read those fields before calling it.
	 */
	private int MaxDurationOfNoteChord(Node hand) {
		Node m_element;
		Element el;
		int max_measure = 0;

		Node nullnode = xmldoc.createElement("nullnode");

		max_duration = 0;

		note_forward_total_duration = 0;

		NodeList list_element_in_measure = selectCNode(hand,"melody",nullnode).getChildNodes();
		for(int kk=0;kk<list_element_in_measure.getLength();kk++) {
			m_element = list_element_in_measure.item(kk);

			if( m_element.getNodeName().equals("note")  ||
			              m_element.getNodeName().equals("chord")  ) {

				el = (Element)m_element;
				int a = Integer.parseInt(el.getAttribute("d-end"));
				if( max_measure < a ) max_measure = a;
			}
		}
		return max_measure;
	}

	/**
	 * Same as MaxDurationOfNoteChord, but forward end times count too, so a trailing forward can
	 * raise the result.
	 */
	private int MaxDurationOfNoteChordForward(Node hand) {
		Node m_element;
		Element el;
		int max_measure = 0;

		Node nullnode = xmldoc.createElement("nullnode");

		max_duration = 0;

		note_forward_total_duration = 0;

		NodeList list_element_in_measure = selectCNode(hand,"melody",nullnode).getChildNodes();
		for(int kk=0;kk<list_element_in_measure.getLength();kk++) {
			m_element = list_element_in_measure.item(kk);

			if( m_element.getNodeName().equals("note")  ||
			              m_element.getNodeName().equals("chord") ||
			              m_element.getNodeName().equals("forward")    ) {

				el = (Element)m_element;
				int a = Integer.parseInt(el.getAttribute("d-end"));
				if( max_measure < a ) max_measure = a;
			}
		}
		return max_measure;
	}

	/**
	 * For every part and measure, notes in righthand whose staff is not 1, and notes in lefthand
	 * whose staff is not 2, become forward elements of equal length, so each hand keeps its
	 * timing. Adjacent forwards in any melody are then merged.
	 */
	public void PreProcessingForRightLeftMeasureRevised(Document xmldoc) {

		Node       el;
		NodeList   ListInMeasureWithBackup;
		NodeList   staf_l;
		NodeList   chords;
		NodeList   dur_l_l;

		Node cur_forward,next_element,ntmp;
		Node node_Rmelody,measure_right,measure;
		Node staf,forward;
		Node nullnode;
		Node dur_l;
		Node dur_cur_f;
		Node dur_b;

		nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0;pp<parts.getLength();pp++) {

			/* righthand/lefthandの中で他方のstaffに属するnoteを
			   forwardに置き換える */

			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				// getChildNodes is live. Replacing a note with a forward keeps the index on the
				// forward, but a plain removal must step ww back so the next child is not skipped.
				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				staf = nullnode;

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					chords = ((Element)el).getElementsByTagName("chord");
					if( staf_l.getLength() != 0 && chords.getLength() == 0 ) staf = staf_l.item(0);
					// The condition reduces to staf != nullnode. staf carries over from the last
					// earlier note that had a staff and no chord child, so a chord note takes the
					// staff of the note before it. Notes that come before any staffed note are
					// left alone.
					if( (staf != nullnode || chords.getLength() != 0) && staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 1 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						// A note without a duration cannot become a forward, so it is removed
						// outright.
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						// appendChild moves the duration element out of the note, so the forward
						// carries the note's exact duration before the note is dropped.
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"lefthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				staf = nullnode;

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					chords = ((Element)el).getElementsByTagName("chord");

					if( staf_l.getLength() != 0 && chords.getLength() == 0 )   staf = staf_l.item(0);
					if( (staf != nullnode || chords.getLength() != 0) && staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 2 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			/* forwardが連続してあれば統合 */

			for(int kk1=0;kk1<list_measure.getLength();kk1++) {

				measure = list_measure.item(kk1);

				NodeList list_melody = ((Element)measure).getElementsByTagName("melody");

				for(int kk2=0;kk2<list_melody.getLength();kk2++) {

					NodeList list_forward = ((Element)list_melody.item(kk2)).getElementsByTagName("forward");
					int duration = 0;
					for(int kk=0;kk<list_forward.getLength();kk++) {
						cur_forward = list_forward.item(kk);

						next_element = cur_forward;

						dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");

						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);

						if( dur_l == null ) continue;
						duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());

						int ww;
						// Whitespace text nodes after a forward are deleted here, even when the
						// next element turns out not to be a forward. After each removal the walk
						// resumes from the previous sibling. More than 10 text nodes in a row stop
						// the merge for this forward.
						for(ww=0;ww<10 ;ww++) {
							next_element = next_element.getNextSibling();
							if( next_element == null || next_element.getNodeName().equals("#text") == false )
						      break;
							ntmp = next_element.getPreviousSibling();
							next_element.getParentNode().removeChild(next_element);
							next_element = ntmp;
						}

						if( ww == 10 ) continue;

						if( next_element == null || next_element.getNodeName().equals("forward") == false ) 
							continue;
						dur_b = selectCNode(next_element,"duration",nullnode);
						if( dur_b == null ) continue;
						int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
						duration += d2;

						dur_cur_f = dur_l;
						String dur_int  = Integer.toString(duration);

						dur_cur_f.getFirstChild().setNodeValue(dur_int);

						next_element.getParentNode().removeChild(next_element);
						// The absorbed forward sat after this one in the live list, so stepping kk
						// back revisits the same forward and lets it absorb another one. Forwards
						// of 2, 3 and 1 end as one forward of 6.
						kk--;
					}
				}
			}
		}
	}

	/**
	 * Same steps as PreProcessingForRightLeftMeasureRevised, but each note is judged only by its
	 * own staff element, so notes without one, including chord notes, stay in place.
	 */
	private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc) {

		Node       el;
		NodeList   ListInMeasureWithBackup;
		NodeList   staf_l;
		NodeList   dur_l_l;

		Node cur_forward,next_element,ntmp;
		Node node_Rmelody,measure_right,measure;
		Node staf,forward;
		Node nullnode;
		Node dur_l;
		Node dur_cur_f;
		Node dur_b;

		nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0;pp<parts.getLength();pp++) {

			/* righthand/lefthandの中で他方のstaffに属するnoteを
			   forwardに置き換える */

			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"righthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					staf = nullnode;
					if( staf_l.getLength() != 0 )   staf = staf_l.item(0);
					if( staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 1 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			for(int kk=0;kk<list_measure.getLength();kk++) {

				measure_right = selectCNode(list_measure.item(kk),"lefthand",nullnode);
				if( measure_right == null ) continue;

				node_Rmelody = measure_right;
				node_Rmelody = selectCNode(node_Rmelody,"melody",nullnode);

				ListInMeasureWithBackup = node_Rmelody.getChildNodes();

				for(int ww=0;ww<ListInMeasureWithBackup.getLength();ww++) {
					el = ListInMeasureWithBackup.item(ww);
					if( el == null ) continue;

					if( el.getNodeName().equals("note") == false ) continue;
					staf_l = ((Element)el).getElementsByTagName("staff");
					staf = nullnode;
					if( staf_l.getLength() != 0 )   staf = staf_l.item(0);
					if( staf != nullnode ) {
						if( Integer.parseInt(staf.getFirstChild().getNodeValue()) == 2 ) continue;
						/* forwardに変換 */
						forward = xmldoc.createElement("forward");
						dur_l_l = ((Element)el).getElementsByTagName("duration");
						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);
						if( dur_l == nullnode ) {
							node_Rmelody.removeChild(el);
							ww--;
							continue;
						}
						forward.appendChild(dur_l);
						node_Rmelody.insertBefore(forward,el);
						node_Rmelody.removeChild(el);
						/* forwardのdurationにはnoteのdurationを移す。 */
					}
				}
			}

			/* forwardが連続してあれば統合 */

			for(int kk1=0;kk1<list_measure.getLength();kk1++) {

				measure = list_measure.item(kk1);

				NodeList list_melody = ((Element)measure).getElementsByTagName("melody");

				for(int kk2=0;kk2<list_melody.getLength();kk2++) {

					NodeList list_forward = ((Element)list_melody.item(kk2)).getElementsByTagName("forward");
					int duration = 0;
					for(int kk=0;kk<list_forward.getLength();kk++) {
						cur_forward = list_forward.item(kk);

						next_element = cur_forward;

						dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");

						dur_l = nullnode;
						if( dur_l_l.getLength() != 0 ) dur_l = dur_l_l.item(0);

						if( dur_l == null ) continue;
						duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());

						int ww;
						for(ww=0;ww<10 ;ww++) {
							next_element = next_element.getNextSibling();
							if( next_element == null || next_element.getNodeName().equals("#text") == false )
						      break;
							ntmp = next_element.getPreviousSibling();
							next_element.getParentNode().removeChild(next_element);
							next_element = ntmp;
						}

						if( ww == 10 ) continue;

						if( next_element == null || next_element.getNodeName().equals("forward") == false )
							continue;
						dur_b = selectCNode(next_element,"duration",nullnode);
						if( dur_b == null ) continue;
						int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
						duration += d2;

						dur_cur_f = dur_l;
						String dur_int  = Integer.toString(duration);

						dur_cur_f.getFirstChild().setNodeValue(dur_int);

						next_element.getParentNode().removeChild(next_element);
						kk--;
					}
				}
			}
		}
	}
	
	/**
	 * Finds the first note, from the second in document order onward, that holds a chord child,
	 * and compares its octave and step with the note just before it. Returns true only when the
	 * chord note is strictly higher. Equal pitches, no chord, or fewer than two notes give false.
	 */
	public boolean CheckNoteOrderInChord(Document xmldoc) {
	
		int oct1 = 0;
		int oct2 = 0;
		String stephozon = new String();
		int step1 = 0;
		int step2 = 0;
		boolean flag = false;
		
		boolean chord_note_higher = false;
		
		NodeList list1 = xmldoc.getElementsByTagName("note");
		
		Element EL = (Element)list1.item(1);
		Element EL2 = (Element)list1.item(0);
		for( int i = 1; i < list1.getLength() && flag == false; i++ ){
			EL = (Element)list1.item(i);//chordっぽいnote
			EL2 = (Element)list1.item(i-1);
			NodeList list2 = EL.getChildNodes();
			for(int j = 0; j < list2.getLength(); j++){
				Node KK = list2.item(j);
				if( KK.getNodeName().equals("chord") ) {
					flag = true;
					break;
				}
			}
		}
		//chordが見つからなかった場合はここで抜ける
		if( flag == false ){
				return chord_note_higher;
				
		}
		NodeList hikaku = EL.getChildNodes();
		
		for(int e = 0; e < hikaku.getLength(); e++ ){
				if( hikaku.item(e).getNodeName().equals("octave") ){
			
					oct1 = Integer.parseInt(hikaku.item(e).getFirstChild().getNodeValue());
					//１つ目のnoteのoctaveを取得
				}
				if( hikaku.item(e).getNodeName().equals("step") ){
					stephozon = hikaku.item(e).getFirstChild().getNodeValue();
					for(int jj=0;jj<7;jj++) {
						// The step text is matched against column 0 of OctalNote.pitch, and the
						// rank is taken from column 3 of that row. An unmatched step leaves the
						// rank at 0.
						if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
							step1 = OctalNote.pitch[jj][3];//1つ目のnoteのstepを取得
						}
					}
				}
		}
		
		NodeList hikaku2 = EL2.getChildNodes();
		
		for(int e = 0; e < hikaku2.getLength(); e++ ){
				if( hikaku2.item(e).getNodeName().equals("octave") ){
					oct2 = Integer.parseInt(hikaku2.item(e).getFirstChild().getNodeValue());
					//２つ目のnoteのoctaveを取得
				}
				if( hikaku2.item(e).getNodeName().equals("step") ){
					stephozon = hikaku2.item(e).getFirstChild().getNodeValue();
					for(int jj=0;jj<7;jj++) {
						if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
							step2 = OctalNote.pitch[jj][3];//２つ目のnoteのstepを取得
							
						}
					}
				}
		}
		if( oct1 > oct2 || ( oct1 == oct2 && step1 > step2 ) ){
			chord_note_higher = true;//trueはchordのnoteが前のnoteより高かった場合。
		}
		return chord_note_higher;
		
	}
	
	/**
	 * Integer average duration over note children and the first note of each chord child. The
	 * result truncates, so 4, 2 and 1 give 7/3 = 2; it is 0 when nothing has a duration.
	 */
	public int point(Node n) {
		
		NodeList nl = n.getChildNodes();
		
		int nagasa = 0;
		int kazu = 0;
		int point = 0;
		
		for(int e = 0; e < nl.getLength(); e++ ){
			
			
			if( nl.item(e).getNodeName().equals("note") ) {
				Node dura = selectCNode(nl.item(e),"duration",null);
				if( dura != null ) {
					nagasa  = nagasa + Integer.parseInt(dura.getFirstChild().getNodeValue());
					//音符の長さの平均のために、nagasaに値を加算
					kazu++;
				}
				
			}
			if( nl.item(e).getNodeName().equals("chord") ) {
				Node dura = selectCNode(selectCNode(nl.item(e),"note",null),"duration",null);
				if( dura != null ) {
					nagasa  = nagasa + Integer.parseInt(dura.getFirstChild().getNodeValue());
					//音符の長さの平均のために、nagasaに値を加算
					kazu++;
				}
				
			}
			
			
		}
		if( kazu != 0 ) {
			point = nagasa / kazu;
		}
		
		return point;
	}
	
	/**
	 * Integer average height, octave*7 plus the step rank, over notes and the first note of each
	 * chord; 0 when none qualify.
	 */
	public int tpoint(Node n) {
		
		NodeList nl = n.getChildNodes();
		
		int takasa = 0;
		int stp = 0;
		int kazu = 0;
		int tpoint = 0;
		
		for(int e = 0; e < nl.getLength(); e++ ){
			
			
			if( nl.item(e).getNodeName().equals("note") ) {
				Node st = selectCNode(nl.item(e),"step",null);
				Node oc = selectCNode(nl.item(e),"octave",null);
				if( st != null && oc != null) {
					for(int s=0;s<7;s++) {
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
							// stp is not reset per note, so an unmatched step reuses the previous
							// note's value.
							stp = OctalNote.pitch[s][3]-48;
						}
					}
					takasa  = takasa + (Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp);
					//音の高さの平均のために、takasaに値を加算
					kazu++;
				}
				
			}
			if( nl.item(e).getNodeName().equals("chord") ) {
				Node st = selectCNode(selectCNode(nl.item(e),"note",null),"step",null);
				Node oc = selectCNode(selectCNode(nl.item(e),"note",null),"octave",null);
				if( st != null && oc != null) {
					for(int s=0;s<7;s++) {
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
							stp = OctalNote.pitch[s][3]-48;
						}
					}
					takasa  = takasa + (Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp);
					//音の高さの平均のために、takasaに値を加算
					kazu++;
				}
				
			}
			
		}
		if( kazu != 0 ) {
			tpoint = takasa / kazu;
		}
		
		return tpoint;
	}
	
	/* ファイルそのものを出力 */
	
	public void OutputFile(String strFileName , Document doc) {
		// TransformerException is only printed, so the caller gets no sign that the file was not
		// written.
		Transformer transformer;
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();
			transformer = tfactory.newTransformer();
			File outfile = new File(strFileName);
			transformer.transform( new DOMSource(doc),  new StreamResult(outfile));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints step, type and octave when the note has a step; once step exists, type and octave
	 * must be present too. Without a step, the type is read but nothing is printed.
	 */
	public void debug_printNote(Node note)
	{
		Node n_step,n_octave,n_type;
		String b_str;

		Node nullnode = xmldoc.createElement("nullnode");

		String step,octave,type;
		
		n_step = selectCNode(note,"step",nullnode);
		if( n_step != nullnode ) {

			n_type   = selectCNode(note,"type",nullnode);
			n_octave = selectCNode(note,"octave",nullnode);

			type   = n_type.getFirstChild().getNodeValue();
			octave = n_octave.getFirstChild().getNodeValue();
			step   = n_step.getFirstChild().getNodeValue();

			b_str = "$$ NOTE $$  " + step + "(" + type + ")," + octave;
			System.out.println(b_str);

		} else {

			n_type   = selectCNode(note,"type",nullnode);
			type   = n_type.getFirstChild().getNodeValue();
		}

	}

	/**
	 * Only note, forward and chord are printed. forward and chord list their nested notes between
	 * marker lines.
	 */
	public void debug_printNode(Node node)
	{
		NodeList list;

		String n_name = node.getNodeName();

		if( n_name.equals("note") ) {
		    debug_printNote(node);
		}

		if( n_name.equals("forward") ) {
		    list = ((Element)node).getElementsByTagName("note");
		    System.out.println("$$$$$ FORWARD >>>>>");
		    for(int i=0;i<list.getLength();i++) {
			debug_printNote(list.item(i));
		    }
		    System.out.println("<<<<< FORWARD $$$$$");
		}

		if( n_name.equals("chord") ) {
		    list = ((Element)node).getElementsByTagName("note");
		    System.out.println("$$$$$ CHORD  >>>>>");
		    for(int i=0;i<list.getLength();i++) {
			debug_printNote(list.item(i));
		    }
		    System.out.println("<<<<< CHORD  $$$$$");
		}
	}
}
