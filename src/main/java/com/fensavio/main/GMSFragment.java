/*
 * Base fragment for the screens hosted by GMSActivity. It caches the screen size when created and
 * holds the undo/redo position that subclasses share; every other helper forwards straight to the
 * activity. setGMSActivity must run before any helper is used, because each forwarding method
 * dereferences gmsActivity and throws a NullPointerException while it is null. Subclasses change
 * undoRedoList and undoRedoSelectedIndex, then call setUndoRedoButtonColor so the activity's undo
 * and redo controls follow the current position.
 */
package com.fensavio.main;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fensavio.client.SongDao;

import java.io.File;
import java.util.List;

public class GMSFragment extends Fragment{
	/**
	 * One-based position of the current state within undoRedoList. A value equal to the list size
	 * means the newest state is selected, and 1 means the oldest.
	 */
	protected int undoRedoSelectedIndex = 1;
	protected SongDao unRedoSelectedSongDao;
	protected List<SongDao> undoRedoList;
	protected GMSActivity gmsActivity;
	/**
	 * Pixel size of the display, read once in onCreate and 0 until then.
	 */
	protected int SCREEN_WIDTH;
	protected int SCREEN_HEIGHT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here rather than at construction because getResources needs the fragment to be
		// attached to a context.
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
	}
	
	public void setGMSActivity(GMSActivity gmsActivity) {
		this.gmsActivity = gmsActivity;
	}
	
	/**
	 * Only toggles whether the activity's play seekbar is enabled; no alpha value is set here.
	 */
	protected void seekbarThumbAlpha(final boolean flag) {
		gmsActivity.playSeekbar.setEnabled(flag);
	}
	
	/**
	 * Has the same effect as setEditedMusicScoreFlag, since both pass the flag to the same
	 * activity method.
	 */
	protected void setEditedMusicScore(boolean editedMusicScore) {
		gmsActivity.setEditedMusicScoreFlag(editedMusicScore);
	}

	/**
	 * Empty here, so calling undo or redo on a fragment that does not override them leaves the
	 * history and the buttons unchanged.
	 */
	public void undo() {}

	public void redo() {}
	
	/**
	 * Sets the enabled state of the activity's undo and redo images from the history position,
	 * with the branches checked in order. With three saved states, index 3 enables undo only,
	 * index 1 enables redo only, and index 2 enables both. Fewer than two states disables both. A
	 * null list skips the first two checks, so only the index decides.
	 */
	public void setUndoRedoButtonColor() {
		if(undoRedoList != null && undoRedoList.size() < 2) {
			gmsActivity.undoImageView.setEnabled(false);
			gmsActivity.redoImageView.setEnabled(false);
		} else if(undoRedoList != null && undoRedoSelectedIndex == undoRedoList.size()) {
			gmsActivity.undoImageView.setEnabled(true);
			gmsActivity.redoImageView.setEnabled(false);
		} else if(undoRedoSelectedIndex <= 1) {
			gmsActivity.undoImageView.setEnabled(false);
			gmsActivity.redoImageView.setEnabled(true);
		} else {
			gmsActivity.undoImageView.setEnabled(true);
			gmsActivity.redoImageView.setEnabled(true);
		}
	}
	
	protected void saveFirstStateSongDao() {
		gmsActivity.saveFirstStateSongDao();
	}
	
	protected boolean isPlayingSongForSfSynth() {
		return gmsActivity.isPlayingSongForSynth();
	}
	
	protected boolean isPlayingSong() {
		return gmsActivity.isPlayingSong();
	}
	
	public void normalPlayBackStop() {
		gmsActivity.playbackStop();
	}
	
	protected void normalPlayBackStopForEditing() {
		gmsActivity.normalPlayBackToStopForEditing();
	}
	
	protected void playBackStop() {
		gmsActivity.managePlayBackStop();
	}
	
	protected void playBack() {
		gmsActivity.managePlayBack();
	}
	
	protected void finish() {
		gmsActivity.finish();
	}
	
	protected void setEditedMusicScoreFlag(boolean b) {
		gmsActivity.setEditedMusicScoreFlag(b);
	}
	
	protected void setSeekbarZero() {
		gmsActivity.setSeekbarZero();
	}
	
	protected void initChordsIdByChangedGenre() {
		gmsActivity.initChordsIdByChangedGenre();
	}
	
	protected void clearMixerUndoRedo() {
		gmsActivity.clearUndoRedoMixer();
	}
	
	protected void releaseMediaPlayer() {
		gmsActivity.releaseMediaPlayer();
	}
	
	protected File getMidiFile() {
		return gmsActivity.getMidiFile();
	}

	protected void setCurrentChordIdsToGenre(int[] currentChordIdsThumbUp) {
		gmsActivity.setCurrentChordIdsToGenre(currentChordIdsThumbUp);
	}
	
	/**
	 * This overload takes the three background colours as Strings, and the one below takes them as
	 * ints; each forwards to the matching activity method.
	 */
	protected void setStrokeRadiusBackgroundWithState(View v, int strokeWidth, int strokeColor, String topBackgroundColor, String middleBackgroundColor, String bottomBackgroundColor) {
		gmsActivity.setStrokeRadiusBackgroundWithState(v, strokeWidth, strokeColor, topBackgroundColor, middleBackgroundColor, bottomBackgroundColor);
	}
	
	protected void setResizeText(View v, int baseId, float textSize) {
		gmsActivity.setResizeText(v, baseId, textSize);
	}
	
	protected float getPxSizeByHeight(float value) {
		return gmsActivity.getPxSizeByHeight(value);
	}
	
	protected float getPxSizeByWidth(float value) {
		return gmsActivity.getPxSizeByWidth(value);
	}
	
	protected void setStrokeRadiusBackgroundWithState(View v, int strokeWidth, int strokeColor, int topBackgroundColor, int middleBackgroundColor, int bottomBackgroundColor) {
		gmsActivity.setStrokeRadiusBackgroundWithState(v, strokeWidth, strokeColor, topBackgroundColor, middleBackgroundColor, bottomBackgroundColor);
	}
	
	protected GradientDrawable getStrokeRadiusDrawableByNote5(int radius, int strokeWidth, int strokeColor) {
		return gmsActivity.getStrokeRadiusDrawableByNote5(radius, strokeWidth, strokeColor);
	}
	
	protected GradientDrawable getStrokeRadiusDrawableByNote5(int radius, String backgroundColor, int index) {
		return gmsActivity.getStrokeRadiusDrawableByNote5(radius, backgroundColor, index);
	}
	
	protected GradientDrawable getRadiusDrawable(int radius, String backgroundColor) {
		return gmsActivity.getRadiusDrawable(radius, backgroundColor);
	}
	
	protected int[] getCurrentChordIdsByGenre() {
		return gmsActivity.getCurrentChordIdsByGenre();
	}
	
	protected void setTextViewHeightMarginByIphone4Inch(View v, int baseHeight, int topMargin) {
		gmsActivity.setTextViewHeightMarginByIphone4Inch(v, baseHeight, topMargin);
	}
	
	protected void setResizeTextByIphone4Inch(View v, int baseId, float textSize) {
		gmsActivity.setResizeTextByIphone4Inch(v, baseId, textSize);
	}
	
	protected void setTextViewWidthMarginByIphone4Inch(int baseWidth, int leftMargin) {
		gmsActivity.setTextViewWidthMarginByIphone4Inch(baseWidth, leftMargin);
	}
	
	protected void setTextViewWidthMarginByIphone4Inch(View v, int baseWidth, int leftMargin) {
		gmsActivity.setTextViewWidthMarginByIphone4Inch(v, baseWidth, leftMargin);
	}
	
	protected int getWidthByIphone4Inch(int baseWidth) {
		return gmsActivity.getWidthByIphone4Inch(baseWidth);
	}
	
	protected boolean getEditedMusicScore() {
		return gmsActivity.getEditedMusicScore();
	}
	
	protected void setSongDaoDatas(SongDao songDao) {
		gmsActivity.setSongDaoDatas(songDao);
	}
	
	protected Object deepClone(Object source) {
		return gmsActivity.deepClone(source);
	}
}
