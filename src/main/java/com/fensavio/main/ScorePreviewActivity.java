/*
 * Builds a paged, printable preview of the current song's score and exports it as a PDF. onCreate
 * reads the song through CurrentSongDaoManager, then initToDrawScoreResources decodes the glyph
 * bitmaps and asks native code to lay the score out; the layout comes back as per-measure element
 * lists through setMeasuresOfDrawMusicScoreElements, which also fixes the staff geometry. Each
 * list is wrapped in a OneMeasureView, the views are grouped into lines of five and into page
 * FrameLayouts with an optional watermark, and setLyricsToHVmode attaches recorded pitch,
 * duration, annex and lyric data to the note and rest elements. OneMeasureView.onDraw paints every
 * element with one shared Paint and the staff lines last, and getScoreFile renders each page into
 * a PdfDocument page for sharing or download.
 */
package com.fensavio.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fensavio.analysis.JNI;
import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.AreaPoint;
import com.fensavio.musicscore.DrawBar;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.DrawKeysignature;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.DrawTimesignature;
import com.fensavio.musicscore.LinePoint;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.NoteMarkDuration;
import com.fensavio.musicscore.Type;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 해당 액티비티에서는 미리보기 악보 출력을 담당한다.
 */
public class ScorePreviewActivity extends ActivitiesManagerActivity {
    /**
     * Selects genre-dependent behaviour: with GenreEnum.MELODY no chord list is built and
     * getMeasureViews attaches no chord text.
     */
    private GenreEnum genreEnum;
    /**
     * Singleton read in onCreate; a null instance ends the activity before any other setup runs.
     */
    private CurrentSongDaoManager currentSongDaoManager;
    /**
     * Chord names for the song, one per bar, read by getMeasureViews at index barIndex - 1; it
     * stays null for MELODY songs, and otherwise must hold at least as many entries as there are
     * bars.
     */
    private String[] currentGenreChords;

    /**
     * One inner list per OneMeasureView, in display order; assigned only by
     * setMeasuresOfDrawMusicScoreElements, so it stays null until native layout has delivered its
     * result.
     */
    public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements; //미리 보기 출력 데이터
    /**
     * Notes and rests only, flattened across all measures in order; setLyricsToHVmode walks this
     * list in step with the recorded pitch arrays.
     */
    private List<MusicalDrawUIElementABS> musicScoreElementList;

    //미리 보기 출력 데이터
    private String songTitle;
    private String writer;
    /**
     * Shown as "=" followed by the value in the tempo header row.
     */
    private int bpm;

    /**
     * First taken from the stored song and sent to native layout, then replaced by the clef that
     * the layout result reports.
     */
    private DrawClef.ClefType clefType;

    /**
     * Read from the song and passed to native layout and chord lookup; it is reassigned by
     * setMeasuresOfDrawMusicScoreElements and again by the key-signature branch of onDraw.
     */
    private int keysignatureValue;
    private int tsUpper; //time signature upper
    private int tsLower; //time signature lower
    /**
     * Bars per score line. A line holds numOfVerticalMeasure + 1 = 5 views, every 4th bar ends its
     * staff flush with the bar line, and the value is also sent to native layout.
     */
    private int numOfVerticalMeasure = 4;


    /**
     * Parallel recorded arrays indexed together; setLyricsToHVmode refuses to run unless pitches
     * is non-empty and durations and annexes have the same length.
     */
    private int[] pitches, durations, annexes;
    /**
     * Optional; entry k is the lyric for recorded entry k, and a shorter or null array just leaves
     * later notes without text.
     */
    private String[] lyrics;

    /**
     * Single Paint shared by every OneMeasureView.onDraw call; a branch that changes stroke width,
     * style or path effect sets it back, otherwise the change would leak into the next element or
     * the next measure.
     */
    private Paint paint;
    private DashPathEffect dashPathEffect;
    /**
     * Reused for every octave line and reset right after drawing, so segments from different notes
     * are never joined into one path.
     */
    private Path dashPath = new Path();

    /**
     * Note-tail glyphs decoded at resource size and scaled to each tail area when drawn; the plus
     * variants serve all but the last tail of a multi-tail note.
     */
    private Bitmap tailDownBitMap, tailUpBitmap, tailUpPlusBitmap, tailDownPlusBitMap, tailDownPlusHighestBitMap;
    /**
     * Rest glyphs rendered through getBitmapFromDrawable at scale 200 and chosen by duration in
     * setRestBitMapByDuration.
     */
    private Bitmap rest4Bitmap, rest8Bitmap, rest16Bitmap, rest32Bitmap, rest64Bitmap;
    /**
     * Accidental glyphs shared by note accidentals and key signatures.
     */
    private Bitmap sharpBitmap, flatBitmap, naturalBitmap;
    /**
     * Octave-shift number glyphs, chosen together with their labels by the note's octave value 1
     * to 4 in onDraw.
     */
    private Bitmap octaava8, octaava15;
    private Bitmap octave8AltaLabel, octave8BassaLabel;
    private Bitmap octave15AltaLabel, octave15BassaLabel;

    /**
     * staffSpace is the gap between staff lines and the unit for almost every size in onDraw and
     * for the 20 * staffSpace view height; both values come from native layout.
     */
    private int staffSpace, staffLineWidth;
    /**
     * Top-left of the staff inside each measure view, as given by native layout; staff lines lie
     * at staffStartY + k * staffSpace for k from 0 to 4.
     */
    private int staffStartX, staffStartY;
    /**
     * Pitch at or above which ledger lines are counted upward from the top staff line; replaced by
     * 59 for the G clef or 38 otherwise once the layout arrives.
     */
    private int staffStemsZeroPitch = 60;
    private int staffLeftMarginPx; // 줄 첫 마디의 왼쪽 여백(px)

    /**
     * Set to 34 in initToDrawScoreResources and used as the text size for lyrics under the staff.
     */
    private float lyricTextSize;

    /**
     * Pitch-class names indexed by pitch % 12 for octave-text markings; sharps and flats are mixed
     * as listed, so pitch 61 gives "C#" and pitch 68 gives "Ab".
     */
    private String[] scaleStr = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};


    private int currentZoomValue = 15; //at first value
    /**
     * Lets the global-layout listener hand the panel to the zoom view only once, on the first pass
     * after the panel has a width.
     */
    private boolean isUpdatedMusicScoreLayout;

    /*
     * 그릴 악보 요소 데이터를 전달받음 (JNI에서 호출)
     */
    public void setMeasuresOfDrawMusicScoreElements(int backgroundColor, int clef, int keysignatureValue, List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements, int offsetX, int offsetY, int staffSpace, int staffLineWidth) { // 임시 키시그 인수값 보내줌
        // Stores the native layout result and derives the clef-dependent ledger threshold: clef 0
        // selects the G clef and 59, any other value the F clef and 38. The offsets, staff space
        // and line width become the geometry every OneMeasureView draws with, and the element
        // lists are then flattened into musicScoreElementList for pairing with the recorded
        // arrays.
        if (clef == 0) {
            clefType = DrawClef.ClefType.G_CLEF;
            this.staffStemsZeroPitch = 59;
        } else {
            clefType = DrawClef.ClefType.F_CLEF;
            this.staffStemsZeroPitch = 38;
        }
        this.keysignatureValue = keysignatureValue; // 키시그
        this.measuresOfDrawMusicScoreElements = measuresOfDrawMusicScoreElements;
        this.staffStartX = offsetX;
        this.staffStartY = offsetY;
        this.staffSpace = staffSpace;
        this.staffLineWidth = staffLineWidth;

        // Rebuilt from scratch on each call, so a repeated layout result does not accumulate
        // elements.
        musicScoreElementList = new ArrayList<MusicalDrawUIElementABS>();

        for (List<MusicalDrawUIElementABS> oneMeasureElements : this.measuresOfDrawMusicScoreElements) {
            for (MusicalDrawUIElementABS musicalElement : oneMeasureElements) {
                // Clefs, bars, key and time signatures are skipped because only notes and rests
                // are matched against recorded entries in setLyricsToHVmode.
                if (musicalElement.getType() == Type.note || musicalElement.getType() == Type.rest) {
                    musicScoreElementList.add(musicalElement);
                }
            }
        }

    }

    static {
        // Runs once when the class loads, switching on AppCompat's support for vector drawables
        // referenced from resources before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Order matters: initScoreInformations must run before initToDrawScoreResources, because the
     * latter reads the key signature, time signature, clef and recorded arrays that it fills. A
     * null CurrentSongDaoManager shows an error toast and finishes before either runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score_preview_activity);
        setResizeText(R.id.export_title, 65f);

        currentSongDaoManager = CurrentSongDaoManager.getInstance();
        if (currentSongDaoManager == null) {
            Toast.makeText(this, getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initScoreInformations();


        initToDrawScoreResources();

        //HorizontalScrollView 가져오기
        final ZoomableHorizontalScrollView zoomableHorizontalScrollView = (ZoomableHorizontalScrollView) findViewById(R.id.musicscore_vertical_mode_horizontal_view);

        final LinearLayout verticalMusicScorePannel = (LinearLayout) findViewById(R.id.add_musicscore_vertical_view);
        // The panel's width is only known after a layout pass, so the zoomable scroll view is
        // configured from this listener; it stays registered and the flag turns later passes into
        // no-ops.
        verticalMusicScorePannel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isUpdatedMusicScoreLayout == false) {
                    zoomableHorizontalScrollView.setGesture(verticalMusicScorePannel, verticalMusicScorePannel.getWidth(), SCREEN_WIDTH);
                    isUpdatedMusicScoreLayout = true;
                }
            }
        });

        Utils.firebaseNewLogEvent("export_done", "score");

    }

    /**
     * Copies the song's metadata into fields and, for every genre except MELODY, resolves one
     * chord name per bar. Stored chord ids are used when present, otherwise ids are computed
     * natively from the genre name, key signature and alternative number; JNI.getChordsForEdit
     * then turns them into strings, with its boolean true only when the key's accidental type is
     * SHARP. The recorded pitch, duration, annex and lyric arrays come from the manager, not from
     * the song object.
     */
    private void initScoreInformations() {
        SongDao currentSongDao = currentSongDaoManager.getSongDao();

        songTitle = currentSongDao.getSongName();
        writer = currentSongDao.getSongWriter();
        genreEnum = GenreEnum.getGenreAt(currentSongDao.getGenreCode());
        clefType = DrawClef.ClefType.getClefTypeFromValue(currentSongDao.getClefValue());
        bpm = currentSongDao.getBpm();
        keysignatureValue = currentSongDao.getKeySignature();
        tsUpper = currentSongDao.getTsUpper();
        tsLower = currentSongDao.getTsLower();

        int[] chordIndexNums = currentSongDao.getGetChordIds();

        if (genreEnum != GenreEnum.MELODY) {

            // Null and zero-length chord id arrays both take the native fallback.
            if (chordIndexNums == null || (chordIndexNums != null && chordIndexNums.length <= 0)) {

                Utils.setPitchAndDurationToJNI(currentSongDao);
                chordIndexNums = JNI.getChordIds(GenreEnum.getGenreAt(currentSongDao.getGenreCode()).toString(), currentSongDao.getKeySignature(), currentSongDao.getAlternativeNumber());

            }

            currentGenreChords = JNI.getChordsForEdit(
                    chordIndexNums,
                    keysignatureValue,
                    AccidentalType.getAccidentalTypeByKeysignature(keysignatureValue) == AccidentalType.SHARP
            );
        }

        //song with pitch, duration, annex and lyrics.
        pitches = currentSongDaoManager.getPitches();
        durations = currentSongDaoManager.getDurations();
        annexes = currentSongDaoManager.getAnnexes();
        lyrics = currentSongDaoManager.getLyrics();
    }


    /**
     * Decodes every glyph bitmap, asks native code to lay out the score, then assembles the page
     * views. If JNI.setDrawElementFromSavedPnDAData returns false the method stops before touching
     * the panel. Otherwise the panel is cleared and gets one vertical container whose children are
     * page FrameLayouts; each page holds an optional watermark and a vertical column of header,
     * score lines and a footer with the page index. setLyricsToHVmode runs last, once the element
     * lists exist.
     */
    private void initToDrawScoreResources() {
        // Layout arguments for native code: three fixed values, then key signature, time signature
        // upper and lower, and bars per line; the second value, 2480, also reappears below as the
        // fixed title width for short scores.
        int[] scoreDrawArgs = new int[]{30, 2480, 3508, keysignatureValue, tsUpper, tsLower, numOfVerticalMeasure};

        this.staffLeftMarginPx = 0;
        this.lyricTextSize = 34f;
        // Dash lengths pass through getPxSizeByWidth before use; this effect is put on the shared
        // Paint only while octave lines are drawn.
        this.dashPathEffect = new DashPathEffect(new float[]{getPxSizeByWidth(23), getPxSizeByWidth(19)}, 2);

        this.paint = new Paint();
        paint.setAntiAlias(true);
        // Tail and octave glyphs are decoded straight from resources, while the rest and
        // accidental icons below go through getBitmapFromDrawable, which also handles drawables
        // that are not BitmapDrawable.
        tailUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_up);
        tailUpPlusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_up_plus);
        tailDownBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_down);
        tailDownPlusBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_down_plus_low);
        tailDownPlusHighestBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.tail_down_plus_highest);

        Drawable r4Drawable = getResources().getDrawable(R.drawable.ic_r4);
        Drawable r8Drawable = getResources().getDrawable(R.drawable.ic_r8);
        Drawable r16Drawable = getResources().getDrawable(R.drawable.ic_r16);
        Drawable r32Drawable = getResources().getDrawable(R.drawable.ic_r32);
        Drawable r64Drawable = getResources().getDrawable(R.drawable.ic_r64);

        // Scale 200 makes the shorter side of each rest glyph 200 px before onDraw stretches it to
        // the element's box; see calculateRatio.
        rest4Bitmap = getBitmapFromDrawable(r4Drawable, 200);
        rest8Bitmap = getBitmapFromDrawable(r8Drawable, 200);
        rest16Bitmap = getBitmapFromDrawable(r16Drawable, 200);
        rest32Bitmap = getBitmapFromDrawable(r32Drawable, 200);
        rest64Bitmap = getBitmapFromDrawable(r64Drawable, 200);

        Drawable sharpDrawable = getResources().getDrawable(R.drawable.ic_sharp);
        Drawable flatDrawable = getResources().getDrawable(R.drawable.ic_flat);
        Drawable naturalDrawable = getResources().getDrawable(R.drawable.ic_natural);

        sharpBitmap = getBitmapFromDrawable(sharpDrawable, 200);
        flatBitmap = getBitmapFromDrawable(flatDrawable, 200);
        naturalBitmap = getBitmapFromDrawable(naturalDrawable, 200);

        octaava8 = BitmapFactory.decodeResource(getResources(), R.drawable.oc_8);
        octaava15 = BitmapFactory.decodeResource(getResources(), R.drawable.oc_15);

        octave8AltaLabel = BitmapFactory.decodeResource(getResources(), R.drawable.va);
        octave8BassaLabel = BitmapFactory.decodeResource(getResources(), R.drawable.vb);
        octave15AltaLabel = BitmapFactory.decodeResource(getResources(), R.drawable.ma);
        octave15BassaLabel = BitmapFactory.decodeResource(getResources(), R.drawable.mb);

        // Hands this activity and its class path to native code, whose result arrives through
        // setMeasuresOfDrawMusicScoreElements; everything after this line reads fields that only
        // that method assigns, so they must be set once this returns true.
        if (!JNI.setDrawElementFromSavedPnDAData(this, "com/fensavio/main/ScorePreviewActivity", clefType.getClefIntValue(), scoreDrawArgs, pitches, durations, annexes, false)) {
            return;
        }

        LinearLayout verticalMusicScorePannel = (LinearLayout) findViewById(R.id.add_musicscore_vertical_view);
        // Clears earlier content so building the preview again does not stack a second copy.
        verticalMusicScorePannel.removeAllViews();

        //미리보기를 위한 container
        //페이지마다 FrameLayout 내부에 제목, 하단정보, 악보내용 등을 포함하는 LinearLayout 존재
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        List<LinearLayout> lineLinears = new ArrayList<LinearLayout>();


        // Built before paging because the number of views decides the header widths and the page
        // count.
        List<OneMeasureView> oneMeasureViews = getMeasureViews();

        //Watermark
        FrameLayout rootLayout = new FrameLayout(this);
        // The watermark is added unless the "function_pro" item exists and the removal flag is
        // also set; the same test is repeated for every new page.
        BuyItem buyItem = BuyItemManager.getBuyItem("function_pro");
        boolean watermarkRemoveValue = Utils.getWatermarkRemoveValue(ScorePreviewActivity.this);

        // watermark를 위한 imageView layoutparams
        if (buyItem == null || !watermarkRemoveValue) {
            // The first page's watermark has no colour filter, unlike the later pages' copies,
            // which are multiplied with black_10.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1345, 1345);
            layoutParams.gravity = Gravity.CENTER;

            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.humon_logo);
            imageView.setLayoutParams(layoutParams);

            rootLayout.addView(imageView);
        }
        //Watermark

        LinearLayout miniContainer = new LinearLayout(this);
        miniContainer.setOrientation(LinearLayout.VERTICAL);

        // Height of each header row and of each padding row on the last page, equal to the height
        // of one measure view.
        int subHeight = 20 * staffSpace; //제목(곡명, 작곡)<세로>

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.score_preview_title, null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, subHeight);
        // With four or fewer measure views the title row takes a fixed 2480 px width instead of
        // MATCH_PARENT, and the tempo row below takes 2180 px.
        if (oneMeasureViews.size() <= 4) {
            params = new LinearLayout.LayoutParams(2480, subHeight);
        }
        v.setLayoutParams(params);
        ((TextView) v.findViewById(R.id.score_title)).setText(songTitle);
        ((TextView) v.findViewById(R.id.genre_text)).setText(GenreEnum.getGenreStringAt(this, genreEnum.getGenreIndex()));

        View v2 = mInflater.inflate(R.layout.score_preview_bpm, null, false);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, subHeight);
        if (oneMeasureViews.size() <= 4) {
            params = new LinearLayout.LayoutParams(2180, subHeight);
        }
        v2.setLayoutParams(params);
        // The 70 px side padding matches the padding given to score lines and footers.
        v2.setPadding(70, 0, 70, 0);

        ((TextView) v2.findViewById(R.id.bpm_text)).setText("=" + bpm);
        ((TextView) v2.findViewById(R.id.writer_text)).setText(writer);

        //표지 상단 여백 70px
        View view = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);
        view.setLayoutParams(layoutParams);
        // Top spacer before the title; every page begins and ends with a 70 px spacer.
        miniContainer.addView(view);

        miniContainer.addView(v);
        miniContainer.addView(v2);

        //페이지 구분용
        int pageIndex = 1;
        // Page count is ceil((views + 10) / 40): a later page holds 8 lines of 5 views, but the
        // first holds only 6 lines, so adding 10 pads it to 40. For 30 views, 40 / 40 gives 1
        // page; for 31 views, 41 gives 2.
        int pageCount = oneMeasureViews.size() + 10; // 10은 첫페이지에 남는 라인수
        pageCount = pageCount / (8 * 5) + (pageCount % (8 * 5) == 0 ? 0 : 1);
        // Starting at 3 makes the break check fire at the line beginning with view 25, which still
        // lands on the first page, so that page ends with 6 lines covering views 0 to 29.
        int linesOnPage = 3; // 첫 페이지는 제목 영역만큼 줄 수를 미리 채움

        for (int i = 0; i < oneMeasureViews.size(); ++i) {

            // A new line starts at every fifth view (numOfVerticalMeasure + 1), the same rule
            // OneMeasureView uses to find the first view of a line.
            if ((i % (this.numOfVerticalMeasure + 1)) == 0) {
                //한라인이 시작하는 부분에서 convertView 삽입
                LinearLayout line = new LinearLayout(this);
                lineLinears.add(line);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                line.setPadding(70, 0, 70, 0);
                // The line is added to the current page before the page-break check, so the line
                // that triggers a break is the last line of the page being closed, and the rest of
                // its views still land there.
                miniContainer.addView(line);

                // After a break linesOnPage is reset to 0 and bumped to 1 for the closing line, so
                // the next page's first line is counted as 2 and its eighth line finds 8 here and
                // closes it; later pages therefore hold 8 lines.
                if (linesOnPage == 8) //한페이지에 8줄씩 들어감
                {
                    //동그라미 출력
                    View v3 = mInflater.inflate(R.layout.score_preview_copyright, null, false);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    v3.setLayoutParams(params);
                    v3.setPadding(70, 0, 70, 0);

                    ((TextView) v3.findViewById(R.id.page_index)).setText(pageIndex + "/" + pageCount);
                    // Pages closed inside the loop are numbered 1, 2, ... in order; the closing
                    // footer after the loop always shows pageCount over pageCount.
                    pageIndex++;

                    miniContainer.addView(v3);

                    //70px
                    view = new View(this);
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);
                    view.setLayoutParams(layoutParams);
                    miniContainer.addView(view);

                    // The finished column goes into the page FrameLayout on top of the watermark
                    // added earlier; the page is then appended to container and a fresh column and
                    // page are started.
                    rootLayout.addView(miniContainer);
                    miniContainer = new LinearLayout(this);
                    miniContainer.setOrientation(LinearLayout.VERTICAL);

                    //70px
                    view = new View(this);
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);
                    view.setLayoutParams(layoutParams);
                    miniContainer.addView(view);

                    container.addView(rootLayout);

                    rootLayout = new FrameLayout(this);
                    //Watermark
                    if (buyItem == null || !watermarkRemoveValue) {
                        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(1345, 1345);
                        lp1.gravity = Gravity.CENTER;

                        ImageView imageView = new ImageView(this);
                        imageView.setImageResource(R.drawable.humon_logo);
                        imageView.setColorFilter(ContextCompat.getColor(this, R.color.black_10), PorterDuff.Mode.MULTIPLY);
                        imageView.setLayoutParams(lp1);

                        rootLayout.addView(imageView);
                    }
                    //Watermark

                    linesOnPage = 0;
                }
                linesOnPage++;

            }

            // Every view goes into the most recent line; i = 0 always creates one, so the list is
            // never empty here.
            LinearLayout currentLine = lineLinears.get(lineLinears.size() - 1);
            currentLine.addView(oneMeasureViews.get(i));
        }

        //마지막 페이지 마무리
        if (linesOnPage > 1) {
            for (int i = 0; i < 8 - linesOnPage; ++i) {
                view = new View(this);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, subHeight);
                view.setLayoutParams(params);
                miniContainer.addView(view);
            }

            //동그라미 출력
            View v4 = mInflater.inflate(R.layout.score_preview_copyright, null, false);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            v4.setLayoutParams(params);
            v4.setPadding(70, 0, 70, 0);

            ((TextView) v4.findViewById(R.id.page_index)).setText(pageCount + "/" + pageCount);

            miniContainer.addView(v4);

            //70px
            view = new View(this);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);
            view.setLayoutParams(layoutParams);
            miniContainer.addView(view);

            rootLayout.addView(miniContainer);

            container.addView(rootLayout);

        }

        // Runs after the views are built; it can finish the activity when the recorded arrays are
        // missing or mismatched, and the container is still attached on the next line either way.
        setLyricsToHVmode();
        verticalMusicScorePannel.addView(container);
    }

    /**
     * Wraps each element list in a OneMeasureView sized to the last element's end_x_with_space by
     * 20 * staffSpace. Only lists ending in a bar get a bar number counting from 1; others keep
     * barIndex 0 and draw no number. Every numOfVerticalMeasure-th bar (4, 8, ...) makes its view
     * stop the staff at the bar. Each list must be non-empty, since its last element is read
     * unconditionally.
     */
    private List<OneMeasureView> getMeasureViews() {
        List<OneMeasureView> result = new ArrayList<OneMeasureView>();

        int barIndex = 1;
        for (int i = 0; i < measuresOfDrawMusicScoreElements.size(); ++i) {
            List<MusicalDrawUIElementABS> elements = measuresOfDrawMusicScoreElements.get(i);

            MusicalDrawUIElementABS lastElement = elements.get(elements.size() - 1);

            // 한마디의 악보 View (MeasureView)
            OneMeasureView line = new OneMeasureView(this, i);
            line.setMusicScoreDatas(elements);

            if (lastElement.getType() == Type.bar) {
                if ((barIndex % this.numOfVerticalMeasure) == 0) {
                    line.setMakeSameXStaffEndXandEndBarX();
                }

                // Chords are looked up by bar number, so bar 3 shows currentGenreChords[2]; MELODY
                // songs and empty chord arrays show none.
                if (currentGenreChords != null && currentGenreChords.length > 0 && genreEnum != GenreEnum.MELODY) {
                    line.setChord(currentGenreChords[barIndex - 1]);
                }

                line.setBarIndex(barIndex++);
            }

            line.setLayoutParams(
                    new LinearLayout.LayoutParams(lastElement.getEnd_x_with_space(), 20 * staffSpace)
            );

            result.add(line);
        }
        return result;
    }

    /**
     * Pairs recorded entries with drawn notes and rests in order, storing a PitchAndDuration on
     * the element. The entry index rangeFactor advances once per note whose tie type is 0 or 1; a
     * note with any other tie type consumes no entry. A run of consecutive rests shares one entry
     * whose duration is spent rest by rest. Entries beyond the arrays' length are ignored, leaving
     * later elements without data.
     */
    private void setLyricsToHVmode() {
        // Guard: pitches must be non-empty and all three arrays the same length; otherwise an
        // error toast is shown and the activity finishes.
        if (this.pitches == null || this.pitches.length <= 0 || this.pitches.length != this.durations.length || this.pitches.length != this.annexes.length) {
            Toast.makeText(this, getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            List<PitchAndDuration> pitchAndDurationAnnexList = new ArrayList<PitchAndDuration>();

            PitchAndDuration pitchAndDurationAnnex = null;
            int elementIndex = 0;
            int rangeFactor = 0;
            int remainDuration = 0;
            while (elementIndex < musicScoreElementList.size()) {
                MusicalDrawUIElementABS musicElement = musicScoreElementList.get(elementIndex);
                int tieType = musicElement.getTieType();

                if ((tieType == 0 || tieType == 1) && musicElement.getType() == Type.note) {
                    if (rangeFactor < this.pitches.length) {
                        pitchAndDurationAnnex = new PitchAndDuration(this.pitches[rangeFactor], this.durations[rangeFactor], this.annexes[rangeFactor]);
                        musicElement.setPitchAndDurationAnnexLyrics(pitchAndDurationAnnex);
                        pitchAndDurationAnnexList.add(pitchAndDurationAnnex);
                        rangeFactor += 1;

                        // The lyric index is rangeFactor - 1, the entry just consumed, so lyrics
                        // line up with recorded entries, rests included, not with notes alone.
                        if (this.lyrics != null && (rangeFactor - 1) < this.lyrics.length) {
                            pitchAndDurationAnnex.setLyrics(this.lyrics[rangeFactor - 1]);
                        }
                    }
                } else if (musicElement.getType() == Type.rest) {
                    // 연속된 쉼표들이 하나의 녹음된 쉼표 길이를 나누어 가짐
                    int beforeElementIndex = elementIndex;
                    // Example: one recorded rest of 480 followed by drawn rests of 240 and 240.
                    // The first rest takes the entry and leaves 480 - 240 = 240, so the loop
                    // advances; the second takes no entry and leaves 0, so the loop breaks on it
                    // and the outer increment moves past the run. The entry is stored on the rest
                    // that began the run.
                    remainDuration = 0;

                    while (true) {
                        // Running off the end steps back to the last rest, so the outer increment
                        // ends the walk.
                        if (elementIndex >= musicScoreElementList.size()) {
                            elementIndex = beforeElementIndex;
                            break;
                        }
                        MusicalDrawUIElementABS restElement = musicScoreElementList.get(elementIndex);
                        if (restElement.getType() == Type.rest) {
                            if (rangeFactor < this.pitches.length && remainDuration == 0) {
                                remainDuration = this.durations[rangeFactor];
                                pitchAndDurationAnnex = new PitchAndDuration(this.pitches[rangeFactor], remainDuration, this.annexes[rangeFactor]);
                                musicElement.setPitchAndDurationAnnexLyrics(pitchAndDurationAnnex);
                                pitchAndDurationAnnexList.add(pitchAndDurationAnnex);
                                rangeFactor += 1;
                            }
                        } else {
                            // A non-rest ends the run without being consumed. The index goes back
                            // to the last rest, so the outer increment moves to the non-rest.
                            elementIndex = beforeElementIndex;
                            break;
                        }
                        // A rest that overshoots the remainder also ends the run; if another rest
                        // follows, the outer loop starts a new run with a fresh entry.
                        remainDuration -= restElement.getPlayDuration();
                        if (remainDuration <= 0) {
                            break;
                        }
                        beforeElementIndex = elementIndex;
                        elementIndex++;
                    }
                }
                elementIndex++;
            }
        }
    }

    /**
     * Converts a drawable into a bitmap. A BitmapDrawable holding a bitmap returns that bitmap
     * itself, unscaled, and null input returns null. A drawable without positive intrinsic size
     * yields a 1x1 bitmap. Otherwise the bitmap is the intrinsic size times calculateRatio, except
     * that scale 300 keeps the intrinsic size; the drawable is stretched to fill it. Example: a
     * 24x40 icon at scale 200 gets ratio 200 / 24 and a 200x333 bitmap.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, int scale) {

        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            float ratio = 1;

            if (scale != 300) {
                ratio = calculateRatio(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), scale);
            }

            bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() * ratio), (int) (drawable.getIntrinsicHeight() * ratio), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the whole canvas, because a drawable paints only inside its bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Child view that draws one element list, usually one measure, using the activity's shared
     * geometry and Paint; it must therefore only be drawn after
     * setMeasuresOfDrawMusicScoreElements has run.
     */
    class OneMeasureView extends LinearLayout {
        private List<MusicalDrawUIElementABS> elementABSList;

        /**
         * 0 means no bar number is drawn; getMeasureViews sets 1 and up for views ending in a bar.
         */
        private int barIndex = 0;
        private String chord;
        /**
         * Position of this view in the overall list; positions divisible by numOfVerticalMeasure +
         * 1 start a line and get staffLeftMarginPx.
         */
        private int listIndex = 0;
        /**
         * Pixels cut from the right end of the staff lines: the closing bar's space when the bar
         * type is 1 or the bar ends a line, else 0.
         */
        private int subEndX = 0;

        /**
         * Inflation constructor; it leaves willNotDraw at the LinearLayout default and listIndex
         * at 0.
         */
        public OneMeasureView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public OneMeasureView(Context context, int listIndex) {
            super(context);
            // LinearLayout skips onDraw by default; clearing this flag is what makes the view
            // paint its elements.
            this.setWillNotDraw(false);
            this.listIndex = listIndex;

            setOrientation(LinearLayout.HORIZONTAL);
        }

        /**
         * Keeps the given list and reads its last element, so the list must be non-empty. A
         * closing bar of type 1 sets subEndX at once; other bar types leave it to
         * setMakeSameXStaffEndXandEndBarX.
         */
        public void setMusicScoreDatas(List<MusicalDrawUIElementABS> elementList) {
            this.elementABSList = elementList;

            if (elementABSList.get(elementABSList.size() - 1).getType() == Type.bar) {

                DrawBar bar = (DrawBar) elementABSList.get(elementABSList.size() - 1);

                if (bar.getBarTypeValue() == 1) {
                    subEndX = (int) bar.getSpace();
                }
            }
        }

        /**
         * Trims the staff by the closing bar's space whatever the bar type; it does nothing until
         * setMusicScoreDatas has supplied a list ending in a bar.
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
         * Returns how many ledger lines a note-head centre at pointY needs, or -1 inside the staff
         * so the caller's loop draws none; 0.15 staff space of tolerance is applied before
         * dividing. With staffStartY 100 and staffSpace 20: pointY 60 gives (100 - 57) / 20 = 2
         * above, pointY 90 gives 13 / 20 = 0, and below the bottom line at 180, pointY 220 gives
         * (223 - 180) / 20 = 2.
         */
        private int getLedgerLine(int pointY) {
            int staffEndNum = staffStartY + 4 * staffSpace; // 5번째 선

            if (pointY < staffStartY) {
                return (staffStartY - (int) (pointY - (staffSpace * 0.15f))) / staffSpace;
            } else if (pointY > staffEndNum) {
                return ((int) (pointY + (staffSpace * 0.15f)) - staffEndNum) / staffSpace;
            } else {
                return -1;
            }
        }

        /**
         * Paints each element by type in view coordinates taken from native layout, then draws the
         * five staff lines on top. The shared Paint is reset to black for each element; stroke
         * width, style and path effect changes are undone inside the branch that makes them, and
         * text size is set fresh wherever text is drawn.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setColor(Color.BLACK);
            // Default stroke for bar lines and ovals, staffSpace / 8 with integer division, so 2
            // for a space of 20.
            paint.setStrokeWidth(staffSpace / 8);

            for (int i = 0; i < elementABSList.size(); ++i) {
                MusicalDrawUIElementABS musicalDrawUIElementABS = elementABSList.get(i);
                int start_x = musicalDrawUIElementABS.getStart_x();
                int start_y = musicalDrawUIElementABS.getStart_y();
                int width = musicalDrawUIElementABS.getWidth();
                int height = musicalDrawUIElementABS.getHeight();

                paint.setColor(Color.BLACK);

                switch (musicalDrawUIElementABS.getType()) {
                    case clef:
                        DrawClef drawClef = (DrawClef) musicalDrawUIElementABS;
                        // The clef icon is rendered through getBitmapFromDrawable on every draw,
                        // then stretched to the element's box.
                        canvas.drawBitmap(
                                Bitmap.createScaledBitmap(
                                        drawClef.getClefType() == DrawClef.ClefType.G_CLEF ? getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_g_clef), 200) : getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_f_clef), 200),
                                        musicalDrawUIElementABS.getWidth(), musicalDrawUIElementABS.getHeight(), true),
                                start_x, start_y, paint);
                        break;

                    case bar:
                        DrawBar bar = (DrawBar) musicalDrawUIElementABS;

                        int endLine = staffStartY + 4 * staffSpace;

                        // Bar type 1 draws a thin line half a staff space to the left, starting at
                        // the bar's start_y, then the main line at staffSpace / 3; the stroke goes
                        // back to staffSpace / 8 afterwards.
                        if (bar.getBarTypeValue() == 1) {

                            canvas.drawLine(start_x - (staffSpace / 2), start_y, start_x - (staffSpace / 2), endLine, paint);
                            paint.setStrokeWidth(staffSpace / 3);
                        }

                        canvas.drawLine(start_x, staffStartY, start_x, endLine, paint);

                        if (bar.getBarTypeValue() == 1) {
                            paint.setStrokeWidth(staffSpace / 8);
                        }

                        // Chord and bar-number text sit at x = 0 of this view, the start of the
                        // measure, 4.9 and 0.2 staff spaces above the top staff line.
                        if (this.chord != null) {
                            paint.setTextSize(1.5f * staffSpace);
                            canvas.drawText(this.chord, 0, staffStartY - (5 - 0.1f) * staffSpace, paint);
                        }

                        if (this.barIndex > 0) {
                            paint.setTextSize(staffSpace);
                            canvas.drawText("" + barIndex, 0, staffStartY - 0.2f * staffSpace, paint);
                        }
                        break;

                    case rest:
                        DrawRest drawRest = (DrawRest) musicalDrawUIElementABS;

                        // Whole and longer rests are a filled block lifted by one staff line
                        // width, half rests a block in their box, and shorter rests a glyph.
                        if (drawRest.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
                            RectF rect = new RectF(start_x, start_y - staffLineWidth, start_x + width, start_y - staffLineWidth + height);
                            canvas.drawRect(rect, paint);
                        } else if (drawRest.getDuration() >= NoteMarkDuration.HALF.getDuration()) {
                            RectF rect = new RectF(start_x, start_y, start_x + width, start_y + height);
                            canvas.drawRect(rect, paint);
                        } else {
                            setRestBitMapByDuration(drawRest.getDuration(), canvas, start_x, start_y, musicalDrawUIElementABS.getWidth(), musicalDrawUIElementABS.getHeight());
                        }

                        // Each dot spans 0.15 to 0.45 staff space right of the previous edge,
                        // sitting on the box's bottom; with staffSpace 20 the first dot covers x +
                        // 3 to x + 9 and the second x + 12 to x + 18.
                        if (musicalDrawUIElementABS.getCountOfDot() > 0) {
                            float x = start_x + width;
                            float y = start_y + height;
                            float dotSize = 0.45f;
                            float marginBetWeenNote = 0.15f;

                            for (int i1 = 1; i1 <= musicalDrawUIElementABS.getCountOfDot(); ++i1) {
                                RectF oval5 = new RectF(x + (marginBetWeenNote * staffSpace), y - 0.3f * staffSpace, x + (dotSize * staffSpace), y);
                                canvas.drawOval(oval5, paint);
                                x = oval5.right;
                            }
                        }
                        paint.setColor(Color.BLACK);

                        break;

                    case note:
                        DrawNote note = (DrawNote) musicalDrawUIElementABS;

                        float rightX = start_x + width;
                        float bottomY = start_y + height;
                        // Integer mean of the box's top and bottom, used both for ledger lines and
                        // as the rotation centre of the head.
                        float centerY = (start_y + start_y + height) / 2;
                        int ledgerBaseY = 4 * staffSpace;
                        int ledgerDirection = 1;
                        // Notes at or above staffStemsZeroPitch count ledger lines upward from the
                        // top staff line, others downward from the bottom line four spaces lower.
                        // With space 20, two lines below the staff sit at staffStartY + 100 and
                        // staffStartY + 120.
                        if (note.getPitch() >= staffStemsZeroPitch) {
                            // 높은 음은 오선 위쪽으로 덧줄을 그림
                            ledgerDirection = -1;
                            ledgerBaseY = 0;
                        }

                        float tempStroke = paint.getStrokeWidth();
                        float strokeWidth = staffSpace * 0.08f;
                        // Ledger stroke is 0.08 staff space but at least 1 px; the previous width
                        // is restored after the loop.
                        paint.setStrokeWidth(strokeWidth < 1 ? 1 : strokeWidth);

                        for (int j = 0; j < getLedgerLine((int) centerY); ++j) {
                            int ledgerY = staffStartY + ledgerBaseY + ledgerDirection * (j + 1) * staffSpace;
                            canvas.drawLine(start_x - (0.2f * staffSpace), ledgerY, rightX + 0.2f * staffSpace, ledgerY, paint);
                        }
                        paint.setStrokeWidth(tempStroke);

                        Bitmap musicSymbolBitmap = null;

                        AreaPoint accidentalAreaPoint = note.getAccidentalAreaPoint();

                        // Only flat, sharp and natural values pick a glyph; any other value draws
                        // no accidental.
                        if (note.getAccidentalTypeValue() == AccidentalType.FLAT.getValue()) {
                            musicSymbolBitmap = flatBitmap;
                        } else if (note.getAccidentalTypeValue() == AccidentalType.SHARP.getValue()) {
                            musicSymbolBitmap = sharpBitmap;
                        } else if (note.getAccidentalTypeValue() == AccidentalType.NATURAL.getValue()) {
                            musicSymbolBitmap = naturalBitmap;
                        }

                        if (musicSymbolBitmap != null) {
                            canvas.drawBitmap(
                                    Bitmap.createScaledBitmap(musicSymbolBitmap, accidentalAreaPoint.getWidth()
                                            , accidentalAreaPoint.getHeight(), true), accidentalAreaPoint.getStartX(), accidentalAreaPoint.getStartY(), paint
                            );
                        }

                        if (note.getCountOfDot() > 0) {
                            float x = rightX;
                            float y = bottomY;
                            float dotSize = 0.45f;

                            for (int i1 = 1; i1 <= note.getCountOfDot(); ++i1) {
                                RectF oval5 = new RectF(x + (0.15f * staffSpace), y - 0.3f * staffSpace, x + (dotSize * staffSpace), y);
                                canvas.drawOval(oval5, paint);
                                x = oval5.right;

                            }
                        }

                        paint.setColor(Color.BLACK);

                        // Octtava Alta Bassa
                        int oneStaffSpaceUpY = staffStartY - 5 * staffSpace;
                        int oneStaffSpaceOverDownY = staffStartY + 9 * staffSpace;

                        Bitmap octtavaImage = null;
                        Bitmap octtavaLabelImage = null;
                        int yPoist = oneStaffSpaceUpY;
                        String str = "";
                        boolean isUp = true;

                        LinePoint octtavaAltaBassaLine = note.getOcttavaAltaBassaLine();
                        // Values 1 to 4 choose the 8 or 15 glyph with its label, with 2 and 4
                        // hooking the line end upward; 5 to 7 show the pitch as text, such as
                        // "C#5" for pitch 61, placed 5 staff spaces above the staff for 5 and 7
                        // and 9 spaces below the top line for 6.
                        switch (note.getOctavaAltaBassaValue()) {
                            case 1:
                                octtavaImage = octaava8;
                                octtavaLabelImage = octave8AltaLabel;
                                break;

                            case 2:
                                octtavaImage = octaava8;
                                octtavaLabelImage = octave8BassaLabel;
                                isUp = false;
                                break;

                            case 3:
                                octtavaImage = octaava15;
                                octtavaLabelImage = octave15AltaLabel;
                                break;

                            case 4:
                                octtavaImage = octaava15;
                                octtavaLabelImage = octave15BassaLabel;
                                isUp = false;
                                break;

                            case 5:
                            case 6:
                            case 7:
                                str = "" + scaleStr[note.getPitch() % 12] + note.getPitch() / 12;
                                yPoist = (note.getOctavaAltaBassaValue() == 5 || note.getOctavaAltaBassaValue() == 7) ? (oneStaffSpaceUpY) : (oneStaffSpaceOverDownY);
                                break;

                            default:
                                break;
                        }

                        // The dashed line uses staffLineWidth and the dash effect, both restored
                        // afterwards. When isAltaBassLineEnd is true a hook 1.1 staff spaces long
                        // is drawn at the line's end x, downward for values 1 and 3 and upward
                        // otherwise. Without a line the label is dropped, so only the number glyph
                        // can appear.
                        if (octtavaAltaBassaLine != null) {
                            paint.setStyle(Paint.Style.STROKE);

                            float tempStrokeWidth = paint.getStrokeWidth();
                            PathEffect tempEffect = paint.getPathEffect();

                            paint.setPathEffect(dashPathEffect);
                            paint.setStrokeWidth(staffLineWidth);

                            dashPath.moveTo(octtavaAltaBassaLine.getStartX(), octtavaAltaBassaLine.getStartY());
                            dashPath.lineTo(octtavaAltaBassaLine.getEndX(), octtavaAltaBassaLine.getEndY());

                            canvas.drawPath(dashPath, paint);
                            dashPath.reset();

                            if (note.isAltaBassLineEnd()) {
                                paint.setStrokeWidth(staffLineWidth * 0.7f);

                                if (isUp) {
                                    canvas.drawLine(octtavaAltaBassaLine.getEndX(), octtavaAltaBassaLine.getStartY(), octtavaAltaBassaLine.getEndX(), octtavaAltaBassaLine.getStartY() + staffSpace * 1.1f, paint);
                                } else {
                                    canvas.drawLine(octtavaAltaBassaLine.getEndX(), octtavaAltaBassaLine.getStartY(), octtavaAltaBassaLine.getEndX(), octtavaAltaBassaLine.getStartY() - staffSpace * 1.1f, paint);
                                }
                            }

                            paint.setStrokeWidth(tempStrokeWidth);
                            paint.setPathEffect(tempEffect);
                        } else {
                            octtavaLabelImage = null;
                        }

                        // Style returns to FILL unconditionally, so the heads, dots and glyphs
                        // drawn below come out solid.
                        paint.setStyle(Paint.Style.FILL);

                        if (note.getOctavaAltaBassaDisplayValue() > 0) {
                            List<AreaPoint> octtavaAltaBassaAreas = note.getOcttavaAltaBassaAreas();

                            // Two or more areas mean glyph and label boxes at 70% of their size;
                            // fewer areas fall back to the text form, which only values 5 to 7
                            // set.
                            if (octtavaAltaBassaAreas != null && octtavaAltaBassaAreas.size() > 1) {
                                if (octtavaImage != null) {
                                    AreaPoint one = octtavaAltaBassaAreas.get(0);
                                    canvas.drawBitmap(
                                            Bitmap.createScaledBitmap(octtavaImage, (int) (one.getWidth() * 0.7f), (int) (one.getHeight() * 0.7f), true), one.getStartX(), one.getStartY(), paint
                                    );

                                    if (octtavaLabelImage != null) {
                                        one = octtavaAltaBassaAreas.get(1);
                                        canvas.drawBitmap(
                                                Bitmap.createScaledBitmap(octtavaLabelImage, (int) (one.getWidth() * 0.7f), (int) (one.getHeight() * 0.7f), true), one.getStartX(), one.getStartY(), paint
                                        );
                                    }
                                }
                            } else {
                                if (!"".equals(str)) {
                                    paint.setTextSize(1.5f * staffSpace);
                                    canvas.drawText(str, start_x, yPoist, paint);
                                }
                            }
                        }

                        com.fensavio.musicscore.LinePoint linePoint = note.getStem();
                        // Stem width is 0.15 staff space, raised to 1 px when a stem is drawn;
                        // stemSize also shifts tails right by 0.4 of it below.
                        float stemSize = staffSpace * 0.15f;

                        if (linePoint != null) {
                            float tempStrokeWidth = paint.getStrokeWidth();
                            if (stemSize < 1) {
                                stemSize = 1;
                            }
                            paint.setStrokeWidth(stemSize);
                            canvas.drawLine(linePoint.getStartX(), linePoint.getStartY(), linePoint.getEndX(), linePoint.getEndY(), paint);
                            paint.setStrokeWidth(tempStrokeWidth);
                        }

                        paint.setColor(Color.BLACK);

                        linePoint = note.getBeam();
                        if (linePoint != null) {
                            float tempStrokeWidth = paint.getStrokeWidth();
                            paint.setStrokeWidth(staffSpace * 0.3f);
                            // Beams are 0.3 staff space thick and extended 0.06 space past each
                            // end.
                            canvas.drawLine(linePoint.getStartX() - (0.06f * staffSpace), linePoint.getStartY(), linePoint.getEndX() + (0.06f * staffSpace), linePoint.getEndY(), paint);
                            paint.setStrokeWidth(tempStrokeWidth);
                        }

                        List<LinePoint> subBeams = note.getBeamTailLines();
                        if (subBeams != null) {
                            float tempStrokeWidth = paint.getStrokeWidth();
                            paint.setStrokeWidth(staffSpace * 0.3f);

                            for (LinePoint lp : subBeams) {
                                canvas.drawLine(lp.getStartX(), lp.getStartY(), lp.getEndX(), lp.getEndY(), paint);
                            }

                            paint.setStrokeWidth(tempStrokeWidth);
                        }

                        // A tie is a quadratic curve whose control point sits at the tie's mid x
                        // and two head heights below start_y when isStemUpDown is true, above
                        // otherwise.
                        if (musicalDrawUIElementABS.getTieLinePoint() != null) {
                            Path path = new Path();
                            float c1X = (musicalDrawUIElementABS.getTieLinePoint().getStartX() + musicalDrawUIElementABS.getTieLinePoint().getEndX()) / 2;
                            float c1Y = note.isStemUpDown() ? (start_y + height * 2) : (start_y - height * 2);
                            paint.setStyle(Paint.Style.STROKE);
                            path.moveTo(musicalDrawUIElementABS.getTieLinePoint().getStartX(), musicalDrawUIElementABS.getTieLinePoint().getStartY());
                            path.quadTo(c1X, c1Y, musicalDrawUIElementABS.getTieLinePoint().getEndX(), musicalDrawUIElementABS.getTieLinePoint().getEndY());
                            canvas.drawPath(path, paint);
                            path.reset();
                            paint.setStyle(Paint.Style.FILL);
                        }

                        // 온음표가 아닌 음표 머리는 -30도 기울임
                        if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
                            // Heads shorter than a whole note are drawn rotated -30 degrees about
                            // the head centre; this save is matched by the restore after the
                            // hollow-head block, so both duration tests must stay in step.
                            canvas.save();
                            canvas.rotate(-30f, (start_x + start_x + width) / 2, centerY);
                        }
                        RectF oval = new RectF(start_x, start_y, rightX, bottomY);
                        canvas.drawOval(oval, paint);

                        // Half notes and longer get a white inner oval of the note's inner size
                        // centred in the head, making them hollow. Whole notes skip the -30 turn
                        // and instead rotate only the inner oval by 45 degrees, with their own
                        // save and restore.
                        if (note.getDuration() >= NoteMarkDuration.HALF.getDuration()) {
                            if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
                                canvas.save();
                                canvas.rotate(45f, (start_x + start_x + width) / 2, centerY);
                            }
                            int tempColor = paint.getColor();
                            paint.setColor(Color.WHITE);

                            float oval2X = ((width - note.getInnerNoteHeadWidth()) / 2) + start_x;
                            float oval2Y = ((height - note.getInnerNoteHeadHeight()) / 2) + start_y;

                            oval = new RectF(oval2X, oval2Y, oval2X + note.getInnerNoteHeadWidth(), oval2Y + note.getInnerNoteHeadHeight());

                            canvas.drawOval(oval, paint);
                            paint.setColor(tempColor);

                            if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
                                canvas.restore();
                            }

                        }

                        // 기울인 캔버스 복원
                        if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
                            canvas.restore();
                        }

                        // A single tail area uses the plain tail glyph; with several, all but the
                        // last use the plus glyphs and the last uses the plain glyph moved 0.2
                        // staff space down for the tailDown family or up for the tailUp one.
                        // isStemUpDown selects the tailDown family.
                        if (note.getTailAreas() != null) {
                            if (note.getTailAreas().size() == 1) {
                                AreaPoint areaPoint = note.getTailAreas().get(0);
                                Bitmap tailBitmap = note.isStemUpDown() ? tailDownBitMap : tailUpBitmap;
                                canvas.drawBitmap(
                                        Bitmap.createScaledBitmap(tailBitmap, areaPoint.getWidth(), areaPoint.getHeight(), true)
                                        , 0.4f * stemSize + areaPoint.getStartX()
                                        , areaPoint.getStartY() + 0
                                        , paint);
                            } else if (note.getTailAreas().size() > 1) {
                                int iOffsetY = 0;

                                for (int i1 = 0; i1 < note.getTailAreas().size(); ++i1) {
                                    AreaPoint areaPoint = note.getTailAreas().get(i1);
                                    Bitmap tailBitmap;

                                    if (note.isStemUpDown()) {
                                        if (i1 != note.getTailAreas().size() - 1) {
                                            tailBitmap = tailDownPlusHighestBitMap;
                                        } else {
                                            tailBitmap = tailDownPlusBitMap;
                                            iOffsetY = (int) (0.2f * staffSpace);
                                        }
                                    } else {
                                        if (i1 != note.getTailAreas().size() - 1) {
                                            tailBitmap = tailUpPlusBitmap;
                                        } else {
                                            tailBitmap = tailUpBitmap;
                                            iOffsetY = (int) (-0.2f * staffSpace);
                                        }
                                    }
                                    canvas.drawBitmap(
                                            Bitmap.createScaledBitmap(tailBitmap, areaPoint.getWidth(), areaPoint.getHeight(), true)
                                            , 0.4f * stemSize + areaPoint.getStartX()
                                            , areaPoint.getStartY() + iOffsetY
                                            , paint);
                                }
                            }
                        }

                        // Lyrics start half a head width left of the note, clamped to x = 0, on a
                        // baseline 9 staff spaces below the top staff line.
                        if (musicalDrawUIElementABS.getLyrics() != null) {
                            int i1 = start_x - width / 2;
                            i1 = i1 < 0 ? 0 : i1;

                            paint.setColor(Color.BLACK);
                            paint.setTextSize(lyricTextSize);

                            canvas.drawText(musicalDrawUIElementABS.getLyrics(), i1, staffStartY + 9 * staffSpace, paint);
                        }
                        break;

                    case keysignature:
                        DrawKeysignature keysignature = (DrawKeysignature) musicalDrawUIElementABS;

                        if (keysignature.getKeysigAreaList() != null) {
                            for (AreaPoint keysigAreaPoint : keysignature.getKeysigAreaList()) {
                                Bitmap keysigBitmap = sharpBitmap;
                                // Also overwrites the activity-wide keysignatureValue with the
                                // value being drawn.
                                keysignatureValue = keysignature.getKeysignatureValue();

                                // Values 1, 3, 5, 8 and 10 draw flats in every area; any other
                                // value draws sharps.
                                if (keysignatureValue == 1
                                        || keysignatureValue == 3
                                        || keysignatureValue == 5
                                        || keysignatureValue == 8
                                        || keysignatureValue == 10) {
                                    keysigBitmap = flatBitmap;
                                }

                                canvas.drawBitmap(
                                        Bitmap.createScaledBitmap(keysigBitmap, keysigAreaPoint.getWidth(), keysigAreaPoint.getHeight(), true)
                                        , keysigAreaPoint.getStartX()
                                        , keysigAreaPoint.getStartY()
                                        , paint);
                            }
                        }

                        break;

                    case timesignature:
                        DrawTimesignature drawTimesignature = (DrawTimesignature) musicalDrawUIElementABS;

                        // Digits are 3 staff spaces tall, with baselines 2 and 4 spaces below the
                        // element's top.
                        paint.setTextSize(staffSpace * 3);
                        canvas.drawText("" + drawTimesignature.getUpper(), start_x, start_y + 2 * staffSpace, paint);
                        canvas.drawText("" + drawTimesignature.getLower(), start_x, start_y + 4 * staffSpace, paint);
                        break;
                    default:
                        break;
                }
            }

            float tempStrokeWidth = paint.getStrokeWidth();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(staffLineWidth);

            // Only the first view of each line starts its staff staffLeftMarginPx further right;
            // the others start at staffStartX.
            int beginCanvasXPoint = (this.listIndex % (numOfVerticalMeasure + 1)) == 0 ? staffLeftMarginPx : 0;
            for (int k = 0; k < 5; ++k) {
                // Staff lines run to the view width minus subEndX and are drawn after the
                // elements, so they lie over heads and rests.
                canvas.drawLine(staffStartX + beginCanvasXPoint, staffStartY + k * staffSpace, getWidth() - subEndX, staffStartY + k * staffSpace, paint);
            }
            paint.setStrokeWidth(tempStrokeWidth);
        }
    }

    /**
     * Shares the PDF through a chooser using a FileProvider content URI; FileProvider throws
     * IllegalArgumentException for a file outside its configured paths, and that case is only
     * logged. The chooser is started for result with request code 11.
     */
    private void shareActionIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri fileUri;

        try {
            fileUri = FileProvider.getUriForFile(
                    ScorePreviewActivity.this, "com.fensavio.main_export", file);

            intent.setType("application/pdf");

            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivityForResult(Intent.createChooser(intent, "Share File"), 11);
        } catch (IllegalArgumentException e) {
            Log.e("File Selector",
                    "The selected file can't be shared: " + file.getName());
        }
    }

    /**
     * Renders the preview pages into a PDF, one PDF page per page FrameLayout sized to that
     * layout's current width and height, so it only yields usable pages after layout. The file is
     * title_writer.pdf in internalSharePath, overwritten if present. On a write failure the
     * partial file is deleted and null returned; the document is closed in both cases.
     */
    private File getScoreFile() {
        LinearLayout event = (LinearLayout) findViewById(R.id.add_musicscore_vertical_view);

        PdfDocument document = new PdfDocument();

        // This is the vertical container added in initToDrawScoreResources; each of its children
        // is one page FrameLayout.
        LinearLayout miniContainer = (LinearLayout) event.getChildAt(0);
        int pageNumber = 1;

        for (int i = 0; i < miniContainer.getChildCount(); i++) {
            FrameLayout frameLayout = (FrameLayout) miniContainer.getChildAt(i);

            int width = frameLayout.getWidth();
            int height = frameLayout.getHeight();

            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            // Drawing the FrameLayout paints its watermark, header, measure views and footer onto
            // the PDF page canvas from its origin.
            frameLayout.draw(page.getCanvas());

            // Finish the page
            document.finishPage(page);
            pageNumber++;
        }

        File file = null;

        try {
            file = new File(this.internalSharePath, songTitle + "_" + writer + ".pdf");
            // after creating a file name we will
            // write our PDF file to that location.
            OutputStream out = new FileOutputStream(file);

            document.writeTo(out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
            file = null;
        }

        document.close();

        return file;
    }

    /**
     * Click handler: builds the PDF and opens the share chooser; nothing happens when the PDF
     * cannot be written.
     */
    public void tempPDF(View view) {
        File file = getScoreFile();
        if (file == null) {
            return;
        }
        shareActionIntent(file);
    }

    /**
     * 생성한 악보 PDF를 외부 저장소로 복사하는 다운로드 버튼 기능
     *
     * @param view
     */
    public void downloadScore(View view) {
        // Builds a fresh PDF internally and copies it to externalScoreSharePath followed directly
        // by the file name, so that prefix must end with a separator. Copy failures are only
        // printed.
        File originFile = getScoreFile();
        if (originFile == null) {
            return;
        }
        File newFile = new File(this.externalScoreSharePath + originFile.getName());

        try {
            Utils.copyFile(originFile, newFile);

            // The success toast shows the destination path; duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, String.format(getResources().getString(R.string.download_succeed), newFile.getAbsolutePath()), 0).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks a rest glyph by duration: QUARTER up to QUARTER_DOUBLE_DOT gives the quarter glyph,
     * then EIGHTH, SIXTEENTH, THIRTY_SECOND and SIXTY_FOURTH by lower bound, and anything shorter
     * draws nothing. A duration above QUARTER_DOUBLE_DOT fails the first test and is caught by the
     * EIGHTH test. Scaling failures, such as a zero-sized box, are reported through Utils with the
     * duration and box size instead of breaking the draw.
     */
    private void setRestBitMapByDuration(int duration, Canvas canvas, int start_x, int start_y, int width, int height) {
        Bitmap restBitmap = null;

        if (duration <= NoteMarkDuration.QUARTER_DOUBLE_DOT.getDuration() && duration >= NoteMarkDuration.QUARTER.getDuration()) {
            restBitmap = rest4Bitmap;
        } else if (duration >= NoteMarkDuration.EIGHTH.getDuration()) {
            restBitmap = rest8Bitmap;
        } else if (duration >= NoteMarkDuration.SIXTEENTH.getDuration()) {
            restBitmap = rest16Bitmap;
        } else if (duration >= NoteMarkDuration.THIRTY_SECOND.getDuration()) {
            restBitmap = rest32Bitmap;
        } else if (duration >= NoteMarkDuration.SIXTY_FOURTH.getDuration()) {
            restBitmap = rest64Bitmap;
        }

        if (restBitmap != null) {
            try {
                canvas.drawBitmap(Bitmap.createScaledBitmap(restBitmap, width, height, true), start_x, start_y, paint);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.sendCrashToFabric("rest draw exception duration: " + duration + " width:" + width + " height:" + height);
            }
        }
    }

    /**
     * Returns the factor that brings the shorter side to scale; when width equals height the width
     * is used. Example: 48x96 at 200 gives 200 / 48, about 4.17. Both sides zero return 1, and
     * callers are expected to pass positive sizes.
     */
    public static float calculateRatio(int width, int height, int scale) {
        if (width == 0 && height == 0) {
            return 1.0f;
        }

        float ratio = 1.0f;

        if (width > height) {
            ratio = (float) scale / height;
        } else {
            ratio = (float) scale / width;
        }

        return ratio;
    }


}
