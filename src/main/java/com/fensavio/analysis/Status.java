/*
 * Keeps app-wide settings as mutable statics, alongside a millisecond clock measured from a
 * resettable base.
 */
package com.fensavio.analysis;

public class Status {
    public static final int BPM_MIN = 60;
    public static final int BPM_MAX = 180;

    private static long base_tick;
    /**
     * Starts the clock lazily on the first call, so that call returns 0, and setTicks(0) restarts
     * it on the next call.
     */
    public static long getTicks() {
        if(base_tick == 0){
            base_tick = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - base_tick;
    }
    public static void setPauseTicks(long pauseTicks){
        // Rebases the clock so getTicks resumes from pauseTicks: for example, 1500 makes it read
        // 1500 now and keep counting from there.
        base_tick = System.currentTimeMillis() - pauseTicks;
    }
    public static void setTicks(long base_tick){
        Status.base_tick = base_tick;
    }

    public static final boolean PRINT_ACTIVITY_LIFE_CYCLE = false;
    public static final boolean USE_ONDRAW_SYNC = true;
    public static boolean USE_INTENSITY_THRESHOLD = false;
    public static boolean USE_APP_FONT = false;
    public static boolean USE_METRONOME = false;             // 메트로놈 설정 값
    public static boolean IS_HEADSET_CONNECTED = false;
    public static boolean USE_BAR_TYPE_ANALYSIS = false;
    public static boolean clear_button_pressed = false;

    public static int BPM = 100;
    /**
     * Copies BPM's value only at class initialization, so later changes to BPM don't carry over.
     */
    public static int BPM_MEASURED = BPM;
    public static final boolean BEST_QUALITY = false;

    public static int INTENSITY_THRESHOLD = 200000;     // 악보의 임계값
    public static final int INTENSITY_THRESHOLD_MIN = 0;
    public static final int INTENSITY_THRESHOLD_MAX = 1000000;
    public static final int INTENSITY_THRESHOLD_STEP = 20000;
    public static int TIME_SIGNATURE_BEATS = 4;
    public static int TIME_SIGNATURE_BEAT_TYPE = 4;

}
