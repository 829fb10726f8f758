/*
 * Hosts the score screen for one saved recording. It loads the stored score by the database id in
 * the launching intent, embeds a MusicScoreFragment to draw and play it, and lets the user switch
 * accompaniment genre, adjust per-instrument volume and MIDI instrument, edit notes, and export
 * audio or a cover image. Per-genre volume and instrument choices are cached in
 * UserEditedVolumeAndInstrumentSettings objects keyed by genre, with null standing for plain
 * melody mode. The live fields melodyVolume, melodyHummingInstrumentMidiNumber and the two
 * instrument maps are copied from the cached entry whenever the genre changes. Any edit sets
 * isEditedMusicscore, and leaving the screen then writes the score back to its database row.
 */
package com.fensavio.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.accompaniment.Genre;
import com.fensavio.db.DBManager;
import com.fensavio.db.GenreInstrumentInfoDAO;
import com.fensavio.fragment.LinearLayoutForEditPannel;
import com.fensavio.fragment.MusicScoreFragment;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.savefile.SaveScoreEditedInformationByUser;
import com.fensavio.musicscore.savefile.SaveScoreInfomation;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditMusicScoreMainActivity extends MainFragmentActivity {
    private RelativeLayout bottomPannel, relativeLayoutEditPannel;
    private LinearLayout popupDim1, popupDim2;
    private ImageView popupPicker;
    private ConstraintLayout popupMastringPannel, popupEditNotes;
    private Button mastring, play, stop, editNotes, mastringDefault;
    private Button melody, newage, holiday, rnb, ballad, piano, rock, orchestra, classical;
    private View genreLeftArrow, genreRightArrow;
    private TextView editDone, editCancel, textViewExportFile;
    /**
     * Static so code outside the activity can reach the single fragment instance; it is replaced
     * on every onCreate, so a reference held across activity instances points at the newest one.
     */
    public static MusicScoreFragment musicScoreFragment;
    /**
     * Snapshot taken when note editing starts (deep-cloned so later edits to the fragment's list
     * cannot alter it); the cancel handler pushes these values back into the fragment.
     */
    private List<BasicMusicScoreElementIF> previousBasicMusicScoreElementIFList;
    private int previousPitchChordValue, previousEditedBPM;
    private String[] previousExtractedChords = null, previousOriginalExtractedChordsByCKey = null;
    private String scoreFileName, titleOfSong;
    private int savedMusicScoreBpm, editedBpm;
    private long databaseSaveScoreInfoId;
    private AlertDialog alertDialogToOverwriteFile, alertDialogToSave, alertDialogToEditTitle;
    /**
     * Alternative index stored with the score; it is incremented each time the already selected
     * genre is chosen again, so reselecting a genre asks for another variant instead of doing
     * nothing.
     */
    private int extractingAlternativeNum = 0;
    private boolean isResizedViewsInLayoutBottom = false, isFavoriteSong, isEditMelodyModeThisMusicScore = false,
            isEditChordAndToneModeThisMusicScore = false;
    private List<Spinner> instrumentSplinnerList;
    private List<SeekBar> volumeSeekbarList;
    /**
     * Id of the last volume seekbar added to the mastering panel; each new row is anchored below
     * it, and it is reset to null before the panel is rebuilt so the first row anchors to the
     * parent top.
     */
    private Integer previousMastringSeekbarId;
    private Typeface typeface;
    private int mastringInSeekbarWidth, mastringInSeekbarHeight,
            mastringInSeekbarPaddingTopBottom, mastringInSeekbarPaddingRight,
            mastringInSpinnerHeight;
    private float mastringInTextSize;
    /**
     * originalSavedGenre keeps the genre loaded from the database, while currentSelectedGenre
     * follows the user's choice; null in either means melody-only mode without accompaniment.
     */
    private Genre originalSavedGenre, currentSelectedGenre;
    private List<ViewGroup> editPannelViewGroupList = new ArrayList<>();
    private ViewGroup currentShowPannel;
    /**
     * isSeekbarDisabled is returned from the play seekbar's touch listener, so true makes the
     * listener consume touches and the bar ignores dragging; isEditedMusicscore decides whether
     * leaving the screen saves anything.
     */
    private boolean isSeekbarDisabled = false, isEditedMusicscore = false, isPlayingSound;
    private SeekBar seekBarPlayBar;
    /**
     * Step added to the play seekbar by setMatchSeekbarPlayBar; it is 0 right after a reset so the
     * first advance keeps the bar at its current position, then 1 for each later call.
     */
    private int playingProgressPlayBarValue = 0;
    private Handler handlerForPlayButtons;
    /**
     * In a genre mode the value is stored per genre in genreEditedBpmMap so each genre keeps its
     * own tempo; in melody mode (null genre) it replaces savedMusicScoreBpm, the tempo used for
     * the melody-only score.
     */
    public void setCurrentGenreEditedBpm(int value) {
        if (currentSelectedGenre != null) {
            genreEditedBpmMap.put(currentSelectedGenre, value);
        } else {
            savedMusicScoreBpm = value;
        }
    }
    /**
     * Melody defaults are MIDI instrument 0 and volume 101; melody-mode and the mastering default
     * button use the same pair when no stored value applies.
     */
    private int melodyHummingInstrumentMidiNumber = 0, melodyVolume = 101;
    private Map<EnumAcompanimentInstrument, Float> instrumentVolumeRateMap;
    private Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiInstrumentNumberMap;
    /**
     * Tempo the user set for each genre; setGenreModeToMusicScore prefers an entry here over the
     * genre's default tempo, and the map is saved back with the score.
     */
    private Map<Genre, Integer> genreEditedBpmMap;
    /**
     * Cache of volume and instrument choices per genre, keyed by Genre with null for melody mode,
     * so switching away from a genre and back restores what the user set there.
     */
    private Map<Genre, UserEditedVolumeAndInstrumentSettings> genreUserEditedVolumeAndInstrumentSettingsMap;
    private LinearLayout genrePannel;
    private ImageView imageViewGenreBackground;
    private Uri imageCaptureUri;
    /**
     * Request codes for startActivityForResult; a gallery pick (PICK_FROM_ALBUM) leads to a crop
     * request (CROP_FROM_IMAGE), whose result is written to disk and handed to the share screen.
     */
    private final static int PICK_FROM_CAMERA = 0;
    private final static int PICK_FROM_ALBUM = 1;
    private final static int CROP_FROM_IMAGE = 2;
    private Uri cropImagedUri;
    private BroadcastReceiver completeExportProcessingReceiver;
    public int getExtractingAlternativeNum() {
        return extractingAlternativeNum;
    }
    public RelativeLayout getRelativeLayoutEditPannel() {
        return relativeLayoutEditPannel;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes a screen label to Utils.setScreenForGA; the same call recurs at every user action
        // below with a different label.
        Utils.setScreenForGA(getApplication(), "2.Score_(view)");
        // Keeps the display on while the screen is open, so playback is not interrupted by the
        // screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.edit_musicscore_main_activity);
        initViews();
        typeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.ttf");
        ConstraintLayout mainLayout = findViewById(R.id.musicscore_main);
        // Any touch on the main layout closes the mastering popup and its picker and dim overlays;
        // returning false lets the touch continue to the views underneath.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupMastringPannel.setVisibility(View.INVISIBLE);
                popupPicker.setVisibility(View.INVISIBLE);
                popupDim1.setVisibility(View.INVISIBLE);
                popupDim2.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        Utils.setGlobalFont(getBaseContext(), mainLayout);
        genreUserEditedVolumeAndInstrumentSettingsMap = new HashMap<>();
        // Message 0 clicks the stop button; stopSoundOfScore posts through this handler so the
        // stop logic runs on the thread that created it, the main thread here, whichever thread
        // asks.
        handlerForPlayButtons = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        stop.callOnClick();
                        break;
                }
            }
        };
        // The id defaults to 0 when the extra is missing; ids below 1 or an id with no stored row
        // close the screen before any view state depends on the score.
        databaseSaveScoreInfoId = getIntent().getLongExtra("databaseSaveScoreInfoId", 0);
        if(databaseSaveScoreInfoId < 1){ finish(); return; }
        DBManager dbManager = new DBManager(this);
        SaveScoreInfomation saveScoreInfomation = dbManager.getSaveScoreInfomationFromID(databaseSaveScoreInfoId);
        if(saveScoreInfomation == null){ finish(); return; }
        musicScoreFragment = new MusicScoreFragment();
        musicScoreFragment.setCurrentSaveScoreInfomation(saveScoreInfomation);
        genreEditedBpmMap = saveScoreInfomation.getGenreEditedBpmMap();
        scoreFileName = saveScoreInfomation.getScoreFileTypeName();
        isFavoriteSong = saveScoreInfomation.isFavoriteSong();
        originalSavedGenre = saveScoreInfomation.getChoosenGenre();
        currentSelectedGenre = saveScoreInfomation.getChoosenGenre();
        extractingAlternativeNum = saveScoreInfomation.getAlternativeNum();
        imageViewGenreBackground = findViewById(R.id.imageview_genre_background);
        // The settings cache is seeded for the loaded genre from the stored score, so the
        // mastering panel first shows the saved values instead of the genre's database defaults.
        UserEditedVolumeAndInstrumentSettings userEditedVolumeAndInstrumentSettings = new UserEditedVolumeAndInstrumentSettings();
        genreUserEditedVolumeAndInstrumentSettingsMap.put(currentSelectedGenre, userEditedVolumeAndInstrumentSettings);
        // The instrument maps are only taken from the stored score when present; for a score saved
        // in melody mode they stay null and the panel builds only the melody row.
        if(saveScoreInfomation.getEnumAcompanimentInstrumentVolumeRateMap() != null){
            instrumentVolumeRateMap = saveScoreInfomation.getEnumAcompanimentInstrumentVolumeRateMap();
            userEditedVolumeAndInstrumentSettings.initEditedInstrumentVolumeMap(instrumentVolumeRateMap);
        }
        melodyVolume = saveScoreInfomation.getMelodyVolume();
        userEditedVolumeAndInstrumentSettings.setEditedMelodyVolume(melodyVolume);
        melodyHummingInstrumentMidiNumber = saveScoreInfomation.getMelodyMidiNumber();
        userEditedVolumeAndInstrumentSettings.setEdtiedMelodyInstrumentNum(melodyHummingInstrumentMidiNumber);
        if(saveScoreInfomation.getEnumAcompanimentInstrumentMidiNumberMap() != null){
            enumAcompanimentInstrumentMidiInstrumentNumberMap = saveScoreInfomation.getEnumAcompanimentInstrumentMidiNumberMap();
            userEditedVolumeAndInstrumentSettings.initEditedInstrumentNumberMap(enumAcompanimentInstrumentMidiInstrumentNumberMap);
        }
        titleOfSong = saveScoreInfomation.getUserSavedFileName();
        editedBpm = saveScoreInfomation.getEditedUsersBpm();
        savedMusicScoreBpm = saveScoreInfomation.getSavedHummingbpm();
        // The fragment is added with the loaded SaveScoreInfomation already set, so it can draw
        // the stored score as soon as the transaction runs.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.linearlayout_for_musicscore, musicScoreFragment);
        fragmentTransaction.commit();

        // Fake bold keeps the text weight of the Done and Cancel labels in step with the custom
        // font set later.
        editDone.setPaintFlags(editDone.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        editDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setScreenForGA(getApplication(), "3.Edit_Done");
                isEditedMusicscore = true;
                setEnableNormalMode();
                musicScoreFragment.initTitleOfSongText(true);
                titleOfSong = musicScoreFragment.getTitleOfSong();
                musicScoreFragment.mainLayoutRequestFocuse();
            }
        });
        editCancel.setPaintFlags(editCancel.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        editCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setScreenForGA(getApplication(), "3.Edit_Exit");
                setEnableNormalMode();
                musicScoreFragment.initTitleOfSongText(false);
                musicScoreFragment.setBpmOfScore(previousEditedBPM);
                musicScoreFragment.setCurrentKeySigNumberForPitchOfExtractedChords(previousPitchChordValue);
                musicScoreFragment.setCurrentExtractedChords(previousExtractedChords);
                musicScoreFragment.setCurrentOriginalExtractedChordsByCKey(previousOriginalExtractedChordsByCKey);
                musicScoreFragment.changeMusicScoreAsWhatUserEdited(previousBasicMusicScoreElementIFList);
                musicScoreFragment.mainLayoutRequestFocuse();
            }
        });
        editNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering note edit mode stores a snapshot for cancel, swaps the top buttons for
                // Done and Cancel, hides the mastering popup and genre panel, and disables play,
                // stop and the play seekbar so playback cannot run during editing.
                Utils.setScreenForGA(getApplication(), "3.Edit_Enter");
                int[] location = new int[2];
                genrePannel.getLocationOnScreen(location);
                // The hint toast is placed by the genre panel's vertical fraction of the screen; a
                // panel whose top sits at 1500 px on a 1920 px display gives 1500 / 1920, about
                // 0.78.
                Utils.showToastNd(getBaseContext(), ((float) location[1] / (float) currentDeviceDisplayHeight), getLayoutInflater(), getBaseContext().getResources().getString(R.string.info_press_edit_button).toString(), Toast.LENGTH_SHORT);
                // Deep clones go through Java serialization, so the element list and chord arrays
                // must be Serializable; deepClone returns null on failure, which cancel would then
                // pass back to the fragment.
                previousBasicMusicScoreElementIFList =
                        (List<BasicMusicScoreElementIF>) deepClone(musicScoreFragment.getCurrentBasicMusicScoreElementIFList());
                previousPitchChordValue = musicScoreFragment.getCurrentKeySigNumberForPitchOfExtractedChords();
                previousEditedBPM = musicScoreFragment.getEditedUserBpm();
                previousExtractedChords = (String[]) deepClone(musicScoreFragment.getCurrentExtractedChords());
                previousOriginalExtractedChordsByCKey = (String[]) deepClone(musicScoreFragment.getCurrentOriginalExtractedChordsByCKey());
                editNotes.setVisibility(View.INVISIBLE);
                textViewExportFile.setVisibility(View.INVISIBLE);
                editDone.setVisibility(View.VISIBLE);
                editCancel.setVisibility(View.VISIBLE);
                backPress.setVisibility(View.INVISIBLE);
                musicScoreFragment.setEditmode(true);
                mastring.setVisibility(View.INVISIBLE);
                popupMastringPannel.setVisibility(View.INVISIBLE);
                popupPicker.setVisibility(View.INVISIBLE);
                popupDim1.setVisibility(View.INVISIBLE);
                popupDim2.setVisibility(View.INVISIBLE);
                if (isShownGenrePannel()) {
                    setGenrePannelShowOrGone(false);
                }
                play.setEnabled(false);
                stop.setEnabled(false);
                setEnableOrDisablePlaySeekbar(false);
                musicScoreFragment.setGonePlayBar();
                musicScoreFragment.setIsAvailableToEditMelodySingleChoiceMode(true);
            }
        });
        // The base class's top-right text view serves as the export button; its text is set in
        // initViews.
        textViewExportFile = topRightText;
        textViewExportFile.setPaintFlags(textViewExportFile.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        textViewExportFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export checks free external space first; with enough space it stops any playback
                // (the stop button is only visible while playing or paused) and offers a dialog
                // with a cover-image path and an audio-only path.
                Utils.setScreenForGA(getApplication(), "6.Share_Enter");
                if (isPossibleToExportFileRegardingExternalMemorySize()) {
                    if (stop.isShown()) { stop.callOnClick(); }
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View customView = inflater.inflate(R.layout.dialog_pick_image,null);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditMusicScoreMainActivity.this, R.style.CustomAlertDialog);
                    builder.setView(customView);
                    final AlertDialog alertDialog = builder.create();

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    final int currentDeviceDisplayWidth = displayMetrics.widthPixels;
                    int buttonSpanMargin = (int) (currentDeviceDisplayWidth * 0.0416f);
                    int buttonTopBottomMargin = (int) (currentDeviceDisplayWidth * 0.0611f);
                    int buttonWidth = (int) (currentDeviceDisplayWidth * 0.0694f);
                    float textViewTitleSize = ((float)currentDeviceDisplayWidth * 5.55f / 100);
                    float textViewSubTitleSize = ((float)currentDeviceDisplayWidth * 5f / 100);
                    float textViewButtonSize = ((float)currentDeviceDisplayWidth * 4.72f / 100);

                    Button galleryButton = customView.findViewById(R.id.choose_gallery);
                    galleryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.setScreenForGA(getApplication(), "6.1 export audio+gallery");
                            // Starts the image picker; its result arrives in onActivityResult as
                            // PICK_FROM_ALBUM, which then requests a crop.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                            startActivityForResult(intent, PICK_FROM_ALBUM);
                            alertDialog.dismiss();
                        }
                    });
                    Button exportAudio = customView.findViewById(R.id.export_audio);
                    exportAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.setScreenForGA(getApplication(), "6.1 export audio");
                            // The genre is sent as its toString form, or as an empty string in
                            // melody mode, because currentSelectedGenre is null there.
                            String genre = "";
                            if (currentSelectedGenre != null) {
                                genre = currentSelectedGenre.toString();
                            }
                            Utils.shareContent(EditMusicScoreMainActivity.this,
                                    ExportFileReceiver.ExportMode.ONLY_M4A,
                                    new CustomLoadingPrgressDialog(EditMusicScoreMainActivity.this, currentDeviceDisplayWidth, currentDeviceDisplayHeight),
                                    new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            // Progress messages use what as the percentage for
                                            // positive values, and -111 as the failure signal that
                                            // shows the cannot-share toast; other values are
                                            // ignored.
                                            if (msg.what > 0) {
                                                Utils.getCurrentLoadingProgress().setProgress(msg.what);
                                            } else if (msg.what == -111) {
                                                Utils.showToast(EditMusicScoreMainActivity.this, currentDeviceDisplayHeight, getLayoutInflater(), getResources().getString(R.string.cannot_create_share_file));
                                            }
                                        }
                                    }, genre);

                            alertDialog.dismiss();
                        }
                    });
                    galleryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewButtonSize);
                    exportAudio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewButtonSize);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.show();
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    Utils.showToast(EditMusicScoreMainActivity.this, currentDeviceDisplayHeight, inflater, getResources().getString(R.string.cannot_export_file));
                }
            }
        });
        initTopOfEditImageViewButtons();
        initPlaySeekbar();

        /*
         * Initialize Horizontal Scroll View
         */
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
        final View genreLeftArrowView = findViewById(R.id.left_arrow_gerne);
        genreLeftArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                horizontalScrollView.smoothScrollTo(horizontalScrollView.getScrollX() - melody.getWidth(), 0);
            }
        });
        final View genreRightArrowView = findViewById(R.id.right_arrow_gerne);
        genreRightArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                horizontalScrollView.smoothScrollTo(horizontalScrollView.getScrollX() + melody.getWidth(), 0);
            }
        });

        // Broadcast Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fensavio.main.SHARE_AUDIO");
        completeExportProcessingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Utils.getCurrentLoadingProgress() != null) {
                    Utils.getCurrentLoadingProgress().dismiss();
                }
                Utils.getCurrentProgressHandler().sendEmptyMessage(100);
                String m4aFilePath = intent.getStringExtra("m4afilepath");
                Intent share = new Intent(Intent.ACTION_SEND);
                File file = new File(m4aFilePath);
                Uri uri = Uri.fromFile(file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("audio/*");
                context.startActivity(Intent.createChooser(share, "Share to"));
            }

        };
        // On Android 13 and later a runtime receiver must declare whether other apps may send to
        // it; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. The receiver is
        // unregistered in finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(completeExportProcessingReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(completeExportProcessingReceiver, intentFilter);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results end here, so the crop step and the cover-image step below
        // only run after RESULT_OK.
        if(resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PICK_FROM_CAMERA:
            // Camera and gallery share the crop request; only a gallery result supplies a new
            // imageCaptureUri from the returned data, while a camera result uses the uri already
            // stored in the field.
            case PICK_FROM_ALBUM: {
                if (requestCode == PICK_FROM_ALBUM) {
                    imageCaptureUri = data.getData();
                }
                // Requests a square 900 by 900 crop written to a new timestamped file under the
                // app's share folder on external storage; return-data false makes the cropper
                // write to EXTRA_OUTPUT instead of returning the bitmap in the intent.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(imageCaptureUri, "image/*");
                intent.putExtra("outputX", 900);
                intent.putExtra("outputY", 900);
                intent.putExtra("aspectY", 1);
                intent.putExtra("aspectX", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", false);
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fensavio/share/" + System.currentTimeMillis() + "_crop.jpg";
                File sharedFile = new File(filePath);
                try { sharedFile.createNewFile(); } catch (IOException e) { e.getStackTrace(); }
                cropImagedUri = Uri.fromFile(sharedFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImagedUri);
                startActivityForResult(intent, CROP_FROM_IMAGE);
                break;
            }
            // Reads the cropped image back from cropImagedUri, clears that field so a stale uri is
            // not reused, and hands the bitmap to storeCropImage under a second timestamped name;
            // read failures or a missing uri show the cannot-share toast.
            case CROP_FROM_IMAGE: {
                if(resultCode != RESULT_OK){ break; }
                String userImagePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fensavio/share/" + System.currentTimeMillis() + ".jpg";
                if (cropImagedUri != null) {
                    Uri originalUri = cropImagedUri;
                    try {
                        Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
                        cropImagedUri = null;
                        storeCropImage(selectedImage, userImagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LayoutInflater inflater = getLayoutInflater();
                        Utils.showToast(EditMusicScoreMainActivity.this, currentDeviceDisplayHeight, inflater, getResources().getString(R.string.cannot_create_share_file));
                        break;
                    }
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    Utils.sendCrashToFabric("the croped image is null");
                    Utils.showToast(EditMusicScoreMainActivity.this, currentDeviceDisplayHeight, inflater, getResources().getString(R.string.cannot_create_share_file));
                    break;
                }
            }
        }
    }
    /**
     * Writes the bitmap as JPEG at quality 100 to filePath, removes the file behind
     * imageCaptureUri if it exists, and opens ShareEditSongInfoActivity with the new image path
     * and the current genre string, empty in melody mode. An IOException only prints a stack
     * trace, so the share screen is not opened.
     */
    private void storeCropImage(Bitmap bitmap, String filePath) {
        try {
            File copyFile = new File(filePath);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(copyFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            File originalFile = new File(imageCaptureUri.getPath());
            if (originalFile.exists()) {
                originalFile.delete();
            }
            Intent intent = new Intent(this, ShareEditSongInfoActivity.class);
            intent.putExtra("user_image_path", filePath);
            String genre = "";
            if (currentSelectedGenre != null) {
                genre = currentSelectedGenre.toString();
            }
            intent.putExtra("selected_genre", genre);
            Utils.setScreenForGA(getApplication(), "6.Share_CoverImage");
            Utils.setScreenForGA(getApplication(), "7.CoverImage_Enter");
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies an object by serializing it to a byte array and reading it back, so the result shares
     * no mutable state with the source; any failure, such as an unserializable member, prints the
     * error and returns null.
     */
    public Object deepClone(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Converts free bytes to whole mebibytes by dividing by 1024 * 1024 and allows export only
     * above 5; integer division makes 5.9 MiB count as 5 and be refused, while 6 MiB passes.
     */
    private boolean isPossibleToExportFileRegardingExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = stat.getAvailableBytes();
        long megAvailable = bytesAvailable / 1048576;
        Log.e("", "Available MB : " + megAvailable);
        if (megAvailable > 5 ) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Leaves note edit mode: restores back, edit and export buttons, brings the genre panel back
     * if hidden, re-enables play, stop and the seekbar, hides the edit panel, and clears the
     * fragment's edit mode and highlight state. Done and Cancel both call it before applying their
     * own changes.
     */
    private void setEnableNormalMode() {
        editDone.setVisibility(View.INVISIBLE);
        editCancel.setVisibility(View.INVISIBLE);
        backPress.setVisibility(View.VISIBLE);
        editNotes.setVisibility(View.VISIBLE);
        textViewExportFile.setVisibility(View.VISIBLE);
        mastring.setVisibility(View.VISIBLE);
        if (!isShownGenrePannel()) {
            setGenrePannelShowOrGone(true);
        }
        play.setEnabled(true);
        stop.setEnabled(true);
        setEnableOrDisablePlaySeekbar(true);
        relativeLayoutEditPannel.setVisibility(View.INVISIBLE);
        musicScoreFragment.setEditmode(false);
        musicScoreFragment.setFalseEditModeToAllUIElement();
        musicScoreFragment.setIsAvailableToEditMelodySingleChoiceMode(false);
        musicScoreFragment.setInitEdttingTouchedColor();
    }
    /**
     * Draws the view into a new RGB_565 bitmap whose width and height are rounded up to even
     * numbers, so a 301 by 200 view gives a 302 by 200 bitmap; any exception is swallowed and null
     * is returned.
     */
    public Bitmap convertViewToBitmap(View view) {
        Bitmap bitmap = null;
        try {
            Log.d("view", "" + view.getWidth() + " " + view.getHeight());
            int width = view.getWidth();
            int height = view.getHeight();
            if (width % 2 != 0) {
                width += 1;
            }
            if (height % 2 != 0) {
                height += 1;
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bitmap);
            view.draw(c);
        } catch (Exception ex) { }
        return bitmap;
    }
    public String getTitleOfSong() {
        return titleOfSong;
    }
    /**
     * No dialog is shown: the score is updated in place only when something was edited, and the
     * screen closes in either case.
     */
    private void showDialogToSaveEditedMusicScore() {
        if (isEditedMusicscore) {
            saveEditedMusicScore(titleOfSong,false);
        }
        finish();
    }
    /**
     * Resets all editing state after a genre change: hides the open edit panels, clears the
     * fragment's edit flags, rewinds the play seekbar and the fragment's touch play bar, and
     * removes touched points from the staff.
     */
    private void setOffWholeEditingPannelsAndTouchedAreaOnStaff() {
        setInvisibleEditPannels();
        initEditFlagsAboutWholeStaffAndSingleMelody();
        setZeroTouchPlayBarSeekbar();
        musicScoreFragment.setInitTouchPlayBar();
        musicScoreFragment.setOffEditPannelsAndTouchedPointsofMusicScoreDisplay(false);
    }
    private void initEditFlagsAboutWholeStaffAndSingleMelody() {
        musicScoreFragment.setIsAvailableToEditChangingChord(false);
        musicScoreFragment.setisAvailableToEditChordAndToneForChangeingInstrumentAndVolume(false);
        musicScoreFragment.setIsAvailableToEditMelodySingleChoiceMode(false);
    }
    /**
     * Collects time and key signature, the user tempo and the playable pitch list from the
     * fragment, and either inserts a new row or updates the row loaded in onCreate; a quarter-note
     * duration is passed with them. A positive row id is treated as success and shows the saved
     * toast.
     */
    private void saveEditedMusicScore(String fileName, boolean isNewRecordingMusicScore) {
        TimeSignature timeSignature = musicScoreFragment.getCurrentTimeSignature();
        KeySignature keySignature = musicScoreFragment.getCurrentKeySignature();
        int currentEditedBpm = musicScoreFragment.getEditedUserBpm();
        List<PitchAndDuration> pitchAndDurationForPlaySoundList = musicScoreFragment.getPlaySoundPitchAndDurationList();
        long insertedOrModifiedRowId;
        if (isNewRecordingMusicScore) {
            insertedOrModifiedRowId = Utils.insertMusicScoreSaveInformation(this,
                    fileName,
                    keySignature, timeSignature, savedMusicScoreBpm,
                    currentEditedBpm,
                    pitchAndDurationForPlaySoundList,
                    Utils.getDurationFromNoteAndRestDurationMap(NoteAndRestDuration.QUARTER),
                    getSaveScoreEditedInformationByUser());
        } else {
            insertedOrModifiedRowId = Utils.updateMusicScoreSaveInfoWhereId(
                    databaseSaveScoreInfoId,
                    this,
                    fileName,
                    keySignature, timeSignature, savedMusicScoreBpm,
                    currentEditedBpm,
                    pitchAndDurationForPlaySoundList,
                    Utils.getDurationFromNoteAndRestDurationMap(NoteAndRestDuration.QUARTER),
                    getSaveScoreEditedInformationByUser());
        }
        if (insertedOrModifiedRowId > 0) {
            Utils.setScreenForGA(getApplication(), "2.Score_exit");
            LayoutInflater inflater = getLayoutInflater();
            Utils.showToast(this, currentDeviceDisplayHeight, inflater, getResources().getString(R.string.save_edited_musicscore_file));
        }
    }
    private void setInvisibleEditPannels() {
        for (int i = 0; i < editPannelViewGroupList.size(); i++) {
            if (editPannelViewGroupList.get(i).isShown()) {
                if (currentShowPannel != editPannelViewGroupList.get(i)) {
                    editPannelViewGroupList.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    /**
     * Builds the saved settings from the live fields; chord, genre, key offset, accompaniment
     * elements and instrument maps are written only when a genre is selected, so a melody-mode
     * save leaves them unset.
     */
    private SaveScoreEditedInformationByUser getSaveScoreEditedInformationByUser() {
        SaveScoreEditedInformationByUser saveScoreEditedInformationByUser = new SaveScoreEditedInformationByUser();
        saveScoreEditedInformationByUser.setMelodyVolume(melodyVolume);
        saveScoreEditedInformationByUser.setMelodyMidiNumber(melodyHummingInstrumentMidiNumber);
        saveScoreEditedInformationByUser.setIsFavoriteSong(isFavoriteSong);
        saveScoreEditedInformationByUser.setKindOfClef(musicScoreFragment.getCurrentKindOfClef());
        saveScoreEditedInformationByUser.setGenreEditedBpmMap(genreEditedBpmMap);
        saveScoreEditedInformationByUser.setAlternativeNumber(extractingAlternativeNum);
        if (currentSelectedGenre != null) {
            saveScoreEditedInformationByUser.setExtractedChords(musicScoreFragment.getCurrentExtractedChords());
            saveScoreEditedInformationByUser.setExtractedOriginalChordsByCKey(musicScoreFragment.getCurrentOriginalExtractedChordsByCKey());
            saveScoreEditedInformationByUser.setChoosenGenre(currentSelectedGenre);
            saveScoreEditedInformationByUser.setKeyNumOfChordsPitch(musicScoreFragment.getCurrentKeySigNumberForPitchOfExtractedChords());
            saveScoreEditedInformationByUser.setAcompanimentInstrumentElementListMap(musicScoreFragment.getCurrentAcompanimentInstrumentElementListMap());
            saveScoreEditedInformationByUser.setEnumAcompanimentInstrumentVolumeRateMap(instrumentVolumeRateMap);
            saveScoreEditedInformationByUser.setEnumAcompanimentInstrumentMidiNumberMap(enumAcompanimentInstrumentMidiInstrumentNumberMap);
        }
        return saveScoreEditedInformationByUser;
    }
    /**
     * The seekbar maximum is the number of play elements minus one, so progress maps directly to
     * an element index: 12 elements give positions 0 through 11. The bar is rewound afterwards.
     */
    public void setPlaySeekbarMax() {
        seekBarPlayBar.setMax(musicScoreFragment.playElementSize() - 1);
        setZeroTouchPlayBarSeekbar();
    }
    /**
     * Keeps the flag and the widget in step; the flag is what the touch listener returns, so it
     * blocks dragging even where setEnabled alone would not.
     */
    public void setEnableOrDisablePlaySeekbar(boolean isEnable){
        isSeekbarDisabled = !isEnable;
        seekBarPlayBar.setEnabled(isEnable);
    }
    public Map<EnumAcompanimentInstrument, Float> getInstrumentVolumeRateMap() {
        return instrumentVolumeRateMap;
    }

    /*
     * Whole Staff Editing Pannels Start
     */
    private void addviewForChordAndToneWholeStaff(ConstraintLayout constraintLayout, final EnumAcompanimentInstrument enumAcompanimentInstrument) {
        int textViewId = View.generateViewId();
        TextView textView = new TextView(getBaseContext());
        textView.setId(textViewId);
        textView.setTypeface(typeface);
        textView.setTextColor(getResources().getColor(R.color.instrument_whole_staff_text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mastringInTextSize);
        ConstraintLayout.LayoutParams textViewParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.leftToLeft = R.id.guidelineNavigateInPannelInLeft;
        // The first row anchors to the parent top; each later label sits below the seekbar of the
        // row before it.
        if (previousMastringSeekbarId != null) {
            textViewParams.topToBottom = previousMastringSeekbarId;
        } else {
            textViewParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        textView.setLayoutParams(textViewParams);
        if (enumAcompanimentInstrument != null) {
            textView.setText(enumAcompanimentInstrument.toString(getBaseContext()));
        } else {
            textView.setText(getResources().getString(R.string.melody));
        }
        constraintLayout.addView(textView);

        // The seekbar is kept in volumeSeekbarList so playback can disable every volume control at
        // once.
        SeekBar seekBarForVolume = new MasteringVolumeSeekbar(getBaseContext());
        volumeSeekbarList.add(seekBarForVolume);
        seekBarForVolume.setPadding(0, (int) getResources().getDimension(R.dimen.instrument_whole_staff_pannel_seekbar_padding), (int) getResources().getDimension(R.dimen.instrument_whole_staff_pannel_seekbar_padding), (int) getResources().getDimension(R.dimen.instrument_whole_staff_pannel_seekbar_padding));
        seekBarForVolume.setThumb(null);
        seekBarForVolume.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        // Accompaniment rows show a rate scaled by 100 on a 0 to 200 bar, so a rate of 0.5 shows
        // as 50; the melody row shows the raw melody volume on a 0 to 127 bar.
        if (instrumentVolumeRateMap != null && enumAcompanimentInstrument != null) {
            seekBarForVolume.setMax(200);
            seekBarForVolume.setProgress((int)(instrumentVolumeRateMap.get(enumAcompanimentInstrument) * 100));
        } else {
            seekBarForVolume.setMax(127);
            seekBarForVolume.setProgress(melodyVolume);
        }
        seekBarForVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isEditedMusicscore = true;
                UserEditedVolumeAndInstrumentSettings userEditedVolumeAndInstrumentSettings = genreUserEditedVolumeAndInstrumentSettingsMap.get(currentSelectedGenre);
                if (enumAcompanimentInstrument != null) {
                    final float volumeRate = (seekBar.getProgress() + 1) * 0.01f;
                    // After setGenreModeToMusicScore or the default button,
                    // instrumentVolumeRateMap is the same map object held by the genre's cached
                    // settings, so this put also changes that cache entry.
                    instrumentVolumeRateMap.put(enumAcompanimentInstrument, volumeRate);
                    if (userEditedVolumeAndInstrumentSettings != null) {
                        userEditedVolumeAndInstrumentSettings.setEditedInstrumentVolumeMap(enumAcompanimentInstrument, volumeRate);
                    }
                } else {
                    melodyVolume = seekBar.getProgress();
                    if (userEditedVolumeAndInstrumentSettings != null) {
                        userEditedVolumeAndInstrumentSettings.setEditedMelodyVolume(melodyVolume);
                    }
                }
                Utils.setScreenForGA(getApplication(), "2-5.Volns_Volume");
            }
        });
        // The seekbar's left edge is pinned to the parent, its top sits below its label, and its
        // fixed size comes from the dimensions scaled in initViews.
        ConstraintLayout.LayoutParams seekBarRforVolumeParams = new ConstraintLayout.LayoutParams(mastringInSeekbarWidth, mastringInSeekbarHeight);
        seekBarRforVolumeParams.leftToLeft = 0;
        seekBarRforVolumeParams.topToBottom = textViewId;
        seekBarForVolume.setPadding(0, mastringInSeekbarPaddingTopBottom, mastringInSeekbarPaddingRight, mastringInSeekbarPaddingTopBottom);
        // A fresh id is generated for this seekbar and kept as the anchor, so the spinner beside
        // it and the next row's label can constrain to it.
        previousMastringSeekbarId = View.generateViewId();
        seekBarForVolume.setId(previousMastringSeekbarId);
        seekBarForVolume.setLayoutParams(seekBarRforVolumeParams);
        constraintLayout.addView(seekBarForVolume);

        // Drum rows have only a volume control; every other row gets a spinner filling the space
        // between its seekbar and the right guideline.
        if (enumAcompanimentInstrument != EnumAcompanimentInstrument.Drum) {
            Spinner spinnerForInstrument = new Spinner(getBaseContext());
            instrumentSplinnerList.add(spinnerForInstrument);
            ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            constraintLayoutParams.leftToRight = previousMastringSeekbarId;
            constraintLayoutParams.topToBottom = textViewId;
            constraintLayoutParams.bottomToBottom = previousMastringSeekbarId;
            constraintLayoutParams.rightToRight = R.id.guidelineNavigateInPannelInRight;
            spinnerForInstrument.setLayoutParams(constraintLayoutParams);
            constraintLayout.addView(spinnerForInstrument);
            if (enumAcompanimentInstrument != null) {
                String[] instrumentList = getResources().getStringArray(R.array.instruments_name);
                final MyArrayAdapter<String> dataAdapter = new MyArrayAdapter<>(this, R.layout.spinner_item, instrumentList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerForInstrument.setAdapter(dataAdapter);
                // Selects the list position equal to the instrument's stored MIDI number, so the
                // instrument names resource must list instruments in MIDI number order; the false
                // argument skips the selection animation.
                for (int i = 0; i < instrumentList.length; i++) {
                    if (enumAcompanimentInstrumentMidiInstrumentNumberMap.get(enumAcompanimentInstrument) == i) {
                        spinnerForInstrument.setSelection(i, false);
                        break;
                    }
                }
            } else {
                String[] instrumentList = getResources().getStringArray(R.array.instruments_name);
                final MyArrayAdapter<String> dataAdapter = new MyArrayAdapter<>(this, R.layout.spinner_item, instrumentList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerForInstrument.setAdapter(dataAdapter);
                spinnerForInstrument.setSelection(melodyHummingInstrumentMidiNumber, false);
            }
            spinnerForInstrument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Utils.setScreenForGA(getApplication(), "2-5.Volns_Instrument");
                    UserEditedVolumeAndInstrumentSettings userEditedVolumeAndInstrumentSettings = genreUserEditedVolumeAndInstrumentSettingsMap.get(currentSelectedGenre);
                    if (enumAcompanimentInstrument != null) {
                        final int instrumentNumber = position;
                        enumAcompanimentInstrumentMidiInstrumentNumberMap.put(enumAcompanimentInstrument, instrumentNumber);
                        if (userEditedVolumeAndInstrumentSettings != null) {
                            userEditedVolumeAndInstrumentSettings.setEditedInstrumentNumberMap(enumAcompanimentInstrument, instrumentNumber);
                        }
                    } else {
                        melodyHummingInstrumentMidiNumber = position;
                        if (userEditedVolumeAndInstrumentSettings != null) {
                            userEditedVolumeAndInstrumentSettings.setEdtiedMelodyInstrumentNum(position);
                        }
                        musicScoreFragment.setInitNotesMelodyInstrumentMidiNumber();
                    }
                    isEditedMusicscore = true;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }
    /**
     * Rebuilds the mastering panel from scratch: removes old rows, starts new control lists,
     * resets the row anchor, adds the melody row and then one row per instrument of the current
     * genre. If the genre's instrument list cannot be read the user is told and the screen closes.
     */
    private void initChordAndToneWholeStaffPannel() {
        ConstraintLayout constraintLayout = findViewById(R.id.edit_parts_pannel);
        constraintLayout.removeAllViews();
        volumeSeekbarList = new ArrayList<>();
        instrumentSplinnerList = new ArrayList<>();
        previousMastringSeekbarId = null;
        addviewForChordAndToneWholeStaff(constraintLayout, null);
        if (currentSelectedGenre != null) {
            List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList = Utils.getAccompanimentInstrumentListFromGenre(getBaseContext(), currentSelectedGenre);
            if (enumAcompanimentInstrumentList == null) {
                showInvalideInstrumentInformation();
            } else {
                for (EnumAcompanimentInstrument enumAcompanimentInstrument : enumAcompanimentInstrumentList) {
                    addviewForChordAndToneWholeStaff(constraintLayout, enumAcompanimentInstrument);
                }
            }
        }
    }
    /*
     * Whole Staff Editing Pannels End
     **/
    private void setDimViews(Button buttonClickCall, LinearLayoutForEditPannel linearLayoutForEditPannel) {
        linearLayoutForEditPannel.setDimViews(buttonClickCall, seekBarPlayBar, null, stop);
    }
    /**
     * Wires the bottom panel: the mastering toggle, the default button, the play seekbar and the
     * mastering panel's first build; the panel build reads the genre and instrument maps, so
     * onCreate calls this only after loading the score.
     */
    private void initPlaySeekbar() {
        mastring.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (popupMastringPannel.isShown()) {
                    Utils.setScreenForGA(getApplication(), "2-5.Volns_Exit");
                    popupMastringPannel.setVisibility(View.INVISIBLE);
                    popupPicker.setVisibility(View.INVISIBLE);
                    popupDim1.setVisibility(View.INVISIBLE);
                    popupDim2.setVisibility(View.INVISIBLE);
                } else {
                    Utils.setScreenForGA(getApplication(), "2-5.Volns_Enter");
                    popupMastringPannel.setVisibility(View.VISIBLE);
                    popupPicker.setVisibility(View.VISIBLE);
                    popupDim1.setVisibility(View.VISIBLE);
                    popupDim2.setVisibility(View.VISIBLE);
                }
            }
        });
        mastringDefault.setOnClickListener(new View.OnClickListener() {
            // Resets the current genre's settings to the genre's database defaults, or to
            // instrument 0 and volume 101 in melody mode, creating a cache entry first if none
            // exists, then copies them into the live fields and rebuilds the panel so the controls
            // show the new values.
            public void onClick(View v) {
                isEditedMusicscore = true;
                Utils.setScreenForGA(getApplication(), "2-5.Volns_Default");
                UserEditedVolumeAndInstrumentSettings userEditedVolumeAndInstrumentSettings = genreUserEditedVolumeAndInstrumentSettingsMap.get(currentSelectedGenre);
                if (userEditedVolumeAndInstrumentSettings == null) {
                    userEditedVolumeAndInstrumentSettings = new UserEditedVolumeAndInstrumentSettings();
                    genreUserEditedVolumeAndInstrumentSettingsMap.put(currentSelectedGenre, userEditedVolumeAndInstrumentSettings);
                }
                if (currentSelectedGenre != null) {
                    DBManager dbManager = new DBManager(getBaseContext());
                    GenreInstrumentInfoDAO genreInstrumentInfoDAO = dbManager.getGenreInstrumentInfoDAO(currentSelectedGenre);
                    if (genreInstrumentInfoDAO == null) {
                        showInvalideInstrumentInformation();
                    } else {
                        userEditedVolumeAndInstrumentSettings.setEditedMelodyVolume(genreInstrumentInfoDAO.getMelodyVolume());
                        userEditedVolumeAndInstrumentSettings.setEdtiedMelodyInstrumentNum(genreInstrumentInfoDAO.getMelodyHummingInstrumentMidiNumber());
                        userEditedVolumeAndInstrumentSettings.initEditedInstrumentNumberMap(genreInstrumentInfoDAO.getEnumAcompanimentInstrumentMidiInstrumentNumberMap());
                        userEditedVolumeAndInstrumentSettings.initEditedInstrumentVolumeMap(genreInstrumentInfoDAO.getInstrumentVolumeRateMap());
                        enumAcompanimentInstrumentMidiInstrumentNumberMap = userEditedVolumeAndInstrumentSettings.getEditedInstrumentNumberMap();
                        instrumentVolumeRateMap = userEditedVolumeAndInstrumentSettings.getEditedInstrumentVolumeMap();
                    }
                } else {
                    userEditedVolumeAndInstrumentSettings.setEditedMelodyVolume(101);
                    userEditedVolumeAndInstrumentSettings.setEdtiedMelodyInstrumentNum(0);
                }
                melodyVolume = userEditedVolumeAndInstrumentSettings.getEditedMelodyVolume();
                melodyHummingInstrumentMidiNumber = userEditedVolumeAndInstrumentSettings.getEdtiedMelodyInstrumentNum();
                initChordAndToneWholeStaffPannel();
            }
        });
        seekBarPlayBar = findViewById(R.id.seekbar_for_play_bar);
        // Returning true while disabled consumes the touch, so the bar cannot be dragged during
        // playback or note editing.
        seekBarPlayBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isSeekbarDisabled;
            }
        });
        seekBarPlayBar.setThumb(null);
        seekBarPlayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the fragment's play bar; progress set from code, as during
                // playback, is ignored to avoid feeding it back.
                if (fromUser) {
                    musicScoreFragment.setPlayTouchBarWhenControllingPlaySeekbar(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The maximum is recomputed when a drag starts because the number of play elements
                // changes when the score or genre changes; this also rewinds the bar to 0.
                setPlaySeekbarMax();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        popupMastringPannel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        initChordAndToneWholeStaffPannel();
    }
    /**
     * Advances the play bar by the current step until it reaches the maximum. After a reset the
     * step is 0, so the first call keeps progress unchanged and sets the step to 1; with maximum
     * 10 later calls give 1, 2 and so on up to 10.
     */
    public void setMatchSeekbarPlayBar() {
        if (seekBarPlayBar.getMax() > seekBarPlayBar.getProgress()) {
            seekBarPlayBar.setProgress(seekBarPlayBar.getProgress() + playingProgressPlayBarValue);
            playingProgressPlayBarValue = 1;
        }
    }
    public void setPositionToPlaySeekbar(int position) {
        seekBarPlayBar.setProgress(position);
    }
    public Genre getCurrentSelectedGenre() {
        return currentSelectedGenre;
    }
    public int getMelodyVolume() {
        return melodyVolume;
    }
    private View.OnClickListener getOnclickListenerForChoosingGenre(final Genre genre) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dot index must be computed before setAnimationToSelectGenre runs, because
                // setGenreDotIndex reads the previous index from the still unchanged
                // currentSelectedGenre.
                setGenreDotIndex(genreButtonList.indexOf((Button)view));
                setAnimationToSelectGenre(genre);
                Utils.setScreenForGA(getApplication(), "2.Score_StyleChange");
            }
        };
    }
    public int getMelodyHummingInstrumentMidiNumber() {
        return melodyHummingInstrumentMidiNumber;
    }
    public Map<EnumAcompanimentInstrument, Integer> getEnumAcompanimentInstrumentMidiInstrumentNumberMap() {
        return enumAcompanimentInstrumentMidiInstrumentNumberMap;
    }
    private void setPopupMenuForEditMusicscoreVisible(boolean isVisible) {

    }
    /*
     * Start to Change Genre
     * */
    private void setAnimationToSelectGenre(final Genre genreSelected) {
        setGenreButtonsEnabled(false);
        isEditedMusicscore = true;
        if (genreSelected == currentSelectedGenre) {
            extractingAlternativeNum++;
        }
        currentSelectedGenre = genreSelected;
        genreButtonList.get(indexDotGenrePreviousIndex).setTextColor(getResources().getColorStateList(R.color.btn_genre_color_unselector));
        genreButtonList.get(indexDotGenreNextIndex).setTextColor(getResources().getColorStateList(R.color.btn_genre_color_selector));
        if (currentSelectedGenre == null) {
            setMelodyModeToMusicScore();
        } else {
            setGenreModeToMusicScore();
        }
        initChordAndToneWholeStaffPannel();
        setOffWholeEditingPannelsAndTouchedAreaOnStaff();
        musicScoreFragment.showAnimationWhenGenreIsChanged();
    }

    /**
     * Parallel lists filled in initChoosingGenreButton: the button at each index selects the genre
     * at the same index, and index 0 holds null for melody mode.
     */
    private List<Button> genreButtonList = new ArrayList<>();
    private List<Genre> genreListForButton = new ArrayList<>();
    public void setGenreButtonsEnabled(boolean isEnabled) {
        if (genreButtonList != null && genreButtonList.size() > 0) {
            for (Button button : genreButtonList) {
                button.setEnabled(isEnabled);
            }
        }
    }
    /**
     * Finds the current genre's button (null matches the melody entry at index 0), sets the dot
     * index and selected color, and when the current genre is not Shuffle puts the unselected
     * badge drawable on the Shuffle button.
     */
    public void setSelectGenreButtonAndDot() {
        int indexGenreButtonList = genreListForButton.indexOf(currentSelectedGenre);
        setGenreDotIndex(indexGenreButtonList);
        genreButtonList.get(indexGenreButtonList).setTextColor(getResources().getColorStateList(R.color.btn_genre_color_selector));
        if (currentSelectedGenre != Genre.Shuffle) {
            indexGenreButtonList = genreListForButton.indexOf(Genre.Shuffle);
            genreButtonList.get(indexGenreButtonList).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_genre_new_badge_unselector, 0);
        }
    }
    /**
     * indexDotGenrePreviousIndex is the button of the genre in effect before a click and
     * indexDotGenreNextIndex the clicked one; setAnimationToSelectGenre recolors those two
     * buttons.
     */
    private int indexGenreDot = 0, indexDotGenrePreviousIndex = 0, indexDotGenreNextIndex = 0;
    /**
     * A current genre missing from the list gives -1, which is clamped to 0 so the melody button
     * is used as the previous button.
     */
    private void setGenreDotIndex(int genreIndex) {
        indexGenreDot = genreIndex;
        indexDotGenrePreviousIndex = genreListForButton.indexOf(currentSelectedGenre);
        if (indexDotGenrePreviousIndex < 0) {
            indexDotGenrePreviousIndex = 0;
        }
        indexDotGenreNextIndex = indexGenreDot;
    }
    /**
     * Requires a non-null genre, since a switch on a null enum throws; callers check for null
     * first. Classical and Orchestra share the same drawable.
     */
    private void setImageViewGenreBackground() {
        switch (currentSelectedGenre) {
            case Classical:
                imageViewGenreBackground.setImageResource(R.drawable.genre_orchestra_aa);
                break;
            case PianoGenre:
                imageViewGenreBackground.setImageResource(R.drawable.genre_newage_a);
                break;
            case Ballad:
                imageViewGenreBackground.setImageResource(R.drawable.genre_ballad_aa);
                break;
            case RnB:
                imageViewGenreBackground.setImageResource(R.drawable.genre_rnb_aa);
                break;
            case Rock:
                imageViewGenreBackground.setImageResource(R.drawable.genre_rock_aa);
                break;
            case Orchestra:
                imageViewGenreBackground.setImageResource(R.drawable.genre_orchestra_aa);
                break;
            case Shuffle:
                imageViewGenreBackground.setImageResource(R.drawable.genre_holiday_a);
                break;
            case NewAge:
                imageViewGenreBackground.setImageResource(R.drawable.genre_piano_aa);
                break;
        }
    }
    /**
     * Registers the genre buttons in a fixed order (melody, Classical, NewAge, Shuffle, RnB,
     * Ballad, PianoGenre, Rock, Orchestra), building both parallel lists together so their indices
     * stay matched; the lists are cleared first so a repeated call does not duplicate entries.
     */
    private void initChoosingGenreButton() {
        if(currentSelectedGenre != null){ setImageViewGenreBackground(); }
        genreButtonList.clear();
        genreListForButton.clear();

        // Melody Button
        Button buttonMelodyNoneGenre = findViewById(R.id.none_genre);
        genreButtonList.add(buttonMelodyNoneGenre);
        genreListForButton.add(null);
        buttonMelodyNoneGenre.setOnClickListener(new View.OnClickListener() {
            // The melody button selects the null genre directly, without the analytics call used
            // by the other genre buttons.
            @Override
            public void onClick(View view) {
                setGenreDotIndex(genreButtonList.indexOf((Button)view));
                setAnimationToSelectGenre(null);
            }
        });
        // Classical Button
        Button buttonClassical = findViewById(R.id.classical);
        genreButtonList.add(buttonClassical);
        genreListForButton.add(Genre.Classical);
        buttonClassical.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.Classical));
        // NewAge Button
        Button buttonNewage = findViewById(R.id.newage);
        genreButtonList.add(buttonNewage);
        genreListForButton.add(Genre.NewAge);
        buttonNewage.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.NewAge));
        // Holiday(Shuffle) Button
        Button buttonShuffle = findViewById(R.id.shuffle);
        genreButtonList.add(buttonShuffle);
        genreListForButton.add(Genre.Shuffle);
        buttonShuffle.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.Shuffle));
        // RnB Button
        Button buttonRnB = findViewById(R.id.rnb);
        genreButtonList.add(buttonRnB);
        genreListForButton.add(Genre.RnB);
        buttonRnB.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.RnB));
        // Ballad Button
        Button buttonBallad = findViewById(R.id.ballad);
        genreButtonList.add(buttonBallad);
        genreListForButton.add(Genre.Ballad);
        buttonBallad.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.Ballad));
        // PianoGenre Button
        Button buttonPiano = findViewById(R.id.piano_genre);
        genreButtonList.add(buttonPiano);
        genreListForButton.add(Genre.PianoGenre);
        buttonPiano.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.PianoGenre));
        // Rock Button
        Button buttonRock = findViewById(R.id.rock);
        genreButtonList.add(buttonRock);
        genreListForButton.add(Genre.Rock);
        buttonRock.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.Rock));
        // Orchestra Button
        Button buttonOrchestra = findViewById(R.id.orchestra);
        genreButtonList.add(buttonOrchestra);
        genreListForButton.add(Genre.Orchestra);
        buttonOrchestra.setOnClickListener(getOnclickListenerForChoosingGenre(Genre.Orchestra));

        // Font Size Adjustment
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Under a Japanese locale several buttons use a fixed 12 dp text size in place of the
        // scaled size set in initViews; Classical, NewAge and Shuffle keep the scaled size.
        if("ja".equals(language)) {
            int dpsize = 12;
            buttonMelodyNoneGenre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpsize);
            buttonPiano.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpsize);
            buttonBallad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpsize);
            buttonRnB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpsize);
            buttonRock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpsize);
            buttonOrchestra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpsize);
        }
        setSelectGenreButtonAndDot();
    }

    /**
     * Melody mode uses the cache entry stored under the null key, creating it with instrument 0
     * and volume 101 on first use; the score returns to the saved humming tempo and the genre
     * background is cleared.
     */
    private void setMelodyModeToMusicScore() {
        UserEditedVolumeAndInstrumentSettings userEditedVolumeAndInstrumentSettings = genreUserEditedVolumeAndInstrumentSettingsMap.get(null);
        if (userEditedVolumeAndInstrumentSettings == null) {
            userEditedVolumeAndInstrumentSettings = new UserEditedVolumeAndInstrumentSettings();
            userEditedVolumeAndInstrumentSettings.setEdtiedMelodyInstrumentNum(0);
            userEditedVolumeAndInstrumentSettings.setEditedMelodyVolume(101);
            genreUserEditedVolumeAndInstrumentSettingsMap.put(null, userEditedVolumeAndInstrumentSettings);
        }
        melodyHummingInstrumentMidiNumber = userEditedVolumeAndInstrumentSettings.getEdtiedMelodyInstrumentNum();
        melodyVolume = userEditedVolumeAndInstrumentSettings.getEditedMelodyVolume();
        setPopupMenuForEditMusicscoreVisible(false);
        musicScoreFragment.setBpmOfScore(savedMusicScoreBpm);
        musicScoreFragment.setViewGenreOfSongText(getString(R.string.melody));
        musicScoreFragment.initStaffDisplayForAccompanimentInstrumentStaff();
        imageViewGenreBackground.setImageDrawable(null);
    }


    /**
     * The toast is placed at the vertical fraction of the note edit popup, as in the edit button
     * handler, and the screen then closes because panels cannot be built without instrument data.
     */
    public void showInvalideInstrumentInformation() {
        int[] location = new int[2];
        popupEditNotes.getLocationOnScreen(location);
        Utils.showToastNd(getBaseContext(), ((float) location[1] / (float) currentDeviceDisplayHeight), getLayoutInflater(), getBaseContext().getResources().getString(R.string.fail_to_read_instrument_info).toString(), Toast.LENGTH_SHORT);
        finish();
    }
    /**
     * Switches the score to the current genre: on the genre's first use the cache entry is seeded
     * from its database defaults, and its tempo is taken from genreEditedBpmMap when the user set
     * one there before.
     */
    private void setGenreModeToMusicScore() {
        String strGenre = Utils.getStringGenreByEnumGenre(getBaseContext(), currentSelectedGenre);
        if (!"".equals(strGenre)) {
            musicScoreFragment.setViewGenreOfSongText(strGenre);
        }
        setPopupMenuForEditMusicscoreVisible(true);
        musicScoreFragment.initStaffDisplayForAccompanimentInstrumentStaff();
        if (currentSelectedGenre != null) {
            UserEditedVolumeAndInstrumentSettings userEditedVolumeAndInstrumentSettings = genreUserEditedVolumeAndInstrumentSettingsMap.get(currentSelectedGenre);
            DBManager dbManager = new DBManager(this);
            GenreInstrumentInfoDAO genreInstrumentInfoDAO = dbManager.getGenreInstrumentInfoDAO(currentSelectedGenre);
            if (genreInstrumentInfoDAO == null) {
                showInvalideInstrumentInformation();
            } else {
                if (userEditedVolumeAndInstrumentSettings == null) {
                    userEditedVolumeAndInstrumentSettings = new UserEditedVolumeAndInstrumentSettings();
                    userEditedVolumeAndInstrumentSettings.setEditedMelodyVolume(genreInstrumentInfoDAO.getMelodyVolume());
                    userEditedVolumeAndInstrumentSettings.setEdtiedMelodyInstrumentNum(genreInstrumentInfoDAO.getMelodyHummingInstrumentMidiNumber());
                    userEditedVolumeAndInstrumentSettings.initEditedInstrumentNumberMap(genreInstrumentInfoDAO.getEnumAcompanimentInstrumentMidiInstrumentNumberMap());
                    userEditedVolumeAndInstrumentSettings.initEditedInstrumentVolumeMap(genreInstrumentInfoDAO.getInstrumentVolumeRateMap());
                    genreUserEditedVolumeAndInstrumentSettingsMap.put(currentSelectedGenre, userEditedVolumeAndInstrumentSettings);
                }
                Integer alreadyGenreEditedBpm = genreEditedBpmMap.get(currentSelectedGenre);
                if (alreadyGenreEditedBpm != null) {
                    editedBpm = alreadyGenreEditedBpm;
                } else {
                    editedBpm = genreInstrumentInfoDAO.getGenreBpm();
                    if (currentSelectedGenre == Genre.PianoGenre || currentSelectedGenre == Genre.NewAge || currentSelectedGenre == Genre.Classical) {
                        editedBpm = savedMusicScoreBpm;
                    }
                }
            }
            // The live fields take the cached maps by reference, so later edits through them also
            // change the cache entry for this genre.
            melodyHummingInstrumentMidiNumber = userEditedVolumeAndInstrumentSettings.getEdtiedMelodyInstrumentNum();
            melodyVolume = userEditedVolumeAndInstrumentSettings.getEditedMelodyVolume();
            enumAcompanimentInstrumentMidiInstrumentNumberMap = userEditedVolumeAndInstrumentSettings.getEditedInstrumentNumberMap();
            instrumentVolumeRateMap = userEditedVolumeAndInstrumentSettings.getEditedInstrumentVolumeMap();
            // The fragment's accompaniment elements are rebuilt before the tempo is applied, so
            // playback uses the new genre's instruments at its tempo.
            musicScoreFragment.initCurrentAccompanimentInsrumentElementListMap();
            musicScoreFragment.setBpmOfScore(editedBpm);
            setImageViewGenreBackground();
        }
    }
    public boolean isShownGenrePannel() {
        return genrePannel.isShown();
    }
    /**
     * Showing and hiding happen only while both edit-mode flags are false. Hiding starts the
     * slide-out animation and sets the panel invisible right away.
     */
    public void setGenrePannelShowOrGone(boolean isShown) {
        if (!isEditMelodyModeThisMusicScore && !isEditChordAndToneModeThisMusicScore) {
            if (isShown) {
                genrePannel.setVisibility(View.VISIBLE);
                Animation InAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.anim_y_in);
                genrePannel.startAnimation(InAnimation);
            } else {
                Animation outAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.anim_y_out);
                genrePannel.startAnimation(outAnimation);
                genrePannel.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Enables or disables every volume seekbar and instrument spinner in the mastering panel plus
     * its default button; playback disables them and pause or stop enables them again.
     */
    private void setEnableInstrumentAndVolumePannel(boolean isEnable) {
        if (volumeSeekbarList != null) {
            for (SeekBar seekBar : volumeSeekbarList) {
                seekBar.setEnabled(isEnable);
            }
        }
        if (instrumentSplinnerList != null) {
            for (Spinner spinner : instrumentSplinnerList) {
                spinner.setEnabled(isEnable);
            }
        }
        mastringDefault.setEnabled(isEnable);
    }
    private void initTopOfEditImageViewButtons() {
        initChoosingGenreButton();
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play toggles between playing and paused. Starting playback hides the genre panel
                // and edit button, locks the seekbar and mastering controls, shows stop, and
                // clears edit flags and staff highlights; pausing unlocks the seekbar and controls
                // and resets the play bar step to 0.
                isPlayingSound = !isPlayingSound;
                if (isPlayingSound) {
                    Utils.setScreenForGA(getApplication(), "2.Score_Play");
                    if (isShownGenrePannel()) {
                        setGenrePannelShowOrGone(false);
                    }
                    editNotes.setVisibility(View.INVISIBLE);
                    setEnableOrDisablePlaySeekbar(false);
                    stop.setVisibility(View.VISIBLE);
                    play.setBackgroundResource(R.drawable.btn_big_pause_selector);
                    musicScoreFragment.playSongOfScore();
                    currentShowPannel = null;
                    initEditFlagsAboutWholeStaffAndSingleMelody();
                    musicScoreFragment.setOffEditPannelsAndTouchedPointsofMusicScoreDisplay(true);
                    setEnableInstrumentAndVolumePannel(false);
                } else {
                    Utils.setScreenForGA(getApplication(), "2.Score_Pause");
                    setEnableOrDisablePlaySeekbar(true);
                    play.setBackgroundResource(R.drawable.btn_big_play_selector);
                    musicScoreFragment.pauseSongOfScore();
                    playingProgressPlayBarValue = 0;
                    setEnableInstrumentAndVolumePannel(true);
                }
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop ends playback from either state: it unlocks the mastering controls, brings
                // back the genre panel (or the mastering button in the edit modes), restores the
                // play icon, hides itself and rewinds the play seekbar to 0.
                Utils.setScreenForGA(getApplication(), "2.Score_Stop");
                setEnableInstrumentAndVolumePannel(true);
                if (isEditMelodyModeThisMusicScore || isEditChordAndToneModeThisMusicScore) {
                    mastring.setVisibility(View.VISIBLE);
                } else {
                    if (!isShownGenrePannel()) {
                        setGenrePannelShowOrGone(true);
                    }
                }
                play.setBackgroundResource(R.drawable.btn_big_play_selector);
                isPlayingSound = false;
                editNotes.setVisibility(View.VISIBLE);
                setEnableOrDisablePlaySeekbar(true);
                musicScoreFragment.stopSongOfScore();
                stop.setVisibility(View.INVISIBLE);
                setZeroTouchPlayBarSeekbar();
            }
        });
    }
    public  boolean isPlayingSound(){return isPlayingSound; }
    /**
     * Resetting the step to 0 as well makes the next setMatchSeekbarPlayBar call hold the bar at 0
     * instead of skipping the first element.
     */
    public void setZeroTouchPlayBarSeekbar() {
        if (seekBarPlayBar != null) {
            playingProgressPlayBarValue = 0;
            seekBarPlayBar.setProgress(0);
        }
    }
    /**
     * Goes through the handler so the stop button's click logic runs on the main thread, then
     * rewinds the seekbar.
     */
    public void stopSoundOfScore(){
        handlerForPlayButtons.sendEmptyMessage(0);
        setZeroTouchPlayBarSeekbar();
    }
    @Override
    public void onBackPressed() {
        // Back in note edit mode acts like Cancel and restores the snapshot; otherwise it stops
        // playback, saves if anything was edited, and closes the screen.
        if (musicScoreFragment != null && musicScoreFragment.getEditMode()) {
            if (editCancel != null) {
                editCancel.callOnClick();
            }
        } else {
            stopSoundOfScore();
            showDialogToSaveEditedMusicScore();
        }
    }
    @Override
    protected void initViews() {
        // The base class binds the shared views, including topRightText and backPress, which this
        // method and onCreate use, so it must run first.
        super.initViews();
        topRightText.setText(getString(R.string.export_share));
        editDone = findViewById(R.id.edit_done);
        editCancel = findViewById(R.id.edit_cancel);
        genrePannel = findViewById(R.id.genre_pannel);
        genreLeftArrow = findViewById(R.id.left_arrow_gerne);
        genreRightArrow = findViewById(R.id.right_arrow_gerne);
        melody = findViewById(R.id.none_genre);
        newage = findViewById(R.id.newage);
        holiday = findViewById(R.id.shuffle);
        rnb = findViewById(R.id.rnb);
        ballad = findViewById(R.id.ballad);
        piano = findViewById(R.id.piano_genre);
        rock = findViewById(R.id.rock);
        orchestra = findViewById(R.id.orchestra);
        classical = findViewById(R.id.classical);
        bottomPannel = findViewById(R.id.layout_bottom);
        mastring = findViewById(R.id.mastring);
        play = findViewById(R.id.play_score);
        stop = findViewById(R.id.stop_score);
        editNotes = findViewById(R.id.edit_melody);
        popupPicker = findViewById(R.id.navigate_popup_picker);
        popupDim1 = findViewById(R.id.popup_dim1);
        popupDim2 = findViewById(R.id.popup_dim2);
        relativeLayoutEditPannel = findViewById(R.id.relativelayout_edit_pannel);
        // Chooses the edit panel's background color by API level, with one color from API 21 on
        // and another below it.
        if (Build.VERSION.SDK_INT >= 21) {
            relativeLayoutEditPannel.setBackgroundColor(getResources().getColor(R.color.subpink_opacity_90));
        } else {
            relativeLayoutEditPannel.setBackgroundColor(getResources().getColor(R.color.grey1_opacity_90));
        }
        // Returning true swallows every touch on the edit panel, so taps on it do not reach the
        // score or main layout behind it.
        relativeLayoutEditPannel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Sizes are given as design pixel values against the standard display and scaled to this
        // screen with the base-class helpers, so layouts keep their proportions across screen
        // sizes.
        mastringInTextSize = getTextViewSize(3.472f);
        mastringInSeekbarHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 110));
        mastringInSeekbarWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 645));
        mastringInSeekbarPaddingTopBottom = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 40));
        mastringInSeekbarPaddingRight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 40));
        mastringInSpinnerHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 110));

        int genrePannelHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 260));
        int genrePannelLeftArrowSize = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 80));
        int genrePannelLeftArrowMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 102));
        int genrePannelButtonMinWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 300));
        int genrePannelButtonSpanMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 50));
        float genrePannelButtonFontSize = getTextViewSize(4.16f);
        int bottomPannelPlayButtonSize = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 232));
        int bottomPannelNormalButtonSize = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 185));
        int bottomPannelPlayButtonSpanMargin1 = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 73));
        int bottomPannelPlayButtonSpanMargin2 = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 60));
        int bottomPannelButtonLeftRightMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 103));
        editDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, topRightText.getTextSize());
        editCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, topRightText.getTextSize());

        ConstraintLayout.LayoutParams genrePannelLayoutParams = new ConstraintLayout.LayoutParams(0, genrePannelHeight);
        genrePannelLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        genrePannelLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        genrePannelLayoutParams.bottomToBottom = R.id.guidelineBottom;
        genrePannel.setLayoutParams(genrePannelLayoutParams);
        LinearLayout.LayoutParams genrePannelLeftArrowLayoutParams = new LinearLayout.LayoutParams(genrePannelLeftArrowSize, genrePannelLeftArrowSize);
        genrePannelLeftArrowLayoutParams.setMargins(genrePannelLeftArrowMargin, 0, 0, 0);
        genreLeftArrow.setLayoutParams(genrePannelLeftArrowLayoutParams);
        LinearLayout.LayoutParams genrePannelRightArrowLayoutParams = new LinearLayout.LayoutParams(genrePannelLeftArrowSize, genrePannelLeftArrowSize);
        genrePannelRightArrowLayoutParams.setMargins(0, 0, genrePannelLeftArrowMargin, 0);
        genreRightArrow.setLayoutParams(genrePannelRightArrowLayoutParams);
        // Only the melody button gets a left margin, as the first button in the scrolling row; all
        // buttons share the right margin, minimum width and font size.
        setGenreButtonParmas(genrePannelButtonMinWidth, genrePannelButtonSpanMargin, genrePannelButtonSpanMargin, genrePannelButtonFontSize, melody);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, newage);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, holiday);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, rnb);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, ballad);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, piano);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, rock);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, orchestra);
        setGenreButtonParmas(genrePannelButtonMinWidth, 0, genrePannelButtonSpanMargin, genrePannelButtonFontSize, classical);
        RelativeLayout.LayoutParams mastringButtonParams = getPannelButtonsParams(bottomPannelNormalButtonSize);
        mastringButtonParams.setMargins(bottomPannelButtonLeftRightMargin, 0, 0, 0);
        mastringButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        mastringButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mastring.setLayoutParams(mastringButtonParams);
        RelativeLayout.LayoutParams stopButtonParams = getPannelButtonsParams(bottomPannelNormalButtonSize);
        stopButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.play_score);
        stopButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        stop.setLayoutParams(stopButtonParams);
        RelativeLayout.LayoutParams playButtonParams = getPannelButtonsParams(bottomPannelPlayButtonSize);
        playButtonParams.setMargins(0, 0, bottomPannelPlayButtonSpanMargin1, 0);
        playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        play.setLayoutParams(playButtonParams);
        RelativeLayout.LayoutParams editNotesParams = getPannelButtonsParams(bottomPannelNormalButtonSize);
        editNotesParams.setMargins(bottomPannelPlayButtonSpanMargin2, 0, bottomPannelButtonLeftRightMargin, 0);
        editNotesParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        editNotesParams.addRule(RelativeLayout.CENTER_VERTICAL);
        editNotes.setLayoutParams(editNotesParams);

        // Picker Size and Marging resized
        ViewTreeObserver viewTreeObserver = bottomPannel.getViewTreeObserver();
        // The picker's size depends on the bottom panel's height, which is known only after
        // layout, so the work is done in a global layout callback; the flag makes it run once
        // although the listener stays registered.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (!isResizedViewsInLayoutBottom) {
                    int bottomPannelHeight = bottomPannel.getHeight();
                    // These values are given against a reference panel height of 430 and scaled to
                    // the measured height of the bottom panel, so the picker keeps its proportions
                    // to the bottom panel.
                    int pickerWidth = getResizedByDisplayStandardValue(bottomPannelHeight, getRateFromPx(430, 125));
                    int pickerHeight = getResizedByDisplayStandardValue(bottomPannelHeight, getRateFromPx(430, 65));
                    int spanMargin = getResizedByDisplayStandardValue(bottomPannelHeight, getRateFromPx(430, 25));
                    RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(pickerWidth, pickerHeight);
                    pickerParams.setMargins(spanMargin, 0, 0, 0);
                    pickerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    pickerParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.mastring);
                    popupPicker.setLayoutParams(pickerParams);
                    isResizedViewsInLayoutBottom = true;
                }
            }
        });

        popupMastringPannel = (ConstraintLayout) findViewById(R.id.popup_mastering);
        popupMastringPannel.setVisibility(View.INVISIBLE);
        final TextView title_mastring = (TextView) findViewById(R.id.title_mastring);
        mastringDefault = (Button) findViewById(R.id.default_tone_settings);
        View middleMargin = findViewById(R.id.middle_margin);
        View underMiddleMargin= findViewById(R.id.under_middle_margin);
        int mastringPadding = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 85));
        float mastringInTitleTextSize = getTextViewSize(5.55f);
        int titleDefaultSize = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 120));
        float titleDefaultTextSize = getTextViewSize(4.166f);
        int underMiddleMarginHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 40));
        // The same scaled padding is used above and below the mastering panel's content and as the
        // height of the spacer under its title.
        popupMastringPannel.setPadding(0, mastringPadding, 0, mastringPadding);
        title_mastring.setTextSize(TypedValue.COMPLEX_UNIT_PX, mastringInTitleTextSize);
        ConstraintLayout.LayoutParams titleDefaultLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, titleDefaultSize);
        titleDefaultLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        titleDefaultLayoutParams.rightToRight = R.id.guidelineNavigateInRight;
        mastringDefault.setLayoutParams(titleDefaultLayoutParams);
        mastringDefault.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleDefaultTextSize);
        ConstraintLayout.LayoutParams middleMarginLayoutParams = new ConstraintLayout.LayoutParams(0, mastringPadding);
        middleMarginLayoutParams.topToBottom = R.id.title_mastring;
        middleMarginLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        middleMarginLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        middleMargin.setLayoutParams(middleMarginLayoutParams);
        ConstraintLayout.LayoutParams underMiddleMarginLayoutParams = new ConstraintLayout.LayoutParams(0, underMiddleMarginHeight);
        underMiddleMarginLayoutParams.topToBottom = R.id.hor_divider;
        underMiddleMarginLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        underMiddleMarginLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        underMiddleMargin.setLayoutParams(underMiddleMarginLayoutParams);

        popupEditNotes = (ConstraintLayout) findViewById(R.id.popup_edit_notes);
        popupEditNotes.setVisibility(View.INVISIBLE);
        TextView subTitleNoteAndRest = (TextView) findViewById(R.id.note_and_rest);
        TextView subTitlePitch = (TextView) findViewById(R.id.pitch);
        TextView subTitleLocation = (TextView) findViewById(R.id.location);
        TextView subTitleDuration = (TextView) findViewById(R.id.duration);
        ImageView editNotesChange = (ImageView) findViewById(R.id.change_element);
        ImageView editNotesChangePitchUp = (ImageView) findViewById(R.id.change_pitch_up);
        ImageView editNotesChangePitchDown = (ImageView) findViewById(R.id.change_pitch_down);
        ImageView editNotesChangePositionLeft = (ImageView) findViewById(R.id.change_position_to_left);
        ImageView editNotesChangePositionRight = (ImageView) findViewById(R.id.change_position_to_right);
        ImageView editNotesChangeDuratinoSmall = (ImageView) findViewById(R.id.change_duration_to_be_small);
        ImageView editNotesChangeDuratinoBig = (ImageView) findViewById(R.id.change_duration_to_be_big);
        View pitchCenter = findViewById(R.id.pitch_center);
        View locationCenter = findViewById(R.id.location_center);
        View durationCenter = findViewById(R.id.duration_center);
        int editNotesPannelHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_HEIGHT, getRateFromPx(STANDARD_DISPLAY_HEIGHT, 250));
        float editNotesSubTitleTextSize = getTextViewSize(3.125f);
        int editNotesPannelButtonSize = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 115));
        int editNotesPannelButtonCenterSpanWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 16));
        ConstraintLayout.LayoutParams editNotesPannelLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, editNotesPannelHeight);
        editNotesPannelLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        editNotesPannelLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        editNotesPannelLayoutParams.bottomToBottom = R.id.guidelineBottom;
        popupEditNotes.setLayoutParams(editNotesPannelLayoutParams);
        subTitleNoteAndRest.setTextSize(TypedValue.COMPLEX_UNIT_PX, editNotesSubTitleTextSize);
        subTitlePitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, editNotesSubTitleTextSize);
        subTitleLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, editNotesSubTitleTextSize);
        subTitleDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, editNotesSubTitleTextSize);

        // Edit Notes Pannel Buttons Layout Params
        RelativeLayout.LayoutParams editNotesPannelNoteAndRestParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelNoteAndRestParams.addRule(RelativeLayout.BELOW, R.id.note_and_rest);
        editNotesPannelNoteAndRestParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        editNotesChange.setLayoutParams(editNotesPannelNoteAndRestParams);
        RelativeLayout.LayoutParams editNotesPannelPitchUpParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelPitchUpParams.addRule(RelativeLayout.BELOW, R.id.pitch);
        editNotesPannelPitchUpParams.addRule(RelativeLayout.LEFT_OF, R.id.pitch_center);
        editNotesChangePitchUp.setLayoutParams(editNotesPannelPitchUpParams);
        RelativeLayout.LayoutParams editNotesPannelPitchDownParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelPitchDownParams.addRule(RelativeLayout.BELOW, R.id.pitch);
        editNotesPannelPitchDownParams.addRule(RelativeLayout.RIGHT_OF, R.id.pitch_center);
        editNotesChangePitchDown.setLayoutParams(editNotesPannelPitchDownParams);
        RelativeLayout.LayoutParams editNotesPannelLocationLeftParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelLocationLeftParams.addRule(RelativeLayout.BELOW, R.id.location);
        editNotesPannelLocationLeftParams.addRule(RelativeLayout.LEFT_OF, R.id.location_center);
        editNotesChangePositionLeft.setLayoutParams(editNotesPannelLocationLeftParams);
        RelativeLayout.LayoutParams editNotesPannelLocationRightParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelLocationRightParams.addRule(RelativeLayout.BELOW, R.id.location);
        editNotesPannelLocationRightParams.addRule(RelativeLayout.RIGHT_OF, R.id.location_center);
        editNotesChangePositionRight.setLayoutParams(editNotesPannelLocationRightParams);
        RelativeLayout.LayoutParams editNotesPannelDurationLeftParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelDurationLeftParams.addRule(RelativeLayout.BELOW, R.id.duration);
        editNotesPannelDurationLeftParams.addRule(RelativeLayout.LEFT_OF, R.id.duration_center);
        editNotesChangeDuratinoSmall.setLayoutParams(editNotesPannelDurationLeftParams);
        RelativeLayout.LayoutParams editNotesPannelDurationRightParams = getPannelButtonsParams(editNotesPannelButtonSize);
        editNotesPannelDurationRightParams.addRule(RelativeLayout.BELOW, R.id.duration);
        editNotesPannelDurationRightParams.addRule(RelativeLayout.RIGHT_OF, R.id.duration_center);
        editNotesChangeDuratinoBig.setLayoutParams(editNotesPannelDurationRightParams);

        flatCenteringViewInLayoutParams(pitchCenter, editNotesPannelButtonCenterSpanWidth);
        flatCenteringViewInLayoutParams(locationCenter, editNotesPannelButtonCenterSpanWidth);
        flatCenteringViewInLayoutParams(durationCenter, editNotesPannelButtonCenterSpanWidth);
    }

    private void setGenreButtonParmas(int minWidth, int leftMargin, int rightMargin, float fontsize, Button button) {
        LinearLayout.LayoutParams buttonMelodyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonMelodyLayoutParams.setMargins(leftMargin, 0, rightMargin, 0);
        button.setMinWidth(minWidth);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        button.setLayoutParams(buttonMelodyLayoutParams);
    }
    private RelativeLayout.LayoutParams getPannelButtonsParams(int size) {
        return new RelativeLayout.LayoutParams(size, size);
    }
    /**
     * Makes a zero-sized view centered in its parent with equal side margins; buttons placed
     * LEFT_OF and RIGHT_OF it then sit symmetrically around the center with a gap of twice the
     * padding.
     */
    private void flatCenteringViewInLayoutParams(View view, int padding) {
        RelativeLayout.LayoutParams editNotesPannelparams = new RelativeLayout.LayoutParams(0, 0);
        editNotesPannelparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        editNotesPannelparams.setMargins(padding, 0, padding, 0);
        view.setLayoutParams(editNotesPannelparams);
    }

    @Override
    public int getResizedByDisplayStandardValue(int standardValue, float rate) {
        return super.getResizedByDisplayStandardValue(standardValue, rate);
    }

    @Override
    public float getTextViewSize(float rate) {
        return super.getTextViewSize(rate);
    }

    @Override
    public float getRateFromPx(int standardValue, int px) {
        return super.getRateFromPx(standardValue, px);
    }

    /**
     * Spinner adapter that gives each row the panel's font, text size and padding, with vertical
     * padding half the horizontal, so the spinners match the labels in the mastering panel.
     */
    private class MyArrayAdapter<T> extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId, T[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setPadding(mastringInSeekbarPaddingRight, mastringInSeekbarPaddingRight / 2,
                    mastringInSeekbarPaddingRight, mastringInSeekbarPaddingRight / 2);
            v.setTypeface(typeface);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, mastringInTextSize);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setPadding(mastringInSeekbarPaddingRight, mastringInSeekbarPaddingRight / 2,
                    mastringInSeekbarPaddingRight, mastringInSeekbarPaddingRight / 2);
            v.setTypeface(typeface);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, mastringInTextSize);
            return v;
        }
    }

    /**
     * Volume seekbar that draws ten evenly spaced tick marks over its track; setWillNotDraw(false)
     * makes sure onDraw is called for this view.
     */
    private class MasteringVolumeSeekbar extends SeekBar {
        private Paint paint;
        public MasteringVolumeSeekbar(Context context) {
            super(context);
            setWillNotDraw(false);
            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.musicscore_bpm_seekbar_divider));
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Tick sizes divide by the display scale (densityDpi / 160); at 320 dpi the scale is
            // 2, giving 1 px wide and 4 px tall ticks.
            int seekbarDividerLineWidth = (int)(2 / (metrics.densityDpi / 160f));
            int seekbarDividerLineHeight =  (int)(8 / (metrics.densityDpi / 160f));
            // The width inside the padding, minus the nine tick widths, is divided into nine gaps;
            // with 900 px inside and 1 px ticks each gap is (900 - 9) / 9 = 99, so ticks start at
            // paddingLeft + 100 * i for i from 0 to 9.
            int widthWithNotContainingPaddingAndDividerLineWidth = getWidth() - (getPaddingLeft() + getPaddingRight())  - (seekbarDividerLineWidth * 9) ;
            int dividerLineInterval = widthWithNotContainingPaddingAndDividerLineWidth / 9;
            for(int i = 0; i < 10; i++) {
                final int dividerLineX = ( seekbarDividerLineWidth + dividerLineInterval ) * i + getPaddingLeft();
                canvas.drawLine(dividerLineX, getPaddingTop() /2,
                        dividerLineX + seekbarDividerLineWidth, getPaddingTop() - seekbarDividerLineHeight, paint);
            }
        }

    }
    /**
     * Per-genre cache of melody volume, melody instrument and the accompaniment instrument and
     * volume maps. The init methods store the given maps by reference, while the per-instrument
     * setters create an empty map on first use when none was given.
     */
    class UserEditedVolumeAndInstrumentSettings{
        private int editedMelodyVolume, edtiedMelodyInstrumentNum;
        private Map<EnumAcompanimentInstrument, Float> editedInstrumentVolumeMap;
        private Map<EnumAcompanimentInstrument, Integer> editedInstrumentNumberMap;
        public Map<EnumAcompanimentInstrument, Integer> getEditedInstrumentNumberMap() {
            return editedInstrumentNumberMap;
        }
        public void initEditedInstrumentVolumeMap(Map<EnumAcompanimentInstrument, Float> editedInstrumentVolumeMap) {
            this.editedInstrumentVolumeMap = editedInstrumentVolumeMap;
        }
        public void initEditedInstrumentNumberMap(Map<EnumAcompanimentInstrument, Integer> editedInstrumentNumberMap) {
            this.editedInstrumentNumberMap = editedInstrumentNumberMap;
        }

        public void setEditedInstrumentNumberMap(EnumAcompanimentInstrument enumAcompanimentInstrument, int midiInstrumentNumber) {
            if (editedInstrumentNumberMap == null) {
                editedInstrumentNumberMap = new HashMap<>();
            }
            editedInstrumentNumberMap.put(enumAcompanimentInstrument, midiInstrumentNumber);

        }

        public Map<EnumAcompanimentInstrument, Float> getEditedInstrumentVolumeMap() {
            return editedInstrumentVolumeMap;
        }

        public void setEditedInstrumentVolumeMap(EnumAcompanimentInstrument enumAcompanimentInstrument, float volumeRate) {
            if (editedInstrumentVolumeMap == null) {
                editedInstrumentVolumeMap = new HashMap<>();
            }
            editedInstrumentVolumeMap.put(enumAcompanimentInstrument, volumeRate);

        }
        public int getEditedMelodyVolume() {
            return editedMelodyVolume;
        }
        public void setEditedMelodyVolume(int melodyVolume) {
            this.editedMelodyVolume = melodyVolume;
        }
        public int getEdtiedMelodyInstrumentNum() {
            return edtiedMelodyInstrumentNum;
        }
        public void setEdtiedMelodyInstrumentNum(int instrumentNumber) {
            this.edtiedMelodyInstrumentNum = instrumentNumber;
        }
    }
    @Override
    protected void onStop() {
        // Leaving the foreground cancels any running export so it does not go on after the screen
        // is gone; onDestroy and finish repeat the check.
        if (ExportFileReceiver.isRunningExportingProgress) {
            Utils.stopExportingFiles();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (ExportFileReceiver.isRunningExportingProgress) {
            Utils.stopExportingFiles();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The receiver field is only set after the score loads, so an early finish from onCreate
        // skips unregistering; otherwise the receiver registered in onCreate is removed here.
        if (completeExportProcessingReceiver != null) {
            unregisterReceiver(completeExportProcessingReceiver);
        }
        if (ExportFileReceiver.isRunningExportingProgress) {
            Utils.stopExportingFiles();
        }
        super.finish();
    }
}
