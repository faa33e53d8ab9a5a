/*
 * Tests for startup: the launcher with no stored user forwards to Login and finishes; a valid
 * login stores the user and the dashboard shows charge and badges; bad or blank input keeps Login
 * open. Blank input is expected to be refused before any request is sent, so the stub records
 * nothing. The online-time service is checked by advancing the main looper clock by the
 * timer_update interval and waiting for its checkonline post.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start: launcher without a user → Login → dashboard, and the online-time service. */
public class StartTest extends AppTestBase {

    /**
     * setup() runs the full create, start and resume cycle before the fields are filled. The
     * method returns right after the click, so callers must wait for the response themselves.
     */
    private Login typeAndLogin(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void launchWithoutUserOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());
        // The launcher finishes itself after forwarding, so back does not return to it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginStoresUserAndDashboardShowsChargeAndBadges() throws Exception {
        final Login login = typeAndLogin("sara_ahmadi", "123456");
        idleUntil(() -> login.isFinishing());
        assertEquals("sara_ahmadi", stub.last("/ApiUser/Login").param("username"));
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        Cursor user = new DbHelper(RuntimeEnvironment.getApplication()).query_user();
        // Column 0 of query_user holds the user id and column 2 the password, which the dashboard
        // call later sends.
        assertEquals("1001", user.getString(0));
        assertEquals("123456", user.getString(2));

        final MainActivity main = launch(MainActivity.class);
        idleUntil(() -> "25000".contentEquals(((TextView) main.findViewById(R.id.tv_charge)).getText()));
        // The dashboard request sends the stored password, not one typed on this screen.
        assertEquals("123456", stub.last("/ApiUser/dashboard").param("password"));
        assertEquals("2", ((TextView) main.findViewById(R.id.cart_badge_message)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.cart_badge_ticket)).getText().toString());
        // With a user stored, MainActivity stays open instead of forwarding to Login.
        assertNull(nextStarted(main));
    }

    @Test
    public void wrongPasswordKeepsLoginAndShowsRefusal() throws Exception {
        Login login = typeAndLogin("sara_ahmadi", "wrong");
        awaitRequest("/ApiUser/Login");
        idleUntil(() -> "نام کاربری یا رمز عبور اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused login leaves no active user in the database.
        assertEquals(0, new DbHelper(RuntimeEnvironment.getApplication()).query_user_active().getCount());
    }

    @Test
    public void emptyFieldNeverReachesServer() throws Exception {
        // A lone space counts as an empty password.
        typeAndLogin("sara_ahmadi", " ");
        // The pause gives any background request time to reach the stub before the test checks
        // that none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("لطفا رمز عبور را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.requests().isEmpty());
    }

    @Test
    public void onlineTimeServicePostsStoredUser() throws Exception {
        signIn();
        // Start flags 0 and start id 1.
        ServiceController<TimerUpdateTime> service = Robolectric.buildService(TimerUpdateTime.class).create().startCommand(0, 1);
        // Advancing the main looper by timer_update milliseconds lets the scheduled post run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new ApiUrl().timer_update));
        assertEquals("sara_ahmadi", awaitRequest("/ApiProfile/checkonline").param("username"));
        // Destroying the service keeps its timer from running on after the test.
        service.destroy();
    }
}
