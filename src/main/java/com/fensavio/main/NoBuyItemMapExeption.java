/*
 * Checked exception with a fixed message; this constructor takes no arguments.
 */
package com.fensavio.main;

public class NoBuyItemMapExeption extends Exception {
    public NoBuyItemMapExeption() {
        super("NoBuyItemMapException");
    }
}
