/*
 * Covers guest mode and account changes against an AccountServer that is started fresh before
 * every test. The dialog shadow is reset at the same time, so getLatestDialog only sees this
 * test's dialogs. signUp registers through the real account screen and takes the launcher start
 * that follows, so a caller's next started activity is its own. The import test writes a guest
 * album, signs up, launches a signed-in library and checks that the checked guest songs reach both
 * the server user and the local album. The settings tests open SettingsContentsThreeDepthActivity
 * in a mode (0 for password, 1 for e-mail), lay its panel out at a fixed size and fill the
 * EditTexts in tree order.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.start.AppStart;
import com.fensavio.stubs.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The guest library, the import of its songs after sign-in, and the change of password / e-mail. */
@RunWith(RobolectricTestRunner.class)
public class GuestAndAccountChangeTest {

    /**
     * Replaced before every test, so users from one test never exist in another.
     */
    AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = AccountTest.server();
        // Without the reset, a dialog from an earlier test could satisfy the dialog checks.
        ShadowDialog.reset();
    }

    /** Signs up by e-mail through the account screen; returns the new user. */
    static AccountServer.User signUp(AccountServer server, String email, String pw) throws Exception {
        CreateAccountOrLoginActivity screen = AccountTest.openFromFirstScreen(false);
        AccountTest.submit(screen, email, pw);
        // the app's end of the sign-up (it stores the user, then starts the launcher); that start is taken here,
        // so that the caller's next started activity is its own
        AccountTest.waitFor(() -> AccountTest.startedClass(screen) != null);
        shadowOf(screen).getNextStartedActivity();
        return server.findByEmail(email);
    }

    static void collectChecks(View view, List<CheckBox> checks) {
        // Depth-first walk, so the boxes come back in the order the views appear in the tree.
        if (view instanceof CheckBox) {
            checks.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectChecks(((ViewGroup) view).getChildAt(i), checks);
            }
        }
    }

    @Test
    public void guestLibraryShowsTheGuestAlbumAndItsSongsImportIntoTheSignedInLibrary() throws Exception {
        // The guest album gets two songs, the number the checks below expect.
        AppStart.writeGuestAlbum(2);
        GuestLibraryActivity guest = Robolectric.buildActivity(GuestLibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(guest.getString(R.string.my_album), ((TextView) guest.findViewById(R.id.album_title)).getText().toString());
        assertTrue(((TextView) guest.findViewById(R.id.songs_count_info)).getText().toString().startsWith("2 "));

        AccountServer.User user = signUp(server, "gus@example.org", "guest-pw1");
        // The signed-in library holds one empty album owned by the new user's uid.
        StartAndLibraryTest.writeAsData("[{\"uid\":" + user.uid + ",\"aid\":3000001,\"albumName\":\"Mine\",\"ordering\":1,\"songCount\":0,\"songList\":[]}]");
        StartAndLibraryTest.launch();
        // Launching the library makes that album the current one.
        assertEquals(3000001, ParentLibraryActivity.CURRENT_AID);

        // Both counts are 0 because the target album is empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportSongFromGuestMode.class)
                .putExtra("song_count", 0).putExtra("current_album_song_count", 0);
        ImportSongFromGuestMode importScreen = Robolectric.buildActivity(ImportSongFromGuestMode.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View list = importScreen.findViewById(R.id.import_songs_fragment);
        // A fixed 720 × 1280 layout makes the list create its rows, so the check boxes exist
        // before they are searched for.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<CheckBox> checks = new ArrayList<>();
        collectChecks(list, checks);
        // One check box for each guest song.
        assertEquals(2, checks.size());
        for (CheckBox check : checks) {
            check.setChecked(true);
        }
        importScreen.findViewById(R.id.complete).performClick();
        // The upload, the result dialog and the local album update finish at different times, so
        // all three are awaited together.
        AccountTest.waitFor(() -> user.songs.size() == 2 && ShadowDialog.getLatestDialog() != null
                && AlbumManager.getAlbumdaoList().get(0).getSongCount() == 2);
        assertEquals(2, user.songs.size());
        AlbumDao mine = AlbumManager.getAlbumdaoList().get(0);
        assertEquals(2, mine.getSongCount());
    }

    @Test
    public void guestLibraryAsksForSignInBeyondFiveSongs() throws Exception {
        // Five guest songs is the case in which moving a recording asks for a sign-in.
        AppStart.writeGuestAlbum(5);
        GuestLibraryActivity guest = Robolectric.buildActivity(GuestLibraryActivity.class).setup().get();
        AccountTest.userInfo().edit().putInt("uid", 2000100).putString("user_email", "old@example.org").apply();
        // With five songs the method shows a dialog and starts nothing. It takes a View, and null
        // stands for no click source.
        guest.startToMoveRecording(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(guest).getNextStartedActivity());

        // "Login": the session ends and the sign-in screen opens over a cleared task
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent next = shadowOf(guest).getNextStartedActivity();
        assertEquals(SignInOrSignUpActivity.class.getName(), next.getComponent().getClassName());
        // The cleared task means the user can't go back into the guest library.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The session is ended by clearing every entry in user_info.
        assertTrue(AccountTest.userInfo().getAll().isEmpty());
    }

    static SettingsContentsThreeDepthActivity openChange(int mode) {
        // The "mode" extra chooses the form; 0 builds the password fields and 1 the e-mail field.
        SettingsContentsThreeDepthActivity screen = Robolectric.buildActivity(SettingsContentsThreeDepthActivity.class,
                new Intent().putExtra("mode", mode)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View pannel = screen.findViewById(R.id.settings_contents_preference_pannel);
        pannel.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        pannel.layout(0, 0, 720, 1280);
        return screen;
    }

    /**
     * Returns the list it was given, so a single call both collects the fields and hands them
     * back.
     */
    static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void passwordChangeReachesTheServer() throws Exception {
        AccountServer.User user = signUp(server, "hal@example.org", "old-pw-1");
        SettingsContentsThreeDepthActivity screen = openChange(0);
        List<EditText> fields = editTexts(screen.findViewById(R.id.settings_contents_preference_pannel), new ArrayList<>());
        // In order, the three fields are the current password, the new password and its
        // confirmation.
        assertEquals(3, fields.size());
        fields.get(0).setText("old-pw-1");
        fields.get(1).setText("new-pw-2");
        fields.get(2).setText("new-pw-2");
        screen.findViewById(R.id.content_button).performClick();
        // The screen finishes only after a change succeeds.
        AccountTest.waitFor(screen::isFinishing);
        assertEquals("new-pw-2", user.pw);
        // The new password is stored in the local user_info as well as on the server.
        assertEquals("new-pw-2", AccountTest.userInfo().getString("user_pw", null));
    }

    @Test
    public void aWrongCurrentPasswordOrAMismatchChangesNothing() throws Exception {
        AccountServer.User user = signUp(server, "ivy@example.org", "ivy-pw-1");
        SettingsContentsThreeDepthActivity screen = openChange(0);
        List<EditText> fields = editTexts(screen.findViewById(R.id.settings_contents_preference_pannel), new ArrayList<>());
        // The first attempt gives a wrong current password; the second gives the right one but a
        // confirmation that does not match.
        fields.get(0).setText("not-mine-1");
        fields.get(1).setText("new-pw-2");
        fields.get(2).setText("new-pw-2");
        screen.findViewById(R.id.content_button).performClick();
        fields.get(0).setText("ivy-pw-1");
        fields.get(1).setText("new-pw-2");
        fields.get(2).setText("new-pw-3");
        screen.findViewById(R.id.content_button).performClick();
        // A condition that never holds, used only to give pending work time to run before
        // nothing-changed is checked.
        AccountTest.waitFor(() -> false);
        assertEquals("ivy-pw-1", user.pw);
    }

    @Test
    public void emailChangeReachesTheServerAndSignsInWithTheNewEmail() throws Exception {
        AccountServer.User user = signUp(server, "joe@example.org", "joe-pw-1");
        SettingsContentsThreeDepthActivity screen = openChange(1);
        List<EditText> fields = editTexts(screen.findViewById(R.id.settings_contents_preference_pannel), new ArrayList<>());
        // The e-mail form has a single field.
        assertEquals(1, fields.size());
        fields.get(0).setText("joe.new@example.org");
        screen.findViewById(R.id.content_button).performClick();
        AccountTest.waitFor(screen::isFinishing);
        // Both the server user and the stored user_email now carry the new address.
        assertEquals("joe.new@example.org", user.email);
        assertEquals("joe.new@example.org", AccountTest.userInfo().getString("user_email", null));
    }
}
