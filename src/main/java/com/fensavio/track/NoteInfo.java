/*
 * Tick span of one note; -1 in either field means it is not set yet.
 */
package com.fensavio.track;

public class NoteInfo {
    public long startTick = -1;
    public long endTick = -1;
}
