/*
 * Holds the score settings a user can edit: chosen genre, chords, chord pitch key number, the
 * accompaniment element lists, volume rates and MIDI numbers per instrument, clef, favorite flag,
 * melody volume and MIDI number, edited bpm per genre, and an alternative number. Each setter
 * stores the given reference and each getter returns it, so arrays and maps are shared with the
 * caller rather than copied. It carries many of the same settings as SaveScoreInfomation, but it
 * is not Serializable.
 */
package com.fensavio.musicscore.savefile;

import com.fensavio.accompaniment.Genre;
import com.fensavio.musicscore.element.AcompanimentInstrument;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KindOfClef;

import java.util.List;
import java.util.Map;

/**
 * No constructor is declared, so a new instance starts with null arrays, maps and references, zero
 * ints and false, unlike SaveScoreInfomation, whose constructor sets melody volume 101 and bpm
 * 120.
 */
public class SaveScoreEditedInformationByUser {

	private Genre choosenGenre;
	/**
	 * Paired with extractedOriginalChordsByCKey; the two arrays are set separately and nothing
	 * here checks that their lengths match.
	 */
	private String[] extractedChords;
	private String[] extractedOriginalChordsByCKey;
	/**
	 * Plain int, left at 0 until setKeyNumOfChordsPitch is called.
	 */
	private int keyNumOfChordsPitch;
	/**
	 * Keyed by accompaniment instrument; each value is that instrument's list of elements, stored
	 * as the caller's own map.
	 */
	private Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> acompanimentInstrumentElementListMap;
	/**
	 * Keyed the same way as the element list map, but the maps are independent, so an instrument
	 * may appear in one and not in another.
	 */
	private Map<EnumAcompanimentInstrument, Float> enumAcompanimentInstrumentVolumeRateMap;
	private Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiNumberMap;
	private KindOfClef kindOfClef;
	private boolean isFavoriteSong;
    private int melodyVolume;
    private int melodyMidiNumber;
    /**
     * A genre with no edited bpm is simply absent, and get returns null for it; the map may be
     * null until a setter runs.
     */
    private Map<Genre,Integer> genreEditedBpmMap;
    /**
     * Named alternativeNumber here but alternativeNum in SaveScoreInfomation, so code copying
     * values between the two must map the names by hand.
     */
    private int alternativeNumber;
    
    
    
	public Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> getAcompanimentInstrumentElementListMap() {
		return acompanimentInstrumentElementListMap;
	}
	
	/**
	 * Stores the map itself; later changes the caller makes to it, or to its lists, show through
	 * this object.
	 */
	public void setAcompanimentInstrumentElementListMap(
			Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> acompanimentInstrumentElementListMap) {
		this.acompanimentInstrumentElementListMap = acompanimentInstrumentElementListMap;
	}
	public Genre getChoosenGenre() {
		return choosenGenre;
	}
	public void setChoosenGenre(Genre choosenGenre) {
		this.choosenGenre = choosenGenre;
	}
	public String[] getExtractedChords() {
		return extractedChords;
	}
	public void setExtractedChords(String[] extractedChords) {
		this.extractedChords = extractedChords;
	}
	public String[] getExtractedOriginalChordsByCKey() {
		return extractedOriginalChordsByCKey;
	}
	public void setExtractedOriginalChordsByCKey(String[] extractedOriginalChordsByCKey) {
		this.extractedOriginalChordsByCKey = extractedOriginalChordsByCKey;
	}
	public int getKeyNumOfChordsPitch() {
		return keyNumOfChordsPitch;
	}
	public void setKeyNumOfChordsPitch(int keyNumOfChordsPitch) {
		this.keyNumOfChordsPitch = keyNumOfChordsPitch;
	}
	public Map<EnumAcompanimentInstrument, Float> getEnumAcompanimentInstrumentVolumeRateMap() {
		return enumAcompanimentInstrumentVolumeRateMap;
	}
	public void setEnumAcompanimentInstrumentVolumeRateMap(
			Map<EnumAcompanimentInstrument, Float> enumAcompanimentInstrumentVolumeRateMap) {
		this.enumAcompanimentInstrumentVolumeRateMap = enumAcompanimentInstrumentVolumeRateMap;
	}
	public int getMelodyVolume() {
		return melodyVolume;
	}
	public void setMelodyVolume(int melodyVolume) {
		this.melodyVolume = melodyVolume;
	}
	public Map<EnumAcompanimentInstrument, Integer> getEnumAcompanimentInstrumentMidiNumberMap() {
		return enumAcompanimentInstrumentMidiNumberMap;
	}
	public void setEnumAcompanimentInstrumentMidiNumberMap(
			Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiNumberMap) {
		this.enumAcompanimentInstrumentMidiNumberMap = enumAcompanimentInstrumentMidiNumberMap;
	}
	public int getMelodyMidiNumber() {
		return melodyMidiNumber;
	}
	public void setMelodyMidiNumber(int melodyMidiNumber) {
		this.melodyMidiNumber = melodyMidiNumber;
	}
	public KindOfClef getKindOfClef() {
		return kindOfClef;
	}
	public void setKindOfClef(KindOfClef kindOfClef) {
		this.kindOfClef = kindOfClef;
	}
	public boolean isFavoriteSong() {
		return isFavoriteSong;
	}
	/**
	 * The getter is isFavoriteSong while the setter is setIsFavoriteSong, the same pairing
	 * SaveScoreInfomation uses.
	 */
	public void setIsFavoriteSong(boolean isFavoriteSong) {
		this.isFavoriteSong = isFavoriteSong;
	}
	public Map<Genre, Integer> getGenreEditedBpmMap() {
		return genreEditedBpmMap;
	}
	public void setGenreEditedBpmMap(Map<Genre, Integer> genreEditedBpmMap) {
		this.genreEditedBpmMap = genreEditedBpmMap;
	}
	public int getAlternativeNumber() {
		return alternativeNumber;
	}
	public void setAlternativeNumber(int alternativeNumber) {
		this.alternativeNumber = alternativeNumber;
	}

	
	
}
