package com.fensavio.main;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.utils.Utils;
import java.util.ArrayList;
import java.util.List;

import org.billthefarmer.mididriver.MidiDriver;

public class GMSScoreFragment extends GMSFragment {

    //music score edit button layout
    private List<EditMusicScoreButtonLayout> eblList;

    private List<MusicalDrawUIElementABS> currentPlayElementList;

    private List<OneMeasureView> currentHorizontalMeasureViewList;

    private String[] currentGenreChords;

    private int playBarIndex;

    private String[] currentToAvaiableEditChords;

    private LinearLayout editGuidePannel;

    //thread handler
    private EditHandler playBarMoveBySeekbarHandler;

    //set selected boundary by outer boundary handler-key handler
    private EditHandler edtingSelectBoundaryControllHandler;

    private boolean isStopSelectBoundary = false;

    private Thread editBoundaryAreaThread;

    private MidiDriver midiDriver;

    private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<MusicalDrawUIElementABS>();

    private int staffStartY;

    private int staffSpace;

    /**
     * Hit-tests a touch against the chord label area at the left edge of each measure. The area is
     * 1.5 staff spaces to the right of the measure start and ±1.5 spaces around a line 4.9 spaces
     * above the staff start. Only the matched measure stays selected. Returns true only when the
     * hit is in a measure after the first.
     */
    private boolean setSelectedColorToSelectedChordText(float x, float y) {
        boolean retFlag = false;
        int chordTouchMeasureIndex = 0;
        if (currentHorizontalMeasureViewList != null) {
            for (int i = 0; i < currentHorizontalMeasureViewList.size(); i++) {
                OneMeasureView omv = currentHorizontalMeasureViewList.get(i);
                float chordStartX = omv.getX();
                // Measure 0 never counts as a chord hit because setChordsToMusicScore only places
                // chords from index 1 onward.
                float chordAreaY = staffStartY - staffSpace * 4.9f;
                if (chordStartX <= x && (chordStartX + omv.getWidth() >= x)) {
                    if (x <= chordStartX + staffSpace * 1.5f && (y >= chordAreaY - staffSpace * 1.5f && y <= chordAreaY + staffSpace * 1.5f)) {
                        omv.setSelectedChord(true);

                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_slct_chord");

                        chordTouchMeasureIndex = i;

                        if (i > 0) {
                            retFlag = true;
                        }
                        continue;
                    }
                }
                omv.setSelectedChord(false);
            }
            // The guide panel is hidden only while a chord in a measure after the first is
            // selected.
            editGuidePannel.setVisibility(retFlag ? View.INVISIBLE : View.VISIBLE);

            // A chord hit past measure 0 enables every button through forcedAble. Otherwise all
            // buttons are disabled.
            setEnableEblButtons((chordTouchMeasureIndex > 0 ? 3 : -1), chordTouchMeasureIndex > 0 ? true : false);
        }
        return retFlag;
    }

    private void refreshEditedMusicScore() {
        convertPitchAndDurationAndAnnexes();
        addMusicScoreElementsToHorizontalViewPannel();
        setEditedMusicScoreFlag(true);
        addUnReList();
    }

    private void convertPitchAndDurationAndAnnexes() {

        List<Integer> musicSoreListPitch = new ArrayList<Integer>();
        List<Integer> musicSoreListDuration = new ArrayList<Integer>();
        List<Integer> musicSoreListAnnexes = new ArrayList<Integer>();
        List<String> musicSoreListLyrics = new ArrayList<String>();

        int tieNoteDurationForDisplay = 0;

        for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {

            MusicalDrawUIElementABS musicalElementAbs = gmsActivity.musicScoreElementList.get(i);
            // tie types: 1 = start, 2 = end, 3 = continue
            if (musicalElementAbs.getType() == Type.note && musicalElementAbs.getTieType() == 1) {

                tieNoteDurationForDisplay += musicalElementAbs.getPlayDuration();

                for (int j = i + 1; j < gmsActivity.musicScoreElementList.size(); j++) {
                    MusicalDrawUIElementABS nextMusicalElementAbs = gmsActivity.musicScoreElementList.get(j);

                    if (nextMusicalElementAbs.getTieType() == 2) {
                        tieNoteDurationForDisplay += nextMusicalElementAbs.getPlayDuration();
                        musicSoreListPitch.add(nextMusicalElementAbs.getPlayPitch());
                        musicSoreListDuration.add(tieNoteDurationForDisplay);
                        musicSoreListLyrics.add(musicalElementAbs.getLyrics());
                        if (musicalElementAbs.isSelectedAndTouched()) {
                            // The annex values mark selection state: 49152 when selected and
                            // touched, 32768 when only selected, 0 otherwise. The same three-way
                            // mapping is repeated for rests and plain notes.
                            musicSoreListAnnexes.add(49152);
                        } else if (musicalElementAbs.isSelected()) {
                            musicSoreListAnnexes.add(32768);
                        } else {
                            musicSoreListAnnexes.add(0);
                        }
                        // Jumps the outer loop to the end-tie index so the tied notes already
                        // summed are not emitted again.
                        i = j;
                        tieNoteDurationForDisplay = 0;

                        break;
                    } else if (nextMusicalElementAbs.getTieType() == 3) {
                        tieNoteDurationForDisplay += nextMusicalElementAbs.getPlayDuration();
                    }
                }
            } else if (musicalElementAbs.getType() == Type.rest) {
                // Consecutive rests collapse into one entry whose duration is their sum and whose
                // lyrics and selection mark come from the first rest. Example: rests of 480 and
                // 240 give one rest of 720.
                int restDuration = musicalElementAbs.getPlayDuration();
                int j = i + 1;
                for (; j < gmsActivity.musicScoreElementList.size(); j++) {
                    MusicalDrawUIElementABS nextMusicalElementAbs = gmsActivity.musicScoreElementList.get(j);

                    if (nextMusicalElementAbs.getType() == Type.rest) {
                        restDuration += nextMusicalElementAbs.getPlayDuration();
                    } else {
                        // Points at the last rest so the outer loop's increment resumes on the
                        // first non-rest element.
                        i = j - 1;
                        break;
                    }
                }
                musicSoreListPitch.add(0);
                musicSoreListDuration.add(restDuration);
                musicSoreListLyrics.add(musicalElementAbs.getLyrics());
                if (musicalElementAbs.isSelectedAndTouched()) {
                    musicSoreListAnnexes.add(49152);
                } else if (musicalElementAbs.isSelected()) {
                    musicSoreListAnnexes.add(32768);
                } else {
                    musicSoreListAnnexes.add(0);
                }
                // If the rests run to the end of the list, the loop ends without the break, so the
                // outer loop is pushed past the end.
                if (j >= gmsActivity.musicScoreElementList.size()) {
                    i = gmsActivity.musicScoreElementList.size();
                }
            } else {
                musicSoreListPitch.add(musicalElementAbs.getPlayPitch());
                musicSoreListDuration.add(musicalElementAbs.getPlayDuration());
                musicSoreListLyrics.add(musicalElementAbs.getLyrics());
                if (musicalElementAbs.isSelectedAndTouched()) {
                    musicSoreListAnnexes.add(49152);
                } else if (musicalElementAbs.isSelected()) {
                    musicSoreListAnnexes.add(32768);
                } else {
                    musicSoreListAnnexes.add(0);
                }
            }
        }

        //delete trailing elements with zero duration
        for (int h = (musicSoreListDuration.size() - 1); h >= 0; h--) {
            if (musicSoreListDuration.get(h) == 0) {
                musicSoreListPitch.remove(h);
                musicSoreListDuration.remove(h);
                musicSoreListAnnexes.remove(h);
                musicSoreListLyrics.remove(h);
            } else {
                break;
            }
        }
        // An empty score becomes a single rest of 480 ticks, so the arrays below always have at
        // least one entry.
        if (musicSoreListPitch.size() <= 0) {
            musicSoreListPitch.add(0);
            musicSoreListDuration.add(480);
            musicSoreListAnnexes.add(0);
            musicSoreListLyrics.add("");
        }

        //split a trailing rest longer than one measure into measure-long rests
        if (musicSoreListPitch.size() > 0) {
            // Ticks per beat: 480 for a quarter-note beat, 240 for an eighth and 120 for a
            // sixteenth; any other lower number keeps 480. Example: 6/8 gives 6 * 240 = 1440 ticks
            // per measure.
            int ratio = 480;
            if (gmsActivity.tsLower == 4) {
                ratio = 480;
            } else if (gmsActivity.tsLower == 8) {
                ratio = (480 / 2);
            } else if (gmsActivity.tsLower == 16) {
                ratio = (480 / 4);
            }
            int oneMeasureDurationSum = gmsActivity.tsUpper * ratio;
            int lastIndex = musicSoreListDuration.size() - 1;
            int lastDuration = musicSoreListDuration.get(lastIndex);
            int lastPitch = musicSoreListPitch.get(lastIndex);
            //if and only if last musical element is rest and its duration is over measure
            if (lastPitch == 0 && lastDuration > oneMeasureDurationSum) {
                while (lastDuration > oneMeasureDurationSum) {
                    musicSoreListPitch.add(lastIndex, 0);
                    musicSoreListDuration.add(lastIndex, oneMeasureDurationSum);
                    musicSoreListAnnexes.add(lastIndex, 0);
                    musicSoreListLyrics.add(lastIndex, "");
                    lastDuration -= oneMeasureDurationSum;
                }

                if (lastDuration > 0) {
                    musicSoreListPitch.add(lastIndex, 0);
                    musicSoreListDuration.add(lastIndex, lastDuration);
                    musicSoreListAnnexes.add(lastIndex, 0);
                    musicSoreListLyrics.add(lastIndex, "");
                }

                int removeIndex = musicSoreListPitch.size() - 1;

                musicSoreListPitch.remove(removeIndex);
                musicSoreListDuration.remove(removeIndex);
                musicSoreListAnnexes.remove(removeIndex);
                musicSoreListLyrics.remove(removeIndex);
            }

            // The four lists were kept the same length above, so all arrays are sized from the
            // pitch list.
            gmsActivity.pitches = new int[musicSoreListPitch.size()];
            gmsActivity.durations = new int[musicSoreListPitch.size()];
            gmsActivity.annexes = new int[musicSoreListPitch.size()];
            for (int i = 0; i < musicSoreListPitch.size(); i++) {
                gmsActivity.pitches[i] = musicSoreListPitch.get(i);
            }

            for (int i = 0; i < musicSoreListDuration.size(); i++) {
                gmsActivity.durations[i] = musicSoreListDuration.get(i);
            }
            for (int i = 0; i < musicSoreListAnnexes.size(); i++) {
                gmsActivity.annexes[i] = musicSoreListAnnexes.get(i);
            }
            gmsActivity.lyrics = musicSoreListLyrics.toArray(new String[musicSoreListLyrics.size()]);
        } else {
            Toast.makeText(gmsActivity, getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_SHORT).show();
            gmsActivity.finish();
        }
    }

    /**
     * Moves the play bar to the start of the first selected element that is also in the current
     * play list. Only that first match is used.
     */
    private void setPlayBarByTouchedSelectedNoteOrRest() {
        if (currentPlayElementList != null) {
            boolean isMoveTouchedPosition = false;
            for (int i = 0; i < selectedElementList.size(); i++) {
                for (int j = 0; j < currentPlayElementList.size(); j++) {
                    if (selectedElementList.get(i) == currentPlayElementList.get(j)) {
                        int positions[] = selectedElementList.get(i).getPlayDurationBoundary();

                        gmsActivity.playSeekbar.setProgress(positions[0]);
                        setMovePlayBarToCurrentPositionByTouch(gmsActivity.playSeekbar.getProgress());
                        isMoveTouchedPosition = true;
                        break;
                    }
                }
                if (isMoveTouchedPosition) {
                    break;
                }
            }
        }
    }

    private void setMovePlayBarToCurrentPositionByTouch(int currentPosition) {
        if (currentPlayElementList != null && currentPlayElementList.size() > 0) {
            for (int i = 0; i < currentPlayElementList.size(); i++) {
                MusicalDrawUIElementABS musicalElementAbs = currentPlayElementList.get(i);
                int positions[] = musicalElementAbs.getPlayDurationBoundary();
                // Boundaries are inclusive on both ends, so on a shared edge the earlier element
                // wins.
                if (positions[0] <= currentPosition && positions[1] >= currentPosition) {
                    playBarIndex = i;
                    playBarMoveBySeekbarHandler.sendEmptyMessage(playBarIndex);
                    break;
                }
            }
        }
    }

    /**
     * Sounds the first selected element only if at least one selected element is a note. The first
     * element may itself be a rest, in which case its pitch is played anyway.
     */
    private void soundOnPitchNoteOfFirstSelectedElement() {
        if (selectedElementList != null && selectedElementList.size() >= 1) {
            boolean isNote = false;
            for (int i = 0; i < selectedElementList.size(); i++) {
                if (selectedElementList.get(i) instanceof DrawNote) {
                    isNote = true;
                    break;
                }
            }
            if (!isNote) {
                return;
            }
            soundOnPitchNote(selectedElementList.get(0).getPlayPitch());
        }
    }

    private void soundOnPitchNote(int pitch) {
        if (midiDriver != null) {
            // The byte layout follows the comments: a program change, then note on at full
            // velocity, then note off for the same key, all queued as one event.
            byte[] msg = new byte[10];
            msg[0] = 0; // (MIDI Channel 0 => index+0)
            msg[1] = (byte) 0xC0; // (Program Change)
            msg[2] = 0; // (Program number 0)
            msg[3] = (byte) 0x90; // (Note ON)
            // The byte cast keeps only the low eight bits, so the pitch is expected to be in the
            // MIDI range 0–127.
            msg[4] = (byte) pitch; // (Scale c~c~) (Note On MIDI Key Number  0-127)
            msg[5] = 127; //(Maximum Velocity)
            msg[6] = 127; //(Change Pitch Bend ON)
            msg[7] = (byte) 0x80; // (Note OFF)
            msg[8] = (byte) pitch; // (Same Note Off)
            msg[9] = 0; //(event-timing)
            midiDriver.queueEvent(msg);
        } else if(SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            if(gmsActivity.sf2Check(gmsActivity.CURRENT_SELECTED_GENRE)) {
                if(gmsActivity.sfPlayWithSoftSynth != null && (gmsActivity.sfPlayWithSoftSynth == null || gmsActivity.sfPlayWithSoftSynth.getCurrentSelectedGenreEnum() == gmsActivity.CURRENT_SELECTED_GENRE)) {
                    gmsActivity.sfPlayWithSoftSynth.midiNotePlay(pitch);
                } else {
                    // Builds the soft synth for the current genre and plays the pitch when loading
                    // finishes.
                    gmsActivity.new SoftSynthLoadingTask(false, pitch).execute();
                }

            }
        }
    }

    /**
     * type -1 without forcedAble disables everything, and forcedAble enables everything. type 1
     * enables only the delete, rest, onset and pitch buttons; type 2 enables only delete. Any
     * other type with forcedAble false leaves buttons unchanged.
     */
    private void setEnableEblButtons(int type, boolean forcedAble) {
        for (EditMusicScoreButtonLayout ebl : eblList) {
            if (type == -1 && !forcedAble) {
                ebl.setEnabled(false);
                ebl.setEnableBackground(false);
            } else if (forcedAble) {
                ebl.setEnabled(true);
                ebl.setEnableBackground(true);
            } else {
                String strTag = (String) ebl.getTag();
                if (type == 1) {
                    if (getString(R.string.delete).equals(strTag)
                            || getString(R.string.rest).equals(strTag)
                            || getString(R.string.onset_l).equals(strTag)
                            || getString(R.string.onset_r).equals(strTag)
                            || getString(R.string.pitch_p).equals(strTag)
                            || getString(R.string.pitch_m).equals(strTag)) {
                        ebl.setEnabled(true);
                        ebl.setEnableBackground(true);
                    } else {
                        ebl.setEnabled(false);
                        ebl.setEnableBackground(false);
                    }
                } else if (type == 2) {
                    if (getString(R.string.delete).equals(strTag)) {
                        ebl.setEnabled(true);
                        ebl.setEnableBackground(true);
                    } else {
                        ebl.setEnabled(false);
                        ebl.setEnableBackground(false);
                    }
                }
            }
        }
    }

    private boolean isSelectedElement() {
        return (selectedElementList != null && selectedElementList.size() > 0);
    }

    /**
     * The hit box is widened by one staff space horizontally and by the element's height above and
     * below its start Y. The first matching element is marked touched even when it is a rest, but
     * only a note returns true.
     */
    private boolean isTouchedSelectedArea(float x, float y) {
        if (selectedElementList != null) {
            for (int i = 0; i < selectedElementList.size(); i++) {
                MusicalDrawUIElementABS musicElement = selectedElementList.get(i);
                int startX = (int) (musicElement.getSelectedStartX() - staffSpace);
                int endX = (int) (musicElement.getSelectedEndX() + staffSpace);
                int startY = (int) (musicElement.getSelectedStartY() - musicElement.getHeight());
                int endY = (int) (musicElement.getSelectedStartY() + musicElement.getHeight());
                if (startX <= x && x <= endX && (startY <= y && endY >= y)) {
                    musicElement.setSelectedAndTouched(true);
                    if (musicElement.getType() == Type.note) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Chord i goes into measure i + 1, so measure 0 never gets a chord and extra chords beyond the
     * measure count are dropped. The melody genre clears the chords from every measure.
     */
    private void setChordsToMusicScore() {
        if (gmsActivity.CURRENT_SELECTED_GENRE != GenreEnum.MELODY) {
            if (currentGenreChords != null) {
                for (int i = 0; i < currentGenreChords.length; i++) {
                    if (i + 1 < currentHorizontalMeasureViewList.size()) {
                        currentHorizontalMeasureViewList.get(i + 1).setChord(currentGenreChords[i]);
                        currentHorizontalMeasureViewList.get(i + 1).invalidate();
                    }
                }
            }
        } else {
            for (int i = 0; i < currentHorizontalMeasureViewList.size(); i++) {
                currentHorizontalMeasureViewList.get(i).setChord(null);
                currentHorizontalMeasureViewList.get(i).invalidate();
            }
        }
    }

    /**
     * At most one repeater thread runs, and it sends the direction to the handler every 500 ms
     * until the stop flag is set.
     */
    private void startEditBoundaryAreaOfElementThread(final int direction) {
        if (editBoundaryAreaThread == null) {
            editBoundaryAreaThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stop flag is not reset here, so after a stop a new thread exits at once
                    // unless the flag is cleared first.
                    while (!isStopSelectBoundary) {
                        try {
                            Thread.sleep(500);
                            edtingSelectBoundaryControllHandler.sendEmptyMessage(direction);
                        } catch (InterruptedException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }
            });
            editBoundaryAreaThread.start();
        }
    }

    private void stopEditBoundaryAreaThread() {
        isStopSelectBoundary = true;
        if (editBoundaryAreaThread != null) {
            // The interrupt cuts the sleep short, and the loop then sees the stop flag and ends.
            editBoundaryAreaThread.interrupt();
            editBoundaryAreaThread = null;
        }
    }

    /**
     * Rebuilds the edit panel for the given mode: 1 is notes, 2 is bars, 3 is chords and 4 is
     * durations. Buttons are placed six per row with dividers between them. Only modes 1 and 3 get
     * click listeners. A mode with no icons shows a faded "none" label instead.
     */
    private void addIconsToEditPannel(int editState) {
        int editResourceIds[] = null;
        String[] strOutlineIcons = null;

        if (editState == 1) {
            //note icon mode
            editResourceIds = new int[]{
                    R.drawable.pitch_up,
                    R.drawable.pitch_down,
                    R.drawable.onset_left,
                    R.drawable.onset_right,
                    R.drawable.subtract_16th,
                    R.drawable.add_16th,
                    R.drawable.edit_note_ic_lyric
                    , R.drawable.edit_note_ic_split
                    , R.drawable.edit_note_ic_rest
                    , R.drawable.edit_note_ic_delete
                    , R.drawable.edit_note_ic_dot
            };
            strOutlineIcons = new String[]{
                    getString(R.string.pitch_p),
                    getString(R.string.pitch_m),
                    getString(R.string.onset_l),
                    getString(R.string.onset_r),
                    getString(R.string.subt_16),
                    getString(R.string.add_16),
                    getString(R.string.lyric),
                    getString(R.string.split),
                    getString(R.string.rest),
                    getString(R.string.delete),
                    getString(R.string.dot)
            };
        } else if (editState == 2) {
            //bar icon mode
            editResourceIds = new int[]{
                    R.drawable.edit_bar_ic_cut,
                    R.drawable.edit_bar_ic_copy,
                    R.drawable.edit_bar_ic_paste,
                    R.drawable.edit_bar_ic_insert,
                    R.drawable.edit_bar_ic_new_record,
                    R.drawable.edit_bar_ic_load,
                    R.drawable.edit_bar_ic_downbeat
            };
            strOutlineIcons = new String[]{"cut", "copy", "paste", "insert", "new record", "load", "downbeat"};
        } else if (editState == 3) {
            //chord icon mode
            if (currentToAvaiableEditChords != null) {
                editResourceIds = new int[currentToAvaiableEditChords.length];
                for (int i = 0; i < editResourceIds.length; i++) {
                    // Chord buttons have no icon, so -1 is used for every entry and only the chord
                    // name is shown.
                    editResourceIds[i] = -1;
                }
                strOutlineIcons = currentToAvaiableEditChords;
            }
        } else if (editState == 4) {
            //duration icon mode
            editResourceIds = new int[]{
                    R.drawable.edit_draw_ic_whole_note,
                    R.drawable.edit_draw_ic_half_note,
                    R.drawable.edit_draw_ic_quarter_note,
                    R.drawable.edit_draw_ic_8th_note,
                    R.drawable.edit_draw_ic_16th_note,
                    R.drawable.edit_draw_ic_whole_rest,
                    R.drawable.edit_draw_ic_half_rest,
                    R.drawable.edit_draw_ic_qauater_rest,
                    R.drawable.edit_draw_ic_8th_rest,
                    R.drawable.edit_draw_ic_16th_rest
            };
            strOutlineIcons = new String[]{
                    "whole"
                    , "half"
                    , "quater"
                    , "8th"
                    , "16th"
                    , "whole rest"
                    , "half"
                    , "quater"
                    , "8th"
                    , "16th"
            };
        }

        LinearLayout editPan = getEditPannel();
        EditMusicScoreButtonLayout.gmsActivity = gmsActivity;
        eblList = new ArrayList<EditMusicScoreButtonLayout>();
        int verticalDividerWidth = getWidthByIphone4Inch(2);
        int defaultWidth = (int) getPxSizeByWidth(235);
        int defaultHeight = (int) getPxSizeByHeight(220);
        int defaultHeightChord = (int) getPxSizeByHeight(164);
        // Chord buttons use the shorter 164 height instead of 220.
        if (editState == 3) {
            defaultHeight = defaultHeightChord;
        }
        if (editResourceIds != null) {
            LinearLayout ll = new LinearLayout(gmsActivity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < editResourceIds.length; i++) {
                // Every sixth button starts a new row. At i = 0 this adds the initial empty row to
                // the panel before the first real one.
                if (i % (6) == 0) {
                    addHorizontalDividerView(editPan, ll, verticalDividerWidth);
                    ll = new LinearLayout(gmsActivity);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                }

                EditMusicScoreButtonLayout ebl = new EditMusicScoreButtonLayout(gmsActivity);
                LinearLayout.LayoutParams lpEbl = new LinearLayout.LayoutParams(defaultWidth, defaultHeight);
                ebl.setLayoutParams(lpEbl);
                ebl.setIconRidAndText(editResourceIds[i], strOutlineIcons[i]);
                ll.addView(ebl);

                ebl.setTag(strOutlineIcons[i]);

                if (editState == 1) {
                    ebl.setOnClickListener(getNoteSelectClickListener(i));
                } else if (editState == 3) {
                    ebl.setOnClickListener(getChordSelectClickListener(i));
                }

                // This condition always holds, so every button, including the last one, is
                // followed by a vertical divider.
                if (i <= editResourceIds.length - 1) {
                    View v = new View(ebl.getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(verticalDividerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    v.setBackgroundColor(Color.parseColor("#CBCBCB"));
                    v.setLayoutParams(layoutParams);
                    ll.addView(v);
                }
                eblList.add(ebl);
            }

            addHorizontalDividerView(editPan, ll, verticalDividerWidth);
            // New buttons start disabled. Calling the chord check with (-1, -1) matches no
            // measure, so it deselects every chord and shows the guide panel.
            setEnableEblButtons(-1, false);
            setSelectedColorToSelectedChordText(-1, -1);
        } else {
            TextView tvInvisible = new TextView(gmsActivity);
            tvInvisible.setText(getString(R.string.none));
            tvInvisible.setTextColor(Color.parseColor("#33000000"));
            tvInvisible.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidthByIphone4Inch(22));
            tvInvisible.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpEbl =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            tvInvisible.setLayoutParams(lpEbl);
            lpEbl.gravity = Gravity.CENTER;
            editPan.addView(tvInvisible);
        }
    }

    private void addHorizontalDividerView(LinearLayout parent, LinearLayout ll, int verticalDividerWidth) {
        parent.addView(ll);
        View v = new View(gmsActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalDividerWidth);
        v.setBackgroundColor(Color.parseColor("#CBCBCB"));
        v.setLayoutParams(layoutParams);
        parent.addView(v);
    }

}
