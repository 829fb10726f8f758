/*
 * Drives the recorder end to end: it opens the recorder from the library, starts a take, feeds a
 * synthesized WAV as the microphone input, saves, and checks the notes packed into the saved song.
 * wav builds the audio and run advances the wall clock and the main looper together while drawing
 * the window. hum points the input at a WAV and restarts native capture, and record chains these
 * steps and waits for the editor's Intent. The "mic.wav" system property is process-wide state, so
 * it is cleared after every test to keep a later test from hearing an old file.
 */
package com.fensavio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fensavio.analysis.JNI;
import com.fensavio.analysis.StateDesc;
import com.fensavio.client.CurrentSongDaoManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/** Record a hummed melody from the library's record button, save it and open it in the editor. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** A WAV (16 kHz mono) of sung-like tones: {MIDI note or 0 for silence, ms} each, with a few harmonics. */
    static File wav(int[][] tones) throws Exception {
        // With these defaults the peak of a sample is (1 + 0.5 + 0.25) × 6000 = 10500, well inside
        // the signed 16-bit range.
        return wav(tones, 1, 0.5, 6000);
    }

    /** The same with the strength of the first two harmonics and the amplitude given. */
    static File wav(int[][] tones, double h1, double h2) throws Exception {
        return wav(tones, h1, h2, 6000);
    }

    /**
     * The header's sizes all follow from n, the total sample count. At 16 samples per millisecond,
     * a 600 ms tone is 9600 samples, or 19200 data bytes.
     */
    static File wav(int[][] tones, double h1, double h2, double amplitude) throws Exception {
        int rate = 16000;
        int n = 0;
        for (int[] t : tones) n += t[1] * rate / 1000;
        // The canonical header is 44 bytes, followed by 2 bytes per 16-bit sample. RIFF stores its
        // integers little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + data bytes). The fields then give a
        // 16-byte fmt chunk, PCM format 1, one channel, 32000 bytes per second, 2-byte frames and
        // 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        // The phase carries over from tone to tone, so the waveform has no jump where one tone
        // meets the next.
        double phase = 0;
        for (int[] t : tones) {
            // This is equal temperament with note 69 at 440 Hz; note 60, for example, gives about
            // 261.6 Hz.
            double hz = 440 * Math.pow(2, (t[0] - 69) / 12.0);
            for (int i = 0; i < t[1] * rate / 1000; i++) {
                phase += 2 * Math.PI * hz / rate;
                double v = t[0] == 0 ? 0 : h1 * Math.sin(phase) + h2 * Math.sin(2 * phase) + 0.25 * Math.sin(3 * phase);
                // The narrowing cast wraps rather than clips, so amplitude times the summed
                // weights must stay within ±32767.
                b.putShort((short) (amplitude * v));
            }
        }
        File f = File.createTempFile("hum", ".wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @After
    public void noMic() {
        System.clearProperty("mic.wav");
    }

    /** Lets ms go by (the app's clock is the wall clock), drawing the screen as the display would. */
    static void run(android.app.Activity activity, long ms) throws InterruptedException {
        // Bitmap.createBitmap rejects a zero size, which the decor view has before layout, so each
        // side is at least 1.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Each 20 ms step sleeps for real time first, because the app reads the wall clock, and
        // then moves the paused looper on by the same amount. A ms value that is not a multiple of
        // 20 rounds up: 30 gives two steps.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
        }
    }

    /** The user starts humming: from now on the microphone (the stand-in, started again) hears the WAV. */
    static void hum(File wav) {
        System.setProperty("mic.wav", wav.getPath());
        JNI.start();
    }

    /** Opens the recorder from the library's record button. */
    static ActivityController<RecordingHummingActivity> openRecorder() throws Exception {
        // The recorder is built from the Intent the library actually started, so it receives the
        // same extras as it would in the app.
        StartAndLibraryTest.writeAsData(StartAndLibraryTest.TWO_ALBUMS);
        LibraryActivity library = StartAndLibraryTest.launch();
        library.findViewById(R.id.add_humming_fab).performClick();
        Intent toRecorder = shadowOf(library).getNextStartedActivity();
        assertEquals(RecordingHummingActivity.class.getName(), toRecorder.getComponent().getClassName());
        return Robolectric.buildActivity(RecordingHummingActivity.class, AlbumsTest.delivered(toRecorder)).setup();
    }

    /**
     * Starts a take on the open recorder, hums the WAV from the take's start (however long the machine took
     * to get there), records for ms and saves; returns the started editor's Intent.
     */
    static Intent record(RecordingHummingActivity recorder, File wav, long ms) throws Exception {
        // This lets layout and drawing happen before the buttons are clicked.
        run(recorder, 100);
        recorder.findViewById(R.id.recording_start).performClick();
        recorder.findViewById(R.id.record_guide_record_start).performClick();
        // The loop polls for up to 60 s of real time; if the take never reaches ON_START, the
        // assertion below reports it.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && StateDesc.recording_state != StateDesc.ON_START; ) {
            run(recorder, 20);
        }
        assertEquals("the take starts", StateDesc.ON_START, StateDesc.recording_state);
        hum(wav);
        // ms should cover the WAV: the first test's tones add up to 3900 ms and it records for
        // 4400.
        run(recorder, ms);
        recorder.findViewById(R.id.save).performClick();
        Intent next = null;
        // Saving completes asynchronously, so the looper is idled until some activity start has
        // been queued.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && next == null; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(recorder).getNextStartedActivity();
        }
        assertNotNull("the editor opens", next);
        assertEquals(GMSActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static Intent record(File wav, long ms) throws Exception {
        return record(openRecorder().get(), wav, ms);
    }

    static JSONObject savedSong() throws Exception {
        return AlbumsTest.saved().getJSONObject(0).getJSONArray("songList").getJSONObject(0);
    }

    /**
     * Text before the first "0x" is dropped. The low byte of each hex word is the pitch, so
     * "0x143C" gives 0x3C = 60.
     */
    static int[] savedPitches() throws Exception {
        JSONObject song = savedSong();
        String[] packed = song.getString("pNdNannexString").split("0x");
        int[] pitches = new int[packed.length - 1];
        for (int i = 1; i < packed.length; i++) {
            pitches[i - 1] = Integer.parseInt(packed[i], 16) & 0xFF;
        }
        return pitches;
    }

    @Test
    public void recordedTonesAreSavedAsTheSongsNotes() throws Exception {
        // free tempo (the default): C4 D4 E4, silence, G4
        Intent editor = record(wav(new int[][]{{0, 300}, {60, 600}, {62, 600}, {64, 600}, {0, 600}, {67, 600}, {0, 600}}), 4400);
        // A silence between notes is kept as pitch 0, but the leading and trailing silences
        // produce no entry.
        assertArrayEquals(new int[]{60, 62, 64, 0, 67}, savedPitches());
        // the play time is the melody MIDI's length: its ticks (480 a quarter) at the measured tempo, +999 as the save stores it
        JSONObject song = savedSong();
        // The bits above the low byte, times 30, give a note's length in ticks: 0x10 × 30 = 480,
        // one quarter. The empty piece before the first "0x" adds 0.
        int ticks = 0;
        for (String packed : song.getString("pNdNannexString").split("0x")) {
            ticks += packed.isEmpty() ? 0 : (Integer.parseInt(packed, 16) >> 8) * 30;
        }
        // At 480 ticks a quarter, ms = ticks × 60000 / (480 × bpm) = ticks × 125 / bpm. For
        // example, 1920 ticks at 100 BPM is 2400 ms, saved as 3399, with ±5 allowed for integer
        // rounding.
        assertEquals(ticks * 125 / song.getInt("bpm") + 999, song.getInt("midiRealTimePlayTime"), 5);
    }

    @Test
    public void noteLengthChosenInTheRecordersSettingsAppliesToTheNextRecording() throws Exception {
        // free tempo measured at 100 BPM (a quarter is 600 ms); the D4 lasts 100 ms, near a sixteenth
        ActivityController<RecordingHummingActivity> recorder = openRecorder();
        recorder.get().findViewById(R.id.general_settings).performClick();
        // The recorder is taken to the background the way opening another screen would, so the
        // restart below goes through the usual lifecycle.
        recorder.pause().stop();
        HummingSettingsActivity settings = SettingsTest.follow(recorder.get(), HummingSettingsActivity.class);
        SettingsTest.clickRow(settings, R.id.settings_preference_pannel, settings.getString(R.string.cognition_length));
        HummingSettingsDetailActivity lengths = SettingsTest.follow(settings, HummingSettingsDetailActivity.class);
        SettingsTest.clickRow(lengths, R.id.settings_contents_preference_pannel, lengths.getString(R.string.eighth_note));
        // Choosing a length closes the detail page at once.
        assertTrue(lengths.isFinishing());
        recorder.restart().resume();
        // At 100 BPM an eighth is 300 ms, so half an eighth is 150 ms and the 100 ms D4 falls
        // below it.
        record(recorder.get(), wav(new int[][]{{0, 300}, {60, 600}, {62, 100}, {64, 500}, {65, 600}, {0, 600}}), 3400);
        // the D4 is shorter than half an eighth: it is not kept, the E4 takes its time
        assertArrayEquals(new int[]{60, 64, 65}, savedPitches());
    }
}
