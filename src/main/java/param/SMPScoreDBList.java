/*
 * Searches a local XML score catalogue for entries whose title, composer or file name contain
 * every given keyword, and returns HTML anchor lines for them. The title, composer, f_name and url
 * lists are read as parallel columns, so the i-th element of each forms one record. Matching
 * indices are collected first as a space-separated string and then turned into links.
 */
package param;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SMPScoreDBList {
    public String[] getSMPScoreDBList(String uri, String keywords ,int max_num) {
        System.out.println("uri = "+uri+", keywords ="+keywords + ", max_num = " +max_num);
        int num=0;
        try {
            // Commas and ideographic spaces become plain spaces, and ten passes collapse runs of
            // spaces, so the split yields one keyword per token.
            keywords =keywords.replaceAll(","," ");
            keywords =keywords.replaceAll("\u3000"," ");
            for(int i = 0 ; i < 10 ; i++) keywords =keywords.replaceAll("  "," ");
            String[] keywd = keywords.split(" ");
            for(int i = 0; i < keywd.length ; i++)
              System.out.println(i + ") "+keywd[i]);
            DOMParser prs = new DOMParser();
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(uri), "UTF-8")) {
                InputSource src = new InputSource(isr);
                prs.parse(src);
            }
            Document Doc = prs.getDocument();
            
            String N[]= null;
            String n_match = new String();
            NodeList titles= Doc.getElementsByTagName("title"),
                composers= Doc.getElementsByTagName("composer"),
                file_names =Doc.getElementsByTagName("f_name");
            boolean match= false;
            int num_s=0;
            for(int i = 0 ; i < file_names.getLength() ; i++) {
                String title, composer, f_name;
                // A record lacking text in any of the three fields throws here and is skipped.
                try{
                    title = titles.item(i).getFirstChild().getNodeValue();
                    composer = composers.item(i).getFirstChild().getNodeValue();
                    f_name = file_names.item(i).getFirstChild().getNodeValue();
                }catch(Exception e){continue;}
                int k=0;
                // A record matches only when every keyword appears in at least one of the three
                // fields; for "bach minuet" each word may sit in a different field.
                for( ;k < keywd.length;k++) {
                    if((!title.contains(keywd[k])) && (!composer.contains(keywd[k])) && (!f_name.contains(keywd[k]))) break;
                }
                // With max_num zero or negative the first match still reaches the limit, so one
                // result is returned.
                if(k == keywd.length) {
                    match=true;
                    n_match+=String.valueOf(i)+ " ";
                    // The check runs after the match is added, so at most max_num results
                    // are kept.
                    if( ++num_s>= max_num)
                    break;
                }
            }
            // Null means either no match or an exception anywhere above, including an unreadable
            // file.
            if(!match) {
                return null;
            }
            N= n_match.split(" ");
            NodeList urls = Doc.getElementsByTagName("url");
            for(int n = 0 ; n < N.length; n++) {
                // The index is used to fetch url, title and composer again; the composer follows
                // the closing anchor tag as plain text.
                num = Integer.parseInt(N[n]);
                String url = urls.item(num).getFirstChild().getNodeValue();
                String title = titles.item(num).getFirstChild().getNodeValue();
                String composer = composers.item(num).getFirstChild().getNodeValue();
                
                N[n] = "<A href=\"http://score-lab.example/BrailleMUSE_TEST2/SelectScoreSMEx.jsp?"+url+"\">"+title+"</A>"+ composer;
            }
            return N;
        }catch(Exception e) {
            // num holds the last index parsed in the link-building loop, or 0 if the failure came
            // earlier.
            System.out.println("#### ERROR in SMPScoreDBList() #### <"+ num +">");
            return null;
        }
        
    }
    
    
    
}
