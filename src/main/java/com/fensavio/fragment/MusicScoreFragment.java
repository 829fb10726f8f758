/*
 * Builds, redraws and plays back an editable music score inside a fragment. A score is loaded from
 * the supplied SaveScoreInfomation, or rebuilt from a pitch/duration list whenever the time
 * signature, key, clef or melody changes. Each build turns model elements into UI elements, then
 * into staff views wrapped in containers. Chord extraction goes through JNI and writes a chord
 * onto each measure. Playback renders a MIDI file, converts it to WAV and plays it with
 * MediaPlayer, while per-element timers move a play bar across the staffs.
 * setCurrentSaveScoreInfomation must be called before the view is created, or the first build
 * fails and the fragment backs out.
 */
package com.fensavio.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fensavio.accompaniment.Genre;
import com.fensavio.analysis.JNI;
import com.fensavio.main.EditMusicScoreMainActivity;
import com.fensavio.main.MainFragmentActivity;
import com.fensavio.main.R;
import com.fensavio.midi.MusicScoreInformationToMakeMidi;
import com.fensavio.musicscore.draw.DrawStaffAndUIElementsInLinearLayout;
import com.fensavio.musicscore.element.AcompanimentInstrument;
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
import com.fensavio.musicscore.savefile.SaveScoreInfomation;
import com.fensavio.musicscore.ui.DefineStandardScoreValueFromDeviceWidthHeight;
import com.fensavio.musicscore.ui.DrawBarView;
import com.fensavio.musicscore.ui.DrawNotes;
import com.fensavio.musicscore.ui.DrawRestView;
import com.fensavio.musicscore.ui.DrawStaffOnLayout;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.MusicScoreDrawManager;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.billthefarmer.mididriver.MidiDriver;

public class MusicScoreFragment extends Fragment {
	/**
	 * Context taken from the inflater through Utils; every staff container built in
	 * setDisplayMusicScoreAsTimesignature is created with it.
	 */
	public Context CONTEXT_OF_MUSICSCORE_FRAGEMENT;
	/**
	 * UI counterparts of the current score elements; replaced on every redraw together with the
	 * model list below.
	 */
	private List<UIforBasicMusicScoreElementABS> currentUIforBasicMusicScoreElementABSList;
	/**
	 * Model elements of the score as currently drawn, in score order, including signatures and bar
	 * lines besides notes and rests.
	 */
	private List<BasicMusicScoreElementIF> currentBasicMusicScoreElementIFList;

	/**
	 * Assigned the same list as currentBasicMusicScoreElementIFList on each build;
	 * setToResortingBasicElementListForJniVector reads it to feed JNI.
	 */
	private List<BasicMusicScoreElementIF> basicMusicScoreElementIFListForExtractingJNI;
	/**
	 * Holds the same list object as currentUIforBasicMusicScoreElementABSList; per-measure chord
	 * labels are written onto its elements.
	 */
	private List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementIFListForChord;
	private Vibrator vibrator;
	/**
	 * Staff views of the current build, in display order; entry i is the staff wrapped by
	 * container i of the next list.
	 */
	private List<DrawStaffOnLayout> drawStaffOnLayoutListForUI;
	/**
	 * One container per staff; its index is the draw-staff index used by the scroll handler, the
	 * play timers and the resume indexes.
	 */
	private List<DrawStaffAndUIElementsInLinearLayout> drawStaffAndUIElementsInLinearLayoutList;
	private PopupWindowManagerForEditMusicScorePannel popupWindowManagerForEditMusicScorePannel;
	private LinearLayout linearLayoutMainLayout;
	private ImageView imageViewTitleGenreCenter;
	/**
	 * Started in onResume and stopped in onPause; its start callback runs config().
	 */
	public MidiDriver midiDriver = new MidiDriver();
	private ScrollView scrollViewScore;
	private EditText editTextTitleOfSong;
	private TextView textViewTitleOfSong;
	private TextView textViewGenreOfSong;
	private EditMusicScoreMainActivity editMusicScoreMainActivity;
	private LinearLayout returnLinearLayoutView;

	private boolean isExtractedChord = false; //현재 스코어의 Extracted Chord 여부 저장
	private String[] currentExtractedChords; //extracting된 key에 따른 코드들을 저장
	private String[] currentOriginalExtractedChordsByCKey; //extracting된 original 코드들을 저장
	private KeySignature currentKeySignature;

	/**
	 * Stays -1 until a score supplies a key value; while it is -1 each build copies the value from
	 * the first KeySignature, and changeKeysignature keeps it in 0..11.
	 */
	private int currentKeySigNumberForPitchOfExtractedChords = -1;
	private MediaPlayer mediaPlayer;
	/**
	 * Points at the WAV file made for the current playback; it is deleted on stop, completion and
	 * destroy.
	 */
	private File currentPlaySoundMidiFile;
	/**
	 * The WAV file of the previous playback, released before a new one is rendered.
	 */
	private File previousMidiFile;
	private Handler playSoundHandler;
	/**
	 * Compared with editedUserBpm at the next start to tell whether the play position must be
	 * recomputed from the play bar.
	 */
	private int previousPlayMidiBpm; //직전 재생시의 bpm값
	/**
	 * Set only after a successful WAV export; PlaySongTask waits on it, and pause, stop and
	 * release reset it to null.
	 */
	private String playWavPath; //Wav파일이 만들어졌는지 판단하는 변수
	/**
	 * Written by the rendering worker thread and read by PlaySongTask's background loop, hence
	 * volatile.
	 */
	private volatile boolean isPlayPreparingFinished;
	/**
	 * BPM the user last chose; used for MIDI rendering, play bar timing and the BPM shown on the
	 * first staff.
	 */
	private int editedUserBpm;
	/**
	 * Pitch/duration pairs from which the score is rebuilt; a rest has pitch 0, and slurred notes
	 * and runs of rests are each merged into one pair.
	 */
	private List<PitchAndDuration> playSoundPitchAndDurationList;
	/**
	 * Only the Notes and Rest elements of the current score, in order; seekbar positions index
	 * into this list.
	 */
	private List<BasicMusicScoreElementIF> playSoundOnlyNoteAndRestElementList;
	private SaveScoreInfomation currentSaveScoreInfomation;
	private Handler playScrollHandler;
	private Handler genreChangeAnimationeHandler;
	private int currentPlayBackPosition = 0; //재생 일시정지를 위한 변수
	/**
	 * Draw-staff index of the element where playback should resume; paired with playSongIndex.
	 */
	private int currentPlayScoreIndex = 0;
	/**
	 * Index of the resume element inside the play UI element list of container
	 * currentPlayScoreIndex.
	 */
	private int playSongIndex = 0;
	private boolean isDimEditMode;
	private TimeSignature currentTimeSignature;

	private Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> currentAcompanimentInstrumentElementListMap;
	/**
	 * Set while playback is paused; running play bar tasks and countdown timers stop when they see
	 * it.
	 */
	private boolean isPauseToPlaysong;
	/**
	 * Humming BPM read from the saved score, 120 when nothing was loaded; used for rebuilding
	 * elements and for the duration map.
	 */
	private int savedBPMFromLoadFile = 120;
	/**
	 * The first staff of the latest build; its BPM and key touch flags are carried into the next
	 * build's first staff.
	 */
	private DrawStaffOnLayout firstSetBpmDrawStaffOnLayout; //bpm은 첫 번째 drawstaff에만 설정
	/**
	 * Chosen from the element list on the first build only, so a clef toggled by changeCurrentClef
	 * survives later rebuilds.
	 */
	private KindOfClef currentKindOfClef = null;
	/**
	 * One timer per play element still to be shown, in play order; reSetToPlayFromPause walks it
	 * to find where a pause landed.
	 */
	private List<PlayTimer> playBarTimerList = new ArrayList<>();
	/**
	 * Wall-clock time in milliseconds when the current play bar schedule started.
	 */
	private long playStartTime = 0;
	/**
	 * Wall-clock time of the last pause; stopSongOfScore sets it back to 0.
	 */
	private long playEndTime = 0;

	/**
	 * Puts the given id into the fragment arguments under databaseSaveScoreInfoId; the score data
	 * itself arrives through setCurrentSaveScoreInfomation.
	 */
	public static Fragment newInstance(long param1) {
		MusicScoreFragment musicScoreFragment = new MusicScoreFragment();
		Bundle args = new Bundle();
		args.putLong("databaseSaveScoreInfoId", param1);
		musicScoreFragment.setArguments(args);
		return musicScoreFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The vibrator is handed to the popup manager created in onCreateView.
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		midiDriver.setOnMidiStartListener(new MidiDriver.OnMidiStartListener() {
			@Override
			public void onMidiStart() {
				midiDriver.config();
			}
		});

		// Created on the main thread, so message 1, posted from PlaySongTask's background thread,
		// is handled on the main thread. It closes the edit popup, blocks staff touches, resets
		// the one-bar touch state and then renders and starts playback on a new worker thread.
		playSoundHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1: {
						popupWindowManagerForEditMusicScorePannel.dismissPopUpEditElement();
						isPauseToPlaysong = false;
						popupWindowManagerForEditMusicScorePannel.setIsAvailableToTouchOnStaff(false);
						setInitOneBar();

						// Rendering runs off the main thread; the finally block sets
						// isPlayPreparingFinished even when it throws, so PlaySongTask's wait loop
						// always ends.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									initAndStartMidiFromScore(currentPlayBackPosition);
								} finally {
									isPlayPreparingFinished = true;
								}
							}
						}).start();
					}
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be an EditMusicScoreMainActivity, or this cast fails.
		editMusicScoreMainActivity = (EditMusicScoreMainActivity) getActivity();

		// Context, paint and typeface are stored in Utils before the score is built further down,
		// so the build sees this fragment's values.
		Utils.setContextOfMusicscoreFragement(inflater.getContext());

		CONTEXT_OF_MUSICSCORE_FRAGEMENT = Utils.getContextOfMusicscoreFragement();
		Utils.setPaintOfMusicscoreFragement(new Paint());

		Utils.setTypefaceOfMusicscoreFragment(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NotoSans-Regular.ttf"));
		Utils.getPaintOfMusicscoreFragement().setAntiAlias(true);

		// Score dimensions are derived from the device size before any staff is laid out.
		DefineStandardScoreValueFromDeviceWidthHeight.setMusicScoreWidthAndHight(getContext());
		returnLinearLayoutView = (LinearLayout) inflater.inflate(R.layout.musicscore_fragment, container, false);
		Utils.setGlobalFont(getContext(), returnLinearLayoutView);

		linearLayoutMainLayout = (LinearLayout) returnLinearLayoutView.findViewById(R.id.mainLinearLayout);
		linearLayoutMainLayout.setSoundEffectsEnabled(false);

		// Needs returnLinearLayoutView to be inflated first, since it looks up the title and genre
		// views in it.
		initSongInformationOfMusicScore();

		scrollViewScore = (ScrollView) returnLinearLayoutView.findViewById(R.id.scrollViewScore);

		// msg.what is a container index; scrolling to that container's top runs on the main thread
		// even when the message comes from a timer thread.
		playScrollHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				scrollViewScore.scrollTo(0, drawStaffAndUIElementsInLinearLayoutList.get(msg.what).getTop());
			}
		};

		// Drives a staggered animation: msg.what is the next container index. Example with five
		// containers: 0 is started by showAnimationWhenGenreIsChanged, then 1 and 2 are started
		// here, and message 3 fails the index < 3 test, so the genre buttons are enabled again.
		// With two containers, message 2 fails the size test instead.
		genreChangeAnimationeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				int nextIndex = msg.what;

				if (nextIndex < drawStaffAndUIElementsInLinearLayoutList.size() && nextIndex < 3)
					drawStaffAndUIElementsInLinearLayoutList.get(nextIndex).startAnimation(getAnimationForStaff(nextIndex + 1));
				else
					editMusicScoreMainActivity.setGenreButtonsEnabled(true);
			}
		};

		// Every touch on the main layout is passed with the current model, UI and staff lists to
		// the popup manager; returning false leaves the event unconsumed.
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				popupWindowManagerForEditMusicScorePannel.chooseTouchMode(motionEvent, currentBasicMusicScoreElementIFList, currentUIforBasicMusicScoreElementABSList, drawStaffOnLayoutListForUI, drawStaffAndUIElementsInLinearLayoutList);
				return false;
			}
		};

		// The score is built before the popup manager exists, so the build must not touch the
		// manager; if the data is unusual a toast is shown and the fragment backs out.
		try {
			// null means build from the saved score information rather than from a changed time
			// signature.
			setMusicScoreFromSavedFileOrAsEditTimeSignature(null);
			linearLayoutMainLayout.setOnTouchListener(listener);
			popupWindowManagerForEditMusicScorePannel = new PopupWindowManagerForEditMusicScorePannel(editMusicScoreMainActivity, this, vibrator);
			plusViewForScore();
		} catch (UnusualDataException e) {
			e.printStackTrace();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int deviceDisplayHeight = metrics.heightPixels;
			Utils.showToast(getContext(), deviceDisplayHeight, inflater, getResources().getString(R.string.unusual_data));
			getActivity().onBackPressed();
		}

		return returnLinearLayoutView;
	}

	public List<UIforBasicMusicScoreElementABS> getCurrentUIforBasicMusicScoreElementABSList() {
		return currentUIforBasicMusicScoreElementABSList;
	}

	public EditMusicScoreMainActivity getEditMusicScoreMainActivity() {
		return editMusicScoreMainActivity;
	}

	public LinearLayout getReturnLinearLayoutView() {
		return returnLinearLayoutView;
	}

	/**
	 * Returns the shown title, not the text being edited in the EditText.
	 */
	public String getTitleOfSong() {
		return textViewTitleOfSong.getText().toString();
	}

	public void setViewGenreOfSongText(String genre) {
		textViewGenreOfSong.setText(genre);
	}

	/**
	 * Sizes the title, genre and center image from the activity's scaling helpers and fills title
	 * and genre from the activity. The title field only warns once it holds 25 or more characters;
	 * it does not cut the text. A touch-down on it closes the edit popup and reports a screen
	 * name.
	 */
	private void initSongInformationOfMusicScore() {
		float titleSize = editMusicScoreMainActivity.getTextViewSize(6.94f);
		textViewTitleOfSong = (TextView) returnLinearLayoutView.findViewById(R.id.textview_title_of_song);
		textViewTitleOfSong.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		editTextTitleOfSong = (EditText) returnLinearLayoutView.findViewById(R.id.edittext_title_of_song);

		editTextTitleOfSong.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() >= 25) {
					LayoutInflater inflater = getLayoutInflater(null);
					Utils.showToast(getContext(), editMusicScoreMainActivity.getCurrentDeviceDisplayHeight(), inflater, getResources().getString(R.string.limited_maximum_editing_text_size));
				}
			}
		});

		editTextTitleOfSong.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// 0 is MotionEvent.ACTION_DOWN, so the popup closes once per press, not on every
				// move.
				if (motionEvent.getAction() == 0) {
					popupWindowManagerForEditMusicScorePannel.dismissPopUpEditElement();
					Utils.setScreenForGA(editMusicScoreMainActivity.getApplication(), "3.Edit_TitleChange");
				}
				return false;
			}
		});

		imageViewTitleGenreCenter = (ImageView) returnLinearLayoutView.findViewById(R.id.center_view);
		// Width, height and margins are scaled from fixed values relative to the standard display
		// size.
		int layoutW = editMusicScoreMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_WIDTH, editMusicScoreMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_WIDTH, 70));
		int layoutH = editMusicScoreMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, editMusicScoreMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, 4));
		int layoutMarginTop = editMusicScoreMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, editMusicScoreMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, 50));
		int layoutMarginBottom = editMusicScoreMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, editMusicScoreMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, 25));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutW, layoutH);
		layoutParams.setMargins(0, layoutMarginTop, 0, layoutMarginBottom);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.textview_title_of_song);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imageViewTitleGenreCenter.setLayoutParams(layoutParams);

		textViewGenreOfSong = (TextView) returnLinearLayoutView.findViewById(R.id.textview_genre_of_song);
		float genreTextSize = editMusicScoreMainActivity.getTextViewSize(3.2638f);
		textViewGenreOfSong.setTextSize(TypedValue.COMPLEX_UNIT_PX, genreTextSize);


		if (editMusicScoreMainActivity != null) {
			textViewTitleOfSong.setText(editMusicScoreMainActivity.getTitleOfSong());

			String genreStr = Utils.getStringGenreByEnumGenre(getContext(), editMusicScoreMainActivity.getCurrentSelectedGenre());
			// An empty or null genre name falls back to the melody label.
			if (!"".equals(genreStr) && genreStr != null) textViewGenreOfSong.setText(genreStr);
			else textViewGenreOfSong.setText(getString(R.string.melody));
		}
	}

	/**
	 * Animates the title block, scrolls to the top and starts the staff animation chain at
	 * container 0, which then steps through the genre animation handler.
	 */
	public void showAnimationWhenGenreIsChanged() {
		final Animation showSlurNoteMarkOnStaffAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animationtest2);
		final RelativeLayout relativeLayoutMusicScoreTitleAndGenre = (RelativeLayout) returnLinearLayoutView.findViewById(R.id.relativelayout_musicscore_title_genre);
		relativeLayoutMusicScoreTitleAndGenre.startAnimation(showSlurNoteMarkOnStaffAnimation);

		setScrollToPlayingLayout(0);
		drawStaffAndUIElementsInLinearLayoutList.get(0).startAnimation(getAnimationForStaff(1));
		plusViewForScore();

	}

	/**
	 * Loads a fresh animation each call. When it starts, a short-lived thread sleeps 100 ms and
	 * posts nextIndex, so each following staff starts about 100 ms after the previous one.
	 */
	private Animation getAnimationForStaff(int nextIndex) {
		Animation animationSlurStaffMark = AnimationUtils.loadAnimation(getContext(), R.anim.animationtest);

		animationSlurStaffMark.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				//잠시 뒤 다음 악보의 애니메이션을 시작
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							genreChangeAnimationeHandler.sendEmptyMessage(nextIndex);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		return animationSlurStaffMark;
	}

	@Override
	public void onResume() {
		super.onResume();
		midiDriver.start();

	}

	@Override
	public void onPause() {
		super.onPause();

		midiDriver.stop();
	}

	/**
	 * Returns early when there is no focused window; otherwise hides the soft keyboard and moves
	 * focus to the root layout.
	 */
	public void mainLayoutRequestFocuse() {
		if (editMusicScoreMainActivity == null || editMusicScoreMainActivity.getCurrentFocus() == null || editMusicScoreMainActivity.getCurrentFocus().getWindowToken() == null) return;
		InputMethodManager inputManager = (InputMethodManager) editMusicScoreMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		//키보드를 내림
		inputManager.hideSoftInputFromWindow(editMusicScoreMainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		returnLinearLayoutView.requestFocus();
	}

	/**
	 * Records a user-chosen chord for measure meashPosition, counted from 0. Each non-drum
	 * accompaniment instrument gets pattern and phase -1 at that index. The chord label then goes
	 * on the first note or rest of that measure. Example: meashPosition 1 gives standard 2; the
	 * first DrawBarView raises the count to 1, so the next DrawNotes or DrawRestView gets the
	 * chord. If the measure holds no note or rest, the walk reaches the next bar line with the
	 * count at 2 and returns.
	 */
	public void setChangeChordTextToBaiscElement(String changeChord, int meashPosition){
		if (currentAcompanimentInstrumentElementListMap != null && editMusicScoreMainActivity.getCurrentSelectedGenre() != null) {
			List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList = Utils.getAccompanimentInstrumentListFromGenre(getContext(), editMusicScoreMainActivity.getCurrentSelectedGenre());

			if(enumAcompanimentInstrumentList == null) editMusicScoreMainActivity.showInvalideInstrumentInformation();
			// If the genre has no instrument list, the warning is shown and the loop is skipped.
			else for (EnumAcompanimentInstrument enumAcompanimentInstrument : enumAcompanimentInstrumentList) {
				if (enumAcompanimentInstrument == EnumAcompanimentInstrument.Drum) continue;
				// Each instrument's list is indexed by measure, as built in
				// initCurrentAccompanimentInsrumentElementListMap.
				List<AcompanimentInstrument> acompanimentInstrumentList = currentAcompanimentInstrumentElementListMap.get(enumAcompanimentInstrument);
				acompanimentInstrumentList.get(meashPosition).setPattern(-1); //-1: 바뀐 새로운 값이라는 표시
				acompanimentInstrumentList.get(meashPosition).setPhase(-1);
			}
		}

		int meashNumStandard = meashPosition + 1;
		int currentMeashNum = 0;
		for(int i = 0 ; i < currentUIforBasicMusicScoreElementABSList.size(); i++){
			UIforBasicMusicScoreElementABS elementIF = currentUIforBasicMusicScoreElementABSList.get(i);
			if (currentMeashNum == meashNumStandard - 1 && (elementIF instanceof DrawNotes || elementIF instanceof DrawRestView)) {
				elementIF.setChord(changeChord); //해당 마디의 첫 음표나 쉼표에 코드를 설정
				break;
			}

			if (elementIF instanceof DrawBarView) {
				if (currentMeashNum == meashNumStandard)  return;
				currentMeashNum += 1;
			}
		}

	}

	/**
	 * Redraws from the current elements, enters edit mode, then reselects the edited element in
	 * the new UI list.
	 */
	public void changeMusicScoreAndSelecteCurrentElement() {
		changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
		setEditmode(true);
		popupWindowManagerForEditMusicScorePannel.setSelectedCurrentElement();
	}

	/**
	 * Sets the MIDI number of every Notes element to -1; rests and other elements are left as they
	 * are.
	 */
	public void setInitNotesMelodyInstrumentMidiNumber() {
		for (int i = 0; i < currentBasicMusicScoreElementIFList.size(); i++) {
			BasicMusicScoreElementIF elementIF = currentBasicMusicScoreElementIFList.get(i);
			if (!(elementIF instanceof Notes)) continue;
			Notes notes = (Notes) elementIF;
			notes.setMidiNumber(-1);
		}
	}

	//사용자가 음표의 pitch를 변경하거나 timeSignature를 바꿀때 악보를 다시 그린다.
	public void changeMusicScoreAsWhatUserEdited(List<BasicMusicScoreElementIF> currentEditedBasicElementList) {
		// Takes the first KeySignature of the edited list, derives merged pitch/duration pairs and
		// rebuilds the score with the current time signature. The pairs must be stored before
		// changeTimeSignatureOfScore, because that rebuild reads playSoundPitchAndDurationList.
		// The fresh lists are then handed to the popup manager.
		for (BasicMusicScoreElementIF elementIF : currentEditedBasicElementList) {
			if (elementIF instanceof KeySignature) {
				currentKeySignature = (KeySignature) elementIF;
				break;
			}
		}
		playSoundPitchAndDurationList = getPitchAndDurationFromEditedBasicElementList(currentEditedBasicElementList);
		sumRemainOfRestDurationInEditedMusicScorePitchAndDurationList(playSoundPitchAndDurationList);
		changeTimeSignatureOfScore(currentTimeSignature.getTopNumber(), currentTimeSignature.getBottomNumber());
		plusViewForScore();

		popupWindowManagerForEditMusicScorePannel.setElementsForEditPannels(currentBasicMusicScoreElementIFList, currentUIforBasicMusicScoreElementABSList, drawStaffOnLayoutListForUI, drawStaffAndUIElementsInLinearLayoutList);
	}

	/**
	 * Adds up the extra durations stored for a note's additional dots; a null or empty list gives
	 * 0. Example: [120, 60] gives 180.
	 */
	private int getTotalRealDurationTimeAboutOverDoubleDotNote(Note note){
		int totalOfRealDurationTime = 0;
		List<Integer> overDoubleDotList = note.getOverDoubleDotList();
		if(overDoubleDotList != null && overDoubleDotList.size() > 0){
			for(int ii = 0; ii < overDoubleDotList.size(); ii++){
				totalOfRealDurationTime += overDoubleDotList.get(ii);
			}
		}
		return totalOfRealDurationTime;
	}

	//슬러로 이어진 노트들은 첫 노트의 pitch에 전체 duration을 합쳐 하나로 만든다.
	private List<PitchAndDuration> getPitchAndDurationFromEditedBasicElementList(List<BasicMusicScoreElementIF> resortingList) {
		// Turns the score into one pair per sounding note or rest, dropping signatures and bar
		// lines. Only the first note of each Notes is used. A slur chain is followed from its
		// first note and its durations are summed under the first pitch. Example: 480 slurred to
		// 240 gives one pair of 720. The chained notes go into slurNoteList, so their own Notes
		// elements are skipped when reached later.
		List<PitchAndDuration> pitchAndDurationList = new ArrayList<PitchAndDuration>();
		Note originalNote; //최초의 슬러 노트
		Note note;
		List<Note> slurNoteList = new ArrayList<Note>();
		int totalOfRealDurationTime;
		for (BasicMusicScoreElementIF elementIF : resortingList) {
			if (elementIF instanceof Notes) {
				originalNote = ((Notes) elementIF).getNoteAt(0);
				if (slurNoteList.contains(originalNote)) continue;
				PitchAndDuration pitchAndDuration;
				note = originalNote;
				totalOfRealDurationTime = note.getRealDurationTime();
				totalOfRealDurationTime += getTotalRealDurationTimeAboutOverDoubleDotNote(note);

				note = originalNote.getNextSlurNote();
				boolean isCurrentSelectedElement = false;

				while (note != null) {
					// If the selected element is any Notes in the chain, the merged pair becomes
					// the selected pair, because the separate element no longer exists after the
					// rebuild.
					if (popupWindowManagerForEditMusicScorePannel.getCurrentSelectedElement() == note.getParentNotes())
						isCurrentSelectedElement = true;

					slurNoteList.add(note);
					totalOfRealDurationTime += note.getRealDurationTime();
					totalOfRealDurationTime += getTotalRealDurationTimeAboutOverDoubleDotNote(note);
					note = note.getNextSlurNote();
				}

				pitchAndDuration = new PitchAndDuration(originalNote.getPitch(), totalOfRealDurationTime);
				pitchAndDurationList.add(pitchAndDuration);

				if (popupWindowManagerForEditMusicScorePannel.getCurrentSelectedElement() == elementIF || isCurrentSelectedElement)
					popupWindowManagerForEditMusicScorePannel.setCurrentSelectedPitchAndDuration(pitchAndDuration);
			} else if (elementIF instanceof Rest) {
				Rest rest = (Rest) elementIF;
				PitchAndDuration pitchAndDuration = new PitchAndDuration(0, rest.getRealDurationTime()); //REST의 경우 pitch를 0으로 설정함
				pitchAndDurationList.add(pitchAndDuration);
				if (popupWindowManagerForEditMusicScorePannel.getCurrentSelectedElement() == elementIF)
					popupWindowManagerForEditMusicScorePannel.setCurrentSelectedPitchAndDuration(pitchAndDuration);
			}
		}
		return pitchAndDurationList;
	}

	/**
	 * Editing the melody in single-choice mode and touching the staff exclude each other: enabling
	 * one disables the other.
	 */
	public void setIsAvailableToEditMelodySingleChoiceMode(boolean availableToEditMelody) {
		popupWindowManagerForEditMusicScorePannel.setIsAvailableToEditMelodySingleChoiceMode(availableToEditMelody);
		popupWindowManagerForEditMusicScorePannel.setIsAvailableToTouchOnStaff(!availableToEditMelody);

	}

	public void setisAvailableToEditChordAndToneForChangeingInstrumentAndVolume(boolean availableToEditChordAndTone) {
		popupWindowManagerForEditMusicScorePannel.setIsAvailableToEditChordAndToneForChangeingInstrumentAndVolume(availableToEditChordAndTone);

	}

	public void setIsAvailableToEditChangingChord(boolean availableToEditChangingChord) {
		popupWindowManagerForEditMusicScorePannel.setIsAvailableToEditChangingChord(availableToEditChangingChord);

	}

	/**
	 * Hides the play bar in every container and forgets the play bar element the user touched.
	 */
	private void setInitPlayBarHideAllStaff() {
		for (DrawStaffAndUIElementsInLinearLayout drawstaffUIElements : drawStaffAndUIElementsInLinearLayoutList) {
			drawstaffUIElements.setInitPlaySoundBarHide();
		}
		popupWindowManagerForEditMusicScorePannel.setUserTouchedPlayBarUIElement(null);
	}

	/**
	 * Clears the note and chord edit-touch flags on every UI element.
	 */
	public void setFalseEditModeToAllUIElement() {
		for (UIforBasicMusicScoreElementABS elementABS : currentUIforBasicMusicScoreElementABSList) {
			elementABS.setIsTouchedFromEditMode(false);
			elementABS.setIsTouchedFromEditModeForChord(false);
		}
	}

	/**
	 * Resets the one-bar touch state on each staff and redraws it.
	 */
	private void setInitOneBar() {
		for (int i = 0; i < drawStaffOnLayoutListForUI.size(); i++) {
			drawStaffOnLayoutListForUI.get(i).setInitTouchOneBar();
			drawStaffOnLayoutListForUI.get(i).invalidate();
		}

	}

	/**
	 * Finds, by reference, which container and which play index hold the given element. It stores
	 * them as the resume point and sets the user-touched flag only when a match is found.
	 */
	private void setFocusPlaySoundBarFromSeekbarElement(UIforBasicMusicScoreElementABS elementABS) {
		popupWindowManagerForEditMusicScorePannel.setIsTouchedDisplayForPlaySoundFromUser(false);
		for (int i = 0; i < drawStaffAndUIElementsInLinearLayoutList.size(); i++) {
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(i);
			for (int p = 0; p < drawStaffAndUIElementsInLinearLayout.getPlayUIElementList().size(); p++) {
				UIforBasicMusicScoreElementABS scoreElementABS = drawStaffAndUIElementsInLinearLayout.getPlayUIElementList().get(p);
				if (scoreElementABS == elementABS) {
					currentPlayScoreIndex = i;
					playSongIndex = p;
					popupWindowManagerForEditMusicScorePannel.setIsTouchedDisplayForPlaySoundFromUser(true);
					break;
				}
			}

		}
	}

	public void setPlaySongIndex(int playSongIndex) {
		this.playSongIndex = playSongIndex;
	}

	public void setCurrentPlayScoreIndex(int currentPlayScoreIndex) {
		this.currentPlayScoreIndex = currentPlayScoreIndex;
	}

	/**
	 * Maps a seekbar position to its note or rest and asks each container for the play UI element
	 * drawn for it. The first container that has one is scrolled into view and becomes the resume
	 * point. When none matches, the touched element stays null and the flag stays false.
	 */
	private void setFocusPlaySoundBarFromSeekbarPosition(int seekbarElementPosition) {
		UIforBasicMusicScoreElementABS elementABS;
		BasicMusicScoreElementIF elementIF = playSoundOnlyNoteAndRestElementList.get(seekbarElementPosition);
		popupWindowManagerForEditMusicScorePannel.setIsTouchedDisplayForPlaySoundFromUser(false);
		popupWindowManagerForEditMusicScorePannel.setUserTouchedPlayBarUIElement(null);
		for (int i = 0; i < drawStaffAndUIElementsInLinearLayoutList.size(); i++) {
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(i);

			if ((elementABS = drawStaffAndUIElementsInLinearLayout.getFocusPlaySoundBarWhenTouchTheStaff(elementIF)) == null) continue;

			//현재의 악보를 화면에 보여줌
			playScrollHandler.sendEmptyMessage(i);

			popupWindowManagerForEditMusicScorePannel.setUserTouchedPlayBarUIElement(elementABS);
			currentPlayScoreIndex = i;
			playSongIndex = drawStaffAndUIElementsInLinearLayout.getPlayBarUIIndex(elementABS);
			popupWindowManagerForEditMusicScorePannel.setIsTouchedDisplayForPlaySoundFromUser(true);
			break;
		}

	}


	/**
	 * Removes the chord label from every UI element.
	 */
	private void setChordNull() {
		for (int i = 0; i < uIforBasicMusicScoreElementIFListForChord.size(); i++) {
			uIforBasicMusicScoreElementIFListForChord.get(i).setChord(null);
		}
	}

	/**
	 * With extracted chords, a multi-track file is built from the full score description;
	 * otherwise a melody-only file is built from the note and rest list with the melody volume and
	 * instrument.
	 */
	public File saveMidiFileToPlayScore(int editedUserBpm) {
		File currentMidiFile;
		if(isExtractedChord)
			currentMidiFile = Utils.makeMidiAndChordsMultiTrackFileFromElementList(getContext(), getMusicScoreInformationToMakeMidi(editedUserBpm));
		else{
			int melodyVolume = editMusicScoreMainActivity.getMelodyVolume();
			int melodyMidiNumber = editMusicScoreMainActivity.getMelodyHummingInstrumentMidiNumber();
			currentMidiFile = Utils.makeMidiFileElementList(melodyVolume, melodyMidiNumber, playSoundOnlyNoteAndRestElementList, editedUserBpm);
		}

		return currentMidiFile;
	}

	/**
	 * Collects what the multi-track MIDI build needs; a missing genre falls back to Ballad. The
	 * track count is the genre's instrument count plus one. Example: four instruments give five
	 * tracks, and an unknown list gives one track and a warning. The warning is posted with
	 * runOnUiThread because this runs on the rendering worker thread.
	 */
	private MusicScoreInformationToMakeMidi getMusicScoreInformationToMakeMidi(int editedUserBpm) {
		MusicScoreInformationToMakeMidi musicScoreInformationToMakeMidi = new MusicScoreInformationToMakeMidi();
		Genre genre = editMusicScoreMainActivity.getCurrentSelectedGenre();

		if (genre == null) {
			genre = Genre.Ballad;
		}
		musicScoreInformationToMakeMidi.setKeyAlternativeNum(editMusicScoreMainActivity.getExtractingAlternativeNum());
		musicScoreInformationToMakeMidi.setGenre(genre);
		musicScoreInformationToMakeMidi.setMelodyVolume(editMusicScoreMainActivity.getMelodyVolume());
		musicScoreInformationToMakeMidi.setInstrumentsVolumeRateMap(editMusicScoreMainActivity.getInstrumentVolumeRateMap());
		musicScoreInformationToMakeMidi.setTimeSignature(currentTimeSignature);

		musicScoreInformationToMakeMidi.setBpm(editedUserBpm);
		List<EnumAcompanimentInstrument> enumAcompanimentInstrumentListCheck = Utils.getAccompanimentInstrumentListFromGenre(getContext(),genre);
		if(enumAcompanimentInstrumentListCheck == null) editMusicScoreMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editMusicScoreMainActivity.showInvalideInstrumentInformation();
			}
		});
		int numOfGenreInsrument = (enumAcompanimentInstrumentListCheck == null) ? 0 : enumAcompanimentInstrumentListCheck.size();
		numOfGenreInsrument += 1; //멜로디 트랙이 추가되므로 악기 개수보다 1 증가한 값
		musicScoreInformationToMakeMidi.setNumOfTracks(numOfGenreInsrument);

		musicScoreInformationToMakeMidi.setMelodyMidiInstrumentNumber(editMusicScoreMainActivity.getMelodyHummingInstrumentMidiNumber());
		musicScoreInformationToMakeMidi.setEnumAcompanimentInstrumentMidiInstrumentNumberMap(editMusicScoreMainActivity.getEnumAcompanimentInstrumentMidiInstrumentNumberMap());
		musicScoreInformationToMakeMidi.setBasicMusicScoreElementIfList(currentBasicMusicScoreElementIFList);

		musicScoreInformationToMakeMidi.setEnumAcompanimentInstrumentListMap(currentAcompanimentInstrumentElementListMap);
		musicScoreInformationToMakeMidi.setExtractedChords(currentOriginalExtractedChordsByCKey);
		musicScoreInformationToMakeMidi.setDisplayChords(currentExtractedChords);
		Log.i("pitch curKey", currentKeySigNumberForPitchOfExtractedChords + "");

		// Shuffle and NewAge pass the key number unchanged; other genres pass it through
		// Utils.getKeyIntValuePitchUpOrDown with 7 for Classical and 5 otherwise.
		if (genre == Genre.Shuffle || genre == Genre.NewAge)
			musicScoreInformationToMakeMidi.setKeyAddPitchUpNumberOfExtractedChord(currentKeySigNumberForPitchOfExtractedChords);
		else
			musicScoreInformationToMakeMidi.setKeyAddPitchUpNumberOfExtractedChord(Utils.getKeyIntValuePitchUpOrDown(currentKeySigNumberForPitchOfExtractedChords, (genre == Genre.Classical) ? 7 : 5));

		return musicScoreInformationToMakeMidi;
	}


	/**
	 * Builds each container's play UI element list; must run after the containers exist.
	 */
	private void setReadToPlaySoundStaffLayout() {
		for (DrawStaffAndUIElementsInLinearLayout testDrawUIElementLinearView : drawStaffAndUIElementsInLinearLayoutList) {
			testDrawUIElementLinearView.setPlayUIelement();
		}
	}

	/**
	 * Scrolling goes through the handler so that timer threads can request it.
	 */
	public void setScrollToPlayingLayout(int playingIndex) {
		playScrollHandler.sendEmptyMessage(playingIndex);
	}

	/**
	 * Counts down playDuration ticks on a new Timer that fires every 1 ms, starting at once. Below
	 * 1 the container is marked not playing and the timer ends. Example: 3 gives counts 2, 1 and
	 * 0, so it stops on the third tick. Because Timer.schedule with a period uses fixed delay, the
	 * real time can exceed the count. A pause also ends the timer.
	 */
	private void playBarThread(int playDuration, DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout) {
		final Timer timer = new Timer();    // declare new timer - final for access within internal class
		TimerTask timerTask = new TimerTask() {
			int playdu = playDuration;

			@Override
			public void run() {
				playdu--;
				if (playdu < 1) {
					drawStaffAndUIElementsInLinearLayout.setIsPlaying(false);
					timer.cancel();
					timer.purge();
				}

				if (isPauseToPlaysong) {
					timer.cancel();
					timer.purge();
				}
			}
		};
		timer.schedule(timerTask, 0L, 1L);
	}

	/**
	 * Clears the playing flag and recomputes play bar positions and durations from editedUserBpm;
	 * the seek sums in initAndStartMidiFromScore depend on these durations.
	 */
	private void initDurationTimeAndTickXInDrawStaffElements() {
		for (DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout : drawStaffAndUIElementsInLinearLayoutList) {
			drawStaffAndUIElementsInLinearLayout.setIsPlaying(false);
			drawStaffAndUIElementsInLinearLayout.setPlayBarTickXAndPlayDurationToPlayUIElementList(editedUserBpm);
		}
	}

	/**
	 * Schedules one PlayTimer per remaining play element, each firing at its start time. The start
	 * point is the user-touched element if there is one, else the paused element when
	 * playPausedEndTime is above 0, else the first element.
	 */
	private void reSetToPlayFromPause(long playPausedEndTime) {
		int drawstaffPauseIndex = 0, pauseIndex = 0, pauseDurationTime = 0;
		long minusTime = 0;
		long minusPlayedTime;
		List<UIforBasicMusicScoreElementABS> playDurationUIList;
		PlayTimer playTimer;
		DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout;
		if (popupWindowManagerForEditMusicScorePannel.isTouchedDisplayForPlaySoundFromUser()) {
			drawstaffPauseIndex = currentPlayScoreIndex;
			pauseIndex = playSongIndex;

			popupWindowManagerForEditMusicScorePannel.setIsTouchedDisplayForPlaySoundFromUser(false);
		} else {
			if (playPausedEndTime > 0) { //pause일 때
				// Elapsed play time is consumed from the head of the timer list. Example:
				// durations 500, 500, 500 and 700 elapsed: the first is removed leaving 200; the
				// second gives 200 - 500 = -300, so playback resumes at the second element with
				// 300 left.
				minusPlayedTime = playPausedEndTime - playStartTime;
				int playBarTimerListIndex = 0;
				//이미 재생된 timer는 제거하고, 일시정지된 위치의 drawstaff index와 element index를 구한다.
				while (playBarTimerList.size() > 0) {
					playTimer = playBarTimerList.get(playBarTimerListIndex);
					minusTime = minusPlayedTime - (long) playTimer.getDurationTime();
					if (minusTime >= 0) {
						minusPlayedTime = minusTime;
						playBarTimerList.remove(playBarTimerListIndex);
						continue;
					} else {
						drawstaffPauseIndex = playTimer.getDrawStaffIndex();
						pauseIndex = playTimer.getPlayIndex();
						playTimer.setDurationTime((int) (-1 * minusTime)); //실제 재생되어야 하는 시간으로 보정
						pauseDurationTime = (int) (-1 * minusTime);
						break;
					}

				}

				// The resumed element's play bar duration is shortened to what was left, so the
				// following start times line up with the audio.
				drawStaffAndUIElementsInLinearLayoutList.get(drawstaffPauseIndex).getPlayUIElementList().get(pauseIndex).setPlayBarDurationTime(pauseDurationTime);
			}

		}
		// The old timers have served their purpose; the list is rebuilt from the start point
		// below.
		playBarTimerList.clear();
		int addingTime = 0;
		playStartTime = System.currentTimeMillis();

		PlayTimerTask playTimerTask;

		for (int p = drawstaffPauseIndex; p < drawStaffAndUIElementsInLinearLayoutList.size(); p++) {
			drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(p);
			drawStaffAndUIElementsInLinearLayout.setInitPlaySoundBarHide();

			playDurationUIList = drawStaffAndUIElementsInLinearLayout.getPlayUIElementList();

			// Start offsets add up element by element. Example: staff 0 with resumed durations
			// [300, 500] and staff 1 with [400]: offsets are 0 and 300, then 500 is added after
			// staff 0, so staff 1's first element starts at 800.
			for (int i = ((p == drawstaffPauseIndex) ? pauseIndex : 0); i < playDurationUIList.size(); i++) {
				playTimerTask = new PlayTimerTask(p, i, drawStaffAndUIElementsInLinearLayout);
				if ((p == drawstaffPauseIndex && i == pauseIndex) || (p == 0 && i == 0)) {
					addingTime = 0;
				} else if (i != 0) {
					addingTime += playDurationUIList.get(i - 1).getPlayBarDurationTime();
				}
				playTimer = new PlayTimer(playDurationUIList.get(i).getPlayBarDurationTime(), p, i);
				Date timeForStart = new Date(playStartTime + addingTime);

				playBarTimerList.add(playTimer);

				playTimer.schedule(playTimerTask, timeForStart);
			}
			addingTime += playDurationUIList.get(playDurationUIList.size() - 1).getPlayBarDurationTime();

		}
	}


	/**
	 * Clears the touched play element, the current play element and the user-touched flag in the
	 * popup manager.
	 */
	public void setInitTouchPlayBar() {
		popupWindowManagerForEditMusicScorePannel.setUserTouchedPlayBarUIElement(null);
		popupWindowManagerForEditMusicScorePannel.setCurrentPlayUIElement(null);
		popupWindowManagerForEditMusicScorePannel.setIsTouchedDisplayForPlaySoundFromUser(false);
	}

	private void deleteMidiFile(File file) {
		Utils.deleteMidiFile(file);
	}

	/**
	 * Deletes the file only when a player exists; the player is stopped if needed, released and
	 * dropped.
	 */
	private void releaseMediaPlayerAndDeleteTempMidiFile(File file) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			deleteMidiFile(file);
		}
	}

	public boolean getEditMode() {
		return isDimEditMode;
	}

	/**
	 * In dim edit mode the title TextView is swapped for the EditText, prefilled with the cursor
	 * at the end, and the genre and center image are dimmed. Leaving the mode restores them. Every
	 * staff then gets the flag and is redrawn.
	 */
	public void setEditmode(boolean dimEditMode) {
		isDimEditMode = dimEditMode;
		if (isDimEditMode) {
			textViewTitleOfSong.setVisibility(View.INVISIBLE);
			editTextTitleOfSong.setVisibility(View.VISIBLE);
			editTextTitleOfSong.setText(textViewTitleOfSong.getText());
			editTextTitleOfSong.setSelection(editTextTitleOfSong.getText().length()); //커서자리

			returnLinearLayoutView.requestFocus();

			textViewGenreOfSong.setTextColor(getResources().getColor(R.color.musicscore_dim));
			imageViewTitleGenreCenter.setColorFilter(Utils.getEditDimFilter());
		} else {
			textViewGenreOfSong.setTextColor(getResources().getColor(R.color.musicscore_normal));
			textViewTitleOfSong.setVisibility(View.VISIBLE);
			editTextTitleOfSong.setVisibility(View.INVISIBLE);
			imageViewTitleGenreCenter.setColorFilter(Utils.getNormalStaffFilter());
		}

		for (DrawStaffOnLayout drawStaffOnLayout : drawStaffOnLayoutListForUI) {
			drawStaffOnLayout.setIsEditMode(dimEditMode);
			drawStaffOnLayout.invalidate();
		}

	}

	/**
	 * true copies the edited text into the shown title; false only empties the edit field.
	 */
	public void initTitleOfSongText(boolean saveDecision) {
		if (saveDecision) {
			textViewTitleOfSong.setText(editTextTitleOfSong.getText());
		} else {
			editTextTitleOfSong.setText("");
		}
	}

	public boolean isPauseToPlaysong() {
		return isPauseToPlaysong;
	}

	/**
	 * Clears the WAV path and the pause flag, then releases the player and deletes the given file
	 * if a player exists.
	 */
	private void releasePlaySound(File currentPlaySoundMidiFile) {
		playWavPath = null;

		isPauseToPlaysong = false;
		releaseMediaPlayerAndDeleteTempMidiFile(currentPlaySoundMidiFile);
	}

	/**
	 * Sums the play bar durations of the UI elements before the given one, in list order; null
	 * gives 0. Example: 500 and 250 before it give 750. The result is used as a MediaPlayer seek
	 * position, which is in milliseconds.
	 */
	private int getTotalDurationUntilUserTouchedPlayBarOnStaff(UIforBasicMusicScoreElementABS userTouchedPlayBarUIElement) {
		int totalDuration = 0;
		if (userTouchedPlayBarUIElement != null) {
			for (UIforBasicMusicScoreElementABS musicScoreElementABS : currentUIforBasicMusicScoreElementABSList) {
				if (musicScoreElementABS == userTouchedPlayBarUIElement) break;
				totalDuration += musicScoreElementABS.getPlayBarDurationTime();
			}
		}
		return totalDuration;
	}

	/**
	 * Runs on the rendering worker thread. It picks the start position, drops the old player,
	 * renders MIDI and then WAV, and starts a new player. The play bar is scheduled to match the
	 * start position.
	 */
	private void initAndStartMidiFromScore(final int playBackPosition) {
		initDurationTimeAndTickXInDrawStaffElements();
		int seekToDuration = playBackPosition;

		// A play bar the user touched overrides the paused position and becomes the current play
		// element; the touch is consumed here.
		if (popupWindowManagerForEditMusicScorePannel.getUserTouchedPlayBarUIElement() != null) {
			popupWindowManagerForEditMusicScorePannel.setCurrentPlayUIElement(popupWindowManagerForEditMusicScorePannel.getUserTouchedPlayBarUIElement());
			seekToDuration = getTotalDurationUntilUserTouchedPlayBarOnStaff(popupWindowManagerForEditMusicScorePannel.getUserTouchedPlayBarUIElement());

			popupWindowManagerForEditMusicScorePannel.setUserTouchedPlayBarUIElement(null);
		}

		try {
			//재생 시 악보 bpm값이 달라졌을 경우 다시 설정해주어야 한다
			if (mediaPlayer != null && previousPlayMidiBpm != 0 && previousPlayMidiBpm != editedUserBpm) {
				if (popupWindowManagerForEditMusicScorePannel.getCurrentPlayUIElement() != null) {
					seekToDuration = getTotalDurationUntilUserTouchedPlayBarOnStaff(popupWindowManagerForEditMusicScorePannel.getCurrentPlayUIElement());
					setFocusPlaySoundBarFromSeekbarElement(popupWindowManagerForEditMusicScorePannel.getCurrentPlayUIElement());
				}
				releasePlaySound(previousMidiFile);
			} else if (mediaPlayer != null) {
				releasePlaySound(previousMidiFile);
			}

			//1. midi 임시 파일 생성
			//2. 임시파일 Playing
			//3. playing 된파일 삭제처리
			File midiFile = saveMidiFileToPlayScore(editedUserBpm);
			// Every occurrence of mid in the absolute path is replaced to name the WAV target.
			String wavFilePath = midiFile.getAbsolutePath().replace("mid", "wav");

			String genreStr = "";
			if (editMusicScoreMainActivity.getCurrentSelectedGenre() != null)
				genreStr = editMusicScoreMainActivity.getCurrentSelectedGenre().toString();
			// Returns the WAV path on success; the genre name is empty when no genre is chosen.
			playWavPath = Utils.exportMidiToWavFromFluidSynth22(midiFile.getAbsolutePath(), wavFilePath, genreStr);

			// If the WAV export fails, nothing plays and playWavPath stays null. PlaySongTask then
			// stops waiting when this worker finishes.
			if(playWavPath != null) {  //wav 경로가 추출되었을 경우에만 플레이
				final File willPlayFile = new File(wavFilePath);
				previousPlayMidiBpm = editedUserBpm;
				previousMidiFile = willPlayFile;
				currentPlaySoundMidiFile = willPlayFile;

				mediaPlayer = new MediaPlayer();
				FileInputStream fis = new FileInputStream(willPlayFile);
				FileDescriptor fd = fis.getFD();
				mediaPlayer.setDataSource(fd);
				// Returning false lets MediaPlayer go on to call the completion listener, so an
				// error ends playback through the same cleanup.
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						return false;
					}
				});

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {

						mediaPlayer.start();
					}
				});

				// On completion the activity's controls are stopped, the play values reset and the
				// played WAV deleted.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						editMusicScoreMainActivity.stopSoundOfScore();
						initPlaySoundValues();
						releasePlaySound(willPlayFile);
					}
				});

				// seekTo needs a prepared player, so a non-zero start prepares synchronously,
				// seeks and starts here. From 0 it prepares asynchronously and starts in
				// onPrepared.
				if (seekToDuration > 0) {
					mediaPlayer.prepare(); //seekTo를 위해 동기로 준비
					mediaPlayer.seekTo(seekToDuration);
					mediaPlayer.start();
					reSetToPlayFromPause(playEndTime);
				} else {
					mediaPlayer.prepareAsync(); // 비동기
					reSetToPlayFromPause(0);
				}

			}
			// The MIDI file is only an intermediate and is deleted whether or not a WAV was made.
			if (midiFile != null) deleteMidiFile(midiFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getCurrentPlaySoundMidiFile() {
		return currentPlaySoundMidiFile;
	}

	/**
	 * Resets the resume indexes and position, clears play bar selection and allows staff touches
	 * again.
	 */
	private void initPlaySoundValues() {
		isPauseToPlaysong = false;
		playSongIndex = 0;
		currentPlayBackPosition = 0;
		currentPlayScoreIndex = 0;
		popupWindowManagerForEditMusicScorePannel.setUserTouchedPlayBarUIElement(null);
		popupWindowManagerForEditMusicScorePannel.setCurrentPlayUIElement(null);
		popupWindowManagerForEditMusicScorePannel.setIsAvailableToTouchOnStaff(true);
	}

	private void setInitAndHidePlayBar() {
		for (DrawStaffAndUIElementsInLinearLayout _drawStaffAndUIElementsInLinearLayout : drawStaffAndUIElementsInLinearLayoutList) {
			_drawStaffAndUIElementsInLinearLayout.setInitAndHidePlayBar();
		}

	}

	/**
	 * Hiding is delegated to the popup manager.
	 */
	public void setGonePlayBar() {
		popupWindowManagerForEditMusicScorePannel.setInitPlayBarHideAllStaff();
	}

	/**
	 * Zeroing playEndTime, and currentPlayBackPosition through initPlaySoundValues, makes the next
	 * play start from the beginning. Timers stop first so no task moves the bar after it is
	 * hidden.
	 */
	public void stopSongOfScore() {
		playEndTime = 0;
		setToStopPlayBarMoving();

		setInitAndHidePlayBar();
		initPlaySoundValues();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		// The player is released and dropped.
		mediaPlayer = null;
		deleteMidiFile(currentPlaySoundMidiFile);

		playWavPath = null;
	}

	/**
	 * Cancelling a Timer drops its scheduled tasks; purge removes them from its queue.
	 */
	private void setToStopPlayBarMoving(){
		//timer 돌고 있다면 정지 시킨다.
		for (PlayTimer forTimer : playBarTimerList) {
			if (forTimer != null) {
				forTimer.cancel();
				forTimer.purge();
			}
		}
	}

	/**
	 * The pause time is taken first so reSetToPlayFromPause can measure elapsed play. Only a
	 * playing player records its position and sets the pause flag. The WAV path is cleared so the
	 * next PlaySongTask waits for a fresh render.
	 */
	public void pauseSongOfScore() {
		playEndTime = System.currentTimeMillis();
		setToStopPlayBarMoving();

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			isPauseToPlaysong = true;
			popupWindowManagerForEditMusicScorePannel.setIsAvailableToTouchOnStaff(true);
			currentPlayBackPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
		}
		playWavPath = null;
	}

	/**
	 * A new task per call, since an AsyncTask can be executed only once.
	 */
	public void playSongOfScore() {
		PlaySongTask playSongTask = new PlaySongTask();
		playSongTask.execute();
	}

	public void invalidateDrawStaffList() {
		for (DrawStaffOnLayout drawStaffOnLayout : drawStaffOnLayoutListForUI) {
			drawStaffOnLayout.invalidate();
		}
	}

	public KeySignature getCurrentKeySignature() {
		return currentKeySignature;
	}

	/**
	 * Pushes the melody to JNI, then asks for chords for the genre, where Classical is sent as
	 * NewAge and no genre as an empty string. The call also passes the key number, the activity's
	 * alternative number and the sharp flag, which is true when no key signature is known. On a
	 * non-null result both chord arrays are stored and labels written per measure.
	 * isExtractedChord is set before the call, so it stays true even when no chords come back;
	 * exceptions are only logged.
	 */
	public void extractingChordsFromMelody() {
		isExtractedChord = true;
		currentPlayBackPosition = 0; //화음 추출시 재생시간이 달라질 수 있으므로 초기화
		setToResortingBasicElementListForJniVector();

		try {
			boolean isSharpKeysignature = true;
			if (currentKeySignature != null) isSharpKeysignature = currentKeySignature.isKindOfSharpsOrFlatKey();
			String genre = "";
			if (editMusicScoreMainActivity.getCurrentSelectedGenre() != null)
				genre = editMusicScoreMainActivity.getCurrentSelectedGenre().toString();
			//Classical은 NewAge로 추출
			if (editMusicScoreMainActivity.getCurrentSelectedGenre() == Genre.Classical)
				genre = Genre.NewAge.toString();
			String[] extractedChords = JNI.getChordsStringArray(genre, currentKeySigNumberForPitchOfExtractedChords, editMusicScoreMainActivity.getExtractingAlternativeNum(), isSharpKeysignature);
			String[] originalChords = JNI.getOriginalCKeyChords();

			if (extractedChords != null) {
				currentExtractedChords = extractedChords;
				currentOriginalExtractedChordsByCKey = originalChords;
				for(int i = 0; i < extractedChords.length; i++)
					Log.d("chords from jni", extractedChords[i]);

				for(int i = 0; i < originalChords.length; i++)
					Log.d("chords ori jni", originalChords[i]);

				Utils.setChordForEachMesureInStaff(uIforBasicMusicScoreElementIFListForChord, extractedChords);
				invalidateDrawStaffList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills parallel arrays sized to the whole list, but writes only notes, rests and bar lines
	 * and passes the written count. Notes use their first note; rests use pitch 0; bar lines use
	 * pitch -1 and duration 0, since durationValue is reset after each write. Example:
	 * [TimeSignature, Notes(60, 480), BarLine, Rest(240)] gives pitches 60, -1, 0, durations 480,
	 * 0, 240 and count 3.
	 */
	public void setToResortingBasicElementListForJniVector() {
		int pImagineScoreElementSize = 0, ixCurrent = 0;
		Notes notes;
		int[] pitchs = null;
		int[] durations = null;
		int pitchValue = 0, durationValue = 0;

		if (basicMusicScoreElementIFListForExtractingJNI != null) {
			pImagineScoreElementSize = basicMusicScoreElementIFListForExtractingJNI.size();
			pitchs = new int[pImagineScoreElementSize];
			durations = new int[pImagineScoreElementSize];

			for (BasicMusicScoreElementIF elementIF : basicMusicScoreElementIFListForExtractingJNI) {
				if (elementIF instanceof Notes) {
					notes = (Notes) elementIF;

					pitchValue = notes.getNoteAt(0).getPitch();
					durationValue = notes.getNoteAt(0).getRealDurationTime();
				} else if (elementIF instanceof Rest) {
					pitchValue = 0;
					durationValue = ((Rest) elementIF).getRealDurationTime();
				} else if (elementIF instanceof BarLine) //barline은 pitch를 -1로 설정
					pitchValue = -1;
				else continue;
				pitchs[ixCurrent] = pitchValue;
				durations[ixCurrent] = durationValue;
				ixCurrent++;
				durationValue = 0;
			}
			JNI.setPitchAndDuration(pitchs, durations, ixCurrent);
		}
	}

	//연속된 쉼표들의 duration을 첫 쉼표에 합쳐 하나로 만든다.
	private void sumRemainOfRestDurationInEditedMusicScorePitchAndDurationList(List<PitchAndDuration> pitchAndDurationList) {
		int totalRestDuration;
		int nextItemIndex;
		PitchAndDuration pitchAndDuration;
		PitchAndDuration nextPitchAndDuration;


		for (int i = 0; i < pitchAndDurationList.size(); i++) {
			pitchAndDuration = pitchAndDurationList.get(i);
			totalRestDuration = pitchAndDuration.getDuration();

			if (pitchAndDuration.getPitch() == 0) {
				if (pitchAndDurationList.size() > (nextItemIndex = (i + 1))) {
					while (pitchAndDurationList.size() > nextItemIndex) {
						nextPitchAndDuration = pitchAndDurationList.get(nextItemIndex);
						if (nextPitchAndDuration.getPitch() == 0) {
							totalRestDuration += nextPitchAndDuration.getDuration();
							pitchAndDurationList.remove(nextItemIndex);
						} else {
							break;
						}
					}
					pitchAndDuration.setDuration(totalRestDuration);
					i = nextItemIndex;
				}
			}
		}
	}

	/**
	 * Rebuilds the whole score from playSoundPitchAndDurationList under a new TimeSignature; a
	 * failed rebuild is only logged.
	 */
	public void changeTimeSignatureOfScore(int topNumber, int bottomNumber) {
		TimeSignature changedTimeSignature = new TimeSignature(topNumber, bottomNumber);
		currentTimeSignature = changedTimeSignature;

		try {
			setMusicScoreFromSavedFileOrAsEditTimeSignature(changedTimeSignature);
			returnLinearLayoutView.invalidate();
		} catch (UnusualDataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the key value of the first KeySignature found.
	 */
	private void setCurrentKeySignatureIntegerValueOfWholeStaff(List<BasicMusicScoreElementIF> resortingList) {
		for (BasicMusicScoreElementIF elementIF : resortingList) {
			if (elementIF instanceof KeySignature) {
				currentKeySigNumberForPitchOfExtractedChords = ((KeySignature) elementIF).getKeysignatureValue();
				break;
			}
		}
	}


	/**
	 * Takes the first TimeSignature found.
	 */
	private void setCurrentTimeSignature(List<BasicMusicScoreElementIF> resortingList) {
		for (BasicMusicScoreElementIF elementIF : resortingList) {
			if (elementIF instanceof TimeSignature) {
				currentTimeSignature = (TimeSignature) elementIF;
				break;
			}
		}
	}

	//changedTimeSignature가 null이면 저장된 정보로부터, 아니면 바뀐 timeSignature로 악보를 만든다.
	private void setMusicScoreFromSavedFileOrAsEditTimeSignature(TimeSignature changedTimeSignature) throws UnusualDataException {
		// A changed time signature removes the current containers and regenerates elements from
		// the stored pairs with savedBPMFromLoadFile and the current key. Otherwise the saved
		// score is read.
		List<BasicMusicScoreElementIF> basicMusicScoreElementIFList;
		if (changedTimeSignature != null) {
			for (DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout : drawStaffAndUIElementsInLinearLayoutList) {
				linearLayoutMainLayout.removeView(drawStaffAndUIElementsInLinearLayout);
			}
			basicMusicScoreElementIFList = Utils.getBasicElementAsEditedTimeSignature(savedBPMFromLoadFile, changedTimeSignature, currentKeySignature, Utils.getDurationFromTimesignatureDownNumber(4), playSoundPitchAndDurationList);
		} else {
			basicMusicScoreElementIFList = getReadMusicScoreElementsObjectList(currentSaveScoreInfomation);
		}

		// A null element list or a missing activity aborts the build with UnusualDataException.
		if (basicMusicScoreElementIFList == null || editMusicScoreMainActivity == null)
			throw new UnusualDataException("saveScoreInformation is null in musicScoreFragment");
		// Only an unset key number (-1) is read from the score, so a key chosen through
		// changeKeysignature is kept across rebuilds.
		if (currentKeySigNumberForPitchOfExtractedChords == -1)
			setCurrentKeySignatureIntegerValueOfWholeStaff(basicMusicScoreElementIFList);
		setCurrentTimeSignature(basicMusicScoreElementIFList);

		currentBasicMusicScoreElementIFList = basicMusicScoreElementIFList;
		basicMusicScoreElementIFListForExtractingJNI = basicMusicScoreElementIFList;

		// Display must be built before the seekbar maximum and the play element lists, which read
		// the new containers and elements.
		setDisplayMusicScoreAsTimesignature(basicMusicScoreElementIFList);
		editMusicScoreMainActivity.setPlaySeekbarMax();
		setReadToPlaySoundStaffLayout();
	}

	/**
	 * Creates one AcompanimentInstrument per original chord for each instrument in the activity's
	 * volume map. Example: 8 chords and 3 instruments give three lists of 8, indexed like the
	 * chords. Requires currentOriginalExtractedChordsByCKey to be non-null.
	 */
	public void initCurrentAccompanimentInsrumentElementListMap() {
		currentAcompanimentInstrumentElementListMap = new HashMap<>();
		List<AcompanimentInstrument> acompanimentInstrumentList;
		AcompanimentInstrument acompanimentInstrument;

		if (editMusicScoreMainActivity != null && editMusicScoreMainActivity.getInstrumentVolumeRateMap() != null)
			for (EnumAcompanimentInstrument enumAcompanimentInstrument : editMusicScoreMainActivity.getInstrumentVolumeRateMap().keySet()) {
				acompanimentInstrumentList = new ArrayList<>();
				for (int i = 0; i < currentOriginalExtractedChordsByCKey.length; i++) {

					acompanimentInstrument = new AcompanimentInstrument(enumAcompanimentInstrument);
					acompanimentInstrument.setOriginalChord(currentOriginalExtractedChordsByCKey[i]);
					acompanimentInstrumentList.add(acompanimentInstrument);
				}
				currentAcompanimentInstrumentElementListMap.put(enumAcompanimentInstrument, acompanimentInstrumentList);
			}
	}

	/**
	 * Redraws first, then extracts chords when a genre is chosen; without a genre all chord state
	 * and labels are cleared.
	 */
	public void initStaffDisplayForAccompanimentInstrumentStaff() {

		changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
		if (editMusicScoreMainActivity.getCurrentSelectedGenre() != null) {
			extractingChordsFromMelody();
		} else {
			isExtractedChord = false;
			currentExtractedChords = null;
			currentOriginalExtractedChordsByCKey = null;
			setChordNull();
			invalidateDrawStaffList();
		}
	}

	public String[] getCurrentExtractedChords() {
		return currentExtractedChords;
	}

	public void setCurrentExtractedChords(String[] currentExtractedChords) {
		this.currentExtractedChords = currentExtractedChords;
	}

	public String[] getCurrentOriginalExtractedChordsByCKey() {
		return currentOriginalExtractedChordsByCKey;
	}

	public void setCurrentOriginalExtractedChordsByCKey(String[] currentOriginalExtractedChordsByCKey) {
		this.currentOriginalExtractedChordsByCKey = currentOriginalExtractedChordsByCKey;
	}

	public int getCurrentKeySigNumberForPitchOfExtractedChords() {
		return currentKeySigNumberForPitchOfExtractedChords;
	}

	public void setCurrentKeySigNumberForPitchOfExtractedChords(int keyNumOfPitch) {
		currentKeySigNumberForPitchOfExtractedChords = keyNumOfPitch;
	}

	public Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> getCurrentAcompanimentInstrumentElementListMap() {
		return currentAcompanimentInstrumentElementListMap;
	}

	/**
	 * True when there are more than two containers, or when their staff tracks add up to more than
	 * three. Example: two containers of two tracks give 4, so true.
	 */
	private boolean isOverDisplayCountOfTotallDrawStaffLayoutInDrawStaffAndUIElementLinearLayoutList() {
		boolean result = false;
		int totalStaff = 0;

		if (drawStaffAndUIElementsInLinearLayoutList.size() > 2) result = true;
		else {
			for (int i = 0; i < drawStaffAndUIElementsInLinearLayoutList.size(); i++) {
				totalStaff += drawStaffAndUIElementsInLinearLayoutList.get(i).getDrawStaffTrackListSize();
				if (totalStaff > 3) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the visible score from the element list. The clef is chosen once, the key signature
	 * is re-read, UI elements get weights, and any stored chords are reapplied. Staffs are then
	 * created and each is wrapped in a new container. All old views are removed first, so the
	 * container list always matches the staff list.
	 */
	private void setDisplayMusicScoreAsTimesignature(List<BasicMusicScoreElementIF> basicMusicScoreElementIFList) {
		if (editMusicScoreMainActivity != null) {
			List<DrawStaffOnLayout> drawStaffOnLayoutList;
			DrawStaffAndUIElementsInLinearLayout drawUIElementOnStaffLinearView;
			setPlaySoundOnlyNoteAndRestElementList(basicMusicScoreElementIFList);


			MusicScoreDrawManager musicScoreDrawManager = new MusicScoreDrawManager(editMusicScoreMainActivity.getCurrentSelectedGenre(), basicMusicScoreElementIFList, getActivity());
			if (currentKindOfClef == null)
				currentKindOfClef = musicScoreDrawManager.getKindOfClefFromBasicMusicElementList();
			currentKeySignature = musicScoreDrawManager.getKeysignatureFromBasicElementList();
			List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementIFs = musicScoreDrawManager.getDrawElementsAndSetWeightValue(currentKindOfClef);
			currentUIforBasicMusicScoreElementABSList = uIforBasicMusicScoreElementIFs;
			uIforBasicMusicScoreElementIFListForChord = uIforBasicMusicScoreElementIFs;
			if (currentExtractedChords != null)
				Utils.setChordForEachMesureInStaff(uIforBasicMusicScoreElementIFListForChord, currentExtractedChords);
			List<DrawStaffOnLayout> drawStaffOnLayoutList1 = musicScoreDrawManager.createStaffLayoutFromWeightDrawElements();
			drawStaffOnLayoutListForUI = drawStaffOnLayoutList1;
			DrawStaffOnLayout drawStaffOnLayout;

			drawStaffOnLayoutList = drawStaffOnLayoutList1;
			linearLayoutMainLayout.removeAllViews(); //기존거 다 제거
			drawStaffAndUIElementsInLinearLayoutList = new ArrayList<>();

			for (int i = 0; i < drawStaffOnLayoutList.size(); i++) {
				drawStaffOnLayout = drawStaffOnLayoutList.get(i);

				// Only the first staff shows the BPM, and it inherits the previous first staff's
				// BPM and key touch state.
				if(i == 0){
					if(firstSetBpmDrawStaffOnLayout != null){ //이전 악보의 bpm, key 터치 상태를 유지
						drawStaffOnLayout.setIsKeyTouchedFromUserOnStaffToEdit(firstSetBpmDrawStaffOnLayout.isKeyTouchedFromUserOnStaffToEdit());
						drawStaffOnLayout.setIsBPMTouchedFromUserOnStaffToEdit(firstSetBpmDrawStaffOnLayout.isBPMTouchedFromUserOnStaffToEdit());
					}
					firstSetBpmDrawStaffOnLayout = drawStaffOnLayout;
					drawStaffOnLayout.setBpm(editedUserBpm);
				}
				drawUIElementOnStaffLinearView = new DrawStaffAndUIElementsInLinearLayout(CONTEXT_OF_MUSICSCORE_FRAGEMENT);
				drawUIElementOnStaffLinearView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				drawStaffOnLayout.initDraw(musicScoreDrawManager.getColorValueFromGenre(), musicScoreDrawManager.getGenreColorFilter());
				drawUIElementOnStaffLinearView.addView(drawStaffOnLayout);
				drawUIElementOnStaffLinearView.setBarPlaySoundYPosition(drawStaffOnLayout.getStaffStartYvalue());
				drawStaffAndUIElementsInLinearLayoutList.add(drawUIElementOnStaffLinearView);
				linearLayoutMainLayout.addView(drawUIElementOnStaffLinearView);

			}
		}
	}

	private void plusViewForScore() {
	}

	/**
	 * Keeps only Notes and Rest elements, in order.
	 */
	private void setPlaySoundOnlyNoteAndRestElementList(List<BasicMusicScoreElementIF> basicMusicScoreElementIFList) {
		playSoundOnlyNoteAndRestElementList = new ArrayList<>();
		for (BasicMusicScoreElementIF elementIF : basicMusicScoreElementIFList) {
			if (!(elementIF instanceof Notes) && !(elementIF instanceof Rest)) continue;
			playSoundOnlyNoteAndRestElementList.add(elementIF);
		}
	}

	/**
	 * Number of playable elements; seekbar positions index into the same list.
	 */
	public int playElementSize() {
		return playSoundOnlyNoteAndRestElementList.size();
	}

	/**
	 * Hides all play bars, then shows the one for the seekbar position.
	 */
	public void setPlayTouchBarWhenControllingPlaySeekbar(int progress) {
		setInitPlayBarHideAllStaff();
		setFocusPlaySoundBarFromSeekbarPosition(progress);
	}

	/**
	 * Returns null when no score information was supplied, which makes the build throw. Otherwise
	 * it restores pairs, both BPMs and both signatures and regenerates the elements. Chord, key
	 * number and accompaniment state are restored only when saved chords exist. The duration map
	 * is set from the humming BPM with a quarter-note base.
	 */
	private List<BasicMusicScoreElementIF> getReadMusicScoreElementsObjectList(SaveScoreInfomation saveScoreInformation) {
		List<BasicMusicScoreElementIF> basicMusicScoreElementIFList = null;
		if (saveScoreInformation != null) {
			playSoundPitchAndDurationList = saveScoreInformation.getPitchAndDurationList();
			savedBPMFromLoadFile = saveScoreInformation.getSavedHummingbpm();
			editedUserBpm = saveScoreInformation.getEditedUsersBpm(); //사용자가 최종적으로 수정했던 BPM

			currentTimeSignature = saveScoreInformation.getTimeSignature();
			currentKeySignature = saveScoreInformation.getKeySignature();
			basicMusicScoreElementIFList = Utils.getBasicElementAsEditedTimeSignature(savedBPMFromLoadFile, currentTimeSignature, currentKeySignature, Utils.getDurationFromTimesignatureDownNumber(4), playSoundPitchAndDurationList);

			currentExtractedChords = saveScoreInformation.getExtractedChords();
			if (currentExtractedChords != null) {
				isExtractedChord = true;
				currentOriginalExtractedChordsByCKey = saveScoreInformation.getExtractedOriginalChordsByCKey();
				currentKeySigNumberForPitchOfExtractedChords = saveScoreInformation.getKeyNumOfChordsPitch();

				currentAcompanimentInstrumentElementListMap = saveScoreInformation.getAcompanimentInstrumentElementListMap();
			}
			Utils.setDurationTimeToEachDurationMap(savedBPMFromLoadFile, NoteAndRestDuration.QUARTER);
		}
		return basicMusicScoreElementIFList;
	}

	public void setCurrentSaveScoreInfomation(SaveScoreInfomation saveScoreInformation) {
		currentSaveScoreInfomation = saveScoreInformation;
	}

	/**
	 * The BPM is shown on the first staff of the latest build, so a score must already be drawn.
	 */
	public void setBpmOfScore(int bpm) {
		editedUserBpm = bpm;
		firstSetBpmDrawStaffOnLayout.setBpm(editedUserBpm);
		firstSetBpmDrawStaffOnLayout.invalidate();

	}

	/**
	 * Scans only the first note of each Notes. With no Notes the result is {0, 1000}, the starting
	 * values.
	 */
	public int[] getHighestLowestPitchOfBasicElementList() {
		int highest = 0;
		int lowerstPitch = 1000;
		Notes notes;
		for (int i = 0; i < currentBasicMusicScoreElementIFList.size(); i++) {
			if (currentBasicMusicScoreElementIFList.get(i) instanceof Notes) {
				notes = (Notes) currentBasicMusicScoreElementIFList.get(i);
				if (highest < notes.getNoteAt(0).getPitch()) {
					highest = notes.getNoteAt(0).getPitch();
				}
				if (lowerstPitch > notes.getNoteAt(0).getPitch()) {
					lowerstPitch = notes.getNoteAt(0).getPitch();
				}
			}
		}
		return new int[]{highest, lowerstPitch};
	}

	/**
	 * Highest first-note pitch over all Notes; 0 when there are none.
	 */
	private int getHighestPitchOfBasicElementList() {
		int highest = 0;
		Notes notes;
		for (int i = 0; i < currentBasicMusicScoreElementIFList.size(); i++)
			if (currentBasicMusicScoreElementIFList.get(i) instanceof Notes) {
				notes = (Notes) currentBasicMusicScoreElementIFList.get(i);
				if (highest < notes.getNoteAt(0).getPitch())
					highest = notes.getNoteAt(0).getPitch();
			}
		return highest;
	}

	/**
	 * Lowest first-note pitch over all Notes; 1000 when there are none.
	 */
	private int getLowestPitchOfBasicElementList() {
		int lowerstPitch = 1000;
		Notes notes;
		for (int i = 0; i < currentBasicMusicScoreElementIFList.size(); i++)
			if (currentBasicMusicScoreElementIFList.get(i) instanceof Notes) {
				notes = (Notes) currentBasicMusicScoreElementIFList.get(i);
				if (lowerstPitch > notes.getNoteAt(0).getPitch())
					lowerstPitch = notes.getNoteAt(0).getPitch();
			}
		return lowerstPitch;
	}

	public KindOfClef getCurrentKindOfClef() {
		return currentKindOfClef;
	}

	/**
	 * Any clef other than G becomes G; the redraw uses the new clef because it is already set.
	 */
	public void changeCurrentClef() {
		if (currentKindOfClef == KindOfClef.G) {
			currentKindOfClef = KindOfClef.F;
		} else {
			currentKindOfClef = KindOfClef.G;
		}
		changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
	}

	/**
	 * Shifts the first note of every Notes by uporDown when the range check passes and returns
	 * whether it did. Upward needs the highest pitch below 128; otherwise the lowest must be above
	 * 10. Example: lowest 11 and -1 shifts; lowest 10 changes nothing and returns false.
	 */
	public boolean setPitchUpOrDown(int uporDown) {
		boolean isPossiblePitchToUpOrDown = false;
		Notes notes;
		if (uporDown > 0) {
			if (getHighestPitchOfBasicElementList() < 128)
				isPossiblePitchToUpOrDown = true;
		} else {
			if (getLowestPitchOfBasicElementList() > 10)
				isPossiblePitchToUpOrDown = true;
		}

		if (isPossiblePitchToUpOrDown) {
			for (int i = 0; i < currentBasicMusicScoreElementIFList.size(); i++) {
				if (currentBasicMusicScoreElementIFList.get(i) instanceof Notes) {
					notes = (Notes) currentBasicMusicScoreElementIFList.get(i);
					notes.getNoteAt(0).setPitch(notes.getNoteAt(0).getPitch() + uporDown);
				}
			}
		}
		return isPossiblePitchToUpOrDown;
	}

	//조성을 반음 위아래로 바꾸고 멜로디 pitch도 함께 옮긴 뒤 화음을 다시 추출한다.
	public void changeKeysignature(boolean isKeyUp) {
		// Only the first KeySignature of the score is changed. The key number wraps within 0..11.
		// Example: 11 up gives 0, and 0 down gives (0 - 1 + 12) % 12 = 11; an unset -1 goes to 0
		// up or 10 down.
		for (BasicMusicScoreElementIF elementIF : currentBasicMusicScoreElementIFList) {
			if (!(elementIF instanceof KeySignature)) continue;
			KeySignature keySignature = (KeySignature) elementIF;
			if (isKeyUp) {
				currentKeySigNumberForPitchOfExtractedChords = (currentKeySigNumberForPitchOfExtractedChords + 1) % 12;
			} else {
				currentKeySigNumberForPitchOfExtractedChords = (currentKeySigNumberForPitchOfExtractedChords - 1 + 12) % 12;
			}
			// Each key number maps to a flat-or-sharp flag and an accidental count; 0 keeps the
			// defaults, no accidentals.
			int keySharpOrFlat = 0, keysigNumber = 0; //default C
			switch (currentKeySigNumberForPitchOfExtractedChords) {
				case 0:
					//c
					break;
				case 1:
					//db
					keySharpOrFlat = 1; keysigNumber = 5;
					break;
				case 2:
					//d
					keySharpOrFlat = 0; keysigNumber = 2;
					break;
				case 3:
					//eb
					keySharpOrFlat = 1; keysigNumber = 3;
					break;
				case 4:
					keySharpOrFlat = 0; keysigNumber = 4;
					break;
				case 5:
					keySharpOrFlat = 1; keysigNumber = 1;
					break;
				case 6:
					keySharpOrFlat = 0; keysigNumber = 6;
					break;
				case 7:
					//g
					keySharpOrFlat = 0; keysigNumber = 1;
					break;
				case 8:
					keySharpOrFlat = 1; keysigNumber = 4;
					break;
				case 9:
					keySharpOrFlat = 0; keysigNumber = 3;
					break;
				case 10:
					//bb
					keySharpOrFlat = 1; keysigNumber = 2;
					break;
				case 11:
					//b
					keySharpOrFlat = 0; keysigNumber = 5;
					break;
				default:
					break;
			}
			//flat이면 false
			if (keySharpOrFlat == 1) keySignature.setKindOfSharpsOrFlatKey(false);
			else keySignature.setKindOfSharpsOrFlatKey(true);
			keySignature.setNumberOfKey(keysigNumber);

			keySignature.setKeysignatureValue(currentKeySigNumberForPitchOfExtractedChords);
			currentKeySignature = keySignature;

			// The melody is moved by one in the same direction, then the score is redrawn and,
			// with a genre chosen, chords are extracted again.
			if (isKeyUp)
				setPitchUpOrDown(1);
			else setPitchUpOrDown(-1);

			changeMusicScoreAsWhatUserEdited(currentBasicMusicScoreElementIFList);
			if (editMusicScoreMainActivity.getCurrentSelectedGenre() != null)
				extractingChordsFromMelody();
			setEditmode(true);
			break;
		}
	}

	public int getEditedUserBpm() {
		return editedUserBpm;
	}

	public List<BasicMusicScoreElementIF> getCurrentBasicMusicScoreElementIFList() {
		return currentBasicMusicScoreElementIFList;
	}

	public List<PitchAndDuration> getPlaySoundPitchAndDurationList() {
		return playSoundPitchAndDurationList;
	}

	public List<BasicMusicScoreElementIF> getPlaySoundOnlyNoteAndRestElementList() {
		return playSoundOnlyNoteAndRestElementList;
	}

	public TimeSignature getCurrentTimeSignature() {
		return currentTimeSignature;
	}

	/**
	 * Delegates to the popup manager.
	 */
	public void setOffEditPannelsAndTouchedPointsofMusicScoreDisplay(boolean seekbarProgressChangeEditItem) {
		popupWindowManagerForEditMusicScorePannel.setOffEditPannelsAndTouchedPointsofMusicScoreDisplay(seekbarProgressChangeEditItem);

	}

	/**
	 * Does nothing before any container exists. BPM and key touch flags live on the first staff of
	 * the first container; the chord selection is cleared on the first staff of every container.
	 */
	public void setInitEdttingTouchedColor() {
		if (drawStaffAndUIElementsInLinearLayoutList == null || drawStaffAndUIElementsInLinearLayoutList.size() < 1)
			return;

		//첫 스태프가 BPM, key 값을 가지고 있다.
		DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayoutList.get(0);
		drawStaffAndUIElementsInLinearLayout.getDrawStaffOnLayoutAtIndex(0).setIsBPMTouchedFromUserOnStaffToEdit(false);
		drawStaffAndUIElementsInLinearLayout.getDrawStaffOnLayoutAtIndex(0).setIsKeyTouchedFromUserOnStaffToEdit(false);

		for (int i = 0; i < drawStaffAndUIElementsInLinearLayoutList.size(); i++) {
			DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayoutForChordTouchFalse = drawStaffAndUIElementsInLinearLayoutList.get(i);
			DrawStaffOnLayout drawStaffOnLayout = drawStaffAndUIElementsInLinearLayoutForChordTouchFalse.getDrawStaffOnLayoutAtIndex(0);
			drawStaffOnLayout.setFalseCurrentSelectedTouchedChordElement(); //화음 선택 상태 초기화
		}
	}


	/**
	 * Stops the play bar timers, releases the player with its WAV file and closes the edit popup.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		setToStopPlayBarMoving();
		releasePlaySound(currentPlaySoundMidiFile);
		if (popupWindowManagerForEditMusicScorePannel != null)
			popupWindowManagerForEditMusicScorePannel.dismissPopUpEditElement();
	}

	/**
	 * Shows a progress dialog while playback is prepared. The background step posts message 1 to
	 * playSoundHandler, then polls every 100 ms until playWavPath is set. The dialog closes only
	 * after that, or once the worker finishes without setting the path.
	 */
	private class PlaySongTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog has no title or message; its content is replaced by a bare progress
			// spinner.
			progressDialog = ProgressDialog.show(getContext(), null, null);
			progressDialog.setContentView(new ProgressBar(getContext()));
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Reset before posting message 1, so a true value left from an earlier run cannot end
			// the wait at once.
			isPlayPreparingFinished = false;
			playSoundHandler.sendEmptyMessage(1);
			while (playWavPath == null && !isPlayPreparingFinished) { //wav 파일이 만들어질 때까지 대기
				try {
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

	}

	/**
	 * A Timer that also remembers the duration and the container and play index of the element it
	 * starts. reSetToPlayFromPause reads these to locate a pause; each one schedules a single
	 * task.
	 */
	class PlayTimer extends Timer {
		private int durationTime;
		private int drawStaffIndex;
		private int playIndex;

		public PlayTimer(int durationTime, int drawStaffIndex, int playIndex) {
			this.durationTime = durationTime;
			this.drawStaffIndex = drawStaffIndex;
			this.playIndex = playIndex;
		}

		public int getDurationTime() {

			return this.durationTime;
		}

		/**
		 * Used to store the time still left for the element a pause landed in.
		 */
		public void setDurationTime(int durationTime) {
			this.durationTime = durationTime;
		}

		public int getPlayIndex() {

			return playIndex;
		}

		public int getDrawStaffIndex() {

			return drawStaffIndex;
		}
	}

	/**
	 * Fires at an element's start time on its PlayTimer thread. The first element of a container
	 * scrolls that container into view. When not paused it marks the container playing, moves the
	 * play bar to the element and syncs the popup and the seekbar. It then starts a countdown for
	 * the element's duration. When paused it only marks the container not playing.
	 */
	class PlayTimerTask extends TimerTask {

		private int playElementIndex = 0;
		private int drawStaffIndex = 0;
		private DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout;

		public PlayTimerTask(int drawStaffIndex, int playElementIndex, DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout) {
			this.playElementIndex = playElementIndex;
			this.drawStaffIndex = drawStaffIndex;
			this.drawStaffAndUIElementsInLinearLayout = drawStaffAndUIElementsInLinearLayout;
		}

		@Override
		public void run() {
			if (playElementIndex == 0) setScrollToPlayingLayout(drawStaffIndex);

			while (true) {
				if (isPauseToPlaysong) {
					drawStaffAndUIElementsInLinearLayout.setIsPlaying(false);
					break;
				}
				drawStaffAndUIElementsInLinearLayout.setIsPlaying(true);
				drawStaffAndUIElementsInLinearLayout.setPlayBarAutoIndex(playElementIndex);
				popupWindowManagerForEditMusicScorePannel.setCurrentPlayUIElement(drawStaffAndUIElementsInLinearLayout.getCurrentPlayUIElement());
				editMusicScoreMainActivity.setMatchSeekbarPlayBar();
				playBarThread(popupWindowManagerForEditMusicScorePannel.getCurrentPlayUIElement().getPlayBarDurationTime(), drawStaffAndUIElementsInLinearLayout);
				break;
			}
		}
	}
}
