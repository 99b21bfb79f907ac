/*
 * Turns a MusicXML score into a braille code string. MultiChange runs an XSLT stylesheet, parses
 * the result into a DOM and adjusts the page width, then hands the tree in order to
 * StructureTransform, the lyric stage, the multi-part stage and XB_Conv. Element symbols are
 * strings of two-character codes that each stage rewrites or extends in place, so every step
 * depends on the attributes left by the stages before it. The lyric stage builds numbered lyric
 * lines per hand, copies the matching lyrics into them, encodes their text and inserts CR1 breaks
 * when a line passes twice the page width. The multi-part stage either leaves the parts apart or
 * merges them into the first part, then labels part names and hand lines. The xmldoc field and the
 * lyric-number flag arrays are shared state that each call overwrites, so calls on one instance
 * act on the document passed most recently.
 */
package ElvaVo;

import SellaFen.Multi_DicHarmony;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import param.exec_paramter;

/*
 *
 * This class is defined in MultiPart.java as following classes
 *  - MultiPart
 *
 */
class MultiPart
{
  /**
   * Each processing method reassigns this from its document argument before use, and MultiChange
   * fills it from the parsed transform output; the stages it calls are handed this same document.
   */
  private Document xmldoc;
  /** form paramater object */
  public exec_paramter parameter;

  /**
   * Handles multipart_selection 0: the parts stay separate and are not relabelled, and only a
   * snapshot of the current tree is written under exec_paramter.dirpath.
   */
  public void MultiPart_Solo(Document document, exec_paramter parm)
  {
    xmldoc = document;

    StructureChange sc = new StructureChange();

    // Dereferences parm, so a null parameter object fails here with a NullPointerException.
    parm.getClass();
    if (2 != 0) {
      sc.OutputFile(exec_paramter.dirpath + "temp_m12_after_Multipart_solo.xml", xmldoc);
    }
  }

  /**
   * Stamps each part-name element with a symbol attribute built from the fixed prefix
   * "8080808080808080", then "47", then the part's 1-based position converted one digit at a time
   * through Multi_DicConv, then "40", then the name converted character by character through
   * Multi_Name, and a closing "81". For the twelfth part-name the position string is "12", so
   * Multi_DicConv is called on "1" and then on "2".
   */
  public void MultiPart_Name(Document document, exec_paramter parm)
  {
    xmldoc = document;

    Multi_DicHarmony mdc = new Multi_DicHarmony();

    // All part-name elements in document order; the loop position i supplies the number, not any
    // id attribute of the part.
    NodeList part_name_list = xmldoc.getElementsByTagName("part-name");


    for (int i = 0; i < part_name_list.getLength(); i++)     //プラット数回繰り返す
    {
      Node part_name = part_name_list.item(i);
      String p_name = "47";

      String p_id = Integer.toString(i + 1);

      int length = p_id.length();
      for (int len = 0; len < length; len++)
      {
        String num = String.valueOf(p_id.charAt(len));
        p_name = p_name + mdc.Multi_DicConv(num);
      }

      p_name += "40";


      String name = "";
      // A part-name with no child text throws on getFirstChild(); catching it leaves name empty,
      // which then triggers the instrument-name lookup.
      try {
        name = part_name.getFirstChild().getNodeValue();
      }catch(NullPointerException e) {
      }
      // An empty name or the generic "MusicXML Part" is replaced by the first instrument-name
      // under the part-name's parent, when there is one; otherwise the name stays as it is.
      if (name.equals("")||name.equals("MusicXML Part")) {
        Element parent = (Element)part_name.getParentNode();
        NodeList ins_names = parent.getElementsByTagName("instrument-name");
        if (ins_names.getLength()>0) {
          Element ins_name = (Element)ins_names.item(0);
          name = ins_name.getFirstChild().getNodeValue();
        }
      }

      // Length is read again because name may have been replaced above.
      length = name.length();
      for (int len = 0; len < length; len++)
      {
        String nam = String.valueOf(name.charAt(len));
        p_name = p_name + mdc.Multi_Name(nam);
      }


      Element part_namee = (Element)part_name;

      part_namee.setAttribute("symbol", "8080808080808080" + p_name + "81");
    }

  }

/**
 * Numbers the hand lines in each measure. Every righthand whose nearest preceding sibling,
 * skipping text nodes and page-header elements, is measure_duration gets the next id (1, 2, ...
 * restarting in each measure). Its symbol gets "4347", the digits of id through Multi_DicConv and
 * "40" inserted before its first "05", "07" or "04" code. A lefthand following such a righthand
 * carries the same label when that righthand is a dummy, and a run of "80" padding codes
 * otherwise.
 */
public void MultiPart_Number(Document document, exec_paramter parm)
{
  xmldoc = document;

  Multi_DicHarmony mdc = new Multi_DicHarmony();

  NodeList measure_list = xmldoc.getElementsByTagName("measure");

  for (int i = 0; i < measure_list.getLength(); i++)
  {
    Node measure = measure_list.item(i);

         // getChildNodes includes whitespace text nodes, which is why the lookbacks below skip
         // "#text" siblings.
         NodeList righthand_list = measure.getChildNodes();

      // id counts the numbered righthands met so far in this measure; the lefthand that follows
      // each one reuses its value.
      int id = 0, m = 1;;
      for (int t = 0; t < righthand_list.getLength(); t++)
      {
        Node righthand = righthand_list.item(t);
        String right1 = righthand.getNodeName();
        if (right1.equals("righthand"))
        {
          String right2 = righthand_list.item(t - 1).getNodeName();

          // When the immediate predecessor is a text node or page header, m walks further back
          // until another kind of sibling is found, giving up after 99 steps.
          if ((righthand_list.item(t - 1).getNodeName().equals("#text")) || (righthand_list.item(t - 1).getNodeName().equals("page-header")))
          {
            m = 2;
            while (m < 100)
            {
              right2 = righthand_list.item(t - m).getNodeName();
              if ((right2.equals("#text")) || (right2.equals("page-header"))) { m++; } else break;
            }
          }

          // Only a righthand that directly follows measure_duration, fillers aside, is numbered;
          // other righthands are left as they are.
          if (right2.equals("measure_duration"))
          {
            id++;

            String id_num = "";
            String sym = "";
            String sym0 = "";
            String st_id = Integer.toString(id);
            String num;
            int n = 0;
            int length = st_id.length();
            for (int len = 0; len < length; len++)
            {
              num = String.valueOf(st_id.charAt(len));
              id_num = id_num + mdc.Multi_DicConv(num);
            }

            String symbol = ((Element)righthand).getAttribute("symbol");
            // A lone "80" symbol is treated as empty, so sym and sym0 both stay empty for it.
            if (symbol.equals("80")) symbol = "";
            int sy_len = symbol.length();

            // The symbol is read as two-character codes. Codes before the first "05", "07" or "04"
            // go to sym; that code and all after it go to sym0. For "80800543" this gives sym
            // "8080" and sym0 "0543", so the label lands between them.
            for (int len = 0; len < sy_len; len += 2)
            {
              String cod = "";
              String sym1 = String.valueOf(symbol.charAt(len));
              String sym2 = String.valueOf(symbol.charAt(len + 1));
              cod = sym1 + sym2;

              if ((cod.equals("05")) || (cod.equals("07")) || (cod.equals("04"))) n = 1;
              if (n == 0) sym = sym + sym1 + sym2;
              else sym0 = sym0 + sym1 + sym2;
            }
		    // Dummy righthands get no label but are still marked multi="4".
		    if (!((Element)righthand).getAttribute("type").equals("dummy")) {
		        String sadd = "";
		        // sadd is whatever follows the last "80" in symbol0, minus a leading "0543". For
		        // symbol0 "8080054312" the last "80" starts at 2, snum is 4, sadd is "054312" and
		        // then "12".
		        String slast = ((Element)righthand).getAttribute("symbol0");
		        int snum = slast.lastIndexOf("80")+2;
		        if (snum < slast.length()) sadd = slast.substring(snum);
		        if (sadd.length()>3 && sadd.substring(0,4).equals("0543"))
		          sadd = sadd.substring(4);
                  ((Element)righthand).setAttribute("symbol", sym+"4347"+ id_num + "40" + sym0 + sadd);
                }

            ((Element)righthand).setAttribute("multi", "4");
          }
        }

        // A lefthand is handled only when its nearest preceding sibling, now also skipping CR
        // elements, is a righthand; it reuses the id of the latest numbered righthand.
        if (righthand.getNodeName().equals("lefthand"))
        {

		      if (((Element)righthand).getAttribute("type").equals("dummy"))
		      {

		      }
		      else
		      {
			      String right2 = righthand_list.item(t - 1).getNodeName();
			      m = 1;

			      if ((right2.equals("#text")) || (right2.equals("page-header")) || (right2.equals("CR")))
			      {
			        m = 2;
			        while (m < 100)
			        {
			          right2 = righthand_list.item(t - m).getNodeName();
			          if (right2.equals("#text") || right2.equals("page-header") || right2.equals("CR")) m++; else break;
			        }
			      }

			      Node post_righthand;
			      // post_righthand is the righthand found by the lookback; its dummy type chooses
			      // the label form below.
			      post_righthand = righthand_list.item(t - m);

			      if (right2.equals("righthand"))
			      {
			        String id_num = "";
			        String sym = "";
			        String sym0 = "";
			        String num;
			        String st_id = Integer.toString(id);
			        int n = 0;
			        int length = st_id.length();
			        for (int len = 0; len < length; len++)
			        {
			          num = String.valueOf(st_id.charAt(len));
			          id_num = id_num + mdc.Multi_DicConv(num);
			        }

			        String symbol = ((Element)righthand).getAttribute("symbol");
			        int sy_len = symbol.length();

			        for (int len = 0; len < sy_len; len += 2)
			        {
			          String cod = "";
			          String sym1 = String.valueOf(symbol.charAt(len));
			          String sym2 = String.valueOf(symbol.charAt(len + 1));
			          cod = sym1 + sym2;

			          // Only "05" and "07" split the lefthand symbol, unlike the righthand split,
			          // which also stops at "04".
			          if ((cod.equals("05")) || (cod.equals("07"))) n = 1;
			          if (n == 0) sym = sym + sym1 + sym2;
			          else sym0 = sym0 + sym1 + sym2;
			        }

			        // sp is three "80" codes plus one per digit of id, e.g. "8080808080" for id
			        // 12; it takes the label's place when the righthand above already carries the
			        // label.
			        String sp = "808080";
			        for (int ii = 0; ii < String.valueOf(id).length(); ii++) sp += "80";

		        String sadd = "";
		        String slast = ((Element)righthand).getAttribute("symbol0");
		        int snum = slast.lastIndexOf("80")+2;
		        if (snum < slast.length()) sadd = slast.substring(snum);
		        // Same tail extraction as for the righthand, but the prefix stripped is "0743".
		        if (sadd.length()>3 && sadd.substring(0,4).equals("0743")) sadd = sadd.substring(4);

		      // A dummy righthand received no label above, so the lefthand carries the full label
		      // itself; otherwise it gets the sp padding.
		      if (((Element)post_righthand).getAttribute("type").equals("dummy"))
		      {
                  ((Element)righthand).setAttribute("symbol", sym+"4347" + id_num + "40" + sym0 + sadd);
                  }
                else
                {
                  ((Element)righthand).setAttribute("symbol", sym+sp + sym0 + sadd);
			        }

			        ((Element)righthand).setAttribute("multi", "4");
			      }
		      }
        }
      }
  }
}

  //アブリネーション
  public void MultiPart_AbrrName(Document document, exec_paramter parm)
  {
    // Variant of MultiPart_Number that labels a numbered righthand with a shortened part name
    // instead of digits. The id-th numbered hand line in a measure takes the id-th entry of
    // GetPartAbbrList, so the merged measure must hold hand lines in part-list order, as
    // MultiPart_Arrange leaves them.
    xmldoc = document;

    Multi_DicHarmony mdc = new Multi_DicHarmony();


    // AbrrName 0 selects digit labels, so MultiPart_Number does all the labelling.
    if (parm.AbrrName==0) {
      MultiPart_Number(xmldoc, parm);
      return;
    }

    //abbreviation検出
    NodeList part_lists = xmldoc.getElementsByTagName("part-list");

    if (part_lists.getLength()<1)
    {
      MultiPart_Number(xmldoc, parm);
      return;
    }
    Element part_list0 = (Element) part_lists.item(0);


    NodeList ab_names = part_list0.getElementsByTagName("part-abbreviation");
    NodeList pa_names = part_list0.getElementsByTagName("part-name");

    // Abbreviation labels are used only when the counts of part-abbreviation and part-name in the
    // part-list match; otherwise AbrrName is reset to 0 on the shared parameter object, which
    // later readers of parm see, and digit labels are used.
    if (ab_names.getLength() != pa_names.getLength()) {
      parm.AbrrName = 0;
      MultiPart_Number(xmldoc, parm);
      return;
    }


    // One shortened name per part-name, indexed from 0; abb_s_name[id-1] below requires that no
    // measure holds more numbered righthands than there are part-names.
    String[] abb_s_name = GetPartAbbrList(part_lists.item(0));



    NodeList measure_list = xmldoc.getElementsByTagName("measure");

    for (int i = 0; i < measure_list.getLength(); i++)
    {
      Node measure = measure_list.item(i);

           NodeList righthand_list = measure.getChildNodes();

      int id = 0, m = 1;;
      for (int t = 0; t < righthand_list.getLength(); t++)
      {

        Node righthand = righthand_list.item(t);
        String right1 = righthand.getNodeName();
        if (right1.equals("righthand"))
        {
          String right2 = righthand_list.item(t - 1).getNodeName();

          if ((righthand_list.item(t - 1).getNodeName().equals("#text")) || (righthand_list.item(t - 1).getNodeName().equals("page-header")))
          {
            m = 2;
            while (m < 100)
            {
              right2 = righthand_list.item(t - m).getNodeName();
              if ((right2.equals("#text")) || (right2.equals("page-header"))) { m++; } else break;
            }
          }

          if (right2.equals("measure_duration"))
          {
            id++;

            String id_num = "";
            String sym = "";
            String sym0 = "";
            String st_id = abb_s_name[id-1];
            String num;
            int n = 0;
            int length = st_id.length();
            for (int len = 0; len < length; len++)
            {
              num = String.valueOf(st_id.charAt(len));
              // Multi_NameWithoutSP encodes each character of the abbreviation where
              // MultiPart_Number used Multi_DicConv on digits.
              id_num = id_num + mdc.Multi_NameWithoutSP(num);       //記号
            }

            String symbol = ((Element)righthand).getAttribute("symbol");
            if (symbol.equals("80")) symbol = "";
            int sy_len = symbol.length();

            for (int len = 0; len < sy_len; len += 2)
            {
              String cod = "";
              String sym1 = String.valueOf(symbol.charAt(len));
              String sym2 = String.valueOf(symbol.charAt(len + 1));
              cod = sym1 + sym2;

              if ((cod.equals("05")) || (cod.equals("07")) || (cod.equals("04"))) n = 1;
              if (n == 0) sym = sym + sym1 + sym2;
              else sym0 = sym0 + sym1 + sym2;
            }

            // The label here is "43" plus the encoded abbreviation, without the "47" and "40" that
            // frame digit labels.
            if (!((Element)righthand).getAttribute("type").equals("dummy")) {
              String sadd = "";
              String slast = ((Element)righthand).getAttribute("symbol0");
              int snum = slast.lastIndexOf("80")+2;
              if (snum < slast.length()) sadd = slast.substring(snum);
              if (sadd.length()>3 && sadd.substring(0,4).equals("0543"))
                sadd = sadd.substring(4);
              ((Element)righthand).setAttribute("symbol", sym+"43"+ id_num + sym0 + sadd);
            }
          ((Element)righthand).setAttribute("multi", "4");
          }
        }

        if (righthand.getNodeName().equals("lefthand"))
        {
          if (((Element)righthand).getAttribute("type").equals("dummy"))
          {

          }
          else
          {
            String right2 = righthand_list.item(t - 1).getNodeName();
            m = 1;

            if ((right2.equals("#text")) || (right2.equals("page-header")) || (right2.equals("CR")))
            {
              m = 2;
              while (m < 100)
              {
                right2 = righthand_list.item(t - m).getNodeName();
                if (right2.equals("#text") || right2.equals("page-header") || right2.equals("CR")) m++; else break;
              }
            }

            Node post_righthand;
            post_righthand = righthand_list.item(t - m);

            // Same lefthand rules as in MultiPart_Number, with the abbreviation label used when
            // the righthand above is a dummy.
            if (right2.equals("righthand"))
            {
              String id_num = "";
              String sym = "";
              String sym0 = "";
              String num;
              String st_id = abb_s_name[id-1];
              int n = 0;
              int length = st_id.length();
              for (int len = 0; len < length; len++)
              {
                num = String.valueOf(st_id.charAt(len));
                id_num = id_num + mdc.Multi_NameWithoutSP(num);
              }

              String symbol = ((Element)righthand).getAttribute("symbol");
              int sy_len = symbol.length();

              for (int len = 0; len < sy_len; len += 2)
              {
                String cod = "";
                String sym1 = String.valueOf(symbol.charAt(len));
                String sym2 = String.valueOf(symbol.charAt(len + 1));
                cod = sym1 + sym2;

                if ((cod.equals("05")) || (cod.equals("07"))) n = 1;
                if (n == 0) sym = sym + sym1 + sym2;
                else sym0 = sym0 + sym1 + sym2;
              }

              String sp = "808080";
              // The padding width still follows the digit count of id, not the length of the
              // abbreviation label.
              for (int ii = 0; ii < String.valueOf(id).length(); ii++) sp += "80";

              String sadd = "";
              String slast = ((Element)righthand).getAttribute("symbol0");
              int snum = slast.lastIndexOf("80")+2;
              if (snum<slast.length()) sadd = slast.substring(snum);
              if (sadd.length()>3 && sadd.substring(0,4).equals("0743")) sadd = sadd.substring(4);

            if (((Element)post_righthand).getAttribute("type").equals("dummy"))
            {
                ((Element)righthand).setAttribute("symbol", sym+"43"+ id_num + sym0 + sadd);
                }
              else
              {
                ((Element)righthand).setAttribute("symbol", sym+sp + sym0 + sadd);
              }

              ((Element)righthand).setAttribute("multi", "4");
            }
          }
        }
      }
    }
  }

  /**
   * Builds one short name per part-name under the given part-list element. Each name comes from
   * the first part-abbreviation under the same parent, or else from the part-name text plus "."; a
   * missing text child leaves that entry empty.
   */
  private String[] GetPartAbbrList(Node node)
  {
    Element part_list0 = (Element) node;
    NodeList part_names = part_list0.getElementsByTagName("part-name");

    int a_num = part_names.getLength();
    String[] abb_s_name = new String[a_num];

    for (int a=0; a<a_num; a++)
    {
      Node part_name = part_names.item(a);
      Element parent = (Element) part_name.getParentNode();
      NodeList abb_names = parent.getElementsByTagName("part-abbreviation");

      String s = "";
      try {
        if (abb_names.getLength()>0) {
          Element abb_name = (Element) abb_names.item(0);
          s = abb_name.getFirstChild().getNodeValue();
        }
        else {
          s = part_name.getFirstChild().getNodeValue()+".";
        }
      }catch(NullPointerException e) {
      }

      // Spaces are removed at positions snum-3 down to 1, so a space as the first character or in
      // the last two characters is kept.
      int snum = s.length();
      boolean pre_dot = false;
      int p = 0;

      //省略記号チェック
      for (int i=snum-3; i>0; i--) {
        if (s.substring(i,i+1).equals(" "))
          s = s.substring(0,i) + s.substring(i+1);
      }


      //名前の省略
      snum = s.length();
      // Keeps the first character and, after each "." or space, the next character, deleting other
      // letters while the string is at least 6 long. For "Violin." the second character goes,
      // giving "Volin.", then the next, giving "Vlin."; at 5 characters the remaining passes do
      // nothing.
      for (int i=1; i<snum; i++){
        if (s.length()<6) continue;
        // 1+p is the scan position; p advances over separators and kept letters and stays put when
        // a letter is deleted, because the rest of the string shifts left instead.
        if (s.substring(1+p,2+p).equals(".") || (s.substring(1+p,2+p).equals(" "))) {
          p++;
          pre_dot = true;
        }
        else {
          // pre_dot records that the previous character was a separator, so the letter right after
          // it survives.
          if (!pre_dot)
            s = s.substring(0,1+p) + s.substring(2+p);
          else
            p++;
          pre_dot = false;
        }
      }

      abb_s_name[a] = s;
    }

    return abb_s_name;
  }



   /**
    * Merges all parts into the first. First, in each part whose first lefthand or first righthand
    * is a dummy, every CR symbol other than "81" gets "8080" appended. Then the children of the
    * second part's measures are moved, one by one, to the end of the measure at the same index in
    * the first part, and the emptied part is removed; this repeats until one part remains, so
    * later parts follow earlier ones inside each merged measure.
    */
   public void MultiPart_Arrange(Document document, exec_paramter parm)
   {
    xmldoc = document;

//Add lefthand void data
    NodeList part_list = xmldoc.getElementsByTagName("part");
    // Each part is expected to hold at least one righthand and one lefthand; the first of each
    // decides the CR padding below.
    Element part00 = (Element) part_list.item(0);
    NodeList CR0_list = part00.getElementsByTagName("CR");
    Node CR00 = CR0_list.item(0);

    for (int i = 0; i < part_list.getLength(); i++)     //プラット数回繰り返す
    {
      Element paart = (Element)part_list.item(i);

      NodeList CR_list = paart.getElementsByTagName("CR");
      Element handRe = (Element)paart.getElementsByTagName("righthand").item(0);
      Element handLe = (Element)paart.getElementsByTagName("lefthand").item(0);

      if (handLe.getAttribute("type").equals("dummy")||handRe.getAttribute("type").equals("dummy")) {
        for (int l = 0; l < CR_list.getLength(); l++)
        {
          Element CRe = (Element)CR_list.item(l);
          String CR_symbol = CRe.getAttribute("symbol");
         if (!CR_symbol.equals("81")) CRe.setAttribute("symbol", CR_symbol+"8080");
        }
      }
    }

    // the second part is merged into the first one and removed, so item(1) is always the next part
    for (int i = 1; i < part_list.getLength(); i--, i++)
   {
    Node part1 = part_list.item(1);
    Element partt0 = (Element)part_list.item(0);
    Element partt1 = (Element)part1;
    // Measures are paired by index: the t-th measure of the moving part goes into the t-th measure
    // of the first part, so the first part needs at least as many measures.
    NodeList measure_list = partt1.getElementsByTagName("measure");
    NodeList measure1_list = partt0.getElementsByTagName("measure");
    NodeList lyric_list = partt1.getElementsByTagName("lyric");
    for (int t = 0; t < measure_list.getLength(); t++)     //各パートの小節数
    {

      Node measure1 = measure1_list.item(t);
      Element measuree = (Element)measure_list.item(t);
         NodeList righthand_list = measuree.getChildNodes();
         // left is the first lefthand of the moving measure; right starts as its first child and
         // is replaced by the first righthand once one is met.
         NodeList lefthand_list = measuree.getElementsByTagName("lefthand");
         Node left = lefthand_list.item(0);
         Node right = righthand_list.item(0);

     int m = 0;
     // n never changes, so each pass takes the measure's current first child; moving that child
     // out shortens the live child list until the measure is empty.
     for (int n=0; n<righthand_list.getLength(); n--,n++){
      Node righthand = righthand_list.item(n);
      // Only the first righthand or lefthand met in the measure has its symbol rewritten, since m
      // becomes 1 after it; every child is moved either way.
      if ((righthand.getNodeName().equals("righthand"))&&(m==0)) {
        right = righthand;

     int space = 0;String indent="";
        Element hande = (Element)righthand;
        String righthand_symbol = hande.getAttribute("symbol");

        // indent is one "80" per code before the first "05" when the lefthand is real, or before
        // the first "80" otherwise. For "8080054312", indexOf("05") is 4, so indent is "8080" and
        // a real lefthand gives "80800543".
        if ((left.getFirstChild()!=null)&&(!(((Element)left).getAttribute("type").equals("dummy")))) {
        if ((left.getFirstChild()!=null)) space = righthand_symbol.indexOf("05");
        } else {
          space = righthand_symbol.indexOf("80");
        }if (space<0) space = 0;

        for (int g=0;g<space;g+=2) indent+="80";

        if (!(((Element)right).getAttribute("type").equals("dummy"))) {
        //lefthadがない小節
        if (((Element)left).getAttribute("type").equals("dummy")) {//lefthad void pattern
          // Beside a dummy lefthand the righthand symbol becomes only the indent plus "80".
          hande.setAttribute("symbol", indent+"80");
        }

        else  {
          hande.setAttribute("symbol", indent+"0543");
        }

        righthand_symbol=hande.getAttribute("symbol");
        // "0440" is appended when the moving part has lyrics and lyric_selection is 1, the setting
        // under which Lyric_Word encodes righthand lyrics.
        if (lyric_list.getLength()!=0&&parm.lyric_selection == 1) hande.setAttribute("symbol", righthand_symbol+"0440");


          m=1;}
      }
      // Mirror of the righthand case using "07" and "0743"; here the "0440" lyric mark is added
      // only when right is a dummy.
      if ((righthand.getNodeName().equals("lefthand"))&&(m==0))
      {


        String indent="";
     int space = 0;
        Element hande = (Element)righthand;
        String righthand_symbol = hande.getAttribute("symbol");

        if ((right.getFirstChild()!=null)&&(!(((Element)right).getAttribute("type").equals("dummy")))) {
        if ((left.getFirstChild()!=null)) space = righthand_symbol.indexOf("07");
        } else {
          space = righthand_symbol.indexOf("80");
        }if (space<0) space = 0;

        for (int g=0;g<space;g+=2) indent+="80";

        if (!(((Element)left).getAttribute("type").equals("dummy"))) {
        //righthadがない小節
        if (((Element)right).getAttribute("type").equals("dummy")) {//righthand void pattern
          hande.setAttribute("symbol", indent+"80");
        }

        else  {
          hande.setAttribute("symbol", indent+"0743");
        }
          righthand_symbol=hande.getAttribute("symbol");
          if (lyric_list.getLength()!=0&&parm.lyric_selection == 1&&((Element)right).getAttribute("type").equals("dummy")) hande.setAttribute("symbol", righthand_symbol+"0440");


          m=1;}
          }
      // Every child, rewritten or not, ends up appended to the matching measure of the first part.
      righthand.getParentNode().removeChild(righthand);
      measure1.appendChild(righthand);

     }
    }

    // Detaching the emptied part shrinks the live part_list, which is what lets the outer loop
    // finish.
    part1.getParentNode().removeChild(part1);
   }
}

  /**
   * Runs the multi-part stage when the document has other than exactly one part.
   * multipart_selection 0 keeps the parts apart via MultiPart_Solo; any other value merges them,
   * stamps part names, then numbers or abbreviates hand lines, in that order, because the
   * labelling walks the merged measures. Value 3 also runs EmptyPartRemoval afterwards.
   */
  public void MultiPart(Document document, exec_paramter parm)
   {
    xmldoc = document;

    StructureChange sc = new StructureChange();

    NodeList part_list = xmldoc.getElementsByTagName("part");

  if (part_list.getLength() != 1)   //アレンジする要件、part数が１以外
  {
    int j = parm.multipart_selection;
    if (j==0)
        MultiPart_Solo(xmldoc, parm);
    else {
        //Arrange
        MultiPart_Arrange(xmldoc, parm);
        parm.getClass();
        if (2 != 0) {
            sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart1.xml", xmldoc);
        }

        // Part names are stamped after the merge; part-name elements live in the part-list, so the
        // merge leaves them in place.
        MultiPart_Name(xmldoc, parm);

        parm.getClass();
        if (2 != 0) {
            sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart2.xml", xmldoc);
        }

        MultiPart_AbrrName(xmldoc,parm);

        parm.getClass();
        if (2 != 0) {
            sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart3.xml", xmldoc);
        }
    }
    if (j==3)
    {
        EmptyPartRemoval epr = new EmptyPartRemoval();
    epr.RmoveEmptyParts(xmldoc, parm);
    }

    parm.getClass();
    if (2 != 0) {
      sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart.xml", xmldoc);
    }
  }

}

//リリック（処理１）

  public void Lyric_Word(Document document, exec_paramter parm)
  {
    // Encodes lyric text into codes and breaks wide lyric lines. Lyrics under lyric_righthand are
    // handled for lyric_selection 1 or 3, those under lyric_lefthand for 2 or 3. Each character
    // goes through Multi_Name, and a script mark ("44", "06" or "47" for Multi_para values 0, 1
    // and 2) is emitted whenever that value differs from the previous character's. parara carries
    // across measures in a part and restarts at 0 for each part, so a first character with value 0
    // gets no mark.
    xmldoc = document;

    Multi_DicHarmony mdc = new Multi_DicHarmony();

    NodeList part_list = xmldoc.getElementsByTagName("part");


    for (int l = 0; l < part_list.getLength(); l++)
    {
      int parara = 0;
      int parara1 = 0;

      Element parte = (Element)part_list.item(l);

      NodeList measure_list = parte.getElementsByTagName("measure");

      for (int k = 0; k < measure_list.getLength(); k++)

    {
      // Widths are string lengths of code text, two characters per code, compared against
      // page_width*2; they restart in every measure.
      int width = 0,width_r = 0,width_c = 0,width_all=0;
      int numnum = 0;
      // number tracks the verse number of the lyric being sized; a change of number restarts
      // width.
      int number = 1;
      Element measuree = (Element)measure_list.item(k);
    NodeList lyric_righthand_list = measuree.getElementsByTagName("lyric_righthand");
    NodeList lyric_lefthand_list = measuree.getElementsByTagName("lyric_lefthand");

	if (parm.lyric_selection == 1||parm.lyric_selection == 3)
    {
        for (int n = 0; n < lyric_righthand_list.getLength(); n++)
        {
         numnum++;
          Node lyric_righthand = lyric_righthand_list.item(n);
          Element lyrrighte = (Element)lyric_righthand;
          NodeList lyric_list = lyrrighte.getElementsByTagName("lyric");
          String symbol = lyrrighte.getAttribute("symbol");

          width_r = symbol.length();
          width += symbol.length();
          int width_l = 0;
    for (int i = 0; i < lyric_list.getLength(); i++)      //リリックの数だけ繰り返す
     {
      String mark1 = "06";          //記号コード追加
  String mark2 = "60";
            String words = "";
            String word = "";
            String text_value;

            String word1;
            int sha = 1, length;
            Node     lyric = lyric_list.item(i);
            Element lyrice = (Element)lyric;
            // The number attribute must be numeric; parseInt throws otherwise.
            int nn = Integer.parseInt(lyrice.getAttribute("number"));

            if (number!=nn) {
                width = 0;
                number = nn;
            }

            NodeList text = lyrice.getElementsByTagName("text");
            if (text.getLength()!=0) {
                Element texte = (Element)text.item(0);
                // The text element needs a text child for getNodeValue to be read.
                text_value=texte.getFirstChild().getNodeValue();

                length = text_value.length();
                // A one-character lyric is encoded alone and never wrapped in the "06"/"60" pair.
                if (length==1) {
                    word = String.valueOf(text_value.charAt(0));

                    parara1 = Integer.parseInt(mdc.Multi_para(word));
                    if (parara!=parara1){
                        parara = parara1;
                        if (parara == 0) words += "44";        //段落記号コード追加
                        if (parara == 1) words += "06";
                        if (parara == 2) words += "47";
                    }

                    words += mdc.Multi_Name(word);

                } else

                for (int len = 0; len < length; len++)
                {

                    // word holds the following character; when it is a small ゃ, ゅ, ょ or one of the
                    // small katakana vowels, the two characters are encoded as one unit and len++
                    // skips the second.
                    if (len != length - 1) word = String.valueOf(text_value.charAt(len + 1));
                    word1 = String.valueOf(text_value.charAt(len));

        if ((word.equals("ゃ"))||(word.equals("ゅ"))||(word.equals("ょ"))||(word.equals("ァ"))||(word.equals("ゥ"))||(word.equals("ェ"))||(word.equals("ォ"))||(word.equals("ィ"))) {
            word = word1 + word;

                    parara1 = Integer.parseInt(mdc.Multi_para(word1));
                    if (parara!=parara1){
                        parara = parara1;
                        if (parara == 0) words += "44";        //段落記号コード追加
                        if (parara == 1) words += "06";
                        if (parara == 2) words += "47";
                    }
            words += mdc.Multi_Name(word);
            word = "";
            len++;
            // sha 2 records that a combined pair occurred, which suppresses the wrapping marks for
            // this lyric.
            sha = 2;
        }
        else {

                    parara1 = Integer.parseInt(mdc.Multi_para(word1));
                    if (parara!=parara1){
                        parara = parara1;
                        if (parara == 0) words += "44";        //段落記号コード追加
                        if (parara == 1) words += "06";
                        if (parara == 2) words += "47";
                    }

                    words += mdc.Multi_Name(word1);
        }
                }
                // Multi-character lyrics without a combined pair are wrapped as "06" + codes +
                // "60"; two characters coded c1 and c2 with no mark change become "06"+c1+c2+"60".
                if ((length!=1)&&(sha!=2)) {
                  words = mark1 + words + mark2;
          lyrice.setAttribute("symbol", words);
                }
                else {
                  lyrice.setAttribute("symbol", words);
              }



          width += words.length();
          width_l += words.length();



                // width_all is the hand symbol length, plus the lyric codes so far in this hand,
                // plus the carry from an inserted break.
                width_all = width_r + width_l + width_c;
                // On the first lyric hand of a run, overflow inserts a CR1 before the current
                // lyric with "2081" and one "80" per code of the first lyric hand's symbol.
                // Counters restart from that padding, and i-- encodes the same lyric again; the
                // CR1 is not a lyric, so lyric_list does not shift.
                if ((width_all>parm.page_width*2)&&(numnum==1))    //改段チェック
                {
                    String symbol_l = "";
                    String symbol_l2 = ((Element)lyric_righthand_list.item(0)).getAttribute("symbol");
                        for (int m = 0; m < symbol_l2.length(); m += 2)
                            symbol_l += "80";

                    Element CR0 = xmldoc.createElement("CR1");
                    CR0.setAttribute("symbol", "2081" + symbol_l);
                    lyric.getParentNode().insertBefore(CR0, lyric_list.item(i));

                    width = symbol_l.length();
                    width_r = 0;
                    width_l = 0;
                  width_all = 0;
                  width_c = symbol_l.length();

                    i--;

                }
            }
      }

      // Overflow after more than one lyric hand inserts CR1 "81" plus one "80" fewer than the
      // first hand's code count before this hand; for a first-hand symbol "80800543" that is
      // "81808080". n-- then processes this hand again as the first of a new run.
      if (width > parm.page_width*2 && numnum > 1)    //はじめて改段チェック
          {
             String symbol3 = "";
              String symbol2 = ((Element)lyric_righthand_list.item(0)).getAttribute("symbol");
                  for (int m = 0; m < symbol2.length()-2; m += 2) {
                      symbol3 += "80";}

                  Element CR0 = xmldoc.createElement("CR1");
                  CR0.setAttribute("symbol", "81" + symbol3);
                  lyric_righthand.getParentNode().insertBefore(CR0, lyric_righthand_list.item(n));

        width = symbol3.length();
        width_r = 0;
            width_c = symbol3.length();
        n--;
        numnum = 0;
      }


     }
     }
     // Counters restart before the lefthand lyrics so the two hands are sized separately; parara
     // is not reset here.
     width_all = 0;
     width = 0;
     width_r = 0;
     width_c = 0;
     numnum = 0;
     number = 1;

// Same encoding and line breaking for lefthand lyric lines.
if (parm.lyric_selection == 2||parm.lyric_selection == 3)
{
  for (int n = 0; n < lyric_lefthand_list.getLength(); n++)
  {
    numnum++;

    Node lyric_lefthand = lyric_lefthand_list.item(n);
  Element lyricleft = (Element)lyric_lefthand;
    NodeList lyric_list = lyricleft.getElementsByTagName("lyric");
    String symbol = lyricleft.getAttribute("symbol");
    width_r = symbol.length();
    width += symbol.length();

    int width_l = 0;


    for (int i = 0; i < lyric_list.getLength(); i++)      //リリックの数だけ繰り返す
     {
      String mark1 = "06";          //記号コード追加
      String mark2 = "60";
      String words = "";
            String word = "";

            String word1;

            Node     lyric = lyric_list.item(i);
      Element lyricc = (Element)lyric;
      int nn = Integer.parseInt(lyricc.getAttribute("number"));

      if (number!=nn) {
          width = 0;
          number = nn;
      }

      NodeList text = lyricc.getElementsByTagName("text");
      // Unlike the righthand loop, every lyric here must contain a text element.
      Element lyricall = (Element)text.item(0);
            String text_value=lyricall.getFirstChild().getNodeValue();


            int length = text_value.length();
            int sha = 1;

                    if (length==1) {
                        word = String.valueOf(text_value.charAt(0));

                        parara1 = Integer.parseInt(mdc.Multi_para(word));
                        if (parara!=parara1){
                            parara = parara1;
                            if (parara == 0) words += "44";        //段落記号コード追加
                            if (parara == 1) words += "06";
                            if (parara == 2) words += "47";
                        }
            words += mdc.Multi_Name(word);
                    } else

                    for (int len = 0; len < length; len++)
                    {

                        if (len != length - 1) word = String.valueOf(text_value.charAt(len + 1));
                        word1 = String.valueOf(text_value.charAt(len));

            if ((word.equals("ゃ"))||(word.equals("ゅ"))||(word.equals("ょ"))||(word.equals("ァ"))||(word.equals("ゥ"))||(word.equals("ェ"))||(word.equals("ォ"))||(word.equals("ィ")))
            {
                word = word1 + word;
                parara1 = Integer.parseInt(mdc.Multi_para(word1));
                if (parara!=parara1){
                    parara = parara1;
                    if (parara == 0) words += "44";        //段落記号コード追加
                    if (parara == 1) words += "06";
                    if (parara == 2) words += "47";
                }


                words += mdc.Multi_Name(word);
                word = "";
                len++;
                sha = 2;

            } else
            {
                parara1 = Integer.parseInt(mdc.Multi_para(word1));
                if (parara!=parara1){
                    parara = parara1;
                    if (parara == 0) words += "44";        //段落記号コード追加
                    if (parara == 1) words += "06";
                    if (parara == 2) words += "47";
                }

                words += mdc.Multi_Name(word1);
            }
        }

            if ((length!=1)&&(sha!=2)) {
              words = mark1 + words + mark2;
        lyricc.setAttribute("symbol", words);
            }
          else {
            lyricc.setAttribute("symbol", words);
          }



      width += words.length();
      width_l += words.length();



      width_all = width_r + width_l + width_c;
      if ((width_all>parm.page_width*2)&&(numnum==1))    //改段チェック
        {
            String symbol_l = "";
            String symbol_l2 = ((Element)lyric_lefthand_list.item(0)).getAttribute("symbol");
                for (int m = 0; m < symbol_l2.length(); m += 2)
                    symbol_l += "80";

            Element CR0 = xmldoc.createElement("CR1");
            CR0.setAttribute("symbol", "2081" + symbol_l);
            lyric.getParentNode().insertBefore(CR0, lyric_list.item(i));

                width = symbol_l.length();
                width_r = 0;
                width_l = 0;
                   width_all = 0;
           width_c = symbol_l.length();

        i--;

        }
      }

      if (width > parm.page_width*2 && numnum > 1)    //はじめて改段チェック
      {

       String symbol3 = "";
        String symbol2 = ((Element)lyric_lefthand_list.item(0)).getAttribute("symbol");
            for (int m = 0; m < symbol2.length()-2; m += 2) {
                symbol3 += "80";}

            Element CR0 = xmldoc.createElement("CR1");
            CR0.setAttribute("symbol", "81" + symbol3);
            lyric_lefthand.getParentNode().insertBefore(CR0, lyric_lefthand_list.item(n));

    width = symbol3.length();
    width_r = 0;
        width_c = symbol3.length();
    n--;
   numnum = 0;
      }
     }
     }
     }
  }
}



/**
 * Reports whether any of the given hand elements contains a lyric element, stopping at the first
 * hand that does.
 */
private boolean hasLyric(NodeList hands){
  int num = 0;
  for (int i=0; i<hands.getLength(); i++) {
    Element hand = (Element) hands.item(i);
    NodeList lyrics = hand.getElementsByTagName("lyric");
    num += lyrics.getLength();
    if (num !=0 )  return true;
  }
  return false;
}

/**
 * Declared before the flag arrays because field initializers run in textual order and the arrays
 * take their size from it.
 */
private int max_lyric_number = 32;
/** true if the key of the array corresponds the lyric number */
private boolean[] lyric_num_l = new boolean[max_lyric_number];
/**
 * Filled for the righthand side, as lyric_num_l is for the lefthand side, by hasLyricAndNumber;
 * Lyric_Make reads them right after calling it for the current measure.
 */
private boolean[] lyric_num_r = new boolean[max_lyric_number];
/**
 * Picks the side by whether the first node is a righthand, clears that side's flags, marks each
 * lyric number in 0..31 and returns the highest marked number plus one, or 0. Lyrics numbered 1
 * and 3 set flags 1 and 3 and return 4. Non-numeric or out-of-range numbers are skipped.
 */
private int hasLyricAndNumber(NodeList hands){
  // An empty list returns before any flags are cleared, so the previous flags stay.
  if (hands.getLength()<1) return 0;
  boolean right = hands.item(0).getNodeName().equals("righthand");
  int max = 0;
  int i, j, k;
  Element hand;
  NodeList lyrics;
  // right hand
  if (right) {
  for (i=0; i<max_lyric_number; i++)
    lyric_num_r[i] = false;
  for (i=0; i<hands.getLength(); i++) {
    hand = (Element) hands.item(i);
    lyrics = hand.getElementsByTagName("lyric");
    for (j=0; j<lyrics.getLength(); j++) {
      Element lyric = (Element) lyrics.item(j);
      try {
        k = Integer.parseInt(lyric.getAttribute("number"));
      } catch(NumberFormatException e){
        continue;
      }
      if (k < 0 || k >= max_lyric_number) continue;
      lyric_num_r[k] = true;
    }
  }
  //get max
  for (i=max_lyric_number-1; i>=0; i--) {
    if (lyric_num_r[i]) { max = i+1; break; }
  }

  return max;
  }

  else {
  // left hand
  for (i=0; i<max_lyric_number; i++)
    lyric_num_l[i] = false;
  for (i=0; i<hands.getLength(); i++) {
    hand = (Element) hands.item(i);
    lyrics = hand.getElementsByTagName("lyric");
    for (j=0; j<lyrics.getLength(); j++) {
      Element lyric = (Element) lyrics.item(j);
      try {
        k = Integer.parseInt(lyric.getAttribute("number"));
      } catch(NumberFormatException e){
        continue;
      }
      if (k < 0 || k >= max_lyric_number) continue;
      lyric_num_l[k] = true;
    }
  }
  //get max
  for (i=max_lyric_number-1; i>=0; i--) {
    if (lyric_num_l[i]) { max = i+1; break; }
  }

  return max;
  }
}


/**
 * Verse number of a lyric, or -1 when the attribute is missing or not an integer, so such lyrics
 * match no verse in Lyric_Symbol.
 */
private int lyricNumber(Element lyric){
  try {
    return Integer.parseInt(lyric.getAttribute("number"));
  } catch(NumberFormatException e){
    return -1;
  }
}

/**
 * Adds empty lyric line elements to each measure of part p. A measure uses its righthand lyrics if
 * it has any, otherwise its lefthand lyrics, never both. For each verse number that occurs, one
 * lyric_righthand per non-dummy righthand (lyric_selection 1 or 3) or one lyric_lefthand per
 * lefthand (2 or 3) is added, numbered with the verse, with a CR "81" added on reaching the last
 * hand. Returns the largest bound over all measures, which Lyric_Symbol takes as k.
 */
public int Lyric_Make(Document document, exec_paramter parm ,int p)
{
 xmldoc = document;

 NodeList part_list = xmldoc.getElementsByTagName("part");


  Element parte = (Element)part_list.item(p);
  NodeList measure_list = parte.getElementsByTagName("measure");
  int t, j, k, n, kr, kl, k_max = 0;
  boolean r_haslyric;

   for (t = 0; t < measure_list.getLength(); t++)
   {

    Node measure = measure_list.item(t);
    Element measuree = (Element)measure;
    NodeList righthand_list = measuree.getElementsByTagName("righthand");
    NodeList lefthand_list = measuree.getElementsByTagName("lefthand");
    // A page header that the layout put at the end of the measure stays after the lyric line.
    Node page_header = "page-header".equals(measure.getLastChild().getNodeName()) ? measure.getLastChild() : null;


    kr = hasLyricAndNumber(righthand_list);
    kl = hasLyricAndNumber(lefthand_list);
    // Measures without numbered lyrics on either side are left untouched.
    if ((kr + kl)==0) continue;

    k = kr;
    r_haslyric = true;
    if (k==0) {
        k=kl;
        r_haslyric=false;
    }

    //value of num in lyric with max number
    if (k_max<k) k_max=k;


    // j starts at 1, so verse 0 never gets a line; k is the highest number plus one, so the
    // highest verse is included.
    for (j=1; j<k; j++) {
      if (!(r_haslyric ? lyric_num_r[j] : lyric_num_l[j])) continue;
      if (r_haslyric) {
          if (parm.lyric_selection == 1||parm.lyric_selection == 3)
          {

            for (n=0; n<righthand_list.getLength(); n++) {
              Element righthand = (Element)righthand_list.item(n);
              if (righthand.getAttribute("type").equals("dummy")) continue;

              // righthand
              Element lyric_righthand = xmldoc.createElement("lyric_righthand");
              lyric_righthand.setAttribute("number", Integer.toString(j));

              // Lines go before the first lefthand, or before the trailing page header when that
              // lefthand is a dummy; insertBefore with a null reference appends at the end of the
              // measure. This branch needs at least one lefthand in the measure.
              if (((Element)lefthand_list.item(0)).getAttribute("type").equals("dummy"))
                measure.insertBefore(lyric_righthand, page_header);
              else
                measure.insertBefore(lyric_righthand, lefthand_list.item(0));

              if (n==righthand_list.getLength()-1) {
                // CR
                Element CR = xmldoc.createElement("CR");
                CR.setAttribute("symbol","81");
                if (((Element)lefthand_list.item(0)).getAttribute("type").equals("dummy"))
                  measure.insertBefore(CR, page_header);
                else
                  measure.insertBefore(CR, lefthand_list.item(0));
              }
            }
          }
      } else {
        // lefthand
          if (parm.lyric_selection == 2||parm.lyric_selection == 3)
          {

            for (n=0; n<lefthand_list.getLength(); n++) {
              Element lyric_lefthand = xmldoc.createElement("lyric_lefthand");
              lyric_lefthand.setAttribute("number", Integer.toString(j));

              // Lefthand lyric lines are always appended at the end of the measure.
              measure.appendChild(lyric_lefthand);

              if (n==lefthand_list.getLength()-1) {
                // CR
                Element CR = xmldoc.createElement("CR");
                CR.setAttribute("symbol","81");
                measure.appendChild(CR);
              }
            }
          }
      }
    }

   }


  return k_max;

}

// Symbol(lyric数)
public void Lyric_Symbol(Document document, exec_paramter parm, int k, int p)
{
    // Gives each lyric line its symbol and copies in its verse's lyrics. For verse j, the h-th
    // lyric_righthand numbered j is paired with the h-th righthand of the measure, and lefthand
    // lines likewise. The first line of a verse becomes "80" padding, one per code of the hand's
    // symbol, then "0660"; the first line in the measure adds "8080" before "0660" and appends
    // "0440" to its hand. Later lines copy their hand's symbol unchanged.
    xmldoc = document;

    NodeList part_list = xmldoc.getElementsByTagName("part");

    Element parte = (Element)part_list.item(p);
    NodeList measure_list = parte.getElementsByTagName("measure");

    for (int t = 0; t < measure_list.getLength(); t++)
    {
        Element measuree = (Element)measure_list.item(t);
        NodeList righthand_list = measuree.getElementsByTagName("righthand");
        NodeList lefthand_list = measuree.getElementsByTagName("lefthand");
        NodeList lyric_righthand_list = measuree.getElementsByTagName("lyric_righthand");
        NodeList lyric_lefthand_list = measuree.getElementsByTagName("lyric_lefthand");

        if (lyric_righthand_list.getLength() + lyric_lefthand_list.getLength() <1) continue;

        // Shared by the righthand and lefthand loops, so the "0440" hand mark and the "8080"
        // spacing go only to the first lyric line of the measure.
        int lyric_sign_count = 0;
        for (int j = 1; j < k; j++)         //リリックの数だけ繰り返す
        {
        int h = 0;
          for (int n = 0; n < lyric_righthand_list.getLength(); n++)         //リリックの数だけ繰り返す
          {
                if (Integer.parseInt(((Element)lyric_righthand_list.item(n)).getAttribute("number"))==j)
                {

          // h counts the lines of verse j met so far and picks the hand they pair with.
          Element righte = (Element)righthand_list.item(h);
                    Node lyric_righthand=lyric_righthand_list.item(n);
                    Element lyrrighte = (Element)lyric_righthand;
                    String symbol = righte.getAttribute("symbol");
              lyrrighte.setAttribute("symbol",symbol);
              if (h==0)
              {
                if (lyric_sign_count==0)
                righte.setAttribute("symbol",symbol + "0440");
                // l is the symbol length before "0440" was appended, so "80800543" (4 codes)
                // becomes "80808080", and on the measure's first line "808080808080" + "0660".
                int l = symbol.length();
                symbol="";
                for (int m=0; m<l; m+=2) symbol+="80";

         if(lyric_sign_count==0)
          {
                lyrrighte.setAttribute("symbol", symbol+"8080"+"0660");
          lyric_sign_count++;
            }
            else
            {
              lyrrighte.setAttribute("symbol", symbol+"0660");
          }
              }
              else
              {
                  lyrrighte.setAttribute("symbol", symbol);
              }


                        NodeList lyric_list = righte.getElementsByTagName("lyric");
                        // For a hand with no lyrics, the line ends in "0660", with "80" spacing
                        // before it unless the line is only "80".
                        if (lyric_list.getLength()<1) {
              String msg = lyrrighte.getAttribute("symbol");
              if (msg.equals("80")) msg = (msg+"0660");
              else msg = (msg+"800660");
              lyrrighte.setAttribute("symbol",msg);
                        }

                     for (int i=0; i<lyric_list.getLength(); i++)         //リリックの数だけ繰り返す
                  {
                        // Deep copies of this verse's lyrics go into the line; the originals stay
                        // under the hand.
                        if (lyricNumber((Element)lyric_list.item(i))==j){
                            Node     lyric = lyric_list.item(i);
                            lyric_righthand.appendChild(lyric.cloneNode(true));
          }
                    }
                h++;
                }
          }
        }

        for (int j = 1; j < k; j++)         //リリックの数だけ繰り返す
        {
        int h = 0;

          for (int n = 0; (n < lyric_lefthand_list.getLength())&&(lyric_lefthand_list.getLength()!=0);n++)         //リリックの数だけ繰り返す
          {
            if (Integer.parseInt(((Element)lyric_lefthand_list.item(n)).getAttribute("number"))==j)
                {

          Element lefte = (Element)lefthand_list.item(h);
          Node lyric_lefthand=lyric_lefthand_list.item(n);
          Element lyrleft = (Element)lyric_lefthand;
                String symbol = lefte.getAttribute("symbol");

                lyrleft.setAttribute("symbol",symbol);
                if (h==0)
                {

                if (lyric_sign_count==0)
                lefte.setAttribute("symbol",symbol + "0440");
                int l = symbol.length();
                symbol="";
                for (int m=0; m<l; m+=2) symbol+="80";
          if(lyric_sign_count==0)
          {

            lyrleft.setAttribute("symbol",symbol+"8080"+"0660");

        lyric_sign_count++;
            }
            else
            {
                lyrleft.setAttribute("symbol", symbol+"0660");
          }
                }
                else
                {
                    lyrleft.setAttribute("symbol", symbol);
           }

                        NodeList lyric_list = lefte.getElementsByTagName("lyric");
                        if (lyric_list.getLength()<1) {
              String msg = lyrleft.getAttribute("symbol");
              if (msg.equals("80")) msg = (msg+"0660");
              else msg = (msg+"800660");
              lyrleft.setAttribute("symbol",msg);
                         }
                     for (int i=0; i<lyric_list.getLength(); i++)         //リリックの数だけ繰り返す
                  {
                        if (lyricNumber((Element)lyric_list.item(i))==j){
                            Node     lyric = lyric_list.item(i);
                            lyric_lefthand.appendChild(lyric.cloneNode(true));
          }
                    }
                  h++;
                }
          }

        }

    }
}

/**
 * Runs the lyric stage. Every CR except those with symbol "81" first gets "8080" appended, before
 * Lyric_Make adds its own "81" CRs. Parts with lyrics then get lines created and filled, and
 * Lyric_Word encodes and breaks them for all parts last, since it reads the symbols and cloned
 * lyrics the first two steps leave.
 */
private void Lyric(Document document, exec_paramter parm)
  {
    xmldoc = document;

     StructureChange sc = new StructureChange();

    NodeList part_list = xmldoc.getElementsByTagName("part");

/*Add Cr void data */
   NodeList CR_list = xmldoc.getElementsByTagName("CR");

    for (int l = 0; l < CR_list.getLength(); l++)
    {
   Element CRe = (Element)CR_list.item(l);
  String CR_symbol = CRe.getAttribute("symbol");
   if (!CR_symbol.equals("81")) CRe.setAttribute("symbol", CR_symbol+"8080");
   }


   for (int p = 0; p < part_list.getLength(); p++)     //プラット数回繰り返す
   {

     Element parte = (Element)part_list.item(p);

    NodeList lyrics_list = parte.getElementsByTagName("lyric");

    if (lyrics_list.getLength() != 0) {
        // k from Lyric_Make bounds the verse loop in Lyric_Symbol for the same part.
        int k = Lyric_Make(xmldoc, parm, p);
        parm.getClass();
        if (2 != 0) {
          sc.OutputFile(exec_paramter.dirpath + "temp_m12after_lyric3.xml", xmldoc);
        }
        Lyric_Symbol(xmldoc, parm, k, p);
    }
   }

   parm.getClass();
   if (2 != 0) {
     sc.OutputFile(exec_paramter.dirpath + "temp_m12after_lyric2.xml", xmldoc);
   }
   Lyric_Word(xmldoc,parm);

    parm.getClass();
    if (2 != 0) {
      sc.OutputFile(exec_paramter.dirpath + "temp_m12after_lyric.xml", xmldoc);
    }

  }


  /**
   * MusicXML文書をＸＳＬＴを用いて変形してから
   * 指定パラメタにしたがってアルゴリズムを選択して
   * 音譜を編集/展開し、最終攻勢の点字譜を返す
   * param  xml MusicXML文書を表すxml.StreamSourceオブジェクト
   * param  para Servlet等からのパラメタを受け渡すparam.exec_paramterオブジェクト
   * return 最終攻勢の点字譜を表すのＣＲ／ＬＦ区切りのＴＥＸＴＦＩＬＥ
   */

  public String MultiChange(StreamSource xml, exec_paramter para)
  {
    Multi_DicHarmony mdc = new Multi_DicHarmony();

    // Stored for later stages that read parameter, including the final XB_Conv call.
    parameter = para;

    StringWriter out = new StringWriter();

    // Stylesheet choice: TypeMelody above 4 uses xsltURL_voice; otherwise MoveDirectionToRight 2
    // selects xsltURL_no_fp and any other value the default xsltURL.
    String xsltURL = "";

    //選曲画面でのxslセレクション
    if (para.TypeMelody>4) xsltURL = exec_paramter.xsltURL_voice;
    else {
        if (para.MoveDirectionToRight == 2) xsltURL = exec_paramter.xsltURL_no_fp;
        else xsltURL = exec_paramter.xsltURL;
    }


    StreamSource xslt = new StreamSource(xsltURL);
    long start = System.currentTimeMillis();
    long end = 0;

    long tstart = 0;
    long tend = 0;
    // tstart marks the start of the whole run for the total printed at the end; start and end time
    // each stage.
    tstart = System.currentTimeMillis();        // Time count start
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer(xslt);
      // The input passes through BaseChange.withoutExternalEntities first; the
      // ParserConfigurationException and SAXException handlers below can only be reached from that
      // call, since the transformer methods do not declare them.
      transformer.transform(BaseChange.withoutExternalEntities(xml), new StreamResult(out));
      out.flush();

    } catch (ParserConfigurationException e) {
      // Transform failures are only printed; whatever reached out is still parsed below, and an
      // unusable result ends in the IllegalStateException there.
      System.out.println("A ParserConfigurationException was thrown in main()");
      e.printStackTrace();
    } catch (SAXException e) {
      System.out.println("An SAXException was thrown in main()");
      e.printStackTrace();
    } catch (TransformerException e) {
      System.out.println("A TransformerException was thrown by "
          + "Transformer.transform() in main()");
      e.printStackTrace();
    }
    catch (TransformerFactoryConfigurationError e) {
      System.out.println("A TransformerFactoryConfigurationError was thrown "
          + "by TransformerFactory.newInstance() in main()");
      e.printStackTrace();
    }

    StringBuffer sbuffer = out.getBuffer(); //StrigWriterからStringBufferへ
    String string = sbuffer.toString(); //StringBufferからStringへ
    // The transform output is read back from memory as the source for the DOM parser.
    StringReader sreader = new StringReader(string); //StringReaderクラスのインスタンスを生成
    InputSource isource = new InputSource(sreader); //上記のインスタンスからInputSourceを生成

    parameter.getClass();
    if (2 != 0) {
      end = System.currentTimeMillis();
      System.out.println("## after XSLT ## <" + (end - start) + ">");
      start = end;
    }



    try {

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(false); //非検証
      factory.setNamespaceAware(true); //名前空間対応
      // External general and parameter entities are turned off for this parse.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder(); //ドキュメントビルダーを作る
      xmldoc = builder.parse(isource);//これでＤＯＭドキュメントができる
    } catch (Exception e) {
      e.printStackTrace();
      // A parse failure stops the conversion, with the parser's exception as the cause.
      throw new IllegalStateException("The transform output could not be parsed", e);
    }

    NodeList part_list = xmldoc.getElementsByTagName("part");
    NodeList staves = xmldoc.getElementsByTagName("staves");


    // Set when any staves element holds a number above 2; each staves text must parse as an
    // integer.
    boolean staves3 = false;  //段が３つ以上あるフラグ
    for (int i=0; i<staves.getLength(); i++) {
      String st = staves.item(i).getFirstChild().getNodeValue();
      if (Integer.parseInt(st)>2) {
        staves3 = true;
        break;
      }
    }


    // A single part with no more than two staves forces multipart_selection 2, which skips
    // MultiPart below. Otherwise merged layouts (1 or 3) with part labels on lose 5 cells of
    // page_width, and one more when abbreviations are on; these changes are made on the caller's
    // parameter object.
    if (part_list.getLength()==1 && !staves3) { //２声部以上でないときは強制的に１段処理
     para.multipart_selection=2;
    } else if ((para.multipart_selection==1 || para.multipart_selection==3) && para.partnumber_selection != 0) {
        para.page_width = para.page_width - 5;

        if (para.AbrrName == 1) para.page_width--;
    }

    //リリックのためにマージン設定
    if (para.lyric_selection==1) {
        // When righthand lyrics are printed and any lyric exists, two more cells come off the
        // width; Lyric_Word reads the reduced page_width.
        NodeList lyric_list = xmldoc.getElementsByTagName("lyric");
        if (lyric_list.getLength()!=0) {
            para.page_width = para.page_width-2;
        }
    }





    StructureChange sc = new StructureChange();
    // The structure pass works on the parsed tree with the adjusted parameters before the lyric
    // and multi-part stages.
    sc.StructureTransform(xmldoc, para);


    XB_Conv tst = new XB_Conv();
    String str = new String();

    parameter.getClass();
    if (2 != 0) {
      start = System.currentTimeMillis();
    }




     if (para.lyric_selection!=0) {
       // Lyrics run before MultiPart, so lyric lines and CR1 breaks exist in each part before any
       // merge moves them.
       Lyric(xmldoc,para);


    }

    parameter.getClass();
    if (2 != 0) {
      end = System.currentTimeMillis();
      System.out.print("== ## after Lyric ## <" + (end - start) + ">");
      start = end;

      long freeMemory = Runtime.getRuntime().freeMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
    }
    // Garbage collection is requested between stages, after the memory figures above are printed.
    System.gc();

    // Selection 2 leaves the parts untouched.
    if (para.multipart_selection != 2) {
      MultiPart(xmldoc, para);
    }

      parameter.getClass();
      if (2 != 0) {
        end = System.currentTimeMillis();
        System.out.print("== ## after MultiPart ## <" + (end - start) + ">" + ", para.multipart_selection = " + para.multipart_selection);
        start = end;

        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
      }
      System.gc();

      // SetGetBrailleCodeSymbol is called before GetBrailleCode, which produces the returned
      // string from the finished tree and parameter.
      tst.SetGetBrailleCodeSymbol();
      str = tst.GetBrailleCode(xmldoc, parameter);

    parameter.getClass();
    if (2 != 0) {
      end = System.currentTimeMillis();
      System.out.print("== ## after GetBrailleCode ## <" + (end - start) + ">");
      start = end;

      long freeMemory = Runtime.getRuntime().freeMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
    }
    System.gc();


    tend = System.currentTimeMillis();

    // Prints the total conversion time in milliseconds, counted from before the stylesheet
    // transform.
    System.out.println("解析総時間:　" + (tend-tstart) +"　ミリ秒");

    return str;
  }
}
