package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Title for braille. SetTitle rewrites the first title into tagged text and marks it
 * type="braille"; XB_Conv upper-cases that text and OctalSymbol.Sentence2BrailleWithTag walks it
 * as (text, tag) pairs through SetBuffer, GetTagCode and GetText. Results are strings of
 * two-digit cell codes; "87" marks a character with no mapping.
 */
public class ReplaceTitle {

    /**
     * The only tag: a line break of the title. Its code starts the new line with the same five
     * blanks that XB_Conv puts before the first line.
     */
    private static final String tag_newline = "<BR>";
    private static final String code_newline = "818080808080";

    private String buffer = "";
    private String text = "";

    /**
     * Kana in gojuon order, five to a row: rows a, ka, sa, ta, na, ha, ma, ra. The cell is the
     * vowel's dots with the row's consonant dots added (ka 6, sa 56, ta 35, na 3, ha 36, ma 356,
     * ra 5).
     */
    private static final String kana = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモラリルレロ";
    private static final int vowel_x[] = {1,3,1,3,2};
    private static final int vowel_y[] = {0,0,1,1,1};
    private static final int row_x[] = {0,0,0,4,4,4,4,0};
    private static final int row_y[] = {0,4,6,2,0,4,6,2};

    private static final String kana_other = "ヤユヨワヲンッー";
    private static final String code_other[] = {"41","45","43","40","42","46","20","22"};

    private static final String kana_small = "ァィゥェォャュョヮ";
    private static final String kana_full = "アイウエオヤユヨワ";

    /** Small ya, yu, yo after an i-column kana make one yoon sound. */
    private static final String kana_yoon = "ャュョ";
    private static final int yoon_col[] = {0,2,4};

    private OctalSymbol os = new OctalSymbol();
    /** Set by Kana2BrailleCode when it used the small ya, yu or yo after the kana. */
    private boolean yoon = false;

    /**
     * The text of the title: its text children joined and trimmed. "" tells the caller to use
     * the file name.
     */
    public String GetTitleFromNode(Document xmldoc, Node title){
	String t = "";
	NodeList nodes = title.getChildNodes();
	for(int i=0;i<nodes.getLength();i++){
	    if(nodes.item(i).getNodeType() == Node.TEXT_NODE)
		t += nodes.item(i).getNodeValue();
	}
	return t.trim();
    }

    /**
     * Rewrites the first title for braille: blanks in a line shrink to one space, empty lines
     * go, and each line break becomes the tag. The title keeps a single text child, which
     * XB_Conv reads.
     */
    public void SetTitle(Document xmldoc){
	NodeList titles = xmldoc.getElementsByTagName("title");
	if(titles.getLength() == 0)
	    return;
	Node title = titles.item(0);
	String lines[] = GetTitleFromNode(xmldoc, title).split("[\\r\\n]+");
	String t = "";
	for(int i=0;i<lines.length;i++){
	    String line = lines[i].replaceAll("[\\s\u3000]+"," ").trim();
	    if(line.equals(""))
		continue;
	    if(!t.equals(""))
		t += tag_newline;
	    t += line;
	}
	while(title.getFirstChild() != null)
	    title.removeChild(title.getFirstChild());
	title.appendChild(xmldoc.createTextNode(t));
	((Element)title).setAttribute("type","braille");
    }

    public void SetBuffer(String st){
	buffer = st;
	text = "";
    }

    /**
     * Cuts the buffer at the next tag: the text before it is kept for GetText and the tag's
     * code returned. At the end of the buffer the code is "" and the rest is the text.
     */
    public String GetTagCode(){
	int n = buffer.indexOf(tag_newline);
	if(n < 0){
	    text = buffer;
	    buffer = "";
	    return "";
	}
	text = buffer.substring(0,n);
	buffer = buffer.substring(n+tag_newline.length());
	return code_newline;
    }

    public String GetText(){
	return text;
    }

    /**
     * A text piece to cells. A digit run gets the number sign "47" and a run of Latin letters
     * the foreign letter sign "06"; a space ends either run. Kana right after letters, or an a-
     * or ra-row kana right after digits, gets the joining sign "44" so that it is not read as a
     * letter or digit. Other punctuation keeps the run.
     */
    public String StringToBrailleCode(String st){
	String r = "";
	int run = 0;	// 1 digits, 2 letters
	for(int i=0;i<st.length();i++){
	    char c = st.charAt(i);
	    if(c >= '0' && c <= '9'){
		if(run != 1) r += "47";
		r += os.Num2BrailleSymbol(c-'0');
		run = 1;
	    }
	    else if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')){
		if(run != 2) r += "06";
		r += os.Alphabet2BrailleSymbol(Character.toUpperCase(c));
		run = 2;
	    }
	    else if(c == ' ' || c == '\u3000'){
		r += "80";
		run = 0;
	    }
	    else if(!os.Alphabet2BrailleSymbol(c).equals("87")){
		r += os.Alphabet2BrailleSymbol(c);
	    }
	    else{
		char next = (i+1 < st.length()) ? st.charAt(i+1) : ' ';
		String k = Kana2BrailleCode(c, next);
		if(!k.equals("87")){
		    int p = kana.indexOf(Katakana(c));
		    if(run == 2 || (run == 1 && p >= 0 && (p < 5 || p >= 35)))
			r += "44";
		    run = 0;
		    if(yoon)
			i++;
		}
		r += k;
	    }
	}
	return r;
    }

    /**
     * One character that OctalSymbol does not map: a lower-case letter as its capital, a space
     * as a blank, a kana as its cells; anything else gives "87".
     */
    public String StringToBrailleCode_ml(String st){
	char c = st.charAt(0);
	if(c >= 'a' && c <= 'z')
	    return os.Alphabet2BrailleSymbol(Character.toUpperCase(c));
	if(c == ' ' || c == '\u3000')
	    return "80";
	return Kana2BrailleCode(c, ' ');
    }

    /** Hiragana to katakana; other characters as they are. */
    private char Katakana(char c){
	if(c >= '\u3041' && c <= '\u3096')
	    return (char)(c + 0x60);
	return c;
    }

    private String KanaCell(int p){
	int row = p/5, col = p%5;
	return String.valueOf(vowel_x[col] | row_x[row]) + String.valueOf(vowel_y[col] | row_y[row]);
    }

    /**
     * Cells of one kana, hiragana or katakana. A voiced kana gets "02" (dot 5) before its base
     * and a p-sound "04" (dot 6). When next is a small ya, yu or yo and c is in the i column,
     * both make one yoon: "01" (dot 4, voiced "03", p-sound "05") and the row's a, u or o cell.
     */
    private String Kana2BrailleCode(char c, char next){
	c = Katakana(c);
	yoon = false;
	String prefix = "";
	int p = kana.indexOf(c);
	if(p < 0 && c == 'ヴ'){
	    prefix = "02";
	    p = kana.indexOf('ウ');
	}
	// In Unicode a voiced kana follows its base, and a p-sound follows the voiced one.
	int v = kana.indexOf(c-1);
	if(p < 0 && ((v >= 5 && v < 20) || (v >= 25 && v < 30))){
	    prefix = "02";
	    p = v;
	}
	if(p < 0 && kana.indexOf(c-2) >= 25 && kana.indexOf(c-2) < 30 ){
	    prefix = "04";
	    p = kana.indexOf(c-2);
	}
	if(p < 0){
	    if(kana_small.indexOf(c) >= 0)
		c = kana_full.charAt(kana_small.indexOf(c));
	    int o = kana_other.indexOf(c);
	    if(o >= 0)
		return code_other[o];
	    p = kana.indexOf(c);
	    if(p < 0)
		return "87";
	    return KanaCell(p);
	}
	int y = kana_yoon.indexOf(Katakana(next));
	if(y >= 0 && p%5 == 1 && p >= 5){
	    yoon = true;
	    String sign = prefix.equals("02") ? "03" : prefix.equals("04") ? "05" : "01";
	    return sign + KanaCell(p - 1 + yoon_col[y]);
	}
	return prefix + KanaCell(p);
    }
}
