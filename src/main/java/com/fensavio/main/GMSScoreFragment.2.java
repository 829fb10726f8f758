package com.fensavio.main;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensavio.analysis.JNI;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.MusicScoreLinearLayout;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.billthefarmer.mididriver.MidiDriver;

public class GMSScoreFragment extends GMSFragment {

    public ConstraintLayout rootView;
    private ImageView catchPlayHaedImageView;
    private TextView mPlayBar;
    private TextView mPlaybarTvHorizontalMode;
    private TextView mPlaybarTvVerticalMode;
    private PlayBarHandler playBarHandler;
    private PlayBarHandler playBarHandlerForSfSynth;
    private EditHandler autoScrollingPlayingBarHandler;
    private EditHandler musicScoreVerticalModeHandler;
    private View parentView;
    private float lyricTextSize;
    private EditHandler edtingDirectionControllHandler;
    private EditHandler edtingSelectBoundaryControllHandler;
    private EditHandler editingPannelHorizontalScrollControllHandler;
    private Paint paint = new Paint();
    private DashPathEffect dashPathEffect;
    public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;
    private boolean isUpdatedMusicScoreLayout = false;
    private boolean isHorizontalMusicScoreMode = true;
    private boolean isScrolledByUserWhilePlayBack = false;
    private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<>();
    private String[] currentGenreChords;
    private MusicalDrawUIElementABS selecteElementabs;
    private LinearLayout editGuidePannel;
    private TextView noteSelectTextView;
    private TextView chordSelectTextView;
    private MusicScoreLinearLayout musicScoreSymbolsViewPannel;
    private TextView previousSelectedEditingTabTextView;
    private EditText lyricEditText;
    private TextView lyeditLeftTextView;
    private MusicalDrawUIElementABS prevPlayElement;
    private Map<EditText, TextView> editTextTextViewMap = new HashMap<>();
    private CustomScrollView musicScoreScrollView;
    private CustomHorizontalScrollView musicScoreHorizontalView;
    private EditHandler playBarMoveBySeekbarHandler;
    private TextView bpmTextView;
    private EditHandler musicScoreUndoRedoHandler;
    private InputMethodManager imm;
    private boolean isAvaiableToShowTutoNineth;
    private EditHandler noteChordSelectHandler;
    private MidiDriver midiDriver;
    private TextView genreTextView;
    private int staffLeftMarginPx;
    private TextView tapANoteTextView;
    private int staffSpace;
    private Bitmap tailUpBitmap;
    private Bitmap tailUpPlusBitmap;
    private Bitmap tailDownBitMap;
    private Bitmap tailDownPlusBitMap;
    private Bitmap tailDownPlusHighestBitMap;
    private Bitmap rest4Bitmap;
    private Bitmap rest8Bitmap;
    private Bitmap rest16Bitmap;
    private Bitmap rest32Bitmap;
    private Bitmap rest64Bitmap;
    private Bitmap restSelected4Bitmap;
    private Bitmap restSelected8Bitmap;
    private Bitmap restSelected16Bitmap;
    private Bitmap restSelected32Bitmap;
    private Bitmap restSelected64Bitmap;
    private Bitmap sharpBitmap;
    private Bitmap flatBitmap;
    private Bitmap naturalBitmap;
    private Bitmap ssharpBitmap;
    private Bitmap sflatBitmap;
    private Bitmap snaturalBitmap;
    private Bitmap octaava8;
    private Bitmap octaava15;
    private Bitmap va;
    private Bitmap vb;
    private Bitmap ma;
    private Bitmap mb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gms_score_pannel, container, false);
        parentView = view;

        // The MIDI driver is configured only once it reports it has started. With no driver, no
        // listener is set.
        if (midiDriver != null) {
            midiDriver.setOnMidiStartListener(new MidiDriver.OnMidiStartListener() {
                @Override
                public void onMidiStart() {
                    midiDriver.config();
                }
            });
        }

        // Left staff margin, scaled from a 30-unit design width to the device width.
        staffLeftMarginPx = (int) getPxSizeByWidth(30.0F);
        Utils.initMetronmeSoundPool(gmsActivity);

        rootView = parentView.findViewById(R.id.root_view);

        gmsActivity.musicScoreTitle = parentView.findViewById(R.id.score_title);
        gmsActivity.musicScoreTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTitle();
            }
        });
        gmsActivity.musicScoreTitle.setText(gmsActivity.currentSongDao.getSongName());


        catchPlayHaedImageView = parentView.findViewById(R.id.catch_playhead_img);
        catchPlayHaedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play bar position is sent as the message code: x in horizontal mode, y in
                // vertical mode. Only horizontal mode hides the catch-playhead button and clears
                // the user-scrolled flag, so auto-scrolling resumes there.
                autoScrollingPlayingBarHandler.sendEmptyMessage((int) (isHorizontalMusicScoreMode ? mPlayBar.getX() : mPlayBar.getY()));
                if (isHorizontalMusicScoreMode) {
                    setCatchHeadVisible(false);
                    isScrolledByUserWhilePlayBack = false;
                }

            }
        });

        // The dash pattern is on/off lengths in width-scaled pixels, with a phase of 2.
        dashPathEffect = new DashPathEffect(new float[]{getPxSizeByWidth(23.0F), getPxSizeByWidth(19.0F)}, 2);

        paint = new Paint();
        paint.setAntiAlias(true);

        mPlaybarTvHorizontalMode = parentView.findViewById(R.id.m_playbar);
        mPlaybarTvVerticalMode = parentView.findViewById(R.id.m_playbar_vertical);

        tailUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_up);
        tailUpPlusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_up_plus);
        tailDownBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_down);
        tailDownPlusBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_down_plus_low);
        tailDownPlusHighestBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_down_plus_highest);

        Drawable r4 = getResources().getDrawable(R.drawable.ic_r4);
        Drawable r8 = getResources().getDrawable(R.drawable.ic_r8);
        Drawable r16 = getResources().getDrawable(R.drawable.ic_r16);
        Drawable r32 = getResources().getDrawable(R.drawable.ic_r32);
        Drawable r64 = getResources().getDrawable(R.drawable.ic_r64);


        // Rest glyphs are rasterised once here at size 200 so drawing code can reuse the bitmaps.
        rest4Bitmap = getBitmapFromDrawable(r4, 200);
        rest8Bitmap = getBitmapFromDrawable(r8, 200);
        rest16Bitmap = getBitmapFromDrawable(r16, 200);
        rest32Bitmap = getBitmapFromDrawable(r32, 200);
        rest64Bitmap = getBitmapFromDrawable(r64, 200);

        Drawable sr4 = getResources().getDrawable(R.drawable.ic_selected_r4);
        Drawable sr8 = getResources().getDrawable(R.drawable.ic_selected_r8);
        Drawable sr16 = getResources().getDrawable(R.drawable.ic_selected_r16);
        Drawable sr32 = getResources().getDrawable(R.drawable.ic_selected_r32);
        Drawable sr64 = getResources().getDrawable(R.drawable.ic_selected_r64);

        restSelected4Bitmap = getBitmapFromDrawable(sr4, 200);
        restSelected8Bitmap = getBitmapFromDrawable(sr8, 200);
        restSelected16Bitmap = getBitmapFromDrawable(sr16, 200);
        restSelected32Bitmap = getBitmapFromDrawable(sr32, 200);
        restSelected64Bitmap = getBitmapFromDrawable(sr64, 200);


        Drawable shc = getResources().getDrawable(R.drawable.ic_sharp);
        Drawable flt = getResources().getDrawable(R.drawable.ic_flat);
        Drawable ntl = getResources().getDrawable(R.drawable.ic_natural);

        sharpBitmap = getBitmapFromDrawable(shc, 200);
        flatBitmap = getBitmapFromDrawable(flt, 200);
        naturalBitmap = getBitmapFromDrawable(ntl, 200);


        Drawable sshc = getResources().getDrawable(R.drawable.ic_selected_sharp);
        Drawable sflt = getResources().getDrawable(R.drawable.ic_selected_flat);
        Drawable sntl = getResources().getDrawable(R.drawable.ic_selected_natural);

        ssharpBitmap = getBitmapFromDrawable(sshc, 200);
        sflatBitmap = getBitmapFromDrawable(sflt, 200);
        snaturalBitmap = getBitmapFromDrawable(sntl, 200);


        octaava8 = BitmapFactory.decodeResource(getResources(), R.drawable.oc_8);
        octaava15 = BitmapFactory.decodeResource(getResources(), R.drawable.oc_15);
        va = BitmapFactory.decodeResource(getResources(), R.drawable.va);
        vb = BitmapFactory.decodeResource(getResources(), R.drawable.vb);
        ma = BitmapFactory.decodeResource(getResources(), R.drawable.ma);
        mb = BitmapFactory.decodeResource(getResources(), R.drawable.mb);

        // Sizes and margins below are given in design units and rescaled to the current screen.
        setTextViewHeightMarginByIphone4Inch(parentView, R.id.score_bottom_margin, 16);

        //music title
        setResizeTextByIphone4Inch(parentView, R.id.score_title, 32);

        //music title edit
        setResizeTextByIphone4Inch(parentView, R.id.score_title_edittext, 32);

        //music genre text
        setResizeTextByIphone4Inch(parentView, R.id.score_genre, 26);

        //tap a note text
        setResizeTextByIphone4Inch(parentView, R.id.tap_a_note_text, 18);


        //note select text
        setResizeTextByIphone4Inch(parentView, R.id.note_select_text, 20);

        //chord select text
        setResizeTextByIphone4Inch(parentView, R.id.chord_select_text, 20);


        setTextViewHeightMarginByIphone4Inch(parentView, R.id.note_select_text, 60);
        setTextViewHeightMarginByIphone4Inch(parentView, R.id.chord_select_text, 60);
        setTextViewWidthMarginByIphone4Inch(parentView, R.id.tap_a_note_text, 588);
        setTextViewHeightMarginByIphone4Inch(parentView, R.id.tap_a_note_text, 60);
        setTextViewHeightMarginByIphone4Inch(parentView, R.id.current_select_text, 8);

        genreTextView = parentView.findViewById(R.id.score_genre);
        genreTextView.setText(GenreEnum.getGenreStringAt(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE.getGenreIndex()));

        editGuidePannel = parentView.findViewById(R.id.tap_a_note_pannel);
        tapANoteTextView = parentView.findViewById(R.id.tap_a_note_text);
        tapANoteTextView.setBackground(gmsActivity.getRadiusDrawable(60, "#f1f1f1"));

        musicScoreScrollView = parentView.findViewById(R.id.musicscore_scroll_view);
        musicScoreHorizontalView = parentView.findViewById(R.id.musicscore_h_scroll_view);

        musicScoreHorizontalView.setGmsScoreFragment(this);

        musicScoreSymbolsViewPannel = parentView.findViewById(R.id.add_musicscore_view);
        // The first global layout scrolls the score down by five staff spaces. The flag stops
        // later layout passes from resetting the user's scroll.
        musicScoreSymbolsViewPannel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isUpdatedMusicScoreLayout == false) {
                    musicScoreScrollView.scrollTo(0, staffSpace * 5);
                    isUpdatedMusicScoreLayout = true;
                }
            }
        });

        noteSelectTextView = parentView.findViewById(R.id.note_select_text);
        chordSelectTextView = parentView.findViewById(R.id.chord_select_text);

        // The note tab starts selected and is remembered so the next tab switch can deselect it.
        previousSelectedEditingTabTextView = noteSelectTextView;
        previousSelectedEditingTabTextView.setSelected(true);

        setEnableToTouchOnEditPannel(true);

        // 현재 선택된 악기에 대한 코드를 구한다.
        int[] chordModelIds = gmsActivity.getCurrentChordIdsByGenre();
        // Chords are requested only when the genre has chord ids. Otherwise currentGenreChords
        // stays null.
        if (chordModelIds.length > 0) {
            // The sharp/flat spelling passed to JNI follows the current key signature.
            currentGenreChords = JNI.getChordsForEdit(chordModelIds, gmsActivity.keysignatureValue, AccidentalType.getAccidentalTypeByKeysignature(gmsActivity.keysignatureValue) == AccidentalType.SHARP);

        }

        addMusicScoreElementsToHorizontalViewPannel();
        addIconsToEditPannel(1);

        gmsActivity.playSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the play bar and seek the soft synth. Progress set by
                // playback still updates the shown play time below.
                if (fromUser) {
                    setMovePlayBarToCurrentPosition(seekBar.getProgress());
                }
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                    if (fromUser && gmsActivity.sfPlayWithSoftSynth != null) {
                        gmsActivity.sfPlayWithSoftSynth.setElapsedMillisec(progress);
                    }
                }

                gmsActivity.setCurrentPlayTime(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the last played element after a drag means the next playback step does
                // not compare against a stale element.
                prevPlayElement = null;
            }
        });

        bpmTextView = parentView.findViewById(R.id.bpm);
        setResizeTextByIphone4Inch(parentView, R.id.bpm, 20);
        bpmTextView.setText(" =" + gmsActivity.bpm);
        bpmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHorizontalMusicScoreMode) {
                    Utils.firebaseLogEvent(0, "editor_bpm");
                    gmsActivity.showBpmChangePannel();
                }

            }
        });


        gmsActivity.writerTextView = parentView.findViewById(R.id.writer);
        gmsActivity.writerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editWriter();
            }
        });
        setResizeTextByIphone4Inch(parentView, R.id.writer, 20);
        setResizeTextByIphone4Inch(parentView, R.id.writer_edittext, 20);


        // The writer falls back to the user name when the stored writer is null or empty.
        if (gmsActivity.currentSongDao.getSongWriter() == null || gmsActivity.currentSongDao.getSongWriter().isEmpty()) {
            gmsActivity.writerTextView.setText(gmsActivity.userName);
        } else {
            gmsActivity.writerTextView.setText(gmsActivity.currentSongDao.getSongWriter());
        }


        // Only one play bar handler is created, depending on soft synth support. The other field
        // stays null.
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            playBarHandlerForSfSynth = new PlayBarHandler(this, 1);
        } else {
            playBarHandler = new PlayBarHandler(this, 0);
        }
        autoScrollingPlayingBarHandler = new EditHandler(this, 0);

        edtingDirectionControllHandler = new EditHandler(this, 1);
        edtingSelectBoundaryControllHandler = new EditHandler(this, 2);
        editingPannelHorizontalScrollControllHandler = new EditHandler(this, 3);
        musicScoreVerticalModeHandler = new EditHandler(this, 4);
        lyricEditText = parentView.findViewById(R.id.lyric_edittext);

        setResizeTextByIphone4Inch(parentView, R.id.lyric_edittext, 18);
        lyricTextSize = getWidthByIphone4Inch(18);
        lyricEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change writes the whole lyric text to the selected element and
                // records an undo entry. With no selection, edits are ignored.
                if (selecteElementabs != null) {
                    selecteElementabs.setLyrics(lyricEditText.getText().toString());
                    selecteElementabs.getParentOneMeasureView().invalidate();
                    addUnReList();
                }


            }
        });

        lyricEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (selecteElementabs != null) {
                        selecteElementabs.setLyrics(lyricEditText.getText().toString());
                        selecteElementabs.getParentOneMeasureView().invalidate();
                        if (selectedElementList != null) {
                            selectedElementList.clear();
                        }
                        // next 동작시 다음 음으로 가기
                        int index = gmsActivity.musicScoreElementList.indexOf(selecteElementabs) + 1;

                        boolean isNotMoveByCurrentElementHasTie = false;
                        // a tied note skips ahead past the element that ends the tie
                        if (selecteElementabs.getTieType() == 1 || selecteElementabs.getTieType() == 3) {
                            for (int i = index; i < gmsActivity.musicScoreElementList.size(); i++) {
                                if (gmsActivity.musicScoreElementList.get(i).getTieType() == 2) {
                                    index = i + 1;
                                    break;
                                }
                            }

                        }

                        if (index < gmsActivity.musicScoreElementList.size()) {

                            // Selecting the next note is done by sending a synthetic tap to the
                            // panel. The down event lands at the note's horizontal centre, offset
                            // by its measure's x. The up event at -1,-1 ends the gesture.
                            for (int i = index; i < gmsActivity.musicScoreElementList.size(); i++) {
                                if (gmsActivity.musicScoreElementList.get(i).getType() == Type.note) {
                                    MusicalDrawUIElementABS musicalDrawUIElementABS = gmsActivity.musicScoreElementList.get(i);
                                    MotionEvent moveEvent = MotionEvent.obtain(
                                            0L,
                                            1L,
                                            MotionEvent.ACTION_DOWN,
                                            musicalDrawUIElementABS.getStart_x() + musicalDrawUIElementABS.getParentOneMeasureView().getX() + musicalDrawUIElementABS.getWidth() / 2,
                                            musicalDrawUIElementABS.getStart_y(),
                                            0
                                    );

                                    musicScoreSymbolsViewPannel.dispatchTouchEvent(moveEvent);
                                    moveEvent = MotionEvent.obtain(
                                            2L,
                                            3L,
                                            MotionEvent.ACTION_UP,
                                            -1,
                                            -1,
                                            0
                                    );
                                    musicScoreSymbolsViewPannel.dispatchTouchEvent(moveEvent);

                                    // 다음 가사를 위해 focus 이동
                                    showInputLyrics();
                                    // Despite its name, this flag being true means focus moved to
                                    // a following note. When no note follows, the keyboard and
                                    // lyric field are hidden instead.
                                    isNotMoveByCurrentElementHasTie = true;
                                    break;
                                }
                            }
                        }

                        if (isNotMoveByCurrentElementHasTie == false) {

                            // 더 이상 가사를 입력할 필요없는 경우 키보드, edit text hide
                            hideSoftKeyboard();
                            lyricEditText.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Returning true consumes the Next action so the IME does not move focus on
                    // its own.
                    return true;
                } else {
                    return false;
                }


            }
        });

        // -1 with false starts with these buttons disabled.
        setEnableEblButtons(-1, false);

        imm = (InputMethodManager) gmsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText musicScoreTitleEditText = parentView.findViewById(R.id.score_title_edittext);

        EditText writerEditText = parentView.findViewById(R.id.writer_edittext);

        editTextTextViewMap.put(musicScoreTitleEditText, gmsActivity.musicScoreTitle);
        editTextTextViewMap.put(writerEditText, gmsActivity.writerTextView);
        // The lyric field has no paired text view, so it maps to null.
        editTextTextViewMap.put(lyricEditText, null);
        lyeditLeftTextView = parentView.findViewById(R.id.leleft_textview);

        playBarMoveBySeekbarHandler = new EditHandler(this, 5);

        ImageView verticalModeImageView = (ImageView) parentView.findViewById(R.id.vertical_mode);
        verticalModeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllMusicScoreVertical(verticalModeImageView);
            }
        });

        noteSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentSelectedEditMode(noteSelectTextView);
            }
        });
        chordSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentSelectedEditMode(chordSelectTextView);
                boolean tuto11 = Utils.getTutorialFlag(gmsActivity, "11");
                final ConstraintLayout tutoRootView = gmsActivity.getTutorialRoot();

                // Tutorial step 11 shows only while its flag is set and no tutorial overlay is
                // already visible.
                if (tuto11 && tutoRootView.isShown() == false) {
                    int[] rootViewPosition = new int[2];
                    v.getLocationInWindow(rootViewPosition);
                    gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.BOTTOM, rootViewPosition[0], rootViewPosition[1] + v.getHeight(), v.getHeight(), v.getHeight(), getString(R.string.tuto_elev_1), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.setOffTutorialFlag(gmsActivity, "11");
                            tutoRootView.setVisibility(View.INVISIBLE);
                        }
                    }, 4);
                }
            }
        });


        undoRedoList = gmsActivity.scoreUndoRedoList;
        musicScoreUndoRedoHandler = new EditHandler(this, 7);

        // An empty undo list always gets the current state as its first entry.
        if (undoRedoList.size() > 0) {
            boolean needToAddList = false;

            // A genre change, or chord ids that differ in length or any value, selects the entry
            // before the global index and appends the new state.
            if (gmsActivity.previousSelectedGenreEnum != null && gmsActivity.previousSelectedGenreEnum != gmsActivity.CURRENT_SELECTED_GENRE) {
                undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex - 1;
                needToAddList = true;
            } else {
                // If previous chord ids are null and the current list is empty, nothing counts as
                // changed and no entry is added.
                if (gmsActivity.previousChordIds == null || gmsActivity.previousChordIds.length == chordModelIds.length) {
                    int index = 0;
                    for (int currentChord : chordModelIds) {
                        if (gmsActivity.previousChordIds == null || gmsActivity.previousChordIds[index++] != currentChord) {
                            undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex - 1;
                            needToAddList = true;
                            break;

                        }
                    }

                    if (needToAddList == false) {
                        // With nothing changed, the selection stays at the global index and no
                        // duplicate entry is appended.
                        undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex;
                    }


                } else {
                    undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex - 1;
                    needToAddList = true;
                }
            }

            if (needToAddList) {
                addUnReList();
            }

        } else {
            addUnReList();
        }

        // This runs after undo state is settled, so the first saved song state reflects the
        // current genre timing.
        setInitPlayTimeCurrentGenre(false);
        setFalseTouchForSelectedElement();
        setEnableOptionsWhilePlaySong(true);
        saveFirstStateSongDao();

        noteChordSelectHandler = new EditHandler(this, 6);


        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The guard is set after the first layout whether or not the tutorial showed, so
                // the chain is tried once per created view.
                if (isAvaiableToShowTutoNineth == false) {
                    boolean tuto9 = Utils.getTutorialFlag(gmsActivity, "9");
                    final ConstraintLayout tutoRootView = gmsActivity.getTutorialRoot();

                    if (tuto9 && tutoRootView.isShown() == false) {
                        final int[] rootViewPosition = new int[2];
                        bpmTextView.getLocationInWindow(rootViewPosition);
                        gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.BOTTOM, rootViewPosition[0], rootViewPosition[1], bpmTextView.getWidth(), bpmTextView.getHeight(), getString(R.string.tuto_nineth_1), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This assumes measure 0 and measure 1 each hold at least one
                                // element. Otherwise get throws.
                                MusicalDrawUIElementABS tmUIABS = measuresOfDrawMusicScoreElements.get(0).get(0);

                                gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.BOTTOM, tmUIABS.getStart_x(), tmUIABS.getStart_y() + rootViewPosition[1], bpmTextView.getWidth(), bpmTextView.getHeight(), getString(R.string.tuto_nineth_2), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.TOP, gmsActivity.getKeyUpView().getX(), gmsActivity.getKeyUpView().getY(), gmsActivity.getKeyUpView().getWidth(), gmsActivity.getKeyUpView().getHeight(), getString(R.string.tuto_nineth_3), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int[] verticalModePosition = new int[2];
                                                ImageView verticalModeImageViewTutoa = (ImageView) view.findViewById(R.id.vertical_mode);
                                                verticalModeImageViewTutoa.getLocationInWindow(verticalModePosition);


                                                gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.TOP, verticalModePosition[0], verticalModePosition[1], verticalModeImageViewTutoa.getWidth(), verticalModeImageViewTutoa.getHeight(), getString(R.string.tuto_nineth_4), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        MusicalDrawUIElementABS selectedMusicScoreElement = measuresOfDrawMusicScoreElements.get(1).get(0);
                                                        gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.TOP, selectedMusicScoreElement.getStart_x() + selectedMusicScoreElement.getParentOneMeasureView().getX(), (selectedMusicScoreElement.getStart_y() + rootViewPosition[1]) - selectedMusicScoreElement.getHeight() * 2, selectedMusicScoreElement.getWidth(), selectedMusicScoreElement.getHeight(), getString(R.string.tuto_nineth_5), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                tutoRootView.setVisibility(View.INVISIBLE);
                                                                // In melody mode the last step points at the chord
                                                                // tab. Both endings clear tutorial flag 9 so it does
                                                                // not show again.
                                                                if (gmsActivity.CURRENT_SELECTED_GENRE == GenreEnum.MELODY) {
                                                                    int[] chordTextPosition = new int[2];
                                                                    TextView tvChord = (TextView) view.findViewById(R.id.chord_select_text);
                                                                    tvChord.getLocationInWindow(chordTextPosition);
                                                                    gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.BOTTOM, chordTextPosition[0], chordTextPosition[1], tvChord.getWidth(), tvChord.getHeight(), getString(R.string.tuto_nineth_6_1), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            Utils.setOffTutorialFlag(gmsActivity, "9");
                                                                            tutoRootView.setVisibility(View.INVISIBLE);
                                                                        }
                                                                    }, 4);
                                                                } else {
                                                                    gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.TOP, selectedMusicScoreElement.getStart_x() + selectedMusicScoreElement.getParentOneMeasureView().getX(), rootViewPosition[1] + selectedMusicScoreElement.getHeight() * 2, selectedMusicScoreElement.getWidth(), selectedMusicScoreElement.getHeight(), getString(R.string.tuto_nineth_6), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            Utils.setOffTutorialFlag(gmsActivity, "9");
                                                                            tutoRootView.setVisibility(View.INVISIBLE);
                                                                        }
                                                                    }, 3);


                                                                }
                                                            }
                                                        }, 5);
                                                    }
                                                }, 2);
                                            }
                                        }, 3);
                                    }
                                }, 2);

                            }
                        }, 3);
                    }
                }
                isAvaiableToShowTutoNineth = true;
            }
        });

        return view;
    }

}
