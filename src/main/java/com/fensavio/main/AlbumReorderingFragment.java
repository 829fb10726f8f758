/*
 * Shows the albums as a three-column drag-and-drop grid and forwards each completed move to the
 * hosting activity. The album list and the activity arrive through static fields set by
 * newInstance, so they must be set before the view is created, and they outlive the fragment
 * instance. onCreateView builds one (index, name) pair per non-null album, which becomes the
 * adapter's item list and source of stable IDs. While a cell is dragged, the custom drag item
 * copies that cell's texts and image path into the floating view.
 */
package com.fensavio.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.fensavio.client.AlbumDao;
import com.squareup.picasso.Picasso;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class AlbumReorderingFragment extends Fragment {
    private DragListView mDragListView;
    private ArrayList<Pair<Long, String>> mItemArray;
    /**
     * Static so that the static drag item class and the adapter, through a static import of the
     * activity field, can reach the same list and activity.
     */
    private static List<AlbumDao> albumDaoList;
    public static AlbumReorderingActivity albumReorderingActivity;

    /**
     * Keeps its inputs in static fields rather than in the fragment's arguments, so a new fragment
     * instance reads whatever was stored last.
     */
    public static AlbumReorderingFragment newInstance(AlbumReorderingActivity albumManagerActivity, List<AlbumDao> albumDaoList) {
        AlbumReorderingFragment.albumDaoList = albumDaoList;
        AlbumReorderingFragment.albumReorderingActivity = albumManagerActivity;
        return new AlbumReorderingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.song_list_layout, container, false);
        layout.setBackgroundColor(albumReorderingActivity.getResources().getColor(R.color.black));

        mDragListView = layout.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Drops that land where they started are ignored, so the ordering values are not
                // rewritten needlessly.
                if (fromPosition != toPosition) {
                    albumReorderingActivity.setCurrentAlbumListReordering(fromPosition, toPosition);
                }
            }
        });
        mItemArray = new ArrayList<>();
        // The pair's first value is the album's index at creation, which the adapter returns as
        // its stable ID. Cell positions line up with albumDaoList positions only when the list
        // holds no nulls, which the activity ensures before this runs.
        for (int i = 0; i < albumDaoList.size(); i++) {
            AlbumDao albumDao = albumDaoList.get(i);
            if (albumDao != null) {
                mItemArray.add(new Pair<>((long) i, albumDao.getAlbumName()));
            }
        }

        setupGridVerticalRecyclerView();
        return layout;
    }

    /**
     * Builds the floating copy of a cell from the pressed cell's current contents instead of from
     * the data lists.
     */
    private static class AlbumReorderingMyDragItem extends DragItem {
        AlbumReorderingMyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence albumName = ((TextView) clickedView.findViewById(R.id.album_name)).getText();
            CharSequence countOfSongsInCharSequence = ((TextView) clickedView.findViewById(R.id.count_of_songs_in_album)).getText();
            // The adapter stores the resolved image path as the image view's tag on bind, so the
            // drag copy loads the same file.
            String albumImagePath = (String) clickedView.findViewById(R.id.album_img).getTag();

            albumReorderingActivity.setResizeText(dragView, R.id.count_of_songs_in_album, 36);
            albumReorderingActivity.setResizeText(dragView, R.id.album_name, 48);
            ((TextView) dragView.findViewById(R.id.album_name)).setText(albumName);
            ((TextView) dragView.findViewById(R.id.count_of_songs_in_album)).setText(countOfSongsInCharSequence);
            ((TextView) dragView.findViewById(R.id.margin_text)).setHeight((int) albumReorderingActivity.getPxSizeByHeight(14));


            View opacityView = dragView.findViewById(R.id.opacity_view);
            View selectedView = dragView.findViewById(R.id.selected_view);

            CustomImageView albumImg = dragView.findViewById(R.id.album_img);
            // Uses the same 404-unit size and 80-unit corner radius as the adapter's cells, so the
            // lifted image matches the grid image.
            int displaySize = (int) albumReorderingActivity.getPxSizeByWidth(404);
            int cornerSize = (int) albumReorderingActivity.getPxSizeByWidth(80);
            File imageFile = new File(albumImagePath);
            Picasso.with(albumImg.getContext()).load(imageFile).resize(displaySize, displaySize).transform(new RoundedCornersTransformation(cornerSize, 0, RoundedCornersTransformation.CornerType.ALL)).into(albumImg);
            // The drag copy uses a darker overlay than grid cells and always shows the pink
            // stroke, marking it as the item being moved.
            opacityView.setBackground(albumReorderingActivity.getRadiusDrawableByNote5(60, "#66000000"));
            selectedView.setBackground(albumReorderingActivity.getStrokeRadiusDrawableByNote5(53, "#ed0080", 14));
            selectedView.setVisibility(View.VISIBLE);
        }
    }

    private void setupGridVerticalRecyclerView() {
        // Three columns, and the drag is allowed to move horizontally below, so an album can move
        // across columns as well as rows.
        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        AlbumReorderingItemAdapter listAdapter = new AlbumReorderingItemAdapter(mItemArray, albumDaoList,
                R.layout.album_reordering_item, R.id.item_layout, false, (int) albumReorderingActivity.getPxSizeByWidth(80));
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(new AlbumReorderingFragment.AlbumReorderingMyDragItem(getContext(), R.layout.album_reordering_item));
    }

}
