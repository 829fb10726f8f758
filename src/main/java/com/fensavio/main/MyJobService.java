/*
 * A Firebase JobDispatcher service whose jobs only log a line.
 */
package com.fensavio.main;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService{
    private static final String TAG = "MyJobService";
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // false reports the job as finished, with no work left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the dispatcher not to reschedule a stopped job.
        return false;
    }
}
