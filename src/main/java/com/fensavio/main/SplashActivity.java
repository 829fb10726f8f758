/*
 * onCreate runs its steps in a fixed order. It sets up the static screen and analytics values,
 * creates every storage folder, and copies any missing default album images. It then configures
 * IAPManager and loads asdata.json, building a first album when there is none. It installs the
 * album list in AlbumManager and rebuilds the purchase map. Finally it hands the library intent to
 * a task that downloads album images. The statics here are shared with other screens.
 */
package com.fensavio.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.plan.a.IAPManager;
import com.fensavio.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: prepares the user's data (default album images, the first album, files/as/asdata.json,
 * the plan map) and then opens the library.
 */
public class SplashActivity extends ActivitiesManagerActivity {
    // the display's height over its width
    public static float ASPECT_RATIO;
    public static int GENRE_NAME_CHANGE_NUM = 0;
    public static int NEW_NOTICE_NUM = 0;
    public static int UPDATE_RUN_VALUE = 0;
    // MidiDBHelper signals it once the accompaniment database is ready
    public static Handler m_handler;
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        downloadCoverArtProgressView = findViewById(R.id.splash_progress);
        downloadCoverArtErrorTextView = findViewById(R.id.splash_cover_art_error);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Bound to the main looper, so whatever is posted to it from a background database thread
        // runs on the UI thread.
        m_handler = new Handler(Looper.getMainLooper());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, a 1080 × 2400 display gives 2400 / 1080 ≈ 2.22.
        ASPECT_RATIO = (float) metrics.heightPixels / metrics.widthPixels;

        // These run on every launch. mkdirs leaves existing folders and their contents as they
        // are.
        new File(albumPath).mkdirs();
        new File(userInfoPath).mkdirs();
        new File(internalSharePath).mkdirs();
        new File(internalFullMidiPath).mkdirs();
        new File(internalRecordPath).mkdirs();
        new File(internalRecordSavedPath).mkdirs();
        new File(externalScoreSharePath).mkdirs();
        new File(externalAudioPath).mkdirs();
        new File(externalSharePath).mkdirs();
        // Images 1 to 5 are copied only where absent, so later launches copy nothing.
        for (int i = 1; i <= 5; i++) {
            String name = "default_album_img_" + i + ".png";
            if (!new File(albumPath + name).exists()) {
                copyAssets(this, name, albumPath + name);
            }
        }

        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        // -1 stands for no stored uid. The same value goes to IAPManager, into the first album and
        // to LibraryActivity.
        int uid = userInfo.getInt("uid", -1);
        IAPManager.setPP(uid, PurchasePlanActivity.PUBLIC_KEY, userInfo.getString("user_email", null), userInfo.getString("user_pw", null));
        JSONArray asData = Utils.getAsData(getFilesDir().getPath() + "/as/asdata.json");
        // A missing or unreadable file (null) and an empty array both lead to a newly built first
        // album.
        boolean firstAlbum = asData == null || asData.length() == 0;
        if (firstAlbum) {
            asData = makeFirstAlbum(uid);
        }
        ArrayList<AlbumDao> albumDaoList = getSimpleAlbumWithOutSongListList(asData);
        AlbumManager.setAlbumdaoList(albumDaoList);
        // updateAlbum runs only for a newly made album, and only after the list holding it has
        // been installed in AlbumManager.
        if (firstAlbum) {
            AlbumManager.updateAlbum(this);
        }
        restoreBuyItemMap();

        Intent intent = new Intent(this, LibraryActivity.class);
        intent.putExtra("uid", uid);
        // The library intent is passed to the download task, not started here.
        new LoadingTaskForDownloadingAlbumImgs(this, albumDaoList, uid, intent, 1).execute();
    }

    /** A push message's tap (mode 6) opens the notice over the library. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The mode comes from the intent that launched this splash screen. With mode 6, every
        // startActivity call from here also opens SettingsContentsActivity, started second so it
        // sits above the other screen.
        if (getIntent().getIntExtra("mode", 0) == 6) super.startActivity(new Intent(this, SettingsContentsActivity.class).putExtra("mode", 6));
    }

    /**
     * The album a user without data starts with: the guest album's name and cover, under a new aid.
     */
    private JSONArray makeFirstAlbum(int uid) {
        String imgPath = Utils.makeGuestModeAlbumInfo(this, guestModeSaveFilePath, albumPath);
        AlbumDao guestAlbum = Utils.getGuestAlbumDao(guestModeSaveFilePath);
        int aid = Utils.getAid(this);
        // When the guest album has no cover, no album_img_num entry is written for this aid.
        if (!imgPath.isEmpty()) {
            SharedPreferences.Editor editor = getSharedPreferences("album_img_num", MODE_PRIVATE).edit();
            // The key is the aid as text. Aid 12, for example, is stored under "12".
            editor.putString(aid + "", imgPath);
            editor.apply();
        }
        JSONArray asData = new JSONArray();
        try {
            // Builds one album with ordering 1, songCount 0 and an empty songList. It takes the
            // guest album's name when one exists and the my_album string otherwise.
            asData.put(new JSONObject().put("uid", uid).put("aid", aid)
                    .put("albumName", guestAlbum != null ? guestAlbum.getAlbumName() : getString(R.string.my_album))
                    .put("ordering", 1).put("songCount", 0).put("songList", new JSONArray()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return asData;
    }

    /**
     * Nothing is bought unless the billing library's record of this user's purchases holds the plan.
     */
    private void restoreBuyItemMap() {
        Map<String, BuyItem> buyItemMap = new HashMap<>();
        // The map starts empty each time, so only what the check below finds is kept.
        BillingProcessor bp = BillingProcessor.newBillingProcessor(this, PurchasePlanActivity.PUBLIC_KEY, null);
        if (bp.isPurchased(BuyItemManager.FUNCTION_PRO)) {
            BuyItem pro = new BuyItem();
            pro.setProductId(BuyItemManager.FUNCTION_PRO);
            pro.setProductType(1);
            pro.setValue(1);
            buyItemMap.put(BuyItemManager.FUNCTION_PRO, pro);
        }
        // Released once the single query is done, because the processor is not needed afterwards.
        bp.release();
        // Replaces BuyItemManager's whole map, so any earlier entries are dropped.
        BuyItemManager.setBuyItemMap(buyItemMap);
    }
}
