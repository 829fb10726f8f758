/*
 * Stands in for the device's media player (android.media.MediaPlayer), which the host lacks:
 * Robolectric's shadow player (its position moves with the clock while it plays), told the length
 * of the MIDI or WAV file it is given, read from the file itself.
 */
package com.fensavio.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowMediaFilePlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        know(DataSource.toDataSource(fd, offset, length), ShadowMediaFileRetriever.read(fd));
        super.setDataSource(fd, offset, length);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        know(DataSource.toDataSource(path), ShadowMediaFileRetriever.read(new File(path)));
        super.setDataSource(path);
    }

    private static void know(DataSource source, byte[] content) {
        // Robolectric's shadow player throws on a source it has no media info for. This gives it
        // one with the file's own length, unless one was added already.
        if (getMediaInfo(source) == null && content != null) {
            long ms = ShadowMediaFileRetriever.durationMs(content);
            if (ms >= 0) {
                addMediaInfo(source, new MediaInfo((int) ms, 0));
            }
        }
    }
}
