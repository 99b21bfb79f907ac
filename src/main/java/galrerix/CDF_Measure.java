/*
 * Holds the hands (staves) of one measure and sends each melody to its hand, creating hands on
 * demand.
 */
package galrerix;

import java.util.ArrayList;

class CDF_Measure{

    private ArrayList hands;
    private CDF_Part parent;
    private int index;
    
    public CDF_Measure(int index, CDF_Part parent){
        this.hands = new ArrayList();
        this.parent = parent;
        this.index = index;
    }
    
    int addMelody(CDF_Melody melody){
        // Hand numbers are 1-based and sit at index number-1; adding staff 2 first also creates
        // staff 1.
        while(hands.size()<melody.getHandNumber()){
	        hands.add(new CDF_Hand(hands.size(), this));
	    }
        ((CDF_Hand)(hands.get(melody.getHandNumber()-1))).addMelody(melody);
        return 0;
    }
    
    ArrayList getHands(){
        return this.hands;
    }
    
    CDF_Part getParent(){
	    return this.parent;
	}
	int getIndex(){
	    return this.index;
	}
    
}
