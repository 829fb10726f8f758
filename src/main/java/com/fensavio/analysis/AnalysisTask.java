/*
 * Runs a self-repeating handler loop that, while enabled, calls process about every 5 ms. start
 * arms the loop and stop disarms it. Each tick goes either to the older record screen's view or to
 * the recorder, depending on which one owns this task; only the recorder's task also updates the
 * detected frequency.
 */
package com.fensavio.analysis;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fensavio.main.MainActivity;
import com.fensavio.main.RecordingHummingActivity;

public class AnalysisTask{
    private int m_count = 0;
    private boolean m_is_available = false;

    /**
     * Each handled message re-posts itself, and once m_is_available is false the message is
     * dropped without re-posting, which ends the loop.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (m_is_available) {
                process();
                if (!isOlderRecordScreenTask())
                    RecordingHummingActivity.setCurrentDetectedHz();
                m_handler.sendEmptyMessageDelayed(3, 5);
            }
        }
    };

    public void start(){
        Log.d("[TASK]","start");
        // The message is handled later on the looper, so setting the flag right after is in time
        // when start runs on that thread.
        m_handler.sendEmptyMessage(3);
        m_is_available = true;
    }

    public void stop(){
        Log.d("[TASK]","stop");
        m_is_available = false;
    }

    public void process(){
        m_count++;
        // Logs only on every 33rd tick, for example at counts 33, 66 and 99.
        if(m_count % 33 == 0){
            Log.d("[TASK]","process");
        }

        // The older record screen's task drives its AnalysisView; the recorder's drives the recorder.
        if (isOlderRecordScreenTask())
            MainActivity.frequncyAnalaysisFragment.getView().process();
        else
            RecordingHummingActivity.process();
    }

    private boolean isOlderRecordScreenTask(){
        return MainActivity.frequncyAnalaysisFragment != null && MainActivity.frequncyAnalaysisFragment.getTask() == this;
    }

    public boolean isM_is_available(){
        return m_is_available;
    }

}
