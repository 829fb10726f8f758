/*
 * Static helpers shared by the app's screens, with no instance state of their own. They keep
 * counters, badge, plan and tutorial flags in SharedPreferences, serialize the guest album and
 * line-info objects to files, and build the app's popup dialogs. A song's packed note string is
 * decoded, loaded into the native JNI engine and rendered to MIDI, then to WAV, then mixed with a
 * vocal recording. Score elements are built from pitch and duration lists and written as MIDI with
 * javax.sound.midi. An export runs as a chain of threads and broadcasts (MIDI, WAV, m4a, then mp4)
 * that report to a progress dialog and handler kept in static fields, and that stop when the
 * receiver's running flag is cleared.
 */
package com.fensavio.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.musicg.wave.Wave;
import com.musicg.wave.WaveHeader;
import com.fensavio.analysis.JNI;
import com.fensavio.analytics.AnalyticsApplication;
import com.fensavio.badge.BadgeTextView;
import com.fensavio.client.AlbumDao;
import com.fensavio.client.SongDao;
import com.fensavio.client.TrackInfo;
import com.fensavio.main.ActivitiesManagerActivity;
import android.widget.EditText;
import com.fensavio.main.DialogRunIf;
import com.fensavio.main.GenreEnum;
import com.fensavio.main.PurchasePlanActivity;
import com.fensavio.main.R;
import com.fensavio.main.SignInOrSignUpActivity;
import com.fensavio.main.SplashActivity;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.record.LineInfoManager;
import com.fensavio.record.MyWaveHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

	/**
	 * Hands out song ids from a counter in the "album_info" preferences. It returns the stored
	 * value (3000000 the first time) and saves that value plus one, so the next call returns
	 * 3000001. apply() writes to disk later, but the in-memory preferences already hold the new
	 * value, so a quick second call in the same process does not repeat an id.
	 */
	public static int getSid(Context context) {
		SharedPreferences album_info = context.getSharedPreferences("album_info", 0);
		int sid = album_info.getInt("sid", 3000000);
		SharedPreferences.Editor edit = album_info.edit();
		edit.putInt("sid", sid + 1);
		edit.apply();
		return sid;
	}

	/**
	 * Same counter scheme for album ids, starting at 2000000; sids and aids are separate keys in
	 * the same preferences file, so they never share a counter.
	 */
	public static int getAid(Context context) {
		SharedPreferences album_info = context.getSharedPreferences("album_info", 0);
		int aid = album_info.getInt("aid", 2000000);
		SharedPreferences.Editor edit = album_info.edit();
		edit.putInt("aid", aid + 1);
		edit.apply();
		return aid;
	}

	/**
	 * A timestamp name accurate to the second, with no extension; two calls within the same second
	 * give the same name, and getMidiFile then overwrites the earlier file of that name.
	 */
	public static String getSaveFileName() {
		long time = System.currentTimeMillis();
		SimpleDateFormat dayTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return dayTime.format(new Date(time));
	}

	/**
	 * Writes the bytes to path/fileName.mid, replacing any file already there, and returns that
	 * File; the folder must already exist, since nothing here creates it.
	 */
	public static File getMidiFile(String path, String fileName, byte[] midiDataByte) throws IOException {
		File saveFile = new File(path, fileName + ".mid");
		FileOutputStream fos = new FileOutputStream(saveFile);
		fos.write(midiDataByte);
		fos.close();
		return saveFile;
	}

	public static void deleteMidiFile(File midiFile) {
		if (midiFile != null && midiFile.exists()) {
			midiFile.delete();
		}
	}

	/**
	 * Which quarter of the bar the metronome expects next (0 to 3); a quarter sounds only while
	 * this matches it, so many calls within one quarter play its beat once.
	 */
	private static int metronomeBipIndexByTimesignature = 0;

	/**
	 * Meant to be called again and again with the play position in ms. A bar is four beats, 4 ×
	 * 60000 / bpm ms long, split into four equal quarters. At 120 bpm the bar is 2000 ms and
	 * bipGap is 500; at 2300 ms the position is 300, the first quarter, so with the index at 0 the
	 * high beat plays and the index moves to 1, and later calls before 500 do nothing. With
	 * bipSoundOn false the index still advances, so the count stays in step while silent.
	 */
	public static void metronomeSoundOnByBpm(int bpm, long currentPlayTime, boolean bipSoundOn) {
		long delayMilli4Duration = (long) (60F / bpm * 4000F);
		long currentPos = currentPlayTime % delayMilli4Duration;
		long bipGap = delayMilli4Duration / 4;
		if (currentPos >= 0 && currentPos <= bipGap - 1) {
			// Only the first quarter of the bar uses sound 0, the high beat; the other three
			// quarters use sound 1.
			if (metronomeBipIndexByTimesignature == 0) {
				metronomeBipIndexByTimesignature = 1;
				if (bipSoundOn) {
					playFx(0);
				}
			}
		} else if (currentPos >= bipGap && currentPos <= bipGap * 2 - 1) {
			if (metronomeBipIndexByTimesignature == 1) {
				metronomeBipIndexByTimesignature = 2;
				if (bipSoundOn) {
					playFx(1);
				}
			}
		} else if (currentPos >= bipGap * 2 && currentPos <= bipGap * 3 - 1) {
			if (metronomeBipIndexByTimesignature == 2) {
				metronomeBipIndexByTimesignature = 3;
				if (bipSoundOn) {
					playFx(1);
				}
			}

		} else if (currentPos >= bipGap * 3 && currentPos <= bipGap * 4 - 1) {
			if (metronomeBipIndexByTimesignature == 3) {
				// The fourth quarter wraps the index back to 0, which is what lets the next bar's
				// first quarter sound again.
				metronomeBipIndexByTimesignature = 0;
				if (bipSoundOn) {
					playFx(1);
				}
			}
		}
	}

	/**
	 * Must run before any beat plays, because playFx reads the pool, the audio manager and the
	 * maximum volume set here. A pool from an earlier call is released first, so calling this
	 * again does not leave a second pool holding the sounds.
	 */
	public static void initMetronmeSoundPool(Context context) {
		if (fx_sound_pool != null) {
			fx_sound_pool.release();
		}
		// Two streams at most, one for each of the two sounds in fx_sound_id.
		fx_sound_pool = new SoundPool(fx_sound_id.length, AudioManager.STREAM_MUSIC, 0);
		fx_sound_id[0] = fx_sound_pool.load(context, R.raw.high_beat_16k, 1);
		fx_sound_id[1] = fx_sound_pool.load(context, R.raw.low_beat_16k, 1);
		fx_audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Kept as a float so that playFx divides the current volume without integer truncation.
		fx_max_volume = fx_audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Call when playback starts over, or the count resumes where it stopped. For example, left at
	 * 2 and restarted at position 0, the first two quarters stay silent, the third plays and moves
	 * the index to 3, and from the next bar the count runs in step again.
	 */
	public static void initMetronomeBipIndexZero() {
		metronomeBipIndexByTimesignature = 0;
	}

	private static float fx_max_volume;

	private static SoundPool fx_sound_pool;

	private static AudioManager fx_audio_manager;

	private static int[] fx_sound_id = { 0,// high beat
			0// low beat
	};

	/**
	 * Plays at the music stream's current share of its maximum, the same on both sides. Volume 7
	 * of 15 gives 0.47; an index outside fx_sound_id is ignored.
	 */
	private static void playFx(int index) {
		if (index >= 0 && index < fx_sound_id.length) {
			float volume_ratio = fx_audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC) / fx_max_volume;
			fx_sound_pool.play(fx_sound_id[index], volume_ratio, volume_ratio, // left,
					// right
					// volume
					0, // priority
					0, // loop
					1.0F // rate
			);
		}
	}

	/**
	 * Folder for generated MIDI and WAV files inside the app's private files directory, always
	 * ending in "/"; it is not created here, so writers such as getMidiFile need it to exist.
	 */
	public static String getInternalPath(Context context) {
		return context.getFilesDir().getPath() + "/ss/";
	}

	public static boolean allSpaceCheck(String text) {
		int spaceCnt = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				spaceCnt++;
			}
			// spaceCnt counts only spaces, so it reaches text.length() only for an all-space or
			// empty string.
		}
		if (spaceCnt >= text.length()) {
			return true;
		}
		return false;

	}

	/**
	 * Renders a MIDI file with the genre's sound through the native synth and blocks the calling
	 * thread until rendering ends. Songs under a minute are rendered whole (length -1); a song of
	 * a minute or more is cut at 59000 ms, so a 75 s song gives its first 59 s. Returns the output
	 * path, or null when anything throws a RuntimeException.
	 */
	public static String exportMidiToWavFromFluidSynth(String midiFilePath, String outputWavFilePath, String genreName) {
		try {
			android.media.MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(midiFilePath);
			// If the retriever reports no duration, parseInt throws NumberFormatException, a
			// RuntimeException, which the outer catch turns into a null result.
			int duration = Integer.parseInt((mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
			int minuteLength;
			if (duration < 60 * 1000) {
				minuteLength = -1;
			} else {
				minuteLength = 59 * 1000;
			}

			JNI.saveMIDIWithGenreAsync(midiFilePath, genreName, outputWavFilePath, minuteLength);

			// The native side reports how many bytes it has written so far; -1 marks the end of
			// rendering and is the only value that leaves this loop.
			long elasped_byte = JNI.getElaspedBytesForSaveMIDI();
			while (true) {
				if (elasped_byte == -1) {
					break;
				}
				try {
					elasped_byte = JNI.getElaspedBytesForSaveMIDI();
					// Waits 25 ms between polls while bytes are being written.
					if (elasped_byte > 0) {
						Thread.sleep(25);
					}
				} catch (InterruptedException e) {

				}
			}

			if (elasped_byte == -1) {
				return outputWavFilePath;
			} else {
				return null;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes every file under the folder, going down into subfolders, but keeps the folders
	 * themselves, so a tree of empty folders remains; a missing folder gives null from listFiles
	 * and nothing happens. removeDir below removes the folders too.
	 */
	public static void removeFiles(String filepath) {
		File f = new File(filepath);
		File[] files = f.listFiles();
		if (files != null) {
			try {
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()) {
							files[i].delete();
						} else if (files[i].isDirectory()) {
							removeFiles(files[i].getAbsolutePath());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the files directly in the folder are considered; subfolders and their contents are
	 * untouched, and the file named exactly except_name is kept.
	 */
	public static void removeFiles(String filepath, String except_name) {
		File f = new File(filepath);
		File[] files = f.listFiles();
		if (files != null) {
			try {
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile() && !except_name.equals(files[i].getName())) {
							files[i].delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Whole seconds in a position given in ms; minutes and seconds are split and then recombined,
	 * so 125400 ms gives 125.
	 */
	public static int getPlayTime(int current_time) {

		int sec = (current_time) / 1000;
		int min = sec / 60;
		sec = sec % 60;
		return 60 * min + sec;

	}

	/**
	 * Formats a position in ms as "mm:ss " with a trailing space: 125400 gives "02:05 ", while 100
	 * minutes or more print three minute digits.
	 */
	public static String getPlayTimeStr(int current_pos) {

		int sec = (current_pos) / 1000;
		int min = sec / 60;
		sec = sec % 60;
		return String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

	}

	/**
	 * Notice for a failed purchase, built on the titled OK dialog with the OK label changed;
	 * pressing OK only closes it.
	 */
	public static void showErrorPurchaseDialog(final ActivitiesManagerActivity owner) {

		String info = owner.getString(R.string.notice_info);
		String bodyText = owner.getString(R.string.purchase_error_desc);
		final Dialog errorPurchase = Utils.getPlanPopupDialogWithOk(owner, info, bodyText);

		TextView ok = (TextView) errorPurchase.findViewById(R.id.ok_text);
		ok.setText(owner.getString(R.string.understand_ok));

		errorPurchase.show();
	}

	/**
	 * Builds the body-only OK dialog and then gives OK a new listener that also closes every
	 * activity of the task. A view keeps one click listener, so this replaces the plain dismiss
	 * set in getPlanPopupDialogWithOk. The dialog is returned unshown.
	 */
	public static Dialog getPlanPopupDialogWithOkAndExit(final ActivitiesManagerActivity context, String bodyText) {

		final Dialog dialog = getPlanPopupDialogWithOk(context, bodyText);
		LinearLayout okBtn = (LinearLayout) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				ActivityCompat.finishAffinity(context);

			}
		});
		return dialog;

	}

	/**
	 * Builds but does not show the dialog; the caller must call show(). Because it is not
	 * cancelable, back and outside touches leave it open, so only OK closes it. The window is
	 * stretched to the activity's screen size with a transparent background, and the panel inside
	 * is sized from 1120 × 740 design units and centred by constraining all four sides to the
	 * parent.
	 */
	public static Dialog getPlanPopupDialogWithOk(final ActivitiesManagerActivity context, String bodyText) {

		final Dialog dialog = new Dialog(context, R.style.NewDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.plan_text_popup_with_ok, null);
		dialog.setContentView(dialogView);

		ConstraintLayout popUpLayout = (ConstraintLayout) dialogView.findViewById(R.id.popup_pannel);
		// The activity converts design units to pixels for this screen, separately for width and
		// height.
		ConstraintLayout.LayoutParams cParams = new ConstraintLayout.LayoutParams((int) context.getPxSizeByWidth(1120), (int) context.getPxSizeByHeight(740));
		cParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
		popUpLayout.setLayoutParams(cParams);

		TextView margin = (TextView) dialogView.findViewById(R.id.between_margin);
		// Gap between the body text and the button, 18 design units scaled by the activity.
		margin.setHeight(context.getHeightByIphone4Inch(18));

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = context.SCREEN_WIDTH;
		lp.height = context.SCREEN_HEIGHT;
		dialog.getWindow().setAttributes(lp);

		// Text sizes in design units, scaled by the activity: 55 for the title, 45 for the body
		// and the button.
		context.setResizeText(dialogView, R.id.title, 55);
		context.setResizeText(dialogView, R.id.sub_context, 45);
		context.setResizeText(dialogView, R.id.ok_text, 45);

		TextView title = (TextView) dialogView.findViewById(R.id.title);
		// The body-only form hides the title with GONE, so it takes no space in the layout.
		title.setVisibility(View.GONE);

		TextView title_contents = (TextView) dialogView.findViewById(R.id.sub_context);
		title_contents.setText(bodyText);

		LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		return dialog;



	}

	/**
	 * Same layout as the body-only form, but OK first dismisses and then runs dialogRunIf; a null
	 * dialogRunIf makes OK a plain close.
	 */
	public static Dialog getPlanPopupDialogWithOk(final ActivitiesManagerActivity context, String bodyText, final DialogRunIf dialogRunIf) {

		final Dialog dialog = new Dialog(context, R.style.NewDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.plan_text_popup_with_ok, null);
		dialog.setContentView(dialogView);

		ConstraintLayout popUpLayout = (ConstraintLayout) dialogView.findViewById(R.id.popup_pannel);
		ConstraintLayout.LayoutParams cParams = new ConstraintLayout.LayoutParams((int) context.getPxSizeByWidth(1120), (int) context.getPxSizeByHeight(740));
		cParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
		popUpLayout.setLayoutParams(cParams);

		TextView margin = (TextView) dialogView.findViewById(R.id.between_margin);
		margin.setHeight(context.getHeightByIphone4Inch(18));

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = context.SCREEN_WIDTH;
		lp.height = context.SCREEN_HEIGHT;
		dialog.getWindow().setAttributes(lp);

		context.setResizeText(dialogView, R.id.title, 55);
		context.setResizeText(dialogView, R.id.sub_context, 45);
		context.setResizeText(dialogView, R.id.ok_text, 45);

		TextView title = (TextView) dialogView.findViewById(R.id.title);
		title.setVisibility(View.GONE);

		TextView title_contents = (TextView) dialogView.findViewById(R.id.sub_context);
		title_contents.setText(bodyText);

		LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if (dialogRunIf != null) {
					dialogRunIf.runMethod();
				}
			}
		});
		return dialog;



	}

	/**
	 * Titled form: the title is shown with the given text, and OK only dismisses; the caller still
	 * has to call show().
	 */
	public static Dialog getPlanPopupDialogWithOk(final ActivitiesManagerActivity context, String title, String bodyText) {

		final Dialog dialog = new Dialog(context, R.style.NewDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.plan_text_popup_with_ok, null);
		dialog.setContentView(dialogView);

		ConstraintLayout popUpLayout = (ConstraintLayout) dialogView.findViewById(R.id.popup_pannel);
		ConstraintLayout.LayoutParams cParams = new ConstraintLayout.LayoutParams((int) context.getPxSizeByWidth(1120), (int) context.getPxSizeByHeight(740));
		cParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
		popUpLayout.setLayoutParams(cParams);

		TextView margin = (TextView) dialogView.findViewById(R.id.between_margin);
		margin.setHeight(context.getHeightByIphone4Inch(18));

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = context.SCREEN_WIDTH;
		lp.height = context.SCREEN_HEIGHT;
		dialog.getWindow().setAttributes(lp);

		context.setResizeText(dialogView, R.id.title, 55);
		context.setResizeText(dialogView, R.id.sub_context, 45);
		context.setResizeText(dialogView, R.id.ok_text, 45);

		TextView titleText = (TextView) dialogView.findViewById(R.id.title);
		titleText.setText(title);

		TextView title_contents = (TextView) dialogView.findViewById(R.id.sub_context);
		title_contents.setText(bodyText);

		LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		return dialog;


	}

	/**
	 * Two-button dialog where cancel only closes; it delegates with a null cancel callback.
	 */
	public static Dialog getDialogWithOkCancel(final ActivitiesManagerActivity context, String title, String context_text, String ok, String cancel, final DialogRunIf ok_run) {
		return getDialogWithOkCancel(context, title, context_text, ok, cancel, ok_run, null);
	}

	/**
	 * Unlike the OK-only builders, this one shows the dialog itself before returning it. Either
	 * button dismisses first and then runs its callback when one is given, so a callback may open
	 * another dialog or screen. Sizes and centring follow the same design-unit scheme as the OK
	 * dialogs.
	 */
	public static Dialog getDialogWithOkCancel(final ActivitiesManagerActivity context, String title, String context_text, String ok, String cancel, final DialogRunIf ok_run, final DialogRunIf cancel_run) {


		LayoutInflater inflater = context.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.plan_ok_canel_popup, null);
		final Dialog dialog = new Dialog(context, R.style.NewDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(dialogView);

		TextView margin = (TextView) dialogView.findViewById(R.id.between_margin);
		margin.setHeight(context.getHeightByIphone4Inch(18));

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = context.SCREEN_WIDTH;
		lp.height = context.SCREEN_HEIGHT;
		dialog.getWindow().setAttributes(lp);

		context.setResizeText(dialogView, R.id.title, 55);
		context.setResizeText(dialogView, R.id.sub_context, 45);
		context.setResizeText(dialogView, R.id.cancel_text, 45);
		context.setResizeText(dialogView, R.id.ok_text, 45);

		ConstraintLayout popUpLayout = (ConstraintLayout) dialogView.findViewById(R.id.popup_pannel);
		ConstraintLayout.LayoutParams cParams = new ConstraintLayout.LayoutParams((int) context.getPxSizeByWidth(1120), (int) context.getPxSizeByHeight(740));

		cParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
		cParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
		popUpLayout.setLayoutParams(cParams);

		TextView popupTitle = (TextView) dialogView.findViewById(R.id.title);
		popupTitle.setText(title);


		TextView info = (TextView) dialogView.findViewById(R.id.sub_context);
		info.setText(context_text);

		TextView okText = (TextView) dialogView.findViewById(R.id.ok_text);
		okText.setText(ok);

		TextView cancelText = (TextView) dialogView.findViewById(R.id.cancel_text);
		cancelText.setText(cancel);

		LinearLayout cancelBtn = (LinearLayout) dialogView.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancel_run != null) {
					cancel_run.runMethod();
				}
			}
		});
		LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if (ok_run != null) {
					ok_run.runMethod();
				}
			}
		});


		// The dialog is not cancelable, so back would otherwise do nothing. This closes it when
		// the back key is released, without running cancel_run. Returning false leaves the key
		// event unhandled.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return false;
			}
		});

		dialog.show();
		return dialog;

	}


	/**
	 * Signs the user out locally. It empties the purchased-item map, wipes every key of the
	 * "user_info" preferences and ends the Facebook login session. Afterwards the per-user plan
	 * keys read below use uid -1.
	 */
	public static void deleteUserInfo(Context context) {
		BuyItemManager.setBuyItemMap(null);
		SharedPreferences shared = context.getSharedPreferences("user_info", 0);
		SharedPreferences.Editor e = shared.edit().remove("");
		e.clear();
		e.apply();
		logoutFacebookSession(context);
	}

	public static void logoutFacebookSession(Context context) {
		LoginManager.getInstance().logOut();
	}

	/**
	 * The password rule: 6 to 16 characters, each a letter, a digit or a printable ASCII symbol
	 * (no spaces).
	 */
	public static boolean isValidPWRegular_e(EditText pwEditText) {
		String pw = pwEditText.getText().toString();
		// matches() needs the whole string to fit: '!' to '~' is every printable ASCII character
		// except space. So "abc123" passes, "abc 123" fails on the space, "abc12" is too short at
		// 5 and non-ASCII letters fail.
		return pw.matches("[\\x21-\\x7E]{6,16}");
	}

	/**
	 * Tells that the e-mail already belongs to an account (join answered RESP_007).
	 */
	public static void showDuplicatedEmail(final ActivitiesManagerActivity context, int signUpType, String email) {
		// A null e-mail is shown as an empty string in the message; the dialog has the
		// notification title and a plain OK.
		final Dialog dialog = getPlanPopupDialogWithOk(context, context.getString(R.string.notification),
				context.getString(R.string.email_already_used, email == null ? "" : email));
		dialog.show();
	}

	/**
	 * When herenow is false the sign-in screen starts in a new task that clears the old one, so it
	 * is left alone in the back stack. When true it is pushed on top, and the activities below
	 * stay.
	 */
	public static void logOut(final ActivitiesManagerActivity context, boolean herenow) {
		deleteUserInfo(context);
		Intent intent = new Intent(context, SignInOrSignUpActivity.class);
		if (!herenow) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Only clears the local user data and session; no screen is started.
	 */
	public static void logOutWithStartGuestMode(final ActivitiesManagerActivity context) {
		deleteUserInfo(context);
	}

	/**
	 * For each channel the native engine reports for the genre, checks whether the track's chosen
	 * instrument is in that channel's instrument list. A track whose choice is not found gets the
	 * value the native call wrote into chVelocitys for that channel. trackInfoMap needs keys 0 to
	 * ch_cnt-1, and the arrays hold seven channels. Any exception is printed, and the tracks after
	 * it are left as they were.
	 */
	public static void setTrackInfoForNotExistingDefaultInstNum(GenreEnum genre, Map<Integer, TrackInfo> trackInfoMap) {
		try {
			int[] chInstPrograms = new int[7];
			int[] chVelocitys = new int[7];
			ArrayList<String[]> instrumentIdsArr = new ArrayList<>();
			ArrayList<Integer[]> instrumentsArrForChannel = new ArrayList<>();
			int ch_cnt = JNI.getChannelVolumes(genre.toString(), chInstPrograms, chVelocitys, instrumentIdsArr, instrumentsArrForChannel);
			for (int i = 0; i < ch_cnt; i++) {
				TrackInfo trackInfo = trackInfoMap.get(i);
				Integer[] instruments = instrumentsArrForChannel.get(i);
				boolean isExists = false;
				for (Integer instrumentId : instruments) {
					if (instrumentId == trackInfo.getSelectedInstNumber()) {
						isExists = true;
						break;
					}
				}
				if (!isExists) {
					trackInfo.setSelectedInstNumber(chVelocitys[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the song's packed note string into three int arrays (pitches, tick lengths, third
	 * values) for the native engine. It returns null when the string cannot be read or holds no
	 * notes. It also changes songDao: an old-format song is rewritten in version 2, and chord ids
	 * are cleared when their count no longer matches the number of bars.
	 */
	public static List<int[]> getPitchesDurationsAnnexList(SongDao songDao) {
		String[] splitedAPitchList;
		try {
			// Splitting on "0x" gives an empty first piece, since the string starts with the
			// marker; the empty pieces are dropped below. A null string throws, and the method
			// returns null.
			splitedAPitchList = songDao.getpNdNannexString().split("0x");
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}

		List<String> pnd_Arrlist = new ArrayList<>();
		for (int i = 0; i < splitedAPitchList.length; i++) {
			if (!"".equals(splitedAPitchList[i])) {
				pnd_Arrlist.add(splitedAPitchList[i]);
			}
		}

		splitedAPitchList = pnd_Arrlist.toArray(new String[pnd_Arrlist.size()]);

		List<Integer> notes = new ArrayList<>();
		List<Integer> durations = new ArrayList<>();
		List<Integer> legatos = new ArrayList<>();

		// Version 2 holds one note per piece: the low 8 bits are the pitch and the bits above are
		// the length in 30-tick units. For example "1e3c" is 0x1e3c, pitch 0x3c = 60 and 0x1e = 30
		// units, so 900 ticks; the third value is always 0.
		if (songDao.getPdVer() == 2) {
			for (int i = 0; i < splitedAPitchList.length; i++) {
				int note_with_duration = Utils.getIntValueFromHexString(splitedAPitchList[i]);
				notes.add((note_with_duration & 0xFF));
				durations.add((note_with_duration >> 8) * 30);
				legatos.add(0);
			}


		} else {

			// Older format: triples of pitch, length and third value. Triples of zero length are
			// dropped, and one or two leftover pieces are ignored by the i < length - 2 bound.
			String converted_noteDuration = "";
			for (int i = 0; i < splitedAPitchList.length - 2; i = i + 3) {
				int durationCache = Utils.getIntValueFromHexString(splitedAPitchList[i + 1]);
				if (durationCache > 0) {
					notes.add(Utils.getIntValueFromHexString(splitedAPitchList[i]));
					durations.add(durationCache);
					legatos.add(Utils.getIntValueFromHexString(splitedAPitchList[i + 2]));
					// Re-encodes the kept note in version-2 form, dividing the length down to
					// 30-tick units. A 100-tick note is saved as 3 units (90 ticks), while this
					// call still returns 100.
					converted_noteDuration += "0x" + Integer.toHexString((durationCache / 30) << 8 | notes.get(notes.size() - 1));
				}
			}
			// The conversion is written back into songDao, so the next decode takes the version-2
			// path; nothing is saved to disk here.
			songDao.setPdVer(2);
			songDao.setpNdNannexString(converted_noteDuration);
		}


		if (notes.size() <= 0)
			return null;
		try {

			int[] oneMeasureTickTemp = new int[notes.size()];
			int[] durationTickTemp = new int[notes.size()];
			int[] legatoTickTemp = new int[notes.size()];
			int time = 0;
			int cachePos = 0;

			for (int i = 0; i < notes.size(); i++) {
				oneMeasureTickTemp[cachePos] = notes.get(i);
				durationTickTemp[cachePos] = durations.get(i);
				legatoTickTemp[cachePos] = legatos.get(i);
				time += durationTickTemp[cachePos];
				cachePos++;
			}

			// Ticks per beat from the time signature's lower number: 4 gives 480, 8 gives 240, 16
			// gives 120, 2 gives 960, and any other value keeps 480.
			int bpp = 480;
			if (songDao.getTsLower() != 4) {
				if (songDao.getTsLower() == 8) {
					bpp = 240;
				} else if (songDao.getTsLower() == 16) {
					bpp = 120;
				} else if (songDao.getTsLower() == 2) {
					bpp = 960;
				}
			}
			// Bars needed to hold all the notes, rounded up: 8000 ticks in 4/4 is 8000 / 1920 =
			// 4.17, which gives 5.
			int timeSignature = (int) Math.ceil((double) time / (double) (bpp * songDao.getTsUpper()));

			// Chord ids go one per bar. On a mismatch they are emptied, which makes
			// getMidiFile(Context, SongDao) ask the native engine for a new set when the genre
			// code is above 1.
			if (timeSignature != songDao.getGetChordIds().length) {
				songDao.setGetChordIds(new int[0]);
			}

			List<int[]> pitchesDurationsAnnexList = new ArrayList<int[]>();
			pitchesDurationsAnnexList.add(oneMeasureTickTemp);
			pitchesDurationsAnnexList.add(durationTickTemp);
			pitchesDurationsAnnexList.add(legatoTickTemp);

			return pitchesDurationsAnnexList;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The brackets make "|" literal, since split takes a regex; empty pieces are dropped. The
	 * result is null unless at least one piece has no "§": "a|§|b" gives {"a", "§", "b"}, while
	 * "§||§" gives null, as does a null input.
	 */
	public static String[] lyricArrays(String pitchStr) {
		if (pitchStr == null) {
			return null;
		}
		String[] splitedAPitchList = pitchStr.split("[|]");
		List<String> arrls = new ArrayList<String>();
		boolean isChecked = false;
		for (int i = 0; i < splitedAPitchList.length; i++) {
			if (!"".equals(splitedAPitchList[i])) {
				String value = splitedAPitchList[i];
				if (value != null && !value.contains("§")) {
					isChecked = true;
				}
				arrls.add(splitedAPitchList[i]);
			}
		}
		String[] lyricsArray = null;
		if (isChecked) {
			lyricsArray = new String[arrls.size()];
			for (int i = 0; i < arrls.size(); i++) {
				lyricsArray[i] = arrls.get(i);
			}
		}
		return lyricsArray;
	}

	/**
	 * Parses base 16 with no "0x" prefix: "1e" gives 30, and "0x1e" throws. A bad value is printed
	 * and then thrown again as a new NumberFormatException with the same message, so callers still
	 * see the failure.
	 */
	public static int getIntValueFromHexString(String value) throws NumberFormatException {
		try {
			return Integer.parseInt(value, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new NumberFormatException(e.getMessage());
		}
	}

	/**
	 * Finds the framework NumberPicker's private divider field by name through reflection and puts
	 * a solid-colour drawable in it. If the platform has no field of that name, the loop ends and
	 * the picker is unchanged.
	 */
	public static void setDividerColor(NumberPicker picker, int color) {

		java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					ColorDrawable colorDrawable = new ColorDrawable(color);
					pf.set(picker, colorDrawable);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Loads the guest album serialized in path + "guest1", so path must end with a separator. If
	 * that read fails, "guest1_bck" is copied over the main file and read instead. With no backup,
	 * every file under path is deleted and null is returned. Songs read successfully may have
	 * their instrument choices corrected for the genre.
	 */
	public static AlbumDao getGuestAlbumDao(String path) {
		File albumInfoFile = null;
		FileInputStream albumFileIn = null;
		ObjectInputStream ois = null;
		try {
			albumInfoFile = new File(path + "guest1");
			albumFileIn = new FileInputStream(albumInfoFile);
			ois = new ObjectInputStream(albumFileIn);
			AlbumDao albumDao = (AlbumDao) ois.readObject();
			ois.close();
			albumFileIn.close();
			if (albumDao != null) {
				try {
					for (SongDao dao : albumDao.getSongList()) {
						// Only songs of genre code 8 and up that have tracks are checked. An
						// exception here is printed, and the album is still returned as read.
						if (dao.getGenreCode() >= 8 && dao.getTrackInfoMap() != null) {
							GenreEnum genreEnum = GenreEnum.getGenreAt(dao.getGenreCode());
							setTrackInfoForNotExistingDefaultInstNum(genreEnum, dao.getTrackInfoMap());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The finally block still runs after this return and closes the streams a second time,
			// which has no further effect on already closed streams.
			return albumDao;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (albumFileIn != null) {
					albumFileIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File bck_albumInfoFile = new File(path + "guest1_bck");
		if (bck_albumInfoFile.exists()) {
			try {
				// albumInfoFile still names the main file from the first attempt, and copyFile
				// truncates it and writes the backup's bytes over it before the second read.
				copyFile(bck_albumInfoFile, albumInfoFile);
				albumInfoFile = new File(path + "guest1");
				albumFileIn = new FileInputStream(albumInfoFile);
				ois = new ObjectInputStream(albumFileIn);
				AlbumDao albumDao = (AlbumDao) ois.readObject();
				ois.close();
				albumFileIn.close();
				return albumDao;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// With no backup the guest folder's files are all removed, so makeGuestModeAlbumInfo
			// later finds no album file and writes a fresh empty one.
			Utils.removeFiles(path);
		}

		return null;

	}

	/**
	 * A read-modify-write of the whole album file; loading may first restore the main file from
	 * its backup, and the backup itself is not updated here.
	 */
	public static void addSongDaoAndSaveGuestModeAlbum(SongDao dao, String path) {
		AlbumDao guestDao = getGuestAlbumDao(path);
		if (guestDao == null) {
			return;
		}
		try {
			// New songs go to the front of the list; nothing is saved when no guest album can be
			// loaded.
			guestDao.getSongList().add(0, dao);
			File albumInfoFile = new File(path + "guest1");
			FileOutputStream albumFileOut = new FileOutputStream(albumInfoFile);
			ObjectOutputStream oos = new ObjectOutputStream(albumFileOut);
			oos.writeObject(guestDao);
			oos.close();
			albumFileOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the folder and a serialized empty guest album, but only when the album file is
	 * missing. The new album has uid -1, ordering 1, the localized album name and a default image
	 * under assetImgRoot. It returns that image path only when it created the file; if the file
	 * already existed or writing failed, it returns "".
	 */
	public static String makeGuestModeAlbumInfo(Context context, String path, String assetImgRoot) {
		String imgPath = "";
		try {
			String fullName = path + "guest1";
			File albumDir = new File(path);
			if (!albumDir.isDirectory()) {
				albumDir.mkdirs();
			}
			File albumInfoFile = new File(fullName);
			if (!albumInfoFile.exists()) {
				albumInfoFile.createNewFile();
				FileOutputStream albumFileOut = new FileOutputStream(albumInfoFile);
				ObjectOutputStream oos = new ObjectOutputStream(albumFileOut);
				AlbumDao albumDao = new AlbumDao();
				albumDao.setUid(-1);
				albumDao.setOrdering(1);
				albumDao.setAlbumName(context.getString(R.string.my_album));
				imgPath = assetImgRoot + "default_album_img_5.png";
				albumDao.setAlbumImagePath(imgPath);
				albumDao.setSongList(new ArrayList<SongDao>());
				oos.writeObject(albumDao);
				oos.close();
				albumFileOut.close();

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgPath;


	}

	/**
	 * Returns the text "crash" for a null or empty path, or when anything throws, so callers must
	 * test for that value. An existing non-empty file gives back its own path. A missing or
	 * zero-length file gives dir + "/default_album_img_2.png".
	 */
	public static String getLibraryDefaultAlbumPath(String dir, String path) {
		try {
			if (path == null || "".equals(path) || (path != null && path.isEmpty())) {
				return "crash";
			} else {
				File imgFile = new File(path);
				if (imgFile.exists() && imgFile.length() >= 1) {
					return path;
				} else {
					return dir + "/default_album_img_2.png";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "crash";
		}

	}

	/**
	 * There is no null check: a null path makes the File constructor throw NullPointerException,
	 * which gives default_album_img_5.png. A missing or zero-length file gives
	 * default_album_img_3.png.
	 */
	public static String getDefaultAlbumPath(String dir, String path) {
		try {
			File imgFile = new File(path);
			if (imgFile.exists() && imgFile.length() >= 1) {
				return path;
			} else {
				return dir + "/default_album_img_3.png";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return dir + "/default_album_img_5.png";
		}
	}

	/**
	 * Detaches the drawable from its view callback and frees its bitmap's pixels. The drawable
	 * must be a BitmapDrawable, or the cast throws ClassCastException. After recycle, anything
	 * still drawing that bitmap fails.
	 */
	public static void recycleDrawable(Drawable drawable) {
		if (drawable != null) {
			drawable.setCallback(null);
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Reports a non-fatal exception carrying the given text to Crashlytics; nothing is thrown to
	 * the caller.
	 */
	public static void sendCrashToFabric(String title) {
		Crashlytics.logException(new RuntimeException(title));
	}

	/**
	 * Logs a parameterless Firebase event when the splash screen's static analytics instance
	 * exists. It also sets the Analytics tracker's screen name for later hits when the application
	 * instance exists. Each side is skipped when not set up, and any exception is printed.
	 */
	public static void firebaseLogNewEvent(String title) {
		try {
			Bundle bundle = new Bundle();
			if (SplashActivity.mFirebaseAnalytics != null) {
				SplashActivity.mFirebaseAnalytics.logEvent(title, bundle);
			}


			AnalyticsApplication application = AnalyticsApplication.analyticsApplication;
			if (application != null) {
				application.getDefaultTracker().setScreenName(title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each map entry becomes a string parameter of a single Firebase event named by the category;
	 * a null map throws inside the try and is only printed.
	 */
	public static void firebaseNewLogEvent(String category, Map<String, String> paramsMap) {
		try {
			Bundle bundle = new Bundle();
			for (String key : paramsMap.keySet()) {
				bundle.putString(key, paramsMap.get(key));
			}
			String title = "";
			title += category;
			if (SplashActivity.mFirebaseAnalytics != null) {
				SplashActivity.mFirebaseAnalytics.logEvent(title, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the value to two places: a Firebase event with a "value" parameter, and an Analytics
	 * event whose category is the title and whose action is the value.
	 */
	public static void firebaseNewLogEvent(String category, String value1) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("value", value1);

			String title = "";
			title += category;
			if (SplashActivity.mFirebaseAnalytics != null) {
				SplashActivity.mFirebaseAnalytics.logEvent(title, bundle);
			}

			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("value", value1);

			AnalyticsApplication application = AnalyticsApplication.analyticsApplication;
			if (application != null) {
				application.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(title).setAction(value1).build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guest users (uid below 0) get a "gst_" prefix on the event name. uid -1 with msg "save" logs
	 * "gst_save", and uid 5 logs "save". The same name and value go to both Firebase and
	 * Analytics.
	 */
	public static void firebaseLogEvent(int uid, String msg, String value1) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("value", value1);

			String title = "";
			if (uid < 0) {
				title += "gst_";
			}
			title += msg;
			if (SplashActivity.mFirebaseAnalytics != null) {
				SplashActivity.mFirebaseAnalytics.logEvent(title, bundle);
			}

			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("value", value1);

			AnalyticsApplication application = AnalyticsApplication.analyticsApplication;
			if (application != null) {
				application.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory(title).setAction(value1).build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void firebaseLogEvent(int uid, String msg) {
	}

	/**
	 * Copies the whole source through a channel transfer into the destination, which is truncated
	 * first (append false); a failure during the transfer is passed on to the caller.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;
		source = new FileInputStream(sourceFile).getChannel();
		destination = new FileOutputStream(destFile, false).getChannel();
		try {
			source.transferTo(0, source.size(), destination);
		} catch (IOException e) {
			throw e;
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Decodes the song's notes and loads them into the native engine. It returns false when
	 * decoding gives nothing, and then the engine is not called. The MIDI builders below generate
	 * only after a true result.
	 */
	public static boolean setPitchAndDurationToJNI(SongDao songDao) {
		List<int[]> arrayls = getPitchesDurationsAnnexList(songDao);
		if (arrayls != null) {
			JNI.setPitchAndDurationSavedPnDAData(arrayls.get(0), arrayls.get(1), arrayls.get(2));
			return true;
		}
		return false;
	}

	/**
	 * Compares dotted version strings part by part, over the remote parts only. It returns 1 when
	 * remote is newer, when both are equal, or when either is null; 0 when local is newer; and -1
	 * for a non-numeric part or a local version with fewer parts. "1.2.10" vs "1.2.9" gives 1,
	 * "1.4" vs "1.10" gives 0, and "1.3.1" vs "1.3" gives -1 because the index runs past the local
	 * parts.
	 */
	public static int checkCurrentAppVersion(String remoteCurrentVersion, String localCurrentVersion) {

		try {
			if (remoteCurrentVersion == null || localCurrentVersion == null) {
				return 1;
			}
			String[] remoteVersionNames = remoteCurrentVersion.split("\\.");
			String[] localVersionNames = localCurrentVersion.split("\\.");
			for (int i = 0; i < remoteVersionNames.length; i++) {
				int remoteNum = Integer.parseInt(remoteVersionNames[i]);
				int localNum = Integer.parseInt(localVersionNames[i]);
				if (remoteNum == localNum) {
					continue;
				} else if (remoteNum < localNum) {
					return 0;
				} else {
					return 1;
				}

			}
		} catch (Exception e) {
			return -1;
		}
		return 1;
	}

	/**
	 * Badge flags live in the "new_badge_list" preferences, one key per badge name.
	 */
	public static void saveNewBadgeState(Context mContext, String badge, boolean b) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences("new_badge_list", 0).edit();
		edit.putBoolean(badge, b);
		edit.apply();
	}

	/**
	 * Stores an int under the same kind of key; getSavedNewBageValue reads booleans only, and
	 * reading a key saved here as an int throws ClassCastException.
	 */
	public static void saveNewBadgeState(Context mContext, String badge, int b) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences("new_badge_list", 0).edit();
		edit.putInt(badge, b);
		edit.apply();
	}

	/**
	 * A badge never saved reads as false, which keeps its red mark hidden.
	 */
	public static boolean getSavedNewBageValue(Context mContext, String badgeName) {
		SharedPreferences new_badge_list = mContext.getSharedPreferences("new_badge_list", 0);
		if (new_badge_list != null) {
			return new_badge_list.getBoolean(badgeName, false);
		}
		return false;
	}

	public static void setNewBadgeShowByBadgeName(BadgeTextView badgeView, String badgeName) {

		badgeView.setVisibleRedBadge(getSavedNewBageValue(badgeView.getContext(), badgeName));
	}

	/**
	 * Builds a melody-only MIDI using the MELODY genre, no chord ids, and the channel volumes and
	 * instruments worked out by soundOnCheck. It is always written as "share_midi.mid" in the
	 * internal folder, so each call overwrites the last one. It returns null when the song has no
	 * notes or the write fails.
	 */
	public static File getMidiFileOnlyMelody(Context context, SongDao songDao) {
		if (setPitchAndDurationToJNI(songDao)) {
			Map<Integer, TrackInfo> trackInfoMap = songDao.getTrackInfoMap();
			int[] channelVolumes = new int[0];
			int[] instruments = new int[0];
			if (trackInfoMap != null) {
				int trackSize = trackInfoMap.size();
				channelVolumes = new int[trackSize];
				instruments = new int[trackSize];
			}
			Utils.soundOnCheck(trackInfoMap, channelVolumes, instruments);
			int[] chordIds = new int[0];
			byte[] midiDataByte = JNI.getMidi(songDao.getBpm(), GenreEnum.MELODY.toString(), songDao.getKeySignature(), songDao.getAlternativeNumber(), chordIds, channelVolumes, instruments);
			String path = getInternalPath(context);
			try {
				return getMidiFile(path, "share_midi", midiDataByte);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Song key used in file names: uid 12 and sid 3000005 give "12_3000005". Guest uids (-1 and
	 * below) give "_gu_3000005".
	 */
	public static String getSongNumber(int uid, int sid) {
		String songNumber = uid + "_" + sid;
		if (uid <= -1) {
			songNumber = "_gu_" + sid;
		}
		return songNumber;
	}

	/**
	 * Same rule read from the song; a null song gives "", which getSongRecordName turns into an
	 * empty record name.
	 */
	public static String getSongNumber(SongDao songDao) {
		if (songDao == null) {
			return "";
		}
		String songNumber = songDao.getUid() + "_" + songDao.getSid();
		if (songDao.getUid() <= -1) {
			songNumber = "_gu_" + songDao.getSid();
		}
		return songNumber;
	}

	/**
	 * Mixes a vocal WAV and a background WAV into outputPath + songNumber + "out.wav". The gains
	 * come from the song's saved line-info file, with voice 1.5 and background 0.4 when that file
	 * cannot be read. Samples are mixed index by index, and the header takes the background's
	 * format. It returns null when the vocal file is missing, on an IO error, or when memory runs
	 * out while the samples are boxed into a List.
	 */
	private static File mergeVocalAndBgm(String songNumber, String outputPath, String vocalFilePath, File bgmFile, String lineInfoPath) {
		LineInfoManager lineInfoManager = getLineInfoManagerFromSavedFile(lineInfoPath + songNumber + ".ln");
		float bgmVolume;
		float voiceVolume;
		if (lineInfoManager != null) {
			bgmVolume = lineInfoManager.getReduceBgmVolume();
			voiceVolume = lineInfoManager.getReduceVoiceVolume();
		} else {
			bgmVolume = 0.4F;
			voiceVolume = 1.5F;
		}
		try {
			if (!new File(vocalFilePath).exists()) {
				return null;
			}
			String bgmFilePath = bgmFile.getAbsolutePath();
			FileInputStream vocalIn = new FileInputStream(vocalFilePath);
			FileInputStream bgmIn = new FileInputStream(bgmFilePath);
			Wave vocalWave = new Wave(vocalIn);
			Wave bgmWave = new Wave(bgmIn);
			short[] vocalSamples = vocalWave.getSampleAmplitudes();
			vocalIn.close();
			short[] bgmSamples = bgmWave.getSampleAmplitudes();
			bgmIn.close();

			// peak of the mixed signal over the overlapping part, used to normalize the mix
			int overlapLength = vocalSamples.length > bgmSamples.length ? bgmSamples.length : vocalSamples.length;
			// Loudest absolute value of the mixed overlap; every mixed sample is later scaled by
			// 32767 / peak, so this value maps to full scale.
			float peak = 0F;
			for (int i = 0; i < overlapLength; i++) {
				if (Math.abs(vocalSamples[i] * voiceVolume + bgmSamples[i] * bgmVolume) > peak) {
					peak = Math.abs(vocalSamples[i] * voiceVolume + bgmSamples[i] * bgmVolume);
				}
			}

			List<Short> mixedList = new ArrayList<>();
			int totalLength = vocalSamples.length > bgmSamples.length ? vocalSamples.length : bgmSamples.length;
			for (int i = 0; i < totalLength; i++) {
				if (i < vocalSamples.length && i < bgmSamples.length) {
					// Example: with a peak of 20000, a mixed value of 10000 becomes round(10000 ×
					// 32767 / 20000) = 16384. The clamps below cover rounding at the peak itself.
					int mixed = Math.round((vocalSamples[i] * voiceVolume + bgmSamples[i] * bgmVolume) * 32767F / peak);
					if (mixed > 32767) {
						mixed = 32767;
					}
					if (mixed < -32768) {
						mixed = -32768;
					}
					mixedList.add((short) mixed);
				} else if (vocalSamples.length > i) {
					mixedList.add((short) (int) (vocalSamples[i] * voiceVolume));
				} else {
					// Background past the end of the vocal uses the same gain and scale as the
					// mixed part, so its level does not jump at the join.
					int mixed = Math.round(bgmSamples[i] * bgmVolume * 32767F / peak);
					if (mixed > 32767) {
						mixed = 32767;
					}
					if (mixed < -32768) {
						mixed = -32768;
					}
					mixedList.add((short) mixed);
				}
			}

			byte[] mixedBytes = new byte[mixedList.size() * 2];
			short[] mixedSamples = new short[mixedList.size()];
			for (int i = 0; i < mixedList.size(); i++) {
				mixedSamples[i] = mixedList.get(i);
			}
			// Packs the samples as 16-bit little-endian PCM, the byte order WAV data uses.
			ByteBuffer.wrap(mixedBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mixedSamples);

			String outFilePath = outputPath + songNumber + "out.wav";
			FileOutputStream outWavStream = new FileOutputStream(outFilePath);
			FileInputStream headerIn = new FileInputStream(bgmFile.getAbsolutePath());
			Wave headerWave = new Wave(headerIn);
			headerIn.close();
			WaveHeader waveHeader = headerWave.getWaveHeader();
			// Writes a new header with the background's format fields and a data size equal to the
			// mixed bytes, then the data follows it.
			new MyWaveHeader((short) waveHeader.getAudioFormat(), (short) waveHeader.getChannels(), waveHeader.getSampleRate(), (short) waveHeader.getBitsPerSample(), mixedBytes.length).write(outWavStream);
			outWavStream.write(mixedBytes);
			outWavStream.flush();
			outWavStream.close();
			return new File(outFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Public entry to the mix; the song number naming the line-info and output files comes from
	 * songDao.
	 */
	public static File outWav(SongDao songDao, String outputPath, String vocalFilePath, File bgmFile, String lineInfoPath) {
		return mergeVocalAndBgm(getSongNumber(songDao), outputPath, vocalFilePath, bgmFile, lineInfoPath);
	}

	/**
	 * Path of the song's recorded mix in the activity's record folder: internalRecordSavedPath +
	 * "recording" + number + "out.wav", for example "recording12_3000005out.wav". A null song
	 * gives "".
	 */
	public static String getSongRecordName(ActivitiesManagerActivity activity, SongDao songDao) {
		String songNumber = getSongNumber(songDao);
		if ("".equals(songNumber)) {
			return "";
		}
		return activity.internalRecordSavedPath + "recording" + songNumber + "out.wav";
	}

	/**
	 * Reads a serialized LineInfoManager; it returns null when the file is missing, unreadable, or
	 * holds a class that cannot be loaded.
	 */
	public static LineInfoManager getLineInfoManagerFromSavedFile(String savedFile) {

		FileInputStream fileIn = null;
		ObjectInputStream ois = null;
		try {
			File songInfoFile = new File(savedFile);
			fileIn = new FileInputStream(songInfoFile);
			ois = new ObjectInputStream(fileIn);
			LineInfoManager lineInfoManager = (LineInfoManager) ois.readObject();
			ois.close();
			fileIn.close();
			return lineInfoManager;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fileIn != null) {
					fileIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Full MIDI for a song. It loads the notes into the engine, derives volumes and instruments
	 * with soundOnCheck, and writes a timestamp-named file in the internal folder. When the genre
	 * code is above 1 and the song has no chord ids, it asks the engine for them and stores them
	 * in songDao. The order matters: the decode step can clear chord ids on a bar-count mismatch,
	 * and the check that follows then fetches new ones.
	 */
	public static File getMidiFile(Context context, SongDao songDao) {
		if (setPitchAndDurationToJNI(songDao)) {
			Map<Integer, TrackInfo> trackInfoMap = songDao.getTrackInfoMap();
			GenreEnum genreEnum = GenreEnum.getGenreAt(songDao.getGenreCode());
			int[] channelVolumes = new int[0];
			int[] intruments = new int[0];
			if (trackInfoMap != null) {
				int trackSize = trackInfoMap.size();
				channelVolumes = new int[trackSize];
				intruments = new int[trackSize];
			}
			Utils.soundOnCheck(trackInfoMap, channelVolumes, intruments);
			if (songDao.getGenreCode() > 1) {
				if (songDao.getGetChordIds().length <= 0) {
					songDao.setGetChordIds(JNI.getChordIds(GenreEnum.getGenreAt(songDao.getGenreCode()).toString(), songDao.getKeySignature(), songDao.getAlternativeNumber()));
				}
			}
			byte[] midiDataByte = JNI.getMidi(songDao.getBpm(), genreEnum.toString(), songDao.getKeySignature(), songDao.getAlternativeNumber(), songDao.getGetChordIds(), channelVolumes, intruments);
			String path = getInternalPath(context);
			try {
				return getMidiFile(path, getSaveFileName(), midiDataByte);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * Turns the song's MIDI into a full-length WAV next to it, named by replacing each "mid" in
	 * the path with "wav" ("/x/a.mid" gives "/x/a.wav"). The MIDI is deleted only when the WAV
	 * file exists. Otherwise it returns null and the MIDI stays on disk.
	 */
	public static File getPlayWavFile(Context context, SongDao songInfoDao) {
		try {
			File midiFile = getMidiFile(context, songInfoDao);
			if (midiFile != null) {
				GenreEnum genreEnum = GenreEnum.getGenreAt(songInfoDao.getGenreCode());
				String outputWavFile = midiFile.getAbsolutePath().replace("mid", "wav");
				String resultPath = exportMidiToWavFromFluidSynth22(midiFile.getAbsolutePath(), outputWavFile, genreEnum.toString());
				if (resultPath != null) {
					deleteMidiFile(midiFile);
					outputWavFile = resultPath;
					return new File(outputWavFile);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tests the microphone by starting a recording to /dev/null; the result is true only when both
	 * prepare and start succeed. An IllegalStateException from start gives false quietly, while
	 * other runtime failures from start are also reported to Crashlytics. The recorder is always
	 * reset and released afterwards, so the microphone is not left held.
	 */
	public static boolean checkMicAvailable() {
		boolean available = true;
		// Start recording to your dummy file
		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setOutputFile("/dev/null");
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		try {
			recorder.prepare();
			try {
				recorder.start();
			} catch (IllegalStateException e) {
				available = false;
			} catch (RuntimeException e) {
				available = false;
				sendCrashToFabric("mic available check error " + e.getMessage());
			}
		} catch (Exception exception) {
			available = false;
		}
		try {
			recorder.reset();
			recorder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return available;

	}

	/**
	 * Fills per-track volumes and instruments from each track's solo status. When any track has
	 * status 2, only the status-2 tracks keep their volume. Otherwise status-0 tracks get their
	 * volume and status-1 tracks stay at 0, so statuses {0, 2, 1} give {0, v1, 0} and {0, 1, 0}
	 * give {v0, 0, v2}. The map's keys must be 0 to size-1, and both arrays must be at least size
	 * long. A null map leaves the arrays untouched.
	 */
	public static void soundOnCheck(Map<Integer, TrackInfo> trackInfoMap, int[] channelVolumes, int[] instruments) {
		if (trackInfoMap != null) {
			TrackInfo trackInfo;
			boolean isExistSolo = false;
			int muteCnt = 0;
			for (int i = 0; i < trackInfoMap.size(); i++) {
				trackInfo = trackInfoMap.get(i);
				switch (trackInfo.getSoloStatus()) {
					case 0:
						muteCnt++;
						channelVolumes[i] = 0;
						break;
					case 1:
						channelVolumes[i] = 0;
						break;
					case 2:
						isExistSolo = true;
						channelVolumes[i] = trackInfoMap.get(i).getVolume();
						break;
				}
				// Every track's selected instrument is copied, whatever its status.
				instruments[i] = trackInfo.getSelectedInstNumber();
			}

			if (!isExistSolo) {
				for (int i = 0; i < trackInfoMap.size(); i++) {
					trackInfo = trackInfoMap.get(i);
					switch (trackInfo.getSoloStatus()) {
						case 1:
							channelVolumes[i] = 0;
							break;
						case 0:
							channelVolumes[i] = trackInfoMap.get(i).getVolume();
							break;

					}
				}
			} else if (!isExistSolo && muteCnt >= trackInfoMap.size()) {
				for (int i = 0; i < trackInfoMap.size(); i++) {
					channelVolumes[i] = trackInfoMap.get(i).getVolume();
				}
			}
		}
	}

	/**
	 * Opens the purchase screen directly, passing the plan grade as the "expert_num" extra.
	 */
	public static void showUpgradePlanPopup(String logEvtName, final ActivitiesManagerActivity context, int doNotUnderPlanGrade, String error_msg) {
		Utils.firebaseLogEvent(1, logEvtName);

		Intent intent = new Intent(context, PurchasePlanActivity.class);
		intent.putExtra("expert_num", doNotUnderPlanGrade);
		context.startActivity(intent);
	}

	/**
	 * Sends a "screen_upg" event with logEvtName as its value, then opens the purchase screen.
	 */
	public static void showUpgradePlanPopup(String logEvtName, final ActivitiesManagerActivity context) {

		firebaseNewLogEvent("screen_upg", logEvtName);
		Intent intent = new Intent(context, PurchasePlanActivity.class);
		context.startActivity(intent);

	}

	/**
	 * Asks first: the OK/cancel dialog shows errorMsg, its OK button (labelled "move") opens the
	 * purchase screen, and cancel only closes it. getDialogWithOkCancel shows the dialog itself.
	 */
	public static void showUpgradePlanPopup(final String logEvtName, final ActivitiesManagerActivity context, String errorMsg) {
		DialogRunIf upgradeRun = new DialogRunIf() {

			@Override
			public void runMethod() {
				if (!"".equals(logEvtName)) {
					Utils.firebaseLogEvent(1, logEvtName);
				}

				Intent intent = new Intent(context, PurchasePlanActivity.class);
				context.startActivity(intent);

			}
		};

		String title = context.getString(R.string.upgrade_requred);
		String move = context.getString(R.string.move);
		String cancel = context.getString(R.string.cancel);
		Utils.getDialogWithOkCancel(context, title, errorMsg, move, cancel, upgradeRun);
	}

	/**
	 * Saves the setting and also sets SFPlayWithSoftSynth's static flag, so the running process
	 * uses the new value at once.
	 */
	public static void realTimePlayBackValue(Context mContext, boolean value) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences("realtime_play", 0).edit();
		edit.putBoolean("active", value);
		edit.apply();
		SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH = value;
	}

	/**
	 * Reads only the saved value, false by default; the static flag in SFPlayWithSoftSynth is
	 * changed only by realTimePlayBackValue.
	 */
	public static boolean getRealTimePlayBackValue(Context mContext) {
		SharedPreferences shared = mContext.getSharedPreferences("realtime_play", 0);
		return shared.getBoolean("active", false);
	}

	/**
	 * The key is per user id from "user_info": uid 42 gives "disable_ads_42". With no signed-in
	 * user the key is "disable_ads_-1", so a value saved for one account is not read for another
	 * account or for the signed-out state.
	 */
	public static void adRemoveValue(Context mContext, boolean value) {
		int uid = mContext.getSharedPreferences("user_info", 0).getInt("uid", -1);
		SharedPreferences.Editor edit = mContext.getSharedPreferences("plan_remove", 0).edit();
		edit.putBoolean("disable_ads_" + uid, value);
		edit.apply();
	}

	public static void watermarkRemoveValue(Context mContext, boolean value) {
		int uid = mContext.getSharedPreferences("user_info", 0).getInt("uid", -1);
		SharedPreferences.Editor edit = mContext.getSharedPreferences("plan_remove", 0).edit();
		edit.putBoolean("remove_watermark_" + uid, value);
		edit.apply();
	}

	public static boolean getAdRemoveValue(Context mContext) {
		int uid = mContext.getSharedPreferences("user_info", 0).getInt("uid", -1);
		SharedPreferences shared = mContext.getSharedPreferences("plan_remove", 0);
		return shared.getBoolean("disable_ads_" + uid, false);
	}

	public static boolean getWatermarkRemoveValue(Context mContext) {
		int uid = mContext.getSharedPreferences("user_info", 0).getInt("uid", -1);
		SharedPreferences shared = mContext.getSharedPreferences("plan_remove", 0);
		return shared.getBoolean("remove_watermark_" + uid, false);
	}

	/**
	 * A step never set defaults to shown for 1 to 4 and for 6, and to hidden otherwise: "3" reads
	 * true and "5" reads false until saved. number must be a decimal integer string, or parseInt
	 * throws NumberFormatException.
	 */
	public static boolean getTutorialFlag(Context context, String number) {
		SharedPreferences shared = context.getSharedPreferences("tutorial_steps", 0);
		boolean ret = false;
		if (Integer.parseInt(number) <= 4 || Integer.parseInt(number) == 6) {
			ret = true;
		}
		return shared.getBoolean(number, ret);
	}

	/**
	 * Same effect as setTutorialFlag(context, number, false).
	 */
	public static void setOffTutorialFlag(Context context, String number) {
		SharedPreferences.Editor edit = context.getSharedPreferences("tutorial_steps", 0).edit();
		edit.putBoolean(number, false);
		edit.apply();
	}

	public static void setTutorialFlag(Context context, String number, boolean b) {
		SharedPreferences.Editor edit = context.getSharedPreferences("tutorial_steps", 0).edit();
		edit.putBoolean(number, b);
		edit.apply();
	}

	/**
	 * Reads the whole file as text, rejoins its lines with "\n" and parses the result as a JSON
	 * array. It returns null when the file is missing, cannot be read, or is not a JSON array.
	 */
	public static JSONArray getAsData(String filePath) {

		File file = new File(filePath);
		if (file.exists()) {
			StringBuffer lines = new StringBuffer();
			try {
				InputStream fis = new FileInputStream(filePath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line;
				while ((line = reader.readLine()) != null) {
					lines.append(line + "\n");
				}
				reader.close();
				fis.close();
				JSONArray lyrics = new JSONArray(lines.toString());
				return lyrics;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// ---- older version's screens (record screen, saved-score list, settings) ----

	/** Sends a screen view to the analytics tracker. */
	public static void setScreenForGA(android.app.Application application, String screenName) {
		// Applications of any other type are ignored.
		try {
			if (application instanceof AnalyticsApplication) {
				((AnalyticsApplication) application).getDefaultTracker().setScreenName(screenName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Puts the app's text font on every TextView under the given layout. */
	public static void setGlobalFont(Context context, android.view.ViewGroup viewGroup) {
		// Loads the typeface from assets on every call and applies it to the whole tree below
		// viewGroup.
		android.graphics.Typeface typeface = android.graphics.Typeface.createFromAsset(context.getAssets(), "fonts/NotoSans-Regular.ttf");
		setGlobalFont(viewGroup, typeface);
	}

	/**
	 * Walks the tree recursively. The TextView test comes first, so buttons and edit fields, being
	 * TextView subclasses, also get the typeface.
	 */
	private static void setGlobalFont(android.view.ViewGroup viewGroup, android.graphics.Typeface typeface) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			} else if (child instanceof android.view.ViewGroup) {
				setGlobalFont((android.view.ViewGroup) child, typeface);
			}
		}
	}

	/**
	 * The fade animation replaces the default transition; overridePendingTransition has to follow
	 * startActivity directly to take effect.
	 */
	public static void startActivityInAnimation(android.app.Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}

	/**
	 * Same fade start, carrying one int extra and one string extra under the given keys.
	 */
	public static void startActivityInAnimation(android.app.Activity activity, Class<?> cls,
			String intKey, int intValue, String stringKey, String stringValue) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(intKey, intValue);
		intent.putExtra(stringKey, stringValue);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}

	/** Shows a short message near the bottom of a screen of the given height, and returns it. */
	public static android.widget.Toast showToast(Context context, int displayHeight, LayoutInflater inflater, String message) {
		android.widget.Toast toast = android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT);
		// The offset is measured from the bottom as one eighth of displayHeight: 1920 gives 240
		// px.
		toast.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL, 0, displayHeight / 8);
		toast.show();
		return toast;
	}

	/** Shows a message at the given share of the screen height from the top, and returns it. */
	public static android.widget.Toast showToastNd(Context context, float heightRatio, LayoutInflater inflater, String message, int duration) {
		android.widget.Toast toast = android.widget.Toast.makeText(context, message, duration);
		int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
		// The offset is measured from the top as a share of the real screen height: ratio 0.25 on
		// a 2000 px screen gives 500 px.
		toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, (int) (displayHeight * heightRatio));
		toast.show();
		return toast;
	}

	/** Saves the edited information of a saved score (its row in MUSICSCORE_INFORMATION). */
	public static long updateMusicScoreSaveInfoWhereId(Context context, long databaseId, com.fensavio.musicscore.savefile.SaveScoreInfomation saveScoreInfomation) {
		// A new DBManager is made for each call; the result is whatever its update returns for
		// that row id.
		return new com.fensavio.db.DBManager(context).updateMusicScoreInformation(databaseId, saveScoreInfomation);
	}

	/** Deletes a saved score's row. */
	public static int deletedMusicScoreSaveInformationWhereId(long databaseId, Context context) {
		return new com.fensavio.db.DBManager(context).deleteSaveScoreInformationFromId(databaseId);
	}

	/** Deletes a folder and everything in it. */
	public static void removeDir(String path) {
		// Children go first because File.delete removes only empty folders; a missing folder lists
		// null and its own delete simply fails.
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					removeDir(child.getPath());
				} else {
					child.delete();
				}
			}
		}
		dir.delete();
	}

	// ---- older version's score elements, staff drawing and MIDI (saved-score list, editor) ----

	/** The shortest-value standard a bar starts from before its first note or rest. */
	public static final com.fensavio.musicscore.element.NoteAndRestDuration finalStandardDuration = com.fensavio.musicscore.element.NoteAndRestDuration.QUARTER;

	/**
	 * Static drawing state for the score screens, held for the whole process. The last setter
	 * wins, and each getter returns null before its first set.
	 */
	private static Context contextOfMusicscoreFragement;
	private static android.graphics.Paint paintOfMusicscoreFragement;
	private static android.graphics.Typeface typefaceOfMusicscoreFragment;

	public static Context getContextOfMusicscoreFragement() {
		return contextOfMusicscoreFragement;
	}

	public static void setContextOfMusicscoreFragement(Context context) {
		contextOfMusicscoreFragement = context;
	}

	public static android.graphics.Paint getPaintOfMusicscoreFragement() {
		return paintOfMusicscoreFragement;
	}

	public static void setPaintOfMusicscoreFragement(android.graphics.Paint paint) {
		paintOfMusicscoreFragement = paint;
	}

	public static android.graphics.Typeface getTypeFaceOfMusicScoreFragment() {
		return typefaceOfMusicscoreFragment;
	}

	public static void setTypefaceOfMusicscoreFragment(android.graphics.Typeface typeface) {
		typefaceOfMusicscoreFragment = typeface;
	}

	// Staff colours: black for the plain staff, red for the selected element, grey for the staff
	// dimmed while editing, and one colour a genre.
	private static android.graphics.ColorFilter staffFilter(int color) {
		// SRC_IN keeps each drawn pixel's alpha and replaces its colour, so a glyph is tinted
		// entirely in the given colour.
		return new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	public static android.graphics.ColorFilter getNormalStaffFilter() { return staffFilter(0xFF000000); }
	public static android.graphics.ColorFilter getSelectedElementFilter() { return staffFilter(0xFFE53935); }
	public static android.graphics.ColorFilter getEditDimFilter() { return staffFilter(0xFFBDBDBD); }
	public static android.graphics.ColorFilter getBalladStaffFilter() { return staffFilter(0xFF5C6BC0); }
	public static android.graphics.ColorFilter getRnbStaffFilter() { return staffFilter(0xFF8E24AA); }
	public static android.graphics.ColorFilter getRockStaffFilter() { return staffFilter(0xFFD84315); }
	public static android.graphics.ColorFilter getOrchestraStaffFilter() { return staffFilter(0xFF2E7D32); }
	public static android.graphics.ColorFilter getPianoGenreStaffFilter() { return staffFilter(0xFF00838F); }
	public static android.graphics.ColorFilter getShuffleGenreStaffFilter() { return staffFilter(0xFFF9A825); }
	public static android.graphics.ColorFilter getNewageGenreStaffFilter() { return staffFilter(0xFF6D4C41); }

	private static final com.fensavio.musicscore.element.NoteAndRestDuration[] DURATIONS = com.fensavio.musicscore.element.NoteAndRestDuration.values();
	// in declaration order: WHOLE, HALF, HALF_DOT, QUARTER, QUARTER_DOT, EIGHTH, EIGHT_DOT,
	// TRIPPLE_EIGHTH_ONE, TRIPPLE_EIGHTH_TWO, SIXTEENTH, SIXTEENTH_DOT, THIRTY_SECOND,
	// THIRTY_SECOND_DOT, SIXTY_FOURTH, SIXTY_FOURTH_DOT
	private static final int[] DURATION_RATIO = {128, 64, 96, 32, 48, 16, 24, 10, 21, 8, 12, 4, 6, 2, 3};
	/**
	 * Ticks at 480 a quarter: dotted values are 1.5 times their plain value, and the two triplet
	 * eighths are 160 and 320. Both tables are read by ordinal, so adding or moving a
	 * NoteAndRestDuration constant shifts every lookup.
	 */
	private static final int[] DURATION_TICKS = {1920, 960, 1440, 480, 720, 240, 360, 160, 320, 120, 180, 60, 90, 30, 45};
	/**
	 * Play times in ms, filled only by setDurationTimeToEachDurationMap; every entry is 0 until
	 * then.
	 */
	private static final int[] DURATION_MS = new int[DURATION_TICKS.length];

	/** A value's length on the spacing scale (a sixty-fourth 2, a whole 128). */
	public static int getIntegerValueFromNoteDurationRatioMap(com.fensavio.musicscore.element.NoteAndRestDuration duration) {
		return DURATION_RATIO[duration.ordinal()];
	}

	/** A value's length in ticks, 480 a quarter. */
	public static int getDurationFromNoteAndRestDurationMap(com.fensavio.musicscore.element.NoteAndRestDuration duration) {
		return DURATION_TICKS[duration.ordinal()];
	}

	/**
	 * QUARTER at 120 bpm gives 60000 × 480 / (480 × 120) = 500 ms. Longs keep the product from
	 * overflowing, and a bpm of 0 throws ArithmeticException.
	 */
	public static int getMillisecondDurationFromNoteAndRestDurationAndTempo(int bpm, com.fensavio.musicscore.element.NoteAndRestDuration duration) {
		return (int) (60000L * DURATION_TICKS[duration.ordinal()] / (480L * bpm));
	}

	/** Sets each value's play time in ms at the bpm, the beat being the given value. */
	public static void setDurationTimeToEachDurationMap(int bpm, com.fensavio.musicscore.element.NoteAndRestDuration beat) {
		for (int i = 0; i < DURATION_MS.length; i++) {
			// Here bpm counts the given beat: with beat EIGHTH (240 ticks) at 120 bpm, a QUARTER
			// takes 60000 × 480 / (240 × 120) = 1000 ms.
			DURATION_MS[i] = (int) (60000L * DURATION_TICKS[i] / ((long) DURATION_TICKS[beat.ordinal()] * bpm));
		}
	}

	public static com.fensavio.musicscore.element.NoteAndRestDuration getDurationFromTimesignatureDownNumber(int downNumber) {
		// Builds a throwaway 4/downNumber signature and returns the value its bottom number stands
		// for.
		return new com.fensavio.musicscore.element.TimeSignature(4, downNumber).getNoteAndRestDurationFromBottomNumber();
	}

	/**
	 * Counts BarLine elements. Lists built by getBasicElementAsEditedTimeSignature close every bar
	 * with one, so the count equals the number of bars. A null list gives 0.
	 */
	public static int getNumOfBarInMusicScore(List<com.fensavio.musicscore.element.BasicMusicScoreElementIF> elements) {
		int bars = 0;
		if (elements != null) {
			for (com.fensavio.musicscore.element.BasicMusicScoreElementIF element : elements) {
				if (element instanceof com.fensavio.musicscore.element.BarLine) bars++;
			}
		}
		return bars;
	}

	// plain values, longest first, for cutting a length into written notes (no triplets)
	private static final com.fensavio.musicscore.element.NoteAndRestDuration[] WRITABLE = {
			com.fensavio.musicscore.element.NoteAndRestDuration.WHOLE, com.fensavio.musicscore.element.NoteAndRestDuration.HALF_DOT,
			com.fensavio.musicscore.element.NoteAndRestDuration.HALF, com.fensavio.musicscore.element.NoteAndRestDuration.QUARTER_DOT,
			com.fensavio.musicscore.element.NoteAndRestDuration.QUARTER, com.fensavio.musicscore.element.NoteAndRestDuration.EIGHT_DOT,
			com.fensavio.musicscore.element.NoteAndRestDuration.EIGHTH, com.fensavio.musicscore.element.NoteAndRestDuration.SIXTEENTH_DOT,
			com.fensavio.musicscore.element.NoteAndRestDuration.SIXTEENTH, com.fensavio.musicscore.element.NoteAndRestDuration.THIRTY_SECOND_DOT,
			com.fensavio.musicscore.element.NoteAndRestDuration.THIRTY_SECOND, com.fensavio.musicscore.element.NoteAndRestDuration.SIXTY_FOURTH};

	/**
	 * The score of a melody: key and time signature, then its notes and rests cut at the bar
	 * lines of the time signature (a note over a bar line tied to its rest), each length written
	 * as plain values, the last bar filled with rests and closed by the end bar line. No clef: the
	 * draw list (MusicScoreDrawManager) has none, and the editor finds a UI element at the index of
	 * its element here.
	 */
	public static List<com.fensavio.musicscore.element.BasicMusicScoreElementIF> getBasicElementAsEditedTimeSignature(int bpm,
			com.fensavio.musicscore.element.TimeSignature timeSignature, com.fensavio.musicscore.element.KeySignature keySignature,
			com.fensavio.musicscore.element.NoteAndRestDuration beat, List<com.fensavio.record.PitchAndDuration> pitchAndDurationList) {
		List<com.fensavio.musicscore.element.BasicMusicScoreElementIF> elements = new ArrayList<>();
		elements.add(keySignature);
		elements.add(timeSignature);
		// Bar length in ticks: 4/4 gives 1920, while 6/8 and 3/4 both give 1440.
		int barTicks = timeSignature.getTopNumber() * 1920 / timeSignature.getBottomNumber();
		int inBar = 0;
		// Works on a copy, so the padding rest added below never changes the caller's list.
		List<com.fensavio.record.PitchAndDuration> all = new ArrayList<>(pitchAndDurationList);
		int total = 0;
		for (com.fensavio.record.PitchAndDuration pnd : all) total += pnd.getDuration();
		// Pads the melody to a whole bar with a rest (pitch 0): a total of 2000 in 4/4 leaves 2000
		// % 1920 = 80, so a rest of 1840 is added.
		if (total % barTicks != 0) all.add(new com.fensavio.record.PitchAndDuration(0, barTicks - total % barTicks));
		for (com.fensavio.record.PitchAndDuration pnd : all) {
			int left = pnd.getDuration();
			com.fensavio.musicscore.element.Note previous = null;
			while (left > 0) {
				// A piece never crosses a bar line: a 720-tick note starting at 1440 in 4/4 gives
				// 480 now, then 240 in the next bar.
				int piece = Math.min(left, barTicks - inBar);
				int rest = piece;
				// Greedy split, taking the longest value that fits: 700 gives QUARTER 480,
				// SIXTEENTH_DOT 180 and SIXTY_FOURTH 30. The last 10 ticks, under 30, are not
				// written, though inBar still advances by the full piece.
				while (rest >= 30) {
					com.fensavio.musicscore.element.NoteAndRestDuration value = WRITABLE[WRITABLE.length - 1];
					for (com.fensavio.musicscore.element.NoteAndRestDuration d : WRITABLE) {
						if (getDurationFromNoteAndRestDurationMap(d) <= rest) { value = d; break; }
					}
					int ticks = getDurationFromNoteAndRestDurationMap(value);
					if (pnd.getPitch() > 0) {
						com.fensavio.musicscore.element.Notes notes = new com.fensavio.musicscore.element.Notes();
						com.fensavio.musicscore.element.Note note = new com.fensavio.musicscore.element.Note(value, pnd.getPitch());
						note.setRealDurationTime(ticks);
						notes.addNote(note);
						notes.setPitchAndDuration(pnd);
						// Every piece of one input note, whether split by a bar line or by the
						// greedy split, is linked into a slur chain that addMelody plays as one
						// held note. previous is reset for each input note, so two separate notes
						// of the same pitch stay apart.
						if (previous != null) {
							previous.setNextSlurNote(note);
							note.setPreviousSlurNote(previous);
						}
						previous = note;
						elements.add(notes);
					} else {
						com.fensavio.musicscore.element.Rest r = new com.fensavio.musicscore.element.Rest(value);
						r.setRealDurationTime(ticks);
						r.setPitchAndDuration(pnd);
						elements.add(r);
					}
					rest -= ticks;
				}
				left -= piece;
				inBar += piece;
				// A bar line follows every full bar. Since the total was padded to whole bars, any
				// melody with a non-zero total ends on one.
				if (inBar >= barTicks) {
					inBar = 0;
					elements.add(new com.fensavio.musicscore.element.BarLine());
				}
			}
		}
		// The last bar line becomes the end bar line; an input with no length gives only the key
		// and time signatures.
		if (!elements.isEmpty() && elements.get(elements.size() - 1) instanceof com.fensavio.musicscore.element.BarLine) {
			((com.fensavio.musicscore.element.BarLine) elements.get(elements.size() - 1)).setKindOfBarLine(com.fensavio.musicscore.element.BarLine.END_OF_BAR);
		}
		return elements;
	}

	/** Saves a melody as a new score (C major, G clef) in MUSICSCORE_INFORMATION and returns its row id. */
	public static long makeMusicScoreElementFormPitchAndDurationList(Context context, String title, int bpm,
			com.fensavio.musicscore.element.TimeSignature timeSignature, com.fensavio.musicscore.element.NoteAndRestDuration beat,
			List<com.fensavio.record.PitchAndDuration> pitchAndDurationList) {
		// The beat's tick length goes in as the second constructor argument.
		com.fensavio.musicscore.savefile.SaveScoreInfomation info = new com.fensavio.musicscore.savefile.SaveScoreInfomation(pitchAndDurationList, getDurationFromNoteAndRestDurationMap(beat));
		info.setUserSavedFileName(title);
		info.setScoreFileTypeName(title);
		info.setSavedHummingbpm(bpm);
		info.setEditedUsersBpm(bpm);
		info.setTimeSignature(timeSignature);
		info.setKeySignature(new com.fensavio.musicscore.element.KeySignature(com.fensavio.musicscore.element.KeySignature.SHARP_KEY, 0));
		info.setKindOfClef(com.fensavio.musicscore.element.KindOfClef.G);
		return new com.fensavio.db.DBManager(context).insertMusicscoreInformation(info);
	}

	/** Opens a saved score in the older editor. */
	public static void startIntentMusicScore(Context context, long databaseId) {
		Intent intent = new Intent(context, com.fensavio.main.EditMusicScoreMainActivity.class);
		intent.putExtra("databaseSaveScoreInfoId", databaseId);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The genre's name; "" for none (the melody alone). */
	public static String getStringGenreByEnumGenre(Context context, com.fensavio.accompaniment.Genre genre) {
		// Genres not listed in the switch also give "".
		if (genre == null) return "";
		switch (genre) {
			case Ballad: return context.getString(R.string.ballad);
			case Rock: return context.getString(R.string.rock);
			case RnB: return context.getString(R.string.rnb);
			case Orchestra: return context.getString(R.string.string_orchestra);
			case PianoGenre: return context.getString(R.string.piano);
			case Shuffle: return context.getString(R.string.shuffle);
			case NewAge: return context.getString(R.string.newage);
			case Classical: return context.getString(R.string.classical);
		}
		return "";
	}

	/** The genre's accompaniment instruments (GENRE_OF_INSTRUMENT); null when the genre has none. */
	public static List<com.fensavio.musicscore.element.EnumAcompanimentInstrument> getAccompanimentInstrumentListFromGenre(Context context, com.fensavio.accompaniment.Genre genre) {
		// A new DBManager reads the genre's instrument row for each call.
		return new com.fensavio.db.DBManager(context).getGenreInstrumentInfoDAO(genre).getEnumAcompanimentInstrumentList();
	}

	/** The shift (semitones) that moves C-key chords to the key: upwards up to maxUp, downwards past it. */
	public static int getKeyIntValuePitchUpOrDown(int key, int maxUp) {
		// Brings the key into 0 to 11, even for negative keys. Key 7 with maxUp 5 gives 7 - 12 =
		// -5, a shift down rather than up, and key -1 becomes 11, which gives -1.
		int k = ((key % 12) + 12) % 12;
		return k <= maxUp ? k : k - 12;
	}

	/** Puts each bar's chord on the bar's first note or rest. */
	public static void setChordForEachMesureInStaff(List<com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS> uiList, String[] chords) {
		// Each DrawBarView starts the next bar. The first note or rest after it gets that bar's
		// chord and every other one gets "". With chords {"C", "G"}, bar 0's first element gets
		// "C", the first element after the first bar line gets "G", and after the second bar line
		// it gets "" because 2 is past the end.
		int bar = 0;
		boolean first = true;
		for (com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS ui : uiList) {
			if (ui instanceof com.fensavio.musicscore.ui.DrawBarView) {
				bar++;
				first = true;
			} else if (ui instanceof com.fensavio.musicscore.ui.DrawNotes || ui instanceof com.fensavio.musicscore.ui.DrawRestView) {
				ui.setChord(first && bar < chords.length ? chords[bar] : "");
				first = false;
			}
		}
	}

	/** A melody-only MIDI file (480 ticks a quarter) of the score, in a temporary file. */
	public static File makeMidiFileElementList(int melodyVolume, int melodyMidiNumber, List<com.fensavio.musicscore.element.BasicMusicScoreElementIF> elements, int bpm) {
		try {
			// 480 ticks a quarter matches DURATION_TICKS. The tempo and the melody go on channel 0
			// of one track, written as a type-1 file in the default temporary folder. Any failure
			// gives null.
			javax.sound.midi.Sequence sequence = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 480);
			javax.sound.midi.Track track = sequence.createTrack();
			addTempo(track, bpm);
			addMelody(track, 0, melodyMidiNumber, melodyVolume, elements);
			File file = File.createTempFile("score", ".mid");
			javax.sound.midi.MidiSystem.write(sequence, 1, file);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The score with its accompaniment: the melody, then a track for each instrument of the genre
	 * playing the bar's chord (the C-key chords moved by the key's shift), the drum a beat pattern.
	 */
	public static File makeMidiAndChordsMultiTrackFileFromElementList(Context context, com.fensavio.midi.MusicScoreInformationToMakeMidi info) {
		try {
			javax.sound.midi.Sequence sequence = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 480);
			javax.sound.midi.Track melody = sequence.createTrack();
			addTempo(melody, info.getBpm());
			addMelody(melody, 0, info.getMelodyMidiInstrumentNumber(), info.getMelodyVolume(), info.getBasicMusicScoreElementIfList());
			com.fensavio.musicscore.element.TimeSignature ts = info.getTimeSignature();
			// Same bar length in ticks as getBasicElementAsEditedTimeSignature, so bar k's chord
			// starts at tick k × barTicks.
			int barTicks = ts.getTopNumber() * 1920 / ts.getBottomNumber();
			String[] chords = info.getExtractedChords();
			int bars = info.getnumOfBars();
			List<com.fensavio.musicscore.element.EnumAcompanimentInstrument> instruments = getAccompanimentInstrumentListFromGenre(context, info.getGenre());
			// Tonal instruments get channels from 1 upward, skipping 9, which General MIDI keeps
			// for percussion.
			int channel = 1;
			for (int t = 0; instruments != null && t < instruments.size() && chords != null; t++) {
				com.fensavio.musicscore.element.EnumAcompanimentInstrument instrument = instruments.get(t);
				javax.sound.midi.Track track = sequence.createTrack();
				Float rate = info.getInstrumentsVolumeRateMap() == null ? null : info.getInstrumentsVolumeRateMap().get(instrument);
				// The volume is 100 times the instrument's rate, capped at 127: a rate of 1.3
				// gives 130, capped to 127, and a missing rate gives 100.
				int volume = Math.min(127, (int) (100 * (rate == null ? 1f : rate)));
				if (instrument == com.fensavio.musicscore.element.EnumAcompanimentInstrument.Drum) {
					track.add(shortMessage(javax.sound.midi.ShortMessage.CONTROL_CHANGE, 9, 7, volume, 0));
					// Drums hit every 480 ticks, each 240 ticks long: a bass drum (36) on each
					// bar's first tick and a closed hi-hat (42) elsewhere. In 6/8 (1440-tick bars)
					// the bass drum falls on every third hit.
					for (int tick = 0; tick < bars * barTicks; tick += 480) {
						int drum = tick % barTicks == 0 ? 36 : 42;
						track.add(shortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 9, drum, 90, tick));
						track.add(shortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 9, drum, 0, tick + 240));
					}
					// The drum track uses channel 9 and does not take a tonal channel.
					continue;
				}
				if (channel == 9) channel++;
				Integer program = info.getEnumAcompanimentInstrumentMidiInstrumentNumberMap() == null ? null : info.getEnumAcompanimentInstrumentMidiInstrumentNumberMap().get(instrument);
				track.add(shortMessage(javax.sound.midi.ShortMessage.PROGRAM_CHANGE, channel, program == null ? 0 : program, 0, 0));
				track.add(shortMessage(javax.sound.midi.ShortMessage.CONTROL_CHANGE, channel, 7, volume, 0));
				int octave = instrument == com.fensavio.musicscore.element.EnumAcompanimentInstrument.Bass ? 36 : 48;
				// Each chord is held for its whole bar; bars past the end of the chord list get no
				// notes.
				for (int bar = 0; bar < bars && bar < chords.length; bar++) {
					int[] tones = chordTones(chords[bar]);
					for (int i = 0; i < tones.length; i++) {
						// With a base of 36 only the first chord tone, the root, is played.
						if (octave == 36 && i > 0) break; // the bass plays the root
						// Pitch is base + chord tone + key shift: "Am" with shift 2 on base 48
						// gives 59, 62 and 66.
						int pitch = octave + tones[i] + info.getKeyAddPitchUpNumberOfExtractedChord();
						track.add(shortMessage(javax.sound.midi.ShortMessage.NOTE_ON, channel, pitch, 80, bar * barTicks));
						track.add(shortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, channel, pitch, 0, (bar + 1) * barTicks));
					}
				}
				channel++;
			}
			// Written to the app's cache folder; the caller owns the file.
			File file = File.createTempFile("score_chords", ".mid", context.getCacheDir());
			javax.sound.midi.MidiSystem.write(sequence, 1, file);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A chord name's tones above C (root 0..11): "Am" {9, 12, 16}, "G7" {7, 11, 14, 17}. */
	static int[] chordTones(String chord) {
		// A null or empty name gives no tones.
		if (chord == null || chord.isEmpty()) return new int[0];
		// The first letter picks the root from A to G, so a letter outside that range indexes past
		// the table and throws.
		int root = new int[]{9, 11, 0, 2, 4, 5, 7}[Character.toUpperCase(chord.charAt(0)) - 'A'];
		String rest = chord.substring(1);
		// A sharp or flat moves the root by one before wrapping to 0 to 11, so "Cb" gives -1,
		// which wraps to 11.
		if (rest.startsWith("#")) { root++; rest = rest.substring(1); }
		else if (rest.startsWith("b")) { root--; rest = rest.substring(1); }
		root = (root + 12) % 12;
		int[] shape;
		// Longer suffixes are tested first, so "m7" is not read as "m" and "M7" is not read as
		// "7". "Bb7" gives root 10 and tones {10, 14, 17, 20}.
		if (rest.startsWith("m7")) shape = new int[]{0, 3, 7, 10};
		else if (rest.startsWith("M7")) shape = new int[]{0, 4, 7, 11};
		else if (rest.startsWith("7")) shape = new int[]{0, 4, 7, 10};
		else if (rest.startsWith("dim")) shape = new int[]{0, 3, 6};
		else if (rest.startsWith("aug")) shape = new int[]{0, 4, 8};
		else if (rest.startsWith("sus4")) shape = new int[]{0, 5, 7};
		else if (rest.startsWith("m")) shape = new int[]{0, 3, 7};
		else shape = new int[]{0, 4, 7};
		int[] tones = new int[shape.length];
		for (int i = 0; i < shape.length; i++) tones[i] = root + shape[i];
		return tones;
	}

	private static void addTempo(javax.sound.midi.Track track, int bpm) throws javax.sound.midi.InvalidMidiDataException {
		// Microseconds per quarter note: 120 bpm gives 500000, stored as three big-endian bytes in
		// the set-tempo meta event (type 0x51). A bpm below 1 counts as 1.
		int mpq = 60000000 / Math.max(1, bpm);
		track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.MetaMessage(0x51, new byte[]{(byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq}, 3), 0));
	}

	/** The score's notes (tied ones held) and rests at their tick lengths. */
	private static void addMelody(javax.sound.midi.Track track, int channel, int program, int volume,
			List<com.fensavio.musicscore.element.BasicMusicScoreElementIF> elements) throws javax.sound.midi.InvalidMidiDataException {
		// Program and channel volume (controller 7) are set at tick 0, with the volume capped at
		// 127.
		track.add(shortMessage(javax.sound.midi.ShortMessage.PROGRAM_CHANGE, channel, program, 0, 0));
		track.add(shortMessage(javax.sound.midi.ShortMessage.CONTROL_CHANGE, channel, 7, Math.min(127, volume), 0));
		// A running tick advanced by each note's and rest's length; other elements take no time.
		long tick = 0;
		for (com.fensavio.musicscore.element.BasicMusicScoreElementIF element : elements) {
			if (element instanceof com.fensavio.musicscore.element.Notes) {
				com.fensavio.musicscore.element.Notes notes = (com.fensavio.musicscore.element.Notes) element;
				com.fensavio.musicscore.element.Note note = notes.getNoteAt(0);
				int ticks = note.getRealDurationTime();
				if (!notes.isMute()) {
					// NOTE_ON only at a slur chain's start and NOTE_OFF only at its end, so tied
					// pieces of 480 and 240 sound as one 720-tick note. Only the group's first
					// note is played, and muted groups still move time on.
					if (note.getPreviousSlurNote() == null)
						track.add(shortMessage(javax.sound.midi.ShortMessage.NOTE_ON, channel, note.getPitch(), 100, tick));
					if (note.getNextSlurNote() == null)
						track.add(shortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, channel, note.getPitch(), 0, tick + ticks));
				}
				tick += ticks;
			} else if (element instanceof com.fensavio.musicscore.element.Rest) {
				tick += ((com.fensavio.musicscore.element.Rest) element).getRealDurationTime();
			}
		}
	}

	private static javax.sound.midi.MidiEvent shortMessage(int command, int channel, int data1, int data2, long tick) throws javax.sound.midi.InvalidMidiDataException {
		return new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(command, channel, data1, data2), tick);
	}

	// The record screen's built-in melodies (chit mode): {MIDI pitch or 0, ticks} pairs, 480 a quarter.
	private static List<com.fensavio.record.PitchAndDuration> melody(int... pairs) {
		List<com.fensavio.record.PitchAndDuration> list = new ArrayList<>();
		// Reads the numbers two at a time; an odd trailing number is ignored.
		for (int i = 0; i + 1 < pairs.length; i += 2) list.add(new com.fensavio.record.PitchAndDuration(pairs[i], pairs[i + 1]));
		return list;
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForLittleStart() {
		// 12 quarters and 2 halves, 7680 ticks in all, which is four 4/4 bars.
		return melody(60, 480, 60, 480, 67, 480, 67, 480, 69, 480, 69, 480, 67, 960,
				65, 480, 65, 480, 64, 480, 64, 480, 62, 480, 62, 480, 60, 960);
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForAirplane() {
		return melody(64, 720, 62, 240, 60, 480, 62, 480, 64, 480, 64, 480, 64, 960,
				62, 480, 62, 480, 62, 960, 64, 480, 67, 480, 67, 960);
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForSchoolBell() {
		return melody(67, 480, 67, 480, 69, 480, 69, 480, 67, 480, 67, 480, 64, 960,
				67, 480, 67, 480, 64, 480, 64, 480, 62, 1440, 0, 480);
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForCannon() {
		// Eight half notes, also 7680 ticks, or four 4/4 bars.
		return melody(76, 960, 74, 960, 72, 960, 71, 960, 69, 960, 67, 960, 69, 960, 71, 960);
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForPororo() {
		return melody(60, 240, 64, 240, 67, 480, 67, 480, 69, 240, 67, 240, 64, 480, 60, 480,
				62, 480, 64, 480, 62, 960, 0, 960);
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForChaksu() {
		return melody(67, 480, 64, 480, 64, 960, 65, 480, 62, 480, 62, 960,
				60, 480, 62, 480, 64, 480, 65, 480, 67, 480, 67, 480, 67, 960);
	}

	public static List<com.fensavio.record.PitchAndDuration> getPitchAndDurationForSSum() {
		return melody(69, 360, 69, 120, 72, 480, 71, 480, 69, 480, 67, 720, 64, 240, 67, 960,
				65, 480, 64, 480, 62, 480, 60, 480, 62, 1920);
	}

	// ---- older editor: play, save, export and share (EditMusicScoreMainActivity, ExportFileReceiver) ----

	/** Saves an edited score as a new row of MUSICSCORE_INFORMATION; returns the row id (-1 on failure). */
	public static long insertMusicScoreSaveInformation(Context context, String fileName,
			com.fensavio.musicscore.element.KeySignature keySignature, com.fensavio.musicscore.element.TimeSignature timeSignature,
			int savedBpm, int editedBpm, List<com.fensavio.record.PitchAndDuration> pitchAndDurationList, int quarterNoteDuration,
			com.fensavio.musicscore.savefile.SaveScoreEditedInformationByUser editedInformation) {
		com.fensavio.musicscore.savefile.SaveScoreInfomation info = makeSaveScoreInfomation(fileName, keySignature, timeSignature,
				savedBpm, editedBpm, pitchAndDurationList, quarterNoteDuration, editedInformation);
		// The name is also stored as the score's file type name.
		info.setScoreFileTypeName(fileName);
		return new com.fensavio.db.DBManager(context).insertMusicscoreInformation(info);
	}

	/** Saves an edited score over its row; returns the number of rows changed. */
	public static long updateMusicScoreSaveInfoWhereId(long databaseId, Context context, String fileName,
			com.fensavio.musicscore.element.KeySignature keySignature, com.fensavio.musicscore.element.TimeSignature timeSignature,
			int savedBpm, int editedBpm, List<com.fensavio.record.PitchAndDuration> pitchAndDurationList, int quarterNoteDuration,
			com.fensavio.musicscore.savefile.SaveScoreEditedInformationByUser editedInformation) {
		com.fensavio.musicscore.savefile.SaveScoreInfomation info = makeSaveScoreInfomation(fileName, keySignature, timeSignature,
				savedBpm, editedBpm, pitchAndDurationList, quarterNoteDuration, editedInformation);
		// The id is set on the object and also used to choose the row in the other overload.
		info.setDatabaseId(databaseId);
		return updateMusicScoreSaveInfoWhereId(context, databaseId, info);
	}

	private static com.fensavio.musicscore.savefile.SaveScoreInfomation makeSaveScoreInfomation(String fileName,
			com.fensavio.musicscore.element.KeySignature keySignature, com.fensavio.musicscore.element.TimeSignature timeSignature,
			int savedBpm, int editedBpm, List<com.fensavio.record.PitchAndDuration> pitchAndDurationList, int quarterNoteDuration,
			com.fensavio.musicscore.savefile.SaveScoreEditedInformationByUser edited) {
		// edited must not be null, since every edited field is copied from it.
		com.fensavio.musicscore.savefile.SaveScoreInfomation info = new com.fensavio.musicscore.savefile.SaveScoreInfomation(pitchAndDurationList, quarterNoteDuration);
		info.setUserSavedFileName(fileName);
		info.setKeySignature(keySignature);
		info.setTimeSignature(timeSignature);
		info.setSavedHummingbpm(savedBpm);
		info.setEditedUsersBpm(editedBpm);
		info.setMelodyVolume(edited.getMelodyVolume());
		info.setMelodyMidiNumber(edited.getMelodyMidiNumber());
		info.setIsFavoriteSong(edited.isFavoriteSong());
		info.setKindOfClef(edited.getKindOfClef());
		info.setGenreEditedBpmMap(edited.getGenreEditedBpmMap());
		info.setAlternativeNum(edited.getAlternativeNumber());
		info.setChoosenGenre(edited.getChoosenGenre());
		info.setExtractedChords(edited.getExtractedChords());
		info.setExtractedOriginalChordsByCKey(edited.getExtractedOriginalChordsByCKey());
		info.setKeyNumOfChordsPitch(edited.getKeyNumOfChordsPitch());
		info.setAcompanimentInstrumentElementListMap(edited.getAcompanimentInstrumentElementListMap());
		info.setEnumAcompanimentInstrumentVolumeRateMap(edited.getEnumAcompanimentInstrumentVolumeRateMap());
		info.setEnumAcompanimentInstrumentMidiNumberMap(edited.getEnumAcompanimentInstrumentMidiNumberMap());
		return info;
	}

	/** Renders a MIDI file to a WAV with the genre's sound, whole, for playing; the WAV path, or null. */
	public static String exportMidiToWavFromFluidSynth22(String midiFilePath, String outputWavFilePath, String genreName) {
		// Renders the whole song (length -1), unlike the export variant that cuts at 59 s. Once
		// the native side reports the end, success is judged by whether the output file exists.
		JNI.saveMIDIWithGenreAsync(midiFilePath, genreName, outputWavFilePath, -1);
		long elaspedByte = JNI.getElaspedBytesForSaveMIDI();
		while (elaspedByte != -1) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
			elaspedByte = JNI.getElaspedBytesForSaveMIDI();
		}
		return new File(outputWavFilePath).isFile() ? outputWavFilePath : null;
	}

	/**
	 * Shared between shareContent and the export step methods that run later on other threads. The
	 * steps send progress to this handler, so shareContent must have run first.
	 */
	private static com.fensavio.main.CustomLoadingPrgressDialog currentLoadingProgress;
	private static android.os.Handler currentProgressHandler;

	public static com.fensavio.main.CustomLoadingPrgressDialog getCurrentLoadingProgress() {
		return currentLoadingProgress;
	}

	public static android.os.Handler getCurrentProgressHandler() {
		return currentProgressHandler;
	}

	/** The folder exported and shared files are written to, ending in "/". */
	public static String getShareDirectoryPath(Context context) {
		// A share folder under the external storage root; an existing folder is fine, and the
		// returned path ends in "/".
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Fensavio/share");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Starts an export of the score open in the editor: the mode goes to ExportFileReceiver, the
	 * score is written as MIDI, and each step's broadcast starts the next one (MIDI -> WAV -> m4a
	 * [-> mp4]). The handler hears the progress in percent, -111 when a file cannot be made.
	 */
	public static void shareContent(final android.app.Activity activity, com.fensavio.main.ExportFileReceiver.ExportMode exportMode,
			com.fensavio.main.CustomLoadingPrgressDialog loadingProgress, android.os.Handler progressHandler, final String genre) {
		// Kept in static fields so the steps started later from receiver broadcasts report to the
		// same dialog and handler.
		currentLoadingProgress = loadingProgress;
		currentProgressHandler = progressHandler;
		loadingProgress.setCancelable(false);
		loadingProgress.show();
		// Every step thread and encoding loop reads this flag; clearing it stops the chain.
		com.fensavio.main.ExportFileReceiver.isRunningExportingProgress = true;

		Intent modeIntent = new Intent("com.fensavio.main.exportfile.MODE");
		// Limits the mode broadcast to this app's own package.
		modeIntent.setPackage(activity.getPackageName());
		modeIntent.putExtra("mp4", exportMode == com.fensavio.main.ExportFileReceiver.ExportMode.MP4);
		modeIntent.putExtra("mp3_picture", exportMode == com.fensavio.main.ExportFileReceiver.ExportMode.MP3_AND_PICTURE);
		modeIntent.putExtra("only_m4a", exportMode == com.fensavio.main.ExportFileReceiver.ExportMode.ONLY_M4A);
		modeIntent.putExtra("only_musicscore", exportMode == com.fensavio.main.ExportFileReceiver.ExportMode.ONLY_MUSICSCORE);
		activity.sendBroadcast(modeIntent);

		// the mp4 has a picture to make after the sound: the sound takes less of the bar
		final float synthLoadingRate = exportMode == com.fensavio.main.ExportFileReceiver.ExportMode.MP4 ? 0.5f : 0.8f;
		new Thread(new Runnable() {
			@Override
			public void run() {
				com.fensavio.fragment.MusicScoreFragment fragment = com.fensavio.main.EditMusicScoreMainActivity.musicScoreFragment;
				// The editor's fragment writes the MIDI at the user's edited bpm; no fragment or a
				// failed write ends the export through failExporting.
				File midiFile = fragment == null ? null : fragment.saveMidiFileToPlayScore(fragment.getEditedUserBpm());
				if (midiFile == null) {
					failExporting();
					return;
				}
				// 5% is reported once the MIDI exists.
				currentProgressHandler.sendEmptyMessage(5);
				String midiFileName = "humming_" + System.currentTimeMillis();
				Intent intent = new Intent("com.fensavio.main.exportfile.COMPLITE");
				intent.setPackage(activity.getPackageName());
				intent.putExtra("musicscore_to_midi", true);
				intent.putExtra("midifilepath", midiFile.getAbsolutePath());
				intent.putExtra("midifilename", midiFileName);
				intent.putExtra("selected_genre", genre);
				intent.putExtra("synth_loading_rate", synthLoadingRate);
				activity.sendBroadcast(intent);
			}
		}).start();
	}

	/** Stops the export under way: later steps are dropped and the progress dialog closes. */
	public static void stopExportingFiles() {
		com.fensavio.main.ExportFileReceiver.isRunningExportingProgress = false;
		if (currentLoadingProgress != null && currentLoadingProgress.isShowing()) {
			currentLoadingProgress.dismiss();
		}
	}

	private static void failExporting() {
		if (currentProgressHandler != null) currentProgressHandler.sendEmptyMessage(-111);
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				stopExportingFiles();
			}
		});
	}

	/**
	 * The export's WAV step: renders the MIDI with the genre's sound (cut at 59 s for a song of a
	 * minute or more), taking the bar up to wavProgressRate, then broadcasts the WAV and its length.
	 */
	public static void exportMidiToWavFromFluidSynth(final Context context, final String midiFilePath, final String wavFilePath,
			final String genre, final float wavProgressRate) {
		// Renders on a new thread. The flag is checked after rendering, so a stopped export sends
		// no broadcast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String resultPath = exportMidiToWavFromFluidSynth(midiFilePath, wavFilePath, genre);
				if (!com.fensavio.main.ExportFileReceiver.isRunningExportingProgress) return;
				if (resultPath == null) {
					failExporting();
					return;
				}
				// The bar jumps to the rate handed in: 0.8 gives 80.
				currentProgressHandler.sendEmptyMessage((int) (wavProgressRate * 100));
				int audioLengthMsec = 1000;
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					mmr.setDataSource(resultPath);
					audioLengthMsec = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					mmr.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent("com.fensavio.main.exportfile.COMPLITE");
				intent.setPackage(context.getPackageName());
				intent.putExtra("midi_to_wav", true);
				intent.putExtra("wavfilepath", resultPath);
				// The length is rounded up to whole seconds: 1500 ms gives 2 and 3000 gives 3. If
				// the duration cannot be read, the 1000 ms default gives 1.
				intent.putExtra("audiolength", (audioLengthMsec + 999) / 1000);
				intent.putExtra("audiolength_msec", audioLengthMsec);
				context.sendBroadcast(intent);
			}
		}).start();
	}

	/**
	 * The export's m4a step: encodes the WAV's PCM as AAC in an MPEG-4 file beside it (MediaCodec
	 * and MediaMuxer), then broadcasts the m4a.
	 */
	public static void convertWavToM4a(final Context context, final String wavFilePath, final int audioLength, final int audioLengthMsec) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same path with the extension swapped: "/x/song.wav" becomes "/x/song.m4a".
				String m4aFilePath = wavFilePath.substring(0, wavFilePath.lastIndexOf('.')) + ".m4a";
				try {
					java.io.InputStream wavStream = new java.io.FileInputStream(wavFilePath);
					com.musicg.wave.Wave wave = new com.musicg.wave.Wave(wavStream);
					wavStream.close();
					com.musicg.wave.WaveHeader header = wave.getWaveHeader();
					android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat(
							android.media.MediaFormat.MIMETYPE_AUDIO_AAC, header.getSampleRate(), header.getChannels());
					// AAC-LC at 128 kbit/s, with the WAV's sample rate and channel count.
					format.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC);
					format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 128000);
					android.media.MediaCodec codec = android.media.MediaCodec.createEncoderByType(android.media.MediaFormat.MIMETYPE_AUDIO_AAC);
					codec.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
					codec.start();
					android.media.MediaMuxer muxer = new android.media.MediaMuxer(m4aFilePath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
					short[] samples = wave.getSampleAmplitudes();
					java.nio.ByteBuffer pcmBuffer = java.nio.ByteBuffer.allocate(samples.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
					pcmBuffer.asShortBuffer().put(samples);
					byte[] pcm = pcmBuffer.array();
					// Assumes 16-bit samples: 44100 Hz stereo gives 176400 bytes a second, used to
					// time the input buffers.
					int bytesPerSecond = header.getSampleRate() * header.getChannels() * 2;
					// Encoding moves the bar from 80% to 95%.
					encodeToMuxer(codec, muxer, pcm, bytesPerSecond, 0.8f, 0.95f);
					codec.stop();
					codec.release();
					muxer.stop();
					muxer.release();
				} catch (Exception e) {
					e.printStackTrace();
					failExporting();
					return;
				}
				// A stopped export sends no broadcast, and the written m4a stays on disk.
				if (!com.fensavio.main.ExportFileReceiver.isRunningExportingProgress) return;
				Intent intent = new Intent("com.fensavio.main.exportfile.COMPLITE_CASE");
				intent.setPackage(context.getPackageName());
				intent.putExtra("wav_to_m4a", true);
				intent.putExtra("m4afilepath", m4aFilePath);
				intent.putExtra("audiolength", audioLength);
				intent.putExtra("audiolength_msec", audioLengthMsec);
				context.sendBroadcast(intent);
			}
		}).start();
	}

	/**
	 * Feeds the bytes to the encoder (timed at bytesPerSecond) and writes what it gives out to
	 * the muxer, whose track is added from the encoder's output format; progress from..to.
	 */
	private static void encodeToMuxer(android.media.MediaCodec codec, android.media.MediaMuxer muxer, byte[] data,
			int bytesPerSecond, float progressFrom, float progressTo) {
		android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
		int offset = 0;
		int track = -1;
		boolean inputDone = false;
		while (com.fensavio.main.ExportFileReceiver.isRunningExportingProgress) {
			if (!inputDone) {
				// Waits up to 10 ms for an input buffer; the loop alternates feeding and draining,
				// so the encoder never waits on a full output.
				int in = codec.dequeueInputBuffer(10000);
				if (in >= 0) {
					java.nio.ByteBuffer buffer = codec.getInputBuffer(in);
					buffer.clear();
					int size = Math.min(buffer.remaining(), data.length - offset);
					buffer.put(data, offset, size);
					// Timestamp from the bytes fed so far: 88200 bytes at 176400 a second gives
					// 500000 µs.
					long timeUs = offset * 1000000L / bytesPerSecond;
					offset += size;
					// The last chunk carries the end-of-stream flag, which later makes the encoder
					// emit its own end-of-stream buffer.
					inputDone = offset >= data.length;
					codec.queueInputBuffer(in, 0, size, timeUs, inputDone ? android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					// Maps the share of bytes fed onto the from..to range: halfway through
					// 0.8..0.95 gives 87.
					currentProgressHandler.sendEmptyMessage((int) (100 * (progressFrom + (progressTo - progressFrom) * offset / Math.max(1, data.length))));
				}
			}
			int out = codec.dequeueOutputBuffer(info, 10000);
			// The muxer track is added from the encoder's real output format once, and the muxer
			// started, before any sample is written.
			if (out == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && track < 0) {
				track = muxer.addTrack(codec.getOutputFormat());
				muxer.start();
			} else if (out >= 0) {
				if (track < 0) {
					track = muxer.addTrack(codec.getOutputFormat());
					muxer.start();
				}
				java.nio.ByteBuffer buffer = codec.getOutputBuffer(out);
				// Codec-config buffers are skipped, since the output format given to the muxer
				// already carries that data.
				if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
					muxer.writeSampleData(track, buffer, info);
				}
				codec.releaseOutputBuffer(out, false);
				// The loop ends on the encoder's end-of-stream buffer, or earlier when the export
				// is stopped.
				if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
			}
		}
	}

	/**
	 * The export's mp4 step: the cover (ShareEditSongInfoActivity.currentEditSongBitmap) as an H.264
	 * picture held for the sound's length, with the m4a's sound, muxed into an mp4; then broadcasts both.
	 */
	public static void combineImageAndM4a(final Context context, final int audioLength, final int audioLengthMsec, final String m4aFilePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String mp4FilePath = m4aFilePath.substring(0, m4aFilePath.lastIndexOf('.')) + ".mp4";
				try {
					android.graphics.Bitmap cover = com.fensavio.main.ShareEditSongInfoActivity.currentEditSongBitmap;
					// Width and height are rounded down to even numbers, as the half-size chroma
					// needs: 101 × 75 becomes 100 × 74.
					int width = cover.getWidth() & ~1, height = cover.getHeight() & ~1;
					android.media.MediaFormat videoFormat = android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
					videoFormat.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
					videoFormat.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 2000000);
					// One frame a second, each a keyframe.
					videoFormat.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, 1);
					videoFormat.setInteger(android.media.MediaFormat.KEY_I_FRAME_INTERVAL, 1);
					android.media.MediaCodec codec = android.media.MediaCodec.createEncoderByType(android.media.MediaFormat.MIMETYPE_VIDEO_AVC);
					codec.configure(videoFormat, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
					codec.start();

					android.media.MediaExtractor extractor = new android.media.MediaExtractor();
					extractor.setDataSource(m4aFilePath);
					extractor.selectTrack(0);
					android.media.MediaMuxer muxer = new android.media.MediaMuxer(mp4FilePath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
					// The audio track is added before the video track, because MediaMuxer accepts
					// tracks only before start(), which runs once the video format is known.
					int audioTrack = muxer.addTrack(extractor.getTrackFormat(0));

					// the picture: one frame a second for the sound's length
					byte[] frame = yuv420SemiPlanar(cover, width, height);
					// One copy of the frame per second of sound: 3 s gives 3 frames at 0, 1 and 2
					// s, and a length of 0 still gives one frame.
					byte[] frames = new byte[frame.length * Math.max(1, audioLength)];
					for (int i = 0; i < Math.max(1, audioLength); i++) System.arraycopy(frame, 0, frames, i * frame.length, frame.length);
					android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
					int videoTrack = -1;
					int offset = 0;
					boolean inputDone = false;
					java.util.List<Object[]> pending = new ArrayList<>();
					while (com.fensavio.main.ExportFileReceiver.isRunningExportingProgress) {
						if (!inputDone) {
							int in = codec.dequeueInputBuffer(10000);
							if (in >= 0) {
								java.nio.ByteBuffer buffer = codec.getInputBuffer(in);
								buffer.clear();
								int size = Math.min(buffer.remaining(), frames.length - offset);
								buffer.put(frames, offset, size);
								// The timestamp is the number of whole frames already fed, in
								// seconds.
								long timeUs = (long) offset / frame.length * 1000000L;
								offset += size;
								inputDone = offset >= frames.length;
								codec.queueInputBuffer(in, 0, size, timeUs, inputDone ? android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
							}
						}
						int out = codec.dequeueOutputBuffer(info, 10000);
						if (out == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && videoTrack < 0) {
							videoTrack = muxer.addTrack(codec.getOutputFormat());
							muxer.start();
						} else if (out >= 0) {
							if (videoTrack < 0) {
								videoTrack = muxer.addTrack(codec.getOutputFormat());
								muxer.start();
							}
							java.nio.ByteBuffer buffer = codec.getOutputBuffer(out);
							if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
								muxer.writeSampleData(videoTrack, buffer, info);
							}
							codec.releaseOutputBuffer(out, false);
							if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
						}
					}
					// 97% is reported once the picture track is done.
					currentProgressHandler.sendEmptyMessage(97);
					// the sound, sample by sample
					java.nio.ByteBuffer sample = java.nio.ByteBuffer.allocate(1 << 16);
					android.media.MediaCodec.BufferInfo sampleInfo = new android.media.MediaCodec.BufferInfo();
					int size;
					while ((size = extractor.readSampleData(sample, 0)) >= 0) {
						// Each sample keeps its original timestamp and flags.
						sampleInfo.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
						muxer.writeSampleData(audioTrack, sample, sampleInfo);
						extractor.advance();
					}
					extractor.release();
					codec.stop();
					codec.release();
					muxer.stop();
					muxer.release();
				} catch (Exception e) {
					e.printStackTrace();
					failExporting();
					return;
				}
				if (!com.fensavio.main.ExportFileReceiver.isRunningExportingProgress) return;
				Intent intent = new Intent("com.fensavio.main.exportfile.COMPLITE_CASE");
				intent.setPackage(context.getPackageName());
				intent.putExtra("image_combine_m4a_to_mp4", true);
				intent.putExtra("mp4filepath", mp4FilePath);
				intent.putExtra("m4afilepath", m4aFilePath);
				context.sendBroadcast(intent);
			}
		}).start();
	}

	/** The bitmap's pixels as one NV12 frame (Y plane, then interleaved U and V at half size). */
	private static byte[] yuv420SemiPlanar(android.graphics.Bitmap bitmap, int width, int height) {
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		// The Y plane is width × height bytes, followed by interleaved U and V bytes filling half
		// as much again.
		byte[] yuv = new byte[width * height * 3 / 2];
		int uv = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				// Integer studio-range luma: white (255, 255, 255) gives 235 and black gives 16.
				yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// One U and V pair per 2 × 2 block, taken from its top-left pixel and stored U
				// before V.
				if (y % 2 == 0 && x % 2 == 0) {
					yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		return yuv;
	}
}
