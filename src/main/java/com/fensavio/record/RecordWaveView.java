/*
 * A custom view with no behaviour of its own: both constructors only pass their arguments to View,
 * and nothing is drawn.
 */
package com.fensavio.record;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class RecordWaveView extends View {
    public RecordWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordWaveView(Context context) {
        super(context);
    }
}
