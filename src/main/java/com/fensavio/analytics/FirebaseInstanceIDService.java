/*
 * Receives push messages and turns their data payloads into a system notification.
 * onMessageReceived forwards only messages with a non-empty data map to sendNotification. That
 * method reads the title, text and routing keys through getData and optionally builds a tap
 * intent. It then posts the notification through a channel on Android 8 and later, or directly on
 * older releases. New registration tokens are only logged.
 */
package com.fensavio.analytics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fensavio.main.R;
import com.fensavio.main.SplashActivity;

public class FirebaseInstanceIDService extends FirebaseMessagingService {

    // 토큰이 생성될때 호출됨
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("Firebase", "FirebaseInstanceIDService : " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // 메시지를 받으면 아래를 수행함.
        if (message != null) { //데이터가 있!으면!
            // Messages that carry only a notification payload and no data are ignored here.
            if (message.getData().size() > 0) {
                sendNotification(message);
            }
        }
    }

    /**
     * Returns null for an absent key, so every field read in sendNotification may be null.
     */
    String getData(RemoteMessage message, String key) {
        if (message.getData().containsKey(key)) {
            return message.getData().get(key);
        } else
            return null;
    }

    // 알림을 보냄.
    private void sendNotification(RemoteMessage message) {
        String title = getData(message, "title");
        String message_contents = getData(message, "message");
        String pn = getData(message, "pn");
        String clickAction = getData(message, "clickAction");

        Log.d("fcm", title + " " + message_contents + " " + pn);
        PendingIntent pendingIntent = null;
        // A tap target is added only when pn is "bossanova" and clickAction names the settings
        // screen; otherwise the notification has no content intent.
        if (pn!=null && pn.equals("bossanova") && "SettingsContentsActivity".equals(clickAction)) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("mode", 6);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT makes this pending intent usable only once.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){// 26 오레오
            // Oreo 은 NotificationChannel 이 필수
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "채널";
            String channelName = "채널명";
            String description = "채널에 대한 설명.";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, channelName, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(false);
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // Creating a channel whose id already exists keeps the existing one, so the lights and
            // vibration set here take effect only when the channel is first created.
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id)
                    .setSmallIcon(R.drawable.noti_icon2)   //아이콘설정하고
                    .setContentTitle(title)    // 타이틀 설정하고
                    .setContentText(message_contents)
                    .setChannelId(id)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);   // 소리, 진동 설정

            if(pendingIntent != null){
                notificationBuilder.setContentIntent(pendingIntent);
            }
            NotificationManager notificationManager1 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 9999 means each new message replaces the previous notification instead
            // of stacking.
            notificationManager1.notify(9999, notificationBuilder.build());
        } else{ // 기존
            // Below Android 8 there are no channels, so the empty channel id is ignored.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "")
                    .setSmallIcon(R.drawable.noti_icon2) //아이콘설정하고
                    .setContentTitle(title)    // 타이틀 설정하고
                    .setContentText(message_contents)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);   // 소리, 진동 설정

            if(pendingIntent != null){
                notificationBuilder.setContentIntent(pendingIntent);
            }
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(9999, notificationBuilder.build());
        }

    }
}
