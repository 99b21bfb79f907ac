/*
 * Runs one BaseChange conversion on its own thread and leaves the result in the static
 * exec_paramter.base.
 */
package ElvaVo;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import param.exec_paramter;

/**
 * 変換をスレッドで実行する
 */
public class BaseChangeThread extends Thread {
private String xmlString0;
private int ct0;
private File file0;
private exec_paramter para0;
private StreamSource xml0;
/**
 * Set by the change overload used: 2 for file, 3 for stream, 4 for string; at 0, run only clears
 * exec_paramter.base.
 */
private int sw = 0;

	/**
	 * 親クラスを継承して初期化
	 */
	public BaseChangeThread() {
		super();
		sw = 0;
	}
	
	public void change(File file, exec_paramter para) {
		file0 = file;
		para0 = para;
		sw = 2;
		// A Thread starts only once, so each instance serves a single change call; a second call
		// throws IllegalThreadStateException.
		super.start();
	}
	
	public void change(StreamSource xml, exec_paramter para) {
		xml0 = xml;
		para0 = para;		
		sw = 3;
		super.start();		
	}
	
	public void change(String xmlString, exec_paramter para) {
		xmlString0 = xmlString;
		para0 = para;	
		sw = 4;
		super.start();
	}
	
	// スレッド本体
	public void run() {
		BaseChange BC = new BaseChange(); // 基面クラスのインスタンス化

		exec_paramter.base = "";
		switch (sw) {
			case 2: exec_paramter.base = BC.change(file0, para0);break;
			case 3: exec_paramter.base = BC.change(xml0, para0);break;
			case 4: exec_paramter.base = BC.change(xmlString0, para0);break;
		}	
	}
	
}
