/*
 * Shows a scrolling list of filter previews: each row renders the same album image file through
 * Picasso with one filter type's transformation and a caption. The constructor works out a square
 * tile size once from the activity. onCreateViewHolder sizes each inflated tile and its caption
 * from that value, and onBindViewHolder loads a half-size preview for the row's type. The list is
 * stored without copying and is read on every bind, count and tap. A tap passes the row's type
 * back to the activity through setFilterToAlbumImg.
 */
package wasabeef.picasso.transformations;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fensavio.main.EditAlbumImageActivity;
import com.fensavio.main.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.InvertFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.PixelationFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SketchFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SwirlFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.ToonFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.VignetteFilterTransformation;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder>
{

    private List<FilterAdapter.Type> mDataSet;
    /**
     * Tile edge in pixels, used for both width and height of each row's root layout; previews are
     * loaded at half of it.
     */
    private int iconWidth;
    private EditAlbumImageActivity mContext;
    private File mImgFile;

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
        }
    }

    /**
     * Each constant carries an optional display name used as the row caption.
     */
    public enum Type {

        NoneFilter("None"), Mask, NinePatchMask,

        // Crop
        CropLeftTop, CropLeftCenter, CropLeftBottom, CropCenterTop, CropCenterCenter, CropCenterBottom,
        CropRightTop, CropRightCenter, CropRightBottom, CropSquareCenterCenter, Crop169CenterCenter,
        Crop43CenterCenter, Crop31CenterCenter, Crop31CenterTop, CropQuarterCenterCenter,
        CropQuarterCenterTop, CropQuarterBottomRight, CropHalfWidth43CenterCenter, CropSquare, CropCircle,

        // Image Filters
        ColorFilterRed("Red"), ColorFilterGreen("Green"), ColorFilterBlue("Blue"), ColorFilterYellow("Yellow"),
        Grayscale("Grayscale"), RoundedCorners, Blur("Blur"),
        Toon("Toon"), Sepia("Sepia"), Contrast("Contrast"), Invert("Invert"), Pixel("Pixel"),
        Sketch("Sketch"), Swirl("Swirl"), Brightness("Brightness"), Kuawahara("Kuawahara"),  Vignette("Vignette"),
        ;

        /**
         * Starts empty and is replaced only by the one-argument constructor.
         */
        private String filterName = "";

        Type()
        {
        }

        Type(String name)
        {
            this.filterName = name;
        }

        @Override
        public String toString()
        {
            // Returns the display name, not the constant's identifier, so callers that print a
            // Type get the caption text.
            return this.filterName;
        }
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param data filter types to populate views to be used by RecyclerView.
     */
    public FilterAdapter(EditAlbumImageActivity context, List<FilterAdapter.Type> data, File albumImgFile) {
        this.mContext = context;
        this.mDataSet = data;
        this.mImgFile = albumImgFile;
        // Computed once, so every view holder created later shares this size.
        this.iconWidth = (int) mContext.getPxSizeByHeight(300);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(mContext).
                inflate(R.layout.filter_list_item, viewGroup, false);
        ConstraintLayout mainLayout = v.findViewById(R.id.filter_main);

        // Set width & height
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(iconWidth, iconWidth);
        // Pinning all four edges to the parent centres the iconWidth-by-iconWidth square inside
        // the inflated row.
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        mainLayout.setLayoutParams(layoutParams);

        TextView mTextView = v.findViewById(R.id.title);
        // The caption height comes from the same activity scaling as the tile, for a reference
        // height of 90 rather than 300.
        mTextView.setHeight((int)mContext.getPxSizeByHeight(90));
        mContext.setResizeText(v, R.id.title, 30);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        // Integer division: for example iconWidth 301 gives 150, so the bitmap is resized to 150
        // by 150 before any transformation runs.
        int width = iconWidth/2;

        // Only NoneFilter and the listed colour and GPU filters load an image; every other
        // constant, including named ones such as Contrast, Brightness and Kuawahara, goes to the
        // default branch.
        switch(mDataSet.get(position)) {

            default: {
                // Cancelling first stops a load started when this recycled holder showed another
                // row from landing on it later; clearing the drawable removes the old preview.
                Picasso.with(mContext).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            } break;

            case NoneFilter: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .into(holder.image);
            } break;

            // Alpha 80 out of 255 lays the colour over the image at about 31 percent opacity; the
            // blue, green and yellow cases use the same alpha.
            case ColorFilterRed: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new ColorFilterTransformation(Color.argb(80, 255, 0, 0)))
                    .into(holder.image);
            } break;

            case ColorFilterBlue: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new ColorFilterTransformation(Color.argb(80, 0, 0, 255)))
                    .into(holder.image);
            } break;

            case ColorFilterGreen: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new ColorFilterTransformation(Color.argb(80, 0, 255, 0)))
                    .into(holder.image);
            } break;

            case ColorFilterYellow: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new ColorFilterTransformation(Color.argb(80, 255, 255, 0)))
                    .into(holder.image);
            } break;

            // Saturation 0 removes all colour, giving a fully gray preview.
            case Grayscale: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new GrayscaleTransformation(0))
                    .into(holder.image);
            } break;

            // Blur radius 12 with sampling 1, so the half-size bitmap is blurred without further
            // downscaling.
            case Blur: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new BlurTransformation(mContext, 12, 1))
                    .into(holder.image);
            } break;

            case Toon: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new ToonFilterTransformation(mContext))
                    .into(holder.image);
            } break;

            case Sepia: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new SepiaFilterTransformation(mContext))
                    .into(holder.image);
            } break;

            case Invert: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new InvertFilterTransformation(mContext))
                    .into(holder.image);
            } break;

            // Blocks of 20 pixels on the resized preview.
            case Pixel: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new PixelationFilterTransformation(mContext, 20))
                    .into(holder.image);
            } break;

            case Sketch: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new SketchFilterTransformation(mContext))
                    .into(holder.image);
            } break;

            // Swirl centred in the middle of the image, given as fractions of width and height.
            case Swirl: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new SwirlFilterTransformation(mContext, 0.5f, 1.0f, new PointF(0.5f, 0.5f)))
                    .into(holder.image);
            } break;

            // Black vignette centred in the image, fading from 0 to 0.75.
            case Vignette: {
                Picasso.with(mContext)
                    .load(mImgFile)
                    .resize(width, width)
                    .transform(new VignetteFilterTransformation(mContext, new PointF(0.5f, 0.5f),
                        new float[] { 0f, 0f, 0f }, 0f, 0.75f))
                    .into(holder.image);
            } break;

        }

        // Constants declared without a name print as an empty string, so their rows show no
        // caption.
        holder.title.setText(mDataSet.get(position).toString());

        // A new listener is set on every bind, so a recycled view reports the position of the row
        // it was last bound to.
        holder.image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The type is read from the list at tap time, so it reflects the list's contents
                // then, not at bind time.
                mContext.setFilterToAlbumImg(mDataSet.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
