/*
 * Exercises StoreMixerActivity, the genre purchase page opened with genre index, image and price
 * extras, together with IAPManager's billing path. A download server and an AccountServer start
 * once per class. Before every test a new user joins through UserClient, its uid goes into
 * user_info, and IAPManager is given that uid and the installed billing service's public key. The
 * bought-items map and the dialog history are also cleared. Tests click views and then wait on
 * conditions, because preview, purchase and receipt work finish on other threads and reach the UI
 * later.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fensavio.client.UserClient;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.plan.a.IAPManager;
import com.fensavio.stubs.AccountServer;
import com.fensavio.stubs.BillingHost;
import com.fensavio.stubs.BillingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

/** The genre store page, started by its Intent, against the backend, download and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Shared by every test in the class and also passed to GuestAndAccountChangeTest.signUp.
     */
    static AccountServer server;
    /**
     * A new instance for each test, installed in signIn.
     */
    BillingService billing;
    /**
     * The uid the server assigned to this test's user; receipt paths are built from it.
     */
    int uid;

    @BeforeClass
    public static void startServers() throws Exception {
        SettingsTest.startDownloadServer();
        server = AccountTest.server();
    }

    /** A signed-in user (the account and its key as the app keeps them) and the billing service. */
    @Before
    public void signIn() throws Exception {
        billing = BillingHost.install(RuntimeEnvironment.getApplication());
        // A one-element array lets the callback lambda store the uid; -1 means the join has not
        // answered yet.
        final int[] joined = {-1};
        // The nanoTime suffix gives every test its own email, so a join never collides with an
        // account an earlier test made on the same server.
        String email = "store" + System.nanoTime() + "@example.com";
        UserClient.joinRequest("Store", 1990, email, email, "pw1234", 0,
                (result, uid, loginId, mail, pw, name, type, isSub, sub, extra, expire, rev, items) -> joined[0] = uid);
        // joinRequest answers through its callback, so the uid is only read once a positive value
        // has arrived.
        SettingsTest.waitFor(() -> joined[0] > 0);
        uid = joined[0];
        AccountTest.userInfo().edit().putInt("uid", uid).apply();
        // IAPManager checks purchase signatures against this key, so it must come from the billing
        // service installed just above; purchaseSignedWithAnotherKeyIsRefused swaps it for a
        // different one.
        IAPManager.setPP(uid, billing.publicKeyBase64(), email, "pw1234");
        // An empty map means nothing is bought, so getBuyItem returns null until a purchase
        // succeeds.
        BuyItemManager.setBuyItemMap(new HashMap<>());
        // Clears earlier dialogs so getLatestDialog only sees dialogs from this test.
        ShadowDialog.reset();
    }

    static StoreMixerActivity open() {
        // the share folder the launcher made on the app's first start
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "ss").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreMixerActivity.class);
        intent.putExtra("genre_index", GenreEnum.DISCO.getGenreIndex());
        intent.putExtra("genre_resource_id", R.drawable.genre_premium_dim);
        intent.putExtra("price", "$1.99");
        return Robolectric.buildActivity(StoreMixerActivity.class, intent).setup().get();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(StoreMixerActivity store, int id) {
        return store.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The billing helper is bound and its inventory query, on a thread of its own, has ended (a purchase waits for it). */
    static void billingReady(IAPManager iap) throws InterruptedException {
        // Reads IAPManager's private helper by field name. Renaming iabHelper, mService or
        // mAsyncInProgress breaks this wait at run time, not at compile time.
        Object helper = ReflectionHelpers.getField(iap, "iabHelper");
        SettingsTest.waitFor(() -> ReflectionHelpers.getField(helper, "mService") != null
                && !ReflectionHelpers.<Boolean>getField(helper, "mAsyncInProgress"));
    }

    /** The store's purchase screen ends once the flow has started. */
    void endPurchaseFlow(StoreMixerActivity store) throws InterruptedException {
        // Once finishPurchaseFlow reports true the flag stays set, so the assignment inside the
        // condition stops calling it after the first success.
        boolean[] ended = {false};
        SettingsTest.waitFor(() -> ended[0] || (ended[0] = BillingHost.finishPurchaseFlow(billing, store)));
    }

    @Test
    public void genreStorePage() throws Exception {
        StoreMixerActivity store = open();
        assertEquals(GenreEnum.getGenreStringAt(store, 8), ((TextView) store.findViewById(R.id.genre_title)).getText().toString());
        assertEquals("$1.99", ((TextView) store.findViewById(R.id.buy_genre_price_textview)).getText().toString());
        assertTrue(shown(store, R.id.buy_pannel));
        assertTrue(((android.view.ViewGroup) store.findViewById(R.id.mixer_pannel)).getChildCount() > 0);

        // preview: the genre's soundfont first, then the genre rendered to a WAV and played
        store.findViewById(R.id.center_down_sf2_imageview).performClick();
        // The soundfont download asks for confirmation first; the play button appears only after
        // the file has arrived.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        SettingsTest.waitFor(() -> shown(store, R.id.center_play_song_imageview));
        assertTrue(new File(store.getFilesDir(), "plug-in/DISCO/HumOn.sf2").length() > 0);
        store.findViewById(R.id.center_play_song_imageview).performClick();
        SettingsTest.waitFor(() -> shown(store, R.id.center_pause_imageview));
        store.findViewById(R.id.center_pause_imageview).performClick();

        // unpaid: nothing to restore, the purchase flow ends cancelled, nothing unlocks
        store.findViewById(R.id.buy_pannel).performClick();
        // No purchase is recorded, so the flow ends unpaid; the dialog is awaited because the
        // result arrives asynchronously.
        endPurchaseFlow(store);
        SettingsTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(BuyItemManager.getBuyItem("genre_disco"));
        assertTrue(shown(store, R.id.buy_pannel));
        assertFalse(shown(store, R.id.genre_already_purchased_textview));

        // the user pays: the server takes the receipt, the genre is bought and the purchase consumed
        billing.recordPurchase("genre_disco");
        store.findViewById(R.id.buy_pannel).performClick();
        endPurchaseFlow(store);
        SettingsTest.waitFor(() -> shown(store, R.id.genre_already_purchased_textview));
        assertNotNull(BuyItemManager.getBuyItem("genre_disco"));
        assertFalse(shown(store, R.id.buy_pannel));
        assertFalse(billing.owns("genre_disco"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
    }

    /** A user signed up through the account screens: the launcher hands them to the payload request, the flow ends unpaid. */
    @Test
    public void signedUpUserReachesThePurchaseFlow() throws Exception {
        // Clearing user_info drops the uid and key that signIn stored, so only the account made
        // through the sign-up screens and the launcher counts.
        AccountTest.userInfo().edit().clear().apply();
        AccountServer.User user = GuestAndAccountChangeTest.signUp(server, "buyer" + System.nanoTime() + "@example.org", "buyer-pw1");
        StartAndLibraryTest.launch();
        StoreMixerActivity store = open();
        store.findViewById(R.id.buy_pannel).performClick();
        endPurchaseFlow(store);
        // The server holds a payload for genre_disco from this user, which shows the flow got as
        // far as the payload request.
        assertTrue(user.payloads.containsKey("genre_disco"));
        SettingsTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(BuyItemManager.getBuyItem("genre_disco"));
    }

    /** IabHelper's purchase results as IAPManager hears them: cancelled, the store's error, a paid (owned) item. */
    @Test
    public void iabHelperPurchaseResults() throws Exception {
        StoreMixerActivity activity = open();
        // A separate IAPManager for the page lets the test feed activity results straight into its
        // handler.
        IAPManager iap = new IAPManager(activity);
        // Starts billing setup; billingReady then waits until the helper is usable.
        iap.inAppReady(null);
        billingReady(iap);
        // Where a verified receipt for this uid and item is written; its existence marks a
        // successful purchase.
        File receipt = new File(activity.getFilesDir(), "receipt_1/" + uid + "/genre_disco");

        // cancelled: the dialog closes, nothing is saved
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        iap.purchaseConsumableItem(IAPManager.getUserEmail(), "genre_disco", progress);
        Intent data = new Intent();
        // With nothing recorded, the billing service ends the flow cancelled and fills data with
        // its result.
        assertEquals(Activity.RESULT_CANCELED, billing.finishPurchaseFlow(data));
        // The handler takes request code 1001 and returns true once it has dealt with the result,
        // which closes the progress dialog.
        assertTrue(iap.iapHelperHandleActivityResult(1001, Activity.RESULT_CANCELED, data));
        assertFalse(progress.isShowing());
        assertFalse(receipt.exists());

        // the store's error (RESULT_OK with its response code): the same
        progress.show();
        iap.purchaseConsumableItem(IAPManager.getUserEmail(), "genre_disco", progress);
        // A different request code is not handled and returns false.
        assertFalse(iap.iapHelperHandleActivityResult(1002, Activity.RESULT_OK, new Intent()));
        // RESULT_OK alone is not success: a RESPONSE_CODE extra of 6 takes the error path, so the
        // dialog closes and no receipt is written.
        assertTrue(iap.iapHelperHandleActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)));
        assertFalse(progress.isShowing());
        assertFalse(receipt.exists());

        // paid and signed with the store's key: the receipt is saved, then the item consumed
        billing.recordPurchase("genre_disco");
        progress.show();
        iap.purchaseConsumableItem(IAPManager.getUserEmail(), "genre_disco", progress);
        data = new Intent();
        assertEquals(Activity.RESULT_OK, billing.finishPurchaseFlow(data));
        // The item is still owned before the handler runs; consumption happens on another thread,
        // hence the wait for ownership to end.
        assertTrue(billing.owns("genre_disco"));
        assertTrue(iap.iapHelperHandleActivityResult(1001, Activity.RESULT_OK, data));
        SettingsTest.waitFor(() -> !billing.owns("genre_disco"));
        assertTrue(receipt.exists());
    }

    /** A purchase that the app's key does not verify counts for nothing. */
    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        StoreMixerActivity activity = open();
        // Keeps the uid, email and password but sets a key from a newly created BillingService,
        // while the installed service still signs with its own key, so verification must fail.
        IAPManager.setPP(uid, new BillingService(activity).publicKeyBase64(), IAPManager.getUserEmail(), IAPManager.getuPw());
        IAPManager iap = new IAPManager(activity);
        iap.inAppReady(null);
        billingReady(iap);
        billing.recordPurchase("genre_disco");
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        iap.purchaseConsumableItem(IAPManager.getUserEmail(), "genre_disco", progress);
        Intent data = new Intent();
        billing.finishPurchaseFlow(data);
        assertTrue(iap.iapHelperHandleActivityResult(1001, Activity.RESULT_OK, data));
        // No condition to wait on here, so the looper simply runs for 200 ms to let the rejection
        // close the dialog.
        SoundTest.idleFor(200);
        assertFalse(progress.isShowing());
        // A refused purchase is neither consumed nor receipted, so the item stays owned.
        assertTrue(billing.owns("genre_disco"));
        assertFalse(new File(activity.getFilesDir(), "receipt_1/" + uid + "/genre_disco").exists());
    }

    @Test
    public void playEndsTheWaitWhenTheRenderCannotBeWritten() throws Exception {
        StoreMixerActivity store = open();
        // The soundfont comes first, because the play button only appears after it.
        store.findViewById(R.id.center_down_sf2_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        SettingsTest.waitFor(() -> shown(store, R.id.center_play_song_imageview));
        // no share folder: the MIDI file cannot be written
        assertTrue(new File(store.getFilesDir(), "ss").delete());
        // Even though the render fails, play must end its progress dialog and leave the play
        // button enabled so the user can try again.
        store.findViewById(R.id.center_play_song_imageview).performClick();
        SettingsTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(store.findViewById(R.id.center_play_song_imageview).isEnabled());
    }
}
