/*
 * Handles touches on the music score view in edit mode and builds the edit panels shown in the
 * activity's panel area: one for a single note or rest, one for bpm, one for the key and one for a
 * bar's chord. chooseTouchMode first stores the element list, the UI list and the staff layouts
 * passed in, then hit-tests the touch and picks a panel, or, outside melody edit mode, moves the
 * play bar to the touched element. The note edit buttons post codes 0 to 5 to a Handler, which
 * edits the shared element list in place: it shifts pitch along slur chains, moves a slur group by
 * trading a sixteenth with neighbouring rests, or lengthens and shortens it. After an edit the
 * fragment rebuilds the score from the list, and the selection is found again through a stored
 * index that is used on the element list and the UI list alike.
 */
package com.fensavio.fragment;

import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensavio.main.EditMusicScoreMainActivity;
import com.fensavio.main.R;
import com.fensavio.musicscore.draw.DrawStaffAndUIElementsInLinearLayout;
import com.fensavio.musicscore.element.BarLine;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.Note;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.musicscore.element.Rest;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.ui.DrawAccompanimentInstrument;
import com.fensavio.musicscore.ui.DrawBarView;
import com.fensavio.musicscore.ui.DrawNotes;
import com.fensavio.musicscore.ui.DrawStaffOnLayout;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class supports editing in the music score view
 * 
 * KR : 악보 보기 View에서 편집을 하기 위한 지원 Type을 위한 Class
 *
 */
public class PopupWindowManagerForEditMusicScorePannel {	
	private EditMusicScoreMainActivity editMusicScoreMainActivity;
	private PopupWindow popupWindowForEditAccompanimentElement;
	/**
	 * Index of the selected element in currentBasicMusicScoreElementIFList. The same index is also
	 * read from currentUIforBasicMusicScoreElementABSList, so the two lists must keep the same
	 * order and length. After a rebuild, edits read the selection again from whatever object now
	 * sits at this index.
	 */
	private int selectedElementIndexInEditMode;
	private MusicScoreFragment musicScoreFragment;

	/**
	 * These lists are stored by reference through setElementsForEditPannels. The edit methods add,
	 * remove and replace entries of the element list directly, and then hand the same list back to
	 * the fragment.
	 */
	private List<BasicMusicScoreElementIF> currentBasicMusicScoreElementIFList;
	private List<UIforBasicMusicScoreElementABS> currentUIforBasicMusicScoreElementABSList;
	private List<DrawStaffAndUIElementsInLinearLayout> drawStaffAndUIElementsInLinearLayoutList;
	
	/**
	 * Lets a touch-down move the play bar, but only while melody editing is off and no sound is
	 * playing.
	 */
	private boolean isAvailableToTouchOnStaff = true;
	/**
	 * When true, a touch-down opens an edit panel instead of moving the play bar.
	 */
	private boolean isAvailableToEditMelodySingleChoiceMode = false;
	private boolean isAvailableToEditChordAndToneForChangeingInstrumentAndVolume = false;
	private boolean isAvailableToEditChangingChord = false;
	/**
	 * While true, chooseTouchMode stores the lists and then ignores the touch.
	 * setOffEditPannelsAndTouchedPointsofMusicScoreDisplay clears it.
	 */
	private boolean isSelectedWholeStaffMode;
	/**
	 * Set when a touch landed on a play bar. Cleared at the start of each play-bar hit test, so a
	 * miss leaves it false.
	 */
	private boolean isTouchedDisplayForPlaySoundFromUser = false;
	
	/**
	 * Lowest bpm the bpm panel offers. Seekbar progress p stands for bpm p + 30, so progress 0 is
	 * 30 bpm and progress 90 is 120 bpm.
	 */
	private static final int EDIT_BPM_MIN = 30;
	private int[] instrumentMidiNumList;

	private List<DrawStaffOnLayout> drawStaffOnLayoutListForUI;
	
	private RelativeLayout currentEditPannel;
	private List<Button> instrumentButtonList = new ArrayList<Button>();
	private SeekBar seekbarBpmForHumming;
	private boolean isChangingElementForLongClick;
	private Thread contiouslyPitchUpThread = null;
	
	private LinearLayout linearLayoutForMuteAndSelectinginstrument;
	private EnumAcompanimentInstrument selectedInstrumentInChordAndToneEditMode;
	private Spinner spinnerInstrumentList;
	private Button buttonMute;
	/**
	 * setSelectedCurrentElement compares this by identity, not equality, with the PitchAndDuration
	 * of each Notes or Rest.
	 */
	private PitchAndDuration currentSelectedPitchAndDuration;
	private ImageView imageViewPitchUpNote;
	private ImageView imageViewPitchDownNote;
	private ImageView imageViewChangeNotePositionToLeft;
	private ImageView imageViewChangeNotePositionToRight;
	private ImageView imageViewChangeDurationToBig;
	private ImageView imageViewChangeDurationToSmall;
	private UIforBasicMusicScoreElementABS currentPlayUIElement;
	/**
	 * The play-bar element the user last touched. Every call to setInitPlayBarHideAllStaff clears
	 * it once the layouts are known.
	 */
	private UIforBasicMusicScoreElementABS userTouchedPlayBarUIElement;
	/**
	 * The last element read through selectedElementIndexInEditMode. It is kept unchanged when that
	 * index falls outside the list.
	 */
	private BasicMusicScoreElementIF currentSelectedElement;
	/**
	 * The chord label shown as selected in the chord panel. A click turns it back to the
	 * unselected colour before marking the new label.
	 */
	private TextView currentSelectedTextView;
	private Handler editMusicScoreHandler;
	private Vibrator vibrator;
	
	/**
	 * This class is constructor
	 * 
	 * KR : 생성자
	 * 
	 * @param editMusicScoreMainActivity
	 * @param musicScoreFragment
	 * @param vibrator
	 */
	public PopupWindowManagerForEditMusicScorePannel(EditMusicScoreMainActivity editMusicScoreMainActivity, MusicScoreFragment musicScoreFragment, Vibrator vibrator){
		this.editMusicScoreMainActivity = editMusicScoreMainActivity;
		this.musicScoreFragment = musicScoreFragment;
		this.vibrator = vibrator;
		
		// Each edit button posts its code through this Handler, so every edit runs in
		// handleMessage. The codes are 0 pitch up, 1 pitch down, 2 move left, 3 move right, 4
		// longer and 5 shorter. The no-argument Handler binds to the Looper of the thread that
		// constructs this object.
		editMusicScoreHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The 50 ms vibration comes before the switch, so an unknown code still vibrates
				// but edits nothing.
				vibrator.vibrate(50);
				switch (msg.what) {
				case 0:
					setNotePitchUp();
					break;
				case 1:
					setNotePitchDown();
					break;
				case 2:
					setChangeNotePositionToLeft();
					break;
				case 3:
					setChangeNotePositionToRight();
					break;
				case 4:
					setNoteDurationToBeBig();
					break;
				case 5:
					setNoteDurationToBeSmall();
					break;
				}
			}
		};
	}

	/**
	 * When you touch to display with editting mode option, this method is decided which is correct for each touched element.
	 * 
	 * KR : 편집 모드 옵션 체크 후 편집될 곳을 터치했을 때 마다 해당 하는 UI를 결정한다.
	 * 
	 * @param event
	 * @param currentBasicMusicScoreElementIFList
	 * @param currentUIforBasicMusicScoreElementABSList
	 * @param drawStaffOnLayoutListForUI
	 * @param drawStaffAndUIElementsInLinearLayoutList
	 */
	public void chooseTouchMode(MotionEvent event, List<BasicMusicScoreElementIF> currentBasicMusicScoreElementIFList, List<UIforBasicMusicScoreElementABS> currentUIforBasicMusicScoreElementABSList, List<DrawStaffOnLayout> drawStaffOnLayoutListForUI, List<DrawStaffAndUIElementsInLinearLayout> drawStaffAndUIElementsInLinearLayoutList){
		// The lists are stored before the whole-staff check. Later calls such as
		// setFalseEditModeToAllUIElement then see the current lists even when this touch is
		// ignored.
		setElementsForEditPannels(currentBasicMusicScoreElementIFList, currentUIforBasicMusicScoreElementABSList, drawStaffOnLayoutListForUI, drawStaffAndUIElementsInLinearLayoutList);
		if(isSelectedWholeStaffMode)
			return;
		
		// The coordinates are relative to the view that received the event. Each staff layout is
		// hit-tested after subtracting that layout's top.
		float x = event.getX(), y = event.getY();

		// Only ACTION_DOWN is handled; moves and releases do nothing here.
		if(event.getAction() == MotionEvent.ACTION_DOWN){ 
			// Every touch-down first hides the play bars, clears all edit highlights and redraws,
			// so the previous selection never outlives a new touch.
			setInitPlayBarHideAllStaff();
			setFalseEditModeToAllUIElement();
			invalidateDrawStaffList();
			
			// Melody edit mode takes priority over play-bar selection. The else branch below runs
			// only when this mode is off.
			if(isAvailableToEditMelodySingleChoiceMode){
				musicScoreFragment.setInitEdttingTouchedColor();
				// Hits are tested in order: note or rest element, then bpm area, key area and a
				// bar's chord area. A miss everywhere closes the panel. An
				// accompaniment-instrument element is passed on to the later tests rather than
				// opening the note panel.
				UIforBasicMusicScoreElementABS elementABS = getUIElementFromTouchedPosition(x, y);
				if(!(elementABS==null || elementABS instanceof DrawAccompanimentInstrument)){
					showEditForSingleNoteOrRestPannel((int)event.getRawY(), elementABS);
				} else if(getSelectedBpmOnStaffFromTouchedPosition(x, y) > 0){
					showEditForBpmPannel();
				} else if(isTouchedKeyOnStaffFromTouchedPosition(x, y)){
					showEditForKeyPannel();
				} else {
					UIforBasicMusicScoreElementABS chordElement = getElementTouchedChordOnStaffFromTouchedPosition(x, y);
					if(chordElement != null){
						// The bar index counts DrawBarView entries up to the touched element. The
						// chord string preselects the matching label in the panel.
						showChangingChordEditPannel(getBarIndexFromTouchedElementABS(chordElement), chordElement.getChord());
					} else{
						dismissPopUpEditElement();
					}
				}
			}else if(isAvailableToTouchOnStaff && !editMusicScoreMainActivity.isPlayingSound())
				setFocusPlaySoundBarWhenTouchTheStaff(event.getX(), event.getY());
		}
	}

	/**
	 * When you touch for playing sound, the sound is activating at the position.
	 * 
	 * KR : 터치 후 발생 음 선택 시동작 
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private UIforBasicMusicScoreElementABS setFocusPlaySoundBarWhenTouchTheStaff(float x, float y) {
		// Each hit test starts from a clean state: no play bar shown, none remembered, flag false.
		isTouchedDisplayForPlaySoundFromUser = false;
		setInitPlayBarHideAllStaff();
		userTouchedPlayBarUIElement = null;
		
		// The first layout whose bottom is at or below y is asked, with y made relative to its
		// top. If it finds no play bar, the loop goes on and asks later layouts too, each with y
		// relative to its own top.
		for(int i=0; i<drawStaffAndUIElementsInLinearLayoutList.size(); i++){
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(i);
		    float playscoreTouchX = x, playscoreTouchY;
			if(y <= drawStaffAndUIElementsInLinearLayout.getBottom()){
				playscoreTouchY = y - drawStaffAndUIElementsInLinearLayout.getTop();
				UIforBasicMusicScoreElementABS focusPlaySoundBarWhenTouchTheStaff = drawStaffAndUIElementsInLinearLayout.getFocusPlaySoundBarWhenTouchTheStaff(playscoreTouchX, playscoreTouchY);
				if(focusPlaySoundBarWhenTouchTheStaff != null){
					userTouchedPlayBarUIElement = focusPlaySoundBarWhenTouchTheStaff;
					// The play seekbar moves to the element's index in the fragment's
					// note-and-rest play list. The index is -1 when the element is not in that
					// list.
					editMusicScoreMainActivity.setPositionToPlaySeekbar(getIndexPlaysoundOnlyNoteAndRestElementList(userTouchedPlayBarUIElement));
					// The fragment records which staff layout (i) and which play bar within it
					// playback will start from.
					musicScoreFragment.setCurrentPlayScoreIndex(i);
					musicScoreFragment.setPlaySongIndex(drawStaffAndUIElementsInLinearLayout.getPlayBarUIIndex(focusPlaySoundBarWhenTouchTheStaff));
					isTouchedDisplayForPlaySoundFromUser = true;
					return focusPlaySoundBarWhenTouchTheStaff;
				}
			}
		}
		// On a miss the play seekbar goes back to zero, unless playback is paused. A paused
		// position is kept.
		if(!musicScoreFragment.isPauseToPlaysong())
			editMusicScoreMainActivity.setZeroTouchPlayBarSeekbar();
		
		return null;
	}
	
	/**
	 * Linear search by identity through the fragment's play list. It returns -1 when the element
	 * is absent.
	 */
	private int getIndexPlaysoundOnlyNoteAndRestElementList(UIforBasicMusicScoreElementABS userTouchedPlayBarUIElement) {
		for(int i=0;i<musicScoreFragment.getPlaySoundOnlyNoteAndRestElementList().size();i++){
			if(userTouchedPlayBarUIElement.getBasicMusicScoreElementIF() == musicScoreFragment.getPlaySoundOnlyNoteAndRestElementList().get(i)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the position of the touched bar among the DrawBarView entries of the UI list,
	 * counting from 0. For example, touching the third bar view in the list returns 2. Returns -1
	 * when no layout reports a bar at that point.
	 */
	private int getIndexOfTouchedBarOnStaff(float x, float y){
		for(int i=0; i<drawStaffAndUIElementsInLinearLayoutList.size(); i++){
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(i);
		    float elementTouchY;
			if(y <= drawStaffAndUIElementsInLinearLayout.getBottom()){
				elementTouchY = y - drawStaffAndUIElementsInLinearLayout.getTop();
				DrawBarView drawBarView = drawStaffAndUIElementsInLinearLayout.getDrawBarViewFromTouchOnStaffPosition(x, elementTouchY);
				if(drawBarView != null){
					int index = 0;
					for(int p=0; p<currentUIforBasicMusicScoreElementABSList.size(); p++){
						UIforBasicMusicScoreElementABS elementABS = currentUIforBasicMusicScoreElementABSList.get(p);
						if(elementABS instanceof DrawBarView){
							if(elementABS == drawBarView)
								return index;
							index++;	
						}
					}
					// The first layout that reports a bar ends the search. If that bar is not in
					// the UI list, the result is -1.
					break;
				}
			}
		}
		return -1;
	}

	/**
	 * Redraws every staff view so that highlight and chord changes appear.
	 */
	private void invalidateDrawStaffList(){
		for(DrawStaffOnLayout drawStaffOnLayout : drawStaffOnLayoutListForUI){
			drawStaffOnLayout.invalidate();
		}
	}
	
	/**
	 * This is default method to make False to all editting mode elements.
	 * 
	 * KR : 편집 Mode 상태에 있는 element를 끄는 함수
	 */
	public void setFalseEditModeToAllUIElement(){
		// Does nothing before setElementsForEditPannels has supplied the lists.
		if(currentBasicMusicScoreElementIFList != null){
			for(UIforBasicMusicScoreElementABS uiForBasicMusicScoreElementABS : currentUIforBasicMusicScoreElementABSList){
				uiForBasicMusicScoreElementABS.setIsTouchedFromEditMode(false);
			}
		}
	}
	
	/**
	 * Hides the play bar on every staff layout.
	 */
	public void setInitPlayBarHideAllStaff(){
		if(drawStaffAndUIElementsInLinearLayoutList != null){
			for(DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout : drawStaffAndUIElementsInLinearLayoutList){
				drawStaffAndUIElementsInLinearLayout.setInitPlaySoundBarHide();
			}	
			// The touched play bar is forgotten only when the layouts are known.
			userTouchedPlayBarUIElement = null;
		}
	}
	
	/**
	 * Unlike the play-bar search, only the first layout whose bottom is at or below y is asked.
	 * Its answer is returned even when it is null.
	 */
	private UIforBasicMusicScoreElementABS getUIElementFromTouchedPosition(float x, float y){
		for(int i=0; i<drawStaffAndUIElementsInLinearLayoutList.size(); i++){
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(i);
		    float elementTouchY;
			if(y <= drawStaffAndUIElementsInLinearLayout.getBottom()){
		    	elementTouchY = y - drawStaffAndUIElementsInLinearLayout.getTop();
				return drawStaffAndUIElementsInLinearLayout.getUIElementFromTouchTheStaffPosition(x, elementTouchY);
			}
		}
		return null;
	}
	
	/**
	 * The bpm area lives on the first staff of the first layout, and y is passed without
	 * subtracting that layout's top. A result of 0 means no hit; chooseTouchMode opens the bpm
	 * panel only for a positive value.
	 */
	private int getSelectedBpmOnStaffFromTouchedPosition(float x, float y){
		if(drawStaffAndUIElementsInLinearLayoutList == null || drawStaffAndUIElementsInLinearLayoutList.size() < 1)
			return 0;
		DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(0);
		if(y <= drawStaffAndUIElementsInLinearLayout.getBottom()){
			return drawStaffAndUIElementsInLinearLayout.getDrawStaffOnLayoutAtIndex(0).getBpmFromTouchedArea(x, y);
		}
		return 0;
	}
 	
	/**
	 * The key area is checked the same way as the bpm area: first staff of the first layout, with
	 * y unadjusted. It returns false when there are no layouts.
	 */
	private boolean isTouchedKeyOnStaffFromTouchedPosition(float x, float y){
		if(drawStaffAndUIElementsInLinearLayoutList == null || drawStaffAndUIElementsInLinearLayoutList.size() < 1)
			return false;
		DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(0);
		if(y <= drawStaffAndUIElementsInLinearLayout.getBottom()){
			return drawStaffAndUIElementsInLinearLayout.getDrawStaffOnLayoutAtIndex(0).isKeyAreaFromTouchedArea(x, y);
		}
		return false;
	}
	
	/**
	 * Asks the first staff of the first layout whose bottom is at or below y, with y made relative
	 * to that layout. Returns null when no chord label is at that point.
	 */
	private UIforBasicMusicScoreElementABS getElementTouchedChordOnStaffFromTouchedPosition(float x, float y){
		if(drawStaffAndUIElementsInLinearLayoutList == null || drawStaffAndUIElementsInLinearLayoutList.size() < 1)
			return null;
		for(int i=0; i<drawStaffAndUIElementsInLinearLayoutList.size(); i++){
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(i);
		    float elementTouchY;
			if(y <= drawStaffAndUIElementsInLinearLayout.getBottom()){
		    	elementTouchY = y - drawStaffAndUIElementsInLinearLayout.getTop();
				return drawStaffAndUIElementsInLinearLayout.getDrawStaffOnLayoutAtIndex(0).getUIElemntFromTouchedInChordArea(x, elementTouchY);
			}
		}
		return null;
	}

	
	/**
	 * If touched point is not selected single note or rest, popup edit pannel is exited.
	 * 
	 * KR : 편집모드가 옵션 on일 때 선택된 Element가 아닌 곳을 터치하였을 때 편집 pannel을 종료하는 함수
	 */
	public void dismissPopUpEditElement(){
		if(popupWindowForEditAccompanimentElement != null){
			if(popupWindowForEditAccompanimentElement.isShowing())
				popupWindowForEditAccompanimentElement.dismiss();
		}
		// The panel is hidden with INVISIBLE. Its child views stay in place until
		// setAddEditPannelToCurrentEditPannel replaces them.
		if(currentEditPannel != null){		
			if(currentEditPannel.isShown()){
				currentEditPannel.setVisibility(View.INVISIBLE);
			}
		}
		// Touch colours are reset even when no panel was open.
		musicScoreFragment.setInitEdttingTouchedColor();
	}

	/**
	 * Moves the first Note of notes, and every note slur-linked to it in either direction, by
	 * addingPitch. A tied group therefore stays on one pitch. For example, three slurred notes at
	 * 60 with addingPitch 1 all become 61. The range checks are left to the callers.
	 */
	private void changePitch(Notes notes, int addingPitch) {
		Note originalNote = notes.getNoteAt(0);
		originalNote.setPitch(originalNote.getPitch() + addingPitch);
		Note note = originalNote;
		while(true){
			note = note.getPreviousSlurNote();
			if(note == null)
				break;
			note.setPitch(note.getPitch() + addingPitch);
		}
		note = originalNote;
		while(true){
			note = note.getNextSlurNote();
			if(note == null)
				break;
			note.setPitch(note.getPitch() + addingPitch);
		}
	}
	
	/**
	 * Finds the Notes or Rest whose PitchAndDuration is the very object in
	 * currentSelectedPitchAndDuration. It selects that element, sets the edit buttons for it, and
	 * highlights it with its slur chain. If nothing matches, the old index stays and the element
	 * at that index is highlighted again. The buttons must already exist from
	 * showEditForSingleNoteOrRestPannel when a match is found.
	 */
	public void setSelectedCurrentElement(){
		for(int i=0; i<currentBasicMusicScoreElementIFList.size(); i++){
			BasicMusicScoreElementIF elementIF = currentBasicMusicScoreElementIFList.get(i);
			if(elementIF instanceof Notes){
				Notes notes = (Notes)elementIF;
				if(currentSelectedPitchAndDuration == notes.getPitchAndDuration()){
					selectedElementIndexInEditMode = i;
					currentSelectedElement = elementIF;
					setEnableEditButtonsIfElementIsNotes(elementIF);
					break;
				}
			} else if(elementIF instanceof Rest){
				Rest rest = (Rest)elementIF;
				if(currentSelectedPitchAndDuration == rest.getPitchAndDuration()){
					selectedElementIndexInEditMode = i;
					currentSelectedElement = elementIF;
					setEnableEditButtonsIfElementIsNotes(elementIF);
					break;
				}
			}
		}
		// The index found in the element list is read from the UI list as well, so the two lists
		// must be in step.
		UIforBasicMusicScoreElementABS changedUIElementAbs = getUIElementFromAt(selectedElementIndexInEditMode);
		if(changedUIElementAbs != null){
			setFocusElementForCurrentNoteAndSlurNotes(changedUIElementAbs, selectedElementIndexInEditMode);
		}
	}
	
	/**
	 * Handler code 0. Raises the selected note and its slur chain by one, rebuilds the score from
	 * the edited list, and restores the selection. Only the first Note of the selected Notes is
	 * checked against the MIDI maximum of 127.
	 */
	private void setNotePitchUp() {
		BasicMusicScoreElementIF elementIF = getCurrentSelectedElementAtIndex();

		if (elementIF instanceof Notes) {
			Notes notes = (Notes) elementIF;
			Note note = notes.getNoteAt(0);

			// For example, at 126 the group moves to 127. At 127 a further press disables the up
			// button instead.
			if ((note.getPitch()) < 127) {
				changePitch(notes, 1);
				// The rebuild comes before reselection, so the selection is looked up in the score
				// as it now stands. Edit mode is then marked on.
				musicScoreFragment.changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
				musicScoreFragment.setEditmode(true);
				setSelectedCurrentElement();
			} else {
				imageViewPitchUpNote.setEnabled(false);
			}

		}
	}

	/**
	 * Handler code 1, the downward mirror of setNotePitchUp. The group moves only while the first
	 * note is above 0; at 0 the down button is disabled.
	 */
	private void setNotePitchDown() {
		BasicMusicScoreElementIF elementIF = getCurrentSelectedElementAtIndex();

		if (elementIF instanceof Notes) {
			Notes notes = (Notes) elementIF;
			Note note = ((Notes) elementIF).getNoteAt(0);
			if ((note.getPitch()) > 0) {
				changePitch(notes, -1);
				musicScoreFragment.changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
				musicScoreFragment.setEditmode(true);
				setSelectedCurrentElement();
			} else {
				imageViewPitchDownNote.setEnabled(false);
			}
		}
	}
	/**
	 * Moves the selected slur group one sixteenth earlier. It takes that time from the first rest
	 * before the group and gives it to the rest right after the group, or to a new rest inserted
	 * there. It returns true only when time was both taken on the left and handed on at the right.
	 * A Notes met first on the left blocks the move.
	 */
	private boolean setNoteMoveToLeftAndSelectedElementIndex(BasicMusicScoreElementIF elementIF){
		boolean isChangedNoteOrRest = false;
		if(elementIF instanceof Notes){
			Notes notes = (Notes)elementIF;
			FirstAndLastNotes firstAndLastNotes = new FirstAndLastNotes(notes);
			Notes firstNotes = firstAndLastNotes.getFirstNotes();
			Notes lastNotes = firstAndLastNotes.getLastNotes();
			int i = 1;
			int currentNoteIndex = 0;
			// 100000 means no rest was taken on the left. While it holds that value, the right
			// side changes nothing.
			int remainRealDurationTime = 100000;
			// The length of a sixteenth from the shared duration map, in the same units as
			// getRealDurationTime.
			int willCutRealDurationTime = Utils.getDurationFromNoteAndRestDurationMap(NoteAndRestDuration.SIXTEENTH);
			currentNoteIndex = currentBasicMusicScoreElementIFList.indexOf(firstNotes);
			// The test comes before the read, so index 0 is never examined. Elements other than
			// Notes and Rest, such as bar lines, are stepped over, so the taken rest may lie
			// beyond a bar line.
			while(true){ // left side
				if(currentNoteIndex - i == 0)
					break;
				BasicMusicScoreElementIF previousElement = currentBasicMusicScoreElementIFList.get(currentNoteIndex - i);
				if(previousElement instanceof Notes){
					break;
				} else if(previousElement instanceof Rest){
					Rest rest = (Rest)previousElement;
					int realDurationTime = rest.getRealDurationTime();
					// For example, with a sixteenth of 120, a rest of 300 keeps 180. A rest of 80
					// gives remain -40 and is removed.
					remainRealDurationTime = realDurationTime - willCutRealDurationTime;
					if(remainRealDurationTime > 0){
						rest.setRealDurationTime(remainRealDurationTime);
					}else{
						currentBasicMusicScoreElementIFList.remove(rest);
					}
					break;
				}
				i++;
			}
			// The right-hand search starts after the last Notes of the chain. Its index is looked
			// up again because the removal above shifts later positions.
			i = 1;
			currentNoteIndex = currentBasicMusicScoreElementIFList.indexOf(lastNotes);
			while(currentNoteIndex + i < currentBasicMusicScoreElementIFList.size()){
				BasicMusicScoreElementIF nextElement = currentBasicMusicScoreElementIFList.get(currentNoteIndex + i);
				// A Notes or BarLine right after the slur chain gets a new rest inserted before
				// it. A sixteenth rest of the cut length is used when remain >= 0; otherwise a
				// thirty-second rest holding the removed rest's length (remain + sixteenth) is
				// used. For example, remain -70 inserts a rest of 50.
				if(nextElement instanceof Notes || nextElement instanceof BarLine){
					if(!(remainRealDurationTime == 100000)){
						if(remainRealDurationTime >= 0){
							Rest rest = new Rest(NoteAndRestDuration.SIXTEENTH);
							rest.setRealDurationTime(willCutRealDurationTime);
							currentBasicMusicScoreElementIFList.add(currentNoteIndex + i, rest);
						} else{
							Rest rest = new Rest(NoteAndRestDuration.THIRTY_SECOND);
							rest.setRealDurationTime(remainRealDurationTime + willCutRealDurationTime);
							currentBasicMusicScoreElementIFList.add(currentNoteIndex + i, rest);
						}
						isChangedNoteOrRest = true;
					}
					break;
				} else if(nextElement instanceof Rest){
					// An existing rest after the group grows by what was taken: the full sixteenth
					// when the left rest survived or was used up exactly, otherwise the left
					// rest's old length. For example, with a sixteenth of 120, remain -40 adds 80.
					Rest rest = (Rest)nextElement;
					int realDurationTime = rest.getRealDurationTime();
					if(!(remainRealDurationTime == 100000)){
						if(remainRealDurationTime >= 0){
							rest.setRealDurationTime(realDurationTime + willCutRealDurationTime);
						} else{
							rest.setRealDurationTime(remainRealDurationTime + willCutRealDurationTime + realDurationTime);
						}
						isChangedNoteOrRest = true;						
					}
					break;
				}
				// Elements that are neither Notes, BarLine nor Rest, such as key or time
				// signatures, are stepped over on the right.
				i++;
			}
		}
		return isChangedNoteOrRest;
	}
	
	/**
	 * Handler code 2. The score is rebuilt and the selection restored only when the move changed
	 * something.
	 */
	private void setChangeNotePositionToLeft() {
		BasicMusicScoreElementIF elementIF = getCurrentSelectedElementAtIndex();
		if(setNoteMoveToLeftAndSelectedElementIndex(elementIF)){
			musicScoreFragment.changeMusicScoreAndSelecteCurrentElement();
		}
	}

	/**
	 * Mirror of the left move; the group starts one sixteenth later. Time is taken from the first
	 * rest after the last Notes, stepping over anything but Notes, so the rest may lie past a bar
	 * line. It is handed to the rest just before the first Notes. If a Notes, BarLine,
	 * KeySignature or TimeSignature comes first, a new rest is inserted there instead.
	 */
	private boolean setNoteMoveToRightAndSelectedElementIndex(BasicMusicScoreElementIF elementIF) {
		boolean isChangedNoteOrRest = false;
		if(elementIF instanceof Notes){
			Notes notes = (Notes)elementIF;
			FirstAndLastNotes firstAndLastNotes = new FirstAndLastNotes(notes);
			Notes firstNotes = firstAndLastNotes.getFirstNotes();
			Notes lastNotes = firstAndLastNotes.getLastNotes();

			int remainRealDurationTime = 100000;
			int willCutRealDurationTime = Utils.getDurationFromNoteAndRestDurationMap(NoteAndRestDuration.SIXTEENTH);
			/* move right */
			int i = 1;
			int currentNoteIndex = currentBasicMusicScoreElementIFList.indexOf(lastNotes);
			while(currentNoteIndex + i < currentBasicMusicScoreElementIFList.size()){
				BasicMusicScoreElementIF nextElement = currentBasicMusicScoreElementIFList.get(currentNoteIndex + i);
				if(nextElement instanceof Notes)
					break;
				else if(nextElement instanceof Rest){
					Rest rest = (Rest)nextElement;
					int realDurationTime = rest.getRealDurationTime();
					remainRealDurationTime = realDurationTime - willCutRealDurationTime;
					if(remainRealDurationTime > 0)
						rest.setRealDurationTime(remainRealDurationTime);
					else
						currentBasicMusicScoreElementIFList.remove(rest);
					break;
				}
				i++;
			}

			// The new rest is inserted at the first Notes' own index, which puts it directly
			// before the group.
			currentNoteIndex = currentBasicMusicScoreElementIFList.indexOf(firstNotes);
			i = 1;
			// As in the left move, index 0 is never examined, so nothing is inserted there.
			while(currentNoteIndex - i != 0){
				BasicMusicScoreElementIF previousElement = currentBasicMusicScoreElementIFList.get(currentNoteIndex - i);
				if(previousElement instanceof Notes || previousElement instanceof BarLine || previousElement instanceof KeySignature || previousElement instanceof TimeSignature){
					if(remainRealDurationTime != 100000){
						if(remainRealDurationTime >= 0){
							Rest rest = new Rest(NoteAndRestDuration.SIXTEENTH);
							rest.setRealDurationTime(willCutRealDurationTime);
							currentBasicMusicScoreElementIFList.add(currentNoteIndex, rest);
						}else{
							Rest rest = new Rest(NoteAndRestDuration.THIRTY_SECOND);
							rest.setRealDurationTime(remainRealDurationTime + willCutRealDurationTime);
							currentBasicMusicScoreElementIFList.add(currentNoteIndex, rest);
						}
						isChangedNoteOrRest = true;
					}
					break;
				}else if(previousElement instanceof Rest){
					Rest rest = (Rest)previousElement;
					int realDurationTime = rest.getRealDurationTime();
					if(remainRealDurationTime != 100000){
						if(remainRealDurationTime >= 0){
							rest.setRealDurationTime(realDurationTime + willCutRealDurationTime);
						}else{
							rest.setRealDurationTime(remainRealDurationTime + willCutRealDurationTime + realDurationTime);
						}
						isChangedNoteOrRest = true;
					}
					break;
				}
				i++;
			}
		}	
		return isChangedNoteOrRest;
	}

	/**
	 * Handler code 3; it rebuilds only when the right move succeeded.
	 */
	private void setChangeNotePositionToRight() {
		BasicMusicScoreElementIF elementIF = getCurrentSelectedElementAtIndex();
		if(setNoteMoveToRightAndSelectedElementIndex(elementIF)){
			musicScoreFragment.changeMusicScoreAndSelecteCurrentElement();
		}
	}
	
	/**
	 * Shortens the slur group at its end by up to a sixteenth. The freed time goes to the rest
	 * directly after the last Notes, or to a new rest inserted there. If the last note has
	 * over-double-dot lengths, the last of those is cut instead of the note's own length. It
	 * returns whether anything changed.
	 */
	private boolean setNoteDurationToBeSmall(BasicMusicScoreElementIF elementIF){
		boolean isChangedNoteOrRest = false;
		if(elementIF instanceof Notes){
			Notes notes = (Notes)elementIF;
			FirstAndLastNotes firstAndLastNotes = new FirstAndLastNotes(notes);
			Notes firstNotes = firstAndLastNotes.getFirstNotes();
			Notes lastNotes = firstAndLastNotes.getLastNotes();
			
			// 10000 marks a lone note that is a sixteenth or shorter. That note is not cut, and
			// the rest step below is skipped for it.
			int remainRealDurationTime = 0, realDurationTime;
			int willAddRealDurationTime = Utils.getDurationFromNoteAndRestDurationMap(NoteAndRestDuration.SIXTEENTH);
			
			Note lastNotesNote = lastNotes.getNoteAt(0);
			List<Integer> overDoubleDotRealTimeList = lastNotesNote.getOverDoubleDotList();
			// For example, with a sixteenth of 120, over-dot lengths [120, 60] lose the 60, and 60
			// is handed on. Lengths [200] become [80], and 120 is handed on.
			if(overDoubleDotRealTimeList != null && overDoubleDotRealTimeList.size() > 0){
				realDurationTime = overDoubleDotRealTimeList.get(overDoubleDotRealTimeList.size() - 1);
				if(realDurationTime <= willAddRealDurationTime){
					remainRealDurationTime = realDurationTime;
					willAddRealDurationTime = realDurationTime;
					overDoubleDotRealTimeList.remove(overDoubleDotRealTimeList.size() - 1);
				}else{
					remainRealDurationTime = realDurationTime - willAddRealDurationTime;
					overDoubleDotRealTimeList.set(overDoubleDotRealTimeList.size() - 1, remainRealDurationTime);
				}
			}else{
				realDurationTime = lastNotesNote.getRealDurationTime();
				remainRealDurationTime = realDurationTime - willAddRealDurationTime;
				// A note longer than a sixteenth keeps the difference. At a sixteenth or shorter,
				// the last note of a slurred group is set to length 0, while a lone note is left
				// unchanged and marked with 10000.
				if(remainRealDurationTime > 0){
					lastNotesNote.setRealDurationTime(remainRealDurationTime);
				} else{
					
					if(firstNotes != lastNotes)
						lastNotesNote.setRealDurationTime(0);
					else
						remainRealDurationTime = 10000;
				}
			}
			
			int currentNoteIndex = currentBasicMusicScoreElementIFList.indexOf(lastNotes);
			// Requires an element after the last Notes; if there is none, get throws
			// IndexOutOfBoundsException.
			BasicMusicScoreElementIF nextElement = currentBasicMusicScoreElementIFList.get(currentNoteIndex + 1);
			// When the note was shorter than a sixteenth, remain is negative, and the note's own
			// length is handed to the rest. For example, a note of 40 with a sixteenth of 120 gives
			// remain -80, and 40 is handed over.
			if(remainRealDurationTime < 0)
				willAddRealDurationTime = realDurationTime;
			
			// The freed time joins a rest only when that rest comes directly after the group. Any
			// other following element gets a new rest inserted before it.
			if(nextElement instanceof Rest){
				if(!(remainRealDurationTime == 10000)){
					Rest rest = (Rest)nextElement;
					int restRealDurationTime = rest.getRealDurationTime();
					rest.setRealDurationTime(restRealDurationTime + willAddRealDurationTime);
					isChangedNoteOrRest = true;
				}
			} else{
				if(!(remainRealDurationTime == 10000)){
					// The new rest is typed SIXTEENTH even when it holds a shorter handed-over
					// length.
					Rest rest = new Rest(NoteAndRestDuration.SIXTEENTH);
					rest.setRealDurationTime(willAddRealDurationTime);
					currentBasicMusicScoreElementIFList.add(currentNoteIndex + 1, rest);
					isChangedNoteOrRest = true;
				}
			}
		}
		return isChangedNoteOrRest;
	}

	/**
	 * Lengthens the selected note by taking up to a sixteenth from the first rest after its slur
	 * group ends. The note gains time only from a rest. A Notes reached first stops the search
	 * with no change, and bar lines and other elements are stepped over. Only the selected Notes'
	 * first Note grows, not the last note of the chain.
	 */
	private boolean setNoteDurationToBeBig(BasicMusicScoreElementIF elementIF) {
		boolean isChangedNoteOrRest = false;
		if (elementIF instanceof Notes) {
			Notes notes = (Notes) elementIF;
			Note selectedNote = notes.getNoteAt(0);
			FirstAndLastNotes firstAndLastNotes = new FirstAndLastNotes(notes);
			Notes lastNotes = firstAndLastNotes.getLastNotes();
			
			int realDurationTime, remainRealDurationTime;
			int willAddRealDurationTime = Utils.getDurationFromNoteAndRestDurationMap(NoteAndRestDuration.SIXTEENTH);

			int i = 1;
			int currentNoteIndex = currentBasicMusicScoreElementIFList.indexOf(lastNotes);
			while(currentNoteIndex + i < currentBasicMusicScoreElementIFList.size()) {
				BasicMusicScoreElementIF nextElement = currentBasicMusicScoreElementIFList.get(currentNoteIndex + i);
				if(nextElement instanceof Notes){
					break;
				} else if(nextElement instanceof Rest){
					Rest rest = (Rest)nextElement;
					realDurationTime = rest.getRealDurationTime();
					// For example, with a sixteenth of 120, a rest of 300 keeps 180 and the note
					// gains 120. A rest of exactly 120 is removed, and the note still gains 120.
					remainRealDurationTime = realDurationTime - willAddRealDurationTime;
					if(remainRealDurationTime > 0)
						rest.setRealDurationTime(remainRealDurationTime);
					else
						currentBasicMusicScoreElementIFList.remove(rest);
					// When the rest was shorter than a sixteenth, the note gains the rest's own
					// length rather than the full sixteenth, matching the rest's removal above.
					if(remainRealDurationTime >= 0)
						selectedNote.setRealDurationTime(selectedNote.getRealDurationTime() + willAddRealDurationTime);
					else
						selectedNote.setRealDurationTime(selectedNote.getRealDurationTime() + realDurationTime);
					isChangedNoteOrRest = true;
					break;
				}
				i++;
			}
		}
		return isChangedNoteOrRest;
	}
	/**
	 * Handler code 4. Each private editor returns whether it changed the list, and these handler
	 * entries rebuild the score only in that case.
	 */
	private void setNoteDurationToBeBig() {
		BasicMusicScoreElementIF elementIF = getCurrentSelectedElementAtIndex();
		if(setNoteDurationToBeBig(elementIF)){
			musicScoreFragment.changeMusicScoreAndSelecteCurrentElement();
		}
	}

	/**
	 * Handler code 5; it rebuilds only when the note or a rest changed.
	 */
	private void setNoteDurationToBeSmall() {
		BasicMusicScoreElementIF elementIF = getCurrentSelectedElementAtIndex();
		if(setNoteDurationToBeSmall(elementIF)){
			musicScoreFragment.changeMusicScoreAndSelecteCurrentElement();
		}
	}
	/**
	 * When you want to change pannel, In this method the musicScoreFragment has several pannel element.
	 * 
	 * KR : 현재 상태를 edit pannel을 바꿀 때 해당 함수에서 edit pannel을 교체한다.
	 */
	private void setAddEditPannelToCurrentEditPannel(View mainView) {
		// Only one panel shows at a time. The activity's panel container is emptied before the new
		// view is added and made visible.
		currentEditPannel = musicScoreFragment.getEditMusicScoreMainActivity().getRelativeLayoutEditPannel();
		if(currentEditPannel.getChildCount() >= 1){
			currentEditPannel.removeAllViews();
		}
		currentEditPannel.addView(mainView);
		currentEditPannel.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Centres the bpm label over the seekbar thumb. The track spans the seekbar width less an
	 * inset of 1.5 thumb offsets at each end. The label's centre is placed at progress/max along
	 * it, using integer arithmetic. For example, width 400, thumb offset 20 (inset 30), progress
	 * 50 of max 100 gives an x offset of 170, so the centre sits at seekbar x + 200.
	 */
	private void setBpmThumbText(SeekBar seekBar, TextView thumbText, int progress){
		int progress_line_x_offset = (int) (seekBar.getThumbOffset() * 1.5);
		int temp_progress_line_width = seekBar.getWidth();

		int progress_line_width = seekBar.getLayoutParams().width;
		int padding_left = seekBar.getPaddingLeft();
		int x_offset = ((seekBar.getWidth() - (progress_line_x_offset * 2))  * progress / (seekBar.getMax()));

		thumbText.setX(seekBar.getX() + x_offset + progress_line_x_offset - (thumbText.getWidth()/2));
	}
	/**
	 * Shows the pannel for editing the bpm of the score.
	 */
	private void showEditForBpmPannel() {
		View popupBpmView = musicScoreFragment.getLayoutInflater(null).inflate(R.layout.popupwindow_for_edit_musicscore_bpm_layout, null);
		LinearLayout linearLayoutPopupMain = (LinearLayout)popupBpmView.findViewById(R.id.linearlayout_popup_main);
		Utils.setGlobalFont(musicScoreFragment.getContext(), linearLayoutPopupMain);
		
		seekbarBpmForHumming = (SeekBar)popupBpmView.findViewById(R.id.seekbar_bpm_for_humming);
		// the seekbar starts at the minimum bpm
		seekbarBpmForHumming.setProgress((musicScoreFragment.getEditedUserBpm() - EDIT_BPM_MIN));

		final int currentBpm = musicScoreFragment.getEditedUserBpm();
		final TextView thumbText = (TextView) popupBpmView.findViewById(R.id.metronome_setting_bpm_text);
		thumbText.setText("" + currentBpm);
		// The label is placed again after each layout change, because its own width, needed for
		// centring, is known only after layout.
		thumbText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				setBpmThumbText(seekbarBpmForHumming, thumbText, seekbarBpmForHumming.getProgress());
			}
		});
		
		seekbarBpmForHumming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// Every change, whether from a drag or the plus and minus buttons, converts progress
			// back to bpm. It updates the label, sets the bpm on the fragment's score and stores
			// it as the activity's genre bpm. For example, progress 90 sets 120 bpm.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progress = progress + EDIT_BPM_MIN;
				thumbText.setText(String.valueOf(progress));
				setBpmThumbText(seekBar, thumbText, (progress - EDIT_BPM_MIN));
				musicScoreFragment.setBpmOfScore(progress);
				setCurrentGenreEditedBpm(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		ImageView imageViewBpmForHummingMinus = (ImageView)popupBpmView.findViewById(R.id.seekbar_bpm_for_humming_minus);
		imageViewBpmForHummingMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// ProgressBar clamps progress to 0..max, so the buttons stop at the ends. Each
				// step triggers onProgressChanged above.
				seekbarBpmForHumming.setProgress(seekbarBpmForHumming.getProgress() - 1);
			}
		});
		ImageView imageViewBpmForHummingPlus = (ImageView)popupBpmView.findViewById(R.id.seekbar_bpm_for_humming_plus);
		imageViewBpmForHummingPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				seekbarBpmForHumming.setProgress(seekbarBpmForHumming.getProgress() + 1);
			}
		});
		setAddEditPannelToCurrentEditPannel(popupBpmView);
	}

	/**
	 * Builds the key panel. Up starts disabled when the highest pitch is 89 or more, and down
	 * starts disabled when the lowest is 11 or less. The listeners check the pitch range again on
	 * each press.
	 */
	private void showEditForKeyPannel(){
		View popupKeyView = musicScoreFragment.getLayoutInflater(null).inflate(R.layout.popupwindow_for_edit_musicscore_key_layout, null);
		LinearLayout linearLayoutPopupMain = (LinearLayout)popupKeyView.findViewById(R.id.linearlayout_popup_main);
		Utils.setGlobalFont(musicScoreFragment.getContext(), linearLayoutPopupMain);
		// Index 0 holds the highest pitch and index 1 the lowest.
		int[] highLowPitch = musicScoreFragment.getHighestLowestPitchOfBasicElementList();
		int highestPitch = highLowPitch[0];
		int lowestPitch = highLowPitch[1];
		
		ImageView imageViewKeyUp = (ImageView)popupKeyView.findViewById(R.id.imageview_key_up);
		ImageView imageViewKeyDown = (ImageView)popupKeyView.findViewById(R.id.imageview_key_down);
		
		if(highestPitch >= 89)
			imageViewKeyUp.setEnabled(false);
		
		imageViewKeyUp.setOnClickListener(getOnClickListenerForChangingKey(true, imageViewKeyUp, imageViewKeyDown));
		
		if(lowestPitch <= 11)
			imageViewKeyDown.setEnabled(false);
		
		imageViewKeyDown.setOnClickListener(getOnClickListenerForChangingKey(false, imageViewKeyUp, imageViewKeyDown));
		
		
		setAddEditPannelToCurrentEditPannel(popupKeyView);
	}

	/**
	 * Counts the DrawBarView entries in the fragment's UI list up to and including the given
	 * element. For example, an element after the second bar view gives 2, and an element before
	 * any bar view gives 0. If the element is absent, every bar view in the list is counted.
	 */
	private int getBarIndexFromTouchedElementABS(UIforBasicMusicScoreElementABS elementABS) {
		List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementABSList = musicScoreFragment.getCurrentUIforBasicMusicScoreElementABSList();
		int barIndex = 0;
		for(UIforBasicMusicScoreElementABS elementABSInFor : uIforBasicMusicScoreElementABSList){
			if(elementABSInFor instanceof DrawBarView)
				barIndex++;
			if(elementABSInFor == elementABS)
				break;
		}
		return barIndex;
	}
	
	/**
	 * Builds the chord panel for one bar. Six diatonic chords are always shown, and an unfold
	 * button adds ten non-diatonic chords in two rows above them. Clicking a label writes its
	 * chord into the fragment's chord array at barIndex. It also writes the chord at the same
	 * position in C, then redraws the staves.
	 */
	private void showChangingChordEditPannel(int barIndex, String currentSelectedChord) {
		List<String> sharpKeyList = new ArrayList<String>();
		sharpKeyList.add("C"); sharpKeyList.add("C#"); sharpKeyList.add("D"); sharpKeyList.add("D#");
		sharpKeyList.add("E"); sharpKeyList.add("F"); sharpKeyList.add("F#"); sharpKeyList.add("G");
		sharpKeyList.add("G#"); sharpKeyList.add("A"); sharpKeyList.add("A#"); sharpKeyList.add("B");
		List<String> flatKeyList = new ArrayList<String>();
		flatKeyList.add("C"); flatKeyList.add("Db"); flatKeyList.add("D"); flatKeyList.add("Eb");
		flatKeyList.add("E"); flatKeyList.add("F"); flatKeyList.add("Gb"); flatKeyList.add("G");
		flatKeyList.add("Ab"); flatKeyList.add("A"); flatKeyList.add("Bb"); flatKeyList.add("B");
		
		// Sharp names are used unless a key signature is set and either isKindOfSharpsOrFlatKey()
		// is false or the chord key number is 0; then flat names are used.
		List<String> keyList = sharpKeyList;
		
		if(musicScoreFragment.getCurrentKeySignature() != null && (musicScoreFragment.getCurrentKeySignature().isKindOfSharpsOrFlatKey() == false
				|| musicScoreFragment.getCurrentKeySigNumberForPitchOfExtractedChords() == 0))
			keyList = flatKeyList;
			
		
		View popupView = musicScoreFragment.getLayoutInflater(null).inflate(R.layout.popupwindow_for_edit_musicscore_changing_chord_layout, null);
		LinearLayout linearLayoutChangingChord = (LinearLayout)popupView.findViewById(R.id.linearlayout_changing_chord);
		Utils.setGlobalFont(musicScoreFragment.getContext(), linearLayoutChangingChord);
		
		int chordTextSize = 22;
		
		// The C-key arrays always use flat names at offset 0, so each label's C equivalent is
		// stored with it. For example, at key number 2 with sharp names, position 1 is Em and its
		// C-key partner is Dm.
		String[] cChordDiatonic = getDiatonicChords(flatKeyList, 0);
		String[] diatonicChords = getDiatonicChords(keyList, musicScoreFragment.getCurrentKeySigNumberForPitchOfExtractedChords());
		
		LinearLayout linearLayoutForDiatonicChord = new LinearLayout(musicScoreFragment.getContext());
		LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutForDiatonicChord.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutForDiatonicChord.setLayoutParams(linearLayoutParam);
		for(int i=0; i<diatonicChords.length; i++){
			final String originalCchord = cChordDiatonic[i];
			final String chord = diatonicChords[i];
			TextView textView = new TextView(musicScoreFragment.getContext());
			textView.setText(chord);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, (int)musicScoreFragment.getResources().getDimension(R.dimen.chord_pannel_divider_margin), 0);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordTextSize);
			// A label that matches currentSelectedChord exactly starts highlighted. If none
			// matches, currentSelectedTextView keeps the view it held before.
			if(chord.equals(currentSelectedChord)){
				currentSelectedTextView = textView;
				currentSelectedTextView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_true_text_selector));
			}
			else
				textView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_false_text_selector));
			textView.setLayoutParams(param);
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(currentSelectedTextView != null)
						currentSelectedTextView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_false_text_selector));
					currentSelectedTextView = (TextView)view;
					currentSelectedTextView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_true_text_selector));
					// barIndex must fall within both of the fragment's chord arrays. The displayed
					// chord and its C-key counterpart are stored at the same index.
					musicScoreFragment.getCurrentExtractedChords()[barIndex] = chord;
					musicScoreFragment.getCurrentOriginalExtractedChordsByCKey()[barIndex] = originalCchord;
					musicScoreFragment.setChangeChordTextToBaiscElement(chord, barIndex);
					invalidateDrawStaffList();
				}
			});
			linearLayoutForDiatonicChord.addView(textView);
		}
		
		final LinearLayout linearLayoutForNonDiatonicChord = new LinearLayout(musicScoreFragment.getContext());
		LinearLayout.LayoutParams linearLayoutNondiatonicParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutNondiatonicParam.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutForNonDiatonicChord.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutForNonDiatonicChord.setLayoutParams(linearLayoutNondiatonicParam);
		
		final LinearLayout linearLayoutForNonDiatonicChord2 = new LinearLayout(musicScoreFragment.getContext());
		LinearLayout.LayoutParams linearLayoutNondiatonicParam2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutNondiatonicParam2.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutForNonDiatonicChord2.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutForNonDiatonicChord2.setLayoutParams(linearLayoutNondiatonicParam2);
		
		String[] cChordNonDiatonic = getNonDiatonicChords(flatKeyList, 0); 
		String[] nondiatonicChords = getNonDiatonicChords(keyList, musicScoreFragment.getCurrentKeySigNumberForPitchOfExtractedChords());
		for(int i=0; i<nondiatonicChords.length; i++){
			final String originalCchord = cChordNonDiatonic[i];
			final String chord = nondiatonicChords[i];
			TextView textView = new TextView(musicScoreFragment.getContext());
			textView.setText(chord);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, (int)musicScoreFragment.getResources().getDimension(R.dimen.chord_pannel_divider_margin), 0);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordTextSize);
			if(chord.equals(currentSelectedChord)){
				currentSelectedTextView = textView;
				currentSelectedTextView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_true_text_selector));
			}
			else
				textView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_false_text_selector));
			textView.setLayoutParams(param);
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(currentSelectedTextView != null)
						currentSelectedTextView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_false_text_selector));
					currentSelectedTextView = (TextView)view;
					currentSelectedTextView.setTextColor(musicScoreFragment.getResources().getColorStateList(R.color.press_true_text_selector));
					musicScoreFragment.getCurrentExtractedChords()[barIndex] = chord;
					musicScoreFragment.getCurrentOriginalExtractedChordsByCKey()[barIndex] = originalCchord;
					musicScoreFragment.setChangeChordTextToBaiscElement(chord, barIndex);
					invalidateDrawStaffList();
				}
			});
			// The first five non-diatonic chords go into one row and the other five into a second
			// row.
			if(i < 5)
				linearLayoutForNonDiatonicChord.addView(textView);
			else
				linearLayoutForNonDiatonicChord2.addView(textView);
		}
		
		final ImageView imageViewUnfoldChords = (ImageView)popupView.findViewById(R.id.imageview_unfold_chord_pannel);
		imageViewUnfoldChords.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// An index above 0 means the non-diatonic rows are showing, since the button sits
				// at index 0. The click then folds back to the button and the diatonic row.
				// Otherwise it unfolds to the button, second row, first row and diatonic row, in
				// that order.
				if(linearLayoutChangingChord.indexOfChild(linearLayoutForNonDiatonicChord) > 0){
					imageViewUnfoldChords.setImageResource(R.drawable.btn_chord_unfold_selector);
					linearLayoutChangingChord.removeAllViews();
					linearLayoutChangingChord.addView(view);
					linearLayoutChangingChord.addView(linearLayoutForDiatonicChord);
				} else{
					linearLayoutChangingChord.removeAllViews();
					linearLayoutChangingChord.addView(view);
					linearLayoutChangingChord.addView(linearLayoutForNonDiatonicChord2);					
					linearLayoutChangingChord.addView(linearLayoutForNonDiatonicChord);
					linearLayoutChangingChord.addView(linearLayoutForDiatonicChord);
					imageViewUnfoldChords.setImageResource(R.drawable.btn_chord_fold_selector);
				}
			}
		});
		
		// At first, only the diatonic row is added after whatever the layout already holds.
		linearLayoutChangingChord.addView(linearLayoutForDiatonicChord);
		setAddEditPannelToCurrentEditPannel(popupView);
	}

	/**
	 * Each press reads the pitch range again and enables up while the highest pitch is at most 89,
	 * and down while the lowest is at least 11. It then changes the key only if the pressed
	 * direction is enabled. The states reflect the pitches before this press's change. For
	 * example, at highest 89 up still works once, and the next press disables it.
	 */
	private OnClickListener getOnClickListenerForChangingKey(final boolean isKeyUp, final ImageView imageViewKeyUp, final ImageView imageViewKeyDown) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				int[] highLowPitch = musicScoreFragment.getHighestLowestPitchOfBasicElementList();
				int highestPitch = highLowPitch[0];
				int lowestPitch = highLowPitch[1];
				
				if(highestPitch <= 89){
					imageViewKeyUp.setEnabled(true);
				} else{
					imageViewKeyUp.setEnabled(false);
				}
				if(lowestPitch >= 11)
					imageViewKeyDown.setEnabled(true);
				else
					imageViewKeyDown.setEnabled(false);
				
				if((imageViewKeyUp.isEnabled() && isKeyUp) || (imageViewKeyDown.isEnabled() && !isKeyUp))
					musicScoreFragment.changeKeysignature(isKeyUp);
			}
		};
	}
	
	private void setCurrentGenreEditedBpm(int bpm){
		musicScoreFragment.getEditMusicScoreMainActivity().setCurrentGenreEditedBpm(bpm);
		
	}
	/**
	 * You can choice shape, duration, pitch for single note/rest, this pannel is for choicing for single note/rest.
	 * 
	 * KR : Music Score Fragment 단일 음 편집시 사용할수 있도록하는 Edit pannel class 
	 */
	private void showEditForSingleNoteOrRestPannel(int screenY, UIforBasicMusicScoreElementABS elementABS) {
		/* single note. */
		View popupView = musicScoreFragment.getLayoutInflater(null).inflate(R.layout.popupwindow_for_edit_musicscore_layout, null);
		// The global font is applied to the panel's main layout.
		LinearLayout linearLayoutPopupMain = (LinearLayout)popupView.findViewById(R.id.linearlayout_popup_main);
		Utils.setGlobalFont(musicScoreFragment.getContext(), linearLayoutPopupMain);
		
		
		// The selection is recorded by index. getIndexCurrentBasicMusicScoreElementList returns 0
		// when the element is not in the list.
		selectedElementIndexInEditMode = getIndexCurrentBasicMusicScoreElementList(elementABS);
		currentSelectedElement = elementABS.getBasicMusicScoreElementIF();
		setFocusElementForCurrentNoteAndSlurNotes(elementABS, selectedElementIndexInEditMode);
		
		LinearLayout linearLayoutForChangingPitchNote = (LinearLayout)popupView.findViewById(R.id.linearlayout_for_changing_pitch);
		// The pitch row is made visible only for a note. For a rest it keeps the visibility set in
		// the layout.
		if(elementABS instanceof DrawNotes){
			linearLayoutForChangingPitchNote.setVisibility(View.VISIBLE);
		}
		
		imageViewPitchUpNote = (ImageView)popupView.findViewById(R.id.imageview_change_pitch_up);
		imageViewPitchDownNote = (ImageView)popupView.findViewById(R.id.imageview_change_pitch_down);
		// The edit buttons do not edit directly; each posts its code to the Handler.
		imageViewPitchUpNote.setOnClickListener(setOnclickListenerForEdit(0));
		imageViewPitchDownNote.setOnClickListener(setOnclickListenerForEdit(1));
		
		/* change element to other element */
		ImageView imageViewChangeElementToAnotherElement = (ImageView)popupView.findViewById(R.id.imageview_change_element);
		// Toggles the selected element between note and rest. It then highlights the entry at the
		// same index, which now holds the replacement, and marks edit mode on.
		imageViewChangeElementToAnotherElement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				vibrator.vibrate(50);
				BasicMusicScoreElementIF changedElement = getAndChangeBasicElementToNoteOrRest(getCurrentSelectedElementAtIndex());
				setEnableEditButtonsIfElementIsNotes(changedElement);
				
				UIforBasicMusicScoreElementABS changedUIElementAbs = getUIElementFromAt(selectedElementIndexInEditMode);
				if(changedUIElementAbs != null){
					setFocusElementForCurrentNoteAndSlurNotes(changedUIElementAbs, selectedElementIndexInEditMode);
				}
				musicScoreFragment.setEditmode(true);
			}
		});
		/* change position to the next note */
		imageViewChangeNotePositionToLeft = (ImageView)popupView.findViewById(R.id.imageview_change_position_to_left);
		imageViewChangeNotePositionToRight = (ImageView)popupView.findViewById(R.id.imageview_change_position_to_right);

		imageViewChangeNotePositionToLeft.setOnClickListener(setOnclickListenerForEdit(2));
		imageViewChangeNotePositionToRight.setOnClickListener(setOnclickListenerForEdit(3));
		imageViewChangeDurationToBig = (ImageView)popupView.findViewById(R.id.imageview_change_duration_to_be_big);
		imageViewChangeDurationToSmall = (ImageView)popupView.findViewById(R.id.imageview_change_duration_to_be_small);
		imageViewChangeDurationToBig.setOnClickListener(setOnclickListenerForEdit(4));
		imageViewChangeDurationToSmall.setOnClickListener(setOnclickListenerForEdit(5));
		
		// Disabled views get no clicks, so for a rest all six edit buttons are inactive.
		setEnableEditButtonsIfElementIsNotes(currentSelectedElement);
		setAddEditPannelToCurrentEditPannel(popupView);
	}

	/**
	 * Enables all six edit buttons for a Notes and disables them for anything else. The image
	 * views must already exist from showEditForSingleNoteOrRestPannel.
	 */
	private void setEnableEditButtonsIfElementIsNotes(BasicMusicScoreElementIF selectedElement){
		if((selectedElement instanceof Notes)){
			imageViewPitchUpNote.setEnabled(true);
			imageViewPitchDownNote.setEnabled(true);
			imageViewChangeNotePositionToLeft.setEnabled(true);
			imageViewChangeNotePositionToRight.setEnabled(true);
			imageViewChangeDurationToSmall.setEnabled(true);
			imageViewChangeDurationToBig.setEnabled(true);
		} else{
			imageViewPitchUpNote.setEnabled(false);
			imageViewPitchDownNote.setEnabled(false);
			imageViewChangeNotePositionToLeft.setEnabled(false);
			imageViewChangeNotePositionToRight.setEnabled(false);
			imageViewChangeDurationToSmall.setEnabled(false);
			imageViewChangeDurationToBig.setEnabled(false);
		}
	}
	
	/**
	 * Reads the element behind the UI entry at the stored index, so the selection follows the
	 * index rather than the old object. When the index is at or past the end, the last known
	 * element is returned.
	 */
	private BasicMusicScoreElementIF getCurrentSelectedElementAtIndex(){
		UIforBasicMusicScoreElementABS willChangeUIElementAbs = getUIElementFromAt(selectedElementIndexInEditMode);
		if(willChangeUIElementAbs != null){
			currentSelectedElement = willChangeUIElementAbs.getBasicMusicScoreElementIF();
		}
		return currentSelectedElement;
	}
	public BasicMusicScoreElementIF getCurrentSelectedElement(){
		return currentSelectedElement;
	}
	
	/**
	 * Swaps the selected element in the list. A Notes, and every Notes slurred to it, becomes a
	 * rest of the same duration type and total length: real length plus all over-double-dot
	 * lengths. A rest becomes a one-note Notes at a default pitch. The fragment then rebuilds the
	 * score, and the replacement is returned, or null for any other element.
	 */
	private BasicMusicScoreElementIF getAndChangeBasicElementToNoteOrRest(BasicMusicScoreElementIF elementIF) {
		
		KindOfClef currentKindOfClef = musicScoreFragment.getCurrentKindOfClef();
		// The default pitch is 48 for a G clef or no clef, and 24 for an F clef.
		int willInitNotePitch = 48;
		if(currentKindOfClef != null){
			if(currentKindOfClef == KindOfClef.G){
				willInitNotePitch = 48;
			} else if(currentKindOfClef == KindOfClef.F){
				willInitNotePitch = 24;
			}
		}
		
		int index = currentBasicMusicScoreElementIFList.indexOf(elementIF);
		BasicMusicScoreElementIF returnScoreElementIF = null;
		if (elementIF instanceof Notes) {
			Notes notes = (Notes) elementIF;
			Note notesNote = notes.getNoteAt(0);
			Note originalNote = notesNote;
			Rest rest = new Rest(notesNote.getNoteDuration());
			// For example, a note of length 240 with over-dot lengths 60 and 30 becomes a rest of
			// length 330.
			rest.setRealDurationTime(notesNote.getRealDurationTime() + getTotalRealDurationTimeAboutOverDoubleDotNote(notesNote));
			returnScoreElementIF = rest;
			currentBasicMusicScoreElementIFList.set(index, rest);
			while (true) {
				notesNote = notesNote.getPreviousSlurNote();
				if (notesNote == null)
					break;
				Rest rest1 = new Rest(notesNote.getNoteDuration());
				rest1.setRealDurationTime(notesNote.getRealDurationTime()
						+ getTotalRealDurationTimeAboutOverDoubleDotNote(notesNote));
				// Slur neighbours are found through their parent Notes. Those are still in the
				// list, because only the selected slot and already-visited neighbours have been
				// replaced.
				currentBasicMusicScoreElementIFList.set(currentBasicMusicScoreElementIFList.indexOf(notesNote.getParentNotes()), rest1);
			}
			notesNote = originalNote;
			while (true) {
				notesNote = notesNote.getNextSlurNote();
				if (notesNote == null)
					break;
				Rest rest1 = new Rest(notesNote.getNoteDuration());
				rest1.setRealDurationTime(notesNote.getRealDurationTime()
						+ getTotalRealDurationTimeAboutOverDoubleDotNote(notesNote));
				currentBasicMusicScoreElementIFList.set(currentBasicMusicScoreElementIFList.indexOf(notesNote.getParentNotes()), rest1);
			}
		} else if (elementIF instanceof Rest) {
			Rest rest = (Rest) elementIF;
			// The new note takes the rest's duration type and real length.
			Note note = new Note(rest.getRestDuration(), willInitNotePitch);
			note.setRealDurationTime(rest.getRealDurationTime());
			Notes notes = new Notes();
			returnScoreElementIF = notes;
			notes.addNote(note);
			currentBasicMusicScoreElementIFList.set(index, notes);
		}
		musicScoreFragment.changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
		
		return returnScoreElementIF;
	}

	/**
	 * Sums the over-double-dot lengths of a note. Returns 0 when the list is null or empty.
	 */
	private int getTotalRealDurationTimeAboutOverDoubleDotNote(Note note) {
		int totalOfRealDurationTime = 0;
		List<Integer> overDoubleDotList = note.getOverDoubleDotList();
		if (overDoubleDotList != null && overDoubleDotList.size() > 0) {
			for (int p = 0; p < overDoubleDotList.size(); p++)
				totalOfRealDurationTime += overDoubleDotList.get(p);
		}
		return totalOfRealDurationTime;
	}

	
	/**
	 * Returns a listener that posts editNumber to the Handler, so the edit runs in handleMessage
	 * after its vibration.
	 */
	private OnClickListener setOnclickListenerForEdit(final int editNumber){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				editMusicScoreHandler.sendEmptyMessage(editNumber);
			}
		};
	}
	
	
	/**
	 * On press this posts one edit code. On release it clears the long-click flag and the thread
	 * reference. It returns false, so the view's own touch handling still runs.
	 */
	private OnTouchListener setTouchListenerForContinouslyEdit(final int editNumber){
		return new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					editMusicScoreHandler.sendEmptyMessage(editNumber);
				}else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
					isChangingElementForLongClick = false;
					contiouslyPitchUpThread = null;
				}
				return false;
			}
		};
	}
	
	/**
	 * Clears every highlight through the fragment and marks the given element. For a note, it
	 * walks left and right through neighbouring UI entries, marking each DrawNotes while the
	 * current note still has a slur in that direction. Entries that are not DrawNotes, such as bar
	 * views, are stepped over without advancing the note. A walk stops when getUIElementFromAt
	 * returns null. The staves are redrawn at the end.
	 */
	private void setFocusElementForCurrentNoteAndSlurNotes(UIforBasicMusicScoreElementABS currentUIElement, int currentUIElementIndex){
		musicScoreFragment.setFalseEditModeToAllUIElement();
		currentUIElement.setIsTouchedFromEditMode(true);
		if(currentUIElement instanceof DrawNotes){

			UIforBasicMusicScoreElementABS previousUIElement;
			Notes notes = (Notes)currentUIElement.getBasicMusicScoreElementIF();
			Note originalNote = notes.getNoteAt(0);
			Note note = originalNote;
			// The walk counts list positions, not slur links: it assumes each slurred note is the
			// nearest DrawNotes on that side.
			for(int i=1; note.getPreviousSlurNote() != null; i++){
				previousUIElement = getUIElementFromAt(currentUIElementIndex - i);
				if(previousUIElement == null)
					break;
				if(previousUIElement instanceof DrawNotes){
					previousUIElement.setIsTouchedFromEditMode(true);
					notes = (Notes)previousUIElement.getBasicMusicScoreElementIF();
					note = notes.getNoteAt(0);
				}
			}

			UIforBasicMusicScoreElementABS nextUIElement;
			note = originalNote;
			for(int i=1; note.getNextSlurNote() != null; i++){
				nextUIElement = getUIElementFromAt(currentUIElementIndex + i);
				if(nextUIElement == null)
					break;
				if(nextUIElement instanceof DrawNotes){
					nextUIElement.setIsTouchedFromEditMode(true);
					notes = (Notes)nextUIElement.getBasicMusicScoreElementIF();
					note = notes.getNoteAt(0);
				}
			}
		}
		invalidateDrawStaffList();
	}

	/**
	 * Checks only the upper bound, against the element list's size, then reads the UI list at that
	 * index, so both lists must be the same length. Returns null at or past the end.
	 */
	private UIforBasicMusicScoreElementABS getUIElementFromAt(int i) {
		if(currentBasicMusicScoreElementIFList != null && i < currentBasicMusicScoreElementIFList.size()){
			return currentUIforBasicMusicScoreElementABSList.get(i);
		} else{
			return null;
		}
	}
	
	/**
	 * Identity search. Returns 0 when the element is not found, which selects the first entry.
	 */
	private int getIndexCurrentBasicMusicScoreElementList(UIforBasicMusicScoreElementABS elementABS){
		BasicMusicScoreElementIF elementIF = elementABS.getBasicMusicScoreElementIF();
		for(int i=0; i<currentBasicMusicScoreElementIFList.size(); i++){
			if(elementIF == currentBasicMusicScoreElementIFList.get(i))
				return i;
		}
		return 0;
	}
	
	/**
	 * Builds ten chord names from semitone offsets {0,2,2,4,5,7,7,9,10,11} plus keyPitchUpInteger,
	 * wrapped with % 12. It adds 7 at positions 0, 2, 5 and 7, and m at positions 4, 6 and 9. For
	 * example, key 0 with sharp names gives C7, D, D7, E, Fm, G7, Gm, A7, A#, Bm. A negative
	 * keyPitchUpInteger would give a negative index, since % keeps the sign.
	 */
	private String[] getNonDiatonicChords(List<String> keyList, int keyPitchUpInteger){
		String[] returnNonDiatonicChords = new String[10];
		int[] diatonicPitchPosition = {0, 2, 2, 4, 5, 7, 7, 9, 10, 11};
		for(int i=0; i<diatonicPitchPosition.length; i++){
			int getPositionFromKeyList = (diatonicPitchPosition[i] + keyPitchUpInteger) % 12;
			returnNonDiatonicChords[i] = keyList.get(getPositionFromKeyList);
		}
		returnNonDiatonicChords[0] = (returnNonDiatonicChords[0] + "7");
		returnNonDiatonicChords[2] = (returnNonDiatonicChords[2] + "7");
		returnNonDiatonicChords[4] = (returnNonDiatonicChords[4] + "m");
		returnNonDiatonicChords[5] = (returnNonDiatonicChords[5] + "7");
		returnNonDiatonicChords[6] = (returnNonDiatonicChords[6] + "m");
		returnNonDiatonicChords[7] = (returnNonDiatonicChords[7] + "7");
		returnNonDiatonicChords[9] = (returnNonDiatonicChords[9] + "m");
		return returnNonDiatonicChords;
	}
	
	/**
	 * Six chord names from offsets {0,2,4,5,7,9} shifted and wrapped the same way, with m added at
	 * positions 1, 2 and 5. For example, key number 7 with sharp names gives G, Am, Bm, C, D, Em.
	 */
	private String[] getDiatonicChords(List<String> keyList, int keyPitchUpInteger) {
		String[] returnDiatonicChords = new String[6];
		int[] diatonicPitchPosition = {0, 2, 4, 5, 7, 9};
		for (int i = 0; i < returnDiatonicChords.length; i++) {
			int getPositionFromKeyList = (diatonicPitchPosition[i] + keyPitchUpInteger) % 12;
			returnDiatonicChords[i] = keyList.get(getPositionFromKeyList);
		}
		returnDiatonicChords[1] = returnDiatonicChords[1] + "m";
		returnDiatonicChords[2] = returnDiatonicChords[2] + "m";
		returnDiatonicChords[5] = returnDiatonicChords[5] + "m";

		return returnDiatonicChords;
	}
	/**
	 * Returns the first Notes in bar barIndex, counting from 0: the bar after barIndex bar lines.
	 * Returns null when that bar has no Notes before the next bar line or the end of the list. For
	 * example, barIndex 0 returns the first Notes before any BarLine.
	 */
	private BasicMusicScoreElementIF getElementIFAtBarIndex(int barIndex) {
		int finalBarIndex = barIndex + 1;
		int barCount = 0; 
		for(int i=0; i<currentBasicMusicScoreElementIFList.size(); i++){
				BasicMusicScoreElementIF elementIF = currentBasicMusicScoreElementIFList.get(i);
			if(barCount == (finalBarIndex - 1) && elementIF instanceof Notes){
				return (Notes)elementIF;
			}
			
			if(elementIF instanceof BarLine){
				if(barCount == finalBarIndex)
					return null;				
				barCount++;
			}
		}
		return null;
	}
	
	/**
	 * False when the bar has no Notes.
	 */
	private boolean isMuteNotesAtBarIndex(int barIndex) {
		Notes notes = (Notes)getElementIFAtBarIndex(barIndex);
		if(notes != null)
			return notes.isMute();
		else
			return false;
	}
	
	/**
	 * Uses the same bar counting as getElementIFAtBarIndex, but flips the mute flag of every Notes
	 * in the bar, each on its own.
	 */
	private void setMuteNotesAtBarIndex(int barIndex){
		int finalBarIndex = barIndex + 1;
		int barCount = 0; 
		for(int i=0; i<currentBasicMusicScoreElementIFList.size(); i++){
				BasicMusicScoreElementIF elementIF = currentBasicMusicScoreElementIFList.get(i);
			if(barCount == (finalBarIndex - 1) && elementIF instanceof Notes){
				Notes notes = (Notes)elementIF;
				notes.setIsMute(!notes.isMute());
			}
			
			if(elementIF instanceof BarLine){
				if(barCount == finalBarIndex)
					return;				
				barCount++;
			}
		}
	}
	
	/**
	 * Sets the midi number of every Notes in bar barIndex, using the same bar counting.
	 */
	private void setNotesMidiNumber(int barIndex, int midinumber) {
		int finalBarIndex = barIndex + 1;
		int barCount = 0; 
		for(int i=0; i<currentBasicMusicScoreElementIFList.size(); i++){
				BasicMusicScoreElementIF elementIF = currentBasicMusicScoreElementIFList.get(i);
			if(barCount == (finalBarIndex - 1) && elementIF instanceof Notes){
				Notes notes = (Notes)elementIF;
				notes.setMidiNumber(midinumber);
			}
			
			if(elementIF instanceof BarLine){
				if(barCount == finalBarIndex)
					return;				
				barCount++;
			}
		}
	}
	
	/**
	 * Returns the midi number of the bar's first Notes, or -1 when the bar has none.
	 */
	private int getNotesMidiNumber(int barIndex){
		Notes notes = (Notes)getElementIFAtBarIndex(barIndex);
		if(notes != null)
			return notes.getMidiNumber();
		else
			return -1;
	}
	
	/**
	 * Turns off the edit pannels and the touched points of the music score display. When play
	 * starts (seekbarProgressChangeEditItem), the play bar the user touched or moved the play
	 * seekbar to stays: playing starts from it.
	 */
	public void setOffEditPannelsAndTouchedPointsofMusicScoreDisplay(boolean seekbarProgressChangeEditItem){
		// Whole-staff mode is left first, so later touches reach the hit tests again.
		isSelectedWholeStaffMode = false;
		dismissPopUpEditElement();
		setFalseEditModeToAllUIElement();
		if(!seekbarProgressChangeEditItem)
			setInitPlayBarHideAllStaff();
		setInitOneBar();
	}
	
	/**
	 * Resets the touched bar on every staff and redraws it.
	 */
	private void setInitOneBar(){
		if(drawStaffOnLayoutListForUI != null){
			for (int i = 0; i < drawStaffOnLayoutListForUI.size(); i++) {
				drawStaffOnLayoutListForUI.get(i).setInitTouchOneBar();
				drawStaffOnLayoutListForUI.get(i).invalidate();
			}
		}
	}
	
	public void setIsSelectedWholeStaffMode(boolean isSelectedWholeStaffMode) {
		this.isSelectedWholeStaffMode = isSelectedWholeStaffMode;
	}

	public void setIsAvailableToEditChangingChord(boolean isAvailableToEditChangingChord){
		this.isAvailableToEditChangingChord = isAvailableToEditChangingChord;
	}
	public void setIsAvailableToEditChordAndToneForChangeingInstrumentAndVolume(boolean isAvailableToEditChordAndToneForChangeingInstrumentAndVolume) {
		this.isAvailableToEditChordAndToneForChangeingInstrumentAndVolume = isAvailableToEditChordAndToneForChangeingInstrumentAndVolume;
	}

	public void setIsAvailableToEditMelodySingleChoiceMode(boolean isAvailableToEditMelodySingleChoiceMode) {
		this.isAvailableToEditMelodySingleChoiceMode = isAvailableToEditMelodySingleChoiceMode;
	}

	public void setIsAvailableToTouchOnStaff(boolean isAvailableToTouchOnStaff) {
		this.isAvailableToTouchOnStaff = isAvailableToTouchOnStaff;
	}
	
	public void setCurrentSelectedPitchAndDuration(PitchAndDuration currentSelectedPitchAndDuration) {
		this.currentSelectedPitchAndDuration = currentSelectedPitchAndDuration;
	}
	
	/**
	 * Must be called before any edit or hit test; chooseTouchMode calls it on every touch. The
	 * lists are held by reference, so edits here change the caller's lists too.
	 */
	public void setElementsForEditPannels(List<BasicMusicScoreElementIF> currentBasicMusicScoreElementIFList, 
			List<UIforBasicMusicScoreElementABS> currentUIforBasicMusicScoreElementABSList,
			List<DrawStaffOnLayout> drawStaffOnLayoutListForUI,
			List<DrawStaffAndUIElementsInLinearLayout> drawStaffAndUIElementsInLinearLayoutList){
		this.currentBasicMusicScoreElementIFList = currentBasicMusicScoreElementIFList;
		this.currentUIforBasicMusicScoreElementABSList = currentUIforBasicMusicScoreElementABSList;
		this.drawStaffOnLayoutListForUI = drawStaffOnLayoutListForUI;
		this.drawStaffAndUIElementsInLinearLayoutList = drawStaffAndUIElementsInLinearLayoutList;
	}
	public boolean isTouchedDisplayForPlaySoundFromUser() {
		return isTouchedDisplayForPlaySoundFromUser;
	}

	public void setIsTouchedDisplayForPlaySoundFromUser(boolean isTouchedDisplayForPlaySoundFromUser) {
		this.isTouchedDisplayForPlaySoundFromUser = isTouchedDisplayForPlaySoundFromUser;
	}

	public UIforBasicMusicScoreElementABS getCurrentPlayUIElement() {
		return currentPlayUIElement;
	}

	public void setCurrentPlayUIElement(UIforBasicMusicScoreElementABS currentPlayUIElement) {
		this.currentPlayUIElement = currentPlayUIElement;
	}

	public UIforBasicMusicScoreElementABS getUserTouchedPlayBarUIElement() {
		return userTouchedPlayBarUIElement;
	}

	public void setUserTouchedPlayBarUIElement(UIforBasicMusicScoreElementABS userTouchedPlayBarUIElement) {
		this.userTouchedPlayBarUIElement = userTouchedPlayBarUIElement;
	}

	/**
	 * This class is first and last note(Notes type) get from touched one note
	 * 
	 * KR : 현재 터치된 note의 First와 last 음에 관련된 클레스
	 *
	 */
	private class FirstAndLastNotes {
		private Notes firstNotes;
		private Notes lastNotes;

		public FirstAndLastNotes(Notes notes) {
			setFirstLastNotes(notes);
		}

		/**
		 * Follows previous-slur links from the first Note to the start of the chain, and next-slur
		 * links to its end, keeping each Note's parent Notes. A note without slurs is both first
		 * and last.
		 */
		private void setFirstLastNotes(Notes notes) {
			firstNotes = notes;
			Note note = notes.getNoteAt(0);
			while (true) {
				note = note.getPreviousSlurNote();
				if(note == null)
					break;
				firstNotes = note.getParentNotes();
			}
			note = notes.getNoteAt(0);
			lastNotes = notes;
			while(true){
				note = note.getNextSlurNote();
				if(note == null)
					break;
				lastNotes = note.getParentNotes();
			}
		}
		
		public Notes getFirstNotes(){
			return firstNotes;
		}
		public Notes getLastNotes(){
			return lastNotes;
		}
	}
}
