/*
 * Holds the score-server table as rows of five strings: key, base URL, file extension, type and
 * part type. The built-in rows are kept unless the constructor given a URI parses a configuration
 * file whose server elements all yield every column. GetPartType maps a file name's extension to
 * the part column of the first row with that extension.
 */
package param;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScoreDBList{
  public ScoreDBList(){}
  public ScoreDBList(String uri){
    Document doc_db = null;
    try{
      DOMParser parser = new DOMParser();
      parser.parse(uri);
      doc_db = parser.getDocument();
      doc_db.getDocumentElement();
      NodeList servers = doc_db.getElementsByTagName("server");
      if(servers.getLength() == 0) return;
      // The table is built aside and assigned only after every row succeeds, so an empty file or
      // any missing element, bad id or parse error keeps the built-in rows whole.
      String ScoreDBtmp[][] = new String[servers.getLength()][5];
      for(int i=0; i < servers.getLength(); i++){
        Node server = servers.item(i);
        ScoreDBtmp[i][0] = ((Element)server)
                                .getElementsByTagName("key")
                                .item(0).getFirstChild().getNodeValue();
        ScoreDBtmp[i][1] = ((Element)server)
                                .getElementsByTagName("url")
                                .item(0).getFirstChild().getNodeValue();
        // The placeholder url MusicXML_DB is replaced by the local directory at the index given by
        // id; only index 0 exists, so any other id throws and the defaults stay.
        if(ScoreDBtmp[i][1].equals("MusicXML_DB")){
            String id = ((Element)server)
                                .getElementsByTagName("id")
                                .item(0).getFirstChild().getNodeValue();
            int nid = Integer.parseInt(id);
            ScoreDBtmp[i][1] = exec_paramter.MusicXML_DB[nid];
        }
        ScoreDBtmp[i][2] = ((Element)server)
                                .getElementsByTagName("ext")
                                .item(0).getFirstChild().getNodeValue();
        ScoreDBtmp[i][3] = ((Element)server)
                                .getElementsByTagName("type")
                                .item(0).getFirstChild().getNodeValue();
        ScoreDBtmp[i][4] = ((Element)server)
                                .getElementsByTagName("part")
                                .item(0).getFirstChild().getNodeValue();
      }
      ScoreDB = ScoreDBtmp;
    }catch(Exception e){
        return;
    }
  }
  public String[][] ScoreDB =  {
        {"smp1",       "http://smp-scores.example/kyokudata/","sdf","1","xml_10"},
        {"db",         "http://203.0.113.89/brailledb/score/"    ,"xml","1","xml_10"},
        {"tgxml1",     "http://score-pages.example/SelectPage/"
                                                                  ,"xml","1","xml_10"},
        {"tgsdf1",     "http://score-pages.example/SelectPage/"
                                                                  ,"sdf","1","xml_10"},
        {"mysrv",      exec_paramter.MusicXML_DB[0]          ,"xml","0","xml_10"}
  };
  public String[][] GetServerList(){return ScoreDB;}
  /**
   * The extension is compared with the ext column. A name with no dot, or a dot only at
   * index 0, gets "xml_10".
   */
  public String GetPartType(String ex){
    int ip = ex.lastIndexOf(".");
    if(ip < 1) return "xml_10";
    // With the built-in rows, "song.sdf" gives ".sdf", which matches the "sdf" row and returns its
    // part column, "xml_10".
    ex = ex.substring(ip);
    for(int i = 0 ; i < ScoreDB.length ; i++)
        if(ex.equals("." + ScoreDB[i][2])) return ScoreDB[i][4];
    return "xml_10";
  }
}
