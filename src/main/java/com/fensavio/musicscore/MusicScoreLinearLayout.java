/*
 * LinearLayout that paints a translucent rectangle in its own onDraw to mark an edit area;
 * setEditArea stores the bounds and shows it, and setClearEditArea hides it again.
 */
package com.fensavio.musicscore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MusicScoreLinearLayout extends LinearLayout {

    private Paint paint;
    private boolean isDrawFlag= false;
    private RectF rectf;

    public MusicScoreLinearLayout(Context context) {
        super(context);
        // Allow onDraw to be called for this layout
        setWillNotDraw(false);

        paint= new Paint();
        // An alpha of 0x33 out of 0xFF keeps the fill mostly transparent.
        paint.setColor(Color.parseColor("#330bd1f9"));
        rectf = new RectF();

    }

    public MusicScoreLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        paint= new Paint();
        paint.setColor(Color.parseColor("#330bd1f9"));
        rectf = new RectF();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle keeps its last bounds after clearing; only this flag decides whether it is
        // drawn.
        if(isDrawFlag){
            canvas.drawRect(rectf, paint);
        }
    }

    public void setEditArea(float edit_left, float edit_top, float edit_right, float edit_bottom) {
        isDrawFlag =true;

        // Swapping lets the corners arrive in any order: left 80 with right 20 becomes left 20
        // with right 80, and top and bottom are handled the same way.
        if(edit_right < edit_left){
            float temp = edit_right;
            edit_right = edit_left;
            edit_left = temp;
        }

        if(edit_bottom < edit_top){
            float temp = edit_bottom;
            edit_bottom = edit_top;
            edit_top = temp;
        }

        rectf.left = edit_left;
        rectf.top = edit_top;
        rectf.right = edit_right;
        rectf.bottom = edit_bottom;

        // Requests a redraw so onDraw paints the new bounds.
        invalidate();
    }

    public void setClearEditArea() {
        isDrawFlag =false;
        invalidate();
    }
}
