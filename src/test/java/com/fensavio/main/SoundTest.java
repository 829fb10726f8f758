/*
 * Covers playback and sound editing: playing from the library's song list, the editor's play and
 * pause with key and tempo changes, the genre panel's previews, chord refresh and soundfont
 * download, and the mixer's volume, mute and instrument edits with undo. Most checks read back the
 * MIDI file the editor writes through javax.sound.midi, and events flattens each track into int
 * arrays so ticks, statuses and meta data can be compared. Album fixtures are EditorTest.ALBUM
 * with its genre code replaced. Downloads use the same server as SettingsTest, started once per
 * JVM.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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

/** Play from the song list, the editor's play, the genre panel, the mixer panel and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @BeforeClass
    public static void startDownloadServer() throws Exception {
        // SoundTest shares SettingsTest's server and properties, so both classes download from the
        // same root.
        SettingsTest.startDownloadServer();
    }

    static String album(int genreCode) {
        // For example, album(4) turns "genreCode":1 into "genreCode":4. Every occurrence of the
        // literal is replaced.
        return EditorTest.ALBUM.replace("\"genreCode\":1", "\"genreCode\":" + genreCode);
    }

    static void idleFor(int ms) throws InterruptedException {
        // The step count truncates, so 110 ms gives 5 steps, the same as 100. Each step moves the
        // looper 20 ms but sleeps only 5 ms, so virtual time runs ahead of the wall clock.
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
        // Playing from the list renders the song to a single .wav file under files/ss.
        File[] wavs = new File(library.getFilesDir(), "ss").listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, wavs.length);
        // a bar of intro and 3 bars at 100 bpm (2.4 s a bar), then 1.5 s of tail
        long frames = javax.sound.sampled.AudioSystem.getAudioFileFormat(wavs[0]).getFrameLength();
        // At 100 BPM a 4/4 bar lasts 4 × 0.6 s = 2.4 s. Four bars give 9.6 s, plus 1.5 s of tail
        // makes 11.1 s, or about 489510 frames at 44100 Hz, within ±2205 frames (50 ms).
        assertEquals(44100 * 11.1, frames, 44100 * 0.05);
    }

    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // A real down-and-up sequence reaches views that act on touch events, which performClick
        // would bypass.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MIDI file as events: {tick, status, data1, data2} of each short message, meta events as {tick, -type, data...}. */
    static List<int[]> events(Track track) {
        // Meta types are negated so they can never equal a status, which is always 0x80 to 0xFF.
        // Meta data bytes stay signed, so values of 0x80 or more come out negative and callers
        // mask them with 0xFF. SysEx events are skipped.
        List<int[]> list = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent e = track.get(i);
            if (e.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) e.getMessage();
                list.add(new int[]{(int) e.getTick(), m.getStatus(), m.getData1(), m.getData2()});
            } else if (e.getMessage() instanceof MetaMessage) {
                MetaMessage m = (MetaMessage) e.getMessage();
                byte[] d = m.getData();
                int[] row = new int[2 + d.length];
                row[0] = (int) e.getTick();
                row[1] = -m.getType();
                for (int j = 0; j < d.length; j++) row[2 + j] = d[j];
                list.add(row);
            }
        }
        return list;
    }

    /** The first value of a short message of the given status in the track, -1 if none. */
    static int first(Track track, int status) {
        // For example, first(track, 0xC3) gives the program number of the first program change on
        // channel 4 (index 3).
        for (int[] e : events(track)) if (e[1] == status) return e[2];
        return -1;
    }

    static List<Integer> notes(Track track) {
        List<Integer> list = new ArrayList<>();
        // Only note-ons with a velocity above 0 are counted, since a velocity of 0 acts as a
        // note-off. The channel is ignored.
        for (int[] e : events(track)) if ((e[1] & 0xF0) == 0x90 && e[3] > 0) list.add(e[2]);
        return list;
    }

    @Test
    public void editorPlaysAndTheNextPlayHasTheNewKeyAndBpm() throws Exception {
        GMSActivity editor = EditorTest.openEditor(EditorTest.ALBUM);
        android.widget.SeekBar seekBar = editor.findViewById(R.id.play_seekbar);
        editor.findViewById(R.id.play_song).performClick();
        SettingsTest.waitFor(editor::isPlayingSong);
        // About 600 ms of virtual time passes so the seek bar has a chance to move.
        idleFor(600);
        assertTrue("the seek bar moves", seekBar.getProgress() > 0);
        editor.findViewById(R.id.play_song).performClick();
        assertTrue("paused", !editor.isPlayingSong());

        // Key and tempo are raised by touch, and the MIDI written next must reflect both.
        tap(editor.findViewById(R.id.edit_keysignature_up));
        tap(editor.findViewById(R.id.edit_bpm_up));
        Sequence midi = MidiSystem.getSequence(editor.getMidiFile());
        Track conductor = midi.getTracks()[0];
        int[] tempo = events(conductor).get(0);
        assertEquals(-0x51, tempo[1]);
        // The tempo meta data is three big-endian bytes of microseconds per quarter: 60000000 /
        // 101 = 594059, that is, 101 BPM.
        assertEquals(60000000 / 101, ((tempo[2] & 0xFF) << 16) | ((tempo[3] & 0xFF) << 8) | (tempo[4] & 0xFF));
        // the MELODY genre: the melody alone, a semitone up
        assertEquals(2, midi.getTracks().length);
        assertEquals(java.util.Arrays.asList(61, 65, 68, 73), notes(midi.getTracks()[1]));
    }

    /** The genre button in the panel whose inner title reads the genre's name. */
    static View genreButton(GMSActivity editor, GenreEnum genre) {
        String name = GenreEnum.getGenreStringAt(editor, genre.getGenreIndex());
        List<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the name, ignoring case, so
        // the results are filtered by id below.
        editor.findViewById(R.id.genre_button_pannel).findViewsWithText(new ArrayList<>(), name, View.FIND_VIEWS_WITH_TEXT);
        ArrayList<View> titles = new ArrayList<>();
        editor.findViewById(R.id.genre_button_pannel).findViewsWithText(titles, name, View.FIND_VIEWS_WITH_TEXT);
        for (View title : titles) {
            // The button is the parent of the matching inner title.
            if (title.getId() == R.id.genre_inner_title) return (View) title.getParent();
        }
        throw new AssertionError("no button for " + genre);
    }

    @Test
    public void genrePanelPicksPreviewsAndChangesChords() throws Exception {
        GMSActivity editor = EditorTest.openEditor(EditorTest.ALBUM);
        editor.showGenre(editor.findViewById(R.id.genre));
        shadowOf(Looper.getMainLooper()).idle();
        View ballad = genreButton(editor, GenreEnum.BALLAD);
        ballad.findViewById(R.id.genre_play).performClick();
        SettingsTest.waitFor(editor::isPlayingSong);
        assertEquals(GenreEnum.BALLAD, editor.CURRENT_SELECTED_GENRE);
        Sequence midi = MidiSystem.getSequence(editor.getMidiFile());
        // conductor, melody, piano, pad, bass, drum; the drum on channel 10
        assertEquals(6, midi.getTracks().length);
        // Status 0xC9 is a program change on channel 10, which is channel index 9.
        assertEquals(0xC9, events(midi.getTracks()[5]).get(0)[1]);
        // A MetaMessage's raw bytes begin with 0xFF, the type and the length, so bytes 3 to 5
        // carry the tempo: 60000000 / 80 = 750000, that is, 80 BPM.
        assertEquals(60000000 / 80, midi.getTracks()[0].get(0).getMessage().getMessage()[3] << 16 & 0xFF0000
                | (midi.getTracks()[0].get(0).getMessage().getMessage()[4] & 0xFF) << 8 | midi.getTracks()[0].get(0).getMessage().getMessage()[5] & 0xFF);

        // each refresh takes the next chord alternative
        ballad.findViewById(R.id.genre_refresh).performClick();
        SettingsTest.waitFor(editor::isPlayingSong);
        // The chords are cloned because the next refresh may change the map's array in place.
        int[] chords = editor.genreChordsMap.get(GenreEnum.BALLAD).clone();
        ballad.findViewById(R.id.genre_refresh).performClick();
        SettingsTest.waitFor(editor::isPlayingSong);
        assertEquals(chords.length, editor.genreChordsMap.get(GenreEnum.BALLAD).length);
        assertTrue("the next chord alternative", !java.util.Arrays.equals(chords, editor.genreChordsMap.get(GenreEnum.BALLAD)));
    }

    @Test
    public void genrePanelDownloadsAGenreSoundfont() throws Exception {
        GMSActivity editor = EditorTest.openEditor(EditorTest.ALBUM);
        editor.showGenre(editor.findViewById(R.id.genre));
        shadowOf(Looper.getMainLooper()).idle();
        // The premium tab lists DISCO, whose download button shows while its soundfont is absent.
        editor.findViewById(R.id.premium_genre).performClick();
        View disco = genreButton(editor, GenreEnum.DISCO);
        View down = disco.findViewById(R.id.genre_sf_down);
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // the progress shows at once (on a loaded machine the download may already be over by the next idle)
        assertEquals(View.VISIBLE, disco.findViewById(R.id.download_progress_main).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView percent = disco.findViewById(R.id.current_downsize);
        SettingsTest.waitFor(() -> percent.getText().toString().endsWith("%"));
        SettingsTest.waitFor(() -> disco.findViewById(R.id.genre_play).getVisibility() == View.VISIBLE);
        File sf2 = new File(editor.getFilesDir(), "plug-in/DISCO/HumOn.sf2");
        // A complete download has the same size as the file the server holds.
        assertEquals(new File(System.getProperty("download.root"), "DISCO-Humon.sf2").length(), sf2.length());
        assertEquals(View.INVISIBLE, down.getVisibility());
        assertEquals(View.INVISIBLE, disco.findViewById(R.id.download_progress_main).getVisibility());
        assertTrue(editor.isExistSf2(GenreEnum.DISCO, "HumOn.sf2"));
    }

    /** The volume (controller 7) of each channel track of the editor's next MIDI. */
    static int volumeOf(GMSActivity editor, int track) throws Exception {
        // This relies on the track's second event being the volume controller, whose data2 is the
        // level.
        return events(MidiSystem.getSequence(editor.getMidiFile()).getTracks()[track]).get(1)[3];
    }

    @Test
    public void mixerChangesShowInTheNextMidi() throws Exception {
        GMSActivity editor = EditorTest.openEditor(album(4)); // BALLAD: melody, piano, pad, bass, drum
        editor.showMixer(editor.findViewById(R.id.mixer));
        idleFor(100);
        ViewGroup rows = editor.findViewById(R.id.track_instrument_pannel);
        // drag the piano's volume to near its start
        android.widget.SeekBar piano = rows.getChildAt(2).findViewById(R.id.track_volume_seekbar);
        long now = android.os.SystemClock.uptimeMillis();
        // The drag goes from the middle to one fifth of the width, so the progress should land
        // well below its start but above 0.
        float y = piano.getHeight() / 2f;
        piano.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, piano.getWidth() / 2f, y, 0));
        piano.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, piano.getWidth() / 5f, y, 0));
        piano.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_UP, piano.getWidth() / 5f, y, 0));
        int pianoVolume = piano.getProgress();
        assertTrue(pianoVolume > 0 && pianoVolume < 60);
        // mute the pad
        rows.getChildAt(4).findViewById(R.id.track_sound_off_imageview).performClick();
        // the bass takes the second instrument of its picker, which previews it
        rows.getChildAt(6).findViewById(R.id.inst_radius_view).performClick();
        android.widget.LinearLayout tiles = editor.findViewById(R.id.si_in_pannel);
        tiles.getChildAt(2).performClick();
        // soundPool is a private field, reached by reflection. Reporting the sample as loaded lets
        // the editor's load listener play the preview.
        android.media.SoundPool pool = org.robolectric.util.ReflectionHelpers.getField(editor, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.in_00032, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.in_00032));

        Sequence midi = MidiSystem.getSequence(editor.getMidiFile());
        assertEquals(pianoVolume, events(midi.getTracks()[2]).get(1)[3]);
        assertEquals(0, events(midi.getTracks()[3]).get(1)[3]);
        // 0xC3 is a program change on channel index 3; picking the sample in_00032 sets the bass
        // to program 32.
        assertEquals(32, first(midi.getTracks()[4], 0xC3));
        // undo takes the mute back
        editor.findViewById(R.id.edit_undo).performClick();
        idleFor(100);
        assertEquals(60, volumeOf(editor, 3));
        assertEquals(pianoVolume, volumeOf(editor, 2));
    }

    @Test
    public void aPremiumGenreWithoutItsSoundfontGoesToTheGenrePanel() throws Exception {
        StartAndLibraryTest.writeAsData(album(8)); // DISCO, no soundfont downloaded
        LibraryActivity library = StartAndLibraryTest.launch();
        AlbumsTest.tapCover(library, 0);
        AlbumsTest.rows(library).getLayoutManager().findViewByPosition(0).findViewById(R.id.playback).performClick();
        idleFor(200);
        // A premium genre without its soundfont refuses to play and asks instead.
        assertTrue("nothing plays", !ItemAdapter.isPlayingSong());
        android.app.Dialog asked = null;
        // Every dialog shown so far is scanned and the last one with the matching title wins; if
        // there is none, asked stays null and the click below throws.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView title = d.findViewById(R.id.title);
            if (title != null && library.getString(R.string.soundfont_required).contentEquals(title.getText())) asked = d;
        }
        asked.findViewById(R.id.ok).performClick();
        android.content.Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(GMSActivity.class.getName(), next.getComponent().getClassName());
        // Confirming opens the editor with a flag asking it to show the genre panel.
        assertTrue(next.getBooleanExtra("show_genre_pannel", false));
    }

    @Test
    public void aBaseSoundfontUnder40300000BytesIsOfferedAgainAndDownloaded() throws Exception {
        GMSActivity editor = EditorTest.openEditor(EditorTest.ALBUM);
        File base = new File(editor.getFilesDir(), "ssf2/HumOn.sf2");
        base.getParentFile().mkdirs();
        // The file is one byte under the threshold, so it counts as incomplete and the download is
        // offered.
        Files.write(base.toPath(), new byte[40299999]);
        assertTrue(editor.downBaseSf2Progress());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The wait ends when the file reaches the served size of 40400000 bytes; after that the
        // download is no longer offered.
        SettingsTest.waitFor(() -> base.length() == 40400000);
        assertTrue("complete: not offered again", !editor.downBaseSf2Progress());
    }

    @Test
    public void aMixerEditAfterUndoLeavesTheUndoneStateAsItWas() throws Exception {
        GMSActivity editor = EditorTest.openEditor(album(4)); // BALLAD: melody, piano, pad, bass, drum
        editor.showMixer(editor.findViewById(R.id.mixer));
        idleFor(100);
        int piano = volumeOf(editor, 2);
        ViewGroup rows = editor.findViewById(R.id.track_instrument_pannel);
        rows.getChildAt(4).findViewById(R.id.track_sound_off_imageview).performClick(); // mute the pad
        rows.getChildAt(6).findViewById(R.id.track_sound_off_imageview).performClick(); // mute the bass
        // The undo restores the bass, leaving only the pad muted.
        editor.findViewById(R.id.edit_undo).performClick(); // back to: pad muted
        idleFor(100);
        rows = editor.findViewById(R.id.track_instrument_pannel);
        rows.getChildAt(2).findViewById(R.id.track_sound_off_imageview).performClick(); // mute the piano
        // The new mute after the undo takes effect on its own.
        assertEquals(0, volumeOf(editor, 2));
        editor.findViewById(R.id.edit_undo).performClick(); // back to: pad muted, piano on
        idleFor(100);
        // The second undo takes back only the piano's mute, and the pad muted before it stays
        // muted.
        assertEquals(piano, volumeOf(editor, 2));
        assertEquals(0, volumeOf(editor, 3));
    }
}
