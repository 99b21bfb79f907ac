/*
 * Wraps one note element and, on construction, walks up its ancestors to read the melody's _voice
 * and _dur, the parent hand's _staff, the measure's number and the part's id. It then scans the
 * note's direct prefix and suffix children for dynamics, crescendo and diminuendo markers. The
 * tree must have the shape note (possibly nested) inside melody, inside hand, inside measure,
 * inside part, with those attributes present; nothing is caught, so a missing level or value
 * throws out of the constructor. setCrescendoStop and setDiminuendoStop write the matching stop
 * element into the note and update the flags that the getters report.
 */
package galrerix;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

 class Note {

	private Node note;
	private int partNumber;
	private int measureNumber;
	private int handNumber;
	private int melodyNumber;
	private boolean hasDynamics;
	private boolean hasCrescendo;
	private boolean hasDiminuendo;
	private boolean hasCrescendoStop;
	private boolean hasDiminuendoStop;
	private boolean isOnTheBarline;
	
	public Note(Node sourceNote) {
		note = sourceNote;
		NamedNodeMap attributes;

		int durEndValue = -1;

		// Get [_d-end] attribute value from the note or its ancestors below the melody node.
		Node something = note;
		// Starts at the note itself and stops at the nearest melody ancestor. Each level with
		// _d-end overwrites the value, so the outermost one below the melody wins: a note with 240
		// inside a group with 480 yields 480.
		while (true) {
			if (something.getNodeName().equals("melody")) break;
			attributes = something.getAttributes();
			Node durEnd = attributes.getNamedItem("_d-end");
			if (durEnd != null) {
				durEndValue = Integer.valueOf(durEnd.getNodeValue());
			}
			something = something.getParentNode();
		}

		// Get [_voice] and [_dur] attribute value of melody node.
		Node melody = something;
		attributes = melody.getAttributes();
		melodyNumber = Integer.valueOf(attributes.getNamedItem("_voice").getNodeValue());
		int melodyDur = Integer.valueOf(attributes.getNamedItem("_dur").getNodeValue());

		// Get [_staff] attribute value of hand node.
		Node hand = melody.getParentNode();
		attributes = hand.getAttributes();
		handNumber = Integer.valueOf(attributes.getNamedItem("_staff").getNodeValue());

		// True when the hand has any barline child and the note's end equals the melody's _dur,
		// e.g. both 1920. With no _d-end found the value stays -1 and does not match a positive
		// _dur.
		isOnTheBarline = false;
		NodeList handChildren = hand.getChildNodes();
		for(int i = 0; i<handChildren.getLength(); i++) {
			if(handChildren.item(i).getNodeName().equals("barline")) {
				if(durEndValue==melodyDur) isOnTheBarline = true;
			}
		}
		
		// Get [number] attribute value of measure node.
		Node measure = hand.getParentNode();
		attributes = measure.getAttributes();
		measureNumber = Integer.valueOf(attributes.getNamedItem("number").getNodeValue());

		// Get id of part node.
		Node part = measure.getParentNode();
		attributes = part.getAttributes();
		// The first character of the id is dropped before parsing, so an id such as "P2" gives
		// part number 2.
		partNumber = Integer.valueOf(attributes.getNamedItem("id").getNodeValue().substring(1));

		hasDiminuendoStop = false;
		hasCrescendoStop = false;
		hasDiminuendo = false;
		hasCrescendo = false;
		hasDynamics = false;
		initFlags();
	}
	
	/**
	 * Only direct prefix and suffix children of the note are scanned. Crescendo and diminuendo
	 * also count as dynamics, and a word-abbr counts only when its _type-a is "dynamic". The
	 * return value is always 0.
	 */
	private int initFlags() {
		NodeList noteChildren = note.getChildNodes();
		for (int i=0; i<noteChildren.getLength(); i++) {
			String childNodeName = noteChildren.item(i).getNodeName();
			if(childNodeName.equals("prefix")) {
				NodeList prefixes = noteChildren.item(i).getChildNodes();
				for (int j=0; j<prefixes.getLength(); j++) {
					String prefixNodeName = prefixes.item(j).getNodeName();
					if(prefixNodeName.equals("dynamics")) {
						hasDynamics = true;
					} else if(prefixNodeName.equals("f") || prefixNodeName.equals("p") ||
							  prefixNodeName.equals("sf") || prefixNodeName.equals("pp")) {
						hasDynamics = true;
					} else if(prefixNodeName.equals("crescendo")) {
						hasCrescendo = true;
						hasDynamics = true;
					} else if(prefixNodeName.equals("diminuendo")) {
						hasDiminuendo = true;
						hasDynamics = true;
					} else if(prefixNodeName.equals("word-abbr")) {
						NamedNodeMap prefixAttributes = prefixes.item(j).getAttributes();
						Node wordAbbr = prefixAttributes.getNamedItem("_type-a");
						if(wordAbbr != null) {
							String value = wordAbbr.getNodeValue();
							if(value.equals("dynamic")) hasDynamics = true;
						}
					}
				}
			} else if(childNodeName.equals("suffix")) {
				NodeList suffixes = noteChildren.item(i).getChildNodes();
				for (int j=0; j<suffixes.getLength(); j++) {
					String suffixNodeName = suffixes.item(j).getNodeName();
					if(suffixNodeName.equals("crescendo-stop") ) {
						hasCrescendoStop = true;
					} else if(suffixNodeName.equals("diminuendo-stop") ) {
						hasDiminuendoStop = true;
					}
				}
			}
		}
		return 0;
	}
	
	int getPartNumber() { return partNumber; }
	int getMeasureNumber() { return measureNumber; }
	int getHandNumber() { return handNumber; }
	int getMelodyNumber() { return melodyNumber; }
	boolean hasDynamics() { return hasDynamics; }
	boolean hasCrescendo() { return hasCrescendo; }
	boolean hasDiminuendo() { return hasDiminuendo; }
	boolean hasCrescendoStop() { return hasCrescendoStop; }
	boolean hasDiminuendoStop() { return hasDiminuendoStop; }
	boolean isOnTheBarline() { return isOnTheBarline; }

	int setCrescendoStop() {
		setTagToSuffix("crescendo-stop");
		hasCrescendoStop = true;
		return 0;
	}

	int setDiminuendoStop() {
		setTagToSuffix("diminuendo-stop");
		hasDiminuendoStop = true;
		return 0;
	}
	
	/**
	 * Appends a newly created element with the given name to the note's suffix child. If the note
	 * has no suffix child, nothing is added to the tree.
	 */
	int setTagToSuffix(String tagName) {
		Document document = note.getOwnerDocument();
		Node node = document.createElement(tagName);
		NodeList childNodes = note.getChildNodes();
		for(int i = 0; i<childNodes.getLength(); i++) {
			if(childNodes.item(i).getNodeName().equals("suffix")) {
				childNodes.item(i).appendChild(node);
			}
		}
		return 0;
	}
}
