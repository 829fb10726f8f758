/*
 * An AppCompatImageView that adds no behaviour of its own and is built from layout XML through the
 * two-argument constructor.
 */
package com.fensavio.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The album image of the reordering and move lists.
 */
public class CustomImageView extends AppCompatImageView {
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
