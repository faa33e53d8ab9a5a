/*
 * Drives the package screens end to end against the stubbed HTTP server: the shop, my packages, a
 * package's details with its buying paths, and the custom package builder. A typical test routes
 * stub answers, launches an activity, taps its views, and then checks both the requests the stub
 * recorded and the intents the screen started. Answers arrive asynchronously, so checks on their
 * outcome wait through awaitRequest, awaitRow or idleUntil instead of reading the views at once.
 * Started activities are not run by themselves: a test that follows a flow launches the next
 * screen with the intent it takes from nextStarted. Small helpers ahead of each section build the
 * shared fixtures: the one-package shop, details opened from it, and the builder tab with its
 * grades loaded.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Packages: the shop, my packages, a package's details and buying it, the custom package builder. */
public class PackagesTest extends AppTestBase {

    /** One package of the shop, at that price (price_package) and re-buy flag, with demo files. */
    private void shopHasPackage(String pricePackage, String reBuy, String charge) {
        // Routes the shop search to a single package with id 12. pricePackage decides free ("0")
        // versus paid. A reBuy of "0" makes details treat the package as already bought. charge is
        // the credit compared against the price. The fixture's test_full and planning of "0" are
        // the rows the tests expect hidden.
        stub.route("/ApiPackage/SearchPackage", json("{'response_add_package': [{'package_id': '12', 'title': 'بسته طلایی پایه دهم', "
                + "'grade': 'دهم', 'image_package': 'n', 'price': '<b>450,000</b> تومان', 'priod': '6 ماه', "
                + "'description': '<p>همه دروس</p>', 'check_buy_package': '0', 'check_re_buy_package': '" + reBuy + "', "
                + "'price_package': '" + pricePackage + "', 'lessons': 'ریاضی ۱', 'pdf_demo': '<a href=\\'demo.pdf\\'>نمونه</a>', "
                + "'video_demo': 'http://video.example/demo.mp4', 'test': '20', 'test_custom': '0', 'test_descript': '5', "
                + "'test_full': '0', 'textbook': '15', 'planning': '0'}], 'response_total_charge': [{'total_charge': '" + charge + "'}]}"));
    }

    /**
     * Checks both the target class and the gototab extra. A null gototab asserts that the extra is
     * absent, since getStringExtra returns null for a missing key.
     */
    private static void assertStarted(Class<?> screen, String gototab, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(gototab, intent.getStringExtra("gototab"));
    }

    /** The shop (Packages, first tab) with the package above; "buy" opens its details as the row does. */
    private PackageDetails detailsFromShop(String pricePackage, String reBuy, String charge) throws Exception {
        signIn();
        // Routing after signIn and before launch puts this package into the search the shop makes
        // when it starts.
        shopHasPackage(pricePackage, reBuy, charge);
        Packages packages = launch(Packages.class);
        awaitRow((ListView) tab(packages, PackageAddTab.class).getView().findViewById(R.id.list), 0)
                .findViewById(R.id.btn_buy).performClick();
        // The row's buy button only starts an intent. Details is launched from that same intent,
        // so its title, price and credit extras are exactly what the row passed.
        return launch(PackageDetails.class, nextStarted(packages));
    }

    // ---- 1. The shop, my packages, details ----

    @Test
    public void drawerOpensShopOfMyGradeAndBuyOpensDetails() throws Exception {
        Intent opened = fromDrawer(R.id.nav_package);
        assertEquals(Packages.class.getName(), opened.getComponent().getClassName());
        Packages packages = launch(Packages.class, opened);
        // Three tabs. Other tests find PackageListTab at position 1 and select PackageCustomTab at
        // position 2.
        assertEquals(3, ((TabLayout) packages.findViewById(R.id.tabs)).getTabCount());
        // With no filter chosen, the shop searches by the signed-in user's grade, 1009 in these
        // fixtures.
        assertEquals("1009", awaitRequest("/ApiPackage/SearchPackage").param("grade_id"));

        View row = awaitRow((ListView) tab(packages, PackageAddTab.class).getView().findViewById(R.id.list), 0);
        assertEquals("بسته طلایی پایه دهم", text(row.findViewById(R.id.tv_title)));
        assertEquals("کد: 12", text(row.findViewById(R.id.tv_code)));
        // The price HTML loses its tags for display: "<b>450,000</b> تومان" shows as "450,000
        // تومان".
        assertEquals("450,000 تومان", text(row.findViewById(R.id.tv_price)));
        assertEquals(View.GONE, row.findViewById(R.id.ln_planning).getVisibility());
        row.findViewById(R.id.btn_buy).performClick();
        Intent details = nextStarted(packages);
        assertEquals(PackageDetails.class.getName(), details.getComponent().getClassName());
        // Each extra is built from the row's data. The title is the package title, the separator
        // and the id 12. real_price is price_package (450000), not the formatted price.
        // user_charge is the stub's total_charge.
        assertEquals("بسته طلایی پایه دهم کد 12", details.getStringExtra("title_package"));
        assertEquals("450000", details.getStringExtra("real_price"));
        assertEquals("25000", details.getStringExtra("user_charge"));
    }

    @Test
    public void shopSearchesByCodeAndByGradeThenCategory() throws Exception {
        signIn();
        Packages packages = launch(Packages.class);
        View shop = tab(packages, PackageAddTab.class).getView();
        awaitRequest("/ApiPackage/SearchPackage");

        shop.findViewById(R.id.btn_search_id).performClick();
        // Taken right after the tap, so the latest dialog is the code search the button opened.
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.txt_code)).setText(" 14 ");
        code.findViewById(R.id.btn_search).performClick();
        // The last SearchPackage is still the opening search until the code search lands, hence
        // the wait. " 14 " arrives as "14", so the typed code is trimmed.
        idleUntil(() -> "14".equals(stub.last("/ApiPackage/SearchPackage").param("package_id")));
        // A code search sends no grade.
        assertNull(stub.last("/ApiPackage/SearchPackage").param("grade_id"));

        shop.findViewById(R.id.btn_search_advance).performClick();
        final Dialog filter = ShadowDialog.getLatestDialog();
        final Spinner grade = filter.findViewById(R.id.sp_grade);
        // The grade spinner gets its adapter only after GradeList answers.
        awaitRequest("/ApiPackage/GradeList");
        idleUntil(() -> grade.getAdapter() != null);
        // Selecting position 2 triggers the category request for that grade, 1010 in the stub's
        // list.
        grade.setSelection(2);
        assertEquals("1010", awaitRequest("/ApiPackage/CatList").param("grade_id"));
        final Spinner category = filter.findViewById(R.id.sp_cat);
        idleUntil(() -> category.getAdapter() != null);
        category.setSelection(1);
        filter.findViewById(R.id.btn_filter).performClick();
        // The filter search carries both the category and the grade, and closes the dialog once it
        // is sent.
        idleUntil(() -> "3".equals(stub.last("/ApiPackage/SearchPackage").param("category")));
        assertEquals("1010", stub.last("/ApiPackage/SearchPackage").param("grade_id"));
        assertFalse(filter.isShowing());
    }

    @Test
    public void filterTappedBeforeGradeListArrivesKeepsFilterOpen() throws Exception {
        signIn();
        Packages packages = launch(Packages.class);
        View shop = tab(packages, PackageAddTab.class).getView();
        awaitRequest("/ApiPackage/SearchPackage");
        // Clearing the requests lets the null check below see only requests made from here on.
        stub.clearRequests();
        // hold keeps GradeList unanswered, so the filter button is tapped while the grade spinner
        // is still empty. release at the end lets the held request finish instead of hanging past
        // the test.
        stub.hold();
        shop.findViewById(R.id.btn_search_advance).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        awaitRequest("/ApiPackage/GradeList");
        filter.findViewById(R.id.btn_filter).performClick();
        // With no grade list, the tap neither searches nor closes the dialog.
        assertTrue(filter.isShowing());
        assertNull(stub.last("/ApiPackage/SearchPackage"));
        stub.release();
    }

    @Test
    public void myPackagesShowStatusAndDatesAndRowShowsDescription() throws Exception {
        MainActivity main = dashboard();
        main.findViewById(R.id.ln_my_package).performClick();
        Intent opened = nextStarted(main);
        // The dashboard's box asks for "tab2", which the screen turns into the selected tab at
        // position 1.
        assertStarted(Packages.class, "tab2", opened);
        Packages packages = launch(Packages.class, opened);
        assertEquals(1, ((TabLayout) packages.findViewById(R.id.tabs)).getSelectedTabPosition());

        ListView list = tab(packages, PackageListTab.class).getView().findViewById(R.id.list);
        View row = awaitRow(list, 0);
        // viewText gathers all texts of the row, so the checks look for substrings. Each assert
        // passes the whole text as its message, so a failure shows what was there.
        String shown = viewText(row);
        assertTrue(shown, shown.contains("بسته طلایی پایه دهم"));
        assertTrue(shown, shown.contains("فعال"));
        assertTrue(shown, shown.contains("1402/12/01"));
        assertTrue(shown, shown.contains("1403/06/01"));
        // Tapping a row opens a dialog with that package's description.
        list.performItemClick(row, 0, 0);
        assertTrue(viewText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("آزمون ها و محتوای همه دروس پایه دهم"));
    }

    @Test
    public void detailsShowPackageDemosAndComments() throws Exception {
        // Price 450000, re-buy "1" and credit 25000 make a paid package, not yet bought, that the
        // credit cannot cover.
        PackageDetails details = detailsFromShop("450000", "1", "25000");
        assertEquals("بسته طلایی پایه دهم کد 12", text(details.findViewById(R.id.tv_di_title_package)));
        assertEquals("دوره : 6 ماه", text(details.findViewById(R.id.tv_di_priod)));
        assertEquals("20", text(details.findViewById(R.id.tv_test)));
        // test_full is "0", so its row is hidden, while test "20" is shown.
        assertEquals(View.GONE, details.findViewById(R.id.ln_test_full).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.ln_pdf_demo).getVisibility());
        // The help line shows the anchor text of pdf_demo, not its markup.
        assertEquals("نمونه", text(details.findViewById(R.id.message_file_help)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.ln_video_demo).getVisibility());

        // The comments dialog opens from the options menu and loads the comments of package 12
        // itself.
        shadowOf(details).clickMenuItem(R.id.btn_add_comment);
        final Dialog comments = ShadowDialog.getLatestDialog();
        assertEquals("12", awaitRequest("/ApiPackage/load_comment").param("package_id"));
        ListView list = comments.findViewById(R.id.list_cm);
        assertEquals("بسته خیلی خوبی است.", text(awaitRow(list, 0).findViewById(R.id.message_body)));
        assertEquals("از همراهی شما سپاسگزاریم", text(awaitRow(list, 0).findViewById(R.id.message_body_admin)));
        ((EditText) comments.findViewById(R.id.txt_comment)).setText("عالی بود");
        comments.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("عالی بود", awaitRequest("/ApiPackage/add_comment").param("comment"));
        // The answer to a sent comment comes as an AndroidX AlertDialog, a different type from the
        // comments dialog. Waiting on the type tells when the send has been answered.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("نظر شما ثبت شد و پس از تایید نمایش داده می شود",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    // ---- Buying: free, from credit, through the gateway ----

    @Test
    public void buyingThroughGatewayGoesByBasketToBankAddress() throws Exception {
        // Credit 25000 is below the price 450000, so the box for paying from credit stays hidden.
        PackageDetails details = detailsFromShop("450000", "1", "25000");
        assertEquals(View.GONE, details.findViewById(R.id.ln_charge).getVisibility());
        details.findViewById(R.id.btn_di_pay).performClick();
        assertEquals("12", awaitRequest("/ApiPackage/Buy_Package").param("package_id"));
        // The dialog from the Buy_Package answer can only be tapped once its positive button
        // exists, so both are awaited.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent basket = nextStarted(details);
        // The gateway path runs through the basket: the positive button opens Payment on tab1.
        assertStarted(Payment.class, "tab1", basket);

        Payment payment = launch(Payment.class, basket);
        awaitRequest("/ApiPay/ListBasket");
        // Pay is usable only after the basket is listed, so both the button state and the adapter
        // are awaited before the tap.
        idleUntil(() -> payment.findViewById(R.id.btn_pay).isEnabled() && ((ListView) payment.findViewById(R.id.list_basket)).getAdapter() != null);
        payment.findViewById(R.id.btn_pay).performClick();
        awaitRequest("/ApiPay/Pay_Order");
        idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
        Intent bank = nextStarted(payment);
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        // The bank page is opened as a VIEW intent on the address from the Pay_Order answer, order
        // 501 under the stub's base URL.
        assertEquals(stub.baseUrl() + "/pay/order/501", bank.getDataString());
    }

    @Test
    public void freePackageIsTakenAndMyPackagesOpen() throws Exception {
        // Routed before detailsFromShop so the "free" answer is in place when pay is tapped.
        // type_pay "free" skips the basket and the gateway.
        stub.route("/ApiPackage/Buy_Package", json("{'success': 'true', 'type_pay': 'free', 'message': 'بسته رایگان برای شما فعال شد'}"));
        PackageDetails details = detailsFromShop("0", "1", "25000");
        // A price_package of "0" relabels the pay button.
        assertEquals("تهیه بسته", text(details.findViewById(R.id.btn_di_pay)));
        assertEquals(View.GONE, details.findViewById(R.id.ln_charge).getVisibility());
        details.findViewById(R.id.btn_di_pay).performClick();
        awaitRequest("/ApiPackage/Buy_Package");
        idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        // A free package ends on my packages (tab2), with the server's message as a toast.
        assertStarted(Packages.class, "tab2", nextStarted(details));
        assertEquals("بسته رایگان برای شما فعال شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditBuysWhenItCoversPriceAndRefusalStartsNothing() throws Exception {
        // Credit 500000 covers the price 450000, so the credit box shows and PayByCharge buys
        // directly.
        PackageDetails details = detailsFromShop("450000", "1", "500000");
        assertEquals(View.VISIBLE, details.findViewById(R.id.ln_charge).getVisibility());
        details.findViewById(R.id.btn_buy_charge).performClick();
        assertEquals("12", awaitRequest("/ApiPackage/PayByCharge").param("package_id"));
        idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        assertStarted(Packages.class, "tab2", nextStarted(details));

        // With Buy_Package rerouted to a refusal, the tap toasts the server's message and starts
        // no screen.
        stub.route("/ApiPackage/Buy_Package", json("{'success': 'false', 'message': 'این بسته قابل خرید نیست'}"));
        details.findViewById(R.id.btn_di_pay).performClick();
        idleUntil(() -> "این بسته قابل خرید نیست".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(details));
    }

    @Test
    public void buyingWhileServerIsUnreachableClosesProgressAndSaysSo() throws Exception {
        PackageDetails details = detailsFromShop("450000", "1", "25000");
        // With the stub stopped, the request fails.
        stub.stop();
        details.findViewById(R.id.btn_di_pay).performClick();
        // Taken right after the tap, the latest dialog is the progress dialog the click opened. It
        // has to be dismissed on failure, not left spinning.
        final Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals("خطایی رخ داده است!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(details));
    }

    @Test
    public void packageBoughtBeforeHidesBuyButtons() throws Exception {
        // Re-buy "0" marks the package as bought before. Even with enough credit, both buy buttons
        // are gone and the title becomes the notice.
        PackageDetails details = detailsFromShop("450000", "0", "500000");
        assertEquals("این بسته از قبل خریداری شده است", text(details.findViewById(R.id.tv_di_title_package)));
        assertEquals(View.GONE, details.findViewById(R.id.btn_di_pay).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_buy_charge).getVisibility());
    }

    @Test
    public void backFromPackagesGoesHome() {
        signIn();
        Packages packages = launch(Packages.class);
        // Back does more than finish: it starts MainActivity with CLEAR_TOP and finishes Packages.
        packages.onBackPressed();
        Intent home = nextStarted(packages);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(packages.isFinishing());
    }

    // ---- The custom package builder (third tab) ----

    private PackageCustomTab customTab() throws Exception {
        signIn();
        Packages packages = launch(Packages.class);
        ((TabLayout) packages.findViewById(R.id.tabs)).getTabAt(2).select();
        // Selecting the third tab is what makes it load the grades.
        awaitRequest("/ApiPackage/load_grades");
        final PackageCustomTab custom = tab(packages, PackageCustomTab.class);
        // The grade dialog is built from tempMainList_grade, so opening it before this list fills
        // would offer no grades.
        idleUntil(() -> !custom.tempMainList_grade.isEmpty());
        return custom;
    }

    /** Taps the grade box and ticks the named grades in the dialog it opens. */
    private static AlertDialog chooseGrades(PackageCustomTab custom, String... names) throws Exception {
        AlertDialog dialog = openGradeDialog(custom);
        for (CheckBox box : checkBoxes(dialog)) {
            // A box is clicked only when its state differs from whether its label is named, so
            // afterwards exactly the named grades are ticked. For example, with "یازدهم" already
            // ticked and only "دهم" named, both boxes get clicked.
            if (Arrays.asList(names).contains(box.getText().toString()) != box.isChecked()) {
                box.performClick();
            }
        }
        // Returned unconfirmed; callers press its positive or negative button themselves.
        return dialog;
    }

    /** Taps the grade box; the MultiSelectDialog it shows. */
    private static AlertDialog openGradeDialog(final PackageCustomTab custom) throws Exception {
        custom.getView().findViewById(R.id.tv_grade).performClick();
        // The dialog belongs to a fragment tagged "multiSelectDialog", and its Dialog exists only
        // after the fragment is shown, so both are awaited.
        idleUntil(() -> custom.getFragmentManager().findFragmentByTag("multiSelectDialog") != null
                && ((MultiSelectDialog) custom.getFragmentManager().findFragmentByTag("multiSelectDialog")).getDialog() != null);
        return (AlertDialog) ((MultiSelectDialog) custom.getFragmentManager().findFragmentByTag("multiSelectDialog")).getDialog();
    }

    private static List<CheckBox> checkBoxes(Dialog dialog) {
        List<CheckBox> boxes = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), boxes);
        return boxes;
    }

    private static void collect(View view, List<CheckBox> boxes) {
        // A depth-first walk in child order, so boxes are listed in the order the dialog holds
        // them. reopenedGradeDialogShowsGradesChosenBefore relies on that order by index.
        if (view instanceof CheckBox) {
            boxes.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), boxes);
            }
        }
    }

    @Test
    public void customPackageBuiltFromGradesLessonAndMonthsIsPaidAtGateway() throws Exception {
        PackageCustomTab custom = customTab();
        View tab = custom.getView();
        // Confirming two grades sends them comma-joined to load_lessons and relabels the grade box
        // with the count.
        chooseGrades(custom, "دهم", "یازدهم").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("1009,1010", awaitRequest("/ApiPackage/load_lessons").param("grade_id"));
        assertEquals("انتخاب پایه (2 مورد انتخاب شد) ", text(tab.findViewById(R.id.tv_grade)));
        final Spinner lesson = tab.findViewById(R.id.sp_lesson);
        // The spinner holds two items; position 1 is the lesson sent below as lesson_id 6.
        idleUntil(() -> lesson.getAdapter().getCount() == 2);
        lesson.setSelection(1);
        ((SeekBar) tab.findViewById(R.id.seek_priod)).setProgress(3);
        ((SeekBar) tab.findViewById(R.id.seek_debugging)).setProgress(2);
        // Months at 3 and requests at 2 steps (10 requests) give (2000 + 2*100 - 10*5) * 10 = 2150
        // * 10 = 21500, by the same rule the next test spells out.
        assertEquals("21500 تومان ", text(tab.findViewById(R.id.tv_price)));

        // The order dialog repeats the choices: grade names joined by ", ", the lesson title and
        // the request count.
        tab.findViewById(R.id.btn_create).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        assertEquals("دهم, یازدهم", text(order.findViewById(R.id.tv_grade)));
        assertEquals("فیزیک ۱", text(order.findViewById(R.id.tv_lesson)));
        assertEquals("10 درخواست ", text(order.findViewById(R.id.tv_debugging)));
        order.findViewById(R.id.btn_pay).performClick();
        // Fields in order: priod, debugging, grade_id, lesson_id, price, discount_code. The empty
        // last field means discount_code was sent empty; an absent parameter would print as
        // "null".
        assertEquals("3|10|1009,1010|6|21500|", params(awaitRequest("/ApiPackage/pay_custom_package"),
                "priod", "debugging", "grade_id", "lesson_id", "price", "discount_code"));
        // The gateway is started from the tab's activity, so that is where the intent is looked
        // for.
        idleUntil(() -> shadowOf(custom.getActivity()).peekNextStartedActivity() != null);
        Intent bank = nextStarted(custom.getActivity());
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertEquals(stub.baseUrl() + "/pay/custom/881", bank.getDataString());
    }

    /** Several parameters of one request, joined with |. */
    private static String params(ApiStub.Request request, String... names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            // The separator goes in only once something has been appended. A null value appends
            // the text "null".
            joined.append(joined.length() > 0 ? "|" : "").append(request.param(name));
        }
        return joined.toString();
    }

    @Test
    public void customPriceFollowsMonthsAndRequestsAtServersRates() throws Exception {
        View tab = customTab().getView();
        SeekBar months = tab.findViewById(R.id.seek_priod);
        SeekBar requests = tab.findViewById(R.id.seek_debugging);
        // Ten steps of five requests make the maximum of 50.
        assertEquals("max_debugging 50 in steps of 5", 10, requests.getMax());
        // Progress 0 is not kept: both bars come back at 1, the least being one month and five
        // requests.
        requests.setProgress(0);
        months.setProgress(0);
        assertEquals(1, requests.getProgress());
        assertEquals(1, months.getProgress());
        assertEquals("5 درخواست ", text(tab.findViewById(R.id.tv_debugging)));
        assertEquals("1 ماهه ", text(tab.findViewById(R.id.tv_priod)));
        // The month count is the progress, and the price adds 100 for each month beyond the first.
        months.setProgress(2);
        assertEquals("(2000 + 1*100 - 5*5) * 5", "10375 تومان ", text(tab.findViewById(R.id.tv_price)));
        // Both bars at their maxima: 12 months and 50 requests.
        months.setProgress(12);
        requests.setProgress(10);
        assertEquals("(2000 + 11*100 - 50*5) * 50", "142500 تومان ", text(tab.findViewById(R.id.tv_price)));
    }

    @Test
    public void discountCodeChangesPriceOrIsRefused() throws Exception {
        PackageCustomTab custom = customTab();
        View tab = custom.getView();
        chooseGrades(custom, "دهم").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Spinner lesson = tab.findViewById(R.id.sp_lesson);
        idleUntil(() -> lesson.getAdapter().getCount() == 2);
        ((SeekBar) tab.findViewById(R.id.seek_debugging)).setProgress(1);
        // The month bar stays at its default of one month and requests are at 5: (2000 + 0*100 -
        // 5*5) * 5 = 9875.
        tab.findViewById(R.id.btn_create).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        assertEquals("9875 تومان ", text(order.findViewById(R.id.tv_price)));

        ((EditText) order.findViewById(R.id.txt_discount_code)).setText("OFF20");
        order.findViewById(R.id.btn_discount).performClick();
        // The undiscounted price goes to set_discount with the code.
        assertEquals("9875", awaitRequest("/ApiPackage/set_discount").param("price"));
        // The shown price becomes the old and new price from the server's answer, not a value
        // worked out from 9875.
        idleUntil(() -> text(order.findViewById(R.id.tv_price)).equals("50,000 40,000 تومان"));

        ((EditText) order.findViewById(R.id.txt_discount_code)).setText("WRONG");
        order.findViewById(R.id.btn_discount).performClick();
        // An unknown code is refused with a toast.
        idleUntil(() -> "کد تخفیف معتبر نیست".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createWithoutGradeIsRefused() throws Exception {
        View tab = customTab().getView();
        // With no grade chosen, create is refused on the device: a toast and no lesson request.
        tab.findViewById(R.id.btn_create).performClick();
        assertEquals("لطفا پایه و درس را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertNull(stub.last("/ApiPackage/load_lessons"));
    }

    @Test
    public void reopenedGradeDialogShowsGradesChosenBefore() throws Exception {
        PackageCustomTab custom = customTab();
        // Only the second grade is chosen and confirmed. Reopening must show the same choice, so
        // box 0 is clear and box 1 ticked.
        chooseGrades(custom, "یازدهم").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRequest("/ApiPackage/load_lessons");
        List<CheckBox> boxes = checkBoxes(openGradeDialog(custom));
        assertFalse(boxes.get(0).isChecked());
        assertTrue(boxes.get(1).isChecked());
    }

    @Test
    public void lessonListIsInAppFont() throws Exception {
        PackageCustomTab custom = customTab();
        chooseGrades(custom, "دهم").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Spinner lesson = custom.getView().findViewById(R.id.sp_lesson);
        idleUntil(() -> lesson.getAdapter().getCount() == 2);
        // getView builds the spinner's item directly, so its typeface can be read without opening
        // the dropdown.
        View item = lesson.getAdapter().getView(0, null, lesson);
        assertNotNull(((TextView) item.findViewById(R.id.tv_title_item)).getTypeface());
    }

    // ---- MultiSelectDialog ----

    @Test
    public void multiSelectDialogNegativeButtonCancels() throws Exception {
        PackageCustomTab custom = customTab();
        // The boxes are ticked, but the negative button drops them: a toast and no lesson request.
        chooseGrades(custom, "دهم").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> "لغو شد".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(stub.last("/ApiPackage/load_lessons"));
    }
}
