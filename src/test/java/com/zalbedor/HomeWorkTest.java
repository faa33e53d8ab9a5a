/*
 * Robolectric tests for the homework screen, run against a local API stub with a signed-in user.
 * Each test launches the screen, waits until the stub's list shows one row, and then works through
 * that first row. One test opens the teacher's comment dialog, one the sent-files web box, one the
 * answer dialog with its file picker and upload, and one sends a description. Requests are checked
 * through the stub, and results through toasts and dialogs. The answer-file tests share
 * `chooseAnswerFile`, which leaves the send dialog open with a 2048-byte file attached.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

/** Homework and grades: the list, the teacher's comment and file, sending an answer file and a description. */
public class HomeWorkTest extends AppTestBase {

    /**
     * The wait requires exactly one list child, so this only returns once the stub's list has
     * loaded; `row` depends on that first child being present.
     */
    private HomeWork openHomework(Intent intent) throws Exception {
        final HomeWork homework = launch(HomeWork.class, intent);
        idleUntil(() -> ((ListView) homework.findViewById(R.id.list)).getChildCount() == 1);
        return homework;
    }

    /**
     * Signs in through the base class before launching. The test that stores its own user in
     * `DbHelper` calls the intent overload directly so that user is kept.
     */
    private HomeWork openHomework() throws Exception {
        signIn();
        return openHomework(new Intent(RuntimeEnvironment.getApplication(), HomeWork.class));
    }

    private static View row(HomeWork homework, int id) {
        // Only the first list child is read, so calling this before the list has loaded would
        // throw a NullPointerException.
        return ((ListView) homework.findViewById(R.id.list)).getChildAt(0).findViewById(id);
    }

    @Test
    public void homeworkOpensFromDrawerAndShowsTheTeachersCommentAndFile() throws Exception {
        Intent intent = fromDrawer(R.id.nav_homework);
        assertEquals(HomeWork.class.getName(), intent.getComponent().getClassName());
        HomeWork homework = openHomework(intent);
        String shown = screenText(homework);
        // The screen text is passed as the failure message, so a mismatch prints everything that
        // was shown.
        assertTrue(shown, shown.contains("تکلیف فصل دوم\nدرس : فیزیک ۱\nاستاد : آقای مرادی\nنمره : 18\nشروع : 1403/01/15\nپایان : 1403/01/25"));
        ApiStub.Request asked = stub.last("/ApiHomeWork/Listed");
        // An unfiltered first load asks for type 1 and page 0.
        assertEquals("1", asked.param("type_homework"));
        assertEquals("0", asked.param("page_number"));
        // For type 1 the row's answer buttons are visible; the grades test expects them hidden for
        // type 2.
        assertEquals(View.VISIBLE, row(homework, R.id.ln_btn_homeworok).getVisibility());

        row(homework, R.id.teacher_comment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        assertEquals("پاسخ ها کامل است.", ((TextView) comment.findViewById(R.id.teacher_comment)).getText().toString().trim());
        assertEquals("دانلود فایل تکلیف", ((TextView) comment.findViewById(R.id.teacher_file)).getText().toString().trim());
    }

    @Test
    public void listThatCannotBeLoadedClosesItsLoadingDialogAndOffersRetry() throws Exception {
        signIn();
        // With the stub stopped, every request fails. Afterwards, any ProgressDialog that was
        // shown must no longer be showing, and a dialog with a retry button is expected.
        stub.stop();
        launch(HomeWork.class);
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogwifi_btnretry) != null);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(!(shown instanceof android.app.ProgressDialog) || !shown.isShowing());
        }
    }

    @Test
    public void gradesHideTheAnswerButtons() throws Exception {
        HomeWork homework = openHomework();
        ((Spinner) homework.findViewById(R.id.sp_type)).setSelection(1);
        // Clearing the recorded requests makes `awaitRequest` match the search request rather than
        // the request from the initial load.
        stub.clearRequests();
        homework.findViewById(R.id.btn_search).performClick();
        assertEquals("2", awaitRequest("/ApiHomeWork/Listed").param("type_homework"));
        // The row is checked only after the loading dialog closes, so the assertion reads the list
        // rebuilt for type 2.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, row(homework, R.id.ln_btn_homeworok).getVisibility());
    }

    @Test
    public void sentFilesBoxIsAskedForThisHomeworkAndUser() throws Exception {
        HomeWork homework = openHomework();
        row(homework, R.id.user_file).performClick();
        WebView box = ShadowDialog.getLatestDialog().findViewById(R.id.wb_html);
        // The box is a URL loaded into the dialog's WebView. Its query carries the user as u, the
        // password as p and the homework id as t, which is the same 611 later sent as test_id.
        Uri asked = Uri.parse(shadowOf(box).getLastLoadedUrl());
        assertEquals("/ApiHomeWork/LoadFileBox", asked.getPath());
        assertEquals("sara_ahmadi", asked.getQueryParameter("u"));
        assertEquals("123456", asked.getQueryParameter("p"));
        assertEquals("611", asked.getQueryParameter("t"));
    }

    @Test
    public void sentFilesBoxKeepsAPasswordWithAmpersandAndHash() throws Exception {
        // `&` and `#` would end the parameter or start a fragment if left unencoded, so reading p
        // back unchanged shows the password was encoded.
        new DbHelper(RuntimeEnvironment.getApplication()).insert_user("1001", "sara_ahmadi", "12&34#5",
                "سارا", "احمدی", "09121234567", "1009", "دختر", "avatar_1001.jpg", "1");
        HomeWork homework = openHomework(new Intent(RuntimeEnvironment.getApplication(), HomeWork.class));
        row(homework, R.id.user_file).performClick();
        WebView box = ShadowDialog.getLatestDialog().findViewById(R.id.wb_html);
        assertEquals("12&34#5", Uri.parse(shadowOf(box).getLastLoadedUrl()).getQueryParameter("p"));
    }

    /** Opens the answer dialog of the first homework and chooses a 2048-byte file in the picker. */
    private static Dialog chooseAnswerFile(HomeWork homework) throws Exception {
        row(homework, R.id.send_user_file).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        // The read permission is granted before the tap, so the tap leads to the picker being
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        send.findViewById(R.id.btn_file).performClick();
        Intent picker = shadowOf(homework).getNextStartedActivityForResult().intent;
        assertEquals(ExFilePickerActivity.class.getName(), picker.getComponent().getClassName());
        File answer = File.createTempFile("answer", ".pdf");
        // The file is written with exactly 2048 zero bytes, so the upload's `fileSize` can be
        // compared exactly.
        Files.write(answer.toPath(), new byte[2048]);
        // The result is built the way the picker would return it: the directory with a trailing
        // slash, plus a single file name, under the "RESULT" extra.
        shadowOf(homework).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT",
                new ExFilePickerResult(answer.getParent() + "/", Collections.singletonList(answer.getName()))));
        // The delete button shows only once a file has been accepted, so this confirms the result
        // was handled.
        assertEquals(View.VISIBLE, send.findViewById(R.id.btn_file_delete).getVisibility());
        return send;
    }

    @Test
    public void answerFileChosenInThePickerIsUploaded() throws Exception {
        Dialog send = chooseAnswerFile(openHomework());
        send.findViewById(R.id.btn_send_file).performClick();

        ApiStub.Request sent = awaitRequest("/ApiHomeWork/UploadAnswer");
        assertEquals("611", sent.param("test_id"));
        assertEquals("sara_ahmadi", sent.param("username"));
        assertEquals(2048, sent.fileSize("uploaded_file"));
        // The toast is awaited because the upload completes asynchronously.
        idleUntil(() -> "فایل با موفقیت ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        // A second tap, with no file chosen since, must not crash the screen.
        send.findViewById(R.id.btn_send_file).performClick();
    }

    @Test
    public void deletedAnswerFileIsNotSent() throws Exception {
        Dialog send = chooseAnswerFile(openHomework());
        // Deleting the file and then sending must produce the "choose a file first" toast, and no
        // UploadAnswer request may reach the stub.
        send.findViewById(R.id.btn_file_delete).performClick();
        send.findViewById(R.id.btn_send_file).performClick();
        assertEquals("لطفا ابتدا فایل را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiHomeWork/UploadAnswer"));
    }

    @Test
    public void descriptionIsSentWithLineBreaksAndConfirmed() throws Exception {
        HomeWork homework = openHomework();
        row(homework, R.id.send_user_file).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        ((EditText) send.findViewById(R.id.txt_comment)).setText("سوال ۱ حل شد\nسوال ۲ نیمه کاره است");
        send.findViewById(R.id.btn_send_description).performClick();

        ApiStub.Request sent = awaitRequest("/ApiHomeWork/UpdateDesc");
        assertEquals("611", sent.param("exam_id"));
        // Each newline typed in the EditText is sent as `<br />`.
        assertEquals("سوال ۱ حل شد<br />سوال ۲ نیمه کاره است", sent.param("description"));
        // The send dialog stays the latest dialog until the confirmation appears. Waiting for an
        // appcompat AlertDialog therefore waits for the reply.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("توضیحات شما ثبت شد", message.getText().toString());
    }
}
