/*
 * Stand-in for Google Sign-In (play-services-auth): sign-in is not rebuilt here (there is no Play
 * services app on the host). Only the members the app calls; a sign-in completes only with the account
 * that the result Intent handed back to the activity carries (extras id, email, display_name).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * These options hold only the email flag, whereas the library's DEFAULT_SIGN_IN also requests
     * the user ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
    private final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static class Builder {
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}
