/*
 * Turns a flat list of score elements into lines of staff ready to draw. The constructor records
 * whether the display is landscape and picks a colour and colour filter for the genre.
 * getDrawElementsAndSetWeightValue must run before createStaffLayoutFromWeightDrawElements: it
 * fixes the clef in currentKindOfClef and fills uIforBasicMusicScoreElementABSList with header
 * views, then with the notes and rests of each bar and its bar line. The second method reads both
 * fields and cuts the list into lines, starting every later line with a fresh clef and key
 * signature.
 */
package com.fensavio.utils;

import android.graphics.ColorFilter;
import androidx.fragment.app.FragmentActivity;
import android.view.Surface;

import com.fensavio.accompaniment.Genre;
import com.fensavio.main.R;
import com.fensavio.musicscore.element.BarLine;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.Clef;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.musicscore.element.Rest;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.ui.DefineStandardScoreValueFromDeviceWidthHeight;
import com.fensavio.musicscore.ui.DrawBarView;
import com.fensavio.musicscore.ui.DrawClef;
import com.fensavio.musicscore.ui.DrawKeySignature;
import com.fensavio.musicscore.ui.DrawNotes;
import com.fensavio.musicscore.ui.DrawRestView;
import com.fensavio.musicscore.ui.DrawStaffOnLayout;
import com.fensavio.musicscore.ui.DrawTimeSignature;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;

import java.util.ArrayList;
import java.util.List;

public class MusicScoreDrawManager {
	/**
	 * Landscape allows three bars per line instead of two in
	 * createStaffLayoutFromWeightDrawElements.
	 */
	private boolean isDeviceRotated =false;
	private List<BasicMusicScoreElementIF> basicMusicScoreElementIFList;
	private List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementABSList;
	private KindOfClef currentKindOfClef;
	
	/**
	 * Stays -1, with a null filter, for any genre the switch does not match.
	 */
	private int genreColor=-1;
	private ColorFilter genreColorFilter;
	
	public MusicScoreDrawManager(Genre genre, List<BasicMusicScoreElementIF> basicMusicScoreElementIFList,FragmentActivity fragmentActivity){
		this.basicMusicScoreElementIFList=basicMusicScoreElementIFList;
		// Rotation 90 or 270 counts as landscape; 0 and 180 count as portrait.
		if(fragmentActivity.getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_90 ||fragmentActivity.getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_270 ){
			this.isDeviceRotated=true;
		}else{
			this.isDeviceRotated=false;
		}
		// No genre gets the normal staff filter and no genre colour.
		if (genre==null) {
			genreColor=-1;
			genreColorFilter= Utils.getNormalStaffFilter();
		}else{
			switch (genre) {
			case Ballad:
				genreColorFilter= Utils.getBalladStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_ballad);
				break;
			case RnB:
				genreColorFilter= Utils.getRnbStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_rnb);
				break;
			case Rock:
				genreColorFilter= Utils.getRockStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_rock);
				break;
			case Orchestra:
				genreColorFilter= Utils.getOrchestraStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_orchestra);
				break;
			case PianoGenre:
				genreColorFilter= Utils.getPianoGenreStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_piano);
				break;
			case Shuffle:
				genreColorFilter= Utils.getShuffleGenreStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_shuffle);
				break;
			case NewAge:
				genreColorFilter= Utils.getNewageGenreStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_newage);
				break;
			// Classical reuses the Orchestra filter and colour.
			case Classical:
				genreColorFilter= Utils.getOrchestraStaffFilter();
				genreColor=fragmentActivity.getResources().getColor(R.color.genre_element_orchestra);
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Averages the pitch of the note at index 0 in each Notes element, with integer division; an
	 * average of 34 or more picks G, lower picks F. Example: pitches 30, 36 and 37 sum to 103, and
	 * 103/3 = 34 gives G, while 30, 35 and 37 give 102/3 = 34, also G. With no Notes at all the
	 * result is G.
	 */
	public KindOfClef getKindOfClefFromBasicMusicElementList(){
		int sumValue=0;
		int sumConut=0;
		for (int index = 0; index < basicMusicScoreElementIFList.size(); index++) {
			BasicMusicScoreElementIF basicMusicScoreElementIF= basicMusicScoreElementIFList.get(index);
			if (basicMusicScoreElementIF instanceof Notes) {
				sumConut++;
				Notes notes=(Notes)basicMusicScoreElementIF;
				sumValue=sumValue+(notes.getNoteAt(0)).getPitch();
				
			}
		}
		KindOfClef kindOfClef=null;
		if (sumConut<1) {
			return KindOfClef.G;
		}else{
			if ((sumValue/sumConut)>=34) {
				kindOfClef=KindOfClef.G;
			}else{
				kindOfClef=KindOfClef.F;
			}
		}
		
		return kindOfClef;
	}
	
	/**
	 * Returns the first KeySignature in the list, or null when there is none.
	 */
	public KeySignature getKeysignatureFromBasicElementList(){
		KeySignature keySignature=null;
		for (BasicMusicScoreElementIF basicMusicScoreElementIF : basicMusicScoreElementIFList) {
			
			if (basicMusicScoreElementIF instanceof KeySignature) {
				keySignature=(KeySignature)basicMusicScoreElementIF;
				break;
			}
		}
		
		return keySignature;
	}
	
	public List<UIforBasicMusicScoreElementABS> getDrawElementsAndSetWeightValue(KindOfClef kindOfClefs){
		float noteHeadWidth= DefineStandardScoreValueFromDeviceWidthHeight.getNoteHeadWidth();
		uIforBasicMusicScoreElementABSList=new ArrayList<>();
		KindOfClef kindOfClef = kindOfClefs;
        // A null clef is inferred from the average pitch.
        if (kindOfClef ==null) {
			kindOfClef=getKindOfClefFromBasicMusicElementList();
		}
		currentKindOfClef=kindOfClef;
		// Notes get this key with no sharps or flats unless a KeySignature comes before the first
		// note, rest or bar line.
		KeySignature keySignature = new KeySignature(0, 0);
		
		// Only the leading header is scanned: the loop stops at the first note, rest or bar line,
		// so time or key signatures placed later get no view here. The time signature takes 20% of
		// the scaled display width and the key signature 10%, or 0 when it has no sharps or flats.
		for (BasicMusicScoreElementIF basicMusicScoreElementIF : basicMusicScoreElementIFList) {
			if (basicMusicScoreElementIF instanceof TimeSignature) {
				DrawTimeSignature dTimeSignature=new DrawTimeSignature((TimeSignature)basicMusicScoreElementIF,(int)(DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidthDividedByRate()*0.2f));
				uIforBasicMusicScoreElementABSList.add(dTimeSignature);
			}else if (basicMusicScoreElementIF instanceof KeySignature) {
				keySignature=(KeySignature)basicMusicScoreElementIF;
				int width=(int)(DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidthDividedByRate()*0.1f);
				if (keySignature.getNumberOfSharpsOrFlatsAboutKey()==0) {
					width=0;
				}
				DrawKeySignature dKeySignature=new DrawKeySignature((KeySignature)basicMusicScoreElementIF, kindOfClef, width);
				uIforBasicMusicScoreElementABSList.add(dKeySignature);
			}else if(basicMusicScoreElementIF instanceof Notes||basicMusicScoreElementIF instanceof Rest  ||basicMusicScoreElementIF instanceof BarLine){
				break;
			}
		}
		
		List<BasicMusicScoreElementIF> basicMusicScoreElementIFs=new ArrayList<BasicMusicScoreElementIF>();
		
		// Starts at 129 so that the first note or rest with a smaller map value replaces it; if
		// none is smaller, the bar keeps Utils.finalStandardDuration as its unit.
		int standardDurationValue=129;
		NoteAndRestDuration standardDuration= Utils.finalStandardDuration;
		
		for (int index = 0; index < basicMusicScoreElementIFList.size(); index++) {
			BasicMusicScoreElementIF basicMusicScoreElementIF= basicMusicScoreElementIFList.get(index);
			if (basicMusicScoreElementIF instanceof Notes) {
				basicMusicScoreElementIFs.add(basicMusicScoreElementIF);
				Notes notes=(Notes)basicMusicScoreElementIF;
				NoteAndRestDuration noteAndRestDuration=notes.getNoteAt(0).getNoteDuration();//always first element's of duration is first duration value
				
				int currentDuration= Utils.getIntegerValueFromNoteDurationRatioMap(noteAndRestDuration);
				
				if (standardDurationValue>currentDuration) {
					standardDurationValue=currentDuration;
					standardDuration=noteAndRestDuration;
				}
			}else if (basicMusicScoreElementIF instanceof Rest) {
				basicMusicScoreElementIFs.add(basicMusicScoreElementIF);
				Rest rest=(Rest)basicMusicScoreElementIF;
				NoteAndRestDuration noteAndRestDuration=rest.getRestDuration();	
				int currentDuration= Utils.getIntegerValueFromNoteDurationRatioMap(noteAndRestDuration);
				if (standardDurationValue>currentDuration) {
					standardDurationValue=currentDuration;
					standardDuration=noteAndRestDuration;
				}
			}else if (basicMusicScoreElementIF instanceof BarLine ) {
				// At each bar line the bar's shortest duration loses its dot and becomes the unit,
				// and each buffered note or rest gets weight equal to its map value divided by the
				// unit's value. Example: if the shortest item is a dotted eighth, the plain eighth
				// is the unit, so an eighth weighs 1 and longer items weigh proportionally more.
				NoteAndRestDuration currentStandardDuration=getStandardNoteDuration(standardDuration);
				float duration = Utils.getIntegerValueFromNoteDurationRatioMap(currentStandardDuration);
				for (BasicMusicScoreElementIF basicMusicScoreElementIF2 : basicMusicScoreElementIFs) {
					if (basicMusicScoreElementIF2 instanceof Notes) {
						
						Notes notes=(Notes)basicMusicScoreElementIF2;
						float currentDurationValue= Utils.getIntegerValueFromNoteDurationRatioMap(notes.getNoteAt(0).getNoteDuration());
						// Every note shares the key found in the header, so a key change later in
						// the list does not reach these notes.
						DrawNotes drawNotes=new DrawNotes(notes, 0,kindOfClef );
						drawNotes.setKeySignature(keySignature);
						drawNotes.setWeightValue(currentDurationValue/duration);
						uIforBasicMusicScoreElementABSList.add(drawNotes);
					}else if (basicMusicScoreElementIF2 instanceof Rest) {
						Rest rest=(Rest)basicMusicScoreElementIF2;
						float currentDurationValue= Utils.getIntegerValueFromNoteDurationRatioMap(rest.getRestDuration());
						DrawRestView drawRestView=new DrawRestView(rest, 0);
						drawRestView.setWeightValue(currentDurationValue/duration);
						uIforBasicMusicScoreElementABSList.add(drawRestView);
					}
				}
				BarLine barLine=(BarLine)basicMusicScoreElementIF;
				// The bar view gets one note-head width as its right margin.
				DrawBarView drawBarView=new DrawBarView(barLine, (int)noteHeadWidth);
				uIforBasicMusicScoreElementABSList.add(drawBarView);
				// The buffer and unit reset for the next bar; notes or rests after the last bar
				// line stay in the buffer and never get a view.
				basicMusicScoreElementIFs=new ArrayList<BasicMusicScoreElementIF>();
				standardDuration= Utils.finalStandardDuration;
				standardDurationValue=129;
			}
				
		}
		
		return uIforBasicMusicScoreElementABSList;
		
	}
	
	// Maps a dotted duration to its undotted base duration
	private  NoteAndRestDuration getStandardNoteDuration(NoteAndRestDuration noteAndRestDuration){
		// A null duration comes back as null.
		if (noteAndRestDuration==null) {
			noteAndRestDuration=null;
			return noteAndRestDuration;
		}
		
		switch (noteAndRestDuration) {
		case WHOLE:
		case HALF:
		case QUARTER:
		case EIGHTH:
		case SIXTEENTH:
		case THIRTY_SECOND:
		case SIXTY_FOURTH:
			
			return noteAndRestDuration;
		case HALF_DOT:
			noteAndRestDuration=NoteAndRestDuration.HALF;
			break;
		case QUARTER_DOT:
			noteAndRestDuration=NoteAndRestDuration.QUARTER;
			break;
		case EIGHT_DOT:
			noteAndRestDuration=NoteAndRestDuration.EIGHTH;
			break;
		case SIXTEENTH_DOT:
			noteAndRestDuration=NoteAndRestDuration.SIXTEENTH;
			break;
		case THIRTY_SECOND_DOT:
			noteAndRestDuration=NoteAndRestDuration.THIRTY_SECOND;
			break;
		case SIXTY_FOURTH_DOT:
			noteAndRestDuration=NoteAndRestDuration.SIXTY_FOURTH;
			break;
		// Any value not listed above also maps to null.
		default:
			noteAndRestDuration=null;
			break;
		}
		return noteAndRestDuration;
	}
	
	/**
	 * Elements are gathered into copyUIElementList and moved into the current line only at a bar
	 * line, so each bar stays whole on one line. A line closes after a bar holding eight or more
	 * notes and rests, or before the next element once baseCount bars are on it. Example in
	 * portrait with four notes per bar: after the second bar barCountNum is 2, so the next element
	 * starts a new line. An empty list, or one with no bar line, returns no lines.
	 */
	public List<DrawStaffOnLayout> createStaffLayoutFromWeightDrawElements(){
		int baseCount=2;
		if(isDeviceRotated){
			baseCount=3;
		}
		int barCountNum=0;
		int drawElementCount=0;;
		
		// The first line's clef takes 25% of the scaled display width; later lines use 18%.
		int clefInitWidth=(int)(DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidthDividedByRate()*0.25f);
		KindOfClef kindOfClef=currentKindOfClef;
		List<UIforBasicMusicScoreElementABS> copyUIElementList=new ArrayList<UIforBasicMusicScoreElementABS>();
		List<DrawStaffOnLayout> drawStaffLayoutList=new ArrayList<DrawStaffOnLayout>();
		DrawStaffOnLayout drawStaffLayout=new DrawStaffOnLayout(kindOfClef);
		DrawClef drawClef=new DrawClef(new Clef(kindOfClef),clefInitWidth );
		drawStaffLayout.addUIElement(drawClef);
		DrawKeySignature drawKeySignature=null;
		// The first key signature is repeated at the start of every later line, so
		// getDrawElementsAndSetWeightValue must have run first. Without a DrawKeySignature, later
		// lines get the default key.
		for (UIforBasicMusicScoreElementABS uif : uIforBasicMusicScoreElementABSList) {
			if (uif instanceof DrawKeySignature) {
				drawKeySignature=(DrawKeySignature)uif;
				break;
			}
		}
		for (int index = 0; index < uIforBasicMusicScoreElementABSList.size(); index++) {
			UIforBasicMusicScoreElementABS uIforBasicMusicScoreElementABS=uIforBasicMusicScoreElementABSList.get(index);
			// copyUIElementList is already empty here because every bar line flushes it, so
			// resetting it drops nothing.
			if (baseCount<=barCountNum) {
				drawStaffLayoutList.add(drawStaffLayout);
				drawStaffLayout=getDrawStaffLayoutBeSetDrawClefAndKeySignature(kindOfClef, drawKeySignature);
				copyUIElementList=new ArrayList<UIforBasicMusicScoreElementABS>();
				barCountNum=0;
			}
			
				copyUIElementList.add(uIforBasicMusicScoreElementABS);
				
			if (uIforBasicMusicScoreElementABS instanceof DrawNotes || uIforBasicMusicScoreElementABS instanceof DrawRestView) {
				drawElementCount++;
				
			}
			
			if (uIforBasicMusicScoreElementABS instanceof DrawBarView) {
				barCountNum++;
				// A crowded bar closes its line at once, even if it is the first bar; e.g. eight
				// eighth notes end the line.
				if (drawElementCount  >= 8) {
					drawStaffLayout.addAllUIElement(copyUIElementList);
					copyUIElementList=new ArrayList<UIforBasicMusicScoreElementABS>();
					drawStaffLayoutList.add(drawStaffLayout);
					drawStaffLayout=getDrawStaffLayoutBeSetDrawClefAndKeySignature(kindOfClef, drawKeySignature);
					barCountNum=0;
					
				}else{
					
					drawStaffLayout.addAllUIElement(copyUIElementList);
					if (uIforBasicMusicScoreElementABSList.size()>0) {
						// The last line is added only when the list ends on a bar line; an element
						// list ending in a crowded bar was added above, so no line is added twice.
						if (index==uIforBasicMusicScoreElementABSList.size()-1) {
							drawStaffLayoutList.add(drawStaffLayout);
						}
					}
					copyUIElementList=new ArrayList<UIforBasicMusicScoreElementABS>();
				}
				drawElementCount=0;
			}
		}
		
		return drawStaffLayoutList;
		
	}
	
	/**
	 * Builds the start of every line after the first. Unlike the header, the key signature here
	 * always gets 10% of the scaled display width, even when it has no sharps or flats.
	 */
	public DrawStaffOnLayout getDrawStaffLayoutBeSetDrawClefAndKeySignature(KindOfClef kindOfClef, DrawKeySignature drawKeySignature){
		int clefInitWidth=(int)(DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidthDividedByRate()*0.18f);
		int keySignatureWidth=(int)(DefineStandardScoreValueFromDeviceWidthHeight.getDeviceDisplayWidthDividedByRate()*0.1f);
		DrawStaffOnLayout returnDrawStaffOnLayout=new DrawStaffOnLayout(kindOfClef);
		DrawClef drawClef=new DrawClef(new Clef(kindOfClef),clefInitWidth );
		returnDrawStaffOnLayout.addUIElement(drawClef);
		// The default key is used when drawKeySignature is null.
		KeySignature keySignature=drawKeySignature==null ? new KeySignature(0, 0) : drawKeySignature.getKeySignature();
		DrawKeySignature newDrawKeySignature=new DrawKeySignature(keySignature, kindOfClef, keySignatureWidth);
		
		returnDrawStaffOnLayout.addUIElement(newDrawKeySignature);
		return returnDrawStaffOnLayout;
	}
	
	public int getColorValueFromGenre(){
		return genreColor;
	}
	
	public ColorFilter getGenreColorFilter(){
		return genreColorFilter;
	}
	
	
}
