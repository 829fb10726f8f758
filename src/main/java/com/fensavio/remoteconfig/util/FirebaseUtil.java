/*
 * Starts the default Firebase app from the options in the app's resources, but only when no
 * Firebase app exists yet, so repeated calls do nothing.
 */
package com.fensavio.remoteconfig.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class FirebaseUtil {

    /**
     * 현재 경로 : com.fensavio.remoteconfig.util/FirebaseUtil.java
     * - Initializing Firebase Requirement's Attribute
     *
     */

    public static void initialize(final Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context,
                    FirebaseOptions.fromResource(context));
        }
    }
}
