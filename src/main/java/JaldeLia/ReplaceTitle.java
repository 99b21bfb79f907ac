package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import SellaFen.Multi_DicHarmony;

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
     * Kana in gojuon order, five to a row: rows a, ka, sa, ta, na, ha, ma, ra (for the joining
     * sign after digits).
     */
    private static final String kana = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモラリルレロ";

    private static final String kana_small = "ァィゥェォャュョヮ";

    private OctalSymbol os = new OctalSymbol();
    /** Kana are written as in part names and lyrics. */
    private Multi_DicHarmony names = new Multi_DicHarmony();
    /** Set by Kana2BrailleCode when it used the small kana after the kana. */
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

    /**
     * Cells of one kana, hiragana or katakana. When next is a small kana that makes one sound
     * with c (a yoon such as シャ), both are written together and yoon is set.
     */
    private String Kana2BrailleCode(char c, char next){
	String k = names.Multi_NameWithoutSP(String.valueOf(c));
	yoon = false;
	if(kana_small.indexOf(Katakana(next)) >= 0){
	    String pair = names.Multi_NameWithoutSP("" + c + next);
	    yoon = !pair.equals(k + names.Multi_NameWithoutSP(String.valueOf(next)));
	    if(yoon)
		return pair;
	}
	return k;
    }
}
