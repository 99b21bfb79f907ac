/*
 * Runs the whole conversion, from reading the command line to setting the exit code. It reads file
 * paths from a settings file, opens the log and parses the input document. It renumbers each
 * part's measures from 0 while keeping the old numbers, then runs PreProcess, FirstTrans and
 * SecondTrans in that order to fill a new score-partwise document. After restoring the saved
 * measure numbers, it writes that document to a temporary file, applies the configured XSLT from
 * it to the result file and deletes the temporary file. Progress is shown on a progress bar, and
 * the process exits with SystemCode.ExecCode.
 */
package galrerix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * エントリーポイント
 */
 public class Main {
    /**
     * Paths and flags filled by read_setting; they are static so other classes can read them, as
     * MyResolver does with sCurrentDir.
     */
    public static String sidmFile;
    public static String xsltFile;
    public static String resultFile;
    public static String tableFile;
    public static boolean standalone=false;
    public static String sCurrentDir ;
    public static String logFile;
    
    /**
     * Progress window, shown during the run and disposed before exit.
     */
    public static progressBar pb;

    public static void main (String args[] ){

        // These defaults are overwritten from the settings; only the log name keeps its default
        // when the settings give none.
        String SourceXML  = "SIDM2.xml";
        String SourceXSLT = "OrderChange.xslt";

        String LogText    = "GalreRix_log.txt";
        //正常終了のExitコードに初期化
		SystemCode.ExecCode=0;
		PrintWriter pw = null;

		int rc = 0;			
	    try{
            // The parent of the absolute path of "." is the working directory; it is used for the
            // default settings file and by MyResolver.
            sCurrentDir = new File(".").getAbsoluteFile().getParent();


            // The default settings file is file_setting.xml in the working directory.
            if( args.length>0 ) read_setting(args[0]);
            else read_setting( sCurrentDir + File.separator + "file_setting.xml");

            SourceXML = sidmFile;
            SourceXSLT = xsltFile;
            
            if(logFile!=null){
        	    LogText = logFile;
            }
            File logfile = new File(LogText);
            // FileWriter truncates an existing file, so each run starts a fresh log.
            pw = new PrintWriter( new BufferedWriter(
						new FileWriter(logfile)) );

            Calendar now=Calendar.getInstance();
			Date nowTime=now.getTime();
			pw.println(nowTime);
			

			pb = new progressBar();
			pb.setVisible(true);
			pb.setValue(0);
			pb.setText( "ステップ　1/8");

		    DOMParser parser = new DOMParser();
            // MyResolver sends external entities such as the DTD to a local file instead of the
            // location named in the document.
            parser.setEntityResolver(new MyResolver());
		    parser.parse( new InputSource( new FileInputStream(SourceXML) ) );
		    Document doc = parser.getDocument();
			
			doc.getDocumentElement();
			
			pb.setValue(10);
			pb.setText( "ステップ　2/8");
							
	        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

	        DOMImplementation domImpl = docBuilder.getDOMImplementation();
	        domImpl.createDocumentType(
	        	"score-partwise",
	        	"-//Recordare//DTD MusicXML 2.0 Partwise//EN",
	        	"http://www.musicxml.org/dtds/partwise.dtd");	
	        
		    // The new document starts with only an empty score-partwise root; the later steps
		    // append everything else to it.
		    Document doc2 = domImpl.createDocument("","score-partwise",null);
		    
			pb.setValue(20);
			pb.setText("ステップ　3/8");

           rc = TransTable.initialize();
			// System.exit skips the cleanup after the try, so the window and the log are closed
			// here first.
			if(rc<0) {
				// TransTableの初期化に失敗した場合
				pb.dispose();
				pw.close();
			    System.exit(1);
			}
			pb.setValue(30);
			pb.setText("ステップ　4/8");
				
			// Partを全て取得
			NodeList part_list = doc.getElementsByTagName("part");
			// measureの小節番号を格納する配列を作成
			String[][] measure_number = new String[part_list.getLength()][];
			// measureの番号を0から順に記録しなおし
			for( int i=0; i<part_list.getLength(); i++){
				// Partごとにmeasureを取得
				NodeList measure_list = ((Element)part_list.item(i)).getElementsByTagName("measure");
				// Measure elements are found at any depth in the part. For example, numbers 1, 2,
				// 2a become 0, 1, 2, with number0 holding the old value and measure_number[i][j]
				// keeping it for the restore step.
				measure_number[i] = new String[measure_list.getLength()];
				// measureの番号を0から順に記録しなおし
				for( int j=0; j<measure_list.getLength(); j++){
					// 現在の小節番号を記録しておく
					measure_number[i][j] = ((Element)measure_list.item(j)).getAttribute("number");
					((Element)measure_list.item(j)).setAttribute("number",Integer.toString(j));
					// 現在の小節番号を記録
					((Element)measure_list.item(j)).setAttribute("number0",measure_number[i][j]);
				}
			}
				
			PreProcess proc0 = new PreProcess();
			// The three steps must run in this order: PreProcess edits the renumbered input,
			// FirstTrans builds doc2 from it, and SecondTrans edits doc2.
			proc0.convert(doc, pw);
      		pb.setValue(40);
			pb.setText( "ステップ　5/8");

		    FirstTrans proc1 = new FirstTrans();
			proc1.TopLevel(doc, doc2, pw);
			
			pb.setValue(50);
			pb.setText("ステップ　6/8");

			// The restore loop after this call pairs output measures with the saved numbers by
			// position, so doc2 must have its parts and measures in the same order and count as
			// the input.
			SecondTrans proc2 = new SecondTrans();
			proc2.replace( doc2,pw );
			// part_listを取得しなおし
			part_list = doc2.getElementsByTagName("part");
			// measureの番号を小節番号にもどす
			for( int i=0; i<part_list.getLength(); i++){
				// Partごとにmeasureを取得
				NodeList measure_list = ((Element)part_list.item(i)).getElementsByTagName("measure");
				// measureの番号を小節番号にもどす
				for( int j=0; j<measure_list.getLength(); j++){
					// 小節番号を元にもどす
					((Element)measure_list.item(j)).setAttribute("number", measure_number[i][j]);
					// 現在の小節番号を削除
					((Element)measure_list.item(j)).removeAttribute("number0");
				}
			}

			pb.setValue(60);
			pb.setText("ステップ　7/8");
				
		    //出力XMLファイルの作成
			int len = resultFile.length();
			// The temporary file sits next to the result with "tmp_" before the file name. For
			// example, C:\out\a.xml gives C:\out\tmp_a.xml. With no separator (pos -1), a.xml
			// gives tmp_a.xml.
			int pos = resultFile.lastIndexOf(File.separatorChar);
			String workfile;
			if(pos<0) workfile = "tmp_"+resultFile;
			else workfile = resultFile.substring(0,pos+1) +"tmp_"+resultFile.substring(pos+1,len);
			
		    File tmpXMLfile = new File(workfile);
		    // The DOM is written out first so the XSLT below can read it back as a stream source.
		    FileOutputStream tmpFos = new FileOutputStream(tmpXMLfile);
		    StreamResult tmpResult = new StreamResult(tmpFos);
		    DOMSource tmpSource = new DOMSource(doc2);
			TransformerFactory tmpTFactory = TransformerFactory.newInstance();
			Transformer tmpTransformer = tmpTFactory.newTransformer();
			tmpTransformer.setOutputProperty(OutputKeys.STANDALONE,"yes");
			tmpTransformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			tmpTransformer.setOutputProperty(OutputKeys.INDENT,"yes");
			// Xalan output property that sets two spaces per indent level.
			tmpTransformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			tmpTransformer.transform(tmpSource, tmpResult);		
			tmpFos.close();

			pb.setValue(70);
			pb.setText("ステップ　8/8");
			
		    Source xsltSource =  new StreamSource(new File(SourceXSLT));
		    TransformerFactory transFactory_x = TransformerFactory.newInstance();
		    Transformer transformer_x = transFactory_x.newTransformer(xsltSource);
			transformer_x.setOutputProperty(OutputKeys.INDENT,"yes");
			transformer_x.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			
			// Unless the settings contain a standalone element, the result gets the MusicXML 2.0
			// partwise public and system DOCTYPE.
			if(! standalone ){
				transformer_x.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://www.musicxml.org/dtds/partwise.dtd");
				transformer_x.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,"-//Recordare//DTD MusicXML 2.0 Partwise//EN");
			}

		    File tmp_file = new File( workfile );
		    Source source_x = new StreamSource(tmp_file);
		    Result result_x = new StreamResult( resultFile);
		    transformer_x.transform( source_x, result_x );
		    // The temporary file is removed only after a successful transform; an exception leaves
		    // it on disk.
		    if(tmp_file.exists()) tmp_file.delete();

			pb.setValue(100);
			pb.setText("終了");
        
			pw.close();
		
		}catch( Exception e){
			// The stack trace goes to standard error, not to the log, and the exit code becomes 1.
			e.printStackTrace();
			SystemCode.ExecCode = 1;
		} 
			
		// Runs on both paths; closing a PrintWriter that is already closed has no effect.
		if(pw!=null) pw.close();
		if(pb!=null) pb.dispose();
		
		//Exit コードで設定された値　SystemCode.ExecCodeに配置された値で呼び出し側でエラーコードによる処理の切り分けが可能
		System.exit(SystemCode.ExecCode);

    }

    /**
     * Scans only the direct children of the settings root and matches them by name suffix, so a
     * name such as InputSIDM also counts. The first matching suffix in the chain wins, and a later
     * element with the same suffix overwrites an earlier one. The three features turn off external
     * entities and DTD loading for the settings file. A missing SIDM or MusicXML entry leaves its
     * field null, and the later use of that field throws.
     */
    static void read_setting(String file_name) throws Exception{
        	
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();     
	    // 外部エンティティを読み込まない
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document document = builder.parse( new File(file_name) );

		Node node = document.getDocumentElement();
		NodeList childNodes = node.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++) {
			String nodeName = childNodes.item(i).getNodeName();

			if(nodeName.endsWith("SIDM")){
				sidmFile =  childNodes.item(i).getTextContent();

			}else if(nodeName.endsWith("XSLT")){
				xsltFile =  childNodes.item(i).getTextContent();
			}else if(nodeName.endsWith("MusicXML")){
				resultFile =  childNodes.item(i).getTextContent();
			}else if(nodeName.endsWith("Table")){
				tableFile =  childNodes.item(i).getTextContent();
			}else if(nodeName.endsWith("standalone")){
				// Only the element's presence matters; its text is ignored.
				standalone =  true;
			} else if (nodeName.endsWith("Log")) {
                		logFile = childNodes.item(i).getTextContent();
			}
		}

    }

 }
