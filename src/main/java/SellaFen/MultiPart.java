/*
 * Converts a MusicXML source into the output string built by XB_Conv. MultiChange runs an XSLT
 * transform, parses the result into a DOM and adjusts page_width and multipart_selection in the
 * shared exec_paramter. It then runs StructureTransform, the lyric passes and the multipart passes
 * on that one Document before handing it to GetBrailleCode. The lyric passes run per part in a
 * fixed order: Lyric_Make inserts empty lyric_righthand/lyric_lefthand placeholders and CR rows,
 * Lyric_Symbol fills them with padding and cloned lyric elements, and Lyric_Word encodes lyric
 * text and inserts CR1 line breaks. The multipart passes move every later part's measure children
 * into the first part and then write a number or abbreviation marker into the symbol of the first
 * hand of each part's segment. All passes edit symbol attributes as strings of two-character
 * codes, and when TempOutPut is non-zero they dump intermediate documents through
 * StructureChange.OutputFile.
 */
package SellaFen;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import param.exec_paramter;

/**
 * MultiPart       :マルチパート処理クラス
 *
 */
class  MultiPart {

  /**
   * Holds the DOM parsed from the transform output in MultiChange; every later step in that method
   * reads the document through this field.
   */
  private Document xmldoc;

	/**
	 * Set to the exec_paramter given to MultiChange, so it is the same object as that method's
	 * para argument and changes made through either name are seen by both.
	 */
	public exec_paramter parameter;

	/**
	 * MultiPart_Solo     :マルチパート処理、各パート別楽譜処理
	 *     @param  xmldoc :MUdtoSystem変換後のＸＭＬドキュメント
	 *     @param  parm   :処理パラメータ保持クラス
	 */
 	public void  MultiPart_Solo(Document xmldoc,exec_paramter parm ){

		StructureChange sc = new StructureChange();

		// Nothing is restructured on this path; the document is only dumped when temp output is
		// on.
		if( parm.TempOutPut != 0 ){
  		sc.OutputFile(exec_paramter.dirpath + "temp_m12_after_Multipart_solo.xml", xmldoc);
		}


	}


	/**
	 * MultiPart_Name     :マルチパート処理、パート譜名の設定処理
	 *     @param  xmldoc :MUdtoSystem変換後のＸＭＬドキュメント
	 *     @param  parm   :処理パラメータ保持クラス
	 */
 	public void  MultiPart_Name(Document xmldoc,exec_paramter parm ){

		Multi_DicHarmony mdc = new Multi_DicHarmony();

		// Position comes from document order of all part-name elements, 1-based, so the first
		// part-name gets 1 and the twelfth gets 12.
		NodeList part_name_list = xmldoc.getElementsByTagName("part-name");
		for (int i =0; i< part_name_list.getLength(); i++){
      		Node part_name = part_name_list.item(i);


      		// Number marker: '47', then the Multi_DicConv result for each decimal digit of the
      		// position, then '40'; for position 12, DicConv is called with '1' and then '2'.
      		String p_name = "47";
      		String p_id = Integer.toString(i+1);
			for( int len=0,length=p_id.length(); len < length; len++ ){
     			String num  = String.valueOf(p_id.charAt(len));
     			p_name  = p_name  + mdc.Multi_DicConv(num);
			}
      		p_name  = p_name  + "40";

      		// A part-name with no child has a null first child; the NullPointerException is
      		// swallowed so name stays empty and the fallback below applies.
      		String name = "";
      		try {	name =  part_name.getFirstChild().getNodeValue(); 	}
			catch(NullPointerException e){}

			// An empty or default 'MusicXML Part' name falls back to the first instrument-name
			// under the same parent; with no instrument-name, only the number marker is encoded.
			if ( name.equals("") || name.equals("MusicXML Part")){

        		NodeList ins_names = ((Element) part_name.getParentNode()).getElementsByTagName("instrument-name");

				if( ins_names.getLength() >0 ){
					name = ins_names.item(0).getFirstChild().getNodeValue();
				}
			}


			// Each character of the name is looked up on its own through Multi_Name and appended
			// after the number marker; the final symbol is a run of '80' codes, the marker, the
			// name codes and a closing '81'.
			for( int len=0,length=name.length(); len < length; len++ ){
       			String nam  = String.valueOf(name.charAt(len));
       			p_name  = p_name  + mdc.Multi_Name(nam);
			}

			((Element) part_name).setAttribute("symbol","80808080808080808080808080"+p_name +"81");


		}
	}

	/**
	 * MultiPart_Number   :マルチパート処理、小節内演算記号脇への番号貼り付け処理
	 *     @param  xmldoc :MUdtoSystem変換後のＸＭＬドキュメント
	 *     @param  parm   :処理パラメータ保持クラス
	 */
 	public void  MultiPart_Number(Document xmldoc,exec_paramter parm ){

			Multi_DicHarmony mdc = new Multi_DicHarmony();



      		// Works on the direct children of each measure, so node order inside a measure decides
      		// which hand gets which number.
      		NodeList measure_list = xmldoc.getElementsByTagName("measure");
			for (int i =0; i< measure_list.getLength(); i++){

				Node measure = measure_list.item(i);

      			NodeList righthand_list = measure.getChildNodes();

/*右手*/
				int id =0;
				// m is the look-back distance to the nearest meaningful sibling; the lefthand
				// branch resets it to 1 before its own scan.
				int m  =1;
				for(int t = 0; t < righthand_list.getLength(); t++){


					Node righthand = righthand_list.item(t);
					String right1 = righthand.getNodeName();

					if( right1.equals("righthand") ){

                		// A righthand is counted only when its nearest earlier sibling, skipping
                		// whitespace text and page-header nodes, is a measure_duration; the scan
                		// reads item(t-1) and looks back at most 99 nodes, so a righthand must not
                		// be the first child of its measure.
                		String right2  = righthand_list.item(t-1).getNodeName();
                		if (righthand_list.item(t-1).getNodeName().equals("#text")
                		|| righthand_list.item(t-1).getNodeName().equals("page-header")){

                			for(m = 2; m< 100; m++ ){
                				right2  = righthand_list.item(t-m).getNodeName();
                				if( ! right2.equals("#text")
                				&&  ! right2.equals("page-header") )	break;
                			}

                		}


      				if( right2.equals("measure_duration")){
      					// id restarts at 0 for each measure: the first counted righthand gets 1,
      					// the second 2; the lefthand branch reuses the latest value without
      					// incrementing it.
      					id++;
						String id_num ="";
						String sym ="";
						String sym0 ="";

						// The position is converted digit by digit, so id 10 gives DicConv('1')
						// followed by DicConv('0').
						String st_id =  Integer.toString(id);
              		    int n = 0;
                          for(int len=0,length=st_id.length(); len < length; len++ ){
                        	String num  = String.valueOf(st_id.charAt(len));
                          	id_num  = id_num  + mdc.Multi_DicConv(num);
                          }

                          n =0;
                          String symbol = "";
                          symbol = ((Element) righthand).getAttribute("symbol");
                          // A symbol that is only '80' is treated as empty, so it adds nothing to
                          // either half.
                          if(symbol.equals("80")) symbol="";

                          // Splits the symbol into two-character codes: everything before the
                          // first '05', '07' or '04' goes to sym, that code and the rest go to
                          // sym0; '808005431122' gives sym '8080' and sym0 '05431122'. The symbol
                          // must have even length because charAt(len+1) is read at every even len.
                          for(int len=0,sy_len=symbol.length(); len < sy_len; len=len+2 ){
                        	String cod = "";
                            String sym1 = String.valueOf(symbol.charAt(len));
                            String sym2 = String.valueOf(symbol.charAt(len+1));
                        	cod = sym1 + sym2;
                          	if( cod.equals("05")|| cod.equals("07") || cod.equals("04")) n=1;
                          	if( n == 0 ) sym  = sym  + sym1 + sym2;
                          	else         sym0 = sym0 + sym1 + sym2;
                          }

                          // Dummy righthands keep their symbol but still get multi '4' below.
                          if( ! ((Element) righthand).getAttribute("type").equals("dummy")){
                          	String sadd = "";
                          	// sadd is the tail of symbol0 after its last '80'; for '2280800543'
                          	// the last '80' is at index 4, so sadd starts at 6 and is '0543'. With
                          	// no '80', lastIndexOf gives -1 and snum is 1.
                          	String slast = ((Element) righthand).getAttribute("symbol0");
                          	int snum = slast.lastIndexOf("80")+2;
                          	if( snum < slast.length() )
                          		sadd = slast.substring(snum);

                              // Only a leading '0543' is cut from the tail; the new symbol is sym,
                              // '4347', the number codes, '40', then sym0 and sadd, so the number
                              // sits just before the first '05'/'07'/'04' code.
                              if( sadd.length() > 3 && sadd.substring(0,4).equals("0543") )
                              	   sadd = sadd.substring(4);

                        	((Element) righthand).setAttribute("symbol",sym + "4347" + id_num + "40" + sym0 + sadd );
                          }

                          ((Element) righthand).setAttribute("multi",Integer.toString(4));


      				}
      			}

			// A non-dummy lefthand scans back past whitespace text, page-header and CR nodes; it
			// gets a marker only when that node is a righthand, using the id of the latest counted
			// righthand.
			if( righthand.getNodeName().equals("lefthand") &&
				! ((Element) righthand).getAttribute("type").equals("dummy")){


				  				String right2  = righthand_list.item(t-1).getNodeName();
				  				m  =1;
                                if (right2.equals("#text")
                                 || right2.equals("page-header")
                                 || right2.equals("CR") ) {

                        			for(m = 2; m< 100; m++ ){
                        				right2  = righthand_list.item(t-m).getNodeName();
                        				if( ! right2.equals("#text")
                        				&&  ! right2.equals("page-header")
                        				&&  ! right2.equals("CR")	 )	break;
                                    }
                        		}
                            // post_righthand is the righthand just found; its type decides below
                            // whether this lefthand carries the number itself or padding.
                            Node post_righthand = righthand_list.item(t-m);
				  				if( right2.equals("righthand")){

                                          String id_num ="";
                                          String sym ="";
                                          String sym0 ="";

                        				String st_id =  Integer.toString(id);
                        		        int n = 0;
                                          for(int len=0,length=st_id.length(); len < length; len++ ){

                                        	String num  = String.valueOf(st_id.charAt(len));
                                          	id_num  = id_num  + mdc.Multi_DicConv(num);
                                          }

                                          n =0;
                                          String symbol = "";
                                          symbol = ((Element) righthand).getAttribute("symbol");
                                          // On this side only '05' and '07' start sym0; a '04'
                                          // stays in sym, unlike the righthand branch.
                                          for(int len=0,sy_len=symbol.length(); len < sy_len; len=len+2 ){
                                        	String cod = "";
                                            String sym1 = String.valueOf(symbol.charAt(len));
                                            String sym2 = String.valueOf(symbol.charAt(len+1));
                                        	cod = sym1 + sym2;
                                          	if( cod.equals("05")|| cod.equals("07")) n=1;
                                          	if( n == 0 ) sym  = sym  + sym1 + sym2;
                                          	else         sym0 = sym0 + sym1 + sym2;
                                          }
                                          // sp is three '80' codes plus one per digit of id, so id
                                          // 12 gives '8080808080'; it replaces the number marker
                                          // when the righthand above is not a dummy.
                                          String sp = "808080";
                                          for( int ii=0; ii < String.valueOf(id).length(); ii++ ){
                                          	sp =  sp + "80";
                                          }



                          				String sadd = "";
                          				String slast = ((Element) righthand).getAttribute("symbol0");
                          				int snum = slast.lastIndexOf("80")+2;
                          				if(        snum < slast.length() )
                          					sadd = slast.substring(snum);

                        				 // Here a leading '0743' is cut from the tail instead of
                        				 // '0543'.
                        				 if( sadd.length() > 3 && sadd.substring(0,4).equals("0743") )
                        				 	sadd = sadd.substring(4);

                        				// If the matching righthand is a dummy, the lefthand shows
                        				// the number marker itself; otherwise it gets sp.
                        				if( ((Element) post_righthand).getAttribute("type").equals("dummy")){

                                        	((Element) righthand).setAttribute("symbol",sym + "4347" + id_num + "40"  + sym0 + sadd );

                        				} else
                                        	((Element) righthand).setAttribute("symbol",sym + sp + sym0 + sadd );

                         				((Element) righthand).setAttribute("multi",Integer.toString(4));
				  				}
				  			}
			}


			}

	}


	/**
	 * MultiPart_AbrrName :マルチパート処理、小節内演算記号脇へのパート譜名略称貼り付け処理
	 *     @param  xmldoc :MUdtoSystem変換後のＸＭＬドキュメント
	 *     @param  parm   :処理パラメータ保持クラス
	 */
public void  MultiPart_AbrrName(Document xmldoc,exec_paramter parm ){


	Multi_DicHarmony mdc = new Multi_DicHarmony();

	// AbrrName 0 selects plain numbering, which MultiPart_Number does alone.
	if( parm.AbrrName == 0 ){
		MultiPart_Number(xmldoc,parm);
		return;
	}
			//part-listから読み取り時、リスト作成失敗時はpart-name連番仕様に切り替え
	NodeList part_lists = xmldoc.getElementsByTagName("part-list");
	if( part_lists.getLength() < 1 ){
		MultiPart_Number(xmldoc,parm);
		return;
	}


	NodeList ab_names = ((Element) part_lists.item(0)).getElementsByTagName("part-abbreviation");

	NodeList pa_names = ((Element) part_lists.item(0)).getElementsByTagName("part-name");

	// Labels are used only when the part-list holds as many part-abbreviation as part-name
	// elements; otherwise AbrrName is cleared in the shared parameters, so later readers of that
	// flag see numbering mode.
	if( ab_names.getLength() != pa_names.getLength() ){
		parm.AbrrName = 0;
		MultiPart_Number(xmldoc,parm);
		return;
	}



	// One shortened label per part-name in part-list order; entry id-1 belongs to the id-th
	// counted righthand of a measure.
	String[] abb_s_name = GetPartAbbrList(part_lists.item(0));




	    	NodeList measure_list = xmldoc.getElementsByTagName("measure");
			for (int i =0; i< measure_list.getLength(); i++){


				Node measure = measure_list.item(i);
      			NodeList righthand_list = measure.getChildNodes();


/*右手*/
				int id =0;
				int m  =1;
				for(int t = 0; t < righthand_list.getLength(); t++){

					Node righthand = righthand_list.item(t);
					String right1 = righthand.getNodeName();

					if( right1.equals("righthand") ){

                		String right2  = righthand_list.item(t-1).getNodeName();
                		if (righthand_list.item(t-1).getNodeName().equals("#text")
                		|| righthand_list.item(t-1).getNodeName().equals("page-header")){

                			for(m = 2; m< 100; m++ ){
                				right2  = righthand_list.item(t-m).getNodeName();
                				if( ! right2.equals("#text")
                				&&  ! right2.equals("page-header") )	break;
                			}

                		}
      				if( right2.equals("measure_duration")){
      					id++;
						String id_num ="";
						String sym ="";
						String sym0 ="";

						// The walk matches MultiPart_Number, but the marker is '43' followed by
						// the Multi_NameWithoutSP codes of the label, with no '47' and no closing
						// '40'; id must not exceed the number of labels.
						String st_id =  abb_s_name[id-1];

              		    int n = 0;
                          for(int len=0,length=st_id.length(); len < length; len++ ){

                        	String num  = String.valueOf(st_id.charAt(len));
                          	id_num   = id_num  + mdc.Multi_NameWithoutSP(num);
                          }



                          n =0;
                          String symbol = "";
                          symbol = ((Element) righthand).getAttribute("symbol");
                          if(symbol.equals("80")) symbol="";


                          for(int len=0,sy_len=symbol.length(); len < sy_len; len=len+2 ){
                        	String cod = "";
                            String sym1 = String.valueOf(symbol.charAt(len));
                            String sym2 = String.valueOf(symbol.charAt(len+1));
                        	cod = sym1 + sym2;
                          	if( cod.equals("05")|| cod.equals("07") || cod.equals("04")) n=1;
                          	if( n == 0 ) sym  = sym  + sym1 + sym2;
                          	else         sym0 = sym0 + sym1 + sym2;
                          }
                          if( ! ((Element) righthand).getAttribute("type").equals("dummy")){

                          	String sadd = "";
                          	String slast = ((Element) righthand).getAttribute("symbol0");
                          	int snum = slast.lastIndexOf("80")+2;
                          	if( snum < slast.length() )
                          		  sadd = slast.substring(snum);

                             if( sadd.length() > 3 && sadd.substring(0,4).equals("0543") )
                             	sadd = sadd.substring(4);

                        	  ((Element) righthand).setAttribute("symbol",sym + "43" + id_num  + sym0 + sadd );
                          }

                          ((Element) righthand).setAttribute("multi",Integer.toString(4));


      				}
				}

				  if( righthand.getNodeName().equals("lefthand") &&
				  ! ((Element) righthand).getAttribute("type").equals("dummy")){


				  				String right2  = righthand_list.item(t-1).getNodeName();
				  				m  =1;
                                if (right2.equals("#text")
                                 || right2.equals("page-header")
                                 || right2.equals("CR") ) {

                        			for(m = 2; m< 100; m++ ){
                        				right2  = righthand_list.item(t-m).getNodeName();
                        				if( ! right2.equals("#text")
                        				&&  ! right2.equals("page-header")
                        				&&  ! right2.equals("CR")	 )	break;
                                    }
                        		}
                                Node post_righthand = righthand_list.item(t-m);


				  				if( right2.equals("righthand")){

                                          String id_num ="";
                                          String sym ="";
                                          String sym0 ="";

                        				// Uses the label of the latest counted righthand, so a
                        				// righthand must already have been counted in this measure
                        				// (id at least 1).
                        				String st_id =  abb_s_name[id-1];

                        		        int n = 0;
                                          for(int len=0,length=st_id.length(); len < length; len++ ){

                                        	String num  = String.valueOf(st_id.charAt(len));
                                          	id_num  = id_num  + mdc.Multi_NameWithoutSP(num);
                                          }


                                          n =0;
                                          String symbol = "";
                                          symbol = ((Element) righthand).getAttribute("symbol");
                                          for(int len=0,sy_len=symbol.length(); len < sy_len; len=len+2 ){
                                        	String cod = "";
                                            String sym1 = String.valueOf(symbol.charAt(len));
                                            String sym2 = String.valueOf(symbol.charAt(len+1));
                                        	cod = sym1 + sym2;
                                          	if( cod.equals("05") || cod.equals("07")) n=1;
                                          	if( n == 0 ) sym  = sym  + sym1 + sym2;
                                          	else         sym0 = sym0 + sym1 + sym2;
                                          }
                                          // Padding length still follows the digit count of id,
                                          // not the label length.
                                          String sp = "808080";
                                          for( int ii=0; ii < String.valueOf(id).length(); ii++ ){
                                          	sp =  sp + "80";
                                          }

                          				String sadd = "";
                          				String slast = ((Element) righthand).getAttribute("symbol0");
                          				int snum = slast.lastIndexOf("80")+2;
                          				if(        snum < slast.length() )
                          					sadd = slast.substring(snum);

                              				 if( sadd.length() > 3 && sadd.substring(0,4).equals("0743") )
                              			    	 sadd = sadd.substring(4);


                        				if( ((Element) post_righthand).getAttribute("type").equals("dummy")){

                                        	((Element) righthand).setAttribute("symbol",sym + "43" + id_num  + sym0 + sadd );

                        				} else
                                        	((Element) righthand).setAttribute("symbol",sym + sp       + sym0 + sadd );

                         				((Element) righthand).setAttribute("multi",Integer.toString(4));
				  				}
				  			}
					}



			}

	}






 /**
  * Builds one short label per part-name below the given node: the text of the first
  * part-abbreviation under the part-name's parent, or the part-name text with '.' appended, then
  * shortened by the two passes below.
  */
 private String[]  GetPartAbbrList(Node node){


	                            //part-nameから略称リスト作成
	NodeList part_names = ((Element) node).getElementsByTagName("part-name");
	int a_num = part_names.getLength();
 	String[] abb_s_name =  new String[a_num];

	for(int a=0; a < a_num; a++ ){
		Node part_name = part_names.item(a);

		NodeList abb_names = ((Element) part_name.getParentNode()).getElementsByTagName("part-abbreviation");

		String s = "";

		// A missing text child throws NullPointerException, which is caught so the label stays
		// empty.
		try {
			if( abb_names.getLength() > 0 ){

		            s = abb_names.item(0).getFirstChild().getNodeValue();
				        }
			else 	s =  part_name.getFirstChild().getNodeValue() + ".";
		}
		catch(NullPointerException e){}

		// Spaces are removed from index snum-3 down to 1, so the first character and the last two
		// are kept; 'Alto Sax' loses the space at index 4 and becomes 'AltoSax'. Walking downward
		// keeps the lower indices valid after each removal.
		int snum = s.length();
   		boolean pre_dot = false;
		int p = 0;

				    // 先頭と末尾２文字を除く範囲の半角スペースを削除

   		for( int i=snum-3 ; i > 0; i-- )
           	if( s.substring(i,i+1).equals(" ")){
           		s = s.substring(0,i) +	s.substring(i+1);
           	}


					  // ６文字未満になるまで、先頭とピリオド・スペース直後以外の文字を削除

    		snum = s.length();
    		// Deletes the character at 1+p unless it is '.' or ' ' or directly follows one; p
    		// moves past kept characters, and at most snum-1 steps run. 'AltoSax' loses 'l' giving
    		// 'AtoSax', then 't' giving 'AoSax', whose five characters end the loop.
    		for( int i=1 ; i < snum; i++ ){
    			if( s.length() < 6 	) 	break;
    			if( !s.substring(1+p,2+p).equals(".") && !s.substring(1+p,2+p).equals(" ")){
		   				if( pre_dot 	  == false )
						 	s = s.substring(0,1+p) + s.substring(2+p);  //削除
		   				else
		   			       p = p + 1;
					pre_dot  = false;
		   		}					  //点・スペース発見グループ
					else {
						p = p + 1;
						pre_dot  = true;
					}

    		 }

    		// A label already under six characters leaves the shortening pass unchanged.
    		abb_s_name[a] = s;
      }

		return abb_s_name;

}


	/**
	 * MultiPart_Arrange  :マルチパート処理、譜面マージ処理
	 *     @param  xmldoc :MUdtoSystem変換後のＸＭＬドキュメント
	 *     @param  parm   :処理パラメータ保持クラス
	 */
 	public void  MultiPart_Arrange(Document xmldoc,exec_paramter parm ){



		// part_list is live, so removing a part below shrinks it and shifts later parts down by
		// one.
		NodeList part_list = xmldoc.getElementsByTagName("part");


			// 一小節目一段譜対応処理
		Node part_x = part_list.item(0);
		Node CR_x = ((Element) part_x).getElementsByTagName("CR").item(0);


		for (int i =0; i< part_list.getLength(); i++){

      	    Node part = part_list.item(i);
			NodeList CR_list = ((Element) part).getElementsByTagName("CR");
			Node handR = ((Element) part).getElementsByTagName("righthand").item(0);
			Node handL = ((Element) part).getElementsByTagName("lefthand").item(0);


			// In any part whose first lefthand or first righthand is a dummy, every CR symbol
			// except a bare '81' gets '8080' appended; each part must contain at least one
			// righthand and one lefthand.
			if ( ((Element) handL).getAttribute("type").equals("dummy") ||
				 ((Element) handR).getAttribute("type").equals("dummy") ) {

				for ( int l = 0; l < CR_list.getLength(); l++ ){

					Node CR = CR_list.item(l);
					String CR_symbol = ((Element) CR).getAttribute("symbol");

					if (! CR_symbol.equals("81")){
						((Element) CR).setAttribute("symbol",CR_symbol + "8080");
					}
				}

			}


		}




			// The update step leaves i at 1, and each pass empties part 1 into part 0 and removes
			// it, so the loop ends when one part remains; with three parts, part 1 is merged, the
			// former part 2 moves to index 1 and is merged next.
			for (int i =1; i < part_list.getLength(); i--,i++ ){    /* 総譜*/



      		Node part = part_list.item(1);
      		NodeList measure_list = ((Element) part).getElementsByTagName("measure");
      		// Measures are paired by index, so part 0 must have at least as many measures as each
      		// part merged into it.
      		NodeList measure1_list = ((Element) part_list.item(0)).getElementsByTagName("measure");
			// Lyrics in the part being merged decide whether '0440' is added to the first
			// righthand below.
			NodeList lyric_list = ((Element) part).getElementsByTagName("lyric");

			Node measure1, measure;

			for (int t =0 ; t < measure_list.getLength(); t++){

				measure = measure_list.item(t);
				measure1 = measure1_list.item(t);

              	NodeList righthand_list = measure.getChildNodes();
				NodeList lefthand_list  = ((Element) measure).getElementsByTagName("lefthand");
				// left is the measure's first lefthand and right starts as its first child node;
				// both steer how the first hand is rewritten.
				Node left = lefthand_list.item(0);
				Node right = righthand_list.item(0);
              	// m becomes 1 once the first righthand or lefthand of the measure is rewritten, so
              	// only that one node changes.
              	int m= 0;

				// The update step leaves n at 0 and each pass moves child 0 out, so the live child
				// list shrinks until the measure is empty; every child, text nodes included, moves
				// in order.
				for (int n =0 ; n < righthand_list.getLength(); n--,n++){
      				Node righthand = righthand_list.item(n);

          		if( righthand.getNodeName().equals("righthand") && m == 0){
          			right = righthand;
					// The first righthand's new symbol starts with one '80' per two characters
					// before its first '05' when left has content and is not a dummy, otherwise
					// before its first '80'; a missing code gives no indent. '80800543' gives
					// space 4 and indent '8080'.
					int space  = 0;
					String indent  = "";

                      	String righthand_symbol = "";
							righthand_symbol = ((Element) righthand).getAttribute("symbol");



                       		   if( left.getFirstChild() != null
                                 && ! ((Element) left).getAttribute("type").equals("dummy") ) {
                                     if ( left.getFirstChild() != null )
                               			 space = righthand_symbol.indexOf("05");
                                 }
                              	else space =    righthand_symbol.indexOf("80");

                                  if( space < 0 ) space = 0;
                            // g steps by two while below space, so an odd offset rounds up: space
                            // 5 gives three codes.
                            for( int g = 0; g < space; g=g+2)
                       				 indent  =  indent  + "80";


                       		   // A non-dummy righthand becomes the indent plus '80' when left is a
                       		   // dummy and plus '0543' otherwise; a dummy righthand keeps its
                       		   // symbol.
                       		   if( ! ((Element) right).getAttribute("type").equals("dummy") ) {


                       			    if( ((Element) left).getAttribute("type").equals("dummy"))
							((Element) righthand).setAttribute("symbol",indent + "80");
                                  else
							((Element) righthand).setAttribute("symbol",indent + "0543");


			                   	   righthand_symbol = ((Element) righthand).getAttribute("symbol");
								   // '0440' is added only when the merged part has lyrics and
								   // lyric_selection is 1.
								   if ( lyric_list.getLength()!=0 && parm.lyric_selection == 1)
			                   	   		((Element) righthand).setAttribute("symbol",righthand_symbol + "0440");

          					m = 1;
          				}

			             }


          		// When a lefthand comes before any righthand it is the node rewritten, indenting
          		// to its first '07' when right has content and is not a dummy and left has
          		// content.
          		if( righthand.getNodeName().equals("lefthand") && m == 0){
                       	String righthand_symbol = "";
					String indent  = "";
					int space  = 0;

								righthand_symbol = ((Element) righthand).getAttribute("symbol");

                     	   if( right.getFirstChild() != null
                              && ! ((Element) right).getAttribute("type").equals("dummy") ) {
                                  if ( left.getFirstChild() != null )
                           			space = righthand_symbol.indexOf("07");
                              }
                           	else space =    righthand_symbol.indexOf("80");


                               if( space < 0 ) space = 0;
                         for( int g = 0; g < space; g=g+2)
                    				indent  =  indent  + "80";


                      	// The dummy check reads left, the measure's first lefthand; the symbol
                      	// ends in '80' when right is a dummy and '0743' otherwise.
                      	if( ! ((Element) left).getAttribute("type").equals("dummy") ) {


                      			if( ((Element) right).getAttribute("type").equals("dummy"))
	 			     ((Element) righthand).setAttribute("symbol",indent + "80");
                    	       else
	 			     ((Element) righthand).setAttribute("symbol",indent + "0743");


			                   	 righthand_symbol = ((Element) righthand).getAttribute("symbol");


					// On this side the lyric suffix also needs right to be a dummy.
					if (lyric_list.getLength()!=0 && parm.lyric_selection == 1 &&
							((Element) right).getAttribute("type").equals("dummy"))
			                   	 ((Element) righthand).setAttribute("symbol",righthand_symbol + "0440");


          					m = 1;
          				}

          		}






				// The node is appended after the existing children of the paired measure in part
				// 0.
				righthand.getParentNode().removeChild(righthand);
				measure1.appendChild(righthand);
				}


			}
			// Removing the emptied part brings the next part to index 1 for the following pass.
			part.getParentNode().removeChild(part);
		}





	}




	/**
	 * MultiPart          :マルチパート処理
	 *     @param  xmldoc :MUdtoSystem変換後のＸＭＬドキュメント
	 *     @param  parm   :処理パラメータ保持クラス
	 */
public void  MultiPart(Document xmldoc,exec_paramter parm){

		StructureChange sc = new StructureChange();


    // j stays 1 for a single-part document, so neither the merge passes nor empty-part removal run
    // for it.
    int j=1;
	NodeList part_list = xmldoc.getElementsByTagName("part"); //,MusicXML規格
	if ( part_list.getLength() != 1 ){            //,2:パート譜が１つのみの場合、処理しない

	j = parm.multipart_selection;

	// Selection 0 leaves parts separate; any other value merges them, sets the part-name symbols
	// and then numbers or labels each part's segment in the merged measures, in that order.
	if(j == 0){                                 //,3:「処理しない」場合

			 MultiPart_Solo(xmldoc,parm);


	}else{									//,5:処理選択肢「合わせ」.

		MultiPart_Arrange(xmldoc,parm);

        if( parm.TempOutPut != 0 ){
      		sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart1.xml", xmldoc);
        }


		MultiPart_Name(xmldoc, parm);


        if( parm.TempOutPut != 0 ){
      		sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart2.xml", xmldoc);
        }


		MultiPart_AbrrName(xmldoc, parm);


        if( parm.TempOutPut != 0 ){
      		sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart3.xml", xmldoc);
        }

	}


	// Empty-part removal runs only for selection 3, after the merge passes.
	if( j ==3 ) {
		EmptyPartRemoval  epr = new EmptyPartRemoval();
		epr.RmoveEmptyParts( xmldoc, parm  );
	}



    if( parm.TempOutPut != 0 ){
      		sc.OutputFile(exec_paramter.dirpath + "temp_m13after_Multipart.xml", xmldoc);
    }



	}

}


  /**
   * Lyric_Word 歌詞処理
   * 		 　@param  xmldoc :MusicXMLファイルのＸＭＬドキュメント
   *         @param  parm   :処理パラメータ保持クラス
   */
	public void  Lyric_Word(Document xmldoc,exec_paramter parm){

 		Multi_DicHarmony mdc = new Multi_DicHarmony();

		// parara holds the last Multi_para class for the whole part across measures; when a
		// character's class differs, '44' (class 0) or '30' (class 1) is emitted first, so each
		// switch is marked once.
		NodeList part_list = xmldoc.getElementsByTagName("part");

		for(int l=0 ; l < part_list.getLength(); l++){

      		int parara  =0;
      		int parara1 =0;

	  	    Node part = part_list.item(l);
      		NodeList measure_list = ((Element) part).getElementsByTagName("measure");


			for (int k =0 ; k < measure_list.getLength(); k++){

				// Widths count characters of the code strings: width is the running line length of
				// the current verse, width_r the current placeholder symbol, width_l that
				// placeholder's lyrics, width_c the indent carried by a break.
				int  width = 0;
				int  width_r = 0;
				int  width_c = 0;
				int  width_all = 0;
				int  numnum = 0;
				int  number = 1;


      			Node measure = measure_list.item(k);

				NodeList lyric_righthand_list = ((Element) measure).getElementsByTagName("lyric_righthand");
				NodeList lyric_lefthand_list = ((Element) measure).getElementsByTagName("lyric_lefthand");


				// Right-side lyrics are encoded when lyric_selection is 1 or 3.
				if( parm.lyric_selection == 1 || parm.lyric_selection == 3 ){


					for (int n =0 ; n < lyric_righthand_list.getLength(); n++){
						// numnum counts placeholders since the last break; the per-lyric break
						// below fires only for the first of them.
						numnum++;

                  		Node lyric_righthand = lyric_righthand_list.item(n);
						NodeList lyric_list = ((Element) lyric_righthand).getElementsByTagName("lyric");

						String symbol = ((Element) lyric_righthand).getAttribute("symbol");
						// The placeholder symbol set by Lyric_Symbol starts the line width.
						width_r = symbol.length();
						width   = width + symbol.length();
						int width_l = 0;

                	for (int i = 0;i < lyric_list.getLength();i++){

						String mark1 = "06";
						String mark2 = "60";
						String words = "";
						String word  = "";
						int    sha   = 1;

           			Node   lyric = lyric_list.item(i);

						// A lyric whose number differs from the current verse restarts width at 0;
						// the number attribute must parse as an integer.
						int nn = Integer.parseInt(((Element) lyric).getAttribute("number"));
						if ( number!= nn ) {
							width = 0;
							number = nn;
						}


           				NodeList text = ((Element) lyric).getElementsByTagName("text");
						String text_value="";
						// A lyric with no text element is encoded with no characters and ends up
						// as '0660' after wrapping.
						if( text.getLength()!=0 ) {
           					text_value = text.item(0).getFirstChild().getNodeValue();

			                int length=text_value.length();
          				// A one-character lyric is encoded alone and never wrapped in '06'...'60'.
          				if (length == 1) {
                      		word   = String.valueOf( text_value.charAt(0));

							parara1 = Integer.parseInt(mdc.Multi_para(word));

							if(parara != parara1){
								parara = parara1;
								if(parara == 0) words +="44";
								if(parara == 1) words +="30";
							}

							words = words + mdc.Multi_Name(word);

            		}else{
                         	// word holds the next character as a look-ahead; at the last index it
                         	// keeps its previous value.
                         	for (int len=0; len < length; len++){
                            if ( len != length-1 )
							word  = String.valueOf(text_value.charAt(len+1));

                        	String word1 = String.valueOf(text_value.charAt(len));

                        	// When the next character is one of these small kana, the pair is
                        	// looked up as one Multi_Name entry, len++ skips the look-ahead, and
                        	// sha 2 marks the lyric so no wrapper is added.
                        	if(word.equals("ゃ")||word.equals("ゅ")||word.equals("ょ")||
                        		  word.equals("ァ")||word.equals("ゥ")||word.equals("ェ")||word.equals("ォ")||word.equals("ィ")){

                          		word = word1 + word;


								parara1 = Integer.parseInt(mdc.Multi_para(word1));


								if( parara != parara1 ){
									parara = parara1;
									if(parara == 0) words +="44";
									if(parara == 1) words +="30";
								}


									words = words + mdc.Multi_Name(word);

                          		word = "";

                          		len++;
                          		sha = 2;

							}
							else	{


								parara1 = Integer.parseInt(mdc.Multi_para(word1));


								if( parara != parara1 ){
									parara = parara1;
												if(parara == 0) words +="44";
												if(parara == 1) words +="30";
				                         }



								words = words + mdc.Multi_Name(word1);
								   			}
                        	   			}
                         }

				 // Multi-character lyrics get '06' before and '60' after unless a pair was
				 // combined.
				 if (length == 1 || sha ==2 ){
           		         ((Element) lyric).setAttribute("symbol", words);
				 }else{
					words = mark1 + words +mark2;
           		        ((Element) lyric).setAttribute("symbol", words);
				 }


						width   = width + words.length();
              				width_l = width_l + words.length();
						width_all = width_r + width_l + width_c;

						// When the running width passes twice page_width (64 characters for
						// page_width 32) at the first placeholder since a break, a CR1 with '2081'
						// and one '80' per two characters of the measure's first placeholder
						// symbol goes before this lyric inside the placeholder.
						if( width_all > parm.page_width*2 && numnum ==1){
							String symbol_l = "";
							String symbol_l2 = ((Element) (lyric_righthand_list.item(0))).getAttribute("symbol");
							for( int m = 0; m < symbol_l2.length(); m=m+2 ){
								symbol_l = symbol_l + "80";
							}




							Node CR = xmldoc.createElement("CR1");
							((Element) CR).setAttribute("symbol","2081" + symbol_l );
							lyric.getParentNode().insertBefore(CR,lyric_list.item(i));

                				width    = symbol_l.length();
              	            width_r  = 0;
                				width_l  = 0;
                			width_all = 0;
                			width_c  = symbol_l.length();
							// i-- re-encodes the same lyric with the reset widths; CR1 is not a
							// lyric, so the live lyric list is unchanged, and parara already
							// matches, so no class prefix is added again.
							i--;

						}
				}
					}

						// After a placeholder's lyrics, a verse width over the limit puts a CR1
						// with '81' and one '80' fewer before the placeholder; n-- re-encodes that
						// placeholder and numnum 0 lets its first lyric break again.
						if( width > parm.page_width*2 ){
							String symbol_l = "";
							String symbol_l2 = ((Element) (lyric_righthand_list.item(0))).getAttribute("symbol");
							for( int m = 0; m < symbol_l2.length()-2; m=m+2 ){
								symbol_l = symbol_l + "80";
							}

							Node CR = xmldoc.createElement("CR1");
							((Element) CR).setAttribute("symbol","81" + symbol_l );
							lyric_righthand.getParentNode().insertBefore(CR,lyric_righthand_list.item(n));

              				width   = symbol_l.length();
              	             		width_r = 0;
              				width_c = symbol_l.length();
							n--;
							numnum =0;

						}
					}
				}


				// Widths and the verse number restart for the left side; parara carries over.
				width     = 0;
				width_r   = 0;
				width_c   = 0;
				width_all = 0;
				numnum    = 0;
				number    = 1;



				// Left-side lyrics follow the same steps for lyric_selection 2 or 3.
				if( parm.lyric_selection == 2 || parm.lyric_selection == 3 ){
					for (int n =0 ; n < lyric_lefthand_list.getLength(); n++){
					numnum++;

                  		Node lyric_lefthand = lyric_lefthand_list.item(n);
						NodeList lyric_list = ((Element) lyric_lefthand).getElementsByTagName("lyric");

						String symbol = ((Element) lyric_lefthand).getAttribute("symbol");
						width_r = symbol.length();
						width   = width + symbol.length();
						int width_l = 0;
					for (int i =0;i < lyric_list.getLength();i++){

						String mark1 = "06";
						String mark2 = "60";
						String words = "";
						String word  = "";
						int    sha   = 1;

           				Node lyric = lyric_list.item(i);

						int nn = Integer.parseInt(((Element) lyric).getAttribute("number"));
						if ( number!= nn ) {
							width = 0;
							number = nn;
						}

           				NodeList text = ((Element) lyric).getElementsByTagName("text");
           				// Unlike the right side, every lyric here must have a text element with a
           				// child.
           				String text_value = text.item(0).getFirstChild().getNodeValue();

         				int length=text_value.length();
          					if (length == 1) {
                      				word   = String.valueOf( text_value.charAt(0));



								parara1 = Integer.parseInt(mdc.Multi_para(word));

								if( parara != parara1 ){
									parara  = parara1;
									if(parara == 0 ) words =  words  + "44";
									if(parara == 1 ) words = words + "30";
								}


								words = words + mdc.Multi_Name(word);


            			}else{
                         	for (int len=0; len < length; len++){
                            if ( len != length-1 )
							word  = String.valueOf(text_value.charAt(len+1));

                        	String word1 = String.valueOf(text_value.charAt(len));

                        	if(word.equals("ゃ")||word.equals("ゅ")||word.equals("ょ")||
                        		  word.equals("ァ")||word.equals("ゥ")||word.equals("ェ")||word.equals("ォ")||word.equals("ィ")){

                          		word = word1 + word;


								parara1 = Integer.parseInt(mdc.Multi_para(word1));

								if( parara != parara1 ){
									parara  =parara1;
									if(parara == 0) words +="44";
									if(parara == 1) words +="30";
								}



									words = words + mdc.Multi_Name(word);

                          		word = "";

                          		len++;
                          		sha = 2;

							}
							else	{


								parara1 = Integer.parseInt(mdc.Multi_para(word1));

								if( parara != parara1 ){
									parara = parara1;
									if(parara == 0) words +="44";
									if(parara == 1) words +="30";


				                         }


								words = words + mdc.Multi_Name(word1);
								   			}
                        	   			}
                         }


						if (length == 1 || sha ==2 ){
           		         	((Element) lyric).setAttribute("symbol", words);
						}else{
							words = mark1 + words +mark2;
           		        	((Element) lyric).setAttribute("symbol", words);
						}

						width   = width + words.length();
              				width_l = width_l + words.length();
						width_all = width_r + width_l + width_c;

						if( width_all > parm.page_width*2 && numnum ==1 ){
							String symbol_l  = "";
							String symbol_l2 = ((Element) (lyric_lefthand_list.item(0))).getAttribute("symbol");
							for( int m = 0 ; m < symbol_l2.length(); m=m+2 ){
								symbol_l = symbol_l + "80";
							}

							Node CR = xmldoc.createElement("CR1");
							((Element) CR).setAttribute("symbol","2081" + symbol_l );
							lyric.getParentNode().insertBefore(CR,lyric_list.item(i));

                			width     = symbol_l.length();
              	            width_r   = 0;
                			width_l   = 0;
                			width_all = 0;
                			width_c   = symbol_l.length();

							i--;

						}
					}

						if( width > parm.page_width*2 ){
							String symbol_l  = "";
							String symbol_l2 = ((Element) (lyric_lefthand_list.item(0))).getAttribute("symbol");
							for( int m = 0; m < symbol_l2.length()-2 ; m=m+2 ){
								symbol_l = symbol_l + "80";
							}

							Node CR = xmldoc.createElement("CR1");
							((Element) CR).setAttribute("symbol","81" + symbol_l );
							lyric_lefthand.getParentNode().insertBefore(CR,lyric_lefthand_list.item(n));

              				width     = symbol_l.length();
              	            width_r   = 0;
              				width_c   = symbol_l.length();
							n--;
							numnum    = 0;

						}
					}
				 } //end if

			} //end measure

		} //end of part

	}



  /**
   * hasLyric 歌詞処理
   * 		 　@param  hands :左手もしくは右手ノードのリスト
   *         @return         :歌詞があればTrue,なければFalse
   */
  private boolean hasLyric(NodeList hands) {
			// Returns at the first hand with any lyric descendant; an empty list gives false.
			int num = 0;
			for (int i = 0; i < hands.getLength(); i++) {
				NodeList lyrics = ((Element)hands.item(i)).getElementsByTagName("lyric");
				num += lyrics.getLength();
				if (num != 0) return true;
			}
			return false;
  }


  /**
   * Lyric_Make 歌詞処理
   * 		 　@param  xmldoc :MusicXMLファイルのＸＭＬドキュメント
   *         @param  parm   :処理パラメータ保持クラス
   *         @param  k      :多段構成歌詞の理論最大値
   *         @param  p      :対象パートインデックス
   */
	public void  Lyric_Make(Document xmldoc,exec_paramter parm, int k, int p){

	boolean r_haslyric, l_haslyric;

      // Adds placeholders for verses 1 to k-1 in each measure of part p where either hand has
      // lyrics; Lyric_Symbol later fills them by number and order.
      NodeList part_list = xmldoc.getElementsByTagName("part");

    	Node part = part_list.item(p);
      NodeList measure_list = ((Element) part).getElementsByTagName("measure");


		for (int t =0 ; t < measure_list.getLength(); t++){

      		Node measure = measure_list.item(t);
      		NodeList righthand_list = ((Element) measure).getElementsByTagName("righthand");
      		NodeList lefthand_list = ((Element) measure).getElementsByTagName("lefthand");
      		// A page header that the layout put at the end of the measure stays after the lyric line.
      		Node page_header = "page-header".equals(measure.getLastChild().getNodeName()) ? measure.getLastChild() : null;
	 		r_haslyric = hasLyric(righthand_list);
	 		l_haslyric = hasLyric(lefthand_list);

	 		// Right-hand placeholders take priority: left-hand ones are made only when no
	 		// righthand in the measure has a lyric.
	 		if ( !(!r_haslyric && !l_haslyric) ){

				for (int j =1 ; j < k; j++){

	 				if ( r_haslyric ) {
						if( parm.lyric_selection == 1 || parm.lyric_selection == 3 ){
							for (int n =0 ; n < righthand_list.getLength(); n++){

      							Node righthand = righthand_list.item(n);

										// Dummy righthands get neither a placeholder nor the
										// closing CR, even when last.
										if ( !((Element) righthand).getAttribute("type").equals("dummy")) {


                        					NodeList lyricsR_list = ((Element) righthand).getElementsByTagName("lyric");


          						if( lyricsR_list.getLength() != 0 ){

      								Node lyric_righthand = xmldoc.createElement("lyric_righthand");
      								((Element) lyric_righthand).setAttribute("number", Integer.toString(j));
      								// Right placeholders go before the first lefthand, so they sit
      								// between the hands, or before a closing page header when that lefthand is a
      								// dummy. The measure must contain a lefthand. For each verse,
      								// all placeholders come first and then one CR "81".
      								if(((Element) lefthand_list.item(0)).getAttribute("type").equals("dummy"))
	 							measure.insertBefore(lyric_righthand, page_header);
      								else
      									measure.insertBefore(lyric_righthand,lefthand_list.item(0));


      							}

      							// The CR '81' is added once per verse after the last righthand,
      							// and only when that righthand is not a dummy.
      							if( n == righthand_list.getLength()-1){
      								Node CR = xmldoc.createElement("CR");
      								((Element) CR).setAttribute("symbol","81");


      								if( ((Element) lefthand_list.item(0)).getAttribute("type").equals("dummy"))
      									measure.insertBefore(CR, page_header);
									else
										measure.insertBefore(CR,lefthand_list.item(0));
      							}
							}

      					}
					}
					} else if( parm.lyric_selection == 2 || parm.lyric_selection == 3 ){
						for (int n =0 ; n < lefthand_list.getLength(); n++){
	      					Node lefthand = lefthand_list.item(n);
								NodeList lyricsL_list = ((Element) lefthand).getElementsByTagName("lyric");
						if( lyricsL_list.getLength() != 0 ){
      								Node lyric_lefthand = xmldoc.createElement("lyric_lefthand");
      								((Element) lyric_lefthand).setAttribute("number", Integer.toString(j));
								// Left-hand placeholders and their CR go at the end of the
								// measure, after any closing page header.
								measure.appendChild(lyric_lefthand);
								}
      							// This CR follows the last lefthand whatever its type or lyrics.
      							if( n == lefthand_list.getLength()-1){
      								Node CR = xmldoc.createElement("CR");
      								((Element) CR).setAttribute("symbol","81");
      								measure.appendChild(CR);
      							}
						}

					}

				}
			}

		}

	}


  /**
   * Lyric_Make_Org 歌詞処理
   * 		 　@param  xmldoc :MusicXMLファイルのＸＭＬドキュメント
   *         @param  parm   :処理パラメータ保持クラス
   *         @param  k      :多段構成歌詞の理論最大値
   *         @param  p      :対象パートインデックス
   */
	public void  Lyric_Make_Org(Document xmldoc,exec_paramter parm, int k, int p){

	// Variant of Lyric_Make that checks the whole measure for lyrics and can add placeholders for
	// both hands in one measure.
	NodeList part_list = xmldoc.getElementsByTagName("part");

    	Node part = part_list.item(p);
    	NodeList measure_list = ((Element) part).getElementsByTagName("measure");



		for (int t =0 ; t < measure_list.getLength(); t++){


      	    Node measure = measure_list.item(t);
      	    NodeList righthand_list = ((Element) measure).getElementsByTagName("righthand");
      	    NodeList lefthand_list = ((Element) measure).getElementsByTagName("lefthand");
			NodeList lyrics = ((Element) measure).getElementsByTagName("lyric");


			if( lyrics.getLength() != 0 ){

				for (int j =1 ; j < k; j++){

					if( parm.lyric_selection == 1 || parm.lyric_selection == 3 ){
						for (int n =0 ; n < righthand_list.getLength(); n++){

      						Node righthand = righthand_list.item(n);
      						NodeList lyricsR_list = ((Element) righthand).getElementsByTagName("lyric");


          					if( lyricsR_list.getLength() != 0 ){

      							Node lyric_righthand = xmldoc.createElement("lyric_righthand");
      							((Element) lyric_righthand).setAttribute("number", Integer.toString(j));

      							// When the first lefthand is a dummy, the right placeholder and
      							// its CR are appended to the measure instead.
      							if(((Element) lefthand_list.item(0)).getAttribute("type").equals("dummy"))
	 							measure.appendChild(lyric_righthand);
      							else
      								measure.insertBefore(lyric_righthand,lefthand_list.item(0));

      							// Here the CR is added only when the last righthand itself has
      							// lyrics.
      							if( n == righthand_list.getLength()-1){
      								Node CR = xmldoc.createElement("CR");
      								((Element) CR).setAttribute("symbol","81");

      								if(((Element) lefthand_list.item(0)).getAttribute("type").equals("dummy"))
	 							measure.appendChild(CR);
      								else
      									measure.insertBefore(CR,lefthand_list.item(0));
      							}
      						}

      					}
					}

					if( parm.lyric_selection == 2 || parm.lyric_selection == 3 ){
						for (int n =0 ; n < lefthand_list.getLength(); n++){
      						Node lefthand = lefthand_list.item(n);
							NodeList lyricsL_list = ((Element) lefthand).getElementsByTagName("lyric");
							if( lyricsL_list.getLength() != 0 ){
      	 							Node lyric_lefthand = xmldoc.createElement("lyric_lefthand");
      								((Element) lyric_lefthand).setAttribute("number", Integer.toString(j));

      								measure.appendChild(lyric_lefthand);


      							if( n == lefthand_list.getLength()-1){
      								Node CR = xmldoc.createElement("CR");
      								((Element) CR).setAttribute("symbol","81");
      								measure.appendChild(CR);
      							}
	 						}

						}

					}

				}
			}

		}

	}


  /**
   * Lyric_Symbol 歌詞処理
   * 		 　@param  xmldoc :MusicXMLファイルのＸＭＬドキュメント
   *         @param  parm   :処理パラメータ保持クラス
   *         @param  k      :多段構成歌詞の理論最大値
   *         @param  p      :対象パートインデックス
   */
	public void  Lyric_Symbol(Document xmldoc,exec_paramter parm, int k, int p){


	NodeList part_list = xmldoc.getElementsByTagName("part");

    	Node part = part_list.item(p);
    	NodeList measure_list = ((Element) part).getElementsByTagName("measure");


    		for (int t =0 ; t < measure_list.getLength(); t++){


      				Node measure = measure_list.item(t);
      				NodeList righthand_list = ((Element) measure).getElementsByTagName("righthand");
      				NodeList lefthand_list = ((Element) measure).getElementsByTagName("lefthand");

      				// For each verse j, the h-th placeholder numbered j is paired with the h-th
      				// righthand of the measure, dummies counted; the number attribute must be an
      				// integer.
      				for (int j =1 ; j < k; j++){

						int h = 0;

    						NodeList lyric_righthand_list = ((Element) measure).getElementsByTagName("lyric_righthand");

						for (int n =0 ; n < lyric_righthand_list.getLength() &&
										  lyric_righthand_list.getLength() !=0  ; n++){

						if( Integer.parseInt(((Element) lyric_righthand_list.item(n)).getAttribute("number")) == j ){

              				Node righthand = righthand_list.item(h);
              				Node lyric_righthand = lyric_righthand_list.item(n);

							// The placeholder first copies the hand symbol; only the first
							// placeholder of each verse is replaced by padding.
							String symbol = ((Element)(righthand)).getAttribute("symbol");

							((Element) lyric_righthand).setAttribute("symbol", symbol);

							// For the first pair, verse 1 appends '0440' to the hand and gives the
							// placeholder one '80' per two hand characters, then '8080' and
							// '0660'. Hand '1234' becomes '12340440' with placeholder
							// '808080800660'; verse 2 reads the eight-character hand and gets the
							// same '808080800660'.
							if (h==0){
								if(j==1)
									((Element) righthand).setAttribute("symbol",symbol + "0440"    );

								int l=symbol.length();
								symbol = "";
								for(int m=0; m <l ; m = m+2)
									symbol = symbol+ "80";
								if(j==1)
	 							((Element) lyric_righthand).setAttribute("symbol",symbol + "8080" + "0660" );
								else
									((Element) lyric_righthand).setAttribute("symbol",symbol + "0660" );
								}
							else
							((Element) lyric_righthand).setAttribute("symbol", symbol );

							NodeList lyric_list = ((Element) righthand).getElementsByTagName("lyric");

							// Deep copies of this hand's lyrics numbered j go into the
							// placeholder; the originals stay, and a lyric without a numeric
							// number matches no verse.
							for (int i =0; i <lyric_list.getLength(); i++){

			                                 	if( lyricNumber((Element) lyric_list.item(i)) == j ){


			            						Node lyric = lyric_list.item(i);

										lyric_righthand.appendChild(lyric.cloneNode(true));
                                     				}

								}
							h++;
						}
						}
     			}

      			// The left side is paired the same way, the h-th lefthand with the h-th left
      			// placeholder of verse j.
      			for (int j =1 ; j < k; j++){

            				int h = 0;

    	         			NodeList lyric_lefthand_list = ((Element) measure).getElementsByTagName("lyric_lefthand");

    		    				for (int n =0 ; n < lyric_lefthand_list.getLength() &&
    		    	                  lyric_lefthand_list.getLength() !=0  ; n++){


    		    	         if( Integer.parseInt(((Element) lyric_lefthand_list.item(n)).getAttribute("number")) == j ){

    		            				Node lefthand = lefthand_list.item(h);
    		            				Node lyric_lefthand = lyric_lefthand_list.item(n);

								String symbol = ((Element) lefthand).getAttribute("symbol");

								((Element) lyric_lefthand).setAttribute("symbol", symbol );

								if(h==0) {

									if(j==1)
	 								((Element) lefthand).setAttribute("symbol",symbol + "0440");

									 int l= symbol.length();
									symbol ="";
									for(int m=0; m <l ; m=m+2)
										symbol = symbol+ "80";

									if(j==1)
	 								((Element) lyric_lefthand).setAttribute("symbol",symbol + "8080" + "0660");
									else
										((Element) lyric_lefthand).setAttribute("symbol",symbol + "0660");
                                   				}
								else
								((Element) lyric_lefthand).setAttribute("symbol",symbol);

				    					NodeList lyric_list = ((Element) lefthand).getElementsByTagName("lyric");

								for (int i =0; i <lyric_list.getLength(); i++){

			                                 		if( lyricNumber((Element) lyric_list.item(i)) == j ){


			            						Node lyric = lyric_list.item(i);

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
   * Lyric 歌詞処理
   * 		 　@param  xmldoc :MusicXMLファイルのＸＭＬドキュメント
   *         @param  parm   :処理パラメータ保持クラス
   */
	private void  Lyric(Document xmldoc,exec_paramter parm ){

		StructureChange sc = new StructureChange();

        NodeList part_list = xmldoc.getElementsByTagName("part");
        // This pass runs before Lyric_Make adds its CR '81' elements, so only existing CR elements
        // other than a bare '81' get '8080'.
        NodeList CR_list = xmldoc.getElementsByTagName("CR");



        for ( int l =0 ; l < CR_list.getLength(); l++ ){

           	Node CR = CR_list.item(l);
           	String CR_symbol = ((Element) CR).getAttribute("symbol");

            if (! CR_symbol.equals("81")){
               ((Element) CR).setAttribute("symbol",CR_symbol + "8080");
            }
        }





		for (  int p = 0; p <part_list.getLength(); p++ ){
     			Node part = part_list.item(p);

			NodeList lyrics_list = ((Element) part).getElementsByTagName("lyric");


			  if( lyrics_list.getLength() != 0 ){


              		int num;
              		int k;

					// k ends one above the verse count: it stops at the first position whose lyric
					// number is below the position, at 10, or past the lyric count. Numbers 1, 2,
					// 1 give k 3, so verses 1 and 2 are handled; a first lyric with no numeric
					// number gives k 1 and no placeholders.
					for (k=1 ; k < 10 && k <= lyrics_list.getLength(); k++){
						num = lyricNumber((Element) lyrics_list.item(k-1));
						if ( num < k ) break;
					}



					// Placeholders must exist before Lyric_Symbol fills them.
					Lyric_Make(xmldoc,parm,k,p);




					Lyric_Symbol(xmldoc,parm,k,p);
			}


		}


        // Lyric_Word then runs once over all parts, after every part has its filled placeholders.
        if( parm.TempOutPut != 0 ){
      		sc.OutputFile(exec_paramter.dirpath + "temp_m12after_lyric2.xml", xmldoc);
        }





    //---歌詞処理---------------------------------------------------------

    Lyric_Word(xmldoc,parm);




        if( parm.TempOutPut != 0 ){
      		sc.OutputFile(exec_paramter.dirpath + "temp_m12after_lyric.xml", xmldoc);
        }
	}


//---------------------------------------------------------------------------------------------------
  /**
   * MultiChange マルチパート処理
   * 		 　@param  xml :MusicXMLファイルのＸＭＬドキュメント
   *         @param  para  :処理パラメータ保持クラス
   * 		 　@return     :点字楽譜システムファイル形式生成後文字列
   */

	public String MultiChange( StreamSource xml ,exec_paramter para){



		Multi_DicHarmony mdc = new Multi_DicHarmony();

		this.parameter = para;

		StringWriter out = new StringWriter();

		String xsltURL = "";

		// TypeMelody above 4 wins over MoveDirectionToRight 2; anything else uses the default
		// xsltURL.
		if( para.TypeMelody > 4 )
			xsltURL  = exec_paramter.xsltURL_voice110;
		else if( para.MoveDirectionToRight == 2)
			xsltURL  = exec_paramter.xsltURL_no_fp;
		else
			xsltURL  = exec_paramter.xsltURL;



		StreamSource xslt = new StreamSource(xsltURL);


		// start moves forward at each printed stage so each timing covers one stage; tstart keeps
		// the overall start.
		long start  = System.currentTimeMillis();
		long end    = 0;
		long tstart = System.currentTimeMillis();

		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(xslt);
			// The source is read through newInputReader, so the transform input is parsed with
			// external entities and external DTD loading off.
			SAXSource input = new SAXSource(newInputReader(), SAXSource.sourceToInputSource(xml));
			transformer.transform(input, new StreamResult(out));
			out.flush();
		} catch (TransformerException e) {
			// Transform errors are printed and processing continues with whatever reached out; if
			// that is not well-formed, the parse below throws IllegalStateException.
			System.out.println("A TransformerException was thrown by Transformer.transform() in main()");
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			System.out.println("A TransformerFactoryConfigurationError was thrown by TransformerFactory.newInstance() in main()");
			e.printStackTrace();
		}


			StringBuffer sbuffer = out.getBuffer();

			String string = sbuffer.toString();

			StringReader  sreader = new StringReader(string);
			InputSource isource = new InputSource(sreader);



				if( parameter.TempOutPut !=0 ){
			 		end = System.currentTimeMillis();
        				System.out.println("## after XSLT ## <"+(end-start)+">" );
        				start = end;
				}



			try {
 			// The output is reparsed as a namespace-aware DOM with external entities and external
 			// DTD loading disabled and entity references left unexpanded.
 			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
 			factory.setValidating(false);
              factory.setNamespaceAware(true);
 			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 			factory.setExpandEntityReferences(false);
 			DocumentBuilder builder = factory.newDocumentBuilder();
 			this.xmldoc = builder.parse(isource);
              }
 			catch (Exception e) {
 				e.printStackTrace();
 				throw new IllegalStateException("The transform output could not be parsed", e);
              }




		NodeList part_list = xmldoc.getElementsByTagName("part");
		NodeList staves    = xmldoc.getElementsByTagName("staves");

		boolean staves3 = false;
		// Any staves value above 2 marks the score as multi-staff; each staves element must hold a
		// numeric text child.
		for (int i=0;i<staves.getLength();i++){
			String st = staves.item(i).getFirstChild().getNodeValue();

			if ( Integer.parseInt(st) > 2 ){
				staves3 = true;
				break;
			}
		}

		// A single part without such staves forces multipart_selection 2, which skips MultiPart.
		// For merge modes 1 and 3 with part numbering on, page_width loses 5, plus 1 for labels;
		// page_width 32 with AbrrName 1 and right-hand lyrics ends at 32-5-1-2 = 24. These changes
		// persist in para.
		if ( part_list.getLength() == 1 && ! staves3 ) para.multipart_selection = 2;

		else if ( para.multipart_selection ==1 || para.multipart_selection ==3 ){
			if( para.partnumber_selection != 0 ){
				para.page_width = para.page_width - 5;
				if ( para.AbrrName == 1 ) para.page_width = para.page_width - 1;
			}
		}



		// Right-hand lyric mode takes two more off page_width only when the document has any
		// lyric.
		if( para.lyric_selection == 1 ) {



				    NodeList lyric_list = xmldoc.getElementsByTagName("lyric");

				    if( lyric_list.getLength() != 0 )
					    para.page_width = para.page_width - 2;
		}






 		StructureChange sc = new StructureChange();



       	sc.StructureTransform(xmldoc,para);



//ＸＭＬ→点字変換------------------------------------------------------------------------------------------

            XB_Conv tst = new XB_Conv();
            String str = new String();




      		if( parameter.TempOutPut != 0 ){

                  start = System.currentTimeMillis();

              }



 	// Lyric runs before MultiPart, so placeholders and CR rows are already in each part's measures
 	// when the merge moves them into the first part.
 	if(para.lyric_selection != 0 ) Lyric( xmldoc, para );

      		if( parameter.TempOutPut != 0 ){

                  end = System.currentTimeMillis();
        		System.out.print("== ## after Lyric ## <"+(end-start)+">" );
        		start = end;
              long freemem = Runtime.getRuntime().freeMemory();
              long totalmem = Runtime.getRuntime().totalMemory();
              System.out.println(" *** FreeMemory/TotalMemory = "+freemem+"/"+totalmem);

              }


	 // Requests garbage collection between stages; the document is not affected.
	 System.gc();




		                                            //マルチパート処理

		if(para.multipart_selection != 2)

		MultiPart(xmldoc,para);




      		if( parameter.TempOutPut != 0 ){

                  end = System.currentTimeMillis();
        		System.out.print("== ## after MultiPart ## <"+(end-start)+">"+", para.multipart_selection = "+para.multipart_selection );
        		start = end;
              long freemem = Runtime.getRuntime().freeMemory();
              long totalmem = Runtime.getRuntime().totalMemory();
              System.out.println(" *** FreeMemory/TotalMemory = "+freemem+"/"+totalmem);

              }


	 System.gc();










	// The symbol table is set up before GetBrailleCode reads the finished document with the same
	// parameter object.
	tst.SetGetBrailleCodeSymbol();


      str = tst.GetBrailleCode(xmldoc, parameter);






      		if( parameter.TempOutPut != 0 ){

                  end = System.currentTimeMillis();
        		System.out.print("== ## after GetBrailleCode ## <"+(end-start)+">" );
        		start = end;
              long freemem = Runtime.getRuntime().freeMemory();
              long totalmem = Runtime.getRuntime().totalMemory();
              System.out.println(" *** FreeMemory/TotalMemory = "+freemem+"/"+totalmem);

              }


	 System.gc();



      	// The total time is printed whether or not temp output is on.
      	end = System.currentTimeMillis();
	System.out.println("解析総時間:　" +(end - tstart) + "　ミリ秒");







		return str;

		}

	/**
	 * Reads a lyric's number attribute as an integer; a missing or non-numeric value gives -1,
	 * which matches no verse and stops the verse count in Lyric.
	 */
	private int lyricNumber(Element lyric){
		try {
			return Integer.parseInt(lyric.getAttribute("number"));
		} catch(NumberFormatException e){
			return -1;
		}
	}

	/**
	 * Builds the SAX reader for the transform input: namespace-aware, non-validating, with
	 * external general and parameter entities and external DTD loading off; setup failures are
	 * rethrown as TransformerException, which MultiChange's transform handler prints.
	 */
	static XMLReader newInputReader() throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setValidating(false);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return spf.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		} catch (SAXException e) {
			throw new TransformerException(e);
		}
	}



}
