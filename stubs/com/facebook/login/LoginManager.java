/*
 * Stand-in for Facebook Login (facebook-login): sign-in is not rebuilt here. Only the members the app
 * calls; a login completes only with the user that the result Intent handed back to the activity
 * carries (extras user_id, name, email).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Opens the login screen of the host; its answer comes back to the activity's onActivityResult. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Ends the Facebook session; this stand-in keeps none (the app's own sign-in state is in its preferences). */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    @SuppressWarnings("unchecked")
    public void onActivityResult(int resultCode, Intent data, FacebookCallback<?> callback) {
        FacebookCallback<LoginResult> loginCallback = (FacebookCallback<LoginResult>) callback;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("user_id") != null) {
            loginCallback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("user_id"),
                    data.getStringExtra("name"), data.getStringExtra("email"))));
        } else {
            // Any failure, including a missing user_id, ends in onCancel here; the SDK reports
            // errors through onError with a FacebookException.
            loginCallback.onCancel();
        }
    }
}
