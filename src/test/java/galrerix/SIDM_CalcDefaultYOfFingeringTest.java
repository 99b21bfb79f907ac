package galrerix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SIDM_CalcDefaultYOfFingeringTest {

    private static String note(String dStart, String step, String octave, String finger) {
        return "<note" + (dStart == null ? "" : " _d-start=\"" + dStart + "\"") + "><note-type><pitch><step>" + step
                + "</step><octave>" + octave + "</octave></pitch></note-type><prefix/><suffix>"
                + (finger == null ? "" : "<fingering>" + finger + "</fingering>") + "</suffix></note>";
    }

    /** Measures numbered from 0 with number0 beside, as Main leaves them; the clef moved into the melody. */
    private static Document score() throws Exception {
        String xml = "<braille-score><part id=\"P1\">"
                + "<measure number=\"0\" number0=\"1\"><hand _staff=\"1\"><melody _voice=\"1\" _dur=\"960\">"
                + "<clef _d-start=\"0\"><sign>G</sign><line>2</line></clef>"
                + note("0", "F", "5", "1")
                + "<clef _d-start=\"480\"><sign>F</sign><line>4</line></clef>"
                + note("480", "C", "3", "2")
                + "</melody></hand></measure>"
                + "<measure number=\"1\" number0=\"2\"><hand _staff=\"1\"><melody _voice=\"1\" _dur=\"960\">"
                + "<chord _d-start=\"0\">" + note(null, "A", "3", "3") + note(null, "C", "4", null)
                + note(null, "E", "4", "5") + "</chord>"
                + "</melody></hand></measure></part></braille-score>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void defaultYIsFiveTenthsPerStepFromTheTopLineOfTheClefInEffect() throws Exception {
        Document doc = score();
        StringWriter log = new StringWriter();
        new SIDM_CalcDefaultYOfFingering(doc, new PrintWriter(log, true)).calcDefaultYOfFingering();

        NodeList fingerings = doc.getElementsByTagName("fingering");
        // F5 on the top line of the G clef: 10; C3 under the F clef from 480 on (top line A3): -15;
        // in the next measure the F clef carries over: the chord notes A3 and E4 take the chord's _d-start.
        assertEquals("10 -15 10 30", ((Element) fingerings.item(0)).getAttribute("default-y")
                + " " + ((Element) fingerings.item(1)).getAttribute("default-y")
                + " " + ((Element) fingerings.item(2)).getAttribute("default-y")
                + " " + ((Element) fingerings.item(3)).getAttribute("default-y"));
        assertEquals("", log.toString());
    }
}
