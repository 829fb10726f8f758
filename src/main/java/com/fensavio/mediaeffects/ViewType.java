/*
 * Names four view element kinds: brush drawing, text, image, emoji.
 */
package com.fensavio.mediaeffects;

public enum ViewType {
    BRUSH_DRAWING,
    TEXT,
    IMAGE,
    EMOJI;
}
