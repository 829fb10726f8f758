/*
 * Lists saved scores from the database as rows, each showing a one-line staff preview of the
 * opening bars, the title, a genre label and a play length read from a temporary MIDI file built
 * for that row. reloadSavedData reads every record and turns each kept one into a row through the
 * adapter's addItem. It rebuilds only when the stored count differs from the row count or one of
 * the host activity's per-page edited flags is set, so several actions that change data set both
 * flags and then reload. Edit mode collects database ids in willRemoveDatabaseIdList for
 * removeFilesInHummingList, while a row's edit icon opens an in-place title editor whose views are
 * held in fields until the done button or the editor action saves. onCreateView must run before
 * any reload, since it creates the adapter and sets the shared drawing context, paint and typeface
 * in Utils.
 */
package com.fensavio.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fensavio.accompaniment.Genre;
import com.fensavio.db.DBManager;
import com.fensavio.main.HummingListMainActivity;
import com.fensavio.main.MainActivity;
import com.fensavio.main.MainFragmentActivity;
import com.fensavio.main.R;
import com.fensavio.midi.MusicScoreInformationToMakeMidi;
import com.fensavio.musicscore.draw.DrawStaffAndUIElementsInLinearLayout;
import com.fensavio.musicscore.element.BarLine;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.musicscore.element.Rest;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.savefile.SaveScoreInfomation;
import com.fensavio.musicscore.ui.DefineStandardScoreValueFromDeviceWidthHeight;
import com.fensavio.musicscore.ui.DrawStaffOnLayout;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;
import com.fensavio.utils.MusicScoreDrawManager;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SavedFilesListingAsMusicScoreViewFragment extends Fragment{

	/**
	 * True while the list is in multi-select delete mode: row clicks toggle a delete mark instead
	 * of opening the score, and title editing is blocked.
	 */
	private boolean isEditMode=false;
	/**
	 * When true, reloadSavedData adds only records flagged as favorite; nothing here sets it back
	 * to false.
	 */
	private boolean isFavoriteMode=false;
	private ListView savedScoreListView;

	/**
	 * These four references point at the views of the row whose title is being edited; they are
	 * set by that row's edit icon click and cleared once a title is accepted.
	 */
	private EditText editTextTitleOfScoreView;

	private ImageView imageViewEditTextView;
	private ImageView imageViewDoneEditTextView;
	private TextView textViewTitleOfScoreView;
	/**
	 * Page index; 0 compares the total record count in reloadSavedData, any other value compares
	 * the favorite count, and onResume reloads only when it equals the activity's current page.
	 */
	private int pageNumber;
	private boolean isEditTitleOfSongMode=false;
	/**
	 * Database ids marked for deletion; setDBidToRemove keeps each id at most once.
	 */
	private List<Long> willRemoveDatabaseIdList=new ArrayList<Long>();
	/**
	 * -1 means no row is being edited; initItemViews compares it with the row position to choose
	 * which of title or editor to show.
	 */
	private int editTextPosition=-1;

	/**
	 * Captured when a title editor is first opened, so later calls can hide the keyboard; stays
	 * null until then.
	 */
	private InputMethodManager inputMethodManager;
	private Typeface typeface;
	private ListViewAdpater savedFileListAdapter;
	private HummingListMainActivity hummingListMainActivity;

	public SavedFilesListingAsMusicScoreViewFragment() {

	}

	public void setFavoriteMode(){
		this.isFavoriteMode=true;
	}


	/**
	 * Scales the preview staff to 88% of the device width, e.g. a 1080 px wide display gives
	 * (int)(1080*0.88) = 950 px, and passes it with the full height to the shared score dimensions
	 * used when rows are drawn.
	 */
	private void setDisplayWidthAndHeight(){
		float musicScoreWidthRate=0.88f;
		int dWidth=(int)(hummingListMainActivity.getCurrentDeviceDisplayWidth()*musicScoreWidthRate);
		int dHeight=hummingListMainActivity.getCurrentDeviceDisplayHeight();
		DefineStandardScoreValueFromDeviceWidthHeight.setMusicScoreWidthAndHight(getContext(), dWidth, dHeight);
	}

	public void setPageNumber(int paramPageNum){
		this.pageNumber=paramPageNum;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater paraInflater, ViewGroup paramGroup,
			Bundle paramBundle) {	

		// The host must be a HummingListMainActivity, or this cast throws; every later call to the
		// activity goes through this field.
		hummingListMainActivity=(HummingListMainActivity)getActivity();

		// These set static drawing state in Utils that the score drawing code reads, so they must
		// be set before any row preview is built.
		Utils.setContextOfMusicscoreFragement(paraInflater.getContext());
		Utils.setPaintOfMusicscoreFragement(new Paint());
		Utils.setTypefaceOfMusicscoreFragment(Typeface.createFromAsset(getActivity().getAssets(), "fonts/NotoSans-Regular.ttf")) ;
		Utils.getPaintOfMusicscoreFragement().setAntiAlias(true);	

		ConstraintLayout parantLayout = (ConstraintLayout)paraInflater.inflate(R.layout.saved_files_view_fragment, paramGroup, false);

		typeface=Typeface.createFromAsset(getContext().getAssets(), "fonts/NotoSans-Regular.ttf");

		// The adapter exists only after this line; reloadSavedData, the edit-mode methods and
		// lengthOfCurrentFileList all depend on it.
		savedFileListAdapter=new ListViewAdpater(paraInflater.getContext());

		savedScoreListView=(ListView)parantLayout.findViewById(R.id.scoreListView);

		savedScoreListView.setAdapter(savedFileListAdapter);

		savedScoreListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				ListDataForOneLineMusicScore listDataForOneLineMusicScore=savedFileListAdapter.getListDataAt(position);
				// In edit mode a click toggles the row's delete mark; otherwise it logs a screen
				// event and opens the full score for that record.
				if(isEditMode){
					setCheckToRemove(listDataForOneLineMusicScore, view);	
					
				}else{				
					Utils.setScreenForGA(hummingListMainActivity.getApplication(), "2.Score_Enter");										
					showMusicScoreFragment(listDataForOneLineMusicScore);	
				}
			}		
		});

		savedScoreListView.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed, so no long-press action
				// happens here.
				return false;
			}			
		});

		return parantLayout;
	}
	
	/**
	 * Saves the edited title for the given record id. A title under 2 characters, e.g. "A", only
	 * shows a toast and returns, leaving the editor open with its references intact so the user
	 * can retry.
	 */
	private void  setTextEditTitleOfScoreDone(long databaseId){
		if(editTextTitleOfScoreView!=null && textViewTitleOfScoreView!=null){

			final String edtiedTitleOfSong=editTextTitleOfScoreView.getText().toString();
			String previousTitleOfSong=textViewTitleOfScoreView.getText().toString();

			if(edtiedTitleOfSong!=null && edtiedTitleOfSong.length()<2){

				LayoutInflater inflater = getLayoutInflater(null);
				int height=hummingListMainActivity.getCurrentDeviceDisplayHeight();
				Utils.showToast(getContext(),height, inflater, getResources().getString(R.string.limited_minimum_editing_text_size));
				return;
			}else {
				// The database is written only when the text changed, but the editor is closed and
				// the list reloaded either way.
				if(!previousTitleOfSong.equals(edtiedTitleOfSong)){
					DBManager dbManager=new DBManager(getContext());
					dbManager.updateMusicScoreTitle(databaseId, edtiedTitleOfSong);					
				}
				
				setIsEditTitleOfSongMode(false);
				editTextTitleOfScoreView.setVisibility(View.VISIBLE);
				editTextTitleOfScoreView.setVisibility(View.INVISIBLE);
				if(imageViewDoneEditTextView!=null){
					imageViewDoneEditTextView.setVisibility(View.INVISIBLE);
				}

				if(imageViewDoneEditTextView!=null){
					imageViewEditTextView.setVisibility(View.VISIBLE);
				}

				if(inputMethodManager!=null){
					inputMethodManager.hideSoftInputFromWindow(editTextTitleOfScoreView.getWindowToken(), 0);		
				}
				
				// Marking both pages edited forces reloadSavedData to rebuild, so the row shows
				// the saved title.
				setFalseEditPageMode();
				reloadSavedData();	
			}
			
			// These references are cleared only after an accepted title, so the done button and
			// the editor action can still finish a rejected one.
			imageViewEditTextView=null;
			imageViewDoneEditTextView=null;
			textViewTitleOfScoreView=null;
			editTextTitleOfScoreView=null;
			editTextPosition=-1;
		}
	}
	
	/**
	 * Reports whether a title editor is open, as last set through setIsEditTitleOfSongMode.
	 */
	public boolean isEditTitleOfSongMode(){
		return isEditTitleOfSongMode;
	}
	
	/**
	 * Tells the activity to show or hide its edit menu, puts the previously referenced row back to
	 * showing its title, hides the keyboard and resets editTextPosition to -1. Called with true
	 * when an edit starts and with false on finish and in onStop.
	 */
	public void setIsEditTitleOfSongMode(boolean paramIsEditTitleMode){
		isEditTitleOfSongMode=paramIsEditTitleMode;		
		if(hummingListMainActivity!=null){
			hummingListMainActivity.setInvisibleOrVisibleEditMenu(isEditTitleOfSongMode);	
		}		
		if(textViewTitleOfScoreView!=null){
			textViewTitleOfScoreView.setVisibility(View.VISIBLE);
		}		
		if(editTextTitleOfScoreView!=null){
			editTextTitleOfScoreView.setVisibility(View.INVISIBLE);
		}		
		if(inputMethodManager!=null && editTextTitleOfScoreView!=null){
			inputMethodManager.hideSoftInputFromWindow(editTextTitleOfScoreView.getWindowToken(), 0);	
			
		}	
		setInitEditTextAndDoneButton();
		editTextPosition=-1;
	}
	
	/**
	 * Restores icon and title visibility only when all four row references are set; with any of
	 * them null it does nothing.
	 */
	private void setInitEditTextAndDoneButton(){
		if(imageViewEditTextView!=null && imageViewDoneEditTextView!=null && textViewTitleOfScoreView!=null &&editTextTitleOfScoreView!=null){
			imageViewEditTextView.setVisibility(View.VISIBLE);
			imageViewDoneEditTextView.setVisibility(View.INVISIBLE);	
			textViewTitleOfScoreView.setVisibility(View.VISIBLE);
			editTextTitleOfScoreView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Flips the row's delete mark and keeps the id list in step: a checked row's id is removed, an
	 * unchecked row's id is added. The activity is then told whether every row is now checked, and
	 * the list is invalidated so each row redraws its mark.
	 */
	private void setCheckToRemove(ListDataForOneLineMusicScore listDataForOneLineMusicScore,View itemView){

		if(listDataForOneLineMusicScore.isRemoveChecked){	
			setDeleteDBidToRemoveInList(listDataForOneLineMusicScore.saveScoreInfomation.getDatabaseId());	
		}else{

			setDBidToRemove(listDataForOneLineMusicScore.saveScoreInfomation.getDatabaseId());
		}

		listDataForOneLineMusicScore.isRemoveChecked=!listDataForOneLineMusicScore.isRemoveChecked;

		hummingListMainActivity.setcheckToRemoveAllFiles(savedFileListAdapter.isAllCheckToRemoveInListData());
		savedFileListAdapter.notifyDataSetInvalidated();	
	}

	/**
	 * Adds the id unless already present; get(i)==paramDBid unboxes the Long, so values are
	 * compared, not references.
	 */
	private void setDBidToRemove(long paramDBid){		
		for(int i=0;i<willRemoveDatabaseIdList.size();i++){

			if(willRemoveDatabaseIdList.get(i)==paramDBid){
				return;
			}
		}
		willRemoveDatabaseIdList.add(paramDBid);
	}

	/**
	 * Removes the first matching id only; since setDBidToRemove never adds a duplicate, that is
	 * the only one.
	 */
	private void setDeleteDBidToRemoveInList(long deleteDBid){

		for(int i=0;i<willRemoveDatabaseIdList.size();i++){
			if(willRemoveDatabaseIdList.get(i)==deleteDBid){
				willRemoveDatabaseIdList.remove(i);
				return;
			}
		}
	}

	/**
	 * Holds one row's record and derived data; the preview layout is built once in addItem and
	 * reused by every getView call for that row.
	 */
	private class ListDataForOneLineMusicScore{
		public SaveScoreInfomation saveScoreInfomation;
		public List<BasicMusicScoreElementIF> basicMusicScoreElementIFList;
		public String currentFileName;		
		public boolean isRemoveChecked;
		public String titleOfSong;
		public String dateOfSong;
		public String totalPlayTimeOfSong;
		public long totalDurationTimeOfSong;
		public int playingIndex;
		public DrawStaffAndUIElementsInLinearLayout drawStaffAndUIElementsInLinearLayout;				
		public int savedHummingBpm;
		public int editedBpm;		
		public TimeSignature timeSignature;
		public String[] extractedChords;
		public Genre genre;
	}

	/**
	 * Number of rows shown, or 0 before the adapter is created.
	 */
	public int lengthOfCurrentFileList(){
		if(savedFileListAdapter!=null){
			return savedFileListAdapter.getCount();
		}else return 0;
	}

	private class ListViewAdpater extends BaseAdapter{
		private Context mContext=null;
		private List<ListDataForOneLineMusicScore> listDataForOneLineMusicScoreList=new ArrayList<ListDataForOneLineMusicScore>();

		public ListViewAdpater(Context context){
			mContext=context;		
		}

		/**
		 * Returns true when every row is checked, including when there are no rows at all.
		 */
		public boolean isAllCheckToRemoveInListData(){
			boolean result=true;

			for(ListDataForOneLineMusicScore listDataForOneLineMusicScore:listDataForOneLineMusicScoreList){
				if(!listDataForOneLineMusicScore.isRemoveChecked){
					result=false;
					break;
				}
			}		
			return result;
		}

		/**
		 * Returns null when the list is empty; with rows present, an out-of-range position throws
		 * from get.
		 */
		public ListDataForOneLineMusicScore getListDataAt(int position){	
			ListDataForOneLineMusicScore result=null;
			if(listDataForOneLineMusicScoreList.size()>0){
				result=listDataForOneLineMusicScoreList.get(position);	
			}						
			return result;
		}

		/**
		 * Returns the first TimeSignature element found, or null for a null list or one without
		 * any.
		 */
		private TimeSignature getTimeSignatureFromElementList(
				List<BasicMusicScoreElementIF> savedMusicScoreElementList){

			if(savedMusicScoreElementList!=null){
				for(BasicMusicScoreElementIF basicMusicScoreElementIF:savedMusicScoreElementList){
					if(basicMusicScoreElementIF instanceof TimeSignature){
						return (TimeSignature)basicMusicScoreElementIF;              
					}
				}
			}
			return null;
		}

		/**
		 * Builds a row from a saved record: the full element list is rebuilt from the saved bpm,
		 * time and key signatures and pitch/duration list, with the duration for a bottom number
		 * of 4. Only the trimmed opening bars are drawn, and only the first staff line of that
		 * drawing is kept as the preview.
		 */
		public void addItem(SaveScoreInfomation saveScoreInfomation,String existFileName){

			ListDataForOneLineMusicScore listDataForOneLineMusicScore=new ListDataForOneLineMusicScore();
			listDataForOneLineMusicScore.saveScoreInfomation=saveScoreInfomation;

			List<BasicMusicScoreElementIF> savedMusicScoreElementList=Utils.getBasicElementAsEditedTimeSignature(saveScoreInfomation.getSavedHummingbpm(),saveScoreInfomation.getTimeSignature(),saveScoreInfomation.getKeySignature(),Utils.getDurationFromTimesignatureDownNumber(4), saveScoreInfomation.getPitchAndDurationList());

			listDataForOneLineMusicScore.basicMusicScoreElementIFList=savedMusicScoreElementList;
			listDataForOneLineMusicScore.titleOfSong=saveScoreInfomation.getUserSavedFileName();			
			listDataForOneLineMusicScore.currentFileName=existFileName;		
			listDataForOneLineMusicScore.savedHummingBpm=saveScoreInfomation.getSavedHummingbpm();
			listDataForOneLineMusicScore.editedBpm=saveScoreInfomation.getEditedUsersBpm();
			listDataForOneLineMusicScore.timeSignature=getTimeSignatureFromElementList(savedMusicScoreElementList);
			listDataForOneLineMusicScore.genre=saveScoreInfomation.getChoosenGenre();	
			listDataForOneLineMusicScore.extractedChords=saveScoreInfomation.getExtractedChords();
			
			List<BasicMusicScoreElementIF> basicMusicScoreElementIFList=getRemovedElementsExceptOnFirstStaffElements(savedMusicScoreElementList);
			// get(0) takes the first staff layout; the trimmed list is meant to fit on one staff
			// line.
			listDataForOneLineMusicScore.drawStaffAndUIElementsInLinearLayout=getDisplayMusicScoreAsTimesignature(basicMusicScoreElementIFList,saveScoreInfomation.getKindOfClef(),saveScoreInfomation.getEditedUsersBpm(),saveScoreInfomation.getChoosenGenre(),listDataForOneLineMusicScore.extractedChords).get(0);

			listDataForOneLineMusicScoreList.add(listDataForOneLineMusicScore);
		}

		public void clear(){		
			listDataForOneLineMusicScoreList.clear();
		}

		/**
		 * Row count, 0 if the list reference is null.
		 */
		public int getCount() {
			return listDataForOneLineMusicScoreList!=null?listDataForOneLineMusicScoreList.size():0;
		}

		public Object getItem(int position) {
			return listDataForOneLineMusicScoreList.get(position);
		}

		/**
		 * The item id is the row position, so ids change when rows are added or removed.
		 */
		public long getItemId(int position) {	
			return position;
		}

		/**
		 * Puts the row's cached preview layout into the row container. A view can have only one
		 * parent, so a fresh row first detaches the preview from any earlier parent; a recycled
		 * row just empties its container and adds the preview. Any exception restarts the app and
		 * finishes the activity.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {	

			final ListDataForOneLineMusicScore listDataForOneLineMusicScore=listDataForOneLineMusicScoreList.get(position);
			if(convertView==null){

				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_musicscore_item, null);
				try{

					LinearLayout linearLayoutForMusicScoreOnlyOneLine = (LinearLayout)convertView.findViewById(R.id.mainLinearLayoutForListview);
					int firstChilds=linearLayoutForMusicScoreOnlyOneLine.getChildCount();
					if(firstChilds>0){
						linearLayoutForMusicScoreOnlyOneLine.removeAllViews();
					}

					LinearLayout parentIfAlreadyHasParent = (LinearLayout)listDataForOneLineMusicScore.drawStaffAndUIElementsInLinearLayout.getParent();
					if(parentIfAlreadyHasParent!=null){
						parentIfAlreadyHasParent.removeView(listDataForOneLineMusicScore.drawStaffAndUIElementsInLinearLayout);
						Log.d("sflamsvf","this item already has parent");
					}
					linearLayoutForMusicScoreOnlyOneLine.addView(listDataForOneLineMusicScore.drawStaffAndUIElementsInLinearLayout);

				}catch(Exception e){
					e.printStackTrace();
					MainActivity.sendMessageReStartApp();
					getActivity().finish();
				}

			}else {		
				try{
					LinearLayout linearLayoutForMusicScoreOnlyOneLine = (LinearLayout)convertView.findViewById(R.id.mainLinearLayoutForListview);
					linearLayoutForMusicScoreOnlyOneLine.removeAllViews();
					linearLayoutForMusicScoreOnlyOneLine.addView(listDataForOneLineMusicScore.drawStaffAndUIElementsInLinearLayout);

				}catch(Exception e){
					e.printStackTrace();
					MainActivity.sendMessageReStartApp();
					getActivity().finish();
				}

			}

			// Title, genre, icons, duration and delete mark are reset on every call, because
			// recycled rows keep the previous row's state.
			initItemViews(convertView,position,listDataForOneLineMusicScore);		
			return convertView;
		}	

		/**
		 * A row with a genre gets a multi-track file with chords from the edited bpm; a row
		 * without one gets a melody-only file at the saved humming bpm. Returns null when there is
		 * no genre and no element list.
		 */
		private File getMidiFileSavedUserHumming(ListDataForOneLineMusicScore listDataForOneLineMusicScore){
			File midiFile=null;

			if(listDataForOneLineMusicScore.genre!=null){
				midiFile=Utils.makeMidiAndChordsMultiTrackFileFromElementList(hummingListMainActivity.getBaseContext(),getMusicScoreInformationToMakeMidi(listDataForOneLineMusicScore));

			}else {			
				List<BasicMusicScoreElementIF> basicMusicScoreElementIFList = listDataForOneLineMusicScore.basicMusicScoreElementIFList;
				if (basicMusicScoreElementIFList != null) {				
					midiFile = saveMidiFileToPlayScore(listDataForOneLineMusicScore.saveScoreInfomation.getMelodyVolume(), listDataForOneLineMusicScore.saveScoreInfomation.getMelodyMidiNumber(), basicMusicScoreElementIFList,
							listDataForOneLineMusicScore.savedHummingBpm);	
				}
			}	
			return midiFile;
		}

		/**
		 * Fills and lays out one row's views and wires its edit, done and favorite listeners; it
		 * runs on every getView, so listeners are replaced each time.
		 */
		private void initItemViews(View view,final int itemPosition,final ListDataForOneLineMusicScore listDataForOneLineMusicScore){

			final TextView title=(TextView)view.findViewById(R.id.title);

			title.setSelected(true);
			title.setTypeface(typeface);
			title.setText(listDataForOneLineMusicScore.titleOfSong);
			final EditText editTextTitle=(EditText)view.findViewById(R.id.edittext_title);

			final TextView dateInform=(TextView)view.findViewById(R.id.musicscore_date_information);			
			final TextView genre=(TextView)view.findViewById(R.id.genre);
			genre.setTypeface(typeface);
			// Without a genre the label falls back to the melody text and colour.
			if(listDataForOneLineMusicScore.genre!=null){
				String genreStr=Utils.getStringGenreByEnumGenre(getContext(), listDataForOneLineMusicScore.genre);
				genre.setTextColor(getBackgroundColorResourceOfGenre(listDataForOneLineMusicScore.genre));
				genre.setText(genreStr);
			}else{
				genre.setTextColor(getResources().getColor(R.color.genre_background_melody));
				genre.setText(getResources().getString(R.string.melody));
			}
			final ImageView editTitle=(ImageView)view.findViewById(R.id.edit_title);
			final ImageView editTitleDone=(ImageView)view.findViewById(R.id.edit_title_done);
			final ImageView checkFavorite=(ImageView)view.findViewById(R.id.check_favorite);

			// Sizes below are derived through the activity's helpers from reference display sizes,
			// so icons and text keep their proportions across screens.
			float titleTextSize=hummingListMainActivity.getTextViewSize(5.55f);
			float subInfoTextSize=hummingListMainActivity.getTextViewSize(2.77f);

			float maxTitleTextMargin=hummingListMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT,745);				
			hummingListMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT,maxTitleTextMargin);
			float iconSize= hummingListMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_WIDTH,70);				
			int editTitleIconWidth=hummingListMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_WIDTH,iconSize);
			float iconMargin= hummingListMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_WIDTH,40);				
			int editTitleIconMarginLeft=hummingListMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_WIDTH,iconMargin);

			float sizeFromPx= hummingListMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_WIDTH,600);					
			int maxTitleTextSize=hummingListMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_WIDTH,sizeFromPx);

			title.setMaxWidth(maxTitleTextSize);
			editTextTitle.setMaxWidth(maxTitleTextSize);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			editTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			dateInform.setTextSize(TypedValue.COMPLEX_UNIT_PX, subInfoTextSize);
			genre.setTextSize(TypedValue.COMPLEX_UNIT_PX, subInfoTextSize);	

			// The edit icon is a square of the scaled icon size, placed right of the title and
			// centred on it vertically.
			ConstraintLayout.LayoutParams paramsForEdit  =new  ConstraintLayout.LayoutParams(editTitleIconWidth, editTitleIconWidth);		
			paramsForEdit.setMargins(editTitleIconMarginLeft,0, 0, 0);

			paramsForEdit.leftToRight=R.id.title;
			paramsForEdit.topToTop=R.id.title;
			paramsForEdit.bottomToBottom=R.id.title;
			editTitle.setLayoutParams(paramsForEdit);


			// The done icon sits right of the editor in the same spot, so the two icons swap
			// places as editing starts and ends.
			ConstraintLayout.LayoutParams editTitleDoneParams  =new  ConstraintLayout.LayoutParams(editTitleIconWidth, editTitleIconWidth);		
			editTitleDoneParams.setMargins(editTitleIconMarginLeft,0, 0, 0);

			editTitleDoneParams.leftToRight=R.id.edittext_title;
			editTitleDoneParams.topToTop=R.id.title;
			editTitleDoneParams.bottomToBottom=R.id.title;
			editTitleDone.setLayoutParams(editTitleDoneParams);



			// The favorite icon is pinned left of the right-margin guideline, on the title's line.
			ConstraintLayout.LayoutParams paramsForFavorite  =new  ConstraintLayout.LayoutParams(editTitleIconWidth, editTitleIconWidth);	

			paramsForFavorite.rightToLeft=R.id.guidelineRightMargin;
			paramsForFavorite.topToTop=R.id.title;
			paramsForFavorite.bottomToBottom=R.id.title;
			checkFavorite.setLayoutParams(paramsForFavorite);


			// Only the row at editTextPosition, outside delete mode, shows the editor and done
			// icon; every other row shows its title and edit icon.
			if(editTextPosition==itemPosition && !isEditMode){
				editTitle.setVisibility(View.INVISIBLE);
				editTitleDone.setVisibility(View.VISIBLE);
				title.setVisibility(View.INVISIBLE);
				editTextTitle.setVisibility(View.VISIBLE);
			}else {			
				editTitle.setVisibility(View.VISIBLE);
				editTitleDone.setVisibility(View.INVISIBLE);
				title.setVisibility(View.VISIBLE);
				editTextTitle.setVisibility(View.INVISIBLE);			
			}

			editTitle.setOnClickListener(new OnClickListener(){		
				@Override
				public void onClick(View v) {
					/**edit Title**/
					if(!isEditMode){
						Utils.setScreenForGA(hummingListMainActivity.getApplication(), "4.Song_TitleChange");							
						editTextPosition=itemPosition;
						// Called before the new views are stored, so it first restores whichever
						// row the fields still point at.
						setIsEditTitleOfSongMode(true);
				
						// The done handler and setTextEditTitleOfScoreDone work only through these
						// fields.
						imageViewEditTextView=editTitle;
						imageViewDoneEditTextView=editTitleDone;
						textViewTitleOfScoreView=title;
						editTextTitleOfScoreView=editTextTitle;

						editTitleDone.setVisibility(View.VISIBLE);
						imageViewEditTextView.setVisibility(View.INVISIBLE);

						ListDataForOneLineMusicScore listDataForOneLineMusicScore=savedFileListAdapter.getListDataAt(itemPosition);										
						// Captured as final so the done and editor-action listeners save to this
						// record.
						final long databaseId=listDataForOneLineMusicScore.saveScoreInfomation.getDatabaseId();	

						title.setVisibility(View.INVISIBLE);

						editTextTitle.addTextChangedListener(new TextWatcher(){

							public void beforeTextChanged(CharSequence s, int start, 
									int count, int after) {
							}

							public void onTextChanged(CharSequence s, int start, 
									int before, int count) {
							}

							public void afterTextChanged(Editable s) {
								// At 25 or more characters this only shows a toast; the text
								// itself is left as typed.
								if(s.length() >= 25){ 
									LayoutInflater inflater = getLayoutInflater(null);
									DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
									int height = displayMetrics.heightPixels; 
									Utils.showToast(getContext(), height, inflater, getResources().getString(R.string.limited_maximum_editing_text_size));

								}
							}
						}); 


						editTextTitle.setOnEditorActionListener(new OnEditorActionListener(){


							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

								// Only editor action id 6 saves; returning false lets the editor
								// handle the action as well.
								if(actionId==6){

									setTextEditTitleOfScoreDone(databaseId);																
								}								
								return false;
							}					
						});

						editTextTitle.setVisibility(View.VISIBLE);
						// The editor starts with the current title, cursor at its end, focus and
						// keyboard shown.
						editTextTitle.setText(title.getText());
						editTextTitle.setSelection(editTextTitle.getText().length());		
						editTextTitle.requestFocus();

						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager=imm;
						imm.showSoftInput(editTextTitle, 0);


						editTitleDone.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {			
								
								setTextEditTitleOfScoreDone(databaseId);	
							}								
						});						
					}					
				}				
			});	

			if(listDataForOneLineMusicScore.saveScoreInfomation.isFavoriteSong()){
				checkFavorite.setImageResource(R.drawable.btn_favorite_selector);
			}else{
				checkFavorite.setImageResource(R.drawable.btn_unfavorite_selector);					
			}						

			// Flips the icon first, then inverts the record's favorite flag, stores the whole
			// record by id and marks both pages for rebuild. In favorite mode a row that is
			// unfavorited therefore drops out on the reload.
			checkFavorite.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(listDataForOneLineMusicScore.saveScoreInfomation.isFavoriteSong()){
						checkFavorite.setImageResource(R.drawable.btn_unfavorite_selector);
						Utils.setScreenForGA(hummingListMainActivity.getApplication(), "4.Song_Favorite");							
					}else{
						checkFavorite.setImageResource(R.drawable.btn_favorite_selector);	
					}	

					listDataForOneLineMusicScore.saveScoreInfomation.setIsFavoriteSong(!listDataForOneLineMusicScore.saveScoreInfomation.isFavoriteSong());

					Utils.updateMusicScoreSaveInfoWhereId(getContext(),listDataForOneLineMusicScore.saveScoreInfomation.getDatabaseId(), listDataForOneLineMusicScore.saveScoreInfomation);

					setFalseEditPageMode();
					reloadSavedData();	
				}});					

			try{
				// Duration comes from building a temporary MIDI file for the row and reading its
				// metadata.
				File tempMidiFile = getMidiFileSavedUserHumming(listDataForOneLineMusicScore);	

				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				FileDescriptor fileDescriptor = new FileInputStream(tempMidiFile).getFD();
				metaRetriever.setDataSource(fileDescriptor);

				String fullTime=metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);			
				// E.g. 75500 ms gives sec = 75 % 60 = 15 and min = 75 / 60 = 1, shown as "01 :
				// 15"; values above 9 are printed without padding.
				int millSecond = Integer.parseInt(fullTime);
				int sec=(millSecond / 1000) % 60;			
				int min = ((millSecond / 1000) / 60);

				dateInform.setText(((min>9? min:"0"+min)+" : "+((sec>9? sec:"0"+sec))));

				// The temporary file is deleted once its length has been read.
				deleteMidiFile(tempMidiFile);								

			} catch (IOException e1) {
				e1.printStackTrace();
			}			

			// In delete mode the mark mirrors the row's checked flag; outside it the mark is
			// always hidden.
			View seletedDeleting = (View)view.findViewById(R.id.select_deleting);

			if (isEditMode) {
				seletedDeleting.setVisibility(listDataForOneLineMusicScore.isRemoveChecked ? View.VISIBLE
						: View.INVISIBLE);
			} else {
				seletedDeleting.setVisibility(View.INVISIBLE);
			}					

			// The divider's height is scaled from the reference display height and spans the full
			// row width below item_divider_top.
			float dividerPadding=hummingListMainActivity.getRateFromPx(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, 100);
			int resizedDividerPadding=hummingListMainActivity.getResizedByDisplayStandardValue(MainFragmentActivity.STANDARD_DISPLAY_HEIGHT, dividerPadding);
			View itemDivider=(View)view.findViewById(R.id.item_divider);						

			ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, resizedDividerPadding);	

			params.leftToLeft=0;
			params.rightToRight=0;
			params.topToBottom=R.id.item_divider_top;
			itemDivider.setLayoutParams(params);

		}
	}

	/**
	 * Number of ids marked for deletion, or -1 only if the list reference is null.
	 */
	public int getRemoveHummlingListCount(){
		return willRemoveDatabaseIdList!=null?willRemoveDatabaseIdList.size():-1;
	}

	/**
	 * Deletes each marked record by id and reloads when at least one was marked; edit mode is
	 * reset and the activity's list display restored in every case, even with nothing marked.
	 */
	public void removeFilesInHummingList(){	

		if(willRemoveDatabaseIdList.size()>0){										
			for (long deleteDatabaseId:willRemoveDatabaseIdList){

				Utils.deletedMusicScoreSaveInformationWhereId(deleteDatabaseId, getContext());	
			}									
			reloadSavedData();					
		}
		setEditModeInit();			
		hummingListMainActivity.setInitHummingListDisplay();	
	}

	/**
	 * Enters delete mode; invalidating makes every row redraw its delete mark.
	 */
	public void setEditMode(){
		isEditMode=true;
		savedFileListAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Leaves delete mode, empties the id list and unchecks every row so the next edit session
	 * starts with nothing marked.
	 */
	public void setEditModeInit(){
		isEditMode=false;			
		setClearRemoveFileNameList();
		setUncheckToRemoveAll();
	}

	private void setUncheckToRemoveAll(){		
		List<ListDataForOneLineMusicScore> listData=savedFileListAdapter.listDataForOneLineMusicScoreList;
		for(ListDataForOneLineMusicScore mListData:listData){
			mListData.isRemoveChecked=false;
		}		
		savedFileListAdapter.notifyDataSetInvalidated();
	}

	private void setClearRemoveFileNameList(){
		willRemoveDatabaseIdList.clear();
	}

	/**
	 * Posts the select-all work to the handler, so it runs after this method returns and after the
	 * invalidate below. Each row's flag is reset so the simulated click always toggles it to
	 * checked and adds its id, which relies on edit mode being on, since outside it the click
	 * listener opens the score instead.
	 */
	public void setCheckToRemoveAllFiles(){			

		Handler handler=new Handler();
		handler.post(new Runnable(){
			@Override
			public void run() {

				if(savedFileListAdapter!=null){

					// Reset each item, then let the click toggle it to checked
					for(int i=0;i<savedFileListAdapter.getCount();i++){
						ListDataForOneLineMusicScore listData=(ListDataForOneLineMusicScore)savedFileListAdapter.getItem(i);
						listData.isRemoveChecked=false;

						savedScoreListView.performItemClick(savedScoreListView,i,savedScoreListView.getItemIdAtPosition(i));

					}
				}
			}			
		});
		savedFileListAdapter.notifyDataSetInvalidated();
	}	

	/**
	 * Rebuilds all rows from the database when needed; data reads use whichever page and mode
	 * flags are set at call time.
	 */
	public void reloadSavedData(){	

		setDisplayWidthAndHeight();	

		DBManager dbManager=new DBManager(getContext());
		int currentCountOfTotallMusicScore;
		// Page 0 compares all records; other pages compare the favorite count, queried with
		// argument 1.
		if(pageNumber==0){
			currentCountOfTotallMusicScore=dbManager.getCountOfSaveScoreInformation();				
		}
		else {
			currentCountOfTotallMusicScore=dbManager.getFavoriteCountOfSaveScoreInformation(1);	

		}

		// E.g. 5 rows shown and 6 records stored triggers a rebuild; with equal counts and both
		// flags clear, the current rows are kept untouched.
		if(currentCountOfTotallMusicScore!=savedFileListAdapter.getCount() || hummingListMainActivity.isEditedPageOne() || hummingListMainActivity.isEditedPageTwo()){

			// The list is cleared when this page's own flag is set, and that flag is then reset.
			// Otherwise it is cleared without resetting any flag.
			if( pageNumber==0 && hummingListMainActivity.isEditedPageOne()  ||  pageNumber==1 && hummingListMainActivity.isEditedPageTwo() ){
				savedFileListAdapter.clear();	

				if(pageNumber==0){	
					hummingListMainActivity.setEditedPageOne(false);
				}else if(pageNumber==1){
					hummingListMainActivity.setEditedPageTwo(false);
				}

			}else{
				savedFileListAdapter.clear();	
			}			

			// Every record is read for both pages; favorite filtering happens only through
			// isFavoriteMode below.
			List<SaveScoreInfomation> saveScoreInfomationList=null;

			try{
				saveScoreInfomationList=dbManager.getSaveScoreInfomationList();

			}catch(Exception e){
				e.printStackTrace();
				// On a read failure the activity is finished and the list stays null, so no rows
				// are added.
				hummingListMainActivity.finish();
			}

			if(saveScoreInfomationList!=null){					
				int indexSaveinfor=0;

				try{
					for(;indexSaveinfor<saveScoreInfomationList.size();indexSaveinfor++){
						SaveScoreInfomation saveScoreInfomation=saveScoreInfomationList.get(indexSaveinfor);

						// Favorites are always listed; other records only when not in favorite
						// mode.
						if(saveScoreInfomation.isFavoriteSong()){								
							savedFileListAdapter.addItem(saveScoreInfomation,saveScoreInfomation.getScoreFileTypeName());

						}else if(!isFavoriteMode){
							savedFileListAdapter.addItem(saveScoreInfomation,saveScoreInfomation.getScoreFileTypeName());								
						}
					}

					// The activity receives the size of the full record list, not the number of
					// rows added.
					hummingListMainActivity.setCountOfSavedMusicScore(saveScoreInfomationList.size());

					savedFileListAdapter.notifyDataSetChanged();	

				}catch(Exception e){
					e.printStackTrace();

					// Remove the record that failed to load
					try{
						// indexSaveinfor still points at the record whose addItem threw. That
						// record is deleted so later loads can get past it; both pages are marked
						// edited and this one loads again at once, so the records after it are listed.
						if(saveScoreInfomationList!=null && indexSaveinfor<saveScoreInfomationList.size()){					
							SaveScoreInfomation saveScoreInfomation=saveScoreInfomationList.get(indexSaveinfor);	
							if(saveScoreInfomation!=null){
								dbManager.deleteSaveScoreInformationFromId(saveScoreInfomation.getDatabaseId());
								setFalseEditPageMode();
								reloadSavedData();
							}						
						}

					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Builds a melody-only temporary MIDI file from the element list at the given bpm, volume and
	 * melody instrument.
	 */
	private File saveMidiFileToPlayScore(int melodyVolume,int melodyMidiNumber,List<BasicMusicScoreElementIF> basicMusicScoreElementIFList,int bpm){		

		File tempMidiFile=Utils.makeMidiFileElementList(melodyVolume, melodyMidiNumber, basicMusicScoreElementIFList, bpm);						

		return tempMidiFile;
	}

	/**
	 * Opens the full score screen for the record's database id.
	 */
	private void showMusicScoreFragment(ListDataForOneLineMusicScore listDataForOneLineMusicScore){	

		Utils.startIntentMusicScore(getContext(), listDataForOneLineMusicScore.saveScoreInfomation.getDatabaseId());

	}

	/**
	 * Maps a genre to its label colour; Classical shares the orchestra colour, and any other genre
	 * returns 0.
	 */
	private int getBackgroundColorResourceOfGenre(Genre genre){
		int resourceId=0;
		switch(genre){
		case Ballad:
			resourceId=getResources().getColor(R.color.genre_background_ballad);	
			break;
		case RnB:
			resourceId=getResources().getColor(R.color.genre_background_rnb);		
			break;
		case Rock:
			resourceId=getResources().getColor(R.color.genre_background_rock);	
			break;
		case Orchestra:
			resourceId=getResources().getColor(R.color.genre_background_orchestra);			
			break;
		case PianoGenre:
			resourceId=getResources().getColor(R.color.genre_background_piano);		
			break;
		case Shuffle:
			resourceId=getResources().getColor(R.color.genre_background_shuffle);				
			break;
		case NewAge:
			resourceId=getResources().getColor(R.color.genre_background_newage);				
			break;
		case Classical:
			resourceId=getResources().getColor(R.color.genre_background_orchestra);				
			break;
		default:
			break;
		}
		return resourceId;
	}

	/**
	 * Collects everything the multi-track builder needs from the row and its record. The chord key
	 * is shifted by 5, or by 7 for Classical, through Utils.getKeyIntValuePitchUpOrDown.
	 */
	private MusicScoreInformationToMakeMidi getMusicScoreInformationToMakeMidi(ListDataForOneLineMusicScore listDataForOneLineMusicScore){
		MusicScoreInformationToMakeMidi musicScoreInformationToMakeMidi=new MusicScoreInformationToMakeMidi();		
		musicScoreInformationToMakeMidi.setGenre(listDataForOneLineMusicScore.genre);
		musicScoreInformationToMakeMidi.setTimeSignature(listDataForOneLineMusicScore.timeSignature);
		musicScoreInformationToMakeMidi.setBasicMusicScoreElementIfList(listDataForOneLineMusicScore.basicMusicScoreElementIFList);
		musicScoreInformationToMakeMidi.setBpm(listDataForOneLineMusicScore.editedBpm);
		musicScoreInformationToMakeMidi.setExtractedChords(listDataForOneLineMusicScore.saveScoreInfomation.getExtractedOriginalChordsByCKey());
		musicScoreInformationToMakeMidi.setDisplayChords(listDataForOneLineMusicScore.saveScoreInfomation.getExtractedChords());		
		int upPitchKeyValue=5;
		if(listDataForOneLineMusicScore.genre==Genre.Classical){
			upPitchKeyValue=7;
		}
		musicScoreInformationToMakeMidi.setKeyAddPitchUpNumberOfExtractedChord(Utils.getKeyIntValuePitchUpOrDown(listDataForOneLineMusicScore.saveScoreInfomation.getKeyNumOfChordsPitch(), upPitchKeyValue));		
		List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList=Utils.getAccompanimentInstrumentListFromGenre(getContext(), listDataForOneLineMusicScore.genre);
		// When no instrument list is found, the activity is finished, and the count below
		// falls back to the melody track alone.
		if (enumAcompanimentInstrumentList == null) {
			LayoutInflater inflater = getLayoutInflater(null);
			int height = hummingListMainActivity.getCurrentDeviceDisplayHeight();
			Utils.showToast(getContext(),height, inflater, getResources().getString(R.string.fail_to_read_instrument_info));
			getActivity().finish();
		}
		// The track count is the accompaniment instruments plus one melody track, e.g. 3
		// instruments give 4 tracks.
		int enumAcompanimentInstrumentCount=enumAcompanimentInstrumentList!=null?enumAcompanimentInstrumentList.size():0;
		enumAcompanimentInstrumentCount++;
		musicScoreInformationToMakeMidi.setNumOfTracks(enumAcompanimentInstrumentCount);	
		musicScoreInformationToMakeMidi.setMelodyMidiInstrumentNumber(listDataForOneLineMusicScore.saveScoreInfomation.getMelodyMidiNumber());
		musicScoreInformationToMakeMidi.setEnumAcompanimentInstrumentMidiInstrumentNumberMap(listDataForOneLineMusicScore.saveScoreInfomation.getEnumAcompanimentInstrumentMidiNumberMap());
		musicScoreInformationToMakeMidi.setMelodyVolume(listDataForOneLineMusicScore.saveScoreInfomation.getMelodyVolume());
		musicScoreInformationToMakeMidi.setInstrumentsVolumeRateMap(listDataForOneLineMusicScore.saveScoreInfomation.getEnumAcompanimentInstrumentVolumeRateMap());
		musicScoreInformationToMakeMidi.setEnumAcompanimentInstrumentListMap(listDataForOneLineMusicScore.saveScoreInfomation.getAcompanimentInstrumentElementListMap());

		return musicScoreInformationToMakeMidi;
	}

	/**
	 * Delegates deletion of the temporary MIDI file to Utils.
	 */
	private void deleteMidiFile(File deleteMidiFile){
		Utils.deleteMidiFile(deleteMidiFile);
	}

	// Keeps the first two bars when both hold at most 8 notes/rests, otherwise only the first bar
	private List<BasicMusicScoreElementIF> getRemovedElementsExceptOnFirstStaffElements(List<BasicMusicScoreElementIF> originalMusicScoreElementList){

		// elementCount counts notes and rests within the current bar and is reset at each bar
		// line; scanning stops after the second bar line.
		int barCount=0;
		int elementCount=0;					
		boolean canDrawFirstbar=false;
		boolean canDrawSecondBar=false;
		int secondBarIndex=0;
		List<BasicMusicScoreElementIF> newBasicMusicScoreElementIFList=new ArrayList<BasicMusicScoreElementIF>();

		if(originalMusicScoreElementList!=null && originalMusicScoreElementList.size()>0){					
			for(int i=0;i<originalMusicScoreElementList.size();i++){
				BasicMusicScoreElementIF basicMusicScoreElementIF=originalMusicScoreElementList.get(i);
				if(basicMusicScoreElementIF instanceof Notes ||	basicMusicScoreElementIF instanceof Rest){
					elementCount++;			

				}else if(basicMusicScoreElementIF instanceof BarLine){


					if(barCount==0){					
						if(elementCount<=8){
							canDrawFirstbar=true;
						}
						elementCount=0;

					}else if(barCount==1){
						if(elementCount<=8){
							canDrawSecondBar=true;
						}

						elementCount=0;
						secondBarIndex=i;
					}
					barCount++;						
				}
				// E.g. [clef, 4 notes, bar, 2 notes, bar, ...] sets both flags with secondBarIndex
				// 6, so elements 0 to 6 are kept, leading clef and signatures included.
				if(barCount>1){
					break;
				}				
			}
			if(canDrawFirstbar && canDrawSecondBar){
				for(int i=0;i<secondBarIndex+1;i++){
					newBasicMusicScoreElementIFList.add(originalMusicScoreElementList.get(i));
				}				
			}else{
				for(int i=0;i<originalMusicScoreElementList.size();i++){
					if(originalMusicScoreElementList.get(i) instanceof BarLine){
						newBasicMusicScoreElementIFList.add(originalMusicScoreElementList.get(i));
						break;
					}else{
						newBasicMusicScoreElementIFList.add(originalMusicScoreElementList.get(i));
					}
				}
			}
		}	
		return newBasicMusicScoreElementIFList;
	}


	/**
	 * Turns the elements into weighted drawing elements for the clef, adds chords per measure when
	 * given, then splits them into staff lines; each line is wrapped in its own full-width layout.
	 * Only the first line is given the bpm to display.
	 */
	private List<DrawStaffAndUIElementsInLinearLayout> getDisplayMusicScoreAsTimesignature(List<BasicMusicScoreElementIF> basicMusicScoreElementIFList,KindOfClef kindOfClef,int savedBpm,Genre genre,String[] extractedChords){

		MusicScoreDrawManager musicScoreDrawManager=new MusicScoreDrawManager(genre, basicMusicScoreElementIFList,getActivity());
		List<UIforBasicMusicScoreElementABS> uIforBasicMusicScoreElementIFs=musicScoreDrawManager.getDrawElementsAndSetWeightValue(kindOfClef);

		if(extractedChords!=null){
			Utils.setChordForEachMesureInStaff(uIforBasicMusicScoreElementIFs, extractedChords);						
		}	

		List<DrawStaffOnLayout> drawStaffOnLayoutList=musicScoreDrawManager.createStaffLayoutFromWeightDrawElements();
		List<DrawStaffAndUIElementsInLinearLayout> drawStaffAndUIElementsInLinearLayoutList=new ArrayList<DrawStaffAndUIElementsInLinearLayout>();		

		for(int i=0;i<drawStaffOnLayoutList.size() ;i++){

			DrawStaffOnLayout drawStaffOnLayout=drawStaffOnLayoutList.get(i);

			if(i==0){
				drawStaffOnLayout.setBpm(savedBpm);
			}

			DrawStaffAndUIElementsInLinearLayout drawUIElementOnStaffLinearView=new DrawStaffAndUIElementsInLinearLayout(getContext());
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			drawUIElementOnStaffLinearView.setLayoutParams(params);

			// initDraw must run with the genre colour and filter before the staff is added and its
			// start y position is read.
			drawStaffOnLayout.initDraw(musicScoreDrawManager.getColorValueFromGenre(),musicScoreDrawManager.getGenreColorFilter());
			drawUIElementOnStaffLinearView.addView(drawStaffOnLayout);	
			drawUIElementOnStaffLinearView.setBarPlaySoundYPosition(drawStaffOnLayout.getStaffStartYvalue());			
			drawStaffAndUIElementsInLinearLayoutList.add(drawUIElementOnStaffLinearView);


		}	
		return drawStaffAndUIElementsInLinearLayoutList;
	}

	/**
	 * Sets both pages' edited flags on the activity, which forces the next reloadSavedData on
	 * either page to rebuild its rows.
	 */
	private void setFalseEditPageMode(){
		hummingListMainActivity.setEditedPageOne(true);
		hummingListMainActivity.setEditedPageTwo(true);	

	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the fragment for the page currently shown reloads on resume, with both pages marked
		// so the rebuild always happens.
		if(hummingListMainActivity!=null && pageNumber==hummingListMainActivity.getCurrentPageNumber()){
			setFalseEditPageMode();
			reloadSavedData();	
		}
	}

	@Override
	public void onStop() {
		// Any open title editor is closed without saving when the fragment stops.
		setIsEditTitleOfSongMode(false);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
