/*
 * Serializable holder of recording-session settings: amplitude heights, tempo, view width,
 * re-record bounds, merge offsets, volume slider positions and scale factors, latency values and
 * mute flags. It holds no logic, since each member is a plain getter or setter, so any rule
 * linking the fields is kept by callers. Because instances are Serializable, adding, removing or
 * retyping a field changes how previously saved objects are read back.
 */
package com.fensavio.record;

import java.io.Serializable;
import java.util.List;

public class LineInfoManager implements Serializable{
	/**
	 * Leaves every field at the default given in its declaration.
	 */
	public LineInfoManager() {

	}
	
	/**
	 * A fixed id lets saved instances still deserialize after compatible class changes; changing
	 * it makes earlier serialized objects unreadable.
	 */
	private static final long serialVersionUID = -2237799651284032931L;
	
	/**
	 * Held by reference with no copy: the setter keeps the caller's list and the getter hands back
	 * that same list, so edits on either side show here. It is null until set, and serializing
	 * needs the runtime list type to be Serializable, or writing fails with
	 * NotSerializableException.
	 */
	private List<Integer> amplitudeHeightList;
	private int recordBpm;
	private int lastREcordWaveViewWidth;
	/**
	 * Both re-record bounds start at -1, as does rerecordStartSamplingIndex, so a fresh object can
	 * be told apart from one whose values were set to zero or above.
	 */
	private int reRecordStart10MsIndex = -1;
	private int reRecordEnd10MsIndex = -1;
	private int maxiumEndMergeMs=0;
	private int recordCount=0;
	private long previousSubMs;
	private int rerecordStartSamplingIndex = -1;
	
	private int endMergeMs=0;
	private int startMergeMs=0;
	/**
	 * Both progress values start at 100, while the reduce factors below start at 0.4 and 1.5;
	 * nothing here derives one from the other.
	 */
	private int bgmVolumeProgress =100;
	private int voiceVolumeProgress =100;

	private float reduceBgmVolume =(float)0.4;
	private float reduceVoiceVolume =(float)1.5;
	
	/**
	 * Latency starts at -95 and its progress value at 405; the setters accept any int and neither
	 * field is recomputed from the other, so keeping them consistent is up to the caller.
	 */
	private int userControledLatency =-95;
	private int userControllLatencyProgress=405;
	private boolean muteBgmFlag=false;
	private boolean muteVocalFlag=false;
	
	public List<Integer> getAmplitudeHeightList() {
		return amplitudeHeightList;
	}
	public void setAmplitudeHeightList(List<Integer> amplitudeHeightList) {
		this.amplitudeHeightList = amplitudeHeightList;
	}
	public int getRecordBpm() {
		return recordBpm;
	}
	public void setRecordBpm(int recordBpm) {
		this.recordBpm = recordBpm;
	}
	public int getLastREcordWaveViewWidth() {
		return lastREcordWaveViewWidth;
	}
	public void setLastREcordWaveViewWidth(int lastREcordWaveViewWidth) {
		this.lastREcordWaveViewWidth = lastREcordWaveViewWidth;
	}

	public int getMaxiumEndMergeMs() {
		return maxiumEndMergeMs;
	}
	public void setMaxiumEndMergeMs(int maxiumEndMergeMs) {
		this.maxiumEndMergeMs = maxiumEndMergeMs;
	}

	public int getRecordCount() {
		return recordCount;
	}
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	public long getPreviousSubMs() {
		return previousSubMs;
	}
	public void setPreviousSubMs(long previousSubMs) {
		this.previousSubMs = previousSubMs;
	}
	public int getRerecordStartSamplingIndex() {
		return rerecordStartSamplingIndex;
	}
	public void setRerecordStartSamplingIndex(int rerecordStartSamplingIndex) {
		this.rerecordStartSamplingIndex = rerecordStartSamplingIndex;
	}
	public int getEndMergeMs() {
		return endMergeMs;
	}
	public void setEndMergeMs(int endMergeMs) {
		this.endMergeMs = endMergeMs;
	}
	public int getStartMergeMs() {
		return startMergeMs;
	}
	public void setStartMergeMs(int startMergeMs) {
		this.startMergeMs = startMergeMs;
	}
	public int getBgmVolumeProgress() {
		return bgmVolumeProgress;
	}
	public void setBgmVolumeProgress(int bgmVolumeProgress) {
		this.bgmVolumeProgress = bgmVolumeProgress;
	}
	public int getVoiceVolumeProgress() {
		return voiceVolumeProgress;
	}
	public void setVoiceVolumeProgress(int voiceVolumeProgress) {
		this.voiceVolumeProgress = voiceVolumeProgress;
	}
	public int getUserControledLatency() {
		return userControledLatency;
	}
	public void setUserControledLatency(int userControledLatency) {
		this.userControledLatency = userControledLatency;
	}
	public int getUserControllLatencyProgress() {
		return userControllLatencyProgress;
	}
	public void setUserControllLatencyProgress(int userControllLatencyProgress) {
		this.userControllLatencyProgress = userControllLatencyProgress;
	}
	public int getReRecordStart10MsIndex() {
		return reRecordStart10MsIndex;
	}
	public void setReRecordStart10MsIndex(int reRecordStart10MsIndex) {
		this.reRecordStart10MsIndex = reRecordStart10MsIndex;
	}
	public int getReRecordEnd10MsIndex() {
		return reRecordEnd10MsIndex;
	}
	public void setReRecordEnd10MsIndex(int reRecordEnd10MsIndex) {
		this.reRecordEnd10MsIndex = reRecordEnd10MsIndex;
	}
	public boolean isMuteBgmFlag() {
		return muteBgmFlag;
	}
	public void setMuteBgmFlag(boolean muteBgmFlag) {
		this.muteBgmFlag = muteBgmFlag;
	}
	public boolean isMuteVocalFlag() {
		return muteVocalFlag;
	}
	public void setMuteVocalFlag(boolean muteVocalFlag) {
		this.muteVocalFlag = muteVocalFlag;
	}
	public float getReduceBgmVolume() {
		return reduceBgmVolume;
	}
	public void setReduceBgmVolume(float reduceBgmVolume) {
		this.reduceBgmVolume = reduceBgmVolume;
	}
	public float getReduceVoiceVolume() {
		return reduceVoiceVolume;
	}
	public void setReduceVoiceVolume(float reduceVoiceVolume) {
		this.reduceVoiceVolume = reduceVoiceVolume;
	}
	
	

}
