/*
 * Keeps the added text views in addedViews alongside parentView and tracks at most one selected
 * view in currentBoundaryTextView. The style setters and currentSelectedBoundaryTextView act on
 * that selected view. onTouch, attached to every added text view, selects, drags and possibly
 * deletes it. Every add or remove reports the new view count to the listener, if one is set. The
 * brush methods only forward to the BrushDrawingView, and do nothing when none was given to the
 * builder.
 */
package com.fensavio.mediaeffects;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Places text views over the image in parentView and drives the brush layer. A text view is
 * selected by touching it, dragged with one finger, and removed by dropping it on deleteView,
 * which is shown only while a view is being dragged. The style setters act on the selected text
 * view.
 */
public class PhotoEditorSDK implements View.OnTouchListener {

    private Context context;
    private RelativeLayout parentView;
    private View deleteView;
    private BrushDrawingView brushDrawingView;
    private OnPhotoEditorSDKListener onPhotoEditorSDKListener;

    /**
     * Mirrors the children this class put into parentView. removeAddedView keeps both in step.
     */
    private List<View> addedViews = new ArrayList<View>();
    /**
     * null when no text view is selected. The style setters then do nothing.
     */
    private BoundaryTextView currentBoundaryTextView;

    /**
     * Raw screen coordinates of the last touch. They stay valid as the view moves under the
     * finger, unlike coordinates relative to the view.
     */
    private float lastRawX;
    private float lastRawY;

    /**
     * Callbacks are skipped until setOnPhotoEditorSDKListener is called. addText needs parentView
     * to have been set on the builder.
     */
    private PhotoEditorSDK(PhotoEditorSDKBuilder photoEditorSDKBuilder) {
        this.context = photoEditorSDKBuilder.context;
        this.parentView = photoEditorSDKBuilder.parentView;
        this.deleteView = photoEditorSDKBuilder.deleteView;
        this.brushDrawingView = photoEditorSDKBuilder.brushDrawingView;
        // deleteView appears only while a view is dragged.
        if (deleteView != null) {
            deleteView.setVisibility(View.GONE);
        }
    }

    public void setOnPhotoEditorSDKListener(OnPhotoEditorSDKListener onPhotoEditorSDKListener) {
        this.onPhotoEditorSDKListener = onPhotoEditorSDKListener;
    }

    /**
     * Adds a text view in the middle of the parent view and selects it.
     *
     * @param typeface    font of the text, or null for the default one
     * @param strokeWidth width of the lines of the frame shown while the text is selected
     */
    public void addText(String text, int colorCode, Typeface typeface, float strokeWidth) {
        BoundaryTextView textView = new BoundaryTextView(context);
        textView.setText(text);
        textView.setTextColor(colorCode);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        textView.setStrokeWidth(strokeWidth);
        textView.setGravity(Gravity.CENTER);
        textView.setOnTouchListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Every new text view starts at the centre. Dragging changes only its translation, so the
        // layout rule stays in place.
        parentView.addView(textView, params);
        addedViews.add(textView);
        // Selecting the new view hides the frame of any view selected before.
        selectBoundaryTextView(textView);

        if (onPhotoEditorSDKListener != null) {
            // Reports the count after adding, so the first text added reports 1.
            onPhotoEditorSDKListener.onAddViewListener(ViewType.TEXT, addedViews.size());
        }
    }

    /**
     * Shows the frame on the given text view only.
     */
    private void selectBoundaryTextView(BoundaryTextView textView) {
        // Hiding every frame before showing one keeps at most one frame visible.
        setEditTextBoundaryInvisible();
        currentBoundaryTextView = textView;
        textView.setShowBoundary(true);
        textView.invalidate();
    }

    /**
     * Hides the frame of every text view, so that none shows in a picture of the panel. The
     * selected view stays selected.
     */
    public void setEditTextBoundaryInvisible() {
        // Only the frames are hidden. currentBoundaryTextView is kept, so the style setters still
        // act on that view.
        for (View view : addedViews) {
            if (view instanceof BoundaryTextView) {
                ((BoundaryTextView) view).setShowBoundary(false);
                view.invalidate();
            }
        }
    }

    public void setFontCurrentBoundaryTextView(Typeface typeface) {
        if (currentBoundaryTextView != null) {
            currentBoundaryTextView.setTypeface(typeface);
        }
    }

    public void setTextColorCurrentBoundaryTextView(int color) {
        if (currentBoundaryTextView != null) {
            currentBoundaryTextView.setTextColor(color);
        }
    }

    public void setTextBackgroundColorCurrentBoundaryTextView(int color) {
        if (currentBoundaryTextView != null) {
            currentBoundaryTextView.setBackgroundColor(color);
        }
    }

    /**
     * @param alignment 1 left, 2 center, 3 right
     */
    public void setTextAlignmentCurrentBoundaryTextView(int alignment) {
        if (currentBoundaryTextView == null) return;
        // Values other than 1, 2 and 3 leave the gravity unchanged.
        switch (alignment) {
            case 1:
                currentBoundaryTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                currentBoundaryTextView.setGravity(Gravity.CENTER);
                break;
            case 3:
                currentBoundaryTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
        }
    }

    /**
     * Removes the selected text view.
     */
    public void currentSelectedBoundaryTextView() {
        // The selection is cleared before removal, so later setter calls do not act on a detached
        // view.
        if (currentBoundaryTextView != null) {
            View view = currentBoundaryTextView;
            currentBoundaryTextView = null;
            removeAddedView(view);
        }
    }

    /**
     * The listener receives the number of views left, e.g. 0 after removing the only one.
     */
    private void removeAddedView(View view) {
        parentView.removeView(view);
        addedViews.remove(view);
        if (onPhotoEditorSDKListener != null) {
            onPhotoEditorSDKListener.onRemoveViewListener(addedViews.size());
        }
    }

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushDrawingMode(brushDrawingMode);
        }
    }

    public void setBrushSize(float size) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushSize(size);
        }
    }

    public void setBrushHardness(float hardness) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushHardness(hardness);
        }
    }

    public void setBrushColor(int color) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushColor(color);
        }
    }

    public void brushEraser() {
        if (brushDrawingView != null) {
            brushDrawingView.brushEraser();
        }
    }

    /**
     * Drags a touched text view; dropping it with the finger over deleteView removes it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // getActionMasked turns second-finger events into ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP. These fall to the default branch and are not consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Resetting the last point here makes the first move measure its offset from this
                // touch.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Touching a text view selects it before it is dragged.
                if (view instanceof BoundaryTextView) {
                    selectBoundaryTextView((BoundaryTextView) view);
                }
                if (deleteView != null) {
                    deleteView.setVisibility(View.VISIBLE);
                }
                if (onPhotoEditorSDKListener != null) {
                    onPhotoEditorSDKListener.onStartViewChangeListener(ViewType.TEXT);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds the finger's movement to the translation. A raw X going from 100 to 130
                // moves the view 30 pixels right.
                view.setTranslationX(view.getTranslationX() + event.getRawX() - lastRawX);
                view.setTranslationY(view.getTranslationY() + event.getRawY() - lastRawY);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (deleteView != null) {
                    deleteView.setVisibility(View.GONE);
                }
                // Only ACTION_UP can delete. ACTION_CANCEL just hides deleteView and ends the
                // change.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && isOverDeleteView(event.getRawX(), event.getRawY())) {
                    // Clears the selection when the removed view was the selected one.
                    if (view == currentBoundaryTextView) {
                        currentBoundaryTextView = null;
                    }
                    removeAddedView(view);
                } else if (onPhotoEditorSDKListener != null) {
                    onPhotoEditorSDKListener.onStopViewChangeListener(ViewType.TEXT);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Compares the touch with deleteView's screen rectangle. Both use screen coordinates, and the
     * raw values are cut to ints.
     */
    private boolean isOverDeleteView(float rawX, float rawY) {
        if (deleteView == null) return false;
        int[] location = new int[2];
        deleteView.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1],
                location[0] + deleteView.getWidth(), location[1] + deleteView.getHeight());
        // Rect.contains excludes the right and bottom edges. A view at (0, 1800) measuring 200 by
        // 100 takes x from 0 to 199 and y from 1800 to 1899.
        return rect.contains((int) rawX, (int) rawY);
    }

    /**
     * Collects the views before construction. Setters may be called in any order, and any view
     * left unset stays null.
     */
    public static class PhotoEditorSDKBuilder {

        private Context context;
        private RelativeLayout parentView;
        private ImageView imageView;
        private View deleteView;
        private BrushDrawingView brushDrawingView;

        public PhotoEditorSDKBuilder(Context context) {
            this.context = context;
        }

        public PhotoEditorSDKBuilder parentView(RelativeLayout parentView) {
            this.parentView = parentView;
            return this;
        }

        /**
         * The image the added views are placed over. Text views are centred in parentView, so
         * the image is only kept here.
         */
        public PhotoEditorSDKBuilder childView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public PhotoEditorSDKBuilder deleteView(View deleteView) {
            this.deleteView = deleteView;
            return this;
        }

        public PhotoEditorSDKBuilder brushDrawingView(BrushDrawingView brushDrawingView) {
            this.brushDrawingView = brushDrawingView;
            return this;
        }

        /**
         * Each build creates a new PhotoEditorSDK, which hides deleteView as soon as it is
         * constructed.
         */
        public PhotoEditorSDK buildPhotoEditorSDK() {
            return new PhotoEditorSDK(this);
        }
    }
}
