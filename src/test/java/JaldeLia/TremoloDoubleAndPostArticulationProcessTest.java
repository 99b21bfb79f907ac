package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class TremoloDoubleAndPostArticulationProcessTest {

    private Document parse(String xml) throws Exception {
	return DocumentBuilderFactory.newInstance().newDocumentBuilder()
	    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Names with d-start-d-end of the children, and the same for each beat-group. */
    private String layout(Node melody) {
	String r = "";
	for (Node c = melody.getFirstChild(); c != null; c = c.getNextSibling()) {
	    Element e = (Element) c;
	    r += e.getNodeName() + " " + e.getAttribute("d-start") + "-" + e.getAttribute("d-end");
	    if (e.getNodeName().equals("beat-group"))
		r += " [" + layout(e) + "] " + e.getAttribute("symbol");
	    r += "; ";
	}
	return r;
    }

    /**
     * A two-note tremolo (a half note's worth of eighths) and a breath mark after a chord, in a
     * 4/4 measure of eighth-note divisions, through XB_Conv's stages: MakeTremoloDouble and
     * PostArticulationProcess, beat groups, symbols, then SymCodeCollectionOnBeatGroup, which
     * merges the groups.
     */
    @Test
    public void tremoloAndBreathMarkThroughBeatGroups() throws Exception {
	Document doc = parse("<braille-score><part id='P1'><measure number='1' div='2'>"
	    + "<measure_duration dur='8'/><righthand><melody>"
	    + "<note d-start='0' d-end='2'><step>C</step><tremolo-start>2</tremolo-start></note>"
	    + "<note d-start='2' d-end='4'><step>E</step><tremolo-stop>2</tremolo-stop></note>"
	    + "<chord d-start='4' d-end='6'><note d-start='4' d-end='6'><step>G</step>"
	    + "<post-articulations><breath-mark/></post-articulations></note>"
	    + "<note d-start='4' d-end='6'><step>C</step></note></chord>"
	    + "<note d-start='6' d-end='8'><step>D</step></note>"
	    + "</melody></righthand></measure></part></braille-score>");
	exec_paramter para = new exec_paramter();
	Node melody = doc.getElementsByTagName("melody").item(0);

	TremoloDoubleAndPostArticulationProcess tbp = new TremoloDoubleAndPostArticulationProcess();
	tbp.MakeTremoloDouble(doc, para);
	tbp.PostArticulationProcess(doc, para);
	assertEquals("note 0-2; tremolo-double2 2-2; note 2-4; chord 4-6; breath-mark 6-6; note 6-8; ",
		     layout(melody));
	assertEquals(1, doc.getElementsByTagName("tremolo-start").getLength());

	LineReconstruction LR = new LineReconstruction();
	LR.MakingBeatGroupWithoutSymCodeCollection(doc, para);
	// the symbols SetBrailleCodeSymbol would give, one cell per node
	String symbols[][] = {{"note", "13"}, {"chord", "32"}, {"tremolo-double2", "0570"},
			      {"breath-mark", "0104"}};
	for (int s = 0; s < symbols.length; s++) {
	    NodeList nodes = ((Element) melody).getElementsByTagName(symbols[s][0]);
	    for (int i = 0; i < nodes.getLength(); i++)
		if (nodes.item(i).getParentNode().getNodeName().equals("beat-group"))
		    ((Element) nodes.item(i)).setAttribute("symbol", symbols[s][1]);
	}
	LR.SymCodeCollectionOnBeatGroup(doc, para);
	assertEquals("beat-group 0-4 [note 0-2; tremolo-double2 2-2; note 2-4; ] 13057013; "
		     + "beat-group 4-8 [chord 4-6; breath-mark 6-6; note 6-8; ] 32010413; ",
		     layout(melody));
    }

    /**
     * SellaFen's beat groups come without PatchForTremoloDouble, so the merge of the tremolo
     * group is left to MargeBeatGroupWithTremoloDouble.
     */
    @Test
    public void mergesTremoloGroupLeftByOtherGrouping() throws Exception {
	Document doc = parse("<measure><righthand><melody>"
	    + "<beat-group d-start='0' d-end='2'><note d-start='0' d-end='2'><tremolo-start>3</tremolo-start></note></beat-group>"
	    + "<beat-group d-start='2' d-end='4'><tremolo-double3 d-start='2' d-end='2'/><note d-start='2' d-end='4'/></beat-group>"
	    + "<beat-group d-start='4' d-end='6'><note d-start='4' d-end='6'/></beat-group>"
	    + "</melody></righthand></measure>");
	new TremoloDoubleAndPostArticulationProcess()
	    .MargeBeatGroupWithTremoloDouble(doc.getDocumentElement(), new exec_paramter());
	assertEquals("beat-group 0-4 [note 0-2; tremolo-double3 2-2; note 2-4; ] ; "
		     + "beat-group 4-6 [note 4-6; ] ; ",
		     layout(doc.getElementsByTagName("melody").item(0)));
    }
}
