/*
 * A started service that does no work of its own. onStartCommand only logs whether
 * ActivityTasks.instance was set when this service object was built. It returns START_STICKY, so
 * the system recreates the service after killing it.
 */
package net.solnorel.solnorel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ScheduledService extends Service {
    /**
     * Read once at construction and never refreshed.
     */
    private ActivityTasks activity = ActivityTasks.instance;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("uslugata se", "preeba");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("usluga se", "onStartCommand");


        if (activity != null) {
            Log.e("ima li go", "da");
        }
        else {
            Log.e("ima li go", "ne");
        }

        return START_STICKY;
    }



}
