/*
 * Builds a centered button from an optional icon above a text label, taking sizes from the static
 * gmsActivity, which must be set before setIconRidAndText runs. setEnableBackground then switches
 * both children, so it depends on setIconRidAndText having created them first.
 */
package com.fensavio.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class EditMusicScoreButtonLayout extends RelativeLayout {

 private ImageView imageView;
 private TextView textView;

 /**
  * Shared by every instance and used for pixel sizes and tint colors; it stays null until it is
  * assigned from outside.
  */
 public static GMSActivity gmsActivity;

 public EditMusicScoreButtonLayout(Context context) {
  super(context);
  this.setGravity(Gravity.CENTER);
  this.setBackground(getResources().getDrawable(R.drawable.back_edit_text_selector));
 }

 public EditMusicScoreButtonLayout(Context context, AttributeSet attrs) {
  super(context, attrs);
  this.setGravity(Gravity.CENTER);
  this.setBackground(getResources().getDrawable(R.drawable.back_edit_text_selector));
 }

 public void setIconRidAndText(int icon, String text) {
  int imageSize = (int) gmsActivity.getPxSizeByWidth(104f);
  // Created even when icon is -1, so setEnableBackground can always reach it, although it is then
  // never added to the layout.
  imageView = new ImageView(getContext());
  if (icon != -1) {
   imageView.setId(R.id.edit_buttons_image_id);
   LayoutParams layoutParams = new LayoutParams(imageSize, imageSize);
   layoutParams.addRule(CENTER_HORIZONTAL);
   imageView.setLayoutParams(layoutParams);
   imageView.setImageDrawable(getContext().getResources().getDrawable(icon));
   this.addView(imageView);
  }
  textView = new TextView(getContext());
  textView.setText(text);
  // Order matters: ColorStateList uses the first matching state set, so the pressed color wins
  // over the enabled color.
  int[][] states = new int[][]{
   new int[]{android.R.attr.state_pressed},             // pressed
   new int[]{-android.R.attr.state_enabled},             // disabled
   new int[]{android.R.attr.state_enabled} // enabled
  };

  int[] colors = new int[]{
   getResources().getColor(R.color.instrument_1),
   getResources().getColor(R.color.black_20),
   getResources().getColor(R.color.black)
  };
  ColorStateList colorStateList = new ColorStateList(states, colors);
  textView.setTextColor(colorStateList);
  int fontSize = 18;
  int textViewHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
  // An icon of -1 means text only: the label gets a fixed height, taken from editNoteChordHeight
  // when that is positive and from a scaled 93 otherwise, and a base font of 22 instead of 18.
  if (icon == -1) {
   if (gmsActivity.editNoteChordHeight > 0) {
    textViewHeight = gmsActivity.editNoteChordHeight;
   } else {
    textViewHeight = gmsActivity.getHeightByIphone4Inch(93);
   }
   fontSize = 22;
  }
  // The base size is converted through gmsActivity and applied in raw pixels, so no further
  // density scaling happens.
  fontSize = gmsActivity.getWidthByIphone4Inch(fontSize);
  textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

  LayoutParams textViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, textViewHeight);
  textViewParams.addRule(BELOW, imageView.getId());
  if (icon == -1) {
   textView.setGravity(Gravity.CENTER);
  } else {
   textView.setGravity(Gravity.CENTER_HORIZONTAL);
  }
  textView.setLayoutParams(textViewParams);
  this.addView(textView);
 }

 public void setEnableBackground(boolean isEnble) {
  imageView.setEnabled(isEnble);
  textView.setEnabled(isEnble);

  if (isEnble) {
   // The icon is tinted with a multiply filter, while the label color follows its ColorStateList
   // through the enabled state.
   imageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.black), PorterDuff.Mode.MULTIPLY);
   textView.setEnabled(isEnble);
  } else {
   imageView.setColorFilter(ContextCompat.getColor(gmsActivity, R.color.black_20), PorterDuff.Mode.MULTIPLY);
   textView.setEnabled(isEnble);
  }
 }
}
