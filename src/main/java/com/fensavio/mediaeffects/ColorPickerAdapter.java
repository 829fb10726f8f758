/*
 * Shows color swatches in a RecyclerView and passes the color of a tapped swatch to a listener.
 * Each item stacks a swatch view and a same-sized "picked" overlay at its top. At most one overlay
 * is meant to be visible, and previousPickedView holds it. Binding marks the item whose color
 * equals the last tapped color. Before any tap, outside background mode, it marks the default text
 * color instead. A tap hides the previous overlay, shows the tapped one, stores its color and then
 * calls the listener.
 */
package com.fensavio.mediaeffects;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fensavio.main.EditAlbumImageActivity;
import com.fensavio.main.R;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder>{
    /**
     * Receives the tapped swatch's color as an int.
     */
    public interface OnColorPickerClickListener {
        void onColorPickerClickListener(int colorCode);
    }

    private LayoutInflater inflater;
    private List<Integer> colorPickerColors;
    private OnColorPickerClickListener onColorPickerClickListener;
    /**
     * Pixel sizes from the activity's getPxSizeByWidth, computed once: disc size, marker size and
     * padding.
     */
    private int bigWidth;
    private int smallWidth;
    private int smallPadding;

    /**
     * The overlay currently shown, kept so the next tap can hide it; set both at bind time and on
     * tap.
     */
    private View previousPickedView;
    /**
     * Null until the first tap; afterwards every bind compares against it, so the mark follows the
     * color through view recycling.
     */
    private Integer pickedColor;
    private EditAlbumImageActivity context;
    private boolean isBgColorMode;

    public ColorPickerAdapter(EditAlbumImageActivity context, List<Integer> colorPickerColors, boolean isBgColorMode) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.colorPickerColors = colorPickerColors;
        bigWidth = (int) context.getPxSizeByWidth(80);
        smallWidth = (int) context.getPxSizeByWidth(20);
        smallPadding = (int) context.getPxSizeByWidth(15);
        this.isBgColorMode = isBgColorMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.color_picker_item_list, parent, false);

        View colorPickerView = view.findViewById(R.id.color_picker_view);
        View colorPickerPicked = view.findViewById(R.id.color_picker_picked);

        // Both children get separate params with the same square size, aligned to the parent's
        // top, so the overlay lies exactly over the swatch.
        int value = (int) context.getPxSizeByWidth(120);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                value, value);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        colorPickerView.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                value, value);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        colorPickerPicked.setLayoutParams(params1);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Runs for recycled holders too, which is why buildColorPickerView sets the overlay's
        // visibility in both branches.
        buildColorPickerView(holder.colorPickerView, holder.colorPickerPicked, colorPickerColors.get(position));
    }

    @Override
    public int getItemCount() {
        return colorPickerColors.size();
    }

    private void buildColorPickerView(View colorPickerView, View colorPickerPicked, int color) {
        colorPickerView.setVisibility(View.VISIBLE);

        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(bigWidth);
        oval.setIntrinsicWidth(bigWidth);
        oval.setBounds(new Rect(0, 0, bigWidth, bigWidth));
        oval.getPaint().setColor(color);

        // Listed first in the layer array. With LayerDrawable's default nested padding, the
        // colored disc is inset by this layer's smallPadding, leaving a white rim around it.
        ShapeDrawable oval1 = new ShapeDrawable(new OvalShape());
        oval1.setIntrinsicHeight(smallWidth);
        oval1.setIntrinsicWidth(smallWidth);
        oval1.setBounds(new Rect(0, 0, smallWidth, smallWidth));
        oval1.getPaint().setColor(Color.WHITE);
        oval1.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{oval1, oval});
        colorPickerView.setBackgroundDrawable(layerDrawable);

        // Overlay drawable in the swatch's own color, visible only on the picked item.
        ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());
        oval2.setIntrinsicHeight(smallWidth);
        oval2.setIntrinsicWidth(smallWidth);
        oval2.setBounds(new Rect(0, 0, smallWidth, smallWidth));

        oval2.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        oval2.getPaint().setColor(color);

        LayerDrawable layerDrawable1 = new LayerDrawable(new Drawable[]{oval2});
        colorPickerPicked.setBackgroundDrawable(layerDrawable1);

        // Until a swatch is tapped, only in text mode is the default text color marked at bind
        // time. In background mode no item starts marked.
        boolean picked = pickedColor != null ? color == pickedColor
                : color == context.getResources().getColor(R.color.primary_text_selector) && !isBgColorMode;
        // If several entries share the picked color, each one is marked, but previousPickedView
        // ends as the last one bound. A later tap then hides only that overlay.
        if (picked) {
            colorPickerPicked.setVisibility(View.VISIBLE);
            previousPickedView = colorPickerPicked;
        } else {
            colorPickerPicked.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View colorPickerView;
        View colorPickerPicked;

        public ViewHolder(View itemView) {
            super(itemView);

            colorPickerView = itemView.findViewById(R.id.color_picker_view);
            colorPickerPicked = itemView.findViewById(R.id.color_picker_picked);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a tap changes nothing: no overlay and no stored color.
                    if (onColorPickerClickListener != null) {
                        if (previousPickedView != null) {
                            previousPickedView.setVisibility(View.INVISIBLE);
                        }

                        // Found from the tapped item view; it is the same view the holder keeps in
                        // colorPickerPicked.
                        View pickedView = v.findViewById(R.id.color_picker_picked);
                        pickedView.setVisibility(View.VISIBLE);

                        // Later binds compare against this value, keeping the mark on this color
                        // after scrolling.
                        pickedColor = colorPickerColors.get(getAdapterPosition());
                        onColorPickerClickListener.onColorPickerClickListener(pickedColor);
                        previousPickedView = pickedView;
                    }
                }
            });

        }
    }

    /**
     * Until this is called, taps on swatches are ignored.
     */
    public void setOnColorPickerClickListener(OnColorPickerClickListener onColorPickerClickListener) {
        this.onColorPickerClickListener = onColorPickerClickListener;
    }
}
