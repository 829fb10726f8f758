/*
 * Abstract contract for loading a Soundbank from a file, stream or URL; subclasses report
 * unreadable content with InvalidMidiDataException and read failures with IOException.
 */
package com.fensavio.play.jp.kshoji.javax.sound.midi.spi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Soundbank;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

abstract public class SoundbankReader{
	abstract public Soundbank getSoundbank(File file) throws InvalidMidiDataException, IOException;

	abstract public Soundbank getSoundbank(InputStream inputStream) throws InvalidMidiDataException, IOException;

	abstract public Soundbank getSoundbank(URL url) throws InvalidMidiDataException, IOException;
}
