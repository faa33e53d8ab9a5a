/*
 * Tests for the review box and favourite questions, run under Robolectric against routes served by
 * ApiStub. Most tests go through openQuestions, which signs in, opens BasketQuestion for test 2051
 * and waits for two rows. answerFirst then taps answer on row 0 and waits until the question is
 * loaded. Each test drives the screen by clicks, checks the parameters of the request the stub
 * records, and then waits for the row text, toast or dialog that the response should produce. Some
 * tests swap a route or clear the recorded requests partway through, so that later checks see only
 * the later call.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The review box (tests with saved questions, answering them again, delete, like) and favourite questions. */
public class ReviewBoxTest extends AppTestBase {

    /**
     * DoExam response for a question that is still locked: one item with success "true", four
     * options and a check_answer message. After a wrong answer the test expects this response to
     * leave option_a and option_d disabled and the check_answer message shown as the toast.
     */
    private static final String LOCKED = "{\"response_doexam_basket\": [{\"success\": \"true\", \"text_q\": \"<p>سوال</p>\", "
            + "\"a_answer\": \"3\", \"b_answer\": \"4\", \"c_answer\": \"5\", \"d_answer\": \"7\", \"options\": \"a,b,c,d\", "
            + "\"check_answer\": \"۲ دقیقه پس از پاسخ نادرست دوباره تلاش کنید\"}]}";

    /**
     * Callers rely on both rows being laid out, because they index rows 0 and 1 directly.
     */
    private BasketQuestion openQuestions() throws Exception {
        signIn();
        final BasketQuestion questions = launch(BasketQuestion.class, new Intent(RuntimeEnvironment.getApplication(),
                BasketQuestion.class).putExtra("test_id", "2051").putExtra("title_test", "آزمون فصل اول ریاضی"));
        idleUntil(() -> ((ListView) questions.findViewById(R.id.list)).getChildCount() == 2);
        return questions;
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions; it returns null when fewer
     * rows are shown, and the chained findViewById then throws a NullPointerException.
     */
    private static View row(BasketQuestion questions, int position, int id) {
        return ((ListView) questions.findViewById(R.id.list)).getChildAt(position).findViewById(id);
    }

    /** Taps "answer" on the first question and waits until the question has loaded. */
    private Dialog answerFirst(BasketQuestion questions) throws Exception {
        row(questions, 0, R.id.btn_answer).performClick();
        // The dialog is taken right after the click, so it is the answer dialog that this tap
        // opened.
        final Dialog answer = ShadowDialog.getLatestDialog();
        // Row 0 is tied to basket id 301, the id that the later AnswerTest and DeleteQuestion
        // checks also expect.
        assertEquals("301", awaitRequest("/ApiBasketVip/DoExam").param("basket_id"));
        // Waits for the WebView to receive its HTML, so that the options exist before the caller
        // taps one.
        idleUntil(() -> shadowOf((WebView) answer.findViewById(R.id.wb_question)).getLastLoadDataWithBaseURL() != null);
        return answer;
    }

    @Test
    public void reviewBoxOpensFromDrawerAndListsATestsQuestions() throws Exception {
        Intent intent = fromDrawer(R.id.nav_basket_vip);
        assertEquals(BasketTestList.class.getName(), intent.getComponent().getClassName());
        final BasketTestList tests = launch(BasketTestList.class, intent);
        final ListView list = tests.findViewById(R.id.list);
        idleUntil(() -> list.getChildCount() == 1);
        // screenText joins the row's text views with newlines: title with code, lesson, count,
        // then date.
        assertTrue(screenText(tests).contains("آزمون فصل اول ریاضی کد 2051\nریاضی ۱\n3\n1403/01/18"));
        // The first list request asks for page 0.
        assertEquals("0", stub.last("/ApiBasketVip/Listed").param("page_number"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = nextStarted(tests);
        assertEquals(BasketQuestion.class.getName(), opened.getComponent().getClassName());
        assertEquals("2051", opened.getStringExtra("test_id"));

        // Robolectric only records the started Intent without launching it, so the questions
        // screen is opened again through openQuestions.
        BasketQuestion questions = openQuestions();
        assertEquals("2051", stub.last("/ApiBasketVip/Questions").param("test_id"));
        String shown = screenText(questions);
        assertTrue(shown, shown.contains("کد سوال : 40211\nنوع سوال : چهار گزینه ای"));
        assertTrue(shown, shown.contains("کد سوال : 40212\nپس از ۲ دقیقه دوباره تلاش کنید"));
        // Row 1 comes back already liked, so its like button shows the remove-from-favourites
        // label.
        assertEquals("حذف از علاقه مندی", ((Button) row(questions, 1, R.id.btn_like)).getText().toString());
    }

    @Test
    public void failedQuestionsLoadClosesTheWaitDialogAndOffersRetry() throws Exception {
        // Replaces the Questions route with one conditional entry whose response is an empty
        // object; the test expects the load to fail.
        stub.route("/ApiBasketVip/Questions", "[{\"when\": {\"username\": \"nobody\"}, \"response\": {}}]");
        signIn();
        launch(BasketQuestion.class, new Intent(RuntimeEnvironment.getApplication(), BasketQuestion.class)
                .putExtra("test_id", "2051").putExtra("title_test", "آزمون فصل اول ریاضی"));
        // Captured before the response arrives, so this is the wait dialog.
        final Dialog wait = ShadowDialog.getLatestDialog();
        awaitRequest("/ApiBasketVip/Questions");
        idleUntil(() -> !wait.isShowing());
        // Once the wait dialog closes, the newest dialog must be the one with the retry button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogwifi_btnretry));
    }

    @Test
    public void rightAnswerMarksTheQuestionAnswered() throws Exception {
        BasketQuestion questions = openQuestions();
        Dialog answer = answerFirst(questions);
        // Options start enabled on a first answer, unlike the locked case below.
        assertTrue(answer.findViewById(R.id.option_b).isEnabled());
        answer.findViewById(R.id.option_b).performClick();

        ApiStub.Request sent = awaitRequest("/ApiBasketVip/AnswerTest");
        assertEquals("b", sent.param("answer"));
        assertEquals("301", sent.param("basket_id"));
        final TextView state = (TextView) row(questions, 0, R.id.tv_type_q);
        // The row text switches to answered only after the AnswerTest response is handled.
        idleUntil(() -> "پاسخ داده شد".contentEquals(state.getText()));
        assertFalse(answer.isShowing());
        // INVISIBLE rather than GONE, so the row keeps its layout while the button can no longer
        // be tapped.
        assertEquals(View.INVISIBLE, row(questions, 0, R.id.btn_answer).getVisibility());
    }

    @Test
    public void wrongAnswerLocksTheQuestionForTwoMinutes() throws Exception {
        BasketQuestion questions = openQuestions();
        answerFirst(questions).findViewById(R.id.option_a).performClick();
        assertEquals("a", awaitRequest("/ApiBasketVip/AnswerTest").param("answer"));
        final TextView state = (TextView) row(questions, 0, R.id.tv_type_q);
        // A wrong answer sets the row to the retry-in-two-minutes text and shows the wrong-answer
        // toast.
        idleUntil(() -> "2 دقیقه دیگر تلاش کنید".contentEquals(state.getText()));
        assertEquals("پاسخ شما اشتباه می باشد.", ShadowToast.getTextOfLatestToast());

        // Answering again within the two minutes: the server keeps the options shut.
        stub.route("/ApiBasketVip/DoExam", LOCKED);
        // Clearing the recorded requests means the DoExam check inside answerFirst can only match
        // this second tap.
        stub.clearRequests();
        Dialog again = answerFirst(questions);
        assertFalse(again.findViewById(R.id.option_a).isEnabled());
        assertFalse(again.findViewById(R.id.option_d).isEnabled());
        // The toast carries the check_answer text from LOCKED.
        assertEquals("۲ دقیقه پس از پاسخ نادرست دوباره تلاش کنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenMarksTheQuestionDeleted() throws Exception {
        BasketQuestion questions = openQuestions();
        row(questions, 0, R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete first asks for confirmation; nothing is sent until the positive button is
        // pressed.
        assertEquals("آیا این سوال را حذف می کنید؟", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("301", awaitRequest("/ApiBasketVip/DeleteQuestion").param("basket_id"));
        final TextView state = (TextView) row(questions, 0, R.id.tv_type_q);
        // The row is marked deleted instead of being removed, so row 0 still exists to read.
        idleUntil(() -> "این سوال حذف شد".contentEquals(state.getText()));
    }

    @Test
    public void likeAddsTheQuestionToFavourites() throws Exception {
        BasketQuestion questions = openQuestions();
        final Button like = (Button) row(questions, 0, R.id.btn_like);
        like.performClick();
        ApiStub.Request sent = awaitRequest("/ApiFavoriteQ/LikeQuestion");
        // 40211 is the question code of row 0, and typeq "q" marks it as a question.
        assertEquals("40211", sent.param("qid"));
        assertEquals("q", sent.param("typeq"));
        // After a successful like, the button flips to the remove label, the same label row 1
        // starts with.
        idleUntil(() -> "حذف از علاقه مندی".contentEquals(like.getText()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("سوال به علاقه مندی های شما اضافه شد", message.getText().toString());
    }

    @Test
    public void favouritesOpenFromDrawerAndFilterByLesson() throws Exception {
        Intent intent = fromDrawer(R.id.nav_favorite_q);
        assertEquals(FavoriteQ.class.getName(), intent.getComponent().getClassName());
        final FavoriteQ favourites = launch(FavoriteQ.class, intent);
        final ListView list = favourites.findViewById(R.id.list);
        idleUntil(() -> list.getChildCount() == 1);
        // The first favourites load uses lesson_id 0.
        assertEquals("0", stub.last("/ApiFavoriteQ/Listed").param("lesson_id"));
        assertEquals("آزمون: آزمون فصل اول ریاضی - ریاضی ۱",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        WebView question = list.getChildAt(0).findViewById(R.id.wb_question);
        assertTrue(shadowOf(question).getLastLoadDataWithBaseURL().data.contains("حاصل 3² + 4² کدام است؟"));

        ((Spinner) favourites.findViewById(R.id.sp_lesson)).setSelection(2);
        // The spinner is set to position 2 before clearing, so the awaited Listed request can only
        // come from the search button.
        stub.clearRequests();
        favourites.findViewById(R.id.btn_search).performClick();
        // Spinner position 2 maps to lesson id 6.
        assertEquals("6", awaitRequest("/ApiFavoriteQ/Listed").param("lesson_id"));
    }
}
