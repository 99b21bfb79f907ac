/*
 * Converts the MusicXML file named by the first argument to braille with default parameters,
 * prints the braille, then prints the record folder's path.
 */
package example;

import java.io.File;

import ElvaVo.BaseChange;

import param.exec_paramter;

/**
 * ライブラリの使用例: ホストの役目だけを行う
 * MusicXMLファイルを点字に変換して表示する
 */
public class BrailleExample {
	public static void main(String[] args) {
		// kiroku フォルダ (途中経過とSIDMの出力先) を用意する
		new File(exec_paramter.dirpath).mkdirs();

		exec_paramter para = new exec_paramter();
		String braille = new BaseChange().change(new File(args[0]), para);

		System.out.println(braille);
		System.out.println("kiroku: " + exec_paramter.dirpath);
	}
}
