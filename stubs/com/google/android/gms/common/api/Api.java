/*
 * Stand-in for Google Sign-In (play-services-auth): sign-in is not rebuilt here (there is no Play
 * services app on the host). Only the members the app calls; a sign-in completes only with the account
 * that the result Intent handed back to the activity carries (extras id, email, display_name).
 */
package com.google.android.gms.common.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
