/*
 * Robolectric tests that drive the race, spin, score, planning and user-post screens through their
 * views and check what the screens show and which requests reach the recorded stub server. A test
 * either starts from the dashboard or drawer and launches the intent that tap produced, or signs
 * in and launches a screen directly. It then waits with idleUntil until a view, dialog or request
 * appears before asserting. Responses are changed with stub.route before the screen asks for them.
 * Dialog timers are moved on through the main looper's clock, while countdowns that read the wall
 * clock also need real sleeps.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/**
 * Races, spin, score, planning and user posts: each job from the dashboard to its screens against
 * the stand-in, then the rules they rest on.
 */
public class RacesTest extends AppTestBase {

    // ---- helpers ------------------------------------------------------------------------------

    /** Signs in, opens the dashboard and taps a tile (or another view); the screen it starts. */
    private Intent fromDashboard(int viewId) {
        MainActivity main = dashboard();
        // The tap only records the started intent; nextStarted hands it back without opening the
        // screen, so callers pass it to launch and can check its extras first.
        main.findViewById(viewId).performClick();
        return nextStarted(main);
    }

    /** A list row as the list's adapter builds it for the screen. */
    private static View row(ListView list, int position) {
        // A null convertView asks the adapter for a freshly built row rather than a recycled one.
        // Clicks on that row's child views still reach the handlers the adapter attached in
        // getView.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * True only once an adapter is set and holds at least one row. Tests that expect an empty list
     * wait on getAdapter() != null instead, because this would never turn true for them.
     */
    private static boolean listed(ListView list) {
        return list.getAdapter() != null && list.getAdapter().getCount() > 0;
    }

    /** The last dialog shown and still showing that holds the view id. */
    private static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards so the latest match wins. For example,
        // after a question dialog is closed and opened again, the second one is returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // Progress dialogs are skipped because they may also hold android.R.id.message, which
            // would let alertMessage read a loading text in place of the alert's message.
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog) && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        // Null when no showing dialog matches. Callers that chain findViewById on the result then
        // fail with a NullPointerException rather than a clear assertion.
        return null;
    }

    /** The message of the last alert still showing, or null. */
    private static String alertMessage() {
        // android.R.id.message is the message view of both platform and AppCompat alert dialogs,
        // so one lookup serves either kind.
        Dialog alert = dialogWith(android.R.id.message);
        return alert == null ? null : text(alert, android.R.id.message);
    }

    /** Presses a button of the last alert still showing. */
    private static void pressAlert(int which) {
        Dialog alert = dialogWith(android.R.id.message);
        // AppCompat's AlertDialog and the platform one are unrelated classes, so the button is
        // fetched through whichever type the screen built. which is one of the
        // DialogInterface.BUTTON_ constants.
        if (alert instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) alert).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) alert).getButton(which).performClick();
        }
        // Running the posted work lets the click's effects, such as the dismissal or an activity
        // start, land before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        // Runs the main-looper tasks that fall due within the duration and moves the looper's
        // clock forward. Question and score timers advance this way, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String at(long seconds) {
        // Seconds are turned into milliseconds for Date and formatted in the JVM's default time
        // zone. For example, at(0) is "1970-01-01 00:00:00" when that zone is UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static long now() {
        // Integer division drops the milliseconds, giving whole Unix seconds, the same unit
        // today() writes into the stamp fields.
        return System.currentTimeMillis() / 1000;
    }

    private static String today(long start, long finish, String answered, String tomorrow, String startTime) {
        // Builds a TodayQ body for race 124 with a 3-minute time. start and finish are Unix
        // seconds, answered fills check_answer_race and tomorrow fills status_q_tomorrow, both as
        // "0" or "1". startTime is the at() text of start. title_button is the label a
        // not-yet-started race shows on its run button.
        return json("{'success':'true','award':'۵۰ امتیاز','time':'3','lesson':'ریاضی','subject':'هندسه',"
                + "'level_q':'متوسط','count_comment':'0','q_number':'124','race_id':'124',"
                + "'stamp_start_time':'" + start + "','stamp_finish_time':'" + finish + "',"
                + "'status_q_tomorrow':'" + tomorrow + "','check_answer_race':'" + answered + "',"
                + "'title_button':'شروع ساعت ۲۰:۳۰','start_time':'" + startTime + "'}");
    }

    // ---- 1. math race -------------------------------------------------------------------------

    @Test
    public void mathRaceTileOpensTodaysRaceAndPastRaces() throws Exception {
        // The dashboard tile's intent is launched as RaceQ, so the test covers both the tile's
        // target and the screen.
        final RaceQ race = launch(RaceQ.class, fromDashboard(R.id.img_pergas21));
        idleUntil(() -> text(race, R.id.tv_lesson).contains("ریاضی"));
        // stub.last gives the most recent recorded request for a path; the screen asks for today's
        // race with date set to "today".
        assertEquals("today", stub.last("/ApiRaceQ/TodayQ").param("date"));
        Button run = race.findViewById(R.id.btn_run);
        assertTrue(run.isEnabled());
        assertEquals("شروع کن", run.getText().toString());

        final ListView past = race.findViewById(R.id.list);
        // The past-race list loads by a separate request and may arrive after today's race, hence
        // its own wait.
        idleUntil(() -> listed(past));
        // The first page requested is page 0, and the default Listed response yields two rows.
        assertEquals("0", stub.last("/ApiRaceQ/Listed").param("page_number"));
        assertEquals(2, past.getAdapter().getCount());
        assertTrue(viewText(row(past, 0)).contains("محمد کریمی"));
    }

    @Test
    public void countdownRunsToTheStartTimeThenOpensTheRace() throws Exception {
        // The countdown reads the device's wall clock, which goes on in real time.
        long start = now() + 86400 + 3600 + 90;
        // The start lies 1 day, 1 hour and 90 seconds ahead. The day, hour and minute fields then
        // read 01, 01 and 01, and the extra 30 seconds keep minutes from ticking to 00 before the
        // checks run.
        stub.route("/ApiRaceQ/TodayQ", today(start, start + 600, "0", "0", at(start)));
        signIn();
        final RaceQ later = launch(RaceQ.class);
        // Waiting on the day field covers both the TodayQ response and the first countdown tick.
        idleUntil(() -> text(later, R.id.tv_timer_date).equals("01"));
        assertEquals("01", text(later, R.id.tv_timer_hour));
        assertEquals("01", text(later, R.id.tv_timer_minutes));
        Button waiting = later.findViewById(R.id.btn_run);
        // Before the start time the button is disabled and shows the response's title_button text
        // instead of its own label.
        assertFalse(waiting.isEnabled());
        assertEquals("شروع ساعت ۲۰:۳۰", waiting.getText().toString());

        // A start 3 seconds ahead must pass on the real wall clock before the screen enables the
        // run button.
        start = now() + 3;
        stub.route("/ApiRaceQ/TodayQ", today(start, start + 600, "0", "0", at(start)));
        RaceQ soon = launch(RaceQ.class);
        Button run = soon.findViewById(R.id.btn_run);
        // Each round moves the looper one second and sleeps 150 ms of real time. Forty rounds
        // allow about 6 real seconds, twice the 3-second gap, before the assertion below gives up.
        for (int i = 0; i < 40 && !run.isEnabled(); i++) {
            idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        assertTrue(run.isEnabled());
        assertEquals("شروع کنید", run.getText().toString());
        // Once the race has started the timer row is hidden and the button takes its own start
        // label.
        assertEquals(View.GONE, soon.findViewById(R.id.ln_timer).getVisibility());
    }

    @Test
    public void countdownGoesOnAfterTheRaceWasLeftAndReopened() throws Exception {
        signIn();
        // start is computed and the TodayQ route changed only after setup, between hold and
        // release, so the 3-second gap is measured from after the screen's setup work.
        stub.hold();
        ActivityController<RaceQ> screen = Robolectric.buildActivity(RaceQ.class).setup();
        final RaceQ race = screen.get();
        long start = now() + 3;
        stub.route("/ApiRaceQ/TodayQ", today(start, start + 600, "0", "0", at(start)));
        stub.release();
        idleUntil(() -> "شروع ساعت ۲۰:۳۰".equals(text(race, R.id.btn_run)));
        // Pausing and stopping keeps the screen in the background while the wall clock passes the
        // start time.
        screen.pause().stop();
        // Real sleeping is needed here because the start is judged by the wall clock, which looper
        // idling does not move.
        while (now() <= start) {
            Thread.sleep(200);
        }
        // After resuming, the screen has to notice that the start passed while it was stopped. One
        // second of looper time gives its next tick a chance to run.
        screen.start().resume();
        idleFor(Duration.ofSeconds(1));
        assertTrue(race.findViewById(R.id.btn_run).isEnabled());
        assertEquals("شروع کنید", text(race, R.id.btn_run));
    }

    @Test
    public void answeredOrTomorrowsRaceCannotBeStarted() throws Exception {
        signIn();
        // Start 0 and finish Integer.MAX_VALUE keep the race window open at any current time, so
        // only check_answer_race = "1" can be what disables the button.
        stub.route("/ApiRaceQ/TodayQ", today(0, Integer.MAX_VALUE, "1", "0", at(now())));
        final RaceQ answered = launch(RaceQ.class);
        idleUntil(() -> "قبلا شرکت کرده اید".equals(text(answered, R.id.btn_run)));
        assertFalse(answered.findViewById(R.id.btn_run).isEnabled());

        // With the tomorrow flag set and a start one day ahead, the run button and the timer row
        // are both hidden rather than disabled, and the award line shows the next day's prize.
        stub.route("/ApiRaceQ/TodayQ", today(now() + 86400, now() + 87000, "0", "1", at(now() + 86400)));
        final RaceQ tomorrow = launch(RaceQ.class);
        idleUntil(() -> text(tomorrow, R.id.tv_award).contains("جایزه فردا"));
        assertEquals(View.GONE, tomorrow.findViewById(R.id.btn_run).getVisibility());
        assertEquals(View.GONE, tomorrow.findViewById(R.id.ln_timer).getVisibility());
    }

    @Test
    public void answerIsSentAfterTheTwentySecondLockAndClosesTheQuestion() throws Exception {
        signIn();
        RaceQ race = launch(RaceQ.class);
        final Button run = race.findViewById(R.id.btn_run);
        idleUntil(run::isEnabled);
        run.performClick();
        // LoadQ carries the race id 124 from the today response.
        assertEquals("124", awaitRequest("/ApiRaceQ/LoadQ").param("race_id"));
        final Dialog question = dialogWith(R.id.btn_send_answer);
        // ln_status becoming visible marks the question as loaded into the dialog.
        idleUntil(() -> question.findViewById(R.id.ln_status).getVisibility() == View.VISIBLE);
        // The question HTML reaches the WebView through loadDataWithBaseURL, so the shadow's last
        // load holds the default LoadQ text.
        assertTrue(shadowOf((WebView) question.findViewById(R.id.wb_question)).getLastLoadDataWithBaseURL().data.contains("هشت ضلعی"));
        View send = question.findViewById(R.id.btn_send_answer);
        assertFalse(send.isEnabled());
        // The answer lock is 20 seconds, and the label already counts down from 19 just after
        // opening.
        assertEquals("19 ثانیه تا زمان ارسال پاسخ", text(question, R.id.tv_title_time));

        // Twenty seconds of looper time run the lock out.
        idleFor(Duration.ofSeconds(20));
        assertTrue(send.isEnabled());
        // An empty answer is turned away with a toast. The count of one Answer request at the end
        // shows that this tap sent nothing.
        send.performClick();
        assertEquals("لطفا پاسخ را وارد نمایید", ShadowToast.getTextOfLatestToast());
        ((EditText) question.findViewById(R.id.txt_answer)).setText("1080");
        send.performClick();
        ApiStub.Request answer = awaitRequest("/ApiRaceQ/Answer");
        assertEquals("1080", answer.param("answer"));
        assertEquals("124", answer.param("race_id"));
        // A successful Answer closes the question dialog.
        idleUntil(() -> !question.isShowing());
        assertEquals("پاسخ شما با موفقیت ثبت شد.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("/ApiRaceQ/Answer"));
    }

    @Test
    public void questionClosesAndRaceEndsWhenTimeRunsOut() throws Exception {
        // A time of "1" gives a 60-second question, the same one reopenedQuestionRunsOnItsOwnTimer
        // relies on.
        stub.route("/ApiRaceQ/LoadQ", json("{'success':'true','question':'<p>q</p>','time':'1'}"));
        signIn();
        RaceQ race = launch(RaceQ.class);
        Dialog question = openQuestion(race);
        // 61 seconds is one past the 60-second limit, enough for the time-out to close the dialog.
        idleFor(Duration.ofSeconds(61));
        assertFalse(question.isShowing());
        // Running out of time also ends the race on the screen, leaving the run button disabled.
        assertFalse(race.findViewById(R.id.btn_run).isEnabled());
    }

    /** Taps the race's start button once it is enabled; the question dialog, once it shows the question. */
    private static Dialog openQuestion(Activity race) throws Exception {
        final Button run = race.findViewById(R.id.btn_run);
        idleUntil(run::isEnabled);
        run.performClick();
        // The dialog is looked up right after the click, so it must already be showing before its
        // question has loaded.
        final Dialog question = dialogWith(R.id.btn_send_answer);
        // Returns only once the question is in, so callers can read the lock label at once.
        idleUntil(() -> question.findViewById(R.id.ln_status).getVisibility() == View.VISIBLE);
        return question;
    }

    /**
     * Opens the 60-second question, closes it at 30 s and opens it again: the new one starts with
     * the full lock and is not closed when the first one's time would have run out.
     */
    private static void reopenedQuestionRunsOnItsOwnTimer(Activity race, String lockLabel) throws Exception {
        Dialog first = openQuestion(race);
        // The first question is closed 30 seconds into its 60. If its timer kept running it would
        // fire 30 seconds into the second question's life.
        idleFor(Duration.ofSeconds(30));
        first.findViewById(R.id.tv_close_dialog).performClick();

        Dialog second = openQuestion(race);
        // The lock label differs by race: 19 seconds left for the math race, 4 for the English
        // one.
        assertEquals(lockLabel, text(second, R.id.tv_title_time));
        // 40 seconds takes the second question to 70 seconds after the first opened, past the
        // first's 60-second end. It is still within the second's own 60 seconds, so only a
        // leftover first timer could close it.
        idleFor(Duration.ofSeconds(40));
        assertTrue(second.isShowing());
        assertTrue(race.findViewById(R.id.btn_run).isEnabled());
    }

    @Test
    public void reopenedMathQuestionRunsOnItsOwnTimer() throws Exception {
        // Without this route the default question's time would not match the 60-second arithmetic
        // in the shared helper.
        stub.route("/ApiRaceQ/LoadQ", json("{'success':'true','question':'<p>q</p>','time':'1'}"));
        signIn();
        reopenedQuestionRunsOnItsOwnTimer(launch(RaceQ.class), "19 ثانیه تا زمان ارسال پاسخ");
    }

    @Test
    public void raceWithoutAPackageLeadsToThePackageShop() throws Exception {
        // success "package" makes the screen show the message as an alert rather than the race.
        stub.route("/ApiRaceQ/TodayQ", json("{'success':'package','package_id':'12','message':'برای شرکت بسته تهیه کنید'}"));
        signIn();
        RaceQ race = launch(RaceQ.class);
        idleUntil(() -> "برای شرکت بسته تهیه کنید".equals(alertMessage()));
        // The alert's neutral button is the one that leads on to the shop.
        pressAlert(DialogInterface.BUTTON_NEUTRAL);
        Intent shop = nextStarted(race);
        assertEquals(Packages.class.getName(), shop.getComponent().getClassName());
        // The shop opens on its first tab with the package id from the response.
        assertEquals("tab1", shop.getStringExtra("gototab"));
        assertEquals("12", shop.getStringExtra("package_id"));
    }

    @Test
    public void pastRaceDetailsShowUpToFiveWinnersAndTheVideo() throws Exception {
        StringBuilder winners = new StringBuilder();
        // Six winners are built, with times 00:01 to 00:06, one more than the details dialog
        // shows.
        for (int i = 1; i <= 6; i++) {
            winners.append(i > 1 ? "," : "").append("{'winner_name':'برنده " + i + "','winner_time':'00:0" + i + "','winner_avatar':'{base}/a.jpg'}");
        }
        // A cardpostal other than "false" counts as a video, so its row is shown.
        stub.route("/ApiRaceQ/LoadDetails", json(details("{base}/card.mp4", winners.toString())));
        signIn();
        RaceQ race = launch(RaceQ.class);
        final ListView past = race.findViewById(R.id.list);
        idleUntil(() -> listed(past));
        past.performItemClick(null, 0, 0);
        // The first past row is race 123.
        assertEquals("123", awaitRequest("/ApiRaceQ/LoadDetails").param("race_id"));
        final Dialog details = dialogWith(R.id.ln_winner5);
        // lnl_box_load hides once the details have loaded.
        idleUntil(() -> details.findViewById(R.id.lnl_box_load).getVisibility() == View.GONE);
        String shown = viewText(details.getWindow().getDecorView());
        assertTrue(shown.contains("برنده 1") && shown.contains("برنده 5") && shown.contains("00:05"));
        // Only the first five winners appear; the sixth, at 00:06, is dropped.
        assertFalse(shown.contains("برنده 6"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.ln_cardpostal).getVisibility());

        details.findViewById(R.id.tv_close_dialog).performClick();
        // "false" as the video and as the only winner's name hides both sections.
        stub.route("/ApiRaceQ/LoadDetails", json(details("false", "{'winner_name':'false'}")));
        // The first dialog was closed, so dialogWith below finds the new one.
        past.performItemClick(null, 1, 1);
        final Dialog none = dialogWith(R.id.ln_winner5);
        idleUntil(() -> none.findViewById(R.id.lnl_box_load).getVisibility() == View.GONE);
        assertEquals(View.GONE, none.findViewById(R.id.ln_winner).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.ln_cardpostal).getVisibility());
    }

    private static String details(String video, String winners) {
        // Builds a LoadDetails body: one entry in response_race_details whose cardpostal is video,
        // and a response_winner_race array holding winners exactly as given.
        return "{'response_race_details':[{'success':'true','question':'<p>q</p>','answer':'<p>a</p>','lesson':'ریاضی',"
                + "'grade':'دهم','level_q':'متوسط','count_user':'214','time_avg':'02:10','count_correct':'120',"
                + "'count_incorrect':'94','cardpostal':'" + video + "','message':''}],'response_winner_race':[" + winners + "]}";
    }

    @Test
    public void pastRaceCommentsAreListedAndSent() throws Exception {
        signIn();
        RaceQ race = launch(RaceQ.class);
        final ListView past = race.findViewById(R.id.list);
        idleUntil(() -> listed(past));
        // The comment link inside the first row, not the row itself, opens the comments for race
        // 123.
        row(past, 0).findViewById(R.id.tv_comment).performClick();
        assertEquals("123", awaitRequest("/ApiRaceQ/LoadComment").param("race_id"));
        Dialog comments = dialogWith(R.id.list_cm);
        final ListView list = comments.findViewById(R.id.list_cm);
        idleUntil(() -> listed(list));
        assertTrue(viewText(row(list, 0)).contains("سوال جالبی بود."));

        // Sending with an empty text only shows a toast; the single SendComment counted at the end
        // confirms nothing went out.
        comments.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("لطفا متن دیدگاه را وارد نمایید", ShadowToast.getTextOfLatestToast());
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("عالی بود");
        comments.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request sent = awaitRequest("/ApiRaceQ/SendComment");
        assertEquals("عالی بود", sent.param("comment"));
        assertEquals("123", sent.param("race_id"));
        idleUntil(() -> "نظر شما ثبت شد".equals(alertMessage()));
        // Pressing the confirmation's neutral button also closes the comments dialog.
        pressAlert(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(comments.isShowing());
        assertEquals(1, count("/ApiRaceQ/SendComment"));
    }

    // ---- 2. English race ----------------------------------------------------------------------

    @Test
    public void reopenedEnglishQuestionRunsOnItsOwnTimer() throws Exception {
        // The English route names its question field text_q rather than question.
        stub.route("/ApiRaceLeo/LoadQ", json("{'success':'true','text_q':'<p>q</p>','time':'1'}"));
        signIn();
        // The English lock is 5 seconds, so the reopened question's label reads 4.
        reopenedQuestionRunsOnItsOwnTimer(launch(RaceEnglish.class), "4 ثانیه تا زمان ارسال پاسخ");
    }

    @Test
    public void englishRaceTileOpensTodaysQuestionAndPastRaces() throws Exception {
        final RaceEnglish race = launch(RaceEnglish.class, fromDashboard(R.id.img_pergas_leo));
        idleUntil(() -> text(race, R.id.tv_lesson).contains("زبان انگلیسی"));
        final ListView past = race.findViewById(R.id.list);
        idleUntil(() -> listed(past));
        assertEquals("0", stub.last("/ApiRaceLeo/Listed").param("page_number"));

        // race id 124 again comes from the today response, here on the English routes.
        race.findViewById(R.id.btn_run).performClick();
        assertEquals("124", awaitRequest("/ApiRaceLeo/LoadQ").param("race_id"));
        final Dialog question = dialogWith(R.id.btn_send_answer);
        idleUntil(() -> question.findViewById(R.id.ln_status).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf((WebView) question.findViewById(R.id.wb_question)).getLastLoadDataWithBaseURL().data.contains("past tense"));
        assertFalse(question.findViewById(R.id.btn_send_answer).isEnabled());
        // Five seconds of looper time end the English lock.
        idleFor(Duration.ofSeconds(5));
        assertTrue(question.findViewById(R.id.btn_send_answer).isEnabled());
    }

    @Test
    public void englishRaceClosesItsLoadingDialogsWhenTheServerCannotBeReached() throws Exception {
        signIn();
        // Stopping the stub makes every request fail, so each loading dialog must be closed on the
        // error path.
        stub.stop();
        launch(RaceEnglish.class);
        idleUntil(() -> {
            // All shown dialogs are scanned, not just the latest, so the wait holds while any
            // progress dialog the screen opened is still up.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        assertEquals("خطایی رخ داده است!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void englishTodaysCommentGoesToTheEnglishRoute() throws Exception {
        signIn();
        final RaceEnglish race = launch(RaceEnglish.class);
        // The comment row appears once today's English question has loaded.
        idleUntil(() -> race.findViewById(R.id.ln_comment).getVisibility() == View.VISIBLE);
        race.findViewById(R.id.ln_comment).performClick();
        assertEquals("124", awaitRequest("/ApiRaceLeo/LoadComment").param("race_id"));
        Dialog comments = dialogWith(R.id.list_cm);
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("Nice question");
        comments.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request sent = awaitRequest("/ApiRaceLeo/SendComment");
        assertEquals("Nice question", sent.param("comment"));
        assertEquals("124", sent.param("race_id"));
        // The math race's comment route must see no request, so the English screen keeps to its
        // own routes.
        assertNull(stub.last("/ApiRaceQ/SendComment"));
    }

    // ---- 3. mystery race and score race --------------------------------------------------------

    private static Uri photo() throws Exception {
        // Writes a 20×20 PNG into the app's cache directory and returns its file Uri; every call
        // overwrites the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private Dialog openMysteryComments(RaceMystery race) throws Exception {
        final ListView list = race.findViewById(R.id.list);
        // Rows must be loaded before performItemClick, which is passed a null view and relies on
        // the list's item-click handler alone.
        idleUntil(() -> listed(list));
        list.performItemClick(null, 0, 0);
        // The dialog with the image button is the mystery comment dialog, which has no send-image
        // button on the other races.
        return dialogWith(R.id.btn_send_image);
    }

    @Test
    public void mysteryTileListsRiddlesAndSendsAnAnswerWithAPhoto() throws Exception {
        RaceMystery race = launch(RaceMystery.class, fromDashboard(R.id.img_pergas_mystery));
        Dialog comments = openMysteryComments(race);
        // The first riddle listed is number 41, the id its comment requests carry.
        assertTrue(viewText(row((ListView) race.findViewById(R.id.list), 0)).contains("معمای شماره ۴۱"));
        assertEquals("41", awaitRequest("/ApiMystery/LoadComment").param("race_id"));
        final ListView list = comments.findViewById(R.id.list_cm);
        idleUntil(() -> listed(list));
        assertTrue(viewText(row(list, 0)).contains("پاسخ درست است"));

        // The permissions are granted before the tap, so no permission request stands between the
        // tap and the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        comments.findViewById(R.id.btn_send_image).performClick();
        // The chooser's second item starts the picker with option 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(race).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("image_picker_option", -1));
        // The picker's result carries the photo's Uri under "path", as the screen reads it.
        shadowOf(race).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", photo()));
        assertEquals("تصویر انتخاب شد...", ShadowToast.getTextOfLatestToast());

        ((EditText) comments.findViewById(R.id.txt_comment)).setText("۷.۵ درجه");
        comments.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request sent = awaitRequest("/ApiMystery/SendComment");
        assertEquals("۷.۵ درجه", sent.param("comment"));
        assertEquals("41", sent.param("race_id"));
        // A picked photo adds a non-empty image_name to the comment request.
        assertTrue(sent.param("image_name").length() > 0);
        idleUntil(() -> "پاسخ شما ثبت شد".equals(alertMessage()));
    }

    @Test
    public void mysteryPhotoGoesOnlyWithTheCommentItWasPickedFor() throws Exception {
        signIn();
        RaceMystery race = launch(RaceMystery.class);
        Dialog comments = openMysteryComments(race);
        // Feeding the result straight to onActivityResult skips the chooser; REQUEST_IMAGE must
        // match the code the screen checks.
        race.onActivityResult(RaceMystery.REQUEST_IMAGE, Activity.RESULT_OK, new Intent().putExtra("path", photo()));
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("با عکس");
        comments.findViewById(R.id.btn_send_comment).performClick();
        assertNotNull(awaitRequest("/ApiMystery/SendComment").param("image_name"));
        idleUntil(() -> "پاسخ شما ثبت شد".equals(alertMessage()));
        pressAlert(DialogInterface.BUTTON_NEUTRAL);

        comments = openMysteryComments(race);
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("بدون عکس");
        comments.findViewById(R.id.btn_send_comment).performClick();
        // Counting to two tells the second send apart from the first, which is already recorded.
        idleUntil(() -> count("/ApiMystery/SendComment") == 2);
        assertEquals("بدون عکس", stub.last("/ApiMystery/SendComment").param("comment"));
        // The photo picked for the first comment must not ride along with the next one.
        assertNull(stub.last("/ApiMystery/SendComment").param("image_name"));
    }

    @Test
    public void mysteryWinnersAndHelp() throws Exception {
        signIn();
        RaceMystery race = launch(RaceMystery.class);
        final ListView list = race.findViewById(R.id.list);
        idleUntil(() -> listed(list));
        // The winner link in the first row requests the winners of riddle 41.
        row(list, 0).findViewById(R.id.tv_winner).performClick();
        assertEquals("41", awaitRequest("/ApiMystery/LoadWinner").param("race_id"));
        // dialogWith searches dialogs only, so the activity's own list with the same id is not
        // matched.
        Dialog winners = dialogWith(R.id.list);
        final ListView names = winners.findViewById(R.id.list);
        idleUntil(() -> listed(names));
        assertEquals(2, names.getAdapter().getCount());
        assertTrue(viewText(row(names, 1)).contains("زهرا موسوی"));

        // The help menu item loads the help text from HelpRace into a WebView dialog.
        shadowOf(race).clickMenuItem(R.id.btn_help_race);
        awaitRequest("/ApiMystery/HelpRace");
        final WebView help = dialogWith(R.id.wb_help).findViewById(R.id.wb_help);
        idleUntil(() -> shadowOf(help).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("پاسخ معما"));
    }

    private Dialog runScoreQuestion(RaceScore race) throws Exception {
        race.findViewById(R.id.btn_run).performClick();
        final Dialog run = dialogWith(R.id.btn_answer);
        // Over 25 seconds left means the question has loaded and its timer has started, since
        // timerSeconds gives 0 before that.
        idleUntil(() -> timerSeconds(run) > 25);
        return run;
    }

    /** The seconds left on the score race's timer (HH:mm:ss), or 0 before it starts. */
    private static int timerSeconds(Dialog run) {
        String[] parts = text(run, R.id.tv_timer).split(":");
        // Reads HH:mm:ss as seconds, e.g. "00:01:30" gives 0 + 60 + 30 = 90. Text with fewer than
        // three parts, such as an empty label, counts as 0.
        return parts.length < 3 ? 0 : Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    @Test
    public void scoreRaceTileShowsCountersAndTakesAnAnswer() throws Exception {
        final RaceScore race = launch(RaceScore.class, fromDashboard(R.id.img_pergas_racescore));
        // The counters arrive with the screen's first response: total score 140 and 14 correct.
        idleUntil(() -> "140".equals(text(race, R.id.tv_total_score)));
        assertEquals("14", text(race, R.id.tv_correct));
        assertEquals("فعال", text(race, R.id.tv_status_race));
        final Dialog run = runScoreQuestion(race);

        // Answering with no option chosen is turned away with a toast and sends nothing, as the
        // final count of one shows.
        run.findViewById(R.id.btn_answer).performClick();
        assertEquals("لطفا یک گزینه برای پاسخ انتخاب کنید", ShadowToast.getTextOfLatestToast());
        ((RadioButton) run.findViewById(R.id.option_b)).setChecked(true);
        run.findViewById(R.id.btn_answer).performClick();
        ApiStub.Request answer = awaitRequest("/ApiRaceScore/answer");
        assertEquals("b", answer.param("answer"));
        // examid is the id of the question the run request returned.
        assertEquals("77", answer.param("examid"));
        // A correct answer raises the total from 140 to 150, and the button for a new question
        // appears.
        idleUntil(() -> "150".equals(text(race, R.id.tv_total_score)));
        assertEquals(View.VISIBLE, run.findViewById(R.id.ln_btn_load_new).getVisibility());
        assertEquals(1, count("/ApiRaceScore/answer"));
    }

    @Test
    public void wrongScoreAnswerShowsTheSolutionAndLocksTheQuestion() throws Exception {
        signIn();
        final RaceScore race = launch(RaceScore.class);
        final Dialog run = runScoreQuestion(race);
        ((RadioButton) run.findViewById(R.id.option_d)).setChecked(true);
        run.findViewById(R.id.btn_answer).performClick();
        assertEquals("d", awaitRequest("/ApiRaceScore/answer").param("answer"));
        // A wrong answer shows an alert, and the wrong counter reads 4.
        idleUntil(() -> "پاسخ شما نادرست بود".equals(alertMessage()));
        assertEquals("4", text(race, R.id.tv_wrong));
        // The answer button is then disabled and relabelled for the next question.
        assertFalse(run.findViewById(R.id.btn_answer).isEnabled());
        assertEquals("سوال بعدی", text(run, R.id.btn_answer));
    }

    @Test
    public void nextScoreQuestionRunsOnItsOwnTime() throws Exception {
        signIn();
        final RaceScore race = launch(RaceScore.class);
        final Dialog run = runScoreQuestion(race);
        ((RadioButton) run.findViewById(R.id.option_b)).setChecked(true);
        run.findViewById(R.id.btn_answer).performClick();
        idleUntil(() -> run.findViewById(R.id.ln_btn_load_new).getVisibility() == View.VISIBLE);

        // The next question gets exam 78 and a 120-second time before its button is tapped.
        stub.route("/ApiRaceScore/run", json("{'success':'true','question':'<p>q2</p>','exam_id':'78','time':'120'}"));
        run.findViewById(R.id.btn_load_new).performClick();
        // Over 100 seconds left shows the new question's 120-second timer is running.
        idleUntil(() -> timerSeconds(run) > 100);
        // 60 seconds stays within the new 120, so the dialog must still be showing unless an
        // earlier timer closed it.
        idleFor(Duration.ofSeconds(60));
        assertTrue(run.isShowing());
    }

    /** Opens the score race's comment dialog once its list has arrived. */
    private Dialog openScoreComments() throws Exception {
        signIn();
        final RaceScore race = launch(RaceScore.class);
        // tv_comment shows the comment count; "1" means the comments have loaded and the link is
        // ready.
        idleUntil(() -> "1".equals(text(race, R.id.tv_comment)));
        race.findViewById(R.id.tv_comment).performClick();
        Dialog comments = dialogWith(R.id.list_cm);
        final ListView list = comments.findViewById(R.id.list_cm);
        idleUntil(() -> listed(list));
        return comments;
    }

    @Test
    public void scoreRaceCommentsAreListedAndSent() throws Exception {
        Dialog comments = openScoreComments();
        ListView list = comments.findViewById(R.id.list_cm);
        assertTrue(viewText(row(list, 0)).contains("مسابقه جذابی است."));
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("خوب بود");
        comments.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("خوب بود", awaitRequest("/ApiRaceScore/comment").param("comment"));
        idleUntil(() -> "نظر شما ثبت شد".equals(alertMessage()));
    }

    @Test
    public void scoreCommentThatCannotBeSentClosesItsProgressDialog() throws Exception {
        Dialog comments = openScoreComments();
        // The stub is stopped only after the comments have loaded, so only the send fails.
        stub.stop();
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("خوب بود");
        comments.findViewById(R.id.btn_send_comment).performClick();
        // The latest dialog right after the click is the sending progress dialog.
        final Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending instanceof ProgressDialog);
        idleUntil(() -> !sending.isShowing());
        assertEquals("خطایی رخ داده است!", ShadowToast.getTextOfLatestToast());
        // A failed send closes only the progress dialog and leaves the comment dialog open.
        assertTrue(comments.isShowing());
    }

    // ---- 4. spin ------------------------------------------------------------------------------

    @Test
    public void spinTileSpinsTheWheelAndListsTheCodesWon() throws Exception {
        final SpinChanse spin = launch(SpinChanse.class, fromDashboard(R.id.img_pergas_spin));
        final ListView codes = spin.findViewById(R.id.list);
        idleUntil(() -> listed(codes));
        assertTrue(viewText(row(codes, 0)).contains("SP10"));
        // Clearing the recorded requests makes the spindiscount wait below match the reload after
        // the spin, not the one made when the screen opened.
        stub.clearRequests();
        spin.findViewById(R.id.btn_spin).performClick();
        // The spin request carries the signed-in username.
        assertEquals("sara_ahmadi", awaitRequest("/ApiSpin/spinchanse").param("username"));
        idleUntil(() -> "شما برنده کد تخفیف ۱۰ درصدی شدید".equals(text(spin, R.id.tv_result)));
        awaitRequest("/ApiSpin/spindiscount");
    }

    @Test
    public void refusedSpinSaysWhyAndLeavesTheCodes() throws Exception {
        stub.route("/ApiSpin/spinchanse", json("{'success':'false','message':'امروز گردونه را چرخانده اید'}"));
        // A discount_id of "false" stands for no codes, so the list gets an adapter with no rows.
        stub.route("/ApiSpin/spindiscount", json("{'response_discount':[{'discount_id':'false'}]}"));
        signIn();
        final SpinChanse spin = launch(SpinChanse.class);
        final ListView codes = spin.findViewById(R.id.list);
        idleUntil(() -> codes.getAdapter() != null);
        assertEquals(0, codes.getAdapter().getCount());
        stub.clearRequests();
        spin.findViewById(R.id.btn_spin).performClick();
        idleUntil(() -> "امروز گردونه را چرخانده اید".equals(text(spin, R.id.tv_result)));
        // 200 ms of real time lets a follow-up request arrive if one were sent; a refused spin
        // must not reload the codes.
        Thread.sleep(200);
        assertNull(stub.last("/ApiSpin/spindiscount"));
    }

    // ---- 5. score -----------------------------------------------------------------------------

    @Test
    public void scoreDrawerItemShowsScoreAndTurnsItIntoCredit() throws Exception {
        final Score score = launch(Score.class, fromDrawer(R.id.nav_score));
        // The total is shown together with its label, so the whole text is compared.
        idleUntil(() -> "امتیاز شما: 4520".equals(text(score, R.id.tv_total_score)));
        ListView history = score.findViewById(R.id.list);
        assertEquals(2, history.getAdapter().getCount());
        assertTrue(viewText(row(history, 0)).contains("شرکت در آزمون"));

        // Cleared so the UserScore wait at the end matches the reload after the conversion.
        stub.clearRequests();
        score.findViewById(R.id.btn_convert).performClick();
        // Converting first asks for confirmation; only the positive button sends ScoreToCharge.
        assertEquals("امتیاز شما به اعتبار حساب تبدیل شود؟", alertMessage());
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("sara_ahmadi", awaitRequest("/ApiScore/ScoreToCharge").param("username"));
        idleUntil(() -> "۱۰۰۰ امتیاز به ۱۰٬۰۰۰ تومان شارژ تبدیل شد".equals(ShadowToast.getTextOfLatestToast()));
        awaitRequest("/ApiScore/UserScore");
    }

    @Test
    public void emptyScoreHistorySaysSo() throws Exception {
        // A score_id of "false" stands for an empty history: the list is empty and a toast says
        // so.
        stub.route("/ApiScore/UserScore", json("{'total_score':'0','response_score':[{'score_id':'false'}]}"));
        signIn();
        final Score score = launch(Score.class);
        idleUntil(() -> "امتیاز شما: 0".equals(text(score, R.id.tv_total_score)));
        assertEquals("هیچ موردی پیدا نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) score.findViewById(R.id.list)).getAdapter().getCount());
    }

    // ---- 6. planning --------------------------------------------------------------------------

    @Test
    public void planningDrawerItemListsThePlanningOfMyPackages() throws Exception {
        // Two packages, and only package 13 has a plan.
        stub.route("/ApiPackage/Listed", json("{'response_package':["
                + "{'package_id':'12','title':'بسته طلایی','planning':'ندارد','date_expire':'1403/06/01'},"
                + "{'package_id':'13','title':'بسته کنکور','planning':'برنامه هفتگی','date_expire':'1403/09/01'}]}"));
        final Scheduling planning = launch(Scheduling.class, fromDrawer(R.id.nav_planning));
        final ListView list = planning.findViewById(R.id.list);
        idleUntil(() -> listed(list));
        // Only package 13 is listed, so package 12's planning value counts as no plan.
        assertEquals(1, list.getAdapter().getCount());
        String shown = viewText(row(list, 0));
        assertTrue(shown.contains("بسته کنکور") && shown.contains("برنامه هفتگی"));
    }

    @Test
    public void planningSaysWhenNoPackageHasOne() throws Exception {
        // A planning of "0" also counts as none, leaving the list empty with a toast.
        stub.route("/ApiPackage/Listed", json("{'response_package':["
                + "{'package_id':'12','title':'بسته طلایی','planning':'0','date_expire':'1403/06/01'}]}"));
        signIn();
        final Scheduling planning = launch(Scheduling.class);
        idleUntil(() -> ((ListView) planning.findViewById(R.id.list)).getAdapter() != null);
        assertEquals(0, ((ListView) planning.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("برنامه ریزی درسی در بسته های شما وجود ندارد", ShadowToast.getTextOfLatestToast());
    }

    // ---- 7. user posts ------------------------------------------------------------------------

    @Test
    public void userPostsTileListsMyPostsAndDeletesOne() throws Exception {
        Intent intent = fromDashboard(R.id.img_pergas_window);
        // The tile's intent already asks for the first tab.
        assertEquals("tab1", intent.getStringExtra("gototab"));
        UserPosts posts = launch(UserPosts.class, intent);
        final ListView list = posts.findViewById(R.id.list);
        idleUntil(() -> listed(list));
        assertEquals("0", stub.last("/ApiUserPosts/my_post").param("page_number"));
        View first = row(list, 0);
        // The first post's status is shown as approved.
        assertTrue(viewText(first).contains("تایید شده"));

        first.findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation; only the positive button sends DeletePost.
        assertEquals("آیا این محتوا را حذف می کنید؟", alertMessage());
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("301", awaitRequest("/ApiUserPosts/DeletePost").param("post_id"));
        idleUntil(() -> "پست حذف شد".equals(alertMessage()));
        pressAlert(DialogInterface.BUTTON_NEUTRAL);
        // After the deletion alert the screen restarts itself on its second tab.
        Intent again = nextStarted(posts);
        assertEquals(UserPosts.class.getName(), again.getComponent().getClassName());
        assertEquals("tab2", again.getStringExtra("gototab"));
    }

    @Test
    public void postLikersFullTextAndVideo() throws Exception {
        // status "0" marks the post as pending, and video is a URL, so the image area opens a
        // video.
        stub.route("/ApiUserPosts/my_post", json("{'response_post_list':[{'post_id':'301','text_post':'کوتاه','text_post_full':'<p>متن کامل پست</p>',"
                + "'image':'n','video':'{base}/v.mp4','video_cover':'{base}/c.jpg','date':'1403/01/21','check_like':'like','count_like':'2',"
                + "'count_comment':'0','user_post':'سارا احمدی','user_profile':'{base}/a.jpg','user_grade':'دهم','status':'0'}],"
                + "'response_test_page':[{'pages':'false'}]}"));
        signIn();
        UserPosts posts = launch(UserPosts.class);
        final ListView list = posts.findViewById(R.id.list);
        idleUntil(() -> listed(list));
        View first = row(list, 0);
        assertTrue(viewText(first).contains("در انتظار تایید"));
        // A pending post's comment link gets no click handler.
        assertFalse(first.findViewById(R.id.tv_comment).hasOnClickListeners());

        first.findViewById(R.id.tv_like).performClick();
        assertEquals("301", awaitRequest("/ApiUserPosts/LoadLike").param("post_id"));
        // Likers are shown in the comment-list dialog, reusing list_cm.
        Dialog likers = dialogWith(R.id.list_cm);
        final ListView names = likers.findViewById(R.id.list_cm);
        idleUntil(() -> listed(names));
        assertTrue(viewText(row(names, 0)).contains("زهرا موسوی"));
        likers.findViewById(R.id.tv_close_dialog).performClick();

        // Tapping the short text opens a dialog with the full text.
        first.findViewById(R.id.text_post).performClick();
        assertTrue(viewText(dialogWith(R.id.text_post).getWindow().getDecorView()).contains("متن کامل پست"));
        // Dismissed so the full-text dialog does not stay among the showing dialogs.
        dialogWith(R.id.text_post).dismiss();

        first.findViewById(R.id.ln_image).performClick();
        Dialog video = dialogWith(R.id.webview);
        assertEquals("سارا احمدی", text(video, R.id.tv_title));
        // The video dialog is titled with the poster's name and loads the video URL into its
        // WebView.
        assertTrue(shadowOf((WebView) video.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("/v.mp4"));
    }

    @Test
    public void postCommentsAreListedAndSentAndPagesLoadOnTap() throws Exception {
        // status "2" marks the post as rejected, and pages "1,2" makes two page buttons.
        stub.route("/ApiUserPosts/my_post", json("{'response_post_list':[{'post_id':'301','text_post':'کوتاه','text_post_full':'<p>کامل</p>',"
                + "'image':'n','video':'n','video_cover':'n','date':'1403/01/21','check_like':'dislike','count_like':'0',"
                + "'count_comment':'1','user_post':'سارا احمدی','user_profile':'{base}/a.jpg','user_grade':'دهم','status':'2'}],"
                + "'response_test_page':[{'pages':'1,2'}]}"));
        signIn();
        UserPosts posts = launch(UserPosts.class);
        final ListView list = posts.findViewById(R.id.list);
        idleUntil(() -> listed(list));
        View first = row(list, 0);
        assertTrue(viewText(first).contains("رد شده"));
        // A rejected post's like link gets no click handler.
        assertFalse(first.findViewById(R.id.tv_like).hasOnClickListeners());

        first.findViewById(R.id.tv_comment).performClick();
        assertEquals("301", awaitRequest("/ApiUserPosts/LoadComment").param("post_id"));
        Dialog comments = dialogWith(R.id.list_cm);
        final ListView cm = comments.findViewById(R.id.list_cm);
        idleUntil(() -> listed(cm));
        assertTrue(viewText(row(cm, 0)).contains("آفرین!"));
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("ممنون");
        comments.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request sent = awaitRequest("/ApiUserPosts/SendComment");
        assertEquals("ممنون", sent.param("comment"));
        assertEquals("301", sent.param("post_id"));
        idleUntil(() -> "نظر شما ثبت شد".equals(alertMessage()));
        pressAlert(DialogInterface.BUTTON_NEUTRAL);

        ViewGroup pages = posts.findViewById(R.id.ln_answer);
        // One button per page in the pages list, so "1,2" gives two.
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(1).performClick();
        // The second button asks for page 2, the page's own number rather than its index.
        idleUntil(() -> "2".equals(stub.last("/ApiUserPosts/my_post").param("page_number")));
    }

    // ---- the other ways in ---------------------------------------------------------------------

    @Test
    public void drawerItemsAndScoreBoxOpenTheirScreens() {
        MainActivity main = dashboard();
        // items and screens are parallel arrays: each drawer item at an index must open the screen
        // at the same index, so both need the same length and order.
        int[] items = {R.id.nav_pergas_21, R.id.nav_pergas_leo, R.id.nav_mystery, R.id.nav_racescore, R.id.nav_userpost};
        Class<?>[] screens = {RaceQ.class, RaceEnglish.class, RaceMystery.class, RaceScore.class, UserPosts.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), fromDrawer(main, items[i]).getComponent().getClassName());
        }
        // The score box on the dashboard opens Score just as the drawer item does.
        main.findViewById(R.id.ln_my_score).performClick();
        assertEquals(Score.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private int count(String path) {
        // Counts every recorded request whose path matches exactly, so tests can check that a send
        // went out once only.
        int n = 0;
        for (ApiStub.Request request : stub.requests()) {
            if (request.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
