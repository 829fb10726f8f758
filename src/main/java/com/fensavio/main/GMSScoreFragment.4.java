package com.fensavio.main;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.record.PitchAndDuration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * GMS Score Fragment
 *
 */
public class GMSScoreFragment extends GMSFragment {

	private TextView mPlayBar;
	private TextView mPlaybarTvHorizontalMode;
	private TextView mPlaybarTvVerticalMode;

	private int currentZoomValue = 15;

	private boolean isHorizontalMusicScoreMode = true;

	private String[] currentGenreChords;

	private int numOfVerticalMeasure = 2;

	private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<>();
	private List<OneMeasureView> currentHorizontalMeasureViewList;

	private int minYElement = 99999;
	private int maxYElement = 0;

	private Map<EditText, TextView> editTextTextViewMap = new HashMap<>();


	public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;


	private InputMethodManager imm;

	/**
	 * Clears the selection first, and refills it from the activity's flags only in horizontal
	 * mode, so in vertical mode the list stays empty.
	 */
	private void resetSelectedElement(){
		if(selectedElementList != null)selectedElementList.clear();
			if(isHorizontalMusicScoreMode){
				for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
					final MusicalDrawUIElementABS element = gmsActivity.musicScoreElementList.get(i);
					if(element.isSelected()){
						selectedElementList.add(element);
					}
				}
			}
	}

	private void setLyricsToHVmode(){
		// The recorded arrays must be non-empty and parallel (pitches, durations and annexes the
		// same length); otherwise the score cannot be mapped, so the user is told and the screen
		// closes.
		if(gmsActivity.pitches != null && gmsActivity.pitches.length >0 &&
				gmsActivity.pitches.length == gmsActivity.durations.length && gmsActivity.pitches.length == gmsActivity.annexes.length){
			int noteindex = 0;
			for (int i = 0; i < gmsActivity.musicScoreElementList.size(); i++) {
				final MusicalDrawUIElementABS element = gmsActivity.musicScoreElementList.get(i);
				// only notes with tie type 0 or 1 take the next recorded pitch
				if((element.getTieType() == 0 || element.getTieType() == 1)
						&& element.getType() == Type.note){

					if(noteindex < gmsActivity.pitches.length){
						PitchAndDuration data = new PitchAndDuration(gmsActivity.pitches[noteindex]
								,gmsActivity.durations[noteindex]
								,gmsActivity.annexes[noteindex]);

						element.setPitchAndDurationAnnexLyrics(data);
						// Lyrics may be shorter than the pitches; notes past its end keep no
						// lyric.
						if(gmsActivity.lyrics != null && noteindex < gmsActivity.lyrics.length ) {
							data.setLyrics(gmsActivity.lyrics[noteindex]);
						}
						noteindex++;
					}

				}else if(element.getType() == Type.rest){
					// A run of consecutive rests shares one recorded entry, which is attached to
					// the first rest of the run. The rests' play durations are subtracted until
					// the entry is used up. For example, an entry of 8 over rests of 4 and 4 gives
					// 8-4=4 and then 4-4=0, so the loop stops on the second rest.
					int restindex = i;

					int remainduration =0;
					while(i< gmsActivity.musicScoreElementList.size()){
						final MusicalDrawUIElementABS nextelement = gmsActivity.musicScoreElementList.get(i);
						if(nextelement.getType() != Type.rest){
							break;
						}
						// A new entry is taken only when the previous one is fully consumed.
						if(noteindex < gmsActivity.pitches.length && remainduration == 0){
							remainduration = gmsActivity.durations[noteindex];
							PitchAndDuration data = new PitchAndDuration(gmsActivity.pitches[noteindex]
									,remainduration
									,gmsActivity.annexes[noteindex]);

							element.setPitchAndDurationAnnexLyrics(data);
							noteindex++;
						}

						remainduration = remainduration - nextelement.getPlayDuration();
						if(remainduration <= 0){
							break;
						}

						restindex = i;
						i++;
					}
					// If the run reached the end of the list, i is stepped back to the last rest
					// so the outer loop's increment ends the scan.
					if(i >= gmsActivity.musicScoreElementList.size()){
						i = restindex;
					}

				}
			}
		}else{
			Toast.makeText(gmsActivity, getString(R.string.faild_to_read_musicscore_data), 1).show();
			finish();
		}
	}


	private List<OneMeasureView> getMeasureViews(boolean isHorizontal) {
		// The play bar's vertical extent is recomputed for every rebuild.
		minYElement = 9999;
		maxYElement = 0;
		final List<OneMeasureView> measureViews = new ArrayList<>();
		int barNumber = 1;
		for (int j = 0; j < measuresOfDrawMusicScoreElements.size(); j++) {
			final List<MusicalDrawUIElementABS> musicscoreDraw = measuresOfDrawMusicScoreElements.get(j);
			// Each measure is expected to hold at least one element; its last element gives the
			// measure width and decides whether it ends with a bar.
			final MusicalDrawUIElementABS lastelement = musicscoreDraw.get(musicscoreDraw.size()-1);

			final OneMeasureView musicScoreViewVertical = new OneMeasureView(gmsActivity, j);
			if(isHorizontal )lyricTextSize = getWidthByIphone4Inch(18);
			else lyricTextSize = getWidthByIphone4Inch(14);

			musicScoreViewVertical.setMusicScoreDatas(musicscoreDraw);
			
			if (lastelement.getType() == Type.bar) {
				// In vertical mode, every numOfVerticalMeasure-th bar ends its row, so its staff
				// end is aligned with its bar line.
				if(!isHorizontal && barNumber%numOfVerticalMeasure ==0){
					musicScoreViewVertical.setMakeSameXStaffEndXandEndBarX();	
				}
				
				if (currentGenreChords != null &&  gmsActivity.CURRENT_SELECTED_GENRE != GenreEnum.MELODY) {
					musicScoreViewVertical.
					setChord(currentGenreChords[barNumber-1]);
				}
				musicScoreViewVertical.setBarIndex(barNumber++);
			}

			// 15 / currentZoomValue is integer division: a zoom of 15 gives 1, and any zoom above
			// 15 gives 0, which drops the staff term.
			int height = (SCREEN_HEIGHT / 2)
					+ this.staffSpace
					* 5
					* (15 / currentZoomValue);

			if(!isHorizontal){
				height = this.staffSpace	* 20	;
			}

			final LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
					lastelement.getEnd_x_with_space(), height);

			musicScoreViewVertical.setLayoutParams(vlp);
			measureViews.add(musicScoreViewVertical);
		}


		currentHorizontalMeasureViewList = measureViews;

		mPlaybarTvHorizontalMode.setBackground(getRadiusDrawable(10,"#32EC0080"));
		mPlaybarTvHorizontalMode.setY(minYElement);
		// The staffSpace is added so the bar also covers the lowest element. For example, with min
		// 100, max 300 and a space of 10, the height is 210.
		mPlaybarTvHorizontalMode.setHeight(maxYElement - minYElement + staffSpace);

		mPlaybarTvVerticalMode.setBackground(getRadiusDrawable(10,"#32EC0080"));
		mPlaybarTvVerticalMode.setY(minYElement);
		mPlaybarTvVerticalMode.setHeight(maxYElement - minYElement + staffSpace);


		if(isHorizontal)mPlayBar = mPlaybarTvHorizontalMode;
		else mPlayBar = mPlaybarTvVerticalMode;

		// The play bar stays hidden until playback shows it.
		mPlayBar.setVisibility(View.INVISIBLE);

		return measureViews;
	}

	public void hideSoftKeyboard(){
		if(previousEdittext != null) {		
			imm.hideSoftInputFromWindow(previousEdittext.getWindowToken(), 0);
			previousEdittext.setVisibility(View.INVISIBLE);
			TextView tv = editTextTextViewMap.get(previousEdittext);
			if(tv != null){
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void showSoftKeyboard(EditText edittext){
		// Only one lyric editor is open at a time: the previous one is hidden and its label is
		// shown again.
		if(previousEdittext != null && previousEdittext != edittext) {		
			previousEdittext.setVisibility(View.INVISIBLE);
			TextView tv = editTextTextViewMap.get(previousEdittext);
			if(tv != null){
				tv.setVisibility(View.VISIBLE);
			}
		}				
		
		edittext.requestFocus();
		imm.showSoftInput(edittext, 0);
	
		previousEdittext = edittext;
	}
	
	private EditText previousEdittext;

	private float lyricTextSize;

	private int staffSpace;

}
