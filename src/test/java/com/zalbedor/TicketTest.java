/*
 * Robolectric tests drive the Ticket screen against the API stub. The ticket list loads on launch;
 * tapping a row opens a thread dialog, where the user can reply with text plus an image or a
 * video, or close the ticket. A form for a new ticket opens from the action bar or, when
 * sp_id/sp_name extras are given, right after the list loads. openTickets and openThread wait for
 * the two rows the default answers give. pickVideo answers the file chooser with a 4321-byte file,
 * so the uploaded part's size can be checked. A successful send finishes the activity, while a
 * refused one keeps the dialog open and shows the server's message.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Support tickets: the list, one thread (reply with text and an image or video, close), a new ticket. */
public class TicketTest extends AppTestBase {

    /**
     * Waits for exactly two rows: the default list holds tickets 91 and 90.
     */
    private Ticket openTickets(Intent intent) throws Exception {
        signIn();
        final Ticket ticket = launch(Ticket.class, intent);
        idleUntil(() -> ((ListView) ticket.findViewById(R.id.list)).getChildCount() == 2);
        return ticket;
    }

    private Ticket openTickets() throws Exception {
        return openTickets(new Intent(RuntimeEnvironment.getApplication(), Ticket.class));
    }

    /** Taps the ticket's row and waits for its messages. */
    private static Dialog openThread(Ticket ticket) throws Exception {
        ListView list = ticket.findViewById(R.id.list);
        // Fires the ListView's item-click listener for position 0 directly, without a touch event.
        // The dialog it shows is the newest one.
        list.performItemClick(list.getChildAt(0), 0, 0);
        final Dialog thread = ShadowDialog.getLatestDialog();
        // Two messages are in the default thread of ticket 91.
        idleUntil(() -> ((ListView) thread.findViewById(R.id.list_cm)).getChildCount() == 2);
        return thread;
    }

    /** Picks a video in the chooser the screen started and returns its file. */
    private static File pickVideo(Activity screen, View button) throws Exception {
        button.performClick();
        // Taking the started intent from the ForResult queue keeps its request code. receiveResult
        // then hands the picked file back to the screen's onActivityResult under that code.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A real temp file of 4321 zero bytes, so the upload tests can tell the sent file's size.
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[4321]);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return video;
    }

    /** Taps the action bar's "new ticket" view. */
    private static void tapNewTicket(Ticket ticket) {
        ((androidx.appcompat.widget.Toolbar) ticket.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .findItem(R.id.btn_add_ticket).getActionView().performClick();
    }

    @Test
    public void ticketListThatCannotLoadClosesItsDialogAndSaysSo() throws Exception {
        signIn();
        // Stopping the stub before launch makes the list request fail. The loading dialog must
        // then close, and a connection-error toast must appear.
        stub.stop();
        launch(Ticket.class);
        final Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        assertEquals("اتصال به سرور با مشکل مواجه شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ticketsOpenFromDashboardAndShowAThread() throws Exception {
        MainActivity main = dashboard();
        ((View) main.findViewById(R.id.cart_badge_ticket).getParent()).performClick();
        // Tapping the parent of the ticket badge on the dashboard starts Ticket, as the drawer
        // item does.
        Intent intent = nextStarted(main);
        assertEquals(Ticket.class.getName(), intent.getComponent().getClassName());
        assertEquals(Ticket.class.getName(), fromDrawer(main, R.id.nav_ticket).getComponent().getClassName());

        Ticket ticket = openTickets(intent);
        String shown = screenText(ticket);
        // Each row shows the subject, the ticket id, its state and its date as separate lines.
        // Ticket 91 is open and ticket 90 is closed.
        assertTrue(shown, shown.contains("موضوع : مشکل در پرداخت\n91\nباز\n1403/01/20"));
        assertTrue(shown, shown.contains("موضوع : سوال درباره بسته\n90\nبسته"));

        Dialog thread = openThread(ticket);
        // The thread is fetched by the tapped row's ticket id, sent as tid.
        assertEquals("91", stub.last("/ApiSupport/TicketComment").param("tid"));
        ListView messages = thread.findViewById(R.id.list_cm);
        assertEquals("مبلغ از حساب من کم شد ولی بسته فعال نشد.",
                ((TextView) messages.getChildAt(0).findViewById(R.id.message_body)).getText().toString());
        assertEquals("1403/01/20 11:30", ((TextView) messages.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // The close button shows for ticket 91, which the list marks as open.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.btn_close_ticket).getVisibility());
    }

    @Test
    public void replyWithAnImageIsPostedToTheThread() throws Exception {
        Ticket ticket = openTickets();
        Dialog thread = openThread(ticket);
        // Storage read permission is granted before the image is picked; the video tests grant
        // none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        QaTest.pickImage(ticket, thread.findViewById(R.id.btn_send_image));
        ((EditText) thread.findViewById(R.id.txt_comment_ticket)).setText("ممنون\nمشکل حل شد");
        thread.findViewById(R.id.btn_send_comment).performClick();

        ApiStub.Request sent = awaitRequest("/ApiSupport/SendTicketComment");
        assertEquals("91", sent.param("tid"));
        // Line breaks in the reply are sent as <br /> in cmt.
        assertEquals("ممنون<br />مشکل حل شد", sent.param("cmt"));
        // The username is that of the user signIn set up.
        assertEquals("sara_ahmadi", sent.param("username"));
        assertTrue(sent.param("image_name").length() > 0);
        // An image goes only as image_name and sends no file part (fileSize gives -1), unlike a
        // video's 4321-byte part.
        assertEquals(-1, sent.fileSize("file"));
        // A successful reply finishes the whole Ticket activity, not just the dialog.
        idleUntil(ticket::isFinishing);
        assertEquals("تیکت با موفقیت ثبت شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyWithAVideoSendsTheFile() throws Exception {
        Ticket ticket = openTickets();
        Dialog thread = openThread(ticket);
        pickVideo(ticket, thread.findViewById(R.id.btn_send_video));
        ((EditText) thread.findViewById(R.id.txt_comment_ticket)).setText("فیلم خطا");
        thread.findViewById(R.id.btn_send_comment).performClick();

        ApiStub.Request sent = awaitRequest("/ApiSupport/SendTicketComment");
        assertEquals(4321, sent.fileSize("file"));
        // A video reply sends the file part and no image_name.
        assertNull(sent.param("image_name"));
        idleUntil(ticket::isFinishing);
    }

    @Test
    public void closingATicketAsksFirst() throws Exception {
        Ticket ticket = openTickets();
        openThread(ticket).findViewById(R.id.btn_close_ticket).performClick();
        // Closing asks first. No request is sent until the positive button is tapped.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("آیا گفتگوی خود را خاتمه می دهید؟", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("91", awaitRequest("/ApiSupport/CloseTicket").param("tid"));
        idleUntil(ticket::isFinishing);
        assertEquals("تیکت بسته شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelTicketGoesToTheAddresseeWithPriorityTypeAndVideo() throws Exception {
        // With sp_id and sp_name extras, the new-ticket form opens as soon as the list has loaded,
        // addressed to that person.
        Ticket ticket = openTickets(new Intent(RuntimeEnvironment.getApplication(), Ticket.class)
                .putExtra("sp_id", "21").putExtra("sp_name", "خانم رحیمی"));
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("ارسال تیکت به: خانم رحیمی", ((TextView) form.findViewById(R.id.tv_sp)).getText().toString());
        ((EditText) form.findViewById(R.id.txt_title_ticket)).setText("برنامه مطالعه");
        ((Spinner) form.findViewById(R.id.sp_priority_ticket)).setSelection(2);
        ((Spinner) form.findViewById(R.id.sp_type_ticket)).setSelection(1);
        ((EditText) form.findViewById(R.id.txt_comment_ticket)).setText("برای هفته بعد برنامه می خواهم");
        pickVideo(ticket, form.findViewById(R.id.btn_select_video));
        // Once a video is picked, the image button is hidden, so a ticket carries one attachment.
        assertEquals(View.GONE, form.findViewById(R.id.btn_select_image).getVisibility());
        form.findViewById(R.id.btn_send_ticket).performClick();

        ApiStub.Request sent = awaitRequest("/ApiSupport/SendTicket");
        assertEquals("برنامه مطالعه", sent.param("title"));
        assertEquals("برای هفته بعد برنامه می خواهم", sent.param("cmt"));
        // Spinner positions are sent counted from 1: priority position 2 goes as "3" and type
        // position 1 as "2".
        assertEquals("3", sent.param("priority"));
        assertEquals("2", sent.param("type"));
        assertEquals("21", sent.param("sp_id"));
        assertEquals(4321, sent.fileSize("file"));
        idleUntil(ticket::isFinishing);
    }

    @Test
    public void newTicketFromMenuWithAnImageAndNoAddressee() throws Exception {
        Ticket ticket = openTickets();
        tapNewTicket(ticket);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, form.findViewById(R.id.ln_sp).getVisibility());
        ((EditText) form.findViewById(R.id.txt_title_ticket)).setText("خطای ورود");
        ((EditText) form.findViewById(R.id.txt_comment_ticket)).setText("رمز را نمی پذیرد");
        QaTest.pickImage(ticket, form.findViewById(R.id.btn_select_image));
        form.findViewById(R.id.btn_send_ticket).performClick();

        ApiStub.Request sent = awaitRequest("/ApiSupport/SendTicket");
        // Untouched spinners stay at position 0, which goes as "1".
        assertEquals("1", sent.param("priority"));
        assertEquals("1", sent.param("type"));
        // Without the extras, the addressee row is hidden and sp_id is not sent at all.
        assertNull(sent.param("sp_id"));
        assertTrue(sent.param("image_name").length() > 0);
        idleUntil(ticket::isFinishing);
    }

    @Test
    public void tooShortTicketIsNotSent() throws Exception {
        Ticket ticket = openTickets();
        tapNewTicket(ticket);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txt_title_ticket)).setText("a");
        ((EditText) form.findViewById(R.id.txt_comment_ticket)).setText("متن تیکت");
        form.findViewById(R.id.btn_send_ticket).performClick();
        assertEquals("لطفا عنوان و متن را وارد نمایید.", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiSupport/SendTicket"));
    }

    @Test
    public void refusedTicketAndReplyKeepTheFormAndSayWhy() throws Exception {
        // A reply with success "false" carries a message, which the screen shows instead of
        // finishing.
        stub.route("/ApiSupport/SendTicket", "{\"success\": \"false\", \"message\": \"عنوان تیکت تکراری است\"}");
        stub.route("/ApiSupport/SendTicketComment", "{\"success\": \"false\", \"message\": \"این تیکت بسته شده است\"}");
        final Ticket ticket = openTickets();
        tapNewTicket(ticket);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txt_title_ticket)).setText("خطای ورود");
        ((EditText) form.findViewById(R.id.txt_comment_ticket)).setText("رمز را نمی پذیرد");
        form.findViewById(R.id.btn_send_ticket).performClick();
        awaitRequest("/ApiSupport/SendTicket");
        // showedToast checks every toast shown so far, not only the latest.
        idleUntil(() -> ShadowToast.showedToast("عنوان تیکت تکراری است"));
        assertTrue(form.isShowing());

        Dialog thread = openThread(ticket);
        ((EditText) thread.findViewById(R.id.txt_comment_ticket)).setText("هنوز مشکل دارم");
        thread.findViewById(R.id.btn_send_comment).performClick();
        awaitRequest("/ApiSupport/SendTicketComment");
        idleUntil(() -> ShadowToast.showedToast("این تیکت بسته شده است"));
        assertTrue(thread.isShowing());
        // The success toast never appeared, and the activity is still running after both refusals.
        assertFalse(ShadowToast.showedToast("تیکت با موفقیت ثبت شد."));
        assertFalse(ticket.isFinishing());
    }
}
