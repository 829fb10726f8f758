package com.fensavio.client;

import com.fensavio.main.GenreEnum;

/**
 * Groups the callback interfaces used by the client screens.
 */
public class CallBackInterface {

    public interface UIDFromEmail {

        public void setProgress(int viewId);

        public void setUIDJSONArray();
    }

    public interface DownloadAsUidData {

        public void failedDownload();

        public void complateDownload();
    }

    public interface SaveMidiCallBack {

        public void save();
    }

    /**
     * Reports progress and the finished state of a genre's sf2 download.
     */
    public interface DownGenreSf2CallBack {

        public void setGenreSf2DownSizeInfoMap(GenreEnum genreCode, long downSize, long totalSize);

        public void doneGenreSf2Down(GenreEnum genreCode, int downCode);
    }

    public interface UpdateSongDaoCallBack {

        public void updateSongCallBack(int viewId);
    }
}
