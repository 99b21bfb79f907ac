/*
 * Converts an XML score into braille text in a fixed pipeline. An XSLT stylesheet picked from the
 * run parameters restructures the input, Xerces parses the result into the DOM held in xmldoc,
 * StructureChange edits that DOM in place, and XB_Conv walks it to produce the returned string.
 * The String and File entry points may first lower TypeMelody from above 4 to 2 when the voice
 * check fails, which changes the stylesheet chosen later. Multi-part selections are handed to
 * MultiPart as a whole.
 */
package SellaFen;

import JaldeLia.CheckXML;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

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

import param.exec_paramter;

public class BaseChange110{

	/**
	 * This field is shared by every call on the same instance, and each conversion overwrites it.
	 */
	private Document xmldoc;
	CheckXML C_XML = new CheckXML();

	public  String change(String xmlString,exec_paramter para){
		// The downgrade is written into the caller's parameter object, so it persists after this
		// call returns.
		if(para.TypeMelody > 4){
			if( ! C_XML.CheckVoice(xmlString) ){
				para.TypeMelody = 2;
			}
		}

	    StringReader sr = new StringReader(xmlString);
	    StreamSource xml = new StreamSource(sr);
	   	return change(xml,para);
	}

	public  String change(File file,exec_paramter para){

		if(para.TypeMelody > 4){
			if( ! C_XML.CheckVoice(file) ){
				para.TypeMelody = 2;
			}
		}

	    StreamSource xml = new StreamSource(file);
	    return change(xml,para);
	}

	public  String change(StreamSource xml,exec_paramter para){
		// Any non-zero MultiPartSelection bypasses the rest of this method, including the
		// stylesheet and DOM steps.
		if(para.MultiPartSelection != 0){
		    MultiPart mp = new MultiPart();
			return mp.MultiChange(xml, para);
		}

		exec_paramter parameter = para;
		StringWriter out = new StringWriter();
		String xsltURL = "";
		System.out.println("<<<< TypeMelody = "+para.TypeMelody+" >>>>");
		// The stylesheet is read from the classpath, chosen by TypeMelody and
		// MoveDirectionToRight, so that file must be on the classpath.
		if(para.TypeMelody > 4 ){
			// TypeMelody above 4 selects the voice stylesheet; otherwise MoveDirectionToRight
			// equal to 2 selects the no_fp variant, and any other value selects the default.
			xsltURL = exec_paramter.xsltURL_voice110;
		}else{
			if(para.MoveDirectionToRight == 2){
				xsltURL = exec_paramter.xsltURL_no_fp;
			}else{
				xsltURL = exec_paramter.xsltURL;
			}
		}

		StreamSource xslt = new StreamSource(xsltURL);

		long start=0,end=0;
		start = System.currentTimeMillis();
		try{
		    TransformerFactory factory = TransformerFactory.newInstance();
		    Transformer transformer = factory.newTransformer(xslt);
		    // The input is read through the XMLReader from MultiPart.newInputReader rather than
		    // the factory default, and the output is collected in memory.
		    transformer.transform(new SAXSource(MultiPart.newInputReader(), SAXSource.sourceToInputSource(xml)), new StreamResult(out));
		    out.flush();
		}catch (TransformerException e){
			System.out.println("A TransformerException was thrown by Transformer.transform() in main()");
			e.printStackTrace();
		}catch (TransformerFactoryConfigurationError e){
		    System.out.println("A TransformerFactoryConfigurationError was thrown by TransformerFactory.newInstance() in main()");
		    e.printStackTrace();
		}
		// Transform errors are only printed, so whatever text reached out, possibly none, is still
		// parsed below; parse errors, by contrast, end the call with IllegalStateException.
		StringBuffer sbuffer = out.getBuffer();
		String string = sbuffer.toString();

		StringReader sreader = new StringReader(string);
		InputSource isource = new InputSource(sreader);

		end = System.currentTimeMillis();
		System.out.print("## after XSLT ## <"+(end-start)+"> ");
		start = end;
		long nFreeSize = Runtime.getRuntime().freeMemory();
	    long nTotalSize = Runtime.getRuntime().totalMemory();
		System.out.println("*** FreeMemory/TotalMemory = "+nFreeSize+"/"+nTotalSize);


		// A garbage collection is requested between stages, and timings and memory figures go to
		// standard output only.
		System.gc();

		try{
		    DOMParser parser = new DOMParser();
		    parser.parse(isource);
		    xmldoc = parser.getDocument();
		}catch (SAXException e){
		    System.out.println("An SAXException was thrown in main()");
		    e.printStackTrace();
		    throw new IllegalStateException(e);
		}catch (IOException e){
			System.out.println("An IOException was thrown in main()");
		    e.printStackTrace();
		    throw new IllegalStateException(e);
		}
		end = System.currentTimeMillis();
		System.out.print("## after DOM ## <"+(end-start)+">");
		start = end;
		nFreeSize = Runtime.getRuntime().freeMemory();
	    nTotalSize = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+nFreeSize+"/"+nTotalSize);

		System.gc();

	    StructureChange sc = new StructureChange();
		sc.StructureTransform(xmldoc,para);


	    //DOMツリー出力/////////////////////////////////////////////////////////////
		start = System.currentTimeMillis();
		XB_Conv tst = new XB_Conv();
	    String str = new String();
	    // This is called on the fresh converter before GetBrailleCode, which then reads the
	    // restructured xmldoc with the same parameters.
	    tst.SetGetBrailleCodeSymbol();
	    str = tst.GetBrailleCode(xmldoc,parameter);
		end = System.currentTimeMillis();

		System.out.println("解析時間:"+(end-start)+"ミリ秒");
		return str;
	}
}
