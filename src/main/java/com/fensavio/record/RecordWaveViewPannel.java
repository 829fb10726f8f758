/*
 * Draws a horizontally scrolling recording waveform under a numbered beat ruler, and keeps an undo
 * snapshot for re-recording a span. init sizes everything from the display width and tempo, and it
 * must run first because onDraw draws no waveform until a scroll view is set. Callers supply
 * amplitudes through setAmplitudeAveragePer10msList or by adding to the list
 * getAmplitudeAveragePer10msList returns. They mark a span with setReRecordStart10MsIndex and then
 * setReRecordEnd10MsIndex, and roll back both the span and the list with
 * resetPreviousAmplitudeMsIndex.
 */
package com.fensavio.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.fensavio.main.RecordingVoiceActivity;

import java.util.ArrayList;
import java.util.List;

public class RecordWaveViewPannel extends LinearLayout {
    public RecordWaveViewPannel(Context context) {
        super(context);
        // Without this a LinearLayout skips onDraw, so the waveform would never appear.
        setWillNotDraw(false);
    }

    public RecordWaveViewPannel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Undo step: restores the span saved by the last setReRecordStart10MsIndex and refills the
     * live list in place from the snapshot, so holders of the list see the restored values. Both
     * lists must already exist, through init or setAmplitudeAveragePer10msList.
     */
    public void resetPreviousAmplitudeMsIndex(){
        reRecordStart10MsIndex = prevReRecordStart10MsIndex;
        reRecordEnd10MsIndex = prevReRecordEnd10MsIndex;
        amplitudeAveragePer10msList.clear();
        for(int value : prevAmplitudeAveragePer10msList){
            amplitudeAveragePer10msList.add(value);
        }
        invalidate();
    }

    /**
     * Returns the live list, not a copy; adding to it changes what the next onDraw shows.
     */
    public List<Integer> getAmplitudeAveragePer10msList() {
        return amplitudeAveragePer10msList;
    }

    /**
     * Keeps the caller's list itself as the live list and takes a separate copy as the undo
     * snapshot.
     */
    public void setAmplitudeAveragePer10msList(List<Integer> amplitudeAveragePer10msList) {
        this.amplitudeAveragePer10msList = amplitudeAveragePer10msList;
        prevAmplitudeAveragePer10msList = new ArrayList<>();
        for(int value : amplitudeAveragePer10msList)
            prevAmplitudeAveragePer10msList.add(value);
    }

    /**
     * Replaces the undo snapshot with a copy of the current live list.
     */
    public void copyAmplitudeList(){
        prevAmplitudeAveragePer10msList = new ArrayList<>();
        for(int value : amplitudeAveragePer10msList)
            prevAmplitudeAveragePer10msList.add(value);
    }

    public int getReRecordStart10MsIndex() {
        return reRecordStart10MsIndex;
    }

    /**
     * Saves the current span as the undo point, then collapses the span to a single index;
     * setReRecordEnd10MsIndex must follow to widen it.
     */
    public void setReRecordStart10MsIndex(int reRecordStart10MsIndex) {
        prevReRecordStart10MsIndex = this.reRecordStart10MsIndex;
        prevReRecordEnd10MsIndex = this.reRecordEnd10MsIndex;
        this.reRecordStart10MsIndex = reRecordStart10MsIndex;
        this.reRecordEnd10MsIndex = this.reRecordStart10MsIndex;
    }

    public int getReRecordEnd10MsIndex() {
        return reRecordEnd10MsIndex;
    }

    public void setReRecordEnd10MsIndex(int reRecordEnd10MsIndex) {
        this.reRecordEnd10MsIndex = reRecordEnd10MsIndex;
    }

    /**
     * Pixel offset of the span end, without the half-display margin; for example, index 200 at
     * 1.35 px per index gives 270.
     */
    public float getCurrentMsScrollX(){
        return ms10Perx * reRecordEnd10MsIndex;
    }

    /**
     * Total waveform width in pixels: the list size times ms10Perx.
     */
    public float getCurrentMsWidth(){
        return ms10Perx * amplitudeAveragePer10msList.size();
    }

    public void init(int displayWidth,
                     HorizontalScrollView horizontalScrollView,
                     int BPM,
                     RecordingVoiceActivity.RecordWaveViewDrawTools recordWaveViewDrawTools,
                     int beats){
        prevAmplitudeAveragePer10msList = new ArrayList<>();
        amplitudeAveragePer10msList = new ArrayList<>();
        this.horizontalScrollView = horizontalScrollView;
        // Half the width is kept as a left margin, so index 0 is drawn half a display in from the
        // left edge.
        this.displayWidth = displayWidth/2;

        // length of one beat in samples at 8000 samples per second
        float sec = 60.0f / BPM;
        float sampleLengthPerCount = 8000.0f * sec;

        // horizontal pixels per 10 ms, one beat spanning half the display
        this.ms10Perx = this.displayWidth / sampleLengthPerCount * 10;

        // Worked example: a width of 1080 at 120 BPM gives a margin of 540 and 4000 samples per
        // beat, so ms10Perx = 540 / 4000 * 10 = 1.35.
        Log.d("new_10ms", "" + sampleLengthPerCount + " " + ms10Perx + " ");

        amplitudePaint = new Paint();

        // Stroke width follows the bar spacing: below 1 px it is fixed at 6, from 1 to 3 it is six
        // spacings (1.35 gives 8.1), and above 3 it is four spacings with every eighth value drawn
        // instead of every tenth.
        if(ms10Perx < 1) {
            amplitudePaint.setStrokeWidth(6);
        } else {
            float realMs = ms10Perx * 6;
            if(ms10Perx > 3) {
                realMs = ms10Perx * 4;
                interverIndex = 8;
            }
            amplitudePaint.setStrokeWidth(realMs);
        }

        amplitudePaint.setStrokeCap(Paint.Cap.ROUND);
        amplitudePaint.setAntiAlias(true);
        amplitudePaint.setColor(wavColor);

        this.recordWaveViewDrawTools = recordWaveViewDrawTools;
        // Writes into the shared draw tools: 8 * beats divided by samples per beat, truncated; a
        // result of 62 becomes 64 + 5 = 69, and 64 also becomes 69.
        recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM = (int) (8 * beats / sampleLengthPerCount);

        // round up to a multiple of 4 and add 5 extra bars
        if(recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM % 4 != 0)
            recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM += (
                    4 - recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM % 4) + 5 ;
        else
            recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM += 5;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only init sets the scroll view, and it also sets the draw tools used below, so this
        // check skips drawing before init.
        if(horizontalScrollView != null) {
            int limitNum = amplitudeAveragePer10msList.size();
            for (int i = 0; i < limitNum; i += interverIndex) {
                // quiet samples get a minimal bar, louder ones are scaled up
                float spectrumHeight = amplitudeAveragePer10msList.get(i);
                // For example, a value of 30 falls in the band up to 31 and becomes 45 px tall;
                // any value up to 22 becomes half the spacing, but never less than 1 px.
                if(spectrumHeight <= 22) {
                    float div = ms10Perx / 2;
                    spectrumHeight = div < 1 ? 1 : div;
                } else if(spectrumHeight <=25){
                    spectrumHeight *= 1.2f;
                } else if(spectrumHeight <=28) {
                    spectrumHeight *= 1.3f;
                } else if(spectrumHeight <=31) {
                    spectrumHeight *= 1.5f;
                } else if(spectrumHeight <=32) {
                    spectrumHeight *= 2;
                } else if(spectrumHeight <=33) {
                    spectrumHeight *= 2.5f;
                } else if(spectrumHeight <=34) {
                    spectrumHeight *= 3;
                } else {
                    spectrumHeight *= 3.5;
                }

                // Centres the bar vertically; the half view height uses integer division.
                float spectrumTop = this.getHeight() / 2 - spectrumHeight / 2;

                // The paint is shared, so its colour is set again for every bar; bars inside the
                // inclusive span get the re-record colour.
                if(i >= reRecordStart10MsIndex && i <= reRecordEnd10MsIndex)
                    amplitudePaint.setColor(reRecordWavColor);
                else
                    amplitudePaint.setColor(wavColor);

                canvas.drawLine(ms10Perx * i + displayWidth, spectrumTop,
                        ms10Perx * i + displayWidth, spectrumTop + spectrumHeight, amplitudePaint);
            }

            // timing bar: every fourth tick is long and numbered
            if(recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM > 0){
                // Labels count up from 1 across the long ticks.
                int currentBeat=1;
                for(int i = 0; i < recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM; i++){
                    // Ticks start at the same left margin as the waveform and are spaced one
                    // tool-defined width apart.
                    int startPos = displayWidth +
                            recordWaveViewDrawTools.oneTimmingBarWidth * i;
                    if(i % 4 == 0){
                        recordWaveViewDrawTools.timmingBarPaint.setColor(recordWaveViewDrawTools.textColor);
                        if (i == 0) {
                            // The final tick gets a line but no number.
                            if(i < recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM - 1)
                                canvas.drawText("" + currentBeat++, startPos + recordWaveViewDrawTools.oneTimmingBarWidth * 0.1543478f,
                                        recordWaveViewDrawTools.timmingBarHeight * 0.5605769f + 0, recordWaveViewDrawTools.timmingBarPaint);
                        } else {
                            if (i < recordWaveViewDrawTools.TIMMING_BAR_DESCREAT_NUM - 1)
                                canvas.drawText("" + currentBeat++, startPos + recordWaveViewDrawTools.oneTimmingBarWidth * 0.1543478f,
                                        recordWaveViewDrawTools.timmingBarHeight * 0.5605769f + 0, recordWaveViewDrawTools.timmingBarPaint);
                        }
                        // Switches from the text colour back to the bar colour; the short ticks
                        // that follow reuse it.
                        recordWaveViewDrawTools.timmingBarPaint.setColor(recordWaveViewDrawTools.timmingBarColor);
                        // Long ticks run from about half the ruler height down to its bottom edge.
                        canvas.drawLine(startPos, recordWaveViewDrawTools.timmingBarHeight * 0.514423f, startPos, recordWaveViewDrawTools.timmingBarHeight, recordWaveViewDrawTools.timmingBarPaint);
                    }else {
                        // Short ticks cover only the lower third of the ruler.
                        canvas.drawLine(startPos, recordWaveViewDrawTools.timmingBarHeight * 0.6923077f, startPos, recordWaveViewDrawTools.timmingBarHeight, recordWaveViewDrawTools.timmingBarPaint);
                    }
                }
            }

            // Baseline under the ruler across the whole view width.
            canvas.drawLine(0, recordWaveViewDrawTools.timmingBarHeight, getWidth(), recordWaveViewDrawTools.timmingBarHeight, recordWaveViewDrawTools.timmingBarPaint);
        }
    }

    public int wavColor = Color.parseColor("#0bd1f9");
    public int reRecordWavColor = Color.parseColor("#ed0080");
    /**
     * Value at index i is drawn at x = i * ms10Perx plus the margin.
     */
    private List<Integer> amplitudeAveragePer10msList;
    private List<Integer> prevAmplitudeAveragePer10msList;
    /**
     * Inclusive highlighted span; with -1 at both ends no bar matches, since indices start at 0.
     */
    private int reRecordStart10MsIndex = -1;
    private int reRecordEnd10MsIndex = -1;
    private int prevReRecordStart10MsIndex = -1;
    private int prevReRecordEnd10MsIndex = -1;
    /**
     * Pixels per list index; it stays 0 until init sets it.
     */
    public float ms10Perx = 0;
    /**
     * Draws every n-th value; init lowers this to 8 when the spacing exceeds 3 px.
     */
    private int interverIndex = 10;

    private HorizontalScrollView horizontalScrollView;
    private int displayWidth;
    private Paint amplitudePaint;
    private RecordingVoiceActivity.RecordWaveViewDrawTools recordWaveViewDrawTools;
}
