/*
 * Stand-in for Facebook Login (facebook-login): sign-in is not rebuilt here. Only the members the app
 * calls; a login completes only with the user that the result Intent handed back to the activity
 * carries (extras user_id, name, email).
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Only the token; the SDK's LoginResult also lists granted and denied permissions.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
