/*
 * Catalogue of music genres, each pairing a resource-name string with a numeric index that the
 * lookup switches key on. getGenreAt and getGenreStringAt turn a stored index back into a constant
 * or a localized label. The instance methods derive purchase names, server file names, a per-genre
 * number and the local sound-font path from the same index. Indices below 8, including NEWAGE's
 * -1, share one bundled sound font, while 8 and above use per-genre files under a plug-in folder.
 * Unknown indices yield null or 0 rather than throwing.
 */
package com.fensavio.main;

import android.content.Context;

public enum GenreEnum {
	MELODY("MELODY", 1),
	PIANO("PIANOGENRE", 2),
	CLASSICAL("CLASSICAL", 3),
	BALLAD("BALLAD", 4),
	SHUFFLE("SHUFFLE", 5),
	RNB("RNB", 6),
	ROCK("ROCK", 7),
	NEWAGE("NEWAGE", -1),
	DISCO("DISCO", 8), 
	BIT_8_P("8-BIT_P", 9), 
	BIT_8_HO("8-BIT_HO", 10), 
	HIPHOP("HIPHOP_1", 11), 
	CHILL("CHILL_1", 12), 
	AMBIENT("DEEP", 13), 
	TROPICAL_HOUSE("TROPICAL", 14), 
	KIDS_FAST("KIDS_FAST", 15), 
	SLOW("SLOW", 16), 
	STRING_ORCHESTRA("STRINGS@JEAN", 17), 
	STRING_BANQUET("CLASSICAL@JOAN", 18),
	HIPHOP_SNOW("HIPHOP_SNOW", 19),
	BOSSANOVA("BOSSANOVA", 20),
	SYNTH_POP("SYNTH_POP", 21);
	
	/**
	 * Builds a new array on each call holding the genres whose sound fonts are fetched separately.
	 * BIT_8_P is not among them, and getDownloadSf2ServerFileName has no entry for its index 9.
	 */
	public static GenreEnum[] getDownloadSfGenres() {
		return new GenreEnum[] {DISCO, HIPHOP, BIT_8_HO, 
				CHILL, AMBIENT, TROPICAL_HOUSE, KIDS_FAST, 
				SLOW, STRING_ORCHESTRA, STRING_BANQUET, HIPHOP_SNOW, BOSSANOVA, SYNTH_POP};
	}
	
	/**
	 * Maps a stored index to a localized display label and returns null for 0 and for anything
	 * outside -1 and 1 to 21. Index 2 (PIANO) and -1 (NEWAGE) both resolve to the newage string.
	 * For 16 to 18, the label switches to the genre_16 to genre_18 resources when
	 * SplashActivity.GENRE_NAME_CHANGE_NUM is 1.
	 */
	public static String getGenreStringAt(Context context, int index) {
		switch (index) {
		case -1: return context.getString(R.string.newage);
		case 1: return context.getString(R.string.melody);
		case 2: return context.getString(R.string.newage);
		case 3: return context.getString(R.string.classical);
		case 4: return context.getString(R.string.ballad);
		case 5: return context.getString(R.string.shuffle);
		case 6: return context.getString(R.string.rnb);
		case 7: return context.getString(R.string.rock);
		case 8: return context.getString(R.string.disco);
		case 9: return context.getString(R.string.bit_8_p);
		case 10: return context.getString(R.string.bit_8_ho);
		case 11: return context.getString(R.string.hiphop);
		case 12: return context.getString(R.string.chill);
		case 13: return context.getString(R.string.ambienthouse);
		case 14: return context.getString(R.string.tropical_house);
		case 15: return context.getString(R.string.kids_fast);
		case 16: return context.getString(SplashActivity.GENRE_NAME_CHANGE_NUM == 1 ? R.string.genre_16 : R.string.slow);
		case 17: return context.getString(SplashActivity.GENRE_NAME_CHANGE_NUM == 1 ? R.string.genre_17 : R.string.string_orchestra);
		case 18: return context.getString(SplashActivity.GENRE_NAME_CHANGE_NUM == 1 ? R.string.genre_18 : R.string.string_banquet);
		case 19: return context.getString(R.string.hiphop_snow);
		case 20: return context.getString(R.string.bossanova);
		case 21: return context.getString(R.string.synth_pop);
		default: return null;
		}
	}
	
	/**
	 * Inverse of getGenreIndex: each constant's index returns that constant, and any other value
	 * returns null, so an unchecked index can give a null result.
	 */
	public static GenreEnum getGenreAt(int index) {
		switch (index) {
		case -1: return NEWAGE;
		case 1: return MELODY;
		case 2: return PIANO;
		case 3: return CLASSICAL;
		case 4: return BALLAD;
		case 5: return SHUFFLE;
		case 6: return RNB;
		case 7: return ROCK;
		case 8: return DISCO;
		case 9: return BIT_8_P;
		case 10: return BIT_8_HO;
		case 11: return HIPHOP;
		case 12: return CHILL;
		case 13: return AMBIENT;
		case 14: return TROPICAL_HOUSE;
		case 15: return KIDS_FAST;
		case 16: return SLOW;
		case 17: return STRING_ORCHESTRA;
		case 18: return STRING_BANQUET;
		case 19: return HIPHOP_SNOW;
		case 20: return BOSSANOVA;
		case 21: return SYNTH_POP;
		default: return null;
		}
	}
	
	private String genreString;
	private int genreIndex;
	/**
	 * genreString is returned by both toString and getSoundFontCheckString, and it names the
	 * plug-in folder in getSF2PullPath. Renaming it therefore moves where that genre's file is
	 * looked for.
	 */
	GenreEnum(String genreString, int genreIndex) {
		this.genreString = genreString;
		this.genreIndex = genreIndex;
	}
	
	public int getGenreIndex() {
		return genreIndex;
	}
	
	public String toString() {
		return genreString;
	}
	
	public String getSoundFontCheckString() {
		return genreString;
	}
	
	/**
	 * Returns null for indices below 8, so only the plug-in genres have a purchase name.
	 */
	public String getPurchaseGnereName() {
		switch (genreIndex) {
		case 8: return "genre_disco";
		case 9: return "genre_8bit_p";
		case 10: return "genre_8bit_ho";
		case 11: return "genre_hiphop_1";
		case 12: return "genre_chill_1";
		case 13: return "genre_deep";
		case 14: return "genre_tropical";
		case 15: return "genre_kids_fast";
		case 16: return "genre_slow";
		case 17: return "genre_string_orchestra";
		case 18: return "genre_string_banquet";
		case 19: return "genre_hiphop_snow";
		case 20: return "genre_bossanova";
		case 21: return "genre_synthpop";
		default: return null;
		}
	}
	
	public String getDownloadSf2ServerFileName() {
		switch (genreIndex) {
		case 8: return "DISCO-Humon.sf2";
		case 10: return "8-BIT_HO-Humon.sf2";
		case 11: return "HIPHOP_1-Humon.sf2";
		case 12: return "CHILL_1-Humon.sf2";
		case 13: return "DEEP-Humon.sf2";
		case 14: return "TROPICAL-Humon.sf2";
		case 15: return "KIDS_FAST-Humon.sf2";
		case 16: return "SLOW-Humon.sf2";
		case 17: return "STRINGS@JEAN-Humon.sf2";
		case 18: return "CLASSICAL@JOAN-Humon.sf2";
		case 19: return "HIPHOP_SNOW-Humon.sf2";
		case 20: return "BOSSANOVA-Humon.sf2";
		case 21: return "SYNTH_POP-Humon.sf2";
		default: return null;
		}
	}
	
	/**
	 * Returns 0 for any genre without a server file name, including BIT_8_P.
	 */
	public int getDownloadSf2ServerFileVolume() {
		switch (genreIndex) {
		case 8: return 38;
		case 10: return 2;
		case 11: return 23;
		case 12: return 43;
		case 13: return 51;
		case 14: return 61;
		case 15: return 30;
		case 16: return 37;
		case 17: return 36;
		case 18: return 23;
		case 19: return 60;
		case 20: return 30;
		case 21: return 20;
		default: return 0;
		}
	}
	
	/**
	 * For example, DISCO gives <files dir>/plug-in/DISCO/HumOn.sf2 and STRING_ORCHESTRA gives
	 * <files dir>/plug-in/STRINGS@JEAN/HumOn.sf2. NEWAGE, whose index is -1, gets the shared
	 * ssf2/HumOn.sf2.
	 */
	public String getSF2PullPath(Context context) {
		if(genreIndex < 8) {
			return context.getFilesDir().getPath()+"/ssf2/HumOn.sf2";
		} else {
			return context.getFilesDir().getPath()+"/plug-in/"+toString()+"/HumOn.sf2";
		}
	}
}
