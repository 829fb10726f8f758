/*
 * Holds one line segment as four ints set only by the constructor and read through getters, with
 * no setters. A stem from (30, 80) to (30, 40) keeps one x, so it is vertical.
 */
package com.fensavio.musicscore;

import java.io.Serializable;

/**
 * Line in pixels from (start x, start y) to (end x, end y): stem, beam, beam tail, tie, octava line.
 */
public class LinePoint implements Serializable {
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    public LinePoint(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }
}
