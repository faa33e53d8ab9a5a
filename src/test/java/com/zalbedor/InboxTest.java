/*
 * Robolectric tests for the messages, question-objection and supervisor-panel screens, each
 * reached from the dashboard or drawer. Each test launches a screen through `openList`, which
 * waits for a fixed number of list rows from the stub. The test then checks the visible text, the
 * parameters of the requests sent, and the dialogs or activities that clicks start. Objection
 * tests replace the stub's listing with `OBJECTIONS`. Two further tests cover a stopped stub and a
 * pushed objection id.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Received messages, objections to questions with the admin's reply, supervisor panels. */
public class InboxTest extends AppTestBase {

    /**
     * A single objection with objid 71 makes the list one row. Its pages value "1,2" yields the
     * two page buttons counted in `objectionPagesLoadTheirPage`.
     */
    private static final String OBJECTIONS = "{\"response_objection\": [{\"objid\": \"71\", \"date_send\": \"1403/01/19\", "
            + "\"lesson\": \"ریاضی ۱\", \"q_id\": \"40212\", \"test_id\": \"2051\", \"test_name\": \"آزمون فصل اول ریاضی\", "
            + "\"status\": \"پاسخ داده شد\", \"message\": \"به نظرم گزینه ۴ هم درست است.\"}], "
            + "\"response_test_page\": [{\"pages\": \"1,2\"}]}";

    /**
     * The row count must match exactly, so a fixture change that adds or removes items makes the
     * wait fail.
     */
    private <T extends android.app.Activity> T openList(Class<T> screen, Intent intent, final int rows) throws Exception {
        final T activity = launch(screen, intent);
        idleUntil(() -> ((ListView) activity.findViewById(R.id.list)).getChildCount() == rows);
        return activity;
    }

    @Test
    public void messagesOpenFromDashboardMenuAndDrawerAndShowTheirBodies() throws Exception {
        MainActivity main = dashboard();
        ((View) main.findViewById(R.id.cart_badge_message).getParent()).performClick();
        Intent intent = nextStarted(main);
        assertEquals(Messages.class.getName(), intent.getComponent().getClassName());
        assertEquals(Messages.class.getName(), fromDrawer(main, R.id.nav_notif).getComponent().getClassName());

        Messages messages = openList(Messages.class, intent, 2);
        String shown = screenText(messages);
        assertTrue(shown, shown.contains("آزمون جدید\n1403/01/20\nآزمون فصل دوم ریاضی فعال شد."));
        assertTrue(shown, shown.contains("خوش آمدید\n1403/01/12"));
        assertEquals("sara_ahmadi", stub.last("/ApiMessage/Listed").param("username"));
    }

    @Test
    public void objectionsOpenFromDrawerAndShowTheAdminsReply() throws Exception {
        stub.route("/ApiObjection/Listed", OBJECTIONS);
        Intent intent = fromDrawer(dashboard(), R.id.nav_objection);
        assertEquals(ObjectionQuestion.class.getName(), intent.getComponent().getClassName());
        ObjectionQuestion objections = openList(ObjectionQuestion.class, intent, 1);
        String shown = screenText(objections);
        assertTrue(shown, shown.contains("آزمون : آزمون فصل اول ریاضی\nکد آزمون : 2051\nشناسه سوال : 40212\nدرس : ریاضی ۱"));
        assertTrue(shown, shown.contains("پاسخ داده شد"));
        // The first objection load asks for page 0.
        assertEquals("0", stub.last("/ApiObjection/Listed").param("page_number"));

        ListView list = objections.findViewById(R.id.list);
        // Clicking the row opens the reply dialog, which fetches the comment using the row's objid
        // 71.
        list.performItemClick(list.getChildAt(0), 0, 0);
        final WebView reply = ShadowDialog.getLatestDialog().findViewById(R.id.wb_answer);
        assertEquals("71", awaitRequest("/ApiObjection/Objection_Comment").param("obj_id"));
        // The WebView is filled with `loadDataWithBaseURL` only after the comment response
        // arrives, so the test waits for that call first.
        idleUntil(() -> shadowOf(reply).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(reply).getLastLoadDataWithBaseURL().data.contains("گزینه ۳ تنها پاسخ درست است"));
    }

    @Test
    public void objectionPagesLoadTheirPage() throws Exception {
        stub.route("/ApiObjection/Listed", OBJECTIONS);
        signIn();
        ObjectionQuestion objections = openList(ObjectionQuestion.class,
                new Intent(RuntimeEnvironment.getApplication(), ObjectionQuestion.class), 1);
        LinearLayout pages = objections.findViewById(R.id.ln_answer);
        assertEquals(2, pages.getChildCount());
        stub.clearRequests();
        // The second page button, built from the "2" in the pages value, asks for page_number "2".
        pages.getChildAt(1).performClick();
        assertEquals("2", awaitRequest("/ApiObjection/Listed").param("page_number"));
    }

    @Test
    public void objectionListThatCannotLoadClosesItsLoadingAndSaysSo() throws Exception {
        signIn();
        stub.stop();
        launch(ObjectionQuestion.class, new Intent(RuntimeEnvironment.getApplication(), ObjectionQuestion.class));
        // The dialog is captured right after launch, while the loading dialog is still the latest
        // one.
        final Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        assertEquals("خطا در دریافت اطلاعات", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushedObjectionOpensItsReplyAtOnce() throws Exception {
        signIn();
        // The objection_id extra opens the reply dialog for objection 71 with no row click.
        launch(ObjectionQuestion.class, new Intent(RuntimeEnvironment.getApplication(), ObjectionQuestion.class)
                .putExtra("objection_id", "71"));
        Dialog reply = ShadowDialog.getLatestDialog();
        assertTrue(reply.isShowing());
        assertEquals("71", awaitRequest("/ApiObjection/Objection_Comment").param("obj_id"));
    }

    @Test
    public void panelsOpenFromDrawerAndSendATicketToOne() throws Exception {
        Intent intent = fromDrawer(dashboard(), R.id.nav_my_panel);
        assertEquals(Mypanels.class.getName(), intent.getComponent().getClassName());
        Mypanels panels = openList(Mypanels.class, intent, 2);
        String shown = screenText(panels);
        assertTrue(shown, shown.contains("مشاور\nمشاور تحصیلی"));
        assertTrue(shown, shown.contains("مدرسه\nمدرسه"));
        ListView list = panels.findViewById(R.id.list);
        // The second panel's ticket row is gone, so only the first panel offers tickets.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ln_send_ticket).getVisibility());

        list.getChildAt(0).findViewById(R.id.send_ticket).performClick();
        Intent ticket = nextStarted(panels);
        assertEquals(Ticket.class.getName(), ticket.getComponent().getClassName());
        // The ticket screen receives the panel's id and name as the sp_id and sp_name extras.
        assertEquals("21", ticket.getStringExtra("sp_id"));
        assertEquals("خانم رحیمی", ticket.getStringExtra("sp_name"));
    }
}
