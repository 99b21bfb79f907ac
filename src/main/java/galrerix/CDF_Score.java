/*
 * Root of the part, measure and hand tree; melodies are filed by their part number, and clef
 * lookups walk down to the matching hand.
 */
package galrerix;

import java.util.ArrayList;

class CDF_Score{

    private ArrayList parts;
    
    public CDF_Score(){
        this.parts = new ArrayList();
    }
    
    int addMelody(CDF_Melody melody){
        // Part numbers are 1-based and stored at index number-1.
        while(parts.size()<melody.getPartNumber()){
            parts.add(new CDF_Part(parts.size(), this));
        }
        ((CDF_Part)parts.get(melody.getPartNumber()-1)).addMelody(melody);
        return 0;
    }
    
    ArrayList getParts(){
        return this.parts;
    }
    
    /**
     * Uses the melody's own part, measure and hand to find its hand, then returns the clef in
     * force at dStart in that measure.
     */
    CDF_Clef getClefAt(CDF_Melody melody, int dStart){
		int partNumber = melody.getPartNumber();
		int measureNumber = melody.getMeasureNumber();
		int handNumber = melody.getHandNumber();
		CDF_Part part = (CDF_Part) parts.get(partNumber-1);
		CDF_Measure measure = (CDF_Measure) part.getMeasures().get(measureNumber);
		CDF_Hand hand = (CDF_Hand) measure.getHands().get(handNumber-1);
		return hand.getClefAt(dStart);
    }
    
}
