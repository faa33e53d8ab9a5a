/*
 * Turns each incoming Firebase message into one system notification whose tap target depends on
 * the message's click action. onMessageReceived picks the intent and wraps it in a PendingIntent.
 * It then builds the notification on the "Default" channel, creating that channel first on Android
 * 8.0 and later, and posts it under a fixed id.
 */
package com.zalbedor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Posts a notification for every incoming message. A tap goes to Rabet with the data payload when
 * the click action is "Rabet", otherwise to an activity resolved from the click action string, and to
 * the app's launch activity when the message has no click action.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Intent intent;

        // The notification part and its click action may be absent, e.g. in a data-only message.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String click_action = notification != null ? notification.getClickAction() : null;

        // Calling equals on the literal keeps a null click action out of this branch; the next
        // branch handles null.
        if ("Rabet".equals(click_action)){
            intent = new Intent(this,Rabet.class);
            // Each extra is copied from the data map by key; a key absent from the payload gives a
            // null extra.
            intent.putExtra("action_intent",remoteMessage.getData().get("action_intent"));
            intent.putExtra("open_link_type",remoteMessage.getData().get("open_link_type"));
            intent.putExtra("status_sound",remoteMessage.getData().get("status_sound"));
            intent.putExtra("put_extra_name",remoteMessage.getData().get("put_extra_name"));
            intent.putExtra("put_extra_value",remoteMessage.getData().get("put_extra_value"));
            intent.putExtra("open_link",remoteMessage.getData().get("open_link"));

        }else if (click_action == null){
            // getLaunchIntentForPackage returns null when the package has no launcher entry; an
            // empty intent is used then so the PendingIntent can still be built.
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null) intent = new Intent();
        }else{
            // The click action string becomes the intent's action, so the tap opens whichever
            // activity declares that action in an intent filter. CLEAR_TOP removes activities
            // above an existing instance of it.
            intent = new Intent(click_action);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        }
        // Request code 0 is the same for every message, so FLAG_UPDATE_CURRENT makes the latest
        // message's extras replace those of any earlier pending intent. FLAG_ONE_SHOT lets it be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_default_notification);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(R.drawable.ic_stat_notifications)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(notification != null ? notification.getTitle() : null)
                        .setContentText(notification != null ? notification.getBody() : null)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder; creating a channel that
            // already exists leaves it as it is.
            NotificationChannel channel = new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            channel.setShowBadge(true);


        }
        // The fixed id 0 makes each notification replace the previous one, so at most one from
        // this service is on screen.
        notificationManager.notify(0, notificationBuilder.build());

        super.onMessageReceived(remoteMessage);
    }
}
