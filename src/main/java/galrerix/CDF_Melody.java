/*
 * Wraps a melody element and reads its position from its ancestors: voice from itself, staff from
 * its parent, measure number from the grandparent and part number from the great-grandparent. The
 * Score, Part and Measure classes use these numbers to file it.
 */
package galrerix;

import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class CDF_Melody{

    private Node node;
    private int partNumber;
    private int measureNumber;
    private int handNumber;
    private int melodyNumber;
    
    /**
     * i_part and i_measure are used only to label the warning when parsing fails.
     */
    public CDF_Melody(Node melody, PrintWriter ppw, String i_part, String i_measure){
        try{
            this.node = melody;
            NamedNodeMap melodyAttributes = node.getAttributes();
            this.melodyNumber = Integer.valueOf(
                    melodyAttributes.getNamedItem("_voice").getNodeValue());
        
            Node hand = node.getParentNode();
            NamedNodeMap handAttributes = hand.getAttributes();
            this.handNumber = Integer.valueOf(
                    handAttributes.getNamedItem("_staff").getNodeValue());
            
            Node measure = hand.getParentNode();
            NamedNodeMap measureAttributes = measure.getAttributes();
            this.measureNumber = Integer.valueOf(
                    measureAttributes.getNamedItem("number").getNodeValue());
            
            Node part = measure.getParentNode();
            NamedNodeMap partAttributes = part.getAttributes();
            // The part id is read after its first character, so an id such as P1 gives part 1.
            this.partNumber = Integer.valueOf(
                    partAttributes.getNamedItem("id").getNodeValue().substring(1));
        }catch(Exception e){
            ppw.println("W000001 "+"\u7b2c"+i_part+"\u30d1\u30fc\u30c8"+i_measure+"\u5c0f\u7bc0\u3067\u4e88\u671f\u305b\u306c\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f[71]");
            SystemCode.ExecCode=1;
        }
    }
    
    Node getNode(){
        return this.node;
    }
    
    int getPartNumber(){
        return this.partNumber;
    }
    
    int getMeasureNumber(){
        return this.measureNumber;
    }
    
    int getHandNumber(){
        return this.handNumber;
    }
    
    int getMelodyNumber(){
        return this.melodyNumber;
    }
    
}
