/*
 * Names the genres a caller can choose, and toString gives each one a fixed upper-case label in
 * place of the constant's own spelling.
 */
package com.fensavio.lib.utils.midi;

public enum EnumGenre {
	/**
     * 발라드
     * 
     */
    Ballad,
    /**
     * 록, 메탈
     * 
     */
    Rock,
    /**
     * R&B
     * 
     */
    RnB,
    
    Orchestra,
    
    PianoGenre,
    
    Shuffle,
    
    NewAge;

    /*
     * (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    public String toString() {
    	String name = "";
 
    	// Each constant maps to its name in capitals with no separator, so RnB becomes "RNB" and
    	// NewAge becomes "NEWAGE".
    	switch (this) {
        case Ballad:
            name = "BALLAD";
            break;
        case Rock:
            name = "ROCK";
            break;
        case RnB:
            name = "RNB";
            break;
        case Orchestra:
            name = "ORCHESTRA";
            break;
        case PianoGenre:
            name = "PIANOGENRE";
            break;
        case Shuffle:
            name = "SHUFFLE";
            break;
        case NewAge:
            name = "NEWAGE";
            break;
 
    	}
    	return name;
    }
}
