/*
 * Builds one settings detail screen whose content is picked by the "mode" intent extra: some modes
 * load a web page, and the others fill a preference fragment with rows for account data, version,
 * notifications, contact and tutorial options. onCreate reads the extras and stored user info into
 * static fields, sizes the panel and sets the title, and onResume then attaches
 * SettingsContentsFragment, which reads those statics while building its rows. Lookups of account
 * ids by email and of the data for a chosen id run in AsyncTasks. Their network callbacks set
 * fields that the background thread polls, and the results are applied to the shared static text
 * views on the UI thread.
 */
package com.fensavio.main;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fensavio.badge.BadgeTextView;
import com.fensavio.client.CallBackInterface;
import com.fensavio.client.UserClient;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.remoteconfig.helper.MainHelper;
import com.fensavio.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's state lives in static fields so the static nested fragment can reach it without a
 * reference to the activity; each new instance overwrites them.
 */
public class SettingsContentsActivity extends ActivitiesManagerActivity {
	/**
	 * Locale in effect when onCreate ran; only its language code is kept beyond that.
	 */
	private Locale systemLocale;
    /**
     * Language code that selects the Korean or English page variants and the date pattern in
     * getDate.
     */
    private static String strLanguage;
    /**
     * Handle to the "user_info" preferences; refreshShareInfo reloads it together with revEmail
     * and signUpType.
     */
    private static SharedPreferences userInfo;
    /**
     * Stays -1 until refreshShareInfo reads "signUpType", which also defaults to -1 when absent.
     */
    private static int signUpType = -1;
    /**
     * Encodes the two mailing switches, as rebuilt in sendNewsLettersPromotionsCheckToServer: 2 is
     * neither on, 3 is newsletters only, 5 is promotions only and 4 is both.
     */
    private static int revEmail;
    /**
     * Version string from the "version_num" extra, shown as the current version in mode 2 and
     * compared with the latest one.
     */
    private static String versionInfo;
    /**
     * Set near the end of onCreate. The fragment uses it for inflating, resizing and starting
     * activities, so the fragment must not be created before that point.
     */
    private static SettingsContentsActivity context;
    /**
     * Screen selector from the intent, 0 to 10; onCreate, onResume and the fragment's onCreate all
     * switch on it.
     */
    private static int mode = 0;
    private static TextView topTitleTextView;
    /**
     * Suffix appended to the board list URL; it may be null when the extra is missing.
     */
    private static String clickNoticePage = "";
    /**
     * Shared bottom button. Each mode gives it its own text, listener or visibility.
     */
    private static TextView confirmButton;
    /**
     * Filled by getEmailArrayPreference when its view is built, then written by
     * ProgressTask.onPostExecute. A lookup that finishes before the row is shown would find them
     * unset.
     */
    private static TextView email1TextView, email2TextView, email3TextView, guideDescriptionTextView;
    // the pages' servers; the system properties functions.url and service.url point them elsewhere
    private static final String FUNCTIONS_URL = System.getProperty("functions.url", "https://functions.company.example/");
    /**
     * Read once at class load, so changing the property afterwards has no effect on these
     * constants.
     */
    private static final String SERVICE_URL = System.getProperty("service.url", "http://service.company.example:8080/");

    /**
     * Order matters here. Stored user info is loaded before the switch because mode 1 sizes the
     * panel from signUpType, and the fragment itself is attached later in onResume.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        systemLocale = getResources().getConfiguration().locale;
        strLanguage = systemLocale.getLanguage();
        int prefChangeVer = 0;

        Intent intent = getIntent();
        // Missing extras give mode 0, and null for the two strings.
        mode            = intent.getIntExtra("mode", 0);
        clickNoticePage = intent.getStringExtra("notice_page");
        versionInfo     = intent.getStringExtra("version_num");

        // Must run before the mode switch below, which reads signUpType.
        refreshShareInfo();

        setContentView(R.layout.settings_contents_activity);
        FrameLayout layout = (FrameLayout) findViewById(R.id.settings_contents_preference_pannel);

        confirmButton = (TextView) findViewById(R.id.content_button);

        topTitleTextView = (TextView) findViewById(R.id.top_title);
        // The second argument is handed to setResizeText as a size hint; the same helper sizes the
        // other texts with values from 35 to 70.
        setResizeText(R.id.top_title, 70);

        switch (mode) {
            case 0:
                // Each mode sets the panel height through getPxSizeByHeight so its rows fit; the
                // web modes 3 to 6 leave the layout height unchanged.
                layout.getLayoutParams().height = (int) getPxSizeByHeight(774);
                topTitleTextView.setText(getString(R.string.get_song_data));
                break;
            // The account panel grows with the purchased tier. An expert item adds 900 and a pro
            // item adds 450, so an expert user has 978 + 900 = 1878. If signUpType is also 0, the
            // height becomes 978 + 244 + 900 = 2122.
            case 1: {
                BuyItem proBuyItem = BuyItemManager.getBuyItem("function_pro");
                BuyItem exptBuyItem = BuyItemManager.getBuyItem("function_expert");

                // The expert check comes first, so a user holding both items gets only the 900
                // extra.
                prefChangeVer = (exptBuyItem != null)? 900 : (proBuyItem != null)? 450 :0;
                layout.getLayoutParams().height = (int) getPxSizeByHeight(978 + prefChangeVer);

                if(signUpType == 0) {
                    layout.getLayoutParams().height = (int) getPxSizeByHeight(978 + 244 + prefChangeVer);
                }
                topTitleTextView.setText(getString(R.string.account_info));
                break;
            }
            case 2:
                layout.getLayoutParams().height = (int) getPxSizeByHeight(670);
                topTitleTextView.setText(getString(R.string.version_info));
                break;
            // Modes 3 to 6 load a server page into the WebView and pass a page number to
            // goContentsFromServer that differs from the screen mode. For example, notice mode 6
            // asks for page 6, and licenses mode 5 asks for page 2.
            case 3:
                topTitleTextView.setText(getString(R.string.terms_of_use_settings));
                goContentsFromServer(0);

                //FA Analytics - TOS
                Utils.firebaseLogEvent(0, "screen_terms");
                break;
            case 4:
                topTitleTextView.setText(getString(R.string.privacy_policy));
                goContentsFromServer(1);

                //FA Analytics - Privacy Policy
                Utils.firebaseLogEvent(0, "screen_privacy");
                break;
            case 5:
                topTitleTextView.setText(getString(R.string.licenses));
                goContentsFromServer(2);
                break;
            case 6:
                topTitleTextView.setText(getString(R.string.notice));
                goContentsFromServer(6);
                break;
            case 7:
                topTitleTextView.setText(getString(R.string.notifications));
                break;
            case 8:
                topTitleTextView.setText(getString(R.string.contact));
                break;
            case 9:
                topTitleTextView.setText(getString(R.string.notifications));
                break;
            case 10:
                topTitleTextView.setText(getString(R.string.tutorial_guide));
                break;
        }
        // Assigned only after the switch. Nothing in the switch may rely on the static context
        // pointing at this instance.
        context = this;

        // The button's size is scaled from fixed design values by the height and width helpers.
        // Its style uses a rounded stroke with a normal color, a pressed color and a disabled
        // color.
        confirmButton.setHeight((int)getPxSizeByHeight(160));
        confirmButton.setWidth((int)getPxSizeByWidth(1056));

        setStrokeRadiusBackgroundWithState(confirmButton, 80, 3, "#ed0080", "#626262", "#66cccccc");
        setResizeText(R.id.content_button, 55);
    }

    /**
     * Reloads the stored flags each time it is called, so changes made by other screens show up on
     * resume. A missing revEmail reads as 2, meaning neither mailing list, and a missing
     * signUpType reads as -1.
     */
    private void refreshShareInfo() {
        userInfo = getSharedPreferences("user_info", 0);
        revEmail = userInfo.getInt("revEmail", 2);
        signUpType = userInfo.getInt("signUpType", -1);
    }

    /**
     * Rebuilds the fragment on every resume, so rows and static text views are recreated from
     * fresh stored values. commitAllowingStateLoss lets the replace go through even if state was
     * already saved.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshShareInfo();

        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                getFragmentManager().beginTransaction().replace(R.id.settings_contents_preference_pannel, new SettingsContentsFragment()).commitAllowingStateLoss();
                break;
            // Web modes get no fragment and hide the confirm button; their WebView was loaded once
            // in onCreate.
            case 3:
            case 4:
            case 5:
            case 6:
                confirmButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The parameter shadows the static mode field, and only the page number is switched on here.
     * Unlisted values keep the English terms URL set just below.
     */
    private void goContentsFromServer(int mode) {
        String url = FUNCTIONS_URL + "em/tuen";

        switch (mode) {
            case 0:
                // Korean devices get the Korean path for pages 0, 1 and 6, and every other
                // language gets the English one; the license page 2 has one version for all.
                url = "ko".equals(strLanguage)? FUNCTIONS_URL + "em/tuko" : url;
                break;
            case 1:
                url = "ko".equals(strLanguage)? FUNCTIONS_URL + "em/ppko" : FUNCTIONS_URL + "em/ppen";
                break;
            case 2:
                url = FUNCTIONS_URL + "em/osan";
                break;
            case 3:
                // The language is passed as a query parameter, and the notice suffix is appended
                // to it when one was given.
                url = "ko".equals(strLanguage)? SERVICE_URL + "humon/getBoardList.do?os=1&language=ko" : SERVICE_URL + "humon/getBoardList.do?os=1&language=en";
                // The empty-string test comes before the null test, but String.equals returns
                // false for null, so a null suffix also leaves the URL unchanged.
                url = ("".equals(clickNoticePage) || (clickNoticePage == null))? url : url + clickNoticePage;
                break;
            case 6:
                url = "ko".equals(strLanguage)? FUNCTIONS_URL + "em/npko" : FUNCTIONS_URL + "em/npen";
                break;
        }

        WebView webView = (WebView) findViewById(R.id.settings_web_view);
        webView.setVisibility(View.VISIBLE);
        // JavaScript is on and caching is off, so every visit fetches the current page from the
        // server.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Link clicks are routed here so that custom schemes and intent URIs open other apps, or
        // the store page of a missing app, instead of loading in the WebView.
        webView.setWebViewClient(new WebViewClient() {
            // Returning true means the link was handled outside the view, and false lets the
            // WebView load it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = null;
                try {
                    // A URI that cannot be parsed leaves intent null and is handled by the
                    // non-http branch below.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // Parse failures and every non-http link are opened with ACTION_VIEW on the raw
                // URI. If the parsed intent names a package and no activity resolves the view
                // intent, the user is sent to that package's store details page instead.
                if (intent == null || !url.startsWith("http")) {
                    Uri uri = Uri.parse(url);
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent != null && intent.getPackage() != null && getPackageManager().resolveActivity(intent2, 0) == null) {
                        intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()));
                    }
                    try {
                        startActivity(intent2);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // True is returned even when startActivity threw ActivityNotFoundException, so
                    // such links never load inside the view.
                    return true;
                } else {
                    // For http links, an intent that nothing resolves is redirected to its
                    // package's store page if it names one. Without a package, the method falls
                    // through to return false and the page loads in the view.
                    if (getPackageManager().resolveActivity(intent, 0) == null) {
                        String packagename = intent.getPackage();
                        if (packagename != null) {
                            Uri uri = Uri.parse("market://details?id=" + packagename);
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(marketIntent);
                            return true;
                        }
                    } else {
                        // On API 18 and below, only the intent's data string is reopened as a
                        // plain view intent. Later versions send the parsed intent itself.
                        if (Integer.parseInt(Build.VERSION.SDK) <= 18) {
                            Uri uri = Uri.parse(intent.getDataString());
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent2);
                        } else {
                            // Adding the browsable category and clearing any explicit component
                            // limits the intent to activities that accept links from a browser.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            try {
                                // If startActivityIfNeeded returns false or throws, the code
                                // reaches return false and the WebView loads the URL itself.
                                if (startActivityIfNeeded(intent, -1)) {
                                    return true;
                                }
                            } catch (ActivityNotFoundException ex) {
                                // Default WebView behavior
                            }
                        }
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * The fragment builds its rows in code from the static mode: account data lookup (0), version
     * (2), mailing and push settings (7), contact (8), push only (9) and tutorial switches (10).
     * Most rows are anonymous Preference subclasses that inflate a custom layout in onCreateView
     * and size it to prefHeight.
     */
    public static class SettingsContentsFragment extends PreferenceFragment {
        /**
         * Keys used in onPreferenceTreeClick to tell which row was tapped.
         */
        private final String KEY_RATE_US = "key_rate_us";
        private final String KEY_EMAIL_US = "key_email_us";
        private final String KEY_VISIT_US = "key_visit_us";
        private final String KEY_PUSH_NOTI = "key_push_notification";
        private final String KEY_MANAGE_SUBSCRIPTION = "key_manage_subscription";
        /**
         * Cached at the end of addPreferencesFromResource; rows built later are appended to it.
         */
        private PreferenceScreen preferenceScreen;
        private int prefHeight;
        /**
         * Latest text of the email field, updated after every edit. The confirm button and
         * ProgressTask read it as the lookup key.
         */
        private String editChangedUserName;
        /**
         * Captured when their rows are first drawn. Until then they are null, and
         * sendNewsLettersPromotionsCheckToServer skips them.
         */
        private Switch newsLettersSwitch, promotionsSwitch;

        /**
         * Reads the whole JSON file into memory and returns the array stored under the given email
         * key. The result is null when the file does not exist, which tells ProgressTask to
         * download it. A read error, bad JSON or a missing key gives an empty array.
         */
        private JSONArray getUidsFromEmail(String strEmail, String filePath) {
            File retFile = new File(filePath);
            JSONArray uidArray = null;

            if (retFile.exists()) {
                try {
                    InputStream inputStream = new FileInputStream(filePath);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    reader.close();
                    inputStream.close();
                    JSONObject resultJson = new JSONObject(stringBuilder.toString());
                    // org.json throws JSONException for a missing key, so an unknown email ends in
                    // the catch below with an empty array.
                    uidArray = resultJson.getJSONArray(strEmail);
                    if (uidArray == null) {
                        uidArray = new JSONArray();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    uidArray = new JSONArray();
                } catch (JSONException e) {
                    e.printStackTrace();
                    uidArray = new JSONArray();
                }
            }
            return uidArray;
        }

        /**
         * Runs after onResume has committed the fragment, so context, mode and the static views of
         * the activity are set by then. The shared button is configured here for the chosen mode.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rows are added on top of those from the XML resource, in the order of the calls
            // below.
            addPreferencesFromResource(R.xml.settings_activity_pref);
            preferenceScreen = this.getPreferenceScreen();
            // Row height in pixels from a design value of 218. Every standard row and the trailing
            // spacer of mode 10 use it.
            prefHeight = (int)context.getPxSizeByHeight(218);
            switch (SettingsContentsActivity.mode) {
                // Account data mode builds a title row, an email entry row and a row with three id
                // slots. The confirm button starts the lookup.
                case 0: {
                    confirmButton.setText(getString(R.string.load));

                    Preference getiEmailPref = getPreference(getString(R.string.email), R.color.instrument_1);
                    preferenceScreen.addPreference(getiEmailPref);

                    Preference editTextPreference = getEditTextPreference();
                    preferenceScreen.addPreference(editTextPreference);

                    Preference emailArrayPreference = getEmailArrayPreference();
                    preferenceScreen.addPreference(emailArrayPreference);

                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Needs at least two characters. For example, "a" shows the toast and
                            // "ab" starts a lookup, while null or empty text fails the first
                            // checks.
                            boolean isEnableEmail = (editChangedUserName != null) && !"".equals(editChangedUserName) && (editChangedUserName.length() >= 2) && !editChangedUserName.isEmpty();
                            if(isEnableEmail) {
                                // "user_info_ver" records which version of the user info file was
                                // last downloaded; it defaults to 0 when absent.
                                SharedPreferences asData = context.getSharedPreferences("asdata_userinfo", 0);
                                int downVer = asData.getInt("user_info_ver", 0);
                                // Integer.parseInt throws NumberFormatException if the helper's
                                // value is not a plain integer, and nothing here catches it.
                                int serverVer = Integer.parseInt(new MainHelper().getLatestUserInfoVersion());

                                // Matching versions reuse the local file (task mode 1). Otherwise
                                // the new version is stored first, and task mode 2 downloads the
                                // file again.
                                if (downVer == serverVer) {
                                    new ProgressTask(1).execute();
                                } else {
                                    asData.edit().putInt("user_info_ver", serverVer).apply();
                                    new ProgressTask(2).execute();
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.at_least_2_letter), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                }
                // Shows the current version right away. The latest version and the update button
                // are added later by LoadTaskForCurrentUpdateVersion, which is started only on API
                // 21 and up.
                case 2: {
                    confirmButton.setText(getString(R.string.update));
                    confirmButton.setVisibility(View.INVISIBLE);

                    Preference emailArrayPreference = getPreferenceWithoutDivider(getString(R.string.current_version), versionInfo);
                    preferenceScreen.addPreference(emailArrayPreference);

                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            new LoadTaskForCurrentUpdateVersion(versionInfo).execute();
                        }
                    } catch (RuntimeException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Mailing switches start from revEmail: 4 checks both, 3 only newsletters, 5 only
                // promotions, and any other value checks neither.
                case 7: {
                    confirmButton.setVisibility(View.INVISIBLE);

                    boolean isSwitch0Check = false;
                    boolean isSwitch1Check = false;

                    if (revEmail == 4) {
                        isSwitch0Check = true;
                        isSwitch1Check = true;
                    } else if(revEmail == 3) {
                        isSwitch0Check = true;
                    } else if(revEmail == 5) {
                        isSwitch1Check = true;
                    }

                    // Push settings row. Its key opens the system notification settings in
                    // onPreferenceTreeClick.
                    Preference pushNotificationPref = getPreferenceWithRightIcon(getString(R.string.push_notifications), null, KEY_PUSH_NOTI);
                    preferenceScreen.addPreference(pushNotificationPref);

                    // The numeric argument tells getPreferenceSwitch which switch this is: 0 for
                    // newsletters and 1 for promotions.
                    Preference newsLettersPref = getPreferenceSwitch(getString(R.string.humon_newsletter), 0, isSwitch0Check);
                    preferenceScreen.addPreference(newsLettersPref);

                    Preference offersAndPromotionsPref = getPreferenceSwitch(getString(R.string.offers_and_promotions), 1, isSwitch1Check);
                    preferenceScreen.addPreference(offersAndPromotionsPref);
                    break;
                }
                // Contact rows are plain keyed rows, and onPreferenceTreeClick acts on their keys.
                // Only the last one shows a bottom divider.
                case 8: {
                    confirmButton.setVisibility(View.INVISIBLE);

                    Preference rateUsPref = getPreferenceWithKey(getString(R.string.rate_us), KEY_RATE_US);
                    preferenceScreen.addPreference(rateUsPref);

                    Preference emailUsPref = getPreferenceWithKey(getString(R.string.email_us), KEY_EMAIL_US);
                    preferenceScreen.addPreference(emailUsPref);

                    Preference visitUsPref = getPreferenceWithKeyBottomDivider(getString(R.string.visit_us), KEY_VISIT_US);
                    preferenceScreen.addPreference(visitUsPref);
                    break;
                }
                case 9: {
                    confirmButton.setVisibility(View.INVISIBLE);
                    Preference pushNotificationPref = getPreferenceWithKey(getString(R.string.push_notifications), KEY_PUSH_NOTI);
                    preferenceScreen.addPreference(pushNotificationPref);
                    break;
                }
                // One switch per tutorial title, then a description row with natural height and an
                // empty spacer of prefHeight.
                case 10: {
                    confirmButton.setVisibility(View.INVISIBLE);
                    // step runs one ahead of i, so tutorial titles 1 to 11 map to flag keys "1" to
                    // "11".
                    for(int i = 0, step = 1, form[] = {R.string.tuto_1_title, R.string.tuto_2_title, R.string.tuto_3_title, R.string.tuto_4_title, R.string.tuto_5_title, R.string.tuto_6_title, R.string.tuto_7_title, R.string.tuto_8_title, R.string.tuto_9_title, R.string.tuto_10_title, R.string.tuto_11_title}; i < form.length; i++, step++) {
                        preferenceScreen.addPreference(getPreferenceTutorialSwitch(getString(form[i]), "" + step));
                    }
                    preferenceScreen.addPreference(getPreferenceWithoutDivider(getString(R.string.tuto_desc_title), 0));
                    preferenceScreen.addPreference(getPreferenceWithoutDivider("", prefHeight));
                    break;
                }
            }
        }

        /**
         * Dispatches taps by the row key, which each row sets when its view is created. The call
         * always falls through to the base class, whose return value is passed back.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if(preference.getKey() != null) {
                switch (preference.getKey()) {
                    case KEY_RATE_US:
                        //FA Analytics - rate us
                        Utils.firebaseLogNewEvent("nav_rate");

                        try {
                            // Opens this app's store page. Any failure, such as no store app
                            // installed, is only logged.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Opens a mail composer prefilled with an account id, the app version, the
                    // device model and the OS release, to help support identify the sender.
                    case KEY_EMAIL_US: {
                        //FA Analytics - Email Us
                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "nav_email");

                        Uri uri = Uri.parse("mailto:contact@company.example");
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        String versionName = "";
                        try {
                            // Only the part of versionName before the first space is kept, so
                            // "2.3.1 beta" becomes "2.3.1".
                            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            int spaceIndex = versionName.indexOf(" ");
                            if (spaceIndex >= 0) {
                                versionName = versionName.substring(0, spaceIndex);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // signUpType 1 and 2 use the stored "user_hkid". Every other type,
                        // including the -1 default, uses "user_email", with an empty string when
                        // absent.
                        String email = userInfo.getString("user_hkid", "");
                        if (signUpType != 1 && signUpType != 2)
                            email = userInfo.getString("user_email", "");

                        String tail = String.format("HumOnID: %s\nAppVersion: %s\nModel: %s\nOS Ver: %s\nSent from Android\r\n", email, versionName, Build.MODEL, Build.VERSION.RELEASE);
                        it.putExtra(Intent.EXTRA_TEXT, tail);
                        startActivity(it);
                        break;
                    }
                    case KEY_VISIT_US: {
                        //FA Analytics - Homepage
                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "nav_hompage");

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/")));
                        break;
                    }
                    // Chooses extras for the system's app notification settings by API level: the
                    // official package extra from Android O, the package and uid extras on API 21
                    // to 25, and the app details screen on KitKat.
                    case KEY_PUSH_NOTI: {
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", context.getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", context.getPackageName());
                            intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }
                        context.startActivity(intent);
                        break;
                    }
                    case KEY_MANAGE_SUBSCRIPTION:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=function_expert&package=com.fensavio.hum_on"));
                        startActivity(intent);
                        break;
                }
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Fetches the latest published version off the UI thread. onPostExecute then compares it
         * with the installed one and adds rows for the result.
         */
        private class LoadTaskForCurrentUpdateVersion extends AsyncTask<Void, Void, Void> {
            private String currentAppVersion, latestUpdateVersion;

            private LoadTaskForCurrentUpdateVersion(String currentVersion) {
                this.currentAppVersion = currentVersion;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            /**
             * Exceptions are caught, which leaves latestUpdateVersion null so that onPostExecute
             * shows the error row.
             */
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String returnData =  new MarketVersionChecker().getMarketVersion();
                    Log.d("version_code", "market " + returnData);
                    latestUpdateVersion = returnData;
                } catch (RuntimeException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Skips all UI work once the fragment has been detached, for example after leaving
                // the screen during the fetch.
                if(isAdded()) {
                    // Rejects null, empty and the literal string "null" before comparing.
                    if(!"null".equals(latestUpdateVersion) && !"".equals(latestUpdateVersion) && (latestUpdateVersion != null)) {
                        int appVerChecker = Utils.checkCurrentAppVersion(currentAppVersion, latestUpdateVersion);
                        // Utils.checkCurrentAppVersion decides the case. 0 offers an update
                        // through the button, 1 shows the version as current, and any other value
                        // is treated as a read error.
                        if (appVerChecker == 0) {
                            confirmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //FA Analytics - Update
                                    Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "nav_update");

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            preferenceScreen.addPreference(getPreferenceWithoutDivider(getString(R.string.latest_version), latestUpdateVersion));
                            preferenceScreen.addPreference(getPreferenceCenterTextWithoutDivider(getString(R.string.you_can_update_app)));
                            confirmButton.setVisibility(View.VISIBLE);
                        } else if(appVerChecker == 1) {
                            preferenceScreen.addPreference(getPreferenceWithoutDivider(getString(R.string.latest_version), latestUpdateVersion));
                            preferenceScreen.addPreference(getPreferenceCenterTextWithoutDivider(getString(R.string.latest_version)));
                            confirmButton.setVisibility(View.INVISIBLE);
                        } else {
                            preferenceScreen.addPreference(getPreferenceCenterTextWithoutDivider(getString(R.string.error_to_read_app_version)));
                            confirmButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        preferenceScreen.addPreference(getPreferenceCenterTextWithoutDivider(getString(R.string.error_to_read_app_version)));
                        confirmButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            /**
             * Thin wrapper so the fetch goes through one method. It returns whatever MainHelper
             * reports for the latest version number.
             */
            private class MarketVersionChecker {
                private String getMarketVersion() {
                    String latestVersion = new MainHelper().getLatestVersionNumber();
                    return latestVersion;
                }
            }
        }

        /**
         * Email entry row. Each edit copies the full text into editChangedUserName, which the
         * confirm button and ProgressTask read.
         */
        private Preference getEditTextPreference() {
            int prefHeight = (int)context.getPxSizeByHeight(218);
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View view = context.getLayoutInflater().inflate(R.layout.preference_edittext_item, null);
                    // Layout params are set by hand because the inflated view has no parent, so
                    // the fixed row height would otherwise not apply.
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

                    EditText changNameEditText = (EditText) view.findViewById(R.id.edit_text);
                    changNameEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            editChangedUserName = changNameEditText.getText().toString();
                        }
                    });
                    context.setResizeText(view, R.id.edit_text, 55);
                    return view;
                }
            };
        }

        /**
         * Centered single-text row used for status messages on the version screen.
         * setSelectable(false) keeps it from reacting to taps.
         */
        private Preference getPreferenceCenterTextWithoutDivider(String text) {
            int prefHeight = (int)context.getPxSizeByHeight(218);
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    View view = context.getLayoutInflater().inflate(R.layout.preference_center_text_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    TextView textView = (TextView) view.findViewById(R.id.text);
                    textView.setText(text);
                    context.setResizeText(view, R.id.text, 52);
                    setSelectable(false);
                    return view;
                }
            };
        }

        /**
         * Non-selectable row with a title and a value on the right, used for the current and
         * latest versions.
         */
        private Preference getPreferenceWithoutDivider(String title, String subTitle) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View view = getInitPrefView(title);
                    TextView subTextView = (TextView) view.findViewById(R.id.text2);
                    subTextView.setText(subTitle);
                    context.setResizeText(view, R.id.text2, 55);
                    setSelectable(false);

                    return view;
                }
            };
        }

        /**
         * Rebuilds revEmail from the two switches. Newsletters on gives 3 and off gives 2, then
         * promotions on turns 2 into 5 and 3 into 4. Promotions off leaves 2 or 3.
         */
        private void sendNewsLettersPromotionsCheckToServer() {
            // If the newsletter row was never drawn, its switch is null and the previous revEmail
            // is kept as the base.
            if (newsLettersSwitch != null)
                revEmail = newsLettersSwitch.isChecked()? 3 : 2;
            if (promotionsSwitch != null) {
                if (revEmail == 2) {
                    if (promotionsSwitch.isChecked())
                        revEmail = 5;
                } else {
                    if (promotionsSwitch.isChecked())
                        revEmail = 4;
                }
            }

        }

        /**
         * Tutorial switch row. The switch starts from the stored flag for tutoStep and writes
         * every change back to it, and tapping anywhere on the row toggles the switch.
         */
        private Preference getPreferenceTutorialSwitch(String title, final String tutoStep) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View view = context.getLayoutInflater().inflate(R.layout.preference_switch_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

                    TextView tutoTitleTextView = (TextView) view.findViewById(R.id.text);
                    tutoTitleTextView.setText(title);

                    context.setResizeText(view, R.id.text, 55);

                    boolean flag = Utils.getTutorialFlag(context, tutoStep + "");
                    final Switch prefSwitch = (Switch) view.findViewById(R.id.pref_switch);
                    prefSwitch.setChecked(flag);
                    prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Utils.setTutorialFlag(context, tutoStep, isChecked);
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prefSwitch.setChecked(!prefSwitch.isChecked());
                        }
                    });
                    return view;
                }
            };
        }

        /**
         * Switch row whose behaviour depends on mode: 0 newsletters, 1 promotions, 2 push for
         * members, 3 push for guests. Each toggle shows a dated toast. Push modes also save the
         * choice and set the analytics user property.
         */
        private Preference getPreferenceSwitch(String title, final int mode, boolean checkFlag) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View view = context.getLayoutInflater().inflate(R.layout.preference_switch_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

                    TextView tutoTitleTextView = (TextView) view.findViewById(R.id.text);
                    tutoTitleTextView.setText(title);
                    context.setResizeText(view, R.id.text, 55);

                    final Switch prefSwitch = (Switch) view.findViewById(R.id.pref_switch);
                    prefSwitch.setChecked(checkFlag);

                    // Keeps references so sendNewsLettersPromotionsCheckToServer can read both
                    // mailing switches together.
                    if (mode == 0)
                        newsLettersSwitch = prefSwitch;
                    else if (mode == 1)
                        promotionsSwitch = prefSwitch;

                    // Also fires for toggles made through the row click handler below, since that
                    // handler calls setChecked.
                    prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Date date = new Date();
                            String datetime  = String.valueOf(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date));
                            if (isChecked) {
                                if (mode == 0) {
                                    String message = getDate() + getString(R.string.receiving_newsletters);
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (mode == 1) {
                                    String message = getDate() + getString(R.string.receiving_offers_promotions);
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (mode == 2) {
                                    FirebaseAnalytics.getInstance(context).setUserProperty("push_enable", "true");

                                    // Member and guest push choices are stored under different
                                    // keys, "push_enable" and "push_enable_guest", in the same
                                    // "push_notifications" file.
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("push_notifications", 0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("push_enable", true);
                                    editor.apply();

                                    String message = String.format(getString(R.string.push_notifications_on_des), getDate());
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (mode == 3) {
                                    FirebaseAnalytics.getInstance(context).setUserProperty("push_enable", "true");

                                    SharedPreferences sharedPreferences = context.getSharedPreferences("push_notifications", 0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("push_enable_guest", true);
                                    editor.apply();

                                    String message = String.format(getString(R.string.push_notifications_on_des), getDate());
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (mode == 0) {
                                    String message = getDate() + getString(R.string.receiving_newsletters_out);
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (mode == 1) {
                                    String message = getDate() + getString(R.string.receiving_offers_out_promotions);
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (mode == 2) {
                                    FirebaseAnalytics.getInstance(context).setUserProperty("push_enable", "false");

                                    SharedPreferences sharedPreferences = context.getSharedPreferences("push_notifications", 0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("push_enable", false);
                                    editor.apply();

                                    String message = String.format(getString(R.string.push_notifications_off_des), getDate());
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (mode == 3) {
                                    FirebaseAnalytics.getInstance(context).setUserProperty("push_enable", "false");

                                    SharedPreferences sharedPreferences = context.getSharedPreferences("push_notifications", 0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("push_enable_guest", false);
                                    editor.apply();

                                    String message = String.format(getString(R.string.push_notifications_on_des), getDate());
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Only these modes recompute revEmail; guest push (mode 3) leaves it
                            // unchanged.
                            if (mode == 0 || mode == 1 || mode == 2)
                                sendNewsLettersPromotionsCheckToServer();
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prefSwitch.setChecked(!prefSwitch.isChecked());
                        }
                    });
                    return view;
                }
            };
        }

        /**
         * Formats today's date for the current language and wraps it in the "as of" string.
         * English and others use month/day/year; Korean and Japanese put the year first with their
         * own markers.
         */
        private String getDate() {
            Date date = new Date();
            String datetime  = String.valueOf(new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(date));
            if ("ko".equals(strLanguage))
                datetime  = String.valueOf(new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault()).format(date));
            else if("ja".equals(strLanguage))
                datetime  = String.valueOf(new SimpleDateFormat("yyyy年MM月dd日、", Locale.getDefault()).format(date));

            return getString(R.string.as_of, datetime);
        }

        /**
         * Selectable row whose key is set when its view is built. onPreferenceTreeClick sees the
         * key only for rows that have been drawn.
         */
        private Preference getPreferenceWithKey(String title, final String key) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    this.setKey(key);
                    return getInitPrefView(title);
                }
            };
        }

        private Preference getPreferenceWithKeyBottomDivider(String title, final String key) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    this.setKey(key);
                    return getInitPrefViewWithBottomDivider(title);
                }
            };
        }

        /**
         * Non-selectable muted text row. A positive height fixes the row size, and zero or less
         * wraps the content. Mode 10 passes 0 for the description and prefHeight with empty text
         * as a spacer.
         */
        private Preference getPreferenceWithoutDivider(String title, int height) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    setSelectable(false);

                    View view = context.getLayoutInflater().inflate(R.layout.preference_item, null);
                    ViewGroup.LayoutParams defaultLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams((height > 0)? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height) : defaultLP);
                    TextView textView = (TextView) view.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(view, R.id.text, 45);
                    textView.setTextColor(context.getResources().getColor(R.color.desc));
                    return view;
                }
            };
        }

        /**
         * Row holding the three id slots and the guide text. It publishes their views through the
         * activity's static fields so ProgressTask can fill them later.
         */
        private Preference getEmailArrayPreference() {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    View view = context.getLayoutInflater().inflate(R.layout.preference_email_array_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

                    email1TextView = (TextView) view.findViewById(R.id.email1);
                    context.setResizeText(view, R.id.email1, 45);

                    email2TextView = (TextView) view.findViewById(R.id.email2);
                    context.setResizeText(view, R.id.email2, 45);

                    email3TextView = (TextView) view.findViewById(R.id.email3);
                    context.setResizeText(view, R.id.email3, 45);

                    guideDescriptionTextView = (TextView) view.findViewById(R.id.guide_description);
                    context.setResizeText(view, R.id.guide_description, 35);
                    return view;
                }
            };
        }

        /**
         * Standard row with its title colored from the given color resource.
         */
        private Preference getPreference(String title, final int colorResorceId) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    View view = getInitPrefView(title);
                    TextView textView = (TextView) view.findViewById(R.id.text);
                    textView.setTextColor(getResources().getColor(colorResorceId));
                    return view;
                }
            };
        }

        /**
         * Row with an icon layout and a badge-capable title. The key is set when the view is
         * created, and the subtitle is drawn only when not null.
         */
        private Preference getPreferenceWithRightIcon(String title, String subTitle, final String key) {
            int prefHeight = (int)context.getPxSizeByHeight(218);
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    this.setKey(key);

                    View view = context.getLayoutInflater().inflate(R.layout.preference_icon_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

                    BadgeTextView textView = (BadgeTextView) view.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(view, R.id.text, 55);

                    if(subTitle != null) {
                        TextView subTextView = (TextView) view.findViewById(R.id.text2);
                        subTextView.setText(subTitle);
                        context.setResizeText(view, R.id.text2, 55);
                    }
                    return view;
                }
            };
        }

        /**
         * Inflates the standard row with the title at prefHeight, so the selectable rows share one
         * look.
         */
        private View getInitPrefView(String title) {
            View view = context.getLayoutInflater().inflate(R.layout.preference_item, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(title);

            context.setResizeText(view, R.id.text, 55);
            return view;
        }

        /**
         * Same as getInitPrefView but shows the bottom divider, which is used for the last row of
         * a group.
         */
        private View getInitPrefViewWithBottomDivider(String title) {
            View view = context.getLayoutInflater().inflate(R.layout.preference_item, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(title);

            context.setResizeText(view, R.id.text, 55);
            view.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * Looks up the account ids saved for the entered email. Mode 1 tries the local file first,
         * and mode 2 always downloads it again. The result fills up to three id slots, and each
         * slot offers to load that id's data.
         */
        private class ProgressTask extends AsyncTask<Void, Void, Void> implements CallBackInterface.UIDFromEmail {
            private CustomLoadingPrgressDialog progressDialog;
            /**
             * volatile because the download callback setUIDJSONArray may write it from a thread
             * other than the one running doInBackground.
             */
            private volatile JSONArray emailJsonArray;
            /**
             * Built in the constructor, so it posts to the looper of the thread that created the
             * task, the UI thread in the click handler. Progress values travel in msg.what.
             */
            private MyHandler progressTaskHandler;
            private int mode;
            /**
             * Local copy of the server's "us/userinfo.json", kept in the app's files directory.
             */
            private String outputPath = context.getFilesDir().getPath() + "/us/userinfo.json";

            private ProgressTask(int mode) {
                this.mode = mode;
                progressTaskHandler = new MyHandler(this);
            }

            /**
             * Callback from the download client. The progress is forwarded only while the dialog
             * exists.
             */
            @Override
            public void setProgress(int value) {
                if (progressDialog != null) {
                    progressTaskHandler.sendEmptyMessage(value);
                }
            }

            /**
             * Called once the user info file has been downloaded. It re-reads the email's ids from
             * the fresh copy.
             */
            @Override
            public void setUIDJSONArray() {
                emailJsonArray = getUidsFromEmail(editChangedUserName, outputPath);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new CustomLoadingPrgressDialog(context, context.SCREEN_WIDTH, context.SCREEN_HEIGHT);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
            }

            /**
             * A missing local file (null) triggers a download, and mode 2 always downloads. A
             * still-null result becomes an empty array, so onPostExecute shows the no-account
             * message.
             */
            @Override
            protected Void doInBackground(Void... params) {
                if(mode == 1) {
                    progressTaskHandler.sendEmptyMessage(50);
                    emailJsonArray = getUidsFromEmail(editChangedUserName, outputPath);
                    if (emailJsonArray == null) {
                        UserClient.userIdFromEmailRequest("us/userinfo.json", outputPath, this);
                    }
                } else if(mode == 2) {
                    UserClient.userIdFromEmailRequest("us/userinfo.json", outputPath, this);
                }
                if (emailJsonArray == null) {
                    emailJsonArray = new JSONArray();
                }

                while (true) {
                    if((emailJsonArray != null) || (emailJsonArray != null)) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            /**
             * Each slot's click asks for confirmation, then DownloadAsDataTask fetches that id's
             * data.
             */
            private View.OnClickListener getClickListenerChangeUid(final int uid) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogRunIf dialogRunIf = new DialogRunIf() {
                            @Override
                            public void runMethod() {
                                new DownloadAsDataTask(uid).execute();
                            }
                        };
                        Utils.getDialogWithOkCancel(context, getString(R.string.change_album_data), getString(R.string.change_album_data_des), getString(R.string.ok), getString(R.string.cancel), dialogRunIf);
                    }
                };
            }

            /**
             * Sends 100 to the progress dialog, then fills the slots in array order. Index 0 goes
             * to the first slot, 1 to the second and 2 to the third with fixed labels; ids beyond
             * the third are ignored.
             */
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressTaskHandler.sendEmptyMessage(100);

                try {
                    // An empty array, from a missing key or an error, shows the not-found guide
                    // instead.
                    if ((emailJsonArray != null) && (emailJsonArray.length() > 0)) {
                        guideDescriptionTextView.setText(getString(R.string.click_email_type));
                        for (int i = 0; i < emailJsonArray.length(); i++) {
                            final int uid = emailJsonArray.getInt(i);
                            if (i == 0) {
                                email1TextView.setText("Email");
                                email1TextView.setOnClickListener(getClickListenerChangeUid(uid));
                            } else if (i == 1) {
                                email2TextView.setText("Google");
                                email2TextView.setOnClickListener(getClickListenerChangeUid(uid));
                            } else if (i == 2) {
                                email3TextView.setText("Facebook");
                                email3TextView.setOnClickListener(getClickListenerChangeUid(uid));
                            }
                        }
                    } else {
                        guideDescriptionTextView.setText(getString(R.string.not_exist_email_type));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Dismissed last so the slots are filled before the dialog disappears.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            /**
             * Holds the task only weakly, so a queued progress message does not keep a finished
             * task reachable. Messages that arrive after the task is collected are dropped.
             */
            private class MyHandler extends Handler {
                private final WeakReference<ProgressTask> mActivity;

                private MyHandler(ProgressTask activity) {
                    mActivity = new WeakReference<>(activity);
                }

                /**
                 * Sets the dialog's progress to the value sent in msg.what, 50 before the lookup
                 * and 100 when done.
                 */
                @Override
                public void handleMessage(Message msg) {
                    ProgressTask activity = mActivity.get();
                    if (activity != null) {
                        progressDialog.setProgress(msg.what);
                    }
                }
            }
        }

        /**
         * Downloads the data file for the chosen id into local storage. On success it stores that
         * id as the current "uid" and asks the user to restart so the new data is used.
         */
        private class DownloadAsDataTask extends AsyncTask<String, Object, Void> implements CallBackInterface.DownloadAsUidData {
            private ProgressDialog downloadAsDataProgressDialog;
            public String fileName = null;
            /**
             * Fixed destination, so each download replaces the previous id's data file.
             */
            private String asDataStoragePath = context.getFilesDir().getPath() + "/as/asdata.json";
            /**
             * Set by the download callbacks. isDownloadFailed decides in onPostExecute whether the
             * uid is saved.
             */
            private boolean isDownloadDone = false;
            private boolean isDownloadFailed = false;
            private int uid;

            public DownloadAsDataTask(int uid) {
                this.uid = uid;
            }


            /**
             * Success callback. It ends the wait in doInBackground without marking a failure.
             */
            @Override
            public void complateDownload() {
                isDownloadDone = true;
            }

            /**
             * Failure callback. It also ends the wait, so onPostExecute skips saving the uid.
             */
            @Override
            public void failedDownload() {
                isDownloadDone = true;
                isDownloadFailed = true;
            }

            /**
             * Indeterminate dialog that cannot be dismissed by the user, so the screen is blocked
             * while the download runs.
             */
            @Override
            protected void onPreExecute() {
                downloadAsDataProgressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
                downloadAsDataProgressDialog.setCancelable(false);
                downloadAsDataProgressDialog.setIndeterminate(true);
                downloadAsDataProgressDialog.show();

                // The second show runs only if the first one did not leave the dialog showing and
                // the activity is still running.
                if (!context.isFinishing() && downloadAsDataProgressDialog != null && !downloadAsDataProgressDialog.isShowing()) {
                    try {
                        downloadAsDataProgressDialog.show();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * The S3 key is built from the id, so id 42 downloads "us/42.json".
             */
            @Override
            protected Void doInBackground(String... params) {
                UserClient.downFromS3("us/" + uid + ".json", asDataStoragePath, this);
                // A download that has not reported completion by the time downFromS3 returns is
                // counted as failed.
                if (!isDownloadDone) {
                    failedDownload();
                }
                // Polls at 10 ms intervals until isDownloadDone is set.
                while (true) {
                    if(isDownloadDone) {
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            /**
             * Saving the uid and showing the restart popup happen only on success, but the dialog
             * is dismissed in both cases.
             */
            @Override
            protected void onPostExecute(Void result) {
                // apply writes the new uid asynchronously, and the restart popup is shown right
                // away.
                if(!isDownloadFailed) {
                    SharedPreferences.Editor spEditor = userInfo.edit();
                    spEditor.putInt("uid", uid);
                    spEditor.apply();

                    Utils.getPlanPopupDialogWithOkAndExit(context, getString(R.string.restart_to_change_album_data)).show();
                }

                // Skips dismissing when the activity is finishing or destroyed. The field is
                // cleared afterwards so the dialog is not reused.
                if (!context.isFinishing() && !context.isDestroyed() && downloadAsDataProgressDialog != null) {
                    downloadAsDataProgressDialog.dismiss();
                    downloadAsDataProgressDialog = null;
                }
            }
        }
    }
}
