package com.fensavio.main;
import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensavio.analysis.JNI;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.MusicScoreLinearLayout;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.play.SFPlayWithSoftSynth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.billthefarmer.mididriver.MidiDriver;

public class GMSScoreFragment extends GMSFragment{
    public ConstraintLayout rootView;
    private LinearLayout editGuidePannel;
    private View parentView;

    private Paint paint = new Paint();

    float actionDownX;
    float actionDownY;

    private int staffStartX;
    private int staffStartY;
    private int staffLeftMarginPx;

    // 오선 줄 간의 간격(픽셀) 저장함
    private int staffSpace;

    // 오선줄간의 줄 두께(픽셀) 저장함
    private int staffLineWidth;

    // #/b
    private AccidentalType currentKeysigAccidentalType = AccidentalType.SHARP;

    private Bitmap sharpBitmap;
    private Bitmap flatBitmap;
    private Bitmap naturalBitmap;

    private Bitmap ssharpBitmap;
    private Bitmap sflatBitmap;
    private Bitmap snaturalBitmap;

    private Bitmap tailDownPlusBitMap;
    private Bitmap tailUpPlusBitmap;

    private Bitmap tailDownPlusHighestBitMap;
    private Bitmap tailUpBitmap;
    private Bitmap tailDownBitMap;

    private Bitmap octaava8;
    private Bitmap octaava15;

    private Bitmap rest64Bitmap;
    private Bitmap rest32Bitmap;
    private Bitmap rest16Bitmap;
    private Bitmap rest8Bitmap;
    private Bitmap rest4Bitmap;


    private Bitmap restSelected64Bitmap;
    private Bitmap restSelected32Bitmap;
    private Bitmap restSelected16Bitmap;
    private Bitmap restSelected8Bitmap;
    private Bitmap restSelected4Bitmap;

    private Bitmap ma;
    private Bitmap mb;
    private Bitmap va;
    private Bitmap vb;

    private int staffStemsZeroPitch = 60;

    private MidiDriver midiDriver;
    float midiQuaterDuration;
    float milliQuaterDuration;
    private int tickTime;

    private int currentZoomValue = 15;
    private boolean isUpdatedMusicScoreLayout = false;

    // 자동스크롤모드 플래그
    private boolean isAutoScrollingModeWhilePlayingSong = true;

    // 구간선택 flag
    private boolean isStopSelectBoundary = false;

    private boolean isHorizontalMusicScoreMode = true;
    private boolean isScrolledByUserWhilePlayBack = false;

    // 한 오선줄에 최대 몇마디 단위로 그릴지에 대해
    private int numOfVerticalMeasure = 2;

    private ScrollView verticalModeMusicScoreScorllView;
    private List<LinearLayout> verticalModeOneStaffLineLinearlayoutList;
    private float verticalScollMPlayBarY;
    private float previousVerticalScollMPlayBarY = -1.0F;

    private float startSelectedElementBoundaryX = -1.0F;
    private float startSelectedElementBoundaryY = -1.0F;
    private float endSelectedElementBoundaryX = -1.0F;
    private float endSelectedElementBoundaryY = -1.0F;

    private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<MusicalDrawUIElementABS>();
    private MusicalDrawUIElementABS selecteElementabs;
    private List<OneMeasureView> selectedOneMeasureViewsInBoundaryXList;
    private List<OneMeasureView> currentHorizontalMeasureViewList;
    private List<MusicalDrawUIElementABS> currentPlayElementList;
    private MusicalDrawUIElementABS prevPlayElement;
    private List<EditMusicScoreButtonLayout> eblList;

    private int editSelectMode = 1;

    private int currentSelectedChordBar = -1;

    private int minYElement = 99999;
    private boolean isMovedElementTopOrBottom = false;

    private Map<EditText, TextView> editTextTextViewMap = new HashMap<>();

    private float editAreaStartx = -1.0F;
    private float editAreaEndx = -1.0F;
    private float editAreaStartY = -1.0F;
    private float editAreaEndY = -1.0F;
    private boolean isEditLongClicked = false;

    private Path dashPath = new Path();
    private DashPathEffect dashPathEffect;

    private TextView chordSelectTextView;
    private TextView noteSelectTextView;
    private TextView mPlayBar;
    private TextView mPlaybarTvHorizontalMode;
    private TextView mPlaybarTvVerticalMode;

    private TextView lyeditLeftTextView;

    private TextView bpmTextView;
    private TextView genreTextView;

    private TextView tapANoteTextView;


    private int[] currentToAvaiableEditUnsignedIntChords;
    private String[] currentToAvaiableEditChords;
    private PlayBarHandler playBarHandler;
    private PlayBarHandler playBarHandlerForSfSynth;
    private EditHandler playBarMoveBySeekbarHandler;
    private EditHandler noteChordSelectHandler;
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

    private Thread currentPlayingThread;
    private boolean stopPlayingThread;
    private Thread editBoundaryAreaThread;

    private InputMethodManager imm;

    private int maxYElement;
    private boolean isMetronomeSoundOn;

    private final int SELECTED_ELEMENT_VALUE;
    private final int TOUCHED_SELECTED_ELEMENT_VALUE;
    private int playBarIndex;
    private int moveStopValue;
    private boolean isStartPlayAtTheFirst;
    private boolean isAvaiableToShowTutoNineth;

    private String[] scaleStr = {"C","C#","D","D#","E","F","F#","G","Ab","A","Bb","B"};
    private ImageView catchPlayHaedImageView;
    private EditText lyricEditText;
    private EditText previousEdittext;
    private float lyricTextSize;

    // VectorDrawable 지원을 위한 플래그
    static {
        // This is set once when the class loads, before any fragment inflates vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public void setCurrentChordIDs(int[] currentChordIDs) {
        setCurrentChordIdsToGenre(currentChordIDs);
        // The ids are written both to the genre-keyed store and to the current song DAO, so the
        // two stay in step.
        gmsActivity.currentSongDao.setGetChordIds(currentChordIDs);
    }

    public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;

    public void setMeasuresOfDrawMusicScoreElements(int clefType, int clefLinePosition, int keysignatureValue, List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements, int staffStartX, int staffStartY, int staffSpace, int staffLineWidth) {
        // Clef line position 0 selects the G clef and any other value selects the F clef.
        // staffStemsZeroPitch is set to match: 59 for G and 38 for F, replacing the default of 60.
        if(clefLinePosition == 0) {
            gmsActivity.currentClefType = DrawClef.ClefType.G_CLEF;
            staffStemsZeroPitch = 59;

        }
        else {
            gmsActivity.currentClefType = DrawClef.ClefType.F_CLEF;
            staffStemsZeroPitch = 38;
        }
        gmsActivity.keysignatureValue = keysignatureValue;

        // The cases follow scaleStr indices. C, G, D, A, E, B and F# give sharps, and F, Bb, D#,
        // Ab and C# give flats. A value outside 0..11 matches no case, so the previous accidental
        // type stays as it was.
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

        // The element list is rebuilt from scratch on every call. It keeps only notes and rests,
        // in measure order followed by element order. Clefs and other symbols never enter it.
        gmsActivity.musicScoreElementList = new ArrayList<>();

        for(List<MusicalDrawUIElementABS> musicalDrawUIElementABSList: this.measuresOfDrawMusicScoreElements){
            for(MusicalDrawUIElementABS musicalDrawUIElementABS: musicalDrawUIElementABSList){
                if(musicalDrawUIElementABS.getType() == Type.note || musicalDrawUIElementABS.getType() == Type.rest){
                    gmsActivity.musicScoreElementList.add(musicalDrawUIElementABS);
                }
            }

        }

    }

    public boolean isChordIdCountTheSameWithBar(){
        int [] currentChordIds;
        if(measuresOfDrawMusicScoreElements != null) {
            currentChordIds = getCurrentChordIdsByGenre();
            if(isHorizontalMusicScoreMode) {
                // Chords must number one fewer than the measure lists. For example, 9 measure
                // lists need 8 chord ids. Vertical mode and a null score always return false here.
                if(measuresOfDrawMusicScoreElements.size()-1 != currentChordIds.length)
                    return false;
                return true;
            }
        }
        return false;
    }
    private String[] currentGenreChords;

    private void getChordFromJNI(boolean analysisAgain){
        // Analysis is skipped only when the chord count matches, chords are already cached, and
        // analysisAgain is false.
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
        // In vertical mode no analysis runs, and currentGenreChords keeps its old value.
        if(isHorizontalMusicScoreMode){
            currentGenreChords = JNI.getChords(this,gmsActivity.CURRENT_SELECTED_GENRE.toString(), gmsActivity.keysignatureValue,
                    gmsActivity.extractingAlternativeNum, currentKeysigAccidentalType.getSharpMajorityForJNI(),
                    getCurrentChordIdsByGenre());
        }
    }

    public void setCatchHeadVisible(boolean visible){
        // The image view may not exist yet, so calls made before it is set are ignored.
        if(catchPlayHaedImageView != null){
            catchPlayHaedImageView.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
        }
    }
    public GMSScoreFragment() {
        // These are 0x8000 and 0xC000. The touched value has the same high bit set plus the next
        // bit down.
        SELECTED_ELEMENT_VALUE = 32768;
        TOUCHED_SELECTED_ELEMENT_VALUE = 49152;
        playBarIndex = 0;
        moveStopValue = -1;
        isStartPlayAtTheFirst = false;
        isAvaiableToShowTutoNineth = false;
    }



    @Override
    public void onResume() {
        super.onResume();
        // midiDriver exists only when soft synth playback is unavailable, so it may be null here.
        if (midiDriver != null)
            midiDriver.start();
        // With the soft synth, play bar movement is restarted on every resume.
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH ) {
            startToMovePlayBarForSfSynth();
        }
    }

    @Override
    public void onPause() {
        // If stopping playback throws, the fragment tries to finish. Any failure there is only
        // logged.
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
        // This runs outside the try block, so the MIDI driver is stopped even when stopping
        // playback failed.
        if (midiDriver != null)
            midiDriver.stop();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either the soft synth or the MIDI driver is used, never both. The driver is created only
        // as the fallback.
        if(!SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            midiDriver = new MidiDriver();
        }
    }
}
