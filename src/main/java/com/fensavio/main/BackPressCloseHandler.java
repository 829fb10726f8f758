/*
 * Double-press-to-exit for an activity. The first back press shows a guide toast and opens a 2000
 * ms window, and a second press inside that window cancels the toast, sets RESULT_CANCELED and
 * calls finishAffinity. For example, a press at 10000 ms opens the window until 12000 ms: a press
 * at 11500 exits, and a press at 12500 only restarts the window.
 */
package com.fensavio.main;

import android.app.Activity;
import android.widget.Toast;

public class BackPressCloseHandler {

    private long backKeyPressedTime = 0;
    private Toast toast;

    private Activity activity;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            // The toast is set here only after showGuide has run, because the first press always
            // takes the branch above.
            toast.cancel();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finishAffinity();
        }
    }

    public void showGuide() {
        toast = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.back_comment), Toast.LENGTH_SHORT);
        toast.show();
    }
}
