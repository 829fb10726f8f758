/*
 * Wraps one clef kind, fixed by the constructor; there is no setter, and the value may be null.
 */
package com.fensavio.musicscore.element;

public class Clef implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = 3366708808428274752L;
	private KindOfClef kindOfClef;

	public Clef(KindOfClef kindOfClef) {
		this.kindOfClef = kindOfClef;
	}

	public KindOfClef getKindOfClef() {
		return kindOfClef;
	}
}
