/*
 * Converts MusicXML, given as a string, file or stream, into a braille code string. The string and
 * file entry points send MusicXML 1.0/1.1 to BaseChange110, adjust para.TypeMelody in place
 * according to whether voice tags exist, and pass a StreamSource to the stream entry point. The
 * stream entry point hands multi-part selections to MultiPart. Otherwise it runs one of three
 * stylesheets with external entity and DTD loading off, parses the output into a DOM held in
 * xmldoc, lets StructureChange work on that tree, and has XB_Conv turn it into the returned
 * string.
 */
package ElvaVo;

import JaldeLia.CheckXML;

import SellaFen.BaseChange110;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import param.exec_paramter;

/**
 * BaseChange: 入力ファイルを読み込んで分析し
 * XSLTと点訳部を起動する
 */
public class BaseChange {
	/**
	 * Each stream conversion replaces this document, so one instance should not run two
	 * conversions at the same time.
	 */
	private Document xmldoc;
	
	CheckXML C_XML = new CheckXML();		// チェックオブジェクト

	/**
	 * 外部エンティティと外部DTDを読み込まないパーサで入力を読むSourceを作る
	 */
	static Source withoutExternalEntities(StreamSource source)
			throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// These features make the reader skip external general and parameter entities and external
		// DTDs, so reading the input opens no other resource; a parser that does not recognise one
		// of them throws SAXException.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		return new SAXSource(reader, SAXSource.sourceToInputSource(source));
	}

	/**
	 * 文字列のチェックと振り分け
	 * @param xmlString 入力XML文字列
	 * @param para パラメータクラスの参照
	 * @return コード化された点字
	 */
	public String change(String xmlString, exec_paramter para) {
		
		// MusicXML 1.0, 1.1 は旧版の変換へ振り分ける
		if (C_XML.CheckMusicXML100(xmlString)) {
			System.out.println("## 1.0, 1.1 ##");
			BaseChange110 BC110 = new BaseChange110();
			return BC110.change(xmlString, para);
		}
		
			// TypeMelody 4 becomes 5, and any value above 4 falls back to 2 when no voice tag
			// exists. Example: 4 without voice tags becomes 5, then 2, so a non-voice stylesheet
			// is chosen later.
			if (para.TypeMelody == 4 ) para.TypeMelody = 5; //NEDO-SMP
			if (para.TypeMelody > 4 && !C_XML.CheckVoice(xmlString)) {
				// voiceタグなし
				para.TypeMelody = 2;
			}			

		// 変換作業の開始（文字列をStreamSourceに変換してchangeメソッドに渡す）
		StringReader sr = new StringReader(xmlString);
		StreamSource xml = new StreamSource(sr);
		return change(xml, para);
	}

	/**
	 * ファイルのチェックと振り分け
	 * @param file 入力ファイル
	 * @param para パラメータクラスの参照
	 * @return コード化された点字
	 */
	public String change(File file, exec_paramter para) {
		
		// MusicXML 1.0, 1.1 は旧版の変換へ振り分ける
		if (C_XML.CheckMusicXML100(file)) {
			System.out.println("## 1.0, 1.1 ##");
			BaseChange110 BC110 = new BaseChange110();
			return BC110.change(file, para);
		}
		
			// Same TypeMelody adjustment as the string entry point, checked on the file itself.
			if (para.TypeMelody == 4 ) para.TypeMelody = 5; //NEDO-SMP
			if (para.TypeMelody > 4 && !C_XML.CheckVoice(file)) {
				// voiceタグなし
				para.TypeMelody = 2;
			}									
		
		// ファイルをStreamSourceに変換してchangeメソッドに渡す
		StreamSource xml = new StreamSource(file);
		return change(xml, para);

	}

	/**
	 * StreamSourceを受け取って分析し振り分ける
	 * @param xml0 入力ソース
	 * @param para パラメータクラスの参照
	 * @return コード化された点字
	 */
	public String change(StreamSource xml0, exec_paramter para) {

		// 複数パートの編集指示の時は振り分け
		if (para.MultiPartSelection != 0) {
			// A non-zero MultiPartSelection skips every step below, and MultiPart builds the
			// result itself.
			MultiPart MP = new MultiPart();
			return MP.MultiChange(xml0, para);
		}

		exec_paramter parameter = para;
		StringWriter out = new StringWriter();
		
		StreamSource xml = xml0;
		
		String xsltURL = "";
		// Above 4 the voice stylesheet is used whatever MoveDirectionToRight holds; otherwise only
		// the value 2 selects xsltURL_no_fp.
		if (para.TypeMelody > 4) {
			xsltURL = exec_paramter.xsltURL_voice;	// XSLT系の変換
		} else {
			if (para.MoveDirectionToRight == 2) {
				// 左綴じなら横書き用
				xsltURL = exec_paramter.xsltURL_no_fp;
			} else {
				// 右綴じなら縦書き用
				xsltURL = exec_paramter.xsltURL;	
			} 
		}
					
		StreamSource xslt = new StreamSource(xsltURL);
		
		// start is taken before the stylesheet is compiled, so the first reported time includes
		// compiling.
		long start = 0, end = 0;; start = System.currentTimeMillis();
		try{

			TransformerFactory factory = TransformerFactory.newInstance();

			Transformer transformer = factory.newTransformer(xslt);

			// 結果は文字列に書き出す
			transformer.transform(withoutExternalEntities(xml), new StreamResult(out));

			out.flush();
		}catch(  ParserConfigurationException e ){
			// Transform errors are only printed; the DOM step still runs on whatever text reached
			// the writer, and it throws IllegalStateException if that text does not parse.
			System.out.println("A ParserConfigurationException was "
					+ "thrown in main()");
			e.printStackTrace();
		}catch(  SAXException e ){
			System.out.println("An SAXException was "
					+ "thrown in main()");
			e.printStackTrace();
		}catch(  TransformerException e ){
			System.out.println("A TransformerException was "
					+ "thrown by Transformer.transform() in main()");
			e.printStackTrace();
		}catch(  TransformerFactoryConfigurationError e ){
			System.out.println("A TransformerFactoryConfigurationError was "
					+ "thrown by TransformerFactory.newInstance() in main()");
			e.printStackTrace();
		}

		StringBuffer sbuffer = out.getBuffer();
		String string = sbuffer.toString();

		StringReader sreader = new StringReader(string);
		InputSource  isource = new InputSource(sreader);

		// DOM形式に変換
		if(parameter.time_computing != 0){
		end = System.currentTimeMillis();
		System.out.print("## after XSLT ## <"+(end-start)+"> ");

		start = end;

		long mem1,mem2;
		mem1 = Runtime.getRuntime().freeMemory(); mem2 = Runtime.getRuntime().totalMemory();
		System.out.println("*** FreeMemory/TotalMemory = "+mem1+"/"+mem2);

		}

		System.gc();

		try {
			DOMParser	parser = new DOMParser();
			// These are the same three features as in withoutExternalEntities, applied to the
			// Xerces parser that reads the XSLT output.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(isource);
			xmldoc = parser.getDocument();
		} catch (SAXException e) {
			System.out.println("An SAXException was "
					+ "thrown in main()");
			e.printStackTrace();
			// Rethrowing as an unchecked exception ends the conversion here, since every later
			// step needs the parsed document.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			System.out.println("An IOException was "
					+ "thrown in main()");
			e.printStackTrace();
			throw new IllegalStateException(e);
		} 

		if(parameter.time_computing != 0){
			end = System.currentTimeMillis();
			System.out.print("## after DOM ## <"+(end-start)+">");
			start = end;
			long mem1,mem2;
			 mem1 = Runtime.getRuntime().freeMemory();mem2 = Runtime.getRuntime().totalMemory();
			 System.out.println(" *** FreeMemory/TotalMemory = "+mem1+"/"+mem2);
		}
        
		System.gc();
		// XB_Conv reads the same xmldoc afterwards, so any change StructureChange makes to it
		// shows up in the braille output.
		StructureChange SC = new StructureChange(); // 構造変化クラスのインスタンス化
		SC.StructureTransform(xmldoc, para);
		
		// start is reset so that the analysis time printed below covers only the XB_Conv steps.
		start = System.currentTimeMillis();
		// 音楽記号解析部クラスのインスタンス化
		XB_Conv TST = new XB_Conv(); String str = new String();
		TST.SetGetBrailleCodeSymbol();
		str = TST.GetBrailleCode(xmldoc,parameter);
		end = System.currentTimeMillis();

		if(para.time_computing != 0)
			System.out.println("解析時間:" + (end-start) + "ミリ秒");

		return str;
	}

}
