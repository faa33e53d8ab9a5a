/*
 * Covers finding a test and opening its details, driven under Robolectric against a stubbed API.
 * Each test signs in or enters through the drawer, works a list screen, search dialog or details
 * screen, and then checks the stub's recorded request and the intent the screen started.
 * detailsRoute and the string constants build the details body. In it, type_pay, message and
 * check_do_exam decide whether the start button is enabled, replaced by a pay button or labelled
 * with a reason. searchByCode and details hold the repeated steps of typing a code and opening a
 * details screen. Started intents are launched by hand to follow a flow onto the web exam, PDF or
 * payment screen.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalbedor.stub.ApiStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Find a test (tabs, searches, suggestions), see its details, take it on the web; custom tests.
 * (Tests are marked {@code @org.junit.Test}: {@code Test} here is the app's screen.)
 */
public class ExamsTest extends AppTestBase {

    /**
     * Fields of one details record shared by every details test. textbook_file_name and
     * textbook_file_src set to n leave the textbook button hidden. The PDF test appends the same
     * keys again through more, and that test shows the button, so the later value is the one that
     * counts.
     */
    private static final String DETAILS = "\"test_id\": \"2051\", \"test_name\": \"آزمون فصل اول ریاضی\", "
            + "\"test_author\": \"آقای مرادی\", \"lesson\": \"ریاضی ۱\", \"grade\": \"دهم\", \"season\": \"فصل اول\", "
            + "\"subject\": \"معادله\", \"duration\": \"20\", \"field\": \"ریاضی فیزیک\", \"count_question\": \"2\", "
            + "\"total_question\": \"2\", \"lessons\": \"<table></table>\", \"test_expire\": \"1403/02/15\", "
            + "\"test_price\": \"15000\", \"test_type\": \"آزمون فصل\", \"status_timer\": \"0\", \"timer\": \"0\", "
            + "\"textbook_file_name\": \"n\", \"textbook_file_src\": \"n\"";
    /**
     * One real comment, for tests that only need the comment list to be non-empty.
     */
    private static final String ONE_COMMENT = "\"response_test_comment\": [{\"message_comment\": \"سوال ها استاندارد بود.\", "
            + "\"name_comment\": \"زهرا موسوی\", \"date_comment\": \"1403/01/19\", \"img_avatar\": \"n\"}]";

    /**
     * The notfoundmessage marker in message_comment means there are no comments; the dialog then
     * shows a single row with the no-comment text.
     */
    private static final String NO_COMMENT = "\"response_test_comment\": [{\"message_comment\": \"notfoundmessage\", "
            + "\"name_comment\": \"\", \"date_comment\": \"\", \"img_avatar\": \"n\"}]";

    /** The details route's answer: the access rule (type_pay, message, check_do_exam) and extra fields. */
    private static String detailsRoute(String typePay, String message, String checkDoExam, String more, String comments) {
        // more is spliced into the same object after check_do_exam_title and must begin with a
        // comma. comments is the whole response_test_comment member. check_do_exam_title is the
        // label the start button takes when check_do_exam is false.
        return "{\"response_tests_details\": [{" + DETAILS + ", \"type_pay\": \"" + typePay + "\", \"message\": \"" + message
                + "\", \"check_do_exam\": \"" + checkDoExam + "\", \"check_do_exam_title\": \"آزمون هنوز شروع نشده\"" + more
                + "}], " + comments + "}";
    }

    /** Taps "search by code", types the code in the dialog and searches. */
    private static void searchByCode(View searchButton, String code) {
        // The click opens the code dialog, and the latest shown dialog is taken as that dialog.
        searchButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_code)).setText(code);
        dialog.findViewById(R.id.btn_search).performClick();
    }

    private <T extends AppCompatActivity> T details(Class<T> screen, String testId) {
        signIn();
        // Launches with only test_id, which the details request checks.
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("test_id", testId));
    }

    /** The view's background is the app's drawable (not a colour). */
    private static void assertBackground(int drawable, View view) {
        // Two drawables loaded separately are different objects, so the check compares their
        // constant states instead of the drawables.
        assertEquals(view.getContext().getDrawable(drawable).getConstantState(), view.getBackground().getConstantState());
    }

    // ---- 1. Browse and search tests ----

    @org.junit.Test
    public void drawerTestsOpensTabsAndCodeSearchOpensDetails() throws Exception {
        // A one-row result with pages false, so no page buttons are added.
        stub.route("/ApiTest/TestList", "{\"response_tests\": [{\"tid\": \"2051\", \"title\": \"آزمون فصل اول ریاضی\", "
                + "\"type\": \"آزمون فصل\", \"lesson\": \"ریاضی ۱\", \"count_q\": \"2\", \"winner\": \"n\"}], "
                + "\"response_test_page\": [{\"pages\": \"false\"}]}");
        Intent opened = fromDrawer(R.id.nav_test);
        assertStarted(Test.class, opened);
        Test host = launch(Test.class, opened);
        // The tests host has three tabs, four-option, full and descriptive, each with its own list
        // and search.
        assertEquals(3, ((TabLayout) host.findViewById(R.id.tabs)).getTabCount());

        View tab1 = tab(host, TestTab1.class).getView();
        // The code search sends the typed code as test_id to TestList.
        searchByCode(tab1.findViewById(R.id.btn_search_id), "2051");
        assertEquals("2051", awaitRequest("/ApiTest/TestList").param("test_id"));
        View row = awaitRow((ListView) tab1.findViewById(R.id.list), 0);
        // The row's name is shown with a label prefix in front of the test name.
        assertEquals("نام آزمون : آزمون فصل اول ریاضی", text(row.findViewById(R.id.tv_test_name)));
        // Clicking the row's ln_item opens TestsDetails for the same code.
        row.findViewById(R.id.ln_item).performClick();
        Intent details = nextStarted(host);
        assertStarted(TestsDetails.class, details);
        assertEquals("2051", details.getStringExtra("test_id"));
    }

    @org.junit.Test
    public void emptyCodeIsRefusedWithoutSearching() throws Exception {
        signIn();
        Test host = launch(Test.class);
        // A code of one space is refused like an empty one, so blank input never reaches the
        // server.
        searchByCode(tab(host, TestTab1.class).getView().findViewById(R.id.btn_search_id), " ");
        assertEquals("لطفا کد آزمون را وارد نمایید", ShadowToast.getTextOfLatestToast());
        // No TestList request is recorded at all for the blank code.
        assertNull(stub.last("/ApiTest/TestList"));
    }

    @org.junit.Test
    public void filterSearchSendsChosenIdsAndPageButtonRepeatsIt() throws Exception {
        signIn();
        Test host = launch(Test.class);
        View tab1 = tab(host, TestTab1.class).getView();
        tab1.findViewById(R.id.btn_search_advance).performClick();
        final Dialog filter = ShadowDialog.getLatestDialog();
        // The grade spinner only gets an adapter once the filter lists have arrived, so the test
        // waits for that before selecting.
        final Spinner grade = filter.findViewById(R.id.sp_grade);
        idleUntil(() -> grade.getAdapter() != null);
        // Selecting position 1 sends grade id 1009 to Load_Lesson. The same id then goes into the
        // search, with page_number 0.
        grade.setSelection(1);
        assertEquals("1009", awaitRequest("/ApiTest/Load_Lesson").param("grade_id"));
        filter.findViewById(R.id.btn_search_advance).performClick();
        ApiStub.Request search = awaitRequest("/ApiTest/TestList");
        assertEquals("1009", search.param("grade_id"));
        assertEquals("0", search.param("page_number"));

        // After the search the tab puts page buttons into ln_answer, two with the default reply.
        final LinearLayout pages = tab1.findViewById(R.id.ln_answer);
        idleUntil(() -> pages.getChildCount() == 2);
        // Clearing the recorded requests makes the next await match the page request rather than
        // the first search.
        stub.clearRequests();
        pages.getChildAt(1).performClick();
        search = awaitRequest("/ApiTest/TestList");
        // The second page button asks for page_number 2 and keeps the grade filter.
        assertEquals("2", search.param("page_number"));
        assertEquals("1009", search.param("grade_id"));
    }

    @org.junit.Test
    public void filterSearchBeforeItsListsArriveSaysLoadingWithoutSearching() throws Exception {
        signIn();
        Test host = launch(Test.class);
        // Holding the stub keeps the filter lists from arriving; pressing search then gives only a
        // loading toast, and no TestList request is made.
        stub.hold();
        tab(host, TestTab1.class).getView().findViewById(R.id.btn_search_advance).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_search_advance).performClick();
        assertEquals("در حال بارگذاری", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiTest/TestList"));
        stub.release();
    }

    @org.junit.Test
    public void winnersDialogShowsTheWinnersThereAre() throws Exception {
        // Two winners: the dialog shows both and leaves the third place empty.
        stub.route("/ApiTest/TestWinner", "{\"response_test_winner\": [{\"img_avatar\": \"n\", \"fullname\": \"محمد کریمی\", "
                + "\"duration\": \"08:12\", \"result_n\": \"20\"}, {\"img_avatar\": \"n\", \"fullname\": \"زهرا موسوی\", "
                + "\"duration\": \"09:40\", \"result_n\": \"19\"}]}");
        signIn();
        Test host = launch(Test.class);
        View tab1 = tab(host, TestTab1.class).getView();
        searchByCode(tab1.findViewById(R.id.btn_search_id), "2051");
        // The row's winner icon opens the dialog and asks TestWinner for this test.
        awaitRow((ListView) tab1.findViewById(R.id.list), 0).findViewById(R.id.img_winner).performClick();
        final Dialog winners = ShadowDialog.getLatestDialog();
        assertEquals("2051", awaitRequest("/ApiTest/TestWinner").param("test_id"));
        // The dialog's loader hides once the winners have arrived; only after that are the fields
        // read.
        idleUntil(() -> winners.findViewById(R.id.prg_loading).getVisibility() != View.VISIBLE);
        assertEquals("زهرا موسوی", text(winners.findViewById(R.id.txt_name2)));
        // result_n is shown with a percent sign in front: 19 becomes %19.
        assertEquals("%19", text(winners.findViewById(R.id.txt_result2)));
        // With only two winners the third name stays empty.
        assertEquals("", text(winners.findViewById(R.id.txt_name3)));
    }

    @org.junit.Test
    public void fullTestsTabFindsByCodeAndOpensFullDetails() throws Exception {
        signIn();
        Test host = launch(Test.class);
        View tab2 = tab(host, TestTab2.class).getView();
        // The full tab sends its code search to the ApiTestFull routes, and its row opens
        // TestsFullDetails.
        searchByCode(tab2.findViewById(R.id.btn_search_id), "5011");
        assertEquals("5011", awaitRequest("/ApiTestFull/TestList").param("test_id"));
        awaitAndClickRow((ListView) tab2.findViewById(R.id.list), 0);
        Intent details = nextStarted(host);
        assertStarted(TestsFullDetails.class, details);
        assertEquals("5011", details.getStringExtra("test_id"));
    }

    @org.junit.Test
    public void fullTestsFilterSaysNoTestTypeAndShowsFieldLoader() throws Exception {
        // An id of false in the test-type list means there is no type. Picking a grade then gives
        // the no-type toast.
        stub.route("/ApiTestFull/Load_TestType", "{\"response_test_type\": [{\"id\": \"false\", \"title\": \"\"}]}");
        signIn();
        Test host = launch(Test.class);
        tab(host, TestTab2.class).getView().findViewById(R.id.btn_search_advance).performClick();
        final Dialog filter = ShadowDialog.getLatestDialog();
        final Spinner grade = filter.findViewById(R.id.sp_grade);
        idleUntil(() -> grade.getAdapter() != null);
        grade.setSelection(1);
        idleUntil(() -> "هیچ نوع آزمونی پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));

        // Holding the stub keeps Load_Field pending, so the field loader pg_field stays visible
        // until the release.
        stub.hold();
        ((Spinner) filter.findViewById(R.id.sp_type_test)).setSelection(1);
        awaitRequest("/ApiTestFull/Load_Field");
        assertEquals(View.VISIBLE, filter.findViewById(R.id.pg_field).getVisibility());
        stub.release();
        idleUntil(() -> filter.findViewById(R.id.pg_field).getVisibility() != View.VISIBLE);
    }

    @org.junit.Test
    public void descriptiveTestsFromDrawerAndTabOpenDescriptiveDetails() throws Exception {
        // The drawer entry opens the separate descriptive list screen, whose code search goes to
        // ApiTestDesc.
        Intent opened = fromDrawer(R.id.nav_test_descript);
        assertStarted(TestDescript.class, opened);
        TestDescript screen = launch(TestDescript.class, opened);
        searchByCode(screen.findViewById(R.id.btn_search_id), "3012");
        assertEquals("3012", awaitRequest("/ApiTestDesc/TestList").param("test_id"));
        awaitAndClickRow((ListView) screen.findViewById(R.id.list), 0);
        assertEquals("3012", nextStarted(screen).getStringExtra("test_id"));

        Test host = launch(Test.class);
        ((ViewPager) host.findViewById(R.id.container)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View tab3 = tab(host, TestTab3.class).getView();
        searchByCode(tab3.findViewById(R.id.btn_search_id), "3012");
        awaitAndClickRow((ListView) tab3.findViewById(R.id.list), 0);
        // A row in the descriptive tab opens TestsDescDetails.
        assertStarted(TestsDescDetails.class, nextStarted(host));
    }

    @org.junit.Test
    public void descriptiveCodeSearchThatFailsClosesTheLoaderAndSaysSo() throws Exception {
        signIn();
        TestDescript screen = launch(TestDescript.class);
        // The stub is stopped after the screen is up, so only the search fails.
        stub.stop();
        searchByCode(screen.findViewById(R.id.btn_search_id), "3012");
        // The latest dialog right after searching is the loader. It must close on the failure, and
        // a connection-error toast must appear.
        final Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        assertEquals("اتصال به سرور با مشکل مواجه شد.", ShadowToast.getTextOfLatestToast());
    }

    @org.junit.Test
    public void descriptiveFilterReloadsForTheGradeAndSearchesWithIt() throws Exception {
        signIn();
        TestDescript screen = launch(TestDescript.class);
        screen.findViewById(R.id.btn_search_advance).performClick();
        final Dialog filter = ShadowDialog.getLatestDialog();
        final Spinner grade = filter.findViewById(R.id.sp_grade);
        idleUntil(() -> grade.getAdapter() != null);
        // Position 2 of the descriptive grade spinner is grade 1010. Once its lessons load,
        // ln_field becomes visible.
        grade.setSelection(2);
        assertEquals("1010", awaitRequest("/ApiTestDesc/Load_Lesson").param("grade_id"));
        idleUntil(() -> filter.findViewById(R.id.ln_field).getVisibility() == View.VISIBLE);
        filter.findViewById(R.id.btn_search_advance).performClick();
        ApiStub.Request search = awaitRequest("/ApiTestDesc/TestList");
        assertEquals("1010", search.param("grade_id"));
        // With no lesson chosen the search sends lesson_id 0 along with the grade.
        assertEquals("0", search.param("lesson_id"));
    }

    @org.junit.Test
    public void dashboardSuggestionsOpenTheDetailsOfTheirType() throws Exception {
        // Three suggestions, one for each test_type. Only the first has a real date_expire; the
        // other two have n.
        stub.route("/ApiTest/load_test_suggest", "{\"response_test_suggest\": ["
                + "{\"test_id\": \"2051\", \"test_name\": \"الف\", \"test_type\": \"test\", \"test_type_title\": \"چهار گزینه ای\", \"lesson\": \"ریاضی ۱\", \"date_expire\": \"1403/02/15\"}, "
                + "{\"test_id\": \"3012\", \"test_name\": \"ب\", \"test_type\": \"test_desc\", \"test_type_title\": \"تشریحی\", \"lesson\": \"فیزیک ۱\", \"date_expire\": \"n\"}, "
                + "{\"test_id\": \"5011\", \"test_name\": \"ج\", \"test_type\": \"test_full\", \"test_type_title\": \"ترکیبی\", \"lesson\": \"\", \"date_expire\": \"n\"}]}");
        MainActivity main = dashboard();
        final RecyclerView suggestions = main.findViewById(R.id.recyclerView);
        idleUntil(() -> suggestions.getAdapter() != null);
        // The RecyclerView is measured and laid out by hand, 3000 by 600, so all three items get
        // view holders; without a layout pass findViewHolderForAdapterPosition finds none.
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        suggestions.layout(0, 0, 3000, 600);
        Class<?>[] screens = {TestsDetails.class, TestsDescDetails.class, TestsFullDetails.class};
        String[] ids = {"2051", "3012", "5011"};
        // Each suggestion's show button opens the details screen of its test_type: test, test_desc
        // and test_full map to TestsDetails, TestsDescDetails and TestsFullDetails.
        for (int i = 0; i < 3; i++) {
            suggestions.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btn_show).performClick();
            Intent details = nextStarted(main);
            assertStarted(screens[i], details);
            assertEquals(ids[i], details.getStringExtra("test_id"));
        }
        // A real date_expire shows ln_date_expire, and n hides it.
        View first = suggestions.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.ln_date_expire).getVisibility());
        assertEquals(View.GONE, suggestions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ln_date_expire).getVisibility());
    }

    // ---- 2. Test details and their access rules; 3. the exam on the web ----

    @org.junit.Test
    public void detailsShowTheTestAndStartOpensWebExamForStoredUser() throws Exception {
        // Free access with check_do_exam true: the start button is enabled and opens the web exam.
        stub.route("/ApiTest/TestDetails", detailsRoute("free", "", "true", "", ONE_COMMENT));
        final TestsDetails screen = details(TestsDetails.class, "2051");
        assertEquals("2051", awaitRequest("/ApiTest/TestDetails").param("test_id"));
        idleUntil(() -> text(screen.findViewById(R.id.re_title_tname)).equals("آزمون فصل اول ریاضی"));
        // The price is shown with a currency word and a trailing space after the number.
        assertEquals("15000 تومان ", text(screen.findViewById(R.id.re_price)));
        assertEquals("1", text(screen.findViewById(R.id.cart_badge)));
        // The textbook button stays hidden because the textbook fields are n.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_textbook).getVisibility());

        screen.findViewById(R.id.btn_dotest).performClick();
        Intent exam = nextStarted(screen);
        assertStarted(DoExamWeb.class, exam);
        // Free access starts the exam with package 0.
        assertEquals("0", exam.getStringExtra("package_id"));
        DoExamWeb web = launch(DoExamWeb.class, exam);
        WebView page = web.findViewById(R.id.web);
        // The web exam URL carries the stored user name and password as query parameters, followed
        // by test_id and package_id.
        assertEquals(stub.baseUrl() + "/ApiDoExamWeb/DoExam?username=sara_ahmadi&password=123456&test_id=2051&package_id=0",
                shadowOf(page).getLastLoadedUrl());
        // A link of the exam page opens inside the screen.
        String next = stub.baseUrl() + "/ApiDoExamWeb/Save";
        // shouldOverrideUrlLoading returns true and loads the link into the same WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
    }

    @org.junit.Test
    public void detailsThatFailToLoadCloseTheLoaderAndOfferRetry() throws Exception {
        // With the stub stopped the details load fails, and the retry dialog must replace the
        // loader.
        stub.stop();
        details(TestsDetails.class, "2051");
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogwifi_btnretry) != null);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @org.junit.Test
    public void packageAndContinueRulesOpenTheExam() throws Exception {
        // For package access the message field carries the package id, 12, and the start intent
        // passes it on.
        stub.route("/ApiTest/TestDetails", detailsRoute("package", "12", "true", "", ONE_COMMENT));
        final TestsDetails inPackage = details(TestsDetails.class, "2051");
        awaitRequest("/ApiTest/TestDetails");
        idleUntil(() -> !text(inPackage.findViewById(R.id.re_test_id)).isEmpty());
        inPackage.findViewById(R.id.btn_dotest).performClick();
        assertEquals("12", nextStarted(inPackage).getStringExtra("package_id"));

        // For continue, the message becomes the start button's label, and the button stays
        // enabled.
        stub.route("/ApiTest/TestDetails", detailsRoute("continue", "ادامه آزمون", "true", "", ONE_COMMENT));
        // The same intent is relaunched, so the details screen loads again with the new route.
        final TestsDetails started = launch(TestsDetails.class, inPackage.getIntent());
        idleUntil(() -> text(started.findViewById(R.id.btn_dotest)).equals("ادامه آزمون"));
        assertTrue(started.findViewById(R.id.btn_dotest).isEnabled());
    }

    @org.junit.Test
    public void blockedTestsDisableStartWithTheReason() throws Exception {
        // type_pay 0 shows the message on a disabled start button with the bottom1 background.
        stub.route("/ApiTest/TestDetails", detailsRoute("0", "اعتبار شما کافی نیست", "true", "", ONE_COMMENT));
        final TestsDetails noAccess = details(TestsDetails.class, "2051");
        final Button start = noAccess.findViewById(R.id.btn_dotest);
        idleUntil(() -> text(start).equals("اعتبار شما کافی نیست"));
        assertFalse(start.isEnabled());
        assertBackground(R.drawable.bottom1, start);

        // check_do_exam false puts check_do_exam_title on a disabled button, also with bottom1.
        stub.route("/ApiTest/TestDetails", detailsRoute("free", "", "false", "", ONE_COMMENT));
        final TestsDetails notYet = launch(TestsDetails.class, noAccess.getIntent());
        final Button start2 = notYet.findViewById(R.id.btn_dotest);
        idleUntil(() -> text(start2).equals("آزمون هنوز شروع نشده"));
        assertFalse(start2.isEnabled());
        assertBackground(R.drawable.bottom1, start2);
    }

    @org.junit.Test
    public void timedStartCountsDownThenEnablesStart() throws Exception {
        // expire_date_range with status_timer 1 and timer 65 shows a countdown starting at
        // 00:01:05, and the start button stays disabled until it ends.
        stub.route("/ApiTest/TestDetails", detailsRoute("free", "", "expire_date_range", ", \"status_timer\": \"1\", \"timer\": \"65\"", ONE_COMMENT));
        final TestsDetails screen = details(TestsDetails.class, "2051");
        final Button start = screen.findViewById(R.id.btn_dotest);
        idleUntil(() -> screen.findViewById(R.id.ln_timer).getVisibility() == View.VISIBLE);
        assertEquals("00:01:05", text(screen.findViewById(R.id.tv_timer)));
        assertFalse(start.isEnabled());
        // 66 s, one more than the timer, lets the last tick pass; the ready text then appears, and
        // the button is enabled with the bottom background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertEquals("می توانید در آزمون شرکت کنید", text(screen.findViewById(R.id.tv_timer)));
        assertTrue(start.isEnabled());
        assertBackground(R.drawable.bottom, start);
    }

    @org.junit.Test
    public void buyAddsTheTestToTheBasketAndOpensPayment() throws Exception {
        // buy hides the start button and shows the pay button instead.
        stub.route("/ApiTest/TestDetails", detailsRoute("buy", "", "true", "", ONE_COMMENT));
        final TestsDetails screen = details(TestsDetails.class, "2051");
        final View pay = screen.findViewById(R.id.btn_pay_test);
        idleUntil(() -> pay.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_dotest).getVisibility());
        pay.performClick();
        // Paying adds the test to the basket through Purchase, with the test id as order_id and
        // type test.
        ApiStub.Request added = awaitRequest("/ApiPay/Purchase");
        assertEquals("2051", added.param("order_id"));
        assertEquals("test", added.param("type"));
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent payment = nextStarted(screen);
        assertStarted(Payment.class, payment);
        // The payment screen opens on tab1, and a toast says the test was added to the basket.
        assertEquals("tab1", payment.getStringExtra("gototab"));
        assertEquals("آزمون به سبد خرید شما اضافه شد", ShadowToast.getTextOfLatestToast());
    }

    @org.junit.Test
    public void commentsOpenFromTheMenuAndAnEmptyOneSaysSo() throws Exception {
        stub.route("/ApiTest/TestDetails", detailsRoute("free", "", "true", "", NO_COMMENT));
        final TestsDetails screen = details(TestsDetails.class, "2051");
        idleUntil(() -> !text(screen.findViewById(R.id.re_test_id)).isEmpty());
        // The comment menu item opens a dialog listing the comments.
        shadowOf(screen).clickMenuItem(R.id.btn_test_comment);
        ListView comments = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("دیدگاهی ثبت نشده است.", text(awaitRow(comments, 0).findViewById(R.id.message_body)));

        // The download menu item starts an intent whose data is a fixed PDF address.
        shadowOf(screen).clickMenuItem(R.id.btn_download);
        assertEquals("https://app.example/public/files/pasokhname.pdf", nextStarted(screen).getDataString());
    }

    @org.junit.Test
    public void textbookFileOpensInThePdfViewer() throws Exception {
        // The charge access type with a textbook file makes the textbook button visible.
        stub.route("/ApiTest/TestDetails", detailsRoute("charge", "", "true",
                ", \"textbook_file_name\": \"درسنامه فصل اول\", \"textbook_file_src\": \"public/files/t2051.pdf\"", ONE_COMMENT));
        final TestsDetails screen = details(TestsDetails.class, "2051");
        final View textbook = screen.findViewById(R.id.btn_textbook);
        idleUntil(() -> textbook.getVisibility() == View.VISIBLE);
        textbook.performClick();
        Intent opened = nextStarted(screen);
        assertStarted(Pdf.class, opened);
        // Pdf hands the file to an outside viewer and finishes itself. The viewer intent is
        // ACTION_VIEW on the file under the stub's base URL, with the PDF MIME type and the file
        // name as EXTRA_TITLE.
        Pdf pdf = launch(Pdf.class, opened);
        Intent viewer = nextStarted(pdf);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(stub.baseUrl() + "/public/files/t2051.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("درسنامه فصل اول", viewer.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(pdf.isFinishing());
    }

    @org.junit.Test
    public void descriptiveDetailsStartTheWebExamAndBuyAsDescriptive() throws Exception {
        // The descriptive details use ApiTestDesc. Package access with message 12 passes
        // package_id 12 to the descriptive web exam.
        stub.route("/ApiTestDesc/TestDetails", detailsRoute("package", "12", "true", "", NO_COMMENT));
        final TestsDescDetails screen = details(TestsDescDetails.class, "3012");
        assertEquals("3012", awaitRequest("/ApiTestDesc/TestDetails").param("test_id"));
        idleUntil(() -> !text(screen.findViewById(R.id.re_test_id)).isEmpty());
        shadowOf(screen).clickMenuItem(R.id.btn_test_comment);
        ListView comments = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("دیدگاهی ثبت نشده است.", text(awaitRow(comments, 0).findViewById(R.id.message_body)));
        screen.findViewById(R.id.btn_dotest).performClick();
        DoExamDescWeb web = launch(DoExamDescWeb.class, nextStarted(screen));
        assertEquals(stub.baseUrl() + "/ApiDoExamDescWeb/DoExam?username=sara_ahmadi&password=123456&test_id=3012&package_id=12",
                shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

        // Relaunching with buy sends Purchase with type test_desc instead of test.
        stub.route("/ApiTestDesc/TestDetails", detailsRoute("buy", "", "true", "", ONE_COMMENT));
        final TestsDescDetails toBuy = launch(TestsDescDetails.class, screen.getIntent());
        idleUntil(() -> toBuy.findViewById(R.id.btn_pay_test).getVisibility() == View.VISIBLE);
        toBuy.findViewById(R.id.btn_pay_test).performClick();
        assertEquals("test_desc", awaitRequest("/ApiPay/Purchase").param("type"));
    }

    @org.junit.Test
    public void fullDetailsStartTheWebExamOrSayWhyNot() throws Exception {
        stub.route("/ApiTestFull/TestDetails", detailsRoute("free", "", "true", "", NO_COMMENT));
        final TestsFullDetails screen = details(TestsFullDetails.class, "5011");
        // re_count_q shows count_question, 2, once the full details have loaded.
        idleUntil(() -> text(screen.findViewById(R.id.re_count_q)).equals("2"));
        screen.findViewById(R.id.btn_dotest).performClick();
        DoExamFullWeb web = launch(DoExamFullWeb.class, nextStarted(screen));
        // The full web exam loads ApiDoExamFullWeb with package 0 for free access.
        assertEquals(stub.baseUrl() + "/ApiDoExamFullWeb/DoExam?username=sara_ahmadi&password=123456&test_id=5011&package_id=0",
                shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        shadowOf(screen).clickMenuItem(R.id.btn_test_comment);
        ListView comments = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("دیدگاهی ثبت نشده است.", text(awaitRow(comments, 0).findViewById(R.id.message_body)));

        // On the full details screen a type_pay 0 reason is shown as a toast, and the start button
        // is disabled.
        stub.route("/ApiTestFull/TestDetails", detailsRoute("0", "این آزمون برای پایه شما نیست", "true", "", ONE_COMMENT));
        final TestsFullDetails blocked = launch(TestsFullDetails.class, screen.getIntent());
        idleUntil(() -> "این آزمون برای پایه شما نیست".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(blocked.findViewById(R.id.btn_dotest).isEnabled());
    }

    // ---- 6. Custom tests ----

    @org.junit.Test
    public void drawerCustomTestsListsMineAndStartsTheWebExam() throws Exception {
        // The custom-tests entry opens TestOrder, whose second tab lists the user's own tests from
        // ApiTestOrder/Listed.
        Intent opened = fromDrawer(R.id.nav_test_order);
        assertStarted(TestOrder.class, opened);
        TestOrder host = launch(TestOrder.class, opened);
        View list = tab(host, TestOrderTab2.class).getView();
        awaitRequest("/ApiTestOrder/Listed");
        View row = awaitRow((ListView) list.findViewById(R.id.list), 0);
        assertEquals("کد تمرین : 7001", text(row.findViewById(R.id.test_id)));
        row.findViewById(R.id.btn_do_testorder).performClick();
        // Starting a custom test first asks for confirmation; the positive button goes on to the
        // web exam.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent exam = nextStarted(host);
        assertStarted(DoExamOrderWeb.class, exam);
        DoExamOrderWeb web = launch(DoExamOrderWeb.class, exam);
        // The web exam URL also carries the test name, encoded with Uri.encode because it holds
        // non-ASCII text.
        assertEquals(stub.baseUrl() + "/ApiDoExamOrderWeb/DoExam?username=sara_ahmadi&password=123456&test_id=7001&test_name="
                + Uri.encode("آزمون تمرینی ریاضی"), shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @org.junit.Test
    public void noCustomTestsShowsTheEmptyBox() throws Exception {
        // A single row with test_id false means an empty list, and the tab shows its empty box
        // ln_count.
        stub.route("/ApiTestOrder/Listed", "{\"response_user_test_order\": [{\"test_id\": \"false\"}]}");
        signIn();
        TestOrder host = launch(TestOrder.class);
        final View empty = tab(host, TestOrderTab2.class).getView().findViewById(R.id.ln_count);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
    }
}
