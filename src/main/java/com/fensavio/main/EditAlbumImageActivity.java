/*
 * Lets the user edit one album cover image, then hands the result back as a PNG path. The source
 * file comes from the "album_path" extra. When "from_activity" is non-negative, the source is
 * instead replaced by a gallery pick followed by a square crop. Filters, brightness, contrast,
 * saturation, temperature and flips are Picasso transformations kept in transformationList: the
 * filter sits at index 0 and the others are appended on first use. setEditedAlbumImage reloads the
 * file with every non-null entry whenever a value is committed. Text and brush strokes are layered
 * over the image by photoEditorSDK. The public mode handlers first call setInitEditMode, then fill
 * the top and middle panels with icons, seekbars or color pickers. editDone renders the panel view
 * into a bitmap, saves it and passes the path to the static callback.
 */
package com.fensavio.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensavio.mediaeffects.BrushDrawingView;
import com.fensavio.mediaeffects.ColorPickerAdapter;
import com.fensavio.mediaeffects.FontListParser;
import com.fensavio.mediaeffects.OnPhotoEditorSDKListener;
import com.fensavio.mediaeffects.PhotoEditorSDK;
import com.fensavio.mediaeffects.ViewType;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;
import wasabeef.picasso.transformations.DuoToneTransformation;
import wasabeef.picasso.transformations.FilterAdapter;
import wasabeef.picasso.transformations.FlipTransformation;
import wasabeef.picasso.transformations.GrayscaleTransformation;
import wasabeef.picasso.transformations.SaturationTransformation;
import wasabeef.picasso.transformations.gpu.BrightnessFilterTransformation;
import wasabeef.picasso.transformations.gpu.ContrastFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.InvertFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.KuwaharaFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.PixelationFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SketchFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SwirlFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.ToonFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.VignetteFilterTransformation;

public class EditAlbumImageActivity extends ActivitiesManagerActivity implements OnPhotoEditorSDKListener {

    /**
     * Selects which adjustment the shared seekbar listener writes: 1 brightness, 2 contrast, 3
     * saturation, 4 temperature. Index 0 (rotation) is wired to showRotate instead, so the seekbar
     * never runs with 0.
     */
    private int editIndex = 0;
    /**
     * Degrees of rotation, stepped by 90 in getRotateClickListener. setEditedAlbumImage applies it
     * only when it is above 1.
     */
    private float editRotationAngle = 0.0f;
    /**
     * Range -1..1, from progress/256 - 1 on a 0..512 seekbar. The default 0 sits at progress 256.
     */
    private float editBrightness = 0.0f;
    /**
     * Range 0..2, from progress/256. The default 1 sits at progress 256.
     */
    private float editContrast = 1.0f;
    /**
     * Same 0..2 mapping as contrast, with the neutral value 1 at progress 256.
     */
    private float editSaturation = 1.0f;
    /**
     * Same -1..1 mapping as brightness, with 0 at progress 256.
     */
    private float editTemperature = 0.0f;
    /**
     * The filter last chosen. It is read by setVisibleFilterSeekbar and by the filter seekbar
     * listener to know which value a drag changes.
     */
    private FilterAdapter.Type currentSelectedFilterType = FilterAdapter.Type.NoneFilter;

    private ImageView albumImageView;

    /**
     * Not assigned in this class, so onCreate adds null here as the placeholder for slot 0.
     * setFilterToAlbumImg later overwrites that slot.
     */
    private Transformation filterT;

    /**
     * Created on the first flip and appended to transformationList. Later flips mutate it with
     * setValue instead of adding another.
     */
    private FlipTransformation ft;

    /**
     * Each adjustment transformation is created on the first touch of its seekbar and appended
     * once. Releases then only call setValue on the kept instance, so the list holds no
     * duplicates.
     */
    private BrightnessFilterTransformation bf;

    private ContrastFilterTransformation cf;

    private SaturationTransformation st;

    private DuoToneTransformation dt;
    /**
     * Index 0 is the current filter, or null for none. Later entries appear in the order the
     * adjustments and flips were first used, which is also the order Picasso applies them.
     */
    private List<Transformation> transformationList = new ArrayList<Transformation>();

    /**
     * File the editor reads from. It is replaced by the converted crop result in onActivityResult.
     */
    private File currentAlbumImgFile;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * PICK_FROM_CAMERA and PICK_FROM_ALBUM share one branch there.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_IMAGE = 2;
    private static final int REQUEST_TAKE_GALLERY_VIDEO = 3;
    /**
     * Set from the gallery pick result and used as the data of the crop intent.
     */
    private Uri imageCaptureUri;
    /**
     * Points at the empty file created before the crop starts. After the crop returns, that file
     * is read, deleted, and this field is set back to null.
     */
    private Uri cropImagedUri;

    /**
     * Palette shared by every color picker built in getColorRecyclerView. The order of additions
     * in onCreate is the order shown.
     */
    private ArrayList<Integer> colorPickerColors;

    /**
     * Kept parallel to middlePannelImageViewList, index for index. Each middle-panel builder
     * recreates both lists, so setMiddlePannelEnableColor always addresses the panel currently
     * shown.
     */
    private List<TextView> middelPannelTextViewList;
    private List<ImageView> middlePannelImageViewList;

    private RelativeLayout parentImageRelativeLayout;

    private PhotoEditorSDK photoEditorSDK;

    /**
     * Static, so it must be assigned from outside before editDone runs. While it is null, editDone
     * finishes without saving anything.
     */
    public static AlbumImageBitmapCallBackInterface albumImageBitmapCallBackInterface;

    /**
     * Becomes part of every analytics event name. When it is null, sendGALogEditMode logs nothing.
     */
    private String fromActivityName;

    // Temp value
    private boolean isEditedCoverArt = false;
    /**
     * Parsed with Color.parseColor for every CustomSeekbar this class creates.
     */
    private String seekbarProgressColor = "#aaaaaa";

    /**
     * Alpha of the tint overlay for each color filter. The seekbar max is 160, so the value stays
     * within 0..160, and the default 80 is half strength on the slider.
     */
    private int redFilterValue = 80;
    private int blueFilterValue = 80;
    private int greenFilterValue = 80;
    private int yellowFilterValue = 80;
    /**
     * Slider 0..50 divided by 100 gives 0..0.5. The transformation receives 0.5 minus this value,
     * so the default 0.25 passes 0.25 and a full slider passes 0.
     */
    private float grayScaleFilterSaturationValue = 0.25f;
    /**
     * Blur radius on a 0..24 slider. A value of 0 is replaced by 1 when the transformation is
     * built.
     */
    private int blurFilterRadiusValue = 12;
    /**
     * Pixel size on a 0..40 slider. A value of 0 is replaced by 1.0f.
     */
    private int pixelFilterRadiusValue = 20;
    /**
     * Slider 0..100 divided by 100, used as the swirl radius.
     */
    private float swirlFilterRadiusValue = 0.5f;
    /**
     * Slider 0..50 divided by 100. The vignette end is 1 minus this value, so the default 0.25
     * ends the vignette at 0.75.
     */
    private float vignettFilterRadiusValue = 0.25f;

    /**
     * Sign factors of +1 or -1 for each axis, negated on each flip and pushed into ft.
     */
    private int flipX = 1;
    private int flipY = 1;


    /**
     * Set by showFilters and null until then. setVisibleFilterSeekbar and setFilterSeekbar return
     * early on null, so setFilterToAlbumImg still works without a filter panel.
     */
    private CustomSeekbar filterControlSeekbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "album_path" must be present: new File(null) throws a NullPointerException before the
        // layout is even set.
        Intent getIntent = getIntent();
        String albumArtPath = getIntent.getStringExtra("album_path");
        currentAlbumImgFile = new File(albumArtPath);
        // -1 when the extra is absent. Any value of 0 or more sends the user to pick a new image
        // below.
        int fromIntentCode = getIntent.getIntExtra("from_activity", -1);

        fromActivityName = getIntent.getStringExtra("from_activity_name");

        // Must come before initAlbumImg, which looks up album_image in this layout.
        setContentView(R.layout.edit_album_img_layout);
        
        // transformationList is still empty here, so the first load shows the unmodified file.
        initAlbumImg();


        parentImageRelativeLayout = (RelativeLayout)findViewById(R.id.parent_image_rl);

        BrushDrawingView brushDrawingView = (BrushDrawingView)findViewById(R.id.drawing_view);

        RelativeLayout deleteLayout = (RelativeLayout)findViewById(R.id.delete_rl);
        // Binds the editor to the image's parent layout, the image view, the delete area and the
        // brush view. Text and strokes are therefore placed over albumImageView.
        photoEditorSDK = new PhotoEditorSDK
                .PhotoEditorSDKBuilder(this)
                .parentView(parentImageRelativeLayout)
                .childView(albumImageView)
                .deleteView(deleteLayout)
                .brushDrawingView(brushDrawingView)
                .buildPhotoEditorSDK();

        // Lets onRemoveViewListener reset the panels after an overlay is removed.
        photoEditorSDK.setOnPhotoEditorSDKListener(this);

        // The first entry is transparent, so it is the first swatch in every picker.
        colorPickerColors = new ArrayList<>();
        colorPickerColors.add(getResources().getColor(R.color.transpanent));
        colorPickerColors.add(getResources().getColor(R.color.black));
        colorPickerColors.add(getResources().getColor(R.color.primary_text_selector));
        colorPickerColors.add(getResources().getColor(R.color.blue_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.brown_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.green_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.orange_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.red_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.red_orange_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.sky_blue_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.violet_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.white));
        colorPickerColors.add(getResources().getColor(R.color.yellow_color_picker));
        colorPickerColors.add(getResources().getColor(R.color.yellow_green_color_picker));


        setResizeText(R.id.export_title, 65);
        setResizeText(R.id.edit_done, 55);

        TextView filterTextView = (TextView) findViewById(R.id.filter_text);
        // The same top padding is applied to all four bottom labels so they line up under their
        // icons.
        filterTextView.setPadding(0, (int)getPxSizeByHeight(30), 0, 0);
        setResizeText(R.id.filter_text, 42);

        TextView editTextView = (TextView) findViewById(R.id.edit_text);
        editTextView.setPadding(0, (int)getPxSizeByHeight(30), 0, 0);
        setResizeText(R.id.edit_text, 42);

        TextView addTextTextView = (TextView) findViewById(R.id.text_text);
        addTextTextView.setPadding(0, (int)getPxSizeByHeight(30), 0, 0);
        setResizeText(R.id.text_text, 42);

        TextView brushTextView = (TextView) findViewById(R.id.brush_text);
        brushTextView.setPadding(0, (int)getPxSizeByHeight(30), 0, 0);
        setResizeText(R.id.brush_text, 42);

        setResizeText(R.id.delete_tv, 80);
        TextView deleteTv = (TextView)findViewById(R.id.delete_tv);
        int deletePadding = (int)getPxSizeByWidth(20);
        deleteTv.setPadding(deletePadding, deletePadding, deletePadding, deletePadding);

        // The picker result arrives in onActivityResult as PICK_FROM_ALBUM, which then launches
        // the crop.
        if(fromIntentCode >= 0) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            startActivityForResult(intent, PICK_FROM_ALBUM);
        } else {
			// A screen event is logged only when the existing image is edited, not when a new one
			// is picked.
			sendGALogEditMode("screen_"+fromActivityName+"_cover_edit");
        }
        
        // Same width-scaled size that the brush Size tab resets to, with full hardness.
        photoEditorSDK.setBrushSize(getPxSizeByWidth(51));
        photoEditorSDK.setBrushHardness(1.0f);

        // Reserves slot 0 for the filter. Without it, transformationList.set(0, ...) in
        // setFilterToAlbumImg throws IndexOutOfBoundsException, and appended adjustments would
        // take index 0.
        transformationList.add(filterT);
    }
    
    private void sendGALogEditMode(String param) {
		// The first argument is passed through unchanged. Logging is skipped entirely when
		// fromActivityName is null.
		if(fromActivityName != null) Utils.firebaseLogEvent(0,param);
    }

    /**
     * Resets editing state first, turning off brush mode, the text boundary and the panels, so the
     * snapshot is taken with the editor idle. The activity finishes whether or not a callback is
     * registered.
     */
    public void editDone(View v) {
        setInitEditMode();
        if(albumImageBitmapCallBackInterface != null) {
			sendGALogEditMode(fromActivityName+"_cover_edit_done");
            // Renders the on-screen panel rather than re-processing the file. The saved image
            // therefore has the view's size and includes whatever is drawn inside that panel.
            Bitmap editedBitmap = convertViewToBitmap((ConstraintLayout)findViewById(R.id.video_image_pannel));
            String filePath = getTempAlbumImgFile().getAbsolutePath();
            // saveBitmap writes nothing for a null bitmap. The path is handed to the callback
            // either way.
            saveBitmap(editedBitmap, filePath);
            albumImageBitmapCallBackInterface.setEditedAlbumBitmapCallBack(filePath);
        }
        finish();
    }

    /**
     * Writes the bitmap as PNG; the quality value 100 has no effect on lossless PNG. Write errors
     * are printed and the stream is closed in finally. A null bitmap produces no file.
     */
    private void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream fop = null;
        if (bitmap != null) {
            try {
                fop = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fop);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(fop != null) {
                    try {
                        fop.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



    /**
     * Called from onCreate and again after a crop. It resets the four adjustment values to neutral
     * and reloads the image with the current transformationList.
     */
    private void initAlbumImg() {
        albumImageView = (ImageView)findViewById(R.id.album_image);
        editRotationAngle = 0;
        editBrightness = 0;
        editContrast = 1;
        editSaturation = 1;
        editTemperature = 0;
        setEditedAlbumImage();
    }


    /**
     * Hides the filter strip and empties both panels, so each mode starts with nothing left from
     * the previous one.
     */
    public void removeAllMiddleTopPannelViews() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.filter_reyclerview);
        recyclerView.setVisibility(RecyclerView.INVISIBLE);

        initEditTopPannel();
        initEditMiddlePannel();
    }

    /**
     * Every mode entry and editDone call this first. It dims all four bottom icons and labels,
     * turns off text selection and brush drawing, and clears the panels.
     */
    private void setInitEditMode() {
        setColorBottomIconsByEnable(false);
        photoEditorSDK.setEditTextBoundaryInvisible();
        photoEditorSDK.setBrushDrawingMode(false);
        removeAllMiddleTopPannelViews();
    }

    /**
     * Returns the emptied container so the caller can fill it.
     */
    private LinearLayout initEditTopPannel() {
        LinearLayout topEditPannel = (LinearLayout) findViewById(R.id.top_edit_contents_pannel);
        topEditPannel.removeAllViews();
        return topEditPannel;
    }

    private LinearLayout initEditMiddlePannel() {
        LinearLayout midPannel = (LinearLayout) findViewById(R.id.middle_edit_contents_pannel);
        midPannel.removeAllViews();
        return midPannel;
    }

    /**
     * Filters with no adjustable parameter hide the seekbar. All others show it.
     */
    private void setVisibleFilterSeekbar() {
        if(filterControlSeekbar == null) return;
        if(currentSelectedFilterType == FilterAdapter.Type.NoneFilter
                || currentSelectedFilterType == FilterAdapter.Type.Toon
                || currentSelectedFilterType == FilterAdapter.Type.Sepia
                || currentSelectedFilterType == FilterAdapter.Type.Invert
                || currentSelectedFilterType == FilterAdapter.Type.Sketch) {
            filterControlSeekbar.setVisibility(View.INVISIBLE);
        } else {
            filterControlSeekbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Max is set before progress because SeekBar clamps progress to the current max. Switching
     * from Grayscale (max 50) to Red with value 80 would otherwise leave the thumb at 50.
     */
    private void setFilterSeekbar(int max, int progress) {
        if(filterControlSeekbar == null) return;
        setVisibleFilterSeekbar();
        filterControlSeekbar.setMax(max);
        filterControlSeekbar.setProgress(progress);
    }
    /**
     * Replaces slot 0 with a freshly built transformation for the type, using the stored
     * parameter, reconfigures the filter seekbar, and redraws. Parameters persist per filter, so
     * returning to a filter restores its last strength.
     */
    public void setFilterToAlbumImg(FilterAdapter.Type type) {
        currentSelectedFilterType = type;
        switch (currentSelectedFilterType) {
            case NoneFilter: {
                transformationList.set(0, null);
                setVisibleFilterSeekbar();
                break;
            }
            case ColorFilterRed: {
                setFilterSeekbar(160, redFilterValue);
                // The stored value is the alpha of the tint. The default 80 gives
                // argb(80,255,0,0), about 31 percent opaque red.
                transformationList.set(0, new ColorFilterTransformation(Color.argb(redFilterValue, 255, 0, 0)));
                break;
            }
            case ColorFilterBlue: {
                setFilterSeekbar(160, blueFilterValue);
                transformationList.set(0, new ColorFilterTransformation(Color.argb(blueFilterValue, 0, 0, 255)));
                break;
            }
            case ColorFilterGreen: {
                setFilterSeekbar(160, greenFilterValue);
                transformationList.set(0, new ColorFilterTransformation(Color.argb(greenFilterValue, 0, 255, 0)));
                break;
            }
            case ColorFilterYellow: {
                setFilterSeekbar(160, yellowFilterValue);
                transformationList.set(0, new ColorFilterTransformation(Color.argb(yellowFilterValue, 255, 255, 0)));
                break;
            }
            case Grayscale: {
                // The seekbar shows value*100, so the default 0.25 appears as 25 of 50.
                setFilterSeekbar(50, (int)(grayScaleFilterSaturationValue*100));
                transformationList.set(0, new GrayscaleTransformation(0.5f - grayScaleFilterSaturationValue));
                break;
            }
            case Blur: {
                setFilterSeekbar(24, blurFilterRadiusValue);
                // A radius of 0 is bumped to 1. The last argument is the sampling factor, 1 here.
                transformationList.set(0, new BlurTransformation(this, blurFilterRadiusValue > 0 ? blurFilterRadiusValue : 1, 1));
                break;
            }
            case Toon: {
                setVisibleFilterSeekbar();
                transformationList.set(0, new ToonFilterTransformation(this));
                break;
            }
            case Sepia: {
                setVisibleFilterSeekbar();
                transformationList.set(0, new SepiaFilterTransformation(this));
                break;
            }
            case Invert: {
                setVisibleFilterSeekbar();
                transformationList.set(0, new InvertFilterTransformation(this));
                break;
            }
            case Pixel: {
                setFilterSeekbar(40, pixelFilterRadiusValue);
                // A size of 0 is bumped to 1.0f.
                transformationList.set(0, new PixelationFilterTransformation(this, pixelFilterRadiusValue > 0 ? pixelFilterRadiusValue : 1.0f));
                break;
            }
            case Sketch: {
                setVisibleFilterSeekbar();
                transformationList.set(0, new SketchFilterTransformation(this));
                break;
            }
            case Swirl: {
                // Radius 0.5 shows as 50 of 100. Angle 1 and the image centre are fixed.
                setFilterSeekbar(100, (int) (100 * swirlFilterRadiusValue));
                transformationList.set(0, new SwirlFilterTransformation(this, swirlFilterRadiusValue, 1f, new PointF(0.5f, 0.5f)));
                break;
            }
            case Kuawahara: {
                setVisibleFilterSeekbar();
                // Uses a fixed radius of 25. No seekbar range is set for it.
                transformationList.set(0, new KuwaharaFilterTransformation(this, 25));
                break;
            }
            case Vignette: {
                // The default 0.25 shows as 25 of 50. The vignette runs from the centre, with
                // black, start 0 and end 1 minus the value.
                setFilterSeekbar(50, (int) (100 * vignettFilterRadiusValue));
                transformationList.set(0, new VignetteFilterTransformation(this, new PointF(0.5f, 0.5f),
                        new float[]{0.0f, 0.0f, 0.0f}, 0f, 1.0f - vignettFilterRadiusValue));
                break;
            }
        }
        // Every branch, including NoneFilter, ends by reloading the image.
        setEditedAlbumImage();
    }

    /**
     * The argument only chooses the branch. When it is non-null, the file loads with rotation, a
     * new flip built from flipX/flipY and transformationList as it stands; otherwise the
     * no-argument version is used.
     */
    private void setEditedAlbumImage(Transformation filterT) {
        if (filterT != null) {
            Picasso.with(this)
                    .load(currentAlbumImgFile)
                    .rotate(editRotationAngle)
                    .transform(new FlipTransformation(flipX, flipY))
                    .transform(transformationList)
                    .into(albumImageView);
        } else {
            setEditedAlbumImage();
        }
    }

    /**
     * Rebuilds the displayed image from the file. The fixed order is rotation, then the non-null
     * transformations in list order. It returns without loading if there is no file.
     */
    private void setEditedAlbumImage() {
        if (currentAlbumImgFile == null) return;
        // Null entries are dropped because slot 0 is null when no filter is chosen.
        List<Transformation> tran = new ArrayList<Transformation>();
        for (int i = 0; i < transformationList.size(); i++) {
            if (transformationList.get(i) != null) {
                tran.add(transformationList.get(i));
            }
        }
        // Drops Picasso's cached copies of this file, so the load below decodes and transforms
        // again even though mutated transformation objects are reused.
        Picasso.with(this).invalidate(currentAlbumImgFile);
        // Angles are multiples of 90, so "above 1" separates 0 from real rotations; at 0 no rotate
        // call is made.
        if (editRotationAngle > 1) {
            Picasso.with(this)
                    .load(currentAlbumImgFile)
                    .rotate(editRotationAngle)
                    .transform(tran)
                    .into(albumImageView);
        } else {
            Picasso.with(this)
                    .load(currentAlbumImgFile)
                    .transform(tran)
                    .into(albumImageView);
        }
    }

    /**
     * Label above an adjustment seekbar showing its position as a percentage of max.
     */
    private TextView getSeekbarValueTextView() {
        TextView seekBarValueLabel = new TextView(this);
        seekBarValueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxSizeByWidth(42));
        seekBarValueLabel.setTextColor(getResources().getColor(R.color.white));
        seekBarValueLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        seekBarValueLabel.setPadding(0, 0, 0, (int)getPxSizeByWidth(20));
        return seekBarValueLabel;
    }

    private LinearLayout getVerticalLinearLayout() {
        LinearLayout midLinearLayout = new LinearLayout(this);
        midLinearLayout.setOrientation(LinearLayout.VERTICAL);
        midLinearLayout.setGravity(Gravity.CENTER);
        midLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return midLinearLayout;
    }

    /**
     * Builds the seekbar for one adjustment (conMode 1..4) in the top panel. Dragging only updates
     * the float field and label. Releasing copies the value into the matching transformation and
     * redraws, so each adjustment costs one reload per gesture.
     */
    private View.OnClickListener getControlModeClickListener(final int conMode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout topPannel = initEditTopPannel();

                LinearLayout midLinearLayout = getVerticalLinearLayout();

                final TextView seekbarValueTextView = getSeekbarValueTextView();
                seekbarValueTextView.setTextColor(getResources().getColor(R.color.white));
                midLinearLayout.addView(seekbarValueTextView);

                // Add SeekBar
                final CustomSeekbar seekBar = new CustomSeekbar(EditAlbumImageActivity.this,
                        Color.parseColor(seekbarProgressColor));
                seekBar.getProgressDrawable().setColorFilter(
                        new PorterDuffColorFilter(
                                getResources().getColor(R.color.white_0),
                                PorterDuff.Mode.MULTIPLY));

                // 512 steps with 256 as neutral, matching the mappings in onProgressChanged.
                seekBar.setMax(512);
                seekBar.setProgress(256);
                seekBar.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // By this point onStartTrackingTouch has created the transformation, so
                        // the kept instance takes the new value before the redraw.
                        switch (editIndex) {
                            case 1: {
                                bf.setValue(editBrightness);
                                break;
                            }
                            case 2: {
                                cf.setValue(editContrast);
                                break;
                            }
                            case 3: {
                                st.setValue(editSaturation);
                                break;
                            }
                            case 4: {
                                dt.setValue(editTemperature);
                                break;
                            }
                        }
                        setEditedAlbumImage();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Creates the transformation on the first touch of this adjustment and
                        // appends it. Its position in transformationList, and so its order of
                        // application, follows the order the adjustments were first used.
                        switch (editIndex) {
                            case 1: {
                                if (bf == null) {
                                    bf = new BrightnessFilterTransformation(EditAlbumImageActivity.this, editBrightness);
                                    transformationList.add(bf);
                                }
                                break;
                            }
                            case 2: {
                                if (cf == null) {
                                    cf = new ContrastFilterTransformation(EditAlbumImageActivity.this, editContrast);
                                    transformationList.add(cf);
                                }
                                break;
                            }
                            case 3: {
                                if (st == null) {
                                    st = new SaturationTransformation(editSaturation);
                                    transformationList.add(st);
                                }
                                break;
                            }
                            case 4: {
                                if (dt == null) {
                                    dt = new DuoToneTransformation(editTemperature);
                                    transformationList.add(dt);
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Percentage of max: progress 384 of 512 shows 75.
                            seekbarValueTextView.setText(""+ (int)(100.0f * ((float)progress / (float)seekBar.getMax())));
                            switch (editIndex) {
                                case 1: {
						// Progress 384 gives 384/256 - 1 = 0.5, and progress 0 gives -1.
						editBrightness = progress/256f-1;
                                    break;
                                }
                                case 2: {
						// Progress 384 gives 1.5, and progress 0 gives 0.
						editContrast = progress/256f;
                                    break;
                                }
                                case 3: {
						editSaturation = progress/256f;
                                    break;
                                }
                                case 4: {
						// Same mapping as brightness: progress 128 gives -0.5.
						editTemperature = progress/256f-1;
                                    break;
                                }
                            }

                        }
                    }
                });

                midLinearLayout.addView(seekBar);
                topPannel.addView(midLinearLayout);

                // The listener reads editIndex when events fire, so setting it after the listener
                // is attached is enough.
                editIndex = conMode;
                setMiddlePannelEnableColor(editIndex);
                switch(editIndex) {
                    case 1: {
                        // Seeds the thumb from the stored value; brightness 0 lands at 256. The
                        // change is not from the user, so onProgressChanged leaves the fields
                        // alone.
                        seekBar.setProgress((int)((editBrightness + 1.0f)*256));
                        break;
                    }
                    case 2: {
                        seekBar.setProgress((int)(editContrast*256));
                        break;
                    }
                    case 3: {
                        seekBar.setProgress((int)(editSaturation*256));
                        break;
                    }
                    case 4: {
                        seekBar.setProgress((int)((editTemperature + 1.0f)*256));
                        break;
                    }
                }
                // The label starts at the seeded position: 256 of 512 shows 50.
                seekbarValueTextView.setText("" + (int)(100.0f * ((float)seekBar.getProgress() / (float)seekBar.getMax())));
            }
        };
    }

    /**
     * Sets all four bottom icons and labels to one state. Callers then brighten the single active
     * one.
     */
    private void setColorBottomIconsByEnable(boolean b) {
        ImageView filter = (ImageView)findViewById(R.id.filter);
        ImageView edit = (ImageView)findViewById(R.id.edit);
        ImageView text = (ImageView)findViewById(R.id.text);
        ImageView brush = (ImageView)findViewById(R.id.brush);
        iconEnableColorFilter(b, filter);
        iconEnableColorFilter(b, edit);
        iconEnableColorFilter(b, text);
        iconEnableColorFilter(b, brush);

        TextView filterTV = (TextView)findViewById(R.id.filter_text);
        TextView editTV = (TextView)findViewById(R.id.edit_text);
        TextView textTV = (TextView)findViewById(R.id.text_text);
        TextView brushTV = (TextView)findViewById(R.id.brush_text);
        textEnableColor(b, filterTV);
        textEnableColor(b, editTV);
        textEnableColor(b, textTV);
        textEnableColor(b, brushTV);
    }

    /**
     * Opens the filter mode: a horizontal strip of filter previews built from the current file,
     * plus one shared seekbar. The seekbar is stored in filterControlSeekbar so
     * setFilterToAlbumImg can show, hide and range it.
     */
    public void showFilters(View v) {
        isEditedCoverArt = true;
        setInitEditMode();

        initEditMiddlePannel();
        // v must be an ImageView, or this cast throws ClassCastException.
        iconEnableColorFilter(true, (ImageView)v);
        textEnableColor(true, (TextView)findViewById(R.id.filter_text));

        // Add Views

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.filter_reyclerview);
        recyclerView.setVisibility(RecyclerView.VISIBLE);
        // The order added here is the order shown in the strip.
        List<FilterAdapter.Type> filters = new ArrayList<FilterAdapter.Type>();
        filters.add(FilterAdapter.Type.NoneFilter);
        filters.add(FilterAdapter.Type.ColorFilterRed);
        filters.add(FilterAdapter.Type.ColorFilterBlue);
        filters.add(FilterAdapter.Type.ColorFilterGreen);
        filters.add(FilterAdapter.Type.ColorFilterYellow);
        filters.add(FilterAdapter.Type.Grayscale);
        filters.add(FilterAdapter.Type.Blur);
        filters.add(FilterAdapter.Type.Toon);
        filters.add(FilterAdapter.Type.Sepia);
        filters.add(FilterAdapter.Type.Invert);
        filters.add(FilterAdapter.Type.Pixel);
        filters.add(FilterAdapter.Type.Sketch);
        filters.add(FilterAdapter.Type.Swirl);
        filters.add(FilterAdapter.Type.Vignette);

        // type of layout manager you want to use
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // set adapter
        recyclerView.setAdapter(new FilterAdapter(this, filters, currentAlbumImgFile));


        LinearLayout topPannel = initEditTopPannel();

        final int seekControlTextsize = (int)getPxSizeByHeight(100);

        final CustomSeekbar seekBar = new CustomSeekbar(this,
                Color.parseColor(seekbarProgressColor));
        // The seekbar starts hidden; setFilterSeekbar later replaces this 512/256 setup with the
        // filter's own range.
        filterControlSeekbar = seekBar;
        seekBar.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(
                        getResources().getColor(R.color.white_0),
                        PorterDuff.Mode.MULTIPLY));

        seekBar.setMax(512);
        seekBar.setProgress(256);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(linearParams);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rebuilding the current filter on release turns the stored value into a new
                // transformation, resets the seekbar range and redraws. Dragging alone changes no
                // pixels.
                setFilterToAlbumImg(currentSelectedFilterType);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only filters with a parameter have a case; for the others a drag changes
                    // nothing.
                    switch (currentSelectedFilterType) {
                        case ColorFilterRed: {
                            redFilterValue = progress;
                            break;
                        }
                        case ColorFilterBlue: {
                            blueFilterValue = progress;
                            break;
                        }
                        case ColorFilterGreen: {
                            greenFilterValue = progress;
                            break;
                        }
                        case ColorFilterYellow: {
                            yellowFilterValue = progress;
                            break;
                        }
                        case Grayscale: {
                            // Progress 10 stores 0.1, so GrayscaleTransformation receives 0.4.
                            grayScaleFilterSaturationValue = (float)progress/100.0f;
                            break;
                        }
                        case Blur: {
                            blurFilterRadiusValue = progress;
                            break;
                        }
                        case Pixel: {
                            pixelFilterRadiusValue = progress;
                            break;
                        }
                        case Swirl: {
                            // Progress 50 stores 0.5.
                            swirlFilterRadiusValue = ((float)progress)/100.0f;
                            break;
                        }
                        case Vignette: {
                            vignettFilterRadiusValue = ((float)progress)/100.0f;
                            break;
                        }
                    }
                }
            }
        });
        topPannel.addView(seekBar);
        // Stays hidden until a filter with a parameter is selected.
        seekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the adjust mode with its five icons. v must be an ImageView.
     */
    public void showEdit(View v) {
        isEditedCoverArt = true;
        setInitEditMode();
        showAdjustIcons();

        iconEnableColorFilter(true, (ImageView)v);
        textEnableColor(true, (TextView)findViewById(R.id.edit_text));
    }

    /**
     * Dims every entry of the current middle panel, then brightens the one at index. index must be
     * below the list size, and a panel builder must have run first, or the lists are null.
     */
    private void setMiddlePannelEnableColor(int index) {
        for(int i = 0; i < middlePannelImageViewList.size(); i++) {
            iconEnableColorFilter(false, middlePannelImageViewList.get(i));
            textEnableColor(false, middelPannelTextViewList.get(i));
        }
        iconEnableColorFilter(true, middlePannelImageViewList.get(index));
        textEnableColor(true, middelPannelTextViewList.get(index));
    }

    /**
     * Fills the middle panel with rotation and the four adjustments. Position 0 opens the rotation
     * controls; positions 1..4 become editIndex values for the shared seekbar.
     */
    private void showAdjustIcons() {
        LinearLayout midPannel = initEditMiddlePannel();

        final String[] imageText = {
                getString(R.string.rotation),
                getString(R.string.brightness),
                getString(R.string.contrast),
                getString(R.string.saturation),
                getString(R.string.temperature)};

        final int[] imageSrc = {R.drawable.rotation_icon,
                R.drawable.brightness_icon,
                R.drawable.contrast_icon,
                R.drawable.saturation_icon,
                R.drawable.temperature_icon};

        int itemPadding = (int)getPxSizeByWidth(300);
        int textPaddingTop = (int)getPxSizeByHeight(30);
        float i_textSize = getPxSizeByWidth(42);

        int iconSize = (int)getPxSizeByWidth(120);

        // Fresh lists, so indices match this panel's items and not those of an earlier panel.
        middlePannelImageViewList = new ArrayList<ImageView>();
        middelPannelTextViewList = new ArrayList<TextView>();

        for (int i = 0; i < imageText.length; i++) {

            LinearLayout midLinearLayout = new LinearLayout(this);
            midLinearLayout.setOrientation(LinearLayout.VERTICAL);
            midLinearLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams containLayP = new LinearLayout.LayoutParams(itemPadding,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            midLinearLayout.setLayoutParams(containLayP);

            // Add imageview
            ImageView iconImageview = new ImageView(this);
            iconImageview.setImageDrawable(getResources().getDrawable(imageSrc[i]));
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconImageview.setLayoutParams(imageLayoutParams);
            midLinearLayout.addView(iconImageview);
            middlePannelImageViewList.add(iconImageview);

            // Add TextView
            TextView tv = new TextView(this);
            middelPannelTextViewList.add(tv);
            tv.setGravity(Gravity.CENTER);
            tv.setText(imageText[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, i_textSize);
            tv.setTextColor(getResources().getColor(R.color.white));
            midLinearLayout.addView(tv);
            tv.setPadding(0, textPaddingTop, 0, 0);

            midPannel.addView(midLinearLayout);
            // The branch is decided by position in the arrays above, so reordering them changes
            // the mapping to editIndex.
            if (i >= 1) {
                midLinearLayout.setOnClickListener(getControlModeClickListener(i));
            } else if (i == 0){
                midLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMiddlePannelEnableColor(0);
                        showRotate();
                    }
                });
            }
        }
    }

    /**
     * Puts four rotate and flip buttons in the top panel. Each button's array position is the
     * option number handled by getRotateClickListener.
     */
    private void showRotate() {
        LinearLayout topPannel = initEditTopPannel();

        final String[] imageText = {
                        getString(R.string.rotation_right),
                        getString(R.string.rotation_left),
                        getString(R.string.flip_x),
                        getString(R.string.flip_y)
                };
        final int[] imageSrc = {R.drawable.left_icon,
                        R.drawable.right_icon,
                        R.drawable.v_flip_icon,
                        R.drawable.h_flip_icon
                };

        int itemPadding = (int)getPxSizeByWidth(300);
        int textPaddingTop = (int)getPxSizeByHeight(30);
        float i_textSize = getPxSizeByWidth(42);

        int iconSize = (int)getPxSizeByWidth(120);

        for (int i = 0; i < imageText.length; i++) {

            LinearLayout midLinearLayout = new LinearLayout(this);
            midLinearLayout.setOrientation(LinearLayout.VERTICAL);
            midLinearLayout.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams containLayP = new LinearLayout.LayoutParams(itemPadding,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
            midLinearLayout.setLayoutParams(containLayP);
            // Add imageview
            ImageView iconImageview = new ImageView(this);
            iconImageview.setImageDrawable(getResources().getDrawable(imageSrc[i]));

            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconImageview.setLayoutParams(imageLayoutParams);
            midLinearLayout.addView(iconImageview);

            // Add TextView
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText(imageText[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, i_textSize);

            tv.setTextColor(getResources().getColor(R.color.white));

            midLinearLayout.addView(tv);

            tv.setPadding(0, textPaddingTop, 0, 0);

            topPannel.addView(midLinearLayout);

            midLinearLayout.setOnClickListener(getRotateClickListener(i));
        }
    }

    /**
     * Option 0 subtracts 90 and wraps below 0 to 270: 0 becomes -90, then 270. Option 1 adds 90
     * and wraps above 360 to 90: 270 becomes 360, and the next press gives 450, then 90. Options 2
     * and 3 negate one flip axis.
     */
    private View.OnClickListener getRotateClickListener(final int option) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (option) {
                    case 0: {
                        editRotationAngle -= 90.0f;
                        if (editRotationAngle < 0) {
                            editRotationAngle = 270.0f;
                        }
                        setEditedAlbumImage();
                        break;
                    }
                    case 1: {
                        editRotationAngle += 90.0f;
                        if (editRotationAngle > 360) {
                            editRotationAngle = 90;
                        }
                        setEditedAlbumImage();
                        break;
                    }
                    case 2: {
                        // The flip transformation is created once with the current signs (both 1
                        // at first) and appended. Both flip options share this instance.
                        if (ft == null) {
                            ft = new FlipTransformation(flipX, flipY);
                            transformationList.add(ft);
                        }
                        flipX *= -1;
                        // Pushes both signs, so flipping one axis keeps the state of the other.
                        ft.setValue(flipX, flipY);
                        setEditedAlbumImage();
                        break;
                    }
                    case 3: {
                        if (ft == null) {
                            ft = new FlipTransformation(flipX, flipY);
                            transformationList.add(ft);
                        }
                        flipY *= -1;
                        ft.setValue(flipX, flipY);
                        setEditedAlbumImage();
                        break;
                    }

                }

            }
        };
    }

    /**
     * Marks the cover as edited and opens the text entry popup.
     */
    public void addTextViewForEditImg(View v) {
        isEditedCoverArt = true;
        openAddTextPopupWindow();
    }

    /**
     * Shows a full-screen focusable popup for typing and forces the keyboard open. Both buttons
     * hide the keyboard and dismiss the popup; only Done adds text.
     */
    private void openAddTextPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.add_text_popup_window,
                null);
        final ImageView doneTextBT = (ImageView)layout.findViewById(R.id.add_text_done);
        final ImageView cancelTextBT = (ImageView)layout.findViewById(R.id.add_text_cancel);
        final EditText editText =	(EditText)layout.findViewById(R.id.add_text_edit_text);

        final PopupWindow pop = new PopupWindow(this);
        pop.setContentView(layout);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.MATCH_PARENT);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(null);
        // display the popup at the top
        pop.showAtLocation(layout, Gravity.TOP, 0, 0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away. Each button closes it again with
        // hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        doneTextBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = editText.getText().toString();
                // Empty input adds nothing and logs nothing, but the popup still closes.
                if(!"".equals(text)){
					sendGALogEditMode(fromActivityName+"_cover_edit_txt");
                    // New text starts in the default primary_text_selector color. Font and color
                    // are changed later through the text panel.
                    photoEditorSDK.addText(text,
                            getResources().getColor(R.color.primary_text_selector), null, getPxSizeByWidth(10));
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                pop.dismiss();
            }
        });

        cancelTextBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                pop.dismiss();
            }
        });
    }

    /**
     * Builds the text tools panel. It clears panels, stops brush drawing and dims the bottom
     * icons, then highlights the text icon. It does not call setEditTextBoundaryInvisible the way
     * setInitEditMode does.
     */
    public void showEditTextPannel() {
        removeAllMiddleTopPannelViews();
        photoEditorSDK.setBrushDrawingMode(false);

        setColorBottomIconsByEnable(false);

        LinearLayout midPannel = initEditMiddlePannel();

        iconEnableColorFilter(true, (ImageView)findViewById(R.id.text));
        textEnableColor(true, (TextView)findViewById(R.id.text_text));

        final String[] imageText = {
                getString(R.string.font),
                getString(R.string.color),
                getString(R.string.bg_color),
                getString(R.string.left_al),
                getString(R.string.center_al),
                getString(R.string.right_al),
                getString(R.string.delete)
        };

        final int[] imageSrc = {R.drawable.font_icon,
                R.drawable.color_icon,
                R.drawable.brush_color_icon,
                R.drawable.left_align_icon,
                R.drawable.center_align_icon,
                R.drawable.right_align_icon,
                R.drawable.delete_icon};

        int itemPadding = (int)getPxSizeByWidth(300);
        int textPaddingTop = (int)getPxSizeByHeight(30);
        float i_textSize = getPxSizeByWidth(42);

        int iconSize = (int)getPxSizeByWidth(120);

        // Recreated so setMiddlePannelEnableColor indexes the seven text tools.
        middlePannelImageViewList = new ArrayList<ImageView>();
        middelPannelTextViewList = new ArrayList<TextView>();

        for (int i = 0; i < imageText.length; i++) {

            LinearLayout midLinearLayout = new LinearLayout(this);
            midLinearLayout.setOrientation(LinearLayout.VERTICAL);
            midLinearLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams containLayP = new LinearLayout.LayoutParams(itemPadding,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            midLinearLayout.setLayoutParams(containLayP);

            // Add imageview
            ImageView iconImageview = new ImageView(this);
            iconImageview.setImageDrawable(getResources().getDrawable(imageSrc[i]));
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconImageview.setLayoutParams(imageLayoutParams);
            midLinearLayout.addView(iconImageview);
            middlePannelImageViewList.add(iconImageview);

            // Add TextView
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText(imageText[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, i_textSize);
            tv.setTextColor(getResources().getColor(R.color.white));
            midLinearLayout.addView(tv);
            tv.setPadding(0, textPaddingTop, 0, 0);

            middelPannelTextViewList.add(tv);
            midPannel.addView(midLinearLayout);
            // The index passed here selects the case in getTextForEditClickListener.
            midLinearLayout.setOnClickListener(getTextForEditClickListener(i));
        }
    }

    /**
     * Positions 0..6 match the labels in showEditTextPannel. 0 lists fonts, 1 and 2 show color
     * pickers for text and background, 3..5 pass alignments 1, 2 and 3, and 6 calls
     * currentSelectedBoundaryTextView.
     */
    private View.OnClickListener getTextForEditClickListener(final int switchValue) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout topPannel = initEditTopPannel();
                // Truncated to a whole pixel count. It is used for both the font preview size and
                // the right padding between entries.
                float textFontSize = (int)getPxSizeByWidth(60);
                ColorRecyclerViewMethod colorRecyclerViewMethod;

                // Limits the font strip to the scaled width so it scrolls horizontally.
                final int WIDTH_LAYOUT = (int)getPxSizeByWidth(1440);

                setMiddlePannelEnableColor(switchValue);
                switch (switchValue) {
                    case 0: {
                        HorizontalScrollView scrollView = new HorizontalScrollView(EditAlbumImageActivity.this);
                        scrollView.setLayoutParams(new LinearLayout.LayoutParams(WIDTH_LAYOUT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        topPannel.addView(scrollView);

                        LinearLayout fontTexts = new LinearLayout(EditAlbumImageActivity.this);
                        fontTexts.setOrientation(LinearLayout.HORIZONTAL);
                        scrollView.addView(fontTexts);

                        List<FontListParser.SystemFont> fonts = null;
                        // The try covers the whole loop, so an exception from one font, such as
                        // createFromFile failing, stops the list at that font.
                        try {
                            fonts = FontListParser.getSystemFonts();

                            if(fonts != null) {
                                for(int i = 0; i < fonts.size(); i++) {
                                    final FontListParser.SystemFont finalSystemFont = fonts.get(i);
                                    TextView tv = new TextView(EditAlbumImageActivity.this);

                                    tv.setText(finalSystemFont.name);
                                    tv.setTextColor(getResources().getColor(R.color.white));
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
                                    tv.setPadding(0, 0, (int)textFontSize, 0);

                                    // Each entry is drawn in its own typeface, and a tap applies
                                    // that same typeface.
                                    final Typeface typeFace = Typeface.createFromFile(fonts.get(i).path);
                                    tv.setTypeface(typeFace);

                                    fontTexts.addView(tv);

                                    tv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            photoEditorSDK.setFontCurrentBoundaryTextView(typeFace);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    case 1: {
                        // bgMode() is passed to the ColorPickerAdapter; a picked color goes to the
                        // text color setter.
                        colorRecyclerViewMethod = new ColorRecyclerViewMethod() {
                            @Override
                            public void executeMethod(int color) {
                                photoEditorSDK.setTextColorCurrentBoundaryTextView(color);
                            }

                            @Override
                            public boolean bgMode() {
                                return false;
                            }
                        };
                        topPannel.addView(getColorRecyclerView(colorRecyclerViewMethod));
                        break;
                    }
                    case 2: {
                        // Same picker with bgMode() true; the color goes to the text background
                        // setter.
                        colorRecyclerViewMethod = new ColorRecyclerViewMethod() {
                            @Override
                            public void executeMethod(int color) {
                                photoEditorSDK.setTextBackgroundColorCurrentBoundaryTextView(color);
                            }

                            @Override
                            public boolean bgMode() {
                                return true;
                            }
                        };
                        topPannel.addView(getColorRecyclerView(colorRecyclerViewMethod));
                        break;
                    }
                    case 3: {
                        photoEditorSDK.setTextAlignmentCurrentBoundaryTextView(1);
                        break;
                    }
                    case 4: {
                        photoEditorSDK.setTextAlignmentCurrentBoundaryTextView(2);
                        break;
                    }
                    case 5: {
                        photoEditorSDK.setTextAlignmentCurrentBoundaryTextView(3);
                        break;
                    }
                    case 6: {
                        photoEditorSDK.currentSelectedBoundaryTextView();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Adapts one color picker to its target. executeMethod receives the picked color, and bgMode
     * is passed to the adapter when it is built.
     */
    interface ColorRecyclerViewMethod {
        void executeMethod(int color);
        boolean bgMode();
    }

    /**
     * Resets the other modes, then turns on brush drawing and shows the brush panel. v must be an
     * ImageView.
     */
    public void setBrushMode(View v) {
        isEditedCoverArt = true;
        setInitEditMode();
        updateBrushDrawingView(true);
        iconEnableColorFilter(true, (ImageView)v);
        textEnableColor(true, (TextView)findViewById(R.id.brush_text));
    }

    /**
     * Fills the middle panel with color, size, hardness and erase, then clicks the first item in
     * code so the color picker is open from the start.
     */
    public void showBrushPannel() {
        LinearLayout midPannel = initEditMiddlePannel();
        LinearLayout tmpLayout = null;

        final String[] imageText = { getString(R.string.color),
                getString(R.string.size),
                getString(R.string.hardness),
                getString(R.string.erase)};

        final int[] imageSrc = {R.drawable.color_icon,
                R.drawable.brush_size_icon,
                R.drawable.brush_hardness_icon,
                R.drawable.eraser_icon};

        final int itemLayoutWidth = (int)getPxSizeByWidth(320);
        int textPaddingTop = (int)getPxSizeByHeight(30);
        float i_textSize = getPxSizeByWidth(42);

        int iconSize = (int)getPxSizeByWidth(120);

        middlePannelImageViewList = new ArrayList<ImageView>();
        middelPannelTextViewList = new ArrayList<TextView>();

        for (int i = 0; i < imageText.length; i++) {

            LinearLayout midLinearLayout = new LinearLayout(this);
            midLinearLayout.setOrientation(LinearLayout.VERTICAL);
            midLinearLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams containLayP = new LinearLayout.LayoutParams(itemLayoutWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            midLinearLayout.setLayoutParams(containLayP);

            // Add imageview
            ImageView iconImageview = new ImageView(this);
            iconImageview.setImageDrawable(getResources().getDrawable(imageSrc[i]));

            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconImageview.setLayoutParams(imageLayoutParams);
            midLinearLayout.addView(iconImageview);
            middlePannelImageViewList.add(iconImageview);

            // Add TextView
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText(imageText[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, i_textSize);
            tv.setTextColor(getResources().getColor(R.color.white));
            midLinearLayout.addView(tv);
            tv.setPadding(0, textPaddingTop, 0, 0);

            middelPannelTextViewList.add(tv);
            midPannel.addView(midLinearLayout);
            midLinearLayout.setOnClickListener(getBrushEditClickListener(i));
            if(i == 0) {
                tmpLayout = midLinearLayout;
            }
        }
        // Runs the Color item's listener, which sets the default brush color and shows the
        // palette.
        if(tmpLayout != null) tmpLayout.callOnClick();
    }

    private View.OnClickListener getBrushEditClickListener(final int switchValue) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout topPannel = initEditTopPannel();
                ColorRecyclerViewMethod colorRecyclerViewMethod;
                setMiddlePannelEnableColor(switchValue);
                switch (switchValue) {
                    case 0: {				// Color
                    	// Opening the Color tab always resets the brush to the default color until
                    	// a swatch is picked.
                    	photoEditorSDK.setBrushColor(getResources().getColor(R.color.primary_text_selector));
                        colorRecyclerViewMethod = new ColorRecyclerViewMethod() {
                            @Override
                            public void executeMethod(int color) {
                            	photoEditorSDK.setBrushColor(color);
                            }

                            @Override
                            public boolean bgMode() {
                                return false;
                            }
                        };
                        topPannel.addView(getColorRecyclerView(colorRecyclerViewMethod));
                        break;
                    }
                    case 1: {				// Size
                        final CustomSeekbar seekBar = new CustomSeekbar(
                                EditAlbumImageActivity.this,
                                Color.parseColor(seekbarProgressColor));
                        // Range 0..99 at 50. Release sets getPxSizeByWidth(progress + 1), so 50
                        // gives the same 51 that is applied when the tab opens.
                        seekBar.setMax(99);
                        seekBar.setProgress(50);
                        photoEditorSDK.setBrushSize(getPxSizeByWidth(51));

                        seekBar.getProgressDrawable().setColorFilter(
                                new PorterDuffColorFilter(
                                        getResources().getColor(R.color.white_0),
                                        PorterDuff.Mode.MULTIPLY));

                        seekBar.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            	// Size changes apply only on release; onProgressChanged is empty.
                            	photoEditorSDK.setBrushSize(getPxSizeByWidth(seekBar.getProgress()+1));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }
                        });

                        topPannel.addView(seekBar);
                        break;
                    }
                    case 2: {				// Hardness
                        final CustomSeekbar seekBar = new CustomSeekbar(
                                EditAlbumImageActivity.this,
                                Color.parseColor(seekbarProgressColor));
                        // Range 0..40, starting at 40 with hardness 1f set directly.
                        seekBar.setMax(40);
                        seekBar.setProgress(40);
                        photoEditorSDK.setBrushHardness(1f);

                        seekBar.getProgressDrawable().setColorFilter(
                                new PorterDuffColorFilter(
                                        getResources().getColor(R.color.white_0),
                                        PorterDuff.Mode.MULTIPLY));

                        seekBar.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Release passes getPxSizeByWidth(40 - progress + 1): progress 40
                                // gives getPxSizeByWidth(1), and progress 0 gives
                                // getPxSizeByWidth(41).
                                photoEditorSDK.setBrushHardness(getPxSizeByWidth(40-seekBar.getProgress()+1));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }
                        });

                        topPannel.addView(seekBar);
                        break;
                    }
                    case 3: {				// Erase
                    	photoEditorSDK.brushEraser();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Builds a horizontal picker over colorPickerColors. Each swatch tap is forwarded to the given
     * method, so one builder serves text, background and brush colors.
     */
    private RecyclerView getColorRecyclerView(final ColorRecyclerViewMethod colorRecyclerViewMethod) {
        RecyclerView colorPickerRecyclerView = new RecyclerView(this);
        colorPickerRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorPickerRecyclerView.setHasFixedSize(true);
        colorPickerRecyclerView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this, colorPickerColors, colorRecyclerViewMethod.bgMode());

        colorPickerAdapter.setOnColorPickerClickListener(new ColorPickerAdapter.OnColorPickerClickListener() {
            @Override
            public void onColorPickerClickListener(int colorCode) {
                colorRecyclerViewMethod.executeMethod(colorCode);
            }
        });
        colorPickerRecyclerView.setAdapter(colorPickerAdapter);

        return colorPickerRecyclerView;
    }

    /**
     * Turning brush mode off changes only the SDK flag. Turning it on also builds the brush panel
     * and sets the default color.
     */
    private void updateBrushDrawingView(boolean brushDrawingMode) {
    	photoEditorSDK.setBrushDrawingMode(brushDrawingMode);
        if (brushDrawingMode) {
            showBrushPannel();
            photoEditorSDK.setBrushColor(getResources().getColor(R.color.primary_text_selector));
        }
    }

    /**
     * Tints the icon with white when active and with white_50 otherwise, using MULTIPLY.
     */
    private void iconEnableColorFilter(boolean state, ImageView img) {
        if(state) {
            img.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
        } else {
            img.setColorFilter(ContextCompat.getColor(this, R.color.white_50), PorterDuff.Mode.MULTIPLY);
        }
    }
    
    /**
     * Same active and inactive colors as the icons, applied to the label text.
     */
    private void textEnableColor(boolean state, TextView tx) {
        if(state) {
            tx.setTextColor(getResources().getColor(R.color.white));
        } else {
            tx.setTextColor(getResources().getColor(R.color.white_50));
        }
    }


    @Override
    public void onEditTextChangeListener(String text, int colorCode) { }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) { }

    /**
     * After an overlay is removed, every mode is reset to the idle state.
     */
    @Override
    public void onRemoveViewListener(int numberOfAddedViews) {
        setInitEditMode();
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) { }

    @Override
    public void onStopViewChangeListener(ViewType viewType) { }

    /**
     * Routes the system back action through the same confirmation as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        backbutton(null);
    }

    /**
     * Leaves without calling the callback, so no edited image is produced.
     */
    private void finishWithoutSave() {
		sendGALogEditMode(fromActivityName+"_cover_edit_cncl");
        setInitEditMode();
    	finish();
	}
    
    /**
     * After any mode was opened, asks for confirmation and passes finishWithoutSave as the
     * dialog's action. An untouched session leaves at once.
     */
    @Override
    public void backbutton(View view) {
        if(isEditedCoverArt) {
            DialogRunIf dialogRunIf = new DialogRunIf() {
                @Override
                public void runMethod() {
                    finishWithoutSave();
                }
            };
            Utils.getDialogWithOkCancel(this,
                    getString(R.string.exit_with_ok),
                    getString(R.string.edit_album_without_save),
                    getString(R.string.exit),
                    getString(R.string.cancel),
                    dialogRunIf
            );
        } else {
            finishWithoutSave();
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap. Odd sizes are rounded up to even: 1079x1921
     * becomes 1080x1922, with the extra row and column left transparent. A view not yet laid out
     * has size 0, createBitmap throws, and null is returned.
     */
    public Bitmap convertViewToBitmap(View v) {
    	Bitmap bitmap = null;

		try {
            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();
            if(viewWidth % 2 != 0) viewWidth += 1;
            if(viewHeight % 2 != 0) viewHeight += 1;
			bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			v.draw(canvas);
		} catch (Exception e) {
		}
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The log shows the request code, result code and, when present, the intent's package and
        // flags.
        Log.d("rere", "request:"+requestCode+" "+resultCode+" "+(data!=null?(" packgage:"+data.getPackage()+" dataFlag:"+data.getFlags()):""));
        // finish() only schedules closing. Execution continues past these checks into the switch.
        if(resultCode != RESULT_OK) {
            finish();
        }

        if(data == null) {
            finish();
        }

        // The super call comes after the checks, so the parent sees the same result before this
        // activity branches on requestCode.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_FROM_CAMERA: /* Take picture from camera */
            // PICK_FROM_CAMERA falls through, using the imageCaptureUri already stored.
            // PICK_FROM_ALBUM takes the picked Uri from data.
            case PICK_FROM_ALBUM: {
                if(requestCode == PICK_FROM_ALBUM) {
                    if(data == null) {
                        finish();
                        return;
                    }
                    imageCaptureUri = data.getData();
                }
                /* Run crop Intent */
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(imageCaptureUri, "image/*");

                // Requests a 900x900 square crop. With return-data false, the cropped image is
                // written to the EXTRA_OUTPUT file instead of the result intent.
                intent.putExtra("outputX", 900);
                intent.putExtra("outputY", 900);
                intent.putExtra("aspectY", 1);
                intent.putExtra("aspectX", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", false);

                // The timestamp gives each crop its own file under externalSharePath. It is
                // created empty in advance, and a creation failure is ignored.
                String fileName = externalSharePath + System.currentTimeMillis() +"_crop.jpg";
                File croppedFileName = new File(fileName);

                try {
                    croppedFileName.createNewFile();
                } catch (IOException e) {
                    e.getStackTrace();
                }
                cropImagedUri = Uri.fromFile(croppedFileName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImagedUri);
                // The result comes back here as CROP_FROM_IMAGE.
                startActivityForResult(intent, CROP_FROM_IMAGE);
                break;
            }
            case CROP_FROM_IMAGE: {
                // The earlier result check has already called finish() for a canceled crop; this
                // only stops further work.
                if (resultCode != RESULT_OK) {
                    return;
                }

                if(cropImagedUri == null) {
                    finish();
                    return;
                }
                try {
                    ContentResolver cr = this.getContentResolver();
                    // Decodes the cropped file and converts it into the new source file. The
                    // temporary crop file is then deleted, and initAlbumImg reloads the image with
                    // neutral adjustments.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, cropImagedUri);
                    currentAlbumImgFile = bitmapToUriConverter(bitmap);
                    File oldfile =new File(cropImagedUri.getPath());
                    if (oldfile.exists()) {
                        oldfile.delete();
                    }
                    cropImagedUri = null;
                    initAlbumImg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
