/*
 * Stores timestamped float values in insertion order and reads them back from newest to oldest.
 * push appends and moves the cursor to the newest entry; get copies the entry at the cursor into
 * the caller's Entity and steps back, returning false once the oldest has been read. readyToGet
 * rewinds the cursor to the newest entry for another pass.
 */
package com.fensavio.main;

import android.util.Log;

import java.util.ArrayList;

class LineRecord {

    private ArrayList<Entity> sequence;
    private int ix_current;

    public LineRecord() {
        sequence = new ArrayList<>();
        ix_current = -1;
    }

    public void clear() {
        sequence.clear();
        ix_current = -1;
    }

    public void push(int time_stamp, float data) {
        try {
            sequence.add(new Entity(time_stamp, data));
        } catch (OutOfMemoryError e) {
            // If memory runs out, the whole history is dropped, so the cursor below ends at -1 and
            // get returns false.
            e.printStackTrace();
            sequence.clear();
            System.gc();
            Log.d("hdd", "gc");
        }
        ix_current = sequence.size() - 1;
    }

    public void readyToGet() {
        ix_current = sequence.size() - 1;
    }

    public boolean get(Entity dst) {
        if (ix_current < 0 || ix_current >= sequence.size())
            return false;
        dst.time_stamp = sequence.get(ix_current).time_stamp;
        dst.data = sequence.get(ix_current).data;
        ix_current--;
        return true;
    }

}
