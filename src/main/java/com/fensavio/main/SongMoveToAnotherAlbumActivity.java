/*
 * Lets the user pick a destination album for the songs passed in, then moves them and returns the
 * chosen album id to the caller. onCreate reads the album and song lists from the intent, drops
 * null albums and shows the albums in a three-column grid built on a DragListView with dragging
 * turned off. Tapping an album records its id and moves the single highlight to it, unless the
 * album already holds 300 or more songs. complete then hands the songs to AlbumManager and
 * finishes with result code 3333, while cancel finishes without a result.
 */
package com.fensavio.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;

import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.client.SongDao;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class SongMoveToAnotherAlbumActivity extends ActivitiesManagerActivity {
    /**
     * Stays -1 until an album is tapped. complete() does nothing while it is -1.
     */
    private int selectedMoveToAlbumId = -1;
    /**
     * Corner radius in pixels from 80 width units, shared by the album image rounding and the
     * selection backgrounds redrawn on tap.
     */
    private int radius;

    /**
     * Cleared of nulls in onCreate; adapter positions index straight into it.
     */
    private List<AlbumDao> albumDaoList;
    private List<SongDao> selectedSongDaoList;
    private ArrayList<Pair<Long, String>> mItemArray;
    private DragListView mDragListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both lists arrive as serializable extras and are read before super.onCreate.
        Intent getIntent = getIntent();
        albumDaoList = (ArrayList<AlbumDao>) getIntent.getSerializableExtra("albumDaoList");
        // Stepping i back after a removal rechecks the element that shifted into slot i: for [A,
        // null, null, B] both nulls go and the list becomes [A, B]. This keeps album positions in
        // step with the grid rows built below.
        for (int i = 0 ; i < albumDaoList.size(); i++) {
            AlbumDao albumDao = albumDaoList.get(i);
            if(albumDao == null){
                albumDaoList.remove(i);
                i--;
            }
        }

        selectedSongDaoList = (ArrayList<SongDao>) getIntent.getSerializableExtra("selectedSongDaoList");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.song_move_to_another_album_activity);

        setResizeText(R.id.cancel, 55.f);
        setResizeText(R.id.move_to_another_albums, 70.f);
        setResizeText(R.id.complete, 55.f);
        setResizeText(R.id.reordering_description, 50.f);

        radius = (int) getPxSizeByWidth(80.f);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.song_list_layout, null);
        view.setBackgroundColor(getResources().getColor(R.color.black));
        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        mItemArray = new ArrayList<>();
        // Each pair holds the album's position as its id and its name as text; onBindViewHolder
        // uses that position to find the same AlbumDao.
        for (int i = 0; i < albumDaoList.size(); i++) {
            AlbumDao albumDao = albumDaoList.get(i);
            if(albumDao != null){
                mItemArray.add(new Pair<Long, String>((long) i, albumDaoList.get(i).getAlbumName()));
            }
        }
        // Three columns; dragging is disabled, so the list serves only taps.
        mDragListView.setLayoutManager(new GridLayoutManager(this, 3));
        MoveToAnotherAlbumAdapter listAdapter = new MoveToAnotherAlbumAdapter(mItemArray, R.id.item_layout);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setDragEnabled(false);

        // The list view was inflated without a parent and is attached here to the activity's
        // placeholder frame.
        FrameLayout song_move_fragment = (FrameLayout) findViewById(R.id.song_move_fragment);
        song_move_fragment.addView(view);
    }

    /**
     * Adapter for the album grid; it also tracks the one visible selection marker.
     */
    class MoveToAnotherAlbumAdapter extends DragItemAdapter<Pair<Long, String>, MoveToAnotherAlbumAdapter.ViewHolder> {
        private int mGrabHandleId;
        /**
         * The marker currently shown, kept so the next tap can hide it; binding a recycled row can
         * reassign it.
         */
        private View previousSelectedView;

        MoveToAnotherAlbumAdapter(ArrayList<Pair<Long, String>> list, int grabHandleId) {
            super();
            mGrabHandleId = grabHandleId;
            // Ids come from getUniqueItemId, which returns each pair's album position.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public MoveToAnotherAlbumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_reordering_item, parent, false);

            view.setPadding(0, 0, 0, (int) getPxSizeByHeight(54));
            return new MoveToAnotherAlbumAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MoveToAnotherAlbumAdapter.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Looking the album up by position works because mItemList was built from albumDaoList
            // in the same order.
            AlbumDao albumDao = albumDaoList.get(position);

            if(albumDao != null){
                holder.marginTextView.setHeight((int) getPxSizeByHeight(14));

                String albumName = mItemList.get(position).second;
                holder.albumNameTextView.setText(albumName);
                int songCount = albumDao.getSongCount();
                // Only counts above 1 use the plural string, so 0 and 1 both use the singular; the
                // text is padded with the space string on each side.
                String countOfSongsInAlbum = getString(R.string.space) + songCount + " " +
                        ((songCount > 1) ? getString(R.string.songs) : getString(R.string.song)) + getString(R.string.space);
                holder.countOfSongTextview.setText(countOfSongsInAlbum);

                // Kept on the holder so onItemClicked can refuse albums at 300 songs or more.
                holder.songCount = albumDao.getSongCount();

                holder.itemView.setTag(mItemList.get(position));
                int printWidthPX = (int) getPxSizeByWidth(404);

                // The image path is resolved against albumPath and loaded as a square of 404 width
                // units with corners rounded by radius.
                String albumPathFromRoot = Utils.getDefaultAlbumPath(albumPath, albumDao.getAlbumImagePath());
                File imageFile = new File(albumPathFromRoot);
                Picasso.with(holder.albumImage.getContext()).load(imageFile).resize(printWidthPX, printWidthPX).
                        transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL)). // in pixels
                        into(holder.albumImage);
                holder.albumImage.setTag(albumPath);
                // The album id is stored as the marker's tag so a tap can read it back without
                // needing the adapter position.
                holder.selectedView.setTag(albumDao.getAid());
                // Resets recycled rows: only the row whose album id matches the current choice
                // shows the marker, and that marker becomes the one hidden on the next tap.
                if (albumDao.getAid() == selectedMoveToAlbumId) {
                    holder.selectedView.setVisibility(View.VISIBLE);
                    previousSelectedView = holder.selectedView;
                } else {
                    holder.selectedView.setVisibility(View.INVISIBLE);
                }
            }

        }

        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView albumNameTextView;
            TextView countOfSongTextview;
            CustomImageView albumImage;
            TextView marginTextView;
            View opacityView;
            View selectedView;
            int songCount;

            public ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, false);
                albumNameTextView = (TextView) itemView.findViewById(R.id.album_name);
                countOfSongTextview = (TextView) itemView.findViewById(R.id.count_of_songs_in_album);
                countOfSongTextview.setBackground(getRadiusDrawableByNote5(30,"#33000000"));
                albumImage = (CustomImageView) itemView.findViewById(R.id.album_img);
                marginTextView = (TextView) itemView.findViewById(R.id.margin_text);
                opacityView =  itemView.findViewById(R.id.opacity_view);
                opacityView.setBackground(getRadiusDrawableByNote5(60,"#40000000"));
                selectedView = itemView.findViewById(R.id.selected_view);
                selectedView.setBackground(getStrokeRadiusDrawableByNote5(50,"#ed0080", 14));
                setResizeText(itemView, R.id.count_of_songs_in_album, 36);
                setResizeText(itemView, R.id.album_name, 48f);
            }

            @Override
            public void onItemClicked(View view) {
                super.onItemClicked(view);

                // Albums with 300 or more songs are refused with a popup, and the current choice
                // stays as it was.
                if(songCount >= 300){
                    Utils.getPlanPopupDialogWithOk(SongMoveToAnotherAlbumActivity.this,
                            getString(R.string.save_over_300_desc)).show();
                }else {
                    // Keeps one marker visible at a time by hiding the previous one before this
                    // one is shown.
                    if (previousSelectedView != null)
                        previousSelectedView.setVisibility(View.INVISIBLE);

                    View opacity_view = view.findViewById(R.id.opacity_view);
                    View selected_view = view.findViewById(R.id.selected_view);

                    // Redraws both backgrounds with the activity's pixel radius, replacing the
                    // fixed radii set in the constructor.
                    opacity_view.setBackground(getRadiusDrawableByNote5(radius, "#66000000"));
                    selected_view.setBackground(getStrokeRadiusDrawableByNote5(radius, "#ed0080", 14));

                    selected_view.setVisibility(View.VISIBLE);
                    previousSelectedView = selected_view;

                    // Reads back the album id stored during binding; it becomes the target that
                    // complete uses.
                    Integer tagData =  (Integer) selected_view.getTag();
                    selectedMoveToAlbumId = tagData;
                }
            }
        }
    }

    /**
     * The source album id is taken from the first selected song, and the chosen album id goes back
     * under "moved_aid" with result code 3333 for the caller to read.
     */
    public void complete(View view) {
        if (selectedMoveToAlbumId == -1)
            return;
        AlbumManager.songMoveToAnotherAlbum(selectedSongDaoList.get(0).getAid(),
                selectedMoveToAlbumId, selectedSongDaoList,this);

        Intent data = new Intent();
        data.putExtra("moved_aid", selectedMoveToAlbumId);
        setResult(3333, data);
        finish();
    }

    /**
     * Finishes without setResult, so the caller gets RESULT_CANCELED and no album id.
     */
    public void cancel(View view) {
        finish();
    }
}
