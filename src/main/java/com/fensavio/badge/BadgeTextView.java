/*
 * Text view that can draw a filled circle badge in its top-right corner, sized from the screen so
 * it scales with display resolution.
 */
package com.fensavio.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fensavio.main.R;

public class BadgeTextView extends AppCompatTextView {

    private boolean badgeFlag = false;

    private Paint paint;

    private float circleWidth = 10f;
    private float rightPadding = 27f;


    public BadgeTextView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.badge_color));
        paint.setAntiAlias(true);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // The radius scales with screen height; for example, a 2000 px tall screen gives about 9
        // px.
        circleWidth = height * 0.004497751f;
        // Right padding scales with screen width: 1440 px wide gives 27 px, and 1080 px gives
        // about 20 px.
        rightPadding = width * (27f/1440f);
    }

    public BadgeTextView(Context context, AttributeSet set) {
        super(context, set);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.badge_color));
        paint.setAntiAlias(true);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        circleWidth = height * 0.004497751f;
        rightPadding = width * (27f/1440f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(badgeFlag){
            // The centre sits one radius in from both the right and top edges, so the circle
            // touches both.
            canvas.drawCircle(this.getWidth() - circleWidth, circleWidth, circleWidth, paint);
        }
    }

    public void setVisibleRedBadge(boolean badgeFlag){

        this.badgeFlag = badgeFlag;
        if(badgeFlag) {
            // The padding moves the text down and away from the right edge so the badge doesn't
            // cover it; hiding the badge leaves the padding as it is.
            setPadding(0,(int) circleWidth, (int) rightPadding, 0);
        }
    }
}
