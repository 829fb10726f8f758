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

/** J13 (score panel) and J10 without sound (editor: key, BPM, save). */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    // C4 quarter, E4 quarter, G4 half | rest quarter, C5 whole: tied over the bar line as dotted half + quarter
    static final String NOTES = "0x103c0x10400x20430x10000x4048";
    static final String ALBUM = "[{\"uid\":-1,\"aid\":2000005,\"albumName\":\"Road songs\",\"ordering\":1,\"songCount\":1,\"songList\":["
            + "{\"uid\":-1,\"aid\":2000005,\"sid\":1,\"songName\":\"Tune\",\"bpm\":100,\"genreCode\":1,\"keySignature\":0,"
            + "\"tsUpper\":4,\"tsLower\":4,\"clefValue\":0,\"pdVer\":2,\"pNdNannexString\":\"" + NOTES + "\",\"instrumentList\":[]}]}]";

    /** What the song list's edit action does, then the editor it starts. */
    static GMSActivity openEditor(String album) throws Exception {
        StartAndLibraryTest.writeAsData(album);
        LibraryActivity library = StartAndLibraryTest.launch();
        SongDao song = AlbumManager.getAlbumdaoList().get(0).getSongList(library.getFilesDir() + "/album/").get(0);
        List<int[]> pda = Utils.getPitchesDurationsAnnexList(song);
        CurrentSongDaoManager.setInit(song, pda.get(0), pda.get(1), pda.get(2), Utils.lyricArrays(song.getLyricString()), "", "lib");
        Intent intent = new Intent(library, GMSActivity.class).putExtra("total_song_count", 1);
        GMSActivity editor = Robolectric.buildActivity(GMSActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void scorePanelDrawsAndEditsTheSong() throws Exception {
        GMSActivity editor = openEditor(ALBUM);
        editor.showScore(editor.findViewById(R.id.score));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> pitches = new ArrayList<>();
        for (MusicalDrawUIElementABS e : editor.musicScoreElementList) {
            if (e instanceof DrawNote) pitches.add(((DrawNote) e).getPitch());
        }
        assertEquals(java.util.Arrays.asList(60, 64, 67, 72, 72), pitches);

        android.view.View decor = editor.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // tap the first note, then the first edit button (pitch up)
        MusicalDrawUIElementABS first = editor.musicScoreElementList.get(0);
        android.view.View staff = editor.findViewById(R.id.add_musicscore_view);
        float x = first.getStart_x() + first.getParentOneMeasureView().getX() + first.getWidth() / 2f;
        float y = first.getStart_y() + first.getParentOneMeasureView().getY() + first.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        staff.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        staff.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a tap selects the note", editor.musicScoreElementList.get(0).isSelected());

        // the edit panel's "pitch up" button raises the selected note; the string saved changes
        editor.findViewById(R.id.edit_button_pannel).findViewWithTag(editor.getString(R.string.pitch_p)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SongDao saved = new SongDao();
        editor.setSongDaoDatas(saved);
        // saved as laid out: the rest that fills the last measure (1440 ticks) comes along
        assertEquals(NOTES.replaceFirst("103c", "103d") + "0x3000", saved.getpNdNannexString());
    }

    static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static org.json.JSONObject savedSong() throws Exception {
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
        assertEquals(101, savedSong().getInt("bpm"));
    }

    @Test
    public void premiumGenreNotBoughtGoesToTheGateOnSave() throws Exception {
        GMSActivity editor = openEditor(ALBUM.replace("\"genreCode\":1", "\"genreCode\":8"));
        tap(editor.findViewById(R.id.edit_bpm_up));
        editor.findViewById(R.id.edit_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the upgrade / video gate shows", editor.findViewById(R.id.upgrade_to_pro_text).isShown());
        assertEquals(100, savedSong().getInt("bpm"));
    }
}
