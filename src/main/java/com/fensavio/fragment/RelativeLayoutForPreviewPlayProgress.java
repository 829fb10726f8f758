/*
 * Draws a filled bar from the left edge, progressWidth pixels wide and as tall as the layout.
 * setWidthForPreviewPlayProgress stores the width and sends a message, and the handler then
 * invalidates the view on the thread that created it.
 */
package com.fensavio.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * プログレス用のレイアウト
 */
public class RelativeLayoutForPreviewPlayProgress extends RelativeLayout {

    private float progressWidth;
    private Handler progressHandler;


    public RelativeLayoutForPreviewPlayProgress(Context context, AttributeSet attrs){
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call the bar is never painted.
        setWillNotDraw(false);
        progressHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                invalidate();
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(63, 81, 181));
        RectF rectFor = new RectF(0, 0, progressWidth, getHeight());
        canvas.drawRect(rectFor, paint);

    }

    public void setWidthForPreviewPlayProgress(float progressWidth) {
        this.progressWidth = progressWidth;
        // Going through the Handler lets callers on other threads request the redraw.
        progressHandler.sendEmptyMessage(0);
    }

}
