/*
 * Wraps GPUImage's contrast filter as a Picasso transformation. The float field mirrors the
 * filter's setting so key can report it, and setValue keeps the two in step.
 */
package wasabeef.picasso.transformations.gpu;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.wasabeef.picasso.transformations.gpu.GPUFilterTransformation;

/**
 * The served library's contrast filter, with setValue so that one instance kept in the
 * transformation list can be changed in place.
 */
public class ContrastFilterTransformation extends GPUFilterTransformation {

    private float contrast;

    /**
     * @param contrast 0..4, 1 leaves the image unchanged
     */
    public ContrastFilterTransformation(Context context, float contrast) {
        super(context, new GPUImageContrastFilter());
        // Called after super, so the filter already exists; it sets both the field and the filter
        // from the argument.
        setValue(contrast);
    }

    public void setValue(float contrast) {
        this.contrast = contrast;
        // getFilter returns the GPUImageContrastFilter given to the superclass.
        GPUImageContrastFilter filter = getFilter();
        filter.setContrast(this.contrast);
    }

    /**
     * The contrast is in the key so that each value is cached separately.
     */
    @Override public String key() {
        // E.g. 1.5 gives the key ContrastFilterTransformation(contrast=1.5).
        return "ContrastFilterTransformation(contrast=" + contrast + ")";
    }
}
