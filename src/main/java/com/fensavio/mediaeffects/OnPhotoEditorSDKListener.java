/*
 * Callbacks for editor events: text edits with their color, views added or removed with the
 * resulting count, and the start and end of a view change by type.
 */
package com.fensavio.mediaeffects;

public interface OnPhotoEditorSDKListener {
    void onEditTextChangeListener(String text, int colorCode);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
