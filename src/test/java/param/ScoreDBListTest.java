/*
 * Checks two readers from test resources. ScoreDBList reads servers.xml into rows of name, url,
 * extension, id and part type, and maps file names to part types by extension. SMPScoreDBList
 * searches catalogue.xml with comma-separated keywords up to a maximum count, returning each hit
 * as an anchor line built from LINK with an id and title, followed by the composer.
 */
package param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class ScoreDBListTest {
    /**
     * Common prefix of every expected search result; each entry below appends its id, title and
     * composer.
     */
    static final String LINK = "<A href=\"http://score-lab.example/BrailleMUSE_TEST2/SelectScoreSMEx.jsp?";
    static final String MINUET = LINK + "id=101\">Minuet in G</A>Bach";
    static final String SAKURA = LINK + "id=102\">さくら</A>日本古謡";
    static final String PRELUDE = LINK + "id=103\">Prelude in C</A>Bach";

    /**
     * Resolves a resource on the test class path to a file path, going through a URI so that
     * escaped characters in the path are decoded.
     */
    static String path(String name) throws Exception {
        return new File(ScoreDBListTest.class.getResource("/param/" + name).toURI()).getPath();
    }

    @Test
    public void serverListIsReadAndPartTypeFollowsTheExtension() throws Exception {
        ScoreDBList list = new ScoreDBList(path("servers.xml"));
        String[][] servers = list.GetServerList();
        assertEquals(2, servers.length);
        assertArrayEquals(new String[]{"smp2", "http://smp-scores.example/data/", "sdf", "1", "sdf_20"}, servers[0]);
        // the url "MusicXML_DB" is replaced by the local directory of id 0
        assertArrayEquals(new String[]{"local", exec_paramter.MusicXML_DB[0], "mxl", "0", "xml_20"}, servers[1]);
        // The extensions sdf and mxl take the part type of their server row. Any other extension,
        // or none at all, gives xml_10.
        assertEquals("sdf_20", list.GetPartType("bach_minuet.sdf"));
        assertEquals("xml_20", list.GetPartType("score.mxl"));
        assertEquals("xml_10", list.GetPartType("score.smp2"));
        assertEquals("xml_10", list.GetPartType("noext"));
    }

    @Test
    public void catalogueSearchMatchesEveryKeywordUpToMax() throws Exception {
        SMPScoreDBList smp = new SMPScoreDBList();
        String catalogue = path("catalogue.xml");
        // Every keyword must match for an entry to count. With a maximum of 1, "Bach" returns only
        // the first Bach entry in catalogue order. No hit gives null rather than an empty array.
        assertArrayEquals(new String[]{PRELUDE}, smp.getSMPScoreDBList(catalogue, "Bach,Prelude", 5));
        assertArrayEquals(new String[]{SAKURA}, smp.getSMPScoreDBList(catalogue, "さくら", 5));
        assertArrayEquals(new String[]{MINUET}, smp.getSMPScoreDBList(catalogue, "Bach", 1));
        assertNull(smp.getSMPScoreDBList(catalogue, "Mozart", 5));
    }

    @Test
    public void emptyKeywordMatchesEveryEntry() throws Exception {
        SMPScoreDBList smp = new SMPScoreDBList();
        String catalogue = path("catalogue.xml");
        // An empty keyword matches every entry, and a blank keyword beside "Bach" does not narrow
        // the result beyond the Bach entries.
        assertArrayEquals(new String[]{MINUET, SAKURA, PRELUDE}, smp.getSMPScoreDBList(catalogue, "", 3));
        assertArrayEquals(new String[]{MINUET, PRELUDE}, smp.getSMPScoreDBList(catalogue, " ,Bach", 5));
    }
}
