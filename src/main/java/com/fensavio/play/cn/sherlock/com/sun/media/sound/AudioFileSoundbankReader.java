/*
 * Wraps a plain audio file as a soundbank holding one instrument, whose single performer plays the
 * whole sample through one wavetable oscillator. The URL and stream routes decode into an
 * AudioInputStream and copy its bytes into memory. The File route only checks the format and
 * points the oscillator at the file's bytes. Audio that can't be read mostly yields null rather
 * than an exception, so a caller can move on to another reader.
 */
package com.fensavio.play.cn.sherlock.com.sun.media.sound;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Soundbank;
import com.fensavio.play.jp.kshoji.javax.sound.midi.spi.SoundbankReader;
import com.sun.media.sound.ModelByteBuffer;
import com.sun.media.sound.ModelByteBufferWavetable;
import com.sun.media.sound.ModelPerformer;
import com.sun.media.sound.SimpleInstrument;
import com.sun.media.sound.SimpleSoundbank;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Soundbank reader for audio files.
 *
 *
 */
public class AudioFileSoundbankReader extends SoundbankReader {


    @Override
    public Soundbank getSoundbank(URL url)
            throws InvalidMidiDataException, IOException {
        try {
            AudioInputStream ais = AudioSystem.getAudioInputStream(url);
            Soundbank sbk = getSoundbank(ais);
            ais.close();
            return sbk;
        } catch (UnsupportedAudioFileException | IOException e) {
            return null;
        }
    }

    @Override
    public Soundbank getSoundbank(InputStream stream)
            throws InvalidMidiDataException, IOException {
        // The mark lets reset return the stream to its start for another reader when no soundbank
        // results; it holds only while at most 512 bytes are read.
        stream.mark(512);
        try {
            Soundbank sbk = getSoundbank(AudioSystem.getAudioInputStream(stream));
            if (sbk != null)
                return sbk;
        } catch (UnsupportedAudioFileException | IOException e) {
        }
        stream.reset();
        return null;
    }

    public Soundbank getSoundbank(AudioInputStream ais)
            throws InvalidMidiDataException, IOException {
        try {
            byte[] buffer;
            // With the length unknown, reads go in chunks rounded down to whole frames: with
            // 6-byte frames, 1024 becomes 1020.
            if (ais.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] tmp = new byte[1024];
                tmp = new byte[tmp.length - (tmp.length % ais.getFormat().getFrameSize())];
                int read;
                while ((read = ais.read(tmp)) != -1)
                    baos.write(tmp, 0, read);
                ais.close();
                buffer = baos.toByteArray();
            } else {
                // With the length known, frames times frame size gives the byte count, read in one
                // go by readFully.
                buffer = new byte[(int) (ais.getFrameLength() * ais.getFormat().getFrameSize())];
                new DataInputStream(ais).readFully(buffer);
            }
            ModelByteBufferWavetable osc = new ModelByteBufferWavetable(new ModelByteBuffer(buffer), ais.getFormat(), -4800);
            ModelPerformer performer = new ModelPerformer();
            performer.getOscillators().add(osc);
            SimpleSoundbank sbk = new SimpleSoundbank();
            SimpleInstrument ins = new SimpleInstrument();
            ins.add(performer);
            sbk.addInstrument(ins);
            return sbk;
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Soundbank getSoundbank(File file)
            throws InvalidMidiDataException, IOException {
        try {
            // The stream is opened only to confirm a supported audio format and is closed at once.
            // The oscillator then covers the whole file from offset 0, header included, with no
            // format argument.
            AudioInputStream ais = AudioSystem.getAudioInputStream(file);
            ais.close();
            ModelByteBufferWavetable osc = new ModelByteBufferWavetable(new ModelByteBuffer(file, (long) 0, file.length()), -4800);

            ModelPerformer performer = new ModelPerformer();
            performer.getOscillators().add(osc);
            SimpleSoundbank sbk = new SimpleSoundbank();
            SimpleInstrument ins = new SimpleInstrument();
            ins.add(performer);
            sbk.addInstrument(ins);

            return sbk;
        } catch (UnsupportedAudioFileException | IOException exc) {
            return null;
        }
    }

}
