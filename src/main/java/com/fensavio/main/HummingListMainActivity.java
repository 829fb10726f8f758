/*
 * Shows saved humming recordings as music scores on two swipeable tabs, one for all items and one
 * for favorites. Each tab is backed by its own SavedFilesListingAsMusicScoreViewFragment. The
 * pager adapter and the page-change listener keep one "current" fragment reference pointed at the
 * visible tab, and the delete, delete-all and back actions all work on that reference. The
 * top-right label moves through two states: the first tap enters edit mode, and the next tap
 * confirms deletion. Back unwinds title editing first, then edit mode, and only then leaves the
 * screen. View sizes are scaled from the screen width against a standard design width.
 */
package com.fensavio.main;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensavio.analysis.Status;
import com.fensavio.fragment.SavedFilesListingAsMusicScoreViewFragment;
import com.fensavio.utils.Utils;

public class HummingListMainActivity extends MainFragmentActivity implements OnClickListener {
	public static final int FRAGMENT_PAGE1 = 0;
	public static final int FRAGMENT_PAGE2 = 1;
	
	/**
	 * Returned by the adapter's getCount, so the pager holds positions 0 and 1, matching
	 * FRAGMENT_PAGE1 and FRAGMENT_PAGE2.
	 */
	private int NUM_PAGES = 2;
	
	private Button all = null;
	private Button favorites = null;
	private TextView musicscoreCount = null;
	private RelativeLayout deletePannel = null;
	private ImageView deleteCancel = null;
	private TextView selectItemWillBeDeleting = null;
	private Button deleteAll = null;
	private View rightMargin = null;
	
	private boolean isRemoveMode = false;
	/**
	 * Chooses what the top-right label does when tapped and how far onBackPressed unwinds; it
	 * becomes true only after the fragment has been put into edit mode.
	 */
	private boolean isEditMode = false;
	
	ViewPager mViewPager = null;
	
	Button buttonPage1 = null;
	Button buttonPage2 = null;
	
	private SavedFilesListingAsMusicScoreViewFragment savedFilesListingAsMusicScoreViewFragment = null;
	private SavedFilesListingAsMusicScoreViewFragment secondTabSavedFilesListingAsMusicScoreViewFragment = null;
	
	/**
	 * The fragment that the delete, delete-all, back and page-change code act on. It stays null
	 * until the adapter has created or restored a tab fragment, which is why most uses check it
	 * first.
	 */
	private SavedFilesListingAsMusicScoreViewFragment currentSavedFilesListingAsMusicScoreViewFragment = null;
	
	/**
	 * Holds 0 or 1, set in onPageSelected; the adapter reads it to decide which tab fragment
	 * becomes current.
	 */
	private int currentPageNumber = 0;
	
    /**
     * Per-tab edited flags, read and written through the public accessors below; both are cleared
     * when deletion is requested from edit mode.
     */
    private boolean isEditedPageOne = false;
    private boolean isEditedPageTwo = false;
    
    private TextView textDeleteMusicScoreItem = null;
    
    private TextView textViewCountOfMusicScore = null;

    private Typeface mTypeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setScreenForGA(getApplication(), "4.Song_(view)");
		setContentView(R.layout.humming_list_main_activity);
		// initViews must run before the listeners below are attached, because it assigns
		// deleteCancel, deleteAll and the other panel views that those listeners use.
		initViews();
		initViewPagerAndButtons();
        ConstraintLayout constraintLayoutMain = (ConstraintLayout) findViewById(R.id.humming_list_main);

        //set Global Font
        Utils.setGlobalFont(getBaseContext(), constraintLayoutMain);

		// The optional app font is applied after the global font, so when enabled it wins for
		// every TextView under the decor view.
		if(Status.USE_APP_FONT) {
			mTypeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.otf");
			setGlobalFont(getWindow().getDecorView());
		}

		// The cancel icon reuses the back logic, so it leaves edit mode (or title editing) the
		// same way the hardware back key does.
		deleteCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		deleteAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Utils.setScreenForGA(getApplication(), "4.Song_DeleteAll");
			    // Acts on whichever tab is current at the moment of the tap.
			    currentSavedFilesListingAsMusicScoreViewFragment.setCheckToRemoveAllFiles();
			}
		});

		// topRightText is set up by the parent class; its label was set to "delete" in initViews.
		textDeleteMusicScoreItem = topRightText;
		// OR-ing the flag keeps any paint flags already on the view and only adds fake bold.
		textDeleteMusicScoreItem.setPaintFlags(textDeleteMusicScoreItem.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		textDeleteMusicScoreItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// First branch: already in edit mode, so this tap means "delete the checked
				// items". Second branch: not in edit mode, so enter it, but only when the current
				// list has at least one file.
				if(currentSavedFilesListingAsMusicScoreViewFragment != null && isEditMode) {
                    isEditedPageOne = false;
                    isEditedPageTwo = false;
                    Utils.setScreenForGA(getApplication(), "4.Song_Delete");
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View customView = inflater.inflate(R.layout.dialog_ask_delete, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(HummingListMainActivity.this, R.style.CustomAlertDialog);
					builder.setView(customView);
					final AlertDialog alertDialog = builder.create();

					// All dialog margins and text sizes scale with screen width in pixels. For
					// example, at 1080 px wide: top margin (int)44.928 = 44, side margin 65,
					// bottom margin 74, title 59.94 px, body 54 px, buttons 50.976 px.
					DisplayMetrics metrics = getResources().getDisplayMetrics();

					int currentDeviceDisplayWidth = metrics.widthPixels;
					int marginTextTop = (int) (currentDeviceDisplayWidth * 0.0416F);
					int marginLeftRight = (int) (currentDeviceDisplayWidth * 0.0611F);
					int marginTopBottom = (int) (currentDeviceDisplayWidth * 0.0694F);

					float titleTextSize = currentDeviceDisplayWidth * 5.55F / 100.0F;
					float contextTextSize = currentDeviceDisplayWidth * 5.0F / 100.0F;
					float buttonTextSize = currentDeviceDisplayWidth * 4.72F / 100.0F;

					TextView deleteTitle = (TextView) customView.findViewById(R.id.delete_title);
					TextView deleteContext = (TextView) customView.findViewById(R.id.delete_context);
					Button positiveButton = (Button) customView.findViewById(R.id.button_delete);
					positiveButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							currentSavedFilesListingAsMusicScoreViewFragment.removeFilesInHummingList();
							alertDialog.dismiss();
						}
					});
					Button cancelButton = (Button) customView.findViewById(R.id.button_cancel);
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel also goes through onBackPressed, which resets edit mode,
							// before the dialog is closed.
							onBackPressed();
							alertDialog.dismiss();
						}
					});

					deleteTitle.setPadding(marginLeftRight, marginTextTop, marginLeftRight, marginTopBottom);
					deleteTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

					deleteContext.setPadding(marginLeftRight, 0, marginLeftRight, marginTopBottom);
					deleteContext.setTextSize(TypedValue.COMPLEX_UNIT_PX, contextTextSize);

					positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

					cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

					// The confirmation dialog appears only when at least one item is marked for
					// removal. With zero marked, removeFilesInHummingList is called straight away
					// without asking.
					if(currentSavedFilesListingAsMusicScoreViewFragment.getRemoveHummlingListCount() > 0) {
						// A transparent window background lets the custom layout's own shape show
						// instead of the default dialog frame.
						alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						alertDialog.show();
					}
					else{
						currentSavedFilesListingAsMusicScoreViewFragment.removeFilesInHummingList();
					}
					
				} 
				else if(currentSavedFilesListingAsMusicScoreViewFragment != null && !isEditMode && currentSavedFilesListingAsMusicScoreViewFragment.lengthOfCurrentFileList() > 0) {
					
					// Entering edit mode: the label switches to "done", the delete panel appears,
					// and the fragment switches to edit mode before the flag is set.
					textDeleteMusicScoreItem.setText(getString(R.string.done_big));
			  		setVisibleRemoveModeIcons();
			  		currentSavedFilesListingAsMusicScoreViewFragment.setEditMode();
			  		isEditMode = true;
				}
			}
		});
		
		textViewCountOfMusicScore = (TextView) findViewById(R.id.musicscore_count);
	}
	
    public boolean isEditedPageTwo() {
        return isEditedPageTwo;
    }

    public void setEditedPageTwo(boolean editedPageTwo) {
        this.isEditedPageTwo = editedPageTwo;
    }
     
    public boolean isEditedPageOne() {
        return isEditedPageOne;
    }

    public void setEditedPageOne(boolean editedPageOne) {
        this.isEditedPageOne = editedPageOne;
    }
	
    public int getCurrentPageNumber() {
        return currentPageNumber;
    }
	
    /**
     * INVISIBLE rather than GONE keeps the label's space in the layout, so the header does not
     * shift while playback hides the edit menu.
     */
    public void setInvisibleOrVisibleEditMenu(boolean isPlay) {
    	if(isPlay) {
    		textDeleteMusicScoreItem.setVisibility(View.INVISIBLE);
    	}
    	else{
    		textDeleteMusicScoreItem.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The text colour switches to the alert colour at ten or more, and the text is shown out of
     * 15. For example, 9 gives "9/15" in grey, and 10 gives "10/15" in the alert colour.
     */
    public void setCountOfSavedMusicScore(int count) {
    	if(count >= 10) {
    		textViewCountOfMusicScore.setTextColor(getResources().getColor(R.color.humming_score_alert_text));
    	}
    	else {
    		textViewCountOfMusicScore.setTextColor(getResources().getColor(R.color.grey2));
    	}
    	textViewCountOfMusicScore.setText(count + "/15");
    }
    
	public void setcheckToRemoveAllFiles(boolean isAllChecked) {
	}
    
	/**
	 * The panel holds the cancel icon, the select-to-delete hint and the delete-all button set up
	 * in initViews.
	 */
	private void setVisibleRemoveModeIcons() {
		isRemoveMode = true;
		deletePannel.setVisibility(View.VISIBLE);
	}
	
	private void setInvisibleRemoveModeIcons() {
		isRemoveMode = false;
		deletePannel.setVisibility(View.GONE);
	}

	private void initViewPagerAndButtons() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        buttonPage1 = (Button) findViewById(R.id.button_all);
        buttonPage1.setOnClickListener(this);

        buttonPage2 = (Button) findViewById(R.id.button_favorite);
        buttonPage2.setOnClickListener(this);

        // Page changes are ignored until a current fragment exists. Before switching tabs, the old
        // tab is taken out of title editing or edit mode. The newly selected tab is then reloaded
        // and becomes the current fragment.
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(currentSavedFilesListingAsMusicScoreViewFragment != null) {
					setInvisibleOrVisibleEditMenu(false);
					
					// Both tab buttons are cleared first, so exactly one is reselected by the
					// switch below.
					buttonPage1.setSelected(false);
		            buttonPage2.setSelected(false);
		            
		            
		            // Title editing takes priority over edit mode, the same order onBackPressed
		            // uses.
		            if(currentSavedFilesListingAsMusicScoreViewFragment.isEditTitleOfSongMode()) {
			            currentSavedFilesListingAsMusicScoreViewFragment.setIsEditTitleOfSongMode(false);
			            currentSavedFilesListingAsMusicScoreViewFragment.reloadSavedData();
			        }
			        else if(isEditMode) {
		                setInitHummingListDisplay();
		                currentSavedFilesListingAsMusicScoreViewFragment.setEditModeInit();
		            }
					
					switch (position) {
				        case FRAGMENT_PAGE1:
				            buttonPage1.setSelected(true);
				            buttonPage2.setSelected(false);
				            
				            savedFilesListingAsMusicScoreViewFragment.reloadSavedData();
				            
				            currentSavedFilesListingAsMusicScoreViewFragment = savedFilesListingAsMusicScoreViewFragment;
				            currentPageNumber = 0;
				            
				            break;
				        case FRAGMENT_PAGE2:
				        	buttonPage1.setSelected(false);
				            buttonPage2.setSelected(true);
				            
				            secondTabSavedFilesListingAsMusicScoreViewFragment.reloadSavedData();
				            
				            currentSavedFilesListingAsMusicScoreViewFragment = secondTabSavedFilesListingAsMusicScoreViewFragment;
				            currentPageNumber = 1;
				            
				            break;
				            
				        
				        case 2:
				        	buttonPage1.setSelected(false);
				        	buttonPage2.setSelected(false);
				            break;
			    }
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
        // Page 0 is selected right after the adapter is set, and its button is marked selected
        // directly here.
        pagerAdapter adapter = new pagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(FRAGMENT_PAGE1);
	    buttonPage1.setSelected(true);
	}
	
	
	/**
	 * Tab buttons only move the pager; button selection and the current fragment are updated in
	 * onPageSelected.
	 */
	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
	        case R.id.button_all:
	            mViewPager.setCurrentItem(FRAGMENT_PAGE1);
	            break;
	        case R.id.button_favorite:
	            mViewPager.setCurrentItem(FRAGMENT_PAGE2);
	            break;
	    }
	}
	
	/**
	 * Builds at most one fragment per tab and keeps the activity's fragment fields and the current
	 * reference in step with the instances the pager actually shows.
	 */
	private class pagerAdapter extends FragmentPagerAdapter {

        public pagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fragments are created lazily and only once per tab; the second one is put in favorite
         * mode. After creation, the current reference is re-pointed from currentPageNumber. Any
         * position other than 0 or 1 returns null.
         */
        @Override
        public Fragment getItem(int position) {

            switch(position){
            case FRAGMENT_PAGE1:
                if(savedFilesListingAsMusicScoreViewFragment == null){
                    savedFilesListingAsMusicScoreViewFragment = new SavedFilesListingAsMusicScoreViewFragment();
                    savedFilesListingAsMusicScoreViewFragment.setPageNumber(FRAGMENT_PAGE1);
                }
                break;
            case FRAGMENT_PAGE2:
                if(secondTabSavedFilesListingAsMusicScoreViewFragment == null) {
                    secondTabSavedFilesListingAsMusicScoreViewFragment = new SavedFilesListingAsMusicScoreViewFragment();
                    secondTabSavedFilesListingAsMusicScoreViewFragment.setPageNumber(FRAGMENT_PAGE2);
                    secondTabSavedFilesListingAsMusicScoreViewFragment.setFavoriteMode();
                }
                break;
            }
            
            if(currentPageNumber == 0) {
            	currentSavedFilesListingAsMusicScoreViewFragment = savedFilesListingAsMusicScoreViewFragment;
            }
            else if(currentPageNumber == 1) {
            	currentSavedFilesListingAsMusicScoreViewFragment = secondTabSavedFilesListingAsMusicScoreViewFragment;
            }

            switch(position) {
	            case FRAGMENT_PAGE1:
	                return savedFilesListingAsMusicScoreViewFragment;
	            case FRAGMENT_PAGE2:
	                return secondTabSavedFilesListingAsMusicScoreViewFragment;
            }
            
			return null;
        }


        /**
         * FragmentPagerAdapter may hand back a fragment the FragmentManager restored instead of
         * calling getItem. The fields are therefore re-pointed to the real instance here, and tab
         * two gets its page number and favorite mode applied again.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(position == FRAGMENT_PAGE1) {
                savedFilesListingAsMusicScoreViewFragment = (SavedFilesListingAsMusicScoreViewFragment) item;
            }
            else if(position == FRAGMENT_PAGE2) {
                secondTabSavedFilesListingAsMusicScoreViewFragment = (SavedFilesListingAsMusicScoreViewFragment) item;
                secondTabSavedFilesListingAsMusicScoreViewFragment.setPageNumber(FRAGMENT_PAGE2);
                secondTabSavedFilesListingAsMusicScoreViewFragment.setFavoriteMode();
            }
            // Repeats getItem's rule so the current reference also follows a restored fragment.
            if(currentPageNumber == 0) {
            	currentSavedFilesListingAsMusicScoreViewFragment = savedFilesListingAsMusicScoreViewFragment;
            }
            else if(currentPageNumber == 1) {
            	currentSavedFilesListingAsMusicScoreViewFragment = secondTabSavedFilesListingAsMusicScoreViewFragment;
            }
            return item;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Walks the view tree depth first; every TextView found, including Buttons as subclasses, gets
     * mTypeface. A null view or a leaf view does nothing.
     */
    private void setGlobalFont(View view) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                int vgCnt = vg.getChildCount();
                for (int i = 0; i < vgCnt; i++) {
                    View v = vg.getChildAt(i);
                    // Recursion continues even after a TextView match, which is harmless because a
                    // TextView has no children.
                    if (v instanceof TextView) {
                        ((TextView) v).setTypeface(mTypeface);
                    }
                    setGlobalFont(v);
                }
            }
        }
    }
    
    /**
     * Leaves edit mode only as far as the flag and label go; it does not hide the delete panel or
     * reset the fragment.
     */
    public void setInitEditMenu() {
    	isEditMode = false;
    	textDeleteMusicScoreItem.setText(getString(R.string.delete));
    }
    
    /**
     * Full reset of the edit UI: clears the flag, restores the "delete" label and hides the delete
     * panel. Callers also call setEditModeInit on the fragment.
     */
    public void setInitHummingListDisplay() {
    	setInitEditMenu();
    	setInvisibleRemoveModeIcons();
    	
    	textDeleteMusicScoreItem.setText(getString(R.string.delete));
    }
    
    /**
     * Three levels in order: end title editing and reload the list, otherwise leave edit mode,
     * otherwise record the exit event and close the activity.
     */
    @Override
    public void onBackPressed() {
        if(currentSavedFilesListingAsMusicScoreViewFragment != null && currentSavedFilesListingAsMusicScoreViewFragment.isEditTitleOfSongMode()) {
        	currentSavedFilesListingAsMusicScoreViewFragment.setIsEditTitleOfSongMode(false);
        	currentSavedFilesListingAsMusicScoreViewFragment.reloadSavedData();
        }
        else if(currentSavedFilesListingAsMusicScoreViewFragment != null && isEditMode) {
        	setInitHummingListDisplay();
        	currentSavedFilesListingAsMusicScoreViewFragment.setEditModeInit();
        }
        else {
            Utils.setScreenForGA(getApplication(), "4.Song_Exit");
            super.onBackPressed();
        }
    }

	@Override
	protected void initViews() {
		// The parent must run first, because topRightText and STANDARD_DISPLAY_WIDTH used below
		// come from it.
		super.initViews();

	      all = (Button) findViewById(R.id.button_all);
	      favorites = (Button) findViewById(R.id.button_favorite);
	      musicscoreCount = (TextView) findViewById(R.id.musicscore_count);
	      deletePannel = (RelativeLayout) findViewById(R.id.delete_pannel);
	      deleteCancel = (ImageView) findViewById(R.id.delete_cancel);
	      selectItemWillBeDeleting = (TextView) findViewById(R.id.select_music_to_delete);
	      deleteAll = (Button) findViewById(R.id.delete_all);
	      rightMargin = findViewById(R.id.right_margin);


		  topRightText.setText(getString(R.string.delete));

		    //set Design Size Rate
		  float tabTextSize = getTextViewSize(3.8194f);
		  all.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
		  favorites.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
		  musicscoreCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);

		    int buttonWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 470));
		    int buttonHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 125));

		    int tabMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 70));

		    int deletePannelHeight = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 125));

		    int deleteCancelWidth = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 55));

          //all Button
		    RelativeLayout.LayoutParams buttonAllParams = new RelativeLayout.LayoutParams(
				    buttonWidth,
				    buttonHeight
		    );
		    // The tabs form a right-aligned chain: the count text sits at the parent's end,
		    // favorites sits left of the count, and all sits left of favorites, each separated by
		    // tabMargin.
		    buttonAllParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    buttonAllParams.addRule(RelativeLayout.LEFT_OF, R.id.button_favorite);
			all.setLayoutParams(buttonAllParams);

		//favorites Button
		    RelativeLayout.LayoutParams buttonFavoritesParams = new RelativeLayout.LayoutParams(
				    buttonWidth,
				    buttonHeight
		    );
            buttonFavoritesParams.setMargins(tabMargin, 0, 0, 0);
		    buttonFavoritesParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    buttonFavoritesParams.addRule(RelativeLayout.LEFT_OF, R.id.musicscore_count);
		    favorites.setLayoutParams(buttonFavoritesParams);

		//musicscoreCount TextView
		    RelativeLayout.LayoutParams musicscoreCountParams = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.WRAP_CONTENT,
				    RelativeLayout.LayoutParams.WRAP_CONTENT
		    );

            musicscoreCountParams.setMargins(tabMargin, 0, tabMargin, 0);
		    musicscoreCountParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    musicscoreCountParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		    musicscoreCount.setLayoutParams(musicscoreCountParams);

	    //deletPannel RelativeLayout
            ConstraintLayout.LayoutParams deletePannelParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    deletePannelHeight
            );
            // The delete panel fills the parent's width and starts at the tab guideline, so when
            // it becomes visible it covers the tab row area.
            deletePannelParams.topToTop = R.id.guidelineTabBottom;
            deletePannelParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            deletePannelParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            deletePannel.setLayoutParams(deletePannelParams);

        //deleteCancel ImageView
            RelativeLayout.LayoutParams deleteCancelParams = new RelativeLayout.LayoutParams(
                    deleteCancelWidth,
                    deleteCancelWidth
            );
            deleteCancelParams.setMargins(tabMargin, 0, 0, 0);
            deleteCancelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            deleteCancelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            deleteCancel.setLayoutParams(deleteCancelParams);

        //selectItemWillBeDeleting TextView

            selectItemWillBeDeleting.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);

        //rightMargin View
            RelativeLayout.LayoutParams rightMarginParams = new RelativeLayout.LayoutParams(
                    tabMargin,
                    tabMargin
            );
            rightMarginParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightMargin.setLayoutParams(rightMarginParams);

        //deleteAll Button
            deleteAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
	}

    /**
     * These overrides only pass through to the parent implementation, and each is called with
     * STANDARD_DISPLAY_WIDTH or STANDARD_DISPLAY_HEIGHT as the first argument.
     */
    @Override
    public int getResizedByDisplayStandardValue(int defaultWidth, float rateFromWidth) {
        return super.getResizedByDisplayStandardValue(defaultWidth, rateFromWidth);
    }

    @Override
    public float getTextViewSize(float sizeRate) {
        return super.getTextViewSize(sizeRate);
    }

    @Override
    public float getRateFromPx(int standWidth, int sepWidth) {
        return super.getRateFromPx(standWidth, sepWidth);
    }
}
