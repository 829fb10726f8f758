/*
 * Holds one song's settings and content as a serializable value with a getter and setter per
 * field, plus isEqualsSongDao, which decides whether two songs match in tempo, metre, key, genre,
 * lyrics, chords, clef and track settings. That comparison reads the other song's fields directly
 * and relaxes several checks by genre code, so swapping receiver and argument can change the
 * answer. UserClient sends the whole object as JSON built by Gson, so field names are the keys the
 * server receives.
 */
package com.fensavio.client;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class SongDao implements Serializable {
	/**
	 * Java serialization checks this number, so keeping it lets instances written before a
	 * compatible field change still be read, and changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 4800650924549720488L;

	private int uid;
	private int aid;
	private int sid;
	private int songtype = 1;
	private String songName;
	private int bpm;
	private int genreCode;
	private int keysignature;
	private int ordering;
	private int playTime;// 전체 재생시간
	private int tsUpper; // timesignature높은값
	private int tsLower; // timesignature낮은값
	private String recordingFileName;
	private int revision;
	private String pNdNannexString = null;
	private String lyricString = "";
	private String chordString = "";
	private int midiRealTimePlayTime; // 미디 실제 연주타임
	/**
	 * Starts at 2, the one clef value that isEqualsSongDao accepts on the argument song whatever
	 * the receiver holds.
	 */
	private int clefValue = 2;// 음자리표
	private int[] getChordIds = new int[0];
	private int alternativeNumber;
	private Map<Integer, TrackInfo> trackInfoMap; // 트랙정보
	private String songWriter = "";
	private long regdateValue;
	private String songImagePath; // 이미지 패스
	private int lock = 0; // 잠금상태 여부
	private int pdVer = -1;

	public SongDao() {
	}

	/**
	 * Returns false at the first check that fails and true if none does. Identity and bookkeeping
	 * fields (uid, aid, sid, name, ordering, play times, revision, writer, regdateValue, image,
	 * lock, pdVer) and chordString are never read, so songs that differ only there count as equal.
	 * The argument must be non-null, since its fields are read without a check.
	 */
	public boolean isEqualsSongDao(SongDao checkSong) {
		if (tsLower != checkSong.tsLower)
			return false;
		if (tsUpper != checkSong.tsUpper)
			return false;
		if (songtype != checkSong.songtype)
			return false;
		if (bpm != checkSong.bpm)
			return false;
		if (genreCode != checkSong.genreCode)
			return false;
		if (keysignature != checkSong.keysignature)
			return false;
		// A null on the receiver skips this check, while a null on the argument against a non-null
		// receiver fails it.
		if (pNdNannexString != null) {
			if (!pNdNannexString.equals(checkSong.pNdNannexString))
				return false;
		}
		if (lyricString != null) {
			if (!lyricString.equals(checkSong.lyricString))
				return false;
		}
		// chordString
		if (genreCode != 1
				&& checkSong.genreCode != 1) {
			// The chord check runs only when neither song has genre code 1 and both arrays are
			// non-null; a null array stored through the setter skips it.
			if (getChordIds != null && checkSong.getChordIds != null
					&& getChordIds.length != checkSong.getChordIds.length) {
				// Unequal lengths fail unless either song has genre code 2: receiver genre 3 with
				// ids [1,2] against genre 2 with [1,2,3] passes, while both genre 3 fails.
				if (genreCode == 2
						|| checkSong.genreCode == 2)
					;
				else
					return false;
			} else if (getChordIds != null && checkSong.getChordIds != null) {
				// Equal lengths are compared element by element in order, with no genre-2
				// exemption, so [1,2] against [2,1] fails.
				for (int i = 0; i < getChordIds.length; i++) {
					if (getChordIds[i] != checkSong.getChordIds[i])
						return false;
				}
			}
		}

		// 음자리표
		if (clefValue != checkSong.clefValue) {
			// Different clefs fail only when the argument holds something other than 2: receiver 1
			// against argument 2 passes, receiver 2 against argument 1 fails.
			if (checkSong.clefValue != 2)
				return false;

		}

		// alternativeNumber
		if (genreCode != 1
				&& checkSong.genreCode != 1
				&& alternativeNumber != checkSong.alternativeNumber)
		{
			// Reached only when neither genre is 1 and the numbers differ; genre code 2 on either
			// song lets it pass, as with chord lengths.
			if (genreCode == 2
					|| checkSong.genreCode == 2)
				;
			else
				return false;
		}

		// With both maps present they must have the same size and, key by key, the same instrument
		// number, solo status and volume; a key missing from the argument fails, e.g. keys {0,1}
		// against {0,2}.
		if (trackInfoMap != null && checkSong.trackInfoMap != null) {
			if (trackInfoMap.size() != checkSong.trackInfoMap.size()) {
				return false;
			} else {
				for (Map.Entry<Integer, TrackInfo> entry : trackInfoMap.entrySet()) {
					TrackInfo thisTrackInfo = entry.getValue();
					TrackInfo thatTrackInfo = checkSong.trackInfoMap.get(entry.getKey());
					if (thatTrackInfo == null) {
						return false;
					} else if (thisTrackInfo.getSelectedInstNumber() != thatTrackInfo.getSelectedInstNumber()) {
						return false;
					} else if (thisTrackInfo.getSoloStatus() != thatTrackInfo.getSoloStatus()) {
						return false;
					} else if (thisTrackInfo.getVolume() != thatTrackInfo.getVolume()) {
						return false;
					}
				}
			}
		} else if (genreCode != 1
				&& checkSong.genreCode != 1) {
			// With a map missing on either side, only a receiver holding a map against an argument
			// of the same genre without one fails; the reverse, or different genres, passes.
			if (genreCode == checkSong.genreCode && trackInfoMap != null && checkSong.trackInfoMap == null)
				return false;
		}

		return true;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getAid() {
		return aid;
	}

	public void setAid(int aid) {
		this.aid = aid;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getSongtype() {
		return songtype;
	}

	public void setSongtype(int songtype) {
		this.songtype = songtype;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public int getBpm() {
		return bpm;
	}

	public void setBpm(int bpm) {
		this.bpm = bpm;
	}

	public int getGenreCode() {
		return genreCode;
	}

	public void setGenreCode(int genreCode) {
		this.genreCode = genreCode;
	}

	public int getKeySignature() {
		return keysignature;
	}

	public void setKeySignature(int keysignature) {
		this.keysignature = keysignature;
	}

	public int getOrdering() {
		return ordering;
	}

	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}

	public int getPlayTime() {
		return playTime;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	public int getTsUpper() {
		return tsUpper;
	}

	public void setTsUpper(int tsUpper) {
		this.tsUpper = tsUpper;
	}

	public int getTsLower() {
		return tsLower;
	}

	public void setTsLower(int tsLower) {
		this.tsLower = tsLower;
	}

	public String getRecordingFileName() {
		return recordingFileName;
	}

	public void setRecordingFileName(String recordingFileName) {
		this.recordingFileName = recordingFileName;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getpNdNannexString() {
		return pNdNannexString;
	}

	public void setpNdNannexString(String pNdNannexString) {
		this.pNdNannexString = pNdNannexString;
	}

	public String getLyricString() {
		return lyricString;
	}

	public void setLyricString(String lyricString) {
		this.lyricString = lyricString;
	}

	public String getChordString() {
		return chordString;
	}

	public void setChordString(String chordString) {
		this.chordString = chordString;
	}

	public int getMidiRealTimePlayTime() {
		return midiRealTimePlayTime;
	}

	public void setMidiRealTimePlayTime(int midiRealTimePlayTime) {
		this.midiRealTimePlayTime = midiRealTimePlayTime;
	}

	public int getClefValue() {
		return clefValue;
	}

	public void setClefValue(int clefValue) {
		this.clefValue = clefValue;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this song; only a null
	 * field is replaced, by a fresh empty array.
	 */
	public int[] getGetChordIds() {
		if (getChordIds == null)
			return new int[0];
		return getChordIds;
	}

	public void setGetChordIds(int[] getChordIds) {
		this.getChordIds = getChordIds;
	}

	public int getAlternativeNumber() {
		return alternativeNumber;
	}

	public void setAlternativeNumber(int alternativeNumber) {
		this.alternativeNumber = alternativeNumber;
	}

	public Map<Integer, TrackInfo> getTrackInfoMap() {
		return trackInfoMap;
	}

	public void setTrackInfoMap(Map<Integer, TrackInfo> trackInfoMap) {
		this.trackInfoMap = trackInfoMap;
	}

	public String getSongWriter() {
		return songWriter;
	}

	public void setSongWriter(String songWriter) {
		this.songWriter = songWriter;
	}

	public long getRegdateValue() {
		return regdateValue;
	}

	public void setRegdateValue(long regdateValue) {
		this.regdateValue = regdateValue;
	}

	public String getSongImagePath() {
		return songImagePath;
	}

	public void setSongImagePath(String songImagePath) {
		this.songImagePath = songImagePath;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public int getPdVer() {
		return pdVer;
	}

	public void setPdVer(int pdVer) {
		this.pdVer = pdVer;
	}
}
