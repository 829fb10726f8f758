/*
 * Stand-in for Facebook Login (facebook-login): sign-in is not rebuilt here. Only the members the app
 * calls; a login completes only with the user that the result Intent handed back to the activity
 * carries (extras user_id, name, email).
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {
    private final java.util.Map<Integer, FacebookCallback<?>> callbacks = new java.util.HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    /** Hands the login's result to the callback registered for its request code. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (requestCode == LoginManager.REQUEST_CODE) {
            LoginManager.getInstance().onActivityResult(resultCode, data, callback);
        }
        return true;
    }
}
