/*
 * Tests the JNI recording engine directly, feeding it a WAV through the mic.wav property and
 * stepping its clock by hand. hear only starts listening, so detect can be asked for the pitch of
 * the moment; notes runs a whole take and has the engine write its notes into a
 * RecordingHummingActivity, read back by reflection. After each test the property is cleared and
 * the engine shut down, so every test starts a fresh engine with its own WAV.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensavio.analysis.JNI;
import com.fensavio.record.PitchAndDuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** The recorder's engine rules: pitch found in the right octave, silence under the noise gate, blips dropped, quantization. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    @After
    public void noMic() {
        System.clearProperty("mic.wav");
        JNI.shutdown();
    }

    /** Starts the microphone on the WAV and runs the clock to ms. */
    static void hear(File wav, long ms) {
        // Set before start, so the engine started next hears this WAV.
        System.setProperty("mic.wav", wav.getPath());
        JNI.start();
        // Ticks every 5 ms from 0 to ms inclusive; hear(wav, 300) gives 61 ticks.
        for (long t = 0; t <= ms; t += 5) {
            JNI.updateTick(t);
        }
    }

    /** Records the whole WAV at 100 BPM on the metronome and returns the notes made of it. */
    static ArrayList<PitchAndDuration> notes(File wav, long ms) {
        System.setProperty("mic.wav", wav.getPath());
        JNI.start();
        JNI.updateTick(0);
        // Recording starts after the tick at 0, so the loop goes on from 5.
        JNI.startRecording();
        for (long t = 5; t <= ms; t += 5) {
            JNI.updateTick(t);
        }
        JNI.stopRecording(100);
        JNI.setBpmFreeMode(false);
        // Built without create; the activity only receives the notes the engine draws.
        RecordingHummingActivity activity = Robolectric.buildActivity(RecordingHummingActivity.class).get();
        JNI.setDrawMusicScoreElementsBySequence480s(activity, 2, true, 100, new Integer(100), 20, 1080, 1920);
        ArrayList<PitchAndDuration> notes = ReflectionHelpers.getField(activity, "hummingPitchAndDurationList");
        // A null field, when no notes were made, becomes an empty list, so text returns an empty
        // string instead of throwing.
        return notes == null ? new ArrayList<>() : notes;
    }

    /**
     * Formats each note as pitch/duration separated by spaces, e.g. "64/480 0/480".
     */
    static String text(ArrayList<PitchAndDuration> notes) {
        StringBuilder s = new StringBuilder();
        for (PitchAndDuration n : notes) {
            s.append(n.getPitch()).append('/').append(n.getDuration()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void pitchIsFoundInItsOctaveDespiteStrongOvertones() throws Exception {
        // A3 (220 Hz) whose second harmonic is louder than the fundamental
        hear(RecordingTest.wav(new int[][]{{57, 500}}, 0.5, 1.0), 300);
        double[] freq = new double[5];
        int[] note = new int[2];
        // detect fills freq and note and returns whether a pitch was found; note[1] holds the MIDI
        // note.
        assertTrue(JNI.detect(freq, note));
        assertEquals(57, note[1]);
        assertEquals(220, freq[0], 2);
    }

    @Test
    public void soundUnderTheNoiseGateIsSilence() throws Exception {
        File quiet = RecordingTest.wav(new int[][]{{64, 500}}, 1, 0.5, 2000);
        hear(quiet, 300);
        double[] freq = new double[5];
        assertTrue(JNI.detect(freq, new int[2]));
        // the noise level chosen on the recorder's bar is above this sound
        JNI.setIntensityThresholdRatioEnabled(true);
        JNI.setIntensityThresholdRatio(60);
        hear(quiet, 300);
        // With the ratio at 60 the same quiet WAV falls under the gate and no pitch is reported.
        assertFalse(JNI.detect(freq, new int[2]));
        assertTrue("the meter still reads the loudness", freq[4] > 0);
        // Turned off again so the gate does not reach the following tests.
        JNI.setIntensityThresholdRatioEnabled(false);
    }

    @Test
    public void shortBlipsAreDroppedAndNotesSnapToTheGrid() throws Exception {
        // at 100 BPM a quarter is 600 ms: E4 a quarter with a 30 ms blip of G4 inside, then a 20 ms blip of C5 alone
        File wav = RecordingTest.wav(new int[][]{{64, 300}, {67, 30}, {64, 270}, {0, 300}, {72, 20}, {0, 280}, {60, 600}});
        // 300 + 30 + 270 = 600 ms of E4 becomes one 480-tick quarter with the G4 blip gone; 300 +
        // 20 + 280 = 600 ms around the C5 blip becomes a 480 rest; C4's 600 ms is 480. The take
        // runs to 1850 ms, past the WAV's 1800.
        assertEquals("64/480 0/480 60/480", text(notes(wav, 1850)));
    }

    @Test
    public void quantizationSettingChangesTheNotes() throws Exception {
        // a dotted-eighth-long note (450 ms at 100 BPM) then a quarter
        File wav = RecordingTest.wav(new int[][]{{62, 450}, {65, 600}});
        JNI.setNoteQuantization(16);
        // 450 ms is 360 ticks at 480 per 600 ms quarter; on a sixteenth grid (120 ticks) it stays
        // 360.
        assertEquals("62/360 65/480", text(notes(wav, 1050)));
        JNI.setNoteQuantization(8);
        // On an eighth grid (240 ticks) 360 lies off the grid and becomes 480.
        assertEquals("62/480 65/480", text(notes(wav, 1050)));
        // Set back to 16 so the engine's quantization is left at the sixteenth grid.
        JNI.setNoteQuantization(16);
    }
}
