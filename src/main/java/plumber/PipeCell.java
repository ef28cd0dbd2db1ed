package plumber;

	/**
	 * The board is 12 columns by 12 rows: row is cell/12, column is cell%12, and row 11 is the
	 * bottom. For example, cell 30 is row 2, column 6.
	 */
	public class PipeCell {  // cell = 12*row+column

	/** A reference to the level, to access blocks etc. */
	GameScreen board;

	protected int cell;  // The square in the grid this object is in

	/**
	 * These are indices into board.pieces, with -1 meaning no tube. Only findNeighbours refreshes
	 * them, so they can go stale after a move.
	 */
	protected int above;
	protected int below;
	protected int left;
	protected int right;
	
	protected final int STEP_DOWN = 1;
	protected final int STEP_LEFT = 2;
	protected final int STEP_RIGHT = 3;
	protected final int IDLE = 4;
    protected int nextAction = IDLE;
    protected boolean moved = false;
 
	protected int surplus = 0;  // Number of squares up this tube has been pushed
	protected boolean finished = false; //true = 落到底部
	/**
	 * Mode 1 is priority mode. Neighbours switch it on through pushLeft, pushRight and
	 * clearBelowMark, and nothing in this class resets it.
	 */
	protected int mode;  // Whether the tube can settle as soon as possible 

	public PipeCell(GameScreen board, int cell, int mode) {
		this.board = board; 
		this.cell = cell;
		// In levelData[0], 7 marks a cell held by a tube and 0 an empty one. Every move keeps the
		// 7 on the tube's current cell.
		if(this.board.levelData[0][cell] != 7){
			this.board.levelData[0][cell] = 7;			
		}
		this.mode = mode;
		above = -1; below = -1; left =-1; right = -1; 
	}
	
	/** Deals with sliding a pipe. */
	protected void step() {
		// A request a neighbour left in nextAction is used once. It is reset to IDLE before
		// moving, so the next step goes back to settling.
		switch(nextAction) {
			case STEP_DOWN:
				nextAction = IDLE;
				surplus = 0;
				//If not trying to go out of bounds...
				if(cell/12 != 11) {
						moveDown();
				}else{
					finished = true;
				}
				break;
			case STEP_LEFT:
				nextAction = IDLE;
				moveLeft();
				break;
			case STEP_RIGHT:
				nextAction = IDLE;
				moveRight();
				break;
			case IDLE:
				// This and the checks below rely on the neighbour indices from the last
				// findNeighbours call.
				if(!isIsolated()) {
					//If placement mode is priority mode
					if(mode == 1) {
						//Put the tubes to the left, right and below into priority mode
						pushLeft();
						pushRight();
						clearBelowMark();
					}
					//If we can't settle, stop here
					if(!canSettle()) {
						// Clearing moved lets the one-shot sideways pushes below run again once
						// this tube is blocked.
						moved = false;
						break;
					}else{
						// Dropping straight down takes precedence over any sideways move.
						if (below == -1 && (cell/12 != 11) && board.levelData[0][cell+12] == 0){
							surplus = 0;
							moveDown();
						}else{
							//If on the bottom row...
							if(cell/12 == 11){
								// A tube on the bottom row frees its cell and is marked finished.
								// The tube above is then told to drop into the gap.
								board.levelData[0][cell] = 0;
									finished = true;
									//Tell neighbour above to move down
									if(above != -1) board.pieces[above].nextAction = STEP_DOWN;
							}else{//not on the bottom row
								// If no connected tube is higher up than this tube...
								if(minRowRight() >= cell/12 &&  minRowLeft() >= cell/12){
									// If the connected tubes are level with this tube and it won't cross another tube...
									if(minRowRight() == cell/12 && minRowLeft() == cell/12 && !wouldCross()){
										// If this tube is pushing right...
										if(surplusRight() > 0){
											// If there is clear space to the left...
											if(left == -1 && (cell%12) != 0 && board.levelData[0][cell-1] == 0){
												surplus--;
												moveLeft();												
											}
										}else if(surplusLeft() < 0){	// If this tube is pushing left...
											// If there is clear space to the right...
											if(right == -1 && (cell%12) != 11 && board.levelData[0][cell+1] == 0) {
												surplus++;
												moveRight(); 
											}
										}
									}
								}else if (!moved && left == -1 && hasMovableRight() && surplusRight() <= 0){
									//If there is a neighbour to the right that is movable and this tube is not pushing right		
									//If there is clear space to the left...
									if(left == -1 && (cell%12) != 0 && board.levelData[0][cell-1] == 0){
										surplus++;
										moveLeft();
										// moved blocks both pushing branches until canSettle fails
										// again, so the tube is not shoved sideways on every step.
										moved = true;
									}
								}else if(!moved && right == -1 && hasMovableLeft() && surplusLeft() > 0){
									//If there is a neighbour to the left that is movable and this tube is pushing right
									//If there is clear space to the right...
									if(right == -1 && (cell%12) != 11 && board.levelData[0][cell+1] == 0) {
										surplus--;
										moveRight();
										moved = true;
									}
								}else if(left == -1 && !hasMovableRight()){
									//If there are no movable neighbours to the right and we can move left
									//If there is clear space to the left...
									if(left == -1 && (cell%12) != 0 && board.levelData[0][cell-1] == 0) {
										surplus++;
										moveLeft();
									}else if(right == -1 && (cell%12) != 11 && board.levelData[0][cell+1] == 0){	//If there is clear space to the right...
										surplus--;
										moveRight();
									}
								}else if(right == -1 && !hasMovableLeft() && (cell%12) != 11 && board.levelData[0][cell+1] == 0){
									//If there are no movable neighbours to the left and we can move right
									surplus--;
									moveRight();
								}
							}
						}//settle or push down
					}//settle or push down
				}else{//isolated
					//If settling on the bottom row...
					if(cell/12 == 11) {
						board.levelData[0][cell] = 0;
						finished = true;
						break; 
					}else{
						//If the space below this tube is clear, move down into it
						if(below == -1 && (cell/12 != 11) && board.levelData[0][cell+12] == 0){
							surplus = 0;
							moveDown();
						}	
					}
				}
		}
	}
				
	
	/** Updates references to neighbour tubes. */
	protected void findNeighbours() {
		// All four links are cleared first, so a link from the old position does not survive when
		// no tube is there now.
		above = -1; below = -1; left = -1; right = -1; 
		//Find neighbours to left, right, above and below
		for(int i = 0; i < board.pieces.length; i++) {
			if(board.pieces[i] != null) {
				if(board.pieces[i].cell != cell) {
	 				if(board.pieces[i].cell == cell-12) above = i;
	 				if(board.pieces[i].cell == cell+12) below = i;
	 				// The column checks stop wrap-around. For cell 24 (row 2, column 0), cell 23
	 				// is column 11 of row 1, not a left neighbour.
	 				if(board.pieces[i].cell == cell-1 && (cell%12) != 0) left = i;
	 				if(board.pieces[i].cell == cell+1 && (cell%12) != 11) right = i;
	 			}
			}
		}
	}
	
	/** Points the neighbours' references to this tube at the given piece index. */
	protected void relink(int where) {
		// Used when this tube moves to another index in board.pieces, so its neighbours keep
		// pointing at it.
		if(above != -1) board.pieces[above].below = where;
		if(below != -1) board.pieces[below].above = where;
		if(left != -1) board.pieces[left].right = where;
		if(right != -1) board.pieces[right].left = where;
	}
   	/** Returns the overall surplus squares up this chain of tubes. */
	protected int sumSurplus() { 
		return surplus + leftmostSurplus() + rightmostSurplus();
	}
	/** Returns the surplus of the leftmost tube in this chain of tubes. */
	protected int leftmostSurplus() { 
		int result = 0; 
		// This follows left links only, so it ends at the end of the chain as long as the links
		// match real cells. It is at most 11 calls deep.
		if(left != -1) result += board.pieces[left].leftmostSurplus(); else  result += surplus; 
		return result; 
	}
	/** Returns the surplus of the rightmost tube in this chain of tubes. */
	protected int rightmostSurplus() { 
		int result = 0; 
		if(right != -1) result += board.pieces[right].rightmostSurplus(); else result += surplus; 
		return result; 
	}

	/** Moves down 1 square. */
	private void moveDown() {
		// The guard repeats the callers' checks, so a blocked move changes nothing and signals no
		// neighbour.
		if((cell/12 != 11) && (board.levelData[0][cell+12] == 0)) {
			 // The old cell is cleared before the new one is marked, so each tube keeps exactly
			 // one 7.
			 board.levelData[0][cell] = 0;
			 cell += 12;
			board.levelData[0][cell] = 7;
			surplus = 0;
			//If a tube above, tell it to slide down
			if(above != -1) {
				// Only one neighbour is signalled, preferring the one above, then left, then
				// right.
				board.pieces[above].nextAction = STEP_DOWN;
			//If no tube above, tell the tube to the left to move right
			} else if(left != -1) {
				board.pieces[left].nextAction = STEP_RIGHT;
			//Or if no tube to the left, tell the tube to the right to move left
			} else if(right != -1) {
				board.pieces[right].nextAction = STEP_LEFT;
			}
		}
	}

	/** Moves left 1 square. */
	private void moveLeft() {
		if((cell%12) != 0 && (board.levelData[0][cell-1] == 0)) {
			  
			board.levelData[0][cell] = 0;
			 cell--;
			board.levelData[0][cell] = 7;
			// If there is already a tube to the left...
			if((cell%12) != 0 && board.levelData[0][cell-1] == 7) {
				for(int i = 0; i < board.pieces.length; i++) { 
				if(board.pieces[i] != null && board.pieces[i].cell == cell-1){
						board.pieces[i].surplus += surplus; 
						// After the first match surplus is zero, so any further match adds
						// nothing.
						surplus = 0; 
					}
				}
			}
			//If a tube above, tell it to slide down
			if(above != -1) {
				board.pieces[above].nextAction = STEP_DOWN;
			//Try to move the tube to the right to the left if there is one
			} else if(right != -1) {
				board.pieces[right].nextAction = STEP_LEFT;
			}
		}
	}

	/** Moves right 1 square. */
	private void moveRight() {
		if(cell%12 != 11 && (board.levelData[0][cell+1] == 0)) {
			
			board.levelData[0][cell] = 0;
			 cell++;
			 board.levelData[0][cell] = 7;
			// If there is already a tube to the right...
			if(cell%12 != 11 && board.levelData[0][cell+1] == 7) {
				// As in moveLeft, the right index is stale after the move, so the new neighbour is
				// found by cell.
				for(int i = 0; i < board.pieces.length; i++) {
					if(board.pieces[i] != null && board.pieces[i].cell == cell+1) {
						board.pieces[i].surplus += surplus;
						surplus = 0; 
					}
				}
			}
			//If a tube above, tell it to slide down
			if(above != -1) {
				board.pieces[above].nextAction = STEP_DOWN;
			//Try to move the tube to the left to the right if there is one
			} else if(left != -1) {
				board.pieces[left].nextAction = STEP_RIGHT;
			}
		}
	}

	/** Returns true if there aren't any tubes next to this one. */
	protected boolean isIsolated() {
		if(above == -1 &&
			below == -1 &&
			left == -1 &&
			right == -1) return true; 
		return false;
	}

	/** Returns true if this piece is clear to settle. */
	protected boolean canSettle() {
		// If the spaces to the left, right and above are all clear and this tube has been pushed...
		if((cell%12) != 0 && board.levelData[0][cell-1] == 0 &&
			 cell%12 != 11 && board.levelData[0][cell+1] == 0 &&
			 (cell/12) != 0 && board.levelData[0][cell-12] == 0 &&
			  surplus != 0) return false;
		// If there is a tube to the right and this tube is pushing left...
		if(right != -1 && surplus < 0) return false; 
		// If there is a clear space to the left...
		if((cell%12) != 0 && board.levelData[0][cell-1] == 0 && left == -1) return true;
		// If there is a clear space to the right...
		if((cell%12) != 11 && board.levelData[0][cell+1] == 0 && right == -1) return true;
		// If this is not the bottom row and the space below is clear...
		if((cell/12) != 11 && board.levelData[0][cell+12] == 0 && below == -1) return true;
		// If this is the bottom row...
		if((cell/12) == 11) return true;
		// Otherwise...
		return false;
	}

	/** Returns highest row to the right of this tube. */
	protected int minRowRight() { 
		// Each recursive call goes one row up or one column right, so the search ends inside the
		// grid. The smallest row number means the highest tube.
		int min = cell/12; 
		// If there is a tube above and further up...
		if(above != -1 && min > board.pieces[above].minRowRight()) min = board.pieces[above].minRowRight();
		// If there is a tube to the right and further up...
		if(right != -1 && min > board.pieces[right].minRowRight()) min = board.pieces[right].minRowRight();
		return min; 
	}
	/** Returns highest row to the left of this tube. */
	protected int minRowLeft() { 
		int min = cell/12; 
		// If there is a tube above and further up...
		if(above != -1 && min > board.pieces[above].minRowLeft()) min = board.pieces[above].minRowLeft();
		// If there is a tube to the left and further up...
		if(left != -1 && min > board.pieces[left].minRowLeft()) min = board.pieces[left].minRowLeft(); 
		return min; 
	}

	/** Returns the summed surplus of this tube and the tubes to its right. */
	protected int surplusRight() { 
		int s = surplus; 
		if(right != -1) s += board.pieces[right].surplusRight(); 
		return s; 
	}
	/** Returns the summed surplus of this tube and the tubes to its left. */
	protected int surplusLeft() { 
		int s = surplus; 
		if(left != -1) s += board.pieces[left].surplusLeft(); 
		return s; 
	}
	/** Returns true if the chain of tubes to the left of this tube contains a
	 * tube that can settle.
	 */
	protected boolean hasMovableLeft() {
		boolean result = false; 
		if(left != -1 && board.pieces[left].canSettle()) result = true;
		else if (left != -1 && !board.pieces[left].canSettle())
			result = board.pieces[left].hasMovableLeft(); 
		return result ; 
	}
	/** Returns true if the chain to the right contains a tube that can settle. */
	protected boolean hasMovableRight() { 
		boolean result = false; 
		if(right != -1 && board.pieces[right].canSettle()) result = true;
		else if (right != -1 && !board.pieces[right].canSettle())
			result = board.pieces[right].hasMovableRight(); 
		return result;
	}

	/** Returns the row of a settleable tube found below or to the right of this
	 * tube, or -1 if there is none.
	 */
	protected int lowestRow() { 
		int lowest = cell/12; 
		// -1 means this tube cannot settle. A result from the right chain overrides one from
		// below.
		if(!canSettle()) lowest = -1; 
		if(below != -1 && board.pieces[below].lowestRow() != -1) lowest = board.pieces[below].lowestRow(); 
		if(right != -1 && board.pieces[right].lowestRow() != -1) lowest = board.pieces[right].lowestRow(); 
		return lowest; 
	}

	/** Returns the row of a settleable tube found below this tube, or to the left
	 * of it if there is no tube below, or -1 if there is none.
	 */
	protected int highestRow() { 
		int highest = cell/12; 
		if(!canSettle()) highest = -1; 
		// The left chain is searched only when there is no tube below.
		if(below != -1) { 
			if(board.pieces[below].highestRow() != -1) highest = board.pieces[below].highestRow(); 
		} else {
			if(left != -1 && board.pieces[left].highestRow() != -1) highest = board.pieces[left].highestRow(); 
		}
		return highest;
	}

	/** Returns true if a settleable tube in this chain is on a higher row
	 * than this tube.
	 */
	protected boolean wouldCross() {
		// If either row found is higher up than this tube's row...
		int lowest = lowestRow(); 
		int highest = highestRow(); 
		int me = cell/12; 
		// && binds tighter than ||, so either found row lying above this tube's row is enough.
		if(lowest != -1 && lowest < me || highest != -1 && highest < me) return true; 
		return false; 
	}

	/** Puts the pieces to the left of this one into priority mode. */
	private void pushLeft() { 
		if(left != -1) { 
			// Setting mode and recursing spreads priority mode along the whole left chain.
			board.pieces[left].mode = 1; 
			board.pieces[left].pushLeft(); 
		}
	}

	/** Puts the pieces to the right of this one into priority mode. */
	private void pushRight() { 
		if(right != -1) { 
			board.pieces[right].mode = 1; 
			board.pieces[right].pushRight(); 
		}
	}

	/** If there is a tube below, set it to priority mode. Otherwise,
	 * clear a mark in the block array.
	 */
	private void clearBelowMark() {
		// With no tube below, a value of 8 in the cell underneath is cleared to 0; a tube below is
		// put into priority mode instead.
		if(below != -1) board.pieces[below].mode = 1;
		else if (below == -1 && (cell/12 != 11) && board.levelData[0][cell+12] == 8) board.levelData[0][cell+12] = 0; // clear guide block
	}

}
