/*
 * Maps a row and column pair, each from 0 to 7, to one braille cell string, taken either from a
 * table of Unicode braille characters or from a table of ASCII characters, chosen by the font flag
 * fixed at construction. It also builds a page header line: 504 spaces, the page number
 * zero-padded to four digits, then "32" and the page length text, ended by the platform line
 * separator. Call setPage and setPageLength before getHeader, because the header reads the current
 * values.
 */
package JaldeLia;

/**
* ブライユ音楽記号の辞書クラス
*/

public class Bdict{
  /**
   * フォントを指定します。
   */
  private int font=0;
  /**
   * デフォルトコンストラクタ
   */
  public Bdict(){
    font=0;
  }
  /**
   * フォントを指定します。
   */
  public Bdict(String code){
    // Only these three spellings select the Unicode table, so "UniCode" gets the ASCII table; a
    // null code throws NullPointerException.
    if(code.equals("unicode") || code.equals("UNICODE") || code.equals("Unicode")) font=1;
    else font=0;
  }
 
  /**
   * ブライユ音楽記号のデータです。
   */
  private final String tenzi_uni[][]={
{"\u2800","\u2801","\u2802","\u2803","\u2804","\u2805","\u2806","\u2807"},
{"\u2808","\u2809","\u280a","\u280b","\u280c","\u280d","\u280e","\u280f"},
{"\u2810","\u2811","\u2812","\u2813","\u2814","\u2815","\u2816","\u2817"},
{"\u2818","\u2819","\u281a","\u281b","\u281c","\u281d","\u281e","\u281f"},
{"\u2820","\u2821","\u2822","\u2823","\u2824","\u2825","\u2826","\u2827"},
{"\u2828","\u2829","\u282a","\u282b","\u282c","\u282d","\u282e","\u282f"},
{"\u2830","\u2831","\u2832","\u2833","\u2834","\u2835","\u2836","\u2837"},
{"\u2838","\u2839","\u283a","\u283b","\u283c","\u283d","\u283e","\u283f"}
};
/**
 * Same 8 by 8 shape as the Unicode table, but it is indexed as [row][column].
 */
private final String tenzi[][]={
{" ","@","\"","^",",",".",";","_"},
{"A","C","E","D","*","%",":","?"},
{"1","I","3","J","5","[","4","W"},
{"B","F","H","G","<","$","\\","]"},
{"\'","/","9",">","-","+","0","#"},
{"K","M","O","N","U","X","Z","Y"},
{"2","S","6","T","8","!","7",")"},
{"L","P","R","Q","V","&","(","="}
};
/**
 * ブライユ音楽記号を返します。
 *
 * @param row 音楽記号データへの参照行です。
 * @param column 音楽記号データへの参照列です。
 * @return 参照データの点字記号
 */
public String RefBrailleDic(int row, int column){
  // The Unicode table is indexed with the arguments swapped and holds U+2800 plus 8 times the
  // first index plus the second, so the result is U+2800 + 8*column + row; for example, row 1 and
  // column 0 give tenzi_uni[0][1], which is U+2801.
  if(font==1) return tenzi_uni[column][row];
  else return tenzi[row][column];
}
private String base1 = new String();
public String newLine = System.getProperty("line.separator");

private int page=0;
public void setPage(int page) { this.page=page; }
public String getHeader(){
  base1="";
  for(int i=0; i<504; i++){
    base1 = base1 + " ";
  }
  // Pads to four digits: page 7 becomes "0007" and page 42 becomes "0042"; from 1000 up, no zeros
  // are added.
  if(page<10){ base1 = base1+"000"; }
  else if(page>=10 && page<100){ base1 = base1+"00"; }
  else if(page>=100 && page<1000){ base1 = base1+"0"; }
  base1 = base1+page;
  base1 = base1+"32";
  // With the default length, page 3 ends the header as "0003" "32" "22".
  base1 = base1+this.pagelength;
  base1 = base1+newLine;
  return base1;
}

/**
 * Kept as text and appended as given, with no check on its width.
 */
private String pagelength="22";
public void setPageLength(String num){
  pagelength=num;
}
  
}
