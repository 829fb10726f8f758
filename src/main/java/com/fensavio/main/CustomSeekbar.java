/*
 * Draws a seek bar entirely in onDraw: a rounded track, a colored fill line and a shadowed circle
 * that stands in for the stock thumb, which stays invisible. The flags for enabled state, mixer
 * use, custom background color and noise-control mode together pick the colors. In noise mode the
 * fill shows the ambient noise level instead of progress.
 */
package com.fensavio.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class CustomSeekbar extends AppCompatSeekBar {

 /**
  * Base value that initSeekbar rescales once by screenHeight/2560, so on a 1280-pixel-tall screen
  * it becomes 28.5.
  */
 private float seekbarThumbHeight = 57;
 private Paint paint;
 private Paint shadowPaint;
 private int colorValue;
 private int currentNoiseLevel;
 private boolean isNoiseControllMode = false;
 private boolean isEnabled = true;
 private String seekbarBackgroundColor = null;
 private boolean isMixerSeekbar = false;

 public CustomSeekbar(Context context, int colorValue) {
  super(context);
  initSeekbar();
  // Assigned after initSeekbar, because that method sets a default color that would otherwise
  // overwrite the passed value.
  this.colorValue = colorValue;
 }

 public CustomSeekbar(Context context, AttributeSet attrs) {
  super(context, attrs);
  initSeekbar();
 }

 private void initSeekbar() {
  paint = new Paint();
  paint.setAntiAlias(true);
  paint.setStyle(Paint.Style.STROKE);
  paint.setStrokeJoin(Paint.Join.ROUND);
  paint.setStrokeCap(Paint.Cap.ROUND);
  float screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
  seekbarThumbHeight = screenHeight * (seekbarThumbHeight / 2560f);
  paint.setStrokeWidth(0.00703125f * screenHeight);
  colorValue = Color.parseColor("#1CC7F7");
  // The stock thumb keeps its bounds, which onDraw reads to place the custom shapes, but it is
  // drawn fully transparent.
  getThumb().mutate().setAlpha(0);
  shadowPaint = new Paint();
  shadowPaint.setStyle(Paint.Style.FILL);
 }

 @Override
 protected synchronized void onDraw(Canvas canvas) {
  paint.setStyle(Paint.Style.STROKE);
  // A custom background string sets the track color when the bar is enabled or is a mixer bar; a
  // disabled non-mixer bar gets a fixed color.
  if (isEnabled) {
   if (seekbarBackgroundColor != null) {
    paint.setColor(Color.parseColor(seekbarBackgroundColor));
   } else paint.setColor(Color.parseColor("#3Bffffff"));
  } else {
   if (isMixerSeekbar)
   {
    if (seekbarBackgroundColor != null) {
     paint.setColor(Color.parseColor(seekbarBackgroundColor));
    } else paint.setColor(Color.parseColor("#3Bffffff"));
   }
   else
   paint.setColor(Color.parseColor("#b31b4f6c"));
  }
  canvas.drawLine((getThumb().getBounds().width() / 2), getHeight() / 2, getWidth() - (getThumb().getBounds().width() / 2), getHeight()
                  /
                  2,
                  paint);
  if (isEnabled) {
   paint.setColor(colorValue);
  } else {
   if (isMixerSeekbar)
   {
    paint.setColor(colorValue);
   }
   else
   paint.setColor(Color.parseColor("#11778d"));
  }
  // In noise mode the fill length follows the noise level, not progress, and its color depends on
  // whether progress is above that level.
  if (currentNoiseLevel > 0 && isNoiseControllMode) {
   if (getProgress() > currentNoiseLevel) {
    paint.setColor(Color.parseColor("#c1c1c1"));
   }
   else {
    paint.setColor(Color.parseColor("#ed0080"));
   }
   // Integer math: a width of 550 and a level of 40 give 550/100*40 = 200 pixels.
   int lineEndPoint = (getWidth() / 100 * currentNoiseLevel);
   canvas.drawLine((getThumb().getBounds().width() / 2),
                   getHeight() / 2,
                   lineEndPoint + (getThumb().getBounds().width() / 2),
                   getHeight() / 2,
                   paint);
  } else if (!isNoiseControllMode && getThumb().getBounds().left > 0) {
   // Outside noise mode the fill runs from the track start to just past the thumb's left edge, and
   // is skipped while the thumb sits at the far left.
   canvas.drawLine((getThumb().getBounds().width() / 2),
                   getHeight() / 2,
                   (getThumb().getBounds().left + (getThumb().getBounds().width() / 1.6f)),
                   getHeight() / 2,
                   paint);
  }
  // With a custom background, an enabled bar's circle uses the noise color in noise mode and
  // colorValue otherwise, and a disabled bar uses colorValue; without one, fixed colors apply.
  if (isEnabled) {
   if (seekbarBackgroundColor != null) {
    if (isNoiseControllMode) {
     shadowPaint.setColor(Color.parseColor("#ed0080"));
    } else shadowPaint.setColor(colorValue);
   } else shadowPaint.setColor(Color.parseColor("#ffffff"));
  } else {
   if (seekbarBackgroundColor != null) {
    shadowPaint.setColor(colorValue);
   } else shadowPaint.setColor(Color.parseColor("#8c8d8f"));
  }

  // The radius is the smaller of half the scaled thumb height and half the view height, so 28.5
  // and a height of 20 give 10.
  float radius = (seekbarThumbHeight / 2 > getHeight() / 2) ? (getHeight() / 2) : (seekbarThumbHeight / 2);

  shadowPaint.setShadowLayer(radius * 2.2f, 0.0f, 0.0f, 0x3b7d7d7d);
  canvas.drawCircle((getThumb().getBounds().left + getThumb().getBounds().right) / 2 + (getThumb()
					                                                                     .getBounds()
					                                                                     .width()
					                                                                     / 2),
                    (getThumb().getBounds().top + getThumb().getBounds().bottom) / 2,
                    radius,
                    shadowPaint);
  super.onDraw(canvas);
 }

 public void setColorValue(int colorValue) {
  this.colorValue = colorValue;
 }

 public void setNoiseControllMode(boolean isNoiseControllMode) {
  this.isNoiseControllMode = isNoiseControllMode;
 }

 /**
  * Invalidates so the noise fill redraws at once; the other setters take effect on the next draw.
  */
 public void setCurrentEnvironmentNoise(int currentLevel) {
  currentNoiseLevel = currentLevel;
  invalidate();
 }

 public void setMixerSeekbar(boolean mixerSeekbar) {
  isMixerSeekbar = mixerSeekbar;
 }

 public String getSeekbarBackgroundColor() {
  return seekbarBackgroundColor;
 }

 public void setSeekbarBackgroundColor(String seekbarBackgroundColor) {
  this.seekbarBackgroundColor = seekbarBackgroundColor;
 }

 @Override
 public void setEnabled(boolean enabled) {
  // Mirrored in a field because onDraw picks its colors from it.
  isEnabled = enabled;
  super.setEnabled(enabled);
 }
}
