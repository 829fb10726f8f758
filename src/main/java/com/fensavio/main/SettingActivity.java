/*
 * Builds a settings screen that loads saved audio-analysis preferences from DBManager, shows them
 * in controls, and pushes each change both to the native JNI layer and back to the database.
 * onCreate inflates the layout and calls initViews to size every view from the display-scaling
 * helpers inherited from MainFragmentActivity. It then fills the controls from stored values and
 * attaches listeners for the noise threshold switch and seek bar, the two microphone sensitivity
 * buttons and the two note quantization buttons. An inner adapter lists the information pages,
 * each opening SettingsInfoActivity, and a one-time layout pass resizes the root so the screen's
 * parent can scroll it in full.
 */
package com.fensavio.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fensavio.analysis.JNI;
import com.fensavio.db.DBManager;
import com.fensavio.utils.Utils;

import java.util.Locale;

public class SettingActivity extends MainFragmentActivity {

    /**
     * Loaded in onCreate before the adapter is created; getView applies it to every row title, so
     * rows must not be built earlier.
     */
    private Typeface typeface;
    /**
     * Set once the root has been resized, so later global layout passes, including those caused by
     * that resize, leave the root alone.
     */
    private boolean isResizedViewsInLayout = false;


    /**
     * Gives the list a fixed height that fits every row, summing each row's measured height plus
     * the dividers between rows. For example, five rows of 100 px with a 2 px divider give 500 + 2
     * * 4 = 508 px.
     */
    private static void listViewHeightSet(BaseAdapter listAdapter, ListView listView) {
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Builds a fresh row for each position, without recycling, only to measure it; these
            // views are never shown.
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED in both directions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than there are rows.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the screen label before the layout is inflated, so the label goes out even if
        // setup further down fails.
        Utils.setScreenForGA(getApplication(), "5.Settings_(view)");

        setContentView(R.layout.setting_activity);

        // initViews looks up views by id, so it must run after setContentView; topRightText comes
        // from the parent class and is touched only after this call.
        initViews();

        topRightText.setVisibility(View.INVISIBLE);

        // A single DBManager is captured by every listener below, so all reads and writes on this
        // screen go through the same instance.
        final DBManager dbManager = new DBManager(this.getBaseContext());

        final ConstraintLayout settingsMain = (ConstraintLayout) findViewById(R.id.settings_main);
        ViewTreeObserver observer = settingsMain.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener stays registered, so this guard is what keeps the resize to a
                // single run.
                if(!isResizedViewsInLayout) {
                    int totalhildrenHeight = 0;

                    // Adds the current heights of the root's direct children as if they were
                    // stacked. For example, children of 300, 200 and 500 px give 1000 px.
                    for(int i=0; i<settingsMain.getChildCount(); i++) {
                        totalhildrenHeight += settingsMain.getChildAt(i).getHeight();
                    }

                    Resources resources = getResources();
                    // getIdentifier returns 0 when the resource does not exist, so on such devices
                    // no navigation bar height is added.
                    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        // Adds the system navigation bar height twice as bottom room. With 1000 px
                        // of children and a 48 px bar the root becomes 1096 px.
                        totalhildrenHeight += resources.getDimensionPixelSize(resourceId)*2;
                    }

                    // FrameLayout parameters are used because the root is given a fixed pixel
                    // height inside a FrameLayout-type parent.
                    FrameLayout.LayoutParams settingMainParams = new FrameLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            totalhildrenHeight
                    );
                    settingsMain.setLayoutParams(settingMainParams);

                    isResizedViewsInLayout = true;
                }
            }
        });

        // Applies the app-wide font to the whole tree under the root before the list is built;
        // list rows get their own typeface in getView.
        Utils.setGlobalFont(getBaseContext(), settingsMain);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.ttf");
        final SettingListViewAdapter settingListViewAdapter = new SettingListViewAdapter();
        ListView listViewSettings = (ListView) findViewById(R.id.listview_setting);
        listViewSettings.setAdapter(settingListViewAdapter);
        listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get TextView's Text.
                String clickedItemName = (String) settingListViewAdapter.getItem(position);

                // Execute SettingsInfoActivity
                Utils.startActivityInAnimation(SettingActivity.this, SettingsInfoActivity.class, "titlePosition", position, "titleName", clickedItemName);
            }
        });
        // Must run after setAdapter, because the height is computed from the adapter's rows.
        listViewHeightSet(settingListViewAdapter, listViewSettings);

        final SeekBar seekBarControlThreshold = (SeekBar) findViewById(R.id.seekbar_for_threshold);

        final Switch switchThresholdOnOff = (Switch) findViewById(R.id.switch_threshold_onoff);
        switchThresholdOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The screen label carries the new switch state as an On or Off suffix.
                Utils.setScreenForGA(getApplication(), "5.Settings_NoiseSetting_"+(isChecked?"On":"Off"));

                // The seek bar can only be dragged while the threshold is on, matching the enabled
                // flag sent to JNI.
                seekBarControlThreshold.setEnabled(isChecked);
                JNI.setIntensityThresholdRatioEnabled(isChecked);
                dbManager.updateUserPropertiesThresholdOnOrOff(isChecked? 1 : 0);

                if(isChecked) {
                    // Turning the threshold back on restores the last saved level, both in the
                    // seek bar and in the native layer.
                    int _thresholdLevel = dbManager.getSavedThresholdFromUserProperties();
                    seekBarControlThreshold.setProgress(_thresholdLevel);
                    JNI.setIntensityThresholdRatio(_thresholdLevel);
                } else {
                    // When off, the native ratio is set to the fixed value 20 rather than to the
                    // saved level; the saved level itself stays unchanged in the database.
                    JNI.setIntensityThresholdRatio(20);
                }
            }

        });

        seekBarControlThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Left empty, so setProgress calls, such as the one during setup, never reach JNI or
            // the database.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
            //매개변수 fromusser -- user가 조작한 것이면 true, 코드로 조작한 것은 false
            //매개변수 progress -- 현재 seekbar 의 값을 가져온다

            // SeekBar를 드래그 하면 동작한다.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // 드래그가 끝나도 동작한다.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The level is read only when a drag ends, so JNI and the database get one update
                // per drag instead of one per step.
                int _thresholdLevel = seekBar.getProgress();
                Utils.setScreenForGA(getApplication(), "5.Settings_NoiseSetting");

                JNI.setIntensityThresholdRatio(_thresholdLevel);

                dbManager.updateUserPropertiesThreshold(_thresholdLevel);
            }
        });

        // The listeners are already attached, so this call runs the switch listener only when the
        // stored state differs from the switch's current state. In that case the saved values are
        // pushed into JNI and the on or off flag is written back.
        switchThresholdOnOff.setChecked(dbManager.getSavedThresholdOnOff() > 0);
        // Covers the case where setChecked caused no change and the listener did not run, so the
        // seek bar still matches the off state.
        if(!switchThresholdOnOff.isChecked()) {
            seekBarControlThreshold.setEnabled(false);
        }



        // The seek bar shows the saved level even while disabled, so turning the switch on reveals
        // the value that will be applied.
        int _thresholdLevel = dbManager.getSavedThresholdFromUserProperties();
        seekBarControlThreshold.setProgress(_thresholdLevel);

        // Sensitivity is stored as text; a stored value that is not a number makes parseDouble
        // throw NumberFormatException here and stops onCreate.
        double micSensitivityDobule = Double.parseDouble(dbManager.getSavedMicSensitivityFromUserProperties());

        final RadioButton radioButtonMicSensitivityStandard = (RadioButton)findViewById(R.id.radiobutton_sensitivity_standard);
        final RadioButton radioButtonMicSensitivityHigh = (RadioButton)findViewById(R.id.radiobutton_sensitivity_high);
        final TextView textViewMicSensitivity = (TextView)findViewById(R.id.notice_mic_sensitivity);

        // Values below 10 count as standard, so the stored "1.0" selects standard and "10.0"
        // selects high. These initial checks run before the listeners are attached, so they do not
        // call JNI or write the database.
        if (micSensitivityDobule < 10) {
            radioButtonMicSensitivityStandard.setChecked(true);
        } else {
            radioButtonMicSensitivityHigh.setChecked(true);
            textViewMicSensitivity.setText(getString(R.string.mic_sensitivity_certain_level));
        }

        // Each sensitivity listener acts only on becoming checked. It then unchecks the other
        // button, whose listener sees false and does nothing, so exactly one stays selected.
        radioButtonMicSensitivityStandard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    JNI.setIntensityThresholdDivFactor(1.0);
                    // Re-sends the current switch state and seek bar level together with the new
                    // divide factor, so all three native values stay consistent after a
                    // sensitivity change.
                    JNI.setIntensityThresholdRatioEnabled(switchThresholdOnOff.isChecked());
                    JNI.setIntensityThresholdRatio(seekBarControlThreshold.getProgress());

                    dbManager.updateUserPropertiesMicSensitivity("1.0");
                    textViewMicSensitivity.setText(getString(R.string.standard_mic_setting));
                    radioButtonMicSensitivityHigh.setChecked(false);

                    Utils.setScreenForGA(getApplication(), "5.Settings_MicSensitivity");
                }
            }
        });

        radioButtonMicSensitivityHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The high setting uses a divide factor of 10.0 against 1.0 for standard, and
                    // stores the matching "10.0" text that the check at startup compares against
                    // 10.
                    JNI.setIntensityThresholdDivFactor(10.0);
                    JNI.setIntensityThresholdRatioEnabled(switchThresholdOnOff.isChecked());
                    JNI.setIntensityThresholdRatio(seekBarControlThreshold.getProgress());

                    dbManager.updateUserPropertiesMicSensitivity("10.0");
                    textViewMicSensitivity.setText(getString(R.string.mic_sensitivity_certain_level));
                    radioButtonMicSensitivityStandard.setChecked(false);

                    Utils.setScreenForGA(getApplication(), "5.Settings_MicSensitivity");
                }
            }
        });

        final RadioButton radioButtonQuantizationEighth = (RadioButton) findViewById(R.id.radiobutton_quantization_eighth);
        final RadioButton radioButtonQuantizationSixteenth = (RadioButton) findViewById(R.id.radiobutton_quantization_sixteenth);

        // Only 8 and 16 select a button; any other stored value leaves both quantization buttons
        // unchecked. These checks also run before the listeners are attached, so nothing is
        // written back at startup.
        int quantization = dbManager.getSavedQuantizationFromUserProperties();

        if (quantization == 8) {
            radioButtonQuantizationEighth.setChecked(true);
        } else if (quantization == 16) {
            radioButtonQuantizationSixteenth.setChecked(true);
        }

        // Each quantization listener saves and applies its value only when becoming checked, then
        // clears the other button so only one stays selected.
        radioButtonQuantizationEighth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dbManager.updateUserPropertiesQuantization(8);

                    JNI.setNoteQuantization(8);

                    radioButtonQuantizationSixteenth.setChecked(false);

                    Utils.setScreenForGA(getApplication(), "5.Settings_Quantization");
                }
            }
        });

        radioButtonQuantizationSixteenth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dbManager.updateUserPropertiesQuantization(16);

                    JNI.setNoteQuantization(16);

                    radioButtonQuantizationEighth.setChecked(false);

                    Utils.setScreenForGA(getApplication(), "5.Settings_Quantization");
                }
            }
        });


        ScrollView scrollView = (ScrollView) findViewById(R.id.scoreview_main);
        // Starts the screen scrolled to the top once everything above has been sized and filled.
        scrollView.smoothScrollTo(0, 0);
    }


    /**
     * Supplies the fixed list of information page titles. Its field initializers call the
     * activity's getString and getResources, so it can only be created after the activity has its
     * resources, as it is in onCreate.
     */
    class SettingListViewAdapter extends BaseAdapter {

        private String[] settingSubTextList = { getString(R.string.notice),
                getString(R.string.version_info),
                getString(R.string.policy),
                getString(R.string.privacy_policy),
                getString(R.string.open_source_licenses) // 오픈소스 라이선스
        };
        /**
         * Read once when the adapter is built; a language change later is not seen until a new
         * adapter is created.
         */
        private Locale systemLocale = getResources().getConfiguration().locale;
        private String strLanguage = systemLocale.getLanguage();

        /**
         * Pixel sizes are computed once in the constructor and reused for every row instead of
         * being recomputed in getView.
         */
        private int rightMargin = 0;
        private int topBottomMargin = 0;
        private int privateInfoWidht = 0;
        private float textSize = 0f;

        public SettingListViewAdapter() {
            // Each size is scaled from a design value against the standard display width through
            // the inherited helpers; 115 is the same left inset initViews uses for section titles.
            rightMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 115));
            topBottomMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 55));
            privateInfoWidht = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 65));
            textSize = getTextViewSize(4.513f);
        }



        @Override
        public int getCount() {
            // Five titles are always present, so this returns 5.
            return (settingSubTextList != null) ? settingSubTextList.length : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns the title String, which the click listener casts and forwards to
            // SettingsInfoActivity.
            return settingSubTextList[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when the list has no recycled row to offer; otherwise the recycled row
            // is rebound.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.option_listview_item, parent, false);
            }

            String text = settingSubTextList[position];

            // A red badge goes on the first row in every language, and on the third and fourth
            // rows only when the system language is Korean.
            if (position == 0 || (("ko".equals(strLanguage) && (position == 2 || position == 3)))) {
                LinearLayout settingsLogoBadgeView = (LinearLayout) convertView.findViewById(R.id.logo_right_badge);
                // Clearing the badge container first keeps a recycled row from collecting a second
                // badge.
                settingsLogoBadgeView.removeAllViews();
                RedBadgeView redBadgeView = new RedBadgeView(SettingActivity.this);

                redBadgeView.setRadius(getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 10)));
                LinearLayout.LayoutParams badgeParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        );

                redBadgeView.setLayoutParams(badgeParams);
                settingsLogoBadgeView.addView(redBadgeView);

            }

            TextView textViewSettingsSubText = (TextView) convertView.findViewById(R.id.textview_title);
            textViewSettingsSubText.setTypeface(typeface);
            textViewSettingsSubText.setText(text);
            // The left padding reuses rightMargin, so the title inset matches the icon's right
            // margin.
            textViewSettingsSubText.setPadding(rightMargin, 0, 0, 0);
            textViewSettingsSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            ImageView privateInfo = (ImageView) convertView.findViewById(R.id.imageview_private_info);

            // The icon is a square privateInfoWidht on each side, centred vertically and pinned to
            // the row's right edge.
            RelativeLayout.LayoutParams privateInfoParams =
                    new RelativeLayout.LayoutParams(
                            privateInfoWidht,
                            privateInfoWidht
                    );

            privateInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            privateInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            privateInfoParams.setMargins(0, topBottomMargin, rightMargin, topBottomMargin);

            privateInfo.setLayoutParams(privateInfoParams);

            return convertView;
        }

    }


    @Override
    protected void initViews() {
        super.initViews();

        TextView subTitleInput = getTextViewFromId(R.id.subtitle_input);
        TextView thresholdControl = getTextViewFromId(R.id.text_threshold_control);

        Switch switchThreshold = (Switch) findViewById(R.id.switch_threshold_onoff);

        SeekBar seekBarThreshold = (SeekBar) findViewById(R.id.seekbar_for_threshold);

        TextView silence = getTextViewFromId(R.id.text_silence);
        TextView noisy = getTextViewFromId(R.id.text_noisy);

        TextView noticeOptimMicSensitivity = getTextViewFromId(R.id.text_optimazation_mic_sensitivity);

        TextView micSensitivity= getTextViewFromId(R.id.text_mic_sensitivity);

        RadioButton rbSensitivityStandard = (RadioButton) findViewById(R.id.radiobutton_sensitivity_standard);
        RadioButton rbSensitivityHigh = (RadioButton) findViewById(R.id.radiobutton_sensitivity_high);

        TextView textStandard = getTextViewFromId(R.id.text_standard);
        TextView textHigh = getTextViewFromId(R.id.text_high);

        TextView noticeMicSensitivity = getTextViewFromId(R.id.notice_mic_sensitivity);

        TextView noteQuantizaion = getTextViewFromId(R.id.text_note_quantization);

        RadioButton rbQuantizaionEighth = (RadioButton) findViewById(R.id.radiobutton_quantization_eighth);
        TextView textEighth = getTextViewFromId(R.id.text_eighth);

        RadioButton rbQuantizaionSixteenth = (RadioButton) findViewById(R.id.radiobutton_quantization_sixteenth);
        TextView textSixteenth = getTextViewFromId(R.id.text_sixteenth);

        TextView noticeQuantizaion = getTextViewFromId(R.id.notice_quantization);

        TextView subTitleProgramInfo = getTextViewFromId(R.id.subtitle_program_info);

        // Two text sizes are used: the larger for section titles and the smaller for labels and
        // notices.
        float subTitleTextSize = getTextViewSize(4.5138f);
        float textSize = getTextViewSize(2.77f);

        // Heights are scaled against the standard display height and widths against the standard
        // width, so the two axes scale independently.
        int subTitleHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 125));

        int radioButtonWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 90));
        int subTitleLeftMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 115));
        int topMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 55));
        int textTopMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 40));

        int switchWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 231));
        int switchHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 80));

        int seekbarBpmPaddingTopBottom = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 40));
        int seekbarBpmPaddingHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 115));
        int seekbarBpmPaddingWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 1210));

        // The seek bar spans the guidelines horizontally and sits directly below the threshold
        // title.
        ConstraintLayout.LayoutParams seekbarParams = new ConstraintLayout.LayoutParams(
                seekbarBpmPaddingWidth, seekbarBpmPaddingHeight
        );
        seekbarParams.leftToLeft = R.id.guidelineLeft;
        seekbarParams.rightToRight = R.id.guidelineRight;
        seekbarParams.topToBottom = R.id.text_threshold_control;
        seekBarThreshold.setLayoutParams(seekbarParams);

        // Padding, progress drawable and thumb are applied only on API 21 and above; older devices
        // keep the layout's look but still get the size set above.
        if(Build.VERSION.SDK_INT >= 21) {
            seekBarThreshold.setPaddingRelative(
                    textTopMargin, seekbarBpmPaddingTopBottom, textTopMargin, seekbarBpmPaddingTopBottom
            );

            seekBarThreshold.setProgressDrawable(
                    getResources().getDrawable(R.drawable.seekbar_progress)
            );

            setSeekberThumb(seekBarThreshold, getResources(), R.drawable.bpm_seekbar_thumb);
        }

        ConstraintLayout.LayoutParams subTitleInputParams = new ConstraintLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                subTitleHeight
        );
        // In ConstraintLayout, 0 is the parent id, so the input subtitle is pinned to the parent's
        // top, left and right.
        subTitleInputParams.topToTop = 0;
        subTitleInputParams.leftToLeft = 0;
        subTitleInputParams.rightToRight = 0;
        subTitleInput.setLayoutParams(subTitleInputParams);
        subTitleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        subTitleInput.setPadding(subTitleLeftMargin, 0, 0, 0);

        thresholdControl.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        thresholdControl.setPadding(0, topMargin, 0, topMargin);

        // The switch sits under the input subtitle, is bottom-aligned with the threshold title and
        // is pinned to the right guideline.
        ConstraintLayout.LayoutParams switchParams = new ConstraintLayout.LayoutParams(
                switchWidth, switchHeight
        );
        switchParams.bottomToBottom = R.id.text_threshold_control;
        switchParams.rightToRight = R.id.guidelineRight;
        switchParams.topToBottom = R.id.subtitle_input;
        switchThreshold.setLayoutParams(switchParams);


        micSensitivity.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        micSensitivity.setPadding(0, topMargin, 0, topMargin);

        noteQuantizaion.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        noteQuantizaion.setPadding(0, topMargin, 0, topMargin);

        ConstraintLayout.LayoutParams subTitleProgramInfoParams = new ConstraintLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                subTitleHeight
        );
        // The program info subtitle follows the quantization notice and spans the full width like
        // the input subtitle.
        subTitleProgramInfoParams.topToBottom = R.id.notice_quantization;
        subTitleProgramInfoParams.leftToLeft = 0;
        subTitleProgramInfoParams.rightToRight = 0;
        subTitleProgramInfo.setLayoutParams(subTitleProgramInfoParams);
        subTitleProgramInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);
        subTitleProgramInfo.setPadding(subTitleLeftMargin, 0, 0, 0);

        silence.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        noisy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        noticeOptimMicSensitivity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        noticeOptimMicSensitivity.setPadding(0, textTopMargin, 0, topMargin);

        textStandard.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textStandard.setPadding(0, textTopMargin, 0, textTopMargin);

        textHigh.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textHigh.setPadding(0, textTopMargin, 0, textTopMargin);

        noticeMicSensitivity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        noticeMicSensitivity.setPadding(0, 0, 0, topMargin);

        textEighth.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textEighth.setPadding(0, textTopMargin, 0, textTopMargin);

        textSixteenth.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textSixteenth.setPadding(0, textTopMargin, 0, textTopMargin);

        noticeQuantizaion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        noticeQuantizaion.setPadding(0, 0, 0, topMargin);

        // The radio buttons are sized last; each is centred horizontally over its label.
        setLayoutParamsForRadioButton(radioButtonWidth, rbSensitivityStandard, R.id.text_standard);
        setLayoutParamsForRadioButton(radioButtonWidth, rbSensitivityHigh, R.id.text_high);

        setLayoutParamsForRadioButton(radioButtonWidth, rbQuantizaionEighth, R.id.text_eighth);
        setLayoutParamsForRadioButton(radioButtonWidth, rbQuantizaionSixteenth, R.id.text_sixteenth);

    }

    /**
     * Makes a square width-by-width button. It ties both the left and right edges to the label's
     * edges, which centres the button over the label, and it sets no vertical constraint.
     */
    private void setLayoutParamsForRadioButton(int width, RadioButton radioButton, int id) {
        ConstraintLayout.LayoutParams radioStandard = new ConstraintLayout.LayoutParams(
                width, width
        );
        radioStandard.leftToLeft = id;
        radioStandard.rightToRight = id;
        radioButton.setLayoutParams(radioStandard);
    }

    private TextView getTextViewFromId(int id) {
        return (TextView) findViewById(id);
    }


    @Override
    public void onBackPressed() {
        // Reports the exit label before the default back handling closes the screen.
        Utils.setScreenForGA(getApplication(), "5.Settings_Exit");
        super.onBackPressed();
    }
}
