package ElvaVo;
import JaldeLia.DbxTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

//構文解析したxmlのツリー構造の変換
class StructureChange {

  public Document xmldoc;
  public exec_paramter parameter;
  private String hand = "";

  //単旋律の場合、使わない側の手をdummyにして中身を削除する
  private void PostProcessingForSectionBySection(Document xmldoc_tmp, exec_paramter par){
    // dan 2 and 0 keep both hands. dan 1 empties the left hand and dan -1 the right.
    if(par.dan == 2 || par.dan == 0){
      return;
    }

    NodeList handn = null;
    if(par.dan == 1){
      handn = xmldoc_tmp.getElementsByTagName("lefthand");
    }

    if(par.dan == -1){
      handn = xmldoc_tmp.getElementsByTagName("righthand");
    }

    for(int i=0; i<handn.getLength(); i++){
      Node h_node = handn.item(i);
      ((Element)h_node).setAttribute("type", "dummy");
      ((Element)h_node).removeAttribute("symbol");
      ((Element)h_node).removeAttribute("symbol0");
      ((Element)h_node).removeAttribute("repeat");
      NodeList h_list = h_node.getChildNodes();
      // Each removal shrinks the live child list, so j-- keeps the index at 0 until the hand is
      // empty.
      for(int j=0; j<h_list.getLength(); j++){
        Node h = h_list.item(j);
        h.getParentNode().removeChild(h);
        j--;
      }
    }

    // Reads the parameter field, not par. It removes the first title element when select_part is
    // 2.
    if(parameter.select_part == 2){
      NodeList title = xmldoc_tmp.getElementsByTagName("title");
      Node t = title.item(0);
      t.getParentNode().removeChild(t);
    }

  }

  //パート全小節をまとめて処理する
  private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par){

    NodeList parts = xmldoc.getElementsByTagName("part");

    for(int pp=0; pp<parts.getLength(); pp++){

      NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");

      for(int m=0; m<measures.getLength(); m++){

        NodeList hands = ((Element)measures.item(m)).getElementsByTagName("righthand");

        //type属性がdummyの手からはmelody以外の要素を削除する
        for(int i=0; i<hands.getLength(); i++){
          Node hd = hands.item(i);
          if((((Element)hd).getAttribute("type")).equals("dummy")){
            NodeList nodes = hd.getChildNodes();
            // Text nodes and melody stay. Any other child is removed, and j-- makes up for the
            // live list shrinking.
            for(int j=0; j<nodes.getLength(); j++){
              Node nd = nodes.item(j);
              String n_nd = nd.getNodeName();
              if(n_nd.equals("#text")){
                continue;
              }
              if(n_nd.equals("melody")){
                continue;
              }
              nd.getParentNode().removeChild(nd);
              j--;
            }
          }
        }

        hands = ((Element)measures.item(m)).getElementsByTagName("lefthand");
        for(int i=0; i<hands.getLength(); i++){
          Node hd = hands.item(i);
          if((((Element)hd).getAttribute("type")).equals("dummy")){
            NodeList nodes = hd.getChildNodes();
            for(int j=0; j<nodes.getLength(); j++){
              Node nd = nodes.item(j);
              String n_nd = nd.getNodeName();
              if(n_nd.equals("#text")){
                continue;
              }
              if(n_nd.equals("melody")){
                continue;
              }
              nd.getParentNode().removeChild(nd);
              j--;
            }
          }
        }

        // Piano (2) and 0 keep both hands intact.
        if(par.dan == 2 || par.dan == 0){
          continue;
        }

        //単旋律の場合、使わない側の手の中身を削除する
        NodeList hand = null;
        if(par.dan == 1){
          hand = ((Element)measures.item(m)).getElementsByTagName("lefthand");
        }

        if(par.dan == -1){
          hand = ((Element)measures.item(m)).getElementsByTagName("righthand");
        }

        for(int i=0; i<hand.getLength(); i++){

          Node h_node = hand.item(i);
          NodeList h_list = h_node.getChildNodes();
          for(int j=0; j<h_list.getLength(); j++){
            Node h = h_list.item(j);
            h.getParentNode().removeChild(h);
            j--;
          }
        }
      }
    }
  }

  //<staves>もしくは<clef>で楽譜の種類を判定する
  private boolean CheckScoreType(Document xmldoc, exec_paramter par){
    NodeList staves = xmldoc.getElementsByTagName("staves");
    // Any staves element marks a piano score (dan 2). Otherwise dan defaults to -1, and only the
    // first clef is examined.
    if(staves.getLength() != 0){  //ピアノならば
      par.dan = 2;
      return true;
    }
    NodeList clef_list = xmldoc.getElementsByTagName("clef");
    par.dan = -1;
    if(clef_list.getLength() != 0){

      String clef = "";
      // The clef comes from its type attribute, else from its first child's text. G or C selects
      // dan 1.
      if( ((Element)clef_list.item(0)).hasAttribute("type") ){
        clef = ((Element)clef_list.item(0)).getAttribute("type");
      }else{
        Node ch = clef_list.item(0).getFirstChild();
        clef = ch.getNodeValue();
      }
      if(clef.equals("G") ||clef.equals("C")){
        par.dan = 1;
      }
      DbxTools.PrintNodePosition("1)", clef_list.item(0));System.out.println(", clef = "+clef);
    }
    return false;   //スタッフの記載がないならピアノでない
  }

  /**
   * Same rules as the document version, limited to the subtree of node.
   */
  private boolean CheckScoreType(Node node, exec_paramter par){
    NodeList staves = ((Element)node).getElementsByTagName("staves");
    if(staves.getLength() != 0){  //ピアノならば
      par.dan = 2;
      return true;
    }

    NodeList clef_list = ((Element)node).getElementsByTagName("clef");

    par.dan = -1;
    if(clef_list.getLength() != 0){

      String clef = "";
      if( ((Element)clef_list.item(0)).hasAttribute("type") ){
        clef = ((Element)clef_list.item(0)).getAttribute("type");
      }else{
        Node ch = clef_list.item(0).getFirstChild();
        clef = ch.getNodeValue();
      }
      if(clef.equals("G") ||clef.equals("C")){
        par.dan = 1;
      }
      DbxTools.PrintNodePosition("2)", clef_list.item(0));System.out.println(", clef = "+clef);
    }
    return false;   //スタッフの記載がないならピアノでない
  }

  //backup/forwardを整理し、各小節にmeasure_durationを付ける
  public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par){
    int total_duration = 0;
    int no_note = 0;
    // Passed to selectCNode as the not-found result and compared by identity, so checks must use
    // == against this same node.
    Node nullnode = xmldoc.createElement("nullnode");
    NodeList parts = xmldoc.getElementsByTagName("part");
    for(int pp=0; pp<parts.getLength(); pp++){
      NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");

      // These flags are set per part and never cleared between measures. Once a hand is seen, it
      // counts for every later measure of the part.
      boolean piano_type = false;
      boolean piano_type_R = false;   //右手が使われているとき
      boolean piano_type_L = false; //左手が使われているとき

      for(int kk=0; kk<list_measure.getLength(); kk++){  //小節ループ
        int ww;
        total_duration = 0;
        Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);

        Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);

        Node measure_left = selectCNode(list_measure.item(kk), "lefthand", nullnode);

        Node node_Lmelody = selectCNode(measure_left, "melody", nullnode);

        Node dum = selectCNode(node_Lmelody, "dummy", nullnode);
        // Right-hand trimming applies only to piano when the left melody has no dummy and a right
        // hand exists.
        if((par.dan == 2)&&(dum == nullnode)&&(measure_right != nullnode)){
          piano_type_R = true;
          NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
          no_note = 0;
          int no_forward = 0;

          int last_note = 0;
          //小節内最後のnote/chordを探す
          for(ww=0; ww<ListInMeasureWithBackup.getLength(); ww++){
              if(ListInMeasureWithBackup.item(ww).getNodeName().equals("note")){
                last_note = ww;
                no_note = 1;
              }
              if(ListInMeasureWithBackup.item(ww).getNodeName().equals("chord")){
                last_note = ww;
                no_note = 1;
              }
          }
          // With no note or chord, trimming starts after the first forward. If there is no
          // forward, last_note becomes 1, so only item 0 survives.
          if(no_note == 0){
            //noteが無い場合は最初のforwardの次から
            last_note = 0;
            for(ww=0; ww<ListInMeasureWithBackup.getLength(); ww++){
              if(ListInMeasureWithBackup.item(ww).getNodeName().equals("forward")){
                last_note = ww;
                break;
              }
            }
            last_note++;
          }

          // If no backup follows the last note, everything after that note is still removed. With
          // the note at index 3 in a list of 6, items 4 and 5 are deleted.
          int num_bf = last_note + 1;
          //末尾のnote以降で最初のbackupを探す
          for(ww=last_note; ww<ListInMeasureWithBackup.getLength(); ww++){
            Node bk = ListInMeasureWithBackup.item(ww);
            if(bk.getNodeName().equals("backup")){
              Node dur = (Node)selectCNode(bk, "duration", nullnode);
              if(no_note == 1){
                total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
              }
              num_bf = ww;
              break;
            }
          }
          //num_bf以降の要素を削除
          for(ww=ListInMeasureWithBackup.getLength()-1; ww>=num_bf; ww--){
            Node node_fb = ListInMeasureWithBackup.item(ww);
            node_fb.getParentNode().removeChild(node_fb);
          }
        }

        dum = selectCNode(node_Rmelody, "dummy", nullnode);
        // Left-hand trimming applies only to piano when the right melody has no dummy.
        if((par.dan == 2)&&(dum == nullnode)){
          piano_type_L = true;
          //最初のnote/chordより前の最後のbackupまでを削除
          NodeList ListInMeasureWithBackupL = node_Lmelody.getChildNodes();
          // first_note ends as the index of the last backup before the first note/chord, or -1 if
          // there is none. For [backup, forward, backup, note], items 2, 1 and 0 are removed.
          int first_note = -1;
          for(ww=0; ww<ListInMeasureWithBackupL.getLength(); ww++){
            if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup")){
              first_note = ww;
            }
            if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("note") ||ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord")){
              break;
            }
          }

          for(ww=first_note; ww>=0; ww--){
            Node node_fb = ListInMeasureWithBackupL.item(ww);
            node_fb.getParentNode().removeChild(node_fb);
          }
        }

        if(piano_type_L&&piano_type_R) piano_type = true;
        Node measure = list_measure.item(kk);

        NodeList list_note = ((Element)measure).getElementsByTagName("note");
        int chord = 0;
        int dur_node_forward = 0;

        //note/chordのduration合計(chordは最大のduration)
        for(ww=0; ww<list_note.getLength(); ww++){
          if(list_note.item(ww).getParentNode().getNodeName().equals("chord")){
            NodeList notes_in_cur_chord = ((Element)list_note.item(ww).getParentNode()).getElementsByTagName("note");
            int max_dur = 0;
            for(int jj=0;jj<notes_in_cur_chord.getLength();jj++){
              Node dur_in_chord = (Node)selectCNode(notes_in_cur_chord.item(jj), "duration", nullnode);
              if(dur_in_chord != nullnode){
                int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
                if(max_dur < dur_jj){
                  max_dur = dur_jj;
                }
              }
            }
            dur_node_forward += max_dur;
            ww +=  notes_in_cur_chord.getLength() - 1;      //chord内の残りのnoteを飛ばす
          }else{
            Node dur = (Node)selectCNode(list_note.item(ww), "duration", nullnode);
            if(dur != nullnode){
              dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
            }
          }
        }

        //forwardのduration合計を加算
        NodeList list_fr = ((Element)measure).getElementsByTagName("forward");
        for(ww=0; ww<list_fr.getLength(); ww++){
          Node dur = (Node)selectCNode(list_fr.item(ww), "duration", nullnode);
          if(dur != nullnode){
            dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
          }
        }
        //backupのduration合計を減算
        NodeList list_bk = ((Element)measure).getElementsByTagName("backup");
        for(ww=0; ww<list_bk.getLength(); ww++){
          Node dur = (Node)selectCNode(list_bk.item(ww), "duration", nullnode);
          if(dur != nullnode){
            total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
          }
        }
        total_duration += dur_node_forward;
        Node m_duration = xmldoc.createElement("measure_duration");

        // Each calc call resets the shared max_duration and note_forward_total_duration fields.
        // Both must be read before the next call.
        MeasureDurationCalc(measure_right);
        int maxdur_right_measure = MaxMeasureDuration();

        int totaldur_right_measure = NoteForwardTotalMeasureDuration();
        ((Element)m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));
        ((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));

        MeasureDurationCalc(measure_left);

        int maxdur_left_measure = MaxMeasureDuration();
        int totaldur_left_measure = NoteForwardTotalMeasureDuration();

        xmldoc.createElement("max_l_duration");

        ((Element)m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));
        ((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));
        // Relies on the d-end attributes written by the MeasureDurationCalc calls above. The
        // backup/forward total computed earlier is replaced here by the larger note/chord end of
        // the two hands.
        total_duration = MaxDurationOfNoteChord(measure_right);

        int ii = MaxDurationOfNoteChord(measure_left);
        if(total_duration < ii){
          total_duration = ii;
        }

        // measure_duration is always inserted as the measure's first child.
        measure.insertBefore(m_duration, measure.getFirstChild());
        ((Element)m_duration).setAttribute("dur", Integer.toString(total_duration));

        //forwardのみでnoteの無いmelodyの場合はforwardの長さを小節長とする
        NodeList melodies = ((Element)list_measure.item(kk)).getElementsByTagName("melody");
        for(int me=0;me<melodies.getLength();me++){
          NodeList forw_list = ((Element)melodies.item(me)).getElementsByTagName("forward");
          NodeList notes =  ((Element)melodies.item(me)).getElementsByTagName("note");

          // A non-piano melody with exactly one forward and no notes takes the forward total as
          // its measure length. Otherwise every forward in the melody is deleted, after its
          // d-start/d-end have already been recorded.
          if(!piano_type && forw_list.getLength() == 1 && notes.getLength() == 0){
            ((Element)m_duration).setAttribute("dur", Integer.toString(dur_node_forward));
            if(piano_type_R){
              ((Element)m_duration).setAttribute("right_dur_max", Integer.toString(dur_node_forward));
              ((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(dur_node_forward));
            }

            if(piano_type_L){
              ((Element)m_duration).setAttribute("left_dur_max", Integer.toString(dur_node_forward));
              ((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_node_forward));
            }
          }else{
            // Iterates backwards because removing nodes shrinks the live list.
            for(int i=forw_list.getLength() -1; i>=0; i--){
              Node forw = (Node) forw_list.item(i);
              forw.getParentNode().removeChild(forw);
            }
          }
        }
      }//小節ループ

      //barlineのd-start,d-endを小節長に合わせる
      NodeList barlines = ((Element)parts.item(pp)).getElementsByTagName("barline");
      for(int i=0; i<barlines.getLength(); i++){
        Node barline = barlines.item(i);
        // Only barlines whose great-grandparent is a measure are adjusted. Any other nesting is
        // left as it is.
        Node measure = barline.getParentNode().getParentNode().getParentNode();
        if(measure.getNodeName().equals("measure")){
          Node me_dur = (Node)((Element)measure).getElementsByTagName("measure_duration").item(0);
          String dur = ((Element)me_dur).getAttribute("dur");
          String dur_bar = ((Element)barline).getAttribute("d-start");

          // A barline starting past the measure end is pulled back to it. A light-heavy barline
          // that starts earlier is moved to the end as well.
          if(Integer.parseInt(dur_bar) > Integer.parseInt(dur)){
            ((Element)barline).setAttribute("d-start", dur);
            ((Element)barline).setAttribute("d-end", dur);
          }else{
            if(Integer.parseInt(dur_bar) != Integer.parseInt(dur)){
              NodeList light_heavys = ((Element)barline).getElementsByTagName("light-heavy");
              if(light_heavys.getLength() != 0){
                  ((Element)barline).setAttribute("d-start", dur);
                  ((Element)barline).setAttribute("d-end", dur);
                }
            }
          }
        }
      }

      //dummyのd-endを小節長にし、その手をdummyにする
      NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
      for(int mm=0; mm<measures.getLength(); mm++){
        NodeList dummyes = ((Element)measures.item(mm)).getElementsByTagName("dummy");
        for(int i=0; i<dummyes.getLength(); i++){
          Node dummy = dummyes.item(i);
          // Expects the dummy three levels below the measure. Its grandparent, the hand, is then
          // marked as a dummy.
          Node measure = dummy.getParentNode().getParentNode().getParentNode();
          if(measure.getNodeName().equals("measure")){
            Node me_dur = (Node)((Element)measure).getElementsByTagName("measure_duration").item(0);
            String dur = ((Element)me_dur).getAttribute("dur");
            ((Element)dummy).setAttribute("d-end", dur);

            ((Element)dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");
          }
        }
      }
    }
  }

  /**
   * Results of the latest MeasureDurationCalc, read through the two getters below.
   */
  private int max_duration = 0;
  private int note_forward_total_duration = 0;

  private int MaxMeasureDuration(){
    return max_duration;
  }

  private int NoteForwardTotalMeasureDuration(){
    return note_forward_total_duration;
  }

  //melody内の各要素にd-start, d-endを付け、最大値とnote/forward合計を求める
  private void MeasureDurationCalc(Node hand){
    int cur_duration = 0;
    int last_for = 0;
    int last_for_val = 0; //forward 末尾判定用

    int num_element = 0;

    // Uses the xmldoc field, not a parameter, so the field must be set before
    // PostProcessingForBackupForward runs.
    Node nullnode = xmldoc.createElement("nullnode");

    max_duration = 0;
    note_forward_total_duration = 0;

    int kk=0;
      NodeList list_element_in_measure = (NodeList) selectCNode(hand, "melody", nullnode).getChildNodes();
      for(kk=0;kk<list_element_in_measure.getLength();kk++){
        Node m_element = list_element_in_measure.item(kk);

        if(m_element.getNodeName().equals("#text") || m_element == null){
          continue;
        }

        if(!m_element.getNodeName().equals("backup")){
          ((Element)m_element).setAttribute("d-start", Integer.toString(cur_duration));
        }

        if(m_element.getNodeName().equals("note")){
          Node dur = (Node)selectCNode(m_element, "duration", nullnode);
          if(dur != nullnode){
            int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
            cur_duration += cdur;
            note_forward_total_duration += cdur;

            last_for = 0;
          }
          num_element++;
        }

        if((m_element.getNodeName()).equals("chord")){
          NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
          int max_dur = 0;
          int min_dur = 9999;
          //chord内の最大・最小durationを求める
          for(int jj=0;jj<notes_in_cur_chord.getLength();jj++){
            Node dur_in_chord = (Node)selectCNode(notes_in_cur_chord.item(jj), "duration", nullnode);
            if(dur_in_chord != nullnode){
              int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
              if(max_dur < dur_jj){
                max_dur = dur_jj;
              }
              if(min_dur > dur_jj){
                min_dur = dur_jj;
              }
            }
          }

          // min_dur is written only when the notes of the chord differ in length.
          if(max_dur != min_dur){
            ((Element)m_element).setAttribute("min_dur", Integer.toString(min_dur));
          }

          cur_duration += max_dur;
          note_forward_total_duration += max_dur;
          last_for = 0;

        }

        if(m_element.getNodeName().equals("forward")){
          Node dur = (Node)selectCNode(m_element, "duration", nullnode);
          last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
          cur_duration += last_for_val;
          note_forward_total_duration += last_for_val;
          last_for = 1;
        }
        if(m_element.getNodeName().equals("backup")){
          Node dur = (Node)selectCNode(m_element, "duration", nullnode);
          cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
          last_for = 0;
        }

        if(max_duration < cur_duration){
          max_duration = cur_duration;
        }

        if(!m_element.getNodeName().equals("backup")){
          ((Element)m_element).setAttribute("d-end", Integer.toString(cur_duration));
        }
    }
    // A trailing forward is left out of the total only when at least one note with a duration
    // counted. For note 4 then forward 2, the total is 4 and the max is 6.
    if(last_for == 1 && num_element != 0){
      note_forward_total_duration -= last_for_val;//末尾のforwardは合計に含めない
    }
  }

  //melody内のnote/chordのd-endの最大値
  private int MaxDurationOfNoteChord(Node hand){
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;

    note_forward_total_duration = 0;

    int kk=0;
      NodeList list_element_in_measure = (NodeList) selectCNode(hand, "melody", nullnode).getChildNodes();
      for(kk=0;kk<list_element_in_measure.getLength();kk++){
        Node m_element = list_element_in_measure.item(kk);
        if(m_element.getNodeName().equals("note") || (m_element.getNodeName()).equals("chord")){
          Element el = (Element)m_element;
          int dur_end = Integer.parseInt(el.getAttribute("d-end"));
          if(max_measure < dur_end){
            max_measure = dur_end;
          }
        }
    }
    return max_measure;
  }

  //melody内のnote/chord/forwardのd-endの最大値
  private int MaxDurationOfNoteChordForward(Node hand){
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;

    note_forward_total_duration = 0;

    int kk=0;
      NodeList list_element_in_measure = (NodeList) selectCNode(hand, "melody", nullnode).getChildNodes();
      for(kk=0;kk<list_element_in_measure.getLength();kk++){
        Node m_element = list_element_in_measure.item(kk);
        if(m_element.getNodeName().equals("note") || (m_element.getNodeName()).equals("chord") || (m_element.getNodeName()).equals("forward")){
          Element el = (Element)m_element;
          int dur_end = Integer.parseInt(el.getAttribute("d-end"));
          if(max_measure < dur_end){
            max_measure = dur_end;
          }
        }
    }
    return max_measure;
  }
}
