/*
 * Runs the humming-recording screen: it loads per-device recording settings from the "dpi_1"
 * shared preferences into the JNI engine, lets the user pick free-tempo or metronome mode, and
 * starts the native engine and an AnalysisTask. Each call to the static process() reads the
 * current tick, updates the elapsed-time label and passes the detected scale to the shared
 * HummingDetectView. Stopping goes through hummingStopHandler to stopRecordTask, whose
 * StopRecordingTask shows a progress dialog and stops native recording on a worker thread. It then
 * waits for setSetDrawElements/setFinishPndSet and either saves the song through insertHummingSong
 * or reports failure. Static fields share state between the static helpers and the current
 * instance. onStart starts the engine, onResume registers the headset receiver and applies the
 * tempo mode, and onPause stops the engine and unregisters the receiver.
 */
package com.fensavio.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fensavio.ad.InterstitalCommon;
import com.fensavio.analysis.AnalysisTask;
import com.fensavio.analysis.JNI;
import com.fensavio.analysis.StateDesc;
import com.fensavio.analysis.Status;
import com.fensavio.client.AlbumManager;
import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecordingHummingActivity extends ActivitiesManagerActivity {
    private AnalysisTask analysis_task;
    /**
     * Static so that process(), setCurrentDetectedHz() and _getDetectedScale() can reach the view
     * without an instance; each onCreate replaces it with a view bound to the new activity.
     */
    private static HummingDetectView hummingDetectView;
    private TextView metronomeCancel;
    private ConstraintLayout metronomePickerPannel;
    private ConstraintLayout recordingMain;
    private ConstraintLayout recordGuidMain;
    private TextView currentBpmTextView;
    private ImageView startRecording;
    private ImageView cancelRecording;
    private static ImageView saveRecording;
    private static TextView recTimeText;
    private TextView recText;
    private HeadsetConnectionReceiver headsetConnectionReceiver;
    private static CustomSeekbar noiseCustomSeekbar;
    /**
     * Once a mic check succeeds this stays true for the process, so recordingOnReady skips
     * Utils.checkMicAvailable on later starts and later activity instances.
     */
    private static boolean isAvaiableMicCheck = false;
    private static boolean isMetronomeSoundOn;
    private NumberPicker metronomeNP;
    private MetronomeEnum currentSelectedMetronomeMode;
    /**
     * Largest amplitude seen by _getDetectedScale since the last reset. It is reset to 0 when the
     * noise seekbar is released, when mic sensitivity is confirmed, at the end of every
     * StopRecordingTask and in onCreate/onDestroy. isVoiceLouderThanNoiseGate reads it.
     */
    private static double maximumIntentsity = 0;
    /**
     * Index into threshold_table of the first entry above the latest amplitude; it keeps its
     * previous value when the amplitude reaches or passes the last entry.
     */
    private static int currentThresholdLevel = 0;
    private ConstraintLayout metronomeSoundPannel;
    private ImageView newMetronomeSoundOnOff;
    private ImageView generalSettingsImageView;
    private ConstraintLayout noiseFoldPannel;
    private ConstraintLayout noiseControlPannel;
    private ImageView exitRecordingImageView;
    private ConstraintLayout tutoFiveRecordSaveMain;
    /**
     * Mirrors the mode last applied through setBpmFreeMode. In free mode the count-in is restored
     * on exit, and cancelRecording starts the timing bar at offset 0 instead of the negative
     * count-in.
     */
    boolean isBpmFreeMode = false;
    private boolean isDnsRecordGuideCheck = false;
    public static boolean RECORDING_INIT_FLAG = true;
    public static boolean RECORDING_PLAY_FLAG = false;
    public static boolean RECORDING_PAUSE_FLAG = false;
    /**
     * Ticks since recording began, computed by process() while the state is ON_START. startRecord
     * hands it to Status.setPauseTicks when resuming from ON_PAUSE, and cancelRecording zeroes it.
     */
    private static float elapsed;
    public static long PAUSE_TICK = 0;
    /**
     * Seconds part (0-59) of the elapsed time shown by process(). insertHummingSong uses it as the
     * fallback play time when reading the MIDI duration fails.
     */
    private static int hummingSecTime;
    private ArrayList<PitchAndDuration> hummingPitchAndDurationList;
    /**
     * -1 means no key signature has been delivered yet. StopRecordingTask only saves a song when
     * this is >= 0, and insertHummingSong sets it back to -1 after saving.
     */
    private int hummingKeysignature = -1;
    private SongDao insertSongDao;
    private MyHandler hummingStopHandler;
    private StopRecordingTask stopRecordingTask;
    /**
     * Completion flags written through the public setters during a stop. stopRecordTask clears
     * both before each stop so that StopRecordingTask waits for fresh values.
     */
    private boolean isSetDrawElements = false, isFinishPndSet = false;
    private InterstitalCommon interstitalCommon;
    private MyHandler tutorialRecordStartAfterFiveSecHandler;
    /**
     * Count-in preference value captured in onCreate or on the picker's Done. exit() and
     * dismissProgressDialog write it back to "r_count_in" when leaving in free mode.
     */
    private int originalCountInSave;
    private ConstraintLayout bpmModePannel;

    /**
     * 100 ascending amplitude thresholds. _getDetectedScale stores the index of the first entry
     * greater than the amplitude, e.g. an amplitude of 70000 gives index 2 (72000).
     * isVoiceLouderThanNoiseGate compares the stored maximum with the entry at the seekbar's
     * progress.
     */
    private static int threshold_table[] =
                    {
                            60000, 66000, 72000, 78000, 84000, 90000, 96000, 102000, 108000, 114000,
                            120000, 126000, 132000, 138000, 144000, 150000, 156000, 162000, 168000,
                            174000, 180000, 186000, 192000, 198000, 204000, 210000, 216000, 222000,
                            228000, 234000, 240000, 246000, 252000, 258000, 264000, 270000, 276000,
                            282000, 288000, 294000, 300000, 323333, 346667, 370000, 393333, 416667,
                            440000, 463333, 486667, 510000, 533333, 556667, 580000, 603333, 626667,
                            650000, 673333, 696667, 720000, 743333, 766667, 790000, 813333, 836667,
                            860000, 883333, 906667, 930000, 953333, 976667, 1000000, 1106667, 1213333,
                            1320000, 1426667, 1533333, 1640000, 1746667, 1853333, 1960000, 2066667,
                            2173333, 2280000, 2386667, 2493333, 2600000, 2706667, 2813333, 2920000,
                            3026667, 3133333, 3240000, 3346667, 3453333, 3560000, 3666667, 3773333,
                            3880000, 3986667, 4093333};

    /**
     * Stores one int in the "dpi_1" preference file. apply() writes asynchronously, but an
     * immediate getDeviceProperties in the same process already sees the new value.
     */
    private void setDeviceProperties(String key, int value) {
        SharedPreferences sp = getSharedPreferences("dpi_1", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Reads one int from the "dpi_1" preference file, returning defInt when the key was never
     * written; callers rely on these defaults (e.g. "r_bpm" 90, "r_count_in" 1).
     */
    private int getDeviceProperties(String key, int defInt) {
        SharedPreferences sp = getSharedPreferences("dpi_1", MODE_PRIVATE);
        return sp.getInt(key, defInt);
    }

    /**
     * Passes the current BPM and tick to the metronome player; the sound flag is true only when
     * the user toggled sound on and a headset is connected.
     */
    public void bipMetronomeSound() {
        Utils.metronomeSoundOnByBpm(Status.BPM, Status.getTicks(), isMetronomeSoundOn && Status.IS_HEADSET_CONNECTED);
    }

    /**
     * Reached from MyHandler message 0. It disables the exit button so the user cannot leave while
     * the stop dialog is up, and clears both completion flags so the new task's wait loop does not
     * see results from an earlier stop.
     */
    public void stopRecordTask() {
        if (exitRecordingImageView != null) {
            exitRecordingImageView.setEnabled(false);
        }
        isSetDrawElements = false;
        isFinishPndSet = false;
        stopRecordingTask = new StopRecordingTask(this);
        stopRecordingTask.execute();
    }

    /**
     * Performs the stop-and-save sequence off the UI thread. It holds the activity through a
     * WeakReference so the task does not keep a finished activity alive, but every method
     * dereferences get() directly.
     */
    private static class StopRecordingTask extends AsyncTask<Void, Void, Void> {

        protected WeakReference<RecordingHummingActivity> activityReference;
        private ProgressDialog progressDialog;
        private boolean isStoped;

        StopRecordingTask(RecordingHummingActivity context) {
            activityReference = new WeakReference<RecordingHummingActivity>(context);
        }

        /**
         * In free mode this first restores the saved count-in preference. The start button is
         * disabled only when a showing dialog was actually dismissed here, so the screen cannot
         * start a new recording while the activity is finishing.
         */
        public void dismissProgressDialog() {
            if (activityReference.get().isBpmFreeMode) {
                activityReference.get().setDeviceProperties("r_count_in", activityReference.get().originalCountInSave);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if(activityReference.get().startRecording != null) {
                    activityReference.get().startRecording.setEnabled(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (activityReference.get().exitRecordingImageView != null) {
                activityReference.get().exitRecordingImageView.setEnabled(false);
            }
            progressDialog = new ProgressDialog(activityReference.get(), R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Native recording is stopped only if a recording was running or paused; isStoped then
            // tells doInBackground to run the native stop and to wait for results. From any other
            // state the task falls straight through to onPostExecute.
            if (StateDesc.recording_state == StateDesc.ON_START || StateDesc.recording_state == StateDesc.ON_PAUSE) {
                activityReference.get().stopRecording();
                isStoped = true;
            }
            StateDesc.recording_state = StateDesc.IN_FREE;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The native stop runs on its own thread so the loop below can poll the completion
            // flags while that work is in progress; the activity is passed to the native score
            // call together with the screen size.
            if (isStoped) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("size_end_total", System.currentTimeMillis() - HummingDetectView.hummingStartTime + "");
                        JNI.stopRecording(com.fensavio.analysis.Status.BPM);
                        StateDesc.recording_state = StateDesc.ON_STOP;
                        com.fensavio.analysis.Status.clear_button_pressed = true;
                        StateDesc.recording_tick_at_beginning = 0;
                        StateDesc.recording_tick_at_recording = 0;
                        // Seeds BPM_MEASURED with the fixed BPM before the native call, so
                        // metronome mode keeps the chosen tempo unless the native side reports
                        // another value.
                        com.fensavio.analysis.Status.BPM_MEASURED = com.fensavio.analysis.Status.BPM;
                        // The native call writes the measured BPM (free mode) into this Integer,
                        // which is then copied back to com.fensavio.analysis.Status.BPM_MEASURED; a new object, so that
                        // a cached boxed value is never the one written.
                        Integer bpmMeasured = new Integer(com.fensavio.analysis.Status.BPM_MEASURED);
                        JNI.setDrawMusicScoreElementsBySequence480s(activityReference.get(), 2, com.fensavio.analysis.Status.USE_METRONOME, com.fensavio.analysis.Status.BPM, bpmMeasured, 20, activityReference.get().SCREEN_WIDTH, activityReference.get().SCREEN_HEIGHT);
                        com.fensavio.analysis.Status.BPM_MEASURED = bpmMeasured;
                    }
                }).start();
            }
            // Polls every 50 ms and ends as soon as either completion flag becomes true through
            // the activity's setters. When isStoped is false the condition is false at once and
            // nothing is waited for.
            while (!activityReference.get().isSetDrawElements && !activityReference.get().isFinishPndSet && isStoped) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Three outcomes: pitch data finished but no score elements produced shows a failure
            // dialog and re-arms recording; both flags set with a valid key and list saves the
            // song; anything else, or a finishing activity, reports failure and finishes.
            if (!activityReference.get().isFinishing() && !activityReference.get().isDestroyed()) {

                if (!activityReference.get().isSetDrawElements && activityReference.get().isFinishPndSet) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Clicking the cancel view runs the cancelRecording(View) handler to reset the
                    // UI. recordingOnReady is needed because onPreExecute's stopRecording shut the
                    // native engine down, so it must be started again before the next take.
                    activityReference.get().findViewById(R.id.cancel).callOnClick();
                    activityReference.get().recordingOnReady();
                    activityReference.get().tutorialOkPopUpWithEmojiAndTitle(activityReference.get().getString(R.string.record_fail_title), activityReference.get().getString(R.string.record_fail_desc), R.drawable.emoji_failure).show();
                    maximumIntentsity = 0.0;
                } else if (activityReference.get().isSetDrawElements && activityReference.get().isFinishPndSet
                        && activityReference.get().hummingKeysignature >= 0
                        && activityReference.get().hummingPitchAndDurationList != null) {
                    activityReference.get().insertHummingSong(activityReference.get().hummingKeysignature, activityReference.get().hummingPitchAndDurationList);
                } else {
                    activityReference.get().failedToRecord();
                }
            } else {
                activityReference.get().failedToRecord();
            }
            // Reset on every outcome so the next take starts its peak measurement from zero.
            maximumIntentsity = 0.0;
        }
    }

    /**
     * Runs from MyHandler message 1, which startRecord schedules after the count-in plus about
     * five seconds. It points a tutorial arrow at the save button, using the button's current
     * position and size.
     */
    public void tutorial() {

        tutoFiveRecordSaveMain = (ConstraintLayout) findViewById(R.id.tutorial_main);
        tutoFiveRecordSaveMain.setOnClickListener(null);
        tutorialArrowPopup(tutoFiveRecordSaveMain, TutorialArrowPosition.BOTTOM, saveRecording.getX(), saveRecording.getY(), saveRecording.getWidth(), saveRecording.getHeight(), getString(R.string.tuto_five_1), 3);
        tutoFiveRecordSaveMain.setClickable(false);
    }

    /**
     * The song template is read from the intent before super.onCreate, so it is available to
     * anything the base class does during creation. Native analysis settings are then pushed from
     * preferences before the layout is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        insertSongDao = (SongDao) getIntent().getSerializableExtra("songDaoBasic");
        super.onCreate(savedInstanceState);
        maximumIntentsity = 0.0;
        originalCountInSave = getDeviceProperties("r_count_in", 1);
        // Preference to native mapping: "r_mic_sens" 0 gives a divide factor of 1.0, anything else
        // 10.0. A "r_threshold_flag" of 0 enables the threshold ratio, whose value comes from
        // "r_threshold" (default 20). "r_quantization" 0 gives 8, else 16.
        JNI.setIntensityThresholdDivFactor(getDeviceProperties("r_mic_sens", 0) == 0 ? 1.0 : 10.0);
        JNI.setIntensityThresholdRatioEnabled(0 == getDeviceProperties("r_threshold_flag", 1));
        JNI.setIntensityThresholdRatio(getDeviceProperties("r_threshold", 20));
        JNI.setNoteQuantization(getDeviceProperties("r_quantization", 1) == 0 ? 8 : 16);
        JNI.setKeyDiatonic(getDeviceProperties("r_diatonic", 1));
        setContentView(R.layout.recording_humming_activity);
        ImageView metIcon1 = (ImageView) findViewById(R.id.met_1);
        ImageView metIcon2 = (ImageView) findViewById(R.id.met_2);
        ImageView metIcon3 = (ImageView) findViewById(R.id.met_3);
        ImageView metIcon4 = (ImageView) findViewById(R.id.met_4);

        // Sizes and margins below are design-space values passed to inherited helpers, which fit
        // each view to the current screen.
        setTextViewWidthMargin(R.id.metronome_sound_icon_left_margin, 60);
        setTextViewWidthMargin(R.id.metronome_sound_icon_area, 110);
        setTextViewHeightMargin(R.id.metronome_sound_icon_area, 110);
        setTextViewWidthMargin(R.id.met_1_area, 136);
        setTextViewHeightMargin(R.id.met_1_area, 136);
        setTextViewWidthMargin(R.id.met_1_right_margin, 20);
        setTextViewWidthMargin(R.id.met_2_area, 136);
        setTextViewHeightMargin(R.id.met_2_area, 136);
        setTextViewWidthMargin(R.id.met_2_right_margin, 20);
        setTextViewWidthMargin(R.id.met_3_area, 136);
        setTextViewHeightMargin(R.id.met_3_area, 136);
        setTextViewWidthMargin(R.id.met_3_right_margin, 20);
        setTextViewWidthMargin(R.id.met_4_area, 136);
        setTextViewHeightMargin(R.id.met_4_area, 136);
        setTextViewWidthMargin(R.id.bpm_text_right_margin, 60);
        setResizeText(R.id.current_bpm_text, 64.0f);
        setTextViewWidthMargin(R.id.close_pannel_top_margin, 60);
        setTextViewHeightMargin(R.id.close_pannel_top_margin, 60);
        setTextViewWidthMargin(R.id.close_pannel_text, 105);
        setTextViewHeightMargin(R.id.close_pannel_text, 105);
        setTextViewHeightMargin(R.id.pannel_top_margin, 300);
        setTextViewWidthMargin(R.id.bpm_free_mode_text, 1092);
        setTextViewHeightMargin(R.id.bpm_free_mode_text, 1010);
        setTextViewHeightMargin(R.id.pannel_middle_margin, 36);
        setTextViewWidthMargin(R.id.bpm_mode_text, 1092);
        setTextViewHeightMargin(R.id.bpm_mode_text, 1010);

        TextView freeModeBottomTv = (TextView) findViewById(R.id.bpm_free_mode_bottom_text);
        freeModeBottomTv.setLineSpacing(0.0f, 1.3f);
        // Screens with an aspect ratio below 1.4 get the alternate description text and a wider
        // side margin; the same rule is repeated for the metronome-mode card below.
        if(SplashActivity.ASPECT_RATIO < 1.4f) {
            freeModeBottomTv.setText(getString(R.string.bpm_free_mode_desc_2));
            setTextViewWidthMargin(R.id.bpm_free_mode_bottom_text_margin, 200);
        } else {
            setTextViewWidthMargin(R.id.bpm_free_mode_bottom_text_margin, 120);
        }
        setTextViewHeightMargin(R.id.bpm_free_mode_bottom_text_margin, 180);
        setResizeText(R.id.bpm_free_mode_bottom_text, 55.0f);
        setResizeText(R.id.bpm_free_mode_title_text, 82.0f);
        setTextViewHeightMargin(R.id.bpm_free_mode_title_top_margin, 60);
        setTextViewWidthMargin(R.id.bpm_free_mode_icon_text, 175);
        setTextViewHeightMargin(R.id.bpm_free_mode_icon_text, 175);

        TextView bpmModeBottomTv = (TextView) findViewById(R.id.bpm_mode_bottom_text);
        bpmModeBottomTv.setLineSpacing(0.0f, 1.3f);
        if(SplashActivity.ASPECT_RATIO < 1.4f) {
            bpmModeBottomTv.setText(getString(R.string.bpm_mode_desc_2));
            setTextViewWidthMargin(R.id.bpm_mode_bottom_text_margin, 200);
        } else {
            setTextViewWidthMargin(R.id.bpm_mode_bottom_text_margin, 120);
        }
        setTextViewHeightMargin(R.id.bpm_mode_bottom_text_margin, 180);
        setResizeText(R.id.bpm_mode_bottom_text, 55.0f);
        setResizeText(R.id.bpm_mode_title_text, 82.0f);
        setTextViewHeightMargin(R.id.bpm_mode_title_top_margin, 60);
        setTextViewWidthMargin(R.id.bpm_mode_icon_text, 175);
        setTextViewHeightMargin(R.id.bpm_mode_icon_text, 175);
        setTextViewHeightMargin(R.id.bpm_mode_title_desc_margin, 40);
        setTextViewHeightMargin(R.id.bpm_free_mode_title_desc_margin, 40);
        bpmModePannel = (ConstraintLayout) findViewById(R.id.bpm_free_mode_select_pannel);

        headsetConnectionReceiver = new HeadsetConnectionReceiver();
        Utils.initMetronmeSoundPool(this);
        startRecording = (ImageView) findViewById(R.id.recording_start);
        saveRecording = (ImageView) findViewById(R.id.save);
        cancelRecording = (ImageView) findViewById(R.id.cancel);
        TextView melodyText = (TextView) findViewById(R.id.melody_text);
        TextView noiseText = (TextView) findViewById(R.id.noise_text);
        recText = (TextView) findViewById(R.id.rec_text);
        recTimeText = (TextView) findViewById(R.id.rec_time_text);
        TextView noiseSeekbarText = (TextView) findViewById(R.id.noise_seekbar_text);
        TextView silentSeekbarText = (TextView) findViewById(R.id.silent_seekbar_text);
        melodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(60));
        noiseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(60));
        recText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(60));
        recTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(122));
        noiseSeekbarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(52));
        silentSeekbarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(52));

        setResizeText(R.id.noise_desc, 45.0f);
        setTextViewHeightMargin(R.id.noise_desc, 166);
        ImageView foldingImage = (ImageView) findViewById(R.id.fold_img);
        foldingImage.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.MULTIPLY);
        exitRecordingImageView = (ImageView) findViewById(R.id.exit_recording);

        // Humming detection 애니메이션
        ConstraintLayout humminDetectLayout = (ConstraintLayout) findViewById(R.id.humming_detect_view);

        // The saved BPM (default 90) becomes the active tempo, and tapping the number opens the
        // BPM picker built in getOnClickForPopup.
        Status.BPM = getDeviceProperties("r_bpm", 90);
        currentBpmTextView = (TextView) findViewById(R.id.current_bpm_text);
        currentBpmTextView.setText(Status.BPM + "");
        currentBpmTextView.setOnClickListener(getOnClickForPopup());

        metronomeSoundPannel = (ConstraintLayout) findViewById(R.id.metronome_sound_pannel);
        newMetronomeSoundOnOff = (ImageView) findViewById(R.id.metronome_sound_onoff);
        // Turning the metronome sound on requires a connected headset; without one a toast is
        // shown and the toggle stays off. The "r_metronome_sound" preference is written only when
        // the state actually changes.
        newMetronomeSoundOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!newMetronomeSoundOnOff.isSelected()) {
                    if (Status.IS_HEADSET_CONNECTED) {
                        isMetronomeSoundOn = true;
                        newMetronomeSoundOnOff.setSelected(true);
                        setDeviceProperties("r_metronome_sound", 1);
                    } else {
                        showToastInputEarPhone();
                    }
                } else {
                    isMetronomeSoundOn = false;
                    newMetronomeSoundOnOff.setSelected(false);
                    setDeviceProperties("r_metronome_sound", 0);
                }
            }
        });
        float dotRadius = getPxSizeByWidth(12.0f);
        float verticalLine = getPxSizeByWidth(6.0f);
        // The count-in is passed negated, e.g. "r_count_in" 1 gives -1, so the view starts its
        // timing bar before beat zero; cancelRecording later re-initialises it with 0 in free
        // mode.
        hummingDetectView = new HummingDetectView(this, new ImageView[]{metIcon1, metIcon2, metIcon3, metIcon4}, (int) getPxSizeByHeight(140.0f), -getDeviceProperties("r_count_in", 1), dotRadius, verticalLine);
        hummingDetectView.setRecordingHummingActivity(this);
        humminDetectLayout.addView(hummingDetectView);
        hummingStopHandler = new MyHandler(this);
        noiseFoldPannel = (ConstraintLayout) findViewById(R.id.bottom_noise_fold_pannel);
        noiseControlPannel = (ConstraintLayout) findViewById(R.id.noise_control_pannel);
        setTextViewHeightMarginByIphone4Inch(R.id.fold_top_margin_text, 36);
        setTextViewHeightMarginByIphone4Inch(R.id.noise_seekbar_top_margin_text, 38);
        noiseCustomSeekbar = (CustomSeekbar) findViewById(R.id.noise_control);
        noiseCustomSeekbar.setNoiseControllMode(true);
        noiseCustomSeekbar.setSeekbarBackgroundColor("#e1e1e1");
        noiseCustomSeekbar.setColorValue(getResources().getColor(R.color.instrument_1));
        // The seekbar position is restored only when "r_threshold_flag" is 0, i.e. after the user
        // has dragged it at least once; otherwise it keeps its layout default.
        if (0 == getDeviceProperties("r_threshold_flag", 1)) {
            noiseCustomSeekbar.setProgress(getDeviceProperties("r_threshold", 20));
        }
        noiseCustomSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // On release the chosen threshold is persisted and sent to the native engine, and the
            // peak intensity is reset so later comparisons use only input heard under the new
            // threshold.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "record_nf_drag");
                setDeviceProperties("r_threshold", seekBar.getProgress());
                JNI.setIntensityThresholdRatio(seekBar.getProgress());
                maximumIntentsity = 0;
            }

            // Touching the seekbar switches the engine to the user ratio and records flag 0, so
            // onCreate will restore both the ratio and the seekbar position on the next visit.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                JNI.setIntensityThresholdRatioEnabled(true);
                setDeviceProperties("r_threshold_flag", 0);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        });
        recordingMain = (ConstraintLayout) findViewById(R.id.recording_main);
        metronomeNP = (NumberPicker) findViewById(R.id.metronome_picker);
        Utils.setDividerColor(metronomeNP, getResources().getColor(R.color.black_15));
        metronomeNP.setWrapSelectorWheel(false);

        setResizeText(R.id.bpm_cancel_text, 55.0f);
        setResizeText(R.id.bpm_bpm_text, 55.0f);
        setResizeText(R.id.bpm_done_text, 55.0f);
        setResizeText(R.id.bpm_descript_text, 45.0f);
        metronomeCancel = (TextView) findViewById(R.id.bpm_cancel_text);
        // Cancel reverts whatever the open picker mode may have changed, using the stored
        // preferences. For mic sensitivity the ratio falls back to 20 when the user has not set a
        // threshold. It then resets the recording screen and hides the panel.
        metronomeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentSelectedMetronomeMode == MetronomeEnum.BPM) {
                    Status.BPM = getDeviceProperties("r_bpm", 90);
                } else if (currentSelectedMetronomeMode == MetronomeEnum.MIC_SENSITIVITY) {
                    JNI.setIntensityThresholdDivFactor(getDeviceProperties("r_mic_sens", 0) == 0 ? 1.0 : 10.0);
                    boolean isAutomaticSetBtnIsOn = (0 == getDeviceProperties("r_threshold_flag", 1));
                    JNI.setIntensityThresholdRatioEnabled(isAutomaticSetBtnIsOn);
                    JNI.setIntensityThresholdRatio(isAutomaticSetBtnIsOn ? getDeviceProperties("r_threshold", 20) : 20);
                } else if (currentSelectedMetronomeMode == MetronomeEnum.QUANTIZATION) {
                    JNI.setNoteQuantization(getDeviceProperties("r_quantization", 1) == 0 ? 8 : 16);
                } else if (currentSelectedMetronomeMode == MetronomeEnum.KEY_DIATONIC) {
                    JNI.setKeyDiatonic(getDeviceProperties("r_diatonic", 1));
                }
                cancelRecording();
                setInvisibleBpmPickerPannel(null);
            }
        });

        TextView metronomeDoneTv = (TextView) findViewById(R.id.bpm_done_text);
        // Done applies the picker value for the active mode and then persists it under that mode's
        // key. The key stays empty for modes without a branch here, and then nothing is saved and
        // the panel stays open.
        metronomeDoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = "";
                if (currentSelectedMetronomeMode == MetronomeEnum.BPM) {
                    Status.BPM = metronomeNP.getValue();
                    initTickAndMetronomeIndex();
                    key = "r_bpm";
                } else if (currentSelectedMetronomeMode == MetronomeEnum.COUNT_IN) {
                    originalCountInSave = metronomeNP.getValue();
                    key = "r_count_in";
                } else if (currentSelectedMetronomeMode == MetronomeEnum.MIC_SENSITIVITY) {
                    // Picker value 0 maps to a divide factor of 1.0 and any other value to 10.0,
                    // the same mapping onCreate uses for the stored "r_mic_sens".
                    JNI.setIntensityThresholdDivFactor(metronomeNP.getValue() == 0 ? 1.0 : 10.0);
                    boolean isAutomaticSetBtnIsOn = (0 == getDeviceProperties("r_threshold_flag", 1));
                    JNI.setIntensityThresholdRatioEnabled(isAutomaticSetBtnIsOn);
                    JNI.setIntensityThresholdRatio(isAutomaticSetBtnIsOn ? getDeviceProperties("r_threshold", 20) : 20);
                    key = "r_mic_sens";
                    maximumIntentsity = 0;
                } else if (currentSelectedMetronomeMode == MetronomeEnum.QUANTIZATION) {
                    JNI.setNoteQuantization(metronomeNP.getValue() == 0 ? 8 : 16);
                    key = "r_quantization";
                } else if (currentSelectedMetronomeMode == MetronomeEnum.KEY_DIATONIC) {
                    JNI.setKeyDiatonic(metronomeNP.getValue());
                    key = "r_diatonic";
                }
                if(!"".equals(key)) {
                    setDeviceProperties(key, metronomeNP.getValue());
                    cancelRecording();
                    setInvisibleBpmPickerPannel(null);
                }
            }
        });

        metronomePickerPannel = (ConstraintLayout) findViewById(R.id.metronome_picker_pannel);
        generalSettingsImageView = (ImageView) findViewById(R.id.general_settings);
        generalSettingsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RecordingHummingActivity.this, HummingSettingsActivity.class);
                startActivity(intent);
            }
        });

        // Created once per activity; exit() shows the interstitial instead of calling finish()
        // while this is non-null.
        interstitalCommon = new InterstitalCommon(this, "ca-app-pub-0000000000000000/0000000000");

        // Delivers message 1 (the save-button tutorial) after a delay. onDestroy and
        // cancelRecording remove pending messages so it cannot fire for a cancelled take.
        tutorialRecordStartAfterFiveSecHandler = new MyHandler(this);
    }

    /**
     * Keeps the Java flag, the native engine and the detect view in the same mode. The metronome
     * sound panel is hidden in free mode. The trailing cancelRecording rebuilds the timing bar
     * with the count-in offset that fits the new mode.
     */
    private void setBpmFreeMode(boolean isBpmFreeMode) {
        this.isBpmFreeMode = isBpmFreeMode;
        if (isBpmFreeMode) {
            JNI.setBpmFreeMode(true);
            hummingDetectView.setBpmFreeModeFlag(true);
            metronomeSoundPannel.setVisibility(View.INVISIBLE);
        } else {
            JNI.setBpmFreeMode(false);
            hummingDetectView.setBpmFreeModeFlag(false);
            metronomeSoundPannel.setVisibility(View.VISIBLE);
        }
        cancelRecording();
    }

    private void bpmFreeModeEnable(boolean isEnableBpmFreeMode) {
        if (bpmModePannel != null) {
            bpmModePannel.setVisibility(View.INVISIBLE);
        }
        setBpmFreeMode(isEnableBpmFreeMode);
    }

    /**
     * "r_tempofree" 0 means free tempo; onResume reapplies the mode from this value. When tutorial
     * "2" is still pending, each popup's click handler opens the next one and the last handler
     * clears the flag and hides the overlay.
     */
    public void bpmFreeMode(View v) {
        Utils.firebaseLogNewEvent("song_tempo_free");
        setDeviceProperties("r_tempofree", 0);
        bpmFreeModeEnable(true);
        if(Utils.getTutorialFlag(this, "2")) {
            ConstraintLayout tutorialMain = (ConstraintLayout) findViewById(R.id.tutorial_main);
            tutorialPlainRectanglePopup(tutorialMain, getString(R.string.tuto_sec_1), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tutorialArrowPopup(tutorialMain, TutorialArrowPosition.BOTTOM, noiseFoldPannel.getX(), noiseFoldPannel.getY(), noiseFoldPannel.getWidth(), noiseFoldPannel.getHeight(), getString(R.string.tuto_sec_2), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tutorialArrowPopup(tutorialMain, TutorialArrowPosition.TOP, generalSettingsImageView.getX(), generalSettingsImageView.getY(), generalSettingsImageView.getWidth(), generalSettingsImageView.getHeight(), getString(R.string.tuto_sec_3), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    tutorialArrowPopup(tutorialMain, TutorialArrowPosition.BOTTOM, startRecording.getX(), startRecording.getY(), startRecording.getWidth(), startRecording.getHeight(), getString(R.string.tuto_sec_4), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            tutorialArrowPopup(tutorialMain, TutorialArrowPosition.BOTTOM, startRecording.getX(), startRecording.getY(), startRecording.getWidth(), startRecording.getHeight(), getString(R.string.tuto_sec_4), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    tutorialPlainWithEmoji(tutorialMain, getString(R.string.tuto_sec_5), R.drawable.emoji_proposal, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Utils.setOffTutorialFlag(RecordingHummingActivity.this, "2");
                                                            tutorialMain.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                }
                                            }, 3);
                                        }
                                    }, 3);
                                }
                            }, 2);
                        }
                    }, 3, 1000);
                }
            });
        }
    }

    /**
     * "r_tempofree" 1 selects metronome mode. When a headset is connected and sound was left on,
     * the toggle is clicked so its listener re-selects it, or the flag is just set if it is
     * already selected. Tutorial "3" chains its popups like the free-mode tutorial.
     */
    public void bpmMode(View v) {
        Utils.firebaseLogNewEvent("song_metronome");
        setDeviceProperties("r_tempofree", 1);
        if (Status.IS_HEADSET_CONNECTED && getDeviceProperties("r_metronome_sound", 0) == 1) {
            if (newMetronomeSoundOnOff != null && !newMetronomeSoundOnOff.isSelected()) {
                newMetronomeSoundOnOff.callOnClick();
            } else {
                isMetronomeSoundOn = true;
            }
        }

        bpmFreeModeEnable(false);
        if(Utils.getTutorialFlag(this, "3")) {
            ConstraintLayout tutorialMain = (ConstraintLayout) findViewById(R.id.tutorial_main);
            tutorialPlainRectanglePopup(tutorialMain, getString(R.string.tuto_thrid_1), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tutorialArrowPopup(tutorialMain, TutorialArrowPosition.BOTTOM, noiseFoldPannel.getX(), noiseFoldPannel.getY(), noiseFoldPannel.getWidth(), noiseFoldPannel.getHeight(), getString(R.string.tuto_thrid_2), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The popup's y comes from window coordinates here rather than getY(),
                            // which is relative to the view's parent.
                            int[] location = new int[2];
                            newMetronomeSoundOnOff.getLocationInWindow(location);
                            tutorialArrowPopup(tutorialMain, TutorialArrowPosition.TOP, newMetronomeSoundOnOff.getX(), location[1], newMetronomeSoundOnOff.getWidth(), newMetronomeSoundOnOff.getHeight(), getString(R.string.tuto_thrid_3), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int[] location = new int[2];
                                    currentBpmTextView.getLocationInWindow(location);
                                    tutorialArrowPopup(tutorialMain, TutorialArrowPosition.TOP, currentBpmTextView.getX(), location[1], currentBpmTextView.getWidth(), currentBpmTextView.getHeight(), getString(R.string.tuto_thrid_4), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            tutorialArrowPopup(tutorialMain, TutorialArrowPosition.TOP, generalSettingsImageView.getX(), generalSettingsImageView.getY(), generalSettingsImageView.getWidth(), generalSettingsImageView.getHeight(), getString(R.string.tuto_thrid_5), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    tutorialArrowPopup(tutorialMain, TutorialArrowPosition.BOTTOM, startRecording.getX(), startRecording.getY(), startRecording.getWidth(), startRecording.getHeight(), getString(R.string.tuto_thrid_6), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            tutorialPlainWithEmoji(tutorialMain, getString(R.string.tuto_sec_5), R.drawable.emoji_proposal, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Utils.setOffTutorialFlag(RecordingHummingActivity.this, "3");
                                                                    tutorialMain.setVisibility(View.INVISIBLE);
                                                                }
                                                            });
                                                        }
                                                    }, 3);
                                                }
                                            }, 2);
                                        }
                                    }, 2);
                                }
                            }, 3);
                        }
                    }, 3);
                }
            });
        }
    }


    /**
     * Closing the mode-selection panel takes the same route as leaving the screen.
     */
    public void closeBpmPannel(View v) {
        exit(null);
    }

    /**
     * Forces the sound toggle and flag off without touching "r_metronome_sound", so plugging the
     * headset back in can turn the sound on again through HeadsetConnectionReceiver.
     */
    private void showToastInputEarPhone(){
        if(newMetronomeSoundOnOff == null)return;
        Toast.makeText(this, getString(R.string.info_wear_earset), Toast.LENGTH_SHORT).show();
        isMetronomeSoundOn = false;
        newMetronomeSoundOnOff.setSelected(isMetronomeSoundOn);
    }

    /**
     * Toggles the shared picker panel. When it opens, the panel is configured for BPM in the
     * 60-180 range, starting from the saved "r_bpm" or the current BPM. Scrolling only updates the
     * label; Status.BPM changes on Done and is restored from preferences on Cancel.
     */
    private View.OnClickListener getOnClickForPopup(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (metronomePickerPannel.isShown()) {
                    metronomePickerPannel.setVisibility(View.INVISIBLE);
                } else {
                    metronomePickerPannel.setVisibility(View.VISIBLE);
                    recordingMain.bringChildToFront(metronomePickerPannel);
                    recordingMain.requestLayout();
                    recordingMain.invalidate();
                    final TextView metronomeText = (TextView) findViewById(R.id.bpm_bpm_text);
                    TextView metronomeDescript = (TextView) findViewById(R.id.bpm_descript_text);
                    metronomeNP.setDisplayedValues(null);
                    metronomeText.setText(getString(R.string.bpm));
                    metronomeDescript.setText(getString(R.string.bpm_settings));
                    metronomeNP.setMinValue(60);
                    metronomeNP.setMaxValue(180);
                    metronomeNP.setValue(getDeviceProperties("r_bpm", Status.BPM));
                    metronomeNP.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                            String value = numberPicker.getValue() + "";
                            currentBpmTextView.setText(value);
                        }
                    });

                    currentSelectedMetronomeMode = MetronomeEnum.BPM;
                }
            }
        };
    }

    /**
     * Dismissing the picker from outside counts as Cancel, so the same revert logic runs.
     */
    public void invisbleMetronomePickerView(View v) {
        if (metronomeCancel != null) {
            metronomeCancel.callOnClick();
        }
    }

    public void setInvisibleBpmPickerPannel(View v) {
        metronomePickerPannel.setVisibility(View.INVISIBLE);
    }

    /**
     * Scales a size given for a 1440-pixel-wide layout to this screen, e.g. 60 on a
     * 1080-pixel-wide screen gives 1080 * 60 / 1440 = 45 px.
     */
    private float getTextSize(int size) {
        return SCREEN_WIDTH * ((size / 1440.0f));
    }

    /**
     * Static so it can be called without an instance; it acts on the save button of the most
     * recently created activity.
     */
    public static void setEnableSaveButton(boolean isEnable) {
        saveRecording.setEnabled(isEnable);
    }

    /**
     * Built lazily the first time the guide is shown; startRecording caches recordGuidMain so this
     * runs only once per activity.
     */
    private void initRecordGuideView() {
        setTextViewHeightMargin(R.id.guide_dot_top, 68);
        setTextViewWidthMargin(R.id.record_guide_popup_area, 1035);
        setTextViewHeightMargin(R.id.record_guide_popup_area, 1300);
        setTextViewHeightMargin(R.id.record_guide_viewpager_area, 1000);

        int dotWidth = (int) getPxSizeByWidth(26.0f);
        TextView dot1 = (TextView) findViewById(R.id.guide_dot_1);
        dot1.setHeight(dotWidth);
        dot1.setWidth(dotWidth);
        TextView dot2 = (TextView) findViewById(R.id.guide_dot_2);
        dot2.setHeight(dotWidth);
        dot2.setWidth(dotWidth);
        TextView dot3 = (TextView) findViewById(R.id.guide_dot_3);
        dot3.setHeight(dotWidth);
        dot3.setWidth(dotWidth);
        dot1.setBackground(getRadiusWidthDrawableByNote5(13, "#626262"));
        dot2.setBackground(getStrokeRadiusDrawableByNote5(13, "#626262", 3));
        dot3.setBackground(getStrokeRadiusDrawableByNote5(13, "#626262", 3));
        setTextViewWidthMargin(R.id.guide_dot_1_margin, 25);
        setTextViewWidthMargin(R.id.guide_dot_2_margin, 25);
        setTextViewHeightMargin(R.id.guide_dot_bottom, 68);

        setTextViewHeightMargin(R.id.rg_bottom, 87);
        setTextViewHeightMargin(R.id.rg_bottom_back, 169);
        TextView rgBottomTv = (TextView) findViewById(R.id.rg_bottom_back);
        float debugBoxRadius = getPxSizeByHeight(60.0f);
        rgBottomTv.setBackground(getRadiusDrawableByNote5(getResources().getColor(R.color.white), new float[]{0, 0, 0, 0, debugBoxRadius, debugBoxRadius, debugBoxRadius, debugBoxRadius}));

        setTextViewWidthMargin(R.id.record_guide_record_start, 547);
        setTextViewHeightMargin(R.id.record_guide_record_start, 140);
        setResizeText(R.id.record_guide_record_start, 55.0f);

        setTextViewWidthMargin(R.id.check_left_margin, 46);
        int wh = (int) getPxSizeByWidth(74.0f);
        TextView dnsCb = (TextView) findViewById(R.id.dontshow_check);
        dnsCb.setHeight(wh);
        dnsCb.setWidth(wh);
        // Checking the box writes 1 to "r_show_record_guide_everytime", and startRecording only
        // shows the guide while that value is 0, so a checked box skips the guide on later takes.
        dnsCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDnsRecordGuideCheck = !isDnsRecordGuideCheck;
                if(isDnsRecordGuideCheck) {
                    dnsCb.setBackground(getResources().getDrawable(R.drawable.popup_check_on));
                } else {
                    dnsCb.setBackground(getResources().getDrawable(R.drawable.popup_check_off));
                }
                setDeviceProperties("r_show_record_guide_everytime", isDnsRecordGuideCheck ? 1 : 0);
            }
        });
        setTextViewWidthMargin(R.id.check_right_margin, 33);
        setResizeText(R.id.donshow_text, 46.0f);

        setResizeText(R.id.guide_num, 46.0f);
        setTextViewWidthMargin(R.id.close_right_margin, 70);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.record_guide_viewpager);
        TextView recordStartButton = (TextView) findViewById(R.id.record_guide_record_start);
        recordStartButton.setBackground(getRadiusDrawableByNote5(70, "#ed0080"));
        // Starting from the guide rewinds the pager to page 1 and shows an unchecked box for the
        // next time, then hides the guide before recording begins.
        recordStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0);
                dnsCb.setBackground(getResources().getDrawable(R.drawable.popup_check_off));
                recordGuidMain.setVisibility(View.INVISIBLE);
                startRecord();
            }
        });

        ConstraintLayout guidePannel = (ConstraintLayout) findViewById(R.id.record_guide_pager_main);
        guidePannel.setBackground(getRadiusDrawableByNote5(60, "#ffdaee"));


        mViewPager.setAdapter(new RecordGuideViewPager(this));

        final TextView dots[] = {dot1, dot2, dot3};
        final TextView guideNum = (TextView) findViewById(R.id.guide_num);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int selectedPosition) {
                for (int i = 0; i < dots.length; i++) {
                    if(i == selectedPosition) {
                        dots[i].setBackground(getRadiusWidthDrawableByNote5(13, "#626262"));
                    } else {
                        dots[i].setBackground(getStrokeRadiusDrawableByNote5(13, "#626262", 3));
                    }
                }
                String nm = (selectedPosition + 1) + "/3";
                guideNum.setText(nm);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
        });

    }

    /**
     * If an analysis task exists but reports itself not available, the engine and task are
     * restarted before the take. When tutorial "5" is pending, message 1 is scheduled after the
     * count-in plus 5050 ms.
     */
    private void startRecord() {
        if (analysis_task != null && !analysis_task.isM_is_available()) {
            JNI.start();
            analysis_task.start();
            StateDesc.recording_state = StateDesc.IN_FREE;
        }
        if(Utils.getTutorialFlag(recTimeText.getContext(), "5")) {
            long countInTime = 0;
            if(getDeviceProperties("r_tempofree", 0) == 1) {
                // Count-in time in ms is (60 / BPM) * 4000 per count-in unit, only in metronome
                // mode. For example, BPM 120 and count-in 1 give 0.5 * 4000 = 2000 ms, so the
                // tutorial fires after 7050 ms; BPM 90 gives 2666 ms after the cast.
                countInTime = (long) ((60.0f / (float) Status.BPM) * 4000.0f) * getDeviceProperties("r_count_in", 1);
            }
            tutorialRecordStartAfterFiveSecHandler.sendEmptyMessageDelayed(1, countInTime + 5050);
        }
        Utils.firebaseLogNewEvent("record_rec");
        // Settings, BPM and noise controls are locked while recording; cancelRecording re-enables
        // them.
        setEnableButtons(false);
        RECORDING_INIT_FLAG = false;
        recText.setBackgroundResource(R.drawable.rec_status_bg_on);
        startRecording.setVisibility(View.INVISIBLE);
        setEnableSaveButton(false);
        saveRecording.setVisibility(View.VISIBLE);
        cancelRecording.setVisibility(View.VISIBLE);
        // ON_PAUSE resumes from the paused tick. Any other state restarts the ticks and metronome
        // from zero.
        if (StateDesc.recording_state == StateDesc.ON_PAUSE) {
            Status.setPauseTicks((long) elapsed);
        } else {
            initTickAndMetronomeIndex();
        }

        // These flags mark the take as playing; exit() reads RECORDING_PLAY_FLAG to ask for
        // confirmation before discarding it.
        RECORDING_PAUSE_FLAG = false;
        RECORDING_PLAY_FLAG = true;
        noiseFoldPannel.setVisibility(View.VISIBLE);
        noiseControlPannel.setVisibility(View.INVISIBLE);
    }

    /**
     * The guide is shown while "r_show_record_guide_everytime" is 0, which is also the default, so
     * a first-time user always sees it; otherwise recording starts at once.
     */
    public void startRecording(View v) {
        if (getDeviceProperties("r_show_record_guide_everytime", 0) == 0) {
            if (recordGuidMain == null) {
                recordGuidMain = (ConstraintLayout) findViewById(R.id.record_guide_main);
                initRecordGuideView();
            }
            recordGuidMain.setVisibility(View.VISIBLE);
        } else {
            startRecord();
        }
    }

    /**
     * Resets the tick clock and both metronome beep indexes together, so the beeps and the detect
     * view's beat marks restart in step.
     */
    private void initTickAndMetronomeIndex() {
        Status.setTicks(0L);
        Utils.initMetronomeBipIndexZero();
        hummingDetectView.initMetronomeBipIndexZero();
    }

    private void showNotAvailableToast() {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "pop_mix");
        Toast.makeText(this, getString(R.string.info_recording_device_is_busy), Toast.LENGTH_LONG).show();
    }

    public void cancelRecording(View v) {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "record_cncl");
        cancelRecording();
    }

    /**
     * Enables or disables the controls that must not change during a take: the noise panel, the
     * settings icon, the BPM label and the noise icon with its text.
     */
    private void setEnableButtons(boolean available) {
        noiseFoldPannel.setEnabled(available);
        generalSettingsImageView.setEnabled(available);
        currentBpmTextView.setEnabled(available);
        ImageView noiseImg = (ImageView)findViewById(R.id.noise_img);
        TextView noiseText = (TextView) findViewById(R.id.noise_text);
        noiseImg.setEnabled(available);
        noiseText.setEnabled(available);
    }

    public void stopRecording(View v) {
        int secTime = hummingSecTime;
        int timeLimit = -1;
        if(secTime < 5) {
            timeLimit = 5;
        } else if(secTime < 10) {
            timeLimit = 10;
        } else if(secTime < 20) {
            timeLimit = 20;
        } else if(secTime < 30) {
            timeLimit = 30;
        } else if(secTime < 45) {
            timeLimit = 45;
        } else if(secTime < 60) {
            timeLimit = 60;
        } else if(secTime < 90) {
            timeLimit = 90;
        } else if(secTime < 120) {
            timeLimit = 120;
        } else if(secTime < 150) {
            timeLimit = 150;
        } else if(secTime < 180) {
            timeLimit = 180;
        } else if(secTime < 240) {
            timeLimit = 240;
        } else if(secTime < 300) {
            timeLimit = 300;
        }
        if(timeLimit > 0) {
            String limitText = timeLimit + "sec";
        }

        // Stopping by hand also retires tutorial "5", so the save-button hint cannot appear later.
        if(tutoFiveRecordSaveMain != null) {
            Utils.setOffTutorialFlag(this, "5");
            tutoFiveRecordSaveMain.setVisibility(View.INVISIBLE);
        }

        // The stop is posted to hummingStopHandler, which was created on the UI thread in
        // onCreate, so stopRecordTask runs in a later message on that thread rather than inside
        // this click.
        hummingStopHandler.sendEmptyMessage(0);
    }

    /**
     * Static hook that flickers the centre line and redraws the shared detect view.
     */
    public static void setCurrentDetectedHz() {
        hummingDetectView.setFlickerVerticalCenterLineByBpm();
        hummingDetectView.invalidate();
    }


    /**
     * Asks the native engine for the current detection. The amplitude in script[4] is read even
     * when detect fails, and the arrays are then still zero. The result is octave plus half the
     * scale value, e.g. octave 4 and scale 6 give 7.0; with no detection it returns -1.0.
     */
    private static double _getDetectedScale() {
        double[] script = new double[5];
        int[] octave = new int[2];
        double scale = 0;
        int oct = -1;
        if (JNI.detect(script, octave)) {
            scale = script[1];
            oct = octave[1];
        }
        double amplitude = script[4];
        // Scans the ascending table for the first threshold above the amplitude; this bucket
        // drives the environment-noise indicator on the seekbar.
        for (int i = 0; i < threshold_table.length; ++i) {
            if (amplitude < threshold_table[i]) {
                currentThresholdLevel = i;
                break;
            }
        }
        if (maximumIntentsity < amplitude)
            maximumIntentsity = amplitude;
        noiseCustomSeekbar.setCurrentEnvironmentNoise(currentThresholdLevel);

        return oct + scale / 2.0;
    }

    /**
     * Static so it can run without a reference to the activity. Every call pushes the current tick
     * to the native engine and the detected scale to the view; the elapsed-time label changes only
     * while the state is ON_START.
     */
    public static void process() {
        long t = Status.getTicks();
        JNI.updateTick(t);

        if (StateDesc.recording_state == StateDesc.ON_START) {
            elapsed = t - StateDesc.recording_tick_at_recording;
            String elapsedString;
            // The tick difference is whole, so this branch covers any positive value; zero or
            // negative shows "00:00:00". For example, elapsed 75340 gives duration 7534, so 1
            // minute, second (7534 / 100) % 60 = 15 and hundredth 34, shown as "01:15:34".
            if (elapsed >= 0.01f) {
                int duration = (int) (elapsed / 10.0f);
                int dSecond = (duration / 100) % 60;
                int dHundredth = duration % 100;
                int dMin = (duration / 6000) % 60;
                hummingSecTime = dSecond;
                elapsedString = String.format("%02d:%02d:%02d", dMin, dSecond, dHundredth);
            } else {
                elapsedString = "00:00:00";
            }
            recTimeText.setText(elapsedString);
        }
        hummingDetectView.setDetectedScale(t, (float) _getDetectedScale());
    }

    /**
     * Prepares the engine for a new take. In metronome mode with sound enabled in preferences, the
     * toggle follows the headset state; it also reloads the BPM and re-enables exit. The native
     * engine and a fresh AnalysisTask start only if the mic is available; otherwise the user gets
     * a toast and the activity finishes.
     */
    private void recordingOnReady() {
        int metronomeSoundOn = getDeviceProperties("r_metronome_sound", 0);
        if (Status.IS_HEADSET_CONNECTED && metronomeSoundOn == 1 && getDeviceProperties("r_tempofree", 0) == 1) {
            if (newMetronomeSoundOnOff != null && !newMetronomeSoundOnOff.isSelected()) {
                newMetronomeSoundOnOff.callOnClick();
            } else {
                isMetronomeSoundOn = true;
            }
        } else if (!Status.IS_HEADSET_CONNECTED && metronomeSoundOn == 1 && getDeviceProperties("r_tempofree", 0) == 1) {
            if (newMetronomeSoundOnOff != null && newMetronomeSoundOnOff.isSelected()) {
                newMetronomeSoundOnOff.setSelected(false);
            }
            isMetronomeSoundOn = false;
        } else if (Status.IS_HEADSET_CONNECTED && metronomeSoundOn == 0) {
            if (newMetronomeSoundOnOff != null && newMetronomeSoundOnOff.isSelected()) {
                newMetronomeSoundOnOff.setSelected(false);
            }
        }

        Status.BPM = getDeviceProperties("r_bpm", 90);
        if (currentBpmTextView != null) {
            currentBpmTextView.setText(Status.BPM + "");
        }
        if (exitRecordingImageView != null) {
            exitRecordingImageView.setEnabled(true);
        }

        if (!isAvaiableMicCheck)
            isAvaiableMicCheck = Utils.checkMicAvailable();

        if (isAvaiableMicCheck) {
            JNI.start();
            analysis_task = new AnalysisTask();
            analysis_task.start();
            StateDesc.recording_state = StateDesc.IN_FREE;
        } else {
            showNotAvailableToast();
            finish();
        }
    }

    /**
     * Each return to the foreground restarts the engine, because onPause shut it down through
     * stopRecording.
     */
    @Override
    protected void onStart() {
        super.onStart();
        recordingOnReady();
    }

    /**
     * Silences the metronome, resets the UI and shuts down the native engine whenever the screen
     * leaves the foreground; unregistering pairs with the registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isMetronomeSoundOn = false;
        stopRecording();
        unregisterReceiver(headsetConnectionReceiver);
    }

    /**
     * The headset receiver is registered on every resume. Because the headset-plug broadcast is
     * sticky, the last state is delivered right after registration. The tempo mode and native
     * quantization and key settings are then reapplied from preferences, with "r_tempofree"
     * defaulting to 0, which is free mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(headsetConnectionReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (getDeviceProperties("r_show_record_view_everytime", 0) == 1) {
            if (bpmModePannel != null)
                bpmModePannel.setVisibility(View.INVISIBLE);
        }
        setBpmFreeMode(getDeviceProperties("r_tempofree", 0) == 0);
        JNI.setNoteQuantization(getDeviceProperties("r_quantization", 1) == 0 ? 8 : 16);
        JNI.setKeyDiatonic(getDeviceProperties("r_diatonic", 1));

    }

    /**
     * Pending tutorial messages are removed first so the handler cannot run tutorial() on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(tutorialRecordStartAfterFiveSecHandler != null) {
            tutorialRecordStartAfterFiveSecHandler.removeCallbacksAndMessages(null);
        }
        maximumIntentsity = 0.0;
        isMetronomeSoundOn = false;
        // Recording state is forced to ON_STOP after the shutdown.
        stopRecording();
        StateDesc.recording_state = StateDesc.ON_STOP;
        super.onDestroy();
    }

    private void timmingBarStop() {
        RECORDING_PLAY_FLAG = false;
    }


    /**
     * Returns the screen to its ready state. It cancels the pending save tutorial, unlocks the
     * controls, shows the start button, clears the timer and rebuilds the timing bar. The offset
     * is 0 in free mode or minus the count-in otherwise, and the state ends as IN_FREE.
     */
    private void cancelRecording() {
        if(tutorialRecordStartAfterFiveSecHandler != null) {
            tutorialRecordStartAfterFiveSecHandler.removeCallbacksAndMessages(null);
        }
        if(tutoFiveRecordSaveMain != null) {
            Utils.setOffTutorialFlag(this, "5");
            tutoFiveRecordSaveMain.setVisibility(View.INVISIBLE);
        }
        setEnableButtons(true);
        RECORDING_INIT_FLAG = true;
        recText.setBackgroundResource(R.drawable.rec_status_bg_off);
        startRecording.setVisibility(View.VISIBLE);
        saveRecording.setVisibility(View.INVISIBLE);
        cancelRecording.setVisibility(View.INVISIBLE);

        recTimeText.setText("00:00:00");
        RECORDING_PAUSE_FLAG = false;
        RECORDING_PLAY_FLAG = false;
        elapsed = 0;
        hummingDetectView.resetHummingDetectedLine();
        hummingDetectView.initTimmingBarViews(isBpmFreeMode ? 0 : -getDeviceProperties("r_count_in", 1));
        initTickAndMetronomeIndex();
        timmingBarStop();
        StateDesc.recording_tick_at_recording = 0;
        StateDesc.recording_state = StateDesc.IN_FREE;
    }

    /**
     * Resets the UI before stopping the analysis task and shutting down the native engine. Any
     * exception, including one from a null analysis_task when recordingOnReady never created it,
     * is logged, and the remaining calls in the try are then skipped.
     */
    private void stopRecording() {
        try {
            cancelRecording();
            analysis_task.stop();
            JNI.stop();
            JNI.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the pitch and duration list that StopRecordingTask passes to insertHummingSong; it is
     * cleared again after a save.
     */
    public void setPitchAndDurationList(ArrayList<PitchAndDuration> hummingPitchAndDurationList) {
        this.hummingPitchAndDurationList = hummingPitchAndDurationList;

    }

    public void setHummingKeysignature(int hummingKeysignature) {
        this.hummingKeysignature = hummingKeysignature;
    }

    /**
     * Each of these two setters can end StopRecordingTask's wait loop; their combination selects
     * the outcome in onPostExecute.
     */
    public void setSetDrawElements(boolean setDrawElements) {
        isSetDrawElements = setDrawElements;
    }

    public void setFinishPndSet(boolean finishPndSet) {
        isFinishPndSet = finishPndSet;
    }

    /**
     * Uses the seekbar level when the progress is inside the table and the peak intensity does not
     * exceed that entry, and uses 0 otherwise; the result is true for levels below 20. For
     * example, progress 10 with peak 100000 (at most 120000) gives level 10, so true.
     */
    private boolean isVoiceLouderThanNoiseGate() {
        int progress = noiseCustomSeekbar.getProgress();
        int currentLevel = progress < threshold_table.length && maximumIntentsity <= threshold_table[noiseCustomSeekbar.getProgress()] ? noiseCustomSeekbar.getProgress() : 0;
        return currentLevel < 20;
    }

    /**
     * Swaps the folded bar for the full noise panel with a slide animation, and shows tutorial "4"
     * at the fold handle while that tutorial is still pending.
     */
    public void unfoldNoisePannel(View v) {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "record_nf");
        noiseFoldPannel.setVisibility(View.INVISIBLE);
        noiseControlPannel.setVisibility(View.VISIBLE);
        Animation bottomUp = AnimationUtils.loadAnimation(this,
                R.anim.new_content_y_out);
        noiseControlPannel.startAnimation(bottomUp);
        if(Utils.getTutorialFlag(this, "4")) {
            ConstraintLayout tutorialMain = (ConstraintLayout) findViewById(R.id.tutorial_main);
            ImageView foldImg = (ImageView) findViewById(R.id.fold_img);
            int[] location = new int[2];
            foldImg.getLocationInWindow(location);
            tutorialArrowPopup(tutorialMain, TutorialArrowPosition.BOTTOM, foldImg.getX(), location[1], foldImg.getWidth(), foldImg.getHeight(), getString(R.string.tuto_fourth_1), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.setOffTutorialFlag(RecordingHummingActivity.this, "4");
                    tutorialMain.setVisibility(View.INVISIBLE);
                }
            }, 4, 1100);
        }

    }

    /**
     * Reverse of unfoldNoisePannel; the panel is hidden after its slide-in animation starts.
     */
    public void foldNoisePannel(View v) {
        noiseFoldPannel.setVisibility(View.VISIBLE);
        Animation bottomUp = AnimationUtils.loadAnimation(this,
                R.anim.new_content_y_in);
        noiseControlPannel.startAnimation(bottomUp);
        noiseControlPannel.setVisibility(View.INVISIBLE);
    }

    /**
     * Counts takes in the "expert_event_popup" preferences. "record_count_first" is true while
     * fewer than three were counted before this call (counts 0, 1 and 2), and "show" is reset to
     * false each time.
     */
    private void setExpertCount() {
        SharedPreferences sp = getSharedPreferences("expert_event_popup", MODE_PRIVATE);
        int recordingCount = sp.getInt("record_count", 0);
        SharedPreferences.Editor editor = sp.edit();
        if (recordingCount < 3) {
            editor.putBoolean("record_count_first", true);
        } else {
            editor.putBoolean("record_count_first", false);
        }
        editor.putInt("record_count", recordingCount + 1);
        editor.putBoolean("show", false);
        editor.apply();
    }

    /**
     * The stop dialog is dismissed before the toast and finish(), so no dialog is left open when
     * the activity ends.
     */
    private void failedToRecord() {
        dismissStopProgressDialog();
        Toast.makeText(this, getString(R.string.failed_recording), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Turns the recognised notes into a saved song. It encodes every note into a hex string, fills
     * the score arrays, sets fixed song metadata, measures the rendered MIDI length and stores the
     * song. It then clears the stored results and opens GMSActivity.
     */
    public void insertHummingSong(int keySignature, ArrayList<PitchAndDuration> pitchAndDurationArrayList) {
        String pndStringBuilder = "";
        int pitches[] = new int[pitchAndDurationArrayList.size()];
        int durations[] = new int[pitchAndDurationArrayList.size()];
        int genres[] = new int[pitchAndDurationArrayList.size()];
        try {
            int elementCount = 0;
            for (PitchAndDuration pitchAndDuration : pitchAndDurationArrayList) {
                // Each note becomes "0x" + hex((duration / 30) << 8 | pitch), with division done
                // before the shift. For example, duration 480 and pitch 60 give (16 << 8) | 60 =
                // 4156, i.e. "0x103c". Entries are concatenated with no separator, and zero-length
                // notes are kept here.
                pndStringBuilder += "0x" + Integer.toHexString((pitchAndDuration.getDuration() / 30 << 8) | pitchAndDuration.getPitch());
                // Only notes with a positive duration enter the score arrays. The arrays are sized
                // to the whole list, so any slots left after skipped notes stay 0.
                if (pitchAndDuration.getDuration() > 0) {
                    pitches[elementCount] = pitchAndDuration.getPitch();
                    durations[elementCount] = pitchAndDuration.getDuration();
                    genres[elementCount] = 0;
                    elementCount++;
                }
            }
            // The song is stored as 4/4, melody genre, with the measured BPM and alternative
            // number 0.
            insertSongDao.setKeySignature(keySignature);
            insertSongDao.setTsLower(4);
            insertSongDao.setTsUpper(4);
            insertSongDao.setGenreCode(GenreEnum.MELODY.getGenreIndex());
            insertSongDao.setBpm(Status.BPM_MEASURED);
            insertSongDao.setAlternativeNumber(0);
            insertSongDao.setpNdNannexString(pndStringBuilder);
            // The MIDI is rendered to a temporary file only to read its duration with
            // MediaMetadataRetriever; the file is then deleted. The real-time play length is that
            // duration plus 999. If no file is returned, the play time is left unset.
            byte[] cacheMidiData = JNI.getMidi(Status.BPM_MEASURED, GenreEnum.MELODY.toString(), keySignature, insertSongDao.getAlternativeNumber(), insertSongDao.getGetChordIds(), new int[]{}, new int[]{});
            File cacheMidiFile = Utils.getMidiFile(getFilesDir().getPath(), Utils.getSaveFileName(), cacheMidiData);
            if (cacheMidiFile != null) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                FileInputStream fis = new FileInputStream(cacheMidiFile);
                mmr.setDataSource(fis.getFD());
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                int midiDuration = Integer.parseInt(duration);
                Utils.deleteMidiFile(cacheMidiFile);
                insertSongDao.setMidiRealTimePlayTime(midiDuration + 999);
                insertSongDao.setPlayTime(Utils.getPlayTime(midiDuration));
            }
        } catch (IOException e) {
            e.printStackTrace();
            insertSongDao.setPlayTime(hummingSecTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            insertSongDao.setPlayTime(hummingSecTime);
        }

        String userName = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_name", null);
        insertSongDao.setSongWriter(userName);
        String chordString = "";
        // Chord ids are encoded the same way as the notes: consecutive "0x" hex values with no
        // separator.
        for (int as = 0; as < insertSongDao.getGetChordIds().length; as++) {
            chordString += "0x" + Integer.toHexString(insertSongDao.getGetChordIds()[as]);
        }
        insertSongDao.setChordString(chordString);
        CurrentSongDaoManager.setInit(insertSongDao, pitches, durations, genres, userName, "rec");
        // Clearing these makes a later StopRecordingTask unable to save the same result twice,
        // since it requires a key signature of 0 or more and a non-null list.
        hummingKeysignature = -1;
        hummingPitchAndDurationList = null;
        dismissStopProgressDialog();
        insertSongDao.setRegdateValue(System.currentTimeMillis());
        AlbumManager.insertNewSong(insertSongDao.getAid(), insertSongDao, this);
        startAIOActivity();

    }

    /**
     * Safe to call when no stop has run yet; the task field is null then and nothing happens.
     */
    private void dismissStopProgressDialog() {
        if (stopRecordingTask != null) {
            stopRecordingTask.dismissProgressDialog();
        }
    }

    /**
     * Opens the next screen and finishes, so Back does not return to the recording screen.
     */
    private void startAIOActivity() {
        Intent newIntent = new Intent(this, GMSActivity.class);
        startActivity(newIntent);
        finish();
    }

    /**
     * In free mode the saved count-in is written back first. A take in progress needs confirmation
     * before leaving; either way the interstitial is shown when one exists, and otherwise the
     * activity finishes.
     */
    public void exit(View v) {
        if(isBpmFreeMode) {
            setDeviceProperties("r_count_in", originalCountInSave);
        }
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "record_exit");
        if (RECORDING_PLAY_FLAG) {
            DialogRunIf dialogRunIf = new DialogRunIf() {
                @Override
                public void runMethod() {
                    Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "record_rec_exit");
                    if (interstitalCommon != null) {
                        interstitalCommon.showAd();
                    } else {
                        finish();
                    }
                }
            };
            Utils.getDialogWithOkCancel(this, getString(R.string.exit), getString(R.string.recording_exit_without_save),getString(R.string.exit), getString(R.string.cancel), dialogRunIf);
        } else {
            if (interstitalCommon != null) {
                interstitalCommon.showAd();
            } else {
                finish();
            }
        }
    }

    /**
     * Back is ignored while a tutorial overlay is visible. An open noise panel is folded first,
     * and otherwise the exit flow runs.
     */
    @Override
    public void onBackPressed() {
        ConstraintLayout tmp = (ConstraintLayout) findViewById(R.id.tutorial_main);
        if (tmp == null || !tmp.isShown()) {
            if (noiseControlPannel != null && noiseControlPannel.isShown()) {
                foldNoisePannel(null);
            } else {
                exit(null);
            }
        }

    }

    /**
     * currentSelectedMetronomeMode holds one of these values and selects the branch in the
     * picker's Cancel and Done handlers; the BPM popup sets it to BPM.
     */
    private enum MetronomeEnum {
        SOUND, BPM, TIMESIGNATURE, COUNT_IN, MIC_SENSITIVITY, QUANTIZATION, KEY_DIATONIC
    }

    /**
     * Reacts to the "state" extra of the headset-plug broadcast, 0 for unplugged and 1 for
     * plugged. Only changes from the stored Status.IS_HEADSET_CONNECTED take effect, so a repeated
     * state is ignored. The metronome toggle is adjusted only in metronome mode with
     * "r_metronome_sound" 1.
     */
    class HeadsetConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                int isFreeMode = getDeviceProperties("r_tempofree", 0);
                int metronomeSoundOnOfDeviceProperty = getDeviceProperties("r_metronome_sound", 0);
                int headsetIntent = intent.getIntExtra("state", 0);
                if (Status.IS_HEADSET_CONNECTED && headsetIntent == 0) {
                    Status.IS_HEADSET_CONNECTED = false;
                    if (isFreeMode == 1 && metronomeSoundOnOfDeviceProperty == 1) {
                        // The toast helper already deselects the toggle, so the following else-if
                        // branch runs and clears the flag. The preference is left on, so a later
                        // plug-in turns the sound back on.
                        showToastInputEarPhone();
                        if(newMetronomeSoundOnOff != null && newMetronomeSoundOnOff.isSelected()) {
                            newMetronomeSoundOnOff.callOnClick();
                        } else if(newMetronomeSoundOnOff != null && !newMetronomeSoundOnOff.isSelected()){
                            isMetronomeSoundOn = false;
                        }

                    }
                } else if (!Status.IS_HEADSET_CONNECTED && headsetIntent == 1) {
                    Status.IS_HEADSET_CONNECTED = true;
                    if (isFreeMode == 1 && metronomeSoundOnOfDeviceProperty == 1) {
                        // The connected flag was set just above, so clicking the toggle passes its
                        // headset check and turns the sound on.
                        if (newMetronomeSoundOnOff != null && !newMetronomeSoundOnOff.isSelected()) {
                            newMetronomeSoundOnOff.callOnClick();
                        }  else if (newMetronomeSoundOnOff != null && newMetronomeSoundOnOff.isSelected()) {
                            isMetronomeSoundOn = true;
                        }
                    }
                }
            }
        }
    }

    public void fakeClick(View v) {

    }

    /**
     * Routes delayed or posted work back to the activity: message 0 stops recording and message 1
     * shows the save tutorial; other codes are ignored. The WeakReference means nothing happens
     * once the activity has been collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<RecordingHummingActivity> mActivity;

        private MyHandler(RecordingHummingActivity activity) {
            mActivity = new WeakReference<RecordingHummingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordingHummingActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.stopRecordTask();
                        break;
                    case 1:
                        activity.tutorial();
                        break;
                }
            }
        }
    }

    /**
     * Supplies the three pages of the recording guide; page i shows sliderImagesId[i] with
     * sliderStrings[i], so both arrays must stay the same length. The strings are read from the
     * outer activity when the adapter is constructed.
     */
    public class RecordGuideViewPager extends PagerAdapter {

        private int[] sliderImagesId = new int[]{
                R.drawable.popup_humon_guide_a,
                R.drawable.popup_humon_guide_b,
                R.drawable.popup_humon_guide_c,
        };

        private String[] sliderStrings = new String[]{
                getString(R.string.record_guide_1),
                getString(R.string.record_guide_2),
                getString(R.string.record_guide_3)
        };

        Context mContext;
        RecordGuideViewPager(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return sliderImagesId.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Inflates and sizes a fresh page for each position, renders the description as HTML, and
         * adds an extra line only on the last page. The returned view is also the key object,
         * which is why isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
            View v = layoutInflater.inflate(R.layout.record_guide_items, null);
            setResizeText(v, R.id.desc1, 62.0f);
            setResizeText(v, R.id.desc2, 40.0f);
            setTextViewHeightMargin(v, R.id.desc1_top_margin, 157);
            setTextViewHeightMargin(v, R.id.desc2_top_margin, 34);
            setTextViewWidthMargin(v, R.id.record_guide_img_inner_area, 805);
            setTextViewHeightMargin(v, R.id.record_guide_img_inner_area, 525);
            ImageView guideImage = (ImageView) v.findViewById(R.id.record_guide_img);
            guideImage.setImageResource(sliderImagesId[position]);
            TextView guideTextView = (TextView) v.findViewById(R.id.desc1);
            guideTextView.setText(Html.fromHtml(sliderStrings[position]));
            guideTextView.setLineSpacing(0.0f, 1.3f);

            if(position == sliderImagesId.length - 1) {
                TextView guide2TextView = (TextView) v.findViewById(R.id.desc2);
                guide2TextView.setText(getString(R.string.record_guide_4));
            }
            container.addView(v);
            return v;
        }

        /**
         * Removes the page view returned by instantiateItem, which the pager passes back as the
         * key object.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
