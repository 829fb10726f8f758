package com.fensavio.client;

import android.app.ProgressDialog;

import com.fensavio.main.GenreEnum;
import com.fensavio.plan.BuyItem;

import java.util.Map;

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

    /**
     * Hears the answer to a join or login request: result is the server's code (RESP_000 ok,
     * RESP_003 not found, RESP_005 wrong password or an account made with Google/Facebook,
     * RESP_006 deleted, RESP_007 e-mail already used).
     */
    public interface LoginCallBack {

        public void loginCallBack(String result, int uid, String loginId, String email, String pw, String userName,
                                  int signUpType, int isSub, int subscription, int extraPlan, String expireDate,
                                  int revEmail, Map<String, BuyItem> buyItemMap);
    }

    public interface ResendEmailAuthCallBack {

        public void emailTempRequestCallBack(String result, String email);

        public void resendEmailAuthCallBack(String result, String uid, String email);
    }

    public interface SongDaoImportCallBack {

        public void importSongCallBack(boolean suceesed);
    }

    public interface UpdateUserPwChangeCallBack {

        public void updateUserPwChangeCallBack(boolean result, String newPw);

        public void updateUserEmailChangeCallBack(boolean result, String newEmail);

        public boolean showNetworkErrorToast();
    }

    /**
     * Restores an item the store already holds for the user (the server could not take the purchase).
     */
    public interface RestoreIf {

        public void restore();
    }

    /**
     * Hears the steps of a purchase: the payload the server issued for it, the item recorded on the
     * server, a failed purchase or restore, and a restored item to consume.
     */
    public interface PurchaseCallBack {

        public void payloadResultCallBack(String payload, String productId, ProgressDialog pd);

        public void succeedpurchaseItemCallBack(String productId, RestoreIf restoreIf);

        public void failedSubsRestoreCallback();

        public void failedRestoreCallBack(String itemId);

        public void failedPurchaseCallBack(String itemId);

        public void consumeCheck(String itemId);
    }
}
