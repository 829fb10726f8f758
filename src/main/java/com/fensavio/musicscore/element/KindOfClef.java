/*
 * Three clef kinds. toString returns the constant's letter and falls back to Enum.toString only
 * for a constant with no case.
 */
package com.fensavio.musicscore.element;

import java.io.Serializable;

public enum KindOfClef implements Serializable {
	G, F, C;
	public String toString() {
		String s = null;
		switch (this) {
		case G:
			s = "G";
			break;
		case F:
			s = "F";
			break;
		case C:
			s = "C";
			break;
		default:
			s = super.toString();
		}
		return s;
	}

}
