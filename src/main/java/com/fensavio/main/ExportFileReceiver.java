/*
 * Runs a multi-step export chain driven by broadcasts. A MODE broadcast records the chosen export
 * format. COMPLITE broadcasts move from score-to-MIDI to MIDI-to-WAV and then WAV-to-M4A, but only
 * while an export is flagged as running. COMPLITE_CASE broadcasts finish according to the recorded
 * mode, either combining an image with the M4A or re-broadcasting the output path for editing or
 * sharing. Mode, running flag and progress dialog are static, so they are shared across receiver
 * instances, and the mode must be set before COMPLITE_CASE arrives or that broadcast does nothing.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensavio.utils.Utils;

public class ExportFileReceiver extends BroadcastReceiver {

	public static enum ExportMode {
		MP4,
		MP3_AND_PICTURE,
		ONLY_M4A,
		ONLY_MUSICSCORE
	};

	/**
	 * Keeps its value until the next MODE broadcast; a MODE intent with none of the four flags
	 * leaves the previous mode in place.
	 */
	public static ExportMode exportMode;

	/**
	 * Gates only the COMPLITE stage; COMPLITE_CASE checks the mode instead.
	 */
	public static boolean isRunningExportingProgress = false;
	public static CustomLoadingPrgressDialog prog;

	@Override
	public void onReceive(Context context, Intent intent) {
		String name = intent.getAction();
		// Flags are tested in order mp4, mp3_picture, only_m4a, only_musicscore, so if several are
		// true the first wins.
		if (name.equals("com.fensavio.main.exportfile.MODE")) {
			if(intent.getBooleanExtra("mp4", false)){
				exportMode = ExportMode.MP4;
			}
			else if(intent.getBooleanExtra("mp3_picture", false)){
				exportMode = ExportMode.MP3_AND_PICTURE;
			}
			else if(intent.getBooleanExtra("only_m4a", false)){
				exportMode = ExportMode.ONLY_M4A;
			}
			else if(intent.getBooleanExtra("only_musicscore", false)){
				exportMode = ExportMode.ONLY_MUSICSCORE;
			}

		}
		else if(name.equals("com.fensavio.main.exportfile.COMPLITE")){
			boolean completedMusicScoreToMidi = intent.getBooleanExtra("musicscore_to_midi", false);
			boolean completedMidiToWave = intent.getBooleanExtra("midi_to_wav", false);

			// When no export is running, completion broadcasts are dropped and the chain stops.
			if(isRunningExportingProgress){
				if(completedMusicScoreToMidi){
					String getMidiFilePath = intent.getStringExtra("midifilepath");
					String midiFileName = intent.getStringExtra("midifilename");
					// The WAV name reuses the MIDI name, so it goes into the share directory as
					// that name plus ".wav".
					String wavFilePath = Utils.getShareDirectoryPath(context)+midiFileName+".wav";

					String selectedGenre = intent.getStringExtra("selected_genre");
					float wav_progress = intent.getFloatExtra("synth_loading_rate", 0.5f);

					Utils.exportMidiToWavFromFluidSynth(context, getMidiFilePath, wavFilePath, selectedGenre, wav_progress);
				}
				else if(completedMidiToWave){
					String getWavFilePath = intent.getStringExtra("wavfilepath");
					int audioLength = intent.getIntExtra("audiolength", 1);
					int audioLengthMsec = intent.getIntExtra("audiolength_msec", 1000);

					Utils.convertWavToM4a(context, getWavFilePath, audioLength, audioLengthMsec);
				}

			}

		}
		else if(name.equals("com.fensavio.main.exportfile.COMPLITE_CASE")){
			boolean completedWavToM4a = intent.getBooleanExtra("wav_to_m4a", false);
			boolean completedImageAndM4aToMp4 = intent.getBooleanExtra("image_combine_m4a_to_mp4", false);

			// Null means no MODE broadcast has arrived yet.
			if(exportMode != null){
				switch(exportMode){
				case MP4:	
					if(completedWavToM4a){
						String m4aFilePath = intent.getStringExtra("m4afilepath");
						int audioLength = intent.getIntExtra("audiolength", 1);
						int audioLengthMsec = intent.getIntExtra("audiolength_msec", 1000);

						Utils.combineImageAndM4a(context, audioLength, audioLengthMsec, m4aFilePath);
					}
					else if(completedImageAndM4aToMp4){
						String mp4FilePath = intent.getStringExtra("mp4filepath");
						String m4aFilePath = intent.getStringExtra("m4afilepath");

						// Hands both the video and its audio path to whatever listens for
						// EDITMUSICSCORE.
						Intent newIntent = new Intent();
						newIntent.setAction("com.fensavio.main.EDITMUSICSCORE");
						newIntent.putExtra("m4afilepath", m4aFilePath);
						newIntent.putExtra("outfilepath", mp4FilePath);
						context.sendBroadcast(newIntent);
					}
					break;
				// MP3_AND_PICTURE and ONLY_MUSICSCORE currently take no step here.
				case MP3_AND_PICTURE:
					break;
				case ONLY_M4A:
					if(completedWavToM4a){
						String m4aFilePath = intent.getStringExtra("m4afilepath");

						Intent newIntent = new Intent();
						newIntent.setAction("com.fensavio.main.SHARE_AUDIO");
						newIntent.putExtra("m4afilepath", m4aFilePath);
						context.sendBroadcast(newIntent);
					}
					break;
				case ONLY_MUSICSCORE:
					break;
				default:
					break;

				}
			}
		}
	}

	// standardValue -1: relative to a 1440px wide display, -2: relative to a 2560px high display
	protected float getRateFromPx(int standardValue, int dispSize){
		// Returns dispSize divided by the reference size; the multiply and divide by 100 cancel
		// out. For example, (-2, 26) gives 26/2560 = 0.01015625.
		float rate = 0;

		if(standardValue == -1)
			rate = ((float)dispSize*100f/1440f/100f);
		else if(standardValue == -2)
			rate = ((float)dispSize*100f/2560f/100f);
		else
			rate = ((float)dispSize*100f / (float)standardValue / 100f);

		return rate;
	}

	// standardValue -1: scale by display width, -2: scale by display height
	protected int getResizedByDisplayStandardValue(int dw, int dh, int standardValue, float rate){
		// Applies a rate from getRateFromPx to the real display. For example, dh 1920 with the
		// rate 26/2560 gives 19.5, truncated to 19.
		int dispSize = 0;

		if(standardValue == -1)
			dispSize = (int)((float)dw * rate);
		else if(standardValue == -2)
			dispSize = (int)((float)dh * rate);
		else
			dispSize = (int)((float)standardValue * rate);

		return dispSize;
	} 

	/**
	 * Takes def percent of the shorter display side. For example, 4.77 on a 1080x1920 screen gives
	 * 51.516 px.
	 */
	protected float getTextViewSize(float def, int dw, int dh){
		float returnSize = 0;

		if(dw >= dh){
			returnSize = ((float)dh) * def / 100f;
		}
		else{
			returnSize = ((float)dw) * def / 100f;
		}

		return returnSize;
	}

	/**
	 * Non-static inner class, so it can only be built through an ExportFileReceiver instance; it
	 * reuses the outer sizing helpers.
	 */
	public class CustomLoadingPrgressDialog extends Dialog{

		private CustomProgressBar progressBar;
		private TextView progressText;
		int currentProgress = 0;

		public CustomLoadingPrgressDialog(Context context, int dw, int dh) {
			super(context);

			currentProgress = 0;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.loading_progress_dialog);

			progressBar = (CustomProgressBar) findViewById(R.id.loading_progress_bar);
			progressBar.setCurrentDeviceWidth(dw);

			progressText = (TextView) findViewById(R.id.progress_text);

			ImageView progressCenterImage = (ImageView) findViewById(R.id.center_image);

			// The margin scales 26 px of a 2560-high reference by height, and the size scales 260
			// px of a 1440-wide reference by width. For example, dw 1080 gives a size of 195.
			int progressMargin = getResizedByDisplayStandardValue(dw, dh, -2, getRateFromPx(-2, 26));
			int progressSize = getResizedByDisplayStandardValue(dw, dh, -1, getRateFromPx(-1, 260));

			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					progressSize, progressSize);
			layoutParam.setMargins(0, progressMargin, 0, 0);
			layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParam.addRule(RelativeLayout.BELOW, R.id.progress_text);
			progressBar.setLayoutParams(layoutParam);

			// The image gets identical rules and size, so it sits exactly over the progress bar.
			RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(
					progressSize, progressSize);
			layoutParam2.setMargins(0, progressMargin, 0, 0);
			layoutParam2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParam2.addRule(RelativeLayout.BELOW, R.id.progress_text);
			progressCenterImage.setLayoutParams(layoutParam2);

			float textSize = getTextViewSize(4.77f, dw, dh);
			progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			progressText.setText("0%");
		}

		public void setProgress(int progress) {
			progressText.setText(progress+"%");
			// Modulo 101 keeps non-negative values within 0..100 for the bar, so 101 wraps to 0
			// while the text and currentProgress keep the raw value.
			progressBar.setCurrentProgress(progress%101);
			currentProgress = progress;
		}

		public int getProgress() {
			return currentProgress;
		}
	}
}
