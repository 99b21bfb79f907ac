package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReplaceTitleTest {

    private Document parse(String xml) throws Exception {
	return DocumentBuilderFactory.newInstance().newDocumentBuilder()
	    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** ChangeTitle's steps, then XB_Conv's title branch. */
    private String titleSymbol(Document doc) {
	Node title = doc.getElementsByTagName("title").item(0);
	ReplaceTitle rt = new ReplaceTitle();
	if (rt.GetTitleFromNode(doc, title).equals(""))
	    return "";
	rt.SetTitle(doc);
	String t = title.getFirstChild().getNodeValue().toUpperCase();
	if (((Element) title).getAttribute("type").equals("braille"))
	    return new OctalSymbol().Sentence2BrailleWithTag(t);
	return new OctalSymbol().Sentence2Braille(t);
    }

    @Test
    public void titleWithLettersDigitsAndKana() throws Exception {
	// letter sign, E T U D E, blank, number sign, 3, line break with five blanks, then
	// sho (yoon sign + so), pa (p-sound sign + ha), n
	assertEquals("06" + "1263541312" + "80" + "4711" + "818080808080" + "0127" + "0454" + "46",
		     titleSymbol(parse("<braille-score><title>  Etude   3\n  ショパン \n</title></braille-score>")));
	// a title of blanks only counts as empty, so the caller puts the file name there
	assertEquals("", titleSymbol(parse("<braille-score><title> \n </title></braille-score>")));
	// after digits an a-row kana needs the joining sign, a voiced ka-row kana does not
	assertEquals("4730" + "44" + "10" + "80" + "4730" + "0214",
		     titleSymbol(parse("<braille-score><title>2ア 2が</title></braille-score>")));
    }

    @Test
    public void wordWithLowerCaseAndKana() {
	// word-full text in ElvaVo is not upper-cased: OctalSymbol hands these to ReplaceTitle
	assertEquals("71521152" + "80" + "0214" + "34",
		     new OctalSymbol().AlphabetAndDownNumber2BrailleSymbol("poco がき"));
    }
}
