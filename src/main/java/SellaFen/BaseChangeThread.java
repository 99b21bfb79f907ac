/*
 * Runs one BaseChange110 conversion on a background thread and leaves the braille result in the
 * static exec_paramter.base. Each change overload stores its input, records in sw which overload
 * was used, and starts the thread; run dispatches on sw. A Thread can be started only once, so
 * each instance serves a single conversion.
 */
package SellaFen;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import param.exec_paramter;

public class BaseChangeThread extends Thread {
	
	private String xmlString0;
	private int ct0;
	private File file0;
	private exec_paramter para0;
	private StreamSource xml0;
	private int sw = 0;
	
	public BaseChangeThread(){
		sw = 0;
	}
	
	public void change(File file, exec_paramter para){
		file0 = file;
		para0 = para;
		sw = 2;
		super.start();
	}
	
	public void change(StreamSource xml,exec_paramter para){
		xml0 = xml;
		para0 = para;
		sw = 3;
		super.start();
	}
	
	public void change(String xmlString,exec_paramter para){
		xmlString0 = xmlString;
		para0 = para;
		sw = 4;
		super.start();
	}
	
	public void run(){
        BaseChange110 BC = new BaseChange110();
		// Cleared first, so a conversion that throws leaves an empty string rather than an earlier
		// result.
		exec_paramter.base = "";
        switch(sw){
        case 2:
			exec_paramter.base = BC.change(file0, para0); // XMLファイルを変換して点字データを出力する
			break;
        case 3:
        	exec_paramter.base = BC.change(xml0,para0); // XMLファイルを変換して点字データを出力する
			break;
        case 4:
        	exec_paramter.base = BC.change(xmlString0,para0); // XMLファイルを変換して点字データを出力する
			break;
        }
	}
}
