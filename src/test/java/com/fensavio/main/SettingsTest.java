/*
 * Robolectric tests for the upgrade purchase, the settings pages and the push notice, mostly
 * driven from a LibraryActivity launched through StartAndLibraryTest. A local download server is
 * started once per JVM, and its URL and root directory are passed through system properties; tests
 * write or delete JSON files under that root to control what the app downloads. Screens are
 * chained by taking each started Intent from its shadow and building that Activity, preference
 * rows are found by their visible text, and network results are awaited by polling while the main
 * looper runs. The served directory is shared, so a file a test writes or deletes stays for later
 * tests.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fensavio.analytics.FirebaseInstanceIDService;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.stubs.BillingHost;
import com.fensavio.stubs.BillingService;
import com.fensavio.stubs.DownloadServer;
import com.fensavio.utils.Utils;
import com.google.firebase.messaging.RemoteMessage;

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
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** The upgrade, the settings and the push message, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Root directory of the download server, shared by every test in the class.
     */
    static File served;

    /** One download stand-in per test run: UserClient reads download.url once. */
    @BeforeClass
    public static void startDownloadServer() throws Exception {
        // The property guard means a server already started in this JVM, by another class or an
        // earlier run, is reused rather than started again.
        if (System.getProperty("download.url") == null) {
            File root = Files.createTempDirectory("download").toFile();
            System.setProperty("download.url", new DownloadServer(root, 0).getUrl());
            System.setProperty("download.root", root.getPath());
        }
        // Taken from the property rather than from the local root, so it also points at a server
        // started elsewhere in the JVM.
        served = new File(System.getProperty("download.root"));
    }

    /**
     * Polls the condition while running the main looper, and asserts it once more at the end, so a
     * timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // up to 60 s of real time: downloads run on the HTTP client's threads, slower on a loaded machine
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T follow(Activity from, Class<T> to) {
        // Consumes the next started Intent from the shadow, so a later call sees the start after
        // it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(to.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume; idling then runs what those callbacks posted.
        T activity = Robolectric.buildActivity(to, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The preference list's row showing this text. */
    static View row(Activity activity, int panel, String text) {
        // The list sits inside the given panel under android.R.id.list.
        ListView list = activity.findViewById(panel).findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text);
            // contentEquals compares against the TextView's CharSequence; rows without an
            // R.id.text view are skipped. Only rows laid out as children are searched, so a row
            // scrolled out of view returns null.
            if (title != null && text.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void clickRow(Activity activity, int panel, String text) {
        View row = row(activity, panel, text);
        // The row must exist; a null from row() throws here.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Passes the row's real position and item id, so the list's click listener gets the same
        // arguments as from a tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingsActivity openSettings(LibraryActivity library) {
        library.findViewById(R.id.settings_pannel).performClick();
        return follow(library, SettingsActivity.class);
    }

    /** Settings, "get song data", the e-mail typed and the lookup pressed; returns the song data page. */
    static SettingsContentsActivity lookUpSongData(LibraryActivity library, String email) {
        SettingsActivity settings = openSettings(library);
        // Rows are found by their localized label, so the string resource is used instead of a
        // literal.
        clickRow(settings, R.id.settings_preference_pannel, settings.getString(R.string.get_song_data));
        SettingsContentsActivity songData = follow(settings, SettingsContentsActivity.class);
        ListView list = songData.findViewById(R.id.settings_contents_preference_pannel).findViewById(android.R.id.list);
        ((EditText) list.findViewById(R.id.edit_text)).setText(email);
        songData.findViewById(R.id.content_button).performClick();
        return songData;
    }

    @Test
    public void songDataByEmailReplacesTheLibrarysAlbums() throws Exception {
        // The server's us directory holds the e-mail-to-id mapping and the album data for that id,
        // which the lookup reads in that order.
        new File(served, "us").mkdirs();
        Files.write(new File(served, "us/userinfo.json").toPath(), "{\"me@example.com\":[2000100]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served, "us/2000100.json").toPath(), StartAndLibraryTest.TWO_ALBUMS.getBytes(StandardCharsets.UTF_8));
        LibraryActivity library = StartAndLibraryTest.launch();
        // Before the lookup, the library shows a single album.
        assertEquals(1, StartAndLibraryTest.albumNames().size());

        SettingsContentsActivity songData = lookUpSongData(library, "me@example.com");
        ListView list = songData.findViewById(R.id.settings_contents_preference_pannel).findViewById(android.R.id.list);
        TextView emailType = list.findViewById(R.id.email1);
        // The lookup has answered once the e-mail type view shows "Email".
        waitFor(() -> "Email".contentEquals(emailType.getText()));

        emailType.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Confirming the dialog downloads the data; success is read from the uid stored in the
        // user_info preferences.
        waitFor(() -> songData.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("uid", -1) == 2000100);
        TextView asked = ShadowDialog.getLatestDialog().findViewById(R.id.sub_context);
        assertEquals(songData.getString(R.string.restart_to_change_album_data), asked.getText().toString());

        // the restart: the launcher reads the downloaded data
        StartAndLibraryTest.launch();
        assertEquals(Arrays.asList("Road songs", "Lullabies"), StartAndLibraryTest.albumNames());
    }

    @Test
    public void upgradeAnswersUnpaidUntilATestSetsThePurchase() throws Exception {
        // The installed billing service answers the plan page's store queries.
        BillingService billing = BillingHost.install(RuntimeEnvironment.getApplication());
        LibraryActivity library = StartAndLibraryTest.launch();
        library.showUpgradePlan(null);
        PurchasePlanActivity plan = follow(library, PurchasePlanActivity.class);
        // the store lists the PRO plan with its price; the purchase flow ends cancelled, nothing bought
        waitFor(() -> plan.findViewById(R.id.price) != null);
        assertEquals("$9.99", ((TextView) plan.findViewById(R.id.price)).getText().toString());
        plan.findViewById(R.id.purchase_button).performClick();
        // The purchase button starts the billing purchase Intent.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(plan).getNextStartedActivity().getAction());
        // Ends that flow with no purchase; the call returns true when the flow was ended.
        assertTrue(BillingHost.finishPurchaseFlow(billing, plan));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(plan.isFinishing());
        // No PRO item was recorded for the cancelled flow.
        assertNull(BuyItemManager.getBuyItem(BuyItemManager.FUNCTION_PRO));

        // the PRO-only switches send an unpaid user to the upgrade page and stay off
        SettingsActivity settings = openSettings(library);
        Switch ads = row(settings, R.id.settings_preference_pannel, settings.getString(R.string.disable_ads)).findViewById(R.id.pref_switch);
        Switch watermark = row(settings, R.id.settings_preference_pannel, settings.getString(R.string.remove_water_mark)).findViewById(R.id.pref_switch);
        ads.performClick();
        assertFalse(ads.isChecked());
        assertFalse(Utils.getAdRemoveValue(settings));
        // Each blocked switch starts the plan page once; reading the started Intent consumes it,
        // so the second check sees the second start.
        assertEquals(PurchasePlanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        watermark.performClick();
        assertFalse(Utils.getWatermarkRemoveValue(settings));
        assertEquals(PurchasePlanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // a purchase, set by the test: the gates open
        BuyItem pro = new BuyItem();
        pro.setProductId(BuyItemManager.FUNCTION_PRO);
        pro.setProductType(1);
        pro.setValue(1);
        HashMap<String, BuyItem> bought = new HashMap<>();
        bought.put(BuyItemManager.FUNCTION_PRO, pro);
        BuyItemManager.setBuyItemMap(bought);
        ads.performClick();
        watermark.performClick();
        assertTrue(ads.isChecked());
        assertTrue(Utils.getAdRemoveValue(settings));
        assertTrue(Utils.getWatermarkRemoveValue(settings));
        // With PRO recorded, neither switch starts the plan page again.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void pushMessageOpensTheNotice() throws Exception {
        Bundle data = new Bundle();
        data.putString("title", "News");
        data.putString("message", "A new genre");
        data.putString("pn", "bossanova");
        data.putString("clickAction", "SettingsContentsActivity");
        // create() is enough to deliver a message to the service.
        FirebaseInstanceIDService service = Robolectric.buildService(FirebaseInstanceIDService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted under id 9999 and carries the message's title.
        Notification notification = shadowOf(manager).getNotification(9999);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        // The tap opens the splash screen with the saved Intent, not the notice page directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // peekNextStartedActivity leaves the Intent in place, so follow can consume it next.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // the notice opens over the library
        SettingsContentsActivity notice = follow(splash, SettingsContentsActivity.class);
        // The notice is started first and the library after it, so the notice opens over the
        // library.
        assertEquals(LibraryActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(notice.getString(R.string.notice), ((TextView) notice.findViewById(R.id.top_title)).getText().toString());
        WebView page = notice.findViewById(R.id.settings_web_view);
        // The notice page loads its web content from the address shown here.
        assertEquals("https://functions.company.example/em/npen", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void versionPageOffersTheUpdateWhenTheRemoteVersionIsNewer() throws Exception {
        SettingsActivity settings = openSettings(StartAndLibraryTest.launch());
        clickRow(settings, R.id.settings_preference_pannel, settings.getString(R.string.version_info));
        SettingsContentsActivity version = follow(settings, SettingsContentsActivity.class);
        // The page gets the package's version name through the version_num extra.
        assertEquals("1.0.0", version.getIntent().getStringExtra("version_num"));
        // remote config and_version_info is 1.0.1
        View update = version.findViewById(R.id.content_button);
        // The update button shows only once the remote version has been read and found newer.
        waitFor(() -> update.getVisibility() == View.VISIBLE);
        String canUpdate = version.getString(R.string.you_can_update_app);
        waitFor(() -> row(version, R.id.settings_contents_preference_pannel, canUpdate) != null);
    }

    @Test
    public void songDataByEmailEndsTheWaitWhenTheDownloadFails() throws Exception {
        // With the mapping file gone, the lookup's download fails.
        new File(served, "us/userinfo.json").delete();
        SettingsContentsActivity songData = lookUpSongData(StartAndLibraryTest.launch(), "me@example.com");
        ListView list = songData.findViewById(R.id.settings_contents_preference_pannel).findViewById(android.R.id.list);
        TextView guide = list.findViewById(R.id.guide_description);
        // The guide text switches to the not-existing-email message.
        waitFor(() -> songData.getString(R.string.not_exist_email_type).contentEquals(guide.getText()));
        // The progress dialog must be closed even though the download failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsOpenWithAVersionNameWithoutASpace() throws Exception {
        LibraryActivity library = StartAndLibraryTest.launch();
        // The version name is set before settings open, since it is read when the version row is
        // clicked.
        shadowOf(library.getPackageManager()).getInternalMutablePackageInfo(library.getPackageName()).versionName = "1.0.0";
        SettingsActivity settings = openSettings(library);
        clickRow(settings, R.id.settings_preference_pannel, settings.getString(R.string.version_info));
        // The name reaches the version page unchanged.
        assertEquals("1.0.0", follow(settings, SettingsContentsActivity.class).getIntent().getStringExtra("version_num"));
    }

    /** The settings screens (the library's and the recorder's) come back after the process was killed, their saved rows restored in a new process. */
    @Test
    public void settingsComeBackAfterTheProcessWasKilled() {
        for (Class<? extends Activity> screen : Arrays.asList(SettingsActivity.class, HummingSettingsActivity.class)) {
            Bundle saved = new Bundle();
            // Saves the instance state, then takes the screen through pause, stop and destroy, as
            // before the process is killed.
            Robolectric.buildActivity(screen).setup().saveInstanceState(saved).pause().stop().destroy();
            // Clearing both static contexts makes the restored screen start as a new process
            // would.
            SettingsActivity.context = null; // a new process starts with no static state
            HummingSettingsActivity.context = null;
            // setup(saved) recreates the screen from the saved bundle; it must still fill its
            // preference rows.
            Activity settings = Robolectric.buildActivity(screen).setup(saved).get();
            assertTrue(((ViewGroup) settings.findViewById(R.id.settings_preference_pannel)).getChildCount() > 0);
        }
    }
}
