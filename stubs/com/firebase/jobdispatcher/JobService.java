// Stand-in (not the real library): Firebase JobDispatcher's JobService, which no registry serves any more.
// A plain Service whose subclass answers onStartJob/onStopJob; nothing here schedules jobs.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
