/*
 * Robolectric tests that buildOlderDatabase fills the accompaniment and settings tables and that
 * SettingActivity writes its choices back into USER_PROPERTIES. Table contents are checked with
 * count, which queries through the MidiDBHelper instance, and settings through DBManager's
 * getters.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensavio.db.DBManager;
import com.fensavio.db.MidiDBHelper;
import com.fensavio.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The older version's screens, started by their Intents after the older first run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OlderScreensTest {

    /**
     * Returns the int in the first column of the first row, as count(*) gives, which always yields
     * exactly one row; try-with-resources closes the cursor.
     */
    private static int count(String sql, String... args) {
        SQLiteDatabase db = MidiDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The first run builds humon.db from the assets and signals the splash screen. */
    @Test
    public void accompanimentDatabaseIsBuiltFromTheAssets() throws Exception {
        // The build's boolean result is its success signal and must be true.
        assertTrue(AppStart.buildOlderDatabase());
        // rows of a block take the chord of the "==" line that closes it
        assertEquals(2, count("SELECT count(*) FROM BALLAD WHERE instrument='Piano' AND chord='Am'"));
        assertEquals(1, count("SELECT count(*) FROM BALLAD WHERE instrument='Piano' AND chord='Am' AND pattern=2 AND phase=1"));
        // drum blocks have no chord line: they are stored with "-" when the next header comes
        assertEquals(2, count("SELECT count(*) FROM RNB WHERE instrument='Drum' AND chord='-'"));
        // the genres added by the upgrade steps are there too, with their instrument rows updated
        assertTrue(count("SELECT count(*) FROM NEWAGE") > 0);
        assertEquals(1, count("SELECT count(*) FROM GENRE_OF_INSTRUMENT WHERE genre='SHUFFLE' AND instrument_init_volume=?", "105_1.66_1.55_0.79_1.66"));
        DBManager dbManager = new DBManager(RuntimeEnvironment.getApplication());
        // Defaults right after the build: quantization 8 and threshold 20.
        assertEquals(8, dbManager.getSavedQuantizationFromUserProperties());
        assertEquals(20, dbManager.getSavedThresholdFromUserProperties());
    }

    /** The older settings screen keeps the user's choices in USER_PROPERTIES. */
    @Test
    public void settingsAreSavedInUserProperties() throws Exception {
        AppStart.buildOlderDatabase();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        ((RadioButton) activity.findViewById(R.id.radiobutton_quantization_sixteenth)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.radiobutton_sensitivity_high)).setChecked(true);
        DBManager dbManager = new DBManager(activity);
        assertEquals(16, dbManager.getSavedQuantizationFromUserProperties());
        assertEquals("10.0", dbManager.getSavedMicSensitivityFromUserProperties());
        // Checking the sixteenth unchecks the eighth, so the two share one group.
        assertFalse(((RadioButton) activity.findViewById(R.id.radiobutton_quantization_eighth)).isChecked());
        // High sensitivity also changes the notice text shown for the mic setting.
        assertEquals(activity.getString(R.string.mic_sensitivity_certain_level),
                ((TextView) activity.findViewById(R.id.notice_mic_sensitivity)).getText().toString());
        // the notice row opens the notice list
        ListView list = activity.findViewById(R.id.listview_setting);
        // The notice row is row 0, and the started Intent carries that position as titlePosition.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("titlePosition", -1));
    }
}
