/*
 * Edit-panel layout that greys out and disables the play-bar seek bar while the panel is shown,
 * and restores it when the panel is hidden. The views are handed in through setDimViews, which
 * must run before the first setVisibility call, since the dimming code uses the seek bar.
 */
package com.fensavio.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fensavio.main.R;

/**
 * 編集時のパネル用
 */
public class LinearLayoutForEditPannel extends LinearLayout {

    private SeekBar seekBarPlayBar;
    private Button dimButton;
    private RelativeLayout relativeLayoutPlayBarBottom;
    private Button playStop;


    public LinearLayoutForEditPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // isShown also needs every ancestor to be visible and the view to be attached, so a
        // VISIBLE panel inside a hidden parent still leaves the seek bar enabled.
        setDimIfEditPannelIsShown(isShown());
    }

    public void setDimViews(Button dimButton, SeekBar seekBar, RelativeLayout relativeLayout, Button playStop) {
        this.dimButton = dimButton;
        this.seekBarPlayBar = seekBar;
        this.relativeLayoutPlayBarBottom = relativeLayout;
        this.playStop = playStop;
    }

    private void setDimIfEditPannelIsShown(boolean isDim) {
        if (isDim) {
            seekBarPlayBar.setBackgroundColor(getResources().getColor(R.color.musicscore_play_bar_bottom_dim));
            seekBarPlayBar.setEnabled(false);

        } else {
            seekBarPlayBar.setBackground(null);
            seekBarPlayBar.setEnabled(true);
        }
    }

}
