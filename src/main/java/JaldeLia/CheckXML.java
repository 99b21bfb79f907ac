/*
 * Tests the start of a MusicXML document: whether the score-partwise tag has an acceptable version
 * attribute, and whether a <voice> tag appears. Each File variant reads only a prefix of the file
 * into a char array and then passes it to the String variant or searches it. The prefix is one
 * eighth of the file length, raised to at least 40000 and capped at the full length. The String
 * version checks look at the first score-partwise tag wherever it lies.
 */
package JaldeLia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
* MusicXMLのバージョンを確認するクラスです。
*
*/

public class CheckXML{

  /** バージョン確認するためのレインジ最小バイトです。 */
  private final int min_length=40000;
  /**
   * Example of the prefix size: 800000 bytes gives 100000 chars; 100000 bytes gives 12500, which
   * is raised to 40000; 10000 bytes gives 40000, which is capped to 10000.
   */
  private final int divide=8;



  /**
   * String型で表現した MusicXML ファイルの< score-partwise >タグのversion属性を判定します。<br>
   * バージョン1.0以外の場合falseを返します。
   *
   * @param doc 調査するドキュメント文字列
   * @return バージョンが 1.0 の場合、またはversion属性がない場合はtrue。それ以外の場合はfalseを返します。
   */
  public boolean CheckMusicXML100(String doc){
    BufferedReader br = null;
    int len = doc.length()/divide;
    if(len<min_length) len = min_length;
    if(len>doc.length()) len = doc.length();
    // Without <score-partwise (a time-wise score, for example) the answer is false.
    if(doc.indexOf("<score-partwise") < 0) return false;
    String s_part = doc.substring(doc.indexOf("<score-partwise"));
    //version=の範囲を調べるためには一旦tag内を切り出す
    s_part = s_part.substring(0,s_part.indexOf(">"));
    // s_part starts with "<score-partwise", so "version" can never be at index 0; this test is
    // true only when the attribute is absent.
    if(s_part.indexOf("version") < 1) return true;
    // Takes the 13 characters from "version", which is exactly the length of version="1.0", where
    // "1.0" sits at index 9. version="2.0" gives false, and so does version = "1.0" with spaces,
    // because the window then ends before the number. Fewer than 13 characters left in the tag
    // makes substring throw.
    if( s_part.substring(s_part.indexOf("version"),s_part.indexOf("version")+13).indexOf("1.0") > 1 //1.0とあれば
    ) 
        { return true; }
    else { return false; }
  }  



  /**
   * ファイルで指定した MusicXML ファイルの< score-partwise >タグのversion属性を判定します。<br>
   * バージョン1.0以外の場合falseを返します。
   *
   * @param file 調査するファイル
   * @return バージョンが 1.0 の場合、またはversion属性がない場合はtrue。それ以外の場合はfalseを返します。
   */
  public boolean CheckMusicXML100(File file){
    BufferedReader br = null;
    // file.length() counts bytes, but the array holds chars, so multibyte text fills fewer slots.
    int len = (int) (file.length()/divide);
    if(len<min_length) len = min_length;
    if(len>file.length()) len = (int) file.length();
    char[] chars = new char[len];
    try {
      FileReader fileRd = new FileReader(file);
      br = new BufferedReader(fileRd);
      String buf = null;
      br.read(chars,0,len);
    } catch (IOException e) { throw new UncheckedIOException(e); }
    finally { try { if (br != null) br.close();}catch (IOException e) {} }

    String sline = new String(chars);
    return CheckMusicXML100(sline);
  }



  /**
   * String型で表現した MusicXML ファイルの< score-partwise >タグのversion属性を判定します。<br>
   * バージョン1.0と1.1以外の場合falseを返します。
   *
   * @param doc 調査するドキュメント文字列
   * @return バージョンが 1.0, 1.1 の場合、またはversion属性がない場合はtrue。それ以外の場合はfalseを返します。
   */
  public boolean CheckMusicXML110(String doc){
    BufferedReader br = null;
    int len = doc.length()/divide;
    if(len<min_length) len = min_length;
    if(len>doc.length()) len = doc.length();
    if(doc.indexOf("<score-partwise") < 0) return false;
    String s_part = doc.substring(doc.indexOf("<score-partwise"));
    //version=の範囲を調べるためには一旦tag内を切り出す
    s_part = s_part.substring(0,s_part.indexOf(">"));
    if(s_part.indexOf("version") < 1) return true;
    // Uses the same 13-character window as the 1.0 check, and either "1.0" or "1.1" at index 9
    // passes.
    if( s_part.substring(s_part.indexOf("version"),s_part.indexOf("version")+13).indexOf("1.0") > 1 || //1.0とあれば
        s_part.substring(s_part.indexOf("version"),s_part.indexOf("version")+13).indexOf("1.1") > 1    //1.1とある
    ) 
        { return true; }
    else { return false; }
  }  



  /**
   * ファイルで指定した MusicXML ファイルの< score-partwise >タグのversion属性を判定します。<br>
   * バージョン1.0と1.1以外の場合falseを返します。
   *
   * @param file 調査するファイル
   * @return バージョンが 1.0, 1.1 の場合、またはversion属性がない場合はtrue。それ以外の場合はfalseを返します。
   */
  public boolean CheckMusicXML110(File file){
    BufferedReader br = null;
    int len = (int) (file.length()/divide);
    if(len<min_length) len = min_length;
    if(len>file.length()) len = (int) file.length();
    char[] chars = new char[len];
    try {
      FileReader fileRd = new FileReader(file);
      br = new BufferedReader(fileRd);
      String buf = null;
      br.read(chars,0,len);
    } catch (IOException e) { throw new UncheckedIOException(e); }
    finally { try { if (br != null) br.close();}catch (IOException e) {} }

    String sline = new String(chars);
    return CheckMusicXML110(sline);
  }



  /**
   * String型で表現した MusicXML ファイルに< voice >タグがあるかを判定します。
   *
   * @param doc 調査するドキュメント文字列
   * @return < voice >タグがある場合はtrue。それ以外の場合はfalseを返します。
   */
  public boolean CheckVoice(String doc){
    BufferedReader br = null;
    int len = doc.length()/divide;
    if(len<min_length) len = min_length;
    if(len>doc.length()) len = doc.length();
    // Only the first len characters are searched, so in a 1000000-character document only 125000
    // are scanned. The match is exact: <voice id="1"> or <voice > is not found.
    if(doc.substring(0,len).indexOf("<voice>") == -1){ return false; }
    else { return true; }
  }  



  /**
   * ファイルで指定した MusicXML ファイルに< voice >タグがあるかを判定します。
   *
   * @param file 調査するファイル
   * @return < voice >タグがある場合はtrue。それ以外の場合はfalseを返します。
   */
  public boolean CheckVoice(File file){
    BufferedReader br = null;
    int len = (int) (file.length()/divide);
    if(len<min_length) len = min_length;
    if(len>file.length()) len = (int) file.length();
    char[] chars = new char[len];
    try {
      FileReader fileRd = new FileReader(file);
      br = new BufferedReader(fileRd);
      String buf = null;
      br.read(chars,0,len);
    } catch (IOException e) { throw new UncheckedIOException(e); }
    finally { try { if (br != null) br.close();}catch (IOException e) {} }

    String sline = new String(chars);
    // sline is already the prefix, so a file and its text as a String give the same answer when
    // the content is ASCII.
    if(sline.indexOf("<voice>") == -1){ return false; }
    else { return true; }
  }

}
