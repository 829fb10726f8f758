/*
 * Redraws a bitmap through a saturation colour matrix into a new ARGB_8888 bitmap and recycles the
 * source. Saturation 0 gives pure gray, while 1 leaves colours unchanged. key() includes the
 * saturation, so each value gets its own cache entry.
 */
package wasabeef.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class GrayscaleTransformation implements Transformation {

    /**
     * The 0.25 default is always overwritten, since the only constructor assigns the field.
     */
    protected float saturation = 0.25f;

    public GrayscaleTransformation(float saturation) {
        this.saturation = saturation;
    }

    @Override public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);
        // Recycled after drawing, because the caller receives the new bitmap instead.
        source.recycle();
        return result;
    }

    @Override public String key() {
        return "GrayscaleTransformation(stvalue=" + saturation + ")";
    }
    
}
