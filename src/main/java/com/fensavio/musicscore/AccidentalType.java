/*
 * Pairs each accidental with a fixed integer code and maps key-signature codes to the accidental
 * they use.
 */
package com.fensavio.musicscore;

public enum AccidentalType {

    NONE(0x00),
    SHARP(0x01),
    FLAT(0x02),
    NATURAL(0x03);

    private int accdentalTypeValue;

    AccidentalType(int accdentalTypeValue) {
        this.accdentalTypeValue = accdentalTypeValue;
    }

    public int getValue() {
        return accdentalTypeValue;
    }

    /**
     * True only for SHARP; NONE, FLAT and NATURAL all give false.
     */
    public boolean getSharpMajorityForJNI() {
        if (this == AccidentalType.SHARP) return true;
        else return false;
    }

    /**
     * Codes 1, 3, 5, 8 and 10 give FLAT, codes 0, 2, 4, 6, 7, 9 and 11 give SHARP; NATURAL is
     * never returned from here.
     */
    public static AccidentalType getAccidentalTypeByKeysignature(int keysignatureValue) {
        switch (keysignatureValue) {
            case 0x01:
            case 0x03:
            case 0x05:
            case 0x08:
            case 0x0A:
                return AccidentalType.FLAT;

            case 0x00:
            case 0x02:
            case 0x04:
            case 0x06:
            case 0x07:
            case 0x09:
            case 0x0B:
                return AccidentalType.SHARP;

            // Any code outside 0 to 11, such as 12 or -1, falls back to NONE.
            default:
                return AccidentalType.NONE;
        }
    }

}
