/*
 * Declares the static bridge to a native library: every method is implemented natively and can be
 * called without an instance. Its signatures pass pitch and duration arrays, genre and key values,
 * volume and program arrays and MIDI byte arrays. Some methods also receive app objects such as an
 * activity or fragment.
 */
package com.fensavio.analysis;

import com.fensavio.main.GMSScoreFragment;
import com.fensavio.main.RecordingHummingActivity;

import java.util.ArrayList;

public class JNI {

    static{
        // This runs once, when the class is first initialized, so the library is loaded before any
        // native method can be called. If the library can't be found, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("native-audio-jni");
    }

    public native static void updateTick(long tick);
    public native static int getIntroMs();
    public native static boolean start();
    public native static boolean init(String bundleCodePath, String dataPath);
    public native static void stop();
    public native static void shutdown();
    /**
     * Pitches and durations travel as parallel arrays with an explicit length, while the
     * saved-data variant below passes a third annex array and no length.
     */
    public native static void setPitchAndDuration(int []pitches, int []durations, int length);
    public native static boolean setPitchAndDurationSavedPnDAData(int []pitches, int []durations, int []annexes);
    public native static void setNoteQuantization(int value);
    /**
     * Returns raw MIDI bytes built from the arguments passed in, including per-channel volumes and
     * programs.
     */
    public native static byte[] getMidi(int bpm, String genre, int key, int alternative, int[] chordIds, int[] volumes, int[] programs);
    public native static byte[] getReferenceStoreGenreMidi(String genre, int [] volumes, int [] programs);
    public native static void setKeyDiatonic(int keyDiatonic);
    public native static void setIntensityThreshold(int threshold);
    public native static void setIntensityThresholdDivFactor(double value);
    public native static void setIntensityThresholdRatio(int value);
    public native static void setIntensityThresholdRatioEnabled(boolean value);

    public native static boolean detect(double []freq, int []note);

    public native static String[] getChords(GMSScoreFragment fragment, String genre, int key, int alternative, boolean sharp, int currentChordIds[]);
    public native static String[] getChordsForEdit(int[]chordIds, int key, boolean sharp);
    /**
     * Receives the recording activity object itself along with tempo, metronome and size
     * arguments.
     */
    public native static boolean setDrawMusicScoreElementsBySequence480s(RecordingHummingActivity obj, int index, boolean useMetronome, int bpm, Integer bpmMeasured, int tick_pitch, int width, int height);
    public native static boolean setDrawElementFromSavedPnDAData(Object target, String path, int clef, int []info, int []pitches, int []durations, int []annexes, boolean horizontal);
    public native static int[] getChordIds(String genre, int key, int alternative);
    public native static int getChannelVolumes(String genre, int []volumes, int []defaultPrograms, ArrayList<String[]> namesPerChannel, ArrayList<Integer []> programsPerChannel);
    public native static void shuffleChannelInfo(String genre, int []outVolumes, int []outPrograms);
    public native static boolean startRecording();
    public native static void stopRecording(int bpm);
    public native static void saveMIDIWithGenreAsync(String midiPath, String genre, String wavPath, int limitMs);
    public native static long getElaspedBytesForSaveMIDI();
    public native static void setBpmFreeMode(boolean free_mode);
    public native static void loadSound(int index, byte[] data);
    public native static void startSound(int index);
    public native static void updateBeat(int div, int time_signature_beats);
    /**
     * Overloads stopRecording(int), and the two differ only in whether a tempo is passed.
     */
    public native static void stopRecording();
    /**
     * Returns an array of the record package's PitchAndDuration objects.
     */
    public native static com.fensavio.record.PitchAndDuration[] getAllPitchAndDurationObjectList(boolean use_metronome, int bpm, Integer inOutBpm);
    public native static String[] getChordsStringArray(String genre, int key, int alternative, boolean is_sharp);
    public native static String[] getOriginalCKeyChords();
}
