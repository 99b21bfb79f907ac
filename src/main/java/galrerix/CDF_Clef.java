/*
 * Models a parsed clef: the constructor reads its start offset, sign, staff line and octave shift
 * from a DOM clef element. It then derives the diatonic pitch that sits on the top (fifth) staff
 * line. CDF_Hand keeps these objects per hand, copies the last one into the next measure and
 * resets the copy's start to 0.
 */
package galrerix;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class CDF_Clef{

    private String sign;
    private int line;
    private int clefOctaveChange;
    private CDF_Pitch pitchOf5thLine;
    /**
     * Offset read from the clef's _d-start attribute; CDF_Hand compares these offsets to decide
     * which clef is in force at a given point.
     */
    private int dStart;
    
    /**
     * CDF_Hand uses this copy to carry a clef into the next measure and then zeroes the copy's
     * start; the pitch is rebuilt rather than shared.
     */
    public CDF_Clef(CDF_Clef copied){
    	this.sign = new String(copied.sign);
    	this.line = copied.line;
    	this.clefOctaveChange = copied.clefOctaveChange;
    	this.pitchOf5thLine = new CDF_Pitch(copied.pitchOf5thLine);
    	this.dStart = copied.dStart;
    }
    
    /**
     * Integer.valueOf throws NumberFormatException on a non-numeric value, and that exception
     * reaches the caller; only direct children named sign, line and clef-octave-change are read,
     * and others are ignored.
     */
    public CDF_Clef(Node clef){
        NamedNodeMap attributes = clef.getAttributes();
        this.dStart = Integer.valueOf(
        		attributes.getNamedItem("_d-start").getNodeValue());
        // Default used when the element has no clef-octave-change child, so the pitch below uses
        // the plain octave.
        this.clefOctaveChange = 0;
        
        NodeList childNodes = clef.getChildNodes();
        
        for(int i=0; i<childNodes.getLength(); i++){
            if(childNodes.item(i).getNodeName().equals("sign")){
                this.sign = childNodes.item(i).getFirstChild().getNodeValue();
            }else if(childNodes.item(i).getNodeName().equals("line")){
                this.line = Integer.valueOf(
                		childNodes.item(i).getFirstChild().getNodeValue());
            }else if(childNodes.item(i).getNodeName().equals("clef-octave-change")){
            	this.clefOctaveChange = Integer.valueOf(
                		childNodes.item(i).getFirstChild().getNodeValue());
            }
        }
        
        //5行目を決める
        if(this.sign.equals("G")){
            switch(line){
            case 1:
                this.pitchOf5thLine = new CDF_Pitch("A", String.valueOf(5+this.clefOctaveChange));
                break;
            case 2:
                this.pitchOf5thLine = new CDF_Pitch("F", String.valueOf(5+this.clefOctaveChange));
                break;
            default:
                break;
            }
        }else if(this.sign.equals("C")){
            switch(line){
            case 1:
                this.pitchOf5thLine = new CDF_Pitch("D", String.valueOf(5+this.clefOctaveChange));
                break;
            case 2:
                this.pitchOf5thLine = new CDF_Pitch("B", String.valueOf(4+this.clefOctaveChange));
                break;
            case 3:
                this.pitchOf5thLine = new CDF_Pitch("G", String.valueOf(4+this.clefOctaveChange));
                break;
            case 4:
                this.pitchOf5thLine = new CDF_Pitch("E", String.valueOf(4+this.clefOctaveChange));
                break;
            case 5:
                this.pitchOf5thLine = new CDF_Pitch("C", String.valueOf(4+this.clefOctaveChange));
                break;
            default:
                break;
            }
        }else if(this.sign.equals("F")){
            switch(line){
            case 3:
                this.pitchOf5thLine = new CDF_Pitch("C", String.valueOf(4+this.clefOctaveChange));
                break;
            case 4:
                this.pitchOf5thLine = new CDF_Pitch("A", String.valueOf(3+this.clefOctaveChange));
                break;
            case 5:
                this.pitchOf5thLine = new CDF_Pitch("F", String.valueOf(3+this.clefOctaveChange));
                break;
            default:
                break;
            }
        }
        
    }
    
    int getDStart(){
    	return this.dStart;
    }
    
    /**
     * Returns the same object so the call can be chained inside the add call, as CDF_Hand does
     * with a fresh copy.
     */
    CDF_Clef resetDStart(){
    	this.dStart = 0;
    	return this;
    }
    
    String getSign(){
    	return this.sign;
    }
    
    int getLine(){
    	return this.line;
    }
    
    CDF_Pitch getPitchOf5thLine(){
    	return this.pitchOf5thLine;
    }
    
}
