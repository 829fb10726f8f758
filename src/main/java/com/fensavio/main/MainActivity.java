/*
 * Runs the main recording screen: it hosts the frequency-analysis fragment, sizes the recording,
 * metronome and BPM controls relative to the display, and loads the saved microphone sensitivity,
 * threshold and quantization settings from DBManager into the native JNI analyzer. onCreate must
 * run first, since it builds the restart handler used by the static sendMessageReStartApp, calls
 * initViews, and sets the sf2 folder path that the download task writes into. onStart shows an
 * update notice on each start until its button is pressed. A private AsyncTask downloads one file
 * into that folder under a wake lock and reports percentage progress to a dialog.
 */
package com.fensavio.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.analysis.AnalysisView;
import com.fensavio.analysis.JNI;
import com.fensavio.db.DBManager;
import com.fensavio.fragment.FrequncyAnalaysisFragment;
import com.fensavio.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends MainFragmentActivity {
	/**
	 * Static, so it can be reached without an instance; each onCreate replaces it with a new
	 * fragment, and setAnalysisViewInvalidateOnOff reads its view into analysisView.
	 */
	public static FrequncyAnalaysisFragment frequncyAnalaysisFragment;
	public static AnalysisView analysisView;
	
	public static int chitMode = -1;
	public static int chitNumber = 0; 
	
	private BackPressCloseHandler backPressCloseHandler;
	/**
	 * Static because sendMessageReStartApp is static; it stays null until the first onCreate
	 * assigns it.
	 */
	private static Handler restartAppHandler;
	
	private String muc_dir;
	private String muc_dir_sf2;
	private ProgressDialog downloadProgressBar;
	private File downloadFile;
	private File outputFile;
	
	public ImageView metronomeNavigatePopupPicker;
	
	public LinearLayout metronomeLightLayout;
	public Switch metronomeOnOff;
	
	public View metronomeSetting;
	public View hummingList;
	public ImageView bpmRightArrow;
	public ImageView bpmLeftArrow;
	public TextView bpmMin;
	public TextView bpmMax;
	public TextView bpmCurrentValue;
	public LinearLayout popupDim1;
	public LinearLayout popupDim2;
	public View metronomeNavigatePopup;
	public RelativeLayout mainActivityLayoutBottom;
	public View whiteMetronomeLight1;
	public View whiteMetronomeLight2;
	public View whiteMetronomeLight3;
	public View whiteMetronomeLight4;
	public TextView recordingTimeDisplay;
	public TextView tempoDisplay;
	public View recording;
	public View recordingCancel;
	public View recordingEffect;
	public View recordingStop;
	/**
	 * Guards the one-time picker sizing in the global layout listener; the listener stays
	 * registered, so without this flag every later layout pass would rebuild the picker's layout
	 * params.
	 */
	private boolean isResizedViewsInLayoutBottom = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setScreenForGA(getApplication(), "1.Record_(view)");	// Record screen
		
		backPressCloseHandler = new BackPressCloseHandler(this);
		
		// Two-step restart: message 0 shows the failure toast and queues message 2 three seconds
		// later, and message 2 relaunches the launcher activity and ends the process; any other
		// what value is ignored.
		restartAppHandler = new Handler(){
			@Override
		    public void handleMessage(Message msg){
		        super.handleMessage(msg);
		    	switch(msg.what){
		    	case 0:
		    		//Toast
					DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		    		int deviceDisplayHeight = displayMetrics.heightPixels;
					LayoutInflater inflater = getLayoutInflater();
					Toast toast = Utils.showToast(MainActivity.this.getApplicationContext(), deviceDisplayHeight, inflater,
							getResources().getString(R.string.fail_to_read_instrument_info));
					toast.show();
					// send message
					restartAppHandler.sendEmptyMessageDelayed(2, 3000);
					break;
		    	case 2:
					//Restart App
					PackageManager packageManager = getBaseContext().getPackageManager();
					Intent intent = packageManager.getLaunchIntentForPackage(getBaseContext().getPackageName());
					ComponentName componentName = intent.getComponent();
					// makeRestartActivityTask starts the launcher activity in a fresh, cleared
					// task, and System.exit then ends this process, so all static state such as
					// the fragment, the view and the flags is rebuilt.
					Intent mainIntent = Intent.makeRestartActivityTask(componentName);
					getBaseContext().startActivity(mainIntent);
					System.exit(0);
					break;
		    	default:
		        	break;
		    	}
		    }
		};
		
		// initViews must follow setContentView because it finds every view by id in this layout.
		setContentView(R.layout.main_activity);
		initViews();

		// The back control and its touch area are hidden on this screen, and the top-right text is
		// reused as the entry to settings.
		backPress.setVisibility(View.INVISIBLE);
		backPressViewForTouch.setVisibility(View.INVISIBLE);
		textViewViewMainOption = topRightText;
		
		frequncyAnalaysisFragment = new FrequncyAnalaysisFragment();

		// commit is asynchronous, so the fragment's view may not exist yet when
		// setAnalysisViewInvalidateOnOff runs next; that method tolerates a null view and still
		// sets the draw flag.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.fragment_layout, frequncyAnalaysisFragment);
		fragmentTransaction.commit();
		setAnalysisViewInvalidateOnOff(true);
		
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.ttf");
		textViewViewMainOption.setTypeface(typeface);
		// OR-ing FAKE_BOLD_TEXT_FLAG into the current flags keeps any flags already set while
		// drawing the regular font as bold.
		textViewViewMainOption.setPaintFlags(textViewViewMainOption.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		textViewViewMainOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.setScreenForGA(getApplication(), "5.Settings_Enter");
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		// Temporary MIDI files are cleared each time this screen is created.
		deleteTemporaryMidiFilesIfExist();
		
		DBManager dbManager = new DBManager(getBaseContext());
		
		// The divisor depends on the stored sensitivity string: "7.5" parses below 10 and selects
		// 1, while "10" or "25" selects 10. A non-numeric string makes parseDouble throw
		// NumberFormatException and null throws NullPointerException, either of which aborts
		// onCreate.
		String micSensitivityStr = dbManager.getSavedMicSensitivityFromUserProperties();
		if(Double.parseDouble(micSensitivityStr) < 10) {
			JNI.setIntensityThresholdDivFactor(1);
		} else {
			JNI.setIntensityThresholdDivFactor(10);
		}
		
		// Any nonzero stored flag enables the ratio. Only a positive flag loads the saved level;
		// zero, and also a negative flag, which still enables the ratio, fall back to a ratio of
		// 20.
		int thresholdOnOff = dbManager.getSavedThresholdOnOff();
		
		JNI.setIntensityThresholdRatioEnabled((thresholdOnOff == 0 ? false : true));
		
		if (thresholdOnOff > 0) {
			int thresholdLevel = dbManager.getSavedThresholdFromUserProperties();
			JNI.setIntensityThresholdRatio(thresholdLevel);
		} else {
			JNI.setIntensityThresholdRatio(20);
		}
		
		int quantization = dbManager.getSavedQuantizationFromUserProperties();
		JNI.setNoteQuantization(quantization);



		// The dialog starts indeterminate and cancelable; onProgressUpdate switches it to a 0 to
		// 100 bar once the content length is known.
		downloadProgressBar = new ProgressDialog(this);
		downloadProgressBar.setMessage("downloading...");
		downloadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadProgressBar.setIndeterminate(true);
		downloadProgressBar.setCancelable(true);

		// muc_dir_sf2 ends in a slash and is the folder DownloadFilesTask writes into, so that
		// task depends on onCreate having run.
		muc_dir = getFilesDir().getPath();
		muc_dir_sf2 = muc_dir + "/sf2/";
	}
	
	public TextView getTextViewViewMainOption() {
		return textViewViewMainOption;
	}
	
	/**
	 * Needs onCreate to have assigned restartAppHandler, otherwise this call throws
	 * NullPointerException; sending 0 starts the toast-then-restart sequence.
	 */
	public static void sendMessageReStartApp(){
		restartAppHandler.sendEmptyMessage(0);
	}
	
	// Delete temporary .mid file if exists.
	private void deleteTemporaryMidiFilesIfExist() {
		// The match is a substring test, so names such as take.mid, song.midi or a.mid.bak are all
		// deleted; listFiles returns null when the directory cannot be listed, which skips the
		// loop.
		File[] midiFileList = getBaseContext().getFilesDir().listFiles();
		if (midiFileList != null) {
			for (File file : midiFileList) {
				if (file.getName().contains(".mid")) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * With true, refreshes analysisView from the fragment, raises the static DRAW_FLAG and
	 * requests a redraw; with false, only lowers the flag and leaves analysisView as it was. The
	 * flag is static, so it is shared by every AnalysisView.
	 */
	private void setAnalysisViewInvalidateOnOff(boolean switchFlag) {
		if (switchFlag == true) {
			// If the fragment is null, analysisView keeps whatever an earlier call stored.
			if (frequncyAnalaysisFragment != null) {
				analysisView = frequncyAnalaysisFragment.getView();
			}
			AnalysisView.DRAW_FLAG = true;
			
			if (analysisView != null) {
				analysisView.invalidate();
			}
		} else {
			AnalysisView.DRAW_FLAG = false;
		}
	}
	
	public void onBackPressed() {
		// Back presses go to BackPressCloseHandler instead of the default behaviour.
		backPressCloseHandler.onBackPressed();
	}
	
	private TextView bpm;
	private TextView metronome;
	private TextView tempo;
	private TextView recordingTime;
	private ImageView timesignature;
	/**
	 * Set to topRightText in onCreate; getTextViewViewMainOption returns it, so it is null until
	 * onCreate has run.
	 */
	private TextView textViewViewMainOption;
	@Override
	protected void initViews() {
		// super.initViews runs before the lookups here; topRightText, used below, is not assigned
		// in this class.
		super.initViews();
		
		tempo = (TextView) findViewById(R.id.tempo);
		recordingTime = (TextView) findViewById(R.id.recording_time);
		tempoDisplay = (TextView) findViewById(R.id.tempo_display);
		recordingTimeDisplay = (TextView) findViewById(R.id.recording_time_display);
		metronomeLightLayout = (LinearLayout) findViewById(R.id.metronome_light_layout);
		whiteMetronomeLight1 = findViewById(R.id.humming_tab_white_bottom_metronome_1);
		whiteMetronomeLight2 = findViewById(R.id.humming_tab_white_bottom_metronome_2);
		whiteMetronomeLight3 = findViewById(R.id.humming_tab_white_bottom_metronome_3);
		whiteMetronomeLight4 = findViewById(R.id.humming_tab_white_bottom_metronome_4);
		timesignature = (ImageView) findViewById(R.id.timesignature);
		recordingEffect = findViewById(R.id.recording_effect);
		recording = findViewById(R.id.recording);
		recordingStop = findViewById(R.id.recording_stop);
		recordingCancel = findViewById(R.id.recording_cancel);
		metronomeSetting = findViewById(R.id.metronome_setting);
		hummingList = findViewById(R.id.humming_list);
		// Toggles the metronome popup, its picker and both dim layers together. isShown is also
		// false when an ancestor is hidden, and then a click makes all four visible. These fields
		// are assigned at the end of this method, which works because the listener only reads them
		// on click.
		metronomeSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (metronomeNavigatePopup.isShown()) {
					metronomeNavigatePopup.setVisibility(View.INVISIBLE);
					metronomeNavigatePopupPicker.setVisibility(View.INVISIBLE);
					popupDim1.setVisibility(View.INVISIBLE);
					popupDim2.setVisibility(View.INVISIBLE);
				} else {
					metronomeNavigatePopup.setVisibility(View.VISIBLE);
					metronomeNavigatePopupPicker.setVisibility(View.VISIBLE);
					popupDim1.setVisibility(View.VISIBLE);
					popupDim2.setVisibility(View.VISIBLE);
				}
			}
		});
		topRightText.setText(getString(R.string.settings));
		LinearLayout settingsLogoBadgeView =(LinearLayout)findViewById(R.id.logo_right_badge);
		settingsLogoBadgeView.removeAllViews();
		RedBadgeView redBadgeView = new RedBadgeView(this);
		// STANDARD_DISPLAY_WIDTH is passed throughout this method in place of a measured size,
		// leaving getResizedByDisplayStandardValue to pick its own reference dimension.
		redBadgeView.setRadius(getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, this.getRateFromPx(STANDARD_DISPLAY_WIDTH, 10)));
		// -1 for both dimensions is MATCH_PARENT, so the badge fills its container.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(-1, -1);
		redBadgeView.setLayoutParams(linearLayoutParams);
		settingsLogoBadgeView.addView(redBadgeView);
		
		// The tempo and recording-time labels share one size, and their display values share
		// another at twice that percentage (6.25 versus 3.125).
		float recordingInforTextSize = getTextViewSize(3.125f);
		tempo.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordingInforTextSize);
		recordingTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordingInforTextSize);
		float recordingDisplayInforTextSize = getTextViewSize(6.25f);
		tempoDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordingDisplayInforTextSize);
		recordingTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordingDisplayInforTextSize);
		mainActivityLayoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		ViewTreeObserver viewTreeObserver = mainActivityLayoutBottom.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Size the popup picker once the bottom layout height is known
				if (!isResizedViewsInLayoutBottom) {
					// All three sizes use the bottom layout height as base and 430 as reference,
					// so the picker's width, height and left margin scale together with that
					// height.
					int layoutBottomHeight = mainActivityLayoutBottom.getHeight();
					int pickerWidth = getResizedByDisplayStandardValue(layoutBottomHeight, getRateFromPx(430, 125));
					int pickerHeight = getResizedByDisplayStandardValue(layoutBottomHeight, getRateFromPx(430, 65));
					int pickerMarginLeft = getResizedByDisplayStandardValue(layoutBottomHeight, getRateFromPx(430, 25));
					RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(pickerWidth, pickerHeight);
					pickerParams.setMargins(pickerMarginLeft, 0, 0, 0);
					pickerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// ALIGN_LEFT plus the left margin positions the picker from the metronome
					// setting button's left edge, at the top of the parent.
					pickerParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.metronome_setting);
					metronomeNavigatePopupPicker.setLayoutParams(pickerParams);
					isResizedViewsInLayoutBottom = true;
				}
			}
		});
		// The effect ring and the recording and stop buttons are square and centered; recording
		// and stop share one size, so they occupy the same spot.
		int effectWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 337));
		int recordingWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 232));
		int recordingCancelwidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 185));
		RelativeLayout.LayoutParams recordingEffectParams = new RelativeLayout.LayoutParams(effectWidth, effectWidth);
		recordingEffectParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		recordingEffect.setLayoutParams(recordingEffectParams);
		RelativeLayout.LayoutParams recordingParams = new RelativeLayout.LayoutParams(recordingWidth, recordingWidth);
		recordingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		recording.setLayoutParams(recordingParams);
		RelativeLayout.LayoutParams recordingStopParams = new RelativeLayout.LayoutParams(recordingWidth, recordingWidth);
		recordingStopParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		recordingStop.setLayoutParams(recordingStopParams);
		// Cancel sits left of the recording button and metronome setting sits left of cancel, each
		// with the same right margin, while the humming list aligns to the parent's end; all three
		// share one square size.
		RelativeLayout.LayoutParams recordingCancelParams = new RelativeLayout.LayoutParams(recordingCancelwidth, recordingCancelwidth);
		int recordingMarginRight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, 0.05694f);
		recordingCancelParams.setMargins(0, 0, recordingMarginRight, 0);
		recordingCancelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		recordingCancelParams.addRule(RelativeLayout.LEFT_OF, R.id.recording);
		recordingCancel.setLayoutParams(recordingCancelParams);
		RelativeLayout.LayoutParams metronomeSettingParams = new RelativeLayout.LayoutParams(recordingCancelwidth, recordingCancelwidth);
		metronomeSettingParams.setMargins(0, 0, recordingMarginRight, 0);
		metronomeSettingParams.addRule(RelativeLayout.CENTER_VERTICAL);
		metronomeSettingParams.addRule(RelativeLayout.LEFT_OF, R.id.recording_cancel);
		metronomeSetting.setLayoutParams(metronomeSettingParams);
		RelativeLayout.LayoutParams hummingListParams = new RelativeLayout.LayoutParams(recordingCancelwidth, recordingCancelwidth);
		hummingListParams.setMargins(0, 0, recordingMarginRight, 0);
		hummingListParams.addRule(RelativeLayout.CENTER_VERTICAL);
		hummingListParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		hummingList.setLayoutParams(hummingListParams);
		// The metronome and bpm labels in the popup share a font size and right padding; the min,
		// max and current BPM values share a smaller size.
		metronome = (TextView) findViewById(R.id.metronome);
		float recordingPopupFontSize = this.getTextViewSize(4.72f);
		metronome.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordingPopupFontSize);
		int recordingPopupPaddingRight = this.getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, 0.04166f);
		metronome.setPadding(0, 0, recordingPopupPaddingRight, 0);
		bpm = (TextView) findViewById(R.id.bpm);
		bpm.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordingPopupFontSize);
		bpm.setPadding(0, 0, recordingPopupPaddingRight, 0);
		float bpmFontSize = this.getTextViewSize(3.125f);
		bpmMin = (TextView) findViewById(R.id.bpm_min);
		bpmMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmFontSize);
		bpmMax = (TextView) findViewById(R.id.bpm_max);
		bpmMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmFontSize);
		bpmCurrentValue = (TextView) findViewById(R.id.bpm_current_value);
		bpmCurrentValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmFontSize);
		int bpmArrowWidth = this.getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, 0.0833f);
		bpmLeftArrow = (ImageView) findViewById(R.id.bpm_left_arrow);
		// The arrow params refer to ids in the popup's ConstraintLayout: the left arrow sits right
		// of the bpm label, the right arrow against the right guideline, and both align to the
		// middle guideline.
		ConstraintLayout.LayoutParams bpmArrowLeftParams = new ConstraintLayout.LayoutParams(bpmArrowWidth, bpmArrowWidth);
		bpmArrowLeftParams.leftToRight = R.id.bpm;
		bpmArrowLeftParams.topToTop = R.id.guidelineNavigateInMiddleForArrow;
		bpmLeftArrow.setLayoutParams(bpmArrowLeftParams);
		bpmLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		bpmRightArrow = (ImageView) findViewById(R.id.bpm_right_arrow);
		ConstraintLayout.LayoutParams bpmArrowRightParams = new ConstraintLayout.LayoutParams(bpmArrowWidth, bpmArrowWidth);
		bpmArrowRightParams.rightToRight = R.id.guidelineNavigateInRight;
		bpmArrowRightParams.topToTop = R.id.guidelineNavigateInMiddleForArrow;
		bpmRightArrow.setLayoutParams(bpmArrowRightParams);
		seekBarBpm = (SeekBar) findViewById(R.id.seekbar_bpm);
		// The seek bar's drawable, padding and thumb are replaced only on API 21 and later; older
		// devices keep the layout's styling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			seekBarBpm.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
			int seekbarBpmPaddingTopBottom = this.getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 50));
			int seekbarBpmPaddingLeftRight = this.getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, 0.034722f);
			seekBarBpm.setPaddingRelative(seekbarBpmPaddingLeftRight, seekbarBpmPaddingTopBottom, seekbarBpmPaddingLeftRight, seekbarBpmPaddingTopBottom);
			setSeekberThumb(seekBarBpm, this.getResources(), R.drawable.bpm_seekbar_thumb);
		}
		metronomeNavigatePopup =(View) findViewById(R.id.navigate_popup);
		// The switch is looked up inside the popup view rather than in the whole window.
		metronomeOnOff = (Switch)metronomeNavigatePopup.findViewById(R.id.switch_metronome);
		metronomeNavigatePopupPicker = (ImageView) findViewById(R.id.navigate_popup_picker);
		popupDim1 = (LinearLayout) findViewById(R.id.popup_dim1);
		popupDim2 = (LinearLayout) findViewById(R.id.popup_dim2);
	}

	public SeekBar seekBarBpm;

	@Override
	protected void onStart() {
		super.onStart();
		// The notice shows on every start until its button is pressed, because only that click
		// stores read_yes as true in the private last_update preferences.
		SharedPreferences pref = getSharedPreferences("last_update", MODE_PRIVATE);
		boolean isReadUpdateNotice = pref.getBoolean("read_yes", false);
		if (!isReadUpdateNotice) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View lastUpdateLayout = inflater.inflate(R.layout.dialog_last_update_sep, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
			builder.setView(lastUpdateLayout);
			final AlertDialog alertDialog = builder.create();
			// With cancel disabled, back presses and outside touches do not close the dialog, so
			// the button is the only way out.
			alertDialog.setCancelable(false);
			// Paddings and text sizes are fractions of the screen width in pixels; on a 1080 px
			// wide screen the title top padding is (int)44.928 = 44, the side padding 65 and the
			// bottom padding 74, and the text sizes are 59.94, 54 and 50.976 px.
			DisplayMetrics dm1 = getResources().getDisplayMetrics();
			int currentDeviceDisplayWidth = dm1.widthPixels;
			int marginTextTop = (int)(currentDeviceDisplayWidth * 0.0416f);
			int marginLeftRight = (int)(currentDeviceDisplayWidth * 0.0611f);
			int marginTopBottom = (int)(currentDeviceDisplayWidth * 0.0694f);
			float textSizeInfo = (float) currentDeviceDisplayWidth * 5.55f / 100f;
			float textSizeContext = (float) currentDeviceDisplayWidth * 5.00f / 100f;
			float buttondTextSize = (float) currentDeviceDisplayWidth * 4.72f / 100f;
			TextView lastUpdateTitle = (TextView) lastUpdateLayout.findViewById(R.id.important_update_title);
			TextView lastUpdateContext = (TextView) lastUpdateLayout.findViewById(R.id.important_update_context);
			Button cancelButton = (Button) lastUpdateLayout.findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences pref = getSharedPreferences("last_update", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("read_yes", true);
					// commit writes synchronously, so the flag is stored before the notice detail
					// activity opens.
					editor.commit();
					alertDialog.dismiss();
					Intent intentNoticeDetail = new Intent(MainActivity.this, SettingsNoticeDetailActivity.class);
					intentNoticeDetail.putExtra("noticeOrder", 4);
					intentNoticeDetail.putExtra("titleName", getString(R.string.important_sep_up_notice_title));
					intentNoticeDetail.putExtra("titleDate", "2017-08-29");
					startActivity(intentNoticeDetail);
				}
			});
			lastUpdateTitle.setPadding(marginLeftRight, marginTextTop, marginLeftRight, marginTopBottom);
			lastUpdateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInfo);
			lastUpdateContext.setPadding(marginLeftRight, 0, marginLeftRight, marginTopBottom);
			lastUpdateContext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeContext);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttondTextSize);
			// The transparent window background lets the inflated layout's own background show
			// instead of the dialog frame.
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alertDialog.show();
		}
	}

	/**
	 * Applies one visibility value (VISIBLE, INVISIBLE or GONE) to the tempo label, its value, the
	 * metronome lights and the time signature together.
	 */
	public void setVisibilityViewsInTempoLayout(int visibility) {
		tempo.setVisibility(visibility);
		tempoDisplay.setVisibility(visibility);
		metronomeLightLayout.setVisibility(visibility);
		timesignature.setVisibility(visibility);
	}

	/**
	 * Downloads url[0] into the sf2 folder: onPreExecute takes a partial wake lock and shows the
	 * dialog, doInBackground streams the bytes and publishes progress, and onPostExecute reports
	 * the outcome. The wake lock is released in the finally block whether the download completes,
	 * fails or is cancelled.
	 */
	private class DownloadFilesTask extends AsyncTask<String, String, Long>{
		private Context context;
		private PowerManager.WakeLock mWakeLock;

		public DownloadFilesTask(Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user presses the power button during download
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
			mWakeLock.acquire();
			downloadProgressBar.show();
		}

		@Override
		protected Long doInBackground(String... url) {
			int count;
			OutputStream output = null;
			InputStream input = null;
			// fileSize stays -1 if the connection fails before the length is read, and
			// getContentLength returns -1 when the server sends no length; this length, not the
			// number of bytes written, becomes the task's result.
			long fileSize = -1;
			Long fileSizeResult;
			try {
				URL url0 = new URL(url[0]);
				URLConnection connection = url0.openConnection();
				connection.connect();
				// getting file length
				fileSize = connection.getContentLength();

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url0.openStream(), 8192);

				// Output stream to write file
				downloadFile = new File(muc_dir_sf2);
				// The sf2 folder must already exist because nothing here creates it; otherwise
				// FileOutputStream throws and the catch below logs it.
				outputFile = new File(downloadFile, "8Rock11e.sf2");
				output = new FileOutputStream(outputFile);

				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					// stop and discard the partial file if cancelled
					if (isCancelled()) {
						input.close();
						if(outputFile.exists()){
							outputFile.delete();
						}
						return -1L;
					}
					total += count;
					// publishing the progress....
					if (fileSize > 0) { // only if total length is known
						float totalShot = (float) total / (float) fileSize * 100f;
						String progressString = "Downloaded " + total + "KB / " + fileSize
								+ "KB (" + (int) totalShot + "%)";
						publishProgress(""+(int)((total*100)/fileSize), progressString);
					}
					// writing data to file
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				// Any failure, including a malformed URL, is only logged; the result is whatever
				// fileSize held at that point.
				Log.e("Error: ", e.getMessage());
			} finally {
				// On the normal path the streams are already closed; closing again here covers the
				// exception path, and close failures are ignored.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}
				mWakeLock.release();
				fileSizeResult = fileSize;
			}
			return fileSizeResult;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// progress[0] is the integer percent and progress[1] the message text, matching the
			// two values passed to publishProgress.
			downloadProgressBar.setIndeterminate(false);
			downloadProgressBar.setMax(100);
			downloadProgressBar.setProgress(Integer.parseInt(progress[0]));
			downloadProgressBar.setMessage(progress[1]);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			downloadProgressBar.dismiss();

			// A positive result counts as success, and the broadcast asks the media scanner to
			// index the written file; zero or -1 shows the error toast.
			if(result > 0){
				Toast toast=Toast.makeText(getApplicationContext(),"success file size="+result.toString(),Toast.LENGTH_LONG);
				toast.show();
				Log.d("sfs","success file size="+result.toString());
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(outputFile);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			}else{
				Toast toast=Toast.makeText(getApplicationContext(),"download error",Toast.LENGTH_LONG);
				toast.show();
			}

		}
	}
}
