/*
 * Callback that receives the file path of an edited album image.
 */
package com.fensavio.main;

public interface AlbumImageBitmapCallBackInterface {
    void setEditedAlbumBitmapCallBack(String editedAlbumPath);
}
