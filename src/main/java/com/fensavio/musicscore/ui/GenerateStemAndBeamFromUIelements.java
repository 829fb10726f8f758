/*
 * Works out stems, flags and beams for a row of note and rest views and records them as shapes in
 * one DrawStemsAndBeams object. The constructor splits the element list into bars at each bar
 * view. It then walks each bar, counting duration in sixteenth units. Runs of eighth-or-shorter
 * notes that fit in one quarter-note beat become beam groups; other notes get a single stem with
 * flags, and whole notes get no stem. Each beam group is handled by the inner
 * BaseStemNoteAndNeighborNotes, which places the two outer stems, fits middle stems under the main
 * beam, then adds inner beams and short stubs for the sixteenth, thirty-second and sixty-fourth
 * levels. Stem X, stem end Y and stem direction are stored on each DrawNotes so the later beam
 * steps can read them back.
 */
package com.fensavio.musicscore.ui;

import android.graphics.RectF;

import com.fensavio.musicscore.element.Note;
import com.fensavio.musicscore.element.NoteAndRestDuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenerateStemAndBeamFromUIelements {

    /**
     * Bars in order, each holding only note and rest views. A bar view closes the current list
     * even when it is empty, so empty bar lists can occur.
     */
    private List<List> dividenNotAndRestList;
    private List<UIforBasicMusicScoreElementABS> elementIFs;
    private float noteHeadWidth;
    /**
     * Distance between staff lines; stem lengths and beam heights are whole multiples of it.
     */
    private float spanBetweenStaffLine = 0;

    /**
     * One quarter-note beat in the units of getFloatValueAboutDuration, where a sixteenth is 1; a
     * beam group's running total never goes above this.
     */
    private int standardClustringBeamTempo = 4;

    /**
     * Receives every stem, tail and beam this class produces; getDrawStemsAndBeams hands it out.
     */
    private DrawStemsAndBeams drawStemsAndBeams;

    /**
     * Does all the layout at once, so the shapes are complete when construction returns; the
     * element list is kept by reference and read only during this call.
     */
    public GenerateStemAndBeamFromUIelements(float noteHeadWidth, float spanBetweenStaffLine, List<UIforBasicMusicScoreElementABS> uiForBasicList) {
        this.noteHeadWidth = noteHeadWidth;
        this.spanBetweenStaffLine = spanBetweenStaffLine;
        this.elementIFs = uiForBasicList;
        dividenNotAndRestList = new ArrayList<List>();
        drawStemsAndBeams = new DrawStemsAndBeams(noteHeadWidth);
        makeStemAndBeam();
    }

    /**
     * The bars must be built first, because the second step reads only dividenNotAndRestList.
     */
    public void makeStemAndBeam() {
        seperateNotesEachBarInBasicElementIf();
        seperateBeamedStemAndNormalStem();
    }

    /**
     * Element types other than notes, rests and bar views are skipped and belong to no bar.
     */
    private void seperateNotesEachBarInBasicElementIf() {
        List<UIforBasicMusicScoreElementABS> notesAndRestList = new ArrayList<UIforBasicMusicScoreElementABS>();
        for (UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementIF : elementIFs) {
            if (uIforBasicMusicScoreElementIF instanceof DrawNotes
                    || uIforBasicMusicScoreElementIF instanceof DrawRestView) {
                notesAndRestList.add(uIforBasicMusicScoreElementIF);
            } else if (uIforBasicMusicScoreElementIF instanceof DrawBarView) {
                dividenNotAndRestList.add(notesAndRestList);
                notesAndRestList = new ArrayList<UIforBasicMusicScoreElementABS>();
            }
        }
        // Keeps the notes after the last bar view, which no bar view closes; an empty trailing
        // list is dropped here, unlike lists closed by a bar view.
        if (notesAndRestList != null && notesAndRestList.size() > 0) {
            dividenNotAndRestList.add(notesAndRestList);
        }
    }

    /**
     * Converts a duration to sixteenth units (quarter 4, dotted quarter 6, eighth 2). Durations
     * not listed return 0 and add nothing to the beat count. SIXTY_FOURTH_DOT has no break but
     * falls into a default that does nothing, so it still returns 0.375.
     */
    private float getFloatValueAboutDuration(NoteAndRestDuration noteAndRestDuration) {
        float floatValue = 0;
        switch (noteAndRestDuration) {
            case QUARTER:
                floatValue = 4;
                break;
            case HALF:
                floatValue = 8;
                break;
            case WHOLE:
                floatValue = 16;
                break;
            case EIGHTH:
                floatValue = (float) 2.0;
                break;
            case SIXTEENTH:
                floatValue = (float) 1.0;
                break;
            case THIRTY_SECOND:
                floatValue = (float) 0.5;
                break;
            case SIXTY_FOURTH:
                floatValue = (float) 0.25;
                break;
            case HALF_DOT:
                floatValue = 12;
                break;
            case QUARTER_DOT:
                floatValue = 6;
                break;
            case EIGHT_DOT:
                floatValue = (float) 3.0;
                break;
            case SIXTEENTH_DOT:
                floatValue = (float) 1.5;
                break;
            case THIRTY_SECOND_DOT:
                floatValue = (float) 0.75;
                break;
            case SIXTY_FOURTH_DOT:
                floatValue = (float) 0.375;
            default:
                break;
        }
        return floatValue;
    }

    /**
     * Builds one beam group that starts with the short note at index and takes the following notes
     * while the beat total stays within 4. It returns the index of the last element used, which
     * the caller jumps to. totalDuration already includes the starting note.
     */
    private int setBeamAndStemUnderEightNotes(float totalDuration, int index, List<UIforBasicMusicScoreElementABS> noteAndRestList) {
        int returnIndex = 0;
        DrawNotes drawNotes = (DrawNotes) noteAndRestList.get(index);
        int nextIndex = index + 1;
        // A short note followed by a rest, or standing last in the bar, cannot start a group, so
        // it gets a plain stem with flags.
        if (nextIndex < noteAndRestList.size()
                && (!(noteAndRestList.get(nextIndex) instanceof DrawRestView))
                && (!(noteAndRestList.get(nextIndex) instanceof DrawBarView))) {
            BaseStemNoteAndNeighborNotes baseStemNoteAndNeighborNotes = new BaseStemNoteAndNeighborNotes();
            baseStemNoteAndNeighborNotes.setBaseDrawNote(drawNotes);
            for (int i = nextIndex; i < noteAndRestList.size(); i++) {
                if (i >= noteAndRestList.size() || noteAndRestList.get(i) instanceof DrawRestView
                        || noteAndRestList.get(i) instanceof DrawBarView) {
                    baseStemNoteAndNeighborNotes.setStemAndBeamBaseNeighborNotes();
                    // Returns the index of the last note before the rest or bar that stopped the
                    // group, so the caller counts that rest next.
                    returnIndex = i - 1;
                    return returnIndex;
                } else if (noteAndRestList.get(i) instanceof DrawNotes) {
                    DrawNotes neighborDrawNotes = (DrawNotes) noteAndRestList.get(i);
                    totalDuration += getFloatValueAboutDuration(neighborDrawNotes.getNoteAndRestDuration());
                    // Uses <=, so a neighbour may bring the total to exactly 4. Example with four
                    // eighths: the group starts at 2, the second eighth makes 4 and joins, the
                    // third makes 6 and ends the group, returning 1. The caller then starts a
                    // fresh group at index 2.
                    if (totalDuration <= standardClustringBeamTempo && isNotesGotUnderEightNotes(neighborDrawNotes.getNoteList())) {
                        baseStemNoteAndNeighborNotes.addNeighborNote(neighborDrawNotes);
                    } else {
                        baseStemNoteAndNeighborNotes.setStemAndBeamBaseNeighborNotes();
                        // The note at i is left out of the group; returning i - 1 makes the caller
                        // look at it next.
                        returnIndex = i - 1;
                        return returnIndex;
                    }
                }
                returnIndex = i;
            }
            // The loop reached the end of the bar, so every remaining note joined the group and
            // returnIndex holds the last index.
            baseStemNoteAndNeighborNotes.setStemAndBeamBaseNeighborNotes();
        } else {
            int resultPitchPosition = drawNotes.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0);
            setNormalStem(drawNotes, resultPitchPosition);
            returnIndex = index;
        }
        return returnIndex;
    }

    /**
     * For each bar, totalDuration counts sixteenth units within the current beat and returns to 0
     * at each beat boundary or after a finished beam group.
     */
    private void seperateBeamedStemAndNormalStem() {
        for (List<UIforBasicMusicScoreElementABS> noteAndRestList : dividenNotAndRestList) {
            float totalDuration = 0;
            DrawNotes drawNotes;
            for (int i = 0; i < noteAndRestList.size(); i++) {
                UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementIF = noteAndRestList.get(i);
                if (uIforBasicMusicScoreElementIF instanceof DrawNotes) {
                    drawNotes = (DrawNotes) uIforBasicMusicScoreElementIF;
                    List<Note> noteList = drawNotes.getNoteList();
                    totalDuration += getFloatValueAboutDuration(uIforBasicMusicScoreElementIF.getNoteAndRestDuration());
                    // The test is strict: a short note that by itself brings the total to 4 or
                    // more gets a plain stem, because no neighbour could still fit in the beat.
                    if (totalDuration < standardClustringBeamTempo
                            && isNotesGotUnderEightNotes(noteList)) {
                        int groupEnd = setBeamAndStemUnderEightNotes(totalDuration, i, noteAndRestList);
                        // The beat count restarts after each beam group, except that a group stopped
                        // by a rest keeps its count so the rest is added to it.
                        if (groupEnd + 1 < noteAndRestList.size()
                                && noteAndRestList.get(groupEnd + 1) instanceof DrawRestView) {
                            // Adds the durations of the group's other notes, so a following rest
                            // is counted in the same beat. Example: eighth, eighth, rest leaves a
                            // total of 2 + 2 = 4, and the check below then resets it.
                            for (int k = i + 1; k <= groupEnd; k++) {
                                totalDuration += getFloatValueAboutDuration(noteAndRestList.get(k).getNoteAndRestDuration());
                            }
                        } else {
                            totalDuration = 0;
                        }
                        // The loop's i++ then resumes at the element after the group.
                        i = groupEnd;
                    } else {
                        int resultPitchPosition = drawNotes.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0);
                        setNormalStem(drawNotes, resultPitchPosition);
                    }
                } else if (uIforBasicMusicScoreElementIF instanceof DrawRestView) {
                    // Rests count toward the beat but produce no shapes.
                    totalDuration += getFloatValueAboutDuration(uIforBasicMusicScoreElementIF.getNoteAndRestDuration());
                }
                // Resets to 0 at the beat boundary; an overshoot such as a dotted quarter (6) is
                // dropped, not carried into the next beat.
                if (totalDuration >= standardClustringBeamTempo) {
                    totalDuration = 0;
                }
            }
        }
    }

    /**
     * Only the first note of the chord decides; an empty list gives false.
     */
    private boolean isNotesGotUnderEightNotes(List<Note> noteList) {
        boolean underEightNote = false;
        // only the first note of the chord decides
        for (Note note : noteList) {
            underEightNote = isUnderEightNote(note.getNoteDuration());
            break;
        }
        return underEightNote;
    }

    /**
     * True for eighths, sixteenths, thirty-seconds and sixty-fourths, dotted or not.
     */
    private boolean isUnderEightNote(NoteAndRestDuration noteAndRestDuration) {
        boolean underEightNote = false;
        switch (noteAndRestDuration) {
            case EIGHTH:
                underEightNote = true;
                break;
            case EIGHT_DOT:
                underEightNote = true;
                break;
            case SIXTEENTH_DOT:
                underEightNote = true;
                break;
            case SIXTEENTH:
                underEightNote = true;
                break;
            case THIRTY_SECOND:
                underEightNote = true;
                break;
            case THIRTY_SECOND_DOT:
                underEightNote = true;
                break;
            case SIXTY_FOURTH_DOT:
                underEightNote = true;
                break;
            case SIXTY_FOURTH:
                underEightNote = true;
                break;
            default:
                break;
        }
        return underEightNote;
    }

    /**
     * Number of flags or beams: 1 for eighths up to 4 for sixty-fourths. A dot does not change the
     * count, and other durations give 0.
     */
    private int getTailCountFromDuration(NoteAndRestDuration noteAndRestDuration) {
        int tailCount = 0;
        switch (noteAndRestDuration) {
            case EIGHTH:
                tailCount = 1;
                break;
            case EIGHT_DOT:
                tailCount = 1;
                break;
            case SIXTEENTH_DOT:
                tailCount = 2;
                break;
            case SIXTEENTH:
                tailCount = 2;
                break;
            case THIRTY_SECOND:
                tailCount = 3;
                break;
            case THIRTY_SECOND_DOT:
                tailCount = 3;
                break;
            case SIXTY_FOURTH_DOT:
                tailCount = 4;
                break;
            case SIXTY_FOURTH:
                tailCount = 4;
                break;
            default:
                break;
        }
        return tailCount;
    }

    /**
     * Each flag is a box one head wide and 1.5 heads tall, centred on the stem. Each further flag
     * moves half a head back toward the note head. Example: head width 10, stem at x 100, stem up
     * ending at 50, sixteenth: boxes (95,50,105,65) and (95,55,105,70).
     */
    private void addNormalTails(NoteAndRestDuration noteAndRestDuration, boolean isStemUp,
                                float stemStartX, float endOfY) {
        if (isUnderEightNote(noteAndRestDuration)) {
            int tailCount = getTailCountFromDuration(noteAndRestDuration);
            float spanY = noteHeadWidth / (float) 2.0;
            float spanX = noteHeadWidth / (float) 2.0;
            for (int i = 0; i < tailCount; i++) {
                if (isStemUp) {
                    drawStemsAndBeams.addTail(stemStartX - spanX, endOfY + i * spanY,
                            stemStartX - spanX + noteHeadWidth, endOfY + i * spanY + (noteHeadWidth * (float) 1.5), isStemUp);
                } else {
                    drawStemsAndBeams.addTail(stemStartX + spanX - noteHeadWidth, endOfY - i * spanY - (noteHeadWidth * (float) 1.5),
                            stemStartX + spanX, endOfY - i * spanY, isStemUp);
                }
            }
        }
    }

    /**
     * Notes more than 9 positions from the staff centre get extra stem length of |position / 4|
     * staff spaces, using truncating integer division. Example: 10 gives 2, -13 gives 3, and 9
     * gives 0.
     */
    private int getAddLengthFromPositionInStaff(int positionNumber) {
        int addLengthValue = 0;
        if (Math.abs(positionNumber) > 9) {
            addLengthValue = Math.abs(positionNumber / 4);
        }
        return addLengthValue;
    }

    /**
     * The stem is 3 staff spaces plus the extra length. Example: span 10 at position -12 gives 3 +
     * 3 = 6 spaces, so a stem-up note ends 60 above its start.
     */
    private void addNormalStem(NoteAndRestDuration noteAndRestDuration, int positionNumber, boolean isStemUp,
                               float stemStartX, float stemStartY) {
        float endOfY;
        if (isStemUp) {
            endOfY = stemStartY - spanBetweenStaffLine * (getAddLengthFromPositionInStaff(positionNumber) + 3);
        } else {
            endOfY = stemStartY + spanBetweenStaffLine * (getAddLengthFromPositionInStaff(positionNumber) + 3);
        }
        drawStemsAndBeams.addStem(stemStartX, stemStartY, endOfY);
        addNormalTails(noteAndRestDuration, isStemUp, stemStartX, endOfY);
    }

    /**
     * Draws a stand-alone stem from the chord's first note head. Negative positions get a stem up
     * on the right side starting at the head top; 0 and positive positions get a stem down on the
     * left side starting at the head bottom.
     */
    private void setNormalStem(DrawNotes drawNotes, int positionNumberInStaff) {
        NoteHeadRectFAndRotationXY noteHeadRectFAndRotationXY = drawNotes.getNoteHeadRectFAndRotationXYList().get(0);
        float stemStartX;
        float stemStartY;
        boolean isStemUp = true;
        NoteAndRestDuration noteAndRestDuration = drawNotes.getNoteAndRestDuration();
        // The stem sits 88% across the head for stems up and 12% across for stems down, inside the
        // head's edges.
        float noteHeadWidthValue = drawNotes.getNoteHeadWidth() * (float) 0.88;
        float noteHeadWidthLeftValue = drawNotes.getNoteHeadWidth() * (float) 0.12;
        // Whole notes get no stem and no flags.
        if (NoteAndRestDuration.WHOLE != noteAndRestDuration) {
            if (positionNumberInStaff < 0) {
                stemStartX = drawNotes.getAbSoluteStartXPosition() + noteHeadWidthValue;
                stemStartY = noteHeadRectFAndRotationXY.getNoteHeadRectF().top;
            } else {
                isStemUp = false;
                stemStartX = noteHeadWidthLeftValue + drawNotes.getAbSoluteStartXPosition();
                stemStartY = noteHeadRectFAndRotationXY.getNoteHeadRectF().bottom;
            }
            addNormalStem(noteAndRestDuration, positionNumberInStaff, isStemUp, stemStartX, stemStartY);
        }
    }

    /**
     * Complete as soon as the constructor returns, since all shapes are added there.
     */
    public DrawStemsAndBeams getDrawStemsAndBeams() {
        return drawStemsAndBeams;
    }

    /**
     * Describes one beam group: baseDrawNote is its first note, and neighborNoteList holds the
     * following notes in order. Slot 0 in the maps is the base note, and slot k is the k-th
     * neighbour.
     */
    class BaseStemNoteAndNeighborNotes {

        private DrawNotes baseDrawNote;
        private List<UIforBasicMusicScoreElementABS> neighborNoteList = new ArrayList<>();
        /**
         * For each beam level, holds the note in each slot, or null where that note has fewer
         * beams than the level needs.
         */
        private Map<Integer, DrawNotes> underSixteenthDotDrawNotesMap = new HashMap<>();
        private Map<Integer, DrawNotes> underThirtySecondDotDrawNotesMap = new HashMap<>();
        private Map<Integer, DrawNotes> underSixtyFourthDotDrawNotesMap = new HashMap<>();

        /**
         * Slot counts for the three maps, always 1 plus the number of neighbours.
         */
        private int indexUnderSixteenthMap;
        private int indexUnderThirtySecondMap;
        private int indexUnderSixtyFourthMap;

        public BaseStemNoteAndNeighborNotes() {

        }

        public void setBaseDrawNote(DrawNotes baseDrawNote) {
            this.baseDrawNote = baseDrawNote;
        }

        public void addNeighborNote(DrawNotes neighborNote) {
            neighborNoteList.add(neighborNote);
        }

        /**
         * Places one stem on the side that matches the direction and ends it at endY +
         * cutStemLength. It returns the stem X and end Y so they can be stored on the note.
         */
        public float[] setUnderEightStems(int resultPitchPosition, float noteHeadWidth, float noteStartX,
                                          float noteStartY, float endY, float cutStemLength) {
            float resultNoteEndY = endY + cutStemLength;
            float noteHeadWidthValue = noteHeadWidth * (float) 0.88;
            float noteHeadWidthLeftValue = noteHeadWidth * (float) 0.12;
            float resultNoteStartX;
            if (resultPitchPosition < 0) {
                resultNoteStartX = noteStartX + noteHeadWidthValue;
            } else {
                resultNoteStartX = noteHeadWidthLeftValue + noteStartX;
            }

            drawStemsAndBeams.addStem(resultNoteStartX, noteStartY, resultNoteEndY);
            float[] resultStartXEndY = new float[2];
            resultStartXEndY[0] = resultNoteStartX;
            resultStartXEndY[1] = resultNoteEndY;
            return resultStartXEndY;
        }

        /**
         * Fills slots 0..n with notes whose flag count reaches the level's count (2, 3 or 4) and
         * null for the rest. Example: base sixteenth, then an eighth and a thirty-second, at level
         * 2 gives [base, null, neighbour 2].
         */
        private int putToMapUnderStandardDuration(NoteAndRestDuration noteAndRestDuration,
                                                  Map<Integer, DrawNotes> drawNotesMap) {
            int index = 0;
            int standardValue = getTailCountFromDuration(noteAndRestDuration);
            int currantValue = getTailCountFromDuration(baseDrawNote.getNoteAndRestDuration());
            boolean putFlag = false;
            if (standardValue <= currantValue) {
                drawNotesMap.put(index++, baseDrawNote);
                putFlag = true;
            } else {
                drawNotesMap.put(index++, null);
            }
            if (neighborNoteList.size() > 0) {
                for (int i = 0; i < neighborNoteList.size(); i++) {
                    DrawNotes neighborDrawNotes = (DrawNotes) neighborNoteList.get(i);
                    currantValue = getTailCountFromDuration(neighborDrawNotes.getNoteAndRestDuration());
                    if (standardValue <= currantValue) {
                        drawNotesMap.put(index++, neighborDrawNotes);
                        putFlag = true;
                    } else {
                        drawNotesMap.put(index++, null);
                    }
                }
            }
            return index;
        }

        /**
         * Moves the beam toward the note heads by the level's offset: down for stems up (negative
         * position), up for stems down.
         */
        private void setInnerBeam(float startX, float startY, float endX, float endY, float noteHeadWidthRate,
                                  int resultPitchPosition) {
            float inputStartY = startY + noteHeadWidthRate;
            float inputEndY = endY + noteHeadWidthRate;
            if (resultPitchPosition >= 0) {
                inputStartY = startY - noteHeadWidthRate;
                inputEndY = endY - noteHeadWidthRate;
            }
            setBeam(startX, inputStartY, endX, inputEndY);
        }

        /**
         * Draws a stub half a head long for a note that has no beamed partner at this level. Its
         * rise over its length matches the main beam's slope, so the stub lies parallel to it.
         */
        private void setShotTailInBeam(float startX, float startY, float noteHeadWidthRate, int resultPitchPosition,
                                       int currentIndex, int standardValue) {
            float beamTailRate = noteHeadWidth / (float) 2.0;
            float resultStartY = startY + noteHeadWidthRate;
            float resultEndX = startX + beamTailRate;
            if (resultPitchPosition >= 0) {
                resultStartY = startY - noteHeadWidthRate;
            }

            // These read the main beam's end points, so setStemAndBeamBaseNeighborNotes must set
            // them before setBeamsUnderSixteenth runs.
            float betaY = startOfBeamDrawNotesEndY - endOfBeamDrawNotesEndY;
            float betaX = endOfBeamDrawNotesStartX - startOfBeamDrawNotesStartX;
            double betaPlusY;
            betaPlusY = (double) (Math.abs(betaY) * (beamTailRate / betaX));
            // The first slot's stub always points right, toward the group.
            if (currentIndex == 0) {
                if (betaY > 0) {
                    betaPlusY = -betaPlusY;
                }
                setBeam(startX, resultStartY, resultEndX, resultStartY + (float) betaPlusY);
            } else {
                // At the sixteenth level, any later stub points left, toward the previous note.
                if (standardValue == 2) {
                    if (betaY < 0) {
                        betaPlusY = -betaPlusY;
                    }
                    resultEndX = startX - beamTailRate;
                    setBeam(resultEndX, resultStartY + (float) betaPlusY, startX, resultStartY);
                } else {
                    DrawNotes previousDrawNotes = null;
                    DrawNotes nextDrawNotes = null;
                    // At deeper levels, the stub points right only when the previous slot lacks
                    // the shallower level and the next slot has it; otherwise it points left.
                    if (standardValue == 3 || standardValue == 4) {
                        previousDrawNotes = underSixteenthDotDrawNotesMap.get(currentIndex - 1);
                        nextDrawNotes = underSixteenthDotDrawNotesMap.get(currentIndex + 1);
                    }
                    if (standardValue == 4) {
                        previousDrawNotes = underThirtySecondDotDrawNotesMap.get(currentIndex - 1);
                        if (nextDrawNotes == null) {
                            nextDrawNotes = underThirtySecondDotDrawNotesMap.get(currentIndex + 1);
                        }
                    }
                    if (previousDrawNotes == null && nextDrawNotes != null) {
                        if (betaY > 0) {
                            betaPlusY = -betaPlusY;
                        }
                        setBeam(startX, resultStartY, resultEndX, resultStartY + (float) betaPlusY);
                    } else {
                        if (betaY < 0) {
                            betaPlusY = -betaPlusY;
                        }
                        resultEndX = startX - beamTailRate;
                        setBeam(resultEndX, resultStartY + (float) betaPlusY, startX, resultStartY);
                    }
                }
            }
        }

        /**
         * Joins each run of consecutive non-null slots with one inner beam; a note that stands
         * alone in its level gets a stub instead.
         */
        private void setBeamsUnderStandardDurationMap(NoteAndRestDuration standardDuration, int index,
                                                      Map<Integer, DrawNotes> drawNotesMap) {
            if (drawNotesMap != null) {
                int standardValue = getTailCountFromDuration(standardDuration);
                float noteHeadWidthRate = noteHeadWidth / (float) 2.0;
                // Inner beams sit half a head in from the main beam at the sixteenth level, a full
                // head at the thirty-second level, and 1.5 heads at the sixty-fourth level.
                if (standardValue == 3) {
                    noteHeadWidthRate = noteHeadWidthRate * (float) 2.0;
                } else if (standardValue == 4) {
                    noteHeadWidthRate = noteHeadWidthRate * (float) 3.0;
                }
                float startX, startY, endX = 0, endY = 0;
                DrawNotes startDrawNotes;
                DrawNotes nextDrawNotes;
                for (int i = 0; i < index; i++) {
                    int currentIndex = i;
                    startDrawNotes = drawNotesMap.get(i);
                    if (startDrawNotes != null) {
                        boolean isSetBeamFlag = false;
                        startX = startDrawNotes.getStemStartX();
                        startY = startDrawNotes.getStemEndY();
                        int resultPitchPosition = startDrawNotes.getResultPitchPosition();
                        for (int k = i + 1; k < index; k++) {
                            nextDrawNotes = drawNotesMap.get(k);
                            if (nextDrawNotes != null) {
                                endX = nextDrawNotes.getStemStartX();
                                endY = nextDrawNotes.getStemEndY();
                            } else {
                                // endX also marks whether a following stem was found: it is reset
                                // to 0 after each run, and any value above 0.1 means a stem was
                                // recorded.
                                if (endX > (float) 0.1) {
                                    setInnerBeam(startX, startY, endX, endY, noteHeadWidthRate, resultPitchPosition);
                                    isSetBeamFlag = true;
                                }
                                endX = 0;
                                // Moves the outer loop past the null slot that ended this run.
                                i = k;
                                break;
                            }
                        }
                        // Reached when the run went to the last slot, or when no later note
                        // followed the start.
                        if (!isSetBeamFlag) {
                            if (endX > (float) 0.1) {
                                setInnerBeam(startX, startY, endX, endY, noteHeadWidthRate, resultPitchPosition);
                                // The scan reached the last slot, so no slots remain at this
                                // level.
                                return;
                            }
                            setShotTailInBeam(startX, startY, noteHeadWidthRate, resultPitchPosition,
                                    currentIndex, standardValue);
                        }
                    }
                }
            }
        }

        /**
         * All three maps are filled before any beam is drawn, and each level is then drawn on its
         * own; every level reads stem data stored earlier by setStemAndBeamBaseNeighborNotes.
         */
        private void setBeamsUnderSixteenth() {
            indexUnderSixteenthMap = putToMapUnderStandardDuration(NoteAndRestDuration.SIXTEENTH_DOT,
                    underSixteenthDotDrawNotesMap);
            indexUnderThirtySecondMap = putToMapUnderStandardDuration(NoteAndRestDuration.THIRTY_SECOND_DOT,
                    underThirtySecondDotDrawNotesMap);
            indexUnderSixtyFourthMap = putToMapUnderStandardDuration(NoteAndRestDuration.SIXTY_FOURTH_DOT,
                    underSixtyFourthDotDrawNotesMap);
            setBeamsUnderStandardDurationMap(NoteAndRestDuration.SIXTEENTH_DOT, indexUnderSixteenthMap,
                    underSixteenthDotDrawNotesMap);
            setBeamsUnderStandardDurationMap(NoteAndRestDuration.THIRTY_SECOND_DOT, indexUnderThirtySecondMap,
                    underThirtySecondDotDrawNotesMap);
            setBeamsUnderStandardDurationMap(NoteAndRestDuration.SIXTY_FOURTH_DOT, indexUnderSixtyFourthMap,
                    underSixtyFourthDotDrawNotesMap);
        }

        private void setBeam(float startX, float startY, float endX, float endY) {
            drawStemsAndBeams.addBeam(startX, startY, endX, endY);
        }

        /**
         * Ends each middle stem on the straight line between the first and last stem ends.
         * Example: ends at (100, 40) and (200, 60), middle head edge at 150: the rate is 0.5, so
         * the stem ends at 40 + 20 × 0.5 = 50.
         */
        private void setStemMiddleNeighborNotes(int resultPitchPosition, float baseX, float baseEndOfY,
                                                float endOfNeighborX, float endOfNeighborEndOfY) {
            float spanBaseYAndEndOfNeighborY = baseEndOfY - endOfNeighborEndOfY;
            float spanBaseXAndEndOfNeighborX = endOfNeighborX - baseX;
            float addY = Math.abs(spanBaseYAndEndOfNeighborY);
            DrawNotes middleNeighborDrawNotes;
            RectF neighborNoteHeadRectF;
            // Stops before the last neighbour, whose stem is already placed.
            for (int i = 0; i < neighborNoteList.size() - 1; i++) {
                UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementIF = neighborNoteList.get(i);
                if (uIforBasicMusicScoreElementIF instanceof DrawNotes) {
                    middleNeighborDrawNotes = (DrawNotes) uIforBasicMusicScoreElementIF;
                    neighborNoteHeadRectF = middleNeighborDrawNotes.getRectFNoteHeadRectFListAtIndex(0);
                    float neighborHeadRectStartX = neighborNoteHeadRectF.right;
                    if (resultPitchPosition >= 0) {
                        neighborHeadRectStartX = neighborNoteHeadRectF.left;
                    }

                    float neighborsEndY;
                    float rateAddHeight;
                    // Interpolates from whichever end has the smaller Y, so the added length is
                    // always positive.
                    if (spanBaseYAndEndOfNeighborY < 0) {
                        neighborsEndY = baseEndOfY;
                        rateAddHeight = (neighborHeadRectStartX - baseX) / spanBaseXAndEndOfNeighborX;
                    } else {
                        neighborsEndY = endOfNeighborEndOfY;
                        rateAddHeight = (float) 1 - (neighborHeadRectStartX - baseX) / spanBaseXAndEndOfNeighborX;
                    }

                    float middleNeigborStartY;
                    if (resultPitchPosition < 0) {
                        middleNeigborStartY = neighborNoteHeadRectF.top;
                    } else {
                        middleNeigborStartY = neighborNoteHeadRectF.bottom;
                    }

                    float[] middleNeighborStartXEndY = setUnderEightStems(resultPitchPosition,
                            middleNeighborDrawNotes.getNoteHeadWidth(), middleNeighborDrawNotes.getAbSoluteStartXPosition(),
                            middleNeigborStartY, neighborsEndY, addY * rateAddHeight);
                    middleNeighborDrawNotes.setResultPitchPosition(resultPitchPosition);
                    middleNeighborDrawNotes.setStemStartX(middleNeighborStartXEndY[0]);
                    middleNeighborDrawNotes.setStemEndY(middleNeighborStartXEndY[1]);
                }
            }
        }

        private RectF highestNoteHeadRectF;
        private RectF lowestNoteHeadRectF;

        /**
         * Finds, among the first heads of the group, the one lowest on screen (greatest bottom)
         * and the one highest (smallest top).
         */
        private void setHeighestAndLowestNoteHeadRectF() {
            RectF lowRectF = baseDrawNote.getRectFNoteHeadRectFListAtIndex(0);
            RectF highRectF = lowRectF;
            float lowY = lowRectF.bottom;
            float highY = highRectF.top;
            if (neighborNoteList.size() > 0) {
                for (UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementIF : neighborNoteList) {
                    if (uIforBasicMusicScoreElementIF instanceof DrawNotes) {
                        DrawNotes neighborDrawNotes = (DrawNotes) uIforBasicMusicScoreElementIF;
                        RectF currentRectF = neighborDrawNotes.getRectFNoteHeadRectFListAtIndex(0);
                        if (lowY < currentRectF.bottom) {
                            lowY = currentRectF.bottom;
                            lowRectF = currentRectF;
                        }
                        if (highY > currentRectF.top) {
                            highY = currentRectF.top;
                            highRectF = currentRectF;
                        }
                    }
                }
                // Set only when the group has neighbours, which is the only case where they are
                // read.
                lowestNoteHeadRectF = lowRectF;
                highestNoteHeadRectF = highRectF;
            }
        }

        private float startOfBeamDrawNotesStartX;
        private float startOfBeamDrawNotesEndY;
        private float endOfBeamDrawNotesStartX;
        private float endOfBeamDrawNotesEndY;

        /**
         * Places the group's stems and beams in a fixed order: the two outer stems and the main
         * beam, then the middle stems, then the inner beams. Each step reads values saved by the
         * one before.
         */
        public void setStemAndBeamBaseNeighborNotes() {
            setHeighestAndLowestNoteHeadRectF();
            if (neighborNoteList.size() > 0) {
                int resultPitchPosition = 0;
                // The direction comes from the sum of the neighbours' positions only; the base
                // note is not counted. A negative sum turns the stems up.
                for (UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementIF : neighborNoteList) {
                    if (uIforBasicMusicScoreElementIF instanceof DrawNotes) {
                        DrawNotes neighborDrawNotes = (DrawNotes) uIforBasicMusicScoreElementIF;
                        resultPitchPosition += neighborDrawNotes.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0);
                    }
                }

                RectF baseRectF = baseDrawNote.getRectFNoteHeadRectFListAtIndex(0);
                DrawNotes endOfneighborDrawNotes = (DrawNotes) neighborNoteList.get(neighborNoteList.size() - 1);
                RectF endOfNeighborRectF = endOfneighborDrawNotes.getRectFNoteHeadRectFListAtIndex(0);
                float[] baseResultXY;
                float[] endOfNeighborResultXY;
                float baseStartY;
                float neighborStartY;
                float baseEndY;
                float neighborEndY;

                int baseAddLength = getAddLengthFromPositionInStaff(baseDrawNote.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0)) + 3;
                int endAddLength = getAddLengthFromPositionInStaff(endOfneighborDrawNotes.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0)) + 3;
                if (resultPitchPosition < 0) {
                    baseStartY = baseRectF.top;
                    neighborStartY = endOfNeighborRectF.top;
                    // The first stem ends 4 staff spaces beyond the extreme head and the last ends
                    // 3 beyond, so the beam slopes by one space. Example: highest top 100 and span
                    // 10 give stem ends at 60 and 70.
                    baseEndY = highestNoteHeadRectF.top - spanBetweenStaffLine * 4; //up
                    neighborEndY = highestNoteHeadRectF.top - spanBetweenStaffLine * 3;
                } else {
                    baseStartY = baseRectF.bottom;
                    neighborStartY = endOfNeighborRectF.bottom;
                    baseEndY = lowestNoteHeadRectF.bottom + spanBetweenStaffLine * 4;
                    neighborEndY = lowestNoteHeadRectF.bottom + spanBetweenStaffLine * 3;
                }

                baseResultXY = setUnderEightStems(resultPitchPosition, baseDrawNote.getNoteHeadWidth(),
                        baseDrawNote.getAbSoluteStartXPosition(), baseStartY, baseEndY, 0);

                endOfNeighborResultXY = setUnderEightStems(resultPitchPosition, endOfneighborDrawNotes.getNoteHeadWidth(),
                        endOfneighborDrawNotes.getAbSoluteStartXPosition(), neighborStartY, neighborEndY, 0);
                float baseX = 0, baseEndOfY = 0;

                baseX = baseResultXY[0];
                baseEndOfY = baseResultXY[1];
                baseDrawNote.setResultPitchPosition(resultPitchPosition);
                baseDrawNote.setStemStartX(baseX);
                baseDrawNote.setStemEndY(baseEndOfY);

                // Saved for setShotTailInBeam to read the main beam's slope.
                startOfBeamDrawNotesStartX = baseX;
                startOfBeamDrawNotesEndY = baseEndOfY;

                float endOfNeighborX = 0, endOfNeighborEndOfY = 0;
                endOfNeighborX = endOfNeighborResultXY[0];
                endOfNeighborEndOfY = endOfNeighborResultXY[1];
                endOfneighborDrawNotes.setResultPitchPosition(resultPitchPosition);
                endOfneighborDrawNotes.setStemStartX(endOfNeighborX);
                endOfneighborDrawNotes.setStemEndY(endOfNeighborEndOfY);

                endOfBeamDrawNotesStartX = endOfNeighborX;
                endOfBeamDrawNotesEndY = endOfNeighborEndOfY;

                setBeam(baseX, baseEndOfY, endOfNeighborX, endOfNeighborEndOfY);
                // Middle stems must be stored before setBeamsUnderSixteenth, which reads every
                // slot's stem X and end Y.
                setStemMiddleNeighborNotes(resultPitchPosition, baseX, baseEndOfY, endOfNeighborX, endOfNeighborEndOfY);
                setBeamsUnderSixteenth();
            } else {
                // A group with no neighbours is drawn as a plain stem with flags.
                int resultPitchPosition = baseDrawNote.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0);
                setNormalStem(baseDrawNote, resultPitchPosition);
            }
        }
    }
}
