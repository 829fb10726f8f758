/*
 * Draws a track's piano roll: short grid ticks along the top tenth, full-height bar lines with
 * 1-based bar numbers, and one filled rectangle per finished note, stacked by MIDI pitch.
 * setMidiResolutionPx sets both the grid step and the bar width at four steps per bar, and a later
 * setOneBarWidth call overrides the bar width. setNoteDrawBarSizeList supplies the notes and both
 * colours that onDraw uses.
 */
package com.fensavio.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Map;

public class TrackPianoRollView extends View {

    private float midiResolutionPx;
    private Paint paint;
    private float oneBarWidth;

    private Map<Integer, List<NoteInfo>> noteDrawBarSizeMap;
    private int opColor;
    private int color;

    /**
     * No setter changes this, so note x positions ignore midiResolutionPx and oneBarWidth.
     */
    private float tickPerPxRate = 0.2f;

    private int timesignature = 4;
    private int totalBarCount;

    public TrackPianoRollView(Context context) {
        super(context);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.parseColor("#330bd1f9"));
        paint.setStrokeWidth(1);
        paint.setTextSize(25);
    }

    public TrackPianoRollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.parseColor("#330bd1f9"));
        paint.setStrokeWidth(1);
        paint.setTextSize(25);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(opColor);
        // With a width of 1000 and a 96 px step, gridCount is 10 and the loop draws lines at 96
        // through 864; no line is drawn at x = 0.
        int gridCount = (int) (getWidth() / midiResolutionPx);
        int barHeight = getHeight() /10;
        int barNum = 1;

        for (int i = 1; i < gridCount; i++) {
            canvas.drawLine(midiResolutionPx * i, 0, midiResolutionPx * i, barHeight, paint);
        }

        // Bar lines stop before the right edge, and oneBarWidth must be positive for this loop to
        // end. Each label sits half a text size to the right of its line, with its baseline one
        // text size below the top.
        while (oneBarWidth * barNum < getWidth()) {
            canvas.drawLine(oneBarWidth * barNum, 0, oneBarWidth * barNum, getHeight(), paint);
            canvas.drawText(barNum + "", oneBarWidth * barNum + paint.getTextSize() / 2, paint.getTextSize(), paint);
            barNum++;
        }

        // The height is split into 128 pitch rows measured up from the bottom; for a height of 256
        // each row is 2 px, and pitch 60 fills y 136 to 138.
        float PitchPxSize = (float)getHeight() / 128f;
        int BaseBottomYPos = getHeight();
        paint.setColor(color);

        if (noteDrawBarSizeMap != null) {
            for (int PitchNum = 0; PitchNum < 128; PitchNum++) {
                List<NoteInfo> eachPitchNoteInfoList = noteDrawBarSizeMap.get(PitchNum);
                if (eachPitchNoteInfoList != null) {
                    for (int i = 0; i < eachPitchNoteInfoList.size(); i++) {
                        NoteInfo eachNoteInfo = eachPitchNoteInfoList.get(i);
                        // Notes whose endTick is still -1, or is 0, are skipped.
                        if (eachNoteInfo.endTick > 0) {
                            // A tick maps to x through tickPerPxRate, so tick 480 lands at 96 px;
                            // endTick sets the right edge.
                            float noteStartX = eachNoteInfo.startTick * tickPerPxRate;
                            float noteEndX = eachNoteInfo.endTick * tickPerPxRate;
                            float positionY = BaseBottomYPos - (PitchNum * PitchPxSize);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(color);
                            canvas.drawRect(noteStartX, positionY, noteEndX, positionY + PitchPxSize, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the values without invalidating, so the caller must request a redraw. opColor paints
     * the grid and labels, and color paints the notes.
     */
    public void setNoteDrawBarSizeList(Map<Integer, List<NoteInfo>> mapa, int color, int opColor) {
            this.color = color;
            this.opColor = opColor;
        noteDrawBarSizeMap = mapa;
    }

    public void setMidiResolutionPx(float resolution) {
        midiResolutionPx = resolution;
        oneBarWidth = midiResolutionPx * timesignature;
    }

    public void setOneBarWidth(float width) {
        oneBarWidth = width;
    }
}
