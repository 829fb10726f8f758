/*
 * Holds one measure's lookup keys (pattern, phase and chord text), which are set at construction,
 * plus a pitch shift and the measure's MIDI event bytes, which are filled in later through
 * setters. It is a plain mutable holder and does no checking.
 */
package com.fensavio.lib.utils.midi;

public class MidiMeasureInfoForDBSearch {

	private int pattern;
	private int phase;
	private String chord;
	private int pitchUpOrDown;
	/**
	 * Null until setMidiBytes is called; the setter stores the caller's array itself, so later
	 * changes to that array show here.
	 */
	private int [] midiBytes;
	
	public MidiMeasureInfoForDBSearch(int pattern, int phase, String chord) {
		this.pattern = pattern;
		this.phase = phase;
		this.chord = chord;
	}

	public int getPattern() {
		return pattern;
	}

	public void setPattern(int pattern) {
		this.pattern = pattern;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public String getChord() {
		return chord;
	}

	public void setChord(String chord) {
		this.chord = chord;
	}

	public int getPitchUpOrDown() {
		return pitchUpOrDown;
	}

	public void setPitchUpOrDown(int pitchUpOrDown) {
		this.pitchUpOrDown = pitchUpOrDown;
	}

	public int [] getMidiBytes() {
		return midiBytes;
	}

	public void setMidiBytes(int [] midiBytes) {
		this.midiBytes = midiBytes;
	}


}
