package galrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TransTableTest {

    @Test
    public void looksUpTheShippedTableAndFallsBackToTheDefaultCopy() {
        Main.tableFile = "target/classes/galrerix/TransTable.csv";
        assertEquals(0, TransTable.initialize());

        // Empty cells: numbers read as -1, except the output place (column 10), which reads as 0.
        tableContents hand = TransTable.getContent("hand");
        assertEquals(2, hand.procType);
        assertEquals(-1, hand.valueType);
        assertEquals(-1, hand.nAttributesOut);
        assertEquals(0, hand.outputProcType);

        // No row (plain MusicXML names, text): the shared default, a copy without SIDM attributes.
        assertSame(TransTable.table0, TransTable.getContent("pitch"));
        assertSame(TransTable.table0, TransTable.getContent("#text"));
        assertEquals(99, TransTable.table0.procType);
    }
}
