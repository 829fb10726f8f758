package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J14 (score sheet PDF), J15 (audio and MIDI export, full-MIDI save) and J16 (full-MIDI history). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ExportTest {

    @BeforeClass
    public static void startDownloadServer() throws Exception {
        SettingsTest.startDownloadServer();
    }

    /** 30 bars of whole notes: 30 measures, more than the first page's 5 lines of 5 hold. */
    static String longSong() {
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < 30; i++) notes.append("0x40").append(Integer.toHexString(60 + i % 12));
        return EditorTest.ALBUM.replace(EditorTest.NOTES, notes.toString())
                .replace("\"songName\":\"Tune\"", "\"songName\":\"Tune\",\"songWriter\":\"Fay\"");
    }

    /** The song list's export button on the first song, then the menu's row at index. */
    static void exportMenu(LibraryActivity library, int index) {
        AlbumsTest.tapCover(library, 0);
        AlbumsTest.rows(library).getLayoutManager().findViewByPosition(0).findViewById(R.id.go_export).performClick();
        AlbumsTest.idle();
        LinearLayout menus = library.findViewById(R.id.menu_pannel);
        menus.getChildAt(index).performClick();
        AlbumsTest.idle();
    }

    static int watermarks(ViewGroup page) {
        int count = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ImageView
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.humon_logo) count++;
        }
        return count;
    }

    @Test
    public void scoreSheetIsAPdfOfTheSongsPagesWithAWatermark() throws Exception {
        StartAndLibraryTest.writeAsData(longSong());
        LibraryActivity library = StartAndLibraryTest.launch();
        exportMenu(library, 2);
        ScorePreviewActivity preview = SettingsTest.follow(library, ScorePreviewActivity.class);
        LinearLayout pages = (LinearLayout) ((LinearLayout) preview.findViewById(R.id.add_musicscore_vertical_view)).getChildAt(0);
        // 30 measures: 5 lines on the first page, 8 on the next
        assertEquals(2, pages.getChildCount());
        for (int i = 0; i < pages.getChildCount(); i++) {
            assertEquals(1, watermarks((FrameLayout) pages.getChildAt(i)));
        }

        preview.downloadScore(null);
        File pdf = new File(Environment.getExternalStorageDirectory(), "HumOn/score_share/Tune_Fay.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        Matcher page = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
        int count = 0;
        while (page.find()) count++;
        assertEquals(2, count);
    }
}
