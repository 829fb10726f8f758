/*
 * Holds the drawing geometry for one note head of a note or chord: the head rectangle and its
 * rotation pivot, an inner white-head rectangle with its derived center, dot rectangles, an
 * accidental value and a staff position. The optional values are filled in by setters after
 * construction, so the white-head rectangle, the dot rectangle and the extra-dot list stay null
 * until they are set.
 */
package com.fensavio.musicscore.ui;

import android.graphics.RectF;

import com.fensavio.musicscore.element.Note;

import java.util.ArrayList;
import java.util.List;

/*
 * Note와 Chord의 NoteHead정보(플랫, 샵, 하이드샵 등의 UI)를 가지고 있는 클래스
 */
public class NoteHeadRectFAndRotationXY {

	private RectF noteHeadRectF;
	private float rotationX;
	private float rotationY;
	private RectF noteWhiteHeadRecF;
	private float noteMiddleWhiteHeadRotationX;
	private float noteMiddleWhiteHeadRotationY;
	private RectF noteDotRectf;
	private boolean isWholeDurationNote;
	private Note note;
	private int positionNumberInStaff;
	
	/**
	 * Created on the first addOverDoubleDotRectF call, so the getter returns null until then.
	 */
	private List<RectF> overDoubleNoteDotRectFList;
	private int accidentalValue = 0;

	public NoteHeadRectFAndRotationXY(Note note, RectF noteHeadRectF, float rotationX, float rotationY) {
		this.note = note;
		this.noteHeadRectF = noteHeadRectF;
		this.rotationX = rotationX;
		this.rotationY = rotationY;

	}

	public RectF getNoteHeadRectF() {
		return noteHeadRectF;
	}

	public float getRotationY() {
		return rotationY;
	}

	public float getRotationX() {
		return rotationX;
	}

	public RectF getNoteWhiteHeadRecF() {
		return noteWhiteHeadRecF;
	}

	public void setNoteWhiteHeadRecF(RectF noteWhiteHeadRecF) {
		this.noteWhiteHeadRecF = noteWhiteHeadRecF;
		// The pivot is the rectangle's center: for left 10, right 30, top 20 and bottom 28 it is
		// (20, 24).
		noteMiddleWhiteHeadRotationX = (noteWhiteHeadRecF.left + noteWhiteHeadRecF.right) / 2;
		noteMiddleWhiteHeadRotationY = (noteWhiteHeadRecF.top + noteWhiteHeadRecF.bottom) / 2;
	}

	public float getNoteMiddleWhiteHeadRotationX() {
		return noteMiddleWhiteHeadRotationX;
	}

	public float getNoteMiddleWhiteHeadRotationY() {
		return noteMiddleWhiteHeadRotationY;
	}

	public RectF getNoteDotRectf() {
		return noteDotRectf;
	}

	public void setNoteDotRectf(RectF noteDotRectf) {
		this.noteDotRectf = noteDotRectf;
	}

	public boolean isWholeDurationNote() {
		return isWholeDurationNote;
	}

	public void setIsWholeDurationNote(boolean isWholeDurationNote) {
		this.isWholeDurationNote = isWholeDurationNote;
	}

	public int getPositionNumberInStaff() {
		return positionNumberInStaff;
	}

	public void setPositionNumberInStaff(int positionNumberInStaff) {
		this.positionNumberInStaff = positionNumberInStaff;
	}

	public RectF getHeadRectIfNoteEqulsToInputNote(Note note) {
		// Compares by reference rather than equals, so only the exact Note object given to the
		// constructor matches; anything else gives null.
		return (this.note == note) ? noteHeadRectF : null;
	}

	public void addOverDoubleDotRectF(RectF overDoubleNoteDotRectF) {
		if (this.overDoubleNoteDotRectFList == null) {
			this.overDoubleNoteDotRectFList = new ArrayList<RectF>();
		}

		this.overDoubleNoteDotRectFList.add(overDoubleNoteDotRectF);
	}

	public List<RectF> getOverDoubleNoteDotRectFList() {
		return overDoubleNoteDotRectFList;
	}

	public int getAccidentalValue() {
		return accidentalValue;
	}

	public void setAccidentalValue(int accidentalValue) {
		this.accidentalValue = accidentalValue;
	}

	public Note getNote() {
		return note;
	}
}
