package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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

    private static String note(String step, int octave, int duration, String type, String notations) {
	return "<note><pitch><step>" + step + "</step><octave>" + octave + "</octave></pitch><duration>"
	    + duration + "</duration><type>" + type + "</type><notations>" + notations + "</notations></note>";
    }

    /**
     * A 2/4 violin score holding the four marks through BaseChange, as MusicXML 2.0 and as 1.0
     * (SellaFen's path). Measure 1: octave 4 (02), A quarter (25), breath mark 345-2 (43 20),
     * G quarter (36), single tremolo of two strokes (03 70); measure 2: C quarter (17), glissando
     * (01 10), octave 5 (05), C quarter (17); measure 3: E eighth (31), two-note tremolo of two
     * strokes (05 70), G eighth (32), quarter rest (74).
     */
    @Test
    public void marksThroughBaseChange() {
	new File(exec_paramter.dirpath).mkdirs();
	String score = "<score-partwise version='2.0'><movement-title>Marks</movement-title>"
	    + "<part-list><score-part id='P1'><part-name>Violin</part-name></score-part></part-list>"
	    + "<part id='P1'><measure number='1'><attributes><divisions>2</divisions><key><fifths>0</fifths></key>"
	    + "<time><beats>2</beats><beat-type>4</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>"
	    + note("A", 4, 2, "quarter", "<articulations><breath-mark/></articulations>")
	    + note("G", 4, 2, "quarter", "<ornaments><tremolo type='single'>2</tremolo></ornaments>")
	    + "</measure><measure number='2'>"
	    + note("C", 4, 2, "quarter", "<glissando type='start'/>")
	    + note("C", 5, 2, "quarter", "<glissando type='stop'/>")
	    + "</measure><measure number='3'>"
	    + note("E", 5, 1, "eighth", "<ornaments><tremolo type='start'>2</tremolo></ornaments>")
	    + note("G", 5, 1, "eighth", "<ornaments><tremolo type='stop'>2</tremolo></ornaments>")
	    + "<note><rest/><duration>2</duration><type>quarter</type></note></measure></part></score-partwise>";
	for (String version : new String[] {"2.0", "1.0"}) {
	    String[] lines = new ElvaVo.BaseChange()
		.change(score.replace("2.0", version), new exec_paramter()).trim().split("\n");
	    assertEquals(version, "\"[>1\\^L ?@A.? F.LHV", lines[lines.length - 1]);
	}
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
