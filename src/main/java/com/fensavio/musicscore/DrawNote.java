/*
 * Note element holding the written pitch and duration together with the geometry worked out for
 * drawing it: stem, beam, beam tails, accidental area, inner head size, and the octava alta/bassa
 * line and areas. Alongside the written values it keeps separate playback values for pitch,
 * duration, start Y and accidental, which begin equal to, or independent of, the written ones and
 * can then be changed on their own. The overridden setStart_y ties the playback Y to the drawn Y
 * whenever the drawn Y moves.
 */
package com.fensavio.musicscore;

import java.util.List;

public class DrawNote extends MusicalDrawUIElementABS {
    private int pitch = 0x00;
    private int duration = 0x00;
    /**
     * These geometry fields stay null until their setters are called, and the list setters keep
     * the references they are given.
     */
    private LinePoint beam;
    private List<LinePoint> beamTailLines;
    private List<AreaPoint> tailAreas;
    private boolean stemUpDown = false;
    private LinePoint stem;
    /**
     * Starts at -1, which matches none of the AccidentalType codes 0 to 3, so an unset accidental
     * stays distinguishable from NONE.
     */
    private int accidentalTypeValue = -1;
    private AreaPoint accidentalAreaPoint;

    // 재생용 Y 위치 - setStart_y 시 함께 갱신됨
    private int playPitchStartY;
    /**
     * Also starts at -1 and is set separately from the written accidental, so the two values can
     * differ.
     */
    private int playPitchAccientalTypeValue = -1;

    // 옥타브 알타/바싸 값
    private int octavaAltaBassaValue;
    // 옥타브 알타/바싸 표시용 값
    private  int octavaAltaBassaDisplayValue;

    // 옥타브 알타/바싸 라인
    private LinePoint octtavaAltaBassaLine;

    private boolean isAltaBassLineEnd;

    // 옥타브 알타/바싸 영역
    private List<AreaPoint> octtavaAltaBassaAreas;

    /**
     * Head size is only set as a pair through setInnerNoteArea; both stay 0 before that call.
     */
    private int innerNoteHeadWidth;
    private int innerNoteHeadHeight;

    public DrawNote(int pitch, int duration, int tieType) {
        super();
        type = Type.note;

        this.pitch = pitch;
        this.duration = duration;

        this.tieType = tieType;

        // playPitch and playDuration are copied only here, so later setPitch or setDuration calls
        // change the written values but leave the playback values as they were.
        this.playPitch = pitch; // 편의상 재생 값으로 넣어둔다.
        this.playDuration = duration; // 편의상 재생 값으로 넣어둔다.
    }

    public int getDuration() {
        return duration;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public LinePoint getStem() {
        return stem;
    }

    public void setStem(LinePoint stem) {
        this.stem = stem;
    }

    public LinePoint getBeam() {
        return beam;
    }

    public void setBeam(LinePoint beam) {
        this.beam = beam;
    }

    public List<LinePoint> getBeamTailLines() {
        return beamTailLines;
    }

    public void setBeamTailLines(List<LinePoint> beamTailLines) {
        this.beamTailLines = beamTailLines;
    }

    public List<AreaPoint> getTailAreas() {
        return tailAreas;
    }

    public void setTailAreas(List<AreaPoint> tailAreas) {
        this.tailAreas = tailAreas;
    }

    public boolean isStemUpDown() {
        return stemUpDown;
    }

    public void setStemUpDown(boolean stemUpDown) {
        this.stemUpDown = stemUpDown;
    }
    
    public int getAccidentalTypeValue() {
        return accidentalTypeValue;
    }

    public void setAccidentalTypeValue(int accidentalTypeValue) {
        this.accidentalTypeValue = accidentalTypeValue;
    }

    public AreaPoint getAccidentalAreaPoint() {
        return accidentalAreaPoint;
    }

    public void setAccidentalAreaPoint(AreaPoint accidentalAreaPoint) {
        this.accidentalAreaPoint = accidentalAreaPoint;
    }

    public int getInnerNoteHeadWidth() {
        return innerNoteHeadWidth;
    }

    public int getInnerNoteHeadHeight() {
        return innerNoteHeadHeight;
    }

    public void setInnerNoteArea(int width, int height) {
        this.innerNoteHeadWidth = width;
        this.innerNoteHeadHeight = height;
    }

    /* 재생에서 사용됨 */
    public int getPlayPitchStartY() {
        return playPitchStartY;
    }

    /**
     * A later setStart_y overwrites whatever is set here, so when the playback Y must differ it
     * has to be set after the drawn Y.
     */
    public void setPlayPitchStartY(int playPitchStartY) {
        this.playPitchStartY = playPitchStartY;
    }

    public int getPlayPitchAccientalTypeValue() {
        return playPitchAccientalTypeValue;
    }

    public void setPlayPitchAccientalTypeValue(int playPitchAccientalTypeValue) {
        this.playPitchAccientalTypeValue = playPitchAccientalTypeValue;
    }

    public LinePoint getOcttavaAltaBassaLine() {
        return octtavaAltaBassaLine;
    }

    public void setOcttavaAltaBassaLine(LinePoint octtavaAltaBassaLine) {
        this.octtavaAltaBassaLine = octtavaAltaBassaLine;
    }

    public int getOctavaAltaBassaValue() {
        return octavaAltaBassaValue;
    }

    public void setOctavaAltaBassaValue(int octavaAltaBassaValue) {
        this.octavaAltaBassaValue = octavaAltaBassaValue;
    }

    public int getOctavaAltaBassaDisplayValue() {
        return octavaAltaBassaDisplayValue;
    }

    public void setOctavaAltaBassaDisplayValue(int octavaAltaBassaDisplayValue) {
        this.octavaAltaBassaDisplayValue = octavaAltaBassaDisplayValue;
    }

    public boolean isAltaBassLineEnd() {
        return isAltaBassLineEnd;
    }

    public void setAltaBassLineEnd(boolean altaBassLineEnd) {
        isAltaBassLineEnd = altaBassLineEnd;
    }

    public List<AreaPoint> getOcttavaAltaBassaAreas() {
        return octtavaAltaBassaAreas;
    }

    public void setOcttavaAltaBassaAreas(List<AreaPoint> octtavaAltaBassaAreas) {
        this.octtavaAltaBassaAreas = octtavaAltaBassaAreas;
    }

    @Override
    public void setStart_y(int start_y) {
        // Moving the drawn Y also moves the playback Y: setStart_y(120) leaves both start_y and
        // playPitchStartY at 120.
        this.start_y = start_y;
        this.playPitchStartY = start_y;
    }
}
