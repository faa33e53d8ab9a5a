/*
 * Starts the TimerUpdateTime service whenever this receiver gets a broadcast.
 */
package com.zalbedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Service Stop","oh");
        // Android O and later require startForegroundService to start a service from a receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, TimerUpdateTime.class));
        } else {
            context.startService(new Intent(context, TimerUpdateTime.class));
        }

    }
}
