/*
 * Robolectric tests drive the textbook screens against the API stub: the two-tab Textbooks screen
 * (a paged shop list with a code search and a grade/lesson/category filter, and a "my textbooks"
 * tab grouped by lesson) and TextbookDetails with its file list. Most tests follow the same order:
 * route a canned answer if the default will not do, sign in, launch, wait for the request, then
 * idle the main looper until the view shows the answer. Each test then checks what the screen
 * shows, the parameters it sent, and the Intent the next click starts. Server answers whose id
 * field is "false" stand for "nothing found" in lists and details.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Textbooks: the shop (paged, searches), my textbooks by lesson, a textbook's details and files. */
public class TextbooksTest extends AppTestBase {

    /**
     * One textbook row: textbook_id 801 is what the screens pass on and send to the API, while
     * textbook_id_number TX-801 is the code shown in the row and in the details.
     */
    private static final String BOOK = "{\"textbook_id\": \"801\", \"title\": \"جزوه معادلات درجه دوم\", \"lesson\": \"ریاضی ۱\", "
            + "\"subject\": \"معادله\", \"grade\": \"دهم\", \"type\": \"جزوه\", \"image\": \"n\", \"type_file\": \"pdf\", "
            + "\"textbook_id_number\": \"TX-801\"}";

    /** The shop's answer: one textbook and that "pages" value. */
    private static String shop(String pages) {
        // The number of comma-separated items in pages sets how many page buttons the shop builds
        // in its ln_answer strip: "1,2" gives 2 and "a,b,c" gives 3. The items' own values are not
        // what the buttons show.
        return "{\"response_textbook\": [" + BOOK + "], \"response_test_page\": [{\"pages\": \"" + pages + "\"}]}";
    }

    /** Lets the screen draw what has just changed (a frame passes). */
    private static void frame() {
        // Advances the paused main looper's clock by 50 ms, so tasks posted for layout, a new
        // adapter or a spinner selection run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Signs in before launching, so the screen starts with a signed-in user.
     */
    private Textbooks textbooks() {
        signIn();
        return launch(Textbooks.class);
    }

    /**
     * Only the textbook_id extra is set. TextbookDetails sends that id in both its details request
     * and its file-list request.
     */
    private TextbookDetails details(String textbookId) {
        signIn();
        return launch(TextbookDetails.class, new Intent(RuntimeEnvironment.getApplication(), TextbookDetails.class)
                .putExtra("textbook_id", textbookId));
    }

    @Test
    public void drawerOpensShopAndRowOpensDetailsWhoseFileOpensInPdf() throws Exception {
        // Two page items give the two strip buttons asserted below.
        stub.route("/ApiTextbook/Listed", shop("1,2"));
        Intent opened = fromDrawer(R.id.nav_textbook);
        assertEquals(Textbooks.class.getName(), opened.getComponent().getClassName());
        Textbooks textbooks = launch(Textbooks.class, opened);
        // Two tabs: the shop (TextbooksListTab) and my textbooks (TextbooksMyTab, selected as tab
        // 1 in a later test).
        assertEquals(2, ((TabLayout) textbooks.findViewById(R.id.tabs)).getTabCount());
        // The first listing asks for page 0, before any page button is used.
        assertEquals("0", awaitRequest("/ApiTextbook/Listed").param("page_number"));

        View shop = tab(textbooks, TextbooksListTab.class).getView();
        ListView list = shop.findViewById(R.id.list);
        View row = awaitRow(list, 0);
        assertEquals("TX-801", text(row.findViewById(R.id.tv_textbook_id)));
        assertEquals("جزوه معادلات درجه دوم", text(row.findViewById(R.id.tv_title)));
        assertEquals(2, ((LinearLayout) shop.findViewById(R.id.ln_answer)).getChildCount());
        awaitAndClickRow(list, 0);
        // Tapping a row starts TextbookDetails with both ids taken from the row's JSON.
        Intent toDetails = nextStarted(textbooks);
        assertEquals("801", toDetails.getStringExtra("textbook_id"));
        assertEquals("TX-801", toDetails.getStringExtra("textbook_id_number"));

        final TextbookDetails details = launch(TextbookDetails.class, toDetails);
        // Details and files are two separate requests, both keyed by the same id.
        assertEquals("801", awaitRequest("/ApiTextbook/TextbookDetails").param("textbook_id"));
        assertEquals("801", awaitRequest("/ApiTextbook/load_list_file").param("textbook_id"));
        final RecyclerView files = details.findViewById(R.id.list_file);
        // The RecyclerView gets its adapter only after the file list arrives. The frame then lets
        // it lay out, so getChildAt(0) exists.
        idleUntil(() -> files.getAdapter() != null);
        frame();
        String shown = screenText(details);
        assertTrue(shown, shown.contains("کد محتوا: TX-801"));
        assertTrue(shown, shown.contains("درس: ریاضی ۱"));
        assertTrue(shown, shown.contains("جزوه کامل معادلات درجه دوم با حل تمرین"));
        // The newline is expected in the shown text itself, so the two lines of the details answer
        // are kept as separate lines.
        assertTrue(shown, shown.contains("بخش اول: تعریف و روش ها\nبخش دوم: حل تمرین"));
        // The first file of the default file list is one the user may open, so tapping it starts
        // Pdf with the file's path and its name.
        files.getChildAt(0).performClick();
        Intent pdf = nextStarted(details);
        assertEquals(Pdf.class.getName(), pdf.getComponent().getClassName());
        assertEquals("public/files/801-1.pdf", pdf.getStringExtra("textbook_file_src"));
        assertEquals("801-1.pdf", pdf.getStringExtra("textbook_file_demo_name"));
    }

    @Test
    public void fileNotOpenToUserIsRefusedAndNoFilesShowEmptyNote() throws Exception {
        TextbookDetails details = details("801");
        final RecyclerView files = details.findViewById(R.id.list_file);
        awaitRequest("/ApiTextbook/load_list_file");
        idleUntil(() -> files.getAdapter() != null);
        frame();
        // The second file of the default list is not open to the user: tapping it only shows a
        // toast, and nextStarted stays null.
        files.getChildAt(1).performClick();
        assertEquals("این فایل در دسترس شما نیست", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(details));

        // Routed after the first launch, so only the second screen (textbook 802) gets the "no
        // files" answer, whose single row has file_id "false".
        stub.route("/ApiTextbook/load_list_file", "{\"response_textbook_file\": [{\"file_id\": \"false\"}]}");
        final TextbookDetails bare = details("802");
        awaitRequest("/ApiTextbook/load_list_file");
        idleUntil(() -> ((RecyclerView) bare.findViewById(R.id.list_file)).getAdapter() != null);
        // With no files, the empty note is shown and the list is hidden, rather than an empty list
        // being shown.
        assertEquals(View.VISIBLE, bare.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.list_file).getVisibility());
    }

    @Test
    public void unknownTextbookShowsServersMessage() throws Exception {
        // A details row with textbook_id "false" carries the server's message, and that message is
        // what the screen shows.
        stub.route("/ApiTextbook/TextbookDetails", "{\"response_textbook_details\": [{\"textbook_id\": \"false\", "
                + "\"message\": \"محتوایی با این کد پیدا نشد\"}]}");
        details("999");
        idleUntil(() -> "محتوایی با این کد پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));
        // The file list is never requested when the details lookup fails.
        assertNull(stub.last("/ApiTextbook/load_list_file"));
    }

    @Test
    public void myTextbooksListLessonsThenTheirTextbooks() throws Exception {
        // Tab 1 is my textbooks. Its lesson list is requested only once the tab is selected.
        Textbooks textbooks = textbooks();
        ((TabLayout) textbooks.findViewById(R.id.tabs)).getTabAt(1).select();
        View mine = tab(textbooks, TextbooksMyTab.class).getView();
        awaitRequest("/ApiTextbook/MyTextbookLesson");
        final TextView status = mine.findViewById(R.id.tv_count_status);
        // The status line first prompts the user to pick a lesson.
        idleUntil(() -> "درس را انتخاب کنید".equals(status.getText().toString()));
        awaitAndClickRow((ListView) mine.findViewById(R.id.list_lesson), 0);
        // 5 is the lesson id of the first row in the default lesson answer. Tapping the lesson
        // requests its textbooks.
        assertEquals("5", awaitRequest("/ApiTextbook/MyTextbook").param("lesson_id"));
        // Once a lesson is open, the status line turns into a "back to lessons" link and the
        // lesson list is hidden.
        idleUntil(() -> "بازگشت به لیست درس ها".equals(status.getText().toString()));
        assertEquals(View.GONE, mine.findViewById(R.id.list_lesson).getVisibility());
        awaitAndClickRow((ListView) mine.findViewById(R.id.list_textbook), 0);
        Intent toDetails = nextStarted(textbooks);
        assertEquals(TextbookDetails.class.getName(), toDetails.getComponent().getClassName());
        assertEquals("801", toDetails.getStringExtra("textbook_id"));

        // Clears the recorded requests, so the awaitRequest below cannot be satisfied by the
        // lesson request already made when the tab opened.
        stub.clearRequests();
        // The status line doubles as the back button: tapping it reloads the lessons and shows
        // their list again.
        status.performClick();
        awaitRequest("/ApiTextbook/MyTextbookLesson");
        idleUntil(() -> "درس را انتخاب کنید".equals(status.getText().toString()));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.list_lesson).getVisibility());
    }

    @Test
    public void shopSearchesByCodeAndByGradeLessonCategory() throws Exception {
        Textbooks textbooks = textbooks();
        View shop = tab(textbooks, TextbooksListTab.class).getView();
        awaitRequest("/ApiTextbook/Listed");

        shop.findViewById(R.id.btn_search_id).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.txt_code)).setText("802");
        code.findViewById(R.id.btn_search).performClick();
        // This uses idleUntil on stub.last rather than awaitRequest, because a Listed request was
        // already recorded at launch; only the newest one carries textbook_id 802.
        idleUntil(() -> "802".equals(stub.last("/ApiTextbook/Listed").param("textbook_id")));

        shop.findViewById(R.id.btn_search_advance).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        final Spinner grade = filter.findViewById(R.id.sp_grade);
        final Spinner lesson = filter.findViewById(R.id.sp_lesson);
        final Spinner category = filter.findViewById(R.id.sp_category);
        awaitRequest("/ApiTextbook/load_data");
        // load_data fills the grade and category spinners. Selecting before their adapters exist
        // would select nothing.
        idleUntil(() -> grade.getAdapter() != null && category.getAdapter() != null);
        // Position 1 is the first real grade (id 1009), after the prompt row. The frame lets the
        // spinner lay out and report the selection, which is what sends Load_Lesson.
        grade.setSelection(1);
        frame();
        idleUntil(() -> "1009".equals(awaitRequest("/ApiTextbook/Load_Lesson").param("grade_id")));
        final View lessonsLoading = filter.findViewById(R.id.pg_lesson);
        // Waits until the lesson spinner's progress view hides, meaning Load_Lesson's answer is
        // in; position 2 would not exist before that.
        idleUntil(() -> lessonsLoading.getVisibility() == View.GONE);
        lesson.setSelection(2);
        frame();
        // Position 2 of the loaded lessons has id 6. Picking it sends Load_Category with both the
        // lesson and the grade already chosen.
        idleUntil(() -> "6".equals(awaitRequest("/ApiTextbook/Load_Category").param("lesson_id")));
        assertEquals("1009", stub.last("/ApiTextbook/Load_Category").param("grade_id"));
        // Two entries: the prompt row plus one category. Position 1 is sent as category 3.
        idleUntil(() -> category.getAdapter().getCount() == 2);
        category.setSelection(1);
        filter.findViewById(R.id.btn_search_advance).performClick();
        idleUntil(() -> "3".equals(stub.last("/ApiTextbook/Listed").param("category")));
        // A new filtered search restarts at page 0.
        assertParams(stub.last("/ApiTextbook/Listed"), "lesson_id=6", "grade_id=1009", "page_number=0");
    }

    @Test
    public void pageButtonAsksForItsPageAndNewSearchRebuildsStrip() throws Exception {
        // Three page items, so the strip gets three buttons.
        stub.route("/ApiTextbook/Listed", shop("a,b,c"));
        Textbooks textbooks = textbooks();
        View shop = tab(textbooks, TextbooksListTab.class).getView();
        final LinearLayout strip = shop.findViewById(R.id.ln_answer);
        idleUntil(() -> strip.getChildCount() == 3);
        // The third button shows "3", its position counted from 1, not the "c" from the answer.
        assertEquals("3", text(strip.getChildAt(2)));

        strip.getChildAt(1).performClick();
        // The second button asks for page_number 2. With no filter chosen, lesson, grade and
        // category all go as 0.
        idleUntil(() -> "2".equals(stub.last("/ApiTextbook/Listed").param("page_number")));
        assertParams(stub.last("/ApiTextbook/Listed"), "lesson_id=0", "grade_id=0", "category=0");
        frame();
        // Paging keeps the strip as it was: still three buttons, not rebuilt from the new answer.
        assertEquals(3, strip.getChildCount());

        // A new search, unlike paging, rebuilds the strip from its own answer: one page item gives
        // one button.
        stub.route("/ApiTextbook/Listed", shop("a"));
        shop.findViewById(R.id.btn_search_id).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.txt_code)).setText("801");
        code.findViewById(R.id.btn_search).performClick();
        awaitRequest("/ApiTextbook/Listed");
        idleUntil(() -> strip.getChildCount() == 1);
    }

    @Test
    public void pageButtonKeepsTheCodeSearched() throws Exception {
        Textbooks textbooks = textbooks();
        View shop = tab(textbooks, TextbooksListTab.class).getView();
        awaitRequest("/ApiTextbook/Listed");
        // Routed after the first listing, so only the code search gets two pages and thus a second
        // button to page with.
        stub.route("/ApiTextbook/Listed", shop("a,b"));
        shop.findViewById(R.id.btn_search_id).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.txt_code)).setText("801");
        code.findViewById(R.id.btn_search).performClick();
        final LinearLayout strip = shop.findViewById(R.id.ln_answer);
        idleUntil(() -> strip.getChildCount() == 2);

        strip.getChildAt(1).performClick();
        idleUntil(() -> "2".equals(stub.last("/ApiTextbook/Listed").param("page_number")));
        // Paging after a code search repeats the searched code along with the page number.
        assertEquals("801", stub.last("/ApiTextbook/Listed").param("textbook_id"));
    }

    @Test
    public void filterWithNoCategoriesSearchesByGrade() throws Exception {
        // The category list's only row has id "false", which here means the grade has no
        // categories.
        stub.route("/ApiTextbook/load_data", json("{'response_lesson': [{'id': '0', 'title': 'درس را انتخاب کنید'}], "
                + "'response_grade': [{'id': '0', 'title': 'پایه را انتخاب کنید'}, {'id': '1009', 'title': 'دهم'}], "
                + "'response_category': [{'id': 'false'}]}"));
        Textbooks textbooks = textbooks();
        View shop = tab(textbooks, TextbooksListTab.class).getView();
        awaitRequest("/ApiTextbook/Listed");

        shop.findViewById(R.id.btn_search_advance).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        final Spinner grade = filter.findViewById(R.id.sp_grade);
        awaitRequest("/ApiTextbook/load_data");
        idleUntil(() -> grade.getAdapter() != null);
        grade.setSelection(1);
        frame();
        awaitRequest("/ApiTextbook/Load_Lesson");
        final View lessonsLoading = filter.findViewById(R.id.pg_lesson);
        idleUntil(() -> lessonsLoading.getVisibility() == View.GONE);
        // Searching with just a grade chosen still works when no categories exist.
        filter.findViewById(R.id.btn_search_advance).performClick();
        idleUntil(() -> "1009".equals(stub.last("/ApiTextbook/Listed").param("grade_id")));
        // With no categories, the category parameter is left out entirely rather than sent as 0.
        assertNull(stub.last("/ApiTextbook/Listed").param("category"));
    }

    @Test
    public void categoryGivenToTextbooksIsSearchedFirst() throws Exception {
        signIn();
        // A cat_id extra makes the very first listing already filter by that category.
        launch(Textbooks.class, new Intent(RuntimeEnvironment.getApplication(), Textbooks.class).putExtra("cat_id", "4"));
        assertEquals("4", awaitRequest("/ApiTextbook/Listed").param("category"));
    }

    /** Asserts name=value pairs of a request. */
    private static void assertParams(ApiStub.Request request, String... pairs) {
        for (String pair : pairs) {
            // Splitting with a limit of 2 keeps any further "=" in the value: "page_number=0"
            // gives the name page_number and the value "0". The whole pair serves as the failure
            // message.
            String[] nameValue = pair.split("=", 2);
            assertEquals(pair, nameValue[1], request.param(nameValue[0]));
        }
    }
}
