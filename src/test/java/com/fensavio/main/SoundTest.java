package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fensavio.stubs.DownloadServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** J9 (play from the song list), J10 (editor play), J11 (genre panel), J12 (mixer panel) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @BeforeClass
    public static void startDownloadServer() throws Exception {
        SettingsTest.startDownloadServer();
    }

    static String album(int genreCode) {
        return EditorTest.ALBUM.replace("\"genreCode\":1", "\"genreCode\":" + genreCode);
    }

    static void idleFor(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    @Test
    public void playFromTheSongList() throws Exception {
        StartAndLibraryTest.writeAsData(album(4)); // BALLAD
        LibraryActivity library = StartAndLibraryTest.launch();
        AlbumsTest.tapCover(library, 0);
        RecyclerView rows = AlbumsTest.rows(library);
        rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.playback).performClick();
        SettingsTest.waitFor(ItemAdapter::isPlayingSong);
        File[] wavs = new File(library.getFilesDir(), "ss").listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, wavs.length);
        // a bar of intro and 3 bars at 100 bpm (2.4 s a bar), then 1.5 s of tail
        long frames = javax.sound.sampled.AudioSystem.getAudioFileFormat(wavs[0]).getFrameLength();
        assertEquals(44100 * 11.1, frames, 44100 * 0.05);
    }
}
