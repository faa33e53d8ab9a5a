package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zalbedor.stub.ApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app's screens against the stand-in of the school's web server, with a signed-in user
 * where a test asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiStub stub;

    @Before
    public void startStub() throws Exception {
        stub = ApiStub.start();
        System.setProperty(ApiStub.WEBSITE_PROPERTY, stub.baseUrl());
    }

    @After
    public void stopStub() {
        stub.stop();
        System.clearProperty(ApiStub.WEBSITE_PROPERTY);
    }

    /** Stores the active user the app signs in with, as Login does. */
    protected void signIn() {
        new DbHelper(RuntimeEnvironment.getApplication()).insert_user("1001", "sara_ahmadi", "123456",
                "سارا", "احمدی", "09121234567", "1009", "دختر", "avatar_1001.jpg", "1");
    }

    /**
     * Opens the screen as the host does and lets it draw (its options menu included) before the
     * stand-in's answers reach it, as they would from a real server.
     */
    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        stub.hold();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        stub.release();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper, where Volley hands its answers over, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the screen");
    }

    /** Waits until the stand-in has received a request on the path and returns the last one. */
    protected ApiStub.Request awaitRequest(final String path) throws Exception {
        idleUntil(() -> stub.last(path) != null);
        return stub.last(path);
    }

    /** The visible texts (or hints of empty fields) of the activity's window, top to bottom. */
    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** The next activity the app started, as the host would open it. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in and opens the dashboard (MainActivity), as the launcher does. */
    protected MainActivity dashboard() {
        signIn();
        return launch(MainActivity.class);
    }

    /** Picks the drawer item on the dashboard; returns what it started. */
    protected static Intent fromDrawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return nextStarted(main);
    }

    /** Signs in, opens the dashboard and picks the drawer item; returns what it started. */
    protected Intent fromDrawer(int item) {
        return fromDrawer(dashboard(), item);
    }

    /** The host's fragment of that type (e.g. one of its tabs). */
    protected static <F extends Fragment> F tab(AppCompatActivity host, Class<F> type) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the list's adapter holds the row and returns it as the adapter builds it. */
    protected static View awaitRow(final ListView list, final int position) throws Exception {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits until the list holds the row, then taps it. */
    protected static void awaitAndClickRow(ListView list, int position) throws Exception {
        list.performItemClick(awaitRow(list, position), position, position);
    }

    /** The text of a TextView. */
    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the activity's TextView with that id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's TextView with that id. */
    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under a view, top to bottom (no hints, unlike screenText). */
    protected static String viewText(View view) {
        StringBuilder text = new StringBuilder();
        collectVisibleText(view, text);
        return text.toString();
    }

    private static void collectVisibleText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectVisibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** JSON written with ' for ". */
    protected static String json(String text) {
        return text.replace('\'', '"');
    }

    /** The intent starts that screen. */
    protected static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
