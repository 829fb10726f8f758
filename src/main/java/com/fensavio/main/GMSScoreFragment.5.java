package com.fensavio.main;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.MusicScoreLinearLayout;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.utils.Utils;
import java.util.ArrayList;
import java.util.List;

public class GMSScoreFragment extends GMSFragment {

    private boolean isStopSelectBoundary = false;

    public ConstraintLayout rootView;

    private TextView noteSelectTextView;
    private TextView chordSelectTextView;//선택을 위한것.
    private EditText lyricEditText;
    private List<OneMeasureView> currentHorizontalMeasureViewList;
    //악보
    private List<EditMusicScoreButtonLayout> eblList;// 편집 버튼.
    private CustomHorizontalScrollView musicScoreHorizontalView;//좌우로 스크롤 하는 악보뷰
    private CustomScrollView musicScoreScrollView;//위아래로 스크롤 하는 악보 뷰
    private MusicScoreLinearLayout musicScoreSymbolsViewPannel;//우리의 악보심볼들이 표현된다.
    private int staffSpace;//5선지 선지사이의 간격
    private TextView mPlayBar;//달리는 선.
    public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;
    private InputMethodManager imm;
    private LinearLayout editGuidePannel;


    //선택 수행위한 필드들
    private boolean isScrolledByUserWhilePlayBack = false;

    float actionDownX, actionDownY;
    private float startSelectedElementBoundaryX = -1, startSelectedElementBoundaryY = -1, endSelectedElementBoundaryX = -1, endSelectedElementBoundaryY = -1;
    private List<OneMeasureView> selectedOneMeasureViewsInBoundaryXList;
    private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<>();// list of currenlty selected Elements
    private int editSelectMode = 1;; //select , chord, lyric

    private boolean isMovedElementTopOrBottom = false;

    //멀티기능을 수행위함
    private float editAreaStartx = -1, editAreaEndx = -1, editAreaStartY = -1, editAreaEndY = -1;

    // handler for select
    private EditHandler noteChordSelectHandler;
    private boolean isEditLongClicked = false;

    private View.OnTouchListener getOnTouchListenerToEditPannel() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //edit Select 모드일때
                if (editSelectMode == 1) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {


                            actionDownX = event.getRawX();
                            actionDownY = event.getRawY();

                            lyricEditText.setVisibility(View.INVISIBLE);
                            if (imm.isActive())
                                hideSoftKeyboard();

                            isTouchedSelectedArea(event.getX(), event.getY());

                            isEditLongClicked = false;

                            musicScoreSymbolsViewPannel.setClearEditArea();

                            // The initial selection box is a square two staff spaces wide centred
                            // on the touch point, so a plain tap still selects an element lying
                            // near, but not exactly under, the finger.
                            startSelectedElementBoundaryX = (event.getX() - staffSpace);
                            startSelectedElementBoundaryY = (event.getY() - staffSpace);

                            endSelectedElementBoundaryX = (event.getX() + staffSpace);
                            endSelectedElementBoundaryY = (event.getY() + staffSpace);

                            // The play bar is hidden on touch only while playback is stopped or
                            // paused, so it keeps following a song that is playing.
                            if (mPlayBar.isShown() && (gmsActivity.isStopedPlayingSong || gmsActivity.isPausedPlaySong)) {
                                mPlayBar.setVisibility(View.INVISIBLE);
                            }

                            // The drawn edit area starts at the box's left edge but at the raw
                            // touch y, so its top is not shifted by a staff space.
                            editAreaStartx = startSelectedElementBoundaryX;
                            editAreaStartY = event.getY();

                        }
                        break;


                        case MotionEvent.ACTION_UP: {
                            if (editSelectMode == 1) {

                                // This block runs only for a short tap; after a long-press drag
                                // the selection made during ACTION_MOVE is kept as it is.
                                if (!isEditLongClicked) {
                                    if (measuresOfDrawMusicScoreElements != null && measuresOfDrawMusicScoreElements.size() > 0) {
                                        // Only the first row of measures is searched, and the loop
                                        // stops at the first clef under the tap, whose rectangle
                                        // is in the measure's coordinates shifted by the measure's
                                        // position.
                                        loop:
                                        for (int firstVerticalIndex = 0; firstVerticalIndex < measuresOfDrawMusicScoreElements.get(0).size(); firstVerticalIndex++) {
                                            MusicalDrawUIElementABS elem = measuresOfDrawMusicScoreElements.get(0).get(firstVerticalIndex);
                                            if (elem != null && elem.getParentOneMeasureView() != null) {
                                                float start_x = elem.getStart_x() + elem.getParentOneMeasureView().getX();
                                                float end_x = event.getX();
                                                float start_y = elem.getStart_y() + elem.getParentOneMeasureView().getY();
                                                float end_y = event.getY();

                                                if (start_x <= end_x && start_x + elem.getWidth() >= end_x) {
                                                    if (start_y <= end_y && start_y + elem.getHeight() >= end_y) {
                                                        if (elem.getType() == Type.clef) {
                                                            gmsActivity.showClefChangePannel();
                                                            break loop;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_slct_notes");
                                    }
                                }
                                if (!isEditLongClicked) {
                                    setFalseSelectedAndTouchElements();

                                    // Tapping inside the current selection keeps it; a tap
                                    // elsewhere clears it and may instead pick a chord symbol,
                                    // whose follow-up is sent to the handler as message 3 after 50
                                    // ms with the tap position in arg1 and arg2.
                                    if (!isTouchedSelectedArea(event.getX(), event.getY())) {
                                        setFalseSelectedElements();
                                        if (selectedElementList != null) {
                                            selectedElementList.clear();
                                        }
                                        if (setSelectedColorToSelectedChordText(event.getX(), event.getY())) {
                                            chordSelectTextView.callOnClick();
                                            Message msg = new Message();
                                            msg.arg1 = (int) event.getX();
                                            msg.arg2 = (int) event.getY();
                                            msg.what = 3;
                                            noteChordSelectHandler.sendMessageDelayed(msg, 50);
                                        }
                                    }
                                    setSelectedColorToSelectedElements(false);
                                    soundOnPitchNoteOfFirstSelectedElement();

                                    setPlayBarByTouchedSelectedNoteOrRest();
                                }

                            }
                            // A note moved up or down during the gesture is committed only once
                            // the finger lifts, and only once per move.
                            if (isMovedElementTopOrBottom) {
                                refreshEditedMusicScore();

                                isMovedElementTopOrBottom = false;
                            }
                            // This reset runs on every ACTION_UP, tap or drag, so the edge thread
                            // is stopped, the box is set back to unset, and both scroll views
                            // scroll again.
                            setMultiSelectedMode();
                            boolean isSelected = true;
                            isStopSelectBoundary = isSelected;
                            stopEditBoundaryAreaThread();
                            musicScoreSymbolsViewPannel.setClearEditArea();
                            startSelectedElementBoundaryX = -1;
                            endSelectedElementBoundaryX = -1;
                            startSelectedElementBoundaryY = -1;
                            endSelectedElementBoundaryY = -1;
                            musicScoreScrollView.setScrollingEnabled(true);
                            musicScoreHorizontalView.setScrollingEnabled(true);
                            isEditLongClicked = false;


                            // The note tutorial is shown only when the first selected element is a
                            // note, its flag is still on, and no tutorial is showing already. Each
                            // step opens the next from its click listener, and the last one turns
                            // the flag off and hides the overlay.
                            if (selectedElementList != null && (selectedElementList.size() > 0) && selectedElementList.get(0) instanceof DrawNote) {
                                boolean tuto10Flag = Utils.getTutorialFlag(gmsActivity, "10");
                                ConstraintLayout rootView = gmsActivity.getTutorialRoot();
                                if (tuto10Flag && !rootView.isShown()) {
                                    showTutoTen(0, 3, R.string.tuto_ten_1, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showTutoTen(2, 4, R.string.tuto_ten_2, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showTutoTen(5, 3, R.string.tuto_ten_3, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            showTutoTen(6, 2, R.string.tuto_ten_4, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    showTutoTen(7, 3, R.string.tuto_ten_5, new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            showTutoTen(8, 2, R.string.tuto_ten_6, new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    showTutoTen(9, 4, R.string.tuto_ten_7, new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View v) {
                                                                                            showTutoTen(10, 4, R.string.tuto_ten_8, new View.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(View v) {
                                                                                                    Utils.setOffTutorialFlag(gmsActivity, "10");
                                                                                                    rootView.setVisibility(View.INVISIBLE);
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    });
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                        break;


                        case MotionEvent.ACTION_MOVE:
                            // A drag counts as a long-press selection only once it has lasted over
                            // 250 ms since ACTION_DOWN; the flag is set once per gesture, and
                            // scrolling of both score views is turned off so the drag draws a
                            // selection box instead of scrolling.
                            if (event.getEventTime() - event.getDownTime() > 250 && !isEditLongClicked) {
                                isEditLongClicked = true;
                                musicScoreScrollView.setScrollingEnabled(false);
                                musicScoreHorizontalView.setScrollingEnabled(false);
                            }

                            if (isEditLongClicked) {
                                endSelectedElementBoundaryX = event.getX();

                                setFalseSelectedElements();

                                if (selectedElementList != null) {
                                    selectedElementList.clear();
                                }

                                setSelectedColorToSelectedElements(true);

                                editAreaEndx = event.getX();
                                editAreaEndY = event.getY();

                                musicScoreSymbolsViewPannel.setEditArea(editAreaStartx, editAreaStartY, editAreaEndx, editAreaEndY);

                                // Dragging into the outer 5% of the screen width starts the edge
                                // thread, with 1 for the right edge and 2 for the left; on a 1080
                                // px wide screen that is raw x at or beyond 1026 or at or below
                                // 54. Anywhere in between stops it.
                                if (SCREEN_WIDTH * 0.95f <= event.getRawX()) {
                                    isStopSelectBoundary = false;
                                    startEditBoundaryAreaOfElementThread(1);
                                } else if (event.getRawX() <= SCREEN_WIDTH * 0.05f) {
                                    isStopSelectBoundary = false;
                                    startEditBoundaryAreaOfElementThread(2);
                                } else {
                                    isStopSelectBoundary = true;
                                    stopEditBoundaryAreaThread();
                                }
                            }
                            break;

                        // Returning false for other actions, such as ACTION_CANCEL, leaves those
                        // events unconsumed; the actions handled above return true.
                        default:
                            return false;
                    }

                } else if (editSelectMode == 3)// Editmode가 코드 일경우
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // In chord mode a touch that misses every chord symbol tries the note
                            // under the finger; if a note is found the mode switches back to note
                            // selection, and otherwise the box goes back to unset.
                            if (!setSelectedColorToSelectedChordText(event.getX(), event.getY()))//코드를 누르지 않았으면
                            {
                                startSelectedElementBoundaryX = (event.getX() - staffSpace);
                                startSelectedElementBoundaryY = (event.getY() - staffSpace);

                                endSelectedElementBoundaryX = (event.getX() + staffSpace);
                                endSelectedElementBoundaryY = (event.getY() + staffSpace);

                                // returns true only if an element was selected around the x,y coordinate
                                if (setSelectedColorToSelectedElements(false)) {
                                    setPlayBarByTouchedSelectedNoteOrRest();
                                    noteSelectTextView.callOnClick();
                                } else {
                                    startSelectedElementBoundaryX = -1;
                                    endSelectedElementBoundaryX = -1;
                                    startSelectedElementBoundaryY = -1;
                                    endSelectedElementBoundaryY = -1;
                                }

                            }
                            break;
                    }
                }
                return true;
            }

            private void setMultiSelectedMode() {
                if (selectedElementList != null && selectedElementList.size() >= 1) {
                    boolean hasNormalNote = false;
                    boolean hasRest = false;
                    int startTieCount = 0;
                    if (selectedElementList.size() > 1) {
                        for (MusicalDrawUIElementABS elem : selectedElementList) {
                            // Tie types 1, 2 and 3 are the tied kinds, with 1 starting a tie. Any
                            // untied element in a multi-selection, or more than one tie start,
                            // means the selection is not a single tied group, which is handled
                            // like a selection with a normal note.
                            if (elem.getTieType() != 1 && elem.getTieType() != 2 && elem.getTieType() != 3) {
                                hasNormalNote = true;
                                break;
                            } else if (elem.getTieType() == 1)//start tie
                            {
                                startTieCount++;
                            }
                        }
                    } else if (selectedElementList.get(0).getType() == Type.rest) {
                        hasRest = true;
                    }

                    if (startTieCount > 1)
                        hasNormalNote = true;

                    if (hasNormalNote) {
                        setEnableEblButtons(1, false);
                    } else if (hasRest) {
                        setEnableEblButtons(2, false);
                    } else {
                        setEnableEblButtons(0, true);
                    }

                }
            }

            private void setFalseSelectedElements() {
                if (currentHorizontalMeasureViewList != null && currentHorizontalMeasureViewList.size() > 0) {
                    for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                        eachOneMeasureView.setFalseSelectedElements();
                    }
                }
            }



            private void setFalseSelectedAndTouchElements() {
                editGuidePannel.setVisibility(View.VISIBLE);
                if (currentHorizontalMeasureViewList != null && currentHorizontalMeasureViewList.size() > 0) {
                    for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                        eachOneMeasureView.setFalseSelectedAndTouchElements();
                    }
                }

            }


            // Selects the elements inside the current box, where isAutoSelect is true while
            // dragging, and returns whether anything is selected afterwards.
            private boolean setSelectedColorToSelectedElements(boolean isAutoSelect) {

                // A value of -1 marks the box as unset, so a box that starts at or before x = 0 is
                // treated as no box at all and only the overall selection state is checked.
                if (startSelectedElementBoundaryX > 0 && endSelectedElementBoundaryX > 0) {
                    float setStartX = startSelectedElementBoundaryX;
                    float setEndX = endSelectedElementBoundaryX;
                    float setStartY = startSelectedElementBoundaryY;
                    float setEndY = endSelectedElementBoundaryY;
                    // The drag may go left or up from where it started, so each axis is sorted to
                    // give a start no greater than its end before measures and elements are
                    // tested.
                    if (startSelectedElementBoundaryX > endSelectedElementBoundaryX) {
                        setStartX = endSelectedElementBoundaryX;
                        setEndX = startSelectedElementBoundaryX;
                    }
                    if (startSelectedElementBoundaryY > endSelectedElementBoundaryY) {
                        setStartY = endSelectedElementBoundaryY;
                        setEndY = startSelectedElementBoundaryY;
                    }

                    if (currentHorizontalMeasureViewList != null) {
                        selectedOneMeasureViewsInBoundaryXList = new
                                ArrayList<>();
                        for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                            // A measure is kept when its horizontal span overlaps the box at all,
                            // including one that only touches an edge; the vertical test is left
                            // to each measure.
                            if (eachOneMeasureView.getX() + eachOneMeasureView.getWidth() >= setStartX && eachOneMeasureView.getX() <= setEndX) {
                                selectedOneMeasureViewsInBoundaryXList.add(eachOneMeasureView);
                            }
                        }

                        if (selectedOneMeasureViewsInBoundaryXList.size() > 0) {
                            for (OneMeasureView currentSelectedOneMeasureView : selectedOneMeasureViewsInBoundaryXList) {
                                currentSelectedOneMeasureView
                                        .setSelectedElements(isAutoSelect, setStartX, setEndX, setStartY, setEndY);
                            }

                        }
                    }
                }

                if (isSelectedElement()) {


                    if (gmsActivity.musicScoreElementList != null && gmsActivity.musicScoreElementList.size() > 0 && selectedElementList != null && selectedElementList.size() > 0) {
                        List<Integer> selectedIdxList = new ArrayList<>();

                        for (MusicalDrawUIElementABS eachElement : selectedElementList) {
                            selectedIdxList.add(gmsActivity.musicScoreElementList.indexOf(eachElement));
                        }


                        // Every element of the activity's list whose index was not collected is
                        // marked unselected, so a selection left over in a measure outside the
                        // current row does not stay highlighted. Elements missing from the list
                        // give index -1, which matches no position.
                        for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
                            if (!selectedIdxList.contains(i)) {
                                gmsActivity.musicScoreElementList.get(i).setSelected(false);
                            }
                        }

                        if (currentHorizontalMeasureViewList != null) {
                            for (OneMeasureView eachOneMeasureView : currentHorizontalMeasureViewList) {
                                eachOneMeasureView.invalidate();
                            }
                        }


                    }
                    // Mode 0 with true enables the edit buttons for a selection; with nothing
                    // selected, mode -1 with false disables them.
                    setEnableEblButtons(0, true);

                    return true;
                } else {
                    setEnableEblButtons(-1, false);
                    return false;

                }
            }




        };
    }

    /**
     * Points the tutorial arrow at the edit button at position idx in the button list, using the
     * button's window location and size; idx must be a valid index into that list.
     */
    private void showTutoTen(int idx, int gravity, int id, View.OnClickListener listener) {
        ConstraintLayout rootView = gmsActivity.getTutorialRoot();
        EditMusicScoreButtonLayout eachButton = eblList.get(idx);
        int[] location = new int[2];
        eachButton.getLocationInWindow(location);
        gmsActivity.tutorialBackBlackArrowPopup(rootView, TutorialArrowPosition.BOTTOM, location[0], location[1], eachButton.getWidth(), eachButton.getHeight(), getString(id), listener, gravity);
    }

    public boolean isStopedPlayingSong() {
        return gmsActivity.isStopedPlayingSong;
    }

    public boolean isPausedPlaySong() {
        return gmsActivity.isPausedPlaySong;
    }

    public void setScrolledByUserWhilePlayBack(boolean isScrolledByUserWhilePlayBack) {
        this.isScrolledByUserWhilePlayBack = isScrolledByUserWhilePlayBack;
    }


}
