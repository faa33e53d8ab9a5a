/*
 * Robolectric tests for four flows, checked against routes on the ApiStub: the My exams tabs that
 * list taken exams, the result screens for test, descriptive and full exams, the answer sheets
 * reached from them, and the notes list. A typical test routes JSON answers by request path,
 * launches a screen, waits on the main looper until views fill, and then asserts on views,
 * dialogs, toasts, the parameters the screen sent and the Intent it started next. Several flows
 * are reached through taps from an earlier screen rather than by building the Intent directly. The
 * private helpers share one convention: extras and field overrides are passed as flat name/value
 * pairs.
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.zalbedor.stub.ApiStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * My exams (the drawer's AllExam tabs), the result screens, the answer sheets and the notes list,
 * against the stand-in of the school's web server.
 */
public class ResultsTest extends AppTestBase {

    /**
     * My exams page with two rows. Only the second row has a count_doexam above 1, which is what
     * makes it open a list of attempts instead of a result. The 'false' value for pages hides
     * paging, and the paging test swaps it for a list of page numbers.
     */
    private static final String MY_TESTS = json("{'response_user_test':["
            + "{'id':'9001','test_id':'2051','test_name':'آزمون فصل اول ریاضی','lesson':'ریاضی ۱','date_exam':'1403/01/18','count_doexam':'1'},"
            + "{'id':'8990','test_id':'2040','test_name':'آزمون فصل دوم فیزیک','lesson':'فیزیک ۱','date_exam':'1403/01/10','count_doexam':'2'}],"
            + "'response_test_page':[{'pages':'false'}]}");

    /**
     * Result of a four-option test. The counts 3, 1 and 1 feed the pie chart slices. result_p '20'
     * selects the emls1 image, as the band table in the emotion test shows. show_answer '1'
     * enables the answer sheet button, and test_comment '0' leaves the comment box empty. Tests
     * derive variants of this response through with().
     */
    private static final String RESULT = json("{'success':'true','status':'1','status_upload_answer':'0','image_answer':'',"
            + "'type_exam':'test','show_result':'1','date_exam':'1403/01/18','time_answer':'12:40','count_correct':'3',"
            + "'count_wrong':'1','count_empty':'1','result_p':'20','result_n':'13.33','user_guess':'0','guess_result_p':'0',"
            + "'guess_result_n':'0','html_answer':'<p>سوال ۱: گزینه ۲</p>','test_comment':'0','show_answer':'1',"
            + "'title_show_answer':'پاسخنامه','test_id':'2051','test_name':'آزمون فصل اول ریاضی','test_lesson':'ریاضی ۱',"
            + "'test_grade':'دهم','test_season':'فصل اول','test_subject':'معادله','test_duration':'20','test_count_question':'5'}");

    /**
     * Descriptive result. check_correcting '1' together with status_upload '0' shows the
     * correction HTML and hides the upload row. time_upload '4' is the number of seconds the
     * upload timer runs when upload is switched on. The objection fields set to '0' let a new
     * objection be written.
     */
    private static final String DESC_RESULT = json("{'success':'true','show_result':'1','date_exam':'1403/01/22','result_exam':'17.5',"
            + "'time_answer':'25:10','check_correcting':'1','status_upload':'0','title_time':'۲ روز','time_upload':'4',"
            + "'correcting_exam':'<p>سوال ۱: ۹ از ۱۰</p>','show_answer':'1','title_show_answer':'پاسخنامه','test_comment':'0',"
            + "'objection_test':'0','objection_answer':'0','test_id':'3012','test_name':'آزمون تشریحی فیزیک',"
            + "'test_lesson':'فیزیک ۱','test_grade':'دهم','test_season':'فصل اول','test_subject':'نیرو',"
            + "'test_duration':'20','test_count_question':'2'}");

    /**
     * Full exam result. count_correct 6 and count_wrong 2 become the first two chart slices, so
     * slice 1 reads 2. result_lessons is HTML that the screen loads into its WebView, and
     * count_lessons is what the details dialog shows.
     */
    private static final String FULL_RESULT = json("{'success':'true','status':'1','show_result':'1','date_exam':'1403/01/21',"
            + "'time_answer':'35:00','count_correct':'6','count_wrong':'2','count_empty':'2','result_p':'60','result_n':'53',"
            + "'result_lessons':'<table><tr><td>ریاضی ۱</td><td>75%</td></tr></table>','test_id':'5011',"
            + "'test_name':'آزمون جامع نوبت اول','test_grade':'دهم','count_lessons':'2','test_duration':'40',"
            + "'test_count_question':'10','lessons':'<p>ریاضی ۱، فیزیک ۱</p>','test_comment':'0','show_answer':'1',"
            + "'title_show_answer':'پاسخنامه'}");

    /** Questions of an answer sheet: the first right and not liked, the second wrong and liked. */
    private static final String ANSWERS = json("{'response_test_question':["
            + "{'q_id':'40211','question':'<p>سوال اول</p>','type_q':'q','answer':'t','like_q':'0'},"
            + "{'q_id':'40212','question':'<p>سوال دوم</p>','type_q':'qt','answer':'f','like_q':'1'}],"
            + "'response_debugging':[{'package_uesr_id':'12'}]}");

    /** A full exam's answer sheet: lesson 5 holds questions 1-2, lesson 6 questions 3-4. */
    private static final String FULL_ANSWERS = json("{'response_test_question':["
            + "{'q_id':'40211','lesson_id':'5','question':'<p>ریاضی یک</p>','type_q':'q','answer':'t','like_q':'1','status_do_debug':'1'},"
            + "{'q_id':'40212','lesson_id':'5','question':'<p>ریاضی دو</p>','type_q':'q','answer':'n','like_q':'0','status_do_debug':'0'},"
            + "{'q_id':'50311','lesson_id':'6','question':'<p>فیزیک یک</p>','type_q':'q','answer':'f','like_q':'0','status_do_debug':'1'},"
            + "{'q_id':'50312','lesson_id':'6','question':'<p>فیزیک دو</p>','type_q':'q','answer':'t','like_q':'1','status_do_debug':'0'}],"
            + "'response_debugging':[{'package_uesr_id':'12'}],'response_test_lessons':["
            + "{'lesson_id':'5','lesson_name':'ریاضی ۱','lesson_question':'2','q_index':'0'},"
            + "{'lesson_id':'6','lesson_name':'فیزیک ۱','lesson_question':'2','q_index':'2'}]}");

    /**
     * The like button's label while the shown question's like_q is '1'. NOT_LIKED below is the
     * label while it is '0'; the sheet tests switch between the two by moving between questions.
     */
    private static final String LIKED = "حذف از علاقه مندی";
    private static final String NOT_LIKED = "افزودن به علاقه مندی";

    /**
     * Runs before every test, so each screen starts with a signed-in user. Requests then carry
     * that user's username, which the My exams and voice tests assert.
     */
    @Before
    public void user() {
        signIn();
    }

    // ---------------------------------------------------------------- helpers

    /** The response with some fields replaced, e.g. with(RESULT, "result_p", "80"). */
    private static String with(String json, String... fields) throws Exception {
        // Parsing the fixture and re-serializing it keeps every untouched field. Values go back in
        // as strings, matching the fixtures, where numbers are quoted too.
        JSONObject o = new JSONObject(json);
        // Pairs are read as name, value. An odd count makes fields[i + 1] run past the end of the
        // array and throw ArrayIndexOutOfBoundsException. A name already present is overwritten,
        // and a new name is added.
        for (int i = 0; i < fields.length; i += 2) {
            o.put(fields[i], fields[i + 1]);
        }
        return o.toString();
    }

    private static Intent screen(Class<? extends Activity> type, String... extras) {
        // Starts from an explicit component so the Intent resolves to the screen class without any
        // intent filter.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras come in name/value pairs, all stored as strings; assertOpened reads them back
        // with getStringExtra.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** The first request to the path whose parameter has the value, or null. */
    private ApiStub.Request request(String path, String name, String value) {
        // Scans in the order stub.requests() returns them and stops at the first match, so an
        // earlier request with the same path and value hides later ones.
        for (ApiStub.Request r : stub.requests()) {
            // Calling value.equals(...) means a request that lacks the parameter (a null param) is
            // skipped rather than failing. A null value, however, would throw.
            if (r.path.equals(path) && value.equals(r.param(name))) {
                return r;
            }
        }
        return null;
    }

    private static ListView list(Fragment tab) {
        // Needs the tab's view to exist already; getView() before the fragment has created its
        // view returns null and this line throws.
        return (ListView) tab.getView().findViewById(R.id.list);
    }

    /** A list row's visible texts, as its adapter draws it. */
    private static String row(ListView list, int position) {
        // Asks the adapter for a fresh row, passing a null convertView. The text therefore comes
        // straight from the bound data, whether or not the ListView has laid that row out.
        return viewText(list.getAdapter().getView(position, null, list));
    }

    private static void clickRow(ListView list, int position) {
        // Uses a freshly built row view, with the position doubling as the id. The screen's item
        // listener receives the same arguments a real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Presses an alert dialog's button; the dialog hands the press on through the main looper. */
    private static void press(Dialog alert, int which) {
        // The framework and AppCompat AlertDialog classes share no button accessor, so the dialog
        // is cast to whichever type it is. Any other Dialog type would fail the second cast.
        Button button = alert instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) alert).getButton(which)
                : ((AlertDialog) alert).getButton(which);
        button.performClick();
        // Idling the main looper runs the click handler the dialog posts. Without it, the next
        // started Intent or dialog would not exist yet when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog lastDialog() {
        // Returns the most recently shown dialog, which need not still be showing. The
        // unreachable-server test relies on this when it compares identities.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog) {
        // Reads every text in the dialog's window, title and message included, so callers can
        // check with contains() without knowing the layout ids.
        return viewText(dialog.getWindow().getDecorView());
    }

    private static String page(WebView web) {
        // Only content loaded through loadDataWithBaseURL counts. Before such a load the shadow
        // returns null and this throws, which is why the descriptive sheet test waits for a
        // non-null load first.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs every task due within it.
        // This is how timer ticks and delayed UI work are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertOpened(Intent intent, Class<? extends Activity> type, String... extras) {
        // The Intent is null when the screen started nothing, and this check reports that case
        // plainly. The component class name comparison then names the screen.
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            // Each expected extra uses its own key as the failure message, so a mismatch names the
            // extra that differs.
            assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    /** The screen's options menu as it builds it. */
    private static Menu menu(Activity activity) {
        // A fresh MenuBuilder filled by onCreateOptionsMenu shows the visibility set while the
        // menu is created. Changes made only in onPrepareOptionsMenu would not appear here.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens My exams on the tab and taps its first row, as a user does; returns what the row opened. */
    private Intent fromMyExams(String gototab, Class<? extends Fragment> tabType) throws Exception {
        // The tab is chosen through the same gototab extra that other screens send.
        AllExam myExams = launch(AllExam.class, screen(AllExam.class, "gototab", gototab));
        final ListView rows = list(tab(myExams, tabType));
        // Waits only until at least one row exists, since only row 0 is tapped. The caller must
        // have routed a list with a row for that tab.
        idleUntil(() -> rows.getAdapter().getCount() > 0);
        clickRow(rows, 0);
        return nextStarted(myExams);
    }

    /** A small picture in the app's cache, as a picker hands it back. */
    private static Uri picture(int width, int height) throws Exception {
        // A solid blue bitmap of the given size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The width is part of the file name, so the 40-pixel and 60-pixel pictures used by
        // different tests are kept in separate files in the cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "answer_" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file: URI, the form a gallery result hands back through setData.
        return Uri.fromFile(file);
    }

    private static void grant(String... permissions) {
        // Grants the permissions to the whole application under test, so later permission checks
        // find them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Runs the image picker the screen started (gallery) with the user choosing the picture, and
     * hands its answer back to the screen.
     */
    private static void pickFromGallery(Activity screen, View selectImage, Uri picture) {
        // Both permissions are granted before the tap that opens the source choice.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the options dialog is the gallery. The next assertion checks that it becomes
        // image_picker_option 1 on the picker Intent.
        shadowOf(options).clickOnItem(1);
        Intent pickerIntent = nextStarted(screen);
        assertOpened(pickerIntent, ImagePickerActivity.class);
        assertEquals(1, pickerIntent.getIntExtra("image_picker_option", -1));
        // The picker is built from the exact Intent the screen started, so it reads the same
        // option extra.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        Intent gallery = nextStarted(picker);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery's answer is delivered to the picker under its own ACTION_PICK Intent, which
        // lets the picker match the result to its request.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result goes back under pickerIntent, the Intent the screen itself started.
        // That way the screen's result handling sees its own request.
        shadowOf(screen).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    // ---------------------------------------------------------------- job 1: my exams

    @Test
    public void drawerOpensMyExamsWhoseRowOpensItsResult() throws Exception {
        // The drawer item opens AllExam without a gototab extra, and the assertion below shows
        // that this lands on the first pager page.
        stub.route("/ApiMyExam/MyExam", MY_TESTS);
        MainActivity main = launch(MainActivity.class);
        Intent opened = fromDrawer(main, R.id.nav_my_exam);
        assertOpened(opened, AllExam.class);

        AllExam myExams = launch(AllExam.class, opened);
        assertEquals(0, ((ViewPager) myExams.findViewById(R.id.container)).getCurrentItem());
        final ListView tests = list(tab(myExams, MyExamTab1.class));
        // Both MY_TESTS rows must be bound before the row text and the sent request are checked.
        idleUntil(() -> tests.getAdapter().getCount() == 2);
        String first = row(tests, 0);
        assertTrue(first, first.contains("نام آزمون : آزمون فصل اول ریاضی") && first.contains("دفعات شرکت : 1"));
        // The first tab asks for test_type 'test'. The first load requests page_number '0', while
        // the page buttons send their own numbers.
        ApiStub.Request sent = request("/ApiMyExam/MyExam", "test_type", "test");
        assertEquals("0", sent.param("page_number"));
        assertEquals("sara_ahmadi", sent.param("username"));

        clickRow(tests, 0);
        // The row's id (9001), not its test_id (2051), is what becomes exam_id on the result
        // screen.
        assertOpened(nextStarted(myExams), ResultExam.class, "exam_id", "9001", "test_type", "test");
    }

    /**
     * Covers the other three tabs. gototab tab2, tab3 and tab4 select pager pages 1, 2 and 3. tab2
     * uses the same MyExam path with test_type 'custom', tab3 uses MyExamFull, and tab4 uses the
     * descriptive MyExam path, whose rows carry number_question instead of count_doexam. Each row
     * opens its own result screen, and the descriptive one passes more extras.
     */
    @Test
    public void eachTabNamedByGototabOpensItsOwnResultScreen() throws Exception {
        stub.route("/ApiMyExam/MyExam", json("{'response_user_test':[{'id':'9002','test_id':'7001','test_name':'تمرین ریاضی',"
                + "'lesson':'ریاضی ۱','date_exam':'1403/01/19','count_doexam':'1'}],'response_test_page':[{'pages':'false'}]}"));
        stub.route("/ApiMyExam/MyExamFull", json("{'response_user_test':[{'id':'9003','test_id':'5011','test_name':'جامع اول',"
                + "'test_type':'جامع','date_exam':'1403/01/21','count_doexam':'1'}],'response_test_page':[{'pages':'false'}]}"));
        stub.route("/ApiDoExamDesc/MyExam", json("{'response_user_test':[{'id':'9004','test_id':'3012','test_name':'تشریحی فیزیک',"
                + "'lesson':'فیزیک ۱','date_exam':'1403/01/22','number_question':'2'}]}"));

        AllExam custom = launch(AllExam.class, screen(AllExam.class, "gototab", "tab2"));
        assertEquals(1, ((ViewPager) custom.findViewById(R.id.container)).getCurrentItem());
        final ListView customs = list(tab(custom, MyExamTab2.class));
        idleUntil(() -> customs.getAdapter().getCount() == 1);
        clickRow(customs, 0);
        // A custom row opens the same ResultExam screen as the first tab, told apart only by
        // test_type 'custom'.
        assertOpened(nextStarted(custom), ResultExam.class, "exam_id", "9002", "test_type", "custom");
        assertNotNull(request("/ApiMyExam/MyExam", "test_type", "custom"));

        AllExam full = launch(AllExam.class, screen(AllExam.class, "gototab", "tab3"));
        assertEquals(2, ((ViewPager) full.findViewById(R.id.container)).getCurrentItem());
        final ListView fulls = list(tab(full, MyExamTab3.class));
        idleUntil(() -> fulls.getAdapter().getCount() == 1);
        assertTrue(row(fulls, 0).contains("نوع آزمون : جامع"));
        clickRow(fulls, 0);
        assertOpened(nextStarted(full), ResultExamFull.class, "exam_id", "9003");

        AllExam desc = launch(AllExam.class, screen(AllExam.class, "gototab", "tab4"));
        assertEquals(3, ((ViewPager) desc.findViewById(R.id.container)).getCurrentItem());
        final ListView descs = list(tab(desc, MyExamTab4.class));
        idleUntil(() -> descs.getAdapter().getCount() == 1);
        assertTrue(row(descs, 0).contains("تعداد سوال : 2"));
        clickRow(descs, 0);
        // Besides the ids, a descriptive row passes the lesson and the test name and fixes
        // test_type at 'test_desc'.
        assertOpened(nextStarted(desc), ResultExamDesc.class, "exam_id", "9004", "test_id", "3012",
                "lesson", "فیزیک ۱", "test_name", "تشریحی فیزیک", "test_type", "test_desc");
    }

    /**
     * Row 1 has count_doexam '2'. Tapping it opens a dialog that lists the attempts from MyExamAll
     * instead of starting a screen. The dialog's title is built from test_id 2040.
     */
    @Test
    public void testTakenSeveralTimesListsItsAttempts() throws Exception {
        stub.route("/ApiMyExam/MyExam", MY_TESTS);
        stub.route("/ApiMyExam/MyExamAll", json("{'response_test_all':["
                + "{'id':'8990','test_id':'2040','time_answer':'18:20','result_p':'55','result_n':'11','date_exam':'1403/01/10'},"
                + "{'id':'8985','test_id':'2040','time_answer':'19:05','result_p':'40','result_n':'8','date_exam':'1403/01/08'}]}"));
        AllExam myExams = launch(AllExam.class);
        final ListView tests = list(tab(myExams, MyExamTab1.class));
        idleUntil(() -> tests.getAdapter().getCount() == 2);

        clickRow(tests, 1);
        Dialog attempts = lastDialog();
        assertEquals("نمایش آزمون کد 2040", text(attempts, R.id.tv_title_dialog));
        final ListView all = (ListView) attempts.findViewById(R.id.list);
        idleUntil(() -> all.getAdapter().getCount() == 2);
        // The attempts request is keyed by the row's test_id and carries the tab's test type.
        assertEquals("test", request("/ApiMyExam/MyExamAll", "test_id", "2040").param("test_type"));
        assertTrue(row(all, 1).contains("نتیجه بدون نمره منفی : 40"));
        // The second attempt opens the result for its own id, 8985, not for the id of the row that
        // was tapped.
        clickRow(all, 1);
        assertOpened(nextStarted(myExams), ResultExam.class, "exam_id", "8985", "test_type", "test");
    }

    /**
     * The route below is an array of answers. The entry whose when names test_type 'custom' gives
     * that tab a single row with id 'false', and the other entry serves MY_TESTS with pages
     * '1,2,3'. Replacing the quoted "false" only works because json() yields double-quoted
     * strings.
     */
    @Test
    public void pageButtonsAskForTheirPageAndAnEmptyTabSaysSo() throws Exception {
        stub.route("/ApiMyExam/MyExam", json("[{'when':{'test_type':'custom'},'response':{'response_user_test':[{'id':'false'}]}},"
                + "{'response':" + MY_TESTS.replace("\"false\"", "\"1,2,3\"") + "}]"));
        AllExam myExams = launch(AllExam.class);
        View tests = tab(myExams, MyExamTab1.class).getView();
        final LinearLayout pages = (LinearLayout) tests.findViewById(R.id.ln_answer);
        // Three page numbers become three buttons in ln_answer.
        idleUntil(() -> pages.getChildCount() == 3);
        assertEquals(View.VISIBLE, tests.findViewById(R.id.ln_paging).getVisibility());
        // Child 2 is the third button, and the request it sends carries page_number '3'.
        pages.getChildAt(2).performClick();
        idleUntil(() -> request("/ApiMyExam/MyExam", "page_number", "3") != null);
        assertEquals("test", request("/ApiMyExam/MyExam", "page_number", "3").param("test_type"));

        // A single row with id 'false' counts as an empty tab, which is shown by ln_count becoming
        // visible.
        final View empty = tab(myExams, MyExamTab2.class).getView().findViewById(R.id.ln_count);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- job 2: results

    @Test
    public void resultShowsScoresChartAndEmotionAndOpensTheAnswerSheet() throws Exception {
        // Reached through My exams rather than by a direct Intent, so the row's exam_id path is
        // covered too. user_guess '1' shows the guess layout, with guess_result_p set to 25.
        stub.route("/ApiMyExam/MyExam", MY_TESTS);
        stub.route("/ApiMyExam/ResultExam", with(RESULT, "user_guess", "1", "guess_result_p", "25"));
        final ResultExam result = launch(ResultExam.class, fromMyExams("tab1", MyExamTab1.class));
        // The exam date stands as the sign that the whole response has been bound, because it is
        // among the fields the screen fills from the result.
        idleUntil(() -> "1403/01/18".equals(text(result, R.id.re_date_exam)));
        assertEquals("9001", stub.last("/ApiMyExam/ResultExam").param("exam_id"));
        assertEquals("3", text(result, R.id.re_answer_correct));
        assertEquals("13.33", text(result, R.id.re_res_n));
        assertEquals(View.VISIBLE, result.findViewById(R.id.ln_guess).getVisibility());
        assertEquals("25", text(result, R.id.re_guess_result_p));
        PieChart chart = (PieChart) result.findViewById(R.id.idPieChart);
        // The slice labels come in a fixed order: correct, wrong, unanswered. Slice 0 is
        // count_correct 3, and slice 2 is count_empty 1.
        assertEquals(Arrays.asList("صحیح", "نادرست", "بدون پاسخ"), chart.getData().getXVals());
        List<Entry> slices = chart.getData().getDataSet().getYVals();
        assertEquals(3f, slices.get(0).getVal(), 0f);
        assertEquals(1f, slices.get(2).getVal(), 0f);
        // result_p 20 lands in the emls1 band. getCreatedFromResId names the drawable resource the
        // image was set from.
        assertEquals(R.drawable.emls1, shadowOf(((ImageView) result.findViewById(R.id.img_emotion)).getDrawable()).getCreatedFromResId());
        assertTrue(page((WebView) result.findViewById(R.id.wp_html_answer)).contains("<p>سوال ۱: گزینه ۲</p>"));

        result.findViewById(R.id.btn_answer).performClick();
        // exam_id comes from the screen's Intent. test_id, name and lesson come from the response.
        // The test type leaves under the key type_test, not test_type.
        assertOpened(nextStarted(result), AnswerExam.class, "exam_id", "9001", "test_id", "2051",
                "test_name", "آزمون فصل اول ریاضی", "lesson", "ریاضی ۱", "type_test", "test");
    }

    /**
     * Each pair maps a result_p to the drawable entry name it should pick. The assertion message
     * is the score, so a failure names its band. The table covers scores just past 0, 40, 60 and
     * 80, the value 20 and a negative score, which falls to 'simple'. Every pass re-routes the
     * result and launches a new screen.
     */
    @Test
    public void emotionImageIsChosenByTheScoreBand() throws Exception {
        String[][] bands = {{"0.4", "sad0"}, {"20", "emls1"}, {"40.4", "emmoz1"}, {"60.4", "emhap1"},
                {"80.4", "emhay1"}, {"-5", "simple"}};
        for (String[] band : bands) {
            stub.route("/ApiMyExam/ResultExam", with(RESULT, "result_p", band[0]));
            ResultExam result = launch(ResultExam.class, screen(ResultExam.class, "exam_id", "9001", "test_type", "test"));
            final ImageView emotion = (ImageView) result.findViewById(R.id.img_emotion);
            idleUntil(() -> emotion.getDrawable() != null);
            int shown = shadowOf(emotion.getDrawable()).getCreatedFromResId();
            assertEquals(band[0], band[1], result.getResources().getResourceEntryName(shown));
        }
    }

    @Test
    public void commentIsPostedToTheSendCommentRouteWithLineBreaksAsHtml() throws Exception {
        // A test_comment other than '0' is an earlier comment, and the comment dialog shows it
        // prefilled.
        stub.route("/ApiMyExam/ResultExam", with(RESULT, "test_comment", "نظر قبلی"));
        final ResultExam result = launch(ResultExam.class, screen(ResultExam.class, "exam_id", "9001", "test_type", "test"));
        idleUntil(() -> "1403/01/18".equals(text(result, R.id.re_date_exam)));
        // The comment item is visible for test_type 'test'. The custom launch at the end shows
        // that it is hidden for 'custom'.
        assertTrue(menu(result).findItem(R.id.btn_send_comment).isVisible());

        shadowOf(result).clickMenuItem(R.id.btn_send_comment);
        final Dialog comment = lastDialog();
        EditText box = (EditText) comment.findViewById(R.id.txt_comment);
        assertEquals("نظر قبلی", box.getText().toString());
        box.setText(" سوال ۲ مبهم بود\nلطفا بررسی شود ");
        comment.findViewById(R.id.btn_send).performClick();
        ApiStub.Request sent = awaitRequest("/ApiMyExam/SendComment");
        // The comment is sent with its outer spaces trimmed and each newline turned into <br />.
        // For example, " a\nb " is sent as "a<br />b".
        assertEquals("سوال ۲ مبهم بود<br />لطفا بررسی شود", sent.param("comment"));
        assertEquals("test", sent.param("test_type"));
        assertEquals("9001", sent.param("exam_id"));
        idleUntil(() -> !comment.isShowing());
        assertEquals("نظر شما ثبت شد", ShadowToast.getTextOfLatestToast());

        ResultExam custom = launch(ResultExam.class, screen(ResultExam.class, "exam_id", "9002", "test_type", "custom"));
        // The menu is checked straight after launch, with no wait, so the visibility comes from
        // the Intent's test_type and not from the response.
        assertFalse(menu(custom).findItem(R.id.btn_send_comment).isVisible());
    }

    @Test
    public void answerImageIsPickedThroughThePickerAndUploaded() throws Exception {
        // status_upload_answer '1' shows the answer images row, and image_answer is HTML that the
        // upload dialog loads into its WebView.
        stub.route("/ApiMyExam/ResultExam", with(RESULT, "status_upload_answer", "1", "image_answer", "<p>برگه پاسخ</p>"));
        final ResultExam result = launch(ResultExam.class, screen(ResultExam.class, "exam_id", "9001", "test_type", "test"));
        idleUntil(() -> result.findViewById(R.id.ln_answer_images).getVisibility() == View.VISIBLE);
        result.findViewById(R.id.btn_send_answer).performClick();
        Dialog upload = lastDialog();
        assertTrue(page((WebView) upload.findViewById(R.id.wb_image)).contains("<p>برگه پاسخ</p>"));
        upload.findViewById(R.id.btn_upload).performClick();
        // Tapping upload before any picture is chosen only shows a toast and sends nothing.
        assertEquals("ابتدا تصویر را انتخاب کنید", ShadowToast.getTextOfLatestToast());

        pickFromGallery(result, upload.findViewById(R.id.btn_select_image), picture(40, 30));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.ln_image_delete).getVisibility());
        upload.findViewById(R.id.btn_upload).performClick();
        ApiStub.Request sent = awaitRequest("/ApiMyExam/UploadAnswer");
        assertEquals("9001", sent.param("exam_id"));
        // The image travels in image_name as a value of more than 100 characters, far longer than
        // the picture's file name.
        assertTrue(sent.param("image_name").length() > 100);
        idleUntil(result::isFinishing);
        assertEquals("پاسخنامه شما بارگذاری شد", ShadowToast.getTextOfLatestToast());
        // After a successful upload the screen finishes and starts itself again for the same exam,
        // which reloads the result.
        assertOpened(nextStarted(result), ResultExam.class, "exam_id", "9001");
    }

    @Test
    public void cameraPathGoesThroughTheCameraPicker() throws Exception {
        // As on a device, the camera folder lies in the external storage the provider shares
        // (Robolectric puts them apart); FileProvider keeps its roots for the whole process, while
        // each test has its own folders.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // The cache is a static field, so get(null) reads it without an instance. Clearing it
        // makes FileProvider rebuild its roots from the storage set just above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        // Option 0 selects the camera, where the gallery flow used option 1.
        ImagePickerActivity camera = Robolectric.buildActivity(ImagePickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class).putExtra("image_picker_option", 0)).setup().get();
        Intent capture = nextStarted(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app is told to write into a content URI under the app's provider authority.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalbedor.provider", photo.getAuthority());
        // The camera's result carries no data Intent. The picker still answers RESULT_OK with the
        // URI it created, under the extra named "path".
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(photo, shadowOf(camera).getResultIntent().getParcelableExtra("path"));
    }

    /**
     * A response with success 'false' shows the server's error text in an AppCompat alert. Its
     * neutral button leads back to My exams.
     */
    @Test
    public void refusedResultShowsTheServerErrorAndLeadsBackToMyExams() throws Exception {
        stub.route("/ApiMyExam/ResultExam", json("{'success':'false','error':'نتیجه هنوز اعلام نشده است'}"));
        ResultExam result = launch(ResultExam.class, screen(ResultExam.class, "exam_id", "9001", "test_type", "test"));
        // The wait is on the dialog type because a loading dialog is shown first and would
        // otherwise be the latest.
        idleUntil(() -> lastDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog refusal = (androidx.appcompat.app.AlertDialog) lastDialog();
        assertTrue(dialogText(refusal).contains("نتیجه هنوز اعلام نشده است"));
        press(refusal, AlertDialog.BUTTON_NEUTRAL);
        assertOpened(nextStarted(result), AllExam.class);
    }

    @Test
    public void unreachableServerClosesTheResultLoadingAndDetailsOpenNothing() throws Exception {
        // Stopping the stub makes every request fail to connect.
        stub.stop();
        ResultExam result = launch(ResultExam.class, screen(ResultExam.class, "exam_id", "9001", "test_type", "test"));
        final Dialog loading = lastDialog();
        idleUntil(() -> !loading.isShowing());
        assertEquals("اتصال به سرور با مشکل مواجه شد.", ShadowToast.getTextOfLatestToast());
        shadowOf(result).clickMenuItem(R.id.btn_details);
        // The identity check shows that the details item opened no dialog, because the latest one
        // is still the loading dialog from launch.
        assertTrue(lastDialog() == loading);
    }

    /**
     * Descriptive flow, from the fourth My exams tab through the result to its answer sheet. The
     * result shows the correction HTML and hides the upload row. Loading it also removes the
     * attempt stored for this exam_id, as the null attempt shows. The answer sheet puts each
     * question's HTML and its answer HTML into one page.
     */
    @Test
    public void descriptiveResultShowsTheCorrectionAndOpensItsAnswerSheet() throws Exception {
        stub.route("/ApiDoExamDesc/MyExam", json("{'response_user_test':[{'id':'9004','test_id':'3012','test_name':'آزمون تشریحی فیزیک',"
                + "'lesson':'فیزیک ۱','date_exam':'1403/01/22','number_question':'2'}]}"));
        stub.route("/ApiDoExamDesc/ResultExam", DESC_RESULT);
        stub.route("/ApiDoExamDesc/AnswerExam", json("{'response_test_question':["
                + "{'q_id':'60101','question':'<p>قانون دوم نیوتن</p>','answer':'<p>F = ma</p>'},"
                + "{'q_id':'60102','question':'<p>جرم و وزن</p>','answer':'<p>وزن نیروست</p>'}]}"));
        // the attempt the exam screen kept while it ran
        ExamTakingTest.storeAttempt("9004", "3012", "test_desc", "60", 0, "", "");

        final ResultExamDesc result = launch(ResultExamDesc.class, fromMyExams("tab4", MyExamTab4.class));
        idleUntil(() -> "17.5".equals(text(result, R.id.re_result)));
        assertEquals("9004", stub.last("/ApiDoExamDesc/ResultExam").param("exam_id"));
        assertTrue(page((WebView) result.findViewById(R.id.wp_correcting_images)).contains("<p>سوال ۱: ۹ از ۱۰</p>"));
        assertEquals(View.GONE, result.findViewById(R.id.ln_upload_answer).getVisibility());
        // The attempt stored before launch no longer exists once the result has loaded.
        assertNull(ExamTakingTest.attempt("9004", "exam_id"));

        result.findViewById(R.id.btn_answer).performClick();
        Intent answers = nextStarted(result);
        assertOpened(answers, AnswerExamDesc.class, "exam_id", "9004", "test_id", "3012", "test_name", "آزمون تشریحی فیزیک",
                "lesson", "فیزیک ۱", "type_test", "test_desc");
        final AnswerExamDesc sheet = launch(AnswerExamDesc.class, answers);
        assertEquals("9004", awaitRequest("/ApiDoExamDesc/AnswerExam").param("exam_id"));
        final WebView shown = (WebView) sheet.findViewById(R.id.wb_answer);
        // The page is read only after a loadDataWithBaseURL call has happened, so page() has data
        // to return.
        idleUntil(() -> shadowOf(shown).getLastLoadDataWithBaseURL() != null);
        String html = page(shown);
        assertTrue(html, html.contains("<p>قانون دوم نیوتن</p>") && html.contains("<p>F = ma</p>") && html.contains("<p>وزن نیروست</p>"));
        // The title joins the test name and the lesson, both passed as extras from the result
        // screen.
        assertEquals("آزمون: آزمون تشریحی فیزیک - فیزیک ۱", text(sheet, R.id.tv_test_name));
    }

    @Test
    public void answerSheetUploadIsOpenForItsTimeWindow() throws Exception {
        // check_correcting '0' with status_upload '1' opens the upload row instead of the
        // correction. time_upload stays 4 seconds.
        stub.route("/ApiDoExamDesc/ResultExam", with(DESC_RESULT, "check_correcting", "0", "status_upload", "1"));
        final ResultExamDesc result = launch(ResultExamDesc.class,
                screen(ResultExamDesc.class, "exam_id", "9004", "test_id", "3012", "test_type", "test_desc"));
        idleUntil(() -> result.findViewById(R.id.ln_upload_answer).getVisibility() == View.VISIBLE);
        // title_time from the response is placed after a fixed prefix in the label.
        assertEquals("زمان باقیمانده برای بارگذاری پاسخنامه: ۲ روز", text(result, R.id.tv_title_time));
        // four seconds to upload: a tick a second fills the bar
        ProgressBar timer = (ProgressBar) result.findViewById(R.id.status_timer);
        idleFor(1500);
        // The progress is 50 after 1.5 seconds of the 4-second window.
        assertEquals(50, timer.getProgress());

        result.findViewById(R.id.btn_upload_answer).performClick();
        // The upload button starts a chooser that wraps a GET_CONTENT request for images, and the
        // result is delivered under the chooser Intent.
        Intent chooser = nextStarted(result);
        Intent wanted = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
        assertEquals("image/*", wanted.getType());
        shadowOf(result).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(40, 30)));
        ApiStub.Request sent = awaitRequest("/ApiDoExamDesc/UploadAnswer");
        assertEquals("9004", sent.param("exam_id"));
        assertTrue(sent.param("image_name").length() > 100);
        idleUntil(result::isFinishing);
        assertEquals("پیام شما با موفقیت ثبت شد.", ShadowToast.getTextOfLatestToast());

        // The button is still enabled while time remains in the window, even after the screen has
        // begun finishing.
        assertTrue(result.findViewById(R.id.btn_upload_answer).isEnabled());
        idleFor(3000);
        // Another 3 seconds makes 4.5 in all, past the 4-second window. The bar is full and the
        // button is disabled.
        assertEquals(100, timer.getProgress());
        assertFalse(result.findViewById(R.id.btn_upload_answer).isEnabled());
    }

    @Test
    public void descriptiveResultTakesACommentAndOneObjectionToTheGrade() throws Exception {
        // Comments from the descriptive result go through the same SendComment path as test
        // results, with test_type 'test_desc'.
        stub.route("/ApiDoExamDesc/ResultExam", DESC_RESULT);
        final ResultExamDesc result = launch(ResultExamDesc.class,
                screen(ResultExamDesc.class, "exam_id", "9004", "test_type", "test_desc"));
        idleUntil(() -> "17.5".equals(text(result, R.id.re_result)));

        shadowOf(result).clickMenuItem(R.id.btn_send_comment);
        Dialog comment = lastDialog();
        ((EditText) comment.findViewById(R.id.txt_comment)).setText("خوب بود");
        comment.findViewById(R.id.btn_send).performClick();
        ApiStub.Request commented = awaitRequest("/ApiMyExam/SendComment");
        assertEquals("test_desc", commented.param("test_type"));
        assertEquals("خوب بود", commented.param("comment"));

        shadowOf(result).clickMenuItem(R.id.btn_object_test);
        final Dialog objection = lastDialog();
        assertEquals("اعتراض به نمره آزمون", text(objection, R.id.tv_title_dialog));
        ((EditText) objection.findViewById(R.id.txt_comment)).setText("سوال ۲\nنمره کم است");
        objection.findViewById(R.id.btn_send).performClick();
        ApiStub.Request objected = awaitRequest("/ApiObjection/SendObjectionTest");
        // Objection text gets the same newline-to-<br /> conversion as comments.
        assertEquals("سوال ۲<br />نمره کم است", objected.param("comment"));
        assertEquals("test_desc", objected.param("test_type"));
        assertEquals("9004", objected.param("exam_id"));
        idleUntil(() -> !objection.isShowing());

        // An objection_test other than '0' means an objection already exists. The dialog then
        // shows that objection and the server's reply, without letting the user send again.
        stub.route("/ApiDoExamDesc/ResultExam", with(DESC_RESULT, "objection_test", "نمره کم است", "objection_answer", "<b>بازبینی شد</b>"));
        final ResultExamDesc answered = launch(ResultExamDesc.class,
                screen(ResultExamDesc.class, "exam_id", "9004", "test_type", "test_desc"));
        idleUntil(() -> "17.5".equals(text(answered, R.id.re_result)));
        shadowOf(answered).clickMenuItem(R.id.btn_object_test);
        Dialog closed = lastDialog();
        // The reply HTML is shown as text with its tags rendered away, so only the words are
        // compared.
        assertEquals("بازبینی شد", text(closed, R.id.tv_obgtext));
        assertEquals("نمره کم است", text(closed, R.id.txt_comment));
        assertFalse(closed.findViewById(R.id.txt_comment).isEnabled());
        // The send button is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void fullResultShowsLessonsChartDetailsAndComment() throws Exception {
        stub.route("/ApiMyExam/MyExamFull", json("{'response_user_test':[{'id':'9003','test_id':'5011','test_name':'آزمون جامع نوبت اول',"
                + "'test_type':'جامع','date_exam':'1403/01/21','count_doexam':'1'}],'response_test_page':[{'pages':'false'}]}"));
        stub.route("/ApiMyExam/ResultExamFull", FULL_RESULT);
        final ResultExamFull result = launch(ResultExamFull.class, fromMyExams("tab3", MyExamTab3.class));
        idleUntil(() -> "60".equals(text(result, R.id.re_res_p)));
        assertEquals("9003", stub.last("/ApiMyExam/ResultExamFull").param("exam_id"));
        assertEquals("6", text(result, R.id.re_answer_correct));
        assertTrue(page((WebView) result.findViewById(R.id.wb_result)).contains("<td>75%</td>"));
        // Slice 1 is count_wrong, which is 2 in FULL_RESULT.
        assertEquals(2f, ((PieChart) result.findViewById(R.id.idPieChart)).getData().getDataSet().getYVals().get(1).getVal(), 0f);

        shadowOf(result).clickMenuItem(R.id.btn_details);
        Dialog details = lastDialog();
        assertTrue(details.isShowing());
        assertEquals("آزمون جامع نوبت اول", text(details, R.id.re_tname));
        // count_lessons goes into the details dialog as it is sent.
        assertEquals("2", text(details, R.id.re_count_lesson));

        shadowOf(result).clickMenuItem(R.id.btn_send_comment);
        Dialog comment = lastDialog();
        ((EditText) comment.findViewById(R.id.txt_comment)).setText("آزمون خوبی بود");
        comment.findViewById(R.id.btn_send).performClick();
        ApiStub.Request sent = awaitRequest("/ApiMyExam/SendComment");
        assertEquals("test_full", sent.param("test_type"));
        assertEquals("9003", sent.param("exam_id"));

        result.findViewById(R.id.btn_answer).performClick();
        assertOpened(nextStarted(result), AnswerExamFull.class, "exam_id", "9003", "test_id", "5011",
                "test_name", "آزمون جامع نوبت اول");
    }

    @Test
    public void withheldAnswersDisableTheAnswerSheetButton() throws Exception {
        // show_answer '0' withholds the sheet. The screen disables the button, hides ln_answer and
        // shows title_show_answer as a toast.
        stub.route("/ApiMyExam/ResultExamFull", with(FULL_RESULT, "show_answer", "0", "title_show_answer", "پاسخنامه بعد از پایان مهلت"));
        final ResultExamFull result = launch(ResultExamFull.class, screen(ResultExamFull.class, "exam_id", "9003"));
        idleUntil(() -> "60".equals(text(result, R.id.re_res_p)));
        assertFalse(result.findViewById(R.id.btn_answer).isEnabled());
        assertEquals(View.GONE, result.findViewById(R.id.ln_answer).getVisibility());
        assertEquals("پاسخنامه بعد از پایان مهلت", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- job 3: answer sheets

    /** My exams → the 4-option test's result → its answer sheet, as a user gets there. */
    private AnswerExam openAnswerSheet() throws Exception {
        // The caller must route /ApiExam/AnswerExamQ before calling, and the wait for two tiles
        // below requires its answer to hold two questions, as ANSWERS does.
        stub.route("/ApiMyExam/MyExam", MY_TESTS);
        stub.route("/ApiMyExam/ResultExam", RESULT);
        final ResultExam result = launch(ResultExam.class, fromMyExams("tab1", MyExamTab1.class));
        // Waits for the result before tapping, so the answer button's extras come from the
        // response.
        idleUntil(() -> "1403/01/18".equals(text(result, R.id.re_date_exam)));
        result.findViewById(R.id.btn_answer).performClick();
        final AnswerExam sheet = launch(AnswerExam.class, nextStarted(result));
        // ln_answer gets one tile per question, so two tiles mean the whole sheet is bound.
        idleUntil(() -> ((LinearLayout) sheet.findViewById(R.id.ln_answer)).getChildCount() == 2);
        return sheet;
    }

    private static TextView tile(Activity sheet, int index) {
        // Child index equals question position, with tile 0 for the first question.
        return (TextView) ((LinearLayout) sheet.findViewById(R.id.ln_answer)).getChildAt(index);
    }

    private static int colour(View tile) {
        // Throws ClassCastException if the tile's background is anything other than a plain
        // ColorDrawable.
        return ((android.graphics.drawable.ColorDrawable) tile.getBackground()).getColor();
    }

    /**
     * Tiles are coloured by answer: 't' in dark green #1b5e20 and 'f' in red #F22613. The first
     * question is shown on open, with no back arrow. Tapping tile 1 shows the second question, the
     * counter reads one-based '2', and the next arrow hides on the last question.
     */
    @Test
    public void answerSheetShowsTilesByAnswerAndTheChosenQuestion() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        AnswerExam sheet = openAnswerSheet();
        assertEquals("9001", stub.last("/ApiExam/AnswerExamQ").param("exam_id"));
        assertEquals(Color.parseColor("#1b5e20"), colour(tile(sheet, 0)));
        assertEquals(Color.parseColor("#F22613"), colour(tile(sheet, 1)));
        WebView question = (WebView) sheet.findViewById(R.id.wb_question);
        assertTrue(page(question).contains("<p>سوال اول</p>"));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.arr_back).getVisibility());

        tile(sheet, 1).performClick();
        assertTrue(page(question).contains("<p>سوال دوم</p>"));
        assertEquals("2", text(sheet, R.id.tv_status_counter));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.arr_next).getVisibility());
        sheet.findViewById(R.id.arr_back).performClick();
        assertTrue(page(question).contains("<p>سوال اول</p>"));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.arr_back).getVisibility());
    }

    @Test
    public void likeButtonFollowsTheShownQuestion() throws Exception {
        // here the first question is liked and the second not
        stub.route("/ApiExam/AnswerExamQ", ANSWERS.replace("\"like_q\":\"0\"", "\"like_q\":\"x\"")
                .replace("\"like_q\":\"1\"", "\"like_q\":\"0\"").replace("\"like_q\":\"x\"", "\"like_q\":\"1\""));
        // The route above swaps '0' and '1' through the placeholder 'x'. Two plain replaces would
        // leave both questions with the same like_q.
        AnswerExam sheet = openAnswerSheet();
        assertEquals(LIKED, text(sheet, R.id.btn_like));
        tile(sheet, 1).performClick();
        assertEquals(NOT_LIKED, text(sheet, R.id.btn_like));
    }

    /**
     * The next arrow moves to the second question, whose like_q is '1' and type_q is 'qt'. Liking
     * and objecting then post that question's ids. A LikeQuestion answer of 'dislike' turns the
     * label to NOT_LIKED and shows the server's message in a dialog.
     */
    @Test
    public void likeAndObjectionArePostedForTheShownQuestion() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        stub.route("/ApiFavoriteQ/LikeQuestion", json("{'success':'true','message':'حذف شد','like':'dislike'}"));
        stub.route("/ApiObjection/Add_Objection", json("{'success':'true','message':'اعتراض شما ثبت شد'}"));
        final AnswerExam sheet = openAnswerSheet();
        sheet.findViewById(R.id.arr_next).performClick();
        assertEquals(LIKED, text(sheet, R.id.btn_like));

        sheet.findViewById(R.id.btn_like).performClick();
        ApiStub.Request liked = awaitRequest("/ApiFavoriteQ/LikeQuestion");
        assertEquals("40212", liked.param("qid"));
        assertEquals("qt", liked.param("typeq"));
        idleUntil(() -> NOT_LIKED.equals(text(sheet, R.id.btn_like)));
        assertTrue(dialogText(lastDialog()).contains("حذف شد"));

        sheet.findViewById(R.id.btn_objection).performClick();
        Dialog objection = lastDialog();
        ((EditText) objection.findViewById(R.id.txt_comment)).setText("گزینه ۲\nهم درست است");
        objection.findViewById(R.id.btn_send).performClick();
        ApiStub.Request objected = awaitRequest("/ApiObjection/Add_Objection");
        assertEquals("40212", objected.param("q_id"));
        assertEquals("qt", objected.param("typeq"));
        // test_id and exam_id come from the Intent that the result screen built.
        assertEquals("2051", objected.param("test_id"));
        assertEquals("9001", objected.param("exam_id"));
        assertEquals("test", objected.param("test_type"));
        // The objection text is sent under text_objection, not comment, with the same <br />
        // conversion.
        assertEquals("گزینه ۲<br />هم درست است", objected.param("text_objection"));
        idleUntil(() -> dialogText(lastDialog()).contains("اعتراض شما ثبت شد"));
    }

    /** Opens the Q&A dialog of the shown question once the server has said whether it may be asked. */
    private Dialog openQa(Activity sheet) throws Exception {
        // The dialog opens at once, and its message row appears only after CheckDebugging has
        // answered. The returned dialog may hold a refusal, which the quota test relies on.
        sheet.findViewById(R.id.btn_debugging).performClick();
        final Dialog qa = lastDialog();
        awaitRequest("/ApiDebugging/CheckDebugging");
        idleUntil(() -> qa.findViewById(R.id.ln_message).getVisibility() == View.VISIBLE);
        return qa;
    }

    @Test
    public void qaRequestAsTextOpensTheNewThread() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        // The url_q value holds {base}, and the link asserted below is the stub's base URL
        // followed by the rest of url_q.
        stub.route("/ApiDebugging/CheckDebugging", json("{'success':'true','status_check_q':'1','message':'سوالات مشابه','url_q':'{base}/debug?q=40211'}"));
        AnswerExam sheet = openAnswerSheet();
        Dialog qa = openQa(sheet);
        ApiStub.Request checked = stub.last("/ApiDebugging/CheckDebugging");
        assertEquals("40211", checked.param("qid"));
        // package_id is the package_uesr_id from the sheet's response_debugging, which is 12 in
        // ANSWERS.
        assertEquals("12", checked.param("package_id"));
        assertEquals("2051", checked.param("test_id"));
        assertEquals(View.VISIBLE, qa.findViewById(R.id.footer).getVisibility());
        // With status_check_q '1' the footer shows, and the server's message becomes the label of
        // the similar-questions button.
        assertEquals("سوالات مشابه", text(qa, R.id.btn_show_q));
        qa.findViewById(R.id.btn_show_q).performClick();
        // That button starts an Intent whose data is the url_q link.
        assertEquals(Uri.parse(stub.baseUrl() + "/debug?q=40211"), nextStarted(sheet).getData());

        ((EditText) qa.findViewById(R.id.txt_comment)).setText("چرا گزینه ۲؟");
        qa.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request asked = awaitRequest("/ApiDebugging/AddDebugging");
        assertEquals("text", asked.param("type_request"));
        assertEquals("چرا گزینه ۲؟", asked.param("message"));
        assertEquals("40211", asked.param("q_id"));
        assertEquals("test", asked.param("type_test"));
        assertEquals("9001", asked.param("exam_id"));
        // The positive button of the alert that follows the send opens the new Q&A thread.
        idleUntil(() -> lastDialog() instanceof androidx.appcompat.app.AlertDialog && lastDialog().isShowing());
        press(lastDialog(), AlertDialog.BUTTON_POSITIVE);
        assertOpened(nextStarted(sheet), DebuggingComment.class, "debug_id", "872", "test_id", "2051");
    }

    @Test
    public void qaRequestAsImageIsPickedAndPosted() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        AnswerExam sheet = openAnswerSheet();
        Dialog qa = openQa(sheet);
        // The Q&A dialog's image button runs the same picker round trip as the result screen, and
        // the picture is posted at once with type_request 'image'.
        pickFromGallery(sheet, qa.findViewById(R.id.btn_send_image), picture(60, 40));
        ApiStub.Request asked = awaitRequest("/ApiDebugging/AddDebugging");
        assertEquals("image", asked.param("type_request"));
        assertEquals("40211", asked.param("q_id"));
        assertTrue(asked.param("image_name").length() > 100);
        idleUntil(() -> dialogText(lastDialog()).contains("آیا اکنون وارد گفتگو می شوید؟"));
    }

    @Test
    public void qaRequestAsVoiceIsUploadedAsMultipart() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        // Storage and microphone are granted before the sheet opens.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AnswerExam sheet = openAnswerSheet();
        final Dialog qa = openQa(sheet);
        qa.findViewById(R.id.btn_send_voice).performClick();
        assertEquals(View.VISIBLE, qa.findViewById(R.id.ln_voice).getVisibility());
        qa.findViewById(R.id.btn_start).performClick();
        // the microphone fills the file the recorder was given
        File recording = new File(shadowOf(sheet.mediaRecorder).getOutputPath());
        // The shadow recorder writes no audio, so 1234 zero bytes are written to the path to give
        // the upload a known size.
        Files.write(recording.toPath(), new byte[1234]);
        qa.findViewById(R.id.btn_stop).performClick();
        qa.findViewById(R.id.btn_send).performClick();

        ApiStub.Request sent = awaitRequest("/ApiDebugging/AddDebugging");
        // The recording goes as the multipart part uploaded_file, with the same 1234 bytes.
        assertEquals(1234, sent.fileSize("uploaded_file"));
        assertEquals("voice", sent.param("type_request"));
        assertEquals("40211", sent.param("q_id"));
        // type_question is the shown question's type_q, 'q' for the first question.
        assertEquals("q", sent.param("type_question"));
        assertEquals("12", sent.param("package_id"));
        assertEquals("sara_ahmadi", sent.param("username"));
        idleUntil(() -> !qa.isShowing());
        assertEquals("فایل صوتی با موفقیت ارسال شد", ShadowToast.getTextOfLatestToast());
        // The sheet deletes the recording after a successful send.
        assertFalse(recording.exists());
    }

    @Test
    public void qaIsOfferedOnlyWhereThePackageAndServerAllow() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        // A refusal hides the footer and shows the server's message in red.
        stub.route("/ApiDebugging/CheckDebugging", json("{'success':'false','message':'سهمیه رفع اشکال شما تمام شده است'}"));
        AnswerExam sheet = openAnswerSheet();
        Dialog qa = openQa(sheet);
        assertEquals(View.GONE, qa.findViewById(R.id.footer).getVisibility());
        assertEquals("سهمیه رفع اشکال شما تمام شده است", text(qa, R.id.tv_msg));
        assertEquals(Color.RED, ((TextView) qa.findViewById(R.id.tv_msg)).getCurrentTextColor());

        // Replacing the quoted "12" changes only the package_uesr_id value, because no other field
        // equals "12". Package 0 hides the Q&A button.
        stub.route("/ApiExam/AnswerExamQ", ANSWERS.replace("\"12\"", "\"0\""));
        final AnswerExam noPackage = launch(AnswerExam.class, screen(AnswerExam.class, "exam_id", "9001", "type_test", "test"));
        idleUntil(() -> ((LinearLayout) noPackage.findViewById(R.id.ln_answer)).getChildCount() == 2);
        assertEquals(View.GONE, noPackage.findViewById(R.id.btn_debugging).getVisibility());
    }

    @Test
    public void menusRetryGoBackAndShowTheTest() throws Exception {
        stub.route("/ApiExam/AnswerExamQ", ANSWERS);
        // A custom sheet shows the retry item. Its dialog opens DoExamOrder with test_id and
        // retry_exam '1'.
        AnswerExam custom = launch(AnswerExam.class, screen(AnswerExam.class, "exam_id", "9002", "test_id", "7001",
                "test_name", "تمرین ریاضی", "lesson", "ریاضی ۱", "type_test", "custom"));
        assertTrue(menu(custom).findItem(R.id.btn_doexam).isVisible());
        shadowOf(custom).clickMenuItem(R.id.btn_doexam);
        lastDialog().findViewById(R.id.btn_doexam).performClick();
        assertOpened(nextStarted(custom), DoExamOrder.class, "test_id", "7001", "retry_exam", "1");

        shadowOf(custom).clickMenuItem(R.id.btn_info);
        String info = dialogText(lastDialog());
        // The info dialog is built from the Intent's extras: name, lesson and test code.
        assertTrue(info, info.contains("نام آزمون : تمرین ریاضی") && info.contains("نام درس : ریاضی ۱") && info.contains("کد آزمون : 7001"));

        shadowOf(custom).clickMenuItem(R.id.btn_back);
        Dialog back = lastDialog();
        back.findViewById(R.id.tv_back_exam).performClick();
        // The back dialog offers three routes. Going back to exams opens the first My exams tab.
        assertOpened(nextStarted(custom), AllExam.class, "gototab", "tab1");
        back.findViewById(R.id.tv_back_result).performClick();
        // The result route passes test_type 'test' here, although this sheet was opened with
        // type_test 'custom'.
        assertOpened(nextStarted(custom), ResultExam.class, "exam_id", "9002", "test_type", "test");
        back.findViewById(R.id.tv_back_main).performClick();
        assertOpened(nextStarted(custom), MainActivity.class);

        AnswerExam test = launch(AnswerExam.class, screen(AnswerExam.class, "exam_id", "9001", "type_test", "test"));
        // With type_test 'test' the retry item is hidden.
        assertFalse(menu(test).findItem(R.id.btn_doexam).isVisible());
        // both sheets finish loading here, so no answer lands in the next test
        idleUntil(() -> ((LinearLayout) custom.findViewById(R.id.ln_answer)).getChildCount() == 2
                && ((LinearLayout) test.findViewById(R.id.ln_answer)).getChildCount() == 2);
    }

    /** My exams → the full exam's result → its answer sheet, as a user gets there. */
    private AnswerExamFull openFullAnswerSheet() throws Exception {
        // Routes the whole path from the third tab, including FULL_ANSWERS with four questions in
        // two lessons.
        stub.route("/ApiMyExam/MyExamFull", json("{'response_user_test':[{'id':'9003','test_id':'5011','test_name':'آزمون جامع نوبت اول',"
                + "'test_type':'جامع','date_exam':'1403/01/21','count_doexam':'1'}],'response_test_page':[{'pages':'false'}]}"));
        stub.route("/ApiMyExam/ResultExamFull", FULL_RESULT);
        stub.route("/ApiExamFull/AnswerExam", FULL_ANSWERS);
        final ResultExamFull result = launch(ResultExamFull.class, fromMyExams("tab3", MyExamTab3.class));
        idleUntil(() -> "60".equals(text(result, R.id.re_res_p)));
        result.findViewById(R.id.btn_answer).performClick();
        final AnswerExamFull sheet = launch(AnswerExamFull.class, nextStarted(result));
        // Four tiles mean all four questions are bound.
        idleUntil(() -> ((LinearLayout) sheet.findViewById(R.id.ln_answer)).getChildCount() == 4);
        // Advances the clock 100 ms past binding, running any task due by then, before the caller
        // asserts.
        idleFor(100);
        return sheet;
    }

    @Test
    public void fullAnswerSheetShowsLessonsTilesAndPostsTheShownQuestion() throws Exception {
        final AnswerExamFull sheet = openFullAnswerSheet();
        assertEquals("9003", stub.last("/ApiExamFull/AnswerExam").param("exam_id"));
        Spinner lessons = (Spinner) sheet.findViewById(R.id.sp_lesson);
        assertEquals(2, lessons.getAdapter().getCount());
        // Each spinner item joins lesson_name and lesson_question with a fixed word.
        assertEquals("فیزیک ۱ 2 سوال", lessons.getAdapter().getItem(1));
        // Tile 2 is the third question, answered 'f', so it is red.
        assertEquals(Color.parseColor("#F22613"), colour(tile(sheet, 2)));
        assertTrue(page((WebView) sheet.findViewById(R.id.wb_question)).contains("<p>ریاضی یک</p>"));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.arr_back).getVisibility());

        sheet.findViewById(R.id.btn_objection).performClick();
        Dialog objection = lastDialog();
        ((EditText) objection.findViewById(R.id.txt_comment)).setText("پاک نویس نیست");
        objection.findViewById(R.id.btn_send).performClick();
        ApiStub.Request objected = awaitRequest("/ApiObjection/Add_Objection");
        assertEquals("40211", objected.param("q_id"));
        // Full sheets post objections with test_type 'test_full' and the test_id from the Intent,
        // 5011.
        assertEquals("test_full", objected.param("test_type"));
        assertEquals("5011", objected.param("test_id"));

        Dialog qa = openQa(sheet);
        ((EditText) qa.findViewById(R.id.txt_comment)).setText("راه حل کوتاه تر؟");
        qa.findViewById(R.id.btn_send_comment).performClick();
        ApiStub.Request asked = awaitRequest("/ApiDebugging/AddDebugging");
        assertEquals("test_full", asked.param("type_test"));
        assertEquals("40211", asked.param("q_id"));
        assertEquals("راه حل کوتاه تر؟", asked.param("message"));

        sheet.findViewById(R.id.btn_like).performClick();
        // The like request carries the first question's q_id, because the sheet still shows it.
        assertEquals("40211", awaitRequest("/ApiFavoriteQ/LikeQuestion").param("qid"));
    }

    @Test
    public void fullSheetLikeAndQaButtonsFollowTheShownQuestion() throws Exception {
        // The first question has like_q '1' and status_do_debug '1'. The second has '0' for both,
        // which is why tapping tile 1 shows NOT_LIKED and hides the Q&A button.
        AnswerExamFull sheet = openFullAnswerSheet();
        assertEquals(LIKED, text(sheet, R.id.btn_like));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btn_debugging).getVisibility());
        tile(sheet, 1).performClick();
        assertEquals(NOT_LIKED, text(sheet, R.id.btn_like));
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_debugging).getVisibility());
    }

    @Test
    public void tilesAndArrowsLandOnTheirQuestionAcrossLessons() throws Exception {
        AnswerExamFull sheet = openFullAnswerSheet();
        Spinner lessons = (Spinner) sheet.findViewById(R.id.sp_lesson);
        WebView question = (WebView) sheet.findViewById(R.id.wb_question);

        // Tile 3 is the fourth question, in lesson 6, so the spinner moves to item 1.
        tile(sheet, 3).performClick();
        idleFor(100);
        assertEquals("4", text(sheet, R.id.tv_status_counter));
        assertTrue(page(question).contains("<p>فیزیک دو</p>"));
        assertEquals(1, lessons.getSelectedItemPosition());

        sheet.findViewById(R.id.arr_back).performClick();
        sheet.findViewById(R.id.arr_back).performClick();
        idleFor(100);
        // Two back steps from question 4 reach question 2, which is back in lesson 5.
        assertEquals("2", text(sheet, R.id.tv_status_counter));
        assertTrue(page(question).contains("<p>ریاضی دو</p>"));
        assertEquals(0, lessons.getSelectedItemPosition());

        // choosing a lesson goes to its first question
        lessons.setSelection(1);
        idleFor(100);
        // Counter 3 is lesson 6's first question, whose q_index in response_test_lessons is 2,
        // counted from zero.
        assertEquals("3", text(sheet, R.id.tv_status_counter));
        assertTrue(page(question).contains("<p>فیزیک یک</p>"));
    }

    @Test
    public void fullSheetBackRoutesLeadToTheFullExamScreens() throws Exception {
        stub.route("/ApiExamFull/AnswerExam", FULL_ANSWERS);
        // While held, the stub does not answer, so the loading dialog stays up for the
        // negative-button press.
        stub.hold();
        AnswerExamFull loading = Robolectric.buildActivity(AnswerExamFull.class,
                screen(AnswerExamFull.class, "exam_id", "9003", "test_id", "5011", "test_name", "آزمون جامع نوبت اول")).setup().get();
        // Cancelling the loading dialog goes back to the full result for the same exam.
        press(lastDialog(), ProgressDialog.BUTTON_NEGATIVE);
        assertOpened(nextStarted(loading), ResultExamFull.class, "exam_id", "9003");
        // Releasing lets the held answer through, so it does not arrive during the next launch.
        stub.release();

        final AnswerExamFull sheet = launch(AnswerExamFull.class,
                screen(AnswerExamFull.class, "exam_id", "9003", "test_id", "5011", "test_name", "آزمون جامع نوبت اول"));
        shadowOf(sheet).clickMenuItem(R.id.btn_back);
        Dialog back = lastDialog();
        back.findViewById(R.id.tv_back_exam).performClick();
        // From a full sheet, going back to exams opens tab3, where a test sheet opens tab1.
        assertOpened(nextStarted(sheet), AllExam.class, "gototab", "tab3");
        back.findViewById(R.id.tv_back_result).performClick();
        assertOpened(nextStarted(sheet), ResultExamFull.class, "exam_id", "9003");

        shadowOf(sheet).clickMenuItem(R.id.btn_info);
        String info = dialogText(lastDialog());
        assertTrue(info, info.contains("نام آزمون : آزمون جامع نوبت اول") && info.contains("کد آزمون : 5011"));
    }

    @Test
    public void fullSheetThatCannotLoadClosesItsLoadingAndOffersARetry() throws Exception {
        stub.stop();
        AnswerExamFull sheet = launch(AnswerExamFull.class,
                screen(AnswerExamFull.class, "exam_id", "9003", "test_id", "5011", "test_name", "آزمون جامع نوبت اول"));
        // A failed load ends in a dialog that has the retry button.
        idleUntil(() -> lastDialog().isShowing() && lastDialog().findViewById(R.id.dialogwifi_btnretry) != null);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // No ProgressDialog may still be showing once the retry dialog is up.
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        lastDialog().findViewById(R.id.dialogwifi_btnretry).performClick();
        // Retry finishes this sheet and starts a new one with the same exam_id.
        assertTrue(sheet.isFinishing());
        assertOpened(nextStarted(sheet), AnswerExamFull.class, "exam_id", "9003");
    }

    @Test
    public void answerSheetsWithoutQuestionsOfferARetry() throws Exception {
        // An empty question list counts as a failed load on both sheets.
        stub.route("/ApiExam/AnswerExamQ", json("{'response_test_question':[]}"));
        stub.route("/ApiExamFull/AnswerExam", json("{'response_test_question':[]}"));
        launch(AnswerExam.class, screen(AnswerExam.class, "exam_id", "9001", "type_test", "test"));
        idleUntil(() -> lastDialog().isShowing() && lastDialog().findViewById(R.id.dialogwifi_btnretry) != null);
        launch(AnswerExamFull.class, screen(AnswerExamFull.class, "exam_id", "9003", "test_id", "5011"));
        idleUntil(() -> lastDialog().isShowing() && lastDialog().findViewById(R.id.dialogwifi_btnretry) != null);
    }

    // ---------------------------------------------------------------- job 4: notes

    @Test
    public void notesOpenedByTheirOwnIntentListTheUsersNotes() throws Exception {
        // The single note carries a question as HTML, and the row shows it in its own WebView.
        stub.route("/ApiNotes/Listed", json("{'response_notes':[{'note_id':'31','test_id':'2051','test_name':'آزمون فصل اول ریاضی',"
                + "'question':'<p>اگر 2x + 3 = 11</p>','message':'دوباره مرور کنم','date_exam':'1403/01/18'}]}"));
        Notes notes = launch(Notes.class);
        final ListView list = (ListView) notes.findViewById(R.id.list);
        // The adapter is null until the response arrives, so the wait checks it before the count.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The notes request carries the signed-in password as a parameter.
        assertEquals("123456", stub.last("/ApiNotes/Listed").param("password"));
        View note = list.getAdapter().getView(0, null, list);
        String shown = viewText(note);
        // The row is built fresh from the adapter, so all its fields are read from the bound note.
        assertTrue(shown, shown.contains("آزمون: آزمون فصل اول ریاضی") && shown.contains("کد آزمون : 2051")
                && shown.contains("دوباره مرور کنم") && shown.contains("1403/01/18"));
        assertTrue(page((WebView) note.findViewById(R.id.wb_question)).contains("<p>اگر 2x + 3 = 11</p>"));
    }

    @Test
    public void noNotesSaysSoAndLeadsHome() throws Exception {
        // A note_id of 'false' means no notes. The screen shows an alert whose neutral button
        // returns to the main screen.
        stub.route("/ApiNotes/Listed", json("{'response_notes':[{'note_id':'false'}]}"));
        Notes notes = launch(Notes.class);
        idleUntil(() -> lastDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog none = (androidx.appcompat.app.AlertDialog) lastDialog();
        assertTrue(dialogText(none).contains("هیچ موردی پیدا نشد"));
        press(none, AlertDialog.BUTTON_NEUTRAL);
        assertOpened(nextStarted(notes), MainActivity.class);
    }
}
