/*
 * Edit text that reports the back key, together with its current text, to a listener before the
 * soft keyboard handles the key.
 */
package com.fensavio.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {
 private EditTextImeBackListener mOnImeBack;

 public EditTextBackEvent(Context context) {
  super(context);
 }

 public EditTextBackEvent(Context context, AttributeSet attrs) {
  super(context, attrs);
 }

 public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
 }

 @Override
 public boolean onKeyPreIme(int keyCode, KeyEvent event) {

  // Only the key release fires the listener, so one press gives one call; the event still goes to
  // super, which keeps the default handling.
  if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
   if (event.getAction() == KeyEvent.ACTION_UP) {
    if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
   }
  }
  return super.onKeyPreIme(keyCode, event);
 }

 @Override
 public boolean dispatchKeyEvent(KeyEvent event) {
  boolean result;
  result = super.dispatchKeyEvent(event);
  return result;
 }

 public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
  mOnImeBack = listener;
 }

 /**
  * Callback that receives the edit text itself and its text at the moment back was released.
  */
 public interface EditTextImeBackListener {
  public abstract void onImeBack(EditTextBackEvent ctrl, String text);
 }
}
