/*
 * Drives the app's background services and push handling under Robolectric, and checks what they
 * start, post and open. A boot broadcast starts TimerUpdateTime, whose onCreate starts
 * NotificationService; the service tests then run one tick of that service's timer task by hand
 * and read the request the stub server recorded and the notifications the shadow manager holds.
 * Push tests hand a built RemoteMessage to MyFirebaseMessagingService and follow each
 * notification's tap intent into Rabet, which routes on its extras to a screen, a browser, its own
 * page or the dashboard.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

/**
 * The background work (boot → TimerUpdateTime → NotificationService's poll and race alarm) and
 * push messages (MyFirebaseMessagingService → Rabet's routing).
 */
public class BackgroundTest extends AppTestBase {

    /**
     * A poll answer with every count at zero, for tests that need the poll to succeed without it
     * posting any count notifications.
     */
    private static final String NO_NEWS = "{\"success\": \"true\", \"count_message\": \"0\", \"count_objection\": \"0\","
            + " \"count_ticket\": \"0\", \"count_debugging\": \"0\"}";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric's notification manager shadow records each posted notification by id, which is
     * what the assertions below read.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The screen a notification's tap opens. */
    private static Intent tapOf(Notification notification) {
        // The content intent is a PendingIntent; its shadow gives back the saved Intent it would
        // launch, so the target class and extras can be checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String screenOf(Notification notification) {
        return tapOf(notification).getComponent().getClassName();
    }

    /** One tick of the service's timer, as its Timer thread runs it. */
    private static void tick(ServiceController<NotificationService> service) {
        // Runs the task on the test thread instead of waiting for its Timer schedule, so each call
        // is exactly one poll plus one alarm check.
        service.get().timerTask.run();
    }

    @Test
    public void bootRestartsOnlineTimerWhichStartsNotificationPoll() {
        // Robolectric records startService calls instead of running them, so the service the
        // receiver asked for can be read back and created by hand.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent timer = shadowOf(app()).getNextStartedService();
        assertEquals(TimerUpdateTime.class.getName(), timer.getComponent().getClassName());

        // create() runs TimerUpdateTime's onCreate, which is where NotificationService gets
        // started.
        ServiceController<TimerUpdateTime> service = Robolectric.buildService(TimerUpdateTime.class, timer).create();
        assertEquals(NotificationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void pollTurnsServerCountsIntoNotificationsOpeningTheirScreens() throws Exception {
        signIn();
        // Makes the racing table exist before the poll, unlike the fresh-install test below.
        new DbHelper(app()).query_racing("20", "30", "1", "dashboard");
        // Counts of 2, 1, 0 and 3 for messages, objections, tickets and debugging: the zero ticket
        // count posts nothing, so three notifications are expected.
        stub.route("/ApiUser/Notification", "{\"success\": \"true\", \"count_message\": \"2\", \"count_objection\": \"1\","
                + " \"count_ticket\": \"0\", \"count_debugging\": \"3\"}");
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        tick(service);
        // The poll sends the username that signIn stored.
        assertEquals("sara_ahmadi", awaitRequest("/ApiUser/Notification").param("username"));
        idleUntil(() -> notifications().size() == 3);
        // Each count type has its own notification id, 1 for messages through 4 for debugging, so
        // id 3 stays empty here because its count is 0.
        assertEquals(Messages.class.getName(), screenOf(notifications().getNotification(1)));
        assertEquals(ObjectionQuestion.class.getName(), screenOf(notifications().getNotification(2)));
        assertNull(notifications().getNotification(3));
        assertEquals(Debugging.class.getName(), screenOf(notifications().getNotification(4)));
        service.destroy();
    }

    @Test
    public void pollRunsOnFreshInstallBeforeRaceTableExists() throws Exception {
        // Only the user row exists, so the racing table has never been written; the test passes if
        // the poll still reaches the server.
        signIn();
        stub.route("/ApiUser/Notification", NO_NEWS);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        tick(service);
        awaitRequest("/ApiUser/Notification");
        service.destroy();
    }

    @Test
    public void raceAlarmRingsAtStoredMinuteOnlyWhenSwitchedOn() throws Exception {
        signIn();
        stub.route("/ApiUser/Notification", NO_NEWS);
        Calendar now = Calendar.getInstance();
        // Near the end of a minute, wait and reread the clock so the stored hour and minute still
        // match when the ticks run; otherwise the minute could roll over and the alarm would stay
        // silent.
        if (now.get(Calendar.SECOND) > 57) {
            Thread.sleep(3000);
            now = Calendar.getInstance();
        }
        // The host's media player knows the alarm sound the app ships.
        Uri sound = Uri.parse("android.resource://com.zalbedor/raw/" + R.raw.pergas_check);
        // Gives the shadow media player info for the app's alarm sound, so the service can load it
        // when the alarm rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo());
        DbHelper db = new DbHelper(app());
        db.query_racing(String.valueOf(now.get(Calendar.HOUR_OF_DAY)), String.valueOf(now.get(Calendar.MINUTE)), "1", "dashboard");
        // The from_setting write turns the alarm switch off; with it off, a tick at the stored
        // minute posts nothing.
        db.query_racing("", "", "0", "from_setting");
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        tick(service);
        assertEquals(0, notifications().size());

        // Switching it on alone makes the next tick, still within the same minute, ring and post
        // one notification that opens RaceQ.
        db.query_racing("", "", "1", "from_setting");
        tick(service);
        assertEquals(1, notifications().size());
        assertEquals(RaceQ.class.getName(), screenOf(notifications().getAllNotifications().get(0)));
        service.destroy();
    }

    @Test
    public void destroyStopsPollTimerAndItsRestoreStartsOnlineTimerAgain() {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        service.destroy();
        // TimerTask.cancel returns false when no run is left to prevent, which here shows
        // onDestroy already cancelled the task.
        assertFalse(service.get().timerTask.cancel());
        // onDestroy broadcasts the restore intent; idling the main looper delivers it to its
        // receiver, which starts TimerUpdateTime again.
        Intent restore = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.zalbedor", restore.getAction());
        assertEquals("torestore", restore.getStringExtra("Yourvalue"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerUpdateTime.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds the bundle in the key layout FCM uses: gcm.n.e marks it as carrying a notification,
     * the other gcm.n keys give title, body and click action, and data holds name/value pairs for
     * the data payload, so it needs an even count.
     */
    private static RemoteMessage push(String clickAction, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "آزمون جدید");
        bundle.putString("gcm.n.body", "آزمون فصل دوم منتشر شد");
        bundle.putString("gcm.n.click_action", clickAction);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static Notification received(RemoteMessage message) {
        // Calls onMessageReceived directly, as in the foreground, then reads id 0, the id these
        // push notifications are posted under.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        return notifications().getNotification(0);
    }

    @Test
    public void pushNotificationTapOpensRabetWhichOpensNamedScreenWithExtra() {
        Notification notification = received(push("Rabet", "action_intent", "ObjectionQuestion",
                "put_extra_name", "objection_id", "put_extra_value", "77", "open_link", "", "status_sound", "1"));
        assertEquals("آزمون جدید", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("آزمون فصل دوم منتشر شد", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapOf(notification);
        assertEquals(Rabet.class.getName(), tap.getComponent().getClassName());
        assertEquals("77", tap.getStringExtra("put_extra_value"));
        // In the background the system opens the click action itself, which Rabet answers to.
        ResolveInfo byAction = app().getPackageManager().resolveActivity(new Intent("Rabet"), PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(Rabet.class.getName(), byAction.activityInfo.name);

        // Rabet maps action_intent to the ObjectionQuestion class and passes put_extra_value on
        // under the put_extra_name key; the single extra checked below shows the routing keys
        // themselves are not passed on.
        Rabet rabet = Robolectric.buildActivity(Rabet.class, tap).setup().get();
        Intent next = nextStarted(rabet);
        assertEquals(ObjectionQuestion.class.getName(), next.getComponent().getClassName());
        assertEquals("77", next.getStringExtra("objection_id"));
        assertEquals(1, next.getExtras().size());
        assertTrue(rabet.isFinishing());
    }

    @Test
    public void laterPushOpensItsOwnContent() {
        received(push("Rabet", "put_extra_value", "111"));
        // Both pushes are posted under the same id, so the second tap must carry 222 rather than
        // the extras from the first push's pending intent.
        assertEquals("222", tapOf(received(push("Rabet", "put_extra_value", "222"))).getStringExtra("put_extra_value"));
    }

    @Test
    public void pushWithOtherClickActionOpensThatAction() {
        // Any click action other than Rabet becomes the tap intent's action, with CLEAR_TOP set.
        Intent tap = tapOf(received(push("com.zalbedor.OPEN_MESSAGES")));
        assertEquals("com.zalbedor.OPEN_MESSAGES", tap.getAction());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void pushWithoutClickActionOpensTheApp() {
        Intent tap = tapOf(received(push(null)));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * Extras come as name/value pairs, the same layout the push data uses.
     */
    private static Intent tapToRabet(String... extras) {
        Intent tap = new Intent(app(), Rabet.class);
        for (int i = 0; i < extras.length; i += 2) {
            tap.putExtra(extras[i], extras[i + 1]);
        }
        return tap;
    }

    @Test
    public void rabetOpensLinkInBrowserOrInItsOwnPage() {
        // With the browser link type, Rabet starts ACTION_VIEW for the link and finishes, ahead of
        // the action_intent also given.
        Rabet browser = Robolectric.buildActivity(Rabet.class, tapToRabet("open_link", "https://school.example/news/12",
                "open_link_type", "browser", "action_intent", "Ticket")).setup().get();
        Intent view = nextStarted(browser);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://school.example/news/12", view.getDataString());
        assertTrue(browser.isFinishing());

        // The in_app type loads the link into Rabet's own WebView and starts nothing.
        Rabet inApp = Robolectric.buildActivity(Rabet.class, tapToRabet("open_link", "https://school.example/news/12",
                "open_link_type", "in_app")).setup().get();
        WebView web = inApp.findViewById(R.id.web);
        assertEquals("https://school.example/news/12", shadowOf(web).getLastLoadedUrl());
        assertNull(nextStarted(inApp));
    }

    @Test
    public void rabetOpensDashboardForUnknownScreen() {
        // A screen name Rabet does not know falls back to the dashboard, with no extras.
        Rabet rabet = Robolectric.buildActivity(Rabet.class, tapToRabet("action_intent", "NoSuchScreen")).setup().get();
        Intent next = nextStarted(rabet);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
        assertTrue(rabet.isFinishing());
    }
}
