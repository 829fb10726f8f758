/*
 * Creates, fills and upgrades the app's SQLite database through a single shared SQLiteOpenHelper.
 * getInstance builds the helper once and opens a writable database right away, which makes the
 * framework call onCreate for a new file or onUpgrade when the stored version is older. Each of
 * those callbacks only sets the static flag and starts an AsyncTask. That task creates tables,
 * inserts genre instrument settings and user defaults, and loads accompaniment MIDI rows from
 * asset text files. When it finishes, it signals SplashActivity.m_handler. The asset parsers
 * buffer parsed MIDI lines until a chord line or the next table header tells them which chord to
 * store, and then insert each buffered row through insertAllMidiBytesAboutGenre.
 */
package com.fensavio.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.fensavio.main.R;
import com.fensavio.main.SplashActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper with a fixed file name and version, so every caller shares one database
 * file and one set of create and upgrade rules.
 */
public class MidiDBHelper extends SQLiteOpenHelper{
	
	/**
	 * Set once by getInstance and never reset, so the Context passed on any later call is ignored.
	 */
	private static MidiDBHelper instance;
	/**
	 * The writable handle opened when the instance is first built; open() checks this handle.
	 */
	private static SQLiteDatabase mdb;

	/**
	 * Set to true by onCreate and onUpgrade before their background task starts, so it is already
	 * true when the framework callback returns; this class never sets it back to false.
	 */
	public static boolean isCreateOrUpgradedFromThisClass = false;
	/**
	 * Used by the inner tasks for assets, string resources, progress dialogs, DBManager and the
	 * files directory.
	 */
	private Context context;

	private static final String DATABASE_NAME = "humon.db";
	
	
	/**
	 * When this is raised, the framework calls onUpgrade with the stored version as oldVersion.
	 * executeDBUpgrade needs a case for that value: for example, a stored 15 enters at case 15 and
	 * runs only the classical step.
	 */
	private static final int DATABASE_VERSION = 16;
	
	/**
	 * Private, so the only way to get a helper is getInstance, which keeps a single open handle.
	 */
	private MidiDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	/**
	 * The first call constructs the helper and calls getWritableDatabase on the calling thread,
	 * which runs onCreate or onUpgrade synchronously. Those callbacks only start background tasks,
	 * so this method returns before the tables are filled. Later calls return the same helper.
	 */
	public static MidiDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new MidiDBHelper(context);
			mdb = instance.getWritableDatabase();
		}
		
		return instance;
	}
	
	/**
	 * Acts only when the stored handle is closed, and then passes that same handle to the onOpen
	 * hook; it does not call getWritableDatabase again.
	 */
	public void open() {
		if(!mdb.isOpen()) {
			instance.onOpen(mdb);
		} 
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        
		// Setting the flag before starting the task means callers can see that a build is in
		// progress even though the data arrives later.
		isCreateOrUpgradedFromThisClass = true;
			
			// The work runs in LoadListTask on the handle the framework supplied, and onCreate
			// returns right after execute, before any table exists.
			new LoadListTask(db).execute();
		
			
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Same flag as onCreate, set whether or not an upgrade task is actually started.
		isCreateOrUpgradedFromThisClass = true;
		// Equal or lower versions start no task, so no upgrade step runs and SplashActivity
		// receives no message from this path.
		if (newVersion > oldVersion) {
			
			// oldVersion picks the entry case of the fall-through switch, so only the steps newer
			// than the stored version run.
			new LoadTaskForUpgradeDB(db, oldVersion).execute();
		}
		
	}
	
	/**
	 * Overwrites the volume and MIDI-number strings of six genre rows in place. One ContentValues
	 * object is reused; this is safe because both keys are put again before each update. A genre
	 * with no row simply matches nothing. It runs last in a fresh build and in the version-15
	 * step, so it decides the final values, for example BALLAD ends as "77_1.37_1.25_2.01_1.8"
	 * instead of its inserted "92_0.9_1.01_1.78_1.25".
	 */
	public void updateGenreInstrumentInfo (SQLiteDatabase db) {
		
		ContentValues initValues = new ContentValues();
		
		initValues.put("instrument_init_volume", "83_1.04_1.25_1.25_1.9");
		initValues.put("instrument_init_midinum", "79_4_33_89");
		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='RNB'", null);
		
		initValues.put("instrument_init_volume", "77_1.37_1.25_2.01_1.8");
		initValues.put("instrument_init_midinum", "79_4_33_53");
		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='BALLAD'", null);
		
		initValues.put("instrument_init_volume", "70_1.05_1.25_1.91_1.57");
		initValues.put("instrument_init_midinum", "84_28_34_18");
		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='ROCK'", null);
		
		initValues.put("instrument_init_volume", "112_0.789_0.669_0.44_0.56");
		initValues.put("instrument_init_midinum", "75_48_44_68_60");
		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='ORCHESTRA'", null);
		
		initValues.put("instrument_init_volume", "105_1.66_1.55_0.79_1.66");
		initValues.put("instrument_init_midinum", "10_0_32_48");
		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='SHUFFLE'", null);
		
		// PIANOGENRE keeps a two-value string, while the band genres use four or five
		// underscore-joined values; the values are stored as TEXT.
		initValues.put("instrument_init_volume", "98_1.32");
		initValues.put("instrument_init_midinum", "0_0");
		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='PIANOGENRE'", null);
		
	}
	
	  // sub genre에 따라 이미 만들어진 화음 midi를 텍스트로부터 읽어들여서 db에 저장 
	   private void setBytesStringResultForShuffle (SQLiteDatabase db, String accompaniFileName, Context context) {

		   // Buffers rows parsed from MIDI lines until their chord is known. The parsing is the
		   // same as in setBytesStringResult, and only the SHUFFLE load calls this version.
		   List<MidiDaoTableForMidiColum> MidiDaoTableForMidiColumList = new ArrayList<MidiDaoTableForMidiColum>();

		   // An IOException from opening or reading the asset is printed and ends the load. Rows
		   // already inserted stay, and rows still in the buffer are discarded.
		   try {
				AssetManager am = context.getResources().getAssets();
				
				InputStream is = am.open(accompaniFileName);

				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String sCurrentLine;

				String [] resultStrings;
				// These start empty, so a MIDI line that comes before any header would be stored
				// with an empty table name.
				String tableName="", timeSignatureStr = "", instrumentStr = "";
				
				int pattern ;
				int phase;

				// Each line is one of three kinds: a header containing "&& genre=", a chord line
				// containing "==", or a MIDI line of the form "...={bytes}".
				while ((sCurrentLine = br.readLine()) != null) {
					
					resultStrings = getTableNameTimesignatureInstrument (sCurrentLine);
					
					if (resultStrings != null) { // When a line containing table info comes.
						
						// Drum sections are not followed by chord lines. When the next header
						// arrives, the buffered Drum rows are inserted with chord "-". This flush
						// happens only when a header arrives, not when the file ends.
						if ("Drum".equals(instrumentStr) && MidiDaoTableForMidiColumList.size() >0){
							for(MidiDaoTableForMidiColum midiDaoTableForMidiColum : MidiDaoTableForMidiColumList){
								insertAllMidiBytesAboutGenre(db, "-", midiDaoTableForMidiColum);
							}
							MidiDaoTableForMidiColumList.clear();
						}
						
						tableName = resultStrings [0]; // Extract the table name from the returned value by function getTableNameTimesignatureInstrument 
						timeSignatureStr = resultStrings [1];
						instrumentStr = resultStrings [2];
						// Header lines carry no MIDI data, so the loop moves to the next line
						// after storing the three values.
						continue; 
					} else {
						
						// A chord line labels every MIDI line buffered since the last flush. For
						// example, "==Am" stores the pending rows with chord "Am" and then empties
						// the buffer.
						if (sCurrentLine.contains("==")) { // When a line containing a chord info comes. 
							String chord = sCurrentLine.substring(sCurrentLine.indexOf("==")+2 , sCurrentLine.length());
							for(MidiDaoTableForMidiColum midiDaoTableForMidiColum : MidiDaoTableForMidiColumList){
								insertAllMidiBytesAboutGenre (db, chord, midiDaoTableForMidiColum);
							}
							MidiDaoTableForMidiColumList.clear();
						} else { // When a line for midi bytes comes.
							
							// The pattern number runs from just after "pattern" to the first "_"
							// in the line, or to "={" when there is no underscore. For
							// "pattern3_phase2={0x00}" this gives substring(7, 8) = "3". An
							// underscore earlier in the line would break this cut.
							pattern = 0;
							if (sCurrentLine.contains("pattern")) {
								int endPhaseOfSubstring = sCurrentLine.indexOf("_");
								if(endPhaseOfSubstring == -1){
									endPhaseOfSubstring = sCurrentLine.indexOf("={");
								}
								String patternStr = sCurrentLine.substring(sCurrentLine.indexOf("pattern") + 7, endPhaseOfSubstring);
								pattern = Integer.parseInt(patternStr);
							}
							
							// Without "phase" the value stays 0. With "phase2={", the text between
							// "phase" and "={" is "2".
							phase = 0;
							if (sCurrentLine.contains("phase")) {
								String phaseStr = sCurrentLine.substring(sCurrentLine.indexOf("phase") + 5, sCurrentLine.indexOf("={"));
								phase = Integer.parseInt(phaseStr);
							} 

							// The bytes are taken between "={" and the last "}" and stored as
							// text, unparsed; "pattern3_phase2={0x00}" yields "0x00".
							String midiBytesString = sCurrentLine.substring(sCurrentLine.indexOf("={")+2 , sCurrentLine.lastIndexOf("}"));
							
							// The phase-phase number is always 0 for rows parsed here; only some
							// upgrade rows match on it explicitly.
							MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 = 
									new MidiDaoTableForMidiColum (tableName , timeSignatureStr , instrumentStr , pattern , phase , 0 , midiBytesString);
							
							MidiDaoTableForMidiColumList.add(MidiDaoTableForMidiColum1);
							
						}
					}
				}
		   } catch (IOException e) {
			   e.printStackTrace();
		   }
		   
		   
	   }// setBytesStringResultForShuffle()
	
	
	  // sub genre에 따라 이미 만들어진 화음 midi를 텍스트로부터 읽어들여서 db에 저장 
	   private void setBytesStringResult (SQLiteDatabase db, String accompaniFileName, Context context) {

		   // Same line grammar and buffering as the shuffle loader, with no progress reporting;
		   // the NEWAGE load uses it.
		   List<MidiDaoTableForMidiColum> MidiDaoTableForMidiColumList = new ArrayList<MidiDaoTableForMidiColum>();

		   try {
				AssetManager am = context.getResources().getAssets();
				
				InputStream is = am.open(accompaniFileName);

				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String sCurrentLine;

				String [] resultStrings;
				String tableName="", timeSignatureStr = "", instrumentStr = "";
				
				int pattern ;
				int phase;

				while ((sCurrentLine = br.readLine()) != null) {
					
					resultStrings = getTableNameTimesignatureInstrument (sCurrentLine);
					
					if (resultStrings != null) { // When a line containing table info comes.
						
						// Buffered Drum rows get chord "-" when the next header arrives.
						if ("Drum".equals(instrumentStr) && MidiDaoTableForMidiColumList.size() >0){
							for(MidiDaoTableForMidiColum midiDaoTableForMidiColum : MidiDaoTableForMidiColumList){
								insertAllMidiBytesAboutGenre(db, "-", midiDaoTableForMidiColum);
							}
							MidiDaoTableForMidiColumList.clear();
						}
						
						tableName = resultStrings [0]; // Extract the table name from the returned value by function getTableNameTimesignatureInstrument 
						timeSignatureStr = resultStrings [1];
						instrumentStr = resultStrings [2];
						continue; 
					} else {
						
						// Everything after "==" becomes the chord of all rows buffered since the
						// last flush.
						if (sCurrentLine.contains("==")) { // When a line containing a chord info comes. 
							String chord = sCurrentLine.substring(sCurrentLine.indexOf("==")+2 , sCurrentLine.length());
							for(MidiDaoTableForMidiColum midiDaoTableForMidiColum : MidiDaoTableForMidiColumList){
								insertAllMidiBytesAboutGenre (db, chord, midiDaoTableForMidiColum);
							}
							MidiDaoTableForMidiColumList.clear();
						} else { // When a line for midi bytes comes.
							
							// Pattern and phase default to 0 when their keywords are absent from
							// the line.
							pattern = 0;
							if (sCurrentLine.contains("pattern")) {
								int endPhaseOfSubstring = sCurrentLine.indexOf("_");
								if(endPhaseOfSubstring == -1){
									endPhaseOfSubstring = sCurrentLine.indexOf("={");
								}
								String patternStr = sCurrentLine.substring(sCurrentLine.indexOf("pattern") + 7, endPhaseOfSubstring);
								pattern = Integer.parseInt(patternStr);
							}
							
							phase = 0;
							if (sCurrentLine.contains("phase")) {
								String phaseStr = sCurrentLine.substring(sCurrentLine.indexOf("phase") + 5, sCurrentLine.indexOf("={"));
								phase = Integer.parseInt(phaseStr);
							} 

							String midiBytesString = sCurrentLine.substring(sCurrentLine.indexOf("={")+2 , sCurrentLine.lastIndexOf("}"));
							
							MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 = 
									new MidiDaoTableForMidiColum (tableName , timeSignatureStr , instrumentStr , pattern , phase , 0 , midiBytesString);
							
							MidiDaoTableForMidiColumList.add(MidiDaoTableForMidiColum1);
							
						}
					}
				}
		   } catch (IOException e) {
			   // Only I/O failures are caught here. Rows still buffered when the failure happens
			   // are never inserted.
			   e.printStackTrace();
		   }
		   
		   
	   }// setBytesStringResult()
	   
	   /**
	    * Same parser as the overload above, plus one progress step for each MIDI line parsed.
	    * Header and chord lines do not move the bar, and neither do the inserts.
	    */
	   private void setBytesStringResult (SQLiteDatabase db, String accompaniFileName, Context context, ProgressDialog progressDialog) {

		   List<MidiDaoTableForMidiColum> MidiDaoTableForMidiColumList = new ArrayList<MidiDaoTableForMidiColum>();

		   try {
				AssetManager am = context.getResources().getAssets();
				
				InputStream is = am.open(accompaniFileName);

				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String sCurrentLine;

				String [] resultStrings;
				String tableName="", timeSignatureStr = "", instrumentStr = "";
				
				int pattern ;
				int phase;

				while ((sCurrentLine = br.readLine()) != null) {
					
					resultStrings = getTableNameTimesignatureInstrument (sCurrentLine);
					
					if (resultStrings != null) { // When a line containing table info comes.
						
						if ("Drum".equals(instrumentStr) && MidiDaoTableForMidiColumList.size() >0){
							for(MidiDaoTableForMidiColum midiDaoTableForMidiColum : MidiDaoTableForMidiColumList){
								insertAllMidiBytesAboutGenre(db, "-", midiDaoTableForMidiColum);
							}
							MidiDaoTableForMidiColumList.clear();
						}
						
						tableName = resultStrings [0]; // Extract the table name from the returned value by function getTableNameTimesignatureInstrument 
						timeSignatureStr = resultStrings [1];
						instrumentStr = resultStrings [2];
						continue; 
					} else {
						
						if (sCurrentLine.contains("==")) { // When a line containing a chord info comes. 
							String chord = sCurrentLine.substring(sCurrentLine.indexOf("==")+2 , sCurrentLine.length());
							for(MidiDaoTableForMidiColum midiDaoTableForMidiColum : MidiDaoTableForMidiColumList){
								insertAllMidiBytesAboutGenre (db, chord, midiDaoTableForMidiColum);
							}
							MidiDaoTableForMidiColumList.clear();
						} else { // When a line for midi bytes comes.
							
							pattern = 0;
							if (sCurrentLine.contains("pattern")) {
								int endPhaseOfSubstring = sCurrentLine.indexOf("_");
								if(endPhaseOfSubstring == -1){
									endPhaseOfSubstring = sCurrentLine.indexOf("={");
								}
								String patternStr = sCurrentLine.substring(sCurrentLine.indexOf("pattern") + 7, endPhaseOfSubstring);
								pattern = Integer.parseInt(patternStr);
							}
							
							phase = 0;
							if (sCurrentLine.contains("phase")) {
								String phaseStr = sCurrentLine.substring(sCurrentLine.indexOf("phase") + 5, sCurrentLine.indexOf("={"));
								phase = Integer.parseInt(phaseStr);
							} 

							String midiBytesString = sCurrentLine.substring(sCurrentLine.indexOf("={")+2 , sCurrentLine.lastIndexOf("}"));
							
							MidiDaoTableForMidiColum MidiDaoTableForMidiColum1 = 
									new MidiDaoTableForMidiColum (tableName , timeSignatureStr , instrumentStr , pattern , phase , 0 , midiBytesString);
							
							MidiDaoTableForMidiColumList.add(MidiDaoTableForMidiColum1);
							
							// Counting happens at parse time, so the bar reaches its maximum only
							// if the dialog's max matches the number of MIDI lines in the asset.
							progressDialog.incrementProgressBy(1);
						}
					}
				}
		   } catch (IOException e) {
			   e.printStackTrace();
		   }
		   
		   
	   }// setBytesStringResult()


	   /**
	    * Returns null for any line without "&& genre=". For "&&
	    * genre=BALLAD*timesignature=4_4*instrument=Piano" it returns {"BALLAD", "4_4", "Piano"}.
	    * The table name runs to the first "*", the time signature runs to the last "*", and the
	    * instrument is everything after the last "instrument=". The parts must come in that order,
	    * with exactly two asterisks.
	    */
	   private String[] getTableNameTimesignatureInstrument (String resultStringLineFromFile) {
			int startTableIndex = resultStringLineFromFile.indexOf("&& genre=");

			String tableString = "", timesigString = "", instrumentString = "" ;
			String[] ss = null ;

			if(startTableIndex == -1) {
				ss = null ;
			} else {
				int endOfTableIndex = resultStringLineFromFile.indexOf("*");
				// The offset 9 is the length of "&& genre=", so the cut starts right after the
				// "=".
				tableString = resultStringLineFromFile.substring(startTableIndex +9 , endOfTableIndex);

				int startindexOfTimesignature = resultStringLineFromFile.indexOf("timesignature=");
				int endOfTimesigIndex = resultStringLineFromFile.lastIndexOf("*");
				// The offset 14 is the length of "timesignature=", and the cut ends at the last
				// "*", so a third asterisk would become part of this value.
				timesigString = resultStringLineFromFile.substring(startindexOfTimesignature +14, endOfTimesigIndex);
				
				int startInstrumentIndex = resultStringLineFromFile.lastIndexOf("instrument=");
				// The offset 11 is the length of "instrument=", and the value runs to the end of
				// the line, including any trailing spaces.
				instrumentString = resultStringLineFromFile.substring(startInstrumentIndex +11);

				ss = new String [3];
				ss[0] = tableString ;
				ss[1] = timesigString ;
				ss[2] = instrumentString ;
			}
			
			return ss ;
		}



		/**
		 * The target table comes from the row's own table name, so one asset can fill several
		 * genre tables. The chord is passed separately because it becomes known only after the
		 * MIDI lines are read.
		 */
		private void insertAllMidiBytesAboutGenre (SQLiteDatabase db, String chord , MidiDaoTableForMidiColum  MidiDaoTableForMidiColum1) {
			
			ContentValues cValuesForMidi = new ContentValues();
			
			// These keys must match the column names shared by every accompaniment CREATE TABLE in
			// this class.
			cValuesForMidi.put("timesignature", MidiDaoTableForMidiColum1.timeSig);
			cValuesForMidi.put("instrument", MidiDaoTableForMidiColum1.instrument);
			cValuesForMidi.put("chord", chord);
			cValuesForMidi.put("pattern", MidiDaoTableForMidiColum1.pattern);
			cValuesForMidi.put("phase", MidiDaoTableForMidiColum1.phase);
			cValuesForMidi.put("phasephasenumber", MidiDaoTableForMidiColum1.phasePhaseNum);
			cValuesForMidi.put("chordbytes", MidiDaoTableForMidiColum1.midiBytesChord );

			db.insert(MidiDaoTableForMidiColum1.tableName, null, cValuesForMidi);

		}


		// recreates the PIANOGENRE table and loads its data
	   private void dbUpgradVersion3AddPianoGenre (SQLiteDatabase db, ProgressDialog progressDialog) {

		   // Dropping first lets this step run both in a fresh build and in an upgrade without a
		   // "table already exists" error.
		   db.execSQL("DROP TABLE IF EXISTS PIANOGENRE");
		   
		   createTableAccompanimentPianoGenre(db);
		   // Only the MIDI table is dropped. A new GENRE_OF_INSTRUMENT row for PIANOGENRE is
		   // inserted every time this runs, with no check for an existing one.
		   insertPianoGenreInstrumentInfo(db);
		   // Uses the progress overload; the caller sets the bar's max and progress beforehand.
		   setBytesStringResult(db, "bytesTextoo2", context, progressDialog);

	   } // dbUpgradVersion3AddPianoGenre()
	   
	   // recreates the SHUFFLE table and loads its data
	   private void dbUpgradVersion8AddShuffle (SQLiteDatabase db) {
		   // The drop also removes any Pad row that the version-10 step added earlier, so that
		   // step must run after this one.
		   db.execSQL("DROP TABLE IF EXISTS SHUFFLE");
		   createTableAccompanimentShuffle(db);
		   insertShuffleInstrumentInfo(db);
		   // SHUFFLE is the only table loaded through the separate shuffle parser.
		   setBytesStringResultForShuffle(db, "bytesTextoo3", context);
	   } // dbUpgradVersion8AddShuffle()
	   
	   // recreates the NEWAGE table and loads its data
	   private void dbUpgradVersion12AddNewAge (SQLiteDatabase db) {
		   // As with the other genre steps, this makes the NEWAGE load repeatable.
		   db.execSQL("DROP TABLE IF EXISTS NEWAGE");
		   createTableAccompanimentNewAge(db);
		   insertNewAgeInstrumentInfo(db);
		   // The NEWAGE asset is loaded without progress, so the dialog does not advance during
		   // this step.
		   setBytesStringResult(db, "bytesTextoo4", context);
	   } // dbUpgradVersion12AddNewAge()
	   
	// adds the classical genre instrument info
	   private void dbUpgradVersion16AddClassical (SQLiteDatabase db) {
		   // Adds only the GENRE_OF_INSTRUMENT row; no classical MIDI table is created or filled
		   // here.
		   insertClassicalInstrumentInfo(db);
	   } // dbUpgradVersion16AddClassical
	   
	   /**
	    * Uses the column layout shared with the other accompaniment tables, which
	    * insertAllMidiBytesAboutGenre depends on.
	    */
	   private void createTableAccompanimentPianoGenre (SQLiteDatabase db) {
			
			String createTablePianoGenre = 
					"CREATE TABLE PIANOGENRE (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"timesignature TEXT, instrument TEXT, " +
					"chord TEXT, pattern INTEGER, phase INTEGER, " +
					"phasephasenumber INTEGER, chordbytes TEXT )";
		
			db.execSQL(createTablePianoGenre);
			
		} // createTableAccompanimentPianoGenre
	   
	   /**
	    * Creates NEWAGE with the same column layout as the other accompaniment tables.
	    */
	   private void createTableAccompanimentNewAge (SQLiteDatabase db) {
			
			String createTablePianoGenre = 
					"CREATE TABLE NEWAGE (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"timesignature TEXT, instrument TEXT, " +
					"chord TEXT, pattern INTEGER, phase INTEGER, " +
					"phasephasenumber INTEGER, chordbytes TEXT )";
		
			db.execSQL(createTablePianoGenre);
			
		} // createTableAccompanimentNewAge
	   
	   /**
	    * Creates SHUFFLE with the same column layout as the other accompaniment tables.
	    */
	   private void createTableAccompanimentShuffle (SQLiteDatabase db) {
			
			String createTableShuffle = 
					"CREATE TABLE SHUFFLE (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"timesignature TEXT, instrument TEXT, " +
					"chord TEXT, pattern INTEGER, phase INTEGER, " +
					"phasephasenumber INTEGER, chordbytes TEXT )";
		
			db.execSQL(createTableShuffle);
			
		} // createTableAccompanimentShuffle 
	   
	   /**
	    * Adds a piano-only genre row at 100 bpm with a two-value volume string.
	    */
	   private void insertNewAgeInstrumentInfo (SQLiteDatabase db) {
			ContentValues initValues = new ContentValues();
			
			initValues.put("genre", "NEWAGE");
			initValues.put("bpm", 100);
			initValues.put("instrument_info", "piano");
			initValues.put("instrument_init_volume", "91_1.31");
			initValues.put("instrument_init_midinum", "0_0");
			
			
			db.insert("GENRE_OF_INSTRUMENT", null, initValues );
			
		   
	   } // insertNewAgeInstrumentInfo
	   
	   /**
	    * Adds a piano-only genre row at 100 bpm; updateGenreInstrumentInfo later replaces its
	    * volume with "98_1.32".
	    */
	   private void insertPianoGenreInstrumentInfo (SQLiteDatabase db) {
			ContentValues initValues = new ContentValues();
			
			initValues.put("genre", "PIANOGENRE");
			initValues.put("bpm", 100);
			initValues.put("instrument_info", "piano");
			initValues.put("instrument_init_volume", "78_1.1");
			initValues.put("instrument_init_midinum", "0_0");
			
			
			db.insert("GENRE_OF_INSTRUMENT", null, initValues );
			
		   
	   } // insertPianoGenreInstrumentInfo
	   
	   
	   /**
	    * The volume set here is overwritten first by updateShuffleInstrumentInfo (version 10) and
	    * then by updateGenreInstrumentInfo, whichever runs later.
	    */
	   public void insertShuffleInstrumentInfo ( SQLiteDatabase db) {
			ContentValues initValues = new ContentValues();
			
			initValues.put("genre", "SHUFFLE");
			initValues.put("bpm", 144);
			initValues.put("instrument_info", "piano bass pad drum");
			initValues.put("instrument_init_volume", "84_1.11_2.01_0.66_1.77");
			initValues.put("instrument_init_midinum", "10_0_32_48");
			
			db.insert("GENRE_OF_INSTRUMENT", null, initValues );
			
		   
	   } // insertShuffleInstrumentInfo

/**
 * Inserted without checking for an existing CLASSICAL row, so each run of the version-16 step adds
 * a new row.
 */
public void insertClassicalInstrumentInfo ( SQLiteDatabase db) {
	ContentValues initValues = new ContentValues();
	
	initValues.put("genre", "CLASSICAL");
	initValues.put("bpm", 90);
	initValues.put("instrument_info", "flute clarinet basson harp staccstring");
	initValues.put("instrument_init_volume", "84_0.89_0.88_0.9_1.43_1.35");
	initValues.put("instrument_init_midinum", "48_73_71_70_46_50");
	
	db.insert("GENRE_OF_INSTRUMENT", null, initValues );
	

} // insertClassicalInstrumentInfo

   

	  /**
	   * Changes only the volume of SHUFFLE. When an upgrade starts at 10 or earlier, the chain
	   * later reaches case 15, where updateGenreInstrumentInfo replaces "107_0.9_1.4_0.4_1.6" with
	   * "105_1.66_1.55_0.79_1.66".
	   */
	  private void updateShuffleInstrumentInfo (SQLiteDatabase db) {
		  
		ContentValues initValues = new ContentValues();

		initValues.put("instrument_init_volume", "107_0.9_1.4_0.4_1.6");

		db.update("GENRE_OF_INSTRUMENT", initValues, "genre='SHUFFLE'", null);
	}

	// builds every table and loads its initial data on first creation
	   private class LoadListTask extends AsyncTask<Void, Void, Void> {
		   
		   /**
		    * Built at field initialisation, when onCreate constructs the task, using the helper's
		    * context.
		    */
		   ProgressDialog progressDialog = new ProgressDialog (context);
		   private SQLiteDatabase db;
		   
		   public LoadListTask (SQLiteDatabase db) {
			   this.db = db;
		   }
		   @Override
		   protected void onPreExecute() {
			   // The first bar is sized for the initial asset load, which adds one step per MIDI
			   // line; doInBackground later resets it to 200 for the PIANOGENRE load.
			   progressDialog.setMax(773);
			   progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			   progressDialog.setMessage(context.getString(R.string.load_db_data));
			   progressDialog.show();
		   }
		   
		   /**
		    * The order matters: each table is created before it is counted or filled, and
		    * GENRE_OF_INSTRUMENT must exist before the genre steps insert into it. The version
		    * steps 3, 8, 12 and 16 then run in order, so a fresh database ends with the same genre
		    * tables as an upgraded one.
		    */
		   @Override
		   protected Void doInBackground(Void... params) {
				
				   // user properties table with its initial row
				   createTableUserProperties();
				   // The table was just created, so the count is 0 on a fresh database and the
				   // defaults row is inserted; that row gets id 1, which the upgrade helpers
				   // update.
				   if (getCountOfUserProperties() <= 0)insertInitOnceUserProperties();

				   // saved music score information table
				   createTableMusicScoreInformation();

				   // genre instrument info table and its initial data
				   createTableGenreOfInstrument();

				   // Inserts the four base genres only when the table is empty.
				   if (getCountOfGenreOfInstrument() <= 0)insertInitGenreInstrumentInfo();

				   // accompaniment midi tables and their data
				   createTablesAccompanimentMidi();
				   // The asset's headers name the tables to fill; the BALLAD count is used as the
				   // signal that this asset has not been loaded yet.
				   if(getCountOfAccompanimentBallad() <= 0) setBytesStringResult(db, "bytesTextoo", context, progressDialog);
				   // Resets the bar for the PIANOGENRE load, the only later step in this task that
				   // reports progress.
				   progressDialog.setMax(200);
				   progressDialog.setProgress(0);
				   dbUpgradVersion3AddPianoGenre(db, progressDialog);
				   dbUpgradVersion8AddShuffle(db);
				   dbUpgradVersion12AddNewAge(db);
				   dbUpgradVersion16AddClassical(db);
				   // Runs after every insert, so its values win over those set by the insert
				   // methods.
				   updateGenreInstrumentInfo(db);
				   
				   
				   // Closes the handle that the framework passed to onCreate.
				   closeDB();
				
				   
			   
			   return null;
			
			
		}

		   @Override
		   protected void onPostExecute(Void result) {
			  progressDialog.dismiss(); 
			   SplashActivity.m_handler.sendEmptyMessage(0);
		   }
		   
		   /**
		    * COUNT(*) always returns one row; the 0 default applies only if moveToFirst finds
		    * none.
		    */
		   private int getCountOfUserProperties () {
		    	
		    	String selectQuery = "SELECT COUNT(*) FROM USER_PROPERTIES;";
		    	
		    	Cursor cursor = db.rawQuery(selectQuery, null);
		    	
		    	int value = 0;

		    	if (cursor.moveToFirst()) {
		            value =  cursor.getInt(0);
		        }
		    	
		    	if(cursor != null) cursor.close(); 
		    	
		    	return value;
		    }
		   
		   /**
		    * The column is spelled "saved_timesignture", and every insert, update and query must
		    * use that exact spelling.
		    */
		   public void createTableUserProperties() {
		    	
		       String createUserPropertiesTable =
		            "CREATE TABLE USER_PROPERTIES ( id INTEGER PRIMARY KEY AUTOINCREMENT ,"+ 
		        		"saved_timesignture TEXT, "+
		        		"saved_bpm INTEGER, "+
		        		"saved_metronome_on_off INTEGER, "+
		    			"threshold INTEGER, "+
		 				"threshold_on_off INTEGER, "+
		 				"mic_sensitivity TEXT, "+
		 				"quantization INTEGER)";
		        
		       
		        db.execSQL(createUserPropertiesTable);
		      
		    } //public void createTableUserProperties()
		   /**
		    * Default values for the single settings row; the threshold, mic_sensitivity and
		    * quantization values match what the upgrade helpers write into row id 1.
		    */
		   public void insertInitOnceUserProperties() {
				ContentValues initValues = new ContentValues();

				initValues.put("saved_timesignture", "4_4");
				initValues.put("saved_bpm", 100);
				initValues.put("saved_metronome_on_off", 0);
				initValues.put("threshold", 20);
				initValues.put("threshold_on_off", 0);
				initValues.put("mic_sensitivity", "1.0");
				initValues.put("quantization", 8);

				db.insert("USER_PROPERTIES", null, initValues );
		   }
		   
		   /**
		    * Used to decide whether the four base genres still need to be inserted.
		    */
		   private int getCountOfGenreOfInstrument () {
				
				String selectQuery = "SELECT COUNT(*) FROM GENRE_OF_INSTRUMENT;";
				
				Cursor cursor = db.rawQuery(selectQuery, null);
				
				int value = 0;

				if (cursor.moveToFirst()) {
			        value =  cursor.getInt(0);
			    }
				
				if(cursor != null) cursor.close(); 
				
				return value;
		   }
		    	
		    /**
		     * One row per genre; volume and MIDI numbers are kept as underscore-joined TEXT rather
		     * than separate columns.
		     */
		    public void createTableGenreOfInstrument() {

				String createGenreOfInstrumentInfoTable = "CREATE TABLE GENRE_OF_INSTRUMENT (" +
		    			"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
		    			"genre TEXT, bpm INTEGER, "+
		    			"instrument_info TEXT, " +
		    			"instrument_init_volume TEXT, "+
		    			"instrument_init_midinum TEXT" +
	    			") ";
			    
			  
			       db.execSQL(createGenreOfInstrumentInfoTable);
			
		    } //public void createTableGenreOfInstrument
		    /**
		     * One ContentValues object is reused, but all five keys are put again before each
		     * insert, so no value from one genre carries into the next.
		     */
		    public void insertInitGenreInstrumentInfo() {
				ContentValues initValues = new ContentValues();
				
				initValues.put("genre", "BALLAD");
				initValues.put("bpm", 80);
				initValues.put("instrument_info", "piano bass pad drum");
				initValues.put("instrument_init_volume", "92_0.9_1.01_1.78_1.25");
				initValues.put("instrument_init_midinum", "4_4_34_89");   
				db.insert("GENRE_OF_INSTRUMENT", null, initValues );
				
				initValues.put("genre", "RNB");
				initValues.put("bpm", 90);
				initValues.put("instrument_info", "piano bass pad drum");
				initValues.put("instrument_init_volume", "93_0.88_1.39_2.01_1.55");
				initValues.put("instrument_init_midinum", "4_4_35_94");   
				db.insert("GENRE_OF_INSTRUMENT", null, initValues );
				
				initValues.put("genre", "ROCK");
				initValues.put("bpm", 120);
				initValues.put("instrument_info", "guitar bass pad drum");
				initValues.put("instrument_init_volume", "98_1.12_1.43_1.56_1.67");
				initValues.put("instrument_init_midinum", "30_28_34_18");
				db.insert("GENRE_OF_INSTRUMENT", null, initValues );
				
				initValues.put("genre", "ORCHESTRA");
				initValues.put("bpm", 100);
				initValues.put("instrument_info", "stringhigh stringlow brasshigh brasslow");
				initValues.put("instrument_init_volume", "112_0.789_0.669_0.44_0.56");
				initValues.put("instrument_init_midinum", "75_48_44_68_60");
				db.insert("GENRE_OF_INSTRUMENT", null, initValues );
				
			
		   } // insertInitGenreInstrumentInfo
		    
		    
		  /**
		   * A fresh table already has genre_edited_bpm and alternative_num, so the column guards
		   * in upgrade steps 3 and 11 skip their ALTER statements.
		   */
		  public void createTableMusicScoreInformation() {
				
			String musicscoreInformationForUser = 
			 "CREATE TABLE MUSICSCORE_INFORMATION ("+
			  "id INTEGER PRIMARY KEY AUTOINCREMENT , "+
			  "score_file_type_name TEXT, "+
			  "musicscore_title TEXT, "+
			  "whole_melody_midi_instrument_num INTEGER, "+
			  "whole_melody_volume INTEGER, "+

			  "each_track_instrument_info TEXT, "+

			  "transposed_extracted_chords TEXT, "+
			  "original_extracted_chords TEXT, "+
			  "key_pitch_up_num_for_transposing_chords INTEGER, "+
			  "genre TEXT, "+

			  "original_first_bpm INTEGER, "+
			  "edited_bpm_by_user INTEGER, "+

			  "musicscore_project_category INTEGER, "+
			  "kind_of_clef TEXT, "+
			  "keysignature TEXT, "+
			  "timesignature TEXT, "+
			  "pitch_and_duration_list TEXT, "+
			  "quarter_note_duration_time INTEGER, "+
			  "genre_edited_bpm TEXT, "+
			  "total_num_of_bar INTEGER, "+
			  "alternative_num INTEGER DEFAULT 0"+")";
			  
					  
			 db.execSQL(musicscoreInformationForUser); 
			 

		} //public void createTableMusicScoreInformation()
		    
		    
		    /**
		     * A BALLAD count of 0 decides whether the first asset is loaded.
		     */
		    private int getCountOfAccompanimentBallad () {
				
				String selectQuery = "SELECT COUNT(*) FROM BALLAD;";
				
				Cursor cursor = db.rawQuery(selectQuery, null);
				
				int value = 0;

				if (cursor.moveToFirst()) {
			        value =  cursor.getInt(0);
			    }
				
				if(cursor != null) cursor.close(); 
				
				return value;
		   }
		    
	    /**
	     * Creates PAD along with the four genre tables; the version-4/5 upgrade step inserts into
	     * PAD.
	     */
	    public void createTablesAccompanimentMidi() {
			
			String createTableBallad = 
					"CREATE TABLE BALLAD (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"timesignature TEXT, instrument TEXT, " +
					"chord TEXT, pattern INTEGER, phase INTEGER, " +
					"phasephasenumber INTEGER, chordbytes TEXT )";
			
			String createTableRnB =
					"CREATE TABLE RNB (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"timesignature TEXT, instrument TEXT, " +
					"chord TEXT, pattern INTEGER, phase INTEGER, " +
					"phasephasenumber INTEGER, chordbytes TEXT )";
			
			String createTableRock = 
					"CREATE TABLE ROCK (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT , " +
					"timesignature TEXT, instrument TEXT, " +
					"chord TEXT, pattern INTEGER, phase INTEGER, " +
					"phasephasenumber INTEGER, chordbytes TEXT )";
			
	        String createTableOrchestra = 
	        		"CREATE TABLE ORCHESTRA (" +
	                "id INTEGER PRIMARY KEY AUTOINCREMENT , " +
	                "timesignature TEXT, instrument TEXT, " +
	                "chord TEXT, pattern INTEGER, phase INTEGER, " +
	                "phasephasenumber INTEGER, chordbytes TEXT )";
			
	        String createTablePad = 
	        		"CREATE TABLE PAD (" +
	                "id INTEGER PRIMARY KEY AUTOINCREMENT , " +
	                "timesignature TEXT, instrument TEXT, " +
	                "chord TEXT, pattern INTEGER, phase INTEGER, " +
	                "phasephasenumber INTEGER, chordbytes TEXT )";
			
			db.execSQL(createTableBallad);
			db.execSQL(createTableRnB);
			db.execSQL(createTableRock);
			db.execSQL(createTableOrchestra);
			db.execSQL(createTablePad);
			
		} // createTablesAccompanimentMidi
		    
		    /**
		     * Closes the task's handle after all the inserts have run.
		     */
		    private void closeDB() { 
		    	
		    	db.close();
		    		
		    }
		
		}  // loadListTask


	   private class LoadTaskForUpgradeDB extends AsyncTask<Void, Void, Void> {
		   
		   /**
		    * Created in onPreExecute on the UI thread rather than at construction.
		    */
		   ProgressDialog progressDialog ;
		   private SQLiteDatabase db;
		   private int oldVersion;
		   
		   public LoadTaskForUpgradeDB (SQLiteDatabase db, int oldVersion) {
			   this.db = db;
			   this.oldVersion = oldVersion;
		   }
		   @Override
		   protected void onPreExecute() {
			   progressDialog = new ProgressDialog (context);
			   // Below version 3 the chain includes the PIANOGENRE load, which advances progress,
			   // so a horizontal bar with max 200 is used; otherwise a spinner is used.
			   if(oldVersion < 3) {
				   progressDialog.setMax(200);
				   progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			   } else {
				   progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			   }
			   
			   progressDialog.setMessage(context.getString(R.string.load_db_data));
			  
		   }
		   
		   @Override
		   protected Void doInBackground(Void... params) {
			   
			   // All upgrade steps run on the background thread, in switch order, before the
			   // handle is closed.
			   executeDBUpgrade();
			 
			   // Closes the handle that the framework passed to onUpgrade.
			   closeDB();
			   
			   return null;
		   } // doInBackground

		   private void closeDB() {
			   
			   db.close();
		   }
		   
		   @Override
		   protected void onPostExecute(Void result) {
			   // The dialog is dismissed only if it is showing, so a dialog that was never
			   // displayed is left alone.
			   if (progressDialog != null && progressDialog.isShowing()) {
			       progressDialog.dismiss();
			   }
			   SplashActivity.m_handler.sendEmptyMessage(0);
		   }
		   
		   // each case falls through so every step from oldVersion onward runs
		   private void executeDBUpgrade () {
			   
				// Example: oldVersion 13 runs cases 13, 14 and 15 and stops at the break, while
				// oldVersion 1 runs every step. Values that match no case, such as 0 or 16, run
				// nothing.
				switch (oldVersion) {
						
					case 1: 
						// Repairs existing scores whose melody volume is 0.
						updateMelodyVolumeInit ();
						Log.d("dbtest", "2v ug comp");
						
					case 2:  // add piano genre
						// Once the progress-reporting PIANOGENRE load is done, the later steps
						// show a spinner instead.
						dbUpgradVersion3AddPianoGenre(db, progressDialog); progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(context.getString(R.string.load_db_data));
						Log.d("dbtest", "3v ug comp");
						
					case 3: // add genre_edited_bpm column
					   
						   // The column check lets this step be rerun without a duplicate-column
						   // error.
						   if(!isExistColumnInTable(db,"MUSICSCORE_INFORMATION","genre_edited_bpm")){
						    	db.execSQL("ALTER TABLE MUSICSCORE_INFORMATION"+
						    			" ADD COLUMN genre_edited_bpm TEXT");
						    	
						    	Log.d("dbtest", "4v ug comp");
						    }
						
					case 4:
					case 5:
						   // if the PAD table has no E chord row, insert the initial pad value.
						   DBManager dbManager = new DBManager(context);
						    // The PAD row is inserted only when the returned count is below 1, so
						    // rerunning the step adds no second row.
						    if (dbManager.getCountOfChordOfInstrument("PAD", "pad", "4_4","E" ) < 1) {
								ContentValues cValuesForMidi = new ContentValues();
						    	
								cValuesForMidi.put("timesignature", "4_4");
								cValuesForMidi.put("instrument", "Pad");
								cValuesForMidi.put("chord", "E");
								cValuesForMidi.put("pattern", 1);
								cValuesForMidi.put("phase", 0);
								cValuesForMidi.put("phasephasenumber", 0);
								cValuesForMidi.put("chordbytes", "0x000x900x340x190x000x3e0x190x000x470x190x8e0x790x900x340x000x010x900x3e0x000x060x900x470x00" );
								db.insert("PAD", null, cValuesForMidi);  
								
								Log.d("dbtest", "5v ug comp");
							}
						    
						    // Adds the threshold columns if they are missing and resets their
						    // values on settings row id 1.
						    createNewColumnToUserPropertiesTable(db);
						    
						    Log.d("dbtest", "6v ug comp");
						    
					case 6:
						// Replaces the bytes of the one RNB row that matches chord D7, pattern 1,
						// phase 1 and phase-phase number 0; other D7 rows are left unchanged.
						ContentValues changeD7Value = new ContentValues();
				    	
				    	
				    	changeD7Value.put("chordbytes", 
				    				"0x000xb00x400x4f0x000x400x7e0x000x400x7f0x000x900x260x500x000x320x550x000x3c0x600x000x420x640x000x450x650x830x1a0x800x420x520x180x800x450x650x6b0x800x3c0x0a0x130x800x260x530x820x180x900x260x480x780x900x370x6c0x000x3c0x5a0x000x400x5a0x000x430x670x810x310x800x260x660x0e0x800x430x670x0a0x800x370x300x350x800x3c0x590x270x800x400x580x430x900x260x550x780x900x390x6b0x000x3e0x670x000x420x7f0x710x800x320x6e0x1c0x800x260x610x0d0x800x390x410x010x800x420x5d0x0d0x800x3e0x5e0x5a0xb00x400x4d0x080xb00x400x1f0x090xb00x400x070x090xb00x400x000x810x440x900x400x000x000x800x400x00" );
				    	
				    	db.update("RNB", changeD7Value, "chord = 'D7' AND "
								+ "pattern=1 AND "
								+ "phase=1 AND "
								+ "phasephasenumber=0" , null  );
				    	
				    	Log.d("dbtest", "7v ug comp");
				 
						
					case 7:		  
					case 8:	
						// Both helpers guard their ALTER with a column check, then overwrite row
						// id 1 with the defaults.
						createNewColumnMicSensitivityToUserPropertiesTable(db);
						createNewColumnQuantizationToUserPropertiesTable(db);
						
						Log.d("dbtest", "8v ug comp");
					case 9:	
						   // Recreates and reloads SHUFFLE; this must come before case 10, which
						   // adds a row to the new table.
						   dbUpgradVersion8AddShuffle(db);
						   Log.d("dbtest", "9v ug comp");
					// Inserts the SHUFFLE Pad row without any existence check, so it relies on the
					// table having been recreated just before, or on this case running only once.
					case 10:
						// add pad value in shuffle table
						ContentValues initPadValue = new ContentValues();
						
						initPadValue.put("timesignature", "4_4");
						initPadValue.put("instrument", "Pad");
						initPadValue.put("chord", "E");
						initPadValue.put("pattern", 1);
						initPadValue.put("phase", 1);
						initPadValue.put("phasephasenumber", 0);
						initPadValue.put("chordbytes", "0x000x900x4a0x3c0x000x500x3c0x000x530x3c0x8f0x000x800x4a0x400x000x500x400x000x530x40" );
						db.insert("SHUFFLE", null, initPadValue);  
						
						// volume update
						updateShuffleInstrumentInfo(db);
						Log.d("dbtest", "10v ug comp");
						
					case 11:
						// Adds alternative_num with default 0 so that existing score rows read 0.
						createColumnAlternativeNumToMusicScroeInformation(db);
						Log.d("dbtest", "11v ug comp");
					case 12:
						// nothing to change for this version
						
						Log.d("dbtest", "12v ug comp");
					// Version 12 had no data change, so this case only logs and falls through.
					case 13:
						// add newage table
						dbUpgradVersion12AddNewAge(db);
						
						ContentValues changeAmPattern3Phase3Value = new ContentValues();
				    	
						changeAmPattern3Phase3Value.put("chordbytes", 
				    				"0x000x900x2d0x500x430xb00x400x4f0x0d0xb00x400x7e0x0c0xb00x400x7f0x810x140x900x340x4b0x810x700x900x390x4d0x810x700x900x3b0x5d0x000x400x520x2b0x800x390x640x830x0b0x800x400x640x100x800x3b0x660x1a0x900x390x460x810x700x900x3c0x4c0x000x400x4b0x500x800x2d0x710x810x200x900x2d0x4a0x540x800x390x6a0x080x800x3c0x640x020x800x400x670x570xb00x400x1f0x0d0xb00x400x080x1e0x900x340x000x100x900x2d0x00" );
						
						// Only the PIANOGENRE row matching chord Am, pattern 3, phase 3 and
						// phase-phase number 0 gets the new bytes.
						db.update("PIANOGENRE", changeAmPattern3Phase3Value, "chord = 'Am' AND "
								+ "pattern=3 AND "
								+ "phase=3 AND "
								+ "phasephasenumber=0" , null  );
						Log.d("dbtest", "13v ug comp");
					case 14:
						// newage table gm part modify 
						ContentValues changeGmPattern4Phase1Value = new ContentValues();
						
						changeGmPattern4Phase1Value.put("chordbytes", 
				    				"0x000x900x2b0x3c0x000x370x3c0x220xb00x400x7f0x830x3e0x900x2b0x000x000x370x000x830x600x900x3a0x420x000x3e0x400x000x410x3e0x830x600x900x2b0x280x780x900x3a0x000x000x3e0x000x000x410x000x820x4b0xb00x400x010x1d0x900x2b0x00" );
						
						// The NEWAGE table was reloaded by case 13 when the chain started there or
						// earlier, and this then patches its Gm pattern 4, phase 1 row.
						db.update("NEWAGE", changeGmPattern4Phase1Value, "chord = 'Gm' AND "
								+ "pattern=4 AND "
								+ "phase=1 AND "
								+ "phasephasenumber=0" , null  );
						Log.d("dbtest", "14v ug comp");
					case 15:
						// add classical genre.
						dbUpgradVersion16AddClassical(db);
						// Runs after the CLASSICAL insert, so the other six genres end with the
						// values in updateGenreInstrumentInfo.
						updateGenreInstrumentInfo(db);
						
						// remove the previously stored sound font file
						String muc_dir_sf2 = context.getFilesDir().getPath() + "/sf2";
						// Looks for files/sf2/HumOn.sf2 under the app's files directory and
						// deletes it only if it is a regular file.
						File rock811eExists = new File (muc_dir_sf2 + "/HumOn.sf2");
						         
						if(rock811eExists.isFile()) {
							rock811eExists.delete();
							Log.d("dbtest", "15deleted sf2");
						}
						
						Log.d("dbtest", "15v ug comp");
						// The only break, placed at the end of the newest step, so every earlier
						// entry case falls through to here.
						break;
						
					
					
				}
		   } // executeDBUpgrade
		   
		   /**
		    * Sets whole_melody_volume to 101 for every score row whose stored volume is 0,
		    * updating each row separately by its id.
		    */
		   private void updateMelodyVolumeInit () {

				List<Integer> volumeZeroIdList = getIDListOfMelodyVolumeZero();

				// Reopens through the helper if the handle was closed, since the upgrade task's db
				// field can be replaced here.
				if (! db.isOpen()) db = getWritableDatabase();

				if (volumeZeroIdList.size() > 0) {
					for (int id : volumeZeroIdList) {
						ContentValues saveScoreInformationValuesToUpdate = new ContentValues();
						saveScoreInformationValuesToUpdate.put("whole_melody_volume", 101);
						// The update uses id=<id> built from an int, so the where clause contains
						// only digits.
						long rowID = db.update("MUSICSCORE_INFORMATION" , saveScoreInformationValuesToUpdate,
								"id=" + id, null);
					}
				}
			} // updateMelodyVolumeInit

			/**
			 * Scans every score row in descending id order, so the returned ids are also in
			 * descending order.
			 */
			private List<Integer> getIDListOfMelodyVolumeZero () {
				
				if (! db.isOpen()) db = getReadableDatabase();

		    	List<Integer> idList = new ArrayList<Integer>();

		    	String selectQuery = "SELECT * FROM MUSICSCORE_INFORMATION ORDER BY id DESC;";
		 
		    	Cursor cursor = db.rawQuery(selectQuery, null);
		    
		    	// An empty table skips the loop and returns an empty list, so
		    	// updateMelodyVolumeInit does nothing.
		    	if (cursor != null && cursor.getCount() != 0) {
		    	    cursor.moveToFirst();
		    	    do {
			    		int id = getIDSaveScoreInfomationIfMelodyVolumeZero (cursor);

			    		if (id > -1)
			    	    	idList.add(id);
			    		
		            } while (cursor.moveToNext());
		    	}

		    	cursor.close();

		    	return idList;
		    } // getIDListOfMelodyVolumeZero

		    /**
		     * Returns the row id when the volume is 0 and -1 otherwise; -1 works as a marker
		     * because AUTOINCREMENT ids are positive.
		     */
		    private int getIDSaveScoreInfomationIfMelodyVolumeZero (Cursor cursor) {
				int id;


				id = cursor.getInt(cursor.getColumnIndex("id"));


				int whole_melody_volume = cursor.getInt(cursor.getColumnIndex("whole_melody_volume"));

				if(whole_melody_volume != 0) {  // volume value exist. non zero
					id = -1;
				}

				return id;

			} // getIDSaveScoreInfomationIfMelodyVolumeZero
		  
		  
		  

	   } // loadTaskForUpgradeDB
	   
		/**
		 * The ALTER runs only when the column is missing, so this is safe to call on a fresh table
		 * that already has it.
		 */
		private void createColumnAlternativeNumToMusicScroeInformation(
				SQLiteDatabase db) {
			
			String tableName = "MUSICSCORE_INFORMATION";
			String alternativeNum = "alternative_num";
		    
		    String tableQuery = "ALTER TABLE "+tableName
		    		+" ADD COLUMN "+alternativeNum+" INTEGER DEFAULT 0";
		    	
		    if(!isExistColumnInTable(db, tableName, alternativeNum)){
		    	db.execSQL(tableQuery);
		    }
		}  // createColumnAlternativeNumToMusicScroeInformation

		/**
		 * Each of the two columns is added only if it is missing. Then threshold 20 and switch 0
		 * are written only to row id 1, the settings row created by insertInitOnceUserProperties.
		 */
		public void createNewColumnToUserPropertiesTable (SQLiteDatabase db) {

	    	String tableName = "USER_PROPERTIES";
		    String columnThreshold = "threshold";
		    String columnThreshold_on_off = "threshold_on_off";
		    
		    String tableQuery = "ALTER TABLE "+tableName
		    		+" ADD COLUMN "+columnThreshold+" INTEGER";
		    
		    if(!isExistColumnInTable(db, tableName, columnThreshold)){
		    	db.execSQL(tableQuery);
		    }
		    
		    tableQuery = "ALTER TABLE "+tableName
		    		+" ADD COLUMN "+columnThreshold_on_off+" INTEGER";
		    
		    if(!isExistColumnInTable(db, tableName, columnThreshold_on_off)){
		    	db.execSQL(tableQuery);
		    }
		    
		    ContentValues values = new ContentValues();

		    values.put("threshold", 20);
		    values.put("threshold_on_off", 0);
		    // Matches only id 1; on an empty table this updates nothing and no row is created.
		    long rowId = db.update(tableName, values, "id=1",null);
	    	
	    }// createNewColumnToUserPropertiesTable

		/**
		 * Adds mic_sensitivity as TEXT if it is missing, then sets "1.0" on row id 1, the same
		 * default as a fresh install.
		 */
		public void createNewColumnMicSensitivityToUserPropertiesTable (SQLiteDatabase db) {
			String tableName = "USER_PROPERTIES";
			String columnMicSensitivity = "mic_sensitivity";
			
			String tableQuery = "ALTER TABLE "+tableName
					+" ADD COLUMN "+columnMicSensitivity+" TEXT";
			
			if(!isExistColumnInTable(db, tableName, columnMicSensitivity)){
				db.execSQL(tableQuery);
			}
			
			ContentValues values = new ContentValues();
			
			values.put(columnMicSensitivity, "1.0");
			long rowId = db.update(tableName, values, "id=1",null);
		}  // createNewColumnMicSensitivityToUserPropertiesTable
		
		/**
		 * The string "8" is stored in an INTEGER column, where SQLite type affinity turns it into
		 * the integer 8, matching the fresh-install default.
		 */
		public void createNewColumnQuantizationToUserPropertiesTable (SQLiteDatabase db) {
			String tableName = "USER_PROPERTIES";
			String columnQuantization = "quantization";
			
		    String tableQuery = "ALTER TABLE "+tableName
		    		+" ADD COLUMN "+columnQuantization+" INTEGER";
		    	
		    if(!isExistColumnInTable(db, tableName, columnQuantization)){
		    	db.execSQL(tableQuery);
		    }
		    
		    ContentValues values = new ContentValues();
		    
		    values.put(columnQuantization, "8");
		    long rowId = db.update(tableName, values, "id=1",null);
		}  // createNewColumnQuantizationToUserPropertiesTable


	// ------------------------- general helper method ---------------
	private boolean isExistColumnInTable (SQLiteDatabase db, String tableName, String columnName) {
		// Opens a cursor with LIMIT 0, which returns no rows but still exposes the column names;
		// getColumnIndex gives -1 for an absent column. Any exception, such as a missing table,
		// leaves the result false.
		boolean exist = false;
		try{
			Cursor mCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
	   		if (mCursor.getColumnIndex(columnName) != -1) {
				exist = true;
	   		}
		   	} catch (Exception e){
		   	}
		
		return exist;
	} // isExistColumnInTable
   
}
