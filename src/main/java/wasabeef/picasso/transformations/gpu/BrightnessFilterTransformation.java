/*
 * Wraps GPUImage's brightness filter as a Picasso transformation. The float field mirrors the
 * filter's setting so key can report it, and setValue keeps the two in step.
 */
package wasabeef.picasso.transformations.gpu;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.wasabeef.picasso.transformations.gpu.GPUFilterTransformation;

/**
 * The served library's brightness filter, with setValue so that one instance kept in the
 * transformation list can be changed in place.
 */
public class BrightnessFilterTransformation extends GPUFilterTransformation {

    private float brightness;

    /**
     * @param brightness -1..1, 0 leaves the image unchanged
     */
    public BrightnessFilterTransformation(Context context, float brightness) {
        super(context, new GPUImageBrightnessFilter());
        // Called after super, so the filter already exists; it sets both the field and the filter
        // from the argument.
        setValue(brightness);
    }

    public void setValue(float brightness) {
        this.brightness = brightness;
        // getFilter returns the GPUImageBrightnessFilter given to the superclass.
        GPUImageBrightnessFilter filter = getFilter();
        filter.setBrightness(this.brightness);
    }

    /**
     * The brightness is in the key so that each value is cached separately.
     */
    @Override public String key() {
        // E.g. 0.25 gives the key BrightnessFilterTransformation(brightness=0.25).
        return "BrightnessFilterTransformation(brightness=" + brightness + ")";
    }
}
