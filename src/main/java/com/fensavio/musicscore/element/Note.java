/*
 * A single note in a score with its notated duration, an integer pitch, a separately set played
 * length, slur links to neighbouring notes and its owning Notes group. Notes.addNote sets the
 * parent link. The two slur links are separate fields, so linking two notes needs setNextSlurNote
 * on one and setPreviousSlurNote on the other.
 */
package com.fensavio.musicscore.element;

import java.util.ArrayList;
import java.util.List;

public class Note implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = -3428744615186256745L;
	private Notes parentNotes;
	private NoteAndRestDuration noteDuration;
	/**
	 * A plain int with no range check.
	 */
	private int pitch = 0;
	/**
	 * Not derived from noteDuration; it is 0 until setRealDurationTime is called.
	 */
	private int realDurationTime;
	/**
	 * Null until set. Nothing keeps the next and previous links consistent with each other.
	 */
	private Note nextSlurNote;
	private Note previousSlurNote;
	/**
	 * This list and overDoubleDotNoteAndDurationList stay null until their first add, so their
	 * getters return null rather than an empty list for a note with no entries.
	 */
	private List<Integer> overDoubleDotList;
	private NoteAndRestDuration trippleNoteDuration;
	private List<NoteAndRestDuration> overDoubleDotNoteAndDurationList;

	public Note(NoteAndRestDuration noteDuration, int pitch) {
		this.noteDuration = noteDuration;
		this.pitch = pitch;
	}

	public int getPitch() {

		return pitch;
	}

	public NoteAndRestDuration getNoteDuration() {

		return noteDuration;
	}

	public void setNoteDuration(NoteAndRestDuration noteDuration) {
		this.noteDuration = noteDuration;
	}

	public void setPitch(int pitch) {
		this.pitch = pitch;
	}

	public Note getNextSlurNote() {
		return nextSlurNote;
	}

	public void setNextSlurNote(Note nextSlurNote) {
		this.nextSlurNote = nextSlurNote;
	}

	public Note getPreviousSlurNote() {
		return previousSlurNote;
	}

	public void setPreviousSlurNote(Note previousSlurNote) {
		this.previousSlurNote = previousSlurNote;
	}

	/**
	 * Boxes the value and appends it in call order; duplicate values are kept.
	 */
	public void addOverDoubleDot(int duration) {
		if (overDoubleDotList == null) {
			overDoubleDotList = new ArrayList<Integer>();
		}
		overDoubleDotList.add(Integer.valueOf(duration));
	}

	public void addOverDoubleDotNoteAndDuration(NoteAndRestDuration noteAndRestDuration) {
		if (overDoubleDotNoteAndDurationList == null) {
			overDoubleDotNoteAndDurationList = new ArrayList<NoteAndRestDuration>();
		}
		overDoubleDotNoteAndDurationList.add(noteAndRestDuration);
	}

	/**
	 * Returns the live list, or null if nothing was added, so changes made by a caller show up in
	 * this note.
	 */
	public List<Integer> getOverDoubleDotList() {
		return overDoubleDotList;
	}

	public int getRealDurationTime() {
		return realDurationTime;
	}

	public void setRealDurationTime(int realDurationTime) {
		this.realDurationTime = realDurationTime;
	}

	public List<NoteAndRestDuration> getOverDoubleDotNoteAndDurationList() {
		return overDoubleDotNoteAndDurationList;
	}

	public Notes getParentNotes() {
		return parentNotes;
	}

	public void setParentNotes(Notes parentNotes) {
		this.parentNotes = parentNotes;
	}

	public NoteAndRestDuration getTrippleNoteDuration() {
		return trippleNoteDuration;
	}

	public void setTrippleNoteDuration(NoteAndRestDuration trippleNoteDuration) {
		this.trippleNoteDuration = trippleNoteDuration;
	}

}
