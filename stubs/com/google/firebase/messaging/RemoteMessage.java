/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService here): a message
 * made from the Bundle the host delivers, whose data payload is the Bundle's string entries.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Keeps every string entry, including reserved keys such as from, which the library's getData
     * leaves out.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
