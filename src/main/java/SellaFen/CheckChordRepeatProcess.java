/*
 * Marks repeated chords in each melody so that runs of identical chords can use repeat notation.
 * For every melody, CheckChordRepeat groups consecutive chords whose notes have the same count and
 * the same diatonic intervals from the first note, as computed by checkChordIDRev and
 * GetRelativePitch_1. It counts each group's remaining length from the back. For groups at least
 * ChordAbbrev long, it writes abrr on every note but the first of each chord through
 * setAttributeInChode.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 *　同じ構成音の和音では繰り返し和音表記をする
 *
 */
public class CheckChordRepeatProcess{
	
	/**
	 * Key state replaced by AccidentalProcess.CheckKey for each measure; it is read only by
	 * GetRelativePitch.
	 */
	private int[] accID = new int[7];//[音][fsx]が付いているか
	
	public void CheckChordRepeat(Document xmldoc,exec_paramter parameter) {
		
		if(parameter.abre_staccato == 0) return; //フラグを立てればこの機能も加える
		if(parameter.ChordAbbrev < 3) return; //繰り返し和音は指定範囲以上の和音でのみ行う
		
		AccidentalProcess ap = new AccidentalProcess();
		
		NodeList parts = xmldoc.getElementsByTagName("part");  
		for(int p = 0; p < parts.getLength(); p ++) {            // パート ループの始まり 
            Element part = (Element)parts.item(p);
            NodeList measures = part.getElementsByTagName("measure");
		    for (int m = 0; m < measures.getLength(); m++) {      // 小節 ループの始まり 
		        Element measure = (Element)measures.item(m);
		        
				this.accID = ap.CheckKey(measure); //キー状態初期化
				
				NodeList melodies = measure.getElementsByTagName("melody");
				for (int melodyIndex = 0; melodyIndex < melodies.getLength(); melodyIndex++) {     // メロディ ループの始まり 
					Element melody = (Element)melodies.item(melodyIndex);
					NodeList chords = melody.getElementsByTagName("chord");
					if(chords.getLength() == 0) continue; //和音なし
					
					int [] chord_class = new int[chords.getLength()];
					int [] chord_num = new int[chords.getLength()];
					
					
					for(int i = 0; i < chords.getLength();i ++){
						chord_class[i] = 0; //参照用和音クラスクリア
						chord_num[i] = 0;   //繰り返し記号用和音クラスクリア
					}
					
					//参照用同一和音クラスの作成
					SlurProcess sp = new SlurProcess();
					
					// The walk follows the melody from the first chord with getNextNodeInMelody
					// and fills chord_class in the order chords are met; the first chord always
					// gets group 1.
					Node cur = chords.item(0); //現在参照中の和音
					Node next = null;
					int grp_id = 1; //参照用同一和音クラス
					boolean note = false; //次のノードでnote要素があるとtrue
					//同時並びの和音で構成音が異なる場合は・・・・
					int ic = 0;
					chord_class[ic] = grp_id;
					ic = 1;
					while(ic < chords.getLength()){
						next = sp.getNextNodeInMelody(cur);
						if(next == null) break; 
						if(next.getNodeName().equals("note")){
							// A note between two chords starts a new group even if both chords
							// match.
							note = true;
							cur = next;
							continue;
						}
 						if(note == true || isSameChordTypeRev(cur,next) == false){
							//前の和音と構成音が違う
							grp_id ++;
						}
						note = false;
						chord_class[ic] = grp_id; //和音クラスの確定
						ic ++;
						cur = next;
					}
					//参照用繰り返し和音用クラス作成（後ろから数える）
					int cur_gr = 0;
					int num = 1;
					// Counting from the back gives each chord how many chords of its group remain,
					// including itself; classes 1,1,1,2 give counts 3,2,1,1, so a group's first
					// chord carries its size and its last chord carries 1.
					for(int i = chords.getLength() - 1;i >= 0;i --){
						int gr = chord_class[i];
						if( gr != cur_gr){ //別の和音
							num = 1; //繰り返しカウンターをクリア
							cur_gr = gr;
						}
						chord_num[i] = num;
						num ++;
					}
					
					//繰り返し和音の付与
					for(int i = 0; i < chords.getLength();i ++){
						int n = chord_num[i];
						if(n >= parameter.ChordAbbrev){ //abrrの値は1, 2および0のみを交互にく繰り返す
							Node chord = chords.item(i);
							// With ChordAbbrev 3 and a group of four, counts 4,3,2,1 give 2, 0 and
							// 0, then 1 on the chord whose count is 1. The inner loop shares i
							// with the outer one, so scanning resumes after the group. It always
							// stops at a count of 1 because the list's last chord gets count 1.
							setAttributeInChode(chord,"2");//abrr=2 （先頭）
							for(i = i + 1; i < chords.getLength();i ++){
								chord = chords.item(i);
								n = chord_num[i];
								if(n == 1) break;
								setAttributeInChode(chord,"0");//abrr=0 （内部）
							}
							setAttributeInChode(chord,"1");//abrr=1 （末尾）
						}
					}
				}
		    }
		}
	}

	private void setAttributeInChode(Node chord,String att){
		NodeList notes = ((Element)chord).getElementsByTagName("note");      
		// The loop starts at index 1, so the chord's first note gets no abrr.
		for(int i = 1; i < notes.getLength();i ++){
			((Element)notes.item(i)).setAttribute("abrr",att);
		}
	}
	
	//同一和音の判定（転回和音のチェックなし　最初の音符の高さは悪りされる）
	private boolean isSameChordTypeRev(Node chord1,Node chord2){
		
 	    NodeList notes1 = ((Element)chord1).getElementsByTagName("note");
	    NodeList notes2 = ((Element)chord2).getElementsByTagName("note");
		if(notes1.getLength() != notes2.getLength()) return false; //同一構成音数でない
		int id1 = checkChordIDRev(notes1);
		int id2 = checkChordIDRev(notes2);
		// Any note that cannot be placed makes the two chords compare unequal.
		if(id1 < 0) return false; //特殊和音は比較しない
		//半音進行の判定と高さの比較
		if(id1 == id2) return true;
		return false;
	}
	
	//同一和音の判定ID算出（転回和音のチェックなし　最初の音符の高さは悪りされる）
	private int checkChordIDRev(NodeList notes){
		
		if(notes.getLength() == 0) return -1;
		
		int n1st = GetRelativePitch_1(notes.item(0),true); //最初にピッチを取得
		if(n1st < 0) return -1;
		int c_id = 0;
		for(int i = 1; i < notes.getLength();i ++){
			int n2nd = GetRelativePitch_1(notes.item(i),false);
			if(n2nd < 0) return -1;
			// Each interval in diatonic steps from the first note becomes a base-128 digit; for C4
			// E4 G4 this gives 2, then 2*128+4 = 260.
			c_id *= 128; //7では繋がるケースがある
			c_id += Math.abs(n2nd - n1st);
		}
		return c_id;
	}
	
	private static final int[] pitch_value_from_alph1 ={5,6,0,1,2,3,4}; //[a][b][c][d][e][f][g]
	
	/**
	 * Pitch is the table entry for the letter counted from A, plus 7 per octave, e.g. C4 = 0+28 =
	 * 28 and E4 = 30. A rest, a missing step or octave, or an accidental element on any note but
	 * the first returns -1.
	 */
	private int GetRelativePitch_1(Node note,boolean first_note){
 	    NodeList rests = ((Element)note).getElementsByTagName("rest");
 	    if(rests.getLength() != 0) return -1;
 	    try{
			if( first_note == false ){
 	 	    	NodeList accs = ((Element)note).getElementsByTagName("accidental");
 	 	    	if(accs.getLength() != 0) return -1;
 	 	    }
 	    	NodeList steps = ((Element)note).getElementsByTagName("step");
 	    	if(steps.getLength() == 0) return -1;
 	    	NodeList octaves = ((Element)note).getElementsByTagName("octave");
 	    	if(octaves.getLength() == 0) return -1;
 	    	NodeList alters = ((Element)note).getElementsByTagName("alter");
 	 	    int step = steps.item(0).getFirstChild().getNodeValue().charAt(0) - 'A';
 	 	    int oct = Integer.parseInt( octaves.item(0).getFirstChild().getNodeValue() );
 	 	    if(first_note){
				return pitch_value_from_alph1[step] + 7 * oct;
			}else{
				return pitch_value_from_alph1[step] + 7 * oct;
			}
 	    }catch(NullPointerException egetstepoctave){//step,octaveがなかった場合
 	    	return -1; //-1を返す
 	    }
	}

	
	private static final int[] pitch_value_from_alph5 ={27,32,2,7,12,17,22}; //[a][b][c][d][e][f][g]
	
	/**
	 * Uses a finer scale of 35 per octave with alter added; notes other than the first also
	 * subtract this measure's key state from accID.
	 */
	private int GetRelativePitch(Node note,boolean first_note){
		
		NodeList rests = ((Element)note).getElementsByTagName("rest");
		if(rests.getLength() != 0) return -1;
		try{
			NodeList steps = ((Element)note).getElementsByTagName("step");
			if(steps.getLength() == 0) return -1;
			NodeList octaves = ((Element)note).getElementsByTagName("octave");
			if(octaves.getLength() == 0) return -1;
			NodeList alters = ((Element)note).getElementsByTagName("alter");
			int alter = 0;
			if(alters.getLength() != 0){
				alter = Integer.parseInt(alters.item(0).getFirstChild().getNodeValue());
			}
			int step = steps.item(0).getFirstChild().getNodeValue().charAt(0) - 'A';
			int oct = Integer.parseInt( octaves.item(0).getFirstChild().getNodeValue() );
			if(first_note){
				return pitch_value_from_alph5[step] + 35 * oct;
			}else{
				return pitch_value_from_alph5[step] + 35 * oct + alter - accID[(step + 2)%7];
			}
		}catch(NullPointerException egetstepoctave){//step,octaveがなかった場合
			return -1; //-1を返す
		}
	}	
}
