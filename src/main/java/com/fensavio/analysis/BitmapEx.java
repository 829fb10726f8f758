/*
 * Pairs a bitmap with the pivot used to centre it when drawn.
 */
package com.fensavio.analysis;

import android.graphics.Bitmap;

class BitmapEx {
    Bitmap bitmap;
    float pivot_x;
    float pivot_y;
}
