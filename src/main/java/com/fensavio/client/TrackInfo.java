/*
 * Holds one track's instrument choice, volume, solo state and ordering as a serializable value,
 * kept in SongDao's track map and sent with the song as JSON.
 */
package com.fensavio.client;

import java.io.Serializable;

public class TrackInfo implements Serializable {

	/**
	 * Java serialization checks this number against stored instances of this class.
	 */
	private static final long serialVersionUID = 1600657924519721487L;
	private String instrumentName;
	/**
	 * Both -1 until set; isEqualsSongDao compares these two and soloStatus between songs, but
	 * never the name or the two order fields.
	 */
	private int selectedInstNumber = -1;
	private int volume = -1;
	private int soloStatus = 0;
	private int instrumentOrder;
	private int instrumentNumberOrder;

	public String getInstrumentName() {
		return instrumentName;
	}

	public void setInstrumentName(String instrumentName) {
		this.instrumentName = instrumentName;
	}

	public int getSelectedInstNumber() {
		return selectedInstNumber;
	}

	public void setSelectedInstNumber(int selectedInstNumber) {
		this.selectedInstNumber = selectedInstNumber;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getSoloStatus() {
		return soloStatus;
	}

	public void setSoloStatus(int soloStatus) {
		this.soloStatus = soloStatus;
	}

	public int getInstrumentOrder() {
		return instrumentOrder;
	}

	public void setInstrumentOrder(int instrumentOrder) {
		this.instrumentOrder = instrumentOrder;
	}

	public int getInstrumentNumberOrder() {
		return instrumentNumberOrder;
	}

	public void setInstrumentNumberOrder(int instrumentNumberOrder) {
		this.instrumentNumberOrder = instrumentNumberOrder;
	}
}
