/*
 * Binds each grid cell from two parallel lists. The name and the stable ID come from the (id,
 * name) pairs that the drag library keeps, while the song count and cover image come from the
 * AlbumDao at the same position. Sizes, text scaling and drawables all come from the activity held
 * in the fragment's static field, so that field must be set before any holder is created.
 */
package com.fensavio.main;

import static com.fensavio.main.AlbumReorderingFragment.albumReorderingActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.fensavio.client.AlbumDao;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;
import com.woxthebox.draglistview.DragItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

class AlbumReorderingItemAdapter
        extends DragItemAdapter<Pair<Long, String>, AlbumReorderingItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private List<AlbumDao> albumDaoList;
    private int radius;

    /**
     * grabHandleId and dragOnLongPress are only passed on to each ViewHolder's super call, which
     * decides how a drag is started.
     */
    AlbumReorderingItemAdapter(ArrayList<Pair<Long, String>> list, List<AlbumDao> albumDaoList, int layoutId, int grabHandleId, boolean
            dragOnLongPress, int radius) {

        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.albumDaoList = albumDaoList;

        // Stable IDs are the original indexes stored in the pairs, so an album keeps its ID while
        // its cell moves.
        setHasStableIds(true);
        setItemList(list);
        this.radius = radius;
    }

    @Override
    public AlbumReorderingItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        // Bottom padding scaled to screen height spaces the grid rows.
        view.setPadding(0, 0, 0, (int) albumReorderingActivity.getPxSizeByHeight(54));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumReorderingItemAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // The same position indexes both albumDaoList and mItemList, and the two correspond only
        // while both hold the same albums in the same order. A null entry leaves the cell's views
        // as they were.
        AlbumDao albumDao = albumDaoList.get(position);
        if (albumDao != null) {
            holder.marginTextView.setHeight((int) albumReorderingActivity.getPxSizeByHeight(14));
            String albumName = mItemList.get(position).second;
            holder.albumNameTextView.setText(albumName);
            int countOfSongInAlbum = albumDao.getSongCount();
            String space = albumReorderingActivity.getString(R.string.space);
            // The plural only applies above one: 3 gives "3 songs", while both 0 and 1 use the
            // singular string, and the count is wrapped in the space string on both sides.
            holder.countOfSongTextview.setText(space + countOfSongInAlbum + " " + (countOfSongInAlbum > 1 ? albumReorderingActivity.getString(R.string.songs) : albumReorderingActivity.getString(R.string.song)) + space);
            holder.itemView.setTag(mItemList.get(position));
            int displaySize = (int) albumReorderingActivity.getPxSizeByWidth(404);
            String albumImagePath = Utils.getDefaultAlbumPath(albumReorderingActivity.albumPath, albumDao.getAlbumImagePath());
            File imageFile = new File(albumImagePath);
            Picasso.with(holder.albumImage.getContext()).load(imageFile).resize(displaySize, displaySize).transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL)).into(holder.albumImage);
            // The tag is read back by the fragment's drag item to load the same image into the
            // dragged copy.
            holder.albumImage.setTag(albumImagePath);
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    /**
     * Backgrounds and text scaling are set once when a holder is created, not on every bind,
     * because they do not depend on the album.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView albumNameTextView;
        CustomImageView albumImage;
        TextView countOfSongTextview;
        TextView marginTextView;
        View opacityView;
        View selectedView;

        ViewHolder(final View itemView) {
            // 드래그 정책을 설정함
            super(itemView, mGrabHandleId, mDragOnLongPress);
            albumNameTextView = itemView.findViewById(R.id.album_name);
            countOfSongTextview = itemView.findViewById(R.id.count_of_songs_in_album);
            countOfSongTextview.setBackground(albumReorderingActivity.getRadiusDrawableByNote5(30, "#33000000"));
            albumImage = itemView.findViewById(R.id.album_img);
            marginTextView = itemView.findViewById(R.id.margin_text);
            opacityView = itemView.findViewById(R.id.opacity_view);
            opacityView.setBackground(albumReorderingActivity.getRadiusDrawableByNote5(60, "#40000000"));
            selectedView = itemView.findViewById(R.id.selected_view);
            selectedView.setBackground(albumReorderingActivity.getStrokeRadiusDrawableByNote5(60, "#ed0080", 14));
            albumReorderingActivity.setResizeText(itemView, R.id.count_of_songs_in_album, 36);
            albumReorderingActivity.setResizeText(itemView, R.id.album_name, 48);
        }

        @Override
        public void onItemClicked(View view) {
            Toast.makeText(view.getContext(), "Item clicked", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onItemLongClicked(View view) {
            Toast.makeText(view.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();
            // Returning true consumes the long click.
            return true;
        }
    }
}
