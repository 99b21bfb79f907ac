/*
 * Represents a pitch as a diatonic step and an octave, built from letters, from a note element or
 * by copying. diff gives the distance between two pitches in staff steps.
 */
package galrerix;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CDF_Pitch{

    private int octave;
    /**
     * 0 for C up to 6 for B.
     */
    private int step;
    
    public CDF_Pitch(CDF_Pitch copied){
    	octave = copied.octave;
        step = copied.step;
    }
    
    /**
     * Any letter other than C to A, including B, maps to 6.
     */
    public CDF_Pitch(String step, String octave){
        if(step.equals("C")){
            this.step = 0;
        }else if(step.equals("D")){
            this.step = 1;
        }else if(step.equals("E")){
            this.step = 2;
        }else if(step.equals("F")){
            this.step = 3;
        }else if(step.equals("G")){
            this.step = 4;
        }else if(step.equals("A")){
            this.step = 5;
        }else{
            this.step = 6;
        }
        this.octave = Integer.valueOf(octave);
    }
    
    /**
     * Follows note-type, then pitch, then step and octave among direct children; a missing level
     * makes getNamedChild return null.
     */
    public CDF_Pitch(Node note){
        Node noteType = getNamedChild(note, "note-type");
        Node pitch = getNamedChild(noteType, "pitch");
        Node step = getNamedChild(pitch, "step");
        Node octave = getNamedChild(pitch, "octave");
        CDF_Pitch tmp = new CDF_Pitch(step.getFirstChild().getNodeValue(), 
                octave.getFirstChild().getNodeValue());
        this.step = tmp.step;
        this.octave = tmp.octave;
    }
    
    //lhs - rhs lhs>rhsのとき>0
    static int diff(CDF_Pitch lhs, CDF_Pitch rhs){
        // Counts diatonic steps: F5 (3,5) minus E4 (2,4) gives 1 + 7 = 8.
        return (lhs.step-rhs.step)+(lhs.octave-rhs.octave)*7;
    }
    
    /**
     * Returns the first direct child with the given name, or null.
     */
    private Node getNamedChild(Node node, String searchName){
        Node result = null;
        NodeList childNodes = node.getChildNodes();
        
        for(int i=0; i<childNodes.getLength(); i++){
            if(childNodes.item(i).getNodeName().equals(searchName)){
                result = childNodes.item(i);
                break;
            }
        }
        
        return result;
    }

}
