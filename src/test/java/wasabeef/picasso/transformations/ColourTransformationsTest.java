/*
 * Checks the saturation and duo-tone transformations by running each over a uniform bitmap and
 * reading one pixel back. NATIVE graphics mode has Robolectric do real pixel drawing, so the
 * colours read back are the ones the transformations produce.
 */
package wasabeef.picasso.transformations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The saturation and tone steps of the cover editor's adjust panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourTransformationsTest {

    /**
     * Uniform 4×4, so any pixel the tests read starts as the input colour.
     */
    static Bitmap pixel(int colour) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    @Test
    public void saturationZeroGreysAndOneKeepsTheColour() {
        int grey = new SaturationTransformation(0f).transform(pixel(Color.RED)).getPixel(1, 1);
        // A tolerance of 1 allows for rounding in the grey mix.
        assertEquals(Color.red(grey), Color.green(grey), 1);
        assertEquals(Color.red(grey), Color.blue(grey), 1);
        assertEquals(Color.RED, new SaturationTransformation(1f).transform(pixel(Color.RED)).getPixel(1, 1));
        // Picasso caches results under key(), so two different saturations must not share one key.
        assertNotEquals(new SaturationTransformation(0f).key(), new SaturationTransformation(1f).key());
    }

    @Test
    public void toneWarmsWithPositiveAndCoolsWithNegativeValues() {
        int source = Color.rgb(100, 100, 100);
        int warm = new DuoToneTransformation(0.5f).transform(pixel(source)).getPixel(1, 1);
        // The expected values move red and blue apart by 40 per unit of value: 0.5 gives 100+20
        // and 100−20, and −1 gives 100−40 and 100+40. Green stays at 100.
        assertEquals(120, Color.red(warm), 1);
        assertEquals(100, Color.green(warm), 1);
        assertEquals(80, Color.blue(warm), 1);
        int cool = new DuoToneTransformation(-1f).transform(pixel(source)).getPixel(1, 1);
        assertEquals(60, Color.red(cool), 1);
        assertEquals(140, Color.blue(cool), 1);
        assertEquals(source, new DuoToneTransformation(0f).transform(pixel(source)).getPixel(1, 1));
    }
}
