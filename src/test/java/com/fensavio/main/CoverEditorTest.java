/*
 * Runs the album cover editor end to end under Robolectric's native graphics, so bitmaps are
 * actually drawn and decoded. A two-colour picture is written as the first album's cover, and the
 * library opens the editor on it. The test then applies a greyscale filter, lower saturation, a
 * horizontal flip, a text and a brush stroke, and saves. Between steps the helpers wait for
 * Picasso's loading to settle; they also write the test picture, build touch events and check
 * pixel colours. Both the stored file and the carousel image must show the flip and the greying.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

/** The library's cover action opens the cover editor; the edited picture becomes the album's cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverEditorTest {

    /** Lets Picasso's threads decode and deliver every picture asked for (however long that takes), then its fade-in end. */
    static void settle() throws InterruptedException {
        // Reads Picasso's private map of pending requests by reflection. The map is empty once
        // every requested picture has been delivered.
        java.util.Map<?, ?> pending = org.robolectric.util.ReflectionHelpers.getField(
                com.squareup.picasso.Picasso.with(RuntimeEnvironment.getApplication()), "targetToAction");
        SettingsTest.waitFor(pending::isEmpty);
        // After nothing is pending, half a second of looper time lets the fade-in finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Left half red, right half blue. */
    static void writePicture(File file, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Blue fills the whole picture first. Clipping to the left half then limits the red fill;
        // size 900 gives red on x 0 to 449.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, size / 2, size);
        canvas.drawColor(Color.RED);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the colours are stored
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, which is enough for single events dispatched
        // straight to a view.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Left quarter now shows the blue half, right quarter the red one, both greyed. */
    static void assertGreyedAndFlipped(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The samples sit at one eighth and seven eighths of the width, a sixth down, away from
        // the centred text and the bottom stroke. The flip swaps the halves, so blue must outweigh
        // red on the left. The greying bounds check that the strong channel is lowered and the
        // weak one is no longer zero.
        int left = bitmap.getPixel(w / 8, h / 6);
        int right = bitmap.getPixel(w * 7 / 8, h / 6);
        assertTrue("flipped: blue on the left " + Integer.toHexString(left), Color.blue(left) > Color.red(left));
        assertTrue("flipped: red on the right " + Integer.toHexString(right), Color.red(right) > Color.blue(right));
        assertTrue("greyed " + Integer.toHexString(left), Color.blue(left) < 128 && Color.red(left) > 0);
        assertTrue("greyed " + Integer.toHexString(right), Color.red(right) < 200 && Color.blue(right) > 0);
    }

    @Test
    public void filterAdjustFlipTextAndBrushBecomeTheAlbumsCover() throws Exception {
        StartAndLibraryTest.writeAsData(StartAndLibraryTest.TWO_ALBUMS);
        // The cover file for the first album's aid. The same file is read back after saving.
        File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album/000000/-1/-1_2000005.jpg");
        // 900 by 900, left half red, right half blue.
        writePicture(cover, 900);
        LibraryActivity library = StartAndLibraryTest.launch();
        // "edit image": the current cover (the gallery pick's bitmap is a blank one under Robolectric)
        library.findViewById(R.id.change_artwork_img).performClick();
        library.findViewById(R.id.music_with_cover_text).performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        assertEquals(EditAlbumImageActivity.class.getName(), open.getComponent().getClassName());
        // Built straight from the captured intent.
        EditAlbumImageActivity editor = Robolectric.buildActivity(EditAlbumImageActivity.class, open).setup().get();

        settle();

        // filter: Grayscale (the sixth cell)
        editor.findViewById(R.id.filter).performClick();
        settle();
        RecyclerView filters = editor.findViewById(R.id.filter_reyclerview);
        // Scrolled into place first, so a view holder exists at position 5 to be clicked.
        filters.scrollToPosition(5);
        settle();
        filters.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.image).performClick();
        settle();

        // adjust: saturation down to half, then rotation panel -> flip horizontally
        editor.findViewById(R.id.edit).performClick();
        LinearLayout middle = editor.findViewById(R.id.middle_edit_contents_pannel);
        LinearLayout top = editor.findViewById(R.id.top_edit_contents_pannel);
        // Middle child 3 opens the saturation controls. The seek bar is the second child of the
        // top panel's first group.
        middle.getChildAt(3).performClick();
        SeekBar saturation = (SeekBar) ((ViewGroup) top.getChildAt(0)).getChildAt(1);
        // setProgress reports itself as not coming from the user. The test therefore drives the
        // listener by hand with fromUser true, in the start, change and stop order of a real drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(saturation).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(saturation);
        saturation.setProgress(128);
        listener.onProgressChanged(saturation, 128, true);
        listener.onStopTrackingTouch(saturation);
        // Middle child 0 opens the rotation controls, where top child 2 flips horizontally.
        middle.getChildAt(0).performClick();
        top.getChildAt(2).performClick();
        settle();

        // a text in the middle
        editor.findViewById(R.id.text).performClick();
        // The text entry is a popup window, found as the application's latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.add_text_edit_text)).setText("Summer");
        popup.getContentView().findViewById(R.id.add_text_done).performClick();

        // a brush stroke along the bottom
        editor.findViewById(R.id.brush).performClick();
        View drawing = editor.findViewById(R.id.drawing_view);
        // The stroke runs along y = height - 10, from x 10 through the middle to width - 10.
        float y = drawing.getHeight() - 10;
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, y));
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, drawing.getWidth() / 2f, y));
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, drawing.getWidth() - 10, y));
        settle();

        editor.findViewById(R.id.edit_done).performClick();
        settle();
        assertTrue(editor.isFinishing());

        Bitmap saved;
        try (FileInputStream in = new FileInputStream(cover)) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertNotNull("the cover was stored", saved);
        assertGreyedAndFlipped(saved);
        // The stroke pixel at the bottom centre must differ in red from the same column near the
        // top, where only the greyed picture shows.
        int stroke = saved.getPixel(saved.getWidth() / 2, saved.getHeight() - 10);
        assertTrue("the brush stroke shows " + Integer.toHexString(stroke),
                Color.red(stroke) != Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 6)));

        // back in the library, the carousel shows the new cover
        library.onRestart();
        settle();
        // The carousel image must now be a bitmap that shows the edited picture.
        Drawable shown = ((android.widget.ImageView) library.findViewById(R.id.pagerImg)).getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        assertGreyedAndFlipped(((BitmapDrawable) shown).getBitmap());
    }
}
