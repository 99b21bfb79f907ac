package SellaFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArpeggioProcessTest {

	@Test
	public void chordKeepsOneUpwardArpeggio() throws Exception {
		// first chord: two notes carry the (upward) arpeggio; second chord: a single downward one
		Document doc = SlurProcessTest.parse("<braille-score><part><measure><righthand><melody>"
			+ "<chord><note><step>C</step><arpeggiate/></note><note><step>E</step><arpeggiate/></note><note><step>G</step></note></chord>"
			+ "<chord><note><step>D</step><arpeggiate direction=\"down\"/></note><note><step>F</step></note></chord>"
			+ "</melody></righthand></measure></part></braille-score>");
		new ArpeggioProcess().RmDuplicatedArpeggioUpFromChord(doc);
		NodeList arps = doc.getElementsByTagName("arpeggiate");
		assertEquals(2, arps.getLength());
		assertEquals("C", ((Element)arps.item(0).getParentNode()).getElementsByTagName("step").item(0).getTextContent());
		assertEquals("down", ((Element)arps.item(1)).getAttribute("direction"));
	}
}
