/*
 * Robolectric tests that drive the sign-up, profile, dashboard, About and FAQ screens the way a
 * user would. A test launches an activity and taps its views, waits for the request sent to a stub
 * server, and checks that request's parameters. It then waits until the screen, the database or a
 * toast reflects the stubbed answer. Screens opened from a tap are launched with the intent the
 * previous activity started, so each test follows the real chain of activities. Tests rely on the
 * stub's default routes unless they route their own answer first.
 */
package com.zalbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.zalbedor.stub.ApiStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Sign-up (Login's link → MainWizard → Register → Profile), the profile, the dashboard's mobile
 * confirmation and monthly winners, and About (→ LearnApp) and FAQ from the drawer.
 */
public class AccountTest extends AppTestBase {

    /**
     * One %s slot fills check_confirm_mobile. Filled with "0", the dashboard shows the
     * mobile-confirmation banner; filled with "1", it hides it.
     */
    private static final String DASHBOARD = "{\"success\": \"success\", \"presenter_code\": \"SA1001\", \"count_ticket\": \"0\","
            + " \"count_message\": \"0\", \"race_hour\": \"20\", \"race_minutes\": \"30\", \"count_package_not_pay\": \"0\","
            + " \"total_charge\": \"25000\", \"check_confirm_mobile\": \"%s\", \"count_basket\": \"0\", \"check_planning\": \"0\"}";

    /**
     * A new DbHelper on the Robolectric application reads the same database the screens write.
     */
    private static DbHelper db() {
        return new DbHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the row view straight from the adapter without a convertView, so a row can be read
     * before the list has been laid out or scrolled.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** A device always has an ANDROID_ID, which Register sends; Robolectric's host has none. */
    private static void deviceId() {
        // The fixed ANDROID_ID is what the sign-up test expects back as device_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Register after step 1 was answered: the code row is showing. */
    private Register registerAtCodeStep() throws Exception {
        deviceId();
        final Register register = launch(Register.class);
        ((EditText) register.findViewById(R.id.txt_mobile)).setText("09123334455");
        register.findViewById(R.id.btn_code).performClick();
        // The code row becomes visible only once the step-1 answer has been handled.
        idleUntil(() -> register.findViewById(R.id.ln_code).getVisibility() == View.VISIBLE);
        return register;
    }

    @Test
    public void signUpFromLoginLinkThroughWizardStoresUserAndOpensProfile() throws Exception {
        Login login = launch(Login.class);
        login.findViewById(R.id.tv_register).performClick();
        MainWizard wizard = launch(MainWizard.class, nextStarted(login));
        Button next = wizard.findViewById(R.id.btn_next);
        // Six taps reach the last slide, where the button text changes and nothing has been
        // started yet; the seventh tap starts Register.
        for (int i = 0; i < 6; i++) {
            next.performClick();
        }
        assertEquals("ثبت نام", next.getText().toString());
        assertNull(nextStarted(wizard));
        next.performClick();

        deviceId();
        final Register register = launch(Register.class, nextStarted(wizard));
        ((Spinner) register.findViewById(R.id.sp_grade)).setSelection(10);
        idleUntil(() -> register.findViewById(R.id.ln_field).getVisibility() == View.VISIBLE);
        ((RadioGroup) register.findViewById(R.id.grp_feild)).check(R.id.field_2);
        ((EditText) register.findViewById(R.id.txt_mobile)).setText("09123334455");
        ((EditText) register.findViewById(R.id.txt_presenter_code)).setText("SA1001");
        register.findViewById(R.id.btn_code).performClick();
        ApiStub.Request step1 = awaitRequest("/ApiUser/pre_register");
        assertEquals("1009", step1.param("grade_id"));
        assertEquals("09123334455", step1.param("mobile"));
        assertEquals("SA1001", step1.param("presenter_code"));
        // No gender radio was checked, so this is the value Register sends by default.
        assertEquals("پسر", step1.param("gender"));
        assertEquals("تجربی", step1.param("field_id"));
        assertEquals("a1b2c3d4e5f60718", step1.param("device_id"));

        idleUntil(() -> register.findViewById(R.id.ln_code).getVisibility() == View.VISIBLE);
        ((EditText) register.findViewById(R.id.txt_code)).setText("1234");
        register.findViewById(R.id.btn_register).performClick();
        // preid carries the id from the stubbed pre_register answer into the final step.
        assertEquals("5521", awaitRequest("/ApiUser/reguserfinal").param("preid"));
        idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        Cursor user = db().query_user();
        assertEquals("09123334455", user.getString(1));
        // The stored password is the one from the server's answer, not anything typed on the
        // screen.
        assertEquals("583920", user.getString(2));

        Profile profile = launch(Profile.class, nextStarted(register));
        assertEquals("09123334455", text(profile, R.id.tv_username));
    }

    @Test
    public void wizardBackOnFirstSlideSkipsToRegister() {
        MainWizard wizard = launch(MainWizard.class);
        wizard.findViewById(R.id.btn_back).performClick();
        assertEquals(Register.class.getName(), nextStarted(wizard).getComponent().getClassName());
    }

    @Test
    public void registerNeedsElevenDigitMobileAndSendsNoFieldBelowGradeTen() throws Exception {
        deviceId();
        final Register register = launch(Register.class);
        ((Spinner) register.findViewById(R.id.sp_grade)).setSelection(3);
        ((RadioGroup) register.findViewById(R.id.grp_gender)).check(R.id.fmale);
        ((EditText) register.findViewById(R.id.txt_mobile)).setText("0912333");
        register.findViewById(R.id.btn_code).performClick();
        assertEquals("لطفا پایه تحصیلی و شماره موبایل 11 رقمی را وارد کنید",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The refusal happens before any request is made.
        assertTrue(stub.requests().isEmpty());

        ((EditText) register.findViewById(R.id.txt_mobile)).setText("09123334455");
        register.findViewById(R.id.btn_code).performClick();
        ApiStub.Request step1 = awaitRequest("/ApiUser/pre_register");
        assertEquals(View.GONE, register.findViewById(R.id.ln_field).getVisibility());
        // Grade position 3 becomes grade_id 1002. Below grade ten the field row stays hidden and
        // field_id is sent as "0".
        assertEquals("1002", step1.param("grade_id"));
        assertEquals("دختر", step1.param("gender"));
        assertEquals("0", step1.param("field_id"));
    }

    @Test
    public void refusedCodeOrKnownUsernameStoresNoUserAndOpensNothing() throws Exception {
        final Register register = registerAtCodeStep();
        ((EditText) register.findViewById(R.id.txt_code)).setText("9999");
        register.findViewById(R.id.btn_register).performClick();
        awaitRequest("/ApiUser/reguserfinal");
        idleUntil(() -> "کد وارد شده صحیح نیست".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, db().query_user_active().getCount());

        // A stored user with the same username makes the accepted code 1234 end in an error toast,
        // and the row count stays at one.
        db().insert_user("1005", "09123334455", "583920", "", "", "09123334455", "1009", "", "", "1");
        // Clearing the recorded requests makes awaitRequest wait for the new reguserfinal call
        // instead of matching the earlier one.
        stub.clearRequests();
        ((EditText) register.findViewById(R.id.txt_code)).setText("1234");
        register.findViewById(R.id.btn_register).performClick();
        awaitRequest("/ApiUser/reguserfinal");
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("مشکلی رخ داده است"));
        assertEquals(1, db().query_user_active().getCount());
        assertNull(nextStarted(register));
    }

    @Test
    public void registerLinksToLoginHelpSiteAndShowsMobileTooltip() throws Exception {
        Register register = launch(Register.class);
        register.findViewById(R.id.btn_login).performClick();
        assertEquals(Login.class.getName(), nextStarted(register).getComponent().getClassName());

        // An ACTION_UP touch on the mobile field is what shows the tooltip popup.
        register.findViewById(R.id.txt_mobile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());

        register.findViewById(R.id.btn_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_website).performClick();
        // The website link in the help dialog starts an intent whose data is the site address.
        assertEquals("https://academy.example", nextStarted(register).getDataString());
    }

    @Test
    public void drawerProfileShowsDetailsSavesThemAndChangesPassword() throws Exception {
        final Profile profile = launch(Profile.class, fromDrawer(R.id.nav_profile));
        idleUntil(() -> "دهم".equals(text(profile, R.id.tv_grade)));
        assertEquals("09121234567", text(profile, R.id.tv_mobile));

        ((EditText) profile.findViewById(R.id.txt_name)).setText("سارینا");
        profile.findViewById(R.id.btn_save).performClick();
        ApiStub.Request update = awaitRequest("/ApiProfile/ProfileUpdate");
        assertEquals("سارینا", update.param("name"));
        assertEquals("احمدی", update.param("family"));
        // Column 3 of the user row holds the name, updated after the stub accepts the save. The
        // unchanged family name is sent along with it.
        idleUntil(() -> "سارینا".equals(db().query_user().getString(3)));

        ((EditText) profile.findViewById(R.id.txt_new_password)).setText("654321");
        ((EditText) profile.findViewById(R.id.txt_new_password_repeat)).setText("654321");
        profile.findViewById(R.id.btn_change_password).performClick();
        ApiStub.Request change = awaitRequest("/ApiProfile/ChangePassword");
        assertEquals("654321", change.param("new_password"));
        // The current password comes from the stored user, not from a field on the screen.
        assertEquals("123456", change.param("password"));
        idleUntil(() -> "654321".equals(db().query_user().getString(2)));
    }

    private static ImageView drawerPhoto(MainActivity main) {
        // The avatar lives in header view 0 of the drawer's NavigationView.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_logo);
    }

    @Test
    public void drawerPhotoOpensProfileWhoseNewPhotoTheDrawerThenShows() throws Exception {
        MainActivity main = dashboard();
        assertNull(drawerPhoto(main).getDrawable());
        drawerPhoto(main).performClick();
        final Profile profile = launch(Profile.class, nextStarted(main));
        idleUntil(() -> "دهم".equals(text(profile, R.id.tv_grade)));

        QaTest.pickImage(profile, profile.findViewById(R.id.btn_change_avatar));
        ApiStub.Request sent = awaitRequest("/ApiProfile/UploadAvatar");
        assertEquals("sara_ahmadi", sent.param("username"));
        final File kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img/avatar_1001_2.jpg");
        // The uploaded photo is also kept in the cache directory under the name that the stubbed
        // answer gives.
        idleUntil(kept::exists);
        // The bytes sent as Base64 must equal the bytes of the kept file.
        assertArrayEquals(Base64.decode(sent.param("image_name"), Base64.DEFAULT), Files.readAllBytes(kept.toPath()));
        assertEquals("avatar_1001_2.jpg", db().query_user().getString(8));

        // A newly launched MainActivity loads the photo whose name column 8 now holds.
        assertNotNull(drawerPhoto(launch(MainActivity.class)).getDrawable());
    }

    @Test
    public void profileShowsRefusalAndKeepsMismatchedPasswordOffServer() throws Exception {
        signIn();
        stub.route("/ApiProfile/UserInfo", "{\"success\": \"false\", \"message\": \"کاربر پیدا نشد\"}");
        Profile profile = launch(Profile.class);
        awaitRequest("/ApiProfile/UserInfo");
        idleUntil(() -> "کاربر پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) profile.findViewById(R.id.txt_new_password)).setText("654321");
        ((EditText) profile.findViewById(R.id.txt_new_password_repeat)).setText("654312");
        profile.findViewById(R.id.btn_change_password).performClick();
        assertEquals("رمز عبور جدید و تکرار آن را یکسان وارد کنید", ShadowToast.getTextOfLatestToast());
        // The mismatch is caught locally, so no ChangePassword request is recorded.
        assertNull(stub.last("/ApiProfile/ChangePassword"));
    }

    @Test
    public void dashboardConfirmsMobileBySmsCodeAndHidesBanner() throws Exception {
        // The last column is "0", a mobile that is not yet confirmed; the test checks that column
        // 9 becomes "1".
        db().insert_user("1001", "sara_ahmadi", "123456", "سارا", "احمدی", "09121234567", "1009", "دختر", "avatar_1001.jpg", "0");
        stub.route("/ApiUser/dashboard", String.format(DASHBOARD, "0"));
        final MainActivity main = launch(MainActivity.class);
        idleUntil(() -> main.findViewById(R.id.ln_alert_confirm).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.btn_dialog_confirm).performClick();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("09121234567", ((EditText) confirm.findViewById(R.id.txt_mobile)).getText().toString());
        confirm.findViewById(R.id.btn_send_code).performClick();
        assertEquals("09121234567", awaitRequest("/ApiUser/send_code_sms").param("mobile"));
        idleUntil(() -> confirm.findViewById(R.id.ln_code_confirm).getVisibility() == View.VISIBLE);
        // The send button is disabled while the code row is showing.
        assertFalse(confirm.findViewById(R.id.btn_send_code).isEnabled());

        ((EditText) confirm.findViewById(R.id.txt_code)).setText("1234");
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertEquals("1234", awaitRequest("/ApiUser/ConfirmCode").param("codeconf"));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("1", db().query_user().getString(9));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button of the success dialog restarts the dashboard and finishes this one.
        idleUntil(() -> main.isFinishing());

        stub.route("/ApiUser/dashboard", String.format(DASHBOARD, "1"));
        final MainActivity again = launch(MainActivity.class, nextStarted(main));
        // Waiting for the charge text makes sure the new dashboard answer has been applied before
        // the banner's visibility is checked.
        idleUntil(() -> "25000".equals(text(again, R.id.tv_charge)));
        assertEquals(View.GONE, again.findViewById(R.id.ln_alert_confirm).getVisibility());
    }

    @Test
    public void dashboardWinnersSwitchToPostsAndShowWinnerInfo() throws Exception {
        signIn();
        stub.route("/ApiUser/user_winner_info", "{\"success\": \"true\", \"fullname\": \"علی حسینی\", \"total_score\": \"3100\","
                + " \"total_score_month\": \"64\", \"education_name\": \"دبیرستان فردوسی\", \"garde\": \"یازدهم\", \"test_win\": \"1\","
                + " \"count_test\": \"20\", \"pergas21\": \"4\", \"pergasleo\": \"2\", \"count_comment\": \"9\", \"mystery\": \"1\","
                + " \"avatar\": \"{base}/public/images/avatar/1004.jpg\"}");
        final MainActivity main = launch(MainActivity.class);
        final ListView list = main.findViewById(R.id.list_score_monthly);
        idleUntil(() -> list.getAdapter() != null);
        // The first rows come from the stub's default monthly scores; tv_btn_window switches the
        // same list to the window winners.
        assertEquals("محمد کریمی", row(list, 0, R.id.tv_name));
        assertEquals("980", row(list, 0, R.id.tv_score));

        main.findViewById(R.id.tv_btn_window).performClick();
        awaitRequest("/ApiUser/winner_window_monthly");
        idleUntil(() -> "علی حسینی".equals(row(list, 0, R.id.tv_name)));

        list.performItemClick(null, 0, 0);
        // Clicking a row requests that winner's info by user_id, and the dialog fills in once the
        // answer arrives.
        assertEquals("1004", awaitRequest("/ApiUser/user_winner_info").param("user_id"));
        final Dialog info = ShadowDialog.getLatestDialog();
        idleUntil(() -> "علی حسینی".equals(((TextView) info.findViewById(R.id.tv_title_dialog)).getText().toString()));
        assertEquals("3100", ((TextView) info.findViewById(R.id.tv_total_score)).getText().toString());
        assertEquals("یازدهم", ((TextView) info.findViewById(R.id.tv_garde)).getText().toString());
        // The loading box is hidden once the winner's info is shown.
        assertEquals(View.GONE, info.findViewById(R.id.lnl_box_load).getVisibility());
    }

    @Test
    public void winnerSentinelsShowErrorMessages() throws Exception {
        signIn();
        // A first entry with score "false" is the error marker, and success "false" means no
        // winner info was found.
        stub.route("/ApiUser/winner_window_monthly", "{\"response_winner_monthly\": [{\"score\": \"false\"}]}");
        stub.route("/ApiUser/user_winner_info", "{\"success\": \"false\"}");
        MainActivity main = launch(MainActivity.class);
        final ListView list = main.findViewById(R.id.list_score_monthly);
        idleUntil(() -> list.getAdapter() != null);
        main.findViewById(R.id.tv_btn_window).performClick();
        awaitRequest("/ApiUser/winner_window_monthly");
        idleUntil(() -> "خطایی رخ داده است!".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the list keeps its earlier rows.
        assertEquals("محمد کریمی", row(list, 0, R.id.tv_name));

        list.performItemClick(null, 0, 0);
        awaitRequest("/ApiUser/user_winner_info");
        idleUntil(() -> "هیچ موردی پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void drawerAboutLeadsToLearnAppVideos() throws Exception {
        About about = launch(About.class, fromDrawer(R.id.nav_aboutus));
        assertTrue(screenText(about).contains("درباره ما"));
        about.findViewById(R.id.btn_learn_app).performClick();
        LearnApp learn = launch(LearnApp.class, nextStarted(about));
        final ListView list = learn.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("sara_ahmadi", stub.last("/ApiAboutUs/videolearn").param("username"));
        assertEquals("آشنایی با برنامه", row(list, 0, R.id.tv_title));
        // Only the first video row shows a description block.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ln_description).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.ln_description).getVisibility());
    }

    @Test
    public void drawerFaqListsQuestionsAndAnswers() throws Exception {
        FAQ faq = launch(FAQ.class, fromDrawer(R.id.nav_faq));
        final ListView list = faq.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("sara_ahmadi", stub.last("/ApiAboutUs/AboutFaq").param("username"));
        assertEquals(2, list.getAdapter().getCount());
        // Each FAQ row puts the question in text1 and the answer in text2.
        assertEquals("چگونه بسته بخرم؟", row(list, 0, android.R.id.text1));
        assertEquals("از صفحه ورود گزینه بازیابی رمز را بزنید.", row(list, 1, android.R.id.text2));
    }

    @Test
    public void emptyVideoAndFaqListsSayNothingFound() throws Exception {
        signIn();
        // A "false" title marker and an empty array both lead to the same nothing-found toast.
        stub.route("/ApiAboutUs/videolearn", "{\"response_video\": [{\"title\": \"false\"}]}");
        stub.route("/ApiAboutUs/AboutFaq", "{\"response_faq\": []}");
        launch(LearnApp.class);
        awaitRequest("/ApiAboutUs/videolearn");
        idleUntil(() -> " موردی پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts keeps the second wait from matching the toast left by the first
        // screen.
        ShadowToast.reset();
        launch(FAQ.class);
        awaitRequest("/ApiAboutUs/AboutFaq");
        idleUntil(() -> " موردی پیدا نشد".equals(ShadowToast.getTextOfLatestToast()));
    }
}
