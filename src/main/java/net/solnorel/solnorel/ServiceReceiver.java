/*
 * Re-sends every broadcast it receives as an "INTERNET_LOST" broadcast, whatever the incoming
 * action.
 */
package net.solnorel.solnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("INTERNET_LOST"));
    }
}
