/*
 * A score element carrying a time signature's two numbers, which getUpper and getLower read back.
 */
package com.fensavio.musicscore;

public class DrawTimesignature extends MusicalDrawUIElementABS {
    // Upper and lower numbers of the time signature, e.g. 3/4 has upper 3 and lower 4.
    private int upper = 0x00;
    private int lower = 0x00;

    public DrawTimesignature(int upper, int lower) {
        super();
        // The inherited type tag is set to Type.timesignature so that code handling the base class
        // can tell this element apart.
        type = Type.timesignature;

        this.upper = upper;
        this.lower = lower;
    }

    public int getUpper() {
        return upper;
    }

    public int getLower() {
        return lower;
    }
}
