/*
 * Carries settings tied to a genre: the accompaniment instruments, their volume rates and MIDI
 * instrument numbers, plus the tempo and the melody instrument and volume. It is a plain mutable
 * holder with no checks. The setters store the given collections by reference and the getters
 * return those same objects, so any change a caller makes to a collection shows through every
 * holder of this object.
 */
package com.fensavio.db;

import com.fensavio.musicscore.element.EnumAcompanimentInstrument;

import java.util.List;
import java.util.Map;

/**
 * ジャンルで決まった楽器に関する情報
 */
public class GenreInstrumentInfoDAO {

    /**
     * Each collection stays null until its setter is called, and toString then leaves it out.
     */
    private Map<EnumAcompanimentInstrument, Float> instrumentVolumeRateMap;
    private Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiInstrumentNumberMap;
    private List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList;
    /**
     * The int settings read as 0 when never set.
     */
    private int genreBpm;
    private int melodyHummingInstrumentMidiNumber;
    private int melodyVolume;

    public Map<EnumAcompanimentInstrument, Integer> getEnumAcompanimentInstrumentMidiInstrumentNumberMap() {
        return enumAcompanimentInstrumentMidiInstrumentNumberMap;
    }

    public void setEnumAcompanimentInstrumentMidiInstrumentNumberMap(Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiInstrumentNumberMap) {
        this.enumAcompanimentInstrumentMidiInstrumentNumberMap = enumAcompanimentInstrumentMidiInstrumentNumberMap;
    }

    public int getGenreBpm() {
        return genreBpm;
    }

    public void setGenreBpm(int genreBpm) {
        this.genreBpm = genreBpm;
    }

    public int getMelodyHummingInstrumentMidiNumber() {
        return melodyHummingInstrumentMidiNumber;
    }

    public void setMelodyHummingInstrumentMidiNumber(int melodyHummingInstrumentMidiNumber) {
        this.melodyHummingInstrumentMidiNumber = melodyHummingInstrumentMidiNumber;
    }

    public int getMelodyVolume() {
        return melodyVolume;
    }

    public void setMelodyVolume(int melodyVolume) {
        this.melodyVolume = melodyVolume;
    }

    public Map<EnumAcompanimentInstrument, Float> getInstrumentVolumeRateMap() {
        return instrumentVolumeRateMap;
    }

    public void setInstrumentVolumeRateMap(Map<EnumAcompanimentInstrument, Float> instrumentVolumeRateMap) {
        this.instrumentVolumeRateMap = instrumentVolumeRateMap;
    }

    public List<EnumAcompanimentInstrument> getEnumAcompanimentInstrumentList() {
        return enumAcompanimentInstrumentList;
    }

    public void setEnumAcompanimentInstrumentList(List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList) {
        this.enumAcompanimentInstrumentList = enumAcompanimentInstrumentList;
    }

    /**
     * Builds a multi-line debug string. Null collections are skipped, and the two maps contribute
     * only their key sets, not their values. The tempo, melody instrument number and melody volume
     * are always appended together on the last line.
     */
    @Override
    public String toString(){
        String infoStr = "";
        if (instrumentVolumeRateMap != null){
            infoStr += " volumeMap: " + instrumentVolumeRateMap.keySet() + "\n";
        }
        if (enumAcompanimentInstrumentMidiInstrumentNumberMap != null){
            infoStr += " instrumentMidinum: " + enumAcompanimentInstrumentMidiInstrumentNumberMap.keySet() + "\n";
        }
        if (enumAcompanimentInstrumentList != null){
            infoStr += "instrumentList: " + enumAcompanimentInstrumentList.iterator() + "\n";
        }
        infoStr += " genrebpm: " + genreBpm + " melody midinum: " + melodyHummingInstrumentMidiNumber +
                " melodyvolume: " + melodyVolume + "\n";
        return infoStr;
    }
}
