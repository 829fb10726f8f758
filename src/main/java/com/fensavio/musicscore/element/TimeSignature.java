/*
 * An immutable time signature made of two ints. It maps the lower number to a note length, and
 * toString joins the two numbers with an underscore, so six-eight prints as 6_8.
 */
package com.fensavio.musicscore.element;

public class TimeSignature implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = -3248277010269945230L;
	private int topNumber;
	private int bottomNumber;

	/**
	 * Neither number is checked, so zero or negative values are stored as given.
	 */
	public TimeSignature(int topNumber, int bottomNumber) {
		this.topNumber = topNumber;
		this.bottomNumber = bottomNumber;
	}

	public int getTopNumber() {
		return topNumber;
	}

	public int getBottomNumber() {
		return bottomNumber;
	}

	// Beat unit given by the lower number; null when it is not a supported power of two.
	public NoteAndRestDuration getNoteAndRestDurationFromBottomNumber(){
		NoteAndRestDuration noteAndRestDuration = null;
		// A bottom of 8 gives EIGHTH. A bottom of 3, 1 or 128 matches no case, so the result stays
		// null and callers must check for it.
		switch(bottomNumber){
		case 2:
			noteAndRestDuration = NoteAndRestDuration.HALF;
			break;
		case 4:
			noteAndRestDuration = NoteAndRestDuration.QUARTER;
			break;
		case 8:
			noteAndRestDuration = NoteAndRestDuration.EIGHTH;
			break;
		case 16:
			noteAndRestDuration = NoteAndRestDuration.SIXTEENTH;
			break;
		case 32:
			noteAndRestDuration = NoteAndRestDuration.THIRTY_SECOND;
			break;
		case 64:
			noteAndRestDuration = NoteAndRestDuration.SIXTY_FOURTH;
			break;
		}
		return noteAndRestDuration;
	}
	public String toString() {
		return topNumber + "_" + bottomNumber;
	}
}
