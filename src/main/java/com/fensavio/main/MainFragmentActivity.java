/*
 * Sizes and places the shared header widgets (logo, top-right text and back button) in proportion
 * to the screen, and decides what the volume keys do. onCreate records the display size in pixels,
 * hides the action bar, keeps the screen on and tints a translucent status bar. The sizing helpers
 * then scale pixel values from a 1440×2560 reference to that recorded size. initViews must run
 * after a layout holding the looked-up ids is set. When Status.USE_INTENSITY_THRESHOLD is on, the
 * volume keys step a shared intensity threshold that is pushed to the native layer, instead of
 * changing media volume.
 */
package com.fensavio.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.analysis.JNI;
import com.fensavio.analysis.Status;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class MainFragmentActivity extends AppCompatActivity
{			
	protected ImageView logo;
	protected TextView topRightText;
	protected View backPress, backPressViewForTouch;
	/**
	 * 15 dp and 10 dp converted to pixels for the current density, e.g. 30 and 20 px at density
	 * 2.0.
	 */
	protected float margin15, margin10;

	/**
	 * Negative sentinels tell the sizing helpers to use the recorded screen width or height; any
	 * other value is taken as a literal reference dimension. The DEVICE_DISPLAY_* pair carries the
	 * same two values.
	 */
	public static final int STANDARD_DISPLAY_WIDTH = -1;
	public static final int STANDARD_DISPLAY_HEIGHT = -2;
	public static final int DEVICE_DISPLAY_WIDTH = -1;
	public static final int DEVICE_DISPLAY_HEIGHT = -2;
	
	/**
	 * Set only in onCreate, from the display metrics at that moment.
	 */
	protected int currentDeviceDisplayWidth;
	protected int currentDeviceDisplayHeight;
	
	/**
	 * Created on the first volume-key press in threshold mode and reused afterwards, so each press
	 * retexts one toast instead of creating another.
	 */
	private Toast s_toast = null;
	
	@Override
	public void finish()
	{
		
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		currentDeviceDisplayWidth = displayMetrics.widthPixels;
		currentDeviceDisplayHeight = displayMetrics.heightPixels;
		
		margin15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		margin10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		
		/******************************************************************************화면 정의 부분******************************************************************************/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActionBar myActionBar = getSupportActionBar();
		myActionBar.hide();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
		this.getWindow().getDecorView().setSystemUiVisibility(0);
		
		// The translucent status bar lets the tint manager draw R.color.status_bar behind it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(ContextCompat.getColor(this, R.color.status_bar));
	}
	
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			boolean result = true;
			
			// Threshold mode takes over both volume keys; all other keys fall through to the
			// default handling in either branch.
			if(Status.USE_INTENSITY_THRESHOLD)
			{
				if(s_toast == null)
					s_toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
				
					switch (keyCode) 
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
						
						// Clamped after the step, e.g. with step 5, max 100 and threshold 98, one
						// press gives 103 and then 100.
						Status.INTENSITY_THRESHOLD += Status.INTENSITY_THRESHOLD_STEP;
						
						if(Status.INTENSITY_THRESHOLD > Status.INTENSITY_THRESHOLD_MAX)
							Status.INTENSITY_THRESHOLD = Status.INTENSITY_THRESHOLD_MAX;
						
						// Called only after clamping, so the native side receives a value within
						// MIN..MAX.
						JNI.setIntensityThreshold(Status.INTENSITY_THRESHOLD);
						
						s_toast.setText("Intensity threshold: " + Status.INTENSITY_THRESHOLD);
						s_toast.show();
						
						break;
						
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						
						Status.INTENSITY_THRESHOLD -= Status.INTENSITY_THRESHOLD_STEP;
						
						if(Status.INTENSITY_THRESHOLD < Status.INTENSITY_THRESHOLD_MIN)
							Status.INTENSITY_THRESHOLD = Status.INTENSITY_THRESHOLD_MIN;
						
						JNI.setIntensityThreshold(Status.INTENSITY_THRESHOLD);
						
						s_toast.setText("Intensity threshold: " + Status.INTENSITY_THRESHOLD);
						s_toast.show();
						
						break;
					default:
						result = super.onKeyDown(keyCode, event);
						break;
				}
			}
			else
			{
				// Returning true for the volume keys consumes them, and the music stream is
				// adjusted with the system volume UI shown.
				AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					
				switch (keyCode) 
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
						
						mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
								AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
						
						break;
						
					case KeyEvent.KEYCODE_VOLUME_DOWN:
							
						mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
								AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
						
						break;
					default:
						result = super.onKeyDown(keyCode, event);
						break;
				}
			}

			return result;
		}
	
	/**
	 * The cast throws ClassCastException if the view's parent supplies layout params without
	 * margins.
	 */
	protected ViewGroup.MarginLayoutParams getMarginLayoutParams(View view)
	{
		return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public int getCurrentDeviceDisplayWidth()
	{
		return currentDeviceDisplayWidth;
	}

	public int getCurrentDeviceDisplayHeight()
	{
		return currentDeviceDisplayHeight;
	}
	
	protected void initViews()
	{
		logo = (ImageView) findViewById(R.id.imageview_logo);
		topRightText = (TextView) findViewById(R.id.logo_right_menu);
		
		backPress = findViewById(R.id.back_press);
		
		backPressViewForTouch = findViewById(R.id.back_press_touch);
		
		// Only the logo is optional. topRightText, backPress and backPressViewForTouch are
		// dereferenced unchecked, so the layout must contain them.
		if(logo != null)
        {
			// The logo takes 580/1440 of the width and 163/2560 of the height, e.g. 1080×1920
			// gives 435×122 px after truncation.
			int width = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 580));
			int height = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 163));
			
			ConstraintLayout.LayoutParams logoParams = new ConstraintLayout.LayoutParams(width, height);
			logoParams.leftToLeft = ConstraintSet.PARENT_ID;
			logoParams.rightToRight = ConstraintSet.PARENT_ID;
			logoParams.bottomToBottom = ConstraintSet.PARENT_ID;
			// With both sides constrained to the parent, a bias of 0.5 centers the logo
			// horizontally at the bottom.
			logoParams.horizontalBias = 0.5f;
			
			logo.setLayoutParams(logoParams);
        }
		
		// 4.5138% of the shorter screen side, e.g. 48.75 px on 1080×1920, applied in raw pixels so
		// density scaling is not added again.
		float settingsTextSize = getTextViewSize(4.5138f);
		topRightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingsTextSize);
		
		
		int width = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 39));
		// Both dimensions scale with width alone, keeping the 39:65 shape on any height, e.g.
		// 29×48 px at 1080 wide.
		int height = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 65));
		
		ConstraintLayout.LayoutParams backParams = new ConstraintLayout.LayoutParams(width, height);
		// Top and bottom tied to the logo with bias 0.5 center the button vertically on it; the
		// left edge sits on the guideline.
		backParams.topToTop = R.id.imageview_logo;
		backParams.leftToLeft = R.id.guidelineLogoLeft;
		backParams.bottomToBottom = R.id.imageview_logo;
		backParams.verticalBias = 0.5f;
		
		backPress.setLayoutParams(backParams);
		
		backPress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
				
			}
		});
		
		// The larger touch area forwards to backPress, so both views share the one onBackPressed
		// handler.
		backPressViewForTouch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				backPress.callOnClick();
			}
		});
	}
	
	/**
	 * The result is truncated toward zero, so small rates on narrow screens can yield 0 px.
	 */
	protected int getResizedByDisplayStandardValue(int standardDisplayValue, float rate)
	{
		return standardDisplayValue == STANDARD_DISPLAY_WIDTH ? (int)(currentDeviceDisplayWidth * rate) : 
			standardDisplayValue == STANDARD_DISPLAY_HEIGHT ? (int)(currentDeviceDisplayHeight * rate) : (int)(standardDisplayValue * rate);
	}
	
	protected float getTextViewSize(float proportion)
	{	
		// Basing on the shorter side gives the same text size in portrait and landscape.
		float standardValue = ((currentDeviceDisplayWidth < currentDeviceDisplayHeight) ? currentDeviceDisplayWidth : currentDeviceDisplayHeight);
		
		return standardValue * proportion / 100f;
	}
	
	protected float getRateFromPx(int standardDisplayValue, int px)
	{
		// This reduces to px divided by the reference size: 1440 for width, 2560 for height, or
		// the literal value, e.g. 580 over width gives about 0.4028.
		return standardDisplayValue == STANDARD_DISPLAY_WIDTH ? 
				px * 100f / 1440f / 100f : standardDisplayValue == STANDARD_DISPLAY_HEIGHT ? 
						px * 100f / 2560f / 100f : px * 100f / standardDisplayValue / 100f;
	}
	
	protected void setSeekberThumb(final SeekBar seekBar, final Resources res, final int drawableId)
    {
		// The seek bar's height is 0 until layout, so the thumb is built in a pre-draw pass once a
		// real height exists.
		seekBar.getViewTreeObserver().addOnPreDrawListener(
			    new ViewTreeObserver.OnPreDrawListener() {

			        @Override
			        public boolean onPreDraw() {
			            
			            // We don't want to continue getting called for every draw.
			            if (seekBar.getHeight() > 0) { // Ensure we have good values
			                Drawable thumb = res.getDrawable(drawableId);
			            	// A square thumb 60% of the bar's measured height, e.g. 30 px on a 50
			            	// px bar.
			            	int size = (int) (seekBar.getMeasuredHeight() * 0.6f);
			    	        
			    	        // The cast requires a bitmap resource; a vector or shape drawable
			    	        // throws ClassCastException.
			    	        Bitmap bmpOrg = ((BitmapDrawable) thumb).getBitmap();

			            	Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOrg, size, size, true);
			            	Drawable newThumb = new BitmapDrawable(res, bmpScaled); 
			    	        newThumb.setBounds(0, 0, newThumb.getIntrinsicWidth(), newThumb.getIntrinsicHeight());
			    	        
			    	        seekBar.setThumb(newThumb);
			                
			    	        // Removed after the first pass with a height; until then the listener
			    	        // stays and returns true so drawing proceeds.
			    	        seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
			            }
			            return true;
			        }
			    });
    }
}
