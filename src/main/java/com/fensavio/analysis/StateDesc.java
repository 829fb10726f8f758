/*
 * Holds integer codes for recording states and the process-wide current state, which starts at
 * IN_FREE. The two tick fields are shared statics that default to zero.
 */
package com.fensavio.analysis;

public class StateDesc {
    public static final int IN_FREE = 1;
    public static final int ON_READY = 2;
    public static final int IN_READY = 3;
    public static final int ON_START = 4;
    public static final int IN_START = 5;
    public static final int ON_STOP = 6;
    public static final int IN_STOP = 7;
    public static final int ON_PAUSE = 8;

    public static int recording_state = IN_FREE;
    public static int recording_tick_at_beginning;
    public static int recording_tick_at_recording;
}
