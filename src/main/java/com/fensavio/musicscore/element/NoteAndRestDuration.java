/*
 * Notated lengths shared by notes and rests, from whole down to dotted sixty-fourth, plus
 * TRIPPLE_EIGHTH_ONE and TRIPPLE_EIGHTH_TWO.
 */
package com.fensavio.musicscore.element;

import java.io.Serializable;

public enum NoteAndRestDuration implements Serializable{
	WHOLE,HALF,HALF_DOT,QUARTER,QUARTER_DOT,EIGHTH,EIGHT_DOT,TRIPPLE_EIGHTH_ONE,TRIPPLE_EIGHTH_TWO,SIXTEENTH,SIXTEENTH_DOT,THIRTY_SECOND,THIRTY_SECOND_DOT,SIXTY_FOURTH,SIXTY_FOURTH_DOT
}
