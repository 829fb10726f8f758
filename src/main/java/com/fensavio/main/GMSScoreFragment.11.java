package com.fensavio.main;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.utils.Utils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class GMSScoreFragment extends GMSFragment{

	private boolean isHorizontalMusicScoreMode = true;

	/**
	 * Dispatches on the mode fixed at construction, then on msg.what; one instance serves one kind
	 * of request, so reusing a handler with another mode changes the meaning of every message it
	 * receives.
	 */
	private static class EditHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep the fragment alive after it is gone; every
		 * get() here dereferences without a null check.
		 */
		private final WeakReference<GMSScoreFragment> scoreFragment; 
		private int mode;
		
		private EditHandler(GMSScoreFragment scoreFragment, int mode) {
			this.scoreFragment = new WeakReference<GMSScoreFragment>(scoreFragment);
			this.mode = mode;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (mode) {
				case 0:
					if(scoreFragment.get().isHorizontalMusicScoreMode){
						// Leaves an eighth of the screen width before the target x, e.g. a 1080 px
						// screen scrolls to msg.what minus 135.
						scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(msg.what - scoreFragment.get().SCREEN_WIDTH/8, 0);
					}else{
						scoreFragment.get().verticalModeMusicScoreScorllView.smoothScrollTo(0, msg.what);
					}
					break;
				case 1:
					switch (msg.what) {
						case 1:
							scoreFragment.get().moveToLeftSelectedElements();
							break;
						case 2:
							scoreFragment.get().moveToRightSelectedElements();
							break;
						case 3:
							scoreFragment.get().subSixteenth();
							break;
					}
					break;
				case 2:
					switch (msg.what) {
						case 1:
							// Pages right by a quarter of the screen width from the current scroll
							// position, e.g. 270 px on a 1080 px screen.
							scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(scoreFragment.get().musicScoreHorizontalView.getScrollX()+scoreFragment.get().SCREEN_WIDTH/4, 0);
							break;
						case 2:
							scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(scoreFragment.get().musicScoreHorizontalView.getScrollX()-scoreFragment.get().SCREEN_WIDTH/4, 0);
							break;
					}
					break;
				case 3:
					if(scoreFragment.get().isSelectedElement()){
						// Only the first selected element decides where the view centres.
						MusicalDrawUIElementABS eL =  scoreFragment.get().selectedElementList.get(0);
						if(eL != null && eL.getParentOneMeasureView() != null){
							switch (msg.what) {
								case 0:
									// Converts the element's x inside its measure to score x, then
									// subtracts half the screen width so the element lands in the
									// middle.
									int scroolPosition = (int) (eL.getStart_x() + eL.getParentOneMeasureView().getX()) - scoreFragment.get().SCREEN_WIDTH/2;
									scoreFragment.get().musicScoreHorizontalView.smoothScrollTo(scroolPosition, 0);
									break;
								default:
									break;
							}
						}
					}
					break;
				case 4: // setChangeMusicScore
					scoreFragment.get().setChangeMusicScoreViewMode();
					break;
				case 5: // Play processing
					try {
						// Here msg.what is an index into currentPlayElementList, not a time; an
						// out-of-range index is caught below.
						MusicalDrawUIElementABS playElement = scoreFragment.get().currentPlayElementList.get(msg.what);
						float line_y = ((ViewGroup)playElement.getParentOneMeasureView().getParent()).getY();
						float y = scoreFragment.get().minYElement + line_y;
						if(!scoreFragment.get().isHorizontalMusicScoreMode){
							scoreFragment.get().previousVerticalScollMPlayBarY = -1;
							// The vertical scroll target moves only on even score lines, so the
							// view scrolls once per pair of lines.
							if(playElement.getParentOneMeasureView().getScoreLineIndex() % 2 == 0) scoreFragment.get().verticalScollMPlayBarY = line_y;
							scoreFragment.get().mPlayBar.setY(y);
						}
						
						float x = (playElement.getStart_x() + playElement.getParentOneMeasureView().getX());
						scoreFragment.get().mPlayBar.setWidth(playElement.getWidth());
						scoreFragment.get().mPlayBar.setX(x);
						if(scoreFragment.get().isHorizontalMusicScoreMode){
							scoreFragment.get().musicScoreHorizontalView.smoothScrollTo((int) (x-scoreFragment.get().SCREEN_WIDTH/2), 0);
						}else{
							scoreFragment.get().verticalModeMusicScoreScorllView.smoothScrollTo(0, (int)scoreFragment.get().verticalScollMPlayBarY);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 6: // selected chord text color
					if(msg.what == 3){
						float x = msg.arg1;
						float y = msg.arg2;
						scoreFragment.get().setSelectedColorToSelectedChordText(x, y);
					}
					break;
				case 7: // undo, redo
					boolean isContinue = true;
					switch (msg.what) {
						case 0: //undo
							// Index 1 is the lowest undo state; below it nothing happens and the
							// synth is not touched.
							if(scoreFragment.get().undoRedoSelectedIndex <= 1){
								return;
							}
							scoreFragment.get().undoRedoSelectedIndex--;
							isContinue = scoreFragment.get().executeUndoRedo();
							break;
						case 1: //redo
							// Redo stops once the index reaches the list size.
							if(scoreFragment.get().undoRedoSelectedIndex >= scoreFragment.get().undoRedoList.size()){
								return;
							}
							scoreFragment.get().undoRedoSelectedIndex++;
							isContinue = scoreFragment.get().executeUndoRedo();
							break;
						default:
							break;
					}
					if(SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH){
						// A false result from executeUndoRedo reloads the soft synth instead of
						// just refreshing its MIDI.
						if(isContinue == true){
							scoreFragment.get().gmsActivity.setSynthGetMidi();
						}else{
							scoreFragment.get().gmsActivity.new SoftSynthLoadingTask(1).execute();
						}
					}
					break;
			}
		}
	}

	private static class PlayBarHandler extends Handler {
		private final WeakReference<GMSScoreFragment> scoreFragment; 
		private int mode;
		
		private PlayBarHandler(GMSScoreFragment scoreFragment, int mode) {
			this.scoreFragment = new WeakReference<GMSScoreFragment>(scoreFragment);
			this.mode = mode;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Negative values are control signals; -1 hides the play bar and -2 resets
			// moveStopValue.
			if(msg.what == -1){
				scoreFragment.get().setToInvisiblePlayBar();
			}else if(msg.what == -2){
				scoreFragment.get().moveStopValue = -1;
			}else{
				try {
					if(mode == 0){
						if(scoreFragment.get().isPlayingSong()){
							// msg.what carries milliseconds here, e.g. 125000 shows " 02:05".
							final int currentTime = msg.what/1000;
							final String time = String.format(" %02d:%02d", (currentTime/60), (currentTime%60));
							scoreFragment.get().gmsActivity.currentPlayTimeTextView.setText(time);
							
							scoreFragment.get().setToMovePlayBarInPlayCurrentPosition(msg.what);
							scoreFragment.get().gmsActivity.playSeekbar.setProgress(msg.what);
						}
					}else{
						// Mode 1 only moves the bar, leaving the time text and seek bar untouched.
						if(mode == 1 && scoreFragment.get().isPlayingSongForSfSynth()) scoreFragment.get().setToMovePlayBarInPlayCurrentPosition(msg.what);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.sendCrashToFabric("playBarHandler error:"+e.getMessage());
				}
			}
		}
	}

	private CustomHorizontalScrollView musicScoreHorizontalView;
	private ScrollView verticalModeMusicScoreScorllView;

	private TextView mPlayBar;
	private float previousVerticalScollMPlayBarY = -1;
	private float verticalScollMPlayBarY;

	/**
	 * Starts high so any real element position found later is smaller.
	 */
	private int minYElement = 99999;
	private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<MusicalDrawUIElementABS>();
	private List<MusicalDrawUIElementABS> currentPlayElementList;
	private int moveStopValue;

}
