/*
 * Runs a timed multiple-choice exam. On create it posts the stored credentials and the test id to
 * the exam endpoint, fills parallel arrays with each question and its four options, and shows one
 * question at a time in WebViews, with a row of numbered tabs for jumping between questions.
 * Progress lives in one local user_test row per exam_id with test_type 'test_order'. Its answers
 * and time_answer columns are comma-separated lists with one slot per question, and "n" marks an
 * empty slot. test_order_table must create or find that row, and exam_id must be set from the
 * response, before load_q, save_answer or the finish dialog read it. A CountDownTimer drives the
 * clock; the finish dialog posts the stored answers and timings to a save endpoint and opens the
 * result screen on success.
 */
package com.zalbedor;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen state lives in fields shared by the Volley callbacks, the countdown ticks and the click
 * handlers, all of which run on the main thread.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DoExamOrder extends AppCompatActivity{
    private Button btn_next, btn_back;
    private TextView tv_timer, tv_status_number;
    private RadioButton option_a, option_b, option_c, option_d;
    private LinearLayout ln_layout, ln_parent;
    private ProgressBar status_answer;
    private RadioGroup radio_group_answers;
    private WebView wb_text_question, wb_a_answer, wb_b_answer, wb_c_answer, wb_d_answer;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Parallel arrays indexed by question position and sized from the length of
     * response_test_question. They stay null until the exam response has been parsed.
     */
    private String[] q_id, text_question, a_answer, b_answer, c_answer, d_answer;
    /**
     * count_question is parsed from the server's count_question field, not from the array length,
     * and bounds navigation and the progress percentage. check_finish_time becomes 1 when the
     * countdown runs out.
     */
    private int count_question = 0, check_finish_time = 0;
    private CountDownTimer countdowntimer;
    /**
     * username and password come from the local user row; exam_id comes from the exam response and
     * keys every user_test read and write.
     */
    private String username, password, test_id, exam_id, uesr_answer;
    public boolean continue_or_stop;
    /**
     * counter is the zero-based index of the question on screen. check_next_and_finish is 1 while
     * the last question is shown, so the Next button opens the finish dialog instead. tapped holds
     * the index of the last tab clicked.
     */
    private int counter = 0, check_next_and_finish = 0, tapped = 0;
    private Dialog di, di_help, di_objection, di_finish_exam;
    public Handler mHandler;
    DbHelper mydb;
    /**
     * Supplies the endpoint URLs for loading, saving and objecting.
     */
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Reassigned by each request method; the Volley callbacks dismiss whichever progress dialog
     * the field holds when they run.
     */
    ProgressDialog dialog_load;



    /**
     * Builds the request queue and the views, then fetches the exam. Question arrays, tabs, the
     * local row and the timer are only set up inside the success callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.do_exam_test_order);
        // Forces a right-to-left layout for the whole window, which is why the tab strip is
        // scrolled fully right below.
        this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final ActionBar actionBar = getSupportActionBar();
        // Keeps the screen awake for the length of the exam.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On API 16 to 19 the queue runs over a HurlStack built with TLSSocketFactory; if that
        // factory throws, a default HurlStack is used instead. Other versions use Volley's default
        // stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            // The cast picks the newRequestQueue overload that takes an HttpStack.
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }
        // Placeholder so the field is not null; dialog_finish_exam replaces it with a new Dialog
        // each time it is opened.
        di_finish_exam = new Dialog(this);
        di_finish_exam.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_finish_exam.setCancelable(true);
        //connection db
        mydb = new DbHelper(DoExamOrder.this);
        // Columns 1 and 2 are read without moving the cursor, so this relies on query_user
        // returning a cursor already positioned on a row.
        Cursor c = mydb.query_user();
        username = c.getString(1);
        password = c.getString(2);
        c.close();
        // Sent with the exam request and the objection request, and stored in the local row.
        test_id = getIntent().getStringExtra("test_id");


        final HorizontalScrollView hor_scroll = (HorizontalScrollView) findViewById(R.id.hz_scroll);
        // post defers the scroll until the view has been laid out and its content width is known.
        hor_scroll.post(new Runnable() {
            public void run() {
                hor_scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
        ln_layout = (LinearLayout) findViewById(R.id.ln_answer);
        status_answer = (ProgressBar) findViewById(R.id.status_answer);
        wb_text_question = (WebView) findViewById(R.id.text_question);
        wb_a_answer = (WebView) findViewById(R.id.a_answer);
        wb_b_answer = (WebView) findViewById(R.id.b_answer);
        wb_c_answer = (WebView) findViewById(R.id.c_answer);
        wb_d_answer = (WebView) findViewById(R.id.d_answer);

        // Only the question view gets DOM storage, the app cache, automatic images and mixed
        // content; the four option views only enable JavaScript.
        WebSettings settings = wb_text_question.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        wb_a_answer.getSettings().setJavaScriptEnabled(true);
        wb_b_answer.getSettings().setJavaScriptEnabled(true);
        wb_c_answer.getSettings().setJavaScriptEnabled(true);
        wb_d_answer.getSettings().setJavaScriptEnabled(true);
        radio_group_answers = (RadioGroup) findViewById(R.id.grp_option_answer);
        option_a = (RadioButton) findViewById(R.id.option_a);
        option_b = (RadioButton) findViewById(R.id.option_b);
        option_c = (RadioButton) findViewById(R.id.option_c);
        option_d = (RadioButton) findViewById(R.id.option_d);

        // Each option click persists the new choice at once through save_answer, which reads
        // whichever button is now checked and writes it into the slot at counter.
        option_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_answer();
            }
        });
        option_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_answer();
            }
        });
        option_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_answer();
            }
        });
        option_d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_answer();
            }
        });

        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_status_number = (TextView) findViewById(R.id.tv_status);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_back = (Button) findViewById(R.id.btn_back);

        // Starts on question 0, where there is nothing to go back to; load_q toggles this on every
        // move.
        btn_back.setEnabled(false);

        // Toggles the timer text between two colours, using a fixed ARGB int as the test for the
        // current colour, and toasts that int.
        tv_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int txt_color_time = tv_timer.getCurrentTextColor();
                Toast.makeText(getApplicationContext(), "size" + txt_color_time, Toast.LENGTH_LONG).show();
                if (txt_color_time == -11184811) {
                    tv_timer.setTextColor(Color.parseColor("#B9DFDC"));
                } else {
                    tv_timer.setTextColor(Color.parseColor("#555555"));
                }
            }
        });
        // load_q sets check_next_and_finish to 1 on the last question, so the same button then
        // finishes the exam.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check_next_and_finish == 0) {
                    load_q("next");
                } else {
                    dialog_finish_exam();
                }


            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                load_q("back");
            }
        });

        // Without an active connection no request is sent and only the retry dialog appears.
        if (isNetworkAvailable()) {
            //Request for response
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_custom_doexam, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject object = new JSONObject(response);
                        //read information from json
                        JSONArray detail_question_array = object.getJSONArray("response_tests_details");
                        // Only the first element of response_tests_details is read; it holds the
                        // success flag and the exam metadata.
                        JSONObject detail_question_item = detail_question_array.getJSONObject(0);


                        // A "false" success string shows the server message in a dialog that
                        // cannot be cancelled; its button starts TestOrder without finishing this
                        // activity.
                        if (detail_question_item.getString("success").equals("false")) {
                            AlertDialog dialog = new AlertDialog.Builder(DoExamOrder.this).create();
                            dialog.setMessage(detail_question_item.getString("message"));
                            dialog.setCancelable(false);
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent go_to_testsuccess = new Intent(DoExamOrder.this, TestOrder.class);
                                    startActivity(go_to_testsuccess);
                                }
                            });
                            dialog.show();
                        } else {
                            // Set before any local-table call, since test_order_table,
                            // load_question and every update filter on exam_id.
                            exam_id = detail_question_item.getString("exam_id");
                            String title_test = detail_question_item.getString("test_id");
                            actionBar.setTitle("" + title_test);

                            count_question = Integer.parseInt(detail_question_item.getString("count_question"));
                            tv_status_number.setText("سوال 1 از " + count_question);
                            // Duration is in minutes; it is multiplied by 60 to get the seconds
                            // the timer counts.
                            long duration = Long.parseLong(detail_question_item.getString("duration"));

                            //read information from json
                            JSONArray question_array = object.getJSONArray("response_test_question");

                            int length_question = question_array.length();

                            // Returns null after inserting a fresh row on a first visit, or the
                            // seconds elapsed since the stored start_time on a revisit. Example:
                            // duration 30 gives 1800 s. If 600 s have elapsed the timer resumes at
                            // 1200; if 1900 s have elapsed no timer starts and the finish dialog
                            // opens.
                            Long update_exam_result_timer = test_order_table(detail_question_item.getString("exam_id"), detail_question_item.getString("duration"), detail_question_item.getString("answers"), detail_question_item.getString("time_answer"));
                            if (update_exam_result_timer != null) {
                                Long seconds = duration * 60;
                                if (update_exam_result_timer < seconds) {
                                    Long remains = seconds - update_exam_result_timer;
                                    timer_test(remains);
                                } else {
                                    // dialog_finish_exam assigns a new di_finish_exam, so the
                                    // following setCancelable(false) applies to the dialog just
                                    // shown.
                                    dialog_finish_exam();
                                    di_finish_exam.setCancelable(false);

                                }
                            } else {
                                timer_test(duration * 60);
                            }


                            // Allocated here, so any navigation before a successful response finds
                            // these arrays null.
                            q_id = new String[length_question];
                            text_question = new String[length_question];
                            a_answer = new String[length_question];
                            b_answer = new String[length_question];
                            c_answer = new String[length_question];
                            d_answer = new String[length_question];

                            for (int value_question = 0; value_question < length_question; value_question++) {
                                JSONObject item_question = question_array.getJSONObject(value_question);
                                q_id[value_question] = item_question.getString("q_id");
                                text_question[value_question] = item_question.getString("text_q");
                                a_answer[value_question] = item_question.getString("a_answer");
                                b_answer[value_question] = item_question.getString("b_answer");
                                c_answer[value_question] = item_question.getString("c_answer");
                                d_answer[value_question] = item_question.getString("d_answer");

                            }


                            // Each tab's id is its zero-based index; listener reads it back as the
                            // question to jump to. The first tab starts green as current and the
                            // rest amber as unanswered.
                            for (int counter_tv = 0; counter_tv < length_question; counter_tv++) {


                                TextView tv_counting = new TextView(DoExamOrder.this);
                                tv_counting.setId(counter_tv);
                                tv_counting.setText(counter_tv +1 + "");
                                tv_counting.setTextSize(16);
                                tv_counting.setWidth(100);
                                tv_counting.setGravity(Gravity.CENTER);
                                tv_counting.setPadding(10, 10, 10, 10);
                                if (counter_tv == 0) {
                                    tv_counting.setBackgroundColor(Color.parseColor("#33CC99"));
                                    tv_counting.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    tv_counting.setBackgroundColor(Color.parseColor("#fcb017"));
                                    tv_counting.setTextColor(Color.parseColor("#FFFFFF"));
                                }

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 10, 10, 10);
                                tv_counting.setLayoutParams(params);
                                tv_counting.setOnClickListener(listener);

                                ln_layout.addView(tv_counting);

                            }
                            // Wraps each fragment in an HTML page that loads a font from the app's
                            // assets and right-aligns the text; load_q builds the same wrapper.
                            String mimeType = "text/html";
                            String encoding = "UTF-8";
                            String open_normal_font = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}</style></head><body>";
                            String close_normal_font = "</body></html>";

                            String text_question_title = open_normal_font + "" + text_question[0] + "" + close_normal_font;
                            String a_answer_title = open_normal_font + "" + a_answer[0] + "" + close_normal_font;
                            String b_answer_title = open_normal_font + "" + b_answer[0] + "" + close_normal_font;
                            String c_answer_title = open_normal_font + "" + c_answer[0] + "" + close_normal_font;
                            String d_answer_title = open_normal_font + "" + d_answer[0] + "" + close_normal_font;
                            wb_text_question.loadDataWithBaseURL("", text_question_title, mimeType, encoding, "");
                            wb_a_answer.loadDataWithBaseURL("", a_answer_title, mimeType, encoding, "");
                            wb_b_answer.loadDataWithBaseURL("", b_answer_title, mimeType, encoding, "");
                            wb_c_answer.loadDataWithBaseURL("", c_answer_title, mimeType, encoding, "");
                            wb_d_answer.loadDataWithBaseURL("", d_answer_title, mimeType, encoding, "");

                            // Scrolls again after the tabs are added, because the strip's width
                            // has changed.
                            findViewById(R.id.hz_scroll).post(new Runnable() {
                                public void run() {
                                    ((HorizontalScrollView) findViewById(R.id.hz_scroll)).fullScroll(View.FOCUS_RIGHT);
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog_connection();
                    }

                    // Volley delivers on the main thread after onCreate has returned, so
                    // dialog_load is already assigned below by the time this runs.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("test_id", test_id);
                    return hashMap;
                }
            };
            requestQueue.add(request);
            //dialog in load information
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button starts TestOrder while the request is still queued.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dI, int which) {
                    Intent go_back = new Intent(DoExamOrder.this, TestOrder.class);
                    startActivity(go_back);
                }
            });
            dialog_load.show();

        } else {
            dialog_connection();
        }
    }

    //check connection
    private void dialog_connection() {
        di = new Dialog(DoExamOrder.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btnretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);


            }
        });
        di.setCancelable(false);
        di.show();

    }


    /**
     * Tab id equals the question index, so a tap moves straight to that question through load_q.
     */
    View.OnClickListener listener = new View.OnClickListener() {//If click on number of answer it goto the answer questions
        @Override
        public void onClick(View v) {
            int num=v.getId();
            tapped=num;
            load_q("counter");
        }
    };

    /**
     * Clearing the group first makes save_answer find no checked button and store "n" in the
     * current slot.
     */
    public void eraser_answer() {
        radio_group_answers.clearCheck();
        save_answer();
        Toast.makeText(getApplicationContext(), "گزینه انتخابی حذف شد", Toast.LENGTH_SHORT).show();
    }

    //طراحی منوی گوشی
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_doexamorder, menu);
        return true;
    }

    //code into item selected menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.btn_obj:
                dialog_objection();
                break;
            case R.id.btn_refresh:
                refresh_page();
                break;
            case R.id.btn_finish:
                dialog_finish_exam();
                break;
            case R.id.btn_eraser:
                eraser_answer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the base context so the font library can apply its font attributes to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * True only when an active network exists and reports itself connected; the manager and info
     * are cached in fields.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * time is in seconds. The timer ticks each second until time * 1000 ms has passed.
     */
    public void timer_test(long time) {
        countdowntimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                // Formats the remaining seconds as hh:mm:ss; for example 3725 s shows 01:02:05.
                tv_timer.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));
                // Below 40 seconds every tick calls the blink animation, which starts another
                // infinitely repeating animator each time.
                if (seconds < 40) {
                    blink_finish_exam_animate();
                }
                // Writes the current time into finish_time each second, so the stored finish_time
                // trails the last tick.
                update_exam_time();

            }

            // On expiry the finish dialog opens and cannot be cancelled.
            public void onFinish() {
                tv_timer.setText("پایان آزمون");
                dialog_finish_exam();
                di_finish_exam.setCancelable(false);
                check_finish_time = 1;

            }

        }.start();
    }

    /**
     * Moves to another question and writes the time spent on the question being left. type_load is
     * one of "next", "back" or "counter", as passed by the buttons and tabs.
     */
    public void load_q(String type_load) {
        String question_id = q_id[counter];
        List<String> question_name_list = Arrays.asList(q_id);
        // index is taken before counter changes, so it points at the question being left; indexOf
        // returns the first match if two ids are equal.
        int index = question_name_list.indexOf(question_id);
        // Next stops at count_question - 1 and back stops at 0; "counter" jumps to the tapped tab
        // without a range check.
        if (type_load == "next" && counter < count_question - 1) {
            counter++;
        }
        if (type_load == "back" && counter > 0) {
            counter--;
        }
        if (type_load == "back") {
        }
        if (type_load == "counter") {
            counter = tapped;
        }
        if (counter == 0) {
            btn_back.setEnabled(false);
            btn_back.setVisibility(View.INVISIBLE);
        } else {
            btn_back.setEnabled(true);
            btn_back.setVisibility(View.VISIBLE);
        }
        // On the last question the Next button turns into the finish action.
        if (counter == count_question - 1) {
            btn_next.setText("پایان آزمون");
            check_next_and_finish = 1;
        } else {
            btn_next.setText("بعدی");
            check_next_and_finish = 0;
        }

        // Column order follows the CREATE TABLE in test_order_table: 4 start_time, 5 finish_time,
        // 6 last_time, 7 answers, 8 time_answer. start_time here is really last_time.
        Cursor c_answer_from_db = load_question(exam_id);
        String q_answer = c_answer_from_db.getString(7);
        String time_answer = c_answer_from_db.getString(8);
        String start_time = c_answer_from_db.getString(6);
        c_answer_from_db.close();
        String[] q_answer_array = q_answer.split(",");
        String[] time_answer_array = time_answer.split(",");
        String each_time_answer = time_answer_array[index];

        radio_group_answers = (RadioGroup) findViewById(R.id.grp_option_answer);
        int selectedId_ram = radio_group_answers.getCheckedRadioButtonId();
        // The stored answer for the question now shown, used below to restore its radio button.
        String get_answer = q_answer_array[counter];
        final RadioButton radio_button_ram = (RadioButton) findViewById(selectedId_ram);
        if (radio_group_answers.getCheckedRadioButtonId() != -1) {
            if (radio_button_ram.getText().equals("1")) {
                uesr_answer = "a";
            } else if (radio_button_ram.getText().equals("2")) {
                uesr_answer = "b";
            } else if (radio_button_ram.getText().equals("3")) {
                uesr_answer = "c";
            } else if (radio_button_ram.getText().equals("4")) {
                uesr_answer = "d";
            } else {
                uesr_answer = "n";
            }

        } else {
            uesr_answer = "n";
        }
//  cal time for each question to get
        Long utc_long_current = System.currentTimeMillis() / 1000L;
        String finish_exam_time = utc_long_current.toString();
        Long start_time_long = Long.parseLong(start_time);
        Long date_get_answer = utc_long_current - start_time_long;
        String update_time_answer;
        Long total_cal_ram;
        if (!each_time_answer.equals("n")) {
            total_cal_ram = Long.parseLong(each_time_answer);
            total_cal_ram += date_get_answer;
            update_time_answer = total_cal_ram.toString();
        } else {
            update_time_answer = date_get_answer.toString();
        }
        // Only the time slot of the question being left changes; the answers string is written
        // back unchanged.
        time_answer_array[index] = update_time_answer;
        String q_answer_string = TextUtils.join(",", q_answer_array);
        String time_answer_string = TextUtils.join(",", time_answer_array);

        update_question(exam_id, q_answer_string, time_answer_string);


        // setChecked does not fire the option click listeners, so restoring the selection does not
        // call save_answer.
        radio_group_answers.clearCheck();
        if (get_answer.equals("a")) {
            option_a.setChecked(true);
        } else if (get_answer.equals("b")) {
            option_b.setChecked(true);
        } else if (get_answer.equals("c")) {
            option_c.setChecked(true);
        } else if (get_answer.equals("d")) {
            option_d.setChecked(true);
        } else {
            radio_group_answers.clearCheck();
        }

        String mimeType = "text/html";
        String encoding = "UTF-8";
        String open_normal_font = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}</style></head><body>";
        String close_normal_font = "</body></html>";
        String new_text_question = open_normal_font + "" + text_question[counter] + "" + close_normal_font;
        String new_a_question = open_normal_font + "" + a_answer[counter] + "" + close_normal_font;
        String new_b_question = open_normal_font + "" + b_answer[counter] + "" + close_normal_font;
        String new_c_question = open_normal_font + "" + c_answer[counter] + "" + close_normal_font;
        String new_d_question = open_normal_font + "" + d_answer[counter] + "" + close_normal_font;
        wb_text_question.loadDataWithBaseURL("", new_text_question, mimeType, encoding, "");
        wb_a_answer.loadDataWithBaseURL("", new_a_question, mimeType, encoding, "");
        wb_b_answer.loadDataWithBaseURL("", new_b_question, mimeType, encoding, "");
        wb_c_answer.loadDataWithBaseURL("", new_c_question, mimeType, encoding, "");
        wb_d_answer.loadDataWithBaseURL("", new_d_question, mimeType, encoding, "");

        tv_status_number.setText("سوال" + " " + (counter + 1) + " " + "از" + " " + count_question);
        //change color for each answer
        for (int i = 0; i < ln_layout.getChildCount(); i++) {
            TextView tv_color = (TextView) ln_layout.getChildAt(i);
            if (!q_answer_array[i].equals("n")) {
                tv_color.setBackgroundColor(Color.parseColor("#505050"));
                tv_color.setTextColor(Color.parseColor("#FFFFFF"));
            }
            if (i == counter) {
                tv_color.setBackgroundColor(Color.parseColor("#33CC99"));
                tv_color.setTextColor(Color.parseColor("#FFFFFF"));
            }
            if(i != counter && q_answer_array[i].equals("n")){
                tv_color.setBackgroundColor(Color.parseColor("#fcb017"));
                tv_color.setTextColor(Color.parseColor("#FFFFFF"));
            }

        }
        // The new last_time is the start of the next interval measured on the question now shown.
        SQLiteDatabase sq_time = mydb.getWritableDatabase();
        ContentValues cv_time = new ContentValues();
        cv_time.put("last_time", finish_exam_time);
        sq_time.update("user_test", cv_time, "exam_id=? AND test_type='test_order' ", new String[]{exam_id});

    }

    /**
     * Saves the checked option of the current question as a, b, c or d, using the button labels
     * "1" to "4", or as "n" when nothing is checked, then updates the progress bar.
     */
    public void save_answer() {
        Cursor c_answer_from_db = load_question(exam_id);
        String q_answer = c_answer_from_db.getString(7);
        String time_answer = c_answer_from_db.getString(8);
        String start_time = c_answer_from_db.getString(6);
        c_answer_from_db.close();
        String[] q_answer_array = q_answer.split(",");
        String[] time_answer_array = time_answer.split(",");
        String each_time_answer = time_answer_array[counter];

        // rb is null when nothing is checked, but it is only dereferenced inside the != -1 branch.
        RadioButton rb = (RadioButton) findViewById(radio_group_answers.getCheckedRadioButtonId());

        if (radio_group_answers.getCheckedRadioButtonId() != -1) {
            if (rb.getText().equals("1")) {
                uesr_answer = "a";
            } else if (rb.getText().equals("2")) {
                uesr_answer = "b";
            } else if (rb.getText().equals("3")) {
                uesr_answer = "c";
            } else if (rb.getText().equals("4")) {
                uesr_answer = "d";
            } else {
                uesr_answer = "n";
            }
        } else {
            uesr_answer = "n";
        }

        Long utc_long_current = System.currentTimeMillis() / 1000L;
        Long start_time_long = Long.parseLong(start_time);
        Long date_get_answer = utc_long_current - start_time_long;

        String update_time_answer;
        Long total_cal;
        if (!each_time_answer.equals("n")) {
            total_cal = Long.parseLong(each_time_answer);
            total_cal += date_get_answer;
            update_time_answer = total_cal.toString();
        } else {
            update_time_answer = date_get_answer.toString();
        }
        // The answer is written into the slot at counter, the question on screen.
        q_answer_array[counter] = uesr_answer;
        time_answer_array[counter] = update_time_answer;

        String q_answer_string = TextUtils.join(",", q_answer_array);
        String time_answer_string = TextUtils.join(",", time_answer_array);
        update_question(exam_id, q_answer_string, time_answer);

        // Counts non-"n" slots among the first count_question entries and scales the count to a
        // whole percentage. Example: 3 answered of 7 gives 300 / 7 = 42.
        int check_answer = 0, percent_answered = 0;
        for (int check_status_answer = 0; check_status_answer < count_question; check_status_answer++) {
            if (!q_answer_array[check_status_answer].equals("n")) {
                check_answer++;
            }
        }

        percent_answered = check_answer * 100 / count_question;
        status_answer.setProgress(percent_answered);

    }


    /**
     * ArgbEvaluator makes the animator blend the int values as colours instead of plain numbers,
     * fading white to red to white over 800 ms.
     */
    public void blink_finish_exam_animate() {
        ObjectAnimator anim = ObjectAnimator.ofInt(tv_timer, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(800);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.start();
    }

    /**
     * Sends a free-text objection about the question on screen. Newlines are turned into <br />
     * before posting, and the dialog stays open after sending until the close icon dismisses it.
     */
    private void dialog_objection() {
        di_objection = new Dialog(DoExamOrder.this);
        di_objection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_objection.setContentView(R.layout.dialog_send_objection);
        Button btnsend = (Button) di_objection.findViewById(R.id.btn_send);
        btnsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText txt_comment = (EditText) di_objection.findViewById(R.id.txt_comment);
                String get_comment = txt_comment.getText().toString().trim();
                if (isNetworkAvailable()) {
                    get_comment = get_comment.toString().replaceAll("\\n", "<br />");
                    postData_Add_Objection(q_id[counter], get_comment);

                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView img_close = (ImageView) di_objection.findViewById(R.id.img_di_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_objection.dismiss();
            }
        });
        di_objection.setCancelable(false);
        di_objection.show();
    }

    /**
     * After confirmation the activity restarts with the same intent. test_order_table then finds
     * the existing row and the timer resumes from the elapsed time.
     */
    private void refresh_page() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("در صورتی که تصاویر سوال در آزمون به درستی نمایش داده نشده است می توانید صفحه را مجدد بارگذاری نمایید. آیا صفحه مجددا بارگذاری شود ؟");
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                startActivity(getIntent());
            }
        });
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a new finish dialog on each call. Its button adds the time since last_time to the
     * current question's slot, saves time_answer, re-reads the row and submits it.
     */
    private void dialog_finish_exam() {
        di_finish_exam = new Dialog(DoExamOrder.this);
        di_finish_exam.requestWindowFeature(Window.FEATURE_NO_TITLE);

        di_finish_exam.setContentView(R.layout.dialog_finish_exam_order);
        Button btn_finish = (Button) di_finish_exam.findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor c_answer_from_db = load_question(exam_id);
                String time_answer = c_answer_from_db.getString(8);
                String start_time = c_answer_from_db.getString(6);
                c_answer_from_db.close();
                String[] time_answer_array = time_answer.split(",");
                // Only the slot at counter gets the final interval, because that is the question
                // on screen when the exam ends.
                String each_time_answer = time_answer_array[counter];
                String update_time_answer;
                Long utc_long_current, start_time_long;
                utc_long_current = System.currentTimeMillis() / 1000L;
                start_time_long = Long.parseLong(start_time);
                Long date_get_answer = utc_long_current - start_time_long, total_cal;
                if (!each_time_answer.equals("n")) {
                    total_cal = Long.parseLong(each_time_answer);
                    total_cal += date_get_answer;

                    update_time_answer = total_cal.toString();
                } else {
                    update_time_answer = date_get_answer.toString();
                }
                time_answer_array[counter] = update_time_answer;
                String time_answer_string = TextUtils.join(",", time_answer_array);
                SQLiteDatabase sq_time = mydb.getWritableDatabase();
                ContentValues cv_time = new ContentValues();
                cv_time.put("time_answer", time_answer_string);
                sq_time.update("user_test", cv_time, "exam_id=? AND test_type='test_order' ", new String[]{exam_id});

                // Reading again after the update makes the submitted time_answer include the
                // interval just added.
                Cursor c_time_result = load_question(exam_id);
                String time_result = c_time_result.getString(8);
                String answer_result = c_time_result.getString(7);
                String start_exam = c_time_result.getString(4);
                String finish_exam = c_time_result.getString(5);
                c_time_result.close();
                // Sends answers (column 7), time_answer (8), start_time (4) and finish_time (5);
                // finish_time is the last timer tick.
                Save_Exam(answer_result, time_result, start_exam, finish_exam);
            }
        });
        di_finish_exam.show();
    }

    /**
     * Ensures a user_test row exists for exam_id and returns the seconds since its start_time, or
     * null when the row was just created.
     */
    public Long test_order_table(String exam_id, String duration, String answers, String time_answers) {
        SQLiteDatabase sqldb = mydb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        Long duration_exam;
        //time now
        Long utc_long_current = System.currentTimeMillis() / 1000L;
        String currenttime = utc_long_current.toString();
        // Creates the table on first use. The column order here fixes the indexes 4 to 8 that the
        // other methods read.
        if (!mydb.check_table("user_test")) {
            sqldb.execSQL("CREATE TABLE user_test(exam_id TEXT,test_id TEXT,test_type TEXT,duration TEXT,start_time TEXT,finish_time TEXT,last_time TEXT,answers TEXT,time_answer TEXT)");
        }
        // The row check filters on exam_id only, while the update and select below also require
        // test_type 'test_order'.
        int count_q_id = mydb.query_check_row("user_test", "exam_id", exam_id);
        if (count_q_id != 0) {
            //update last time
            cv.put("last_time", currenttime);
            sqldb.update("user_test", cv, "exam_id=? AND test_type='test_order' ", new String[]{exam_id});
            //load start time
            Cursor cursor = sqldb.rawQuery("SELECT * FROM user_test where exam_id=? AND test_type='test_order' ", new String[]{exam_id});
            cursor.moveToFirst();
            String loop_start_time = cursor.getString(4);
            cursor.close();
            // Elapsed exam time in seconds. Example: start_time 1000 and now 1600 give 600.
            duration_exam = (Long.parseLong(currenttime) - Long.parseLong(loop_start_time));
        } else {
            // A new row starts with start, finish and last time all equal to now, and with the
            // server's initial answers and time_answer lists.
            cv.put("exam_id", exam_id);
            cv.put("test_id", test_id);
            cv.put("test_type", "test_order");
            cv.put("duration", duration);
            cv.put("start_time", currenttime);
            cv.put("finish_time", currenttime);
            cv.put("last_time", currenttime);
            cv.put("answers", answers);
            cv.put("time_answer", time_answers);
            sqldb.insert("user_test", null, cv);
            duration_exam = null;
        }
        return duration_exam;
    }

    /**
     * Returns a cursor moved to the first matching row; callers read columns directly and must
     * close it, so the row must already exist.
     */
    public Cursor load_question(String exam_id) {
        SQLiteDatabase sqldb = mydb.getWritableDatabase();
        Cursor st_db = sqldb.rawQuery("select * from user_test where exam_id= ? AND test_type='test_order' ", new String[]{exam_id});
        st_db.moveToFirst();

        return st_db;
    }

    /**
     * Called once per timer tick, stamping finish_time with the current epoch seconds.
     */
    public void update_exam_time() {

        SQLiteDatabase sqldb = mydb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        //time now
        Long utc_long_current = System.currentTimeMillis() / 1000L;
        String currenttime = utc_long_current.toString();
        cv.put("finish_time", currenttime);
        sqldb.update("user_test", cv, "exam_id=? AND test_type='test_order' ", new String[]{exam_id});

    }

    /**
     * Overwrites both list columns of the exam's row in one update.
     */
    public void update_question(String exam_id, String q_answer, String q_time) {
        SQLiteDatabase sqldb = mydb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("time_answer", q_time);
        cv.put("answers", q_answer);
        sqldb.update("user_test", cv, "exam_id=? AND test_type='test_order' ", new String[]{exam_id});
    }

    /**
     * Posts an objection for one question with fixed typeq "q" and test_type "custom". Success
     * shows a toast and a dialog, and failure shows the server's message. JSON errors are only
     * logged, and the progress dialog is dismissed in every case.
     */
    public void postData_Add_Objection(final String question_id, final String text_comment) {
        //Request for response
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_question, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String success_code = object.getString("success");

                    if (success_code.equals("true")) {
                        Toast.makeText(getApplicationContext(), "اعتراض شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                        AlertDialog dialog = new AlertDialog.Builder(DoExamOrder.this).create();
                        dialog.setMessage("اعتراض شما با موفقیت ثبت شد.");
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        String return_message = object.getString("message");
                        Toast.makeText(getApplicationContext(), "" + return_message, Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                hashMap.put("q_id", question_id);
                hashMap.put("exam_id", exam_id);
                hashMap.put("typeq", "q");
                hashMap.put("test_id", test_id);
                hashMap.put("test_type", "custom");
                hashMap.put("text_objection", text_comment);

                return hashMap;
            }
        };
        requestQueue.add(request);
        //dialog in load information
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dI, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

    /**
     * Submits the finished exam. On success it opens ResultExam with the exam id and fixed extras,
     * without finishing this activity; other outcomes show a toast.
     */
    public void Save_Exam(final String answers, final String time_answers, final String start_time, final String finish_time) {
        //Request for response
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_custom_doexam_save, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String success_code = object.getString("success");

                    if (success_code.equals("true")) {
                        Intent go_to_result = new Intent(DoExamOrder.this, ResultExam.class);
                        go_to_result.putExtra("exam_id", exam_id);
                        go_to_result.putExtra("test_type", "custom");
                        go_to_result.putExtra("action_type", "backdoexam");
                        startActivity(go_to_result);

                    } else {
                        String return_message = object.getString("message");
                        Toast.makeText(getApplicationContext(), "" + return_message, Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                hashMap.put("exam_id", exam_id);
                hashMap.put("answers", answers);
                hashMap.put("time_answers", time_answers);
                hashMap.put("start_time", start_time);
                hashMap.put("finish_time", finish_time);

                return hashMap;
            }
        };
        requestQueue.add(request);
        //dialog in load information
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dI, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

    /**
     * Stops the countdown so no more ticks update the views or write finish_time after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Back opens the finish dialog instead of leaving the exam.
     */
    @Override
    public void onBackPressed() {
        dialog_finish_exam();
    }

}
