/*
 * Stands in for the device's media metadata reader (android.media.MediaMetadataRetriever), which the
 * host lacks: Robolectric's shadow, and where it knows no duration, the length of a MIDI or WAV file
 * read from the file itself (the app asks the length of the MIDI files it makes).
 */
package com.fensavio.stubs;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaFileRetriever extends ShadowMediaMetadataRetriever {
    private byte[] content;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        content = read(new File(path));
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        content = read(fd);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        // Robolectric's shadow returns only metadata added for the source. When it has no
        // duration, this reads one from the file's MIDI or sampled-sound bytes.
        if (value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && content != null) {
            long ms = durationMs(content);
            return ms < 0 ? null : String.valueOf(ms);
        }
        return value;
    }

    static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] read(FileDescriptor fd) {
        try {
            // not closed: the descriptor belongs to the caller
            return new FileInputStream(fd).readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    /** The length in ms of a Standard MIDI File or a sampled sound file, -1 if it is neither. */
    static long durationMs(byte[] content) {
        try {
            return MidiSystem.getSequence(new ByteArrayInputStream(content)).getMicrosecondLength() / 1000;
        } catch (Exception notMidi) {
            try (InputStream in = new BufferedInputStream(new ByteArrayInputStream(content))) {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
                return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
