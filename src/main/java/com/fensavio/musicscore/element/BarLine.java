/*
 * A bar line in a score, marked by one of five int kinds. The no-argument constructor gives
 * STANDARD_BAR.
 */
package com.fensavio.musicscore.element;

public class BarLine implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = -7529018004431305328L;
	public final static int STANDARD_BAR = 0;
	public final static int BEGIN_REPEAT = 1;
	public final static int END_REPEAT = 2;
	public final static int BEGIN_AND_END_REPEAT = 3;
	public final static int END_OF_BAR = 4;
	/**
	 * Any int is accepted here, but only 0 to 4 match the constants above.
	 */
	private int kindOfBarLine = STANDARD_BAR;

	public BarLine() {

	}

	public BarLine(int kindOfBarLine) {
		this.kindOfBarLine = kindOfBarLine;
	}

	public int getKindOfBarLine() {
		return kindOfBarLine;
	}

	public void setKindOfBarLine(int kindOfBarLine) {
		this.kindOfBarLine = kindOfBarLine;
	}

}
