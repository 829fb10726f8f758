/*
 * Holds one shared record of the current song: its SongDao, pitch, duration and annex arrays,
 * optional lyrics, a user name and the screen it came from. Each setInit call replaces the shared
 * instance as a whole. getInstance returns that instance, or null before the first setInit.
 */
package com.fensavio.client;

public class CurrentSongDaoManager {
    private SongDao songDao;
    private String userName;
    private int[] pitches;
    private int[] durations;
    private String[] lyrics;
    private int[] annexes;
    private String fromScreen;
    private static CurrentSongDaoManager currentSongDaoManager;

    /**
     * Leaves lyrics null. The arrays are stored as given, not copied, so later changes the caller
     * makes to them show through the getters.
     */
    public CurrentSongDaoManager(SongDao songDao, int[] pitches, int[] durations, int[] annexes, String userName, String fromScreen) {
        this.songDao = songDao;
        this.pitches = pitches;
        this.durations = durations;
        this.annexes = annexes;
        this.userName = userName;
        this.fromScreen = fromScreen;
    }

    public CurrentSongDaoManager(SongDao songDao, int[] pitches, int[] durations, int[] annexes, String[] lyrics, String userName, String fromScreen) {
        this.songDao = songDao;
        this.pitches = pitches;
        this.durations = durations;
        this.annexes = annexes;
        this.lyrics = lyrics;
        this.userName = userName;
        this.fromScreen = fromScreen;
    }

    /**
     * Each call discards the previous instance, including any lyrics it held.
     */
    public static void setInit(SongDao fileLevelODao, int[] pitches, int[] durations, int[] annexes, String userName, String fromScreen) {
        currentSongDaoManager = new CurrentSongDaoManager(fileLevelODao, pitches, durations, annexes, userName, fromScreen);
    }


    /**
     * The only way to give the shared instance lyrics; the stored array is the caller's own.
     */
    public static void setInit(SongDao fileLevelODao, int[] pitches, int[] durations, int[] annexes, String lyrics[], String userName, String fromScreen) {
        currentSongDaoManager = new CurrentSongDaoManager(fileLevelODao, pitches, durations, annexes, lyrics, userName, fromScreen);

    }

    public static CurrentSongDaoManager getInstance() {
        return currentSongDaoManager;
    }

    public SongDao getSongDao() {
        return songDao;
    }

    public String getUserName() {
        return userName;
    }

    public int[] getPitches() {
        return pitches;
    }

    public int[] getDurations() {
        return durations;
    }

    public int[] getAnnexes() {
        return annexes;
    }

    public String[] getLyrics() {
        return lyrics;
    }

    public String getFromScreen() {

        return fromScreen;
    }

}
