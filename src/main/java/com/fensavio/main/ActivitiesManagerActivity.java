package com.fensavio.main;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.fensavio.client.AlbumDao;
import com.fensavio.client.ConnReceiver;
import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesManagerActivity extends AppCompatActivity {

    /**
     * Pixel height of the display, read once in onCreate from the base context's display metrics;
     * it stays 0 until then.
     */
    public int SCREEN_HEIGHT;
    /**
     * Pixel width of the display; the width-based scaling helpers and the tutorial arrow clamping
     * divide by or compare against this value.
     */
    public int SCREEN_WIDTH;

    /**
     * Each path field is assigned in onCreate and ends with a slash, so callers append a file or
     * folder name directly; nothing here creates the directories.
     */
    protected String userInfoPath;
    protected String albumPath;
    protected String externalSharePath;
    protected String externalScoreSharePath;
    protected String externalAudioPath;
    protected String internalSharePath;
    public String internalRecordSavedPath;
    protected String internalRecordPath;
    /**
     * Static, so every subclass instance shares one value, which each onCreate reassigns to the
     * same getFilesDir-based path.
     */
    protected static String guestModeSaveFilePath;
    protected String internalFullMidiPath;
    // 네트워크 끊기면 핸들링 하기 위함.
    protected ConnReceiver connReceiver;

    /**
     * Album id to cover image path, shared by all activities; getSimpleAlbumWithOutSongListList
     * replaces it with a new HashMap, and it stays null until that runs, so the loading task needs
     * that call first.
     */
    public static Map<Integer, String> albumImageMap;

    // admob 아이디 연동
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Both views are null unless a subclass assigns them; every use in the loading task checks for
     * null first, so a screen without them simply shows no progress or skip option.
     */
    protected TextView downloadCoverArtErrorTextView;
    protected View downloadCoverArtProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view exists, so this call comes
        // ahead of super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // An ads start-up failure is only printed, so the activity still opens without ads.
        try
        {
            MobileAds.initialize(this, ADMOB_APP_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // App-private folders under getFilesDir; only the strings are built here, so code that
        // writes into them must create the folders itself.
        userInfoPath = getFilesDir().getPath() + "/us/";
        albumPath = getFilesDir().getPath() + "/album/";
        // External-storage paths are built from the legacy external storage root; reading or
        // writing there depends on the storage permission the app holds.
        externalSharePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HumOn/share/";
        externalScoreSharePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HumOn/score_share/";
        externalAudioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HumOn/audio/";
        internalSharePath = getFilesDir().getPath() + "/ss/";
        internalRecordPath = getFilesDir().getPath() + "/rc/";
        internalRecordSavedPath = getFilesDir().getPath() + "/rc_saved/";
        guestModeSaveFilePath = getFilesDir().getPath() + "/guest/";
        internalFullMidiPath = getFilesDir().getPath() + "/f_m/";

        // Applies keep-screen-on and fullscreen flags before the screen size is measured.
        setTransparentStatusBar();
        // Measured once at creation; the value is not refreshed by this class when the
        // configuration changes.
        SCREEN_WIDTH = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = getBaseContext().getResources().getDisplayMetrics().heightPixels;

        // 네트워크 콜백 등록
        if(connReceiver == null){
            connReceiver = new ConnReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connReceiver, filter);
        }
    }

    /**
     * Copies an object by serializing it to bytes and reading it back, so the object and
     * everything it references must be Serializable. Any failure, such as
     * NotSerializableException, is printed and null is returned, so callers must handle null.
     */
    public Object deepClone(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Text size in raw pixels is SCREEN_WIDTH * size / 1440; for a 1080 px wide screen and size 60
     * that is 45 px. Unlike getPxSizeByWidth there is no 1 px minimum.
     */
    public void setResizeText(View parents, int id, float size) {
        ((TextView) parents.findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, SCREEN_WIDTH * (size / 1440));
    }

    /**
     * Same width/1440 text scaling, looking the TextView up in the activity's own layout instead
     * of a given parent.
     */
    protected void setResizeText(int res, float size) {
        ((TextView) findViewById(res)).setTextSize(TypedValue.COMPLEX_UNIT_PX, SCREEN_WIDTH * (size / 1440));
    }

    /**
     * Scales a design size by SCREEN_HEIGHT / 2560. If the result truncates to 0 or below it
     * returns 1 so thin lines and radii never vanish; on a 1920 px tall screen size 1 gives 0.75,
     * truncated to 0, so 1 is returned, while size 60 gives 45.0.
     */
    public float getPxSizeByHeight(float size) {
        if(((int) (SCREEN_HEIGHT * (size / 2560))) <= 0) {
            return (float) 1;
        } else {
            return SCREEN_HEIGHT * (size / 2560);
        }
    }

    /**
     * Width counterpart using 1440 as the reference; on a 1080 px wide screen size 110 gives 82.5,
     * and any result that truncates to 0 or below, including negative input, returns 1.
     */
    public float getPxSizeByWidth(float size) {
        if(((int) (SCREEN_WIDTH * (size / 1440))) <= 0) {
            return (float) 1;
        } else {
            return SCREEN_WIDTH * (size / 1440);
        }
    }

    /**
     * Sets keep-screen-on and fullscreen on the window; no status bar colour is changed here.
     */
    protected void setTransparentStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Scales by SCREEN_HEIGHT / 1136 and truncates to int, with a minimum of 1; on a 1920 px tall
     * screen 100 gives 169.01, so 169 is returned.
     */
    public int getHeightByIphone4Inch(int iphone4Inchheight) {
        if((int) (SCREEN_HEIGHT * (iphone4Inchheight / (float) 1136)) <= 0) {
            return (int) (float) 1;
        } else {
            return (int) (SCREEN_HEIGHT * (iphone4Inchheight / (float) 1136));
        }
    }

    /**
     * Scales by SCREEN_WIDTH / 640, truncated, minimum 1; on a 1080 px wide screen 100 gives
     * 168.75, so 168 is returned.
     */
    public int getWidthByIphone4Inch(int iphone4Inchwidth) {
        if((int) (SCREEN_WIDTH * (iphone4Inchwidth / (float) 640)) <= 0) {
            return (int) (float) 1;
        } else {
            return (int) (SCREEN_WIDTH * (iphone4Inchwidth / (float) 640));
        }
    }

    /**
     * TextViews are used as fixed-size spacers in the layouts, so setting their width or height
     * acts as a margin; width is given in 640-based design units.
     */
    protected void setTextViewWidthMarginByIphone4Inch(int res , int width) {
        ((TextView) findViewById(res)).setWidth(getWidthByIphone4Inch(width));
    }

    protected void setTextViewWidthMarginByIphone4Inch(View view , int res , int width) {
        ((TextView) view.findViewById(res)).setWidth(getWidthByIphone4Inch(width));
    }

    protected void setTextViewHeightMarginByIphone4Inch(View view , int res , int height) {
        ((TextView) view.findViewById(res)).setHeight(getHeightByIphone4Inch(height));
    }

    protected void setTextViewWidthMargin(int res ,int width) {
        ((TextView) findViewById(res)).setWidth((int)getPxSizeByWidth(width));
    }

    protected void setTextViewWidthMargin(View view, int res ,int width) {
        ((TextView) view.findViewById(res)).setWidth((int)getPxSizeByWidth(width));
    }

    /**
     * Takes the width already in pixels and applies no scaling.
     */
    protected void setTextViewWidthMarginWithoutPxCal(View view, int res ,int width) {
        ((TextView) view.findViewById(res)).setWidth(width);
    }

    /**
     * Height in 2560-based design units, converted by getPxSizeByHeight and truncated to int.
     */
    protected void setTextViewHeightMargin(int res ,int height) {
        ((TextView) findViewById(res)).setHeight((int)getPxSizeByHeight(height));
    }

    protected void setTextViewHeightMargin(View view, int res ,int height) {
        ((TextView) view.findViewById(res)).setHeight((int)getPxSizeByHeight(height));
    }

    protected void setTextViewHeightMarginByIphone4Inch(int res, int height) {
        ((TextView) findViewById(res)).setHeight(getHeightByIphone4Inch(height));
    }

    /**
     * Text scaled by SCREEN_WIDTH / 640 with no minimum; on a 1080 px wide screen 30 gives 50.625
     * px.
     */
    protected void setResizeTextByIphone4Inch(View view, int res, float textSize) {
        ((TextView) view.findViewById(res)).setTextSize(TypedValue.COMPLEX_UNIT_PX, SCREEN_WIDTH * (textSize / 640));
    }

    protected void setResizeTextByIphone4Inch(int res, float textSize) {
        ((TextView) findViewById(res)).setTextSize(TypedValue.COMPLEX_UNIT_PX, SCREEN_WIDTH * (textSize / 640));
    }

    /**
     * True only for a non-null, non-empty string; a string of spaces still counts as filled.
     */
    protected boolean isFilledWithString(String str) {
        return !("".equals(str) || str == null);
    }

    protected  boolean isValidEmail(String str) {
        Pattern p = Pattern.compile("^[A-Z0-9a-z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
        Matcher m = p.matcher(str);

        return m.matches();
    }

    /**
     * Solid rounded rectangle whose radius is scaled by screen height; Color.parseColor throws
     * IllegalArgumentException on an unknown colour string.
     */
    protected GradientDrawable getRadiusDrawableByNote5(int radius, String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(color));
        gd.setCornerRadius(getPxSizeByHeight(radius));

        return gd;
    }
    /**
     * Same as the height-based version, but the radius is scaled by screen width.
     */
    protected GradientDrawable getRadiusWidthDrawableByNote5(int radius, String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(color));
        gd.setCornerRadius(getPxSizeByWidth(radius));

        return gd;
    }

    /**
     * Takes a packed ARGB int instead of a colour string, so no parsing step can fail.
     */
    protected GradientDrawable getRadiusDrawableByNote5(int radius, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(getPxSizeByHeight(radius));

        return gd;
    }

    /**
     * The radii array is passed through unscaled; GradientDrawable expects eight values, an x/y
     * pair per corner starting at top-left and going clockwise.
     */
    protected GradientDrawable getRadiusDrawableByNote5(int color, float[] radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadii(radius);

        return gd;
    }

    /**
     * The transparent fill set first is replaced by backcolor, so the result is an outlined and
     * filled shape; stroke and radius scale by width, and the stroke width is kept at least 1 px.
     */
    protected GradientDrawable getStrokeRadiusWithBackColorDrawableByNote5(int radius, String color, String backcolor, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#00000000"));
        int strokewidth = (int)getPxSizeByWidth(stroke);
        if(strokewidth <= 0) strokewidth = 1;
        gd.setStroke(strokewidth, Color.parseColor(color));
        gd.setColor(Color.parseColor(backcolor));
        gd.setCornerRadius(getPxSizeByWidth(radius));

        return gd;
    }

    /**
     * Outline only: the fill stays transparent, and stroke and radius scale by height with a 1 px
     * minimum stroke.
     */
    protected GradientDrawable getStrokeRadiusDrawableByNote5(int radius, String color, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#00000000"));
        int strokewidth = (int)getPxSizeByHeight(stroke);
        if(strokewidth <= 0) strokewidth = 1;
        gd.setStroke(strokewidth, Color.parseColor(color));
        gd.setCornerRadius(getPxSizeByHeight(radius));

        return gd;
    }

    /**
     * Int-colour overload used by the enabled/pressed/disabled state background builder.
     */
    protected GradientDrawable getStrokeRadiusDrawableByNote5(int radius, int color, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#00000000"));
        int strokewidth = (int)getPxSizeByHeight(stroke);
        if(strokewidth <= 0) strokewidth = 1;
        gd.setStroke(strokewidth, color);
        gd.setCornerRadius(getPxSizeByHeight(radius));

        return gd;
    }

    /**
     * Radius scaled with the 1136-based height helper rather than the 2560-based one.
     */
    protected GradientDrawable getRadiusDrawable(int radius, String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(color));
        gd.setCornerRadius(getHeightByIphone4Inch(radius));

        return gd;
    }

    /**
     * Transparent outline whose stroke and radius both use the 1136-based height scaling, with a 1
     * px minimum stroke.
     */
    protected GradientDrawable getStrokeRadiusDrawable(int radius, String color, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#00000000"));
        int strokewidth = getHeightByIphone4Inch(stroke);
        if(strokewidth <= 0) strokewidth = 1;
        gd.setStroke(strokewidth, Color.parseColor(color));
        gd.setCornerRadius(getHeightByIphone4Inch(radius));

        return gd;
    }

    /**
     * animateTarget is a property name such as "translationX" that ObjectAnimator resolves to a
     * setter on the view; duration is in milliseconds and the animation starts at once from the
     * current value.
     */
    protected void startAnimatingToPosition(View view, String animateTarget, float position, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, animateTarget, position);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Public with a View parameter so a layout can bind it as an onClick handler; it only forwards
     * to onBackPressed.
     */
    public void backbutton(View v) {
        onBackPressed();
    }

    /**
     * Ads count as disabled only when the "function_pro" item has been bought and the user's
     * ad-removal setting from Utils is true; with no purchase it is always false.
     */
    public boolean isDisabledAdsInUserSettings() {
        if(BuyItemManager.getBuyItem("function_pro") != null) {
            return Utils.getAdRemoveValue(this);
        }

        return  false;
    }

    // assets 파일을 지정한 경로로 복사한다.
    public  void copyAssets(Context context, String assetsFileUrl, String extractUrl) {
        // Copies in 8 KB chunks until read returns -1 at the end of the asset. An IOException is
        // logged and swallowed, so the caller cannot tell whether the copy finished.
        AssetManager assetManager = context.getAssets();
        try {
            InputStream is = assetManager.open(assetsFileUrl);
            OutputStream os = new FileOutputStream(extractUrl);

            int size;
            byte[] buffer = new byte[8192];
            while((size = is.read(buffer)) >= 0) {
                os.write(buffer, 0, size);
            }

            is.close();
            os.flush();
            os.close();
        } catch (IOException e) {
            Log.e("SMGAL", "Copy failed: " + assetsFileUrl + " -> " + extractUrl, e);
            e.printStackTrace();
        }
    }

    /**
     * 네트워크가 끊겨 있으면 게스트 모드로 전환할지 묻는 팝업을 띄운다.
     * @return 네트워크 연결 여부
     */
    public boolean showNetworkErrorToast() {
        // Reads the static ConnReceiver.IS_CONNECTED flag. When offline it logs an event and opens
        // an OK/cancel dialog whose OK action logs out and starts guest mode. The dialog does not
        // block, so the returned value is the flag as it stands right after the dialog opens, not
        // the user's choice.
        if(!ConnReceiver.IS_CONNECTED) {
            Utils.firebaseLogEvent(0, "pop_network");
            try {
                DialogRunIf runIf = new DialogRunIf() {
                    @Override
                    public void runMethod() {
                        Utils.logOutWithStartGuestMode(ActivitiesManagerActivity.this);
                    }
                };

                Utils.getDialogWithOkCancel(ActivitiesManagerActivity.this, getString(R.string.network_error),
                        getString(R.string.network_disabled), getString(R.string.start_guest_mode), getString(R.string.cancel), runIf);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ConnReceiver.IS_CONNECTED;
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy and clears the field, so a second destroy cannot
        // unregister twice.
        if(connReceiver != null) {
            unregisterReceiver(connReceiver);
            connReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys always change the music stream with the system volume UI and are consumed by
        // returning true, so on these screens they never reach the ringer volume; other keys go to
        // the default handling.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void setBackgroundWithState(View v, String basicColor, String pressedColor) {
        // StateListDrawable picks the first entry whose states match, so the pressed entry must be
        // added before the empty catch-all; in the reverse order the pressed colour would never
        // show.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(pressedColor)));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor(basicColor)));

        v.setBackground(stateListDrawable);
    }

    protected void setRadiusBackgroundWithState(View v, int radius, String basicColor, String pressedColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Rounded version of the same pressed/default pair, radius scaled by screen height.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getRadiusDrawableByNote5(radius, pressedColor));
        stateListDrawable.addState(new int[]{}, getRadiusDrawableByNote5(radius, basicColor));

        v.setBackground(stateListDrawable);
    }

    protected void setStrokeRadiusBackgroundWithState(View v, int radius, int stroke, int basicBackColor, int pressedBackColor, int disableBackColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Order is disabled, then pressed, then default; a negative state id means "not enabled",
        // so a disabled view shows the disabled colour even while pressed.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, getStrokeRadiusDrawableByNote5(radius, disableBackColor, stroke));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getStrokeRadiusDrawableByNote5(radius, pressedBackColor, stroke));
        stateListDrawable.addState(new int[]{}, getStrokeRadiusDrawableByNote5(radius, basicBackColor, stroke));

        v.setBackground(stateListDrawable);
    }

    /**
     * String-colour overload with the same disabled, pressed, default order.
     */
    protected void setStrokeRadiusBackgroundWithState(View v, int radius, int stroke, String basicBackColor, String pressedBackColor, String disableBackColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, getStrokeRadiusDrawableByNote5(radius, disableBackColor, stroke));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getStrokeRadiusDrawableByNote5(radius, pressedBackColor, stroke));
        stateListDrawable.addState(new int[]{}, getStrokeRadiusDrawableByNote5(radius, basicBackColor, stroke));

        v.setBackground(stateListDrawable);
    }

    public File bitmapToUriConverter(Bitmap mBitmap) {
        Bitmap newBitmap = null;
        File f = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;
            // Resized to exactly 900 by 900 whatever the source shape, so non-square bitmaps are
            // stretched, then saved as JPEG at quality 100 to the single temp file. Any exception
            // returns null.
            newBitmap= Bitmap.createScaledBitmap(mBitmap, 900, 900, true);
            f = getTempAlbumImgFile();
            FileOutputStream out = new FileOutputStream(f);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Log.d("fsize",""+ f.length());

        } catch (Exception e) {
            Log.e("Your Error Message", e.getMessage());
            return null;
        }
        return f;
    }

    public File getTempAlbumImgFile()
    {
        // Always the same tempimg/tempimg.jpg path, so each call deletes the previous file and
        // callers must finish with it before the next call.
        String strFolderPath = getFilesDir()+"/tempimg/";
        File destDir = new File(strFolderPath);
        if(!destDir.isDirectory()) destDir.mkdirs();

        File temp = new File(strFolderPath, "tempimg.jpg");
        if(temp.exists()) temp.delete();

        return new File(strFolderPath, "tempimg.jpg");
    }

    /**
     * True on Android 6.0 (API 23) and later.
     */
    protected boolean getBuildVersion() {
        return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    protected void showRateUsPopup(boolean fromExportActivity, boolean userRate, boolean userRateLater) {

        // Both callbacks write to the "user_info" preferences only when the popup comes from the
        // export screen, storing the flags given by the caller. The rate action opens the store
        // page by a market URI, and a device without an app to handle it only prints the
        // ActivityNotFoundException.
        DialogRunIf dialogRunIf = new DialogRunIf() {
            @Override
            public void runMethod() {
                if(fromExportActivity) {
                    SharedPreferences userinfo = getSharedPreferences("user_info", 0);
                    SharedPreferences.Editor editor = userinfo.edit();
                    editor.putBoolean("user_rate", userRate);
                    editor.apply();
                }
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "aio_rate_rate");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        DialogRunIf dialogCancelRunIf = new DialogRunIf() {
            @Override
            public void runMethod() {
                if(fromExportActivity) {
                    SharedPreferences userinfo = getSharedPreferences("user_info", 0);
                    SharedPreferences.Editor editor = userinfo.edit();
                    editor.putBoolean("user_rate_later", userRateLater);
                    editor.apply();
                }
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "aio_rate_later");
            }
        };

        // OK runs the rate callback and the later button runs dialogCancelRunIf.
        Utils.getDialogWithOkCancel(ActivitiesManagerActivity.this, getString(R.string.rate_us),
                getString(R.string.rate_us_des), getString(R.string.rate_now), getString(R.string.later), dialogRunIf, dialogCancelRunIf);
    }

    /**
     * 해외 사용자 대응을 위해, 국가별로 필요한 디폴트 값들이 있음. 이를 위한 공용 함수.
     */
    public int getCountryCode() {
        int code;
        // Only the language part of the locale is used, so every English region maps to the same
        // code. The mapping is ko to 1, en to 2, ja to 3 and anything else to 9.
        String locale = getResources().getConfiguration().locale.getLanguage();
        if("ko".equals(locale)) {
            code = 1;
        } else if ("ja".equals(locale)) {
            code = 3;
        } else if ("en".equals(locale)) {
            code = 2;
        } else {
            code = 9;
        }
        return code;
    }

    public String getRegionCode() {
        // Country part of the current locale, which can be an empty string when the locale has no
        // region.
        return getResources().getConfiguration().locale.getCountry();
    }

    /**
     * 핫 유료 장르인지 여부.
     */
    protected boolean isHotPremimumGenre(GenreEnum genreEnum) {
        // Each genre here and in the new and event checks also appears in isPremimumGenre.
        return genreEnum == GenreEnum.HIPHOP || genreEnum == GenreEnum.TROPICAL_HOUSE || genreEnum == GenreEnum.BIT_8_P;
    }

    /**
     * 신규 유료 장르인지 여부.
     */
    protected boolean isNewPremimumGenre(GenreEnum genreEnum) {
        return genreEnum == GenreEnum.HIPHOP_SNOW || genreEnum == GenreEnum.SYNTH_POP;
    }

    protected boolean isEventPremiumGenre(GenreEnum genreEnum) {
        return genreEnum == GenreEnum.BOSSANOVA;
    }

    // 유료 장르인지 여부.
    protected boolean isPremimumGenre(GenreEnum genreEnum) {
        // Thirteen genres count as paid, among them every genre of the hot, new and event checks.
        return genreEnum == GenreEnum.DISCO || genreEnum == GenreEnum.BIT_8_P || genreEnum == GenreEnum.BIT_8_HO
                || genreEnum == GenreEnum.HIPHOP || genreEnum == GenreEnum.CHILL || genreEnum == GenreEnum.AMBIENT
                || genreEnum == GenreEnum.TROPICAL_HOUSE || genreEnum == GenreEnum.SLOW
                || genreEnum == GenreEnum.STRING_ORCHESTRA || genreEnum == GenreEnum.STRING_BANQUET
                || genreEnum == GenreEnum.HIPHOP_SNOW || genreEnum == GenreEnum.BOSSANOVA
                || genreEnum == GenreEnum.SYNTH_POP;
    }

    // genreSoundfont 를 다운로드 했는지 안했는지 먼저 검사를 한다.
    protected boolean isExistSf2(GenreEnum genreId, String sf2FileName) {
        // The path is filesDir/plug-in/<the genre's getSoundFontCheckString()>/<sf2FileName>,
        // built before the switch, so a null genre throws here.
        String sf2_filename = getFilesDir().getPath() + "/plug-in/" + genreId.getSoundFontCheckString() + "/" + sf2FileName;
        // Listed genres need their soundfont file on disk, KIDS_FAST included even though it is
        // not in the paid list. BIT_8_P always counts as present, and any other genre returns
        // false.
        switch (genreId) {
            case DISCO:
            case HIPHOP:
            case BIT_8_HO:
            case CHILL:
            case AMBIENT:
            case TROPICAL_HOUSE:
            case KIDS_FAST:
            case SLOW:
            case STRING_ORCHESTRA:
            case STRING_BANQUET:
            case HIPHOP_SNOW:
            case BOSSANOVA:
            case SYNTH_POP:
                if (new File(sf2_filename).exists()) return true;
                else return false;
            case BIT_8_P:
                return true;
        }
        return false;
    }

    /**
     * 삭제에 실패하면 한 번 더 시도한다.
     */
    protected void fileDelete(String path) {
        // A failed delete is retried once, and the outcome of neither attempt is reported to the
        // caller.
        File f = new File(path);
        if(!f.delete()) f.delete();
    }

    protected void fileDelete(File file) {
        // A null file is ignored.
        if(file == null) return;
        if(!file.delete()) file.delete();
    }

    /**
     * Shows the progress view, maps each album id to a local cover or a default image on the main
     * thread, and polls from the background until the map holds the expected number of entries or
     * the user taps the error text to skip. It then hides the views, copies the paths into the
     * AlbumDaos and starts the given intent. albumImageMap must already be non-null when the task
     * runs.
     */
    public class LoadingTaskForDownloadingAlbumImgs extends AsyncTask<Void, Integer, Void> {
        private ArrayList<AlbumDao> albumDaoArrayList;
        private Context context;
        private int uid;
        private Intent intent;
        /**
         * Number of list entries not expected to get a map entry; the poll waits for list size
         * minus this, so a list of six with a trailing null and coverArtLastCount 1 waits for five
         * entries.
         */
        private int coverArtLastCount;
        /**
         * Set by the error text's click handler on the UI thread and read by the polling loop to
         * stop waiting.
         */
        private boolean skipAlbumCoverArtFlag = false;

        public LoadingTaskForDownloadingAlbumImgs(Context context, ArrayList<AlbumDao> albumDaoArrayList,
                                                  int uid, Intent intent, int coverArtLastCount) {
            this.context = context;
            this.albumDaoArrayList = albumDaoArrayList;
            this.uid = uid;
            this.intent = intent;
            this.coverArtLastCount = coverArtLastCount;
        }

        @Override
        protected void onPreExecute() {
            if(downloadCoverArtProgressView != null) downloadCoverArtProgressView.setVisibility(View.VISIBLE);
            if(downloadCoverArtErrorTextView != null) {
                // The tap gives every album id still missing from the map default_album_img_3.png,
                // so each album gets some path, then raises the skip flag so the polling loop
                // ends.
                downloadCoverArtErrorTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 지금 데이터를 저장시킨다.
                        for(int i = 0 ; i < albumDaoArrayList.size() ; i++) {
                            AlbumDao albumDao = albumDaoArrayList.get(i);
                            if(albumDao != null) {
                                int aid = albumDao.getAid();
                                if(albumImageMap.get(aid) == null) {
                                    albumImageMap.put(aid, albumPath + "default_album_img_3.png");
                                }
                            }
                        }

                        skipAlbumCoverArtFlag = true;
                    }
                });
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The map is filled on the main looper, not on the worker thread. Each album gets its
            // existing jpg, or else a random default from 1 to 4, since nextInt(4) + 1 spans 1..4.
            // Unlike getSimpleAlbumWithOutSongListList this random pick is not saved, and it
            // overwrites any earlier entry for that id.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for(int i = 0 ; i < albumDaoArrayList.size() ; i++) {
                        AlbumDao albumDao = albumDaoArrayList.get(i);
                        if(albumDao != null) {
                            int aid = albumDao.getAid();
                            // For uid 12345 and aid 7 this gives albumPath +
                            // "000012/12345/12345_7.jpg"; the first folder is uid / 1000 padded to
                            // six digits.
                            String path = albumPath + String.format("%06d/%d/%d_%d", uid/1000, uid, uid, aid) + ".jpg";
                            try {
                                if(!new File(path).exists()) {
                                    int random = new Random().nextInt(4) + 1;
                                    path = albumPath + "default_album_img_" + random + ".png";
                                }
                                albumImageMap.put(aid, path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            // Counts 50 ms polling ticks.
            int fiveSec = 0;
            // Leaves only when the map size equals list size minus coverArtLastCount, or when the
            // user has skipped.
            while((albumDaoArrayList.size() - coverArtLastCount) != albumImageMap.size() && !skipAlbumCoverArtFlag) {
                try {
                    Thread.sleep(50);
                    fiveSec++;
                    final int origin = fiveSec;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After more than 200 ticks of 50 ms, about ten seconds, the error
                            // text is shown so the user can tap to skip.
                            if(origin > 200) {
                                if(downloadCoverArtErrorTextView != null && !downloadCoverArtErrorTextView.isShown()
                                        && downloadCoverArtErrorTextView != null) {
                                    downloadCoverArtErrorTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // onPostExecute runs on the UI thread, so both views can be hidden directly.
            if(downloadCoverArtProgressView != null) downloadCoverArtProgressView.setVisibility(View.INVISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(downloadCoverArtErrorTextView != null) {
                        downloadCoverArtErrorTextView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Null entries, such as the trailing one appended when the list is built, are skipped;
            // each other album gets its path from the map.
            for(int i = 0 ; albumDaoArrayList != null && i < albumDaoArrayList.size() ; i++) {
                AlbumDao albumDao = albumDaoArrayList.get(i);
                if(albumDao != null) albumDao.setAlbumImagePath(albumImageMap.get(albumDaoArrayList.get(i).getAid()));
            }

            // The callback is created and called at once, so the intent starts right after the
            // paths are copied.
            new DoneDownloadSongCoverArt() {
                @Override
                public void done() {
                    startActivity(intent);
                }
            }.done();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }



    /**
     * Single-method callback used by the loading task to start the next screen.
     */
    interface DoneDownloadSongCoverArt {
        void done();
    }


    protected void goGMSGenrePannelToDownloadSf2(final SongDao songDao, final String username, final int totalSongCount) {
        // OK gets pitches, durations and annexes as items 0, 1 and 2 from Utils, splits the
        // lyrics, loads them into CurrentSongDaoManager with the "lib" source tag, then opens
        // GMSActivity with the genre panel shown. If Utils returns null, no activity is started.
        DialogRunIf okRunIf = new DialogRunIf() {
            @Override
            public void runMethod() {
                Intent intent = new Intent(ActivitiesManagerActivity.this, GMSActivity.class);
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "song_aio");

                List<int[]> list = Utils.getPitchesDurationsAnnexList(songDao);

                if(list != null) {
                    int[] pitches = list.get(0);
                    int[] durations = list.get(1);
                    int[] annexes = list.get(2);
                    String[] lyrics = Utils.lyricArrays(songDao.getLyricString());
                    CurrentSongDaoManager.setInit(songDao, pitches, durations,
                            annexes, lyrics, username, "lib");
                    intent.putExtra("show_genre_pannel", true);
                    intent.putExtra("total_song_count", totalSongCount);
                    startActivity(intent);
                }
            }
        };

        Utils.getDialogWithOkCancel(ActivitiesManagerActivity.this, getString(R.string.soundfont_required),
                getString(R.string.soundfont_required_desc), getString(R.string.move), getString(R.string.cancel), okRunIf);
    }

    protected void tutorialPlainRectanglePopup(ConstraintLayout constraintLayout, String text, View.OnClickListener clickListener) {
        // Shows and clears the overlay and makes it clickable, so touches do not reach views
        // underneath. The card is 1020 design units wide, and constraint value 0 is the parent id,
        // so it is centred on all four sides.
        constraintLayout.setVisibility(View.VISIBLE);
        constraintLayout.removeAllViews();
        constraintLayout.setClickable(true);
        View backView = getLayoutInflater().inflate(R.layout.tutorial_plain_rectangle_popup, null);
        ConstraintLayout.LayoutParams backViewParams;
        backViewParams = new ConstraintLayout.LayoutParams((int) getPxSizeByWidth(1020), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        backViewParams.topToTop = 0;
        backViewParams.leftToLeft = 0;
        backViewParams.rightToRight = 0;
        backViewParams.bottomToBottom = 0;
        backView.setLayoutParams(backViewParams);
        backView.setBackground(getRadiusDrawable((int) getPxSizeByWidth(20), "#ffffff"));

        setTextViewWidthMargin(backView, R.id.left_top, 110);
        setTextViewHeightMargin(backView, R.id.left_top, 110);
        setTextViewWidthMargin(backView, R.id.right_bottom, 110);
        setTextViewHeightMargin(backView, R.id.right_bottom, 110);
        // Card spacers 110 units on each side, message text 60 units; the text is rendered from
        // HTML.
        setResizeText(backView, R.id.message, 60);

        TextView message = (TextView) backView.findViewById(R.id.message);
        message.setText(Html.fromHtml(text));
        message.setLineSpacing(0, 1.3f);
        constraintLayout.addView(backView);

        constraintLayout.setOnClickListener(clickListener);
    }

    // 화살표 그려주는 것
    private void tutoArrowSet(ConstraintLayout constraintLayout, TutorialArrowPosition position, float targetX,
                              float targetY, int view_width, int view_height, String str, int heightCnt, boolean blackFlag, int tutobackwidth) {
        // The overlay is cleared and reused for each step, and it takes the clicks while shown.
        constraintLayout.setVisibility(View.VISIBLE);
        constraintLayout.removeAllViews();
        constraintLayout.setClickable(true);

        ImageView imageView = new ImageView(this);
        View backView;

        backView = getLayoutInflater().inflate(R.layout.tutorial_plain_rectangle_popup, null);

        ConstraintLayout.LayoutParams backViewParams = null;
        // Card width comes from tutobackwidth and is scaled by width. Height is 160 height units
        // per line, heightCnt lines, and is used for placement even when the card's layout height
        // stays WRAP_CONTENT.
        int width = (int)getPxSizeByWidth(tutobackwidth);
        int height = (int)getPxSizeByHeight(160) * heightCnt;
        backViewParams = new ConstraintLayout.LayoutParams(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        backView.setLayoutParams(backViewParams);

        ConstraintLayout.LayoutParams params = null;
        // Defaults are 30 wide by 60 tall for the side arrows; TOP and BOTTOM swap them to 60 by
        // 30.
        int arrowW = (int)getPxSizeByWidth(30);
        int arrowH = (int)getPxSizeByHeight(60);

        float backviewX = 0;
        float backviewY = 0;

        switch (position) {
            // The card sits above the target and the arrow points down at it. On a 1080 px wide
            // screen with width 800, the card is 600 px and the arrow 45 px; for a target at x
            // 500, 100 px wide, the centre is 550, arrowX 528 and the card x 250. The card's left
            // edge is clamped at 0. It is right-aligned when arrowX passes SCREEN_WIDTH minus half
            // the card width.
            case BOTTOM:
                // 백뷰 설정
                width = (int) getPxSizeByWidth(tutobackwidth);
                height = (int)getPxSizeByHeight(160) * heightCnt;
                // Only this case gives the card a fixed height, so the card ends exactly above the
                // arrow.
                backView.setLayoutParams(new ConstraintLayout.LayoutParams(width, height));
                arrowW = (int)getPxSizeByWidth(60);
                arrowH = (int)getPxSizeByHeight(30);
                params = new ConstraintLayout.LayoutParams(arrowW, arrowH);
                imageView.setImageResource(R.drawable.tutorial_drop_arrow);
                float x = targetX + view_width/2;
                float arrowX = x - arrowW/2;
                imageView.setX(arrowX);
                imageView.setY(targetY - getPxSizeByHeight(61) - arrowH);
                backviewX = arrowX - (width/2) + arrowW/2;
                if(backviewX < 0) {
                    backviewX = 0;
                } else if(arrowX > SCREEN_WIDTH - width/2) {
                    backviewX = SCREEN_WIDTH - width;
                }
                backviewY = targetY - getPxSizeByHeight(60) - arrowH - height;
                break;
            // Mirror of BOTTOM: the arrow sits 61 height units below the target's bottom edge and
            // the card below the arrow, with the same horizontal clamping, while the card keeps
            // WRAP_CONTENT height.
            case TOP:
                arrowW = (int)getPxSizeByWidth(60);
                arrowH = (int)getPxSizeByHeight(30);
                params = new ConstraintLayout.LayoutParams(arrowW, arrowH);
                imageView.setImageResource(R.drawable.tutorial_drop_arrow_up);
                x = targetX + view_width/2;
                arrowX = x - arrowW/2;
                imageView.setX(arrowX);
                imageView.setY(targetY + view_height + getPxSizeByHeight(61));
                backviewX = arrowX - (width/2) + arrowW/2;
                if(backviewX < 0) {
                    backviewX = 0;
                } else if(arrowX > SCREEN_WIDTH - width/2) {
                    backviewX = SCREEN_WIDTH - width;
                }
                backviewY = targetY + view_height + getPxSizeByHeight(60) + arrowH;
                break;

            // The arrow is placed 60 width units left of the target and centred on its vertical
            // middle; the card ends at the arrow's x, and its left edge is clamped at 0.
            case LEFT:
                params = new ConstraintLayout.LayoutParams(arrowW, arrowH);
                imageView.setImageResource(R.drawable.tutorial_drop_arrow_left_right);
                float left_x = targetX - getPxSizeByWidth(60);
                imageView.setX(left_x);
                float left_y = targetY + view_height/2 - arrowH/2;
                imageView.setY(left_y);
                backviewX = (left_x - width) ;
                if(backviewX < 0) {
                    backviewX = 0;
                }
                backviewY = left_y - height/2 + arrowH / 2;
                break;

            // The arrow starts 60 width units right of the target's right edge and the card starts
            // after it; this case has no screen-edge clamping.
            case RIGHT:
                params = new ConstraintLayout.LayoutParams(arrowW, arrowH);
                imageView.setImageResource(R.drawable.tutorial_drop_arrow_left);
                float right_x = targetX + view_width + getPxSizeByWidth(60);
                imageView.setX(right_x);
                float right_y = targetY + view_height/2 - arrowH/2;
                imageView.setY(right_y);
                backviewY = right_y - height/2 + arrowH / 2;
                backviewX = right_x + arrowW;
                break;
        }

        imageView.setLayoutParams(params);
        backView.setX(backviewX);
        backView.setY(backviewY);

        TextView message = (TextView) backView.findViewById(R.id.message);
        message.setText(str);
        message.setLineSpacing(0, 1.3f);
        int radius = (int)getPxSizeByWidth(20);
        // The black variant fills the card black, tints the arrow black with MULTIPLY and switches
        // the message to white; the default is a white card with the arrow image unchanged.
        if(blackFlag) {
            backView.setBackground(getRadiusDrawable(radius, "#000000"));
            imageView.setColorFilter(ContextCompat.getColor(ActivitiesManagerActivity.this, R.color.black), PorterDuff.Mode.MULTIPLY);
            message.setTextColor(getResources().getColor(R.color.white));
        } else {
            backView.setBackground(getRadiusDrawable(radius, "#ffffff"));
        }

        // Spacers here are 50 units tall, against 110 in the plain popup, which keeps the arrow
        // cards more compact.
        setTextViewWidthMargin(backView, R.id.left_top, 110);
        setTextViewHeightMargin(backView, R.id.left_top, 50);
        setTextViewWidthMargin(backView, R.id.right_bottom, 110);
        setTextViewHeightMargin(backView, R.id.right_bottom, 50);
        setResizeText(backView, R.id.message, 60);

        constraintLayout.addView(imageView);
        constraintLayout.addView(backView);
    }

    /**
     * Default card width 800 design units, white style, and no click listener on the overlay.
     */
    protected void tutorialArrowPopup(ConstraintLayout constraintLayout, TutorialArrowPosition position, float targetX, float targetY
            , int view_width, int view_height, String str, int heightCnt) {
        tutoArrowSet(constraintLayout, position, targetX, targetY, view_width, view_height, str, heightCnt, false, 800);
    }
    /**
     * Same as above but the caller sets the card width and the overlay's click listener.
     */
    protected void tutorialArrowPopup(ConstraintLayout constraintLayout, TutorialArrowPosition position, float targetX, float targetY
            , int view_width, int view_height, String str, View.OnClickListener clickListener, int heightCnt, int tutobackwidth) {
        tutoArrowSet(constraintLayout, position, targetX, targetY, view_width, view_height, str, heightCnt, false, tutobackwidth);
        constraintLayout.setOnClickListener(clickListener);
    }
    protected void tutorialArrowPopup(ConstraintLayout constraintLayout, TutorialArrowPosition position, float targetX, float targetY
            , int view_width, int view_height, String str, View.OnClickListener clickListener, int heightCnt) {
        tutoArrowSet(constraintLayout, position, targetX, targetY, view_width, view_height, str, heightCnt, false, 800);
        constraintLayout.setOnClickListener(clickListener);
    }
    /**
     * Black card variant with the default 800-unit width.
     */
    protected void tutorialBackBlackArrowPopup(ConstraintLayout constraintLayout, TutorialArrowPosition position, float targetX, float targetY
            , int view_width, int view_height, String str, View.OnClickListener clickListener, int heightCnt) {
        tutoArrowSet(constraintLayout, position, targetX, targetY, view_width, view_height, str, heightCnt, true, 800);
        constraintLayout.setOnClickListener(clickListener);
    }


    /**
     * Same centred overlay as the plain popup, with a 500-unit emoji area above the HTML message
     * and a white rounded background on the inner back view.
     */
    protected void tutorialPlainWithEmoji(ConstraintLayout constraintLayout, String text, int resId,
                                          View.OnClickListener clickListener) {
        constraintLayout.setVisibility(View.VISIBLE);
        constraintLayout.removeAllViews();
        constraintLayout.setClickable(true);
        View backView = getLayoutInflater().inflate(R.layout.tutorial_plain_with_emoji, null);
        ConstraintLayout.LayoutParams backViewParams;
        backViewParams = new ConstraintLayout.LayoutParams((int) getPxSizeByWidth(1020), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        backViewParams.topToTop = 0;
        backViewParams.leftToLeft = 0;
        backViewParams.rightToRight = 0;
        backViewParams.bottomToBottom = 0;
        backView.setLayoutParams(backViewParams);

        setResizeText(backView, R.id.message, 60);
        setTextViewHeightMargin(backView, R.id.message_top_margin, 210);
        setTextViewWidthMargin(backView, R.id.message_top_margin, 110);
        setTextViewHeightMargin(backView, R.id.message_bottom_margin, 110);
        setTextViewWidthMargin(backView, R.id.message_bottom_margin, 110);

        setTextViewHeightMargin(backView, R.id.emoji_area, 500);
        setTextViewWidthMargin(backView, R.id.emoji_area, 500);

        ImageView emoji = (ImageView) backView.findViewById(R.id.emoji);
        emoji.setImageResource(resId);

        View back = backView.findViewById(R.id.back);
        back.setBackground(getRadiusDrawable((int) getPxSizeByHeight(30), "#ffffff"));

        TextView message = backView.findViewById(R.id.message);
        message.setText(Html.fromHtml(text));
        message.setLineSpacing(0, 1.3f);
        constraintLayout.addView(backView);

        constraintLayout.setOnClickListener(clickListener);
    }

    /**
     * Screen-sized, non-cancelable dialog with a transparent window background. It is returned
     * without being shown, so the caller must call show(). OK runs okDialogRunIf, which must not
     * be null, then dismisses.
     */
    protected Dialog tutorialOkPopUpWithEmoji(String text, int resId,
                                              DialogRunIf okDialogRunIf) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(false);
        View view;
        view = getLayoutInflater().inflate(R.layout.tutorial_ok_popup_with_emoji, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = SCREEN_WIDTH;
        params.height = SCREEN_HEIGHT;
        dialog.getWindow().setAttributes(params);

        setResizeText(view, R.id.message, 60);
        setResizeText(view, R.id.ok, 60);

        setTextViewHeightMargin(view, R.id.message_top_margin, 210);
        setTextViewWidthMargin(view, R.id.message_top_margin, 110);
        setTextViewHeightMargin(view, R.id.ok_bottom_margin, 110);
        setTextViewWidthMargin(view, R.id.ok_bottom_margin, 110);

        setTextViewHeightMargin(view, R.id.emoji_area, 500);
        setTextViewWidthMargin(view, R.id.emoji_area, 500);

        ImageView emoji = (ImageView) view.findViewById(R.id.emoji);
        emoji.setImageResource(resId);

        TextView message = view.findViewById(R.id.message);
        message.setText(Html.fromHtml(text));
        message.setLineSpacing(0, 1.3f);

        setTextViewHeightMargin(view, R.id.ok, 140);
        setTextViewWidthMargin(view, R.id.ok, 547);

        View back = view.findViewById(R.id.back);
        back.setBackground(getRadiusDrawable((int) getPxSizeByHeight(30), "#ffffff"));

        TextView ok = view.findViewById(R.id.ok);
        ok.setBackground(getRadiusDrawable((int) getPxSizeByHeight(70), "#ed0080"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okDialogRunIf.runMethod();
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Reuses the emoji OK layout with the title row shown, 80-unit title, 42-unit left-aligned
     * message, and the button relabelled from record_faile_try_again. The button only dismisses,
     * and the caller must show the dialog.
     */
    protected Dialog tutorialOkPopUpWithEmojiAndTitle(String title, String text, int resId) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(false);
        View view;
        view = getLayoutInflater().inflate(R.layout.tutorial_ok_popup_with_emoji, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = SCREEN_WIDTH;
        params.height = SCREEN_HEIGHT;
        dialog.getWindow().setAttributes(params);

        TextView titleTextview = view.findViewById(R.id.title);
        titleTextview.setText(title);
        TextView titleBottomMargin = view.findViewById(R.id.title_bottom_margin);
        titleTextview.setVisibility(View.VISIBLE);
        titleBottomMargin.setVisibility(View.VISIBLE);
        setResizeText(view, R.id.title, 80);
        setResizeText(view, R.id.message, 42);
        setResizeText(view, R.id.ok, 60);

        setTextViewWidthMargin(view, R.id.title_top_left_margin, 100);
        setTextViewWidthMargin(view, R.id.title_top_right_margin, 100);
        setTextViewHeightMargin(view, R.id.title_bottom_margin, 75);

        setTextViewHeightMargin(view, R.id.message_top_margin, 210);
        setTextViewWidthMargin(view, R.id.message_top_margin, 110);
        setTextViewHeightMargin(view, R.id.ok_bottom_margin, 110);
        setTextViewWidthMargin(view, R.id.ok_bottom_margin, 110);

        setTextViewHeightMargin(view, R.id.emoji_area, 500);
        setTextViewWidthMargin(view, R.id.emoji_area, 500);

        ImageView emoji = (ImageView) view.findViewById(R.id.emoji);
        emoji.setImageResource(resId);

        TextView message = view.findViewById(R.id.message);
        message.setText(Html.fromHtml(text));
        message.setLineSpacing(0, 1.3f);
        message.setGravity(Gravity.LEFT);

        setTextViewHeightMargin(view, R.id.ok, 140);
        setTextViewWidthMargin(view, R.id.ok, 547);

        View back = view.findViewById(R.id.back);
        back.setBackground(getRadiusDrawable((int) getPxSizeByHeight(30), "#ffffff"));

        TextView ok = view.findViewById(R.id.ok);
        ok.setText(getString(R.string.record_faile_try_again));
        ok.setBackground(getRadiusDrawable((int) getPxSizeByHeight(70), "#ed0080"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View titleBack = view.findViewById(R.id.title_back);
        titleBack.setVisibility(View.VISIBLE);
        titleBack.setBackground(getRadiusDrawable((int) getPxSizeByHeight(30), "#ffffff"));
        return dialog;
    }

    /**
     * No-op here; a subclass can override it.
     */
    public void showProgressDialog() { }

    protected ArrayList<AlbumDao> getSimpleAlbumWithOutSongListList(JSONArray jsonArraySongList) {
        // The "album_img_num" preferences keep each album's default image choice, keyed by album
        // id as a string.
        final SharedPreferences sharedPreferences = getSharedPreferences("album_img_num", 0);
        // The map is replaced on every call, so ids from earlier album lists are dropped.
        albumImageMap = new HashMap<>();

        try {
            ArrayList<AlbumDao> albumDaoArrayList = new ArrayList<>();
            for (int i = 0; i < jsonArraySongList.length(); i++) {
                AlbumDao albumDao = new AlbumDao();
                JSONObject jsonObject = jsonArraySongList.getJSONObject(i);
                // Each entry must have uid, aid, albumName, ordering and songCount; a missing one
                // throws JSONException, which the outer catch turns into a null result for the
                // whole list.
                int uid = jsonObject.getInt("uid");
                int aid = jsonObject.getInt("aid");
                String albumName = jsonObject.getString("albumName");
                int ordering = jsonObject.getInt("ordering");
                int songCount = jsonObject.getInt("songCount");

                albumDao.setUid(uid);
                albumDao.setAid(aid);
                albumDao.setAlbumName(albumName);
                albumDao.setOrdering(ordering);
                albumDao.setSongCount(songCount);

                String path = albumPath + String.format("%06d/%d/%d_%d", uid/1000, uid, uid, aid) + ".jpg";
                try {
                    // Path choice: the downloaded jpg if present; else the default path saved for
                    // this album; else a random default from 1 to 4, saved so the album keeps the
                    // same image next time.
                    if(!new File(path).exists()) {
                        // 디폴트이미지 4개 중 하나를 선정해서 저장시켜버리자.
                        path = sharedPreferences.getString(aid + "", null);
                        if(path == null) {
                            int random = new Random().nextInt(4) + 1;
                            path = albumPath + "default_album_img_" + random + ".png";
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(aid + "", path);
                            editor.apply();
                        }
                    }

                    albumImageMap.put(aid, path);
                    albumDao.setAlbumImagePath(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Song lists are stored per album id through AlbumDao; a missing songList is
                    // only printed and the album is still added.
                    AlbumDao.putJSONArraySongList(aid, jsonObject.getJSONArray("songList"));
                } catch (JSONException e) { e.printStackTrace(); }
                albumDaoArrayList.add(albumDao);
            }

            // The last element is always a freshly added album, so a null entry is appended after
            // it. An empty JSON array makes get(-1) throw, and the outer catch then returns null.
            if(albumDaoArrayList.get(albumDaoArrayList.size() - 1) != null) {
                albumDaoArrayList.add(null);
            }

            return albumDaoArrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
