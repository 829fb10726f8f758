package com.fensavio.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.analysis.JNI;
import com.fensavio.client.SongDao;
import com.fensavio.client.TrackInfo;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.MusicScoreLinearLayout;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GMSScoreFragment extends GMSFragment {

	private List<LinearLayout> verticalModeOneStaffLineLinearlayoutList;

	//Genre chords
	private String[] currentGenreChords;
	private String[] currentToAvaiableEditChords;
	private int[] currentToAvaiableEditUnsignedIntChords;
	public List<List<MusicalDrawUIElementABS>> measuresOfDrawMusicScoreElements;

	private AccidentalType currentKeysigAccidentalType = AccidentalType.SHARP;

	private TextView genreTextView;
	private TextView mPlayBar;
	private MusicalDrawUIElementABS prevPlayElement;
	private boolean isAutoScrollingModeWhilePlayingSong = true;
	private boolean isHorizontalMusicScoreMode = true;
	private ScrollView verticalModeMusicScoreScorllView;
	private boolean isScrolledByUserWhilePlayBack = false;
	private MusicScoreLinearLayout musicScoreSymbolsViewPannel;
	private int numOfVerticalMeasure = 2;
	private float verticalScollMPlayBarY;
	private float previousVerticalScollMPlayBarY = -1;

	private int minYElement = 99999;

	private EditHandler editingPannelHorizontalScrollControllHandler;
	private EditHandler autoScrollingPlayingBarHandler;
	private EditHandler playBarMoveBySeekbarHandler;
	private List<MusicalDrawUIElementABS> currentPlayElementList;
	private List<MusicalDrawUIElementABS> selectedElementList = new ArrayList<MusicalDrawUIElementABS>();
	private int playBarIndex;

	private View parentView;
	private LinearLayout editGuidePannel;

	/**
	 * Chord ids are built from the current key signature, so this must run after keysignatureValue
	 * is set. An unknown genre leaves the edit chords null and the unsigned table unchanged.
	 */
	private void chordIdMaker() {
		int[] chord_C = {
			getTriadChord(0, 0),
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(0, 5),
			getTriadChord(0, 7),
			getTriadChord(1, 9),
			getTriadChord(1, 11),
			getSeventhChord(1, 0),
			getTriadChord(0, 2),
			getSeventhChord(1, 2),
			getTriadChord(0, 4),
			getSeventhChord(1, 7),
			getSeventhChord(1, 9),
			getTriadChord(1, 5),
			getTriadChord(1, 7),
			getTriadChord(0, 10)
		};

		int[] newAge = {
			getTriadChord(0, 0),
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(0, 5),
			getTriadChord(0, 7),
			getTriadChord(4, 7),
			getTriadChord(1, 9),
			getSeventhChord(1, 0),
			getSeventhChord(1, 2),
			getTriadChord(0, 4),
			getSeventhChord(1, 7),
			getSeventhChord(1, 9),
			getTriadChord(0, 11),
			getTriadChord(1, 5),
			getTriadChord(1, 7),
			getTriadChord(0, 10),
			getTriadChord(2, 6)
		};

		int[] disco = {
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(1, 9),
		};

		int[] kidsFast = {
			getTriadChord(0, 0),
			getTriadChord(1, 2),
			getTriadChord(1, 4),
			getTriadChord(0, 5),
			getTriadChord(0, 7),
			getSeventhChord(1, 7),
			getTriadChord(1, 9),
		};

		switch (gmsActivity.CURRENT_SELECTED_GENRE) {
		case PIANO:
		case ROCK:
		case RNB:
		case BALLAD:
			currentToAvaiableEditChords = JNI.getChordsForEdit(chord_C,
					gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = chord_C;
			break;

		case CLASSICAL:
		case NEWAGE:
		case SHUFFLE:

		case SYNTH_POP:
		case BOSSANOVA:
		case HIPHOP_SNOW:

		case STRING_BANQUET:
		case STRING_ORCHESTRA:

		case SLOW:
		case TROPICAL_HOUSE:
		case AMBIENT:

		case CHILL:
		case BIT_8_HO:
		case BIT_8_P:
			currentToAvaiableEditChords = JNI.getChordsForEdit(newAge,
					gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = newAge;
			break;

		case DISCO:
		case HIPHOP:
			currentToAvaiableEditChords = JNI.getChordsForEdit(disco, gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = disco;
			break;

		case KIDS_FAST:
			currentToAvaiableEditChords = JNI.getChordsForEdit(kidsFast, gmsActivity.keysignatureValue,
					currentKeysigAccidentalType == AccidentalType.SHARP ? true : false);
			currentToAvaiableEditUnsignedIntChords = kidsFast;
			break;

		default:
			currentToAvaiableEditChords = null;
			break;
		}
	}

	private int getTriadChord(int chordType, int chordOrder) {
		// The chord id packs the chord type at bit 4 and the root in the low four bits, taken mod
		// 12 after shifting by the key signature. With key 0, getTriadChord(1, 2) gives (1 << 4) +
		// 2 = 18; with key 11 it gives 16 + 13 % 12 = 17.
		int chord = (((chordType) << 4) + (chordOrder + gmsActivity.keysignatureValue) % 12);
		return chord;
	}

	private int getSeventhChord(int chordType, int chordOrder) {
		// Seventh chords put the type at bit 7 instead of bit 4, so getSeventhChord(1, 7) with key
		// 0 gives 128 + 7 = 135. The root still wraps mod 12.
		int chord = (((chordType) << 7) + (chordOrder + gmsActivity.keysignatureValue) % 12);
		return chord;
	}

	public void setChordsJNIByKeysignature() {
		if (isHorizontalMusicScoreMode) {
			currentGenreChords = JNI.getChordsForEdit(getCurrentChordIdsByGenre(),
					gmsActivity.keysignatureValue,
					currentKeysigAccidentalType.getSharpMajorityForJNI());
		}
	}

	public void callMSGToRefreshMusicScore() {
		refreshEditedMusicScore();
	}

	/**
	 * undoRedoSelectedIndex is one-based, so it must be at least 1. Returns whether the genre was
	 * unchanged by the restore.
	 */
	private boolean executeUndoRedo() {
		SongDao undoRedoSelectedSongDao = undoRedoList
										  .get(undoRedoSelectedIndex - 1);
		unRedoSelectedSongDao = undoRedoSelectedSongDao;
		boolean isSameGenreBeforeSelect = true;

		// 1. Genre
		Map<Integer, TrackInfo> trackMap = undoRedoSelectedSongDao
										   .getTrackInfoMap();
		if (gmsActivity.CURRENT_SELECTED_GENRE != GenreEnum
		                                          .getGenreAt(undoRedoSelectedSongDao.getGenreCode())) {
			isSameGenreBeforeSelect = false;
		}

		// The genre is set before the bpm is stored, because the bpm map is keyed by the current
		// genre.
		gmsActivity.CURRENT_SELECTED_GENRE = GenreEnum
											 .getGenreAt(undoRedoSelectedSongDao.getGenreCode());

		gmsActivity.setGenreText();
		genreTextView.setText(GenreEnum.getGenreStringAt(gmsActivity,
		                      gmsActivity.CURRENT_SELECTED_GENRE.getGenreIndex()));

		// 2. bpm
		gmsActivity.bpm = undoRedoSelectedSongDao.getBpm();
		gmsActivity.setCurrentBpm();
		gmsActivity.genreBpmMap.put(gmsActivity.CURRENT_SELECTED_GENRE,
		                            gmsActivity.bpm);

		// 3. keysignatureValue
		gmsActivity.keysignatureValue = undoRedoSelectedSongDao.getKeySignature();
		// The key signature must be restored before the chord names are recomputed below.
		gmsActivity.setCurrentKeysignature();

		// 4. tsUpper, tsLower
		gmsActivity.tsUpper = undoRedoSelectedSongDao.getTsUpper();
		gmsActivity.tsLower = undoRedoSelectedSongDao.getTsLower();

		// 5. Clef
		gmsActivity.currentClefType = DrawClef.ClefType
									  .getClefTypeFromValue(undoRedoSelectedSongDao.getClefValue());

		List<int[]> dataList = Utils.getPitchesDurationsAnnexList(undoRedoSelectedSongDao);
		// Unreadable score data ends the activity. The genre, bpm and key already applied are not
		// rolled back.
		if (dataList == null) {
			Toast.makeText(gmsActivity, getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_SHORT).show();
			gmsActivity.finish();
			return isSameGenreBeforeSelect;
		}

		gmsActivity.pitches = dataList.get(0);
		gmsActivity.durations = dataList.get(1);
		gmsActivity.annexes = dataList.get(2);

		// 6. lyric
		gmsActivity.lyrics = Utils.lyricArrays(undoRedoSelectedSongDao
											   .getLyricString());

		gmsActivity.trackInfoOfGenreMap.put(gmsActivity.CURRENT_SELECTED_GENRE,
		                                    trackMap);
		gmsActivity.setGenreChordsMapInit();
		// 7. chord
		setCurrentChordIDs(undoRedoSelectedSongDao.getGetChordIds());

		// An empty chord id list keeps the previous chord names.
		if (getCurrentChordIdsByGenre().length > 0) {
			currentGenreChords = JNI.getChordsForEdit(
			                         getCurrentChordIdsByGenre(),
			                         gmsActivity.keysignatureValue,
			                         AccidentalType
			                         .getAccidentalTypeByKeysignature(gmsActivity.keysignatureValue) != AccidentalType.SHARP ? false : true);
		}

		// 8. extractingAlternativeNum
		gmsActivity.extractingAlternativeNum = undoRedoSelectedSongDao
											   .getAlternativeNumber();

		// Score info must be rebuilt before the horizontal panel is redrawn from it.
		gmsActivity.initMusicScoreInfo();

		addMusicScoreElementsToHorizontalViewPannel();
		setEnableEblButtons(-1, false);

		if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
			initPlayBarForSfSynth();
		} else {
			initPlayBar();
		}

		setInitPlayTimeCurrentGenre(false);

		return isSameGenreBeforeSelect;
	}

	/**
	 * The mode toggles on whether the vertical view is currently shown.
	 */
	private void setChangeMusicScoreViewMode() {
		verticalModeMusicScoreScorllView = (ScrollView) parentView
										   .findViewById(R.id.musicscore_vertical_mode_scroll_view);

		if (verticalModeMusicScoreScorllView.isShown()) {
			addMusicScoreElementsToHorizontalViewPannel();
			verticalModeMusicScoreScorllView.setVisibility(View.INVISIBLE);
			setEnableOptionsWhilePlaySong(true);

			if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH
					&& gmsActivity.sfPlayWithSoftSynth != null
					&& gmsActivity.sfPlayWithSoftSynth.isSynthPlaying()) {
				if (editGuidePannel != null) {
					editGuidePannel.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// Vertical mode converts pitch, duration and annex data before the layout is built
			// from it.
			convertPitchAndDurationAndAnnexes();

			addMusicScoreElementsToVerticalViewPannel();
			verticalModeMusicScoreScorllView.setVisibility(View.VISIBLE);
			setEnableOptionsWhilePlaySong(false);

			if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH
					&& gmsActivity.sfPlayWithSoftSynth != null
					&& gmsActivity.sfPlayWithSoftSynth.isSynthPlaying()) {
				if (editGuidePannel != null) {
					editGuidePannel.setVisibility(View.INVISIBLE);
				}
			}
			seekbarThumbAlpha(true);
		}

		// Boundaries are recomputed after either rebuild, because the elements were recreated.
		setPlayDurationBoundaryToNoteOrRestElements();
	}

	private void addMusicScoreElementsToVerticalViewPannel() {
		isHorizontalMusicScoreMode = false;

		if (JNI.setDrawElementFromSavedPnDAData(this,
		                                        "com/fensavio/main/GMSScoreFragment",
		                                        gmsActivity.currentClefType.getClefIntValue(),
		                                        gmsActivity.musicScoreInformation, gmsActivity.pitches,
		                                        gmsActivity.durations, gmsActivity.annexes, false)) {

			LinearLayout verticalViewPannel = (LinearLayout) parentView
											  .findViewById(R.id.add_musicscore_vertical_view);

			verticalViewPannel.removeAllViews();
			LinearLayout inputLayOut = null;
			verticalModeOneStaffLineLinearlayoutList = new ArrayList<LinearLayout>();
			List<OneMeasureView> oneMeasureViewList = getMeasureViews(false);

			for (int i = 0; i < oneMeasureViewList.size(); i++) {
				// a new staff line starts every (numOfVerticalMeasure + 1) measures
				if (i % (numOfVerticalMeasure + 1) == 0) {
					inputLayOut = new LinearLayout(gmsActivity);
					verticalModeOneStaffLineLinearlayoutList.add(inputLayOut);
					inputLayOut.setOrientation(LinearLayout.HORIZONTAL);
					inputLayOut
					.setLayoutParams(new LinearLayout.LayoutParams(
					                     ViewGroup.LayoutParams.WRAP_CONTENT,
					                     ViewGroup.LayoutParams.WRAP_CONTENT));

					verticalViewPannel.addView(inputLayOut);
				}

				inputLayOut.addView(oneMeasureViewList.get(i));
			}
		}

		setLyricsAndSelectedElements();
	}

	private void moveToRightSelectedElements() {

		// Nothing moves once there are 100 or more measures, or when nothing is selected.
		if (measuresOfDrawMusicScoreElements.size() >= 100
				|| !isSelectedElement()) {
			return;
		}

		MusicalDrawUIElementABS firstSelectedElement = selectedElementList
		                                              .get(0);
		MusicalDrawUIElementABS addingRestElement = null;

		// A 120-tick rest is inserted just before the first selected element, which shifts the
		// selection right. Both branches end up inserting at that element's index.
		for (int index = 0; index < gmsActivity.musicScoreElementList.size(); index++) {
			MusicalDrawUIElementABS drawUIElement = gmsActivity.musicScoreElementList
			                                        .get(index);

			if (drawUIElement == firstSelectedElement) {
				if (index == 0) {
					addingRestElement = null;
				} else {
					addingRestElement = drawUIElement;
				}

				break;
			}
		}

		if (addingRestElement != null) {
			int indexToAddElement = gmsActivity.musicScoreElementList
			                        .indexOf(addingRestElement);
			gmsActivity.musicScoreElementList.add(indexToAddElement,
			                                      new DrawRest(120));

		} else {
			gmsActivity.musicScoreElementList.add(0, new DrawRest(
			                                          120));
		}

		// The trailing rest is trimmed so the score length stays the same.
		deleteLastRestForEditingNote();

		refreshEditMusicScoreAndInitPlayMidi();
		editingPannelHorizontalScrollControllHandler.sendEmptyMessage(0);
	}

	/**
	 * Needs currentPlayElementList sorted by ascending play-duration boundaries. If no element
	 * contains findX, playBarIndex keeps its previous value, so callers must check the boundary
	 * again.
	 */
	private void binarySearch(int findX) {
		if (currentPlayElementList == null || currentPlayElementList.size() <= 0) {
			return;
		}

		int start = 0;
		int end = currentPlayElementList.size() - 1;

		while (start <= end) {
			int middle = (start + end) / 2;
			MusicalDrawUIElementABS currentMiddleElement = currentPlayElementList
			                                               .get(middle);
			int[] i_x = currentMiddleElement.getPlayDurationBoundary();

			// Both ends are inclusive, so a time equal to a shared edge matches whichever element
			// the search reaches first.
			if (i_x[0] <= findX && i_x[1] >= findX) {
				playBarIndex = middle;
				break;
			}

			if (i_x[1] < findX) {
				start = middle + 1;
			}

			if (i_x[0] > findX) {
				end = middle - 1;
			}
		}
	}

	private void setToMovePlayBarInPlayCurrentPosition(int currentPlayTime) {
		// playBarIndex may be stale or out of range after the search, which is why the bounds and
		// the boundary are tested again below.
		binarySearch(currentPlayTime);

		/*
		 * 여기서 play bar를 처리 한다.
		 */
		if (currentPlayElementList == null
				|| currentPlayElementList.size() <= 0
				|| playBarIndex >= currentPlayElementList.size()) {

			if (mPlayBar.isShown()) {
				mPlayBar.setVisibility(View.INVISIBLE);
			}

			prevPlayElement = null;

			return;
		}

		MusicalDrawUIElementABS playBarElement = currentPlayElementList
												 .get(playBarIndex);

		int[] i_x = playBarElement.getPlayDurationBoundary();

		// Outside every boundary, the bar keeps its last position and visibility.
		if (i_x[0] <= currentPlayTime && i_x[1] >= currentPlayTime) {
			if (!mPlayBar.isShown()) {
				mPlayBar.setVisibility(View.VISIBLE);
			}

			if (isAutoScrollingModeWhilePlayingSong && !isScrolledByUserWhilePlayBack) {
				if (isHorizontalMusicScoreMode) {
					int barX = (int) mPlayBar.getX();
					int[] xy = new int[2];
					mPlayBar.getLocationOnScreen(xy);

					// In horizontal mode the panel scrolls only once the bar reaches or passes the
					// screen's right edge. The bar's x is passed as the message code.
					if (xy[0] >= SCREEN_WIDTH) {
						autoScrollingPlayingBarHandler.sendEmptyMessage(barX);
					}
				} else {
					// A scroll message is sent only when the target line changes, not on every
					// play tick.
					if (previousVerticalScollMPlayBarY != verticalScollMPlayBarY) {
						autoScrollingPlayingBarHandler
						.sendEmptyMessage((int) verticalScollMPlayBarY);
						previousVerticalScollMPlayBarY = verticalScollMPlayBarY;
					}
				}
			}

			// 그리는 요소가 다른 경우 pitch play bar의 위치를 변경한다.
			if (prevPlayElement != playBarElement) {
				float playBarX = playBarElement.getStart_x()
								 + playBarElement.getParentOneMeasureView().getX();

				mPlayBar.animate().x(playBarX).setDuration(50).start();
				mPlayBar.setWidth(playBarElement.getWidth());

				if (!isHorizontalMusicScoreMode) {
					float currentLineY = ((ViewGroup) playBarElement
										  .getParentOneMeasureView().getParent()).getY();

					// The scroll target follows only even-numbered score lines, so the view moves
					// every second line.
					if (playBarElement.getParentOneMeasureView().getScoreLineIndex() % 2 == 0) {
						verticalScollMPlayBarY = currentLineY;
					}

					// minYElement offsets the bar from the top of the line layout.
					mPlayBar.setY(currentLineY + minYElement);
				}

				mPlayBar.setX(playBarX);

				prevPlayElement = playBarElement;
			}
		}
	}

	/**
	 * Shrinks the element before the selection by 120 and pads 120 after the selection, keeping
	 * the total length. Nothing moves if the selection starts at the first element.
	 */
	private void moveToLeftSelectedElements() {
		if (!isSelectedElement()) {
			return;
		}

		MusicalDrawUIElementABS firstSelectedElement = selectedElementList
		                                              .get(0);
		MusicalDrawUIElementABS lastSelectedElement = selectedElementList
		                                             .get(selectedElementList.size() - 1);

		MusicalDrawUIElementABS deletingElement = null;
		MusicalDrawUIElementABS afterDeletingElement = null;

		for (int index = 0; index < gmsActivity.musicScoreElementList.size(); index++) {
			MusicalDrawUIElementABS drawUIElement = gmsActivity.musicScoreElementList
			                                        .get(index);

			if (drawUIElement == firstSelectedElement) {
				if (index == 0) {
					return;
				}

				deletingElement = gmsActivity.musicScoreElementList
				                  .get(index - 1);
			}

			if (drawUIElement == lastSelectedElement) {
				if (index + 1 <= gmsActivity.musicScoreElementList.size() - 1) {
					afterDeletingElement = gmsActivity.musicScoreElementList
					                       .get(index + 1);
				}
			}
		}

		// An element shorter than 120 is left as is, but the score is still refreshed.
		if (deletingElement != null
				&& deletingElement.getPlayDuration() >= 120) {

			// Durations from 120 to 210 are removed outright. Longer ones are shortened, for
			// example 480 becomes 360.
			if (deletingElement.getPlayDuration() <= 210) {
				// tie type 2 ends a tie, 1 starts one, 0 is none
				if (deletingElement.getTieType() == 2) {
					MusicalDrawUIElementABS otherElement = gmsActivity.musicScoreElementList
					                                       .get(gmsActivity.musicScoreElementList
							                                       .indexOf(deletingElement) - 1);

					// When the removed element ended a tie, its predecessor loses a tie start, or
					// becomes a tie end if it did not start one.
					otherElement
					.setTieType((otherElement.getTieType() == 1) ? 0
							    : 2);

				}

				gmsActivity.musicScoreElementList.remove(deletingElement);

			} else {
				deletingElement.setPlayDuration(deletingElement
												.getPlayDuration() - 120);
			}

			// With nothing after the selection, the rest is appended at the end.
			if (afterDeletingElement == null) {
				gmsActivity.musicScoreElementList.add(new DrawRest(
				        120));
			} else {
				// The index is looked up again because the removal above shifted the positions.
				int indexToAddElement = gmsActivity.musicScoreElementList
				                        .indexOf(afterDeletingElement);

				if (indexToAddElement >= 0) {
					gmsActivity.musicScoreElementList.add(indexToAddElement,
					                                      new DrawRest(120));

				}
			}
		}

		refreshEditMusicScoreAndInitPlayMidi();
		editingPannelHorizontalScrollControllHandler.sendEmptyMessage(0);
	}

	private void setToInvisiblePlayBar() {
		mPlayBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * A linear scan for seek jumps, which does not depend on a previous index. Outside every
	 * boundary, the bar is hidden.
	 */
	private void setMovePlayBarToCurrentPosition(int currentPlayTime) {
		if (currentPlayElementList == null || currentPlayElementList.size() <= 0) {
			return;
		}

		for (int index = 0; index < currentPlayElementList.size(); index++) {
			MusicalDrawUIElementABS playBarElement = currentPlayElementList
													 .get(index);
			int[] i_x = playBarElement.getPlayDurationBoundary();

			if (i_x[0] <= currentPlayTime && i_x[1] >= currentPlayTime) {
				if (!mPlayBar.isShown()) {
					mPlayBar.setVisibility(View.VISIBLE);
				}

				playBarIndex = index;
				playBarMoveBySeekbarHandler.sendEmptyMessage(index);

				return;
			}
		}

		if (mPlayBar.isShown()) {
			mPlayBar.setVisibility(View.INVISIBLE);
		}
	}

	private void addMusicScoreElementsToHorizontalViewPannel() {
		isHorizontalMusicScoreMode = true;

		if (JNI.setDrawElementFromSavedPnDAData(this,
		                                        "com/fensavio/main/GMSScoreFragment",
		                                        gmsActivity.currentClefType.getClefIntValue(),
		                                        gmsActivity.musicScoreInformation, gmsActivity.pitches,
		                                        gmsActivity.durations, gmsActivity.annexes, true)) {
			// Chords are fetched only when the data loaded, before the measure views are built.
			getChordFromJNI(false);
			addMusicScoreSymbolsViewToPannel();
		}
	}

	private void setEnableToTouchOnEditPannel(boolean value) {
		if (value) {
			musicScoreSymbolsViewPannel
			.setOnTouchListener(getOnTouchListenerToEditPannel());
		} else {
			// A null listener disables touch editing on the panel.
			musicScoreSymbolsViewPannel.setOnTouchListener(null);
		}
	}

	private void addMusicScoreSymbolsViewToPannel() {
		musicScoreSymbolsViewPannel.removeAllViews();

		List<OneMeasureView> oneMeasureViewList = getMeasureViews(true);

		// Chords are attached after the measure views are built and before they are added to the
		// panel.
		setChordsToMusicScore();

		for (int index = 0; index < oneMeasureViewList.size(); index++) {
			musicScoreSymbolsViewPannel.addView(oneMeasureViewList.get(index));

		}

		setLyricsAndSelectedElements();
	}

	private void setLyricsAndSelectedElements() {
		// Selection is reset before lyrics are placed, because the elements were rebuilt.
		resetSelectedElement();
		setLyricsToHVmode();
	}

}
