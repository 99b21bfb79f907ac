/*
 * Turns each note-stem element under a melody into a separate stem note placed before its note.
 * First each stem gets a voice one above the hand's highest voice. Then each stem's duration is
 * computed from the measure's _divisions, its type, dots and tuplet ratio. The stem's children
 * move into a new note-type element, and a backup with that duration goes after the new note. The
 * duration passes from MakeDuration to convert through the duration_backup field, so the two must
 * run in that order for each stem.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GalreRix_stem_g {

	private Document xml;
	private PrintWriter ppw;
	private String i_part;
	private String i_measure;

	public GalreRix_stem_g(Document x) {
		xml = x;
	}

	/**
	 * The stems are copied to an array first because moving and removing them changes the live
	 * NodeList.
	 */
	public void convert(Node melody, PrintWriter pw, String i_part_m,	String i_measure_m,int voice_max) {

		ppw = pw;
		i_part = i_part_m;
		i_measure = i_measure_m;

		try {
			// 符尾情報を読み込み、配列にコピーしておく
			NodeList stems = ((Element) melody).getElementsByTagName("note-stem");
			Node[] stem = new Node[stems.getLength()];
			for (int m = 0; m < stems.getLength(); m++) {
				stem[m] = stems.item(m);
			}

			// 符尾に voice を設定
			for (int m = 0; m < stem.length; m++) {
				Node note_stem = stem[m];
				NodeList voice_list=((Element)note_stem).getElementsByTagName("voice");
				int voice=0;
				Node voice_node=null;					
				if(voice_list.getLength()==0){//voceタグなかったら作成
					voice_node=xml.createElement("voice");
					note_stem.appendChild(voice_node);
				}else{
					voice_node=voice_list.item(0);
				}
				// Every stem in the melody gets the same voice, voice_max + 1. With voice_max 2,
				// that is voice 3.
				voice=voice_max+1;
				voice_node.setTextContent(Integer.toString(voice));
			}

			
			// 符尾配下の音符等情報を移動
			for (int m = 0; m < stem.length; m++) {

				// 符尾から音符の尺を計算し、変数保持しておく（＝無いと尺が計算できないため、現在の時点で計算しておく）
				MakeDuration(stem[m]);

				// 符尾に対応する音符
				Node note = GetNode(stem[m], "note");

				// 屋根付き符尾を作成
				Node stem_note = xml.createElement("note");

				// note type情報を取得
				Node note_type_dst = xml.createElement("note-type");
				NodeList note_type_orgs = ((Element) note).getElementsByTagName("note-type");
				// A note without a note-type gets no stem note and keeps its note-stem.
				if (note_type_orgs.getLength() >= 1) {

					Node note_type_org = note_type_orgs.item(0);

					// note-type から pitch, staff, voice を新しい note-type へコピー
					CopyChirldWithoutStem(note_type_org, note_type_dst);

					// 符尾+配下root要素をnote-typeへコピー
					CopyStem(stem[m], note_type_dst);

					// note-type情報をstem_noteへ追加
					stem_note.appendChild(note_type_dst);

					// 屋根付き符尾をnoteの親要素の配下noteの上に移動
					note.getParentNode().insertBefore(stem_note, note);

					// 符尾 配下相当のbackupを屋根付き符尾直下に作成
					Node backup = xml.createElement("backup");
					// The backup is inserted after the new stem note and before the original note.
					// It stays null only if no earlier MakeDuration call has succeeded.
					if (duration_backup != null) {
						backup.appendChild(duration_backup.cloneNode(true));
						note.getParentNode().insertBefore(backup, note);
					}

				}
			}

		} catch (Exception e) {
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[53]");
			SystemCode.ExecCode= 1;
		}
	}

	/**
	 * Note lengths in quarter notes, so multiplying by divisions per quarter gives the duration in
	 * divisions.
	 */
	private String[][] cnv = { 
			{ "whole", "4" }, 
			{ "half", "2" }, 
			{ "quarter", "1" }, 
			{ "8th", "0.5" },
			{ "16th", "0.25" }, 
			{ "32nd", "0.125" }, 
			{ "64th", "0.0625" } };

	/**
	 * Returns 0 for a type not in the table, which gives a duration of 0.
	 */
	private double NoteMul(String type) {
		for (int i = 0; i < cnv.length; i++) {
			if (type.equals(cnv[i][0])) {
				return Double.parseDouble(cnv[i][1]);
			}
		}
		return 0;
	}

	Node duration_backup = null;

	// 符尾タグから音符の尺を計算し、変数保持しておく
	private void MakeDuration(Node stem) {
		try {
			// 符尾に対応する小節に取得
			Node measure = GetNode(stem, "measure");

			String division = ((Element) measure).getAttribute("_divisions");
			int div = Integer.parseInt(division);

			// 音符情報を読み込み、音符種情報を取得
			NodeList types = ((Element) stem).getElementsByTagName("type");
			if (types.getLength() < 1) {
				return;
			}
			String type = types.item(0).getFirstChild().getNodeValue();

			// 付点情報を読み込む
			NodeList dots = ((Element) stem).getElementsByTagName("dot");

			int durs = (int) (div * NoteMul(type) * DotMul(dots) * TupletMul(stem));

			Node duration = xml.createElement("duration");
			duration.appendChild(xml.createTextNode(String.valueOf(durs)));
			duration_backup = duration.cloneNode(true);
		} catch (Exception e) {
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[54]");
			SystemCode.ExecCode= 1;
		}
	}

	// 音符に連符が設定されている場合の乗数を返す
	private double TupletMul(Node stem) {
		try {

			// 符尾から実際の音符数 取得
			NodeList actuals = ((Element) stem).getElementsByTagName("actual-notes");
			if (actuals.getLength() < 1) {
				return 1;
			}

			// 符尾からノーマル音符数
			NodeList normals = ((Element) stem).getElementsByTagName("normal-notes");
			if (normals.getLength() < 1) {
				return 1;
			}

			// 実際の音符数とノーマル音符数を取得
			String ac = actuals.item(0).getFirstChild().getNodeValue();
			String nr = normals.item(0).getFirstChild().getNodeValue();

			// 連符計算式
			return Double.parseDouble(nr) / Double.parseDouble(ac);

		} catch (Exception e) {
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[55]");
			SystemCode.ExecCode= 1;
			return 1;
		}
	}

	// 付点に乗数を返す
	private double DotMul(NodeList dots) {
		int num = dots.getLength();
		if (num == 0)
			return 1;
		if (num == 1)
			return 1.5;
		if (num == 2)
			return 1.75;
		if (num == 3)
			return 1.875;
		return 1;
	}

	// 符尾の子要素をnote_type_dstへ移動、符尾自身を削除
	private void CopyStem(Node stem, Node note_type_dst) {
		try {
			// 符尾配下の情報をnote-type配下にコピー
			// appendChild で子要素が移動するため、常に先頭の要素を取り出す
			NodeList chs = stem.getChildNodes();
			// i-- and then i++ keep i at 0, so each pass moves the current first child. The loop
			// ends when the list is empty.
			for (int i = 0; i < chs.getLength(); i--, i++) {
				note_type_dst.appendChild(chs.item(i));
			}

			// 待受け情報から符尾を削除する
			stem.getParentNode().removeChild(stem);

		} catch (Exception e) {
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[56]");
			SystemCode.ExecCode= 1;
		}
	}

	// ノードnoteのpitch, staff, voiceを別のノードstem_noteの子要素に設定
	private void CopyChirldWithoutStem(Node note, Node stem_note) {
		try {
			NodeList nodes = ((Element) note).getElementsByTagName("pitch");
			if (nodes.getLength() > 0) {
				stem_note.appendChild(nodes.item(0).cloneNode(true));
			}
			
			nodes = ((Element) note).getElementsByTagName("staff");
			if (nodes.getLength() > 0) {
				stem_note.appendChild(nodes.item(0).cloneNode(true));
			}
			
			nodes = ((Element) note).getElementsByTagName("voice");
			if (nodes.getLength() > 0) {
				stem_note.appendChild(nodes.item(0).cloneNode(true));
			}

		} catch (Exception e) {
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[57]");
			SystemCode.ExecCode= 1;
		}
	}

	/**
	 * How many ancestors GetNode checks.
	 */
	private final int num = 6;

	// stemに対する親要素 node_nameを返す
	private Node GetNode(Node stem, String node_name) {
		try {
			Node parent = stem.getParentNode();
			for (int j = 0; j < num; j++) {
				if (parent.getNodeName().equals(node_name) == true) {
					return parent;
				}
				parent = parent.getParentNode();
			}
		} catch (Exception e) {
			ppw.println("W000001 第"+i_part+"パート"+i_measure+"小節で予期せぬエラーが発生しました[58]");
			SystemCode.ExecCode= 1;
			return null;
		}
		return null;
	}
}
