/*
 * Drives the app's start path under Robolectric. Each test may seed files/as/asdata.json with
 * album JSON, then runs SplashActivity until it starts LibraryActivity, and builds that activity
 * from the Intent it was sent. The tests then check AlbumManager's static album list, the saved
 * data file and the library's views. Seeding has to happen before launch, because the splash
 * screen runs during launch. StoreTest also reuses launch to put a signed-up user through the
 * launcher.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.utils.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The launcher prepares the user's data and opens the library; the library hub. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLibraryTest {

    /**
     * Two song-less albums for uid -1, ordered 1 and 2, listed in the order the tests expect back
     * from AlbumManager.
     */
    static final String TWO_ALBUMS = "[{\"uid\":-1,\"aid\":2000005,\"albumName\":\"Road songs\",\"ordering\":1,\"songCount\":0,\"songList\":[]},"
            + "{\"uid\":-1,\"aid\":2000006,\"albumName\":\"Lullabies\",\"ordering\":2,\"songCount\":0,\"songList\":[]}]";

    /**
     * Writes the JSON as UTF-8 to files/as/asdata.json after creating the as folder; an existing
     * file is truncated and replaced.
     */
    static void writeAsData(String json) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "as");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "asdata.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs SplashActivity as the launcher does and returns the library it opens. */
    static LibraryActivity launch() throws Exception {
        // setup() takes the splash screen through create, start and resume; work it posts to the
        // main looper only runs once the loop below idles it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls for up to 60 s of wall time. Each pass drains the main looper so callbacks posted
        // by the splash screen's background work can run, then checks for a started activity; the
        // sleep gives background threads time between passes.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && next == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull("the launcher opens the library", next);
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // Built from the exact Intent the splash screen sent, so its extras reach the library; the
        // final idle lets work posted during setup finish before callers look.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return library;
    }

    /**
     * Album names from AlbumManager's static list in list order, skipping null entries; it
     * reflects whatever the most recent launch loaded.
     */
    static ArrayList<String> albumNames() {
        ArrayList<String> names = new ArrayList<>();
        for (AlbumDao album : AlbumManager.getAlbumdaoList()) {
            if (album != null) {
                names.add(album.getAlbumName());
            }
        }
        return names;
    }

    @Test
    public void launcherOpensTheLibraryWithTheUsersAlbums() throws Exception {
        writeAsData(TWO_ALBUMS);
        LibraryActivity library = launch();
        // The launcher passes uid -1 as an extra; the default 0 would only come back if the extra
        // were absent.
        assertEquals(-1, library.getIntent().getIntExtra("uid", 0));
        assertEquals(java.util.Arrays.asList("Road songs", "Lullabies"), albumNames());
        // the default covers were copied out of the assets for the albums to show
        assertTrue(new File(library.getFilesDir(), "album/default_album_img_1.png").length() > 0);
    }

    @Test
    public void launcherMakesTheFirstAlbumForAUserWithoutData() throws Exception {
        // With no asdata.json written, the launcher must create exactly one album named by
        // R.string.my_album and persist it.
        launch();
        assertEquals(1, albumNames().size());
        String myAlbum = RuntimeEnvironment.getApplication().getString(R.string.my_album);
        assertEquals(myAlbum, albumNames().get(0));
        // Reads the file back so the check covers what was saved, not only what is held in memory.
        JSONArray saved = Utils.getAsData(RuntimeEnvironment.getApplication().getFilesDir() + "/as/asdata.json");
        assertEquals(1, saved.length());
        assertEquals(myAlbum, saved.getJSONObject(0).getString("albumName"));
    }

    @Test
    public void libraryShowsTheCarouselTheDrawerAndTheSelectedAlbumsName() throws Exception {
        writeAsData(TWO_ALBUMS);
        LibraryActivity library = launch();
        CarouselPicker carousel = library.findViewById(R.id.ccp);
        // two albums and the "new album" page
        assertEquals(3, carousel.getAdapter().getCount());
        TextView title = library.findViewById(R.id.album_title);
        // The carousel starts at position 0, so the title shows the first album.
        assertEquals("Road songs", title.getText().toString());

        // Moving to position 1 must update the title; the idle runs the page-change work posted to
        // the main looper before the check.
        carousel.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lullabies", title.getText().toString());

        DrawerLayout drawer = library.findViewById(R.id.drawer_layout);
        // No animation, so the drawer is fully open after a single idle.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, library.findViewById(R.id.settings_pannel).getVisibility());
    }

    @Test
    public void rateNowWithNoStoreAppKeepsTheLibraryOpen() throws Exception {
        writeAsData(TWO_ALBUMS);
        LibraryActivity library = launch();
        // With checkActivities(true), startActivity throws when no app can handle the Intent, like
        // a device without a store app; the ok button must cope with that and leave the library
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        library.showRateUsPopup(true, true, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // user_rate is still recorded in user_info even though the store link could not be opened.
        assertTrue(library.getSharedPreferences("user_info", 0).getBoolean("user_rate", false));
        assertFalse(library.isFinishing());
    }

    @Test
    public void fullMidiHistorySurvivesARotation() throws Exception {
        writeAsData(TWO_ALBUMS);
        LibraryActivity library = launch();
        ActivityController<FullMidiHistoryActivity> history = Robolectric.buildActivity(FullMidiHistoryActivity.class,
                new Intent(library, FullMidiHistoryActivity.class).putExtra("expert_uid", 1)).setup();
        // recreate() destroys and rebuilds the activity as a configuration change does; the
        // rebuilt instance must show the empty-state view again.
        history.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, history.get().findViewById(R.id.no_midi_track_files).getVisibility());
    }

    @Test
    public void songImagesComeBackWhenTheSongListsAreLoadedAgain() throws Exception {
        writeAsData(EditorTest.ALBUM);
        LibraryActivity library = launch();
        String albumPath = library.getFilesDir() + "/album/";
        AlbumDao album = AlbumManager.getAlbumdaoList().get(0);
        assertNotNull(album.getSongList(albumPath).get(0).getSongImagePath());
        // Reloads the song lists and queries the same album object as before, so the image path
        // must survive the reload.
        AlbumManager.initAlbumDaoSongList();
        assertNotNull(album.getSongList(albumPath).get(0).getSongImagePath());
    }
}
