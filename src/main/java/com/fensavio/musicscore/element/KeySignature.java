/*
 * Describes a key signature by a sharp-or-flat flag and a count of accidentals, and names the
 * major key that matches them. The flag and accidentalValue always change together: the
 * constructor and setKindOfSharpsOrFlatKey set +1 for sharps and -1 for flats. keysignatureValue
 * is a separate number that only its own setter changes.
 */
package com.fensavio.musicscore.element;

public class KeySignature implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = -278435911611854922L;
	public static int SHARP_KEY = 0;
	public static int FLAT_KEY = 1;
	private int numberOfSharpsOrFlatsAboutKey = 0;
	public int keysignatureValue = 0;
	private boolean kindOfSharpsOrFlatKey = true;
	private int accidentalValue = 0;

	/**
	 * Only 0 means sharps. Any other value, including FLAT_KEY's 1 or a number such as 5, gives
	 * flats and an accidentalValue of -1.
	 */
	public KeySignature(int sharpOrFlat) {
		if (sharpOrFlat == 0) {
			kindOfSharpsOrFlatKey = true;
			accidentalValue = 1;
		} else {
			kindOfSharpsOrFlatKey = false;
			accidentalValue = -1;
		}
	}

	public KeySignature(int sharpOrFlat, int numberOfKey) {
		this(sharpOrFlat);
		setNumberOfKey(numberOfKey);
	}

	/**
	 * Stored as given, with no check; toString names a key only for counts 1 to 7.
	 */
	public void setNumberOfKey(int numberOfKey) {
		this.numberOfSharpsOrFlatsAboutKey = numberOfKey;
	}

	public int getNumberOfSharpsOrFlatsAboutKey() {
		return numberOfSharpsOrFlatsAboutKey;
	}

	public boolean isKindOfSharpsOrFlatKey() {
		return kindOfSharpsOrFlatKey;
	}

	/**
	 * Keeps accidentalValue matched to the flag so the two cannot disagree.
	 */
	public void setKindOfSharpsOrFlatKey(boolean kindOfSharpsOrFlatKey) {
		this.kindOfSharpsOrFlatKey = kindOfSharpsOrFlatKey;
		if (kindOfSharpsOrFlatKey) {
			accidentalValue = 1;
		} else {
			accidentalValue = -1;
		}
	}

	public int getAccidentalValue() {
		return accidentalValue;
	}

	public int getKeysignatureValue() {
		return keysignatureValue;
	}

	public void setKeysignatureValue(int keysignatureValue) {
		this.keysignatureValue = keysignatureValue;
	}

	/**
	 * Steps along the circle of fifths from C. With sharps, a count of 2 gives "D Major"; with
	 * flats, a count of 3 gives "Eb Major".
	 */
	public String toString() {
		// A nonzero count outside 1 to 7, such as 8 or -1, matches no case, so "C" is kept and the
		// result is "C Major".
		String returnString = "C";
		if (numberOfSharpsOrFlatsAboutKey == 0)
			returnString += " Major";
		else {
			if (kindOfSharpsOrFlatKey) {
				switch (numberOfSharpsOrFlatsAboutKey) {
				case 1:
					returnString = "G";
					break;
				case 2:
					returnString = "D";
					break;
				case 3:
					returnString = "A";
					break;
				case 4:
					returnString = "E";
					break;
				case 5:
					returnString = "B";
					break;
				case 6:
					returnString = "F#";
					break;
				case 7:
					returnString = "C#";
					break;
				}
			} else {
				switch (numberOfSharpsOrFlatsAboutKey) {
				case 1:
					returnString = "F";
					break;
				case 2:
					returnString = "Bb";
					break;
				case 3:
					returnString = "Eb";
					break;
				case 4:
					returnString = "Ab";
					break;
				case 5:
					returnString = "Db";
					break;
				case 6:
					returnString = "Gb";
					break;
				case 7:
					returnString = "Cb";
					break;
				}
			}
			returnString += " Major";
		}
		return returnString;
	}
}
