/*
 * Text view that paints a highlight band over the lower half of its area once setHighlight has
 * been called.
 */
package com.fensavio.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fensavio.main.R;

public class HighlightTextView extends AppCompatTextView {

    private Paint paint;



    public HighlightTextView(Context context) {
        super(context);
    }

    public HighlightTextView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // paint stays null until setHighlight, so nothing extra is drawn before then.
        if(paint != null){
            int height  = getHeight()/2;
            int width = getWidth();
            canvas.drawRect(0,height,width,getHeight(),paint);
        }
        // Drawing the band before super keeps the text on top of it.
        super.onDraw(canvas);

    }

    public void setHighlight(){

        // Each call creates a new Paint with its color taken from resources.
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.hilight_color));
        paint.setAntiAlias(true);
    }

}
