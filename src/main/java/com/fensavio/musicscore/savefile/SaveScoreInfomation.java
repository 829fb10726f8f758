/*
 * Holds one saved score as a Serializable object: the melody as a PitchAndDuration list, quarter
 * note duration, hummed and user-edited bpm, time and key signatures, chords, accompaniment
 * settings, clef, database id, bar count, favorite flag and edited bpm per genre. The constructor
 * sets the melody defaults, and the rest is filled through setters. setSavedHummingbpm also resets
 * the edited bpm, so call order matters. The per-genre bpm map can be set directly or from text
 * through setGenreEditedBpmString, and getGenreEditedBpmMapString writes it back as text. Both
 * text methods cover only the five genres in genreArrays.
 */
package com.fensavio.musicscore.savefile;

import com.fensavio.accompaniment.Genre;
import com.fensavio.musicscore.element.AcompanimentInstrument;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.record.PitchAndDuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java serialization needs every non-transient field's type to be serializable, including the
 * lists, maps and genreArrays, or writing the object throws NotSerializableException.
 */
public class SaveScoreInfomation implements Serializable{

	private List<PitchAndDuration> pitchAndDurationList;
	private int savedHummingbpm;
	private int editedUsersBpm; // 연습보기에서 사용자가 편집한 값(다시 저장한것)
	private TimeSignature timeSignature;
	private String userSavedFileName;
	private Genre choosenGenre;
	private String[] extractedChords;
	private String[] extractedOriginalChordsByCKey;
	private int keyNumOfChordsPitch;
	private Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> acompanimentInstrumentElementListMap;
	private Map<EnumAcompanimentInstrument, Float> enumAcompanimentInstrumentVolumeRateMap;
	private Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiNumberMap;
	
	private KeySignature keySignature;
	private KindOfClef kindOfClef;
	private String scoreFileTypeName;
    private int quarterNoteDurationTime;
    private int melodyVolume;
    private int melodyMidiNumber;
    private long databaseId;
    private int totalNumOfBars;
    private boolean isFavoriteSong;
    
    /*악보편집의 변경사항을 저장하기 위한 값들*/
    private Map<Genre,Integer> genreEditedBpmMap;
    private int alternativeNum;
    /**
     * A fixed order of five genres walked by both text conversions. A genre outside it is neither
     * parsed nor written, and the output string follows this order, not map order.
     */
    private Genre[] genreArrays = new Genre[] { Genre.Ballad, Genre.RnB, Genre.Orchestra,Genre.PianoGenre, Genre.Rock };
    
	/**
	 * The list is stored as given. Melody MIDI number 0, volume 101, bpm 120 and alternative 0 are
	 * set here, and every other field keeps its Java default.
	 */
	public SaveScoreInfomation(List<PitchAndDuration> pitchAndDurationList, int quarterNoteDuration) {
		this.pitchAndDurationList = pitchAndDurationList;
		this.quarterNoteDurationTime = quarterNoteDuration;
		this.melodyMidiNumber = 0;
		this.melodyVolume = 101;
		this.savedHummingbpm = 120; // initial value

		// Until setEditedUsersBpm is called, getEditedUsersBpm returns the same 120 as
		// getSavedHummingbpm.
		this.editedUsersBpm = this.savedHummingbpm; // default bpm set
		this.alternativeNum = 0; // 일단 0번
	}

	public boolean isFavoriteSong() {
		return isFavoriteSong;
	}

	public void setIsFavoriteSong(boolean isFavoriteSong) {
		this.isFavoriteSong = isFavoriteSong;
	}

	public int getQuarterNoteDurationTime() {
		return quarterNoteDurationTime;
	}

	public void setQuarterNoteDurationTime(int quarterNoteDurationTime) {
		this.quarterNoteDurationTime = quarterNoteDurationTime;
	}

	public List<PitchAndDuration> getPitchAndDurationList() {
		return pitchAndDurationList;
	}

	public void setPitchAndDurationList(List<PitchAndDuration> pitchAndDurationList) {
		this.pitchAndDurationList = pitchAndDurationList;
	}

	public int getSavedHummingbpm() {
		return savedHummingbpm;
	}

	public int getEditedUsersBpm() {
		return editedUsersBpm;
	}

	public void setEditedUsersBpm(int editedUsersBpm) {
		this.editedUsersBpm = editedUsersBpm;
	}

	/**
	 * This also overwrites editedUsersBpm. Calling setEditedUsersBpm(90) and then
	 * setSavedHummingbpm(100) leaves both at 100, so when restoring, set the saved bpm first.
	 */
	public void setSavedHummingbpm(int savedHummingbpm) {
		this.savedHummingbpm = savedHummingbpm;
	    this.editedUsersBpm = savedHummingbpm;
	}

	public TimeSignature getTimeSignature() {
		return timeSignature;
	}

	public void setTimeSignature(TimeSignature timeSignature) {
		this.timeSignature = timeSignature;
	}

	public String getUserSavedFileName() {
		return userSavedFileName;
	}

	public void setUserSavedFileName(String userSavedFileName) {
		this.userSavedFileName = userSavedFileName;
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

	public void setExtractedOriginalChordsByCKey(
			String[] extractedOriginalChordsByCKey) {
		this.extractedOriginalChordsByCKey = extractedOriginalChordsByCKey;
	}

	public int getKeyNumOfChordsPitch() {
		return keyNumOfChordsPitch;
	}

	public void setKeyNumOfChordsPitch(int keyNumOfChordsPitch) {
		this.keyNumOfChordsPitch = keyNumOfChordsPitch;
	}

	public Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> getAcompanimentInstrumentElementListMap() {
		return acompanimentInstrumentElementListMap;
	}

	public void setAcompanimentInstrumentElementListMap(
			Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> acompanimentInstrumentElementListMap) {
		this.acompanimentInstrumentElementListMap = acompanimentInstrumentElementListMap;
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

	public String getScoreFileTypeName() {
		return scoreFileTypeName;
	}

	public void setScoreFileTypeName(String scoreFileTypeName) {
		this.scoreFileTypeName = scoreFileTypeName;
	}

	public int getTotalNumOfBars() {
		return totalNumOfBars;
	}

	public void setTotalNumOfBars(int totalNumOfBars) {
		this.totalNumOfBars = totalNumOfBars;
	}

	public KeySignature getKeySignature() {
		return keySignature;
	}

	public void setKeySignature(KeySignature keySignature) {
		this.keySignature = keySignature;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	public Map<Genre, Integer> getGenreEditedBpmMap() {
		return genreEditedBpmMap;
	}
	
	/**
	 * Parses space-separated genre_bpm tokens into a new map and always replaces the old one, even
	 * for null or "" input, which leaves an empty map rather than null.
	 */
	public void setGenreEditedBpmString(String genreEditedBpmString)
	{
		genreEditedBpmMap = new HashMap<Genre, Integer>(); // 맵으로 변경해서 세팅한다.
		if(genreEditedBpmString != null && !"".equals(genreEditedBpmString)){	
	        // Splitting on one space drops trailing empty strings, so the trailing space that
	        // getGenreEditedBpmMapString writes does no harm. For "X_100 Y_90 " this gives two
	        // tokens.
	        String genreAndBpmSplitArrays[] = genreEditedBpmString.split(" ");       
			// For each genre, only the first token containing genre.toString() counts. With the
			// text after the first underscore being "100", the genre maps to 100. A matching token
			// with no underscore, or with non-digits after it, makes parseInt throw
			// NumberFormatException.
			for(Genre genre : genreArrays){
				for(int i = 0 ; i < genreAndBpmSplitArrays.length ; i++){
					if(genreAndBpmSplitArrays[i].contains(genre.toString())){ // 장르가 들어 있다면,
						String currentGenreEditedBpm = genreAndBpmSplitArrays[i].substring(genreAndBpmSplitArrays[i].indexOf("_")+1);    // enum_100 형태이다. 장르_bpm
						int currentgenreEditedBpmValue = Integer.parseInt(currentGenreEditedBpm); // 현재 장르에서 편집한 bpm
						genreEditedBpmMap.put(genre, currentgenreEditedBpmValue); // 장르에서 편집한 bpm 을 맵에 넣어준다.
						break; // 내부 루프를 나가야 한다.
					}				
				}
			}
		}
	}
	
	/**
	 * Returns null when the map is null, and "" when it holds none of the five genres. Otherwise
	 * it returns each present genre as toString, underscore and bpm, then a space; a map with 100
	 * for the first genre and 90 for the last gives two tokens in that order, ending with a space.
	 */
	public String getGenreEditedBpmMapString(){
		String genreEditedBpmString = null;
		if(this.genreEditedBpmMap != null){
		    genreEditedBpmString = "";
		   for(Genre genre: genreArrays){
			   Integer gerneEditBpm = genreEditedBpmMap.get(genre);
			   if(gerneEditBpm != null){
				   genreEditedBpmString += genre.toString() + "_" + gerneEditBpm + " ";
			   }
		   }
		}
		return genreEditedBpmString;
	}

	/**
	 * Stores the map as given. It may hold genres outside genreArrays, but
	 * getGenreEditedBpmMapString drops them.
	 */
	public void setGenreEditedBpmMap(Map<Genre, Integer> genreEditedBpmMap) {
		this.genreEditedBpmMap = genreEditedBpmMap;
	}

	public int getAlternativeNum() {
		return alternativeNum;
	}

	/**
	 * This value is also set to 0 in the constructor, and no method here checks its range.
	 */
	public void setAlternativeNum(int alternativeNum) {
		this.alternativeNum = alternativeNum;
	}


}
