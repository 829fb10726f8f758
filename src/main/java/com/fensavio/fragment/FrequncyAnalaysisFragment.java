/*
 * Shows live pitch on an analysis view and turns a recorded humming into a saved music score.
 * onCreateView prepares app files, wires controls that belong to the host MainActivity, starts the
 * native engine through JNI, loads the two metronome beat sounds and starts the AnalysisTask. The
 * record button starts native recording. The stop button posts to a handler, which runs
 * StopRecordingTask to fetch the detected pitches and durations. saveHumming then stores them as a
 * score under the first free "My song N" title and opens it. Recording state, tempo and metronome
 * flags are shared through the static fields of StateDesc and Status, and the tempo and metronome
 * choice are saved and restored through DBManager.
 */
package com.fensavio.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.analysis.AnalysisTask;
import com.fensavio.analysis.AnalysisView;
import com.fensavio.analysis.JNI;
import com.fensavio.analysis.SmUtils;
import com.fensavio.analysis.StateDesc;
import com.fensavio.analysis.Status;
import com.fensavio.db.DBManager;
import com.fensavio.main.HummingListMainActivity;
import com.fensavio.main.MainActivity;
import com.fensavio.main.R;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 1. show realtime pitch on graph
 * 2. record humming and save it as a music score
 */
public class FrequncyAnalaysisFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one cached result; once true, onCreateView
     * does not probe the microphone again.
     */
    private static boolean is_mic_available = false;
    /**
     * Index of the metronome light that is lit now; -1 means none is lit, and
     * getMetronomeLineInstance maps it to null.
     */
    private int current_metronome_tick = -1;

    public Context mContext;
    private MainActivity mainActivity;
    String muc_dir, muc_dir_record, muc_dir_sf2;

    // pitch visualization
    AnalysisTask analysis_task;
    AnalysisView analysis_view;
    private RelativeLayout relativeLayout;
    private Bundle mSavedInstanceState;
    private boolean isSetBpmPannelShown;
    private Handler hummingStopHandler;

    //recording buttons
    public View imageViewRecordingStart;
    public View imageViewRecordingStop;
    public TextView elaspedTime;
    public View imageViewHummingList;
    public View imageViewRecordingCancel;
    private Switch switchMetronome;
    private SeekBar seekbarBpmForHumming;
    public View imageViewMetronomeSetting;

    //layout for metronome setting
    public View metronomeSettingLayout;

    public View metronomeSettingViewDimming;

    private Toast _toastInstForEarphone = null;

    /**
     * Screen size in pixels, read in onCreateView and used to place toasts.
     */
    private int deviceDisplayWidth;
    private int deviceDisplayHeight;

    /**
     * Holds the wall-clock time when recording was started; StopRecordingTask then overwrites it
     * with the elapsed milliseconds.
     */
    private long endTimeOfRecordingStop = 0;

    /**
     * Carries the native result from StopRecordingTask.onPreExecute to onPostExecute; it is set
     * back to null only after a successful save.
     */
    private PitchAndDuration[] pitchAndDurations = null;

    /**
     * Row id written by saveHumming; it stays -1 when nothing was saved.
     */
    private long savedDBId = -1;

    /**
     * Probes the microphone by preparing and starting a throwaway recorder that writes to
     * /dev/null; a failed prepare (IOException) or start (RuntimeException) counts as unavailable.
     */
    private boolean checkMicAvailable() {
        boolean result = true;
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setOutputFile("/dev/null");
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        try {
            recorder.prepare();
            try {
                recorder.start();
            } catch (RuntimeException e) {
                result = false;
            }
        } catch (IOException e) {
            result = false;
        }
        // The recorder is reset and released on both the success and failure paths, so the probe
        // never keeps the microphone.
        recorder.reset();
        recorder.release();
        return result;
    }

    /**
     * Maps a beat index 0 to 3 onto one of the four metronome lights of the host activity; any
     * other index, including -1, gives null.
     */
    private View getMetronomeLineInstance(int idx) {
        View v = null;
        switch (idx) {
            case 0:
                v = mainActivity.whiteMetronomeLight1;
                break;
            case 1:
                v = mainActivity.whiteMetronomeLight2;
                break;
            case 2:
                v = mainActivity.whiteMetronomeLight3;
                break;
            case 3:
                v = mainActivity.whiteMetronomeLight4;
                break;
        }
        return v;
    }

    public void resetMetronomeTick() {
        current_metronome_tick = -1;
        // Walks TIME_SIGNATURE_BEATS indices, and any index above 3 yields null and is skipped, so
        // with 6 beats only the four existing lights are turned off.
        for (int i = 0; i < Status.TIME_SIGNATURE_BEATS; i++) {
            View metronomeCurrentTickView = getMetronomeLineInstance(i);
            if(null != metronomeCurrentTickView) {
                metronomeCurrentTickView.setBackgroundColor(getResources().getColor(R.color.humming_tab_metronome_line_off));
            }
        }
    }

    /**
     * Lights the light for beat idx and turns off the light lit before. Nothing changes when the
     * beat is the same, or when the index has no light.
     */
    public void setMetronomeTick(int idx) {
        if(Status.TIME_SIGNATURE_BEATS == 6) {
            // With six beats the index folds onto three lights: beats 0 to 5 map to 0, 1, 2, 0, 1,
            // 2, so beat 4 lights light 1.
            idx %= 3;
        }

        if(idx != current_metronome_tick) {
            View metronomePrevTickView = getMetronomeLineInstance(current_metronome_tick);
            View metronomeCurrentTickView = getMetronomeLineInstance(idx);

            if(null != metronomeCurrentTickView) {
                // After a reset the previous index is -1 and maps to null, so the first tick only
                // turns a light on.
                if(null != metronomePrevTickView) {
                    metronomePrevTickView.setBackgroundColor(getResources().getColor(R.color.humming_tab_metronome_line_off));
                }
                metronomeCurrentTickView.setBackgroundColor(getResources().getColor(R.color.humming_tab_metronome_line_on));
                current_metronome_tick = idx;
            }


        }
    }

    /**
     * Applies one metronome setting to the switch, the shared Status flag, the lights, the tempo
     * views and the metronome button image.
     */
    public void setMetronomeOnOff(boolean value) {
        assert(null != relativeLayout);
        assert(null != switchMetronome);
        assert(null != imageViewMetronomeSetting);

        // In onCreateView this first runs before the switch listener is attached, so restoring the
        // saved value logs no analytics event and shows no earphone toast.
        switchMetronome.setChecked(value);

        Status.USE_METRONOME = value;

        resetMetronomeTick();

        //display layout for metronome
        mainActivity.setVisibilityViewsInTempoLayout(value ? View.VISIBLE : View.INVISIBLE);
        imageViewMetronomeSetting.setBackgroundResource(value?R.drawable.btn_metronome_nd_p:R.drawable.btn_metronome_selector);
    }

    /**
     * Only makes the recording-time display visible; the start flag is not read.
     */
    public void setRecordingStartStop(boolean start) {
        TextView layoutOfRecordingTime = mainActivity.recordingTimeDisplay;
        layoutOfRecordingTime.setVisibility(View.VISIBLE);
    }

    public void showGuideToast() {
        // The guide toast appears only once the "read_yes" flag in the "last_update" preferences
        // is true.
        boolean isReadUpdateNotice = getContext().getSharedPreferences("last_update", Context.MODE_PRIVATE).getBoolean("read_yes", false);
        if(isReadUpdateNotice) {
            DisplayMetrics displayMetrics = mainActivity.getApplicationContext().getResources().getDisplayMetrics();
            int deviceDisplayHeight = displayMetrics.heightPixels;
            LayoutInflater inflater = mainActivity.getLayoutInflater();

            Toast toast = Utils.showToast(mainActivity.getApplicationContext(), deviceDisplayHeight, inflater, mainActivity.getResources().getString(R.string.info_press_record_button));
            toast.show();
        }
    }

    public void showNotAvailableToast() {
        // Places the toast by where the bottom bar starts on screen: for example, a bar top at
        // 1800 px on a 2000 px tall screen gives yf = 0.9.
        int[] location = new int[2];
        mainActivity.mainActivityLayoutBottom.getLocationOnScreen(location);
        float yf = 1.0f * location[1] / deviceDisplayHeight;

        Utils.showToastNd(getContext(), yf, getLayoutInflater(null), getContext().getResources().getString(R.string.info_recording_device_is_busy).toString(), Toast.LENGTH_LONG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved tempo. A value outside BPM_MIN..BPM_MAX is replaced by the current
        // Status.BPM, not by the nearer bound.
        DBManager dbManager = new DBManager(getContext());
        int bpm = dbManager.getSavedBpmFromUserProperties();

        if(bpm < Status.BPM_MIN) bpm  = Status.BPM;
        if(bpm > Status.BPM_MAX) bpm = Status.BPM;

        Status.BPM = bpm;
    }

    /**
     * onCreateView sets up the UI and starts the pitch analysis.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();

        // Created on the UI thread, so it is tied to that looper, and StopRecordingTask is always
        // built and executed from the main thread. Message 0 is the only one it acts on.
        hummingStopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch(msg.what) {
                    case 0:
                        FrequncyAnalaysisFragment.StopRecordingTask stopRecordingTask = new FrequncyAnalaysisFragment.StopRecordingTask();
                        stopRecordingTask.execute();

                        break;
                    default:
                        break;
                }
            }
        };

        mSavedInstanceState = savedInstanceState;
        mContext = inflater.getContext();

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        deviceDisplayWidth = displayMetrics.widthPixels;
        deviceDisplayHeight = displayMetrics.heightPixels;

        // Probes the microphone only while no earlier probe has succeeded.
        if (!is_mic_available) {
            is_mic_available = checkMicAvailable();
        }

        // keep screen on
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SmUtils.initFx(mContext);

        relativeLayout = (RelativeLayout)inflater.inflate(R.layout.frequency_analaysis_fragment, container, false);
        Utils.setGlobalFont(mContext, relativeLayout);

        // initialize directory
        muc_dir = mContext.getFilesDir().getPath();
        // Recordings and sound fonts live under the app's private files directory; mkdirs runs
        // only when a folder is missing.
        muc_dir_record = muc_dir + "/record";
        File dir_record = new File(muc_dir_record);
        if (!dir_record.exists()) {
            dir_record.mkdirs();
        }

        muc_dir_sf2 = muc_dir + "/sf2";
        File dir_sf2 = new File(muc_dir_sf2);
        if (!dir_sf2.exists()) {
            dir_sf2.mkdirs();
        }

        File fhumon = new File(muc_dir_sf2 + "/HumOn.sf2");
        // The sound font is copied from assets only on first run, while the model parameters below
        // are copied again on every view creation.
        if(!fhumon.isFile()) {
            SmUtils.copyAssets(mContext, "sound_fonts/HumOn.sf2", muc_dir_sf2 + "/HumOn.sf2");
        }

        SmUtils.copyAssets(mContext, "hmm_model_parameters.cv", muc_dir + "/hmm_model_parameters.cv");

        try {
            // The plug-in folder is deleted and copied afresh from assets each time; any failure
            // is only logged, and setup goes on.
            Utils.removeDir(muc_dir +"/plug-in/");
            SmUtils.copyDirectoryInAssets(mContext, "plug-in", muc_dir);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If there is no host activity, the process is ended here, because every control below is
        // taken from it.
        if(null == mainActivity) {
            System.exit(0);
        }

        // These buttons belong to the host activity's layout, not to this fragment's view; the
        // fragment only attaches listeners to them.
        imageViewRecordingStart = mainActivity.recording;
        imageViewRecordingStop = mainActivity.recordingStop;
        imageViewRecordingCancel = mainActivity.recordingCancel;
        imageViewHummingList = mainActivity.hummingList;
        imageViewMetronomeSetting = mainActivity.metronomeSetting;

        metronomeSettingLayout = mainActivity.metronomeNavigatePopup;
        metronomeSettingViewDimming = mainActivity.popupDim1;

        imageViewRecordingStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An open metronome popup is closed first, by clicking the dimming view, whose
                // handler toggles the popup.
                if (metronomeSettingLayout.isShown()) {
                    metronomeSettingViewDimming.callOnClick();
                }

                // Stores the start time; StopRecordingTask later turns it into the recording
                // length.
                endTimeOfRecordingStop = System.currentTimeMillis();
                Utils.setScreenForGA(getActivity().getApplication(), "1.Record_Play");
                if (!is_mic_available) {
                    is_mic_available = checkMicAvailable();
                    // When the microphone has just become free, the native engine is restarted,
                    // stop and then start, so that it captures again.
                    if (is_mic_available) {
                        JNI.stop();
                        JNI.start();

                    }
                }

                if (!is_mic_available) { // show toast if mic is not available
                    showNotAvailableToast();
                } else { //mic is available
                    DBManager dbManager = new DBManager(getContext());
                    int currentCountOfTotallMusicScore = dbManager.getCountOfSaveScoreInformation();
                    // Recording is refused, and a toast asks the user to delete scores, once 15 or
                    // more scores are saved.
                    if (15 <= currentCountOfTotallMusicScore) {
                        LayoutInflater inflater = getLayoutInflater(null);

                        Utils.showToast(getContext(), deviceDisplayHeight, inflater, getContext().getResources().getString(R.string.info_delete_musicscore_list).toString());
                    } else if (JNI.startRecording()) {
                        StateDesc.recording_state = StateDesc.ON_READY;

                        // Tempo is locked while recording, so the value used at stop is the one
                        // set before the start.
                        seekbarBpmForHumming.setEnabled(false);

                        imageViewRecordingStart.setVisibility(View.INVISIBLE);
                        imageViewHummingList.setVisibility(View.INVISIBLE);
                        imageViewMetronomeSetting.setVisibility(View.INVISIBLE);
                        setSettingsTextViewVisible(View.INVISIBLE);

                        // Stop is shown but disabled here, and cancel is shown beside it.
                        imageViewRecordingStop.setEnabled(false);
                        imageViewRecordingStop.setVisibility(View.VISIBLE);
                        imageViewRecordingCancel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        imageViewRecordingCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.setScreenForGA(getActivity().getApplication(), "1.Record_Cancel");

                // The native recorder is stopped only in IN_START. In every case the UI goes back
                // to idle state IN_FREE.
                if (StateDesc.recording_state == StateDesc.IN_START) {
                    JNI.stopRecording();
                }

                StateDesc.recording_state = StateDesc.IN_FREE;
                // Undoes every change made by the record button: tempo unlocked, stop and cancel
                // hidden, and the idle controls shown again.
                seekbarBpmForHumming.setEnabled(true);

                imageViewRecordingStop.setVisibility(View.INVISIBLE);
                imageViewRecordingCancel.setVisibility(View.INVISIBLE);

                imageViewRecordingStart.setVisibility(View.VISIBLE);
                imageViewHummingList.setVisibility(View.VISIBLE);
                imageViewMetronomeSetting.setVisibility(View.VISIBLE);
                setSettingsTextViewVisible(View.VISIBLE);

                setRecordingStartStop(false);
            }
        });

        imageViewRecordingStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping goes through the handler, which runs StopRecordingTask, and does not
                // run inline in the click.
                hummingStopHandler.sendEmptyMessage(0);
            }
        });

        /**
         *  metronome on/off switch
         */
        switchMetronome = mainActivity.metronomeOnOff;
        DBManager dbmanager = new DBManager(getContext());
        // Restores the saved switch state, which is stored as 1 for on and 0 for off.
        setMetronomeOnOff(dbmanager.getSavedMetronomeOnOff()==1);
        switchMetronome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setScreenForGA(getActivity().getApplication(), "1-5.Metronome_" + (isChecked?"On":"Off"));
                setMetronomeOnOff(isChecked);

                // Turning the metronome on shows an earphone hint; the toast is kept so that
                // turning it off can cancel it early.
                if(isChecked) {
                    _toastInstForEarphone = Utils.showToastNd(getContext(), 0.40f, getLayoutInflater(null), getContext().getResources().getString(R.string.info_wear_earset).toString(), Toast.LENGTH_SHORT);
                } else {
                    if(null != _toastInstForEarphone) {
                        _toastInstForEarphone.cancel();
                    }
                }
            }
        });
        /**
         * BPM SeekBar
         */
        seekbarBpmForHumming = mainActivity.seekBarBpm;
        seekbarBpmForHumming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView thumbText = mainActivity.bpmCurrentValue;

                // The seek bar runs from 0 to BPM_MAX - BPM_MIN, so progress p shows as p +
                // BPM_MIN, and progress 0 is BPM_MIN.
                thumbText.setText(String.valueOf(progress + Status.BPM_MIN));

                // Centres the value label over the thumb. With a width of 600, a thumb offset of
                // 20 and progress at half the maximum: the offset is 30, x_offset = (600 - 60) *
                // 0.5 = 270, and the label x is the bar x + 300 minus half the label width.
                int progress_line_x_offset = (int) ((float) seekBar.getThumbOffset() * 1.5f); //thumb
                int x_offset = (seekBar.getWidth() - progress_line_x_offset * 2) * progress / seekBar.getMax();
                thumbText.setX(seekBar.getX() + progress_line_x_offset + x_offset - (int) ((float) thumbText.getWidth()) / 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Status.BPM is committed only when the drag ends; while dragging, only the label
                // changes.
                Status.BPM = seekBar.getProgress() + Status.BPM_MIN;
                TextView textBpm = mainActivity.tempoDisplay;
                textBpm.setText(String.valueOf(Status.BPM));

                Utils.setScreenForGA(getActivity().getApplication(), "1-5.Metronome_BPM");
            }
        });

        // Clamps the tempo into range before it becomes seek bar progress, so the progress always
        // lies within 0..max.
        if(Status.BPM < Status.BPM_MIN) Status.BPM = Status.BPM_MIN;
        if(Status.BPM > Status.BPM_MAX) Status.BPM = Status.BPM_MAX;

        // The maximum is set before the progress, so the progress is checked against the right
        // range.
        seekbarBpmForHumming.setMax(Status.BPM_MAX - Status.BPM_MIN);
        seekbarBpmForHumming.setProgress(Status.BPM - Status.BPM_MIN);

        TextView textBpm = mainActivity.tempoDisplay;
        textBpm.setText(String.valueOf(Status.BPM));

        textBpm = mainActivity.bpmMin;
        textBpm.setText(String.valueOf(Status.BPM_MIN));
        textBpm = mainActivity.bpmMax;
        textBpm.setText(String.valueOf(Status.BPM_MAX));

        // BPM arrow buttons
        ImageView imageViewBpmForHummingMinus = mainActivity.bpmLeftArrow;

        imageViewBpmForHummingMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SeekBar clamps the progress to 0..max, so pressing minus at BPM_MIN leaves the
                // tempo at BPM_MIN, and plus at BPM_MAX likewise.
                seekbarBpmForHumming.setProgress(seekbarBpmForHumming.getProgress() - 1);
                Status.BPM = seekbarBpmForHumming.getProgress() + Status.BPM_MIN;
                TextView textBpm = mainActivity.tempoDisplay;
                textBpm.setText(String.valueOf(Status.BPM));
            }
        });

        ImageView imageViewBpmForHummingPlus = mainActivity.bpmRightArrow;
        imageViewBpmForHummingPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekbarBpmForHumming.setProgress(seekbarBpmForHumming.getProgress() + 1);
                Status.BPM = seekbarBpmForHumming.getProgress() + Status.BPM_MIN;
                TextView textBpm = mainActivity.tempoDisplay;
                textBpm.setText(String.valueOf(Status.BPM));
            }
        });

        elaspedTime = mainActivity.recordingTimeDisplay;
        elaspedTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the elapsed-time display is held down, the intensity threshold is on;
                // releasing turns it off. Returning true consumes the touch, so the display gets
                // the whole gesture.
                int eventAction = event.getAction();
                if (eventAction == MotionEvent.ACTION_DOWN) {
                    Status.USE_INTENSITY_THRESHOLD = true;
                } else if (eventAction == MotionEvent.ACTION_UP) {
                    Status.USE_INTENSITY_THRESHOLD = false;
                }

                return true;
            }
        });

        ///// Set Tempo button
        final View popupDim2 = (View) mainActivity.popupDim2;
        final View metronomeSettingLayoutPicker = mainActivity.metronomeNavigatePopupPicker;

        // Each click on the dimming view toggles the popup and its two dim layers together; other
        // controls call this to close the popup.
        metronomeSettingViewDimming.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (metronomeSettingLayout.isShown()) {
                    metronomeSettingViewDimming.setVisibility(View.INVISIBLE);
                    popupDim2.setVisibility(View.INVISIBLE);
                    metronomeSettingLayout.setVisibility(View.INVISIBLE);
                    metronomeSettingLayoutPicker.setVisibility(View.INVISIBLE);
                } else {
                    metronomeSettingViewDimming.setVisibility(View.VISIBLE);
                    popupDim2.setVisibility(View.VISIBLE);
                    metronomeSettingLayout.setVisibility(View.VISIBLE);
                    metronomeSettingLayoutPicker.setVisibility(View.VISIBLE);
                }
            }
        });

        // Returning true consumes every touch on the popup.
        metronomeSettingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        popupDim2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                metronomeSettingViewDimming.callOnClick();
            }
        });

        // Any touch on the fragment's layout closes an open popup. Returning false lets the touch
        // go on to normal handling.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (metronomeSettingLayout.isShown()) {
                    metronomeSettingViewDimming.setVisibility(View.INVISIBLE);
                    popupDim2.setVisibility(View.INVISIBLE);
                    metronomeSettingLayout.setVisibility(View.INVISIBLE);
                    metronomeSettingLayoutPicker.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        // Opening the popup through this button also refreshes the tempo bar below, and logs the
        // enter and exit events.
        imageViewMetronomeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metronomeSettingLayout.isShown()) {
                    Utils.setScreenForGA(getActivity().getApplication(), "1-5.Metronome_Exit");
                    metronomeSettingViewDimming.setVisibility(View.INVISIBLE);
                    popupDim2.setVisibility(View.INVISIBLE);
                    metronomeSettingLayout.setVisibility(View.INVISIBLE);
                    metronomeSettingLayoutPicker.setVisibility(View.INVISIBLE);
                } else {
                    Utils.setScreenForGA(getActivity().getApplication(), "1-5.Metronome_Enter");
                    metronomeSettingViewDimming.setVisibility(View.VISIBLE);
                    popupDim2.setVisibility(View.VISIBLE);
                    metronomeSettingLayout.setVisibility(View.VISIBLE);
                    metronomeSettingLayoutPicker.setVisibility(View.VISIBLE);
                    // Setting the progress to another value first and then back makes
                    // onProgressChanged run even when the tempo is unchanged, so the value label
                    // is repositioned. At progress 0 the detour goes to max instead, since 0 would
                    // be no change.
                    if ((Status.BPM - Status.BPM_MIN) != 0) {
                        seekbarBpmForHumming.setProgress(0);
                        seekbarBpmForHumming.setProgress(Status.BPM - Status.BPM_MIN);
                    } else {
                        seekbarBpmForHumming.setProgress(seekbarBpmForHumming.getMax());
                        seekbarBpmForHumming.setProgress(Status.BPM - Status.BPM_MIN);
                    }
                }
            }
        });

        imageViewHummingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the popup is open, a tap on the list button only closes it, and a second
                // tap opens the song list.
                if (metronomeSettingLayout.isShown()) {
                    metronomeSettingViewDimming.callOnClick();
                } else {
                    Utils.setScreenForGA(getActivity().getApplication(), "5.Song_Enter");
                    Utils.startActivityInAnimation(getActivity(), HummingListMainActivity.class);
                }
            }


        });

        setRecordingStartStop(false);

        //Headset Connection Receiver.
        mContext.registerReceiver(new HeadsetConnectionReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // The native engine is initialised with the files directory that holds the model
        // parameters and plug-ins copied above, before beat sounds are loaded and before it is
        // started.
        JNI.init(muc_dir, "");

        //load metronome beat sounds
        InputStream is_high = mContext.getResources().openRawResource(R.raw.high_beat_16k);
        InputStream is_low = mContext.getResources().openRawResource(R.raw.low_beat_16k);
        try {
            // Each beat sound is read whole into a buffer sized by available(), then handed to the
            // native side as slot 0 (high beat) or slot 1 (low beat).
            byte[] data = new byte[is_high.available()];
            is_high.read(data);
            is_high.close();
            JNI.loadSound(0, data);

            data = new byte[is_low.available()];
            is_low.read(data);
            is_low.close();
            JNI.loadSound(1, data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // pitch analysis view
        analysis_view = (AnalysisView) relativeLayout.findViewById(R.id.analView);

        // The native engine is started first, then the AnalysisTask thread that feeds the pitch
        // view.
        JNI.start();
        analysis_task = new AnalysisTask();
        analysis_task.start();

        return relativeLayout;
    }

    // returns the first unused "My song N" title
    private String getMusicScoreTitleName(List<String> recordingSequenceList) {
        String userTitle = null;

        if(null == recordingSequenceList) {
            userTitle = "My song 1";
        } else {
            Set<Integer> existNumber = new HashSet<Integer>();
            for(int i = 0; i < recordingSequenceList.size(); i ++) {
                String title = recordingSequenceList.get(i);
                // Only text after the first eight characters is parsed. A tail that is not a
                // number leaves the number at 0, and that title is ignored.
                if(null != title && !"".equals(title) && title.length() > 8 && title.contains("My song ")) {
                    String numberFromTitle = title.substring(8, title.length());
                    int number = 0;
                    try {
                        number = Integer.parseInt(numberFromTitle);
                    } catch (NumberFormatException ne) {

                    }
                    if(0 != number) {
                        existNumber.add(number);
                    }
                }
            }

            if(existNumber.size() > 0) {
                // A set of size n cannot hold all of 1..n unless it is exactly that range, so
                // checking 1..n and then falling back to n + 1 always finds the smallest free
                // number.
                for(int i = 1; i <= existNumber.size(); i ++ ) {
                    if(!existNumber.contains(i)) {
                        return  "My song " + i;
                    }
                }

                return "My song " + (existNumber.size() + 1);

            } else {
                return "My song 1";
            }
        }
        return userTitle;
    }

    // builds a music score from the humming (or a preset song in chit mode) and stores it in the database
    private boolean saveHumming(List<PitchAndDuration> pitchAndDurationList) {
        // Humming is stored at the tempo measured by the native side; preset songs below use a
        // fixed 120 BPM.
        int inputBpm = Status.BPM_MEASURED;

        TimeSignature timeSignature = new TimeSignature(Status.TIME_SIGNATURE_BEATS, Status.TIME_SIGNATURE_BEAT_TYPE);

        DBManager dbmanager = new DBManager(getContext());
        List<String> recordingSequenceList = dbmanager.getTitleListFromSaveScoreInformation();

        long databaseid = -1;
        String userTitle = getMusicScoreTitleName(recordingSequenceList);
        // When MainActivity.chitMode is 0 or more, it indexes this array to choose a preset melody
        // instead of the humming. The score is still saved under the generated "My song N" title.
        String[] chitModeStrs = new String[] {"littlestar", "muku", "cannon", "pororo", "airplan", "schoolbell", "ssum"};
        String newTitleName = userTitle;
        if(MainActivity.chitMode > -1)
            userTitle = chitModeStrs[MainActivity.chitMode];

        if("pororo".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForPororo());
        } else if("muku".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForChaksu());
        } else if("airplan".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForAirplane());
        } else if("schoolbell".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForSchoolBell());
        } else if("ssum".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForSSum());
        } else if("littlestar".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForLittleStart());
        } else if("cannon".equals(userTitle)) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, 120, timeSignature, NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForCannon());
        } else if(null != pitchAndDurationList &&  pitchAndDurationList.size() > 1) {
            databaseid = Utils.makeMusicScoreElementFormPitchAndDurationList(getContext(), newTitleName, inputBpm, timeSignature, NoteAndRestDuration.QUARTER, pitchAndDurationList);
        }

        savedDBId = databaseid;
        // True only when a row id above 0 was returned; the id is also kept in savedDBId for
        // opening the score.
        return databaseid > 0;
    }

    /**
     * Keeps the detected entries in their order and drops any whose duration is 0 or less.
     */
    private List<PitchAndDuration> getPitchAndDurationListFromDetectedHumming(PitchAndDuration[] detected) {
        List<PitchAndDuration> pitchAndDurationList = new ArrayList<PitchAndDuration>();

        for(int i = 0; i< detected.length; i++) {
            if(detected[i].getDuration() > 0)
                pitchAndDurationList.add(detected[i]);
        }

        return pitchAndDurationList;
    }

    private void setSettingsTextViewVisible(int visible) {
        // Runs only when both the host activity and its main option text view exist.
        if(null != mainActivity && null != mainActivity.getTextViewViewMainOption()) {
            mainActivity.getTextViewViewMainOption().setVisibility(visible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts from idle state IN_FREE.
        StateDesc.recording_state = StateDesc.IN_FREE;

        //start view
        analysis_view.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the metronome switch (1 or 0) and the current tempo, which onCreate and
        // onCreateView read back.
        DBManager dbManager = new DBManager(getContext());
        if(null != switchMetronome) {
            dbManager.updateUserPropertiesMetronomeOnOrOff(switchMetronome.isChecked()?1:0);
        }
        dbManager.updateUserPropertiesBpm(Status.BPM);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Puts the UI back in idle layout like cancel does, but without calling JNI.stopRecording.
        StateDesc.recording_state = StateDesc.IN_FREE;

        seekbarBpmForHumming.setEnabled(true);

        imageViewRecordingStop.setVisibility(View.INVISIBLE);
        imageViewRecordingCancel.setVisibility(View.INVISIBLE);

        imageViewRecordingStart.setVisibility(View.VISIBLE);
        imageViewHummingList.setVisibility(View.VISIBLE);
        imageViewMetronomeSetting.setVisibility(View.VISIBLE);
        setSettingsTextViewVisible(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The native engine is stopped before it is shut down, and then the app's own process is
        // ended.
        JNI.stop();

        JNI.shutdown();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public AnalysisView getView() {
        return analysis_view;
    }

    public AnalysisTask getTask() {
        return analysis_task;
    }

    /**
     * All of the stop work runs on the UI thread: onPreExecute collects the result and
     * onPostExecute saves it, with a progress spinner shown in between.
     */
    private class StopRecordingTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog has no title or message, only a spinning ProgressBar as its content.
            progressDialog = ProgressDialog.show(getContext(), null, null);
            progressDialog.setContentView(new ProgressBar(getContext()));

            // Stop takes effect only in IN_START. Any other state is set to ON_READY and no result is
            // collected.
            if (StateDesc.recording_state == StateDesc.IN_START) {
                JNI.stopRecording();
                // Turns the stored start time into the recording length in milliseconds.
                endTimeOfRecordingStop = System.currentTimeMillis() - endTimeOfRecordingStop;
                Utils.setScreenForGA(getActivity().getApplication(), "1.Record_Stop");

                seekbarBpmForHumming.setEnabled(true);
                StateDesc.recording_state = StateDesc.ON_STOP;

                imageViewRecordingStop.setVisibility(View.INVISIBLE);
                imageViewRecordingCancel.setVisibility(View.INVISIBLE);

                imageViewRecordingStart.setVisibility(View.VISIBLE);
                imageViewHummingList.setVisibility(View.VISIBLE);
                imageViewMetronomeSetting.setVisibility(View.VISIBLE);
                setSettingsTextViewVisible(View.VISIBLE);
                com.fensavio.analysis.Status.clear_button_pressed = true;
                // Both recording tick counters are zeroed for the next take.
                StateDesc.recording_tick_at_beginning = 0;
                StateDesc.recording_tick_at_recording = 0;
                // Called through the fragment reference held statically by MainActivity; it shows
                // the recording-time display.
                MainActivity.frequncyAnalaysisFragment.setRecordingStartStop(false);

                Integer inOutAlgoMainBpm = new Integer(com.fensavio.analysis.Status.BPM_MEASURED);

                // Fetches every detected pitch and duration from the native side, passing whether
                // the metronome was on and the tempo set by the user. The array stays in the field
                // for onPostExecute.
                pitchAndDurations = JNI.getAllPitchAndDurationObjectList(com.fensavio.analysis.Status.USE_METRONOME, com.fensavio.analysis.Status.BPM, inOutAlgoMainBpm);
                com.fensavio.analysis.Status.BPM_MEASURED = inOutAlgoMainBpm.intValue();

                StateDesc.recording_state = StateDesc.IN_FREE;
            } else {
                StateDesc.recording_state = StateDesc.ON_READY;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // onPreExecute has already run on the UI thread, so the result array is either set or
            // never coming; there is nothing to wait for.
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            if(null != progressDialog) {
                progressDialog.dismiss();
            }

            // An empty or missing result saves nothing and opens nothing.
            if (pitchAndDurations != null && pitchAndDurations.length > 0) {
                if(saveHumming(getPitchAndDurationListFromDetectedHumming(pitchAndDurations))) {
                    pitchAndDurations = null;

                    if(savedDBId > 0) {
                        // IN_STOP is set, and the saved score is opened.
                        StateDesc.recording_state = StateDesc.IN_STOP;

                        LayoutInflater inflater = getLayoutInflater(null);
                        // After the toast, the saved score is opened by its database id.
                        Utils.showToast(getContext(), deviceDisplayHeight, inflater, getContext().getResources().getString(R.string.save_humming_file).toString());

                        Utils.startIntentMusicScore(getContext(), savedDBId);
                    }
                }
            }
        }
    }
}
