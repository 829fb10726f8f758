/*
 * Stand-in for Google Sign-In (play-services-auth): sign-in is not rebuilt here (there is no Play
 * services app on the host). Only the members the app calls; a sign-in completes only with the account
 * that the result Intent handed back to the activity carries (extras id, email, display_name).
 */
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    /**
     * Every argument is ignored and build gives a client that never connects, unlike the library's
     * builder, which registers the APIs and manages the connection.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
