package com.fensavio.main;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.NoteMarkDuration;
import com.fensavio.musicscore.Type;
import com.fensavio.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GMSScoreFragment extends GMSFragment {
    private View parentView;

    private List<MusicalDrawUIElementABS> currentPlayElementList;
    private List<OneMeasureView> currentHorizontalMeasureViewList;
    public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;

    private TextView previousSelectedEditingTabTextView;

    private String[]currentGenreChords;
    private String[]currentToAvaiableEditChords;
    private int[]  currentToAvaiableEditUnsignedIntChords;

    private int playBarIndex;

    private EditHandler autoScrollingPlayingBarHandler;
    private EditHandler edtingDirectionControllHandler;
    private EditHandler editingPannelHorizontalScrollControllHandler;

    private MusicalDrawUIElementABS selecteElementabs;
    private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<>();

    /**
     * current editing tab (1 : melody, 3 : chord).
     */
    private int editSelectMode = 1;

    private int currentSelectedChordBar = -1;

    float milliQuaterDuration;
    float midiQuaterDuration;
    private int staffStartY;
    private int staffSpace;
    private EditText lyricEditText;
    private TextView lyeditLeftTextView;

    //bpm textview
    private TextView bpmTextView;

    /**
     * click listener of the note editing buttons (pitch, direction, duration, lyrics, rest, delete, dot).
     */
    private View.OnClickListener getNoteSelectClickListener(final int selction) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                switch (selction) {
                    case 0:
                        addPitchUpDown(1);
                        refreshEditMusicScoreAndInitPlayMidi();
                        break;
                    case 1:
                        addPitchUpDown(-1);
                        refreshEditMusicScoreAndInitPlayMidi();
                        break;
                    case 2:
                        edtingDirectionControllHandler.sendEmptyMessage(1);
                        break;
                    case 3:
                        // A new measure may be added only while there are fewer than 100 measures.
                        if(measuresOfDrawMusicScoreElements.size() < 100){
                            edtingDirectionControllHandler.sendEmptyMessage(2);
                        }
                        break;
                    case 4:
                        edtingDirectionControllHandler.sendEmptyMessage(3);
                        break;

                    case 5:
                        addSixteenth();
                        break;
                    case 6:
                        showInputLyrics();
                        break;
                    case 7:
                        spliteSelectedElement();
                        break;
                    case 8:
                        changeRestSelectedElement();
                        // After converting or deleting, the editing buttons are reset, because the
                        // selection no longer holds the same elements.
                        setEnableEblButtons( 0,true);
                        break;
                    case 9:
                        deleteSelectedElement();
                        setEnableEblButtons( 0,true);
                        break;
                    case 10:
                        addDot();
                        break;
                }

            }

        };

    }

    private void addPitchUpDown(final int pitchInterval) {
        if (isSelectedElement()) {
            for (MusicalDrawUIElementABS selectedMusicalElement : selectedElementList) {
                // Raising a pitch is allowed up to 100, and lowering is allowed down to 23, so
                // pitches stay within 22 to 101.
                if (selectedMusicalElement.getPlayPitch() <=100 && pitchInterval > 0 ||
                        selectedMusicalElement.getPlayPitch() >= 23 && pitchInterval < 0) {
                    selectedMusicalElement.setPlayPitch(selectedMusicalElement.getPlayPitch() + pitchInterval);
                }
            }
            soundOnPitchNoteOfFirstSelectedElement();
        }

    }

    /**
     * delete selected notes or rests, keeping at least one element in the score.
     */
    private void deleteSelectedElement() {
        // Deletion is skipped when only one element remains, so the score is never left empty.
        if (isSelectedElement() && gmsActivity.musicScoreElementList.size() > 1) {
            for (MusicalDrawUIElementABS selectedMusicalElement : selectedElementList) {
                gmsActivity.musicScoreElementList.remove(selectedMusicalElement);
            }
            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    /**
     * when measure is not enough note filled, delete last rests.
     */
    private void deleteLastRestForEditingNote() {
        // Expects a non-empty score and throws if the list is empty. It keeps the total length
        // after a note grows by one sixteenth, assuming a sixteenth is 120 ticks.
        MusicalDrawUIElementABS lastDrawUIElement = gmsActivity.musicScoreElementList.get(gmsActivity.musicScoreElementList.size() - 1);

        if (lastDrawUIElement.getType() == Type.rest) {
            lastDrawUIElement.setPlayDuration(lastDrawUIElement.getPlayDuration() - 120);
            // The last rest is removed once it has shrunk to zero or below. Only the last element
            // is checked, so a lengthened note in a score that ends with a note adds length.
            if (lastDrawUIElement.getPlayDuration() <= 0) {
                gmsActivity.musicScoreElementList.remove(lastDrawUIElement);
            }
        }
    }

    /**
     * add sixteenth duration to the first selected note.
     */
    private void addSixteenth() {
        if (isSelectedElement()) {
            // Only the first selected element grows, even when several are selected.
            selectedElementList.get(0).setPlayDuration(selectedElementList.get(0).getPlayDuration() + NoteMarkDuration.SIXTEENTH.getDuration());
            deleteLastRestForEditingNote();
            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    private void subSixteenth() {
        if (isSelectedElement()) {
            MusicalDrawUIElementABS headElement = selectedElementList.get(0);
            MusicalDrawUIElementABS tailElement = selectedElementList.get(selectedElementList.size() - 1);

            // A single note that is already a sixteenth cannot lose a sixteenth.
            if(selectedElementList.size() == 1 && headElement.getPlayDuration() == NoteMarkDuration.SIXTEENTH.getDuration()){
                return;
             }else{

            int totalDuration = 0;

            MusicalDrawUIElementABS nextElement = null;
            // Finds the element right after the last selected one, before any removal, so the
            // freed sixteenth can be inserted after the merged head.
            for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
                if(gmsActivity.musicScoreElementList.get(i) == tailElement){
                    if((i+1) <= (gmsActivity.musicScoreElementList.size())-1) {
                        nextElement = gmsActivity.musicScoreElementList.get(i + 1);
                        break;
                    }
                }
            }

            for (int i = 0; i < selectedElementList.size(); i++) {
                totalDuration += selectedElementList.get(i).getPlayDuration();
                if(i>0) {
                    gmsActivity.musicScoreElementList.remove(selectedElementList.get(i));
                }
            }

            // The merged duration loses one sixteenth, and a sixteenth rest is added after it, so
            // the total length of the score stays the same.
            if(totalDuration > NoteMarkDuration.SIXTEENTH.getDuration()){
                headElement.setPlayDuration(totalDuration - NoteMarkDuration.SIXTEENTH.getDuration());
                // Merging clears the tie, because the absorbed tied parts are gone.
                headElement.setTieType(0); //init selected element
                // When the selection ends the score, the rest goes at the end.
                if(nextElement == null){
                gmsActivity.musicScoreElementList.add(new DrawRest(NoteMarkDuration.SIXTEENTH.getDuration()));
                }else{
                    int index = gmsActivity.musicScoreElementList.indexOf(nextElement);
                    if(index >=0){
                        gmsActivity.musicScoreElementList.add(index,new DrawRest(NoteMarkDuration.SIXTEENTH.getDuration()));
                    }

                }
            }

            refreshEditMusicScoreAndInitPlayMidi();
            editingPannelHorizontalScrollControllHandler.sendEmptyMessage(0);
          }

        }
    }

    /**
     * change selected note to rest.
     */
    private void changeRestSelectedElement() {
        if (isSelectedElement()) {
            for (MusicalDrawUIElementABS selectedMusicElement : selectedElementList) {
                // Pitch 0 marks a rest. Selection flags are cleared, because the element no longer
                // counts as a selected note.
                selectedMusicElement.setType(Type.rest);
                selectedMusicElement.setPlayPitch(0);
                selectedMusicElement.setSelected(false);
                selectedMusicElement.setSelectedAndTouched(false);
            }
            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    /**
     * switch the editing tab (melody/chord) and refresh the edit panel.
     */
    private void setCurrentSelectedEditMode(View musicTagView) {
        //init selected notes or rests
        setFalseTouchForSelectedElement();

        //init selected chords
        setSelectedColorToSelectedChordText(-1, -1);

        if (previousSelectedEditingTabTextView != null) {
            previousSelectedEditingTabTextView.setSelected(false);
        }
        previousSelectedEditingTabTextView = (TextView) musicTagView;
        previousSelectedEditingTabTextView.setSelected(true);

        TextView currentSelectedImageView = (TextView) parentView.findViewById(R.id.current_select_text);
        gmsActivity.startAnimatingToPosition(currentSelectedImageView, "x", musicTagView.getX(), 300);
        int currentEditMode = 0;

        // A tab tag that is not a number leaves the mode at 0. No instruction is set, but the mode
        // is still stored.
        try {
            currentEditMode = Integer.parseInt((String) musicTagView.getTag());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        //instruction text for the editing tab (melody/chord)
        TextView instructionTagetView = (TextView) parentView.findViewById(R.id.tap_a_note_text);

        if(currentEditMode == 1) {
                 Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_mldy");
                 instructionTagetView.setText(getString(R.string.tap_a_note_or_drag));
        }else if(currentEditMode == 3){
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_chord");
                chordIdMaker();
                instructionTagetView.setText(getString(R.string.select_chord_edit));
        }

        addIconsToEditPannel(currentEditMode);
        editSelectMode = currentEditMode;
        setEnableEblButtons(-1, false);
    }

    public void changeChordsToEdit(){
        int currentEditMode = 0;
        if(previousSelectedEditingTabTextView != null){
            try {
                currentEditMode = Integer.parseInt((String) previousSelectedEditingTabTextView.getTag());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The chord icons are rebuilt only while the chord tab is active.
            if(currentEditMode == 3){
                chordIdMaker();
                addIconsToEditPannel(currentEditMode);
            }
        }
    }

    //for duration manipulation check method
    // 1 divisible by2, 2 divisible 3(ex:4,2 is allowed, 3 is not allowed), 3 divisible 7
    private int getValueOfNoteDuration(int duration) {
        // Returns 1, 2 or 3 only when the duration exactly matches an enum entry of that type.
        // Otherwise it returns -1, and callers then do nothing.
        for (NoteMarkDuration noteMarkDuration : NoteMarkDuration.values()) {
            if (noteMarkDuration.getDuration() == duration) {
                switch (noteMarkDuration.durationType()) {
                    case 1:
                        return  1;
                    case 2:
                        return  2;
                    case 3:
                        return  3;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first value in the descending table that leaves a positive remainder. It returns
     * 0 when none does, so the caller must expect a zero-length head.
     */
    private  int cutDuration(int totalDuration){
        int[] duration = new int[]{NoteMarkDuration.WHOLE.getDuration() , NoteMarkDuration.HALF.getDuration(),
                NoteMarkDuration.QUARTER.getDuration(),  NoteMarkDuration.EIGHTH.getDuration(),
                NoteMarkDuration.SIXTEENTH.getDuration(), NoteMarkDuration.THIRTY_SECOND.getDuration(),
                NoteMarkDuration.SIXTY_FOURTH.getDuration()};
        int cutDuration = 0;
        for (int i = 0; i < duration.length; i++) {
            if(totalDuration - duration[i] > 0){
                cutDuration = duration[i];
                break;
            }
        }

        return cutDuration;
    }

    /**
     * split the selected element.
     * one selected note is split into two notes by its duration type,
     * several selected elements are merged and split into two notes.
     * dotted sixteenth, double dotted sixteenth/eighth and notes shorter than a sixteenth are not split.
     */
    private void spliteSelectedElement() {
        // Dotted and double-dotted sixteenths, a double-dotted eighth and anything shorter than a
        // sixteenth are left as they are, so the split never produces a note shorter than a
        // sixteenth.
        if (isSelectedElement() &&
                (selectedElementList.get(0).getPlayDuration() == NoteMarkDuration.SIXTEENTH_DOUBLE_DOT.getDuration() ||
                selectedElementList.get(0).getPlayDuration() == NoteMarkDuration.SIXTEENTH_DOT.getDuration() ||
                selectedElementList.get(0).getPlayDuration() == NoteMarkDuration.EIGHTH_DOUBLE_DOT.getDuration() ||
                selectedElementList.get(0).getPlayDuration() < NoteMarkDuration.SIXTEENTH.getDuration())) {
            return;
        }

        if (isSelectedElement() && selectedElementList.get(0).getPlayDuration() >= NoteMarkDuration.SIXTEENTH.getDuration()) {
               if (selectedElementList.size() == 1 && selectedElementList.get(0).getPlayDuration() > NoteMarkDuration.SIXTEENTH.getDuration()) {
                int divideValue = 0;
                MusicalDrawUIElementABS touchedDrawMusicElement = selectedElementList.get(0);
                int duration = getValueOfNoteDuration(touchedDrawMusicElement.getPlayDuration());
                int totalDuration = touchedDrawMusicElement.getPlayDuration();

                if (duration == 1) {
                    // A "1" duration halves evenly. For example, 960 becomes 480 plus 480.
                    divideValue = totalDuration / 2;
                    gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(touchedDrawMusicElement) + 1, new DrawNote(touchedDrawMusicElement.getPlayPitch(), divideValue, 0));
                    touchedDrawMusicElement.setPlayDuration(divideValue);
                } else if (duration == 2) {
                    // A "2" duration holds three equal parts, so it splits into two parts and one
                    // part. For example, 720 becomes 480 plus 240.
                    divideValue = totalDuration / 3;
                    gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(touchedDrawMusicElement) + 1, new DrawNote(touchedDrawMusicElement.getPlayPitch(), divideValue, 0));
                    touchedDrawMusicElement.setPlayDuration(divideValue * 2);
                } else if (duration == 3) {
                    // A "3" duration holds seven equal parts, so it splits into four parts and
                    // three parts. For example, 840 becomes 480 plus 360.
                    divideValue = totalDuration / 7;
                    gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(touchedDrawMusicElement) + 1, new DrawNote(touchedDrawMusicElement.getPlayPitch(), divideValue * 3, 0));
                    touchedDrawMusicElement.setPlayDuration(divideValue * 4);
                }

            } else if(isSelectedElement() && selectedElementList.size() > 1){
                   int selectedTotalDuration = 0;
                   for (MusicalDrawUIElementABS element : selectedElementList) {
                       selectedTotalDuration += element.getPlayDuration() ;
                   }

                // The head keeps the largest listed duration that is strictly less than the total,
                // and the new note after it takes the remainder. For example, a total of 720 with
                // a quarter of 480 gives 480 plus 240. A total at or below the smallest listed
                // value gives 0.
                int cutDuration = cutDuration(selectedTotalDuration);
                MusicalDrawUIElementABS headMusicElement = selectedElementList.get(0);
                int headMusicDuration = cutDuration;
                headMusicElement.setTieType(0);
                headMusicElement.setPlayDuration(headMusicDuration); //first element self to leave ties and its node

                // The head must stay in the list, because the remainder note is inserted directly
                // after it by index.
                for (int i = 1; i < selectedElementList.size(); i++) { //all selected elements except the head are deleted
                    gmsActivity.musicScoreElementList.remove(selectedElementList.get(i));
                }

                // The remainder note takes the head's pitch, so a mix of rests and notes collapses
                // into the head's pitch.
                gmsActivity.musicScoreElementList.add(gmsActivity.musicScoreElementList.indexOf(headMusicElement) + 1, new DrawNote(headMusicElement.getPlayPitch(), selectedTotalDuration - cutDuration, 0));
            }

            refreshEditMusicScoreAndInitPlayMidi();
        }
    }

    private void addDot() {
            //중복토글 안 되도록 막아야 함.
            if (isSelectedElement()  && selectedElementList.get(0).getPlayDuration() < NoteMarkDuration.HALF_DOUBLE_DOT.getDuration()
                    && selectedElementList.get(0).getPlayDuration() >= NoteMarkDuration.EIGHTH.getDuration() && selectedElementList.get(0).getPlayDuration() != NoteMarkDuration.EIGHTH_DOT.getDuration()
                    && selectedElementList.get(0).getPlayDuration() != NoteMarkDuration.EIGHTH_DOUBLE_DOT.getDuration() && selectedElementList.size() == 1) {

                MusicalDrawUIElementABS touchedDrawMusicElement = selectedElementList.get(0);
                int duration = getValueOfNoteDuration(touchedDrawMusicElement.getPlayDuration());
                int totalDuration = touchedDrawMusicElement.getPlayDuration();

                if (duration == 1) {
                    // A plain duration grows by half. For example, a quarter of 480 becomes 720.
                    touchedDrawMusicElement.setPlayDuration(totalDuration + totalDuration / 2);
                    refreshEditMusicScoreAndInitPlayMidi();
                } else if (duration == 2) {
                    // A dotted duration grows by a sixth, which becomes a double dot. For example,
                    // 720 becomes 840.
                    touchedDrawMusicElement.setPlayDuration(totalDuration + totalDuration / 6);
                    refreshEditMusicScoreAndInitPlayMidi();
                }

            }

    }

    /**
     * Order matters: the score is rebuilt first, then the play times are recalculated from the new
     * measures, and then the play bar is placed.
     */
    private void refreshEditMusicScoreAndInitPlayMidi() {
        refreshEditedMusicScore();
        setInitPlayTimeCurrentGenre(false);
        setPlayBarByTouchedSelectedNoteOrRest();
    }

    /**
     * method where to calculate total measure time(miliseconds).
     */
    public void setInitPlayTimeCurrentGenre(boolean storedValueUsed) {
        setEditedMusicScoreFlag(false);
        releaseMediaPlayer();

        // The tempo always comes from the genre map, so the current genre must have an entry.
        gmsActivity.bpm = gmsActivity.genreBpmMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
        bpmTextView.setText(" =" + gmsActivity.bpm);
        gmsActivity.setCurrentBpm();

        int totalPlayDuration = 0;
        if (storedValueUsed) {
            totalPlayDuration = gmsActivity.currentSongDao.getMidiRealTimePlayTime();

        } else {
            // A temporary MIDI file is created only to read the total time, and is deleted
            // afterwards.
            File selectedGeneratePlayMidiFile = getMidiFile();
            gmsActivity.setTotalPlayTime(selectedGeneratePlayMidiFile);
            totalPlayDuration = gmsActivity.songTotalDuration;

            // delete after getting song total duration.
            if (selectedGeneratePlayMidiFile != null) {
                Utils.deleteMidiFile(selectedGeneratePlayMidiFile);
            }
        }
        gmsActivity.songTotalDuration = totalPlayDuration;

        gmsActivity.playSeekbar.setMax(totalPlayDuration);
        gmsActivity.totalPlayTimeTextView.setText(Utils.getPlayTimeStr(totalPlayDuration));

        setPlayDurationBoundaryToNoteOrRestElements();
        // A non-zero index is limited to the rebuilt element list, because edits may have
        // shortened it.
        if(playBarIndex == 0) {
            gmsActivity.playSeekbar.setProgress(0);
        }else{
            int startTimeByPlayBarIndex = getStartMillisecTimeByPlayBarIndex(playBarIndex);
            gmsActivity.playSeekbar.setProgress(startTimeByPlayBarIndex);
        }

    }

    /**
     * sets play start time and end time to all notes and rests.
     */
    private void setPlayDurationBoundaryToNoteOrRestElements() {
        currentPlayElementList = new ArrayList<>();

        // Converts MIDI ticks, with 480 per quarter, into milliseconds at the current tempo. For
        // example, at 120 bpm a quarter is 500 ms, so 240 ticks gives 250 ms.
        milliQuaterDuration = (60f / gmsActivity.bpm) * 1000;
        midiQuaterDuration = 480;
        // Timing starts after the intro, so the first element starts at the intro length.
        int offsetElementStartTime = gmsActivity.currentGetMidiIntroMs;

        for (List<MusicalDrawUIElementABS> elementList : measuresOfDrawMusicScoreElements) {
            for (MusicalDrawUIElementABS musicalDrawUIElementABS : elementList) {

                int musicalElementDuration = 0;

                if (musicalDrawUIElementABS.getType() == Type.note) {
                    musicalElementDuration = ((DrawNote) musicalDrawUIElementABS).getDuration();

                } else if (musicalDrawUIElementABS.getType() == Type.rest) {
                    musicalElementDuration = ((DrawRest) musicalDrawUIElementABS).getDuration();
                } else {
                    // Elements that are neither notes nor rests get no play time and are not added
                    // to the play list.
                    continue;
                }

                float quaterRatio = (musicalElementDuration) / midiQuaterDuration;
                int duration = (int) (milliQuaterDuration * quaterRatio);
                int endTime = offsetElementStartTime + duration;
                // End times are inclusive, hence the minus one, so that neighbouring elements
                // never overlap.
                musicalDrawUIElementABS.setPlayDurationBoundary(offsetElementStartTime, (endTime - 1));
                currentPlayElementList.add(musicalDrawUIElementABS);
                // Each element starts where the one before it ended, and rounding down adds up
                // across the whole score.
                offsetElementStartTime = endTime;
            }
        }
    }

    /**
     * show the lyric input for the selected note (the start of its tie when it is tied).
     */
    private void showInputLyrics() {
        if (isSelectedElement()) {
            selecteElementabs =  selectedElementList.get(0);
            // Tie types 2 and 3 continue a tie. The lyric goes on the tie start, which is type 1,
            // found within the selection. The search stops at an untied element and keeps the
            // first one.
            if(selecteElementabs.getTieType()==2 || selecteElementabs.getTieType()==3){
                for(int i = 0; i<selectedElementList.size();i++){
                    if(selectedElementList.get(i).getTieType()==0) {
                        break;
                    }else if(selectedElementList.get(i).getTieType()==1){
                        selecteElementabs = selectedElementList.get(i);
                        break;
                    }
                }
            }
            String syllableText = selecteElementabs.getLyrics();

            // Scrolls so that the note is centred on the screen.
            autoScrollingPlayingBarHandler.sendEmptyMessage((int) (selecteElementabs.getParentOneMeasureView().getX() + selecteElementabs.getStart_x()) - SCREEN_WIDTH / 2);
            lyricEditText.setVisibility(View.VISIBLE);
            if (syllableText != null) {
                lyricEditText.setText(syllableText);
                lyricEditText.setSelection(lyricEditText.getText().length());
            } else {
                lyricEditText.setText("");
            }

            lyeditLeftTextView.setWidth((int) (selecteElementabs.getParentOneMeasureView().getX() + selecteElementabs.getStart_x() - selecteElementabs.getWidth() / 2));
            lyeditLeftTextView.setHeight((int) (staffStartY + staffSpace * 8));
            showSoftKeyboard(lyricEditText);
        }
    }

    /**
     * after refreshing, init playbar Index and init seekber Progress time.
     *
     * @param playBarIndex
     * @return
     */
    private int getStartMillisecTimeByPlayBarIndex(int playBarIndex) {
        int startTime = 0;

        if (currentPlayElementList != null) {
            // An index past the end is moved to the last element and stored. An empty list gives
            // -1 and throws.
            if (currentPlayElementList.size() <= playBarIndex) {
                playBarIndex = currentPlayElementList.size() - 1;
                this.playBarIndex = playBarIndex;
            }
            startTime = currentPlayElementList.get(playBarIndex).getPlayDurationBoundary()[0];
        }else{
            this.playBarIndex = 0;
        }

        return startTime;
    }

    /**
     * click listener that changes the chord of the selected bar.
     */
    private View.OnClickListener getChordSelectClickListener(final int currentAvailableUnsginedIntChordsIndex) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {

                    Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_change_chord");
                    //set current chord id on backup key
                    getCurrentChordIdsByGenre()[currentSelectedChordBar] = currentToAvaiableEditUnsignedIntChords[currentAvailableUnsginedIntChordsIndex];
                    //refresh current edit chord on drawing view
                    String changedChord = currentToAvaiableEditChords[currentAvailableUnsginedIntChordsIndex];
                    currentGenreChords[currentSelectedChordBar] = changedChord;
                    // Measure views are shifted by one against chord bars, because view 0 comes
                    // before the first chord bar.
                    OneMeasureView poneMeasureView = currentHorizontalMeasureViewList.get(currentSelectedChordBar + 1);
                    poneMeasureView.setChord(changedChord);
                    poneMeasureView.invalidate();
                    addUnReList();
                    setEditedMusicScoreFlag(true);
                    releaseMediaPlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                    int[] currentChordIds = getCurrentChordIdsByGenre();
                    Utils.sendCrashToFabric(e.getMessage()+
                            "\ncurrentSelectedChordbarIndex:"+currentSelectedChordBar+" length:"+(currentChordIds!=null ? currentChordIds.length:-1)+
                            " \ncurrentAvailableUnsginedIntChordsIndex:"+currentAvailableUnsginedIntChordsIndex+" length:"+(currentToAvaiableEditUnsignedIntChords!=null?currentToAvaiableEditUnsignedIntChords.length:-1)+" ");
                }
            }
        };
    }
}
