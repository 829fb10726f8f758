/*
 * Shows one humming-settings page picked by the integer "mode" intent extra: the activity sets the
 * page title, and the nested preference fragment builds either a list of check-marked choices, a
 * tempo slider, or a live noise-threshold slider. Choices are read from and written to the private
 * "dpi_1" shared preferences, and picking a list choice saves it and closes the activity. The
 * fragment reaches its host only through the static context and mode fields, so the activity must
 * set them before any fragment is built. Mode 0 also starts native audio analysis and polls it
 * every 5 ms to move the noise indicator until the fragment is destroyed.
 */
package com.fensavio.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.analysis.JNI;
import com.fensavio.analysis.StateDesc;
import com.fensavio.utils.Utils;

public class HummingSettingsDetailActivity extends ActivitiesManagerActivity {
    /**
     * Static so the nested static fragment class can branch on it; it holds the value from the
     * latest onCreate, and -1 when the extra is absent.
     */
    private static int mode;
    /**
     * Static handle to the most recently created activity, used by the fragment for inflating,
     * sizing, preferences, toasts and finish().
     */
    static HummingSettingsDetailActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both static fields are assigned before super.onCreate, so any fragment code that runs
        // from there already sees this activity and its mode.
        context = this;
        mode = getIntent().getIntExtra("mode", -1);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.humming_settings_detail_activity);
        TextView viewById = (TextView) findViewById(R.id.top_title);
        setResizeText(R.id.top_title, 70);
        // Modes 0 to 5 each get their own title; any other value, including the -1 default, leaves
        // the title text as the layout defines it.
        switch (mode) {
            case 0:
                viewById.setText(getString(R.string.noise));
                break;
            case 1:
                viewById.setText(getString(R.string.recognition_scale));
                break;
            case 2:
                viewById.setText(getString(R.string.cognition_length));
                break;
            case 3:
                viewById.setText(getString(R.string.recording_mode));
                break;
            case 4:
                viewById.setText(getString(R.string.recording_tempo));
                break;
            case 5:
                viewById.setText(getString(R.string.count_in));
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Removing the fragment here destroys it, which clears its polling flag and, in mode 0,
        // stops the native engine. commitAllowingStateLoss avoids the exception a plain commit
        // throws once instance state has been saved.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.settings_contents_preference_pannel);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // A new fragment is built on every resume, so the rows are rebuilt from the stored values
        // and mode 0 restarts audio analysis after each onStop removal.
        getFragmentManager().beginTransaction().replace(R.id.settings_contents_preference_pannel, new HummingSettingsDetailFragment()).commitAllowingStateLoss();

    }

    /**
     * Builds the rows for the current mode, saves the user's choice, and in mode 0 drives the live
     * noise meter from native detection results.
     */
    public static class HummingSettingsDetailFragment extends PreferenceFragment {
        private PreferenceScreen preferenceScreen;
        private Handler recordHandler;
        private CustomSeekbar customSeekbar;
        /**
         * Static, so the last computed noise level survives into the next fragment instance and is
         * only overwritten when a table entry matches.
         */
        private static int currentThresholdLevel;
        /**
         * Row height in pixels for choice rows, derived from a design height through the
         * activity's scaling helper.
         */
        private int prefHeight;

        /**
         * These are constant strings, which lets onPreferenceTreeClick use them as switch case
         * labels.
         */
        private final String
                KEY_DIATONIC_SCALE = "key_diatonic_scale",
                KEY_CHROMATIC_SCALE = "key_chromatic",

                KEY_EIGHTH_COGNITION_LENGTH = "key_eighth_cognition_length",
                KEY_SIXTEEHTH_COGNITION_LENGTH = "key_sixteenth_cognition_length",

                KEY_TEMPO_FREE_MODE = "key_tempo_free_mode",
                KEY_METRONOME_MODE = "key_metronome_mode",

                KEY_DONT_USE_COUNT_IN = "key_dont_use_count_in",
                KEY_COUNT_IN_ONE_BAR = "key_count_in_one_bar",
                KEY_COUNT_IN_TWO_BAR = "key_count_in_two_bar";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The rows added below are appended after whatever this XML screen already declares.
            addPreferencesFromResource(R.xml.settings_activity_pref);


            // 303 is the default design height; modes 1 to 3 replace it with 366 before any row
            // view is built.
            prefHeight = (int) context.getPxSizeByHeight(303);

            preferenceScreen = getPreferenceScreen();

            switch (mode) {

                case 1:
                    prefHeight = (int) context.getPxSizeByHeight(366);
                    // Stored 0 checks the first row and 1 the second; the same numbers are written
                    // back in onPreferenceTreeClick, so the check mark follows the saved value.
                    int rec_scale = getDeviceProperties("r_diatonic", 1);
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.diatonic), getString(R.string.diatonic_desc), KEY_DIATONIC_SCALE, rec_scale == 0));
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.chromatic), getString(R.string.chromatic_desc), KEY_CHROMATIC_SCALE, rec_scale == 1));
                    break;
                case 2:
                    prefHeight = (int) context.getPxSizeByHeight(366);

                    int recog_length = getDeviceProperties("r_quantization", 1);
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.eighth_note), getString(R.string.eighth_desc), KEY_EIGHTH_COGNITION_LENGTH, recog_length == 0));
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.sixteenth_note), getString(R.string.sixteenth_desc), KEY_SIXTEEHTH_COGNITION_LENGTH, recog_length == 1));

                    break;
                case 3:
                    prefHeight = (int) context.getPxSizeByHeight(366);
                    int rc_mode = getDeviceProperties("r_tempofree", 0);
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.bpm_free_mode_title), getString(R.string.tempo_free_mode_desc), KEY_TEMPO_FREE_MODE, rc_mode == 0));
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.bpm_mode_title), getString(R.string.metronome_mode_desc), KEY_METRONOME_MODE, rc_mode == 1));
                    break;
                case 4:
                    // Tempo page: a slider with step buttons on each side, then a centered
                    // description row.
                    preferenceScreen.addPreference(getSeekbarBPMPreference("\uff0d", "\uff0b"));
                    preferenceScreen.addPreference(getPreferenceDesc(getString(R.string.bpm_desc), true));
                    break;
                case 5:
                    int count_in = getDeviceProperties("r_count_in", 0);
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.off), getString(R.string.count_in_dnuse_desc), KEY_DONT_USE_COUNT_IN, count_in == 0));
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.one_bar), getString(R.string.count_in_onebar_desc), KEY_COUNT_IN_ONE_BAR, count_in == 1));
                    preferenceScreen.addPreference(getPreferenceWithDescAndCheckIcon(getString(R.string.two_bar), getString(R.string.count_in_twobar_desc), KEY_COUNT_IN_TWO_BAR, count_in == 2));
                    break;
                case 0:
                    // Noise page: the slider row is added first so customSeekbar can exist by the
                    // time polling starts pushing levels to it.
                    preferenceScreen.addPreference(getSeekbarPreference(getString(R.string.silent_left), getString(R.string.noisy_right)));
                    // 1. set mic intensity
                    int mic_sensitivity = getDeviceProperties("r_mic_sens", 0);
                    // Stored 0 selects a divide factor of 1.0; any other stored value selects
                    // 10.0.
                    JNI.setIntensityThresholdDivFactor(mic_sensitivity == 0 ? 1.0 : 10.0);

                    // 2. set Threshould ratio
                    int isThresholdRatioSettingExisted = getDeviceProperties("r_threshold_flag", 1);
                    // The ratio stays disabled while the flag keeps its default 1; it becomes 0
                    // only after the user first touches the slider.
                    JNI.setIntensityThresholdRatioEnabled(isThresholdRatioSettingExisted == 0);
                    int thresholdRatio = getDeviceProperties("r_threshold", 20);
                    JNI.setIntensityThresholdRatio(thresholdRatio);

                    // The field starts false in each new fragment, so the availability check runs
                    // every time this page is created.
                    if (!isAvaiableMicCheck) {
                        isAvaiableMicCheck = Utils.checkMicAvailable();
                    }
                    if (isAvaiableMicCheck) {
                        JNI.start();

                        // Resets the tick counter and the recording state (IN_FREE) before the
                        // first poll so updateTick starts from zero.
                        com.fensavio.analysis.Status.setTicks(0L);
                        StateDesc.recording_state = StateDesc.IN_FREE;

                        // The handler is created on the thread running onCreate, so each poll runs
                        // there; every message re-posts message 3 after 5 ms, forming a loop that
                        // ends once isAvaiableMicCheck turns false.
                        recordHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (isAvaiableMicCheck) {
                                    JNI.updateTick(com.fensavio.analysis.Status.getTicks());
                                    _getDetectedScale();
                                    recordHandler.sendEmptyMessageDelayed(3, 5);
                                }
                            }
                        };
                        recordHandler.sendEmptyMessage(3);

                    } else {
                        // When the microphone is unavailable no polling starts, a toast is shown
                        // and the activity closes; the description row below is still added.
                        showNotAvailableToast();
                        context.finish();
                    }
                    // Added last so it appears under the noise slider.
                    preferenceScreen.addPreference(getPreferenceDesc(getString(R.string.noise_filter_full_desc), false));
                    break;
            }


        }


        @Override
        public void onDestroy() {
            // Clearing the flag first makes any poll message still queued do nothing instead of
            // re-posting itself.
            isAvaiableMicCheck = false;
            // Only mode 0 starts the native engine, so only mode 0 stops and shuts it down.
            if (mode == 0) {
                JNI.stop();
                JNI.shutdown();
            }
            super.onDestroy();
        }

        /**
         * Gates both the start of polling and each re-post of the poll loop.
         */
        private boolean isAvaiableMicCheck = false;

        // intensity upper bound for each noise level
        private int[] threshold_table = new int[]{
                60000, 66000, 72000, 78000, 84000, 90000, 96000, 102000, 108000, 114000,
                120000, 126000, 132000, 138000, 144000, 150000, 156000, 162000, 168000, 174000, 180000, 186000, 192000, 198000, 204000, 210000, 216000, 222000, 228000, 234000, 240000, 246000, 252000, 258000, 264000, 270000, 276000, 282000, 288000,
                294000, 300000, 323333, 346667, 370000, 393333, 416667, 440000, 463333, 486667, 510000, 533333, 556667, 580000, 603333, 626667, 650000, 673333, 696667,
                720000, 743333, 766667, 790000, 813333, 836667, 860000, 883333, 906667, 930000, 953333, 976667, 1000000, 1106667, 1213333,
                1320000, 1426667, 1533333, 1640000, 1746667, 1853333, 1960000, 2066667, 2173333, 2280000, 2386667, 2493333, 2600000, 2706667, 2813333,
                2920000, 3026667, 3133333, 3240000, 3346667, 3453333, 3560000, 3666667, 3773333, 3880000, 3986667, 4093333
        };
        /**
         * Highest intensity seen since the slider was last released; only written here and reset
         * in onStopTrackingTouch.
         */
        private double maximumIntentsity = 0;

        /**
         * Asks the native side for the latest detection, maps the overall intensity to a level
         * index, and shows that level on the noise slider. Each call allocates fresh result arrays
         * of 5 and 2 values.
         */
        private double _getDetectedScale() {
            double currentTick = 0, currentIntesity = 0;
            double previousTick = 0, previousIntesity = 0;
            double intensities = 0;
            int maxCount = 0;
            int maxCountIndex = -1;

            double[] result = new double[5];
            int[] maxPos = new int[2];

            // When detection returns false, the locals keep their initial values (maxCountIndex
            // stays -1, previousTick 0).
            boolean isDetected = JNI.detect(result, maxPos);
            if (isDetected) {
                currentTick = result[0];
                previousTick = result[1];
                previousIntesity = result[2];
                currentIntesity = result[3];
                intensities = result[4];
                maxCount = maxPos[0];
                maxCountIndex = maxPos[1];
            }

            // Intensity is read from result[4] even without a detection, so the meter still
            // updates; an untouched slot holds 0.
            intensities = result[4];
            // Picks the first entry greater than the intensity: 65000 gives level 1, since 60000
            // <= 65000 < 66000, and 0 gives level 0. Values at or above the last entry match
            // nothing and leave the previous level in place.
            for (int i = 0; i < threshold_table.length; i++) {
                if (intensities < threshold_table[i]) {
                    currentThresholdLevel = i;
                    break;
                }
            }

            // Keeps the running peak so the noise level can be compared against it; a new slider
            // release starts it again from 0.
            if (maximumIntentsity < intensities) {
                maximumIntentsity = intensities;
            }

            // The slider view exists only after its row has been drawn, so early polls skip the
            // update.
            if (customSeekbar != null) {
                customSeekbar.setCurrentEnvironmentNoise(currentThresholdLevel);
            }

            // Combines the two detection outputs: maxCountIndex 3 with previousTick 4 gives 5.0;
            // with no detection the result is -1.0.
            return maxCountIndex + previousTick / 2;
        }

        /**
         * Logs the "pop_mix" event for the current user through the utility, then shows the
         * device-busy message for a long duration.
         */
        private void showNotAvailableToast() {
            Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "pop_mix");
            Toast.makeText(context, getString(R.string.info_recording_device_is_busy), Toast.LENGTH_LONG).show();
        }


        private int getDeviceProperties(String key, int default_value) {
            // "dpi_" + 1 concatenates to the file name "dpi_1", which both the getter and setter
            // use; a missing key returns the given default.
            SharedPreferences pref = context.getSharedPreferences("dpi_" + 1, Activity.MODE_PRIVATE);
            return pref.getInt(key, default_value);
        }

        private void setDeviceProperties(String key, int value) {
            SharedPreferences pref = context.getSharedPreferences("dpi_" + 1, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            // apply writes asynchronously, so finishing the activity right after a save does not
            // wait on disk.
            editor.apply();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            // Rows built without a key, such as description and slider rows, skip the switch,
            // which would throw on a null string.
            if (preference.getKey() != null) {
                // Each choice row stores its index under its setting name and closes the page,
                // returning the user to the caller.
                switch (preference.getKey()) {
                    case KEY_DIATONIC_SCALE:
                        setDeviceProperties("r_diatonic", 0);
                        context.finish();
                        break;
                    case KEY_CHROMATIC_SCALE:
                        setDeviceProperties("r_diatonic", 1);
                        context.finish();
                        break;
                    case KEY_EIGHTH_COGNITION_LENGTH:
                        setDeviceProperties("r_quantization", 0);
                        context.finish();
                        break;
                    case KEY_SIXTEEHTH_COGNITION_LENGTH:
                        setDeviceProperties("r_quantization", 1);
                        context.finish();
                        break;
                    case KEY_TEMPO_FREE_MODE:
                        setDeviceProperties("r_tempofree", 0);
                        context.finish();
                        break;
                    case KEY_METRONOME_MODE:
                        setDeviceProperties("r_tempofree", 1);
                        context.finish();
                        break;
                    case KEY_DONT_USE_COUNT_IN:
                        setDeviceProperties("r_count_in", 0);
                        context.finish();
                        break;
                    case KEY_COUNT_IN_ONE_BAR:
                        setDeviceProperties("r_count_in", 1);
                        context.finish();
                        break;
                    case KEY_COUNT_IN_TWO_BAR:
                        setDeviceProperties("r_count_in", 2);
                        context.finish();
                        break;

                }
            }


            // The base handling still runs after a choice is saved, even though finish has already
            // been requested.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Inflating with a null parent drops the layout's own size, so width and the shared row
         * height are set here explicitly.
         */
        private View getInitPrefView(String title) {
            final View prefView = context.getLayoutInflater().inflate(R.layout.preference_item, null);
            prefView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
            final TextView textView = prefView.findViewById(R.id.text);
            textView.setText(title);
            context.setResizeText(prefView, R.id.text, 55);
            return prefView;
        }

        /**
         * Key and texts are applied inside onCreateView, so the key exists once the row's view has
         * been built.
         */
        private Preference getPreference(final String title, final String subTitle, final String key) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    setKey(key);
                    View initPrefView = getInitPrefView(title);
                    TextView textView2 = initPrefView.findViewById(R.id.text2);
                    textView2.setText(subTitle);
                    context.setResizeText(initPrefView, R.id.text2, 55);
                    return initPrefView;
                }
            };
        }

        /**
         * A non-clickable text row whose height follows its content, with 1.5 line spacing and
         * optional centering.
         */
        private Preference getPreferenceDesc(final String title, final boolean isCenter) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    setSelectable(false);
                    final View view = context.getLayoutInflater().inflate(R.layout.preference_desc_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    final TextView textView = view.findViewById(R.id.text);
                    textView.setText(title);
                    textView.setLineSpacing(0, 1.5f);
                    if (isCenter) {
                        textView.setGravity(Gravity.CENTER);
                    }
                    context.setResizeText(view, R.id.text, 45);
                    return view;
                }
            };
        }

        /**
         * A choice row whose key is set when its view is built; the isChecked value captured at
         * creation decides its look, so the mark only changes when the list is rebuilt.
         */
        private Preference getPreferenceWithDescAndCheckIcon(final String title, final String subTitle, final String key, final boolean isChecked) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);
                    setKey(key);
                    final View view = context.getLayoutInflater().inflate(R.layout.preference_with_desc_check_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefHeight));
                    final TextView textView, textView2;
                    textView = view.findViewById(R.id.text);
                    textView.setText(title);
                    context.setResizeText(view, R.id.text, 55);
                    context.setTextViewHeightMargin(view, R.id.desc_top_margin, 42);

                    // A null subtitle leaves the description view as the layout defines it.
                    if (subTitle != null) {
                        textView2 = view.findViewById(R.id.desc_text);
                        textView2.setLineSpacing(0, 1.3f);
                        textView2.setText(subTitle);
                        context.setResizeText(view, R.id.desc_text, 45);
                    }

                    final ImageView checkImage = view.findViewById(R.id.check_img);
                    // A checked row gets the highlight text color and a visible check image;
                    // unchecked rows keep the layout defaults.
                    if(isChecked){
                        textView.setTextColor(context.getResources().getColor(R.color.instrument_1));
                        checkImage.setVisibility(View.VISIBLE);
                    }
                    return view;
                }
            };
        }

        /**
         * Builds the noise slider row and keeps its bar in customSeekbar so the polling loop can
         * show the live noise level on it.
         */
        private Preference getSeekbarPreference(final String left, final String right) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    final View view = context.getLayoutInflater().inflate(R.layout.preference_seekbar_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getPxSizeByHeight(400)));
                    setSelectable(false);
                    context.setTextViewWidthMargin(view, R.id.seekbar_width_area, 650);
                    context.setTextViewWidthMargin(view, R.id.text_left_margin, 60);
                    context.setTextViewWidthMargin(view, R.id.text_right_margin, 60);
                    customSeekbar = view.findViewById(R.id.noise_seekbar);
                    customSeekbar.setColorValue(context.getResources().getColor(R.color.humming_settings_seekbar));
                    customSeekbar.setSeekbarBackgroundColor("#4dc1c1c1");
                    customSeekbar.setNoiseControllMode(true);
                    // A saved threshold is restored only once the user has set one; otherwise the
                    // bar keeps its layout default position.
                    if (getDeviceProperties("r_threshold_flag", 1) == 0) {
                        int progress = getDeviceProperties("r_threshold", 20);
                        customSeekbar.setProgress(progress);
                    }
                    customSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // First touch both enables the native ratio and stores flag 0, so
                            // later pages and onCreate keep the ratio enabled.
                            JNI.setIntensityThresholdRatioEnabled(true);
                            setDeviceProperties("r_threshold_flag", 0);
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                            // Only the final position is saved and sent to the native side;
                            // intermediate drag positions are ignored.
                            setDeviceProperties("r_threshold", seekBar.getProgress());
                            JNI.setIntensityThresholdRatio(seekBar.getProgress());
                            // Restarts peak tracking so the peak reflects only levels seen under
                            // the new threshold.
                            maximumIntentsity = 0;

                        }

                    });

                    TextView textView1 = view.findViewById(R.id.text);
                    textView1.setText(left);
                    context.setResizeText(view, R.id.text, 55);

                    TextView textView2 = view.findViewById(R.id.text2);
                    textView2.setText(right);
                    context.setResizeText(view, R.id.text2, 55);

                    return view;
                }
            };
        }

        /**
         * Tempo slider whose progress is BPM minus 60; drags save on release, while the side
         * buttons save on every step.
         */
        private Preference getSeekbarBPMPreference(final String left, final String right) {
            return new Preference(context) {
                @Override
                protected View onCreateView(ViewGroup parent) {
                    super.onCreateView(parent);

                    final View view = context.getLayoutInflater().inflate(R.layout.preference_seekbar_item, null);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getPxSizeByHeight(400)));
                    setSelectable(false);
                    context.setTextViewWidthMargin(view, R.id.seekbar_width_area, 650);
                    context.setTextViewWidthMargin(view, R.id.text_left_margin, 60);
                    context.setTextViewWidthMargin(view, R.id.text_right_margin, 60);

                    final CustomSeekbar bpmCustomSeekbar = view.findViewById(R.id.noise_seekbar);
                    // With the 60 offset, progress 0 to 120 maps to 60 to 180 BPM.
                    bpmCustomSeekbar.setMax(120);
                    bpmCustomSeekbar.setColorValue(context.getResources().getColor(R.color.humming_settings_seekbar));
                    bpmCustomSeekbar.setSeekbarBackgroundColor("#4dc1c1c1");

                    int prev_bpm = getDeviceProperties("r_bpm", 90);
                    // The default 90 BPM places the bar at progress 30 and the label at "90".
                    bpmCustomSeekbar.setProgress(prev_bpm - 60);
                    final TextView currentBpmTextView = view.findViewById(R.id.current_bpm_text);
                    currentBpmTextView.setText("" + prev_bpm);
                    context.setResizeText(view, R.id.current_bpm_text, 40);
                    bpmCustomSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            // Label tracks the bar during a drag: progress 45 shows 105.
                            currentBpmTextView.setText("" + (i + 60));
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Progress 45 stores 105 under "r_bpm".
                            setDeviceProperties("r_bpm", seekBar.getProgress() + 60);
                        }

                    });

                    TextView textView1 = view.findViewById(R.id.text);
                    textView1.setText(left);
                    context.setResizeText(view, R.id.text, 55);
                    view.findViewById(R.id.text_click).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The minus button steps down by one and stops at progress 0, i.e. 60
                            // BPM.
                            if (bpmCustomSeekbar.getProgress() > 0) {
                                int progress = bpmCustomSeekbar.getProgress() - 1;
                                bpmCustomSeekbar.setProgress(progress);
                                setDeviceProperties("r_bpm", progress + 60);
                            }
                        }
                    });

                    TextView textView2 = view.findViewById(R.id.text2);
                    textView2.setText(right);
                    context.setResizeText(view, R.id.text2, 55);
                    view.findViewById(R.id.text2_click).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The plus button steps up by one and stops at the bar's maximum, 120,
                            // i.e. 180 BPM.
                            if (bpmCustomSeekbar.getMax() > bpmCustomSeekbar.getProgress()) {
                                int progress = bpmCustomSeekbar.getProgress() + 1;
                                bpmCustomSeekbar.setProgress(progress);
                                setDeviceProperties("r_bpm", progress + 60);
                            }
                        }
                    });

                    return view;
                }
            };
        }
    }


}
