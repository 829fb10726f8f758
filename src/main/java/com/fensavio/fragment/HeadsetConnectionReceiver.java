/*
 * Keeps the shared flag Status.IS_HEADSET_CONNECTED in step with broadcasts that carry a "state"
 * extra: a state of 0 clears the flag and a state of 1 sets it.
 */
package com.fensavio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fensavio.analysis.Status;

/**
 * Headsetの接続を示すグローバルBoolean変数を切り替える
 */
class HeadsetConnectionReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // Intents without the extra leave the flag untouched, and any other state value changes
        // nothing.
        if (intent.hasExtra("state")) {
            if (Status.IS_HEADSET_CONNECTED && intent.getIntExtra("state", 0) == 0) {
                Status.IS_HEADSET_CONNECTED = false;
            } else if (!Status.IS_HEADSET_CONNECTED && intent.getIntExtra("state", 0) == 1) {
                Status.IS_HEADSET_CONNECTED = true;
            }
        }
    }
}
