/*
 * Builds and runs the mixer panel for the selected genre: one row per genre instrument, each with
 * an instrument picker, a volume slider and sound-on/sound-off (solo/mute) buttons, plus default
 * and shuffle buttons. Per-track settings live in TrackInfo objects in the activity's
 * trackInfoOfGenreMap for the current genre, and setTrackPannelByGenre also hands that map to the
 * activity's current SongDao. Volume, solo/mute, default and shuffle edits stop playback, update
 * those objects, push a deep-cloned SongDao snapshot through addUnReList, and ask for a synth
 * refresh when soft-synth playback is possible. Undo and redo post delayed handler messages that
 * move a one-based index through the activity-owned snapshot list and rebuild the panel from a
 * clone of the chosen snapshot. A one-time layout listener can also run a six-step tutorial.
 */
package com.fensavio.main;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.fensavio.track.TrackPlayHeaderLinearLayout;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMSMixerFragment extends GMSFragment {
    private TrackPlayHeaderLinearLayout instrumentTrackPannel;
    /**
     * Both lists are indexed by track row position and rebuilt to the genre's instrument count on
     * every panel rebuild. instrumentVolumeList holds the effective volume after solo/mute rules,
     * so it can be 0 while the slider is not.
     */
    private List<Integer> instrumentVolumeList;
    private List<Integer> instrumentNumberList;

    /**
     * Kept so that executeUndoRedo can rebuild the panel and the instrument popup can be sized to
     * cover the whole mixer.
     */
    private ConstraintLayout rootView;

    /**
     * Instrument-selection overlay. It is inflated on the first instrument tap, added to rootView,
     * and then only shown or hidden.
     */
    public View trackInstBackView;

    /**
     * Receives message 0 for undo and 1 for redo, posted 50 ms after playback is stopped by undo()
     * and redo().
     */
    private Handler musicScoreUndoRedoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.firebaseLogEvent(0, "screen_mixer");

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The panel is built before undoRedoList is taken from the activity. addUnReList below
        // snapshots the activity's song data, which includes the track map set up during this
        // build.
        final View view = inflater.inflate(R.layout.gms_mixer_pannel, container, false);
        rootView = view.findViewById(R.id.root_view);
        initInstrumentPannel(view);

        // The list belongs to the activity, so snapshots outlive this fragment.
        // undoRedoSelectedIndex is one-based: a value of n means entry n-1 is the current state.
        undoRedoList = gmsActivity.mixerUndoRedoList;

        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // calling onCreateView. Each step runs inside gmsActivity.sfPlaycontinually.
        musicScoreUndoRedoHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                gmsActivity.sfPlaycontinually(new GMSActivity.SFPlayingIf() {
                    @Override
                    public void action() {
                        switch (msg.what) {
                            case 0:
                                // Undo stops at index 1, so the oldest snapshot is never stepped
                                // past. For example, with 3 snapshots and index 3, two undos reach
                                // index 1 and a third does nothing.
                                if (undoRedoSelectedIndex <= 1) return;
                                undoRedoSelectedIndex--;
                                executeUndoRedo();
                                break;
                            case 1:
                                // Redo stops once the index equals the list size, which is the
                                // newest snapshot.
                                if (undoRedoSelectedIndex >= undoRedoList.size()) return;
                                undoRedoSelectedIndex++;
                                executeUndoRedo();
                                break;
                        }
                    }
                });
            }
        };

        // An empty history records the freshly built panel as the first snapshot. Otherwise the
        // index saved in onDestroy is restored, so a recreated fragment resumes at the same point
        // in the shared list.
        if (undoRedoList.size() <= 0) addUnReList();
        else {
            undoRedoSelectedIndex = GMSActivity.mixerUndoRedoIndex;
        }
        setUndoRedoButtonColor();
        saveFirstStateSongDao();
        // This fires on every layout pass, but isAvaiableToShowTutoEighth is set after the first
        // pass, so the tutorial check runs once per created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isAvaiableToShowTutoEighth) {
                    // This local rootView is the activity's tutorial container and shadows the
                    // fragment field. The final tutorial click hides this container, not the
                    // mixer.
                    ConstraintLayout rootView = gmsActivity.getTutorialRoot();

                    // The tutorial starts only while flag "8" is set and the tutorial container is
                    // not already showing. The positions it uses come from the first track row, so
                    // this relies on the panel having at least one row.
                    if (Utils.getTutorialFlag(gmsActivity, "8") && !rootView.isShown()) {
                        int[] loc1;
                        LinearLayout trackInstrumentPannel = view.findViewById(R.id.track_instrument_pannel);
                        final View firstInstrumentTrackView = trackInstrumentPannel.getChildAt(0);
                        CustomSeekbar firstVolumSeekbar = firstInstrumentTrackView.findViewById(R.id.track_volume_seekbar);
                        loc1 = new int[2];
                        firstVolumSeekbar.getLocationInWindow(loc1);
                        // Each popup's click handler opens the next popup, in this order: volume
                        // slider, sound-off icon, sound-on icon, instrument button, default
                        // button, shuffle button. Each arrow is placed from the target's window
                        // coordinates and size.
                        gmsActivity.tutorialArrowPopup(rootView, TutorialArrowPosition.TOP, loc1[0], loc1[1], firstVolumSeekbar.getWidth(), firstVolumSeekbar.getHeight(), gmsActivity.getString(R.string.tuto_eighth_1), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageView soundOffImageView = firstInstrumentTrackView.findViewById(R.id.track_sound_off_imageview);
                                int[] loc2 = new int[2];
                                soundOffImageView.getLocationInWindow(loc2);
                                gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc2[0], loc2[1], soundOffImageView.getWidth(), soundOffImageView.getHeight(), gmsActivity.getString(R.string.tuto_eighth_2), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ImageView soundOnImageView = firstInstrumentTrackView.findViewById(R.id.track_sound_on_imageview);
                                        int[] loc3 = new int[2];
                                        soundOnImageView.getLocationInWindow(loc3);
                                        gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc3[0], loc3[1], soundOnImageView.getWidth(), soundOnImageView.getHeight(), gmsActivity.getString(R.string.tuto_eighth_3), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                View radiusView = firstInstrumentTrackView.findViewById(R.id.inst_radius_view);
                                                int[] loc4 = new int[2];
                                                radiusView.getLocationInWindow(loc4);
                                                gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc4[0], loc4[1], radiusView.getWidth(), radiusView.getHeight(), gmsActivity.getString(R.string.tuto_eighth_4), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        TextView defaultTextView = view.findViewById(R.id.default_mixer_textview);
                                                        int[] loc5 = new int[2];
                                                        defaultTextView.getLocationInWindow(loc5);
                                                        gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc5[0], loc5[1], defaultTextView.getWidth(), defaultTextView.getHeight(), gmsActivity.getString(R.string.tuto_eighth_5), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                ImageView mixerShuffleImage = view.findViewById(R.id.mixer_shuffle);
                                                                int[] loc6 = new int[2];
                                                                mixerShuffleImage.getLocationInWindow(loc6);
                                                                gmsActivity.tutorialArrowPopup(gmsActivity.getTutorialRoot(), TutorialArrowPosition.TOP, loc6[0], loc6[1], mixerShuffleImage.getWidth(), mixerShuffleImage.getHeight(), gmsActivity.getString(R.string.tuto_eighth_6), new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // The tutorial flag is cleared only when the sixth
                                                                        // popup is dismissed, so leaving the chain early
                                                                        // keeps it eligible for a later view.
                                                                        Utils.setOffTutorialFlag(gmsActivity, "8");
                                                                        rootView.setVisibility(View.INVISIBLE);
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
                    // This is set whether or not the tutorial was shown, which stops later layout
                    // passes from trying again.
                    isAvaiableToShowTutoEighth = true;
                }
            }
        });
        return view;
    }

    /**
     * Only read and written by the global layout listener in onCreateView.
     */
    private boolean isAvaiableToShowTutoEighth = false;

    /**
     * Sizes and wires the header views, then rebuilds the track rows. It is used both on first
     * creation and after undo/redo.
     */
    private void initInstrumentPannel(final View view) {
        initTrackPannelViews(view);
        setTrackPannelByGenre(view);
    }

    //restores the track panel from the selected undo/redo state
    private void executeUndoRedo() {
        // The index is one-based, hence the -1. Storing the selected snapshot lets addUnReList
        // find where to cut off redo entries when a new edit follows an undo.
        unRedoSelectedSongDao = undoRedoList.get(undoRedoSelectedIndex - 1);
        // A deep clone is installed so that later edits to the live TrackInfo objects do not
        // change the snapshot stored in the history.
        Map<Integer, TrackInfo> map = ((SongDao) gmsActivity.deepClone(unRedoSelectedSongDao)).getTrackInfoMap();
        gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE, map);
        setUndoRedoButtonColor();
        // The rebuild reads the map just installed for the current genre, so the rows, sliders and
        // solo states reflect the snapshot.
        initInstrumentPannel(rootView);
    }

    /**
     * Sizes are given in design units and converted with getPxSizeByHeight/getPxSizeByWidth.
     */
    private void initTrackPannelViews(final View passBeyondView) {
        TextView defaultTextView = passBeyondView.findViewById(R.id.default_mixer_textview);
        defaultTextView.setHeight((int) getPxSizeByHeight(74));
        defaultTextView.setWidth((int) getPxSizeByWidth(220));
        setStrokeRadiusBackgroundWithState(defaultTextView, 38, 2, "#ffffff", "#626262", "#66ffffff");

        setResizeText(passBeyondView, R.id.default_mixer_textview, 38);
        setResizeText(passBeyondView, R.id.current_genre_textview, 70);

        TextView currentGenreTextView = passBeyondView.findViewById(R.id.current_genre_textview);
        // Shows the localized name of the current genre, found by its genre index.
        currentGenreTextView.setText(GenreEnum.getGenreStringAt(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE.getGenreIndex()));

        TextView topMarginView = passBeyondView.findViewById(R.id.default_top_margin);
        topMarginView.setHeight((int) getPxSizeByHeight(75));

        TextView bottomMarginView = passBeyondView.findViewById(R.id.default_bottom_margin);
        bottomMarginView.setHeight((int) getPxSizeByHeight(75));

        defaultTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ANALYTICS
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "mx_default");
                //default mixer
                normalPlayBackStopForEditing();

                // Clearing the genre's map makes setTrackPannelByGenre create a fresh map filled
                // with each instrument's default volume and number.
                gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE, null);
                setTrackPannelByGenre(passBeyondView);

                // The reset is recorded as a new undo state, which drops any redo entries past the
                // current one.
                addUnReList();

                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
            }
        });

        //shuffle
        gmsActivity.setTextViewWidthMargin(passBeyondView, R.id.shuffle_right_margin, 58);
        // The shuffle touch area is 50 + 31 + 31 + 31 = 143 design units in each dimension.
        gmsActivity.setTextViewWidthMargin(passBeyondView, R.id.mixer_shuffle_area, 50 + 31 + 31 + 31);
        gmsActivity.setTextViewHeightMargin(passBeyondView, R.id.mixer_shuffle_area, 50 + 31 + 31 + 31);
        ImageView shuffleButton = passBeyondView.findViewById(R.id.mixer_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normalPlayBackStopForEditing();
                // The map exists at this point because setTrackPannelByGenre creates and stores
                // one whenever the panel is built.
                Map<Integer, TrackInfo> teckInfoMap = gmsActivity.trackInfoOfGenreMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
                GenreInstrumentInfo[] genreInstrumentInfoes = gmsActivity.genreInstrumentResourcesMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
                // The native call fills these arrays in place, one slot per genre instrument, in
                // the same order as genreInstrumentInfoes.
                int[] shuffleInstrumentNumbers = new int[genreInstrumentInfoes.length];
                int[] shuffleVolumes = new int[genreInstrumentInfoes.length];
                JNI.shuffleChannelInfo(gmsActivity.CURRENT_SELECTED_GENRE.toString(), shuffleVolumes, shuffleInstrumentNumbers);
                for (int i = 0; i < genreInstrumentInfoes.length; i++) {
                    String instName = genreInstrumentInfoes[i].instrumentString;
                    int instrumentOrder = genreInstrumentInfoes[i].instrumentOrder;
                    int volume = genreInstrumentInfoes[i].volume;
                    int instNum = genreInstrumentInfoes[i].number;

                    TrackInfo trackInfo = teckInfoMap.get(instrumentOrder);

                    // A track with no stored TrackInfo gets the genre defaults, not the shuffled
                    // values. Only tracks that already exist take shuffleVolumes[i] and
                    // shuffleInstrumentNumbers[i].
                    if (trackInfo == null) {
                        trackInfo = new TrackInfo();
                        trackInfo.setInstrumentName(instName);
                        trackInfo.setInstrumentOrder(instrumentOrder);
                        trackInfo.setVolume(volume);
                        trackInfo.setSelectedInstNumber(instNum);
                        teckInfoMap.put(instrumentOrder, trackInfo);
                    } else {
                        trackInfo.setVolume(shuffleVolumes[i]);
                        trackInfo.setSelectedInstNumber(shuffleInstrumentNumbers[i]);
                    }
                }
                // The rows are rebuilt so the sliders and instrument labels pick up the new
                // TrackInfo values before the snapshot is taken.
                setTrackPannelByGenre(passBeyondView);

                addUnReList();

                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
            }
        });
    }

    /**
     * Builds one mixer row. volumIndex is the row position in the volume and number lists. The
     * picker choices come from the paired arrays instrumentNamesInGenre and
     * instrumentNumberInGenre. The row registers itself in soundOnOffForTrackInstrumentList so
     * that solo/mute changes can recompute every row's effective volume.
     */
    private View getTrackInstrumentView(final int volumIndex, final String trackName, final int resourceid, final int colorid, final int opColorId, final String[] instrumentNamesInGenre, final int selectedInstNumber, final Integer[] instrumentNumberInGenre, final List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList, final TrackInfo trackInfo) {
        // variable
        int trackWidth = (int) getPxSizeByWidth(1324);
        int trackPannelInstrumentHeight = (int) getPxSizeByHeight(340);
        int trackPannelInInstrumentHeight = (int) getPxSizeByHeight(340);

        // Inflated with no parent. The caller adds it to the panel, and the LinearLayout params
        // give its size.
        View trackInstrumentView = getLayoutInflater().inflate(R.layout.track_mixer_layout, null);
        trackInstrumentView.setLayoutParams(new LinearLayout.LayoutParams(trackWidth, trackPannelInstrumentHeight));

        ImageView instrumentImageView = trackInstrumentView.findViewById(R.id.instrument_image);
        instrumentImageView.setImageResource(resourceid);
        instrumentImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), android.graphics.PorterDuff.Mode.MULTIPLY);

        final View instrumentButtonView = trackInstrumentView.findViewById(R.id.inst_radius_view);
        int res1 = getResources().getColor(colorid);
        // Adding 0x66000000 shifts only the alpha byte, with int wraparound. For example, an
        // opaque 0xFF alpha becomes 0x65, while the RGB part is unchanged.
        int res2 = getResources().getColor(colorid) + 0x66000000;
        int res3 = getResources().getColor(R.color.inst_bg);
        setStrokeRadiusBackgroundWithState(instrumentButtonView, 50, 4, res1, res2, res3);
        final TextView instrumentNameTextView = trackInstrumentView.findViewById(R.id.instrument_name_textview);
        final String[] instrumentNames = getResources().getStringArray(R.array.instruments_name);
        int insNum = trackInfo.getSelectedInstNumber();
        // The default label comes from the full instruments_name array, indexed by instrument
        // number. The loop further down replaces it with the genre-specific name when the number
        // appears in the genre list.
        String title = instrumentNames[insNum];

        instrumentButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ANALYTICS
                Utils.firebaseLogNewEvent("mx_inst_any_change");
                //ANALYTICS
                int mixer_select_height = (int) getPxSizeByHeight(60);
                ConstraintLayout trackInstrumentPannel;
                // The overlay is created only once, so its left margin is computed from this row's
                // image position at that moment and reused for later taps on any row.
                if (trackInstBackView == null) {
                    trackInstBackView = getLayoutInflater().inflate(R.layout.track_mixer_select_inst, null);
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(rootView.getWidth(), rootView.getHeight());
                    trackInstBackView.setLayoutParams(params);
                    rootView.addView(trackInstBackView);
                    trackInstBackView.setY(0);
                    trackInstBackView.setX(0);
                    // Tapping anywhere on the overlay backdrop hides it. The overlay stays
                    // attached to rootView for reuse.
                    trackInstBackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackInstBackView.setVisibility(View.INVISIBLE);
                        }
                    });

                    trackInstrumentPannel = trackInstBackView.findViewById(R.id.si_main_pannel);
                    trackInstrumentPannel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, trackPannelInInstrumentHeight));

                    setResizeText(trackInstBackView, R.id.si_name_textview, 40);

                    TextView leftMargin = trackInstBackView.findViewById(R.id.si_left_margin);
                    int left = (int) (trackInstrumentView.getX() + instrumentImageView.getX());
                    leftMargin.setWidth(left);

                    TextView rightMargin = trackInstBackView.findViewById(R.id.si_right_margin);
                    rightMargin.setWidth((int) getPxSizeByWidth(50));
                    TextView rightMargin2 = trackInstBackView.findViewById(R.id.si_right_margin2);
                    rightMargin2.setWidth((int) getPxSizeByWidth(50));
                } else {
                    trackInstrumentPannel = trackInstBackView.findViewById(R.id.si_main_pannel);
                }

                TextView topMarginView = trackInstBackView.findViewById(R.id.inst_back_boundary);
                topMarginView.setHeight(trackPannelInstrumentHeight);

                int[] loc1 = new int[2];
                int[] loc2 = new int[2];
                instrumentButtonView.getLocationOnScreen(loc1);
                instrumentButtonView.getLocationInWindow(loc2);

                // The selection strip is centred vertically near the tapped button. It starts from
                // the button's on-screen top and subtracts half the button height and half of the
                // 60-unit strip height.
                trackInstrumentPannel.setY(loc1[1] - (instrumentButtonView.getHeight() / 2) - (mixer_select_height / 2));


                ImageView siImageView = (ImageView) trackInstBackView.findViewById(R.id.si_image);
                siImageView.setImageResource(resourceid);
                siImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), android.graphics.PorterDuff.Mode.MULTIPLY);

                TextView siTextView = (TextView) trackInstBackView.findViewById(R.id.si_name_textview);
                siTextView.setTextColor(getResources().getColor(colorid));
                LinearLayout sInstrumentPannel = trackInstBackView.findViewById(R.id.si_in_pannel);

                // The option circles are cleared on every open, because the same overlay is reused
                // for each row's instrument list.
                sInstrumentPannel.removeAllViews();

                boolean isset = false;

                int tvWidth = (int) getPxSizeByHeight(240);
                int margin50 = (int) getPxSizeByWidth(50);

                gmsActivity.setTextViewHeightMargin(trackInstBackView, R.id.divider_h_si, 240);

                // Each genre option is added as a circle TextView followed by a 50-unit spacer
                // View. Click handlers later tell the circles apart from the spacers with
                // instanceof TextView.
                for (int i = 0; i < instrumentNamesInGenre.length; i++) {
                    final TextView textView = new TextView(gmsActivity);
                    textView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(tvWidth, tvWidth);

                    final int finalI = i;
                    final int instrumentNumber = instrumentNumberInGenre[finalI];
                    // The option matching the track's current instrument number is drawn in the
                    // track colour, and its name goes in the overlay header. isset records that a
                    // match was found.
                    if (instrumentNumber == trackInfo.getSelectedInstNumber()) {
                        isset = true;
                        textView.setTextColor(getResources().getColor(colorid));
                        textView.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));
                        siTextView.setText(instrumentNamesInGenre[finalI]);
                    } else {
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        textView.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                    }

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxSizeByWidth(42));
                    textView.setLines(2);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setLayoutParams(param);
                    textView.setText(instrumentNamesInGenre[finalI]);
                    sInstrumentPannel.addView(textView);

                    View view = new View(gmsActivity);
                    view.setLayoutParams(new LinearLayout.LayoutParams(margin50, 1));
                    sInstrumentPannel.addView(view);
                    // The drum track is not previewed. Every other pick plays the new instrument
                    // number through instSoundPlay before the selection is stored.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            normalPlayBackStopForEditing();
                            setEditedMusicScore(true);
                            //sound play
                            if (resourceid != R.drawable.edit_ic_drum) gmsActivity.instSoundPlay(instrumentNumber);
                            // text color and background
                            for (int i = 0; i < sInstrumentPannel.getChildCount(); i++) {
                                // All option circles, including the "more" circle, are reset to
                                // white before the tapped one is highlighted, so only one appears
                                // selected.
                                if (sInstrumentPannel.getChildAt(i) instanceof TextView) {
                                    TextView tv = (TextView) sInstrumentPannel.getChildAt(i);
                                    tv.setTextColor(Color.parseColor("#ffffff"));
                                    tv.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                                }
                            }
                            ((TextView) v).setTextColor(getResources().getColor(colorid));
                            v.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));
                            //view text and instrument number set
                            instrumentNumberList.set(volumIndex, instrumentNumber);
                            trackInfo.setSelectedInstNumber(instrumentNumber);
                            trackInfo.setInstrumentNumberOrder(finalI);
                            String temp = instrumentNamesInGenre[finalI];
                            siTextView.setText(temp);
                            instrumentNameTextView.setText(temp);

                            //play mode
                            if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
                        }
                    });
                }

                // The extra "more" option appears only for non-premium genres and non-drum tracks.
                if (!gmsActivity.isPremimumGenre(gmsActivity.CURRENT_SELECTED_GENRE) && resourceid != R.drawable.edit_ic_drum) {
                    final TextView textView = new TextView(gmsActivity);
                    textView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(tvWidth, tvWidth);

                    // When no genre option matched, the track uses an instrument from outside the
                    // genre list. The "more" circle is then highlighted and the header shows its
                    // name from the full instruments_name array.
                    if (isset == false) {
                        siTextView.setText(instrumentNames[trackInfo.getSelectedInstNumber()]);
                        textView.setTextColor(getResources().getColor(colorid));
                        textView.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));
                    } else {
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        textView.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxSizeByWidth(42));
                    textView.setLines(2);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setLayoutParams(param);
                    textView.setText("\u2022 \u2022 \u2022");
                    sInstrumentPannel.addView(textView);

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The full instrument chooser opens only when downBaseSf2Progress()
                            // returns false.
                            if (gmsActivity.downBaseSf2Progress()) return;
                            GMSActivity.ChangeInstrumentMore changeInstrumentMore = new GMSActivity.ChangeInstrumentMore() {
                                @Override
                                public void changeInstMore(String instName, int number) {
                                    normalPlayBackStopForEditing();
                                    setEditedMusicScore(true);
                                    for (int i = 0; i < sInstrumentPannel.getChildCount(); i++) {
                                        if (sInstrumentPannel.getChildAt(i) instanceof TextView) {
                                            TextView tv = (TextView) sInstrumentPannel.getChildAt(i);
                                            tv.setTextColor(Color.parseColor("#ffffff"));
                                            tv.setBackground(getStrokeRadiusDrawableByNote5(240, "#ffffff", 2));
                                        }
                                    }
                                    ((TextView) v).setTextColor(getResources().getColor(colorid));
                                    v.setBackground(getStrokeRadiusDrawableByNote5(240, getResources().getColor(colorid), 2));
                                    //view text and instrument number set
                                    instrumentNumberList.set(volumIndex, number);
                                    trackInfo.setSelectedInstNumber(number);
                                    // The order is set to the genre list length, one past the last
                                    // genre option, to mark a pick from outside the list. For
                                    // example, with 4 genre options the stored order is 4.
                                    trackInfo.setInstrumentNumberOrder(instrumentNamesInGenre.length);
                                    siTextView.setText(instName);
                                    instrumentNameTextView.setText(instName);

                                    //play mode
                                    if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
                                }
                            };
                            gmsActivity.getMoreInstrumentSelectionView(changeInstrumentMore, trackName);
                        }
                    });
                }
                trackInstBackView.setVisibility(View.VISIBLE);
            }
        });

        // Finds the genre-specific display name for the selected number and stops at the first
        // match. If none matches, title keeps the name from the full array.
        for (int i = 0; i < instrumentNamesInGenre.length; i++) {
            int instrumentNumber = instrumentNumberInGenre[i];
            if (instrumentNumber == trackInfo.getSelectedInstNumber()) {
                String temp = instrumentNamesInGenre[i];
                instrumentNameTextView.setText(temp);
                title = temp;
                break;
            }
        }

        instrumentNameTextView.setText(title);
        instrumentNameTextView.setTextColor(getResources().getColor(colorid));
        setResizeText(trackInstrumentView, R.id.instrument_name_textview, 40);

        final ImageView trackSoundOnImage = trackInstrumentView.findViewById(R.id.track_sound_on_imageview);
        final ImageView trackSoundOffImage = trackInstrumentView.findViewById(R.id.track_sound_off_imageview);

        TextView defaultTextView = trackInstrumentView.findViewById(R.id.insrument_right_margin);
        defaultTextView.setWidth((int) getPxSizeByWidth(50));

        TextView textView = trackInstrumentView.findViewById(R.id.solo_margin);
        textView.setHeight((int) getPxSizeByHeight(45));

        ConstraintLayout trackInLayout = trackInstrumentView.findViewById(R.id.track_in_pannel);
        trackInLayout.setBackground(getRadiusDrawable(25, "#202228"));
        //init volume seekbar
        CustomSeekbar volumeSeekbar = trackInstrumentView.findViewById(R.id.track_volume_seekbar);


        final CustomSeekbar volumeSeekbarRef = volumeSeekbar;
        // Registration happens before soundOnOff at the end of this method. During the first
        // build, each row's check therefore sees only the rows built so far, and the last row's
        // check covers them all.
        soundOnOffForTrackInstrumentList.add(new SoundOnOffForTrackInstrument(volumeSeekbarRef, trackInfo, volumIndex));
        volumeSeekbar.setProgress(trackInfo.getVolume());

        volumeSeekbar.setColorValue(getResources().getColor(colorid));
        // Progress changes are committed only when the drag ends, so intermediate values reach
        // neither the lists nor the undo history.
        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback stops as soon as a drag begins, so the change takes effect before
                // playback resumes.
                normalPlayBackStop();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setEditedMusicScore(true);
                // The raw slider value is written even if the track is muted or another track is
                // soloed. The solo/mute effect is applied only when soundOnCheck runs again.
                instrumentVolumeList.set(volumIndex, seekBar.getProgress());
                trackInfo.setVolume(seekBar.getProgress());

                addUnReList();

                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
            }
        });

        // The sound-on button toggles solo: normal (0) or muted (1) becomes solo (2), and solo
        // returns to normal.
        trackSoundOnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normalPlayBackStop();
                int soloStatus = trackInfo.getSoloStatus();
                switch (soloStatus) {
                    case 0:
                    case 1:
                        soloStatus = 2;
                        break;
                    default:
                        soloStatus = 0;
                        break;
                }

                trackInfo.setSoloStatus(soloStatus);
                // The new status is stored in the TrackInfo before the snapshot is taken, and then
                // soundOnOff redraws the row and recomputes all volumes.
                addUnReList();

                soundOnOff(soloStatus, trackSoundOnImage, trackSoundOffImage, volumeSeekbarRef, colorid, opColorId, soundOnOffForTrackInstrumentList);
                setEditedMusicScore(true);
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
            }
        });

        // The sound-off button toggles mute: normal (0) or solo (2) becomes muted (1), and muted
        // returns to normal.
        trackSoundOffImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normalPlayBackStop();
                int soloStatus = trackInfo.getSoloStatus();
                switch (soloStatus) {
                    case 0:
                    case 2:
                        soloStatus = 1;
                        break;
                    default:
                        soloStatus = 0;
                        break;
                }
                trackInfo.setSoloStatus(soloStatus);
                addUnReList();

                soundOnOff(soloStatus, trackSoundOnImage, trackSoundOffImage, volumeSeekbarRef, colorid, opColorId, soundOnOffForTrackInstrumentList);
                setEditedMusicScore(true);
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) gmsActivity.setSynthGetMidi();
            }
        });

        // Applies the stored solo status to the new row's icons and slider, and recomputes
        // effective volumes across the rows registered so far.
        soundOnOff(trackInfo.getSoloStatus(), trackSoundOnImage, trackSoundOffImage, volumeSeekbarRef, colorid, opColorId, soundOnOffForTrackInstrumentList);

        return trackInstrumentView;
    }


    // soloStatus: 0 = normal, 1 = muted, 2 = solo
    private void soundOnOff(int soloStatus, ImageView soundOnImageView, ImageView soundOffImageView, CustomSeekbar volumeSeekbarRef, int colorid, int opColorId, List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList) {
        // Only this row's icons and slider are restyled. Muted rows get a disabled slider in
        // opColorId, normal and solo rows an enabled slider in the track colour. A status outside
        // 0 to 2 leaves the styling unchanged.
        switch (soloStatus) {
            case 0:
                soundOnImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), android.graphics.PorterDuff.Mode.MULTIPLY);
                soundOffImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), android.graphics.PorterDuff.Mode.MULTIPLY);

                volumeSeekbarRef.setEnabled(true);
                volumeSeekbarRef.setMixerSeekbar(true);
                volumeSeekbarRef.setColorValue(getResources().getColor(colorid));
                break;
            case 1:
                soundOnImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), android.graphics.PorterDuff.Mode.MULTIPLY);
                soundOffImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), android.graphics.PorterDuff.Mode.MULTIPLY);

                volumeSeekbarRef.setMixerSeekbar(true);
                volumeSeekbarRef.setEnabled(false);
                volumeSeekbarRef.setColorValue(getResources().getColor(opColorId));
                break;
            case 2:

                soundOnImageView.setColorFilter(ContextCompat.getColor(gmsActivity, colorid), android.graphics.PorterDuff.Mode.MULTIPLY);
                soundOffImageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.instrument_all_op), android.graphics.PorterDuff.Mode.MULTIPLY);

                volumeSeekbarRef.setMixerSeekbar(true);
                volumeSeekbarRef.setEnabled(true);
                volumeSeekbarRef.setColorValue(getResources().getColor(colorid));
                break;
        }
        // The row styling is done first, and then the effective volume of every registered row is
        // recomputed, because a solo on one track silences the others.
        soundOnCheck(soundOnOffForTrackInstrumentList);
    }

    /**
     * Derives effective volumes from each row's solo status and slider position, not from
     * TrackInfo.getVolume. For example, with statuses [0,1,2] and sliders [80,60,70] the result is
     * [0,0,70]. With statuses [0,1,0] and sliders [80,60,50] it is [80,0,50].
     */
    private void soundOnCheck(List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList) {
        boolean soundSolo = false;
        int soundOffCount = 0;
        // The first pass assumes a solo exists: every non-solo row is set to 0 and every solo row
        // to its slider value.
        for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
            SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = soundOnOffForTrackInstrumentList.get(i);
            int soloStatus = soundOnOffForTrackInstrument.trackInfo.getSoloStatus();
            switch (soloStatus) {
                case 0:
                    soundOffCount++;
                    instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, 0);
                    break;
                case 1:
                    instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, 0);
                    break;
                case 2:
                    instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, soundOnOffForTrackInstrument.volumeSeekbar.getProgress());
                    soundSolo = true;
                    break;
            }
        }

        // With no solo anywhere, normal rows get their slider values back and muted rows stay at
        // 0. When a solo exists, the first pass is the result.
        if (soundSolo == false) {
            for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
                SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = soundOnOffForTrackInstrumentList.get(i);
                int soloStatus = soundOnOffForTrackInstrument.trackInfo.getSoloStatus();
                switch (soloStatus) {
                    case 0:
                        instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, soundOnOffForTrackInstrument.volumeSeekbar.getProgress());
                        break;
                    case 1:
                        instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, 0);
                        break;
                    case 2:
                        break;
                }
            }
        } else if (soundSolo == false && soundOffCount >= soundOnOffForTrackInstrumentList.size()) {
            for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
                SoundOnOffForTrackInstrument soundOnOffForTrackInstrument = soundOnOffForTrackInstrumentList.get(i);
                instrumentVolumeList.set(soundOnOffForTrackInstrument.volumeIndex, soundOnOffForTrackInstrument.volumeSeekbar.getProgress());
            }
        }
    }

    /**
     * Rebuilds every row for the current genre. It creates the genre's TrackInfo map when missing,
     * fills any absent track with the instrument's defaults, and shares the map with the current
     * SongDao. Later edits to the TrackInfo objects are therefore seen by the next snapshot.
     */
    public void setTrackPannelByGenre(final View view) {
        instrumentTrackPannel = view.findViewById(R.id.track_instrument_pannel);
        instrumentTrackPannel.removeAllViews();
        // Both lists are pre-filled with zeros to the genre's instrument count, so that set(index,
        // value) works for each row below.
        int instrumentNum = GenreInstrumentInfo.genreStringOrderLength(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE);
        instrumentVolumeList = new ArrayList<Integer>(instrumentNum);
        instrumentNumberList = new ArrayList<Integer>(instrumentNum);
        for (int i = 0; i < instrumentNum; i++) {
            instrumentVolumeList.add(0);
            instrumentNumberList.add(0);
        }

        GenreInstrumentInfo[] genreInstrumentInfos = gmsActivity.genreInstrumentResourcesMap.get(gmsActivity.CURRENT_SELECTED_GENRE);

        Map<Integer, TrackInfo> trackInfoMap = gmsActivity.trackInfoOfGenreMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
        if (trackInfoMap == null) {
            trackInfoMap = new HashMap<Integer, TrackInfo>();
            gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE, trackInfoMap);
        }
        // The SongDao receives the same map object. TrackInfo changes made through the rows are
        // reflected there without a copy.
        gmsActivity.currentSongDao.setTrackInfoMap(trackInfoMap);

        // A new list is built per rebuild, so solo/mute recomputation only covers rows of the
        // current panel.
        List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList = new ArrayList<SoundOnOffForTrackInstrument>();

        for (int i = 0; i < genreInstrumentInfos.length; i++) {
            TrackInfo trackInfo;
            String instName = genreInstrumentInfos[i].instrumentString;
            int instrumentOrder = genreInstrumentInfos[i].instrumentOrder;
            int number = genreInstrumentInfos[i].number;

            // Tracks are looked up by instrument order, not by array position.
            trackInfo = trackInfoMap.get(instrumentOrder);
            if (trackInfo == null) {
                instrumentVolumeList.set(i, genreInstrumentInfos[i].volume);
                instrumentNumberList.set(i, genreInstrumentInfos[i].number);
                trackInfo = new TrackInfo();
                trackInfo.setInstrumentName(instName);
                trackInfo.setInstrumentOrder(instrumentOrder);
                trackInfo.setVolume(genreInstrumentInfos[i].volume);
                trackInfo.setSelectedInstNumber(number);
                trackInfoMap.put(instrumentOrder, trackInfo);
            } else {
                // For an existing track, the stored instrument number replaces the genre default
                // passed to the row. The lists are filled at the track's stored instrument order,
                // while the row itself is built with loop position i.
                number = trackInfo.getSelectedInstNumber();
                instrumentVolumeList.set(trackInfo.getInstrumentOrder(), trackInfo.getVolume());
                instrumentNumberList.set(trackInfo.getInstrumentOrder(), trackInfo.getSelectedInstNumber());
            }
            // Each row is followed by a 40-unit spacer, so the panel's child count is twice the
            // number of instruments. The tutorial's getChildAt(0) is the first row.
            instrumentTrackPannel.addView(getTrackInstrumentView(i, instName, genreInstrumentInfos[i].imageResourceId, genreInstrumentInfos[i].colorRecourceId, genreInstrumentInfos[i].opColorRecourceId, genreInstrumentInfos[i].instrumentNamesInGenre, number, genreInstrumentInfos[i].instrumentNumberInGenre, soundOnOffForTrackInstrumentList, trackInfo));
            instrumentTrackPannel.addView(getTrackMargin40());
        }
    }

    /**
     * A spacer whose height is 40 design units converted with getPxSizeByHeight.
     */
    private View getTrackMargin40() {
        int viewHeight = (int) getPxSizeByHeight(40);
        View defaultInstrument = new View(gmsActivity);
        defaultInstrument.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, viewHeight));
        return defaultInstrument;
    }

    /**
     * While a song plays, the key up/down buttons and undo/redo are disabled. On re-enable,
     * setUndoRedoButtonColor sets the undo/redo state from the current history position instead of
     * enabling both.
     */
    public void setEnableOptionsWhilePlaySong(boolean enable) {
        seekbarThumbAlpha(enable);
        gmsActivity.msKeyUpTextView.setEnabled(enable);
        gmsActivity.msKeyDownTextView.setEnabled(enable);
        if (enable) {
            setUndoRedoButtonColor();
        } else {
            gmsActivity.undoImageView.setEnabled(false);
            gmsActivity.redoImageView.setEnabled(false);
        }
    }

    /**
     * Records the current song state as the newest undo entry, discarding any redo entries past
     * the selected one first.
     */
    public void addUnReList() {
        if (undoRedoSelectedIndex != undoRedoList.size()) {
            // Removes every entry after the selected snapshot. The i-- keeps the index in place as
            // the list shrinks. If the selected snapshot is not in the list, indexOf gives -1, the
            // loop starts at 0, and every entry is removed.
            for (int i = undoRedoList.indexOf(unRedoSelectedSongDao) + 1; i < undoRedoList.size(); i++) {
                undoRedoList.remove(i);
                i--;
            }
        }

        // One entry is dropped before adding only when the size is already over 100. The list
        // therefore tops out at 101 entries: at 100 nothing is removed and the add makes 101, and
        // at 101 one is removed and the add brings it back to 101.
        if (undoRedoList.size() > 100) {
            undoRedoList.remove(0);
        }

        // setSongDaoDatas fills a new SongDao from the activity's current state. The stored copy
        // is deep-cloned so later edits cannot change it.
        SongDao songDao = new SongDao();
        gmsActivity.setSongDaoDatas(songDao);
        undoRedoList.add((SongDao) gmsActivity.deepClone(songDao));
        // After an add the index always points at the newest entry, so redo is unavailable until
        // the next undo.
        undoRedoSelectedIndex = undoRedoList.size();
        setUndoRedoButtonColor();

    }

    /**
     * Links one row's slider and TrackInfo to its position in instrumentVolumeList, so that
     * soundOnCheck can rewrite any row's effective volume.
     */
    class SoundOnOffForTrackInstrument {
        public CustomSeekbar volumeSeekbar;
        public TrackInfo trackInfo;
        public int volumeIndex;

        public SoundOnOffForTrackInstrument(CustomSeekbar volumeSeekbar, TrackInfo trackInfo, int volumeIndex) {
            super();
            this.volumeSeekbar = volumeSeekbar;
            this.trackInfo = trackInfo;
            this.volumeIndex = volumeIndex;
        }
    }

    @Override
    public void undo() {
        normalPlayBackStopForEditing();
        // The 50 ms delay lets the playback stop above go through before the handler moves back
        // one snapshot.
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void redo() {
        normalPlayBackStopForEditing();
        // Message 1 moves forward one snapshot, limited by the size check in the handler.
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(1, 50);
    }

    @Override
    public void onDestroy() {
        // Saves the history position in a static field on the activity class, which onCreateView
        // reads back when the shared history list is not empty.
        GMSActivity.mixerUndoRedoIndex = undoRedoSelectedIndex;
        super.onDestroy();
    }
}
