/*
 * Sends account, purchase and import requests to the backend and downloads files from the download
 * server, through two shared static HTTP clients. Requests on the async client return at once and
 * report later through handlers that call callback objects or activities, while the two download
 * methods on the sync client block the caller until the file is written. Login and
 * temporary-password answers pass the server's result string on; the other handlers act only on
 * RESP_000. Purchase answers feed BuyItemManager's map through getBuyItemMap and postReceipt, and
 * init_user_agent must run first for requests to carry its header.
 */
package com.fensavio.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.fensavio.main.ActivitiesManagerActivity;
import com.fensavio.main.GMSActivity;
import com.fensavio.main.GenreEnum;
import com.fensavio.main.ImportSongFromGuestMode;
import com.fensavio.main.SplashActivity;
import com.fensavio.plan.BuyItem;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.plan.a.IAPManager;
import com.fensavio.plan.a.Purchase;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserClient {

    // the download server; the system property download.url points it elsewhere (the stand-in server here)
    private static final String S3_URL = System.getProperty("download.url", "https://downloads.example/");
    // the app's backend server; the system property server.url points it elsewhere (the stand-in server here)
    private static final String SERVER_URL = System.getProperty("server.url", "http://service.company.example:8080/humon/");
    /**
     * Shared by every non-blocking request in this class; calls return at once and their handlers
     * run later, so callers learn results only through the callbacks.
     */
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * Runs each request on the calling thread, so the two methods using it return only after the
     * download and its handler have finished; they cannot run on a thread where Android disallows
     * network work, such as the main thread.
     */
    private static SyncHttpClient syncHttpClient = new SyncHttpClient();

    /**
     * Each client keeps its own headers, so both get the same value; requests sent before this
     * runs go without it. release and appVersion are inserted as plain text.
     */
    public static void init_user_agent(String release, String appVersion) {
        asyncHttpClient.addHeader("user-agent", "HumOn/" + appVersion + " (com.fensavio.hum_on; android " + release);
        syncHttpClient.addHeader("user-agent", "HumOn/" + appVersion + " (com.fensavio.hum_on; android " + release);
    }

    /**
     * Downloads fileName from the download server into downFilePath, replacing any file there,
     * then calls setUIDJSONArray. An HTTP failure or empty body calls nothing back, and a write
     * error is only printed.
     */
    public static void userIdFromEmailRequest(String fileName,
                                              final String downFilePath,
                                              final CallBackInterface.UIDFromEmail uidFromEmailObj) {
        final String lastUrl = S3_URL + fileName;
        syncHttpClient.get(lastUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                Log.i("sdsd", bytesWritten + "");
                // Bytes are divided as doubles so the ratio is not cut to 0: 512 of 2048 bytes
                // gives 0.25, times 100, 25 percent.
                uidFromEmailObj.setProgress((int) (((double) bytesWritten / (double) totalSize) * 100.0));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData != null) {
                    try {
                        FileOutputStream outputStream;
                        File userEntityFile = new File(downFilePath);
                        outputStream = new FileOutputStream(userEntityFile);

                        outputStream.write(binaryData);
                        outputStream.close();
                        // Runs only after the stream is closed, so the file is complete when the
                        // callback reads it.
                        uidFromEmailObj.setUIDJSONArray();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same flow as userIdFromEmailRequest ending in complateDownload instead, with progress not
     * passed on; a failed download calls nothing back.
     */
    public static void downFromS3(String fileName,
                                  final String downFilePath,
                                  final CallBackInterface.DownloadAsUidData downloadAsUidDataObj) {
        final String lastUrl = S3_URL + fileName;
        syncHttpClient.get(lastUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData != null) {
                    try {
                        FileOutputStream outputStream;
                        File userEntityFile = new File(downFilePath);
                        outputStream = new FileOutputStream(userEntityFile);
                        outputStream.write(binaryData);
                        outputStream.close();
                        downloadAsUidDataObj.complateDownload();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts a non-blocking download of a genre's file into downFilePath and returns its handle,
     * or null when fileName is null or the network check refuses. Every report carries genreEnum
     * so one callback object can tell the genres' downloads apart.
     */
    public static RequestHandle downSf2(final GenreEnum genreEnum, String fileName,
                                        final String downFilePath,
                                        ActivitiesManagerActivity baseActivity,
                                        final CallBackInterface.DownGenreSf2CallBack downGenreSf2CallBack) {
        if (fileName == null)
            return null;
        // Only a true answer from showNetworkErrorToast lets the request go out; on false nothing
        // is sent and no callback runs.
        if (baseActivity.showNetworkErrorToast())
            return asyncHttpClient.get(S3_URL + fileName, null, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    downGenreSf2CallBack.setGenreSf2DownSizeInfoMap(genreEnum, bytesWritten, totalSize);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Status -1 marks failure and 1 success; an HTTP failure and a write error
                    // both report -1.
                    downGenreSf2CallBack.doneGenreSf2Down(genreEnum, -1);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // A successful answer with no body reports nothing, so a caller waiting on
                    // doneGenreSf2Down would not hear from this download.
                    if (binaryData != null) {
                        try {
                            FileOutputStream outputStream;
                            File userEntityFile = new File(downFilePath);
                            outputStream = new FileOutputStream(userEntityFile);
                            outputStream.write(binaryData);
                            outputStream.close();
                            // Reported only after the stream is closed, so the file is whole when
                            // the callback uses it.
                            downGenreSf2CallBack.doneGenreSf2Down(genreEnum, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            downGenreSf2CallBack.doneGenreSf2Down(genreEnum, -1);
                        }
                    }
                }

            });
        return null;
    }

    /**
     * Downloads the base file into downFilePath while the activity shows progress, and returns the
     * handle, or null when the network check refuses.
     */
    public static RequestHandle downBaseSf2(String fileName, final String downFilePath,
                                            final GMSActivity gmsActivity) {
        if (gmsActivity.showNetworkErrorToast())
            return asyncHttpClient.get(S3_URL + fileName, null, new AsyncHttpResponseHandler() {

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    gmsActivity.setDownloadBaseSf2Progress(bytesWritten, totalSize);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // The progress display is hidden on failure, after a write error and after a
                    // written file; only a successful empty body leaves it showing.
                    gmsActivity.hideDownBaseSf2Progress();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    if (binaryData != null) {
                        try {
                            FileOutputStream outputStream;
                            File userEntityFile = new File(downFilePath);
                            outputStream = new FileOutputStream(userEntityFile);
                            outputStream.write(binaryData);
                            outputStream.close();
                            gmsActivity.hideDownBaseSf2Progress();
                        } catch (IOException e) {
                            e.printStackTrace();
                            gmsActivity.hideDownBaseSf2Progress();
                        }
                    }
                }

            });
        return null;
    }

    /**
     * Signs a user up. pw is the e-mail password, or "gg:"/"fb:" for an account made with Google or
     * Facebook (loginId is then that service's user id). The answer reaches loginCallBack as a login does.
     */
    public static void joinRequest(String userName, int bornNo, String loginId, String email, String pw,
                                   int signUpType, final CallBackInterface.LoginCallBack loginCallBack) {
        RequestParams params = new RequestParams();
        params.put("user_name", userName);
        params.put("born_no", bornNo);
        params.put("login_id", loginId);
        params.put("email", email);
        params.put("pw", pw);
        params.put("sign_up_type", signUpType);
        // join.do answers in the same form as login.do, so a new account is reported through
        // loginCallBack exactly like a login.
        asyncHttpClient.post(SERVER_URL + "join.do", params, getLoginResponseHandler(loginId, email, pw, signUpType, loginCallBack));
    }

    /**
     * Logs in by e-mail (loginId is the e-mail, pw its password) or with Google/Facebook (loginId is the
     * service's user id, pw "gg:" or "fb:").
     */
    public static void loginRequest(String loginId, String email, String pw, int signUpType,
                                    final CallBackInterface.LoginCallBack loginCallBack) {
        RequestParams params = new RequestParams();
        params.put("login_id", loginId);
        params.put("email", email);
        params.put("pw", pw);
        params.put("sign_up_type", signUpType);
        asyncHttpClient.post(SERVER_URL + "login.do", params, getLoginResponseHandler(loginId, email, pw, signUpType, loginCallBack));
    }

    public static void loginAdminRequest(int uid, String email, final CallBackInterface.LoginCallBack loginCallBack) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("email", email);
        // No login id or password is known here, so the handler falls back to null for both and 0
        // for the sign-up type.
        asyncHttpClient.post(SERVER_URL + "loginAdmin.do", params, getLoginResponseHandler(null, email, null, 0, loginCallBack));
    }

    /**
     * The fields the callback receives come from the server's answer; where it leaves one out, the
     * value the request was made with stands.
     */
    private static AsyncHttpResponseHandler getLoginResponseHandler(final String loginId, final String email, final String pw,
                                                                    final int signUpType,
                                                                    final CallBackInterface.LoginCallBack loginCallBack) {
        // Each login request gets its own handler holding the values it was made with, which serve
        // as fallbacks and as the whole answer on failure.
        return new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // A failed request reports RESP_ERR with uid -1, the request's own id, e-mail,
                // password and sign-up type, and null or 0 for everything else.
                loginCallBack.loginCallBack("RESP_ERR", -1, loginId, email, pw, null, signUpType, 0, 0, 0, null, 0, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    // The body is read as UTF-8 JSON; result must be present, while every other
                    // field has a default, e.g. a missing uid gives -1 and a missing is_sub 0.
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    loginCallBack.loginCallBack(resp.getString("result"), resp.optInt("uid", -1),
                            resp.optString("login_id", loginId), resp.optString("email", email),
                            resp.optString("pw", pw), resp.optString("user_name", null),
                            resp.optInt("sign_up_type", signUpType), resp.optInt("is_sub", 0),
                            resp.optInt("subscription", 0), resp.optInt("extra_plan", 0),
                            resp.optString("expire_date", null), resp.optInt("rev_email", 0),
                            getBuyItemMap(resp.optJSONArray("buy_items")));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Unreadable JSON, a missing result or a buy item without product_id lands
                    // here, so the callback still hears exactly one answer, RESP_ERR.
                    onFailure(statusCode, headers, binaryData, e);
                }
            }
        };
    }

    /**
     * Turns the server's buy_items array into a map keyed by product_id. A null array yields an
     * empty map, a missing product_id throws JSONException to the caller, product_type and value
     * default to 0, and a repeated product_id keeps the later entry, e.g. a with value 1 then a
     * with value 2 ends as value 2.
     */
    private static Map<String, BuyItem> getBuyItemMap(JSONArray buyItems) throws JSONException {
        Map<String, BuyItem> buyItemMap = new HashMap<>();
        if (buyItems != null) {
            for (int i = 0; i < buyItems.length(); i++) {
                JSONObject item = buyItems.getJSONObject(i);
                BuyItem buyItem = new BuyItem();
                buyItem.setProductId(item.getString("product_id"));
                buyItem.setProductType(item.optInt("product_type", 0));
                buyItem.setValue(item.optInt("value", 0));
                buyItemMap.put(item.getString("product_id"), buyItem);
            }
        }
        return buyItemMap;
    }

    /**
     * Asks the server to set a temporary password for the account of this e-mail and mail it.
     */
    public static void emailTempPwRequest(final String email, int localeType,
                                          final CallBackInterface.ResendEmailAuthCallBack resendEmailAuthCallBack) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("locale_type", localeType);
        asyncHttpClient.post(SERVER_URL + "emailTempPw.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    // The server's result string is handed on unchecked, together with the e-mail
                    // asked for; a failed request or unreadable answer calls nothing back.
                    resendEmailAuthCallBack.emailTempRequestCallBack(resp.getString("result"), email);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches what the signed-in user has bought (added to the items the login answer named), then
     * opens the user's library through the launcher screen.
     */
    public static void pkvRequest(int uid, String loginId, String pw, final Map<String, BuyItem> buyItemMap,
                                  final ActivitiesManagerActivity baseActivity) {
        // Only a RESP_000 answer has any effect; a failed request or any other result leaves the
        // current screen as it is.
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("login_id", loginId);
        params.put("pw", pw);
        asyncHttpClient.post(SERVER_URL + "pkv.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    if ("RESP_000".equals(resp.getString("result"))) {
                        // A bought item without product_id throws here, and the whole answer is
                        // then ignored with the screen unchanged.
                        Map<String, BuyItem> allBuyItemMap = getBuyItemMap(resp.optJSONArray("buy_items"));
                        if (buyItemMap != null) {
                            // Entries passed in are applied after the server's, so they win on a
                            // shared product_id: server a with value 1 and passed a with value 3
                            // leave value 3.
                            allBuyItemMap.putAll(buyItemMap);
                        }
                        BuyItemManager.setBuyItemMap(allBuyItemMap);
                        Intent intent = new Intent(baseActivity, SplashActivity.class);
                        // CLEAR_TASK with NEW_TASK drops every activity of the task before the
                        // launcher screen starts, and finish closes this one, so Back cannot
                        // return to the screens that led here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        baseActivity.startActivity(intent);
                        baseActivity.finish();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores one guest song in the signed-in user's album (uid and aid are set on the song) and, once
     * the server has it, adds it to that album here. The callback hears every answer, failed or not.
     */
    public static void insImportSongsRequest(final SongDao songDao, final ImportSongFromGuestMode importActivity) {
        RequestParams params = new RequestParams();
        params.put("uid", songDao.getUid());
        params.put("aid", songDao.getAid());
        // Gson writes every SongDao field by name, including the track map and chord ids, so
        // renaming a field changes the JSON key the server reads.
        params.put("song", new Gson().toJson(songDao));
        asyncHttpClient.post(SERVER_URL + "insImportSongs.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                importActivity.importSongCallBack(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                boolean inserted = false;
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    if ("RESP_000".equals(resp.getString("result"))) {
                        // The server's sid is stored on the song before the album insert, so the
                        // local copy carries the id the server assigned.
                        songDao.setSid(resp.getInt("sid"));
                        AlbumManager.insertNewSong(songDao.getAid(), songDao, importActivity);
                        inserted = true;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // Runs once per answer: true only after the insert, false for any other result or
                // unreadable JSON, while onFailure reports false for a failed request.
                importActivity.importSongCallBack(inserted);
            }
        });
    }

    /**
     * The callback hears only a change the server made.
     */
    public static void updateUserPwChangeRequest(int uid, String email, String currentPw, final String newPw,
                                                 final CallBackInterface.UpdateUserPwChangeCallBack callBack) {
        // When showNetworkErrorToast returns false the method stops before building the request,
        // and the callback is not called.
        if (!callBack.showNetworkErrorToast())
            return;
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("email", email);
        params.put("pw", currentPw);
        params.put("new_pw", newPw);
        asyncHttpClient.post(SERVER_URL + "updateUserPw.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    if ("RESP_000".equals(resp.getString("result"))) {
                        // Only success reaches the callback, always with true; a refusal, failed
                        // request or unreadable answer leaves the caller without a reply.
                        callBack.updateUserPwChangeCallBack(true, newPw);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shares the password-change callback type but reports through updateUserEmailChangeCallBack,
     * again only after the network check passed and only on RESP_000.
     */
    public static void updateUserEmailChangeRequest(int uid, final String newEmail,
                                                    final CallBackInterface.UpdateUserPwChangeCallBack callBack) {
        if (!callBack.showNetworkErrorToast())
            return;
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("new_email", newEmail);
        asyncHttpClient.post(SERVER_URL + "updateUserEmail.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    if ("RESP_000".equals(resp.getString("result"))) {
                        callBack.updateUserEmailChangeCallBack(true, newEmail);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for the payload of a purchase of productId by this user; the store purchase
     * starts with it (payloadResultCallBack). A refused or failed request closes the progress dialog.
     */
    public static void plRequest(int uid, String email, String pw, final String productId,
                                 final ProgressDialog progressDialog, final CallBackInterface.PurchaseCallBack purchaseCallBack) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("email", email);
        params.put("pw", pw);
        params.put("product_id", productId);
        asyncHttpClient.post(SERVER_URL + "pl.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    if ("RESP_000".equals(resp.getString("result"))) {
                        // On success the dialog goes to the callback still open, and the return
                        // skips the dismissal below, so closing it is then the callback's job.
                        purchaseCallBack.payloadResultCallBack(resp.getString("payload"), productId, progressDialog);
                        return;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // Any other result, a missing payload or unreadable JSON falls through to
                // onFailure with no error, which dismisses the dialog if there is one.
                onFailure(statusCode, headers, binaryData, null);
            }
        });
    }

    /**
     * Asks whether the server already has this saved receipt; if it has, the receipt is marked
     * registered here, otherwise it is sent (iap/buyItem.json, a subscription to upgradeBuySubs) and
     * marked once the server took it.
     */
    public static void checkReceiptExistRequest(final int uid, final Purchase receipt, final IAPManager iapManager,
                                                final ActivitiesManagerActivity baseActivity) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("order_id", receipt.getOrderId());
        asyncHttpClient.post(SERVER_URL + "checkReceiptExist.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    // A non-RESP_000 answer, like a failed request, ends silently without
                    // registering or posting the receipt.
                    if (!"RESP_000".equals(resp.getString("result")))
                        return;
                    // A missing exist field reads as false, so the receipt is then posted rather
                    // than taken as known.
                    if (resp.optBoolean("exist")) {
                        iapManager.registReceiptPurchase(receipt.getSku());
                    } else {
                        // Receipts of item type subs go to the subscription address, all others to
                        // the item address; registration then waits on the server taking it.
                        String address = "subs".equals(receipt.getItemType()) ? "iap/buySubsItem.json" : "iap/buyItem.json";
                        postReceipt(uid, receipt.getSku(), receipt.getToken(), receipt.getOriginalJson(), receipt.getPurchaseState(), address, new ReceiptAnswer() {
                            public void answer(boolean taken) {
                                if (taken)
                                    iapManager.registReceiptPurchase(receipt.getSku());
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for the user's albums and opens the library through the launcher screen, which reads them.
     */
    public static void albumListRequest(int uid, final ActivitiesManagerActivity baseActivity) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        asyncHttpClient.post(SERVER_URL + "albumList.do", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    // Only the result is read from the answer; on RESP_000 the task is cleared and
                    // the launcher screen started as in pkvRequest, and any other outcome changes
                    // nothing.
                    if ("RESP_000".equals(resp.getString("result"))) {
                        Intent intent = new Intent(baseActivity, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        baseActivity.startActivity(intent);
                        baseActivity.finish();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the receipt of an item the store already holds for the user (to address, e.g.
     * iap/buyItem.json); once the server has it, the bought items are taken from its answer and
     * the screen consumes the item (consumeCheck), otherwise it hears failedRestoreCallBack.
     */
    public static void restoreBuyConsumableItemRequest(int uid, final String sku, String token, String receiptData,
                                                       int purchaseState, final Purchase receipt, String address,
                                                       final ActivitiesManagerActivity baseActivity) {
        postReceipt(uid, sku, token, receiptData, purchaseState, address, new ReceiptAnswer() {
            public void answer(boolean taken) {
                // Screens that do not implement PurchaseCallBack hear nothing, although
                // postReceipt has already merged the bought items when the server took the
                // receipt.
                if (!(baseActivity instanceof CallBackInterface.PurchaseCallBack))
                    return;
                // A taken receipt leads to consumeCheck for the sku; refusal, a failed request or
                // an unreadable answer lead to failedRestoreCallBack.
                if (taken)
                    ((CallBackInterface.PurchaseCallBack) baseActivity).consumeCheck(sku);
                else
                    ((CallBackInterface.PurchaseCallBack) baseActivity).failedRestoreCallBack(sku);
            }
        });
    }

    /**
     * Sends the receipt of a subscription (iap/buySubsItem.json); a screen that hears purchases is
     * told when the server refused it (failedSubsRestoreCallback).
     */
    public static void upgradeBuySubsRequest(int uid, String sku, String token, String receiptData, int purchaseState,
                                             final ActivitiesManagerActivity baseActivity) {
        postReceipt(uid, sku, token, receiptData, purchaseState, "iap/buySubsItem.json", new ReceiptAnswer() {
            public void answer(boolean taken) {
                // Success is not reported to the screen; its only effect is the bought-items merge
                // done in postReceipt.
                if (!taken && baseActivity instanceof CallBackInterface.PurchaseCallBack)
                    ((CallBackInterface.PurchaseCallBack) baseActivity).failedSubsRestoreCallback();
            }
        });
    }

    /**
     * Sends the receipt of a purchase just made (to url, e.g. iap/buyItem.json); the server's
     * answer names the user's bought items, which become BuyItemManager's, then the screen hears
     * succeedpurchaseItemCallBack, or failedPurchaseCallBack when the server refused the receipt.
     */
    public static void buyConsumableItemRequest(int uid, final String productId, String token, String receiptData,
                                                int purchaseState, String url, final CallBackInterface.RestoreIf restoreIf,
                                                final ActivitiesManagerActivity baseActivity) {
        postReceipt(uid, productId, token, receiptData, purchaseState, url, new ReceiptAnswer() {
            public void answer(boolean taken) {
                if (!(baseActivity instanceof CallBackInterface.PurchaseCallBack))
                    return;
                // restoreIf is passed on untouched with a success; any failure reports only the
                // product id.
                if (taken)
                    ((CallBackInterface.PurchaseCallBack) baseActivity).succeedpurchaseItemCallBack(productId, restoreIf);
                else
                    ((CallBackInterface.PurchaseCallBack) baseActivity).failedPurchaseCallBack(productId);
            }
        });
    }

    /**
     * Called exactly once per posted receipt, with true only when the server answered RESP_000 and
     * its answer was readable.
     */
    private interface ReceiptAnswer {
        void answer(boolean taken);
    }

    /**
     * Posts a receipt; when the server took it, its answer's bought items are added to
     * BuyItemManager's before the answer is heard.
     */
    private static void postReceipt(int uid, String sku, String token, String receiptData, int purchaseState,
                                    String address, final ReceiptAnswer receiptAnswer) {
        // The receipt goes to SERVER_URL plus address, so address must be a path relative to the
        // server root, such as iap/buyItem.json.
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("product_id", sku);
        params.put("token", token);
        params.put("receipt", receiptData);
        params.put("purchase_state", purchaseState);
        asyncHttpClient.post(SERVER_URL + address, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // A failed request answers false without touching BuyItemManager.
                receiptAnswer.answer(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                boolean taken = false;
                try {
                    JSONObject resp = new JSONObject(new String(binaryData, "UTF-8"));
                    if ("RESP_000".equals(resp.getString("result"))) {
                        // Uses the same parsing as the login answer, so an item without product_id
                        // makes the whole receipt count as not taken.
                        Map<String, BuyItem> allBuyItemMap = getBuyItemMap(resp.optJSONArray("buy_items"));
                        if (BuyItemManager.getCurrentBuyItemMap() != null) {
                            // Items already in BuyItemManager are applied after the answer's, so
                            // they win on a shared product_id; ids only the server named are
                            // added.
                            allBuyItemMap.putAll(BuyItemManager.getCurrentBuyItemMap());
                        }
                        BuyItemManager.setBuyItemMap(allBuyItemMap);
                        taken = true;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // Heard after BuyItemManager is updated, so a receiver can read the merged items;
                // exceptions and other results arrive here as false.
                receiptAnswer.answer(taken);
            }
        });
    }
}
