/*
 * Stand-in for Google Sign-In (play-services-auth): sign-in is not rebuilt here (there is no Play
 * services app on the host). Only the members the app calls; a sign-in completes only with the account
 * that the result Intent handed back to the activity carries (extras id, email, display_name).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Success here means only that an account is set, while the library's result judges success by
     * its Status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
