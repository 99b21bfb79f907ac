/*
 * Groups a part's notes into Measure objects held in a list whose index equals the measure number.
 */
package galrerix;

import java.util.ArrayList;

class Part {
	
	private boolean has0thMeasure;
	private ArrayList measures;
	private Score parent;
	private int index;

	public Part(int index, Score parent) {
		measures = new ArrayList();
		this.parent = parent;
		this.index = index;
		has0thMeasure = false;
	}

	int addNote(Note note) {
		// Pads the list until the note's index exists; e.g. an empty list and measure 3 create
		// measures 0 to 3.
		while(measures.size() <= note.getMeasureNumber()) {
			if(note.getMeasureNumber() == 0) {
				has0thMeasure = true;
			}
			measures.add(new Measure(measures.size(), this));
		}
		((Measure)measures.get(note.getMeasureNumber())).addNote(note);
		return 0;
	}

	ArrayList getMeasures() { return measures; }
	boolean has0thMeasure() { return has0thMeasure; }
}
