/*
 * Supplies the rows of a draggable song list, where row positions index two lists in step: the
 * item list of pairs, whose first value is the stable id, and songDaoList, which holds each row's
 * song data. Binding fills each row with title, square thumbnail, duration, genre, registration
 * date and a vocal or background icon. A tap on a row's play icon posts a message to playHandler.
 * The handler resets the previously playing row and passes the song to playSong, which pauses,
 * restarts or builds a new player through PlaySongTask. The MediaPlayer and the last play icon are
 * static, so every adapter instance and the static stopPlaySong and isPlayingSong share one
 * playback state. Row taps open an edit/export panel, or toggle delete selection in reorder mode,
 * and long taps hand the row to the activity's select mode.
 */
package com.fensavio.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.woxthebox.draglistview.DragItemAdapter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Positions from the library and from each holder are used to index both mItemList and
 * songDaoList, so the two lists must keep the same order and length.
 */
class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    /**
     * The grab handle id and the long-press flag are read by every ViewHolder constructor and
     * passed on to the library's holder.
     */
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    /**
     * Parallel to the item list; every listener bounds-checks against it before indexing.
     */
    private List<SongDao> songDaoList;
    /**
     * A single player shared across adapter instances; null means no song is loaded and the next
     * play must generate a file.
     */
    private static MediaPlayer mediaPlayer;
    private int smallPlayIconResourceId, smallStopIconResourceId;
    /**
     * The play icon of the row that was last sent to playSong, kept so its icon can be reset when
     * another row starts.
     */
    private static ImageView previousPlayImageView;
    /**
     * Thumbnail side in pixels; 160 is kept only when no parent activity exists to scale it.
     */
    private int thumbNailWidth = (int)((float)160);
    /**
     * The generated audio file of the last play; it is deleted before a new one is generated.
     */
    private File willPlayFile;
    /**
     * The edit/export panel that is currently expanded, collapsed on the next bind or when another
     * row is tapped.
     */
    private View prevSelectedSongView;
    private SongListFragment songListFragment;

    ItemAdapter(SongListFragment songListFragment, ArrayList<Pair<Long, String>> list, List<SongDao> songDaoList, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.songListFragment = songListFragment;

        // Scales 160 design units by the activity's width factor, giving the square size Picasso
        // resizes thumbnails to.
        if(songListFragment != null && SongListFragment.parentLibraryActivity != null) {
            thumbNailWidth = (int) SongListFragment.parentLibraryActivity.getPxSizeByWidth((float) 160);
        }

        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids come from getUniqueItemId, so each pair's first value must be unique.
        setHasStableIds(true);
        setItemList(list);
        this.songDaoList = songDaoList;
        smallPlayIconResourceId = R.drawable.small_play_icon;
        smallStopIconResourceId = R.drawable.small_stop_icon;

        // An exact float match on 1.6 switches both icons to their _edu drawables.
        if(SplashActivity.ASPECT_RATIO == 1.6F) {
            smallPlayIconResourceId = R.drawable.small_play_icon_edu;
            smallStopIconResourceId = R.drawable.small_stop_icon_edu;
        }
    }

    /**
     * msg.what carries the row position captured at tap time and msg.obj the tapped play icon; a
     * negative position means the holder was not bound when tapped, and the message is ignored.
     */
    private Handler playHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageView playImageView = (ImageView) msg.obj;
            int currentIndex = msg.what;
            if(currentIndex >= 0) {
                // Tapping the same icon again keeps the player, so playSong can pause or restart
                // it; a different icon gets its predecessor reset to the play image and loses the
                // old player, so playSong generates a new file.
                if (previousPlayImageView != playImageView) {
                    if (previousPlayImageView != null) {
                        previousPlayImageView.setImageResource(smallPlayIconResourceId);
                    }
                    if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // The player being discarded here is stopped and released.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                }
                SongDao songDao = songDaoList.get(currentIndex);
                playSong(songDao, playImageView);
                // Set after playSong returns, including its early return when the sound font is
                // missing.
                previousPlayImageView = playImageView;
            }
        }
    };

    /**
     * Returns the holder's adapter position, which is negative when the holder is not currently
     * bound, so callers reject values below zero.
     */
    private int getPositionInCV(ItemAdapter.ViewHolder holder) {
        return holder.getAdapterPosition();
    }

    /**
     * The song's own image path is used unless it is null or contains default_album_img_, in which
     * case the current album's image path replaces it, for example a default image path on the
     * song gives the album cover; the result may still be null.
     */
    private String getThumbSongCoverImgPath(SongDao songDao) {
        String songCoverImgPath = null;

        if(songDao != null) {
            songCoverImgPath = songDao.getSongImagePath();
        }

        if(songCoverImgPath  == null || songCoverImgPath.contains("default_album_img_")) {

            if(songListFragment != null && SongListFragment.parentLibraryActivity != null &&
                    SongListFragment.parentLibraryActivity.currentSelectedAlbumDao != null) {
                songCoverImgPath = SongListFragment.parentLibraryActivity.currentSelectedAlbumDao.getAlbumImagePath();
            }
        }

        return songCoverImgPath;
    }

    /**
     * Acts only while the shared player is playing, so a paused player stays loaded; otherwise it
     * updates the last icon, stops and releases the player, and clears the field so the next play
     * builds a new one.
     */
    public static void stopPlaySong() {
        if (ItemAdapter.isPlayingSong()) {
            if(previousPlayImageView != null) {
                previousPlayImageView.setImageResource(R.drawable.small_stop_icon);
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Dereferences parentLibraryActivity without a check, so holders can be created only while
        // that activity is set.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);

        ConstraintLayout songlistLayout = (ConstraintLayout) view.findViewById(R.id.song_list_basic_pannel);
        // The row panel spans the full screen width and 280 height units scaled by the activity,
        // pinned to the parent's left, right and top.
        ConstraintLayout.LayoutParams clParams = new ConstraintLayout.LayoutParams(
                SongListFragment.parentLibraryActivity.SCREEN_WIDTH,
                (int) SongListFragment.parentLibraryActivity.getPxSizeByHeight((float) 280));
        clParams.leftToLeft = ConstraintSet.PARENT_ID;
        clParams.rightToRight = ConstraintSet.PARENT_ID;
        clParams.topToTop = ConstraintSet.PARENT_ID;
        songlistLayout.setLayoutParams(clParams);


        // Text sizes and margins go through the activity's scaling helpers; the numbers are design
        // units, not pixels.
        SongListFragment.parentLibraryActivity.setResizeText(view, R.id.text, (float) 54);
        SongListFragment.parentLibraryActivity.setTextViewWidthMargin(view,R.id.song_type_right_margin , 53);
        SongListFragment.parentLibraryActivity.setTextViewWidthMargin(view, R.id.text_right_margin, 24);
        SongListFragment.parentLibraryActivity.setResizeText(view, R.id.song_reg_time_textview, (float) 43);
        SongListFragment.parentLibraryActivity.setResizeText(view, R.id.genre_text, (float) 43);
        SongListFragment.parentLibraryActivity.setResizeText(view, R.id.song_total_play_time, (float) 43);
        SongListFragment.parentLibraryActivity.setTextViewHeightMargin(view,R.id.title_middel_margin , 34);
        SongListFragment.parentLibraryActivity.setTextViewHeightMargin(view,R.id.genre_middle_margin , 34);
        SongListFragment.parentLibraryActivity.setResizeText(view, R.id.go_edit, (float) 50);
        SongListFragment.parentLibraryActivity.setResizeText(view, R.id.go_export, (float) 50);

        SongListFragment.parentLibraryActivity.setTextViewHeightMargin(view, R.id.go_edit, 157);
        SongListFragment.parentLibraryActivity.setTextViewHeightMargin(view, R.id.go_export, 157);

        // Edit and export each take half the screen width less 3 px, for example 1080 px gives 537
        // px each.
        int editorspotNexportWidth = (SongListFragment.parentLibraryActivity.SCREEN_WIDTH / 2) - 3;
        SongListFragment.parentLibraryActivity.setTextViewWidthMarginWithoutPxCal(view, R.id.go_edit, editorspotNexportWidth);
        SongListFragment.parentLibraryActivity.setTextViewWidthMarginWithoutPxCal(view, R.id.go_export, editorspotNexportWidth);
        final ViewHolder holder = new ViewHolder(view);

        // Listeners are attached once per holder and read the position at click time, so a
        // recycled row always acts on the song it currently shows.
        holder.playbackSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.obj = view;
                msg.what = getPositionInCV(holder);
                // The 50 ms delay runs the handler after the tap returns; the position sent is the
                // one at tap time.
                playHandler.sendMessageDelayed(msg, 50);
            }
        });

        holder.editorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getPositionInCV(holder);
                // A stale or out-of-range position ends the tap without action.
                if (position < 0 || position >= songDaoList.size()) {
                    return;
                }
                final SongDao songDao = songDaoList.get(position);
                // Prepares the song state and opens the editing activity, wrapped so it can run
                // directly or as the dialog's confirm action.
                final DialogRunIf onConfirm = new DialogRunIf() {
                    @Override
                    public void runMethod() {
                        Intent intent = new Intent(SongListFragment.parentLibraryActivity, GMSActivity.class);

                        Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "song_aio");

                        // Index 0 holds pitches, 1 durations and 2 annex values; a null list
                        // starts nothing.
                        List<int[]> pitchesDurationsAnnexList = Utils.getPitchesDurationsAnnexList(songDao);
                        if(pitchesDurationsAnnexList != null) {
                            int[] pitchesArray = pitchesDurationsAnnexList.get(0);
                            int[] durationsArray = pitchesDurationsAnnexList.get(1);
                            int[] annexArray = pitchesDurationsAnnexList.get(2);
                            String[] lyricArray = Utils.lyricArrays(songDao.getLyricString());
                            // Song state is loaded into CurrentSongDaoManager before the activity
                            // starts, so that activity can read it.
                            CurrentSongDaoManager.setInit(songDao, pitchesArray, durationsArray, annexArray, lyricArray,
                                    SongListFragment.parentLibraryActivity.getUserName(), "lib");
                            intent.putExtra("total_song_count", SongListFragment.parentLibraryActivity.getSumOfSongCount());
                            SongListFragment.parentLibraryActivity.startActivity(intent);
                        }
                    }
                };

                // Private preferences file holding the vocal_do_not_show flag that suppresses the
                // caution dialog.
                final SharedPreferences donotShow = SongListFragment.parentLibraryActivity.getSharedPreferences("do_not_show", Context.MODE_PRIVATE);
                // Second dialog button; it stores the flag so later edit taps skip the dialog.
                final DialogRunIf doNotShowAgain = new DialogRunIf() {
                    @Override
                    public void runMethod() {
                        SharedPreferences.Editor editor = donotShow.edit();
                        editor.putBoolean("vocal_do_not_show", true);
                        editor.apply();
                    }
                };

                String pathName = Utils.getSongRecordName(SongListFragment.parentLibraryActivity, songDao);
                File file = new File(pathName);
                // The caution dialog appears only when a recording file exists for the song and
                // the flag is unset; otherwise editing opens directly.
                if (!donotShow.getBoolean("vocal_do_not_show", false)
                        && file.exists()) {
                    Utils.getDialogWithOkCancel(SongListFragment.parentLibraryActivity, SongListFragment.parentLibraryActivity.getString(R.string.caution),
                            SongListFragment.parentLibraryActivity.getString(R.string.vocal_bgm_change_noti),
                            SongListFragment.parentLibraryActivity.getString(R.string.ok),
                            SongListFragment.parentLibraryActivity.getString(R.string.do_not_show_again),
                            onConfirm, doNotShowAgain).show();
                } else {
                    onConfirm.runMethod();
                }
            }
        });

        holder.exportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped before the export menu opens.
                stopPlaySong();

                int position = getPositionInCV(holder);
                if (position < 0 || position >= songDaoList.size()) {
                    return;
                }
                SongDao songDao = songDaoList.get(position);

                SongListFragment.parentLibraryActivity.showExportMenu(songDao);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Any expanded panel is collapsed on every bind, because expansion is not tracked per
        // position and a recycled view could show it on the wrong song.
        if(prevSelectedSongView != null) {
            prevSelectedSongView.setVisibility(View.GONE);
            prevSelectedSongView = null;
        }

        // Out-of-range positions leave the recycled row's previous content in place.
        if(songListFragment != null && songDaoList != null && songDaoList.size() > 0 &&
                position >= 0 && position < songDaoList.size()) {

            SongDao songDao = songDaoList.get(position);
            // Reorder mode shows the drag image and shows the delete overlay according to the
            // fragment's selection.
            if(SongListFragment.reorderMode) {
                holder.orderingImageView.setVisibility(View.VISIBLE);
                if(songListFragment.isSelectedToDeleteSong(songDao)) {
                    holder.selectToDeletePannel.setVisibility(View.VISIBLE);
                } else {
                    holder.selectToDeletePannel.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.orderingImageView.setVisibility(View.GONE);
            }

            String songName = songDao.getSongName();

            holder.mText.setText(songName);

            holder.titleMarginText.setHeight((int) SongListFragment.parentLibraryActivity.getPxSizeByHeight((float) 34));
            holder.genreMarginText.setHeight((int) SongListFragment.parentLibraryActivity.getPxSizeByHeight((float) 50));
            holder.orderingImgLeftMarginText.setWidth((int) SongListFragment.parentLibraryActivity.getPxSizeByWidth((float) 20));

            // Tags the row with its pair from the item list.
            holder.itemView.setTag(mItemList.get(position));

            String songImagePath = getThumbSongCoverImgPath(songDao);
            // The resolved path, including any album fallback, is stored back on the song object.
            songDao.setSongImagePath(songImagePath);

            // With no path the thumbnail view keeps whatever image it had before; otherwise
            // Picasso loads the file into a square of thumbNailWidth.
            if(songImagePath != null) {
                File imgFile = new File(songImagePath);
                holder.songThumbNail.setTag(songImagePath);
                RequestCreator creator = Picasso.with(SongListFragment.parentLibraryActivity).load(imgFile);
                creator.resize(thumbNailWidth, thumbNailWidth).into(holder.songThumbNail);
            }

            // Play time is in seconds and is shown as zero-padded mm:ss, for example 125 gives
            // 02:05; 100 minutes or more print three digits.
            int playTime = songDao.getPlayTime();
            int minute = playTime / 60;
            int second = playTime % 60;
            holder.totalPlayTimeText.setText((minute < 10 ? "0" : "") + minute + ":" + (second < 10 ? "0" : "") + second);

            String genreString = GenreEnum.getGenreStringAt(SongListFragment.parentLibraryActivity, songDao.getGenreCode());
            holder.genreTextview.setText(genreString);

            long regDate = songDao.getRegdateValue();
            // Zero or negative dates skip the badge and date text.
            if(regDate > 0) {
                Date srvReqDate = new Date(regDate);
                Date nowDate = new Date();
                // Age in whole days by integer division, for example 47 hours gives 1, so the
                // badge shows.
                long diffTimeSec = (nowDate.getTime() - srvReqDate.getTime()) / 1000;
                long calcDate = diffTimeSec / (24 * 60 * 60);

                if (calcDate < 2) {
                    holder.newSongBadgeImageView.setVisibility(View.VISIBLE);
                }

                DateFormat dateFormat;

                // Korean and English locales get fixed patterns; any other language uses
                // SimpleDateFormat's default pattern for the default locale.
                String curLocale = songListFragment.getResources().getConfiguration().locale.getLanguage();

                if("ko".equals(curLocale)) {
                    dateFormat = new SimpleDateFormat("yyyy.MM.dd a hh:mm");
                } else if("en".equals(curLocale)) {
                    dateFormat = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
                } else {
                    dateFormat = new SimpleDateFormat();
                }

                holder.regDateText.setText(dateFormat.format(srvReqDate));
            }

            // The row shows the vocal icon when a recording file exists for the song and the
            // background icon otherwise, each with an _edu variant when the aspect ratio is 1.6.
            String pathName = Utils.getSongRecordName(SongListFragment.parentLibraryActivity, songDao);
            if(new File(pathName).exists()) {
                if (SplashActivity.ASPECT_RATIO == 1.6F) {
                    holder.currentSongTypeImageView.setImageResource(R.drawable.song_list_vocal_icon_edu);
                } else {
                    holder.currentSongTypeImageView.setImageResource(R.drawable.song_list_vocal_icon);
                }
            }
            else {
                if (SplashActivity.ASPECT_RATIO == 1.6F) {
                    holder.currentSongTypeImageView.setImageResource(R.drawable.song_list_bgm_icon_edu);
                } else {
                    holder.currentSongTypeImageView.setImageResource(R.drawable.song_list_bgm_icon);
                }
            }
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // The pair's first value serves as the stable id required by setHasStableIds.
        return mItemList.get(position).first;
    }

    /**
     * Caches the row's views once; being an inner class, it reads the adapter's grab handle, drag
     * flag, lists and shared panel state directly.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mText;
        ImageView currentSongTypeImageView;
        TextView regDateText;
        TextView titleMarginText;
        TextView totalPlayTimeText;
        TextView orderingImgLeftMarginText;
        TextView genreMarginText;
        ImageView songThumbNail;
        ConstraintLayout songlistBasicPannel;
        ImageView orderingImageView;
        TextView genreTextview;
        ImageView playbackSong;
        ImageView lockSongImageView;
        ConstraintLayout editVocalExportPannel;
        TextView editorText;
        TextView exportText;
        View mainView;
        ImageView newSongBadgeImageView;
        LinearLayout selectToDeletePannel;
        int position;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mainView = itemView;
            selectToDeletePannel = (LinearLayout) itemView.findViewById(R.id.select_to_delete_pannel);
            mText = (TextView) itemView.findViewById(R.id.text);
            currentSongTypeImageView = (ImageView) itemView.findViewById(R.id.current_song_type_img);
            regDateText = (TextView) itemView.findViewById(R.id.song_reg_time_textview);
            titleMarginText = (TextView) itemView.findViewById(R.id.title_middel_margin);
            totalPlayTimeText = (TextView) itemView.findViewById(R.id.song_total_play_time);
            orderingImgLeftMarginText = (TextView) itemView.findViewById(R.id.order_img_left_margin);
            genreMarginText = (TextView) itemView.findViewById(R.id.genre_middle_margin);
            songThumbNail = (ImageView) itemView.findViewById(R.id.song_thumbnail);
            songlistBasicPannel = (ConstraintLayout) itemView.findViewById(R.id.song_list_basic_pannel);
            orderingImageView = (ImageView) itemView.findViewById(R.id.image);
            genreTextview = (TextView) itemView.findViewById(R.id.genre_text);
            playbackSong = (ImageView) itemView.findViewById(R.id.playback);
            lockSongImageView = (ImageView) itemView.findViewById(R.id.lock_song);
            // Multiplies the lock icon's colours by the black_55 colour resource.
            lockSongImageView.setColorFilter(ContextCompat.getColor(SongListFragment.parentLibraryActivity, R.color.black_55), PorterDuff.Mode.MULTIPLY);
            editVocalExportPannel = (ConstraintLayout) itemView.findViewById(R.id.edit_vocal_export_pannel);
            editorText = (TextView) itemView.findViewById(R.id.go_edit);
            exportText = (TextView) itemView.findViewById(R.id.go_export);
            newSongBadgeImageView = (ImageView) itemView.findViewById(R.id.new_badge);

            if(SplashActivity.ASPECT_RATIO == 1.6F) {
                newSongBadgeImageView.setImageResource(R.drawable.songlist_new_icon_edu);
            }
        }

        @Override
        public void onItemClicked(View view) {
            // A playing song is stopped by clicking its own play icon, which goes through
            // playHandler and makes playSong pause it.
            if(isPlayingSong()) {
                if(previousPlayImageView != null) {
                    previousPlayImageView.callOnClick();
                }
            }

            int position = getPositionInCV(this);
            if(songDaoList != null && position >= 0 && position < songDaoList.size()) {
                SongDao selectedSongDao = songDaoList.get(position);

                if(SongListFragment.reorderMode) {
                    // The overlay follows whatever isSelectedToDeleteSong reports after the song
                    // is added.
                    songListFragment.addSelectedDeleteIndex(selectedSongDao);
                    if (songListFragment.isSelectedToDeleteSong(selectedSongDao)) {
                        selectToDeletePannel.setVisibility(View.VISIBLE);
                    } else {
                        selectToDeletePannel.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Collapses another row's expanded panel before toggling this one.
                    if (prevSelectedSongView != editVocalExportPannel) {
                        setInvisiblePreviousSelectedExpanedPannel();
                    }

                    // A visible panel is hidden; otherwise the callback below shows it and records
                    // it as the expanded panel.
                    if (editVocalExportPannel.isShown()) {
                        editVocalExportPannel.setVisibility(View.GONE);
                    } else {
                        // The anonymous callback is called immediately, not stored.
                        new SongListFragment.SongDaoDetailCallBack() {
                            @Override
                            public void showExpandPannel() {
                                prevSelectedSongView = editVocalExportPannel;
                                editVocalExportPannel.setVisibility(View.VISIBLE);
                            }
                        }.showExpandPannel();
                    }
                }
            }
        }

        private void setInvisiblePreviousSelectedExpanedPannel() {
            if(prevSelectedSongView != null && prevSelectedSongView.isShown()) {
                prevSelectedSongView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Long taps in reorder mode do nothing except consume the event.
            if(!SongListFragment.reorderMode) {
                Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "song_longtap");
                int position = getPositionInCV(this);
                if (songDaoList != null && position < songDaoList.size()) {
                    SongDao selectedSongDao = songDaoList.get(position);
                    songListFragment.addSelectedDeleteIndex(selectedSongDao);
                }
                // position in the upper bits, view top offset in the lower 16 bits
                int x = position * 65536 + view.getTop();
                // For example position 3 with a top of 120 gives 3*65536+120 = 196728.
                SongListFragment.parentLibraryActivity.selectSongMode(x);
            }
            // Returning true consumes the long press so no click follows it.
            return true;
        }
    }

    /**
     * Generates the song's audio file and prepares the shared player while a modal dialog blocks
     * the screen; params[0] must be the SongDao and params[1] the play icon.
     */
    private class PlaySongTask extends AsyncTask<Object, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            if(songListFragment != null) {
                progressDialog = new ProgressDialog(SongListFragment.parentLibraryActivity, R.style.MyAlertDialogStyle);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(final Object... params) {
            final SongDao songDao = (SongDao)params[0];
            final ImageView playImageView = (ImageView)params[1];

            // The new player is stored in the shared field before generation begins.
            mediaPlayer = new MediaPlayer();

            // The old file is deleted and the field cleared so the wait loop below sees null until
            // the worker assigns the new file.
            if(willPlayFile != null){
                Utils.deleteMidiFile(willPlayFile);
                willPlayFile = null;
            }

            final AtomicBoolean generationDone = new AtomicBoolean(false);
            // The worker generates the file and configures the player; its finally block raises
            // generationDone even when generation throws.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        willPlayFile = Utils.getPlayWavFile(SongListFragment.parentLibraryActivity, songDao);
                        if(willPlayFile != null) {
                            FileInputStream fis = new FileInputStream(willPlayFile);
                            FileDescriptor fd = fis.getFD();
                            mediaPlayer.setDataSource(fd);

                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                                    return false;
                                }
                            });
                            // When preparation finishes, the icon switches to the stop image and
                            // playback starts.
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    playImageView.setImageResource(smallStopIconResourceId);
                                    mediaPlayer.start();
                                }
                            });
                            // On completion only the icon is reset; the player stays loaded, so a
                            // later tap on the same icon restarts it from zero through playSong.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    playImageView.setImageResource(smallPlayIconResourceId);
                                }
                            });
                            // Replaces the listener set above; returning true marks the error as
                            // handled, so the completion listener is not called for it.
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                    try {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        playImageView.setImageResource(smallPlayIconResourceId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return true;
                                }
                            });
                            // A player reporting a nonzero position is prepared synchronously and
                            // seeked to it; otherwise preparation runs asynchronously and the
                            // prepared listener starts playback.
                            if (mediaPlayer.getCurrentPosition() > 0) {
                                mediaPlayer.prepare();
                                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                            } else {
                                mediaPlayer.prepareAsync();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        generationDone.set(true);
                    }
                }
            }).start();

            // Busy-waits on a background thread until the worker has assigned willPlayFile, so
            // onPostExecute (and the progress dialog dismissal) runs only after a file exists. If
            // getPlayWavFile returns null or throws, the loop ends once the worker finishes, and
            // the unprepared player is released.
            while(willPlayFile == null && !generationDone.get()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(willPlayFile == null && mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // The dialog is dismissed only while the activity is neither finishing nor destroyed,
            // so no dismiss targets a window that is going away.
            if (progressDialog != null && songListFragment != null && SongListFragment.parentLibraryActivity != null &&
                    !SongListFragment.parentLibraryActivity.isFinishing() && !SongListFragment.parentLibraryActivity.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * isPlaying can throw on a player in a bad state; the catch clears the shared field so the
     * next play builds a fresh player.
     */
    public static boolean isPlayingSong()
    {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            mediaPlayer = null;
            return false;
        }
    }

    /**
     * Toggles playback for one row: a playing song is paused and rewound, a loaded idle player
     * restarts from zero, and with no player a PlaySongTask generates and starts the song.
     */
    public void playSong(final SongDao songDao, final ImageView playImageView) {
        GenreEnum genre = GenreEnum.getGenreAt(songDao.getGenreCode());
        // Premium genres and KIDS_FAST need the HumOn.sf2 sound font; without it the genre
        // download panel opens and nothing plays.
        if(SongListFragment.parentLibraryActivity.isPremimumGenre(genre) || GenreEnum.KIDS_FAST == genre) {
            if (!SongListFragment.parentLibraryActivity.isExistSf2(genre, "HumOn.sf2")) {
                new SongListFragment.SongDaoDetailCallBack() {
                    @Override
                    public void showExpandPannel() {
                        SongListFragment.parentLibraryActivity.goGMSGenrePannelToDownloadSf2(songDao, SongListFragment.parentLibraryActivity.getUserName(), SongListFragment.parentLibraryActivity.getTotalSongCount());
                    }
                }.showExpandPannel();

                return;
            }
        }

        if (isPlayingSong()) {
            // Pausing and rewinding to zero acts as a stop that keeps the player loaded for the
            // next tap.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            playImageView.setImageResource(smallPlayIconResourceId);
        } else {
            if(mediaPlayer != null) {
                playImageView.setImageResource(smallStopIconResourceId);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } else {
                // The anonymous callback runs at once and starts the task on the calling thread,
                // as AsyncTask.execute requires.
                new SongListFragment.SongDaoDetailCallBack() {
                    @Override
                    public void showExpandPannel() {
                        Utils.firebaseLogEvent(0, "song_play");
                        new PlaySongTask().execute(songDao, playImageView);

                    }
                }.showExpandPannel();
            }
        }
    }
}
