/*
 * Builds a Standard MIDI File in memory from int lists. initMidiEssentialInforamtion must run
 * first: it creates the track list and fills the header chunk and the fixed tempo, key signature,
 * time signature and end-of-track events. Each addTrackBytes call stores one track's event bytes
 * and patches the format and track count in the header. getMusicMidiBytes then lays out the header
 * and, for each track, a track chunk that repeats the shared meta events around that track's
 * bytes. getMidiFile writes that result to disk.
 */
package com.fensavio.lib.utils.midi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MidiFileCreator {

	// int[] -> byte[]
	private byte[] arraysToByteArray(int[] arrays) {
		if (arrays == null) {
			return null;
		}
		final int arraysSize = arrays.length;

		final byte result[] = new byte[arraysSize];
		for (int i = 0; i < arraysSize; i++) {
			// The cast keeps only the low 8 bits, so a value such as 255 is stored as the byte
			// 0xFF (-1 in Java).
			result[i] = (byte) arrays[i];
		}
		return result;
	}

	// List<Integer> -> byte[]
	private byte[] arraysToByteArray(List<Integer> arrays) {
		if (arrays == null) {
			return null;
		}
		final int arraysSize = arrays.size();

		final byte result[] = new byte[arraysSize];
		for (int i = 0; i < arraysSize; i++) {
			result[i] = (byte) arrays.get(i).intValue();
		}
		return result;
	}

	/**
	 * Init fills these lists by appending, and changeBPM and addTrackBytes later overwrite fixed
	 * positions in them, so init must run before either one.
	 */
	private List<Integer> headers = new ArrayList<Integer>();
	private List<Integer> trackHeaders = new ArrayList<Integer>();
	private List<Integer> tempoEvents = new ArrayList<Integer>();
	private List<Integer> keySigEvents = new ArrayList<Integer>();
	private List<Integer> timeSigEvents = new ArrayList<Integer>();
	private List<Integer> endOfTracks = new ArrayList<Integer>();
	/**
	 * Null until init runs, so calling addTrackBytes or getMusicMidiBytes before init throws a
	 * NullPointerException.
	 */
	private List<int[]> trackBytesList;
	/**
	 * Stays 0 while there is one track and becomes 1 once a second track is added.
	 */
	private int midiFormat = 0;
	private int numberOfTracks = 0;

	public void changeBPM(int inputBpm) {
		double oneMicroSecond = 1000000;
		double defaultBpm = 60;
		// Tempo is microseconds per quarter note: 120 bpm gives 1000000 * 60/120 = 500000, split
		// into 7, 161, 32 (7*65536 + 161*256 + 32), which are the default bytes init writes before
		// it calls this.
		double resultMicroSecond = oneMicroSecond
				* (defaultBpm / (double) inputBpm);

		int high = (int) (resultMicroSecond / 65536);
		int tempMiddle = (int) (resultMicroSecond - 65536 * high);
		int middle = tempMiddle / 256;
		int low = tempMiddle - (middle * 256);

		// This apply for every bpm change
		if (tempoEvents != null) {
			// Indexes 4 to 6 are the three tempo data bytes that follow the first four entries, so
			// the list must already have been filled by init.
			tempoEvents.set(4, high);
			tempoEvents.set(5, middle);
			tempoEvents.set(6, low);
		}
	}

	public void initMidiEssentialInforamtion(int bpm, int quarterDurationTime) {
		// Make track
		trackBytesList = new ArrayList<int[]>();

		// Format - MTHD~~~~
		headers.add(77);
		headers.add(84);
		headers.add(104);
		headers.add(100);
		headers.add(0);
		headers.add(0);
		headers.add(0);
		headers.add(6);
		headers.add(0);
		headers.add(midiFormat);
		headers.add(0);
		headers.add(numberOfTracks);

		// Division: ticks per quarter note
		if (quarterDurationTime < 256) {
			headers.add(0);
			headers.add(quarterDurationTime);
		} else if (quarterDurationTime < 256 * 256) {
			int high = quarterDurationTime / 256;
			int low = quarterDurationTime - high * 256;
			headers.add(high);
			headers.add(low);
		} else {
			headers.add(0x00);
			headers.add(0x20);
		}

		// Chunk - MTrk
		trackHeaders.add(77);
		trackHeaders.add(84);
		trackHeaders.add(114);
		trackHeaders.add(107);

		// Tempo meta event
		tempoEvents.add(0);
		tempoEvents.add(255);
		tempoEvents.add(81);
		tempoEvents.add(3);
		tempoEvents.add(7);
		tempoEvents.add(161);
		tempoEvents.add(32);

		keySigEvents.add(0);
		keySigEvents.add(255);
		keySigEvents.add(89);
		keySigEvents.add(2);
		keySigEvents.add(0);
		keySigEvents.add(0);

		timeSigEvents.add(0);
		timeSigEvents.add(255);
		timeSigEvents.add(88);
		timeSigEvents.add(04);
		timeSigEvents.add(04);
		timeSigEvents.add(02);
		timeSigEvents.add(48);
		timeSigEvents.add(8);

		// End of track
		endOfTracks.add(0);
		endOfTracks.add(255);
		endOfTracks.add(47);
		endOfTracks.add(0);

		// Every bpm change.
		changeBPM(bpm);
	}

	public void addTrackBytes(int[] trackBytes) {
		trackBytesList.add(trackBytes);
		if (trackBytesList != null) {
			// Format - MTHD~~~~
			if (trackBytesList.size() > 1) {
				if (midiFormat != 1) {
					midiFormat = 1;
					headers.set(9, midiFormat);
				}
			}
			numberOfTracks = trackBytesList.size();
			headers.set(11, numberOfTracks);
		}
	}
	
	public List<int[]> getTrackBytesList(){
		return trackBytesList;
	}
	
	public int[] getTrackBytesListAt(int index){
		return trackBytesList.get(index);
	}

	private void writeTrackBytes(FileOutputStream fos, int[] trackBytes)
			throws IOException {
		fos.write(arraysToByteArray(trackHeaders));

		// The length counts the shared meta events plus this track's bytes; only its two low bytes
		// are computed, and the upper two are written as zero.
		int trackLength = tempoEvents.size() + keySigEvents.size()
				+ timeSigEvents.size() + endOfTracks.size()
				+ trackBytes.length;
		int high, low;
		high = trackLength / 256;
		low = trackLength - (high * 256);

		fos.write(0x00);
		fos.write(0x00);
		fos.write((byte) high);
		fos.write((byte) low);

		fos.write(arraysToByteArray(tempoEvents));
		fos.write(arraysToByteArray(keySigEvents));
		fos.write(arraysToByteArray(timeSigEvents));
		fos.write(arraysToByteArray(trackBytes));
		fos.write(arraysToByteArray(endOfTracks));
	}

	public byte[] getMusicMidiBytes() {
		
		List<byte[]> addByteList = new ArrayList<byte[]>();
		
		// Headers(), add headers
		byte[] headerbytes = arraysToByteArray(headers);
		addByteList.add(headerbytes);
		
		// MTrk, add trackheader
		for(int[] trackBytes : trackBytesList){
			addByteList.add(arraysToByteArray(trackHeaders));
			
			// On addition all track bytes and them set high and low and add them
			int trackLength = tempoEvents.size() + keySigEvents.size()
					+ timeSigEvents.size() + endOfTracks.size()
					+ trackBytes.length;
			int high, low;
			high = trackLength / 256;
			low = trackLength - (high * 256);
			
			byte[] highAndLow = {(byte) (trackLength >>> 24), (byte) (trackLength >>> 16), (byte) high, (byte) low};
			addByteList.add(highAndLow);
			
			// For every tracks, all of followings should be added.
			addByteList.add(arraysToByteArray(tempoEvents));
			addByteList.add(arraysToByteArray(keySigEvents));
			addByteList.add(arraysToByteArray(timeSigEvents));
			addByteList.add(arraysToByteArray(trackBytes));
			addByteList.add(arraysToByteArray(endOfTracks));
		}
		
		// length of complete byte array
		int totalBytesLength = 0;
		// The first pass sizes the output and the second copies each piece in order, so the result
		// is the header followed by the tracks in the order they were added.
		for(int i = 0 ; i < addByteList.size() ; i++)
			totalBytesLength += addByteList.get(i).length;
		
		// On making array of midi bytes and to make creation pf midi be simple, it use int and at the end it changes to byte array.
		byte[] returnCompletedMidiBytes = new byte[totalBytesLength];
		int returnMidiBytesIndex = 0;
		
		for(int i = 0 ; i < addByteList.size() ; i++)
		{
			for(int k = 0 ; k < addByteList.get(i).length ; k++){
				returnCompletedMidiBytes[returnMidiBytesIndex++] = addByteList.get(i)[k];
			}
		}
		
		return returnCompletedMidiBytes;
	}

	public File getMidiFile(String dir, String filename) throws IOException {
		// The .mid suffix is always added, and FileOutputStream replaces any existing file of that
		// name.
		File file = new File(dir, filename + ".mid"); // filename
		FileOutputStream fos = new FileOutputStream(file);
		
		byte returnCompletedMidiBytes [] = getMusicMidiBytes();
		
		fos.write(returnCompletedMidiBytes);
		fos.close();
		return file;
	}
}
