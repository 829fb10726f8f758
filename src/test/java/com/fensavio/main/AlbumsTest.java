/*
 * Drives the library screen under Robolectric against album data written to the app's files, then
 * reads the saved JSON back to check what each user action stored. The static helpers build that
 * JSON (the song and album strings and the SONGS fixture) and read it back (saved,
 * savedSongNames). Other helpers act for the user: they tap carousel covers, open the album panel,
 * drag rows by their grab handle and pick rows of the select-mode panel. Most helpers end by
 * idling the main looper, so posted work and dialogs appear before the next step. Static state,
 * the paid-item map and the song selection, is cleared after every test so tests stay independent.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fensavio.client.SongDao;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.utils.Utils;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** Create, rename, delete and reorder albums; the song list and its drag reorder; select mode. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

    /**
     * Builds one song object as JSON text. The name is pasted in unescaped, so it must hold no
     * quote or backslash. keySignature 2 is the value the drag test later expects to find again
     * after the song list is rewritten.
     */
    static String song(int aid, int sid, String name) {
        return "{\"uid\":-1,\"aid\":" + aid + ",\"sid\":" + sid + ",\"songName\":\"" + name
                + "\",\"regdateValue\":1500000000,\"keySignature\":2,\"instrumentList\":[]}";
    }

    /**
     * Builds one album object. songs is a comma-joined run of song() strings, or empty for none.
     * songCount is written as given, not counted, so a test can claim 300 songs while listing
     * none.
     */
    static String album(int aid, String name, int ordering, int songCount, String songs) {
        return "{\"uid\":-1,\"aid\":" + aid + ",\"albumName\":\"" + name + "\",\"ordering\":" + ordering
                + ",\"songCount\":" + songCount + ",\"songList\":[" + songs + "]}";
    }

    /**
     * Two albums: the first (aid 2000005) holds songs A, B and C in that order, and the second is
     * empty. Tests compare joined names, so the untouched first album reads "ABC".
     */
    static final String SONGS = "[" + album(2000005, "Road songs", 1, 3, song(2000005, 3000001, "A") + ","
            + song(2000005, 3000002, "B") + "," + song(2000005, 3000003, "C")) + ","
            + album(2000006, "Lullabies", 2, 0, "") + "]";

    /**
     * Runs after each test, so one test's purchase state or song selection cannot leak into the
     * next.
     */
    @After
    public void reset() {
        // Null drops any paid items a test installed, such as the pro item set in the duplicate
        // test.
        BuyItemManager.setBuyItemMap(null);
        // the selection is kept in a static list
        if (SongListFragment.parentLibraryActivity != null) {
            // A fresh instance reaches the same static list, so it can clear it. The null check
            // skips this when parentLibraryActivity was never set.
            new SongListFragment().clearSelectedDeletedSongDaoList();
        }
    }

    /**
     * Reads the album data file back from disk, so assertions check what was persisted rather than
     * what the screen shows.
     */
    static JSONArray saved() {
        return Utils.getAsData(RuntimeEnvironment.getApplication().getFilesDir() + "/as/asdata.json");
    }

    /**
     * Joins the songName of every song in the album at albumIndex, in stored order. The untouched
     * SONGS fixture gives "ABC", and an empty album gives "".
     */
    static String savedSongNames(int albumIndex) throws Exception {
        JSONArray songs = saved().getJSONObject(albumIndex).getJSONArray("songList");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < songs.length(); i++) {
            names.append(songs.getJSONObject(i).getString("songName"));
        }
        return names.toString();
    }

    /**
     * Advances the main looper by one second and runs everything posted or delayed within that
     * time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Clicks a view inside the latest dialog. */
    static void clickInDialog(int id) {
        // Acts on the most recently shown dialog, so it must be called right after the action that
        // opened it.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** The Intent as the system hands it over: its extras go through a Parcel. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and rebuilding from it makes the extras serialize, so the receiver
        // sees only what survives marshalling, as on a real launch.
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so reading begins where writing began.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The rebuilt Intent does not depend on the parcel, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    /** Taps the cover of the carousel page at index. */
    static void tapCover(LibraryActivity library, int index) {
        CarouselPicker carousel = library.findViewById(R.id.ccp);
        // Jumps to the page without animation. Attached children need not be in page order, so the
        // loop below finds the page by its tag.
        carousel.setCurrentItem(index, false);
        idle();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View page = carousel.getChildAt(i);
            // Integer.valueOf(...).equals treats a null or non-Integer tag as no match, without
            // throwing.
            if (Integer.valueOf(index).equals(page.getTag())) {
                page.findViewById(R.id.pagerImg).performClick();
                idle();
                return;
            }
        }
        // Reached when the page for index is not among the currently attached children.
        throw new AssertionError("no page " + index);
    }

    /** Picks a row of the album panel (0 rename, 1 reorder, 2 delete) through its edit button. */
    static void albumPanel(LibraryActivity library, int row) {
        CarouselPicker carousel = library.findViewById(R.id.ccp);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View page = carousel.getChildAt(i);
            // Clicks the edit button on every attached child tagged with the current item, so only
            // the visible album's panel opens.
            if (Integer.valueOf(carousel.getCurrentItem()).equals(page.getTag())) {
                page.findViewById(R.id.lib_edit_img).performClick();
            }
        }
        idle();
        ListView list = library.findViewById(R.id.change_album_info_listview);
        // A null view with row passed as both position and id selects the panel entry as a tap
        // would.
        list.performItemClick(null, row, row);
        idle();
    }

    /** Drags a row by its grab handle onto the place of another row, with the finger. */
    static void drag(DragListView list, int from, int to) {
        RecyclerView rv = list.getRecyclerView();
        View fromRow = rv.getLayoutManager().findViewByPosition(from);
        View toRow = rv.getLayoutManager().findViewByPosition(to);
        View grab = ((DragItemAdapter.ViewHolder) rv.getChildViewHolder(fromRow)).mGrabView;
        int[] l = new int[2], g = new int[2], t = new int[2];
        // The touch events go to the list in its own coordinates, so each window location is taken
        // relative to the list's origin.
        list.getLocationInWindow(l);
        grab.getLocationInWindow(g);
        toRow.getLocationInWindow(t);
        // The drag starts at the centre of the grab handle. For example, a handle at window x 40,
        // 20 wide, in a list at x 0 gives x = 50.
        float x = g[0] - l[0] + grab.getWidth() / 2f, y = g[1] - l[1] + grab.getHeight() / 2f;
        float tx = t[0] - l[0] + toRow.getWidth() / 2f, ty = t[1] - l[1] + toRow.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, step linearly from the handle centre to the target row centre;
        // at i = 5 the finger is halfway. Idling after each move lets the drag list react between
        // steps.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            idle();
        }
        // The up event lands exactly on the target centre, which ends the drag and drops the row
        // there.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, tx, ty, 0));
        idle();
    }

    @Test
    public void createRenameAndDeleteAnAlbum() throws Exception {
        StartAndLibraryTest.writeAsData(StartAndLibraryTest.TWO_ALBUMS);
        LibraryActivity library = StartAndLibraryTest.launch();

        tapCover(library, 2); // the last page: new album
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_new_album_edittext)).setText("Demos");
        clickInDialog(R.id.ok);
        // The new album is appended at index 2 and, per these assertions, gets aid 2000000 and
        // ordering 3, one past the two existing albums.
        JSONObject created = saved().getJSONObject(2);
        assertEquals("Demos", created.getString("albumName"));
        assertEquals(2000000, created.getInt("aid"));
        assertEquals(3, created.getInt("ordering"));

        // Panel row 0 renames. The carousel still shows the new album, so the rename applies to
        // index 2.
        albumPanel(library, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.album_name_edittext)).setText("Demo tapes");
        clickInDialog(R.id.ok);
        assertEquals("Demo tapes", saved().getJSONObject(2).getString("albumName"));

        // Row 2 deletes the current album once OK confirms it. Only the two original albums remain
        // afterwards, in their original order.
        albumPanel(library, 2);
        clickInDialog(R.id.ok);
        assertEquals(2, saved().length());
        assertEquals(java.util.Arrays.asList("Road songs", "Lullabies"), StartAndLibraryTest.albumNames());
    }

    @Test
    public void anEmptyAlbumNameIsRefused() throws Exception {
        StartAndLibraryTest.writeAsData(StartAndLibraryTest.TWO_ALBUMS);
        LibraryActivity library = StartAndLibraryTest.launch();
        tapCover(library, 2);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_new_album_edittext)).setText("");
        clickInDialog(R.id.ok);
        // An empty name is refused with a toast. The dialog stays open and nothing new is saved.
        assertEquals(library.getString(R.string.correctly_album_name), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, saved().length());
    }

    @Test
    public void theTwoHundredthAlbumIsRefused() throws Exception {
        StringBuilder json = new StringBuilder("[");
        // 199 albums with aids from 2000100 and orderings 1 to 199, so the new-album page sits at
        // index 199.
        for (int i = 0; i < 199; i++) {
            json.append(i > 0 ? "," : "").append(album(2000100 + i, "A" + i, i + 1, 0, ""));
        }
        StartAndLibraryTest.writeAsData(json.append("]").toString());
        LibraryActivity library = StartAndLibraryTest.launch();
        // Remembers the last dialog so the test can show that no new one opened.
        Dialog before = ShadowDialog.getLatestDialog();
        tapCover(library, 199);
        assertEquals(library.getString(R.string.limit_add_new_album), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(199, saved().length());
    }

    @Test
    public void reorderAlbumsByDrag() throws Exception {
        StartAndLibraryTest.writeAsData(StartAndLibraryTest.TWO_ALBUMS);
        LibraryActivity library = StartAndLibraryTest.launch();
        // Panel row 1 starts the reorder screen instead of showing a dialog.
        albumPanel(library, 1);
        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(AlbumReorderingActivity.class.getName(), next.getComponent().getClassName());
        // Built from the parcelled intent, so the screen sees only extras that survive
        // marshalling.
        AlbumReorderingActivity reorder = Robolectric.buildActivity(AlbumReorderingActivity.class, delivered(next)).setup().get();
        idle();
        // Dragging row 0 onto row 1 swaps the two albums.
        drag((DragListView) reorder.findViewById(R.id.drag_list_view), 0, 1);
        reorder.findViewById(R.id.complete).performClick();
        assertTrue(reorder.isFinishing());

        // The saved order now has Lullabies first, with its ordering renumbered to 1.
        JSONArray saved = saved();
        assertEquals("Lullabies", saved.getJSONObject(0).getString("albumName"));
        assertEquals(1, saved.getJSONObject(0).getInt("ordering"));
        assertEquals("Road songs", saved.getJSONObject(1).getString("albumName"));
        // back in the library, the carousel shows the new order
        ReflectionHelpers.callInstanceMethod(library, "onRestart");
        ReflectionHelpers.callInstanceMethod(library, "onResume");
        idle();
        assertEquals("Lullabies", ((TextView) library.findViewById(R.id.album_title)).getText().toString());
    }

    /** Opens the first album's song list and select mode. */
    static SongListFragment openSelectMode(LibraryActivity library) {
        // Tapping the first cover opens that album's song list, and the select button then turns
        // on select mode. The fragment is found by the tag "fragment".
        tapCover(library, 0);
        library.findViewById(R.id.song_select).performClick();
        idle();
        return (SongListFragment) library.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    static RecyclerView rows(LibraryActivity library) {
        // The recycler inside the song list's drag list, whose rows are found by adapter position.
        return ((DragListView) library.findViewById(R.id.drag_list_view)).getRecyclerView();
    }

    @Test
    public void songListShowsTheSongsAndADragReordersThem() throws Exception {
        StartAndLibraryTest.writeAsData(SONGS);
        LibraryActivity library = StartAndLibraryTest.launch();
        tapCover(library, 0);
        RecyclerView rows = rows(library);
        // Three songs in the first album give three rows, and the first is labelled A.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("A", ((TextView) rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.text)).getText().toString());

        openSelectMode(library);
        // Dragging row 0 to row 2 moves A to the end, so ABC becomes BCA, and the new order is
        // already saved.
        drag((DragListView) library.findViewById(R.id.drag_list_view), 0, 2);
        assertEquals("BCA", savedSongNames(0));
        // the key signature survives the rewrite
        assertEquals(2, saved().getJSONObject(0).getJSONArray("songList").getJSONObject(0).getInt("keysignature"));
    }

    /** Taps the song rows at the given positions, then opens the select-mode panel. */
    static ListView selectAndOpenPanel(LibraryActivity library, int... positions) {
        // Each click adds a row to the fragment's selection. The delete button then opens the
        // panel, whose entries differ with the number of rows selected.
        for (int p : positions) {
            rows(library).getLayoutManager().findViewByPosition(p).performClick();
        }
        library.findViewById(R.id.song_select_delete).performClick();
        idle();
        return library.findViewById(R.id.change_song_info_listview);
    }

    static void pick(ListView panel, int row) {
        // With one song selected, the tests use 0 duplicate, 1 rename, 2 delete and 3 move. With
        // two selected, row 1 moves.
        panel.performItemClick(null, row, row);
        idle();
    }

    @Test
    public void selectModeRenamesDeletesAndMovesSongs() throws Exception {
        StartAndLibraryTest.writeAsData(SONGS);
        LibraryActivity library = StartAndLibraryTest.launch();
        openSelectMode(library);
        pick(selectAndOpenPanel(library, 0), 1); // rename
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.album_name_edittext)).setText("Intro");
        clickInDialog(R.id.ok);
        // Renaming the first song turns ABC into IntroBC.
        assertEquals("IntroBC", savedSongNames(0));

        // An empty recording file named with song B's sid, which deleting B is expected to remove.
        File recording = new File(library.getFilesDir(), "rc_saved/recording_gu_3000002.raw");
        recording.getParentFile().mkdirs();
        assertTrue(recording.createNewFile());
        openSelectMode(library);
        // Row 1 now holds B. Confirming the delete leaves IntroC and removes B's recording file.
        pick(selectAndOpenPanel(library, 1), 2); // delete
        clickInDialog(R.id.ok);
        assertEquals("IntroC", savedSongNames(0));
        assertFalse(recording.exists());

        SongListFragment songs = openSelectMode(library);
        // Selects both remaining songs.
        ListView panel = selectAndOpenPanel(library, 0, 1);
        // on a device the extras are marshalled when the move screen starts, before the library
        // clears its selection; Robolectric hands over the live list, so the test keeps a copy
        ArrayList<SongDao> selected = new ArrayList<>(songs.getSelectedDeleteSongDaoList());
        pick(panel, 1); // two selected: delete, move
        Intent next = shadowOf(library).getNextStartedActivity();
        // Puts the copied selection back under the extra name the move screen reads.
        next.putExtra("selectedSongDaoList", selected);
        assertEquals(SongMoveToAnotherAlbumActivity.class.getName(), next.getComponent().getClassName());
        SongMoveToAnotherAlbumActivity move = Robolectric.buildActivity(SongMoveToAnotherAlbumActivity.class, delivered(next)).setup().get();
        idle();
        RecyclerView albums = ((DragListView) move.findViewById(R.id.drag_list_view)).getRecyclerView();
        // Picks the first album row on the move screen. The assertions below show the songs land
        // in the album at index 1.
        albums.getLayoutManager().findViewByPosition(0).performClick();
        move.findViewById(R.id.complete).performClick();
        assertEquals(3333, shadowOf(move).getResultCode());
        // The move screen's result is handed back to the library by hand, which then saves the
        // move.
        shadowOf(library).receiveResult(next, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());

        // The first album is now empty, and the second holds both songs in their old order.
        assertEquals("", savedSongNames(0));
        assertEquals("IntroC", savedSongNames(1));
    }

    @Test
    public void duplicateIsForThePlanOnly() throws Exception {
        StartAndLibraryTest.writeAsData(SONGS);
        LibraryActivity library = StartAndLibraryTest.launch();
        openSelectMode(library);
        // Without a paid pro item, duplicate opens the purchase plan screen and the song count
        // stays at 3.
        pick(selectAndOpenPanel(library, 0), 0);
        assertEquals(PurchasePlanActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, saved().getJSONObject(0).getInt("songCount"));

        HashMap<String, BuyItem> paid = new HashMap<>();
        // An item stored under FUNCTION_PRO unlocks duplicating. After confirming, a copy of A is
        // saved beside the original, giving AABC.
        paid.put(BuyItemManager.FUNCTION_PRO, new BuyItem());
        BuyItemManager.setBuyItemMap(paid);
        openSelectMode(library);
        pick(selectAndOpenPanel(library, 0), 0);
        clickInDialog(R.id.ok);
        assertEquals("AABC", savedSongNames(0));
    }

    @Test
    public void anAlbumWithThreeHundredSongsTakesNoMore() throws Exception {
        StartAndLibraryTest.writeAsData("[" + album(2000005, "Road songs", 1, 1, song(2000005, 3000001, "A")) + ","
                + album(2000006, "Full", 2, 300, "") + "]");
        LibraryActivity library = StartAndLibraryTest.launch();
        openSelectMode(library);
        // Panel row 3 moves the single selected song.
        pick(selectAndOpenPanel(library, 0), 3);
        Intent next = shadowOf(library).getNextStartedActivity();
        SongMoveToAnotherAlbumActivity move = Robolectric.buildActivity(SongMoveToAnotherAlbumActivity.class, delivered(next)).setup().get();
        idle();
        // Row 0 on the move screen is the full album. Tapping it shows the over-300 popup and
        // leaves its selection marker invisible.
        View full = ((DragListView) move.findViewById(R.id.drag_list_view)).getRecyclerView().getLayoutManager().findViewByPosition(0);
        full.performClick();
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(move.getString(R.string.save_over_300_desc), ((TextView) popup.findViewById(R.id.sub_context)).getText().toString());
        assertEquals(View.INVISIBLE, full.findViewById(R.id.selected_view).getVisibility());
    }

    @Test
    public void completeWithoutAnAlbumMovesNothing() throws Exception {
        StartAndLibraryTest.writeAsData(SONGS);
        LibraryActivity library = StartAndLibraryTest.launch();
        SongListFragment songs = openSelectMode(library);
        ListView panel = selectAndOpenPanel(library, 0);
        // Copied so the move screen gets the selection even if the library clears its live list
        // first, as in the move test above.
        java.util.ArrayList<com.fensavio.client.SongDao> selected = new java.util.ArrayList<>(songs.getSelectedDeleteSongDaoList());
        pick(panel, 3); // one selected: move
        Intent next = shadowOf(library).getNextStartedActivity();
        next.putExtra("selectedSongDaoList", selected);
        SongMoveToAnotherAlbumActivity move = Robolectric.buildActivity(SongMoveToAnotherAlbumActivity.class, delivered(next)).setup().get();
        idle();
        // Complete with no album picked leaves the songs where they were and keeps the screen
        // open.
        move.findViewById(R.id.complete).performClick();
        assertEquals("ABC", savedSongNames(0));
        assertFalse(move.isFinishing());
    }
}
