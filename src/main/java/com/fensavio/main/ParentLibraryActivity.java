/*
 * Runs the shared library screen for playlist-style albums of hummed songs: a paging carousel of
 * album covers, a slide-up song list for the selected album, album and song edit menus, artwork
 * changes and song export. onCreate loads the album list, lays out views and builds the carousel
 * through setAlbumInit, which subclasses supply along with refreshScreen, albumImageFileName and
 * updateSongName. Selecting a page sets currentAlbumIndex, and onResume reloads the album list at
 * that index, so the index is the state every screen path reads. Export runs a background task
 * that turns a song into MIDI and then WAV, then either opens the export screen or stores the MIDI
 * in the full-MIDI history.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.fensavio.badge.BadgeTextView;
import com.fensavio.client.AlbumDao;
import com.fensavio.client.AlbumManager;
import com.fensavio.client.CurrentSongDaoManager;
import com.fensavio.client.SongDao;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Abstract base activity whose subclasses supply screen refresh, album init, artwork file naming
 * and song renaming; the navigation drawer reports item clicks back through
 * onNavigationItemSelected.
 */
public abstract class ParentLibraryActivity extends ActivitiesManagerActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Message handler that holds the activity only through a weak reference, so a delayed message
     * does not keep a finished activity alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ParentLibraryActivity> mActivity;

        private MyHandler(ParentLibraryActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Message 0 clears the static artwork callback on EditAlbumImageActivity; other message
         * codes are ignored, and so is every message once the activity has been collected.
         */
        @Override
        public void handleMessage(Message msg) {
            ParentLibraryActivity libActivity = mActivity.get();
            if (libActivity != null) {
                switch (msg.what) {
                    case 0:
                        EditAlbumImageActivity.albumImageBitmapCallBackInterface = null;
                        break;
                }
            }
        }
    }

    /**
     * Original Y of the album title, saved the first time the song list opens so the title can be
     * animated back; -1 means not yet recorded.
     */
    private float prevY = -1;
    private float countPrevY = -1;
    /**
     * Index of the carousel page in view; it is also the index used to pick the album from
     * albumDaoList on every reload, so it must stay within the list size.
     */
    protected int currentAlbumIndex = 0;
    protected ImageView albumBlurBackImg;
    private int backgroundBlurimgHeight;
    private int backgroundBlurImgRadius;
    protected ArrayList<AlbumDao> albumDaoList;
    public TextView currentAlbumTitleTextView;
    public TextView currentCountOfSongsInAlbumTextView;
    protected AlbumDao currentSelectedAlbumDao;
    protected SongDao currentSelectedSongDao;
    /**
     * Static, so the song count last shown is shared by every instance of this activity and its
     * subclasses.
     */
    protected static int currentAlbumSongCount;
    protected Intent bundleIntent;
    private SongListFragment currentSongListFragment;
    private BackPressCloseHandler backPressCloseHandler;
    private MyHandler handler;
    private View popupView;
    private Runnable runnable;
    /**
     * Uid meaning no signed-in user; it is also the fallback for CURRENT_UID and the lower bound
     * used when deciding whether to drop cached song lists.
     */
    public static final int GUEST_MODE_UID = -1;
    /**
     * Static and set in onCreate from the launching intent, so it holds the uid of the most
     * recently created library screen for all code that reads it.
     */
    public static int CURRENT_UID = GUEST_MODE_UID;
    public static int CURRENT_AID = -1;
    /**
     * Song limit for the library; raised to 10000 by setUpgradePlanInfo when the pro item is
     * bought.
     */
    protected int LIBRARY_LIMITED_SONG_COUNT = 15;
    // 1: the guest library, which has no album list, only the one album of the guest file
    protected int LIBRARY_TYPE = 0;
    /**
     * Separate handler for the artwork callback cleanup, so its delayed message is independent of
     * the blur runnable posted on handler.
     */
    private MyHandler handlerArtWorkObject;
    private AlbumDao previousSelectedAlbumDao;
    private View popupExportView;
    private final int RATING_POPUP_EXPORT_RESULT = 1111;
    protected Dialog tutorialFirstDialog;

    protected ConstraintLayout libMain;
    protected ConstraintLayout changeAlbumInfoPannel;
    protected ConstraintLayout changeAlbumInfoDetail;
    protected ConstraintLayout changeSongInfoPannel;
    protected ConstraintLayout changeSongInfoDetail;
    private TextView albumText;
    private TextView albumCountText;
    /**
     * Static panel shared across instances; setVisibleButtonsOfSelectSongMode and onResume read
     * it, so setAlbumViews must have run before them.
     */
    protected static ConstraintLayout songListPannel;
    /**
     * Static flag set by startToMoveRecording and consumed once in onResume, where it is reset to
     * false.
     */
    private static boolean isStartToRecord = false;


    protected abstract void refreshScreen();
    public abstract void setAlbumInit(int page);
    protected abstract String albumImageFileName();
    protected abstract void updateSongName(SongDao songDao);


    /**
     * Builds the whole screen. loadAlbumDaoList(0) runs before setAlbumCountText and
     * setAlbumInit(0) because both read albumDaoList and currentSelectedAlbumDao.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_activity);
        // Blur image size and radius are computed once here and reused by every
        // setAlbumBlurBackImg call.
        backgroundBlurimgHeight = getHeightByIphone4Inch(480);
        backgroundBlurImgRadius = (int) getPxSizeByWidth(45);
        backPressCloseHandler = new BackPressCloseHandler(this);
        libMain = findViewById(R.id.lib_main);
        carouselPicker = findViewById(R.id.ccp);
        bundleIntent = this.getIntent();
        // The guest uid (GUEST_MODE_UID) is used when the launching intent has no uid.
        CURRENT_UID = bundleIntent.getIntExtra("uid", GUEST_MODE_UID);
        loadAlbumDaoList(0);
        albumCountText = findViewById(R.id.album_count_text);
        albumText = findViewById(R.id.album_text);
        setAlbumCountText();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setResizeText(R.id.library_text, 70);
        setResizeText(R.id.song_select_cancel, 55);
        setResizeText(R.id.song_select, 55);
        setResizeText(R.id.song_select_delete, 55);
        setResizeText(R.id.select_all_text, 38);
        setTextViewWidthMargin(R.id.song_select_delete, 90);
        setTextViewHeightMargin(R.id.song_select_delete, 100);
        TextView selectAllText = findViewById(R.id.select_all_text);
        selectAllText.setHeight((int) getPxSizeByHeight(94));
        selectAllText.setWidth((int) getPxSizeByWidth(230));
        selectAllText.setBackground(getStrokeRadiusDrawableByNote5(47, "#000000", 3));
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // Drawer toggle that wires the toolbar button to the drawer; opening the drawer logs a
        // screen event and closing it adds nothing to the default behaviour.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Utils.firebaseLogNewEvent("screen_nav");
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState puts the toolbar icon in step with the drawer's current open or closed state.
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        int navWidth = getWidthByIphone4Inch(570);
        navigationView.getLayoutParams().width = navWidth;
        navigationView.setNavigationItemSelectedListener(this);
        setResizeText(navigationView, R.id.login_user_name, 65);
        setResizeText(navigationView, R.id.album_count_text, 60);
        setResizeText(navigationView, R.id.song_count_text, 60);
        setResizeText(navigationView, R.id.upgrade_plan_current_text, 60);
        setResizeText(navigationView, R.id.album_text, 48);
        setResizeText(navigationView, R.id.song_text, 48);
        setResizeText(navigationView, R.id.plan_text, 48);
        setResizeText(navigationView, R.id.nav_full_midi_text, 58);
        setResizeText(navigationView, R.id.nav_notice_text, 58);
        setResizeText(navigationView, R.id.nav_upgrade_plan_text, 58);
        setResizeText(navigationView, R.id.nav_contact_text, 58);
        setResizeText(navigationView, R.id.nav_settings_text, 58);
        setResizeText(navigationView, R.id.nav_logout_text, 58);
        setResizeText(navigationView, R.id.copy_right_text, 34);
        albumBlurBackImg = findViewById(R.id.album_background_img);
        currentAlbumTitleTextView = findViewById(R.id.album_title);
        currentCountOfSongsInAlbumTextView = findViewById(R.id.songs_count_info);
        ConstraintLayout settingsPannel = findViewById(R.id.settings_pannel);
        // The settings badge is cleared only when the saved value for "version_info" is false;
        // otherwise the badge state is left as it is before SettingsActivity opens.
        settingsPannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.getSavedNewBageValue(ParentLibraryActivity.this, "version_info")) {
                    Utils.saveNewBadgeState(ParentLibraryActivity.this, "settings", false);
                }
                Intent settingsIntent = new Intent(ParentLibraryActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
        // First album setup happens here at index 0; later pages are set up through the page
        // change listener.
        setAlbumInit(0);

        ConstraintLayout noticePannel = findViewById(R.id.notice_pannel);
        ConstraintLayout contactPannel = findViewById(R.id.contact_pannel);
        setBackgroundWithState(noticePannel, "#ffffff", "#d9d9d9");
        setBackgroundWithState(contactPannel, "#ffffff", "#d9d9d9");
        setBackgroundWithState(settingsPannel, "#ffffff", "#d9d9d9");
        // Both handlers are created after setAlbumInit(0); the runnable posted on handler
        // re-renders the blurred background once paging settles.
        handler = new MyHandler(this);
        runnable = new Runnable() {
            @Override
            public void run() {
                setAlbumBlurBackImg();
            }
        };
        handlerArtWorkObject = new MyHandler(this);

        // Ads are set up only when the user settings allow them; the banner then takes space, so
        // the bottom margin of the add button grows to 230.
        if (!isDisabledAdsInUserSettings()) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = findViewById(R.id.ad_banner);
            mAdView.setVisibility(View.VISIBLE);
            setTextViewHeightMargin(R.id.add_humming_bottom_margin, 230);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // Stores a flag telling the expert event popup logic that this screen has been created.
        SharedPreferences preferences = getSharedPreferences("expert_event_popup", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("init_oncreate", true);
        edit.apply();
    }

    /**
     * Shows the drag hint and rebuilds the song list fragment, passing startDragging on so the
     * fragment can start in the matching mode.
     */
    private void reorderSongList(int startDragging) {
        Toast.makeText(this, getString(R.string.drag_icon_rearrange), Toast.LENGTH_SHORT).show();
        setSongListItemsToFragment(startDragging);
    }

    public void contactMail(View view) {
        Intent slackIntent = new Intent(this, SettingsContentsActivity.class);
        slackIntent.putExtra("mode", 8);
        startActivity(slackIntent);
    }

    public void showFullMidiHistory(View view) {
        goToFullMidiHistory();
    }

    /**
     * Opens the full-MIDI history only when a positive uid is saved under "user_info"; with no
     * saved uid (-1) or zero the call does nothing.
     */
    private void goToFullMidiHistory() {
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        int expertUid = userInfo.getInt("uid", -1);
        if (expertUid > 0) {
            Intent intent = new Intent(this, FullMidiHistoryActivity.class);
            intent.putExtra("expert_uid", expertUid);
            startActivity(intent);
        }
    }


    public void showUpgradePlan(View view) {
        Intent purchasePlanIntent = new Intent(this, PurchasePlanActivity.class);
        startActivity(purchasePlanIntent);
    }

    /**
     * Marks the notice badge as seen by saving the current notice number, then opens the settings
     * contents screen in notice mode 6.
     */
    public void showNotice(View view) {
        Utils.saveNewBadgeState(this, "notice", SplashActivity.NEW_NOTICE_NUM);
        Intent noticeIntent = new Intent(this, SettingsContentsActivity.class);
        noticeIntent.putExtra("mode", 6);
        startActivity(noticeIntent);
    }

    /**
     * List shared by reference with the carousel adapter, so clearing or refilling it changes what
     * the adapter reports as its page count.
     */
    List<PickerItem> itemsImages = new ArrayList<>();
    CarouselViewAdapter imageAdapter;
    CarouselPicker carouselPicker;

    public void setAddView(View addView) {
        libMain.addView(addView);
    }

    /**
     * Rebuilds the carousel adapter from itemsImages. libCounts is the album list size, or 2 when
     * there is no list (the guest library: one album plus the add page); the adapter treats page
     * libCounts - 1 as the add-album page.
     */
    private void initCarouselPicker() {
        carouselPicker.removeAllViews();
        int viewCounts = 2;
        if (albumDaoList != null) {
            viewCounts = albumDaoList.size();
        }
        imageAdapter = new CarouselViewAdapter(itemsImages, viewCounts);
        carouselPicker.setAdapter(imageAdapter);
        // A new page listener is attached each time the adapter is rebuilt; addPageChangeListener
        // clears old listeners first so only one is active.
        addPageChangeListener();
    }


    /**
     * Carousel item that is either a drawable resource (imgPath stays null) or an image file path
     * (drawable stays -1); the inflated page view is stored here so the scroll listener can scale
     * it.
     */
    class DrawableItem implements PickerItem {
        private int drawable = -1;
        View view;
        String imgPath;

        private DrawableItem(int drawable) {
            this.drawable = drawable;
        }

        private DrawableItem(String imgPath) {
            this.imgPath = imgPath;
        }

        @Override
        public String getImgPath() {
            return imgPath;
        }

        @Override
        public void setView(View basicView) {
            view = basicView;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }
    }

    /**
     * Contract the carousel adapter and scroll listener use to reach each page's image source and
     * its current view.
     */
    public interface PickerItem {
        String getImgPath();
        void setView(View basicView);
        View getView();
        int getDrawable();
    }

    /**
     * Pager adapter over the shared item list; libCounts only decides which position shows the
     * add-album page.
     */
    private class CarouselViewAdapter extends PagerAdapter {
        List<PickerItem> items;
        private int libCounts;

        private CarouselViewAdapter(List<PickerItem> items, int libCounts) {
            this.items = items;
            this.libCounts = libCounts;
        }

        /**
         * Returns null for a position past the end of the list, so the scale code can ask about
         * neighbour pages without a range check.
         */
        private PickerItem getImgViewAt(int position) {
            // to get a reference of the current view from outside
            if (position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Inflates one carousel page as a square of SIZE pixels with rounded corners. The page at
         * libCounts - 1 shows the add-album panel over a white image; every other page loads its
         * cover file and wires artwork change, album info edit and opening the song list.
         */
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            final int cornerRadius = (int) getPxSizeByWidth(100);
            int SIZE = getHeightByIphone4Inch(480);
            final View carLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.carousel_page, null);
            final ConstraintLayout changeAlbumContextPannel = carLayout.findViewById(R.id.change_album_context_pannel);
            final ConstraintLayout addNewLibraryPannel = carLayout.findViewById(R.id.add_new_album_pannel);
            final ConstraintLayout nativeAdsPannel = carLayout.findViewById(R.id.native_ads_pannel);
            final ImageView pagerImg = carLayout.findViewById(R.id.pagerImg);
            final PickerItem carouseItem = items.get(position);
            carouseItem.setView(carLayout);
            ConstraintLayout.LayoutParams pagerLp = new ConstraintLayout.LayoutParams(SIZE, SIZE);
            // the last page is the "add new album" page
            if ((libCounts - 1) == position) {
                addNewLibraryPannel.setVisibility(View.VISIBLE);
                nativeAdsPannel.setVisibility(View.INVISIBLE);
                changeAlbumContextPannel.setVisibility(View.INVISIBLE);
                final TextView newAlbumTextView = carLayout.findViewById(R.id.add_new_album_textview);
                newAlbumTextView.setHeight((int)getPxSizeByHeight(130));
                newAlbumTextView.setWidth((int)getPxSizeByWidth(530));
                setRadiusBackgroundWithState(newAlbumTextView, 55, "#b0b0b0", "#959595");
                setResizeText(carLayout, R.id.add_new_album_textview, 55);
                // The add page always shows the back_white drawable, whatever the item holds.
                Picasso.with(container.getContext())
                        .load(R.drawable.back_white)
                        .resize(SIZE, SIZE)
                        .transform(new RoundedCornersTransformation(cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL))
                        .into(pagerImg);
                // Tapping the add page image triggers the add-album text's own click handler and,
                // only on a LibraryActivity, inserts a new album at this position.
                pagerImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newAlbumTextView.callOnClick();
                        if (ParentLibraryActivity.this instanceof LibraryActivity) {
                            ((LibraryActivity) ParentLibraryActivity.this).insertNewAlbum(position);
                        }
                    }
                });
            } else {
                addNewLibraryPannel.setVisibility(View.INVISIBLE);
                nativeAdsPannel.setVisibility(View.INVISIBLE);
                changeAlbumContextPannel.setVisibility(View.VISIBLE);
                ImageView artWork = carLayout.findViewById(R.id.change_artwork_img);
                ImageView editInfo = carLayout.findViewById(R.id.lib_edit_img);
                artWork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeArtWork();
                    }
                });
                editInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOrHideChangeAlbumInfoPannel(null);
                    }
                });
                // Opens the song list for this page; showOrHideSongListPannel ignores the tap
                // unless this page is the current album.
                pagerImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOrHideSongListPannel(position);
                    }
                });
                // The image path comes from setAlbumCarouselAdapter or setAlbumViews(int), which
                // fall back to the default album image when no path is found.
                File artImgFile = new File(carouseItem.getImgPath());
                Picasso.with(container.getContext())
                        .load(artImgFile)
                        .resize(SIZE, SIZE)
                        .transform(new RoundedCornersTransformation(cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL))
                        .into(pagerImg);
            }
            // Centres the image in the page by constraining all four sides to the parent.
            pagerLp.topToTop = ConstraintSet.PARENT_ID;
            pagerLp.bottomToBottom = ConstraintSet.PARENT_ID;
            pagerLp.leftToLeft = ConstraintSet.PARENT_ID;
            pagerLp.rightToRight = ConstraintSet.PARENT_ID;

            pagerImg.setLayoutParams(pagerLp);
            // The position tag and the view stored on the item let other code find this page's
            // view again.
            carLayout.setTag(position);
            container.addView(carLayout);
            return carLayout;
        }

        /**
         * Pages are removed from the container when the pager discards them; the view reference
         * stored in the item is left in place.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Installs the carousel's single page listener, which scales pages while scrolling, switches
     * albums on selection and refreshes the blur once scrolling stops.
     */
    private void addPageChangeListener() {
        carouselPicker.clearOnPageChangeListeners();
        carouselPicker.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float weight, int weightSum) {
                if (weight >= 0 && weight < 1) {
                    setAlbumImgScale();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page updates the shared index first, because setAlbumInit and later
                // reloads read currentAlbumIndex.
                currentAlbumIndex = position;
                setAlbumInit(currentAlbumIndex);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling stops, any pending blur refresh is removed before a new one is
                // posted 500 ms later, so quick page changes lead to one refresh.
                if(state == CarouselPicker.SCROLL_STATE_IDLE){
                    if (albumDaoList == null) return;
                    if (currentAlbumIndex < albumDaoList.size()) {
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 500);
                    }
                }
            }


            // reverseScale is 1 - abs(1) = 0, so scaleDown is 0.8 + 0 * 0.2 = 0.8 and scaleUp is
            // 0.8 + 1 * 0.2 = 1.0: the current page is drawn at full size and its neighbours at
            // 80%.
            private void setAlbumImgScale() {
                if (albumDaoList == null) return;
                float reverseScale = 1.0f - Math.abs(1);
                float zoomScaleRate = 0.2f;

                float scaleDown = 0.8f + (reverseScale * zoomScaleRate);
                float scaleUp = 0.8f + (Math.abs(1) * zoomScaleRate);

                setScaleAlbumView(currentAlbumIndex, scaleUp);

                // Neighbours are scaled only when they exist: index - 1 must be at least 0 and
                // index + 1 must be below the album list size.
                if (currentAlbumIndex - 1 >= 0) {
                    setScaleAlbumView(currentAlbumIndex - 1, scaleDown);
                }

                if (currentAlbumIndex + 1 < albumDaoList.size()) {
                    setScaleAlbumView(currentAlbumIndex + 1, scaleDown);
                }
            }

            // Scales a page view only when the adapter has an item at that position and that
            // item's page has already been inflated.
            private void setScaleAlbumView(int position, float scale) {
                if (imageAdapter.getImgViewAt(position) != null && imageAdapter.getImgViewAt(position).getView() != null) {
                    View currentCenterAlbumView = imageAdapter.getImgViewAt(position).getView();
                    currentCenterAlbumView.setScaleY(scale);
                    currentCenterAlbumView.setScaleX(scale);
                }
            }
        });
    }

    /**
     * Refills the carousel items from albumDaoList and rebuilds the pager. Each album's image path
     * is looked up in albumImageMap by aid, then in the "album_img_num" preferences under the aid
     * as text, then falls back to the default album image; when albumImageMap is null the default
     * is used directly.
     */
    protected void setAlbumCarouselAdapter() {
        itemsImages.clear();
        if (albumDaoList != null) {
            SharedPreferences albumNumPref = getSharedPreferences("album_img_num", Context.MODE_PRIVATE);
            for (int i = 0; i < albumDaoList.size(); i++) {
                AlbumDao albumDao = albumDaoList.get(i);
                if (albumDao != null) {
                    String albumImagePath = albumPath + "default_album_img_3.png";
                    if (albumImageMap != null) {
                        albumImagePath = albumImageMap.get(albumDao.getAid());
                        if (albumImagePath == null) {
                            albumImagePath = albumNumPref.getString("" + albumDao.getAid(), null);
                            if (albumImagePath == null) {
                                albumImagePath = albumPath + "default_album_img_3.png";
                            }
                        }
                    }
                    itemsImages.add(new DrawableItem(albumImagePath));
                } else {
                    if (i == albumDaoList.size() - 1) {
                        itemsImages.add(new DrawableItem(R.drawable.back_white));
                    }
                }
            }
            // After rebuilding, the pager returns to currentAlbumIndex and the blurred background
            // is redrawn for the selected album; nothing happens when the list is null.
            initCarouselPicker();
            carouselPicker.setCurrentItem(currentAlbumIndex);
            setAlbumBlurBackImg();
        }
    }

    /**
     * Starts the recording screen with a new SongDao carrying the given ids and name, the current
     * album's image and pdVer 2; currentSelectedAlbumDao must be set before this call.
     */
    protected void startRecordingActivity(ParentLibraryActivity activity, int uid, int aid, int sid, String songName) {
        Intent intent = new Intent(activity, RecordingHummingActivity.class);
        SongDao songDao = new SongDao();
        songDao.setUid(uid);
        songDao.setAid(aid);
        songDao.setSid(sid);
        songDao.setSongName(songName);
        songDao.setSongImagePath(currentSelectedAlbumDao.getAlbumImagePath());
        songDao.setPdVer(2);
        intent.putExtra("songDaoBasic", songDao);
        startActivity(intent);
    }

    /**
     * Reapplies the ad setting on return, because it may have changed while another screen was in
     * front: hidden banner uses a bottom margin of 153, a visible one 230.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdView mAdView = findViewById(R.id.ad_banner);
        mAdView.setVisibility(View.VISIBLE);
        if (isDisabledAdsInUserSettings()) {
            mAdView.setVisibility(View.GONE);
            setTextViewHeightMargin(R.id.add_humming_bottom_margin, 153);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            setTextViewHeightMargin(R.id.add_humming_bottom_margin, 230);
        }
    }

    /**
     * Rebuilds the carousel, refreshes the drawer's album count and sets up the album at the
     * current index, in that order.
     */
    protected void refreshViewPager() {
        setAlbumCarouselAdapter();
        setAlbumCountText();
        setAlbumInit(currentAlbumIndex);
    }


    /**
     * With the expert item bought, the drawer shows the saved MIDI count instead of albums.
     * Otherwise size - 1 is shown because the last list slot is the add-album page, e.g. a list of
     * 4 shows 3 albums; lists of 2 or fewer show 1 album.
     */
    private void setAlbumCountText() {
        if (BuyItemManager.getBuyItem("function_expert") != null) {
            int savedMidiCount = getSharedPreferences("full_track_midi_library", MODE_PRIVATE).getInt("saved_midi_count", 0);
            albumCountText.setText(getString(R.string.countnum, savedMidiCount));
            albumText.setText("MIDI");
        } else {
            if (albumDaoList != null && albumDaoList.size() > 2) {
                String albumCount = albumDaoList.size() - 1 + "";
                albumCountText.setText(albumCount);
                albumText.setText(getString(R.string.albums));
            } else {
                albumCountText.setText(getString(R.string.countnum, 1));
                albumText.setText(getString(R.string.album));
            }
        }
    }

    /**
     * Builds the song action menu from the current selection: duplicate and rename appear only
     * when exactly one song is selected, delete always, and move appears only when there is more
     * than one album (list size above 2). A new adapter is created each call.
     */
    protected void setSongInfoViews(){
        changeSongInfoDetail = findViewById(R.id.change_song_info_detail);
        changeSongInfoPannel = findViewById(R.id.change_song_info_pannel);
        ListView listview ;
        SongEditListViewAdapter adapter;

        listview = (ListView) findViewById(R.id.change_song_info_listview);
        adapter = new SongEditListViewAdapter();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before any action runs; every action then needs a fragment with
                // at least one selected song.
                showOrHideChangeSongInfoPannel(null);
                String songItemName = adapter.getItemName(position);
                if (currentSongListFragment != null) {
                    if (currentSongListFragment.getSelectedDeleteSongDaoList().size() > 0) {
                        if ("dup".equals(songItemName)) {
                            Utils.firebaseLogNewEvent("song_slct_copy");
                            // Duplicating needs the pro item: an album with more than 300 songs
                            // gets a limit popup, a library total below 10000 gets a confirm
                            // dialog, and any larger total gets the 10000 popup.
                            if (BuyItemManager.getBuyItem("function_pro") != null) {
                                int totalSongCount = getTotalSongCount();
                                int currentLibrary300SongCount = -1;
                                if (currentSelectedAlbumDao != null) {
                                    currentLibrary300SongCount = currentSelectedAlbumDao.getSongCount();
                                }
                                // A negative count means no album is selected, so the action stops
                                // here.
                                if (currentLibrary300SongCount < 0) return;
                                if (currentLibrary300SongCount > 300) {
                                    Dialog planPopupDialogWithOk = Utils.getPlanPopupDialogWithOk(ParentLibraryActivity.this, getString(R.string.save_over_300_desc));
                                    planPopupDialogWithOk.show();
                                } else if (totalSongCount < 10000) {
                                    DialogRunIf dialogRunIf = new DialogRunIf() {
                                        @Override
                                        public void runMethod() {
                                            Utils.firebaseLogEvent(1, "song_slct_copy_done");
                                            // Only the first selected song is copied, into its own
                                            // album; select mode ends and the screen refreshes
                                            // afterwards.
                                            SongDao songDao = currentSongListFragment.getSelectedDeleteSongDaoList().get(0);
                                            AlbumManager.copySong(songDao.getAid() , songDao, ParentLibraryActivity.this);
                                            setVisibleButtonsOfSelectSongMode();
                                            refreshScreen();
                                        }
                                    };
                                    Utils.getDialogWithOkCancel(ParentLibraryActivity.this, getString(R.string.dulicate), getString(R.string.dulicate_songs_desc), getString(R.string.copy), getString(R.string.cancel), dialogRunIf);
                                } else {
                                    Utils.showUpgradePlanPopup("", ParentLibraryActivity.this, getString(R.string.cong_10000));
                                }
                            } else {
                                setVisibleButtonsOfSelectSongMode();
                                Utils.showUpgradePlanPopup("copy", ParentLibraryActivity.this);
                            }
                        } else if ("change_name".equals(songItemName)) {
                            // Renaming edits the first selected song in a full-screen dialog; an
                            // empty title shows a toast and keeps the dialog open, otherwise the
                            // name is set on the SongDao and handed to the subclass's
                            // updateSongName.
                            final SongDao songDao = currentSongListFragment.getSelectedDeleteSongDaoList().get(0);
                            View addLibInfo = getLayoutInflater().inflate(R.layout.rename_album_popup, null);
                            final EditText addLibInfoEditText = addLibInfo.findViewById(R.id.album_name_edittext);
                            addLibInfoEditText.setHint(getString(R.string.song_title));
                            addLibInfoEditText.setText(songDao.getSongName());
                            addLibInfoEditText.setSelection(addLibInfoEditText.getText().length());
                            Dialog addLibInfoDialog = new Dialog(ParentLibraryActivity.this, R.style.NewDialog);
                            addLibInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            addLibInfoDialog.setCancelable(false);
                            addLibInfoDialog.setContentView(addLibInfo);

                            WindowManager.LayoutParams addLibInfoParams = addLibInfoDialog.getWindow().getAttributes();

                            final int SCREEN_WIDTH = ParentLibraryActivity.this.SCREEN_WIDTH;
                            final int SCREEN_HEIGHT = ParentLibraryActivity.this.SCREEN_HEIGHT;

                            addLibInfoParams.width = SCREEN_WIDTH;
                            addLibInfoParams.height = SCREEN_HEIGHT;
                            addLibInfoDialog.getWindow().setAttributes(addLibInfoParams);
                            ConstraintLayout popupPannel = addLibInfo.findViewById(R.id.popup_pannel);
                            int POPUP_WIDTH = (int)getPxSizeByWidth(1120);
                            int POPUP_HEIGHT = (int)getPxSizeByHeight(740);
                            ConstraintLayout.LayoutParams popupPannelLp = new ConstraintLayout.LayoutParams(POPUP_WIDTH, POPUP_HEIGHT);
                            popupPannelLp.topToTop = ConstraintSet.PARENT_ID;
                            popupPannelLp.bottomToBottom = ConstraintSet.PARENT_ID;
                            popupPannelLp.leftToLeft = ConstraintSet.PARENT_ID;
                            popupPannelLp.rightToRight = ConstraintSet.PARENT_ID;
                            popupPannel.setLayoutParams(popupPannelLp);
                            setResizeText(addLibInfo, R.id.change_name_textview, 55);
                            setResizeText(addLibInfo, R.id.change_album_name_textview, 45);
                            setResizeText(addLibInfo, R.id.album_name_edittext, 45);
                            setResizeText(addLibInfo, R.id.cancel_text, 45);
                            setResizeText(addLibInfo, R.id.ok_text, 45);
                            ((TextView) addLibInfo.findViewById(R.id.change_name_textview)).setText(getString(R.string.rename_song));
                            ((TextView) addLibInfo.findViewById(R.id.change_album_name_textview)).setText(getString(R.string.change_song_name));

                            ((LinearLayout) addLibInfo.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addLibInfoDialog.dismiss();
                                }
                            });
                            ((TextView) addLibInfo.findViewById(R.id.ok_text)).setText(getString(R.string.done));
                            ((LinearLayout) addLibInfo.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String str = addLibInfoEditText.getText().toString();
                                    if ("".equals(str)) {
                                        Toast.makeText(ParentLibraryActivity.this, getString(R.string.title_required), Toast.LENGTH_SHORT).show();

                                    } else {
                                        addLibInfoDialog.dismiss();
                                        Utils.firebaseLogEvent(0, "song_rename");
                                        songDao.setSongName(str);
                                        updateSongName(songDao);
                                        setVisibleButtonsOfSelectSongMode();
                                    }
                                }
                            });
                            addLibInfoDialog.show();
                        } else if ("del".equals(songItemName)) {
                            // After confirmation, every selected song's files are deleted, select
                            // mode ends and the subclass refreshes the screen.
                            DialogRunIf dialogRunIf = new DialogRunIf() {
                                @Override
                                public void runMethod() {
                                    if (currentSongListFragment != null) {
                                        deleteSongDao(currentSongListFragment.getSelectedDeleteSongDaoList());
                                    }
                                    setVisibleButtonsOfSelectSongMode();
                                    refreshScreen();
                                }
                            };
                            Utils.getDialogWithOkCancel(ParentLibraryActivity.this, getString(R.string.delete_song), getString(R.string.delete_song_context), getString(R.string.delete), getString(R.string.cancel), dialogRunIf);
                        } else if ("move_to_another".equals(songItemName)) {
                            // The move screen receives every album except the current one,
                            // compared by reference, together with the selected songs; it is
                            // started with request code 3333 and onActivityResult reads its
                            // result.
                            Intent intent = new Intent(ParentLibraryActivity.this, SongMoveToAnotherAlbumActivity.class);
                            ArrayList<AlbumDao> filteredAlbumDaoList = new ArrayList<>();
                            for (AlbumDao albumDao : albumDaoList) {
                                if (currentSelectedAlbumDao != albumDao) {
                                    filteredAlbumDaoList.add(albumDao);
                                }
                            }
                            intent.putExtra("albumDaoList", filteredAlbumDaoList);
                            intent.putExtra("selectedSongDaoList", currentSongListFragment.getSelectedDeleteSongDaoList());
                            startActivityForResult(intent, 3333);
                            setVisibleButtonsOfSelectSongMode();

                        }
                    }
                }
            }
        });
        // Selection size is read once while the menu is built, so a change made later has no
        // effect on the menu until setSongInfoViews runs again.
        if (currentSongListFragment != null) {
            int selectedDeleteSongDaoListSize = currentSongListFragment.getSelectedDeleteSongDaoList().size();
            if (selectedDeleteSongDaoListSize == 1) {
                adapter.addItem(getResources().getDrawable(R.drawable.library_ic_duplicate), getString(R.string.dulicate), "dup");
                adapter.addItem(getResources().getDrawable(R.drawable.library_ic_change_name), getString(R.string.rename_song), "change_name");
            }
        }
        adapter.addItem(getResources().getDrawable(R.drawable.library_ic_delete), getString(R.string.delete_song), "del");
        if (albumDaoList != null) {
            int albumListSize = albumDaoList.size();
            if (albumListSize > 2) {
                adapter.addItem(getResources().getDrawable(R.drawable.library_ic_moveto_anotheralbums), getString(R.string.move_to_another_album), "move_to_another");
            }
        }

        listview.setAdapter(adapter);
        setResizeTextByIphone4Inch(R.id.change_song_info_cancel, 24);
    }

    /**
     * A result code of 3333 with a positive moved_aid moves currentAlbumIndex to the album with
     * that aid; onResume then loads that album. Result code 1111 opens the rating popup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (3333 == resultCode) {
            int moved_aid = data.getIntExtra("moved_aid", -1);
            if (moved_aid > 0) {
                // Null list entries are skipped; if no album has the aid, the index stays as it
                // was.
                for (int albumArrIndex = 0 ; albumArrIndex < albumDaoList.size(); albumArrIndex++) {
                    if (albumDaoList.get(albumArrIndex) != null) {
                        if (albumDaoList.get(albumArrIndex).getAid() == moved_aid) {
                            currentAlbumIndex = albumArrIndex;
                            return;
                        }
                    }
                }
            }
        } else if (resultCode == RATING_POPUP_EXPORT_RESULT) {
            showRateUsPopup(true, true, true);
        }
    }

    /**
     * Builds the album views and the album info menu whose positions are fixed: 0 rename, 1
     * reorder, 2 delete, matching the order the items are added below.
     */
    protected void setAlbumViews() {
        setAlbumCarouselAdapter();
        setTextViewHeightMargin(R.id.title_bottom_margin, 44);
        setTextViewHeightMarginByIphone4Inch(R.id.songs_count_bottom_margin, 42);
        setResizeText(R.id.album_title, 86);
        setResizeText(R.id.songs_count_info, 66);

        changeAlbumInfoDetail = findViewById(R.id.change_album_info_detail);
        changeAlbumInfoPannel = findViewById(R.id.change_album_info_pannel);
        ListView listview = findViewById(R.id.change_album_info_listview);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                showOrHideChangeAlbumInfoPannel(null);
                // Rename edits currentSelectedAlbumDao's name in a full-screen dialog; an empty
                // title shows a toast, otherwise the title view updates and
                // AlbumManager.updateAlbum saves the change.
                if (position == 0) {
                    View addLibInfo = getLayoutInflater().inflate(R.layout.rename_album_popup, null);
                    final EditText addLibInfoEditText = addLibInfo.findViewById(R.id.album_name_edittext);
                    addLibInfoEditText.setHint(getString(R.string.album_title));
                    addLibInfoEditText.setText(currentSelectedAlbumDao.getAlbumName());
                    addLibInfoEditText.setSelection(addLibInfoEditText.getText().length());
                    Dialog addLibInfoDialog = new Dialog(ParentLibraryActivity.this, R.style.NewDialog);
                    addLibInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    addLibInfoDialog.setCancelable(false);
                    addLibInfoDialog.setContentView(addLibInfo);

                    WindowManager.LayoutParams addLibInfoParams = addLibInfoDialog.getWindow().getAttributes();

                    final int SCREEN_WIDTH = ParentLibraryActivity.this.SCREEN_WIDTH;
                    final int SCREEN_HEIGHT = ParentLibraryActivity.this.SCREEN_HEIGHT;

                    addLibInfoParams.width = SCREEN_WIDTH;
                    addLibInfoParams.height = SCREEN_HEIGHT;
                    addLibInfoDialog.getWindow().setAttributes(addLibInfoParams);
                    ConstraintLayout popupPannel = addLibInfo.findViewById(R.id.popup_pannel);
                    int POPUP_WIDTH = (int)getPxSizeByWidth(1120);
                    int POPUP_HEIGHT = (int)getPxSizeByHeight(740);
                    ConstraintLayout.LayoutParams popupPannelLp = new ConstraintLayout.LayoutParams(POPUP_WIDTH, POPUP_HEIGHT);
                    popupPannelLp.topToTop = ConstraintSet.PARENT_ID;
                    popupPannelLp.bottomToBottom = ConstraintSet.PARENT_ID;
                    popupPannelLp.leftToLeft = ConstraintSet.PARENT_ID;
                    popupPannelLp.rightToRight = ConstraintSet.PARENT_ID;
                    popupPannel.setLayoutParams(popupPannelLp);
                    setResizeText(addLibInfo, R.id.change_name_textview, 55);
                    setResizeText(addLibInfo, R.id.change_album_name_textview, 45);
                    setResizeText(addLibInfo, R.id.album_name_edittext, 45);
                    setResizeText(addLibInfo, R.id.cancel_text, 45);
                    setResizeText(addLibInfo, R.id.ok_text, 45);

                    ((LinearLayout)addLibInfo.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addLibInfoDialog.dismiss();
                        }
                    });
                    ((TextView)addLibInfo.findViewById(R.id.ok_text)).setText(getString(R.string.done));
                    ((LinearLayout) addLibInfo.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String str = addLibInfoEditText.getText().toString();
                            if ("".equals(str)) {
                                Toast.makeText(ParentLibraryActivity.this, getString(R.string.title_required), Toast.LENGTH_SHORT).show();
                            } else {
                                Utils.firebaseLogEvent(0, "album_rename");
                                currentSelectedAlbumDao.setAlbumName(str);
                                currentAlbumTitleTextView.setText(str);
                                AlbumManager.updateAlbum(ParentLibraryActivity.this);
                                addLibInfoDialog.dismiss();
                            }
                        }
                    });
                    addLibInfoDialog.show();
                }
                if (position == 1) { // reorder albums
                    // Reordering needs more than one real album, i.e. a list size above 2, since
                    // one slot is the add page.
                    if (albumDaoList == null || albumDaoList.size() <= 2) {
                        Toast.makeText(ParentLibraryActivity.this, getString(R.string.cannot_delete_album), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(ParentLibraryActivity.this, AlbumReorderingActivity.class);
                        intent.putExtra("albumDaoList", albumDaoList);
                        startActivity(intent);
                    }
                } else if (position == 2) {
                    // Deleting is refused for a list of 2 or fewer; when the list is null the
                    // check fails and the confirm dialog is shown.
                    if (albumDaoList != null && albumDaoList.size() <= 2) {
                        Toast.makeText(ParentLibraryActivity.this, getString(R.string.cannot_delete_album), Toast.LENGTH_SHORT).show();
                    } else {
                        DialogRunIf iRun = new DialogRunIf() {
                            @Override
                            public void runMethod() {
                                Utils.firebaseLogEvent(0, "album_delete");
                                AlbumManager.deleteAlbum(currentSelectedAlbumDao.getAid(), ParentLibraryActivity.this);
                                // After deleting, the index steps back one page (never below 0) so
                                // it stays in range of the shorter list, e.g. deleting at index 3
                                // selects index 2.
                                currentAlbumIndex = currentAlbumIndex > 0 ? currentAlbumIndex - 1  : 0;
                                refreshScreen();
                            }
                        };
                        Utils.getDialogWithOkCancel(ParentLibraryActivity.this, getString(R.string.delete_album), getString(R.string.delete_album_context), getString(R.string.delete_album_button), getString(R.string.cancel), iRun);
                    }
                }
            }
        });
        final AlbumEditListViewAdapter adapter = new AlbumEditListViewAdapter();
        listview.setAdapter(adapter);
        adapter.addItem(getResources().getDrawable(R.drawable.library_ic_change_name), getString(R.string.change_name));
        adapter.addItem(getResources().getDrawable(R.drawable.library_ic_recorder_albums), getString(R.string.reorder_albums));
        adapter.addItem(getResources().getDrawable(R.drawable.library_ic_delete), getString(R.string.delete_album));

        setResizeTextByIphone4Inch(R.id.change_album_info_cancel, 24);

        // Tapping the song list panel closes it for the current album and fades the carousel back
        // in.
        songListPannel = findViewById(R.id.song_list_pannel);
        songListPannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrHideSongListPannel(currentAlbumIndex);
                Animation mAnimation = AnimationUtils.loadAnimation(carouselPicker.getContext(), R.anim.anim_fade_in);
                carouselPicker.startAnimation(mAnimation);

            }
        });
        setResizeTextByIphone4Inch(R.id.no_song_yet_text, 30);
        setResizeTextByIphone4Inch(R.id.tab_create_new_text, 22);
    }

    /**
     * Sums song counts over non-null albums; returns -1 when there is no album list and 0 for a
     * list with no albums.
     */
    protected int getTotalSongCount() {
        int totalSongCount = -1;
        if (albumDaoList != null) {
            totalSongCount = 0;
            for (AlbumDao album : albumDaoList) {
                if (album != null) {
                    totalSongCount += album.getSongCount();
                }
            }
        }
        return totalSongCount;
    }

    /**
     * Shows the artwork popup. The popup view is built and added to libMain once and reused
     * afterwards; only its click handlers and the edit intent are renewed on each call, so they
     * refer to the album selected now.
     */
    public void changeArtWork() {
        if (popupView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.export_popup, null);
            ConstraintLayout.LayoutParams backParams = new ConstraintLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT);
            popupView.setLayoutParams(backParams);

            int POPUP_WIDTH = (int) getPxSizeByWidth(1120);
            int POPUP_HEIGHT = (int) getPxSizeByHeight(546);
            ConstraintLayout exportPannel = popupView.findViewById(R.id.export_pannel);
            ConstraintLayout.LayoutParams popupLp = new ConstraintLayout.LayoutParams(POPUP_WIDTH, POPUP_HEIGHT);
            popupLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            popupLp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            popupLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            popupLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            exportPannel.setLayoutParams(popupLp);
            setResizeText(popupView, R.id.title_text, 55);
            setResizeText(popupView, R.id.audio_text, 45);
            setResizeText(popupView, R.id.music_with_cover_text, 45);
            ((TextView) popupView.findViewById(R.id.title_text)).setText(getText(R.string.photo_edit));
            ((TextView) popupView.findViewById(R.id.audio_text)).setText(getText(R.string.select_image));
            ((TextView) popupView.findViewById(R.id.music_with_cover_text)).setText(getString(R.string.edit_image));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                exportPannel.setBackground(getRadiusDrawable(25, "#ffffff"));
                exportPannel.setClipToOutline(true);
            }

            libMain.addView(popupView);

            // swallow clicks on the dimmed background
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            ImageView closeImageView = popupView.findViewById(R.id.close);
            closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupView.setVisibility(View.INVISIBLE);
                }
            });
        }

        popupView.setVisibility(View.VISIBLE);

        final Intent editAlbumImageIntent = new Intent(ParentLibraryActivity.this, EditAlbumImageActivity.class);
        // The edit screen receives the album's image path resolved through
        // Utils.getDefaultAlbumPath.
        String albumImagePath = Utils.getDefaultAlbumPath(albumPath, currentSelectedAlbumDao.getAlbumImagePath());
        editAlbumImageIntent.putExtra("album_path", albumImagePath);

        // The edited image is reported through a static callback; a non-null path is copied to the
        // subclass's artwork file name under albumPath, then message 0 is sent 50 ms later to
        // clear that static callback.
        EditAlbumImageActivity.albumImageBitmapCallBackInterface = new AlbumImageBitmapCallBackInterface() {
            @Override
            public void setEditedAlbumBitmapCallBack(String albumImagePath) {
                if (albumImagePath != null) {
                    String imageFileName = albumImageFileName();
                    String albumImagePathToStore = albumPath + imageFileName;
                    storeCropImage(albumImagePath, albumImagePathToStore);
                    handlerArtWorkObject.sendEmptyMessageDelayed(0, 50);
                }
            }
        };
        ((TextView) popupView.findViewById(R.id.audio_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupView.setVisibility(View.INVISIBLE);
                Utils.firebaseLogEvent(0, "album_cover_gal");
                // Gallery pick and edit open the same screen and differ only in from_activity, 0
                // for gallery and -1 for edit.
                editAlbumImageIntent.putExtra("from_activity", 0);
                editAlbumImageIntent.putExtra("from_activity_name", "album");
                startActivity(editAlbumImageIntent);

            }
        });
        ((TextView) popupView.findViewById(R.id.music_with_cover_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.firebaseLogEvent(0, "album_cover_edit");
                popupView.setVisibility(View.INVISIBLE);
                editAlbumImageIntent.putExtra("from_activity", -1);
                editAlbumImageIntent.putExtra("from_activity_name", "album");
                startActivity(editAlbumImageIntent);
            }
        });
    }

    /**
     * Copies the edited image to toPath after making sure the per-user folder exists; a copy
     * failure is printed and otherwise ignored.
     */
    private void storeCropImage(String fromPath, String toPath) {
        try {
            // The folder is the uid divided by 1000, zero-padded to six digits, then the uid: uid
            // 12345 gives "000012/12345/", and the guest uid -1 gives "000000/-1/" since -1 / 1000
            // is 0.
            String storePath = albumPath + String.format("%06d/%d/", CURRENT_UID/1000, CURRENT_UID);
            try {
                File folder = new File(storePath);
                if (!folder.isDirectory()) {
                    folder.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            File storeFile = new File(toPath);
            File sourceFile = new File(fromPath);

            Utils.copyFile(sourceFile, storeFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the song menu: when visible, the detail slides out and both views hide; otherwise
     * both show and the detail slides in.
     */
    public void showOrHideChangeSongInfoPannel(View view) {
        if (changeSongInfoPannel.isShown()) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_y_out);
            changeSongInfoDetail.startAnimation(anim);
            changeSongInfoDetail.setVisibility(View.INVISIBLE);
            changeSongInfoPannel.setVisibility(View.INVISIBLE);
        } else {
            changeSongInfoPannel.setVisibility(View.VISIBLE);
            changeSongInfoDetail.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_y_in);
            changeSongInfoDetail.startAnimation(anim);
        }
    }

    /**
     * Same toggle for the album menu, keyed on whether its panel is shown.
     */
    public void showOrHideChangeAlbumInfoPannel(View view) {
        if (changeAlbumInfoPannel.isShown()) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_y_out);
            changeAlbumInfoDetail.startAnimation(anim);
            changeAlbumInfoDetail.setVisibility(View.INVISIBLE);
            changeAlbumInfoPannel.setVisibility(View.INVISIBLE);
        } else {
            changeAlbumInfoPannel.setVisibility(View.VISIBLE);
            changeAlbumInfoDetail.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_y_in);
            changeAlbumInfoDetail.startAnimation(anim);
        }
    }

    /**
     * List adapter for the fixed album menu; each row is sized from the 96, 24 and 56 base values
     * and shows an icon and title.
     */
    private class AlbumEditListViewAdapter extends BaseAdapter {
        private ArrayList<AlbumEditListViewItem> listViewItemList = new ArrayList<>();

        @Override
        public int getCount() {
            return listViewItemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int listItemHeight = 96;
            final int listTextSize = 24;
            final int listIconRightMargin = 56;

            final Context context = parent.getContext();
            // Recycled rows are reused and their size, text and icon are set again on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.album_edit_listview_item, parent, false);
            }
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeightByIphone4Inch(listItemHeight)));
            ImageView iconImageView = convertView.findViewById(R.id.list_icon);
            TextView titleTextView = convertView.findViewById(R.id.list_text);
            setResizeTextByIphone4Inch(convertView, R.id.list_text, listTextSize);
            setTextViewWidthMargin(convertView, R.id.list_icon_right_margin, listIconRightMargin);
            AlbumEditListViewItem listViewItem = listViewItemList.get(position);
            iconImageView.setImageDrawable(listViewItem.getIcon());
            titleTextView.setText(listViewItem.getTitle());
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return listViewItemList.get(position);
        }

        private void addItem(Drawable icon, String title) {
            AlbumEditListViewItem item = new AlbumEditListViewItem();
            item.setIcon(icon);
            item.setTitle(title);
            listViewItemList.add(item);
        }
    }

    /**
     * Song menu adapter; each item carries a key ("dup", "change_name", "del", "move_to_another")
     * that the click handler matches to choose the action.
     */
    private class SongEditListViewAdapter extends BaseAdapter {
        private ArrayList<AlbumEditListViewItem> listViewItemList = new ArrayList<>();

        @Override
        public int getCount() {
            return listViewItemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int listItemHeight = 96;
            final int listTextSize = 24;
            final int listIconRightMargin = 56;
            final Context context = parent.getContext();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.album_edit_listview_item, parent, false);
            }
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeightByIphone4Inch(listItemHeight)));

            ImageView iconImageView = convertView.findViewById(R.id.list_icon);
            TextView titleTextView = convertView.findViewById(R.id.list_text);
            setResizeTextByIphone4Inch(convertView, R.id.list_text, listTextSize);
            setTextViewWidthMargin(convertView, R.id.list_icon_right_margin, listIconRightMargin);

            AlbumEditListViewItem listViewItem = listViewItemList.get(position);
            iconImageView.setImageDrawable(listViewItem.getIcon());
            titleTextView.setText(listViewItem.getTitle());

            // The duplicate row also shows the pro plan badge.
            if ("dup".equals(listViewItem.getItemaName())) {
                TextView planBadgeTextView = convertView.findViewById(R.id.plan_badge_text);
                planBadgeTextView.setVisibility(View.VISIBLE);
                setResizeTextByIphone4Inch(convertView, R.id.plan_badge_text, 20);
                setTextViewHeightMargin(convertView, R.id.plan_badge_text, 72);
                setTextViewWidthMargin(convertView, R.id.plan_badge_text, 239);
                planBadgeTextView.setBackground(getRadiusDrawableByNote5(36,  getResources().getColor(R.color.purchase_pro)));
                setTextViewWidthMargin(convertView, R.id.list_text_right_margin, 24);

            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return listViewItemList.get(position);
        }

        private void addItem(Drawable icon, String title, String itemName) {
            AlbumEditListViewItem item = new AlbumEditListViewItem();
            item.setIcon(icon);
            item.setTitle(title);
            item.setItemaName(itemName);
            listViewItemList.add(item);
        }

        /**
         * Returns the action key of the row at index; the index must be within the added items.
         */
        private String getItemName(int index) {
            AlbumEditListViewItem item = listViewItemList.get(index);
            return item.itemaName;
        }
    }

    /**
     * Row data shared by both menus; the album menu leaves the action key null.
     */
    private class AlbumEditListViewItem {
        private Drawable iconDrawable;
        private String titleStr;
        private String itemaName;

        private void setIcon(Drawable icon) {
            iconDrawable = icon;
        }

        public void setTitle(String title) {
            titleStr = title;
        }
        private void setItemaName(String itemName) { itemaName = itemName; }
        private Drawable getIcon() {
            return this.iconDrawable ;
        }
        private String getTitle() {
            return this.titleStr ;
        }
        private String getItemaName() {
            return this.itemaName;
        }
    }

    public int getSumOfSongCount() {
        return sumOfSongCount;
    }

    /**
     * Sum of song counts computed by setTotalSongCount and read through getSumOfSongCount.
     */
    protected int sumOfSongCount = 0;

    /**
     * Counts songs across non-null albums; when there is no album list (guest library) the current
     * album's count is used, so currentSelectedAlbumDao must then be set.
     */
    protected void setTotalSongCount() {
        sumOfSongCount = 0;
        TextView tv_song_total = findViewById(R.id.song_count_text);
        if (albumDaoList != null) {
            for (AlbumDao album : albumDaoList) {
                if (album != null) {
                    sumOfSongCount = sumOfSongCount + album.getSongCount();
                }
            }
        } else {
            sumOfSongCount = currentSelectedAlbumDao.getSongCount();
        }
        String songCountString = getString(R.string.countnum, sumOfSongCount) + "";
        tv_song_total.setText(songCountString);

        TextView songText = findViewById(R.id.song_text);
        // Plural label only above 1, so 0 and 1 both show the singular.
        if (sumOfSongCount > 1) {
            songText.setText(getString(R.string.songs));
        } else {
            songText.setText(getString(R.string.song));
        }
    }

    public void setCurrentSelectedItemSong(SongDao songDao) {
        currentSelectedSongDao = songDao;
    }

    /**
     * Moves currentSelectedSongDao from fromPosition to toPosition by inserting first and removing
     * second. Moving 3 to 1 inserts at 1, shifting the old entry to 4, then removes 4; moving 1 to
     * 3 inserts at 4 (after the target) and removes 1. The song at fromPosition must be
     * currentSelectedSongDao.
     */
    public void setCurrentSongListReordering(int fromPosition, int toPosition) {
        if (currentSelectedSongDao != null) {
            if (currentSelectedAlbumDao != null) {
                int addIndex = (fromPosition > toPosition ) ? toPosition : toPosition + 1;
                currentSelectedAlbumDao.getSongList().add(addIndex, currentSelectedSongDao);
                currentSelectedAlbumDao.getSongList().remove((fromPosition > toPosition) ? fromPosition + 1 : fromPosition);
                int size = currentSelectedAlbumDao.getSongList().size();
                // Orderings are renumbered descending from size - 1, so with 4 songs the first
                // gets 3 and the last 0.
                int ordering = size - 1;
                for (int i = 0; i < size; i++, ordering--) {
                    currentSelectedAlbumDao.getSongList().get(i).setOrdering(ordering);
                }
            }
        }
    }

    /**
     * Shows the current album's songs in a new fragment, or the empty panel when the album has no
     * songs or none could be loaded. It stops when the activity is finishing or destroyed, and any
     * exception is printed rather than raised.
     */
    protected void setSongListItemsToFragment(int startDragging) {
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            ConstraintLayout noSongYetPannel = findViewById(R.id.no_song_yet_pannel);
            FrameLayout songListFragment = findViewById(R.id.song_list_fragment);

            // The song list cached on the previously shown album is released when switching albums
            // while signed in (uid > GUEST_MODE_UID), so only one album keeps its songs in memory.
            if (previousSelectedAlbumDao != currentSelectedAlbumDao && CURRENT_UID > GUEST_MODE_UID) {
                if (previousSelectedAlbumDao != null) {
                    previousSelectedAlbumDao.setSongList(null);
                }
            }
            // Loads the album's songs using albumPath; the album is remembered as
            // previousSelectedAlbumDao only when loading succeeds.
            List<SongDao> songList = currentSelectedAlbumDao.getSongList(albumPath);

            if (songList != null) {
                previousSelectedAlbumDao = currentSelectedAlbumDao;
                if (songList.size() > 0) {
                    noSongYetPannel.setVisibility(View.INVISIBLE);
                    songListFragment.setVisibility(View.VISIBLE);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // startDragging is passed to the fragment: -2 for a normal open and -1 when
                    // entering select mode.
                    currentSongListFragment = SongListFragment.newInstance(this, songList, startDragging);

                    transaction.replace(R.id.song_list_fragment, currentSongListFragment, "fragment");
                    // Committing while allowing state loss keeps the transaction from throwing
                    // when the activity state has already been saved.
                    transaction.commitAllowingStateLoss();
                } else {
                    noSongYetPannel.setVisibility(View.VISIBLE);
                    songListFragment.setVisibility(View.INVISIBLE);
                }
            } else {
                noSongYetPannel.setVisibility(View.VISIBLE);
                songListFragment.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the album list and selects the album at index; the guest library loads its one album from
     * the guest file instead.
     */
    protected void loadAlbumDaoList(int index) {
        // Guest library: there is no album list and the single album is read from the guest save
        // file. Otherwise index must be within the list returned by AlbumManager.
        if (LIBRARY_TYPE == 1) {
            albumDaoList = null;
            currentSelectedAlbumDao = Utils.getGuestAlbumDao(guestModeSaveFilePath);
        } else {
            albumDaoList = AlbumManager.getAlbumdaoList();
            currentSelectedAlbumDao = albumDaoList.get(index);
        }
    }

    /**
     * albumIndex -1: there is no album list (the guest library), so the carousel shows the current
     * album and the add-album page.
     */
    protected void setAlbumViews(int albumIndex) {
        // Runs the normal album setup first; for index -1 the carousel is then rebuilt by hand
        // with the current album's cover (or the default image) and the white add page.
        setAlbumViews();
        if (albumIndex == -1) {
            itemsImages.clear();
            String albumImagePath = currentSelectedAlbumDao.getAlbumImagePath();
            itemsImages.add(new DrawableItem(albumImagePath != null ? albumImagePath : albumPath + "default_album_img_3.png"));
            itemsImages.add(new DrawableItem(R.drawable.back_white));
            initCarouselPicker();
        }
    }

    /**
     * Leaves the select-song mode (selectMode false) or enters it.
     */
    protected void setVisibleButtonsOfSelectSongMode(boolean selectMode) {
        if (selectMode) {
            selectSongMode(-1);
        } else {
            setVisibleButtonsOfSelectSongMode();
        }
    }

    /**
     * Leaves select mode: toolbar back, select controls hidden, and the select button visible only
     * when the song list is showing. When the fragment's static reorder mode is on, the selection
     * is cleared, the mode is switched off and the list is rebuilt.
     */
    protected void setVisibleButtonsOfSelectSongMode() {
        final ConstraintLayout selectAllPannel = findViewById(R.id.select_all_pannel);
        final TextView tv_songSelectCancel = (TextView) findViewById(R.id.song_select_cancel);
        final TextView tv_songSelect = (TextView) findViewById(R.id.song_select);
        final TextView tv_songSelectDelete = (TextView) findViewById(R.id.song_select_delete);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (songListPannel.isShown()) {
            tv_songSelect.setVisibility(View.VISIBLE);
        } else {
            tv_songSelect.setVisibility(View.INVISIBLE);
        }
        toolbar.setVisibility(View.VISIBLE);
        selectAllPannel.setVisibility(View.GONE);
        tv_songSelectCancel.setVisibility(View.INVISIBLE);
        tv_songSelectDelete.setVisibility(View.INVISIBLE);

        if (SongListFragment.reorderMode) {
            if (currentSongListFragment != null) {
                currentSongListFragment.clearSelectedDeletedSongDaoList();
            }
            SongListFragment.reorderMode = false;

            if (currentSongListFragment != null) {
                currentSongListFragment.setupListRecyclerView();
            }
        }
    }

    /**
     * Enters select mode: playback stops, the select controls replace the toolbar, then the
     * fragment is rebuilt with startDragging.
     */
    public void selectSongMode(int startDragging) {
        Utils.firebaseLogEvent(0, "song_slct");
        ItemAdapter.stopPlaySong();
        final ConstraintLayout selectAllPannel = findViewById(R.id.select_all_pannel);
        final TextView tv_songSelectCancel = (TextView) findViewById(R.id.song_select_cancel);
        final TextView tv_songSelect = (TextView) findViewById(R.id.song_select);
        final TextView tv_songSelectDelete = (TextView) findViewById(R.id.song_select_delete);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        selectAllPannel.setVisibility(View.VISIBLE);
        tv_songSelectCancel.setVisibility(View.VISIBLE);
        tv_songSelect.setVisibility(View.INVISIBLE);
        tv_songSelectDelete.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.INVISIBLE);

        reorderSongList(startDragging);
    }

    public void selectSongMode(View view) {
        selectSongMode(-1);
    }

    public void cancelSelectSongMode(View view) {
        Utils.firebaseLogEvent(0, "song_slct_exit");
        setVisibleButtonsOfSelectSongMode();
    }

    /**
     * With a selection, the song menu is rebuilt for it and opened; with none, select mode ends.
     * Nothing happens when no fragment exists.
     */
    public void selectDeleteSongMode(View view) {
        if (currentSongListFragment != null) {
            if (currentSongListFragment.getSelectedDeleteSongDaoList().size() > 0) {
                setSongInfoViews();
                showOrHideChangeSongInfoPannel(null);
            } else {
                setVisibleButtonsOfSelectSongMode();
            }
        }
    }

    public void selectToDeleteAllSongs(View view) {
        if (currentSongListFragment != null) {
            currentSongListFragment.setSelectToDeleteAllSongs();
        }
    }

    public void changeSelectToDeleteAllTextColor(boolean isAll) {
        TextView selectAllText = findViewById(R.id.select_all_text);
        if (isAll) {
            selectAllText.setTextColor(getResources().getColor(R.color.selected_editing_tab));
            selectAllText.setBackground(getStrokeRadiusDrawableByNote5(37, "#ed0080", 3));
        } else {
            selectAllText.setTextColor(getResources().getColor(R.color.black));
            selectAllText.setBackground(getStrokeRadiusDrawableByNote5(37, "#000000", 3));
        }
    }

    /**
     * Default rebuild of the song list with startDragging -2.
     */
    protected void setSongListItemsToFragment() {
        setSongListItemsToFragment(-2);
    }

    /**
     * Toggles the song list for the current album; taps from other pages are ignored. Closing
     * fades the carousel in and moves the title and count back to their saved Y; opening loads the
     * songs, records those Y values once, and moves the title and count up to 124 and 190 scaled
     * heights.
     */
    public void showOrHideSongListPannel(int position) {
        ItemAdapter.stopPlaySong();
        if (position != currentAlbumIndex) {
            return;
        }
        if (songListPannel.isShown()) {
            Utils.firebaseLogEvent(0, "screen_album");
            Animation mAnimation = AnimationUtils.loadAnimation(carouselPicker.getContext(), R.anim.anim_fade_in);
            carouselPicker.startAnimation(mAnimation);
            carouselPicker.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_y_out);
            songListPannel.startAnimation(anim);
            songListPannel.setVisibility(View.INVISIBLE);
            startAnimatingToPosition(currentAlbumTitleTextView, "y", prevY, 300);
            startAnimatingToPosition(currentCountOfSongsInAlbumTextView, "y", countPrevY, 300);
            setVisibleButtonsOfSelectSongMode();
        } else {
            Utils.firebaseLogEvent(0, "screen_song");
            if (currentSelectedAlbumDao != null) {
                // The select button appears only when the album already has a loaded, non-empty
                // song list.
                if (currentSelectedAlbumDao.getSongList() != null && currentSelectedAlbumDao.getSongList().size() > 0) {
                    TextView tv_songSelect = findViewById(R.id.song_select);
                    tv_songSelect.setVisibility(View.VISIBLE);
                }
            }
            Animation mAnimation = AnimationUtils.loadAnimation(carouselPicker.getContext(), R.anim.anim_fade_out);
            carouselPicker.startAnimation(mAnimation);
            carouselPicker.setVisibility(View.INVISIBLE);
            setSongListItemsToFragment();
            if (prevY == -1) {
                prevY = currentAlbumTitleTextView.getY();
            }
            if (countPrevY == -1) {
                countPrevY = currentCountOfSongsInAlbumTextView.getY();
            }
            songListPannel.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_y_in);
            songListPannel.startAnimation(anim);
            startAnimatingToPosition(currentAlbumTitleTextView, "y", getHeightByIphone4Inch(124), 300);
            startAnimatingToPosition(currentCountOfSongsInAlbumTextView, "y", getHeightByIphone4Inch(190), 300);
        }
    }

    /**
     * Redraws the blurred background from the current album's image, looked up the same way as in
     * setAlbumCarouselAdapter. When loading throws, the white drawable is blurred instead.
     */
    protected void setAlbumBlurBackImg() {
        if (currentSelectedAlbumDao != null) {
            String albumImagePath = albumPath + "default_album_img_3.png";
            if (albumImageMap != null) {
                albumImagePath = albumImageMap.get(currentSelectedAlbumDao.getAid());
                if (albumImagePath == null) {
                    SharedPreferences albumNumPref = getSharedPreferences("album_img_num", Context.MODE_PRIVATE);
                    albumImagePath = albumNumPref.getString("" + currentSelectedAlbumDao.getAid(), null);
                    if (albumImagePath == null) {
                        albumImagePath = albumPath + "default_album_img_3.png";
                    }
                }
            }
            String defaultAlbumPath = Utils.getDefaultAlbumPath(albumPath, albumImagePath);
            if (defaultAlbumPath != null && albumBlurBackImg != null) {
                try {
                    File artImgFile = new File(defaultAlbumPath);
                    Picasso.with(this)
                            .load(artImgFile)
                            .resize(backgroundBlurimgHeight, backgroundBlurimgHeight)
                            .transform(new BlurTransformation(this, backgroundBlurImgRadius))
                            .into(albumBlurBackImg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Picasso.with(this)
                            .load(R.drawable.back_white)
                            .resize(backgroundBlurimgHeight, backgroundBlurimgHeight)
                            .transform(new BlurTransformation(this, backgroundBlurImgRadius))
                            .into(albumBlurBackImg);
                }
            }
        }
    }

    /**
     * Records that the user started a recording from here, so the next onResume can reopen the
     * song list.
     */
    public void startToMoveRecording(View view) {
        isStartToRecord = true;
    }

    /**
     * Reloads the album list at the current index and refreshes title and count, e.g. 2 gives "2
     * songs" and 1 or 0 the singular. The song list is reopened after returning from a recording,
     * or toggled when the album list exists and AlbumManager.initAlbumDaoSongList returns true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadAlbumDaoList(currentAlbumIndex);
        currentAlbumSongCount = currentSelectedAlbumDao.getSongCount();
        String albumSongCount = currentAlbumSongCount + " " + getString( currentAlbumSongCount > 1 ? R.string.songs : R.string.song);
        currentCountOfSongsInAlbumTextView.setText(albumSongCount);
        currentAlbumTitleTextView.setText(currentSelectedAlbumDao.getAlbumName());
        // The && short-circuit means initAlbumDaoSongList is not called for the guest library,
        // where albumDaoList is null.
        boolean hasSongDao = albumDaoList != null && AlbumManager.initAlbumDaoSongList();
        if (isStartToRecord && GMSActivity.isCommingFromRecording) {
            if (songListPannel != null) {
                if (!songListPannel.isShown()) {
                    showOrHideSongListPannel(currentAlbumIndex);
                }
            }
        } else {
            if (hasSongDao) {
                showOrHideSongListPannel(currentAlbumIndex);
            }
        }
        // Both return flags are reset so a later resume does not act on the same recording again.
        isStartToRecord = false;
        GMSActivity.isCommingFromRecording = false;
        Utils.setNewBadgeShowByBadgeName((BadgeTextView) findViewById(R.id.nav_settings_text), "settings");
        setUpgradePlanInfo();
    }

    /**
     * Pro raises the song limit to 10000 and labels the plan; expert hides the upgrade entry and
     * shows MIDI history; an earlier expert item keeps the upgrade entry and also shows MIDI
     * history.
     */
    private void setUpgradePlanInfo() {
        BuyItem expertPrevPlan = BuyItemManager.getBuyItem("prev_expert");
        BuyItem expertPlan = BuyItemManager.getBuyItem("function_expert");
        BuyItem proPlan = BuyItemManager.getBuyItem("function_pro");

        final TextView planBadge = findViewById(R.id.upgrade_plan_current_text);
        String planBadgeText;
        if (proPlan != null) {
            LIBRARY_LIMITED_SONG_COUNT = 10000;
            planBadgeText = "New PRO";
        } else {
            planBadgeText = "Lite";
        }
        planBadge.setText(planBadgeText);

        ConstraintLayout upgradePlanPannel = findViewById(R.id.upgrade_plan_pannel);
        ConstraintLayout fullMidiHistory = findViewById(R.id.full_midi_history);

        if (expertPlan != null) {
            upgradePlanPannel.setVisibility(View.GONE);
            fullMidiHistory.setVisibility(View.VISIBLE);
            setBackgroundWithState(fullMidiHistory, "#ffffff", "#d9d9d9");
        } else {
            upgradePlanPannel.setVisibility(View.VISIBLE);
            if (expertPrevPlan != null) {
                fullMidiHistory.setVisibility(View.VISIBLE);
                setBackgroundWithState(fullMidiHistory, "#ffffff", "#d9d9d9");
            } else {
                fullMidiHistory.setVisibility( View.GONE);
            }
            setBackgroundWithState(upgradePlanPannel, "#ffffff", "#d9d9d9");
        }
    }

    /**
     * Back closes one layer at a time in this order: drawer, tutorial (back ignored), artwork
     * popup, album menu, export popup, song menu, song list; only when none is open does the close
     * handler run.
     */
    @Override
    public void onBackPressed() {
        final ConstraintLayout tutorialMain = findViewById(R.id.tutorial_main);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (tutorialMain != null && tutorialMain.isShown()) {
            // back is ignored while the tutorial is shown
        } else if (popupView != null && popupView.isShown()) {
            popupView.setVisibility(View.INVISIBLE);
        } else if (changeAlbumInfoPannel != null && changeAlbumInfoPannel.isShown()) {
            showOrHideChangeAlbumInfoPannel(null);
        } else if (popupExportView != null && popupExportView.isShown()) {
            setPopupViewInvisible();
        } else if (changeSongInfoPannel != null && changeSongInfoPannel.isShown()) {
            showOrHideChangeSongInfoPannel(null);
        } else if (songListPannel != null && songListPannel.isShown()) {
            showOrHideSongListPannel(currentAlbumIndex);
        } else {
            backPressCloseHandler.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ItemAdapter.stopPlaySong();
    }

    /**
     * The background drawable is recycled before super.onDestroy, while the image view still holds
     * it.
     */
    @Override
    protected void onDestroy() {
        if (albumBlurBackImg != null) {
            Utils.recycleDrawable(albumBlurBackImg.getDrawable());
        }
        super.onDestroy();
        ItemAdapter.stopPlaySong();
    }

    /**
     * Every drawer item only closes the drawer; the panels inside the drawer handle their own
     * clicks.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Deletes the four stored files of each song; for song number "12" these are recording12.raw,
     * recording12_2.raw, 12.ln and recording12out.wav under internalRecordSavedPath. Null or empty
     * lists do nothing.
     */
    protected void deleteSongDao(List<SongDao> selectedDeleteSongDaoList) {
        if (selectedDeleteSongDaoList == null || selectedDeleteSongDaoList.size() <= 0) return;

        String recording;
        String recording2;
        String inMidi;
        String outFile;
        Utils.firebaseLogEvent(0, "song_slct_delete");
        for (SongDao songDao : selectedDeleteSongDaoList) {
            String fileNumber = Utils.getSongNumber(songDao);
            recording = internalRecordSavedPath + "recording" + fileNumber + ".raw";
            recording2 = internalRecordSavedPath + "recording" + fileNumber + "_2.raw";
            inMidi = internalRecordSavedPath + fileNumber + ".ln";
            outFile = internalRecordSavedPath + "recording" + fileNumber + "out.wav";
            fileDelete(recording);
            fileDelete(recording2);
            fileDelete(inMidi);
            fileDelete(outFile);
        }
    }

    /**
     * Copies the exported file into externalAudioPath and returns the copy, or null when copying
     * fails.
     */
    private File saveAudioFileToExternalStorage(long currentTimeMillis, int genreCode, File midiFile) {
        File midiToStoreFile = null;
        try {
            String fileExt = ".mp3";
            Date saveDate = new Date(currentTimeMillis);
            SimpleDateFormat saveFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss", Locale.getDefault());
            String saveName = saveFormat.format(saveDate)  + "_" + genreCode;
            String midiPath = externalAudioPath + midiFile.getName();
            // MP3 and MIDI files are renamed to the formatted time plus "_" and the genre code,
            // keeping .mid or .mp3; any other file keeps its own name.
            if (midiFile.getName().contains(".mp3") || midiFile.getName().contains(".mid")) {
                if (midiFile.getName().contains(".mid")) {
                    fileExt = ".mid";
                }
                midiPath = externalAudioPath + saveName + fileExt;
            }
            midiToStoreFile = new File(midiPath);
            Utils.copyFile(midiFile, midiToStoreFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return midiToStoreFile;
    }

    /**
     * Shows the welcome tutorial once per activity instance while tutorial flag "1" is on, or else
     * an update notice, then stores 187 under "updated_app".
     */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences rat = getSharedPreferences("update_plan", MODE_PRIVATE);
        int updatedAppVersion = rat.getInt("updated_app", -1);

        final Boolean firstTuto1 = Utils.getTutorialFlag(ParentLibraryActivity.this, "1");
        if (tutorialFirstDialog == null && firstTuto1) {
            DialogRunIf iRun = new DialogRunIf() {
                @Override
                public void runMethod() {
                    // Confirming the welcome dialog marks step two, which stops the dialog from
                    // being shown again, and points an arrow at the add button; tapping it turns
                    // the tutorial flag off.
                    firstTutoSecondStep = true;
                    ImageView addHummingFab = findViewById(R.id.add_humming_fab);
                    final ConstraintLayout tutorialMain = findViewById(R.id.tutorial_main);


                    tutorialArrowPopup( tutorialMain, TutorialArrowPosition.LEFT, addHummingFab.getX(), addHummingFab.getY(),
                            addHummingFab.getWidth(), addHummingFab.getHeight(), getString(R.string.tuto_first_1),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Utils.setOffTutorialFlag(ParentLibraryActivity.this, "1");
                                    tutorialMain.setVisibility(View.INVISIBLE);
                                }
                            }, 1);

                }
            };
            tutorialFirstDialog = tutorialOkPopUpWithEmoji(this.getString(R.string.tuto_welcome), R.drawable.emoji_welcome, iRun);

        }

        // The update notice appears only when the tutorial is not shown, UPDATE_RUN_VALUE is 2 and
        // the stored value is below 91; storing 187 afterwards means the stored value is no longer
        // below 91 on later starts.
        if (!firstTutoSecondStep && tutorialFirstDialog != null && !tutorialFirstDialog.isShowing() && firstTuto1) {
            tutorialFirstDialog.show();
            firstTutoSecondStep = false;
        } else if ( SplashActivity.UPDATE_RUN_VALUE == 2 && updatedAppVersion < 91) {
            Dialog noticeAddingInst = Utils.getPlanPopupDialogWithOk(this, getString(R.string.notice), getString(R.string.add_inst_128));
            noticeAddingInst.show();
            SplashActivity.UPDATE_RUN_VALUE = 0;

        }
        rat.edit().putInt("updated_app", 187).apply();
    }


    /**
     * Set once the welcome dialog's confirm action has run; onStart reads it to avoid showing the
     * dialog again.
     */
    private boolean firstTutoSecondStep = false;


    /**
     * Builds the export menu for one song: audio (mode 0), a second audio export (mode 1), music
     * sheet preview, melody MIDI (mode 8) and full MIDI (mode 9). The popup is inflated and added
     * to libMain on each call.
     */
    public void showExportMenu(final SongDao currentSongDao) {
        final GenreEnum genreEnum = GenreEnum.getGenreAt(currentSongDao.getGenreCode());

        ExportMenu exportAudioMenu = new ExportMenu(getString(R.string.audio_file), null, new ExportMenu.ExportMenuClick() {
            @Override
            public void click() {
                setPopupViewInvisible();
                // Audio exports go ahead only when sf2Check confirms the genre's sound font is
                // available.
                if (sf2Check(genreEnum, currentSongDao)) {
                    Utils.firebaseLogEvent(0, "aio_export_m4a");
                    new ExportSongTask(0, currentSongDao, ParentLibraryActivity.this).execute();
                }
            }
        });

        ExportMenu exportMsacaMenu = new ExportMenu(getString(R.string.msaca), null, new ExportMenu.ExportMenuClick() {
            @Override
            public void click() {
                setPopupViewInvisible();
                if (sf2Check(genreEnum, currentSongDao)) {
                    setPopupViewInvisible();
                    new ExportSongTask(1, currentSongDao, ParentLibraryActivity.this).execute();
                }
            }
        });
        ExportMenu exportMusicSheetMenu = new ExportMenu(getString(R.string.music_shett_export), null, new ExportMenu.ExportMenuClick() {
            @Override
            public void click() {
                setPopupViewInvisible();
                Utils.firebaseLogEvent(CURRENT_UID, "song_aio");
                // The score data is set up only when it can be read; the preview screen opens
                // either way.
                List<int[]> pdJavaTransferValues = Utils.getPitchesDurationsAnnexList(currentSongDao);
                if (pdJavaTransferValues != null) {
                    int[] pitches = pdJavaTransferValues.get(0);
                    int[] durations = pdJavaTransferValues.get(1);
                    int[] annex = pdJavaTransferValues.get(2);
                    String[] lyricAr = Utils.lyricArrays(currentSongDao.getLyricString());
                    CurrentSongDaoManager.setInit(currentSongDao, pitches, durations, annex, lyricAr, SongListFragment.parentLibraryActivity.getUserName(),"lib");
                }
                Intent intent = new Intent(ParentLibraryActivity.this, ScorePreviewActivity.class);
                startActivity(intent);
            }
        });
        // Both MIDI exports need the pro item; without it the upgrade popup is shown instead.
        ExportMenu exportMidiMenu = new ExportMenu(getString(R.string.midi), "PRO", new ExportMenu.ExportMenuClick() {
            @Override
            public void click() {
                setPopupViewInvisible();
                if (BuyItemManager.getBuyItem("function_pro") == null) {
                    Utils.firebaseLogEvent(0, "export_midi_upg");
                    Utils.showUpgradePlanPopup("midi",ParentLibraryActivity.this, 2 ,getString(R.string.midi_export_desc));
                } else if (sf2Check(genreEnum, currentSongDao)) {
                    new ExportSongTask(8, currentSongDao, ParentLibraryActivity.this).execute();
                }
            }
        });

        ExportMenu exportFullMidiMenu = new ExportMenu(getString(R.string.full_midi), "PRO", new ExportMenu.ExportMenuClick() {
            @Override
            public void click() {
                setPopupViewInvisible();
                if (BuyItemManager.getBuyItem("function_pro") == null) {
                    Utils.firebaseLogEvent(0, "pro_full_midi_upg");
                    Utils.showUpgradePlanPopup("midi",ParentLibraryActivity.this, 2, getString(R.string.midi_export_desc));
                } else if (sf2Check(genreEnum, currentSongDao)) {
                    new ExportSongTask(9, currentSongDao, ParentLibraryActivity.this).execute();
                }
            }
        });

        List<ExportMenu> menus = new ArrayList<>();
        menus.add(exportAudioMenu);
        menus.add(exportMsacaMenu);
        menus.add(exportMusicSheetMenu);
        menus.add(exportMidiMenu);
        menus.add(exportFullMidiMenu);

        popupExportView = getExportView(menus);
        // swallow clicks on the dimmed background
        popupExportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        libMain.addView(popupExportView);
        popupExportView.setVisibility(View.VISIBLE);
    }

    /**
     * Export task that sets up the MIDI source for its mode and, after rendering, hands the result
     * to the export screen or to save.
     */
    private static class ExportSongTask extends GenerateWavTask {

        private File midiExport;

        private ExportSongTask(int currentExportMode, SongDao currentSongDao, ParentLibraryActivity activity) {
            super(activity);
            exportMode = currentExportMode;
            this.currentSongDao = currentSongDao;
            // The render step reads this genre to choose the sound for FluidSynth.
            GenreEnum currentSelectedGenre = GenreEnum.getGenreAt(currentSongDao.getGenreCode());
            CURRENT_SELECTED_GENRE = currentSelectedGenre;
            getMidiIf = new GetMidiIf() {
                @Override
                public File currentGetMidiFile() {
                    if (exportMode == 8) {
                        // melody-only midi
                        SongDao melSongDao = (SongDao) activityReference.get().deepClone(ExportSongTask.this.currentSongDao);
                        // The song is deep-cloned before its genre is set to melody, so the
                        // original song keeps its genre.
                        melSongDao.setGenreCode(GenreEnum.MELODY.getGenreIndex());
                        midiExport = activityReference.get().getMidiOnlyMelody(melSongDao);
                        return midiExport;
                    } else if (exportMode == 9) {
                        midiExport = Utils.getMidiFile(activityReference.get(), currentSongDao);
                        return midiExport;
                    } else {
                        return Utils.getMidiFile(activityReference.get(), currentSongDao);
                    }
                }
            };
        }

        /**
         * An empty playWavPath means rendering failed, so only a toast is shown. For modes 0, 1, 8
         * and 9 an existing WAV becomes the export intent's payload with genre, artwork, title and
         * song.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if ("".equals(playWavPath)) {
                Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.faild_to_read_musicscore_data), Toast.LENGTH_SHORT).show();
            } else if (exportMode == 0
                    || exportMode == 1
                    || exportMode == 8
                    || exportMode == 9) {

                File exportWav = new File(playWavPath);
                if (exportWav.exists()) {
                    Intent exportIntent = new Intent(activityReference.get(), ExportActivity.class);
                    String genreStr = null;
                    if (GenreEnum.getGenreAt(currentSongDao.getGenreCode()) != null) {
                        genreStr = GenreEnum.getGenreAt(currentSongDao.getGenreCode()).toString();
                    }
                    if (genreStr != null) {
                        exportIntent.putExtra("genre", genreStr.toLowerCase());
                    }
                    exportIntent.putExtra("export_mode", exportMode);
                    exportIntent.putExtra("export_wav", exportWav);
                    String artworkPath = Utils.getDefaultAlbumPath(activityReference.get().albumPath, currentSongDao.getSongImagePath());
                    exportIntent.putExtra("album_path", artworkPath);
                    exportIntent.putExtra("song_title", currentSongDao.getSongName());
                    exportIntent.putExtra("songDao", currentSongDao);

                    // Only audio modes 0 and 1 mix in the stored vocal recording when one exists;
                    // a failed mix shows a toast and stops without opening the export screen.
                    boolean checkDuration = exportMode != 8 && exportMode != 9;
                    if (checkDuration) {
                        String storedRecordingPath = Utils.getSongRecordName(activityReference.get(), currentSongDao);
                        File storedRecordFile = new File(storedRecordingPath);
                        if (storedRecordFile.exists()) {
                            File exportAudioFile = Utils.outWav(currentSongDao, activityReference.get().internalRecordPath, storedRecordingPath, exportWav, activityReference.get().internalRecordSavedPath);
                            if (exportAudioFile == null) {
                                Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.error_to_convert_media), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The mixed audio is copied to a new file in the share folder, and
                            // that copy replaces the WAV in the intent.
                            exportWav = new File(activityReference.get().internalSharePath + "humon_media_" + Utils.getSaveFileName() + ".wav");
                            try {
                                Utils.copyFile(exportAudioFile, exportWav);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            exportIntent.putExtra("contains_vocal", true);

                        }
                        exportIntent.putExtra("export_wav", exportWav);
                        exportIntent.putExtra("genre_text", GenreEnum.getGenreStringAt(activityReference.get(), currentSongDao.getGenreCode()));
                        // The temporary MIDI is deleted only for modes 0 and 1; modes 8 and 9
                        // still need midiExport.
                        Utils.deleteMidiFile(midiFile);
                    }
                    if (exportMode == 8) {
                        exportIntent.putExtra("genre_text", GenreEnum.getGenreStringAt(activityReference.get(), GenreEnum.MELODY.getGenreIndex()));
                        exportIntent.putExtra("export_midi", midiExport);
                    } else if (exportMode == 9) {
                        exportIntent.putExtra("genre_text", GenreEnum.getGenreStringAt(activityReference.get(), currentSongDao.getGenreCode()));
                        exportIntent.putExtra("export_midi", midiExport);
                    }

                    // Full MIDI reads the file's length in milliseconds and stores it through
                    // save; when reading fails the duration stays -1.
                    if (exportMode == 9) {
                        int duration = -1;
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(midiExport.getAbsolutePath());
                            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            duration = Integer.parseInt(time);
                            retriever.release();
                        } catch (NumberFormatException | IOException e) {
                            e.printStackTrace();
                        }
                        activityReference.get().save(currentSongDao.getSongName(), currentSongDao.getGenreCode(), duration, ParentLibraryActivity.CURRENT_UID, midiExport);
                    } else {
                        // Other modes open the export screen with request code 1111, whose result
                        // onActivityResult checks.
                        activityReference.get().startActivityForResult(exportIntent, 1111);
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread so it can be called from a background thread; it refreshes the count
     * and reports the failed download.
     */
    public void failedToSave() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAlbumCountText();
                Dialog planPopupDialogWithOk = Utils.getPlanPopupDialogWithOk(ParentLibraryActivity.this, getString(R.string.failed_to_download_midi));
                planPopupDialogWithOk.show();
            }
        });
    }

    /**
     * On the UI thread, copies the MIDI to external storage, then into internalFullMidiPath/uid,
     * records its name, genre and length in preferences, bumps the saved MIDI count, and opens the
     * history.
     */
    public void save(final String songName, final int genreCode, final int duration, final int uid, final File midiFile) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long currentTimeMillis = System.currentTimeMillis();
                    File midiToStoreFile = saveAudioFileToExternalStorage(currentTimeMillis, genreCode, midiFile);
                    if (midiToStoreFile != null && midiToStoreFile.getAbsolutePath() != null) {
                        String directoryName = internalFullMidiPath + uid;
                        File directory = new File(directoryName);
                        if (!directory.isDirectory()) {
                            directory.mkdir();
                        }
                        try {
                            // The stored name is the save time in milliseconds and the genre code,
                            // e.g. genre 5 gives "<millis>_5.mid"; that name is also the
                            // preference key for its details.
                            String midiSaveFileName = currentTimeMillis + "_" + genreCode + ".mid";
                            File toFile = new File(directoryName+ "/" + midiSaveFileName);
                            Utils.copyFile(midiToStoreFile, toFile);
                            try {
                                SharedPreferences savedMidiPref = getSharedPreferences("full_track_midi_library", MODE_PRIVATE);
                                SharedPreferences.Editor savedMidiEditor = savedMidiPref.edit();
                                // The count read here is the one setAlbumCountText shows for
                                // expert users.
                                int midiSavedTimes = savedMidiPref.getInt("saved_midi_count", 0);
                                JSONObject savedMidiJsonObject = new JSONObject();

                                savedMidiJsonObject.put("songName", songName);
                                savedMidiJsonObject.put("genreCode", genreCode);
                                savedMidiJsonObject.put("playTime", duration);
                                savedMidiEditor.putString(midiSaveFileName, savedMidiJsonObject.toString());
                                savedMidiEditor.putInt("saved_midi_count", ++midiSavedTimes);
                                savedMidiEditor.apply();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ParentLibraryActivity.this, getString(R.string.success_midi_save), Toast.LENGTH_LONG).show();
                        // The history opens only when a positive uid is saved, as in
                        // goToFullMidiHistory.
                        goToFullMidiHistory();
                    } else {
                        Toast.makeText(ParentLibraryActivity.this, getString(R.string.failed_to_download_midi), Toast.LENGTH_LONG).show();
                    }
                }
            });

    }

    /**
     * Non-premium genres other than KIDS_FAST pass at once; others pass only when the sound font
     * exists, otherwise the genre panel opens to download it and the export stops.
     */
    private boolean sf2Check(GenreEnum genreEnum, SongDao currentSongDao2) {
        if (!isPremimumGenre(genreEnum) && GenreEnum.KIDS_FAST != genreEnum) {
            return true;
        }
        if (isExistSf2(genreEnum, "HumOn.sf2")) {
            return true;
        }
        goGMSGenrePannelToDownloadSf2(currentSongDao2, getUserName(), getTotalSongCount());
        return false;
    }

    public File getMidiOnlyMelody(SongDao songDao) {
        return Utils.getMidiFileOnlyMelody(this, songDao);
    }

    /**
     * Background task that renders the MIDI supplied by getMidiIf into a WAV while a progress
     * dialog blocks the screen.
     */
    private static class GenerateWavTask extends AsyncTask<Void, Void, Void> {

        protected File midiFile;
        protected String playWavPath;
        protected GetMidiIf getMidiIf;
        protected int exportMode = 0;
        protected WeakReference<ParentLibraryActivity> activityReference;
        protected GenreEnum CURRENT_SELECTED_GENRE;
        protected SongDao currentSongDao;
        protected ProgressDialog progressDialog;

        private GenerateWavTask (final ParentLibraryActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activityReference.get(), R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // playWavPath is null on a new task, so a fresh task always renders; mode 8 renders in
            // any case.
            if (playWavPath == null || exportMode == 8) {
                Thread renderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            midiFile = getMidiIf.currentGetMidiFile();
                            if (midiFile != null) {
                                // The WAV path is the MIDI path with "mid" replaced by "wav", e.g.
                                // "/a/song.mid" gives "/a/song.wav".
                                String outWavPath = midiFile.getAbsolutePath().replace("mid", "wav");
                                playWavPath = Utils.exportMidiToWavFromFluidSynth(midiFile.getAbsolutePath(), outWavPath, CURRENT_SELECTED_GENRE.toString());
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                });
                renderThread.start();

                // wait until the render thread has finished
                try {
                    renderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failed render leaves null, which becomes "" so onPostExecute can tell failure
                // apart from a rendered path.
                if (playWavPath == null) {
                    playWavPath = "";
                }
            }
            return null;
        }

        /**
         * Dismisses the progress dialog; subclasses call this first before using the result.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Supplies the MIDI file to render; it is called on the render thread.
     */
    interface GetMidiIf {
        File currentGetMidiFile();
    }

    private void setPopupViewInvisible() {
        if (popupExportView != null) {
            popupExportView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates a full-screen export popup with a rounded panel and one row per menu item, each 186
     * base units high; the close button only hides it.
     */
    private View getExportView(List<ExportMenu> exportMenus) {
        int itemHeight = 186;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View exportPopupView = inflater.inflate(R.layout.export_popup_new, null);
        exportPopupView.setLayoutParams(new ConstraintLayout.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT));
        ImageView closeImageView = exportPopupView.findViewById(R.id.close);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopupViewInvisible();
            }
        });
        ConstraintLayout exportPannel = exportPopupView.findViewById(R.id.export_pannel);
        exportPannel.setBackground(getRadiusDrawableByNote5(60, "#ffffff"));
        TextView titleText = exportPopupView.findViewById(R.id.title_text);
        setTextViewWidthMargin(exportPopupView, R.id.title_text, 1120);
        setTextViewHeightMargin(exportPopupView, R.id.title_text, itemHeight);
        setResizeText(exportPopupView, R.id.title_text, 55);

        float albumUpdateButtonRadius = getPxSizeByHeight(60);

        float[] radii = new float[] {albumUpdateButtonRadius,albumUpdateButtonRadius,albumUpdateButtonRadius, albumUpdateButtonRadius, 0,0,0,0};
        titleText.setBackground(getRadiusDrawableByNote5(getResources().getColor(R.color.instrument_1), radii));

        setTextViewWidthMargin(exportPopupView, R.id.right_margin, 60);
        setTextViewHeightMargin(exportPopupView, R.id.close_text_height, 105);
        final int menuHeight = (int) getPxSizeByHeight(itemHeight);
        LinearLayout menuLayout = exportPopupView.findViewById(R.id.menu_pannel);
        menuLayout.removeAllViews();
        int count = 0;
        for (final ExportMenu exportMenu: exportMenus) {
            View menuItem = inflater.inflate(R.layout.export_menu_item, null);
            menuItem.setLayoutParams(new LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, menuHeight));
            // The first row hides its divider so no line appears under the title.
            if (count == 0){
                menuItem.findViewById(R.id.menu_divider).setVisibility(View.INVISIBLE);
            }
            setTextViewWidthMargin(menuItem, R.id.menu_right_margin, 100);
            TextView menuTitle = menuItem.findViewById(R.id.menu_title);
            setResizeText(menuItem, R.id.menu_title, 45);
            menuTitle.setText(exportMenu.menuStr);
            // Items with a plan name get a badge; only "PRO" also gets the pro background colour.
            if (exportMenu.planItem != null) {
                setTextViewWidthMargin(menuItem, R.id.menu_title_right_margin, 35);
                TextView planBadgeText  = menuItem.findViewById(R.id.plan_badge_text);
                planBadgeText.setText("new PRO");
                setResizeText(menuItem, R.id.plan_badge_text, 45);
                setTextViewHeightMargin(menuItem, R.id.plan_badge_text, 72);
                setTextViewWidthMargin(menuItem, R.id.plan_badge_text, 239);
                if ("PRO".equals(exportMenu.planItem)) {
                    planBadgeText.setBackground(getRadiusDrawableByNote5(36,  getResources().getColor(R.color.purchase_pro)));
                }
                planBadgeText.setVisibility(View.VISIBLE);
            }

            menuLayout.addView(menuItem);
            // Each row runs its menu's click action; the actions hide the popup themselves.
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportMenu.exportMenuClick.click();
                }
            });
            count++;
        }

        return exportPopupView;
    }


    /**
     * Returns a fixed user name, used for the score preview and the sound font download.
     */
    public String getUserName() {
        return "HumOn";
    }

}
