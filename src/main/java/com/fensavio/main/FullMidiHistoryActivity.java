/*
 * Lists the full-track MIDI files saved under an expert id, so each one can be played back, copied
 * to external storage or shared. The activity reads the id from its intent, sizes its views, and
 * on every start puts a new list fragment into its container. That fragment builds one row per
 * file in that id's directory, taking title, genre and play time from JSON kept in shared
 * preferences under the file name. Tapping a row opens a download/share popup that the fragment
 * adds to the activity's root layout. Tapping a row's play icon drives one media player that all
 * rows share.
 */
package com.fensavio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.loopj.android.http.RequestHandle;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares its root layout, current popup and description text with the nested fragment, which
 * reaches them through public fields and adds or removes the popup itself.
 */
public class FullMidiHistoryActivity extends ActivitiesManagerActivity {

    /**
     * Root layout that holds the download/share popup; the fragment adds the popup here and
     * removes the old one first.
     */
    public ConstraintLayout libMain;
    /**
     * Popup currently attached to the root layout, or null before the first row tap; kept so a
     * later tap can remove it before adding a new one.
     */
    public View fullMidiDownShareExportPopupView;
    /**
     * Shows the file count that the fragment writes in its onCreate.
     */
    public TextView descTextView;

    private ProgressDialog progressDialog;

    /**
     * Expert id from the intent; it names the subdirectory the fragment lists.
     */
    private int uid;

    private Map<String, RequestHandle> midiDownRequestHandle;
    private List<String> midiFileNameList;

    @Override
    protected void onCreate (Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.full_midi_history_activity);

        libMain = (ConstraintLayout) findViewById(R.id.lib_main);

        // A missing "expert_uid" extra gives -1, so any negative value means no id was passed.
        uid = getIntent().getIntExtra("expert_uid", -1);
        // Finishing here, before any view work, means the list is never built for an invalid id; a
        // finish() called inside onCreate also makes the framework skip onStart, where the
        // fragment would be added.
        if (uid < 0) {
            finish();
            return;
        }

        setResizeText(R.id.full_track_midi_title, 70);
        setResizeText(R.id.full_midi_list_description, 50);
        setTextViewHeightMargin(R.id.full_midi_list_description, 118);
        setTextViewHeightMargin(R.id.full_midi_list_description4_margin, 28);

        setResizeText(R.id.empty_desc, 50);
        setTextViewWidthMargin(R.id.empty_img_area, 450);
        setTextViewHeightMargin(R.id.empty_img_area, 450);
        setTextViewHeightMargin(R.id.empty_des_bottom_margin, 70);

        // Looked up only after the sizing calls; the fragment writes into it, so it must be set
        // before the fragment's onCreate runs in onStart.
        descTextView = (TextView) findViewById(R.id.full_midi_list_description);

    }

    /**
     * A new fragment is built on every call, and replace() drops the old one, so the list is
     * rebuilt from disk each time the activity starts again, for example after the user returns
     * from sharing.
     */
    private void setFragment () {

        FullTrackMidiDownListFragment fullTrackMidiDownListFragment = new FullTrackMidiDownListFragment();
        // setContext has to run before the fragment is attached: the fragment's onCreate returns
        // at once without a context, and an instance made any other way shows no rows.
        fullTrackMidiDownListFragment.setContext(this, uid);
        android.app.FragmentManager fragmentManager = getFragmentManager();
        // commitAllowingStateLoss lets the transaction go through even if the activity's state has
        // already been saved, at the cost of the change not being restored with that state.
        fragmentManager
                .beginTransaction()
                .replace(R.id.full_midi_fragment, fullTrackMidiDownListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onStart () {
        super.onStart();
        setFragment();
    }

    @Override
    protected void onResume () {
        super.onResume();

        BuyItem prevSubsPlan = BuyItemManager.getBuyItem("prev_expert");
        BuyItem expertSubsPlan = BuyItemManager.getBuyItem("function_expert");

        // The purchase banner shows only when a "prev_expert" item exists and no "function_expert"
        // item does; every other combination hides it.
        if (expertSubsPlan != null || prevSubsPlan == null) {
            ((ConstraintLayout) findViewById(R.id.buy_subs)).setVisibility(View.INVISIBLE);
        }else {
            ConstraintLayout buySubs = (ConstraintLayout) findViewById(R.id.buy_subs);
            buySubs.setVisibility(View.VISIBLE);
            // The empty listener makes the banner take taps, so they don't reach the list beneath
            // it.
            buySubs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            setResizeText(R.id.expert_buy_description, 65);
            setResizeText(R.id.expert_buy_button, 65);

            TextView expertSubsButtonTv = (TextView) findViewById(R.id.expert_buy_button);
            setTextViewHeightMargin(R.id.expert_buy_button, 160);
            setTextViewWidthMargin(R.id.expert_buy_button, 900);
            expertSubsButtonTv.setBackground(getRadiusDrawableByNote5(80, "#ed0080"));
            // Only this button opens the purchase screen; the rest of the banner just absorbs
            // taps.
            expertSubsButtonTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FullMidiHistoryActivity.this,
                            PurchasePlanActivity.class);
                    FullMidiHistoryActivity.this.startActivity(intent);
                }
            });
        }
    }

    /**
     * Builds its rows in onCreate, so it depends on setContext having been called first; the media
     * player and the last tapped play icon are shared by every row's listeners.
     */
    public static class FullTrackMidiDownListFragment extends PreferenceFragment {

        /**
         * Set only through setContext and never by the framework; a null value turns onCreate into
         * a no-op.
         */
        private FullMidiHistoryActivity context;
        private int uid;
        /**
         * Language code of the current locale, set in setContext; each row uses it to pick its
         * date pattern.
         */
        private String strLanguage;
        private MediaPlayer mediaPlayer;
        /**
         * Play icon of the row last tapped; the playback toggle compares it with the tapped icon
         * to tell "same row" from "switch rows".
         */
        private ImageView previusPlayImageView;

        @Override
        public void onCreate (Bundle bundle) {
            super.onCreate(bundle);
            // Without the activity there is no path, no shared preferences and no views to update,
            // so no rows are added.
            if (context == null)
                return;
            addPreferencesFromResource(R.xml.settings_activity_pref);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // Holds one JSON string per file, keyed by the file's name, with "songName",
            // "genreCode" and "playTime".
            SharedPreferences fullTrackSp = context.getSharedPreferences("full_track_midi_library", 0);

            ConstraintLayout noMidiTrackFilesView = (ConstraintLayout) context.findViewById(R.id.no_midi_track_files);
            ConstraintLayout buySubs = (ConstraintLayout) context.findViewById(R.id.buy_subs);

            // The directory for this expert id; listFiles() gives null when it doesn't exist or
            // can't be read, which the check below treats the same as an empty directory.
            String path = context.internalFullMidiPath + "/" + uid;
            File fullMidiDir = new File(path);
            if (fullMidiDir.listFiles() != null && fullMidiDir.listFiles().length > 0) {
                if (context != null && context.descTextView != null) {
                    context.descTextView.setText(
                            String.format(getResources().getString(R.string.full_track_midi_down_desc), fullMidiDir.listFiles().length));
                }
                File[] fullMidiFiles = fullMidiDir.listFiles();
                // Walks the array from its last entry to its first, so rows appear in the reverse
                // of the order listFiles() returned; that order itself is up to the file system.
                for (int i = fullMidiFiles.length - 1; i >= 0; i--) {
                    String fileName = fullMidiFiles[i].getName();
                    preferenceScreen.addPreference(getPreference(fullTrackSp, uid, fileName));
                }
                // With at least one file, the empty-state view is hidden and the banner behind the
                // list gets the translucent black_70 colour instead of solid black.
                noMidiTrackFilesView.setVisibility(View.INVISIBLE);
                buySubs.setBackgroundColor(
                        context.getResources().getColor(R.color.black_70));

            }else {
                // The empty case still writes the description, with a count of 0, so the text
                // never keeps a placeholder.
                if (context != null && context.descTextView != null) {
                    context.descTextView.setText(
                            String.format(getResources().getString(R.string.full_track_midi_down_desc), 0));
                }
                noMidiTrackFilesView.setVisibility(View.VISIBLE);
                buySubs.setBackgroundColor(
                        context.getResources().getColor(R.color.black));
            }
        }

        /**
         * Must be called before the fragment is attached, because onCreate reads both values; the
         * language is fixed here and not read again for each row.
         */
        public void setContext (FullMidiHistoryActivity context, int uid) {
            this.context = context;
            this.uid = uid;

            strLanguage = context.getResources().getConfiguration().locale.getLanguage();
        }

        /**
         * Each call creates a new player and starts it as soon as it is prepared, showing the
         * pause icon on the given view. If the file cannot be opened, the exception is
         * printed and the player is released without being prepared.
         */
        private void setMediaPlayer (final ImageView previusPlayImageView, String filePath) {

            // Replaces the field without releasing any earlier player, so callers release the old
            // one and set it to null before calling.
            mediaPlayer = new MediaPlayer();
            try {
                FileDescriptor fd = new FileInputStream(filePath).getFD();
                mediaPlayer.setDataSource(fd);

            }catch (FileNotFoundException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError (MediaPlayer mediaPlayer, int i, int i1) {
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared (MediaPlayer mediaPlayer) {
                    previusPlayImageView.setImageResource(R.drawable.edit_track_ic_pause);
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion (MediaPlayer mediaPlayer) {
                    previusPlayImageView.setImageResource(R.drawable.edit_track_ic_play);
                }
            });
            // prepareAsync returns at once; playback and the pause icon only happen in onPrepared,
            // so until then isPlaying() stays false and the toggle treats the player as not
            // playing.
            mediaPlayer.prepareAsync();
        }

        @Override
        public void onDestroy () {
            super.onDestroy();
            // Stopping here keeps audio from going on after the fragment is gone. The player is
            // released and the reference cleared so that a later tap builds a new player.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }

        /**
         * Builds a fresh full-screen popup for one file: songName and genre fill the header,
         * downFileName is the name the copy gets, and fileName is the full path of the source
         * file.
         */
        private View getFullTrackMidiDownShareExportPopup (String songName, int genre, String downFileName, String fileName) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View mainView = inflater.inflate(R.layout.fulltrack_midi_down_share_popup, null);

            // Sized to the activity's screen fields so the popup covers the whole root layout.
            mainView.setLayoutParams(new ConstraintLayout.LayoutParams(context.SCREEN_WIDTH, context.SCREEN_HEIGHT));

            ((ImageView) mainView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View view) {
                    mainView.setVisibility(View.INVISIBLE);
                }
            });

            TextView titleTextView = ((TextView) mainView.findViewById(R.id.title_text));
            context.setTextViewWidthMargin(mainView, R.id.title_text, 1120);
            context.setTextViewHeightMargin(mainView, R.id.title_text, 186);
            context.setResizeText(mainView, R.id.title_text, 60);

            float backCornerRadius = context.getPxSizeByHeight(93);

            // The radius goes into the first four entries here and into the last four for the menu
            // back panel below, so each of the two backgrounds rounds a different pair of corners.
            titleTextView.setBackground(context.getRadiusDrawableByNote5(
                    getResources().getColor(R.color.instrument_1),
                    new float[]{backCornerRadius, backCornerRadius, backCornerRadius, backCornerRadius, 0, 0, 0, 0}));

            int menuPannelHeight;
            // Aspect ratios from 1.3 to 1.5 inclusive get a menu panel height of 900; every other
            // ratio gets 880.
            if (SplashActivity.ASPECT_RATIO >= 1.3f && SplashActivity.ASPECT_RATIO <= 1.5f)
                menuPannelHeight = 900;
            else
                menuPannelHeight = 880;

            context.setTextViewWidthMargin(mainView, R.id.right_margin, 60);
            context.setTextViewHeightMargin(mainView, R.id.close_text_height, 105);
            context.setTextViewHeightMargin(mainView, R.id.menu_pannel, menuPannelHeight);
            ((TextView) mainView.findViewById(R.id.menu_back_pannel)).
                    setBackground(context.getRadiusDrawableByNote5(
                            getResources().getColor(R.color.white),
                            new float[]{0, 0, 0, 0, backCornerRadius, backCornerRadius, backCornerRadius, backCornerRadius}));
            context.setTextViewWidthMargin(mainView, R.id.menu_pannel, 960);

            ((TextView)mainView.findViewById(R.id.full_track_midi_desc)).setLineSpacing(0, 1.5f);

            context.setResizeText(mainView, R.id.sonttitle_genre, 65);
            context.setResizeText(mainView, R.id.full_track_midi_desc, 50);
            context.setTextViewHeightMargin(mainView, R.id.bottom_margin, 100);

            context.setResizeText(mainView, R.id.download_text, 55);
            context.setTextViewHeightMargin(mainView, R.id.download_text, 160);
            context.setResizeText(mainView, R.id.share_text, 55);
            context.setTextViewHeightMargin(mainView, R.id.share_text, 160);
            context.setTextViewHeightMargin(mainView, R.id.share_text_top_margin, 50);

            // Names longer than 10 characters keep their first 8 and get "..." appended, so
            // "Summer Night Drive" (18 characters) becomes "Summer N...", 11 characters in all;
            // names of 10 or fewer stay whole.
            if (songName.length() > 10) {
                songName = songName.substring(0, 8);
                songName += "...";
            }

            // Two spaces separate the name from the genre label; a genre of -1, from a row whose
            // JSON was missing or unreadable, is still passed to the lookup here.
            songName = songName + "  " + GenreEnum.getGenreStringAt(context, genre);
            ((TextView)mainView.findViewById(R.id.sonttitle_genre)).setText(songName);
            TextView downTextView = ((TextView)mainView.findViewById(R.id.download_text));
            downTextView.setBackground(context.getStrokeRadiusDrawableByNote5(80, "#ed0080", 2));
            downTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View view) {
                    // The popup is hidden before the copy, so it stays closed even when the copy
                    // fails; an IOException is only printed and no toast is shown.
                    mainView.setVisibility(View.INVISIBLE);

                    // The target is the activity's external audio path joined directly to the
                    // export name, with no separator added here, and the toast shows the resulting
                    // absolute path.
                    File midiFile = new File(context.externalAudioPath + downFileName);
                    try {
                        Utils.copyFile(new File(fileName), midiFile);

                        Toast.makeText(context, String.format(FullTrackMidiDownListFragment.this.getResources().getString(R.string.download_succeed), midiFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            TextView shareTextView = ((TextView)mainView.findViewById(R.id.share_text));
            shareTextView.setBackground(context.getStrokeRadiusDrawableByNote5(80, "#ed0080", 2));
            shareTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View view) {
                    mainView.setVisibility(View.INVISIBLE);
                    // The file is first copied into internal storage, so it can be exposed through
                    // the "com.fensavio.main_export" FileProvider with a read grant.
                    String filePath = Utils.getInternalPath(context) + downFileName;

                    try {
                        File midiFile = new File(filePath);
                        Utils.copyFile(new File(fileName), midiFile);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        Uri uri = null;
                        try {
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the provider's configured paths; uri then stays null and the
                            // share still goes ahead.
                            uri = FileProvider.getUriForFile(context, "com.fensavio.main_export", midiFile);
                        }catch (IllegalArgumentException e) {
                            Log.e("File Selector", "The selected file can't be shared: " + midiFile.getName());
                        }
                        if (uri != null) {
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setDataAndType(uri, context.getContentResolver().getType(uri));
                        } else {
                            share.setDataAndType(null, "");
                        }
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // Intent.setType clears any data set earlier, so the file reaches the
                        // receiving app only through EXTRA_STREAM, together with the read grant
                        // flag.
                        share.setType("audio/*");
                        startActivityForResult(Intent.createChooser(share, "Share File"), 11);
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            return mainView;
        }

        /**
         * Makes one row for a file whose name has to contain ".mid" and start with digits before
         * the first "_"; otherwise substring or parseLong below throws while the row view is
         * built.
         */
        private Preference getPreference (final SharedPreferences fullTrackSp, final int uid, String fileName) {

            // Computed once per row, outside onCreateView, and reused each time the view is
            // created.
            int preferenceHeight = (int) context.getPxSizeByHeight(218);
            return new Preference(context) {

                @Override
                protected View onCreateView (ViewGroup parent) {
                    // The view from super is thrown away; the row uses its own inflated layout,
                    // and all listeners are attached again each time the view is created.
                    super.onCreateView(parent);
                    LayoutInflater inflater = context.getLayoutInflater();
                    final View preferenceView = inflater.inflate(R.layout.preference_midi_item, null);
                    preferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, preferenceHeight));
                    context.setTextViewWidthMargin(preferenceView, R.id.playback_right_margin, 53);
                    context.setTextViewWidthMargin(preferenceView, R.id.down_icon_area, 80);
                    context.setTextViewHeightMargin(preferenceView, R.id.down_icon_area, 80);
                    context.setTextViewWidthMargin(preferenceView, R.id.share_icon_area, 80);
                    context.setTextViewHeightMargin(preferenceView, R.id.share_icon_area, 80);
                    context.setTextViewWidthMargin(preferenceView, R.id.between_icon_margin, 60);
                    context.setTextViewHeightMargin(preferenceView, R.id.between_icon_margin, 10);
                    context.setTextViewWidthMargin(preferenceView, R.id.down_icon_left_margin, 30);

                    TextView titleTextView = (TextView) preferenceView.findViewById(R.id.title);
                    TextView dateTextView = (TextView) preferenceView.findViewById(R.id.date);
                    TextView playTimeTextView = (TextView) preferenceView.findViewById(R.id.playtime);

                    DateFormat df;
                    // "ko" and "en" get fixed patterns; any other language falls back to
                    // SimpleDateFormat's default pattern for the default locale.
                    if ("ko".equals(strLanguage)) {
                        df = new SimpleDateFormat("yyyy.MM.dd a hh:mm");
                    }else if ("en".equals(strLanguage)) {
                        df = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
                    }else {
                        df = new SimpleDateFormat();
                    }

                    String dateDesc = fileName;
                    // Cuts at the last ".mid", so "1234_5.mid" gives "1234_5"; the split below
                    // then gives regDate 1234, and a name without ".mid" makes substring throw.
                    dateDesc = dateDesc.substring(0, dateDesc.lastIndexOf(".mid"));

                    // the file name starts with the registration timestamp
                    final long regDate = Long.parseLong(dateDesc.split("_")[0]);
                    String strDate = df.format(new Date(regDate));

                    String title = "";
                    int genre = -1;
                    try {
                        JSONObject midiInfo;
                        // A missing entry leaves title empty, genre -1 and the title, date and
                        // play-time texts unset.
                        String jsonString = fullTrackSp.getString(fileName, null);
                        if (jsonString != null) {
                            midiInfo = new JSONObject(jsonString);
                            // Any missing key throws JSONException, which skips setting the texts;
                            // a genre read before a missing "playTime" still reaches the genre
                            // label below.
                            title = midiInfo.getString("songName");
                            genre = midiInfo.getInt("genreCode");
                            int playTime = midiInfo.getInt("playTime");
                            // playTime is in milliseconds: 125000 becomes 125 seconds, then minute
                            // 2 and second 5, each padded to "02" and "05", giving "02:05"; zero
                            // or negative values leave the play-time text as it is.
                            if (playTime > 0) {
                                playTime = playTime / 1000;
                                String minute = String.valueOf(playTime / 60);
                                String second = String.valueOf(playTime % 60);
                                minute = playTime / 60 < 10 ? "0" + minute : minute;
                                second = playTime % 60 < 10 ? "0" + second : second;

                                dateDesc = minute + ":" + second;
                                playTimeTextView.setText(dateDesc);
                            }
                            titleTextView.setText(title);
                            dateTextView.setText(strDate);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Copied into a final local so the click listener can use it; -1 means no
                    // genre was read.
                    final int midiFileGenreCode = genre;

                    context.setResizeText(preferenceView, R.id.title, 55);
                    context.setResizeText(preferenceView, R.id.date, 35);
                    context.setResizeText(preferenceView, R.id.genre, 40);
                    context.setResizeText(preferenceView, R.id.playtime, 40);

                    TextView genreTv = (TextView) preferenceView.findViewById(R.id.genre);
                    if (midiFileGenreCode >= 0) {
                        genreTv.setText(GenreEnum.getGenreStringAt(context, midiFileGenreCode));
                    }

                    // Full path of the source file, built from the activity's MIDI path, the uid
                    // and the file name; both the popup and the player read from it.
                    final String fullMidiUidPath = context.internalFullMidiPath + (uid
                            ) + "/" + fileName;
                    final String songName = title;
                    preferenceView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick (View view) {
                            Date date = new Date(regDate);
                            // Export name made from the registration time plus genre: a genre of 3
                            // ends it with "_3.mid", and -1 gives "_-1.mid". hh is the 12-hour
                            // field.
                            DateFormat df = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss", Locale.getDefault());
                            String fileName = df.format(date);

                            fileName += "_" + midiFileGenreCode + ".mid";

                            // Removing the old popup first means at most one popup is ever
                            // attached to the root layout.
                            if (context.fullMidiDownShareExportPopupView != null) {
                                context.libMain.removeView(context.fullMidiDownShareExportPopupView);
                            }

                            context.fullMidiDownShareExportPopupView =
                                    getFullTrackMidiDownShareExportPopup(songName, midiFileGenreCode, fileName, fullMidiUidPath);
                            // The empty listener makes the popup take taps on its backdrop, so
                            // they don't reach the rows beneath it.
                            context.fullMidiDownShareExportPopupView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick (View view) {
                                }
                            });
                            context.libMain.addView(context.fullMidiDownShareExportPopupView);

                            context.fullMidiDownShareExportPopupView.setVisibility(View.VISIBLE);
                        }
                    });

                    final ImageView  playImageView = (ImageView) preferenceView.findViewById(R.id.playback);
                    playImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick (View view) {

                            // toggle playback; a different item restarts the player with its file
                            if (mediaPlayer == null) {
                                setMediaPlayer(playImageView, fullMidiUidPath);

                            }else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                // The icon reset goes to the row stored as previous, which is the
                                // row now playing, not necessarily the one tapped.
                                mediaPlayer.pause();
                                previusPlayImageView.setImageResource(R.drawable.edit_track_ic_play);
                                // Switching items while playing pauses the old item, releases the
                                // player and sets its reference to null, then starts a new
                                // player for the tapped file.
                                if (previusPlayImageView != playImageView) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    setMediaPlayer(playImageView, fullMidiUidPath);
                                }
                            }else {
                                // Not playing covers paused, finished and still preparing. Tapping
                                // the same row again calls start(), which resumes a paused player
                                // or plays a finished one from the start; tapping another row
                                // releases the player and loads the tapped file.
                                if (previusPlayImageView != playImageView) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    setMediaPlayer(playImageView, fullMidiUidPath);
                                }else {
                                    playImageView.setImageResource(R.drawable.edit_track_ic_pause);
                                    mediaPlayer.start();
                                }
                            }
                            // Updated on every tap, even when the player failed to open, so the
                            // next tap compares against this row.
                            previusPlayImageView = playImageView;
                        }
                    });

                    return preferenceView;
                }
            };
        }
    }
}
