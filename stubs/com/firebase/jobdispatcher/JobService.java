/*
 * Stand-in for firebase-jobdispatcher's JobService (the library is not served): a Service whose jobs the
 * host starts and stops through onStartJob / onStopJob (see README, "Stand-ins").
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always gives null in this stub, while the real JobService returns its own
        // binder.
        return null;
    }
}
