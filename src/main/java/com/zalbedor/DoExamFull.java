/*
 * Runs a timed full exam. It reads the stored credentials, posts them with the test id to the exam
 * endpoint, and builds the question arrays, a numbered status bar and a lesson spinner from the
 * JSON reply. Progress lives in one SQLite row of user_test per exam. In that row, answers and
 * per-question times are comma-separated strings, one slot per question position. load_q,
 * save_answer and the finish dialog read and rewrite that row. A CountDownTimer, started from the
 * remaining duration, stamps finish_time every second and opens the finish dialog at zero.
 * Finishing posts the stored row to the save endpoint and opens the result screen on success.
 */
package com.zalbedor;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@TargetApi(9)
@SuppressLint({"NewApi"})

public class DoExamFull extends AppCompatActivity {

    // username and password come from the local user row, and test_id comes from the intent.
    // exam_id is set from the server reply and is the key of the user_test row that every local
    // read and write uses.
    private String username, password, test_id, package_id, exam_id;
    private WebView wb_text_question;

    ProgressDialog dialog_load;
    DbHelper mydb;

    private LinearLayout ln_layout;
    private RadioButton option_a, option_b, option_c, option_d;
    private Typeface font_iransans;

    // The first four arrays are parallel and indexed by question position, which is also the
    // status bar child id and the slot in the answers and time strings. The sp_ arrays are indexed
    // by spinner position, one entry per lesson, and sp_q_index holds the lesson's first question
    // position as text.
    private String[] q_id, type_q, id_lesson, text_question, sp_id_lesson, sp_value_lesson,sp_count_q_lesson, sp_q_index;

    // Zero-based position of the question currently shown.
    private int counter = 0;
    // Taken from total_question in the reply and used for bounds checks and the answered
    // percentage. It is expected to match the number of questions returned.
    private int count_question = 0;
    private int q_index = 0;
    private int count_lesson = 0;

    private Spinner sp_lesson;
    private TextView tv_status_number;
    private TextView tv_timer;
    private ProgressBar status_answer;
    // Letter a to d for the checked option, or n when none is checked or the button text is not 1
    // to 4.
    private String uesr_answer;
    // Becomes 1 while the last question is shown, so the next button opens the finish dialog
    // instead of moving on.
    private int check_next_and_finish = 0;
    private int check_finish_time = 0;

    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    // di_finish_exam is created once in onCreate and shown again by the timer, menu, next and back
    // handlers. It becomes non-cancelable once time has run out.
    private Dialog di, di_objection,di_finish_exam;

    private Button btn_next, btn_back;
    private CountDownTimer countdowntimer;
    private RadioGroup radio_group_answers;

    ApiUrl apiUrl = new ApiUrl();

    // One queue serves the exam load, objection and save requests. The request field is
    // overwritten by each new request.
    private RequestQueue requestQueue;
    private StringRequest request;
    public Handler mHandler;

    public boolean continue_or_stop;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.do_exam_full);
        // Lays the window out right to left to suit the Persian interface text.
        this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final ActionBar actionBar = getSupportActionBar();
        // Keeps the screen awake for the whole exam.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 16 to 19 the queue gets a HurlStack built around TLSSocketFactory. If building
        // that factory throws either checked exception, the code falls back to a default
        // HurlStack, so a queue always exists.
        if (android.os.Build.VERSION.SDK_INT >= 16 && android.os.Build.VERSION.SDK_INT <= 19) {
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
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }
        // The finish dialog exists before the request is sent, because the reply handler may need
        // to show it at once when time is already over.
        di_finish_exam = new Dialog(this);
        di_finish_exam.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_finish_exam.setCancelable(true);

        mydb = new DbHelper(this);
        // Column 1 of the stored user row is the username and column 2 is the password. The cursor
        // returned by query_user is read without moving it first.
        Cursor user = mydb.query_user();
        username = user.getString(1);
        password = user.getString(2);
        user.close();
        test_id = getIntent().getStringExtra("test_id");
        package_id = getIntent().getStringExtra("package_id");
        // A missing package_id is sent as n, so the POST always carries a value.
        if (package_id == null) {
            package_id = "n";
        }
        final HorizontalScrollView hor_scroll = (HorizontalScrollView) findViewById(R.id.hz_scroll);
        // Scrolling is posted so it runs after layout, when the scroll range is known. Called
        // earlier, fullScroll would have nothing to scroll.
        hor_scroll.post(new Runnable() {
            @Override
            public void run() {
                hor_scroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
        ln_layout = (LinearLayout) findViewById(R.id.ln_answer);
        wb_text_question = (WebView) findViewById(R.id.text_question);
        // JavaScript is enabled for the question HTML shown in the WebView.
        wb_text_question.getSettings().setJavaScriptEnabled(true);
        sp_lesson = (Spinner) findViewById(R.id.sp_lesson);
        font_iransans = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_status_number = (TextView) findViewById(R.id.tv_status);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setEnabled(false);
        status_answer = (ProgressBar) findViewById(R.id.status_answer);
        radio_group_answers = (RadioGroup) findViewById(R.id.grp_option_answer);
        option_a = (RadioButton) findViewById(R.id.option_a);
        option_b = (RadioButton) findViewById(R.id.option_b);
        option_c = (RadioButton) findViewById(R.id.option_c);
        option_d = (RadioButton) findViewById(R.id.option_d);

        // Each option saves the answer into the row as soon as it is tapped, not only when the
        // user navigates away.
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
        // Toggles the timer text between two colours and shows the current raw colour int in a
        // toast.
        tv_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int get_text_color = tv_timer.getCurrentTextColor();
                Toast.makeText(getApplicationContext(), "size" + get_text_color, Toast.LENGTH_LONG).show();
                // getCurrentTextColor returns a packed ARGB int, so the comparison is against a
                // fixed int rather than a colour string.
                if (get_text_color == -11184811) {
                    tv_timer.setTextColor(Color.parseColor("#B9DFDC"));
                } else {
                    tv_timer.setTextColor(Color.parseColor("#555555"));
                }

            }
        });
        // On the last question load_q has set the flag to 1, so the same button finishes the exam.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check_next_and_finish == 0) {
                    load_q("next", 0);
                } else {
                    dialog_finish_exam();
                }
            }
        });
        // Stepping back from question zero is ignored inside load_q, and the button is hidden
        // there anyway.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_q("back", 0);
            }
        });

        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Only a lesson other than the current question's jumps to its first question, so
                // load_q's own setSelection keeps the question it shows.
                if (!sp_id_lesson[position].equals(id_lesson[counter])) {
                    // sp_q_index holds the lesson's first position as text. load_q maps an index
                    // of 1 to 0, so a lesson reporting q_index 1 opens question zero.
                    q_index = Integer.parseInt(sp_q_index[position]);
                    load_q("lesson", q_index);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        // Without an active connected network, nothing is requested and the retry dialog is shown
        // instead.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_doexam, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // The first entry of response_tests_details carries the success flag, the
                        // ids, the counts, the duration and the server copy of the answers and
                        // times.
                        JSONArray array_test_details = obj.getJSONArray("response_tests_details");
                        JSONObject test_details = array_test_details.getJSONObject(0);
                        // When success is false, a non-cancelable alert shows the server message,
                        // and its only button opens the test details screen.
                        if (test_details.getString("success").equals("false")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(DoExamFull.this).create();
                            alertDialog.setMessage(test_details.getString("message"));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(DoExamFull.this, TestsFullDetails.class);
                                    i.putExtra("test_id", test_id);
                                    startActivity(i);
                                }
                            });
                            alertDialog.show();
                        } else {
                            actionBar.setTitle("" + test_details.getString("test_id"));
                            exam_id = test_details.getString("exam_id");
                            count_lesson = Integer.parseInt(test_details.getString("count_lesson"));
                            count_question = Integer.parseInt(test_details.getString("total_question"));
                            tv_status_number.setText("سوال 1" + " از " + count_question);
                            long test_duration = Long.parseLong(test_details.getString("duration"));
                            // test_order_table creates the local row on first entry, or refreshes
                            // it, and returns the seconds since first start, or null for a new
                            // row. Duration is in minutes, so for example 90 minutes is 5400 s;
                            // with 600 s already elapsed the timer starts at 4800 s.
                            Long get_last_time_start_exam = test_order_table(test_details.getString("exam_id"), test_details.getString("duration"), test_details.getString("answers"), test_details.getString("time_answer"));
                            if (get_last_time_start_exam != null && get_last_time_start_exam < (test_duration * 60)) {
                                timer_test((test_duration * 60) - get_last_time_start_exam);

                            } else if (get_last_time_start_exam != null && get_last_time_start_exam >= (test_duration * 60)) {
                                // exam time is already over
                                di_finish_exam.setCancelable(false);
                                // No timer is started in this case. The questions below still
                                // load, but the dialog cannot be dismissed.
                                dialog_finish_exam();
                            } else {
                                timer_test(test_duration * 60);
                            }
                            // The question arrays are sized from the reply, one slot per question
                            // in server order.
                            JSONArray array_test = obj.getJSONArray("response_test_question");
                            q_id = new String[array_test.length()];
                            type_q = new String[array_test.length()];
                            id_lesson = new String[array_test.length()];
                            text_question = new String[array_test.length()];

                            for (int i = 0; i < array_test.length(); i++) {
                                JSONObject question_test = array_test.getJSONObject(i);
                                q_id[i] = question_test.getString("q_id");
                                type_q[i] = question_test.getString("type_q");
                                text_question[i] = question_test.getString("question");
                                id_lesson[i] = question_test.getString("id_lesson");
                            }
                            // one numbered item per question in the status bar
                            for (int i = 0; i < array_test.length(); i++) {
                                TextView text_status_bar = new TextView(DoExamFull.this);
                                text_status_bar.setId(i);
                                text_status_bar.setText("" + (i + 1));
                                text_status_bar.setTextSize(15);
                                text_status_bar.setWidth(120);
                                text_status_bar.setHeight(100);
                                text_status_bar.setGravity(17);
                                text_status_bar.setPadding(10, 10, 10, 10);
                                if (i == 0) {
                                    text_status_bar.setBackgroundColor(Color.parseColor("#33CC99"));
                                    text_status_bar.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    text_status_bar.setBackgroundColor(Color.parseColor("#fcb017"));
                                    text_status_bar.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(10, 10, 10, 10);
                                text_status_bar.setLayoutParams(layoutParams);
                                text_status_bar.setOnClickListener(listener);
                                ln_layout.addView(text_status_bar);
                            }

                            // The question HTML is wrapped with an @font-face rule pointing to the
                            // bundled font and right-aligned text. Only the first question is
                            // shown here.
                            String htmlText  = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;"
                                    +"src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
                                    +"body,p,span {font-family: MyFont;font-size: medium;text-align:right;}"
                                    +"</style></head>"
                                    +"<body>"
                                    +text_question[0]
                                    +"</body></html>"
                                    +"" ;

                            wb_text_question.loadDataWithBaseURL("",htmlText,"text/html","UTF-8", "");
                            final HorizontalScrollView hor_scroll = (HorizontalScrollView) findViewById(R.id.hz_scroll);
                            hor_scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    hor_scroll.fullScroll(View.FOCUS_RIGHT);
                                }
                            });
                            // Each spinner label joins the lesson name, its question count and a
                            // word meaning questions. The count and first index are kept
                            // separately for navigation.
                            JSONArray array_test_lesson = obj.getJSONArray("response_test_lessons");
                            sp_id_lesson = new String[array_test_lesson.length()];
                            sp_value_lesson = new String[array_test_lesson.length()];
                            sp_count_q_lesson = new String[array_test_lesson.length()];
                            sp_q_index = new String[array_test_lesson.length()];
                            for (int i = 0; i < array_test_lesson.length(); i++) {
                                JSONObject lesson_test = array_test_lesson.getJSONObject(i);
                                sp_id_lesson[i] = lesson_test.getString("lesson_id");
                                sp_value_lesson[i] = lesson_test.getString("lesson_name") + " " + lesson_test.getString("lesson_question") + " سوال";
                                sp_count_q_lesson[i] = lesson_test.getString("lesson_question");
                                sp_q_index[i] = lesson_test.getString("q_index");
                            }
                            // Setting the adapter makes the spinner report its initial selection
                            // to the listener. That listener jumps only if the first lesson
                            // differs from question zero's lesson.
                            sp_lesson.setAdapter(new Sp_Lesson_ar(DoExamFull.this, R.layout.sp_search_test, sp_value_lesson));
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        dialog_connection();
                    }
                    // Reached on both the success and the false-flag paths, so the loading dialog
                    // never stays up after a reply.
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
                    // The body is sent as form fields: the credentials, test_id and package_id.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("test_id", test_id);
                    params.put("package_id", package_id);
                    return params;
                }
            };
            // The progress dialog is assigned after queueing. Volley delivers replies on the main
            // thread, so listeners that dismiss it run only after onCreate has returned and the
            // field is set.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(DoExamFull.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button on the loading dialog opens the test details screen for the same
            // test.
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(DoExamFull.this, TestsFullDetails.class);
                    i.putExtra("test_id", test_id);
                    startActivity(i);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }


    }

    // Non-cancelable dialog whose retry button finishes this activity and starts it again with the
    // same intent, so the whole load repeats.
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_di_connection = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_di_connection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = getIntent();
                finish();
                startActivity(i);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    // With every option cleared, save_answer finds no checked button and records n for the current
    // question.
    public void eraser_answer() {
        radio_group_answers.clearCheck();
        save_answer();
        Toast.makeText(getApplicationContext(), "گزینه انتخابی حذف شد", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_doexam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps the action bar items to reload, clear answer, objection and finish. Unknown items
        // fall through to the superclass.
        switch (item.getItemId()) {

            case R.id.btn_refresh:
                refresh_page();
                break;
            case R.id.btn_eraser:
                eraser_answer();
                break;
            case R.id.btn_obj:
                dialog_objection();
                break;
            case R.id.btn_finish:
                dialog_finish_exam();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Returns false when there is no active network, because getActiveNetworkInfo returns null in
    // that case.
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    // Shared by every status bar item. The view id was set to the question position in onCreate.
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            load_q("counter", id);
        }

    };


    // seconds is converted to milliseconds and the timer ticks every second. For example, 3725 s
    // remaining shows 01:02:05.
    public void timer_test(final long seconds) {
        countdowntimer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long totalSecs = millisUntilFinished / 1000;
                long hours = totalSecs / 3600;
                long minutes = (totalSecs % 3600) / 60;
                long secs = totalSecs % 60;
                String time = String.format("%02d:%02d:%02d", hours, minutes, secs);
                tv_timer.setText("" + time);
                // Below 40 seconds the timer background starts blinking on each tick.
                if (totalSecs < 40) {
                    blink_finish_exam_animate();
                }
                // Every tick stamps finish_time in the row, so it always holds the last moment the
                // exam was running.
                update_exam_time();
            }

            // At zero the finish dialog becomes non-cancelable, so the user must submit.
            public void onFinish() {
                tv_timer.setText("پایان آزمون");
                di_finish_exam.setCancelable(false);
                dialog_finish_exam();
                check_finish_time = 1;
            }
        }.start();

    }

    // Mode next adds 1 unless on the last question, back subtracts 1 unless on the first, counter
    // jumps to index, and lesson jumps to index with 1 mapped to 0. An unrecognised mode keeps
    // counter. Modes are compared by reference, so only string literals, as every caller passes,
    // match.
    public void load_q(String lesson_or_counter, int index) {
        int indexOf;
        int indexlesson;
        int index_counter;
        // indexOf is the position of the question shown before the move. The time spent is booked
        // against that position, not the new one.
        String current_question_id = q_id[counter];
        indexOf = Arrays.asList(q_id).indexOf(current_question_id);
        index_counter = counter;
        if (lesson_or_counter == "next" && index_counter < (count_question - 1)) {
            counter = index_counter + 1;

        }
        if (lesson_or_counter == "back") {
            if (index_counter > 0) {
                counter = index_counter - 1;

            }
        }
        if (lesson_or_counter == "counter") {
            counter = index;
        }
        if (lesson_or_counter == "lesson") {
            if (index == 1) {
                index = 0;
            }
            counter = index;
        }

        // Keeps the spinner on the new question's lesson. The listener fired by setSelection sees
        // matching lessons and does not jump again.
        String current_lesson_q = id_lesson[counter];

        ArrayList<String> myArrayList = new ArrayList<String>(Arrays.asList(sp_id_lesson));
        indexlesson = myArrayList.indexOf(current_lesson_q);
        sp_lesson.setSelection(indexlesson);


        // The back button is hidden on question zero, and the next button turns into finish on the
        // last question.
        if (counter == 0) {
            btn_back.setEnabled(false);
            btn_back.setVisibility(View.INVISIBLE);
        } else {
            btn_back.setEnabled(true);
            btn_back.setVisibility(View.VISIBLE);
        }

        if (counter == (count_question - 1)) {
            btn_next.setText("پایان آزمون");
            check_next_and_finish = 1;
        } else {
            btn_next.setText("بعدی");
            check_next_and_finish = 0;
        }
        // Row columns follow the CREATE TABLE order: 4 start_time, 5 finish_time, 6 last_time, 7
        // answers, 8 time_answer.
        Cursor res = load_question(exam_id);
        String get_answer = res.getString(7).toString();
        String get_time_answer = res.getString(8).toString();
        String get_start_time = res.getString(6).toString();
        // Each split gives one slot per question, where n means no answer or no time yet. Indexing
        // assumes the server strings hold a slot for every position.
        String[] get_current_answers = get_answer.split(",");
        String[] get_current_times_answers = get_time_answer.split(",");
        String get_time = get_current_times_answers[indexOf];
        res.close();
        radio_group_answers = (RadioGroup) findViewById(R.id.grp_option_answer);
        int selectedId = radio_group_answers.getCheckedRadioButtonId();
        String get_answer_status = get_current_answers[counter];
        RadioButton radio_check = (RadioButton) findViewById(selectedId);
        if (radio_group_answers.getCheckedRadioButtonId() != -1) {
            if (radio_check.getText().equals("1")) {
                uesr_answer = "a";
            } else if (radio_check.getText().equals("2")) {
                uesr_answer = "b";
            } else if (radio_check.getText().equals("3")) {
                uesr_answer = "c";
            } else if (radio_check.getText().equals("4")) {
                uesr_answer = "d";
            } else {
                uesr_answer = "n";
            }
        } else {
            uesr_answer = "n";
        }
        Long tsLong = System.currentTimeMillis() / 1000;
        String str_timestamp;
        str_timestamp = tsLong.toString();
        // time spent on the question that was shown before this call
        Long now_time = tsLong - Long.parseLong(get_start_time);
        if (!get_time.equals("n")) {
            now_time += Long.parseLong(get_time);
        }
        String get_answer_f = now_time.toString();
        // Only the time slot of the previous question changes. The answers string is written back
        // as read.
        get_current_times_answers[indexOf] = get_answer_f;
        String str_join_answer = TextUtils.join(",", get_current_answers);
        String str_join_time = TextUtils.join(",", get_current_times_answers);
        update_question(exam_id, str_join_answer, str_join_time);
        // The new question's saved letter is restored after clearing. Checking programmatically
        // does not fire the click listeners, so nothing is saved here.
        radio_group_answers.clearCheck();
       if (get_answer_status.equals("a")) {
           option_a.setChecked(true);
       } else if (get_answer_status.equals("b")) {
           option_b.setChecked(true);
       } else if (get_answer_status.equals("c")) {
           option_c.setChecked(true);
       } else if (get_answer_status.equals("d")) {
           option_d.setChecked(true);
       } else {
           radio_group_answers.clearCheck();
       }
       String htmlText  = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;"
               +"src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
               +"body,p,span {font-family: MyFont;font-size: medium;text-align:right;}"

               +"</style></head>"
               +"<body>"
               +text_question[counter]
               +"</body></html>"
               +"" ;
       wb_text_question.loadDataWithBaseURL("",htmlText  ,"text/html","UTF-8", "");
       tv_status_number.setText("سوال " + (counter + 1) + " از " + count_question);
       // Answered items turn dark grey, the current item green, and other unanswered items orange.
       // The current item's colour is set after the answered one, so it wins.
       for (int i = 0; i < ln_layout.getChildCount(); i++) {
           TextView textView = (TextView) ln_layout.getChildAt(i);
           if (!get_current_answers[i].equals("n")) {
               textView.setBackgroundColor(Color.parseColor("#505050"));
               textView.setTextColor(Color.parseColor("#FFFFFF"));
           }
           if (i == counter) {
               textView.setBackgroundColor(Color.parseColor("#33CC99"));
               textView.setTextColor(Color.parseColor("#FFFFFF"));
           }
           if ((i != counter) && (get_current_answers[i].equals("n"))) {
               textView.setBackgroundColor(Color.parseColor("#fcb017"));
               textView.setTextColor(Color.parseColor("#FFFFFF"));
           }
       }
       // last_time is reset to now, so the next navigation measures only time spent on the
       // question shown now.
       SQLiteDatabase db = mydb.getWritableDatabase();
       ContentValues cv = new ContentValues();
       cv.put("last_time", str_timestamp);
       db.update("user_test", cv, "exam_id=? AND test_type='test_full' ", new String[]{String.valueOf(exam_id)});

   }
    // Maps the checked button's text 1 to 4 to a letter, or n when nothing is checked, stores it
    // in the current slot, and updates the answered percentage.
    public void save_answer() {
        Cursor res = load_question(exam_id);
        String get_answer = res.getString(7).toString();
        String get_time_answer = res.getString(8).toString();
        String get_start_time = res.getString(6).toString();
        String[] get_current_answers = get_answer.split(",");
        String[] get_current_times_answers = get_time_answer.split(",");
        // Reads the current question's time slot; it uses counter directly, unlike load_q.
        String get_time = get_current_times_answers[counter];
        res.close();
        radio_group_answers = (RadioGroup) findViewById(R.id.grp_option_answer);
        RadioButton radio_check = (RadioButton) findViewById(radio_group_answers.getCheckedRadioButtonId());
        if (radio_group_answers.getCheckedRadioButtonId() != -1) {
            if (radio_check.getText().equals("1")) {
                uesr_answer = "a";
            } else if (radio_check.getText().equals("2")) {
                uesr_answer = "b";
            } else if (radio_check.getText().equals("3")) {
                uesr_answer = "c";
            } else if (radio_check.getText().equals("4")) {
                uesr_answer = "d";
            } else {
                uesr_answer = "n";
            }
        } else {
            uesr_answer = "n";
        }
        Long tsLong = System.currentTimeMillis() / 1000;

        Long now_time = tsLong - Long.parseLong(get_start_time);
        if (!get_time.equals("n")) {
            now_time += Long.parseLong(get_time);
        }
        String get_answer_f = now_time.toString();
        get_current_answers[counter] = uesr_answer;
        get_current_times_answers[counter] = get_answer_f;
        String str_join_answer = TextUtils.join(",", get_current_answers);
        String str_join_time = TextUtils.join(",", get_current_times_answers);
        // update_question receives the rebuilt answers and the time_answer string exactly as read,
        // so this method leaves per-question times unchanged.
        update_question(exam_id, str_join_answer, get_time_answer);
        int count_answer = 0;
        for (int i = 0; i < count_question; i++) {
            if (!get_current_answers[i].equals("n")) {
                count_answer++;
            }
        }
        // Integer percentage of answered slots. For example, 7 of 40 gives 700 / 40 = 17. A
        // count_question of zero would throw ArithmeticException.
        int statue_q = (count_answer * 100) / count_question;
        status_answer.setProgress(statue_q);
   }

    // Animates the timer background from white to red and back over 800 ms. ArgbEvaluator blends
    // the colour channels instead of interpolating the raw ints, and the animation repeats
    // indefinitely.
    public void blink_finish_exam_animate() {
        ObjectAnimator anim = ObjectAnimator.ofInt(tv_timer, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(800);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.start();

    }

    // The objection text is trimmed and its newlines become <br /> before it is posted for the
    // current question. Offline, only a toast is shown. The dialog stays open after sending, and
    // only the close icon dismisses it.
    private void dialog_objection() {
        di_objection = new Dialog(this);
        di_objection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_objection.setContentView(R.layout.dialog_send_objection);
        Button btn_send_obj = (Button) di_objection.findViewById(R.id.btn_send);
        btn_send_obj.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText text_objection = (EditText) di_objection.findViewById(R.id.txt_comment);
                String objection = text_objection.getText().toString().trim();
                if (isNetworkAvailable()) {
                    String s = objection.toString();
                    s = s.replaceAll("\\n", "<br />");
                    postData_Add_Objection(q_id[counter], type_q[counter], s);
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView img_di_close = (ImageView) di_objection.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                di_objection.dismiss();
            }
        });
        di_objection.setCancelable(false);
        di_objection.show();

    }

    // Both the closed spinner and its dropdown use getCustomView. It inflates a fresh row every
    // time, without reusing convertView, and sets the lesson label in the bundled font.
    public class Sp_Lesson_ar extends ArrayAdapter<String> {
        public Sp_Lesson_ar(Context context, int drp_manu, String[] values) {
            super(context, drp_manu, values);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View View_Spinner = inflater.inflate(R.layout.sp_search_test, parent, false);
            TextView txt_spinner = (TextView) View_Spinner.findViewById(R.id.tv_title_item);
            txt_spinner.setText("" + sp_value_lesson[position]);
            txt_spinner.setTypeface(font_iransans);
            return View_Spinner;
        }
    }

    // Confirms first, then restarts the activity with the same intent. The local row survives, so
    // test_order_table finds it and the timer resumes from the remaining time.
    private void refresh_page() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("در صورتی که تصاویر سوال در آزمون به درستی نمایش داده نشده است می توانید صفحه را مجدد بارگذاری نمایید. آیا صفحه مجددا بارگذاری شود ؟");
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
                Intent i_refresh = getIntent();
                startActivity(i_refresh);
            }
        });

        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // The content and listener are set again on each call on the one shared dialog. The button
    // submits start_time and finish_time along with the stored answers and times.
    private void dialog_finish_exam() {
        di_finish_exam.setContentView(R.layout.dialog_finish_exam_order);
        Button btn_finish_exam = (Button) di_finish_exam.findViewById(R.id.btn_finish);
        btn_finish_exam.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Cursor res = load_question(exam_id);
                String get_answer = res.getString(7).toString();
                String get_time_answer = res.getString(8).toString();
                String get_start_time = res.getString(4).toString();
                String get_finish_time = res.getString(5).toString();
                res.close();
                Save_Exam(get_answer, get_time_answer, get_start_time, get_finish_time);
            }
        });

        di_finish_exam.show();
    }

    // Returns the seconds since the exam was first started, or null when the exam row is new.
    public Long test_order_table(String exam_id_str, String duration, String answer_q, String times_answer_q) {
        Long now_sub = null;
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues cv_order = new ContentValues();
        Long tsLong = System.currentTimeMillis() / 1000;
        String timestamp = tsLong.toString();
        if (!mydb.check_table("user_test")) {
            db.execSQL("CREATE TABLE user_test(exam_id TEXT,test_id TEXT,test_type TEXT,duration TEXT,start_time TEXT,finish_time TEXT,last_time TEXT,answers TEXT,time_answer TEXT)");
        }
        int check_row = mydb.query_check_row("user_test", "exam_id", exam_id_str);
        if (check_row == 0) {
            cv_order.put("exam_id", exam_id_str);
            cv_order.put("test_id", test_id);
            cv_order.put("test_type", "test_full");
            cv_order.put("duration", duration);
            cv_order.put("start_time", timestamp);
            cv_order.put("finish_time", timestamp);
            cv_order.put("last_time", timestamp);
            cv_order.put("answers", answer_q);
            cv_order.put("time_answer", times_answer_q);
            db.insert("user_test", null, cv_order);
        } else {
            cv_order.put("finish_time", timestamp);
            cv_order.put("last_time", timestamp);
            db.update("user_test", cv_order, "exam_id=? AND test_type='test_full' ", new String[]{String.valueOf(exam_id_str)});
            Cursor res = db.rawQuery("SELECT * FROM user_test where exam_id=? AND test_type='test_full' ", new String[]{String.valueOf(exam_id_str)});
            res.moveToFirst();
            String get_start_time = res.getString(4).toString();
            res.close();
            now_sub = tsLong - Long.parseLong(get_start_time);
        }
        return now_sub;
    }

    // Returns a cursor over all columns of the exam's row, already moved to the first match. The
    // caller must close it. With no matching row, the callers' getString calls throw.
    public Cursor load_question(String exam_id_str) {
        SQLiteDatabase db = mydb.getWritableDatabase();
        Cursor res = db.rawQuery("select * from " + "user_test" +" where exam_id= ? AND test_type='test_full' "  , new String[]{String.valueOf(exam_id_str)});
        res.moveToFirst();
        return res;
    }

    // Called on every timer tick, so finish_time trails the running clock by at most one second.
    public void update_exam_time() {
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        Long tsLong = System.currentTimeMillis() / 1000;
        String str_timestamp = tsLong.toString();
        cv.put("finish_time", str_timestamp);
        db.update("user_test", cv, "exam_id=? AND test_type='test_full' ", new String[]{String.valueOf(exam_id)});
    }

    // The first argument is matched against the exam_id column. Both stored strings in that row
    // are replaced wholesale.
    public void update_question(String q_id, String s_answer, String t_answer) {
        Long tsLong = System.currentTimeMillis() / 1000;
        String timestamp = tsLong.toString();
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("time_answer", t_answer);
        cv.put("answers", s_answer);
        db.update("user_test", cv, "exam_id=? AND test_type='test_full' ", new String[]{String.valueOf(q_id)});

    }

    // On a true success flag a confirmation toast is shown; otherwise the server message is shown.
    // The cancel button only hides the progress dialog, and the queued request still completes.
    public void postData_Add_Objection(final String q_id, final String type_q, final String text_objection) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_question, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj_add_objection = new JSONObject(response);
                    if (obj_add_objection.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), "اعتراض شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + obj_add_objection.getString("message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException err) {
                    err.printStackTrace();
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
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                params.put("q_id", q_id);
                params.put("exam_id", exam_id);
                params.put("typeq", type_q);
                params.put("test_id", test_id);
                params.put("test_type", "test_full");
                params.put("text_objection", text_objection);
                return params;
            }
        };
        requestQueue.add(request);
        dialog_load = new ProgressDialog(DoExamFull.this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();

    }

    // Sends the stored answers, times and timestamps with the credentials. On a true success flag
    // it opens ResultExamFull for this exam_id; otherwise it shows the server message. JSON errors
    // are only logged.
    public void Save_Exam(final String answers, final String time_answers, final String start_time, final String finish_time) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_doexam_save, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject test_save = new JSONObject(response);
                    if (test_save.getString("success").equals("true")) {
                        Intent i = new Intent(DoExamFull.this, ResultExamFull.class);
                        i.putExtra("exam_id", exam_id);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "" + test_save.getString("message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException err) {
                    err.printStackTrace();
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
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                params.put("exam_id", exam_id);
                params.put("answers", answers);
                params.put("time_answers", time_answers);
                params.put("start_time", start_time);
                params.put("finish_time", finish_time);
                return params;
            }
        };
        requestQueue.add(request);
        dialog_load = new ProgressDialog(DoExamFull.this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }
    @Override
    protected void onDestroy() {
        // Stopping the timer keeps ticks from writing to the database or showing the finish dialog
        // after the activity is gone.
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key opens the finish dialog instead of leaving the exam.
        dialog_finish_exam();
    }
}
