/*
 * Restructures articulation markup on the notes of every melody, editing the DOM in place.
 * Arrangearticulations moves the child named by each attribute in stc_type_name to the end of its
 * articulations element. StaccatoesAttribute scans each melody's notes once per attribute name and
 * finds runs of consecutive notes with the same value and r-type. When a run has at least
 * parameter.abre_staccato notes, it writes type start, continue and end on the named child of
 * those notes through InsertAttributeInStaccatoes.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
*　複数のアーティキュレーションやアーティキュレーションとオーナメントが
*　同時に付与された場合の構造変換を行う
*
*/
public class ArticulationProcess{
	
	/**
	 * Each attribute's value is the tag of a child element, and the array order fixes both the
	 * order of the moved children and the order of the passes.
	 */
	public String[] stc_type_name = 
		{"stc-type","harmonic-type","tremolo"};
	
	/**
	 *　同時に複数のアーティキュレーション（オーナメントも含む）が付与された場合
	 *　先頭のアーティキュレーション以外は繰り出し要素で記述する。
	 */
	public void Arrangearticulations(Document xmldoc,exec_paramter parameter){
		//主旋律を取り出す
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p = 0; p < parts.getLength(); p ++) {
			Element part = (Element)parts.item(p);
			NodeList measures = part.getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				Element measure = (Element)measures.item(m);
				NodeList melodies = measure.getElementsByTagName("melody");
				for (int melodyIndex = 0; melodyIndex < melodies.getLength(); melodyIndex++) {
					Element melody = (Element)melodies.item(melodyIndex);
					NodeList artics = melody.getElementsByTagName("articulations");
					for(int a = 0; a < artics.getLength(); a++){
						Element artic = (Element)artics.item(a);
						
						int num = 0;
						for(int i = 0; i < this.stc_type_name.length; i ++ ){
							String atype = artic.getAttribute(this.stc_type_name[i]);
							if( ! atype.equals("") ){ num ++;}
						}
						if( num == 0 ) continue;//単独のアーティキュレーションはスキップ
						
						//stc-type属性を探索
						int i = 0;
						// The first descendant tagged with the attribute's value is removed and
						// appended as the last child, and a value with no such descendant is
						// passed over.
						for(i = 0; i < this.stc_type_name.length; i ++ ){
							String atype = artic.getAttribute(this.stc_type_name[i]);
							NodeList nodes = artic.getElementsByTagName(atype);
							if( nodes.getLength() == 0 ) continue;
							Element node = (Element)nodes.item(0);
							node.getParentNode().removeChild(node);//自身を一旦削除
							artic.appendChild(node);//繰り出しで再設定
						}
					}
				}
			}
		}
	}
	
	public void StaccatoesAttribute(Document xmldoc,exec_paramter parameter){
		//主旋律を取り出す
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p = 0; p < parts.getLength(); p ++) {
			Element part = (Element)parts.item(p);
			NodeList measures = part.getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {
				Element measure = (Element)measures.item(m);
				NodeList melodies = measure.getElementsByTagName("melody");
				for (int melodyIndex = 0; melodyIndex < melodies.getLength(); melodyIndex++) {
					Element melody = (Element)melodies.item(melodyIndex);
					NodeList notes = melody.getElementsByTagName("note");
					// There is one pass per attribute name with the previous-key state reset, so
					// each articulation kind forms its own runs; notes come in document order,
					// including notes inside chord elements.
					for(int t = 0; t < this.stc_type_name.length; t ++){ 
						String pre_stc_type = "";  //イテレーター前音符のアーティキュレーション
						String pre_r_type = "";  //イテレーター前音符のアーティキュレーションと符号
						for (int n = 0; n < notes.getLength(); n++) {
							Element note = (Element)notes.item(n);
							NodeList artic_s = note.getElementsByTagName("articulations");
							String stc_type = ""; //現音符のアーティキュレーション
							String r_type = "";//現音符のアーティキュレーションと符号
							if(artic_s.getLength() != 0){
								stc_type = ((Element)artic_s.item(0)).getAttribute( stc_type_name[t] );
								// The key joins the value with the r-type of the articulations
								// element's parent, so value v with r-type r gives v+r, and both
								// parts must match for a note to extend a run.
								r_type = stc_type
									+ ((Element)artic_s.item(0).getParentNode()).getAttribute( "r-type" );
								if( ! stc_type.equals("") ){
									if( pre_r_type.equals(r_type) ){
										continue; //直前音符と同じ場合はスキップ
									}
									Element start_note = (Element) note;//開始音符
									//スタッカートただし場合の連符考慮
									int num_arti = 1; //同一アーティキュレーションの数
									String run_r_type = r_type; //開始音符のアーティキュレーションと符号
									
									// In the forward scan each following note is compared with the
									// one before it, and noteIndex is left on the first note that
									// differs.
									int noteIndex = n + 1;
									for( ; noteIndex < notes.getLength(); noteIndex ++){
										Element next_note = (Element) notes.item(noteIndex);
										
										// Except in the harmonic-type pass, chord notes after the
										// first are skipped, so a chord counts only once toward
										// the run.
										if( 
												this.stc_type_name[t].equals( "harmonic-type" ) == false &&
												next_note.getParentNode().getNodeName().equals( "chord" ) ){
											//和音の2音目以降であれば何もしない
											//ただしハーモニクスは除く
											NodeList notes_in_chord = ((Element)next_note.getParentNode())
												.getElementsByTagName( "note" );
											if( notes_in_chord.item(0).isSameNode(next_note) == false ){
												continue;
											}
										}

										NodeList next_artic_s = ((Element)next_note).getElementsByTagName("articulations");
										pre_r_type = r_type;
										r_type = "";
										pre_stc_type = stc_type;
										stc_type = "";
										if(next_artic_s.getLength() != 0){
											stc_type = ((Element)next_artic_s.item(0)).getAttribute( stc_type_name[t] );
											r_type = stc_type
												+ ((Element)next_artic_s.item(0).getParentNode()).getAttribute( "r-type" );
										}
										
										//r_typeはアーティキュレーションの内容に符号を加えたもの
										//（＝連符判断用）であり
										//stc_typeはアーティキュレーションの内容そのもの
										
										if( pre_r_type.equals(r_type) ){
											num_arti ++;
										}else{
											break;
										}
									} //for next_note
									// The run's key is restored so that a following note carrying
									// the same key is skipped rather than taken as a new start.
									pre_r_type = run_r_type; //直前音符と同じかどうかを後で判断する
									if( num_arti >= parameter.abre_staccato ){//連符と判断する
										//属性typeを記述する
										InsertAttributeInStaccatoes(start_note,pre_stc_type,"type","start");//開始時
										
										int noteEnd = noteIndex + 1;//noteIndexはnext_node
										if(noteEnd > notes.getLength()){
											noteEnd = notes.getLength();
										}
										int contIndex = 1;
										for(noteIndex = n+1;noteIndex < noteEnd;noteIndex ++){
											Element next_note = (Element) notes.item(noteIndex);
											
											if( 
													this.stc_type_name[t].equals( "harmonic-type" ) == false &&
													next_note.getParentNode().getNodeName().equals( "chord" ) ){
												//和音の2音目以降であれば何もしない
												//ただしハーモニクスは除く
												NodeList notes_in_chord = ((Element)next_note.getParentNode())
													.getElementsByTagName( "note" );
												if( notes_in_chord.item(0).isSameNode(next_note) == false ){
													continue;
												}
											}

											// Start and end take two notes, so num_arti - 2 notes
											// get continue; with abre_staccato 3 and four plain
											// notes sharing a key, contIndex 1 and 2 mark the
											// second and third notes, and the loop stops with
											// noteIndex on the fourth, which gets end.
											if( contIndex > num_arti - 2 ){
												break;
											}
											InsertAttributeInStaccatoes(next_note,pre_stc_type,"type","continue");//継続
											contIndex++;
										}
										
										Element next_note = (Element) notes.item(noteIndex);
										InsertAttributeInStaccatoes(next_note,pre_stc_type,"type","end");//終了
										// The outer loop's increment then resumes right after the
										// end note.
										n = noteIndex; //next_noteを次のイテレーター開始地点とする
										//noteIndexはfor文で完了したときにnext_noteを指すので問題ない
									}else{
										//連符ではない
										n = noteIndex - 1;
									}
								}else{
									pre_r_type = ""; //このアーティキュレーションのない音符で連続は切れる
								}
							}else{
								// A note without articulations also breaks a run.
								pre_r_type = "";
							}
						}
					}
				}
			}
		}
	}
	
	//音符の子ノードに属性を挿入する
	private void InsertAttributeInStaccatoes(
			Element note,String node_name,String att_name,String att_value){
	
		// notes.item gives null past the list end; otherwise the first descendant with the given
		// tag gets the attribute, and a note without that tag is left unchanged.
		if(note == null) return;
		NodeList art_nodes = note.getElementsByTagName(node_name);
		if(art_nodes.getLength() == 0) return;
		Element art_node = (Element) art_nodes.item( 0 );
		art_node.setAttribute(att_name, att_value);
	}
	
}
