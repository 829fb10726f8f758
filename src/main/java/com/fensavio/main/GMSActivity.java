package com.fensavio.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.loopj.android.http.RequestHandle;
import com.fensavio.analysis.JNI;
import com.fensavio.client.AlbumManager;
import com.fensavio.client.CallBackInterface;
import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.client.TrackInfo;
import com.fensavio.client.UserClient;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.Type;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Save results arrive through updateSongCallBack, rewarded video events through the
 * RewardedVideoAdListener methods, and sound font download progress through
 * setGenreSf2DownSizeInfoMap and doneGenreSf2Down. Serializable lets instances be handled by
 * helpers that serialize objects.
 */
public class GMSActivity extends ActivitiesManagerActivity implements Serializable, CallBackInterface.UpdateSongDaoCallBack, RewardedVideoAdListener, CallBackInterface.DownGenreSf2CallBack {

    /**
     * Static, so it outlives this instance; within this class it is only ever set to true, in
     * onCreate when the song came from the recording screen. It makes onResume open the genre
     * panel and keeps the seventh tutorial from starting on first layout.
     */
    public static boolean isCommingFromRecording = false;

    public View metronomeBackView;
    public View keySettingsBackView;
    private TextView bpmTextView;
    private View popupView;
    private View popupRewardView;
    public ImageView topDialogArrow;

    public View metronomeView;
    public TextView metronomeCancel;
    public View keySettingsView;
    private View moreInstrumentView;
    private TextView previousSelectedMoreInstTextView;

    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    protected TextView currentPlayTimeTextView;
    protected TextView totalPlayTimeTextView;

    private ConstraintLayout baseSf2DownMain;
    private TextView baseSf2DownProgressTextView;
    private TextView currentPopupRewardTextView;
    private RequestHandle baseSf2DownRequestHandle;

    public HashMap<GenreEnum, GMSGenreFragment.DownloadSf2Views> genreDownloadSf2ProgressViewMap;
    public HashMap<GenreEnum, Boolean> genreDownloadSf2DoneMap;

    private MyHandler keyUpDownHandler;
    /**
     * Becomes true once a key or tempo button has been held more than 250 ms; keyUpDownMessage
     * keeps repeating the step while it stays true, and ACTION_UP clears it, which lets the repeat
     * chain stop on its next pass.
     */
    private boolean isKeyUpDownLongClicked = false;
    /**
     * Ensures only one starting message reaches keyUpDownHandler per press, so two repeat chains
     * cannot run side by side; it is cleared on ACTION_UP together with the long-click flag.
     */
    private boolean callKeyUpDownHandler = false;

    /**
     * Makes the global layout listener in onCreate act only on its first callback; it is set
     * whether or not the tutorial was actually shown.
     */
    private boolean isTutorialSeventhShow = false;
    /**
     * Limits the automatic opening of the genre panel after a recording to the first onResume of
     * this activity.
     */
    private boolean isShownAfterHumming = false;

    /**
     * setMetronomeTransposeSettings wires the picker, its buttons and the transpose buttons only
     * once per activity, since repeated wiring would add the drop arrow view to mainView again on
     * every score opening.
     */
    private boolean isCompletedTosetMetroTransposePopup = false;

    private TextView doneDividerTextView;

    /**
     * Key used for every per-genre map (tempo, alternative number, chords, track info); changing
     * it without updating those maps makes later lookups return another genre's values.
     */
    public GenreEnum CURRENT_SELECTED_GENRE;
    public GenreEnum FIRST_SAVED_GENRE;

    /**
     * Deep copy of the song taken as a baseline; exit compares currentSongDao against it to decide
     * whether to ask before leaving, and saves with value 1 or 3 refresh it. A null snapshot
     * counts as "nothing changed".
     */
    public SongDao firstSongDao;
    public SongDao currentSongDao;

    public String userName;
    private String firstSongName;

    /**
     * True means the cached WAV no longer matches the song: playSong then renders again instead of
     * replaying playWavPath, and exit asks for confirmation even when the SongDao compares equal.
     */
    private boolean isEditedMusicScore = false;

    public Map<GenreEnum, GenreInstrumentInfo[]> genreInstrumentResourcesMap;

    public SFPlayWithSoftSynth sfPlayWithSoftSynth;

    /**
     * Together with isPausedPlaySong this tracks the MediaPlayer path: true means no session was
     * started, while false with isPausedPlaySong true means a player exists that setBasicPlaySong
     * can resume from the seekbar position.
     */
    public boolean isStopedPlayingSong = true;
    public boolean isPausedPlaySong;

    public MediaPlayer mediaPlayer;

    /**
     * Length in milliseconds measured from the last built MIDI file by setTotalPlayTime, already
     * rounded up by 999 ms; it feeds the seekbar maximum, the total time label and the SongDao
     * play time.
     */
    public int songTotalDuration;
    private PlaySongIf playSongIf;

    public ImageView playSongImageView;
    public ImageView undoImageView;
    public ImageView redoImageView;
    public TextView msKeyUpTextView;
    public TextView msKeyDownTextView;

    public TextView musicScoreTitle;
    public TextView writerTextView;
    public int initBpm;
    public int bpm;
    /**
     * Seven values filled by initMusicScoreInfo: screen width and height at indices 1 and 2, key
     * at 3, time signature at 4 and 5, fixed values 20 and 2 at 0 and 6. Index 3 is rewritten on
     * every transpose so it stays equal to keysignatureValue.
     */
    public int[] musicScoreInformation;
    /**
     * Per-genre seed for chord extraction kept in genreAlternativeNumMap; onCreate clamps a
     * negative stored value to 0 and initChordsIdByChangedGenre keeps it within 0..9999.
     */
    public int extractingAlternativeNum = 0;
    /**
     * Index 0..11 into keyStrs; every change wraps around, so 11 plus one step becomes 0 and 0
     * minus one step becomes 11.
     */
    public int keysignatureValue;
    public int tsUpper;
    public int tsLower;

    public int editNoteChordHeight = -1;

    public DrawClef.ClefType currentClefType;

    /**
     * Parallel note arrays read from the manager; pitches and durations are paired by index in
     * getPdhexString, and keyUp and keyDown shift pitches in place.
     */
    public int[] pitches;
    public int[] durations;
    public int[] annexes;
    public String[] lyrics;

    private String editedSongName = null;

    private ConstraintLayout gmsPannel;
    private ConstraintLayout mainView;
    public ConstraintLayout metronomePickerPannel;
    public NumberPicker metronomeNP;

    public List<MusicalDrawUIElementABS> musicScoreElementList;
    //악보 그리기 위한

    private String[] keyStrs = {"C ", "D\u266d", "D ", "E\u266d", "E ", "F ", "F#", "G ", "A\u266d", "A ", "B\u266d", "B "};

    /**
     * Three states: null means nothing rendered or the render is stale, the empty string means the
     * last render failed, and any other value is the WAV path to replay. The render thread in
     * GenerateWavTask writes it while the background task polls it.
     */
    public String playWavPath;

    /**
     * Drives playingSongMessage (code 1) for the MediaPlayer path; a separate instance for the
     * synth path uses code 2, so each polling loop can be rescheduled without touching the other.
     */
    private MyHandler plaSeekbarHandler;
    private MyHandler synthPlaySeekbarHandler;
    public CustomSeekbar playSeekbar;

    private String currentCoverArtPath;
    private File albumImgFile;
    private ImageView albumImageView;

    /**
     * Offset between the panel header's Y and the finger's raw Y at touch down, so the drag math
     * in setGmsPannelTouch works with the header position rather than the finger position.
     */
    private float dY;

    private EditPopupEnum currentSelectedEditEnumMode;
    private ConstraintLayout closeGmsPannelView;
    /**
     * Resting top of the panel and its bottom edge, captured once on first layout; drags are
     * limited to this span and every close snaps the hidden panel back to trackPannelTopY.
     */
    private float trackPannelTopY;
    private float trackPannelBottomY;
    private float trackPannelDy;
    private boolean isUpdatedTrackPannel;
    private GMSScoreFragment gmsScoreFragment;
    private GMSMixerFragment gmsMixerFragment;
    private GMSFragment gmsFragment;
    /**
     * An empty array for a genre means its chords are not yet known; transposing or changing genre
     * empties the affected entries so they are produced again.
     */
    public Map<GenreEnum, int[]> genreChordsMap = new HashMap<>();

    public Map<GenreEnum, Sf2DownSizeInfo> genreSf2DownSizeInfoMap;

    private ImageView closeGmsPannelImageView;
    private TextView gmsTitle;
    public TextView mysongTitleTextView;
    public Map<GenreEnum, Integer> genreBpmMap;
    public Map<GenreEnum, Integer> genreAlternativeNumMap;
    /**
     * Snapshot lists for undo and redo in the mixer and score fragments; the matching static
     * indexes start at 1 and clearUndoRedoMixer puts the mixer one back to 1.
     */
    public List<SongDao> mixerUndoRedoList;
    public List<SongDao> scoreUndoRedoList;

    public static int mixerUndoRedoIndex = 1;
    public static int scoreUndoRedoIndex = 1;

    private TextView keysignatureTextView;
    private MyHandler showInterstitialAdHandler;

    private SoundPool soundPool;
    private int soundID;

    public int[] previousChordIds;

    /**
     * Genre that was active when the genre panel was opened, recorded by showGenre before any new
     * choice is made.
     */
    public GenreEnum previousSelectedGenreEnum;

    /**
     * Per-genre mixer track settings; onCreate seeds the saved genre from the SongDao, and
     * setSongDaoDatas and saveMusicScore read the entry of the current genre.
     */
    public Map<GenreEnum, Map<Integer, TrackInfo>> trackInfoOfGenreMap = new HashMap<GenreEnum, Map<Integer, TrackInfo>>();

    /**
     * Counts presses of the reward popup's watch-video button; once above zero the next popup
     * shows that button disabled until onRewardedVideoAdLoaded re-enables it, and
     * rewardOrUpgardeDialog reloads the ad.
     */
    private int watchRewardVideoCount = 0;
    /**
     * Save mode handed to showSaveWithTitlePopup when a reward is granted; it is overwritten with
     * the popup's value just before the video is shown, and 2 makes the save finish the activity.
     */
    private int rewardFinishValue = 2;

    public boolean isAvailableToShowTutoSeventhLast = false;
    /**
     * Cleared by exit when the user setting disables ads, which keeps exit from scheduling the
     * interstitial.
     */
    private boolean isAvailableToShowAd = true;

    /**
     * Progress record for one downloadable genre's sound font; downloadDone stays 0 until a
     * download finishes, and onBackPressed asks before leaving while a record has a request handle
     * and downloadDone is still 0.
     */
    class Sf2DownSizeInfo {
        public long byteWriten;
        public long totalSize;
        public int downloadDone = 0;
        public RequestHandle requestHandle;
    }

    /**
     * Playback strategy for a rendered WAV file: setBasicPlaySong supplies a MediaPlayer version,
     * and the score fragment supplies its own when the score panel is open.
     */
    interface PlaySongIf {
        void playSong(String filePath);
    }

    /**
     * Lets GenerateWavTask obtain the MIDI file to render without knowing how it is built.
     */
    interface GetMidiIf {
        File currentGetMidiFile();
    }

    /**
     * Tells the shared NumberPicker's Done button which value it is editing.
     */
    private enum EditPopupEnum {
        BPM,
        TRANSPOSE,
        CLEF
    }

    /**
     * One dispatcher for all delayed work: code 0 shows the interstitial, 1 updates the seekbar
     * from MediaPlayer, 2 updates it from the soft synth, and 6 to 9 repeat key up, key down,
     * tempo up and tempo down. The weak reference keeps pending delayed messages from holding the
     * activity alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GMSActivity> mActivity;

        private MyHandler(GMSActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mActivity.get().adMessage();
                    break;
                case 1:
                    mActivity.get().playingSongMessage();
                    break;
                case 2:
                    mActivity.get().synthPlayMessage();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    mActivity.get().keyUpDownMessage(msg.what);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops whichever playback path is active before the interstitial appears; the listener set in
     * onCreate finishes the activity when the ad closes, so this is the last step of exit or save.
     */
    private void adMessage() {
        if (mInterstitialAd != null) {
            managePlayBackStop();
            mInterstitialAd.show();
        }
    }

    /**
     * Polls MediaPlayer every 20 ms while a song plays, copying its position to the seekbar and
     * time label. The loop ends on its own once playback is stopped, paused or the player is
     * released, because the message is then not rescheduled.
     */
    private void playingSongMessage() {
        if (!isStopedPlayingSong && !isPausedPlaySong && mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            playSeekbar.setProgress(currentPosition);
            setCurrentPlayTime(currentPosition);
            plaSeekbarHandler.sendEmptyMessageDelayed(1, 20);
        }
    }

    // repeats key/bpm change while the button is held down
    private void keyUpDownMessage(int mode) {
        // Each pass applies one step and schedules the next one 250 ms later; holding a button for
        // one second past the 250 ms threshold gives about four or five extra steps before
        // ACTION_UP clears the flag.
        if (isKeyUpDownLongClicked) {
            switch (mode) {
                case 6:
                    keyUp();
                    break;
                case 7:
                    keyDown();
                    break;
                case 8:
                    bpmUp();
                    break;
                case 9:
                    bpmDown();
                    break;
                default:
                    break;
            }
            keyUpDownHandler.sendEmptyMessageDelayed(mode, 250);
        }
    }

    /**
     * Mirrors the synth position on the seekbar every 20 ms while the synth plays. When it stops,
     * the icon goes back to play, and a position within 200 ms of the end is reset to 0: with an
     * end of 60000 ms, progress 59850 gives 150 and rewinds, while progress 30000 stays so the
     * next play resumes there.
     */
    private void synthPlayMessage() {
        if (sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying()) {
            int elapsedMillisec = (int) sfPlayWithSoftSynth.getElapsedMillisec();
            playSeekbar.setProgress(elapsedMillisec);
            setCurrentPlayTime(elapsedMillisec);
            synthPlaySeekbarHandler.sendEmptyMessageDelayed(2, 20);
        } else {
            playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
            if (sfPlayWithSoftSynth != null
                    && sfPlayWithSoftSynth.getEndTickMillisec() - playSeekbar.getProgress() <= 200) {
                playSeekbar.setProgress(0);
            }
        }
    }

    /**
     * Shows a non-cancelable spinner and renders the current MIDI to WAV off the main thread;
     * subclasses choose the MIDI source through getMidiIf. Being static with a weak reference, it
     * does not keep the activity alive.
     */
    private static class GenerateWavTask extends AsyncTask<Void, Void, Void> {

        protected ProgressDialog progressDialog;
        protected WeakReference<GMSActivity> activityReference;
        protected File midiFile;
        protected GetMidiIf getMidiIf;
        /**
         * An exportMode of 8 forces a new render even when playWavPath already holds a path.
         */
        protected int exportMode = 0;

        // only retain a weak reference to the activity
        private GenerateWavTask(GMSActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activityReference.get(), R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Work happens only when no cached path exists (or exportMode is 8), so playing an
         * unedited song a second time goes straight to onPostExecute.
         */
        @Override
        protected Void doInBackground(final Void... params) {

            // do background work here
            if (activityReference.get().playWavPath == null || exportMode == 8) {

                // Rendering runs on its own thread while this background thread polls playWavPath
                // every 100 ms; a failed render sets an empty path so this loop ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Building the MIDI also measures its length through setTotalPlayTime
                        // before conversion, so songTotalDuration matches the file being rendered.
                        midiFile = getMidiIf.currentGetMidiFile();
                        activityReference.get().setTotalPlayTime(midiFile);

                        // do heavy work here
                        if (midiFile != null) {
                            // String.replace swaps every "mid" in the absolute path, so
                            // "/x/song.mid" becomes "/x/song.wav" next to the MIDI file.
                            String wavPath = midiFile.getAbsolutePath().replace("mid", "wav");
                            String renderedPath = Utils.exportMidiToWavFromFluidSynth22(midiFile.getAbsolutePath(),
                                    wavPath, activityReference.get().CURRENT_SELECTED_GENRE.toString());
                            // A null render result is stored as the empty string, which still ends
                            // the polling loop below and tells PlaySongGenerateTask that playback
                            // failed.
                            activityReference.get().playWavPath = renderedPath != null ? renderedPath : "";
                        } else {
                            activityReference.get().playWavPath = "";
                        }
                    }
                }).start();

                // Exits only once the render thread has written a non-null path, success or
                // failure.
                while (activityReference.get().playWavPath == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void __) {
            // If the activity is already gone the method returns before touching the dialog.
            if (activityReference.get().isDestroyed()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Opens the soft synth for the current genre and loads a fresh MIDI sequence in the
     * background, then may start playback on the UI thread. The no-argument form plays from the
     * seekbar position, the int form with a non-zero mode only prepares, and the boolean form with
     * false previews a single pitch.
     */
    public class SoftSynthLoadingTask extends AsyncTask<Void, Void, Void> {

        protected ProgressDialog progressDialog;
        /**
         * False switches normalMode from full playback to stopping the sequence and sounding only
         * the given pitch.
         */
        private boolean modeFlag = true;
        private int pitch = 0;

        /**
         * Only 0 starts playback in onPostExecute; any other value leaves the synth loaded but
         * silent.
         */
        private int taskMode = 0;
        private boolean isSetSynthReady = false;

        public SoftSynthLoadingTask() {
        }

        public SoftSynthLoadingTask(int mode) {
            this.taskMode = mode;
        }

        public SoftSynthLoadingTask(boolean modeFlag, int pitch) {
            this.modeFlag = modeFlag;
            this.pitch = pitch;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(GMSActivity.this, R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Created lazily because onPause, exit and onDestroy drop the instance; each play
            // after those builds and opens a new one.
            if (sfPlayWithSoftSynth == null) {
                sfPlayWithSoftSynth = new SFPlayWithSoftSynth();
            }

            // Out of memory turns off the real-time playback preference and skips loading; an
            // IllegalStateException also turns it off but still tries to load the sequence.
            try {
                sfPlayWithSoftSynth.synthOpen(CURRENT_SELECTED_GENRE, GMSActivity.this);
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
                Utils.realTimePlayBackValue(GMSActivity.this, false);
                return null;
            } catch (IllegalStateException illegalStateException) {
                illegalStateException.printStackTrace();
                Utils.realTimePlayBackValue(GMSActivity.this, false);
            }

            // False when synth playback is not possible or building the sequence hit a
            // NullPointerException, which keeps onPostExecute from starting playback.
            isSetSynthReady = setSynthGetMidi();

            return null;
        }

        @Override
        protected void onPostExecute(Void __) {
            if (isDestroyed()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (isSetSynthReady && taskMode == 0) {
                normalMode();
            }
        }

        /**
         * Marks the synth as playing and shows the pause icon, moves the synth to the seekbar
         * position, starts its timer, installs a stop action that resets the genre fragment's icon
         * on the UI thread, and starts the code-2 seekbar polling.
         */
        private void normalMode() {
            if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null) {
                sfPlayWithSoftSynth.setSynthPlaying(true);
                playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);
                sfPlayWithSoftSynth.setElapsedMillisec(playSeekbar.getProgress());

                sfPlayWithSoftSynth.playTimer();

                sfPlayWithSoftSynth.setStopAction(new SFPlayWithSoftSynth.StopAction() {
                    @Override
                    public void action() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (gmsFragment != null
                                        && gmsFragment instanceof GMSGenreFragment) {
                                    ((GMSGenreFragment) gmsFragment).setStopIcon();
                                }
                            }
                        });
                    }
                });

                // This handler exists whenever IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH was true in
                // onCreate, which the guard of this method also requires.
                synthPlaySeekbarHandler.sendEmptyMessage(2);

                // Preview mode stops the sequence just started and sounds only the requested
                // pitch.
                if (modeFlag == false) {
                    sfPlayWithSoftSynth.stop();
                    sfPlayWithSoftSynth.midiNotePlay(pitch);
                } else {

                    // Only the score panel has a moving play bar that must follow the synth.
                    if (gmsPannel != null && gmsPannel.isShown()
                            && gmsFragment instanceof GMSScoreFragment) {
                        gmsScoreFragment.startToMovePlayBarForSfSynth();
                    }
                }
            }
        }
    }

    /**
     * Builds the MIDI through getMidiFile, and after rendering deletes it, reports failure,
     * chooses the player and starts the WAV. A failed render resets playWavPath to null so the
     * next attempt renders again instead of seeing the empty string.
     */
    private static class PlaySongGenerateTask extends GenerateWavTask {

        private PlaySongGenerateTask(GMSActivity context) {
            super(context);

            getMidiIf = new GetMidiIf() {
                @Override
                public File currentGetMidiFile() {
                    return activityReference.get().getMidiFile();
                }
            };

        }

        @Override
        protected void onPostExecute(Void __) {

            super.onPostExecute(__);

            // The MIDI file is needed only as render input, so it is removed once the WAV exists
            // or the render failed.
            Utils.deleteMidiFile(midiFile);

            if ("".equals(activityReference.get().playWavPath)) {
                Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.failed_to_playback), Toast.LENGTH_SHORT).show();
                activityReference.get().playWavPath = null;
                return;
            }

            // With the score panel open, the score fragment's player is used so its own view can
            // follow playback; otherwise the MediaPlayer version is installed.
            if (activityReference.get().gmsPannel != null && activityReference.get().gmsPannel.isShown()
                    && activityReference.get().gmsFragment instanceof GMSScoreFragment) {
                activityReference.get().playSongIf = activityReference.get().gmsScoreFragment.getPlaySongIf();
            } else {
                activityReference.get().setBasicPlaySong();
            }
            //wav 파일 재생
            if (activityReference.get().playWavPath != null) {
                activityReference.get().playSongIf.playSong(activityReference.get().playWavPath);
            }
        }
    }

    /**
     * Loads the song, builds the per-genre maps, lays out and sizes the controls, and wires
     * playback, tutorial and ad plumbing. The order matters where later steps read fields set by
     * earlier ones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mixerUndoRedoList = new ArrayList<>();
        scoreUndoRedoList = new ArrayList<>();

        CURRENT_SELECTED_GENRE = GenreEnum.MELODY;
        FIRST_SAVED_GENRE = GenreEnum.MELODY;

        CurrentSongDaoManager currentSongDaoManager = CurrentSongDaoManager
                .getInstance();

        // Without the manager singleton there is no song to edit, so the screen closes at once.
        if (currentSongDaoManager == null) {
            Toast.makeText(GMSActivity.this,
                    getString(R.string.faild_to_read_musicscore_data),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initRewardAd();

        currentSongDao = currentSongDaoManager.getSongDao();
        userName = currentSongDaoManager.getUserName();

        currentClefType = DrawClef.ClefType
                .getClefTypeFromValue(currentSongDao.getClefValue());

        // Both fields start at the saved genre; FIRST_SAVED_GENRE keeps it while
        // CURRENT_SELECTED_GENRE may change in the genre panel.
        CURRENT_SELECTED_GENRE = GenreEnum.getGenreAt(currentSongDao.getGenreCode());
        FIRST_SAVED_GENRE = CURRENT_SELECTED_GENRE;
        trackInfoOfGenreMap.put(FIRST_SAVED_GENRE, currentSongDao.getTrackInfoMap());

        int[] currentChordIdsArr = currentSongDao.getGetChordIds();
        extractingAlternativeNum = currentSongDao.getAlternativeNumber();
        // A negative stored alternative number is clamped to 0.
        extractingAlternativeNum = extractingAlternativeNum < 0 ? 0 : extractingAlternativeNum;
        initBpm = currentSongDao.getBpm();
        bpm = currentSongDao.getBpm();
        tsUpper = currentSongDao.getTsUpper();
        tsLower = currentSongDao.getTsLower();
        keysignatureValue = currentSongDao.getKeySignature();

        // initMusicScoreInfo reads keysignatureValue, tsUpper and tsLower, so it must run after
        // they are read from the SongDao.
        initMusicScoreInfo();

        pitches = currentSongDaoManager.getPitches();
        durations = currentSongDaoManager.getDurations();
        annexes = currentSongDaoManager.getAnnexes();
        lyrics = currentSongDaoManager.getLyrics();

        String fromScreen = currentSongDaoManager.getFromScreen();
        currentCoverArtPath = currentSongDao.getSongImagePath();

        // The source screen decides the logged event and whether the genre panel opens
        // automatically in onResume.
        if ("rec".equals(fromScreen)) {
            isCommingFromRecording = true;
            Utils.firebaseNewLogEvent("screen_aio", "rec");
        } else {
            Utils.firebaseNewLogEvent("screen_aio", "lib");
        }

        // mapInit replaces genreChordsMap with a new map, so the saved chord ids must be stored
        // after it, as done below, or they would be lost.
        mapInit();
        genreBpmMap.put(CURRENT_SELECTED_GENRE, initBpm);
        genreAlternativeNumMap.put(CURRENT_SELECTED_GENRE, extractingAlternativeNum);

        setCurrentChordIdsToGenre(currentChordIdsArr);
        GenreInstrumentInfo.init(this);
        genreInstrumentResourcesMap = GenreInstrumentInfo.getGenreInstrumentResourcesMap();

        // With ads disabled neither the banner nor the interstitial is created, leaving
        // mInterstitialAd and showInterstitialAdHandler null, which makes every exit path finish
        // directly.
        if (isDisabledAdsInUserSettings()) {
            setContentView(R.layout.gms_activity);
        } else {
            setContentView(R.layout.gms_activity_ads);
            AdView mAdView = (AdView) findViewById(R.id.ad_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            // The interstitial is shown only when leaving the screen, so closing it finishes the
            // activity.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }
            });

            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            showInterstitialAdHandler = new MyHandler(this);
        }

        // The size and margin helpers scale design values to the current screen before the texts
        // are filled in.
        keysignatureTextView = (TextView) findViewById(R.id.edit_keysinature);
        setResizeText(R.id.ms_edit_key_down, 42f);
        setResizeText(R.id.ms_edit_key_up, 42f);

        setTextViewWidthMargin(R.id.edit_keysignature_up, 90);
        setTextViewHeightMargin(R.id.edit_keysignature_up, 39);

        setTextViewWidthMargin(R.id.edit_keysignature_down, 90);
        setTextViewHeightMargin(R.id.edit_keysignature_down, 39);

        setTextViewWidthMargin(R.id.edit_bpm_up, 90);
        setTextViewHeightMargin(R.id.edit_bpm_up, 39);

        setTextViewWidthMargin(R.id.edit_bpm_down, 90);
        setTextViewHeightMargin(R.id.edit_bpm_down, 39);
        setResizeText(R.id.edit_keysinature, 60f);
        setResizeText(R.id.edit_bpm, 60f);

        setTextViewWidthMargin(R.id.keysignature_right_margin, 90);
        setTextViewWidthMargin(R.id.edit_bpm_left_margin, 90);

        setTextViewHeightMargin(R.id.edit_bpm_up_bottom_margin, 60);
        setTextViewHeightMargin(R.id.edit_bpm_down_bottom_margin, 60);

        setTextViewHeightMargin(R.id.edit_keysignature_up_bottom_margin, 60);
        setTextViewHeightMargin(R.id.edit_keysignature_down_bottom_margin, 60);

        keysignatureTextView = (TextView) findViewById(R.id.edit_keysinature);
        // keysignatureValue is used directly as the index into keyStrs, so it must be in 0..11
        // here.
        keysignatureTextView.setText(keyStrs[keysignatureValue]);
        final TextView keysignatureUpView = (TextView) findViewById(R.id.edit_keysignature_up);
        final TextView bpmUpView = (TextView) findViewById(R.id.edit_bpm_up);

        final TextView keysignatureDownView = (TextView) findViewById(R.id.edit_keysignature_down);
        final TextView bpmDownView = (TextView) findViewById(R.id.edit_bpm_down);
        // Every button's listener receives all four views so that pressing one can disable the
        // other three until release.
        final TextView[] keyBpmTextViews = new TextView[]{keysignatureUpView, keysignatureDownView, bpmUpView, bpmDownView};

        keysignatureUpView.setOnTouchListener(getTouchListener(6, keyBpmTextViews));
        keysignatureDownView.setOnTouchListener(getTouchListener(7, keyBpmTextViews));
        bpmTextView = (TextView) findViewById(R.id.edit_bpm);
        // "% 3d" pads to three characters with a leading space, so 90 shows as " 90" and 120 as
        // "120".
        bpmTextView.setText(String.format("% 3d", bpm));
        bpmUpView.setOnTouchListener(getTouchListener(8, keyBpmTextViews));
        bpmDownView.setOnTouchListener(getTouchListener(9, keyBpmTextViews));

        baseSf2DownProgressTextView = (TextView) findViewById(R.id.base_sf2_down_progress_text);
        baseSf2DownMain = (ConstraintLayout) findViewById(R.id.down_base_sf2_main);
        // The empty listener consumes taps so views under the sound font download overlay do not
        // react while it is visible.
        baseSf2DownMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setResizeText(R.id.base_sf2_down_progress_text, 45f);

        mainView = (ConstraintLayout) findViewById(R.id.main_view);
        setTextViewWidthMargin(R.id.margin_1, 26);
        setTextViewWidthMargin(R.id.margin_2, 62);

        setTextViewHeightMarginByIphone4Inch(R.id.top_done_divider, 40);

        setTextViewWidthMargin(R.id.margin_3, 88);
        setTextViewWidthMargin(R.id.margin_4, 64);
        setTextViewWidthMargin(R.id.margin_5, 76);
        setTextViewWidthMargin(R.id.title_right_margin, 26);
        setTextViewWidthMargin(R.id.gms_icon_space_1, 90);
        setTextViewWidthMargin(R.id.gms_icon_space_2, 90);
        setTextViewWidthMargin(R.id.gms_icon_bottom_space, 42);
        setTextViewWidthMargin(R.id.play_seekbar_left_space, 58);
        // A wide screen without the ad banner gets a larger margin before the export text.
        if (isDisabledAdsInUserSettings() && SplashActivity.ASPECT_RATIO >= 1.8f) {
            setTextViewWidthMargin(R.id.export_top_text, 170);
        } else {
            setTextViewWidthMargin(R.id.export_top_text, 70);
        }
        setTextViewHeightMargin(R.id.export_top_text, 90);
        setTextViewWidthMargin(R.id.pick_img_text, 180);
        setTextViewHeightMargin(R.id.pick_img_text, 180);

        setTextViewWidthMargin(R.id.export_top_between_margin_text, 48);
        setTextViewWidthMargin(R.id.export_icon_text, 180);
        setTextViewHeightMargin(R.id.export_icon_text, 180);

        if (isDisabledAdsInUserSettings() && SplashActivity.ASPECT_RATIO >= 1.8f) {
            setTextViewWidthMargin(R.id.humon_logo_bottom_text, 167);
        } else {
            setTextViewWidthMargin(R.id.humon_logo_bottom_text, 67);
        }
        setTextViewHeightMargin(R.id.humon_logo_bottom_text, 72);

        setTextViewWidthMargin(R.id.humon_logo_text, 340);
        setTextViewHeightMargin(R.id.humon_logo_text, 122);

        int pickImgPaddingTop = (int) getPxSizeByHeight(90);
        int pickImgPaddingRight = (int) getPxSizeByWidth(45);
        int exportPickImgPaddingRight = (int) getPxSizeByWidth(70);

        ((TextView) findViewById(R.id.pick_img_text)).setPadding(0, pickImgPaddingTop, pickImgPaddingRight, 0);
        ((TextView) findViewById(R.id.export_icon_text)).setPadding(0, pickImgPaddingTop, exportPickImgPaddingRight, 0);


        setResizeText(R.id.mysong_title, 55f);
        setResizeText(R.id.genre_title, 55f);

        setResizeText(R.id.genre_text, 49f);
        setResizeText(R.id.mixer_text, 49f);
        setResizeText(R.id.score_text, 49f);

        setResizeText(R.id.current_playtime_text, 40f);
        setResizeText(R.id.total_play_time_text, 40f);
        setResizeText(R.id.pannel_title, 50f);

        mysongTitleTextView = (TextView) findViewById(R.id.mysong_title);

        firstSongName = currentSongDao.getSongName();
        mysongTitleTextView.setText(currentSongDao.getSongName());

        ImageView editMysongTitleView = (ImageView) findViewById(R.id.edit_mysong_title);

        PorterDuffColorFilter filter;
        filter = new PorterDuffColorFilter(getResources().getColor(R.color.white_50),
                PorterDuff.Mode.MULTIPLY);
        editMysongTitleView.setColorFilter(filter);
        editMysongTitleView.getLayoutParams().width = (int) getPxSizeByWidth(92);
        editMysongTitleView.getLayoutParams().height = (int) getPxSizeByHeight(88);

        gmsPannel = (ConstraintLayout) findViewById(R.id.gms_pannel);
        gmsTitle = (TextView) findViewById(R.id.pannel_title);

        playSongImageView = (ImageView) findViewById(R.id.play_song);

        doneDividerTextView = (TextView) findViewById(R.id.top_done_divider);
        undoImageView = (ImageView) findViewById(R.id.edit_undo);
        redoImageView = (ImageView) findViewById(R.id.edit_redo);
        msKeyUpTextView = (TextView) findViewById(R.id.ms_edit_key_up);
        msKeyDownTextView = (TextView) findViewById(R.id.ms_edit_key_down);

        closeGmsPannelView = (ConstraintLayout) findViewById(R.id.gms_title_pannel);
        closeGmsPannelImageView = (ImageView) findViewById(R.id.close_gms_img);

        playSeekbar = (CustomSeekbar) findViewById(R.id.play_seekbar);
        currentPlayTimeTextView = (TextView) findViewById(R.id.current_playtime_text);
        totalPlayTimeTextView = (TextView) findViewById(R.id.total_play_time_text);

        closeGmsPannelView.getLayoutParams().height = (int) getPxSizeByHeight(200);
        ConstraintLayout gmsInnerTitlePannel = (ConstraintLayout) findViewById(R.id.gms_inner_title_pannel);
        gmsInnerTitlePannel.getLayoutParams().height = (int) getPxSizeByHeight(152);

        // The undo, redo, transpose and picker controls stay hidden until the mixer or score panel
        // shows them.
        setInvisibleEditButtons();

        plaSeekbarHandler = new MyHandler(GMSActivity.this);

        // Seeking is wired only for the synth path; the MediaPlayer path disables the seekbar
        // while playing and reads it when resuming.
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            playSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags move the synth, so the polling loop's own setProgress calls
                    // do not feed back into the synth position.
                    if (fromUser && sfPlayWithSoftSynth != null) {
                        sfPlayWithSoftSynth.setElapsedMillisec(progress);
                    }
                    setCurrentPlayTime(progress);
                }
            });
        }

        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            synthPlaySeekbarHandler = new MyHandler(this);
        }

        keyUpDownHandler = new MyHandler(this);

        setGenreText();

        setInitPlayTimeCurrentGenre();

        setAlbumImgUri(currentCoverArtPath);

        setGmsPannelTouch();

        upgradePlanSet();

        // The caller can ask for the genre panel to open immediately by passing this extra.
        if (getIntent().getBooleanExtra("show_genre_pannel", false)) {
            findViewById(R.id.genre).callOnClick();
        }

        // One stream is enough because a single instrument preview plays at a time.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // SoundPool loads asynchronously, so the preview sample loaded by instSoundPlay is played
        // once loading completes.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final SoundPool soundPool, int sampleId, int status) {
                soundPool.play(soundID, 1, 1, 1, 0, 1);
            }
        });

        // Tutorial arrows need laid-out view positions, so the check waits for the first global
        // layout and then marks itself done whether or not the tutorial appeared.
        getTutorialRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isTutorialSeventhShow) {
                    if (Utils.getTutorialFlag(GMSActivity.this, "7") && !isCommingFromRecording && !getTutorialRoot().isShown()) {
                        showTutorialSeventh();
                    }
                    isTutorialSeventhShow = true;
                }
            }
        });
    }

    /**
     * Formats milliseconds as minutes and seconds with a leading space: 125400 ms is 125 s and
     * shows as " 02:05".
     */
    public void setCurrentPlayTime(int millisec) {
        if (currentPlayTimeTextView != null) {
            currentPlayTimeTextView.setText(String.format(" %02d:%02d",
                    millisec / 1000 / 60, (millisec / 1000) % 60));
        }
    }

    /**
     * Builds the press-and-hold behavior of one key or tempo button: DOWN stops playback and
     * disables the other three buttons, MOVE more than 250 ms after DOWN starts the repeat chain,
     * and UP applies a single step if no repeat happened, then re-enables all buttons and resets
     * both flags. Returning true keeps the button receiving the rest of the gesture.
     */
    private View.OnTouchListener getTouchListener(final int mode, final TextView[] keyBpmTextViews) {

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        playbackStop();
                        isKeyUpDownLongClicked = false;
                        for (int i = 0; i < keyBpmTextViews.length; i++) {
                            if (keyBpmTextViews[i] != v) {
                                keyBpmTextViews[i].setEnabled(false);
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The time is measured from the original touch down, so a finger held
                        // still produces no MOVE events and no repeat.
                        if (event.getEventTime() - event.getDownTime() > 250
                                && !isKeyUpDownLongClicked) {
                            isKeyUpDownLongClicked = true;
                            if (!callKeyUpDownHandler) {
                                callKeyUpDownHandler = true;
                                keyUpDownHandler.sendEmptyMessage(mode);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        // A short tap gets exactly one step here; a long press already applied its
                        // steps through the handler and gets none extra.
                        if (!isKeyUpDownLongClicked) {
                            switch (mode) {

                                case 6:
                                    keyUp();
                                    break;

                                case 7:
                                    keyDown();
                                    break;

                                case 8:
                                    bpmUp();
                                    break;

                                case 9:
                                    bpmDown();
                                    break;
                            }
                        }

                        for (TextView keyBpmTextView : keyBpmTextViews) {
                            keyBpmTextView.setEnabled(true);
                        }

                        callKeyUpDownHandler = false;
                        isKeyUpDownLongClicked = false;
                        return true;
                }
                return true;
            }
        };
    }

    public interface SFPlayingIf {
        void action();
    }

    /**
     * Runs an edit on the UI thread so that a playing synth picks it up: it waits 100 ms, applies
     * the change, then stops the synth, waits another 100 ms and starts it again through
     * SoftSynthLoadingTask, which rebuilds the sequence from the edited song. When the synth is
     * not playing, the change is applied with no waiting.
     */
    public void sfPlaycontinually(final SFPlayingIf sfPlayingIf) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                sfPlayingIf.action();

                // Checked again after the change, because the action itself may have stopped or
                // dropped the synth.
                if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying()) {

                    sfPlaybackStop();
                    try {
                        Thread.sleep(100);
                        sfPlayBack();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Raises the key by one step with wrap from 11 to 0, shifts each stored pitch in 1..100 up by
     * one, moves the current genre's chord tonics up and empties the other genres' chords. The new
     * chord ids and the encoded pitch and duration string go into the SongDao, and the cached WAV
     * is invalidated.
     */
    private void keyUp() {

        sfPlaycontinually(new SFPlayingIf() {
            @Override
            public void action() {
                keysignatureValue++;
                if (keysignatureValue > 11) {
                    keysignatureValue = 0;
                }
                keysignatureTextView.setText(keyStrs[keysignatureValue]);
                musicScoreInformation[3] = keysignatureValue;
                playWavPath = null;

                if (pitches != null) {
                    for (int i = 0; i < pitches.length; i++) {
                        // Pitches of 0 or below and above 100 are left unchanged.
                        if (pitches[i] > 0 && pitches[i] <= 100) {
                            pitches[i]++;
                        }
                    }
                }

                setChordIdsTonicValue(CURRENT_SELECTED_GENRE, 1);
                // Other genres' chords were derived in the old key, so they are emptied to be
                // produced again when chosen.
                setGenreChordsMapInit(CURRENT_SELECTED_GENRE);

                currentSongDao.setGetChordIds(getCurrentChordIdsByGenre());
                currentSongDao.setpNdNannexString(getPdhexString());
                isEditedMusicScore = true;
            }
        });
    }

    /**
     * Empties the chord ids of every genre except the given one, which keeps its transposed
     * chords.
     */
    public void setGenreChordsMapInit(GenreEnum currGenreEnum) {
        for (GenreEnum g : GenreEnum.values()) {
            if (g != currGenreEnum) {
                genreChordsMap.put(g, new int[]{});
            }
        }
    }

    /**
     * Empties the chord ids of every genre, including the current one.
     */
    public void setGenreChordsMapInit() {
        for (GenreEnum g : GenreEnum.values()) {
            genreChordsMap.put(g, new int[]{});
        }
    }

    /**
     * Mirror of keyUp: the key wraps from 0 to 11, pitches of 23 and above go down by one, chord
     * tonics move down, and the other genres' chords are emptied.
     */
    private void keyDown() {

        sfPlaycontinually(new SFPlayingIf() {
            @Override
            public void action() {
                keysignatureValue--;

                if (keysignatureValue < 0) {
                    keysignatureValue = 11;
                }

                keysignatureTextView.setText(keyStrs[keysignatureValue]);
                musicScoreInformation[3] = keysignatureValue;
                playWavPath = null;

                if (pitches != null) {
                    for (int i = 0; i < pitches.length; i++) {
                        if (pitches[i] >= 23) {
                            pitches[i]--;
                        }
                    }
                }

                setChordIdsTonicValue(CURRENT_SELECTED_GENRE, -1);
                setGenreChordsMapInit(CURRENT_SELECTED_GENRE);

                currentSongDao.setGetChordIds(getCurrentChordIdsByGenre());
                currentSongDao.setpNdNannexString(getPdhexString());
                isEditedMusicScore = true;
            }
        });
    }

    /**
     * Rescales the synth's current position from the old tempo to the new one, then refreshes the
     * seekbar maximum and total time from the synth's end time.
     */
    private void setBpmChangeForSFPlay(int originBpm) {
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null) {
            sfPlayWithSoftSynth.setElapsedMillisecByBpm(originBpm, this.bpm);
            int totalMillisec = (int) sfPlayWithSoftSynth.getEndTickMillisec();
            playSeekbar.setMax(totalMillisec);
            totalPlayTimeTextView.setText(Utils.getPlayTimeStr(totalMillisec));
        }
    }

    /**
     * Tempo buttons move one step at a time, clamped to 180 here and 30 in bpmDown; each change is
     * stored for the genre and in the SongDao and invalidates the cached WAV.
     */
    private void bpmUp() {
        int originBpm = bpm;
        bpm++;
        if (bpm > 180) {
            bpm = 180;
        }
        // Receives the value from before the increment so the synth can rescale its position
        // between the two tempos.
        setBpmChangeForSFPlay(originBpm);
        genreBpmMap.put(CURRENT_SELECTED_GENRE, bpm);
        currentSongDao.setBpm(bpm);
        String bpmStr = bpm + "";
        bpmTextView.setText(bpmStr);
        playWavPath = null;
        isEditedMusicScore = true;
    }

    private void bpmDown() {
        int originBpm = bpm;
        bpm--;
        if (bpm < 30) {
            bpm = 30;
        }
        setBpmChangeForSFPlay(originBpm);
        genreBpmMap.put(CURRENT_SELECTED_GENRE, bpm);
        currentSongDao.setBpm(bpm);
        String bpmStr = bpm + "";
        bpmTextView.setText(bpmStr);
        playWavPath = null;
        isEditedMusicScore = true;
    }

    public void setCurrentBpm() {
        ((TextView) findViewById(R.id.edit_bpm)).setText(bpm + "");
    }

    public void setCurrentKeysignature() {
        ((TextView) findViewById(R.id.edit_keysinature)).setText(keyStrs[keysignatureValue]);
    }

    public TextView getKeyUpView() {
        return (TextView) findViewById(R.id.ms_edit_key_up);
    }

    public ConstraintLayout getTutorialRoot() {
        return (ConstraintLayout) findViewById(R.id.tutorial_main);
    }

    public ImageView getGmsCloseView() {
        return (ImageView) findViewById(R.id.close_gms_img);
    }

    @Override
    public void showProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(
                this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        progressDialog.show();
    }

    /**
     * Re-enables and restyles the watch-video button that getRewardPopupView disabled after an
     * earlier viewing, once a new video is ready.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (currentPopupRewardTextView != null) {
            currentPopupRewardTextView.setBackground(getStrokeRadiusDrawableByNote5(80, "#ed0080", 2));
            currentPopupRewardTextView.setTextColor(getResources().getColor(R.color.instrument_1));
            currentPopupRewardTextView.setEnabled(true);
            currentPopupRewardTextView.setText(getString(R.string.watch_video_save_once));
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Clears the cached render so the next play builds a new WAV.
        playWavPath = null;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Opens the save dialog with the save mode recorded when the watch-video button was
        // pressed.
        showSaveWithTitlePopup(rewardFinishValue);
        playWavPath = null;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    /**
     * The rewarded ad is resumed before super.onResume. An interstitial is dropped if ads were
     * disabled in the meantime, and after a recording the genre panel opens on the first resume
     * only.
     */
    @Override
    protected void onResume() {

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }

        super.onResume();

        if (isDisabledAdsInUserSettings() && mInterstitialAd != null) {
            mInterstitialAd = null;
        }

        if (isCommingFromRecording && !isShownAfterHumming) {
            isShownAfterHumming = true;
            findViewById(R.id.genre).callOnClick();
        }
    }

    /**
     * Seeds the per-genre tables: several genres take the song's own tempo and the rest fixed
     * defaults, two genres get a random tempo, every genre gets a random alternative number 0..9
     * and empty chords, and only downloadable genres get a download progress record.
     */
    private void mapInit() {

        genreBpmMap = new HashMap<GenreEnum, Integer>();
        genreBpmMap.put(GenreEnum.NEWAGE, initBpm);
        genreBpmMap.put(GenreEnum.CLASSICAL, initBpm);
        genreBpmMap.put(GenreEnum.BALLAD, 80);
        genreBpmMap.put(GenreEnum.RNB, 100);
        genreBpmMap.put(GenreEnum.SHUFFLE, 144);
        genreBpmMap.put(GenreEnum.ROCK, 120);
        genreBpmMap.put(GenreEnum.PIANO, initBpm);
        genreBpmMap.put(GenreEnum.MELODY, initBpm);
        genreBpmMap.put(GenreEnum.DISCO, 124);
        genreBpmMap.put(GenreEnum.BIT_8_P, 127);
        genreBpmMap.put(GenreEnum.BIT_8_HO, 127);
        genreBpmMap.put(GenreEnum.HIPHOP, 91);

        genreBpmMap.put(GenreEnum.CHILL, 80);
        genreBpmMap.put(GenreEnum.AMBIENT, 100);
        genreBpmMap.put(GenreEnum.TROPICAL_HOUSE, 105);
        genreBpmMap.put(GenreEnum.KIDS_FAST, 130);
        genreBpmMap.put(GenreEnum.SLOW, 65);
        genreBpmMap.put(GenreEnum.STRING_ORCHESTRA, 102);
        genreBpmMap.put(GenreEnum.BOSSANOVA, 168);
        genreBpmMap.put(GenreEnum.SYNTH_POP, 112);

        Random bpmRandom = new Random();
        // nextInt(10) + 90 gives a tempo from 90 to 99.
        genreBpmMap.put(GenreEnum.STRING_BANQUET, bpmRandom.nextInt(10) + 90);

        bpmRandom = new Random();
        // nextInt(16) + 66 gives a tempo from 66 to 81.
        genreBpmMap.put(GenreEnum.HIPHOP_SNOW, bpmRandom.nextInt(16) + 66);

        genreAlternativeNumMap = new HashMap<GenreEnum, Integer>();
        Random alternativeRandom = new Random();

        genreChordsMap = new HashMap<GenreEnum, int[]>();

        for (GenreEnum eachGenre : GenreEnum.values()) {
            genreAlternativeNumMap.put(eachGenre, alternativeRandom.nextInt(10));
            genreChordsMap.put(eachGenre, new int[]{});
        }

        genreSf2DownSizeInfoMap = new HashMap<GenreEnum, Sf2DownSizeInfo>();

        // Only the genres returned by getDownloadSfGenres get a progress record, so the download
        // callbacks find entries only for them.
        for (GenreEnum eachGenre : GenreEnum.getDownloadSfGenres()) {
            genreSf2DownSizeInfoMap.put(eachGenre, new Sf2DownSizeInfo());
        }

        genreDownloadSf2ProgressViewMap = new HashMap<>();
        genreDownloadSf2DoneMap = new HashMap<>();

    }

    /**
     * Hides the watermark logo when the remove setting is on, keeping its layout space.
     */
    private void upgradePlanSet() {
        ((ImageView) findViewById(R.id.humon_logo)).setVisibility(Utils.getWatermarkRemoveValue(this) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Rebuilds the array, so callers holding the old array no longer see later key changes written
     * to index 3.
     */
    public void initMusicScoreInfo() {
        musicScoreInformation = new int[7];
        musicScoreInformation[0] = 20;
        musicScoreInformation[1] = SCREEN_WIDTH;
        musicScoreInformation[2] = SCREEN_HEIGHT;
        musicScoreInformation[3] = keysignatureValue;
        musicScoreInformation[4] = tsUpper;
        musicScoreInformation[5] = tsLower;
        musicScoreInformation[6] = 2;
    }

    /**
     * Takes the baseline snapshot only once; later calls keep the first one.
     */
    public void saveFirstStateSongDao() {
        if (firstSongDao == null) {
            this.firstSongDao = (SongDao) deepClone(currentSongDao);
        }
    }

    public void showBpmChangePannel() {
        Utils.firebaseLogEvent(0, "editor_bpm");
        hideSoftKeyboard();
        showPicker(EditPopupEnum.BPM);
    }

    public void showClefChangePannel() {
        Utils.firebaseLogEvent(0, "editor_clf");
        hideSoftKeyboard();
        showPicker(EditPopupEnum.CLEF);
    }

    private void hideSoftKeyboard() {
        if (gmsFragment != null && gmsFragment instanceof GMSScoreFragment) {
            ((GMSScoreFragment) gmsFragment).hideSoftKeyboard();
        }
    }

    /**
     * Done once per activity: sets up the shared picker and its Cancel and Done buttons, adds the
     * drop arrow to mainView, and wires the score toolbar's transpose buttons.
     */
    private void setMetronomeTransposeSettings() {

        if (!isCompletedTosetMetroTransposePopup) {
            metronomeNP = (NumberPicker) findViewById(R.id.metronome_picker);
            Utils.setDividerColor(metronomeNP, getResources().getColor(R.color.black_15));
            metronomeNP.setWrapSelectorWheel(false);

            setResizeText(R.id.bpm_cancel_text, 55f);
            setResizeText(R.id.bpm_bpm_text, 55f);
            setResizeText(R.id.bpm_done_text, 55f);
            setResizeText(R.id.bpm_descript_text, 45f);

            metronomePickerPannel = (ConstraintLayout) findViewById(R.id.metronome_picker_pannel);

            metronomeCancel = (TextView) findViewById(R.id.bpm_cancel_text);
            metronomeCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setInvisibleBpmPickerPannel();
                }
            });

            TextView bpmDone = (TextView) findViewById(R.id.bpm_done_text);
            bpmDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tempo change stops playback, stores the tempo for the genre, recomputes
                    // play time and pushes an undo snapshot through the score fragment.
                    if (currentSelectedEditEnumMode == EditPopupEnum.BPM) {
                        playbackStop();
                        bpm = metronomeNP.getValue();
                        genreBpmMap.put(CURRENT_SELECTED_GENRE, bpm);
                        gmsScoreFragment.setInitPlayTimeCurrentGenre(false);
                        gmsScoreFragment.addUnReList();
                    } else if (currentSelectedEditEnumMode == EditPopupEnum.CLEF) {
                        // Picker value 0 stands for the treble clef and 1 for the bass clef,
                        // matching the labels set in showPicker.
                        currentClefType = metronomeNP.getValue() == 0 ? DrawClef.ClefType.G_CLEF : DrawClef.ClefType.F_CLEF;
                        gmsScoreFragment.callMSGToRefreshMusicScore();
                    }

                    setInvisibleBpmPickerPannel();

                    // Reloads the synth sequence so the next play uses the new tempo or clef.
                    if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
                        setSynthGetMidi();
                    }
                }
            });

            int arrowW = (int) getPxSizeByWidth(48);
            int arrowH = (int) getPxSizeByWidth(22);
            topDialogArrow = new ImageView(this);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(arrowW, arrowH);
            topDialogArrow.setLayoutParams(layoutParams);
            topDialogArrow.setImageResource(R.drawable.common_drop_arrow);
            mainView.addView(topDialogArrow);
            topDialogArrow.setVisibility(View.INVISIBLE);

            ((TextView) findViewById(R.id.ms_edit_key_up)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runs inside sfPlaycontinually so a playing synth restarts with the new key.
                    sfPlaycontinually(new SFPlayingIf() {
                        @Override
                        public void action() {
                            Utils.firebaseLogEvent(0, "editor_trns+");
                            keysignatureValue++;
                            if (keysignatureValue > 11) {
                                keysignatureValue = 0;
                            }
                            musicScoreInformation[3] = keysignatureValue;
                            keysignatureTextView.setText(keyStrs[keysignatureValue]);

                            // Here the score fragment's drawn elements are transposed, not the
                            // pitches array shifted by keyUp, before the chords are moved and
                            // re-sent to native code.
                            transposePitchUpDown(1);
                            setChordIdsTonicValue(CURRENT_SELECTED_GENRE, 1);
                            setGenreChordsMapInit(CURRENT_SELECTED_GENRE);
                            gmsScoreFragment.setChordsJNIByKeysignature();
                            gmsScoreFragment.callMSGToRefreshMusicScore();

                            gmsScoreFragment.setInitPlayTimeCurrentGenre(false);
                            gmsScoreFragment.changeChordsToEdit();
                        }
                    });
                }
            });

            ((TextView) findViewById(R.id.ms_edit_key_down)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    sfPlaycontinually(new SFPlayingIf() {
                        @Override
                        public void action() {
                            Utils.firebaseLogEvent(0, "editor_trns-");
                            keysignatureValue--;
                            if (keysignatureValue < 0) {
                                keysignatureValue = 11;
                            }
                            musicScoreInformation[3] = keysignatureValue;
                            keysignatureTextView.setText(keyStrs[keysignatureValue]);
                            transposePitchUpDown(-1);
                            setChordIdsTonicValue(CURRENT_SELECTED_GENRE, -1);
                            setGenreChordsMapInit(CURRENT_SELECTED_GENRE);
                            gmsScoreFragment.setChordsJNIByKeysignature();
                            gmsScoreFragment.callMSGToRefreshMusicScore();

                            gmsScoreFragment.setInitPlayTimeCurrentGenre(false);
                            gmsScoreFragment.changeChordsToEdit();
                        }
                    });
                }
            });

            isCompletedTosetMetroTransposePopup = true;
        }
    }

    /**
     * Moves the tonic kept in the low four bits of each chord id by tonicStep and keeps the higher
     * bits. With 0x35 and +1 the tonic 5 becomes 6, giving 0x36; with 0x3B and +1 the tonic 11
     * becomes 12, wraps to 0, giving 0x30. The array in the map is changed in place, and an empty
     * array is left alone.
     */
    private void setChordIdsTonicValue(GenreEnum genreEnum, int tonicStep) {

        int[] currentChordIds = genreChordsMap.get(genreEnum);

        if (currentChordIds.length > 0) {

            int chordTonic;

            for (int i = 0; i < currentChordIds.length; i++) {
                chordTonic = currentChordIds[i] & 0x0F;
                chordTonic += tonicStep;
                if (chordTonic > 11) {
                    chordTonic = 0;
                } else if (chordTonic < 0) {
                    chordTonic = 11;
                }

                // Shifting right then left by four clears the old tonic bits before the new tonic
                // is added.
                currentChordIds[i] = (currentChordIds[i] >> 4 << 4) + chordTonic;
            }
        }
    }

    /**
     * Raising applies to note elements with play pitch at most 120; lowering applies to any
     * element whose play pitch is at least 23.
     */
    private void transposePitchUpDown(int tonicStep) {

        if (musicScoreElementList.size() > 0) {
            for (MusicalDrawUIElementABS note : musicScoreElementList) {
                if ((note.getType() == Type.note && note.getPlayPitch() <= 120 && tonicStep > 0)
                        || (note.getPlayPitch() >= 23 && tonicStep < 0)) {
                    note.setPlayPitch(note.getPlayPitch() + tonicStep);
                }
            }
        }
    }

    /**
     * Toggles the shared picker panel; when it opens, the title, description, range and current
     * value are set for tempo (30..240) or clef (0..1 with text labels).
     */
    private void showPicker(EditPopupEnum whichPick) {
        if (metronomePickerPannel.isShown()) {
            metronomePickerPannel.setVisibility(View.INVISIBLE);
        } else {
            metronomePickerPannel.setVisibility(View.VISIBLE);
            mainView.bringChildToFront(metronomePickerPannel);
            mainView.requestLayout();
            mainView.invalidate();

            TextView pickerTitle = (TextView) findViewById(R.id.bpm_bpm_text);
            TextView pickerDescript = (TextView) findViewById(R.id.bpm_descript_text);

            // Displayed values are cleared first so the two clef labels do not clash with the
            // wider tempo range set next.
            metronomeNP.setDisplayedValues(null);

            switch (whichPick) {
                case BPM:
                    pickerTitle.setText(getString(R.string.bpm));
                    pickerDescript.setText(getString(R.string.bpm_edit_settings));

                    metronomeNP.setMinValue(30);
                    metronomeNP.setMaxValue(240);
                    metronomeNP.setValue(bpm);
                    break;

                case CLEF:
                    pickerTitle.setText(getString(R.string.clef));
                    pickerDescript.setText(getString(R.string.clef_settings));

                    metronomeNP.setMinValue(0);
                    metronomeNP.setMaxValue(1);

                    String[] metroDisplay = new String[]{
                            getString(R.string.treble_clef), getString(R.string
                            .bass_clef)};
                    metronomeNP.setDisplayedValues(metroDisplay);
                    metronomeNP.setValue(currentClefType == DrawClef.ClefType.G_CLEF ? 0 : 1);
                    break;
            }
            currentSelectedEditEnumMode = whichPick;
        }
    }

    /**
     * Layout click handler that closes the picker through the same path as its Cancel button.
     */
    public void invisbleMetronomePickerView(View view) {
        if (metronomeCancel != null) {
            metronomeCancel.callOnClick();
        }
    }

    private void setInvisibleBpmPickerPannel() {
        if (metronomePickerPannel != null) {
            metronomePickerPannel.setVisibility(View.INVISIBLE);
        }
    }

    public void setGenreText() {
        ((TextView) findViewById(R.id.genre_title)).setText(GenreEnum.getGenreStringAt(this, CURRENT_SELECTED_GENRE.getGenreIndex()));
    }

    /**
     * Only the mixer fragment has options that must be locked while a song plays.
     */
    private void setEnableOptionsWhilePlaySong(boolean isEnabled) {
        if (gmsFragment instanceof GMSMixerFragment) {
            ((GMSMixerFragment) gmsFragment).setEnableOptionsWhilePlaySong(isEnabled);
        }
    }

    /**
     * Installs the MediaPlayer strategy: a playing song is paused, a paused session resumes from
     * the seekbar position, and anything else creates a new player for the file, prepares it and
     * starts it.
     */
    private void setBasicPlaySong() {

        playSongIf = new PlaySongIf() {

            @Override
            public void playSong(String filePath) {
                try {
                    if (isPlayingSong()) {
                        playbackStop();
                    } else {
                        // Resume needs an existing session that is not at its end and not playing.
                        if (!isStopedPlayingSong && mediaPlayer != null
                                && mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()
                                && !mediaPlayer.isPlaying()) {
                            playSeekbar.setEnabled(false);
                            playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);
                            isPausedPlaySong = false;

                            mediaPlayer.seekTo(playSeekbar.getProgress());
                            mediaPlayer.start();
                            plaSeekbarHandler.sendEmptyMessage(1);
                            setEnableOptionsWhilePlaySong(false);
                        } else {
                            isStopedPlayingSong = false;
                            isPausedPlaySong = false;

                            setEnableOptionsWhilePlaySong(false);
                            playSeekbar.setEnabled(false);

                            //mediaplayer 생성
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = new MediaPlayer();

                            FileInputStream fis = new FileInputStream(filePath);
                            FileDescriptor fd = fis.getFD();
                            mediaPlayer.setDataSource(fd);

                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    // Returning false leaves the error unhandled, which makes
                                    // MediaPlayer call the completion listener and reset the
                                    // controls.
                                    return false;
                                }
                            });

                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    playSongImageView.setImageResource(R.drawable.edit_track_ic_pause);

                                    if (playSeekbar != null) {
                                        playSeekbar.setMax(mp.getDuration());
                                        playSeekbar.setProgress(0);
                                    }
                                    // The total label shows the MIDI-based duration rather than
                                    // the WAV's own length used for the seekbar maximum.
                                    totalPlayTimeTextView.setText(Utils.getPlayTimeStr(songTotalDuration));
                                    mp.start();
                                    plaSeekbarHandler.sendEmptyMessage(1);
                                }
                            });

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
                                    playSeekbar.setProgress(0);
                                    currentPlayTimeTextView.setText(" 00:00");
                                    isPausedPlaySong = true;
                                    playSeekbar.setEnabled(true);
                                    if (gmsFragment != null
                                            && gmsFragment instanceof GMSGenreFragment) {
                                        ((GMSGenreFragment) gmsFragment).setStopIcon();
                                    }

                                    if (gmsFragment != null) {
                                        gmsFragment.setUndoRedoButtonColor();
                                    }
                                }
                            });

                            // A non-zero seekbar position prepares synchronously so seekTo can
                            // follow right away; from 0 preparation is asynchronous and onPrepared
                            // starts playback.
                            if (playSeekbar.getProgress() > 0) {
                                mediaPlayer.prepare();
                                mediaPlayer.seekTo(playSeekbar.getProgress());
                            } else {
                                mediaPlayer.prepareAsync();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void setSfPlayGenreStop(SFPlayWithSoftSynth.StopAction stopAction) {
        if (sfPlayWithSoftSynth != null) {
            sfPlayWithSoftSynth.setStopAction(stopAction);
        }
    }

    /**
     * Reads the MIDI's length and adds 999 ms so a partial second counts as a full one: 62300 ms
     * becomes 63299 ms, shown as one more second. Any failure, including a missing duration value,
     * leaves the previous songTotalDuration.
     */
    public void setTotalPlayTime(File midiFile) {
        if (midiFile != null) {

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                FileInputStream fis = new FileInputStream(midiFile);
                FileDescriptor fd = fis.getFD();
                retriever.setDataSource(fd);

                songTotalDuration = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION)) + 999;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets playback for the current genre: releases the player, loads the genre's tempo, builds
     * a temporary MIDI only to measure its length, deletes it, and updates the seekbar maximum and
     * total label.
     */
    public void setInitPlayTimeCurrentGenre() {

        isEditedMusicScore = false;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        bpm = genreBpmMap.get(CURRENT_SELECTED_GENRE);

        File midiFile = getMidiFile();
        setTotalPlayTime(midiFile);
        Utils.deleteMidiFile(midiFile);

        playSeekbar.setMax(songTotalDuration);
        totalPlayTimeTextView.setText(Utils.getPlayTimeStr(songTotalDuration));
    }

    /**
     * Copies the editing state into currentSongDao before building the MIDI, reads the intro
     * length from native code after the build, and stores the SongDao's chord ids back under the
     * current genre.
     */
    public File getMidiFile() {

        setSongDaoDatas(currentSongDao);
        File midiFile = Utils.getMidiFile(this, currentSongDao);
        currentGetMidiIntroMs = JNI.getIntroMs();
        setCurrentChordIdsToGenre(currentSongDao.getGetChordIds());
        return midiFile;
    }

    /**
     * Intro length in milliseconds from the most recent getMidiFile call.
     */
    public int currentGetMidiIntroMs = 0;

    private void setAlbumImgUri(final String albumImgUri) {
        currentCoverArtPath = albumImgUri;
        albumImgFile = new File(Utils.getDefaultAlbumPath(albumPath, currentCoverArtPath));

        initAlbumImg();
    }

    /**
     * The cached image for the file is invalidated first so an edited cover saved under the same
     * path is reloaded.
     */
    private void initAlbumImg() {

        albumImageView = (ImageView) findViewById(R.id.album_image);
        try {
            Picasso.with(this).invalidate(albumImgFile);
            Picasso.with(this).load(albumImgFile).into(
                    albumImageView);
        } catch (IllegalStateException illegalStateException) {
            illegalStateException.printStackTrace();
            Utils.sendCrashToFabric(illegalStateException.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.sendCrashToFabric(e.getMessage());
        }
    }

    /**
     * Registers a one-time static callback for EditAlbumImageActivity; on a non-null result it
     * shows the new cover, clears the callback and copies the image into the song's album folder.
     */
    private void setAlbumBitmapCallback() {
        EditAlbumImageActivity.albumImageBitmapCallBackInterface = new AlbumImageBitmapCallBackInterface() {
            @Override
            public void setEditedAlbumBitmapCallBack(String editedAlbumUri) {
                if (editedAlbumUri != null && albumImageView != null) {
                    setAlbumImgUri(editedAlbumUri);
                    EditAlbumImageActivity.albumImageBitmapCallBackInterface = null;

                    uploadSongCoverArt();
                }
            }
        };
    }

    /**
     * Inflates the cover art popup once and reuses it; the two action listeners are set again on
     * every call.
     */
    public void changeCoverArt(View view) {
        if (popupView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.export_popup, null);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT);
            popupView.setLayoutParams(layoutParams);

            int popupW = (int) getPxSizeByWidth(1120);
            int popupH = (int) getPxSizeByHeight(546);

            ConstraintLayout exportPannelView = (ConstraintLayout) popupView.findViewById(R.id.export_pannel);
            ConstraintLayout.LayoutParams exportPannelLayoutParam = new ConstraintLayout.LayoutParams(popupW, popupH);
            exportPannelLayoutParam.leftToLeft = ConstraintSet.PARENT_ID;
            exportPannelLayoutParam.rightToRight = ConstraintSet.PARENT_ID;
            exportPannelLayoutParam.topToTop = ConstraintSet.PARENT_ID;
            exportPannelLayoutParam.bottomToBottom = ConstraintSet.PARENT_ID;
            exportPannelView.setLayoutParams(exportPannelLayoutParam);

            setResizeText(popupView, R.id.title_text, 55f);
            setResizeText(popupView, R.id.audio_text, 45f);
            setResizeText(popupView, R.id.music_with_cover_text, 45f);

            ((TextView) popupView.findViewById(R.id.title_text)).setText(getText(R.string.photo_edit));
            ((TextView) popupView.findViewById(R.id.audio_text)).setText(getText(R.string.select_image));
            ((TextView) popupView.findViewById(R.id.music_with_cover_text)).setText(getString(R.string.edit_image));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                exportPannelView.setBackground(getRadiusDrawable(25, "#ffffff"));
                exportPannelView.setClipToOutline(true);
            }

            mainView.addView(popupView);

            // The empty listener keeps taps on the dimmed background from reaching views beneath
            // it.
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ((ImageView) popupView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupView.setVisibility(View.INVISIBLE);
                }
            });
        }

        popupView.setVisibility(View.VISIBLE);

        ((TextView) popupView.findViewById(R.id.audio_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView.setVisibility(View.INVISIBLE);
                Utils.firebaseLogEvent(0, "aio_cover_gal");
                // Picking a new image passes 1 as the source value, editing the current one passes
                // -1.
                startActivityEditAlbum(1);
            }
        });

        ((TextView) popupView.findViewById(R.id.music_with_cover_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.firebaseLogEvent(0, "aio_cover_edit");

                popupView.setVisibility(View.INVISIBLE);
                startActivityEditAlbum(-1);
            }
        });
    }

    /**
     * Builds a new reward popup each time: the upgrade button closes the panel and opens the
     * purchase screen, and the watch-video button shows the rewarded video if loaded, remembering
     * saveValue for onRewarded. After any earlier press the button starts disabled and faded.
     */
    private View getRewardPopupView(final int saveValue) {

        final View mainView = ((LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reward_popup, null);
        mainView.setLayoutParams(new ConstraintLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT));

        ((ImageView) mainView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.setVisibility(View.INVISIBLE);
            }
        });

        TextView rewardPopupTitleText = ((TextView) mainView.findViewById(R.id.title_text));
        setTextViewWidthMargin(mainView, R.id.title_text, 1120);
        setTextViewHeightMargin(mainView, R.id.title_text, 186);
        setResizeText(mainView, R.id.title_text, 60f);
        float rewardPopupHeaderRadius = getPxSizeByHeight(60);
        rewardPopupTitleText.setBackground(getRadiusDrawableByNote5(getResources().getColor(R.color.instrument_1),
                new float[]{rewardPopupHeaderRadius, rewardPopupHeaderRadius, rewardPopupHeaderRadius, rewardPopupHeaderRadius, 0f, 0f, 0f, 0f}));

        int menuPannelHeight = 1390;
        // Screens with aspect ratio 1.3 to 1.5 get a taller menu panel.
        if (SplashActivity.ASPECT_RATIO >= 1.3f && SplashActivity.ASPECT_RATIO <= 1.5f) {
            menuPannelHeight = 1510;
        }

        ((TextView) mainView.findViewById(R.id.reward_desc)).setLineSpacing(0, 1.5f);

        setTextViewWidthMargin(mainView, R.id.right_margin, 60);
        setTextViewHeightMargin(mainView, R.id.close_text_height, 105);
        setTextViewHeightMargin(mainView, R.id.menu_pannel, menuPannelHeight);
        ((TextView) mainView.findViewById(R.id.menu_back_pannel)).setBackground(getRadiusDrawableByNote5(getResources().getColor(R.color.white), new float[]{0f, 0f, 0f, 0f, rewardPopupHeaderRadius, rewardPopupHeaderRadius, rewardPopupHeaderRadius, rewardPopupHeaderRadius}));
        setTextViewWidthMargin(mainView, R.id.menu_pannel, 960);

        setResizeText(mainView, R.id.reward_desc, 50f);
        setTextViewHeightMargin(mainView, R.id.reward_desc_bottom_margin, 100);
        setTextViewHeightMargin(mainView, R.id.upgrade_to_pro_text_bottom_margin, 100);

        TextView upgradeToProTextView = ((TextView) mainView.findViewById(R.id.upgrade_to_pro_text));
        upgradeToProTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView.setVisibility(View.INVISIBLE);

                if (gmsPannel != null && gmsPannel.isShown()) {
                    closeGmsPannelImageView.callOnClick();
                }

                Utils.firebaseNewLogEvent("screen_upg", "event");

                Intent intent = new Intent(GMSActivity.this, PurchasePlanActivity.class);
                intent.putExtra("from_event_genre", true);
                startActivityForResult(intent, 1234);
            }
        });

        setResizeText(mainView, R.id.upgrade_to_pro_text, 55f);
        setTextViewHeightMargin(mainView, R.id.upgrade_to_pro_text, 160);
        upgradeToProTextView.setBackground(getRadiusDrawableByNote5(80, "#ed0080"));

        setTextViewHeightMargin(mainView, R.id.watch_video_bottom_margin, 62);
        final TextView watchVideoTextView = ((TextView) mainView.findViewById(R.id.watch_video_text));
        watchVideoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press is counted even when no video is loaded, so the next popup shows the
                // button disabled.
                watchRewardVideoCount++;

                if (mRewardedVideoAd.isLoaded()) {
                    Utils.firebaseLogNewEvent("gr_reward");
                    rewardFinishValue = saveValue;
                    managePlayBackStop();
                    mRewardedVideoAd.show();
                }

                mainView.setVisibility(View.INVISIBLE);
            }
        });

        // Remembered so that onRewardedVideoAdLoaded can re-enable this button when a new video
        // arrives.
        if (watchRewardVideoCount > 0) {
            currentPopupRewardTextView = watchVideoTextView;
            currentPopupRewardTextView.setEnabled(false);
            currentPopupRewardTextView.setText(getString(R.string.not_availble_now));
        }

        setResizeText(mainView, R.id.watch_video_text, 55f);
        setTextViewHeightMargin(mainView, R.id.watch_video_text, 160);

        String borderColor = "#ed0080";

        if (watchRewardVideoCount > 0) {
            watchVideoTextView.setTextColor(getResources().getColor(R.color.video_ready));
            borderColor = "#40ed0080";
        }
        watchVideoTextView.setBackground(getStrokeRadiusDrawableByNote5(80, borderColor, 2));

        return mainView;
    }

    /**
     * Initializes Mobile Ads and starts loading a rewarded video with this activity as listener.
     */
    private void initRewardAd() {
        MobileAds.initialize(this, "YOUR_REWARDED_AD_UNIT_ID");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    /**
     * After a video has been watched a new one is requested, and any older popup is removed before
     * the new one is added.
     */
    public void rewardOrUpgardeDialog(int finishValue) {
        if (watchRewardVideoCount > 0) {
            initRewardAd();
        }

        if (popupRewardView != null) {
            mainView.removeView(popupRewardView);
        }

        popupRewardView = getRewardPopupView(finishValue);
        popupRewardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mainView.addView(popupRewardView);
        popupRewardView.setVisibility(View.VISIBLE);
    }

    /**
     * Premium genres and KIDS_FAST need the downloaded base sound font; without it a dialog offers
     * to open the genre panel and false is returned so playback does not start.
     */
    protected boolean sf2Check(GenreEnum genreEnum) {
        if ((isPremimumGenre(genreEnum) || GenreEnum.KIDS_FAST == genreEnum)
                && !isExistSf2(genreEnum, "HumOn.sf2")) {

            DialogRunIf dialogRunIf = new DialogRunIf() {
                @Override
                public void runMethod() {
                    if (msKeyUpTextView != null) {
                        msKeyUpTextView.setVisibility(View.INVISIBLE);
                    }

                    if (msKeyDownTextView != null) {
                        msKeyDownTextView.setVisibility(View.INVISIBLE);
                    }

                    findViewById(R.id.genre).callOnClick();
                }
            };

            Utils.getDialogWithOkCancel(GMSActivity.this, getString(R.string.soundfont_required),
                    getString(R.string.soundfont_required_desc), getString(R.string.move), getString(R.string.cancel), dialogRunIf);
            return false;
        }

        return true;
    }

    @Override
    public void setGenreSf2DownSizeInfoMap(GenreEnum genreEnum, long downLoadDoneSize, long totalSize) {

        // Only downloadable genres have a record in genreSf2DownSizeInfoMap.
        Sf2DownSizeInfo sf2DownSizeInfo = genreSf2DownSizeInfoMap.get(genreEnum);

        sf2DownSizeInfo.byteWriten = downLoadDoneSize;
        sf2DownSizeInfo.totalSize = totalSize;
    }

    @Override
    public void doneGenreSf2Down(GenreEnum genreEnum, int downloadDone) {
        genreSf2DownSizeInfoMap.get(genreEnum).downloadDone = downloadDone;
    }

    /**
     * The cover callback is registered before the editor starts so its result can reach this
     * activity.
     */
    private void startActivityEditAlbum(final int activityValue) {

        Intent intent = new Intent(this, EditAlbumImageActivity.class);
        intent.putExtra("album_path",
                currentCoverArtPath);

        intent.putExtra("from_activity", activityValue);
        intent.putExtra("from_activity_name", "aio");

        setAlbumBitmapCallback();
        startActivity(intent);
    }

    private void setGmsTitle(String title) {
        gmsTitle.setText(title);
    }

    private void setInvisibleEditButtons() {
        doneDividerTextView.setVisibility(View.INVISIBLE);
        undoImageView.setVisibility(View.INVISIBLE);
        redoImageView.setVisibility(View.INVISIBLE);
        msKeyUpTextView.setVisibility(View.INVISIBLE);
        msKeyDownTextView.setVisibility(View.INVISIBLE);
        setInvisibleBpmPickerPannel();
    }

    /**
     * Builds a transparent full-screen dialog holding a panel of 1120 by 740 design units, with
     * title, hint and confirm text supplied by the caller.
     */
    private Dialog getDialogForChangeSongName(String title, String hint, String okText) {
        final View changeSongNameView = getLayoutInflater().inflate(R.layout.rename_album_popup, null);
        final Dialog changeSongNameDialog = new Dialog(this, R.style.NewDialog);
        changeSongNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        changeSongNameDialog.setCancelable(false);
        changeSongNameDialog.setContentView(changeSongNameView);

        WindowManager.LayoutParams params = changeSongNameDialog.getWindow().getAttributes();
        params.width = SCREEN_WIDTH;
        params.height = SCREEN_HEIGHT;
        changeSongNameDialog.getWindow().setAttributes(params);

        ConstraintLayout changeSongNameLayout = (ConstraintLayout) changeSongNameView.findViewById(R.id.popup_pannel);
        int cl_width = (int) getPxSizeByWidth(1120);
        int cl_height = (int) getPxSizeByHeight(740);

        ConstraintLayout.LayoutParams cl_params = new ConstraintLayout.LayoutParams(cl_width, cl_height);
        cl_params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        cl_params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        cl_params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        cl_params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;

        changeSongNameLayout.setLayoutParams(cl_params);

        setResizeText(changeSongNameView, R.id.change_name_textview, 55f);
        setResizeText(changeSongNameView, R.id.change_album_name_textview, 45f);
        setResizeText(changeSongNameView, R.id.album_name_edittext, 45f);

        setResizeText(changeSongNameView, R.id.cancel_text, 45f);
        setResizeText(changeSongNameView, R.id.ok_text, 45f);


        ((TextView) changeSongNameView.findViewById(R.id.change_name_textview)).setText(title);
        ((TextView) changeSongNameView.findViewById(R.id.change_album_name_textview)).setText(hint);
        ((TextView) changeSongNameView.findViewById(R.id.ok_text)).setText(okText);

        return changeSongNameDialog;
    }

    /**
     * An empty or whitespace-only name is rejected with a toast; a valid name is stored and saved
     * immediately, without going through the save dialog.
     */
    public void changeSongTitle(View view) {
        final Dialog changeSongNameDialog = getDialogForChangeSongName(getString(R.string.rename_song),
                getString(R.string.change_song_name), getString(R.string.done));
        final EditText changeSongNameEditText = (EditText) changeSongNameDialog.findViewById(R.id.album_name_edittext);
        changeSongNameEditText.setHint(getString(R.string.song_title));
        changeSongNameEditText.setText(currentSongDao.getSongName());
        changeSongNameEditText.setSelection(changeSongNameEditText.getText().length());

        ((LinearLayout) changeSongNameDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSongNameDialog.dismiss();
            }
        });

        ((LinearLayout) changeSongNameDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedSongName = changeSongNameEditText.getText().toString();
                if ("".equals(editedSongName) || editedSongName.trim().isEmpty()) {
                    Toast.makeText(GMSActivity.this, getString(R.string.song_title_required),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Utils.firebaseLogEvent(0, "aio_rename");

                    currentSongDao.setSongName(editedSongName);
                    mysongTitleTextView.setText(editedSongName);
                    AlbumManager.updateSong(currentSongDao
                            .getAid(), currentSongDao, GMSActivity.this);

                    changeSongNameDialog.dismiss();
                }
            }
        });

        changeSongNameDialog.show();
    }

    public boolean isPlayingSongForSynth() {

        try {
            return SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = null;
            return false;
        }
    }

    /**
     * Also deletes the rendered WAV and clears playWavPath, so the next play always renders again.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        deletePlayWavFile();
    }

    /**
     * Pauses instead of stopping so the player can resume; the flags are left as "started but
     * paused", which setBasicPlaySong's resume branch checks.
     */
    public void playbackStop() {

        if (isPlayingSong()) {
            mediaPlayer.pause();
            playSeekbar.setEnabled(true);
            playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
            isStopedPlayingSong = false;
            isPausedPlaySong = true;
            setEnableOptionsWhilePlaySong(true);
        }
    }

    /**
     * Releases the old player and cached WAV, clears the edited flag and renders a new WAV that
     * PlaySongGenerateTask then plays.
     */
    private void playBack() {

        if (gmsPannel != null && !gmsPannel.isShown()) {
            Utils.firebaseLogEvent(0, "aio_play");
        } else if (gmsPannel != null && gmsPannel.isShown() && gmsFragment instanceof GMSMixerFragment) {
            Utils.firebaseLogEvent(0, "mx_play");
        }

        releaseMediaPlayer();
        isEditedMusicScore = false;

        new PlaySongGenerateTask(GMSActivity.this).execute();
    }

    private void sfPlaybackStop() {

        if (sfPlayWithSoftSynth != null) {
            sfPlayWithSoftSynth.stop();
        }
        playSongImageView.setImageResource(R.drawable.edit_track_ic_play);
    }

    private void sfPlayBack() {
        SoftSynthLoadingTask softSynthLoadingTask = new SoftSynthLoadingTask();
        softSynthLoadingTask.execute();
    }

    /**
     * Play button handler: nothing happens until sf2Check passes; the synth path toggles between
     * stop and start, while the MediaPlayer path pauses, replays the cached WAV when the song is
     * unedited, or renders again.
     */
    public void playSong(View view) {

        if (sf2Check(CURRENT_SELECTED_GENRE)) {
            if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {

                if (sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying()) {
                    sfPlaybackStop();
                } else {
                    sfPlayBack();
                }

            } else {
                if (isPlayingSong()) {
                    playbackStop();
                } else {

                    if (playWavPath != null && !isEditedMusicScore) {

                        if (playSongIf != null) {
                            playSongIf.playSong(playWavPath);
                        }
                    } else {
                        playBack();

                    }
                }
            }
        }
    }

    /**
     * The WAV is removed through the same Utils delete helper used for MIDI files.
     */
    private void deletePlayWavFile() {
        if (playWavPath != null) {
            Utils.deleteMidiFile(new File(playWavPath));
            playWavPath = null;
        }
    }

    /**
     * Silences all channels, loads a sequence built from a fresh MIDI at the current tempo and
     * sets the seekbar maximum to the sequence end. Returns true only when that succeeded.
     */
    public boolean setSynthGetMidi() {
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null) {

            try {
                sfPlayWithSoftSynth.allChannelNotesOff();
                sfPlayWithSoftSynth.setSequence(getMidiFile(), bpm);
                sfPlayWithSoftSynth.changedMessagedForCurrentPlay();
                playSeekbar.setMax((int) sfPlayWithSoftSynth.getEndTickMillisec());
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the score panel without user input: slides it off screen in 300 ms, then hides it,
     * stops playback, writes the score into the SongDao, removes the fragment and snaps the hidden
     * panel back to its resting Y so the next opening animates from there.
     */
    public void closeScorePannel() {

        if (moreInstrumentView != null) {
            moreInstrumentView.setVisibility(View.INVISIBLE);
            mainView.removeView(moreInstrumentView);
        }

        if (gmsPannel.isShown() && gmsFragment instanceof GMSScoreFragment) {

            if (metronomeBackView != null) {
                metronomeBackView.callOnClick();
            }

            if (keySettingsBackView != null) {
                keySettingsBackView.callOnClick();
            }

            setInvisibleEditButtons();

            gmsPannel.animate()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            gmsPannel.setVisibility(View.INVISIBLE);
                            playbackStop();
                            releaseMediaPlayer();
                            playSongIf = null;

                            setSongDaoDatas(currentSongDao);

                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .remove(gmsFragment)
                                    .commitAllowingStateLoss();

                            gmsPannel.animate()
                                    .y(trackPannelTopY)
                                    .setDuration(0);

                            setVisibleGMSActivityIcons(View.VISIBLE);
                        }
                    })
                    .y(SCREEN_HEIGHT)
                    .setDuration(300)
                    .start();
        }
    }

    /**
     * Closes whichever panel is open: it slides out, then the score writes its data, the genre
     * panel recomputes play time and may continue the tutorial, the fragment is removed and the
     * panel is reset to its resting Y.
     */
    public void closeGmsPannel(View view) {

        if (moreInstrumentView != null) {
            moreInstrumentView.setVisibility(View.INVISIBLE);
            mainView.removeView(moreInstrumentView);
        }

        ConstraintLayout tutoRoot = getTutorialRoot();
        if (tutoRoot != null) {
            tutoRoot.setVisibility(View.INVISIBLE);
        }

        if (gmsPannel.isShown()) {
            setInvisibleEditButtons();

            gmsPannel.animate()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            gmsPannel.setVisibility(View.INVISIBLE);
                            if (gmsFragment instanceof GMSScoreFragment) {
                                ((GMSScoreFragment) gmsFragment).hideSoftKeyboard();
                                playbackStop();
                                releaseMediaPlayer();
                                playSongIf = null;

                                setSongDaoDatas(currentSongDao);
                            }
                            if (gmsFragment instanceof GMSGenreFragment) {
                                setTotalPlayTime();

                                if (Utils.getTutorialFlag(GMSActivity.this, "7") && isCommingFromRecording) {
                                    tutorialPlainWithEmoji(getTutorialRoot(), getString(R.string.tuto_seven_1),
                                            R.drawable.emoji_congraturation, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showTutorialSeventh();
                                                }
                                            });
                                }
                            }
                            // With the score elements gone, setSongDaoDatas stops rebuilding note
                            // and lyric strings from them.
                            musicScoreElementList = null;
                            setVisibleGMSActivityIcons(View.VISIBLE);

                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .remove(gmsFragment)
                                    .commitAllowingStateLoss();

                            gmsPannel.animate()
                                    .y(trackPannelTopY)
                                    .setDuration(0);
                        }
                    })
                    .y(SCREEN_HEIGHT)
                    .setDuration(300)
                    .start();
        }
    }

    /**
     * Shows eight arrow popups in sequence, each tap opening the next one pointing at another
     * control; the last tap turns off tutorial flag "7" and hides the tutorial layer.
     */
    private void showTutorialSeventh() {

        final ConstraintLayout rootView = getTutorialRoot();
        final TextView keysignatureTextView = (TextView) findViewById(R.id.edit_keysinature);
        final TextView bpmTextView = (TextView) findViewById(R.id.edit_bpm);
        final ImageView genreImageView = (ImageView) findViewById(R.id.genre);
        final ImageView mixerImageView = (ImageView) findViewById(R.id.mixer);
        final ImageView scoreImageView = (ImageView) findViewById(R.id.score);
        final ImageView changeCoverArtImageView = (ImageView) findViewById(R.id.pick_img_icon);
        final ImageView playSongImageView = (ImageView) findViewById(R.id.play_song);
        final ImageView editDoneImageView = (ImageView) findViewById(R.id.edit_done);

        tutorialArrowPopup(rootView, TutorialArrowPosition.BOTTOM, keysignatureTextView.getX(),
                keysignatureTextView.getY(), keysignatureTextView.getWidth(),
                keysignatureTextView.getHeight(), getString(R.string.tuto_seven_2),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tutorialArrowPopup(rootView, TutorialArrowPosition.BOTTOM, bpmTextView.getX(),
                                bpmTextView.getY(), bpmTextView.getWidth(),
                                bpmTextView.getHeight(), getString(R.string.tuto_seven_3),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        tutorialArrowPopup(rootView, TutorialArrowPosition.BOTTOM, genreImageView.getX(),
                                                genreImageView.getY(), genreImageView.getWidth(),
                                                genreImageView.getHeight(), getString(R.string.tuto_seven_4),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tutorialArrowPopup(rootView, TutorialArrowPosition.BOTTOM, mixerImageView.getX(),
                                                                mixerImageView.getY(), mixerImageView.getWidth(),
                                                                mixerImageView.getHeight(), getString(R.string.tuto_seven_5),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        tutorialArrowPopup(rootView, TutorialArrowPosition.BOTTOM, scoreImageView.getX(),
                                                                                scoreImageView.getY(), scoreImageView.getWidth(),
                                                                                scoreImageView.getHeight(), getString(R.string.tuto_seven_6),
                                                                                new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View v) {
                                                                                        tutorialArrowPopup(rootView, TutorialArrowPosition.TOP, changeCoverArtImageView.getX(),
                                                                                                changeCoverArtImageView.getY(), changeCoverArtImageView.getWidth(),
                                                                                                changeCoverArtImageView.getHeight(), getString(R.string.tuto_seven_7),
                                                                                                new View.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(View v) {
                                                                                                        tutorialArrowPopup(rootView, TutorialArrowPosition.BOTTOM, playSongImageView.getX(),
                                                                                                                playSongImageView.getY(), playSongImageView.getWidth(),
                                                                                                                playSongImageView.getHeight(), getString(R.string.tuto_seven_8),
                                                                                                                new View.OnClickListener() {
                                                                                                                    @Override
                                                                                                                    public void onClick(View v) {
                                                                                                                        tutorialArrowPopup(rootView, TutorialArrowPosition.TOP, editDoneImageView.getX(),
                                                                                                                                editDoneImageView.getY(), editDoneImageView.getWidth(),
                                                                                                                                editDoneImageView.getHeight(), getString(R.string.tuto_seven_9),
                                                                                                                                new View.OnClickListener() {
                                                                                                                                    @Override
                                                                                                                                    public void onClick(View v) {
                                                                                                                                        Utils.setOffTutorialFlag(GMSActivity.this, "7");
                                                                                                                                        rootView.setVisibility(View.INVISIBLE);
                                                                                                                                    }
                                                                                                                                }, 2);
                                                                                                                    }
                                                                                                                }, 3);
                                                                                                    }
                                                                                                }, 4);
                                                                                    }
                                                                                }, 4);
                                                                    }
                                                                }, 4);
                                                    }
                                                }, 4);
                                    }
                                }, 4);
                    }
                }, 3);
    }

    /**
     * The cover picker is disabled rather than hidden while a panel is open.
     */
    private void setVisibleGMSActivityIcons(int visibility) {
        findViewById(R.id.pick_img_icon).setEnabled(visibility == View.VISIBLE);
        findViewById(R.id.edit_mysong_title).setVisibility(visibility);
        findViewById(R.id.genre).setVisibility(visibility);
        findViewById(R.id.mixer).setVisibility(visibility);
        findViewById(R.id.score).setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from another screen discards the cached render.
        playWavPath = null;
    }

    /**
     * The genre panel ends at a different guideline than mixer and score, and the panel's tag
     * records which kind is shown.
     */
    private void showGMSPannel(boolean isGenreType) {

        gmsScoreFragment = null;
        gmsMixerFragment = null;
        setVisibleGMSActivityIcons(View.INVISIBLE);

        ConstraintLayout.LayoutParams gmsPannelLayoutParams = (ConstraintLayout.LayoutParams) gmsPannel.getLayoutParams();

        if (isGenreType) {
            gmsPannelLayoutParams.bottomToTop = R.id.gms_pannel_bottom_genre_h_gl;
        } else {
            gmsPannelLayoutParams.bottomToTop = R.id.gms_pannel_bottom_h_gl;
        }

        gmsPannel.setVisibility(View.VISIBLE);
        gmsPannel.setTag(isGenreType);

        Animation animY = AnimationUtils.loadAnimation(this, R.anim.anim_y_in);
        gmsPannel.startAnimation(animY);
    }

    /**
     * Remembers the active genre before the genre panel can change it.
     */
    public void showGenre(View view) {
        Utils.firebaseLogNewEvent("aio_genre");
        previousSelectedGenreEnum = CURRENT_SELECTED_GENRE;
        setGmsTitle(getString(R.string.genre));
        showGMSPannel(true);
        undoImageView.setVisibility(View.INVISIBLE);
        redoImageView.setVisibility(View.INVISIBLE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        gmsFragment = new GMSGenreFragment();
        gmsFragment.setGMSActivity(this);
        fragmentTransaction.replace(R.id.pannel_fragment,
                gmsFragment, "fragment").commitAllowingStateLoss();

    }

    public void showMixer(View view) {
        Utils.firebaseLogNewEvent("aio_mixer");
        setGmsTitle(getString(R.string.mixer));
        showGMSPannel(false);

        doneDividerTextView.setVisibility(View.VISIBLE);
        undoImageView.setVisibility(View.VISIBLE);
        redoImageView.setVisibility(View.VISIBLE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        gmsMixerFragment = new GMSMixerFragment();
        gmsMixerFragment.setGMSActivity(this);
        gmsFragment = gmsMixerFragment;
        fragmentTransaction.replace(R.id.pannel_fragment,
                gmsFragment, "fragment").commitAllowingStateLoss();
    }

    /**
     * Playback stops before the score opens, and the picker wiring follows the fragment creation
     * so gmsScoreFragment is set when the transpose and Done handlers run.
     */
    public void showScore(View view) {
        Utils.firebaseLogNewEvent("aio_score");
        playbackStop();
        setGmsTitle(getString(R.string.score));
        showGMSPannel(false);

        doneDividerTextView.setVisibility(View.VISIBLE);
        undoImageView.setVisibility(View.VISIBLE);
        redoImageView.setVisibility(View.VISIBLE);
        msKeyUpTextView.setVisibility(View.VISIBLE);
        msKeyDownTextView.setVisibility(View.VISIBLE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        gmsScoreFragment = new GMSScoreFragment();
        gmsScoreFragment.setGMSActivity(this);
        gmsFragment = gmsScoreFragment;

        fragmentTransaction.replace(R.id.pannel_fragment,
                gmsFragment, "fragment").commitAllowingStateLoss();

        setMetronomeTransposeSettings();
    }

    private void setTotalPlayTime() {
        setTotalPlayTime(getMidiFile());
        totalPlayTimeTextView.setText(Utils.getPlayTimeStr(songTotalDuration));
    }

    /**
     * A released player throws from isPlaying; the exception is treated as "not playing" and the
     * reference is dropped.
     */
    public boolean isPlayingSong() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = null;
            return false;
        }
    }

    public void managePlayBack() {
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            sfPlayBack();
        } else {
            playBack();
        }
    }

    public void managePlayBackStop() {
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH) {
            sfPlaybackStop();
        } else if (isPlayingSong()) {
            playbackStop();
        }
    }

    public void setSeekbarZero() {
        playSeekbar.setProgress(0);
    }

    public void normalPlayBackToStopForEditing() {
        playbackStop();
        isEditedMusicScore = true;
    }

    public boolean getEditedMusicScore() {
        return isEditedMusicScore;
    }

    public void setEditedMusicScoreFlag(boolean flag) {
        isEditedMusicScore = flag;
    }

    /**
     * Encodes each note with a positive duration as (duration / 30) << 8 | pitch in hex with a
     * "0x" prefix, concatenated without separators. Duration 480 and pitch 60 give 16 << 8 = 4096,
     * plus 60 = 4156, written as "0x103c".
     */
    private String getPdhexString() {
        StringBuilder sb = new StringBuilder();
        if (pitches != null && durations != null) {
            for (int i = 0; i < pitches.length && i < durations.length; i++) {
                if (durations[i] > 0) {
                    int pitchSum = (durations[i] / 30 << 8) | pitches[i];
                    sb.append("0x" + Integer.toHexString(pitchSum));
                }
            }
        }
        return sb.toString();
    }

    /**
     * When score elements exist, the note and lyric strings are rebuilt from them; then tempo,
     * key, clef, time signature, genre, track info, chords, alternative number and play time are
     * copied from the activity into the given SongDao.
     */
    public void setSongDaoDatas(SongDao songDao) {

        if (musicScoreElementList != null) {
            StringBuilder pndalString = new StringBuilder();
            StringBuilder lyricsString = new StringBuilder();
            boolean isExistLyrics = false;
            int elementSize = musicScoreElementList.size();
            List<String> lyricsList = new ArrayList<>();
            MusicalDrawUIElementABS musicalDrawUIElement;
            for (int i = 0; i < elementSize; i++) {
                musicalDrawUIElement = musicScoreElementList.get(i);
                PitchAndDuration pitchAndDurationAnnexLyrics = musicalDrawUIElement.getPitchAndDurationAnnexLyrics();
                if (pitchAndDurationAnnexLyrics != null) {

                    String savPNDAL;
                    int annexValue = musicalDrawUIElement.getPitchAndDurationAnnexLyrics().getAnnex();
                    // The annex is zeroed only while the save string is produced and restored
                    // after it, so saved strings carry annex 0.
                    musicalDrawUIElement.getPitchAndDurationAnnexLyrics().setAnnex(0);

                    if (songDao.getPdVer() == 2) {
                        savPNDAL = musicalDrawUIElement.getPNDALStringToSaveDB();
                    } else {
                        savPNDAL = musicalDrawUIElement.getPNDALStringToSaveDB();
                    }

                    if (savPNDAL != null) {
                        pndalString.append(savPNDAL);

                        String lyricsStr = musicalDrawUIElement.getLyricsToSaveDB();
                        // Lyrics are saved only if at least one element's saved lyric text lacks
                        // the marker character; otherwise the lyric string stays empty.
                        if (lyricsStr != null && !lyricsStr.contains("\u00a7")) {
                            isExistLyrics = true;
                        }

                        lyricsString.append(lyricsStr);

                        lyricsList.add(musicalDrawUIElement.getLyrics());
                    }

                    musicalDrawUIElement.getPitchAndDurationAnnexLyrics().setAnnex(annexValue);
                }
            }

            if (!isExistLyrics) {
                lyricsString = new StringBuilder();
            } else {
                lyrics = new String[pitches.length];
                int iter = 0;
                for (String lyricsStr : lyricsList) {
                    lyrics[iter] = lyricsStr;
                    iter++;
                }
            }

            songDao.setLyricString(lyricsString.toString());
            songDao.setpNdNannexString(pndalString.toString());
        }

        songDao.setPdVer(currentSongDao.getPdVer());
        songDao.setTsUpper(tsUpper);
        songDao.setTsLower(tsLower);
        songDao.setTrackInfoMap(trackInfoOfGenreMap.get(CURRENT_SELECTED_GENRE));
        songDao.setGenreCode(CURRENT_SELECTED_GENRE.getGenreIndex());
        songDao.setKeySignature(keysignatureValue);
        songDao.setClefValue(currentClefType.getClefIntValue());
        songDao.setBpm(genreBpmMap.get(CURRENT_SELECTED_GENRE));

        // Chord ids are written as concatenated hex, so ids 0x35 and 0x40 give "0x350x40".
        String chordStr = "";
        if (getCurrentChordIdsByGenre() != null) {
            int[] chordIdArr = getCurrentChordIdsByGenre();
            songDao.setGetChordIds(chordIdArr);
            for (int i = 0; i < chordIdArr.length; i++) {
                chordStr += ("0x" + Integer.toHexString(chordIdArr[i]));
            }
        } else {
            songDao.setGetChordIds(null);
        }

        songDao.setChordString(chordStr);
        songDao.setAlternativeNumber(extractingAlternativeNum);
        songDao.setPlayTime(Utils.getPlayTime(songTotalDuration));
    }

    /**
     * Empties the mixer history and puts its index back to the starting value 1.
     */
    public void clearUndoRedoMixer() {
        mixerUndoRedoList.clear();
        mixerUndoRedoIndex = 1;
    }

    public void redo(View view) {
        gmsFragment.redo();
    }

    public void undo(View view) {
        gmsFragment.undo();
    }

    /**
     * 0 shows the end-of-editing tutorial or an interstitial and leaves, 1 confirms and refreshes
     * the baseline snapshot, 2 finishes at once, and 3 confirms and refreshes only while the genre
     * panel is open.
     */
    @Override
    public void updateSongCallBack(int saveValue) {

        if (saveValue == 0) {
            showInterstitialAd();
        } else if (saveValue == 1) {
            Toast.makeText(GMSActivity.this, getString(R.string.musicscore_saved), Toast.LENGTH_SHORT).show();
            firstSongDao = (SongDao) deepClone(currentSongDao);
        } else if (saveValue == 2) {
            finish();
        } else if (saveValue == 3) {
            if (gmsFragment != null && gmsFragment instanceof GMSGenreFragment) {
                Toast.makeText(this, getString(R.string.musicscore_saved), Toast.LENGTH_SHORT).show();
                firstSongDao = (SongDao) deepClone(currentSongDao);
            }
        }
    }

    /**
     * Logs each track's solo or mute state (0, 1, 2 logged as n, m, s) and its 1-based instrument
     * order, writes the editing state into the SongDao, saves it and handles the save mode. Track
     * keys are read as 0 up to the map size minus one.
     */
    public void saveMusicScore(final int saveValue) {

        Utils.firebaseNewLogEvent("aio_save", CURRENT_SELECTED_GENRE.toString().toLowerCase());

        Map<Integer, TrackInfo> trackInfoMapForFirebase = trackInfoOfGenreMap.get(CURRENT_SELECTED_GENRE);
        if (trackInfoMapForFirebase != null) {
            for (int i = 0; i < trackInfoMapForFirebase.size(); i++) {
                TrackInfo info = trackInfoMapForFirebase.get(i);
                String soloMuteVal = "n";
                switch (info.getSoloStatus()) {
                    case 0:
                        soloMuteVal = "n";
                        break;
                    case 1:
                        soloMuteVal = "m";
                        break;
                    case 2:
                        soloMuteVal = "s";
                        break;
                }
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "save_inst" + i, soloMuteVal);
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "save_inst" + i, info.getInstrumentNumberOrder() + 1 + "");
            }
        }
        setSongDaoDatas(currentSongDao);

        AlbumManager.updateSong(currentSongDao.getAid(), currentSongDao, GMSActivity.this);
        updateSongCallBack(saveValue);
    }

    /**
     * Replaces the tutorial layer's contents with the closing screen; its button finishes the
     * activity.
     */
    private void showTutoSeventhLastCongView() {
        final ConstraintLayout rootView = getTutorialRoot();
        rootView.setVisibility(View.VISIBLE);
        rootView.removeAllViews();
        rootView.setClickable(true);

        View congView = getLayoutInflater().inflate(R.layout.tutorial_seventh_cong_save_layout, null);

        final TextView tutoBackTextView = (TextView) congView.findViewById(R.id.back_last_tuto);
        tutoBackTextView.setWidth(SCREEN_WIDTH);
        tutoBackTextView.setHeight(SCREEN_HEIGHT);
        setTextViewHeightMargin(congView, R.id.cong_area, 1455);
        setTextViewWidthMargin(congView, R.id.cong_area, 1204);

        setTextViewHeightMargin(congView, R.id.cong_area, 1455);

        setTextViewHeightMargin(congView, R.id.cong_img_bottom_margin, 120);

        setResizeText(congView, R.id.tuto_settings_again, 50f);
        setTextViewHeightMargin(congView, R.id.tuto_settings_again_bottom_margin, 224);
        setResizeText(congView, R.id.yes, 84f);
        setTextViewWidthMargin(congView, R.id.yes, 785);
        setTextViewHeightMargin(congView, R.id.yes, 200);

        TextView yesTextView = (TextView) congView.findViewById(R.id.yes);
        yesTextView.setBackground(getRadiusDrawableByNote5(100, "#ed0080"));
        yesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rootView.addView(congView);
        rootView.setOnClickListener(null);
    }

    /**
     * Covers the screen with a black layer, confirms the save, and either shows the interstitial
     * after 500 ms through message 0 or finishes directly.
     */
    private void showInterstitialAd() {
        if (isAvailableToShowTutoSeventhLast) {
            showTutoSeventhLastCongView();
        } else {
            LinearLayout blackScreen = (LinearLayout) findViewById(R.id.ad_full_black_screen);
            blackScreen.setVisibility(View.VISIBLE);
            Toast.makeText(GMSActivity.this, getString(R.string.musicscore_saved), Toast.LENGTH_SHORT).show();
            if (mInterstitialAd != null && mInterstitialAd.isLoaded() && showInterstitialAdHandler != null) {
                showInterstitialAdHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                finish();
            }
        }
    }

    /**
     * Copies the cover into the album folder and stores that path in the song. For uid 12345, aid
     * 7 and sid 3 the file is albumPath + "000012/12345/12345_7_3.jpg", since uid / 1000 is 12
     * padded to six digits.
     */
    private void uploadSongCoverArt() {

        int uid = currentSongDao.getUid();
        int aid = currentSongDao.getAid();
        int sid = currentSongDao.getSid();

        String albumDir = albumPath + String.format("%06d/%d/", uid / 1000, uid);

        try {
            File f = new File(albumDir);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String photonotePath = albumPath + String.format("%06d/%d/%d_%d_%d", uid / 1000, uid,
                uid, aid, sid) + ".jpg";
        File pictureFile = new File(photonotePath);

        try {
            Utils.copyFile(new File(currentCoverArtPath), pictureFile);
            currentSongDao.setSongImagePath(photonotePath);
            AlbumManager.updateSong(currentSongDao.getAid(), currentSongDao, GMSActivity.this);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isAlreadyBoughtPremiumGenre(GenreEnum genreEnum) {
        return BuyItemManager.getBuyItem(genreEnum.getPurchaseGnereName()) != null;
    }

    /**
     * An unpurchased premium genre leads to the reward or upgrade popup with mode 2 (finish after
     * saving); otherwise the save dialog opens with mode 0.
     */
    public void save(View view) {

        if (!isAlreadyBoughtPremiumGenre(CURRENT_SELECTED_GENRE)
                && isPremimumGenre(CURRENT_SELECTED_GENRE)) {
            rewardOrUpgardeDialog(2);
        } else {
            showSaveWithTitlePopup(0);
        }
    }

    /**
     * Asks for a title of at least two characters, then saves with the given mode. mInterstitialAd
     * is set to null first, so the mode-0 path in showInterstitialAd finishes without an ad.
     */
    private void showSaveWithTitlePopup(final int saveValue) {
        final View saveWithTitleView = getLayoutInflater().inflate(R.layout.save_with_title_popup, null);
        final EditText saveTatleEditText = (EditText) saveWithTitleView.findViewById(R.id.title_edittext);

        saveTatleEditText.setText(currentSongDao.getSongName());
        saveTatleEditText.setSelection(saveTatleEditText.getText().toString().length());
        final Dialog saveWithTitleDialog = new Dialog(this, R.style.NewDialog);
        saveWithTitleDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        saveWithTitleDialog.setCancelable(false);
        saveWithTitleDialog.setContentView(saveWithTitleView);

        WindowManager.LayoutParams params = saveWithTitleDialog.getWindow().getAttributes();
        params.width = (int) getPxSizeByWidth(1120);
        params.height = (int) getPxSizeByHeight(740);
        saveWithTitleDialog.getWindow().setAttributes(params);

        setResizeText(saveWithTitleView, R.id.save, 55f);

        setResizeText(saveWithTitleView, R.id.save_change_desc, 45f);
        setResizeText(saveWithTitleView, R.id.title_edittext, 45f);

        setResizeText(saveWithTitleView, R.id.cancel_text, 45f);
        setResizeText(saveWithTitleView, R.id.ok_text, 45f);

        ((LinearLayout) saveWithTitleView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWithTitleDialog.dismiss();
            }
        });

        ((LinearLayout) saveWithTitleView.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = saveTatleEditText.getText().toString();

                if ("".equals(title) || title.length() < 2) {
                    Toast.makeText(GMSActivity.this, getString(R.string.at_least_2_letter),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mInterstitialAd = null;
                    currentSongDao.setSongName(title);
                    saveMusicScore(saveValue);
                    saveWithTitleDialog.dismiss();
                }
            }
        });

        saveWithTitleDialog.show();
    }

    /**
     * Writes the editing state, shuts down a playing synth and compares the song with the baseline
     * snapshot; an unchanged song saves only a changed title and leaves, while a changed one asks
     * before leaving without saving.
     */
    public void exit(View view) {

        setSongDaoDatas(currentSongDao);

        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying()) {
            sfPlayWithSoftSynth.stop();
            try {
                sfPlayWithSoftSynth.synthClose();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            sfPlayWithSoftSynth = null;
        }

        if (isDisabledAdsInUserSettings()) {
            isAvailableToShowAd = false;
        }

        // A missing snapshot or SongDao counts as unchanged, but isEditedMusicScore alone still
        // forces the confirmation.
        if ((currentSongDao == null
                || firstSongDao == null
                || currentSongDao.isEqualsSongDao(firstSongDao))
                && !isEditedMusicScore) {

            Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "aio_exit");

            if (firstSongName != null && !firstSongName.equals(currentSongDao.getSongName())) {
                AlbumManager.updateSong(currentSongDao.getAid(), currentSongDao, this);
            }
            // The ad appears 500 ms later through message 0; without a loaded ad or its handler
            // the activity finishes at once.
            if (isAvailableToShowAd && mInterstitialAd != null && mInterstitialAd.isLoaded() && showInterstitialAdHandler != null) {
                showInterstitialAdHandler.sendEmptyMessageDelayed(0, 500);
            } else {
                finish();
            }
        } else {
            DialogRunIf dialogRunIf = new DialogRunIf() {
                @Override
                public void runMethod() {
                    Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "aio_exit_exit");

                    if (isAvailableToShowAd && mInterstitialAd != null && mInterstitialAd.isLoaded() && showInterstitialAdHandler != null) {
                        showInterstitialAdHandler.sendEmptyMessageDelayed(0, 500);
                    } else {
                        finish();
                    }
                }
            };

            Utils.getDialogWithOkCancel(this, getString(R.string.exit),
                    getString(R.string.without_save), getString(R.string.exit),
                    getString(R.string.cancel), dialogRunIf);
        }
    }

    /**
     * Hides whichever settings popup is visible together with its shared arrow and backdrop.
     */
    public void setInvisibleMetronomeKeySettingsPopup() {
        if (keySettingsView != null && keySettingsView.isShown()) {
            topDialogArrow.setVisibility(View.INVISIBLE);
            keySettingsView.setVisibility(View.INVISIBLE);
            keySettingsBackView.setVisibility(View.INVISIBLE);
        }

        if (metronomeView != null && metronomeView.isShown()) {
            topDialogArrow.setVisibility(View.INVISIBLE);
            metronomeView.setVisibility(View.INVISIBLE);
            metronomeBackView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lets the user drag the panel by its header: it follows the finger within its resting span,
     * and on release snaps back if the header is at or above 35 percent of the screen height and
     * closes otherwise. On a 2000-pixel screen the threshold is 700.
     */
    private void setGmsPannelTouch() {

        gmsPannel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Captured only on the first layout, so the panel's own animations do not change
                // the recorded resting span.
                if (!isUpdatedTrackPannel) {
                    trackPannelTopY = gmsPannel.getY();
                    trackPannelBottomY = trackPannelTopY + gmsPannel.getHeight();
                    isUpdatedTrackPannel = true;
                }
            }
        });

        final int trackPannelMoveEndPoint = (int) (SCREEN_HEIGHT * 0.35f);

        closeGmsPannelView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // dY follows the header and trackPannelDy follows the panel, so each can
                        // be derived from the finger's raw Y during the drag.
                        dY = v.getY() - event.getRawY();
                        trackPannelDy = gmsPannel.getY() - event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float nextY = event.getRawY() + dY;

                        // Outside the span the panel either snaps to its top, when above the
                        // threshold, or stays where it is.
                        if (nextY < trackPannelTopY || nextY > trackPannelBottomY) {
                            if (nextY <= trackPannelMoveEndPoint) {
                                gmsPannel.animate()
                                        .y(trackPannelTopY)
                                        .setDuration(0)
                                        .start();
                            } else {
                                return true;
                            }
                        } else {
                            gmsPannel.animate()
                                    .y(event.getRawY() + trackPannelDy)
                                    .setDuration(0)
                                    .start();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (event.getRawY() + dY <= trackPannelMoveEndPoint) {
                            gmsPannel.animate()
                                    .y(trackPannelTopY)
                                    .setDuration(300)
                                    .start();
                        } else {
                            closeGmsPannel(null);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

    }

    /**
     * Back is handled in order: ignored while the tutorial shows; during the base sound font
     * download it offers to cancel; it closes the reward popup, the panel or the cover popup;
     * otherwise it exits, first asking when a genre download is unfinished.
     */
    @Override
    public void onBackPressed() {

        ConstraintLayout tutorialRootLayout = getTutorialRoot();
        if (tutorialRootLayout != null && tutorialRootLayout.isShown()) {
            // back is ignored while the tutorial is shown
        } else if (baseSf2DownMain != null && baseSf2DownMain.isShown()) {

            // Back is swallowed while the download overlay is visible, and the dialog appears only
            // while the request is still running.
            if (baseSf2DownRequestHandle != null && !baseSf2DownRequestHandle.isCancelled()) {
                DialogRunIf runIf = new DialogRunIf() {
                    @Override
                    public void runMethod() {
                        baseSf2DownMain.setVisibility(View.INVISIBLE);
                        baseSf2DownRequestHandle.cancel(true);
                    }
                };

                Utils.getDialogWithOkCancel(this,
                        getString(R.string.notification),
                        getString(R.string.downloading_now),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        runIf);

            }
            return;
        } else if (popupRewardView != null && popupRewardView.isShown()) {
            popupRewardView.setVisibility(View.INVISIBLE);
        } else if (gmsPannel.isShown()) {
            closeGmsPannelImageView.callOnClick();
        } else if (popupView != null && popupView.isShown()) {
            popupView.setVisibility(View.INVISIBLE);
        } else {

            if (genreSf2DownSizeInfoMap != null) {
                for (Map.Entry<GenreEnum, Sf2DownSizeInfo> stringSf2DownSizeInfoEntry : genreSf2DownSizeInfoMap.entrySet()) {

                    final Sf2DownSizeInfo sf2DownSizeInfo = stringSf2DownSizeInfoEntry.getValue();

                    // An unfinished genre download makes back ask first; the exit runs from the
                    // dialog.
                    if (sf2DownSizeInfo != null && sf2DownSizeInfo.requestHandle != null && sf2DownSizeInfo.downloadDone == 0) {

                        DialogRunIf runIf = new DialogRunIf() {
                            @Override
                            public void runMethod() {
                                exit(null);
                            }
                        };

                        Utils.getDialogWithOkCancel(this, getString(R.string.notification),
                                getString(R.string.downloading_now), getString(R.string.ok), getString(R.string.cancel), runIf);
                        return;
                    }
                }
                exit(null);
            } else {
                exit(null);
            }
        }
    }

    /**
     * Cancels every running genre download and the base sound font download.
     */
    private void cancelDownloadSf2() {
        if (genreSf2DownSizeInfoMap != null && genreSf2DownSizeInfoMap.entrySet() != null) {
            for (Map.Entry<GenreEnum, Sf2DownSizeInfo> genreEnumSf2DownSizeInfoEntry : genreSf2DownSizeInfoMap.entrySet()) {

                Sf2DownSizeInfo sf2DownSizeInfo = genreEnumSf2DownSizeInfoEntry.getValue();

                if (sf2DownSizeInfo.requestHandle != null && !sf2DownSizeInfo.requestHandle.isCancelled()) {
                    sf2DownSizeInfo.requestHandle.cancel(true);
                    Log.d("sf2down-c", "cancel download " + genreEnumSf2DownSizeInfoEntry.getKey());
                }
            }
        }

        if (baseSf2DownRequestHandle != null && !baseSf2DownRequestHandle.isCancelled()) {
            baseSf2DownRequestHandle.cancel(true);
        }
    }

    /**
     * Closes the synth, releases the sound pool, cancels downloads, releases the player and cached
     * WAV, and destroys the rewarded ad before super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        if (sfPlayWithSoftSynth != null) {
            sfPlayWithSoftSynth.stop();
            try {
                sfPlayWithSoftSynth.synthClose();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        sfPlayWithSoftSynth = null;

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        cancelDownloadSf2();
        releaseMediaPlayer();
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(this);
        }

        super.onDestroy();
    }

    /**
     * The synth is closed and dropped on every pause and rebuilt on the next play. Tutorial, score
     * panel and playback are closed inside the try, which also calls super.onPause; if any of it
     * throws, the activity finishes.
     */
    @Override
    protected void onPause() {

        if (sfPlayWithSoftSynth != null) {
            sfPlayWithSoftSynth.stop();
            sfPlayWithSoftSynth.synthClose();
        }
        sfPlayWithSoftSynth = null;

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(this);
        }

        try {
            getTutorialRoot().setVisibility(View.INVISIBLE);
            closeScorePannel();
            playbackStop();
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                finish();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * This two-argument overload saves nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // nothing is saved
    }

    public SFPlayWithSoftSynth getSfPlayWithSoftSynth() {
        return sfPlayWithSoftSynth;
    }

    public void setCurrentChordIdsToGenre(int[] currentChordIdsArr) {
        genreChordsMap.put(CURRENT_SELECTED_GENRE, currentChordIdsArr);
    }

    public int[] getCurrentChordIdsByGenre() {
        return genreChordsMap.get(CURRENT_SELECTED_GENRE);
    }

    /**
     * Advances the current genre's alternative number by one, wrapping at 10000 (9999 becomes 0),
     * stores it and empties the genre's chords so they are produced again with the new number.
     */
    public void initChordsIdByChangedGenre() {
        extractingAlternativeNum = genreAlternativeNumMap.get(CURRENT_SELECTED_GENRE);
        extractingAlternativeNum++;
        extractingAlternativeNum = extractingAlternativeNum < 0 ? 0 : extractingAlternativeNum;
        extractingAlternativeNum = extractingAlternativeNum % 10000;

        genreAlternativeNumMap.put(CURRENT_SELECTED_GENRE, extractingAlternativeNum);

        setCurrentChordIdsToGenre(new int[]{});
    }

    interface ChangeInstrumentMore {
        void changeInstMore(String instMusicName, int source);
    }

    /**
     * Builds a new instrument popup each time, with one numbered row per entry of
     * instruments_name; tapping a row previews its sound, highlights it and reports its name and
     * index through the callback.
     */
    public void getMoreInstrumentSelectionView(final ChangeInstrumentMore changeInstMoreIf, String currentInstName) {

        if (moreInstrumentView != null) {
            mainView.removeView(moreInstrumentView);
        }

        final LayoutInflater inflater = (LayoutInflater) this.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        moreInstrumentView = inflater.inflate(R.layout.more_instrument_popup_view, null);
        moreInstrumentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        moreInstrumentView.setLayoutParams(new ConstraintLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT));

        ((ImageView) moreInstrumentView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreInstrumentView.setVisibility(View.INVISIBLE);
            }
        });

        ConstraintLayout exportPannelView = (ConstraintLayout) moreInstrumentView.findViewById(R.id.export_pannel);
        exportPannelView.setBackground(getRadiusDrawableByNote5(60, "#ffffff"));

        float rewardPopupHeaderRadius = getPxSizeByHeight(60);

        TextView titleTextView = (TextView) moreInstrumentView.findViewById(R.id.title_text);
        setTextViewWidthMargin(moreInstrumentView, R.id.title_text, 1120);
        setTextViewHeightMargin(moreInstrumentView, R.id.title_text, 186);
        setResizeText(moreInstrumentView, R.id.title_text, 55f);

        titleTextView.setText(currentInstName);
        titleTextView.setBackground(getRadiusDrawableByNote5(getResources().getColor(R.color.instrument_1),
                new float[]{rewardPopupHeaderRadius, rewardPopupHeaderRadius, rewardPopupHeaderRadius, rewardPopupHeaderRadius, 0f, 0f, 0f, 0f}));

        setTextViewWidthMargin(moreInstrumentView, R.id.right_margin, 60);
        setTextViewHeightMargin(moreInstrumentView, R.id.close_text_height, 105);

        int menuPannelHeight = (int) getPxSizeByHeight(186);

        LinearLayout menuPannel = (LinearLayout) moreInstrumentView.findViewById(R.id.menu_pannel);
        menuPannel.removeAllViews();

        String[] instMusicName = getResources().getStringArray(R.array.instruments_name);

        for (int i = 0; i < instMusicName.length; i++) {
            final View inflate = inflater.inflate(R.layout.inst_all_item, null);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuPannelHeight);
            inflate.setLayoutParams(layoutParam);

            if (i == 0) {
                inflate.findViewById(R.id.menu_divider).setVisibility(View.INVISIBLE);
            }

            setTextViewWidthMargin(inflate, R.id.left_margin, 93);
            final TextView menuDescription = (TextView) inflate.findViewById(R.id.menu_title);
            setResizeText(inflate, R.id.menu_title, 45f);

            String currentInstMusicName = instMusicName[i];
            menuDescription.setText((i + 1) + ". " + currentInstMusicName);
            menuPannel.addView(inflate);

            // The row index is kept as a string tag and parsed back in the click handler.
            inflate.setTag(i + "");
            final int selectedSoundRaw = i;
            final String selectedInstName = currentInstMusicName;

            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    instSoundPlay(selectedSoundRaw);

                    if (previousSelectedMoreInstTextView != null) {
                        previousSelectedMoreInstTextView.setTextColor(getResources().getColor(R.color.black));
                    }

                    int soundNum = Integer.parseInt((String) inflate.getTag());
                    changeInstMoreIf.changeInstMore(selectedInstName, soundNum);
                    menuDescription.setTextColor(getResources().getColor(R.color.instrument_1));
                    previousSelectedMoreInstTextView = menuDescription;
                }
            });
        }

        mainView.addView(moreInstrumentView);
    }

    /**
     * 128 preview sounds indexed by instrument position, so instSoundPlay accepts positions 0 to
     * 127.
     */
    private int[] soundRawArrays = new int[]{
            R.raw.in_00000, R.raw.in_00001, R.raw.in_00002, R.raw.in_00003, R.raw.in_00004,
            R.raw.in_00005, R.raw.in_00006, R.raw.in_00007, R.raw.in_00008, R.raw.in_00009,
            R.raw.in_00010, R.raw.in_00011, R.raw.in_00012, R.raw.in_00013, R.raw.in_00014,
            R.raw.in_00015, R.raw.in_00016, R.raw.in_00017, R.raw.in_00018, R.raw.in_00019,
            R.raw.in_00020, R.raw.in_00021, R.raw.in_00022, R.raw.in_00023, R.raw.in_00024,
            R.raw.in_00025, R.raw.in_00026, R.raw.in_00027, R.raw.in_00028, R.raw.in_00029,
            R.raw.in_00030, R.raw.in_00031, R.raw.in_00032, R.raw.in_00033, R.raw.in_00034,
            R.raw.in_00035, R.raw.in_00036, R.raw.in_00037, R.raw.in_00038, R.raw.in_00039,
            R.raw.in_00040, R.raw.in_00041, R.raw.in_00042, R.raw.in_00043, R.raw.in_00044,
            R.raw.in_00045, R.raw.in_00046, R.raw.in_00047, R.raw.in_00048, R.raw.in_00049,
            R.raw.in_00050, R.raw.in_00051, R.raw.in_00052, R.raw.in_00053, R.raw.in_00054,
            R.raw.in_00055, R.raw.in_00056, R.raw.in_00057, R.raw.in_00058, R.raw.in_00059,
            R.raw.in_00060, R.raw.in_00061, R.raw.in_00062, R.raw.in_00063, R.raw.in_00064,
            R.raw.in_00065, R.raw.in_00066, R.raw.in_00067, R.raw.in_00068, R.raw.in_00069,
            R.raw.in_00070, R.raw.in_00071, R.raw.in_00072, R.raw.in_00073, R.raw.in_00074,
            R.raw.in_00075, R.raw.in_00076, R.raw.in_00077, R.raw.in_00078, R.raw.in_00079,
            R.raw.in_00080, R.raw.in_00081, R.raw.in_00082, R.raw.in_00083, R.raw.in_00084,
            R.raw.in_00085, R.raw.in_00086, R.raw.in_00087, R.raw.in_00088, R.raw.in_00089,
            R.raw.in_00090, R.raw.in_00091, R.raw.in_00092, R.raw.in_00093, R.raw.in_00094,
            R.raw.in_00095, R.raw.in_00096, R.raw.in_00097, R.raw.in_00098, R.raw.in_00099,
            R.raw.in_00100, R.raw.in_00101, R.raw.in_00102, R.raw.in_00103, R.raw.in_00104,
            R.raw.in_00105, R.raw.in_00106, R.raw.in_00107, R.raw.in_00108, R.raw.in_00109,
            R.raw.in_00110, R.raw.in_00111, R.raw.in_00112, R.raw.in_00113, R.raw.in_00114,
            R.raw.in_00115, R.raw.in_00116, R.raw.in_00117, R.raw.in_00118, R.raw.in_00119,
            R.raw.in_00120, R.raw.in_00121, R.raw.in_00122, R.raw.in_00123, R.raw.in_00124,
            R.raw.in_00125, R.raw.in_00126, R.raw.in_00127};

    /**
     * Previews an instrument for non-premium genres only and not while the synth plays; loading
     * the sample triggers playback in the load-complete listener.
     */
    public void instSoundPlay(int position) {

        if (!isPremimumGenre(CURRENT_SELECTED_GENRE)) {
            if (isPlayingSongForSynth()) {
                return;
            }
            soundID = soundPool.load(this, soundRawArrays[position], 1);
        }
    }

    /**
     * Hides the download overlay; a playing synth is first stopped and closed through
     * sfPlaycontinually, and the instance is dropped.
     */
    public void hideDownBaseSf2Progress() {
        if (SFPlayWithSoftSynth.IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH && sfPlayWithSoftSynth != null && sfPlayWithSoftSynth.isSynthPlaying()) {
            sfPlaycontinually(new SFPlayingIf() {
                @Override
                public void action() {
                    sfPlaybackStop();
                    try {
                        sfPlayWithSoftSynth.synthClose();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    sfPlayWithSoftSynth = null;
                    baseSf2DownMain.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            baseSf2DownMain.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Offers a download when the base sound font exists but is smaller than 40,300,000 bytes, and
     * returns true once the dialog is shown; a missing file returns false without a dialog.
     */
    public boolean downBaseSf2Progress() {
        final String muc_dir_sf2 = getFilesDir().getPath() + "/ssf2/HumOn.sf2";
        File baseSf2File = new File(muc_dir_sf2);

        if (baseSf2File.exists() && baseSf2File.length() < 40300000) {

            DialogRunIf runIf = new DialogRunIf() {
                @Override
                public void runMethod() {
                    Utils.firebaseLogNewEvent("mx_inst_dl");
                    baseSf2DownMain.setVisibility(View.VISIBLE);
                    baseSf2DownRequestHandle = UserClient.downBaseSf2("HumOn.sf2", muc_dir_sf2, GMSActivity.this);
                }
            };

            DialogRunIf cancelRunIf = new DialogRunIf() {
                @Override
                public void runMethod() {
                    Utils.firebaseLogNewEvent("mx_inst_cncl");
                }
            };

            Utils.firebaseLogNewEvent("mx_inst_more");

            Utils.getDialogWithOkCancel(this, getString(R.string.download_soundfont),
                    String.format(getString(R.string.download_soundfont_desc), "40Mb"),
                    getString(R.string.download), getString(R.string.cancel), runIf, cancelRunIf);

            return true;
        }

        return false;
    }

    /**
     * Shows download progress as a whole percentage: 10,000,000 of 40,000,000 bytes shows "25%".
     */
    public void setDownloadBaseSf2Progress(long progress, long totalSize) {
        baseSf2DownProgressTextView.setText((long) (((double) progress / (double) totalSize) * 100) + "%");
    }
}
