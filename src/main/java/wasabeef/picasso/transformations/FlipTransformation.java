/*
 * Mirrors a bitmap horizontally, vertically or both by scaling with -1 on an axis and shifting the
 * result back onto the canvas. It draws into a new ARGB_8888 bitmap of the same size and recycles
 * the source. key() includes x and y, so each flip setting is cached separately.
 */
package wasabeef.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class FlipTransformation implements Transformation {

    private int x = 1;
    private int y = 1;

    /**
     * Scales the image by x and y; 1 keeps an axis, -1 flips it.
     *
     * @param x scale factor in X
     * @param y scale factor in Y
     */
    public FlipTransformation(int x, int y) {
		this.x = x;	
		this.y = y;	
	}

    @Override public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
            Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		Matrix matrix = new Matrix();
		matrix.setScale(x, y);

		int cWidth = canvas.getWidth();
		int cHeight = canvas.getHeight();

		// Any value other than 1 is treated as a flip: scaling by -1 maps x in 0..width to
		// -width..0, so shifting by width brings it back; for width 100, pixel 10 lands at 90.
		int xVal = x == 1 ? 0 : cWidth;
		int yVal = y == 1 ? 0 : cHeight;

		matrix.postTranslate(xVal, yVal);
		canvas.drawBitmap(source, matrix, paint);
        
        // The source is recycled after drawing because a new bitmap is returned in its place.
        source.recycle();

        return result;
    }

    /**
     * Changing the values also changes key(), so later requests are cached separately.
     */
    public void setValue(int x, int y) {
        this.x = x;	
		this.y = y;	
    }


    @Override public String key() {
        return "FlipTransformation(x=" + x + ",y=" + y + ")";
    }
    
}
