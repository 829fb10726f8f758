package com.fensavio.client;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.SyncHttpClient;
import com.fensavio.main.ActivitiesManagerActivity;
import com.fensavio.main.GMSActivity;
import com.fensavio.main.GenreEnum;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static HTTP helpers that fetch files from S3_URL + fileName and write the body to a local path.
 * Both clients are shared process-wide, so headers added here apply to every request.
 */
public class UserClient {

    // the download server; the system property download.url points it elsewhere (the stand-in server here)
    private static final String S3_URL = System.getProperty("download.url", "https://downloads.example/");
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    private static SyncHttpClient syncHttpClient = new SyncHttpClient();

    /**
     * Adds the header to both clients. Calling this again adds another header rather than
     * replacing the first.
     */
    public static void init_user_agent(String release, String appVersion) {
        asyncHttpClient.addHeader("user-agent", "HumOn/" + appVersion + " (com.fensavio.hum_on; android " + release);
        syncHttpClient.addHeader("user-agent", "HumOn/" + appVersion + " (com.fensavio.hum_on; android " + release);
    }

    /**
     * Uses the sync client, so the call blocks the calling thread until the request completes.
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
                // Progress percent is truncated toward zero: 512 of 2048 bytes gives 25.
                uidFromEmailObj.setProgress((int) (((double) bytesWritten / (double) totalSize) * 100.0));
            }

            // A failure reaches no callback, so uidFromEmailObj hears nothing.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // A null body also skips the callback. setUIDJSONArray runs only after the file is
                // written and closed.
                if (binaryData != null) {
                    try {
                        FileOutputStream outputStream;
                        File userEntityFile = new File(downFilePath);
                        outputStream = new FileOutputStream(userEntityFile);

                        outputStream.write(binaryData);
                        outputStream.close();
                        uidFromEmailObj.setUIDJSONArray();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Blocking download like userIdFromEmailRequest. complateDownload fires only after a
     * successful write, and never on failure or IOException.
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
     * Returns null when fileName is null or showNetworkErrorToast() is false, and starts no
     * request in those cases. Otherwise it returns the async handle.
     */
    public static RequestHandle downSf2(final GenreEnum genreEnum, String fileName,
                                        final String downFilePath,
                                        ActivitiesManagerActivity baseActivity,
                                        final CallBackInterface.DownGenreSf2CallBack downGenreSf2CallBack) {
        if (fileName == null)
            return null;
        if (baseActivity.showNetworkErrorToast())
            return asyncHttpClient.get(S3_URL + fileName, null, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    downGenreSf2CallBack.setGenreSf2DownSizeInfoMap(genreEnum, bytesWritten, totalSize);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Result code -1 marks a failed download, and 1 marks a completed write.
                    downGenreSf2CallBack.doneGenreSf2Down(genreEnum, -1);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // A null body triggers no doneGenreSf2Down call at all, so the caller gets
                    // neither 1 nor -1.
                    if (binaryData != null) {
                        try {
                            FileOutputStream outputStream;
                            File userEntityFile = new File(downFilePath);
                            outputStream = new FileOutputStream(userEntityFile);
                            outputStream.write(binaryData);
                            outputStream.close();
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
     * Asynchronous version for the base sf2. It starts a request only when showNetworkErrorToast()
     * returns true.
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
                    // The progress UI is hidden on failure, on success and on a write error. Only
                    // a null body leaves it shown.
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
}
