/*
 * Lets the user dress a song cover image with a title, writer and text colour, then turns that
 * cover into a shared MP4. onCreate builds and sizes the views, reads the cover image path and
 * genre from the launching Intent, and registers a receiver for the end of the export. Tapping the
 * export view first snapshots the cover into the static currentEditSongBitmap and then starts the
 * export, and the receiver opens SharePrePlaysongActivity with the output paths. The snapshot
 * swaps the edit fields for plain TextViews, and onResume swaps them back so editing can go on.
 * onStop, onDestroy and finish each stop an export that is still running.
 */
package com.fensavio.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensavio.utils.Utils;

import java.io.File;

public class ShareEditSongInfoActivity extends MainFragmentActivity {

    private TextView textViewSongTitle;
    private TextView textViewSongWriter;
    private EditText editTextSongTitle;
    private EditText editTextSongWriter;
    private ConstraintLayout songCoverLayout;


    /**
     * Both input method fields are filled from the same system service; keeping two lets each
     * hide-keyboard helper check its own field for null.
     */
    private InputMethodManager inputMethodManagerForSongTitle;
    private InputMethodManager inputMethodManagerForSongWriter;

    /**
     * Public and static, so it outlives this activity. It holds the last cover snapshot taken by
     * saveImagePathMusicscore, or null if the view could not be drawn.
     */
    public static Bitmap currentEditSongBitmap;

    /**
     * Replaced in onCreate by the "selected_genre" extra, which is null when the extra is absent.
     * The value is passed unchanged to the export call.
     */
    private String selectedGenre = "";


    /**
     * Registered in onCreate and unregistered only in finish().
     */
    private BroadcastReceiver completeExportProcessingReceiver;
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setScreenForGA(this.getApplication(), "7.CoverImage_(view)");
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        setContentView(R.layout.share_edit_songinfo_activity);
        initViews();
        topRightText.setVisibility(View.INVISIBLE);


        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.ttf");

        TextView coverSubTitle = (TextView)findViewById(R.id.subtitle);
        coverSubTitle.setTypeface(typeface);
        float subTitleTextSize = this.getTextViewSize(4.5138f);
        coverSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleTextSize);

        // The sizes below come from design-pixel values scaled to the current display. The
        // subtitle's left padding equals its own height, so the text begins one height in from the
        // left edge.
        int subTitleHeight = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.WRAP_CONTENT, getRateFromPx(ConstraintLayout.LayoutParams.WRAP_CONTENT,125));
        // ConstraintLayout.LayoutParams are set here, so the subtitle's parent must be a
        // ConstraintLayout that contains R.id.guidelineTop.
        ConstraintLayout.LayoutParams subTitleParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, subTitleHeight);
        subTitleParams.topToTop = R.id.guidelineTop;
        subTitleParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        subTitleParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        coverSubTitle.setLayoutParams(subTitleParams);
        coverSubTitle.setPadding(subTitleHeight, 0, 0, 0);

        songCoverLayout = (ConstraintLayout)findViewById(R.id.song_cover_layout);

        Intent intent = getIntent();
        // When the path is null or empty, the cover keeps the background defined in the layout
        // (see the check further down).
        String userImagePath = intent.getExtras().getString("user_image_path");
        selectedGenre = intent.getStringExtra("selected_genre");

        //save file complete receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fensavio.main.EDITMUSICSCORE");
        completeExportProcessingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the export finishes, any progress dialog is dismissed, the progress handler
                // is sent what=100, and the preview screen is opened with both output paths. A
                // null path extra is passed on as null.
                if(Utils.getCurrentLoadingProgress() != null){
                    Utils.getCurrentLoadingProgress().dismiss();
                }
                Utils.getCurrentProgressHandler().sendEmptyMessage(100);
                String outFilePath = intent.getStringExtra("outfilepath");
                String m4aFilePath = intent.getStringExtra("m4afilepath");

                Intent sharePrePlayIntent = new Intent(ShareEditSongInfoActivity.this, SharePrePlaysongActivity.class);
                sharePrePlayIntent.putExtra("outfilepath", outFilePath);
                sharePrePlayIntent.putExtra("m4afilepath", m4aFilePath);
                startActivity(sharePrePlayIntent);
            }
        };
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps cannot trigger the preview launch. Older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(completeExportProcessingReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(completeExportProcessingReceiver, intentFilter);
        }

        if (userImagePath != null && !"".equals(userImagePath)) {
            // decodeFile returns null if the file cannot be decoded, in which case the
            // BitmapDrawable has no bitmap to draw.
            Bitmap bitmap = BitmapFactory.decodeFile(userImagePath);
            Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
            songCoverLayout.setBackground(backgroundDrawable);
        }

        View imageViewExportFile = (View)findViewById(R.id.imageview_make_export_file);
        imageViewExportFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setScreenForGA(ShareEditSongInfoActivity.this.getApplication(), "7.CoverImage_Export");
                try{
                    // The snapshot has to be taken before shareContent runs, so that
                    // currentEditSongBitmap already holds this cover when the MP4 export starts.
                    saveImagePathMusicscore();
                    Utils.shareContent(ShareEditSongInfoActivity.this, ExportFileReceiver.ExportMode.MP4,  new CustomLoadingPrgressDialog(ShareEditSongInfoActivity.this, currentDeviceDisplayWidth, currentDeviceDisplayHeight), new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The handler maps messages to UI. Any positive what is a progress
                            // value, for example 45 moves the bar to 45, and -111 shows the
                            // cannot-create-file toast. Zero and other negative values are
                            // ignored.
                            if(msg.what > 0){
                                Utils.getCurrentLoadingProgress().setProgress(msg.what);
                            }else if(msg.what == -111){
                                Utils.showToast(ShareEditSongInfoActivity.this, currentDeviceDisplayHeight, ShareEditSongInfoActivity.this.getLayoutInflater(), ShareEditSongInfoActivity.this.getResources().getString(R.string.cannot_create_share_file));
                            }
                        }
                    }, selectedGenre);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        float titleTextSize = this.getTextViewSize(10.416f);
        float writerTextSize = this.getTextViewSize(6.25f);

        // The title and writer views, both TextViews and EditTexts, share one minimum and one
        // maximum width. The display and edit versions therefore wrap text at the same width.
        int maxWidth = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.MATCH_PARENT, getRateFromPx(ConstraintLayout.LayoutParams.MATCH_PARENT, 1240));
        int minWidth = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.MATCH_PARENT, getRateFromPx(ConstraintLayout.LayoutParams.MATCH_PARENT,320));

        textViewSongTitle = (TextView) findViewById(R.id.textview_song_title);
        textViewSongTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        textViewSongWriter = (TextView)findViewById(R.id.textview_song_composer);
        textViewSongWriter.setTextSize(TypedValue.COMPLEX_UNIT_PX, writerTextSize);

        textViewSongTitle.setMinWidth(minWidth);
        textViewSongTitle.setMaxWidth(maxWidth);

        textViewSongWriter.setMinWidth(minWidth);
        textViewSongWriter.setMaxWidth(maxWidth);

        editTextSongTitle = (EditText) findViewById(R.id.edittext_song_title);
        editTextSongTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        editTextSongWriter = (EditText) findViewById(R.id.edittext_song_composer);
        editTextSongWriter.setTextSize(TypedValue.COMPLEX_UNIT_PX, writerTextSize);

        editTextSongTitle.setMinWidth(minWidth);
        editTextSongTitle.setMaxWidth(maxWidth);

        editTextSongWriter.setMinWidth(minWidth);
        editTextSongWriter.setMaxWidth(maxWidth);

        //Used to hide the keyboard on the "Done" action.
        inputMethodManagerForSongTitle = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        inputMethodManagerForSongWriter = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );

        ImageView waterMark = (ImageView) findViewById(R.id.water_mark);
        int waterMarkWidth = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.MATCH_PARENT, getRateFromPx(ConstraintLayout.LayoutParams.MATCH_PARENT,320));
        int waterMarkHeight = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.WRAP_CONTENT, getRateFromPx(ConstraintLayout.LayoutParams.WRAP_CONTENT, 90));
        int waterMarkMargin = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.WRAP_CONTENT, getRateFromPx(ConstraintLayout.LayoutParams.WRAP_CONTENT,50));
        // The watermark sits in the bottom-left corner of the parent, with equal left and bottom
        // margins.
        ConstraintLayout.LayoutParams waterMarkParams = new ConstraintLayout.LayoutParams(waterMarkWidth, waterMarkHeight);
        waterMarkParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        waterMarkParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        waterMarkParams.setMargins(waterMarkMargin, 0, 0, waterMarkMargin);
        waterMark.setLayoutParams(waterMarkParams);

        LinearLayout pickColorParentPannel = (LinearLayout)findViewById(R.id.pick_color_text_pannel_parent);
        int pickColorParentPannelHeight = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.WRAP_CONTENT, getRateFromPx(ConstraintLayout.LayoutParams.WRAP_CONTENT, 160));
        // The colour panel stretches across the parent and is constrained between the cover layout
        // above and R.id.bottom_pannel below. Those ids must be siblings in the same
        // ConstraintLayout.
        ConstraintLayout.LayoutParams pickColorParentParms = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, pickColorParentPannelHeight);
        pickColorParentParms.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        pickColorParentParms.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        pickColorParentParms.bottomToTop = R.id.bottom_pannel;
        pickColorParentParms.topToBottom = R.id.song_cover_layout;
        pickColorParentPannel.setLayoutParams(pickColorParentParms);

        ConstraintLayout pickColorPannel = (ConstraintLayout) findViewById(R.id.pick_color_text_pannel);
        int pickColorPannelHeight = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.WRAP_CONTENT, getRateFromPx(ConstraintLayout.LayoutParams.WRAP_CONTENT, 90));
        // LinearLayout.LayoutParams are used here, so the inner panel's parent must be a
        // LinearLayout, which is the container sized just above.
        LinearLayout.LayoutParams pickColorPannelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pickColorPannelHeight);
        pickColorPannel.setLayoutParams(pickColorPannelParams);

        // One font is applied to all four title and writer views, so the TextViews drawn into the
        // snapshot look the same as the fields being edited.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/THEFACESHOP_INKLIPQUID.ttf");
        textViewSongTitle.setTypeface(face);
        textViewSongWriter.setTypeface(face);
        editTextSongTitle.setTypeface(face);
        editTextSongWriter.setTypeface(face);

        editTextSongTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done only hides the keyboard. Returning false leaves the default Done handling
                // of the EditText in place.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    setSongTitleTextToTextView();
                }
                return false;
            }
        });

        editTextSongTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                Utils.setScreenForGA(ShareEditSongInfoActivity.this.getApplication(), "7.CoverImage_Title");
                // At 20 or more characters a toast is shown on every further change, but this
                // listener does not shorten the text.
                if(s.length() >= 20){
                    LayoutInflater inflater = ShareEditSongInfoActivity.this.getLayoutInflater();
                    Utils.showToast(ShareEditSongInfoActivity.this, currentDeviceDisplayHeight, inflater, ShareEditSongInfoActivity.this.getResources().getString(R.string.limited_maximum_share_editing_text_size));
                }
            }
        });

        editTextSongWriter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    setSongWriterTextToTextView();
                }
                return false;
            }
        });

        editTextSongWriter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Same as the title watcher: a toast warns at 20 or more characters, and the text
                // is not limited here.
                Utils.setScreenForGA(ShareEditSongInfoActivity.this.getApplication(), "7.CoverImage_Autor");
                if(s.length() >= 20){
                    LayoutInflater inflater = ShareEditSongInfoActivity.this.getLayoutInflater();
                    Utils.showToast(ShareEditSongInfoActivity.this, currentDeviceDisplayHeight, inflater, ShareEditSongInfoActivity.this.getResources().getString(R.string.limited_maximum_share_editing_text_size));
                }
            }
        });


        songCoverLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch-down on the cover hides the keyboard for both fields. Returning false
                // does not consume the event, so other handling of the touch continues.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setSongTitleTextToTextView();
                    setSongWriterTextToTextView();
                }
                return false;
            }
        });
        setViewOnclickToPickTextColor();


        View exportFile = (View)findViewById(R.id.imageview_make_export_file);
        int exportFileWidth = getResizedByDisplayStandardValue(ConstraintLayout.LayoutParams.MATCH_PARENT, getRateFromPx(ConstraintLayout.LayoutParams.MATCH_PARENT, 232));
        // The export view is the same view the click listener was set on. It becomes a square of
        // exportFileWidth on each side, centred by RelativeLayout rules, so its parent must be a
        // RelativeLayout.
        RelativeLayout.LayoutParams exportFileParams = new RelativeLayout.LayoutParams(exportFileWidth, exportFileWidth);
        exportFileParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        exportFile.setLayoutParams(exportFileParams);
    }

    private void setViewOnclickToPickTextColor(){
        // The position of each swatch id in this array is the index passed to
        // onClickListenerForPickColor. For example, pick_color_3 is at index 2 and gets the
        // listener for colour 2.
        int [] pickColorIdList = new int[]{R.id.pick_color_1, R.id.pick_color_2, R.id.pick_color_3, R.id.pick_color_4, R.id.pick_color_5, R.id.pick_color_6, R.id.pick_color_7, R.id.pick_color_8, R.id.pick_color_9,
                R.id.pick_color_10,
        };
        int colorIndex = 0;

        for(int pickId: pickColorIdList){
            View pickColorView = (View)findViewById(pickId);
            // The post-increment hands out indexes 0 through 9, one per swatch in array order.
            pickColorView.setOnClickListener(onClickListenerForPickColor(colorIndex++));
        }
    }

    private View.OnClickListener onClickListenerForPickColor(final int colorNum){
        // The colour array must keep the same length and order as the swatch ids. Index colorNum
        // picks the colour, so pick_color_3 (colorNum 2) gives pickcolor3. A longer id list would
        // throw ArrayIndexOutOfBoundsException when clicked.
        final int [] pickColorList = new int[]{R.color.pickcolor1, R.color.pickcolor2, R.color.pickcolor3, R.color.pickcolor4, R.color.pickcolor5, R.color.pickcolor6, R.color.pickcolor7,
                R.color.pickcolor8, R.color.pickcolor9, R.color.pickcolor10
        };
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setScreenForGA(ShareEditSongInfoActivity.this.getApplication(), "7.CoverImage_Color");
                // The chosen colour goes to both the edit fields and the display TextViews, so the
                // snapshot keeps the colour the user picked.
                textViewSongTitle.setTextColor(ShareEditSongInfoActivity.this.getResources().getColor(pickColorList[colorNum]));
                textViewSongWriter.setTextColor(ShareEditSongInfoActivity.this.getResources().getColor(pickColorList[colorNum]));
                editTextSongTitle.setTextColor(ShareEditSongInfoActivity.this.getResources().getColor(pickColorList[colorNum]));
                editTextSongWriter.setTextColor(ShareEditSongInfoActivity.this.getResources().getColor(pickColorList[colorNum]));
            }
        };
    }





    /**
     * Despite its name, this method only hides the keyboard for the title field. The text is
     * copied into the TextView later, in saveImagePathMusicscore.
     */
    private void setSongTitleTextToTextView(){
        if(inputMethodManagerForSongTitle != null) {
            inputMethodManagerForSongTitle.hideSoftInputFromWindow( editTextSongTitle.getWindowToken(), 0 );
        }
    }

    private void setSongWriterTextToTextView(){
        if(inputMethodManagerForSongWriter != null) {
            inputMethodManagerForSongWriter.hideSoftInputFromWindow( editTextSongWriter.getWindowToken(), 0 );
        }
    }

    private File getMidiFileOfCurrentMusicScore(){
        // Reads the static musicScoreFragment of EditMusicScoreMainActivity, so that field must be
        // set when this runs. The MIDI file is saved at the user's edited BPM.
        File midiFile = EditMusicScoreMainActivity.musicScoreFragment.saveMidiFileToPlayScore(EditMusicScoreMainActivity.musicScoreFragment.getEditedUserBpm());

        return midiFile;
    }



    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. Odd sizes are rounded up to
     * even: a 1081x1921 view gives a 1082x1922 bitmap, and the extra row and column stay
     * transparent.
     */
    public Bitmap convertViewToBitmap(View v){
        Bitmap bitmap = null;
        try{
            Log.d("view", v.getWidth() + " "  + v.getHeight());
        	int w = v.getWidth();
            int h = v.getHeight();
            if(w % 2 != 0){
                w = w + 1;
            }

            if(h % 2 != 0){
                h = h + 1;
            }
            // Bitmap.createBitmap throws for a width or height of zero, as with a view that has
            // not been laid out yet. The catch below swallows that, and the method returns null.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v.draw(c);
        }catch(Exception e){
        }

        return bitmap;

    }

    private void saveImagePathMusicscore(){
        // Before the snapshot, the edit fields are hidden and the static TextViews are shown, so
        // the bitmap shows plain text without cursor or field styling.
        editTextSongTitle.setVisibility(View.INVISIBLE);
        editTextSongWriter.setVisibility(View.INVISIBLE);
        textViewSongTitle.setVisibility(View.VISIBLE);
        textViewSongWriter.setVisibility(View.VISIBLE);

        // The text the user typed is copied into each display TextView so it is drawn into the
        // cover bitmap.
        if(!"".equals(editTextSongTitle.getText()) && editTextSongTitle.getText() != null){
            textViewSongTitle.setText(editTextSongTitle.getText());
        }else{
            textViewSongTitle.setVisibility(View.INVISIBLE);
        }

        if(!"".equals(editTextSongWriter.getText()) && editTextSongWriter.getText() != null){
            textViewSongWriter.setText(editTextSongWriter.getText());
        }else{
            textViewSongWriter.setVisibility(View.INVISIBLE);
        }
        // The view is drawn right away, in the same click, so it reflects the visibility changes
        // above without waiting for a new layout pass.
        Bitmap bitmap = convertViewToBitmap(songCoverLayout);
        currentEditSongBitmap = bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This undoes the swap made by saveImagePathMusicscore: the static TextViews are hidden
        // and the edit fields shown again. The null checks cover the case where onCreate did not
        // reach the view lookups.
        if(textViewSongTitle != null){
            textViewSongTitle.setVisibility(View.INVISIBLE);
        }

        if(textViewSongWriter != null){
            textViewSongWriter.setVisibility(View.INVISIBLE);
        }

        if(editTextSongTitle != null){
            editTextSongTitle.setVisibility(View.VISIBLE);
        }

        if(editTextSongWriter != null){
            editTextSongWriter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels any export still in progress, so the receiver is not left to
        // open the preview screen later.
        if(ExportFileReceiver.isRunningExportingProgress){
            Utils.stopExportingFiles();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(ExportFileReceiver.isRunningExportingProgress){
            Utils.stopExportingFiles();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The receiver is released here, in finish(), rather than in onDestroy. It is released
        // before any running export is stopped.
        if(completeExportProcessingReceiver != null){
            this.unregisterReceiver(completeExportProcessingReceiver);
        }

        if(ExportFileReceiver.isRunningExportingProgress){
            Utils.stopExportingFiles();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The exit screen event is logged before the default back behaviour, which normally ends
        // in finish() above.
        Utils.setScreenForGA(ShareEditSongInfoActivity.this.getApplication(), "7.CoverImage_Exit");
        super.onBackPressed();
    }
}
