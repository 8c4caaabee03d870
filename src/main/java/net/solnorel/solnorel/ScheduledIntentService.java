/*
 * Starts one Timer per process. Every minute it marks the live ActivityTasks instance for a manual
 * run and, when that instance reports network, calls its getVersion.
 */
package net.solnorel.solnorel;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduledIntentService extends IntentService {

    /**
     * Static, so it spans all intents in the process; it is set on the first handled intent and
     * never cleared here.
     */
    public static boolean isIntentServiceRunning = false;

    public ScheduledIntentService() {
        super("ScheduledIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One timer serves every intent.
        if (isIntentServiceRunning) {
            return;
        }
        isIntentServiceRunning = true;

        // the time unit is milliseconds (60000 ms = 1 min)
        // delay = 0
        // period = 60000 (1 min)

        Timer timer = new Timer();
        // Timer tasks run on the Timer's own thread, so ticks keep firing after onHandleIntent
        // returns: first at once, then every 60000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                // Null when no ActivityTasks is alive; that tick then does nothing.
                ActivityTasks instance = ActivityTasks.instance;

                if (instance != null) {
                    instance.manual_act = 1;

                   if (instance.isNetworkAvailable()) {
                       Log.e("stara usluga", "izpylnqwa");
                       instance.getVersion();
                   }
                }

            }
        }, 0, 1000 * 1 * 60);

    }
}
