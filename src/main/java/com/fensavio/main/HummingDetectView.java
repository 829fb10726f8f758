/*
 * Draws the recording screen as a full-screen RelativeLayout: a ruler of beat ticks that scrolls
 * left with the tick clock, a count-in ring, a thumb marking the current pitch, and a gradient
 * curve of recent pitch samples. setDetectedScale feeds each (tick, scale) sample into line_record
 * and moves the thumb. On every frame dispatchDraw reads the samples back and turns them into
 * Bezier segments through Gfx. dispatchDraw picks a branch from the static play, pause and init
 * flags of RecordingHummingActivity. While playing it counts metronomeCount down from the tick
 * clock, then starts recording through JNI. Spacing and speeds come from Status.BPM as read by the
 * last initTimmingBarViews call.
 */
package com.fensavio.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fensavio.analysis.JNI;
import com.fensavio.analysis.StateDesc;
import com.fensavio.analysis.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HummingDetectView extends RelativeLayout {

	public static long 		hummingStartTime;

	/**
	 * One ruler tick: barCount is its running beat number, x its position in pixels when the tick
	 * clock is zero, and barIndex the label drawn on every fourth beat, or -3 on the beats
	 * between.
	 */
	class TimmingBarPosition {
		public int barCount;
		public float x;
		public int barIndex;
	}

	/**
	 * Ticks in ascending x order; the playing branch of dispatchDraw removes one tick that has
	 * scrolled off the left and appends one after the last, so the list keeps the 20 entries
	 * initTimmingBarViews builds.
	 */
	private List<TimmingBarPosition> timmingBarXList;

	/**
	 * Width of one beat in pixels; timmingBarWidth is four of them, one bar.
	 */
	private float timmingBarOneWidth;
	private float timmingBarWidth;

	/**
	 * timming bar line 흐르는 속도(픽셀)
	 * */
	private float timmingBarFlowX;

	/*** timming bar의 시작 위치 X ***/
	private int timmingBarStartX;

	/**
	 * 비트 마디 Y 시작 위치(bar의 높이에 대한 비율)
	 */
	private float lastTimmingBarStartYRate;
	/**
	 * These rates multiply timmingBarHeight to give where a downbeat line or a shorter in-between
	 * line starts; a downbeat line runs to the ruler's bottom, an in-between line runs
	 * normalTimmingBarHeight long.
	 */
	private float normalTimmingBarStartYRate;

	/*** 타이밍 바의 높이 ***/
	private int timmingBarHeight;
	private int normalTimmingBarHeight;

	/**
	 * Gradient stops for the pitch curve: COLORS[i] sits at fraction pos[i] of the span from x 0
	 * to half the screen width, and CLAMP keeps the last color beyond that span.
	 */
	private final int[] 	COLORS = new int[] {0xFF000000, 0xFFF82872, 0xFFD14488, 0xFF17C7F2};
	private       float[] 	pos    = new float[]{0, 0.03f, 0.6f, 1};
	/**
	 * 일반 비트 마디의 색상
	 */

	private int normalBarColor;

	/**
	 * Path built on the last playing frame; the pause branch redraws it so the curve stays
	 * visible, and it is null until play has drawn once.
	 */
	private Path prevPath;

	/**
	 * 마지막 비트 마디의 색상
	 */
	private int lastBarColor;

	/**
	 * 타이밍 바의 글씨 색상
	 */
	private int textColor;

	 /**
	 * 오른쪽 휴밍을 따라갈 라인 색상
	 */
    private int rightDetectLineColor;
    private int metronomeCountColor;
    private int metronomeInCountColor;
	private int metronomeCountTextColor;

	/**
	 * Thumb bitmap, drawn centered on the middle column with its top at detectingThumbY minus 0.8
	 * of its height.
	 */
	private Bitmap detectThumb;

	private Paint timmingBarPaint;
	private Paint detectVerticalCenterLinePaint;

	private float timmingbarTextSize;

	/*** Detect Bar View ***/
	private View hummingDetectAreaView;

	private RecordingHummingActivity recordingHummingActivity;

	/**
	 * Screen size is read before initTimmingBarViews and loadImageFromResource because both size
	 * things from it; metronomeCircleImageViews are the images setOnMetronomeCircle switches, and
	 * the panel height sets the vertical shift used outside free mode.
	 */
	public HummingDetectView(Context context, ImageView[] metronomeCircleImageViews, int bpmModeMetronomeSoundPannelHeight, int barCount, float hummingLineWidth, float timmingBarLineWidth) {
		super(context);

		setWillNotDraw(false);

		this.metronomeCircleImageViews = metronomeCircleImageViews;

		this.bpmModeMetronomeSoundPannelHeight = bpmModeMetronomeSoundPannelHeight;

		SCREEN_WIDTH = getContext().getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT= getContext().getResources().getDisplayMetrics().heightPixels;

		normalBarColor = Color.parseColor("#99ffffff");
		lastBarColor = Color.parseColor("#991da2fa");
		textColor = Color.parseColor("#7d7d7d");
		rightDetectLineColor = Color.parseColor("#0bd1f9");
		metronomeCountColor = Color.parseColor("#ED0080");
		metronomeInCountColor = Color.parseColor("#cc000000");
		metronomeCountTextColor = Color.parseColor("#ffffff");

		lastTimmingBarStartYRate = 0.4642857f;
		normalTimmingBarStartYRate = 0.553571f;


        // Diameter of the count-in ring, a fixed share of screen height.
        metronomeCountHeight = SCREEN_HEIGHT*0.14242f;

        metronomeBackShadowPaint = new Paint();
        metronomeBackShadowPaint.setShadowLayer(10, 0, 2, 0xB3000000);

		this.hummingLineWidth = hummingLineWidth;
		this.timmingBarLineWidth =  timmingBarLineWidth;

        // The ring stroke scales with screen width but is kept at least 1 pixel.
        metronomeCountStrokWidth = SCREEN_WIDTH*0.00694f;
        if(metronomeCountStrokWidth < 1){
            metronomeCountStrokWidth = 1;
        }

        metronomeCountTextSize = SCREEN_HEIGHT*0.05897f;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#0bd1f9"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(hummingLineWidth);
		paint.setAntiAlias(true);

		m_paint4line = new Paint();
		m_paint4line.setStyle(Paint.Style.STROKE);
		m_paint4line.setStrokeJoin(Paint.Join.ROUND);
		m_paint4line.setStrokeCap(Paint.Cap.ROUND);
		m_paint4line.setAntiAlias(true);
		m_paint4line.setStrokeWidth(hummingLineWidth);

		// Gfx and line_record exist before any drawing; detectThumb is loaded only after
		// SCREEN_WIDTH is set because loadImageFromResource sizes the bitmap from it.
		gfx = new Gfx();

		line_record = new LineRecord();
		detectThumb = loadImageFromResource(getContext(), R.drawable.rec_start_circle);

		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		initTimmingBarViews(barCount);

		m_paint4line.setShader(new LinearGradient(0, 0, SCREEN_WIDTH/2, 0, COLORS, pos, Shader.TileMode.CLAMP));

		metronomeOval = new RectF();

		// Static faint center line, 0.4167% of screen width wide (4 pixels at 1080); a width that
		// rounds to 0 becomes 4.
		View view = new View(getContext());
		view.setBackgroundColor(Color.parseColor("#33ffffff"));
		int temp = (int)(SCREEN_WIDTH*0.004167f);
		if(temp <= 0) temp = 4;
		LayoutParams params = new LayoutParams(temp, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_HORIZONTAL);
		view.setLayoutParams(params);
		addView(view);

		// Second center line over the first; setFlickerVerticalCenterLineByBpm recolors and fades
		// it per beat, and setBpmFreeModeFlag hides it in free mode.
		verticalCenterMetronomeBipView = new View(getContext());
		verticalCenterMetronomeBipView.setBackgroundColor(Color.parseColor("#33ffffff"));
		LayoutParams verticalBipViewParams = new LayoutParams(temp, LayoutParams.MATCH_PARENT);
		verticalBipViewParams.addRule(CENTER_HORIZONTAL);
		verticalCenterMetronomeBipView.setLayoutParams(verticalBipViewParams);
		addView(verticalCenterMetronomeBipView);
	}

    private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
    private float metronomeCountHeight;
    private Paint metronomeBackShadowPaint;
    private float hummingLineWidth;
    private float timmingBarLineWidth;
    private float metronomeCountStrokWidth;
    private float metronomeCountTextSize;

	private Paint		paint;
	private Paint		m_paint4line;
	private Gfx			gfx;
	private LineRecord	line_record;

	/**
	 * Clock value taken once at the start of each dispatchDraw, plus 20; the ruler, the curve and
	 * the count-in angle of a frame all use it.
	 */
	private long TICK_START;
	private long TICK_LINE_START;

	/**
	 * Last scale given to setDetectedScale, -1 before the first sample; a value above zero lets
	 * non-playing frames draw the detect line.
	 */
	private float currentScale = -1;
	/**
	 * Reference y of the thumb; -1 means unset, and setDetectedScale or the start of recording
	 * replaces it with 30% of screen height.
	 */
	private float detectingThumbY = -1;

	/**
	 * Resets the count-in and rebuilds the ruler for the current Status.BPM. The parameter shadows
	 * the field: the loop increments the local copy while the field keeps the value passed in,
	 * which dispatchDraw later uses to label appended bars.
	 */
	public void initTimmingBarViews(int barCountInValue) {
        this.barCountInValue = barCountInValue;
        isCounting = false;
        // 카운트인 없음(0)이면 0, -1이면 4, 그 외에는 8 카운트
        metronomeCount = barCountInValue == 0?0:barCountInValue == -1?4:8;
        // The circle is split into one slice per count, 90 degrees for 4 counts and 45 for 8; with
        // no count-in the slice values are left unchanged.
        if(metronomeCount >0){
            metronomeCountDividedAngle = (360/metronomeCount);
            metronomeCountDividedSumAngle = metronomeCountDividedAngle;
        }

		timmingBarPaint = new Paint();
		timmingBarPaint.setStrokeWidth(timmingBarLineWidth);
		// The text size is kept so the count-in drawing can restore it after enlarging the text.
		timmingBarPaint.setTextSize(timmingbarTextSize= SCREEN_WIDTH*0.03819444f);
		timmingBarPaint.setAntiAlias(true);
		timmingBarPaint.setStrokeCap(Paint.Cap.ROUND);

		timmingBarWidth = SCREEN_WIDTH * 0.25556f;
		timmingBarOneWidth = timmingBarWidth / 4;

        metronomeCountSumAngle =0;
        if(Math.abs(barCountInValue) > 0){
            // Degrees of ring per tick: 360 over |barCountInValue| bars of four beats. At BPM 120
            // a bar is 60/120*4000 = 2000 ticks; with -1 that is 0.18 degrees per tick, so a 90
            // degree slice passes every 500 ticks, one beat; with 2 it is 0.09 and a 45 degree
            // slice, again every 500 ticks.
            metronomeCountAngle = 360f/((60f/Status.BPM*4000f)*Math.abs(barCountInValue));
        }

		// Scroll speed in pixels per tick, one beat width per beat length: on a 1080 pixel screen
		// a beat is about 69 pixels, and at BPM 120 a beat is 500 ticks, so about 0.138 pixels per
		// tick.
		timmingBarFlowX = timmingBarOneWidth / (60f/Status.BPM * 1000);

		/** 비트 마디 높이 계산 */
		timmingBarHeight = (int)(SCREEN_HEIGHT*0.109375f);
		normalTimmingBarHeight = (int)(SCREEN_HEIGHT*0.0390625f);

        // The ruler's tick 0 starts at the center column where the thumb is drawn.
        timmingBarStartX = SCREEN_WIDTH /2;

        timmingBarXList = new ArrayList<TimmingBarPosition>();
        // Builds 20 ticks one beat apart; every fourth is a downbeat taking the next label, a
        // label of 0 is bumped to 1, and the x of label 1 becomes startXCountMiddleLine. With -1
        // the downbeats at beats 0, 4, 8, 12, 16 get -1, 1, 2, 3, 4; with 0 they get 1 to 5 and
        // label 1 sits at the center.
        for(int i=0, barCount=0; i<20; i++, barCount++){
            TimmingBarPosition timmingBarPosition = new TimmingBarPosition();
            timmingBarPosition.x = timmingBarStartX + i*timmingBarOneWidth;
            if(barCount%4 == 0){
                if(barCountInValue == 0){
                    barCountInValue++;
                }
                timmingBarPosition.barIndex = barCountInValue;
                if(timmingBarPosition.barIndex == 1){
                    startXCountMiddleLine = timmingBarPosition.x;
                }
                barCountInValue++;
            }else{
                timmingBarPosition.barIndex = -3;
            }
            timmingBarPosition.barCount = barCount;
            timmingBarXList.add(timmingBarPosition);
        }
	}

	private int barCountInValue;

    private float metronomeCountAngle;
    private float metronomeCountSumAngle;

    private RectF metronomeOval;
    private float startXCountMiddleLine;

    /**
     * Metronome Bip Sound on in Measure progress
     */
    private int metronomeCount = 4;
    private int metronomeCountDividedAngle = 90;
    private float metronomeCountDividedSumAngle;
    /**
     * True while the count-in is drawn; dispatchDraw then draws the children itself and skips the
     * closing pass that would draw them again with the thumb.
     */
    private boolean isCounting;

    /**
     * BPM mode Thumb move according to Metronome Sound Control rect view
     */
    private boolean bpmFreeModeFlag = false;
    /**
     * Vertical pixel shift for the pitch curve, the thumb and the count-in number: the negated
     * panel height outside free mode, 0 in free mode.
     */
    private int bpmModeDetectYValue = 0;
    private View verticalCenterMetronomeBipView;
    private ImageView[] metronomeCircleImageViews;
    /**
     * Which quarter of the bar flashes next in setFlickerVerticalCenterLineByBpm, 0 to 3.
     */
    private int metronomeBipIndexByTimesignature = 0;
    private int bpmModeMetronomeSoundPannelHeight = 0;

    public void setRecordingHummingActivity(RecordingHummingActivity recordingHummingActivity) {
        this.recordingHummingActivity = recordingHummingActivity;
    }

    public boolean isBpmFreeModeFlag() {
        return bpmFreeModeFlag;
    }

    public void setBpmFreeModeFlag(boolean bpmFreeModeFlag) {
        this.bpmFreeModeFlag = bpmFreeModeFlag;
        verticalCenterMetronomeBipView.setVisibility(bpmFreeModeFlag?View.INVISIBLE:View.VISIBLE);

        if(!bpmFreeModeFlag){
            bpmModeDetectYValue = -bpmModeMetronomeSoundPannelHeight;
        }else{
            bpmModeDetectYValue = 0;
        }
    }

    /**
     * Outside free mode it calls bipMetronomeSound on every call, so setRecordingHummingActivity
     * must come first. The bar is split into four quarters of duration/4 ticks, and a quarter
     * flashes only when the index expects it, then advances the index so later calls in that
     * quarter do nothing. At BPM 120 a bar is 2000 ticks; at tick 2600 the bar position is 600,
     * the second quarter, which flashes only when the index is 1.
     */
    public void setFlickerVerticalCenterLineByBpm(){

        if(!bpmFreeModeFlag) {
            recordingHummingActivity.bipMetronomeSound();

            long duration = (long) (((60f / Status.BPM) * 4000f));
            long ticks = Status.getTicks();
            long currentMeasure = ticks % duration;
            long middlelWidth = duration / 4;
            // The fade lasts one eighth of a beat, 2000/32 = 62 at BPM 120.
            long animDuration = (duration / 32);
            if (currentMeasure >= 0 && currentMeasure <= middlelWidth - 1 && metronomeBipIndexByTimesignature == 0) {
                metronomeBipIndexByTimesignature = 1;
                // The first quarter takes the bip color and the second restores the normal color;
                // the third and fourth keep it.
                verticalCenterMetronomeBipView.setBackgroundColor(getContext().getResources().getColor(R.color.bip_back));
                setAnimationToVerticalCenterLine(animDuration);
                setOnMetronomeCircle(0);
            } else if (currentMeasure >= middlelWidth && currentMeasure <= middlelWidth * 2 - 1 && metronomeBipIndexByTimesignature == 1) {
                metronomeBipIndexByTimesignature = 2;
                verticalCenterMetronomeBipView.setBackgroundColor(getContext().getResources().getColor(R.color.metronome_normal));
                setAnimationToVerticalCenterLine(animDuration);
                setOnMetronomeCircle(1);
            } else if (currentMeasure >= middlelWidth * 2 && currentMeasure <= middlelWidth * 3 - 1 && metronomeBipIndexByTimesignature == 2) {
                metronomeBipIndexByTimesignature = 3;
                setAnimationToVerticalCenterLine(animDuration);
                setOnMetronomeCircle(2);
            } else if (currentMeasure >= middlelWidth * 3 && currentMeasure <= middlelWidth * 4 - 1 && metronomeBipIndexByTimesignature == 3) {
                metronomeBipIndexByTimesignature = 0;
                setAnimationToVerticalCenterLine(animDuration);
                setOnMetronomeCircle(3);
            }
        }
    }

    /**
     * Lights only the image at index; image 0 uses the blue pair and the others the white pair.
     */
    private void setOnMetronomeCircle(int index) {

        for (int i=0; i<metronomeCircleImageViews.length; i++){
            if(i == index) {
                metronomeCircleImageViews[i].setImageResource(i==0?R.drawable.metronome_visual_blue_on:R.drawable.metronome_visual_white_on);
            }else{
                metronomeCircleImageViews[i].setImageResource(i==0?R.drawable.metronome_visual_blue_off:R.drawable.metronome_visual_white_off);
            }
        }
    }

    private void setAnimationToVerticalCenterLine(long animDuration){
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.2f);
        anim.setDuration(animDuration);
        verticalCenterMetronomeBipView.setAlpha(1.0f);
        verticalCenterMetronomeBipView.startAnimation(anim);
    }

    /**
     * Makes the next flash wait for the first quarter of a bar.
     */
    public void initMetronomeBipIndexZero() {
        metronomeBipIndexByTimesignature = 0;
    }

	/**
	 * Playing draws the curve, the scrolling ruler, then either the count-in or the detect line;
	 * paused draws the stored curve and the ruler frozen at PAUSE_TICK; init draws the ruler at
	 * rest. Unless the count-in is showing, children, detect line and thumb are drawn last, on
	 * top.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		TICK_START = Status.getTicks() + 20;

		Entity en;
		if(RecordingHummingActivity.RECORDING_PLAY_FLAG) {
			prevPath = new Path();
			prevPath.reset();
			// readyToGet prepares line_record for the get loop; the curve is rebuilt from the
			// samples on every frame.
			line_record.readyToGet();
			en = new Entity();
			float	dx = 0;

			ArrayList<PointEx> points = new ArrayList<HummingDetectView.PointEx>();

			int rect_width = getWidth() / 2;

			TICK_LINE_START = TICK_START;

			float dx_per_tick  = timmingBarFlowX;
			float xTickOffset  = 0;
			float xOffset = 0;
			float halfOfSCREEN_WIDTH	 = getWidth()/2f;
			
			// Pitch area: 80% of the height below the ruler, split into 44 steps of whole pixels.
			// With view and screen height 1920 the ruler is 210 pixels, giving 1368 and a step of
			// 31.
			int heightByOffset = (int) ((getHeight()-timmingBarHeight)*0.8f);
			float floatByOffset = heightByOffset;
			int height_value = heightByOffset / 44;

			// The curve is built only once no count-in remains, at 0 or below.
			if(metronomeCount <= 0) {
				int tick_stamp_old = -1;
				while(line_record.get(en)) {
					if(en.data > 0) {
						xTickOffset = en.time_stamp - TICK_LINE_START;
						// A sample's x is its tick offset from this frame's tick in pixels,
						// measured from the center, so older samples lie further left.
						xOffset = rect_width + xTickOffset * dx_per_tick - dx;

						// 음 높이를 Y 좌표로 변환
						PointEx point = new PointEx(xOffset, floatByOffset - height_value*( en.data - 31 + 0.5f) + hummingDetectAreaView.getY());
						// Voiced samples become points, one step up per unit of data: with step 31
						// and data 40, y is 1368 - 31*9.5 = 1073.5 plus the area's y. The area
						// view exists here because setDetectedScale creates it before pushing any
						// sample.
						points.add(point);

						tick_stamp_old = en.time_stamp;
					} else {
						// A silent sample ends the open segment only when it is more than 300
						// ticks earlier than the last voiced sample, so shorter gaps stay inside
						// one curve.
						if(tick_stamp_old >= 0) {
							if(tick_stamp_old - en.time_stamp > 300) {
								prevPath.addPath(gfx.makePath(points));
								points.clear();
								tick_stamp_old = -1;
							}
						}
					}
					// Reading stops once a sample is more than a full view width of scroll behind
					// this frame's tick, where its x would fall left of the view.
					if((TICK_START - en.time_stamp)*dx_per_tick > halfOfSCREEN_WIDTH*2) {
						break;
					}
				}
				// Closes the last segment; an empty point list gives an empty path.
				prevPath.addPath(gfx.makePath(points));
				points.clear();
				
				canvas.drawPath(prevPath, m_paint4line);
			}

			// Nothing scrolls until the clock is positive.
			if(TICK_START > 0){
				if(!bpmFreeModeFlag){
					timmingBarPaint.setStrokeWidth(timmingBarLineWidth);

					for(int i=0; i<timmingBarXList.size(); i++){
						TimmingBarPosition timmingBarPosition = timmingBarXList.get(i);
						int barCount = timmingBarPosition.barCount;
						// Ticks shift left by speed times the absolute tick, so their position
						// follows the clock, not the frame rate.
						float _x = timmingBarPosition.x - timmingBarFlowX*TICK_START;
						// A tick more than a sixth of the screen width past the left edge is
						// replaced by one a beat after the last, labelled barCountInValue +
						// barCount/4 + 1 on downbeats; with -1, the new tick at beat 20 gets 5,
						// after 4 at beat 16.
						if(_x < -(SCREEN_WIDTH/6)){
							timmingBarXList.remove(timmingBarPosition);

							TimmingBarPosition _timmingBarPosition = new TimmingBarPosition();
							_timmingBarPosition.x = timmingBarXList.get(timmingBarXList.size()-1).x + timmingBarOneWidth;
							_timmingBarPosition.barCount = timmingBarXList.get(timmingBarXList.size()-1).barCount + 1;
							_timmingBarPosition.barIndex = (_timmingBarPosition.barCount%4 == 0)?barCountInValue+(_timmingBarPosition.barCount/4)+1:-3;

							timmingBarXList.add(_timmingBarPosition);
						}else{
							timmingBarPaint.setColor(normalBarColor);
							if(barCount%4 == 0){//label (1, 2, 3, 4)
								timmingBarPaint.setColor(textColor);
								canvas.drawText(""+timmingBarPosition.barIndex, _x + timmingBarOneWidth * 0.1243478f, 0 + timmingBarHeight * 0.32557693f, timmingBarPaint);

								timmingBarPaint.setColor(lastBarColor);
									canvas.drawLine(_x, timmingBarHeight*lastTimmingBarStartYRate, _x, timmingBarHeight, timmingBarPaint);
							}else{
								timmingBarPaint.setColor(normalBarColor);
								canvas.drawLine(_x, timmingBarHeight*normalTimmingBarStartYRate, _x, timmingBarHeight*normalTimmingBarStartYRate + normalTimmingBarHeight, timmingBarPaint);
							}
						}
					}
				}

				/**
				 * 왼쪽 기준선 오른쪽 동선 이동
				 */
				if(metronomeCount > 0){
					// Children are drawn first so the count-in line, ring and number land on top
					// of them.
					isCounting = true;
					super.dispatchDraw(canvas);

					timmingBarPaint.setColor(rightDetectLineColor);
					timmingBarPaint.setStrokeWidth(hummingLineWidth);
					// The count-in row is the vertical center plus half the thumb width.
					float metronomeCountAreaY = getHeight()/2 + detectThumb.getWidth()/2;
					// The line runs from the scrolled x of label 1 to the right edge.
					canvas.drawLine(startXCountMiddleLine-timmingBarFlowX*TICK_START, metronomeCountAreaY, SCREEN_WIDTH, metronomeCountAreaY, timmingBarPaint);

                    timmingBarPaint.setColor(metronomeInCountColor);
                    // The fill uses metronomeOval as set on the previous frame; on the first frame
                    // it is still the empty rectangle from the constructor.
                    canvas.drawArc(metronomeOval, -90, 360, true, timmingBarPaint);

                    timmingBarPaint.setColor(metronomeCountColor);
					timmingBarPaint.setStyle (Paint.Style.STROKE);
					timmingBarPaint.setStrokeWidth(metronomeCountStrokWidth);
                    metronomeOval.set(getWidth()/2-metronomeCountHeight/2, metronomeCountAreaY-metronomeCountHeight/2,getWidth()/2+metronomeCountHeight/2, metronomeCountAreaY+metronomeCountHeight/2);
					canvas.drawArc(metronomeOval, -90, 360, false, timmingBarPaint);
					timmingBarPaint.setStyle (Paint.Style.FILL);
					timmingBarPaint.setStrokeWidth(timmingBarLineWidth);
                    timmingBarPaint.setColor(metronomeCountTextColor);
                    timmingBarPaint.setTextSize(metronomeCountTextSize);
                    canvas.drawText(""+metronomeCount, getWidth()/2-metronomeCountTextSize/4, getHeight()/2+ timmingBarHeight /2+ bpmModeDetectYValue/4, timmingBarPaint);
					timmingBarPaint.setTextSize(timmingbarTextSize);
					// The angle grows with the absolute tick; each time it passes the next slice
					// boundary the number drops by one, at most once per frame, and reaching 0
					// clears the samples so the curve starts fresh.
					metronomeCountSumAngle = metronomeCountAngle*TICK_START;
					if(metronomeCountSumAngle >= metronomeCountDividedSumAngle){
						metronomeCountDividedSumAngle += metronomeCountDividedAngle;
						metronomeCount --;
						if (metronomeCount <= 0) {
							resetHummingDetectedLine();
						}
					}
				}else if(metronomeCount == 0) {
					// Runs on the frame after the count-in ends, or on the first playing frame
					// when there is none: clears samples, starts recording, stores the start tick
					// and enables saving. Dropping to -1 keeps it from running again.
					resetHummingDetectedLine();
					JNI.startRecording();
					StateDesc.recording_state = StateDesc.ON_START;
					StateDesc.recording_tick_at_recording = (int)TICK_START;
					RecordingHummingActivity.setEnableSaveButton(true);
					metronomeCount --;
					detectingThumbY = SCREEN_HEIGHT*0.3f;
				}else{
					// The detect line runs from center to right edge at the thumb's middle: the
					// thumb top is detectingThumbY - 0.8h, so its middle is detectingThumbY -
					// 0.3h.
					isCounting = false;
					timmingBarPaint.setColor(rightDetectLineColor);
					timmingBarPaint.setStrokeWidth(hummingLineWidth);
					canvas.drawLine(SCREEN_WIDTH/2, detectingThumbY-detectThumb.getHeight()*0.8f+detectThumb.getHeight()/2, SCREEN_WIDTH, detectingThumbY-detectThumb.getHeight()*0.8f+detectThumb.getHeight()/2, timmingBarPaint);
				}

			}
		}else if(RecordingHummingActivity.RECORDING_PAUSE_FLAG) {
			// Pause freezes the ruler at PAUSE_TICK and recycles no ticks.
			long pauseTick = RecordingHummingActivity.PAUSE_TICK;
			if (prevPath != null){
				canvas.drawPath(prevPath, m_paint4line);
			}

			if(!bpmFreeModeFlag){
				timmingBarPaint.setStrokeWidth(timmingBarLineWidth);
				for(int i=0; i<timmingBarXList.size(); i++){
					TimmingBarPosition timmingBarPosition = timmingBarXList.get(i);
					int barCount = timmingBarPosition.barCount;
					float _x = timmingBarPosition.x - timmingBarFlowX*pauseTick;
					timmingBarPaint.setColor(normalBarColor);
					if(barCount%4 == 0){//label (1, 2, 3, 4)
						timmingBarPaint.setColor(textColor);
						canvas.drawText(""+timmingBarPosition.barIndex, _x + timmingBarOneWidth * 0.1243478f, 0 + timmingBarHeight * 0.32557693f, timmingBarPaint);

						timmingBarPaint.setColor(lastBarColor);
							canvas.drawLine(_x, timmingBarHeight*lastTimmingBarStartYRate, _x, timmingBarHeight, timmingBarPaint);
					}else{
						timmingBarPaint.setColor(normalBarColor);
						canvas.drawLine(_x, timmingBarHeight*normalTimmingBarStartYRate, _x, timmingBarHeight*normalTimmingBarStartYRate + normalTimmingBarHeight, timmingBarPaint);
					}
				}
			}
		}else if(RecordingHummingActivity.RECORDING_INIT_FLAG){
			if(!bpmFreeModeFlag){
				timmingBarPaint.setStrokeWidth(timmingBarLineWidth);
				for(int i=0; i<timmingBarXList.size(); i++){
					TimmingBarPosition timmingBarPosition = timmingBarXList.get(i);
					int barCount = timmingBarPosition.barCount;
					// Init uses rest positions, so the ruler starts at the center column.
					float _x = timmingBarPosition.x;
					timmingBarPaint.setColor(normalBarColor);
					if(barCount%4 == 0){//label (1, 2, 3, 4)
						timmingBarPaint.setColor(textColor);
						canvas.drawText(""+timmingBarPosition.barIndex, _x + timmingBarOneWidth * 0.1243478f, 0 + timmingBarHeight * 0.32557693f, timmingBarPaint);

						timmingBarPaint.setColor(lastBarColor);
						canvas.drawLine(timmingBarPosition.x, timmingBarHeight*lastTimmingBarStartYRate, timmingBarPosition.x, timmingBarHeight, timmingBarPaint);
					}else{
						timmingBarPaint.setColor(normalBarColor);
						canvas.drawLine(timmingBarPosition.x, timmingBarHeight*normalTimmingBarStartYRate, timmingBarPosition.x, timmingBarHeight*normalTimmingBarStartYRate + normalTimmingBarHeight, timmingBarPaint);
					}
				}
			}
		}

		// Draws children, then the detect line when not playing and a positive scale is latest,
		// then the thumb on top.
		if(!isCounting){
			/**
			 * 기준선 그리기 context
			 */		
			super.dispatchDraw(canvas);

			if(currentScale >0 && !RecordingHummingActivity.RECORDING_PLAY_FLAG){
				timmingBarPaint.setColor(rightDetectLineColor);
				timmingBarPaint.setStrokeWidth(hummingLineWidth);
				canvas.drawLine(SCREEN_WIDTH / 2, detectingThumbY - detectThumb.getHeight() * 0.8f + detectThumb.getHeight() / 2, SCREEN_WIDTH, detectingThumbY - detectThumb.getHeight() * 0.8f + detectThumb.getHeight() / 2, timmingBarPaint);
			}
	
			/** 기준 인디케이터 그리기 */
			timmingBarPaint.setStrokeWidth(hummingLineWidth);
			timmingBarPaint.setColor(textColor);
			canvas.drawBitmap(detectThumb, SCREEN_WIDTH/2 - detectThumb.getWidth()/2, detectingThumbY - detectThumb.getHeight()*0.8f, timmingBarPaint);
		}
	}
	
	/**
	 * Empties the samples and seeds one silent entry at tick 0.
	 */
	public void resetHummingDetectedLine(){
		line_record.clear();
		line_record.push(0, 0);
	}

	/**
	 * Stores one sample and moves the thumb. The pitch area view is made on the first call, sized
	 * from the current height and placed 1.4 ruler heights down; dispatchDraw reads its y.
	 */
	public void setDetectedScale(long timeStamp, float scale) {
		final int heightValue = (int) ((getHeight()-timmingBarHeight) * 0.8f);

		if(hummingDetectAreaView == null){
			hummingDetectAreaView = new View(getContext());
			LayoutParams paramSet = new LayoutParams(LayoutParams.FILL_PARENT, heightValue);
			hummingDetectAreaView.setLayoutParams(paramSet);
			addView(hummingDetectAreaView);

			hummingDetectAreaView.setY(timmingBarHeight*1.4f);
		}

		// Non-positive scales are stored as -1, which dispatchDraw treats as silence.
		line_record.push((int) timeStamp, scale > 0 ? scale : -1);
		currentScale = scale;

		if(scale > 0){
			// With heightValue 1368 the step is 31, so scale 40 gives 1368 - 31*8.5 = 1104.5, plus
			// the area's y and the mode shift.
			detectingThumbY = heightValue - heightValue / 44*(scale-31.5f) + hummingDetectAreaView.getY() + bpmModeDetectYValue;
		}else{
            // On silence the thumb stays put; only an unset position goes to 30% of screen height.
            if(detectingThumbY==-1){
                detectingThumbY = SCREEN_HEIGHT*0.3f;
            }
        }
	}
	
	/**
	 * Decodes the drawable, copies it to a mutable ARGB_8888 bitmap and scales it to a square 7.5%
	 * of screen width, 81 pixels at 1080; the stream is closed in finally and close errors are
	 * ignored.
	 */
	private Bitmap loadImageFromResource(Context ctx, int drawableid) {
		   InputStream is = ctx.getResources().openRawResource(drawableid);
		   Bitmap bitmap;
		   try {
			   Bitmap decoded = BitmapFactory.decodeStream(is);
			   Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
			   Bitmap tmp = decoded.copy(cfg, true);
			   int scaleValue = (int) (SCREEN_WIDTH*0.075f);
			   bitmap = Bitmap.createScaledBitmap(tmp, scaleValue, scaleValue, true);
			   decoded.recycle();
		   }
		   finally {
		      try {
		         is.close();
		      }
		      catch(IOException e) {
		    	  
		      }
		   }

		   return bitmap;
		}
	
	class Gfx {
		/**
		 * Only the last two points get tangents, a third of the difference of their neighbours;
		 * earlier points keep the zero tangent from PointEx, so their control points sit on them.
		 */
		public Path makePath(ArrayList<PointEx> points) {
			// 마지막 두 점의 제어점 보정값 계산
			if ( points.size() > 1 )
		    {
				for ( int j = points.size()-2; j < points.size(); j++ )
		        {
		            if (  j >= 0 )
		            {
		            	PointEx point = points.get(j);
		                if ( j == 0 )
		                {
		                	PointEx next = points.get(j+1);
		                    point.dx = ( next.x - point.x ) / 3;
		                    point.dy = ( next.y - point.y ) / 3;
		                }
		                else if ( j == points.size() -1 )
		                {
		                	PointEx prev = points.get(j-1);
		                    point.dx = ( point.x - prev.x ) / 3;
		                    point.dy = ( point.y - prev.y ) / 3;
		                }
		                else
		                {
		                	PointEx next = points.get(j+1);
		                	PointEx prev = points.get(j-1);
		                    point.dx = ( next.x - prev.x ) / 3;
		                    point.dy = ( next.y - prev.y ) / 3;
		                }
		            }
		        }
		    }
		    Path path = new Path();

		    int i = 0;
		    // The first step is (n+2) mod 3, with 0 read as 3, so stepping by 3 afterwards ends on
		    // the last point: 7 points visit 0, 3, 6; 5 visit 0, 1, 4; 6 visit 0, 2, 5.
		    int step = (points.size() + 2) % 3;
		    if ( step <= 0 )  step = 3;

		    for ( i = 0; i < points.size(); i += step )
		    {
		    	PointEx pt = points.get(i);
		        if ( 0 == i ) 
		        {
		            path.moveTo(pt.x , pt.y + bpmModeDetectYValue);
		        }
		        else
		        {
		        	// The first control point comes from the point just before pt, not from the
		        	// last one drawn; every y is shifted by bpmModeDetectYValue.
		        	PointEx ptPrev = points.get( i-1 );
		            float c1x, c1y, c2x, c2y;

		            c1x = ptPrev.x + ptPrev.dx;
		            c1y = ptPrev.y + ptPrev.dy + bpmModeDetectYValue;

		            c2x = pt.x - pt.dx;
		            c2y = pt.y - pt.dy;

		            path.cubicTo( c1x, c1y,   c2x, c2y + bpmModeDetectYValue,   pt.x, pt.y + bpmModeDetectYValue);
		            step = 3;
		        }
		    }

		    return path;
		}

		public void drawPath(Canvas c, Paint paint, ArrayList<PointEx> points)
		{
			c.drawPath(makePath(points), paint);
		}
	}
	
	/**
	 * Curve point: x and y in view pixels, dx and dy the tangent makePath uses for control points.
	 */
	class PointEx {
		float x, y;
		float dx, dy;

		public PointEx(float x, float y){
			this.x = x;
			this.y = y;
			this.dx = 0;
			this.dy = 0;
		}

		@Override
		public String toString() {
			return "("+x+", "+y+")";
		}
	}
}
