/*
 * Draws a live pitch trace for a recording session into a 720-wide offscreen bitmap, which onDraw
 * then stretches over the view. onWindowFocusChanged creates the bitmap once and starts the
 * fragment's task, and onDraw returns early until that has happened. Each frame, onDraw advances
 * the shared StateDesc recording state. During the metronome count-in it calls _onDrawForReady.
 * After that it calls _onDrawForAnalysis, which samples the detector through _process into a
 * LineRecord, wraps to a new line every two measures, and draws the current and previous lines as
 * fading rainbow paths with a dot at the pitch.
 */
package com.fensavio.analysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fensavio.main.MainActivity;
import com.fensavio.main.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AnalysisView extends View {
	/**
	 * When true, each onDraw ends by calling invalidate, so the view keeps redrawing every frame;
	 * otherwise it redraws only when something else invalidates it.
	 */
	public static boolean    DRAW_FLAG = false;
		
	/**
	 * Every drawing coordinate is in a space this wide; the bitmap is also created 720 wide, so
	 * the scale matrices built while drawing come out as 1.
	 */
	public static final int  LOGICAL_CLIENT_WIDTH = 720;                       // Compulsory
	/**
	 * Replaced in onWindowFocusChanged by the bitmap height, which keeps the view's aspect ratio;
	 * the count-in centres its circle on half of it.
	 */
	public        int        LOGICAL_CLIENT_HEIGHT = LOGICAL_CLIENT_WIDTH;     // Initialized with compulsory value, and fixed later
	
	private Typeface  m_type_face;
	private Typeface  m_type_face_bold;
	
	private Paint     m_paint4text;
	private Paint     m_paint4text_bold;
	private Paint     m_paint4dotted_divider;
	private Paint     m_paint4fill;
	private Paint     m_paint4line;
	private Paint     m_paint4alpha;
	
	private Bitmap  m_bitmap;
	private Rect    m_src_rect;
	private Rect    m_dst_rect;
	
	/**
	 * Makes the guide toast appear on the first focus change only.
	 */
	private boolean _notShowFirstInformationText = true;
	
	/**
	 * Last drawn y of the pitch dot, reused while no pitch is detected; 400 covers frames before
	 * any detection.
	 */
	float           m_pen_y = 400;
	BitmapEx        m_bitmap_shadow = new BitmapEx();
	
	/**
	 * Pitch samples since the current line started; rebuilt into m_curr_path on every analysis
	 * frame.
	 */
	LineRecord      m_line_record = new LineRecord();
	Path            m_curr_path = new Path();  // Current processing path
	/**
	 * On a line wrap this takes a copy of the finished line, which is then drawn fading out as the
	 * pen passes over it.
	 */
	Path            m_prev_path = new Path();  // Recent completed sequence
	
	public AnalysisView(Context context) {
		super(context);
		_init(context);
	}
	public AnalysisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context);
	}
	
    private
	void _init(Context context) {
		if (Status.USE_APP_FONT) {
	        m_type_face = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansCJKkr-Regular.otf");
	        m_type_face_bold = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSansCJKkr-Bold.otf");
		} else {
			m_type_face = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			m_type_face_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		}
        
    	m_paint4text = new Paint();
    	m_paint4text.setStyle(Paint.Style.FILL);
    	m_paint4text.setAntiAlias(true);
    	m_paint4text.setTypeface(m_type_face);
    	
        m_paint4text_bold = new Paint();
        m_paint4text_bold.setStyle(Paint.Style.FILL);
        m_paint4text_bold.setAntiAlias(true);
        m_paint4text_bold.setTypeface(m_type_face_bold);
		
		m_paint4dotted_divider = new Paint();
		m_paint4dotted_divider.setStyle(Paint.Style.STROKE);
		m_paint4dotted_divider.setARGB(70, 0, 0, 0);
		// Dashes are 2 units on and 6 off, drawn with a 2-unit stroke for the measure divider.
		m_paint4dotted_divider.setPathEffect(new DashPathEffect(new float[] { 2, 6 }, 0));
		m_paint4dotted_divider.setStrokeWidth(2);
		m_paint4dotted_divider.setStrokeCap(Paint.Cap.BUTT);
		
        m_paint4fill = new Paint();
        m_paint4fill.setStyle(Paint.Style.FILL);
        m_paint4fill.setAntiAlias(true);
        
        m_paint4line = new Paint();
        m_paint4line.setStyle(Paint.Style.STROKE);
		m_paint4line.setStrokeJoin(Paint.Join.ROUND);
		m_paint4line.setStrokeCap(Paint.Cap.ROUND);
		m_paint4line.setAntiAlias(true);
		m_paint4line.setStrokeWidth(8);
        	
        // Filters the bitmap when it is stretched; its alpha is rewritten on each paused frame to
        // make it blink.
        m_paint4alpha = new Paint(Paint.FILTER_BITMAP_FLAG);
        m_paint4alpha.setAntiAlias(true);
        m_paint4alpha.setAlpha(255);
        
        // Load resources
        m_bitmap_shadow.bitmap = _loadImageFromResource(context, R.raw.img_tracking_point_shadow_720);
        m_bitmap_shadow.pivot_x = m_bitmap_shadow.bitmap.getWidth()/2;
        m_bitmap_shadow.pivot_y = m_bitmap_shadow.bitmap.getHeight()/2;
	}
	
	private
	Bitmap  _loadImageFromResource(Context context, int res_id) {
		Bitmap          decoding_bitmap = null;
		Bitmap          result_bitmap = null;
		InputStream     is = context.getResources().openRawResource(res_id);
		
		try {
			decoding_bitmap = BitmapFactory.decodeStream(is);
			result_bitmap = decoding_bitmap.copy(Bitmap.Config.ARGB_8888, true);
			decoding_bitmap.recycle();
		} finally {
			try {
				is.close();
			} catch (IOException e) {}
		}
		
		return result_bitmap;
	}
	
	private
	double  _getDetectedScale() {
		int     revised_scale = -1;
		double  detected_hz_pitch = 0.0f;
        {
            double[] desc_herz = new double[5];
            int[]    desc_scale = new int[2];
            if (JNI.detect(desc_herz, desc_scale)) {
                double desc_herz_0 = desc_herz[0];
                detected_hz_pitch = desc_herz[1];
                double desc_herz_2 = desc_herz[2];
                double desc_herz_3 = desc_herz[3];
                int desc_scale_0 = desc_scale[0];
                revised_scale = desc_scale[1];
            }
        }
        return ((double)revised_scale + detected_hz_pitch/2);
	}
	
	/**
	 * Last whole beat index seen, so the click and UI tick fire once per beat; -1 forces the next
	 * beat to fire.
	 */
	private int    m_prev_sound_effect_div = -1;
	private double m_detected_scale = -1;
	/**
	 * Tick at which the current line began; -1 until the first _process call adopts the first
	 * tick.
	 */
	private int    TICK_LINE_START = -1; // Current screen's start tick
	
	private
	void  _process(final int TICK_START, boolean MUST_DO_CARRIAGE_RETURN) {
		double  detected_scale = _getDetectedScale();

		if (TICK_LINE_START < 0) {
			TICK_LINE_START = TICK_START;
		}
		
		// Both a clear and a wrap restart the record at this tick. The dummy sample has value 0,
		// so it reads as undetected and never becomes a path point. The current path is copied
		// into m_prev_path before the line start moves.
		if (Status.clear_button_pressed || MUST_DO_CARRIAGE_RETURN) {
			m_line_record.clear();
			m_line_record.push(TICK_START, 0.0f); // Inserting dummy element.

			m_prev_path.reset();
			m_prev_path.addPath(m_curr_path);
			TICK_LINE_START = TICK_START;
		}
		
		// A clear also wipes both paths, so nothing from before survives, and resets the flag so
		// it acts only once.
		if (Status.clear_button_pressed) {
			m_curr_path.reset();
			m_prev_path.reset();
			Status.clear_button_pressed = false;
		}
		
		// Undetected samples are stored as -1 so that path building can find gaps.
		m_line_record.push(TICK_START, (detected_scale > 0) ? (float)detected_scale:-1.0f);
		
		String  text = "00:00";
		
        // Ticks are treated as milliseconds: 75000 elapsed gives cen 7500, sec 15 and min 1, so
        // the label reads 01:15; minutes wrap after 59. Outside recording the label stays 00:00.
        if (StateDesc.recording_state == StateDesc.IN_START) { // recording
            final float ELAPSED_TIME = (float)(TICK_START - StateDesc.recording_tick_at_recording);
            if (ELAPSED_TIME >= 0.01f) {
				int     cen = (int)(ELAPSED_TIME/10.0f);
				int     sec = cen/100%60;
				int     min = cen/6000%60;
				int     hundredths = cen%100;
				
                text = String.format("%02d:%02d", min, sec);
            }
        }

        MainActivity.frequncyAnalaysisFragment.elaspedTime.setText(text);
		
		m_detected_scale = detected_scale;
	}
	
	public
	void  process() {
		final int TICK_START = (int) Status.getTicks();
		JNI.updateTick(TICK_START);

		// 390 logical pixels per measure, a line holds two measures
		final float DISPLAY_ACCEL_LEVEL = 390.0f*(Status.BPM/60.0f)/(Status.TIME_SIGNATURE_BEATS*1000.0f);
		
		// DISPLAY_ACCEL_LEVEL is logical pixels per tick, e.g. 390*2/4000 = 0.195 at 120 BPM in
		// 4/4, so the line wraps once it runs past two measures: 780 pixels, or 4000 ticks here.
		final boolean MUST_DO_CARRIAGE_RETURN = ((TICK_START-TICK_LINE_START)*DISPLAY_ACCEL_LEVEL > 780.0f);
		
		_process(TICK_START, MUST_DO_CARRIAGE_RETURN);
	}
	
	private
	void  _onDrawForAnalysis(Canvas canvas, final int TICK_START) {
		// The bitmap is 720 wide, so this equals the bitmap height in logical pixels.
		int NOTE_REGION_CLIENT_HEIGHT = LOGICAL_CLIENT_WIDTH*m_bitmap.getHeight()/m_bitmap.getWidth();

		int NOTE_REGION_END_Y = NOTE_REGION_CLIENT_HEIGHT;
		
		int NOTE_REGION_START_Y = 0;
		
		// 390 logical pixels per measure, a line holds two measures
		final float DISPLAY_ACCEL_LEVEL = 390.0f*(Status.BPM/60.0f)/(Status.TIME_SIGNATURE_BEATS*1000.0f);

		// Pen distance from the line start; it is reset to 0 on a clear or wrap to match the new
		// line that _process starts below.
		float PEN_X_REL = (TICK_START-TICK_LINE_START)*DISPLAY_ACCEL_LEVEL;
		
		final boolean MUST_DO_CARRIAGE_RETURN = (PEN_X_REL > 780.0f);
		
		if (Status.clear_button_pressed || MUST_DO_CARRIAGE_RETURN) {
			PEN_X_REL = 0.0f;
		}
		
		// Beat position within the current measure
		float scroll_pos = PEN_X_REL;
		// Keeps the offset within the current 390-pixel measure, then scales it to beats: with 4
		// beats, 500 pixels becomes 110, then about 1.13, which is beat 1.
		scroll_pos -= (int)scroll_pos/390*390;
		scroll_pos = scroll_pos*Status.TIME_SIGNATURE_BEATS/390.0f;
		
		{
			// Acts only when the whole beat changes; beat 0 plays effect 0 and the other beats
			// play effect 1, and only with the metronome on and a headset connected.
			if (m_prev_sound_effect_div != ((int)scroll_pos)) {
				MainActivity.frequncyAnalaysisFragment.setMetronomeTick((int)scroll_pos);

				if (Status.USE_METRONOME && Status.IS_HEADSET_CONNECTED) {
					if (scroll_pos < 1.0f) {
						SmUtils.playFx(0);
					} else {
						SmUtils.playFx(1);
					}
				}
			}
		}
		m_prev_sound_effect_div = ((int)scroll_pos);
		
		if (Status.USE_METRONOME && Status.IS_HEADSET_CONNECTED) {
			JNI.updateBeat(m_prev_sound_effect_div, Status.TIME_SIGNATURE_BEATS);
		}
		
		// Sampling runs after the beat logic but before drawing, so the path and the dot use this
		// frame's detection.
		_process(TICK_START, MUST_DO_CARRIAGE_RETURN);

		final double DETECTED_SCALE_MORE_DETAIL = m_detected_scale;
		final boolean is_detected = DETECTED_SCALE_MORE_DETAIL > 0.0d;

        Canvas note_canvas = new Canvas(m_bitmap);

        float scaling_factor;
        {
            scaling_factor = 1.0f*note_canvas.getWidth()/LOGICAL_CLIENT_WIDTH;
        }

        Matrix scale_matrix;
        {
            scale_matrix = new Matrix();
            scale_matrix.setScale(scaling_factor, scaling_factor);
        }
        note_canvas.setMatrix(scale_matrix);

		// Clears the bitmap to transparent, because each frame redraws everything.
		note_canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		{
			int start_x, start_y;
			
			start_x = start_y = 0;
			
			// Only x = 390 passes the check, so one dotted divider is drawn at 360, shifted by the
			// same -30 as the pen.
			for (int x = start_x; x < 780; x += 390) {
				if (x > 0) {
					int x1 = x - 30;
					int y1 = NOTE_REGION_START_Y;
					int x2 = x1;
					int y2 = NOTE_REGION_END_Y;
					
					note_canvas.drawLine(x1, y1, x2, y2, m_paint4dotted_divider);
				}
			}
		}
		
		final float TEMP_SNAKE_FILL_WIDTH_PART_TWO = 50.0f;
		// Samples and the pen share the offset -30 - 50, so the pen sits where the newest point of
		// the line lands.
		final float PEN_X = -30.0f + PEN_X_REL - TEMP_SNAKE_FILL_WIDTH_PART_TWO;
		
		{
			int[] COLORS = new int[]{
		            0xFFFCA3FE,
					0xFFFFF680,
					0xFF2EF0EF,
					0xFFFF1D73,
		            0xFFFCA3FE,
					0xFFFFF680,
					0xFF2EF0EF,
					0xFFFF1D73,
		            };
			// The rainbow runs top to bottom over the note region and repeats mirrored, so colour
			// depends on pitch height, not time.
			Shader gradRainbow = new LinearGradient(0, 0, 0, NOTE_REGION_CLIENT_HEIGHT, COLORS, null, Shader.TileMode.MIRROR);

			final float GRADIENT_STOP_X = PEN_X + TEMP_SNAKE_FILL_WIDTH_PART_TWO;
			final float GRADIENT_END_X = GRADIENT_STOP_X + 780.0f;
			{
    			// For the previous line the ramp is transparent at the pen and fully opaque 780
    			// pixels to its right, so the old trace fades as the pen approaches it; MULTIPLY
    			// applies the ramp's alpha to the rainbow.
    			Shader gradAlphaPrev = new LinearGradient(GRADIENT_STOP_X, 0, GRADIENT_END_X, 0, Color.argb(0, 255, 255, 255), Color.argb(255, 255, 255, 255), Shader.TileMode.CLAMP);
    			m_paint4line.setShader(new ComposeShader(gradRainbow, gradAlphaPrev, PorterDuff.Mode.MULTIPLY));
    			note_canvas.drawPath(m_prev_path, m_paint4line);
			}

			{
    			// For the current line the ramp is opaque at the pen and transparent 780 pixels
    			// behind it, so older parts fade; this shader stays on m_paint4line for the path
    			// and dot below.
    			Shader gradAlphaCurr = new LinearGradient(GRADIENT_STOP_X-780.0f, 0, GRADIENT_STOP_X, 0, Color.argb(0, 255, 255, 255), Color.argb(255, 255, 255, 255), Shader.TileMode.CLAMP);
    			m_paint4line.setShader(new ComposeShader(gradRainbow, gradAlphaCurr, PorterDuff.Mode.MULTIPLY));
			}
		}

		Path test_path;
		{
			test_path = m_curr_path;
			// test_path aliases m_curr_path, which is rebuilt from the record each frame, so a
			// wrap copies the last full line into m_prev_path.
			test_path.reset();

	        // The cursor reads samples newest to oldest.
	        m_line_record.readyToGet();
	        LineRecord.Entity entity = new LineRecord.Entity();
	        int last_valid_time = -1;
	        ArrayList<PointEx> points = new ArrayList<PointEx>();
			while (m_line_record.get(entity)) {
			    if (entity.data > 0) {
			        float x = -30.0f + (entity.time_stamp - TICK_LINE_START)*DISPLAY_ACCEL_LEVEL - TEMP_SNAKE_FILL_WIDTH_PART_TWO;
			        // 16 logical pixels per scale step up from the bottom: data 20 gives y = END_Y
			        // - 136.
			        float y = NOTE_REGION_END_Y - (16.0f*(entity.data-12.0f+.5f));
			        
			        points.add(new PointEx(x, y));

			        last_valid_time = entity.time_stamp;
			    } else {
			        if (last_valid_time >= 0) {
			            // A run of detected samples closes as a sub-path when an undetected sample
			            // lies more than 300 ticks before the last detected one, e.g. detected at
			            // 5000 and silent at 4650; shorter dropouts are bridged.
			            if (last_valid_time-entity.time_stamp > 300) {
			                last_valid_time = -1;
		                    test_path.addPath(Gfx.makePath(points));
		                    
		                    points.clear();
			            }
			        }
			    }
			    
				// Stops once a sample lies more than 780 pixels of time behind now; that sample
				// has already been added.
				if (( (TICK_START - entity.time_stamp)*DISPLAY_ACCEL_LEVEL ) > 780.0f ) {
					break;
				}
			}

            // Flushes the last run, which never met a closing gap.
            test_path.addPath(Gfx.makePath(points));
            points.clear();

            note_canvas.drawPath(test_path, m_paint4line);
		}

		// display pitch point
		float NEW_PEN_X = PEN_X;
		float new_y = m_pen_y;
		
		if (is_detected) {
			// Matches the path's height, since -(d-12)*16-8 equals -16*(d-11.5), so the dot sits
			// on the end of the line; frames with no detection keep the previous y.
			new_y = NOTE_REGION_END_Y - (((float)DETECTED_SCALE_MORE_DETAIL-12.0f)*16.0f) - 8.0f;
		}
		
		m_pen_y = new_y;
		
		// tail
		if (is_detected) {
			{
				final float RADIUS = 35.0f;
				// A translucent rainbow halo of radius 35 is shown only while a pitch is detected.
				RectF region_oval = new RectF(NEW_PEN_X-RADIUS, new_y-RADIUS, NEW_PEN_X+RADIUS, new_y+RADIUS);
			int[] COLORS = new int[]{
					0x33FCA3FE,
					0x33FFF680,
					0x332EF0EF,
					0x33FF1D73,
					0x33FCA3FE,
					0x33FFF680,
					0x332EF0EF,
					0x33FF1D73,
					};
			Shader gradRainbow = new LinearGradient(0, 0, 0, NOTE_REGION_CLIENT_HEIGHT, COLORS, null, Shader.TileMode.MIRROR);
	            m_paint4fill.setShader(gradRainbow);
	            note_canvas.drawOval(region_oval, m_paint4fill);
	            m_paint4fill.setShader(null);
			}
		}
		
		// pitch point
		{
			final float HALF_WIDTH = 11.5f;
			RectF region_oval = new RectF(NEW_PEN_X-HALF_WIDTH, new_y-HALF_WIDTH, NEW_PEN_X+HALF_WIDTH, new_y+HALF_WIDTH);
			// The shadow is centred by its pivot, one pixel lower, under a 23-pixel dot filled
			// with the current-line shader; the style is then set back to STROKE and the shader
			// cleared before the next path draw.
			note_canvas.drawBitmap(m_bitmap_shadow.bitmap, NEW_PEN_X-m_bitmap_shadow.pivot_x, new_y-m_bitmap_shadow.pivot_y + 1, null);
        	m_paint4line.setStyle(Paint.Style.FILL);
			note_canvas.drawOval(region_oval, m_paint4line);
        	m_paint4line.setStyle(Paint.Style.STROKE);
			m_paint4line.setShader(null);
		}

		// onDraw set m_dst_rect to the canvas size, so the bitmap is stretched to fill the view.
		canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, null);
	}
	
	private
	void  _onDrawForReady(Canvas canvas, float scroll_pos) {
		{
			if (m_prev_sound_effect_div != ((int)scroll_pos)) {
				MainActivity.frequncyAnalaysisFragment.setMetronomeTick((int)scroll_pos);

				if (Status.USE_METRONOME && Status.IS_HEADSET_CONNECTED) {
					if (scroll_pos < 1.0f) {
						SmUtils.playFx(0);
					} else {
						SmUtils.playFx(1);
					}
				}
			}
		}
		m_prev_sound_effect_div = ((int)scroll_pos);
		
		JNI.updateBeat(m_prev_sound_effect_div, Status.TIME_SIGNATURE_BEATS);

        Canvas note_canvas = new Canvas(m_bitmap);

        float scaling_factor;
        {
            scaling_factor = 1.0f*note_canvas.getWidth()/LOGICAL_CLIENT_WIDTH;
        }

        Matrix src_to_dst_matrix;
        {
            src_to_dst_matrix = new Matrix();
            src_to_dst_matrix.setScale(scaling_factor, scaling_factor);
        }

		note_canvas.setMatrix(src_to_dst_matrix);
		note_canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		int alpha = 255 - ((int)((scroll_pos-(int)scroll_pos)*255));
		// Counts down: with 4 beats and scroll_pos 1.3 it shows 3; past the last beat the number
		// reaches 0 and nothing is drawn.
		int display_number = Status.TIME_SIGNATURE_BEATS-(int)scroll_pos;
		
		if (display_number > 0 && alpha > 0) {
			String text = String.format("%d", display_number);

			final float CENTER_X = 360;
			final float CENTER_Y = LOGICAL_CLIENT_HEIGHT/2;
			final float RADIUS_W = 107;
			final float RADIUS_H = RADIUS_W;
			RectF rect_text_base = new RectF(CENTER_X-RADIUS_W, CENTER_Y-RADIUS_H, CENTER_X + RADIUS_W, CENTER_Y + RADIUS_H);
			
			m_paint4text_bold.setARGB(0x24, 0xf8, 0x87, 0x74);
			// The pie starts at the top and shrinks with progress: at beat 1 of 4 it sweeps 270
			// degrees.
			note_canvas.drawArc(rect_text_base, -90, 360-360*scroll_pos/Status.TIME_SIGNATURE_BEATS, true, m_paint4text_bold);

			m_paint4text_bold.setTextSize(70);
			m_paint4text_bold.setARGB(255, 210, 58, 98);
			
			Rect text_extent = new Rect();
			// Measuring "4" rather than the shown text keeps every digit in the same place; the
			// math centres that glyph box in the circle, with y as its baseline.
			m_paint4text_bold.getTextBounds("4", 0, 1, text_extent);

			float x = rect_text_base.left + (rect_text_base.width() - text_extent.width())/2;
			float y = rect_text_base.top + (rect_text_base.height() - text_extent.height())/2 + text_extent.height();

			note_canvas.drawText(text, x, y, m_paint4text_bold);
		}

		canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, null);
	}
	
	private
    void  _onDrawPaused(Canvas canvas, int tick_diff) {
		// Blinking
		int blinking_state = tick_diff%900;
		m_paint4alpha.setAlpha(255 - blinking_state*255/900);
		
        canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, m_paint4alpha);
    }
	
    @Override
	public
    void onWindowFocusChanged(boolean hasWindowFocus) {
    	if (_notShowFirstInformationText) {
			MainActivity.frequncyAnalaysisFragment.showGuideToast();
			_notShowFirstInformationText = false;
		}
    	
        if (!hasWindowFocus) {
			MainActivity.frequncyAnalaysisFragment.getTask().stop();
        } else {
            super.onWindowFocusChanged(hasWindowFocus);

            // BASE_REGION_CLIENT_WIDTH stays 0 until this block runs, so the bitmap is created
            // once.
            if (BASE_REGION_CLIENT_WIDTH == 0) {
                final int SCREEN_WIDTH = getContext().getResources().getDisplayMetrics().widthPixels;
                final int SCREEN_HEIGHT = getContext().getResources().getDisplayMetrics().heightPixels;
                Log.i("[SMGAL]", "Screen resolution is (" + String.valueOf(SCREEN_WIDTH) + " x " + String.valueOf(SCREEN_HEIGHT) + ")");

                BASE_REGION_CLIENT_WIDTH = getWidth();
                BASE_REGION_CLIENT_HEIGHT = getHeight();
                Log.i("[SMGAL]", "View size is (" + String.valueOf(BASE_REGION_CLIENT_WIDTH) + " x " + String.valueOf(BASE_REGION_CLIENT_HEIGHT) + ")");

                final int BUFFER_WIDTH = 720;
                final int BUFFER_HEIGHT;
                // The height keeps the view's aspect ratio at a width of 720: a 1080x1620 view
                // gives 1620*720/1080 = 1080; a zero-sized view falls back to
                // LOGICAL_CLIENT_HEIGHT.
                BUFFER_HEIGHT = BASE_REGION_CLIENT_WIDTH > 0 && BASE_REGION_CLIENT_HEIGHT > 0?
                                (BASE_REGION_CLIENT_HEIGHT*LOGICAL_CLIENT_WIDTH/BASE_REGION_CLIENT_WIDTH):LOGICAL_CLIENT_HEIGHT;
                Log.i("[SMGAL]", "Buffer size is (" + String.valueOf(BUFFER_WIDTH) + " x " + String.valueOf(BUFFER_HEIGHT) + ")");

                m_bitmap = Bitmap.createBitmap(BUFFER_WIDTH, BUFFER_HEIGHT, Bitmap.Config.ARGB_8888);
				LOGICAL_CLIENT_HEIGHT = LOGICAL_CLIENT_WIDTH*BUFFER_HEIGHT/BUFFER_WIDTH;
            }

			m_src_rect = new Rect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());
			m_dst_rect = new Rect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());

            invalidate();

			MainActivity.frequncyAnalaysisFragment.getTask().start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// Does nothing until onWindowFocusChanged has set the rects.
    	if (m_src_rect == null || m_dst_rect == null) return;

		m_dst_rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		
        final int TICK_START = (int) Status.getTicks();
        
        {
            // Each frame first reports the tick and a zero beat; the draw methods overwrite the
            // beat when they report one.
            JNI.updateTick(TICK_START);
            JNI.updateBeat(0, 0);
            
            // The loop lets IN_READY move to ON_START and re-enter the first switch in the same frame.
            $_STATE_SWITCH:
            while (true) {
            	// ON_READY starts a session and enters IN_READY; with the metronome on, it leaves
            	// this switch and the second one draws the count-in, otherwise it falls into
            	// ON_START.
            	switch (StateDesc.recording_state) {
				case StateDesc.ON_READY: { // start of recording requested
					Status.clear_button_pressed = true;
					StateDesc.recording_tick_at_beginning = TICK_START;
					StateDesc.recording_tick_at_recording = 0;
					StateDesc.recording_state = StateDesc.IN_READY;
					
	            	m_prev_sound_effect_div = -1;
	            	
	            	MainActivity.frequncyAnalaysisFragment.resetMetronomeTick();
	            	
					MainActivity.frequncyAnalaysisFragment.setRecordingStartStop(true);
					
					if (Status.USE_METRONOME) {
						break;
					}

				} // fall down because of no metronome's UI

				// Without a metronome, ON_READY falls through here and recording starts
				// immediately.
				case StateDesc.ON_START: { // count-in finished
					MainActivity.frequncyAnalaysisFragment.imageViewRecordingStop.setEnabled(true);

					StateDesc.recording_tick_at_recording = TICK_START;
					StateDesc.recording_state = StateDesc.IN_START;

	            	m_prev_sound_effect_div = -1;
	            	
	            	MainActivity.frequncyAnalaysisFragment.resetMetronomeTick();
					
					break;
				}
					
                // ON_STOP zeroes the beginning tick, so the blink phase comes from the raw tick;
                // it then draws the paused frame and leaves the loop.
                case StateDesc.ON_STOP: { // paused
                	Status.clear_button_pressed = true;
                	
					StateDesc.recording_tick_at_beginning = 0;
					StateDesc.recording_tick_at_recording = 0;
				
					_onDrawPaused(canvas, TICK_START - StateDesc.recording_tick_at_beginning);
					
					MainActivity.frequncyAnalaysisFragment.setRecordingStartStop(false);

				} break $_STATE_SWITCH;

            	}
            	
            	switch (StateDesc.recording_state) {
                case StateDesc.IN_READY: // metronome count-in
                	// One measure in ticks: 60000*4/120 = 2000 for 4 beats at 120 BPM. After it,
                	// ON_START sends the loop back to the first switch, which sets IN_START, so
                	// analysis is drawn in this same frame.
                	int measure_time = 60000*Status.TIME_SIGNATURE_BEATS/Status.BPM;
                	int elapsed_time = TICK_START - StateDesc.recording_tick_at_beginning;
                	if (elapsed_time > measure_time) {
                		StateDesc.recording_state = StateDesc.ON_START;
                		continue $_STATE_SWITCH;
                	}
					// Passes elapsed beats: 1000 of 2000 ticks with 4 beats gives 2.0.
					_onDrawForReady(canvas, Status.TIME_SIGNATURE_BEATS*(((float)elapsed_time/measure_time)));
					break;
    					
                case StateDesc.IN_FREE:
                case StateDesc.IN_START:  {
                	_onDrawForAnalysis(canvas, TICK_START);
                	break;
            	}
            	
            	} // End of switch
            	
            	// Only the end of the count-in repeats the loop; every other path leaves here.
            	break $_STATE_SWITCH;
            } // End of while loop

        }

        if (DRAW_FLAG) {
            invalidate();
        }
    }
    
    /**
     * 0 means the bitmap has not been created yet.
     */
    int BASE_REGION_CLIENT_WIDTH = 0;
    /**
     * Fields initialize in order, so this starts at 0*450/330 = 0.
     */
    int BASE_REGION_CLIENT_HEIGHT = (BASE_REGION_CLIENT_WIDTH*450/330);
}
