/*
 * Abstract serializable base for drawn score elements. It holds the layout box (start x/y, width,
 * height, end x including trailing space), selection and touch flags with their own selected
 * origin, playback pitch, duration and a start/end play-duration range, tie and dot data, and the
 * owning measure view. Lyrics are kept in an attached PitchAndDuration, not in this object.
 * getLyrics, setLyrics and both DB serializers work through that object, so until
 * setPitchAndDurationAnnexLyrics is called they return empty strings or do nothing.
 */
package com.fensavio.musicscore;

import com.fensavio.main.GMSScoreFragment;
import com.fensavio.record.PitchAndDuration;

import java.io.Serializable;

public abstract class MusicalDrawUIElementABS implements Serializable{

	protected Type type; // note, rest, bar 등 요소 종류
	protected float space = 0;

	protected int start_x = 0;

	protected int start_y = 0;

	protected int width = 0;

	protected int height = 0;

	protected int end_x_with_space = 0;

	protected int tieType = 0;

	protected int countOfDot = 0;
	
	// 한 음표 안에서 playduration
	protected int playDuration;

	protected LinePoint tieLinePoint;

	public void setType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public float getSpace() {
		return space;
	}

	public void setSpace(float space) {
		this.space = space;
	}

	public int getStart_x() {
		return start_x;
	}

	public void setStart_x(int start_x) {
		this.start_x = start_x;
	}

	public int getStart_y() {
		return start_y;
	}

	public void setStart_y(int start_y) {
		this.start_y = start_y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getEnd_x_with_space() {
		return end_x_with_space;
	}

	public void setEnd_x_with_space(int end_x_with_space) {
		this.end_x_with_space = end_x_with_space;
	}

	public int getTieType() {
		return tieType;
	}

	public LinePoint getTieLinePoint() {
		return tieLinePoint;
	}

	public void setTieLinePoint(LinePoint tieLinePoint) {
		this.tieLinePoint = tieLinePoint;
	}

	public int getCountOfDot() {
		return countOfDot;
	}

	public void setCountOfDot(int countOfDot) {
		this.countOfDot = countOfDot;
	}

	protected boolean isSelected;

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	protected int endPlayDuration;
	protected int startPlayDuration;

	public void setPlayDurationBoundary(int start, int end) {
		this.startPlayDuration = start;
		this.endPlayDuration = end;
	}

	/**
	 * Returns a new two-element array on each call, with index 0 the start and index 1 the end
	 * given to setPlayDurationBoundary, so changing it does not change this element.
	 */
	public int[] getPlayDurationBoundary() {
		return new int[] { startPlayDuration, endPlayDuration };
	}

	protected GMSScoreFragment.OneMeasureView parentOneMeasureView;

	public void setParentOneMeasureView(
			GMSScoreFragment.OneMeasureView parentOneMeasureView) {
		this.parentOneMeasureView = parentOneMeasureView;
	}

	public GMSScoreFragment.OneMeasureView getParentOneMeasureView() {
		return parentOneMeasureView;
	}

	protected float selectedStartX;

	public float getSelectedStartX() {
		return selectedStartX;
	}
	
	/**
	 * The selected right edge is selectedStartX plus the layout width, so it follows the selected
	 * origin, not start_x.
	 */
	public float getSelectedEndX() {
		return selectedStartX + width;
	}

	public void setSelectedStartX(float selectedStartX) {
		this.selectedStartX = selectedStartX;
	}

	protected float selectedStartY;

	public float getSelectedStartY() {
		return selectedStartY;
	}

	public void setSelectedStartY(float selectedStartY) {
		this.selectedStartY = selectedStartY;
	}

	protected int playPitch;

	public int getPlayPitch() {
		return playPitch;
	}

	public void setPlayPitch(int playPitch) {
		this.playPitch = playPitch;
	}

	public int getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(int playDuration) {
		this.playDuration = playDuration;
	}

	public void setTieType(int tieType) {
		this.tieType = tieType;
	}

	protected boolean isSelectedAndTouched;

	public boolean isSelectedAndTouched() {
		return isSelectedAndTouched;
	}

	public void setSelectedAndTouched(boolean isSelectedAndTouched) {
		this.isSelectedAndTouched = isSelectedAndTouched;
	}

	protected String lyrics = "";
	protected PitchAndDuration pitchAndDurationAnnexLyrics; // 가사

	/***
	 * @return 가사, 빈 가사 표시 "§"가 들어 있으면 ""
	 */
	public String getLyrics() {
		// Any "§" in the stored lyric, which is the empty-lyric marker, makes the result "". A
		// null stored lyric is passed back as null, and a missing attached object gives "".
		if (pitchAndDurationAnnexLyrics != null) {
			String tmp_lyrics = pitchAndDurationAnnexLyrics.getLyrics();
			if (tmp_lyrics != null && tmp_lyrics.contains("§")) {
				return "";
			}
			else {
				return pitchAndDurationAnnexLyrics.getLyrics();
			}
		}

		return "";
	}

	public void setLyrics(String lyrics) {
		if (this.pitchAndDurationAnnexLyrics != null)
			this.pitchAndDurationAnnexLyrics.setLyrics(lyrics);
	}

	public PitchAndDuration getPitchAndDurationAnnexLyrics() {
		return pitchAndDurationAnnexLyrics;
	}

	public void setPitchAndDurationAnnexLyrics(
			PitchAndDuration pitchAndDurationAnnexLyrics) {
		this.pitchAndDurationAnnexLyrics = pitchAndDurationAnnexLyrics;
	}

	public String getPNDALStringToSaveDB() {
		// Nothing is written when there is no attached object or its duration is zero or less.
		if (pitchAndDurationAnnexLyrics != null
				&& pitchAndDurationAnnexLyrics.getDuration() > 0) {

			// Divides the duration by 30 (the 64th-note value), shifts it above the low eight bits
			// and ORs in the pitch. For duration 480 and pitch 60 this is 16 << 8 | 60 = 4156,
			// saved as "0x103c". Integer division drops any remainder, so duration 15 packs as 0.
			String duration = Integer.toHexString(pitchAndDurationAnnexLyrics
					.getDuration() / 30 << 8 | pitchAndDurationAnnexLyrics.getPitch());
			return "0x" + duration;
		}
		return "";
	}

	public String getLyricsToSaveDB() {

		if (pitchAndDurationAnnexLyrics != null) {
			String lyrics = pitchAndDurationAnnexLyrics.getLyrics();
			if (lyrics != null) {
				// Quotes, pipes and "§" are stripped because the saved form uses "|" as its prefix
				// and "§" as the empty marker. A null result, the text "null" or an empty result
				// after stripping is saved as "|§", otherwise "|" plus the text, so "a|b" becomes
				// "|ab".
				lyrics = lyrics.replaceAll("\"", "");
				lyrics = lyrics.replaceAll("\\|", "");
				lyrics = lyrics.replaceAll("§", "");
			}

			return "null".equals(lyrics) || lyrics == null || "".equals(lyrics) ? "|§"
					: "|" + lyrics;
		}
		return "";
	}

}
