/*
 * Tests the question threads against the stubbed server. Debugging lists threads with page buttons
 * and a lesson filter. AddDebugging sends a new text, image or voice request for a chosen package,
 * grade and lesson, then opens the thread. DebuggingComment shows one thread with its question,
 * replies, voice playback and closing. DebugQuestions loads the clinic page. listed and thread
 * build the JSON bodies routed to the stub, while pickImage and record answer the image picker and
 * fill the recorder's output, so uploads carry real files. Each AddDebugging opened through
 * openNewRequest is remembered so the @After method can stop its timer thread after the test.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalbedor.stub.ApiStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Q&A threads: the list, a new request (text, image, voice), one thread, the clinic questions page. */
public class QaTest extends AppTestBase {

    /**
     * Builds two threads. 871 belongs to test 2051's question 40211 (type_q "q"); 872 is a general
     * one (type_q "f") with test and question ids 0. The lessons have ids 0 and 5. pages is a
     * comma list, and each entry becomes one page button, so "1,2,3" gives three.
     */
    private static String listed(String pages) {
        return "{\"response_debugging\": ["
                + "{\"debug_id\": \"871\", \"test_name\": \"آزمون فصل اول ریاضی\", \"test_id\": \"2051\", \"q_id\": \"40211\", "
                + "\"lesson\": \"ریاضی ۱\", \"count_message\": \"1\", \"date_send\": \"1403/01/20\", \"status\": \"پاسخ داده شده\", "
                + "\"type_q\": \"q\", \"status_debug\": \"باز\"}, "
                + "{\"debug_id\": \"872\", \"test_name\": \"متفرقه\", \"test_id\": \"0\", \"q_id\": \"0\", \"lesson\": \"فیزیک ۱\", "
                + "\"count_message\": \"0\", \"date_send\": \"1403/01/22\", \"status\": \"در انتظار پاسخ\", \"type_q\": \"f\", "
                + "\"status_debug\": \"بسته\"}], "
                + "\"response_debugging_lesson\": [{\"id\": \"0\", \"title\": \"همه دروس\"}, {\"id\": \"5\", \"title\": \"ریاضی ۱\"}], "
                + "\"response_test_page\": [{\"pages\": \"" + pages + "\"}]}";
    }

    /** A thread's messages (one of the user's, one of support's) and its state: price "0" is open. */
    private static String thread(String supportType, String supportMessage, String price, String typeQuestion) {
        // The first message is the user's (user_id 1001) and the second is support's (user_id 0),
        // set by supportType and supportMessage. Passing "voice" with a file address makes it
        // playable. Other tests show that price "0" with type "q" loads the question, while "5"
        // with "f" gives a closed thread without one.
        return "{\"response_debug_comment\": ["
                + "{\"id\": \"1\", \"debug_id\": \"871\", \"type_msg\": \"text\", \"user_id\": \"1001\", "
                + "\"message\": \"در حل این سوال به مشکل خوردم.\", \"date_msg\": \"1403/01/20 18:30\", \"status\": \"1\"}, "
                + "{\"id\": \"2\", \"debug_id\": \"871\", \"type_msg\": \"" + supportType + "\", \"user_id\": \"0\", "
                + "\"message\": \"" + supportMessage + "\", \"date_msg\": \"1403/01/20 19:05\", \"status\": \"1\"}], "
                + "\"response_debug_status\": [{\"price\": \"" + price + "\", \"type_question\": \"" + typeQuestion + "\", "
                + "\"date_send\": \"1403/01/20\", \"lesson\": \"ریاضی ۱\", \"test_id\": \"2051\"}]}";
    }

    /**
     * Every AddDebugging this test launched, for stopVisitTimeThreads to reach.
     */
    private final List<AddDebugging> newRequestScreens = new ArrayList<>();

    private AddDebugging openNewRequest() {
        AddDebugging add = launch(AddDebugging.class);
        newRequestScreens.add(add);
        return add;
    }

    /**
     * AddDebugging's visit-time thread never stops by itself and outlives the screen: stop it and
     * send its last tick to a looper that has quit, so that it cannot reach a later test.
     */
    @After
    public void stopVisitTimeThreads() {
        // Starting and then quitting the HandlerThread gives a Looper that no longer runs. A
        // Handler on it drops anything posted to it, so the screen's final tick goes nowhere.
        HandlerThread nowhere = new HandlerThread("nowhere");
        nowhere.start();
        Looper quit = nowhere.getLooper();
        nowhere.quit();
        for (AddDebugging add : newRequestScreens) {
            add.continue_or_stop = false;
            add.mHandler = new Handler(quit);
        }
    }

    private DebuggingComment openThread() throws Exception {
        signIn();
        final DebuggingComment screen = launch(DebuggingComment.class,
                new Intent(RuntimeEnvironment.getApplication(), DebuggingComment.class).putExtra("debug_id", "871"));
        // Both messages of the thread are laid out once the list has two children.
        idleUntil(() -> ((ListView) screen.findViewById(R.id.list)).getChildCount() == 2);
        return screen;
    }

    /** Taps the button, chooses "gallery" in the picker's options and returns an image as ImagePickerActivity does. */
    static void pickImage(Activity screen, View button) throws Exception {
        // Granted first so the tap opens the picker options directly, without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        button.performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Item 1 of the options is passed to ImagePickerActivity as image_picker_option 1, which
        // is checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("image_picker_option", -1));
        // A real 40×30 PNG is written, and its file Uri is returned as the "path" extra. The
        // screen therefore has an actual file to read and upload.
        File image = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(image)));
    }

    /** Grants recording, taps start, writes what the microphone would have recorded, taps stop. */
    static void record(View start, View stop, Callable<MediaRecorder> recorder) throws Exception {
        // The recorder is read through a Callable because the start click is what creates it; it
        // is read only after that click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.performClick();
        // 1234 zero bytes are written to the shadow recorder's output path before stop, so the
        // uploaded file has the size the tests check with fileSize.
        Files.write(new File(shadowOf(recorder.call()).getOutputPath()).toPath(), new byte[1234]);
        stop.performClick();
    }

    @Test
    public void threadListShowsThreadsAndOpensThreadNewRequestAndClinic() throws Exception {
        // Pages "1" gives a single page button.
        stub.route("/ApiDebugging/Listed", listed("1"));
        Intent intent = fromDrawer(R.id.nav_debugging);
        assertEquals(Debugging.class.getName(), intent.getComponent().getClassName());
        final Debugging debugging = launch(Debugging.class, intent);
        final ListView list = debugging.findViewById(R.id.list);
        idleUntil(() -> list.getChildCount() == 2);
        String shown = screenText(debugging);
        assertTrue(shown, shown.contains("آزمون فصل اول ریاضی\nکد آزمون : 2051\nشناسه سوال : 40211"));
        assertTrue(shown, shown.contains("گفتگو باز است"));
        // The first load asks for lesson 0 and page 0.
        assertEquals("0", stub.last("/ApiDebugging/Listed").param("lesson_id"));
        assertEquals("0", stub.last("/ApiDebugging/Listed").param("page_number"));

        // Row 0 is thread 871, which opens as a DebuggingComment for that id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent thread = nextStarted(debugging);
        assertEquals(DebuggingComment.class.getName(), thread.getComponent().getClassName());
        assertEquals("871", thread.getStringExtra("debug_id"));
        // The menu opens the new-request screen and the clinic questions page.
        shadowOf(debugging).clickMenuItem(R.id.btn_add);
        assertEquals(AddDebugging.class.getName(), nextStarted(debugging).getComponent().getClassName());
        shadowOf(debugging).clickMenuItem(R.id.btn_debug_questions);
        assertEquals(DebugQuestions.class.getName(), nextStarted(debugging).getComponent().getClassName());
    }

    @Test
    public void pageButtonsLoadTheirPageAndLessonSearchRebuildsThem() throws Exception {
        // The route holds a list of cases. The first answers with one page when lesson_id is 5,
        // and the second answers any other request with three pages.
        stub.route("/ApiDebugging/Listed", "[{\"when\": {\"lesson_id\": \"5\"}, \"response\": " + listed("1") + "}, "
                + "{\"response\": " + listed("1,2,3") + "}]");
        signIn();
        final Debugging debugging = launch(Debugging.class);
        final LinearLayout pages = debugging.findViewById(R.id.ln_answer);
        idleUntil(() -> pages.getChildCount() == 3);

        stub.clearRequests();
        // Child 2 is the third button, and it asks for page_number 3. Buttons count from 1, while
        // the first load asked for page 0.
        pages.getChildAt(2).performClick();
        assertEquals("3", awaitRequest("/ApiDebugging/Listed").param("page_number"));
        // Waiting for the page's progress dialog to close keeps this load apart from the search
        // that follows.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        ((Spinner) debugging.findViewById(R.id.sp_lesson)).setSelection(1);
        // Spinner position 1 is lesson 5, which the search below sends.
        stub.clearRequests();
        debugging.findViewById(R.id.btn_search).performClick();
        ApiStub.Request search = awaitRequest("/ApiDebugging/Listed");
        assertEquals("5", search.param("lesson_id"));
        assertEquals("0", search.param("page_number"));
        // The search restarts at page 0, and lesson 5's one-page answer rebuilds the buttons down
        // to one.
        idleUntil(() -> pages.getChildCount() == 1);
    }

    @Test
    public void pageButtonBeforeAnyLessonListLoadsThePageOfAllLessons() throws Exception {
        // No lesson list yet: the server marks it with the "false" sentinel.
        stub.route("/ApiDebugging/Listed", listed("1,2").replace("{\"id\": \"0\", \"title\": \"همه دروس\"}, "
                + "{\"id\": \"5\", \"title\": \"ریاضی ۱\"}", "{\"id\": \"false\"}"));
        signIn();
        final Debugging debugging = launch(Debugging.class);
        final LinearLayout pages = debugging.findViewById(R.id.ln_answer);
        // The page list "1,2" gives two buttons.
        idleUntil(() -> pages.getChildCount() == 2);

        stub.clearRequests();
        pages.getChildAt(1).performClick();
        ApiStub.Request page = awaitRequest("/ApiDebugging/Listed");
        // With no lesson list, the page load falls back to lesson 0.
        assertEquals("0", page.param("lesson_id"));
        assertEquals("2", page.param("page_number"));
    }

    /** Waits for the packages, picks package 12, grade 1009 and lesson 5. */
    private AddDebugging openNewRequestAndChoose() throws Exception {
        signIn();
        final AddDebugging add = openNewRequest();
        final Spinner grades = add.findViewById(R.id.sp_grade);
        // The package row appears once Load_package answers.
        idleUntil(() -> add.findViewById(R.id.ln_package).getVisibility() == View.VISIBLE);
        // setSelection(int) under Robolectric also calls the listener itself: the package would load twice.
        ((Spinner) add.findViewById(R.id.sp_package)).setSelection(1, false);
        idleUntil(() -> grades.getAdapter() != null && grades.getAdapter().getCount() == 2);
        // Choosing a package loads its grades and lessons for that id.
        assertEquals("12", stub.last("/ApiDebugging/Load_Grade_Lesson").param("packageid"));
        // Grade position 1 and lesson position 1 are the 1009 and 5 the send tests expect.
        grades.setSelection(1);
        ((Spinner) add.findViewById(R.id.sp_lesson)).setSelection(1);
        return add;
    }

    @Test
    public void newTextRequestIsSentForPackageGradeAndLessonThenOpensIt() throws Exception {
        final AddDebugging add = openNewRequestAndChoose();
        ((EditText) add.findViewById(R.id.txt_comment)).setText("معادله را حل نمی توانم");
        // With a package, grade, lesson and text, send is enabled.
        assertTrue(add.findViewById(R.id.btn_send).isEnabled());
        add.findViewById(R.id.btn_send).performClick();

        ApiStub.Request sent = awaitRequest("/ApiDebugging/AddDebuggingFree");
        assertEquals("text", sent.param("type_request"));
        assertEquals("12", sent.param("package_id"));
        assertEquals("1009", sent.param("grade_id"));
        assertEquals("5", sent.param("lesson_id"));
        assertEquals("معادله را حل نمی توانم", sent.param("message"));
        // A text request carries no image name.
        assertNull(sent.param("image_name"));
        // After the send, Go_to_last looks up the newest thread, which the stub gives as 872, and
        // that thread is opened.
        awaitRequest("/ApiDebugging/Go_to_last");
        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent opened = nextStarted(add);
        assertEquals(DebuggingComment.class.getName(), opened.getComponent().getClassName());
        assertEquals("872", opened.getStringExtra("debug_id"));
    }

    @Test
    public void newImageRequestSendsThePickedImage() throws Exception {
        AddDebugging add = openNewRequestAndChoose();
        // The image option disables send until an image has been picked.
        add.findViewById(R.id.option_image).performClick();
        assertFalse(add.findViewById(R.id.btn_send).isEnabled());
        pickImage(add, add.findViewById(R.id.btn_select_image));
        assertTrue(add.findViewById(R.id.btn_send).isEnabled());
        add.findViewById(R.id.btn_send).performClick();

        ApiStub.Request sent = awaitRequest("/ApiDebugging/AddDebuggingFree");
        assertEquals("image", sent.param("type_request"));
        // An image request carries the uploaded image's name instead of a message.
        assertTrue(sent.param("image_name").length() > 0);
        assertNull(sent.param("message"));
    }

    @Test
    public void newVoiceRequestUploadsTheRecordingThenOpensIt() throws Exception {
        final AddDebugging add = openNewRequestAndChoose();
        add.findViewById(R.id.option_sound).performClick();
        record(add.findViewById(R.id.btn_start), add.findViewById(R.id.btn_stop), () -> add.mediaRecorder);
        assertTrue(add.findViewById(R.id.btn_send).isEnabled());
        add.findViewById(R.id.btn_send).performClick();

        ApiStub.Request sent = awaitRequest("/ApiDebugging/AddDebuggingFree");
        assertEquals("voice", sent.param("type_request"));
        assertEquals("sara_ahmadi", sent.param("username"));
        assertEquals("12", sent.param("package_id"));
        assertEquals("1009", sent.param("grade_id"));
        assertEquals("5", sent.param("lesson_id"));
        // The voice goes up as the multipart file uploaded_file, with the 1234 bytes written by
        // record.
        assertEquals(1234, sent.fileSize("uploaded_file"));
        awaitRequest("/ApiDebugging/Go_to_last");
        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals("872", nextStarted(add).getStringExtra("debug_id"));
    }

    @Test
    public void failedVoiceUploadStaysOnTheNewRequest() throws Exception {
        // The only case matches a username that is never sent, so the real upload gets no routed
        // answer and fails.
        stub.route("/ApiDebugging/AddDebuggingFree", "[{\"when\": {\"username\": \"nobody\"}, \"response\": \"true\"}]");
        final AddDebugging add = openNewRequestAndChoose();
        add.findViewById(R.id.option_sound).performClick();
        record(add.findViewById(R.id.btn_start), add.findViewById(R.id.btn_stop), () -> add.mediaRecorder);
        add.findViewById(R.id.btn_send).performClick();
        // The dialog shown by the send tap.
        final Dialog uploading = ShadowDialog.getLatestDialog();
        awaitRequest("/ApiDebugging/AddDebuggingFree");
        idleUntil(() -> !uploading.isShowing());
        assertTrue(ShadowToast.showedToast("خطا ..."));
        // After the failure it is dismissed with the error toast, and no look-up dialog follows
        // it.
        assertSame("no look-up of the latest request", uploading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void requestWithoutLessonIsNotSent() throws Exception {
        signIn();
        final AddDebugging add = openNewRequest();
        // Packages are listed, but none is chosen.
        idleUntil(() -> add.findViewById(R.id.ln_package).getVisibility() == View.VISIBLE);
        ((EditText) add.findViewById(R.id.txt_comment)).setText("سوال");
        add.findViewById(R.id.btn_send).performClick();
        assertEquals("لطفا بسته آموزشی، پایه و درس مورد نظر را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiDebugging/AddDebuggingFree"));
    }

    @Test
    public void withoutPackageTheScreenOffersToBuyOne() throws Exception {
        // A package entry with id "false" marks a user with no package. Its message is shown in an
        // offer dialog instead of the form.
        stub.route("/ApiDebugging/Load_package",
                "{\"response_package\": [{\"id\": \"false\", \"message\": \"برای رفع اشکال ابتدا بسته بخرید\"}]}");
        signIn();
        AddDebugging add = openNewRequest();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("برای رفع اشکال ابتدا بسته بخرید",
                ((TextView) offer.findViewById(R.id.tv_msg)).getText().toString());
        // The offer's button opens the shop.
        offer.findViewById(R.id.btn_go).performClick();
        assertEquals(Packages.class.getName(), nextStarted(add).getComponent().getClassName());
    }

    @Test
    public void waitDialogStaysWhileTheNewRequestIsLookedUp() throws Exception {
        // The server fails to answer the look-up: its wait dialog (with its cancel button) must stay.
        stub.route("/ApiDebugging/Go_to_last", "[{\"when\": {\"username\": \"nobody\"}, \"response\": {}}]");
        AddDebugging add = openNewRequestAndChoose();
        ((EditText) add.findViewById(R.id.txt_comment)).setText("سوال");
        add.findViewById(R.id.btn_send).performClick();
        awaitRequest("/ApiDebugging/Go_to_last");
        // The send itself succeeded and toasted its confirmation; only the look-up went
        // unanswered.
        assertEquals("درخواست شما با موفقیت ثبت شد.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void threadShowsMessagesAndQuestionAndSendsText() throws Exception {
        // An open thread ("0", "q") with a text reply, so its question is loaded and the reply box
        // is usable.
        stub.route("/ApiDebugging/DebugComment", thread("text", "ابتدا دو طرف معادله را در ۲ ضرب کنید.", "0", "q"));
        final DebuggingComment screen = openThread();
        String shown = screenText(screen);
        assertTrue(shown, shown.contains("در حل این سوال به مشکل خوردم."));
        assertTrue(shown, shown.contains("ابتدا دو طرف معادله را در ۲ ضرب کنید."));
        // The thread's test id comes from response_debug_status.
        assertTrue(shown, shown.contains("آزمون: 2051"));
        awaitRequest("/ApiDebugging/LoadQ");
        // The question arrives through LoadQ as HTML and goes into the WebView with
        // loadDataWithBaseURL, which the shadow records.
        final WebView question = screen.findViewById(R.id.wb_question);
        idleUntil(() -> shadowOf(question).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(question).getLastLoadDataWithBaseURL().data.contains("اگر 2x + 3 = 11 باشد"));

        ((EditText) screen.findViewById(R.id.txt_comment)).setText("ممنون، متوجه شدم");
        // With text in the box, the send button is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_send_comment).getVisibility());
        screen.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request sent = awaitRequest("/ApiDebugging/SendComment");
        assertEquals("871", sent.param("debug_id"));
        assertEquals("ممنون، متوجه شدم", sent.param("message"));
        // On success the screen finishes and starts an intent for the same thread 871, which
        // reloads it.
        idleUntil(screen::isFinishing);
        assertEquals("871", nextStarted(screen).getStringExtra("debug_id"));
    }

    @Test
    public void threadSendsAPickedImage() throws Exception {
        final DebuggingComment screen = openThread();
        pickImage(screen, screen.findViewById(R.id.btn_send_image));
        ApiStub.Request sent = awaitRequest("/ApiDebugging/SendImage");
        assertEquals("871", sent.param("debug_id"));
        assertTrue(sent.param("image_name").length() > 0);
        idleUntil(screen::isFinishing);
    }

    @Test
    public void threadUploadsARecordedVoice() throws Exception {
        final DebuggingComment screen = openThread();
        screen.findViewById(R.id.btn_send_voice).performClick();
        // Taken right after the tap, the latest dialog is the recording dialog with its start,
        // stop and send buttons.
        Dialog recorder = ShadowDialog.getLatestDialog();
        record(recorder.findViewById(R.id.btn_start), recorder.findViewById(R.id.btn_stop), () -> screen.mediaRecorder);
        recorder.findViewById(R.id.btn_send).performClick();
        ApiStub.Request sent = awaitRequest("/ApiDebugging/SendFile");
        assertEquals("871", sent.param("debug_id"));
        // The voice upload carries the account's password with the thread id.
        assertEquals("123456", sent.param("password"));
        assertEquals(1234, sent.fileSize("uploaded_file"));
        idleUntil(screen::isFinishing);
        assertEquals("871", nextStarted(screen).getStringExtra("debug_id"));
    }

    @Test
    public void failedVoiceUploadSaysSo() throws Exception {
        // The same unmatched routing as the new-request case, so SendFile fails.
        stub.route("/ApiDebugging/SendFile", "[{\"when\": {\"username\": \"nobody\"}, \"response\": \"true\"}]");
        final DebuggingComment screen = openThread();
        screen.findViewById(R.id.btn_send_voice).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        record(recorder.findViewById(R.id.btn_start), recorder.findViewById(R.id.btn_stop), () -> screen.mediaRecorder);
        recorder.findViewById(R.id.btn_send).performClick();
        awaitRequest("/ApiDebugging/SendFile");
        idleUntil(() -> ShadowToast.showedToast("خطا ..."));
        // A failed upload leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void voiceMessagePlaysPausesAndResumes() throws Exception {
        String voice = stub.baseUrl() + "/public/files/voice_2.3gp";
        stub.route("/ApiDebugging/DebugComment", thread("voice", voice, "0", "q"));
        // Registering the address as a 60-second file with no preparation delay lets the shadow
        // player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the screen creates is collected, so the test can check which one plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DebuggingComment screen = openThread();
        // Child 1 is support's message, the voice.
        final View play = ((ListView) screen.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.btn_play);

        play.performClick();
        idleUntil(() -> players.get(0).isPlaying());
        // The same button pauses the playing voice and then resumes it on the same player.
        play.performClick();
        assertFalse("pause reaches the playing voice", players.get(0).isPlaying());
        play.performClick();
        assertTrue("play resumes it", players.get(0).isPlaying());
    }

    @Test
    public void anotherVoiceIsFetchedAfterAPauseAndAFailedFetchSaysSo() throws Exception {
        String mine = stub.baseUrl() + "/public/files/voice_1.3gp";
        String theirs = stub.baseUrl() + "/public/files/voice_2.3gp";
        stub.route("/ApiDebugging/DebugComment", thread("voice", theirs, "0", "q").replace(
                "\"text\", \"user_id\": \"1001\", \"message\": \"در حل این سوال به مشکل خوردم.\"",
                "\"voice\", \"user_id\": \"1001\", \"message\": \"" + mine + "\""));
        // The user's message becomes a voice whose address throws when loaded. Support's voice
        // stays playable.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mine), new IOException("not found"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(theirs), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DebuggingComment screen = openThread();
        ListView list = screen.findViewById(R.id.list);
        View playMine = list.getChildAt(0).findViewById(R.id.btn_play);
        View playTheirs = list.getChildAt(1).findViewById(R.id.btn_play);

        playTheirs.performClick();
        // The first player is created for theirs and plays.
        idleUntil(() -> players.get(0).isPlaying());
        playTheirs.performClick();
        // leaving the screen releases the player; back on it, the voice is fetched again
        getInstrumentation().callActivityOnPause(screen);
        getInstrumentation().callActivityOnResume(screen);
        playTheirs.performClick();
        // Back on the screen, the voice is loaded into a new, second player.
        idleUntil(() -> players.size() == 2 && players.get(1).isPlaying());

        // Theirs is paused before mine is tapped. Mine fails with a toast, and the paused player
        // stays paused.
        playTheirs.performClick();
        playMine.performClick();
        idleUntil(() -> ShadowToast.showedToast("خطا"));
        assertFalse(players.get(1).isPlaying());
        // tapped again, the voice that failed is fetched again
        final int toasts = ShadowToast.shownToastCount();
        playMine.performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > toasts && "خطا".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closingAThreadNeedsARatingAndSendsIt() throws Exception {
        DebuggingComment screen = openThread();
        shadowOf(screen).clickMenuItem(R.id.btn_close);
        Dialog close = ShadowDialog.getLatestDialog();
        // Sending with no rating is refused with a toast and no request.
        close.findViewById(R.id.btn_send).performClick();
        assertEquals("امتیاز این گفتگو را انتخاب کرده سپس دکمه بستن را لمس نمایید.", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiDebugging/CloseDebugging"));

        ((RatingBar) close.findViewById(R.id.ratingBar)).setRating(4);
        close.findViewById(R.id.btn_send).performClick();
        ApiStub.Request sent = awaitRequest("/ApiDebugging/CloseDebugging");
        assertEquals("871", sent.param("debug_id"));
        // The rating goes out as the float's text, so 4 becomes "4.0".
        assertEquals("4.0", sent.param("star"));
        idleUntil(screen::isFinishing);
    }

    @Test
    public void closedFreeThreadHidesReplyBoxAndQuestion() throws Exception {
        // Price "5" with type "f" gives a closed thread: no reply box, the rating row shown, and
        // no question request.
        stub.route("/ApiDebugging/DebugComment", thread("text", "پاسخ داده شد", "5", "f"));
        DebuggingComment screen = openThread();
        assertEquals(View.GONE, screen.findViewById(R.id.ln_footer).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ln_star).getVisibility());
        assertTrue(screenText(screen).contains("گفتگو به اتمام رسیده است"));
        assertEquals(View.GONE, screen.findViewById(R.id.ln_box_q).getVisibility());
        assertNull(stub.last("/ApiDebugging/LoadQ"));

        shadowOf(screen).clickMenuItem(R.id.btn_close);
        Dialog close = ShadowDialog.getLatestDialog();
        assertEquals("این گفتگو پایان یافته است.",
                ((TextView) close.findViewById(R.id.tv_msg)).getText().toString());
        // For an ended thread, the close dialog shows a notice and hides its buttons.
        assertEquals(View.GONE, close.findViewById(R.id.ln_btn).getVisibility());
        // The question menu item opens a WebView dialog that holds a notice in place of a
        // question.
        shadowOf(screen).clickMenuItem(R.id.btn_question);
        WebView question = ShadowDialog.getLatestDialog().findViewById(R.id.wb_question);
        assertTrue(shadowOf(question).getLastLoadDataWithBaseURL().data.contains("سوال از دسته بندی متفرقه ارسال شده است"));
    }

    @Test
    public void clinicQuestionsPageIsForTheUsersGrade() {
        signIn();
        DebugQuestions clinic = launch(DebugQuestions.class);
        WebView page = clinic.findViewById(R.id.web);
        // Loaded from the stub's base URL with page 1, the app flag and the user's grade 1009.
        assertEquals(stub.baseUrl() + "/debug?p=1&app=true&gid=1009", shadowOf(page).getLastLoadedUrl());
    }
}
