/*
 * Shows a store page for one genre named by the launching Intent: its title, image and price, plus
 * buy or upgrade panels chosen by what is already owned. Below that is a mixer with one track row
 * per instrument of the genre. Each row edits a shared TrackInfo and slots in the parallel volume
 * and instrument-number lists, and the mute and solo buttons recompute every volume through
 * soundOnOff and soundOnCheck. Pressing play runs PlaySongTask, which builds MIDI bytes from
 * trackInfoMap, exports them to a WAV file and plays it with a MediaPlayer; when the genre's sound
 * font file is absent, a download button replaces play. A purchase goes from a payload request
 * through BillingProcessor to the callbacks at the end, which switch the panels to the purchased
 * label.
 */
package com.fensavio.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.RequestHandle;
import com.fensavio.analysis.JNI;
import com.fensavio.client.CallBackInterface;
import com.fensavio.client.TrackInfo;
import com.fensavio.client.UserClient;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.plan.a.IAPManager;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreMixerActivity extends ActivitiesManagerActivity implements
		CallBackInterface.DownGenreSf2CallBack, CallBackInterface.PurchaseCallBack,
		BillingProcessor.IBillingHandler {
	private ImageView playSong;
	private ImageView pause;
	/**
	 * Indexed by track row (volumeIndex) and sized in setTrackPannelByGenre. The seekbars, the
	 * mute/solo logic and the instrument picker rewrite it, while PlaySongTask reads only its
	 * size.
	 */
	private List<Integer> instrumentVolumeList;
	private List<Integer> instrumentNumberList;
	/**
	 * Replaced on each play press in PlaySongTask and released there, in onDestroy, or in its
	 * error listener, which also clears the field.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Rendered WAV file, set by PlaySongTask after a successful export; the task's wait loop and
	 * onPostExecute test it for null.
	 */
	private File willPlayFile = null;
	private TextView alreadyPurchasedTextView;
	private ConstraintLayout buyPannel, upgradeProPannel, buyWithProStorePannel,
			baseSf2DownMain;
	/**
	 * Billing client, created and initialized in onCreate and released in onDestroy; this activity
	 * is its handler.
	 */
	private BillingProcessor bp;
	/**
	 * Shared purchase spinner: showProgressDialog replaces it, and the billing and purchase
	 * callbacks dismiss it. PlaySongTask keeps its own.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Genre taken from the Intent; it drives the track panel, the MIDI render and the purchase
	 * success message.
	 */
	private GenreEnum currentPurchasingGenre;
	/**
	 * BuyItem for "function_pro"; null means the upgrade is not owned, which chooses the panel in
	 * initButtons and the branch in succeedpurchaseItemCallBack.
	 */
	private BuyItem pro;
	private ImageView downloadSf2;
	private ConstraintLayout rootView;
	/**
	 * Percentage text refreshed by setGenreSf2DownSizeInfoMap while the download overlay is up.
	 */
	private TextView baseSf2DownProgressTextView;
	/**
	 * Handle of the running sound font download, kept so onBackPressed can cancel it.
	 */
	private RequestHandle requestHandle;
	/**
	 * One TrackInfo per distinct instrumentOrder, keyed by that order; PlaySongTask turns it into
	 * the arrays for the MIDI render.
	 */
	private Map<Integer, TrackInfo> trackInfoMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_mixer_activity);
		// Billing has to exist before any panel can be clicked, because restoreItem and the
		// purchase callbacks call bp.
		bp = new BillingProcessor(this, IAPManager.PUBLIC_KEY, this);
		bp.initialize();
		rootView = (ConstraintLayout) findViewById(R.id.root_view);
		setResizeText(R.id.store_title, 65f);
		setTextViewHeightMargin(R.id.top_margin, 200);
		setTextViewHeightMargin(R.id.genre_title_margin, 190);
		setTextViewWidthMargin(R.id.genre_title_margin, 60);
		setResizeText(R.id.genre_title, 70f);
		setTextViewHeightMargin(R.id.selected_genre_area, 960);
		setTextViewWidthMargin(R.id.center_clickable_area, 256);
		setTextViewHeightMargin(R.id.center_clickable_area, 256);

		setTextViewWidthMargin(R.id.upgrade_pro_full_area, 720);
		setTextViewHeightMargin(R.id.upgrade_pro_full_area, 215);
		setTextViewHeightMargin(R.id.event_badge_area, 70);
		setTextViewWidthMargin(R.id.event_badge_area, 152);
		setTextViewWidthMargin(R.id.upgradepro_pannel_area, 720);
		setTextViewHeightMargin(R.id.upgradepro_pannel_area, 180);
		setTextViewWidthMargin(R.id.buy_with_pro_pannel_area, 720);
		setTextViewHeightMargin(R.id.buy_with_pro_pannel_area, 180);
		setTextViewWidthMargin(R.id.buy_with_pro_genre_area, 74);
		setTextViewHeightMargin(R.id.buy_with_pro_genre_area, 74);
		setTextViewWidthMargin(R.id.buy_with_pro_genre_area_margin, 38);
		setTextViewHeightMargin(R.id.buy_pannel_area, 180);
		setTextViewWidthMargin(R.id.buy_genre_area, 74);
		setTextViewHeightMargin(R.id.buy_genre_area, 74);
		setTextViewWidthMargin(R.id.buy_genre_area_margin, 38);
		setResizeText(R.id.upgradepro_textview, 60f);
		setResizeText(R.id.buy_genre_price_textview, 60f);
		setResizeText(R.id.buy_with_pro_genre_price_textview, 60f);
		setResizeText(R.id.genre_already_purchased_textview, 60f);
		setTextViewHeightMargin(R.id.genre_already_purchased_textview, 180);
		alreadyPurchasedTextView = (TextView) findViewById(R.id.genre_already_purchased_textview);
		upgradeProPannel = (ConstraintLayout) findViewById(R.id.upgradepro_full_pannel);
		buyWithProStorePannel = (ConstraintLayout) findViewById(R.id.buy_with_pro_pannel);
		buyPannel = (ConstraintLayout) findViewById(R.id.buy_pannel);
		downloadSf2 = (ImageView) findViewById(R.id.center_down_sf2_imageview);
		playSong = (ImageView) findViewById(R.id.center_play_song_imageview);
		pause = (ImageView) findViewById(R.id.center_pause_imageview);
		// Every action view starts hidden; initButtons and the sound font check below decide which
		// ones become visible.
		upgradeProPannel.setVisibility(View.INVISIBLE);
		buyWithProStorePannel.setVisibility(View.INVISIBLE);
		buyPannel.setVisibility(View.INVISIBLE);
		alreadyPurchasedTextView.setVisibility(View.INVISIBLE);
		downloadSf2.setVisibility(View.INVISIBLE);
		playSong.setVisibility(View.INVISIBLE);
		pause.setVisibility(View.INVISIBLE);
		pro = BuyItemManager.getBuyItem("function_pro");
		baseSf2DownProgressTextView = (TextView) findViewById(R.id.base_sf2_down_progress_text);
		baseSf2DownMain = (ConstraintLayout) findViewById(R.id.down_base_sf2_main);
		// Swallows touches while the download overlay is shown
		baseSf2DownMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		setResizeText(R.id.base_sf2_down_progress_text, 45f);
		// Extras: genre_index picks the GenreEnum, genre_resource_id the header image, and price
		// the text of both buy panels. A missing index reads as -1.
		final Intent intent = getIntent();
		final int genreIndex = intent.getIntExtra("genre_index",
				-1);
		final int genreResourceId = intent.getIntExtra(
				"genre_resource_id", -1);
		final String price = intent.getStringExtra("price");
		if (genreIndex < 0) {
			finish();
		}
		final GenreEnum genreEnum = GenreEnum.getGenreAt(genreIndex);
		((TextView) findViewById(R.id.genre_title)).setText(GenreEnum
				.getGenreStringAt(this, genreIndex));
		((ImageView) findViewById(R.id.selected_genre_imageview))
				.setImageResource(genreResourceId);
		currentPurchasingGenre = genreEnum;
		TextView buyPriceTextView = (TextView) findViewById(R.id.buy_genre_price_textview);

		((TextView) findViewById(R.id.buy_with_pro_genre_price_textview))
				.setText(price);
		buyPriceTextView.setText(price);
		initButtons(genreEnum);
		// When isExistSf2 reports the file missing, the download button takes the place of play;
		// the download writes into files/plug-in/<genre>/ under the same file name.
		if (!isExistSf2(genreEnum, "HumOn.sf2")) {
			playSong.setVisibility(View.INVISIBLE);
			pause.setVisibility(View.INVISIBLE);
			downloadSf2.setVisibility(View.VISIBLE);
			downloadSf2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Runs only after the user confirms the dialog below. The work is posted to
					// the main looper because it shows the overlay view.
					DialogRunIf dialogRunner = new DialogRunIf() {
						@Override
						public void runMethod() {
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											baseSf2DownMain.setVisibility(View.VISIBLE);
											// The target folder is created first, since the
											// download writes straight into it.
											File parentFiles = new File(
													getFilesDir().getPath()
															+ "/plug-in/"
															+ genreEnum);
											if (!parentFiles.isDirectory()) {
												parentFiles.mkdirs();
											}
											// Progress and completion come back to this activity
											// through setGenreSf2DownSizeInfoMap and
											// doneGenreSf2Down.
											requestHandle = UserClient
													.downSf2(
															genreEnum,
															genreEnum
																	.getDownloadSf2ServerFileName(),
															getFilesDir()
																	.getPath()
																	+ "/plug-in/"
																	+ genreEnum
																	+ "/HumOn.sf2",
															StoreMixerActivity.this,
															StoreMixerActivity.this);
										}
									});
						}
					};
					// Confirmation dialog whose text includes the download size in Mb taken from
					// the genre.
					Utils.getDialogWithOkCancel(
							StoreMixerActivity.this,
							getString(R.string.download_soundfont),
							String.format(
									getString(R.string.download_soundfont_desc),
									genreEnum.getDownloadSf2ServerFileVolume()
											+ "Mb"),
							getString(R.string.download),
							getString(R.string.cancel), dialogRunner);
				}
			});
		} else {
			pause.setVisibility(View.INVISIBLE);
			downloadSf2.setVisibility(View.INVISIBLE);
			playSong.setVisibility(View.VISIBLE);
		}
		playSong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Play stays disabled until a stop, a completion, a player error or a failed
				// render turns it back on.
				playSong.setEnabled(false);
				new PlaySongTask().execute();
			}
		});
		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// stop() without release keeps the player object; the next PlaySongTask releases
				// it before creating a new one.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				pause.setVisibility(View.INVISIBLE);
				playSong.setEnabled(true);
				playSong.setVisibility(View.VISIBLE);
			}
		});
		// GenreInstrumentInfo is initialized before setTrackPannelByGenre reads its resource map.
		GenreInstrumentInfo.init(this);
		setTrackPannelByGenre();
	}

	/**
	 * Returns true only when billing reports itemId as owned and the owned purchases reload, after
	 * handing the item to IAPManager with iap/buyItem.json. Callers start a new purchase only when
	 * this returns false.
	 */
	private boolean restoreItem(final String itemId) {
		if (bp.isPurchased(itemId)) {
			if (bp.loadOwnedPurchasesFromGoogle()) {
				IAPManager.restorePurchaseItemV3(this, bp, itemId,
						"iap/buyItem.json");
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks one of three layouts: an owned genre shows only the purchased label; STRING_ORCHESTRA
	 * without the pro item shows the upgrade panel and the buy-with-pro panel; any other case
	 * shows the plain buy panel. Each click tries restoreItem first, and only on false shows the
	 * spinner and requests a payload through UserClient.plRequest, whose reply arrives in
	 * payloadResultCallBack.
	 */
	private void initButtons(final GenreEnum genreEnum) {
		if (isAlreadyBoughtPremiumGenre(genreEnum)) {
			alreadyPurchasedTextView.setVisibility(View.VISIBLE);
			upgradeProPannel.setVisibility(View.INVISIBLE);
			buyPannel.setVisibility(View.INVISIBLE);
			buyWithProStorePannel.setVisibility(View.INVISIBLE);
		} else {
			if (GenreEnum.STRING_ORCHESTRA == genreEnum && pro == null) {
				alreadyPurchasedTextView.setVisibility(View.INVISIBLE);
				buyPannel.setVisibility(View.INVISIBLE);
				upgradeProPannel.setVisibility(View.VISIBLE);
				buyWithProStorePannel.setVisibility(View.VISIBLE);
				buyWithProStorePannel
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (!restoreItem(genreEnum
										.getPurchaseGnereName())) {
									showProgressDialog();
									Utils.firebaseNewLogEvent(
											"gr_buy",
											genreEnum.toString().toLowerCase());
									UserClient
											.plRequest(IAPManager.getUID(),
													IAPManager.getUserEmail(),
													IAPManager.getuPw(),
													genreEnum
															.getPurchaseGnereName(),
													progressDialog,
													StoreMixerActivity.this);
								}
							}
						});
				upgradeProPannel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!restoreItem("function_pro")) {
							showProgressDialog();
							Utils.firebaseLogNewEvent("upgrade_buy");
							UserClient.plRequest(IAPManager.getUID(),
									IAPManager.getUserEmail(),
									IAPManager.getuPw(),
									"function_pro", progressDialog,
									StoreMixerActivity.this);
						}
					}
				});
			} else {
				// All panels are hidden first so that only the buy panel ends up visible.
				alreadyPurchasedTextView.setVisibility(View.INVISIBLE);
				buyPannel.setVisibility(View.INVISIBLE);
				upgradeProPannel.setVisibility(View.INVISIBLE);
				buyWithProStorePannel.setVisibility(View.INVISIBLE);
				buyPannel.setVisibility(View.VISIBLE);
				buyPannel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!restoreItem(genreEnum.getPurchaseGnereName())) {
							showProgressDialog();
							Utils.firebaseNewLogEvent(
									"gr_buy",
									genreEnum.toString().toLowerCase());
							UserClient
									.plRequest(IAPManager.getUID(),
											IAPManager.getUserEmail(),
											IAPManager.getuPw(),
											genreEnum.getPurchaseGnereName(),
											progressDialog,
											StoreMixerActivity.this);
						}
					}
				});
			}
		}
	}

	/**
	 * Picker overlay shared by every row, created on the first instrument tap and then reused.
	 */
	private View trackInstBackView;

	/**
	 * Builds one row per GenreInstrumentInfo of the current genre, each followed by a spacer. Rows
	 * that share an instrumentOrder share one TrackInfo: the first row creates it from its own
	 * volume and number, and later rows reuse its selected number and copy its values into the
	 * list slot at that order. Example: orders 0, 1, 0 create two TrackInfo objects, and the third
	 * row shows the instrument picked on the first.
	 */
	public void setTrackPannelByGenre() {
		LinearLayout trackPannel = (LinearLayout) findViewById(R.id.mixer_pannel);
		// The lists are filled with zeros to this length and then written at row index i, so the
		// length has to cover every row of giia.
		int size = GenreInstrumentInfo.genreStringOrderLength(this,
				currentPurchasingGenre);
		instrumentVolumeList = new ArrayList<>(size);
		instrumentNumberList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			instrumentVolumeList.add(0);
			instrumentNumberList.add(0);
		}
		GenreInstrumentInfo[] giia = GenreInstrumentInfo
				.getGenreInstrumentResourcesMap().get(currentPurchasingGenre);
		trackInfoMap = new HashMap<>();
		// Shared by all rows so that any mute or solo change can recompute every track's volume.
		List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList = new ArrayList<>();
		for (int i = 0; i < giia.length; i++) {
			String instrumentName = giia[i].instrumentString;
			int instrumentOrder = giia[i].instrumentOrder;
			int selectedNumber = giia[i].number;
			TrackInfo tm = trackInfoMap.get(instrumentOrder);
			if (tm == null) {
				instrumentVolumeList.set(i, giia[i].volume);
				instrumentNumberList.set(i, giia[i].number);
				tm = new TrackInfo();
				tm.setInstrumentName(instrumentName);

				tm.setInstrumentOrder(instrumentOrder);
				tm.setVolume(giia[i].volume);
				tm.setSelectedInstNumber(selectedNumber);
				trackInfoMap.put(instrumentOrder, tm);
			} else {
				selectedNumber = tm.getSelectedInstNumber();
				instrumentVolumeList.set(tm.getInstrumentOrder(),
						tm.getVolume());
				instrumentNumberList.set(tm.getInstrumentOrder(),
						tm.getSelectedInstNumber());
			}
			trackPannel.addView(getTrackInstrumentView(i, instrumentName,
					giia[i].imageResourceId, giia[i].colorRecourceId,
					giia[i].opColorRecourceId, giia[i].instrumentNamesInGenre,
					selectedNumber, giia[i].instrumentNumberInGenre,
					soundOnOffForTrackInstrumentList, tm));
			trackPannel.addView(getTrackMargin40());
		}
	}

	/**
	 * Spacer whose height is 40 scaled by screen height; the same 40 reappears in the picker
	 * panel's Y offset.
	 */
	private View getTrackMargin40() {
		int fullWidth = (int) getPxSizeByHeight(40);
		View v = new View(this);
		v.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, fullWidth));
		return v;
	}

	/**
	 * Inflates one mixer row for the track at volumeIndex, tints it with colorid, and wires its
	 * volume seekbar, its mute and solo buttons and the instrument picker to tro and to the shared
	 * lists. The row is registered in soundOnOffForTrackInstrumentList before its first soundOnOff
	 * call, so that recomputation already includes it.
	 */
	private View getTrackInstrumentView(final int volumeIndex,
			String instrumentName, final int resourceid, final int colorid,
			final int opColorId, final String[] instrumentNamesInGenre,
			int selectedNumber, final Integer[] instrumentNumberInGenre,
			final List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList,
			final TrackInfo tro) {
		final int fullWidth = (int) getPxSizeByWidth(1324);
		final int fullHeight = (int) getPxSizeByHeight(340);
		final int trackInPannelHeight = (int) getPxSizeByHeight((340));
		LayoutInflater inflater = getLayoutInflater();
		final View tmv = inflater
				.inflate(R.layout.track_mixer_layout, null);
		tmv.setLayoutParams(new LinearLayout.LayoutParams(fullWidth, fullHeight));
		final ImageView instrumentCircleView = (ImageView) tmv
				.findViewById(R.id.instrument_image);
		instrumentCircleView.setImageResource(resourceid);
		instrumentCircleView.setColorFilter(
				ContextCompat.getColor(StoreMixerActivity.this, colorid),
				android.graphics.PorterDuff.Mode.MULTIPLY);
		final View view = tmv.findViewById(R.id.inst_radius_view);

		Log.d("mixop", "" + getResources().getColor(colorid));
		setStrokeRadiusBackgroundWithState(view, 50, 4, getResources()
				.getColor(colorid), getResources().getColor(colorid)
				+ 0x66000000, getResources().getColor(R.color.inst_bg));
		final TextView instrumentNameTextView = (TextView) tmv
				.findViewById(R.id.instrument_name_textview);
		boolean found = false;
		// Starts from the general instruments_name entry for the selected number, then prefers the
		// genre-specific name whose number matches.
		String originalText = getResources().getStringArray(
				R.array.instruments_name)[tro.getSelectedInstNumber()];
		for (int i = 0; i < instrumentNamesInGenre.length; i++) {
			if (instrumentNumberInGenre[i] == tro.getSelectedInstNumber()) {
				originalText = instrumentNamesInGenre[i];
				instrumentNameTextView.setText(originalText);
				found = true;
				break;
			}
		}
		// Falls back to the general instrument name when the genre has no matching entry
		if (!found) {
			instrumentNameTextView.setText(originalText);
		}
		instrumentNameTextView.setTextColor(getResources().getColor(colorid));
		setResizeText(tmv, R.id.instrument_name_textview, 40f);
		final ImageView trackSoundOnImage = (ImageView) tmv
				.findViewById(R.id.track_sound_on_imageview);
		final ImageView trackSoundOnOffImage = (ImageView) tmv
				.findViewById(R.id.track_sound_off_imageview);
		((TextView) tmv.findViewById(R.id.insrument_right_margin))
				.setWidth((int) getPxSizeByWidth(50));
		((TextView) tmv.findViewById(R.id.solo_margin))
				.setHeight((int) getPxSizeByHeight(45));
		ConstraintLayout trackInPannel = (ConstraintLayout) tmv
				.findViewById(R.id.track_in_pannel);
		trackInPannel.setBackground(getRadiusDrawable(25, "#202228"));
		final CustomSeekbar instrumentVolumeSeekbar = (CustomSeekbar) tmv
				.findViewById(R.id.track_volume_seekbar);
		soundOnOffForTrackInstrumentList
				.add(new SoundOnOffForTrackInstrument(instrumentVolumeSeekbar,
						tro, volumeIndex));
		instrumentVolumeSeekbar.setProgress(tro.getVolume());
		instrumentVolumeSeekbar.setColorValue(getResources().getColor(colorid));
		instrumentVolumeSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Any volume drag stops playback before the mix changes.
						stopPlay();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The value is stored only when the drag ends, in both the list slot and
						// the shared TrackInfo.
						instrumentVolumeList.set(volumeIndex,
								seekBar.getProgress());
						tro.setVolume(seekBar.getProgress());
					}
				});
		trackSoundOnImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlay();
				// Status 0 is normal, 1 muted and 2 solo. This button toggles solo: 0 or 1 goes to
				// 2, and 2 goes back to 0.
				int newSoloStatus = 0;
				switch (tro.getSoloStatus()) {
				case 0:
					newSoloStatus = 2;
					break;
				case 1:
					newSoloStatus = 2;
					break;
				case 2:
					newSoloStatus = 0;
					break;
				}
				tro.setSoloStatus(newSoloStatus);
				soundOnOff(newSoloStatus, trackSoundOnImage,
						trackSoundOnOffImage, instrumentVolumeSeekbar,
						colorid, opColorId,
						soundOnOffForTrackInstrumentList);
			}
		});
		trackSoundOnOffImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopPlay();
				// This button toggles mute: 0 or 2 goes to 1, and 1 goes back to 0.
				int newSoloStatus = 0;
				switch (tro.getSoloStatus()) {
				case 0:
					newSoloStatus = 1;
					break;
				case 1:
					newSoloStatus = 0;
					break;
				case 2:
					newSoloStatus = 1;
					break;
				}
				tro.setSoloStatus(newSoloStatus);
				soundOnOff(newSoloStatus, trackSoundOnImage,
						trackSoundOnOffImage, instrumentVolumeSeekbar,
						colorid, opColorId,
						soundOnOffForTrackInstrumentList);
			}
		});
		// Applies tro's current status to the new row's icons and seekbar.
		soundOnOff(tro.getSoloStatus(), trackSoundOnImage,
				trackSoundOnOffImage, instrumentVolumeSeekbar, colorid,
				opColorId, soundOnOffForTrackInstrumentList);
		// Tapping the instrument circle opens the picker. The overlay is inflated once, added over
		// rootView and reused by every row; only its panel position and contents are rebuilt on
		// each tap.
		view.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.firebaseLogNewEvent("mx_inst_any_change");
						final ConstraintLayout mainPannel;
						final int trackInPannelSelectInstNameHeight = (int) getPxSizeByHeight(60);
						if (trackInstBackView == null) {
							LayoutInflater inflater = getLayoutInflater();
							trackInstBackView = inflater.inflate(
									R.layout.track_mixer_select_inst, null);
							ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
									rootView.getWidth(), rootView.getHeight());
							trackInstBackView.setLayoutParams(params);
							rootView.addView(trackInstBackView);
							trackInstBackView.setY(0);
							trackInstBackView.setX(0);
							trackInstBackView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											trackInstBackView
													.setVisibility(View.INVISIBLE);
										}
									});
							mainPannel = (ConstraintLayout) trackInstBackView
									.findViewById(R.id.si_main_pannel);
							mainPannel
									.setLayoutParams(new RelativeLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											trackInPannelHeight));
							setResizeText(trackInstBackView,
									R.id.si_name_textview, 40f);
							((TextView) trackInstBackView
									.findViewById(R.id.si_left_margin))
									.setWidth((int) (tmv.getX() + instrumentCircleView
											.getX()));
							((TextView) trackInstBackView
									.findViewById(R.id.si_right_margin))
									.setWidth((int) getPxSizeByWidth(50));
							((TextView) trackInstBackView
									.findViewById(R.id.si_right_margin2))
									.setWidth((int) getPxSizeByWidth(50));
						} else {
							mainPannel = (ConstraintLayout) trackInstBackView
									.findViewById(R.id.si_main_pannel);
						}
						((TextView) trackInstBackView
								.findViewById(R.id.inst_back_boundary))
								.setHeight(fullHeight);
						// Lines the panel up with the tapped row: each row is fullHeight plus a 40
						// spacer, below a 190 offset. Example: at a scale where fullHeight is 340
						// px, volumeIndex 2 gives 2*340 + 190 + 40*2 = 950 px.
						mainPannel.setY(volumeIndex
								* fullHeight
								+ ((int) getPxSizeByHeight(190f))
								+ ((int) getPxSizeByHeight(40f))
								* volumeIndex);
						final ImageView siImage = (ImageView) trackInstBackView
								.findViewById(R.id.si_image);
						siImage.setImageResource(resourceid);
						siImage.setColorFilter(ContextCompat.getColor(
								StoreMixerActivity.this, colorid),
								android.graphics.PorterDuff.Mode.MULTIPLY);
						final TextView siNameTextView = (TextView) trackInstBackView
								.findViewById(R.id.si_name_textview);
						siNameTextView
								.setTextColor(getResources().getColor(colorid));
						final LinearLayout in_pannel = ((LinearLayout) trackInstBackView
								.findViewById(R.id.si_in_pannel));
						// Cleared on each tap because the panel is shared across rows.
						in_pannel.removeAllViews();
						int siItemSize = (int) getPxSizeByHeight(240f);
						int inInterval = (int) getPxSizeByWidth(50f);
						setTextViewHeightMargin(trackInstBackView,
								R.id.divider_h_si,
								240);
						// Adds one circular item per genre instrument, each followed by a spacer
						// view. The current selection gets the track color and sets the header
						// name.
						for (int i = 0; i < instrumentNamesInGenre.length; i++) {
							TextView instrumentViewInner = new TextView(
									StoreMixerActivity.this);
							instrumentViewInner.setGravity(Gravity.CENTER);
							LinearLayout.LayoutParams lpsi = new LinearLayout.LayoutParams(
									siItemSize, siItemSize);
							final int instNumberInGenre = instrumentNumberInGenre[i];
							final int instNumOrder = i;
							if (instNumberInGenre == tro
									.getSelectedInstNumber()) {
								instrumentViewInner.setTextColor(getResources()
										.getColor(colorid));
								instrumentViewInner.setBackground(getStrokeRadiusDrawableByNote5(
										240, getResources().getColor(
												colorid), 2));
								siNameTextView
										.setText(instrumentNamesInGenre[instNumOrder]);
							} else {
								instrumentViewInner.setTextColor(Color
										.parseColor("#ffffff"));
								instrumentViewInner
										.setBackground(getStrokeRadiusDrawableByNote5(
												240, "#ffffff", 2));
							}
							instrumentViewInner.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									getPxSizeByWidth(42));
							instrumentViewInner.setLines(2);
							instrumentViewInner
									.setEllipsize(TextUtils.TruncateAt.END);
							instrumentViewInner.setLayoutParams(lpsi);
							instrumentViewInner
									.setText(instrumentNamesInGenre[i]);
							in_pannel.addView(instrumentViewInner);
							View innerView = new View(StoreMixerActivity.this);
							innerView.setLayoutParams(new LinearLayout.LayoutParams(
									inInterval, 1));
							in_pannel.addView(innerView);
							instrumentViewInner
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											stopPlay();
											// Repaints every TextView child white; the spacers are
											// plain Views, so the instanceof check skips them.
											for (int i = 0; i < in_pannel
													.getChildCount(); i++) {
												if (in_pannel.getChildAt(i) instanceof TextView) {
													TextView tv = (TextView) in_pannel
															.getChildAt(i);
													tv.setTextColor(Color
															.parseColor("#ffffff"));
													tv.setBackground(getStrokeRadiusDrawableByNote5(
															240,
															"#ffffff", 2));
												}
											}
											((TextView) view)
													.setTextColor(getResources()
															.getColor(colorid));
											view.setBackground(getStrokeRadiusDrawableByNote5(
													240, getResources()
															.getColor(colorid),
													2));
											// A pick updates the list slot, the shared TrackInfo's
											// number and its index within the genre, and both the
											// picker header and the row label.
											instrumentNumberList.set(
													volumeIndex,
													instNumberInGenre);
											tro.setSelectedInstNumber(instNumberInGenre);
											tro.setInstrumentNumberOrder(instNumOrder);
											String text = instrumentNamesInGenre[instNumOrder];
											siNameTextView.setText(text);
											instrumentNameTextView.setText(text);
										}
									});

						}
						trackInstBackView.setVisibility(View.VISIBLE);
					}
				});
		return tmv;
	}

	/**
	 * Paints the row for a status. With 0, both icons are dimmed and the seekbar is enabled in the
	 * track color. With 1, the mute icon is colored and the seekbar is disabled in opColorId. With
	 * 2, the solo icon is colored and the seekbar is enabled. Any other value changes no view. It
	 * then recomputes every track's volume.
	 */
	private void soundOnOff(
			final int newSoloStatus,
			final ImageView trackSoundOnImage,
			final ImageView trackSoundOnOffImage,
			CustomSeekbar instrumentVolumeSeekbar,
			final int colorid,
			final int opColorId,
			List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList) {
		switch (newSoloStatus) {
		case 0:
			trackSoundOnImage.setColorFilter(ContextCompat.getColor(
					StoreMixerActivity.this, R.color.instrument_all_op),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			trackSoundOnOffImage.setColorFilter(ContextCompat.getColor(
					StoreMixerActivity.this, R.color.instrument_all_op),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			instrumentVolumeSeekbar.setEnabled(true);
			instrumentVolumeSeekbar.setMixerSeekbar(true);
			instrumentVolumeSeekbar.setColorValue(getResources().getColor(
					colorid));
			break;
		case 1:
			trackSoundOnImage.setColorFilter(ContextCompat.getColor(
					StoreMixerActivity.this, R.color.instrument_all_op),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			trackSoundOnOffImage.setColorFilter(ContextCompat.getColor(
					StoreMixerActivity.this, colorid),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			instrumentVolumeSeekbar.setMixerSeekbar(true);
			instrumentVolumeSeekbar.setEnabled(false);
			instrumentVolumeSeekbar.setColorValue(getResources().getColor(
					opColorId));
			break;
		case 2:
			trackSoundOnImage.setColorFilter(ContextCompat.getColor(
					StoreMixerActivity.this, colorid),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			trackSoundOnOffImage.setColorFilter(ContextCompat.getColor(
					StoreMixerActivity.this, R.color.instrument_all_op),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			instrumentVolumeSeekbar.setMixerSeekbar(true);
			instrumentVolumeSeekbar.setEnabled(true);
			instrumentVolumeSeekbar.setColorValue(getResources().getColor(
					colorid));
			break;
		}
		// 아래는 미디 소리 처리
		soundOnCheck(soundOnOffForTrackInstrumentList);
	}

	/**
	 * Rewrites instrumentVolumeList from every registered row. The first pass keeps the seekbar
	 * volume only for solo rows and zeros the rest; when no row is solo, a second pass restores
	 * the seekbar volume of normal rows and keeps muted rows at 0. Example: with volumes 80, 60,
	 * 70, statuses 0, 2, 1 give 0, 60, 0, and statuses 0, 0, 1 give 80, 60, 0.
	 */
	private void soundOnCheck(
			List<SoundOnOffForTrackInstrument> soundOnOffForTrackInstrumentList) {
		boolean haveSolo = false;
		int soundOnSize = 0;
		for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
			SoundOnOffForTrackInstrument stio = soundOnOffForTrackInstrumentList
					.get(i);
			switch (stio.trackInfo.getSoloStatus()) {
			case 2:
				haveSolo = true;
				instrumentVolumeList.set(stio.volumeIndex,
						stio.volumeSeekbar.getProgress());
				break;
			case 1:
				instrumentVolumeList.set(stio.volumeIndex, 0);
				break;
			case 0:
				soundOnSize++;
				instrumentVolumeList.set(stio.volumeIndex, 0);
				break;
			}
		}
		if (haveSolo == false) {
			for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
				SoundOnOffForTrackInstrument stio = soundOnOffForTrackInstrumentList
						.get(i);
				switch (stio.trackInfo.getSoloStatus()) {
				case 0:
					instrumentVolumeList.set(stio.volumeIndex,
							stio.volumeSeekbar.getProgress());
					break;
				case 1:
					instrumentVolumeList.set(stio.volumeIndex, 0);
					break;
				}
			}
		} else { // 솔로가 존재
			if (haveSolo == false && soundOnSize >= soundOnOffForTrackInstrumentList.size()) {
				for (int i = 0; i < soundOnOffForTrackInstrumentList.size(); i++) {
					SoundOnOffForTrackInstrument stio = soundOnOffForTrackInstrumentList
							.get(i);
					instrumentVolumeList.set(stio.volumeIndex,
							stio.volumeSeekbar.getProgress());
				}
			}
		}
	}

	/**
	 * Ties a row's seekbar to its TrackInfo and its slot in instrumentVolumeList, so soundOnCheck
	 * can read each row's status and current slider value.
	 */
	class SoundOnOffForTrackInstrument {
		public CustomSeekbar volumeSeekbar;
		public TrackInfo trackInfo;
		public int volumeIndex;

		public SoundOnOffForTrackInstrument(CustomSeekbar volumeSeekbar,
				TrackInfo trackInfo, int volumeIndex) {
			super();
			this.volumeSeekbar = volumeSeekbar;
			this.trackInfo = trackInfo;
			this.volumeIndex = volumeIndex;
		}
	}

	/**
	 * Billing reports a completed purchase; IAPManager records it against iap/buyItem.json and may
	 * call back to restore, which retries restoreItem for the same product.
	 */
	@Override
	public void onProductPurchased(@NonNull final String productId,
			@Nullable TransactionDetails details) {
		IAPManager.purchaseItemV3(this, details, productId,
				"iap/buyItem.json", new CallBackInterface.RestoreIf() {
					@Override
					public void restore() {
						restoreItem(productId);

					}
				});
	}

	@Override
	public void onPurchaseHistoryRestored() {

	}

	/**
	 * Only hides the purchase spinner; no message is shown.
	 */
	@Override
	public void onBillingError(int errorCode, @Nullable Throwable error) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A genre counts as owned whenever BuyItemManager has an entry under its purchase name.
	 */
	public boolean isAlreadyBoughtPremiumGenre(GenreEnum ge) {
		boolean result = false;
		BuyItem bi = BuyItemManager.getBuyItem(ge.getPurchaseGnereName());
		if (bi != null) {
			result = true;
		}
		return result;
	}

	@Override
	public void onBillingInitialized() {

	}

	/**
	 * Acts only on a playing player and resets the buttons. The player is kept, so the next
	 * PlaySongTask releases it.
	 */
	private void stopPlay() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				pause.setVisibility(View.INVISIBLE);
				playSong.setVisibility(View.VISIBLE);
				playSong.setEnabled(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (bp != null) {
			if (bp.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onDestroy() {
		// Releases billing and the player before the base teardown, and stops the player first if
		// it is still playing.
		if (bp != null) {
			bp.release();
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		super.onDestroy();

	}

	/**
	 * Renders the current mix and starts playback behind a blocking spinner. doInBackground builds
	 * the MIDI, exports it to WAV, deletes the MIDI, replaces the player and starts a thread that
	 * prepares it. The prepared listener then starts playback and swaps in the pause button.
	 */
	private class PlaySongTask extends AsyncTask<Object, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(StoreMixerActivity.this,
					R.style.MyAlertDialogStyle);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Object... params) {
			// The arrays are sized from the lists but filled by Utils.soundOnCheck from
			// trackInfoMap.
			int[] instrumentNumberArray = new int[instrumentNumberList.size()];
			int[] instrumentVolumeArray = new int[instrumentVolumeList.size()];
			Utils.soundOnCheck(trackInfoMap, instrumentVolumeArray,
					instrumentNumberArray);
			// The native call returns the MIDI bytes for the genre with these volumes and
			// instrument numbers.
			byte[] PLAY_MIDI_MESSAGE = JNI.getReferenceStoreGenreMidi(
					currentPurchasingGenre.toString(), instrumentVolumeArray,
					instrumentNumberArray);
			String path = Utils.getInternalPath(StoreMixerActivity.this);
			String defaultMidiFileName = Utils.getSaveFileName();
			boolean exportFailed = false;
			try {
				File midiFile = Utils.getMidiFile(path, defaultMidiFileName,
						PLAY_MIDI_MESSAGE);
				String midiPath = midiFile.getAbsolutePath();
				// The output path is derived by replacing "mid" with "wav" in the MIDI path.
				String outWavPath = midiPath.replace("mid", "wav");
				String msPrint = Utils.exportMidiToWavFromFluidSynth(
						midiFile.getAbsolutePath(), outWavPath,
						currentPurchasingGenre.toString());
				// The player reads the path the export returns, not outWavPath.
				willPlayFile = new File(msPrint);
				Utils.deleteMidiFile(midiFile);
			} catch (IOException e) {
				// The flag ends the wait loop below, so the task can finish without a file.
				exportFailed = true;
				e.printStackTrace();
			}
			// A new player is created on every play press and stored in the field. The earlier
			// instance is released first.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			// Data source and preparation are handled on a separate thread; prepareAsync returns
			// at once, and the prepared listener starts playback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (willPlayFile != null) {
							FileInputStream origin = new FileInputStream(
									willPlayFile);
							FileDescriptor fd = origin.getFD();
							mediaPlayer.setDataSource(fd);
							mediaPlayer
									.setOnErrorListener(new MediaPlayer.OnErrorListener() {
										@Override
										public boolean onError(MediaPlayer mp,
												int what, int extra) {
											return false;
										}
									});
							mediaPlayer
									.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										public void onPrepared(MediaPlayer mp) {
											playSong.setVisibility(View.INVISIBLE);
											pause.setVisibility(View.VISIBLE);
											mp.start();
										}
									});
							mediaPlayer
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
											playSong.setVisibility(View.VISIBLE);
											playSong.setEnabled(true);
											pause.setVisibility(View.INVISIBLE);
										}
									});
							// Replaces the listener set above. On error the player is stopped and
							// released, the field is cleared only if it still points to this
							// player, and play is turned back on. Returning true marks the error
							// as handled, so MediaPlayer does not call the completion listener.
							mediaPlayer
									.setOnErrorListener(new MediaPlayer.OnErrorListener() {
										@Override
										public boolean onError(MediaPlayer mp,
												int what, int extra) {
											try {
												mp.stop();
												mp.release();
												if (mediaPlayer == mp) {
													mediaPlayer = null;
												}
												playSong.setVisibility(View.VISIBLE);
												playSong.setEnabled(true);
												pause.setVisibility(View.INVISIBLE);
											} catch (Exception e) {
												e.printStackTrace();
											}
											return true;
										}
									});
							if (mediaPlayer.getCurrentPosition() > 0) {
								mediaPlayer.prepare();
								mediaPlayer.seekTo(mediaPlayer
										.getCurrentPosition());
							} else {
								mediaPlayer.prepareAsync();
							}
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}).start();
			// Blocks this background thread until the render above has set willPlayFile, polling
			// every 100 ms. It also stops once the export has thrown IOException.
			while (willPlayFile == null && !exportFailed) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Hides the spinner. Play is turned back on here only when no WAV was ever produced;
		 * otherwise the player callbacks do it.
		 */
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (willPlayFile == null) {
				playSong.setEnabled(true);
			}
		}
	}

	/**
	 * Both counts are truncated to whole megabytes before dividing, so the text moves in megabyte
	 * steps. Example: 30.9 MB read of 120 MB gives 30 / 120 * 100 = 25%.
	 */
	@Override
	public void setGenreSf2DownSizeInfoMap(GenreEnum ge,
			long bytes_readed, long bytes_total) {
		long readTotalMb = bytes_readed / (1024 * 1024);
		long bytesTotalMb = bytes_total / (1024 * 1024);
		baseSf2DownProgressTextView
				.setText((long) (((double) readTotalMb) / ((double) bytesTotalMb) * 100)
						+ "%");
	}

	/**
	 * Hides the overlay and shows play for any reported result.
	 */
	@Override
	public void doneGenreSf2Down(GenreEnum ge, int result) {
		baseSf2DownMain.setVisibility(View.INVISIBLE);
		pause.setVisibility(View.INVISIBLE);
		downloadSf2.setVisibility(View.INVISIBLE);
		playSong.setVisibility(View.VISIBLE);
	}

	/**
	 * While the download overlay is visible and the request is still live, back asks for
	 * confirmation and cancels the download on OK instead of leaving; in every other case it
	 * behaves as usual.
	 */
	@Override
	public void onBackPressed() {
		if (baseSf2DownMain != null) {
			if (baseSf2DownMain.isShown()) {
				if (requestHandle != null && !requestHandle.isCancelled()) {
					DialogRunIf dialogRunner = new DialogRunIf() {
						@Override
						public void runMethod() {
							baseSf2DownMain.setVisibility(View.INVISIBLE);
							requestHandle.cancel(true);
						}
					};
					Utils.getDialogWithOkCancel(this,
							getString(R.string.notification),
							getString(R.string.downloading_now),
							getString(R.string.ok), getString(R.string.cancel),
							dialogRunner);
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Non-cancelable spinner kept in the field so the billing callbacks can dismiss it.
	 */
	@Override
	public void showProgressDialog() {
		progressDialog = new ProgressDialog(StoreMixerActivity.this,
				R.style.MyAlertDialogStyle);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * The server payload for the requested product arrives, and the billing purchase flow is
	 * launched with it as the developer payload.
	 */
	@Override
	public void payloadResultCallBack(String payload, String productId,
			ProgressDialog pd) {
		bp.purchase(this, productId, payload);
	}

	/**
	 * Works out what was bought by reading BuyItemManager again: a genre entry means the genre
	 * purchase went through; otherwise a newly present pro item means the upgrade did. In both
	 * cases the product is consumed, the success popup appears only if consuming succeeds, and the
	 * panels switch to the purchased label. If pro was already held, it only calls restoreIf while
	 * billing still reports the product as owned.
	 */
	@Override
	public void succeedpurchaseItemCallBack(String productId,
			CallBackInterface.RestoreIf restoreIf) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		String title = null;
		String purchaseMessage = null;
		boolean show = false;
		boolean proOrGenre = false;
		BuyItem bi = BuyItemManager
				.getBuyItem(currentPurchasingGenre.getPurchaseGnereName());
		if (bi != null) {
			title = getString(R.string.purchase_succeeded);
			purchaseMessage = String.format(
					getString(R.string.youcan_enjoy_purchase_genre),
					GenreEnum.getGenreStringAt(this,
							currentPurchasingGenre.getGenreIndex()));
			if (bp.consumePurchase(productId)) {
				show = true;
			}
			proOrGenre = true;
		} else {
			if (pro == null) {
				pro = BuyItemManager.getBuyItem("function_pro");
				if (pro != null) {
					title = getString(R.string.congratulations_pro);
					purchaseMessage = getString(R.string.congratulations_pro_desc);
					if (bp.consumePurchase(productId)) {
						show = true;
					}
					proOrGenre = true;
				}
			} else {
				if (bp.isPurchased(productId)) {
					restoreIf.restore();
				}
			}
		}
		if (proOrGenre) {
			alreadyPurchasedTextView.setVisibility(View.VISIBLE);
			upgradeProPannel.setVisibility(View.INVISIBLE);
			buyPannel.setVisibility(View.INVISIBLE);
			buyWithProStorePannel.setVisibility(View.INVISIBLE);
		}
		if (show) {
			Utils.getPlanPopupDialogWithOk(this, title, purchaseMessage)
					.show();
		}
	}

	@Override
	public void failedSubsRestoreCallback() {

	}

	/**
	 * Shows an error popup; its OK consumes the item if billing still reports it as owned.
	 */
	@Override
	public void failedRestoreCallBack(final String itemId) {
		DialogRunIf dialogRunIf = new DialogRunIf() {
			@Override
			public void runMethod() {
				if (bp.isPurchased(itemId)) {
					bp.consumePurchase(itemId);
				}
			}
		};
		Utils.getPlanPopupDialogWithOk(this, "Restore Error\nPlease Re enter this screen again", dialogRunIf).show();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * OK on the popup retries restoreItem for the item.
	 */
	@Override
	public void failedPurchaseCallBack(final String itemId) {
		DialogRunIf dialogRunIf = new DialogRunIf() {
			@Override
			public void runMethod() {
				restoreItem(itemId);
			}
		};
		Utils.getPlanPopupDialogWithOk(this, "Purchase Error\nRestore?", dialogRunIf).show();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Consumes an owned item and shows the restore-succeeded popup only when consuming works; the
	 * spinner is dismissed either way.
	 */
	@Override
	public void consumeCheck(String itemId) {
		if (bp.isPurchased(itemId)) {
			if (bp.consumePurchase(itemId)) {
				Utils.getPlanPopupDialogWithOk(this,
						getString(R.string.restore_succeeded)).show();
			}
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
