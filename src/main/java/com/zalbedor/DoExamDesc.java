/*
 * Runs one timed descriptive exam attempt. onCreate posts the stored credentials with the test and
 * package ids to the exam endpoint, and the reply fills parallel arrays of question ids and HTML
 * texts, which are shown one at a time in a WebView. The countdown length comes from
 * test_order_table, which keeps one user_test row per exam_id in the local SQLite database so that
 * reopening the screen resumes from the first start time; each timer tick then rewrites that row's
 * finish_time. Next and back move an index over the questions. The finish dialog can be reached
 * from the last question, the menu, the back key or the timer's end, and its button posts the
 * row's start and finish times to the save endpoint before opening the results screen.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * All fields are read and written on the main thread, by lifecycle methods, click listeners and
 * Volley callbacks; request and dialog_load are replaced on each network call, so they refer to
 * the most recent one.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@SuppressWarnings("deprecation")
public class DoExamDesc extends AppCompatActivity {

    /**
     * Refreshed on each isNetworkAvailable call; they hold no state between calls.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo        activeNetworkInfo;

    /**
     * requestQueue is built once in onCreate with a stack chosen by API level, and all three
     * requests (load, objection, save) go through it.
     */
    private StringRequest request;
    private RequestQueue  requestQueue;
    /**
     * Set by timer_test and cancelled in onDestroy; it stays null when no timer was started, for
     * example when a resumed attempt has already used its whole allowance.
     */
    private CountDownTimer countdowntimer;

    /**
     * di and di_objection are rebuilt on every dialog_connection and dialog_objection call, while
     * di_finish_exam is created once in onCreate and reused.
     */
    private Dialog di, di_objection, di_help;
    private Dialog di_finish_exam;
    private Button btn_next,btn_back;
    private TextView tv_timer,tv_status_number;

    private WebView wb_text_question;

    public Handler mHandler;

    DbHelper mydb;

    /**
     * Taken from the local user row in onCreate and sent as form parameters with every request.
     */
    private String username, password;

    ApiUrl apiUrl = new ApiUrl();

    /**
     * counter is the zero-based index of the shown question and stays within 0 to
     * count_question-1; check_next_and_finish is 1 only while the last question is shown, which
     * switches the next button to opening the finish dialog.
     */
    private int count_question = 0;
    private int counter = 0;
    private int check_next_and_finish = 0;

    /**
     * test_id and package_id come from the launching intent; exam_id arrives in the first server
     * reply and is the key of this attempt's user_test row, so it is null until that reply is
     * handled.
     */
    private String test_id,package_id,exam_id;

    /**
     * Set to 1 in the timer's onFinish.
     */
    private int check_finish_time=0;

    /**
     * Parallel arrays filled from the reply, where index k of each belongs to the same question;
     * load_q and dialog_objection index them with counter.
     */
    private String[] q_id;
    private String[] text_question;

    /**
     * Replaced by each request that shows a progress dialog; the callbacks of that request dismiss
     * whichever instance is current.
     */
    ProgressDialog dialog_load;

    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.do_exam_desc);

        // setLayoutDirection needs API 17, which is why onCreate carries the RequiresApi
        // annotation.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        final ActionBar actionBar = getSupportActionBar();

        // Keeps the display awake for the length of the exam so the countdown stays visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Built once so that the timer, the menu, the back key and the last-question button all
        // show the same dialog; it becomes non-cancelable when the time runs out.
        di_finish_exam = new Dialog(this);
        di_finish_exam.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_finish_exam.setCancelable(true);

        mydb = new DbHelper(this);
        // Column 1 is read as the username and column 2 as the password without moving the cursor,
        // so query_user must return a cursor already positioned on a row.
        Cursor rs = mydb.query_user();
        username = rs.getString(1);
        password = rs.getString(2);
        rs.close();

        test_id    = getIntent().getStringExtra("test_id");
        package_id = getIntent().getStringExtra("package_id");

        //----- pick ssl for requet ---------//
        // in jelly bean android 4.1 to 4.4  ----------------------------------------
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On API 16 to 19 the queue uses a HurlStack built with TLSSocketFactory; if that
            // factory cannot be created, a default HurlStack is used instead. Every other API
            // level gets Volley's default stack.
            HurlStack mHurlStack = null;

            try {
                mHurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                mHurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                mHurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(DoExamDesc.this, (HttpStack) mHurlStack );
        } else {
            requestQueue = Volley.newRequestQueue(DoExamDesc.this);
        }
        // -----------------------------------------------------------------------------

        wb_text_question = (WebView) findViewById(R.id.text_question);
        // The question HTML from the server is rendered with JavaScript enabled.
        wb_text_question.getSettings().setJavaScriptEnabled(true);
        //-------------------------------

        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_status_number = (TextView) findViewById(R.id.tv_status);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_back = (Button) findViewById(R.id.btn_back);

        // The first question has nothing before it; from here on, load_q keeps the enabled state
        // and the visibility in step with counter.
        btn_back.setEnabled(false);
        //---------------------------

        // onclickListener btn_next ------------------------
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last question load_q has set the flag to 1, so the same button opens the
                // finish dialog instead of advancing.
                if( check_next_and_finish==0 ) {
                    load_q("next");
                }else{
                    dialog_finish_exam();
                }
            }
        });
        // --------------------------------

        // onclickListener btn_back ------------------------
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_q("back");
            }
        });
        // --------------------------------

        tv_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0xff555555 is the opaque int form of #555555, so each tap switches the timer
                // text between the two colours.
                if( tv_timer.getCurrentTextColor() == 0xff555555 ){
                    tv_timer.setTextColor(Color.parseColor("#B9DFDC"));
                }else {
                    tv_timer.setTextColor(Color.parseColor("#555555"));
                }
            }
        });

        //------ load question and information test ---//
        if( isNetworkAvailable() ){
            // Volley delivers both callbacks on the main thread, so neither can run before
            // onCreate returns, and by then dialog_load below has been assigned.
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_desc_doexam, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        JSONObject jObject = new JSONObject(response);

                        JSONArray test_detail = jObject.getJSONArray("response_tests_details");
                        JSONObject jsonObject_test = test_detail.getJSONObject(0);

                        // Only the exact string "false" counts as failure, so any other value,
                        // including a missing one that throws, takes a different path from the
                        // error dialog.
                        if (!jsonObject_test.getString("success").equals("false")) {

                            actionBar.setTitle("\u0622\u0632\u0645\u0648\u0646 : "+jsonObject_test.getString("test_id"));
                            exam_id = jsonObject_test.getString("exam_id");

                            // The counter is bounded by this server total and not by the length of
                            // the question array, so the two are expected to agree.
                            count_question = Integer.parseInt(jsonObject_test.getString("total_question"));
                            tv_status_number.setText("\u0633\u0648\u0627\u0644 1 \u0627\u0632 "+ count_question);

                            // time -----------------------
                            long duration = Long.parseLong(jsonObject_test.getString("duration"));

                            // A resumed attempt only gets what is left of the allowance. Example:
                            // duration 20 gives 1200 s, and with diff 300 the timer runs for 900
                            // s. Once diff reaches 1200 no timer starts and the finish dialog is
                            // shown; it cannot be dismissed, only finished.
                            Long diff = test_order_table( jsonObject_test.getString("exam_id") , jsonObject_test.getString("duration") );
                            // A null diff means test_order_table has just inserted a new row, so
                            // the full allowance applies; duration 20 gives a 1200-second timer.
                            if( diff != null ){
                                if( diff < (duration*60) ){
                                    timer_test( (duration*60)-diff );
                                }else {
                                    di_finish_exam.setCancelable(false);
                                    dialog_finish_exam();
                                }
                            }else {
                                timer_test(duration*60);
                            }
                            //---------------

                            JSONArray test_question = jObject.getJSONArray("response_test_question");
                            int count = test_question.length();

                            // The arrays are sized from the question list actually returned, and
                            // their order decides the order in which the questions are shown.
                            q_id = new String[count];
                            text_question = new String[count];

                            for (int k = 0; k < count; k++) {
                                JSONObject jsonObject_question = test_question.getJSONObject(k);
                                q_id[k] = jsonObject_question.getString("q_id");
                                text_question[k] = jsonObject_question.getString("question");
                            }

                            String mimeType = "text/html";
                            String encoding = "UTF-8";
                            String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}</style></head><body>" + text_question[0] + "</body></html>";
                            // The HTML wrapper loads the font from the app's assets through a file
                            // URL and right-aligns the text; load_q builds the same wrapper for
                            // every later question.
                            wb_text_question.loadDataWithBaseURL("", html, mimeType, encoding, "");
                        } else {
                            // Shows the server's message in a non-cancelable dialog; its button
                            // starts TestsDescDetails with the same test_id and does not finish
                            // this activity.
                            final AlertDialog dialog_logout = new AlertDialog.Builder(DoExamDesc.this).create();
                            dialog_logout.setMessage("\u062e\u0637\u0627 : " + jsonObject_test.getString("message") );
                            dialog_logout.setCancelable(false);
                            dialog_logout.setButton(AlertDialog.BUTTON_NEUTRAL, "\u0628\u0627\u0632\u06af\u0634\u062a", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(DoExamDesc.this, TestsDescDetails.class);
                                    i.putExtra("test_id", test_id);
                                    startActivity(i);
                                }
                            });
                            dialog_logout.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply shows the retry dialog, and the progress dialog is
                        // still dismissed below.
                        dialog_connection();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                // Volley calls getParams when it sends the request, so it reads the field values
                // current at that moment.
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> parms = new HashMap<String, String>();

                    parms.put("username",username);
                    parms.put("password",password);
                    parms.put("test_id", test_id);
                    parms.put("package_id",package_id);

                    return parms;
                }
            };
            requestQueue.add(request);

            // Created after the request is queued and shown at once. Its button leaves for
            // TestsDescDetails and does not stop the queued request.
            dialog_load = new ProgressDialog(DoExamDesc.this);
            dialog_load.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "\u0628\u0627\u0632\u06af\u0634\u062a", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(DoExamDesc.this, TestsDescDetails.class);
                    i.putExtra("test_id", test_id);
                    startActivity(i);
                }
            });
            dialog_load.show();

        }else {
            // With no active connection nothing is requested and only the retry dialog appears.
            dialog_connection();
        }
        //---------------------------------------------------------------------------------------------------
    }

    // start timer test -----------------------------------------------
    public void timer_test(long i) {

        // CountDownTimer takes milliseconds, so i seconds become i*1000, with a tick once per
        // second; timer_test(900) ticks from about 900000 ms down.
        countdowntimer = new CountDownTimer(i * 1000, 1000) {

            public void onTick(long millis) {

                long seconds = millis / 1000;
                // Splits the remaining seconds into hours, minutes and seconds; 3725 seconds gives
                // 1, 2 and 5, which prints as 01:02:05.
                tv_timer.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));

                // blink when time remaining < 40 sec
                if( seconds < 40 ) {
                    // Called on every tick while fewer than 40 seconds remain, starting a new
                    // animator each second.
                    blink_finish_exam_animate();
                }

                // Each tick stores the current time as finish_time, so the row always holds a time
                // no more than about a second old for Save_Exam to send.
                update_exam_time();
            }

            // The dialog is made non-cancelable before it is shown, so once time is up it can only
            // be left through its finish button or by the back key reopening it.
            public void onFinish() {
                tv_timer.setText("\u067e\u0627\u06cc\u0627\u0646 \u0622\u0632\u0645\u0648\u0646");
                di_finish_exam.setCancelable(false);
                dialog_finish_exam();
                check_finish_time = 1;
            }
        }.start();
    }
    // ------------------------------------------------------------

    // blink time remaining ---------------
    public void blink_finish_exam_animate() {
        // start blink tv_timer for finish_exam ------------------------------
        ObjectAnimator anim = ObjectAnimator.ofInt(tv_timer, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
        // ArgbEvaluator makes the animator blend the colour channels one by one, going white to
        // red to white every 800 ms and repeating forever; without it the packed ints would be
        // interpolated as plain numbers.
        anim.setDuration(800);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.start();
        // --------------------------------------
    }
    // -------------------------

    // try again for connection from server
    private void dialog_connection() {
        // Retry finishes this activity and restarts it with the same intent. That fetches the exam
        // again, and test_order_table then resumes the existing row instead of starting the clock
        // anew.
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);

        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        di.setCancelable(false);
        di.show();
    }
    // --------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_doexam_desc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Objection, finish and refresh each open their own dialog; any other item falls through
        // to the superclass.
        switch (item.getItemId()) {

            case R.id.btn_obj:

                dialog_objection();
                break;

            case R.id.btn_finish:

                dialog_finish_exam();
                break;

            case R.id.btn_refresh:

                refresh_page();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //------ check connection internet  ---------------------------
    private boolean isNetworkAvailable() {
        // Reports true only when there is an active network and it is connected; a null active
        // network counts as offline.
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // start virtual page ---------------------
    public void load_q(String event){

        // counter moves only within 0 to count_question-1. With 5 questions, "next" at index 4 and
        // "back" at index 0 leave it unchanged, while other event strings only redraw the current
        // question.
        if( event == "next" ) {
            if( counter < (count_question-1) ){
                counter++;
            }
        }
        if( event == "back" ) {
            if( counter > 0 ){
                counter--;
            }
        }
        // ------

        if( counter == 0 ){
            // The back button is hidden as well as disabled on the first question, so it takes no
            // taps there.
            btn_back.setEnabled(false);
            btn_back.setVisibility(View.INVISIBLE);
        }else {
            btn_back.setEnabled(true);
            btn_back.setVisibility(View.VISIBLE);
        }

        // Reaching the last index changes the next button's label and sets the flag it checks;
        // with 5 questions this happens when counter becomes 4, and stepping back to 3 restores
        // the next behaviour.
        if( counter == ( count_question-1 ) ){
            btn_next.setText("\u067e\u0627\u06cc\u0627\u0646 \u0622\u0632\u0645\u0648\u0646");
            check_next_and_finish = 1;
        }else {
            btn_next.setText("\u0628\u0639\u062f\u06cc");
            check_next_and_finish = 0;
        }

        String mimeType = "text/html";
        String encoding = "UTF-8";
        String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}</style></head><body>" + text_question[counter] + "</body></html>";
        wb_text_question.loadDataWithBaseURL("", html, mimeType, encoding, "");
        // The status text is 1-based, so counter 0 is shown as question 1 of count_question.
        tv_status_number.setText("\u0633\u0648\u0627\u0644 "+ (counter+1) + " \u0627\u0632 "+ count_question);
    }
    // -------------------------------------

    //dialog_objection ---------------------------------------------
    private void dialog_objection(){
        // A new dialog is built on each call, so any text typed into an earlier one is lost.
        di_objection = new Dialog(this);
        di_objection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_objection.setContentView(R.layout.dialog_send_objection);

        Button btn_send = (Button) di_objection.findViewById(R.id.btn_send);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String comment = ((EditText) di_objection.findViewById(R.id.txt_comment)).getText().toString().trim();

                if (isNetworkAvailable()) {
                    // Newlines in the trimmed comment become HTML line breaks before sending, so
                    // "a\nb" is posted as "a<br />b".
                    String comment_result_nextline = comment.toString().replaceAll("\\n", "<br />");
                    // The objection is attached to the question on screen when send is tapped,
                    // taken from q_id at the current counter.
                    postData_Add_Objection( q_id[counter] , comment_result_nextline );
                } else {
                    Toast.makeText(getApplicationContext(), "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631 \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f." , Toast.LENGTH_LONG).show();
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

        // The dialog cannot be cancelled by back or an outside tap, so the close image is the only
        // way out, and it stays open after a send.
        di_objection.setCancelable(false);
        di_objection.show();
    }
    // --------------------------------------------------------------

    // refresh_page ----------------------------------------------------------------------------------
    private void refresh_page(){
        android.app.AlertDialog.Builder alerDialog = new android.app.AlertDialog.Builder(DoExamDesc.this);
        alerDialog.setMessage("\u062f\u0631 \u0635\u0648\u0631\u062a\u06cc \u06a9\u0647 \u062a\u0635\u0627\u0648\u06cc\u0631 \u0633\u0648\u0627\u0644 \u062f\u0631 \u0622\u0632\u0645\u0648\u0646 \u0628\u0647 \u062f\u0631\u0633\u062a\u06cc \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0635\u0641\u062d\u0647 \u0631\u0627 \u0645\u062c\u062f\u062f \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f. \u0622\u06cc\u0627 \u0635\u0641\u062d\u0647 \u0645\u062c\u062f\u062f\u0627 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0634\u0648\u062f \u061f");
        alerDialog.setPositiveButton("\u0628\u0644\u0647", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Restarting with the same intent reloads every question; the timer resumes from
                // the stored start time and the counter goes back to the first question.
                finish();
                startActivity(getIntent());
            }
        });
        alerDialog.setNegativeButton("\u062e\u06cc\u0631", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alerDialog.create().show();
    }
    // -------------------

    // dialog_finish_exam ------------------------------------------
    private void dialog_finish_exam(){
        // The content view is set again on each call, so the finish button gets a fresh listener
        // every time the shared dialog is shown.
        di_finish_exam.setContentView(R.layout.dialog_finish_exam_order);

        Button btn_finish = (Button) di_finish_exam.findViewById(R.id.btn_finish);

        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Columns 4 and 5 are start_time and finish_time in the order of the CREATE TABLE
                // statement in test_order_table. This depends on exam_id being set and its row
                // existing, which the first reply arranges.
                Cursor cr_load_question = load_question(exam_id);
                Save_Exam( cr_load_question.getString(4) , cr_load_question.getString(5) ) ;
                cr_load_question.close();
            }
        });

        di_finish_exam.show();
    }
    //----------------------------------------------------

    // test_order_table  ---------------------------------------------------------
    public Long test_order_table( String exam_id , String duration ){

        // Returns null after inserting a new row for exam_id, or, when a row already exists, the
        // number of seconds since its stored start_time, after setting finish_time and last_time
        // to now.
        SQLiteDatabase db_test_desc = mydb.getWritableDatabase();
        ContentValues user_test = new ContentValues();

        Long how_time = null ;
        // Times are stored as whole Unix seconds in TEXT columns and are parsed back with
        // Long.parseLong when needed.
        Long  time = System.currentTimeMillis() / 1000;
        String time_str = time.toString();

        // Creates the table on first use; the column order set here is the order later read by
        // index in test_order_table and dialog_finish_exam.
        if( mydb.check_table("user_test") == false ) {
            db_test_desc.execSQL("CREATE TABLE user_test(exam_id TEXT,test_id TEXT,test_type TEXT,duration TEXT,start_time TEXT,finish_time TEXT,last_time TEXT,answers TEXT,time_answer TEXT)");
        }

        int query_check_row = mydb.query_check_row("user_test" , "exam_id" , exam_id);

        if( query_check_row != 0 ){
            user_test.put("finish_time", time_str);
            user_test.put("last_time", time_str);
            // Only rows of test_type test_desc are updated and read here, although the existence
            // check above matches on exam_id alone.
            db_test_desc.update("user_test", user_test, "exam_id=? AND test_type='test_desc' " , new String[]{ String.valueOf(exam_id) });

            Cursor rs_examid = db_test_desc.rawQuery("SELECT * FROM user_test where exam_id=? AND test_type='test_desc' ", new String[]{ String.valueOf(exam_id) } );
            rs_examid.moveToFirst();
            String s_start_time = rs_examid.getString(4);
            rs_examid.close();
            // Elapsed time uses wall-clock seconds from the first start, so time spent with the
            // screen closed also counts: start_time 1000 and now 1300 give 300.
            how_time = Long.parseLong(time_str) - Long.parseLong(s_start_time);

        }else {
            /* add new test_desc */
            user_test.put("exam_id", exam_id);
            user_test.put("test_id", test_id);
            user_test.put("test_type", "test_desc");
            user_test.put("duration", duration);
            user_test.put("start_time", time_str);
            user_test.put("finish_time", time_str);
            user_test.put("last_time", time_str);
            user_test.put("answers", "");
            user_test.put("time_answer", "");

            db_test_desc.insert("user_test", null, user_test);
        }

        return how_time ;
    }
    //--------------------------------------------------------------------------------

    // update_exam_time -----------------------------------------------------
    public void update_exam_time(){

        // Called from every timer tick, so the row's finish_time advances once a second for the
        // exam in exam_id.
        SQLiteDatabase db = mydb.getWritableDatabase();
        ContentValues test_update_time = new ContentValues();

        Long time = (System.currentTimeMillis() / 1000);

        test_update_time.put("finish_time", time.toString());

        db.update("user_test", test_update_time, "exam_id=? AND test_type='test_desc' " , new String[]{ String.valueOf(exam_id) });

    }
    // -----------------------------------------
    // load_question ----------------------------------------------------
    public Cursor load_question(String exam_id) {
        SQLiteDatabase db = mydb.getWritableDatabase();
        // Returns the row for exam_id already moved to its first result; the caller must close the
        // cursor.
        Cursor cr_load_questions = db.rawQuery("select * from user_test where exam_id= ? AND test_type='test_desc' ", new String[]{ String.valueOf(exam_id) });
        cr_load_questions.moveToFirst();
        return cr_load_questions;
    }
    // -----------------------------------------------------------------

    // postData_Add_Objection   ---------------------------------------------------------------
    public void postData_Add_Objection(final String q_id,final String text_objection) {

        // Posts an objection for one question with the attempt's exam and test ids; the q_id
        // parameter hides the field of the same name, so the id passed in is the one sent.
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_question, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);

                    // Only the exact string "true" counts as success; any other value shows the
                    // server's message in a toast.
                    if( jObject.getString("success").equals("true") ){
                        final AlertDialog dialog_q = new AlertDialog.Builder(DoExamDesc.this).create();
                        dialog_q.setMessage("\u0627\u0639\u062a\u0631\u0627\u0636 \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f.");
                        dialog_q.setButton(AlertDialog.BUTTON_NEUTRAL, "\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog_q.show();
                    }else {
                        Toast.makeText(getApplicationContext(), "" + jObject.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The progress dialog is dismissed after a malformed reply as well, because the
                // catch block does not return.
                dialog_load.dismiss();
            }
        } ,new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631 \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f." , Toast.LENGTH_LONG).show();
            }
        }){

            // typeq qd and test_type test_desc are sent as fixed values with every objection from
            // this screen.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parms = new HashMap<String,String>();

                parms.put("username",username);
                parms.put("password",password);
                parms.put("q_id",q_id);
                parms.put("exam_id",exam_id);
                parms.put("typeq","qd");
                parms.put("test_id",test_id);
                parms.put("test_type","test_desc");
                parms.put("text_objection", text_objection);

                return parms;
            }
        };
        requestQueue.add(request);

        dialog_load = new ProgressDialog(DoExamDesc.this);
        dialog_load.setMessage("\u0644\u0637\u0641\u0627 \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f ...");
        dialog_load.setCancelable(false);
        // Cancel only hides the progress dialog; the request stays in the queue and its callbacks
        // still run.
        dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }
    // ----------------------------------------------------------------------------------------------

    // Save_Exam ------------------------------------------------------------------------------
    public void Save_Exam(final String start_time , final String finish_time ) {

        // Posts the stored start and finish times for exam_id; on success it opens ResultExamDesc
        // and leaves this activity on the back stack.
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_desc_doexam_save, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);

                    // Only the exact string "true" opens the results; otherwise the server's
                    // message is shown and the finish dialog stays up.
                    if( jObject.getString("success").equals("true") ) {
                        Intent i = new Intent(DoExamDesc.this, ResultExamDesc.class);
                        i.putExtra("exam_id", exam_id);
                        i.putExtra("test_id", test_id);
                        i.putExtra("test_type", "backdoexam");
                        startActivity(i);
                    }else {
                        Toast.makeText(getApplicationContext(), "" + jObject.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog_load.dismiss();
            }
        } ,new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631 \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f." , Toast.LENGTH_LONG).show();
            }
        }){

            // Only the credentials, exam_id and the two times are sent; question answers are not
            // part of this request.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> parms = new HashMap<String,String>();

                parms.put("username",username);
                parms.put("password",password);
                parms.put("exam_id",exam_id);
                parms.put("start_time",start_time);
                parms.put("finish_time",finish_time);

                return parms;
            }
        };
        requestQueue.add(request);

        dialog_load = new ProgressDialog(DoExamDesc.this);
        dialog_load.setMessage("\u0644\u0637\u0641\u0627 \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f ...");
        dialog_load.setCancelable(false);
        // As with objections, cancel only hides the progress dialog and does not stop the save
        // request.
        dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }
    // ----------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, so no more database writes or view updates happen after
        // the activity is destroyed.
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        // The back key opens the finish dialog and never leaves the screen directly, so the exam
        // can only be left through the dialogs' own buttons.
        dialog_finish_exam();
    }

}
