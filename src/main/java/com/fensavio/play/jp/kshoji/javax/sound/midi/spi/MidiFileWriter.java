/*
 * Abstract contract for writing a Sequence as a MIDI file of a chosen type. The two support checks
 * are worked out from the type lists that subclasses report, one for all sequences and one for a
 * given sequence.
 */
package com.fensavio.play.jp.kshoji.javax.sound.midi.spi;

import javax.sound.midi.Sequence;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

abstract public class MidiFileWriter{
	abstract public int[] getMidiFileTypes();

	abstract public int[] getMidiFileTypes(Sequence sequence);

	abstract public int write(Sequence sequence, int type, File file) throws IOException;

	abstract public int write(Sequence sequence, int type, OutputStream outputStream) throws IOException;

	public boolean isFileTypeSupported(int fileType){
		for(int type : getMidiFileTypes()){
			if(fileType == type){
				return true;
			}
		}

		return false;
	}

	/**
	 * Same linear scan as the overload above, but over the types reported for this sequence; an
	 * empty array gives false.
	 */
	public boolean isFileTypeSupported(int fileType, Sequence sequence){
		for(int type : getMidiFileTypes(sequence)){
			if(fileType == type){
				return true;
			}
		}

		return false;
	}
}
