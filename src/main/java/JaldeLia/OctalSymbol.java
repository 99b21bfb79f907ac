/*
 * Converts text into strings of two-digit braille codes, one pair per symbol, using the num, num_d
 * and alphabet tables plus fixed punctuation codes. Sentence2Braille adds run prefixes when the
 * text switches between digits and letters, while the other converters map each character
 * separately. Characters with no code come back as "87", which the DownNumber methods test before
 * trying a number or ReplaceTitle.
 */
package JaldeLia;

public class OctalSymbol {
    /**
     * Indexed by digit value, so num[3] codes the digit 3; num_d is indexed the same way.
     */
    private final String num[] =
    {"23","10","30","11","13","12","31","33","32","21"};

    private final String num_d[] =
    {"46","20","60","22","26","24","62","66","64","42"};

    private static final String alphabet[] =
    {"10","30","11","13","12","31","33","32","21","23",
     "50","70","51","53","52","71","73","72","61","63",
     "54","74","27","55","57","56",};

    /**
     * return a braille-symbol string for alphabet without prefix.
     *
     * This function is for page-header.
     *
     * @param  String st   alphabet-sentence
     * @return String r        Braille-symbol string
     */
    public String AlphabetSentence2BrailleWithoutPrefix(String st){
	boolean numb = false;
	boolean alph = false;
	String r = "";
	int i,n, length;
	length = st.length();

	for(i=0;i<length;i++) {
	    n = st.charAt(i)-'0';
	    r += Alphabet2BrailleSymbol(st.charAt(i));
	}
	return r;
    }

    public String Sentence2BrailleWithTag(String st){
	boolean numb = false;
	boolean alph = false;
	String r = "";
	String buf = st;

	ReplaceTitle rt = new ReplaceTitle();
	rt.SetBuffer(buf);
	String tag_c;
	String t;
	String text;

	// At most 20 tag/text segments are read, stopping early when both come back empty; each
	// converted text goes before its tag code.
	for(int i0 =0;i0<20;i0++) {
	    tag_c = rt.GetTagCode();
	    text = rt.GetText();
	    if (tag_c.equals("") && text.equals("")) break;
	    t = rt.StringToBrailleCode(text);
	    r += t;
	    r += tag_c;
	}
	return r;
    }

    public String Sentence2Braille(String st){
	boolean numb = false;
	boolean alph = false;
	String r = "";
	int i,n,length;
	length = st.length();

	for(i=0;i<length;i++) {
	    n = st.charAt(i)-'0';
	    // Only '0' to '9' count as digits; anything else takes the letter branch. A prefix is
	    // written only when the kind changes: "A1B" gives 06 10, 8047 10, 80 06 30.
	    if (n >=0 && n < 10) {
		if (numb == false) { 
		    r += "8047";
		    numb = true;
		}
		r += Num2BrailleSymbol(n);
		alph = false;
	    }
	    else {
		if (alph == false){
		    if (i!=0) r +="80";
		    r += "06";
		    alph = true;
		}
		r += Alphabet2BrailleSymbol(st.charAt(i));
		numb = false;		
	    }
	}
	return r;
    }

    public String AlphabetAndDownNumber2BrailleSymbol(String wd){
	String word = new String();
	String w = new String();

	for( int j=0; j<wd.length();j++){
	    w = AlphabetAndDownNumber2BrailleSymbol_s(wd.substring(j,j+1));
	    word +=  w;
	}
	return word;
    }

    public String AlphabetAndDownNumber2BrailleSymbol_s(String code){
	String c = Alphabet2BrailleSymbol(code);

	// Only the first character of code is looked up; "87" means nothing matched, so the whole
	// string is parsed as a number.
	if (!(c.equals("87"))) {
	      return c;
	  }
	  int n = (-1);
	  try{
	      n = Integer.parseInt(code);
	      return Num2DownBrailleSymbol(n);
	  }
	  catch (NumberFormatException e){
	      return new ReplaceTitle().StringToBrailleCode_ml(code);
	  }
    }

    public String Alphabet2BrailleSymbol(String code){
	return Alphabet2BrailleSymbol(code.charAt(0));
    }

    public String AlphabetAndDownNumber2BrailleSymbol(char code){
	String c = Alphabet2BrailleSymbol(code);
	if (!(c.equals("87")))
	    return c;
	int n = (-1);

	try{
	    n = Integer.parseInt(String.valueOf(code));
	}
	catch (NumberFormatException e){
	}
	// n stays -1 for a non-digit, so unmapped characters still give "87".
	if (n==(-1)) return "87";
	return Num2DownBrailleSymbol(n);
    }

    public String Alphabet2BrailleSymbol(char code){
	// Only 'A' to 'Z' index alphabet; 'C' gives j=2 and "11", while lowercase letters and digits
	// fall outside 0..25 and give "87".
	int j = (int)(code - 'A');
		 
	if (code=='.') return "40";
	       
	if (code=='-') return "44";
	if (code=='_') return "2222";
	if (code=='(') return "76";
	if (code==')') return "67";
	if (code=='-') return "44";
	if (code=='\'') return "04";
	if (code==':') return "22";
	if (code==';') return "06";
	if (code=='?') return "46";
	if (code=='!') return "26";
	if (code==',') return "02";
	if (code=='#') return "15";
 
	if (j > 25)  return "87";
	if (j < 0)  return "87";
	       
	return alphabet[j];
    }

/**
 * Converts a number of up to seven digits into braille digit symbols;
 * longer numbers give an empty string.
 *
 * @param  int  num_t
 */
    public String Num2BrailleSymbol(int num_t){
	String r="";
	int j;

	// Digits are prepended from the least significant: 305 gives num[5], num[0], num[3], that is
	// "112312". A negative num_t gives a negative index and throws.
	for(j=0; j<7;j++){
	    r = num[num_t % 10] + r;
	    if (num_t < 10) break;
	    num_t /=10;
	}
	if (j >= 7) return "";
	return r;
    }

    /**
     * Same digit loop as Num2BrailleSymbol, but each digit comes from num_d.
     */
    public String Num2DownBrailleSymbol(int num_t){
	String r="";
	int j;

	for(j=0; j<7;j++){
	    r = num_d[num_t % 10] + r;
	    if (num_t < 10) break;
	    num_t /=10;
	}
	if (j >= 7) return "";
	return r;
    }

}
