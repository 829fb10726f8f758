/*
 * LinearLayout whose constructors both clear the will-not-draw flag that ViewGroup sets by
 * default, so the layout's own draw pass runs.
 */
package com.fensavio.track;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TrackPianoRollLinearLayout extends LinearLayout {
    public TrackPianoRollLinearLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }
    public TrackPianoRollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }
}
