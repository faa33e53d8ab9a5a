/*
 * Runs a background poll that raises local notifications. A Timer fires every 100 seconds after a
 * 10 second delay. Each tick first checks the daily race alarm stored in the racing table, then,
 * when a network is connected and a user row exists, posts the stored credentials to the
 * notification endpoint, and every reply counter other than "0" raises a notification that opens a
 * matching screen. Both paths go through notifiy, which reads the shared NOTIFICATION_CHANNEL_ID
 * field, so each path sets that field and notifies inside a block synchronized on the service. On
 * destroy the timer and request queue stop and a broadcast is sent.
 */
package com.zalbedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for calls such as the single-argument
 * NotificationCompat.Builder constructor and NetworkInfo.
 */
@SuppressWarnings("deprecation")
public class NotificationService extends Service {

    ApiUrl apiUrl = new ApiUrl();

    private RequestQueue requestQueue;
    private StringRequest request;

    /**
     * Set just before each notifiy call and read there as the channel id. Values 1 to 4 serve the
     * server counters and 5 serves the race alarm.
     */
    private String NOTIFICATION_CHANNEL_ID = "0";

    private Timer mTimer;

    DbHelper mydb;

    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * Alarm hour, minute and on/off flag, kept from the last read of the racing table. The
     * defaults, 21:00 and enabled, apply until a row is found.
     */
    private int h_user=21;
    private int m_user=0;

    private String check_alarm_status="1";

    /**
     * Time of the last race alarm in epoch milliseconds, used to avoid ringing twice in one alarm
     * window.
     */
    private long last_alarm_time = 0;

    public void onCreate()
    {
        super.onCreate();
        mTimer = new Timer();
        // The first run comes after 10000 ms, then every 100000 ms, on the Timer's own background
        // thread.
        mTimer.schedule(timerTask, 10000,100000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base class's start mode unchanged; polling is driven by the timer started in
        // onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {

            // The alarm check runs on every tick, even without a network.
            NotificationService.this.check_alarm_21();

            if (isNetworkAvailable()) {

                // A new DbHelper is made on each tick and closed at its end. The user cursor is
                // read only when it has rows.
                mydb = new DbHelper(NotificationService.this);
                Cursor c = mydb.query_user();

                // Older platforms need an explicit TLS socket factory
                if (requestQueue == null && Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
                    HurlStack hurlStack = null;
                    try {
                        hurlStack = new HurlStack(null, new TLSSocketFactory());
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                        hurlStack = new HurlStack();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        hurlStack = new HurlStack();
                    }
                    // The queue is built once, on the first tick that has a network, and then
                    // reused. If the TLS factory fails, the default stack is used.
                    requestQueue = Volley.newRequestQueue(NotificationService.this, (HttpStack) hurlStack);
                }
                else if (requestQueue == null)
                {
                    requestQueue = Volley.newRequestQueue(NotificationService.this);
                }

                // With no stored user, no request is sent this tick.
                if (c.getCount() != 0) {

                    final String user = c.getString(1);
                    final String pass = c.getString(2);

                    // This listener runs on the main thread, while check_alarm_21 runs on the
                    // timer thread; both reach notifiy.
                    request = new StringRequest(Request.Method.POST, apiUrl.url_notification, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // Continues only when the name of the reply's first key is
                                // success.
                                String status = jsonObject.names().get(0).toString();

                                if (status.equals("success")) {
                                    // Locks the service so the alarm path can't change the channel
                                    // id set here before notifiy reads it.
                                    synchronized (NotificationService.this) {

                                    //// پیام
                                    if (!jsonObject.getString("count_message").equals("0")) {

                                        NOTIFICATION_CHANNEL_ID="1";
                                        Intent intent = new Intent(getApplicationContext(), Messages.class);

                                        notifiy(" پیام خوانده نشده دارید ", "پیام جدید","pergas_logo_msg",1, intent);

                                    }

                                    //// پاسخ  اعتراض
                                    if (!jsonObject.getString("count_objection").equals("0")) {

                                        NOTIFICATION_CHANNEL_ID="2";
                                        Intent intent = new Intent(getApplicationContext(), ObjectionQuestion.class);

                                        notifiy(" به اعتراض شما پاسخ داده شد ", "پاسخ به اعتراض جدید","pergas_logo_support",2, intent);
                                    }

                                    //// پاسخ  پشتیبانی
                                    if (!jsonObject.getString("count_ticket").equals("0")) {

                                        NOTIFICATION_CHANNEL_ID="3";
                                        Intent intent = new Intent(getApplicationContext(), Ticket.class);

                                        notifiy(" به تیکت شما پاسخ داده شد ", "تیکت جدید","pergas_logo_ticket",3, intent);
                                    }

                                    /////// پاسخ رفع اشکال
                                    if (!jsonObject.getString("count_debugging").equals("0")) {

                                        NOTIFICATION_CHANNEL_ID="4";
                                        Intent intent = new Intent(getApplicationContext(), Debugging.class);

                                        notifiy(" به رفع اشکال شما پاسخ داده شد ", "رفع اشکال جدید","pergas_logo_debug",4, intent);
                                    }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();

                            params.put("username", user);
                            params.put("password", pass);

                            return params;
                        }
                    };
                    requestQueue.add(request);
                }
                c.close();
                mydb.close();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Stops all polling first. Any exception from the shutdown is printed and does not prevent the
     * broadcast from being sent.
     */
    public void onDestroy() {
        try {
            mTimer.cancel();
            timerTask.cancel();
            if (requestQueue != null) {
                requestQueue.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.zalbedor");
        broadcastIntent.putExtra("Yourvalue", "torestore");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Builds a self-cancelling notification with a custom layout showing the named drawable, the
     * title and the message; tapping it starts intent. The drawable is looked up by name among the
     * app's drawable resources, and id decides whether an existing notification is replaced.
     */
    public void notifiy(String message, String title, String myDrawable, Integer id, Intent intent) {

        // Request code 0 is shared, but the intents name different activities, so each gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int drawableResourceId = getApplicationContext().getResources().getIdentifier(myDrawable, "drawable", getApplicationContext().getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableResourceId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notif);

        contentView.setImageViewBitmap(R.id.avatar, icon);
        contentView.setTextViewText(R.id.name, title);
        contentView.setTextViewText(R.id.message_body, message);

        builder.setContent(contentView);

        builder.setSmallIcon(drawableResourceId);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setLights(Color.WHITE, 500, 500);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel, so the channel with the current id is
        // created. For an id that already exists, its importance and behaviour stay as first
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);

            long[] SLEEP_PATERN = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            notificationChannel.setVibrationPattern(SLEEP_PATERN);


            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = builder.build();
        mNotificationManager.notify(id, notification);

    }

    /**
     * Rings and notifies when the current time is in the stored alarm minute or the minute after
     * it. This happens only if the racing table exists, its flag is "1" and query_user_degree_race
     * returns 1.
     */
    public void  check_alarm_21(){

        Calendar c = Calendar.getInstance();
        int currentHour24hr    = c.get(Calendar.HOUR_OF_DAY);
        int currentMin1 = c.get(Calendar.MINUTE);

        mydb = new DbHelper(NotificationService.this);
        SQLiteDatabase sqLiteDatabase = mydb.getWritableDatabase();
        // Row columns are read as hour, minute and flag. When the table is missing or empty, the
        // values already held in the fields are kept.
        Cursor cursor = mydb.check_table("racing") ? sqLiteDatabase.rawQuery("select * from racing ", null) : null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            check_alarm_status = cursor.getString(2);
            h_user = Integer.parseInt(cursor.getString(0));
            m_user = Integer.parseInt(cursor.getString(1));

        }
        if (cursor != null) {
            cursor.close();
        }

        if (mydb.check_table("racing")) {
            if (mydb.query_user_degree_race() == 1) {


                if (check_alarm_status.equals("1")) {

                    // Minutes since the alarm time, wrapped to a day. With the alarm at 21:00, the
                    // time 21:01 gives (1261 - 1260 + 1440) % 1440 = 1, so it fires, while 20:59
                    // gives 1439. With the alarm at 23:59, the time 00:00 gives (0 - 1439 + 1440)
                    // % 1440 = 1.
                    int alarm_diff = ((currentHour24hr * 60 + currentMin1) - (h_user * 60 + m_user) + 1440) % 1440;
                    // The window of diff 0 or 1 spans two minutes, and with a 100 second tick two
                    // ticks can fall inside it. The 120000 ms gap keeps the second tick from
                    // firing again.
                    if (alarm_diff <= 1 && System.currentTimeMillis() - last_alarm_time > 120000) {
                        last_alarm_time = System.currentTimeMillis();

                        // Plays the bundled raw sound through its resource URI before the
                        // notification is posted.
                        Uri notifi_sound = Uri.parse("android.resource://com.zalbedor/raw/" + R.raw.pergas_check);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notifi_sound);
                        r.play();

                        synchronized (NotificationService.this) {
                        NOTIFICATION_CHANNEL_ID="5";
                        Intent your_intent = new Intent(getApplicationContext(), RaceQ.class);
                        your_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // A random id keeps each race notification separate instead of replacing
                        // the previous one.
                        notifiy(" مسابقه پرگاس 21 شروع شد ","سرگرمی جذاب پرگاس 21","pergas_logo_race", new Random().nextInt(), your_intent);
                        }
                    }
                }
            }
        }
        mydb.close();
    }

    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
