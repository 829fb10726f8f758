/*
 * Lists the accompaniment genres, and toString gives each one its constant name in uppercase, for
 * example PianoGenre becomes PIANOGENRE.
 */
package com.fensavio.accompaniment;

import java.io.Serializable;

public enum Genre implements Serializable {
	Ballad, Rock, RnB, Orchestra, PianoGenre, Shuffle, NewAge, Classical;
	
	/**
	 * Overrides Enum.toString, so concatenation and logging show the uppercase form, while name()
	 * and valueOf still use the mixed-case constant names.
	 */
	public String toString() {
	    String name = "";
	    switch (this)
	    {
		    case Ballad:     name = "BALLAD"; break;
		    case Rock:       name = "ROCK"; break;
		    case RnB:        name = "RNB"; break;
		    case Orchestra:  name = "ORCHESTRA"; break;
		    case PianoGenre: name = "PIANOGENRE"; break;
		    case Shuffle:    name = "SHUFFLE"; break;
		    case NewAge:     name = "NEWAGE"; break;
		    case Classical:  name = "CLASSICAL"; break;
		    default:
	    }
		return name;
	}
}
