/*
 * Rewrites a parsed score document in place so that stem notes become MusicXML notes with backup
 * and forward elements. convert(Document, PrintWriter) fixes the order of steps: end-mark
 * preprocessing comes first. Then, for each measure, the tuplet, double-tremolo, stem and backup
 * helpers run. Next comes end-mark conversion for each part, and note_stem comes last. The helper
 * objects share the same Document. Any exception ends the current pass. It prints a message naming
 * the part and measure being handled and sets SystemCode.ExecCode to 1.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class GalreRix_g {

	/**
	 * i_part and i_measure track the part id and measure label being handled, so every catch block
	 * can report where it stopped.
	 */
	private Document xmlDoc = null;
	private PrintWriter ppw;
	private String i_part;
	private String i_measure;

    /**
     * Passes on the writer held in ppw, which is the one stored by an earlier call of the
     * two-argument form.
     */
    public void convert(Document xml,exec_paramter para ){
    	convert(xml,ppw);
    	
    }
    
    /** Main procedure.  It converts the document into MusicXML.  
     */
    public void convert(Document xml, PrintWriter pw) {
    	// Stored in a field so that the catch here and the one in note_stem print to the same
    	// writer.
    	ppw=pw;
     	i_part="";
        i_measure="";

     	try {
            this.xmlDoc = xml;
            // Each helper is built once for the whole document and reused for every part and
            // measure.
            GalreRix_Backup_g rec_backup = new GalreRix_Backup_g(xml);
            GalreRix_Ending_g rec_ending = new GalreRix_Ending_g(xml);
            GalreRix_Tuplet_g rec_tuplet= new GalreRix_Tuplet_g(xml);
            GalreRix_TremoloDouble_g rec_tremmolo_d= new GalreRix_TremoloDouble_g(xml);
            GalreRix_stem_g rec_stem = new GalreRix_stem_g(xml);
    	
    	    // 終止記号の前処理
    	    rec_ending.PreProcessingInEnding(xml,ppw);
            	
            // for each part 
            NodeList parts = this.xmlDoc.getElementsByTagName("part");
            for( int p = 0 ; p < parts.getLength(); p ++ ){
            	i_part=((Element)parts.item(p)).getAttribute("id");

            	// 各パートに対する MusicXML の MEASURE 要素を取得, MEASURE要素毎に変換する
            	Element elem = (Element)parts.item(p);
            	NodeList measures = elem.getElementsByTagName("measure");
            	for( int m = 0 ; m < measures.getLength(); m ++ ){// M loop start
            		Node measure = measures.item(m);
                	// number0 is read first; number is read in its place when the comparison with
                	// the empty literal holds.
                	i_measure=((Element)measure).getAttribute("number0");
                	if(i_measure==""){
                		i_measure=((Element)measure).getAttribute("number");
                	}
                	
                	// tuplet tag
                	rec_tuplet.convert(measure, ppw, i_part, i_measure);
                	
                	// Retreat note position
                	NodeList hands = ((Element)measure).getElementsByTagName("hand");
                	// For each hand, voice_max is the highest number in its voice elements. For
                	// example, voices 1, 2 and 1 give 2. A voice text that is not an integer
                	// throws and ends the whole pass.
                	for( int h = 0 ; h < hands.getLength(); h ++ ){// H loop start
                		int voice_max=0;
                		NodeList voices = ((Element)hands.item(h)).getElementsByTagName("voice");
                		for( int v = 0 ; v < voices.getLength(); v ++ ){// V loop start
                			int voice =  Integer.parseInt(voices.item(v).getFirstChild().getNodeValue());
                			if(voice>voice_max){
                				voice_max=voice;
                			}
                		}
                		
                    	NodeList melodies = ((Element)hands.item(h)).getElementsByTagName("melody");
                    	for( int k = 0 ; k < melodies.getLength(); k ++ ){// K loop start
                        	Node melody = melodies.item(k);
                    		// For each melody the double tremolo runs before the stem conversion,
                    		// and the stem conversion gets the hand's voice_max.
                    		rec_tremmolo_d.ConvertTremoloDouble(melody, ppw, i_part, i_measure);
                    		rec_stem.convert(melody,ppw,i_part,i_measure, voice_max);
                    	}
                    	voice_max++;
                	}// H loop end
                	
                	// back up
                	rec_backup.convert(measure, ppw, i_part, i_measure);

            	
            	}// M loop end
            }
            
            // 終止記号の実体化
            for( int p = 0 ; p < parts.getLength(); p ++ ){
                // This second pass over the parts runs after every measure of every part has been
                // converted.
                Node part = parts.item(p);
            	i_part=((Element)part).getAttribute("id");
                rec_ending.convert(part, pw, i_part);
            }
            
            // 符尾に従って、音符の位置を再調整
            note_stem(xml);
            
		} catch (Exception e) {
			// The message uses the part and measure that were current when the exception happened.
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[51]");
			SystemCode.ExecCode= 1;
       }
    }

    // 符尾に従って、音符の位置を再調整
    // duration を計算し、 note duration + backup へ変換する
    void note_stem(Document doc){
     	// Reset so that an error message from this pass never shows the location from convert.
     	i_part="";
     	i_measure="";

    	try {
			NodeList parts = doc.getElementsByTagName("part");
			for( int part_loop = 0 ; part_loop < parts.getLength(); part_loop ++ ){// PART loop start
             	i_part=((Element)parts.item(part_loop)).getAttribute("id");
				
				// 各パートに対する MusicXML の MEASURE 要素を取得, MEASURE要素毎に変換する
				NodeList measures = ((Element)parts.item(part_loop)).getElementsByTagName("measure");
				for( int measure_loop = 0 ; measure_loop < measures.getLength(); measure_loop ++ ){// measure loop start
					i_measure=((Element)measures.item(measure_loop)).getAttribute("number0");
					if(i_measure==""){
	                	i_measure=((Element)measures.item(measure_loop)).getAttribute("number");
					}
                	
					// measure内の符尾情報を読み込む。  (次行以降に変更中に同符尾情報を読み込むと、再度読み込み可能になるためコピーしておく）
					NodeList note_stem_list   = ((Element)measures.item(measure_loop)).getElementsByTagName("note-stem");
					// getElementsByTagName returns a live list that changes as note-stem elements
					// are removed below, so the nodes are copied into a fixed array first.
					int num_note_stem_list=note_stem_list.getLength();
								
					Node note_stem_list_buff[]= new Node[num_note_stem_list];
					for(int i = 0 ; i < num_note_stem_list; i++) {
						note_stem_list_buff[i] = note_stem_list.item(i);
		        	}
					
					// 音符符尾・backup 作成
		        	for(int i = 0 ; i < num_note_stem_list; i++) {// note-stem loop start
		        		
		        		//屋根に記載された情報を本来の音符へ移動し、その後、audio向けに音符開始・終了位置調整
		        		Node note_stem = note_stem_list_buff[i];
		        		// Walks up with no depth limit to the nearest ancestor named measure; if
		        		// there is none, the null parent throws and the catch ends the pass.
		        		Node note = note_stem.getParentNode();
		        		Node measure =note.getParentNode();
		        		while(measure.getNodeName().equals("measure")==false){
		        			measure =measure.getParentNode();
		        		}
		        		
		        		// 、対象音符の前の音符の終了位置取得
		        		Node prev_note =note.getPreviousSibling();
		        		String prev_duration="";
		        		int prev_note_d_end=0;
		        		int current_note_d_start=0;
		        		int current_note_d_end=0;
		        		int next_note_d_start=0;
		        		// Text and comment siblings are skipped. A preceding backup or forward
		        		// means the position is already at this note's start. With no earlier
		        		// element, prev_note_d_end stays 0.
		        		while(prev_note!=null){
		        			if(prev_note.getNodeName().equals("#text")==true
		        					|| prev_note.getNodeName().equals("#comment")==true){
		        			}else if(prev_note.getNodeName().equals("backup")==true
		        					|| prev_note.getNodeName().equals("forward")==true){
		        				// An inserted backup/forward already brings the position to this note's start.
		        				prev_note_d_end= Integer.parseInt(((Element)note).getAttribute("_d-start"));
		        				break;
		        			}else{
		        				prev_note_d_end= Integer.parseInt(((Element)prev_note).getAttribute("_d-end"));
		        				break;
		        			}
		        			prev_note= prev_note.getPreviousSibling();
		        		}
		        		
		        		//対象音符の開始位置・終了位置を取得
    					current_note_d_start= Integer.parseInt(((Element)note_stem.getParentNode()).getAttribute("_d-start"));
    					current_note_d_end= Integer.parseInt(((Element)note_stem.getParentNode()).getAttribute("_d-end"));

		        		/******ここから音符の位置等を変換**************************************************************/
	    				// 音符情報を読み込み、音長 (DURATION)を取得する
	                	NodeList duration_list = ((Element)note).getElementsByTagName("duration");
	                	// Only a note with a duration element is rewritten; otherwise its
	                	// note-stem stays in place.
	                	if(duration_list.getLength()>0){
		        			String duration= duration_list.item(0).getTextContent();
		        			
		        			// 符尾の子ノード（白符、黒符)として読み込み、符尾の子ノードをコピーする
		        			NodeList children = note_stem.getChildNodes();
		        			// Text and comment children are not moved, so they are dropped
		        			// together with the note-stem when it is removed.
		        			for( int child_loop = 0 ; child_loop < children.getLength(); child_loop ++ ){// child loop start 
		        				if(children.item(child_loop).getNodeName().equals("#text")==true
		        						|| children.item(child_loop).getNodeName().equals("#comment")==true){
		        					continue;
		        				}
		        				
		        				// 符尾の子ノード「黒符X]を複数ある場合は逐次、符尾の親ノード配下に移動する
		        				note.insertBefore(children.item(child_loop),note_stem);
		        				// 移動した子ノードはリストから外れるため、同じ位置を再度見る
		        				child_loop--;
		        			}// child loop end
		        			
		        			// 符尾情報を削除
		                	note.removeChild(note_stem);
		                	
		        			// 音長 (DURATION)をstemノードの_d-start秒前から値を設定した BACKUP情報を作成する
		        			Node backup=doc.createElement("backup");
		        			Node duration_node=doc.createElement("duration");
		        			// For example, if the previous note ends at 480 and this note starts
		        			// at 240, the backup is 240. After a backup or forward, this gives 0.
		        			prev_duration = String.valueOf(prev_note_d_end-current_note_d_start);
		        			duration_node.setTextContent(prev_duration);
		        			backup.appendChild(duration_node);
		                	// insertBefore needs the note to be a direct child of the measure;
		                	// otherwise the DOM throws and the catch ends the pass.
		                	measure .insertBefore(backup, note);
		                	
		                	// 音符情報の調整
		        			Node next_note =note.getNextSibling();

		        			// 次の音符の開始位置を取得する
		        			// 次の音符の開始位置が対象音符の終了位置とならない場合は調整
		        			while(next_note!=null){
		        				if(next_note.getNodeName().equals("#text")==true
		        						|| next_note.getNodeName().equals("#comment")==true){
		        					next_note = next_note.getNextSibling();
		        					continue;
		        				}else{
		        					break;
		        				}
		        			}
		        			
		        			// 次音符がある場合、直前の音符開始位置・終了位置を補正
		        			if(next_note != null){
		        				
			        			// 次音符の開始位置を取得
		        				next_note_d_start= Integer.parseInt(((Element)next_note).getAttribute("_d-start"));
		        				// 次音符の開始位置が対象音符の終了位置とならない場合は調整
		        			
		        				if(next_note_d_start<current_note_d_end){
		        					// 次の音符の開始位置に対して対象音符の終了位置が遅い場合 -> Backup挿入
		        					
		        					//Backup 作成
		        					backup=doc.createElement("backup");
		        					duration_node=doc.createElement("duration");
		        					// For example, if this note ends at 720 and the next starts at
		        					// 480, a backup of 240 goes before the next note.
		        					duration_node.setTextContent(String.valueOf(current_note_d_end-next_note_d_start));
		        					backup.appendChild(duration_node);
	                            	measure .insertBefore(backup, next_note);
		        				}
		        				else if (next_note_d_start>current_note_d_end){
		        							// 次の音符の開始位置に対して対象音符の終了位置が早い場合 -> Forward挿入
		        					
		        					//Forward作成 	
		        					backup=doc.createElement("forward");
		        					duration_node=doc.createElement("duration");
		        					// For example, if this note ends at 480 and the next starts at
		        					// 720, a forward of 240 fills the gap. Equal positions insert
		        					// nothing.
		        					duration_node.setTextContent(String.valueOf(next_note_d_start-current_note_d_end));
		        					backup.appendChild(duration_node);
	                            	measure .insertBefore(backup, next_note);
		        				}
		        			}
	        			}
	                	
	        		/******ここまで音符の位置等を変換**************************************************************/
		
		        	}// note-stem loop end
		        		
				}// measure loop end
            }// PART loop end

    	} catch (Exception e) {
			// The message goes to standard output as well as to the writer.
			System.out.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[52]");
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[52]");
			SystemCode.ExecCode= 1;
		}
    }
    
}
