/*
 * Clef element for the score, holding one of three clef kinds that convert to and from integer
 * codes and to localized display names.
 */
package com.fensavio.musicscore;

import android.content.Context;

import com.fensavio.main.R;

public class DrawClef extends MusicalDrawUIElementABS {

    public enum ClefType {
        G_CLEF(0x00),
        F_CLEF(0x01),
        NONE(0x02);

        private int clefValue;

        ClefType(int clefValue) {
            this.clefValue = clefValue;
        }

        public int getClefIntValue() {
            return clefValue;
        }

        /**
         * Maps 0 to G_CLEF, 1 to F_CLEF and any other code, such as 5, to NONE.
         */
        public static ClefType getClefTypeFromValue(int clefValue) {
            switch (clefValue) {
                case 0:
                    return G_CLEF;
                case 1:
                    return F_CLEF;
                default:
                    return NONE;
            }
        }

        /**
         * G and F clefs read their names from string resources, so a valid Context is required;
         * NONE gives a fixed label instead.
         */
        public String toString(Context context) {
            switch (this) {
                case G_CLEF:
                    return context.getString(R.string.treble_clef);
                case F_CLEF:
                    return context.getString(R.string.bass_clef);
                case NONE:
                    return "NONE";
            }
            return "";
        }
    }

    private ClefType clefType;
    /**
     * Without a code the clef defaults to G_CLEF.
     */
    public DrawClef() {
        super();
        type = Type.clef;

        clefType = ClefType.G_CLEF;
    }

    public DrawClef(int clef) {
        super();
        type = Type.clef;

        // Checks 2 and then 0, so any other code falls through to F_CLEF: 5 gives F_CLEF here,
        // while getClefTypeFromValue gives NONE for the same code.
        clefType = clef == ClefType.NONE.getClefIntValue() ? ClefType.NONE
                : clef == ClefType.G_CLEF.getClefIntValue() ? ClefType.G_CLEF : ClefType.F_CLEF;
    }

    public ClefType getClefType() {
        return clefType;
    }
}
