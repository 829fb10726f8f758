/*
 * Stand-in for Facebook Login (facebook-login): sign-in is not rebuilt here. Only the members the app
 * calls; a login completes only with the user that the result Intent handed back to the activity
 * carries (extras user_id, name, email).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Empty, where the real SDK loads its settings, such as the application ID.
     */
    public static void sdkInitialize(Context context) {
    }
}
