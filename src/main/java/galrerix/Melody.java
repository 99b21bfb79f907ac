/*
 * Keeps the notes of one melody line of a hand in the order they were added. It can also mark the
 * note before a new one as the end of a crescendo or diminuendo.
 */
package galrerix;

import java.util.ArrayList;

class Melody{
	private ArrayList notes;
	private Hand parent;
	private int index;
	
	// ｺﾝｽﾄﾗｸﾀ
	// 引数：手、ｲﾝﾃﾞｯｸｽ
	public Melody(int index, Hand parent){
		this.notes = new ArrayList();
		this.parent = parent;
		this.index = index;	
	}
	
	// 音符を追加
	// 引数：音符
	int addNote(Note note){

		this.notes.add(note);
		return 0;		
	
	}
	
	/**
	 * The previous note is this melody's last note or, when the melody is empty, the last note of
	 * the same melody in the same hand of the previous measure (the second-to-last entry of the
	 * part's measure list). If that hand has fewer melodies, its last one is used: index 2 with
	 * two melodies becomes index 1. A true flag sets crescendo stop, false sets diminuendo stop.
	 */
	int addNoteAndEditPrevTag(Note note, boolean isCrescendoStopTag){
		
		Note prevNote = null;
		
		if(this.notes.size() > 0){
			prevNote = (Note)this.notes.get(notes.size()-1);
		}

		else {
			ArrayList measures = this.parent.getParent().getParent().getMeasures();
			ArrayList handsOfPrevMeasure = ((Measure)measures.get(measures.size()-2)).getHands();
			ArrayList melodiesOfPrevMeasure = ((Hand)handsOfPrevMeasure.get(this.parent.getIndex())).getMelodies();
			int melodyIndexOfPrevMeasure = this.index;
			if(melodyIndexOfPrevMeasure > (melodiesOfPrevMeasure.size()-1)){
				melodyIndexOfPrevMeasure = melodiesOfPrevMeasure.size() - 1;
			}
			ArrayList notesOfPrevMeasure = ((Melody)melodiesOfPrevMeasure.get(melodyIndexOfPrevMeasure)).getNotes();
 			prevNote = (Note)notesOfPrevMeasure.get(notesOfPrevMeasure.size()-1);

		}
		
		if(isCrescendoStopTag){
			prevNote.setCrescendoStop();
		}
		else{
			prevNote.setDiminuendoStop();
		}
		
		this.addNote(note);
		
		return 0;
	}
	
	ArrayList getNotes(){
		return this.notes;
	}
	
	Hand  getParent(){
		return this.parent;
	}
	
	int getIndex(){
		return this.index;
	}
}
