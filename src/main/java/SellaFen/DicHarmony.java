/*
 * Holds nine static translation tables for chord parts and converts values through whichever table
 * was last selected. SelectandGetNameNode(category) picks a table and stores it as the current
 * one, and DicConv and DicConv2 then look keys up in that table. In every table, row 0 holds the
 * table's name and its entry count as a string, and each later row holds a key followed by two
 * converted forms. Lookups return null until a category from 0 to 8 has been selected.
 */
package SellaFen;

public class DicHarmony {

	public DicHarmony(){
		dicnum = -1;
	}



	/**
	 * The returned count matches the switch cases, so valid categories are 0 to 8, the range
	 * DicConv checks.
	 */
	public int NumCategory(){
		return 9;
	}	

	public String SelectandGetNameNode(int category){
		// An out-of-range category is still stored here, but dic_current stays null, so later
		// lookups return null.
		this.dicnum = category;
		dic_current = null;
		switch(category){
		case 0: dic_current = root_step; break;
		case 1: dic_current = root_alter; break;
		case 2: dic_current = kind; break;
		case 3: dic_current = degree_type; break;
		case 4: dic_current = degree_alter; break;
		case 5: dic_current = degree_value; break;
		case 6: dic_current = degree_type_end; break;
		case 7: dic_current = bass_step; break;
		case 8: dic_current = bass_alter; break; 
		}

		if (dic_current == null) return null;
		return dic_current[0][0];
	}	

	/**
	 * Index of the selected table, or -1 before any selection.
	 */
	private int     dicnum = -1;
	private String[][] dic_current = null;
	private static final int num_dic_category = 9;


	public String DicConv(String org){
		if (dicnum < 0 || dicnum > 8) return null;

		int el=1;
		// Linear scan over rows 1 to the header count, stopping at the first matching key; org
		// must be non-null because equals is called on it.
		for(;el <= Integer.parseInt(dic_current[0][1]);el++){
			if (org.equals(dic_current[el][0])) break;
		}
		// Running past the last row means no key matched. With root_step (count 7), "C" stops at
		// row 3, while "H" ends at 8 and returns null.
		if (el == Integer.parseInt(dic_current[0][1])+1) return null;
		return dic_current[el][1];
	}

	/**
	 * Same lookup as DicConv but returns the third column, so "C" in root_step gives "0411".
	 */
	public String DicConv2(String org){
		if (dicnum < 0 || dicnum > 8) return null;

		int el=1;
		for(;el <= Integer.parseInt(dic_current[0][1]);el++){
			if (org.equals(dic_current[el][0])) break;
		}
		if (el == Integer.parseInt(dic_current[0][1])+1) return null;
		return dic_current[el][2];
	}	

	//{s_element,i_num}
	private static final String[][] root_step = {{"root-step","7"},{"A","A","0410"},{"B","B","0430"},{"C","C","0411"},
	{"D","D","0413"},{"E","E","0412"},{"F","F","0431"},{"G","G","0433"}};
	private static final String[][] root_alter = {{"root-alter","3"},{"0","",""},{"1","#","15"},{"-1","b","34"}};
	private static final String[][] kind = {{"kind","24"},{"major","",""},{"minor","m","51"},{"augmented","aug","105433"},{"diminished","dim","132151"},
	{"dominant","7","4733"},{"major-seventh","M7","5110234733"},{"minor-seventh","m7","514733"},
	{"diminished-seventh","dim7","1321514733"},{"augmented-seventh","aug7","1054334733"},{"half-diminished","??","5147336634471266"},
	{"major-minor","mM7","515110234733"},{"major-sixth","M6","5112234731"},{"minor-sixth","m6","514731"},
	{"dominant-ninth","9","4721"},{"major-ninth","M9","5110234721"},{"minor-ninth","m9","514721"},
	{"dominant-11th","11","471010"},{"major-11th","M11","511023471010"},{"minor-11th","m11","51471010"},
	{"dominant-13th","13","471011"},{"major-13th","M13","511023471011"},{"minor-13th","m13","51471011"},
	{"suspended-second","sus2","6154614730"},{"suspended-fourth","sus4","6154614713"}};
	/**
	 * Key "0" maps to null here, so DicConv returns null for it just as for a missing key.
	 */
	private static final String[][] degree_alter = {{"degree-alter","3"},{"0",null,""},{"1","#","15"},{"-1","b","34"}};
	private static final String[][] degree_value = {{"degree-value","13"},{"0",null,""},{"1","1","4710"},{"2","2","4730"},{"3","3","4711"},
	{"4","4","4713"},{"5","5","4712"},{"6","6","4731"},{"7","7","4733"},{"8","8","4732"},{"9","9","4721"},
	{"11","11","471010"},{"12","12","471030"},{"13","13","471011"}};

	private static final String[][] degree_type = {{"degree-type","2"},{"alter","(","66"},{"add","add","101313"}};
	/**
	 * Shares the header name "degree-type" with degree_type, so categories 3 and 6 report the same
	 * name.
	 */
	private static final String[][] degree_type_end = {{"degree-type","2"},{"alter",")","66"},{"add",null,""}}; 
	private static final String[][] bass_step = {{"bass-step","7"},{"A","/A","4110"},{"B","/B","4130"},{"C","/C","4111"},
	{"D","/D","4113"},{"E","/E","4112"},{"F","/F","4131"},{"G","/G","4133"}};
	private static final String[][] bass_alter = {{"bass-alter","3"},{"0","",""},{"1","#","15"},{"-1","b","34"}};  

}
