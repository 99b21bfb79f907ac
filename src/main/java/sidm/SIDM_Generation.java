/*
 * Rewrites a parsed score into a new document in several steps. It copies the braille-score root,
 * then for each measure renames the righthand and lefthand elements to hand elements with a staff
 * attribute. It then deletes note-end elements, groups pitch parts and notation entries of notes,
 * and renames repeat and ending marks. The result is written to a file and then passed through two
 * further stages, each followed by another file write.
 */
package sidm;

import JaldeLia.DbxTools;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

import galrerix.GalreRix_g;

public class SIDM_Generation{
	
	
	/**
	 * The working copy that every helper edits and uses to create elements.
	 */
	private Document xmlOut=null;
	
	/**
	 * Pairs of old and new element names.
	 */
	String changeNameList[][]={
			{"D.C.","dc"},
			{"D.S.","ds"},
			{"toCoda","to-coda"},
			{"Fine.","fine"}
	};

	/**
	 * The measure steps run in order on every measure of every part, and all edits happen on the
	 * copy, not on the input document.
	 */
	public void reconstruction( Document xml , exec_paramter para ){
		xmlOut=copyDocument(xml);
		
		
		NodeList parts=xmlOut.getElementsByTagName("part");
		for(int p=0;p<parts.getLength();p++){
			NodeList measures= ( (Element)parts.item(p) ).getElementsByTagName("measure");
			
			for(int m=0;m<measures.getLength();m++){
				Node measure = measures.item(m);
				
				// righthand / lefthand -> hand with a staff attribute
				changeHandName( measure , "righthand" );
				changeHandName( measure , "lefthand" );
				
				rmNodes( measure , "note-end" );
				
				reconstructPitchNode( measure );
				
				reconstructNotationInNote( measure );
				
				
				int num_list = changeNameList.length;
				for(int j=0;j<num_list;j++) changeNodeName( measure , changeNameList[j][0]  , changeNameList[j][1] );
				
			}
			
		}
		
		// Writes the first result, then SIDM_Generation_k edits the same xmlOut in place before
		// the second write.
		DbxTools.OutputFile( exec_paramter.dirpath + "SIDM_Result_b.xml" , xmlOut );
		System.out.println("== ## Complete  ## OutPut SIDM_Result_b.xml ");
		 
		SIDM_Generation_k SIDMt = new SIDM_Generation_k();
		SIDMt.reconstruction( xmlOut , para );
		DbxTools.OutputFile( exec_paramter.dirpath + "SIDM_Result_k.xml" , xmlOut );
		System.out.println("== ## Complete  ## OutPut SIDM_Result_k.xml ");
		
		new GalreRix_g();
		DbxTools.OutputFile( exec_paramter.dirpath + "SIDM2MusicXML_Result_g.xml" , xmlOut );
		System.out.println("== ## Complete  ## OutPut GalreRix_Result_g.xml ");
		
	}
	
	
	
	/**
	 * True when any child is not a text node, so an element or comment child counts.
	 */
	private boolean hasChildNodes(Node n){
		NodeList nodes = n.getChildNodes();
		int num=0;
		
		if (nodes.getLength() <1 ) return false;
		
		for(int i=0;i<nodes.getLength();i++){
			Node nd = nodes.item(i);
			if( !nd.getNodeName().equals("#text") ) return true;
		}
		return false;
	}
	
	
	
	/**
	 * Notation element names to be gathered into <notations>; the order here sets the order of the
	 * moved children.
	 */
	private String notations[][]={ {"arpeggiate","1"},  {"tuplet","1"},  {"slur","1"},  {"slur-next","1"},  {"slur-start","1"},  {"slur-end","1"},  {"slur-start-p","1"},  {"technical","2"} , {"articulations","2"} , {"ornaments","2"}};
	// "2": entry is a container and is dropped when it has no element children
	private void reconstructNotationInNote(Node meas){
		
		int num=notations.length;
		int n_num[]=new int[num];
		NodeList mems[]=new NodeList[num];
		
		// remove empty container entries
		NodeList nds = ( (Element)meas ).getElementsByTagName("note");
		// getElementsByTagName searches all descendants, so nested entries are found too.
		for(int n=0;n<nds.getLength();n++){
			Node note = nds.item(n);
			
			for(int m=0;m<num;m++){
				if( notations[m][1].equals("2") ){
					NodeList nts=( (Element)note ).getElementsByTagName( notations[m][0] );
					for(int i=0;i<nts.getLength();i++){
						Node tmp = nts.item(i);
						// Removing a node shrinks the live list, so i is stepped back to read the
						// same index again.
						if( ! hasChildNodes(tmp) ){ tmp.getParentNode().removeChild(tmp);  i--; }
					}
				}
			}
		}
		
		// remove duplicated melody slur-next entries
		for(int n=0;n<nds.getLength();n++){
			Node note = nds.item(n);
			NodeList nts=( (Element)note ).getElementsByTagName( "slur-next" );
			// Duplicates are removed only when the first slur-next has type melody; later ones
			// equal to it by isEqualNode (same name, attributes and content) are deleted.
			if( nts.getLength() >= 2 ){
				Node nt0 = nts.item(0);
				if( ( (Element)nt0 ).getAttribute("type").equals("melody") ) for(int i=1;i<nts.getLength();i++){
						Node nt=nts.item(i);
						if( nt.isEqualNode( nt0 ) ){
							nt.getParentNode().removeChild(nt);  i--;
						}
				}
			}
		}
		
		
		// gather the entries of each note into a <notations> element
		for(int n=0;n<nds.getLength();n++){
			
			// Per-note counts are cleared because the arrays are reused for every note.
			for(int i=0;i<num;i++) n_num[i]=0;

			Node note = nds.item(n);
			int n_all=0;
			for(int m=0;m<num;m++){
				mems[m] = ( (Element)note ).getElementsByTagName( notations[m][0] );
				n_num[m]=mems[m].getLength();
				n_all+=n_num[m];
			}
			
			if( n_all !=0 ){
				Node notat = xmlOut.createElement("notations");
			
				for(int m=0;m<num;m++) if( n_num[m] != 0 ){
					// the list is live, so index 0 is taken until it is empty
					for(int i=0;i<mems[m].getLength();i--,i++){
						Node tmp = mems[m].item(i);
						notat.appendChild( tmp.getParentNode().removeChild(tmp) );
					}
				}
			
				// The new container goes after the note's existing children.
				note.appendChild(notat);
			}
		}
		
	}

	// move step / octave / alter of each note into a <pitch> element at the front of the note
	private void reconstructPitchNode(Node meas){
		// Only the first step, octave and alter found in each note are moved, in that order.
		NodeList nds = ( (Element)meas ).getElementsByTagName("note");
		for(int n=0;n<nds.getLength();n++){
			Node note = nds.item(n);
			
			NodeList steps = ( (Element)note ).getElementsByTagName("step");
			NodeList octaves = ( (Element)note ).getElementsByTagName("octave");
			NodeList alters = ( (Element)note ).getElementsByTagName("alter");
			int nstep=steps.getLength();
			int noctave=octaves.getLength();
			int nalter=alters.getLength();
			
			if( nstep+noctave+nalter !=0 ){
				Node pitch = xmlOut.createElement("pitch");
				
				if( nstep != 0 ){
					Node step = steps.item(0); 
					pitch.appendChild( step.getParentNode().removeChild(step) );
				}if( noctave != 0 ){
					Node octave = octaves.item(0);
					pitch.appendChild( octave.getParentNode().removeChild(octave) );
				}if( nalter != 0 ){
					Node alter = alters.item(0);
					pitch.appendChild( alter.getParentNode().removeChild(alter) );
				}
				
				// If the note has no children, insertBefore with a null reference appends, so the
				// pitch is still added.
				note.insertBefore( pitch ,  note.getFirstChild() );
			}
			
		}
	}
	
	
	private void rmNodes(Node meas , String node){
		NodeList nds=((Element)meas).getElementsByTagName(node) ;
		// n-- then n++ leaves n at 0; each removal shrinks the live list, so the loop ends when no
		// match remains.
		for(int n=0;n<nds.getLength();n--,n++){
			Node nd=nds.item(n);
			nd.getParentNode().removeChild(nd);
		}
	}
	
	
	/**
	 * Deep-imports the first braille-score element into a new document; it returns null when no
	 * DocumentBuilder can be made.
	 */
	private Document copyDocument( Document xml ){

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try
		{
			db = dbf.newDocumentBuilder();
		}
		catch ( ParserConfigurationException e )
		{
			return null;
		}
		
		Document copy = db.newDocument();
		Node node = copy.importNode( xml.getElementsByTagName("braille-score").item(0) , true);
		copy.appendChild( node );
		
		return copy;
		
	}
	
	
	private void changeHandName(Node measure ,String hd){
    	
    	NodeList rhands=((Element)measure).getElementsByTagName(hd) ;
    	// righthand -> staff 1, lefthand -> staff 2
    	String nh="1";
    	// Any name other than lefthand gets staff 1.
    	if( hd.equals("lefthand") ) nh="2";
    	
    	// The old element leaves the live list once it is removed, so index 0 always points to the
    	// next one.
    	for(int r=0;r<rhands.getLength();r--,r++){
    		Node rhand = rhands.item(r);
    		//<hand>
    		Node hand = xmlOut.createElement("hand");
    		( (Element)hand ).setAttribute("staff", nh);
    		rhand.getParentNode().insertBefore( hand ,  rhand);
    		// move the children over
    		NodeList childs = rhand.getChildNodes();
    		// appendChild moves each child out of the old element, so index 0 is read until it is
    		// empty.
    		for(int c=0;c<childs.getLength();c--,c++){
    			hand.appendChild( childs.item(c));
    		}
    		// remove the old element
    		rhand.getParentNode().removeChild(rhand);
    	}
	}
	
	
	

	/**
	 * Replaces every descendant with the old name; the live list empties as each one is replaced.
	 */
	private void changeNodeName(Node p_node,String org_name,String new_name){
		
		NodeList org_nodes = ((Element)p_node).getElementsByTagName(org_name);
		for(int i=0;i<org_nodes.getLength();i--,i++){
			replaceNodeName( org_nodes.item(i) , new_name);
		}
	}
    
    /**
     * Moves only the child nodes into the new element.
     */
    private void replaceNodeName(Node old_node,String new_name){
    	Node new_node=xmlOut.createElement(new_name);
    	
		NodeList children = old_node.getChildNodes();
		
		for(int i=0;i<children.getLength();i--,i++) new_node.appendChild( children.item(i) ) ;
		
		// The new element is appended as the parent's last child, not placed where the old one
		// was.
		old_node.getParentNode().appendChild(new_node);
		old_node.getParentNode().removeChild(old_node);
    }
    
    
}
