/*
 * A service that keeps a Runnable rescheduling itself on a Handler. Each run creates a TimeUpdate,
 * sends one online report, then posts itself again after apiUrl.timer_update ms. onCreate starts
 * NotificationService and schedules the first tick one full interval later, so no report is sent
 * at the moment of start. onDestroy removes the pending tick, which ends the loop.
 */
package com.zalbedor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Background service that runs TimeUpdate every apiUrl.timer_update ms until it is destroyed, and
 * starts NotificationService, the poll for new messages and replies.
 * BootReceiver starts it with startForegroundService on API 26+, so there it runs in the
 * foreground with a notification.
 */
public class TimerUpdateTime extends Service {
    ApiUrl apiUrl = new ApiUrl();
    /**
     * A Handler built without a Looper binds to the thread that creates the service, so every tick
     * runs there; the network work itself goes through Volley's queue.
     */
    private Handler mHandler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            new TimeUpdate(TimerUpdateTime.this).runtimer();
            // The next run is posted after the current one finishes, so the interval is counted
            // from the end of each tick.
            mHandler.postDelayed(this, apiUrl.timer_update);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, NotificationService.class));
        mHandler.postDelayed(tick, apiUrl.timer_update);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists leaves it as is, so repeated start
            // commands are harmless.
            NotificationChannel channel = new NotificationChannel("time_update", "وضعیت آنلاین", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "time_update")
                    .setSmallIcon(R.drawable.ic_stat_notifications)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("در حال ثبت زمان حضور");
            // After startForegroundService, the service must call startForeground within the
            // system's time limit, or the system stops the app.
            startForeground(1, builder.build());
        }
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and restarts the tick loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }
}
