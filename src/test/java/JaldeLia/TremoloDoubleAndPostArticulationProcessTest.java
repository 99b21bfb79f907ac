package JaldeLia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import param.exec_paramter;

public class TremoloDoubleAndPostArticulationProcessTest {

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
}
