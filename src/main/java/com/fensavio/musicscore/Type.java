package com.fensavio.musicscore;

/*
 * 악보 요소 종류
 */
public enum Type {
	/**
	 * Kinds of score element stored in MusicalDrawUIElementABS.type.
	 */
	note, rest, bar, timesignature, keysignature, clef
}
