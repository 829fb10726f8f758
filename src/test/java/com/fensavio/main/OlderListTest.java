package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensavio.db.DBManager;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.start.AppStart;
import com.fensavio.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The older saved-score list, started by its Intent after the older first run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderListTest {

    private static long save(String title) {
        return Utils.makeMusicScoreElementFormPitchAndDurationList(RuntimeEnvironment.getApplication(), title, 100,
                new TimeSignature(4, 4), NoteAndRestDuration.QUARTER, Utils.getPitchAndDurationForLittleStart());
    }

    private static List<String> titles(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The saved rows are listed; rename, delete and open act on them. */
    @Test
    public void savedScoresAreListedRenamedDeletedAndOpened() throws Exception {
        AppStart.buildOlderDatabase();
        long first = save("Little star");
        long second = save("Second song");
        HummingListMainActivity activity = Robolectric.buildActivity(HummingListMainActivity.class, new Intent()).setup().get();
        ListView list = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.scoreListView);
        List<String> titles = titles(list);
        assertEquals(2, titles.size());
        int row = titles.indexOf("Second song");

        // rename: the edit icon opens the title field, done writes it
        list.getChildAt(row).findViewById(R.id.edit_title).performClick();
        ((EditText) list.getChildAt(row).findViewById(R.id.edittext_title)).setText("Renamed song");
        list.getChildAt(row).findViewById(R.id.edit_title_done).performClick();
        DBManager dbManager = new DBManager(activity);
        assertEquals("Renamed song", dbManager.getSaveScoreInfomationFromID(second).getUserSavedFileName());
        titles = titles(list);
        assertEquals(2, titles.size());
        row = titles.indexOf("Renamed song");

        // delete: "Delete" enters delete mode, a tap marks the row, "Done" asks, the dialog deletes
        TextView menu = activity.findViewById(R.id.logo_right_menu);
        menu.performClick();
        list.performItemClick(list.getChildAt(row), row, row);
        menu.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_delete).performClick();
        assertEquals(List.of("Little star"), titles(list));
        assertEquals(1, dbManager.getCountOfSaveScoreInformation());

        // open: a tap starts the editor with the row's id
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMusicScoreMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first, next.getLongExtra("databaseSaveScoreInfoId", -1));
    }

    /** A rejected short title leaves the field open, and a longer one then is saved; a later reload lists each song once. */
    @Test
    public void aShortTitleCanBeCorrectedAndTheListIsNotDoubled() throws Exception {
        AppStart.buildOlderDatabase();
        save("Little star");
        long second = save("Second song");
        HummingListMainActivity activity = Robolectric.buildActivity(HummingListMainActivity.class, new Intent()).setup().get();
        ListView list = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.scoreListView);
        int row = titles(list).indexOf("Second song");
        list.getChildAt(row).findViewById(R.id.edit_title).performClick();
        ((EditText) list.getChildAt(row).findViewById(R.id.edittext_title)).setText("A");
        list.getChildAt(row).findViewById(R.id.edit_title_done).performClick();
        ((EditText) list.getChildAt(row).findViewById(R.id.edittext_title)).setText("Renamed song");
        list.getChildAt(row).findViewById(R.id.edit_title_done).performClick();
        assertEquals("Renamed song", new DBManager(activity).getSaveScoreInfomationFromID(second).getUserSavedFileName());

        // the rename leaves the second page's flag set; a title edit left by Back reloads this page
        row = titles(list).indexOf("Renamed song");
        list.getChildAt(row).findViewById(R.id.edit_title).performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    /** A saved score whose row can't be drawn (no notes) does not hide the scores saved before it. */
    @Test
    public void aScoreThatCantBeDrawnLeavesTheOthersListed() throws Exception {
        AppStart.buildOlderDatabase();
        save("Little star");
        Utils.makeMusicScoreElementFormPitchAndDurationList(RuntimeEnvironment.getApplication(), "Empty", 100,
                new TimeSignature(4, 4), NoteAndRestDuration.QUARTER, new ArrayList<PitchAndDuration>());
        HummingListMainActivity activity = Robolectric.buildActivity(HummingListMainActivity.class, new Intent()).setup().get();
        ListView list = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.scoreListView);
        assertEquals(List.of("Little star"), titles(list));
    }
}
