/*
 * Reads named Remote Config values through RemoteConfigUtil.getConfigValue and shapes them for
 * callers. On/off flags become booleans, several strings are passed through unchanged, and each
 * sound font key is split into a leading digit and a trailing number, with fixed fallbacks when
 * the text can't be parsed. Each getter does a fresh lookup, and the class keeps no state of its
 * own.
 */
package com.fensavio.remoteconfig.helper;

import android.util.Log;

import com.fensavio.remoteconfig.util.RemoteConfigUtil;

public class MainHelper {


    /**
     *
     * 현재 경로 : com.fensavio.remoteconfig.helper/MainHelper.java
     *   - RemoteConfig 값 추출
     *
     */
    public MainHelper() {

    }

    public void getDefault() {
        // Only logs the banner flag under the GETrcut tag; nothing is returned to the caller.
        Log.i ("GETrcut", "onoff: " + RemoteConfigUtil.getConfigValue("banner_ads_on_off"));

    }

    public boolean getAdsOn() {
        // Only the exact lowercase text "on" gives true; any other value, null included, gives
        // false.
        return "on".equals(RemoteConfigUtil.getConfigValue("ads_on_off"));
    }

    public boolean getBannerOn() {
        return "on".equals(RemoteConfigUtil.getConfigValue("banner_ads_on_off"));
    }

    // native ad format 번호 알아내기.
    public String getNativeAdsType() {
        return RemoteConfigUtil.getConfigValue("native_ads_option");
    }


    // DISCO Sound Font Loading Department
    public int getDISCOsfDown() {
        String rt_tmp = RemoteConfigUtil.getConfigValue("disco_sf_down");
        try {
            // The first character is the download setting, so a value like "2:40" yields 2. An
            // empty value throws IndexOutOfBoundsException and a non-digit throws
            // NumberFormatException, and both fall back to 1.
            return Integer.parseInt(rt_tmp.substring(0, 1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public int getDISCOsfVolume() {
        String rt_tmp = RemoteConfigUtil.getConfigValue("disco_sf_down");
        try {
            // Reads the same key as getDISCOsfDown but skips the first two characters, so "2:40"
            // yields 40. A value shorter than two characters or with a non-numeric tail falls back
            // to 38.
            return Integer.parseInt(rt_tmp.substring(2));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return 38;
        }
    }

    // HIPHOP Sound Font Loading Department
    public int getHIPHOPsfDown() {
        String rt_tmp = RemoteConfigUtil.getConfigValue("hiphop_sf_down");
        try {
            return Integer.parseInt(rt_tmp.substring(0, 1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public int getHIPHOPsfVolume() {
        String rt_tmp = RemoteConfigUtil.getConfigValue("hiphop_sf_down");
        try {
            return Integer.parseInt(rt_tmp.substring(2));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return 22;
        }
    }

    public String getGenreNameAB() {
        return  RemoteConfigUtil.getConfigValue("genre_name_ab");
    }

    /**
     *
     * 현재 경로 : com.fensavio.remoteconfig.helper/MainHelper.java
     *   - App 관련 RemoteConfig 값 추출
     *
     */
    public String getLatestVersionNumber() {
        return  RemoteConfigUtil.getConfigValue("and_version_info");
    }

    public String getLatestUserInfoVersion() {
        return  RemoteConfigUtil.getConfigValue("user_info_ver");
    }

    public String getAppUpdatePriority() {
        return  RemoteConfigUtil.getConfigValue("update_notice");
    }

    public String getEventPage() {
        return  RemoteConfigUtil.getConfigValue("notice_linkid");
    }

    public String getEventImageName() {
        return  RemoteConfigUtil.getConfigValue("notice_imagefile");
    }

}
