/*
 * Drives the daily English race screen. onCreateView posts the saved credentials to the server and
 * fills the header views from the reply. The same reply stores race_id and q_number, chooses the
 * run button's state and may start a countdown to the start time. The run button opens a question
 * dialog with its own timer and sends the answer through answer_race. The comment panel loads
 * comments into a list and posts new ones through send_comment. Every request shares requestQueue,
 * the stored credentials and race_id, so the later dialogs only work after the first reply has set
 * race_id.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fragment holds views, dialogs, timer state and parsed comment arrays as fields, so each
 * callback can reach them after onCreateView returns.
 */
public class RaceEnglishtab1 extends Fragment {



    /**
     * Both network fields are overwritten on each isNetworkAvailable call and are only read inside
     * it.
     */
    private NetworkInfo activeNetworkInfo;
    DbHelper mydb;
    private Dialog di_run_race,di,di_race_comment,di_details_race;
    private ConnectivityManager connectivityManager;
    private Button btn_run;
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Supplies the endpoint fields that each StringRequest below reads.
     */
    ApiUrl apiUrl=new ApiUrl();

    /**
     * Shared by onCreateView, answer_race and send_comment: each call replaces it with a new
     * dialog, and that request's callbacks dismiss whichever dialog the field holds when they run.
     */
    ProgressDialog dialog_load;
    /**
     * race_id and q_number come from the first server reply; username and password come from the
     * local database and go with every request.
     */
    private String race_id,username,password,q_number;


    private TextView tv_award,tv_levelq,tv_subject,tv_lesson,tv_time;
    /**
     * Overwritten with the server's start_time before countDownStart runs, and parsed with
     * DATE_FORMAT on every tick, so the server value must match that pattern.
     */
    private String EVENT_DATE_TIME = "2020-02-02 21:00:00";
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TextView tv_days;
    private TextView tv_hour;
    private TextView tv_minute;
    private TextView tv_second;
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so each countdown tick
     * can update views directly.
     */
    private Handler handler = new Handler();
    /**
     * Null until countDownStart runs and again after the countdown ends; onStart checks it to
     * decide whether to restart ticking.
     */
    private Runnable runnable;
    private LinearLayout ln_timer;


    /**
     * Seconds elapsed in the current question dialog; reset to 0 each time a question loads, and
     * incremented once per timer tick.
     */
    private int counter_time=0;
    private Typeface font_iransans;
    private LinearLayout ln_comment;
    private TextView tv_comment;
    private int count_comment=0;

    /**
     * Counts down the seconds left before sending is allowed; set to 5 when a question loads, so
     * the starting 20 is replaced before it is shown.
     */
    private int lim_ans=20;
    private int counter_time_limit=0;

    private JSONObject jsonObject;
    /**
     * Parallel arrays filled by index from the comment reply; entry i of each array describes the
     * same comment.
     */
    private String[] message_comment,name_comment,date_comment,avatar_comment;


    /**
     * Requires API 17 because the comment dialog opened from here sets an RTL layout direction.
     * The view is returned at once, and the race data arrives later through the Volley callbacks.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View onCreateView(@NonNull LayoutInflater inflater,  @Nullable ViewGroup container,@Nullable  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.race_run, container, false);


        //cancel sleep mode
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Covers API 16 to 19. The queue sends its requests through a HurlStack built on
        // TLSSocketFactory, and falls back to a plain HurlStack if that factory cannot be built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            //older versions need a custom TLS socket factory
            HurlStack hurlStack=null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // The trace is printed and the queue still gets a working default stack, so
                // requests go out without the custom socket factory.
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), hurlStack);

        } else{
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");

        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the row returned by query_user supply the username and password sent
        // in every request below; the cursor is closed right after reading.
        Cursor cursor = mydb.query_user();

        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();



        ln_timer = (LinearLayout)rootView.findViewById(R.id.ln_timer);
        tv_days = (TextView)rootView.findViewById(R.id.tv_timer_date);
        tv_hour = (TextView)rootView.findViewById(R.id.tv_timer_hour);
        tv_minute = (TextView)rootView.findViewById(R.id.tv_timer_minutes);
        tv_second = (TextView)rootView.findViewById(R.id.tv_timer_seconds);

        tv_award = (TextView)rootView.findViewById(R.id.tv_award);
        tv_lesson = (TextView)rootView.findViewById(R.id.tv_lesson);
        tv_subject = (TextView)rootView.findViewById(R.id.tv_subject);
        tv_levelq = (TextView)rootView.findViewById(R.id.tv_levelq);
        tv_time = (TextView)rootView.findViewById(R.id.tv_time);
        btn_run=(Button) rootView.findViewById(R.id.btn_run);

        ln_comment=(LinearLayout) rootView.findViewById(R.id.ln_comment);
        tv_comment=(TextView) rootView.findViewById(R.id.tv_comment);




        //check internet======================================
        if (isNetworkAvailable()) {

            //load data
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_today_q_english, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // The reply's "success" value picks one of three paths: "true" fills the
                        // screen, "package" offers the packages screen, and any other value shows
                        // the server message.
                        JSONObject jsonObject = new JSONObject(response);
                        String res = jsonObject.getString("success");

                        if (res.equals("true")) {


                            tv_award.setText(Html.fromHtml(" جایزه امروز <br> " + jsonObject.getString("award")));

                            tv_time.setText(" زمان پاسخ دهی : " + jsonObject.getString("time") + " دقیقه ");
                            tv_lesson.setText(" نام درس: " + jsonObject.getString("lesson"));
                            tv_subject.setText(" موضوع: " + jsonObject.getString("subject"));
                            tv_subject.setText(" موضوع: " + jsonObject.getString("subject"));
                            tv_levelq.setText(" درجه سختی سوال: " + jsonObject.getString("level_q"));

                            // These three values are kept in fields because the comment dialog,
                            // the question dialog and answer_race all read them later.
                            count_comment = Integer.parseInt(jsonObject.getString("count_comment"));
                            q_number=jsonObject.getString("q_number");
                            race_id = jsonObject.getString("race_id");
                            // The stamps are compared below with the current time in whole
                            // seconds, so the server sends them as epoch seconds despite the
                            // variable names.
                            long milli_Time_start = Integer.parseInt(jsonObject.getString("stamp_start_time"));
                            long milli_Time_finish = Integer.parseInt(jsonObject.getString("stamp_finish_time"));

                            long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                            String status_q_tomorrow = jsonObject.getString("status_q_tomorrow");

                            // When the reply describes tomorrow's question, the timer and run
                            // button are hidden and the award line is labelled for tomorrow.
                            if (status_q_tomorrow.equals("1")){
                                ln_timer.setVisibility(View.GONE);
                                btn_run.setVisibility(View.GONE);
                                tv_award.setText(Html.fromHtml(" جایزه فردا <br> " + jsonObject.getString("award")));
                            }



                            // The comment panel and its click handler appear only when at least
                            // one comment exists; with zero comments the panel is left as the
                            // layout defines it.
                            if (count_comment > 0) {
                                ln_comment.setVisibility(View.VISIBLE);
                                tv_comment.setText(" " + count_comment + " دیدگاه ثبت شده است ");
                                ln_comment.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog_race_comment(q_number);
                                    }
                                });
                            }


                            // Both bounds are strict. With start 1000, finish 2000 and now 1500,
                            // the race is open and the button is enabled. With now equal to 1000
                            // or 2000, the else branch runs instead.
                            if (milli_Time_start<seconds&&milli_Time_finish>seconds){
                                ln_timer.setVisibility(View.GONE);
                                btn_run.setEnabled(true);
                                btn_run.setText("شروع کن");
                            }else {
                                // Outside the open window, a user who already answered gets a
                                // disabled button. Otherwise the button shows the server's title
                                // and a countdown runs to start_time, which enables it on arrival.
                                if (jsonObject.getString("check_answer_race").equals("1")) {
                                    btn_run.setBackgroundResource(R.drawable.bottom_disable);
                                    btn_run.setText("قبلا شرکت کرده اید");
                                    btn_run.setEnabled(false);
                                } else {
                                    btn_run.setBackgroundResource(R.drawable.bottom_disable);
                                    btn_run.setText(jsonObject.getString("title_button"));
                                    EVENT_DATE_TIME = jsonObject.getString("start_time");
                                    countDownStart();
                                }
                            }

                            // Runs after the window check, so a user who already answered also
                            // gets the disabled button inside the open window.
                            if (jsonObject.getString("check_answer_race").equals("1")) {
                                btn_run.setBackgroundResource(R.drawable.bottom_disable);
                                btn_run.setText("قبلا شرکت کرده اید");
                                btn_run.setEnabled(false);
                            }


                            // Attached only on this success path, so the question dialog can only
                            // be opened after race_id is set; a disabled button delivers no
                            // clicks.
                            btn_run.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog_run_race();
                                }
                            });





                        }else if (res.equals("package")) {

                            // Read before the dialog is built so the click handler can pass it to
                            // Packages along with the tab to open.
                            final String pckid = jsonObject.getString("package_id");

                            AlertDialog dlg_error = new AlertDialog.Builder(getActivity()).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "متوجه شدم", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    Intent intent = new Intent(getActivity(), Packages.class);
                                    Bundle b = new Bundle();
                                    b.putString("gototab", "tab1");
                                    b.putString("package_id", pckid);
                                    intent.putExtras(b);
                                    startActivity(intent);


                                }
                            });
                            dlg_error.show();
                        }else {

                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after a JSON parse failure too, since the catch only prints, so the
                    // loading dialog closes on every response.
                    dialog_load.dismiss();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A network or HTTP failure closes the loading dialog and shows a generic
                    // toast; the screen keeps its layout defaults.
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(),"خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> param = new HashMap<>();

                    param.put("username", username);
                    param.put("password", password);
                    // Asks the server for the current day's race as opposed to another date.
                    param.put("date", "today");

                    return param;
                }
            };

            // Volley delivers responses on the main thread after this method returns, so
            // dialog_load is created below before any callback can dismiss it.
            requestQueue.add(request);

            //show loding
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE,"بستن", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only hides the spinner; the queued request stays queued, and its response is
                    // still applied to the screen.
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();

        } else{

            // With no network no request is sent, and the fragment shows a blocking dialog whose
            // only action restarts the activity.
            dialog_connection();

        }



        return rootView;
    }



    /**
     * Ticks once per second and shows days, hours, minutes and seconds left until EVENT_DATE_TIME.
     * When that moment passes it hides the timer, enables the run button and stops rescheduling.
     */
    private void countDownStart() {
        runnable = new Runnable() {
            public void run() {
                try {
                    // Rescheduling comes first, so the next tick is queued even if parsing fails
                    // below; a bad date string then logs a trace every second.
                    handler.postDelayed(this, 1000);
                    // The date is parsed in the device's default time zone, so the countdown
                    // assumes the server's start_time uses the same zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                    Date event_date = dateFormat.parse(EVENT_DATE_TIME);
                    Date current_date = new Date();
                    // The countdown keeps running while now is equal to or before the event time,
                    // and ends on the first tick after it.
                    if (!current_date.after(event_date)) {
                        long diff = event_date.getTime()
                                - current_date.getTime();
                        // For diff = 90061000 ms: days = 1, hours = 25 % 24 = 1, minutes = 1501 %
                        // 60 = 1, seconds = 90061 % 60 = 1, displayed as 01 01 01 01.
                        long Days = diff / (24 * 60 * 60 * 1000);
                        long Hours = diff / (60 * 60 * 1000) % 24;
                        long Minutes = diff / (60 * 1000) % 60;
                        long Seconds = diff / 1000 % 60;

                        tv_days.setText(String.format("%02d", Days));
                        tv_hour.setText(String.format("%02d", Hours));
                        tv_minute.setText(String.format("%02d", Minutes));
                        tv_second.setText(String.format("%02d", Seconds));
                    } else {

                        // Reaching start time unlocks the race in place, with no reload of the
                        // screen.
                        ln_timer.setVisibility(View.GONE);
                        btn_run.setEnabled(true);
                        btn_run.setText("شروع کنید");
                        // Removes the tick already queued at the top of run, and clearing the
                        // field stops onStart from restarting a finished countdown.
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A zero delay fills the timer views at once instead of showing layout placeholders for
        // the first second.
        handler.postDelayed(runnable, 0);
    }
    /**
     * Stops ticking while the fragment is not visible; the runnable itself is kept so onStart can
     * resume it.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing before posting keeps a single tick chain, and posting at once brings the
        // display up to date on return.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }






    //check internet connection
    private boolean isNetworkAvailable() {

        // Returns true only when an active network exists and reports connected; a network that is
        // still connecting counts as unavailable.
        connectivityManager = (ConnectivityManager)getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null &&
                activeNetworkInfo.isConnected();
    }


    /**
     * Opens a non-cancelable dialog and loads the question for race_id. It runs a countdown for
     * the server-given minutes, with sending disabled for the first seconds. The dialog closes
     * when the answer is accepted, the time runs out or the user taps close.
     */
    private void dialog_run_race(){

        di_run_race = new Dialog(getActivity());
        di_run_race.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_run_race.setContentView(R.layout.dialog_race_question);

        final ProgressBar pg_timer=(ProgressBar) di_run_race.findViewById(R.id.status_timer);
        final WebView dialog_qtext=(WebView) di_run_race.findViewById(R.id.wb_question);
        // JavaScript is enabled for the question HTML, which comes from the server and is placed
        // into the page unchanged.
        dialog_qtext.getSettings().setJavaScriptEnabled(true);
        final EditText txt_answer=(EditText) di_run_race.findViewById(R.id.txt_answer);

        final ImageButton btn_send_answer=(ImageButton) di_run_race.findViewById(R.id.btn_send_answer);

        final TextView tv_title_time=(TextView) di_run_race.findViewById(R.id.tv_title_time);

        TextView tv_title_msg=(TextView) di_run_race.findViewById(R.id.tv_title_msg);
        tv_title_msg.setText("پاسخ به صورت عدد یا حروف لاتین وارد شود.");

        final TextView tv_title_loading=(TextView) di_run_race.findViewById(R.id.txt_title_search);
        final TextView tv_close_dialog=(TextView) di_run_race.findViewById(R.id.tv_close_dialog);

        final LinearLayout ln_status=(LinearLayout) di_run_race.findViewById(R.id.ln_status);
        final LinearLayout ln_close=(LinearLayout) di_run_race.findViewById(R.id.ln_close);
        final LinearLayout ln_loading=(LinearLayout)di_run_race.findViewById(R.id.lnl_box_load);
        final ProgressBar prg_loading = (ProgressBar) di_run_race.findViewById(R.id.prg_load_data);



        //check internet======================================
        if (isNetworkAvailable()) {

            //load data
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_load_q_english, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // On success the status row becomes visible and the timer starts. On a
                        // non-success reply or a parse failure the status row and spinner are
                        // hidden and a close link with a message is shown instead.
                        JSONObject jsonObject = new JSONObject(response);
                        String res = jsonObject.getString("success");
                        if (res.equals("true")){


                            ln_status.setVisibility(View.VISIBLE);
                            String text_q=jsonObject.getString("text_q");
                            tv_title_time.setText("زمان پاسخ دهی: "+jsonObject.getString("time")+" دقیقه ");

                            //timer
                            final int time_race=(Integer.parseInt(jsonObject.getString("time")))*60*1000;

                            counter_time=0;
                            lim_ans=5;
                            // With 120000 ms, lim_all = (120000 - 5000) / 1000 = 115 seconds, the
                            // remaining time below which sending becomes allowed.
                            int lim_all=(time_race-5000)/1000;

                            pg_timer.setProgress(counter_time);
                            // Ticks each second for the whole answer time; counter_time and
                            // lim_ans are fields shared with the callbacks, and both are reset
                            // above before the timer starts.
                            final CountDownTimer timer = new CountDownTimer(time_race,1000){
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    counter_time++;
                                    lim_ans--;

                                    // Percentage of time used. With 120 total seconds, after 30
                                    // ticks the bar is at 30 * 100 / 120 = 25.
                                    pg_timer.setProgress(counter_time*100/(time_race/1000));
                                    tv_title_time.setText("زمان پاسخ دهی: "+((time_race/1000)-counter_time)+" ثانیه ");

                                    // sending is disabled during the first seconds of the race
                                    if (lim_all < (time_race / 1000) - counter_time) {
                                        // For a 2-minute race this branch runs while counter_time
                                        // is 1 to 4 (remaining 119 to 116 > 115). From tick 5,
                                        // remaining 115 is not greater, and the button is enabled.
                                        tv_title_time.setText(lim_ans + " ثانیه تا زمان ارسال پاسخ");
                                        btn_send_answer.setEnabled(false);
                                    }else{
                                        tv_title_time.setText("زمان پاسخ دهی: "+((time_race/1000)-counter_time)+" ثانیه ");
                                        btn_send_answer.setEnabled(true);
                                    }



                                }

                                @Override
                                public void onFinish() {
                                    counter_time++;
                                    // Timeout closes the dialog, which also cancels this timer
                                    // through the dismiss listener. The main run button is
                                    // disabled so the race cannot be reopened from this screen.
                                    pg_timer.setProgress(100);
                                    di_run_race.dismiss();
                                    btn_run.setEnabled(false);
                                }
                            }.start();
                            // Closing the question, in any way, stops its timer.
                            di_run_race.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    timer.cancel();
                                }
                            });

                            // Wraps the server HTML in a page that loads the bundled font from
                            // assets, aligns text right and scales images to the view's width.
                            String text = "<html><head>"
                                    + "<style type=\"text/css\">"
                                    + "@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
                                    + "body,p,span,div {"
                                    +"font-family: MyFont !important;"
                                    +"font-size: medium;"
                                    +"text-align:right;"
                                    +"}img {"
                                    +"max-width: 100% !important;height: auto;"
                                    +"}</style></head><body>"
                                    +  text_q
                                    + "</body></html>";

                            // The empty base URL and history URL give the page no origin beyond
                            // the inline data, and the text is decoded as UTF-8.
                            dialog_qtext.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");



                            btn_send_answer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // An empty answer is rejected locally with a toast; any
                                    // non-empty text, even whitespace, is sent to the server.
                                    String answer=txt_answer.getText().toString();

                                    if (answer.length()>0){

                                        answer_race(answer);

                                    }else {

                                        Toast.makeText(getActivity(),"لطفا پاسخ را وارد نمایید",Toast.LENGTH_LONG).show();

                                    }

                                }
                            });


                        }else {

                            // On failure the question area is replaced by the server's message and
                            // the close link, since the back key cannot close this dialog.
                            ln_status.setVisibility(View.GONE);
                            prg_loading.setVisibility(View.GONE);
                            ln_close.setVisibility(View.VISIBLE);
                            tv_title_loading.setText(jsonObject.getString("message"));

                        }

                        // Reached on both success and server failure, so the loading box clears
                        // once the reply is handled; a parse failure skips this line.
                        ln_loading.setVisibility(View.GONE);



                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply is shown the same way as a network error, with a
                        // generic message and the close link.
                        ln_status.setVisibility(View.GONE);
                        prg_loading.setVisibility(View.GONE);
                        ln_close.setVisibility(View.VISIBLE);
                        tv_title_loading.setText("خطایی رخ داده است!");
                    }

                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    ln_status.setVisibility(View.GONE);
                    prg_loading.setVisibility(View.GONE);
                    ln_close.setVisibility(View.VISIBLE);
                    tv_title_loading.setText("خطایی رخ داده است!");
                }
            }) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> param = new HashMap<>();

                    param.put("username", username);
                    param.put("password", password);
                    // Uses race_id from the first reply to ask for that race's question text and
                    // time.
                    param.put("race_id", race_id);

                    return param;
                }
            };

            requestQueue.add(request);

        }else {

            Toast.makeText(getActivity(),"اتصال به اینترنت برقرار نیست",Toast.LENGTH_LONG).show();

        }

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_run_race.dismiss();

            }
        });


        // Back and outside taps cannot close the dialog; the close link, a successful answer and
        // the timer's end are the only ways out. The dialog is shown even when no request was
        // sent.
        di_run_race.setCancelable(false);
        di_run_race.show();

    }





    /**
     * Posts the typed answer for race_id with a long socket timeout. On success it closes the
     * question dialog, which also stops its timer; otherwise it shows the server's message.
     */
    public void answer_race(String answer){


        //check internet======================================
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_reg_answer_english,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String res = jsonObject.getString("success");
                                if (res.equals("true")) {

                                    Toast.makeText(getActivity(), "پاسخ شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                                    // Dismissing here fires the dismiss listener set when the
                                    // question loaded, which cancels the running CountDownTimer.
                                    di_run_race.dismiss();

                                } else {

                                    Toast.makeText(getActivity(), jsonObject.getString("message") + "", Toast.LENGTH_LONG).show();

                                }

                                // Only runs when the reply parses; after a parse failure the trace
                                // is printed and the loading dialog stays open.
                                dialog_load.dismiss();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog_load.dismiss();
                    Toast.makeText(getActivity(),"خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> param = new HashMap<>();

                    param.put("username", username);
                    param.put("password", password);
                    param.put("answer", answer);
                    param.put("race_id", race_id);


                    return param;
                }
            };

            int MY_SOCKET_TIMEOUT_MS = 50000;

            // Each attempt may wait up to 50000 ms, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(request);

            //show loding
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            // Hides the spinner only; the answer request stays queued, and its result is still
            // shown when it arrives.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE,"لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();

        }else {

            Toast.makeText(getActivity(),"اتصال به اینترنت  برقرار نیست",Toast.LENGTH_LONG).show();

        }

    }


    /**
     * Non-cancelable notice shown when the first load finds no network; its button restarts the
     * host activity so onCreateView runs again.
     */
    private void dialog_connection(){

        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button dialogwifi_btnretry=(Button) di.findViewById(R.id.dialogwifi_btnretry);

        dialogwifi_btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity's own launch intent is captured before finishing, so the restart
                // reproduces the same screen with the same extras.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);

            }
        });
        di.setCancelable(false);
        di.show();

    }


    /**
     * Loads the race's comments into a list inside a dialog and wires the send and close controls.
     * The send button reaches send_comment, and the close link dismisses the dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void dialog_race_comment(final String q_number){

        di_race_comment = new Dialog(getActivity());
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_main);

        // Setting the layout direction needs API 17, which is why this method and onCreateView
        // carry the annotation.
        di_race_comment.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);


        final EditText txt_comment=(EditText) di_race_comment.findViewById(R.id.txt_comment);

        ImageButton btn_send_comment=(ImageButton) di_race_comment.findViewById(R.id.btn_send_comment);

        TextView tv_close_dialog=(TextView) di_race_comment.findViewById(R.id.tv_close_dialog);
        LinearLayout ln_loading=(LinearLayout)di_race_comment.findViewById(R.id.lnl_box_load);

        final ListView list_comment=(ListView)di_race_comment.findViewById(R.id.list_cm);

        Toast.makeText(getActivity(),race_id+"==",Toast.LENGTH_LONG).show();

        //check internet======================================
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_load_comment_english, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject=new JSONObject(response);

                        // The reply is read as an array under "response_race_comment". An empty
                        // array throws when index 0 is read; the catch prints the trace, and the
                        // loading box is still hidden below.
                        JSONArray jsonArray = jsonObject.getJSONArray("response_race_comment");

                        int length = jsonArray.length();
                        // A first entry whose message_comment is "false" marks the reply as having
                        // nothing to show, so the dialog closes with a toast.
                        String check_comment_1s=jsonArray.getJSONObject(0).getString("message_comment");

                        if (!check_comment_1s.equals("false")){


                            // The arrays are rebuilt each time the dialog opens, so stale comments
                            // from an earlier opening are replaced in full.
                            message_comment=new String[length];
                            name_comment=new String[length];
                            date_comment=new String[length];
                            avatar_comment=new String[length];

                            for (int i = 0; i < length; i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                message_comment[i]=object.getString("message_comment");
                                name_comment[i]=object.getString("name_comment");
                                date_comment[i]=object.getString("date_comment");
                                avatar_comment[i]=object.getString("img_avatar");
                            }


                            // Argument order is message, name, date, avatar, matching the adapter
                            // constructor's parameter order.
                            CustomListComment adapter = new CustomListComment(getActivity(),message_comment,name_comment,date_comment,avatar_comment);
                            list_comment.setAdapter(adapter);


                        }else{

                            Toast.makeText(getActivity(),"خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            di_race_comment.dismiss();

                        }




                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after success, after the no-comment case and after a parse failure, so
                    // the spinner never stays on once a reply arrives.
                    ln_loading.setVisibility(View.GONE);

                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),"خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> param = new HashMap<>();

                    param.put("username", username);
                    param.put("password", password);
                    param.put("race_id", race_id);


                    return param;
                }
            };

            requestQueue.add(request);

        }else {

            Toast.makeText(getActivity(),"اتصال به اینترنت برقرار نیست",Toast.LENGTH_LONG).show();

        }



        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comment=txt_comment.getText().toString();

                if (comment.length()>0){

                    send_comment(q_number,comment);

                }else {

                    Toast.makeText(getActivity(),"لطفا متن دیدگاه را وارد نمایید",Toast.LENGTH_LONG).show();

                }

            }
        });

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_race_comment.dismiss();

            }
        });

        di_race_comment.setCancelable(false);
        di_race_comment.show();

    }


    /**
     * Posts a comment for race_id. On success it shows the server message in a non-cancelable
     * alert whose button closes the alert and any comment dialogs created. On failure it shows the
     * server message as a toast.
     */
    public void send_comment(final String qNumber,final String comment){

        //check internet======================================
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_sebd_comment_english,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String res = jsonObject.getString("success");
                                if (res.equals("true")) {

                                    // The alert is final so its own button handler can dismiss it
                                    // before closing the dialogs behind it.
                                    final AlertDialog dlg_error = new AlertDialog.Builder(getActivity()).create();
                                    dlg_error.setMessage(jsonObject.getString("message"));
                                    dlg_error.setCancelable(false);
                                    dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dlg_error.dismiss();
                                            // Each dialog field is checked for null because it is
                                            // assigned only when its dialog has been opened.
                                            if(di_race_comment != null) {
                                                di_race_comment.dismiss();
                                            }
                                            if(di_details_race != null) {
                                                di_details_race.dismiss();
                                            }
                                        }
                                    });
                                    dlg_error.show();


                                } else {

                                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            dialog_load.dismiss();

                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog_load.dismiss();
                    Toast.makeText(getActivity(),"خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> param = new HashMap<>();

                    param.put("username", username);
                    param.put("password", password);
                    param.put("comment", comment);
                    param.put("race_id", race_id);


                    return param;
                }
            };

            requestQueue.add(request);

            //show loding
            dialog_load = new ProgressDialog(getActivity());
            // This loading dialog has no button and cannot be cancelled, so only the request's
            // callbacks close it; a parse failure still reaches the dismiss after the catch.
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        }else {

            Toast.makeText(getActivity(),"اتصال به اینترنت برقرار نیست",Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Adapts the four parallel comment arrays to list rows, taking the row for position i from
     * index i of each array.
     */
    class CustomListComment extends ArrayAdapter<String> {

        private Activity context;
        private String[] arr_message_comment;
        private String[] arr_date_message;
        private String[] arr_name_message;
        private String[] arr_avatar;

        public CustomListComment(Activity context, String[] arr_message_comment, String[] arr_name_message,  String[] arr_date_message, String[] arr_avatar) {
            // The date array is the adapter's backing list, so the row count equals its length,
            // and the other three arrays must be at least as long.
            super(context, R.layout.dialog_ticket_list_main, arr_date_message);
            this.context = context;
            this.arr_message_comment = arr_message_comment;
            this.arr_date_message = arr_date_message;
            this.arr_name_message=arr_name_message;
            this.arr_avatar=arr_avatar;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated for every call and the recycled view is ignored, so each
            // scroll builds fresh views.
            View listViewItem = inflater.inflate(R.layout.comment_test, null, true);

            ImageView avatar =(ImageView) listViewItem.findViewById(R.id.avatar);


            TextView name = (TextView) listViewItem.findViewById(R.id.name);


            TextView date_comment = (TextView) listViewItem.findViewById(R.id.date_comment);

            TextView message_body = (TextView) listViewItem.findViewById(R.id.message_body);

            // Picasso fetches the avatar URL in the background and places the image into this
            // row's ImageView when it arrives.
            Picasso.with(getActivity()).load(arr_avatar[position]).into(avatar);
            // Comment text is parsed as HTML, so markup in the server's message is rendered as
            // styled text rather than shown raw.
            message_body.setText(Html.fromHtml(arr_message_comment[position]));

            date_comment.setText(arr_date_message[position]);
            name.setText(arr_name_message[position]);

            return listViewItem;
        }
    }


}
