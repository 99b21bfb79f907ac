/*
 * Builds braille page headers and numbers measures by page and line in a DOM score.
 * SetPageAndLineNumber turns num-page and num-line marks, where "0" starts a new page or line,
 * into running counts for each part. SetPageHeader pads the page number and, when print_header is
 * 1, writes in the page and line of the next measure or hand element. SetPageNumber inserts that
 * header as a page-header element, and SetPageHeaderBcode turns the same codes into dictionary
 * characters.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class PageAndLineNumber{

    public void SetPageNumber(Document xmldoc, Node node,int num_page, exec_paramter parameter){
	if ( page_header_on == false) return;

	String PageHeader = SetPageHeader(node,num_page,parameter);
	Node PHN = xmldoc.createElement("page-header");
	((Element)PHN).setAttribute("symbol",PageHeader);
	// The header becomes the previous sibling of node, so node needs a parent.
	node.getParentNode().insertBefore(PHN,node);
    }

    private boolean page_header_on = true;
    public void PageHeaderSW(boolean sw){
	page_header_on = sw;
    }

    public String SetPageHeader(int n, exec_paramter parameter){
	int width = parameter.page_width;
	OctalSymbol OSym = new OctalSymbol();

	String line = "47"+OSym.Num2BrailleSymbol(n);
	int num_sp = 27;

	// Always 27 pairs, so the line is 56 characters plus the number codes; page 1 gives 58.
	for (int i=0;i<num_sp;i++) {
	    line = "80"+line;
	}
	return line+"81";
    }
    private LineReconstruction LineRec = new LineReconstruction();

    public String SetPageHeader(Node node,int n, exec_paramter parameter){
	int width = parameter.page_width;
	OctalSymbol OSym = new OctalSymbol();

	String line = "47"+OSym.Num2BrailleSymbol(n);
	int num_sp = 27;

	for (int i=0;i<num_sp;i++) {
	    line = "80"+line;
	}

	if (parameter.print_header == 1){
	    int pagewidth = line.length();
	    String in_page_line ="";
	    Node next = node;

	    // Walks up to 100 symbols forward, stopping at a measure, righthand or lefthand; if the
	    // walk ends on null, node stays where it was.
	    for(int i=0;i<100;i++){
		next = LineRec.NextSymbol(next,"braille-score");
		if (next == null) break;
		if (next.getNodeName().equals("measure")) break;
		if (next.getNodeName().equals("righthand")) break;
		if (next.getNodeName().equals("lefthand")) break;
	    }
	    if (next != null) node = next;
	    // Values 1 and 3 omit the part id; other values include it.
	    if (parameter.multipart_selection == 1||parameter.multipart_selection == 3)
		in_page_line = GetPageAndLineNumbers(node);
	    else
		in_page_line = GetPartPageAndLineNumbers(node);
	    int in = in_page_line.length();
	    // The text overwrites the padding so it ends 10 characters before the line's end: for page
	    // 1 (58 characters) and a 20-character text, in_point is 28 and characters 28 to 47 are
	    // replaced.
	    int in_point = pagewidth-in-10;

	    line = line.substring(0,in_point)
		+in_page_line
		+line.substring(in_point+in);
	}
	return line+"81";
    }

    private Bdict bd = new Bdict();

    public String SetPageHeaderBcode(Node node,int n, exec_paramter parameter){
	String msg = SetPageHeader(node,n,parameter);
	String C_B = "";

	// Pairs whose first digit is below 8 go through the dictionary; pairs starting with 8 become a
	// space unless the second digit is 1, so the final "81" adds nothing.
	for(int j=0;j<msg.length();j+=2){
	    int Cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
	    int Cr = Integer.parseInt(String.valueOf(msg.charAt(j+1)));
	    if (Cl < 8) {
		C_B = C_B + bd.RefBrailleDic(Cl,Cr);
	    } else {
		if (!(Cr ==1)) C_B +=" ";
	    }
	}
	return C_B;
    }

    public void SetPageAndLineNumber(Document xmldoc,
				     exec_paramter parameter){
	NodeList partnl = xmldoc.getElementsByTagName("part");
	if (partnl.getLength()==0) return;

	NodeList measures = ((Element)partnl.item(0)).getElementsByTagName("measure");
	int num = 0;
	// Only the first part's measures are checked; renumbering happens only if one of them holds a
	// "0" line or page mark.
	for(int m = 0 ; m<measures.getLength() ; m++){
	    Node measure = measures.item(m);
	    String line = ((Element)measure).getAttribute("num-line");
	    String page = ((Element)measure).getAttribute("num-page");
	    if (line.equals("0") || page.equals("0")) {
		num++; break;
	    }
	}

	if(num==0) return;

	for(int p = 0; p< partnl.getLength() ; p++){
	    Node part=partnl.item(p);
	    NodeList measures1 = ((Element)part).getElementsByTagName("measure");
	    int num_page=1;
	    int num_line=1;
	    for(int m = 0 ; m<measures1.getLength() ; m++){
		Node measure = measures1.item(m);
		String line = ((Element)measure).getAttribute("num-line");
		String page = ((Element)measure).getAttribute("num-page");
		if (line.equals("0")) num_line++;
		if (page.equals("0")) {
		    num_page++;num_line=1;
		}
		((Element)measure).setAttribute("num-line",
						String.valueOf(num_line));
		((Element)measure).setAttribute("num-page",
						String.valueOf(num_page));
	    }
	}
    }

   
    public String GetPartPageAndLineNumbers(Node nd){
	Node part = DbxTools.FindNode(nd,"part");
	if (part == null) return "";
	String partid = ((Element)part).getAttribute("id");
	// Ids longer than one character lose their first one, so "P2" becomes "2". A non-numeric rest
	// is upper-cased and converted as an alphabet sentence.
	if (partid.length()>1) partid = partid.substring(1);

	Node measure = DbxTools.FindNode(nd,"measure");
	if(measure == null) return "";
	String page = ((Element)measure).getAttribute("num-page");
	String line = ((Element)measure).getAttribute("num-line");
	if(page.length()==0||line.length()==0) return "";

	OctalSymbol OS = new OctalSymbol();
	String hd = "66";
	hd += OS.AlphabetSentence2BrailleWithoutPrefix("PART");
	// For example, partid "2" appends "47", "30" and "0280".
	try {
	    hd += "47"+OS.Num2BrailleSymbol(Integer.parseInt(partid))+"0280";
	} catch (NumberFormatException e){
	    hd += OS.AlphabetSentence2BrailleWithoutPrefix(partid.toUpperCase())+"0280";
	}
	hd += OS.AlphabetSentence2BrailleWithoutPrefix("P.")+"47";
	hd += OS.Num2BrailleSymbol(Integer.parseInt(page))+"0280";
	hd += OS.AlphabetSentence2BrailleWithoutPrefix("L.")+"47";
	hd += OS.Num2BrailleSymbol(Integer.parseInt(line))+"66";

	return hd;
    }
 
    public String GetPageAndLineNumbers(Node nd){
	Node measure = DbxTools.FindNode(nd,"measure");
	if(measure == null) return "";
	String page = ((Element)measure).getAttribute("num-page");
	String line = ((Element)measure).getAttribute("num-line");
	if(page.length()==0||line.length()==0) return "";

	OctalSymbol OS = new OctalSymbol();
	// Same layout as the part version without the part field, wrapped in "66" at both ends.
	String hd = "66"+OS.AlphabetSentence2BrailleWithoutPrefix("ORG.P.")+"47";
	hd += OS.Num2BrailleSymbol(Integer.parseInt(page))+"0280";

	hd += OS.AlphabetSentence2BrailleWithoutPrefix("L.")+"47";
	hd += OS.Num2BrailleSymbol(Integer.parseInt(line))+"66";
	return hd;
    }
}
