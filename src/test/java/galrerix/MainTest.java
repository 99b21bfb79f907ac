/*
 * Runs galrerix.Main as a child Java process and checks what it writes. settings() writes a
 * settings file that points at an SIDM input, the shipped XSLT and translation table, and an
 * output file and log file in a temporary folder. runMain() starts Main on that file and returns
 * its exit code, and log() reads the log afterwards. convert() does all three for an inline
 * one-part SIDM. The tests then parse the MusicXML output and compare it through describe(), has()
 * and text(), which reduce each element to a short line of text.
 */
package galrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs galrerix.Main in its own process (it calls System.exit and opens its window on the DISPLAY
 * of this environment), on the shipped example data.
 */
public class MainTest {

    /**
     * Each test gets a fresh folder, so settings.xml, sidm.xml, out.xml and log.txt never carry
     * over between tests. newFile fails on a name that already exists, so a test may call
     * settings() and convert() only once each.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The shipped data files: example SIDM, TransTable.csv, OrderChange.xslt, dummy.xml. */
    private final File data = new File("target/classes/galrerix").getAbsoluteFile();

    /** Settings with absolute paths; the output goes to the temporary folder. */
    private File settings(String sidm) throws Exception {
        // data and the temporary root are both absolute, so every path written into the settings
        // is absolute and does not depend on the child's working directory.
        File file = tmp.newFile("settings.xml");
        Files.write(file.toPath(), ("<settings><SIDM>" + sidm + "</SIDM>"
                + "<XSLT>" + new File(data, "OrderChange.xslt") + "</XSLT>"
                + "<MusicXML>" + new File(tmp.getRoot(), "out.xml") + "</MusicXML>"
                + "<Table>" + new File(data, "TransTable.csv") + "</Table>"
                + "<Log>" + new File(tmp.getRoot(), "log.txt") + "</Log></settings>")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private int runMain(File settings) throws Exception {
        // Uses the launcher of the JVM running the tests, and passes on its class path, so the
        // child finds Main and its libraries exactly as the test does.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The working directory holds dummy.xml, which MyResolver gives for the SIDM's DTD.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "galrerix.Main", settings.getPath()).directory(data).inheritIO().start();
        // Blocks until the child exits. Because inheritIO is used, the child's console output
        // appears in the test's output, and only the exit code comes back here.
        return process.waitFor();
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsTheExampleNoteByNote() throws Exception {
        // Success means exit code 0 and no warning code starting with "W0" in the log. No
        // tmp_out.xml may be left next to out.xml.
        assertEquals(0, runMain(settings(new File(data, "example_sidm.xml").getPath())));
        assertTrue(log(), !log().contains("W0"));
        assertTrue(!new File(tmp.getRoot(), "tmp_out.xml").exists());

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from loading any external DTD that the output's DOCTYPE names, so
        // parsing needs no network or DTD file.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = factory.newDocumentBuilder().parse(new File(tmp.getRoot(), "out.xml"));

        // Flattens the output into one line per measure header ("part id m number"), then one
        // describe() line per element child of that measure, in document order. Text and
        // whitespace nodes are skipped.
        List<String> got = new ArrayList<String>();
        NodeList parts = doc.getElementsByTagName("part");
        for (int p = 0; p < parts.getLength(); p++) {
            NodeList measures = ((Element) parts.item(p)).getElementsByTagName("measure");
            for (int m = 0; m < measures.getLength(); m++) {
                Element measure = (Element) measures.item(m);
                got.add(((Element) parts.item(p)).getAttribute("id") + " m" + measure.getAttribute("number"));
                for (Node n = measure.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) got.add(describe((Element) n));
                }
            }
        }
        // Durations are in divisions of 480 per quarter. For example, the dotted quarter D5 is 480
        // × 1.5 = 720 and the dotted half G2 fills 3/4 as 1440. "f3@0" means fingering 3 with
        // default-y 0. The "+" marks B4 as a chord note above G4.
        assertEquals(String.join("\n",
                "P1 m1",
                "attributes 480 1 3/4 G2",
                "direction mf",
                "D5 720 quarter. f3@0 slur-start",
                "C5 240 eighth slur-stop",
                "B4 480 quarter tie-start tied-start",
                "P1 m2",
                "attributes 480",
                "B4 480 quarter tie-stop tied-stop",
                "G4 960 half f1@-20",
                "+B4 960 half",
                "P2 m1",
                "attributes 480 1 3/4 F4",
                "direction p",
                "G2 1440 half.",
                "P2 m2",
                "attributes 480",
                "D3 960 half",
                "rest 480 quarter"), String.join("\n", got));

        // OrderChange.xslt puts the tie, appended last by SecondTrans, after the duration.
        Element tied = (Element) doc.getElementsByTagName("note").item(2);
        // Collects the element children of the third note (the tied B4) in order, to check where
        // the tie element landed.
        List<String> order = new ArrayList<String>();
        for (Node n = tied.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) order.add(n.getNodeName());
        }
        assertEquals("[pitch, duration, tie, voice, type, notations]", order.toString());
    }

    @Test
    public void aMeasureWithoutDurGivesTheWarningAndExitCode1() throws Exception {
        // Measure 7 carries _divisions but no _dur of its own; only the melody has one.
        File sidm = tmp.newFile("sidm.xml");
        Files.write(sidm.toPath(), ("<braille-score><part-list><score-part id=\"P1\"><staves><num>1</num></staves>"
                + "</score-part></part-list><part id=\"P1\"><measure number=\"7\" _divisions=\"1\"><hand _staff=\"1\">"
                + "<clef _d-start=\"0\"><sign>G</sign><line>2</line></clef><melody _voice=\"1\" _dur=\"4\">"
                + "<note _d-start=\"0\" _d-end=\"4\"><note-type><pitch><step>C</step><octave>4</octave></pitch>"
                + "<duration>4</duration><voice>1</voice><type>whole</type></note-type><prefix/><suffix/></note>"
                + "</melody></hand></measure></part></braille-score>").getBytes(StandardCharsets.UTF_8));
        // Main must end with exit code 1, and the log must contain the W000001 warning naming part
        // P1 and measure 7.
        assertEquals(1, runMain(settings(sidm.getPath())));
        assertTrue(log(), log().contains("W000001 第P1パート7小節で予期せぬエラーが発生しました[2]"));
    }

    /** Runs Main on one part of the given measures, which must end with exit code 0 and no warning. */
    private Document convert(String measures) throws Exception {
        // Wraps the given measures in a one-part, one-staff SIDM. The run must succeed with no
        // warning before the output is parsed.
        File sidm = tmp.newFile("sidm.xml");
        Files.write(sidm.toPath(), ("<braille-score><part-list><score-part id=\"P1\"><staves><num>1</num></staves>"
                + "</score-part></part-list><part id=\"P1\">" + measures + "</part></braille-score>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, runMain(settings(sidm.getPath())));
        assertTrue(log(), !log().contains("W0"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new File(tmp.getRoot(), "out.xml"));
    }

    /**
     * pitch is read as two characters, step then octave, so only single-digit octaves without
     * alterations fit. _d-end is start + dur; for example, start 240 and dur 80 give 320.
     */
    private static String note(int start, int dur, String pitch, String type, String more, String prefix) {
        return "<note _d-start=\"" + start + "\" _d-end=\"" + (start + dur) + "\"><note-type><pitch><step>"
                + pitch.charAt(0) + "</step><octave>" + pitch.charAt(1) + "</octave></pitch><duration>" + dur
                + "</duration><voice>1</voice><type>" + type + "</type>" + more + "</note-type><prefix>" + prefix
                + "</prefix><suffix/></note>";
    }

    /** An ending in the last measure, with no barline after it, gets its start and stop barlines. */
    @Test
    public void anEndingInTheLastMeasure() throws Exception {
        // The ending sits in measure 2, the last measure, with no barline after it.
        Document doc = convert("\n<measure number=\"1\" _dur=\"4\" _divisions=\"1\"><hand _staff=\"1\">"
                + "<clef _d-start=\"0\"><sign>G</sign><line>2</line></clef><melody _voice=\"1\" _dur=\"4\">"
                + note(0, 4, "C4", "whole", "", "") + "</melody></hand></measure>\n"
                + "<measure number=\"2\" _dur=\"4\" _divisions=\"1\"><hand _staff=\"1\"><melody _voice=\"1\" _dur=\"4\">"
                + "<ending _d-start=\"0\" _d-end=\"4\">1</ending>" + note(0, 4, "D4", "whole", "", "")
                + "</melody></hand></measure>\n");
        List<String> got = new ArrayList<String>();
        NodeList endings = doc.getElementsByTagName("ending");
        for (int i = 0; i < endings.getLength(); i++) {
            Element ending = (Element) endings.item(i);
            got.add(((Element) ending.getParentNode()).getAttribute("location") + " " + ending.getAttribute("number")
                    + " " + ending.getAttribute("type"));
        }
        // Each ending is reported through its parent barline's location, so the output must hold a
        // left start barline and a right stop barline for ending 1.
        assertEquals("[left 1 start, right 1 stop]", got.toString());
    }

    /** A trill on the upper note of the part's first chord is kept: the chord is not a note before itself. */
    @Test
    public void aTrillOnThePartsFirstChord() throws Exception {
        // Inside the chord the notes lose their own _d-start and _d-end, and the chord element
        // carries the timing instead.
        Document doc = convert("<measure number=\"1\" _dur=\"4\" _divisions=\"1\"><hand _staff=\"1\">"
                + "<clef _d-start=\"0\"><sign>G</sign><line>2</line></clef><melody _voice=\"1\" _dur=\"4\">"
                + "<chord _d-start=\"0\" _d-end=\"2\">" + note(0, 2, "C5", "half", "", "").replaceFirst(" _d-start=\"0\" _d-end=\"2\"", "")
                + note(0, 2, "E5", "half", "", "<trill-mark/>").replaceFirst(" _d-start=\"0\" _d-end=\"2\"", "") + "</chord>"
                + note(2, 2, "G5", "half", "", "") + "</melody></hand></measure>");
        NodeList trills = doc.getElementsByTagName("trill-mark");
        assertEquals(1, trills.getLength());
        // The trill-mark sits three levels below its note (note, notations, ornaments), so three
        // getParentNode calls reach the note. Its duration is 2 because divisions is 1.
        assertEquals("+E5 2 half", describe((Element) trills.item(0).getParentNode().getParentNode().getParentNode()));
    }

    /**
     * Three dotted eighths in the time of two get normal-type eighth with normal-dot; a triplet of a
     * dotted eighth, a sixteenth and an eighth gets none.
     */
    @Test
    public void normalDotOfATupletOfDottedNotes() throws Exception {
        // Two 2/4 measures at 480 divisions; only the first carries the time signature and the
        // clef. A note with an empty third field gets no time-modification, so three notes per
        // measure are in a tuplet and six time-modifications are expected.
        String measures = "";
        String[][][] notes = {{{"eighth", "<dot/>", "start"}, {"eighth", "<dot/>", "continue"}, {"eighth", "<dot/>", "stop"}, {"16th", "", ""}},
                {{"eighth", "<dot/>", "start"}, {"16th", "", "continue"}, {"eighth", "", "stop"}, {"quarter", "", ""}}};
        // Each row sums to 960, a full 2/4 measure. In measure 2 the triplet takes 240 + 80 + 160
        // = 480, one quarter.
        int[][] durations = {{240, 240, 240, 240}, {240, 80, 160, 480}};
        for (int m = 0; m < 2; m++) {
            measures += "<measure number=\"" + (m + 1) + "\" _dur=\"960\" _divisions=\"480\">" + (m == 1 ? "" : "<attribute-all>"
                    + "<time><beats _number=\"2\">2</beats><beat-type _number=\"4\">4</beat-type></time></attribute-all>")
                    + "<hand _staff=\"1\">" + (m == 1 ? "" : "<clef _d-start=\"0\"><sign>G</sign><line>2</line></clef>")
                    + "<melody _voice=\"1\" _dur=\"960\">";
            // The update adds the current note's duration before n advances. This gives starts 0,
            // 240, 480 and 720 in measure 1, and 0, 240, 320 and 480 in measure 2.
            for (int n = 0, start = 0; n < 4; start += durations[m][n], n++) {
                String[] x = notes[m][n];
                measures += note(start, durations[m][n], "C5", x[0], x[1] + (x[2].isEmpty() ? ""
                        : "<time-modification _number=\"1\" _type-s=\"" + x[2] + "\">3</time-modification>"), "");
            }
            measures += "</melody></hand></measure>";
        }
        Document doc = convert(measures);
        List<String> got = new ArrayList<String>();
        NodeList mods = doc.getElementsByTagName("time-modification");
        for (int i = 0; i < mods.getLength(); i++) {
            Element x = (Element) mods.item(i);
            // Each tuplet note is reported as its normal-type, followed by "." when a normal-dot
            // is present.
            got.add(text(x, "normal-type") + (has(x, "normal-dot") ? "." : ""));
        }
        assertEquals("[eighth., eighth., eighth., eighth, eighth, eighth]", got.toString());
    }

    /**
     * Reduces one measure child to text. Attributes list divisions, then fifths, time and clef
     * only when present. A direction is named by the first element inside its dynamics, so every
     * direction must hold dynamics. Anything else is treated as a note: "+" for a chord, then
     * pitch or rest, duration, type, one "." for any dot, and then each tie, tied, fingering and
     * slur in that fixed order.
     */
    private static String describe(Element e) {
        StringBuilder s = new StringBuilder();
        if (e.getNodeName().equals("attributes")) {
            s.append("attributes ").append(text(e, "divisions"));
            if (has(e, "key")) s.append(" ").append(text(e, "fifths"));
            if (has(e, "time")) s.append(" ").append(text(e, "beats")).append("/").append(text(e, "beat-type"));
            if (has(e, "clef")) s.append(" ").append(text(e, "sign")).append(text(e, "line"));
        } else if (e.getNodeName().equals("direction")) {
            Element dynamics = (Element) e.getElementsByTagName("dynamics").item(0);
            s.append("direction ").append(dynamics.getElementsByTagName("*").item(0).getNodeName());
        } else {
            if (has(e, "chord")) s.append("+");
            s.append(has(e, "rest") ? "rest" : text(e, "step") + text(e, "octave"));
            s.append(" ").append(text(e, "duration")).append(" ").append(text(e, "type"));
            if (has(e, "dot")) s.append(".");
            for (String name : new String[] {"tie", "tied", "fingering", "slur"}) {
                NodeList list = e.getElementsByTagName(name);
                for (int i = 0; i < list.getLength(); i++) {
                    Element x = (Element) list.item(i);
                    s.append(name.equals("fingering") ? " f" + x.getTextContent() + "@" + x.getAttribute("default-y")
                            : " " + name + "-" + x.getAttribute("type"));
                }
            }
        }
        return s.toString();
    }

    /**
     * Searches all descendants, not only direct children.
     */
    private static boolean has(Element e, String name) {
        return e.getElementsByTagName(name).getLength() > 0;
    }

    /**
     * Returns the text of the first matching descendant, or "" when there is none.
     */
    private static String text(Element e, String name) {
        return has(e, name) ? e.getElementsByTagName(name).item(0).getTextContent() : "";
    }
}
