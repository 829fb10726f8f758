/*
 * A serializable value for one melody event. Its duration, annex and lyric can be changed after
 * creation, while its pitch stays fixed.
 */
package com.fensavio.record;

import java.io.Serializable;

/**
 * One note or rest of a melody: MIDI pitch (0 is a rest), duration in ticks (480 a quarter note),
 * the annex value saved with it and the lyric sung on it.
 */
public class PitchAndDuration implements Serializable {
	private int pitch;
	private int duration;
	private int annex;
	private String lyrics;

	/**
	 * With this constructor, annex starts at 0 and lyrics at null.
	 */
	public PitchAndDuration(int pitch, int duration) {
		this.pitch = pitch;
		this.duration = duration;
	}

	public PitchAndDuration(int pitch, int duration, int annex) {
		this(pitch, duration);
		this.annex = annex;
	}

	public int getPitch() {
		return pitch;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Durations use the same tick scale, so 240 is an eighth note and 720 a dotted quarter.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getAnnex() {
		return annex;
	}

	public void setAnnex(int annex) {
		this.annex = annex;
	}

	public String getLyrics() {
		return lyrics;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}
}
