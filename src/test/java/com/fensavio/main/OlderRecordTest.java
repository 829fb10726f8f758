/*
 * Robolectric tests that record a synthesized hum on MainActivity's record screen and read back
 * the score the take is saved as. record holds the shared path: build the database, pause the
 * Choreographer, set up the activity with window focus, let the caller change settings, make the
 * WAV, tap record, feed the hum, run the clock, tap stop, then wait for the editor Intent and load
 * the row it names. The mic.wav system property is cleared after each test so no WAV path carries
 * over into the next.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fensavio.db.DBManager;
import com.fensavio.musicscore.savefile.SaveScoreInfomation;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.start.AppStart;
import com.fensavio.stubs.ShadowJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The older record screen and saved-score list, started by their Intents after the older first run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderRecordTest {

    @After
    public void noMic() {
        System.clearProperty("mic.wav");
    }

    /** A hummed melody recorded on MainActivity is saved as "My song 1" and opened in the older editor. */
    @Test
    public void recordedHummingIsSavedAndOpened() throws Exception {
        // Pairs are pitch and milliseconds: 400 ms of silence, C4, E4, G4 and C5, then 900 ms of
        // silence, recorded over 5000 ms with no setup.
        SaveScoreInfomation saved = record(new int[][]{{0, 400}, {60, 700}, {64, 700}, {67, 700}, {72, 1400}, {0, 900}}, 5000, activity -> { });
        assertEquals("My song 1", saved.getUserSavedFileName());
        List<Integer> pitches = new ArrayList<>();
        for (PitchAndDuration note : saved.getPitchAndDurationList()) {
            // Rests (pitch 0) are skipped and a pitch equal to the previous one is not added
            // again, so a note saved as several rows still counts once.
            if (note.getPitch() > 0 && (pitches.isEmpty() || pitches.get(pitches.size() - 1) != note.getPitch())) {
                pitches.add(note.getPitch());
            }
        }
        assertEquals(List.of(60, 64, 67, 72), pitches);
    }

    /** With the metronome on at 102 BPM, its count-in sounds each beat once and the take is saved at 102. */
    @Test
    public void metronomeTakeKeepsTheChosenTempo() throws Exception {
        // Counts are taken as differences from this copy, since beatsPlayed keeps counting across
        // tests.
        int[] before = ShadowJNI.beatsPlayed.clone();
        // The 2800 ms of leading silence leave room for the count-in before the hum; two
        // right-arrow clicks set the tempo the save must keep.
        SaveScoreInfomation saved = record(new int[][]{{0, 2800}, {60, 600}, {64, 600}, {67, 600}, {72, 1200}, {0, 900}}, 7000, activity -> {
            activity.metronomeOnOff.setChecked(true);
            activity.bpmRightArrow.performClick();
            activity.bpmRightArrow.performClick();
        });
        assertEquals(102, saved.getSavedHummingbpm());
        // one measure of 4/4 counted in (no headset: the take itself is silent), the first beat high
        assertEquals(1, ShadowJNI.beatsPlayed[0] - before[0]);
        assertEquals(3, ShadowJNI.beatsPlayed[1] - before[1]);
    }

    /** Records the WAV, hummed from the tap, on MainActivity (set up by setUp first), stops, and reads the score the older editor's Intent opens. */
    private static SaveScoreInfomation record(int[][] tones, long ms, Consumer<MainActivity> setUp) throws Exception {
        AppStart.buildOlderDatabase();
        // the record screen asks for a new frame from each one: frames come with the clock, as on a display
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // shown on top, the window has the focus (the host's focus change idles the looper, which the
        // record screen's endless frames would never let end)
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        setUp.accept(activity);
        // The WAV is made before the take starts so its making takes no time out of the recording.
        java.io.File hummed = RecordingTest.wav(tones);
        // The screen runs 200 ms before the record tap.
        RecordingTest.run(activity, 200);
        activity.recording.performClick();
        // the take starts at the tap: the user hums from then on, however long the machine took to get there
        RecordingTest.hum(hummed);
        RecordingTest.run(activity, ms);
        activity.recordingStop.performClick();
        Intent next = null;
        // Polls in 20 ms runs for up to 60 s of wall time until stop has led to a started
        // activity.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && next == null; ) {
            RecordingTest.run(activity, 20);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the editor opens", next);
        assertEquals("com.fensavio.main.EditMusicScoreMainActivity", next.getComponent().getClassName());
        // Loads the row named by the editor Intent; the -1 default names no row when the extra is
        // missing.
        return new DBManager(activity).getSaveScoreInfomationFromID(next.getLongExtra("databaseSaveScoreInfoId", -1));
    }
}
