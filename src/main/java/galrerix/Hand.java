/*
 * Holds the notes of one hand within one measure, split into melodies by each note's melody
 * number, and tracks crescendo and diminuendo state from note to note. A new Hand takes its wedge
 * state from the hand with the same index in the previous measure, so an open wedge carries across
 * the bar line. addNote clears wedges that ended with the previous note and routes the note to its
 * melody. It then adds stop markers where a wedge ends and updates the state from the note's own
 * dynamics.
 */
package galrerix;

import java.util.ArrayList;

class Hand{
	private ArrayList melodies;
	private Measure parent;
	private int index;
	/**
	 * The isOn flags mean a wedge is open; the hasFinished flags mean it has ended, and the next
	 * addNote then clears it.
	 */
	private boolean isOnCrescendo;
	private boolean isOnDiminuendo;
	private boolean hasFinishedCrescendo;
	private boolean hasFinishedDiminuendo;
	private boolean isOnTheBarline;

	// 引数：小節
	public Hand(int index, Measure parent){
		this.melodies = new ArrayList();
		this.parent = parent;
		this.index = index;	
		this.isOnDiminuendo = false;
		this.isOnCrescendo = false;
		this.hasFinishedDiminuendo = false;
		this.hasFinishedCrescendo = false;
		this.isOnTheBarline = false;
		
		Part part = this.parent.getParent();
		ArrayList measures = part.getMeasures();
		// The previous measure is taken as the second-to-last entry of the part's measure list.
		// With a measure 0 present, inheriting starts once two measures exist; otherwise at least
		// three are needed.
		if( part.has0thMeasure() && measures.size() > 1 ){
			// The hand list does not yet hold this hand, so its size equals this hand's own index.
			int prevIndex = this.parent.getHands().size();
			Hand prevMeasureHand = (Hand)((Measure)measures.get(measures.size()-2)).getHands().get(prevIndex);
	
			this.isOnCrescendo = prevMeasureHand.isOnCrescendo();
			this.isOnDiminuendo = prevMeasureHand.isOnDiminuendo();
			this.hasFinishedCrescendo = prevMeasureHand.hasFinishedCrescendo();
			this.hasFinishedDiminuendo = prevMeasureHand.hasFinishedDiminuendo();
		}
		else if( measures.size() > 2 ){
			// 前の小節の同じ手から強弱の状態を引き継ぐ
			int prevIndex = this.parent.getHands().size();
			Hand prevMeasureHand = (Hand)((Measure)measures.get(measures.size()-2)).getHands().get(prevIndex);
	
			this.isOnCrescendo = prevMeasureHand.isOnCrescendo();
			this.isOnDiminuendo = prevMeasureHand.isOnDiminuendo();
			this.hasFinishedCrescendo = prevMeasureHand.hasFinishedCrescendo();
			this.hasFinishedDiminuendo = prevMeasureHand.hasFinishedDiminuendo();
		}

	}
	
	//引数：Note
	int addNote(Note note){
	
		// 終了済みのクレッシェンド・ディミヌエンドを解除

		if(this.hasFinishedCrescendo){
			this.hasFinishedCrescendo = false;
			this.isOnCrescendo = false;
		}		
		if(this.hasFinishedDiminuendo){
			this.hasFinishedDiminuendo = false;
			this.isOnDiminuendo = false;
		}


		// 音符のメロディ番号を確認
		// メロディリスト数が音符のメロディ番号より小さい間
		while(this.melodies.size() < note.getMelodyNumber()){
			// メロディを生成
			this.melodies.add(new Melody(this.melodies.size(), this));
		}
		
		if( note.hasDynamics()){
			// A new dynamic while a wedge is open ends that wedge on the previous note of the same
			// melody.
			if(this.isOnCrescendo || isOnDiminuendo){
				//音符のメロディ番号-1　のメロディに音符を渡す
				((Melody)this.melodies.get(note.getMelodyNumber()-1)).addNoteAndEditPrevTag(note, this.isOnCrescendo);
			}
			else{
				//音符のメロディ番号-1　のメロディに音符を渡す
				((Melody)this.melodies.get(note.getMelodyNumber()-1)).addNote(note);
			}
		}
		else{	
			//音符のメロディ番号-1　のメロディに音符を渡す
			((Melody)this.melodies.get(note.getMelodyNumber()-1)).addNote(note);
		}
				
		// A note on the bar line closes an open wedge on itself, and the finished flag makes the
		// next addNote clear it.
		if(note.isOnTheBarline()){
				if(this.isOnCrescendo && !this.hasFinishedCrescendo){
					note.setCrescendoStop();
					this.hasFinishedCrescendo = true;
				}
				else if(this.isOnDiminuendo && !this.hasFinishedDiminuendo){
					note.setDiminuendoStop();
					this.hasFinishedDiminuendo = true;
				}
			}

		this.updateDynamicsParameters(note);
		return 0;		
	
	
	}
	
	private int updateDynamicsParameters(Note note){
	// A note with dynamics replaces any open wedge: both flags clear, then at most one is set,
	// with crescendo checked first. Without dynamics, an explicit stop marker only records that
	// the wedge has finished.
	if( note.hasDynamics() ){
			this.isOnDiminuendo = false;
			this.isOnCrescendo = false;
		
			if(note.hasCrescendo()){
				this.isOnCrescendo = true;
				
			}
			else if (note.hasDiminuendo()){
				this.isOnDiminuendo = true;
			}
		}
		else if( note.hasCrescendoStop() ){
			this.hasFinishedCrescendo = true;
		}
		else if( note.hasDiminuendoStop() ){
			this.hasFinishedDiminuendo = true;
		}
	return 0;
	}

	
	boolean isOnCrescendo(){
		return this.isOnCrescendo;
	}

	boolean isOnDiminuendo(){
		return this.isOnDiminuendo;
	}

	boolean hasFinishedCrescendo(){
		return this.hasFinishedCrescendo;
	}

	boolean hasFinishedDiminuendo(){
		return this.hasFinishedDiminuendo;
	}

	boolean isOnTheBarline(){
		return this.isOnTheBarline;
	}

	ArrayList getMelodies(){
		return this.melodies;
	}
	
	Measure  getParent(){
		return this.parent;
	}
	
	int getIndex(){
		return this.index;
	}
}
