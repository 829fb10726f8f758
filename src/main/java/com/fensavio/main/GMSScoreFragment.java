/*
 * Edits and plays back a musical score. The host activity holds pitch, duration and annex arrays,
 * and JNI lays them out into measures of drawable elements. Those measures are shown as
 * OneMeasureView children, either in one horizontal strip or in lines of three measures in a
 * vertical view. Touches select notes, rests or chord labels, and the edit buttons then change
 * musicScoreElementList. convertPitchAndDurationAndAnnexes flattens that list back into the
 * arrays, after which the score is laid out again and a snapshot is pushed onto the undo list.
 * During playback a polling thread reads elapsed milliseconds from a MediaPlayer or the soft synth
 * and posts them to PlayBarHandler, which binary-searches the per-element time ranges to move a
 * highlight bar; other edits are posted to EditHandler instances whose mode selects the action.
 */
package com.fensavio.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensavio.analysis.JNI;
import com.fensavio.client.SongDao;
import com.fensavio.client.TrackInfo;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.AreaPoint;
import com.fensavio.musicscore.DrawBar;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.DrawClef.ClefType;
import com.fensavio.musicscore.DrawKeysignature;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.DrawTimesignature;
import com.fensavio.musicscore.LinePoint;
import com.fensavio.musicscore.MusicScoreLinearLayout;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.NoteMarkDuration;
import com.fensavio.musicscore.Type;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.billthefarmer.mididriver.MidiDriver;

/**
 * 
 * GMS Score Fragment
 *
 * Score editor fragment that draws measures and rests, manages note selection and moves a play bar
 * in step with either a MediaPlayer or the soft synth.
 */
@SuppressWarnings("deprecation")
public class GMSScoreFragment extends GMSFragment{
    public ConstraintLayout rootView;
    private LinearLayout editGuidePannel;
    private View parentView;

    /**
     * Shared by every OneMeasureView.onDraw. Drawing steps change its color, stroke width, style
     * and path effect and restore only some of them, so a new drawing step should set every
     * attribute it depends on. onCreateView replaces this instance with an anti-aliased one.
     */
    private Paint paint = new Paint();

    /**
     * Raw screen coordinates of the last ACTION_DOWN in melody mode, recorded when a touch starts.
     */
    float actionDownX;
    float actionDownY;

    /**
     * Staff origin inside each measure view, taken from setMeasuresOfDrawMusicScoreElements;
     * staffStartY is the top staff line and is the reference for ledger lines, chord text, bar
     * numbers and lyrics.
     */
    private int staffStartX;
    private int staffStartY;
    /**
     * Extra left offset, 30 width units in pixels, added to the staff lines of the first measure
     * on each vertical-mode line.
     */
    private int staffLeftMarginPx;

    // 오선 줄 간의 간격(픽셀) 저장함
    private int staffSpace;

    // 오선줄간의 줄 두께(픽셀) 저장함
    private int staffLineWidth;

    // #/b
    private AccidentalType currentKeysigAccidentalType = AccidentalType.SHARP;

    /**
     * Accidental bitmaps rasterized once in onCreateView and scaled to each accidental area while
     * drawing.
     */
    private Bitmap sharpBitmap;
    private Bitmap flatBitmap;
    private Bitmap naturalBitmap;

    /**
     * Variants of the accidental bitmaps drawn for selected notes.
     */
    private Bitmap ssharpBitmap;
    private Bitmap sflatBitmap;
    private Bitmap snaturalBitmap;

    /**
     * Flag bitmaps for stems; onDraw picks between the up, down, "plus" and "highest" forms by
     * stem direction and by each flag's position in the stack.
     */
    private Bitmap tailDownPlusBitMap;
    private Bitmap tailUpPlusBitmap;

    private Bitmap tailDownPlusHighestBitMap;
    private Bitmap tailUpBitmap;
    private Bitmap tailDownBitMap;

    /**
     * Number bitmaps for octava marks: octaava8 serves octava values 1 and 2, octaava15 serves 3
     * and 4.
     */
    private Bitmap octaava8;
    private Bitmap octaava15;

    /**
     * Rest glyphs for durations below a half note, picked by setRestBitMapByDuration.
     */
    private Bitmap rest64Bitmap;
    private Bitmap rest32Bitmap;
    private Bitmap rest16Bitmap;
    private Bitmap rest8Bitmap;
    private Bitmap rest4Bitmap;


    /**
     * Selected counterparts of the rest glyphs, drawn when the rest is selected.
     */
    private Bitmap restSelected64Bitmap;
    private Bitmap restSelected32Bitmap;
    private Bitmap restSelected16Bitmap;
    private Bitmap restSelected8Bitmap;
    private Bitmap restSelected4Bitmap;

    /**
     * Second bitmap drawn after the octava number: va for octava value 1, vb for 2, ma for 3, mb
     * for 4.
     */
    private Bitmap ma;
    private Bitmap mb;
    private Bitmap va;
    private Bitmap vb;

    /**
     * Pitch threshold for ledger-line direction: a note at or above it gets ledger lines counted
     * upward from the top staff line, otherwise downward from the bottom one.
     * setMeasuresOfDrawMusicScoreElements sets it to 59 for the G clef and 38 for the F clef.
     */
    private int staffStemsZeroPitch = 60;

    /**
     * Created in onCreate only when the soft synth cannot play, so a null driver is what routes
     * soundOnPitchNote to the synth path.
     */
    private MidiDriver midiDriver;
    /**
     * Ticks per quarter note (480) used to turn element durations into milliseconds; set in
     * setPlayDurationBoundaryToNoteOrRestElements.
     */
    float midiQuaterDuration;
    /**
     * Milliseconds per quarter note at the current bpm, for example 500 at 120 bpm.
     */
    float milliQuaterDuration;
    /**
     * Last elapsed position read by a play-bar polling thread.
     */
    private int tickTime;

    /**
     * Only used in getMeasureViews' height formula, where 15 / currentZoomValue is integer
     * division.
     */
    private int currentZoomValue = 15;
    /**
     * Makes the first global-layout pass scroll the score down by five staff spaces, and only that
     * first pass.
     */
    private boolean isUpdatedMusicScoreLayout = false;

    // 자동스크롤모드 플래그
    private boolean isAutoScrollingModeWhilePlayingSong = true;

    // 구간선택 flag
    private boolean isStopSelectBoundary = false;

    /**
     * Set by addMusicScoreElementsToHorizontalViewPannel and cleared by the vertical variant. It
     * decides which play-bar view is used, which scroller the handlers move and whether editing is
     * enabled.
     */
    private boolean isHorizontalMusicScoreMode = true;
    //선택 수행위한 필드들
    private boolean isScrolledByUserWhilePlayBack = false;

    // 한 오선줄에 최대 몇마디 단위로 그릴지에 대해
    private int numOfVerticalMeasure = 2;

    /**
     * Looked up in setChangeMusicScoreViewMode, so it stays null until the first switch to
     * vertical mode.
     */
    private ScrollView verticalModeMusicScoreScorllView;
    private List<LinearLayout> verticalModeOneStaffLineLinearlayoutList;
    /**
     * Y of the vertical-mode line the scroller follows. It is updated only when the play bar
     * reaches an even line index, so the view scrolls every two lines.
     */
    private float verticalScollMPlayBarY;
    /**
     * Last Y sent for vertical auto-scroll; -1 forces the next playback tick to scroll.
     */
    private float previousVerticalScollMPlayBarY = -1.0F;

    /**
     * Selection box in panel coordinates; -1 means no box, and selection only runs while both X
     * bounds are positive.
     */
    private float startSelectedElementBoundaryX = -1.0F;
    private float startSelectedElementBoundaryY = -1.0F;
    private float endSelectedElementBoundaryX = -1.0F;
    private float endSelectedElementBoundaryY = -1.0F;

    /**
     * Currently selected elements, kept in score order: addAtFirstSelectedElement inserts tie
     * predecessors at the front and addSelectedElement appends.
     */
    private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<MusicalDrawUIElementABS>();
    /**
     * Element whose lyric the lyric field edits; for a tied note it is the start of the tie.
     */
    private MusicalDrawUIElementABS selecteElementabs;
    /**
     * Measures whose horizontal extent overlaps the current selection box, rebuilt on each
     * selection pass.
     */
    private List<OneMeasureView> selectedOneMeasureViewsInBoundaryXList;
    /**
     * Measure views built by the last getMeasureViews call, in score order; index i is the view
     * with listIndex i.
     */
    private List<OneMeasureView> currentHorizontalMeasureViewList;
    /**
     * Notes and rests in playing order, each carrying its [start, end] millisecond range; the
     * play-bar search runs over this list.
     */
    private List<MusicalDrawUIElementABS> currentPlayElementList;
    /**
     * Element the play bar last moved to; null forces the next position update to move the bar.
     */
    private MusicalDrawUIElementABS prevPlayElement;
    //악보
    //music score edit button layout
    private List<EditMusicScoreButtonLayout> eblList;

    /**
     * current editing tab (1 : melody, 3 : chord).
     */
    private int editSelectMode = 1;

    /**
     * Index into the chord arrays of the chord label last touched, equal to that measure's
     * barIndex minus one; -1 until a chord is picked.
     */
    private int currentSelectedChordBar = -1;

    /**
     * Topmost element Y over all laid-out measures, recomputed in getMeasureViews; the play bars
     * start at this Y.
     */
    private int minYElement = 99999;
    /**
     * Checked at ACTION_UP; when true the score is rebuilt and the flag is cleared.
     */
    private boolean isMovedElementTopOrBottom = false;

    /**
     * Pairs each inline editor with the label it temporarily replaces; the lyric field maps to
     * null because it has no label to restore.
     */
    private Map<EditText, TextView> editTextTextViewMap = new HashMap<>();

    //멀티기능을 수행위함
    private float editAreaStartx = -1.0F;
    private float editAreaEndx = -1.0F;
    private float editAreaStartY = -1.0F;
    private float editAreaEndY = -1.0F;
    private boolean isEditLongClicked = false;

    /**
     * Reused for each octava dashed line and reset right after drawing.
     */
    private Path dashPath = new Path();
    private DashPathEffect dashPathEffect;

    private TextView chordSelectTextView;
    private TextView noteSelectTextView;
    /**
     * Whichever of the two play-bar views matches the current mode, chosen in getMeasureViews.
     */
    private TextView mPlayBar;
    private TextView mPlaybarTvHorizontalMode;
    private TextView mPlaybarTvVerticalMode;

    /**
     * Sized in showInputLyrics so that its width pushes the lyric field under the selected note.
     */
    private TextView lyeditLeftTextView;

    //bpm textview
    private TextView bpmTextView;
    private TextView genreTextView;

    private TextView tapANoteTextView;


    /**
     * Chord IDs offered in the chord panel, parallel to currentToAvaiableEditChords which holds
     * their display strings.
     */
    private int[] currentToAvaiableEditUnsignedIntChords;
    private String[] currentToAvaiableEditChords;
    /**
     * One of these two play-bar handlers is created in onCreateView, depending on whether the soft
     * synth is available; the other stays null.
     */
    private PlayBarHandler playBarHandler;
    private PlayBarHandler playBarHandlerForSfSynth;
    //thread handler
    private EditHandler playBarMoveBySeekbarHandler;
    // handler for select
    private EditHandler noteChordSelectHandler;
    //set selected boundary by outer boundary handler-key handler
    private EditHandler edtingSelectBoundaryControllHandler;
    private EditHandler edtingDirectionControllHandler;

    private EditHandler editingPannelHorizontalScrollControllHandler;
    private EditHandler musicScoreVerticalModeHandler;
    private EditHandler musicScoreUndoRedoHandler;
    private EditHandler autoScrollingPlayingBarHandler;
    private TextView previousSelectedEditingTabTextView;
    private MusicScoreLinearLayout musicScoreSymbolsViewPannel;

    private CustomHorizontalScrollView musicScoreHorizontalView;
    private CustomScrollView musicScoreScrollView;

    /**
     * Thread that polls playback position every 20 ms; setStopToMovePlayBar ends it.
     */
    private Thread currentPlayingThread;
    private boolean stopPlayingThread;
    /**
     * Auto-scroll thread of a long-press drag at a screen edge; null while none runs.
     */
    private Thread editBoundaryAreaThread;

    private InputMethodManager imm;

    private int maxYElement;
    /**
     * Tested by the polling threads.
     */
    private boolean isMetronomeSoundOn;

    /**
     * Annex value written for a selected element; 49152 below is the value for an element that is
     * also touched, the same literals used in convertPitchAndDurationAndAnnexes.
     */
    private final int SELECTED_ELEMENT_VALUE;
    private final int TOUCHED_SELECTED_ELEMENT_VALUE;
    /**
     * Index into currentPlayElementList of the element under the play bar; kept across refreshes
     * so the seek bar can be restored to that element's start.
     */
    private int playBarIndex;
    /**
     * Value the polling thread posts when it ends: -1 hides the play bar, -2 resets this field
     * back to -1.
     */
    private int moveStopValue;
    /**
     * True when a fresh MediaPlayer starts from position 0, so the prepared callback resets the
     * seek bar to the player's duration.
     */
    private boolean isStartPlayAtTheFirst;
    /**
     * Lets the first global-layout pass, and only that pass, consider starting tutorial 9.
     */
    private boolean isAvaiableToShowTutoNineth;

    /**
     * Pitch-class names indexed by pitch % 12, used for octave text labels.
     */
    private String[] scaleStr = {"C","C#","D","D#","E","F","F#","G","Ab","A","Bb","B"};
    private ImageView catchPlayHaedImageView;
    private EditText lyricEditText;
    private EditText previousEdittext;
    /**
     * Lyric text size, 18 width units in horizontal mode and 14 in vertical mode.
     */
    private float lyricTextSize;

    // VectorDrawable 지원을 위한 플래그
    static {
        // Lets AppCompat inflate vector drawables from resources for all instances of this class.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Updates the chord IDs in the genre-keyed store and mirrors them into the current SongDao, so
     * undo snapshots and saves see the same IDs.
     */
    public void setCurrentChordIDs(int[] currentChordIDs) {
        setCurrentChordIdsToGenre(currentChordIDs);
        gmsActivity.currentSongDao.setGetChordIds(currentChordIDs);
    }

    /**
     * Laid-out measures, each a list of drawable elements in drawing order (clef, key and time
     * signatures, notes, rests, and usually a closing bar).
     */
    public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;

    /**
     * Receives a new layout: selects clef and ledger threshold, keysignature and its accidental
     * preference, stores staff geometry and rebuilds musicScoreElementList from the notes and
     * rests of every measure, in order.
     */
    public void setMeasuresOfDrawMusicScoreElements(int clefType, int clefLinePosition, int keysignatureValue, List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements, int staffStartX, int staffStartY, int staffSpace, int staffLineWidth) {
        // Clef line position 0 selects the G clef; any other value selects the F clef.
        if(clefLinePosition == 0) {
            gmsActivity.currentClefType = DrawClef.ClefType.G_CLEF;
            staffStemsZeroPitch = 59;

        }
        else {
            gmsActivity.currentClefType = DrawClef.ClefType.F_CLEF;
            staffStemsZeroPitch = 38;
        }
        gmsActivity.keysignatureValue = keysignatureValue;

        // Keysignature values 0, 7, 2, 9, 4, 11 and 6 prefer sharps and 5, 10, 3, 8 and 1 prefer
        // flats; any other value keeps the previous preference.
        switch (gmsActivity.keysignatureValue) {
            case 0:
            case 7:
            case 2:
            case 9:
            case 4:
            case 11:
            case 6:
                currentKeysigAccidentalType = AccidentalType.SHARP;
                break;
            case 5:
            case 10:
            case 3:
            case 8:
            case 1:
                currentKeysigAccidentalType = AccidentalType.FLAT;
                break;
        }

        this.measuresOfDrawMusicScoreElements = measuresOfDrawMusicScoreElements;
        this.staffStartX = staffStartX;
        this.staffStartY = staffStartY;

        this.staffSpace = staffSpace;
        this.staffLineWidth = staffLineWidth;

        // A fresh list is built, so element objects from an earlier layout are no longer in
        // musicScoreElementList after this call.
        gmsActivity.musicScoreElementList = new ArrayList<>();

        for(List<MusicalDrawUIElementABS> musicalDrawUIElementABSList: this.measuresOfDrawMusicScoreElements){
            for(MusicalDrawUIElementABS musicalDrawUIElementABS: musicalDrawUIElementABSList){
                if(musicalDrawUIElementABS.getType() == Type.note || musicalDrawUIElementABS.getType() == Type.rest){
                    gmsActivity.musicScoreElementList.add(musicalDrawUIElementABS);
                }
            }

        }

    }

    /**
     * True only in horizontal mode and only when there is one chord ID per measure after the
     * first, for example 9 measure lists and 8 chord IDs; setChordsToMusicScore places chord i on
     * measure i + 1. Returns false when nothing has been laid out.
     */
    public boolean isChordIdCountTheSameWithBar(){
        int [] currentChordIds;
        if(measuresOfDrawMusicScoreElements != null) {
            currentChordIds = getCurrentChordIdsByGenre();
            if(isHorizontalMusicScoreMode) {
                if(measuresOfDrawMusicScoreElements.size()-1 != currentChordIds.length)
                    return false;
                return true;
            }
        }
        return false;
    }
	//Genre chords
    private String[] currentGenreChords;

    /**
     * Fetches chord labels from JNI for the current genre. Without a new analysis it returns early
     * when labels exist and their count matches the measures; otherwise the stored chord IDs are
     * cleared first so JNI analyses from scratch.
     */
    private void getChordFromJNI(boolean analysisAgain){
        if(isChordIdCountTheSameWithBar() && currentGenreChords!=null){
            if(analysisAgain){
            }else{
                return;
            }
        }
        // 코드분석을 해주기전에 사용자가 수정한 코드의 아이디를 초기화해줌
        if(!isChordIdCountTheSameWithBar() || analysisAgain){
            setCurrentChordIDs(new int[0]);
        }
        if(isHorizontalMusicScoreMode){
            // Horizontal mode only; vertical mode keeps whatever labels were already present.
            currentGenreChords = JNI.getChords(this,gmsActivity.CURRENT_SELECTED_GENRE.toString(), gmsActivity.keysignatureValue,
                    gmsActivity.extractingAlternativeNum, currentKeysigAccidentalType.getSharpMajorityForJNI(),
                    getCurrentChordIdsByGenre());
        }
    }

    /**
     * Shows or hides the button that scrolls back to the playing bar; it is shown elsewhere once
     * the user scrolls during playback.
     */
    public void setCatchHeadVisible(boolean visible){
        if(catchPlayHaedImageView != null){
            catchPlayHaedImageView.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
        }
    }
    /**
     * Fixes the annex marker values and starts with the play bar at the first element and no
     * pending stop message.
     */
    public GMSScoreFragment() {
        SELECTED_ELEMENT_VALUE = 32768;
        TOUCHED_SELECTED_ELEMENT_VALUE = 49152;
        playBarIndex = 0;
        moveStopValue = -1;
        isStartPlayAtTheFirst = false;
        isAvaiableToShowTutoNineth = false;
    }



    /**
     * Restarts the MIDI driver after a pause; with the soft synth, the play-bar thread restarts
     * only if the synth reports that it is playing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (midiDriver != null)
            midiDriver.start();
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH ) {
            startToMovePlayBarForSfSynth();
        }
    }

    /**
     * Stops playback first; if that throws, the host is finished. The MIDI driver is stopped in
     * either case.
     */
    @Override
    public void onPause() {
        try{
            super.onPause();
            normalPlayBackStop();
        }catch(Exception e){
            e.printStackTrace();
            try{
                finish();
            }catch(Exception f){
                f.printStackTrace();
            }
        }
        if (midiDriver != null)
            midiDriver.stop();

    }

    /**
     * The MIDI driver exists only when the soft synth cannot play; from then on every single-note
     * preview goes through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            midiDriver = new MidiDriver();
        }
    }

    /**
     * Builds the editor: decodes glyph bitmaps, finds views, lays out the score, creates the edit
     * panel, handlers and listeners, then sets up the undo list and play time. The score must be
     * laid out before the play time is computed, because the element time ranges come from the
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gms_score_pannel, container, false);
        parentView = view;

        if (midiDriver != null) {
            // The driver is configured once it reports start, which onResume triggers.
            midiDriver.setOnMidiStartListener(new MidiDriver.OnMidiStartListener() {
                @Override
                public void onMidiStart() {
                    midiDriver.config();
                }
            });
        }

        // Margin is computed before any measure view draws, since vertical-mode line-start
        // measures use it.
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
        // Scrolls back to the play bar. In horizontal mode it also hides itself and clears the
        // user-scrolled flag, so auto-scroll follows playback again.
        catchPlayHaedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoScrollingPlayingBarHandler.sendEmptyMessage((int) (isHorizontalMusicScoreMode ? mPlayBar.getX() : mPlayBar.getY()));
                if (isHorizontalMusicScoreMode) {
                    setCatchHeadVisible(false);
                    isScrolledByUserWhilePlayBack = false;
                }

            }
        });

        // Dash pattern of the octava line: 23 width units on and 19 off, with a phase of 2.
        dashPathEffect = new DashPathEffect(new float[]{getPxSizeByWidth(23.0F), getPxSizeByWidth(19.0F)}, 2);

        paint = new Paint();
        paint.setAntiAlias(true);

        mPlaybarTvHorizontalMode = parentView.findViewById(R.id.m_playbar);
        mPlaybarTvVerticalMode = parentView.findViewById(R.id.m_playbar_vertical);

        // Flag bitmaps are decoded as-is; the rest and accidental drawables below are rasterized
        // through getBitmapFromDrawable instead.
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


        // An edge of 200 scales a non-bitmap drawable so that its shorter side becomes 200 px;
        // onDraw rescales to each element's area anyway.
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

        // The resize helpers scale margins and text sizes to the screen width, using the number
        // given as the design value.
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
        // Shows the localized name of the current genre.
        genreTextView.setText(GenreEnum.getGenreStringAt(gmsActivity, gmsActivity.CURRENT_SELECTED_GENRE.getGenreIndex()));

        editGuidePannel = parentView.findViewById(R.id.tap_a_note_pannel);
        tapANoteTextView = parentView.findViewById(R.id.tap_a_note_text);
        tapANoteTextView.setBackground(gmsActivity.getRadiusDrawable(60, "#f1f1f1"));

        musicScoreScrollView = parentView.findViewById(R.id.musicscore_scroll_view);
        musicScoreHorizontalView = parentView.findViewById(R.id.musicscore_h_scroll_view);

        // Gives the horizontal scroller a reference to this fragment.
        musicScoreHorizontalView.setGmsScoreFragment(this);

        musicScoreSymbolsViewPannel = parentView.findViewById(R.id.add_musicscore_view);
        // On the first layout pass the vertical scroller moves down five staff spaces; the flag
        // keeps later passes from repeating it.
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

        // Melody is the initial tab; previousSelectedEditingTabTextView tracks the tab shown as
        // selected.
        previousSelectedEditingTabTextView = noteSelectTextView;
        previousSelectedEditingTabTextView.setSelected(true);

        // Attaches the panel's touch listener, which handles selection in melody mode and chord
        // picking in chord mode.
        setEnableToTouchOnEditPannel(true);

        // 현재 선택된 악기에 대한 코드를 구한다.
        int[] chordModelIds = gmsActivity.getCurrentChordIdsByGenre();
        // Chord labels are fetched only when the genre already has chord IDs; with none,
        // currentGenreChords stays as it was and JNI analysis may run during layout.
        if (chordModelIds.length > 0) {
            currentGenreChords = JNI.getChordsForEdit(chordModelIds, gmsActivity.keysignatureValue, AccidentalType.getAccidentalTypeByKeysignature(gmsActivity.keysignatureValue) == AccidentalType.SHARP);

        }

        // Lays out the score and builds the measure views, then the note-mode button panel.
        addMusicScoreElementsToHorizontalViewPannel();
        addIconsToEditPannel(1);

        gmsActivity.playSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the bar directly; programmatic progress from playback is
                // handled by the play-bar handlers.
                if (fromUser) {
                    setMovePlayBarToCurrentPosition(seekBar.getProgress());
                }
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                    // With the soft synth, a drag also seeks the synth to the dragged millisecond
                    // position.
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
                // Clearing the previous element forces the next playback tick to reposition the
                // bar even if it lands on the same element.
                prevPlayElement = null;
            }
        });

        bpmTextView = parentView.findViewById(R.id.bpm);
        setResizeTextByIphone4Inch(parentView, R.id.bpm, 20);
        bpmTextView.setText(" =" + gmsActivity.bpm);
        bpmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bpm panel opens only in horizontal mode.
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


        // Falls back to the user name when the song has no writer.
        if (gmsActivity.currentSongDao.getSongWriter() == null || gmsActivity.currentSongDao.getSongWriter().isEmpty()) {
            gmsActivity.writerTextView.setText(gmsActivity.userName);
        } else {
            gmsActivity.writerTextView.setText(gmsActivity.currentSongDao.getSongWriter());
        }


        // Creates only the handler for the active playback backend, so code paths that use the
        // other one must not run.
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            playBarHandlerForSfSynth = new PlayBarHandler(this, 1);
        } else {
            playBarHandler = new PlayBarHandler(this, 0);
        }
        // EditHandler modes: 0 scroll to a position, 1 move or shorten selection, 2 edge
        // auto-scroll, 3 center the selection, 4 switch view mode, 5 place the play bar, 6 chord
        // selection, 7 undo and redo.
        autoScrollingPlayingBarHandler = new EditHandler(this, 0);

        edtingDirectionControllHandler = new EditHandler(this, 1);
        edtingSelectBoundaryControllHandler = new EditHandler(this, 2);
        editingPannelHorizontalScrollControllHandler = new EditHandler(this, 3);
        musicScoreVerticalModeHandler = new EditHandler(this, 4);
        lyricEditText = parentView.findViewById(R.id.lyric_edittext);

        setResizeTextByIphone4Inch(parentView, R.id.lyric_edittext, 18);
        // Lyric text size is reset to the horizontal value; getMeasureViews changes it again for
        // vertical mode.
        lyricTextSize = getWidthByIphone4Inch(18);
        // Each keystroke writes the lyric into the edited element, redraws its measure and pushes
        // an undo snapshot, so typing a word adds one snapshot per character.
        lyricEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selecteElementabs != null) {
                    selecteElementabs.setLyrics(lyricEditText.getText().toString());
                    selecteElementabs.getParentOneMeasureView().invalidate();
                    addUnReList();
                }


            }
        });

        // The IME "next" action saves the lyric and moves to the next note by feeding a synthetic
        // tap to the score panel, which reuses the selection code of the touch listener.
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

                        boolean movedToNextNote = false;
                        // a tied note skips ahead past the element that ends the tie
                        if (selecteElementabs.getTieType() == 1 || selecteElementabs.getTieType() == 3) {
                            // Only the first tie end after that position is used; if none exists
                            // the position stays just after the edited element.
                            for (int i = index; i < gmsActivity.musicScoreElementList.size(); i++) {
                                if (gmsActivity.musicScoreElementList.get(i).getTieType() == 2) {
                                    index = i + 1;
                                    break;
                                }
                            }

                        }

                        if (index < gmsActivity.musicScoreElementList.size()) {

                            // Rests are skipped; the first note at or after the position receives
                            // the synthetic tap.
                            for (int i = index; i < gmsActivity.musicScoreElementList.size(); i++) {
                                if (gmsActivity.musicScoreElementList.get(i).getType() == Type.note) {
                                    MusicalDrawUIElementABS musicalDrawUIElementABS = gmsActivity.musicScoreElementList.get(i);
                                    // The DOWN event lands at the note's horizontal center in
                                    // panel coordinates (element x plus measure x), which makes
                                    // the touch listener put a staff-space box around it.
                                    MotionEvent moveEvent = MotionEvent.obtain(
                                            0L,
                                            1L,
                                            MotionEvent.ACTION_DOWN,
                                            musicalDrawUIElementABS.getStart_x() + musicalDrawUIElementABS.getParentOneMeasureView().getX() + musicalDrawUIElementABS.getWidth() / 2,
                                            musicalDrawUIElementABS.getStart_y(),
                                            0
                                    );

                                    musicScoreSymbolsViewPannel.dispatchTouchEvent(moveEvent);
                                    // The UP event at (-1, -1) matches no selected area, chord or
                                    // clef, so the listener clears the old selection and then
                                    // selects whatever lies inside the box set by the DOWN event.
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
                                    // This flag being true means focus moved to
                                    // a following note. When no note follows, the keyboard and
                                    // lyric field are hidden instead.
                                    movedToNextNote = true;
                                    break;
                                }
                            }
                        }

                        if (movedToNextNote == false) {

                            // 더 이상 가사를 입력할 필요없는 경우 키보드, edit text hide
                            hideSoftKeyboard();
                            lyricEditText.setVisibility(View.INVISIBLE);
                        }
                    }
                    return true;
                } else {
                    return false;
                }


            }
        });

        // No element is selected yet, so every edit button starts disabled.
        setEnableEblButtons(-1, false);

        imm = (InputMethodManager) gmsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText musicScoreTitleEditText = parentView.findViewById(R.id.score_title_edittext);

        EditText writerEditText = parentView.findViewById(R.id.writer_edittext);

        // Registers the editors so that hideSoftKeyboard and showSoftKeyboard can swap each one
        // with its label.
        editTextTextViewMap.put(musicScoreTitleEditText, gmsActivity.musicScoreTitle);
        editTextTextViewMap.put(writerEditText, gmsActivity.writerTextView);
        editTextTextViewMap.put(lyricEditText, null);
        lyeditLeftTextView = parentView.findViewById(R.id.leleft_textview);

        // Mode 5 places the play bar on an element index, used for seek-bar drags and taps.
        playBarMoveBySeekbarHandler = new EditHandler(this, 5);

        ImageView verticalModeImageView = (ImageView) parentView.findViewById(R.id.vertical_mode);
        // The tag of this image view tracks whether the full-score vertical view is shown ("2") or
        // the editor ("1").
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
                // Switching to the chord tab shows tutorial 11 once, while its flag is set and no
                // other tutorial overlay is visible.
                setCurrentSelectedEditMode(chordSelectTextView);
                boolean tuto11 = Utils.getTutorialFlag(gmsActivity, "11");
                final ConstraintLayout tutoRootView = gmsActivity.getTutorialRoot();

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


        // The undo list is kept on the activity, so it survives recreation of this fragment; the
        // index was saved to GMSActivity.scoreUndoRedoIndex in onDestroy.
        undoRedoList = gmsActivity.scoreUndoRedoList;
        musicScoreUndoRedoHandler = new EditHandler(this, 7);

        // When a list already exists, a new snapshot is appended only if the genre or the chord
        // IDs changed since the fragment was destroyed, so reopening without changes adds no
        // entry.
        if (undoRedoList.size() > 0) {
            boolean needToAddList = false;

            // A changed genre appends a snapshot, with the index set to one before the saved index
            // so truncation keeps the entries up to there.
            if (gmsActivity.previousSelectedGenreEnum != null && gmsActivity.previousSelectedGenreEnum != gmsActivity.CURRENT_SELECTED_GENRE) {
                undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex - 1;
                needToAddList = true;
            } else {
                // Same chord count, or no previous IDs: compare element by element. With no
                // previous IDs and at least one current ID the first comparison already appends;
                // with no IDs at all nothing is appended.
                if (gmsActivity.previousChordIds == null || gmsActivity.previousChordIds.length == chordModelIds.length) {
                    int index = 0;
                    for (int currentChord : chordModelIds) {
                        if (gmsActivity.previousChordIds == null || gmsActivity.previousChordIds[index++] != currentChord) {
                            undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex - 1;
                            needToAddList = true;
                            break;

                        }
                    }

                    // No difference: resume at the saved index without adding an entry.
                    if (needToAddList == false) {
                        undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex;
                    }


                } else {
                    // The chord count changed, which counts as a change.
                    undoRedoSelectedIndex = GMSActivity.scoreUndoRedoIndex - 1;
                    needToAddList = true;
                }
            }

            if (needToAddList) {
                addUnReList();
            }

        } else {
            // A new list gets its first snapshot, which undo can never step past.
            addUnReList();
        }

        // Recomputes the total play time by generating a MIDI file and sets the element time
        // ranges.
        setInitPlayTimeCurrentGenre(false);
        setFalseTouchForSelectedElement();
        setEnableOptionsWhilePlaySong(true);
        saveFirstStateSongDao();

        // Mode 6 reapplies a chord selection after the tab switch has cleared it.
        noteChordSelectHandler = new EditHandler(this, 6);


        // Runs tutorial 9 on the first layout pass only. Each popup's click opens the next one,
        // pointing at the bpm label, the first element of the first measure, the key-up control,
        // the vertical-mode button and the first element of the second measure; the last step
        // depends on whether the genre is MELODY.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isAvaiableToShowTutoNineth == false) {
                    boolean tuto9 = Utils.getTutorialFlag(gmsActivity, "9");
                    final ConstraintLayout tutoRootView = gmsActivity.getTutorialRoot();

                    if (tuto9 && tutoRootView.isShown() == false) {
                        final int[] rootViewPosition = new int[2];
                        bpmTextView.getLocationInWindow(rootViewPosition);
                        gmsActivity.tutorialBackBlackArrowPopup(tutoRootView, TutorialArrowPosition.BOTTOM, rootViewPosition[0], rootViewPosition[1], bpmTextView.getWidth(), bpmTextView.getHeight(), getString(R.string.tuto_nineth_1), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
                // Set after the first pass whether or not the tutorial was shown, so later layouts
                // skip it.
                isAvaiableToShowTutoNineth = true;
            }
        });

        return view;
    }

	/**
	 * Builds the chord candidates for the chord panel. Each genre group has its own list of
	 * encoded chord IDs, and JNI converts the list into display names for the current keysignature
	 * and accidental preference.
	 */
	private void chordIdMaker() {
		int[] chord_C = {
			getTriadChord(0, 0),
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(0, 5),
			getTriadChord(0, 7),
			getTriadChord(1, 9),
			getTriadChord(1, 11),
			getSeventhChord(1, 0),
			getTriadChord(0, 2),
			getSeventhChord(1, 2),
			getTriadChord(0, 4),
			getSeventhChord(1, 7),
			getSeventhChord(1, 9),
			getTriadChord(1, 5),
			getTriadChord(1, 7),
			getTriadChord(0, 10)
		};

		int[] newAge = {
			getTriadChord(0, 0),
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(0, 5),
			getTriadChord(0, 7),
			getTriadChord(4, 7),
			getTriadChord(1, 9),
			getSeventhChord(1, 0),
			getSeventhChord(1, 2),
			getTriadChord(0, 4),
			getSeventhChord(1, 7),
			getSeventhChord(1, 9),
			getTriadChord(0, 11),
			getTriadChord(1, 5),
			getTriadChord(1, 7),
			getTriadChord(0, 10),
			getTriadChord(2, 6)
		};

		int[] disco = {
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(1, 9),
		};

		int[] kidsFast = {
			getTriadChord(0, 0),
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(0, 5),
			getTriadChord(0, 7),
			getSeventhChord(1, 7),
			getTriadChord(1, 9),
		};

		// Genres not listed here, MELODY included, leave the display list null, and
		// addIconsToEditPannel then shows the "none" label.
		switch (gmsActivity.CURRENT_SELECTED_GENRE) {
		case PIANO:
		case ROCK:
		case RNB:
		case BALLAD:
			currentToAvaiableEditChords = JNI.getChordsForEdit(chord_C,
					gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = chord_C;
			break;

		case CLASSICAL:
		case NEWAGE:
		case SHUFFLE:

		case SYNTH_POP:
		case BOSSANOVA:
		case HIPHOP_SNOW:

		case STRING_BANQUET:
		case STRING_ORCHESTRA:

		case SLOW:
		case TROPICAL_HOUSE:
		case AMBIENT:

		case CHILL:
		case BIT_8_HO:
		case BIT_8_P:
			currentToAvaiableEditChords = JNI.getChordsForEdit(newAge,
					gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = newAge;
			break;

		case DISCO:
		case HIPHOP:
			currentToAvaiableEditChords = JNI.getChordsForEdit(disco, gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = disco;
			break;

		case KIDS_FAST:
			currentToAvaiableEditChords = JNI.getChordsForEdit(kidsFast, gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = kidsFast;
			break;

		// Only the display list is cleared; the ID list keeps its previous contents.
		default:
			currentToAvaiableEditChords = null;
			break;
		}
	}

	/**
	 * Packs a chord type above bit 4 and a root transposed by the keysignature, modulo 12, in the
	 * low bits; for example, type 1 on degree 2 with keysignature 10 gives 16 + (12 % 12) = 16.
	 */
	private int getTriadChord(int chordType, int chordOrder) {
		int chord = (((chordType) << 4) + (chordOrder + gmsActivity.keysignatureValue) % 12);
		return chord;
	}

	/**
	 * Same packing with the type shifted by 7 bits; for example, type 1 on degree 7 with
	 * keysignature 0 gives 128 + 7 = 135.
	 */
	private int getSeventhChord(int chordType, int chordOrder) {
		int chord = (((chordType) << 7) + (chordOrder + gmsActivity.keysignatureValue) % 12);
		return chord;
	}

	/**
	 * Recomputes chord names after a keysignature change, using the current sharp or flat
	 * preference; horizontal mode only.
	 */
	public void setChordsJNIByKeysignature() {
		if (isHorizontalMusicScoreMode) {
			currentGenreChords = JNI.getChordsForEdit(getCurrentChordIdsByGenre(),
					gmsActivity.keysignatureValue,
					currentKeysigAccidentalType.getSharpMajorityForJNI());
		}
	}

	public void callMSGToRefreshMusicScore() {
		refreshEditedMusicScore();
	}

	/**
	 * Restores the undo snapshot at 1-based index undoRedoSelectedIndex into the activity state,
	 * lays the score out again and resets the play bar. Returns whether the genre stayed the same,
	 * which decides whether the handler reloads the synth. The snapshot is remembered in
	 * unRedoSelectedSongDao so that addUnReList truncates after it.
	 */
	private boolean executeUndoRedo() {
		SongDao undoRedoSelectedSongDao = undoRedoList
										  .get(undoRedoSelectedIndex - 1);
		unRedoSelectedSongDao = undoRedoSelectedSongDao;
		boolean isSameGenreBeforeSelect = true;

		// 1. Genre
		Map<Integer, TrackInfo> trackMap = undoRedoSelectedSongDao
										   .getTrackInfoMap();
		// The genre comparison must happen before CURRENT_SELECTED_GENRE is overwritten below.
		if (gmsActivity.CURRENT_SELECTED_GENRE != GenreEnum
		                                          .getGenreAt(undoRedoSelectedSongDao.getGenreCode())) {
			isSameGenreBeforeSelect = false;
		}

		gmsActivity.CURRENT_SELECTED_GENRE = GenreEnum
											 .getGenreAt(undoRedoSelectedSongDao.getGenreCode());

		gmsActivity.setGenreText();
		genreTextView.setText(GenreEnum.getGenreStringAt(gmsActivity,
		                      gmsActivity.CURRENT_SELECTED_GENRE.getGenreIndex()));

		// 2. bpm
		gmsActivity.bpm = undoRedoSelectedSongDao.getBpm();
		gmsActivity.setCurrentBpm();
		// The restored bpm is also stored for its genre, because setInitPlayTimeCurrentGenre reads
		// bpm from genreBpmMap.
		gmsActivity.genreBpmMap.put(gmsActivity.CURRENT_SELECTED_GENRE,
		                            gmsActivity.bpm);

		// 3. keysignatureValue
		gmsActivity.keysignatureValue = undoRedoSelectedSongDao.getKeySignature();
		gmsActivity.setCurrentKeysignature();

		// 4. tsUpper, tsLower
		gmsActivity.tsUpper = undoRedoSelectedSongDao.getTsUpper();
		gmsActivity.tsLower = undoRedoSelectedSongDao.getTsLower();

		// 5. Clef
		gmsActivity.currentClefType = DrawClef.ClefType
									  .getClefTypeFromValue(undoRedoSelectedSongDao.getClefValue());

		List<int[]> dataList = Utils.getPitchesDurationsAnnexList(undoRedoSelectedSongDao);
		// Unreadable stored data finishes the host activity; the method still returns so the
		// handler can continue.
		if (dataList == null) {
			Toast.makeText(gmsActivity, getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_SHORT).show();
			gmsActivity.finish();
			return isSameGenreBeforeSelect;
		}

		gmsActivity.pitches = dataList.get(0);
		gmsActivity.durations = dataList.get(1);
		gmsActivity.annexes = dataList.get(2);

		// 6. lyric
		gmsActivity.lyrics = Utils.lyricArrays(undoRedoSelectedSongDao
											   .getLyricString());

		// Restores the snapshot's track settings under the restored genre before the chord map is
		// initialised.
		gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE,
		                                    trackMap);
		gmsActivity.setGenreChordsMapInit();
		// 7. chord
		setCurrentChordIDs(undoRedoSelectedSongDao.getGetChordIds());

		// Chord names are recomputed only when the restored chord list is non-empty.
		if (getCurrentChordIdsByGenre().length > 0) {
			currentGenreChords = JNI.getChordsForEdit(
			                         getCurrentChordIdsByGenre(),
			                         gmsActivity.keysignatureValue,
			                         AccidentalType
			                         .getAccidentalTypeByKeysignature(gmsActivity.keysignatureValue) != AccidentalType.SHARP ? false : true);
		}

		// 8. extractingAlternativeNum
		gmsActivity.extractingAlternativeNum = undoRedoSelectedSongDao
											   .getAlternativeNumber();

		// Activity-side score information is rebuilt before JNI lays out the restored arrays.
		gmsActivity.initMusicScoreInfo();

		addMusicScoreElementsToHorizontalViewPannel();
		setEnableEblButtons(-1, false);

		// The play bar returns to the first element and the play state to stopped.
		if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
			initPlayBarForSfSynth();
		} else {
			initPlayBar();
		}

		setInitPlayTimeCurrentGenre(false);

		return isSameGenreBeforeSelect;
	}

	/**
	 * Toggles between the editable horizontal score and the read-only vertical view, then
	 * recomputes the element time ranges, since both layouts create new element objects.
	 */
	private void setChangeMusicScoreViewMode() {
		verticalModeMusicScoreScorllView = (ScrollView) parentView
										   .findViewById(R.id.musicscore_vertical_mode_scroll_view);

		// The vertical view is showing: rebuild the horizontal layout and hide it; editing is
		// enabled again.
		if (verticalModeMusicScoreScorllView.isShown()) {
			addMusicScoreElementsToHorizontalViewPannel();
			verticalModeMusicScoreScorllView.setVisibility(View.INVISIBLE);
			setEnableOptionsWhilePlaySong(true);

			if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH
					&& gmsActivity.sfPlayWithSoftSynth != null
					&& gmsActivity.sfPlayWithSoftSynth.isSynthPlaying()) {
				if (editGuidePannel != null) {
					editGuidePannel.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// Horizontal edits are flattened into the arrays first, so the vertical layout shows
			// the current score.
			convertPitchAndDurationAndAnnexes();

			addMusicScoreElementsToVerticalViewPannel();
			verticalModeMusicScoreScorllView.setVisibility(View.VISIBLE);
			setEnableOptionsWhilePlaySong(false);

			if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH
					&& gmsActivity.sfPlayWithSoftSynth != null
					&& gmsActivity.sfPlayWithSoftSynth.isSynthPlaying()) {
				if (editGuidePannel != null) {
					editGuidePannel.setVisibility(View.INVISIBLE);
				}
			}
			// Seek-bar thumb alpha is set as for an enabled state, although editing is disabled in
			// vertical mode.
			seekbarThumbAlpha(true);
		}

		setPlayDurationBoundaryToNoteOrRestElements();
	}

	/**
	 * Lays the arrays out for vertical display and packs the measure views into horizontal rows.
	 */
	private void addMusicScoreElementsToVerticalViewPannel() {
		isHorizontalMusicScoreMode = false;

		if (JNI.setDrawElementFromSavedPnDAData(this,
		                                        "com/fensavio/main/GMSScoreFragment",
		                                        gmsActivity.currentClefType.getClefIntValue(),
		                                        gmsActivity.musicScoreInformation, gmsActivity.pitches,
		                                        gmsActivity.durations, gmsActivity.annexes, false)) {

			LinearLayout verticalViewPannel = (LinearLayout) parentView
											  .findViewById(R.id.add_musicscore_vertical_view);

			verticalViewPannel.removeAllViews();
			LinearLayout inputLayOut = null;
			verticalModeOneStaffLineLinearlayoutList = new ArrayList<LinearLayout>();
			List<OneMeasureView> oneMeasureViewList = getMeasureViews(false);

			// A new row starts every numOfVerticalMeasure + 1 measures; with the default 2 that is
			// measures 0, 3, 6, and so on, matching getScoreLineIndex's listIndex / 3.
			for (int i = 0; i < oneMeasureViewList.size(); i++) {
				// a new staff line starts every (numOfVerticalMeasure + 1) measures
				if (i % (numOfVerticalMeasure + 1) == 0) {
					inputLayOut = new LinearLayout(gmsActivity);
					verticalModeOneStaffLineLinearlayoutList.add(inputLayOut);
					inputLayOut.setOrientation(LinearLayout.HORIZONTAL);
					inputLayOut
					.setLayoutParams(new LinearLayout.LayoutParams(
					                     ViewGroup.LayoutParams.WRAP_CONTENT,
					                     ViewGroup.LayoutParams.WRAP_CONTENT));

					verticalViewPannel.addView(inputLayOut);
				}

				inputLayOut.addView(oneMeasureViewList.get(i));
			}
		}

		setLyricsAndSelectedElements();
	}

	/**
	 * Shifts the selection one 120-tick step later (a quarter of the 480-tick quarter note) by
	 * inserting a 120-tick rest before the first selected element and shortening the final rest by
	 * the same amount. Refused once the score reaches 100 measures.
	 */
	private void moveToRightSelectedElements() {

		if (measuresOfDrawMusicScoreElements.size() >= 100
				|| !isSelectedElement()) {
			return;
		}

		MusicalDrawUIElementABS firstSelectedElement = selectedElementList
		                                              .get(0);
		MusicalDrawUIElementABS addingRestElement = null;

		// Both branches end with the rest placed immediately before the first selected element, at
		// position 0 when that element is first.
		for (int index = 0; index < gmsActivity.musicScoreElementList.size(); index++) {
			MusicalDrawUIElementABS drawUIElement = gmsActivity.musicScoreElementList
			                                        .get(index);

			if (drawUIElement == firstSelectedElement) {
				if (index == 0) {
					addingRestElement = null;
				} else {
					addingRestElement = drawUIElement;
				}

				break;
			}
		}

		if (addingRestElement != null) {
			int indexToAddElement = gmsActivity.musicScoreElementList
			                        .indexOf(addingRestElement);
			gmsActivity.musicScoreElementList.add(indexToAddElement,
			                                      new DrawRest(120));

		} else {
			gmsActivity.musicScoreElementList.add(0, new DrawRest(
			                                          120));
		}

		// Keeps the total length unchanged only when the score ends in a rest; otherwise the score
		// grows by 120 ticks.
		deleteLastRestForEditingNote();

		refreshEditMusicScoreAndInitPlayMidi();
		// Recenters the view on the moved selection.
		editingPannelHorizontalScrollControllHandler.sendEmptyMessage(0);
	}

	/**
	 * Finds the element whose inclusive time range contains findX. The list is in playing order
	 * with contiguous ranges, so halving works; when no range matches, playBarIndex keeps its
	 * previous value.
	 */
	private void binarySearch(int findX) {
		if (currentPlayElementList == null || currentPlayElementList.size() <= 0) {
			return;
		}

		int start = 0;
		int end = currentPlayElementList.size() - 1;

		while (start <= end) {
			int middle = (start + end) / 2;
			MusicalDrawUIElementABS currentMiddleElement = currentPlayElementList
			                                               .get(middle);
			int[] i_x = currentMiddleElement.getPlayDurationBoundary();

			if (i_x[0] <= findX && i_x[1] >= findX) {
				playBarIndex = middle;
				break;
			}

			if (i_x[1] < findX) {
				start = middle + 1;
			}

			if (i_x[0] > findX) {
				end = middle - 1;
			}
		}
	}

	/**
	 * Called on each playback tick. It locates the playing element, hides the bar when there is
	 * nothing to show, auto-scrolls if allowed and moves the bar only when the element changed.
	 */
	private void setToMovePlayBarInPlayCurrentPosition(int currentPlayTime) {
		binarySearch(currentPlayTime);

		/*
		 * 여기서 play bar를 처리 한다.
		 */
		if (currentPlayElementList == null
				|| currentPlayElementList.size() <= 0
				|| playBarIndex >= currentPlayElementList.size()) {

			if (mPlayBar.isShown()) {
				mPlayBar.setVisibility(View.INVISIBLE);
			}

			prevPlayElement = null;

			return;
		}

		MusicalDrawUIElementABS playBarElement = currentPlayElementList
												 .get(playBarIndex);

		int[] i_x = playBarElement.getPlayDurationBoundary();

		// The found element is checked again, because a failed search leaves the old index, which
		// may no longer cover the current time.
		if (i_x[0] <= currentPlayTime && i_x[1] >= currentPlayTime) {
			if (!mPlayBar.isShown()) {
				mPlayBar.setVisibility(View.VISIBLE);
			}

			// Auto-scroll is on unless the user scrolled during this playback.
			if (isAutoScrollingModeWhilePlayingSong && !isScrolledByUserWhilePlayBack) {
				if (isHorizontalMusicScoreMode) {
					int barX = (int) mPlayBar.getX();
					int[] xy = new int[2];
					mPlayBar.getLocationOnScreen(xy);

					// Horizontal mode scrolls only once the bar's on-screen X has reached the
					// right edge; the handler then scrolls so that the bar sits an eighth of a
					// screen from the left.
					if (xy[0] >= SCREEN_WIDTH) {
						autoScrollingPlayingBarHandler.sendEmptyMessage(barX);
					}
				} else {
					// Vertical mode scrolls only when the tracked line Y changed, which avoids
					// repeated scroll requests for the same line.
					if (previousVerticalScollMPlayBarY != verticalScollMPlayBarY) {
						autoScrollingPlayingBarHandler
						.sendEmptyMessage((int) verticalScollMPlayBarY);
						previousVerticalScollMPlayBarY = verticalScollMPlayBarY;
					}
				}
			}

			// 그리는 요소가 다른 경우 pitch play bar의 위치를 변경한다.
			if (prevPlayElement != playBarElement) {
				// Absolute X in the panel: element x inside its measure plus the measure's x.
				float playBarX = playBarElement.getStart_x()
								 + playBarElement.getParentOneMeasureView().getX();

				// Starts a 50 ms move animation; setX below also places the bar directly.
				mPlayBar.animate().x(playBarX).setDuration(50).start();
				mPlayBar.setWidth(playBarElement.getWidth());

				if (!isHorizontalMusicScoreMode) {
					float currentLineY = ((ViewGroup) playBarElement
										  .getParentOneMeasureView().getParent()).getY();

					// Only even line indexes update the scroll target, so vertical scrolling
					// advances two lines at a time.
					if (playBarElement.getParentOneMeasureView().getScoreLineIndex() % 2 == 0) {
						verticalScollMPlayBarY = currentLineY;
					}

					// The bar is placed at the line's Y plus the topmost element Y shared by all
					// measures.
					mPlayBar.setY(currentLineY + minYElement);
				}

				mPlayBar.setX(playBarX);

				prevPlayElement = playBarElement;
			}
		}
	}

	/**
	 * Shifts the selection one 120-tick step earlier by taking 120 ticks from the element just
	 * before it and adding a 120-tick rest right after the selection. Nothing moves when the
	 * selection starts the score or the preceding element is shorter than 120 ticks, though the
	 * score is still refreshed.
	 */
	private void moveToLeftSelectedElements() {
		if (!isSelectedElement()) {
			return;
		}

		MusicalDrawUIElementABS firstSelectedElement = selectedElementList
		                                              .get(0);
		MusicalDrawUIElementABS lastSelectedElement = selectedElementList
		                                             .get(selectedElementList.size() - 1);

		MusicalDrawUIElementABS deletingElement = null;
		MusicalDrawUIElementABS afterDeletingElement = null;

		// One pass finds both the element before the first selected one and the element after the
		// last selected one.
		for (int index = 0; index < gmsActivity.musicScoreElementList.size(); index++) {
			MusicalDrawUIElementABS drawUIElement = gmsActivity.musicScoreElementList
			                                        .get(index);

			if (drawUIElement == firstSelectedElement) {
				if (index == 0) {
					return;
				}

				deletingElement = gmsActivity.musicScoreElementList
				                  .get(index - 1);
			}

			if (drawUIElement == lastSelectedElement) {
				if (index + 1 <= gmsActivity.musicScoreElementList.size() - 1) {
					afterDeletingElement = gmsActivity.musicScoreElementList
					                       .get(index + 1);
				}
			}
		}

		if (deletingElement != null
				&& deletingElement.getPlayDuration() >= 120) {

			// An element of 120 to 210 ticks is removed outright rather than shortened. If it
			// ended a tie, its predecessor loses its tie when it started it (1 becomes 0) and
			// otherwise becomes the new end (2).
			if (deletingElement.getPlayDuration() <= 210) {
				// tie type 2 ends a tie, 1 starts one, 0 is none
				if (deletingElement.getTieType() == 2) {
					MusicalDrawUIElementABS otherElement = gmsActivity.musicScoreElementList
					                                       .get(gmsActivity.musicScoreElementList
							                                       .indexOf(deletingElement) - 1);

					otherElement
					.setTieType((otherElement.getTieType() == 1) ? 0
							    : 2);

				}

				gmsActivity.musicScoreElementList.remove(deletingElement);

			} else {
				// Longer elements just lose 120 ticks, for example 480 becomes 360.
				deletingElement.setPlayDuration(deletingElement
												.getPlayDuration() - 120);
			}

			// Without an element after the selection the rest is appended at the end of the score.
			if (afterDeletingElement == null) {
				gmsActivity.musicScoreElementList.add(new DrawRest(
				        120));
			} else {
				int indexToAddElement = gmsActivity.musicScoreElementList
				                        .indexOf(afterDeletingElement);

				if (indexToAddElement >= 0) {
					gmsActivity.musicScoreElementList.add(indexToAddElement,
					                                      new DrawRest(120));

				}
			}
		}

		refreshEditMusicScoreAndInitPlayMidi();
		editingPannelHorizontalScrollControllHandler.sendEmptyMessage(0);
	}

	private void setToInvisiblePlayBar() {
		mPlayBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Linear search used for seek-bar drags. It shows the bar and posts the matching index to the
	 * mode-5 handler, or hides the bar when the time lies outside every range.
	 */
	private void setMovePlayBarToCurrentPosition(int currentPlayTime) {
		if (currentPlayElementList == null || currentPlayElementList.size() <= 0) {
			return;
		}

		for (int index = 0; index < currentPlayElementList.size(); index++) {
			MusicalDrawUIElementABS playBarElement = currentPlayElementList
													 .get(index);
			int[] i_x = playBarElement.getPlayDurationBoundary();

			if (i_x[0] <= currentPlayTime && i_x[1] >= currentPlayTime) {
				if (!mPlayBar.isShown()) {
					mPlayBar.setVisibility(View.VISIBLE);
				}

				playBarIndex = index;
				playBarMoveBySeekbarHandler.sendEmptyMessage(index);

				return;
			}
		}

		if (mPlayBar.isShown()) {
			mPlayBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Lays the arrays out for horizontal editing. When layout succeeds, chord labels are made
	 * ready and the measure views are rebuilt.
	 */
	private void addMusicScoreElementsToHorizontalViewPannel() {
		isHorizontalMusicScoreMode = true;

		if (JNI.setDrawElementFromSavedPnDAData(this,
		                                        "com/fensavio/main/GMSScoreFragment",
		                                        gmsActivity.currentClefType.getClefIntValue(),
		                                        gmsActivity.musicScoreInformation, gmsActivity.pitches,
		                                        gmsActivity.durations, gmsActivity.annexes, true)) {
			getChordFromJNI(false);
			addMusicScoreSymbolsViewToPannel();
		}
	}

	/**
	 * Detaching the listener is how editing is blocked during playback and in vertical mode.
	 */
	private void setEnableToTouchOnEditPannel(boolean value) {
		if (value) {
			musicScoreSymbolsViewPannel
			.setOnTouchListener(getOnTouchListenerToEditPannel());
		} else {
			musicScoreSymbolsViewPannel.setOnTouchListener(null);
		}
	}

	/**
	 * Rebuilds the horizontal panel. Chords are assigned after getMeasureViews has set
	 * currentHorizontalMeasureViewList and before the views are added.
	 */
	private void addMusicScoreSymbolsViewToPannel() {
		musicScoreSymbolsViewPannel.removeAllViews();

		List<OneMeasureView> oneMeasureViewList = getMeasureViews(true);

		setChordsToMusicScore();

		for (int index = 0; index < oneMeasureViewList.size(); index++) {
			musicScoreSymbolsViewPannel.addView(oneMeasureViewList.get(index));

		}

		setLyricsAndSelectedElements();
	}

	private void setLyricsAndSelectedElements() {
		resetSelectedElement();
		setLyricsToHVmode();
	}

	/**
	 * Rebuilds the selection list from the elements' own isSelected flags, in score order; in
	 * vertical mode the list is left empty.
	 */
	private void resetSelectedElement(){
		if(selectedElementList != null)selectedElementList.clear();
			if(isHorizontalMusicScoreMode){
				for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
					final MusicalDrawUIElementABS element = gmsActivity.musicScoreElementList.get(i);
					if(element.isSelected()){
						selectedElementList.add(element);
					}
				}
			}
	}

	/**
	 * Hands recorded pitch, duration, annex and lyric entries to the laid-out elements. Each note
	 * that is not a tie end or continuation takes the next entry, and a run of consecutive rests
	 * takes one entry, attached to the first rest, covering as many rests as its duration spans.
	 * Arrays of different lengths, or none at all, finish the screen with an error.
	 */
	private void setLyricsToHVmode(){
		if(gmsActivity.pitches != null && gmsActivity.pitches.length >0 &&
				gmsActivity.pitches.length == gmsActivity.durations.length && gmsActivity.pitches.length == gmsActivity.annexes.length){
			int noteindex = 0;
			for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
				final MusicalDrawUIElementABS element = gmsActivity.musicScoreElementList.get(i);
				// only notes with tie type 0 or 1 take the next recorded pitch
				if((element.getTieType() == 0 || element.getTieType() == 1)
						&& element.getType() == Type.note){

					// Notes beyond the number of recorded entries get nothing.
					if(noteindex < gmsActivity.pitches.length){
						PitchAndDuration data = new PitchAndDuration(gmsActivity.pitches[noteindex]
								,gmsActivity.durations[noteindex]
								,gmsActivity.annexes[noteindex]);

						element.setPitchAndDurationAnnexLyrics(data);
						if(gmsActivity.lyrics != null && noteindex < gmsActivity.lyrics.length ) {
							data.setLyrics(gmsActivity.lyrics[noteindex]);
						}
						noteindex++;
					}

				}else if(element.getType() == Type.rest){
					int restindex = i;

					int remainduration =0;
					while(i< gmsActivity.musicScoreElementList.size()){
						final MusicalDrawUIElementABS nextelement = gmsActivity.musicScoreElementList.get(i);
						if(nextelement.getType() != Type.rest){
							break;
						}
						if(noteindex < gmsActivity.pitches.length && remainduration == 0){
							remainduration = gmsActivity.durations[noteindex];
							PitchAndDuration data = new PitchAndDuration(gmsActivity.pitches[noteindex]
									,remainduration
									,gmsActivity.annexes[noteindex]);

							element.setPitchAndDurationAnnexLyrics(data);
							noteindex++;
						}

						remainduration = remainduration - nextelement.getPlayDuration();
						if(remainduration <= 0){
							break;
						}

						restindex = i;
						i++;
					}
					// Reaching the end of the list resets i to the last rest visited.
					if(i >= gmsActivity.musicScoreElementList.size()){
						i = restindex;
					}

				}
			}
		}else{
			Toast.makeText(gmsActivity, getString(R.string.faild_to_read_musicscore_data), 1).show();
			finish();
		}
	}

	/**
	 * Builds one OneMeasureView per laid-out measure, sizes it and records minYElement and
	 * maxYElement through setMusicScoreDatas, then sizes both play bars to cover that Y range and
	 * picks the bar for the requested mode.
	 */
	private List<OneMeasureView> getMeasureViews(boolean isHorizontal) {
		minYElement = 9999;
		maxYElement = 0;
		final List<OneMeasureView> measureViews = new ArrayList<>();
		int barNumber = 1;
		for (int j = 0; j < measuresOfDrawMusicScoreElements.size(); j++) {
			final List<MusicalDrawUIElementABS> musicscoreDraw = measuresOfDrawMusicScoreElements.get(j);
			final MusicalDrawUIElementABS lastelement = musicscoreDraw.get(musicscoreDraw.size()-1);

			final OneMeasureView musicScoreViewVertical = new OneMeasureView(gmsActivity, j);
			if(isHorizontal )lyricTextSize = getWidthByIphone4Inch(18);
			else lyricTextSize = getWidthByIphone4Inch(14);

			musicScoreViewVertical.setMusicScoreDatas(musicscoreDraw);
			
			// Only measures that end with a bar get a bar number and chord; barNumber counts from
			// 1, so chord index barNumber - 1 starts at 0.
			if (lastelement.getType() == Type.bar) {
				// In vertical mode every second numbered bar makes its staff lines end at the bar
				// line.
				if(!isHorizontal && barNumber%numOfVerticalMeasure ==0){
					musicScoreViewVertical.setMakeSameXStaffEndXandEndBarX();	
				}
				
				if (currentGenreChords != null &&  gmsActivity.CURRENT_SELECTED_GENRE != GenreEnum.MELODY) {
					musicScoreViewVertical.
					setChord(currentGenreChords[barNumber-1]);
				}
				musicScoreViewVertical.setBarIndex(barNumber++);
			}

			// Horizontal height is half the screen plus five staff spaces times the integer 15 /
			// currentZoomValue; for example, a 1920 px screen with staffSpace 20 and zoom 15 gives
			// 960 + 100 = 1060, while any zoom above 15 drops the second term to 0.
			int height = (SCREEN_HEIGHT / 2)
					+ this.staffSpace
					* 5
					* (15 / currentZoomValue);

			if(!isHorizontal){
				// Vertical measures are a fixed 20 staff spaces high.
				height = this.staffSpace	* 20	;
			}

			// Width comes from the last element's end including its trailing space.
			final LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
					lastelement.getEnd_x_with_space(), height);

			musicScoreViewVertical.setLayoutParams(vlp);
			measureViews.add(musicScoreViewVertical);
		}


		currentHorizontalMeasureViewList = measureViews;

		mPlaybarTvHorizontalMode.setBackground(getRadiusDrawable(10,"#32EC0080"));
		mPlaybarTvHorizontalMode.setY(minYElement);
		// Bar height spans the topmost to bottommost element Y plus one staff space.
		mPlaybarTvHorizontalMode.setHeight(maxYElement - minYElement + staffSpace);

		mPlaybarTvVerticalMode.setBackground(getRadiusDrawable(10,"#32EC0080"));
		mPlaybarTvVerticalMode.setY(minYElement);
		mPlaybarTvVerticalMode.setHeight(maxYElement - minYElement + staffSpace);


		if(isHorizontal)mPlayBar = mPlaybarTvHorizontalMode;
		else mPlayBar = mPlaybarTvVerticalMode;

		// The bar stays hidden until playback, a seek or a tap places it.
		mPlayBar.setVisibility(View.INVISIBLE);

		return measureViews;
	}

	/**
	 * Hides the keyboard for the editor that last had it and swaps that editor back to its label,
	 * if it has one.
	 */
	public void hideSoftKeyboard(){
		if(previousEdittext != null) {		
			imm.hideSoftInputFromWindow(previousEdittext.getWindowToken(), 0);
			previousEdittext.setVisibility(View.INVISIBLE);
			TextView tv = editTextTextViewMap.get(previousEdittext);
			if(tv != null){
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hides any other open editor and restores its label before focusing the new one, so only one
	 * inline editor is visible at a time.
	 */
	private void showSoftKeyboard(EditText edittext){
		if(previousEdittext != null && previousEdittext != edittext) {		
			previousEdittext.setVisibility(View.INVISIBLE);
			TextView tv = editTextTextViewMap.get(previousEdittext);
			if(tv != null){
				tv.setVisibility(View.VISIBLE);
			}
		}				
		
		edittext.requestFocus();
		imm.showSoftInput(edittext, 0);
	
		previousEdittext = edittext;
	}

    /**
     * Melody mode: a tap selects the elements in a small box around the touch, a press held over
     * 250 ms becomes a drag selection and ACTION_UP finalises it. Chord mode: a tap either picks a
     * chord label or selects a note and switches back to the melody tab.
     */
    private View.OnTouchListener getOnTouchListenerToEditPannel() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //edit Select 모드일때
                if (editSelectMode == 1) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {


                            // Raw coordinates are recorded; the box below uses panel coordinates
                            // from getX and getY.
                            actionDownX = event.getRawX();
                            actionDownY = event.getRawY();

                            lyricEditText.setVisibility(View.INVISIBLE);
                            if (imm.isActive())
                                hideSoftKeyboard();

                            // Marks a selected element under the finger as touched; the result is
                            // used again at ACTION_UP.
                            isTouchedSelectedArea(event.getX(), event.getY());

                            isEditLongClicked = false;

                            musicScoreSymbolsViewPannel.setClearEditArea();

                            // A box of one staff space on each side of the finger; ACTION_UP
                            // selects inside it unless a drag changes it.
                            startSelectedElementBoundaryX = (event.getX() - staffSpace);
                            startSelectedElementBoundaryY = (event.getY() - staffSpace);

                            endSelectedElementBoundaryX = (event.getX() + staffSpace);
                            endSelectedElementBoundaryY = (event.getY() + staffSpace);

                            // Touching the score while playback is stopped or paused hides the
                            // play bar until a position is chosen.
                            if (mPlayBar.isShown() && (gmsActivity.isStopedPlayingSong || gmsActivity.isPausedPlaySong)) {
                                mPlayBar.setVisibility(View.INVISIBLE);
                            }

                            editAreaStartx = startSelectedElementBoundaryX;
                            editAreaStartY = event.getY();

                        }
                        break;


                        case MotionEvent.ACTION_UP: {
                            if (editSelectMode == 1) {

                                if (!isEditLongClicked) {
                                    // A short tap on the clef of the first measure opens the clef
                                    // panel; the hit test adds each element's measure offset.
                                    if (measuresOfDrawMusicScoreElements != null && measuresOfDrawMusicScoreElements.size() > 0) {
                                        loop:
                                        for (int firstVerticalIndex = 0; firstVerticalIndex < measuresOfDrawMusicScoreElements.get(0).size(); firstVerticalIndex++) {
                                            MusicalDrawUIElementABS elem = measuresOfDrawMusicScoreElements.get(0).get(firstVerticalIndex);
                                            if (elem != null && elem.getParentOneMeasureView() != null) {
                                                float start_x = elem.getStart_x() + elem.getParentOneMeasureView().getX();
                                                float end_x = event.getX();
                                                float start_y = elem.getStart_y() + elem.getParentOneMeasureView().getY();
                                                float end_y = event.getY();

                                                if (start_x <= end_x && start_x + elem.getWidth() >= end_x) {
                                                    if (start_y <= end_y && start_y + elem.getHeight() >= end_y) {
                                                        if (elem.getType() == Type.clef) {
                                                            gmsActivity.showClefChangePannel();
                                                            break loop;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_slct_notes");
                                    }
                                }
                                // A short tap rebuilds the selection from scratch unless it lands
                                // on an already selected element.
                                if (!isEditLongClicked) {
                                    setFalseSelectedAndTouchElements();

                                    if (!isTouchedSelectedArea(event.getX(), event.getY())) {
                                        setFalseSelectedElements();
                                        if (selectedElementList != null) {
                                            selectedElementList.clear();
                                        }
                                        // Tapping a chord label switches to the chord tab; that
                                        // switch clears chord selection, so the chord is selected
                                        // again 50 ms later through the mode-6 handler.
                                        if (setSelectedColorToSelectedChordText(event.getX(), event.getY())) {
                                            chordSelectTextView.callOnClick();
                                            Message msg = new Message();
                                            msg.arg1 = (int) event.getX();
                                            msg.arg2 = (int) event.getY();
                                            msg.what = 3;
                                            noteChordSelectHandler.sendMessageDelayed(msg, 50);
                                        }
                                    }
                                    // With isAutoSelect false, an element must fall inside the box
                                    // in both X and Y.
                                    setSelectedColorToSelectedElements(false);
                                    // Plays the first selected note as a preview and moves the
                                    // play bar to it.
                                    soundOnPitchNoteOfFirstSelectedElement();

                                    setPlayBarByTouchedSelectedNoteOrRest();
                                }

                            }
                            if (isMovedElementTopOrBottom) {
                                refreshEditedMusicScore();

                                isMovedElementTopOrBottom = false;
                            }
                            // Applies to taps and drags alike: enables the buttons that fit the
                            // final selection, stops edge auto-scroll, clears the box and drag
                            // rectangle and restores scrolling.
                            setMultiSelectedMode();
                            boolean isSelected = true;
                            isStopSelectBoundary = isSelected;
                            stopEditBoundaryAreaThread();
                            musicScoreSymbolsViewPannel.setClearEditArea();
                            startSelectedElementBoundaryX = -1;
                            endSelectedElementBoundaryX = -1;
                            startSelectedElementBoundaryY = -1;
                            endSelectedElementBoundaryY = -1;
                            musicScoreScrollView.setScrollingEnabled(true);
                            musicScoreHorizontalView.setScrollingEnabled(true);
                            isEditLongClicked = false;


                            // A note selection starts tutorial 10 while its flag is set, stepping
                            // through eight edit buttons; each popup's click opens the next, and
                            // the last clears the flag and hides the overlay.
                            if (selectedElementList != null && (selectedElementList.size() > 0) && selectedElementList.get(0) instanceof DrawNote) {
                                boolean tuto10Flag = Utils.getTutorialFlag(gmsActivity, "10");
                                ConstraintLayout rootView = gmsActivity.getTutorialRoot();
                                if (tuto10Flag && !rootView.isShown()) {
                                    showTutoTen(0, 3, R.string.tuto_ten_1, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showTutoTen(2, 4, R.string.tuto_ten_2, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showTutoTen(5, 3, R.string.tuto_ten_3, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            showTutoTen(6, 2, R.string.tuto_ten_4, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    showTutoTen(7, 3, R.string.tuto_ten_5, new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            showTutoTen(8, 2, R.string.tuto_ten_6, new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    showTutoTen(9, 4, R.string.tuto_ten_7, new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View v) {
                                                                                            showTutoTen(10, 4, R.string.tuto_ten_8, new View.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(View v) {
                                                                                                    Utils.setOffTutorialFlag(gmsActivity, "10");
                                                                                                    rootView.setVisibility(View.INVISIBLE);
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    });
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                        break;


                        case MotionEvent.ACTION_MOVE:
                            // A move more than 250 ms after ACTION_DOWN turns the gesture into a
                            // drag selection and locks both scrollers so the finger drags the box
                            // instead of the score.
                            if (event.getEventTime() - event.getDownTime() > 250 && !isEditLongClicked) {
                                isEditLongClicked = true;
                                musicScoreScrollView.setScrollingEnabled(false);
                                musicScoreHorizontalView.setScrollingEnabled(false);
                            }

                            if (isEditLongClicked) {
                                // Only the box's X end follows the finger; its Y limits stay at
                                // one staff space around the touch-down point.
                                endSelectedElementBoundaryX = event.getX();

                                setFalseSelectedElements();

                                if (selectedElementList != null) {
                                    selectedElementList.clear();
                                }

                                // With isAutoSelect true, elements match on X alone, so a drag
                                // selects every note and rest whose right edge lies between the
                                // touch-down point and the finger.
                                setSelectedColorToSelectedElements(true);

                                editAreaEndx = event.getX();
                                editAreaEndY = event.getY();

                                musicScoreSymbolsViewPannel.setEditArea(editAreaStartx, editAreaStartY, editAreaEndx, editAreaEndY);

                                // Within 5% of either screen edge a thread scrolls the score a
                                // quarter screen every 500 ms (1 to the right, 2 to the left).
                                // While that thread exists a new direction is ignored; moving back
                                // into the middle stops it.
                                if (SCREEN_WIDTH * 0.95f <= event.getRawX()) {
                                    isStopSelectBoundary = false;
                                    startEditBoundaryAreaOfElementThread(1);
                                } else if (event.getRawX() <= SCREEN_WIDTH * 0.05f) {
                                    isStopSelectBoundary = false;
                                    startEditBoundaryAreaOfElementThread(2);
                                } else {
                                    isStopSelectBoundary = true;
                                    stopEditBoundaryAreaThread();
                                }
                            }
                            break;

                        default:
                            // Other actions are left unconsumed.
                            return false;
                    }

                } else if (editSelectMode == 3)// Editmode가 코드 일경우
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A tap on a chord label is handled entirely by
                            // setSelectedColorToSelectedChordText.
                            if (!setSelectedColorToSelectedChordText(event.getX(), event.getY()))//코드를 누르지 않았으면
                            {
                                startSelectedElementBoundaryX = (event.getX() - staffSpace);
                                startSelectedElementBoundaryY = (event.getY() - staffSpace);

                                endSelectedElementBoundaryX = (event.getX() + staffSpace);
                                endSelectedElementBoundaryY = (event.getY() + staffSpace);

                                // returns true only if an element was selected around the x,y coordinate
                                if (setSelectedColorToSelectedElements(false)) {
                                    setPlayBarByTouchedSelectedNoteOrRest();
                                    noteSelectTextView.callOnClick();
                                } else {
                                    startSelectedElementBoundaryX = -1;
                                    endSelectedElementBoundaryX = -1;
                                    startSelectedElementBoundaryY = -1;
                                    endSelectedElementBoundaryY = -1;
                                }

                            }
                            break;
                    }
                }
                // Consumes every melody-mode event it handled and every chord-mode event.
                return true;
            }

            // Chooses which edit buttons fit the selection. A single rest gets delete only. A
            // multi-selection that contains an untied element, or more than one tie start, gets
            // the limited set (delete, rest, onset moves, pitch up and down). Anything else
            // enables all buttons: a single note, or one tie chain.
            private void setMultiSelectedMode() {
                if (selectedElementList != null && selectedElementList.size() >= 1) {
                    boolean hasNormalNote = false;
                    boolean hasRest = false;
                    int startTieCount = 0;
                    if (selectedElementList.size() > 1) {
                        for (MusicalDrawUIElementABS elem : selectedElementList) {
                            if (elem.getTieType() != 1 && elem.getTieType() != 2 && elem.getTieType() != 3) {
                                hasNormalNote = true;
                                break;
                            } else if (elem.getTieType() == 1)//start tie
                            {
                                startTieCount++;
                            }
                        }
                    } else if (selectedElementList.get(0).getType() == Type.rest) {
                        hasRest = true;
                    }

                    if (startTieCount > 1)
                        hasNormalNote = true;

                    if (hasNormalNote) {
                        setEnableEblButtons(1, false);
                    } else if (hasRest) {
                        setEnableEblButtons(2, false);
                    } else {
                        setEnableEblButtons(0, true);
                    }

                }
            }

            private void setFalseSelectedElements() {
                if (currentHorizontalMeasureViewList != null && currentHorizontalMeasureViewList.size() > 0) {
                    for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                        eachOneMeasureView.setFalseSelectedElements();
                    }
                }
            }



            private void setFalseSelectedAndTouchElements() {
                editGuidePannel.setVisibility(View.VISIBLE);
                if (currentHorizontalMeasureViewList != null && currentHorizontalMeasureViewList.size() > 0) {
                    for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                        eachOneMeasureView.setFalseSelectedAndTouchElements();
                    }
                }

            }


            // Selects the elements inside the current box through each overlapping measure, then
            // clears the isSelected flag of every element outside the selection list, redraws all
            // measures and enables or disables the edit buttons. Returns whether anything is
            // selected.
            private boolean setSelectedColorToSelectedElements(boolean isAutoSelect) {

                if (startSelectedElementBoundaryX > 0 && endSelectedElementBoundaryX > 0) {
                    float setStartX = startSelectedElementBoundaryX;
                    float setEndX = endSelectedElementBoundaryX;
                    float setStartY = startSelectedElementBoundaryY;
                    float setEndY = endSelectedElementBoundaryY;
                    // The box is normalised so that a drag to the left or upward still gives start
                    // below end.
                    if (startSelectedElementBoundaryX > endSelectedElementBoundaryX) {
                        setStartX = endSelectedElementBoundaryX;
                        setEndX = startSelectedElementBoundaryX;
                    }
                    if (startSelectedElementBoundaryY > endSelectedElementBoundaryY) {
                        setStartY = endSelectedElementBoundaryY;
                        setEndY = startSelectedElementBoundaryY;
                    }

                    if (currentHorizontalMeasureViewList != null) {
                        selectedOneMeasureViewsInBoundaryXList = new
                                ArrayList<>();
                        for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                            // A measure takes part when its horizontal extent overlaps the box at
                            // all.
                            if (eachOneMeasureView.getX() + eachOneMeasureView.getWidth() >= setStartX && eachOneMeasureView.getX() <= setEndX) {
                                selectedOneMeasureViewsInBoundaryXList.add(eachOneMeasureView);
                            }
                        }

                        if (selectedOneMeasureViewsInBoundaryXList.size() > 0) {
                            for (OneMeasureView currentSelectedOneMeasureView : selectedOneMeasureViewsInBoundaryXList) {
                                currentSelectedOneMeasureView
                                        .setSelectedElements(isAutoSelect, setStartX, setEndX, setStartY, setEndY);
                            }

                        }
                    }
                }

                if (isSelectedElement()) {


                    if (gmsActivity.musicScoreElementList != null && gmsActivity.musicScoreElementList.size() > 0 && selectedElementList != null && selectedElementList.size() > 0) {
                        List<Integer> selectedIdxList = new ArrayList<>();

                        for (MusicalDrawUIElementABS eachElement : selectedElementList) {
                            selectedIdxList.add(gmsActivity.musicScoreElementList.indexOf(eachElement));
                        }


                        // Clears flags left over from an earlier selection, so only list members
                        // stay highlighted.
                        for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
                            if (!selectedIdxList.contains(i)) {
                                gmsActivity.musicScoreElementList.get(i).setSelected(false);
                            }
                        }

                        if (currentHorizontalMeasureViewList != null) {
                            for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                                eachOneMeasureView.invalidate();
                            }
                        }


                    }
                    // Passing true enables every button; setMultiSelectedMode narrows the set at
                    // ACTION_UP.
                    setEnableEblButtons(0, true);

                    return true;
                } else {
                    setEnableEblButtons(-1, false);
                    return false;

                }
            }




        };
    }

    /**
     * Points a tutorial popup at edit button idx; eblList must already hold the note-mode buttons.
     */
    private void showTutoTen(int idx, int gravity, int id, View.OnClickListener listener) {
        ConstraintLayout rootView = gmsActivity.getTutorialRoot();
        EditMusicScoreButtonLayout eachButton = eblList.get(idx);
        int[] location = new int[2];
        eachButton.getLocationInWindow(location);
        gmsActivity.tutorialBackBlackArrowPopup(rootView, TutorialArrowPosition.BOTTOM, location[0], location[1], eachButton.getWidth(), eachButton.getHeight(), getString(id), listener, gravity);
    }

    public boolean isStopedPlayingSong() {
        return gmsActivity.isStopedPlayingSong;
    }

    public boolean isPausedPlaySong() {
        return gmsActivity.isPausedPlaySong;
    }

    public void setScrolledByUserWhilePlayBack(boolean isScrolledByUserWhilePlayBack) {
        this.isScrolledByUserWhilePlayBack = isScrolledByUserWhilePlayBack;
    }

    /**
     * Hit-tests the chord labels: the label zone is the first 1.5 staff spaces of a measure,
     * within 1.5 staff spaces above or below the chord text line. The hit measure is highlighted
     * and all others are cleared, so (-1, -1) clears every chord. Returns true only for a hit past
     * the first measure, and in that case enables every edit button.
     */
    private boolean setSelectedColorToSelectedChordText(float x, float y) {
        boolean retFlag = false;
        int chordTouchMeasureIndex = 0;
        if (currentHorizontalMeasureViewList != null) {
            for (int i = 0; i < currentHorizontalMeasureViewList.size(); i++) {
                OneMeasureView omv = currentHorizontalMeasureViewList.get(i);
                float chordStartX = omv.getX();
                // Same line as the chord text in onDraw; for example, staffStartY 200 and
                // staffSpace 20 put it at 102, accepting Y from 72 to 132.
                float chordAreaY = staffStartY - staffSpace * 4.9f;
                if (chordStartX <= x && (chordStartX + omv.getWidth() >= x)) {
                    if (x <= chordStartX + staffSpace * 1.5f && (y >= chordAreaY - staffSpace * 1.5f && y <= chordAreaY + staffSpace * 1.5f)) {
                        omv.setSelectedChord(true);

                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_slct_chord");

                        chordTouchMeasureIndex = i;

                        // A hit on measure 0 still highlights it and sets currentSelectedChordBar
                        // through setSelectedChord, but counts as no selection.
                        if (i > 0) {
                            retFlag = true;
                        }
                        continue;
                    }
                }
                omv.setSelectedChord(false);
            }
            // The tap hint hides while a chord is selected.
            editGuidePannel.setVisibility(retFlag ? View.INVISIBLE : View.VISIBLE);

            setEnableEblButtons((chordTouchMeasureIndex > 0 ? 3 : -1), chordTouchMeasureIndex > 0 ? true : false);
        }
        return retFlag;
    }

    /**
     * Writes the edited elements back to the arrays, lays the score out again, marks the song as
     * edited and pushes an undo snapshot.
     */
    private void refreshEditedMusicScore() {
        convertPitchAndDurationAndAnnexes();
        addMusicScoreElementsToHorizontalViewPannel();
        setEditedMusicScoreFlag(true);
        addUnReList();
    }

    /**
     * Flattens musicScoreElementList into parallel pitch, duration, annex and lyric arrays.
     * Annexes record selection: 49152 for selected and touched, 32768 for selected and 0
     * otherwise. Trailing zero-length entries are dropped, an empty score becomes one 480-tick
     * rest, and a trailing rest longer than a measure is split into measure-sized rests.
     */
    private void convertPitchAndDurationAndAnnexes() {

        List<Integer> musicSoreListPitch = new ArrayList<Integer>();
        List<Integer> musicSoreListDuration = new ArrayList<Integer>();
        List<Integer> musicSoreListAnnexes = new ArrayList<Integer>();
        List<String> musicSoreListLyrics = new ArrayList<String>();

        int tieNoteDurationForDisplay = 0;

        for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {

            MusicalDrawUIElementABS musicalElementAbs = gmsActivity.musicScoreElementList.get(i);
            // tie types: 1 = start, 2 = end, 3 = continue
            if (musicalElementAbs.getType() == Type.note && musicalElementAbs.getTieType() == 1) {

                // A tie chain becomes one entry: the durations of the start, every continuation
                // and the end are summed, with the end's pitch and the start's lyric and selection
                // state. If no end follows, the start adds no entry.
                tieNoteDurationForDisplay += musicalElementAbs.getPlayDuration();

                for (int j = i + 1; j < gmsActivity.musicScoreElementList.size(); j++) {
                    MusicalDrawUIElementABS nextMusicalElementAbs = gmsActivity.musicScoreElementList.get(j);

                    if (nextMusicalElementAbs.getTieType() == 2) {
                        tieNoteDurationForDisplay += nextMusicalElementAbs.getPlayDuration();
                        musicSoreListPitch.add(nextMusicalElementAbs.getPlayPitch());
                        musicSoreListDuration.add(tieNoteDurationForDisplay);
                        musicSoreListLyrics.add(musicalElementAbs.getLyrics());
                        if (musicalElementAbs.isSelectedAndTouched()) {
                            musicSoreListAnnexes.add(49152);
                        } else if (musicalElementAbs.isSelected()) {
                            musicSoreListAnnexes.add(32768);
                        } else {
                            musicSoreListAnnexes.add(0);
                        }
                        // Resumes after the tie end; the loop's i++ moves to the next element.
                        i = j;
                        tieNoteDurationForDisplay = 0;

                        break;
                    } else if (nextMusicalElementAbs.getTieType() == 3) {
                        tieNoteDurationForDisplay += nextMusicalElementAbs.getPlayDuration();
                    }
                }
            } else if (musicalElementAbs.getType() == Type.rest) {
                // Consecutive rests merge into one pitch-0 entry, for example rests of 120 and 360
                // become one 480-tick entry carrying the first rest's lyric and selection.
                int restDuration = musicalElementAbs.getPlayDuration();
                int j = i + 1;
                for (; j < gmsActivity.musicScoreElementList.size(); j++) {
                    MusicalDrawUIElementABS nextMusicalElementAbs = gmsActivity.musicScoreElementList.get(j);

                    if (nextMusicalElementAbs.getType() == Type.rest) {
                        restDuration += nextMusicalElementAbs.getPlayDuration();
                    } else {
                        // Stops just before the next non-rest so the loop's i++ lands on it.
                        i = j - 1;
                        break;
                    }
                }
                musicSoreListPitch.add(0);
                musicSoreListDuration.add(restDuration);
                musicSoreListLyrics.add(musicalElementAbs.getLyrics());
                if (musicalElementAbs.isSelectedAndTouched()) {
                    musicSoreListAnnexes.add(49152);
                } else if (musicalElementAbs.isSelected()) {
                    musicSoreListAnnexes.add(32768);
                } else {
                    musicSoreListAnnexes.add(0);
                }
                // Rests running to the end of the score stop the outer loop.
                if (j >= gmsActivity.musicScoreElementList.size()) {
                    i = gmsActivity.musicScoreElementList.size();
                }
            } else {
                // Plain notes, and elements outside the cases above, map one to one.
                musicSoreListPitch.add(musicalElementAbs.getPlayPitch());
                musicSoreListDuration.add(musicalElementAbs.getPlayDuration());
                musicSoreListLyrics.add(musicalElementAbs.getLyrics());
                if (musicalElementAbs.isSelectedAndTouched()) {
                    musicSoreListAnnexes.add(49152);
                } else if (musicalElementAbs.isSelected()) {
                    musicSoreListAnnexes.add(32768);
                } else {
                    musicSoreListAnnexes.add(0);
                }
            }
        }

        //delete trailing elements with zero duration
        for (int h = (musicSoreListDuration.size() - 1); h >= 0; h--) {
            // Zero-duration entries are removed from the end only; the first non-zero duration
            // from the back stops the trim.
            if (musicSoreListDuration.get(h) == 0) {
                musicSoreListPitch.remove(h);
                musicSoreListDuration.remove(h);
                musicSoreListAnnexes.remove(h);
                musicSoreListLyrics.remove(h);
            } else {
                break;
            }
        }
        // A score with no entries becomes a single 480-tick rest so the arrays are never empty.
        if (musicSoreListPitch.size() <= 0) {
            musicSoreListPitch.add(0);
            musicSoreListDuration.add(480);
            musicSoreListAnnexes.add(0);
            musicSoreListLyrics.add("");
        }

        //split a trailing rest longer than one measure into measure-long rests
        if (musicSoreListPitch.size() > 0) {
            // Ticks per beat from the time-signature denominator: 480 for 4, 240 for 8 and 120 for
            // 16, so 3/4 gives a 1440-tick measure.
            int ratio = 480;
            if (gmsActivity.tsLower == 4) {
                ratio = 480;
            } else if (gmsActivity.tsLower == 8) {
                ratio = (480 / 2);
            } else if (gmsActivity.tsLower == 16) {
                ratio = (480 / 4);
            }
            int oneMeasureDurationSum = gmsActivity.tsUpper * ratio;
            int lastIndex = musicSoreListDuration.size() - 1;
            int lastDuration = musicSoreListDuration.get(lastIndex);
            int lastPitch = musicSoreListPitch.get(lastIndex);
            //if and only if last musical element is rest and its duration is over measure
            if (lastPitch == 0 && lastDuration > oneMeasureDurationSum) {
                // Each loop pass inserts a full measure at the old last position, and the
                // remainder goes in front of them; for example, a 3500-tick trailing rest in 4/4
                // becomes 1580 then 1920, after the original entry is removed.
                while (lastDuration > oneMeasureDurationSum) {
                    musicSoreListPitch.add(lastIndex, 0);
                    musicSoreListDuration.add(lastIndex, oneMeasureDurationSum);
                    musicSoreListAnnexes.add(lastIndex, 0);
                    musicSoreListLyrics.add(lastIndex, "");
                    lastDuration -= oneMeasureDurationSum;
                }

                if (lastDuration > 0) {
                    musicSoreListPitch.add(lastIndex, 0);
                    musicSoreListDuration.add(lastIndex, lastDuration);
                    musicSoreListAnnexes.add(lastIndex, 0);
                    musicSoreListLyrics.add(lastIndex, "");
                }

                // The original long rest has been pushed to the end by the inserts and is removed
                // here.
                int removeIndex = musicSoreListPitch.size() - 1;

                musicSoreListPitch.remove(removeIndex);
                musicSoreListDuration.remove(removeIndex);
                musicSoreListAnnexes.remove(removeIndex);
                musicSoreListLyrics.remove(removeIndex);
            }

            // The activity's arrays are replaced with new ones, so references to the old arrays go
            // stale.
            gmsActivity.pitches = new int[musicSoreListPitch.size()];
            gmsActivity.durations = new int[musicSoreListPitch.size()];
            gmsActivity.annexes = new int[musicSoreListPitch.size()];
            for (int i = 0; i < musicSoreListPitch.size(); i++) {
                gmsActivity.pitches[i] = musicSoreListPitch.get(i);
            }

            for (int i = 0; i < musicSoreListDuration.size(); i++) {
                gmsActivity.durations[i] = musicSoreListDuration.get(i);
            }
            for (int i = 0; i < musicSoreListAnnexes.size(); i++) {
                gmsActivity.annexes[i] = musicSoreListAnnexes.get(i);
            }
            gmsActivity.lyrics = musicSoreListLyrics.toArray(new String[musicSoreListLyrics.size()]);
        } else {
            Toast.makeText(gmsActivity, getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_SHORT).show();
            gmsActivity.finish();
        }
    }

    /**
     * Moves the seek bar and play bar to the start of the first selected element that has a
     * play-time range.
     */
    private void setPlayBarByTouchedSelectedNoteOrRest() {
        if (currentPlayElementList != null) {
            boolean isMoveTouchedPosition = false;
            for (int i = 0; i < selectedElementList.size(); i++) {
                for (int j = 0; j < currentPlayElementList.size(); j++) {
                    if (selectedElementList.get(i) == currentPlayElementList.get(j)) {
                        int positions[] = selectedElementList.get(i).getPlayDurationBoundary();

                        // The seek bar receives the element's start millisecond, and the bar
                        // placement reads the progress back.
                        gmsActivity.playSeekbar.setProgress(positions[0]);
                        setMovePlayBarToCurrentPositionByTouch(gmsActivity.playSeekbar.getProgress());
                        isMoveTouchedPosition = true;
                        break;
                    }
                }
                if (isMoveTouchedPosition) {
                    break;
                }
            }
        }
    }

    /**
     * Finds the element covering the given millisecond and posts its index to the mode-5 handler,
     * which places the bar and centers the view.
     */
    private void setMovePlayBarToCurrentPositionByTouch(int currentPosition) {
        if (currentPlayElementList != null && currentPlayElementList.size() > 0) {
            for (int i = 0; i < currentPlayElementList.size(); i++) {
                MusicalDrawUIElementABS musicalElementAbs = currentPlayElementList.get(i);
                int positions[] = musicalElementAbs.getPlayDurationBoundary();
                if (positions[0] <= currentPosition && positions[1] >= currentPosition) {
                    playBarIndex = i;
                    playBarMoveBySeekbarHandler.sendEmptyMessage(playBarIndex);
                    break;
                }
            }
        }
    }

    /**
     * Plays the first selected element as a preview, but only when the selection contains at least
     * one note; the first element's pitch is used even if it is a rest.
     */
    private void soundOnPitchNoteOfFirstSelectedElement() {
        if (selectedElementList != null && selectedElementList.size() >= 1) {
            boolean isNote = false;
            for (int i = 0; i < selectedElementList.size(); i++) {
                if (selectedElementList.get(i) instanceof DrawNote) {
                    isNote = true;
                    break;
                }
            }
            if (!isNote) {
                return;
            }
            soundOnPitchNote(selectedElementList.get(0).getPlayPitch());
        }
    }

    private void soundOnPitchNote(int pitch) {
        // The ten-byte buffer below goes to the driver in one queueEvent call.
        if (midiDriver != null) {
            byte[] msg = new byte[10];
            msg[0] = 0; // (MIDI Channel 0 => index+0)
            msg[1] = (byte) 0xC0; // (Program Change)
            msg[2] = 0; // (Program number 0)
            msg[3] = (byte) 0x90; // (Note ON)
            msg[4] = (byte) pitch; // (Scale c~c~) (Note On MIDI Key Number  0-127)
            msg[5] = 127; //(Maximum Velocity)
            msg[6] = 127; //(Change Pitch Bend ON)
            msg[7] = (byte) 0x80; // (Note OFF)
            msg[8] = (byte) pitch; // (Same Note Off)
            msg[9] = 0; //(event-timing)
            midiDriver.queueEvent(msg);
        } else if(SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            // The synth path needs the soundfont of the current genre; with a synth already loaded
            // for that genre the note plays at once, otherwise a loading task starts and receives
            // the pitch.
            if(gmsActivity.sf2Check(gmsActivity.CURRENT_SELECTED_GENRE)) {
                if(gmsActivity.sfPlayWithSoftSynth != null && (gmsActivity.sfPlayWithSoftSynth == null || gmsActivity.sfPlayWithSoftSynth.getCurrentSelectedGenreEnum() == gmsActivity.CURRENT_SELECTED_GENRE)) {
                    gmsActivity.sfPlayWithSoftSynth.midiNotePlay(pitch);
                } else {
                    gmsActivity.new SoftSynthLoadingTask(false, pitch).execute();
                }

            }
        }
    }

    /**
     * Applies a button profile: (-1, false) disables all, any call with forcedAble true enables
     * all, type 1 enables only delete, rest, onset left and right and pitch up and down, and type
     * 2 enables only delete. Other types without forcedAble change nothing. Buttons are matched by
     * their tag text.
     */
    private void setEnableEblButtons(int type, boolean forcedAble) {
        for (EditMusicScoreButtonLayout ebl : eblList) {
            if (type == -1 && !forcedAble) {
                ebl.setEnabled(false);
                ebl.setEnableBackground(false);
            } else if (forcedAble) {
                ebl.setEnabled(true);
                ebl.setEnableBackground(true);
            } else {
                String strTag = (String) ebl.getTag();
                if (type == 1) {
                    if (getString(R.string.delete).equals(strTag)
                            || getString(R.string.rest).equals(strTag)
                            || getString(R.string.onset_l).equals(strTag)
                            || getString(R.string.onset_r).equals(strTag)
                            || getString(R.string.pitch_p).equals(strTag)
                            || getString(R.string.pitch_m).equals(strTag)) {
                        ebl.setEnabled(true);
                        ebl.setEnableBackground(true);
                    } else {
                        ebl.setEnabled(false);
                        ebl.setEnableBackground(false);
                    }
                } else if (type == 2) {
                    if (getString(R.string.delete).equals(strTag)) {
                        ebl.setEnabled(true);
                        ebl.setEnableBackground(true);
                    } else {
                        ebl.setEnabled(false);
                        ebl.setEnableBackground(false);
                    }
                }
            }
        }
    }

    /**
     * True when at least one element is selected.
     */
    private boolean isSelectedElement() {
        return (selectedElementList != null && selectedElementList.size() > 0);
    }

    /**
     * Tests whether (x, y) falls on a selected element, using a box one staff space wider on each
     * side and one element height above and below its selected start. The first hit is marked
     * touched; the return is true only if that hit is a note.
     */
    private boolean isTouchedSelectedArea(float x, float y) {
        if (selectedElementList != null) {
            for (int i = 0; i < selectedElementList.size(); i++) {
                MusicalDrawUIElementABS musicElement = selectedElementList.get(i);
                int startX = (int) (musicElement.getSelectedStartX() - staffSpace);
                int endX = (int) (musicElement.getSelectedEndX() + staffSpace);
                int startY = (int) (musicElement.getSelectedStartY() - musicElement.getHeight());
                int endY = (int) (musicElement.getSelectedStartY() + musicElement.getHeight());
                if (startX <= x && x <= endX && (startY <= y && endY >= y)) {
                    musicElement.setSelectedAndTouched(true);
                    if (musicElement.getType() == Type.note) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Assigns chord i to measure view i + 1, skipping measure 0 and any chord beyond the last
     * view; for MELODY every measure's chord is cleared.
     */
    private void setChordsToMusicScore() {
        if (gmsActivity.CURRENT_SELECTED_GENRE != GenreEnum.MELODY) {
            if (currentGenreChords != null) {
                for (int i = 0; i < currentGenreChords.length; i++) {
                    if (i + 1 < currentHorizontalMeasureViewList.size()) {
                        currentHorizontalMeasureViewList.get(i + 1).setChord(currentGenreChords[i]);
                        currentHorizontalMeasureViewList.get(i + 1).invalidate();
                    }
                }
            }
        } else {
            for (int i = 0; i < currentHorizontalMeasureViewList.size(); i++) {
                currentHorizontalMeasureViewList.get(i).setChord(null);
                currentHorizontalMeasureViewList.get(i).invalidate();
            }
        }
    }

    /**
     * Starts one background loop that posts the scroll direction to the mode-2 handler every 500
     * ms until isStopSelectBoundary is set; a call while a thread exists does nothing.
     */
    private void startEditBoundaryAreaOfElementThread(final int direction) {
        if (editBoundaryAreaThread == null) {
            editBoundaryAreaThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // An interrupt during sleep is printed, and the loop then checks the flag
                    // again.
                    while (!isStopSelectBoundary) {
                        try {
                            Thread.sleep(500);
                            edtingSelectBoundaryControllHandler.sendEmptyMessage(direction);
                        } catch (InterruptedException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }
            });
            editBoundaryAreaThread.start();
        }
    }

    /**
     * The flag is set before the interrupt so that the loop exits after waking.
     */
    private void stopEditBoundaryAreaThread() {
        isStopSelectBoundary = true;
        if (editBoundaryAreaThread != null) {
            editBoundaryAreaThread.interrupt();
            editBoundaryAreaThread = null;
        }
    }

    /**
     * Rebuilds the edit panel for a tab: 1 note tools, 2 bar tools, 3 chord names from
     * chordIdMaker, 4 durations. Buttons go into rows of six separated by dividers, and each is
     * tagged with its label. Only states 1 and 3 attach click actions. A state without icons shows
     * a "none" label.
     */
    private void addIconsToEditPannel(int editState) {
        int editResourceIds[] = null;
        String[] strOutlineIcons = null;

        if (editState == 1) {
            //note icon mode
            editResourceIds = new int[]{
                    R.drawable.pitch_up,
                    R.drawable.pitch_down,
                    R.drawable.onset_left,
                    R.drawable.onset_right,
                    R.drawable.subtract_16th,
                    R.drawable.add_16th,
                    R.drawable.edit_note_ic_lyric
                    , R.drawable.edit_note_ic_split
                    , R.drawable.edit_note_ic_rest
                    , R.drawable.edit_note_ic_delete
                    , R.drawable.edit_note_ic_dot
            };
            strOutlineIcons = new String[]{
                    getString(R.string.pitch_p),
                    getString(R.string.pitch_m),
                    getString(R.string.onset_l),
                    getString(R.string.onset_r),
                    getString(R.string.subt_16),
                    getString(R.string.add_16),
                    getString(R.string.lyric),
                    getString(R.string.split),
                    getString(R.string.rest),
                    getString(R.string.delete),
                    getString(R.string.dot)
            };
        } else if (editState == 2) {
            //bar icon mode
            editResourceIds = new int[]{
                    R.drawable.edit_bar_ic_cut,
                    R.drawable.edit_bar_ic_copy,
                    R.drawable.edit_bar_ic_paste,
                    R.drawable.edit_bar_ic_insert,
                    R.drawable.edit_bar_ic_new_record,
                    R.drawable.edit_bar_ic_load,
                    R.drawable.edit_bar_ic_downbeat
            };
            // Bar-tool labels are literal strings.
            strOutlineIcons = new String[]{"cut", "copy", "paste", "insert", "new record", "load", "downbeat"};
        } else if (editState == 3) {
            //chord icon mode
            if (currentToAvaiableEditChords != null) {
                editResourceIds = new int[currentToAvaiableEditChords.length];
                for (int i = 0; i < editResourceIds.length; i++) {
                    editResourceIds[i] = -1;
                }
                strOutlineIcons = currentToAvaiableEditChords;
            }
        } else if (editState == 4) {
            //duration icon mode
            editResourceIds = new int[]{
                    R.drawable.edit_draw_ic_whole_note,
                    R.drawable.edit_draw_ic_half_note,
                    R.drawable.edit_draw_ic_quarter_note,
                    R.drawable.edit_draw_ic_8th_note,
                    R.drawable.edit_draw_ic_16th_note,
                    R.drawable.edit_draw_ic_whole_rest,
                    R.drawable.edit_draw_ic_half_rest,
                    R.drawable.edit_draw_ic_qauater_rest,
                    R.drawable.edit_draw_ic_8th_rest,
                    R.drawable.edit_draw_ic_16th_rest
            };
            strOutlineIcons = new String[]{
                    "whole"
                    , "half"
                    , "quater"
                    , "8th"
                    , "16th"
                    , "whole rest"
                    , "half"
                    , "quater"
                    , "8th"
                    , "16th"
            };
        }

        // getEditPannel also empties the panel, so old buttons disappear before new ones are
        // added.
        LinearLayout editPan = getEditPannel();
        EditMusicScoreButtonLayout.gmsActivity = gmsActivity;
        eblList = new ArrayList<EditMusicScoreButtonLayout>();
        int verticalDividerWidth = getWidthByIphone4Inch(2);
        int defaultWidth = (int) getPxSizeByWidth(235);
        int defaultHeight = (int) getPxSizeByHeight(220);
        int defaultHeightChord = (int) getPxSizeByHeight(164);
        // Chord buttons use a shorter row height.
        if (editState == 3) {
            defaultHeight = defaultHeightChord;
        }
        if (editResourceIds != null) {
            LinearLayout ll = new LinearLayout(gmsActivity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < editResourceIds.length; i++) {
                // At i == 0 this adds the initial empty row and a divider before the first real
                // row.
                if (i % (6) == 0) {
                    addHorizontalDividerView(editPan, ll, verticalDividerWidth);
                    ll = new LinearLayout(gmsActivity);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                }

                EditMusicScoreButtonLayout ebl = new EditMusicScoreButtonLayout(gmsActivity);
                LinearLayout.LayoutParams lpEbl = new LinearLayout.LayoutParams(defaultWidth, defaultHeight);
                ebl.setLayoutParams(lpEbl);
                ebl.setIconRidAndText(editResourceIds[i], strOutlineIcons[i]);
                ll.addView(ebl);

                // The tag holds the label text, which setEnableEblButtons compares against string
                // resources.
                ebl.setTag(strOutlineIcons[i]);

                if (editState == 1) {
                    // Note-mode clicks go to the action chosen by the button's index, which must
                    // match the icon order above.
                    ebl.setOnClickListener(getNoteSelectClickListener(i));
                } else if (editState == 3) {
                    ebl.setOnClickListener(getChordSelectClickListener(i));
                }

                // Each button is followed by a vertical divider.
                if (i <= editResourceIds.length - 1) {
                    View v = new View(ebl.getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(verticalDividerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    v.setBackgroundColor(Color.parseColor("#CBCBCB"));
                    v.setLayoutParams(layoutParams);
                    ll.addView(v);
                }
                eblList.add(ebl);
            }

            addHorizontalDividerView(editPan, ll, verticalDividerWidth);
            // Buttons start disabled and any chord selection is cleared, since no element is
            // selected after a rebuild.
            setEnableEblButtons(-1, false);
            setSelectedColorToSelectedChordText(-1, -1);
        } else {
            TextView tvInvisible = new TextView(gmsActivity);
            tvInvisible.setText(getString(R.string.none));
            tvInvisible.setTextColor(Color.parseColor("#33000000"));
            tvInvisible.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidthByIphone4Inch(22));
            tvInvisible.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpEbl =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            tvInvisible.setLayoutParams(lpEbl);
            lpEbl.gravity = Gravity.CENTER;
            editPan.addView(tvInvisible);
        }
    }

    /**
     * Adds a row and then a full-width divider whose height equals the vertical dividers' width.
     */
    private void addHorizontalDividerView(LinearLayout parent, LinearLayout ll, int verticalDividerWidth) {
        parent.addView(ll);
        View v = new View(gmsActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalDividerWidth);
        v.setBackgroundColor(Color.parseColor("#CBCBCB"));
        v.setLayoutParams(layoutParams);
        parent.addView(v);
    }

    /**
     * click listener of the note editing buttons (pitch, direction, duration, lyrics, rest, delete, dot).
     */
    private View.OnClickListener getNoteSelectClickListener(final int selction) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Index order follows the note icons: 0 and 1 move pitch, 2 to 4 go through the
                // mode-1 handler (move left, move right, shorten by a sixteenth), 5 lengthens, 6
                // opens the lyric field, 7 splits, 8 turns notes into rests, 9 deletes and 10 adds
                // a dot.
                switch (selction) {
                    case 0:
                        addPitchUpDown(1);
                        refreshEditMusicScoreAndInitPlayMidi();
                        break;
                    case 1:
                        addPitchUpDown(-1);
                        refreshEditMusicScoreAndInitPlayMidi();
                        break;
                    case 2:
                        edtingDirectionControllHandler.sendEmptyMessage(1);
                        break;
                    case 3:
                        // Moving right is refused once the score has 100 measures.
                        if(measuresOfDrawMusicScoreElements.size() < 100){
                            edtingDirectionControllHandler.sendEmptyMessage(2);
                        }
                        break;
                    case 4:
                        edtingDirectionControllHandler.sendEmptyMessage(3);
                        break;

                    case 5:
                        addSixteenth();
                        break;
                    case 6:
                        showInputLyrics();
                        break;
                    case 7:
                        spliteSelectedElement();
                        break;
                    case 8:
                        changeRestSelectedElement();
                        // All buttons stay enabled after turning notes into rests or deleting.
                        setEnableEblButtons( 0,true);
                        break;
                    case 9:
                        deleteSelectedElement();
                        setEnableEblButtons( 0,true);
                        break;
                    case 10:
                        addDot();
                        break;
                }

            }

        };

    }

    /**
     * Moves every selected element by one semitone; a pitch is raised only while it is at most 100
     * and lowered only while it is at least 23, so edits stay within 22 to 101.
     */
    private void addPitchUpDown(final int pitchInterval) {
        if (isSelectedElement()) {
            for (MusicalDrawUIElementABS selectedMusicalElement : selectedElementList) {
                if (selectedMusicalElement.getPlayPitch() <=100 && pitchInterval > 0 ||
                        selectedMusicalElement.getPlayPitch() >= 23 && pitchInterval < 0) {
                    selectedMusicalElement.setPlayPitch(selectedMusicalElement.getPlayPitch() + pitchInterval);
                }
            }
            soundOnPitchNoteOfFirstSelectedElement();
        }

    }

    /**
     * delete selected notes or rests, keeping at least one element in the score.
     */
    private void deleteSelectedElement() {
        // At least one element must remain in the list before deleting; if everything is deleted,
        // the conversion still produces one rest.
        if (isSelectedElement() && gmsActivity.musicScoreElementList.size() > 1) {
            for (MusicalDrawUIElementABS selectedMusicalElement : selectedElementList) {
                gmsActivity.musicScoreElementList.remove(selectedMusicalElement);
            }
            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    /**
     * when measure is not enough note filled, delete last rests.
     */
    private void deleteLastRestForEditingNote() {
        // Takes 120 ticks from a final rest and removes it when nothing is left, so lengthening a
        // note keeps the score length. A score that ends in a note is left unchanged.
        MusicalDrawUIElementABS lastDrawUIElement = gmsActivity.musicScoreElementList.get(gmsActivity.musicScoreElementList.size() - 1);

        if (lastDrawUIElement.getType() == Type.rest) {
            lastDrawUIElement.setPlayDuration(lastDrawUIElement.getPlayDuration() - 120);
            if (lastDrawUIElement.getPlayDuration() <= 0) {
                gmsActivity.musicScoreElementList.remove(lastDrawUIElement);
            }
        }
    }

    /**
     * add sixteenth duration to the first selected note.
     */
    private void addSixteenth() {
        // Only the first selected element is lengthened, by one sixteenth; the final rest shrinks
        // by 120 ticks.
        if (isSelectedElement()) {
            selectedElementList.get(0).setPlayDuration(selectedElementList.get(0).getPlayDuration() + NoteMarkDuration.SIXTEENTH.getDuration());
            deleteLastRestForEditingNote();
            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    /**
     * Shortens the selection by one sixteenth. The selected elements are merged into the first one
     * with the total length minus a sixteenth, and a sixteenth rest is inserted before the element
     * that followed the selection, or at the end. A single element already one sixteenth long is
     * left unchanged.
     */
    private void subSixteenth() {
        if (isSelectedElement()) {
            MusicalDrawUIElementABS headElement = selectedElementList.get(0);
            MusicalDrawUIElementABS tailElement = selectedElementList.get(selectedElementList.size() - 1);

            if(selectedElementList.size() == 1 && headElement.getPlayDuration() == NoteMarkDuration.SIXTEENTH.getDuration()){
                return;
             }else{

            int totalDuration = 0;

            MusicalDrawUIElementABS nextElement = null;
            // The following element is found before anything is removed, because removals would
            // make its neighbour harder to locate.
            for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
                if(gmsActivity.musicScoreElementList.get(i) == tailElement){
                    if((i+1) <= (gmsActivity.musicScoreElementList.size())-1) {
                        nextElement = gmsActivity.musicScoreElementList.get(i + 1);
                        break;
                    }
                }
            }

            // Every selected element except the head is removed from the score.
            for (int i = 0; i < selectedElementList.size(); i++) {
                totalDuration += selectedElementList.get(i).getPlayDuration();
                if(i>0) {
                    gmsActivity.musicScoreElementList.remove(selectedElementList.get(i));
                }
            }

            // The head is reset to untied, since it now stands alone; if the total is not longer
            // than a sixteenth, the head keeps its old duration and no rest is added.
            if(totalDuration > NoteMarkDuration.SIXTEENTH.getDuration()){
                headElement.setPlayDuration(totalDuration - NoteMarkDuration.SIXTEENTH.getDuration());
                headElement.setTieType(0); //init selected element
                if(nextElement == null){
                gmsActivity.musicScoreElementList.add(new DrawRest(NoteMarkDuration.SIXTEENTH.getDuration()));
                }else{
                    int index = gmsActivity.musicScoreElementList.indexOf(nextElement);
                    if(index >=0){
                        gmsActivity.musicScoreElementList.add(index,new DrawRest(NoteMarkDuration.SIXTEENTH.getDuration()));
                    }

                }
            }

            refreshEditMusicScoreAndInitPlayMidi();
            editingPannelHorizontalScrollControllHandler.sendEmptyMessage(0);
          }

        }
    }

    /**
     * change selected note to rest.
     */
    private void changeRestSelectedElement() {
        // Turns each selected element into a deselected pitch-0 rest;
        // convertPitchAndDurationAndAnnexes merges it with neighbouring rests.
        if (isSelectedElement()) {
            for (MusicalDrawUIElementABS selectedMusicElement : selectedElementList) {
                selectedMusicElement.setType(Type.rest);
                selectedMusicElement.setPlayPitch(0);
                selectedMusicElement.setSelected(false);
                selectedMusicElement.setSelectedAndTouched(false);
            }
            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    /**
     * switch the editing tab (melody/chord) and refresh the edit panel.
     */
    private void setCurrentSelectedEditMode(View musicTagView) {
        //init selected notes or rests
        setFalseTouchForSelectedElement();

        //init selected chords
        setSelectedColorToSelectedChordText(-1, -1);

        if (previousSelectedEditingTabTextView != null) {
            previousSelectedEditingTabTextView.setSelected(false);
        }
        previousSelectedEditingTabTextView = (TextView) musicTagView;
        previousSelectedEditingTabTextView.setSelected(true);

        TextView currentSelectedImageView = (TextView) parentView.findViewById(R.id.current_select_text);
        gmsActivity.startAnimatingToPosition(currentSelectedImageView, "x", musicTagView.getX(), 300);
        int currentEditMode = 0;

        try {
            // A non-numeric tag leaves mode 0, which builds the "none" panel.
            currentEditMode = Integer.parseInt((String) musicTagView.getTag());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        //instruction text for the editing tab (melody/chord)
        TextView instructionTagetView = (TextView) parentView.findViewById(R.id.tap_a_note_text);

        if(currentEditMode == 1) {
                 Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_mldy");
                 instructionTagetView.setText(getString(R.string.tap_a_note_or_drag));
        }else if(currentEditMode == 3){
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_chord");
                chordIdMaker();
                instructionTagetView.setText(getString(R.string.select_chord_edit));
        }

        addIconsToEditPannel(currentEditMode);
        editSelectMode = currentEditMode;
        setEnableEblButtons(-1, false);
    }

    /**
     * Rebuilds chord candidates and the chord panel only when the chord tab is the selected tab,
     * for example after a genre or key change.
     */
    public void changeChordsToEdit(){
        int currentEditMode = 0;
        if(previousSelectedEditingTabTextView != null){
            try {
                currentEditMode = Integer.parseInt((String) previousSelectedEditingTabTextView.getTag());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if(currentEditMode == 3){
                chordIdMaker();
                addIconsToEditPannel(currentEditMode);
            }
        }
    }

    //for duration manipulation check method
    // 1 divisible by2, 2 divisible 3(ex:4,2 is allowed, 3 is not allowed), 3 divisible 7
    private int getValueOfNoteDuration(int duration) {
        // Returns the duration type of the NoteMarkDuration constant with exactly this duration: 1
        // splits in halves, 2 in thirds, 3 in sevenths. Returns -1 when no constant matches or
        // none has one of those types.
        for (NoteMarkDuration noteMarkDuration : NoteMarkDuration.values()) {
            if (noteMarkDuration.getDuration() == duration) {
                switch (noteMarkDuration.durationType()) {
                    case 1:
                        return  1;
                    case 2:
                        return  2;
                    case 3:
                        return  3;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first of the standard durations, ordered from whole down to sixty-fourth, that
     * is strictly shorter than totalDuration; returns 0 when none is shorter.
     */
    private  int cutDuration(int totalDuration){
        int[] duration = new int[]{NoteMarkDuration.WHOLE.getDuration() , NoteMarkDuration.HALF.getDuration(),
                NoteMarkDuration.QUARTER.getDuration(),  NoteMarkDuration.EIGHTH.getDuration(),
                NoteMarkDuration.SIXTEENTH.getDuration(), NoteMarkDuration.THIRTY_SECOND.getDuration(),
                NoteMarkDuration.SIXTY_FOURTH.getDuration()};
        int cutDuration = 0;
        for (int i = 0; i < duration.length; i++) {
            if(totalDuration - duration[i] > 0){
                cutDuration = duration[i];
                break;
            }
        }

        return cutDuration;
    }

    /**
     * split the selected element.
     * one selected note is split into two notes by its duration type,
     * several selected elements are merged and split into two notes.
     * dotted sixteenth, double dotted sixteenth/eighth and notes shorter than a sixteenth are not split.
     */
    private void spliteSelectedElement() {
        // Dotted and double-dotted sixteenths, double-dotted eighths and anything shorter than a
        // sixteenth are not split.
        if (isSelectedElement() &&
                (selectedElementList.get(0).getPlayDuration() == NoteMarkDuration.SIXTEENTH_DOUBLE_DOT.getDuration() ||
                selectedElementList.get(0).getPlayDuration() == NoteMarkDuration.SIXTEENTH_DOT.getDuration() ||
                selectedElementList.get(0).getPlayDuration() == NoteMarkDuration.EIGHTH_DOUBLE_DOT.getDuration() ||
                selectedElementList.get(0).getPlayDuration() < NoteMarkDuration.SIXTEENTH.getDuration())) {
            return;
        }

        if (isSelectedElement() && selectedElementList.get(0).getPlayDuration() >= NoteMarkDuration.SIXTEENTH.getDuration()) {
               // A single note longer than a sixteenth splits by its duration type: type 1 halves
               // (480 becomes 240 and 240), type 2 keeps two thirds (720 becomes 480 and 240), and
               // type 3 keeps four sevenths and adds three (840 becomes 480 and 360). Other types
               // are left unchanged.
               if (selectedElementList.size() == 1 && selectedElementList.get(0).getPlayDuration() > NoteMarkDuration.SIXTEENTH.getDuration()) {
                int divideValue = 0;
                MusicalDrawUIElementABS touchedDrawMusicElement = selectedElementList.get(0);
                int duration = getValueOfNoteDuration(touchedDrawMusicElement.getPlayDuration());
                int totalDuration = touchedDrawMusicElement.getPlayDuration();

                if (duration == 1) {
                    divideValue = totalDuration / 2;
                    gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(touchedDrawMusicElement) + 1, new DrawNote(touchedDrawMusicElement.getPlayPitch(), divideValue, 0));
                    touchedDrawMusicElement.setPlayDuration(divideValue);
                } else if (duration == 2) {
                    divideValue = totalDuration / 3;
                    gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(touchedDrawMusicElement) + 1, new DrawNote(touchedDrawMusicElement.getPlayPitch(), divideValue, 0));
                    touchedDrawMusicElement.setPlayDuration(divideValue * 2);
                } else if (duration == 3) {
                    divideValue = totalDuration / 7;
                    gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(touchedDrawMusicElement) + 1, new DrawNote(touchedDrawMusicElement.getPlayPitch(), divideValue * 3, 0));
                    touchedDrawMusicElement.setPlayDuration(divideValue * 4);
                }

            } else if(isSelectedElement() && selectedElementList.size() > 1){
                   int selectedTotalDuration = 0;
                   for (MusicalDrawUIElementABS element : selectedElementList) {
                       selectedTotalDuration += element.getPlayDuration() ;
                   }

                int cutDuration = cutDuration(selectedTotalDuration);
                MusicalDrawUIElementABS headMusicElement = selectedElementList.get(0);
                headMusicElement.setTieType(0);
                headMusicElement.setPlayDuration(cutDuration); //first element self to leave ties and its node

                for (int i = 1; i < selectedElementList.size(); i++) { //all selected elements except the head are deleted
                    gmsActivity.musicScoreElementList.remove(selectedElementList.get(i));
                }

                gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(headMusicElement) + 1, new DrawNote(headMusicElement.getPlayPitch(), selectedTotalDuration - cutDuration, 0));
            }

            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    /**
     * Dots one selected note whose length is at least an eighth and below a double-dotted half,
     * excluding already dotted eighths. Type 1 lengths grow by a half (480 becomes 720) and type 2
     * lengths by a sixth (720 becomes 840); other types are left unchanged.
     */
    private void addDot() {
            //중복토글 안 되도록 막아야 함.
            if (isSelectedElement()  && selectedElementList.get(0).getPlayDuration() < NoteMarkDuration.HALF_DOUBLE_DOT.getDuration()
                    && selectedElementList.get(0).getPlayDuration() >= NoteMarkDuration.EIGHTH.getDuration() && selectedElementList.get(0).getPlayDuration() != NoteMarkDuration.EIGHTH_DOT.getDuration()
                    && selectedElementList.get(0).getPlayDuration() != NoteMarkDuration.EIGHTH_DOUBLE_DOT.getDuration() && selectedElementList.size() == 1) {

                MusicalDrawUIElementABS touchedDrawMusicElement = selectedElementList.get(0);
                int duration = getValueOfNoteDuration(touchedDrawMusicElement.getPlayDuration());
                int totalDuration = touchedDrawMusicElement.getPlayDuration();

                if (duration == 1) {
                    touchedDrawMusicElement.setPlayDuration(totalDuration + totalDuration / 2);
                    refreshEditMusicScoreAndInitPlayMidi();
                } else if (duration == 2) {
                    touchedDrawMusicElement.setPlayDuration(totalDuration + totalDuration / 6);
                    refreshEditMusicScoreAndInitPlayMidi();
                }

            }

    }

    /**
     * After any edit: rebuild the score, recompute play time and time ranges, then move the play
     * bar to the selection.
     */
    private void refreshEditMusicScoreAndInitPlayMidi() {
        refreshEditedMusicScore();
        setInitPlayTimeCurrentGenre(false);
        setPlayBarByTouchedSelectedNoteOrRest();
    }

    /**
     * method where to calculate total measure time(miliseconds).
     */
    public void setInitPlayTimeCurrentGenre(boolean storedValueUsed) {
        // Clears the edited flag because the time ranges are about to be recomputed from the
        // current layout.
        setEditedMusicScoreFlag(false);
        releaseMediaPlayer();

        gmsActivity.bpm = gmsActivity.genreBpmMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
        bpmTextView.setText(" =" + gmsActivity.bpm);
        gmsActivity.setCurrentBpm();

        int totalPlayDuration = 0;
        if (storedValueUsed) {
            totalPlayDuration = gmsActivity.currentSongDao.getMidiRealTimePlayTime();

        } else {
            File selectedGeneratePlayMidiFile = getMidiFile();
            gmsActivity.setTotalPlayTime(selectedGeneratePlayMidiFile);
            totalPlayDuration = gmsActivity.songTotalDuration;

            // delete after getting song total duration.
            if (selectedGeneratePlayMidiFile != null) {
                Utils.deleteMidiFile(selectedGeneratePlayMidiFile);
            }
        }
        gmsActivity.songTotalDuration = totalPlayDuration;

        gmsActivity.playSeekbar.setMax(totalPlayDuration);
        gmsActivity.totalPlayTimeTextView.setText(Utils.getPlayTimeStr(totalPlayDuration));

        setPlayDurationBoundaryToNoteOrRestElements();
        // Index 0 means the start; otherwise the bar returns to the same element, clamped to the
        // last element if the score got shorter.
        if(playBarIndex == 0) {
            gmsActivity.playSeekbar.setProgress(0);
        }else{
            int startTimeByPlayBarIndex = getStartMillisecTimeByPlayBarIndex(playBarIndex);
            gmsActivity.playSeekbar.setProgress(startTimeByPlayBarIndex);
        }

    }

    /**
     * sets play start time and end time to all notes and rests.
     */
    private void setPlayDurationBoundaryToNoteOrRestElements() {
        // Gives every note and rest in layout order a contiguous inclusive millisecond range,
        // starting after the MIDI intro. Example at 120 bpm: a 720-tick note is 1.5 quarters, or
        // 750 ms, so with a 1000 ms intro it spans 1000 to 1749 and the next element starts at
        // 1750.
        currentPlayElementList = new ArrayList<>();

        milliQuaterDuration = (60f / gmsActivity.bpm) * 1000;
        midiQuaterDuration = 480;
        int offsetElementStartTime = gmsActivity.currentGetMidiIntroMs;

        for (List<MusicalDrawUIElementABS> elementList : measuresOfDrawMusicScoreElements) {
            for (MusicalDrawUIElementABS musicalDrawUIElementABS : elementList) {

                int musicalElementDuration = 0;

                if (musicalDrawUIElementABS.getType() == Type.note) {
                    musicalElementDuration = ((DrawNote) musicalDrawUIElementABS).getDuration();

                } else if (musicalDrawUIElementABS.getType() == Type.rest) {
                    musicalElementDuration = ((DrawRest) musicalDrawUIElementABS).getDuration();
                } else {
                    // Clefs, signatures and bars take no time and are left out of the play list.
                    continue;
                }

                float quaterRatio = (musicalElementDuration) / midiQuaterDuration;
                int duration = (int) (milliQuaterDuration * quaterRatio);
                int endTime = offsetElementStartTime + duration;
                musicalDrawUIElementABS.setPlayDurationBoundary(offsetElementStartTime, (endTime - 1));
                currentPlayElementList.add(musicalDrawUIElementABS);
                offsetElementStartTime = endTime;
            }
        }
    }

    /**
     * show the lyric input for the selected note (the start of its tie when it is tied).
     */
    private void showInputLyrics() {
        // Opens the lyric field for the first selected element. For a tie end or continuation the
        // field edits the tie start found in the selection, stopping at an untied note. The view
        // scrolls so the note sits near the middle, and the field's left spacer aligns it under
        // the note.
        if (isSelectedElement()) {
            selecteElementabs =  selectedElementList.get(0);
            if(selecteElementabs.getTieType()==2 || selecteElementabs.getTieType()==3){
                for(int i = 0; i<selectedElementList.size();i++){
                    if(selectedElementList.get(i).getTieType()==0) {
                        break;
                    }else if(selectedElementList.get(i).getTieType()==1){
                        selecteElementabs = selectedElementList.get(i);
                        break;
                    }
                }
            }
            String syllableText = selecteElementabs.getLyrics();

            // The target is the note's absolute X minus half a screen; the mode-0 handler
            // subtracts another eighth of a screen.
            autoScrollingPlayingBarHandler.sendEmptyMessage((int) (selecteElementabs.getParentOneMeasureView().getX() + selecteElementabs.getStart_x()) - SCREEN_WIDTH / 2);
            lyricEditText.setVisibility(View.VISIBLE);
            if (syllableText != null) {
                lyricEditText.setText(syllableText);
                // The cursor goes to the end of the existing text.
                lyricEditText.setSelection(lyricEditText.getText().length());
            } else {
                lyricEditText.setText("");
            }

            // The spacer's width sets the field's left edge, half an element width before the
            // note, and its height places the field under the staff.
            lyeditLeftTextView.setWidth((int) (selecteElementabs.getParentOneMeasureView().getX() + selecteElementabs.getStart_x() - selecteElementabs.getWidth() / 2));
            lyeditLeftTextView.setHeight(staffStartY + staffSpace * 8);
            showSoftKeyboard(lyricEditText);
        }
    }

    /**
     * after refreshing, init playbar Index and init seekber Progress time.
     *
     * @param playBarIndex
     * @return
     */
    private int getStartMillisecTimeByPlayBarIndex(int playBarIndex) {
        // Returns the start millisecond of the element at playBarIndex. An index past the end is
        // clamped to the last element, and the clamped value is written back to the field.
        int startTime = 0;

        if (currentPlayElementList != null) {
            if (currentPlayElementList.size() <= playBarIndex) {
                playBarIndex = currentPlayElementList.size() - 1;
                this.playBarIndex = playBarIndex;
            }
            startTime = currentPlayElementList.get(playBarIndex).getPlayDurationBoundary()[0];
        }else{
            this.playBarIndex = 0;
        }

        return startTime;
    }

    /**
     * click listener that changes the chord of the selected bar.
     */
    private View.OnClickListener getChordSelectClickListener(final int currentAvailableUnsginedIntChordsIndex) {
        // Replaces the chord of the selected bar. The chord ID goes into the genre's chord-ID
        // array, the name into currentGenreChords and the measure view at bar + 1. An undo
        // snapshot is pushed, the song is marked edited and the player is released so playback
        // rebuilds. Index failures, such as bar -1 when no chord was picked, end in the catch,
        // which reports the indexes and lengths.
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {

                    Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_change_chord");
                    //set current chord id on backup key
                    getCurrentChordIdsByGenre()[currentSelectedChordBar] = currentToAvaiableEditUnsignedIntChords[currentAvailableUnsginedIntChordsIndex];
                    //refresh current edit chord on drawing view
                    String changedChord = currentToAvaiableEditChords[currentAvailableUnsginedIntChordsIndex];
                    currentGenreChords[currentSelectedChordBar] = changedChord;
                    // Chord index i is shown on measure view i + 1.
                    OneMeasureView nextMeasureView = currentHorizontalMeasureViewList.get(currentSelectedChordBar + 1);
                    nextMeasureView.setChord(changedChord);
                    nextMeasureView.invalidate();
                    addUnReList();
                    setEditedMusicScoreFlag(true);
                    releaseMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                    int[] currentChordIds = getCurrentChordIdsByGenre();
                    Utils.sendCrashToFabric(e.getMessage()+
                            "\ncurrentSelectedChordbarIndex:"+currentSelectedChordBar+" length:"+(currentChordIds!=null ? currentChordIds.length:-1)+
                            " \ncurrentAvailableUnsginedIntChordsIndex:"+currentAvailableUnsginedIntChordsIndex+" length:"+(currentToAvaiableEditUnsignedIntChords!=null?currentToAvaiableEditUnsignedIntChords.length:-1)+" ");
                }
            }
        };
    }

	/**
	 * Returns the edit panel after removing all its children.
	 */
	private LinearLayout getEditPannel(){
		LinearLayout editPannel = (LinearLayout) this.parentView.findViewById(R.id.edit_button_pannel);
		editPannel.removeAllViews();
		return editPannel;
	}

	/**
	 * Marks the element selected, stores its absolute selected position and inserts it at the
	 * front of the list, so tie predecessors found while walking backwards keep score order. The
	 * tap hint is hidden.
	 */
	private void addAtFirstSelectedElement(MusicalDrawUIElementABS elementABS, float requestX, float requestY) {
		if (selectedElementList != null) {
			elementABS.setSelected(true);
			elementABS.setSelectedStartX(elementABS.getStart_x() + requestX);
			elementABS.setSelectedStartY(elementABS.getStart_y() + requestY);
			if (!selectedElementList.contains(elementABS)) {
				Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_slct_note");
				selectedElementList.add(0, elementABS);
			}
			editGuidePannel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as addAtFirstSelectedElement but appends; an element already in the list is not added
	 * again.
	 */
	private void addSelectedElement(MusicalDrawUIElementABS elementABS, float requestX, float requestY) {
		if (selectedElementList != null) {
			elementABS.setSelected(true);
			elementABS.setSelectedStartX(elementABS.getStart_x() + requestX);
			elementABS.setSelectedStartY(elementABS.getStart_y() + requestY);
			
			if (!selectedElementList.contains(elementABS)) {
				Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_slct_note");
				selectedElementList.add(elementABS);
			}
			editGuidePannel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Widens the running [minYElement, maxYElement] range with one element Y.
	 */
	private void setMinMaxYElement(int y) {
		if (minYElement > y)
			minYElement = y;

		if (maxYElement < y)
			maxYElement = y;
	}

	/**
	 * Draws a rest glyph for durations below a half. The first matching range wins: quarter up to
	 * double-dotted quarter, then eighth, sixteenth, thirty-second and sixty-fourth lower bounds.
	 * A shorter duration draws nothing. The bitmap is scaled to the element's box on every draw.
	 */
	private void setRestBitMapByDuration(boolean isElementSelected,
			 int duration, Canvas canvas, int scale_x, int scale_y, int width,
			int tempHeight) {
		
		Bitmap srcRestBitmap = null;
		if (duration <= NoteMarkDuration.QUARTER_DOUBLE_DOT.getDuration()
				&& duration >= NoteMarkDuration.QUARTER.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected4Bitmap;
			} else {
				srcRestBitmap = rest4Bitmap;
			}

		} else if (duration >= NoteMarkDuration.EIGHTH.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected8Bitmap;
			} else {
				srcRestBitmap = rest8Bitmap;
			}
		} else if (duration >= NoteMarkDuration.SIXTEENTH.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected16Bitmap;
			} else {
				srcRestBitmap = rest16Bitmap;
			}

		} else if (duration >= NoteMarkDuration.THIRTY_SECOND.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected32Bitmap;
			} else {
				srcRestBitmap = rest32Bitmap;
			}
		} else if (duration >= NoteMarkDuration.SIXTY_FOURTH.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected64Bitmap;
			} else {
				srcRestBitmap = rest64Bitmap;
			}
		}

		if (srcRestBitmap != null) {
			try {
				Bitmap resizeBitmap = Bitmap.createScaledBitmap(srcRestBitmap, width, tempHeight, true);
				canvas.drawBitmap(resizeBitmap, scale_x, scale_y, paint);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.sendCrashToFabric("rest draw exception duration: " + duration + " width:" + width + " height:" + tempHeight);
			}
		}
	}

	/**
	 * Clears the isSelected flag in every measure and empties the selection list.
	 */
	private void setFalseTouchForSelectedElement() {
		if (currentHorizontalMeasureViewList != null && currentHorizontalMeasureViewList.size() > 0) {
			for (OneMeasureView view : currentHorizontalMeasureViewList) {
				view.setFalseSelectedElements();
			}
		}
		if(selectedElementList != null){
			selectedElementList.clear();
		}
	}

	/**
	 * Toggles the icon and tag of the full-score button and clears every selection, including the
	 * annex markers. The view switch then runs at once, or 100 ms after playback is stopped.
	 */
	private void showAllMusicScoreVertical(ImageView imageViewShowAll) {
		if ("1".equals(imageViewShowAll.getTag())) {
			imageViewShowAll.setImageDrawable(getResources().getDrawable(R.drawable.android_reduction_button));
			imageViewShowAll.setTag("2");
			Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_v.all");
		} else {
			imageViewShowAll.setImageDrawable(getResources().getDrawable(R.drawable.android_expansion_button));
			imageViewShowAll.setTag("1");
			Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_v.edit");
		}
		setFalseTouchForSelectedElement();
		for (int i = 0; i < gmsActivity.annexes.length; i++) {
			gmsActivity.annexes[i] = 0;
		}
		if(isPlayingSong()){
			normalPlayBackStop();
			musicScoreVerticalModeHandler.sendEmptyMessageDelayed(0, 100);
		} else{
			setChangeMusicScoreViewMode();
		}
	}

	/**
	 * Returns a bitmap drawable's own bitmap; any other drawable is rasterized with its shorter
	 * side scaled to edge, at intrinsic size when edge is 300, or as a 1x1 bitmap when it has no
	 * intrinsic size.
	 */
	private static Bitmap getBitmapFromDrawable(Drawable drawable, int edge) {
		if (drawable == null) {
			return null;
		}

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitDw = ((BitmapDrawable) drawable);
			if (bitDw.getBitmap() != null) {
				return bitDw.getBitmap();
			}
		}

		Bitmap bitmap = null;

		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float ratio = 1;
			// an edge of 300 keeps the drawable's own size
			if (edge != 300) {
				// The ratio makes the shorter side equal edge; for example, a 100x50 drawable with
				// edge 200 gets ratio 4 and becomes 400x200.
				ratio =  calculateRatio(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), edge);
			}
			bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() * ratio), (int) (drawable.getIntrinsicHeight() * ratio), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Records the message for the thread to post on exit and stops it; the interrupt wakes a
	 * sleeping thread so it ends promptly.
	 */
	private void setStopToMovePlayBar(int value) {
		moveStopValue = value;
		stopPlayingThread = true;
		if (currentPlayingThread != null) {
			currentPlayingThread.interrupt();
		}
	}

	private void initTickAndMetronomeIndex() {
		Utils.initMetronomeBipIndexZero();
	}

	/**
	 * With the MediaPlayer playing, polls its position every 20 ms and posts it to the play-bar
	 * handler until stopped or playback ends, then posts moveStopValue.
	 */
	private void startToMovePlayBar() {
		initTickAndMetronomeIndex();
		stopPlayingThread = false;
		if (isPlayingSong()) {
			currentPlayingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!stopPlayingThread) {
						if (isPlayingSong()) {
							if (gmsActivity.mediaPlayer != null) {
								tickTime = gmsActivity.mediaPlayer.getCurrentPosition();
								// The position travels in the message's what field, so the handler
								// must treat -1 and -2 as commands rather than times.
								playBarHandler.sendEmptyMessage(tickTime);
								if (isMetronomeSoundOn) {
									isPlayingSong();
								}
							} else {
								break;
							}
						} else {
							break;
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The stop value is posted after the loop so that the bar is hidden or the
					// stop value reset once polling ends.
					playBarHandler.sendEmptyMessage(moveStopValue);
				}
			});
			currentPlayingThread.start();
		}

	}

	/**
	 * Synth version of startToMovePlayBar. It locks editing, centers the view on the bar and polls
	 * the synth's elapsed time every 20 ms. When playback ends, it resets the play bar on the UI
	 * thread.
	 */
	public void startToMovePlayBarForSfSynth(){
		initTickAndMetronomeIndex();
		stopPlayingThread = false;
		if(isPlayingSongForSfSynth()){
			setEnableOptionsWhilePlaySongForSfSynth();
			if(editGuidePannel != null) {
				editGuidePannel.setVisibility(View.INVISIBLE);
			}
			autoScrollingPlayingBarHandler.sendEmptyMessage(isHorizontalMusicScoreMode ? (int) mPlayBar.getX()- SCREEN_WIDTH/2 : (int) mPlayBar.getY());
			currentPlayingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!stopPlayingThread) {
						if(isPlayingSongForSfSynth()){
							tickTime = (int)gmsActivity.sfPlayWithSoftSynth.getElapsedMillisec();
							playBarHandlerForSfSynth.sendEmptyMessage(tickTime);
							if(isMetronomeSoundOn) {
							 	isPlayingSongForSfSynth();
							}
						} else{
							break;
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					playBarHandlerForSfSynth.sendEmptyMessage(moveStopValue);
					// Resetting on the UI thread is needed because the bar views may only be
					// touched there.
					gmsActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initPlayBarForSfSynth();
							setStopToMovePlayBar(-2);
						}
					});

				}
			});
			currentPlayingThread.start();
		}
	}

	/**
	 * Resets the MediaPlayer UI to stopped at 0:00: play icon, first element, editing enabled and
	 * auto-scroll resumed.
	 */
	private void initPlayBar() {
		gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
		gmsActivity.currentPlayTimeTextView.setText(" 00:00");
		gmsActivity.isPausedPlaySong = false;
		gmsActivity.isStopedPlayingSong = true;
		playBarIndex = 0;
		gmsActivity.playSeekbar.setProgress(0);
		setEnableOptionsWhilePlaySong(true);
		setCatchHeadVisible(false);
		isScrolledByUserWhilePlayBack = false;
		// The bar is parked at the first element's X with zero width, so it is invisible until
		// playback starts.
		if(mPlayBar != null){
			mPlayBar.setX(0);
			mPlayBar.setWidth(0);
			if(currentPlayElementList != null && currentPlayElementList.size() > 0){
				MusicalDrawUIElementABS firstElement = currentPlayElementList.get(0);
				if(firstElement != null && firstElement.getParentOneMeasureView() != null){
					mPlayBar.setX(firstElement.getStart_x() + firstElement.getParentOneMeasureView().getX());
				}
			}
		}
		prevPlayElement = null;
		editGuidePannel.setVisibility(View.VISIBLE);

	}

	/**
	 * Synth counterpart of initPlayBar; it leaves the play icon, time text and play-state flags
	 * unchanged.
	 */
	public void initPlayBarForSfSynth() {
		playBarIndex = 0;
		setEnableOptionsWhilePlaySong(true);
		setCatchHeadVisible(false);
		isScrolledByUserWhilePlayBack = false;
		if(mPlayBar != null){
			mPlayBar.setX(0);
			mPlayBar.setWidth(0);
			if(currentPlayElementList != null && currentPlayElementList.size() > 0){
				MusicalDrawUIElementABS firstElement = currentPlayElementList.get(0);
				if(firstElement != null && firstElement.getParentOneMeasureView() != null){
					mPlayBar.setX(firstElement.getStart_x() + firstElement.getParentOneMeasureView().getX());
				}
			}
		}
		prevPlayElement = null;
		editGuidePannel.setVisibility(View.VISIBLE);
	}

	/**
	 * Locks editing for synth playback: selection, chords and buttons are cleared, and the panel
	 * and tab or key and undo controls are disabled depending on the mode.
	 */
	private void setEnableOptionsWhilePlaySongForSfSynth() {
		setFalseTouchForSelectedElement();
		setSelectedColorToSelectedChordText(-1, -1);
		setEnableEblButtons(-1, false);
		if (isHorizontalMusicScoreMode) {
			setEnableToTouchOnEditPannel(false);
			noteSelectTextView.setEnabled(false);
			chordSelectTextView.setEnabled(false);
		} else {
			setEnableToTouchOnEditPannel(false);
			gmsActivity.msKeyUpTextView.setEnabled(false);
			gmsActivity.msKeyDownTextView.setEnabled(false);
			gmsActivity.undoImageView.setEnabled(false);
			gmsActivity.redoImageView.setEnabled(false);
		}
	}

	/**
	 * Enables or disables editing controls. Disabling also clears selections. Vertical mode always
	 * stays read-only, and in horizontal mode the undo and redo buttons take their state from
	 * setUndoRedoButtonColor when enabled.
	 */
	private void setEnableOptionsWhilePlaySong(boolean enable) {
		if (!enable) {
			setFalseTouchForSelectedElement();
			setSelectedColorToSelectedChordText(-1, -1);
		}
		setEnableEblButtons(-1, false);
		seekbarThumbAlpha(enable);
		if (isHorizontalMusicScoreMode) {
			setEnableToTouchOnEditPannel(enable);
			noteSelectTextView.setEnabled(enable);
			chordSelectTextView.setEnabled(enable);
			gmsActivity.msKeyUpTextView.setEnabled(enable);
			gmsActivity.msKeyDownTextView.setEnabled(enable);
			if (enable) {
				setUndoRedoButtonColor();
			} else {
				gmsActivity.undoImageView.setEnabled(false);
				gmsActivity.redoImageView.setEnabled(false);
			}

		} else {
			setEnableToTouchOnEditPannel(false);
			gmsActivity.msKeyUpTextView.setEnabled(false);
			gmsActivity.msKeyDownTextView.setEnabled(false);
			gmsActivity.undoImageView.setEnabled(false);
			gmsActivity.redoImageView.setEnabled(false);
		}

	}

	/**
	 * Exposes gmsPlaySong to the activity as its play callback.
	 */
	public GMSActivity.PlaySongIf getPlaySongIf(){
		return new GMSActivity.PlaySongIf() {
			@Override
			public void playSong(String filePath) {
				gmsPlaySong(filePath);
			}
		};
	}

	/**
	 * Play-button handler for the MediaPlayer path. Playing pauses, a paused player resumes from
	 * the seek position, and otherwise a new player starts on the WAV file. Time ranges are
	 * recomputed first if the score was edited.
	 */
	private void gmsPlaySong(String strWavPath) {
		gmsActivity.playWavPath = strWavPath;
		mPlayBar.setVisibility(View.VISIBLE);
		if(getEditedMusicScore()){
			setPlayDurationBoundaryToNoteOrRestElements();
			setEditedMusicScoreFlag(false);
		}
		// playing: pause
		if (isPlayingSong()) {
			setCatchHeadVisible(false);
			isScrolledByUserWhilePlayBack = false;
			gmsActivity.mediaPlayer.pause();
			setStopToMovePlayBar(-2);
			gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
			gmsActivity.isStopedPlayingSong = false;
			gmsActivity.isPausedPlaySong = true;

			setEnableOptionsWhilePlaySong(true);
			editGuidePannel.setVisibility(View.VISIBLE);
		} else {
			// paused: resume the current player
			if (!gmsActivity.isStopedPlayingSong && gmsActivity.mediaPlayer != null && (gmsActivity.mediaPlayer.getCurrentPosition() < gmsActivity.mediaPlayer.getDuration()) && !gmsActivity.mediaPlayer.isPlaying()) {
				gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);
				isStartPlayAtTheFirst = false;
				autoScrollingPlayingBarHandler.sendEmptyMessage(isHorizontalMusicScoreMode ? (int) mPlayBar.getX()- SCREEN_WIDTH/2 : (int) mPlayBar.getY());
				gmsActivity.isPausedPlaySong = false;
				gmsActivity.mediaPlayer.seekTo(gmsActivity.playSeekbar.getProgress());
				gmsActivity.mediaPlayer.start();
				startToMovePlayBar();
				setEnableOptionsWhilePlaySong(false);
				editGuidePannel.setVisibility(View.INVISIBLE);
			} else {
				// stopped: start with a new player
				gmsActivity.isStopedPlayingSong = false;
				autoScrollingPlayingBarHandler.sendEmptyMessage(isHorizontalMusicScoreMode ? (int) mPlayBar.getX()- SCREEN_WIDTH/2 : (int) mPlayBar.getY());
				gmsActivity.isPausedPlaySong = false;

				setEnableOptionsWhilePlaySong(false);
				editGuidePannel.setVisibility(View.INVISIBLE);
				FileDescriptor fd;
				if (strWavPath != null) {
					try {
						if (gmsActivity.mediaPlayer != null) {
							gmsActivity.mediaPlayer.release();
						}
						gmsActivity.mediaPlayer = new MediaPlayer();
						FileInputStream target = new FileInputStream(strWavPath);

						fd = target.getFD();
						gmsActivity.mediaPlayer.setDataSource(fd);
						gmsActivity.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								return false;
							}
						});

						gmsActivity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);
								// Only a start from position 0 resets the seek bar's maximum and
								// the shown total to the player's real duration.
								if (isStartPlayAtTheFirst) {
									autoScrollingPlayingBarHandler.sendEmptyMessage(0);
									if(gmsActivity.playSeekbar != null){
										int mDuration = mp.getDuration();
										gmsActivity.songTotalDuration = mDuration;
										gmsActivity.totalPlayTimeTextView.setText(Utils.getPlayTimeStr(mDuration));
										gmsActivity.playSeekbar.setMax(mp.getDuration());
										gmsActivity.playSeekbar.setProgress(0);
									}
								}
								mp.start();
								startToMovePlayBar();
							}
						});

						gmsActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								initPlayBar();
							}
						});

						// With a position chosen, preparation is synchronous so that the seek can
						// follow right away; from the start it is asynchronous.
						if (gmsActivity.playSeekbar.getProgress() > 0) {
							isStartPlayAtTheFirst = false;
							gmsActivity.mediaPlayer.prepare();
							gmsActivity.mediaPlayer.seekTo(gmsActivity.playSeekbar.getProgress());
						} else {
							isStartPlayAtTheFirst = true;
							gmsActivity.mediaPlayer.prepareAsync();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Scale that makes the shorter of two sizes equal the target: the larger first argument
	 * divides by the second, and otherwise by the first. Both zero returns 1.
	 */
	private static float calculateRatio(int thisTotalSpace, int widthPixels, int thisMeasureStateStart) {
		if (thisTotalSpace == 0 && widthPixels == 0) {
			return 1.0f;
		}
		float ratio;
		if (thisTotalSpace > widthPixels) {
			ratio = (float) thisMeasureStateStart / widthPixels;
		} else
			ratio = (float) thisMeasureStateStart / thisTotalSpace;
		return ratio;
	}

	/**
	 * Swaps the title label for an editor. Text of at least two characters is saved to the song
	 * and both title labels on each change. Done closes the editor, but shorter text shows a
	 * notice and keeps it open.
	 */
	private void editTitle() {
        final EditTextBackEvent titleEditText = (EditTextBackEvent) parentView.findViewById(R.id.score_title_edittext);
        titleEditText.setText(gmsActivity.musicScoreTitle.getText());
        titleEditText.setVisibility(View.VISIBLE);
        gmsActivity.musicScoreTitle.setVisibility(View.INVISIBLE);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String string = titleEditText.getText().toString();
                if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                    gmsActivity.currentSongDao.setSongName(string);
                    gmsActivity.musicScoreTitle.setText(string);
                    gmsActivity.mysongTitleTextView.setText(string);
                }
            }
        });

        titleEditText.requestFocus();
        showSoftKeyboard(titleEditText);
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String string = titleEditText.getText().toString();
                    if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                        gmsActivity.currentSongDao.setSongName(string);
                        gmsActivity.musicScoreTitle.setText(string);
                        gmsActivity.mysongTitleTextView.setText(string);
                        hideSoftKeyboard();
                        titleEditText.setVisibility(View.INVISIBLE);
                        gmsActivity.musicScoreTitle.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(gmsActivity, getString(R.string.at_least_2_letter), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    /**
     * Same flow as editTitle for the writer field, saving to the song's writer.
     */
    private void editWriter() {
    	final EditText writerEditText = (EditText) parentView.findViewById(R.id.writer_edittext);
    	final TextView writertv = gmsActivity.writerTextView;
    	writerEditText.setText(writertv.getText());
    	writerEditText.setVisibility(View.VISIBLE);
    	writertv.setVisibility(View.INVISIBLE);

        writerEditText.requestFocus();
        showSoftKeyboard(writerEditText);

        writerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String string = writerEditText.getText().toString();
                if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                    gmsActivity.currentSongDao.setSongWriter(string);
                    gmsActivity.writerTextView.setText(string);
                }
            }
        });

        writerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String string = writerEditText.getText().toString();
                    if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                        gmsActivity.currentSongDao.setSongWriter(string);
                        writertv.setText(string);
                        hideSoftKeyboard();
                        writerEditText.setVisibility(View.INVISIBLE);
                        gmsActivity.writerTextView.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(gmsActivity, getString(R.string.at_least_2_letter), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
	}

    /**
     * Stops playback first and runs the undo 50 ms later through the mode-7 handler; redo below
     * works the same way.
     */
    @Override
    public void undo() {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_undo");
        normalPlayBackStopForEditing();
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void redo() {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_redo");
        normalPlayBackStopForEditing();
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(1, 50);
    }

    /**
     * Pushes a snapshot of the current song. If the index is not at the end, later entries are
     * dropped first; for example, with five entries and the third restored, positions 3 and 4 go.
     * Once the list holds more than 100 entries the oldest is removed. The snapshot is a deep
     * copy, and the index then points at it.
     */
    public void addUnReList() {
        if (undoRedoSelectedIndex != undoRedoList.size()) {
            int removeIndex = undoRedoSelectedIndex;
            if (unRedoSelectedSongDao != null) {
                removeIndex = undoRedoList.indexOf(unRedoSelectedSongDao);
            }
            // The i-- keeps the loop at the same position after each removal, so every entry after
            // removeIndex goes.
            for (int i = removeIndex + 1; i < undoRedoList.size(); i++) {
                undoRedoList.remove(i);
                i--;
            }
        }

        if (undoRedoList.size() > 100) {
            undoRedoList.remove(0);
        }

        SongDao songDao = new SongDao();
        setSongDaoDatas(songDao);
        undoRedoList.add((SongDao) deepClone(songDao));
        undoRedoSelectedIndex = undoRedoList.size();
        setUndoRedoButtonColor();
    }

    /**
     * Stops the play-bar thread and saves the undo index and current chord IDs on the activity,
     * which onCreateView compares to decide whether a new snapshot is needed.
     */
    @Override
    public void onDestroy() {
        isMetronomeSoundOn = false;
        hideSoftKeyboard();
        setStopToMovePlayBar(-1);
        GMSActivity.scoreUndoRedoIndex = undoRedoSelectedIndex;

        if (gmsActivity != null) {
            gmsActivity.setInvisibleMetronomeKeySettingsPopup();
            int[] currentChordIds = gmsActivity.getCurrentChordIdsByGenre();
            gmsActivity.previousChordIds = new int[currentChordIds.length];
            int i = 0;
            for (int currentChordId : currentChordIds) {
                gmsActivity.previousChordIds[i] = currentChordId;
                i++;
            }
        }

        super.onDestroy();
    }

    /**
     * Measure View
     *
	 * One measure of the staff, drawn as a LinearLayout. It paints every element in elementABSList
	 * in list order, then draws the five staff lines over them. Layout values such as staffStartY
	 * and staffSpace come from the enclosing fragment, so every measure shares the same vertical
	 * geometry.
	 */
    public class OneMeasureView extends LinearLayout implements Serializable {
        /**
         * Elements of this measure in drawing order; onDraw sets each one's parent view.
         */
        private List<MusicalDrawUIElementABS> elementABSList;
        private String chord;
        private boolean isSelectedChord;
        /**
         * 1-based bar number shown above the staff; 0 hides it, and minus one gives the chord
         * index.
         */
        private int barIndex = 0;
        /**
         * Position of this view in the measure list, used for tie walks across measures and for
         * vertical line grouping.
         */
        private int listIndex = 0;
        /**
         * Pixels cut from the right end of the staff lines so that they stop at a final bar.
         */
        private int subEndX = 0;
        public OneMeasureView(Context context, int listIndex) {
            super(context);
            this.setWillNotDraw(false);
            this.listIndex = listIndex;
            this.setOrientation(LinearLayout.HORIZONTAL);
        }

        /**
         * Selecting a chord also sets the fragment's currentSelectedChordBar to barIndex - 1.
         */
        public void setSelectedChord(boolean isSelectedChord) {
            this.isSelectedChord = isSelectedChord;
            if (isSelectedChord) {
                currentSelectedChordBar = barIndex - 1;
            }
            this.invalidate();
        }

        public OneMeasureView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

		/**
		 * Constructs a view from stored values on the activity returned by getActivity.
		 */
		public OneMeasureView(List<MusicalDrawUIElementABS> elementABSList,int barIndex, int subEndX,int listIndex,String chord,boolean isSelectedChord) {
			super(getActivity());
			this.elementABSList = elementABSList;
			this.barIndex = barIndex;
			this.subEndX = subEndX;
			this.listIndex = listIndex;
			this.chord = chord;
			this.isSelectedChord = isSelectedChord;
		}

        /**
         * Takes the measure's elements, shortens the staff for a type-1 closing bar and feeds
         * every note and rest Y, plus note stem ends, into the fragment's min and max Y.
         */
        public void setMusicScoreDatas(List<MusicalDrawUIElementABS> drawUIElementABS) {
            elementABSList = drawUIElementABS;

            if (elementABSList.get(elementABSList.size() - 1).getType() == Type.bar) {
                DrawBar drawBar = (DrawBar) elementABSList.get(elementABSList.size() - 1);
                if (drawBar.getBarTypeValue() == 1) {
                    subEndX = (int) drawBar.getSpace();
                }
            }

            for (int i = 0; i < elementABSList.size(); i++) {
                MusicalDrawUIElementABS drawItemABS = elementABSList.get(i);
                if (drawItemABS.getType() == Type.note || drawItemABS.getType() == Type.rest) {
                    setMinMaxYElement(drawItemABS.getStart_y());
                    if (drawItemABS.getType() == Type.note) {
                        DrawNote mDrawNote = (DrawNote) drawItemABS;
                        if (mDrawNote.getStem() != null) {
                            setMinMaxYElement(mDrawNote.getStem().getEndY());
                        }
                    }
                }
            }
        }

        /**
         * Ends the staff lines at a closing bar of any type.
         */
        public void setMakeSameXStaffEndXandEndBarX() {
            if (elementABSList != null && elementABSList.get(elementABSList.size() - 1).getType() == Type.bar) {
                subEndX = (int) ((DrawBar) elementABSList.get(elementABSList.size() - 1)).getSpace();
            }
        }

        public void setBarIndex(int barIndex) {
            this.barIndex = barIndex;
        }

        public void setChord(String chord) {
            this.chord = chord;
        }

        /**
         * Vertical row index, three measures per row.
         */
        public int getScoreLineIndex() {
            return listIndex / 3;
        }

        /**
         * Counts ledger lines for a note center Y outside the staff, with 0.15 staff spaces of
         * tolerance, and returns -1 inside the staff. Example with staffStartY 100 and staffSpace
         * 20: Y 57 gives (100 - 54) / 20 = 2 above, and Y 215 gives (218 - 180) / 20 = 1 below.
         */
        private int getLedgerLine(int y) {
            int y_position = 0;
            int bottom = staffStartY + (staffSpace * 4);
            if (y < staffStartY) {
                y_position = staffStartY - (int) (y - staffSpace * 0.15f);
            } else if (y > bottom) {
                y_position = (int) (y + staffSpace * 0.15f) - bottom;
            } else
                return -1;
            y_position /= staffSpace;
            return y_position;
        }

        private void setFalseSelectedElements() {
            if (elementABSList != null && elementABSList.size() > 0) {
                for (MusicalDrawUIElementABS mDrawItemABS : elementABSList) {
                    mDrawItemABS.setSelected(false);
                }
                this.invalidate();
            }
        }

        private void setFalseSelectedAndTouchElements() {
            if (elementABSList != null && elementABSList.size() > 0) {
                for (MusicalDrawUIElementABS mDrawItemABS : elementABSList) {
                    mDrawItemABS.setSelectedAndTouched(false);
                }
            }
        }

        /**
         * Walks back from this measure's last note, adding tie continuations and stopping at the
         * tie start or an untied note. Returns true only when the walk met continuations and no
         * start, so the caller should keep going into the previous measure.
         */
        private boolean setSelectedPrevTieElements() {
            boolean result = false;
            for (int i = (elementABSList.size() - 1); i >= 0; i--) {
                MusicalDrawUIElementABS drawUIElementABS = elementABSList.get(i);
                if (drawUIElementABS.getType() == Type.note) {
                    if (drawUIElementABS.getTieType() == 1) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        break;
                    } else if (drawUIElementABS.getTieType() == 3) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        result = true;
                    } else
                        break;
                }
            }
            this.invalidate();
            return result;
        }

        /**
         * Forward counterpart of setSelectedPrevTieElements, from the first note up to the tie
         * end.
         */
        private boolean setSelectedNextTieElements() {
            boolean result = false;
            for (MusicalDrawUIElementABS drawUIElementABS : elementABSList) {
                if (drawUIElementABS.getType() == Type.note) {
                    if (drawUIElementABS.getTieType() == 2) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        result = false;
                        break;
                    } else if (drawUIElementABS.getTieType() == 3) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        result = true;
                    } else
                        break;
                }
            }
            this.invalidate();
            return result;
        }

        /**
         * Selects notes and rests whose right edge lies in the X range and, unless
         * individualSelected, whose bottom edge lies in the Y range. The selection is then widened
         * to whole tie chains, backwards and forwards, across measures if needed.
         */
        private void setSelectedElements(boolean individualSelected, float sTouchX, float eTouchX, float sTouchY, float eTouchY) {
            if (elementABSList != null && elementABSList.size() > 0) {
                MusicalDrawUIElementABS firstSelectedElementABS = null, lastSelectedElementABS = null;
                for (MusicalDrawUIElementABS elementABS : elementABSList) {
                    if (elementABS.getType() == Type.note || elementABS.getType() == Type.rest) {
                        float measureElementXEnd = elementABS.getStart_x() + elementABS.getWidth() + getX();
                        float measureElementYEnd = elementABS.getStart_y() + elementABS.getHeight() + getY();
                        boolean elementState = false;
                        // Each rest extends the lower Y bound by its height, and the extension
                        // carries over to later elements of the measure.
                        if (elementABS.getType() == Type.rest) {
                            eTouchY += elementABS.getHeight();
                        }

                        if (individualSelected) {
                            if ((measureElementXEnd >= sTouchX && measureElementXEnd <= eTouchX)) {
                                elementState = true;
                            }
                        } else {
                            if ((measureElementXEnd >= sTouchX && measureElementXEnd <= eTouchX) &&
                                    (measureElementYEnd >= sTouchY && measureElementYEnd <= eTouchY)) {
                                elementState = true;
                            }
                        }

                        if (elementState) {
                            addSelectedElement(elementABS, getX(), getY());
                            if (firstSelectedElementABS == null) {
                                firstSelectedElementABS = elementABS;
                            }
                            lastSelectedElementABS = elementABS;
                        }
                    }
                }
                // A selection starting inside a tie pulls in earlier continuations and the tie
                // start, first within this measure and then through previous measures.
                if (firstSelectedElementABS != null && firstSelectedElementABS.getType() == Type.note && (firstSelectedElementABS.getTieType() == 2 || firstSelectedElementABS.getTieType() == 3)) {
                    int elementIndex = elementABSList.indexOf(firstSelectedElementABS);
                    boolean isNull = true;
                    if (elementIndex > 0) {
                        for (int i = elementIndex - 1; i >= 0; i--) {
                            MusicalDrawUIElementABS e = elementABSList.get(i);
                            if (e.getType() == Type.note) {
                                if (e.getTieType() == 1) {
                                    addAtFirstSelectedElement(e, getX(), getY());
                                    isNull = false;
                                    break;
                                } else if (e.getTieType() == 3) {
                                    addAtFirstSelectedElement(e, getX(), getY());
                                }
                            }
                        }
                    }
                    if (isNull) {
                        for (int i = listIndex - 1; i >= 0; i--) {
                            OneMeasureView measureView = currentHorizontalMeasureViewList.get(i);
                            if (!measureView.setSelectedPrevTieElements()) {
                                break;
                            }
                        }
                    }
                }
                // A selection ending inside a tie pulls in later continuations and the tie end,
                // first within this measure and then through following measures.
                if (lastSelectedElementABS != null && lastSelectedElementABS.getType() == Type.note && (lastSelectedElementABS.getTieType() == 1 || lastSelectedElementABS.getTieType() == 3)) {
                    int elementIndex = elementABSList.indexOf(lastSelectedElementABS);
                    boolean isNull = true;
                    if (elementIndex < elementABSList.size() - 2) {
                        for (int i = elementIndex + 1; i < elementABSList.size(); i++) {
                            MusicalDrawUIElementABS e = elementABSList.get(i);
                            if (e.getType() == Type.note) {
                                if (e.getTieType() == 2) {
                                    addSelectedElement(e, getX(), getY());
                                    isNull = false;
                                    break;
                                } else if (e.getTieType() == 3) {
                                    addSelectedElement(e, getX(), getY());
                                }
                            }
                        }
                    }

                    if (isNull) {
                        for (int i = listIndex + 1; i < currentHorizontalMeasureViewList.size(); i++) {
                            OneMeasureView measureView = currentHorizontalMeasureViewList.get(i);
                            if (!measureView.setSelectedNextTieElements()) {
                                break;
                            }
                        }
                    }
                }
                this.invalidate();
            }
        }

		/**
		 * Draws each element by type (notes with ledger lines, accidentals, dots, octavas, stems,
		 * beams, flags, ties, heads and lyrics; rests; bars with chord and number; clefs;
		 * signatures) and then the five staff lines on top. Selected elements are cyan.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(staffSpace / 8);
			for (int i = 0; i < elementABSList.size(); i++) {
				MusicalDrawUIElementABS uiElementABS = elementABSList.get(i);
				// The parent link is set while drawing, so an element that has never been drawn
				// has no parent view; play-bar and selection code reads positions through it.
				uiElementABS.setParentOneMeasureView(this);
				int x = uiElementABS.getStart_x();
				int y = uiElementABS.getStart_y();
				int width = uiElementABS.getWidth();
				int height = uiElementABS.getHeight();
				switch (uiElementABS.getType()) {
					case note: // 横譜/音符
						// 画音符头
						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
						} else
							paint.setColor(Color.BLACK);
						DrawNote note = (DrawNote) uiElementABS;
						// Vertical center of the head, used for ledger lines and as the head's
						// rotation pivot.
						float noteCenterY = (y + height + y) / 2;
						float maxX = x + width;
						int ledgerLineStartY = 0;
						int upOrDownTheStaff = 1;
						ledgerLineStartY = staffStartY + staffSpace * 4;
						// Notes at or above the threshold count ledger lines up from the top line;
						// others count down from the bottom line.
						if (note.getPitch() >= staffStemsZeroPitch) {

							ledgerLineStartY = staffStartY;
							upOrDownTheStaff = -1;
						}

						float strokeWidth = paint.getStrokeWidth();
						// 画加线
						float ledgerLineStrokeWidth = staffSpace * 0.08f;
						// Ledger stroke is 0.08 staff spaces but at least 1 px.
						if (ledgerLineStrokeWidth < 1) {
							ledgerLineStrokeWidth = 1;
						}
						paint.setStrokeWidth(ledgerLineStrokeWidth);

						// 画加线
						for (int j = 0; j < getLedgerLine((int) noteCenterY); j++) {
							// The j-th ledger line lies j + 1 staff spaces beyond the staff edge,
							// in the chosen direction.
							int ledgerY = ledgerLineStartY + upOrDownTheStaff * (j + 1) * staffSpace;
							// 画短加線
							float startX = x - staffSpace * 0.2f;
							float endX1 = maxX + staffSpace * 0.2f;

							canvas.drawLine(startX, ledgerY, endX1, ledgerY, paint);

						}
						paint.setStrokeWidth(strokeWidth);

						AreaPoint accidentalAreaPoint = note.getAccidentalAreaPoint();
//						画reminder
						{
							//画升降号
							Bitmap bitmap = null;
							// The accidental bitmap comes from the note's accidental value;
							// selected notes use the selected variants.
							if (note.getAccidentalTypeValue() == AccidentalType.FLAT.getValue()) {
								if (uiElementABS.isSelected()) {
									bitmap = sflatBitmap;
								} else
									bitmap = flatBitmap;
							} else if (note.getAccidentalTypeValue() == AccidentalType.SHARP.getValue()) {
								if (uiElementABS.isSelected()) {
									bitmap = ssharpBitmap;
								} else
									bitmap = sharpBitmap;
							} else if (note.getAccidentalTypeValue() == AccidentalType.NATURAL.getValue()) {
								if (uiElementABS.isSelected()) {
									bitmap = snaturalBitmap;
								} else
									bitmap = naturalBitmap;
							}
							if (bitmap != null) {
								canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap,
										                  accidentalAreaPoint.getWidth(), accidentalAreaPoint.getHeight(), true),
									accidentalAreaPoint.getStartX(),
									accidentalAreaPoint.getStartY(), paint);
							}

							//画附点
							if (note.getCountOfDot() > 0) {
								// Each dot is 0.3 staff spaces wide and starts 0.15 spaces after
								// the previous one, at the bottom of the head.
								float startx = maxX;
								for (int j = 1; j <= note.getCountOfDot(); j++) {
									RectF dotPoint = new RectF(startx + staffSpace * 0.15f,
										y + height - staffSpace * 0.3f,
										startx + staffSpace * 0.45f,
										y + height);
									canvas.drawOval(dotPoint, paint);
									startx = dotPoint.right;
								}
							}
							// 画reminder finish
						}

						//画8/15度
						paint.setColor(Color.BLACK);
						// Default positions for octave text: five staff spaces above the staff, or
						// nine below the top line for value 6.
						int startY = staffStartY - staffSpace * 5;
						int endY = staffStartY + staffSpace * 9;
						int octaava_start_x = x;
						String octaavalString = "";
						boolean isAltaBassa = true;
						LinePoint altaLinePoint = note.getOcttavaAltaBassaLine();
						int DrawOctaava = note.getOctavaAltaBassaValue();
						Bitmap tempBitmap = null;
						Bitmap octaava_bitmap = null;
						// Values 1 to 4 use bitmaps; 1 and 3 mark above the staff, 2 and 4 below.
						if (DrawOctaava == 1) // 8va (alta)
						{
							octaavalString = "";
							tempBitmap = octaava8;
							octaava_bitmap = va;
						} else if (DrawOctaava == 2) // 8vb (bassa)
						{
							octaavalString = "";
							tempBitmap = octaava8;
							isAltaBassa = false;
							octaava_bitmap = vb;
						} else if (DrawOctaava == 3) // 15ma (alta)
						{
							octaavalString = "";
							tempBitmap = octaava15;
							octaava_bitmap = ma;
						} else if (DrawOctaava == 4) // 15mb (bassa)
						{
							octaavalString = "";
							tempBitmap = octaava15;
							isAltaBassa = false;
							octaava_bitmap = mb;
						} else if (DrawOctaava == 5 || DrawOctaava == 6 || DrawOctaava == 7) // 以音名标记八度
						{
							// 音名 + 八度数
							int _value2 = note.getPitch();
							// Text label from the pitch: name from pitch % 12 and number from
							// pitch / 12, so 60 gives "C5" and 69 gives "A5".
							int startScaleNumerical = _value2 / 12;
							int startScaleIndex = _value2 % 12;
							octaavalString = scaleStr[startScaleIndex] + startScaleNumerical;
							if (DrawOctaava == 6) {
								startY = endY;
								isAltaBassa = true;
							}

						}

						// The dashed octava line is drawn with the saved path effect and stroke
						// restored afterwards; at its end a hook 1.1 staff spaces long points down
						// for marks above the staff and up for marks below.
						if (altaLinePoint != null) {
							// 画8va, 且折線
							paint.setStyle(Style.STROKE);
							float strokeWidth2 = paint.getStrokeWidth();
							PathEffect pathEffectTemp = paint.getPathEffect();
							// 虚线
							paint.setPathEffect(dashPathEffect);
							paint.setStrokeWidth(staffLineWidth);
							dashPath.moveTo(altaLinePoint.getStartX(), altaLinePoint.getStartY());
							dashPath.lineTo(altaLinePoint.getEndX(), altaLinePoint.getEndY());

							canvas.drawPath(dashPath, paint);
							dashPath.reset();

							if (note.isAltaBassLineEnd()) {
								paint.setStrokeWidth(staffLineWidth * 0.7f);
								if (isAltaBassa) {
									canvas.drawLine(
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY(),
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY() + staffSpace * 1.1f,
										paint);
								} else {
									canvas.drawLine(
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY(),
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY() - staffSpace * 1.1f,
										paint);
								}
							}
							paint.setStrokeWidth(strokeWidth2);
							paint.setPathEffect(pathEffectTemp);
						} else {
							// Without a line, no second bitmap is drawn.
							octaava_bitmap = null;
						}
						paint.setStyle(Style.FILL);

						if (note.getOctavaAltaBassaDisplayValue() > 0) {
							List<AreaPoint> octtavaAltaBassa_areas = note.getOcttavaAltaBassaAreas();
							// One area or none means text; two or more areas mean the number
							// bitmap plus its companion bitmap.
							if (octtavaAltaBassa_areas == null || octtavaAltaBassa_areas.size() <= 1) {
								//文字
								if (!"".equals(octaavalString)) {
									paint.setTextSize(staffSpace * 1.5f);
									canvas.drawText(octaavalString, octaava_start_x, startY, paint);
								}
							} else if (tempBitmap != null) {
								AreaPoint tmpAreaPoint = octtavaAltaBassa_areas.get(0);
								canvas.drawBitmap(
									Bitmap.createScaledBitmap(tempBitmap,
										tmpAreaPoint.getWidth(),
										tmpAreaPoint.getHeight(),
										true),
									tmpAreaPoint.getStartX(),
									tmpAreaPoint.getStartY(),
									paint);
								if (octaava_bitmap != null) {
									tmpAreaPoint = octtavaAltaBassa_areas.get(1);
									canvas.drawBitmap(
										Bitmap.createScaledBitmap(octaava_bitmap,
											tmpAreaPoint.getWidth(),
											tmpAreaPoint.getHeight(),
											true),
										tmpAreaPoint.getStartX(),
										tmpAreaPoint.getStartY(),
										paint);
								}
							}
						}

						// 画下垂线
						LinePoint stem = note.getStem();
						// Stem width is 0.15 staff spaces, at least 1 px; the same gap also
						// offsets the flags.
						float drawStemGAP = staffSpace * 0.15f;
						if (stem != null) {
							float tempStemWidth = paint.getStrokeWidth();
							if (drawStemGAP < 1) {
								drawStemGAP = 1;
							}
							paint.setStrokeWidth(drawStemGAP);
							canvas.drawLine(stem.getStartX(),
								stem.getStartY(),
								stem.getEndX(),
								stem.getEndY(), paint);
							paint.setStrokeWidth(tempStemWidth);
						}
						//画BEAM线
						int temp_stroke_color = paint.getColor();
						// Beams and flags are always black, even on selected notes; the note's
						// color is restored afterwards.
						paint.setColor(Color.BLACK);
						LinePoint beamLine = note.getBeam();
						if (beamLine != null) {
							float tempStemWidth = paint.getStrokeWidth();
							paint.setStrokeWidth(staffSpace * 0.3f);
							canvas.drawLine(
								beamLine.getStartX() - staffSpace * 0.06f,
								beamLine.getStartY(),
								beamLine.getEndX() + staffSpace * 0.06f,
								beamLine.getEndY(), paint);
							paint.setStrokeWidth(tempStemWidth);
						}

						List<LinePoint> tail_lines = note.getBeamTailLines();
						if (tail_lines != null) {
							float tempStemWidth = paint.getStrokeWidth();
							paint.setStrokeWidth(staffSpace * 0.3f);
							for (LinePoint linePoint : tail_lines) {
								canvas.drawLine(
									linePoint.getStartX(),
									linePoint.getStartY(),
									linePoint.getEndX(),
									linePoint.getEndY(), paint);

							}
							paint.setStrokeWidth(tempStemWidth);
						}

						// 画BEAM线finish
						paint.setColor(temp_stroke_color);

						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
						} else
							paint.setColor(Color.BLACK);

						//画tieline
						LinePoint tieLine = uiElementABS.getTieLinePoint();
						// A tie is a quadratic curve whose control point lies two head heights
						// below or above the head, depending on stem direction.
						if (tieLine != null) {
							Path path = new Path();
							float controlX = (tieLine.getStartX() + tieLine.getEndX()) / 2;
							float controlY = y;
							if (note.isStemUpDown()) {
								controlY = y + height * 2;
							} else {
								controlY = y - height * 2;
							}
							paint.setStyle(Style.STROKE);
							path.moveTo(tieLine.getStartX(), tieLine.getStartY());
							path.quadTo(controlX, controlY, tieLine.getEndX(), tieLine.getEndY());
							canvas.drawPath(path, paint);
							path.reset();
							paint.setStyle(Style.FILL);
						}

						// 画符合音符头
						if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
							// Heads shorter than a whole note are drawn rotated -30 degrees around
							// their center; canvas.save is paired with the restore after the
							// hollow fill.
							canvas.save();
							// 旋转坐标系，倾斜绘制音符头
							canvas.rotate(-30, (x + (int) maxX) / 2, noteCenterY);
						}

						canvas.drawOval(new RectF(x, y, maxX, y + height), paint);
						// Half notes and longer are hollowed by a white inner oval; whole notes
						// tilt that inner oval by 45 degrees.
						if (note.getDuration() >= NoteMarkDuration.HALF.getDuration()) {
							if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {

								canvas.save();
								// 旋转坐标系，倾斜绘制音符头
								canvas.rotate(45, (x + (int) maxX) / 2, noteCenterY);
							}
							int temp_color = paint.getColor();
							paint.setColor(Color.WHITE);
							float innerx = x + (width - note.getInnerNoteHeadWidth()) / 2;
							float innery = y + (height - note.getInnerNoteHeadHeight()) / 2;
							canvas.drawOval(new RectF(innerx, innery,
								innerx
									+ note.getInnerNoteHeadWidth(),
								innery
									+ note.getInnerNoteHeadHeight()), paint);
							paint.setColor(temp_color);
							if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
								canvas.restore();
							}
						}
						if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
							canvas.restore();
						}

						// A selected note also gets a cyan head at its play-pitch Y, with its own
						// ledger lines and accidental, so a pitch edit shows next to the displayed
						// pitch.
						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
							noteCenterY = (note.getPlayPitchStartY() + (note.getPlayPitchStartY()
								+ height)) / 2;
							maxX = x + width;
							ledgerLineStartY = 0;
							upOrDownTheStaff = 1;
							ledgerLineStartY = staffStartY + staffSpace * 4;
							// Strictly above the threshold here, unlike the display head's
							// at-or-above.
							if (note.getPlayPitch() > staffStemsZeroPitch) {
								ledgerLineStartY = staffStartY;
								upOrDownTheStaff = -1;
							}

							strokeWidth = paint.getStrokeWidth();

							paint.setStrokeWidth(ledgerLineStrokeWidth);
							// 画加线
							for (int j = 0; j < getLedgerLine((int) noteCenterY); j++) {
								int ledgerY = ledgerLineStartY
									+ upOrDownTheStaff
									* (j + 1) * staffSpace;
								// 画短加線
								float startX = x - staffSpace * 0.2f;
								float endX1 = maxX + staffSpace * 0.2f;

								canvas.drawLine(startX, ledgerY, endX1, ledgerY, paint);
							}
							paint.setStrokeWidth(strokeWidth);

							if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
								canvas.save();
								// 旋转坐标系，倾斜绘制音符头
								canvas.rotate(-30, (x + (int) maxX) / 2, noteCenterY);
							}
							// 画符合音符头
							canvas.drawOval(
								new RectF(x,
									note.getPlayPitchStartY(),
									maxX,
									note.getPlayPitchStartY()
										+ height), paint);
							if (note.getDuration() >= NoteMarkDuration.HALF.getDuration()) {

								if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {

									canvas.save();
									// 旋转坐标系，倾斜绘制音符头
									canvas.rotate(45, (x + (int) maxX) / 2, noteCenterY);
								}
								int temp_color = paint.getColor();
								paint.setColor(Color.WHITE);

								float innerx = x + (width - note.getInnerNoteHeadWidth()) / 2;
								float innery = note.getPlayPitchStartY()
									+ (height - note.getInnerNoteHeadHeight()) / 2;
								canvas.drawOval(new RectF(innerx, innery,
									innerx
										+ note.getInnerNoteHeadWidth(),
									innery
										+ note.getInnerNoteHeadHeight()), paint);
								paint.setColor(temp_color);
								if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
									canvas.restore();
								}
							}
							if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
								canvas.restore();
							}
							//升降号
							Bitmap play_bitmap = null;
							if (note.getPlayPitchAccientalTypeValue() == AccidentalType.FLAT.getValue()) {
								if (uiElementABS.isSelected()) {
									play_bitmap = sflatBitmap;
								} else
									play_bitmap = flatBitmap;
							} else if (note.getPlayPitchAccientalTypeValue() == AccidentalType.SHARP.getValue()) {
								if (uiElementABS.isSelected()) {
									play_bitmap = ssharpBitmap;
								} else
									play_bitmap = sharpBitmap;
							} else if (note.getPlayPitchAccientalTypeValue() == AccidentalType.NATURAL.getValue()) {
								if (uiElementABS.isSelected()) {
									play_bitmap = snaturalBitmap;
								} else
									play_bitmap = naturalBitmap;
							}
							// The play-pitch accidental is raised by 30% of its height from the
							// play-pitch Y.
							if (play_bitmap != null) {
								canvas.drawBitmap(
									Bitmap.createScaledBitmap(play_bitmap, accidentalAreaPoint.getWidth(),
										accidentalAreaPoint.getHeight(), true),
									accidentalAreaPoint.getStartX(),
									note.getPlayPitchStartY()
										- (int) (accidentalAreaPoint.getHeight() * 0.3f), paint);
							}

						}

						paint.setColor(Color.BLACK);
						List<AreaPoint> tailAreas = note.getTailAreas();
						// One flag uses a single bitmap by stem direction; stacked flags use the
						// "plus" forms except the last, which is nudged 0.2 staff spaces toward
						// the stem end.
						if (tailAreas != null) {
							if (tailAreas.size() == 1) {
								AreaPoint tail_areaPoint = tailAreas.get(0);
								Bitmap bitmap = note.isStemUpDown() ? tailDownBitMap : tailUpBitmap;
								canvas.drawBitmap(
									Bitmap.createScaledBitmap(bitmap,
										tail_areaPoint.getWidth(),
										tail_areaPoint.getHeight(),
										true), tail_areaPoint.getStartX() + (drawStemGAP * 0.4f),
									tail_areaPoint.getStartY()
										+ 0, paint);
							} else if (tailAreas.size() > 1) {
								float bitMapStartY = 0;
								for (int j = 0; j < tailAreas.size(); j++) {
									AreaPoint tempAreaPoint = tailAreas.get(j);
									Bitmap bitmap = null;
									if (note.isStemUpDown()) {
										if (j != (tailAreas.size() - 1)) {
											bitmap = tailDownPlusHighestBitMap;
										} else {
											bitmap = tailDownPlusBitMap;
											bitMapStartY = (int) (staffSpace * 0.2f);
										}

									} else {
										if (j != (tailAreas.size() - 1)) {
											bitmap = tailUpPlusBitmap;
										} else {
											bitmap = tailUpBitmap;
											bitMapStartY = -(int) (staffSpace * 0.2f);
										}
									}

									canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, tempAreaPoint.getWidth(), tempAreaPoint.getHeight(), true),
										tempAreaPoint.getStartX() + (0.4f * drawStemGAP),
										tempAreaPoint.getStartY() + bitMapStartY,
										paint);
								}
							}
						}

						// Lyrics sit nine staff spaces below the top line, starting half an
						// element width left of the note and never left of 0.
						if (uiElementABS.getLyrics() != null) {
							int textStartX = x - width / 2;
							if (textStartX < 0) {
								textStartX = 0;
							}
							paint.setColor(Color.BLACK);
							paint.setTextSize(lyricTextSize);
							canvas.drawText(uiElementABS.getLyrics(), textStartX, staffStartY + staffSpace * 9, paint);
						}

						break;

					// Whole rests are drawn as a block raised by one line width, half rests as a
					// block, and shorter rests as bitmaps.
					case rest: // 横譜/休符
						DrawRest drawRest = (DrawRest) uiElementABS;

						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
						} else
							paint.setColor(Color.BLACK);
						//                                     画全休止符、2分休止符
						if (drawRest.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
							// The rest box is shifted up by a staff line width.
							canvas.drawRect(new RectF(x, y - staffLineWidth,
									x + width,
									y + height
										- staffLineWidth),
								paint);
						} else if (drawRest.getDuration() >= NoteMarkDuration.HALF.getDuration()) {
							canvas.drawRect(new RectF(x, y, x + width, y
								+ height), paint);
						}
						//                                画其他休止符
						else {
							setRestBitMapByDuration(uiElementABS.isSelected(), drawRest.getDuration(),
								canvas, x, y, uiElementABS.getWidth(), uiElementABS.getHeight());
						}

						// 画附点
						if (uiElementABS.getCountOfDot() > 0) {
							float startx = x + width;
							for (int j = 1; j <= uiElementABS
								.getCountOfDot(); j++) {
								RectF dotPoint = new RectF(startx + staffSpace * 0.15f, y
									+ height
									- staffSpace * 0.3f,
									startx + staffSpace * 0.45f, y
									+ height);
								canvas.drawOval(dotPoint, paint);
								startx = dotPoint.right;
							}
						}
						paint.setColor(Color.BLACK);
						break;
					// A type-1 bar draws a thin line half a staff space earlier, then a thick line
					// a third of a staff space wide, and resets the stroke. The chord name and bar
					// number are drawn at the measure's left edge.
					case bar: // 画小节线
						DrawBar drawBar = (DrawBar) uiElementABS;
						int endLineTemp_y = staffStartY + staffSpace * 4;
						// Closing bar: thin line first, then the thick one.
						if (drawBar.getBarTypeValue() == 1) {
							// 先画细线，再用粗线画小节线
							float	startX1 = uiElementABS.getStart_x() - staffSpace / 2;
							canvas.drawLine(startX1, uiElementABS.getStart_y(), startX1, endLineTemp_y, paint);
							paint.setStrokeWidth(staffSpace / 3);
						}
						maxX = uiElementABS.getStart_x();
						canvas.drawLine(maxX, staffStartY, maxX, endLineTemp_y, paint);

						if (drawBar.getBarTypeValue() == 1) {
							paint.setStrokeWidth(staffSpace / 8);
						}
						// The chord sits 4.9 staff spaces above the top line, the same Y the chord
						// hit-test uses.
						if (chord != null){
							if (isSelectedChord){
								paint.setColor(Color.CYAN);
							}
							paint.setTextSize(staffSpace * 1.5f);
							float chordY = staffStartY-  staffSpace * 4.9f;
							canvas.drawText(chord,0, chordY, paint);
							paint.setColor(Color.BLACK);
						}

						// Bar number just above the top staff line.
						if (barIndex > 0){
							paint.setTextSize(staffSpace);
							float barIndexY = staffStartY-  staffSpace * 0.2f;
							canvas.drawText("" + barIndex,0, barIndexY, paint);
						}

						break;
					case clef: // 画谱号
						DrawClef drawClef = (DrawClef) uiElementABS;

						// The clef drawable is rasterized and scaled on every draw.
						Bitmap cleftBitMap = drawClef.getClefType() == ClefType.G_CLEF ? getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_g_clef), 200) : getBitmapFromDrawable(
							getResources().getDrawable(R.drawable.ic_f_clef), 200);
						Bitmap _bitmap = Bitmap.createScaledBitmap(cleftBitMap,
							uiElementABS.getWidth(), uiElementABS
								.getHeight(), true);
						canvas.drawBitmap(_bitmap, uiElementABS.getStart_x(),
							uiElementABS.getStart_y(), paint);
						break;
					// Upper and lower numbers are three staff spaces high, with baselines at two
					// and four staff spaces below the element's Y.
					case timesignature: // 画拍号
						DrawTimesignature drawTimesignature = (DrawTimesignature) uiElementABS;
						paint.setTextSize(staffSpace * 3);
						canvas.drawText(drawTimesignature.getUpper() + "",
							uiElementABS.getStart_x(), uiElementABS
								.getStart_y()
								+ staffSpace * 2, paint);

						canvas.drawText(drawTimesignature.getLower() + "",
							uiElementABS.getStart_x(), uiElementABS
								.getStart_y()
								+ staffSpace * 4, paint);
						break;
					case keysignature:
						//画升降号
						DrawKeysignature keysignature = (DrawKeysignature) uiElementABS;
						List<AreaPoint> tempKeysigAreas = keysignature.getKeysigAreaList();
						if (tempKeysigAreas != null) {
							for (AreaPoint tmpAreaPoint : tempKeysigAreas) {
								Bitmap tmpBitmap = sharpBitmap;
								// Drawing writes the keysignature value into shared activity
								// state. Values 1, 3, 5, 8 and 10 use the flat glyph, the same set
								// that setMeasuresOfDrawMusicScoreElements treats as flat keys.
								gmsActivity.keysignatureValue = keysignature.getKeysignatureValue();
								if (gmsActivity.keysignatureValue == 1 ||
									gmsActivity.keysignatureValue == 3 ||
									gmsActivity.keysignatureValue == 5 ||
									gmsActivity.keysignatureValue == 8 ||
									gmsActivity.keysignatureValue == 10) {
									tmpBitmap = flatBitmap;
								}

								canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBitmap,
										tmpAreaPoint.getWidth(),
										tmpAreaPoint.getHeight(),
										true),
									tmpAreaPoint.getStartX(),
									tmpAreaPoint.getStartY(),
									paint);
							}
						}
						break;
					default:
						break;
				}
			}

			//画五线
			float strokeWidth = paint.getStrokeWidth();
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(staffLineWidth);
			int addLineInteger = 0;
			// In vertical mode the first measure of each row has its staff start shifted right by
			// staffLeftMarginPx.
			if (isHorizontalMusicScoreMode || listIndex % 3 != 0) {
			} else {
				addLineInteger = staffLeftMarginPx;
			}

			// Staff lines are drawn last, over the elements, one staff space apart and ending
			// subEndX before the right edge.
			for (int k = 0; k < 5; k++) {
				canvas.drawLine(staffStartX + addLineInteger, staffStartY + staffSpace * k,
					getWidth() - subEndX, staffStartY + staffSpace * k, paint);
			}

			paint.setStrokeWidth(strokeWidth);
		}
    }

	/**
	 * Main-thread handler for editing and scrolling work. The constructor's mode picks the action
	 * group, and message what values select sub-actions or carry positions and indexes. The
	 * fragment is held weakly.
	 */
	private static class EditHandler extends Handler {
		private final WeakReference<GMSScoreFragment> scoreFragment; 
		private int mode;
		
		private EditHandler(GMSScoreFragment scoreFragment, int mode) {
			this.scoreFragment = new WeakReference<GMSScoreFragment>(scoreFragment);
			this.mode = mode;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (mode) {
				case 0:
					if(scoreFragment.get().isHorizontalMusicScoreMode){
						// Mode 0 scrolls horizontally to the target minus an eighth of a screen,
						// or vertically to the exact target.
						scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(msg.what - scoreFragment.get().SCREEN_WIDTH/8, 0);
					}else{
						scoreFragment.get().verticalModeMusicScoreScorllView.smoothScrollTo(0, msg.what);
					}
					break;
				case 1:
					switch (msg.what) {
						case 1:
							scoreFragment.get().moveToLeftSelectedElements();
							break;
						case 2:
							scoreFragment.get().moveToRightSelectedElements();
							break;
						case 3:
							scoreFragment.get().subSixteenth();
							break;
					}
					break;
				case 2:
					switch (msg.what) {
						case 1:
							// Mode 2 moves a quarter screen right (1) or left (2) for edge
							// auto-scroll during drag selection.
							scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(scoreFragment.get().musicScoreHorizontalView.getScrollX()+scoreFragment.get().SCREEN_WIDTH/4, 0);
							break;
						case 2:
							scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(scoreFragment.get().musicScoreHorizontalView.getScrollX()-scoreFragment.get().SCREEN_WIDTH/4, 0);
							break;
					}
					break;
				case 3:
					// Mode 3 centers the first selected element horizontally.
					if(scoreFragment.get().isSelectedElement()){
						MusicalDrawUIElementABS eL =  scoreFragment.get().selectedElementList.get(0);
						if(eL != null && eL.getParentOneMeasureView() != null){
							switch (msg.what) {
								case 0:
									int scroolPosition = (int) (eL.getStart_x() + eL.getParentOneMeasureView().getX()) - scoreFragment.get().SCREEN_WIDTH/2;
									scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(scroolPosition, 0);
									break;
								default:
									break;
							}
						}
					}
					break;
				case 4: // setChangeMusicScore
					scoreFragment.get().setChangeMusicScoreViewMode();
					break;
				// Mode 5 places the play bar on element index what, sets its Y in vertical mode
				// and scrolls so the element is centered or its row is at the top. Failures are
				// printed and ignored.
				case 5: // Play processing
					try {
						MusicalDrawUIElementABS playElement = scoreFragment.get().currentPlayElementList.get(msg.what);
						float line_y = ((ViewGroup)playElement.getParentOneMeasureView().getParent()).getY();
						float y = scoreFragment.get().minYElement + line_y;
						if(!scoreFragment.get().isHorizontalMusicScoreMode){
							// Clearing the previous Y forces the next playback tick to scroll
							// vertically again.
							scoreFragment.get().previousVerticalScollMPlayBarY = -1;
							if(playElement.getParentOneMeasureView().getScoreLineIndex() % 2 == 0) scoreFragment.get().verticalScollMPlayBarY = line_y;
							scoreFragment.get().mPlayBar.setY(y);
						}
						
						float x = (playElement.getStart_x() + playElement.getParentOneMeasureView().getX());
						scoreFragment.get().mPlayBar.setWidth(playElement.getWidth());
						scoreFragment.get().mPlayBar.setX(x);
						if(scoreFragment.get().isHorizontalMusicScoreMode){
							scoreFragment.get().musicScoreHorizontalView.smoothScrollTo((int) (x-scoreFragment.get().SCREEN_WIDTH/2), 0);
						}else{
							scoreFragment.get().verticalModeMusicScoreScorllView.smoothScrollTo(0, (int)scoreFragment.get().verticalScollMPlayBarY);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 6: // selected chord text color
					if(msg.what == 3){
						float x = msg.arg1;
						float y = msg.arg2;
						scoreFragment.get().setSelectedColorToSelectedChordText(x, y);
					}
					break;
				// Mode 7 steps the 1-based undo index: undo stops at 1 so the first snapshot
				// stays, and redo stops at the list size. With the soft synth, an unchanged genre
				// reloads the MIDI and a changed genre starts a loading task.
				case 7: // undo, redo
					boolean isContinue = true;
					switch (msg.what) {
						case 0: //undo
							if(scoreFragment.get().undoRedoSelectedIndex <= 1){
								return;
							}
							scoreFragment.get().undoRedoSelectedIndex--;
							isContinue = scoreFragment.get().executeUndoRedo();
							break;
						case 1: //redo
							if(scoreFragment.get().undoRedoSelectedIndex >= scoreFragment.get().undoRedoList.size()){
								return;
							}
							scoreFragment.get().undoRedoSelectedIndex++;
							isContinue = scoreFragment.get().executeUndoRedo();
							break;
						default:
							break;
					}
					if(SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH){
						if(isContinue == true){
							scoreFragment.get().gmsActivity.setSynthGetMidi();
						}else{
							scoreFragment.get().gmsActivity.new SoftSynthLoadingTask(1).execute();
						}
					}
					break;
			}
		}
	}

	/**
	 * Receives polled playback positions in what: -1 hides the bar, -2 resets the stop value, and
	 * any other value is a millisecond position. Mode 0 (MediaPlayer) also updates the time text
	 * and seek bar; mode 1 (soft synth) only moves the bar.
	 */
	private static class PlayBarHandler extends Handler {
		private final WeakReference<GMSScoreFragment> scoreFragment; 
		private int mode;
		
		private PlayBarHandler(GMSScoreFragment scoreFragment, int mode) {
			this.scoreFragment = new WeakReference<GMSScoreFragment>(scoreFragment);
			this.mode = mode;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == -1){
				scoreFragment.get().setToInvisiblePlayBar();
			}else if(msg.what == -2){
				scoreFragment.get().moveStopValue = -1;
			}else{
				try {
					if(mode == 0){
						if(scoreFragment.get().isPlayingSong()){
							// Time text as minutes and seconds from milliseconds, for example
							// 75300 gives " 01:15".
							final int currentTime = msg.what/1000;
							final String time = String.format(" %02d:%02d", (currentTime/60), (currentTime%60));
							scoreFragment.get().gmsActivity.currentPlayTimeTextView.setText(time);
							
							scoreFragment.get().setToMovePlayBarInPlayCurrentPosition(msg.what);
							scoreFragment.get().gmsActivity.playSeekbar.setProgress(msg.what);
						}
					}else{
						if(mode == 1 && scoreFragment.get().isPlayingSongForSfSynth()) scoreFragment.get().setToMovePlayBarInPlayCurrentPosition(msg.what);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.sendCrashToFabric("playBarHandler error:"+e.getMessage());
				}
			}
		}
	}
}
