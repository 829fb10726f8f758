/*
 * Hosts staff views and a play-bar child view, drawing a translucent highlight behind a touched
 * element and, once two or more staffs are added, vertical lines joining the staffs at the first
 * staff's start and end x. addView collects DrawStaffOnLayout children, and the first staff
 * supplies the playable elements and the x bounds. Playback needs this order: setPlayUIelement
 * gathers notes and rests, setPlayBarTickXAndPlayDurationToPlayUIElementList sizes each one by
 * tempo, and setPlayBarAutoIndex moves the bar to an element. Every change to the bar and each
 * redraw is posted to playHandler as a numbered message: 1 redraw, 2 animate, 3 show, 4 hide, 5
 * size, 6 reset.
 */
package com.fensavio.musicscore.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.Note;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.musicscore.ui.DefineStandardScoreValueFromDeviceWidthHeight;
import com.fensavio.musicscore.ui.DrawBarView;
import com.fensavio.musicscore.ui.DrawNotes;
import com.fensavio.musicscore.ui.DrawRestView;
import com.fensavio.musicscore.ui.DrawStaffOnLayout;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DrawStaffAndUIElementsInLinearLayout extends RelativeLayout {

	private Paint paint;
	/**
	 * Holds only DrawStaffOnLayout children, in the order they were added; index 0 is the source
	 * for play elements, the outer bar-line positions and the reset x.
	 */
	private List<DrawStaffOnLayout> drawStaffTrackList;
	/**
	 * These front and rear values are filled in by addView from staff 0 once more than one staff
	 * exists, and dispatchDraw reads the x and start-y values to draw the outer bar lines.
	 */
	private float frontDrawStaffTrackX;
	private float frontStartOfDrawStaffTrackY;
	private float frontEndOfDrawStaffTrackY;
	private float rearDrawStaffTrackX;
	private float rearStartOfDrawStaffTrackY;
	private float rearEndOfDrawStaffTrackY;
	private Handler playHandler;
	private HashMap<NoteAndRestDuration, Integer> noteDurationRatioMap;

	/**
	 * Holds the spacing between two staff lines; it sets the width of the touch highlight.
	 */
	private float barLength;

	/**
	 * Duration in ms of the current element; after the last element, the bar stays visible this
	 * long before it is hidden.
	 */
	private int playDurationTime;
	/**
	 * The start and end x of the play bar's next translate animation.
	 */
	private float previousPlayUIXPosition;
	private float currentPlayUIXPosition;
	private float xValueForwillMoveAsPlaySoundDuration; // for moving PlayX value
	private float originalXvalueForWillMoveAsPlaySoundDuration; // when xValueForwillMoveAsPlaySoundDuration is equals to currentPlayUIXPosition, this value will add xValueForwillMoveAsPlaySoundDuration : beat
	private boolean isPlaying;
	
	private View playBarView;
	private UIforBasicMusicScoreElementABS currentPlayUIElement;
	private List<UIforBasicMusicScoreElementABS> playUIElementList;
	/**
	 * When true, dispatchDraw draws the highlight at touchedXposition.
	 */
	private boolean isUserTouchedElementOnStaff = false;
	private float touchedXposition;
	private float barPlaySoundYPosition;
	
	private float noteHeadWidth;
	/**
	 * Index into playUIElementList of the element being played; the tick setup resets it to 0.
	 */
	private int playBarAutoIndex = 0; 
	
	public DrawStaffAndUIElementsInLinearLayout(Context context) {
		super(context);
		// ViewGroups skip their own drawing by default, and this turns it back on.
		setWillNotDraw(false);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		
		drawStaffTrackList = new ArrayList<DrawStaffOnLayout>();
		noteDurationRatioMap = new HashMap<NoteAndRestDuration, Integer>();
		
		setDurationMap();
		barLength = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
		noteHeadWidth = DefineStandardScoreValueFromDeviceWidthHeight.getNoteHeadWidth();
		
		
		// The no-argument Handler binds to the Looper of the thread that builds this view, so the
		// constructor has to run on the UI thread for these view changes to be allowed.
		playHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					 invalidate();
					break;
				case 2:
					
					// Moves in absolute pixels from the previous to the current element's x, with
					// y fixed at noteHeadWidth so the bar's top lines up with the highlight's top.
					TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, previousPlayUIXPosition,
							TranslateAnimation.ABSOLUTE, currentPlayUIXPosition, TranslateAnimation.ABSOLUTE, noteHeadWidth,
							TranslateAnimation.ABSOLUTE, noteHeadWidth);
					translateAnimation.setInterpolator(new LinearOutSlowInInterpolator());
					
					translateAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							playHandler.sendEmptyMessage(3);
							// On the last element the bar is hidden after that element's duration,
							// for example with 5 elements at index 4, 4 <= 4 holds. Otherwise the
							// current x is kept as the starting x of the next move.
							if(playUIElementList.size()-1 <= playBarAutoIndex){
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											Thread.sleep(playDurationTime);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										playHandler.sendEmptyMessage(4);
									}
								}).start();
							}else{
								previousPlayUIXPosition = currentPlayUIXPosition;
							}
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {}
					});
					// The view's layout position never changes, so fill-after keeps the bar drawn
					// at the end x once the 100 ms slide finishes.
					translateAnimation.setFillAfter(true);
					translateAnimation.setDuration(100);
					playBarView.startAnimation(translateAnimation);
					break;
				case 3:
					playBarView.setBackgroundColor(getResources().getColor(R.color.playbar));
					break;
				case 4:
					playBarView.setBackgroundColor(getResources().getColor(R.color.playbar_invisible));
					invalidate();
					break;
				case 5:
					// One note head wide, and as tall as the view minus one note head at the top
					// and one at the bottom, the same span the highlight covers.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)noteHeadWidth, (int)(getHeight()-(noteHeadWidth*2)));
					playBarView.setLayoutParams(lp);
					break;
				case 6:
					playBarView.setBackgroundColor(getResources().getColor(R.color.playbar_invisible));
					// The next animation starts from staff 0's start x, which fails if no staff
					// has been added.
					previousPlayUIXPosition = drawStaffTrackList.get(0).getStaffStartXvalue();
					break;
				default:
					break;
				}
			}
			
		};
		playBarView = new View(getContext());
		playBarView.setBackgroundColor(getResources().getColor(R.color.playbar_invisible));
		addView(playBarView);
	}
	
	public void setInitAndHidePlayBar(){
		playHandler.sendEmptyMessage(6);
	}

	public void setInitPlaySoundBarHide() {
		isUserTouchedElementOnStaff = false;
		touchedXposition = 0;
		playHandler.sendEmptyMessage(4);
	}
	
	/**
	 * Searches the staffs in order. The first match places the highlight at its absolute start x
	 * and asks for a redraw, while no match clears the highlight without a redraw.
	 */
	public UIforBasicMusicScoreElementABS getFocusPlaySoundBarWhenTouchTheStaff(BasicMusicScoreElementIF ele) {
		UIforBasicMusicScoreElementABS ui = null;
		for ( DrawStaffOnLayout drawStaffUI : drawStaffTrackList) {
			ui = drawStaffUI.getUIElementEqualsElement(ele);
			if (ui != null) {
				isUserTouchedElementOnStaff = true;
				touchedXposition = ui.getAbSoluteStartXPosition();
				playHandler.sendEmptyMessage(1);
				return ui;
			}
		}
		isUserTouchedElementOnStaff = false;
		touchedXposition = 0;
		return ui;
	}
	
	public DrawBarView getDrawBarViewFromTouchOnStaffPosition(float touchedXposition, float touchedYposition){
		DrawBarView dbView = null;
		// The loop breaks after its first pass, so only staff 0 is asked; the result is null when
		// there are no staffs.
		for(int i = 0 ; i < drawStaffTrackList.size(); i++){
			DrawStaffOnLayout ds = drawStaffTrackList.get(i);
			dbView = ds.getDrawBarViewFromTouchArea(touchedXposition, touchedYposition);
			break;
		}
		return dbView;
	}
	
	public UIforBasicMusicScoreElementABS getUIElementFromTouchTheStaffPosition(float touchedXposition, float touchedYposition){
		for(int staffIndex = 0 ; staffIndex < drawStaffTrackList.size(); staffIndex++)
		{
			DrawStaffOnLayout ds = drawStaffTrackList.get(staffIndex);
			UIforBasicMusicScoreElementABS ui = null;
			// For staff k > 0, y is made staff-local by subtracting the heights of the earlier
			// staffs: with heights 200 and 180, a touch at y=450 on staff 2 is tested at 70. Staff
			// 0 is tested only for touches at or above its bottom.
			if(staffIndex > 0)
			{
				float calculatedExpectedPlayBarYposition = 0;
				for(int i = 0 ; i < staffIndex; i++)
				{
					calculatedExpectedPlayBarYposition += drawStaffTrackList.get(i).getHeight();
				}
				ui = ds.getUIElementFromTouchArea(touchedXposition, touchedYposition - calculatedExpectedPlayBarYposition);
				if(ui != null){
					return ui;
				}
			}
			else if(touchedYposition <= ds.getBottom())
			{
				ui = ds.getUIElementFromTouchArea(touchedXposition, touchedYposition);
				if(ui != null){
					return ui;
				}
			}
		}
		return null;
	}

	public DrawStaffOnLayout getDrawStaffOnLayoutAtIndex(int index){
		// Returns null only for an empty list; an out-of-range index still throws.
		if(drawStaffTrackList == null || drawStaffTrackList.size() < 1){
			return null;
		}
		return  drawStaffTrackList.get(index);
	}
	
	/**
	 * Tests staff 0 only and, unlike the element-based overload, posts no redraw itself.
	 */
	public UIforBasicMusicScoreElementABS getFocusPlaySoundBarWhenTouchTheStaff(float touchedXposition, float touchedYposition){
		DrawStaffOnLayout ds = drawStaffTrackList.get(0);
		UIforBasicMusicScoreElementABS ui = null;
		if(touchedYposition > ds.getBottom()){
			isUserTouchedElementOnStaff = false;
			this.touchedXposition = 0;
			return null;
		}
		ui = ds.getUIElementFromTouchArea(touchedXposition, touchedYposition);
		if(ui == null){
			isUserTouchedElementOnStaff = false;
			this.touchedXposition = 0;
			return null;
		}else{
			isUserTouchedElementOnStaff = true;
			this.touchedXposition = ui.getAbSoluteStartXPosition();
		}
		return ui;
	}
	
	/**
	 * Lengths counted in sixty-fourth notes; a dot adds half, so a quarter is 16 and a dotted
	 * quarter is 24.
	 */
	private void setDurationMap() {
		noteDurationRatioMap.put(NoteAndRestDuration.WHOLE, 64);
		noteDurationRatioMap.put(NoteAndRestDuration.HALF_DOT, 48);
		noteDurationRatioMap.put(NoteAndRestDuration.HALF, 32);
		noteDurationRatioMap.put(NoteAndRestDuration.QUARTER_DOT, 24);
		noteDurationRatioMap.put(NoteAndRestDuration.QUARTER, 16);
		noteDurationRatioMap.put(NoteAndRestDuration.EIGHT_DOT, 12);
		noteDurationRatioMap.put(NoteAndRestDuration.EIGHTH, 8);
		noteDurationRatioMap.put(NoteAndRestDuration.SIXTEENTH_DOT, 6);
		noteDurationRatioMap.put(NoteAndRestDuration.SIXTEENTH, 4);
		noteDurationRatioMap.put(NoteAndRestDuration.THIRTY_SECOND_DOT, 3);
		noteDurationRatioMap.put(NoteAndRestDuration.THIRTY_SECOND, 2);
		noteDurationRatioMap.put(NoteAndRestDuration.SIXTY_FOURTH, 1);
	}

	public int getDrawStaffTrackListSize(){
		return drawStaffTrackList.size();
	}
	
	public void setBarPlaySoundYPosition(float barPlaySoundYPosition) {
		this.barPlaySoundYPosition = barPlaySoundYPosition;
	}
	
	/**
	 * Matches by identity and returns -1 when the element is absent; the list must already be
	 * built.
	 */
	public int getPlayBarUIIndex(UIforBasicMusicScoreElementABS ui){
		for(int i = 0 ; i < playUIElementList.size(); i ++ ){
			if(ui == playUIElementList.get(i)){
				return i;
			}
		}
		return -1;
	}
	
	public void setPlayUIelement() {
		// Built only once, so later calls keep the first result. It holds only the notes and rests
		// of staff 0, in that staff's order.
		if (playUIElementList == null) {
			playUIElementList = new ArrayList<UIforBasicMusicScoreElementABS>();
			DrawStaffOnLayout ds = drawStaffTrackList.get(0);
			List<UIforBasicMusicScoreElementABS> dsList = ds.getUiForBasicList();
			for (UIforBasicMusicScoreElementABS ui : dsList) {
				if (ui instanceof DrawNotes || ui instanceof DrawRestView) {
					playUIElementList.add(ui);
				}
			}
		}
	}

	// Stores each element's play duration in ms and the play bar's x advance per ms
	public void setPlayBarTickXAndPlayDurationToPlayUIElementList(int bpm) {
		playBarAutoIndex = 0;
		for (UIforBasicMusicScoreElementABS ui : playUIElementList) {
			int durationTime = Utils.getMillisecondDurationFromNoteAndRestDurationAndTempo(bpm, ui.getNoteAndRestDuration());
			
			if(ui instanceof DrawNotes){
				DrawNotes dn = (DrawNotes)ui;
				Notes notes = dn.getNotes();
				Note n = notes.getNoteAt(0);
				// Durations held in the first note's over-double-dot list are added on, so a 500
				// ms quarter with one 125 ms extra plays for 625 ms.
				if(n.getOverDoubleDotNoteAndDurationList() != null && n.getOverDoubleDotNoteAndDurationList().size() > 0){
					for(NoteAndRestDuration nd : n.getOverDoubleDotNoteAndDurationList()){
						int subDuration = Utils.getMillisecondDurationFromNoteAndRestDurationAndTempo(bpm, nd);
						durationTime = durationTime + subDuration;
					}
				}
			}
			
			ui.setPlayBarDurationTime(durationTime);
			// Pixels advanced per ms: a view 120 px wide with its margin over 500 ms gives 0.24.
			// This is float division, so a duration of 0 gives infinity instead of throwing.
			float playTickWidthX = ui.getSumWidthAndRightMarginOfView() / durationTime;
			ui.setPlayBarTickX(playTickWidthX);
		}
	}
	
	public void setValuesForplaySong(int i){
		// The index must be in range, or get throws.
		currentPlayUIElement = playUIElementList.get(i);
		currentPlayUIXPosition = currentPlayUIElement.getAbSoluteStartXPosition();
		xValueForwillMoveAsPlaySoundDuration= currentPlayUIElement.getPlayBarTickX();
		 // for save
		originalXvalueForWillMoveAsPlaySoundDuration = xValueForwillMoveAsPlaySoundDuration;
		xValueForwillMoveAsPlaySoundDuration = currentPlayUIXPosition;
		playDurationTime =  currentPlayUIElement.getPlayBarDurationTime();
		// Message 2 animates the bar from the previous x to this element's x.
		playHandler.sendEmptyMessage(2);
	}

	public void setPlayBarAutoIndex(int playBarAutoIndex) {
		// An index at or past the list size is ignored, leaving the bar where it is.
		if(playBarAutoIndex < playUIElementList.size()){
			this.playBarAutoIndex = playBarAutoIndex;
			setValuesForplaySong(playBarAutoIndex);
		}
	}

	public void playBarDrawForPlayingSound() {
		if(playBarAutoIndex < playUIElementList.size()){
			isPlaying = true;
			// Each call advances the moving x by one saved tick and asks for a redraw.
			xValueForwillMoveAsPlaySoundDuration = xValueForwillMoveAsPlaySoundDuration+originalXvalueForWillMoveAsPlaySoundDuration;
			playHandler.sendEmptyMessage(1);
		}
	}

	public List<UIforBasicMusicScoreElementABS> getPlayUIElementList() {
		return playUIElementList;
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// The play-bar view added in the constructor also passes through here, but only staff
		// views enter the list.
		if (child instanceof DrawStaffOnLayout) {
			drawStaffTrackList.add((DrawStaffOnLayout) child);
		}
		// The outer bar-line positions are taken only once two staffs exist, and all of them come
		// from staff 0.
		if (drawStaffTrackList.size() > 1) {
			frontDrawStaffTrackX = drawStaffTrackList.get(0).getStaffStartXvalue();
			frontStartOfDrawStaffTrackY = drawStaffTrackList.get(0).getStaffStartYvalue();
			frontEndOfDrawStaffTrackY = getBottom();
			rearDrawStaffTrackX = drawStaffTrackList.get(0).getEndOfStaffXvalue();
			rearStartOfDrawStaffTrackY = drawStaffTrackList.get(0).getStaffStartYvalue();
			rearEndOfDrawStaffTrackY = getBottom();
		}
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
		// A height of zero or less means the bar has not been sized yet, so message 5 gives it its
		// size.
		if(playBarView.getHeight() <= 0){
			playHandler.sendEmptyMessage(5);
		}
	}
	
	public UIforBasicMusicScoreElementABS getCurrentPlayUIElement() {
		return currentPlayUIElement;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float viewHeight = getHeight();
		
		// Drawn before the children so it sits behind the staffs. The stroke is two line-spacings
		// wide, centered half a spacing right of the element's start, with alpha 121 of 255.
		if(isUserTouchedElementOnStaff){
			float originalStrokeWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(barLength*2);
			paint.setColor(Color.argb(121, 255, 64, 129));
			canvas.drawLine(touchedXposition+(barLength/2), noteHeadWidth, touchedXposition+(barLength/2), viewHeight-noteHeadWidth, paint);
			paint.setStrokeWidth(originalStrokeWidth);
		}
		
		super.dispatchDraw(canvas);
		
		if(isPlaying){
		}
		
		paint.setColor(Color.BLACK);
		// main bar line
		if (drawStaffTrackList.size() > 1) {
			float noteHeadWidth = DefineStandardScoreValueFromDeviceWidthHeight.getNoteHeadWidth();
			float barLineMargin = 0;
			float spanValueLineAndLine = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
			paint.setStrokeWidth(noteHeadWidth * 0.15f);
			canvas.drawLine(frontDrawStaffTrackX-barLineMargin, frontStartOfDrawStaffTrackY, frontDrawStaffTrackX-barLineMargin, viewHeight -
					spanValueLineAndLine, paint);
			canvas.drawLine(rearDrawStaffTrackX+barLineMargin, rearStartOfDrawStaffTrackY, rearDrawStaffTrackX+barLineMargin, viewHeight -
					spanValueLineAndLine, paint);
			paint.setStrokeWidth(noteHeadWidth * 0.06f);
		}
	}

}
