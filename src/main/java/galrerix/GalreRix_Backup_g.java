/*
 * Flattens one measure of a DOM score tree in place, in a fixed order. Jumpmark elements become,
 * or merge into, barline elements. In-accord groups inside melodies are unwrapped, with
 * backup/duration elements between the voices. Melodies are unwrapped, each preceded by a backup
 * sized from the previous melody's _dur. Hand elements are then unwrapped. convert stores the
 * writer and the part/measure labels in fields that every step uses for its W000001 message; each
 * step catches its own exceptions and sets SystemCode.ExecCode to 1, so later steps still run on
 * whatever the tree has become.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GalreRix_Backup_g {
	/**
	 * Document used to create every new barline, backup and duration element; the measure passed
	 * to convert must belong to it, or DOM insertion rejects the new nodes.
	 */
	private Document xml;
	private PrintWriter ppw; // [W番号]のメッセージ用
	/**
	 * Part and measure labels used only inside warning text; they are set anew by each convert
	 * call.
	 */
	private String i_part;
	private String i_measure;

	public GalreRix_Backup_g(Document x) {
		xml = x;
	}

	/**
	 * Entry point for one measure. Melody nodes are collected before the in-accord step, and hand
	 * nodes only after the melodies are gone, so the hands then hold the unwrapped melody contents
	 * and backups.
	 */
	public void convert(Node measure, PrintWriter pw, String i_part_m, String i_measure_m) {
		ppw = pw;
		i_part = i_part_m;
		i_measure = i_measure_m;
		try{
			MvJumpmarkToBarline(measure);
			NodeList melodys = ((Element)measure).getElementsByTagName("melody");
			for(int m1=0;m1<melodys.getLength();m1++) melodys.item(m1);

			// 読み取り準備
			Node[] melody_array = new Node[melodys.getLength()];
			// Copied into an array because getElementsByTagName lists are live, and RmMelodys
			// removes the very melody elements it walks.
			for(int m1=0;m1<melodys.getLength();m1++) melody_array[m1] = melodys.item(m1);

			// 内部處理開始
			RmInAccord(melody_array);
			RmMelodys(melody_array);
			
			NodeList hands = ((Element)measure).getElementsByTagName("hand");

			// 読み取り準備
			Node[] hand_array = new Node[hands.getLength()];
			for(int h=0;h<hands.getLength();h++) hand_array[h] = hands.item(h);

			// 内部處理開始
			RmHands(hand_array);
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない.但し,程度の差はある.
			// The bracketed code tells which step failed: 28 here, 29 to 34 in the helpers.
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[28]");
			SystemCode.ExecCode = 1;
		}
	}

	/*
	-ジャンプマークはバーラインに置換可能
	-直前の兄弟要素を探すとき,#textと#comment要素はスキップして,その他のエレメントを参照する
	*/
	private void MvJumpmarkToBarline(Node measure) {
		// The previous-sibling search skips only text and comment nodes, so any other element
		// counts as the neighbour.
		try {
			NodeList jumpmarks = ((Element)measure).getElementsByTagName("jumpmark");
			// Each pass removes the current jumpmark, which shrinks the live list; the j-- at the
			// end keeps the index at 0 until the list is empty.
			for(int j=0;j<jumpmarks.getLength();j++){
				Node jumpmark = jumpmarks.item(j);
				Node tmp = jumpmark.getPreviousSibling();
				while (tmp != null && (tmp.getNodeName().equals("#text") || tmp.getNodeName().equals("#comment"))){
					tmp = tmp.getPreviousSibling();
				}
				Node barline = tmp;
				// A new barline gets the jumpmark's attributes plus its _d-start and _d-end. When
				// the neighbour is already a barline, it is reused unchanged and only receives the
				// children.
				if(barline == null){//ジャンプマークの前に兄弟要素がない場合
					barline = xml.createElement("barline");
					functions.copyAttributes(jumpmark, (Element)barline,ppw,i_part,i_measure);
					((Element)barline).setAttribute("_d-start", ((Element)jumpmark).getAttribute("_d-start"));
					((Element)barline).setAttribute("_d-end",   ((Element)jumpmark).getAttribute("_d-end"));
				}else if(!barline.getNodeName().equals("barline")){//直前の要素がバーライン以外である場合
					barline = xml.createElement("barline");
					functions.copyAttributes(jumpmark, (Element)barline,ppw,i_part,i_measure);
					((Element)barline).setAttribute("_d-start", ((Element)jumpmark).getAttribute("_d-start"));
					((Element)barline).setAttribute("_d-end",   ((Element)jumpmark).getAttribute("_d-end"));
				}
				NodeList nodes = jumpmark.getChildNodes();
				// appendChild detaches the node from the jumpmark, so item 0 is always the next
				// child; n-- holds the index there until the jumpmark is empty.
				for(int n=0; n<nodes.getLength(); n++){
					Node node = nodes.item(n);
					barline.appendChild(node);
					n--;
				}
				// For a reused barline this moves it to directly before the jumpmark, past any
				// skipped text or comment nodes, before the jumpmark is dropped.
				jumpmark.getParentNode().insertBefore(barline, jumpmark);
				jumpmark.getParentNode().removeChild(jumpmark);
				j--;
			}
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[29]");
			SystemCode.ExecCode = 1;
		}
	}


	/*
	-in-accordはbackupとduration属性で表現可能
	-対象となるのは,melody要素の配下にいるin-accord-group
	-属性[_d-end]と[_d-start]の差をbackup要素直下のduration要素の値にセット
	*/

	private void RmInAccord(Node[] melody) {
		// Removal of groups is deferred until every group in the melody is unwrapped, so the live
		// group list keeps stable indices during the first loop.
		try{
			for(int i=0;i<melody.length;i++){
				Node mel = melody[i];
				NodeList in_accord_groups = ((Element)mel).getElementsByTagName("in-accord-group");
				for(int j=0;j<in_accord_groups.getLength();j++){
					Node in_accord_group = in_accord_groups.item(j);
					NodeList in_accords = ((Element)in_accord_group).getElementsByTagName("in-accord");
					// Each voice's span is _d-end minus _d-start of the group; for example, start
					// 960 and end 1440 give a backup duration of 480. A missing or non-numeric
					// attribute throws here and lands in the [30] handler.
					int dur = Integer.parseInt(((Element)in_accord_group).getAttribute("_d-end")) - Integer.parseInt(((Element)in_accord_group).getAttribute("_d-start")); 
	
					for(int k=0;k<in_accords.getLength();k++){
						Node in_accord = in_accords.item(k);
						// Backups are inserted before the group just ahead of each later voice's
						// children, so three in-accords yield contents1, backup, contents2,
						// backup, contents3 in the parent.
						if(k != 0){//先頭の要素以外のin-accordはbackup要素をセットする
							Node backup = xml.createElement("backup");
							Node duration = xml.createElement("duration");
							duration.appendChild(xml.createTextNode(String.valueOf(dur)));
							backup.appendChild(duration);
							in_accord_group.getParentNode().insertBefore(backup,in_accord_group);
						}

						// in-accordのバラシ;このとき,in-accordを消去しない (in-accordとin-accord-groupの消去は最後に)
						NodeList nodes = in_accord.getChildNodes();
						// Inserting a node moves it out of the in-accord, so index 0 always holds
						// the next child until the in-accord is empty.
						for(int m=0; m<nodes.getLength(); m++){
							Node node = nodes.item(m);
							in_accord_group.getParentNode().insertBefore(node,in_accord_group);
							m--;
						}
					}
				}
				
				// in-accord-group直下のin-accordの消去と,in-accord-group自体の消去
				for(int j=0;j<in_accord_groups.getLength();j++){
					Node in_accord_group = in_accord_groups.item(j);
					in_accord_group.getParentNode().removeChild(in_accord_group);
					j--;
				}
			}
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[30]");
			SystemCode.ExecCode = 1;
		}
	}

	/* -buwakeは不要なので,消去する
	 */

	private void RmBuwake(Node measure) {
		try{
			NodeList buwakes = ((Element)measure).getElementsByTagName("buwake");
			for(int i=0;i<buwakes.getLength();i++){
				Node buwake = buwakes.item(i);
				i--;
				buwake.getParentNode().removeChild(buwake);
			}
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[31]");
			SystemCode.ExecCode = 1;
		}
	}


	/* -beat-groupは不要な要素であるので,展開してbeat-group要素自体を消去する
	 */
	private void RmBeatGroups(Node melody) {
		try{
			NodeList beat_groups = ((Element)melody).getElementsByTagName("beat-group");
			for(int m=0;m<beat_groups.getLength();m++){
				Node beat_group = beat_groups.item(m);
				// beat_group要素内にある子要素をinsertBefore()でbeat-groupの直前に兄弟として展開
				NodeList nodes = beat_group.getChildNodes();
				for( int b=0; b<nodes.getLength(); b++ ){
					Node node = nodes.item(b);
					beat_group.getParentNode().insertBefore(node,beat_group);
					b--;
				}
			}

			// beat-group要素そのものの消去
			for(int m=0;m<beat_groups.getLength();m++){
				Node beat_group = beat_groups.item(m);
				beat_group.getParentNode().removeChild(beat_group);
				m--;
			}
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[32]");
			SystemCode.ExecCode = 1;
		}
	}

	/* -melodyは不要な要素であるので,消去する
	 */

	private void RmMelodys(Node[] melody) {
		// Each melody after the first is preceded by a backup equal to the previous melody's _dur.
		// Its ending elements are deleted, its children are lifted before it, and the melody
		// itself is removed.
		try{
			for(int i=0;i<melody.length;i++){
				if(((Element)melody[i]).hasAttribute("_dur")){
					NodeList nodes = melody[i].getChildNodes();
					Node node = (Node)null;//#text,#comment,buwake以外の最後の子要素
					for( int j=nodes.getLength()-1; j>=0; j-- ){
						node = nodes.item(j);
						if(node.getNodeName().equals("#text") || node.getNodeName().equals("#comment") || node.getNodeName().equals("buwake")){
							continue;
						}else{
							break;
						}
					}
					if(node!=null){
						((Element)node).getAttribute("_type-s");
					}
				}
			}
			// 2番目以降のmelodyの前に,直前のmelodyの[_dur]分のbackupを挿入
			for(int i=1;i<melody.length;i++){
				// For example, if melody 0 has _dur 1920, a backup with duration 1920 is inserted
				// before melody 1, returning to the measure start for the next voice.
				String dur = ((Element)melody[i-1]).getAttribute("_dur");

				Node backup = xml.createElement("backup");
				Node duration = xml.createElement("duration");
				duration.appendChild(xml.createTextNode(dur));
				backup.appendChild(duration);
				melody[i].getParentNode().insertBefore(backup, melody[i]);
			}
			if(melody.length > 0) melody[0].getChildNodes();
			// 2番目以降のmelodyからendingを消去
			for(int i=1;i<melody.length;i++){
				// Endings are kept only in the first melody; the j-- runs before removal because
				// the live list shrinks.
				NodeList endings = ((Element)melody[i]).getElementsByTagName("ending");
				for(int j=0;j<endings.getLength();j++){
					Node ending = endings.item(j);
					j--;
					ending.getParentNode().removeChild(ending);
				}
			}
			for(int i=0;i<melody.length;i++){
				NodeList nodes = melody[i].getChildNodes();
				// Moving each child out of the melody empties it from the front, so b-- keeps
				// reading index 0.
				for( int b=0; b<nodes.getLength(); b++ ){
					Node node = nodes.item(b);
					node.getNodeName();
					melody[i].getParentNode().insertBefore(node,melody[i]);
					b--;
				}
			}
			// A plain loop suffices here because the array, unlike a NodeList, does not change as
			// melodies are removed.
			for(int i=0;i<melody.length;i++){
					melody[i].getParentNode().removeChild(melody[i]);
			}
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[33]");
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Lifts each hand's children, by now melody contents and backups, directly into the measure,
	 * then removes the emptied hands.
	 */
	private void RmHands(Node[] hand) {
		try{
			for(int i=0;i<hand.length;i++){
				// hand要素内にある子要素をhand要素の直前に展開
				NodeList nodes = hand[i].getChildNodes();
				for( int b=0; b<nodes.getLength(); b++ ){
					Node node = nodes.item(b);
					hand[i].getParentNode().insertBefore(node,hand[i]);
					b--;
				}
			}
	
			// hand要素そのものの消去
			for(int i=0;i<hand.length;i++){
				hand[i].getParentNode().removeChild(hand[i]);
			}
		}catch(Exception e){//不明な生成物たち;本来このブロックへは入らない
			ppw.println("W000001 第" + i_part+"パート" + i_measure+"小節で予期せぬエラーが発生しました[34]");
			SystemCode.ExecCode = 1;
		}
	}
}
