/*
 * Holds one staff ("hand") of one measure: its melodies and the clefs in force on it. A new hand
 * first copies the latest clef of the same staff in the previous measure, starting at offset 0.
 * addMelody then appends each clef element found in the melody. getClefAt and getLastClef choose
 * among these clefs by start offset.
 */
package galrerix;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CDF_Hand{

    /**
     * Raw list of CDF_Melody objects, kept in the order they were added.
     */
    private ArrayList melodies;
    private CDF_Measure parent;
    private int index;
    /**
     * Raw list of CDF_Clef objects; its first entry is the clef carried over from the previous
     * measure when one exists.
     */
    private ArrayList clefs;
    
    public CDF_Hand(int index, CDF_Measure parent){
        this.melodies = new ArrayList();
        this.parent = parent;
        this.index = index;
        this.clefs = new ArrayList();
        
        // carry over the last clef of the same hand in the previous measure
        CDF_Part part = this.parent.getParent();
        ArrayList measures = part.getMeasures();
        // A previous real measure exists only if the list holds the current measure plus another
        // real one; without a measure 0, index 0 is a placeholder. For example, with no measure 0,
        // measure 1 gives size 2 and nothing is carried over, while measure 2 gives size 3 and
        // carries from index 1.
        if(part.has0thMeasure() && measures.size()>1 || measures.size()>2){
        	// The hand being built is not yet in the measure's list, so that list's size equals
        	// this hand's own index.
        	int prevIndex = this.parent.getHands().size();
        	// Reads the second-to-last measure, which is the previous measure when the current one
        	// is the newest in the part.
        	CDF_Hand prevMeasureHand = (CDF_Hand)
        		((CDF_Measure)measures.get(measures.size()-2)). getHands().get(prevIndex);
        	CDF_Clef prevLastClef = new CDF_Clef(prevMeasureHand.getLastClef());
        	this.clefs.add(prevLastClef.resetDStart());
        }
    }
    
    /**
     * When a beat-group child exists, clefs are searched among its children; otherwise they are
     * searched among the melody element's own children. Always returns 0.
     */
    int addMelody(CDF_Melody melody){
        melodies.add(melody);
        NodeList childNodes = melody.getNode().getChildNodes();
        for(int i=0; i<childNodes.getLength(); i++){
        	if(childNodes.item(i).getNodeName().equals("beat-group")){
        		childNodes = childNodes.item(i).getChildNodes();
        		break;
        	}
        }
        for(int i=0; i<childNodes.getLength(); i++){
        	if(childNodes.item(i).getNodeName().equals("clef")){
        		CDF_Clef tmp = new CDF_Clef(childNodes.item(i));
        		this.clefs.add(tmp);
        	}
        }
        getLastClef();
        return 0;
    }
    
    /**
     * Returns the first direct child with the given name, or null when there is none.
     */
    private Node getNamedChild(Node node, String searchName)
    {
        Node result = null;
        NodeList childNodes = node.getChildNodes();
    
        for(int i=0; i<childNodes.getLength(); i++)
	    {
	        if(childNodes.item(i).getNodeName().equals(searchName))
		    {
	            result = childNodes.item(i);
		        break;
		    }
	    }
   
        return result;
    }
    
    ArrayList getMelodies(){
    	return this.melodies;
    }
    
	CDF_Measure getParent(){
	    return this.parent;
	}
	int getIndex(){
	    return this.index;
	}
	/**
	 * Picks the clef with the greatest start offset; because the comparison uses <=, a later entry
	 * with the same offset wins. Requires at least one clef.
	 */
	CDF_Clef getLastClef(){
		CDF_Clef lastClef = (CDF_Clef)clefs.get(0);
		for(int i=1; i<clefs.size(); i++){
			if(lastClef.getDStart()<=((CDF_Clef)clefs.get(i)).getDStart()){
				lastClef = (CDF_Clef)clefs.get(i);
			}
		}
		return lastClef;
	}
	
	/**
	 * Starting from the first clef, takes each later clef whose start is at or after the current
	 * choice and at or before dStart. With clefs at 0 and 48, a dStart of 30 gives the clef at 0,
	 * and a dStart of 48 gives the one at 48.
	 */
	CDF_Clef getClefAt(int dStart){
		CDF_Clef lastClef = (CDF_Clef)clefs.get(0);
		for(int i=1; i<clefs.size(); i++){
			int sampleDStart = ((CDF_Clef)clefs.get(i)).getDStart();
			if(lastClef.getDStart()<=sampleDStart && sampleDStart<=dStart){
				lastClef = (CDF_Clef)clefs.get(i);
			}
		}
		return lastClef;
	}
    
    
}
