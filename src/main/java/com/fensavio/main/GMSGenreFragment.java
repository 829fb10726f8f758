/*
 * Builds the genre picker panel. Two tabs switch between a standard set of eight genres and a
 * premium set of thirteen, and each switch rebuilds a grid of square buttons, two per row, from
 * three parallel arrays of images, labels and genre values. Tapping a button makes that genre
 * current on the hosting activity (label, tempo, undo history), while each button's play and
 * refresh icons start, stop and restart playback and track one button as the one playing. Genres
 * whose sound font is missing show a download icon. A confirmed download stores its request and
 * progress views in activity maps keyed by genre, and a handler polls those maps every 50 ms to
 * show percent, finish or reset; closing the panel or destroying the fragment marks genres done,
 * which ends the polling.
 */
package com.fensavio.main;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensavio.client.UserClient;
import com.fensavio.play.SFPlayWithSoftSynth;
import com.fensavio.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class GMSGenreFragment extends GMSFragment {
    /**
     * Parallel arrays for the grid on screen: index i of the image, label and genre arrays
     * describes the same button. They point at either the standard or the premium set chosen by
     * selectGenreCategory.
     */
    int[] genreImgResources;
    int[] standardGenreImgResources;
    int[] premiumGenreImgResources;

    String[] genreTexts;
    String[] standardGenreTexts;
    String[] premiumGenreTexts;

    /**
     * Genre per button position; its length must match the image and label arrays because
     * initGenreButtons indexes all three with the same i.
     */
    GenreEnum[] orderGenreEnum;
    GenreEnum[] standardOrderGenreEnum;
    GenreEnum[] premiumOrderGenreEnum;

    /**
     * True while playback was started from this grid, either by a play icon or by finding a
     * playing song on rebuild; setStopShowPlayButton and the refresh icon only stop playback when
     * it is set.
     */
    private boolean isPlayFlag = false;
    /**
     * Selection frame of the selected button; selectGenre hides it and compares against it to
     * decide whether to clear the mixer undo history.
     */
    private View previousSelectedGenereBoundaryLayout;
    private TextView standardGenre;
    private TextView premiumGenre;

    /**
     * Play and refresh icons of the button treated as playing. The click handlers and setStopIcon
     * swap their visibility, and initGenreButtons re-points them at the new views after a rebuild.
     */
    private ImageView currentPlaySongImageView;
    private ImageView currentRefreshSongImageView;
    /**
     * Polls one genre's download per message, with msg.what carrying the genre index.
     */
    private Handler showdownSf2TextHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate without a looper argument, so messages are handled on the main thread;
        // each message re-sends itself while that genre's download is still running.
        showdownSf2TextHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final GenreEnum ge = GenreEnum.getGenreAt(msg.what);

                // No entry means no download was registered for this genre, so there is nothing to
                // poll.
                if (gmsActivity.genreDownloadSf2DoneMap.get(ge) == null) {
                    return;
                }

                boolean isDone = gmsActivity.genreDownloadSf2DoneMap.get(ge);

                // A true value ends the loop: the close button and onDestroy set it, so the next
                // tick returns without re-posting.
                if (!isDone) {
                    DownloadSf2Views downloadSf2Views = gmsActivity.genreDownloadSf2ProgressViewMap.get(ge);
                    GMSActivity.Sf2DownSizeInfo sf2DownSizeInfo = gmsActivity.genreSf2DownSizeInfoMap.get(ge);

                    // A running download shows progress and polls again. If the request handle is
                    // null while downloadDone is 0, no branch matches and polling stops.
                    if (sf2DownSizeInfo.downloadDone == 0 && sf2DownSizeInfo.requestHandle != null) {
                        // progress in whole megabytes, as a percentage
                        long showingT = (long) ((double) (sf2DownSizeInfo.byteWriten / 1024 / 1024)
                                / (sf2DownSizeInfo.totalSize / 1024 / 1024) * 100.0);

                        // With 5 MB written of 20 MB total this reads 5 / 20 * 100 = 25%; the
                        // message is re-sent after 50 ms to refresh it.
                        downloadSf2Views.downloadSizeTextView.setText(showingT + "%");
                        sendEmptyMessageDelayed(msg.what, 50);
                    } else if (sf2DownSizeInfo.downloadDone == 1) {
                        // Success swaps the download icon for the play icon. The start flag is
                        // cleared before the close click, so the close handler skips cancelling
                        // and resetting and downloadDone stays 1, which initGenreButtons relies on
                        // to avoid re-attaching the panel.
                        downloadSf2Views.isDownloadSf2Done = true;
                        downloadSf2Views.isDownloadSf2Start = false;
                        downloadSf2Views.genrePlaySongImageView.setVisibility(View.VISIBLE);
                        downloadSf2Views.genreDownloadSf2ImageView.setVisibility(View.INVISIBLE);
                        downloadSf2Views.downloadSf2CloseImageView.callOnClick();
                    } else if (sf2DownSizeInfo.downloadDone == -1) {
                        // Failure (-1) resets the counters so a new download starts from zero,
                        // then closes the panel the same way, which marks the genre done and ends
                        // polling.
                        downloadSf2Views.isDownloadSf2Done = false;
                        downloadSf2Views.isDownloadSf2Start = false;
                        sf2DownSizeInfo.totalSize = 0;
                        sf2DownSizeInfo.byteWriten = 0;
                        sf2DownSizeInfo.downloadDone = 0;

                        Log.d("sfdown", "download_cloased");
                        downloadSf2Views.downloadSf2CloseImageView.callOnClick();
                    }
                }
            }
        };

        // Without the hosting activity the stop callback is not registered.
        if (gmsActivity != null) {
            // When synth playback stops, the play icon is restored through runOnUiThread, which
            // keeps the view change on the main thread whichever thread calls action().
            gmsActivity.setSfPlayGenreStop(new SFPlayWithSoftSynth.StopAction() {
                @Override
                public void action() {
                    gmsActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setStopIcon();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the play icon and hides the refresh icon of the button last marked as playing; both
     * are null until a button has been played or found playing on rebuild.
     */
    public void setStopIcon() {
        if (currentPlaySongImageView != null) {
            currentPlaySongImageView.setVisibility(View.VISIBLE);
        }

        if (currentRefreshSongImageView != null) {
            currentRefreshSongImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the arrays of the chosen set and points the three active arrays at it: 0 picks the
     * standard eight, any other value the premium thirteen. Labels are read from resources again
     * on every call.
     */
    private void selectGenreCategory(int genreCategoryIndex) {
        if (genreCategoryIndex == 0) {
            standardGenreImgResources = new int[] { R.drawable.melody_icon, R.drawable.android_genre_standard_kids,
                R.drawable.newage_icon, R.drawable.ballad_icon, R.drawable.shuffle_icon, R.drawable.rb_icon,
                R.drawable.rock_icon, R.drawable.classical_icon };

            standardGenreTexts = new String[] { getString(R.string.melody), getString(R.string.kids_fast),
                getString(R.string.newage), getString(R.string.ballad), getString(R.string.shuffle),
                getString(R.string.rnb), getString(R.string.rock), getString(R.string.classical) };

            standardOrderGenreEnum = new GenreEnum[] { GenreEnum.MELODY, GenreEnum.KIDS_FAST, GenreEnum.PIANO,
                GenreEnum.BALLAD, GenreEnum.SHUFFLE, GenreEnum.RNB, GenreEnum.ROCK, GenreEnum.CLASSICAL };

            genreImgResources = standardGenreImgResources;
            genreTexts = standardGenreTexts;
            orderGenreEnum = standardOrderGenreEnum;
        } else {
            premiumGenreImgResources = new int[] { R.drawable.synth_pop_icon, R.drawable.bossanova_icon,
                    R.drawable.hiphop_snow_icon, R.drawable.banquet_icon, R.drawable.string_orchestra_icon,
                    R.drawable.genre_premium_dim, R.drawable.genre_premium_tropical_house,
                    R.drawable.genre_premium_ambienthouse, R.drawable.chilll, R.drawable.disco_icon,
                    R.drawable.chiptune_b, R.drawable.chiptune_a, R.drawable.west_coast_hiphop };

            // When SplashActivity.GENRE_NAME_CHANGE_NUM is 1, the fourth, fifth and sixth labels
            // use alternate strings; the genres at those positions stay STRING_BANQUET,
            // STRING_ORCHESTRA and SLOW.
            premiumGenreTexts = new String[] { getString(R.string.synth_pop), getString(R.string.bossanova_genre),
                    getString(R.string.hiphop_snow_genre), SplashActivity.GENRE_NAME_CHANGE_NUM == 1 ? getString(R.string.genre_18) : getString(R.string.string_banquet), 
                    SplashActivity.GENRE_NAME_CHANGE_NUM == 1 ? getString(R.string.genre_17) : getString(R.string.string_orchestra_genre), 
                    SplashActivity.GENRE_NAME_CHANGE_NUM == 1 ? getString(R.string.genre_16_1) : getString(R.string.slow),
                    getString(R.string.tropical_house_genre),
                    getString(R.string.ambienthouse_genre), getString(R.string.chill), getString(R.string.disco),
                    getString(R.string.bit_8_p), getString(R.string.bit_8_ho), getString(R.string.hiphop) };

            premiumOrderGenreEnum = new GenreEnum[] { GenreEnum.SYNTH_POP, GenreEnum.BOSSANOVA, GenreEnum.HIPHOP_SNOW,
                    GenreEnum.STRING_BANQUET, GenreEnum.STRING_ORCHESTRA, GenreEnum.SLOW, GenreEnum.TROPICAL_HOUSE,
                    GenreEnum.AMBIENT, GenreEnum.CHILL, GenreEnum.DISCO, GenreEnum.BIT_8_P, GenreEnum.BIT_8_HO,
                    GenreEnum.HIPHOP };

            genreImgResources = premiumGenreImgResources;
            genreTexts = premiumGenreTexts;
            orderGenreEnum = premiumOrderGenreEnum;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the activity check so a view can still be returned when the fragment
        // finishes.
        final View view = inflater.inflate(R.layout.gms_genre_pannel, container, false);

        standardGenre = (TextView) view.findViewById(R.id.standard_genre);
        premiumGenre = (TextView) view.findViewById(R.id.premium_genre);

        // Nothing below can run without the hosting activity, so the fragment finishes and returns
        // the bare view; an exception while finishing exits the process with status 2.
        try {
            if (gmsActivity == null) {
                finish();
                return view;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(2);
        }

        // Tab heights, text sizes and margins are scaled through the activity's sizing helpers.
        gmsActivity.setTextViewHeightMargin(view, R.id.standard_genre, 212);
        gmsActivity.setTextViewHeightMargin(view, R.id.premium_genre, 212);

        gmsActivity.setResizeText(view, R.id.standard_genre, 55f);
        gmsActivity.setResizeText(view, R.id.premium_genre, 55f);

        gmsActivity.setTextViewHeightMargin(view, R.id.current_select_text, 8);

        gmsActivity.setTextViewHeightMargin(view, R.id.genre_botton_top, 122);
        final TextView currentSelector = (TextView) view.findViewById(R.id.current_select_text);

        // Each tab click slides the selector under the tab, swaps the active arrays, then rebuilds
        // the whole grid. The order matters because initGenreButtons reads the arrays that
        // selectGenreCategory just set.
        standardGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gmsActivity.startAnimatingToPosition(currentSelector, "x",
                    standardGenre.getX(), 300);
                selectGenreCategory(0);
                initGenreButtons(view, 0);
                view.invalidate();
            }
        });

        premiumGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gmsActivity.startAnimatingToPosition(currentSelector, "x",
                    premiumGenre.getX(), 300);
                selectGenreCategory(1);
                initGenreButtons(view, 1);
                view.invalidate();
            }
        });

        // The opening tab follows the current genre. The view is not laid out yet, so
        // premiumGenre.getX() is not its final position and the selector is moved to half of
        // SCREEN_WIDTH instead.
        if (gmsActivity.isPremimumGenre(gmsActivity.CURRENT_SELECTED_GENRE)) {
            premiumGenre.callOnClick();
            currentSelector.animate().x(SCREEN_WIDTH / 2).start();
        } else {
            standardGenre.callOnClick();
        }

        // Tutorial 6 runs only when its flag is set and the user came from recording: a welcome
        // popup, then arrows at the standard tab, the premium tab, a point three tab heights below
        // the standard tab's top, and the close view, each opened by the previous popup's click.
        if (Utils.getTutorialFlag(gmsActivity, "6") && GMSActivity.isCommingFromRecording) {
            final ConstraintLayout rootView = gmsActivity.getTutorialRoot();

            gmsActivity.tutorialPlainWithEmoji(rootView, gmsActivity.getString(R.string.tuto_six_1),
                R.drawable.emoji_welcome, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gmsActivity.tutorialArrowPopup(rootView, TutorialArrowPosition.TOP, standardGenre.getX(),
                                standardGenre.getY() + (standardGenre.getHeight() / 2), standardGenre.getWidth(), standardGenre.getHeight(),
                                gmsActivity.getString(R.string.tuto_six_2), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gmsActivity.tutorialArrowPopup(rootView, TutorialArrowPosition.TOP, premiumGenre.getX(),
                                                premiumGenre.getY() + (premiumGenre.getHeight() / 2), premiumGenre.getWidth(), premiumGenre.getHeight(),
                                                gmsActivity.getString(R.string.tuto_six_3), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        gmsActivity.tutorialArrowPopup(rootView, TutorialArrowPosition.TOP, standardGenre.getX(),
                                                                standardGenre.getY() + (standardGenre.getHeight() * 3), standardGenre.getWidth(), standardGenre.getHeight(),
                                                                gmsActivity.getString(R.string.tuto_six_4), new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        gmsActivity.tutorialArrowPopup(rootView, TutorialArrowPosition.TOP,
                                                                            gmsActivity.getGmsCloseView().getX(), gmsActivity.getGmsCloseView()
                                                                                .getY(), gmsActivity.getGmsCloseView().getWidth(),
                                                                            gmsActivity.getGmsCloseView().getHeight(),
                                                                            gmsActivity.getString(R.string.tuto_six_5), new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    // The last click clears the flag so this tutorial is
                                                                                    // not shown again, allows the next tutorial step and
                                                                                    // hides the overlay.
                                                                                    gmsActivity.isAvailableToShowTutoSeventhLast = true;
                                                                                    Utils.setOffTutorialFlag(gmsActivity, "6");
                                                                                    rootView.setVisibility(View.INVISIBLE);
                                                                                }
                                                                            }, 3);
                                                                    }
                                                                }, 3);
                                                    }
                                                }, 3);
                                    }
                                }, 2);
                    }
                });
        }

        return view;
    }

    /**
     * Lets other code switch to the premium tab; does nothing before onCreateView has found the
     * tab.
     */
    public void callOnClickPremiumGenrePannel() {
        if (premiumGenre != null) {
            premiumGenre.callOnClick();
        }
    }

    @SuppressWarnings("deprecation")
    private void initGenreButtons(final View view, int genreCategoryIndex) {
        // Every call discards all previous buttons and inflates new ones, so state held on old
        // views (selection frame, playing icons, download panels) is re-bound further down.
        LinearLayout genreButtonPannel = (LinearLayout) view.findViewById(R.id.genre_button_pannel);
        genreButtonPannel.removeAllViews();

        // Buttons are square at the scaled 630 width; the scaled 60 gives the gutter between
        // buttons and between rows.
        int genreWidthSize = (int) gmsActivity.getPxSizeByWidth(630F);
        int genreHeightSize = (int) gmsActivity.getPxSizeByHeight(70F);
        int genreHeightSizeForMelody = (int) gmsActivity.getPxSizeByHeight(140F);
        int gurrerSize = (int) gmsActivity.getPxSizeByWidth(60F);

        LinearLayout newRow = new LinearLayout(gmsActivity);
        newRow.setOrientation(LinearLayout.HORIZONTAL);
        // The taller 140 height, used for standard index 1 and premium indexes 0 to 3, only feeds
        // the corner radius of the pre-Lollipop image transform; the button itself stays square.
        int newRowHeightSize = genreHeightSize;
        for (int i = 0; i < genreImgResources.length; i++) {
            if ((genreCategoryIndex == 0 && i == 1) || (genreCategoryIndex == 1 && i <= 3)) {
                newRowHeightSize = genreHeightSizeForMelody;
            } else {
                newRowHeightSize = genreHeightSize;
            }

            final GenreEnum ge = orderGenreEnum[i];

            // Two buttons per row: at each even index after the first, the full row is added, then
            // a gutter square, then a fresh row. Thirteen premium genres give rows 0-1 through
            // 10-11 plus a last row holding only 12, seven rows in all; the standard eight give
            // four.
            if (i != 0 && i % 2 == 0) {
                genreButtonPannel.addView(newRow);

                View guerr = new View(gmsActivity);
                LinearLayout.LayoutParams guerrLayoutParams = new LinearLayout.LayoutParams(gurrerSize, gurrerSize);

                guerr.setLayoutParams(guerrLayoutParams);
                genreButtonPannel.addView(guerr);

                newRow = new LinearLayout(gmsActivity);
                newRow.setOrientation(LinearLayout.HORIZONTAL);
            }

            // Each button is inflated without a parent and given width and height both equal to
            // genreWidthSize.
            View genreButtonLayout = View.inflate(gmsActivity, R.layout.genre_button_layout, null);
            ViewGroup.LayoutParams paramsForGenreButton = new ViewGroup.LayoutParams(genreWidthSize,
                    genreWidthSize);
            genreButtonLayout.setLayoutParams(paramsForGenreButton);

            newRow.addView(genreButtonLayout);

            TextView titleView = (TextView) genreButtonLayout.findViewById(R.id.genre_title);

            gmsActivity.setResizeText(genreButtonLayout, R.id.genre_title, 65F);
            gmsActivity.setResizeText(genreButtonLayout, R.id.genre_inner_title, 65F);

            titleView.setText(genreTexts[i]);
            ((TextView) genreButtonLayout.findViewById(R.id.genre_inner_title)).setText(genreTexts[i]);

            final View selectView = genreButtonLayout.findViewById(R.id.select_view);

            // Bought genres show only the bought badge. Otherwise hot wins over new, and new over
            // event; event genres show their own badges instead of the plan badge, and any other
            // genre shows none.
            if (gmsActivity.isAlreadyBoughtPremiumGenre(ge)) {
                gmsActivity.setTextViewWidthMargin(genreButtonLayout, R.id.bought_margin_text, 75);
                gmsActivity.setTextViewHeightMargin(genreButtonLayout, R.id.bought_margin_text, 75);
                gmsActivity.setTextViewWidthMargin(genreButtonLayout, R.id.bought_text, 55);
                gmsActivity.setTextViewHeightMargin(genreButtonLayout, R.id.bought_text, 55);

                genreButtonLayout.findViewById(R.id.bought_badge).setVisibility(View.VISIBLE);
            } else {
                boolean isShowBadge = true;
                int badgeResourceId = 0;

                if (gmsActivity.isHotPremimumGenre(ge)) {
                    badgeResourceId = R.drawable.label_resource_hot;
                } else if (gmsActivity.isNewPremimumGenre(ge)) {
                    badgeResourceId = R.drawable.label_resource_new;
                } else if (gmsActivity.isEventPremiumGenre(ge)) {
                    isShowBadge = false;

                    gmsActivity.setTextViewWidthMargin(genreButtonLayout, R.id.event_badge_text, 244);
                    gmsActivity.setTextViewHeightMargin(genreButtonLayout, R.id.event_badge_text, 88);

                    gmsActivity.setTextViewWidthMargin(genreButtonLayout, R.id.event_inner_badge_text, 244);
                    gmsActivity.setTextViewHeightMargin(genreButtonLayout, R.id.event_inner_badge_text, 88);

                    ((ImageView) genreButtonLayout.findViewById(R.id.event_badge)).setVisibility(View.VISIBLE);
                    genreButtonLayout.findViewById(R.id.event_inner_badge).setVisibility(View.VISIBLE);
                } else {
                    isShowBadge = false;
                }

                if (isShowBadge) {
                    // From Lollipop on the badge image is loaded as is; older versions round its
                    // top-right corner with radius genreHeightSize.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ImageView badgeInnerView = ((ImageView) genreButtonLayout.findViewById(R.id.plan_inner_badge));
                        badgeInnerView.setVisibility(View.VISIBLE);
                        Picasso.with(gmsActivity).load(badgeResourceId).into(badgeInnerView);

                        ImageView badgeView = ((ImageView) genreButtonLayout.findViewById(R.id.plan_badge));
                        badgeView.setVisibility(View.VISIBLE);
                        Picasso.with(gmsActivity).load(badgeResourceId).into(badgeView);
                    } else {

                        ImageView badgeInnerView = ((ImageView) genreButtonLayout.findViewById(R.id.plan_inner_badge));
                        badgeInnerView.setVisibility(View.VISIBLE);
                        Picasso
                                .with(gmsActivity)
                                .load(badgeResourceId)
                                .transform(
                                        new RoundedCornersTransformation(genreHeightSize, 0,
                                                RoundedCornersTransformation.CornerType.TOP_RIGHT)).into(badgeInnerView);

                        ImageView badgeView = ((ImageView) genreButtonLayout.findViewById(R.id.plan_badge));
                        badgeView.setVisibility(View.VISIBLE);
                        Picasso
                                .with(gmsActivity)
                                .load(badgeResourceId)
                                .transform(
                                        new RoundedCornersTransformation(genreHeightSize, 0,
                                                RoundedCornersTransformation.CornerType.TOP_RIGHT)).into(badgeView);
                    }
                }
            }

            // A gutter follows only the even-index button, so a full row reads button, gutter,
            // button.
            if (i == 0 || i % 2 == 0) {
                View guerr = new View(gmsActivity);
                LinearLayout.LayoutParams guerrLayoutParams = new LinearLayout.LayoutParams(gurrerSize, gurrerSize);

                guerr.setLayoutParams(guerrLayoutParams);
                newRow.addView(guerr);
            }

            final ImageView playSongImageView = (ImageView) genreButtonLayout.findViewById(R.id.genre_play);
            final ImageView refreshImageView = (ImageView) genreButtonLayout.findViewById(R.id.genre_refresh);
            // Play stops any button already playing so its icons revert, selects this genre,
            // rewinds and plays, then marks this button as the playing one with its refresh icon
            // shown.
            playSongImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStopShowPlayButton();
                    selectGenre(selectView, ge);
                    setSeekbarZero();
                    playBack();
                    isPlayFlag = true;
                    currentPlaySongImageView = playSongImageView;
                    playSongImageView.setVisibility(View.INVISIBLE);
                    refreshImageView.setVisibility(View.VISIBLE);
                    currentRefreshSongImageView = refreshImageView;
                }
            });

            // Refresh stops playback if it was started here, marks the score edited and
            // re-initialises the chords for the genre, then rewinds and plays again; the current
            // refresh pointer moves to this button.
            refreshImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlayFlag) {
                        playBackStop();
                    }

                    if (currentPlaySongImageView != null) {
                        currentPlaySongImageView.setVisibility(View.INVISIBLE);
                    }

                    if (currentRefreshSongImageView != null) {
                        currentRefreshSongImageView.setVisibility(View.VISIBLE);
                    }

                    setEditedMusicScoreFlag(true);
                    initChordsIdByChangedGenre();
                    setSeekbarZero();
                    playBack();

                    currentRefreshSongImageView = refreshImageView;
                }
            });

            // The download widgets are looked up and sized on every button, whether or not that
            // genre needs a download.
            final ImageView downloadSf2ImageView = (ImageView) genreButtonLayout.findViewById(R.id.genre_sf_down);
            final ConstraintLayout downloadProgress = (ConstraintLayout) genreButtonLayout
                    .findViewById(R.id.download_progress_main);
            final TextView downloadCloseView = (TextView) genreButtonLayout.findViewById(R.id.download_progress_close);
            gmsActivity.setTextViewWidthMargin(genreButtonLayout, R.id.close_margin, 75);
            gmsActivity.setTextViewHeightMargin(genreButtonLayout, R.id.close_margin, 75);

            gmsActivity.setTextViewWidthMargin(genreButtonLayout, R.id.download_progress_close, 54);
            gmsActivity.setTextViewHeightMargin(genreButtonLayout, R.id.download_progress_close, 54);

            final TextView downSizeTextView = (TextView) genreButtonLayout.findViewById(R.id.current_downsize);
            GMSActivity.Sf2DownSizeInfo sf2DownSizeInfo = gmsActivity.genreSf2DownSizeInfoMap.get(ge);

            // A download started before this rebuild and not yet finished is re-attached: its
            // record is replaced by one holding this button's new views and polling restarts, so
            // progress lands on the views now on screen.
            if (!(gmsActivity.genreDownloadSf2ProgressViewMap.get(ge) == null)
                    && gmsActivity.genreDownloadSf2ProgressViewMap.get(ge).isDownloadSf2Start
                    && sf2DownSizeInfo.downloadDone != 1) {
                downloadProgress.setVisibility(View.VISIBLE);
                // Setting false before sending lets the handler's done check pass on the first
                // tick.
                gmsActivity.genreDownloadSf2DoneMap.put(ge, false);
                gmsActivity.genreDownloadSf2ProgressViewMap.put(ge, new DownloadSf2Views(downloadProgress,
                        downSizeTextView, downloadCloseView, playSongImageView, downloadSf2ImageView, true));
                showdownSf2TextHandler.sendEmptyMessage(ge.getGenreIndex());
            }

            // Premium genres and KIDS_FAST need the HumOn.sf2 sound font; while isExistSf2 reports
            // it missing, the play icon is replaced by the download icon.
            if ((gmsActivity.isPremimumGenre(ge) || GenreEnum.KIDS_FAST == ge) && !gmsActivity.isExistSf2(ge, "HumOn.sf2")) {
                final int downVolume = ge.getDownloadSf2ServerFileVolume();
                downloadSf2ImageView.setVisibility(View.VISIBLE);
                playSongImageView.setVisibility(View.INVISIBLE);

                // swallow clicks so they don't reach the genre button underneath
                downloadProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // Download asks for confirmation first, showing the server file volume in the
                // message, so a volume of 12 reads "12Mb"; the dialog's runMethod callback starts
                // the download.
                downloadSf2ImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogRunIf dialogRunIf = new DialogRunIf() {
                            @Override
                            public void runMethod() {
                                downloadProgress.setBackground(gmsActivity.getRadiusDrawableByNote5(70,
                                        getResources().getColor(R.color.black_70)));
                                downloadProgress.setVisibility(View.VISIBLE);

                                // The download start is posted to the main looper, to run after
                                // the progress panel has been shown.
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The target folder is the app files path plus /plug-in/
                                        // and the genre's toString(); it is created when missing
                                        // so the download has a folder to write into.
                                        File soundFontPathFolder = new File(gmsActivity.getFilesDir().getPath()
                                                + "/plug-in/" + ge);

                                        if (!soundFontPathFolder.isDirectory()) {
                                            soundFontPathFolder.mkdirs();
                                        }

                                        // genreSf2DownSizeInfoMap must already hold an entry for
                                        // this genre. The returned request handle is stored there
                                        // so the close button can cancel it and the handler can
                                        // tell that a download is running.
                                        gmsActivity.genreSf2DownSizeInfoMap.get(ge).requestHandle = UserClient.downSf2(
                                                ge,
                                                ge.getDownloadSf2ServerFileName(),
                                                gmsActivity.getFilesDir().getPath() + "/plug-in/" + ge
                                                        + "/HumOn.sf2", gmsActivity, gmsActivity);

                                        DownloadSf2Views downloadSf2Views = new DownloadSf2Views(
                                                downloadProgress, downSizeTextView, downloadCloseView,
                                                playSongImageView, downloadSf2ImageView, true);

                                        // Registering the views and setting done to false before
                                        // the first message starts the 50 ms polling loop in
                                        // showdownSf2TextHandler.
                                        gmsActivity.genreDownloadSf2ProgressViewMap.put(ge, downloadSf2Views);
                                        gmsActivity.genreDownloadSf2DoneMap.put(ge, false);
                                        showdownSf2TextHandler.sendEmptyMessage(ge.getGenreIndex());
                                    }
                                });
                            }
                        };

                        Utils.getDialogWithOkCancel(
                                gmsActivity,
                                getString(R.string.download_soundfont),
                                String.format(getString(R.string.download_soundfont_desc), downVolume + "Mb"),
                                getString(R.string.download),
                                getString(R.string.cancel), dialogRunIf);
                    }
                });

                // Close is also the handler's finish path for success and failure. It hides the
                // panel, cancels and resets a download still marked as started, clears the start
                // flag and handle, and marks the genre done so polling stops on its next tick.
                downloadCloseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadProgress.setVisibility(View.INVISIBLE);
                        DownloadSf2Views downloadSf2Views = gmsActivity.genreDownloadSf2ProgressViewMap
                                .get(ge);

                        if (downloadSf2Views != null) {
                            GMSActivity.Sf2DownSizeInfo downSizeInfo = gmsActivity.genreSf2DownSizeInfoMap.get(ge);

                            if (downloadSf2Views.isDownloadSf2Start) {
                                if (downSizeInfo != null && downSizeInfo.requestHandle != null) {
                                    downSizeInfo.requestHandle.cancel(true);
                                }

                                if (!(downloadSf2Views == null)) {
                                    downloadSf2Views.isDownloadSf2Done = false;
                                }

                                if (!(downSizeInfo == null)) {
                                    downSizeInfo.totalSize = 0;
                                    downSizeInfo.byteWriten = 0;
                                    downSizeInfo.downloadDone = 0;
                                }
                            }

                            downSizeInfo.requestHandle = null;
                            downloadSf2Views.isDownloadSf2Start = false;
                        }

                        gmsActivity.genreDownloadSf2DoneMap.put(ge, true);
                    }
                });
            }

            View selectedOpacity = genreButtonLayout.findViewById(R.id.selected_opacity);

            // Gives the selected_opacity view a rounded stroke background in #ed0080.
            selectedOpacity.setBackground(gmsActivity.getStrokeRadiusDrawableByNote5(60, "#ed0080", 14));

            // From Lollipop on, the button is clipped to its rounded black background; older
            // versions round the image itself with radius newRowHeightSize and give the selection
            // view a translucent rounded background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ImageView genreImageView = (ImageView) genreButtonLayout.findViewById(R.id.genre_imgview);
                Picasso.with(gmsActivity).load(genreImgResources[i]).into(genreImageView);

                genreButtonLayout.setClipToOutline(true);
                genreButtonLayout.setBackground(gmsActivity.getRadiusDrawableByNote5(70, "#000000"));
            } else {
                selectView.setBackground(gmsActivity.getRadiusDrawableByNote5(70, "#4d000000"));

                final ImageView genreImageView = (ImageView) genreButtonLayout.findViewById(R.id.genre_imgview);

                Picasso
                        .with(gmsActivity)
                        .load(genreImgResources[i])
                        .transform(
                                new RoundedCornersTransformation(newRowHeightSize, 0,
                                        RoundedCornersTransformation.CornerType.ALL))
                        .into(genreImageView);
            }

            genreButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the download icon is visible, a tap on the button opens the download
                    // dialog instead of selecting the genre.
                    if (!downloadSf2ImageView.isShown()) {

                        // Logs an event named after the genre, so ROCK gives gr_rock. Selecting by
                        // tap stops playback and clears isPlayFlag, so a later refresh or
                        // selection does not stop playback again.
                        Utils.firebaseLogNewEvent("gr_" + ge.toString().toLowerCase());
                        setStopShowPlayButton();
                        selectGenre(selectView, ge);
                        isPlayFlag = false;
                    } else {
                        downloadSf2ImageView.callOnClick();
                    }
                }
            });

            // For the current genre, the selection frame is restored and, if a song is playing,
            // the current play and refresh icons are pointed at this button's new views so
            // setStopIcon and later clicks change what is on screen.
            if (gmsActivity.CURRENT_SELECTED_GENRE == ge) {
                selectView.setVisibility(View.VISIBLE);
                previousSelectedGenereBoundaryLayout = selectView;

                if (isPlayingSong() || isPlayingSongForSfSynth()) {
                    currentPlaySongImageView = playSongImageView;
                    currentRefreshSongImageView = refreshImageView;
                    currentPlaySongImageView.setVisibility(View.INVISIBLE);
                    currentRefreshSongImageView.setVisibility(View.VISIBLE);
                    isPlayFlag = true;
                }
            }
        }

        // The last row is added after the loop, whether it holds one button or two.
        genreButtonPannel.addView(newRow);

        saveFirstStateSongDao();
    }

    /**
     * Makes ge the current genre. The mixer undo history is cleared only when a different button's
     * frame is selected, so re-tapping the selected button keeps it; the tempo comes from
     * genreBpmMap, which needs an entry for ge.
     */
    private void selectGenre(View selectView, GenreEnum ge) {
        if (previousSelectedGenereBoundaryLayout != selectView) {
            clearMixerUndoRedo();
        }

        if (previousSelectedGenereBoundaryLayout != null) {
            previousSelectedGenereBoundaryLayout.setVisibility(View.INVISIBLE);
        }

        selectView.setVisibility(View.VISIBLE);

        gmsActivity.CURRENT_SELECTED_GENRE = ge;
        gmsActivity.setGenreText();
        setEditedMusicScoreFlag(true);
        gmsActivity.bpm = gmsActivity.genreBpmMap.get(gmsActivity.CURRENT_SELECTED_GENRE);
        gmsActivity.setCurrentBpm();

        previousSelectedGenereBoundaryLayout = selectView;
    }

    /**
     * Stops playback only when it was started from this grid and reverts the current button to its
     * play icon; isPlayFlag itself is left as it was.
     */
    private void setStopShowPlayButton() {
        if (isPlayFlag) {
            playBackStop();

            if (currentPlaySongImageView != null) {
                currentPlaySongImageView.setVisibility(View.VISIBLE);
            }

            if (currentRefreshSongImageView != null) {
                currentRefreshSongImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Marking every genre done makes each polling loop return on its next tick, so it no
        // longer touches this fragment's views; the download requests themselves are not cancelled
        // here.
        if (!(gmsActivity == null) && gmsActivity.genreDownloadSf2DoneMap != null) {
            for (GenreEnum key : gmsActivity.genreDownloadSf2DoneMap.keySet()) {
                gmsActivity.genreDownloadSf2DoneMap.put(key, true);
            }
        }
        super.onDestroy();
    }

    /**
     * Holder for one genre button's download widgets plus two flags, stored in
     * genreDownloadSf2ProgressViewMap so the handler and the close button can reach that genre's
     * views; isDownloadSf2Start is true while a download runs and isDownloadSf2Done is set after
     * success.
     */
    class DownloadSf2Views {
        public ConstraintLayout progressPannel;
        public TextView downloadSizeTextView;
        public TextView downloadSf2CloseImageView;
        public ImageView genrePlaySongImageView;
        public ImageView genreDownloadSf2ImageView;
        public boolean isDownloadSf2Done = false;
        public boolean isDownloadSf2Start = false;

        public DownloadSf2Views(ConstraintLayout progressPannel, TextView downloadSizeTextView,
                TextView downloadSf2CloseImageView, ImageView genrePlaySongImageView, ImageView genreDownloadSf2ImageView,
                boolean isDownloadSf2Start) {
            this.progressPannel = progressPannel;
            this.downloadSizeTextView = downloadSizeTextView;
            this.downloadSf2CloseImageView = downloadSf2CloseImageView;
            this.genrePlaySongImageView = genrePlaySongImageView;
            this.genreDownloadSf2ImageView = genreDownloadSf2ImageView;
            this.isDownloadSf2Start = isDownloadSf2Start;
        }
    }
}
