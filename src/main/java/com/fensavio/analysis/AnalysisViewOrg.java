/*
 * Renders a live pitch-tracking display for recording. It draws into an off-screen ARGB bitmap 720
 * logical units wide and then stretches that bitmap onto the view canvas. onDraw reads a tick from
 * Status and passes it to JNI, then steps StateDesc.recording_state through its ready, count-in,
 * start and stop transitions. Each frame goes to a count-down renderer, one of two analysis
 * renderers (scrolling bars or a sweeping traced curve), or a fading paused frame. Both analysis
 * renderers append each frame's detection result to the shared History arrays and redraw from
 * them, and every renderer shares m_prev_sound_effect_div so each beat is announced once. The
 * bitmap and source rect exist only after the first window-focus gain, and frames repeat only
 * while DRAW_FLAG is set.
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
import java.util.Arrays;

public class AnalysisViewOrg extends View {
    /**
     * onDraw ends with invalidate() only while this is true, so it keeps the frame loop running;
     * when false, a frame is drawn only on an outside invalidation.
     */
    public static boolean DRAW_FLAG = false;
    public static final int LOGICAL_CLIENT_WIDTH = 720;
    /**
     * Starts at 720 and is recomputed on the first focus gain from the view's aspect ratio. The
     * count-down renderer uses it to find the vertical centre.
     */
    public int LOGICAL_CLIENT_HEIGHT = 720;
    /**
     * Off-screen buffer that every renderer draws into before blitting. It is created once in
     * onWindowFocusChanged, with width 720 and height matching the view's aspect.
     */
    private Bitmap m_bitmap;
    /**
     * Covers the whole buffer. It stays null until the first focus gain, and onDraw returns early
     * while it is null.
     */
    private Rect m_src_rect;
    /**
     * Built lazily by _prepareOnDraw on the first frame and reused afterwards.
     */
    private Rect m_dst_rect;
    private Typeface m_type_face;
    private Typeface m_type_face_bold;
    private Paint m_paint4text;
    private Paint m_paint4text_bold;
    private Paint m_paint4dotted_divider;
    private Bitmap m_bitmap_bg;

    /**
     * An image plus the point inside it that should sit on a target position; drawing at target
     * minus pivot aligns that point, as done for the light-point shadow.
     */
    class BitmapEx {
        Bitmap bitmap;
        float pivot_x, pivot_y;
    }

    class LightPoint {
        BitmapEx bitmap_shadow = new BitmapEx();
    }

    /**
     * Indicator state carried between frames. The bar renderer uses alpha and latest_tick to fade
     * the pen out after detection stops, and the curve renderer reuses y as the indicator height
     * when nothing is detected.
     */
    class PenPoint {
        Matrix rotation_matrix = new Matrix();
        BitmapEx bitmap_pen = new BitmapEx();
        BitmapEx bitmap_body = new BitmapEx();
        BitmapEx bitmap_shadow1 = new BitmapEx();
        BitmapEx bitmap_shadow2 = new BitmapEx();

        float x = 0.0f;
        /**
         * Indicator height in curve mode until the first detection moves it.
         */
        float y = 400.0f;
        float angle = 0.0f;
        float angular_accel = 0.0f;
        int alpha = 0;
        int latest_tick = 0;
    }

    PenPoint m_pen_point = new PenPoint();
    LightPoint m_light_point = new LightPoint();

    /**
     * Parallel tick/value arrays with room for 2880 entries. The write head starts at 1440 and
     * grows; when it reaches 2880, the newer half is copied into the first half and the head
     * returns to 1440. At least 1440 older entries therefore always sit below the head, and the
     * renderers scan backwards from head-1.
     */
    class History {
        final static int HEAD_INIT = 720 * 2;
        int[] history_time = new int[720 * 4];
        float[] history_data = new float[720 * 4];
        int history_head= HEAD_INIT;
        /**
         * The curve renderer flips ix_active_path on each sweep wrap, so the finished sweep stays
         * drawable in the other Path while the new one grows.
         */
        Path[] path = { new Path(), new Path() };
        int ix_active_path = 0;

        /**
         * Zeroes both arrays so that unwritten slots read as tick 0 and value 0. The paths and
         * ix_active_path are left untouched.
         */
        void clear() {
                Arrays.fill(history_time, 0);
                Arrays.fill(history_data, 0.0f);

                history_head= HEAD_INIT;
        }
    };

    History m_history = new History();

    /**
     * Zero means the view has not been measured yet. The first focus gain overwrites both this and
     * the height with the real view size.
     */
    int BASE_REGION_CLIENT_WIDTH = 0;
    int BASE_REGION_CLIENT_HEIGHT = BASE_REGION_CLIENT_WIDTH * 450 / 330;

    private boolean notShowFirstInformationText = true;
    /**
     * Integer beat index announced last. -1 differs from every real beat, so the next frame always
     * announces its beat; it is reset whenever counting restarts.
     */
    private int m_prev_sound_effect_div = -1;

    public AnalysisViewOrg(Context context) {
        super(context);
        _initAnalysis(context);
    }

    public AnalysisViewOrg(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initAnalysis(context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        // Shown on the first focus change of either kind, and at most once per view instance.
        if(notShowFirstInformationText) {
            MainActivity.frequncyAnalaysisFragment.showGuideToast();

            notShowFirstInformationText = false;
        }
        if( hasWindowFocus ) {
            super.onWindowFocusChanged(hasWindowFocus);

            // Sizing happens only once; later focus gains reuse the same buffer.
            if( BASE_REGION_CLIENT_WIDTH == 0 ) {
                final int SCREEN_WIDTH = getContext().getResources().getDisplayMetrics().widthPixels;
                final int SCREEN_HEIGHT = getContext().getResources().getDisplayMetrics().heightPixels;
                Log.i("[SMGAL]", "Screen resolution is (" + String.valueOf(SCREEN_WIDTH) +
                        " x " + String.valueOf(SCREEN_HEIGHT) + ")");

                BASE_REGION_CLIENT_WIDTH = getWidth();
                BASE_REGION_CLIENT_HEIGHT = getHeight();

                Log.i("[SMGAL]", "View size is (" + String.valueOf(BASE_REGION_CLIENT_WIDTH) +
                        " x " + String.valueOf(BASE_REGION_CLIENT_HEIGHT) + ")");

                final int BUFFER_WIDTH = LOGICAL_CLIENT_WIDTH;
                // Keeps the view's aspect at width 720, using integer division. Example: a
                // 1080x1920 view gives 720 * 1920 / 1080 = 1280.
                final int BUFFER_HEIGHT = BUFFER_WIDTH * BASE_REGION_CLIENT_HEIGHT / BASE_REGION_CLIENT_WIDTH;

                Log.i("[SMGAL]", "Buffer size is (" + String.valueOf(BUFFER_WIDTH) +
                        " x " + String.valueOf(BUFFER_HEIGHT) + ")");

                m_bitmap = Bitmap.createBitmap(BUFFER_WIDTH, BUFFER_HEIGHT, Bitmap.Config.ARGB_8888);

                // With the buffer width also 720, this equals BUFFER_HEIGHT, e.g. 1280.
                LOGICAL_CLIENT_HEIGHT = LOGICAL_CLIENT_WIDTH * BUFFER_HEIGHT / BUFFER_WIDTH;
            }

            // Depends on m_bitmap having been created by the first-gain branch above.
            m_src_rect = new Rect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());

            invalidate();
        }
    }
    /**
     * Called from both constructors, so paints, typefaces and images are ready before any draw.
     */
    private void _initAnalysis(Context context) {
        // Status.USE_APP_FONT chooses between the bundled font assets and the system sans-serif.
        if(Status.USE_APP_FONT) {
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

        // Used for the measure dividers in curve mode: 2 px dashes with 6 px gaps, in translucent
        // black.
        m_paint4dotted_divider = new Paint();
        m_paint4dotted_divider.setStyle(Paint.Style.STROKE);
        m_paint4dotted_divider.setARGB(70, 0, 0, 0);
        m_paint4dotted_divider.setPathEffect( new DashPathEffect(new float[] { 2, 6 }, 0) );
        m_paint4dotted_divider.setStrokeWidth(2.0f);
        m_paint4dotted_divider.setStrokeCap(Paint.Cap.BUTT);

        // Drawn as the per-frame backdrop in bar mode only.
        m_bitmap_bg = _loadImageFromResource(context, R.raw.background);

        // Each pivot is a fixed pixel offset that belongs to its image.
        m_pen_point.bitmap_pen.bitmap = _loadImageFromResource(context, R.raw.img_indicator);
        m_pen_point.bitmap_pen.pivot_x = 0;
        m_pen_point.bitmap_pen.pivot_y = (float)89;
        m_pen_point.bitmap_body.bitmap = _loadImageFromResource(context, R.raw.indicator_body_6_212);
        m_pen_point.bitmap_body.pivot_x = (float)6;
        m_pen_point.bitmap_body.pivot_y = (float)212;
        m_pen_point.bitmap_shadow1.bitmap = _loadImageFromResource(context, R.raw.indicator_shadow1_4_45);
        m_pen_point.bitmap_shadow1.pivot_x = (float)4;
        m_pen_point.bitmap_shadow1.pivot_y = (float)45;
        m_pen_point.bitmap_shadow2.bitmap = _loadImageFromResource(context, R.raw.indicator_shadow2_5_46);
        m_pen_point.bitmap_shadow2.pivot_x = (float)5;
        m_pen_point.bitmap_shadow2.pivot_y = (float)46;

        m_light_point.bitmap_shadow.bitmap = _loadImageFromResource(context, R.raw.img_tracking_point_shadow_720);
        // Integer halves of the size, so drawing at a point minus the pivot centres the shadow on
        // that point.
        m_light_point.bitmap_shadow.pivot_x = m_light_point.bitmap_shadow.bitmap.getWidth() / 2;
        m_light_point.bitmap_shadow.pivot_y = m_light_point.bitmap_shadow.bitmap.getHeight() / 2;
    }

    private String getString(int appName) {
        return null;
    }

    /**
     * Decodes a raw resource into a new ARGB_8888 mutable copy and recycles the decoded original.
     * The stream is closed in finally, and any close failure is ignored.
     */
    private Bitmap _loadImageFromResource(Context context, int res_id) {
        InputStream is = context.getResources().openRawResource(res_id);
        Bitmap result_bitmap = null;
        try {
            Bitmap decoding_bitmap = BitmapFactory.decodeStream(is);
            result_bitmap = decoding_bitmap.copy(Bitmap.Config.ARGB_8888, true);
            decoding_bitmap.recycle();
        } finally {
            try { is.close(); } catch (IOException e) { }
        }
        return result_bitmap;
    }

    /**
     * Sets out_paint to a fixed RGB of (34, 221, 194) with the given alpha clamped into 0..255;
     * e.g. -5 becomes 0 and 300 becomes 255.
     */
    private void _setNoteColor(int note, Paint out_paint, int alpha) {
        final int[] note_colors = {
                0xFE4C4C,	// C
                0xFEA54C,	// C# or Db
                0xFEFE4C,	// D
                0xA5FE4C,	// D# or Eb
                0x4CFE4C,	// E
                0x4CFEA5,	// F
                0x4CFEFE,	// F# or Gb
                0x4CA5FE,	// G
                0x4C4CFE,	// G# or Ab
                0xA54CFE,	// A
                0xFE4CFE,	// A# or Bb
                0xFE4CA5	// B
        };

        // For non-negative notes this stays within the 12-entry table; the only caller passes a
        // positive scale mod 12.
        final int REAL_NOTE = note % 12;
        final int REAL_COLOR = note_colors[REAL_NOTE];

        if( alpha < 0 )
            alpha = 0;

        out_paint.setARGB(Math.min(alpha, 255), 34, 221, 194);
    }

    /**
     * Runs only while m_dst_rect is null, so a later change in canvas size does not rebuild it.
     */
    private void _prepareOnDraw(Canvas canvas) {
        if( m_dst_rect == null ) {
            final int canvas_width = canvas.getWidth();
            final int canvas_height = canvas.getHeight();
            // Compares aspect ratios by cross-multiplying instead of dividing. Example: a 720x1280
            // source on a 1080x1800 canvas gives 1,296,000 against 1,382,400, so the else branch
            // fits the height: width 720*1800/1280 = 1012, x = 34.
            if( m_src_rect.width() * canvas_height > m_src_rect.height() * canvas_width ) {
                final int dst_width = canvas_width;
                final int dst_height = m_src_rect.height() * canvas_width / m_src_rect.width();
                final int dst_x = (canvas_width - dst_width) / 2;
                final int dst_y = (canvas_height - dst_height) / 2;
                m_dst_rect = new Rect(dst_x, dst_y, dst_x + dst_width, dst_y + dst_height);
            } else {
                final int dst_width = m_src_rect.width() * canvas_height / m_src_rect.height();
                final int dst_height = canvas_height;
                final int dst_x = (canvas_width - dst_width) / 2;
                final int dst_y = (canvas_height - dst_height) / 2;
                m_dst_rect = new Rect(dst_x, dst_y, dst_x + dst_width, dst_y + dst_height);
            }

            // The buffer is stretched over the whole canvas
            m_dst_rect = new Rect(0, 0, canvas_width, canvas_height);
        }
    }

    /**
     * Tick at which the current curve sweep began; -1 until the first curve frame sets it.
     */
    int TICK_LINE_START = -1;
    private void _onDrawForAnalysis_Bar(Canvas canvas, final int TICK_START) {
        // Seeds the emptied history with the current tick so the backward scan has a timed entry.
        if( Status.clear_button_pressed ) {
            m_history.clear();
            m_history.history_time[m_history.history_head++] = TICK_START;

            Status.clear_button_pressed = false;
        }

        final int LAST_BUFFER_END = 0;
        double[] desc_herz = new double[5];
        int[] desc_scale = new int[2];
        // Fills both arrays and reports whether a detection exists; this renderer reads only index
        // 1 of each.
        final boolean is_detected = JNI.detect(desc_herz, desc_scale);
        // Pixels per tick, chosen so that one measure spans 667 px with ticks counted 60000 per
        // minute as in onDraw. Example: BPM 120 in 4 beats gives 667 * 2 / 4000 = 0.3335.
        final float DISPLAY_ACCEL_LEVEL = 667 * (Status.BPM / 60.0f) / (Status.TIME_SIGNATURE_BEATS * 1000.0f);
        final int NOTE_REGION_CLIENT_WIDTH = BASE_REGION_CLIENT_WIDTH + LAST_BUFFER_END;
        final int NOTE_REGION_CLIENT_HEIGHT = BASE_REGION_CLIENT_HEIGHT + LAST_BUFFER_END;
        final int COLOR_WHITE = Color.argb(0xFF, 0xEC, 0xEC, 0xEC);
        final int COLOR_DARK_GRAY = Color.argb(0xFF, 0x5D, 0x5D, 0x5D);
        final int COLOR_ORANGE = Color.argb(0xFF, 0xFF, 0x92, 0x00);
        final int note_shift = 12;

        Paint paint4fill = new Paint();
        paint4fill.setStyle(Paint.Style.FILL);
        paint4fill.setAntiAlias(true);

        Paint paint4line = new Paint();
        paint4line.setStyle(Paint.Style.STROKE);
        paint4line.setStrokeJoin(Paint.Join.ROUND);
        paint4line.setStrokeCap(Paint.Cap.ROUND);
        paint4line.setAntiAlias(true);
        paint4line.setStrokeWidth( 1 );

        Canvas note_canvas = new Canvas(m_bitmap);
        // Maps view-pixel coordinates onto the 720-wide buffer, e.g. 720 / 1080 = 0.667, so this
        // renderer works in view pixels.
        float scaling_factor = 1.0f * note_canvas.getWidth() / BASE_REGION_CLIENT_WIDTH;
        Matrix scale_matrix = new Matrix();
        scale_matrix.setScale(scaling_factor, scaling_factor);
        note_canvas.setMatrix(scale_matrix);
        // Painting the background each frame erases the previous frame.
        note_canvas.drawBitmap(m_bitmap_bg, 0, 0, null);

        // Draw the backoround persistent metronome ticks;;;
        int x, y1, y2;

        paint4line.setARGB(192, 192, 192, 228);
        // Pixels scrolled since recording began, rounded by the +0.5.
        int scroll_offset = (int)( (TICK_START - StateDesc.recording_tick_at_recording) * DISPLAY_ACCEL_LEVEL + 0.5f );
        // Example: a scroll of 1000 gives 1000 - 2*667 = -334, so lines fall at 333, 1000 and so
        // on, with the negative one skipped.
        int start_x = scroll_offset - ((scroll_offset / 667) + 1) * 667;	// The positive `+ 1' is rendering margine;;;
        for( x = start_x; x < NOTE_REGION_CLIENT_WIDTH; x += 667 ) {
            if( x >= 0 ) {
                y1 = 0 + LAST_BUFFER_END;
                y2 = NOTE_REGION_CLIENT_HEIGHT;
                note_canvas.drawLine(x + 0, y1, x + 0, y2, paint4line);
            }
        }

        // Draw the scale backlights;;;
        final int detected_scale = desc_scale[1];
        final double detected_hz_pitch = desc_herz[1];
        // Compacts History once the head reaches 2880 and keeps the newest 1440 entries; the curve
        // renderer does the same.
        if( m_history.history_head >= History.HEAD_INIT * 2 ) {
            System.arraycopy(m_history.history_time, History.HEAD_INIT, m_history.history_time, 0, History.HEAD_INIT);
            System.arraycopy(m_history.history_data, History.HEAD_INIT, m_history.history_data, 0, History.HEAD_INIT);
            m_history.history_head = History.HEAD_INIT;
        }
        m_history.history_time[m_history.history_head] = TICK_START;
        // A failed detection is stored as -1, which the scan below turns into 0: (int)(-1 +
        // 0.4999) truncates to 0, and 0 means no bar.
        m_history.history_data[m_history.history_head] = is_detected ?
        detected_scale + (float)(detected_hz_pitch / 2.0f) : -1;
        m_history.history_head++;

        int is_start = 0;
        int prev_scale = 0;
        float prev_x = 0, prev_y1 = 0, prev_y2 = 0;
        // Walks back from the newest entry. is_start counts the length of the open run, and a run
        // ends at the first entry whose rounded value differs.
        for( int i = m_history.history_head - 1; ; i-- ) {
            // Rounds positive values to the nearest integer, e.g. 14.6 gives 15 and 14.4 gives 14.
            final int curr_scale = (int)(m_history.history_data[i] + 0.4999f);

            if( is_start > 0 ) {
                if( curr_scale > 0 && curr_scale == prev_scale ) {
                    is_start++;
                } else {
                    // Zeroed slots carry tick 0, so a run that reaches them is not closed with a
                    // bar.
                    if( m_history.history_time[i] > 0 )
                        note_canvas.drawRect(prev_x, prev_y1, 95 + (TICK_START - m_history.history_time[i]) * DISPLAY_ACCEL_LEVEL, prev_y2, paint4fill);

                    is_start = 0;

                    // Revisit this entry to start the next bar
                    if( curr_scale > 0 && curr_scale != prev_scale ) {
                        // Together with the loop's i--, this reads the same entry again so it
                        // opens the next bar. A value of 0 is not revisited.
                        ++i;
                    }
                }
            } else {
                if( curr_scale > 0 ) {
                    prev_scale = curr_scale;
                    // x grows with age, from 95 for the newest entry, so older history lies
                    // further right.
                    prev_x = 95 + (TICK_START - m_history.history_time[i]) * DISPLAY_ACCEL_LEVEL;
                    // Each semitone is a 32 px row, and scale 12 fills the bottom row. Example:
                    // height 1920 and scale 15 give y2 = 1824 and y1 = 1792.
                    prev_y2 = NOTE_REGION_CLIENT_HEIGHT - (curr_scale - note_shift) * 32;
                    prev_y1 = prev_y2 - 32;
                    _setNoteColor(curr_scale % 12, paint4fill, 0xA8);
                    is_start = 1;
                }
            }

            // Termination condition;;;
            if( i > 0 && (is_start > 0 || (TICK_START - m_history.history_time[i]) * DISPLAY_ACCEL_LEVEL <= NOTE_REGION_CLIENT_WIDTH) ) {
                // While a run is open the scan continues past the visible width so the bar still
                // closes. The scan always stops at index 0.
                continue;
            }

            break;
        }

        // Draw an indicator;;;
        if( is_detected ) {
            // Centres the pen on the rounded semitone row: 16 is half a row, and half the bitmap
            // height is subtracted next.
            m_pen_point.x = 0;
            m_pen_point.y = NOTE_REGION_CLIENT_HEIGHT - ((int)(detected_scale + (detected_hz_pitch / 2.0 + 0.4999)) - note_shift) * 32 - 16;
            m_pen_point.y -= m_pen_point.bitmap_pen.bitmap.getHeight() / 2;
            m_pen_point.alpha = 0xFF;
            m_pen_point.latest_tick = TICK_START;
            note_canvas.drawBitmap(m_pen_point.bitmap_pen.bitmap, m_pen_point.x, m_pen_point.y, null);
        } else if( m_pen_point.alpha > 0 ) {
            // Fades by 0.5 per tick after the last detection, reaching 0 after about 510 ticks;
            // e.g. 200 ticks later gives 255 - 100 = 155.
            m_pen_point.alpha = 0xFF - (TICK_START - m_pen_point.latest_tick) * 500 / 1000;
            if( m_pen_point.alpha > 0 ) {
                paint4fill.setAlpha(m_pen_point.alpha);
                note_canvas.drawBitmap(m_pen_point.bitmap_pen.bitmap, m_pen_point.x, m_pen_point.y, paint4fill);
            }
        }

        // Draw a metronome ticks and elapsed time;;;
        float fticks = (TICK_START - StateDesc.recording_tick_at_recording) * DISPLAY_ACCEL_LEVEL;
        // Reduces to the position within the current 667 px measure and then scales it to beats.
        // Example: 1500 px gives 166, times 4 / 667 = 0.995, which is beat 0.
        fticks -= (int)fticks / 667 * 667;
        fticks = fticks * Status.TIME_SIGNATURE_BEATS / 667;

        // Fires only when the integer beat changes. Beat 0 gets sound 0 and the others sound 1,
        // and only with the metronome on and a headset connected.
        if( m_prev_sound_effect_div != (int)fticks ) {
            MainActivity.frequncyAnalaysisFragment.setMetronomeTick((int) fticks);

            if(Status.USE_METRONOME && Status.IS_HEADSET_CONNECTED ) {
                if( fticks < 1 )
                    JNI.startSound(0);	// Loud;;;
                else
                    JNI.startSound(1);	// Soft;;;
            }

        }
        m_prev_sound_effect_div = (int)fticks;

        String elapsed_time_text = "00:00";
        // Ticks / 10 gives hundredths. Example: 125000 ticks gives 12500, which is 2 min 5 s and
        // prints as "02:05". Minutes wrap at 60.
        if( StateDesc.recording_state == StateDesc.IN_START ) {
            float elapsed_time = TICK_START - StateDesc.recording_tick_at_recording;
            if( elapsed_time >= 0.01f ) {
                int cen = (int)(elapsed_time / 10);
                int sec = (cen / 100) % 60;
                int min = (cen / 6000) % 60;
                cen = cen % 100;
                elapsed_time_text = String.format("%02d:%02d", min, sec);
            }
        }
        MainActivity.frequncyAnalaysisFragment.elaspedTime.setText(elapsed_time_text);

        // Moves the destination to the top edge while keeping its height.
        m_dst_rect.bottom -= m_dst_rect.top;
        m_dst_rect.top= 0;

        canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, null);
    }
    /**
     * Curve mode. A pen sweeps right at 390 px per measure and leaves a gradient trace built from
     * History. Past 780 px it wraps to the left, and the finished sweep fades out ahead of the new
     * pen.
     */
    private void _onDrawForAnalysis(Canvas canvas, final int TICK_START) {
        // The first curve frame becomes the sweep origin.
        if( TICK_LINE_START < 0 )
            TICK_LINE_START = TICK_START;

        final int LAST_BUFFER_END = 0;
        final int NOTE_REGION_CLIENT_WIDTH = LOGICAL_CLIENT_WIDTH + LAST_BUFFER_END;
        // Buffer height in logical units, e.g. 1280 for a 720x1280 buffer.
        final int NOTE_REGION_CLIENT_HEIGHT = m_bitmap.getHeight() * LOGICAL_CLIENT_WIDTH / m_bitmap.getWidth() + LAST_BUFFER_END;
        // One measure spans 390 px. Example: BPM 120 in 4 beats gives 390 * 2 / 4000 = 0.195 px
        // per tick.
        final float DISPLAY_ACCEL_LEVEL = 390 * (Status.BPM / 60.0f) / (Status.TIME_SIGNATURE_BEATS * 1000.0f);
        final int note_shift = 12;

        float PEN_X_REL = (TICK_START - TICK_LINE_START) * DISPLAY_ACCEL_LEVEL;
        // The wrap point is 780 px; at 0.195 px per tick that is 4000 ticks, or two measures.
        boolean MUST_DO_CARRIAGE_RETURN = (PEN_X_REL > LOGICAL_CLIENT_WIDTH + 60) ? true : false;
        // A wrap or a clear restarts the history and the sweep and swaps which Path is active.
        if( Status.clear_button_pressed || MUST_DO_CARRIAGE_RETURN ) {
            m_history.clear();
            m_history.history_time[m_history.history_head++] = TICK_START;

            m_history.ix_active_path = 1- m_history.ix_active_path;
            TICK_LINE_START = TICK_START;
            PEN_X_REL = 0;
        }

        // A clear also wipes both paths and returns to path 0, undoing the swap above.
        if( Status.clear_button_pressed ) {
            m_history.path[0].reset();
            m_history.path[1].reset();
            m_history.ix_active_path = 0;

            Status.clear_button_pressed = false;
        }

        double detected_hz_pitch = 0;
        int detected_scale = -1;
        double[] desc_herz = new double[5];
        int[] desc_scale = new int[2];
        final boolean is_detected = JNI.detect(desc_herz, desc_scale);
        // Without a detection the scale stays -1 and the pitch 0.
        if (is_detected) {
            double detected_hz_frequency = desc_herz[0];
            detected_hz_pitch = desc_herz[1];
            double detected_hz_peak_val = desc_herz[2];
            double accurated_hz_period = desc_herz[3];
            int detected_scale_mother = desc_scale[0];
            detected_scale = desc_scale[1];
        }

        if( m_history.history_head >= History.HEAD_INIT * 2 ) {
            System.arraycopy(m_history.history_time, History.HEAD_INIT, m_history.history_time, 0, History.HEAD_INIT);
            System.arraycopy(m_history.history_data, History.HEAD_INIT, m_history.history_data, 0, History.HEAD_INIT);
            m_history.history_head = History.HEAD_INIT;
        }
        // Stores the scale plus half the pitch value, or -1 when nothing is detected. The trace
        // treats values below 12 as gaps.
        final double DETECTED_SCALE_MORE_DETAIL = detected_scale + detected_hz_pitch / 2;
        m_history.history_time[m_history.history_head] = TICK_START;
        m_history.history_data[m_history.history_head] = is_detected ? (float)DETECTED_SCALE_MORE_DETAIL : -1;
        m_history.history_head++;

        Paint paint4fill = new Paint();
        paint4fill.setStyle(Paint.Style.FILL);
        paint4fill.setAntiAlias(true);

        Paint paint4line = new Paint();
        paint4line.setStyle(Paint.Style.STROKE);
        paint4line.setStrokeJoin(Paint.Join.ROUND);
        paint4line.setStrokeCap(Paint.Cap.ROUND);
        paint4line.setAntiAlias(true);
        paint4line.setStrokeWidth( 1 );

        Canvas note_canvas = new Canvas(m_bitmap);
        float scaling_factor = 1.0f * note_canvas.getWidth() / LOGICAL_CLIENT_WIDTH;
        Matrix scale_matrix = new Matrix();
        scale_matrix.setScale(scaling_factor, scaling_factor);
        note_canvas.setMatrix(scale_matrix);
        // The buffer is cleared to transparent every frame, so only this frame's drawing remains.
        note_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw the measure dividers;;;
        int x, y1, y2;

        int start_x = 0;
        // With width 720 the loop visits 0 and 390. 0 is skipped, so one divider is drawn at 360.
        for( x = start_x; x < NOTE_REGION_CLIENT_WIDTH + 60; x += 390 ) {
            if( x > 0 ) {
                y1 = 0 + LAST_BUFFER_END;
                y2 = NOTE_REGION_CLIENT_HEIGHT;
                note_canvas.drawLine(x + 0 - 30, y1, x + 0 - 30, y2, m_paint4dotted_divider);
            }
        }

        // Uses the same -80 offset as the trace points, so the pen sits at the trace's newest end.
        final float PEN_X = -30 + PEN_X_REL - 50;
        paint4line.setStrokeWidth(8);

        final float gradient_stop_x = PEN_X + 50;
        final int COLOR_PALETTE[] = { 0xFFFFEA75, 0xFFF3595B, 0xFFD95486, 0xFF6C48C8,
                0xFFFFEA75, 0xFFF3595B, 0xFFD95486, 0xFF6C48C8,
        };
        // Colour depends only on height: the 8 stops span the region and mirror beyond it.
        final Shader shader4color = new LinearGradient(0, 0, 0, NOTE_REGION_CLIENT_HEIGHT, COLOR_PALETTE, null, Shader.TileMode.MIRROR);
        // Transparent 50 px ahead of the pen and opaque 780 px further right, so the old sweep
        // disappears where the new pen has passed.
        final Shader shader4alpha_prev = new LinearGradient(gradient_stop_x, 0, gradient_stop_x + LOGICAL_CLIENT_WIDTH + 60, 0, Color.argb(0, 255, 255, 255), Color.argb(255, 255, 255, 255), Shader.TileMode.CLAMP);
        // Opaque 50 px ahead of the pen and fading to transparent 780 px behind it, so the current
        // trace's tail fades out.
        final Shader shader4alpha_curr = new LinearGradient(gradient_stop_x - (LOGICAL_CLIENT_WIDTH + 60), 0, gradient_stop_x, 0, Color.argb(0, 255, 255, 255), Color.argb(255, 255, 255, 255), Shader.TileMode.CLAMP);
        Path path;

        // Draw the previous trace line;;;
        path = m_history.path[1 - m_history.ix_active_path];

        // MULTIPLY scales the palette colour by the mask's alpha.
        final Shader shader = new ComposeShader(shader4color, shader4alpha_prev, PorterDuff.Mode.MULTIPLY);
        paint4line.setShader(shader);
        note_canvas.drawPath(path, paint4line);
        paint4line.setShader(null);

        // Draw the current trace line;;;
        final Shader shader2 = new ComposeShader(shader4color, shader4alpha_curr, PorterDuff.Mode.MULTIPLY);
        paint4line.setShader(shader2);
        path = m_history.path[m_history.ix_active_path];
        // The active path is rebuilt from History each frame; the other path keeps its last
        // geometry.
        path.reset();

        {
            // xx and yy hold the four-point window of the spline. ix_start_drawing is the newest
            // index of the run being collected, or -1 when no run is open.
            float[] xx = new float[4], yy = new float[4];
            int ix_start_drawing = -1;

            boolean is_exit_condition = false;
            for (int i = m_history.history_head - 1; i >= 0; i--) {
                if (ix_start_drawing >= 0) {
                    if( m_history.history_data[i] < 12 || is_exit_condition ) {
                        // Stride 4 over at most 2880 entries needs 722 points at most, which fits
                        // in 1024.
                        float[] vx = new float[1024], vy = new float[1024];
                        int num_vector = 0;
                        int ix = ix_start_drawing;
                        // Same x mapping as PEN_X, measured from the sweep origin.
                        vx[num_vector] = -30 + (m_history.history_time[ix] - TICK_LINE_START) * DISPLAY_ACCEL_LEVEL - 50;
                        // 16 px per unit with 12 at the bottom, centred by the +0.5. Example:
                        // height 1280 and value 15 give 1280 - 16*3.5 = 1224.
                        vy[num_vector] = NOTE_REGION_CLIENT_HEIGHT - 16 * (m_history.history_data[ix] - 12 + 0.5f);
                        num_vector++;

                        // Duplicates the first point as a leading control point, so the curve
                        // starts at the run's newest sample.
                        vx[num_vector] = vx[0];
                        vy[num_vector] = vy[0];
                        num_vector++;

                        // Samples only indices divisible by 4, so the same entries are chosen on
                        // successive frames. Both 1440 and the compaction shift are multiples of
                        // 4, so the choice survives compaction.
                        while( ix % 4 != 0 )
                            --ix;
                        while( ix > i ) {
                            vx[num_vector] = -30 + (m_history.history_time[ix] - TICK_LINE_START) * DISPLAY_ACCEL_LEVEL - 50;
                            vy[num_vector] = NOTE_REGION_CLIENT_HEIGHT - 16 * (m_history.history_data[ix] - 12 + 0.5f);
                            num_vector++;

                            ix -= 4;
                        }

                        // Draw curve;;;
                        if( num_vector >= 4 ) {
                            // Catmull-Rom spline through the sampled points
                            for( int j = 0; j < 4; j++ ) {
                                // Loads the first window of four control points.
                                xx[j] = vx[j];
                                yy[j] = vy[j];
                            }

                            // Move to starting point;;;
                            path.moveTo( xx[0], yy[0] );
                            // Each pass emits the segment between xx[1] and xx[2] and then slides
                            // the window by one point. Once j+3 reaches num_vector, no new point
                            // is loaded and the shift repeats the last loaded values.
                            for( int j = 0; j < num_vector; j++ ) {
                                // Draw curves;;;
                                for( ix = 0; ix < 12; ix++ ) {
                                    // t runs from 0 to 11/12. t = 1 is skipped because the next
                                    // segment starts at that point.
                                    final float t = ix * 0.0833333333333f;	// 1.0f / 12;;;
                                    // Uniform Catmull-Rom form. At t = 0 it yields xx[1] and at t
                                    // = 1 it would yield xx[2].
                                    float curve_x = 0.5f * (2.f * xx[1] + (xx[2] - xx[0]) * t + (2.f*xx[0] - 5.f*xx[1] + 4.f*xx[2] - xx[3]) * t * t + (3.f*xx[1] - xx[0] - 3.f*xx[2] + xx[3]) * t * t * t);
                                    float y = 0.5f * (2.f * yy[1] + (yy[2] - yy[0]) * t + (2.f*yy[0] - 5.f*yy[1] + 4.f*yy[2] - yy[3]) * t * t + (3.f*yy[1] - yy[0] - 3.f*yy[2] + yy[3]) * t * t * t);
                                    path.lineTo(curve_x, y);
                                }

                                for( ix = 0; ix < 3; ix++ ) {
                                    xx[ix] = xx[ix+1];
                                    yy[ix] = yy[ix+1];
                                }
                                if( j+3 < num_vector ) {
                                    xx[3] = vx[j+3];
                                    yy[3] = vy[j+3];
                                }
                            }
                        } else {
                            // Render straight lines between points;;;
                            path.moveTo(vx[0], vy[0]);
                            // With fewer than 4 points, the run is drawn as a plain polyline.
                            for( int j = 1; j < num_vector; j++ ) {
                                path.lineTo(vx[j], vy[j]);
                            }
                        }

                        // Closes the run so that a later entry of 12 or more can open a new one.
                        ix_start_drawing = -1;
                    }
                } else if( m_history.history_data[i] >= 12 ) {
                    // The newest entry of 12 or more opens a run.
                    ix_start_drawing = i;
                }

                // Once the cutoff is set, the next iteration flushes any open run and then stops.
                if( is_exit_condition )
                    break;
                // Termination condition;;;
                if( (TICK_START - m_history.history_time[i]) * DISPLAY_ACCEL_LEVEL > LOGICAL_CLIENT_WIDTH + 60 )
                    is_exit_condition = true;
            }
        }
        note_canvas.drawPath(path, paint4line);

        // Draw an indicator;;;
        final float PEN_Y = m_pen_point.y;
        float new_indicator_x = PEN_X;
        float new_indicator_y = PEN_Y;
        if (is_detected) {
            float SCALED_PITCH = (float)(detected_scale + (detected_hz_pitch / 2.0));
            // Same vertical mapping as the trace points: subtracting 8 equals the 16 * 0.5
            // centring.
            new_indicator_y = NOTE_REGION_CLIENT_HEIGHT - (SCALED_PITCH - note_shift) * 16 - 8;
        }
        m_pen_point.x = new_indicator_x;
        m_pen_point.y = new_indicator_y;

        // Draw a big circle outside;;;
        if( is_detected ) {
            // A translucent halo with radius 35 that shows only while detecting, using the same
            // palette at 0x33 alpha.
            final float radius = 35;
            RectF region_oval2 = new RectF(new_indicator_x - radius, new_indicator_y - radius, new_indicator_x + radius, new_indicator_y + radius);
            final int COLOR_PALETTE_2[] = { 0x33FFEA75, 0x33F3595B, 0x33D95486, 0x336C48C8,
                    0x33FFEA75, 0x33F3595B, 0x33D95486, 0x336C48C8,
            };
            final Shader shader4color_2 = new LinearGradient(0, 0, 0, NOTE_REGION_CLIENT_HEIGHT, COLOR_PALETTE_2, null, Shader.TileMode.MIRROR);
            paint4fill.setShader(shader4color_2);
            note_canvas.drawOval(region_oval2, paint4fill);
            paint4fill.setShader(null);
        }

        // Draw a moving ball
        final float radius = 23 / 2.0f;
        // The ball has a radius of 11.5, and its shadow is drawn first so the ball covers it.
        RectF region_oval1 = new RectF(new_indicator_x - radius, new_indicator_y - radius, new_indicator_x + radius, new_indicator_y + radius);
        // Draw shadow at here!
        note_canvas.drawBitmap(m_light_point.bitmap_shadow.bitmap,
                new_indicator_x - m_light_point.bitmap_shadow.pivot_x,
                new_indicator_y - m_light_point.bitmap_shadow.pivot_y + 1, null);

        // Reuses the trace paint with shader2 still set. The ball sits 50 px before the mask's
        // opaque end, at alpha about 1 - 50/780, or 0.94.
        paint4line.setStyle(Paint.Style.FILL);
        note_canvas.drawOval(region_oval1, paint4line);
        paint4line.setStyle(Paint.Style.STROKE);
        paint4line.setShader(null);

        // Draw a metronome ticks and elapsed time;;;
        float fticks = PEN_X_REL;
        // Beat within the current 390 px measure. PEN_X_REL restarts at each wrap, every two
        // measures. Example: 500 px gives 110, times 4 / 390 = 1.13, which is beat 1.
        fticks -= (int)fticks / 390 * 390;
        fticks = fticks * Status.TIME_SIGNATURE_BEATS / 390;

        if( m_prev_sound_effect_div != (int)fticks ) {
            MainActivity.frequncyAnalaysisFragment.setMetronomeTick((int) fticks);

            if(Status.USE_METRONOME && Status.IS_HEADSET_CONNECTED ) {
                if( fticks < 1 )
                    SmUtils.playFx(0);
                else
                    SmUtils.playFx(1);
            }

        }
        m_prev_sound_effect_div = (int)fticks;

        String elapsed_time_text = "00:00";
        if( StateDesc.recording_state == StateDesc.IN_START ) {
            float elapsed_time = TICK_START - StateDesc.recording_tick_at_recording;
            if( elapsed_time >= 0.01f ) {
                int cen = (int)(elapsed_time / 10);
                int sec = (cen / 100) % 60;
                int min = (cen / 6000) % 60;
                cen = cen % 100;
                elapsed_time_text = String.format("%02d:%02d", min, sec);
            }
        }
        MainActivity.frequncyAnalaysisFragment.elaspedTime.setText(elapsed_time_text);

        m_dst_rect.bottom -= m_dst_rect.top;
        m_dst_rect.top= 0;

        canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, null);
    }
    /**
     * Count-in screen. fticks runs from 0 up to the beat count; the remaining beats are shown as a
     * number over a shrinking pie, with the same once-per-beat announcement as the analysis views.
     */
    private void _onDrawForReady(Canvas canvas, float fticks) {
        // Draw count down for the first measure
        if( m_prev_sound_effect_div != (int)fticks ) {
            MainActivity.frequncyAnalaysisFragment.setMetronomeTick((int) fticks);

            if(Status.USE_METRONOME && Status.IS_HEADSET_CONNECTED ) {
                if( fticks < 1 )
                    SmUtils.playFx(0);
                else
                    SmUtils.playFx(1);
            }
        }
        m_prev_sound_effect_div = (int)fticks;

        Canvas note_canvas = new Canvas(m_bitmap);
        float scaling_factor = 1.0f * note_canvas.getWidth() / LOGICAL_CLIENT_WIDTH;
        Matrix scale_matrix = new Matrix();
        scale_matrix.setScale(scaling_factor, scaling_factor);
        note_canvas.setMatrix(scale_matrix);
        note_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        final int white_alpha = 0xFF - (int)((fticks - (int)fticks) * 0xFF);
        // Counts down, e.g. 4 beats at fticks 1.5 shows 3.
        final int display_number = Status.TIME_SIGNATURE_BEATS - (int)fticks;
        if( display_number > 0 && white_alpha > 0 ) {
            String text = String.format("%d", display_number);

            float CENTER_X = LOGICAL_CLIENT_WIDTH / 2;
            float CENTER_Y = LOGICAL_CLIENT_HEIGHT / 2;
            final float RADIUS_W = 107;
            final float RADIUS_H = RADIUS_W;
            RectF rect_text_base = new RectF(CENTER_X - RADIUS_W, CENTER_Y - RADIUS_H, CENTER_X + RADIUS_W, CENTER_Y + RADIUS_H);

            // Background fan;;;
            m_paint4text_bold.setARGB(36, 0xF8, 0x87, 0x74);
            // Starts at 12 o'clock and shrinks from 360 degrees to 0 over the measure. Example:
            // 1.5 of 4 beats sweeps 225 degrees.
            note_canvas.drawArc( rect_text_base, -90, 360 - 360 * fticks / Status.TIME_SIGNATURE_BEATS, true, m_paint4text_bold );

            m_paint4text_bold.setTextSize(70);
            m_paint4text_bold.setARGB( 0xFF, 0xd2, 0x3a, 0x62 );
            Rect text_extent = new Rect();
            // The bounds of the digit 4 place every number at the same spot.
            m_paint4text_bold.getTextBounds("4", 0, 1, text_extent);
            float x = rect_text_base.left + (rect_text_base.width() - text_extent.width()) / 2.0f;
            float y = rect_text_base.top + (rect_text_base.height() - text_extent.height()) / 2.0f + text_extent.height();
            note_canvas.drawText(text, x, y, m_paint4text_bold);
        }

        m_dst_rect.bottom -= m_dst_rect.top;
        m_dst_rect.top = 0;

        canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, null);
    }

    /**
     * Redraws the last buffer with alpha falling from 255 over each 900 ticks and then restarting.
     * Example: 450 gives 255 - 127 = 128.
     */
    private void _onDrawPaused(Canvas canvas, int tick_elapsed) {
        m_dst_rect.bottom -= m_dst_rect.top;
        m_dst_rect.top= 0;

        Paint paint4alpha = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint4alpha.setAntiAlias(true);
        paint4alpha.setAlpha(255 - (tick_elapsed % 900) * 255 / 900);
        canvas.drawBitmap(m_bitmap, m_src_rect, m_dst_rect, paint4alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing can be drawn before the first focus gain creates the buffer.
        if( m_src_rect == null )
            return;

        _prepareOnDraw(canvas);

        // JNI receives the current tick before any renderer calls detect.
        final int TICK_START = (int) Status.getTicks();
        JNI.updateTick(TICK_START);

        // The loop lets a state change 'continue' and handle the new state in the same frame. The
        // final break ends it after one pass.
        while( true ) {
            switch( StateDesc.recording_state ) {
                // ON_READY is a one-shot state: it clears history, starts the count-in clock,
                // resets beat tracking and moves to IN_READY.
                case StateDesc.ON_READY:	// Starting
                    Status.clear_button_pressed = true;	// Clear points;;;

                    StateDesc.recording_tick_at_beginning = TICK_START;
                    StateDesc.recording_tick_at_recording = 0;
                    StateDesc.recording_state = StateDesc.IN_READY;
                    m_prev_sound_effect_div = -1;

                    MainActivity.frequncyAnalaysisFragment.resetMetronomeTick();

                    MainActivity.frequncyAnalaysisFragment.setRecordingStartStop(true);

                    // Without metronome the count-in is skipped
                    if(!Status.USE_METRONOME) {
                        // With continue, ON_START is also handled in this same frame.
                        StateDesc.recording_state = StateDesc.ON_START;
                        continue;
                    }

                    break;
                // Elapsed time and bar scrolling are measured from the tick stored here.
                case StateDesc.ON_START:	// Count-in finished
                    MainActivity.frequncyAnalaysisFragment.imageViewRecordingStop.setEnabled(true);
                    StateDesc.recording_tick_at_recording = TICK_START;
                    StateDesc.recording_state = StateDesc.IN_START;
                    m_prev_sound_effect_div = -1;

                    MainActivity.frequncyAnalaysisFragment.resetMetronomeTick();

                    break;
                // The state is not changed here, so this branch clears history and draws the
                // fading frame again on each later frame.
                case StateDesc.ON_STOP:	// Stopped
                    Status.clear_button_pressed = true;	// Clear points;;;

                    StateDesc.recording_tick_at_beginning = 0;
                    StateDesc.recording_tick_at_recording = 0;
                    _onDrawPaused(canvas, TICK_START - StateDesc.recording_tick_at_beginning);

                    MainActivity.frequncyAnalaysisFragment.setRecordingStartStop(false);
                    break;
            }
            // Draw the display;;;
            switch( StateDesc.recording_state ) {
                case StateDesc.IN_READY:	// Count-in
                {
                    // Ticks per measure. Example: 60000 * 4 / 120 = 2000.
                    final int measure_time = 60000 * Status.TIME_SIGNATURE_BEATS / Status.BPM;
                    final int elapsed_time = TICK_START - StateDesc.recording_tick_at_beginning;
                    // After a full measure, recording starts in the same frame.
                    if( elapsed_time > measure_time ) {
                        StateDesc.recording_state = StateDesc.ON_START;
                        continue;
                    }

                    // Position in beats. Example: 500 of 2000 ticks in 4 beats gives 1.0.
                    final float fticks = Status.TIME_SIGNATURE_BEATS * ((float) elapsed_time / (float) measure_time );
                    _onDrawForReady(canvas, fticks);
                }	break;
                // Free mode uses the same renderers as recording.
                case StateDesc.IN_FREE:
                case StateDesc.IN_START:	// Recording
                    // Status.USE_BAR_TYPE_ANALYSIS chooses between scrolling bars and the sweeping
                    // curve.
                    if(Status.USE_BAR_TYPE_ANALYSIS) {
                        _onDrawForAnalysis_Bar(canvas, TICK_START);
                    } else {
                        _onDrawForAnalysis(canvas, TICK_START);
                    }
                    break;
            }

            break;
        }

        if( DRAW_FLAG )
            invalidate();
    }
}
