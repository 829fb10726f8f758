/*
 * Builds the slur arcs for a run of score elements as soon as it is constructed, using two maps
 * that link each note to the next and the previous note of its slur. setDrawSlurs walks the
 * elements in order and, for every note of every DrawNotes, adds a slur toward that note's next
 * note. The first note reached also gets a slur coming in from the left when it has a previous
 * slur note. Each result is a Slur holding a bounding box and a direction, collected in the
 * DrawSlurs that getDrawSlurs returns.
 */
package com.fensavio.musicscore.ui;

import android.graphics.RectF;

import com.fensavio.musicscore.element.Note;

import java.util.List;
import java.util.Map;

public class GenerateSlurFromUIelements {
	private Map<Note, Note> nextSlurNoteMap;
	private Map<Note, Note> previousSlurNoteMap;
	private List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementABSList;
	private DrawSlurs drawSlurs;

	public GenerateSlurFromUIelements(
			Map<Note, Note> nextSlurNoteMap,
			Map<Note, Note> previousSlurNoteMap,
			List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementABSList) {
		this.nextSlurNoteMap = nextSlurNoteMap;
		this.previousSlurNoteMap = previousSlurNoteMap;
		this.uIforBasicMusicScoreElementABSList = uIforBasicMusicScoreElementABSList;
		drawSlurs = new DrawSlurs();
		setDrawSlurs();
	}
	
	/**
	 * Searches forward from index but stops at the first DrawNotes it finds and returns that
	 * element's rectangle for the note, or null; a null nextSlurNote also gives null.
	 */
	private RectF getNextSlurRectFfromStartIndex(int index, Note nextSlurNote) {
		RectF returnRectF = null;
		
		if(nextSlurNote != null){
			for(int p = index; p < uIforBasicMusicScoreElementABSList.size(); p++){
				UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementABS = uIforBasicMusicScoreElementABSList.get(p);
				
				if(uIforBasicMusicScoreElementABS instanceof DrawNotes){
					DrawNotes drawNotes = (DrawNotes) uIforBasicMusicScoreElementABS;
					returnRectF = drawNotes.getRectFNoteHeadRectFListFromNote(nextSlurNote);
					break;
				}
				
			}
		}
		
		
		return returnRectF;
		
	}

	private void addSlurInMiddleOnStaffNotesToNextNotes(
			DrawNotes currentDrawNotes, Note note, int currentIndex) {
		
		float noteWidth = currentDrawNotes.getNoteHeadWidth();
		Note nextSlurNote = nextSlurNoteMap.get(note);
		
		if (nextSlurNote != null) {

			RectF currentRectF = currentDrawNotes
					.getRectFNoteHeadRectFListFromNote(note);

			RectF nextSlurRectF = getNextSlurRectFfromStartIndex(currentIndex + 1, nextSlurNote);
			RectF slurRectF = new RectF();
			
			// The box spans from the current head's right edge to the next head's left edge, and
			// its height is set below according to direction.
			slurRectF.left = currentRectF.right;
			slurRectF.top = currentRectF.bottom;
			
			if(nextSlurRectF != null){
				slurRectF.right = nextSlurRectF.left;
				slurRectF.bottom = nextSlurRectF.bottom + noteWidth;
				
				// Direction comes from the staff position of the first head, so it is the same for
				// every note of a chord; a value of zero or more makes the slur arch upward.
				int positionNumber = currentDrawNotes.getPositionNumberOnStaffInNoteHeadRectFsAtIndex(0);
				
				// An upward slur's box runs from one head width above the higher head down to the
				// lower head's top; for example, current top 120, next top 100 and width 20 give
				// top 80 and bottom 120. A downward box runs from the current head's bottom to the
				// next head's bottom plus one width.
				if(positionNumber >= 0){
					if(currentRectF.top > nextSlurRectF.top){
						slurRectF.top = nextSlurRectF.top - noteWidth;
						slurRectF.bottom = currentRectF.top;
					}
					else{
						slurRectF.top = currentRectF.top - noteWidth;
						slurRectF.bottom = nextSlurRectF.top;
					}
				}
				boolean isSlurUp = positionNumber >= 0 ? true : false;
				Slur slur = new Slur(isSlurUp, slurRectF);
				drawSlurs.addSlur(slur);
				
			}
			else{
				// When no next head is found and the current element is the second to last, the
				// slur instead runs off to the end of the staff.
				if(this.uIforBasicMusicScoreElementABSList.size() - 1 == currentIndex + 1){
					addSlurAtTheFrontOfStaffOrAtTheEndOfStaff(currentDrawNotes, note, false);
				}
			}
			
			
		}
	}

	private void addSlurAtTheFrontOfStaffOrAtTheEndOfStaff(
			DrawNotes currentDrawNotes, Note currentNote,
			boolean isFrontOfStaff) {
		float noteHeadWidth = currentDrawNotes.getNoteHeadWidth();
		int downFlagTrueUpFlaseFromNoteNumber = currentDrawNotes.getResultPitchPosition();
		boolean isSlurUp = downFlagTrueUpFlaseFromNoteNumber >= 0 ? true : false;
		
		RectF slurRectF = null;
		RectF noteRectF = currentDrawNotes.getRectFNoteHeadRectFListFromNote(currentNote);
		if(isFrontOfStaff){
			Note preNoteOfslur = previousSlurNoteMap.get(currentNote);
			
			if(preNoteOfslur != null){
				slurRectF = new RectF();
				// An incoming slur starts two head widths left of the head; an outgoing slur ends
				// one head width past the last element's start x.
				slurRectF.left = noteRectF.left - noteHeadWidth * 2;
				slurRectF.right = noteRectF.left;
			}
		}
		else{
			Note nextNoteOfslur = nextSlurNoteMap.get(currentNote);
			if(nextNoteOfslur != null){
				slurRectF = new RectF();
				slurRectF.left = noteRectF.right;
				slurRectF.right = uIforBasicMusicScoreElementABSList.get(uIforBasicMusicScoreElementABSList.size()-1).getAbSoluteStartXPosition() + noteHeadWidth;
			}
		}
		
		if(slurRectF == null){
			;
		}
		else{
			// The box is one head width tall: below the head for downward slurs, and above it when
			// the pitch position is zero or more.
			slurRectF.top = noteRectF.bottom;
			slurRectF.bottom = noteRectF.bottom + noteHeadWidth;
			
			if(downFlagTrueUpFlaseFromNoteNumber >= 0){
				slurRectF.top = noteRectF.top - noteHeadWidth;
				slurRectF.bottom = noteRectF.top;
			}
			
			Slur slur = new Slur(isSlurUp, slurRectF);
			drawSlurs.addSlur(slur);
		}
	}

	private void setDrawSlurs() {

		boolean isFirstNote = false;

		boolean isSetStartStaff = false;

		for (int i = 0; i < uIforBasicMusicScoreElementABSList.size(); i++) {
			
			UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementABS = uIforBasicMusicScoreElementABSList.get(i);
			
			if(uIforBasicMusicScoreElementABS instanceof DrawNotes){
				DrawNotes currentDrawNotes = (DrawNotes) uIforBasicMusicScoreElementABS;
				
				if (isSetStartStaff == false) {
					// add Slur at front of staff
					isFirstNote = true;
					isSetStartStaff = true;
				}

				List<Note> noteList = currentDrawNotes.getNoteList();
				
				for(int k = 0; k < noteList.size(); k++) {
					Note note = noteList.get(k);
					
					if (isFirstNote) {
						
						// add Slur at front of staff
						addSlurAtTheFrontOfStaffOrAtTheEndOfStaff(currentDrawNotes, note, true);
						
						addSlurInMiddleOnStaffNotesToNextNotes(currentDrawNotes, note, i);
						isFirstNote = false;
					}
					else {
						addSlurInMiddleOnStaffNotesToNextNotes(currentDrawNotes, note, i);
					}
				}
			}
		}
	}

	public DrawSlurs getDrawSlurs() {
		return drawSlurs;
	}
}
