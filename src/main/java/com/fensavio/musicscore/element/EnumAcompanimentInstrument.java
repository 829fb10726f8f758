/*
 * Lists the accompaniment instrument kinds and gives each one two labels. toString returns a fixed
 * English label. toString(Context) looks most labels up in Android string resources, so its text
 * can follow the device locale.
 */
package com.fensavio.musicscore.element;

import android.content.Context;

import com.fensavio.main.R;

public enum EnumAcompanimentInstrument {
	Piano,Drum,Guitar,Pad,Bass,BrassHigh,BrassLow,StringHigh,StringLow,Flute,Clarinet,Basson,Harp,StaccString;
	
	/**
	 * Each label spelled here equals the constant's own name, so the result matches name(). The
	 * empty default is returned only for a constant that has no case.
	 */
	@Override
	public String toString() {
		String str = "";
		switch(this){
		case Piano:
			str = "Piano";
			break;
		case Drum:
			str = "Drum";
			break;
		case Guitar:
			str = "Guitar";
			break;
		case Pad:
			str = "Pad";
			break;
		case Bass:
			str = "Bass";
			break;
		case BrassHigh:
			str = "BrassHigh";
			break;
		case BrassLow:
			str = "BrassLow";
			break;
		case StringHigh:
			str = "StringHigh";
			break;
		case StringLow:
			str = "StringLow";
			break;
		case Flute:
			str = "Flute";
			break;
		case Clarinet:
			str = "Clarinet";
			break;
		case Basson:
			str = "Basson";
			break;
		case Harp:
			str = "Harp";
			break;
		case StaccString:
			str = "StaccString";
			break;
		}
		return str;
	}
	
	/**
	 * The Context must not be null, because most cases call context.getString. Flute, Clarinet,
	 * Basson and Harp return fixed English text rather than a resource, so they read the same in
	 * every locale.
	 */
	public String toString(Context context) {
		// Stays empty only for a constant with no case below.
		String str = "";
		switch(this){
		case Piano:
			str = context.getString(R.string.piano);
			break;
		case Drum:
			str = context.getString(R.string.drum);
			break;
		case Guitar:
			str =  context.getString(R.string.guitar);
			break;
		case Pad:
			str =  context.getString(R.string.pad);
			break;
		case Bass:
			str =  context.getString(R.string.bass);
			break;
		case BrassHigh:
			str =  context.getString(R.string.brasshigh);
			break;
		case BrassLow:
			str =  context.getString(R.string.brasslow);
			break;
		case StringHigh:
			str =  context.getString(R.string.stringhigh);
			break;
		case StringLow:
			str =  context.getString(R.string.stringlow);
			break;
		case Flute:
			str = "Flute";
			break;
		case Clarinet:
			str = "Clarinet";
			break;
		case Basson:
			str = "Basson";
			break;
		case Harp:
			str = "Harp";
			break;
		case StaccString:
			str =  context.getString(R.string.stacc_string);
			break;
		}
		return str;
	}

}
