/*
 * Wraps the app's SQLite database: it creates and seeds a settings table, a per-genre instrument
 * defaults table, a saved-score table and five accompaniment tables of MIDI byte text, and offers
 * typed reads and writes over them. Settings live in a single row with id 1, which every settings
 * getter and updater addresses. Saved scores pass through getContentValuesForSaveScoreInformation
 * on the way in and getSaveScoreInfomationByCursor on the way out; these flatten and rebuild
 * melody, chords, key, time and per-bar accompaniment as text split by '_', ']', ' ', '@' and '%',
 * so the writer and reader of each format must change together. Accompaniment bytes are loaded
 * from a text asset by setBytesStringResult and then looked up by genre table, time signature,
 * instrument, chord and pattern. Tables must be created before they are seeded or queried.
 */
package com.fensavio.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensavio.accompaniment.Genre;
import com.fensavio.musicscore.element.AcompanimentInstrument;
import com.fensavio.musicscore.element.EnumAcompanimentInstrument;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.savefile.SaveScoreInfomation;
import com.fensavio.record.PitchAndDuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager {

	public static final int COUNT_OF_LINITED_MUSICSCORE_ITEM = 15;

	/**
	 * Every method asks this helper for a database on each call instead of keeping one, so no
	 * method relies on a handle from an earlier call.
	 */
	private MidiDBHelper midiDBHelper;

	public DBManager(Context context) {
		// Only the helper is set up here; the tables must already exist or be made by the create
		// methods before any query runs.
		midiDBHelper = MidiDBHelper.getInstance(context);
	}

	/**
	 * Helper to make the UserProperties Table.
	 */
	public void createTableUserProperties() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		// The statement has no IF NOT EXISTS, so execSQL throws an SQLiteException if
		// USER_PROPERTIES already exists; the same holds for every CREATE TABLE in this class.
		String createUserPropertiesTable = "CREATE TABLE USER_PROPERTIES ( id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "saved_timesignture TEXT, saved_bpm INTEGER, saved_metronome_on_off INTEGER);";
		db.execSQL(createUserPropertiesTable);
	}

	/**
	 * Inserts the default user properties row.
	 */
	public void insertInitOnceUserProperties() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// '4_4' uses the same top_bottom form that getTimesignatureString produces, e.g. 3/4
		// becomes '3_4'.
		values.put("saved_timesignture", "4_4");
		values.put("saved_bpm", 100);
		values.put("saved_metronome_on_off", 0);
		// Every call adds another row, but the getters and updaters read and write only id=1, so
		// only the first row inserted into a table that has never held rows (AUTOINCREMENT gives
		// it id 1) is ever used.
		db.insert("USER_PROPERTIES", null, values);
	}

	/**
	 * Helper to make the GenreOfInstrument Table.
	 */
	public void createTableGenreOfInstrument() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		String createGenreOfInstrumentInfoTable = "CREATE TABLE GENRE_OF_INSTRUMENT (id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "genre TEXT, bpm INTEGER, "
				+ "instrument_info TEXT, instrument_init_volume TEXT, "
				+ "instrument_init_midinum TEXT) ";
		db.execSQL(createGenreOfInstrumentInfoTable);
	}

	/**
	 * Seeds one GENRE_OF_INSTRUMENT row for each of BALLAD, RNB, ROCK and ORCHESTRA with the genre
	 * text in upper case, which getGenreInstrumentDao matches by upper-casing its argument.
	 * Calling it again adds duplicate rows, and the genre queries read only the first match.
	 */
	public void insertInitGenreInstrumentInfo() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		// One ContentValues is reused: each put replaces the earlier value of the same key, and
		// every genre below sets all five keys, so no value carries over from the genre before it.
		ContentValues values = new ContentValues();
		values.put("genre", "BALLAD");
		values.put("bpm", 80);
		values.put("instrument_info", "piano bass pad drum");
		// getGenreInstrumentInfoDAO reads element 0 as the melody volume and the rest in
		// instrument_info order, so here melody 101, piano 0.9, bass 1.0, pad 4.0 and drum 1.0.
		values.put("instrument_init_volume", "101_0.9_1.0_4.0_1.0");
		// Element 0 becomes the melody humming instrument number and the rest go to the non-drum
		// instruments in order: melody 4, piano 4, bass 34, pad 89. Because the drum takes no
		// entry, this list is one shorter than the volume list.
		values.put("instrument_init_midinum", "4_4_34_89");
		db.insert("GENRE_OF_INSTRUMENT", null, values);

		values.put("genre", "RNB");
		values.put("bpm", 90);
		values.put("instrument_info", "piano bass pad drum");
		values.put("instrument_init_volume", "101_0.9_1.0_4.0_1.2");
		values.put("instrument_init_midinum", "4_4_34_89");
		db.insert("GENRE_OF_INSTRUMENT", null, values);

		values.put("genre", "ROCK");
		values.put("bpm", 120);
		values.put("instrument_info", "guitar bass pad drum");
		values.put("instrument_init_volume", "101_0.8_2.0_4.0_2.0");
		// Same layout: melody 30, guitar 30, bass 36, pad 18, with the drum again taking no
		// number.
		values.put("instrument_init_midinum", "30_30_36_18");
		db.insert("GENRE_OF_INSTRUMENT", null, values);

		values.put("genre", "ORCHESTRA");
		values.put("bpm", 100);
		values.put("instrument_info", "stringhigh stringlow brasshigh brasslow");
		values.put("instrument_init_volume", "101_1.1_1.1_1.1_1.2");
		// With no drum, all four instruments take a number: melody 40, stringhigh 49, stringlow
		// 49, brasshigh 61, brasslow 60. That is five entries, matching the five volumes.
		values.put("instrument_init_midinum", "40_49_49_61_60");
		db.insert("GENRE_OF_INSTRUMENT", null, values);
	}

	public void createTableMusicScoreInformation() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		// Each row is one saved score. Its text columns hold the delimited forms built by
		// getContentValuesForSaveScoreInformation and parsed back by
		// getSaveScoreInfomationByCursor.
		String musicscoreInformationForUser = "CREATE TABLE MUSICSCORE_INFORMATION (id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "score_file_type_name TEXT, musicscore_title TEXT, "
				+ "whole_melody_midi_instrument_num INTEGER, whole_melody_volume INTEGER, "
				+ "each_track_instrument_info TEXT, transposed_extracted_chords TEXT, "
				+ "original_extracted_chords TEXT, key_pitch_up_num_for_transposing_chords"
				+ " INTEGER, genre TEXT, original_first_bpm INTEGER, "
				+ "edited_bpm_by_user INTEGER, musicscore_project_category INTEGER, "
				+ "kind_of_clef TEXT, keysignature TEXT, timesignature"
				+ " TEXT, pitch_and_duration_list TEXT, quarter_note_duration_time INTEGER, "
				+ "total_num_of_bar INTEGER) ";
		db.execSQL(musicscoreInformationForUser);
	}

	/**
	 * Helper to make the <b>Genres'</b> tables, which hold the accompaniment midi bytes of each genre.
	 */
	public void createTablesAccompanimentMidi() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		// The five tables share one schema, which lets the query methods take a genre string and
		// use it directly as the table name. SQLite table names ignore case, so 'Rock' and 'ROCK'
		// reach the same table.
		String createTableBallad = "CREATE TABLE BALLAD (id INTEGER PRIMARY KEY AUTOINCREMENT , timesignature TEXT, "
				+ "instrument TEXT, chord TEXT, pattern INTEGER, phase"
				+ " INTEGER, phasephasenumber INTEGER, chordbytes TEXT )";
		String createTableRnB = "CREATE TABLE RNB (id INTEGER PRIMARY KEY AUTOINCREMENT , timesignature TEXT, "
				+ "instrument TEXT, chord TEXT, pattern INTEGER, phase"
				+ " INTEGER, phasephasenumber INTEGER, chordbytes TEXT )";
		String createTableRock = "CREATE TABLE ROCK (id INTEGER PRIMARY KEY AUTOINCREMENT , timesignature TEXT, "
				+ "instrument TEXT, chord TEXT, pattern INTEGER, phase"
				+ " INTEGER, phasephasenumber INTEGER, chordbytes TEXT )";
		String createTableOrchestra = "CREATE TABLE ORCHESTRA (id INTEGER PRIMARY KEY AUTOINCREMENT , timesignature"
				+ " TEXT, instrument TEXT, chord TEXT, pattern INTEGER, "
				+ "phase INTEGER, phasephasenumber INTEGER, chordbytes TEXT )";
		String createTablePad = "CREATE TABLE PAD (id INTEGER PRIMARY KEY AUTOINCREMENT , timesignature TEXT, "
				+ "instrument TEXT, chord TEXT, pattern INTEGER, phase"
				+ " INTEGER, phasephasenumber INTEGER, chordbytes TEXT )";

		// The statements run one after another without a transaction; if one throws because its
		// table exists, the tables after it are not created.
		db.execSQL(createTableBallad);
		db.execSQL(createTableRnB);
		db.execSQL(createTableRock);
		db.execSQL(createTableOrchestra);
		db.execSQL(createTablePad);
	}

	/**
	 * Returns the text form used in the accompaniment timesignature column. Only 3/4 and 6/8 are
	 * recognised; any other signature, e.g. 2/4 or 12/8, falls back to '4_4'.
	 */
	private String getTimeSignatureForQuerying(TimeSignature timeSignature) {
		String returnTimeSignatureString = "4_4";

		if (timeSignature.getTopNumber() == 3 && timeSignature.getBottomNumber() == 4) {
			returnTimeSignatureString = "3_4";
		} else if (timeSignature.getTopNumber() == 6 && timeSignature.getBottomNumber() == 8) {
			returnTimeSignatureString = "6_8";
		}

		return returnTimeSignatureString;
	}

	/**
	 * The instrument name serves both as the table name and, lower-cased, as the instrument
	 * filter, so it works only for instruments that have a table of their own, such as PAD.
	 * Returns the chordbytes of the first matching row, or an empty string when none match.
	 */
	public String getChordBytesStringFromInstrumentTable(String timeSignatureString, String instrumentName, String chord) {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String instrumentString = instrumentName.toLowerCase();
		// Comparing LOWER(instrument) with the lower-cased name makes the instrument match ignore
		// case; timesignature and chord must match exactly.
		String selectQuery = "SELECT chordbytes FROM " + instrumentName + " WHERE timesignature = ?"
				+ " AND LOWER(instrument) = ? AND chord = ?" + ";";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(timeSignatureString), instrumentString, String.valueOf(chord) });
		String resultChordBytes = "";

		if (cursor.moveToFirst()) {
			resultChordBytes = cursor.getString(cursor.getColumnIndex("chordbytes"));
		}

		cursor.close();

		return resultChordBytes;
	}

	/**
	 * Looks up one accompaniment fragment in the genre table named by genreStr. The match is
	 * narrowed by time signature, instrument (ignoring case), chord, pattern, phase and
	 * phasephasenumber; it returns the chordbytes text, or an empty string when no row matches.
	 */
	public String getChordBytesString(String genreStr, String timeSignatureString, String instrumentName, String chord, int pattern, int phase, int phasePhaseNumber) {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String instrumentString = instrumentName.toLowerCase();
		// The three ints go into the SQL text while the strings are bound as arguments; e.g.
		// pattern 2, phase 1 and phasePhaseNumber 0 give 'pattern = 2 AND phase = 1 AND
		// phasephasenumber = 0'.
		String selectQuery = "SELECT chordbytes FROM " + genreStr + " WHERE timesignature = ?"
				+ " AND LOWER(instrument) = ? AND chord = ? AND "
				+ "pattern = " + pattern + " AND phase = " + phase + " AND phasephasenumber = "
				+ phasePhaseNumber + ";";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(timeSignatureString), instrumentString, String.valueOf(chord) });
		String resultChordBytes = "";

		// When several rows match, only the first row the cursor returns is used.
		if (cursor.moveToFirst()) {
			resultChordBytes = cursor.getString(cursor.getColumnIndex("chordbytes"));
		}

		cursor.close();

		return resultChordBytes;
	}

	/**
	 * Returns every row of the named genre table as MidiDaoTableForMidiColum objects in cursor
	 * order; an empty table gives an empty list.
	 */
	public List<MidiDaoTableForMidiColum> getListMidiDao(String genrestring, TimeSignature timeSignature, EnumAcompanimentInstrument enumAcompanimentInstrument,
														 String chord, int pattern, int phase, int phasePhaseNumber) {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String timesigString = getTimeSignatureForQuerying(timeSignature);
		String instrumentString = enumAcompanimentInstrument.toString();

		String selectQuery = "SELECT * FROM " + genrestring + ";";

		Cursor cursor = db.rawQuery(selectQuery, null);
		List<MidiDaoTableForMidiColum> MidiDaoTableForMidiColumList = new ArrayList<MidiDaoTableForMidiColum>();

		// The getCount check guards the do-while, which reads a row before it tests whether one
		// exists.
		if (cursor != null && cursor.getCount() != 0) {

			cursor.moveToFirst();

			do {
				String timsig = cursor.getString(cursor.getColumnIndex("timesignature"));
				String instrument = cursor.getString(cursor.getColumnIndex("instrument"));
				String chordss = cursor.getString(cursor.getColumnIndex("chord"));
				int patternss = cursor.getInt(cursor.getColumnIndex("pattern"));
				int phasess = cursor.getInt(cursor.getColumnIndex("phase"));
				int phasePhaseNum = cursor.getInt(cursor.getColumnIndex("phasephasenumber"));
				String midiBytesChord = cursor.getString(cursor.getColumnIndex("chordbytes"));

				MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 = new MidiDaoTableForMidiColum(genrestring, timsig, instrument, patternss, phasess, phasePhaseNum,
						midiBytesChord);

				// The constructor takes no chord, so the chord is set on the field afterwards.
				MidiDaoTableForMidiColum1.chord = chordss;

				MidiDaoTableForMidiColumList.add(MidiDaoTableForMidiColum1);

			} while (cursor.moveToNext());
		}

		cursor.close();

		return MidiDaoTableForMidiColumList;
	}

	/**
	 * Empties the five accompaniment tables but keeps them, so setBytesStringResult can refill
	 * them without the schema being rebuilt.
	 */
	public void deleteDBtables() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		db.delete("BALLAD", null, null);
		db.delete("ROCK", null, null);
		db.delete("RNB", null, null);
		db.delete("ORCHESTRA", null, null);
		db.delete("PAD", null, null);
	}

	/**
	 * Removes the five tables entirely, so createTablesAccompanimentMidi must run again before any
	 * insert or lookup on them. IF EXISTS lets this run even when some of the tables are absent.
	 */
	public void dropDBtables() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS BALLAD");
		db.execSQL("DROP TABLE IF EXISTS RNB");
		db.execSQL("DROP TABLE IF EXISTS ROCK");
		db.execSQL("DROP TABLE IF EXISTS ORCHESTRA");
		db.execSQL("DROP TABLE IF EXISTS PAD");
	}

	/**
	 * Like the other USER_PROPERTIES getters, this reads row id=1 and calls moveToFirst without
	 * checking the result. The row must therefore have been inserted by
	 * insertInitOnceUserProperties, or reading the column throws.
	 */
	public String getSavedTimesignatureFromUserProperties() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT saved_timesignture FROM USER_PROPERTIES WHERE id=1" + ";";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		String savedTimesignature = cursor.getString(0);

		cursor.close();

		return savedTimesignature;
	}

	public int getSavedBpmFromUserProperties() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT saved_bpm FROM USER_PROPERTIES WHERE id=1" + ";";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int savedBpm = cursor.getInt(0);

		cursor.close();

		return savedBpm;
	}

	public int getSavedMetronomeOnOff() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT saved_metronome_on_off FROM USER_PROPERTIES WHERE id=1" + ";";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int metronomeOnOff = cursor.getInt(0);

		cursor.close();

		return metronomeOnOff;
	}

	public int getSavedThresholdFromUserProperties() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT threshold FROM USER_PROPERTIES WHERE id=1" + ";";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int threshold = cursor.getInt(0);

		cursor.close();

		return threshold;
	}

	public int getSavedThresholdOnOff() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT threshold_on_off FROM USER_PROPERTIES WHERE id=1" + ";";
		// The cursor starts as null so the catch block can tell whether there is a cursor to close
		// before it retries.
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(query, null);
		} catch (Exception e) {
			e.printStackTrace();

			if (cursor != null) {
				cursor.close();
			}

			// the column is missing in older tables, so add it and query again
			midiDBHelper.createNewColumnToUserPropertiesTable(db);
			// If this second query also fails, its exception reaches the caller, since it is
			// outside the try.
			cursor = db.rawQuery(query, null);
		}

		cursor.moveToFirst();
		int thresholdOnOff = cursor.getInt(0);

		cursor.close();

		return thresholdOnOff;
	}

	public String getSavedMicSensitivityFromUserProperties() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT mic_sensitivity FROM USER_PROPERTIES WHERE id=1" + ";";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		String micSensitivity = cursor.getString(0);

		cursor.close();

		return micSensitivity;
	}

	public void updateUserPropertiesMicSensitivity(String micSensitivity) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mic_sensitivity", micSensitivity);

		// Writes only row id=1; if that row does not exist, nothing changes and no error is
		// raised. The other USER_PROPERTIES updaters behave the same way.
		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	public int getSavedQuantizationFromUserProperties() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String query = "SELECT quantization FROM USER_PROPERTIES WHERE id=1" + ";";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int quantizaion = cursor.getInt(0);

		cursor.close();

		return quantizaion;
	}

	public void updateUserPropertiesQuantization(int alternativeNum) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("quantization", alternativeNum);

		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	public void updateUserPropertiesTimesignature(String timesigStr) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("saved_timesignture", timesigStr);

		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	public void updateUserPropertiesBpm(int bpm) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("saved_bpm", bpm);

		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	public void updateUserPropertiesMetronomeOnOrOff(int onOff) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("saved_metronome_on_off", onOff);

		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	public void updateUserPropertiesThreshold(int threshold) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("threshold", threshold);

		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	public void updateUserPropertiesThresholdOnOrOff(int onOff) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("threshold_on_off", onOff);

		long updatedRows = db.update("USER_PROPERTIES", values, "id=" + 1, null);
	}

	/**
	 * Clears every genre's defaults; insertInitGenreInstrumentInfo must run again before
	 * getGenreInstrumentInfoDAO or getEnumAcompanimentInstrumentListOfGenre can find a row.
	 */
	public void deleteGenreOfInstrument() {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		db.delete("GENRE_OF_INSTRUMENT", null, null);
	}

	/**
	 * Returns the instrument words of the genre's first row split on single spaces, e.g. ROCK
	 * gives guitar, bass, pad, drum, or null when the genre has no row. The genre is matched
	 * exactly, so it must be upper case like the seeded rows.
	 */
	public String[] getInstrumentNameArrayFromGenre(String genre) {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM GENRE_OF_INSTRUMENT WHERE genre=?;";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(genre) });
		String[] returnInstrumentNameArray = null;

		if (cursor.moveToFirst()) {
			String[] instInfoArrays = cursor.getString(cursor.getColumnIndex("instrument_info")).split(" ");
			returnInstrumentNameArray = instInfoArrays;
		}

		return returnInstrumentNameArray;
	}

	/**
	 * Builds a genre's defaults from its GENRE_OF_INSTRUMENT row: BPM, melody volume and
	 * instrument number, the ordered instrument list, and per-instrument volume rates and MIDI
	 * numbers, all parsed from the delimited text columns.
	 */
	public GenreInstrumentInfoDAO getGenreInstrumentInfoDAO(Genre genre) {
		GenreInstrumentInfoDAO genreInstrumentInfoDAO = new GenreInstrumentInfoDAO();
		Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiInstrumentNumberMap = new HashMap<EnumAcompanimentInstrument, Integer>();
		Map<EnumAcompanimentInstrument, Float> instrumentVolumeRateMap = new HashMap<EnumAcompanimentInstrument, Float>();

		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM GENRE_OF_INSTRUMENT WHERE genre=?;";

		// genre.toString() is matched exactly against the stored genre text; unlike
		// getGenreInstrumentDao, the argument is not upper-cased.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { genre.toString() });

		if (cursor.moveToFirst()) {
			int bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
			String instrument_info = cursor.getString(cursor.getColumnIndex("instrument_info"));

			String instrument_init_volume = cursor.getString(cursor.getColumnIndex("instrument_init_volume"));
			String instrument_init_midinum = cursor.getString(cursor.getColumnIndex("instrument_init_midinum"));

			String[] instInfoArrays = instrument_info.split(" ");
			String[] instInitVolArrays = instrument_init_volume.split("_");
			String[] instInitMidiNum = instrument_init_midinum.split("_");

			// Both indexes start at 1 because element 0 of each list belongs to the melody. They
			// advance separately because the drum uses a volume entry but no MIDI number entry.
			int indexOfInstrumentNum = 1;
			int indexOfVolumeInstrument = 1;

			List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList = new ArrayList<EnumAcompanimentInstrument>();

			for (String instrumentStr : instInfoArrays) {
				// An instrument word that matches no known instrument becomes null, and that null
				// is still added to the list and used as a map key.
				EnumAcompanimentInstrument enumAcompanimentInstrument = getEnumAcompanimentInstrumentFromStringInstrument(instrumentStr);
				enumAcompanimentInstrumentList.add(enumAcompanimentInstrument);

				// the drum has no midi instrument number
				if (enumAcompanimentInstrument != EnumAcompanimentInstrument.Drum) {
					// For RNB this maps Piano to 4, Bass to 34 and Pad to 89, while Drum reaches
					// only the volume map below.
					enumAcompanimentInstrumentMidiInstrumentNumberMap.put(enumAcompanimentInstrument, Integer.parseInt(instInitMidiNum[indexOfInstrumentNum]));
					indexOfInstrumentNum++;
				}

				// For RNB this gives Piano 0.9, Bass 1.0, Pad 4.0 and Drum 1.2.
				instrumentVolumeRateMap.put(enumAcompanimentInstrument, Float.parseFloat(instInitVolArrays[indexOfVolumeInstrument]));
				indexOfVolumeInstrument++;
			}

			genreInstrumentInfoDAO.setInstrumentVolumeRateMap(instrumentVolumeRateMap);
			genreInstrumentInfoDAO.setEnumAcompanimentInstrumentMidiInstrumentNumberMap(enumAcompanimentInstrumentMidiInstrumentNumberMap);
			// Element 0 of both lists is the melody: for RNB, melody volume 101 and humming
			// instrument 4.
			genreInstrumentInfoDAO.setMelodyVolume(Integer.parseInt(instInitVolArrays[0]));
			genreInstrumentInfoDAO.setMelodyHummingInstrumentMidiNumber(Integer.parseInt(instInitMidiNum[0]));
			genreInstrumentInfoDAO.setGenreBpm(bpm);
			genreInstrumentInfoDAO.setEnumAcompanimentInstrumentList(enumAcompanimentInstrumentList);

		} else {
			// When there is no row, SHUFFLE and CLASSICAL (matched ignoring case) are seeded
			// through the helper, but this call still returns null; the caller gets the data only
			// by calling again.
			if (genre != null && "SHUFFLE".equalsIgnoreCase(genre.toString())) {
				midiDBHelper.insertShuffleInstrumentInfo(db);
			} else if (genre != null && "CLASSICAL".equalsIgnoreCase(genre.toString())) {
				midiDBHelper.insertClassicalInstrumentInfo(db);
			}

			// Null tells the caller that the genre had no row when the query ran.
			genreInstrumentInfoDAO = null;
		}

		cursor.close();

		return genreInstrumentInfoDAO;
	}

	/**
	 * The literal text 'null' is stored for absent values, and the decoders test for this same
	 * text, so the writer and the readers must agree on it.
	 */
	private String getNullIfObjectNull() {
		return "null";
	}

	/**
	 * Joins chords with a space after each one, e.g. C, G, Am gives 'C G Am '. A null array gives
	 * the 'null' marker and an empty array gives an empty string; getExtreactedChords splits the
	 * text back, and Java's split drops the trailing empty piece.
	 */
	private String getChordsContainsSpaceFromStringList(String[] chordList) {
		String resultString;
		if (chordList == null) {
			resultString = getNullIfObjectNull();
		} else {
			resultString = "";
			for (String chord : chordList) {
				resultString += chord + " ";
			}
		}

		return resultString;
	}

	/**
	 * Parses one melody entry of the form mode_pitch_duration, with the ']' already removed by the
	 * caller. Mode 0 reads pitch and duration, e.g. '0_60_480' gives pitch 60 and duration 480;
	 * any other mode gives PitchAndDuration(0, 0), and null or empty input gives null.
	 */
	private PitchAndDuration getPitchAndDurationFromString(String pitchNdu) {
		PitchAndDuration duration;

		if (pitchNdu != null && !"".equals(pitchNdu)) {
			// Only the first character is read as the mode, so modes are single digits.
			String noteModeStr = pitchNdu.substring(0, 1); // MODE , 0 is NOTE
			int noteMode = Integer.parseInt(noteModeStr);
			int pitch = 0;
			int duration1 = 0;

			if (noteMode == 0) {
				// Pitch is the text between the first and the last '_', and duration is the text
				// after the last one, so exactly two underscores are expected.
				pitch = Integer.parseInt(pitchNdu.substring(pitchNdu.indexOf("_") + 1, pitchNdu.lastIndexOf("_")));
				duration1 = Integer.parseInt(pitchNdu.substring(pitchNdu.lastIndexOf("_") + 1));
			}

			duration = new PitchAndDuration(pitch, duration1);
		} else {
			duration = null;
		}

		return duration;
	}

	/**
	 * Splits the stored melody text on ']' and keeps each non-empty entry in order; e.g.
	 * '0_60_480]0_62_240]' gives two notes. The argument must not be null, and an empty string
	 * gives an empty list.
	 */
	private List<PitchAndDuration> getPitchAndDurationListFromDB(String pitchNdurationStr) {
		List<PitchAndDuration> pitchAndDurationList = new ArrayList<PitchAndDuration>();

		String[] pitchAndDurationSplitedArrays = pitchNdurationStr.split("]");

		for (String pitchdu : pitchAndDurationSplitedArrays) {
			PitchAndDuration pitchAndDuration = getPitchAndDurationFromString(pitchdu);

			if (pitchAndDuration != null) {
				pitchAndDurationList.add(pitchAndDuration);
			}
		}

		return pitchAndDurationList;
	}

	/**
	 * Writes every note as mode 0, so this encoder never produces the non-note branch of
	 * getPitchAndDurationFromString. E.g. pitches 60 and 62 with durations 480 and 240 give
	 * '0_60_480]0_62_240]'; an empty list gives an empty string.
	 */
	public String getPitchAndDurationString(List<PitchAndDuration> pitchAndDurationList) {
		String retsultString = "";

		for (PitchAndDuration pitchAndDuration  : pitchAndDurationList) {
			retsultString += "0_" + pitchAndDuration.getPitch() +  "_" + pitchAndDuration.getDuration() + "]";
		}

		return retsultString;
	}

	public void deleteTemp(int id) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		// Deletes by id without reporting how many rows were removed;
		// deleteSaveScoreInformationFromId does the same delete and returns the count.
		db.delete("MUSICSCORE_INFORMATION", "id=" + id, null);
	}

	/**
	 * Wraps text in single quotes, or returns the 'null' marker for null input.
	 */
	private String addQutation(String inputStr) {
		if (inputStr == null) {
			return getNullIfObjectNull();
		} else {
			return "'" + inputStr + "'";
		}
	}

	private String getEachTrackInstrumentInfoString(SaveScoreInfomation saveScoreInfomation) {
		Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> enumAcompanimentInstrumentListMap = saveScoreInfomation.getAcompanimentInstrumentElementListMap();

		String returnString;

		if (enumAcompanimentInstrumentListMap == null) {
			returnString = getNullIfObjectNull();
		} else {
			Map<EnumAcompanimentInstrument, Integer> midiInstrumentMap = saveScoreInfomation.getEnumAcompanimentInstrumentMidiNumberMap();
			Map<EnumAcompanimentInstrument, Float> volumeMap = saveScoreInfomation.getEnumAcompanimentInstrumentVolumeRateMap();

			// The set and order of tracks come from the genre's GENRE_OF_INSTRUMENT row, not from
			// the map keys. A chosen genre with such a row is therefore required, and map entries
			// for instruments outside the genre are not written.
			List<EnumAcompanimentInstrument> enumAcompanimentInstrumentListOfGenre = getEnumAcompanimentInstrumentListOfGenre(saveScoreInfomation.getChoosenGenre().toString());

			returnString = "";

			for (EnumAcompanimentInstrument enumAcompanimentInstrument : enumAcompanimentInstrumentListOfGenre) {
				// Each track is written as "@INSTR_midi$vol" followed by
				// "[chord_patternNphaseNinstNvolN]%" for each bar. The "vol" slot holds the
				// bar's instrument volume. A track with no list in the map
				// throws a NullPointerException in the inner loop.
				String inputLine = "@" + enumAcompanimentInstrument.toString() + "_" + String.valueOf(midiInstrumentMap.get(enumAcompanimentInstrument)) + "$"
						+ String.valueOf(volumeMap.get(enumAcompanimentInstrument));

				List<AcompanimentInstrument> acompanimentInstrumentList = enumAcompanimentInstrumentListMap.get(enumAcompanimentInstrument);

				for (AcompanimentInstrument acompanimentInstrument : acompanimentInstrumentList) {
					// The decoder finds fields by the first occurrence of each marker. A chord
					// must therefore not contain '_', '[' or ']', and no field may contain
					// 'pattern', 'phase', 'inst' or 'vol' before its own marker.
					inputLine += "[" + acompanimentInstrument.getOriginalChord() + "_pattern" + acompanimentInstrument.getPattern() + "phase" + acompanimentInstrument.getPhase()
							+ "inst" + acompanimentInstrument.getInstrumentMidiNum() + "vol" + acompanimentInstrument.getInstrumentVolume() + "]%";
				}

				returnString += inputLine;
			}

		}

		return returnString;
	}

	/**
	 * Returns the number of rows removed: 1 when the id existed and 0 otherwise, since id is the
	 * primary key.
	 */
	public int deleteSaveScoreInformationFromId(long id) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();

		int resultDeleteint = db.delete("MUSICSCORE_INFORMATION", "id=" + id, null);
		return resultDeleteint;
	}

	/**
	 * Maps a SaveScoreInfomation to the column values shared by insert and update.
	 * score_file_type_name is left out, so an update keeps the type written at insert time.
	 */
	private ContentValues getContentValuesForSaveScoreInformation(SaveScoreInfomation saveScoreInfomation) {
		ContentValues values = new ContentValues();

		values.put("musicscore_title", saveScoreInfomation.getUserSavedFileName());
		values.put("whole_melody_midi_instrument_num", (saveScoreInfomation.getMelodyMidiNumber()));
		values.put("each_track_instrument_info", getEachTrackInstrumentInfoString(saveScoreInfomation));
		values.put("whole_melody_volume", saveScoreInfomation.getMelodyVolume());
		// Transposed and original chords are each stored as text with a space after every chord,
		// or as the 'null' marker when absent.
		values.put("transposed_extracted_chords", getChordsContainsSpaceFromStringList(saveScoreInfomation.getExtractedChords()));
		values.put("original_extracted_chords", getChordsContainsSpaceFromStringList(saveScoreInfomation.getExtractedOriginalChordsByCKey()));
		values.put("key_pitch_up_num_for_transposing_chords", saveScoreInfomation.getKeyNumOfChordsPitch());
		// A null genre is stored as SQL NULL, which getGenreFromString later maps back to null, so
		// the chord fields are then not restored.
		values.put("genre", (saveScoreInfomation.getChoosenGenre() != null) ? saveScoreInfomation.getChoosenGenre().toString() : null);
		values.put("original_first_bpm", saveScoreInfomation.getSavedHummingbpm());
		values.put("edited_bpm_by_user", saveScoreInfomation.getEditedUsersBpm());
		// Favourite state is stored as 1 or 0 in musicscore_project_category, the value that
		// getFavoriteCountOfSaveScoreInformation filters on.
		values.put("musicscore_project_category", saveScoreInfomation.isFavoriteSong() ? 1 : 0);
		// Time and key signatures are required: both formatters use their argument without a null
		// check.
		values.put("timesignature", getTimesignatureString(saveScoreInfomation.getTimeSignature()));
		values.put("keysignature", getKeysignatureString(saveScoreInfomation.getKeySignature()));
		values.put("kind_of_clef", (saveScoreInfomation.getKindOfClef() != null) ? saveScoreInfomation.getKindOfClef().toString() : null);
		// The pitch list is required as well; an empty list stores an empty string.
		values.put("pitch_and_duration_list", getPitchAndDurationString(saveScoreInfomation.getPitchAndDurationList()));
		values.put("quarter_note_duration_time", saveScoreInfomation.getQuarterNoteDurationTime());

		values.put("genre_edited_bpm", saveScoreInfomation.getGenreEditedBpmMapString());
		values.put("alternative_num", saveScoreInfomation.getAlternativeNum());

		return values;
	}

	/**
	 * The value returned is the row count from update, 1 or 0, not an id; only the title column is
	 * touched.
	 */
	public long updateMusicScoreTitle(long id, String editedTitle) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("musicscore_title", editedTitle);

		long result_id = db.update("MUSICSCORE_INFORMATION", values, "id=" + id, null);

		return result_id;
	}

	/**
	 * Rewrites every mapped column of the row except score_file_type_name and returns the number
	 * of rows changed.
	 */
	public long updateMusicScoreInformation(long id, SaveScoreInfomation saveScoreInfomation) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = getContentValuesForSaveScoreInformation(saveScoreInfomation);

		long result_id = db.update("MUSICSCORE_INFORMATION", values, "id=" + id, null);

		return result_id;
	}

	/**
	 * Adds score_file_type_name to the shared values and returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public long insertMusicscoreInformation(SaveScoreInfomation saveScoreInfomation) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		ContentValues values = getContentValuesForSaveScoreInformation(saveScoreInfomation);
		values.put("score_file_type_name", saveScoreInfomation.getScoreFileTypeName());

		long result_id = db.insert("MUSICSCORE_INFORMATION", null, values);
		return result_id;
	}

	/**
	 * Holds the three maps that getEnumAcompanimentInstrumentListMapFromDB fills together from one
	 * stored accompaniment string, each keyed by instrument.
	 */
	class AccompanimentInfo {
		public Map<EnumAcompanimentInstrument, List<AcompanimentInstrument>> enumAcompanimentInstrumentListMap = new HashMap<EnumAcompanimentInstrument, List<AcompanimentInstrument>>();
		public Map<EnumAcompanimentInstrument, Float> enumAcompanimentInstrumentVolumeRateMap =  new HashMap<EnumAcompanimentInstrument, Float>();
		public Map<EnumAcompanimentInstrument, Integer> enumAcompanimentInstrumentMidiNumberMap =  new HashMap<EnumAcompanimentInstrument, Integer>();

		public AccompanimentInfo() {}
	}
	
	/**
	 * Parses the each_track_instrument_info format written by getEachTrackInstrumentInfoString
	 * back into per-instrument MIDI numbers, volume rates and bar lists. Returns null for SQL NULL
	 * or for the 'null' marker.
	 */
	private AccompanimentInfo getEnumAcompanimentInstrumentListMapFromDB(String each_track_instrument_info) {

		AccompanimentInfo accompanimentInfo;

		// "null".equals(null) returns false, so putting the literal first avoids calling a method
		// on a null string.
		if ("null".equals(each_track_instrument_info) || each_track_instrument_info == null) {
			accompanimentInfo = null;
		} else {
			// The string starts with '@', so the first piece is empty and is skipped below; e.g.
			// '@Piano_4$0.9[...]%@Bass_34$1.0[...]%' splits into '', 'Piano_4$0.9[...]%' and
			// 'Bass_34$1.0[...]%'.
			String[] tracksInstrumentInfoList = each_track_instrument_info.split("@");

			accompanimentInfo = new AccompanimentInfo();

			for (String trackInstrumentinfoStr : tracksInstrumentInfoList) {

				if (trackInstrumentinfoStr == null || "".equals(trackInstrumentinfoStr) || "null".equals(trackInstrumentinfoStr)) {

				} else {
					// The instrument name is everything before the first '_', so an instrument's
					// text form must not contain '_'.
					String instrument = trackInstrumentinfoStr.substring(0, trackInstrumentinfoStr.indexOf("_"));

					EnumAcompanimentInstrument enumAcompanimentInstrument = getEnumAcompanimentInstrumentFromStringInstrument(instrument);
					// A MIDI number that is not an integer, such as the text 'null' written by
					// String.valueOf when the map had no entry, stays 0 because the catch is
					// empty.
					String midiInstrumentNumStr = trackInstrumentinfoStr.substring(trackInstrumentinfoStr.indexOf("_") + 1, trackInstrumentinfoStr.indexOf("$"));

					int midiInstrumentNumber = 0;

					try {
						midiInstrumentNumber = Integer.parseInt(midiInstrumentNumStr);
					} catch (NumberFormatException e) {
					}

					accompanimentInfo.enumAcompanimentInstrumentMidiNumberMap.put(enumAcompanimentInstrument, midiInstrumentNumber);

					// The volume rate is the text between '$' and the first '[', e.g. '0.9'.
					String midiInstrumentVolume = trackInstrumentinfoStr.substring(trackInstrumentinfoStr.indexOf("$") + 1, trackInstrumentinfoStr.indexOf("["));
					accompanimentInfo.enumAcompanimentInstrumentVolumeRateMap.put(enumAcompanimentInstrument, Float.parseFloat(midiInstrumentVolume));

					String subStringToChangeAccompanimentInfoStrArrays = trackInstrumentinfoStr.substring(trackInstrumentinfoStr.indexOf("["));
					// Splitting on '%' drops the empty piece after the last '%', so each element
					// is one bar.
					String[] accompanimentInfoStrArrays = subStringToChangeAccompanimentInfoStrArrays.split("%");

					List<AcompanimentInstrument> acompanimentInstrumentList = new ArrayList<AcompanimentInstrument>();

					for (String accompanimentStr : accompanimentInfoStrArrays) {
						// For '[C_pattern1phase0inst4vol100]' this yields chord 'C', pattern '1',
						// phase '0', MIDI number '4' and volume '100'. The offsets 7, 5, 4 and 3
						// are the lengths of the markers 'pattern', 'phase', 'inst' and 'vol'.
						String chord = accompanimentStr.substring(accompanimentStr.indexOf("[") + 1, accompanimentStr.indexOf("_"));
						String pattern = accompanimentStr.substring(accompanimentStr.indexOf("pattern") + 7, accompanimentStr.indexOf("phase"));
						String phase = accompanimentStr.substring(accompanimentStr.indexOf("phase") + 5, accompanimentStr.indexOf("inst"));
						String midiInstrumentNum = accompanimentStr.substring(accompanimentStr.indexOf("inst") + 4, accompanimentStr.indexOf("vol"));
						String volume = accompanimentStr.substring(accompanimentStr.indexOf("vol") + 3, accompanimentStr.indexOf("]"));

						AcompanimentInstrument acompanimentInstrument = new AcompanimentInstrument(enumAcompanimentInstrument);
						acompanimentInstrument.setOriginalChord(chord);
						acompanimentInstrument.setPattern(Integer.parseInt(pattern));
						acompanimentInstrument.setPhase(Integer.parseInt(phase));

						// A bar's MIDI number that does not parse falls back to 0, the same as the
						// track number.
						int eachMeasureMidiInstrumentNum = 0;

						try {
							eachMeasureMidiInstrumentNum = Integer.parseInt(midiInstrumentNum);
						} catch (NumberFormatException e) {
						}

						acompanimentInstrument.setInstrumentMidiNum(eachMeasureMidiInstrumentNum);
						// This reads back the value written into the "vol" slot, which holds the
						// volume, and parses it as an int.
						acompanimentInstrument.setInstrumentVolume(Integer.parseInt(volume));
						acompanimentInstrumentList.add(acompanimentInstrument);
					}

					// A later section for the same instrument replaces the earlier one in all
					// three maps.
					accompanimentInfo.enumAcompanimentInstrumentListMap.put(enumAcompanimentInstrument, acompanimentInstrumentList);
				}

			}
		}

		return accompanimentInfo;
	}

	/**
	 * Splits on single spaces: 'C G Am ' gives three chords, and the 'null' marker gives the
	 * one-element array ['null'].
	 */
	private String[] getExtreactedChords(String chords) {
		String[] extractedChords = chords.split(" ");

		return extractedChords;
	}

	/**
	 * Rebuilds a SaveScoreInfomation from the cursor's current row, which must come from a SELECT
	 * * so that every named column is present. The melody and quarter-note time go through the
	 * constructor, and everything else is set afterwards.
	 */
	private SaveScoreInfomation getSaveScoreInfomationByCursor(Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		String score_file_type_name = cursor.getString(cursor.getColumnIndex("score_file_type_name"));
		String musicscore_title = cursor.getString(cursor.getColumnIndex("musicscore_title"));
		int whole_melody_midi_instrument_num = cursor.getInt(cursor.getColumnIndex("whole_melody_midi_instrument_num"));
		int whole_melody_volume = cursor.getInt(cursor.getColumnIndex("whole_melody_volume"));
		String each_track_instrument_info = cursor.getString(cursor.getColumnIndex("each_track_instrument_info"));
		String transposed_extracted_chords = cursor.getString(cursor.getColumnIndex("transposed_extracted_chords"));
		String original_extracted_chords = cursor.getString(cursor.getColumnIndex("original_extracted_chords"));
		int key_pitch_up_num_for_transposing_chords = cursor.getInt(cursor.getColumnIndex("key_pitch_up_num_for_transposing_chords"));
		String genre = cursor.getString(cursor.getColumnIndex("genre"));
		int original_first_bpm = cursor.getInt(cursor.getColumnIndex("original_first_bpm"));
		int edited_bpm_by_user = cursor.getInt(cursor.getColumnIndex("edited_bpm_by_user"));
		int musicscore_project_category = cursor.getInt(cursor.getColumnIndex("musicscore_project_category"));
		String kind_of_clef = cursor.getString(cursor.getColumnIndex("kind_of_clef"));
		String timesignature = cursor.getString(cursor.getColumnIndex("timesignature"));
		String keysignature = cursor.getString(cursor.getColumnIndex("keysignature"));
		String pitch_and_duration_list = cursor.getString(cursor.getColumnIndex("pitch_and_duration_list"));
		int quarter_note_duration_time = cursor.getInt(cursor.getColumnIndex("quarter_note_duration_time"));
		String genre_edited_bpm = cursor.getString(cursor.getColumnIndex("genre_edited_bpm"));
		int alternativeNum = cursor.getInt(cursor.getColumnIndex("alternative_num"));

		// get info about melody
		List<PitchAndDuration> pitchAndDurationList = getPitchAndDurationListFromDB(pitch_and_duration_list);

		SaveScoreInfomation saveScoreInfomation = new SaveScoreInfomation(pitchAndDurationList, quarter_note_duration_time);

		saveScoreInfomation.setDatabaseId(id);
		saveScoreInfomation.setScoreFileTypeName(score_file_type_name);
		saveScoreInfomation.setUserSavedFileName(musicscore_title);
		saveScoreInfomation.setMelodyMidiNumber(whole_melody_midi_instrument_num);
		saveScoreInfomation.setMelodyVolume(whole_melody_volume);

		// get info about chords
		Genre enumGenre = getGenreFromString(genre);

		// Chords and transposition are set only when the stored genre text matches a known genre.
		if (enumGenre != null) {
			saveScoreInfomation.setChoosenGenre(enumGenre);
			saveScoreInfomation.setExtractedChords(getExtreactedChords(transposed_extracted_chords));
			saveScoreInfomation.setExtractedOriginalChordsByCKey(getExtreactedChords(original_extracted_chords));
			saveScoreInfomation.setKeyNumOfChordsPitch(key_pitch_up_num_for_transposing_chords);
		}

		// get info about tempo
		saveScoreInfomation.setSavedHummingbpm(original_first_bpm);
		saveScoreInfomation.setEditedUsersBpm(edited_bpm_by_user);
		// A stored 1 means favourite; any other value means not.
		saveScoreInfomation.setIsFavoriteSong(musicscore_project_category == 1 ? true : false);

		// The clef may come back null for unknown text. Time and key signatures are parsed
		// unconditionally, so those columns must hold the top_bottom and flag_value_count forms.
		saveScoreInfomation.setKindOfClef(getKindOfClefFromString(kind_of_clef));
		saveScoreInfomation.setTimeSignature(getTimeSignatureFromString(timesignature));
		saveScoreInfomation.setKeySignature(getKeysignatureFromString(keysignature));

		// get acompaniments info lists
		AccompanimentInfo accompanimentInfo = getEnumAcompanimentInstrumentListMapFromDB(each_track_instrument_info);

		// When the column held the 'null' marker, the accompaniment maps are not set on the
		// object.
		if (accompanimentInfo != null) {
			saveScoreInfomation.setAcompanimentInstrumentElementListMap(accompanimentInfo.enumAcompanimentInstrumentListMap);
			saveScoreInfomation.setEnumAcompanimentInstrumentMidiNumberMap(accompanimentInfo.enumAcompanimentInstrumentMidiNumberMap);
			saveScoreInfomation.setEnumAcompanimentInstrumentVolumeRateMap(accompanimentInfo.enumAcompanimentInstrumentVolumeRateMap);
		}

		saveScoreInfomation.setGenreEditedBpmString(genre_edited_bpm);
		saveScoreInfomation.setAlternativeNum(alternativeNum);

		return saveScoreInfomation;
	}

	/**
	 * Returns titles in cursor order, or null rather than an empty list when no score is stored.
	 */
	public List<String> getTitleListFromSaveScoreInformation() {
		List<String> titleStringList = null;

		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String selectQuery = "SELECT musicscore_title FROM MUSICSCORE_INFORMATION";

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				titleStringList = new ArrayList<String>();

				do {
					String title = cursor.getString(0);

					titleStringList.add(title);

				} while (cursor.moveToNext());

				cursor.close();
			}
		}

		return titleStringList;
	}

	/**
	 * Returns the score with this id, or null when no row matches or reading fails; a failure is
	 * only printed. The finally block closes the cursor on every path, including the early return.
	 */
	public SaveScoreInfomation getSaveScoreInfomationFromID(long id) {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = midiDBHelper.getReadableDatabase();

			String selectQuery = "SELECT * FROM MUSICSCORE_INFORMATION WHERE id=" + id + ";";

			cursor = db.rawQuery(selectQuery, null);

			SaveScoreInfomation infomation = null;

			if (cursor.moveToFirst()) {
				infomation = getSaveScoreInfomationByCursor(cursor);
			}

			return infomation;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * Counts all saved scores, favourite or not.
	 */
	public int getCountOfSaveScoreInformation() {
		
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String selectQuery = "SELECT count(*) FROM MUSICSCORE_INFORMATION;";
		Cursor cursor = db.rawQuery(selectQuery, null);

		cursor.moveToFirst();
		int icount = cursor.getInt(0);
		cursor.close();
		
		return icount;
	}
	
	public int getFavoriteCountOfSaveScoreInformation(int favoriteMode) {
		
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		// favoriteMode is compared with the stored 1/0 flag: 1 counts favourites and 0 counts the
		// rest.
		String selectQuery = "SELECT count(*) FROM MUSICSCORE_INFORMATION WHERE musicscore_project_category = " + favoriteMode + ";";
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		cursor.moveToFirst();
		int icount = cursor.getInt(0);
		cursor.close();
		
		return icount;
	}

	/**
	 * Returns all saved scores newest first, because AUTOINCREMENT ids grow with each insert. Any
	 * failure while reading is printed and then rethrown wrapped in a new Exception.
	 */
	public List<SaveScoreInfomation> getSaveScoreInfomationList() throws Exception {
		Cursor cursor = null;

		try {
			List<SaveScoreInfomation> saveScoreInfomationList = new ArrayList<SaveScoreInfomation>();

			// Select All Query
			SQLiteDatabase db = midiDBHelper.getReadableDatabase();
			String selectQuery = "SELECT * FROM MUSICSCORE_INFORMATION ORDER BY id DESC" + ";";

			cursor = db.rawQuery(selectQuery, null);

			if (cursor != null && (cursor.getCount() != 0)) {
				// looping through all rows and adding to list
				cursor.moveToFirst();

				do {
					saveScoreInfomationList.add(getSaveScoreInfomationByCursor(cursor));
				} while (cursor.moveToNext());
			}

			return saveScoreInfomationList;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			cursor.close();
		}
	}

	public GenreInstrumentDao getGenreInstrumentDao(String genreStr) {
		GenreInstrumentDao genreInstrumentDao = null;

		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		String selectQuery = "SELECT * FROM GENRE_OF_INSTRUMENT WHERE genre=?;";

		// The genre is upper-cased before matching, so 'rock' finds the seeded 'ROCK' row. Returns
		// null when no row matches.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { genreStr.toUpperCase() });

		if (cursor.moveToFirst()) {
			genreInstrumentDao = new GenreInstrumentDao();

			genreInstrumentDao.genre = cursor.getString(cursor.getColumnIndex("genre"));
			genreInstrumentDao.bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
			genreInstrumentDao.instrumentsInfo = cursor.getString(cursor.getColumnIndex("instrument_info"));
			genreInstrumentDao.instrumentsVolume = cursor.getInt(cursor.getColumnIndex("instrument_init_volume"));
			genreInstrumentDao.instrumentsMidiNum = cursor.getInt(cursor.getColumnIndex("instrument_init_midinum"));
		} else {
			cursor.close();
		}

		return genreInstrumentDao;
	}

	/**
	 * Compares the text, ignoring case, with each clef's toString; unknown or null text gives
	 * null.
	 */
	private KindOfClef getKindOfClefFromString(String kindOfClefString) {
		KindOfClef kindOfClef = null;

		if (KindOfClef.F.toString().equalsIgnoreCase(kindOfClefString)) {
			kindOfClef = KindOfClef.F;
		} else if (KindOfClef.G.toString().equalsIgnoreCase(kindOfClefString)) {
			kindOfClef = KindOfClef.G;
		} else if (KindOfClef.C.toString().equalsIgnoreCase(kindOfClefString)) {
			kindOfClef = KindOfClef.C;
		}

		return kindOfClef;
	}

	/**
	 * Parses the flag_value_count form written by getKeysignatureString. The first field is passed
	 * to the constructor as an int together with the count, and the value is set afterwards; text
	 * with fewer than three parts throws.
	 */
	private KeySignature getKeysignatureFromString(String keysignatureStr) {
		String[] keysigStrArrays = keysignatureStr.split("_");
		String sharpOrFlat = keysigStrArrays[0];
		String keysignatureValueStr = keysigStrArrays[1];
		String numberOfSharpsOrFlatsAboutKeyStr = keysigStrArrays[2];

		int sharpOrFlatIntValue = Integer.parseInt(sharpOrFlat);
		int keysignatureValue = Integer.parseInt(keysignatureValueStr);
		int numberOfSharpsOrFlatsAboutKey = Integer.parseInt(numberOfSharpsOrFlatsAboutKeyStr);

		KeySignature keySignature = new KeySignature(sharpOrFlatIntValue, numberOfSharpsOrFlatsAboutKey);
		keySignature.setKeysignatureValue(keysignatureValue);

		return keySignature;
	}

	/**
	 * Writes 0 when isKindOfSharpsOrFlatKey() is true and 1 otherwise, then the key value and the
	 * count; e.g. true, 5 and 2 give '0_5_2'.
	 */
	private String getKeysignatureString(KeySignature keysignature) {
		return (keysignature.isKindOfSharpsOrFlatKey() ? 0 : 1) + "_" + keysignature.getKeysignatureValue() + "_" + keysignature.getNumberOfSharpsOrFlatsAboutKey() + "";
	}

	/**
	 * Gives top_bottom, e.g. 6/8 as '6_8'. Unlike getTimeSignatureForQuerying, it keeps any
	 * signature unchanged.
	 */
	private String getTimesignatureString(TimeSignature timeSignature) {
		return timeSignature.getTopNumber() + "_" + timeSignature.getBottomNumber();
	}

	/**
	 * Reverses getTimesignatureString: '3_4' gives TimeSignature(3, 4).
	 */
	private TimeSignature getTimeSignatureFromString(String timesignatureString) {
		String[] timesignatureStrArryas = timesignatureString.split("_");
		String topNumStr = timesignatureStrArryas[0];
		String bottomNumStr = timesignatureStrArryas[1];

		int topNum = Integer.parseInt(topNumStr);
		int bottomNum = Integer.parseInt(bottomNumStr);

		TimeSignature timeSignatureRet = new TimeSignature(topNum, bottomNum);

		return timeSignatureRet;
	}

	/**
	 * Compares the text, ignoring case, with each Genre constant's toString, so the text written
	 * by getChoosenGenre().toString() maps back to the same constant. Unknown text or null gives
	 * null.
	 */
	private Genre getGenreFromString(String genreString) {
		Genre genre = null;

		if (Genre.Ballad.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.Ballad;
		} else if (Genre.RnB.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.RnB;
		} else if (Genre.Rock.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.Rock;
		} else if (Genre.Orchestra.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.Orchestra;
		} else if (Genre.PianoGenre.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.PianoGenre;
		} else if (Genre.Shuffle.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.Shuffle;
		} else if (Genre.NewAge.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.NewAge;
		} else if (Genre.Classical.toString().equalsIgnoreCase(genreString)) {
			genre = Genre.Classical;
		}

		return genre;
	}

	/**
	 * Compares the text, ignoring case, with each constant's toString, so words that differ from
	 * it only in case, such as the lower-case words in instrument_info, still resolve;
	 * unrecognised words give null.
	 */
	private EnumAcompanimentInstrument getEnumAcompanimentInstrumentFromStringInstrument(String instrument) {
		EnumAcompanimentInstrument enumAcompanimentInstrument = null;

		if (EnumAcompanimentInstrument.Piano.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Piano;
		} else if (EnumAcompanimentInstrument.Bass.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Bass;
		} else if (EnumAcompanimentInstrument.Guitar.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Guitar;
		} else if (EnumAcompanimentInstrument.Drum.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Drum;
		} else if (EnumAcompanimentInstrument.Pad.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Pad;
		} else if (EnumAcompanimentInstrument.StringHigh.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.StringHigh;
		} else if (EnumAcompanimentInstrument.StringLow.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.StringLow;
		} else if (EnumAcompanimentInstrument.BrassHigh.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.BrassHigh;
		} else if (EnumAcompanimentInstrument.BrassLow.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.BrassLow;
		} else if (EnumAcompanimentInstrument.Flute.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Flute;
		} else if (EnumAcompanimentInstrument.Clarinet.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Clarinet;
		} else if (EnumAcompanimentInstrument.Basson.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Basson;
		} else if (EnumAcompanimentInstrument.Harp.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.Harp;
		} else if (EnumAcompanimentInstrument.StaccString.toString().equalsIgnoreCase(instrument)) {
			enumAcompanimentInstrument = EnumAcompanimentInstrument.StaccString;
		}

		return enumAcompanimentInstrument;
	}

	/**
	 * Returns the genre's instruments in the order of its instrument_info words. The genre must
	 * have a GENRE_OF_INSTRUMENT row, because the lookup result is used without a null check.
	 */
	public List<EnumAcompanimentInstrument> getEnumAcompanimentInstrumentListOfGenre(String genreStr) {
		List<EnumAcompanimentInstrument> enumAcompanimentInstrumentList = new ArrayList<EnumAcompanimentInstrument>();

		GenreInstrumentDao genreInstrumentDao = getGenreInstrumentDao(genreStr);

		String[] genreInstruments = genreInstrumentDao.instrumentsInfo.split(" ");

		for (String instrument : genreInstruments) {
			enumAcompanimentInstrumentList.add(getEnumAcompanimentInstrumentFromStringInstrument(instrument));
		}

		return enumAcompanimentInstrumentList;
	}

	public void createInstrumentTableToSaveInstrumentInfoForMusicscore(String instrument) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();
		// Creates a table named by the instrument text, with one row per bar in its columns; a
		// second call for the same name throws, since there is no IF NOT EXISTS.
		final String CREATE_GENRE_OF_INSTRUMENT_INFO_TABLE = "CREATE TABLE " + instrument + " (barnum " + "INTEGER, instrument_midi_num"
				+ " INTEGER, midi_volume INTEGER, chord TEXT, pattern INTEGER, "
				+ "phase INTEGER, instrument_init_midinum TEXT) ";
		db.execSQL(CREATE_GENRE_OF_INSTRUMENT_INFO_TABLE);
	}

	/**
	 * Counts rows of the genre table for one time signature, instrument (ignoring case) and chord,
	 * across all patterns and phases.
	 */
	public int getCountOfChordOfInstrument(String genreStr, String instrumentName, String timeSignatureString, String chord) {

		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String genreTable = genreStr;
		String instrumentColum = instrumentName.toLowerCase();

		String query = "SELECT count(*) FROM " + genreTable + " WHERE timesignature=? AND LOWER("
				+ "instrument)=? AND chord=?; ";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(timeSignatureString), instrumentColum, String.valueOf(chord) });

		cursor.moveToFirst();
		int icount = cursor.getInt(0);
		cursor.close();

		return icount;
	}

	/**
	 * Lists every row of the genre table as a 'chord pattern instrument timesignature' line ending
	 * in a newline; an empty table gives an empty string.
	 */
	public String getAllChordOfInstrument(String genreStr) {

		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String genreTable = genreStr;

		String query = "SELECT * FROM " + genreTable + "; ";
		Cursor cursor = db.rawQuery(query, null);
		String returnChord = "";
		String timesig;
		String returninstu;
		String results = "";
		int returnPattern;

		if (cursor != null && cursor.getCount() != 0) {

			cursor.moveToFirst();

			do {
				returnChord = cursor.getString(cursor.getColumnIndex("chord"));
				returninstu = cursor.getString(cursor.getColumnIndex("instrument"));
				timesig = cursor.getString(cursor.getColumnIndex("timesignature"));
				returnPattern = cursor.getInt(cursor.getColumnIndex("pattern"));

				results += returnChord + " " + returnPattern + " " + returninstu + " " + timesig + "\n";

			} while (cursor.moveToNext());
		}

		cursor.close();

		return results;
	}

	/**
	 * Works like getCountOfChordOfInstrument but is also fixed to one pattern.
	 */
	public int getCountOfGenreAndTimesignatrueAndInstruemntAndChord(String genreString, String insturmentName, String timeSignatureString, String chord, int pattern) {

		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String genreTable = genreString;
		String instrumentColum = insturmentName.toLowerCase();

		String query = "SELECT count(*) FROM " + genreTable + " WHERE timesignature=? AND LOWER("
				+ "instrument)=? AND chord=? AND pattern="
				+ pattern + ";";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(timeSignatureString), instrumentColum, String.valueOf(chord) });

		cursor.moveToFirst();
		int icount = cursor.getInt(0);
		cursor.close();

		// A zero count is reported by printing the stack trace of an exception thrown and caught
		// right here; the method still returns 0 normally.
		if (icount < 1) {
			try {
				throw new Exception("getCountOfChordError chord:" + chord + " pattern:" + pattern + " instrumentname:" + instrumentColum + "timesignature" + timeSignatureString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return icount;
	}

	/**
	 * Returns the row count, or -1 when the query fails, for instance because the table does not
	 * exist. This lets callers tell a missing table from an empty one.
	 */
	public int getCountTable(String genreString) {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();
		Cursor cursor = null;
		int i = 0;

		try {
			cursor = db.rawQuery("SELECT count(*) FROM " + genreString, null);
			cursor.moveToFirst();
			i = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();

			if (cursor != null) {
				cursor.close();
			}

			return -1;
		}

		return i;
	}

	/**
	 * Loads accompaniment bytes from a text asset into the genre tables. Header lines set the
	 * table, time signature and instrument; byte lines are buffered; a chord line inserts the
	 * buffered rows under that chord. Drum blocks have no chord line, so their rows are inserted
	 * with chord '-' when the next header arrives.
	 */
	public void setBytesStringResult(Context context, ProgressDialog progressDialog) {
		List<MidiDaoTableForMidiColum> MidiDaoTableForMidiColumList = new ArrayList<MidiDaoTableForMidiColum>();
		InputStream is;

		try {
			is = context.getResources().getAssets().open("bytesTextoo");
			// Lines are decoded with the platform default charset, since no charset is given.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			String tableName = "";
			String timeSignatureStr = "";
			String instrumentStr = "";
			String sCurrentLine;
			String chord;

			while ((sCurrentLine = br.readLine()) != null) {
				String[] resultStrings;

				// A header line sets the table, time signature and instrument for every byte line
				// that follows it, up to the next header.
				if ((resultStrings = getTableNameTimesignatureInstrument(sCurrentLine)) != null) {

					// drum lines have no chord line, so they are stored with "-" as chord
					if ("Drum".equals(instrumentStr) && MidiDaoTableForMidiColumList.size() > 0) {

						// Drum rows left from the previous header are flushed before instrumentStr
						// is overwritten, which is why this check comes first.
						for (MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 : MidiDaoTableForMidiColumList) {
							insertAllMidiBytesAboutGenre("-", MidiDaoTableForMidiColum1);
						}

						MidiDaoTableForMidiColumList.clear();
					}

					tableName = resultStrings[0];
					timeSignatureStr = resultStrings[1];
					instrumentStr = resultStrings[2];
				} else if (sCurrentLine.contains("==")) {
					// The chord is everything after the first '==', e.g. a line ending '==Am7'
					// gives 'Am7'.
					chord = sCurrentLine.substring(sCurrentLine.indexOf("==") + 2, sCurrentLine.length());

					for (MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 : MidiDaoTableForMidiColumList) {
						insertAllMidiBytesAboutGenre(chord, MidiDaoTableForMidiColum1);
					}

					// Clearing the buffer here means each buffered row is inserted under exactly
					// one chord.
					MidiDaoTableForMidiColumList.clear();

				} else {
					int pattern = 0;

					if (sCurrentLine.contains("pattern")) {
						// The pattern ends at the first '_' anywhere on the line, or at '={' when
						// there is none. E.g. 'pattern2_phase1={...}' gives pattern 2, and
						// 'pattern3={...}' gives 3 if no '_' appears on the line.
						int endPhaseOfSubstring = sCurrentLine.indexOf("_");

						if (endPhaseOfSubstring == -1) {
							endPhaseOfSubstring = sCurrentLine.indexOf("={");
						}

						String patternStr = sCurrentLine.substring(sCurrentLine.indexOf("pattern") + 7, endPhaseOfSubstring);
						pattern = Integer.parseInt(patternStr);
					}

					int phase = 0;

					if (sCurrentLine.contains("phase")) {
						// The phase runs from after 'phase' to '={', so 'pattern2_phase1={...}'
						// gives 1; a line without 'phase' keeps 0.
						String phaseStr = sCurrentLine.substring(sCurrentLine.indexOf("phase") + 5, sCurrentLine.indexOf("={"));

						phase = Integer.parseInt(phaseStr);
					}

					// The byte text is everything between '={' and the last '}', so it may itself
					// contain braces.
					String midiBytesString = sCurrentLine.substring(sCurrentLine.indexOf("={") + 2, sCurrentLine.lastIndexOf("}"));

					// Rows loaded here always get phasephasenumber 0; the chord is supplied only
					// at insert time.
					MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 = new MidiDaoTableForMidiColum(tableName, timeSignatureStr, instrumentStr, pattern, phase, 0, midiBytesString);

					MidiDaoTableForMidiColumList.add(MidiDaoTableForMidiColum1);
					// The bar advances one step per byte line read, not per row inserted.
					progressDialog.incrementProgressBy(1);
				}
			}
		} catch (IOException e) {
			// On a read error the exception is printed and the method returns, leaving the rows
			// inserted so far in place.
			e.printStackTrace();
		}
	}

	/**
	 * Returns [table, time signature, instrument] for a header line, or null when the line lacks
	 * '&& genre='. E.g. '&& genre=ROCK*timesignature=3_4*instrument=Bass' gives ROCK, 3_4 and
	 * Bass: the table ends at the first '*', the time signature ends at the last '*', and the
	 * instrument runs to the end of the line.
	 */
	private String[] getTableNameTimesignatureInstrument(String resultStringLineFromFile) {
		String[] ss;

		int startTableIndex = resultStringLineFromFile.indexOf("&& genre=");

		if (startTableIndex == -1) {
			ss = null;
		} else {
			int endOfTableIndex = resultStringLineFromFile.indexOf("*");
			// 9 is the length of '&& genre='; likewise, 14 and 11 below are the lengths of
			// 'timesignature=' and 'instrument='.
			String tableString = resultStringLineFromFile.substring(startTableIndex + 9, endOfTableIndex);

			int startindexOfTimesignature = resultStringLineFromFile.indexOf("timesignature=");
			int endOfTimesigIndex = resultStringLineFromFile.lastIndexOf("*");
			String timesigString = resultStringLineFromFile.substring(startindexOfTimesignature + 14, endOfTimesigIndex);

			int startInstrumentIndex = resultStringLineFromFile.lastIndexOf("instrument=");
			String instrumentString = resultStringLineFromFile.substring(startInstrumentIndex + 11);

			ss = new String[] { tableString, timesigString, instrumentString };
		}

		return ss;
	}

	/**
	 * Inserts one accompaniment row into the table named in the DAO. The chord comes from the
	 * argument rather than the DAO, which is how drum rows get '-'.
	 */
	private void insertAllMidiBytesAboutGenre(String chord, MidiDaoTableForMidiColum MidiDaoTableForMidiColum1) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("timesignature", MidiDaoTableForMidiColum1.timeSig);
		values.put("instrument", MidiDaoTableForMidiColum1.instrument);
		values.put("chord", chord);
		values.put("pattern", MidiDaoTableForMidiColum1.pattern);
		values.put("phase", MidiDaoTableForMidiColum1.phase);
		values.put("phasephasenumber", MidiDaoTableForMidiColum1.phasePhaseNum);
		values.put("chordbytes", MidiDaoTableForMidiColum1.midiBytesChord);

		db.insert(MidiDaoTableForMidiColum1.tableName, null, values);
	}

	/**
	 * Adds a new MUSICSCORE_INFORMATION row that holds only genre_edited_bpm; every other column
	 * of that row stays NULL.
	 */
	public void insertGenreEditedBpm(String genreEditedBpmStr) {
		SQLiteDatabase db = midiDBHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("genre_edited_bpm", genreEditedBpmStr);

		db.insert("MUSICSCORE_INFORMATION", null, values);
	}

	/**
	 * Returns the stored genre_edited_bpm text for the id, or null when no row has that id.
	 */
	public String getGenreEditedBpm(long id) {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String selectQuery = "SELECT genre_edited_bpm FROM MUSICSCORE_INFORMATION WHERE "
				+ "id=" + id;

		String returnString = null;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			returnString = cursor.getString(cursor.getColumnIndex("genre_edited_bpm"));
		}

		cursor.close();

		return returnString;
	}

	public boolean isThresholdOnOff() {
		SQLiteDatabase db = midiDBHelper.getReadableDatabase();

		String query = "SELECT threshold_on_off FROM USER_PROPERTIES WHERE id=1" + ";";
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int threshold_on_off = cursor.getInt(0);
		cursor.close();

		// Any positive stored value counts as on; 0 and negative values count as off.
		return threshold_on_off > 0 ? true : false;
	}

	/**
	 * Holder for one GENRE_OF_INSTRUMENT row as read by getGenreInstrumentDao; instrumentsInfo
	 * keeps the space-separated instrument words that getEnumAcompanimentInstrumentListOfGenre
	 * splits.
	 */
	class GenreInstrumentDao {
		public int id;
		public String genre;
		public int bpm;
		public String instrumentsInfo;
		public int instrumentsVolume;
		public int instrumentsMidiNum;
	}

}
