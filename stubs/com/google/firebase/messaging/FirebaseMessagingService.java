/*
 * Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase:firebase-messaging
 * cannot run here: there is no Play services to deliver messages). A plain Service: the host delivers a
 * message by calling onMessageReceived with a RemoteMessage (see README, "Stand-ins").
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Nothing in this stub calls it, while the library's service calls it when a message is
     * delivered.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
