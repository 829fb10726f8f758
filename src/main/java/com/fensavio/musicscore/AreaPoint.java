/*
 * Holds one drawing rectangle as four ints set only by the constructor and read through getters,
 * with no setters. Each edge is start plus size: (10, 20, 8, 12) spans x 10 to 18 and y 20 to 32.
 */
package com.fensavio.musicscore;

import java.io.Serializable;

/**
 * Rectangle in pixels (start x/y, width, height) where a symbol bitmap of a score element is
 * drawn: accidental, flag, key signature sign, octava mark.
 */
public class AreaPoint implements Serializable {
    private int startX;
    private int startY;
    private int width;
    private int height;

    public AreaPoint(int startX, int startY, int width, int height) {
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
