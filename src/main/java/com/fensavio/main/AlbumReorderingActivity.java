/*
 * Reads an album list from the launching intent, drops its null entries, and hosts a drag-and-drop
 * grid fragment built on that same list object. The fragment reports each finished move to
 * setCurrentAlbumListReordering, which moves the entry and renumbers the albums. complete hands
 * the reordered list to AlbumManager and closes the screen, while cancel closes it without saving.
 */
package com.fensavio.main;

import android.os.Bundle;
import android.view.View;

import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.utils.Utils;

import java.util.ArrayList;

public class AlbumReorderingActivity extends ActivitiesManagerActivity {
    private ArrayList<AlbumDao> albumDaoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        albumDaoList = (ArrayList<AlbumDao>) getIntent().getSerializableExtra("albumDaoList");
        for (int i = 0; i < albumDaoList.size(); i++) {
            if (albumDaoList.get(i) == null) {
                albumDaoList.remove(i);
                // Stepping back re-checks the element that shifted into this index, so runs of
                // nulls are all removed, e.g. [A, null, null, B] becomes [A, B].
                i--;
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_reorder_activity);

        setResizeText(R.id.cancel, 55);
        setResizeText(R.id.reorder_albums, 70);
        setResizeText(R.id.complete, 55);
        setResizeText(R.id.reordering_description, 50);

        getSupportFragmentManager().beginTransaction().replace(R.id.album_reordering_fragment, AlbumReorderingFragment.newInstance(this, albumDaoList), "fragment").commitAllowingStateLoss();

    }

    public void complete(View view) {
        Utils.firebaseLogEvent(0, "album_reorder");
        AlbumManager.reorderingAlbum(albumDaoList, this);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    public void setCurrentAlbumListReordering(int fromPosition, int toPosition) {
        if (albumDaoList != null) {
            AlbumDao orderingAlbum = albumDaoList.get(fromPosition);
            // Inserting before removing keeps the moved album in the list; the removal index
            // shifts by one when the insert landed in front of it. Example: [A,B,C,D] from 0 to 2
            // inserts at 3 giving [A,B,C,A,D], then removes index 0 giving [B,C,A,D]. From 2 to 0,
            // it inserts at 0 giving [C,A,B,C,D], then removes index 3 giving [C,A,B,D].
            albumDaoList.add(fromPosition > toPosition ? toPosition : toPosition + 1, orderingAlbum);
            albumDaoList.remove(fromPosition > toPosition ? fromPosition + 1 : fromPosition);
            // Ordering is 1-based and is rewritten for every album, so the values always match
            // list positions after a move.
            for (int i = 0; i < albumDaoList.size(); i++) {
                AlbumDao albumDao = albumDaoList.get(i);
                if (albumDao != null) {
                    albumDao.setOrdering(i + 1);
                }
            }
        }
    }
}
