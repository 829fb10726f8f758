/*
 * Holds one row of MIDI pattern data in public fields, identified by table, time signature,
 * instrument, pattern and phase; the constructor fills every field except chord.
 */
package com.fensavio.db;

public class MidiDaoTableForMidiColum {

    public String tableName;
    public String timeSig;
    public String instrument;
    public int pattern;
    public int phase;
    public int phasePhaseNum;
    public String midiBytesChord;
    public String chord;


    public MidiDaoTableForMidiColum(String tableName, String timeSig, String instrument, int pattern, int phase, int phasePhaseNum, String midiBytesChord) {
        this.instrument = instrument;
        this.pattern = pattern;
        this.phase = phase;
        this.phasePhaseNum = phasePhaseNum;
        this.tableName = tableName;
        this.timeSig = timeSig;
        this.midiBytesChord = midiBytesChord;
    }
}
