/*
 * Abstract contract for parsing MIDI files from a file, stream or URL, either into the file's
 * format details alone or into a full Sequence. Each method may throw InvalidMidiDataException
 * when the content cannot be parsed, and IOException when reading fails, so callers handle both
 * for every source.
 */
package com.fensavio.play.jp.kshoji.javax.sound.midi.spi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.Sequence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

abstract public class MidiFileReader{
	abstract public MidiFileFormat getMidiFileFormat(File file) throws InvalidMidiDataException, IOException;

	abstract public MidiFileFormat getMidiFileFormat(InputStream inputStream) throws InvalidMidiDataException, IOException;

	abstract public MidiFileFormat getMidiFileFormat(URL url) throws InvalidMidiDataException, IOException;

	abstract public Sequence getSequence(File file) throws InvalidMidiDataException, IOException;

	abstract public Sequence getSequence(InputStream inputStream) throws InvalidMidiDataException, IOException;

	abstract public Sequence getSequence(URL url) throws InvalidMidiDataException, IOException;
}
