/*
 * Reuses GrayscaleTransformation's colour matrix with a saturation amount given at construction.
 */
package wasabeef.picasso.transformations;

/**
 * The saturation adjustment: GrayscaleTransformation's colour matrix (0 gives grayscale, 1 leaves
 * colours unchanged, values above 1 make them stronger), with a value that can be changed.
 */
public class SaturationTransformation extends GrayscaleTransformation {

    public SaturationTransformation(float saturation) {
        super(saturation);
    }

    /**
     * Writes the inherited saturation field, so the same instance can be reused with another
     * amount.
     */
    public void setValue(float saturation) {
        this.saturation = saturation;
    }
}
