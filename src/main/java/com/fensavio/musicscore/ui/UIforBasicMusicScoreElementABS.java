/*
 * Base type for drawable score elements: each subclass draws one element in onDraw, while this
 * class holds the layout state that staff building and drawing read and write. That state is a
 * horizontal weight, a running width, absolute start position, key signature, chord text, play-bar
 * timing and two edit-mode touch flags. The constructor takes the context, paint and typeface from
 * Utils, puts the typeface on that paint, and starts the running width at the caller's right
 * margin plus one note-head width.
 */
package com.fensavio.musicscore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.utils.Utils;

public abstract class UIforBasicMusicScoreElementABS {
	protected BasicMusicScoreElementIF basicMusicScoreElementIF;
	protected boolean isEditMode;
	/**
	 * Relative horizontal share of the element; MusicScoreDrawManager sets it to the element's
	 * duration value divided by the bar's shortest undotted duration value.
	 */
	protected float weightValue;
	protected float noteHeadWidth;
	/**
	 * Read only by the constructor, to seed the running width.
	 */
	private int remainRightWidth;
	/**
	 * Running total of horizontal space the element needs; it only grows after construction,
	 * through setSumWidthAndRightMarginOfView.
	 */
	protected float sumWidthAndRightMarginOfView;
	protected float absoluteXposition;
	protected float absoluteYposition;
	protected ColorFilter previousFilter;
	protected KeySignature keySignature;
	protected String chord="";
	protected float playBarTickX;
	protected int playBarDurationTime;
	protected boolean isTouchedFromEditMode;
	protected boolean isTouchedFromEditModeForChord;

	protected Context context;
	protected Paint paint;
	protected Typeface typeface;

	protected int dimColorForEditMusicscore;

	
	/**
	 * The typeface is set on the paint object Utils returns, so it changes whatever else draws
	 * with that same paint. Example: remainRightWidth 20 and a note-head width of 30 start the
	 * running width at 50.
	 */
	public UIforBasicMusicScoreElementABS(int remainRightWidth){
		context=Utils.getContextOfMusicscoreFragement();
		paint=Utils.getPaintOfMusicscoreFragement();
		typeface=Utils.getTypeFaceOfMusicScoreFragment();
		paint.setTypeface(typeface);
		this.remainRightWidth=remainRightWidth;
		noteHeadWidth = DefineStandardScoreValueFromDeviceWidthHeight.getNoteHeadWidth();
		// Looked up once per element, so subclasses can draw dimmed in edit mode without touching
		// resources during onDraw.
		dimColorForEditMusicscore=context.getResources().getColor(R.color.musicscore_dim);
		sumWidthAndRightMarginOfView =this.remainRightWidth+ noteHeadWidth;
	}
	public boolean isEditMode() {
		return isEditMode;
	}
	public void setIsEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}
	
	public abstract void onDraw(Canvas canvas);
	
	/**
	 * Adds to the running width rather than replacing it; from 50, a call with 40 gives 90, and a
	 * second call with 40 gives 130.
	 */
	protected void setSumWidthAndRightMarginOfView(float sumWidth){
		sumWidthAndRightMarginOfView+=sumWidth;
	}
	
	public float getSumWidthAndRightMarginOfView(){
		return sumWidthAndRightMarginOfView;
	}

	public float getAbSoluteStartXPosition() {
		return absoluteXposition;
	}

	public void setAbSoluteStartXPosition(float absoluteXpostion) {
		this.absoluteXposition=absoluteXpostion;
	}
	
	public void setPreviousFilter(ColorFilter previousFilter) {
		this.previousFilter=previousFilter;
	}

	public float getWeightValue(){
		return weightValue;
	}
	
	public void setWeightValue(float weightValue) {
		this.weightValue=weightValue;
	}
	
	public float getNoteHeadWidth(){
		return noteHeadWidth;
	} 
	public float getAbsoluteYposition() {
		return absoluteYposition;
	}
	public void setAbsoluteYposition(float absoluteYposition) {
		this.absoluteYposition = absoluteYposition;
	}
	
	public KeySignature getKeySignature(){
		return keySignature;
	}
	
	public void setKeySignature(KeySignature keySignature){
		this.keySignature=keySignature;
	}
	
	/**
	 * Notes report the duration of their note at index 0 and rests their own duration; any other
	 * subclass, such as a bar line or clef view, gets null.
	 */
	public NoteAndRestDuration getNoteAndRestDuration(){
		NoteAndRestDuration noteAndRestDuration =null;
		if (this instanceof DrawNotes) {
			DrawNotes drawNotes=(DrawNotes)this;
			noteAndRestDuration=	drawNotes.getNoteDurationInNotesAtIndex(0);
		}else if (this instanceof DrawRestView) {
			DrawRestView drawRests=(DrawRestView)this;
			noteAndRestDuration=drawRests.getRestDuration();
		}
		
		return noteAndRestDuration;
	}

	public String getChord() {
		return chord;
	}

	public void setChord(String chord) {
		this.chord = chord;
	}

	public float getPlayBarTickX() {
		return playBarTickX;
	}

	public void setPlayBarTickX(float playBarStartX) {
		this.playBarTickX = playBarStartX;
	}

	public int getPlayBarDurationTime() {
		return playBarDurationTime;
	}

	public void setPlayBarDurationTime(int playBarDurationTime) {
		this.playBarDurationTime = playBarDurationTime;
	}

	public BasicMusicScoreElementIF getBasicMusicScoreElementIF() {
		return basicMusicScoreElementIF;
	}

    public boolean isTouchedFromEditMode() {
        return isTouchedFromEditMode;
    }

    public void setIsTouchedFromEditMode(boolean isTouchedFromEditMode) {
        this.isTouchedFromEditMode = isTouchedFromEditMode;
    }

    public boolean isTouchedFromEditModeForChord() {
        return isTouchedFromEditModeForChord;
    }

    public void setIsTouchedFromEditModeForChord(boolean isTouchedFromEditModeForChord) {
        this.isTouchedFromEditModeForChord = isTouchedFromEditModeForChord;
    }
}
