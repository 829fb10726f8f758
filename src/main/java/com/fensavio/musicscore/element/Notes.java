/*
 * Groups Note objects into one score element, together with a mute flag, a MIDI number that is -1
 * until set, and an optional PitchAndDuration. addNote sets each note's parent and records whether
 * every added note shares one duration.
 */
package com.fensavio.musicscore.element;

import com.fensavio.record.PitchAndDuration;

import java.util.ArrayList;
import java.util.List;

public class Notes implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = 4125421504631478748L;
	private List<Note> noteList;
	private boolean isNotesTheSameDuration = true;
	private boolean isMute;
	private int midiNumber = -1;
	private PitchAndDuration pitchAndDuration;

	public boolean isMute() {
		return isMute;
	}

	public void setIsMute(boolean isMute) {
		this.isMute = isMute;
	}

	public List<Note> getNoteList() {
		return noteList;
	}

	/**
	 * Replaces the list as given; it does not set parents or recheck durations.
	 */
	public void setNoteList(List<Note> noteList) {
		this.noteList = noteList;
	}

	public Notes() {
		noteList = new ArrayList<Note>();
	}

	/**
	 * The new note is compared with every note in the list, itself included. A single mismatch
	 * sets the flag to false and nothing sets it back. For example, adding a QUARTER note and then
	 * a HALF note leaves the flag false.
	 */
	public void addNote(Note note) {
		note.setParentNotes(this);
		noteList.add(note);
		for (Note diffNote : noteList) {
			if (diffNote.getNoteDuration() != note.getNoteDuration()) {
				isNotesTheSameDuration = false;
			}
		}
	}
	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public Note getNoteAt(int index){
		return noteList.get(index);
	}
	/**
	 * Describes only the first note; a null or empty list falls back to Object.toString.
	 */
	public String toString() {
		String s = "";
		if (noteList != null && noteList.size() > 0) {
			s = "pitch: " + noteList.get(0).getPitch() + " duration: "
					+ noteList.get(0).getNoteDuration() + " realDurationTime: "
					+ noteList.get(0).getRealDurationTime();
		} else s = super.toString();
		return s;
	}

	public PitchAndDuration getPitchAndDuration() {
		return pitchAndDuration;
	}

	public void setPitchAndDuration(PitchAndDuration pitchAndDuration) {
		this.pitchAndDuration = pitchAndDuration;
	}

	public void setMidiNumber(int midiNumber) {
		this.midiNumber = midiNumber;
	}

	public int getMidiNumber() {
		return midiNumber;
	}
}
