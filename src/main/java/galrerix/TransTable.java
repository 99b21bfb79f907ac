/*
 * Loads a node translation table from the CSV file named by Main.tableFile into a static array of
 * tableContents rows. It then builds a per-letter index so that a lookup by node name scans only
 * the rows between the first and last row whose name starts with the same lowercase letter.
 * initialize must run before getContent: it allocates the array, reads the rows, builds the index
 * and creates the fallback row table0. All state is static and shared by every caller.
 */
package galrerix;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;

public class TransTable {
    
    /**
     * table holds CSV rows in file order, filled from index 0 to table_length - 1; table0 is the
     * row getContent returns when nothing matches.
     */
    static tableContents table0, table[];
    static int table_length;
    /**
     * One entry per letter 'a' to 'z', giving the first and last row index whose nodeName starts
     * with that letter.
     */
    static tableIndex table_index[];
    
    // テーブルの初期化
    public static int initialize() {
        //テーブルを割り当てる
        asignTable(200);
        // テーブルを取得
        try {
            // The row count returned here bounds the loop in makeIndex and is what getLength
            // reports.
            table_length = readCsv();
        } catch (IOException ex) {
            System.err.println("I/O エラーです");
            // On this path the index and table0 are not built, so callers must not use getContent
            // after a -1 result.
            return -1;
        }
        // テーブルの索引を作る
        makeIndex();
        
        // Fallback row for unmatched names; only its procType is set here.
        table0 = new tableContents();
        table0.procType = 99;
        
        return 0;
    }
    // テーブルの割り当て
    public static void asignTable(int num) {
        table = new tableContents[num];
    }
    
    // テーブルの索引を作る
    public static void makeIndex() {
        table_index = new tableIndex[26];
        for(int i=0; i<26; i++) {
            table_index[i] = new tableIndex();
        }
        for(int i=0; i<26; i++) {
            // first starts above any row index and last at 0, so the first matching row replaces
            // both; a letter with no rows keeps first 1000 and last 0, and getContent's loop runs
            // zero times.
            table_index[i].first = 1000;
            table_index[i].last = 0;
        }
        for(int i=0; i<table_length; i++) {
            // The first character must be a lowercase 'a' to 'z' so that n falls in 0 to 25.
            int n = (int) (table[i].nodeName.charAt(0) - 'a');
            // Rows need not be grouped by letter, so a range can cover rows of other letters: rows
            // "a", "b", "a" at 0, 1, 2 give 'a' the range 0 to 2, and getContent skips row 1 by
            // comparing full names.
            if(table_index[n].first > i) table_index[n].first = i;
            if(table_index[n].last < i) table_index[n].last = i;
        }
    }

    public static tableContents getContent(String name) {
        tableContents table_content;
        table_content = table0;
        
        // Text and comment nodes return before indexing, because '#' - 'a' is negative.
        if(name.equals("#comment") || name.equals("#text")) {
            return table_content;
        }
        
        // For "note", n = 'n' - 'a' = 13, and only rows in that letter's first to last range are
        // compared.
        int n = (int) (name.charAt(0) - 'a');
        for(int i=table_index[n].first; i<=table_index[n].last; i++) {
            if(name.equals(table[i].nodeName)) {
                table_content = table[i ];
                break;
            }
        }
        return table_content;
    }
    
    public static int getLength() {
        return table_length;
    }
    // CSVファイル読み込み
    public static int readCsv() throws IOException{
        // Each CSV line must supply at least 23 columns, indexed 0 to 22 below.
        CSVReader reader = 
                    new CSVReader(new FileReader(Main.tableFile));
        String[] nextLine;

        int n = 0;
        try {
        while((nextLine = reader.readNext()) != null) {
            table[n] = new tableContents();
            table[n].nodeName = nextLine[0];
            table[n].parentNodeName = nextLine[1];
            // An empty numeric column becomes -1, except outputProcType, which becomes 0.
            if(nextLine[2].equals("")) { 
                table[n].procType = -1;
            } else {
                table[n].procType = Integer.parseInt(nextLine[2]);
            }
            if(nextLine[3].equals("")) { 
                table[n].valueType = -1;
            } else {
                table[n].valueType= Integer.parseInt(nextLine[3]);
            }
            if(nextLine[4].equals("")) { 
                table[n].nAttributes = -1;
            } else {
                table[n].nAttributes = Integer.parseInt(nextLine[4]);
            }
            table[n].attrName[0] = nextLine[5];
            table[n].attrName[1] = nextLine[6];
            table[n].attrName[2] = nextLine[7];

            table[n].nodeNameOut = nextLine[8];
            table[n].outputPlaceNode = nextLine[9];
            if(nextLine[10].equals("")) { 
                table[n].outputProcType = 0;
            } else {
                table[n].outputProcType = Integer.parseInt(nextLine[10]);
            }
            if(nextLine[11].equals("")) { 
                table[n].valueTypeOut = -1;
            } else {
                table[n].valueTypeOut = Integer.parseInt(nextLine[11]);
            }
            table[n].valueOut = nextLine[12];
            if(nextLine[13].equals("")) { 
                table[n].nAttributesOut = -1;
            } else {
                table[n].nAttributesOut = Integer.parseInt(nextLine[13]);
            }
            // Columns 14 to 22 hold three output attributes, each as name, numeric type and value.
            table[n].attrNameOut[0] = nextLine[14];
            if(nextLine[15].equals("")) { 
                table[n].attrTypeOut[0] = -1;
            } else {
                table[n].attrTypeOut[0] = Integer.parseInt(nextLine[15]);
            }
            table[n].attrValueOut[0] = nextLine[16];

            table[n].attrNameOut[1] = nextLine[17];
            if(nextLine[18].equals("")) { 
                table[n].attrTypeOut[1] = -1;
            } else {
                table[n].attrTypeOut[1] = Integer.parseInt(nextLine[18]);
            }
            table[n].attrValueOut[1] = nextLine[19];

            table[n].attrNameOut[2] = nextLine[20];
            if(nextLine[21].equals("")) { 
                table[n].attrTypeOut[2] = -1;
            } else {
                table[n].attrTypeOut[2] = Integer.parseInt(nextLine[21]);
            }
            table[n].attrValueOut[2] = nextLine[22];
            
            n++;
        }
        } finally {
            // The finally block closes the reader whether the loop ends normally or a parse
            // throws.
            reader.close();
        }
        return n;
    }
}
