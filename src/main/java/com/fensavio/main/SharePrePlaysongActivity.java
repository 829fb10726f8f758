/*
 * Shows a preview screen for a finished share file, with the cover bitmap held in
 * ShareEditSongInfoActivity.currentEditSongBitmap, a subtitle and hash text, and play, stop and
 * share buttons. The intent carries two paths: outfilepath is checked and later sent to a share
 * chooser as video, and m4afilepath is played through a MediaPlayer. The mediaPlayer field and the
 * flags isPlaySong and isStopSong are shared by the button listeners, the player's completion
 * listener and the lifecycle methods. Stopping sets isStopSong so that the next play tap builds a
 * fresh player, and onStop and onDestroy reuse the stop button's handler.
 */
package com.fensavio.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharePrePlaysongActivity extends MainFragmentActivity {
    private int remainHeight;
    private int coverImageWidth;
    private View imageViewStopSound;
    private MediaPlayer mediaPlayer;
    private boolean isPlaySong;
    private View imageViewPlaySound;
    private boolean isStopSong = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.coverImageWidth = currentDeviceDisplayWidth - ((int) margin15 * 6);

        // Keeps the display awake for as long as this window is shown, so playback is not cut off
        // by the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.share_pre_play_song_activity);

        initViews();

        //hide topRightText
        topRightText.setVisibility(View.INVISIBLE);

        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/NotoSans-Regular.ttf");

        //set subtitle font, text size and position
        //noinspection deprecation
        TextView coverSubTitle = (TextView) findViewById(R.id.subtitle);
        coverSubTitle.setTypeface(typeface);
        float subTitleTextSize = getTextViewSize(4.5138F);
        // The size is applied as raw pixels, so it is not scaled again by the sp unit or the
        // user's font scale.
        coverSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);

        int subTitleHeight = getResizedByDisplayStandardValue(LayoutParams.WRAP_CONTENT, getRateFromPx(LayoutParams.WRAP_CONTENT, 125));
        LayoutParams subTitleParams = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, subTitleHeight);
        // Pins the subtitle to the top guideline and stretches it across the parent's width.
        subTitleParams.topToTop = R.id.guidelineTop;
        subTitleParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        subTitleParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        coverSubTitle.setLayoutParams(subTitleParams);
        // The left padding equals the bar height, so the text is indented by as much as the
        // subtitle is tall.
        coverSubTitle.setPadding(subTitleHeight, 0, 0, 0);

        final Intent intent = getIntent();
        // Both paths must be present as extras from the launching screen, because getExtras() is
        // dereferenced directly.
        final String outFilePath = intent.getExtras().getString("outfilepath");
        final String m4aFilePath  = intent.getExtras().getString("m4afilepath");

        // When the output path is not an existing regular file, a toast is shown and finish() is
        // requested.
        if(checkNormalShareFile(outFilePath) == false) {
            Utils.showToast(this, currentDeviceDisplayHeight, this.getLayoutInflater(), getResources().getString(R.string.cannot_play_share_file));
            finish();
        }

        ImageView imageView = (ImageView)findViewById(R.id.imageview_cover_img);
        // The cover is taken from a static field of ShareEditSongInfoActivity rather than from the
        // intent, so that screen must have set it first.
        final Drawable drawable = new BitmapDrawable(getResources(), ShareEditSongInfoActivity.currentEditSongBitmap);
        imageView.setBackground(drawable);

        float hashTextSize = getTextViewSize(4.861F);
        int hashTextHeight = this.getResizedByDisplayStandardValue(LayoutParams.WRAP_CONTENT, getRateFromPx(LayoutParams.WRAP_CONTENT, 160));
        TextView textViewHashHumon = (TextView) findViewById(R.id.textview_hash_humon);
        textViewHashHumon.setTextSize(TypedValue.COMPLEX_UNIT_PX, hashTextSize);
        LayoutParams hashParams = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, hashTextHeight);
        hashParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        hashParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        // The hash text is anchored to the bottom guideline, opposite the subtitle at the top.
        hashParams.bottomToBottom = R.id.guidelineBottom;
        textViewHashHumon.setLayoutParams(hashParams);

        //set play stop imageview position
        int playHeight = this.getResizedByDisplayStandardValue(LayoutParams.MATCH_PARENT, getRateFromPx(LayoutParams.MATCH_PARENT, 232));
        int stopHeight = this.getResizedByDisplayStandardValue(LayoutParams.MATCH_PARENT, getRateFromPx(LayoutParams.MATCH_PARENT, 185));
        final int bottomButtonMargin = this.getResizedByDisplayStandardValue(LayoutParams.MATCH_PARENT, getRateFromPx(LayoutParams.MATCH_PARENT, 60));
        this.imageViewStopSound = findViewById(R.id.imageview_play_stop);
        // The stop and share buttons are squares of stopHeight, while play uses the larger
        // playHeight.
        RelativeLayout.LayoutParams stopParams = new RelativeLayout.LayoutParams(stopHeight, stopHeight);
        stopParams.setMargins(bottomButtonMargin, 0, bottomButtonMargin, 0);
        stopParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Button row order: play is centred, stop sits right of play, and share sits right of
        // stop.
        stopParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageview_play_sound);
        this.imageViewStopSound.setLayoutParams(stopParams);
        this.imageViewStopSound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a player exists. After stop() the player needs preparing
                // again, so isStopSong tells the play handler to rebuild it rather than call
                // start().
                if(mediaPlayer != null) {
                    Utils.setScreenForGA(getApplication(), "7.CoverImage_Stop");
                    mediaPlayer.stop();

                    imageViewPlaySound.setBackgroundResource(R.drawable.btn_big_play_selector);
                    imageViewStopSound.setVisibility(View.INVISIBLE);
                    isPlaySong = false;
                    isStopSong = true;
                }
            }
        });

        this.imageViewPlaySound = findViewById(R.id.imageview_play_sound);
        RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(playHeight, playHeight);
        playParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.imageViewPlaySound.setLayoutParams(playParams);
        this.imageViewPlaySound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setScreenForGA(getApplication(), "7.CoverImage_Play");
                // Toggles between play and pause. For example, the first tap finds no player and
                // builds one. A second tap pauses. A third tap sees position > 0 with isStopSong
                // false, so it resumes with start(). After stop or completion, isStopSong is true
                // and the player is rebuilt.
                if(isPlaySong == false) {
                    isPlaySong = true;

                    if(mediaPlayer != null && mediaPlayer.getCurrentPosition()>0) {
                        if(isStopSong) {
                            initPrePlaySoundMediaPlayer(m4aFilePath);
                        } else {
                            mediaPlayer.start();
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        }
                    } else {
                        // Reached when there is no player yet or its position is still 0.
                        initPrePlaySoundMediaPlayer(m4aFilePath);
                    }

                    isStopSong = false;
                    imageViewPlaySound.setBackgroundResource(R.drawable.btn_pause_selector);
                    imageViewStopSound.setVisibility(View.VISIBLE);
                } else {
                    imageViewPlaySound.setBackgroundResource(R.drawable.btn_big_play_selector);
                    // mediaPlayer is non-null here, because isPlaySong only becomes true in the
                    // branch above, and initPrePlaySoundMediaPlayer assigns a new player before
                    // anything that can throw.
                    mediaPlayer.pause();
                    isPlaySong = false;
                }

            }
        });

        //share
        final View imageViewShareFile = findViewById(R.id.imageview_share_file);
        RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(stopHeight, stopHeight);
        shareParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageview_play_stop);
        shareParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageViewShareFile.setLayoutParams(shareParams);
        imageViewShareFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setScreenForGA(getApplication(), "7.CoverImage_SNS");
                // Shares the output file as a file Uri with a generic video MIME type.
                Intent share = new Intent(Intent.ACTION_SEND);
                File mediaShareFile = new File(outFilePath);
                Uri uri = Uri.fromFile(mediaShareFile);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("video/*");
                // The chooser makes the user pick a target app on every tap.
                startActivity(Intent.createChooser(share, "Share to"));
            }
        });
    }

    /**
     * Returns true only when the path names an existing regular file. A null path makes the File
     * constructor throw, and the catch turns that into false.
     */
    private boolean checkNormalShareFile(final String outFilePath) {
        boolean isNormlaFileFlag = true;
        try {
            File media = new File(outFilePath);
            if(media != null && media.isFile() == false) {
                isNormlaFileFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isNormlaFileFlag = false;
        }
        return isNormlaFileFlag;
    }

    /**
     * Builds the player used by the play button and wires the callbacks that keep the button state
     * in step with playback.
     */
    private void initPrePlaySoundMediaPlayer(final String soundFilePath) {
        try {
            // Each call builds a new MediaPlayer and releases any earlier one first.
            if (mediaPlayer != null) {
                // Releasing the earlier player frees its native resources before the field is
                // overwritten.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            File file;
            try {
                file = new File(soundFilePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                FileDescriptor fileDescriptor = fileInputStream.getFD();
                // The data source is passed as a descriptor taken from a FileInputStream opened on
                // the path.
                mediaPlayer.setDataSource(fileDescriptor);

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false makes MediaPlayer call the completion listener after an
                        // error, so the buttons are reset the same way as at the end of the track.
                        return false;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starts playback once asynchronous preparation finishes.
                        mp.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Restores the idle state, so the next play tap goes through
                        // initPrePlaySoundMediaPlayer again.
                        isPlaySong = false;
                        isStopSong = true;

                        imageViewPlaySound.setBackgroundResource(R.drawable.btn_big_play_selector);
                        imageViewStopSound.setVisibility(View.INVISIBLE);
                    }
                });

                // When the position reads above zero, the player is prepared synchronously, sought
                // and started here. Otherwise preparation runs in the background.
                if(mediaPlayer != null && mediaPlayer.getCurrentPosition()>0) {
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                    mediaPlayer.start();
                } else {
                    mediaPlayer.prepareAsync();
                }

            } catch (FileNotFoundException e) {
                // A missing sound file is only logged, and the new player is left without a data
                // source.
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //after prepareAsync(), start() is called by the setOnPreparedListener

    }

    @Override
    protected void onStop() {
        // Stops playback when the screen leaves the foreground, using the same path as a stop tap,
        // which is a no-op if no player was built.
        if(this.imageViewStopSound != null) {
            this.imageViewStopSound.callOnClick();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Repeats the stop on destruction in case onStop did not already stop the player.
        if(this.imageViewStopSound != null) {
            this.imageViewStopSound.callOnClick();
        }

        super.onDestroy();
    }
}
