/*
 * Shows one library's songs as a vertical drag-to-reorder list and keeps the multi-select state
 * used for deleting songs. newInstance must run before the fragment is created, because it fills
 * static fields (host activity, song list, packed reorder position) that onCreateView, the adapter
 * setup and the drag preview all read. Rows are built as (index, song name) pairs, so each row
 * maps back to the song list by position. Drag start and drag end are passed to the host activity.
 * The delete selection is a static list shared by every instance, emptied as a whole only by
 * clearSelectedDeletedSongDaoList or setSelectToDeleteAllSongs.
 */
package com.fensavio.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fensavio.client.SongDao;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends Fragment {
	private DragListView mDragListView;
	/**
	 * Static, so the drag preview in the static MyDragItem class can reach the host activity; set
	 * by newInstance.
	 */
	public static ParentLibraryActivity parentLibraryActivity;
	/**
	 * One (index, song name) pair per song; the index ties each row back to songDaoList by
	 * position.
	 */
	private ArrayList<Pair<Long, String>> mItemArray;
	// true if reorder mode. false otherwise
	public static boolean reorderMode;
	// -1 : reorder mode with default position; otherwise position in the upper 16 bits, offset in the lower 16 bits
	private static int reorderPosition;

	/**
	 * Replaced on every newInstance call and read directly by the drag listener, the adapter and
	 * the select-all logic.
	 */
	private static List<SongDao> songDaoList;
	private static ArrayList<SongDao> selectedDeleteSongDaoList;

	public static SongListFragment newInstance(ParentLibraryActivity parentLibraryActivity, List<SongDao> songDaoList,
											   int reorderPosition) {
		SongListFragment.parentLibraryActivity = parentLibraryActivity;
		SongListFragment.songDaoList = songDaoList;
		SongListFragment.reorderPosition = reorderPosition;
		// -1 and any non-negative packed value turn reorder mode on; only values below -1 turn it
		// off.
		reorderMode = reorderPosition >= -1;

		// Created only once, so selections made under an earlier instance carry over into the next
		// one.
		if (selectedDeleteSongDaoList == null)
			selectedDeleteSongDaoList = new ArrayList<>();

		SongListFragment songListFragment = new SongListFragment();
		return songListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.song_list_layout, container, false);
		mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
		mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
		mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
			@Override
			public void onItemDragStarted(int position) {
				// Guards against a null list or a position past its end before reporting the
				// dragged song as the current selection.
				if (songDaoList != null && position < songDaoList.size())
					parentLibraryActivity.setCurrentSelectedItemSong(songDaoList.get(position));
			}

			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
				// Dropping a row where it started is not reported, so the host sees only real
				// moves and the analytics event is logged once per actual reorder.
				if (fromPosition != toPosition) {
					parentLibraryActivity.setCurrentSongListReordering(fromPosition, toPosition);
					Utils.firebaseLogEvent(0, "song_slct_reorder");
				}
			}
		});

		// Rebuilt on every view creation from the current static song list; with no list the
		// adapter gets an empty array.
		mItemArray = new ArrayList<>();
		// set song list of library
		if (songDaoList !=null) {
			for (int i = 0; i < songDaoList.size(); i++) {
				mItemArray.add(new Pair<Long, String>((long) i, songDaoList.get(i).getSongName()));
			}
		}

		setupListRecyclerView();
		return view;
	}

	/**
	 * Does nothing before onCreateView has found the DragListView. Each call creates a fresh
	 * ItemAdapter, which redraws every row against the current selection.
	 */
	public void setupListRecyclerView() {
		if (mDragListView != null) {
			mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
			ItemAdapter listAdapter = new ItemAdapter(this, mItemArray, songDaoList, R.layout.song_list_item,
					R.id.image, false);
			mDragListView.setAdapter(listAdapter, true);
			mDragListView.setCanDragHorizontally(false);
			mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.song_list_item));
			if (reorderMode) {
				if (reorderPosition >= 0) {
					LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mDragListView.getRecyclerView()
							.getLayoutManager();
					// Takes the position from the upper 16 bits and the sign-extended offset from
					// the lower 16: for 0x0005FFEC the position is 5, and shifting left gives
					// 0xFFEC0000, which divided by 0x10000 is -20 pixels. Only values of 0 or more
					// reach here, so -1 keeps the default scroll.
					linearLayoutManager.scrollToPositionWithOffset(reorderPosition >>> 16,
							(reorderPosition << 16) / 0x10000);
				}
			}
		}
    }

	/**
	 * Compares counts only: true when the selection holds as many songs as the list, including
	 * when both are empty, and false whenever the list is null.
	 */
	private boolean isAllSelectedToDeleteSongs() {
		if ((songDaoList != null) && (selectedDeleteSongDaoList.size() == songDaoList.size())) {
			return true;
		}

		return false;
	}

	/**
	 * Passes true to the host's select-all text color switch when every song is selected and false
	 * otherwise; skipped while no host is set.
	 */
	private void changeSelecteToDeleteTextColor() {
		if (parentLibraryActivity != null) {
			if (isAllSelectedToDeleteSongs()) {
				parentLibraryActivity.changeSelectToDeleteAllTextColor(true);
			} else {
				parentLibraryActivity.changeSelectToDeleteAllTextColor(false);
			}
		}
	}

	/**
	 * Toggles the song in the delete selection, matching by equals, then refreshes the select-all
	 * indicator.
	 */
	public void addSelectedDeleteIndex(SongDao songDao) {
		if (selectedDeleteSongDaoList.contains(songDao))
			selectedDeleteSongDaoList.remove(songDao);
		else
			selectedDeleteSongDaoList.add(songDao);

		changeSelecteToDeleteTextColor();
	}

	public boolean isSelectedToDeleteSong(SongDao songDao) {
		return selectedDeleteSongDaoList.contains(songDao);
	}

	public ArrayList<SongDao> getSelectedDeleteSongDaoList() {
		return selectedDeleteSongDaoList;
	}

	public void clearSelectedDeletedSongDaoList() {
		selectedDeleteSongDaoList.clear();
	}

	/**
	 * Works as a select-all toggle: if all songs are already selected it empties the selection,
	 * otherwise it replaces it with every song in list order. The list is then rebuilt so each row
	 * shows its new state.
	 */
	public void setSelectToDeleteAllSongs() {
	    if (isAllSelectedToDeleteSongs())
	        selectedDeleteSongDaoList.clear();
	    else {
	        selectedDeleteSongDaoList.clear();
	        if (songDaoList != null) {
				for (int i = 0; i < songDaoList.size(); i++)
					selectedDeleteSongDaoList.add(songDaoList.get(i));
			}
		}

		changeSelecteToDeleteTextColor();
        setupListRecyclerView();
    }

	/**
	 * Builds the floating copy shown under the finger during a drag, taking its text and thumbnail
	 * path from the row that was pressed.
	 */
	private static class MyDragItem extends DragItem {

		MyDragItem(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			ConstraintLayout song_list_basic_pannel = (ConstraintLayout) dragView.findViewById(R.id.song_list_basic_pannel);
			// The panel is set to full screen width and a height scaled from 280 units, so the
			// preview size does not follow the pressed row's measured size.
			ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(parentLibraryActivity.SCREEN_WIDTH,
					(int) parentLibraryActivity.getPxSizeByHeight(280.f));

			lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
			song_list_basic_pannel.setLayoutParams(lp);

			parentLibraryActivity.setResizeText(dragView, R.id.text, 54.f);
			parentLibraryActivity.setResizeText(dragView, R.id.song_reg_time_textview, 43.f);

			CharSequence song_name = ((TextView) clickedView.findViewById(R.id.text)).getText();
			CharSequence song_reg_time = ((TextView) clickedView.findViewById(R.id.song_reg_time_textview)).getText();

			// The row keeps its thumbnail file path as the image view's tag; when the tag is null
			// no thumbnail is loaded into the preview.
			String sThumbnail = (String) clickedView.findViewById(R.id.song_thumbnail).getTag();
			if (sThumbnail != null) {
				File thumbnail = new File(sThumbnail);
				ImageView iv = (ImageView) dragView.findViewById(R.id.song_thumbnail);
				iv.setVisibility(View.VISIBLE);
				// Used as both width and height, so the thumbnail loads as a square scaled from
				// 160 width units.
				int radius = (int)parentLibraryActivity.getPxSizeByWidth(160f);
				Picasso.with(parentLibraryActivity).load(thumbnail).resize(radius, radius).into(iv);
			}

			dragView.findViewById(R.id.image).setVisibility(View.VISIBLE);
			((TextView) dragView.findViewById(R.id.song_reg_time_textview)).setText(song_reg_time);
			((TextView) dragView.findViewById(R.id.text)).setText(song_name);
			// INVISIBLE rather than GONE keeps these views' space, so the preview lays out like a
			// normal row.
			dragView.findViewById(R.id.genre_text).setVisibility(View.INVISIBLE);
			dragView.findViewById(R.id.song_total_play_time).setVisibility(View.INVISIBLE);
			dragView.findViewById(R.id.item_layout)
					.setBackgroundColor(dragView.getResources().getColor(R.color.song_list_item_background));
		}
	}

	/**
	 * Single-method callback that a host implements to show its expand panel.
	 */
	public interface SongDaoDetailCallBack {
		void showExpandPannel();
	}
}
