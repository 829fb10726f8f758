/*
 * Holds the score data and edit settings that MIDI generation reads: the element list, per-bar
 * extracted and display chords, tempo, key shift values, melody instrument and volume,
 * accompaniment instruments with their volume rates and MIDI instrument numbers, time signature
 * and genre. Most members store and return references exactly as given. Three methods derive
 * values from the element list instead of stored fields: the bar count, the per-bar eighth-note
 * flags and the per-bar melody pitches. The two per-bar methods treat each BarLine as the end of a
 * bar.
 */
package com.fensavio.midi;

import com.fensavio.accompaniment.Genre;
import com.fensavio.musicscore.element.AcompanimentInstrument;
import com.fensavio.musicscore.element.BarLine;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
 * Keeps the music score's information to make a midi file.
*/

public class MusicScoreInformationToMakeMidi {

    //music score information
    private List<BasicMusicScoreElementIF> basicMusicScoreElementIfList;
    private String[] extractedChords;//extracted chords per bar
    private int numOfBars;
    private int bpm;

    //music score's edit information
    private int keyAlternativeNum;
    private int keyAddPitchUpNumberOfExtractedChord;
    private String[] displayChords;//display chords per bar
    private int melodyMidiInstrumentNumber;
    private int melodyVolume;
    private int numOfTracks;//accompaniment track number
    private Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> enumAcompanimentInstrumentListMap;
    private TimeSignature timeSignature;
    private Genre genre;

    private Map<EnumAcompanimentInstrument, Float> instrumentsVolumeRateMap;
    private Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiInstrumentNumberMap;

    /**
     * Every field stays null or zero until its setter is called, so the map and array getters can
     * return null on a fresh instance.
     */
    public MusicScoreInformationToMakeMidi() {
    }

    public List<BasicMusicScoreElementIF> getBasicMusicScoreElementIfList() {
        return basicMusicScoreElementIfList;
    }

    /**
     * The list is kept by reference, so later changes made by the caller are seen by the per-bar
     * methods.
     */
    public void setBasicMusicScoreElementIfList(List<BasicMusicScoreElementIF> basicMusicScoreElementIfList) {
        this.basicMusicScoreElementIfList = basicMusicScoreElementIfList;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> getEnumAcompanimentInstrumentListMap() {
        return enumAcompanimentInstrumentListMap;
    }

    public void setEnumAcompanimentInstrumentListMap(Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> enumAcompanimentInstrumentListMap) {
        this.enumAcompanimentInstrumentListMap = enumAcompanimentInstrumentListMap;
    }

    public Map<EnumAcompanimentInstrument, Integer> getEnumAcompanimentInstrumentMidiInstrumentNumberMap() {
        return enumAcompanimentInstrumentMidiInstrumentNumberMap;
    }

    public void setEnumAcompanimentInstrumentMidiInstrumentNumberMap(Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiInstrumentNumberMap) {
        this.enumAcompanimentInstrumentMidiInstrumentNumberMap = enumAcompanimentInstrumentMidiInstrumentNumberMap;
    }

    public String[] getExtractedChords() {
        return extractedChords;
    }

    public void setExtractedChords(String[] extractedChords) {
        this.extractedChords = extractedChords;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public Map<EnumAcompanimentInstrument, Float> getInstrumentsVolumeRateMap() {
        return instrumentsVolumeRateMap;
    }

    public void setInstrumentsVolumeRateMap(Map<EnumAcompanimentInstrument, Float> instrumentsVolumeRateMap) {
        this.instrumentsVolumeRateMap = instrumentsVolumeRateMap;
    }

    public int getKeyAddPitchUpNumberOfExtractedChord() {
        return keyAddPitchUpNumberOfExtractedChord;
    }

    public void setKeyAddPitchUpNumberOfExtractedChord(int keyAddPitchUpNumberOfExtractedChord) {
        this.keyAddPitchUpNumberOfExtractedChord = keyAddPitchUpNumberOfExtractedChord;
    }

    public int getMelodyMidiInstrumentNumber() {
        return melodyMidiInstrumentNumber;
    }

    public void setMelodyMidiInstrumentNumber(int melodyMidiInstrumentNumber) {
        this.melodyMidiInstrumentNumber = melodyMidiInstrumentNumber;
    }

    public int getMelodyVolume() {
        return melodyVolume;
    }

    public void setMelodyVolume(int melodyVolume) {
        this.melodyVolume = melodyVolume;
    }

    /**
     * Counts bars from the current element list through Utils on each call, rather than returning
     * a stored count.
     */
    public int getnumOfBars() {
        return Utils.getNumOfBarInMusicScore(this.basicMusicScoreElementIfList);
    }

    public int getNumOfTracks() {
        return numOfTracks;
    }

    public void setNumOfTracks(int numOfTracks) {
        this.numOfTracks = numOfTracks;
    }

    public TimeSignature getTimeSignature() {
        return timeSignature;
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        this.timeSignature = timeSignature;
    }

    /**
     * Returns null when no element list is set. Otherwise it returns one Boolean per BarLine, true
     * when that bar has at least six Notes elements whose first note is an eighth. For example,
     * six eighths and a quarter give true, and five eighths give false. Elements after the last
     * BarLine produce no entry.
     */
    public List<Boolean> getEighthThirdOfTwoInOneBarList() {
        List<Boolean> eighthThirdOfTwoInOneBarList = null;
        if(this.basicMusicScoreElementIfList != null) {
            eighthThirdOfTwoInOneBarList = new ArrayList<>();
            int eightNoteCount = 0;
            for(BasicMusicScoreElementIF element : this.basicMusicScoreElementIfList) {
                if(element instanceof Notes) {
                    Notes notes = (Notes)element;
                    // Only the first note of a Notes element is checked, so an element holding
                    // several notes counts once.
                    NoteAndRestDuration currentNoteDuration = notes.getNoteAt(0).getNoteDuration();
                    if(NoteAndRestDuration.EIGHTH == currentNoteDuration) {
                        eightNoteCount++;
                    }
                } else if(element instanceof BarLine){
                    // Six eighth notes in a bar is the threshold for a true entry.
                    if(eightNoteCount >= 6) {
                        eighthThirdOfTwoInOneBarList.add(true);
                    } else {
                        eighthThirdOfTwoInOneBarList.add(false);
                    }
                    // The count restarts for each bar, so eighth notes never carry over a bar
                    // line.
                    eightNoteCount = 0;
                }
            }

        }
        return eighthThirdOfTwoInOneBarList;
    }

    /**
     * Never returns null: an unset element list gives an empty map. Keys are bar indexes from 0 in
     * score order, and values are the first-note pitches of that bar's Notes elements. For
     * example, N(60), N(62), BarLine, N(64), BarLine gives {0:[60,62], 1:[64]}. Notes after the
     * last BarLine are dropped.
     */
    public Map<Integer, List<Integer>> getMelodyPitchMap() {
        Map<Integer, List<Integer>> currentMelodyPitchListMap = new HashMap<>();
        if(this.basicMusicScoreElementIfList != null) {
            List<Integer> pitchList = new ArrayList<>();
            int melodyPitchListMapIndex = 0;
            for(BasicMusicScoreElementIF element : this.basicMusicScoreElementIfList) {
                if(element instanceof Notes) {
                    Notes notes = (Notes)element;
                    int currentMelodyPitchInBasicMusicScore = notes.getNoteAt(0).getPitch();
                    pitchList.add(currentMelodyPitchInBasicMusicScore);

                } else if(element instanceof BarLine){
                    // A bar without Notes elements still gets a key, mapped to an empty list.
                    currentMelodyPitchListMap.put(melodyPitchListMapIndex++, pitchList);
                    // A fresh list is made after each put, so no two bars share the same list
                    // object.
                    pitchList = new ArrayList<>();
                }
            }

        }
        return currentMelodyPitchListMap;
    }

    public int getKeyAlternativeNum() {
        return keyAlternativeNum;
    }

    public void setKeyAlternativeNum(int keyAlternativeNum) {
        this.keyAlternativeNum = keyAlternativeNum;
    }

    public String[] getDisplayChords() {
        return displayChords;
    }

    public void setDisplayChords(String[] displayChords) {
        this.displayChords = displayChords;
    }
}
