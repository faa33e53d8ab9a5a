/*
 * Runs a timed multiple-choice exam screen. It posts the stored credentials and the test id to the
 * exam endpoint, builds a row of numbered question tiles, and shows each question as right-aligned
 * HTML in a WebView. Progress lives in one local SQLite row of user_test, keyed by exam_id and
 * test_type 'test'. Its answers and time_answer columns are comma-separated lists with "n" for an
 * empty slot, and save_answer, load_q and the finish dialog each read, edit and rewrite them. A
 * CountDownTimer resumed from the row's start_time drives the clock, and finishing sends the
 * stored values through Save_Exam.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DoExam extends AppCompatActivity {
    /**
     * Local database helper; every read and write of the user_test row goes through the database
     * it opens.
     */
    DbHelper mydb;
    private WebView wb_text_question;
    private TextView tv_timer, tv_status_number;
    private RadioButton option_a, option_b, option_c, option_d, option_non;
    private Button btn_next, btn_back;
    private RadioGroup radio_group_answers;


    /**
     * count_question holds the server's total_question and bounds navigation and the progress
     * percentage; check_finish_time is set to 1 when the countdown reaches zero.
     */
    private int count_question = 0, check_finish_time = 0;
    /**
     * uesr_answer holds the letter a to d, or "n" for no choice, derived from the checked radio
     * button; retry_exam stays "0" unless the launching intent passes a value, and "1" hides the
     * score guess fields in the finish dialog.
     */
    private String uesr_answer, retry_exam = "0";
    private LinearLayout ln_layout, ln_parent;

    private Dialog di, di_finish_exam, di_objection;
    /**
     * Parallel arrays filled from response_test_question, indexed by the same question position as
     * counter and the tile ids.
     */
    private String[] q_id, type_q, text_question;
    private String username, password, test_id, package_id, exam_id;
    private StringRequest request;
    private RequestQueue requestQueue;
    private ProgressBar status_answer;
    public boolean continue_or_stop;
    ProgressDialog dialog_load;
    /**
     * counter is the index of the question on screen; check_next_and_finish is 1 while the last
     * question is shown so the next button opens the finish dialog; tapped holds the index of the
     * tile last clicked.
     */
    private int counter = 0, check_next_and_finish = 0, tapped = 0;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    public Handler mHandler;
    private CountDownTimer countdowntimer;
    ApiUrl apiUrl = new ApiUrl();


    /**
     * Shared by every question tile; each tile's view id is its zero-based question index, so the
     * clicked view's id becomes the target index that load_q reads through tapped.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tapped = v.getId();
            load_q("counter");
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.do_exam);
        View rootView = getWindow().getDecorView();
        // Forces right-to-left layout for the whole window, which also puts the first question
        // tile at the right end of the horizontal strip.
        rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        final ActionBar actionBar = getSupportActionBar();
        //TO KEEP THE SCREEN ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android versions from Jelly Bean through KitKat get a Volley stack built on the custom
        // TLSSocketFactory; if building it throws, a plain HurlStack is used instead so the queue
        // is still created.
        HurlStack stack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Older versions use a custom TLS socket factory.
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            //for post and get request
            requestQueue = Volley.newRequestQueue(this, (HttpStack) stack);
        } else {
            //for post and get request
            requestQueue = Volley.newRequestQueue(this);
        }
        //creating dialog test finish
        di_finish_exam = new Dialog(this);
        di_finish_exam.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Starts cancelable; the timer end and the expired-resume path switch it to non-cancelable
        // before showing it, so the user cannot dismiss it there.
        di_finish_exam.setCancelable(true);


        //Object Db Helper
        mydb = new DbHelper(this);
        //Load Data From Database To Variables
        Cursor Db_Value_Pro = mydb.query_user();
        // Credentials are read from columns 1 and 2 of the user cursor and sent with every request
        // this screen makes.
        username = Db_Value_Pro.getString(1);
        password = Db_Value_Pro.getString(2);
        Db_Value_Pro.close();
        //get test id from prev activity
        test_id = getIntent().getStringExtra("test_id");
        package_id = getIntent().getStringExtra("package_id");
        // A missing package_id is sent to the server as "n".
        if (package_id == null) {
            package_id = "n";
        }
        if (getIntent().getStringExtra("retry_exam") != null) {
            retry_exam = getIntent().getStringExtra("retry_exam");
        }

        final HorizontalScrollView hor_scroll = (HorizontalScrollView) findViewById(R.id.hz_scroll);
        // post defers the scroll until the strip has been laid out, so fullScroll has a measured
        // width to work with.
        hor_scroll.post(new Runnable() {
            @Override
            public void run() {
                hor_scroll.fullScroll(View.FOCUS_RIGHT);
            }
        });


        ln_layout = (LinearLayout) findViewById(R.id.ln_answer);
        wb_text_question = (WebView) findViewById(R.id.text_question);
        // JavaScript is enabled for the question HTML loaded into this view.
        wb_text_question.getSettings().setJavaScriptEnabled(true);
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_status_number = (TextView) findViewById(R.id.tv_status);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_back = (Button) findViewById(R.id.btn_back);
        // The screen starts on question 0, where going back is not possible; load_q re-enables the
        // button for later questions.
        btn_back.setEnabled(false);
        //progress of answered questions
        status_answer = (ProgressBar) findViewById(R.id.status_answer);

        radio_group_answers = (RadioGroup) findViewById(R.id.grp_option_answer);
        option_a = (RadioButton) findViewById(R.id.option_a);
        option_b = (RadioButton) findViewById(R.id.option_b);
        option_c = (RadioButton) findViewById(R.id.option_c);
        option_d = (RadioButton) findViewById(R.id.option_d);


        // Every option click stores the choice at once through save_answer, so it survives
        // navigation, a reload or a restart of the activity.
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


        tv_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text color is compared with a fixed color value to decide which of
                // the two colors to set, so each tap flips the timer text between them.
                if (tv_timer.getCurrentTextColor() == -11184811) {
                    tv_timer.setTextColor(Color.parseColor("#B9DFDC"));
                } else {
                    tv_timer.setTextColor(Color.parseColor("#555555"));
                }
            }
        });


        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On the last question load_q sets check_next_and_finish to 1, which turns this
                // button into the finish action.
                if (check_next_and_finish == 0) {
                    load_q("next");
                } else {
                    dialog_finish_exam();
                }
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                load_q("back");
            }
        });


        // Without a connection no request is made and only the retry dialog is shown.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_doexam, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray dd = jsonObject.getJSONArray("response_tests_details");
                        JSONObject jo2 = dd.getJSONObject(0);
                        /////////////// Check Exam If Available ///////////////
                        if (!jo2.getString("success").equals("false")) {
                            actionBar.setTitle("" + jo2.getString("test_id"));
                            exam_id = jo2.getString("exam_id");
                            // count_question comes from total_question, not from the length of the
                            // question array parsed below.
                            count_question = Integer.parseInt(jo2.getString("total_question"));
                            tv_status_number.setText("سوال 1 از " + count_question);
                            // duration is in minutes; it is multiplied by 60 for every comparison
                            // and timer call below.
                            long Exam_Duration = Long.parseLong(jo2.getString("duration"));
                            // test_order_table creates or resumes the local row and returns null
                            // on a first start, or the seconds elapsed since the stored
                            // start_time.
                            Long last_start_exam = test_order_table(jo2.getString("exam_id"), jo2.getString("duration"), jo2.getString("answers"), jo2.getString("time_answer"));
                            if (last_start_exam != null) {
                                // Worked example: a 30 minute exam is 1800 seconds; resuming 600
                                // seconds after start_time starts the timer at 1200 seconds, while
                                // resuming at 1800 or later shows the finish dialog at once and
                                // starts no timer.
                                if (last_start_exam < (Exam_Duration * 60)) {
                                    long start_after_minutes = (Exam_Duration * 60) - last_start_exam;
                                    timer_test(start_after_minutes);
                                } else {
                                    di_finish_exam.setCancelable(false);
                                    dialog_finish_exam();
                                }
                            } else {
                                timer_test(Exam_Duration * 60);
                            }

                            JSONArray ja = jsonObject.getJSONArray("response_test_question");
                            final int count = ja.length();
                            q_id = new String[count];
                            type_q = new String[count];
                            text_question = new String[count];

                            // The first pass copies id, type and HTML text; the tiles are built in
                            // a second pass over the same count.
                            for (int i = 0; i < count; i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                q_id[i] = jo.getString("q_id");
                                type_q[i] = jo.getString("type_q");
                                text_question[i] = jo.getString("question");
                            }
                            for (int i = 0; i < count; i++) {
                                // create textview component
                                TextView tv_number = new TextView(DoExam.this);
                                // set id used as question index
                                tv_number.setId(i);
                                // put value in textview
                                tv_number.setText(i + 1 + "");
                                // set text size
                                tv_number.setTextSize(15);
                                //set fixed width
                                tv_number.setWidth(90);
                                //set fixed height
                                tv_number.setHeight(90);
                                //set text position in textview
                                tv_number.setGravity(Gravity.CENTER);
                                //set padding in textview
                                tv_number.setPadding(10, 10, 10, 10);
                                //set background and text color in textview
                                if (i == 0) {
                                    //current question
                                    tv_number.setBackgroundColor(Color.parseColor("#33CC99"));
                                    tv_number.setTextColor(Color.parseColor("#FFFFFF"));

                                } else {
                                    //unanswered question
                                    tv_number.setBackgroundColor(Color.parseColor("#fcb017"));
                                    tv_number.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                                //set margin in textview
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                param.setMargins(10, 10, 10, 10);
                                //set layout param in textview
                                tv_number.setLayoutParams(param);
                                //set click listener in textview
                                tv_number.setOnClickListener(listener);
                                // add in ln_layout
                                ln_layout.addView(tv_number);
                            }

                            // Wraps the question HTML with an @font-face rule pointing at a font
                            // in the app assets, plus right alignment and medium size, so the text
                            // follows the right-to-left layout.
                            String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}</style></head><body>" + text_question[0] + "</body></html>";
                            wb_text_question.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                            //scroll the question numbers to the right end
                            findViewById(R.id.hz_scroll).post(new Runnable() {
                                public void run() {
                                    HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.hz_scroll);
                                    sv.fullScroll(View.FOCUS_RIGHT);
                                }
                            });

                        }
                        /////////////// Exam Not Available Start ///////////////
                        else {
                            // Non-cancelable alert showing the server message, with only a back
                            // button that opens TestsDetails for the same test_id.
                            AlertDialog alertDialog = new AlertDialog.Builder(DoExam.this).create();
                            alertDialog.setMessage("خطا : " + jo2.getString("message"));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DoExam.this, TestsDetails.class);
                                    intent.putExtra("test_id", test_id);
                                    startActivity(intent);
                                }
                            });
                            alertDialog.show();

                        }
                        /////////////// Exam Not Available End ///////////////
                    } catch (JSONException e) {
                        // A malformed body or a missing key lands here and is handled like a
                        // connection failure, offering the retry dialog.
                        e.printStackTrace();
                        dialog_connection();
                    }
                    // Runs after both the success and the JSON-failure paths, so the loading
                    // dialog does not stay up.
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
                    // POST body: the stored credentials plus the test and package ids from the
                    // intent.
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("test_id", test_id);
                    hashMap.put("package_id", package_id);

                    return hashMap;

                }
            };
            // The request is queued before dialog_load is assigned; Volley delivers the response
            // on the main thread, which runs only after onCreate has returned, so the dialog
            // exists by the time a callback dismisses it.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button opens TestsDetails while the request may still be pending.
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(DoExam.this, TestsDetails.class);
                    intent.putExtra("test_id", test_id);
                    DoExam.this.startActivity(intent);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }

    }

    /**
     * Shows a non-cancelable dialog whose retry button restarts this activity with the same
     * intent, repeating the whole load from onCreate.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }


    /**
     * Clears the radio group, so save_answer then finds no checked button and writes "n" for the
     * current question, which also lowers the progress bar.
     */
    public void eraser_answer() {
        radio_group_answers.clearCheck();
        save_answer();
        Toast.makeText(getApplicationContext(), "گزینه انتخابی حذف شد", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_doexam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // finish opens the finish dialog, eraser clears the current answer, obj opens the
        // objection form and refresh offers a reload.
        switch (item.getItemId()) {
            case R.id.btn_finish:
                dialog_finish_exam();
                break;
            case R.id.btn_eraser:
                eraser_answer();
                break;
            case R.id.btn_obj:
                dialog_objection();
                break;
            case R.id.btn_refresh:
                refresh_page();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(DoExam.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Counts down time_exam_second seconds in one-second ticks. Worked example: with 3725 seconds
     * left the label reads 01:02:05, because 3725 seconds is 1 hour, 3725 % 3600 is 125 seconds or
     * 2 minutes, and 3725 % 60 is 5.
     */
    public void timer_test(long time_exam_second) {
        countdowntimer = new CountDownTimer(time_exam_second * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long countDOWN = millisUntilFinished / 1000;
                tv_timer.setText(String.format("%02d:%02d:%02d",
                        TimeUnit.SECONDS.toHours(countDOWN),
                        TimeUnit.SECONDS.toMinutes(countDOWN % 3600),
                        countDOWN % 60));
                // Below 40 seconds left, each tick starts another infinitely repeating
                // white-red-white background animation on the timer.
                if (countDOWN < 40) {
                    blink_finish_exam_animate();
                }
                //Update Finish Time During exam
                update_exam_time();
            }

            // At zero the finish dialog is made non-cancelable before it is shown, so the user can
            // only submit.
            public void onFinish() {
                tv_timer.setText("پایان آزمون");
                di_finish_exam.setCancelable(false);
                dialog_finish_exam();
                check_finish_time = 1;
            }
        }.start();

    }


    /**
     * Moves to another question and charges the elapsed time to the question being left.
     * counter_id is taken before counter changes, so it points at the old question. Next and back
     * stop at the ends, and counter mode jumps to the tapped tile index. The stored answer of the
     * new question then checks its radio button, the HTML and status label are replaced, tiles are
     * recolored, and last_time is set to now to start timing the new question.
     */
    public void load_q(String next_or_back) {
        String question_id = q_id[counter];
        List<String> list_id = Arrays.asList(q_id);
        // indexOf returns the first matching position, so this equals counter when question ids
        // are distinct.
        int counter_id = list_id.indexOf(question_id);
        //move next
        if (next_or_back == "next" && counter < count_question - 1) {
            counter = counter + 1;
        }
        //move back
        if (next_or_back == "back" && counter > 0) {
            counter = counter - 1;
        }
        //move to the tapped question
        if (next_or_back == "counter") {
            counter = tapped;
        }
        //manage back button start
        if (counter == 0) {
            btn_back.setEnabled(false);
            btn_back.setVisibility(View.INVISIBLE);
        } else {
            btn_back.setEnabled(true);
            btn_back.setVisibility(View.VISIBLE);
        }
        //manage back button end
        //Change Button Title Next With Finish If Arrive To End Question
        if (counter == count_question - 1) {
            btn_next.setText("پایان آزمون");
            check_next_and_finish = 1;
        } else {
            // Title Default Button
            btn_next.setText("بعدی");
            check_next_and_finish = 0;
        }
        //call question details to table
        Cursor Db_Value_Pro = load_question(exam_id);
        String answers = Db_Value_Pro.getString(7);
        String time_answers = Db_Value_Pro.getString(8);
        String begin_exam = Db_Value_Pro.getString(6);
        // Each list holds one entry per question, in the same order as q_id.
        String[] arr_answer = answers.split(",");
        String[] arr_time_answers = time_answers.split(",");
        String load_prev_time_answer = arr_time_answers[counter_id];
        Db_Value_Pro.close();

        //load the answers.
        int selectedId = radio_group_answers.getCheckedRadioButtonId();
        // top_answer is the stored answer of the destination question, read after counter has
        // moved.
        String top_answer = arr_answer[counter];
        RadioButton radioButton = (RadioButton) findViewById(selectedId);
        // find selected radio button in radioGroup
        if (radio_group_answers.getCheckedRadioButtonId() != -1) {
            // check by equal text of radio button
            if (radioButton.getText().equals("1")) {
                uesr_answer = "a";
            } else if (radioButton.getText().equals("2")) {
                uesr_answer = "b";
            } else if (radioButton.getText().equals("3")) {
                uesr_answer = "c";
            } else if (radioButton.getText().equals("4")) {
                uesr_answer = "d";
            } else {
                uesr_answer = "n";
            }
        } else {
            uesr_answer = "n";
        }
        // Current time in whole seconds, the same unit as the stored start_time and last_time.
        Long current_time_answer = System.currentTimeMillis() / 1000;
        String save_current_time_answer = current_time_answer.toString();
        //Update Exam Timer Table :
        Long last_update_time_answer = current_time_answer - Long.parseLong(begin_exam);
        //Check first if time answer is 'n' or not
        if (!load_prev_time_answer.equals("n")) {
            // The seconds since last_time are added to this question's stored total. Worked
            // example: last_time 1000 and now 1030 give 30, so a stored "n" becomes "30" and a
            // stored "12" becomes "42".
            Long add_to_prev_time = last_update_time_answer + Long.parseLong(load_prev_time_answer);
            arr_time_answers[counter_id] = add_to_prev_time.toString();
        } else {
            arr_time_answers[counter_id] = last_update_time_answer.toString();
        }
        String save_answer = TextUtils.join(",", arr_answer);
        String save_answer_time = TextUtils.join(",", arr_time_answers);
        // Writes the answers list back as read, along with the updated times.
        update_question(exam_id, save_answer, save_answer_time);
        ///////////////////////////////
        radio_group_answers.clearCheck();
        if (top_answer.equals("a")) {
            option_a.setChecked(true);
        } else if (top_answer.equals("b")) {
            option_b.setChecked(true);
        } else if (top_answer.equals("c")) {
            option_c.setChecked(true);
        } else if (top_answer.equals("d")) {
            option_d.setChecked(true);
        } else {
            radio_group_answers.clearCheck();
        }
        String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family:MyFont !important;font-size: medium;text-align:right;}</style></head><body>" + text_question[counter] + "</body></html>";
        wb_text_question.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        // Resets the scroll so the new question starts at its top.
        wb_text_question.scrollTo(0, 0);

        tv_status_number.setText("سوال " + (counter + 1) + " از " + count_question);

        //set answer and edit color of top label :
        for (int i = 0; i < ln_layout.getChildCount(); i++) {
            TextView tv_child = (TextView) ln_layout.getChildAt(i);
            if (!arr_answer[i].equals("n")) {
                //answered question
                tv_child.setBackgroundColor(Color.parseColor("#505050"));
                tv_child.setTextColor(Color.parseColor("#FFFFFF"));
            }
            if (i == counter) {
                //current question
                tv_child.setBackgroundColor(Color.parseColor("#33CC99"));
                tv_child.setTextColor(Color.parseColor("#FFFFFF"));
            }
            if (i != counter && arr_answer[i].equals("n")) {
                //unanswered question
                tv_child.setBackgroundColor(Color.parseColor("#fcb017"));
                tv_child.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }
        //Update Last Time To Last Question
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put("last_time", save_current_time_answer);
        db.update("user_test", data, "exam_id=? AND test_type='test' ", new String[]{exam_id});


    }


    //Stores the selected option of the current question and updates the progress
    public void save_answer() {

        // Reads the stored lists and uses counter directly as the slot index, rather than the
        // position looked up by id as in load_q.
        Cursor Db_Value_Pro = load_question(exam_id);
        String answers = Db_Value_Pro.getString(7);
        String time_answers = Db_Value_Pro.getString(8);
        String begin_exam = Db_Value_Pro.getString(6);
        String[] arr_answer = answers.split(",");
        String[] arr_time_answers = time_answers.split(",");
        // counter must be a valid index into the time list, whose length comes from the server's
        // time_answer value stored at first start.
        String load_prev_time_answer = arr_time_answers[counter];
        Db_Value_Pro.close();
        int selectedId = radio_group_answers.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) findViewById(selectedId);
        // find selected radio button in radioGroup
        if (radio_group_answers.getCheckedRadioButtonId() != -1) {
            // check by equal text of radio button
            if (radioButton.getText().equals("1")) {
                uesr_answer = "a";
            } else if (radioButton.getText().equals("2")) {
                uesr_answer = "b";
            } else if (radioButton.getText().equals("3")) {
                uesr_answer = "c";
            } else if (radioButton.getText().equals("4")) {
                uesr_answer = "d";
            } else {
                uesr_answer = "n";
            }
        } else {
            uesr_answer = "n";
        }
        Long current_time_answer = System.currentTimeMillis() / 1000;
        //Update Exam Timer Table :
        Long last_update_time_answer = current_time_answer - Long.parseLong(begin_exam);
        //Check first if time answer is 'n' or not
        if (!load_prev_time_answer.equals("n")) {
            // Same time rule as in load_q: the seconds since last_time are added to this
            // question's stored seconds, or replace an "n".
            Long add_to_prev_time = last_update_time_answer + Long.parseLong(load_prev_time_answer);
            arr_time_answers[counter] = add_to_prev_time.toString();
        } else {
            arr_time_answers[counter] = last_update_time_answer.toString();
        }

        // Only this slot changes, so answers to other questions are kept.
        arr_answer[counter] = uesr_answer;

        String save_answer = TextUtils.join(",", arr_answer);
        String save_answer_time = TextUtils.join(",", arr_time_answers);
        // Persists the joined answers list with the new choice for this exam's row.
        update_question(exam_id, save_answer, time_answers);

        // Counts the entries other than "n" over count_question slots for the percentage. Worked
        // example: 3 answered out of 8 gives 300 / 8 = 37 after integer division.
        int status_number = 0;
        for (int i = 0; i < this.count_question; i++) {
            if (!arr_answer[i].equals("n")) {
                ++status_number;
            }
        }
        //progress of the answered questions
        int takes = status_number * 100 / this.count_question;
        status_answer.setProgress(takes);
    }


    /////////////////// Blink Finish Exam Time Start //////////////
    public void blink_finish_exam_animate() {
        // Animates the timer background from white to red and back over 800 ms with ARGB
        // interpolation, repeating without end.
        ObjectAnimator colorFade = ObjectAnimator.ofInt(tv_timer, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
        colorFade.setDuration(800);
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.setRepeatCount(ObjectAnimator.INFINITE);
        colorFade.start();
    }

    /**
     * Builds a non-cancelable objection form; only the close icon dismisses it, and sending leaves
     * it open.
     */
    private void dialog_objection() {
        di_objection = new Dialog(this);
        di_objection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_objection.setContentView(R.layout.dialog_send_objection);

        //send button click
        Button btn_send = (Button) di_objection.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText txt_text_objection = (EditText) di_objection.findViewById(R.id.txt_comment);
                String TEXT_OBJ = txt_text_objection.getText().toString().trim();
                if (isNetworkAvailable()) {
                    // replace new lines with html line breaks
                    String strObj = TEXT_OBJ.toString().replaceAll("\\n", "<br />");
                    postData_Add_Objection(q_id[counter], type_q[counter], strObj);
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }

            }
        });
        //close button click on img_di_close
        ImageView img_close = (ImageView) di_objection.findViewById(R.id.img_di_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_objection.dismiss();
            }
        });

        // Disable touch outside
        di_objection.setCancelable(false);
        di_objection.show();
    }


    /**
     * Asks first, then reloads by finishing and restarting with the same intent; the local row
     * remains, so test_order_table resumes the clock from the stored start_time.
     */
    private void refresh_page() {
        final android.app.AlertDialog.Builder refresh_alertDialog = new android.app.AlertDialog.Builder(this);
        refresh_alertDialog.setMessage("در صورتی که تصاویر سوال در آزمون به درستی نمایش داده نشده است می توانید صفحه را مجدد بارگذاری نمایید. آیا صفحه مجددا بارگذاری شود ؟");
        refresh_alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                startActivity(getIntent());
            }
        });
        refresh_alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        refresh_alertDialog.create().show();
    }

    /**
     * Sets the dialog content again on each call, so the guess fields and the finish listener are
     * rebuilt every time it opens.
     */
    private void dialog_finish_exam() {
        di_finish_exam.setContentView(R.layout.dialog_finish_exam);
        LinearLayout ln_socre = (LinearLayout) di_finish_exam.findViewById(R.id.ln_socre);
        LinearLayout ln_tittle_score = (LinearLayout) di_finish_exam.findViewById(R.id.ln_title_score);

        // For a retried exam the score guess inputs and their title are hidden.
        if (retry_exam.equals("1")) {
            ln_socre.setVisibility(View.GONE);
            ln_tittle_score.setVisibility(View.GONE);
        }

        Button btn_finish = (Button) di_finish_exam.findViewById(R.id.btn_finish);
        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive and negative guesses are sent as typed after trimming, including
                // empty text.
                EditText shows_positive = (EditText) di_finish_exam.findViewById(R.id.txt_result_p);
                EditText shows_negative = (EditText) di_finish_exam.findViewById(R.id.txt_result_n);
                String positive_str = shows_positive.getText().toString().trim();
                String negative_str = shows_negative.getText().toString().trim();

                //update the last time for arrive time in table
                Cursor Db_Value_Pro = load_question(exam_id);
                String time_answers = Db_Value_Pro.getString(8);
                String begin_exam = Db_Value_Pro.getString(6);
                String[] arr_time_answers = time_answers.split(",");
                String load_prev_time_answer = arr_time_answers[counter];
                Db_Value_Pro.close();

                Long current_time_answer = System.currentTimeMillis() / 1000;
                //Update Exam Timer Table :
                Long last_update_time_answer = current_time_answer - Long.parseLong(begin_exam);
                //Check first if time answer is 'n' or not
                if (!load_prev_time_answer.equals("n")) {
                    Long add_to_prev_time = last_update_time_answer + Long.parseLong(load_prev_time_answer);
                    arr_time_answers[counter] = add_to_prev_time.toString();
                } else {
                    arr_time_answers[counter] = last_update_time_answer.toString();
                }
                String save_answer_time = TextUtils.join(",", arr_time_answers);
                SQLiteDatabase db = mydb.getWritableDatabase();
                ContentValues data = new ContentValues();
                data.put("time_answer", save_answer_time);
                db.update("user_test", data, "exam_id=? AND test_type='test' ", new String[]{exam_id});
                ////////////////////////////////////

                //for send post and key user_answers to server
                Cursor Db_Value_Pro_Finish = load_question(exam_id);
                if (isNetworkAvailable()) {
                    // Columns 7, 8, 4 and 5 supply answers, time_answer, start_time and
                    // finish_time; finish_time is the value the timer rewrites on every tick.
                    Save_Exam(Db_Value_Pro_Finish.getString(7), Db_Value_Pro_Finish.getString(8), Db_Value_Pro_Finish.getString(4), Db_Value_Pro_Finish.getString(5), positive_str, negative_str);
                } else {
                    // When offline nothing is sent and the dialog stays open, so the user can
                    // press finish again later.
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست.", Toast.LENGTH_LONG).show();
                }
                Db_Value_Pro_Finish.close();

            }
        });
        di_finish_exam.show();
    }

    /**
     * Opens or resumes the local exam row and creates the table if it is missing. An existing row
     * gets last_time set to now, so the period the screen was closed is not charged to any
     * question, and the seconds since start_time are returned. A new row stores the duration, now
     * as start, finish and last time, and the server's answers and time lists, and null is
     * returned.
     */
    public Long test_order_table(String exam_id_str, String time_test_duration, String answers, String time_answers) {
        Long last_start = null;
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues Data = new ContentValues();
        Long date_now = System.currentTimeMillis() / 1000;
        String date_now_String = date_now.toString();
        boolean available = mydb.check_table("user_test");
        if (!available) {
            db.execSQL("CREATE TABLE user_test(exam_id TEXT,test_id TEXT,test_type TEXT,duration TEXT,start_time TEXT,finish_time TEXT,last_time TEXT,answers TEXT,time_answer TEXT)");
        }
        // Existence is checked by exam_id alone, while the update and select below also require
        // test_type 'test'.
        int check_exist = mydb.query_check_row("user_test", "exam_id", exam_id_str);
        if (check_exist != 0) {
            Data.put("last_time", date_now_String);
            db.update("user_test", Data, "exam_id=? AND test_type='test' ", new String[]{exam_id_str});
            Cursor Db_Value_Pro = db.rawQuery("SELECT * FROM user_test where exam_id=? AND test_type='test' ", new String[]{exam_id_str});
            Db_Value_Pro.moveToFirst();
            String load_start_time = Db_Value_Pro.getString(4);
            // Worked example: start_time 1000 and now 1600 return 600 seconds elapsed.
            last_start = date_now - Long.parseLong(load_start_time);
            Db_Value_Pro.close();
        } else {
            Data.put("exam_id", exam_id_str);
            Data.put("test_id", test_id);
            Data.put("test_type", "test");
            Data.put("duration", time_test_duration);
            Data.put("start_time", date_now_String);
            Data.put("finish_time", date_now_String);
            Data.put("last_time", date_now_String);
            Data.put("answers", answers);
            Data.put("time_answer", time_answers);
            db.insert("user_test", null, Data);
        }
        return last_start;
    }


    /**
     * Returns the matching row with the cursor already on its first record; callers read columns
     * by position and close it themselves.
     */
    public Cursor load_question(String exam_id_string) {
        SQLiteDatabase db = mydb.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from user_test where exam_id= ? AND test_type='test' ", new String[]{exam_id_string});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Called on every timer tick, so finish_time tracks the last second the exam clock was
     * running.
     */
    public void update_exam_time() {
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put("finish_time", (System.currentTimeMillis() / 1000) + "");
        db.update("user_test", data, "exam_id=? AND test_type='test' ", new String[]{exam_id});
    }

    /**
     * Overwrites both lists of the row for the given exam id.
     */
    public void update_question(String exam_id_string, String answers, String time_answer) {
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put("time_answer", time_answer);
        data.put("answers", answers);
        db.update("user_test", data, "exam_id=? AND test_type='test' ", new String[]{exam_id_string});
    }


    ////////////////////// Post Data Objection Start /////////////////////
    public void postData_Add_Objection(final String q_id, final String type_q, final String text_objection) {
        // Posts the credentials, the question id and type, the exam and test ids and the text;
        // when success is "true" a confirmation alert is shown, otherwise the server message is
        // shown as a toast.
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_question, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equals("true")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(DoExam.this).create();
                        alertDialog.setMessage("اعتراض شما با موفقیت ثبت شد.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed after both the success and the JSON-failure paths.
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
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                hashMap.put("q_id", q_id);
                hashMap.put("exam_id", exam_id);
                hashMap.put("typeq", type_q);
                hashMap.put("test_id", test_id);
                hashMap.put("test_type", "test");
                hashMap.put("text_objection", text_objection);

                return hashMap;

            }
        };
        requestQueue.add(request);
        // dialog_load is reassigned for every request; the callbacks dismiss whichever dialog the
        // field holds when they run.
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        // Cancel only hides the progress dialog; the queued request is not cancelled.
        dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it opens the finish dialog instead.
        dialog_finish_exam();
    }

    @Override
    protected void onDestroy() {
        if (countdowntimer != null) {
            // Stops the countdown so its ticks no longer write to the database or update views
            // after the activity is destroyed.
            countdowntimer.cancel();
        }
        super.onDestroy();
    }

    ///////////////////// Post Data Objection End /////////////////////
    public void Save_Exam(final String answers, final String time_answers, final String start_time, final String finish_time, final String guess_result_p, final String guess_result_n) {
        // Posts the stored answers, per-question times, start and finish times and the two
        // guesses; when success is "true" it opens ResultExam for this exam_id, otherwise the
        // server message is shown.
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_doexam_save, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equals("true")) {
                        Intent i = new Intent(DoExam.this, ResultExam.class);
                        i.putExtra("exam_id", exam_id);
                        i.putExtra("test_type", "test");
                        i.putExtra("action_type", "backdoexam");
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();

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
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                hashMap.put("exam_id", exam_id);
                hashMap.put("answers", answers);
                hashMap.put("time_answers", time_answers);
                hashMap.put("start_time", start_time);
                hashMap.put("finish_time", finish_time);
                hashMap.put("neg", guess_result_n);
                hashMap.put("pos", guess_result_p);

                return hashMap;

            }
        };
        requestQueue.add(request);
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

}
