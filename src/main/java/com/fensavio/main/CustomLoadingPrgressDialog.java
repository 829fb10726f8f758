/*
 * A non-cancelable dialog without a title that shows a percentage label above a circular
 * CustomProgressBar, with an image placed at the same spot. Sizes are designed for a 1440x2560
 * reference and scaled to the width and height the caller passes in. getRateFromPx turns a
 * reference pixel value into a fraction of the reference dimension, and
 * getResizedByDisplayStandardValue multiplies that fraction by the matching real dimension.
 * setProgress updates the label, the arc and the stored value together.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomLoadingPrgressDialog extends Dialog {
    int currentProgress = 0;
    int currentDeviceDisplayWidth;
    int currentDeviceDisplayHeight;

    private TextView progressText;
    private CustomProgressBar progressBar;

    public CustomLoadingPrgressDialog(Context context, int displayWidth, int displayHeight) {
        super(context);

        setCancelable(false);

        currentProgress = 0;
        currentDeviceDisplayWidth = displayWidth;
        currentDeviceDisplayHeight = displayHeight;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_progress_dialog);
        progressBar = findViewById(R.id.loading_progress_bar);
        // The bar scales its stroke and insets from the real width, and this must happen before it
        // first draws.
        progressBar.setCurrentDeviceWidth(displayWidth);
        progressText = findViewById(R.id.progress_text);
        ImageView imageView = findViewById(R.id.center_image);

        // Example on 1080x1920: the margin is 1920 * 26/2560, about 19 px, and the circle is 1080
        // * 260/1440 = 195 px square.
        int circleMarginTopBottom = getResizedByDisplayStandardValue(displayHeight, getRateFromPx(2560, 26));
        int circleWidth = getResizedByDisplayStandardValue(displayWidth, getRateFromPx(1440, 260));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(circleWidth, circleWidth);
        layoutParams.setMargins(0, circleMarginTopBottom, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.progress_text);
        progressBar.setLayoutParams(layoutParams);

        // Gives the image the same size and rules as the progress bar, so it sits exactly behind
        // or over the circle.
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(circleWidth, circleWidth);
        imageViewParams.setMargins(0, circleMarginTopBottom, 0, 0);
        imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageViewParams.addRule(RelativeLayout.BELOW, R.id.progress_text);
        imageView.setLayoutParams(imageViewParams);

        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextViewSize(4.77f));
        progressText.setText("0%");
    }

    public void setProgress(int progress) {
        progressText.setText(progress + "%");
        // The label shows the raw value, but the arc gets progress % 101, so 0 to 100 pass through
        // unchanged, 100 draws the full circle, and 101 wraps to 0.
        progressBar.setCurrentProgress(progress % 101);
        currentProgress = progress;
    }

    public int getProgress() {
        return currentProgress;
    }

    /**
     * A reference of 1440 is swapped for the real width and 2560 for the real height; any other
     * value is scaled as given.
     */
    protected int getResizedByDisplayStandardValue(int px, float rate) {
        int result = px;
        if (px == 1440) {
            result = currentDeviceDisplayWidth;
        } else if (px == 2560) {
            result = currentDeviceDisplayHeight;
        }
        return (int) ((result) * rate);
    }

    /**
     * Text size is a percentage of the shorter screen side, e.g. 4.77 on 1080x1920 gives about
     * 51.5 px.
     */
    protected float getTextViewSize(float standardSize) {
        int min = (currentDeviceDisplayWidth >= currentDeviceDisplayHeight ? currentDeviceDisplayHeight : currentDeviceDisplayWidth);
        return min * standardSize / 100;
    }

    /**
     * Every branch gives px / standard, e.g. 260 on 1440 gives about 0.1806.
     */
    protected float getRateFromPx(int standard, int px) {
        if (standard == 1440) {
            return (px * 100f / 1440) / 100f;
        } else if (standard == 2560) {
            return (px * 100f / 2560) / 100f;
        } else {
            return (px * 100f / standard) / 100f;
        }
    }

}
