package com.fensavio.main;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fensavio.client.SongDao;
import com.fensavio.musicscore.DrawBar;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.utils.Utils;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class GMSScoreFragment extends GMSFragment {

    private int staffStartY;
    private int staffSpace;
    private List<OneMeasureView> currentHorizontalMeasureViewList;
    private EditHandler musicScoreUndoRedoHandler;
    private boolean isMetronomeSoundOn;
    private View parentView;

    private int currentSelectedChordBar = -1;

	/**
	 * Ratio of a measure's start to the drawn width, scaled by whichever is larger, the total
	 * space or the screen width. For example, total 1200, width 1080, start 540 gives 0.5; total
	 * 800, width 1080, start 400 also gives 0.5. When both are zero it returns 1.
	 */
	private static float calculateRatio(int thisTotalSpace, int widthPixels, int thisMeasureStateStart) {
		if (thisTotalSpace == 0 && widthPixels == 0) {
			return 1.0f;
		}
		float ratio;
		if (thisTotalSpace > widthPixels) {
			ratio = (float) thisMeasureStateStart / widthPixels;
		} else
			ratio = (float) thisMeasureStateStart / thisTotalSpace;
		return ratio;
	}

	/**
	 * Swaps the title label for an edit box. Text of two or more characters is written to the song
	 * and the labels as it is typed. Done confirms the edit and restores the label, or shows a
	 * toast if the text is shorter.
	 */
	private void editTitle() {
        final EditTextBackEvent titleEditText = (EditTextBackEvent) parentView.findViewById(R.id.score_title_edittext);
        titleEditText.setText(gmsActivity.musicScoreTitle.getText());
        titleEditText.setVisibility(View.VISIBLE);
        gmsActivity.musicScoreTitle.setVisibility(View.INVISIBLE);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String string = titleEditText.getText().toString();
                if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                    gmsActivity.currentSongDao.setSongName(string);
                    gmsActivity.musicScoreTitle.setText(string);
                    gmsActivity.mysongTitleTextView.setText(string);
                }
            }
        });

        titleEditText.requestFocus();
        showSoftKeyboard(titleEditText);
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String string = titleEditText.getText().toString();
                    if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                        gmsActivity.currentSongDao.setSongName(string);
                        gmsActivity.musicScoreTitle.setText(string);
                        gmsActivity.mysongTitleTextView.setText(string);
                        hideSoftKeyboard();
                        titleEditText.setVisibility(View.INVISIBLE);
                        gmsActivity.musicScoreTitle.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(gmsActivity, getString(R.string.at_least_2_letter), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Actions other than Done are reported unhandled, so the default behaviour
                    // still applies.
                    result = false;
                }
                return result;
            }
        });
    }


    /**
     * Same flow as editTitle, for the writer field.
     */
    private void editWriter() {
    	final EditText writerEditText = (EditText) parentView.findViewById(R.id.writer_edittext);
    	final TextView writertv = gmsActivity.writerTextView;
    	writerEditText.setText(writertv.getText());
    	writerEditText.setVisibility(View.VISIBLE);
    	writertv.setVisibility(View.INVISIBLE);

        writerEditText.requestFocus();
        showSoftKeyboard(writerEditText);

        writerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String string = writerEditText.getText().toString();
                if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                    gmsActivity.currentSongDao.setSongWriter(string);
                    gmsActivity.writerTextView.setText(string);
                }
            }
        });

        writerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String string = writerEditText.getText().toString();
                    if (string != null && !"".equals(string) && string.length() >= 2 && !string.isEmpty()) {
                        gmsActivity.currentSongDao.setSongWriter(string);
                        writertv.setText(string);
                        hideSoftKeyboard();
                        writerEditText.setVisibility(View.INVISIBLE);
                        gmsActivity.writerTextView.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(gmsActivity, getString(R.string.at_least_2_letter), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
	}

    /**
     * Playback is stopped before the handler runs. Message 0 means undo and 1 means redo, posted
     * 50 ms later.
     */
    @Override
    public void undo() {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_undo");
        normalPlayBackStopForEditing();
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void redo() {
        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "editor_redo");
        normalPlayBackStopForEditing();
        musicScoreUndoRedoHandler.sendEmptyMessageDelayed(1, 50);
    }

    /**
     * Records a snapshot of the current song for undo. Redo entries past the selected one are
     * dropped first, so a new edit after an undo discards the old future. The list is trimmed from
     * the front once it passes 100 entries.
     */
    public void addUnReList() {
        if (undoRedoSelectedIndex != undoRedoList.size()) {
            int removeIndex = undoRedoSelectedIndex;
            if (unRedoSelectedSongDao != null) {
                removeIndex = undoRedoList.indexOf(unRedoSelectedSongDao);
            }
            // Removing at i and then stepping i back keeps deleting at the same index until the
            // tail is gone.
            for (int i = removeIndex + 1; i < undoRedoList.size(); i++) {
                undoRedoList.remove(i);
                i--;
            }
        }

        if (undoRedoList.size() > 100) {
            undoRedoList.remove(0);
        }

        SongDao songDao = new SongDao();
        setSongDaoDatas(songDao);
        // Deep-cloned so that later edits to live data cannot change a stored snapshot.
        undoRedoList.add((SongDao) deepClone(songDao));
        // The selected index points one past the newest entry.
        undoRedoSelectedIndex = undoRedoList.size();
        setUndoRedoButtonColor();
    }


    /**
     * Saves the undo position and a copy of the current chord ids before teardown.
     */
    @Override
    public void onDestroy() {
        isMetronomeSoundOn = false;
        hideSoftKeyboard();
        setStopToMovePlayBar(-1);
        GMSActivity.scoreUndoRedoIndex = undoRedoSelectedIndex;

        if (gmsActivity != null) {
            gmsActivity.setInvisibleMetronomeKeySettingsPopup();
            int[] currentChordIds = gmsActivity.getCurrentChordIdsByGenre();
            // Copied element by element into a new array, so later changes to the current ids
            // leave the previous ids unchanged.
            gmsActivity.previousChordIds = new int[currentChordIds.length];
            int i = 0;
            for (int currentChordId : currentChordIds) {
                gmsActivity.previousChordIds[i] = currentChordId;
                i++;
            }
        }

        super.onDestroy();
    }

    /**
     * Measure View
     */
    public class OneMeasureView extends LinearLayout implements Serializable {
        private List<MusicalDrawUIElementABS> elementABSList;
        private String chord;
        private boolean isSelectedChord;
        private int barIndex = 0;
        private int listIndex = 0;
        private int subEndX = 0;
        public OneMeasureView(Context context, int listIndex) {
            super(context);
            // LinearLayout skips onDraw by default; this view draws its own content.
            this.setWillNotDraw(false);
            this.listIndex = listIndex;
            this.setOrientation(LinearLayout.HORIZONTAL);
        }

        /**
         * barIndex looks one-based here, since the stored bar is barIndex - 1.
         */
        public void setSelectedChord(boolean isSelectedChord) {
            this.isSelectedChord = isSelectedChord;
            if (isSelectedChord) {
                currentSelectedChordBar = barIndex - 1;
            }
            this.invalidate();
        }

        public OneMeasureView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The list must not be empty, because its last element is read. A final bar of type value
         * 1 sets subEndX to that bar's space. The min/max y covers note and rest heads and note
         * stem ends.
         */
        public void setMusicScoreDatas(List<MusicalDrawUIElementABS> drawUIElementABS) {
            elementABSList = drawUIElementABS;

            if (elementABSList.get(elementABSList.size() - 1).getType() == Type.bar) {
                DrawBar drawBar = (DrawBar) elementABSList.get(elementABSList.size() - 1);
                if (drawBar.getBarTypeValue() == 1) {
                    subEndX = (int) drawBar.getSpace();
                }
            }

            for (int i = 0; i < elementABSList.size(); i++) {
                MusicalDrawUIElementABS drawItemABS = elementABSList.get(i);
                if (drawItemABS.getType() == Type.note || drawItemABS.getType() == Type.rest) {
                    setMinMaxYElement(drawItemABS.getStart_y());
                    if (drawItemABS.getType() == Type.note) {
                        DrawNote mDrawNote = (DrawNote) drawItemABS;
                        if (mDrawNote.getStem() != null) {
                            setMinMaxYElement(mDrawNote.getStem().getEndY());
                        }
                    }
                }
            }
        }

        public void setMakeSameXStaffEndXandEndBarX() {
            if (elementABSList != null && elementABSList.get(elementABSList.size() - 1).getType() == Type.bar) {
                subEndX = (int) ((DrawBar) elementABSList.get(elementABSList.size() - 1)).getSpace();
            }
        }

        public void setBarIndex(int barIndex) {
            this.barIndex = barIndex;
        }

        public void setChord(String chord) {
            this.chord = chord;
        }

        /**
         * Three measures share one score line. For example, listIndex 7 is on line 2.
         */
        public int getScoreLineIndex() {
            return listIndex / 3;
        }

        /**
         * Counts how many staff spaces a y lies beyond the five-line staff, for ledger lines. It
         * returns -1 inside the staff. A 0.15-space margin pushes y slightly outward before the
         * division. For example, staffStartY 100, staffSpace 20, y 57 gives 100 - 54 = 46, and 46
         * / 20 = 2.
         */
        private int getLedgerLine(int y) {
            int y_position = 0;
            // Four spaces separate the top and bottom of the five staff lines.
            int bottom = staffStartY + (staffSpace * 4);
            if (y < staffStartY) {
                y_position = staffStartY - (int) (y - staffSpace * 0.15f);
            } else if (y > bottom) {
                y_position = (int) (y + staffSpace * 0.15f) - bottom;
            } else
                return -1;
            y_position /= staffSpace;
            return y_position;
        }

        private void setFalseSelectedElements() {
            if (elementABSList != null && elementABSList.size() > 0) {
                for (MusicalDrawUIElementABS mDrawItemABS : elementABSList) {
                    mDrawItemABS.setSelected(false);
                }
                this.invalidate();
            }
        }

        private void setFalseSelectedAndTouchElements() {
            if (elementABSList != null && elementABSList.size() > 0) {
                for (MusicalDrawUIElementABS mDrawItemABS : elementABSList) {
                    mDrawItemABS.setSelectedAndTouched(false);
                }
            }
        }

        /**
         * Walks this measure from the end, selecting tied notes. A tie type 3 note is selected and
         * the walk continues. A type 1 note is selected and the walk stops. Any other note stops
         * it. The caller moves on to the previous measure only while this returns true.
         */
        private boolean setSelectedPrevTieElements() {
            boolean result = false;
            for (int i = (elementABSList.size() - 1); i >= 0; i--) {
                MusicalDrawUIElementABS drawUIElementABS = elementABSList.get(i);
                if (drawUIElementABS.getType() == Type.note) {
                    if (drawUIElementABS.getTieType() == 1) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        break;
                    } else if (drawUIElementABS.getTieType() == 3) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        result = true;
                    } else
                        break;
                }
            }
            this.invalidate();
            return result;
        }

        /**
         * Mirror of setSelectedPrevTieElements, walking forward. A type 2 note ends the chain and
         * returns false, so the caller stops crossing measures.
         */
        private boolean setSelectedNextTieElements() {
            boolean result = false;
            for (MusicalDrawUIElementABS drawUIElementABS : elementABSList) {
                if (drawUIElementABS.getType() == Type.note) {
                    if (drawUIElementABS.getTieType() == 2) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        result = false;
                        break;
                    } else if (drawUIElementABS.getTieType() == 3) {
                        addSelectedElement(drawUIElementABS, getX(), getY());
                        result = true;
                    } else
                        break;
                }
            }
            this.invalidate();
            return result;
        }

        /**
         * Selects the notes and rests whose right or bottom edge falls inside the touch range. In
         * individual mode only x is tested. Afterwards the selection grows to cover whole tie
         * chains, even across neighbouring measures.
         */
        private void setSelectedElements(boolean individualSelected, float sTouchX, float eTouchX, float sTouchY, float eTouchY) {
            if (elementABSList != null && elementABSList.size() > 0) {
                MusicalDrawUIElementABS firstSelectedElementABS = null, lastSelectedElementABS = null;
                for (MusicalDrawUIElementABS elementABS : elementABSList) {
                    if (elementABS.getType() == Type.note || elementABS.getType() == Type.rest) {
                        float measureElementXEnd = elementABS.getStart_x() + elementABS.getWidth() + getX();
                        float measureElementYEnd = elementABS.getStart_y() + elementABS.getHeight() + getY();
                        boolean elementState = false;
                        if (elementABS.getType() == Type.rest) {
                            // Each rest widens the lower y bound by its height. The widening
                            // carries over to every later element in this loop.
                            eTouchY += elementABS.getHeight();
                        }

                        if (individualSelected) {
                            if ((measureElementXEnd >= sTouchX && measureElementXEnd <= eTouchX)) {
                                elementState = true;
                            }
                        } else {
                            if ((measureElementXEnd >= sTouchX && measureElementXEnd <= eTouchX) &&
                                    (measureElementYEnd >= sTouchY && measureElementYEnd <= eTouchY)) {
                                elementState = true;
                            }
                        }

                        if (elementState) {
                            addSelectedElement(elementABS, getX(), getY());
                            if (firstSelectedElementABS == null) {
                                firstSelectedElementABS = elementABS;
                            }
                            lastSelectedElementABS = elementABS;
                        }
                    }
                }
                // The first selected note continues a tie from before. Earlier notes are added at
                // the front so the selection keeps score order.
                if (firstSelectedElementABS != null && firstSelectedElementABS.getType() == Type.note && (firstSelectedElementABS.getTieType() == 2 || firstSelectedElementABS.getTieType() == 3)) {
                    int elementIndex = elementABSList.indexOf(firstSelectedElementABS);
                    boolean isNull = true;
                    if (elementIndex > 0) {
                        for (int i = elementIndex - 1; i >= 0; i--) {
                            MusicalDrawUIElementABS e = elementABSList.get(i);
                            if (e.getType() == Type.note) {
                                if (e.getTieType() == 1) {
                                    addAtFirstSelectedElement(e, getX(), getY());
                                    isNull = false;
                                    break;
                                } else if (e.getTieType() == 3) {
                                    addAtFirstSelectedElement(e, getX(), getY());
                                }
                            }
                        }
                    }
                    // No tie start was found in this measure, so the chain is followed back
                    // through the earlier measures on this list.
                    if (isNull) {
                        for (int i = listIndex - 1; i >= 0; i--) {
                            OneMeasureView measureView = currentHorizontalMeasureViewList.get(i);
                            if (!measureView.setSelectedPrevTieElements()) {
                                break;
                            }
                        }
                    }
                }
                // The last selected note starts or continues a tie. Its later notes are appended,
                // spilling into following measures when needed.
                if (lastSelectedElementABS != null && lastSelectedElementABS.getType() == Type.note && (lastSelectedElementABS.getTieType() == 1 || lastSelectedElementABS.getTieType() == 3)) {
                    int elementIndex = elementABSList.indexOf(lastSelectedElementABS);
                    boolean isNull = true;
                    if (elementIndex < elementABSList.size() - 2) {
                        for (int i = elementIndex + 1; i < elementABSList.size(); i++) {
                            MusicalDrawUIElementABS e = elementABSList.get(i);
                            if (e.getType() == Type.note) {
                                if (e.getTieType() == 2) {
                                    addSelectedElement(e, getX(), getY());
                                    isNull = false;
                                    break;
                                } else if (e.getTieType() == 3) {
                                    addSelectedElement(e, getX(), getY());
                                }
                            }
                        }
                    }

                    if (isNull) {
                        for (int i = listIndex + 1; i < currentHorizontalMeasureViewList.size(); i++) {
                            OneMeasureView measureView = currentHorizontalMeasureViewList.get(i);
                            if (!measureView.setSelectedNextTieElements()) {
                                break;
                            }
                        }
                    }
                }
                this.invalidate();
            }
        }

    }

}
