package com.fensavio.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.NoteMarkDuration;
import com.fensavio.utils.Utils;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Score editor fragment that draws measures and rests, manages note selection and moves a play bar
 * in step with either a MediaPlayer or the soft synth.
 */
public class GMSScoreFragment extends GMSFragment{

	private View parentView;

	private List<OneMeasureView> currentHorizontalMeasureViewList;
	private List<MusicalDrawUIElementABS> currentPlayElementList;
	private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<MusicalDrawUIElementABS>();

	private TextView noteSelectTextView;
	private TextView chordSelectTextView;

	private Paint paint = new Paint();

	private Bitmap rest4Bitmap;
	private Bitmap rest8Bitmap;
	private Bitmap rest16Bitmap;
	private Bitmap rest32Bitmap;
	private Bitmap rest64Bitmap;

	private Bitmap restSelected4Bitmap;
	private Bitmap restSelected8Bitmap;
	private Bitmap restSelected16Bitmap;
	private Bitmap restSelected32Bitmap;
	private Bitmap restSelected64Bitmap;

	private boolean isHorizontalMusicScoreMode = true;
	private TextView mPlayBar;
	private boolean isScrolledByUserWhilePlayBack = false;
	private boolean isMetronomeSoundOn;

	private int tickTime, maxYElement, minYElement = 99999;

	private int playBarIndex;
	private int moveStopValue;
	private boolean isStartPlayAtTheFirst;

	private PlayBarHandler playBarHandler;
	private PlayBarHandler playBarHandlerForSfSynth;
	private EditHandler autoScrollingPlayingBarHandler;
	private EditHandler musicScoreVerticalModeHandler;

	private Thread currentPlayingThread;
	private boolean stopPlayingThread;


	private LinearLayout editGuidePannel;
	private MusicalDrawUIElementABS prevPlayElement;

	/**
	 * Every call empties the panel, so callers get a cleared container to refill.
	 */
	private LinearLayout getEditPannel(){
		LinearLayout editPannel = (LinearLayout) this.parentView.findViewById(R.id.edit_button_pannel);
		editPannel.removeAllViews();
		return editPannel;
	}

	/**
	 * Like addSelectedElement but puts the element at the head of the list; an element already
	 * selected keeps its place while its offsets are still updated.
	 */
	private void addAtFirstSelectedElement(MusicalDrawUIElementABS elementABS, float requestX, float requestY) {
		if (selectedElementList != null) {
			elementABS.setSelected(true);
			// The selected start stores the element position plus the touch offset given by the
			// caller.
			elementABS.setSelectedStartX(elementABS.getStart_x() + requestX);
			elementABS.setSelectedStartY(elementABS.getStart_y() + requestY);
			if (!selectedElementList.contains(elementABS)) {
				Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_slct_note");
				selectedElementList.add(0, elementABS);
			}
			editGuidePannel.setVisibility(View.INVISIBLE);
		}
	}

	private void addSelectedElement(MusicalDrawUIElementABS elementABS, float requestX, float requestY) {
		if (selectedElementList != null) {
			elementABS.setSelected(true);
			elementABS.setSelectedStartX(elementABS.getStart_x() + requestX);
			elementABS.setSelectedStartY(elementABS.getStart_y() + requestY);
			
			if (!selectedElementList.contains(elementABS)) {
				Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_slct_note");
				selectedElementList.add(elementABS);
			}
			editGuidePannel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Tracks the vertical extent of drawn elements; minYElement starts at 99999 so the first y
	 * always replaces it.
	 */
	private void setMinMaxYElement(int y) {
		if (minYElement > y)
			minYElement = y;

		if (maxYElement < y)
			maxYElement = y;
	}

	private void setRestBitMapByDuration(boolean isElementSelected,
			 int duration, Canvas canvas, int scale_x, int scale_y, int width,
			int tempHeight) {
		
		// Picks the rest image from the duration range, checking the longest range first; the
		// quarter range is bounded on both sides, so a duration above QUARTER_DOUBLE_DOT falls
		// through to the eighth branch, and one below SIXTY_FOURTH draws nothing.
		Bitmap srcRestBitmap = null;
		if (duration <= NoteMarkDuration.QUARTER_DOUBLE_DOT.getDuration()
				&& duration >= NoteMarkDuration.QUARTER.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected4Bitmap;
			} else {
				srcRestBitmap = rest4Bitmap;
			}

		} else if (duration >= NoteMarkDuration.EIGHTH.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected8Bitmap;
			} else {
				srcRestBitmap = rest8Bitmap;
			}
		} else if (duration >= NoteMarkDuration.SIXTEENTH.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected16Bitmap;
			} else {
				srcRestBitmap = rest16Bitmap;
			}

		} else if (duration >= NoteMarkDuration.THIRTY_SECOND.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected32Bitmap;
			} else {
				srcRestBitmap = rest32Bitmap;
			}
		} else if (duration >= NoteMarkDuration.SIXTY_FOURTH.getDuration()) {
			if (isElementSelected) {
				srcRestBitmap = restSelected64Bitmap;
			} else {
				srcRestBitmap = rest64Bitmap;
			}
		}

		// A failed scale or draw is logged and reported with its size, and the rest is skipped
		// rather than aborting the whole canvas draw.
		if (srcRestBitmap != null) {
			try {
				Bitmap resizeBitmap = Bitmap.createScaledBitmap(srcRestBitmap, width, tempHeight, true);
				canvas.drawBitmap(resizeBitmap, scale_x, scale_y, paint);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.sendCrashToFabric("rest draw exception duration: " + duration + " width:" + width + " height:" + tempHeight);
			}
		}
	}

	/**
	 * Clears selection on every measure view as well as the list, so no element stays marked as
	 * selected after the list is emptied.
	 */
	private void setFalseTouchForSelectedElement() {
		if (currentHorizontalMeasureViewList != null && currentHorizontalMeasureViewList.size() > 0) {
			for (OneMeasureView view : currentHorizontalMeasureViewList) {
				view.setFalseSelectedElements();
			}
		}
		if(selectedElementList != null){
			selectedElementList.clear();
		}
	}

	private void showAllMusicScoreVertical(ImageView imageViewShowAll) {
		// The tag holds the current mode as "1" or "2" and is flipped on each tap, together with
		// the button image.
		if ("1".equals(imageViewShowAll.getTag())) {
			imageViewShowAll.setImageDrawable(getResources().getDrawable(R.drawable.android_reduction_button));
			imageViewShowAll.setTag("2");
			Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_v.all");
		} else {
			imageViewShowAll.setImageDrawable(getResources().getDrawable(R.drawable.android_expansion_button));
			imageViewShowAll.setTag("1");
			Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID,"editor_v.edit");
		}
		setFalseTouchForSelectedElement();
		for (int i = 0; i < gmsActivity.annexes.length; i++) {
			gmsActivity.annexes[i] = 0;
		}
		// When playing, playback stops first and the mode change is deferred 100 ms through the
		// handler.
		if(isPlayingSong()){
			normalPlayBackStop();
			musicScoreVerticalModeHandler.sendEmptyMessageDelayed(0, 100);
		} else{
			setChangeMusicScoreViewMode();
		}
	}

	private static Bitmap getBitmapFromDrawable(Drawable drawable, int edge) {
		if (drawable == null) {
			return null;
		}

		// A bitmap drawable returns its own bitmap, so the edge argument has no effect for it.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitDw = ((BitmapDrawable) drawable);
			if (bitDw.getBitmap() != null) {
				return bitDw.getBitmap();
			}
		}

		Bitmap bitmap = null;

		// A drawable with no intrinsic size, such as a solid colour, is drawn into a 1x1 bitmap.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float ratio = 1;
			// an edge of 300 keeps the drawable's own size
			if (edge != 300) {
				ratio =  calculateRatio(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), edge);
			}
			// Both sides are scaled by the same ratio, so the aspect ratio is kept; the int cast
			// rounds each side down.
			bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() * ratio), (int) (drawable.getIntrinsicHeight() * ratio), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The value is sent to the play bar handler once the polling thread leaves its loop;
	 * interrupting wakes it from its 20 ms sleep so it exits without waiting.
	 */
	private void setStopToMovePlayBar(int value) {
		moveStopValue = value;
		stopPlayingThread = true;
		if (currentPlayingThread != null) {
			currentPlayingThread.interrupt();
		}
	}

	private void initTickAndMetronomeIndex() {
		Utils.initMetronomeBipIndexZero();
	}

	private void startToMovePlayBar() {
		initTickAndMetronomeIndex();
		stopPlayingThread = false;
		if (isPlayingSong()) {
			currentPlayingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls the player position every 20 ms and sends it to the handler as the
					// message "what", so tick times must fit in an int; the loop ends on the stop
					// flag, on the player going null, or when playback is no longer running.
					while (!stopPlayingThread) {
						if (isPlayingSong()) {
							if (gmsActivity.mediaPlayer != null) {
								tickTime = gmsActivity.mediaPlayer.getCurrentPosition();
								playBarHandler.sendEmptyMessage(tickTime);
								if (isMetronomeSoundOn) {
									isPlayingSong();
								}
							} else {
								break;
							}
						} else {
							break;
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Always sent after the loop, whichever way it ended.
					playBarHandler.sendEmptyMessage(moveStopValue);
				}
			});
			currentPlayingThread.start();
		}

	}

	public void startToMovePlayBarForSfSynth(){
		initTickAndMetronomeIndex();
		stopPlayingThread = false;
		if(isPlayingSongForSfSynth()){
			setEnableOptionsWhilePlaySongForSfSynth();
			if(editGuidePannel != null) {
				editGuidePannel.setVisibility(View.INVISIBLE);
			}
			// In horizontal mode the scroll target puts the play bar at the screen centre, e.g.
			// bar x 1500 on a 1080 wide screen scrolls to 960; in vertical mode it scrolls to the
			// bar's y.
			autoScrollingPlayingBarHandler.sendEmptyMessage(isHorizontalMusicScoreMode ? (int) mPlayBar.getX()- SCREEN_WIDTH/2 : (int) mPlayBar.getY());
			currentPlayingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!stopPlayingThread) {
						if(isPlayingSongForSfSynth()){
							// Elapsed time from the soft synth is cast to int for use as a handler
							// message value.
							tickTime = (int)gmsActivity.sfPlayWithSoftSynth.getElapsedMillisec();
							playBarHandlerForSfSynth.sendEmptyMessage(tickTime);
							if(isMetronomeSoundOn) {
							 	isPlayingSongForSfSynth();
							}
						} else{
							break;
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					playBarHandlerForSfSynth.sendEmptyMessage(moveStopValue);
					// Reset runs on the UI thread because it touches views; it calls
					// setStopToMovePlayBar, which only sets the stop flag and interrupts this
					// already finishing thread.
					gmsActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initPlayBarForSfSynth();
							setStopToMovePlayBar(-2);
						}
					});

				}
			});
			currentPlayingThread.start();
		}
	}

	private void initPlayBar() {
		gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
		gmsActivity.currentPlayTimeTextView.setText(" 00:00");
		gmsActivity.isPausedPlaySong = false;
		gmsActivity.isStopedPlayingSong = true;
		playBarIndex = 0;
		gmsActivity.playSeekbar.setProgress(0);
		setEnableOptionsWhilePlaySong(true);
		setCatchHeadVisible(false);
		isScrolledByUserWhilePlayBack = false;
		if(mPlayBar != null){
			mPlayBar.setX(0);
			mPlayBar.setWidth(0);
			// The bar returns to the start of the first playable element, offset by its measure's
			// x, rather than to screen x 0.
			if(currentPlayElementList != null && currentPlayElementList.size() > 0){
				MusicalDrawUIElementABS firstElement = currentPlayElementList.get(0);
				if(firstElement != null && firstElement.getParentOneMeasureView() != null){
					mPlayBar.setX(firstElement.getStart_x() + firstElement.getParentOneMeasureView().getX());
				}
			}
		}
		prevPlayElement = null;
		editGuidePannel.setVisibility(View.VISIBLE);

	}

	public void initPlayBarForSfSynth() {
		playBarIndex = 0;
		setEnableOptionsWhilePlaySong(true);
		setCatchHeadVisible(false);
		isScrolledByUserWhilePlayBack = false;
		if(mPlayBar != null){
			mPlayBar.setX(0);
			mPlayBar.setWidth(0);
			if(currentPlayElementList != null && currentPlayElementList.size() > 0){
				MusicalDrawUIElementABS firstElement = currentPlayElementList.get(0);
				if(firstElement != null && firstElement.getParentOneMeasureView() != null){
					mPlayBar.setX(firstElement.getStart_x() + firstElement.getParentOneMeasureView().getX());
				}
			}
		}
		prevPlayElement = null;
		editGuidePannel.setVisibility(View.VISIBLE);
	}

	private void setEnableOptionsWhilePlaySongForSfSynth() {
		setFalseTouchForSelectedElement();
		setSelectedColorToSelectedChordText(-1, -1);
		setEnableEblButtons(-1, false);
		if (isHorizontalMusicScoreMode) {
			setEnableToTouchOnEditPannel(false);
			noteSelectTextView.setEnabled(false);
			chordSelectTextView.setEnabled(false);
		} else {
			setEnableToTouchOnEditPannel(false);
			gmsActivity.msKeyUpTextView.setEnabled(false);
			gmsActivity.msKeyDownTextView.setEnabled(false);
			gmsActivity.undoImageView.setEnabled(false);
			gmsActivity.redoImageView.setEnabled(false);
		}
	}

	/**
	 * Disabling also drops the current selection, so no element can be edited during playback; in
	 * vertical mode editing controls stay disabled even when enable is true.
	 */
	private void setEnableOptionsWhilePlaySong(boolean enable) {
		if (!enable) {
			setFalseTouchForSelectedElement();
			setSelectedColorToSelectedChordText(-1, -1);
		}
		setEnableEblButtons(-1, false);
		seekbarThumbAlpha(enable);
		if (isHorizontalMusicScoreMode) {
			setEnableToTouchOnEditPannel(enable);
			noteSelectTextView.setEnabled(enable);
			chordSelectTextView.setEnabled(enable);
			gmsActivity.msKeyUpTextView.setEnabled(enable);
			gmsActivity.msKeyDownTextView.setEnabled(enable);
			if (enable) {
				setUndoRedoButtonColor();
			} else {
				gmsActivity.undoImageView.setEnabled(false);
				gmsActivity.redoImageView.setEnabled(false);
			}

		} else {
			setEnableToTouchOnEditPannel(false);
			gmsActivity.msKeyUpTextView.setEnabled(false);
			gmsActivity.msKeyDownTextView.setEnabled(false);
			gmsActivity.undoImageView.setEnabled(false);
			gmsActivity.redoImageView.setEnabled(false);
		}

	}

	public GMSActivity.PlaySongIf getPlaySongIf(){
		return new GMSActivity.PlaySongIf() {
			@Override
			public void playSong(String filePath) {
				gmsPlaySong(filePath);
			}
		};
	}

	private void gmsPlaySong(String strWavPath) {
		gmsActivity.playWavPath = strWavPath;
		mPlayBar.setVisibility(View.VISIBLE);
		if(getEditedMusicScore()){
			setPlayDurationBoundaryToNoteOrRestElements();
			setEditedMusicScoreFlag(false);
		}
		// playing: pause
		if (isPlayingSong()) {
			setCatchHeadVisible(false);
			isScrolledByUserWhilePlayBack = false;
			// Stopping the bar thread with -2 makes its final handler message carry -2 rather than
			// a tick time.
			gmsActivity.mediaPlayer.pause();
			setStopToMovePlayBar(-2);
			gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
			gmsActivity.isStopedPlayingSong = false;
			gmsActivity.isPausedPlaySong = true;

			setEnableOptionsWhilePlaySong(true);
			editGuidePannel.setVisibility(View.VISIBLE);
		} else {
			// paused: resume the current player
			if (!gmsActivity.isStopedPlayingSong && gmsActivity.mediaPlayer != null && (gmsActivity.mediaPlayer.getCurrentPosition() < gmsActivity.mediaPlayer.getDuration()) && !gmsActivity.mediaPlayer.isPlaying()) {
				gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);
				isStartPlayAtTheFirst = false;
				autoScrollingPlayingBarHandler.sendEmptyMessage(isHorizontalMusicScoreMode ? (int) mPlayBar.getX()- SCREEN_WIDTH/2 : (int) mPlayBar.getY());
				gmsActivity.isPausedPlaySong = false;
				// The seekbar progress is the resume point, so a seek made while paused takes
				// effect on resume.
				gmsActivity.mediaPlayer.seekTo(gmsActivity.playSeekbar.getProgress());
				gmsActivity.mediaPlayer.start();
				startToMovePlayBar();
				setEnableOptionsWhilePlaySong(false);
				editGuidePannel.setVisibility(View.INVISIBLE);
			} else {
				// stopped: start with a new player
				gmsActivity.isStopedPlayingSong = false;
				autoScrollingPlayingBarHandler.sendEmptyMessage(isHorizontalMusicScoreMode ? (int) mPlayBar.getX()- SCREEN_WIDTH/2 : (int) mPlayBar.getY());
				gmsActivity.isPausedPlaySong = false;

				setEnableOptionsWhilePlaySong(false);
				editGuidePannel.setVisibility(View.INVISIBLE);
				FileDescriptor fd;
				if (strWavPath != null) {
					try {
						gmsActivity.mediaPlayer = new MediaPlayer();
						FileInputStream target = new FileInputStream(strWavPath);

						fd = target.getFD();
						gmsActivity.mediaPlayer.setDataSource(fd);
						gmsActivity.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								return false;
							}
						});

						gmsActivity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								gmsActivity.playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);
								if (isStartPlayAtTheFirst) {
									autoScrollingPlayingBarHandler.sendEmptyMessage(0);
									if(gmsActivity.playSeekbar != null){
										int mDuration = mp.getDuration();
										gmsActivity.songTotalDuration = mDuration;
										gmsActivity.totalPlayTimeTextView.setText(Utils.getPlayTimeStr(mDuration));
										gmsActivity.playSeekbar.setMax(mp.getDuration());
										gmsActivity.playSeekbar.setProgress(0);
									}
								}
								mp.start();
								startToMovePlayBar();
							}
						});

						gmsActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								initPlayBar();
							}
						});

						if (gmsActivity.playSeekbar.getProgress() > 0) {
							isStartPlayAtTheFirst = false;
							// With a saved seek position, the player is prepared synchronously so
							// seekTo can run at once; the prepared listener then starts playback
							// without resetting the seekbar, because isStartPlayAtTheFirst is
							// false.
							gmsActivity.mediaPlayer.prepare();
							gmsActivity.mediaPlayer.seekTo(gmsActivity.playSeekbar.getProgress());
						} else {
							// From position zero, preparation is asynchronous and the prepared
							// listener reads the duration to size the seekbar and resets progress
							// to 0 before starting.
							isStartPlayAtTheFirst = true;
							gmsActivity.mediaPlayer.prepareAsync();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	}
