/*
 * Builds every server endpoint address the program uses by joining one base address with fixed
 * path strings, and adds an MD5 hex helper. The base address comes from the zalbedor.website
 * system property, or a built-in fallback when that property is absent. Each URL field is computed
 * once, when an ApiUrl is constructed, in declaration order. That is why Website_name must stay
 * declared above every field that reads it. Callers make an instance and read the public field
 * they need; md5 reads no field, so any instance can run it.
 */
package com.zalbedor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Each construction reads the system property again, so instances made before and after a
 * System.setProperty call can hold different base addresses. All fields are public and non-final,
 * so any holder of an instance can reassign them.
 */
public class ApiUrl {
    public String Website_name = System.getProperty("zalbedor.website", "https://school.example");

    /**
     * Holds 5000 for every new instance; like the other fields it can be reassigned per instance
     * by any caller.
     */
    public int timer_update = 5000;

    /**
     * Sits above the dashboard group but joins the base with the ApiProfile controller, the same
     * controller as the profile fields further down.
     */
    public String url_time_visite = Website_name + "/ApiProfile/checkonline";

    // page dashboard
    public String url_dashboard = Website_name + "/ApiUser/dashboard";
    /**
     * The dashboard addresses all use the ApiUser controller except
     * url_dashboard_load_suggest_test, which goes to ApiTest/load_test_suggest.
     */
    public String url_dashboard_winner_window_monthly = Website_name + "/ApiUser/winner_window_monthly";
    public String url_dashboard_winner_monthly = Website_name + "/ApiUser/winner_monthly";
    public String url_dashboard_winner_info = Website_name + "/ApiUser/user_winner_info";
    public String url_notification = Website_name + "/ApiUser/Notification";
    public String url_dashboard_set_token = Website_name + "/ApiUser/settoken_firebase";
    public String url_dashboard_load_suggest_test = Website_name + "/ApiTest/load_test_suggest";

    // page UserScore
    public String url_user_score_list = Website_name + "/ApiScore/UserScore";
    /**
     * Every score address goes through the ApiScore controller. Path text is copied into the
     * request address exactly as written, so changing a spelling or letter case here changes the
     * address requested.
     */
    public String url_user_score_convert = Website_name + "/ApiScore/ScoreToCharge";
    public String url_user_score_get_discount = Website_name + "/ApiScore/GetDiscount";
    public String url_user_score_list_discount = Website_name + "/ApiScore/ListDsicount";
    public String url_user_score_help = Website_name + "/ApiScore/HelpScore";

    // page About us
    public String url_learn_app = Website_name + "/ApiAboutUs/videolearn";

    // page Profile
    public String url_profile_load_info = Website_name + "/ApiProfile/UserInfo";
    /**
     * Profile reads and writes all use ApiProfile.
     */
    public String url_profile_update = Website_name + "/ApiProfile/ProfileUpdate";
    public String url_profile_change_password = Website_name + "/ApiProfile/ChangePassword";
    public String url_profile_change_avatar = Website_name + "/ApiProfile/UploadAvatar";
    /**
     * This field and the next use a user_ prefix instead of url_, so a search for url_ fields
     * misses them.
     */
    public String user_profile_update_username = Website_name + "/ApiProfile/UpdateUsername";
    public String user_profile_load_username = Website_name + "/ApiProfile/LoadUsername";

    // page Confirm
    public String url_confirm_code_mobile = Website_name + "/ApiUser/send_code_sms";
    /**
     * Confirmation addresses use ApiUser, the same controller as dashboard, login and
     * registration. Renaming that controller means editing all of those groups.
     */
    public String url_confirm_mobile = Website_name + "/ApiUser/ConfirmCode";

    // page Login
    public String url_login = Website_name + "/ApiUser/Login";
    /**
     * Mobile registration, code resend and password reset are separate paths. Nothing in this
     * class links them or sets the order in which callers use them.
     */
    public String url_login_reg_mobile = Website_name + "/ApiUser/save_mobile";
    public String url_login_confirm_mobile = Website_name + "/ApiUser/confirm_mobile";
    public String url_login_retry_send_code = Website_name + "/ApiUser/retry_send_code_login";
    public String url_reset_password = Website_name + "/ApiUser/reset_password";
    public String url_confirm_code_reset_password = Website_name + "/ApiUser/reset_password_confrim_code";
    public String url_change_password = Website_name + "/ApiUser/change_password";
    /**
     * Also carries the user_ prefix although it sits in the login group.
     */
    public String user_check_version = Website_name + "/ApiUser/CheckVersion";

    // page Register1
    public String url_register_account = Website_name + "/ApiUser/new_register";

    // page Register2
    public String url_register_load_grade = Website_name + "/ApiUser/load_grade";
    /**
     * The step_1 and step_2 field names number pre_register and reguserfinal. This class only
     * stores the two addresses and enforces no order between them.
     */
    public String url_register_load_package = Website_name + "/ApiUser/load_package";
    public String url_register_check_discount = Website_name + "/ApiUser/check_discount";
    public String url_register_load_lesson_package = Website_name + "/ApiUser/load_lesson_package";
    public String url_register_pre_step_1 = Website_name + "/ApiUser/pre_register";
    public String url_register_pre_step_2 = Website_name + "/ApiUser/reguserfinal";
    public String url_register_retry_send_code = Website_name + "/ApiUser/retry_send_code";
    public String url_register_by_pay = Website_name + "/ApiUser/reguserpay";

    // page Faq
    public String url_faq = Website_name + "/ApiAboutUs/AboutFaq";

    // page TestList
    public String url_test = Website_name + "/ApiTest/TestList";
    /**
     * The TestList page uses the ApiTest controller for list, details and winner addresses.
     */
    public String url_test_details = Website_name + "/ApiTest/TestDetails";
    public String url_test_winner = Website_name + "/ApiTest/TestWinner";

    // page CreateTest
    public String url_test_load_data = Website_name + "/ApiTest/load_test_data";
    /**
     * The three create pages share method paths across three controllers: load_test_data,
     * Load_TestType and Load_Field exist under ApiTest, ApiTestDesc and ApiTestFull. Only the
     * first two controllers also get Load_Lesson and Load_Subject fields.
     */
    public String url_test_load_lesson = Website_name + "/ApiTest/Load_Lesson";
    public String url_test_load_subject = Website_name + "/ApiTest/Load_Subject";
    public String url_test_load_test_type = Website_name + "/ApiTest/Load_TestType";
    public String url_test_load_field = Website_name + "/ApiTest/Load_Field";

    // page Testdesc
    public String url_test_desc_list = Website_name + "/ApiTestDesc/TestList";
    public String url_test_desc_details = Website_name + "/ApiTestDesc/TestDetails";

    // page CreateTestDesc
    public String url_test_desc_load_data = Website_name + "/ApiTestDesc/load_test_data";
    /**
     * Mirrors the CreateTest fields one for one, with the controller segment switched to
     * ApiTestDesc.
     */
    public String url_test_desc_load_lesson = Website_name + "/ApiTestDesc/Load_Lesson";
    public String url_test_desc_load_subject = Website_name + "/ApiTestDesc/Load_Subject";
    public String url_test_desc_load_test_type = Website_name + "/ApiTestDesc/Load_TestType";
    public String url_test_desc_load_field = Website_name + "/ApiTestDesc/Load_Field";

    // page FullTestList
    public String url_test_full_list = Website_name + "/ApiTestFull/TestList";
    public String url_test_full_details = Website_name + "/ApiTestFull/TestDetails";

    // page CreateFullTest
    public String url_test_full_load_data = Website_name + "/ApiTestFull/load_test_data";
    /**
     * The full-test group has no lesson or subject address, unlike the two create groups above.
     */
    public String url_test_full_load_test_type = Website_name + "/ApiTestFull/Load_TestType";
    public String url_test_full_load_field = Website_name + "/ApiTestFull/Load_Field";

    // page TestOrder
    public String url_test_order_list = Website_name + "/ApiTestOrder/Listed";
    /**
     * Each custom-order lookup (package, grade, lesson, season, subject, field, question count)
     * has its own ApiTestOrder path, ending with Create_test.
     */
    public String url_test_order_load_package = Website_name + "/ApiTestOrder/Load_package";
    public String url_test_order_load_grade = Website_name + "/ApiTestOrder/Load_grade";
    public String url_test_order_load_lesson = Website_name + "/ApiTestOrder/Load_lesson";
    public String url_test_order_load_season = Website_name + "/ApiTestOrder/Load_season";
    public String url_test_order_load_subject = Website_name + "/ApiTestOrder/Load_subject";
    public String url_test_order_load_field = Website_name + "/ApiTestOrder/Load_field";
    public String url_test_order_load_countq = Website_name + "/ApiTestOrder/Count_Q";
    public String url_test_order_create = Website_name + "/ApiTestOrder/Create_test";

    // page Exam
    public String url_exam_upload_answer = Website_name + "/ApiMyExam/UploadAnswer";
    /**
     * Exam taking comes in paired families that differ only in controller: ApiDoExam against
     * ApiDoExamWeb here. ApiDoExamOrder and ApiDoExamOrderWeb, ApiDoExamFull and ApiDoExamFullWeb,
     * and ApiDoExamDesc and ApiDoExamDescWeb follow the same pattern. Each family exposes DoExam
     * and Save.
     */
    public String url_exam_doexam = Website_name + "/ApiDoExam/DoExam";
    public String url_exam_doexam_web = Website_name + "/ApiDoExamWeb/DoExam";
    public String url_exam_doexam_save_web = Website_name + "/ApiDoExamWeb/Save";
    public String url_exam_doexam_save = Website_name + "/ApiDoExam/Save";
    public String url_exam_myexam = Website_name + "/ApiMyExam/MyExam";
    public String url_exam_myexam_details = Website_name + "/ApiMyExam/MyExamAll";
    public String url_exam_result = Website_name + "/ApiMyExam/ResultExam";
    public String url_exam_send_comment = Website_name + "/ApiMyExam/SendComment";
    public String url_exam_answer = Website_name + "/ApiExam/AnswerExamQ";

    /**
     * The custom-order exam pair uses the ApiDoExamOrder controllers, following the same
     * DoExam/Save pattern as the plain exam addresses.
     */
    public String url_exam_custom_doexam = Website_name + "/ApiDoExamOrder/DoExam";
    public String url_exam_custom_doexam_save = Website_name + "/ApiDoExamOrder/Save";
    public String url_exam_custom_doexam_web = Website_name + "/ApiDoExamOrderWeb/DoExam";
    public String url_exam_custom_doexam_save_web = Website_name + "/ApiDoExamOrderWeb/Save";

    public String url_exam_full_doexam_web = Website_name + "/ApiDoExamFullWeb/DoExam";
    public String url_exam_full_doexam_save_web = Website_name + "/ApiDoExamFullWeb/Save";
    public String url_exam_full_doexam = Website_name + "/ApiDoExamFull/DoExam";
    public String url_exam_full_doexam_save = Website_name + "/ApiDoExamFull/Save";
    /**
     * Full-exam lists and results are served by ApiMyExam, while the answer address below goes to
     * ApiExamFull.
     */
    public String url_exam_full_list = Website_name + "/ApiMyExam/MyExamFull";
    public String url_exam_full_list_details = Website_name + "/ApiMyExam/MyExamFullAll";

    public String url_exam_full_result = Website_name + "/ApiMyExam/ResultExamFull";
    public String url_exam_full_answer = Website_name + "/ApiExamFull/AnswerExam";
    public String url_exam_desc_doexam_web = Website_name + "/ApiDoExamDescWeb/DoExam";
    public String url_exam_doexam_desc_save_web = Website_name + "/ApiDoExamDescWeb/Save";
    /**
     * The descriptive web family uploads through UploadAnswerExam. The non-web family uses
     * ApiDoExamDesc/UploadAnswer, and ApiMyExam has its own UploadAnswer.
     */
    public String url_exam_doexam_desc_upload_image_web = Website_name + "/ApiDoExamDescWeb/UploadAnswerExam";
    public String url_exam_desc_doexam = Website_name + "/ApiDoExamDesc/DoExam";
    public String url_exam_desc_doexam_save = Website_name + "/ApiDoExamDesc/Save";
    public String url_exam_desc_result = Website_name + "/ApiDoExamDesc/ResultExam";
    public String url_exam_desc_list = Website_name + "/ApiDoExamDesc/MyExam";
    public String url_exam_desc_upload_answer = Website_name + "/ApiDoExamDesc/UploadAnswer";
    public String url_exam_desc_answer = Website_name + "/ApiDoExamDesc/AnswerExam";
    /**
     * Sits among the descriptive fields but points at the plain ApiDoExam controller.
     */
    public String url_exam_finish = Website_name + "/ApiDoExam/CheckFinishExam";
    /**
     * Report addresses come in two pairs, loadreportq and loadreportq_tt, one pair under ApiExam
     * and one under ApiExamFull.
     */
    public String url_exam_load_analyze_q = Website_name + "/ApiExam/loadreportq";
    public String url_exam_load_analyze_qt = Website_name + "/ApiExam/loadreportq_tt";
    public String url_exam_full_load_analyze_q = Website_name + "/ApiExamFull/loadreportq";
    public String url_exam_full_load_analyze_qt = Website_name + "/ApiExamFull/loadreportq_tt";


    // page PackageList
    public String url_package_list = Website_name + "/ApiPackage/Listed";
    /**
     * Package listing, search, purchase and category addresses all go through ApiPackage.
     */
    public String url_package_search = Website_name + "/ApiPackage/SearchPackage";
    public String url_package_buy = Website_name + "/ApiPackage/Buy_Package";
    public String url_package_grade_list = Website_name + "/ApiPackage/GradeList";
    public String url_package_cat_list = Website_name + "/ApiPackage/CatList";
    /**
     * The custom-package addresses (grades, lessons, discount, pay) form their own set inside
     * ApiPackage, separate from Buy_Package above.
     */
    public String url_package_custom_grade = Website_name + "/ApiPackage/load_grades";
    public String url_package_custom_lesson = Website_name + "/ApiPackage/load_lessons";
    public String url_package_custom_discount = Website_name + "/ApiPackage/set_discount";
    public String url_package_custom_buy = Website_name + "/ApiPackage/pay_custom_package";


    // page PackageContent
    public String url_package_content = Website_name + "/ApiPackage/load_content";
    /**
     * Package content shares ApiPackage with the list page, so both groups change together if that
     * controller moves.
     */
    public String url_package_load_comment = Website_name + "/ApiPackage/load_comment";
    public String url_package_add_comment = Website_name + "/ApiPackage/add_comment";
    public String url_package_check_discount = Website_name + "/ApiPackage/check_discount";
    public String url_package_load_lesson = Website_name + "/ApiPackage/load_lesson_package";
    public String url_package_pay_by_charge = Website_name + "/ApiPackage/PayByCharge";

    // page TextBookList
    public String url_textbook_list = Website_name + "/ApiTextbook/Listed";
    /**
     * The two "my" addresses sit on ApiTextbook beside the public list.
     */
    public String url_textbook_my_lesson = Website_name + "/ApiTextbook/MyTextbookLesson";
    public String url_textbook_my_download = Website_name + "/ApiTextbook/MyTextbook";

    // page TextBookContent
    public String url_textbook_details = Website_name + "/ApiTextbook/TextbookDetails";
    public String url_textbook_list_file = Website_name + "/ApiTextbook/load_list_file";
    public String url_textbook_buy_file = Website_name + "/ApiTextbook/buy_file";
    public String url_textbook_load_data = Website_name + "/ApiTextbook/load_data";
    public String url_textbook_load_comment = Website_name + "/ApiTextbook/load_comment";
    public String url_textbook_add_comment = Website_name + "/ApiTextbook/add_comment";
    public String url_textbook_load_category = Website_name + "/ApiTextbook/Load_Category";
    public String url_textbook_load_package_suggest = Website_name + "/ApiTextbook/load_package_suggest";

    /**
     * Lesson and type lookups keep the capitalised Load_ form used by the test controllers, unlike
     * the lower-case load_ paths just above.
     */
    public String url_textbook_load_lesson = Website_name + "/ApiTextbook/Load_Lesson";
    public String url_textbook_load_textbook_type = Website_name + "/ApiTextbook/Load_TextbookType";

    // page MessageList
    public String url_message = Website_name + "/ApiMessage/Listed";

    // page Note
    public String url_notes = Website_name + "/ApiNotes/Listed";
    /**
     * Notes have only list and add addresses.
     */
    public String url_notes_add = Website_name + "/ApiNotes/Add_Notes";

    // page search in QuestionsList
    public String url_favoriteq_search = Website_name + "/ApiFavoriteQ/Listed";
    /**
     * LikeQ and LikeQuestion are distinct paths on ApiFavoriteQ, held in separate fields.
     */
    public String url_favorite_load_lesson = Website_name + "/ApiFavoriteQ/Load_Lesson";
    public String url_like_q = Website_name + "/ApiFavoriteQ/LikeQ";
    public String url_like_dislike = Website_name + "/ApiFavoriteQ/LikeQuestion";

    // page Objection
    public String url_objection_list = Website_name + "/ApiObjection/Listed";
    /**
     * Objections have separate add paths for a single question and for a whole test.
     */
    public String url_objection_show = Website_name + "/ApiObjection/Objection_Comment";
    public String url_objection_add_question = Website_name + "/ApiObjection/Add_Objection";
    public String url_objection_add_test = Website_name + "/ApiObjection/SendObjectionTest";

    // page HomeWork
    public String url_homework_list = Website_name + "/ApiHomeWork/Listed";
    /**
     * Homework addresses split file loading into LoadFileUser and LoadFileBox, with separate
     * upload and description-update paths.
     */
    public String url_homework_file = Website_name + "/ApiHomeWork/LoadFileUser";
    public String url_homework_box = Website_name + "/ApiHomeWork/LoadFileBox";
    public String url_homework_upload_answer = Website_name + "/ApiHomeWork/UploadAnswer";
    public String url_homework_send_description = Website_name + "/ApiHomeWork/UpdateDesc";

    // page Basket
    public String url_basket_list = Website_name + "/ApiBasketVip/Listed";
    /**
     * Basket addresses go through the ApiBasketVip controller.
     */
    public String url_basket_question = Website_name + "/ApiBasketVip/Questions";
    public String url_basket_doexam = Website_name + "/ApiBasketVip/DoExam";
    public String url_basket_answer = Website_name + "/ApiBasketVip/AnswerTest";
    public String url_basket_delete_question = Website_name + "/ApiBasketVip/DeleteQuestion";

    // page debugging
    public String url_debugging_list = Website_name + "/ApiDebugging/Listed";
    /**
     * Comments on a debugging thread use three paths by content type. The voice field maps to
     * SendFile rather than a voice-named path.
     */
    public String url_debugging_comment_list = Website_name + "/ApiDebugging/DebugComment";
    public String url_debugging_add = Website_name + "/ApiDebugging/AddDebugging";
    public String url_debugging_comment_text = Website_name + "/ApiDebugging/SendComment";
    public String url_debugging_comment_image = Website_name + "/ApiDebugging/SendImage";
    public String url_debugging_comment_voice = Website_name + "/ApiDebugging/SendFile";
    public String url_debugging_comment_close = Website_name + "/ApiDebugging/CloseDebugging";

    /**
     * These extra debugging addresses (question load, add check, package and grade-lesson lookups,
     * free add) all stay on ApiDebugging.
     */
    public String url_debugging_load_question = Website_name + "/ApiDebugging/LoadQ";
    public String url_debugging_check_add = Website_name + "/ApiDebugging/CheckDebugging";
    public String url_debugging_load_package = Website_name + "/ApiDebugging/Load_package";
    public String url_debugging_load_package_grade_lesson = Website_name + "/ApiDebugging/Load_Grade_Lesson";
    public String url_debugging_add_free = Website_name + "/ApiDebugging/AddDebuggingFree";

    public String url_debugging_goto_last = Website_name + "/ApiDebugging/Go_to_last";

    // page posts
    public String url_debug_questions = Website_name + "/debug?p=1&app=true";
    /**
     * These two fields, unlike the rest, already carry a query string, p=1&app=true. Extra
     * parameters must be appended with '&', not '?'. Requesting another page means replacing p=1,
     * since appending a second p leaves the first one in place.
     */
    public String url_posts = Website_name + "/posts?p=1&app=true";

    // page Tickets (Support)
    public String url_tickets = Website_name + "/ApiSupport/TicketList";
    /**
     * Ticket support uses ApiSupport for list, thread, new ticket, reply and close.
     */
    public String url_ticket_comment = Website_name + "/ApiSupport/TicketComment";
    public String url_ticket_add = Website_name + "/ApiSupport/SendTicket";
    public String url_ticket_add_comment = Website_name + "/ApiSupport/SendTicketComment";
    public String url_ticket_close = Website_name + "/ApiSupport/CloseTicket";


    // page Navigation Menu, Options
    public String url_my_panels = Website_name + "/ApiProfile/MyPanels";
    /**
     * Invitation addresses sit on ApiInvite, apart from the panels address on ApiProfile.
     */
    public String url_user_invite_list = Website_name + "/ApiInvite/Listed";
    public String url_user_invite_balance_list = Website_name + "/ApiInvite/BalanceList";
    public String url_user_invite_balance = Website_name + "/ApiInvite/Balance";
    public String url_user_invite_new = Website_name + "/ApiInvite/Invite";


    // page pay
    public String url_pay_list_basket = Website_name + "/ApiPay/ListBasket";
    /**
     * Basket listing, payment list and deletion share ApiPay with the order and charge fields that
     * follow.
     */
    public String url_pay_list = Website_name + "/ApiPay/PayList";
    public String url_pay_delete = Website_name + "/ApiPay/PayDelete";

    public String url_pay_order = Website_name + "/ApiPay/Pay_Order";
    public String url_pay_charge_list = Website_name + "/ApiPay/ChargeList";
    public String url_charge_add = Website_name + "/ApiPay/Add_Charge";


    public String url_pay_test = Website_name + "/ApiPay/PayTest";
    public String url_pay_basket_details = Website_name + "/ApiPay/BasketDetails";
    public String url_pay_set_discount = Website_name + "/ApiPay/SetDiscount";
    public String url_pay_into_basket = Website_name + "/ApiPay/Purchase";
    public String url_pay_details = Website_name + "/ApiPay/PaymentDetails";

    /**
     * Purchase addresses come in forward and back pairs on ApiPay: register with registerback, and
     * textbook with textbookback.
     */
    public String url_pay_buy_register = Website_name + "/ApiPay/register";
    public String url_pay_back_register = Website_name + "/ApiPay/registerback";

    public String url_pay_buy_textbook = Website_name + "/ApiPay/textbook";
    public String url_pay_back_textbook = Website_name + "/ApiPay/textbookback";

    // racemath
    public String url_racemath_area = Website_name + "/ApiRaceMath/area";
    /**
     * The racemath addresses use ApiRaceMath and snake_case method paths.
     */
    public String url_racemath_loadgrade = Website_name + "/ApiRaceMath/loadgrade";
    public String url_racemath_chcek_race = Website_name + "/ApiRaceMath/check_do_race";
    public String url_racemath_do_race = Website_name + "/ApiRaceMath/do_race";
    public String url_racemath_check_race_pdf = Website_name + "/ApiRaceMath/check_race_pdf";
    public String url_racemath_load_list_pdf = Website_name + "/ApiRaceMath/load_list_pdf";

    // race math
    public String url_race_list = Website_name + "/ApiRaceQ/Listed";
    /**
     * ApiRaceQ here and ApiRaceLeo in the English group expose the same eight method paths. Their
     * fields differ only by the _english suffix.
     */
    public String url_race_load_details = Website_name + "/ApiRaceQ/LoadDetails";
    public String url_race_load_q = Website_name + "/ApiRaceQ/LoadQ";
    public String url_race_today_q = Website_name + "/ApiRaceQ/TodayQ";
    public String url_race_reg_answer = Website_name + "/ApiRaceQ/Answer";
    public String url_race_sebd_comment = Website_name + "/ApiRaceQ/SendComment";
    public String url_race_load_comment = Website_name + "/ApiRaceQ/LoadComment";
    public String url_race_load_help = Website_name + "/ApiRaceQ/HelpRace";

    // race English
    public String url_race_list_english = Website_name + "/ApiRaceLeo/Listed";
    public String url_race_load_details_english = Website_name + "/ApiRaceLeo/LoadDetails";
    public String url_race_load_q_english = Website_name + "/ApiRaceLeo/LoadQ";
    public String url_race_today_q_english = Website_name + "/ApiRaceLeo/TodayQ";
    public String url_race_reg_answer_english = Website_name + "/ApiRaceLeo/Answer";
    public String url_race_sebd_comment_english = Website_name + "/ApiRaceLeo/SendComment";
    public String url_race_load_comment_english = Website_name + "/ApiRaceLeo/LoadComment";
    public String url_race_load_help_english = Website_name + "/ApiRaceLeo/HelpRace";

    // race Score
    public String url_race_score_view = Website_name + "/ApiRaceScore/view";
    /**
     * Race-score paths are all lower case except LoadComment.
     */
    public String url_race_score_doexam = Website_name + "/ApiRaceScore/run";
    public String url_race_score_answer = Website_name + "/ApiRaceScore/answer";
    public String url_race_score_comment = Website_name + "/ApiRaceScore/comment";
    public String url_race_score_load_comment = Website_name + "/ApiRaceScore/LoadComment";

    // race Mystery
    public String url_race_mystery_list = Website_name + "/ApiMystery/Listed";
    /**
     * The mystery race reuses the SendComment, LoadComment and HelpRace paths from the race
     * controllers, under ApiMystery. The two spin addresses below use ApiSpin.
     */
    public String url_race_mystery_comment = Website_name + "/ApiMystery/SendComment";
    public String url_race_mystery_load_comment = Website_name + "/ApiMystery/LoadComment";
    public String url_race_mystery_help = Website_name + "/ApiMystery/HelpRace";
    public String url_race_mystery_winner = Website_name + "/ApiMystery/LoadWinner";

    public String url_spin_chanse = Website_name + "/ApiSpin/spinchanse";
    public String url_spin_discount = Website_name + "/ApiSpin/spindiscount";


    // user post
    public String url_userpost_view = Website_name + "/ApiUserPosts/v";
    /**
     * User-post addresses all go through ApiUserPosts.
     */
    public String url_userpost_list = Website_name + "/ApiUserPosts/listed";
    public String url_userpost_my_post = Website_name + "/ApiUserPosts/my_post";
    public String url_userpost_list_like = Website_name + "/ApiUserPosts/LoadLike";
    public String url_userpost_list_comment = Website_name + "/ApiUserPosts/LoadComment";
    public String url_userpost_send_comment = Website_name + "/ApiUserPosts/SendComment";
    public String url_userpost_post_like = Website_name + "/ApiUserPosts/like_post";
    public String url_userpost_add = Website_name + "/ApiUserPosts/AddPost";
    public String url_user_post_ckeck_package = Website_name + "/ApiUserPosts/Ckeck_Package";
    public String url_userpost_load_tag = Website_name + "/ApiUserPosts/LoadTag";
    public String url_userpost_post_delete = Website_name + "/ApiUserPosts/DeletePost";
    public String url_userpost_help = Website_name + "/ApiUserPosts/HelpPost";

    // courses
    public String url_courses = Website_name + "/ApiCourses/Listed";

    // shop
    public String url_shop = Website_name + "/ApiShop/Listed";

    /**
     * Returns the MD5 digest of the input as lowercase hexadecimal. A null input throws
     * NullPointerException, which is not caught here.
     */
    public String md5(String in) {
        MessageDigest digest;
        try {
            // A new digest object is made on each call, so concurrent calls share no digest state.
            // Java platforms are required to provide MD5, so the catch branch below is not
            // expected to run.
            digest = MessageDigest.getInstance("MD5");
            // getBytes with no charset uses the platform default. Text outside ASCII can therefore
            // hash differently on machines with different default charsets.
            digest.update(in.getBytes());
            byte[] bytes = digest.digest();
            int len = bytes.length;
            // MD5 yields 16 bytes, and each byte becomes two hex characters, so the builder is
            // sized to 16 << 1 = 32.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte value : bytes) {
                // Masking with 0xf0 drops the sign extension of the byte before the shift, keeping
                // the digit in 0 to 15. For byte 0xAB, which is -85, 0xAB & 0xf0 is 0xA0, and
                // shifted right by 4 that is 10, written as 'a'.
                sb.append(Character.forDigit((value & 0xf0) >> 4, 16));
                // The low nibble of the same byte, 0xAB & 0x0f = 11, becomes 'b', so each byte
                // gives two characters with a leading zero kept, for example 0x05 gives "05".
                sb.append(Character.forDigit(value & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // On failure the stack trace is printed and control falls through to return an empty
            // string instead of 32 hex characters. A length check is the only way for a caller to
            // tell the two outcomes apart.
            e.printStackTrace();
        }
        return "";
    }


}
