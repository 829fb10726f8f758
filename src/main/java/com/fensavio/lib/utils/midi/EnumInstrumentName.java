/*
 * Names the instrument parts a caller can choose, and toString gives each one a fixed lower-case
 * label rather than the constant's own spelling.
 */
package com.fensavio.lib.utils.midi;

public enum EnumInstrumentName {
	/**
     * 피아노
     * 
     */
    Piano,
    /**
     * 드럼
     * 
     */
    Drum,
    
    Guitar,
    
    Pad,
    
    Bass,
    
    BrassHigh,
    
    BrassLow,
    
    StringHigh,
    
    StringLow;

    /*
     * (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    public String toString() {
    	String name = "";
 
    	// Every constant has a case here, and the words run together in lower case, so BrassHigh
    	// gives "brasshigh" and StringLow gives "stringlow".
    	switch (this) {
        case Piano:
            name = "piano";
            break;
        case Drum:
            name = "drum";
            break;
        case Guitar:
            name = "guitar";
            break;
        case Pad:
            name = "pad";
            break;
        case Bass:
            name = "bass";
            break;
        case BrassHigh:
            name = "brasshigh";
            break;
        case BrassLow:
            name = "brasslow";
            break;
        case StringHigh:
            name = "stringhigh";
            break;
        case StringLow:
            name = "stringlow";
            break;
 
    	}
    	return name;
    }
}
