package SellaFen;
import JaldeLia.NoteTranscript;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Holds the working document and the flags that the melody transform steps share; waon is set
 * during StructureMelodyTransform and left readable afterwards.
 */
class StructureChange {
    private int chordType = (short) 0;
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
        final String temp_dir_name = "C:\\Documents and Settings\\user\\My Documents\\tennji_root\\JAVA_E\\struct_doubleV5.45\\SIDM_kab\\kiroku\\";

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
}
