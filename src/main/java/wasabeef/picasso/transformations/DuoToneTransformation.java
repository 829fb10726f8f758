/*
 * A Picasso transformation that copies the image into a new bitmap through a colour matrix,
 * scaling red by 1 + 0.4·tvalue and blue by 1 − 0.4·tvalue, then recycles the source. Because key
 * includes tvalue and setValue can change it, each value is cached as its own result.
 */
package wasabeef.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Shifts the image between two tones, warm and cool, by weighting its red channel against its
 * blue channel through a colour matrix.
 */
public class DuoToneTransformation implements Transformation {

    /**
     * How far red and blue move apart at a value of 1 or -1.
     */
    private static final float TONE_RANGE = 0.4f;

    /**
     * The constructor overwrites this; a value of 0 would leave the image unchanged.
     */
    private float tvalue = 0.0f;

    /**
     * @param tvalue -1..1: 0 leaves the image unchanged, positive values warm it (more red, less
     *               blue) and negative values cool it (more blue, less red)
     */
    public DuoToneTransformation(float tvalue) {
        this.tvalue = tvalue;
    }

    @Override public Bitmap transform(Bitmap source) {
        // The copy is always ARGB_8888 at the source's size, whatever config the source has.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        ColorMatrix cm = new ColorMatrix();
        // A value of 0.5 scales red by 1.2 and blue by 0.8; green and alpha are kept.
        cm.setScale(1.0f + tvalue * TONE_RANGE, 1.0f, 1.0f - tvalue * TONE_RANGE, 1.0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // Channel results are clamped to 0..255: at tvalue 1 a red of 200 becomes 280 and is cut
        // to 255, while a blue of 200 becomes 120.
        canvas.drawBitmap(source, 0, 0, paint);
        // The source is recycled because a new bitmap is returned, as Picasso requires.
        source.recycle();
        return result;
    }

    /**
     * A new value also changes key, so a later load with this instance produces a separately
     * cached image.
     */
    public void setValue(float tvalue) {
        this.tvalue = tvalue;
    }

    /**
     * The tone value is in the key so that results for different values are cached separately.
     */
    @Override public String key() {
        return "DuoToneTransformation(tvalue=" + tvalue + ")";
    }

}
