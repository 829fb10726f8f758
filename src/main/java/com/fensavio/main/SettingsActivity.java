/*
 * Builds a settings screen as a PreferenceFragment inside an activity. It loads a preference XML
 * resource and then adds categories and rows created in code, each with its own inflated layout.
 * Tapping a row opens SettingsContentsActivity with an integer "mode" extra that selects what that
 * screen shows. Three switch rows write ad-removal, watermark-removal and real-time-playback flags
 * through Utils, and the first two are gated on a purchase record. The fragment reaches the
 * activity only through a static field, so that field must be set before the fragment is created,
 * and the fragment is rebuilt each time the activity starts.
 */
package com.fensavio.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fensavio.badge.BadgeTextView;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.utils.Utils;

/**
 * Hosts the settings fragment and exposes itself, through a static field, to that fragment for its
 * Context, layout inflation, pixel sizing and text-resizing helpers.
 */
public class SettingsActivity extends ActivitiesManagerActivity {

    /**
     * Holds the most recently created instance. The nested static fragment has no other link to
     * the activity and dereferences this field in nearly every method.
     */
    static SettingsActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which restores a saved fragment, and before onStart,
        // because the fragment reads this field as soon as it is created.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        setResizeText(R.id.settings_title, 70);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Replacing the fragment on every start rebuilds all rows from the currently stored
        // values. After the version row is tapped and its badge flags are cleared, the badge is
        // gone when the user comes back. commitAllowingStateLoss does not throw if the activity's
        // state has already been saved, where a plain commit would.
        getFragmentManager().beginTransaction().replace(R.id.settings_preference_pannel, new SettingsFragment()).commitAllowingStateLoss();
    }


    /**
     * Static nested fragment, so it has no outer-instance reference and uses
     * SettingsActivity.context instead. Rows are keyed strings that onPreferenceTreeClick maps to
     * content modes.
     */
    public static class SettingsFragment extends PreferenceFragment {

        // song_data
        private final String KEY_GET_SONG_DATA = "key_get_song_data";

        // account
        private final String KEY_LOGIN_SIGNUP = "key_login_signup";
        private final String KEY_LOGIN_INFO = "key_login_info";

        // Notifications
        private final String KEY_EMAIL_NOTIFICATIONS = "key_email_notifiactions";
        private final String KEY_GUEST_NOTIFICATIONS = "key_guest_notifiactions";

        // app_version
        private final String KEY_VERSION_INFO = "key_version_info";

        // legal
        private final String KEY_TERMS_OF_USE = "key_terms_of_use";
        private final String KEY_PRIVACY_POLICY = "key_privacy_policy";
        private final String KEY_LICENSES = "key_licenses";

        private final String KEY_TUTORIALS = "key_tutorials";

        private SharedPreferences userInfo;
        /**
         * Trimmed app version name, or an empty string. It is shown as the version row's subtitle
         * and passed on as the "version_num" extra.
         */
        private String versionInfo;
        /**
         * Row height in pixels for the three switch rows, which read this field. The other row
         * builders compute the same value into a local variable.
         */
        private int prefHeight;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings_activity_pref);
            // Must be set before any switch row is built, because their onCreateView reads this
            // field.
            prefHeight = (int) context.getPxSizeByHeight(218.0F);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            PreferenceCategory preferenceCategory;
            preferenceCategory = getPreferenceCategory(getString(R.string.account));
            // Each category is added to the screen before rows are added to it, so the category is
            // already attached to the screen's PreferenceManager when it receives rows.
            preferenceScreen.addPreference(preferenceCategory);
            userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);

            // A null subtitle means the row's second text view is left untouched.
            preferenceCategory.addPreference(getPreferenceWithRightIcon(getString(R.string.get_song_data), null, KEY_GET_SONG_DATA));

            preferenceCategory = getPreferenceCategory(getString(R.string.general));

            preferenceScreen.addPreference(preferenceCategory);

            // Tutorial Guide
            preferenceCategory.addPreference(getPreferenceWithRightIcon(getString(R.string.tutorial_guide), null, KEY_TUTORIALS));

            if(context != null) {
                // The switches start from the values Utils currently stores, which is why
                // rebuilding the fragment in onStart shows any changes made elsewhere.
                preferenceCategory.addPreference(getDisableAdsPreferenceSwitch(getString(R.string.disable_ads), Utils.getAdRemoveValue(context)));
                preferenceCategory.addPreference(getRemoveWaterMarkPreferenceSwitch(getString(R.string.remove_water_mark), Utils.getWatermarkRemoveValue(context)));
                // Real-time playback is offered only on API level 24 (Nougat) and above; on older
                // devices the row is not added at all.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    preferenceCategory.addPreference(getRealTimePlayBackPreferenceSwitch(getString(R.string.realtime_playback), Utils.getRealTimePlayBackValue(context)));
                }
            }

            preferenceCategory = getPreferenceCategory(getString(R.string.about));
            preferenceScreen.addPreference(preferenceCategory);


            try {
                versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // keep only the part of the version name before the first space, if there is one
                if (versionInfo != null && versionInfo.indexOf(" ") >= 0) {
                    // For a version name of "1.4.0 release" this leaves "1.4.0"; a name without a
                    // space is kept whole.
                    versionInfo = versionInfo.substring(0, versionInfo.indexOf(" "));
                }
            } catch (PackageManager.NameNotFoundException e1) {
                // On failure versionInfo keeps its prior value, which is null on a fresh fragment
                // and is then replaced by the empty-string fallback below.
                e1.printStackTrace();
            }

            // A non-null value guarantees the version row always fills its subtitle line and that
            // the extra is never null.
            if (versionInfo == null) {
                versionInfo = "";
            }
            // Whether the red "new" badge shows on the version row. It is read once here and
            // cleared when that row is tapped.
            boolean isVisible = Utils.getSavedNewBageValue(context, "version_info");
            preferenceCategory.addPreference(getPreferenceWithRightIconAndNewBadge(getString(R.string.version_info), versionInfo, KEY_VERSION_INFO, isVisible));
            preferenceCategory.addPreference(getPreferenceWithRightIcon(getString(R.string.terms_of_use_settings), null, KEY_TERMS_OF_USE));

            preferenceCategory.addPreference(getPreferenceWithRightIcon(getString(R.string.privacy_policy), null, KEY_PRIVACY_POLICY));
            preferenceCategory.addPreference(getPreferenceWithRightIcon(getString(R.string.licenses), null, KEY_LICENSES));

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

            // Keys are set only inside each code-built row's onCreateView, so a preference without
            // a key (such as a category) skips the dispatch and goes straight to the superclass.
            if(preference.getKey() != null) {
                String key = preference.getKey();

                Intent i;
                // Each case sends a distinct mode: song data 0, login info 1, version 2, terms 3,
                // privacy 4, licenses 5, email notifications 7, guest notifications 9, tutorials
                // 10. KEY_LOGIN_SIGNUP matches but starts nothing, and unknown keys fall through.
                switch(key) {
                    //////////////////////////// song_data ///////////////
                    case KEY_GET_SONG_DATA:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 0);
                        startActivity(i);
                        break;

                    //////////////////////////// account ///////////////
                    case KEY_LOGIN_SIGNUP:
                        break;

                    case KEY_LOGIN_INFO:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 1);
                        startActivity(i);
                        break;

                    //////////////////////////// version_info ///////////////
                    case KEY_VERSION_INFO:
                        // Clears both the version row's badge flag and the "settings" flag before
                        // opening. The fragment rebuilt in onStart then shows no badge on return.
                        Utils.saveNewBadgeState(context, "version_info", false);
                        Utils.saveNewBadgeState(context, "settings", false);
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 2);
                        i.putExtra("version_num", versionInfo);
                        startActivity(i);
                        break;

                    //////////////////////////// legal ///////////////
                    case KEY_TERMS_OF_USE:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 3);
                        startActivity(i);
                        break;

                    case KEY_PRIVACY_POLICY:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 4);
                        startActivity(i);
                        break;

                    case KEY_LICENSES:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 5);
                        startActivity(i);
                        break;

                    //////////////////////////// Notifications ///////////////
                    case KEY_EMAIL_NOTIFICATIONS:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 7);
                        startActivity(i);
                        break;

                    case KEY_GUEST_NOTIFICATIONS:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 9);
                        startActivity(i);
                        break;

                    //////////////////////////// Tutorial Guide ///////////////
                    case KEY_TUTORIALS:
                        i = new Intent(context, SettingsContentsActivity.class);
                        i.putExtra("mode", 10);
                        startActivity(i);
                        break;
                }

            }

            // Always delegates afterwards, even when an activity was started above, so the
            // framework's own return value is what the caller gets.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * The parameter holds the category's title text itself, which is set directly on the
         * inflated TextView. Its height is 158 scaled through the activity's height-based pixel
         * helper.
         */
        private PreferenceCategory getPreferenceCategory(String stringID) {

            final int categoryHeight =  (int) context.getPxSizeByHeight(158.0F);

            PreferenceCategory category = new PreferenceCategory (context) {

                @Override
                protected View onCreateView(ViewGroup parent) {
                    // The default view built by the superclass is discarded; the custom layout
                    // returned below replaces it.
                    super.onCreateView(parent);
                    final View convertView = context.getLayoutInflater().inflate(R.layout.preference_category_item, null);
                    // The layout was inflated without a parent, so it has no layout params of its
                    // own; this sets the full width and the scaled category height.
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, categoryHeight));
                    final TextView categoryTitle = (TextView) convertView.findViewById(R.id.text);
                    categoryTitle.setText(stringID);
                    context.setResizeText(convertView, R.id.text, 52);

                    return convertView;
                }

            };
            return category;
        }

        private Preference getPreference(final String name, final String key) {
            // Shadows the field with the same 218-based height so the row does not depend on
            // onCreate having set the field.
            final int prefHeight = (int) context.getPxSizeByHeight(218.0F);
            Preference preference = new Preference(context){

                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    // The key is assigned when the view is first created, which is what lets
                    // onPreferenceTreeClick recognise clicks on this row.
                    this.setKey(key);
                    View convertView = context.getLayoutInflater().inflate(R.layout.preference_item, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    TextView textView = (TextView) convertView.findViewById(R.id.text);
                    textView.setText(name);
                    context.setResizeText(convertView, R.id.text, 55);

                    return convertView;
                }

            };

            return preference;
        }

        /**
         * Builds a tappable row on the icon layout with a title and an optional second line. The
         * subtitle view is filled only when subTitle is non-null.
         */
        private Preference getPreferenceWithRightIcon(final String title, final String subTitle, final String key) {

            final int prefHeight = (int) context.getPxSizeByHeight(218.0F);

            Preference preference = new Preference(context){

                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    this.setKey(key);
                    View convertView = context.getLayoutInflater().inflate(R.layout.preference_icon_item, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    BadgeTextView textView = (BadgeTextView) convertView.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(convertView, R.id.text, 55);

                    if(subTitle!=null){
                        TextView subText = (TextView) convertView.findViewById(R.id.text2);
                        subText.setText(subTitle);
                        context.setResizeText(convertView, R.id.text2, 55);
                    }

                    return convertView;
                }

            };
            return preference;
        }

        /**
         * Same as getPreferenceWithRightIcon but also toggles the title's red badge. isVisible is
         * captured when the row is built, so the badge only changes when the fragment is rebuilt.
         */
        private Preference getPreferenceWithRightIconAndNewBadge(final String title, final String subTitle, final String key, final boolean isVisible) {

            final int prefHeight = (int) context.getPxSizeByHeight(218.0F);

            Preference preference = new Preference(context){

                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    this.setKey(key);
                    View convertView = context.getLayoutInflater().inflate(R.layout.preference_icon_item, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    BadgeTextView textView = (BadgeTextView) convertView.findViewById(R.id.text);
                    textView.setText(title);
                    textView.setVisibleRedBadge(isVisible);
                    context.setResizeText(convertView, R.id.text, 55);

                    if(subTitle!=null){
                        TextView subText = (TextView) convertView.findViewById(R.id.text2);
                        subText.setText(subTitle);
                        context.setResizeText(convertView, R.id.text2, 55);
                    }

                    return convertView;
                }

            };
            return preference;
        }

        /**
         * Switch row for real-time playback. It has no key, so taps are handled by its own
         * listeners rather than onPreferenceTreeClick. isChecked is the stored value captured at
         * build time.
         */
        private Preference getRealTimePlayBackPreferenceSwitch(final String title, boolean isChecked) {

            Preference preference = new Preference(context) {

                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View convertView = context.getLayoutInflater().inflate(R.layout.preference_switch_item, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    TextView textView = (TextView) convertView.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(convertView, R.id.text, 55);

                    final Switch prefSwitch = (Switch) convertView.findViewById(R.id.pref_switch);
                    prefSwitch.setChecked(isChecked);
                    // A tap anywhere on the row flips the switch, and that flip fires the change
                    // listener below, so row taps and switch taps take the same path.
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            prefSwitch.setChecked(!prefSwitch.isChecked());
                        }
                    });

                    // The listener is attached after setChecked, so applying the initial state
                    // does not write the flag back.
                    prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean focus) {
                            // The listener's boolean parameter is the switch's new checked state,
                            // which is stored as is.
                            Utils.realTimePlayBackValue(context, focus);
                        }
                    });

                    return convertView;
                }

            };

            return preference;
        }

        /**
         * Switch row for ad removal, shown with a plan badge. Turning it on only sticks when a
         * "function_pro" purchase record exists.
         */
        private Preference getDisableAdsPreferenceSwitch(final String title, final boolean isChecked) {

            Preference preference = new Preference(context) {

                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View convertView = context.getLayoutInflater().inflate(R.layout.preference_switch_item, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    TextView textView = (TextView) convertView.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(convertView, R.id.text, 55);
                    context.setResizeText(convertView, R.id.plan_badge_text, 50);

                    final TextView badge = (TextView) convertView.findViewById(R.id.plan_badge_text);
                    context.setTextViewWidthMargin(convertView, R.id.plan_badge_text, 239);
                    context.setTextViewWidthMargin(convertView, R.id.text_right_margin, 36);

                    // Gives the plan badge a rounded background in the purchase_pro color and
                    // makes it visible. It marks the rows whose listener checks the purchase
                    // record.
                    badge.setBackground(context.getRadiusDrawableByNote5(36, context.getResources().getColor(R.color.purchase_pro)));
                    badge.setVisibility(View.VISIBLE);

                    final Switch prefSwitch = (Switch) convertView.findViewById(R.id.pref_switch);
                    prefSwitch.setChecked(isChecked);
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            prefSwitch.setChecked(!prefSwitch.isChecked());
                        }
                    });

                    prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean focus) {
                            // With a purchase record the new state is stored. Without one the
                            // switch is forced off and the upgrade popup is shown for "ads", and
                            // nothing is written on that path.
                            if(BuyItemManager.getBuyItem("function_pro")!=null) {
                                Utils.adRemoveValue(context, focus);
                            }else {
                                prefSwitch.setChecked(false);
                                Utils.showUpgradePlanPopup("ads", context);
                            }
                        }
                    });

                    return convertView;
                }

            };

            return preference;
        }

        /**
         * Switch row for watermark removal. Its layout, badge and purchase gate match the
         * ad-removal row, but its popup tag is "wtmk".
         */
        private Preference getRemoveWaterMarkPreferenceSwitch(final String title, final boolean isChecked) {

            Preference preference = new Preference(context) {

                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    View convertView = context.getLayoutInflater().inflate(R.layout.preference_switch_item, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    TextView textView = (TextView) convertView.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(convertView, R.id.text, 55);
                    context.setResizeText(convertView, R.id.plan_badge_text, 50);

                    final TextView badge = (TextView) convertView.findViewById(R.id.plan_badge_text);
                    context.setTextViewWidthMargin(convertView, R.id.plan_badge_text, 239);
                    context.setTextViewWidthMargin(convertView, R.id.text_right_margin, 36);

                    badge.setBackground(context.getRadiusDrawableByNote5(36, context.getResources().getColor(R.color.purchase_pro)));
                    badge.setVisibility(View.VISIBLE);

                    final Switch prefSwitch = (Switch) convertView.findViewById(R.id.pref_switch);
                    prefSwitch.setChecked(isChecked);
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            prefSwitch.setChecked(!prefSwitch.isChecked());
                        }
                    });

                    prefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean focus) {
                            if(BuyItemManager.getBuyItem("function_pro")!=null) {
                                // Reads the switch's current state, which inside this listener
                                // equals the new checked value passed in.
                                Utils.watermarkRemoveValue(context, prefSwitch.isChecked());
                            }else {
                                // Reverting the switch triggers this listener again with false;
                                // because the purchase check fails again, no flag is written and
                                // the switch stays off.
                                prefSwitch.setChecked(false);
                                Utils.showUpgradePlanPopup("wtmk", context);
                            }
                        }
                    });

                    return convertView;
                }

            };

            return preference;
        }
    }
}
