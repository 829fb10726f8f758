/*
 * Exercises the library's export menu end to end. exportMenu opens the first album, presses the
 * first song's export button and clicks a menu_pannel row by index; the tests use 0 for audio, 2
 * for the score sheet, 3 for melody MIDI and 4 for full MIDI. exported then advances the main
 * looper in small steps until the background render starts its next activity. The score-sheet
 * tests inspect ScorePreviewActivity's page views and the PDF written to external storage, and the
 * audio and MIDI tests read the produced files through javax.sound. The PRO plan is granted by
 * filling BuyItemManager's map and is cleared after every test, so paid state never carries over
 * into the next one.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioSystem;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The score sheet PDF, audio and MIDI export with the full-MIDI save, and the full-MIDI history. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ExportTest {

    @BeforeClass
    public static void startDownloadServer() throws Exception {
        // Starts the shared download server once for the whole class.
        SettingsTest.startDownloadServer();
    }

    /** 30 bars of whole notes: 30 measures, more than the first page's 5 lines of 5 hold. */
    static String longSong() {
        StringBuilder notes = new StringBuilder();
        // 60 + i % 12 stays between 60 and 71, which is 3c to 47 in hex, so every token has two
        // hex digits just like those in NOTES.
        for (int i = 0; i < 30; i++) notes.append("0x40").append(Integer.toHexString(60 + i % 12));
        // The added songWriter field is what appears in the exported PDF's file name after the
        // song title.
        return EditorTest.ALBUM.replace(EditorTest.NOTES, notes.toString())
                .replace("\"songName\":\"Tune\"", "\"songName\":\"Tune\",\"songWriter\":\"Fay\"");
    }

    /** The song list's export button on the first song, then the menu's row at index. */
    static void exportMenu(LibraryActivity library, int index) {
        AlbumsTest.tapCover(library, 0);
        // findViewByPosition(0) needs the song list to be laid out already; tapCover and the idle
        // inside AlbumsTest are expected to have done that.
        AlbumsTest.rows(library).getLayoutManager().findViewByPosition(0).findViewById(R.id.go_export).performClick();
        AlbumsTest.idle();
        LinearLayout menus = library.findViewById(R.id.menu_pannel);
        menus.getChildAt(index).performClick();
        AlbumsTest.idle();
    }

    static int watermarks(ViewGroup page) {
        // Only direct ImageView children of the page count, and only if their drawable was created
        // from the logo resource; anything nested deeper is ignored.
        int count = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ImageView
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.humon_logo) count++;
        }
        return count;
    }

    @Test
    public void scoreSheetIsAPdfOfTheSongsPagesWithAWatermark() throws Exception {
        StartAndLibraryTest.writeAsData(longSong());
        LibraryActivity library = StartAndLibraryTest.launch();
        exportMenu(library, 2);
        ScorePreviewActivity preview = SettingsTest.follow(library, ScorePreviewActivity.class);
        LinearLayout pages = (LinearLayout) ((LinearLayout) preview.findViewById(R.id.add_musicscore_vertical_view)).getChildAt(0);
        // 30 measures: 5 lines on the first page, 8 on the next
        assertEquals(2, pages.getChildCount());
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Every page carries exactly one watermark, not only the first.
            assertEquals(1, watermarks((FrameLayout) pages.getChildAt(i)));
        }

        // downloadScore takes a View; null is passed because the click source is not used here.
        preview.downloadScore(null);
        File pdf = new File(Environment.getExternalStorageDirectory(), "HumOn/score_share/Tune_Fay.pdf");
        // ISO-8859-1 maps every byte to one char, so binary PDF streams can't break the decoding
        // and the regex can scan the whole file.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // The [^s] after "Page" stops the page-tree node "/Pages" from being counted, so only the
        // two page objects match.
        Matcher page = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
        int count = 0;
        while (page.find()) count++;
        assertEquals(2, count);
    }

    @Test
    public void thePreviewDrawsItsPageColumnAtTheScreensWidth() throws Exception {
        StartAndLibraryTest.writeAsData(EditorTest.ALBUM);
        LibraryActivity library = StartAndLibraryTest.launch();
        exportMenu(library, 2);
        ScorePreviewActivity preview = SettingsTest.follow(library, ScorePreviewActivity.class);
        View column = preview.findViewById(R.id.add_musicscore_vertical_view);
        // the scale the column is drawn at, at the time this host draws it
        android.view.animation.Transformation drawn = new android.view.animation.Transformation();
        // Samples the column's animation at its current drawing time; matrix[0] of the result is
        // the horizontal scale.
        column.getAnimation().getTransformation(column.getDrawingTime(), drawn);
        float[] matrix = new float[9];
        drawn.getMatrix().getValues(matrix);
        // The laid-out width times that scale must come within 1 px of the screen width.
        assertEquals(preview.SCREEN_WIDTH, column.getWidth() * matrix[0], 1);
    }

    @After
    public void unpaid() {
        // Clears the billing map after each test so that a PRO purchase in one test never reaches
        // the next.
        BuyItemManager.setBuyItemMap(null);
    }

    /** What a bought PRO plan leaves in the billing map (a test's own call; the billing stand-in answers unpaid). */
    static void buyPro() {
        Map<String, BuyItem> items = new HashMap<>();
        // A map holding the "function_pro" key is all that counts as the bought plan.
        items.put("function_pro", new BuyItem());
        BuyItemManager.setBuyItemMap(items);
    }

    /** The export task's rendering done, the screen it starts. */
    static Intent exported(LibraryActivity library) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Waits at most 90 s of wall-clock time, advancing the looper 20 ms per step.
        // getNextStartedActivity consumes the start it returns, so callers receive it only once.
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && next[0] == null; ) {
            SoundTest.idleFor(20);
            next[0] = shadowOf(library).getNextStartedActivity();
        }
        // Fails if the 90 s run out before any activity was started.
        assertTrue("the export is rendered", next[0] != null);
        return next[0];
    }

    @Test
    public void audioExportIsTheSongsWavAndTheResultAsksForARating() throws Exception {
        StartAndLibraryTest.writeAsData(SoundTest.album(4)); // BALLAD
        LibraryActivity library = StartAndLibraryTest.launch();
        // the song's recorded vocal: 2 s of a 440 Hz tone
        byte[] pcm = new byte[2 * 44100 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            // Low byte first, then high byte: little-endian, matching the AudioFormat below
            // (signed, bigEndian false).
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File vocal = new File(library.getFilesDir(), "rc_saved/recording_gu_1out.wav");
        vocal.getParentFile().mkdirs();
        javax.sound.sampled.AudioFormat mono = new javax.sound.sampled.AudioFormat(44100, 16, 1, true, false);
        // The stream length is given in frames: 176400 bytes / 2 = 88200 frames, which is 2 s.
        AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm), mono, pcm.length / 2),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, vocal);

        exportMenu(library, 0);
        Intent intent = exported(library);
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        // The export screen is started for result with request code 1111, which receiveResult
        // answers further down.
        assertEquals(1111, shadowOf(library).getNextStartedActivityForResult().requestCode);
        assertTrue(intent.getBooleanExtra("contains_vocal", false));
        File wav = (File) intent.getSerializableExtra("export_wav");
        assertTrue(wav.getName().startsWith("humon_media_"));
        // a bar of intro and 3 bars at 100 bpm (2.4 s a bar), then 1.5 s of tail
        assertEquals(44100 * 11.1, AudioSystem.getAudioFileFormat(wav).getFrameLength(), 44100 * 0.05);

        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, AlbumsTest.delivered(intent)).setup().get();
        assertEquals("Tune", ((android.widget.TextView) export.findViewById(R.id.export_song_title)).getText().toString());
        export.finish();
        // Passing the export screen's result back to the library is what brings up the rating
        // dialog.
        shadowOf(library).receiveResult(intent, shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
        assertTrue("the rate-us popup", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void melodyMidiIsProOnlyAndHoldsTheMelody() throws Exception {
        StartAndLibraryTest.writeAsData(SoundTest.album(4));
        LibraryActivity library = StartAndLibraryTest.launch();
        exportMenu(library, 3);
        // Without PRO the melody MIDI row opens the purchase screen instead of rendering.
        Intent gate = shadowOf(library).getNextStartedActivity();
        assertEquals(PurchasePlanActivity.class.getName(), gate.getComponent().getClassName());

        buyPro();
        ((LinearLayout) library.findViewById(R.id.menu_pannel)).getChildAt(3).performClick();
        Intent intent = exported(library);
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        Sequence midi = MidiSystem.getSequence((File) intent.getSerializableExtra("export_midi"));
        // Track 0 is the conductor track; the melody's pitches are in track 1.
        assertEquals(2, midi.getTracks().length); // the conductor and the melody alone
        assertEquals(java.util.Arrays.asList(60, 64, 67, 72), SoundTest.notes(midi.getTracks()[1]));
    }

    @Test
    public void fullMidiIsSavedAndTheHistoryListsAndPlaysIt() throws Exception {
        // The uid 7 decides the per-user folder f_m/7 where the full MIDI is saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putInt("uid", 7).commit();
        StartAndLibraryTest.writeAsData(SoundTest.album(4)); // BALLAD
        LibraryActivity library = StartAndLibraryTest.launch();
        buyPro();
        exportMenu(library, 4);
        Intent intent = exported(library);
        assertEquals(FullMidiHistoryActivity.class.getName(), intent.getComponent().getClassName());

        File[] saved = new File(library.getFilesDir(), "f_m/7").listFiles();
        // One export writes exactly one file.
        assertEquals(1, saved.length);
        Sequence midi = MidiSystem.getSequence(saved[0]);
        assertEquals(6, midi.getTracks().length); // conductor, melody, piano, pad, bass, drum
        assertEquals(java.util.Arrays.asList(60, 64, 67, 72), SoundTest.notes(midi.getTracks()[1]));
        // One copy is also written to the external audio folder.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "HumOn/audio").list().length);
        SharedPreferences library_ = library.getSharedPreferences("full_track_midi_library", 0);
        // The full_track_midi_library preferences are keyed by the saved file's name and hold the
        // song's JSON.
        assertTrue(library_.getString(saved[0].getName(), "").contains("\"songName\":\"Tune\""));

        FullMidiHistoryActivity history = Robolectric.buildActivity(FullMidiHistoryActivity.class, intent).setup().get();
        AlbumsTest.idle();
        android.widget.ListView list = history.findViewById(android.R.id.list);
        // One saved file gives one history row.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Tune", ((android.widget.TextView) row.findViewById(R.id.title)).getText().toString());
        ImageView play = row.findViewById(R.id.playback);
        play.performClick();
        AlbumsTest.idle();
        // The pause icon on the button shows that playback started.
        assertEquals(R.drawable.edit_track_ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theWatermarkGoesOnlyWithThePlanAndItsSwitch() throws Exception {
        StartAndLibraryTest.writeAsData(EditorTest.ALBUM);
        LibraryActivity library = StartAndLibraryTest.launch();
        // The key ends in -1, the uid of the album in EditorTest.ALBUM; with no plan bought, this
        // switch alone still keeps the watermark.
        library.getSharedPreferences("plan_remove", 0).edit().putBoolean("remove_watermark_-1", true).commit();
        exportMenu(library, 2);
        ScorePreviewActivity preview = SettingsTest.follow(library, ScorePreviewActivity.class);
        ViewGroup pages = (ViewGroup) ((ViewGroup) preview.findViewById(R.id.add_musicscore_vertical_view)).getChildAt(0);
        assertEquals("the switch alone keeps it", 1, watermarks((ViewGroup) pages.getChildAt(0)));

        buyPro();
        ((LinearLayout) library.findViewById(R.id.menu_pannel)).getChildAt(2).performClick();
        preview = SettingsTest.follow(library, ScorePreviewActivity.class);
        pages = (ViewGroup) ((ViewGroup) preview.findViewById(R.id.add_musicscore_vertical_view)).getChildAt(0);
        assertEquals(0, watermarks((ViewGroup) pages.getChildAt(0)));
    }
}
