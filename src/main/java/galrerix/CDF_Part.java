/*
 * Keeps one part's measures in a list indexed directly by measure number and passes each melody to
 * its measure.
 */
package galrerix;

import java.util.ArrayList;

class CDF_Part{

    private ArrayList measures;
    private CDF_Score parent;
    private int index;
    private boolean has0thMeasure;
    
    public CDF_Part(int index, CDF_Score parent){
        this.measures = new ArrayList();
        this.parent = parent;
        this.index = index;
        this.has0thMeasure = false;
    }
    
    int addMelody(CDF_Melody melody){
        // The list grows until the melody's measure number is a valid index; without a measure 0,
        // index 0 is just a placeholder measure.
        while(measures.size()<=melody.getMeasureNumber()){
        	// The flag is set only when a measure-0 melody arrives while the list is still empty.
        	if(melody.getMeasureNumber()==0){
        		this.has0thMeasure = true;
        	}
            measures.add(new CDF_Measure(measures.size(), this));
        }
        ((CDF_Measure)measures.get(melody.getMeasureNumber())).addMelody(melody);
        return 0;
    }
    
    ArrayList getMeasures(){
    	return this.measures;
    }
    
    boolean has0thMeasure(){
    	return this.has0thMeasure;
    }
    
}
