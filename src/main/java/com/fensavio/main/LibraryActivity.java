/*
 * Album library screen that lets the user browse albums, create new ones and start recordings into
 * the selected album, storing changes through AlbumManager. Inherited state ties it together:
 * albumDaoList and currentAlbumIndex pick the album page, setAlbumInit copies that album into
 * currentSelectedAlbumDao and CURRENT_AID, and later edits, reorders, deletions and recordings act
 * on that selection. refreshScreen rebuilds everything in one pass (total count, current album
 * count, cover paths, pager, song list) and runs after a restart or a new album. Cover paths come
 * from a per-user jpg on disk, else from a path saved per album in the "album_img_num"
 * preferences, else a default image.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.client.SongDao;
import com.fensavio.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Random;

public class LibraryActivity extends ParentLibraryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTotalSongCount();
        setAlbumViews();
    }

    @Override
    public void startToMoveRecording(View v) {
        super.startToMoveRecording(v);
        // The per-album check below runs before the library-wide limit, so an album with more than
        // 300 songs shows its own popup even when the library total is still under the limit.
        int count = getTotalSongCount();
        if (this.currentSelectedAlbumDao != null &&
                this.currentSelectedAlbumDao.getSongCount() > 300) {
            Utils.getPlanPopupDialogWithOk(this, getString(R.string.save_over_300_desc))
                    .show();
            return;
        }
        // A negative total is handled like a full library, so the upgrade popup shows instead of
        // starting a recording.
        if (count < 0 || count >= LIBRARY_LIMITED_SONG_COUNT) {
            Utils.showUpgradePlanPopup("full", this, getString(R.string.save_over_15_desc));
        } else {
            // The pre-increment numbers the new song after the existing ones: with a total of 4,
            // the default title is the my_song string followed by 5.
            startRecordingActivity(this, CURRENT_UID, CURRENT_AID, Utils.getSid(this)
                    , getString(R.string.my_song) + ++count);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the index is the last position of the list it steps back one before refreshing;
        // with 5 albums, index 4 becomes 3.
        if (currentAlbumIndex == this.albumDaoList.size() - 1) {
            currentAlbumIndex--;
        }
        refreshScreen();
    }

    private void setImagePathToAlbumList() {
        // Without the map nothing is rebuilt, so each AlbumDao keeps the path it already had.
        if (albumImageMap == null) {
            return;
        }
        albumImageMap.clear();
        SharedPreferences albumImagePref = getSharedPreferences("album_img_num"
                , MODE_PRIVATE);
        for (int i = 0; i < this.albumDaoList.size(); i++) {
            // 그리고 모든 앨범에 대한 이미지 패스를 albumImageMap에 담아둔다.
            AlbumDao dao = albumDaoList.get(i);
            if (dao != null) {
                int uid = dao.getUid();
                int aid = dao.getAid();
                // Paths are grouped by uid / 1000, zero-padded to six digits: uid 12345 and aid 7
                // give albumPath + "000012/12345/12345_7.jpg".
                String imagePath = this.albumPath + String.format("%06d/%d/%d_%d",
                        uid / 1000, uid, uid, aid) + ".jpg";
                File file = new File(imagePath);
                if (file.exists()) {
                    albumImageMap.put(aid, imagePath);
                } else {
                    // 앨범 이미지가 선언되어 있지 않썻을 때
                    imagePath = albumImagePref.getString("" + aid, null);
                    if (imagePath == null) {
                        imagePath = this.albumPath + "default_album_img_3.png";
                    }
                    albumImageMap.put(aid, imagePath);
                }
            }
        }

        // A second pass copies the finished map into every AlbumDao, so entries that share an aid
        // all get the same path.
        for (AlbumDao dao : albumDaoList) {
            if (dao != null) {
                dao.setAlbumImagePath(albumImageMap.get(dao.getAid()));
            }
        }
    }

    public void insertNewAlbum(int index) {
        // Only the album page on screen can open the dialog; calls for any other index do nothing.
        if (index != this.currentAlbumIndex) return;
        // The album count is capped at 200, and at the cap only a toast is shown.
        if (this.albumDaoList.size() >= 200) {
            Toast.makeText(this, getString(R.string.limit_add_new_album)
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        View popupView = getLayoutInflater().inflate(R.layout.add_new_album_popup, null);
        final EditText addNewAlbumEditText = (EditText) popupView.findViewById(R.id.add_new_album_edittext);
        addNewAlbumEditText.setHint(getString(R.string.album_title));
        // The suggested name carries the current album count: with 3 albums it is the new_album
        // string, a space and 3.
        addNewAlbumEditText.setText(getString(R.string.new_album) + " " + this.albumDaoList.size());
        final Dialog addNewAlbumDialog = new Dialog(this, R.style.NewDialog);
        addNewAlbumDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addNewAlbumDialog.setCancelable(false);
        addNewAlbumDialog.setContentView(popupView);
        ConstraintLayout cl = popupView.findViewById(R.id.popup_pannel);
        ConstraintLayout.LayoutParams clParams = new ConstraintLayout.LayoutParams((int) getPxSizeByWidth(1120), (int) getPxSizeByHeight(740));
        clParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        clParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        clParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.setLayoutParams(clParams);
        WindowManager.LayoutParams params = addNewAlbumDialog.getWindow().getAttributes();
        // The dialog window covers the whole screen, and the panel sized above stays centred by
        // its four parent constraints.
        params.width = SCREEN_WIDTH;
        params.height = SCREEN_HEIGHT;
        addNewAlbumDialog.getWindow().setAttributes(params);
        setResizeText(popupView, R.id.add_new_album_title, 55);
        setResizeText(popupView, R.id.add_new_album_input, 45);
        setResizeText(popupView, R.id.add_new_album_edittext, 45);
        setResizeText(popupView, R.id.cancel_text, 45);
        setResizeText(popupView, R.id.ok_text, 45);
        LinearLayout cancel = popupView.findViewById(R.id.cancel);
        LinearLayout ok = popupView.findViewById(R.id.ok);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewAlbumEditText.setText("");
                addNewAlbumDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String albumName = addNewAlbumEditText.getText().toString();
                // Only an empty name is refused; the dialog then stays open so the user can
                // correct it.
                if (albumName == null || "".equals(albumName) || albumName.isEmpty()) {
                    Toast.makeText(LibraryActivity.this, getString(R.string.correctly_album_name)
                            , Toast.LENGTH_SHORT).show();
                    return;
                }
                Utils.firebaseLogEvent(0, "album_new");
                AlbumDao albumDao = new AlbumDao();
                albumDao.setUid(CURRENT_UID);
                int aid = Utils.getAid(LibraryActivity.this);
                albumDao.setAid(aid);
                albumDao.setAlbumName(albumName);
                albumDao.setOrdering(AlbumManager.getAlbumOrdering());
                SharedPreferences pref = getSharedPreferences("album_img_num", MODE_PRIVATE);
                // nextInt(4) + 1 picks cover 1 to 4; saving it under the aid lets
                // setImagePathToAlbumList find the same cover later when no jpg exists.
                int imgNum = new Random().nextInt(4) + 1;
                String imagePath = albumPath + "default_album_img_" + imgNum + ".png";
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("" + aid, imagePath);
                editor.apply();
                // The shared map is updated too, so the cover can be shown even before the next
                // rebuild.
                if (ActivitiesManagerActivity.albumImageMap != null) {
                    ActivitiesManagerActivity.albumImageMap.put(aid, imagePath);
                }
                AlbumManager.insertNewAlbum(albumDao, LibraryActivity.this);
                currentAlbumTitleTextView.setText(albumName);
                // The new album must be the selection before refreshScreen, which reads the song
                // count of currentSelectedAlbumDao.
                currentSelectedAlbumDao = albumDao;
                refreshScreen();
                addNewAlbumDialog.dismiss();
            }
        });

        addNewAlbumDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of Back closes the dialog, so a single press does not act twice;
                // returning false leaves the event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    addNewAlbumEditText.setText("");
                    addNewAlbumDialog.dismiss();
                }
                return false;
            }
        });
        addNewAlbumDialog.show();
    }

    @Override
    public void setCurrentSongListReordering(int fromPosition, int toPosition) {
        super.setCurrentSongListReordering(fromPosition, toPosition);
        Utils.firebaseLogEvent(0, "song_reorder");
        // The parent reorders the list first, then the new order is saved under the current
        // album's aid.
        AlbumManager.reorderingSong(this.currentSelectedAlbumDao.getAid(), this);
    }

    @Override
    public void setAlbumInit(int index) {
        ImageView addHummingButton = (ImageView) findViewById(R.id.add_humming_fab);
        AlbumDao albumDao = getAlbumDao(index);
        if (albumDao == null) {
            // An index with no album hides the add button and blanks both labels, leaving
            // CURRENT_AID and the selection unchanged.
            addHummingButton.setVisibility(ImageView.INVISIBLE);
            currentAlbumTitleTextView.setText("");
            currentCountOfSongsInAlbumTextView.setText("");
        } else {
            addHummingButton.setVisibility(ImageView.VISIBLE);
            CURRENT_AID = albumDao.getAid();
            this.currentSelectedAlbumDao = albumDao;
            this.currentAlbumSongCount = albumDao.getSongCount();
            currentAlbumTitleTextView.setText(albumDao.getAlbumName());
            // The plural label is used only above one song, so 0 and 1 both read as singular.
            String plug = this.currentAlbumSongCount > 1 ?
                    getString(R.string.songs) : getString(R.string.song);
            currentCountOfSongsInAlbumTextView.setText(this.currentAlbumSongCount + " " + plug);
        }
    }

    private AlbumDao getAlbumDao(int index) {
        // A null or empty list and an index past the end both give null, which setAlbumInit treats
        // as no album.
        if (this.albumDaoList == null || this.albumDaoList.size() <= 0) {
            return null;
        }
        if (index >= this.albumDaoList.size()) {
            return null;
        }
        return this.albumDaoList.get(index);
    }

    @Override
    protected void refreshScreen() {
        setTotalSongCount();
        // Needs a selected album; setAlbumInit or insertNewAlbum must have set
        // currentSelectedAlbumDao first.
        this.currentAlbumSongCount = this.currentSelectedAlbumDao.getSongCount();
        setImagePathToAlbumList();
        refreshViewPager();
        this.setSongListItemsToFragment();
    }

    @Override
    protected String albumImageFileName() {
        // Builds the same relative cover path as setImagePathToAlbumList, but from CURRENT_UID and
        // CURRENT_AID.
        return String.format("%06d/%d/%d_%d",
                (CURRENT_UID / 1000), CURRENT_UID, CURRENT_UID, CURRENT_AID) + ".jpg";
    }

    @Override
    protected void updateSongName(SongDao songDao) {
        AlbumManager.updateSong(CURRENT_AID, songDao, this);
    }

    @Override
    protected void deleteSongDao(List<SongDao> dao) {
        // Nothing is removed when there is no list or no selected album, not even by the parent.
        if (dao == null || currentSelectedAlbumDao == null) {
            return;
        }
        super.deleteSongDao(dao);
        if (dao.size() > 0) {
            // All songs are deleted under the aid of the first song, so the list is expected to
            // come from one album.
            AlbumManager.deleteSongs(dao.get(0).getAid(), dao, this);
        }
    }
}
