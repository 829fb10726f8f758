/*
 * Lays out and draws one staff row of a score as a horizontal LinearLayout: the staff lines, an
 * optional tempo mark and key label, stems, beams, slurs and the element views added to it.
 * Callers add elements in left-to-right order, then call initDraw or initElementsWidth for a
 * normal staff, or initElementsForAccompanimentStaff for an accompaniment row, before the view
 * draws. The normal layout sizes the height from note octaves, groups notes and rests into bars at
 * each DrawBarView, shares the free width between bars and elements, then builds stems, shrinks or
 * grows the height to fit them, places everything again and assigns accidentals and slurs. The
 * touch methods map a point to the tempo box, key label, a bar, a chord label or a note, and set
 * the flags and highlight bounds that onDraw reads; the bar highlight is cleared once it has been
 * drawn.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.Note;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawStaffOnLayout extends LinearLayout{
	
	/**
	 * Quarter-note image scaled to a square 1.5 note-head widths wide; drawn at bpmLeft, to the
	 * left of the "=bpm" text.
	 */
	private Bitmap bpmBitmap;
    /**
     * Built by setStemsAndBeamsFromDrawElements; null until initElementsWidth runs, so onDraw
     * checks it. reSetStaffHeightAsStemPoint reads it without a check and must run after it is
     * built.
     */
    private DrawStemsAndBeams drawStemsAndBeams;
    /**
     * Set only when setSlurMap finds notes with both a next and a previous slur link; onDraw skips
     * slurs while it is null.
     */
    private DrawSlurs drawSlurs;

	/**
	 * When non-null, onDraw draws only the top and bottom staff lines instead of all five.
	 */
	private EnumAcompanimentInstrument accompanimentInstrument;//コンストラクタの引数ではない。
	private float staffHorizontalLineValue;
	/**
	 * Elements in drawing order. Every layout step walks it by index, and each DrawBarView in it
	 * closes one bar.
	 */
	private List<UIforBasicMusicScoreElementABS> uiForBasicList;

	/**
	 * Count of notes and rests in each bar, filled by setEachBarMap; entry i belongs to bar i.
	 */
	private List<Integer> numOfDrawElementsInOneBar;
	/**
	 * One line spacing above the top staff line: the five lines are drawn at staffStartYvalue plus
	 * 1 to 5 spacings.
	 */
	private float staffStartYvalue;
	/**
	 * The y of the bottom staff line (start plus 5 spacings), except after
	 * reSetStaffHeightAsStemPoint with a tempo, where it is start plus 6.5 spacings.
	 */
	private float staffEndYvalue;
	
	private int bpm = 0;// 初期値を０に設定しないと”空白の五線”時にもBPMの値が出る。
	private int bpmR = 243;
	private int bpmG = 143;
	private int bpmB = 33;

	/**
	 * Passing -1 to setGenreColorForElement or initDraw leaves this value unchanged.
	 */
	public int genreColor = Color.BLACK;// Genreの色情報
	
	/**
	 * Tempo mark position, set at the end of initElementsWidth from the final staffStartYvalue;
	 * both onDraw and getBpmFromTouchedArea use it, so drawing and hit testing agree.
	 */
	private float bpmLeft;
	private float bpmTop;
	
	/**
	 * Set by the hit tests or the setters below; onDraw reads them to paint the tempo or key label
	 * in the selection color.
	 */
	private boolean isBPMTouchedFromUserOnStaffToEdit = false;
	private boolean isKeyTouchedFromUserOnStaffToEdit = false;
    
	private float staffStartXvalue;
	private float endOfStaffXvalue;
    
    private float noteHeadWidth;
    
    private KindOfClef kindOfClef;
		
	/**
	 * Incremented for each DrawBarView in setEachBarMap; setUIElementsXposition walks bars 0 to
	 * barCount-1 in uiElementInEachBarMap.
	 */
	private int barCount = 0 ;
	
	/**
	 * Starts at -1, so the first bar, even an empty one, becomes the largest. The strict
	 * comparison keeps the earliest bar on a tie.
	 */
	private int elementMaxSize  = -1;
	private int elementMaxIndex; 
	private HashMap<Integer, List<UIforBasicMusicScoreElementABS>> uiElementInEachBarMap = new HashMap<>(); // <barIndex, List<UIforBasicMusicScoreElementABS>>
	private HashMap<Integer, Float> widthRateMap = new HashMap<>(); // <barIndex, widthRate>
    
    /**
     * When true, setUIElementsXposition skips resizing note and rest widths and only recomputes
     * start positions.
     */
    private boolean isSetXpositionForElements = false;
    
	/**
	 * -1 in either bound means no bar highlight; any other pair is filled as a rectangle on the
	 * next onDraw.
	 */
	private float startOfxForTouchedABar = -1f;
	private float endOfxForTouchedABar = -1f;

	/**
	 * 15 dp converted to pixels for this display; used as the half-width of the touch windows
	 * around element positions.
	 */
	private float pxMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
		
	/**
	 * Filter from initDraw; put back on the shared paint after the tempo mark and after each
	 * element is drawn.
	 */
	private ColorFilter genreFilter;
	
	private UIforBasicMusicScoreElementABS currentSelectedTouchedChordElement;
	/**
	 * Shared paint from Utils. onDraw changes its color, filter, stroke width and style many
	 * times, so each drawing step sets what it needs first.
	 */
	private Paint paint;
	
	private boolean isEditMode;
	
	private int dimColorForEditMusicscore;
	private int displayWidth;
	
	/**
	 * Vertical distance between adjacent staff lines; all staff heights and margins are multiples
	 * of it.
	 */
	private float intervalStaffBetweenLineAndLineValue;

	
    public DrawStaffOnLayout(
    		KindOfClef kindOfClef
    		) {
        super(Utils.getContextOfMusicscoreFragement());

        this.kindOfClef =kindOfClef;
		
        numOfDrawElementsInOneBar = new ArrayList<>();
		uiForBasicList = new ArrayList<>();

		// A LinearLayout is a ViewGroup, which does not call onDraw by default; without this the
		// staff would not be drawn.
		setWillNotDraw(false);
		
		noteHeadWidth = DefineStandardScoreValueFromDeviceWidthHeight.getNoteHeadWidth();
		
		
		dimColorForEditMusicscore = getContext().getResources().getColor(R.color.musicscore_dim);
		
		paint = Utils.getPaintOfMusicscoreFragement();
		// Staff-line thickness is 6% of a note-head width; onDraw sets it back to this value after
		// stems and slurs.
		paint.setStrokeWidth(noteHeadWidth*0.06f);
    	paint.setColor(Color.BLACK);
		
    
    	Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.quaternote);
		bpmBitmap = Bitmap.createScaledBitmap(src, (int) (noteHeadWidth*1.5), (int) (noteHeadWidth * 1.5f), true);
		
		setOrientation(LinearLayout.HORIZONTAL);
    		
    }
    
	public void setAccompanimentInstrument(EnumAcompanimentInstrument accomp){
		accompanimentInstrument = accomp;
	}
	
	/*
	 * ノートの音高から、staffの上下に余白が何オクターブ分必要かを求める。
	 * 戻り値は{上のオクターブ数, 下のオクターブ数}。
	 */
	private int[] getUpAndDownOctaveFromNotePitch(KindOfClef kclef) {
		// Octave is the first note's pitch divided by 12. Example, G clef (standard octave 3):
		// lowest pitch 40 gives octave 3, so down = 3 - 3 + 1 = 1; highest pitch 74 gives octave
		// 6, which is above 4, so up = 6 - 3 = 3. With no DrawNotes, min stays 20 and max 0, so
		// both results are 0.
		int octave;
		int octaveMin = 20;
		int octaveMax = 0;
		for  (int i = 0; i < uiForBasicList.size(); i++) {
			UIforBasicMusicScoreElementABS uiElement = uiForBasicList.get(i);
			if (uiElement instanceof DrawNotes){
				octave = ((DrawNotes) uiElement).getNotePitchInNotesAtIndex(0) / 12;
				if (octaveMin > octave){
					octaveMin = octave;
				}
				if (octaveMax < octave){
					octaveMax = octave;
				}
			}
		}
	    
		int defaultStandardOreave = 3;
		// The F clef sits one octave lower, so the thresholds for extra space move down by one.
		if (kclef == KindOfClef.F){
			defaultStandardOreave = 2;
		}
		
		int upOctave = 0;
		int downOctave = 0;
		if (octaveMin <= defaultStandardOreave) {
			downOctave = defaultStandardOreave - octaveMin + 1;
		}
		// Only notes two or more octaves above the standard octave ask for extra space above; one
		// octave above still fits.
		if (octaveMax > defaultStandardOreave + 1) {
			upOctave = octaveMax - defaultStandardOreave;
		}
		
		
	    int[] returnInt = {upOctave, downOctave};
	    return returnInt;
	}
	
	/**
	 * Widens the vertical span from the staff lines to cover every stem start and end y, then
	 * moves staffStartYvalue so that the topmost point sits a fixed margin below the layout's top,
	 * and sets the layout height to match. Callers must re-run setUIElementsYPosition afterwards,
	 * because elements hold the old staff y.
	 */
	private void reSetStaffHeightAsStemPoint(){
		List<StemPoint> stemPointList = drawStemsAndBeams.getStemPointList();
		float startYvalue = staffStartYvalue;
		float endYvalue = staffEndYvalue;
		for (StemPoint sp : stemPointList) {
			if (sp.getEndY() < startYvalue){
				startYvalue = sp.getEndY();
			}
			if (sp.getStartY() < startYvalue){
				startYvalue = sp.getStartY();
			}
			if (sp.getStartY() > endYvalue){
				endYvalue = sp.getStartY();
			}
			if (sp.getEndY() > endYvalue){
				endYvalue = sp.getEndY();
			}
		}
		
		float addHeight = 0;
		// If no stem reaches above the staff start, two more note-head widths are added to the
		// height.
		if (startYvalue == staffStartYvalue) {
			addHeight = noteHeadWidth * 2f;
		}
		int notePartAround = (int) (endYvalue - startYvalue + noteHeadWidth*4 + addHeight);
		/*
		 * BPMを表示する場合はその分の余白を上にとる。
		 */
		if (bpm > 0){
			// Shifts every y so the topmost point lands at 3.5 note heads. Example: start 200,
			// topmost stem 150, note head 20: offset 150 - 70 = 80, new start 120, and the stem
			// top is now at 70.
			staffStartYvalue = staffStartYvalue - (startYvalue - noteHeadWidth * 3.5f);
			// With a tempo mark the bottom bound is 6.5 spacings below the start rather than 5,
			// and the height has one more note head of margin.
			staffEndYvalue = staffStartYvalue + intervalStaffBetweenLineAndLineValue * 6.5f;
			notePartAround = (int) (endYvalue - startYvalue + noteHeadWidth*5 + addHeight);
		} else {
			// Without a tempo mark the topmost point lands at 2 note heads.
			staffStartYvalue = staffStartYvalue - (startYvalue - noteHeadWidth * 2);
			staffEndYvalue = staffStartYvalue + intervalStaffBetweenLineAndLineValue * 5f;
		}
		
		
	    android.widget.LinearLayout.LayoutParams lprp = new android.widget.LinearLayout.LayoutParams(
	    		android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
	    		notePartAround
	    		);
		
		
        setLayoutParams(lprp);
	}
	
	
	/*
	 * Layoutの大きさ、五線のY座標、五線のStartXpositionはこの段階で計算される。
	 */
	private void calculationLineHeightAndWidthForDrawStaffInOneLayout(){
		// Sets the first-pass height: extra space above and below the five lines for ledger lines,
		// sized by octave. Must run before any other layout step, since it sets the x bounds,
		// spacing and staffStartYvalue that they read.
		displayWidth = DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidth();
		staffHorizontalLineValue = displayWidth;
		staffStartXvalue = DefineStandardScoreValueFromDeviceWidthHeight.getMarginBetweenViewElement() + noteHeadWidth;
		intervalStaffBetweenLineAndLineValue = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
		/*
		 * 加線のために上下何オクターブ分の余白が必要かを求める。
		 * 基準のオクターブはクレフによって変わる。
		 */
		
		int upOcatave = getUpAndDownOctaveFromNotePitch(kindOfClef)[0];
		// A second call with the same clef over the same list; it returns the same pair.
		int downOcatave = getUpAndDownOctaveFromNotePitch(kindOfClef)[1];

		int upOctaveValue = 5;
		int downOctaveValue = 5;
		/*
		 * 必要なオクターブがない場合も最低限の余白をとる。
		 */
		if (upOcatave == 0) {
			upOctaveValue = 4;
			upOcatave ++;
		}
		if (downOcatave == 0) {
			downOctaveValue = 4;
			downOcatave ++;
		}

		int staffAround = (int) (intervalStaffBetweenLineAndLineValue * upOctaveValue * upOcatave + intervalStaffBetweenLineAndLineValue * 5 + intervalStaffBetweenLineAndLineValue * downOctaveValue * downOcatave);
		staffStartYvalue = intervalStaffBetweenLineAndLineValue * upOctaveValue * upOcatave;
		staffEndYvalue = staffStartYvalue + intervalStaffBetweenLineAndLineValue * 5f;
		
		
	    android.widget.LinearLayout.LayoutParams lprp = new android.widget.LinearLayout.LayoutParams(
	    		android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
	    		staffAround
	    		);
        setLayoutParams(lprp);
        
        
        // The staff ends half a note head before the right edge of the display.
        endOfStaffXvalue = staffHorizontalLineValue - (noteHeadWidth * 0.5f);
	}
	
	public float getStaffStartYvalue(){
		// Adds one spacing so callers get the y of the top staff line, not the stored bound above
		// it.
		return staffStartYvalue + intervalStaffBetweenLineAndLineValue;
	}
	public float getStaffEndYvalue(){
		return staffEndYvalue;
	}
	public float getStaffStartXvalue(){
		return staffStartXvalue;
	}
	
	public float getEndOfStaffXvalue(){
		return endOfStaffXvalue;
	}

	
	/*
	 * -1の場合はGenre色を変更しない。
	 */
	public void setGenreColorForElement(int colorOfGenre){
    	if (colorOfGenre != -1) {
    		this.genreColor = colorOfGenre;
    	}
	}
	
	 public boolean isEditMode() {
		return isEditMode;
	}
	 public void setIsEditMode(boolean isEditMode) {
		// Also pushes the mode to every element added so far; elements added later do not get it
		// from here.
		this.isEditMode = isEditMode;
		for (UIforBasicMusicScoreElementABS uiElement : uiForBasicList) {
			uiElement.setIsEditMode(isEditMode);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This color is replaced by the staff color before anything is drawn.
		paint.setColor(genreColor);
		ColorFilter colorFilter = genreFilter;
		
		ColorFilter dimEditColorFilter = Utils.getEditDimFilter();
		ColorFilter dimColorFilter = Utils.getNormalStaffFilter();
		// Fixed color for clef, key, time signature and bar line elements: black normally, the dim
		// resource color in edit mode.
		int dimColor = Color.BLACK;
		if (isEditMode) {
			dimColor = dimColorForEditMusicscore;
			paint.setColorFilter(dimEditColorFilter);
		} else {
			paint.setColorFilter(dimColorFilter);
		}
		
		paint.setStrokeWidth(noteHeadWidth*0.06f);
		int staffColor =Color.rgb(119, 118, 119);
		if (isEditMode) {
			staffColor =  dimColorForEditMusicscore;
		}
    	paint.setColor(staffColor);
    	
    	/*
    	 * 五線を描く。５辺、横線をかく。(縦線は最後に実際の小節線がDrawされるのでここでは描かない。)
    	 */
    	if (accompanimentInstrument == null) {
    		for (int i = 0; i < 5; i++) {
    			float yValue = staffStartYvalue + (intervalStaffBetweenLineAndLineValue * (i+1));
    			canvas.drawLine(staffStartXvalue, yValue, endOfStaffXvalue, yValue, paint);
    		}
    	} else {
    		float yValue = staffStartYvalue + (intervalStaffBetweenLineAndLineValue * 1);
			canvas.drawLine(staffStartXvalue, yValue, endOfStaffXvalue, yValue, paint);
    		yValue = staffStartYvalue + (intervalStaffBetweenLineAndLineValue * 5);
			canvas.drawLine(staffStartXvalue, yValue, endOfStaffXvalue, yValue, paint);
    	}
    	/*
    	 * タッチされた小節のstartOfxとendOfxの間を四角で塗る。
    	 */
    	
    	if (startOfxForTouchedABar > -1f && endOfxForTouchedABar > -1f) {
    		
    		
    		// Semi-transparent fill, so the staff lines drawn earlier stay visible through the
    		// highlight.
    		paint.setColor(Color.argb(0x79, 0xFB, 0x9A, 0x75));
    		RectF rect = new RectF(startOfxForTouchedABar, staffStartYvalue, endOfxForTouchedABar, staffEndYvalue + intervalStaffBetweenLineAndLineValue);
    		canvas.drawRect(rect, paint);
    		
    		startOfxForTouchedABar = -1f;
    		endOfxForTouchedABar = -1f;
    	}
    	
    	/*
    	 * bpmをテキストで描く。
    	 */
		paint.setTextSize(noteHeadWidth * 1.2f);
		// A bpm of 0 hides both the tempo image and the text. When the tempo is selected it uses
		// the selection filter and a fixed pink color.
		if(bpm > 0){
			if (isBPMTouchedFromUserOnStaffToEdit){
				paint.setColorFilter(Utils.getSelectedElementFilter());
				int color = Color.rgb(0xFF, 0x40, 0x81);
				paint.setColor(color);
			} else if (isEditMode) {
				dimColor = dimColorForEditMusicscore;
				paint.setColorFilter(dimColorFilter);
			}
			// The image is raised by half a note head from bpmTop; the touch box in
			// getBpmFromTouchedArea starts at the same y.
			canvas.drawBitmap(bpmBitmap, bpmLeft, bpmTop - (noteHeadWidth*0.5f), paint);
			canvas.drawText("="+ bpm, staffStartXvalue + (noteHeadWidth*3), staffStartYvalue - (noteHeadWidth*0.5f), paint);
		}
		paint.setColorFilter(colorFilter);

    	
    	// The stroke width and fill style are reset after stems and beams so that the elements
    	// drawn later start from the staff defaults.
    	if (drawStemsAndBeams != null) {
    		drawStemsAndBeams.onDrawStemList(canvas, paint);
    		drawStemsAndBeams.onDrawBeamList(canvas, paint);
    		drawStemsAndBeams.onDrawBeamTialList(canvas, paint);
    		paint.setStrokeWidth(noteHeadWidth*0.06f);
    		paint.setStyle(Paint.Style.FILL);
    	}
		if (drawSlurs != null) {
			paint.setStrokeWidth(noteHeadWidth*0.1f); //これでストロークの幅を太くする。
			// Slurs are drawn as outlines; the fill style is restored right after.
			paint.setStyle(Paint.Style.STROKE);
			drawSlurs.onDraw(canvas, paint);
			paint.setStrokeWidth(noteHeadWidth*0.06f);
			paint.setStyle(Paint.Style.FILL);
		}
		
    	
    	for (UIforBasicMusicScoreElementABS e : uiForBasicList) {
    		if (e instanceof DrawKeySignature) {
    			// The key label is drawn only when a tempo is shown, 2.3 note heads above the
    			// staff start. The same band is used by isKeyAreaFromTouchedArea.
    			KeySignature keySignature = (KeySignature) ((DrawKeySignature) e).getBasicMusicScoreElementIF();
    			if (keySignature != null){
    				if (bpm > 0){
    					if (isKeyTouchedFromUserOnStaffToEdit){
    						paint.setColorFilter(Utils.getSelectedElementFilter());
    						int color = Color.rgb(0xFF, 0x40, 0x81);
    						paint.setColor(color);
    					} else {
    						paint.setColorFilter(dimColorFilter);
    					}
    					canvas.drawText(keySignature.toString(), staffStartXvalue + (noteHeadWidth*2), staffStartYvalue - (noteHeadWidth*2.3f), paint);
    				}
    			}
    		}
    		
    		/*
    		 * UIObjectの変更禁止エレメントは固定色にする。
    		 */
    		if ((e instanceof DrawKeySignature)
    				|| (e instanceof DrawTimeSignature)
    				|| (e instanceof DrawBarView)
    				|| (e instanceof DrawClef)) {
    			if (isEditMode) {
    				paint.setColorFilter(dimEditColorFilter);
    			} else {
    				paint.setColorFilter(dimColorFilter);
    			}
    			paint.setColor(dimColor);
    		}
    		
    		// Each element gets the current mode's dim filter through setPreviousFilter before it
    		// draws itself.
    		if (isEditMode) {
    			e.setPreviousFilter(dimEditColorFilter);
    		} else {
    			e.setPreviousFilter(dimColorFilter);
    		}
    		e.onDraw(canvas);
    		// Restored after every element, so one element's fixed color or filter never carries
    		// over to the next.
    		paint.setColorFilter(colorFilter);
			paint.setColor(genreColor);
    	}
    	
		
		// Leaves the shared paint with the current mode's dim filter once drawing ends.
		if (isEditMode) {
			paint.setColorFilter(dimEditColorFilter);
		} else {
			paint.setColorFilter(dimColorFilter);
		}

	}
	
	
	public boolean isKeyTouchedFromUserOnStaffToEdit() {
		return isKeyTouchedFromUserOnStaffToEdit;
	}
	public boolean isBPMTouchedFromUserOnStaffToEdit() {
		return isBPMTouchedFromUserOnStaffToEdit;
	}
	
	public void setIsBPMTouchedFromUserOnStaffToEdit(boolean value) {
		isBPMTouchedFromUserOnStaffToEdit = value;
	}
	
	public void setIsKeyTouchedFromUserOnStaffToEdit(boolean value) {
		isKeyTouchedFromUserOnStaffToEdit = value;
	}
	
	/**
	 * Hit box: 4 note heads wide from bpmLeft, from half a note head above bpmTop to 1.5 below it.
	 * A hit sets the selection flag and returns bpm, which is 0 when no tempo is set; a miss
	 * clears the flag and returns 0.
	 */
	public int getBpmFromTouchedArea(float x,float y) {
		int returnBpm = 0;
		
		if (x >= bpmLeft && x <= bpmLeft + (noteHeadWidth*4) &&  y >= bpmTop - (noteHeadWidth *0.5f) && y <= bpmTop + (noteHeadWidth * 1.5f)) {
    		isBPMTouchedFromUserOnStaffToEdit = true;
			returnBpm = bpm;
    	} else {
    		isBPMTouchedFromUserOnStaffToEdit = false;
    	}
		
		return returnBpm;
	}
	
	/**
	 * Hit box: from 2 to 6 note heads right of the staff start, and from 4.3 to 2.3 note heads
	 * above it, which covers the key label drawn in onDraw. Sets or clears the selection flag to
	 * match the result.
	 */
	public boolean isKeyAreaFromTouchedArea(float x,float y) {
		
		boolean isKeyArea = true;
		if (x >= staffStartXvalue + noteHeadWidth*2 && x <= staffStartXvalue + noteHeadWidth*6 && y >= staffStartYvalue - noteHeadWidth*4.3f && y <= staffStartYvalue - (noteHeadWidth*2.3f)) {
			isKeyTouchedFromUserOnStaffToEdit = true;
    	} else {
    		isKeyArea = false;
    		isKeyTouchedFromUserOnStaffToEdit = false;
    		
    	}
		
		return isKeyArea;
	}

	
	/*
	 * 描画するUIElementを追加する。
	 */
	public void addUIElement(UIforBasicMusicScoreElementABS uiElement){
		// Order matters: bars are split at each DrawBarView in list order, and the last element is
		// pinned to the staff end.
		uiForBasicList.add(uiElement);
	}
	
	public List<UIforBasicMusicScoreElementABS> getUiForBasicList(){
		// Returns the live list, so changes made by the caller affect layout and drawing.
		return uiForBasicList;
	}
	
	public void addAllUIElement (List<UIforBasicMusicScoreElementABS> uiElementList){
		uiForBasicList.addAll(uiElementList);
	}
	
	/**
	 * Groups notes and rests by bar, keyed by bar index; other elements such as clefs and
	 * signatures are not counted. Elements after the last bar line join no group. Example: [clef,
	 * note, note, bar, rest, bar] gives bar 0 size 2 and bar 1 size 1, barCount 2 and
	 * elementMaxIndex 0.
	 */
	private void setEachBarMap(){
		List<UIforBasicMusicScoreElementABS> uiElementGrooup = new ArrayList<>();
        for (int i = 0; i < uiForBasicList.size(); i++) {
        	UIforBasicMusicScoreElementABS e = uiForBasicList.get(i);
			if (e instanceof DrawBarView){
				uiElementInEachBarMap.put(barCount, uiElementGrooup);
				int elementSizeOfBar = uiElementGrooup.size();
				/*
				 * Elementの最も多い小節を記録する。
				 */
				if (elementSizeOfBar > elementMaxSize) {
					elementMaxSize = elementSizeOfBar;
					elementMaxIndex = barCount;
				}
				
				barCount++;

				numOfDrawElementsInOneBar.add (elementSizeOfBar);
				uiElementGrooup = new ArrayList<>();
			} else if (e instanceof DrawNotes || e instanceof DrawRestView) {
				uiElementGrooup.add(e);
			}
        }
	}
	
	
	/*
	 * ここではWidthRateのみ変更されBarCountの数にする。 
	 */
	private void initLayoutWidthRateMapAsNumOfBar(){
		int numOfBar = numOfDrawElementsInOneBar.size();
		int maximumSizeByDividedTwo = numOfDrawElementsInOneBar.get(elementMaxIndex) / 2;
		float defaultRate = 1f/numOfBar;
		for (int i = 0; i < numOfBar; i++) {
			widthRateMap.put(i, defaultRate);
		}
		/*
		 * Elementが最も多い小節の半分より少ない小節は幅を0.05減らし、その分を最も多い小節に足す。
		 */
		for (int i = 0; i < numOfBar; i++){
			if (i != elementMaxIndex) {
				int currentSize = numOfDrawElementsInOneBar.get(i);
				//最も多い小節の半分よりも少なかったら以下の処理を行う。
				if (maximumSizeByDividedTwo > currentSize) {
					float currrentRate = widthRateMap.get(i);
					float maxRate = widthRateMap.get(elementMaxIndex);
					widthRateMap.put(i, currrentRate - 0.05f);
					widthRateMap.put(elementMaxIndex, maxRate +0.05f);
				}
			}
		}
	}
	
	private void setUIElementsYPosition(){
		for (int i = 0; i < uiForBasicList.size(); i++) {
        	UIforBasicMusicScoreElementABS e = uiForBasicList.get(i);
        	// Every element gets the same staff start y; each element positions its own parts
        	// relative to it.
        	e.setAbsoluteYposition(staffStartYvalue);
		}
	}
	
	
	/**
	 * The first pass (flag false) resizes the notes and rests. The free width is the display width
	 * minus the staff start minus the current width of every element in the list, notes and rests
	 * included. Each bar gets free × rate, split by element weight. Example: free 600, rate 0.25
	 * gives 150; weights 1, 1, 2 sum to 4, so the widths are 37.5, 37.5 and 75. The second part
	 * always places the elements one after another.
	 */
	private void setUIElementsXposition(){
		if (!isSetXpositionForElements){
			/*
			 * 全Elementの現在の横幅を足しておく。
			 */
			float notNoteAndRestElementWidth = 0;
			for (int i = 0; i< uiForBasicList.size(); i++) {
				UIforBasicMusicScoreElementABS uiElemenet = uiForBasicList.get(i);
				notNoteAndRestElementWidth += uiElemenet.getSumWidthAndRightMarginOfView();
			}
			
			
			
			float fullWidthRateWeightOfEachNoteElement = 0;
			/*
			 * EachBar
			 */
			for (int i = 0; i < barCount; i++) {
				List<UIforBasicMusicScoreElementABS> uiElementList = uiElementInEachBarMap.get(i);
				float rate = widthRateMap.get(i);
				/*
				 * EachList
				 */
				for (int k = 0; k < uiElementList.size(); k++){
					UIforBasicMusicScoreElementABS ui = uiElementList.get(k);
					fullWidthRateWeightOfEachNoteElement +=ui.getWeightValue();
				}
				
				/*
				 * EachElement
				 */
				float willBeDividedWidth = (displayWidth - staffStartXvalue - notNoteAndRestElementWidth) * rate;
				float oneWidth = willBeDividedWidth / fullWidthRateWeightOfEachNoteElement;
				for (int k = 0; k < uiElementList.size(); k++){
					UIforBasicMusicScoreElementABS ui = uiElementList.get(k);
					float weight = ui.getWeightValue();
					ui.setSumWidthAndRightMarginOfView(weight*oneWidth);
				}
				/*
				 * 個別に各weightRateの小節の大きさがNoteやRestの数によって決定される。
				 */
				fullWidthRateWeightOfEachNoteElement = 0;
				
				
			}
		}
		// Start x runs cumulatively from the staff start, adding each element's width plus right
		// margin.
		float intSumFloat = staffStartXvalue;

		for (int i = 0; i < uiForBasicList.size(); i++) {
			UIforBasicMusicScoreElementABS uiElemenet = uiForBasicList.get(i);
			
			/*
			 * 最後のElementのみ五線の終点に合わせて配置する。
			 */
			if (i == uiForBasicList.size()-1) {
				// The last element, usually the closing bar line, is placed one note head before
				// the staff end, whatever the running sum is.
				uiElemenet.setAbSoluteStartXPosition(endOfStaffXvalue - noteHeadWidth);
			} else {
				uiElemenet.setAbSoluteStartXPosition(intSumFloat);
			}
			intSumFloat += uiElemenet.getSumWidthAndRightMarginOfView();
		}
	}
	
	private void setStemsAndBeamsFromDrawElements(){
		// Each call replaces the previous stems and beams. initElementsWidth calls this twice:
		// first so the height can be fitted to the stem extents, and again at the end after
		// positions and accidentals have been reset.
		GenerateStemAndBeamFromUIelements setStemAndBeamToUIElements = new GenerateStemAndBeamFromUIelements(noteHeadWidth, intervalStaffBetweenLineAndLineValue, uiForBasicList);
		drawStemsAndBeams = setStemAndBeamToUIElements.getDrawStemsAndBeams();
	}
	
	/*
	 * 音高からオクターブ内のスケール番号(0～11)を求める。
	 */
	
	private int getScaleNumber(int pitch){
		// Pitch class within the octave, for example pitch 61 gives 1.
		int scale = pitch%12;
		return scale;
	}
	
	//最初のDrawKeySignatureのKeySignatureを返す。なければKeySignature(0, 0)。
	private KeySignature  getKeySignature(){
		for (UIforBasicMusicScoreElementABS uib :uiForBasicList) {
			if (uib instanceof DrawKeySignature) {
				DrawKeySignature drawKeySignature = (DrawKeySignature) uib;
				KeySignature keySig = drawKeySignature.getKeySignature();
				return keySig;
			}
		}
		return new KeySignature(0, 0);
	}
	
	
	/**
	 * Fills the key map with pitch classes (0 to 11). The switch falls through on purpose, so a
	 * count of n adds the entries for cases n down to 1. Example: the first branch with count 2
	 * adds 0, 1, 5 and 6; the second branch with count 3 adds 9, 8, 4, 3, 11 and 10. A count of 0
	 * or above 7 adds nothing. setAccidentalsForEachNote only tests whether a key is present, not
	 * its value.
	 */
	private void setAccientalMapAboutKeysignature(Map<Integer,Integer> keySignatureScaleMap, KeySignature keySig){
		
		
		int accidentalValue = 1;
		if (keySig.isKindOfSharpsOrFlatKey()){
			accidentalValue = -1;
		}
		/*
		 * キーによるアクシデンタルのスケールMapをセット
		 */
		if (keySig.isKindOfSharpsOrFlatKey()) {
			
			switch (keySig.getNumberOfSharpsOrFlatsAboutKey()) {
				case 7:
					keySignatureScaleMap.put(11, accidentalValue);
				case 6:
					keySignatureScaleMap.put(5, accidentalValue);
				case 5:
					keySignatureScaleMap.put(9, accidentalValue);
					keySignatureScaleMap.put(10, accidentalValue);
				case 4:
					keySignatureScaleMap.put(2, accidentalValue);
					keySignatureScaleMap.put(3, accidentalValue);
				case 3:
					keySignatureScaleMap.put(7, accidentalValue);
					keySignatureScaleMap.put(8, accidentalValue);
				case 2:
					keySignatureScaleMap.put(0, accidentalValue);
					keySignatureScaleMap.put(1, accidentalValue);
				case 1:
					keySignatureScaleMap.put(5, accidentalValue);
					keySignatureScaleMap.put(6, accidentalValue);
			}
		} else {
			switch (keySig.getNumberOfSharpsOrFlatsAboutKey()) {
			case 7:
				keySignatureScaleMap.put(5, accidentalValue);
			case 6:
				keySignatureScaleMap.put(0, accidentalValue);
			case 5:
				keySignatureScaleMap.put(7, accidentalValue);
				keySignatureScaleMap.put(6, accidentalValue);
			case 4:
				keySignatureScaleMap.put(2, accidentalValue);
				keySignatureScaleMap.put(1, accidentalValue);
			case 3:
				keySignatureScaleMap.put(9, accidentalValue);
				keySignatureScaleMap.put(8, accidentalValue);
			case 2:
				keySignatureScaleMap.put(4, accidentalValue);
				keySignatureScaleMap.put(3, accidentalValue);
			case 1:
				keySignatureScaleMap.put(11, accidentalValue);
				keySignatureScaleMap.put(10, accidentalValue);
			}
		}
	}
	
	/**
	 * True for pitch classes 0, 2, 4, 5, 7, 9 and 11, the ones the caller treats as taking no
	 * sharp or flat; every other class returns false.
	 */
	private boolean isCorrectNotSharpOrFlatScale(int scale){
		switch (scale) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 7:
		case 9:
		case 11:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Walks the elements in order and sets an accidental code on the first note head of each
	 * DrawNotes: 0 for none, 2 for the natural case, or the key's accidental value. The key map is
	 * keyed by pitch class, but the two per-bar maps are keyed by exact pitch and are emptied at
	 * each DrawBarView, so a mark lasts only until the end of its bar. Only note head 0 of a chord
	 * is handled.
	 */
	private void setAccidentalsForEachNote(){
		Map<Integer, Integer> keysignatureAccidentalScaleMap = new HashMap<Integer, Integer>();
		

		KeySignature keySig = getKeySignature();
		int accidentalValue = keySig.getAccidentalValue();
		setAccientalMapAboutKeysignature(keysignatureAccidentalScaleMap, keySig);
		
		
		Map <Integer, Integer> naturalAccidentalScaleMap = new HashMap<>();
		Map <Integer, Integer> sharpFlatAccidentalScaleMap = new HashMap<>();
		
		for  (int i = 0; i < uiForBasicList.size(); i++) {
			UIforBasicMusicScoreElementABS ui = uiForBasicList.get(i);
			if (ui instanceof DrawNotes){
				DrawNotes uiNote = (DrawNotes) ui;
				NoteHeadRectFAndRotationXY noteHead = uiNote.getNoteHeadRectFAndRotationXYAt(0);
				Note note = noteHead.getNote();
				/*
				 * スラータイでつながれている場合はつながれる前のnoteHeadにのみアクシデンタルを表示する。
				 */
				if (note.getPreviousSlurNote() != null) {
					noteHead.setAccidentalValue(0);
					continue;
				}
				
				int pitch = note.getPitch();
				int pitchIndex = getScaleNumber(pitch);
				
				
				
				int accidentalValueEachNote = accidentalValue;

				// Worked example with an empty key map: pitch 61 gets the key value and records 60
				// and 61 as altered. Pitch 60 then finds 60 altered, gets 2, and clears that
				// record. A later 61 finds no record, so it gets the key value again.
				if (isCorrectNotSharpOrFlatScale(pitchIndex)) {
					
					Integer havingAccd = keysignatureAccidentalScaleMap.get(pitchIndex);
					/*
					 * シャープ・フラットのつかない音。
					 */
					if (havingAccd != null) {
						Integer havingNatureSign = naturalAccidentalScaleMap.get(pitch);
						if (havingNatureSign != null) {
							accidentalValueEachNote = 0;
						} else {
							accidentalValueEachNote = 2;
							naturalAccidentalScaleMap.put(pitch, accidentalValueEachNote);
							naturalAccidentalScaleMap.put(pitch + 1, accidentalValueEachNote);
						}
					} else {
						accidentalValueEachNote = 0;
						/*
						 * 　この小節内ですでに嬰記号or変化記号がついているかどうか調べる。
						 */
						Integer havingAccdInMeasure = sharpFlatAccidentalScaleMap.get(pitch);
						// Putting null keeps the key but makes get return null, which the later
						// checks treat as no record.
						if (havingAccdInMeasure != null) {
							accidentalValueEachNote = 2;
							naturalAccidentalScaleMap.put(pitch, accidentalValueEachNote);
							naturalAccidentalScaleMap.put(pitch + 1, accidentalValueEachNote);
							sharpFlatAccidentalScaleMap.put(pitch, null);
							sharpFlatAccidentalScaleMap.put(pitch + 1, null);
						}
					}
				} else {
					/*
					 * シャープ・フラットのつく音。
					 */
					Integer havingAccd = keysignatureAccidentalScaleMap.get(pitchIndex);
					
					/*
					 * KeySignatureに嬰記号或いは変化記号がついている場合のNote。
					 */
					if (havingAccd != null) {
						accidentalValueEachNote = 0;
						Integer havingNatureSign = naturalAccidentalScaleMap.get(pitch);
						if (havingNatureSign != null) {
							accidentalValueEachNote = accidentalValue;
							naturalAccidentalScaleMap.put(pitch - 1, null);
							naturalAccidentalScaleMap.put(pitch,null);
						}
					} else {
						// An altered pitch outside the key shows a sign on its first use in the
						// bar only; later ones get 0.
						Integer havingAccdInMeasure = sharpFlatAccidentalScaleMap.get(pitch);
						if (havingAccdInMeasure != null) {
							accidentalValueEachNote = 0;
							//befor&after same
						} else {
							sharpFlatAccidentalScaleMap.put(pitch - 1, accidentalValue);
							sharpFlatAccidentalScaleMap.put(pitch, accidentalValue);
						}
					}
				}
				
				noteHead.setAccidentalValue(accidentalValueEachNote);
			} else if (ui instanceof DrawBarView) {
				// New maps at each bar line, so marks within a bar do not carry into the next bar.
				naturalAccidentalScaleMap = new HashMap<>();
				sharpFlatAccidentalScaleMap = new HashMap<>();
			}
		}
	}
	
	/**
	 * Full layout for a normal staff; the order of calls is required. First pass: height from
	 * octaves, y positions, bar grouping, width rates and element widths. Then stems are built,
	 * the height is fitted to them, and y and x are placed again without resizing. The tempo
	 * position, accidentals, final stems and slurs come last. barCount and the bar maps are not
	 * cleared here, so the method relies on running once per instance.
	 */
	public void initElementsWidth(){
		calculationLineHeightAndWidthForDrawStaffInOneLayout();
		setUIElementsYPosition();
		setEachBarMap();
		initLayoutWidthRateMapAsNumOfBar();

		setUIElementsXposition();
		// Stops the second setUIElementsXposition call from redistributing widths again.
		isSetXpositionForElements = true;
		
		
		setStemsAndBeamsFromDrawElements();
		reSetStaffHeightAsStemPoint();
		// Needed again because reSetStaffHeightAsStemPoint moved staffStartYvalue.
		setUIElementsYPosition();
		setUIElementsXposition();
		// Reset so that a later call resizes the widths again.
		isSetXpositionForElements = false;
		
    	// Derived from the final staffStartYvalue, so it must follow the height fitting.
    	bpmLeft = staffStartXvalue + (noteHeadWidth*2);
    	bpmTop = staffStartYvalue - (noteHeadWidth*1.4f);
		
    		setAccidentalsForEachNote();
    		setStemsAndBeamsFromDrawElements();
    		setSlurMap();
	}
	
	/**
	 * Only the first element is moved, to 2 note heads from the left; the others keep whatever x
	 * they already had.
	 */
	private void setUIElementXpositionForDrawAccompanimentInstrument(){
		for (int i = 0; i< uiForBasicList.size(); i++) {
			UIforBasicMusicScoreElementABS e = uiForBasicList.get(i);
			if (i == 0){
				e.setAbSoluteStartXPosition(noteHeadWidth * 2);
			}
		}
	}
	
	/**
	 * Fixed height for an accompaniment row: one spacing above, five for the staff, one below.
	 * Example: spacing 10 gives height 70 and staffStartYvalue 10.
	 */
	private void calcurationLineHeightAndWidthForAccompanimentInStaff(){
		displayWidth = DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidth();
		staffHorizontalLineValue = displayWidth;
		staffStartXvalue = DefineStandardScoreValueFromDeviceWidthHeight.getMarginBetweenViewElement() + noteHeadWidth*2;
		intervalStaffBetweenLineAndLineValue = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
		/*
		 * 伴奏譜は上下に一行分ずつの余白をとる。
		 */

		int upOcatave = 1;
		int downOcatave = 1;

		int staffAround = (int) (intervalStaffBetweenLineAndLineValue * upOcatave + intervalStaffBetweenLineAndLineValue * 5 + intervalStaffBetweenLineAndLineValue * downOcatave);
		staffStartYvalue = intervalStaffBetweenLineAndLineValue;
		
		
	    android.widget.LinearLayout.LayoutParams lprp = new android.widget.LinearLayout.LayoutParams(
	    		android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
	    		staffAround
	    		);
        setLayoutParams(lprp);
        
        
        endOfStaffXvalue = staffHorizontalLineValue - (noteHeadWidth * 0.5f);
        staffEndYvalue = staffStartYvalue + intervalStaffBetweenLineAndLineValue * 5f;
	}
	
	public void initElementsForAccompanimentStaff(){
		// Accompaniment rows skip bar grouping, width sharing, stems, accidentals and slurs.
		calcurationLineHeightAndWidthForAccompanimentInStaff();
		setUIElementsYPosition();
		setUIElementXpositionForDrawAccompanimentInstrument();
	}
	
	private void setDrawSlursFromDrawElements(Map<Note, Note> nextSlurNoteMap, Map<Note, Note> previousSlurNoteMap){
		GenerateSlurFromUIelements generateSlur = new GenerateSlurFromUIelements(nextSlurNoteMap, previousSlurNoteMap, uiForBasicList);
		drawSlurs = generateSlur.getDrawSlurs();
	}
	
	/**
	 * Collects the slur links of every note in each Notes element, not just the first note. Slurs
	 * are built only when both maps end up non-null; otherwise drawSlurs keeps its earlier value.
	 */
	private void setSlurMap(){
		Map<Note, Note> nextSlurNoteMap = null;
		Map<Note, Note> previousSlurNoteMap= null;
		for (int i = 0; i < uiForBasicList.size(); i++) {
			UIforBasicMusicScoreElementABS ui = uiForBasicList.get(i);
			BasicMusicScoreElementIF b = ui.getBasicMusicScoreElementIF();
			if (b instanceof Notes) {
				List<Note> noteList = ((Notes) b).getNoteList();
				for (int k = 0; k < noteList.size(); k++) {
					Note note = noteList.get(k);
					if (note.getNextSlurNote() != null){
						if (nextSlurNoteMap == null) {
							nextSlurNoteMap = new HashMap<>();
						}
						nextSlurNoteMap.put(note, note.getNextSlurNote());
					}
					if (note.getPreviousSlurNote() != null){
						if (previousSlurNoteMap == null) {
							previousSlurNoteMap = new HashMap<>();
						}
						previousSlurNoteMap.put(note, note.getPreviousSlurNote());
					}
				}
			}
		}
		if (nextSlurNoteMap != null && previousSlurNoteMap != null) {
			setDrawSlursFromDrawElements(nextSlurNoteMap, previousSlurNoteMap);
		}
	}
	
	/*
	 * Field初期化も含める。
	 */
	public void initDraw(int colorOfGenre, ColorFilter colorFilter){

    	if (colorOfGenre != -1) {
    		this.genreColor = colorOfGenre;
    	}
    	
    	this.genreFilter = colorFilter;
		
		initElementsWidth();

	}
	


	public int getBpm() {
		return bpm;
	}
	public void setBpm(int bpm) {
		// Only stores the value. reSetStaffHeightAsStemPoint reads bpm to size the top margin, so
		// set it before initDraw for the height to fit the tempo mark.
		this.bpm = bpm;
	}
	public void setBpmFinished(){
		
       	bpmR = 243;
		bpmG = 143;
		bpmB = 33;

    	// Changes the shared paint's color, which onDraw overrides at its start.
    	paint.setColor(Color.BLACK);
	}
	
	public void setSelectWholeAreaOfStaff() {
		// Highlights the whole staff width on the next draw only.
		startOfxForTouchedABar = staffStartXvalue;
		endOfxForTouchedABar = endOfStaffXvalue;
	}
	
	/*
	 * タッチされた座標を含む小節の小節線を返し、その小節の範囲を選択状態にする。
	 */
	public DrawBarView getDrawBarViewFromTouchArea(float measureX, float measureY){
		// Returns the first bar line at or right of the touch x, with the touch y between the
		// stored start bound (one spacing above the top line) and the bottom line. Touches past
		// the last bar line or outside that band clear the highlight and return null.
		DrawBarView previousOne = null;
		UIforBasicMusicScoreElementABS ui_ForX1 = null;// 最初のNotesまたはRest
		
		for (int i = 0; i < uiForBasicList.size(); i++){
			UIforBasicMusicScoreElementABS dbib = uiForBasicList.get(i);
			if (ui_ForX1 == null) {
				if ((dbib instanceof DrawNotes)||(dbib instanceof DrawRestView)) {
					ui_ForX1 = dbib;
				}
			}
			
			if (dbib instanceof DrawBarView){
				DrawBarView db = (DrawBarView) dbib;
				// The first bar line whose x is at or right of the touch, with y inside the staff
				// lines, is the touched bar. Its left edge is the right edge of the previous bar
				// line, or the first note or rest (else the staff start) when there is none.
				if (measureX <= db.getAbSoluteStartXPosition() && measureY>= staffStartYvalue  && measureY <= staffEndYvalue) {
				
					if (previousOne != null){
						startOfxForTouchedABar = previousOne.getAbSoluteStartXPosition()+previousOne.getSumWidthAndRightMarginOfView();
					} else {
						startOfxForTouchedABar = ui_ForX1 != null ? ui_ForX1.getAbSoluteStartXPosition() : staffStartXvalue;
					}
					endOfxForTouchedABar = db.getAbSoluteStartXPosition();
				
					return db;
				}
				previousOne = db;
			}
		}
		setInitTouchOneBar();
		return null;
	}
	
	public void setInitTouchOneBar(){
		// Both bounds at -1 turn off the bar highlight in onDraw.
		startOfxForTouchedABar = -1f;
		endOfxForTouchedABar = -1f;
	}
	
/**
 * Clears the touched flag on the previous chord element but keeps the reference;
 * getUIElemntFromTouchedInChordArea calls this before every new search.
 */
public void setFalseCurrentSelectedTouchedChordElement(){
		
		if (currentSelectedTouchedChordElement != null){
			currentSelectedTouchedChordElement.setIsTouchedFromEditModeForChord(false);
		}
	}
	
	/**
	 * y is tested against a band of ±pxMargin around the global staff start from
	 * DefineStandardScoreValueFromDeviceWidthHeight minus one note head, not against this layout's
	 * staffStartYvalue. x must lie within ±pxMargin of a note or rest start, and the element must
	 * have a non-empty chord. The first match in list order wins and is marked as touched.
	 */
	public UIforBasicMusicScoreElementABS getUIElemntFromTouchedInChordArea(float x, float y){
		setFalseCurrentSelectedTouchedChordElement();
		float staffTopLine = DefineStandardScoreValueFromDeviceWidthHeight.getStartYvalueForStaff() - noteHeadWidth;
		for (int i = 0; i < uiForBasicList.size(); i++){
			UIforBasicMusicScoreElementABS ui = uiForBasicList.get(i);
			if ((ui instanceof DrawNotes) || ui instanceof DrawRestView) {
				if (x <= ui.getAbSoluteStartXPosition()  + pxMargin && x >= ui.getAbSoluteStartXPosition() - pxMargin) {
					if (y <= staffTopLine+ pxMargin && y >= staffTopLine-pxMargin) {
						String chordString = ui.getChord();
						if (chordString != null && !"".equals(chordString)){
							currentSelectedTouchedChordElement = ui;
							ui.setIsTouchedFromEditModeForChord(true);
							return ui;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Both tests use a window of ±pxMargin. Notes match around the start x and the bottom of their
	 * first note-head rectangle; rests match around their absolute y. The first match in list
	 * order wins, so when two elements overlap the earlier one is returned.
	 */
	public UIforBasicMusicScoreElementABS getUIElementFromTouchArea(float x, float y){
		for (int i = 0; i < uiForBasicList.size(); i++){
			UIforBasicMusicScoreElementABS ui = uiForBasicList.get(i);
			if ((ui instanceof DrawNotes) || ui instanceof DrawRestView) {
				if (x <= ui.getAbSoluteStartXPosition()+pxMargin && x >= ui.getAbSoluteStartXPosition()-pxMargin) {
					if (ui instanceof  DrawNotes){
						DrawNotes dn = (DrawNotes) ui;
						if (y <= dn.getRectFNoteHeadRectFListAtIndex(0).bottom+pxMargin && y >= dn.getRectFNoteHeadRectFListAtIndex(0).bottom -pxMargin) {
							return ui;
						}	
					} else if (ui instanceof DrawRestView){
						if (y <= ui.getAbsoluteYposition()+pxMargin && y >= ui.getAbsoluteYposition()-pxMargin) {
							return ui;
						}
					}
				}	
			}
		}
		return null;
	}
	
	public UIforBasicMusicScoreElementABS getUIElementEqualsElement(BasicMusicScoreElementIF uiBasicMusicScoreElement) {
		for (int i = 0; i < uiForBasicList.size(); i++){
			UIforBasicMusicScoreElementABS ui = uiForBasicList.get(i);
			
			// Compares by identity, so only the same element instance matches, not an equal copy.
			if (ui.getBasicMusicScoreElementIF() == uiBasicMusicScoreElement) {
				return ui;
			}
		}
		return null;
	}
	
}
