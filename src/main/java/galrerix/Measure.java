/*
 * Holds one measure of a part as a list of hands, created on demand from each note's 1-based hand
 * number.
 */
package galrerix;

import java.util.ArrayList;

class Measure{
	private ArrayList hands;	// 派生下位Hand層
	private Part parent;		// 所属上位Part層
	private int index;			// 当Measure層番号
	

	//引数：Part、ｲﾝﾃﾞｯｸｽ
	public Measure(int index, Part parent){
		this.hands = new ArrayList();
		this.parent = parent;
		this.index = index;	

	}

	int addNote(Note note){
		
		// For example, hand number 2 in an empty measure creates hands 0 and 1. Each Hand reads
		// the list size as its own index when it is built, so hands must be added in this order.
		while(this.hands.size() < note.getHandNumber() ){
			//音符の手番号-1の手を生成
			this.hands.add(new Hand(this.hands.size(), this));
		}

		//音符の手番号-1　の手に音符を渡す
		((Hand)this.hands.get(note.getHandNumber()-1)).addNote(note);


		return 0;		
	
	}
	
	ArrayList getHands(){
		return this.hands;
	}

	Part getParent(){
		return this.parent;
	}

	int getIndex(){
		return this.index;
	}
}
