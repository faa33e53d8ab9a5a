/*
 * Drives the app's exam screens under Robolectric against a stubbed API and checks what each one
 * sends and stores. Each test signs in, launches a screen with test_id and package_id extras, and
 * runs the main looper until the screen reacts. It then checks three things: the requests the stub
 * recorded, the row kept in the local user_test table, and the next activity the screen started.
 * The static builders exam and question assemble the JSON body of an exam route. storeAttempt and
 * attempt work on user_test through DbHelper, so a test can plant an attempt before a screen opens
 * and read back what the screen wrote. Started intents are launched by hand when a test follows a
 * flow onto the next screen.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Take an exam in the app (DoExam, DoExamOrder, DoExamFull, DoExamDesc) and finish an unfinished one. */
public class ExamTakingTest extends AppTestBase {

    /**
     * Question HTML shared by every question the builder makes; tests look for it in the data a
     * WebView was given, to prove the question text reached the page.
     */
    private static final String Q1 = "<p>اگر 2x + 3 = 11 باشد، x کدام است؟</p>";

    /** The exam route's answer: details (success, exam_id, duration, counts, answers...) and the questions. */
    private static String exam(String details, String questions, String more) {
        // Builds the exam route's body. details go inside the single response_tests_details
        // object, after success true and test_id 2051. questions are joined into
        // response_test_question. more is appended verbatim after that array, so it must be empty
        // or begin with a comma, as the response_test_lessons part in the full-exam tests does.
        return "{\"response_tests_details\": [{\"success\": \"true\", \"test_id\": \"2051\", " + details + "}], "
                + "\"response_test_question\": [" + questions + "]" + more + "}";
    }

    /**
     * Every question uses Q1 as both question and text_q and has the same four options (3, 4, 5,
     * 7); more is spliced in before the closing brace, so it also needs a leading comma, e.g. ,
     * "id_lesson": "5".
     */
    private static String question(String id, String more) {
        return "{\"q_id\": \"" + id + "\", \"type_q\": \"q\", \"question\": \"" + Q1 + "\", \"text_q\": \"" + Q1
                + "\", \"a_answer\": \"3\", \"b_answer\": \"4\", \"c_answer\": \"5\", \"d_answer\": \"7\"" + more + "}";
    }

    /**
     * Opens a new DbHelper on the application context on each call, so every read or write here
     * gets its own writable handle.
     */
    private static SQLiteDatabase db() {
        return new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** A local attempt as the exam screens keep it, started the given seconds ago. */
    static void storeAttempt(String examId, String testId, String type, String duration, long startedAgo,
                                     String answers, String times) {
        // Creates the table when it does not exist yet, with every column as TEXT, so an attempt
        // can be planted before any exam screen has opened.
        db().execSQL("CREATE TABLE IF NOT EXISTS user_test(exam_id TEXT,test_id TEXT,test_type TEXT,duration TEXT,"
                + "start_time TEXT,finish_time TEXT,last_time TEXT,answers TEXT,time_answer TEXT)");
        // Times are whole seconds since the epoch. With startedAgo 60 and now 1000, start_time and
        // finish_time are both 940 and last_time is 1000.
        long now = System.currentTimeMillis() / 1000;
        ContentValues row = new ContentValues();
        row.put("exam_id", examId);
        row.put("test_id", testId);
        row.put("test_type", type);
        row.put("duration", duration);
        row.put("start_time", String.valueOf(now - startedAgo));
        row.put("finish_time", String.valueOf(now - startedAgo));
        row.put("last_time", String.valueOf(now));
        row.put("answers", answers);
        row.put("time_answer", times);
        // Inserts without looking for an existing exam_id, so two calls with the same id leave two
        // rows, and attempt returns whichever row the cursor yields first.
        db().insert("user_test", null, row);
    }

    /** The local attempt's column (answers, time_answer, last_time ...), or null when there is none. */
    static String attempt(String examId, String column) {
        // The column name is concatenated into the SQL, so it has to be a real user_test column;
        // only exam_id is bound as a parameter. The cursor is closed by the try-with-resources
        // block.
        try (Cursor row = db().rawQuery("select " + column + " from user_test where exam_id=?", new String[]{examId})) {
            // Returns the first matching row's value; it returns null when no row matches, and
            // also when the stored value is SQL NULL.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /**
     * Signs in first, then launches with package_id "0", which the four-option test checks comes
     * back in the load request.
     */
    private <T extends Activity> T open(Class<T> screen, String testId) {
        signIn();
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("test_id", testId).putExtra("package_id", "0"));
    }

    /**
     * Blocks until tv_status reads exactly the given text, i.e. until the load reply has arrived
     * and the screen shows that question.
     */
    private static void waitForStatus(final Activity screen, final String status) throws Exception {
        idleUntil(() -> text(screen.findViewById(R.id.tv_status)).equals(status));
    }

    /**
     * Waits until the screen has started something, then returns that intent through nextStarted.
     */
    private static Intent awaitStarted(final Activity screen) throws Exception {
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return nextStarted(screen);
    }

    /** Waits for the screen's alert, presses its only button and returns its message. */
    private static String answerAlert() throws Exception {
        // The screens' alerts are androidx AlertDialogs, which is why the latest dialog is checked
        // with instanceof before the cast.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(alert.findViewById(android.R.id.message));
        // The alert's one button is the neutral one. Clicking it and then idling the looper lets
        // the screen's reaction to the dismissal run before the caller checks the next started
        // screen.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    // ---- 5. Finish an unfinished exam ----

    @Test
    public void unfinishedExamOnDashboardIsSentAndResumedInTheApp() throws Exception {
        // A resume status tells FinishExam to send the attempt, keep it and reopen the exam,
        // rather than forget it and go home.
        stub.route("/ApiDoExam/CheckFinishExam", "{\"success\": \"true\", \"status_finish\": \"resume\"}");
        signIn();
        // Planted attempt: exam 9001 for test 2051, type test, 20 minutes, started 60 s ago. The
        // first question is answered b and the second is unanswered n, with 30 s spent on the
        // first.
        storeAttempt("9001", "2051", "test", "20", 60, "b,n", "30,0");
        MainActivity main = launch(MainActivity.class);
        // The dashboard's unfinished-exam dialog names the test code from the planted row.
        TextView unfinished = main.dialog_dotest_status.findViewById(R.id.tv_test);
        assertEquals("آزمون  چهار گزینه ای کد : 2051", text(unfinished));
        unfinished.performClick();
        Intent finishing = nextStarted(main);
        assertStarted(FinishExam.class, finishing);

        FinishExam finish = launch(FinishExam.class, finishing);
        // Every field of the planted row is forwarded: type as type_exam, answers and time_answer
        // as answers and time_answers, and start_time unchanged.
        ApiStub.Request sent = awaitRequest("/ApiDoExam/CheckFinishExam");
        assertEquals("test", sent.param("type_exam"));
        assertEquals("9001", sent.param("exam_id"));
        assertEquals("b,n", sent.param("answers"));
        assertEquals("30,0", sent.param("time_answers"));
        assertEquals(attempt("9001", "start_time"), sent.param("start_time"));
        // The resumed four-option exam gets the same test and package 0, and the local answers are
        // still b,n after the send.
        Intent resumed = awaitStarted(finish);
        assertStarted(DoExam.class, resumed);
        assertEquals("2051", resumed.getStringExtra("test_id"));
        assertEquals("0", resumed.getStringExtra("package_id"));
        assertEquals("b,n", attempt("9001", "answers"));
    }

    @Test
    public void finishedExamIsForgottenAndHomeOpens() throws Exception {
        signIn();
        // Empty answers and times are planted to see what FinishExam sends in their place.
        storeAttempt("9004", "3012", "test_desc", "30", 60, "", "");
        FinishExam finish = launch(FinishExam.class, new Intent(RuntimeEnvironment.getApplication(), FinishExam.class)
                .putExtra("test_id", "3012").putExtra("exam_id", "9004").putExtra("type_exam", "test_desc"));
        ApiStub.Request sent = awaitRequest("/ApiDoExam/CheckFinishExam");
        // Empty stored answers and times both go out as n rather than as empty strings.
        assertEquals("n", sent.param("answers"));
        assertEquals("n", sent.param("time_answers"));
        // Without a resume status the screen goes home, and the local row is deleted once the
        // server has answered.
        assertStarted(MainActivity.class, awaitStarted(finish));
        assertNull(attempt("9004", "exam_id"));
    }

    @Test
    public void resumeReopensTheExamScreenOfItsType() throws Exception {
        stub.route("/ApiDoExam/CheckFinishExam", "{\"success\": \"true\", \"status_finish\": \"resume\"}");
        signIn();
        // Pairs each stored type with the screen it must reopen: index i uses types[i],
        // screens[i], exam id "900"+i (9000 to 9002) and test id "70"+i (700 to 702).
        String[] types = {"test_order", "test_full", "test_desc"};
        Class<?>[] screens = {DoExamOrder.class, DoExamFull.class, DoExamDesc.class};
        for (int i = 0; i < types.length; i++) {
            storeAttempt("900" + i, "70" + i, types[i], "20", 60, "n", "0");
            FinishExam finish = launch(FinishExam.class, new Intent(RuntimeEnvironment.getApplication(), FinishExam.class)
                    .putExtra("test_id", "70" + i).putExtra("exam_id", "900" + i).putExtra("type_exam", types[i]));
            Intent resumed = awaitStarted(finish);
            assertStarted(screens[i], resumed);
            // The reopened screen is told the test id of the attempt it resumes.
            assertEquals("70" + i, resumed.getStringExtra("test_id"));
        }
    }

    @Test
    public void attemptTheServerDoesNotKnowSendsBackHome() throws Exception {
        // success false means the server knows no such attempt; the not-found alert is shown, and
        // dismissing it sends the user home.
        stub.route("/ApiDoExam/CheckFinishExam", "{\"success\": \"false\"}");
        signIn();
        storeAttempt("9001", "2051", "test", "20", 60, "n,n", "0,0");
        FinishExam finish = launch(FinishExam.class, new Intent(RuntimeEnvironment.getApplication(), FinishExam.class)
                .putExtra("test_id", "2051").putExtra("exam_id", "9001").putExtra("type_exam", "test"));
        awaitRequest("/ApiDoExam/CheckFinishExam");
        assertEquals("هیچ موردی پیدا نشد ", answerAlert());
        assertStarted(MainActivity.class, awaitStarted(finish));
    }

    @Test
    public void unsentFinishOffersARetryAndKeepsTheAttempt() throws Exception {
        signIn();
        storeAttempt("9001", "2051", "test", "20", 60, "b,n", "30,0");
        // Stopping the stub makes the finish request fail, so the screen has to fall back to its
        // retry dialog.
        stub.stop();
        FinishExam finish = launch(FinishExam.class, new Intent(RuntimeEnvironment.getApplication(), FinishExam.class)
                .putExtra("test_id", "2051").putExtra("exam_id", "9001").putExtra("type_exam", "test"));
        // The retry dialog is a custom dialog, recognised by its dialogwifi_btnretry button rather
        // than by its class.
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogwifi_btnretry) != null);
        // No progress dialog may still be showing while the retry dialog is up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        // A failed send leaves the local answers as they were, so the same attempt can be sent
        // again.
        assertEquals("b,n", attempt("9001", "answers"));
        // Retry finishes this FinishExam and starts a new FinishExam.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogwifi_btnretry).performClick();
        assertTrue(finish.isFinishing());
        assertStarted(FinishExam.class, nextStarted(finish));
    }

    // ---- 4. Take an exam in the app ----

    @Test
    public void fourOptionExamKeepsAnswersLocallyAndSubmitsThem() throws Exception {
        // Two-question exam 9001 of 20 minutes, nothing answered yet, built with the exam and
        // question helpers.
        stub.route("/ApiDoExam/DoExam", exam("\"exam_id\": \"9001\", \"total_question\": \"2\", \"duration\": \"20\", "
                + "\"answers\": \"n,n\", \"time_answer\": \"0,0\"", question("40211", "") + ", " + question("40212", ""), ""));
        DoExam exam = open(DoExam.class, "2051");
        // The load request carries the screen's test_id and package_id extras unchanged.
        ApiStub.Request asked = awaitRequest("/ApiDoExam/DoExam");
        assertEquals("2051", asked.param("test_id"));
        assertEquals("0", asked.param("package_id"));
        waitForStatus(exam, "سوال 1 از 2");
        // ln_answer holds one number button per question, two here.
        assertEquals(2, ((ViewGroup) exam.findViewById(R.id.ln_answer)).getChildCount());
        assertTrue(shadowOf((WebView) exam.findViewById(R.id.text_question)).getLastLoadDataWithBaseURL().data.contains(Q1));
        // The answers string from the reply is written to the local row as soon as the exam loads.
        assertEquals("n,n", attempt("9001", "answers"));
        // One second on the looper clock: a 20-minute countdown then reads 00:19 followed by the
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(exam.findViewById(R.id.tv_timer)).startsWith("00:19:"));

        // Choosing b rewrites the first entry of the comma-separated answers at once, before
        // anything is sent.
        exam.findViewById(R.id.option_b).performClick();
        assertEquals("b,n", attempt("9001", "answers"));
        exam.findViewById(R.id.btn_next).performClick();
        assertEquals("سوال 2 از 2", text(exam.findViewById(R.id.tv_status)));
        // On the last question the next button's label changes, and clicking it opens the finish
        // dialog instead of moving on.
        assertEquals("پایان آزمون", text(exam.findViewById(R.id.btn_next)));
        exam.findViewById(R.id.btn_next).performClick();
        // The finish dialog takes the user's own count of right and wrong answers; 18 and 2 come
        // back in the save request as pos and neg, next to the stored answers.
        Dialog finish = ShadowDialog.getLatestDialog();
        ((EditText) finish.findViewById(R.id.txt_result_p)).setText("18");
        ((EditText) finish.findViewById(R.id.txt_result_n)).setText("2");
        finish.findViewById(R.id.btn_finish).performClick();
        ApiStub.Request saved = awaitRequest("/ApiDoExam/Save");
        assertEquals("9001", saved.param("exam_id"));
        assertEquals("b,n", saved.param("answers"));
        assertEquals("18", saved.param("pos"));
        assertEquals("2", saved.param("neg"));
        // The result screen gets the exam id and the type test.
        Intent result = awaitStarted(exam);
        assertStarted(ResultExam.class, result);
        assertEquals("9001", result.getStringExtra("exam_id"));
        assertEquals("test", result.getStringExtra("test_type"));
    }

    @Test
    public void retriedExamAsksForNoScoreGuess() throws Exception {
        signIn();
        // retry_exam "1" marks a retaken exam; for it the finish dialog hides its score fields
        // (ln_socre).
        DoExam exam = launch(DoExam.class, new Intent(RuntimeEnvironment.getApplication(), DoExam.class)
                .putExtra("test_id", "2051").putExtra("package_id", "0").putExtra("retry_exam", "1"));
        waitForStatus(exam, "سوال 1 از 2");
        // The finish item in the options menu opens the same dialog as the last-question button.
        shadowOf(exam).clickMenuItem(R.id.btn_finish);
        Dialog finish = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, finish.findViewById(R.id.ln_socre).getVisibility());
        finish.findViewById(R.id.btn_finish).performClick();
        // With the score fields hidden, pos is sent as an empty string.
        assertEquals("", awaitRequest("/ApiDoExam/Save").param("pos"));
    }

    @Test
    public void menuErasesTheAnswerAndObjectsToTheQuestion() throws Exception {
        DoExam exam = open(DoExam.class, "2051");
        waitForStatus(exam, "سوال 1 از 2");
        // Choosing c on question 1 turns the stored answers into c,n.
        exam.findViewById(R.id.option_c).performClick();
        assertEquals("c,n", attempt("9001", "answers"));
        // The eraser menu item puts the current question's entry back to n.
        shadowOf(exam).clickMenuItem(R.id.btn_eraser);
        assertEquals("n,n", attempt("9001", "answers"));

        // The objection menu item opens a dialog whose text is sent with the current question id,
        // the exam id and the type.
        shadowOf(exam).clickMenuItem(R.id.btn_obj);
        Dialog objection = ShadowDialog.getLatestDialog();
        ((EditText) objection.findViewById(R.id.txt_comment)).setText("گزینه ۲ هم\nدرست است");
        objection.findViewById(R.id.btn_send).performClick();
        ApiStub.Request sent = awaitRequest("/ApiObjection/Add_Objection");
        assertEquals("40211", sent.param("q_id"));
        assertEquals("9001", sent.param("exam_id"));
        assertEquals("test", sent.param("test_type"));
        // A newline in the objection text is sent as an HTML <br /> tag.
        assertEquals("گزینه ۲ هم<br />درست است", sent.param("text_objection"));
    }

    @Test
    public void refusedExamSaysWhyAndGoesBackToTheDetails() throws Exception {
        // A refusal is success false plus a message. The alert shows the message with an error
        // prefix, and dismissing it returns to TestsDetails for the same test.
        stub.route("/ApiDoExam/DoExam", "{\"response_tests_details\": [{\"success\": \"false\", \"message\": \"مهلت آزمون تمام شده است\"}]}");
        DoExam exam = open(DoExam.class, "2051");
        awaitRequest("/ApiDoExam/DoExam");
        assertEquals("خطا : مهلت آزمون تمام شده است", answerAlert());
        Intent back = awaitStarted(exam);
        assertStarted(TestsDetails.class, back);
        assertEquals("2051", back.getStringExtra("test_id"));
    }

    @Test
    public void examThatCannotLoadOffersARetryInsteadOfLoadingForever() throws Exception {
        // With the stub stopped the exam load fails, and the screen must replace its progress
        // dialog with the retry dialog, not leave the wait showing.
        stub.stop();
        open(DoExam.class, "2051");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogwifi_btnretry) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void closedExamStopsItsTimer() throws Exception {
        signIn();
        // Built through an ActivityController so the test can itself drive the screen through
        // pause, stop and destroy.
        ActivityController<DoExam> screen = Robolectric.buildActivity(DoExam.class, new Intent(RuntimeEnvironment.getApplication(), DoExam.class)
                .putExtra("test_id", "2051").putExtra("package_id", "0")).setup();
        waitForStatus(screen.get(), "سوال 1 از 2");
        screen.pause().stop().destroy();
        // finish_time is set to 0 only after the screen is destroyed; a timer still ticking would
        // write the column again within the three idle seconds, so the value must still be 0.
        db().execSQL("UPDATE user_test SET finish_time='0' WHERE exam_id='9001'");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0", attempt("9001", "finish_time"));
    }

    @Test
    public void customExamInTheAppSubmitsItsAnswersAndARefusalGoesToCustomTests() throws Exception {
        // The custom exam uses the ApiDoExamOrder routes and keeps its attempt under exam 9002.
        DoExamOrder exam = open(DoExamOrder.class, "7001");
        assertEquals("7001", awaitRequest("/ApiDoExamOrder/DoExam").param("test_id"));
        waitForStatus(exam, "سوال 1 از 2");
        // Options are WebViews too; option b of the shared question holds 4.
        assertTrue(shadowOf((WebView) exam.findViewById(R.id.b_answer)).getLastLoadDataWithBaseURL().data.contains("4"));
        exam.findViewById(R.id.option_d).performClick();
        assertEquals("d,n", attempt("9002", "answers"));
        shadowOf(exam).clickMenuItem(R.id.btn_finish);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        // The save request carries the local answers, d,n, after d was picked on question 1.
        assertEquals("d,n", awaitRequest("/ApiDoExamOrder/Save").param("answers"));
        Intent result = awaitStarted(exam);
        assertStarted(ResultExam.class, result);
        // This screen's result is opened with the type custom.
        assertEquals("custom", result.getStringExtra("test_type"));

        // For a refusal, relaunching with the same intent shows the message with no prefix and
        // goes to TestOrder instead of TestsDetails.
        stub.route("/ApiDoExamOrder/DoExam", "{\"response_tests_details\": [{\"success\": \"false\", \"message\": \"آزمون پیدا نشد\"}]}");
        DoExamOrder refused = launch(DoExamOrder.class, exam.getIntent());
        assertEquals("آزمون پیدا نشد", answerAlert());
        assertStarted(TestOrder.class, awaitStarted(refused));
    }

    @Test
    public void fullExamJumpsToALessonAndBackKeepsTheQuestionBefore() throws Exception {
        // Three questions in two lessons: lesson 5 starts at index 0 with 2 questions, and lesson
        // 6 starts at index 2 with 1. q_index is zero-based.
        stub.route("/ApiDoExamFull/DoExam", exam("\"exam_id\": \"9003\", \"count_lesson\": \"2\", \"total_question\": \"3\", "
                        + "\"duration\": \"40\", \"answers\": \"n,n,n\", \"time_answer\": \"0,0,0\"",
                question("40211", ", \"id_lesson\": \"5\"") + ", " + question("40212", ", \"id_lesson\": \"5\"") + ", "
                        + question("50311", ", \"id_lesson\": \"6\""),
                ", \"response_test_lessons\": [{\"lesson_id\": \"5\", \"lesson_name\": \"ریاضی ۱\", \"lesson_question\": \"2\", "
                        + "\"q_index\": \"0\"}, {\"lesson_id\": \"6\", \"lesson_name\": \"فیزیک ۱\", \"lesson_question\": \"1\", \"q_index\": \"2\"}]"));
        DoExamFull exam = open(DoExamFull.class, "5011");
        waitForStatus(exam, "سوال 1 از 3");
        ((Spinner) exam.findViewById(R.id.sp_lesson)).setSelection(1);
        // Choosing the second lesson jumps to its q_index, 2, which the status shows as question 3
        // of 3.
        waitForStatus(exam, "سوال 3 از 3");
        // Back steps to the question before in exam order, question 2, not to question 1 where the
        // user was before the jump.
        exam.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("سوال 2 از 3", text(exam.findViewById(R.id.tv_status)));

        // Answering a on question 2 sets the middle entry, so n,n,n becomes n,a,n.
        exam.findViewById(R.id.option_a).performClick();
        shadowOf(exam).clickMenuItem(R.id.btn_finish);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        assertEquals("n,a,n", awaitRequest("/ApiDoExamFull/Save").param("answers"));
        Intent result = awaitStarted(exam);
        assertStarted(ResultExamFull.class, result);
        assertEquals("9003", result.getStringExtra("exam_id"));
    }

    @Test
    public void fullExamSaveThatFailsClosesTheWaitAndSaysSo() throws Exception {
        // With the default reply the full exam has two questions.
        DoExamFull exam = open(DoExamFull.class, "5011");
        waitForStatus(exam, "سوال 1 از 2");
        // The stub is stopped after the load, so only the save fails.
        stub.stop();
        shadowOf(exam).clickMenuItem(R.id.btn_finish);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        // Finishing shows a ProgressDialog while saving; after the failure it must be dismissed
        // and a connection-error toast shown.
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        idleUntil(() -> !wait.isShowing());
        assertEquals("اتصال به سرور با مشکل مواجه شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullExamLoadingBackReturnsToFullDetails() throws Exception {
        signIn();
        // Holding the stub keeps the load pending, so the screen's progress dialog stays up.
        stub.hold();
        DoExamFull exam = Robolectric.buildActivity(DoExamFull.class, new Intent(RuntimeEnvironment.getApplication(), DoExamFull.class)
                .putExtra("test_id", "5011")).setup().get();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The progress dialog's negative button abandons the load; idling lets the screen start
        // TestsFullDetails for the same test.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = nextStarted(exam);
        stub.release();
        assertStarted(TestsFullDetails.class, back);
        assertEquals("5011", back.getStringExtra("test_id"));
    }

    @Test
    public void descriptiveExamInTheAppSubmitsAndOpensItsResult() throws Exception {
        // The descriptive exam keeps its attempt under exam 9004 with the stored type test_desc.
        DoExamDesc exam = open(DoExamDesc.class, "3012");
        waitForStatus(exam, "سوال 1 از 2");
        assertEquals("test_desc", attempt("9004", "test_type"));
        exam.findViewById(R.id.btn_next).performClick();
        // Next loads the second question's text into the question WebView.
        assertTrue(shadowOf((WebView) exam.findViewById(R.id.text_question)).getLastLoadDataWithBaseURL().data.contains("جرم و وزن"));
        exam.findViewById(R.id.btn_next).performClick();
        // Next on the last question opens the finish dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        ApiStub.Request saved = awaitRequest("/ApiDoExamDesc/Save");
        assertEquals("9004", saved.param("exam_id"));
        // The save sends the start_time kept in the local row, unchanged.
        assertEquals(attempt("9004", "start_time"), saved.param("start_time"));
        Intent result = awaitStarted(exam);
        assertStarted(ResultExamDesc.class, result);
        assertEquals("3012", result.getStringExtra("test_id"));
        // ResultExamDesc gets the test id and backdoexam as test_type.
        assertEquals("backdoexam", result.getStringExtra("test_type"));
    }

    @Test
    public void tapOnAQuestionNumberBooksTheTimeToTheQuestionLeft() throws Exception {
        // 100 s spent on question 1, then question 2 is tapped: the time goes to question 1.
        stub.route("/ApiDoExamFull/DoExam", exam("\"exam_id\": \"9003\", \"count_lesson\": \"1\", \"total_question\": \"2\", "
                        + "\"duration\": \"40\", \"answers\": \"n,n\", \"time_answer\": \"0,0\"",
                question("40211", ", \"id_lesson\": \"5\"") + ", " + question("40212", ", \"id_lesson\": \"5\""),
                ", \"response_test_lessons\": [{\"lesson_id\": \"5\", \"lesson_name\": \"ریاضی ۱\", \"lesson_question\": \"2\", \"q_index\": \"0\"}]"));
        // Runs the same check on the three screens that have question-number buttons in ln_answer.
        // Each opens test 2051 and keeps its own exam id: 9001, 9002 and 9003.
        Class<?>[] screens = {DoExam.class, DoExamOrder.class, DoExamFull.class};
        String[] exams = {"9001", "9002", "9003"};
        for (int i = 0; i < screens.length; i++) {
            Activity exam = open((Class<? extends Activity>) screens[i], "2051");
            waitForStatus(exam, "سوال 1 از 2");
            shadowOf(Looper.getMainLooper()).idle();
            // last_time is moved 100 s back, as if question 1 had been on screen that long.
            ContentValues leftAt = new ContentValues();
            leftAt.put("last_time", String.valueOf(System.currentTimeMillis() / 1000 - 100));
            db().update("user_test", leftAt, "exam_id=?", new String[]{exams[i]});
            ((ViewGroup) exam.findViewById(R.id.ln_answer)).getChildAt(1).performClick();
            assertEquals("سوال 2 از 2", text(exam.findViewById(R.id.tv_status)));
            String[] times = attempt(exams[i], "time_answer").split(",");
            // Uses at least rather than equals because the wall clock can move on during the test.
            assertTrue(screens[i].getSimpleName() + " " + times[0], Long.parseLong(times[0]) >= 100);
            assertEquals("0", times[1]);
        }
    }

    @Test
    public void resumedExamAlreadyOutOfTimeCanStillBeFinished() throws Exception {
        // Each screen gets a 60-minute attempt for exam 900(i+1) started 3 hours (10800 s) ago, so
        // its time is already long gone when it opens.
        Class<?>[] screens = {DoExam.class, DoExamOrder.class, DoExamFull.class, DoExamDesc.class};
        String[] types = {"test", "test_order", "test_full", "test_desc"};
        String[] saves = {"/ApiDoExam/Save", "/ApiDoExamOrder/Save", "/ApiDoExamFull/Save", "/ApiDoExamDesc/Save"};
        for (int i = 0; i < screens.length; i++) {
            storeAttempt("900" + (i + 1), "2051", types[i], "60", 3 * 3600, "n,n", "0,0");
            final Activity exam = open((Class<? extends Activity>) screens[i], "2051");
            // An exam out of time opens its finish dialog without any user action. That dialog
            // must not be cancelable, so finishing is the only way on.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish) != null);
            Dialog finish = ShadowDialog.getLatestDialog();
            assertFalse(shadowOf(finish).isCancelable());
            finish.findViewById(R.id.btn_finish).performClick();
            // The save route of each type receives the planted exam id.
            assertEquals(screens[i].getSimpleName(), "900" + (i + 1), awaitRequest(saves[i]).param("exam_id"));
        }
    }
}
