/*
 * Enumerates four positions, LEFT, RIGHT, TOP and BOTTOM, with no fields or methods.
 */
package com.fensavio.main;

public enum TutorialArrowPosition {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
}
