/*
 * Builds the mixer screen for the selected genre. It shows one row per instrument of that genre,
 * and each row has an instrument picker, a volume slider, solo and mute toggles and, when the soft
 * synth can play, a piano roll drawn from the matching MIDI track. Row settings live in TrackInfo
 * objects kept per genre in the activity's trackInfoOfGenreMap. Each edit updates that object and
 * the row-indexed volume and number lists, and volume, solo, mute, default and shuffle changes
 * also record a snapshot through addUnReList before asking the activity to refresh the synth's
 * MIDI. Undo and redo move a 1-based cursor over the activity-owned snapshot list and rebuild
 * every row from the chosen snapshot. A background polling thread and the activity's play seek bar
 * feed the play position, and a one-time tutorial walks through the first row's controls after
 * layout.
 */
package com.fensavio.main;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.fensavio.analysis.JNI;
import com.fensavio.client.SongDao;
import com.fensavio.client.TrackInfo;
import com.fensavio.play.SFPlayWithSoftSynth;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import com.fensavio.track.NoteInfo;
import com.fensavio.track.TrackPianoRollView;
import com.fensavio.track.TrackPlayHeaderLinearLayout;
import com.fensavio.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMSMixerPianoRollFragment extends GMSFragment {
    /**
     * Runs undo (what 0) and redo (what 1) steps on the thread that created it, which is the one
     * running onCreateView, after the short delay set in undo() and redo().
     */
    private Handler musicScoreUndoRedoHandler;

    private TrackPlayHeaderLinearLayout instrumentTrackPannel;
    private View trackInstBackView;
    /**
     * Points at the piano roll of the most recently built row; it is set only when the soft synth
     * can play.
     */
    private TrackPianoRollView lastPianoRollView;
    /**
     * Scroll view of the most recently built row; its x position becomes the play-head start in
     * onResume and startToMovePlayHeaderForSfSynth, so both need it to be non-null.
     */
    private HorizontalScrollView lastPianoRollHorizontalView;
    /**
     * Rebuilt empty by every setTrackPannelByGenre call, so it holds only the piano-roll scroll
     * views of the rows now on screen, in row order.
     */
    private List<HorizontalScrollView> horizontalScrollViewList;
    /**
     * Polling thread started by startToMovePlayHeaderForSfSynth; each call assigns a new thread
     * here.
     */
    private Thread currentPlayingThread;
    private float currnetPlayHeadXValue = 0f;
    /**
     * Horizontal pixels the play head moves per millisecond, derived in intiTrackDraw from the
     * MIDI resolution, the 0.2 px-per-tick scale and the activity's bpm.
     */
    private float playHead1msXvaluebyBpm;
    private ConstraintLayout rootView;
    /**
     * Row-indexed volumes that the rows actually sound at; soundOnCheck overwrites entries with 0
     * or the slider value depending on the solo and mute states.
     */
    private List<Integer> instrumentVolumeList;
    /**
     * Row-indexed instrument numbers, kept in step with each row's TrackInfo when the picker
     * changes a selection.
     */
    private List<Integer> instrumentNumberList;
    /**
     * Created only when the soft synth can play, so code that posts to it either checks for null
     * or runs only in that mode.
     */
    private Handler playHeaderHandlerForSfSynth;
    private View titleHeightView;
    private int screenHalfWidth;
    private int lastElapsedTime = 0;
    /**
     * Guards the tutorial check in the global layout listener so that it is evaluated once per
     * created view, even though that listener fires on every layout pass.
     */
    private boolean isAvaiableToShowTutoEighth = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a screen-view event when the fragment is created.
        Utils.firebaseLogEvent(0, "screen_mixer");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the panel and builds the rows before the undo state is wired, so the first
        // snapshot added below already sees the track maps that setTrackPannelByGenre filled in.
        View view = inflater.inflate(R.layout.gms_mixer_pannel, container, false);
        rootView = view.findViewById(R.id.root_view);
        titleHeightView = view.findViewById(R.id.track_pannel_title_height);
        initInstrumentPannel(view);

        // Shares the activity's snapshot list, so history survives the fragment being destroyed
        // and recreated; the cursor is restored separately from the static index saved in
        // onDestroy.
        undoRedoList = gmsActivity.mixerUndoRedoList;

        musicScoreUndoRedoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // The cursor is 1-based and snapshot 1 is the oldest state, so undo stops
                        // there; for example, with 3 snapshots and the cursor at 3, undo moves it
                        // to 2 and restores list entry 1.
                        if (undoRedoSelectedIndex <= 1) {
                            return;
                        }
                        undoRedoSelectedIndex--;
                        executeUndoRedo();
                        break;
                    case 1:
                        // Redo stops once the cursor points at the newest snapshot, that is, when
                        // it equals the list size.
                        if (undoRedoSelectedIndex >= undoRedoList.size()) {
                            return;
                        }
                        undoRedoSelectedIndex++;
                        executeUndoRedo();
                        break;

                }
                // Reached only after a step has actually run, because the early returns above skip
                // this synth refresh.
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH)
                    gmsActivity.setSynthGetMidi();
            }
        };

        // On an empty history the current state becomes snapshot 1, which leaves the cursor at 1
        // and undo disabled.
        if (undoRedoList.size() <= 0) {
            addUnReList();
        } else {
            undoRedoSelectedIndex = GMSActivity.mixerUndoRedoIndex;
        }

        setUndoRedoButtonColor();

        saveFirstStateSongDao();

        // Uses layout rather than creation time, because the tutorial arrows need the window
        // positions and sizes of real controls, and those exist only after layout.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (!isAvaiableToShowTutoEighth) {
                    ConstraintLayout tutorialRootView = gmsActivity.getTutorialRoot();
                    // Starts only if tutorial flag "8" is still set and no other tutorial is
                    // showing on the activity's overlay; either way the guard flag below is set,
                    // so no second try happens in this view's lifetime.
                    if (Utils.getTutorialFlag(gmsActivity, "8") && !tutorialRootView.isShown()) {
                                LinearLayout instrumentPannel = view.findViewById(R.id.track_instrument_pannel);
                                // Takes the first row of the instrument panel as the tutorial
                                // target, which assumes the genre has at least one instrument.
                                View rv = instrumentPannel.getChildAt(0);

                                CustomSeekbar seekbar = rv.findViewById(R.id.track_volume_seekbar);
                                int[] seekbarLoc = new int[2];

                                seekbar.getLocationInWindow(seekbarLoc);

                                // Each popup's click handler opens the next one, pointing in turn
                                // at the volume slider, mute icon, solo icon, instrument circle,
                                // default button and shuffle button; only the last click clears
                                // the flag and hides the overlay.
                                gmsActivity.tutorialArrowPopup(tutorialRootView, TutorialArrowPosition.TOP, seekbarLoc[0],
                                    seekbarLoc[1], seekbar.getWidth(), seekbar.getHeight(), gmsActivity.getString(R.string.tuto_eighth_1), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ImageView soundOffImage = rv.findViewById(R.id.track_sound_off_imageview);

                                            int[] loc = new int[2];
                                            soundOffImage.getLocationInWindow(loc);

                                            gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc[0],
                                                    loc[1], soundOffImage.getWidth(), soundOffImage.getHeight(), gmsActivity.getString(R.string.tuto_eighth_2), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            ImageView soundOnImage = rv.findViewById(R.id.track_sound_on_imageview);
                                                            int[] loc = new int[2];
                                                            soundOnImage.getLocationInWindow(loc);

                                                            gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc[0], loc[1],
                                                                    soundOnImage.getWidth(), soundOnImage.getHeight(), gmsActivity.getString(R.string.tuto_eighth_3), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            View instrumentRadiusView = rv.findViewById(R.id.inst_radius_view);
                                                                            int[] loc = new int[2];
                                                                            instrumentRadiusView.getLocationInWindow(loc);

                                                                            gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(),
                                                                                    TutorialArrowPosition.TOP, loc[0], loc[1], instrumentRadiusView.getWidth(), instrumentRadiusView.getHeight(),
                                                                                    gmsActivity.getString(R.string.tuto_eighth_4), new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View v) {
                                                                                            TextView tv = view.findViewById(R.id.default_mixer_textview);
                                                                                            int[] loc = new int[2];
                                                                                            tv.getLocationInWindow(loc);

                                                                                            gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(),
                                                                                                    TutorialArrowPosition.TOP, loc[0], loc[1], tv.getWidth(), tv.getHeight(), gmsActivity.getString(R.string.tuto_eighth_5), new View.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(View v) {
                                                                                                            ImageView shuffle = view.findViewById(R.id.mixer_shuffle);
                                                                                                            int[] loc = new int[2];
                                                                                                            shuffle.getLocationInWindow(loc);

                                                                                                            gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(),
                                                                                                                    TutorialArrowPosition.TOP, loc[0], loc[1], shuffle.getWidth(), shuffle.getHeight(), gmsActivity.getString(R.string.tuto_eighth_6), new View.OnClickListener() {
                                                                                                                        @Override
                                                                                                                        public void onClick(View v) {
                                                                                                                            // Clearing the flag here keeps the chain from
                                                                                                                            // starting again on later views.
                                                                                                                            Utils.setOffTutorialFlag(gmsActivity, "8");
                                                                                                                            tutorialRootView.setVisibility(View.INVISIBLE);
                                                                                                                        }
                                                                                                                    }, 7);
                                                                                                        }
                                                                                                    }, 2);
                                                                                        }
                                                                                    }, 4);
                                                                        }
                                                                    }, 2);
                                                        }
                                                    }, 2);
                                        }
                                    }, 2);
                    }
                    isAvaiableToShowTutoEighth = true;
                }
            }
        });

        // The play-head handler exists only in soft-synth mode; movePlayHederBar and the polling
        // thread depend on it.
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            playHeaderHandlerForSfSynth = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
        // Rebinds the activity-wide play seek bar to this fragment each time the view is created.
        gmsActivity.playSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user drag moves the play head and seeks the synth; programmatic progress
                // updates still reach setCurrentPlayTime below.
                if (fromUser)
                    movePlayHederBar(seekBar.getProgress());
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && fromUser)
                    if (gmsActivity.sfPlayWithSoftSynth != null)
                        gmsActivity.sfPlayWithSoftSynth.setElapsedMillisec(progress);
                gmsActivity.setCurrentPlayTime(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    /**
     * Does nothing unless a song is playing in soft-synth mode; it also needs a row to have been
     * built with a piano roll, because it reads lastPianoRollHorizontalView.
     */
    public void startToMovePlayHeaderForSfSynth() {
        if (isPlayingSongForSfSynth()) {
            instrumentTrackPannel.setStartX(lastPianoRollHorizontalView.getX());
            for (HorizontalScrollView horizontalScrollView : horizontalScrollViewList){
                // Rewinds every row's piano roll to its left edge, so all rows start level with
                // the play head.
                horizontalScrollView.smoothScrollTo(0, 0);
            }
            currentPlayingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls about every 20 ms and sends the synth's elapsed milliseconds as the
                    // message code; the loop ends once isPlayingSongForSfSynth turns false.
                    while (isPlayingSongForSfSynth()) {
                        int playingTime = (int) gmsActivity.sfPlayWithSoftSynth.getElapsedMillisec();
                        playHeaderHandlerForSfSynth.sendEmptyMessage(playingTime);
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            currentPlayingThread.start();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both views exist only after rows have been built in soft-synth mode, so this guard keeps
        // the resume path from touching views that were never made.
        if (instrumentTrackPannel != null && lastPianoRollHorizontalView != null) {
                instrumentTrackPannel.setStartX(lastPianoRollHorizontalView.getX());
                startToMovePlayHeaderForSfSynth();
        }
    }


    /**
     * Forwards a position in milliseconds to the play-head handler; it is a no-op when the soft
     * synth is unavailable and no handler was made.
     */
    public void movePlayHederBar(int sec) {
        if (playHeaderHandlerForSfSynth != null)
            playHeaderHandlerForSfSynth.sendEmptyMessage(sec);
    }

    /**
     * Sets up the fixed controls first and then builds the genre rows; executeUndoRedo calls it
     * again, so the button listeners are bound anew on each restore.
     */
    private void initInstrumentPannel(View view) {
        initTrackPannelViews(view);
        setTrackPannelByGenre(view);
    }

    /**
     * The selected snapshot is stored in unRedoSelectedSongDao, and addUnReList later finds it in
     * the list to know where to cut the redo branch.
     */
    private void executeUndoRedo() {
        // A copy of the selected snapshot's track map replaces the live map for the current genre. The panel
        // is then rebuilt from it, so the views, the volume list and the number list all follow
        // the restored state.
        unRedoSelectedSongDao = undoRedoList.get(undoRedoSelectedIndex - 1);

        Map<Integer, TrackInfo> executedTrackInfoOfGenreMap = ((SongDao) gmsActivity.deepClone(unRedoSelectedSongDao)).getTrackInfoMap();
        gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE, executedTrackInfoOfGenreMap);

        setUndoRedoButtonColor();

        initInstrumentPannel(rootView);
    }

    private void initTrackPannelViews(View view) {
        TextView defaultButton = view.findViewById(R.id.default_mixer_textview);
        // Sizes, margins and text sizes here are given in the design units that getPxSizeByHeight
        // and getPxSizeByWidth scale to the screen.
        defaultButton.setHeight((int) getPxSizeByHeight(74));
        defaultButton.setWidth((int) getPxSizeByWidth(220));
        setStrokeRadiusBackgroundWithState(defaultButton, 38, 2, "#ffffff",
                "#626262", "#66ffffff");
        setResizeText(view, R.id.default_mixer_textview, 38);
        setResizeText(view, R.id.current_genre_textview, 70);
        ((TextView) view.findViewById(R.id.current_genre_textview)).setText(GenreEnum.getGenreStringAt(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE.getGenreIndex()));

        ((TextView) view.findViewById(R.id.default_top_margin)).setHeight((int) getPxSizeByHeight(75));
        ((TextView) view.findViewById(R.id.default_bottom_margin)).setHeight((int) getPxSizeByHeight(75));

        // Resets the genre to its built-in instrument defaults and records that as a new snapshot.
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "mx_default");
                // Playback is stopped before the track map changes, so no playing song runs
                // against settings being replaced.
                normalPlayBackStopForEditing();
                // A null entry makes setTrackPannelByGenre create a fresh map and fill every row
                // from the genre defaults.
                gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE, null);
                setTrackPannelByGenre(view);
                addUnReList();
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH)
                    gmsActivity.setSynthGetMidi();
            }
        });
        gmsActivity.setTextViewWidthMargin(view, R.id.shuffle_right_margin, 58);
        gmsActivity.setTextViewWidthMargin(view, R.id.mixer_shuffle_area, 143);
        gmsActivity.setTextViewHeightMargin(view, R.id.mixer_shuffle_area, 143);

        ImageView shuffleImageView = view.findViewById(R.id.mixer_shuffle);
        shuffleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assigns new settings to the genre's rows, rebuilds the panel and records a
                // snapshot.
                normalPlayBackStopForEditing();
                // Relies on setTrackPannelByGenre having already put a map for this genre.
                Map<Integer, TrackInfo> trackInfoMap = gmsActivity.trackInfoOfGenreMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
                GenreInstrumentInfo[] genreInstrumentInfo = gmsActivity.genreInstrumentResourcesMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
                // Both arrays have one slot per genre instrument; after the native call they are
                // read as row-indexed volumes and instrument numbers.
                int[] instrumentNumberArray = new int[genreInstrumentInfo.length];
                int[] instrumentVolumeArray = new int[genreInstrumentInfo.length];

                JNI.shuffleChannelInfo(gmsActivity.CURRENT_SELECTED_GENRE.toString(), instrumentVolumeArray, instrumentNumberArray);
                for (int i = 0; i < genreInstrumentInfo.length; i++) {
                    String name = genreInstrumentInfo[i].instrumentString;
                    int instrumentOrder = genreInstrumentInfo[i].instrumentOrder;
                    int selectedNumber = genreInstrumentInfo[i].number;
                    TrackInfo trackInfo = trackInfoMap.get(instrumentOrder);
                    // A row with no stored TrackInfo gets the genre defaults rather than the
                    // shuffled values; only existing rows take the values from the arrays.
                    if (trackInfo == null){
                        trackInfo = new TrackInfo();
                        trackInfo.setInstrumentName(name);
                        trackInfo.setInstrumentOrder(instrumentOrder);
                        trackInfo.setVolume(genreInstrumentInfo[i].volume);
                        trackInfo.setSelectedInstNumber(selectedNumber);
                        trackInfoMap.put(instrumentOrder, trackInfo);
                    } else {
                        trackInfo.setVolume(instrumentVolumeArray[i]);
                        trackInfo.setSelectedInstNumber(instrumentNumberArray[i]);

                    }
                }
                setTrackPannelByGenre(view);
                addUnReList();
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH)
                    gmsActivity.setSynthGetMidi();
            }
        });
    }

    /**
     * Builds one mixer row and wires all of its controls; volumeIndex is the row position, used
     * both for the row-indexed lists and as the MIDI track index in intiTrackDraw.
     */
    private View getTrackInstrumentView(final int volumeIndex, final String instrumentOrderImagestring, final int resourceid,
                                        final int colorid, final int opColorId,
                                        final String[] instrumentNamesInGenre,
                                        final int selectedNumber,
                                        final Integer[] instrumentNumberInGenre,
                                        final List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList,
                                        final TrackInfo trackInfo) {

        // The row is 1324 by 340 design units; the instrument-panel height below uses the same
        // 340.
        int width = (int) getPxSizeByWidth(1324);
        int height = (int) getPxSizeByHeight(340);

        final int trackPannelInstrumentHeight = (int) getPxSizeByHeight(340);

        final int trackPannelInInstrumentHeight = (int) getPxSizeByHeight(340);

        View trackInstrumentView = getLayoutInflater().inflate(R.layout.track_mixer_piano_roll_layout, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        trackInstrumentView.setLayoutParams(layoutParams);

        final ImageView instrumentImageView = trackInstrumentView.findViewById(R.id.instrument_image);
        instrumentImageView.setImageResource(resourceid);
        instrumentImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), PorterDuff.Mode.MULTIPLY);

        final View instrumentView = trackInstrumentView.findViewById(R.id.inst_radius_view);
        ImageView instrumentImage = trackInstrumentView.findViewById(R.id.instrument_image);

        // The instrument circle's stroke background uses the row color when selected, a variant of
        // it with an added alpha term, and a neutral background when unselected.
        int selectedColor = getResources().getColor(colorid);
        Log.d("mixop", "" + getResources().getColor(colorid));
        int selectedOpColor = (getResources().getColor(colorid) + 0x66000000);
        int unselectedColor = getResources().getColor(R.color.inst_bg);


        final ImageView finalInstrumentImage = instrumentImage;
        setStrokeRadiusBackgroundWithState(instrumentView, 50, 4, selectedColor, selectedOpColor, unselectedColor);


        final TextView instrumentNameTextView = trackInstrumentView.findViewById(R.id.instrument_name_textview);

        // moreInstrumentName is looked up by the row's current number in the full instrument list,
        // so the selected number must be a valid index into that array.
        final String[] moreInstrumentNames = getResources().getStringArray(R.array.instruments_name);
        final String moreInstrumentName = moreInstrumentNames[trackInfo.getSelectedInstNumber()];

        // Opens the instrument picker overlay for this row.
        finalInstrumentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.firebaseLogNewEvent("mx_inst_any_change");
                final int trackInstVInstrumentViewTopMargin = (int) getPxSizeByHeight(60);

                ConstraintLayout trackInstSettingMainPanel = null;

                // One overlay is made lazily and shared by every row; tapping its backdrop only
                // hides it, so later taps reuse the same views.
                if (trackInstBackView == null) {
                    trackInstBackView = getLayoutInflater().inflate(R.layout.track_mixer_select_inst, null);

                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(rootView.getWidth(), rootView.getHeight());
                    trackInstBackView.setLayoutParams(layoutParams);
                    rootView.addView(trackInstBackView);

                    trackInstBackView.setY(0f);
                    trackInstBackView.setX(0);

                    trackInstBackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trackInstBackView.setVisibility(View.INVISIBLE);
                        }
                    });

                    trackInstSettingMainPanel = trackInstBackView.findViewById(R.id.si_main_pannel);
                    RelativeLayout.LayoutParams instSelectionParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, trackPannelInInstrumentHeight);
                    trackInstSettingMainPanel.setLayoutParams(instSelectionParam);

                    // The overlay's left margin is computed here from the position of the row that
                    // first opens it, and the later branch does not compute it again.
                    setResizeText(trackInstBackView, R.id.si_name_textview, 40);

                    ((TextView) trackInstBackView.findViewById(R.id.si_left_margin)).setWidth((int) (trackInstrumentView.getX() + instrumentImageView.getX()));

                    ((TextView) trackInstBackView.findViewById(R.id.si_right_margin)).setWidth((int) getPxSizeByWidth(50));
                    ((TextView) trackInstBackView.findViewById(R.id.si_right_margin2)).setWidth((int) getPxSizeByWidth(50));

                } else {
                    trackInstSettingMainPanel = trackInstBackView.findViewById(R.id.si_main_pannel);

                }
                ((TextView) trackInstBackView.findViewById(R.id.inst_back_boundary)).setHeight(trackPannelInstrumentHeight);


                int[] instLoc = new int[2];
                int[] instLoc2 = new int[2];


                view.getLocationOnScreen(instLoc);
                view.getLocationInWindow(instLoc2);

                // Places the picker panel relative to the tapped image's screen y, moved up by
                // half the image height and half of the 60-unit top margin.
                trackInstSettingMainPanel.setY(instLoc[1] - view.getHeight() / 2 - trackInstVInstrumentViewTopMargin / 2);

                final ImageView siImageView = trackInstBackView.findViewById(R.id.si_image);
                siImageView.setImageResource(resourceid);
                siImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), PorterDuff.Mode.MULTIPLY);
                final TextView siNameTextView = trackInstBackView.findViewById(R.id.si_name_textview);
                siNameTextView.setTextColor(getResources().getColor(colorid));
                final LinearLayout siInPannel = trackInstBackView.findViewById(R.id.si_in_pannel);
                // The shared overlay still holds the previous row's items, so it is cleared before
                // this row's items are added.
                siInPannel.removeAllViews();

                final int itemWidth = (int) getPxSizeByHeight(240);
                final int margin = (int) getPxSizeByWidth(50);

                gmsActivity.setTextViewHeightMargin(trackInstBackView, R.id.divider_h_si, 240);

                // Tracks whether the current number belongs to this genre's list; if not, the
                // extra item added below starts highlighted.
                boolean isContainSelectedNumber = false;

                for (int i = 0; i < instrumentNamesInGenre.length; i++) {

                    TextView ins = new TextView(gmsActivity);

                    ins.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);

                    // The instrument number and its position in the genre list are captured per
                    // item, so each click handler writes its own choice.
                    final int instrumentNumber = instrumentNumberInGenre[i];
                    final int instNumOrder = i;
                    // The item matching the row's current number is drawn in the row color, and
                    // its name fills the panel title.
                    if (instrumentNumber == trackInfo.getSelectedInstNumber()) {
                        ins.setTextColor(getResources().getColor(colorid));
                        ins.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));
                        isContainSelectedNumber = true;
                        siNameTextView.setText(instrumentNamesInGenre[i]);
                    } else {
                        ins.setTextColor(Color.parseColor("#ffffff"));
                        ins.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                    }
                    ins.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxSizeByWidth(42));
                    ins.setLines(2);
                    ins.setEllipsize(TextUtils.TruncateAt.END);
                    ins.setLayoutParams(textViewLayoutParams);

                    ins.setText(instrumentNamesInGenre[i]);
                    siInPannel.addView(ins);

                    // A plain View spacer follows each item; it is not a TextView, so the
                    // highlight-reset loops pass over it.
                    View divider = new View(gmsActivity);
                    LinearLayout.LayoutParams textViewDividerParams = new LinearLayout.LayoutParams(margin, 1);
                    divider.setLayoutParams(textViewDividerParams);
                    siInPannel.addView(divider);

                    ins.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            normalPlayBackStopForEditing();
                            setEditedMusicScore(true);

                            // Plays a preview of the chosen instrument, except for the drum row.
                            if (resourceid != R.drawable.edit_ic_drum) {
                                gmsActivity.instSoundPlay(instrumentNumber);
                            }

                            // Resets every item to white before highlighting the tapped one, so
                            // exactly one item is highlighted.
                            for (int i = 0; i < siInPannel.getChildCount(); i++) {
                                if (siInPannel.getChildAt(i) instanceof TextView) {
                                    TextView child = (TextView) siInPannel.getChildAt(i);
                                    child.setTextColor(Color.parseColor("#ffffff"));
                                    child.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                                }
                            }

                            ((TextView) view).setTextColor(getResources().getColor(colorid));
                            view.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));

                            // Keeps the row-indexed number list, the TrackInfo and both name
                            // labels in step with the selection.
                            instrumentNumberList.set(volumeIndex, instrumentNumber);
                            trackInfo.setSelectedInstNumber(instrumentNumber);
                            trackInfo.setInstrumentNumberOrder(instNumOrder);

                            String selectedInstName = instrumentNamesInGenre[instNumOrder];
                            siNameTextView.setText(selectedInstName);
                            instrumentNameTextView.setText(selectedInstName);
                            if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                                gmsActivity.setSynthGetMidi();
                            }
                        }
                    });
                }

                // The extra item that opens the full instrument list appears only for non-premium
                // genres and never on the drum row.
                if (!gmsActivity.isPremimumGenre(gmsActivity.CURRENT_SELECTED_GENRE) && resourceid != R.drawable.edit_ic_drum) {
                    TextView ins = new TextView(gmsActivity);

                    ins.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                    // If the current number is not among the genre's options, it came from the
                    // full list, so this extra item is the highlighted one and the title takes its
                    // full-list name.
                    if (!isContainSelectedNumber) {
                        siNameTextView.setText(moreInstrumentNames[trackInfo.getSelectedInstNumber()]);
                        ins.setTextColor(getResources().getColor(colorid));
                        ins.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));
                    } else {
                        ins.setTextColor(Color.parseColor("#ffffff"));
                        ins.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                    }
                    ins.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxSizeByWidth(42));
                    ins.setLines(2);
                    ins.setEllipsize(TextUtils.TruncateAt.END);
                    ins.setLayoutParams(textViewLayoutParams);

                    ins.setText("\u2022 \u2022 \u2022");


                    siInPannel.addView(ins);


                    ins.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Opens the full list only when gmsActivity.downBaseSf2Progress()
                            // returns false; otherwise the tap does nothing.
                            if (!gmsActivity.downBaseSf2Progress()) {
                                gmsActivity.getMoreInstrumentSelectionView(new GMSActivity.ChangeInstrumentMore() {
                                    @Override
                                    public void changeInstMore(String instrumentName, int selectedInstNumber) {


                                        normalPlayBackStopForEditing();
                                        setEditedMusicScore(true);

                                        for (int i = 0; i < siInPannel.getChildCount(); i++) {
                                            if (siInPannel.getChildAt(i) instanceof TextView) {
                                                TextView view = (TextView) siInPannel.getChildAt(i);
                                                view.setTextColor(Color.parseColor("#ffffff"));
                                                view.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                                            }
                                        }

                                        ((TextView) v).setTextColor(getResources().getColor(colorid));
                                        v.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));

                                        instrumentNumberList.set(volumeIndex, selectedInstNumber);
                                        trackInfo.setSelectedInstNumber(selectedInstNumber);
                                        // A full-list choice is stored with an order equal to the
                                        // genre list's length, one past its last index; with 4
                                        // genre options the order becomes 4.
                                        trackInfo.setInstrumentNumberOrder(instrumentNamesInGenre.length);

                                        siNameTextView.setText(instrumentName);
                                        instrumentNameTextView.setText(instrumentName);
                                        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                                            gmsActivity.setSynthGetMidi();
                                        }

                                    }
                                }, instrumentOrderImagestring);
                            }
                        }
                    });

                }


                trackInstBackView.setVisibility(View.VISIBLE);
            }
        });
        // The row label shows the genre's own name for the current number when one exists, and
        // falls back to the full-list name.
        boolean isContainNumber = false;
        for (int i = 0; i < instrumentNamesInGenre.length; i++) {
            if (instrumentNumberInGenre[i] == trackInfo.getSelectedInstNumber()) {
                instrumentNameTextView.setText(instrumentNamesInGenre[i]);
                isContainNumber = true;
                break;
            }
        }
        if (!isContainNumber)
            instrumentNameTextView.setText(moreInstrumentName);

        instrumentNameTextView.setTextColor(getResources().getColor(colorid));

        setResizeText(trackInstrumentView, R.id.instrument_name_textview, 30);

        ImageView trackSoundOnImageView = trackInstrumentView.findViewById(R.id.track_sound_on_imageview);
        ImageView trackSoundOffImageView = trackInstrumentView.findViewById(R.id.track_sound_off_imageview);

        ((TextView) trackInstrumentView.findViewById(R.id.insrument_right_margin)).setWidth((int) getPxSizeByWidth(50));
        ((TextView) trackInstrumentView.findViewById(R.id.solo_margin)).setHeight((int) getPxSizeByHeight(25));

        ((ConstraintLayout) trackInstrumentView.findViewById(R.id.track_in_pannel)).setBackground(getRadiusDrawable(25, "#202228"));

        final CustomSeekbar instrumentVolumeSeekbar = trackInstrumentView.findViewById(R.id.track_volume_seekbar);


        // Registers this row in the list shared by all rows of the current panel, which
        // soundOnCheck walks to work out every row's audible volume.
        SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = new SoundOnOffForTrackInstrument(instrumentVolumeSeekbar, trackInfo, volumeIndex);
        soundOnOffForTrackInstrumentList.add(soundOnOffForTrackInstrument);

        // Starts the slider at the stored volume, not at the solo or mute result.
        instrumentVolumeSeekbar.setProgress(trackInfo.getVolume());
        instrumentVolumeSeekbar.setColorValue(getResources().getColor(colorid));
        instrumentVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback stops when a drag begins; nothing is saved while dragging, because
                // onProgressChanged is empty.
                normalPlayBackStop();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is saved once, on release: list, TrackInfo and snapshot, then a synth
                // refresh.
                setEditedMusicScore(true);
                instrumentVolumeList.set(volumeIndex, seekBar.getProgress());
                trackInfo.setVolume(seekBar.getProgress());
                addUnReList();

                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                    gmsActivity.setSynthGetMidi();
                }
            }
        });

        trackSoundOnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalPlayBackStop();
                // The solo icon turns solo on from normal or muted, and a second tap returns to
                // normal; for example, 1 becomes 2 and 2 becomes 0.
                int soloStatus = trackInfo.getSoloStatus();
                if (soloStatus == 0 || soloStatus == 1) {
                    soloStatus = 2;
                } else {
                    soloStatus = 0;
                }
                trackInfo.setSoloStatus(soloStatus);
                addUnReList();

                // Recolors this row and recomputes the audible volume of every registered row,
                // because soloing one row silences the others.
                soundOnOff(soloStatus, trackSoundOnImageView, trackSoundOffImageView, instrumentVolumeSeekbar, colorid, opColorId, soundOnOffForTrackInstrumentList);
                setEditedMusicScore(true);
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                    gmsActivity.setSynthGetMidi();
                }
            }
        });

        trackSoundOffImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalPlayBackStop();
                int soloStatus = trackInfo.getSoloStatus();
                // The mute icon mutes from normal or solo and returns to normal from muted; for
                // example, 2 becomes 1 and 1 becomes 0.
                if (soloStatus == 0 || soloStatus == 2) {
                    soloStatus = 1;
                } else {
                    soloStatus = 0;
                }

                trackInfo.setSoloStatus(soloStatus);
                addUnReList();

                soundOnOff(soloStatus, trackSoundOnImageView, trackSoundOffImageView, instrumentVolumeSeekbar, colorid, opColorId, soundOnOffForTrackInstrumentList);
                setEditedMusicScore(true);
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                    gmsActivity.setSynthGetMidi();
                }
            }
        });

        // Applies the stored state when the row is built; at that point only rows 0 to this one
        // are registered, so the last row's call settles the volumes for all of them.
        soundOnOff(trackInfo.getSoloStatus(), trackSoundOnImageView, trackSoundOffImageView, instrumentVolumeSeekbar, colorid, opColorId, soundOnOffForTrackInstrumentList);
        // Piano rolls are built only in soft-synth mode, and each row overwrites the last* fields,
        // so they end up pointing at the final row.
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            final HorizontalScrollView horizontalScrollView = trackInstrumentView.findViewById(R.id.track_horizontal_scorll_view);
            lastPianoRollHorizontalView = horizontalScrollView;
            horizontalScrollViewList.add(horizontalScrollView);
            final TrackPianoRollView pianoRollView = trackInstrumentView.findViewById(R.id.track_pianoroll_view);
            lastPianoRollView = pianoRollView;
            intiTrackDraw(volumeIndex, pianoRollView, colorid, opColorId, trackPannelInstrumentHeight);
        }
        return trackInstrumentView;
    }


    /**
     * Reads the activity's MIDI file and pairs note-on and note-off events of one track into
     * per-pitch start/end tick spans for the row's piano roll, then sizes the roll and sets the
     * play-head speed.
     */
    private void intiTrackDraw(int trackNumber, TrackPianoRollView pianoRollView, int colorid, int opColorId, int height) {
        Sequence sequence = null;
        try {
            sequence = MidiSystem.getSequence(gmsActivity.getMidiFile());
        } catch (InvalidMidiDataException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // trackNumber is the row index, so the MIDI file needs a track at each row position.
        Track track = sequence.getTracks()[trackNumber];
        long tick = sequence.getTickLength();

        Map<Integer, List<NoteInfo>> noteInfoMap = new HashMap<>();

        List<NoteInfo> noteInfoList = null;

        for (int i = 0; i < track.size(); i++) {
            long changedTick = track.get(i).getTick();
            MidiMessage midiMessage = track.get(i).getMessage();
            if (midiMessage instanceof ShortMessage) {
                ShortMessage sm = (ShortMessage) midiMessage;
                byte[] message = sm.getMessage();

                // The status byte keeps its channel bits, which is why the note-on and note-off
                // tests below cover a range of 16 values.
                int commandStatus = message[0] & 0xFF;


                int note = 0;
                int velocity = 0;

                // Messages with fewer than three bytes keep note 0, and the note > 0 tests below
                // then ignore them.
                if (message.length > 2) {
                    note = message[1] & 0xFF;
                    velocity = message[2] & 0xFF;
                }


                // A note-on with positive velocity opens a new span for that pitch; note number 0
                // is never recorded.
                if (commandStatus >= 0x90 && commandStatus <= 0x9F && note > 0 && velocity > 0){
                    noteInfoList = noteInfoMap.get(note);

                    if (noteInfoList == null)
                        noteInfoList = new ArrayList<>();

                    NoteInfo noteInfo = new NoteInfo();
                    noteInfo.startTick = changedTick;
                    noteInfoList.add(noteInfo);

                    noteInfoMap.put(note, noteInfoList);

                } else if ((commandStatus >= 0x90 && commandStatus <= 0x9F && note > 0 && velocity <= 0)||
                        (commandStatus >= 0x80 && commandStatus <= 0x8F && note > 0)) {
                    noteInfoList = noteInfoMap.get(note);

                    if (noteInfoList != null){

                        // Closes the earliest span of this pitch whose endTick is -1 or lower; a
                        // note-off with no open span changes nothing.
                        for (int noteIndex = 0; noteIndex < noteInfoList.size(); noteIndex++){
                            NoteInfo noteInfo = noteInfoList.get(noteIndex);

                            if (noteInfo != null && noteInfo.endTick <= -1){
                                noteInfo.endTick = changedTick;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Width is 0.2 px per tick plus 200 ticks of padding; a 4800-tick song gives (4800 + 200)
        // × 0.2 = 1000 px.
        pianoRollView.setLayoutParams(new LinearLayout.LayoutParams((int) ((tick + 200) * 0.2f), height));
        pianoRollView.setNoteDrawBarSizeList(noteInfoMap, getResources().getColor(colorid), getResources().getColor(opColorId));
        pianoRollView.setMidiResolutionPx(sequence.getResolution() * 0.2f);

        // Pixels per beat times beats per second, divided by 1000; with resolution 480 and 120
        // bpm, 96 px × 2 / 1000 = 0.192 px per ms.
        playHead1msXvaluebyBpm = (sequence.getResolution() * 0.2f) * (gmsActivity.bpm / 60f) / 1000f;
    }


    /**
     * Colors the solo and mute icons and sets the slider for one row's state, then recomputes the
     * audible volume of all rows; a muted row's slider is disabled and drawn in the row's
     * secondary color.
     */
    private void soundOnOff(int soloStatus, ImageView trackSoundOnImageView, ImageView trackSoundOffImageView, CustomSeekbar instrumentVolumeSeekbar, int colorid, int colorOpId, List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList) {
        switch (soloStatus) {
            case 0:
                trackSoundOnImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), PorterDuff.Mode.MULTIPLY);
                trackSoundOffImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), PorterDuff.Mode.MULTIPLY);

                instrumentVolumeSeekbar.setEnabled(true);
                instrumentVolumeSeekbar.setMixerSeekbar(true);
                instrumentVolumeSeekbar.setColorValue(getResources().getColor(colorid));
                break;
            case 1:
                trackSoundOnImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), PorterDuff.Mode.MULTIPLY);
                trackSoundOffImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), PorterDuff.Mode.MULTIPLY);

                instrumentVolumeSeekbar.setMixerSeekbar(true);
                instrumentVolumeSeekbar.setEnabled(false);
                instrumentVolumeSeekbar.setColorValue(getResources().getColor(colorOpId));
                break;
            case 2:
                trackSoundOnImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), PorterDuff.Mode.MULTIPLY);
                trackSoundOffImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), PorterDuff.Mode.MULTIPLY);

                instrumentVolumeSeekbar.setMixerSeekbar(true);
                instrumentVolumeSeekbar.setEnabled(true);
                instrumentVolumeSeekbar.setColorValue(getResources().getColor(colorid));
                break;
        }

        soundOnCheck(soundOnOffForTrackInstrumentList);
    }

    // Solo status: 0 = normal, 1 = muted, 2 = solo
    private void soundOnCheck(List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList) {
        // The first pass sets normal and muted rows to 0 and solo rows to their slider values; for
        // example, states [0, 1, 2] give volumes [0, 0, p3].
        boolean isSoloOn = false;
        int alloff = 0;
        for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
            SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = soundOnOffForTrackInstrumentList.get(i);
            switch (soundOnOffForTrackInstrument.trackInfo.getSoloStatus()) {
                case 0:
                    alloff++;
                    instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, 0);
                    break;
                case 1:
                    instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, 0);
                    break;
                case 2:
                    isSoloOn = true;
                    instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, soundOnOffForTrackInstrument.volumeSeekbar.getProgress());
                    break;
            }
        }

        // With no solo row, a second pass gives normal rows their slider values and keeps muted
        // rows at 0; for example, [0, 1, 0] gives [p1, 0, p3].
        if (!isSoloOn) {
            for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
                SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = soundOnOffForTrackInstrumentList.get(i);

                switch (soundOnOffForTrackInstrument.trackInfo.getSoloStatus()) {
                    case 0:
                        instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, soundOnOffForTrackInstrument.volumeSeekbar.getProgress());
                        break;
                    case 1:
                        instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, 0);
                        break;
                }
            }
        } else if (!isSoloOn && alloff >= soundOnOffForTrackInstrumentList.size()) {
            for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
                SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = soundOnOffForTrackInstrumentList.get(i);

                instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, soundOnOffForTrackInstrument.volumeSeekbar.getProgress());
            }
        }
    }


    /**
     * Rebuilds every row of the panel from the genre's instrument table and the stored track map,
     * and resets the row-indexed lists and the scroll-view list that the rows fill in.
     */
    public void setTrackPannelByGenre(View view) {
        instrumentTrackPannel = view.findViewById(R.id.track_instrument_pannel);
        instrumentTrackPannel.removeAllViews();

        // Passing the length to the ArrayList constructor only reserves capacity, so the loop
        // below adds zeros to give the lists a size that set(i, …) can use.
        instrumentVolumeList = new ArrayList<>(GenreInstrumentInfo.genreStringOrderLength(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE));
        instrumentNumberList = new ArrayList<>(GenreInstrumentInfo.genreStringOrderLength(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE));


        for (int i = 0; i < GenreInstrumentInfo.genreStringOrderLength(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE); i++) {
            instrumentVolumeList.add(0);
            instrumentNumberList.add(0);
        }
        GenreInstrumentInfo[] genreInstrumentInfo = gmsActivity.genreInstrumentResourcesMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
        Map<Integer, TrackInfo> trackInfoMap = gmsActivity.trackInfoOfGenreMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
        // The first visit to a genre, and a reset by the default button, start from an empty map
        // that the loop fills with defaults.
        if (trackInfoMap == null) {
            trackInfoMap = new HashMap<>();
            gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE, trackInfoMap);
        }
        // Hands the live map to the current song object, so later snapshots and the synth are
        // built from what the panel edits.
        gmsActivity.currentSongDao.setTrackInfoMap(trackInfoMap);
        horizontalScrollViewList = new ArrayList<>();
        List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList = new ArrayList<>();
        for (int i = 0; i < genreInstrumentInfo.length; i++) {
            TrackInfo trackInfo = null;
            String name = genreInstrumentInfo[i].instrumentString;
            int instrumentOrder = genreInstrumentInfo[i].instrumentOrder;
            int selectedNumber = genreInstrumentInfo[i].number;
            // Stored rows are keyed by instrumentOrder; a missing one is created from the genre
            // defaults and stored.
            trackInfo = trackInfoMap.get(instrumentOrder);
            if (trackInfo == null){
                instrumentVolumeList.set(i, genreInstrumentInfo[i].volume);
                instrumentNumberList.set(i, genreInstrumentInfo[i].number);
                trackInfo = new TrackInfo();
                trackInfo.setInstrumentName(name);
                trackInfo.setInstrumentOrder(instrumentOrder);
                trackInfo.setVolume(genreInstrumentInfo[i].volume);
                trackInfo.setSelectedInstNumber(selectedNumber);
                trackInfoMap.put(instrumentOrder, trackInfo);
            } else {
                selectedNumber = trackInfo.getSelectedInstNumber();
                // Stored rows write their saved volume and number at their instrument order, while
                // new rows use the loop index.
                instrumentVolumeList.set(trackInfo.getInstrumentOrder(), trackInfo.getVolume());
                instrumentNumberList.set(trackInfo.getInstrumentOrder(), trackInfo.getSelectedInstNumber());
            }
            // Passes the loop index as volumeIndex, which ties row i to list slot i and to MIDI
            // track i.
            instrumentTrackPannel.addView(getTrackInstrumentView(i, name, genreInstrumentInfo[i].imageResourceId,
                    genreInstrumentInfo[i].colorRecourceId, genreInstrumentInfo[i].opColorRecourceId, genreInstrumentInfo[i].instrumentNamesInGenre, selectedNumber, genreInstrumentInfo[i].instrumentNumberInGenre, soundOnOffForTrackInstrumentList, trackInfo));
            // Adds a 40-unit spacer after each row.
            instrumentTrackPannel.addView(getTrackMargin40());
        }
    }

    /**
     * Links one row's slider, TrackInfo and list index, so soundOnCheck can read each row's state
     * and slider value and write its volume slot.
     */
    class SoundOnOffForTrackInstrument {
        public CustomSeekbar volumeSeekbar;
        public TrackInfo trackInfo;
        public int volumeIndex;

        public SoundOnOffForTrackInstrument(CustomSeekbar volumeSeekbar, TrackInfo trackInfo, int volumeIndex) {
            this.volumeSeekbar = volumeSeekbar;
            this.trackInfo = trackInfo;
            this.volumeIndex = volumeIndex;
        }
    }

    /**
     * Unboxes the volume list into a new int array of the same length, in index order.
     */
    private int[] getInstrumentVolumeArray() {
        int[] array = new int[instrumentVolumeList.size()];

        for (int i = 0; i < instrumentVolumeList.size(); i++) {
            array[i] = instrumentVolumeList.get(i);
        }

        return array;
    }

    /**
     * Unboxes the instrument-number list into a new int array of the same length, in index order.
     */
    private int[] getInstrumentNumberArray() {
        int[] array = new int[instrumentNumberList.size()];

        for (int i = 0; i < instrumentNumberList.size(); i++) {
            array[i] = instrumentNumberList.get(i);
        }

        return array;
    }

    /**
     * Makes a spacer of full-content width that is 40 design units tall, used between mixer rows.
     */
    private View getTrackMargin40() {
        int height = (int) getPxSizeByHeight(40);

        View view = new View(gmsActivity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * While a song plays, key changes and undo/redo are disabled; when enabled again,
     * setUndoRedoButtonColor sets the undo and redo buttons from the current cursor.
     */
    public void setEnableOptionsWhilePlaySong(boolean isEnabled) {
        seekbarThumbAlpha(isEnabled);
        gmsActivity.msKeyUpTextView.setEnabled(isEnabled);
        gmsActivity.msKeyDownTextView.setEnabled(isEnabled);
        if (isEnabled) {
            setUndoRedoButtonColor();
        } else {
            gmsActivity.undoImageView.setEnabled(false);
            gmsActivity.redoImageView.setEnabled(false);
        }
    }

    /**
     * Records the current state as the newest snapshot and moves the cursor to it, after dropping
     * any redo branch.
     */
    public void addUnReList() {
        // After an undo the cursor is below the list size, so every snapshot after the selected
        // one is removed; remove(i--) keeps the index on the same slot while the list shrinks, and
        // an indexOf result of -1 clears the whole list.
        if (undoRedoSelectedIndex != undoRedoList.size()) {
            int cursor = undoRedoList.indexOf(unRedoSelectedSongDao);
            for (int i = cursor + 1; i < undoRedoList.size(); i++) {
                undoRedoList.remove(i--);
            }
        }

        // Drops the oldest snapshot once more than 100 are held; with the add below, the list
        // never holds more than 101.
        if (undoRedoList.size() > 100) {
            undoRedoList.remove(0);
        }

        // The snapshot is filled from the activity's current data and then copied, so later edits
        // to the live objects do not change it.
        SongDao songDao = new SongDao();
        gmsActivity.setSongDaoDatas(songDao);
        SongDao clonedSongDao = (SongDao) gmsActivity.deepClone(songDao);
        undoRedoList.add(clonedSongDao);

        // The cursor is 1-based, so after the add it equals the list size.
        undoRedoSelectedIndex = undoRedoList.size();
        setUndoRedoButtonColor();
    }

    @Override
    public void undo() {
        // Stops playback at once and runs the step 50 ms later through the handler, which checks
        // the cursor bounds.
        normalPlayBackStopForEditing();
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void redo() {
        // Same path as undo, with message code 1.
        normalPlayBackStopForEditing();
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(1, 50);
    }


    @Override
    public void onDestroy() {
        // Saves the cursor in a static field, so a recreated fragment can resume the same place in
        // the shared history.
        GMSActivity.mixerUndoRedoIndex = undoRedoSelectedIndex;
        super.onDestroy();
    }

}
