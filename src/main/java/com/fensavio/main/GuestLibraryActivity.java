/*
 * Runs the library screen in guest mode, where a single album is kept as a serialized file under
 * guestModeSaveFilePath. Edits such as reordering, renaming, changing the image, renaming a song
 * or deleting songs change currentSelectedAlbumDao in memory and then write it to disk with
 * saveGuestAlbumDao. Several of them then reload the album through refreshScreen, so the counts on
 * screen come from the saved file. Recording new songs is capped at a fixed count, and past it the
 * user is offered a logout so they can sign in.
 */
package com.fensavio.main;

import android.os.Bundle;
import android.view.View;

import com.fensavio.client.SongDao;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public class GuestLibraryActivity extends ParentLibraryActivity {

    /**
     * Maximum number of songs in the guest album: with 5, an album holding 4 songs may record one
     * more, named with index 5, while an album of 5 songs gets the login prompt.
     */
    private static final int LIMITED_SONG_COUNT = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any parent code that reads it during creation already sees
        // the value 1.
        LIBRARY_TYPE = 1;
        super.onCreate(savedInstanceState);
        setTotalSongCount();
        setAlbumViews(-1);
        findViewById(R.id.logout_pannel).setVisibility(View.INVISIBLE);
    }

    @Override
    public void startToMoveRecording(View view){
        super.startToMoveRecording(view);
        int songlistSize = currentSelectedAlbumDao.getSongList().size();

        //guest mode allows only a limited number of songs; beyond that, login is required.
        if(currentSelectedAlbumDao.getSongList() == null || songlistSize >= LIMITED_SONG_COUNT){
            // Records the limit hit for analytics under the current uid before prompting.
            Utils.firebaseLogEvent(CURRENT_UID, "song_full_gst");
            DialogRunIf runIf = new DialogRunIf(){
                @Override
                public void runMethod() {
                    // Confirming the dialog calls Utils.logOut, which leaves guest mode.
                    Utils.logOut(GuestLibraryActivity.this, false);
                }
            };
            Utils.getDialogWithOkCancel(this
                    , getString(R.string.login_required)
                    , getString(R.string.guest_mode_limit_3)
                    , getString(R.string.login)
                    , getString(R.string.cancel), runIf);
            return;
        }else{
            // Songs are numbered one past the current count: an album with 2 songs gets index 3
            // and the name from my_song followed by " 3".
            int songAutoIndex = songlistSize+1;
            String songName = getString(R.string.my_song)+" "+songAutoIndex;
            startRecordingActivity(this, -1, -1, songAutoIndex, songName);
        }
    }
    @Override
    public void setCurrentSongListReordering(int fromPosition, int toPosition){
        super.setCurrentSongListReordering(fromPosition, toPosition);
        // The parent performs the reorder, and the resulting album is written to the guest file so
        // the new order survives a reload.
        saveGuestAlbumDao();
    }

    @Override
    public void setAlbumInit(int arrayIndex) {
        // The guest library has one album, so arrayIndex is only recorded; the title and count
        // come from currentSelectedAlbumDao.
        currentAlbumIndex = arrayIndex;
        currentAlbumSongCount = currentSelectedAlbumDao.getSongList().size();
        currentAlbumTitleTextView.setText(currentSelectedAlbumDao.getAlbumName());
        // Only counts above 1 use the plural string; 0 and 1 both use the singular.
        currentCountOfSongsInAlbumTextView.setText(currentAlbumSongCount
                +" "+getString(currentAlbumSongCount > 1 ? R.string.songs : R.string.song));

        setAlbumBlurBackImg();
    }

    /**
     * Serializes the whole album to the fixed file guest1 under guestModeSaveFilePath, overwriting
     * the previous copy. I/O errors are only printed, and the song count is still refreshed from
     * memory afterwards.
     */
    private void saveGuestAlbumDao(){
        try {
            File fileObj = new File(guestModeSaveFilePath+"guest1");
            FileOutputStream fileOutputStream = new FileOutputStream(fileObj);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // For writeObject to succeed, AlbumDao and every object it holds, such as its songs,
            // must be Serializable.
            objectOutputStream.writeObject(currentSelectedAlbumDao);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        currentAlbumSongCount = currentSelectedAlbumDao.getSongList().size();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads from the guest file on return to this screen, so changes written while the
        // activity was stopped are shown.
        refreshScreen();
    }

    @Override
    protected void refreshScreen(){
        // Replaces the in-memory album with a fresh deserialized copy, so SongDao references taken
        // before this call are no longer the objects inside the album.
        currentSelectedAlbumDao = Utils.getGuestAlbumDao(guestModeSaveFilePath);
        setTotalSongCount();
        currentAlbumSongCount = currentSelectedAlbumDao.getSongList().size();
        currentAlbumTitleTextView.setText(currentSelectedAlbumDao.getAlbumName());
        currentCountOfSongsInAlbumTextView.setText(currentAlbumSongCount
                +" "+getString(currentAlbumSongCount > 1 ? R.string.songs : R.string.song));
        setSongListItemsToFragment();
    }

    /**
     * Renames in memory, and on screen when an album is loaded, then saves; unlike most other
     * edits, no reload follows.
     */
    protected void updateAlbumDao(String newName) {
        if (currentSelectedAlbumDao != null) {
            currentSelectedAlbumDao.setAlbumName(newName);
            currentAlbumTitleTextView.setText(newName);
        }
        saveGuestAlbumDao();
    }
    protected void deleteAlbumDao() {
    }
    /**
     * Stores the new image path, saves, reloads the album from disk and then refreshes the view
     * pager.
     */
    protected void refreshAlbumDao(String uploadFilePath){
        currentSelectedAlbumDao.setAlbumImagePath(uploadFilePath);
        saveGuestAlbumDao();
        refreshScreen();
        refreshViewPager();
    }
    protected void updateImageAlbumDao(File file){
        // Only the in-memory album changes here; the path reaches disk at the next save.
        currentSelectedAlbumDao.setAlbumImagePath(file.getAbsolutePath());
    }

    @Override
    protected void updateSongName(SongDao songDao) {
        // songDao itself is not read; the album as held in memory is saved, the select-mode
        // buttons are hidden and the screen is reloaded from disk.
        saveGuestAlbumDao();
        setVisibleButtonsOfSelectSongMode(false);
        refreshScreen();
    }
    @Override
    protected void deleteSongDao(List<SongDao> deleteSongDaoList){
        super.deleteSongDao(deleteSongDaoList);
        // Removal uses List.remove, so it matches songs by SongDao equality; afterwards the
        // caller's list is emptied.
        if(deleteSongDaoList != null) {
            for (SongDao deleteSongDao : deleteSongDaoList) {
                currentSelectedAlbumDao.getSongList().remove(deleteSongDao);
            }
            deleteSongDaoList.clear();
        }
        saveGuestAlbumDao();
        refreshScreen();
    }
    @Override
    protected String albumImageFileName() {
        // Fixed file name for the album cover image in guest mode.
        return "guest_album.jpg";
    }
}
