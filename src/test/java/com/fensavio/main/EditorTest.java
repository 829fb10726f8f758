/*
 * Drives the song editor activity under Robolectric against an album JSON written through
 * StartAndLibraryTest. openEditor repeats the song list's edit action: it launches the library,
 * loads the first song, splits its note data into the CurrentSongDaoManager state and then builds
 * GMSActivity. The score tests open the score panel and draw the decor view into a bitmap so the
 * measure views lay out and link their elements; they then tap notes or click edit controls.
 * Results are read back in two ways: from a fresh SongDao that setSongDaoDatas fills from the
 * editor's current state, or from the saved asdata.json. The main looper is idled after every UI
 * action because the editor's work is posted there.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fensavio.client.AlbumManager;
import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The score panel, and the editor without sound (key, BPM, save). */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    // C4 quarter, E4 quarter, G4 half | rest quarter, C5 whole: tied over the bar line as dotted half + quarter
    static final String NOTES = "0x103c0x10400x20430x10000x4048";
    /**
     * One album holding one song at 100 BPM in 4/4, with genre code 1, key 0 and clef 0, NOTES as
     * its note string and no instruments. Other tests build variants with plain string replaces
     * (of the genreCode or of NOTES), so those exact substrings must stay in this literal.
     */
    static final String ALBUM = "[{\"uid\":-1,\"aid\":2000005,\"albumName\":\"Road songs\",\"ordering\":1,\"songCount\":1,\"songList\":["
            + "{\"uid\":-1,\"aid\":2000005,\"sid\":1,\"songName\":\"Tune\",\"bpm\":100,\"genreCode\":1,\"keySignature\":0,"
            + "\"tsUpper\":4,\"tsLower\":4,\"clefValue\":0,\"pdVer\":2,\"pNdNannexString\":\"" + NOTES + "\",\"instrumentList\":[]}]}]";

    /** What the song list's edit action does, then the editor it starts. */
    static GMSActivity openEditor(String album) throws Exception {
        // Opening from "lib" is the ordinary library path; the tutorial test passes "rec" instead.
        return openEditor(album, "lib");
    }

    /**
     * The order matters. The album file must exist before the library launches, because the song
     * is read back through AlbumManager. CurrentSongDaoManager is filled before GMSActivity is
     * built, so the editor starts with this song already in place.
     */
    static GMSActivity openEditor(String album, String fromScreen) throws Exception {
        StartAndLibraryTest.writeAsData(album);
        LibraryActivity library = StartAndLibraryTest.launch();
        // Both get(0) calls take the first album and its first song, read from the "album/" folder
        // under the library's files dir; an album with no songs would throw here.
        SongDao song = AlbumManager.getAlbumdaoList().get(0).getSongList(library.getFilesDir() + "/album/").get(0);
        // The list holds three parallel int arrays in this order: pitches, durations and annex
        // values, which is the order setInit takes them.
        List<int[]> pda = Utils.getPitchesDurationsAnnexList(song);
        CurrentSongDaoManager.setInit(song, pda.get(0), pda.get(1), pda.get(2), Utils.lyricArrays(song.getLyricString()), "", fromScreen);
        // A total of 1 matches the single song in ALBUM.
        Intent intent = new Intent(library, GMSActivity.class).putExtra("total_song_count", 1);
        GMSActivity editor = Robolectric.buildActivity(GMSActivity.class, intent).setup().get();
        // Runs the work the editor posted during setup before the tests inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void afterARecordingTheGenreTutorialShowsItsEmojiAndMessageOverTheEditor() throws Exception {
        // Opening as if coming from a recording ("rec") is what brings up the genre tutorial card.
        GMSActivity editor = openEditor(ALBUM, "rec");
        android.view.View card = editor.getTutorialRoot();
        assertTrue(card.isShown());
        // getGlobalVisibleRect returns true only if part of the view is actually on screen, so
        // this checks more than visibility flags: a child clipped out of the card would fail.
        assertTrue("the emoji shows", card.findViewById(R.id.emoji).getGlobalVisibleRect(new android.graphics.Rect()));
        assertTrue("the message shows", card.findViewById(R.id.message).getGlobalVisibleRect(new android.graphics.Rect()));
    }

    @Test
    public void scorePanelDrawsAndEditsTheSong() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        // showScore receives the score button view itself, as a click handler would.
        editor.showScore(editor.findViewById(R.id.score));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> pitches = new ArrayList<>();
        // Only DrawNote elements are collected and rests are skipped, so the C5 tied across the
        // bar line shows up twice as 72.
        for (MusicalDrawUIElementABS e : editor.musicScoreElementList) {
            if (e instanceof DrawNote) pitches.add(((DrawNote) e).getPitch());
        }
        assertEquals(java.util.Arrays.asList(60, 64, 67, 72, 72), pitches);

        // tap the first note, then the first edit button (pitch up)
        tapNote(editor, 0);
        assertTrue("a tap selects the note", editor.musicScoreElementList.get(0).isSelected());

        // the edit panel's "pitch up" button raises the selected note; the string saved changes
        editor.findViewById(R.id.edit_button_pannel).findViewWithTag(editor.getString(R.string.pitch_p)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // saved as laid out: the rest that fills the last measure (1440 ticks) comes along
        assertEquals(NOTES.replaceFirst("103c", "103d") + "0x3000", savedNotes(editor));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi") // the runner's screen
    public void inTheBassClefEachNoteHeadIsInTheScoresView() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        editor.showScore(editor.findViewById(R.id.score));
        shadowOf(Looper.getMainLooper()).idle();
        // The clef panel reuses the metronome picker and the BPM done button: the picker is set to
        // 1 and the choice is confirmed.
        editor.showClefChangePannel();
        ((android.widget.NumberPicker) editor.findViewById(R.id.metronome_picker)).setValue(1);
        editor.findViewById(R.id.bpm_done_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View decor = editor.getWindow().getDecorView();
        // Drawing lays out and links the measure views, so the element coordinates and parent
        // measures are filled in.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.Rect shown = new android.graphics.Rect();
        editor.findViewById(R.id.musicscore_scroll_view).getGlobalVisibleRect(shown);
        int heads = 0;
        for (MusicalDrawUIElementABS e : editor.musicScoreElementList) {
            // Elements that no measure view has claimed were never drawn and have no position to
            // check.
            if (!(e instanceof DrawNote) || e.getParentOneMeasureView() == null) continue;
            // Element coordinates are relative to their measure view, so the rectangle is shifted
            // by that view's window location to compare it with the scroll view's window
            // rectangle.
            android.graphics.Rect head = new android.graphics.Rect(e.getStart_x(), e.getStart_y(), e.getStart_x() + e.getWidth(), e.getStart_y() + e.getHeight());
            int[] at = new int[2];
            e.getParentOneMeasureView().getLocationInWindow(at);
            head.offset(at[0], at[1]);
            // Heads past the right edge belong to later measures that are scrolled out of view and
            // are not counted.
            if (head.right > shown.right) continue; // a measure further along the line
            assertTrue("the head of " + ((DrawNote) e).getPitch() + " at " + head + " in " + shown, shown.contains(head));
            heads++;
        }
        // Only C4, E4 and G4 fall in the visible first measure; each of them must lie fully inside
        // the scroll view.
        assertEquals("the first measure's three notes", 3, heads);
    }

    /** Draws the score (the measure views link their elements while drawing), then taps element i. */
    static void tapNote(GMSActivity editor, int i) {
        android.view.View decor = editor.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        MusicalDrawUIElementABS note = editor.musicScoreElementList.get(i);
        // Uses the centre of the element, shifted by the measure view's getX/getY offset within
        // its parent; the touch is sent to the staff view.
        float x = note.getStart_x() + note.getParentOneMeasureView().getX() + note.getWidth() / 2f;
        float y = note.getStart_y() + note.getParentOneMeasureView().getY() + note.getHeight() / 2f;
        android.view.View staff = editor.findViewById(R.id.add_musicscore_view);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, with one shared down time, make a
        // single tap.
        staff.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        staff.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String savedNotes(GMSActivity editor) {
        SongDao saved = new SongDao();
        // Reads the editor's live state without touching the file on disk.
        editor.setSongDaoDatas(saved);
        return saved.getpNdNannexString();
    }

    static void press(GMSActivity editor, int id) {
        editor.findViewById(id).performClick();
        // idle() alone would not run tasks delayed by 50 ms; advancing the clock by 100 ms runs
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // undo/redo run 50 ms later
    }

    @Test
    public void deleteThenUndoThenRedo() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        editor.showScore(editor.findViewById(R.id.score));
        shadowOf(Looper.getMainLooper()).idle();
        // Taken from the editor rather than from NOTES, so it already includes anything the layout
        // adds.
        String before = savedNotes(editor);
        tapNote(editor, 0);
        editor.findViewById(R.id.edit_button_pannel).findViewWithTag(editor.getString(R.string.delete)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String deleted = savedNotes(editor);
        // Deleting the first note drops its token. The other notes and the rest the layout appends
        // stay in order.
        assertEquals("the C4 is gone", "0x10400x20430x10000x40480x3000", deleted);
        press(editor, R.id.edit_undo);
        // Undo must restore the exact string from before the delete, and redo must bring back the
        // deleted state.
        assertEquals(before, savedNotes(editor));
        press(editor, R.id.edit_redo);
        assertEquals(deleted, savedNotes(editor));
    }

    @Test
    public void transposeUpThenSaveWritesKeyAndPitches() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        editor.showScore(editor.findViewById(R.id.score));
        shadowOf(Looper.getMainLooper()).idle();
        // Transposes the whole song up one step; press waits past the delayed handling.
        press(editor, R.id.ms_edit_key_up);
        editor.findViewById(R.id.edit_done).performClick();
        // Confirming the title dialog is what writes the song to the file that savedSong reads.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.json.JSONObject song = savedSong();
        assertEquals(1, song.getInt("keysignature")); // written by Gson under the field name; AlbumDao reads either
        // startsWith allows tokens the layout appends. Every pitched token is raised by one while
        // the rest token stays unchanged.
        assertTrue(song.getString("pNdNannexString"), song.getString("pNdNannexString").startsWith("0x103d0x10410x20440x10000x4049"));
    }

    @Test
    public void exitAfterAnEditAsksAndLeavesWithoutSaving() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        // The BPM button is driven by raw touch events through tap rather than by performClick.
        tap(editor.findViewById(R.id.edit_bpm_up));
        // exit takes a View argument; null is passed because no view is needed here.
        editor.exit(null);
        assertTrue("the question comes first", !editor.isFinishing());
        // Choosing OK in the question leaves the editor, and the file still holds the original 100
        // BPM.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(100, savedSong().getInt("bpm"));
    }

    static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // The touch lands at (1, 1) in the view's own coordinates, so only the view's top-left
        // corner needs to be touchable.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static org.json.JSONObject savedSong() throws Exception {
        // Reads the first album's first song from the saved file, not from the editor's memory.
        return Utils.getAsData(RuntimeEnvironment.getApplication().getFilesDir() + "/as/asdata.json")
                .getJSONObject(0).getJSONArray("songList").getJSONObject(0);
    }

    @Test
    public void bpmUpThenSaveWritesTheSong() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        tap(editor.findViewById(R.id.edit_bpm_up));
        editor.findViewById(R.id.edit_done).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("save asks for the title", dialog);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One tap on BPM up, then saving: 100 + 1 = 101 in the written song.
        assertEquals(101, savedSong().getInt("bpm"));
    }

    @Test
    public void premiumGenreNotBoughtGoesToTheGateOnSave() throws Exception {
        // The only change from ALBUM is the genre code, swapped from 1 to 8.
        GMSActivity editor = openEditor(ALBUM.replace("\"genreCode\":1", "\"genreCode\":8"));
        tap(editor.findViewById(R.id.edit_bpm_up));
        editor.findViewById(R.id.edit_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving with an unbought premium genre shows the upgrade/video prompt instead of the
        // title dialog.
        assertTrue("the upgrade / video gate shows", editor.findViewById(R.id.upgrade_to_pro_text).isShown());
        // Nothing was written, so the file still holds 100 BPM.
        assertEquals(100, savedSong().getInt("bpm"));
    }
}
