package SellaFen;

import JaldeLia.CompareNode;
import JaldeLia.PageAndLineNumber;

import org.w3c.dom.Document;

import param.exec_paramter;

/**
 * Runs every structural rewrite on one MusicXML document in place. Each step works on what the
 * earlier ones left, so the order of the calls below is part of the contract.
 */
class StructureChange {
   
   public Document xmldoc;
   public exec_paramter parameter;  
   private PageAndLineNumber PALN = new PageAndLineNumber();
   
   
 
   /**
    * すべての構造に手を入れる処理
    */
   public void StructureTransform(Document xmldoc1, exec_paramter para){
	  /* 各処理後の中間結果をファイルに出力する */
	  final boolean DEBUG4 = true;
	  // Each checkpoint writes a snapshot into this folder. The file name is appended by plain
	  // concatenation, so the path must end with a separator. With DEBUG4 set to true, every run
	  // writes these files.
	  final String DEBUGPATH = "C:\\Documents and Settings\\sample_user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\";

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

   
}
