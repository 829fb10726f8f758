/*
 * Robolectric tests that build the older database, save a melody as a score row and open
 * EditMusicScoreMainActivity on that row's id, then drive the editor with clicks and synthetic
 * touches. The settle helper alternates idling the main looper with real sleeps, because loading,
 * rendering and export finish on other threads and post back to the main thread. Edit tests read
 * the row back through DBManager and compare pitch-and-duration strings. Export tests wrap
 * registered receivers before triggering the work and poll the shadow application for the next
 * started Intent. Drawing tests read beams through reflection and slur pixels in native graphics
 * mode.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensavio.accompaniment.Genre;
import com.fensavio.db.DBManager;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.ui.DrawNotes;
import com.fensavio.musicscore.ui.DrawSlurs;
import com.fensavio.musicscore.ui.DrawStaffOnLayout;
import com.fensavio.musicscore.ui.DrawStemsAndBeams;
import com.fensavio.musicscore.ui.Slur;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.start.AppStart;
import com.fensavio.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The older score editor opens a saved score, edits a note and saves the row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OlderEditorTest {

    /**
     * Advances fake main-looper time in 20 ms steps while also sleeping 20 ms of real time, so
     * tasks posted by background threads get run as well as delayed main-thread tasks; settle(300)
     * gives about fifteen rounds, but the loop ends by wall clock, so the count can vary.
     */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The older database with the built-in "Little star" melody saved as a score; its row id. */
    private static long saveLittleStar(android.app.Application app) throws Exception {
        // The database has to exist before the score row is inserted into it; the returned id is
        // what each editor Intent passes as databaseSaveScoreInfoId.
        AppStart.buildOlderDatabase();
        return Utils.makeMusicScoreElementFormPitchAndDurationList(app, "Little star", 100,
                new TimeSignature(4, 4), NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForLittleStart());
    }

    /** Edit mode, then touches the first note down its staff until the edit panel opens; returns the panel. */
    private static View editFirstNote(EditMusicScoreMainActivity activity) throws InterruptedException {
        // A touch on the score opens the edit panel only once edit mode is on, so the mode button
        // is clicked first.
        activity.findViewById(R.id.edit_melody).performClick();
        settle(300);
        ViewGroup score = activity.findViewById(R.id.mainLinearLayout);
        UIforBasicMusicScoreElementABS first = null;
        // Walks the fragment's element list in order and keeps the first DrawNotes, skipping rests
        // and any other element kind.
        for (UIforBasicMusicScoreElementABS ui : EditMusicScoreMainActivity.musicScoreFragment.getCurrentUIforBasicMusicScoreElementABSList()) {
            if (ui instanceof DrawNotes) { first = ui; break; }
        }
        assertNotNull(first);
        View panel = activity.findViewById(R.id.relativelayout_edit_pannel);
        View staff = score.getChildAt(0);
        // x is the middle of the note head: its absolute start plus half the head's width.
        float x = first.getAbSoluteStartXPosition() + first.getNoteHeadWidth() / 2;
        // The note's height is never computed, so the taps sweep down the first staff child 4 px
        // at a time and stop as soon as the panel shows; a sweep that reaches the staff's bottom
        // with no hit leaves the panel hidden and fails the assertion below.
        for (int y = staff.getTop(); y < staff.getBottom() && panel.getVisibility() != View.VISIBLE; y += 4) {
            long now = SystemClock.uptimeMillis();
            // A DOWN followed by an UP at the same time and point reads as a single tap.
            score.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            score.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            // Gives the tap's handler time to show the panel before the loop condition checks its
            // visibility again.
            settle(20);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    @Test
    public void exportWithAPictureOpensThePreview() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        long id = saveLittleStar(app);
        Robolectric.buildActivity(EditMusicScoreMainActivity.class,
                new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id)).setup();
        // Lets the editor finish loading the saved row before anything is driven.
        settle(1500);
        // the cropped picture as the editor's storeCropImage leaves it, and the Intent it starts
        File picture = new File(Utils.getShareDirectoryPath(app), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64×64 JPEG is enough, since only the file's existence and path reach the
            // share page.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent cover = new Intent(app, ShareEditSongInfoActivity.class)
                .putExtra("user_image_path", picture.getPath()).putExtra("selected_genre", "");
        ShareEditSongInfoActivity share = Robolectric.buildActivity(ShareEditSongInfoActivity.class, cover).setup().get();
        settle(300);
        // the host's extractor reads the m4a the export made; Robolectric's knows only tracks it is
        // given and hands them out as one sample, so the m4a's first 32 KB are handed to it as the
        // export reaches the picture step
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Only the export-step receiver is wrapped; every other registered receiver is left as
            // it is.
            if (!(w.broadcastReceiver instanceof ExportFileReceiver)) continue;
            final BroadcastReceiver steps = w.broadcastReceiver;
            w.broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String m4a = intent.getStringExtra("m4afilepath");
                    // On the wav_to_m4a step only, the m4a path is registered with
                    // ShadowMediaExtractor as one stereo 44100 Hz AAC track whose single sample is
                    // the file's first 1 << 15 = 32768 bytes; Arrays.copyOf pads a shorter file
                    // with zeros up to that length.
                    if (intent.getBooleanExtra("wav_to_m4a", false)) {
                        try {
                            ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a),
                                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2),
                                    java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(new File(m4a).toPath()), 1 << 15));
                        } catch (java.io.IOException e) {
                            // An unreadable m4a becomes an AssertionError so the failure surfaces
                            // instead of the export stalling.
                            throw new AssertionError(e);
                        }
                    }
                    // The wrapped receiver still gets every step, after the extractor has been
                    // primed.
                    steps.onReceive(context, intent);
                }
            };
        }
        share.findViewById(R.id.imageview_make_export_file).performClick();
        Intent preview = null;
        // Polls for up to 90 s of real time, settling 200 ms per round; if no Activity is started,
        // preview stays null and the assertion below fails.
        for (long end = System.currentTimeMillis() + 90000; preview == null && System.currentTimeMillis() < end; ) {
            settle(200);
            preview = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(preview);
        assertEquals(SharePrePlaysongActivity.class.getName(), preview.getComponent().getClassName());
        // Both the exported video and the m4a it was built from must be non-empty files.
        assertTrue(new File(preview.getStringExtra("outfilepath")).length() > 0);
        assertTrue(new File(preview.getStringExtra("m4afilepath")).length() > 0);
        SharePrePlaysongActivity played = Robolectric.buildActivity(SharePrePlaysongActivity.class, preview).setup().get();
        // Building the preview Activity from the export's own Intent checks that its extras are
        // enough for it to stay open.
        assertFalse(played.isFinishing());
    }

    /** A genre button re-arranges the score: the title and the genre's name stay above the redrawn staffs. */
    @Test
    public void genrePickNamesTheGenre() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        long id = saveLittleStar(app);
        EditMusicScoreMainActivity activity = Robolectric.buildActivity(EditMusicScoreMainActivity.class,
                new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id)).setup().get();
        settle(1500);
        // The genre click rebuilds the score; the following settle lets the redraw finish before
        // the texts are read.
        activity.findViewById(R.id.piano_genre).performClick();
        settle(1500);
        assertEquals("Little star", ((TextView) activity.findViewById(R.id.textview_title_of_song)).getText().toString());
        assertEquals(Utils.getStringGenreByEnumGenre(app, Genre.PianoGenre),
                ((TextView) activity.findViewById(R.id.textview_genre_of_song)).getText().toString());
        // The button is enabled again once the re-arrangement has ended.
        assertTrue(activity.findViewById(R.id.piano_genre).isEnabled());
    }

    @Test
    public void editSaveAndExportASavedScore() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        long id = saveLittleStar(app);
        // The stored melody before editing, read from the row so it can be compared with the saved
        // result at the end.
        String before = new DBManager(app).getPitchAndDurationString(new DBManager(app).getSaveScoreInfomationFromID(id).getPitchAndDurationList());

        // the Intent of Utils.startIntentMusicScore (from the saved-score list)
        Intent intent = new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id);
        ActivityController<EditMusicScoreMainActivity> controller = Robolectric.buildActivity(EditMusicScoreMainActivity.class, intent).setup();
        final EditMusicScoreMainActivity activity = controller.get();
        settle(1500);
        // At least one playable element must have loaded, or the edits below would have nothing to
        // act on.
        assertTrue(EditMusicScoreMainActivity.musicScoreFragment.playElementSize() > 0);

        // edit mode, touch the first note, raise its pitch twice, done
        View panel = editFirstNote(activity);
        // Each click raises the selected note one step; the settle lets the panel apply it before
        // the next click.
        panel.findViewById(R.id.imageview_change_pitch_up).performClick();
        settle(300);
        panel.findViewById(R.id.imageview_change_pitch_up).performClick();
        settle(300);
        // Leaves edit mode so the changed note is kept in the score.
        activity.findViewById(R.id.edit_done).performClick();
        settle(300);

        // share -> audio only: MIDI -> WAV -> m4a in the share folder, then the editor's share chooser
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the host hands a receiver registered on an Activity that Activity as its context
        // (Robolectric hands it the sender's): deliver the editor's SHARE_AUDIO so
        ShadowApplication.Wrapper shareAudio = null;
        // Keeps the last receiver whose filter has the SHARE_AUDIO action; if none is registered,
        // shareAudio stays null and the next statement throws.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.fensavio.main.SHARE_AUDIO")) shareAudio = w;
        }
        final BroadcastReceiver editors = shareAudio.broadcastReceiver;
        shareAudio.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Calls the editor's receiver with the activity as its context instead of the
                // sender's.
                editors.onReceive(activity, intent);
            }
        };
        activity.findViewById(R.id.logo_right_menu).performClick();
        settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.export_audio).performClick();
        Intent chooser = null;
        // The MIDI, WAV and m4a steps run off the main thread, so the chooser is polled for up to
        // 60 s.
        for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
            settle(200);
            chooser = shadowOf(app).getNextStartedActivity();
        }
        // Puts the editor's receiver back before any assertion can fail.
        shareAudio.broadcastReceiver = editors;
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File m4a = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // getParent has no trailing separator while the share path ends with one, so a "/" is
        // appended before comparing.
        assertEquals(Utils.getShareDirectoryPath(app), m4a.getParent() + "/");
        assertTrue(m4a.getName().endsWith(".m4a") && m4a.length() > 0);
        // The sibling WAV must hold more than a canonical 44-byte header, meaning some audio data
        // was written.
        assertTrue(new File(m4a.getPath().replace(".m4a", ".wav")).length() > 44);

        // leaving saves the edited score over its row
        activity.onBackPressed();
        // Back saves the edited score over its row; the settle lets that write finish before the
        // row is read again.
        settle(300);
        String after = new DBManager(app).getPitchAndDurationString(new DBManager(app).getSaveScoreInfomationFromID(id).getPitchAndDurationList());
        // the touched first note, and it alone, is two semitones higher
        assertEquals(before.replaceFirst("0_60_", "0_62_"), after);
    }

    @Test
    public void aScoreIdWithNoSavedRowClosesTheEditor() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        long id = saveLittleStar(app);
        EditMusicScoreMainActivity editor = Robolectric.buildActivity(EditMusicScoreMainActivity.class,
                new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id + 1)).create().get();
        assertTrue(editor.isFinishing());
    }

    /** A render that gives no WAV (a soundfont cut short) ends the play wait: the progress closes. */
    @Test
    public void aFailedRenderClosesThePlayProgress() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        long id = saveLittleStar(app);
        // A 4-byte file holding just the RIFF tag replaces the soundfont, so rendering gets a
        // truncated file and yields no WAV.
        File sf2 = new File(app.getFilesDir(), "ssf2/HumOn.sf2");
        sf2.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sf2)) {
            out.write("RIFF".getBytes());
        }
        EditMusicScoreMainActivity activity = Robolectric.buildActivity(EditMusicScoreMainActivity.class,
                new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id)).setup().get();
        settle(1500);
        // A genre is picked first so that play goes through the render path.
        activity.findViewById(R.id.piano_genre).performClick();
        settle(1500);
        activity.findViewById(R.id.play_score).performClick();
        settle(4000);
        // The latest dialog is the play progress; it must have been dismissed once the render
        // failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lengthening a note into a rest shorter than a sixteenth (a dotted thirty-second, 90) moves the rest's 90 into the note. */
    @Test
    public void lengtheningIntoAShortRestKeepsTheBar() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppStart.buildOlderDatabase();
        // The durations add up to 480 + 90 + 1350 = 1920, a full 4/4 bar with a 480-tick quarter.
        List<PitchAndDuration> melody = Arrays.asList(new PitchAndDuration(60, 480), new PitchAndDuration(0, 90),
                new PitchAndDuration(62, 1350));
        long id = Utils.makeMusicScoreElementFormPitchAndDurationList(app, "Short rest", 100,
                new TimeSignature(4, 4), NoteAndRestDuration.QUARTER, melody);
        EditMusicScoreMainActivity activity = Robolectric.buildActivity(EditMusicScoreMainActivity.class,
                new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id)).setup().get();
        settle(1500);
        View panel = editFirstNote(activity);
        // Lengthening the first note has to take its extra time from the rest that follows it.
        panel.findViewById(R.id.imageview_change_duration_to_be_big).performClick();
        settle(300);
        activity.findViewById(R.id.edit_done).performClick();
        settle(300);
        activity.onBackPressed();
        settle(300);
        String after = new DBManager(app).getPitchAndDurationString(new DBManager(app).getSaveScoreInfomationFromID(id).getPitchAndDurationList());
        // Expected: the note grows to 480 + 90 = 570, the rest is gone, and the second note keeps
        // its 1350 unchanged. The stored string is the failure message.
        assertTrue(after, after.startsWith("0_60_570]0_62_1350]"));
    }

    /** A bar of thirty-seconds is beamed a beat at a time: four groups of eight, each with its three beams. */
    @Test
    public void thirtySecondsAreBeamedABeatAtATime() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppStart.buildOlderDatabase();
        List<PitchAndDuration> melody = new ArrayList<>();
        // Thirty-two notes of 60 ticks each fill one bar (32 × 60 = 1920); i % 5 cycles the
        // pitches through 60..64.
        for (int i = 0; i < 32; i++) melody.add(new PitchAndDuration(60 + i % 5, 60));
        long id = Utils.makeMusicScoreElementFormPitchAndDurationList(app, "Fast", 100,
                new TimeSignature(4, 4), NoteAndRestDuration.QUARTER, melody);
        EditMusicScoreMainActivity activity = Robolectric.buildActivity(EditMusicScoreMainActivity.class,
                new Intent(app, EditMusicScoreMainActivity.class).putExtra("databaseSaveScoreInfoId", id)).setup().get();
        settle(1500);
        // The first child of the score layout is the first staff.
        ViewGroup staff = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mainLinearLayout)).getChildAt(0);
        DrawStemsAndBeams stemsAndBeams = null;
        for (int i = 0; i < staff.getChildCount(); i++) {
            // The stem-and-beam drawer is a private field, read through reflection; if several
            // children are DrawStaffOnLayout, the last one wins.
            if (staff.getChildAt(i) instanceof DrawStaffOnLayout) stemsAndBeams = ReflectionHelpers.getField(staff.getChildAt(i), "drawStemsAndBeams");
        }
        // One stem per note, so 32.
        assertEquals(32, stemsAndBeams.getStemPointList().size());
        // Four beat groups, each with three beam levels for thirty-seconds: 4 × 3 = 12 beam
        // entries.
        assertEquals(4 * 3, stemsAndBeams.getBeamPointList().size());
    }

    /** An up slur is the top half of its oval, as a down slur is drawn along the bottom: nothing of it lies below the middle. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUpSlurStaysAboveItsMiddle() {
        // A new ARGB bitmap starts fully transparent, so any pixel with non-zero alpha was painted
        // by the slur.
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        DrawSlurs slurs = new DrawSlurs();
        // An up slur in the box 10..90 × 10..50, whose vertical middle is y = 30.
        slurs.addSlur(new Slur(true, new RectF(10, 10, 90, 50)));
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        slurs.onDraw(new Canvas(bitmap), paint);
        // Rows are checked from y = 32, leaving room below the middle for the 2 px stroke, which
        // reaches 1 px either side of the line it draws.
        for (int y = 32; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                assertEquals(x + "," + y, 0, Color.alpha(bitmap.getPixel(x, y)));
            }
        }
    }
}
